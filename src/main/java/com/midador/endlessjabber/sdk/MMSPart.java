package com.midador.endlessjabber.sdk;

import java.io.Serializable;

/**
 * One part of an MMS handed to the integrated SMS app in the "Parts" extra of a SendMMS broadcast.
 * Either Data holds the bytes, or URI names a content URI the receiver may read. The receiving app
 * must hold a class of this same name.
 */
public class MMSPart implements Serializable {
    private static final long serialVersionUID = 1L;

    public String Name;
    public String MimeType;
    public byte[] Data;
    public String URI;
}
