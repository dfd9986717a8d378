// Example: plays the host for the data source form through the host stand-in (stubs/).
package example;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

/**
 * Two source bills are saved first, and only the first is kept, so the form has a real record to
 * pick; the printouts below show how the form reacts to each step.
 */
public class DataSourceExample {
    public static void main(String[] args) {
        DynamicObject payBill = sourceBill("cas_paybill", "付款单");
        sourceBill("cas_recbill", "收款单");

        BillShowParameter param = new BillShowParameter();
        param.setFormId("mrm_draft_datasource");
        FormView view = FormView.open(param);
        view.getModel().setValue("number", "DS-001");
        // Picks the saved bill by its primary key into sourcebill, and then reads name to show
        // what the form filled in after the pick.
        view.pickF7("sourcebill", payBill.getPkValue(), -1);
        System.out.println("name after picking the source bill: " + view.getModel().getValue("name"));

        // Sets each business source type in turn and reads the must-input flag of the three
        // dependent fields after each change, so the output shows how the flags follow the type.
        for (String type : new String[]{"inner", "outer"}) {
            view.getModel().setValue("bizsrctype", type);
            System.out.println("bizsrctype " + type + ": bizapp/sourcebill/sourceentity must-input = "
                    + mustInput(view, "bizapp") + "/" + mustInput(view, "sourcebill") + "/" + mustInput(view, "sourceentity"));
        }

        view.getModel().setValue("bizsrctype", "inner");
        // With the type back at inner and the source bill cleared, the save shows whether the form
        // accepts an inner source that has no source bill, and prints its error message if it does
        // not.
        view.getModel().setValue("sourcebill", null);
        OperationResult result = view.invokeOperation("save");
        System.out.println("save of an inner source without its source bill: " + (result.isSuccess() ? "saved" : "failed: " + OperationResultHelper.getErrorMsg(result)));
    }

    /**
     * Returns what Store.save gives back, whose primary key is what gets picked.
     */
    private static DynamicObject sourceBill(String number, String name) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("number", number);
        bill.set("name", name);
        return Store.save(bill);
    }

    /**
     * The cast fails with ClassCastException for a key whose control is not a FieldEdit.
     */
    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }
}
