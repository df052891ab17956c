package com.ralrino.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrino.Application;
import com.ralrino.service.SettingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class YoutubeServiceTest {

    private AnnotationConfigApplicationContext context;
    private YoutubeService youtube;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        System.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        context = new AnnotationConfigApplicationContext(Application.class);
        youtube = context.getBean(YoutubeService.class);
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
}
