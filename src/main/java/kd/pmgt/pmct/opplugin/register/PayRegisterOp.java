/*
 * Handles the payment register bill's operations: it widens field loading, validates "payconfirm"
 * against the linked payment apply entries, updates contract paid totals at the start of the
 * transaction, and writes pay item sums back after it ends. beginOperationTransaction first calls
 * the private reverseWritingToContract, which filters bills by origin, sums entry amounts per
 * contract and adds or subtracts them on audit or unaudit. endOperationTransaction then groups
 * each bill's entries by pay item through getEntryAmtSumMap and hands the sums to
 * ContractPayItemHelper. The validator adds checks only for "payconfirm".
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Title: PayRegisterOp
 * @description:付款登记单 后台插件
 */
public class PayRegisterOp extends AbstractReverseWritingPmctContractOp {

    /**
     * 确认付款
     */
    private static final String OP_PAYCONFIRM = "payconfirm";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field of the bill entity is added to the load list, so the transaction and
        // validator hooks can read entries, "pushed", contracts, pay items and amounts whatever
        // the caller requested.
        final List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    private void reverseWritingToContract(String operationKey, DynamicObject[] bills) {
        // Submit and payconfirm leave contract totals untouched; every other key continues, though
        // only audit and unaudit change the totals below.
        if ("submit".equals(operationKey) || OP_PAYCONFIRM.equals(operationKey)) {
            return;
        } else {
            // 下推生成的登记单，仅当来源于付款申请单时才反写合同
            List<DynamicObject> updateConBills = new ArrayList<>();
            for (DynamicObject payRegister : bills) {
                // A pushed bill is written back only if its upstream includes a payment apply
                // bill; bills not marked pushed are always written back.
                boolean isPush = payRegister.getBoolean("pushed");
                if (isPush) {
                    // findSourceBills returns upstream primary keys grouped by entity key; a
                    // pushed bill whose source is some other entity type finds no
                    // "pmct_paymentapply" key, gets an empty set and is skipped.
                    Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_paymentregister", new Long[]{(Long) payRegister.getPkValue()});
                    HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_paymentapply", new HashSet<Long>());
                    if (!sourcePks.isEmpty()) {
                        updateConBills.add(payRegister); //需要走反写合同的
                    }
                } else {
                    updateConBills.add(payRegister);
                }
            }
            if (updateConBills.size() > 0) {
                //选择的单据对应合同的实付含税金额汇总
                Map<Long, BigDecimal> sumContThisPaymentOfTaxAmt = new HashMap<>();
                // 选择的单据对应合同的实付金额汇总
                Map<Long, BigDecimal> sumContThisPaymentAmt = new HashMap<>();
                // Entries of all selected bills are summed per contract id, taxed and untaxed
                // separately, so a contract used by several bills is loaded and saved once; e.g.
                // two bills with taxed 100 and 40 on contract 7 give 7 -> 140. Entries without a
                // contract are ignored.
                for (DynamicObject payRegister : updateConBills) {
                    DynamicObjectCollection entryEntity = payRegister.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryEntity) {
                        BigDecimal thisPayOfTaxAmt = entry.getBigDecimal("thispaymentoftaxamount");
                        BigDecimal thisPayAmt = entry.getBigDecimal("thispaymentamount");

                        if (null != entry.get("entrycontract")) {
                            long contId = entry.getDynamicObject("entrycontract").getLong("id");
                            if (sumContThisPaymentOfTaxAmt.containsKey(contId)) {
                                sumContThisPaymentOfTaxAmt.put(contId, sumContThisPaymentOfTaxAmt.get(contId).add(thisPayOfTaxAmt));
                            } else {
                                sumContThisPaymentOfTaxAmt.put(contId, thisPayOfTaxAmt);
                            }
                            if (sumContThisPaymentAmt.containsKey(contId)) {
                                sumContThisPaymentAmt.put(contId, sumContThisPaymentAmt.get(contId).add(thisPayAmt));
                            } else {
                                sumContThisPaymentAmt.put(contId, thisPayAmt);
                            }
                        }
                    }
                }

                // 合同累计实付 = 1.审核 合同累计实付 + 本次实付
                // 合同累计实付 = 2.反审核 合同累计实付 - 本次实付
                Set<Long> conIds = sumContThisPaymentOfTaxAmt.keySet();
                // Only contracts that received at least one entry amount are loaded, reading just
                // the cumulative paid fields and the tax rate.
                DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", String.join(",",
                                "totalrealoftaxamount", "totalrealamount", "taxrate"),
                        new QFilter[]{new QFilter("id", "in", conIds)});

