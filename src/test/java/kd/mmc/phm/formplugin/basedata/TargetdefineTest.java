/*
 * Drives the target definition forms for single targets (addtype 1) and composite targets (addtype
 * 2) through the test shell. The single-target test links an eigenvalue to data tables through
 * relation rows, then follows the table choice, checked tree fields, aggregate button and formula
 * dialog down to what save stores: the formula, the bare expression and the checked fields. The
 * composite test checks that the formula dialog offers only single targets with the chosen rate
 * and the right publish flag, and that a rate change asks before clearing the formula; the last
 * test covers the abnormal-data rule dialog and its stored rows.
 */
package kd.mmc.phm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class TargetdefineTest extends HostTest {

    /**
     * Lets JSON in commands be written with single quotes; every quote becomes a double quote, so
     * a value cannot hold an apostrophe.
     */
    private static String q(String command) {
        return command.replace('\'', '"');
    }

    private static DynamicObject saved(String number) {
        return QueryServiceHelper.queryOne("phm_targetdefine", "formual,oldformual,dimension_tag,dataunusualcondition,dataunusualrules_tag",
                new kd.bos.orm.query.QFilter("number", "=", number).toArray());
    }

    @Test
    void singleTargetOffersTheEigenvaluesTablesAndKeepsCheckedFieldsAndFormula() {
        run(q("data phm_datatable {'id':201,'number':'T1','entryentity':[{'fieldname':'f1','fielddescription':'Speed'},"
                + "{'fieldname':'f2','fielddescription':'Load'},{'fieldname':'f3','fielddescription':'Temp'}]}"),
            q("data phm_datatable {'id':202,'number':'T2','entryentity':[{'fieldname':'g1','fielddescription':'Count'}]}"),
            q("data phm_datatable {'id':203,'number':'T3'}"),
            q("data phm_eigenvalue {'id':101,'number':'E1','entryentity':[{'id':1011},{'id':1012}]}"),
            q("data phm_eigenvalue_releation {'eigenvalueentryid':1011,'datatable':'T1'}"),
            q("data phm_eigenvalue_releation {'eigenvalueentryid':1012,'datatable':'T2'}"),
            q("data phm_eigenvalue_releation {'eigenvalueentryid':9,'datatable':'T3'}"),
            "open phm_targetdefine list", "op new", "set number K1");
        // E1's two entries relate to T1 and T2; T3's relation uses entry id 9, outside E1, so only
        // T1 and T2 are offered.
        assertEquals("combo items of table: T1=T1, T2=T2", run("set eigenvalue E1"));
        // Choosing T1 rebuilds the tree: root -1 for the eigenvalue, T1 under it as 0, and each
        // field keyed as name plus description.
        assertEquals("nodes cleared of dimensiontree\nnodes of dimensiontree: -1=特征值 [0=T1 [f1 Speed=f1 Speed, f2 Load=f2 Load, f3 Temp=f3 Temp]]", run("set table T1"));
        String dialog = run("check dimensiontree f1 Speed", "check dimensiontree f2 Load", "click sum", "click formual");
        // Even with only f1 and f2 checked, the formula dialog lists the unchecked f3 among its
        // fields.
        assertTrue(dialog.contains("form opened: botp_formula (Modal)") && dialog.contains("\"id\":\"f3 Temp\""), dialog);
        // The expression the dialog returns is wrapped in the chosen aggregate; replaceAll keeps
        // only the last line sent.
        assertEquals("success: 保存成功", run(q("close {'expression':'f1+f2'}"), "op save").replaceAll("(?s).*\n", ""));
        DynamicObject target = saved("K1");
        assertEquals("sum(f1+f2)", target.getString("formual"));
        assertEquals("f1+f2", target.getString("oldformual"));
        // Save stores sum(f1+f2) as the formula, the bare expression in oldformual and the checked
        // fields as a Base64-serialized list.
        assertEquals(Arrays.asList("f1 Speed", "f2 Load"), SerializationUtils.deSerializeFromBase64(target.getString("dimension_tag")));
        run("click ride", "click leftbracket");
        // The operator and bracket buttons append their symbols to the formula text.
        assertEquals("sum(f1+f2)*(", Host.top().getModel().getValue("formual"));
        run("click formual", q("close {'expression':'f3'}"));
        // A new dialog result replaces the whole formula, dropping the appended *( and wrapping f3
        // in sum again.
        assertEquals("sum(f3)", Host.top().getModel().getValue("formual"));
    }

    @Test
    void compositeTargetUsesPublishedSingleTargetsOfItsRateAndClearsTheFormulaOnlyWhenARateChangeIsConfirmed() {
        // S3 differs from S1 mainly in its publish flag, and S2 only in its rate; rates are
        // comma-wrapped codes such as ,M,Q,.
        run(q("data phm_targetdefine {'number':'S1','name':'Speed avg','addtype':'1','publish':'B','checkrate':',M,Q,'}"),
            q("data phm_targetdefine {'number':'S2','name':'Load max','addtype':'1','publish':'B','checkrate':',Y,'}"),
            q("data phm_targetdefine {'number':'S3','name':'Draft','addtype':'1','publish':'A','checkrate':',M,'}"),
            q("data phm_targetdefine {'number':'C0','name':'Old','addtype':'2'}"));
        String list = run("open phm_targetdefine list addtype=\"2\"");
        // The list filtered to addtype 2 shows the composite C0 and none of the single targets.
        assertTrue(list.contains("number=C0") && !list.contains("number=S1"), list);
        String bill = run("op new");
        assertTrue(bill.startsWith("form opened: phm_targetdefine \"复合指标定义\" (MainNewTabPage) {addtype=2}")
                && bill.endsWith("hidden: eigenvalue, table, dimflex, signflex"), bill);
        // The formula dialog needs a rate chosen first.
        assertEquals("tip: 请先选择考核频率。", run("click formual"));
        String dialog = run("set checkrate ,M,", "click formual");
        // With rate ,M, the dialog offers S1, whose rates include M, but not S2 with only ,Y, and
        // not S3.
        assertTrue(dialog.contains("\"text\":\"Speed avg\"") && !dialog.contains("Load max") && !dialog.contains("Draft"), dialog);
        run(q("close {'expression':'S1*2'}"));
        // Changing the rate once a formula exists asks before clearing.
        assertEquals("confirm: 变化考核频率将会清空公式，请确认? (OKCancel)", run("set checkrate ,Y,"));
        String kept = run("confirm no", "show");
        // Answering no keeps both the old rate ,M, and the formula S1*2.
        assertTrue(kept.contains("\"checkrate\":\",M,\"") && kept.contains("\"formual\":\"S1*2\""), kept);
        String cleared = run("set checkrate ,Y,", "confirm yes", "show");
        // Answering yes sets the new rate and nulls the formula and both of its stored forms.
        assertTrue(cleared.contains("\"checkrate\":\",Y,\"") && cleared.contains("\"formual\":null,\"oldformual\":null,\"oldformual_tag\":null"), cleared);
    }

    @Test
    void abnormalDataRuleKeepsTheDialogsRowsUntilTheDialogReturnsNothing() {
        run("open phm_targetdefine addtype=\"2\"", "set number K2", "set dataunusualrule 1");
        // The first opening passes the rule and a null savedata, since no rows are stored yet.
        assertEquals("form opened: phm_dataunusualrule (Modal) {rule=1, savedata=null}", run("click dataunusualcondition"));
        run(q("close {'1':{'showValue':'>10'},'2':{'showValue':'<2'}}"), "op save");
        DynamicObject target = saved("K2");
        // The condition text shows a fixed prefix, the first row's value and "...", while all rows
        // are stored serialized.
        assertEquals("特征值大小>10...", target.getString("dataunusualcondition"));
        Map<String, Map<String, Object>> rules = SerializationUtils.deSerializeFromBase64(target.getString("dataunusualrules_tag"));
        assertEquals("<2", rules.get("2").get("showValue"));
        // Reopening now passes the stored rows instead of null.
        assertFalse(run("click dataunusualcondition").contains("savedata=null"));
        String cleared = run("close", "show");
        // Closing the dialog without data clears both the condition text and the stored rows.
        assertTrue(cleared.contains("\"dataunusualcondition\":null,\"dataunusualrules_tag\":null"), cleared);
    }
}
