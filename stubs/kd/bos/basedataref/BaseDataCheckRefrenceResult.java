// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.basedataref;

/** Names the entity that references a base data record. */
public class BaseDataCheckRefrenceResult {

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(String refEntityKey) {
        this.refenceKey = new RefenceKey(refEntityKey);
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    public static class RefenceKey {

        private final String refEntityKey;

        RefenceKey(String refEntityKey) {
            this.refEntityKey = refEntityKey;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }
    }
}
