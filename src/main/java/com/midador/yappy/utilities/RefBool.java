package com.midador.yappy.utilities;

/**
 * A mutable box so a callee can hand back a boolean. It starts as false.
 */
public class RefBool {
    public boolean Value;
}
