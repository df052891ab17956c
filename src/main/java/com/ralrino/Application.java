/*
 * Command-line entry point. It starts a Spring context built from this class, takes the YouTube
 * account service from it, and adds a listener that prints a line when the account connects or
 * disconnects. It then acts on the first argument: connect, upload, status or disconnect. Connect
 * and upload each wait for one byte on standard input before their last step. A ConnectException
 * or UploadException prints its message and exits with status 1; otherwise the program exits with
 * 0.
 */
package com.ralrino;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.ConnectionListener;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.YoutubeService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan
@PropertySource("classpath:application.properties")
public class Application {

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context before the catch block runs, so System.exit(1)
        // happens after the beans are shut down.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
            YoutubeService youtube = context.getBean(YoutubeService.class);
            // Looked up once and shared by the onDisconnect callback and the status command.
            String notLinked = context.getBean(LocaleMessageSource.class).getMessage("status.youtube.not.linked");
            youtube.getListeners().add(new ConnectionListener() {
                @Override
                public void onConnect() {
                    System.out.println(youtube.getConnectedMessage());
                }

                @Override
                public void onDisconnect() {
                    System.out.println(notLinked);
                }
            });
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which the catch
            // does not handle. An unknown command matches no case and ends with status 0.
            switch (args[0]) {
                case "connect" -> {
                    youtube.open();
                    System.out.println(youtube.getConnectingMessage());
                    System.out.println(youtube.getDialogConnectMessage());
                    // Blocks until one byte arrives, such as Enter, so the consent step started by
                    // open() can finish before connect() runs.
                    System.in.read();
                    youtube.connect();
                }
                case "upload" -> {
                    // Arguments are: upload, file, title, text, then any number of tags.
                    File file = new File(args[1]);
                    // The check is case-sensitive, so "talk.MP3" is sent as video.
                    boolean audio = file.getName().endsWith(".mp3");
                    // Fills exactly one of the two media slots. For example, "upload talk.mp3
                    // Weekly <p>notes</p> news team" gives title Weekly, text <p>notes</p>, tags
                    // [news, team], audio talk.mp3 and video null. With exactly four arguments the
                    // tag list is empty; with fewer, subList throws.
                    List<Call> calls = List.of(new Call(args[2], Arrays.asList(args).subList(4, args.length), args[3], audio ? file : null, audio ? null : file));
                    System.out.println(youtube.getDialogConfirmMessage());
                    System.in.read();
                    System.out.println(youtube.getUploadingMessage(calls));
                    // Every UploadType is requested, so media and text are both offered.
                    youtube.upload(calls, List.of(UploadType.values()));
                }
                case "status" -> {
                    System.out.println(youtube.getType() + " " + youtube.getHost());
                    System.out.println(youtube.isConnected() ? youtube.getAccount().name : notLinked);
                }
                case "disconnect" -> youtube.disconnect();
            }
        } catch (ConnectException | UploadException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
