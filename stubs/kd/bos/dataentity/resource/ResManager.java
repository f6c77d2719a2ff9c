// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity.resource;

/** Returns the text it is given: the stand-in holds no translations. */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
