/*
 * Keeps project budgets, contract pay items and fund plan changes in step with a subcontract
 * supplementary agreement (pmct_outaddagreement) as it moves through submit, unsubmit, audit and
 * unaudit. onPreparePropertys names the bill fields that later steps read.
 * beginOperationTransaction first posts the agreement's added taxed amounts, grouped by budget
 * item, to the project budget for all four keys. It then saves pay items on audit, or rolls back
 * latest version data on unaudit. The validators added in onAddValidators run before the
 * transaction: pay plan and contract amount limits on submit, payment apply and settlement totals
 * on unaudit, and list quantities on save and submit.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

/**
 * 分包合同补充协议操作插件
 */
public class OutContractAdditionOp extends AbstractOperationServicePlugIn {

    // 资金计划变更工具类
    protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();

    /**
     * Operation key that beginOperationTransaction matches to start pay item handling; the other
     * operation keys are written inline as literals.
     */
    public static final String OPERATION_AUDIT = "audit";

    /**
     * Lists every bill field that the budget, pay item and validator code reads, so those values
     * are loaded on the data entities the operation receives. A field that is read later but not
     * added here may be absent from those entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("addamountoftax");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isbasedonlist");
        e.getFieldKeys().add("cardentry");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subaddtype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("latestamountoftax");
        e.getFieldKeys().add("conplanitemid");
        e.getFieldKeys().add("payamountoftax");

        // Card and list row fields read by buildBudgetAmountMap and by the quantity validator,
        // alongside the header budgetitem used for contracts that are not list based.
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("listingbudgetitem");
        e.getFieldKeys().add("changeamountoftax");
        e.getFieldKeys().add("superlistingid");
        e.getFieldKeys().add("newlistingid");
        e.getFieldKeys().add("srcamountoftax");
        e.getFieldKeys().add("changeqty");
        e.getFieldKeys().add("qty");
    }

    /**
     * Runs inside the operation's transaction after the validators pass. For all four keys the
     * budget update is done before anything else. Audit then saves pay items for each bill, and
     * unaudit updates latest version data from each bill's pay plan rows.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //========================= 预算相关更新 start ==============================//
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            // 项目预算管控
            updateBudgetData(dataEntities, operationKey);
        }
        //========================= 预算相关更新 end ==============================//
        // 审核
        if (StringUtils.equals(operationKey, OPERATION_AUDIT)) {
            for (DynamicObject dataEntity : dataEntities) {
                //更新合同付款计划项
                handlePayItem(dataEntity);
            }
            //反审核
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            for (DynamicObject dataEntity : dataEntities) {
                // Reloads the whole agreement by primary key because payplanentry is not among the
                // prepared fields, so it is not on the operation's data entity.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmct_outaddagreement"));
                DynamicObject contract = bill.getDynamicObject("contract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("payplanentry");
                // Only the reloaded bill and its payplanentry rows are passed, one bill per call
                // inside the loop.
                UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
            }
        }
    }

    /**
     * 应用预算数据更新
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // Each bill is handled on its own: it is skipped, or its amount maps are built and passed
        // to one BudgetValidateAndUpdateHelper call chosen by the operation key.
        for (DynamicObject bill : entities) {
            // The project is read from the contract reference on the bill before the contract is
            // reloaded, because the reload replaces the variable.
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");
            // 加载合同详情
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            // 存量合同内容不做管控
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            // 是否分次结算
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            // No budget change is made when the contract has no project, is flagged
            // openedcontract, or settles in several parts (multipartsettlement).
            if (project == null || isOpenedContract || multiPartSettlement) {
                continue;
            }
            // Loads the project approval records for the project, with only the org and currency
            // fields that getExchangeRate reads. Only the first record is used, and a project with
            // no approval record is skipped.
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp == null || proApp.length == 0) {
                continue;
            }
            // 判断是不是新版本预算控制
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
            // Projects under the newer budget control, as reported by ProBudgetControlHelper, are
            // left out of this update.
            if (isNew) {
                continue;
            }
            // 配置汇率
            Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
            // 合同汇率为1
            Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
            // 单据提交时，需要回写实际预算
            if (StringUtils.equals(operationKey, "submit")) {
                // The submit record carries the descriptive fields plus the contract currency.
                // Unsubmit carries only the form, bill id, contract id and amount type, and audit
                // adds the auditor and audit date.
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 公共字段
                        .formBillId("pmct_outaddagreement")
                        // 业务字段
                        .billNo(bill.getString("billno"))
                        .billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator"))
                        .createDate(bill.getDate("createtime"))
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .contractCurrency(bill.getDynamicObject("currency"))
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                // Both maps are handed over together, so the helper receives each amount in
                // project currency and in contract currency.
                BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                // 单据取消提交时，需要将实际预算释放
            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 公共字段
                        .formBillId("pmct_outaddagreement")
                        // 业务字段
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                // 单据审核时, 需要回写合同签订预算、实际预算
            } else if (StringUtils.equals(operationKey, "audit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        // 公共字段
                        .formBillId("pmct_outaddagreement")
                        // 业务字段
                        .billNo(bill.getString("billno"))
                        .billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator"))
                        .createDate(bill.getDate("createtime"))
                        .auditor(bill.getDynamicObject("auditor"))
                        .auditDate(bill.getDate("auditdate"))
                        .id(bill.getLong("id"))
                        .contractId(contract.getPkValue().toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                // 审核后再反审核，需要将合同预算、实际预算释放
            } else if (StringUtils.equals(operationKey, "unaudit")) {
                // Unaudit passes the form id, bill id, contract id and amount type as plain
                // arguments instead of a PerformBillInfo.
                BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                        "pmct_outaddagreement", bill.getLong("id"), contract.getPkValue().toString(),
                        PerformAmountTypeEnum.CONTRACT);
            }
        }
    }


    /**
     * 合同币种转项目币种汇率
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // Here the project argument is the project approval record loaded in updateBudgetData.
        // Matching project and contract currencies return 1. A project currency equal to the
        // bill's standard currency returns the bill's exchangerate. Otherwise the rate comes from
        // the org's rate table for the creation date, and the result stays 1 when the org, either
        // currency or the rate table is missing.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null
                && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        // This check is reached only when the contract currency differs from the project currency,
        // or when one of them is null.
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        }
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            // 查询组织下的汇率表
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // Converts from the contract currency to the project currency using the table's
                // rate on the bill's createtime, so an older bill keeps the rate of its own date.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * 构造预算数据
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill,
                                                           BigDecimal exchangeRate) {
        // Returns a map from budget item id (as a string) to the summed converted amount. It is
        // empty when no row qualifies, and a budget item appears only if at least one non-zero
        // amount was added for it.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        // Reads isonlist from the contract reference already on the bill. For a list contract the
        // amounts come from the card rows; otherwise they come from the header budgetitem and
        // addamountoftax.
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");

        // 计量合同
        if (isOnList) {
            // 补充清单卡片标签页
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("cardentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                // 补充清单分录标签页
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // A card whose cmptype is "(0)" adds nothing, a card with "(-)" has its rows
                // subtracted, and any other cmptype adds its rows as they are.
                if ("(0)".equals(cmpType)) {
                    continue;
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subaddtype");
                    // 补充类型为0或1时取变更含税金额
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        BigDecimal amount = list.getBigDecimal("changeamountoftax").multiply(coefficient);
                        // 为0则不需要处理
                        if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    // 补充类型为2时取含税金额
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        // 为0则不需要处理
                        if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            // Amounts from a non-list contract are never negated, so any sign comes from
            // addamountoftax itself. A missing budget item, a null amount or a zero amount leaves
            // the map empty.
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("addamountoftax");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * 设置Map
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap,
                                   DynamicObject budget, BigDecimal amount) {
        // Accumulates by the budget item's primary key as a string. Each amount is multiplied by
        // the rate before it is added, and an absent key starts from zero. Example: amounts 100
        // and 200 at rate 0.5 leave 150 under that item.
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

    /**
     * 处理付款计划项
     */
    public void handlePayItem(DynamicObject dataEntity) {
        // Reloads the full agreement because payplanentry and the contract reference are needed
        // for both the fund plan change and the pay item save.
        DynamicObject curOutAddition = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_outaddagreement");
        DynamicObject contract = curOutAddition.getDynamicObject("contract");
        // Finds pay items of this contract that came from a pay plan and were not auto generated.
        // Their presence decides whether a fund plan change record is written first.
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
        QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "",
                new QFilter[]{contractFilter, autogenFilter, sourceFilter});
        if (payItems.length > 0) {
            //记录资金计划变更对象
            generateFundPlanChangeObj(curOutAddition);
        }

