/*
 * Tests the subject mapping dialog opened for risk type exrate with a saved formula. Its filter
 * grid should be bound to the exrate draft data entity and restore the formula's rows. Its filter
 * F7s should offer only bill types from enabled exrate data sources and only bank accounts whose
 * createorg is a stored org.
 */
package kd.tmc.mrm.formplugin.subject;

import static kd.tmc.mrm.formplugin.subject.SubjectSystemEditTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SubjectMappingEditTest {
    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Loads the entity through the filters of the F7 opened on the grid field, giving the offered
     * ids.
     */
    private static List<Object> offered(FormView view, String entity, String field) {
        QFilter[] filters = view.openFilterF7("ffiltergrid", field).getQfilters().toArray(new QFilter[0]);
        return Stream.of(BusinessDataServiceHelper.load(entity, "id", filters)).map(DynamicObject::getPkValue).toList();
    }

    @Test
    void gridOnDraftEntityWithConditionAndFilteredF7s() {
        DynamicObject pay = saved("bos_entityobject", "number", "pay");
        // Of three data sources, only pay is both of exrate type and not disabled, so it alone
        // should be offered. rec is disabled by enable "0", and loan has rate type.
        saved("mrm_draft_datasource", "type", "exrate", "sourcebill", pay);
        saved("mrm_draft_datasource", "type", "exrate", "enable", "0", "sourcebill", saved("bos_entityobject", "number", "rec"));
        saved("mrm_draft_datasource", "type", "rate", "sourcebill", saved("bos_entityobject", "number", "loan"));
        // An account created by a stored org is offered; the one with createorg -1 is not.
        DynamicObject acct = saved("bd_accountbanks", "createorg", saved("bos_org").getPkValue());
        saved("bd_accountbanks", "createorg", -1L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mrm_subject_map");
        p.setCustomParam("risktype", "exrate");
        // The formula JSON holds one filter row on billtype.name, which the grid must show again.
        p.setCustomParam("formula", "{\"filterRow\":[{\"fieldName\":\"billtype.name\"}]}");
        FormView view = FormView.open(p);
        FilterGrid grid = view.getControl("ffiltergrid");
        assertEquals("mrm_exrate_draft_data", grid.getEntityNumber());
        assertEquals("billtype.name", grid.getValue().getFilterRow().get(0).getFieldName());
        assertEquals(List.of(pay.getPkValue()), offered(view, "bos_entityobject", "billtype.name"));
        assertEquals(List.of(acct.getPkValue()), offered(view, "bd_accountbanks", "bankaccount.number"));
    }
}
