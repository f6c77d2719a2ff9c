/*
 * Writes final settlement results of income contracts back to the contract and keeps project
 * budgets in step with the bill's workflow. On audit the bill's approved amounts are copied onto
 * the contract and the contract is moved to the closed status. On unaudit those amounts are zeroed
 * and the contract gets a saved or running status back. Before submit and audit, a validator
 * compares the bill's tax rate with the contract's latest rate. Inside the transaction, submit,
 * unsubmit, audit and unaudit pass per-budget-item amounts, in project and in contract currency,
 * to the budget helper; unaudit first asks for confirmation when invoice application records
 * reference the bill number.
 */
package kd.pmgt.pmct.opplugin.contsettle;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Description 收入合同结算终结-反写op
 *
 */
public class InContractFinalSettleOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Field key on the contract that both the audit and the unaudit branch write.
     */
    private final static String CONTRACTSTATUS = "contractstatus";
    /**
     * Limits the contract load in reverseWritingToContract to the three fields that the write-back
     * sets.
     */
    private String selectPro = "appamount, apptaxamount, contractstatus";

    /**
     * Interaction id for the unaudit warning. It is thrown with the exception and later looked up
     * in the confirm result, so both uses must keep the same value.
     */
    private static final String INCONTRACTSETTLEAFTERINVOICECTRL ="pmgt_incontractsettle_invoice_ctrl";

    /**
     * Adds the bill fields that the validators, the write-back and the budget code read, so that
     * they are present on the bills those steps receive.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("appamount");
        e.getFieldKeys().add("apptaxamount");
        e.getFieldKeys().add("tempcontstatus");
        e.getFieldKeys().add("paydirection");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("cbudgetitem");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("itemsubamount");
        e.getFieldKeys().add("itemappamount");
        e.getFieldKeys().add("itemamount");
        e.getFieldKeys().add("itemincomeaomunt");
        e.getFieldKeys().add("avgtaxrate");
        e.getFieldKeys().add("taxrate");
        e.getFieldKeys().add("ismultirate");
    }

    /**
     * Acts only for the audit and unaudit keys; any other key leaves the contract untouched. Each
     * branch reloads the contract by the bill's contract pk and saves it on its own, and it
     * expects the bill's contract reference to be non-null.
     */
    @Override
    public void reverseWritingToContract(String opkey,DynamicObject finalSettle) {

        if (StringUtils.equals("audit", opkey)) {

            DynamicObject contract = BusinessDataServiceHelper.loadSingle(finalSettle.getDynamicObject("contract").getPkValue(),
                    "pmct_incontract",selectPro);
            contract.set("appamount",finalSettle.getBigDecimal("appamount"));
            contract.set("apptaxamount",finalSettle.getBigDecimal("apptaxamount"));
            // Finds the contract status record whose number equals the closed enum value and sets
            // that record as the contract's status.
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.CLOSED.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus",
                    "id",new QFilter[] { contStatusFilter });
            contract.set(CONTRACTSTATUS,contStatusObj);

            SaveServiceHelper.save(new DynamicObject[]{contract});
        }

        if (StringUtils.equals("unaudit", opkey)) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(finalSettle.getDynamicObject("contract").getPkValue(),
                    "pmct_incontract",selectPro);
            // Unaudit does not restore earlier contract amounts; it sets both of them to zero.
            contract.set("appamount",BigDecimal.ZERO);
            contract.set("apptaxamount",BigDecimal.ZERO);
            // tempcontstatus holds the status to return to. When it is empty, the running status
            // record is looked up and used instead.
            DynamicObject tempContStatus = finalSettle.getDynamicObject("tempcontstatus");
            if(tempContStatus == null){
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus",
                        "id",new QFilter[] { contStatusFilter });
                contract.set(CONTRACTSTATUS,contStatusObj);
            }else{
                contract.set(CONTRACTSTATUS,tempContStatus);
            }

            SaveServiceHelper.save(new DynamicObject[]{contract});
        }

    }

    /**
     * Registers FinalSettleValidator, then an inline validator that blocks submit or audit when
     * the contract's tax rate differs from the bill's.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinalSettleValidator());

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit")) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    if (dataEntities != null) {
                        // Results are keyed by billno, so bills that share a bill number also
                        // share one result.
                        Map<String, Boolean> validateRateResult = InContractFinalSettleOp.this.validateRate(dataEntities);

                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            Boolean result = validateRateResult.get(bill.getString("billno"));
                            // A missing entry counts as a pass, and only an explicit false adds
                            // the error. Example: the bill's tax rate record holds 9 and the
                            // contract's lsttaxrate record holds 6, so validateRate returns false
                            // and the bill is rejected.
                            if (result != null && !result) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5408\u540c\u7a0e\u7387\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5355\u636e\u8fdb\u884c\u8c03\u6574\u3002", "InContractFinalSettleOp_2", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // These three keys go straight to the budget update. Unaudit first passes the invoice
        // check below, and other keys do nothing here.
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")) {
            this.updateBudgetData(dataEntities, operationKey);
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            for (DynamicObject bill : dataEntities) {
                String billNo = bill.getString("billno");
                // Looks for invoice application records whose contractno equals this settlement
                // bill's billno.
                boolean isInvoiceExist = QueryServiceHelper.exists("sim_original_bill", new QFilter[]{new QFilter("contractno", "=", billNo)});
                if (isInvoiceExist) {
                    String warnMsg = String.format(ResManager.loadKDString("%s\uff1a\u6536\u5165\u5408\u540c\u7ed3\u7b97\u5355\u5df2\u5b58\u5728\u5f00\u7968\u7533\u8bf7\u8bb0\u5f55\uff0c\u53cd\u5ba1\u6838\u53ef\u80fd\u4f1a\u5bf9\u8d22\u52a1\u505a\u8d26\u4ea7\u751f\u5f71\u54cd\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u53cd\u5ba1\u6838\uff1f", "InContractFinalSettleOp_1", "pmgt-pmct-opplugin", new Object[0]), billNo);
                    //弹出互动式提示框
                    String confirmResultString =this.getOption().getVariableValue("interactionconfirmresult", "");
                    InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
                    // Only the presence of the key counts as confirmation; its value is not read.
                    // One key covers every bill in the batch, so a single confirmation lets all of
                    // them pass.
                    if(!confirmResult.getResults().containsKey(INCONTRACTSETTLEAFTERINVOICECTRL)){
                        InteractionContext interactionContext = new InteractionContext();
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setMessage(warnMsg);
                        errorInfo.setLevel(ErrorLevel.Warning);
                        interactionContext.addOperateInfo(errorInfo);
                        // Throwing aborts the operation before any budget change and raises a
                        // warning-level prompt that carries the formatted message.
                        throw new KDInteractionException(INCONTRACTSETTLEAFTERINVOICECTRL,interactionContext);
                    }
                }
            }

            // Runs only after every bill in the batch has passed the invoice check, so budgets are
            // not reversed for part of a batch.
            this.updateBudgetData(dataEntities, operationKey);
        }

    }

    /**
     * Batch-loads the full contracts and project approvals once, then, for each bill that has a
     * contract, a header budget item and at least one entry, builds two amount maps and calls the
     * budget helper that matches the operation key. Bills lacking any of these, or with no
     * matching project approval, leave budgets untouched.
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        DynamicObject[] contracts = new DynamicObject[0];
        DynamicObject[] proApps = new DynamicObject[0];
        // Only bills that have both a contract and a header budget item contribute ids; the set
        // removes duplicate contracts.
        Set<Object> contractIds = Arrays.stream(entities).filter(o -> o.getDynamicObject("contract") != null)
                .filter(o -> o.getDynamicObject("cbudgetitem") != null).map(o -> o.getDynamicObject("contract").getPkValue()).collect(Collectors.toSet());
        if (contractIds.size() > 0) {
            contracts = BusinessDataServiceHelper.load(contractIds.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("pmct_incontract"));
            // Project pks are parsed as Long for the approval filter, so a non-numeric pk would
            // throw here.
            Set<Long> proIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("project") != null)
                    .map(o -> Long.parseLong(o.getDynamicObject("project").getPkValue().toString())).collect(Collectors.toSet());
            if (proIds.size() > 0) {
                proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIds)});
            }
        }

        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            if (contract != null) {
                DynamicObject budget = bill.getDynamicObject("cbudgetitem");
                if (budget != null) {
                    // Swaps the bill's contract reference for the fully loaded contract, so
                    // project and multipartsettlement can be read. If no loaded contract matches,
                    // the bill's own reference is kept.
                    if (contracts.length > 0) {
                        String contractId = contract.getPkValue().toString();
                        Optional<DynamicObject> first = Arrays.stream(contracts)
                                .filter(o -> StringUtils.equals(contractId, o.getPkValue().toString())).findFirst();
                        if (first.isPresent()) {
                            contract = first.get();
                        }
                    }

                    DynamicObject project = contract.getDynamicObject("project");
                    DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                    if (!entryEntity.isEmpty()) {
                        DynamicObject[] curBillProApps = null;
                        // With multipart settlement, approvals come from the projects of the
                        // entries' budget items and are loaded separately for each bill instead of
                        // from the batch.
                        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
                        if (multipartSettlement) {
                            Set<Object> proIdSet = this.getProIdSetWithMultiSettle(bill);
                            curBillProApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIdSet)});
                        } else if (project != null) {
                            String proId = project.getPkValue().toString();
                            if (proApps.length > 0) {
                                curBillProApps = Arrays.stream(proApps)
                                        .filter(o -> StringUtils.equals(proId, o.getDynamicObject("pro").getPkValue().toString()))
                                        .toArray(DynamicObject[]::new);
                            }
                        }

                        if (curBillProApps != null && curBillProApps.length > 0) {
                            // The project map uses only the first approval's exchange rate, even
                            // when several approvals were loaded. The contract map uses rate one.
                            // Example: itemsubamount 100 at rate 7.1 gives -710 in the project map
                            // and -100 in the contract map.
                            Map<String, BigDecimal> projectAmountMap = this.buildBudgetAmountMap(bill, this.getExchangeRate(bill, curBillProApps[0]));
                            Map<String, BigDecimal> contractAmountMap = this.buildBudgetAmountMap(bill, BigDecimal.ONE);
                            PerformBillInfo billInfo;
                            // Submit sends full bill details and the contract currency, unsubmit
                            // sends only the bill id and contract, and audit also adds the auditor
                            // and the audit date.
                            if (StringUtils.equals(operationKey, "submit")) {
                                billInfo = new PerformBillInfoBuilder().formBillId("pmct_infinalsettle").billNo(bill.getString("billno")).billName(bill.getString("name")).creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime")).id(bill.getLong("id")).contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).contractCurrency(bill.getDynamicObject("currency")).build();
                                BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                                billInfo = new PerformBillInfoBuilder().formBillId("pmct_infinalsettle").id(bill.getLong("id")).contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                                BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                            } else if (StringUtils.equals(operationKey, "audit")) {
                                billInfo = new PerformBillInfoBuilder().formBillId("pmct_infinalsettle").billNo(bill.getString("billno")).billName(bill.getString("name")).creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime")).auditor(bill.getDynamicObject("auditor")).auditDate(bill.getDate("auditdate")).id(bill.getLong("id")).contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                                BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                            } else if (StringUtils.equals(operationKey, "unaudit")) {
                                // Unaudit passes the identifiers directly to the helper, without
                                // building a PerformBillInfo.
                                BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_infinalsettle", bill.getLong("id"), contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Picks the rate from contract currency to project currency in three cases. Rate one is used
     * when the project currency equals the bill's currency. The bill's own exchangerate is used
     * when the project currency equals the standard currency. Otherwise the rate is looked up in
     * the organization's rate table.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            // Returns the bill's stored exchangerate unchanged. This can be null if the field is
            // empty.
            return bill.getBigDecimal("exchangerate");
        } else {
            // Stays at one when the org or either currency is missing, or when the org has no rate
            // table.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    // Rate from contract currency to project currency, taken from the org's table
                    // as of the bill's creation time.
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }

            return exchangeRate;
        }
    }

    /**
     * Sums the negated itemsubamount of each entry per budget item pk string, each multiplied by
     * the given rate. Entries with no budget item or a zero amount are skipped. Example: two
     * entries on one item with 100 and 50 at rate 2 give -300.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }

                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }

        return budgetAmountMap;
    }

    /**
     * Variant that uses a rate for each project: it sums itemappamount, not negated, per budget
     * item, each converted at the rate of the project that the budget item belongs to.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, DynamicObject[] proApps) {
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(proApps.length);

        for (DynamicObject proApp : proApps) {
            // Passes the loaded contract in place of a bill, so its currency, stdcurrency,
            // exchangerate and createtime drive the rate.
            BigDecimal exchangeRate = this.getExchangeRate(contract, proApp);
            DynamicObject pro = proApp.getDynamicObject("pro");
            exchangeRateMap.put(pro.getPkValue(), exchangeRate);
        }

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());

        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemappamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }

                DynamicObject project = budget.getDynamicObject("project");
                // Entries whose budget item's project has no approval are dropped from the map.
                if (exchangeRateMap.containsKey(project.getPkValue())) {
                    budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
                }
            }
        }

        return budgetAmountMap;
    }

    /**
     * Reloads the contract and checks multipartsettlement again. It returns an empty set when the
     * flag is off, and otherwise the distinct project pks of all entries' budget items. Each entry
     * must have a budget item that has a project, or a null dereference follows.
     */
    private Set<Object> getProIdSetWithMultiSettle(DynamicObject bill) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            proIdSet = new HashSet<>(entryEntity.size());

            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                proIdSet.add(budgetProject.getPkValue());
            }
        }

        return proIdSet;
    }

    /**
     * Maps each billno to whether the bill's tax rate still matches the contract's latest rate. It
     * is true when the bill has no contract, its contract is not among the loaded ones, or either
     * rate is missing. Single-rate bills compare the taxrate values of the two rate records, and
     * multi-rate bills compare the average rates.
     */
    protected Map<String, Boolean> validateRate(ExtendedDataEntity[] dataEntities) {
        Map<String, Boolean> validateRateResult = new HashMap<>();
        if (dataEntities.length > 0) {
            DynamicObject[] contractBills = new DynamicObject[0];
            List<DynamicObject> bills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            Set<Object> contracts = bills.stream().filter((o) -> o.getDynamicObject("contract") != null).map((o) -> o.getDynamicObject("contract").getPkValue()).collect(Collectors.toSet());
            if (contracts.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", contracts);
                // One batch query loads only the two latest-rate fields for all referenced
                // contracts.
                contractBills = BusinessDataServiceHelper.load("pmct_incontract", String.join(",", "lsttaxrate", "lstavgtaxrate"), new QFilter[]{qFilter});
            }

            for (DynamicObject bill : bills) {
                DynamicObject contract = bill.getDynamicObject("contract");
                if (contract == null) {
                    validateRateResult.put(bill.getString("billno"), true);
                } else {
                    String contractId = contract.getPkValue().toString();
                    // When the batch returned nothing, the bill's own contract reference is used
                    // for the rate fields.
                    if (contractBills.length > 0) {
                        Optional<DynamicObject> first = Arrays.stream(contractBills).filter((o) -> StringUtils.equals(contractId, o.getPkValue().toString())).findFirst();
                        if (!first.isPresent()) {
                            validateRateResult.put(bill.getString("billno"), true);
                            continue;
                        }

                        contract = first.get();
                    }

                    boolean isMultiRate = bill.getBoolean("ismultirate");
                    boolean isLastRate = true;
                    if (!isMultiRate) {
                        DynamicObject contractRateDyn = contract.getDynamicObject("lsttaxrate");
                        DynamicObject settleRateDyn = bill.getDynamicObject("taxrate");
                        if (contractRateDyn != null && settleRateDyn != null) {
                            BigDecimal contractRate = contractRateDyn.getBigDecimal("taxrate");
                            BigDecimal settleRate = settleRateDyn.getBigDecimal("taxrate");
                            // compareTo ignores scale, so 6.00 and 6 count as equal and do not
                            // fail the check.
                            if (contractRate.compareTo(settleRate) != 0) {
                                isLastRate = false;
                            }
                        }
                    } else {
                        BigDecimal contractAvgRate = contract.getBigDecimal("lstavgtaxrate");
                        BigDecimal settleAvgRate = bill.getBigDecimal("avgtaxrate");
                        // For multi-rate bills, the bill's avgtaxrate is compared with the
                        // contract's lstavgtaxrate, and a mismatch fails the bill.
                        if (contractAvgRate != null && settleAvgRate != null && contractAvgRate.compareTo(settleAvgRate) != 0) {
                            isLastRate = false;
                        }
                    }

                    validateRateResult.put(bill.getString("billno"), isLastRate);
                }
            }
        }

        return validateRateResult;
    }


}
