/*
 * Runs the income register plug-in on seeded stores. Audit and unaudit add and subtract received
 * amounts on contracts. Submit, unsubmit, audit and unaudit keep actual-income budget performance
 * records and collect-item lock and received amounts in step. Submit checks split totals under
 * project cost control, and recconfirm checks lock and received limits on the source income apply
 * rows before a warning that the action is irreversible. split builds one allocation row, and
 * perform finds the records of one contract and budget item.
 */
package kd.pmgt.pmct.opplugin.register;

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
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IncomeRegisterOpTest {

    private static final String E = "pmct_incomeregister";
    private static final String C = "entrycontract:{ref:'pmct_incontract',id:7}";
    private static final String I = C + ",incomeitem:{ref:'pmbs_contractcollectitem',id:5}";

    /**
     * Compares with compareTo so scale does not matter; the message supplier runs only on failure.
     */
    private static void eq(int expected, BigDecimal actual) {
        assertEquals(0, actual.compareTo(BigDecimal.valueOf(expected)), () -> expected + " != " + actual);
    }

    private static void eq(int expected, String entity, Object id, String field) {
        eq(expected, load(entity, id).getBigDecimal(field));
    }

    /**
     * Selects actual-income budget performance records by contract id and budget item id, both
     * given as strings.
     */
    private static DynamicObject[] perform(String contractId, String budgetItemId) {
        return BusinessDataServiceHelper.load("pmbs_budgetperform", "", new QFilter[]{new QFilter("contractid", "=", contractId),
                new QFilter("budgetitemid", "=", budgetItemId), new QFilter("amounttype", "=", "actualincome")});
    }

    /** A split row of the amount on budget item item of project pro. */
    private static String split(int item, int pro, int amount) {
        return "{budgetitem:{id:" + item + ",project:{id:" + pro + "}},receiptshareamount:" + amount + "}";
    }

    @Test
    void auditAndUnauditChangeContractReceivedTotals() {
        store("{pmct_incontract:[{id:7,totalrealoftaxamount:1000,totalrealamount:900}],pmct_incomeregister:[{id:1,billno:'R1',"
                + "entryentity:[{id:11," + C + ",receiptoftaxamount:200,receiptamount:180},{id:12," + C + ",receiptoftaxamount:100,receiptamount:90}]}]}");
        assertTrue(run(IncomeRegisterOp.class, E, "audit", 1).done);
        // 1000 + 200 + 100 and 900 + 180 + 90 from the two entries.
        eq(1300, "pmct_incontract", 7, "totalrealoftaxamount");
        eq(1170, "pmct_incontract", 7, "totalrealamount");
        run(IncomeRegisterOp.class, E, "unaudit", 1);
        eq(1000, "pmct_incontract", 7, "totalrealoftaxamount");
        eq(900, "pmct_incontract", 7, "totalrealamount");
    }

    @Test
    void pushedRegisterWritesContractOnlyFromIncomeApplyAndAuditMarksIt() {
        // $links records each register's source: R1 from contract 7, R2 from income apply 50.
        store("{pmct_incontract:[{id:7,totalrealoftaxamount:1000}],$links:["
                + "{source:'pmct_incontract',sourceId:7,target:'pmct_incomeregister',targetId:1},"
                + "{source:'pmct_incomeapply',sourceId:50,target:'pmct_incomeregister',targetId:2}],"
                + "pmct_incomeregister:[{id:1,billno:'R1',pushed:true,entryentity:[{id:11," + C + ",receiptoftaxamount:300}]},"
                + "{id:2,billno:'R2',pushed:true,entryentity:[{id:21," + C + ",receiptoftaxamount:100}]}]}");
        assertTrue(run(IncomeRegisterOp.class, E, "audit", 1, 2).done);
        // Only R2's 100 reaches the contract, 1000 + 100; R1's 300 is left out.
        eq(1100, "pmct_incontract", 7, "totalrealoftaxamount");
        // R1 is still marked isbillrec on audit although its amount did not reach the contract.
        assertTrue(load(E, 1).getBoolean("isbillrec"));
    }

    @Test
    void fourOperationsRecordActualIncomeBudgetPerformance() {
        // Contract currency 1 converts at rate 2 to the approval's currency 2, through the
        // exchange-rate table of the approval's org 30.
        store("{pmct_incontract:[{id:7,currency:{id:1},createtime:'2024-02-01'}],"
                + "pmas_pro_approval:[{id:20,pro:{id:100},org:{id:30},currencyfield:{id:2}}],bd_exratetable:[{id:40,org:{id:30}}],"
                + "bd_exrate:[{id:41,exratetable:{id:40},sourcecurrency:{id:1},targetcurrency:{id:2},effectdate:'2024-01-01',rate:2}],"
                + "pmct_incomeregister:[{id:1,billno:'R1',project:{id:100},entryentity:[{id:11," + C + ",receiptoftaxamount:100,"
                + "subentryentity:[" + split(90, 100, 60) + "," + split(90, 100, 40) + "]}]}]}");
        assertTrue(run(IncomeRegisterOp.class, E, "submit", 1).done);
        DynamicObject[] records = perform("7", "90");
        // The two splits on item 90 merge into one record: contractamount 60 + 40 = 100 and
        // projectamount 100 × 2 = 200.
        assertEquals(1, records.length);
        eq(200, records[0].getBigDecimal("projectamount"));
        eq(100, records[0].getBigDecimal("contractamount"));
        assertEquals("B", records[0].getString("status"));
        run(IncomeRegisterOp.class, E, "audit", 1);
        assertEquals("C", perform("7", "90")[0].getString("status"));
        run(IncomeRegisterOp.class, E, "unaudit", 1);
        // Unaudit, like unsubmit below, deletes the record rather than changing its status.
        assertEquals(0, perform("7", "90").length);
        run(IncomeRegisterOp.class, E, "submit", 1);
        run(IncomeRegisterOp.class, E, "unsubmit", 1);
        assertEquals(0, perform("7", "90").length);
    }

    @Test
    void budgetWithoutBillProjectTakesContractOrSplitProjectRates() {
        // The register sets no project; contract 7 has its own rate 3 to standard currency 2, and
        // contract 8 has multipartsettlement set.
        store("{pmct_incontract:[{id:7,currency:{id:1},stdcurrency:{id:2},exchangerate:3,project:{id:100}},"
                + "{id:8,currency:{id:1},multipartsettlement:true,project:{id:100}}],"
                + "pmas_pro_approval:[{id:20,pro:{id:100},currencyfield:{id:2}},{id:21,pro:{id:101},currencyfield:{id:1}}],"
                + "pmct_incomeregister:[{id:1,billno:'R1',entryentity:[{id:11," + C + ",subentryentity:[" + split(90, 100, 10) + "]},"
                + "{id:12,entrycontract:{ref:'pmct_incontract',id:8},subentryentity:[" + split(91, 101, 50) + "," + split(92, 102, 40) + "]}]}]}");
        assertTrue(run(IncomeRegisterOp.class, E, "audit", 1).done);
        // 10 × 3 = 30, as contract 7's standard currency 2 matches project 100's approval
        // currency.
        eq(30, perform("7", "90")[0].getBigDecimal("projectamount"));
        // Project 101's approval uses currency 1, the contract's own, so 50 stays 50.
        eq(50, perform("8", "91")[0].getBigDecimal("projectamount"));
        // Project 102 has no approval, so projectamount is 0 while contractamount keeps the 40.
        eq(0, perform("8", "92")[0].getBigDecimal("projectamount"));
        eq(40, perform("8", "92")[0].getBigDecimal("contractamount"));
    }

    @Test
    void fourOperationsWriteBackToCollectItems() {
        store("{pmct_incontract:[{id:7}],pmbs_contractcollectitem:[{id:5}],pmct_incomeregister:[{id:1,billno:'R1',entryentity:["
                + "{id:11," + I + ",receiptoftaxamount:30},{id:12," + I + ",receiptoftaxamount:20},{id:13," + I + ",receiptoftaxamount:-5}]}]}");
        run(IncomeRegisterOp.class, E, "submit", 1);
        // The lock is 30 + 20 = 50; the -5 row adds nothing.
        eq(50, "pmbs_contractcollectitem", 5, "lockamount");
        run(IncomeRegisterOp.class, E, "unsubmit", 1);
        eq(0, "pmbs_contractcollectitem", 5, "lockamount");
        run(IncomeRegisterOp.class, E, "submit", 1);
        assertTrue(run(IncomeRegisterOp.class, E, "audit", 1).done);
        // Audit releases the lock and books the same 50 as received.
        eq(0, "pmbs_contractcollectitem", 5, "lockamount");
        eq(50, "pmbs_contractcollectitem", 5, "recamount");
        run(IncomeRegisterOp.class, E, "unaudit", 1);
        eq(0, "pmbs_contractcollectitem", 5, "recamount");
    }

    @Test
    void submitChecksSplitTotalUnderProjectCostControl() {
        // Every entry receives 100 and has a split of 60; each bill then appends its own second
        // split.
        String rows = ",entryentity:[{id:0," + C + ",receiptoftaxamount:100,subentryentity:[" + split(90, 100, 60) + ",";
        // Only project 100's approval has projectcostcontrol; R5 has no entries.
        store("{pmct_incontract:[{id:7,project:{id:100}},{id:8,project:{id:100},multipartsettlement:true}],"
                + "pmas_pro_approval:[{id:20,pro:{id:100},projectcostcontrol:true},{id:21,pro:{id:101}}],pmct_incomeregister:[{id:5,billno:'R5'},"
                + "{id:1,billno:'R1'" + rows + split(90, 100, 30) + "]}]},"
                + "{id:2,billno:'R2',pushed:true" + rows + split(90, 100, 30) + "]}]},"
                + "{id:3,billno:'R3'" + rows + split(90, 100, 40) + "]}]},"
                + "{id:4,billno:'R4',project:{id:101}" + rows.replace("id:7", "id:8") + split(90, 100, 30) + "]}]}]}");
        OperationRunner.Result r = run(IncomeRegisterOp.class, E, "submit", 5, 1, 2, 3, 4);
        // R1's splits total 60 + 30 = 90 against 100, so it is refused.
        assertTrue(said(r, "[Error] R1: 提交失败，“收款分摊”的“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税总金额”。"));
        // R2 also totals 90 but is pushed, R3 totals exactly 100, and R4 is on project 101 without
        // cost control; none is refused.
        assertFalse(said(r, "R2: 提交") || said(r, "R3: 提交") || said(r, "R4: 提交"));
        assertEquals(null, load(E, 1).getString("billstatus"));
        // R1 keeps its unset status while R4 is submitted, so failures are per bill.
        assertEquals("B", load(E, 4).getString("billstatus"));
    }

    /**
     * Apply entry 51 allows 100 with the given locked and received amounts; the register's single
     * row of 30 draws on it, and yes confirms warnings.
     */
    private static OperationRunner.Result confirm(int locked, int received, boolean yes) {
        store("{pmct_incontract:[{id:7,billname:'C7'}],pmct_incomeapply:[{id:50,entryentity:[{id:51," + C + ",entrylockamount:"
                + locked + ",entryrecamount:" + received + ",applyoftaxamount:100}]}],"
                + "pmct_incomeregister:[{id:1,billno:'R1',entryentity:[{id:11,sourceentryid:51,receiptoftaxamount:30}]}]}");
        return yes ? runYes(IncomeRegisterOp.class, E, "recconfirm", 1) : run(IncomeRegisterOp.class, E, "recconfirm", 1);
    }

    @Test
    void recConfirmReportsLimitErrorsElseWarns() {
        OperationRunner.Result r = confirm(80, 80, true);
        // Locked 80 + 30 = 110 exceeds 100; even confirmed, this error stops recconfirm, and
        // neither the received error nor the warning appears.
        assertTrue(said(r, "[Error] R1: C7的“已锁定含税金额”将超出限额。"));
        assertFalse(said(r, "已实收") || said(r, "[Warning]") || r.done);
        r = confirm(70, 71, true);
        // Locked 70 + 30 = 100 stays within the limit, but received 71 + 30 = 101 exceeds it.
        assertTrue(said(r, "[Error] R1: C7的“已实收含税金额”将超出限额。"));
        assertFalse(said(r, "[Warning]") || r.done);
        r = confirm(70, 70, false);
        // At exactly 100 for both nothing fails, and the unconfirmed warning that the action is
        // irreversible stops the run.
        assertTrue(said(r, "[Warning] R1: “确认收款”操作不可逆"));
        assertFalse(said(r, "[Error]") || r.done);
        assertTrue(confirm(70, 70, true).done);
    }

    @Test
    void recConfirmSumsRowsOfOneApplyEntryAndChecksEveryApplyBill() {
        store("{pmct_incontract:[{id:7,billname:'C7'},{id:8,billname:'C8'}],pmct_incomeapply:[{id:50,entryentity:[{id:51," + C
                + ",entrylockamount:50,applyoftaxamount:100}]},{id:60,entryentity:[{id:61,entrycontract:{ref:'pmct_incontract',id:8},"
                + "entryrecamount:90,applyoftaxamount:100}]}],pmct_incomeregister:[{id:1,billno:'R1',entryentity:["
                + "{id:11,sourceentryid:51,receiptoftaxamount:30},{id:12,sourceentryid:51,receiptoftaxamount:30},"
                + "{id:13,sourceentryid:61,receiptoftaxamount:20}]}]}");
        OperationRunner.Result r = runYes(IncomeRegisterOp.class, E, "recconfirm", 1);
        // Rows 11 and 12 both draw on entry 51, so 50 + 30 + 30 = 110 locked; row 13 draws on
        // another apply bill's entry 61, so 90 + 20 = 110 received; each overrun is reported.
        assertTrue(said(r, "[Error] R1: C7的“已锁定含税金额”将超出限额。") && said(r, "[Error] R1: C8的“已实收含税金额”将超出限额。"));
    }
}
