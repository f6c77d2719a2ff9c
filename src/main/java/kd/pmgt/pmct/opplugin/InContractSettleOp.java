/*
 * Keeps contract and listing totals in step with settlement bills of type pmct_incontract_settle
 * as they are audited or unaudited, and checks bills on submit and unaudit. Inside the operation
 * transaction, the settle, calculated and not-calculated amounts of each bill are added to or
 * subtracted from its pmct_incontract record. That record is saved and then given one
 * amount-update record per bill. After the transaction, each bill is reloaded and the quantities
 * and amounts of its listing rows are pushed onto the pmct_contractlist records they point to,
 * using the same sign rule. The nested validator warns on unaudit when a sim_original_bill record
 * exists for the bill number and org, and on submit requires a tax rate on pay item rows that no
 * listing or detail row refers to.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.helper.ContractAmtUpdateRecordsHelper;
import kd.pmgt.pmct.opplugin.validator.InContractSettleValidator;

public class InContractSettleOp extends AbstractContractSettleOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("begindate");
        lst.add("billno");
        lst.add("currency");
        lst.add("org");
        lst.add("enddate");
        lst.add("billstatus");
        lst.add("contract");
        lst.add("listentry");
        lst.add("itementry");
        lst.add("payitemdetailentry");
        //后端校验判断是详单还是清单时使用的
        lst.add("itemid");
        lst.add("payitemid");
        //校验税率使用
        lst.add("itemrate");
        lst.add("listmodelentry");
    }
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        //需要排除反审核提示校验
        boolean isUnaudit = false;
        for (AbstractValidator val : e.getValidators()) {
            if ("unaudit".equals(val.getOperateKey())) {
                isUnaudit = true;
            }
        }
        e.getValidators().add(new InContractSettleInvoiceValidator());
        if (!isUnaudit) {
            e.getValidators().add(new InContractSettleValidator());
        }
    }
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // Contract totals change only for audit and unaudit; any other operation key gets only the
        // base class handling.
        super.beginOperationTransaction(e);
        final String operation = e.getOperationKey();
        DynamicObject[] settleBills = e.getDataEntities();
        if (StringUtils.equals(operation, "audit") || StringUtils.equals(operation, "unaudit")) {
            this.reverseWritingToContract(settleBills, operation);
        }
    }
    /**
     * Applies all bills of the batch in one pass: contracts are loaded once, each bill's amounts
     * are folded into its contract object, every loaded contract is saved in one call, and only
     * then are the update records created.
     */
    private void reverseWritingToContract(DynamicObject[] settleBills, String operation) {
        Set<Long> contractIds = new HashSet<Long>();
        if (settleBills.length > 0) {
            // Bills without a contract are skipped; ids are parsed from the primary key text and
            // collected into a set, so several bills on one contract load it only once.
            contractIds = Arrays.stream(settleBills).filter(o -> o.getDynamicObject("contract") != null).map(o -> Long.parseLong(o.getDynamicObject("contract").getPkValue().toString())).collect(Collectors.toSet());
        }
        // With no contract ids nothing is loaded, saved or recorded.
        if (contractIds.size() == 0) {
            return;
        }
        Map<String, DynamicObject> contractMap = new HashMap<String, DynamicObject>(16);
        QFilter qFilter = new QFilter("id", "in", contractIds);
        // Only the six total fields are loaded, and these are the fields changed below.
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_incontract", String.join(",", "totalcalofamt", "totalcaloftaxamt", "totalnotcalofamt", "totalnotcaloftaxamt", "totalsettleamount", "totalsettleoftaxamount"), new QFilter[] { qFilter });
        for (DynamicObject contract : contracts) {
            // Keys are the primary key text, matching the lookup by the bill's contract key below.
            contractMap.put(contract.getPkValue().toString(), contract);
        }
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
        for (DynamicObject settleBill : settleBills) {
            if (settleBill.getDynamicObject("contract") != null) {
                String contractId = settleBill.getDynamicObject("contract").getPkValue().toString();
                // A contract id that returned no record is skipped, so that bill gets neither a
                // total change nor an update record.
                DynamicObject contract = contractMap.get(contractId);
                if (contract != null) {
                    final BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
                    final BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    final BigDecimal settleAmount = settleBill.getBigDecimal("settleamount");
                    final BigDecimal settleOfTaxAmount = settleBill.getBigDecimal("settleoftaxamount");
                    String calculationType;
                    // This method is only called for audit or unaudit, so the else branch is the
                    // unaudit case and subtracts. Example: totalsettleamount 1000 and a bill
                    // settleamount 200 give 1200 on audit and 1000 again on unaudit; two bills of
                    // 200 and 300 on one contract in the same batch change the same object, giving
                    // 1500.
                    if (StringUtils.equals(operation, "audit")) {
                        contract.set("totalsettleamount", totalSettleAmount.add(settleAmount));
                        contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.add(settleOfTaxAmount));
                        contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").add(settleBill.getBigDecimal("calofamt")));
                        contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").add(settleBill.getBigDecimal("caloftaxamt")));
                        contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").add(settleBill.getBigDecimal("notcalofamt")));
                        contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").add(settleBill.getBigDecimal("notcaloftaxamt")));
                        calculationType = "+";
                    }
                    else {
                        contract.set("totalsettleamount", totalSettleAmount.subtract(settleAmount));
                        contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.subtract(settleOfTaxAmount));
                        contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").subtract(settleBill.getBigDecimal("calofamt")));
                        contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").subtract(settleBill.getBigDecimal("caloftaxamt")));
                        contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").subtract(settleBill.getBigDecimal("notcalofamt")));
                        contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").subtract(settleBill.getBigDecimal("notcaloftaxamt")));
                        calculationType = "-";
                    }
                    contractMap.put(contractId, contract);
                    // One parameter map per bill; it holds the shared contract object, which by
                    // the time records are created already carries the changes of every bill in
                    // the batch on that contract. The amount passed is the bill's
                    // settleoftaxamount, and the calculation type mirrors the direction of the
                    // change.
                    final Map<String, Object> param = new HashMap<String, Object>(16);
                    param.put("bizBill", "pmct_incontract_settle");
                    param.put("billid", settleBill.getPkValue().toString());
                    param.put("billNumber", settleBill.getString("billno"));
                    param.put("contract", contract);
                    param.put("amount", settleOfTaxAmount);
                    param.put("currency", settleBill.getDynamicObject("currency"));
                    param.put("amounttype", "4");
                    param.put("calculationtype", calculationType);
                    params.add(param);
                }
            }
        }
        // Saving comes before record creation, so if the save throws, no update records are
        // written.
        if (!contractMap.isEmpty()) {
            SaveServiceHelper.save(contractMap.values().toArray(new DynamicObject[0]));
        }
        if (params.size() > 0) {
            for (Map<String, Object> param : params) {
                ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(param);
            }
        }
    }
    @Override
    @Deprecated
    public void reverseWritingToContract(final boolean isAudit, final DynamicObject settle) {
    }
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String operation = e.getOperationKey();
        final DynamicObject[] settleBills = e.getDataEntities();
        final List<DynamicObject> settleBillList = Arrays.asList(settleBills);
        final List<DynamicObject> listingEntrys = settleBillList.stream().flatMap(settleBill -> {
            final String billId = settleBill.getString("id");
            final DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("pmct_incontract_settle"));
            return bill.getDynamicObjectCollection("listmodelentry").stream();
        }).flatMap(modelObj -> modelObj.getDynamicObjectCollection("listentry").stream()).collect(Collectors.toList());
        if ("audit".equals(operation)) {
            this.updateListing(listingEntrys, true);
        }
        else if ("unaudit".equals(operation)) {
            this.updateListing(listingEntrys, false);
        }
    }
    /**
     * Pushes each listing row's thisqty, thisoftaxmount and thistax onto the pmct_contractlist
     * record the row refers to, then saves every touched listing in one call.
     */
    private void updateListing(final List<DynamicObject> listingEntrys, final boolean isaudit) {
        List<DynamicObject> listingArr = new ArrayList<>();
        Map<String, DynamicObject> listingMap = new LinkedHashMap<>();
        BigDecimal coefficient;
        // The coefficient gives the sign for quantity and amount. Example: thisqty 5 adds 5 to
        // lstsettleqty on audit and, multiplied by -1, adds -5 on unaudit.
        if (isaudit) {
            coefficient = BigDecimal.ONE;
        }
        else {
            coefficient = BigDecimal.valueOf(-1L);
        }
        listingEntrys.forEach(obj -> {
            final BigDecimal thisQty = coefficient.multiply(obj.getBigDecimal("thisqty"));
            final BigDecimal thisOfTaxAmount = coefficient.multiply(obj.getBigDecimal("thisoftaxmount"));
            final DynamicObject listing = obj.getDynamicObject("listing");
            final String listingId = listing.getString("id");
            // Each listing is loaded once, so rows pointing to the same listing all change one object.
            final DynamicObject listingObj = listingMap.computeIfAbsent(listingId, id -> BusinessDataServiceHelper.loadSingle(id, "pmct_contractlist"));
            listingObj.set("lstsettleqty", thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
            final BigDecimal lstSettleOfTaxAmount = thisOfTaxAmount.add(listingObj.getBigDecimal("lstsettleoftaxamount"));
            listingObj.set("lstsettleoftaxamount", lstSettleOfTaxAmount);
            // On audit the row's thistax is added to the stored tax. On unaudit it is subtracted.
            if (isaudit) {
                listingObj.set("lstsettletaxamt", listingObj.getBigDecimal("lstsettletaxamt").add(obj.getBigDecimal("thistax")));//合同清单结算税额
            }
            else {
                final BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
                listingObj.set("lstsettletaxamt", lstSettleTaxAmt.subtract(obj.getBigDecimal("thistax")));
            }

        });
        // The LinkedHashMap keeps listings in the order first met; an empty row list leaves the
        // map empty and nothing is saved.
        listingArr.addAll(listingMap.values());


        if (listingArr.size() > 0) {
            // All listings were loaded as pmct_contractlist, so the first one's entity type serves
            // for the whole array.
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(), listingArr.toArray(new DynamicObject[0]));
        }


    }

    /**
     * Chooses its checks by operate key: unaudit only adds warnings, submit adds errors for pay
     * item rows lacking a tax rate, and any other key checks nothing.
     */
    static class InContractSettleInvoiceValidator extends AbstractValidator {

        @Override
        public void validate(){
            String key = getOperateKey();
            if(StringUtils.equals("unaudit",key)){
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for(ExtendedDataEntity dataEntity : dataEntities){
                    DynamicObject settleBill = dataEntity.getDataEntity();
                    String billNo = settleBill.getString("billno");
                    //查询是否存在开票申请记录
                    QFilter billNoQFilter = new QFilter("textfield1", "=", billNo);
                    QFilter orgQFilter = new QFilter("orgid","=",settleBill.getDynamicObject("org").getPkValue());
                    boolean exist = QueryServiceHelper.exists("sim_original_bill", new QFilter[]{billNoQFilter,orgQFilter});
                    if(exist){
                        addWarningMessage(
                                dataEntity,
                                String.format(
                                        ResManager.loadKDString("合同结算已存在开票申请记录，反审核可能会对财务做账产生影响。", "InContractSettleOp_4", "pmgt-pmct-opplugin",
                                                new Object[0]), billNo));
                    }
                }
            }else if(StringUtils.equals("submit",key)){
                // A pay item row is exempt from the tax rate check when any listing row in any
                // listmodelentry has the row's id as payitemid, or any payitemdetailentry row has
                // it as itemid.
                for(ExtendedDataEntity dataEntity:this.dataEntities){
                    DynamicObject settleBill = dataEntity.getDataEntity();
                    DynamicObjectCollection itemEntry = settleBill.getDynamicObjectCollection("itementry");
                    DynamicObjectCollection modelEntry = settleBill.getDynamicObjectCollection("listmodelentry");
                    DynamicObjectCollection detailEntry = settleBill.getDynamicObjectCollection("payitemdetailentry");
                    for(int rowIndex =0;rowIndex<itemEntry.size();rowIndex++){
                        StringBuilder listStringBuilder = new StringBuilder();
                        StringBuilder detailStringBuilder = new StringBuilder();
                        Object payItemId = itemEntry.get(rowIndex).getPkValue();
                        // The label lets the first match end the scan of all models, not just the
                        // current model's rows.
                        modelLoop:
                        for(DynamicObject model:modelEntry){
                            Iterator<DynamicObject> iterator = model.getDynamicObjectCollection("listentry").iterator();
                            while(iterator.hasNext()){
                                DynamicObject list = iterator.next();
                                if(payItemId.equals(list.getLong("payitemid"))){
                                    listStringBuilder.append(rowIndex+1).append("，");
                                    break modelLoop;
                                }
                            }
                        }
                        for(DynamicObject detail:detailEntry){
                            if(payItemId.equals(detail.getLong("itemid"))){
                                detailStringBuilder.append(rowIndex+1).append("，");
                                break;
                            }
                        }
                        // The builders serve only as found flags: a non-empty one means the row is
                        // covered by a listing or detail row.
                        if(listStringBuilder.length()!=0 || detailStringBuilder.length()!=0){
                            continue;
                        }
                        DynamicObject item = itemEntry.get(rowIndex);
                        DynamicObject rate = item.getDynamicObject("itemrate");
                        if(rate==null){
                            addErrorMessage(dataEntity,String.format(ResManager.loadKDString("合同支付项第%s行：请填写“税率”", "InContractSettleOp_5", "pmgt-pmct-opplugin",new Object[0]),rowIndex+1));
                            // Only the first uncovered row without a tax rate is reported per
                            // bill, numbered from one: row index 0 shows as row 1.
                            break;
                        }
                    }


                }
            }
        }
    }
}
