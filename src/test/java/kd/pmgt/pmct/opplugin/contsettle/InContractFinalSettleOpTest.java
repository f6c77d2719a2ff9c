/*
 * Runs the income contract final settlement plug-in on one shared data set. Audit is expected to
 * close the contract and copy the bill's amounts to it, and unaudit to reopen it. Submit is
 * expected to check tax rates and closed contracts. Submit, unsubmit, audit and unaudit keep a
 * budget performance record in step. status() reduces contract 9 to its status number and integer
 * appamount for compact asserts.
 */
package kd.pmgt.pmct.opplugin.contsettle;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.said;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InContractFinalSettleOpTest {

    private static final String E = "pmct_infinalsettle";
    private static final String KEY = "pmgt_incontractsettle_invoice_ctrl";
    /**
     * Contract 9 is running with appamount 5, rate 13 and average rate 10; contract 8 is closed.
     * F2 carries tempcontstatus 'saved', F3 and F4 carry rates unlike contract 9's, and F5 is on
     * contract 8. Rate 7 converts F1's currency 1 to the approval's currency 2.
     */
    private static final String DATA = "pmct_contractstatus:[{id:1,number:'closed'},{id:2,number:'running'},{id:3,number:'saved'}],"
            + "pmct_incontract:[{id:9,billname:'C9',appamount:5,contractstatus:{ref:'pmct_contractstatus',id:2},project:{id:50},"
            + "lsttaxrate:{id:13,taxrate:13},lstavgtaxrate:10},{id:8,billname:'C8',contractstatus:{ref:'pmct_contractstatus',id:1}}],"
            + "pmas_pro_approval:[{id:60,pro:{id:50},org:{id:3},currencyfield:{id:2}}],bd_exratetable:[{id:80,org:{id:3}}],"
            + "bd_exrate:[{id:81,exratetable:{id:80},sourcecurrency:{id:1},targetcurrency:{id:2},effectdate:'2020-01-01',rate:7}],"
            + E + ":[{id:1,billno:'F1',contract:{ref:'pmct_incontract',id:9},appamount:80,apptaxamount:90,currency:{id:1},"
            + "createtime:'2024-01-01',cbudgetitem:{id:40},taxrate:{id:13,taxrate:13},entryentity:[{id:70,budgetitem:{id:41},itemsubamount:100}]},"
            + "{id:2,billno:'F2',contract:{ref:'pmct_incontract',id:9},tempcontstatus:{ref:'pmct_contractstatus',id:3}},"
            + "{id:3,billno:'F3',contract:{ref:'pmct_incontract',id:9},taxrate:{id:9,taxrate:9}},"
            + "{id:4,billno:'F4',contract:{ref:'pmct_incontract',id:9},ismultirate:true,avgtaxrate:11},"
            + "{id:5,billno:'F5',contract:{ref:'pmct_incontract',id:8}}]";

    private static String status() {
        DynamicObject contract = load("pmct_incontract", 9);
        return contract.getDynamicObject("contractstatus").getString("number") + " " + contract.getBigDecimal("appamount").intValue();
    }

    private static DynamicObject[] performs() {
        return BusinessDataServiceHelper.load("pmbs_budgetperform", "", null);
    }

    @Test
    void auditClosesContractAndUnauditReopensIt() {
        store("{" + DATA + "}");
        assertTrue(run(InContractFinalSettleOp.class, E, "audit", 1).done);
        // Audit sets the status to closed and replaces the contract's appamount 5 with F1's 80 and
        // sets apptaxamount to 90.
        assertEquals("closed 80", status());
        assertEquals(0, load("pmct_incontract", 9).getBigDecimal("apptaxamount").compareTo(new BigDecimal(90)));
        assertTrue(run(InContractFinalSettleOp.class, E, "unaudit", 1).done);
        // Unaudit reopens the contract as running and clears appamount to 0.
        assertEquals("running 0", status());
        assertTrue(run(InContractFinalSettleOp.class, E, "unaudit", 2).done);
        // Unaudit of F2 sets the contract to F2's tempcontstatus, saved.
        assertEquals("saved 0", status());
    }

    @Test
    void fourOperationsRecordBudgetPerformance() {
        store("{" + DATA + "}");
        assertTrue(run(InContractFinalSettleOp.class, E, "submit", 1).done);
        DynamicObject perform = performs()[0];
        // The record takes the entry's budgetitem 41, not the bill's cbudgetitem 40.
        assertEquals("pmct_infinalsettle 1 9 41 contract B", perform.getString("formid") + " " + perform.getString("billid") + " "
                + perform.getString("contractid") + " " + perform.getString("budgetitemid") + " "
                + perform.getString("amounttype") + " " + perform.getString("status"));
        // The entry's itemsubamount 100 is recorded negated, as -100, and at rate 7 for the
        // project, -700.
        assertEquals(-100, perform.getBigDecimal("contractamount").intValue());
        assertEquals(-700, perform.getBigDecimal("projectamount").intValue());
        run(InContractFinalSettleOp.class, E, "unsubmit", 1);
        // Unsubmit deletes the record; audit after a fresh submit leaves a single record with
        // status C.
        assertEquals(0, performs().length);
        run(InContractFinalSettleOp.class, E, "submit", 1);
        run(InContractFinalSettleOp.class, E, "audit", 1);
        assertEquals(1, performs().length);
        assertEquals("C", performs()[0].getString("status"));
        run(InContractFinalSettleOp.class, E, "unaudit", 1);
        assertEquals(0, performs().length);
    }

    @Test
    void unauditAsksWhenInvoiceRequestExistsAndGoesOnOnceConfirmed() {
        store("{sim_original_bill:[{id:1,contractno:'F1'}]," + DATA + "}");
        var r = run(InContractFinalSettleOp.class, E, "unaudit", 1);
        // An invoice request whose contractno matches F1 makes unaudit ask a question under KEY
        // and stop, leaving running 5.
        assertTrue(said(r, "[Question " + KEY + "]") && !r.done);
        assertEquals("running 5", status());
        // Rerunning with KEY as the confirmed question, without general confirmation, lets unaudit
        // through.
        assertTrue(run(InContractFinalSettleOp.class, E, "unaudit", false, KEY, new Object[]{1}).done);
        assertEquals("running 0", status());
    }

    @Test
    void submitChecksTaxRatesAndClosedContract() {
        store("{" + DATA + "}");
        // F3's rate 9 differs from contract 9's 13 and F4's average 11 from its 10, and both are
        // refused; F5's contract is closed.
        var r = run(InContractFinalSettleOp.class, E, "submit", 1, 3, 4, 5);
        assertTrue(said(r, "[Error] F3: ") && said(r, "[Error] F4: "));
        assertTrue(said(r, "[Error] F5: 合同“C8”已结算终结，不能执行此操作。"));
        assertFalse(said(r, "[Error] F1"));
        // F1, whose rate 13 matches, still submits despite the errors of the other bills.
        assertEquals("B", load(E, 1).getString("billstatus"));
    }
}
