/*
 * Keeps budget performance records in step with a bill's workflow. Each public method matches one
 * bill's records by form id, bill id, contract id and amount type. Submit deletes them and saves
 * fresh unaudited ones, unsubmit deletes only the unaudited ones, audit marks them audited
 * (creating them first if none exist), and unaudit deletes all of them. newRecords builds one
 * record per budget item found in either amount map. getExchangeRate separately works out the rate
 * from contract currency to project currency.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;

/**
 * 预算执行记录更新：每张单据、合同、金额类型下，每个预算项一条执行记录
 */
public class BudgetValidateAndUpdateHelper {
    private static final String PERFORM_ENTITY = "pmbs_budgetperform";

    /**
     * 提交：替换该单据原有的执行记录，写入提交状态的新记录
     */
    public static void updateBudgetOnSubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap,
                                            PerformBillInfo billInfo) {
        // Deleting first makes a resubmit replace the records rather than duplicate them; no
        // status filter here, so audited records of the same bill are removed too.
        List<QFilter> filters = billFilters(billInfo.formBillId, billInfo.id, billInfo.contractId, billInfo.amountType);
        DeleteServiceHelper.delete(PERFORM_ENTITY, filters.toArray(new QFilter[0]));
        // Null or empty maps build no records, so the bill then has none.
        SaveServiceHelper.save(newRecords(projectAmountMap, contractAmountMap, billInfo));
    }

    /**
     * 撤销提交：删除该单据提交状态的执行记录
     */
    public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap,
                                              PerformBillInfo billInfo) {
        List<QFilter> filters = billFilters(billInfo.formBillId, billInfo.id, billInfo.contractId, billInfo.amountType);
        // The extra status filter leaves audited records in place.
        filters.add(new QFilter("status", "=", StatusEnum.UNCHECKED.getValue()));
        DeleteServiceHelper.delete(PERFORM_ENTITY, filters.toArray(new QFilter[0]));
    }

    /**
     * 审核：执行记录置为已审核并记录审核人、审核日期；没有记录时按金额写入
     */
    public static void updateBudgetOnAudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap,
                                           PerformBillInfo billInfo) {
        List<QFilter> filters = billFilters(billInfo.formBillId, billInfo.id, billInfo.contractId, billInfo.amountType);
        DynamicObject[] records = BusinessDataServiceHelper.load(PERFORM_ENTITY, "status,auditor,auditdate",
                filters.toArray(new QFilter[0]));
        // An audit with no prior submit still writes records from the given amounts.
        if (records.length == 0) {
            records = newRecords(projectAmountMap, contractAmountMap, billInfo);
        }
        // Loaded and newly built records alike get the checked status, auditor and audit date
        // before one save.
        for (DynamicObject record : records) {
            record.set("status", StatusEnum.CHECKED.getValue());
            record.set("auditor", billInfo.auditor);
            record.set("auditdate", billInfo.auditDate);
        }
        SaveServiceHelper.save(records);
    }

    /**
     * 反审核：删除该单据在该合同、金额类型下的执行记录
     */
    public static void updateBudgetOnUnaudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap,
                                             String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        // The amount maps are not used; the bill is named by explicit arguments, and records of
        // every status are deleted.
        List<QFilter> filters = billFilters(formBillId, billId, contractId, amountType);
        DeleteServiceHelper.delete(PERFORM_ENTITY, filters.toArray(new QFilter[0]));
    }

    /**
     * 合同币别转项目币别汇率：同币别为1；项目币别为本位币时取合同汇率；否则取组织汇率表在合同创建日期的汇率；都没有时为1
     */
    public static BigDecimal getExchangeRate(DynamicObject contract, DynamicObject proApproval) {
        // The order of checks decides the rate: same currency first, then a project currency equal
        // to the contract's standard currency, then the org rate table.
        DynamicObject org = proApproval.getDynamicObject("org");
        DynamicObject proCurrency = proApproval.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");
        // Currencies are compared by primary key, not by object identity.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            // With project currency equal to standard currency, the contract's own exchangerate
            // field is returned as stored, with no null check.
            return contract.getBigDecimal("exchangerate");
        }
        BigDecimal exchangeRate = BigDecimal.ONE;
        // A missing org or currency, or no rate table for the org, keeps the default of one.
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // Uses the rate in force at the contract's creation time.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), contract.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * Returns a mutable list so callers can append filters, as unsubmit does with status.
     */
    private static List<QFilter> billFilters(String formBillId, long billId, String contractId, PerformAmountTypeEnum amountType) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("formid", "=", formBillId));
        filters.add(new QFilter("billid", "=", billId));
        filters.add(new QFilter("contractid", "=", contractId));
        filters.add(new QFilter("amounttype", "=", amountType.getValue()));
        return filters;
    }

    /**
     * 按预算项生成提交状态的执行记录（项目币别金额、合同币别金额）
     */
    private static DynamicObject[] newRecords(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap,
                                              PerformBillInfo billInfo) {
        // Null maps are treated as empty, so either amount side may be omitted.
        Map<String, BigDecimal> projectAmounts = projectAmountMap == null ? Collections.emptyMap() : projectAmountMap;
        Map<String, BigDecimal> contractAmounts = contractAmountMap == null ? Collections.emptyMap() : contractAmountMap;
        // The keys of both maps are merged without duplicates, project keys first; e.g. project
        // {a, b} and contract {b, c} give records a, b, c.
        Set<String> budgetItemIds = new LinkedHashSet<>(projectAmounts.keySet());
        budgetItemIds.addAll(contractAmounts.keySet());
        List<DynamicObject> records = new ArrayList<>(budgetItemIds.size());
        for (String budgetItemId : budgetItemIds) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(PERFORM_ENTITY);
            record.set("formid", billInfo.formBillId);
            record.set("billid", billInfo.id);
            record.set("contractid", billInfo.contractId);
            record.set("amounttype", billInfo.amountType.getValue());
            record.set("budgetitemid", budgetItemId);
            // An item missing from one map gets zero on that side through NumberHelper.
            record.set("projectamount", NumberHelper.toBigDecimal(projectAmounts.get(budgetItemId)));
            record.set("contractamount", NumberHelper.toBigDecimal(contractAmounts.get(budgetItemId)));
            record.set("billno", billInfo.billNo);
            record.set("billname", billInfo.billName);
            record.set("creator", billInfo.creator);
            record.set("createdate", billInfo.createDate);
            record.set("contractcurrency", billInfo.contractCurrency);
            // New records start unaudited; audit later switches them to checked.
            record.set("status", StatusEnum.UNCHECKED.getValue());
            records.add(record);
        }
        return records.toArray(new DynamicObject[0]);
    }
}
