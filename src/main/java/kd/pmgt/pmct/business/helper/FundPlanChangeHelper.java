/*
 * Builds an unsaved fund plan change bill from payment plan rows, pairing each row's new amount,
 * percent and date with the old values from its pay item.
 */
package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;

/**
 * 合同资金计划变更工具类
 */
public class FundPlanChangeHelper {

    /**
     * 构建（不保存）合同资金计划变更记录：每个付款计划行一条分录，列出其变更的付款事项变更前金额、比例、计划付款日期及新值；
     * 无对应付款事项的行记为新增
     *
     * @param flag 调用方均传 true，未使用
     */
    public DynamicObject buildFundPlanChangeEntry(Object sourceId, Object contractId, String changeType,
            DynamicObject[] payPlanRows, String sourceFormId, boolean flag) {
        DynamicObject fundPlanChange = BusinessDataServiceHelper.newDynamicObject("pmct_fundplanchange");
        // The contract is loaded as an out-contract; saving the result is left to the caller.
        fundPlanChange.set("contract", BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract"));
        fundPlanChange.set("changetype", changeType);
        fundPlanChange.set("sourcebillid", sourceId);
        fundPlanChange.set("sourcebillformid", sourceFormId);
        DynamicObjectCollection entries = fundPlanChange.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : payPlanRows) {
            // One entry per row, in array order; new values are set before the pay item lookup, so
            // added rows still carry them.
            DynamicObject entry = entries.addNew();
            entry.set("newpayamountoftax", row.getBigDecimal("payamountoftax"));
            entry.set("newpaypercent", row.getBigDecimal("paypercent"));
            entry.set("newplanpaytime", row.getDate("planpaytime"));
            DynamicObject payItem = ContractPayItemHelper.loadPayItem(row);
            if (payItem == null) {
                // With no pay item the row counts as added, and its old values stay empty.
                entry.set("isadded", true);
                continue;
            }
            entry.set("payitem", payItem);
            entry.set("isadded", false);
            // 付款事项已按本单据更新过时，原值取其保存的上一版本（last 字段）
            String old = String.valueOf(sourceId).equals(payItem.getString("latestsourcebillid")) ? "last" : "";
            // With the last prefix this reads lastpayamountoftax, lastpaypercent and
            // lastplanpaytime; with the empty prefix it reads the current fields.
            entry.set("oldpayamountoftax", payItem.getBigDecimal(old + "payamountoftax"));
            entry.set("oldpaypercent", payItem.getBigDecimal(old + "paypercent"));
            entry.set("oldplanpaytime", payItem.getDate(old + "planpaytime"));
        }
        return fundPlanChange;
    }
}
