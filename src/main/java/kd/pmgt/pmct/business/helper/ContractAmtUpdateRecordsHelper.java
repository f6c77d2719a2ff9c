/*
 * Saves one contract amount update record per call, copying fixed keys from a parameter map onto
 * the new record.
 */
package kd.pmgt.pmct.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同金额更新记录工具类
 */
public class ContractAmtUpdateRecordsHelper {

    /**
     * 保存一条合同金额更新记录
     *
     * @param param bizBill(单据标识), billid, billNumber, contract, amount, currency, amounttype, calculationtype("+"/"-")
     */
    public static void createConAmtUpdateRecords(Map<String, Object> param) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pmct_conamtupdaterecord");
        // Map keys do not all match the field names (bizBill, billNumber); a missing key sets the
        // field to null.
        record.set("bizbill", param.get("bizBill"));
        record.set("billid", param.get("billid"));
        record.set("billnumber", param.get("billNumber"));
        record.set("contract", param.get("contract"));
        record.set("amount", param.get("amount"));
        record.set("currency", param.get("currency"));
        record.set("amounttype", param.get("amounttype"));
        record.set("calculationtype", param.get("calculationtype"));
        // Saved on its own at once, so calling this in a loop costs one save per record.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
