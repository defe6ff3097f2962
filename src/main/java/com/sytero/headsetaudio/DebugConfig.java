/*
 * Holds process-wide debug switches that are set once when the class loads; loggingEnabled gates
 * the file writes in AppLog's writeLog and writeDebugLog.
 */
package com.sytero.headsetaudio;

import java.util.Timer;

//Global debug configuration
public class DebugConfig {
    public static int debugLevel;

    public static boolean levelAtLeast1 ;
    public static boolean levelAtLeast2 ;
    public static boolean levelAtLeast3 ;
    public static boolean levelAtLeast4 ;

    public static boolean debugOverride;
    public static boolean featureEnabled;
    public static boolean loggingEnabled;
    public static long lastHandledTime ;

    public static Timer timer;

    static {
        debugLevel = 0;
        // The level flags are derived only here, so changing debugLevel later leaves them as they
        // were; with level 0 all four are false.
        levelAtLeast1 = (debugLevel > 0);
        levelAtLeast2 = (debugLevel > 1);
        levelAtLeast3 = (debugLevel > 2);
        levelAtLeast4 = (debugLevel > 3);

        debugOverride = false;
        featureEnabled = true;
        loggingEnabled = true;
        timer = new Timer();
    }


}
