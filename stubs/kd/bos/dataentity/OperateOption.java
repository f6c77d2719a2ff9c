// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The variables the host hands an operation (the interaction confirm result among them). */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
