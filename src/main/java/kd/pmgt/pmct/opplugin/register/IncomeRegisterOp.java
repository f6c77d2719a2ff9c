/*
 * Handles the income registration bill's operations: it lists the fields to load, validates submit
 * and receipt confirmation, and on submit, unsubmit, audit and unaudit updates linked income
 * contracts and budget data. In beginOperationTransaction, audit and unaudit first add or subtract
 * each row's received amounts on the loaded contracts. Then updateBudgetData, for all four
 * operations, builds per-contract budget amount maps through buildBudgetAmountMap and passes them
 * to the budget helper. After the transaction, endOperationTransaction reloads each bill, sums its
 * positive amounts per income item, and writes them back through ContractCollectItemHelper.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * Extends the contract reverse-writing base operation, but does its contract update through its
 * own array-based method rather than the single-source override.
 */
public class IncomeRegisterOp extends AbstractReverseWritingPmctContractOp {
    /** 确认收款 */
    private static final String OP_RECCONFIRM = "recconfirm";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class's field list is kept, and the keys below are added to it so the validator
        // and transaction events can read them from the bill.
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("entryentity");
        fields.add("receiptoftaxamount");
        fields.add("entrycontract");
        fields.add("receiptamount");
        fields.add("sourcetype");
        fields.add("project");
        fields.add("id");
        fields.add("currency");
        // 预算更新需末级字段
        fields.add("creator");
        fields.add("createtime");
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("billno");
        fields.add("billname");

        // 合同分配到项目
        fields.add("entryentity");
        fields.add("contpro");
        fields.add("contcurrency");
        fields.add("subentryentity");
        fields.add("budgetitem");
        fields.add("contractamount");
        fields.add("receiptshareamount");

