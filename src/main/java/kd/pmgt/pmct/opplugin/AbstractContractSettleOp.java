package kd.pmgt.pmct.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 合同结算单操作插件基类：审核、反审核时逐单反写合同
 */
public abstract class AbstractContractSettleOp extends AbstractOperationServicePlugIn {

    public abstract void reverseWritingToContract(boolean isAudit, DynamicObject settle);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Arrays.asList("settleamount", "settleoftaxamount", "calofamt", "caloftaxamt", "notcalofamt", "notcaloftaxamt"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            for (DynamicObject settle : e.getDataEntities()) {
                reverseWritingToContract("audit".equals(operationKey), settle);
            }
        }
    }
}
