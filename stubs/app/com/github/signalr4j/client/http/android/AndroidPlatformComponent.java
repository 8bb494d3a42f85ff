// Stand-in for the SignalR Java client's Android platform component
// (microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent), which signalr4j 2.0.4
// does not ship. It hands connections on to signalr4j's default HTTP connection, reports the OS
// as "android" and uses no proxy, so JabberMode can keep loading it.
package com.github.signalr4j.client.http.android;

import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.PlatformComponent;
import com.github.signalr4j.client.http.HttpConnection;

public class AndroidPlatformComponent implements PlatformComponent {

    @Override
    public HttpConnection createHttpConnection(Logger logger) {
        return Platform.createDefaultHttpConnection(logger);
    }

    @Override
    public String getOSName() {
        return "android";
    }

    @Override
    public boolean useProxy() {
        return false;
    }

    @Override
    public String getProxyHost() {
        return null;
    }

    @Override
    public int getProxyPort() {
        return 0;
    }
}
