/*
 * Form tests for the exchange-rate draft configuration, whose entry rows each pair a data source
 * with a conversion rule. They cover rule names refreshed on load, disabled rules cleared on save,
 * the draft preview, the rule picker and designer, the confirm that keeps one configuration
 * enabled, and the data source F7 filter. All data lives in the in-memory store, emptied before
 * each test, with a cas_paybill entity object made up front.
 */
package kd.tmc.mrm.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ExRateDraftConfigEditTest {
    private static final String CFG = "mrm_exrate_draft_cfg";
    private DynamicObject payBill;

    @BeforeEach
    void clear() {
        Store.clear();
        payBill = record("bos_entityobject", "number", "cas_paybill");
    }

    /**
     * Takes alternating field names and values, so kv needs an even length; returns the stored
     * object.
     */
    private static DynamicObject record(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(obj);
    }

    private static DynamicObject source(String type, String bizSrcType, DynamicObject bill, DynamicObject entity) {
        return record("mrm_draft_datasource", "type", type, "bizsrctype", bizSrcType, "sourcebill", bill, "sourceentity", entity);
    }

    /**
     * Returns the stored rule's id as a string, the form a row keeps in ruleid.
     */
    private static String rule(String name, boolean enabled, String mappings) {
        return record("botp_convertrule", "name", name, "enabled", enabled, "mappings", mappings).getString("id");
    }

    private static FormView open(Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(CFG);
        param.setPkId(pk);
        return FormView.open(param);
    }

    /**
     * Sets the placeholder rule text only when a rule id is given, so a null rule leaves both
     * fields empty.
     */
    private static void addRow(FormView view, DynamicObject source, String ruleId) {
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("sourcebill", source, row);
        view.getModel().setValue("ruletext", ruleId == null ? null : "规则", row);
        view.getModel().setValue("ruleid", ruleId, row);
    }

    /**
     * The most recently shown form, which the last operation opened.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void loadRefillsRuleTextUnchanged() {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject(CFG);
        DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
        row.set("ruleid", rule("新名称", true, "{}"));
        row.set("ruletext", "旧名称");
        DynamicObject gone = cfg.getDynamicObjectCollection("entryentity").addNew();
        gone.set("ruleid", "RULE-GONE");
        gone.set("ruletext", "已删除");
        FormView view = open(Store.save(cfg).getPkValue());
        // Row 0's stored text is replaced with the rule's current name; row 1's rule does not
        // exist, so its stored text stays.
        assertEquals("新名称", view.getModel().getValue("ruletext", 0));
        assertEquals("已删除", view.getModel().getValue("ruletext", 1));
        // The refresh on load does not mark the model as changed.
        assertFalse(view.getModel().isDataChanged());
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving keeps the id of the missing rule.
        assertEquals("RULE-GONE", view.getModel().getValue("ruleid", 1));
    }

    @Test
    void saveClearsDisabledRules() {
        FormView view = open(null);
        DynamicObject ds = source("exrate", "inner", payBill, null);
        addRow(view, ds, rule("启用", true, "{}"));
        addRow(view, ds, rule("禁用", false, "{}"));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("规则", view.getModel().getValue("ruletext", 0));
        // Save clears both the id and the text of the disabled rule, while the enabled row keeps
        // its text.
        assertNull(view.getModel().getValue("ruleid", 1));
        assertNull(view.getModel().getValue("ruletext", 1));
    }

    @Test
    void draftViewOpensGeneratedDraftData() {
        String ok = rule("付款单", true, "{\"amount\":\"amt\",\"currency\":\"cur\"}");
        FormView view = open(null);
        addRow(view, source("exrate", "outer", null, null), ok);
        // The only row has an outer source and no pay bills exist yet, which gives the first tip.
        view.invokeOperation("draftview");
        DynamicObject usd = record("bd_currency", "number", "USD");
        DynamicObject p1 = record("cas_paybill", "billno", "FK1", "amt", 100, "cur", usd);
        DynamicObject p2 = record("cas_paybill", "billno", "FK2", "amt", 250, "cur", usd);
        addRow(view, source("exrate", "inner", payBill, null), ok);
        addRow(view, source("exrate", "inner", record("bos_entityobject", "number", "cas_recbill"), null), null);
        // Row 3 has a source but no rule, which gives the second tip.
        view.invokeOperation("draftview");
        // A disabled rule on row 3 gives the third tip; none of the three attempts opens a form or
        // stores a draft.
        view.getModel().setValue("ruleid", rule("停用", false, "{}"), 2);
        view.invokeOperation("draftview");
        assertEquals(List.of("来源单据中没有可生成底稿的数据。", "维度配置第3行未选择匹配规则。", "维度配置第3行的匹配规则不存在或已禁用。"),
                view.getTips());
        assertTrue(view.getShownForms().isEmpty() && Store.all("mrm_exrate_draft").isEmpty());

        view.getModel().setValue("ruleid", ok, 2);
        // With every row ruled, the preview opens a list of draft data, one row per pay bill in
        // store order. The rule's mapping sends amt to amount and cur to currency, so FK2 gives
        // 250 in USD. billtype is the pay bill's entity object, and the draft's creation date is
        // today's local midnight.
        view.invokeOperation("draftview");
        ListShowParameter list = (ListShowParameter) lastShown(view);
        List<DynamicObject> rows = FormView.lookUp(list);
        assertEquals(List.of(p1.getPkValue(), p2.getPkValue()), rows.stream().map(r -> r.get("sourcebillid")).collect(Collectors.toList()));
        DynamicObject row = rows.get(1);
        assertEquals("FK2", row.get("bizbillno"));
        assertEquals(250, row.getInt("amount"));
        assertEquals(usd.getPkValue(), row.getDynamicObject("currency").getPkValue());
        assertEquals(payBill.getPkValue(), row.getDynamicObject("billtype").getPkValue());
        assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant(),
                row.getDynamicObject("exratedraft").getDate("draftcreatedate").toInstant());
    }

    @Test
    void selectRuleReturnFillsFocusedRow() {
        FormView view = open(null);
        var m = view.getModel();
        addRow(view, null, null);
        // The only row has no data source, so the picker is refused with a tip.
        view.invokeOperation("select_rule");
        assertEquals(List.of("请先选择“数据源”。"), view.getTips());

        addRow(view, source("exrate", "inner", payBill, null), "R0");
        m.setValue("preset", true);
        // Focuses row 1 so that the picker works on it and its return lands there.
        view.rowClick("entryentity", 1);
        view.invokeOperation("select_rule");
        FormShowParameter picker = lastShown(view);
        assertEquals("mrm_ruleselect", picker.getFormId());
        // The picker gets both entity numbers from the source's bill, the fixed draft data target,
        // the row's current rule R0 and the header preset flag.
        assertEquals(Map.of("sourceEntityNumber", "cas_paybill", "sourceBotpEntityNumber", "cas_paybill",
                "targetEntityNumber", "mrm_exrate_draft_data", "ruleid", "R0", "preset", true), picker.getCustomParams());
        view.returnData(picker, Map.of("ruleid", "R1", "ruletext", "规则1"));
        assertEquals("R1", m.getValue("ruleid", 1));
        assertEquals("规则1", m.getValue("ruletext", 1));
        // Blanking the rule text also clears the rule id.
        m.setValue("ruletext", "", 1);
        assertNull(m.getValue("ruleid", 1));
        view.returnData(picker, Map.of("ruleid", "R1", "ruletext", "规则1"));
        // Picking another data source clears the row's rule id and text.
        m.setValue("sourcebill", source("exrate", "inner", payBill, null), 1);
        assertNull(m.getValue("ruleid", 1));
        assertNull(m.getValue("ruletext", 1));
    }

    @Test
    void configRuleOpensDesigner() {
        FormView view = open(null);
        addRow(view, source("exrate", "inner", payBill, record("bos_entityobject", "number", "cas_paybill_base")), "R1");
        view.invokeOperation("config_rule");
        FormShowParameter designer = lastShown(view);
        assertEquals("botp_convertrule", designer.getFormId());
        // SourceBill comes from the data source's source entity, cas_paybill_base, not from its
        // source bill.
        assertEquals("cas_paybill_base", designer.getCustomParam("SourceBill"));
        assertEquals("mrm_exrate_draft_data", designer.getCustomParam("TargetBill"));
        assertEquals("R1", designer.getCustomParam("ruleId"));
    }

    @Test
    void saveConfigDisablesOthersOnYes() {
        FormView first = open(null);
        first.getModel().setValue("number", "C1");
        first.invokeOperation("saveconfig");
        // No other enabled configuration exists yet, so no confirm is asked.
        assertTrue(first.getConfirms().isEmpty());
        record(CFG, "number", "C2", "enable", true);
        record(CFG, "number", "C3", "enable", false);

        FormView view = open(null);
        view.getModel().setValue("number", "C4");
        view.invokeOperation("saveconfig");
        // The confirm names the enabled C1 and C2 and leaves out the disabled C3.
        assertTrue(view.getConfirms().get(0).message.contains("“C1,C2”"));
        view.answerConfirm(MessageBoxResult.No);
        // Answering No saves nothing, so only C1 to C3 are stored.
        assertEquals(3, Store.all(CFG).size());
        view.answerConfirm(MessageBoxResult.Yes);
        // After Yes, C4 is stored and is the only enabled configuration.
        assertEquals(List.of("C4"), Store.all(CFG).stream().filter(c -> c.getBoolean("enable"))
                .map(c -> c.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void sourceF7Filters() {
        DynamicObject a = source("exrate", "inner", payBill, null);
        DynamicObject b = source("exrate", "", payBill, null);
        source("exrate", "outer", payBill, null);
        source("rate", "inner", payBill, null);
        FormView view = open(null);
        addRow(view, a, null);
        addRow(view, null, null);
        // Row 1 sees only b: a is already used by row 0, the outer and the rate-typed sources are
        // filtered out, and an empty business source type passes like inner.
        assertEquals(List.of(b.getPkValue()), ids(view, 1));
        // Row 0 still sees its own source a.
        assertEquals(List.of(a.getPkValue(), b.getPkValue()), ids(view, 0));
    }

    private static List<Object> ids(FormView view, int row) {
        return FormView.lookUp(view.openF7("sourcebill", row)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
