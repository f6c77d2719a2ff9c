package kd.pmgt.pmct.opplugin;

import java.util.Arrays;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs plug-ins as the host does (the stand-in's operation runner) on a small store the test fills.
 * Store text may use single quotes and unquoted names: {pmct_outcontract:[{id:7,billno:'C7'}]}.
 */
public final class OperationTestSupport {

    /**
     * Accepts the compact test notation. The tree is written back as strict JSON before the store
     * reads it.
     */
    private static final JsonMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

    private OperationTestSupport() {
    }

    public static void store(String json) {
        try {
            DataStore.loadJson(LENIENT.readTree(json).toString());
        } catch (Exception e) {
            // Unchecked, so tests need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the operation; warnings stop it. */
    public static OperationRunner.Result run(Class<?> plugIn, String entity, String operationKey, Object... billIds) {
        return run(plugIn, entity, operationKey, false, null, billIds);
    }

    /** Runs the operation with the warnings confirmed (the runner's --yes). */
    public static OperationRunner.Result runYes(Class<?> plugIn, String entity, String operationKey, Object... billIds) {
        return run(plugIn, entity, operationKey, true, null, billIds);
    }

    /**
     * yes confirms every warning. confirmKey answers one named question only, as the final-settle
     * test does with a warning left unconfirmed.
     */
    public static OperationRunner.Result run(Class<?> plugIn, String entity, String operationKey, boolean yes,
                                             String confirmKey, Object... billIds) {
        try {
            return OperationRunner.run(plugIn.getName(), entity, operationKey, Arrays.asList(billIds), yes, confirmKey);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Whether some message holds the text. */
    public static boolean said(OperationRunner.Result result, String text) {
        // Substring match, so a prefix such as "[Error] F3: " matches any error of that bill.
        return result.messages.stream().anyMatch(m -> m.contains(text));
    }
}
