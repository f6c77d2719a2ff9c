/*
 * Fluent builder: each setter writes one field of a single PerformBillInfo and returns the
 * builder, and build hands back that instance.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算执行单据信息构造器
 */
public class PerformBillInfoBuilder {
    /**
     * One instance per builder; fields left unset stay null, and id stays zero.
     */
    private final PerformBillInfo info = new PerformBillInfo();

    public PerformBillInfoBuilder formBillId(String formBillId) {
        info.formBillId = formBillId;
        return this;
    }

    public PerformBillInfoBuilder billNo(String billNo) {
        info.billNo = billNo;
        return this;
    }

    public PerformBillInfoBuilder billName(String billName) {
        info.billName = billName;
        return this;
    }

    public PerformBillInfoBuilder creator(DynamicObject creator) {
        info.creator = creator;
        return this;
    }

    public PerformBillInfoBuilder createDate(Date createDate) {
        info.createDate = createDate;
        return this;
    }

    public PerformBillInfoBuilder auditor(DynamicObject auditor) {
        info.auditor = auditor;
        return this;
    }

    public PerformBillInfoBuilder auditDate(Date auditDate) {
        info.auditDate = auditDate;
        return this;
    }

    /**
     * id, contractId, formBillId and amountType together form the key the budget helper uses to
     * match performance records.
     */
    public PerformBillInfoBuilder id(long id) {
        info.id = id;
        return this;
    }

    public PerformBillInfoBuilder contractId(String contractId) {
        info.contractId = contractId;
        return this;
    }

    /**
     * Must be set before the info reaches the budget helper, which calls getValue on it.
     */
    public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
        info.amountType = amountType;
        return this;
    }

    public PerformBillInfoBuilder contractCurrency(DynamicObject contractCurrency) {
        info.contractCurrency = contractCurrency;
        return this;
    }

    /**
     * Returns the same object on every call, not a copy, so later setter calls still change an
     * info that was already built.
     */
    public PerformBillInfo build() {
        return info;
    }
}
