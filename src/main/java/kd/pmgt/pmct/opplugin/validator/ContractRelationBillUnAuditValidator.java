/*
 * On unaudit, refuses to roll back a contract-related bill when an audited revision, addition or
 * claim on the same contract has a later audit date, so such bills must be unaudited newest first.
 * Each bill is checked with one query per related bill type.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同修订、补充协议、合同签证反审核校验：合同存在审核日期更晚的已审核关联单据时不能反审核
 */
public class ContractRelationBillUnAuditValidator extends AbstractValidator {

    /**
     * Searched in this order; the first later bill found is the one named in the message.
     */
    private static final String[] RELATION_BILLS = {"pmct_outcontractrevision", "pmct_outaddagreement", "pmct_outclaimbill"};

    @Override
    public void validate() {
        if (!"unaudit".equals(getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject contract = bill.getDynamicObject("contract");
            Date auditDate = bill.getDate("auditdate");
            // With no contract or no audit date there is nothing to compare, so the bill passes.
            if (contract == null || auditDate == null) {
                continue;
            }
            String laterBillNo = getLaterAuditedBillNo(contract.getPkValue(), auditDate);
            if (laterBillNo != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同存在审核日期更晚的已审核关联单据“%s”，请先反审核该单据回滚付款事项。",
                        "ContractRelationBillUnAuditValidator_1", "pmgt-pmct-opplugin"), laterBillNo));
            }
        }
    }

    private String getLaterAuditedBillNo(Object contractId, Date auditDate) {
        QFilter contractFilter = new QFilter("contract", "=", contractId);
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        for (String entity : RELATION_BILLS) {
            // Audited bills of the contract; the bill being unaudited may be among them, but its
            // own date is never after itself.
            for (DynamicObject row : QueryServiceHelper.query(entity, "billno,auditdate", new QFilter[]{contractFilter, statusFilter})) {
                Date rowAuditDate = row.getDate("auditdate");
                // Strictly after: e.g. a bill audited on day 5 is blocked by one audited on day 6
                // but not by another audited on day 5.
                if (rowAuditDate != null && rowAuditDate.after(auditDate)) {
                    return row.getString("billno");
                }
            }
        }
        return null;
    }
}
