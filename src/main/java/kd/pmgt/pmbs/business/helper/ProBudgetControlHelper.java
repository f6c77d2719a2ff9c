/*
 * Tells whether a project uses the new budget control by reading a flag on its project approval
 * records.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目预算管控
 */
public class ProBudgetControlHelper {

    /**
     * 项目是否启用新版预算管控：读项目立项上的isnewbudgetctrl，无立项或未勾选为false
     */
    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        // One ticked approval for the project is enough; no approvals, or none ticked, gives
        // false.
        return Arrays.stream(BusinessDataServiceHelper.load("pmas_pro_approval", "isnewbudgetctrl",
                        new QFilter[]{new QFilter("pro", "=", projectId)}))
                .anyMatch(proApproval -> proApproval.getBoolean("isnewbudgetctrl"));
    }
}
