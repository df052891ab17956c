/*
 * A checked failure to upload. Application prints its message to the user unchanged.
 */
package com.ralrino.service.account.exceptions;

public class UploadException extends Exception {

    public UploadException(String message) {
        super(message);
    }
}
