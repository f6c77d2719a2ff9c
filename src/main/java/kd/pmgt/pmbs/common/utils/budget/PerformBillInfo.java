/*
 * Package-private holder of the bill identity and header data that are copied onto budget
 * performance records; the builder in this package fills it.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算执行单据信息，由PerformBillInfoBuilder构造
 */
public class PerformBillInfo {
    String formBillId;
    String billNo;
    String billName;
    DynamicObject creator;
    Date createDate;
    DynamicObject auditor;
    Date auditDate;
    long id;
    String contractId;
    PerformAmountTypeEnum amountType;
    DynamicObject contractCurrency;
}
