// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.operate.interaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What an operation asks the user before it goes on. */
public class InteractionContext {

    private final List<OperateErrorInfo> operateInfos = new ArrayList<>();

    public void addOperateInfo(OperateErrorInfo info) {
        operateInfos.add(info);
    }

    public List<OperateErrorInfo> getOperateInfos() {
        return operateInfos;
    }
}
