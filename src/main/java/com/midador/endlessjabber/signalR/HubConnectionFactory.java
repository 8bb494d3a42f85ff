package com.midador.endlessjabber.signalR;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.InvalidStateException;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.NullLogger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.SimpleEntry;
import com.github.signalr4j.client.http.CookieCredentials;
import com.github.signalr4j.client.http.HttpConnection;
import com.github.signalr4j.client.http.HttpConnectionFuture;
import com.github.signalr4j.client.http.Request;
import com.github.signalr4j.client.http.Response;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;

/**
 * Process-wide holder of the single hub connection and its proxy. Each successful login replaces
 * both.
 */
public class HubConnectionFactory {

    private static HubConnectionFactory mInstance = null;

    private HubConnection mConnection;
    private HubProxy proxy;

    protected HubConnectionFactory() {
    }

    /**
     * Creates the instance lazily. Being synchronized, concurrent first callers all receive the
     * same object.
     */
    public static synchronized HubConnectionFactory getInstance() {
        if(null == mInstance){
            mInstance = new HubConnectionFactory();
        }
        return mInstance;
    }

    public HubConnection getHubConnection(){
        return mConnection;
    }

    public HubProxy getHub(){
        return proxy;
    }



    /**
     * Posts the token as a form, takes the cookies from the 303 answer, then opens the hub with
     * them. The returned future completes once the hub has started. It errors on a login failure,
     * a transport error or a start failure. The callbacks are attached before any request runs, so
     * no outcome is missed.
     */
    public SignalRFuture<Void> connect(final String url, final String token, final ErrorCallback errorCallback, final Action<Void> successCallback){

        final SignalRFuture<Void> connectFuture  = new SignalRFuture<Void>();
        connectFuture.done(successCallback);
        connectFuture.onError(errorCallback);

        HttpConnection conn = Platform.createHttpConnection(new NullLogger());

        String urlString = url + "/account/LoginAndroid";

        Request loginRequest = new Request("POST");
        loginRequest.setUrl(urlString);

        List<Map.Entry<String, String>> formContent = new ArrayList<Map.Entry<String, String>>();
        formContent.add(new SimpleEntry<String, String>("token", token));

        loginRequest.setFormContent(formContent);

        loginRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

        CookieCredentials cookieCredentials = new CookieCredentials();

        // the login answers with a 303 whose cookies are needed, so redirects must not be followed
        HttpURLConnection.setFollowRedirects(false);

        // setFollowRedirects above is static, so redirects stay off for every HttpURLConnection
        // the process opens later.
        HttpConnectionFuture loginFuture = conn.execute(loginRequest, new HttpConnectionFuture.ResponseCallback() {
            @Override
            public void onResponse(Response response) throws Exception {

                // Any other status, 200 included, counts as a failed login, and the hub is then
                // never created.
                if(response.getStatus() != 303)
                {
                    Throwable error = new Exception("Login failed");
                    connectFuture.triggerError(error);

                    return;
                }

                // Only the first name=value part of each Set-Cookie is kept. For example, "a=b;
                // Path=/" adds cookie a with value b. A part without '=' is skipped.
                List<String> cookies = response.getHeaders().get("Set-Cookie");
                for(String c : cookies){
                    String[] parts = c.split("\\;");
                    String[] pair = parts[0].split("\\=");
                    if(pair.length > 1)
                        cookieCredentials.addCookie(pair[0], pair[1]);
                }

                // The hub address does not depend on the url used for login; the system property
                // endlessjabber.server points it elsewhere (the stand-in).
                createObjects(System.getProperty("endlessjabber.server", "https://ws.chatservice.example"), connectFuture, cookieCredentials);


            }


        });

        loginFuture.onError(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                connectFuture.triggerError(error);
                Log.d("SignalR", "Error getting credentials: " + error.toString());
            }
        });

        return connectFuture;
    }


    public void createObjects(String url, final SignalRFuture<Void> connectFuture, CookieCredentials cookieCredentials) {

        // Overwrites any earlier connection. The logger passes on only Critical entries.
        mConnection = new HubConnection(url, "version=1.0.0.0", true, new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                if (level == LogLevel.Critical) {
                    Log.d("HubConnectionFactory", level.toString() + ": " + message);
                }
            }
        });

        mConnection.setCredentials(cookieCredentials);



        // createHubProxy is only allowed before start(). Its InvalidStateException fails the
        // future, but start() still runs.
        try {
            proxy = mConnection.createHubProxy("ChatHub");
        } catch (InvalidStateException e) {
            Log.d("HubConnectionFactory", "Error getting creating proxy: " + e.toString());
            connectFuture.triggerError(e);
        }

        SignalRFuture<Void> startFuture = mConnection.start();
        startFuture.done(new Action<Void>() {
            @Override
            public void run(Void obj) throws Exception {
                connectFuture.setResult(null);
                
            }
        });

        startFuture.onError(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                connectFuture.triggerError(error);
            }
        });

        // Connection errors fail connectFuture only while it is unfinished. After success they are
        // just logged.
        mConnection.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.d("HubConnectionFactory", "Connection error: " + error.toString());
                if(!connectFuture.isDone()) {
                    connectFuture.triggerError(error);
                }
            }
        });



    }



    public void disconnect(){
        // The proxy is cleared, but mConnection stays set, so getHubConnection keeps returning the
        // stopped connection.
        proxy = null;

        if(mConnection != null)
            mConnection.stop();
    }



}
