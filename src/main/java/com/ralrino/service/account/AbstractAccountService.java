/*
 * Base class for account services. It declares the connect and upload lifecycle plus the
 * user-facing messages, keeps the list of connection listeners, and provides helpers that pick a
 * Call's media and text according to the requested UploadTypes. check() confirms the account is
 * linked and tells every listener that it is connected.
 */
package com.ralrino.service.account;

import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAccountService {

    /**
     * Listeners are not added through any method of their own; callers add them directly to the
     * list that getListeners returns.
     */
    private final List<ConnectionListener> listeners = new ArrayList<>();

    public abstract void upload(List<Call> calls, List<UploadType> types) throws UploadException;
    public abstract String getDialogConnectMessage();
    public abstract String getConnectingMessage();
    public abstract String getConnectedMessage();
    public abstract String getDialogConfirmMessage();
    public abstract String getUploadingMessage(List<Call> calls);
    public abstract String getHost();
    public abstract AccountType getType();
    public abstract void open() throws ConnectException;
    public abstract void connect() throws ConnectException;
    public abstract boolean isConnected();
    public abstract void disconnect();
    public abstract void setAccount(AccountDto account);
    public abstract AccountDto getAccount();

    /**
     * Returns the live internal list, so add() on it registers a listener.
     */
    public List<ConnectionListener> getListeners() {
        return listeners;
    }

    /**
     * Video wins when VIDEO is requested and the call has one. Otherwise the audio is returned if
     * AUDIO is requested, and that audio may itself be null. For example, a call with only a video
     * and types [AUDIO] gives null.
     */
    protected File getUploadMedia(Call call, List<UploadType> types) {
        if (types.contains(UploadType.VIDEO) && call.getVideo() != null)
            return call.getVideo();
        return types.contains(UploadType.AUDIO) ? call.getAudio() : null;
    }

    protected String getUploadText(Call call, List<UploadType> types) {
        // Returns an empty string, never null, when TEXT is not requested.
        return types.contains(UploadType.TEXT) ? call.getText() : "";
    }

    /**
     * When not linked, the exception carries the connect-dialog message. When linked, every call
     * notifies all listeners again.
     */
    public void check() throws ConnectException {
        if (!isConnected())
            throw new ConnectException(getDialogConnectMessage());
        listeners.forEach(ConnectionListener::onConnect);
    }
}
