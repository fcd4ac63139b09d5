/*
 * Holds the fixed client key, secret, region and version handed to every Tracker the app builds;
 * debugUI follows the build's DEBUG flag.
 */
package com.quatera.talkonlinepanel;

import com.quatera.pokey.configuration.Region;

public class BuildSettings {
    public static final String key = "YOUR_CLIENT_KEY";
    public static final String name = "Surf Buddy Austria";
    public static final Region region = Region.EU;
    public static final String secret = "YOUR_CLIENT_SECRET";
    public static final int version = 315000000;
    public static final Boolean debugUI = BuildConfig.DEBUG;
}
