/*
 * Runs the expense contract claim plug-in on seeded stores. Audit is expected to add the claim to
 * the contract totals, rewrite the claimed listings and their parent, and create new listings from
 * the claim's rows. Submit, unsubmit, audit and unaudit keep one budget performance record per
 * budget item in step. Audit also writes pay-plan edits and a fund plan change record that unaudit
 * rolls back. Submit, audit and unaudit run amount and closed-contract checks whose severity
 * follows the contract type's control codes.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import static kd.pmgt.pmct.opplugin.OperationTestSupport.load;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.run;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.said;
import static kd.pmgt.pmct.opplugin.OperationTestSupport.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OutContractClaimBillOpTest {

    private static final String E = "pmct_outclaimbill";
    /**
     * Every seeded claim and pay item points at contract 7.
     */
    private static final String C = "contract:{ref:'pmct_outcontract',id:7}";

    /** Checks "field=value,..." on a stored record; numbers compare by value, references by id. */
    private static void has(String entity, Object id, String expected) {
        has(load(entity, id), expected);
    }

    /**
     * Splits on ',' then '=', so expected values can contain neither; numbers and references are
     * rendered with DataStore.key, anything else with getString, and a mismatch names the record
     * and field.
     */
    private static void has(DynamicObject o, String expected) {
        for (String pair : expected.split(",")) {
            String[] kv = pair.split("=");
            Object v = o.get(kv[0]);
            String actual = v instanceof Number || v instanceof DynamicObject ? DataStore.key(v) : o.getString(kv[0]);
            assertEquals(kv[1], actual, o + " " + kv[0]);
        }
    }

    @Test
    void auditAddsClaimToContractAndAppliesListingChanges() {
        String parent = "parent:{ref:'pmct_contractlist',id:50}";
        // Listing 50 is the level-1 parent of 51 and 52; the claim has one card of listing model
        // 40 with a row of each subclaimtype: '0' changes 51, '1' affects 52, '3' adds listing 60
        // under 50 and '2' adds listing 61 under 60.
        store("{pmct_outcontract:[{id:7,totalclaimamount:10,totalclaimoftaxamount:11,totalamount:1000,totaloftaxamount:1130}],"
                + "pmct_contractlist:[{id:50,level:1,chgoftaxamount:0},{id:51,qty:10,lstoftaxamount:1130," + parent
                + "},{id:52,totalqty:5," + parent + "}],"
                + "pmct_outclaimbill:[{id:1,billno:'Q1'," + C + ",claimamount:100,claimoftaxamount:113,isneedsettle:true,"
                + "ismultirate:true,avgtaxrate:9,currency:{id:3,priceprecision:2},kapianentry:[{id:2,listmodelid:40,entryentity:["
                + "{id:3,subclaimtype:'0',listid:{ref:'pmct_contractlist',id:51},changecount:1,thisafteroftaxamount:113,subtaxrate:13,amount:1000},"
                + "{id:4,subclaimtype:'1',listid:{ref:'pmct_contractlist',id:52},beaffectedcount:2,afterclaimoftaxprice:12,"
                + "thisafteroftaxamount:226,subtaxrate:13,amount:500},"
                + "{id:5,subclaimtype:'3',newlistingid:60,superlistingid:50,parentlisting:{ref:'pmct_contractlist',id:50}},"
                + "{id:6,subclaimtype:'2',newlistingid:61,superlistingid:60,qty:2,amount:100,oftax:113}]}]}]}");
        assertTrue(run(OutContractClaimBillOp.class, E, "audit", 1).done);
        // The totals gain claimamount 100 and claimoftaxamount 113: 10 + 100, 11 + 113, 1000 +
        // 100, 1130 + 113; the multi-rate bill's avgtaxrate 9 becomes lstavgtaxrate.
        has("pmct_outcontract", 7, "totalclaimamount=110,totalclaimoftaxamount=124,totalamount=1100,totaloftaxamount=1243,lstavgtaxrate=9");
        // Row '0' adds its changecount to quantity (10 + 1) and 113 to the tax-inclusive amount
        // (1130 + 113); latestamount is 1000 + 113 / 1.13 = 1100.
        has("pmct_contractlist", 51, "ischanged=true,changeqty=1,totalqty=11,chgoftaxamount=113,lstoftaxamount=1243,latestamount=1100");
        // Row '1' takes the affected count and the new tax-inclusive price; latestamount is 500 +
        // 226 / 1.13 = 700.
        has("pmct_contractlist", 52, "chgeffectqty=2,curtaxprice=12,chgoftaxamount=226,latestamount=700");
        // The parent sums its children's changes, 113 + 226 = 339, and 339 without the 13% tax is
        // 300.
        has("pmct_contractlist", 50, "chgoftaxamount=339,lstoftaxamount=339,latestamount=300");
        // New listing 60 sits at level 2 under 50 and is not a leaf; 61, from the row whose
        // superlistingid is 60, is a level-3 leaf that takes the card's listmodelid 40 and its own
        // oftax and qty.
        has("pmct_contractlist", 60, "isleaf=false,level=2,parent=50,contractid=7");
        has("pmct_contractlist", 61, "isleaf=true,level=3,parent=60,listingmodel=40,oftax=113,qty=2");
    }

    /**
     * Loads every record of entity whose field equals value.
     */
    private static DynamicObject[] find(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static DynamicObject[] performs() {
        return find("pmbs_budgetperform", "formid", E);
    }

    @Test
    void fourOperationsRecordBudgetPerformance() {
        // Bill currency 3 with standard currency 2 and exchange rate 7; the project's approval
        // also uses currency 2.
        store("{pmct_outcontract:[{id:7,project:{ref:'bd_project',id:9}}],pmas_pro_approval:[{id:8,pro:{ref:'bd_project',id:9},"
                + "currencyfield:{id:2}}],pmct_outclaimbill:[{id:1,billno:'Q1'," + C + ",claimoftaxamount:113,budgetitem:{id:5},"
                + "currency:{id:3},stdcurrency:{id:2},exchangerate:7,kapianentry:[]}]}");
        run(OutContractClaimBillOp.class, E, "submit", 1);
        assertEquals(1, performs().length);
        has("pmbs_budgetperform", performs()[0].getPkValue(),
                "billid=1,contractid=7,budgetitemid=5,amounttype=contract,status=B,contractamount=113,projectamount=791");
        run(OutContractClaimBillOp.class, E, "unsubmit", 1);
        // Unsubmit deletes the record instead of changing its status; audit then writes it again
        // with status C.
        assertEquals(0, performs().length);
        assertTrue(run(OutContractClaimBillOp.class, E, "audit", 1).done);
        has("pmbs_budgetperform", performs()[0].getPkValue(), "status=C,contractamount=113");
        run(OutContractClaimBillOp.class, E, "unaudit", 1);
        assertEquals(0, performs().length);
    }

    @Test
    void listedClaimBudgetsCountedListingsSignedByCard() {
        // Every row carries 100 in thisafteroftaxamount and 50 in oftax; only subclaimtype and
        // budget item vary.
        String row = "{subclaimtype:'%s',listingbudgetitem:{id:%d},thisafteroftaxamount:100,oftax:50}";
        // On this listed contract the bill-level budgetitem 4 and claimoftaxamount 999 produce no
        // record; the cards are signed '(-)', '(0)' and '(+)'.
        store("{pmct_outcontract:[{id:7,isonlist:true,project:{ref:'bd_project',id:9},multipartsettlement:false}],"
                + "pmct_outclaimbill:[{id:1,billno:'Q1'," + C + ",isneedsettle:true,claimoftaxamount:999,budgetitem:{id:4},kapianentry:["
                + "{cmptype:'(-)',entryentity:[" + String.format(row, "0", 5) + "," + String.format(row, "2", 5) + ","
                + String.format(row, "3", 5) + "," + String.format(row, "1", 6) + "]},"
                + "{cmptype:'(0)',entryentity:[" + String.format(row, "0", 6) + "]},"
                + "{cmptype:'(+)',entryentity:[" + String.format(row, "1", 6) + "]}]}]}");
        run(OutContractClaimBillOp.class, E, "submit", 1);
        DynamicObject[] p = performs();
        // One record per listing budget item, 5 and 6, and none for item 4.
        assertEquals(2, p.length);
        // The three item-5 rows of the '(-)' card count 150 between them, taken as negative; no
        // project approval is seeded, and projectamount is 0.
        has("pmbs_budgetperform", p[0].getPkValue(), "budgetitemid=5,contractamount=-150,projectamount=0");
        // Item 6's subclaimtype-1 rows in '(-)' and '(+)' cancel out, and the '(0)' card adds
        // nothing.
        has("pmbs_budgetperform", p[1].getPkValue(), "budgetitemid=6,contractamount=0");
    }

    @Test
    void auditSavesPayPlanAndFundPlanChangeAndUnauditRollsBack() {
        // Pay item 80 is the existing plan row; claim row 2 edits it to 150 and 15 percent with a
        // new plan time, while row 3 has no conplanitemid and adds 50.
        store("{pmct_outcontract:[{id:7,totalclaimamount:10}],pmbs_contractpayitem:[{id:80," + C + ",payamountoftax:100,paypercent:10,"
                + "planpaytime:'2024-01-01'}],pmct_outclaimbill:[{id:1,billno:'Q1'," + C + ",claimamount:5,kapianentry:[],claimpayplanentry:["
                + "{id:2,conplanitemid:80,payamountoftax:150,paypercent:15,planpaytime:'2024-03-01'},{id:3,payamountoftax:50,paypercent:5}]}]}");
        assertTrue(run(OutContractClaimBillOp.class, E, "audit", 1).done);
        // The total stays 10 although the bill claims 5; unlike the first test, this bill has no
        // isneedsettle.
        has("pmct_outcontract", 7, "totalclaimamount=10");
        DynamicObject[] change = find("pmct_fundplanchange", "sourcebillid", 1);
        assertEquals(1, change.length);
        has(change[0], "contract=7,changetype=claim");
        // The fund plan change keeps the old and new amount and plan time for each edited pay
        // item.
        has(change[0].getDynamicObjectCollection("entryentity").get(0),
                "payitem=80,isadded=false,oldpayamountoftax=100,newpayamountoftax=150,oldplanpaytime=2024-01-01,newplanpaytime=2024-03-01");
        has(change[0].getDynamicObjectCollection("entryentity").get(1), "isadded=true,newpayamountoftax=50");
        // The edited pay item keeps its previous 100 and 10 in lastpayamountoftax and
        // lastpaypercent.
        has("pmbs_contractpayitem", 80, "payamountoftax=150,paypercent=15,lastpayamountoftax=100,lastpaypercent=10");
        DynamicObject[] added = find("pmbs_contractpayitem", "autogenerated", "1");
        assertEquals(1, added.length);
        has(added[0], "contract=7,payamountoftax=50,sourcebillid=1,sourcebillformid=pmct_outclaimbill");
        assertTrue(run(OutContractClaimBillOp.class, E, "unaudit", 1).done);
        // Unaudit deletes the generated pay item and restores pay item 80's amount, percent and
        // plan time.
        assertEquals(0, find("pmbs_contractpayitem", "autogenerated", "1").length);
        has("pmbs_contractpayitem", 80, "payamountoftax=100,paypercent=10,planpaytime=2024-01-01");
    }

    /**
     * apply and settle are the contract type's control codes for payment applications and
     * settlements, and status is the contract status number; the contract already has 300 applied
     * and 300 settled, and the claim has primaryoftaxamount 150 and afteroftaxamount 250.
     */
    private static void checked(String apply, String settle, String status) {
        store("{pmct_conttype:[{id:5,ammountcontrolapply:'" + apply + "',ammountcontrolsettle:'" + settle + "'}],pmct_outcontract:[{id:7,"
                + "billname:'C7',contracttype:{ref:'pmct_conttype',id:5},contractstatus:{number:'" + status + "'},"
                + "totalapplyoftaxamount:300,totalsettleoftaxamount:300}],pmct_paymentapply:[{id:20,billstatus:'C',entryentity:["
                + "{entrycontract:{ref:'pmct_outcontract',id:7},applyoftaxamount:200}]}],pmct_outcontract_settle:[{id:21,billstatus:'B',"
                + C + ",settleoftaxamount:200}],pmct_outclaimbill:[{id:1,billno:'Q1'," + C
                + ",isneedsettle:true,primaryoftaxamount:150,afteroftaxamount:250,kapianentry:[]}]}");
    }

    /**
     * Runs the operation on bill 1 and expects it not done, with every text present; a failure
     * lists all messages.
     */
    private static void says(String key, String... texts) {
        OperationRunner.Result r = run(OutContractClaimBillOp.class, E, key, 1);
        assertEquals(false, r.done);
        for (String text : texts) {
            assertTrue(said(r, text), text + " in " + r.messages);
        }
    }

    @Test
    void unauditAndSubmitCheckAmountsAndClosedContract() {
        String total = "超出含税合同总金额";
        String latest = "[%s] Q1: 最新合同含税总金额不能小于合同累计%s金额";
        // Control '2' makes a check an error and '1' a warning, so swapping the codes swaps which
        // message is which.
        checked("2", "1", "running");
        says("unaudit", "[Error] Q1: 该操作会导致合同的累计应付含税金额" + total + "。", "[Warning] Q1: 该操作会导致合同的累计结算含税金额" + total + "，是否继续？");
        // On submit, afteroftaxamount 250 is below the 300 accumulated for payment applications
        // and for settlements.
        says("submit", String.format(latest, "Error", "付款申请") + "。", String.format(latest, "Warning", "结算") + "，是否继续？");
        checked("1", "2", "running");
        says("unaudit", "[Warning] Q1: 该操作会导致合同的累计应付含税金额" + total + "，是否继续？", "[Error] Q1: 该操作会导致合同的累计结算含税金额" + total + "。");
        says("submit", String.format(latest, "Warning", "付款申请") + "，是否继续？", String.format(latest, "Error", "结算") + "。");
        // Control '0' raises no amount message, which leaves only the closed-contract error on
        // submit and audit.
        checked("0", "0", "closed");
        says("submit", "[Error] Q1: 合同“C7”已结算终结，不能执行此操作。");
        says("audit", "[Error] Q1: 合同“C7”已结算终结，不能执行此操作。");
        // Unaudit is not blocked by the closed contract.
        assertTrue(run(OutContractClaimBillOp.class, E, "unaudit", 1).done);
    }
}
