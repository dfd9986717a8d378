/*
 * Tests the subject system edit form and list: view-only opening when referenced, renumbering of
 * tree rows after entry changes, exclusion of used subjects from the F7, the mapping dialog and
 * mapping_tag, rebuilding the map text when loading, the panel shown for old systems, and copying.
 * system() builds a stored tree from parent indexes. saved() stores any entity and is shared with
 * SubjectMappingEditTest.
 */
package kd.tmc.mrm.formplugin.subject;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SubjectSystemEditTest {
    private static final String E = "subjecttreeentry";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    // row i is a child of row parents[i] (-1: top level)
    static DynamicObject system(String risktype, int... parents) {
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("mrm_subject_system");
        sys.set("risktype", risktype);
        DynamicObjectCollection rows = sys.getDynamicObjectCollection(E);
        for (int p : parents) {
            DynamicObject row = rows.addNew();
            // Ids are assigned before saving so that later rows can refer to them in pid. Top rows
            // get pid 0.
            row.set("id", Store.genId());
            row.set("pid", p < 0 ? 0L : rows.get(p).get("id"));
            row.set("isleaf", true);
            if (p >= 0) {
                // A row that gains a child stops being a leaf. Rows without children keep isleaf
                // true.
                rows.get(p).set("isleaf", false);
            }
        }
        return Store.save(sys);
    }

    private static FormView open(DynamicObject sys) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("mrm_subject_system");
        // A null system opens a new, unsaved one.
        p.setPkId(sys == null ? null : sys.getPkValue());
        return FormView.open(p);
    }

    /**
     * Arguments alternate field name and value; gives the stored object.
     */
    static DynamicObject saved(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return Store.save(obj);
    }

    /**
     * One field of every tree row, joined with commas in row order, so an empty field shows as
     * nothing between commas.
     */
    private static String col(FormView view, String field) {
        return view.getModel().getEntryEntity(E).stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    void referencedSystemOpensForViewWithTip() {
        DynamicObject sys = system("exrate", -1, 0);
        // Being referenced by a gap analysis bill should force view status, show the tip and hide
        // the panel.
        saved("mrm_gap_analysis", "subjectsystem", sys);
        FormView view = open(sys);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(List.of("该风险分析科目体系已被“利率敞口分析”引用，不允许修改。"), view.getTips());
        assertFalse(view.isVisible("flex_dcepinfo"));
    }

    @Test
    void entryChangesRenumberAndF7LeavesOutUsedSubjects() {
        FormView view = open(system("exrate", -1, 0, 0, -1, 3));
        // newentry adds a top row, and all rows are renumbered. The five rows become 1, 1.1, 1.2,
        // 2, 2.1 and the new row is 3. The level is the depth.
        view.invokeOperation("newentry");
        assertEquals("1,1.1,1.2,2,2.1,3", col(view, "ordernum"));
        assertEquals("1,2,2,1,2,1", col(view, "level"));
        assertEquals("false,true,true,false,true,true", col(view, "isleaf"));
        view.rowClick(E, 4);
        // With row 4 (2.1) selected, insertentry adds the sibling 2.2 right after it.
        view.invokeOperation("insertentry");
        assertEquals("1,1.1,1.2,2,2.1,2.2,3", col(view, "ordernum"));
        ((EntryGrid) view.getControl(E)).selectRows(new int[]{0}, 0);
        // Deleting row 0 also removes its two children. From 7 rows, 4 remain and are renumbered
        // 1, 1.1, 1.2, 2.
        view.itemClick("advcontoolbarap", "delentry");
        assertEquals("1,1.1,1.2,2", col(view, "ordernum"));
        DynamicObject s1 = saved("mrm_subject", "number", "S1");
        DynamicObject s2 = saved("mrm_subject", "number", "S2");
        view.getModel().setValue("pid", view.getModel().getEntryRowEntity(E, 0).get("id"), 3);
        // Row 3 was moved under row 0 through pid. The renumbering is expected only after the
        // subject is picked, making it 1.3 and a leaf.
        view.pickF7("subject", s1.getPkValue(), 3);
        assertEquals("1,1.1,1.2,1.3", col(view, "ordernum"));
        assertEquals("false,true,true,true", col(view, "isleaf"));
        // S1 is used on row 3, so the F7 on row 0 offers only S2.
        assertEquals(List.of(s2.getPkValue()), FormView.lookUp(view.openF7("subject", 0)).stream().map(DynamicObject::getPkValue).toList());
    }

    @Test
    void refreshTreeNumbersDeeperTree() {
        // Tree of depth 3: parents (-1, 0, 1, 1, 0, -1, 5, 6) plus the new top row number as 1,
        // 1.1, 1.1.1, 1.1.2, 1.2, 2, 2.1, 2.1.1, 3.
        FormView view = open(system("exrate", -1, 0, 1, 1, 0, -1, 5, 6));
        view.invokeOperation("newentry");
        assertEquals("1,1.1,1.1.1,1.1.2,1.2,2,2.1,2.1.1,3", col(view, "ordernum"));
        assertEquals("1,2,3,3,2,1,2,3,1", col(view, "level"));
    }

    @Test
    void mapOpensDialogOnLeafAndStoresCondition() {
        FormView view = open(system("exrate", -1, 0));
        EntryGrid grid = view.getControl(E);
        // map opens nothing with no row selected or on a parent row. Only a leaf row may be
        // mapped.
        view.click("map");
        grid.selectRows(new int[]{0}, 0);
        view.click("map");
        assertTrue(view.getShownForms().isEmpty());
        grid.selectRows(new int[]{1}, 1);
        view.click("map");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("mrm_subject_map", shown.getFormId());
        // The dialog receives the tree nodes as JSON that includes the billtype field.
        assertTrue(((String) shown.getCustomParam("treenodes")).contains("\"billtype\""));
        String json = "{\"exprDesc\":\"单据类型 = 付款单\",\"filterCondition\":{}}";
        // The returned JSON is kept whole in mapping_tag, and its exprDesc becomes the map text.
        view.returnData(shown, json);
        assertEquals(json, view.getModel().getValue("mapping_tag", 1));
        assertEquals("单据类型 = 付款单", view.getModel().getValue("map", 1));
        // Clearing the map text clears mapping_tag as well.
        view.getModel().setValue("map", "", 1);
        assertNull(view.getModel().getValue("mapping_tag", 1));
        // Clearing the risk type empties the tree, and map then asks for a risk type first.
        view.getModel().setValue("risktype", null);
        assertTrue(view.getModel().getEntryEntity(E).isEmpty());
        view.click("map");
        assertEquals(List.of("请先选择“风险类型”。"), view.getTips());
    }

    @Test
    void loadingRebuildsMapFromMappingTag() {
        DynamicObject sys = system("exrate", -1, 0, 0);
        DynamicObjectCollection rows = sys.getDynamicObjectCollection(E);
        // Row 1's tag lists base data values, shown as the names of the matching object types. Row
        // 2's tag shows its exprDesc. Row 0 has no tag and shows empty.
        rows.get(1).set("mapping_tag", "{\"filterRow\":[{\"baseDataIds\":[{\"value\":\"pay\"},{\"value\":\"rec\"}]}]}");
        rows.get(2).set("mapping_tag", "{\"exprDesc\":\"金额 > 0\"}");
        Store.save(sys);
        // The object types are saved after the system but before it opens, because the names are
        // looked up when loading.
        saved("bos_objecttype", "number", "pay", "name", "付款单");
        saved("bos_objecttype", "number", "rec", "name", "收款单");
        assertEquals(",付款单,收款单,金额 > 0", col(open(sys), "map"));
    }

    @Test
    void topRowsExpandedAndDcepPanelForSavedOldSystem() {
        FormView view = open(system("exrate", -1, 0, -1, 2));
        // Only the top rows 0 and 2 start expanded.
        assertArrayEquals(new int[]{0, 2}, ((TreeEntryGrid) view.getControl(E)).getExpandedRows());
        // A saved system with no mapping_tag (an old one) shows the panel until hide is clicked. A
        // new system never shows it.
        assertTrue(view.isVisible("flex_dcepinfo"));
        view.click("hide");
        assertFalse(view.isVisible("flex_dcepinfo"));
        assertFalse(open(null).isVisible("flex_dcepinfo"));
    }

    @Test
    void copyRefusedForOneOldSystemOnly() {
        DynamicObject old = system("exrate", -1, 0);
        DynamicObject mapped = system("exrate", -1, 0);
        // The tag "{}" is not empty, which is enough to make the system new.
        mapped.getDynamicObjectCollection(E).get(1).set("mapping_tag", "{}");
        Store.save(mapped);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("mrm_subject_system");
        ListView list = (ListView) FormView.open(p);
        list.select(old.getPkValue());
        // Copying a single old system is refused with one tip.
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals(1, list.getTips().size());
        list.select(mapped.getPkValue());
        assertTrue(list.invokeOperation("copy").isSuccess());
        FormView copy = FormView.open(list.getShownForms().get(0));
        assertEquals("false,true", col(copy, "isleaf"));
        assertTrue(copy.invokeOperation("save").isSuccess());
        DynamicObjectCollection rows = Store.get("mrm_subject_system", copy.getModel().getValue("id")).getDynamicObjectCollection(E);
        // The copy gets fresh row ids, and its child's pid points to the copied parent, not the
        // original.
        assertNotEquals(mapped.getDynamicObjectCollection(E).get(0).get("id"), rows.get(0).get("id"));
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pid"));
        list.select(old.getPkValue(), mapped.getPkValue());
        assertTrue(list.invokeOperation("copy").isSuccess());
        // With both systems selected the copy succeeds and shows two more forms, one per system.
        assertEquals(3, list.getShownForms().size());
    }
}
