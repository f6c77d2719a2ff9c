// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.operate.interaction;

/** Stops an operation to ask the user; the key names the question the user may confirm. */
public class KDInteractionException extends RuntimeException {

    private final String key;
    private final InteractionContext context;

    public KDInteractionException(String key, InteractionContext context) {
        super(key);
        this.key = key;
        this.context = context;
    }

    public String getKey() {
        return key;
    }

    public InteractionContext getContext() {
        return context;
    }
}