                List<DynamicObject> contractList = new ArrayList<>(contracts.length);
                for (DynamicObject contract : contracts) {
                    BigDecimal totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");

                    BigDecimal totalRealAmount = contract.getBigDecimal("totalrealamount");
                    // Audit adds the summed amounts and unaudit subtracts them, so auditing then
                    // unauditing the same bills restores the total: a contract at 1000 with a sum
                    // of 140 becomes 1140 on audit and back to 1000 on unaudit. Other keys leave
                    // the loaded values as they are.
                    if (operationKey.equals("audit")) {    // 审核
                        // 累计实付含税 = 累计实付含税 + 本次实付含税
                        contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(sumContThisPaymentOfTaxAmt.get(contract.getLong("id"))));
                        contract.set("totalrealamount", totalRealAmount.add(sumContThisPaymentAmt.get(contract.getLong("id"))));
                    } else if (operationKey.equals("unaudit")) {
                        // 累计实付含税 = 累计实付含税 - 本次实付含税
                        contract.set("totalrealoftaxamount", totalRealOfTaxAmount.subtract(sumContThisPaymentOfTaxAmt.get(contract.getLong("id"))));
                        contract.set("totalrealamount", totalRealAmount.subtract(sumContThisPaymentAmt.get(contract.getLong("id"))));
                    }
                    contractList.add(contract);
                }

                // All loaded contracts are saved in one batch, including any whose values were
                // left unchanged.
                SaveServiceHelper.save(contractList.toArray(new DynamicObject[0]));
            }

            return;
        }

    }

    /**
     * Does nothing; contract totals are updated per batch by the private array overload that
     * beginOperationTransaction calls.
     */
    @Override
    @Deprecated
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
    }

    /**
     * 按付款项汇总单据分录
     *
     * @param entryColl 付款登记单单据分录
     * @return 付款项和对应实付含税合计金额
     */
    private Map<Object, BigDecimal> getEntryAmtSumMap(DynamicObjectCollection entryColl) {
        // Rows are kept only when they have a pay item and a taxed amount above zero, and are
        // summed by the pay item's primary key; e.g. rows of 100 and 50 on one pay item plus a row
        // of 0 give a single entry of 150. An empty result means nothing to write back.
        Map<Object, BigDecimal> entryAmtSumMap = new HashMap<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject payItemObj = entry.getDynamicObject("payitem");
            BigDecimal thisPaymentOfTaxAmt = entry.getBigDecimal("thispaymentoftaxamount");
            if (null != payItemObj && thisPaymentOfTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                if (entryAmtSumMap.containsKey(payItemObj.getPkValue())) {
                    entryAmtSumMap.put(payItemObj.getPkValue(), entryAmtSumMap.get(payItemObj.getPkValue()).add(thisPaymentOfTaxAmt));
                } else {
                    entryAmtSumMap.put(payItemObj.getPkValue(), thisPaymentOfTaxAmt);
                }
            }
        }
        return entryAmtSumMap;
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Pay item write-back runs after the transaction for submit, unsubmit, audit and unaudit,
        // passing the operation key on to the helper; each bill is written back separately with
        // its own sums.
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
                Map<Object, BigDecimal> entryAmtSumMap = getEntryAmtSumMap(entryColl);
                if (!entryAmtSumMap.isEmpty()) {
                    ContractPayItemHelper.writeBackToPayItemForPayRegister(operationKey, entryAmtSumMap);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // 反写到主合同
        reverseWritingToContract(operationKey, dataEntities);

        // Only audit of a pushed bill sets isbillpay; unaudit and other keys leave the flag as it
        // is.
        for (DynamicObject dataEntity : dataEntities) {
            // 下推生成的单据审核时标记 isbillpay
            boolean isPush = dataEntity.getBoolean("pushed");

            if ("audit".equals(operationKey) && isPush) {
                dataEntity.set("isbillpay", true);
            }
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Nothing is checked except for "payconfirm"; bills with no entries, or no entries
                // linked to a payment apply entry, pass without any warning.
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (operateKey.equals(OP_PAYCONFIRM)) {
                        DynamicObjectCollection entryEntities = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                        if (entryEntities.size() == 0) {
                            continue;
                        }
                        //获取对应付款申请单分录, 按付款申请单分录put
                        Map<Object, BigDecimal> entryAmtSumMap = entryEntities.stream()
                                .filter(obj -> obj.getDynamicObject("payapplyno") != null).collect(Collectors.toMap(k -> k.getDynamicObject("payapplyno")
                                        .getPkValue(), amount -> amount.getBigDecimal("thispaymentoftaxamount"), BigDecimal::add));
                        // Register entries are grouped above by the key of their linked payment
                        // apply entry, with taxed amounts summed when several rows share one; when
                        // none is linked there is nothing to check.
                        if (entryAmtSumMap.size() == 0) {
                            continue;
                        }
                        // Every apply bill holding one of the referenced entries is loaded, and the
                        // entries of all of them are checked.
                        DynamicObject[] payApplys = BusinessDataServiceHelper.load("pmct_paymentapply", "entryentity.entrypaidamount,entryentity.entrylockamount,entryentity.thispayableamount,entryentity.entrycontract",
                                new QFilter[]{new QFilter("entryentity.id", "in", entryAmtSumMap.keySet())});
                        List<DynamicObject> applyEntries = Arrays.stream(payApplys).flatMap(payApply -> payApply.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
                        boolean isError = false;
                        for (DynamicObject applyEntry : applyEntries) {
                            BigDecimal entryPayAmount = applyEntry.getBigDecimal("entrypaidamount");
                            BigDecimal entryLockAmount = applyEntry.getBigDecimal("entrylockamount");
                            BigDecimal thispayableamount = applyEntry.getBigDecimal("thispayableamount");
                            DynamicObject contract = applyEntry.getDynamicObject("entrycontract");
                            // Apply entries not referenced by this register count with zero, so
                            // they are still checked against their own locked and paid amounts.
                            BigDecimal thisPayAmount = entryAmtSumMap.get(applyEntry.getPkValue()) != null ? entryAmtSumMap
                                    .get(applyEntry.getPkValue()) : BigDecimal.ZERO;
                            // The locked check comes before the paid check and each entry reports
                            // at most one error; e.g. locked 300 plus this payment 250 against
                            // payable 500 gives 550 > 500 and the locked message, while a sum
                            // equal to the payable amount passes.
                            if (entryLockAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                addErrorMessage(dataEntity, String
                                        .format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。", "PayRegisterOp_0",
                                                "pmgt-pmct-opplugin", new Object[]{}), contract.getString("billname")));
                                isError = true;
                            } else if (entryPayAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                addErrorMessage(dataEntity, String
                                        .format(ResManager.loadKDString("%s的“已实付含税金额”将超出限额。", "PayRegisterOp_1",
                                                "pmgt-pmct-opplugin", new Object[]{}), contract.getString("billname")));
                                isError = true;
                            }
                        }
                        // Only when no entry fails does the bill get the warning that payment
                        // confirmation cannot be undone, which asks the user to confirm.
                        if (!isError) {
                            addWarningMessage(dataEntity, ResManager
                                    .loadKDString("“确认付款”操作不可逆，请检查本次实付含税金额是否正确，是否确认付款？"
                                            , "PayRegisterOp_2", "pmgt-pmct-opplugin", new Object[]{}));
                        }
                    }
                }

            }
        });
    }
}
