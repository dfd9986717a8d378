/*
 * Tests the sensitivity analysis detail list opened under an unsaved sensitivity form. The
 * parent's scenariotype decides the columns: under "1" the before and after amount columns are
 * dropped, under "2" they are kept. It also checks the section name in list rows and the draft
 * link for a forecast row.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SensitivityAnalysisDetailListTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    private static ListView open(String scenarioType) {
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("mrm_exrate_sensitivity");
        FormView parent = FormView.open(parentParam);
        // scenariotype is set on the parent before the list opens, because the columns are
        // expected to follow it at opening.
        parent.getModel().setValue("scenariotype", scenarioType);
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("mrm_sens_analysis_detail");
        param.setCustomParam("titleStr", "0D-1M_1M-3M");
        return (ListView) FormView.open(param, parent);
    }

    private static List<String> columns(ListView view) {
        return view.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    void dropsAmountColumnsUnderScenarioTypeOneAndNamesSectionsAndOpensDrafts() {
        ListView view = open("1");
        assertFalse(columns(view).contains("beforeamount") || columns(view).contains("afteramount"));
        // Each open() builds its own parent, so this list sees type "2" while the first view keeps
        // type "1".
        assertTrue(columns(open("2")).containsAll(List.of("beforeamount", "afteramount")));
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_sens_analysis_detail");
        DynamicObject row = detail.getDynamicObjectCollection("entryentity").addNew();
        row.set("datatype", "future");
        row.set("srcdraftdataid", 77L);
        row.set("section", "1M-3M");
        Store.save(detail);
        // The view was opened before the record was saved, yet its list data reads Store and
        // returns that record.
        DynamicObject listed = view.getListData().get(0);
        assertEquals("1个月-3个月", listed.getString("section"));
        view.hyperLinkClick("viewdraftdata", listed);
        // A "future" row's draft link opens the forecast business data.
        assertEquals("fbd_predict_biz_data", view.getShownForms().get(0).getFormId());
    }
}
