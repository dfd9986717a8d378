/*
 * Tests the gap analysis detail list opened with the section codes "0D-1M_1M-3M": its bill type
 * F7, the naming of sections in the compare items and in list rows, and the links that open source
 * bills, forecast data and draft data or refuse to. Each test starts from an emptied Store holding
 * two entity objects and an open list view. rows() depends on that view, so it may only run after
 * setUp.
 */
package kd.tmc.mrm.formplugin.rateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GapAnalysisDetailListTest {
    private ListView view;
    private long loan;

    /**
     * Arguments alternate field name and value, so an odd count fails at kv[i + 1]. Gives the
     * stored primary key, not the object.
     */
    private static Object save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(obj).getPkValue();
    }

    /** A detail record with one row per (datatype, srcdraftdataid, section); the list shows it. */
    private List<DynamicObject> rows(Object... rows) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail");
        // Arguments come in triples of datatype, srcdraftdataid and section, one entry row per
        // triple.
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = detail.getDynamicObjectCollection("entryentity").addNew();
            row.set("datatype", rows[i]);
            row.set("srcdraftdataid", rows[i + 1]);
            row.set("section", rows[i + 2]);
        }
        Store.save(detail);
        // The list reads from Store, so the record saved just above is what it shows. The tests
        // address the rows by position, in the order they were given.
        return view.getListData();
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        // The id is kept because the bill type F7 should offer loanbill only. paybill is saved as
        // the entity object it has to leave out.
        loan = (Long) save("bos_entityobject", "number", "loanbill");
        save("bos_entityobject", "number", "paybill");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("mrm_gap_analysis_detail");
        // titleStr holds section codes joined by underscores. The list should show them as names
        // such as "0天-1个月".
        param.setCustomParam("titleStr", "0D-1M_1M-3M");
        view = (ListView) FormView.open(param);
    }

    private String shown() {
        // Takes the last shown form as "formId:pkId", so each check after a click sees only the
        // form that click opened.
        BillShowParameter p = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        return p.getFormId() + ":" + p.getPkId();
    }

    @Test
    void filtersNameSectionsAndLinksOpenSourcesAndDrafts() {
        // Loads the entity objects through the F7's own filters and expects loanbill's id alone.
        QFilter[] f7 = view.openFilterF7("filtercontainerap", "bizbilltype").getQfilters().toArray(new QFilter[0]);
        assertEquals(List.of(loan), Stream.of(BusinessDataServiceHelper.load("bos_entityobject", "id", f7)).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("[0天-1个月, 1个月-3个月]", view.getCompareItems("section").stream().map(i -> i.getName().toString()).collect(Collectors.toList()).toString());
        // A draft row of bill type loanbill with source id 501, so its bizbillno link should open
        // loanbill:501.
        Object draft = save("mrm_rate_draft_data", "billtype", loan, "sourcebillid", 501L);
        // A "future" row uses its srcdraftdataid 77 directly as the key of the forecast data it
        // opens.
        List<DynamicObject> list = rows("draft", draft, "0D-1M", "future", 77L, "1M-3M");
        assertEquals("0天-1个月,1个月-3个月", list.get(0).getString("section") + "," + list.get(1).getString("section"));
        view.hyperLinkClick("bizbillno", list.get(0));
        assertEquals("loanbill:501", shown());
        view.hyperLinkClick("bizbillno", list.get(1));
        assertEquals("fbd_predict_biz_data:77", shown());
        view.hyperLinkClick("viewdraftdata", list.get(0));
        assertEquals("mrm_rate_draft_data:" + draft, shown());
    }

    @Test
    void manualImportedAndVanishedRowsAreRefused() {
        // Draft data entered by hand or by import has no business source bill, so both rows must
        // refuse the bizbillno link.
        Object manual = save("mrm_rate_draft_data", "bizdatasource", "manual");
        Object imported = save("mrm_rate_draft_data", "bizdatasource", "import");
        List<DynamicObject> list = rows("draft", manual, "0D-1M", "draft", imported, "0D-1M");
        for (DynamicObject row : list) {
            assertEquals("手工新增或数据导入的业务明细，不支持查看业务源单。",
                    assertThrows(KDBizException.class, () -> view.hyperLinkClick("bizbillno", row)).getMessage());
        }
        // Deleting the detail record after the list was read leaves list.get(0) stale. Both links
        // must then ask for a refresh.
        Store.delete("mrm_gap_analysis_detail", list.get(0).get("id"));
        for (String link : new String[]{"bizbillno", "viewdraftdata"}) {
            assertEquals("列表数据已发生变化，请先刷新列表，再进行操作。",
                    assertThrows(KDBizException.class, () -> view.hyperLinkClick(link, list.get(0))).getMessage());
        }
        // None of the refused clicks may have opened a form.
        assertEquals(0, view.getShownForms().size());
    }
}
