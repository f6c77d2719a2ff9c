// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.host.DataStore;

/** Source bills of target bills, read from the data file's "$links". */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (JsonNode link : DataStore.links()) {
            if (entityName.equals(link.path("target").asText())
                    && Arrays.stream(ids).anyMatch(id -> DataStore.key(id).equals(link.path("targetId").asText()))) {
                result.computeIfAbsent(link.path("source").asText(), k -> new HashSet<>()).add(link.path("sourceId").asLong());
            }
        }
        return result;
    }
}
