package com.ralrino.media;

import java.io.File;
import java.io.IOException;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class MediaProcessor {

    // A still black picture for as long as the audio lasts.
    public static File getVideoFromAudio(File mp3) throws IOException {
        File video = File.createTempFile(mp3.getName(), ".mp4");
        Process ffmpeg = new ProcessBuilder(new DefaultFFMPEGLocator().getExecutablePath(), "-y", "-v", "error",
                "-f", "lavfi", "-i", "color=c=black:s=640x360:r=1", "-i", mp3.getPath(), "-shortest",
                "-c:v", "libx264", "-tune", "stillimage", "-pix_fmt", "yuv420p", "-c:a", "aac", video.getPath())
                .redirectErrorStream(true).start();
        String output = new String(ffmpeg.getInputStream().readAllBytes());
        try {
            if (ffmpeg.waitFor() != 0)
                throw new IOException(output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return video;
    }
}
