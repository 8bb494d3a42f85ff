/*
 * Callback that subscribers implement to receive each connectivity check result.
 */
package com.midador.endlessjabber.receivers;

public interface IConnectivityListener {
    public void ConnectivityChanged(Boolean isConnected);
}
