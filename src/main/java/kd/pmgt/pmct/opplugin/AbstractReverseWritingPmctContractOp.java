/*
 * Operation plugin base that, when the operation transaction begins, passes each bill to the
 * subclass write-back, for audit and unaudit only.
 */
package kd.pmgt.pmct.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 合同关联单据反写合同的操作插件基类：审核、反审核时逐单反写合同
 */
public abstract class AbstractReverseWritingPmctContractOp extends AbstractOperationServicePlugIn {

    public abstract void reverseWritingToContract(String operationKey, DynamicObject bill);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Other operations, such as submit, pass through with no write-back.
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            // Bills are written back one at a time, in the order the operation supplies them.
            for (DynamicObject bill : e.getDataEntities()) {
                reverseWritingToContract(operationKey, bill);
            }
        }
    }
}
