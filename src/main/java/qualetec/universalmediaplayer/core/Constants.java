/*
 * Holds shared asset path prefixes, a time-change offset and the log tag.
 */
package qualetec.universalmediaplayer.core;

public class Constants {
    public static String ROOT_ASSETS = "/assets/";
    public static String ROOT_PACKAGE = "jar:file:///";
    public static final int TIME_CHANGE_OFFSET = 265;
    public static final String LOG_TAG = "Unity";
}
