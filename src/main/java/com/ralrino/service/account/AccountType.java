/*
 * The kinds of account a service reports through getType. YOUTUBE is the only one.
 */
package com.ralrino.service.account;

public enum AccountType {
    YOUTUBE
}
