/*
 * One item to upload: a title, a list of tags, description text, and an audio or a video file. The
 * constructor stores the tag list as passed rather than copying it, so later changes by the caller
 * show through the getter.
 */
package com.ralrino.dao;

import java.io.File;
import java.util.List;

public class Call {

    private final String title;
    private final List<String> tags;
    private final String text;
    private final File audio;
    private final File video;

    /**
     * Application and the tests fill one file slot and pass null for the other.
     * AbstractAccountService.getUploadMedia decides which slot is used.
     */
    public Call(String title, List<String> tags, String text, File audio, File video) {
        this.title = title;
        this.tags = tags;
        this.text = text;
        this.audio = audio;
        this.video = video;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getText() {
        return text;
    }

    public File getAudio() {
        return audio;
    }

    public File getVideo() {
        return video;
    }
}
