/*
 * Makes an MP4 from an MP3 by running the ffmpeg binary that JAVE locates. The picture comes from
 * an endless black 640x360 source at 1 fps, and -shortest cuts the output to the length of the
 * audio. The result is a new temporary file, which the caller owns.
 */
package com.ralrino.media;

import java.io.File;
import java.io.IOException;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class MediaProcessor {

    // A still black picture for as long as the audio lasts.
    public static File getVideoFromAudio(File mp3) throws IOException {
        // createTempFile already creates the empty output file, which is why "-y" is needed so
        // ffmpeg overwrites it without asking.
        File video = File.createTempFile(mp3.getName(), ".mp4");
        try {
            // inheritIO sends ffmpeg's error output to this process's console. Any nonzero exit
            // status becomes an IOException.
            if (new ProcessBuilder(new DefaultFFMPEGLocator().getExecutablePath(), "-y", "-v", "error",
                    "-f", "lavfi", "-i", "color=c=black:s=640x360:r=1", "-i", mp3.getPath(), "-shortest",
                    "-c:v", "libx264", "-tune", "stillimage,zerolatency", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath())
                    .inheritIO().start().waitFor() != 0)
                throw new IOException("ffmpeg could not make a video of " + mp3);
        } catch (InterruptedException e) {
            // Being interrupted while waiting is reported as an IOException, so callers handle a
            // single exception type.
            throw new IOException(e);
        }
        return video;
    }
}
