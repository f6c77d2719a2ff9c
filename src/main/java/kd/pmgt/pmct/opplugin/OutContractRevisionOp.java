/*
 * Supports the revision bill for outgoing contracts: it adds validators for the submit and unaudit
 * operations and does extra writes inside the audit and unaudit transactions. The fields listed in
 * onPreparePropertys are the ones that the validators and transaction handlers read from the
 * incoming entities. On submit, one anonymous validator checks each bill's listing hierarchy and
 * pay-plan rows. It then checks the whole batch so that the latest tax-inclusive amount does not
 * fall below the contract's accumulated apply and settle totals. On unaudit, it compares linked
 * payment-apply and settlement totals against the bill's srcamountoftax. Inside the transaction,
 * audit saves the contract pay items and may create a fund plan change record, while unaudit rolls
 * the pay items back through UnAuditHelper.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

/**
 * 支出合同修订服务插件
 */
public class OutContractRevisionOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by the plugin instance and read only in generateFundPlanChangeObj, where it builds
     * the fund plan change record from the revision's pay-plan rows.
     */
    protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();
    //审核
    public static final String OPERATION_AUDIT = "audit";
    //反审
    public static final String OPERATION_UNAUDIT = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys added below make those fields available on the entities handed to the
        // validators and to beginOperationTransaction. Any field removed here may be missing when
        // the code reads it, for example latestamountoftax, srcamountoftax, subchangetype,
        // superlistingid or newlistingid.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("revisionoftaxamount");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isbasedonlist");
        e.getFieldKeys().add("kapianentry");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("superlistingid");
        e.getFieldKeys().add("newlistingid");
        e.getFieldKeys().add("subchangetype");
        e.getFieldKeys().add("hsbgje");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("latestamountoftax");
        e.getFieldKeys().add("conplanitemid");
        e.getFieldKeys().add("changepayplanentry");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("paytype");
        e.getFieldKeys().add("payfeq");
        e.getFieldKeys().add("payway");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("payamountoftax");
        e.getFieldKeys().add("planpaytime");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("remarks");
        e.getFieldKeys().add("srcamountoftax");
        e.getFieldKeys().add("nodesetting");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("nodesettingsource");
        e.getFieldKeys().add("taskcompletestate");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("biangengsl");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                // On audit the pay items are saved first and createFundPlanChangeObj runs after,
                // so its pay-item query for the contract runs once that save has finished.
                case OPERATION_AUDIT:
                    // 保存合同付款计划
                    ContractPayItemHelper.save(dataEntity, PayPlanSourceEnum.MODIFY);
                    //1.审核时，生成合同资金计划进度变更列表
                    createFundPlanChangeObj(dataEntity);
                    break;
                // On unaudit only the pay-item rollback runs, and no fund plan change record is
                // created or removed here.
                case OPERATION_UNAUDIT:
                    //反审核时，关联的合同付款事项回滚到上一次审核时的内容
                    rollBackContractPayItem(dataEntity);
                    break;
                default:
                    break;

            }
        }
    }

    // 上一次审核版本回滚
    private void rollBackContractPayItem(DynamicObject dataEntity) {
        // Reloads the whole revision by primary key with the full entity type. This means the
        // change pay-plan rows carry all their fields, not only the keys prepared for the
        // operation.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                EntityMetadataCache.getDataEntityType("pmct_outcontractrevision"));
        // 付款计划
        DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("changepayplanentry");
        // Hands the reloaded bill and its pay-plan rows to UnAuditHelper, which restores the data
        // of the previous audited version.
        UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
    }

    /**
     * 1.审核时，生成合同资金计划进度变更列表
     */
    private void createFundPlanChangeObj(DynamicObject dataEntity) {
        // 处理合同资金进度变更列表
        DynamicObject curOutRevision = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                "pmct_outcontractrevision");
        // The contract is read from the freshly loaded revision, so this code expects an audited
        // revision to always reference a contract.
        DynamicObject contract = curOutRevision.getDynamicObject("contract");
        // The three filters are combined with AND. They select pay items of this contract that
        // were not generated automatically and whose source is the pay plan.
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
        QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
        // The field list is empty because only the number of matching items is used, not their
        // content.
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "", new QFilter[]{contractFilter, autogenFilter, sourceFilter});
        // When the contract has no such manually sourced pay-plan items, the audit finishes
        // without creating a fund plan change record.
        if (payItems.length > 0) {
            generateFundPlanChangeObj(curOutRevision);
        }
    }

    /**
     * 生成合同资金计划进度变更列表
     *
     * @param curOutRevision 当前合同修订单
     */
    private void generateFundPlanChangeObj(DynamicObject curOutRevision) {
        // The revision's primary key is used both as the source id for the builder and, below, as
        // sourcebillid, so the change record can be traced back to this revision.
        Object sourceId = curOutRevision.getPkValue();
        Object contractId = ((DynamicObject) curOutRevision.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.MODIFY.getValue();
        DynamicObjectCollection customEntries = curOutRevision.getDynamicObjectCollection("changepayplanentry");
        // Every change pay-plan row of the revision is passed to the builder as an array, together
        // with the contract id, the MODIFY change type and the revision entity name.
        DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType, customEntries.toArray(new DynamicObject[0]), "pmct_outcontractrevision", true);
        // sourcebillid is set explicitly after the record is built and before it is saved.
        fundPlanChangeObj.set("sourcebillid", curOutRevision.getPkValue());
        // The save runs inside the audit transaction step, so it is part of the same audit
        // operation as the pay-item save above.
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The shared unaudit validator is registered first, and the anonymous validator below adds
        // checks specific to this bill for submit and unaudit.
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String key = getOperateKey();
                // Bills without a contract skip every per-bill check. Submit runs the listing
                // check and then the pay-plan check. Unaudit runs the apply check and then the
                // settle check, and all other keys run nothing.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                    if (contract != null) {
                        if (StringUtils.equals("submit", key)) {
                            // 提交时校验清单明细
                            validateListing(dataEntity);
                            // 校验合同付款计划变更单与合同的付款计划(事项)关联
                            checkContractPayItem(dataEntity);
                        } else if (StringUtils.equals(OPERATION_UNAUDIT, key)) {
                            // 校验与合同关联的待审核/已审核付款申请单累计含税金额
                            validatePaymentApplyAmount(dataEntity);
                            // 校验与合同关联的待审核/已审核结算单累计含税金额
                            validateSettleAmount(dataEntity);
                        }
                    }
                }
                // The amount check runs once for the whole batch after the loop, because it loads
                // every referenced contract and contract type in bulk.
                if (StringUtils.equals("submit", key)) {
                    //提交时，校验最新合同含税总金额不小于合同累计付款申请金额及累计结算金额
                    validateContractRealAmount(dataEntities);
                }
            }

            /**
             * 校验最新合同含税总金额与合同累计申请、结算金额-提交
             *
             * @param dataEntities 单据数据
             */
            private void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
                // Collecting into a set removes duplicates, so several revisions of one contract
                // cause a single load.
                Set<Object> contractIds = Arrays.stream(dataEntities)
                        .filter(o -> o.getDataEntity().getDynamicObject("contract") != null)
                        .map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue())
                        .collect(Collectors.toSet());
                // Contracts that no longer exist are simply absent from the result, and the loop
                // below skips their revisions through the containsKey check.
                DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));

                Set<Object> contractTypeIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("contracttype") != null)
                        .map(o -> o.getDynamicObject("contracttype").getPkValue())
                        .collect(Collectors.toSet());
                DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_conttype"));
                // Both lookup maps are keyed by primary key, so each revision finds its loaded
                // contract and type without another query.
                Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
                Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                    // The contract on the revision is only a reference, so it is replaced with the
                    // fully loaded contract. A revision whose contract did not load is skipped.
                    if (contract == null || !contractMap.containsKey(contract.getPkValue())) {
                        continue;
                    }
                    contract = contractMap.get(contract.getPkValue());
                    // A contract with no type, or with a type that did not load, has no control
                    // setting and is skipped.
                    if (contract == null || contract.getDynamicObject("contracttype") == null
                            || !contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
                        continue;
                    }
                    // Open-ended contracts are exempt from both amount checks.
                    boolean isOpenContract = contract.getBoolean("openedcontract");
                    if (isOpenContract) {
                        continue;
                    }
                    DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
                    String applyAmountControl = contType.getString("ammountcontrolapply");
                    String settleAmountControl = contType.getString("ammountcontrolsettle");
                    // Only the remind and strict settings act. For example, with
                    // totalapplyoftaxamount 120 and latestamountoftax 100, compareTo returns 1, so
                    // remind adds a warning and strict adds an error. With 100 against 100 nothing
                    // is added.
                    if (!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
                        BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
                        BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                        int compareResult = applyAmount.compareTo(latestAmount);
                        if (compareResult > 0) {
                            if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额，是否继续？", "OutContractRevisionOp_6", "pmgt-pmct-opplugin"));
                            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额。", "OutContractRevisionOp_7", "pmgt-pmct-opplugin"));
                            }
                        }
                    }
                    // The same comparison as above, this time against totalsettleoftaxamount and
                    // governed by the type's settle control setting.
                    if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
                        BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
                        BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                        int compareResult = settleAmount.compareTo(latestAmount);
                        if (compareResult > 0) {
                            if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额，是否继续？", "OutContractRevisionOp_8", "pmgt-pmct-opplugin"));
                            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额。", "OutContractRevisionOp_9", "pmgt-pmct-opplugin"));
                            }
                        }
                    }
                }
            }

            /**
             * 校验单据的付款计划变更分录：非开口合同先校验原币含税金额，再校验付款金额
             *
             * @param dataEntity 单据数据
             */
            private void checkContractPayItem(ExtendedDataEntity dataEntity) {
                DynamicObject curDataEntity = dataEntity.getDataEntity();
                DynamicObjectCollection changePayPlanEntry = curDataEntity.getDynamicObjectCollection("changepayplanentry");
                // 关联合同
                DynamicObject contract = curDataEntity.getDynamicObject("contract");
                // Reloads the contract by id to read openedcontract, since the referenced contract
                // on the bill may not carry that field.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                // A revision with no change pay-plan rows passes this check without any helper
                // call.
                if (!changePayPlanEntry.isEmpty()) {
                    BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
                    // Only closed contracts get the tax-inclusive amount check against the latest
                    // amount in the bill's currency for the outgoing direction. If it fails, the
                    // method returns, so at most one message is added.
                    if (!isOpenedContract) {
                        ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(
                                curDataEntity.getDynamicObject("currency"), latestAmountOfTax,
                                changePayPlanEntry,
                                PayDirectionEnum.OUT.getValue());
                        if (result.error()) {
                            addErrorMessage(dataEntity, result.getMsg());
                            return;
                        }
                    }
                    // The pay-amount check runs for both open and closed contracts. Its message is
                    // added with its last character removed.
                    ContractValidateResult result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
                    if (result.error()) {
                        addErrorMessage(dataEntity, result.getMsg().substring(0, result.getMsg().length() - 1));
                    }
                }
            }

            // 变更清单中类型为3的行，其清单必须是某行的上级清单，即必须有下级明细节点
            private void validateListing(ExtendedDataEntity dataEntity) {
                DynamicObject contractRevision = dataEntity.getDataEntity();
                // A 1-based card counter, used together with the 1-based row number (i + 1) in the
                // error text.
                int index = 1;
                //卡片行
                DynamicObjectCollection cardEntryEntity = contractRevision.getDynamicObjectCollection("kapianentry");
                for (DynamicObject cardEntryObj : cardEntryEntity) {
                    DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
                    // Built again for each card, so a row only counts as a child when its parent
                    // reference is in the same card.
                    HashSet<Long> superListingIds = new HashSet<>(16);
                    for (int i = 0; i < entryCollection.size(); i++) {
                        DynamicObject listingEntryObj = entryCollection.get(i);
                        int subchangetype = TypeUtils.nullToInt(listingEntryObj.get("subchangetype"));
                        // Rows of type 2 or 3 record their superlistingid as a parent that has at
                        // least one child row.
                        if (subchangetype == 2 || subchangetype == 3) {
                            long superListingId = listingEntryObj.getLong("superlistingid");
                            superListingIds.add(superListingId);
                        }
                    }
                    for (int i = 0; i < entryCollection.size(); i++) {
                        DynamicObject listingEntry = entryCollection.get(i);
                        int subchangetype = TypeUtils.nullToInt(listingEntry.get("subchangetype"));
                        // Each type 3 row must have its newlistingid among those parents. For
                        // example, if row 2 of card 1 has newlistingid 50 and no type 2 or 3 row
                        // in card 1 has superlistingid 50, an error names card 1, row 2.
                        if (subchangetype == 3) {
                            long listingId = listingEntry.getLong("newlistingid");
                            if (!superListingIds.contains(listingId)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。", "OutContractRevisionOp_1", "pmgt-pmct-opplugin"),
                                                index, i + 1));
                            }
                        }
                    }
                    index++;
                }
            }

            /**
             * 校验支出合同付款申请单
             * 与合同关联的待审核/已审核付款申请单累计含税金额不能超过原合同含税金额
             *
             * @param dataEntity 单据数据
             */
            private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
                // 关联合同
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                // 合同类型
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // Loads the contract type to read its apply control setting. NOTCONTROL returns
                // before any payment-apply query is made.
                DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                String amountControl = contType.getString("ammountcontrolapply");
                if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                    return;
                }
                // Matches payment-apply bills through their entry's contract field and keeps only
                // unchecked or checked bills.
                QFilter contractFilter = new QFilter("entryentity.entrycontract",
                        "in", contract.getPkValue());
                QFilter statusFilter = new QFilter("billstatus", "in",
                        new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
                        "entryentity.applyoftaxamount",
                        new QFilter[]{contractFilter, statusFilter});

                // The query results are summed starting from zero, so with no matching bills the
                // total is zero and the check passes for any non-negative srcamountoftax.
                BigDecimal applyAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                // For example, applied amounts 80 and 50 give 130. Against a srcamountoftax of
                // 120, remind adds a warning and strict adds an error, while 120 or less returns
                // at once.
                int compareResult = applyAmount.compareTo(originAmount);
                if (compareResult <= 0) {
                    return;
                }
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                    addWarningMessage(dataEntity,
                            ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？", "OutContractRevisionOp_2", "pmgt-pmct-opplugin"));
                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。", "OutContractRevisionOp_3", "pmgt-pmct-opplugin"));
                }
            }

            /**
             * 校验支出合同结算单
             * 与合同关联的待审核/已审核结算单累计含税金额不能超过原合同含税金额
             *
             * @param dataEntity 单据数据
             */
            private void validateSettleAmount(ExtendedDataEntity dataEntity) {
                // 关联合同
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                // 合同类型
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // Reads the settle control setting of the contract type. NOTCONTROL skips the
                // settlement query.
                DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                String amountControl = contType.getString("ammountcontrolsettle");
                if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                    return;
                }
                // Settlement bills carry the contract on their header, so the filter uses the
                // field contract directly and not an entry path.
                QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
                QFilter statusFilter = new QFilter("billstatus", "in",
                        new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle",
                        "settleoftaxamount", new QFilter[]{contractFilter, statusFilter});
                // Adds up settleoftaxamount over the unchecked and checked settlement bills,
                // starting from zero.
                BigDecimal settleAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("settleoftaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                int compareResult = settleAmount.compareTo(originAmount);
                // A total equal to or below srcamountoftax passes. A higher total produces a
                // warning or an error, depending on whether the setting is remind or strict.
                if (compareResult <= 0) {
                    return;
                }
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                    addWarningMessage(dataEntity,
                            ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？", "OutContractRevisionOp_4", "pmgt-pmct-opplugin"));
                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。", "OutContractRevisionOp_5", "pmgt-pmct-opplugin"));
                }
            }
        });
    }
}
