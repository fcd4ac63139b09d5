package com.quatera.pokey;

/**
 * Version facts of the tracker library: the client app's version code, set by the app through
 * Tracker.setClientVersion, and whether this is a debug build.
 */
public class Version {
    /**
     * Held in memory only, so it is zero in every process until the app sets it.
     */
    public static int clientVersion = 0;
    public static boolean debug = false;
}
