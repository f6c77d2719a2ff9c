/*
 * Tests the checks StrategicAgreementOp applies on save, submit and unaudit. Each case seeds
 * agreement S1 with a field set, runs one operation and asserts whether it finished. It also
 * checks for an error line naming the bill. The unaudit test checks that a reference from another
 * bill blocks only the referenced agreement.
 */
package kd.pmgt.pmct.opplugin.validator;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.said;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.OperationRunner;
import kd.pmgt.pmct.opplugin.StrategicAgreementOp;

class StrategicAgreementValidatorTest {

    private static final String E = "pmct_strategicagreement";

    /**
     * Reseeds the store with a single agreement, id 1, so every call starts from only the fields
     * given and no earlier case's state carries over.
     */
    private static OperationRunner.Result save(String key, String fields) {
        store("{pmct_strategicagreement:[{id:1,billno:'S1'," + fields + "}]}");
        return run(StrategicAgreementOp.class, E, key, 1);
    }

    /**
     * Requires the operation to stop and to report exactly this error text for S1; on failure it
     * prints all collected messages.
     */
    private static void refused(String key, String fields, String text) {
        OperationRunner.Result r = save(key, fields);
        assertFalse(r.done, fields);
        assertTrue(said(r, "[Error] S1: " + text), text + " in " + r.messages);
    }

    @Test
    void saveAndSubmitRefuseMissingValuesEarlyDelayDateAndEmptyScopeRows() {
        // A fully filled agreement must save, so each refused case below sets one group of flags
        // and leaves its required values out.
        assertTrue(save("save", "isagreementamount:true,agreementamount:9,verifyvalid:true,contractdate:'2024-01-01',"
                + "agreementvaliddate:'2024-01-01',agreementexpiredate:'2024-06-01',renew:true,agreementoridate:'2024-06-01',"
                + "agreementdelaydate:'2024-07-01',renewstatement:'r',reneworgscope:true,resetadaptescope:'B',orgchangedstatement:'o',"
                + "renewpartbscope:true,resetpartbscope:'B',renewpricescope:true,detailpricestatement:'p',"
                + "orgscopeentry:[{id:2,scopeorg:{id:3}}],partbscopeentry:[{id:4,supplier:{id:5}}]").done);
        refused("save", "isagreementamount:true", "协议总价不能为空。");
        refused("submit", "verifyvalid:true,contractdate:'2024-01-01',agreementvaliddate:'2024-01-01'", "协议有效结束日期不能为空。");
        refused("save", "renew:true,agreementdelaydate:'2024-07-01',renewstatement:''", "续约相关不能为空。");
        refused("submit", "reneworgscope:true,resetadaptescope:'A'", "变更适用组织相关不能为空。");
        refused("save", "renewpartbscope:true", "变更乙方范围相关不能为空。");
        refused("submit", "renewpricescope:true", "变更价格相关不能为空。");
        // A delay date equal to the original end date is refused, so the delay must be strictly
        // later.
        refused("save", "agreementoridate:'2024-06-01',agreementdelaydate:'2024-06-01'", "协议延迟日期不得早于原协议结束日期。");
        String scope = "已勾选特定范围设置，适用组织范围不能为空。";
        // One filled scope row does not help: the row without scopeorg is enough to refuse.
        refused("submit", "adaptescope:'B',orgscopeentry:[{id:2,scopeorg:{id:3}},{id:4}]", scope);
        // An empty supplier row under partbscope B is reported with the same organization-scope
        // text.
        refused("save", "partbscope:'B',partbscopeentry:[{id:2}]", scope);
    }

    @Test
    void unauditRefusedWhileAnotherBillReferencesTheAgreement() {
        // Agreement 1 is referenced from pmct_outcontract and agreement 2 from pmct_contdocbill,
        // both through the sa field.
        store("{$names:{pmct_outcontract:'支出合同模板'},pmct_strategicagreement:[{id:1,billno:'S1',billstatus:'C'},"
                + "{id:2,billno:'S2',billstatus:'C'}],pmct_outcontract:[{id:7,sa:{ref:'pmct_strategicagreementf7',id:1}}],"
                + "pmct_contdocbill:[{id:8,sa:{ref:'pmct_strategicagreementf7',id:2}}]}");
        OperationRunner.Result r = run(StrategicAgreementOp.class, E, "unaudit", 1, 2);
        assertTrue(said(r, "[Error] S1: 当前战略协议已被单据“支出合同”引用，不能执行此操作。"), r.messages.toString());
        // done stays true because S2 still unaudits to status A, while S1 keeps status C.
        assertTrue(r.done);
        assertEquals("C", load(E, 1).getString("billstatus"));
        assertEquals("A", load(E, 2).getString("billstatus"));
    }
}
