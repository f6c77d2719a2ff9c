/*
 * Passes income-register amounts to the shared pay-item write-back, aimed at the collect-item
 * entity and its received-amount field.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 合同收款事项
 */
public class ContractCollectItemHelper {

    /**
     * 收款登记回写收款事项：提交加锁定金额，撤销提交减锁定金额，审核由锁定转为已收，反审核减已收
     */
    public static void writeBackToCollectItemForIncomeRegister(String operationKey, Map<Object, BigDecimal> amountMap) {
        ContractPayItemHelper.writeBack("pmbs_contractcollectitem", "recamount", operationKey, amountMap);
    }
}
