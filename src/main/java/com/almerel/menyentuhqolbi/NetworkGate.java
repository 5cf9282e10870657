package com.almerel.menyentuhqolbi;

// The app's switch for network use: downloads (and changes to downloaded files) go ahead only while it is open.
public final class NetworkGate {
    static volatile boolean open = true;

    public static boolean isOpen() {
        return open;
    }

    public static boolean canDownload() {
        return isOpen();
    }
}