        // Pay items are saved from the addition with the ADDITION source in every case, after any
        // fund plan change record for this bill.
        ContractPayItemHelper.save(curOutAddition, PayPlanSourceEnum.ADDITION);
    }


    //生成资金计划变更对象
    private void generateFundPlanChangeObj(DynamicObject curOutAddition) {
        // Builds a single change entry from all of the addition's pay plan rows. It is tagged with
        // the addition id as source and sourcebillid and with the ADDITION change type, then saved
        // at once, inside the current transaction.
        Object sourceId = curOutAddition.getPkValue();
        Object contractId = ((DynamicObject) curOutAddition.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.ADDITION.getValue();
        DynamicObjectCollection customEntries = curOutAddition.getDynamicObjectCollection("payplanentry");
        DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType, customEntries.toArray(new DynamicObject[0]), "pmct_outaddagreement", true);
        fundPlanChangeObj.set("sourcebillid", curOutAddition.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    /**
     * Registers four validators: the addition validator, the related bill unaudit validator, and
     * two inline ones. Each inline validator checks the operation key itself, so it does nothing
     * for keys it does not handle.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new OutContractAdditionValidator());
        // 关联单据校验
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String key = this.getOperateKey();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Per bill checks: pay plan rows on submit, and apply and settle totals on
                    // unaudit. The submit check of contract totals runs once after the loop over
                    // the whole batch.
                    if (StringUtils.equals("submit", key)) {
                        checkContractPayItem(dataEntity);
                    } else if (StringUtils.equals("unaudit", key)) {
                        validatePaymentApplyAmount(dataEntity);
                        validateSettleAmount(dataEntity);
                    }
                }
                if (StringUtils.equals("submit", key)) {
                    validateContractRealAmount(dataEntities);
                }
            }

            //校验合同付款计划项
            private void checkContractPayItem(ExtendedDataEntity dataEntity) {
                // A bill with no pay plan rows passes. For contracts that are not openedcontract,
                // the pay plan total is first checked against latestamountoftax, and a failure
                // there adds one error and skips the pay amount check. Opened contracts get only
                // the pay amount check.
                DynamicObject curDataEntity = dataEntity.getDataEntity();
                DynamicObject contract = curDataEntity.getDynamicObject("contract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                // 存量合同，不校验付款计划项与合同金额
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                DynamicObjectCollection changePayPlanEntry = curDataEntity.getDynamicObjectCollection("payplanentry");
                if (!changePayPlanEntry.isEmpty()) {
                    BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
                    ContractValidateResult result;
                    if (!isOpenedContract) {
                        // 校验付款计划项金额与最新合同含税金额
                        result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(latestAmountOfTax, changePayPlanEntry, PayDirectionEnum.OUT.getValue());
                        if (result.error()) {
                            addErrorMessage(dataEntity, result.getMsg());
                            return;
                        }
                    }
                    // 校验付款计划项金额
                    result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
                    if (result.error()) {
                        addErrorMessage(dataEntity, result.getMsg());
                    }
                }
            }

            /**
             * 校验合同累计付款申请金额
             */
            private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
                // Used on unaudit. It sums applyoftaxamount over the entry rows of payment applies
                // that are in either listed status and reference this contract, then compares the
                // sum with the bill's srcamountoftax. Example: applies totalling 1200 against 1000
                // give a warning under remind control or an error under strict control; equal
                // totals pass.
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // A contract without a contract type gets no check at all, and neither does a
                // contract type set to no control.
                if (contractType != null) {
                    DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    String amountControl = contType.getString("ammountcontrolapply");
                    // 不需要控制
                    if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                        return;
                    }
                    // The filter and selected field are on the entry, so the query returns entry
                    // rows, and the stream adds every matching row's amount into applyAmount.
                    QFilter contractFilter = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
                    QFilter statusFilter = new QFilter("billstatus", "in",
                            new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                    DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
                            "entryentity.applyoftaxamount", new QFilter[]{contractFilter, statusFilter});
                    BigDecimal applyAmount = amountList.stream().map(dyn ->
                            dyn.getBigDecimal("entryentity.applyoftaxamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                    int compareResult = applyAmount.compareTo(originAmount);
                    if (compareResult > 0) {
                        if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？",
                                    "OutContractAdditionOp_0", "pmgt-pmct-opplugin", new Object[0]));
                        } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。",
                                    "OutContractAdditionOp_1", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // The same check as validatePaymentApplyAmount, but it sums settleoftaxamount of the
            // contract's settlement bills in either listed status and uses the type's
            // ammountcontrolsettle setting. Example: settlements of 1100 against srcamountoftax
            // 1000 raise a warning or an error, depending on the control level.
            private void validateSettleAmount(ExtendedDataEntity dataEntity) {
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                if (contractType != null) {
                    DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    String amountControl = contType.getString("ammountcontrolsettle");
                    // 不需要控制
                    if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                        return;
                    }
                    QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
                    QFilter statusFilter = new QFilter("billstatus", "in",
                            new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                    DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle",
                            "settleoftaxamount", new QFilter[]{contractFilter, statusFilter});
                    BigDecimal settleAmount = amountList.stream().map(dyn ->
                            dyn.getBigDecimal("settleoftaxamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                    int compareResult = settleAmount.compareTo(originAmount);
                    if (compareResult > 0) {
                        if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？",
                                    "OutContractAdditionOp_2", "pmgt-pmct-opplugin", new Object[0]));
                        } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。",
                                    "OutContractAdditionOp_3", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // 含税合同补充协议校验
            private void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
                // Collects the distinct contract ids of the batch, so a contract shared by several
                // bills is loaded once. Bills without a contract are left out here and skipped
                // below.
                Set<Object> contractIds = Arrays.stream(dataEntities)
                        .filter(o -> o.getDataEntity().getDynamicObject("contract") != null)
                        .map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue())
                        .collect(Collectors.toSet());
                DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(),
                        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                // The contract types of the loaded contracts are also loaded in one batch, so the
                // loop below makes no further loads.
                Set<Object> contractTypeIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("contracttype") != null)
                        .map(o -> o.getDynamicObject("contracttype").getPkValue())
                        .collect(Collectors.toSet());
                DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(),
                        EntityMetadataCache.getDataEntityType("pmct_conttype"));
                // Both maps are keyed by primary key; the loop looks contracts and types up here
                // instead of using the partial references on the bills.
                Map<Object, DynamicObject> contractMap = Arrays.stream(contracts)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
                Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                    // Skips bills whose contract is null or was not returned by the batch load,
                    // and, in the next check, contracts whose type is missing or was not loaded.
                    if (contract == null || !contractMap.containsKey(contract.getPkValue())) {
                        continue;
                    }
                    contract = contractMap.get(contract.getPkValue());
                    if (contract == null || contract.getDynamicObject("contracttype") == null ||
                            !contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
                        continue;
                    }
                    // 存量合同，不进行校验
                    boolean isOpenContract = contract.getBoolean("openedcontract");
                    // Contracts flagged openedcontract are not checked. For the others, apply
                    // control and settle control are checked separately, so one bill can get two
                    // messages.
                    if (!isOpenContract) {
                        DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
                        String applyAmountControl = contType.getString("ammountcontrolapply");
                        String settleAmountControl = contType.getString("ammountcontrolsettle");
                        // 需要控制
                        if (!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
                            BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
                            BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                            // The contract's stored totalapplyoftaxamount must not exceed the
                            // bill's latestamountoftax. Example: a total of 800 against a latest
                            // amount of 700 raises a warning or an error, depending on the control
                            // level; equal amounts pass.
                            int compareResult = applyAmount.compareTo(latestAmount);
                            if (compareResult > 0) {
                                if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
                                    addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额，是否继续？",
                                            "OutContractAdditionOp_4", "pmgt-pmct-opplugin", new Object[0]));
                                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计付款申请金额。",
                                            "OutContractAdditionOp_5", "pmgt-pmct-opplugin", new Object[0]));
                                }
                            }
                        }
                        // 需要控制
                        if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
                            BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
                            BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                            // The same rule for settlements: a stored totalsettleoftaxamount above
                            // latestamountoftax is reported at the level set by
                            // ammountcontrolsettle.
                            int compareResult = settleAmount.compareTo(latestAmount);
                            if (compareResult > 0) {
                                if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
                                    addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额，是否继续？",
                                            "OutContractAdditionOp_6", "pmgt-pmct-opplugin", new Object[0]));
                                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额不能小于合同累计结算金额。",
                                            "OutContractAdditionOp_7", "pmgt-pmct-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        });

        // Runs the list quantity check on save and on submit, each bill on its own; other
        // operation keys add no messages.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String key = this.getOperateKey();
                    if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
                        validateQtyExtend(dataEntity);
                    }
                }
            }
            //变更数量与数量之和不能小于0
            private void validateQtyExtend(ExtendedDataEntity dataEntity) {
                // For rows with subaddtype 0, changeqty plus qty must not be below zero. Example:
                // qty 10 with changeqty -12 sums to -2, which adds an error naming the card
                // number, the row number and 10.
                DynamicObject contractAddition = dataEntity.getDataEntity();
                DynamicObjectCollection cardEntryEntity = contractAddition.getDynamicObjectCollection("cardentry");
                // Card numbers start at 1 and count every card in order, and row numbers are the
                // row's 0-based position plus 1, so a message points to the row as a user would
                // count it.
                int index = 1;
                for (DynamicObject cardEntryObj : cardEntryEntity) {
                    DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
                    for (int i = 0; i < entryCollection.size(); i++) {
                        DynamicObject row = entryCollection.get(i);
                        String subChangeType = row.getString("subaddtype");
                        if (StringUtils.equals(subChangeType, "0")) {
                            BigDecimal curChangeQty = row.getBigDecimal("changeqty");
                            BigDecimal qty = row.getBigDecimal("qty");
                            if (NumberHelper.compareValue(curChangeQty.add(qty), BigDecimal.ZERO) < 0) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s个卡片清单，第%2$s行：“变更数量”不能小于“数量”的负值（-%3$s）。",
                                        "OutContractAdditionOp_8", "pmgt-pmct-opplugin", new Object[0]),
                                        index, i + 1, qty.toString()));
                            }
                        }
                    }
                    // The card counter moves on for every card, including cards with no rows of
                    // type 0, so card numbers stay aligned with the card's position.
                    index++;
                }
            }
        });
    }
}
