package com.ralrino.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralrino.Application;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.directory.daemon.AvailablePortFinder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class YoutubeServiceTest {

    private static final String CHANNEL = "Test channel";
    private static Process stub;
    private static String stubUrl;
    private static File folder;

    private AnnotationConfigApplicationContext context;
    private YoutubeService youtube;
    private LocaleMessageSource messages;
    private final List<String> told = new ArrayList<>();

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        folder = Files.createTempDirectory("videos").toFile();
        stub = new ProcessBuilder("python3", "stubs/google_stub.py", String.valueOf(port), CHANNEL, folder.getPath()).inheritIO().start();
        stubUrl = "http://localhost:" + port;
        System.setProperty("google.accounts.url", stubUrl);
        System.setProperty("google.api.url", stubUrl + "/");
        get(stubUrl);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    // A server started in the background may need a moment to listen.
    private static HttpURLConnection get(String url) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.getResponseCode();
                return connection;
            } catch (IOException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // Without a display open() fails at Desktop once the callback has started: the test is the browser.
    private void connect() throws Exception {
        int port = AvailablePortFinder.getNextAvailable(8888);
        try {
            youtube.open();
        } catch (HeadlessException e) {
            // no browser to start
        }
        String callback = URLEncoder.encode("http://localhost:" + port + "/oauth2callback", StandardCharsets.UTF_8);
        String page = IOUtils.toString(get(stubUrl + "/o/oauth2/auth?response_type=code&redirect_uri=" + callback).getInputStream(), StandardCharsets.UTF_8);
        assertEquals(youtube.getConnectedMessage(), page.trim());
        youtube.connect();
    }

    @Before
    public void setUp() {
        System.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        context = new AnnotationConfigApplicationContext(Application.class);
        youtube = context.getBean(YoutubeService.class);
        messages = context.getBean(LocaleMessageSource.class);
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

    @After
    public void tearDown() {
        context.close();
    }

    @Test
    public void statusShowsTheStoredAccount() {
        assertFalse(youtube.isConnected());
        youtube.setAccount(new AccountDto("token", null, "My channel"));
        assertTrue(youtube.isConnected());
        assertEquals("My channel", youtube.getAccount().name);
    }

    @Test
    public void disconnectDeletesTheAccountAndTellsTheListeners() {
        youtube.setAccount(new AccountDto("token", null, "My channel"));
        youtube.disconnect();
        SettingService settings = context.getBean(SettingService.class);
        assertNull(settings.getSettingValue("youtube-token"));
        assertNull(settings.getSettingValue("youtube-account"));
        assertFalse(youtube.isConnected());
        assertEquals(List.of("disconnect"), told);
    }

    @Test
    public void connectStoresTheChannelTitle() throws Exception {
        connect();
        assertTrue(youtube.isConnected());
        assertEquals(CHANNEL, youtube.getAccount().name);
        assertEquals(List.of("connect"), told);
    }

    @Test
    public void connectBeforeConsentFails() {
        ConnectException e = assertThrows(ConnectException.class, youtube::connect);
        assertEquals(messages.getMessage("error.youtube.disconnected"), e.getMessage());
    }
}
