/*
 * Callbacks for an account being linked or unlinked. check() calls onConnect on each registered
 * listener.
 */
package com.ralrino.service.account;

public interface ConnectionListener {

    void onConnect();

    void onDisconnect();
}
