// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
