/*
 * Callbacks handed to Bridge.nativeStartTun: marking a socket and querying a socket UID.
 */
package com.belnovo.diodos.core.bridge;

import androidx.annotation.Keep;

@Keep
public interface TunInterface {
    void markSocket(int fd);
    int querySocketUid(int protocol, String source, String target);
}
