package com.midador.yappy.utilities;

/**
 * A mutable box, so that a callee or inner class can replace the value the caller sees.
 */
public class ObjectHolder<T> {
    public T param;

    public ObjectHolder(T _param) {
        this.param = _param;
    }
}
