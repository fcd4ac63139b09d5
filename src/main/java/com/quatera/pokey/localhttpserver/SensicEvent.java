package com.quatera.pokey.localhttpserver;

/**
 * One Sensic keepalive with its parameters and the time it was made, kept by Settings as JSON.
 */
public class SensicEvent {
    public final String pParam;
    public final String pid;
    public final String paneluserid;
    public final String hhid;
    public final String uid;
    public final String origin;
    public final long time;

    public SensicEvent(String pParam, String pid, String paneluserid, String hhid, String uid, String origin) {
        this.pParam = pParam;
        this.pid = pid;
        this.paneluserid = paneluserid;
        this.hhid = hhid;
        this.uid = uid;
        this.origin = origin;
        // Wall-clock milliseconds at construction; the constructor takes no time, so each event is
        // stamped when it is built.
        this.time = System.currentTimeMillis();
    }
}
