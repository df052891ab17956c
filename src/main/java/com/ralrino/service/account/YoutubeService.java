/*
 * Links a YouTube channel through a browser-based OAuth flow and uploads call media as private
 * videos. open starts a one-time local HTTP listener on a free port and sends the desktop browser
 * to the consent page. AuthContainer receives the redirect, trades the code for tokens and keeps
 * them in memory. connect then stores those tokens and the channel name as settings. getAccount
 * rebuilds the account from those settings on every call, so the settings are the shared state
 * that upload, isConnected and disconnect read. The expected order is open, approval in the
 * browser, connect, and only then upload.
 */
package com.ralrino.service.account;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.directory.daemon.AvailablePortFinder;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class YoutubeService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;

    @Value("${app.name}")
    private String appName;
    @Value("${google.accounts.url}")
    private String accountsUrl;
    @Value("${google.api.url}")
    private String apiUrl;

    /**
     * upload treats the per-tag limits as exclusive bounds, so a kept tag is 2 to 30 characters
     * long, while the 500-character total is inclusive.
     */
    public static final int MAX_TAG_LENGTH = 31;
    public static final int MIN_TAG_LENGTH = 1;
    public static final int MAX_TOTAL_TAG_LENGTH = 500;

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final HttpTransport TRANSPORT = new NetHttpTransport();
    private static final JacksonFactory JSON_FACTORY = new JacksonFactory();
    private static final Logger LOGGER = Logger.getLogger(YoutubeService.class);

    /**
     * A single handler instance carries the token from the browser callback to connect.
     */
    private AuthContainer authContainer = new AuthContainer();
    /**
     * Set in open and used both for the listening socket and for the redirect URI in open and
     * updateToken; it stays 0 until open runs.
     */
    private int port;
    /**
     * Non-null after the first open, which keeps a second listener from being started; later opens
     * reuse the same port.
     */
    private Thread authThread;

    /**
     * Lists the channels owned by the token's user, asking only for the snippet part, and picks a
     * display name from the first one: the title, else the description, else the channel's kind
     * string. With no channel it returns the token itself, and an IO failure is logged and
     * rethrown as a ConnectException with a localized message.
     */
    public String getName(String token) throws ConnectException {
        try {
            YouTube.Channels.List channelRequest = getYoutube(token).channels().list("snippet");
            channelRequest.setMine(true);
            ChannelListResponse channelResult = channelRequest.execute();

            List<Channel> channelsList = channelResult.getItems();

            if (channelsList == null || channelsList.isEmpty()) {
                return token;
            }

            Channel channel = channelsList.get(0);
            ChannelSnippet snippet = channel.getSnippet();
            return StringUtils.defaultIfEmpty(snippet.getTitle(), StringUtils.defaultIfEmpty(snippet.getDescription(), channel.getKind()));

        } catch (IOException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("status.youtube.not.linked"));
        }
    }

    // The token holds the access token, optionally followed by a space and the refresh token.
    private YouTube getYoutube(String token) {
        // Pointing the credential at the accounts token endpoint lets it use the refresh token,
        // when one is present, to obtain a new access token.
        GoogleCredential credential = new GoogleCredential.Builder().
                setJsonFactory(JSON_FACTORY).setTransport(TRANSPORT).setClientSecrets(CLIENT_ID, CLIENT_SECRET).setTokenServerEncodedUrl(accountsUrl + AuthContainer.TOKEN_URL).build();
        // StringUtils.split splits on whitespace and drops empty pieces, so "abc " (no refresh
        // token) yields the single part "abc".
        String[] parts = StringUtils.split(token);
        credential.setAccessToken(parts[0]);
        if (parts.length > 1)
            credential.setRefreshToken(parts[1]);
        return new YouTube.Builder(TRANSPORT, JSON_FACTORY, credential).setApplicationName(appName).setRootUrl(apiUrl).build();
    }

    // Local OAuth callback handler that exchanges the authorization code for tokens.
    public class AuthContainer implements Container {

        private static final String CODE_KEY = "code";
        private static final String ACCESS_TOKEN_KEY = "access_token";
        private static final String REFRESH_TOKEN_KEY = "refresh_token";
        private static final String CLIENT_ID_KEY = "client_id";
        private static final String CLIENT_SECRET_KEY = "client_secret";
        private static final String REDIRECT_URI_KEY = "redirect_uri";
        private static final String GRANT_TYPE_KEY = "grant_type";
        /**
         * Shared with getYoutube, which builds the credential's token endpoint from the same path.
         */
        private static final String TOKEN_URL = "/o/oauth2/token";
        private String accessToken;


        @Override
        public void handle(Request request, Response response) {
            try {
                response.setContentType("text/plain; charset=UTF-8");
                PrintStream body = response.getPrintStream();
                // A request without a code, such as a denied consent or a second browser request,
                // skips the exchange and only reports success if a token was obtained earlier.
                String code = request.getQuery().get(CODE_KEY);
                if (StringUtils.isNotBlank(code)) {
                    try {
                        updateToken(code);
                    } catch (Throwable e) {
                        LOGGER.error(e);
                    }
                }
                if (StringUtils.isNotBlank(getAccessToken()))
                    body.println(messageSource.getMessage("status.youtube.connected"));
                // Closing the print stream completes the response sent to the browser.
                body.close();
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }

        /**
         * Posts the authorization-code grant as URL-encoded form fields and reads the JSON reply
         * as one string.
         */
        protected void updateToken(String code) throws IOException, JSONException {
            HttpClient client = HttpClientBuilder.create().build();
            HttpPost post = new HttpPost(accountsUrl + TOKEN_URL);
            List<NameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair(CODE_KEY, code));
            nvps.add(new BasicNameValuePair(CLIENT_ID_KEY, CLIENT_ID));
            nvps.add(new BasicNameValuePair(CLIENT_SECRET_KEY, CLIENT_SECRET));
            // OAuth requires this redirect URI to match the one sent in open exactly, including
            // the port.
            nvps.add(new BasicNameValuePair(REDIRECT_URI_KEY, "http://localhost:" + port + "/oauth2callback"));
            nvps.add(new BasicNameValuePair(GRANT_TYPE_KEY, "authorization_code"));
            post.setEntity(new UrlEncodedFormEntity(nvps));
            String data = IOUtils.toString(client.execute(post).getEntity().getContent());
            JSONObject responseBody = new JSONObject(data);
            // The token is stored as "access refresh". optString yields an empty string when no
            // refresh token comes back, leaving "access ", which getYoutube reduces to one part. A
            // missing access_token makes getString throw, and handle logs it.
            setAccessToken(responseBody.getString(ACCESS_TOKEN_KEY) + " " + responseBody.optString(REFRESH_TOKEN_KEY));
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        if (calls == null || calls.isEmpty())
            throw new UploadException(messageSource.getMessage("error.youtube.empty"));

        for (Call call : calls) {
            File media = getUploadMedia(call, types);
            // One call with no media rejects the remaining batch with the same message used for an
            // empty list.
            if (media == null)
                throw new UploadException(messageSource.getMessage("error.youtube.empty"));

            try {
                // MP3 files are turned into video first, because the upload below declares its
                // content as video/mp4.
                if (media.getCanonicalPath().endsWith(".mp3"))
                    media = MediaProcessor.getVideoFromAudio(media);
            } catch (IOException e) {
                LOGGER.error(e);
                throw new UploadException(e.getMessage());
            }

            Video videoObjectDefiningMetadata = new Video();
            VideoStatus status = new VideoStatus();
            // Every upload is created private.
            status.setPrivacyStatus("private");
            videoObjectDefiningMetadata.setStatus(status);

            VideoSnippet snippet = new VideoSnippet();
            snippet.setTitle(call.getTitle());
            // The description is the call's upload text with its HTML markup stripped.
            snippet.setDescription(HtmlCleaner.getText(getUploadText(call, types)));

            List<String> tags = new ArrayList<>();
            int totalTagLength = 0;
            // Example: "a" (length 1) fails the lower bound, "news" (4) is kept and the total
            // becomes 4, and a 31-character tag fails the upper bound. Near the 500 total a long
            // tag is skipped, but the loop continues, so later shorter tags can still fit.
            for (String tag : call.getTags()) {
                if (tag.length() < MAX_TAG_LENGTH && tag.length() > MIN_TAG_LENGTH && totalTagLength + tag.length() <= MAX_TOTAL_TAG_LENGTH) {
                    tags.add(tag);
                    totalTagLength += tag.length();
                }
            }

            // Tags stay unset on the snippet when none pass the filter.
            if (!tags.isEmpty())
                snippet.setTags(tags);

            videoObjectDefiningMetadata.setSnippet(snippet);

            try {
                @SuppressWarnings("all")
                InputStream inputStream = FileUtils.openInputStream(media);
                InputStreamContent mediaContent = new InputStreamContent("video/mp4", inputStream);
                // The token comes from the stored settings, not from AuthContainer, and the part
                // list names what the insert call returns: snippet, statistics and status.
                YouTube.Videos.Insert videoInsert = getYoutube(getAccount().key).videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);
                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
                // Direct upload sends the whole file in one request instead of resumable chunks.
                uploader.setDirectUploadEnabled(true);
                videoInsert.execute();
            } catch (IOException e) {
                LOGGER.error(e);
                throw new UploadException(e.getMessage());
            }
        }
    }

    @Override
    public String getDialogConnectMessage() {
        return messageSource.getMessage("dialog.youtube.connect");
    }

    @Override
    public String getConnectingMessage() {
        return messageSource.getMessage("status.youtube.connecting");
    }

    @Override
    public String getConnectedMessage() {
        return messageSource.getMessage("status.youtube.connected");
    }

    @Override
    public String getDialogConfirmMessage() {
        return messageSource.getMessage("dialog.youtube.send");
    }

    @Override
    public String getUploadingMessage(List<Call> calls) {
        // Titles are joined with ", ", so calls titled A and B give "A, B".
        return messageSource.getMessage("status.youtube.started.posting", calls.stream().map(Call::getTitle).collect(Collectors.joining(", ")));

    }

    @Override
    public String getHost() {
        return "www.youtube.com";
    }

    @Override
    public AccountType getType() {
        return AccountType.YOUTUBE;
    }

    @Override
    public void open() throws ConnectException {
        if (authThread == null) {
            // Takes the first free port at or above 8888.
            port = AvailablePortFinder.getNextAvailable(8888);
            // The thread only binds the listener, and an IOException there is just logged, so open
            // still opens the browser.
            authThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Server server = new ContainerServer(authContainer);
                        Connection connection = new SocketConnection(server);
                        SocketAddress address = new InetSocketAddress(port);
                        connection.connect(address);
                    } catch (IOException e) {
                        LOGGER.error(e);
                    }
                }
            };
            authThread.start();
        }
        // The {1,number,#} pattern prints the port without grouping, e.g. 12345 instead of
        // "12,345". access_type=offline asks for a refresh token alongside the access token.
        final String url = MessageFormat.format("{2}/o/oauth2/auth?client_id={0}&redirect_uri=http%3A%2F%2Flocalhost%3A{1,number,#}%2Foauth2callback&scope=https://www.googleapis.com/auth/youtube.upload%20https://www.googleapis.com/auth/youtube&response_type=code&access_type=offline", CLIENT_ID, port, accountsUrl);
        try {
            // Needs a desktop environment, and any failure to open the page becomes a
            // ConnectException.
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.youtube.connect"));
        }
    }

    @Override
    public void connect() throws ConnectException {
        // Fails until the callback has delivered a token. The full "access refresh" string becomes
        // the account key, is used for the name lookup, and check runs only after both are stored.
        if (StringUtils.isNotBlank(authContainer.getAccessToken())) {
            setAccount(new AccountDto(authContainer.getAccessToken(), null, getName(authContainer.getAccessToken())));
            check();
        } else {
            throw new ConnectException(messageSource.getMessage("error.youtube.disconnected"));
        }
    }

    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        // Both values come from settings, so a token with no stored account name still counts as
        // not connected.
        return StringUtils.isNotBlank(account.key) && account.name != null;
    }

    @Override
    public void disconnect() {
        // Listeners are notified only when the delete succeeds, and an SQLException is logged and
        // swallowed.
        try {
            settingService.delete("youtube-token", "youtube-account");
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        // A null account is ignored, and saving notifies no listeners.
        if (account != null) {
            settingService.setSetting("youtube-token", account.key);
            settingService.setSetting("youtube-account", account.name);
        }
    }

    @Override
    public AccountDto getAccount() {
        // Builds a fresh DTO from settings on each call, and either field may be null when its
        // setting is absent.
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue("youtube-token");
        accountDto.name = settingService.getSettingValue("youtube-account");
        return accountDto;
    }

}
