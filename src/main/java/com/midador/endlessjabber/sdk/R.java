package com.midador.endlessjabber.sdk;

public final class R {
}
