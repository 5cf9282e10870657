package com.almerel.menyentuhqolbi;

// Null-safe comparison of two values.
public class Equality {

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
