// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields a plug-in asks for; the stand-in always loads whole records. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
