// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The questions the user has confirmed, as a JSON object keyed by question key. */
public class InteractionConfirmResult {

    private final Map<String, Object> results;

    private InteractionConfirmResult(Map<String, Object> results) {
        this.results = results;
    }

    public static InteractionConfirmResult fromJsonString(String json) {
        if (json == null || json.isBlank()) {
            return new InteractionConfirmResult(new HashMap<>());
        }
        try {
            return new InteractionConfirmResult(new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {
            }));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
