/*
 * Runs the expense contract settlement plug-in on a seeded store. Audit is expected to add a
 * settlement's amounts to its contract and listing and log an update record, and unaudit to take
 * them off again. Unaudit is refused while a contract cost allocation refers to the bill. Submit
 * is refused when submitted and audited settlements together would pass the contract total under
 * strict control.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.said;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OutContractSettleOpTest {

    private static final String E = "pmct_outcontract_settle";
    /**
     * One settlement with two rows on listing 5, shared by the first two tests; its notcaloftaxamt
     * 7 feeds the contract's totalnotcaloftaxamt.
     */
    private static final String BILL = E + ":[{id:1,billno:'S1',contract:{ref:'pmct_outcontract',id:9},settleamount:90,"
            + "settleoftaxamount:100,notcaloftaxamt:7,listmodelentry:[{id:2,listentry:[{id:3,listing:{ref:'pmct_contractlist',id:5},"
            + "thisqty:2,thisoftaxmount:20,lstamount:18,thistax:2},{id:4,listing:{ref:'pmct_contractlist',id:5},thisqty:3,"
            + "thisoftaxmount:30,thistax:3}]}]}]";

    /**
     * Compares by value, so BigDecimal scale does not matter.
     */
    static void is(int expected, String entity, Object id, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(load(entity, id).getBigDecimal(field)), entity + "." + field);
    }

    @Test
    void auditAndUnauditChangeContractTotalsRecordsAndListings() {
        store("{pmct_outcontract:[{id:9,totalsettleamount:100,totalsettleoftaxamount:110,totalnotcaloftaxamt:1}],"
                + "pmct_contractlist:[{id:5,lstsettleqty:1,lstsettleoftaxamount:10,lstsettletaxamt:1}]," + BILL + "}");
        assertTrue(run(OutContractSettleOp.class, E, "audit", 1).done);
        // Contract totals become 100 + 90, 110 + 100 and 1 + 7; the listing gains thisqty 2 + 3
        // and thistax 2 + 3 on top of 1.
        is(190, "pmct_outcontract", 9, "totalsettleamount");
        is(210, "pmct_outcontract", 9, "totalsettleoftaxamount");
        is(8, "pmct_outcontract", 9, "totalnotcaloftaxamt");
        is(6, "pmct_contractlist", 5, "lstsettleqty");
        is(6, "pmct_contractlist", 5, "lstsettletaxamt");
        DynamicObject record = BusinessDataServiceHelper.load("pmct_conamtupdaterecord", "", null)[0];
        // The record names the settlement entity and bill id, a plus sign and amount type 4, with
        // the tax-inclusive 100 as its amount.
        assertEquals("pmct_outcontract_settle 1 + 4", record.getString("bizbill") + " " + record.getString("billid") + " "
                + record.getString("calculationtype") + " " + record.getString("amounttype"));
        assertEquals(0, record.getBigDecimal("amount").compareTo(new BigDecimal(100)));

        assertTrue(run(OutContractSettleOp.class, E, "unaudit", 1).done);
        // Unaudit restores every contract and listing value seeded before the audit.
        is(100, "pmct_outcontract", 9, "totalsettleamount");
        is(1, "pmct_outcontract", 9, "totalnotcaloftaxamt");
        is(1, "pmct_contractlist", 5, "lstsettleqty");
        is(10, "pmct_contractlist", 5, "lstsettleoftaxamount");
        is(1, "pmct_contractlist", 5, "lstsettletaxamt");
        // The reversal is logged as a second record with a minus sign.
        assertEquals("-", BusinessDataServiceHelper.load("pmct_conamtupdaterecord", "", null)[1].getString("calculationtype"));
    }

    @Test
    void unauditRefusedWhenContractCostAllocationReferencesBill() {
        // Only entry 8 refers to bill 1 through settleid; entry 7 points at another bill.
        store("{pmco_contractcost:[{id:6,billno:'CC1',entryentity:[{id:7,settleid:4},{id:8,settleid:1}]}],"
                + "pmct_outcontract:[{id:9,totalsettleamount:100}],pmct_contractlist:[{id:5,lstsettleqty:1}]," + BILL + "}");
        var r = run(OutContractSettleOp.class, E, "unaudit", 1);
        assertTrue(said(r, "[Error] S1: S1：当前单据已被合同成本分摊“CC1”引用，不能反审核。") && !r.done);
        // The refused unaudit leaves the contract and the listing untouched.
        is(100, "pmct_outcontract", 9, "totalsettleamount");
        is(1, "pmct_contractlist", 5, "lstsettleqty");
    }

    @Test
    void submitRefusedWhenPendingSettlementsWouldExceedContractUnderStrictControl() {
        store("{pmct_conttype:[{id:2,ammountcontrolsettle:'2'}],pmct_outcontract:[{id:9,contracttype:{ref:'pmct_conttype',id:2},"
                + "totaloftaxamount:1000}]," + E + ":[{id:1,contract:{ref:'pmct_outcontract',id:9},settleoftaxamount:800,billstatus:'C'},"
                + "{id:2,billno:'S2',contract:{ref:'pmct_outcontract',id:9},settleoftaxamount:150},"
                + "{id:3,billno:'S3',contract:{ref:'pmct_outcontract',id:9},settleoftaxamount:150}]}");
        // 800 audited plus 150 is 950, within 1000.
        assertTrue(run(OutContractSettleOp.class, E, "submit", 2).done);
        var r = run(OutContractSettleOp.class, E, "submit", 3);
        // S2 now counts as submitted: 800 + 150 + 150 = 1100 exceeds 1000 under control '2'.
        assertTrue(said(r, "[Error] S3: 该操作会导致合同的累计结算含税金额超出含税合同总金额。") && !r.done);
    }
}
