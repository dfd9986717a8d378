/*
 * Form tests for the data source bill: picking a source bill fills the name, and an inner business
 * source type makes the three source fields required, which save validation then enforces.
 */
package kd.tmc.mrm.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataSourceEditTest {
    private FormView view;

    @BeforeEach
    void open() {
        // Empties the in-memory store so each test opens the form on no data.
        Store.clear();
        BillShowParameter param = new BillShowParameter();
        param.setFormId("mrm_draft_datasource");
        view = FormView.open(param);
    }

    private boolean mustInput(String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    void pickingSourceBillCopiesItsNameAndClearingKeepsIt() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("name", "付款单");
        Store.save(bill);
        view.pickF7("sourcebill", bill.getPkValue(), -1);
        assertEquals("付款单", view.getModel().getValue("name"));
        // Clearing the picked bill keeps the copied name instead of blanking it.
        view.getModel().setValue("sourcebill", null);
        assertEquals("付款单", view.getModel().getValue("name"));
    }

    @Test
    void innerSourceMakesSourceFieldsMustInputAndSaveFailsWithoutThem() {
        assertFalse(mustInput("sourcebill"));
        view.getModel().setValue("number", "DS1");
        view.getModel().setValue("bizsrctype", "inner");
        assertTrue(mustInput("bizapp") && mustInput("sourcebill") && mustInput("sourceentity"));
        OperationResult result = view.invokeOperation("save");
        assertFalse(result.isSuccess());
        // One validation message per required source field left empty: business app, source bill
        // and source entity.
        assertEquals(3, result.getAllErrorOrValidateInfo().size());
        view.getModel().setValue("bizsrctype", "outer");
        // Switching to outer drops the requirement, so the same form with only a number now saves.
        assertFalse(mustInput("bizapp") || mustInput("sourcebill") || mustInput("sourceentity"));
        assertTrue(view.invokeOperation("save").isSuccess());
    }
}
