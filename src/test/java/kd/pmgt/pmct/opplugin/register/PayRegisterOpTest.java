/*
 * Tests PayRegisterOp through the shared test support. Each test seeds the store from a compact
 * JSON-like string and runs one operation key on register ids. It then reads records back to check
 * amounts written onto outsourcing contracts, contract pay items and the registers themselves. The
 * payconfirm tests also check which error or warning lines the run reports and whether it
 * finished.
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

import kd.bos.host.OperationRunner;

class PayRegisterOpTest {

    private static final String E = "pmct_paymentregister";
    private static final String C = "entrycontract:{ref:'pmct_outcontract',id:7}";
    private static final String I = "payitem:{ref:'pmbs_contractpayitem',id:5}";

    /**
     * Compares with compareTo, not equals, so a stored 1400.00 still matches 1400; the field name
     * becomes the failure message.
     */
    private static void eq(int expected, String entity, Object id, String field) {
        assertEquals(0, load(entity, id).getBigDecimal(field).compareTo(BigDecimal.valueOf(expected)), field);
    }

    @Test
    void auditAddsAndUnauditSubtractsPaidAmountsOnContracts() {
        store("{pmct_outcontract:[{id:7,totalrealoftaxamount:1000,totalrealamount:900}],"
                + "pmct_paymentregister:[{id:1,billno:'R1',entryentity:[{id:11," + C + ","
                + "thispaymentoftaxamount:300,thispaymentamount:270},{id:12," + C + ","
                + "thispaymentoftaxamount:100,thispaymentamount:90}]}]}");
        assertTrue(run(PayRegisterOp.class, E, "audit", 1).done);
        eq(1400, "pmct_outcontract", 7, "totalrealoftaxamount");
        eq(1260, "pmct_outcontract", 7, "totalrealamount");
        run(PayRegisterOp.class, E, "unaudit", 1);
        eq(1000, "pmct_outcontract", 7, "totalrealoftaxamount");
        eq(900, "pmct_outcontract", 7, "totalrealamount");
    }

    @Test
    void pushedRegisterWritesContractOnlyFromPayApplyAndAuditMarksIt() {
        store("{pmct_outcontract:[{id:7,totalrealoftaxamount:1000}],$links:["
                + "{source:'pmct_outcontract',sourceId:7,target:'pmct_paymentregister',targetId:1},"
                + "{source:'pmct_paymentapply',sourceId:50,target:'pmct_paymentregister',targetId:2}],"
                + "pmct_paymentregister:[{id:1,billno:'R1',pushed:true,entryentity:[{id:11," + C + ",thispaymentoftaxamount:300}]},"
                + "{id:2,billno:'R2',pushed:true,entryentity:[{id:21," + C + ",thispaymentoftaxamount:100}]},"
                + "{id:3,billno:'R3',entryentity:[{id:31," + C + ",thispaymentoftaxamount:10}]}]}");
        assertTrue(run(PayRegisterOp.class, E, "audit", 1, 2, 3).done);
        eq(1110, "pmct_outcontract", 7, "totalrealoftaxamount");
        assertTrue(load(E, 1).getBoolean("isbillpay"));
        assertTrue(load(E, 2).getBoolean("isbillpay"));
        assertFalse(load(E, 3).getBoolean("isbillpay"));
    }

    @Test
    void fourOperationsWriteBackToPayItems() {
        store("{pmbs_contractpayitem:[{id:5}],pmct_paymentregister:[{id:1,billno:'R1',entryentity:["
                + "{id:11," + I + ",thispaymentoftaxamount:30},{id:12," + I + ",thispaymentoftaxamount:20},"
                + "{id:13," + I + ",thispaymentoftaxamount:-5}]}]}");
        run(PayRegisterOp.class, E, "submit", 1);
        eq(50, "pmbs_contractpayitem", 5, "lockamount");
        run(PayRegisterOp.class, E, "unsubmit", 1);
        eq(0, "pmbs_contractpayitem", 5, "lockamount");
        run(PayRegisterOp.class, E, "submit", 1);
        assertTrue(run(PayRegisterOp.class, E, "audit", 1).done);
        eq(0, "pmbs_contractpayitem", 5, "lockamount");
        eq(50, "pmbs_contractpayitem", 5, "paidamount");
        run(PayRegisterOp.class, E, "unaudit", 1);
        eq(0, "pmbs_contractpayitem", 5, "paidamount");
    }

    /**
     * Seeds apply entry 51 with the given locked and paid amounts and a payable limit of 100.
     * Register row 11 adds 30 against that entry. yes picks runYes over run; the run then finishes
     * in the last case below, while run stops with a warning.
     */
    private static OperationRunner.Result confirm(int locked, int paid, boolean yes) {
        store("{pmct_outcontract:[{id:7,billname:'C7'}],pmct_paymentapply:[{id:50,entryentity:[{id:51," + C
                + ",entrylockamount:" + locked + ",entrypaidamount:" + paid + ",thispayableamount:100}]}],"
                + "pmct_paymentregister:[{id:1,billno:'R1',entryentity:[{id:11,payapplyno:{id:51},thispaymentoftaxamount:30}]}]}");
        return yes ? runYes(PayRegisterOp.class, E, "payconfirm", 1) : run(PayRegisterOp.class, E, "payconfirm", 1);
    }

    @Test
    void payConfirmReportsLimitErrorsElseWarns() {
        OperationRunner.Result r = confirm(80, 80, true);
        assertTrue(said(r, "[Error] R1: C7的“已锁定含税金额”将超出限额。"));
        assertFalse(said(r, "已实付") || said(r, "[Warning]") || r.done);
        r = confirm(70, 71, true);
        assertTrue(said(r, "[Error] R1: C7的“已实付含税金额”将超出限额。"));
        assertFalse(said(r, "[Warning]") || r.done);
        r = confirm(70, 70, false);
        assertTrue(said(r, "[Warning] R1: “确认付款”操作不可逆"));
        assertFalse(said(r, "[Error]") || r.done);
        assertTrue(confirm(70, 70, true).done);
    }

    @Test
    void payConfirmSumsRowsOfOneApplyEntryAndChecksEveryApplyBill() {
        store("{pmct_outcontract:[{id:7,billname:'C7'},{id:8,billname:'C8'}],pmct_paymentapply:[{id:50,entryentity:[{id:51," + C
                + ",entrylockamount:50,thispayableamount:100}]},{id:60,entryentity:[{id:61,entrycontract:{ref:'pmct_outcontract',id:8},"
                + "entrypaidamount:90,thispayableamount:100}]}],pmct_paymentregister:[{id:1,billno:'R1',entryentity:["
                + "{id:11,payapplyno:{id:51},thispaymentoftaxamount:30},{id:12,payapplyno:{id:51},thispaymentoftaxamount:30},"
                + "{id:13,payapplyno:{id:61},thispaymentoftaxamount:20}]}]}");
        OperationRunner.Result r = runYes(PayRegisterOp.class, E, "payconfirm", 1);
        assertTrue(said(r, "[Error] R1: C7的“已锁定含税金额”将超出限额。") && said(r, "[Error] R1: C8的“已实付含税金额”将超出限额。"));
    }
}
