/*
 * Checks the payment plan rows of a contract-related bill against the contract. The plan's
 * tax-inclusive total must equal the latest contract total, and each row must be at least what its
 * pay item has already paid. Each check returns a ContractValidateResult with an error flag and a
 * localised message.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * 合同关联单据校验工具类
 */
public class ContractRelationBillValidateHelper {

    /**
     * 校验付款计划含税金额合计与最新合同含税总金额一致（按币别金额精度比较）
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
            DynamicObjectCollection payPlanEntry, String payDirection) {
        int amtPrecision = currency.getInt("amtprecision");
        // Both sides are rounded half-up to the currency's amount precision before they are
        // compared; e.g. precision 2 makes 100.004 equal 100.00.
        BigDecimal total = sumPayAmountOfTax(payPlanEntry).setScale(amtPrecision, RoundingMode.HALF_UP);
        return buildOriginalResult(total.compareTo(latestAmountOfTax.setScale(amtPrecision, RoundingMode.HALF_UP)) != 0, payDirection);
    }

    /**
     * 校验付款计划含税金额合计与最新合同含税总金额一致
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax,
            DynamicObjectCollection payPlanEntry, String payDirection) {
        // No rounding here; compareTo ignores scale, so 100.0 equals 100.00, but 100.004 does not.
        return buildOriginalResult(sumPayAmountOfTax(payPlanEntry).compareTo(latestAmountOfTax) != 0, payDirection);
    }

    /**
     * 校验付款计划每行含税金额不小于对应付款事项的已付金额；消息中每行之后跟一个分隔符
     */
    public static ContractValidateResult checkPayAmount(DynamicObjectCollection payPlanEntry) {
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < payPlanEntry.size(); i++) {
            DynamicObject row = payPlanEntry.get(i);
            // Rows for which no pay item loads are skipped.
            DynamicObject payItem = ContractPayItemHelper.loadPayItem(row);
            if (payItem == null) {
                continue;
            }
            BigDecimal paidAmount = payItem.getBigDecimal("paidamount");
            // Only strictly less is an error; a row equal to its paid amount passes.
            if (row.getBigDecimal("payamountoftax").compareTo(paidAmount) < 0) {
                // The row number shown to the user counts from one.
                msg.append(String.format(ResManager.loadKDString("付款计划第%1$s行付款含税金额不能小于已付金额%2$s", "ContractRelationBillValidateHelper_2", "pmgt-pmct-business"),
                        i + 1, paidAmount.toPlainString())).append('；');
            }
        }
        // Any failing row makes the result an error, and one message lists every failing row.
        return new ContractValidateResult(msg.length() > 0, msg.toString());
    }

    private static BigDecimal sumPayAmountOfTax(DynamicObjectCollection payPlanEntry) {
        // Sums from zero, so an empty plan totals zero and matches only a zero contract total.
        return payPlanEntry.stream().map(row -> row.getBigDecimal("payamountoftax")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static ContractValidateResult buildOriginalResult(boolean error, String payDirection) {
        if (!error) {
            return new ContractValidateResult(false, "");
        }
        // Any direction other than OUT, null included, gets the receipt-plan wording.
        String msg = PayDirectionEnum.OUT.getValue().equals(payDirection)
                ? ResManager.loadKDString("付款计划付款含税金额合计必须等于最新合同含税总金额。", "ContractRelationBillValidateHelper_0", "pmgt-pmct-business")
                : ResManager.loadKDString("收款计划收款含税金额合计必须等于最新合同含税总金额。", "ContractRelationBillValidateHelper_1", "pmgt-pmct-business");
        return new ContractValidateResult(true, msg);
    }
}
