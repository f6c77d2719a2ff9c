/*
 * Settlement operation base that turns the operation key into an audit flag and preloads
 * settlement amount fields for subclasses.
 */
package kd.pmgt.pmct.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 合同结算单操作插件基类：审核、反审核时逐单反写合同
 */
public abstract class AbstractContractSettleOp extends AbstractReverseWritingPmctContractOp {

    public abstract void reverseWritingToContract(boolean isAudit, DynamicObject settle);

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject settle) {
        // The parent calls this only for audit or unaudit, so false means unaudit.
        reverseWritingToContract("audit".equals(operationKey), settle);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded with each bill so the subclass write-back can read them.
        e.getFieldKeys().addAll(Arrays.asList("settleamount", "settleoftaxamount", "calofamt", "caloftaxamt", "notcalofamt", "notcaloftaxamt"));
    }
}
