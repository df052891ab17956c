/*
 * A mutable holder for an account's key, secret and display name. The no-argument constructor
 * leaves all three fields null.
 */
package com.ralrino.service.account;

public class AccountDto {

    public String key;
    public String secret;
    public String name;

    public AccountDto() {
    }

    public AccountDto(String key, String secret, String name) {
        this.key = key;
        this.secret = secret;
        this.name = name;
    }
}
