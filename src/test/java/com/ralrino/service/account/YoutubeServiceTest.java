/*
 * Integration tests for YoutubeService. A Python stub of the Google endpoints is started once per
 * class on a free port, and system properties point the service at it. A one-second MP3 is made
 * with ffmpeg for the uploads. Each test builds a new Spring context with its own in-memory H2
 * database and adds a listener that records events in told. Uploads are checked by reading the
 * JSON files and media that the stub writes into the shared temporary folder.
 */
package com.ralrino.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrino.Application;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.directory.daemon.AvailablePortFinder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.info.MultimediaInfo;
import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class YoutubeServiceTest {

    /**
     * Static fields, created once in startStub and shared by every test in the class.
     */
    private static Process stub;
    private static String stubUrl;
    private static File folder;
    private static File mp3;

    private AnnotationConfigApplicationContext context;
    private YoutubeService youtube;
    private LocaleMessageSource messages;
    /**
     * Records listener events in the order they happen. setUp never clears it.
     */
    private final List<String> told = new ArrayList<>();

    @BeforeClass
    public static void startStub() throws Exception {
        // The first free port at or above 9000.
        int port = AvailablePortFinder.getNextAvailable(9000);
        folder = Files.createTempDirectory("videos").toFile();
        // The stub receives its port, the channel title that connectStoresTheChannelTitle later
        // expects, and the folder that stored() scans.
        stub = new ProcessBuilder("python3", "stubs/google_stub.py", String.valueOf(port), "Test channel", folder.getPath()).inheritIO().start();
        stubUrl = "http://localhost:" + port;
        // Set before any context is built, so the Spring placeholders resolve to the stub. The API
        // URL ends with a slash; the accounts URL does not.
        System.setProperty("google.accounts.url", stubUrl);
        System.setProperty("google.api.url", stubUrl + "/");
        mp3 = new File(folder, "tone.mp3");
        // Generates a one-second sine tone. waitFor makes sure the file exists before any test
        // runs, though the exit status is not checked.
        new ProcessBuilder(new DefaultFFMPEGLocator().getExecutablePath(), "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", mp3.getPath()).inheritIO().start().waitFor();
    }

    @AfterClass
    public static void stopStub() throws IOException {
        // Stops the stub, then removes the tone, the uploaded media and the JSON records.
        stub.destroy();
        FileUtils.deleteDirectory(folder);
    }

    // The stub and the callback may not listen yet.
    private static String get(String url) throws Exception {
        // Makes up to 51 attempts, 100 ms apart, which is about 5 seconds, and rethrows the last
        // failure.
        for (int i = 0; ; i++) {
            try {
                return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // Without a display open() fails at Desktop once the callback has started.
    private void connect() throws Exception {
        // The redirect below only reaches the callback if open() listens on this same port.
        int port = AvailablePortFinder.getNextAvailable(8888);
        try {
            youtube.open();
        } catch (HeadlessException e) {
            // the test does the browser's part
        }
        String callback = URLEncoder.encode("http://localhost:" + port + "/oauth2callback", StandardCharsets.UTF_8);
        // Fetching the consent URL stands in for the browser. The text that finally comes back,
        // trimmed, must be the connected message.
        assertEquals(youtube.getConnectedMessage(), get(stubUrl + "/o/oauth2/auth?response_type=code&redirect_uri=" + callback).trim());
        youtube.connect();
    }

    private JSONObject stored(String title) throws IOException {
        // Looks only at .json files directly in the folder, not in subfolders. If two share a
        // title, the first one listed is returned.
        for (File file : FileUtils.listFiles(folder, new String[] {"json"}, false)) {
            JSONObject video = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            if (video.getJSONObject("snippet").getString("title").equals(title))
                return video;
        }
        throw new AssertionError("no video " + title);
    }

    @Before
    public void setUp() {
        // A name based on nanoTime gives each test an empty database of its own. DB_CLOSE_DELAY=-1
        // keeps H2 from dropping it when the last connection closes.
        System.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        context = new AnnotationConfigApplicationContext(Application.class);
        youtube = context.getBean(YoutubeService.class);
        messages = context.getBean(LocaleMessageSource.class);
        // Added after the bean is built, so only events from the test itself are recorded.
        youtube.getListeners().add(new ConnectionListener() {
            @Override
            public void onConnect() {
                told.add("connect");
            }

            @Override
            public void onDisconnect() {
                told.add("disconnect");
            }
        });
    }

    @Test
    public void statusShowsTheStoredAccount() {
        // The database is new, so nothing is linked yet.
        assertFalse(youtube.isConnected());
        // A key with a null secret is enough for isConnected to report true.
        youtube.setAccount(new AccountDto("token", null, "My channel"));
        assertTrue(youtube.isConnected());
        assertEquals("My channel", youtube.getAccount().name);
    }

    @Test
    public void disconnectDeletesTheAccountAndTellsTheListeners() {
        youtube.setAccount(new AccountDto("token", null, "My channel"));
        youtube.disconnect();
        SettingService settings = context.getBean(SettingService.class);
        // Disconnect must remove both stored settings, not just set the in-memory state.
        assertNull(settings.getSettingValue("youtube-token"));
        assertNull(settings.getSettingValue("youtube-account"));
        assertFalse(youtube.isConnected());
        // Exactly one event, so disconnect tells each listener once.
        assertEquals(List.of("disconnect"), told);
    }

    @Test
    public void connectStoresTheChannelTitle() throws Exception {
        connect();
        // told survives setUp. It therefore gathers one connect from the first service and one
        // from the second, which gives the two entries checked below.
        setUp(); // a new start, consented before
        connect();
        assertTrue(youtube.isConnected());
        assertEquals("Test channel", youtube.getAccount().name);
        assertEquals(List.of("connect", "connect"), told);
    }

    @Test
    public void connectBeforeConsentFails() {
        // Without a prior consent, connect fails with the disconnected message.
        ConnectException e = assertThrows(ConnectException.class, youtube::connect);
        assertEquals(messages.getMessage("error.youtube.disconnected"), e.getMessage());
    }

    @Test
    public void uploadSendsEachCallAsAPrivateVideo() throws Exception {
        connect();
        // Builds a real MP4 from the tone so the second call has a video file.
        File mp4 = MediaProcessor.getVideoFromAudio(mp3);
        youtube.upload(List.of(new Call("Audio call", List.of(), "<p>Fish &amp; <b>chips</b></p>", mp3, null),
                new Call("Video call", List.of(), "<i>Moving</i>", null, mp4)), List.of(UploadType.values()));
        JSONObject audio = stored("Audio call");
        // The HTML description is stored as plain text, with tags removed and the entity decoded.
        assertEquals("Fish & chips", audio.getJSONObject("snippet").getString("description"));
        assertEquals("private", audio.getJSONObject("status").getString("privacyStatus"));
        // The stub saves each upload as <id>.mp4. The audio call must arrive as a video track
        // shorter than 5000 ms, and the tone is 1 s long.
        MultimediaInfo video = new MultimediaObject(new File(folder, audio.getString("id") + ".mp4")).getInfo();
        assertTrue(video.getVideo() != null && video.getDuration() < 5000);
        assertEquals("Moving", stored("Video call").getJSONObject("snippet").getString("description"));
    }

    @Test
    public void uploadKeepsTagsByTheLengthRule() throws Exception {
        connect();
        // Tag lengths: "a" is 1, "ab" is 2, the x tag is 31, then sixteen tags of 30, one of 18
        // and "cd" of 2.
        List<String> tags = new ArrayList<>(List.of("a", "ab", "x".repeat(31)));
        tags.addAll(Collections.nCopies(16, "y".repeat(30)));
        tags.addAll(List.of("z".repeat(18), "cd"));
        // Only AUDIO is requested and the text is empty, so tags are all that is checked.
        youtube.upload(List.of(new Call("Tagged call", tags, "", mp3, null)), List.of(UploadType.AUDIO));
        // The kept tags total 2 + 16×30 + 18 = 500 characters. "ab" shows that a two-character tag
        // is allowed, so "cd" is dropped only because it comes after that total. "a" and the
        // 31-character tag are dropped for their own lengths.
        tags.removeAll(List.of("a", "x".repeat(31), "cd"));
        assertEquals(tags, stored("Tagged call").getJSONObject("snippet").getJSONArray("tags").toList());
    }

    @Test
    public void uploadWithNothingToSendFails() {
        String empty = messages.getMessage("error.youtube.empty");
        // An empty list of calls is rejected with the empty message.
        assertEquals(empty, assertThrows(UploadException.class, () -> youtube.upload(List.of(), List.of(UploadType.values()))).getMessage());
        // The MP3 sits in the video slot. With only AUDIO requested, getUploadMedia returns the
        // null audio, so there is nothing to send.
        List<Call> videoOnly = List.of(new Call("Video only", List.of(), "", null, mp3));
        assertEquals(empty, assertThrows(UploadException.class, () -> youtube.upload(videoOnly, List.of(UploadType.AUDIO))).getMessage());
    }
}
