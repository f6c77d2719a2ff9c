/*
 * Rolls outgoing contract settlement bills into their contracts and contract listing rows when the
 * bills are audited or unaudited. onPreparePropertys adds the fields the later steps read. Before
 * the transaction, an unaudit is stopped for any bill that a contract cost allocation record
 * points to. Inside the transaction, the linked contracts are adjusted and saved first, with one
 * amount-change record written per bill, and then each bill's listing rows are adjusted. Audit
 * adds and unaudit subtracts the same values, so an audit followed by an unaudit leaves the stored
 * totals where they started.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.helper.ContractAmtUpdateRecordsHelper;
import kd.pmgt.pmct.opplugin.validator.OutContractSettleValidator;

/**
 * 合同结算单-业务操作插件
 */
public class OutContractSettleOp extends AbstractContractSettleOp {

    /**
     * Adds the field keys that the validator and the hooks below read, so they are loaded onto the
     * bills given to this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("begindate");
        fields.add("billstatus");
        fields.add("billno");
        fields.add("currency");
        fields.add("contract");
        fields.add("listentry");
        fields.add("contpartb");
        fields.add("conttotaloftaxamount");
        fields.add("totalsettleoftaxamount");
        fields.add("listmodelentry");
        fields.add("thisqty");
        fields.add("thisoftaxmount");
        fields.add("lstamount");
        fields.add("thistax");
        fields.add("listing");
        fields.add("itementry");
        fields.add("payitemdetailentry");
        fields.add("itemid");
        fields.add("payitemid");
        fields.add("itemrate");
    }
    
    /**
     * Registers the settlement validator; bills it rejects are not among the valid entities seen
     * by contractCostLimit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new OutContractSettleValidator());
    }

    /**
     * Empty per-bill hook; contract write-back is done by the private array overload below
     * instead.
     */
    @Override
    @Deprecated
    public void reverseWritingToContract(boolean isAudit, DynamicObject settle) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The superclass checks run first; the reference check below can then still cancel the
        // operation.
        super.beforeExecuteOperationTransaction(e);
        //反审核前校验：被合同成本分摊引用的结算单，无法反审核
        contractCostLimit(e);
    }

    /**
     * Runs only for "unaudit". For each valid bill it loads every pmco_contractcost record (the
     * filter is null) and scans all entry rows for a settleid equal to the bill's key. Each
     * matching row adds one error and sets cancel, so a bill referenced by two cost records gets
     * two messages. The records are loaded again for every bill in the batch.
     */
    private void contractCostLimit(BeforeOperationArgs e) {
        String operateKey = e.getOperationKey();
        if (operateKey.equals("unaudit")) {
            List<ExtendedDataEntity> settleBills = e.getValidExtDataEntities();
            for (ExtendedDataEntity entity : settleBills) {
                DynamicObject dataEntity = entity.getDataEntity();
                // The cast requires the bill's primary key to be a Long, which is what the
                // settleid values are compared against.
                Long pkValue = (Long) dataEntity.getPkValue();
                DynamicObject[] contractCosts = BusinessDataServiceHelper.load("pmco_contractcost", "billno,billname,entryentity.settleid", null);
                if (contractCosts.length > 0) {
                    for (DynamicObject bill : contractCosts) {
                        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entryEntity) {
                            Long settleId = row.getLong("settleid");
                            if (settleId.equals(pkValue)) {
                                String formatText = String.format(ResManager.loadKDString("%1$s：当前单据已被合同成本分摊“%2$s”引用，不能反审核。",
                                        "OutContractSettleOp_3", "pmgt-pmct-opplugin", new Object[0]), dataEntity.getString("billno"), bill.getString("billno"));
                                addErrMessage(entity, formatText);
                                // Setting cancel stops the operation before
                                // beginOperationTransaction, so neither the contracts nor the
                                // listing rows are changed.
                                e.cancel = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operation = e.getOperationKey();
        DynamicObject[] settleBills = e.getDataEntities();
        if(StringUtils.equals(operation, "audit")
                || StringUtils.equals(operation, "unaudit")) {
            // Contracts are adjusted and saved before any listing rows, all inside the same
            // operation transaction.
            this.reverseWritingToContract(settleBills,operation);
        }
        for (DynamicObject settleBill : settleBills) {
            // 更新明细清单已结算数量，已结算金额，清单明细行税金
            if ("audit".equals(operation) || "unaudit".equals(operation)) {
                // 采集明细信息
                List<DynamicObject> listingEntries = settleBill.getDynamicObjectCollection("listmodelentry").stream()
                        .flatMap(modelObj -> modelObj.getDynamicObjectCollection("listentry").stream())
                        .collect(Collectors.toList());
                // The flag decides the sign used by updateListing: true adds this settlement's
                // quantities and amounts, false removes them.
                boolean isAudit = "audit".equals(operation);
                // Each bill's listing rows are loaded and saved in a separate call.
                updateListing(listingEntries, isAudit);
            }
        }
        
    }
    
    
    
    /**
     * Collects the distinct contract ids, loads those contracts once, and applies every bill's
     * amounts to the shared in-memory contract objects. Several bills on one contract therefore
     * accumulate: with a total of 1000 and audited bills of 200 and 300, the saved total is 1500.
     * All contracts are saved in one call, and then one amount-change record is written per bill.
     */
    private void reverseWritingToContract(DynamicObject[] settleBills, String operation) {
        Set<Long> contractIds = new HashSet<>();
        if(settleBills.length > 0) {
            // 获取所有关联的合同ID
            contractIds = Arrays.stream(settleBills)
                    .filter(settle -> settle.getDynamicObject("contract") != null)
                    .map(settle -> Long.parseLong(settle.getDynamicObject("contract").getPkValue().toString()))
                    .collect(Collectors.toSet());
        }
        // No bill references a contract, so nothing is loaded or saved.
        if(contractIds.size() == 0) {
            return;
        }
        
        // 批量查询所有需要的合同
        Map<String, DynamicObject> contractMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", contractIds);
        // Only these six totals are loaded, and the same objects are saved back below.
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", String.join(",", "totalcalofamt", "totalcaloftaxamt", "totalnotcalofamt", "totalnotcaloftaxamt", "totalsettleamount", "totalsettleoftaxamount"), new QFilter[]{qFilter});
        for(DynamicObject contract : contracts) {
            // Keyed by the key's string form so the lookup below, which also uses toString,
            // matches.
            contractMap.put(contract.getPkValue().toString(), contract);
        }
        List<Map<String, Object>> params = new ArrayList<>(16);
        // 处理所有结算单
        for(DynamicObject settleBill : settleBills) {
            if(settleBill.getDynamicObject("contract") != null) {
                String contractId = settleBill.getDynamicObject("contract").getPkValue().toString();
                DynamicObject contract = contractMap.get(contractId);
                
                // A contract that the load did not return is skipped, and no change record is
                // written for that bill.
                if(contract != null) {
                    // 获取合同当前结算金额
                    BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
                    BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    BigDecimal settleAmount = settleBill.getBigDecimal("settleamount");
                    BigDecimal settleOfTaxAmount = settleBill.getBigDecimal("settleoftaxamount");
                    String calculationType;
                    // 根据操作类型更新合同金额
                    if(StringUtils.equals(operation, "audit")) {
                        // 审核操作，增加结算金额
                        contract.set("totalsettleamount", totalSettleAmount.add(settleAmount));
                        contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.add(settleOfTaxAmount));
                        contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").add(settleBill.getBigDecimal("calofamt")));
                        contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").add(settleBill.getBigDecimal("caloftaxamt")));
                        contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").add(settleBill.getBigDecimal("notcalofamt")));
                        contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").add(settleBill.getBigDecimal("notcaloftaxamt")));
                        // The sign is passed to the change record, since the amount stored there
                        // is always the bill's positive value.
                        calculationType = "+";
                    } else {
                        // 反审核操作，减少结算金额
                        contract.set("totalsettleamount", totalSettleAmount.subtract(settleAmount));
                        contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.subtract(settleOfTaxAmount));
                        contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").subtract(settleBill.getBigDecimal("calofamt")));
                        contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").subtract(settleBill.getBigDecimal("caloftaxamt")));
                        contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").subtract(settleBill.getBigDecimal("notcalofamt")));
                        contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").subtract(settleBill.getBigDecimal("notcaloftaxamt")));
                        calculationType = "-";
                    }
    
                    // 记录更新后的合同，并生成金额变更记录参数
                    contractMap.put(contractId, contract);
                    Map<String, Object> param = new HashMap<>(16);
                    param.put("bizBill", "pmct_outcontract_settle");
                    param.put("billid", settleBill.getPkValue().toString());
                    param.put("billNumber", settleBill.getString("billno"));
                    // Holds the contract object after this bill's change; later bills on the same
                    // contract keep changing this same object.
                    param.put("contract", contract);
                    // The record carries the tax-inclusive settlement amount, and its direction
                    // comes from calculationtype.
                    param.put("amount", settleOfTaxAmount);
                    param.put("currency", settleBill.getDynamicObject("currency"));
                    param.put("amounttype", "4");
                    param.put("calculationtype", calculationType);
                    params.add(param);
                }
            }
        }
        
        // 批量保存合同
        if(!contractMap.isEmpty()) {
            // Saved once after every bill is applied, so each contract is written a single time
            // with its combined change.
            SaveServiceHelper.save(contractMap.values().toArray(new DynamicObject[0]));
        }
        if (params.size() > 0) {
            for (Map<String, Object> param : params) {
                // Change records are created only after the contracts are saved.
                ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(param);
            }
        }
    }
    
    /**
     * Adds (on audit) or subtracts (on unaudit) each entry's quantity, tax-inclusive amount and
     * tax on its pmct_contractlist row. Rows are cached by id in a LinkedHashMap, so entries that
     * share a listing row add onto one loaded object. For example, settled qty 10 with entries of
     * 3 and 2 gives 15 on audit and 5 on unaudit.
     */
    private void updateListing(List<DynamicObject> listingEntries, boolean isaudit) {
        List<DynamicObject> listingArr = new ArrayList<>();
        Map<String, DynamicObject> listingMap = new LinkedHashMap<>();
        BigDecimal coefficient;
        if(isaudit) {
            coefficient = BigDecimal.ONE;
        }else {
            coefficient = BigDecimal.valueOf(-1);
        }
        // 遍历明细行
        listingEntries.forEach(obj -> {
            // 本次结算数量
            BigDecimal thisQty = coefficient.multiply(obj.getBigDecimal("thisqty"));
            // 本次结算含税金额
            BigDecimal thisOfTaxAmount = coefficient.multiply(obj.getBigDecimal("thisoftaxmount"));
            // 获取清单明细行
            DynamicObject listing = obj.getDynamicObject("listing");
            // 获取清单明细行id
            String listingId = listing.getString("id");
            // 获取明细行数据（同一清单只加载一次）
            DynamicObject listingObj = listingMap.computeIfAbsent(listingId, id -> BusinessDataServiceHelper.loadSingle(id, "pmct_contractlist"));
            // 清单明细行已结算数量
            listingObj.set("lstsettleqty", thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
            // 清单明细行已结算金额
            BigDecimal settleOfTaxAmount = thisOfTaxAmount.add(listingObj.getBigDecimal("lstsettleoftaxamount"));
            listingObj.set("lstsettleoftaxamount", settleOfTaxAmount);
            // 清单明细行已结算税额
            if (isaudit) {
                // On audit this row's thistax is added to the stored tax; unaudit subtracts it.
                listingObj.set("lstsettletaxamt", listingObj.getBigDecimal("lstsettletaxamt").add(obj.getBigDecimal("thistax")));
            } else {
                // Tax does not use the coefficient; the unaudit branch subtracts thistax directly.
                BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
                listingObj.set("lstsettletaxamt", lstSettleTaxAmt.subtract(obj.getBigDecimal("thistax")));
            }
            
        });
        listingArr.addAll(listingMap.values());
        if (listingArr.size() > 0) {
            // All cached rows come from pmct_contractlist, so the first row's type serves for the
            // whole array; the size check guards get(0).
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(),listingArr.toArray(new DynamicObject[0]));
        }
        
    }
    
    /**
     * Builds a validation error at row 0 of the bill's batch index and adds it to operationResult,
     * so the message is reported for that bill.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OutContractSettleCheckBeforeOp"
                , ResManager.loadKDString("合同结算单操作前校验。", "OutContractSettleOp_2", "pmgt-pmct-opplugin", new Object[0]), errMsg, errorLevel);
        operationResult.addErrorInfo(errInfo);
    }
    
}
