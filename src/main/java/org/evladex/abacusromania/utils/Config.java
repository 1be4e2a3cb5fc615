package org.evladex.abacusromania.utils;

public class Config {
    /**
     * True from MainActivity.onCreate until its first onPause, onStop or onDestroy.
     */
    public static boolean isFirstime;
}