        // 是否有源单
        fields.add("pushed");
        // 是否回写出账单
        fields.add("isbillrec");
    }

    /**
     * 收款登记单审核/反审核反写更新合同总累计实收含税金额
     */
    private void reverseWritingToContract(String operationKey, DynamicObject[] entities) {
        // 收集合同id集合
        Set<Long> conIds = new HashSet<>();
        // First pass collects each distinct contract id across all bills, so that all contracts
        // load in one call instead of one load per row.
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() > 0) {
                Set<Long> curConIds = entryEntity.stream().filter(cont -> (null != cont.getDynamicObject("entrycontract")))
                        .map(cont -> cont.getDynamicObject("entrycontract").getLong("id")).collect(Collectors.toSet());
                if (curConIds.size() > 0) {
                    conIds.addAll(curConIds);
                }
            }
        }
        // 加载收入合同对象
        Map<String, DynamicObject> conDynMap = new HashMap<>(conIds.size());
        // The map is keyed by the contract primary key as a string, which is how rows look up
        // their loaded contract in the second pass.
        if (conIds.size() > 0) {
            DynamicObject[] contracts = BusinessDataServiceHelper.load(conIds.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_incontract"));
            for (DynamicObject contract : contracts) {
                conDynMap.put(contract.getPkValue().toString(), contract);
            }
        }

        // Second pass applies the amounts. A pushed bill is skipped when the tracker finds no
        // income apply source for it; a bill that was not pushed is always processed.
        for (DynamicObject entity : entities) {
            // 下推生成但找不到收款申请源单的，不执行反写逻辑
            boolean isPush = entity.getBoolean("pushed");
            if (isPush) {
                Map<String, HashSet<Long>> sourceBills =
                    BFTrackerServiceHelper.findSourceBills("pmct_incomeregister", new Long[] {(Long)entity.getPkValue()});
                HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_incomeapply", new HashSet<>());
                if (sourcePks.isEmpty()) {
                    continue;
                }
            }

            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                continue;
            }
            // Rows with no contract, or whose contract was not among those loaded, are skipped.
            for (DynamicObject cont : entryEntity) {
                DynamicObject contract = cont.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                BigDecimal thisReceiptOfTaxAmount = NumberHelper.toBigDecimal(cont.getBigDecimal("receiptoftaxamount"));
                String contractId = contract.getPkValue().toString();
                // The row's contract reference is replaced by the loaded instance, so several rows
                // or bills on the same contract add up on one object. For example, on audit, rows
                // of 100 and 50 against a contract total of 1000 leave it at 1150.
                contract = conDynMap.get(contractId);
                if (contract == null) {
                    continue;
                }
                // 加载合同获取累计实收含税金额
                BigDecimal totalRealOfTaxAmount = NumberHelper.toBigDecimal(contract.getBigDecimal("totalrealoftaxamount"));
                BigDecimal totalRealAmount = NumberHelper.toBigDecimal(contract.get("totalrealamount"));
                BigDecimal thisReceiptAmount = cont.getBigDecimal("receiptamount");
                // Any operation key other than audit or unaudit leaves the totals as they are. The
                // tax-inclusive and tax-exclusive totals are moved in step.
                if (operationKey.equals("audit")) {
                    contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(thisReceiptOfTaxAmount));
                    contract.set("totalrealamount", totalRealAmount.add(thisReceiptAmount)); // 不含税金额
                } else if (operationKey.equals("unaudit")) {
                    contract.set("totalrealoftaxamount", totalRealOfTaxAmount.subtract(thisReceiptOfTaxAmount));
                    contract.set("totalrealamount", totalRealAmount.subtract(thisReceiptAmount));
                }
                conDynMap.put(contractId, contract);
            }
        }
        // Every loaded contract is saved, including contracts whose only rows belonged to skipped
        // pushed bills; those are saved with unchanged totals.
        if(!conDynMap.isEmpty()) {
            List<DynamicObject> updateContracts = new ArrayList<>(conDynMap.values());
            SaveServiceHelper.save(updateContracts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Intentionally empty. The array overload above is what beginOperationTransaction calls for
     * audit and unaudit.
     */
    @Override
    @Deprecated
    public void reverseWritingToContract(String operationKey, DynamicObject source) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One validator covers two operations: submit, which checks the split totals, and receipt
        // confirmation, which checks the limits on the income apply entries.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject incomeRegBill = dataEntity.getDataEntity();
                    // 提交
                  if(StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue() )) {
                      if (!incomeRegBill.getBoolean("pushed")) {
                          DynamicObjectCollection registInfoEntry = incomeRegBill.getDynamicObjectCollection("entryentity");
                          if (registInfoEntry == null || registInfoEntry.isEmpty()) {
                              continue;
                          }
                          incomeRegistAmountValidate(dataEntity, incomeRegBill, registInfoEntry);
                      }
                  }else if(operateKey.equals(OP_RECCONFIRM)) {
                    // 获取单据分录
                    DynamicObjectCollection entryEntities = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    // Rows are keyed by their source entry id; rows sharing one are summed.
                    // Collectors.toMap throws if a receiptoftaxamount is null.
                    Map<Object, BigDecimal> entryAmtSumMap =
                        entryEntities.stream().collect(Collectors.toMap(obj -> obj.getLong("sourceentryid"), val -> val.getBigDecimal("receiptoftaxamount"), BigDecimal::add));
                    // The apply entries are matched by the source entry ids of this bill's rows.
                    // The flatMap takes every entry of each loaded apply bill, so an entry that no
                    // row points at gets a this-time amount of zero below.
                    DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply", "entryentity.entryrecamount,entryentity.entrylockamount,entryentity.applyoftaxamount,entryentity.entrycontract", new QFilter[]{new QFilter("entryentity.id", "in", entryAmtSumMap.keySet())});
                    List<DynamicObject> applyEntries = Arrays.stream(incomeApplys).flatMap(incomeApply -> incomeApply.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
                    boolean isError = false;
                    for (DynamicObject applyEntry : applyEntries) {
                      BigDecimal entryRecAmount = applyEntry.getBigDecimal("entryrecamount"); // 已实收含税
                      BigDecimal entryLockAmount = applyEntry.getBigDecimal("entrylockamount"); // 已锁定含税
                      BigDecimal applyOfTaxAmount = applyEntry.getBigDecimal("applyoftaxamount"); // 申请含税
                      DynamicObject contract = applyEntry.getDynamicObject("entrycontract");
                      BigDecimal thisRecAmount =
                          entryAmtSumMap.get(applyEntry.getPkValue()) != null ? entryAmtSumMap.get(applyEntry.getPkValue()) : BigDecimal.ZERO;
                      // The locked check runs first. When it fails, continue skips the received
                      // check, so each apply entry gives at most one error. For example, locked
                      // 800 plus this 300 is 1100, which is over an applied 1000 and fails.
                      if (entryLockAmount.add(thisRecAmount).compareTo(applyOfTaxAmount) > 0) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。", "IncomeRegisterOp_2", "pmgt-pmct-opplugin"), contract.getString("billname")));
                        isError = true;
                        continue;
                      }
                      // For example, already received 600 plus this 300 is 900, which is within an
                      // applied 1000 and passes.
                      if (entryRecAmount.add(thisRecAmount).compareTo(applyOfTaxAmount) > 0) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("%s的“已实收含税金额”将超出限额。", "IncomeRegisterOp_3", "pmgt-pmct-opplugin"), contract.getString("billname")));
                        isError = true;
                      }
                    }
                    // The confirmation warning is added only when no entry broke a limit, so a
                    // bill with errors never shows it.
                    if (!isError) {
                      this.addWarningMessage(dataEntity,
                          ResManager.loadKDString("“确认收款”操作不可逆，请检查本次实收含税金额是否正确，是否确认收款？", "IncomeRegisterOp_5", "pmgt-pmct-opplugin"));
                    }
                  }
                }
            }

            /**
             * 校验做了项目成本控制的收款信息行，“收款分摊”的本次实收分摊金额总计应等于本次实收含税金额
             */
            private boolean incomeRegistAmountValidate(ExtendedDataEntity dataEntity, DynamicObject bill,
                DynamicObjectCollection infoEntry) {
                // 逐行校验收款信息的分摊金额合计
                for (DynamicObject contractEntryRow : infoEntry) {
                    // Rows are checked in order. At the first cost-controlled row whose split
                    // total differs from its receipt amount, one message is added and the method
                    // returns true; later rows are not checked.
                    boolean projectCostControl = isProjectCostControl(bill, contractEntryRow);
                    if (projectCostControl) {
                        // 收款分摊分录
                        DynamicObjectCollection incomeSplitEntry = contractEntryRow.getDynamicObjectCollection("subentryentity");
                        // 本次实收分摊总金额
                        BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                        for (DynamicObject entry : incomeSplitEntry) {
                            BigDecimal curSplitAmount = entry.getBigDecimal("receiptshareamount");
                            // Zero split amounts do not change the sum, so skipping them leaves
                            // the total the same.
                            if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                                curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                            }
                        }
                        // 收款信息 本次实收含税金额
                        BigDecimal curReceiptTotal = contractEntryRow.getBigDecimal("receiptoftaxamount");
                        // compareTo ignores scale, so 100.00 and 100 count as equal. For example,
                        // splits of 60 and 40 against a receipt of 100 pass, but 60 and 30 fail.
                        if (curReceiptTotal.compareTo(curSplitTotalAmount) != 0) {
                            addMessage(dataEntity,
                                ResManager.loadKDString("提交失败，“收款分摊”的“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税总金额”。", "IncomeRegisterOp_1",
                                    "pmgt-pmct-opplugin"));
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * 判断是否做了项目成本控制
             */
            private boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry) {
                // The contract is reloaded with only the settlement flag and project, because the
                // row's reference may not carry those fields.
                DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
                contract = BusinessDataServiceHelper.loadSingle("pmct_incontract", "multipartsettlement,project",
                    new QFilter[] {new QFilter("id", "=", contract.getPkValue())});
                DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
                // A row with no split entries is never treated as cost-controlled, so it skips the
                // split-total check.
                if (entryEntity.isEmpty()) {
                    return false;
                }
                boolean multipartSettlement = contract.getBoolean("multipartsettlement");
                // For multipart settlement, the bill's project decides when there is one.
                // Otherwise the projects of the split rows' budget items are gathered, and any one
                // approval with cost control makes the row controlled.
                if (multipartSettlement) {// 分段结算
                    // 单据上的项目不为空，获取当前项目对应的立项流程中的项目成本控制
                    DynamicObject project = bill.getDynamicObject("project");
                    if (project != null) {
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                        // Only the first approval loaded for the project is read.
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    } else {
                        // 收款分摊上面的预算对应的项目，获取项目对应的立项流程中的项目成本控制
                        Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                            DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                            proIdSet.add(budgetProject.getPkValue());
                        }
                        DynamicObject[] proApps =
                            BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[] {new QFilter("pro", "in", proIdSet)});
                        for (DynamicObject proApp : proApps) {
                            boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                            if (projectCostControl) {
                                return true;
                            }
                        }
                    }
                } else {// 不是分段结算
                    // 获取对应合同的项目,并获取项目对应的立项流程中的项目成本控制
                    DynamicObject contPro = contract.getDynamicObject("project");
                    if (contPro != null) {
                        DynamicObject[] proApps =
                            BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[] {new QFilter("pro", "=", contPro.getPkValue())});
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    }
                }
                return false;
            }

        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Order matters here. For audit and unaudit, contract totals are written before the budget
        // update. The budget update then runs for all four operations, and only after that are
        // pushed bills being audited flagged in isbillrec.
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            if(StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")){
                this.reverseWritingToContract(operationKey, dataEntities);
            }
            // 更新预算
            this.updateBudgetData(dataEntities, operationKey);
            for (DynamicObject dataEntity : dataEntities) {
                boolean isPush = dataEntity.getBoolean("pushed");
                if ("audit".equals(operationKey) && isPush) {
                    dataEntity.set("isbillrec", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 根据操作更新预算数据
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // Each bill is handled on its own. Its rows fill three maps keyed by contract id: contract
        // currency, amounts converted for the project budgets, and unconverted amounts for the
        // contract budgets.
        for (DynamicObject incomeBill : entities) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            DynamicObjectCollection contractEntrys = incomeBill.getDynamicObjectCollection("entryentity");
            // 合同Id-》对应币别
            Map<String, DynamicObject> contractIdSet = new HashMap<>(16);
            // 合同ID-》金额（key-预算id，value-汇率*金额）（合同对应项目）
            Map<String, Map<String, BigDecimal>> contractToProAmountMap = new HashMap<>(16);
            // 合同ID-》金额（key-预算id，value-金额）（合同对应合同）
            Map<String, Map<String, BigDecimal>> contractToContAmountMap = new HashMap<>(16);
            for (DynamicObject contractEntryRow : contractEntrys) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                // The contract is reloaded by primary key to read its currency and project data.
                // Rows on the same contract overwrite the same currency entry.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                contractIdSet.put(contract.getPkValue().toString(), contract.getDynamicObject("currency"));
                // When the bill has a project, one rate, taken from that project's first approval,
                // converts every split row. If the project has no approval, nothing is added to
                // the project map for this row, and later lookups for that contract return null.
                if (project != null) {
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                    if (proApps != null && proApps.length > 0) {
                        buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                    }
                } else {
                    // 获取对应合同的项目（要做币种转换）
                    Set<Object> proIdSet = getProIdSet(incomeBill, contractEntryRow);
                    buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, proIdSet);
                }
                // The contract-side map always uses a rate of 1, so it keeps the split amounts in
                // contract currency.
                buildBudgetAmountMap(contractToContAmountMap, contractEntryRow, BigDecimal.ONE);
            }
            //根据操作更新预算
            for (Map.Entry<String, DynamicObject> entry : contractIdSet.entrySet()) {
                String contractId = entry.getKey();
                DynamicObject contCurrency = entry.getValue();
                Map<String, BigDecimal> projectAmountMap = contractToProAmountMap.get(contractId);
                Map<String, BigDecimal> contractAmountMap = contractToContAmountMap.get(contractId);
                // Each operation builds a different bill info. Submit adds the bill's descriptive
                // fields and the contract currency, unsubmit passes only the identifiers, audit
                // adds the auditor and audit date, and unaudit passes its identifiers directly.
                if (StringUtils.equals(operationKey, "submit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incomeregister")
                            .billNo(incomeBill.getString("billno"))
                            .billName(incomeBill.getString("billname"))
                            .creator(incomeBill.getDynamicObject("creator"))
                            .createDate(incomeBill.getDate("createtime"))
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .contractCurrency(contCurrency)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incomeregister")
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incomeregister")
                            .billNo(incomeBill.getString("billno"))
                            .billName(incomeBill.getString("billname"))
                            .creator(incomeBill.getDynamicObject("creator"))
                            .createDate(incomeBill.getDate("createtime"))
                            .auditor(incomeBill.getDynamicObject("auditor"))
                            .auditDate(incomeBill.getDate("auditdate"))
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_incomeregister", incomeBill.getLong("id"), contractId,
                            PerformAmountTypeEnum.ACTUAL_INCOME);
                }
            }
        }
    }

    /**
     * The set is empty when the contract is multipart but the bill has a project, or when it is
     * not multipart and has no project. The only caller uses it when the bill has no project.
     */
    private Set<Object> getProIdSet(DynamicObject incomeBill, DynamicObject contractEntryRow) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {// 分段结算
            // 单据上没有项目时，取收款分摊上面的预算维度的项目
            DynamicObject project = incomeBill.getDynamicObject("project");
            if (project == null) {
                // 收款分摊上面的预算对应的项目
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                // Every split row's budget project is added. A set drops duplicates, so three rows
                // on two projects give two ids.
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
            }
        } else {// 不是分段结算
            // 获取对应合同的项目
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                proIdSet.add(contPro.getPkValue());
            }
        }
        return proIdSet;
    }

    /**
     * 构造预算金额MAP（按项目汇率折算）
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow, Set<Object> proIdSet) {
        // The contract is reloaded because getExchangeRate reads it together with each approval to
        // find that project's rate.
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject[] proApps =
                BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[] {new QFilter("pro", "in", proIdSet)});
        // key是项目id，value是项目汇率；没有立项时汇率取1
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // If no approval is found, every candidate project gets a rate of 1. If some are found,
        // only the projects with an approval get a rate, and the rest are skipped below.
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            for (Object proId : proIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        // 获取合同已有的预算金额
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            // Rows with no budget item, or with a null or zero share, add nothing.
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                DynamicObject project = budget.getDynamicObject("project");
                // A budget whose project has no rate in the map is left out of the project-side
                // amounts altogether.
                if (!exchangeRateMap.containsKey(project.getPkValue())) {
                    continue;
                }
                // 获取本位币金额的汇率转换
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
            }
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    /**
     * 构造预算金额MAP（按指定汇率折算）
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        // Unlike the project-rate overload, this one uses the row's contract reference as it is,
        // without reloading it.
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        // 配置预算更新map
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // With a rate of 1, shares of 100 and 50 on one budget item accumulate to 150.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // This runs after the transaction, for the same four operations as the begin step.
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                // The bill is reloaded from the database so that the income item amounts come from
                // stored data, including rows that may not have been among the prepared fields.
                DynamicObject incomeRegisterObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_incomeregister");
                DynamicObjectCollection entryColl = incomeRegisterObj.getDynamicObjectCollection("entryentity");
                Map<Object, BigDecimal> entryAmtSumMap = getEntryAmtSumMap(entryColl);
                // 反写
                ContractCollectItemHelper.writeBackToCollectItemForIncomeRegister(operationKey, entryAmtSumMap);
                if ("audit".equals(operationKey)) {
                    // Here every audited bill is flagged, pushed or not. In the begin step only
                    // pushed bills were flagged.
                    dataEntity.set("isbillrec", Boolean.TRUE);
                }
            }

        }

    }

    /**
     * 根据收款登记单收款项汇总含税金额
     */
    private Map<Object, BigDecimal> getEntryAmtSumMap(DynamicObjectCollection entryColl) {
        // Returns a map from income item id to summed tax-inclusive receipt amount, sized to the
        // row count.
        Map<Object, BigDecimal> entryAmtSumMap = new HashMap<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject incomeItemObj = entry.getDynamicObject("incomeitem");
            BigDecimal receiptOfTaxAmt = entry.getBigDecimal("receiptoftaxamount");
            // Only rows with an income item and a positive amount count. For example, rows of 100
            // and 50 on item A give A 150, while a row of 0 on item B leaves B out of the map.
            if (null != incomeItemObj && receiptOfTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                if (entryAmtSumMap.containsKey(incomeItemObj.getPkValue())) {
                    entryAmtSumMap.put(incomeItemObj.getPkValue(), entryAmtSumMap.get(incomeItemObj.getPkValue()).add(receiptOfTaxAmt));
                } else {
                    entryAmtSumMap.put(incomeItemObj.getPkValue(), receiptOfTaxAmt);
                }
            }
        }
        return entryAmtSumMap;
    }

}
