/*
 * Runs the income contract settlement plug-in through audit, unaudit and submit on a seeded store,
 * then reloads records to check the effects. Each test seeds data with store and runs operations
 * with run, or with runYes when warnings must be confirmed. It then asserts on the messages, the
 * done flag or stored fields. Audit is expected to add each bill's amounts to its contract and
 * listings and log a signed update record, and unaudit to subtract them. Submit is expected to
 * block on a missing pay-item tax rate or on settlements above the contract amount.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.runYes;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.said;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InContractSettleOpTest {

    private static final String E = "pmct_incontract_settle";

    /**
     * Compares with compareTo, so a stored 200.00 still equals 200; a failure names entity.field.
     */
    static void is(int expected, String entity, Object id, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(load(entity, id).getBigDecimal(field)), entity + "." + field);
    }

    @Test
    void auditAndUnauditChangeContractTotalsRecordsAndListings() {
        store("{pmct_incontract:[{id:9,totalsettleamount:100,totalsettleoftaxamount:110,totalcalofamt:5}],"
                + "pmct_contractlist:[{id:5,lstsettleqty:1,lstsettleoftaxamount:10,lstsettletaxamt:1}],"
                + E + ":[{id:1,billno:'S1',org:{id:3},contract:{ref:'pmct_incontract',id:9},settleamount:90,settleoftaxamount:100,"
                + "calofamt:4,listmodelentry:[{id:2,listentry:[{id:3,listing:{ref:'pmct_contractlist',id:5},thisqty:2,"
                + "thisoftaxmount:20,lstamount:18,thistax:2}]}]},"
                + "{id:4,billno:'S4',org:{id:3},contract:{ref:'pmct_incontract',id:9},settleamount:10,settleoftaxamount:11,"
                + "listmodelentry:[{id:5,listentry:[{id:6,listing:{ref:'pmct_contractlist',id:5},thisqty:3,thisoftaxmount:30,thistax:3}]}]}]}");
        assertTrue(run(InContractSettleOp.class, E, "audit", 1, 4).done);
        // The stored 100 plus settleamount 90 and 10 gives 200; the tax-inclusive total is 110 +
        // 100 + 11 and totalcalofamt is 5 + 4, since S4 has no calofamt.
        is(200, "pmct_incontract", 9, "totalsettleamount");
        is(221, "pmct_incontract", 9, "totalsettleoftaxamount");
        is(9, "pmct_incontract", 9, "totalcalofamt");
        // Listing 5 gains the rows of both bills: quantity 1 + 2 + 3, tax-inclusive 10 + 20 + 30,
        // tax 1 + 2 + 3.
        is(6, "pmct_contractlist", 5, "lstsettleqty");
        is(60, "pmct_contractlist", 5, "lstsettleoftaxamount");
        is(6, "pmct_contractlist", 5, "lstsettletaxamt");
        DynamicObject[] records = BusinessDataServiceHelper.load("pmct_conamtupdaterecord", "", null);
        // One update record per audited bill, S1's first, carrying its settleoftaxamount 100 with
        // a plus sign.
        assertEquals(2, records.length);
        assertEquals("S1", records[0].getString("billnumber"));
        assertEquals("+", records[0].getString("calculationtype"));
        assertEquals(0, records[0].getBigDecimal("amount").compareTo(new BigDecimal(100)));
        assertEquals(9L, records[0].getDynamicObject("contract").getPkValue());

        assertTrue(run(InContractSettleOp.class, E, "unaudit", 1).done);
        // Only S1 is reversed: 200 - 90 = 110, and the listing loses its thisqty 2 and thistax 2,
        // leaving 4 each.
        is(110, "pmct_incontract", 9, "totalsettleamount");
        is(4, "pmct_contractlist", 5, "lstsettleqty");
        is(4, "pmct_contractlist", 5, "lstsettletaxamt");
        // The reversal adds a third record with a minus sign; the two earlier records stay.
        assertEquals("-", BusinessDataServiceHelper.load("pmct_conamtupdaterecord", "", null)[2].getString("calculationtype"));
    }

    @Test
    void submitAsksTaxRateOfFirstUncoveredPayItemRow() {
        // Pay-item rows 21 and 22 are covered by a listing row and a detail row, and row 23 has a
        // rate, so row 24, the fourth, is the first that needs one.
        store("{" + E + ":[{id:1,billno:'S1',itementry:[{id:21},{id:22},{id:23,itemrate:{id:1}},{id:24},{id:25}],"
                + "listmodelentry:[{id:2,listentry:[{id:3,payitemid:21}]}],payitemdetailentry:[{id:4,itemid:22}]}]}");
        var r = run(InContractSettleOp.class, E, "submit", 1);
        assertTrue(said(r, "[Error] S1: 合同支付项第4行：请填写“税率”"));
        // Only the first such row is reported: row 25 also lacks a rate but gets no message.
        assertFalse(said(r, "第5行") || r.done);
    }

    @Test
    void unauditWarnsWhenInvoiceApplicationExists() {
        // An invoice application carrying the bill number S1 in textfield1 and the bill's org 3 in
        // orgid.
        store("{sim_original_bill:[{id:1,textfield1:'S1',orgid:3}],pmct_incontract:[{id:9}],"
                + E + ":[{id:1,billno:'S1',billstatus:'C',org:{id:3},contract:{ref:'pmct_incontract',id:9},settleamount:5}]}");
        var r = run(InContractSettleOp.class, E, "unaudit", 1);
        // Without confirmation the warning stops the unaudit, and the bill stays audited (C).
        assertTrue(said(r, "[Warning] S1: 合同结算已存在开票申请记录") && !r.done);
        assertEquals("C", load(E, 1).getString("billstatus"));
        assertTrue(runYes(InContractSettleOp.class, E, "unaudit", 1).done);
        // Once confirmed, settleamount 5 is subtracted from a contract with no stored total,
        // giving -5.
        is(-5, "pmct_incontract", 9, "totalsettleamount");
    }

    @Test
    void submitChecksSubmittedAndAuditedSettlementsAgainstContractAmountByControl() {
        // Type 1 has settle control '1' (warn) and type 2 has '2' (refuse); bill 5 is audited and
        // bill 6 submitted, so both count against their contracts.
        store("{pmct_conttype:[{id:1,ammountcontrolsettle:'1'},{id:2,ammountcontrolsettle:'2'}],pmct_incontract:["
                + "{id:8,contracttype:{ref:'pmct_conttype',id:1},totaloftaxamount:100},"
                + "{id:9,contracttype:{ref:'pmct_conttype',id:2},totaloftaxamount:100},"
                + "{id:7,contracttype:{ref:'pmct_conttype',id:2},totaloftaxamount:100,openedcontract:true}],"
                + E + ":[{id:5,contract:{ref:'pmct_incontract',id:8},settleoftaxamount:50,billstatus:'C'},"
                + "{id:6,contract:{ref:'pmct_incontract',id:9},settleoftaxamount:50,billstatus:'B'},"
                + "{id:1,billno:'S1',contract:{ref:'pmct_incontract',id:8},settleoftaxamount:51},"
                + "{id:2,billno:'S2',contract:{ref:'pmct_incontract',id:9},settleoftaxamount:51},"
                + "{id:3,billno:'S3',contract:{ref:'pmct_incontract',id:9},settleoftaxamount:50},"
                + "{id:4,billno:'S4',contract:{ref:'pmct_incontract',id:7},settleoftaxamount:99}]}");
        var r = run(InContractSettleOp.class, E, "submit", 1);
        // Contract 8: the audited 50 plus S1's 51 is 101 against 100, which under control '1' only
        // warns.
        assertTrue(said(r, "[Warning] S1: 该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？") && !r.done);
        assertTrue(runYes(InContractSettleOp.class, E, "submit", 1).done);
        // S2 fails because submitted bill 6's 50 plus 51 exceeds 100 under control '2'; S3's 50
        // reaches exactly 100 and passes; S4's 99 stays under contract 7's 100.
        r = run(InContractSettleOp.class, E, "submit", 2, 3, 4);
        assertTrue(said(r, "[Error] S2: 该操作会导致合同的累计结算含税金额超出含税合同总金额。"));
        // S2 keeps its unset status while S3 and S4 move to submitted (B), so one bill's refusal
        // does not stop the others.
        assertEquals("null B B", load(E, 2).getString("billstatus") + " " + load(E, 3).getString("billstatus")
                + " " + load(E, 4).getString("billstatus"));
    }
}
