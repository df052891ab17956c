/*
 * The parts of a Call that an upload may send: audio, video and the text.
 */
package com.ralrino.service.account;

public enum UploadType {
    AUDIO, VIDEO, TEXT
}
