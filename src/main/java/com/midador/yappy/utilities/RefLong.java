package com.midador.yappy.utilities;

/**
 * A mutable box for a Long result. It starts as null, not zero.
 */
public class RefLong {
    public Long Value;
}
