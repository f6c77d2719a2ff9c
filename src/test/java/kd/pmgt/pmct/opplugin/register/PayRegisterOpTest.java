package kd.pmgt.pmct.opplugin.register;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PayRegisterOpTest {

    private static final String E = "pmct_paymentregister";

    @Test
    void auditAddsAndUnauditSubtractsPaidAmountsOnContracts() {
        store("{pmct_outcontract:[{id:7,totalrealoftaxamount:1000,totalrealamount:900}],"
                + "pmct_paymentregister:[{id:1,billno:'R1',entryentity:[{id:11,entrycontract:{ref:'pmct_outcontract',id:7},"
                + "thispaymentoftaxamount:300,thispaymentamount:270},{id:12,entrycontract:{ref:'pmct_outcontract',id:7},"
                + "thispaymentoftaxamount:100,thispaymentamount:90}]}]}");
        assertTrue(run(PayRegisterOp.class, E, "audit", 1).done);
        assertEquals(0, load("pmct_outcontract", 7).getBigDecimal("totalrealoftaxamount").compareTo(new java.math.BigDecimal(1400)));
        assertEquals(0, load("pmct_outcontract", 7).getBigDecimal("totalrealamount").compareTo(new java.math.BigDecimal(1260)));
        run(PayRegisterOp.class, E, "unaudit", 1);
        assertEquals(0, load("pmct_outcontract", 7).getBigDecimal("totalrealoftaxamount").compareTo(new java.math.BigDecimal(1000)));
    }
}
