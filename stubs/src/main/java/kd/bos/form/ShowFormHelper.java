// Stand-in for the host platform's show helper: a list parameter for an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(entity);
        param.setLookUp(isLookUp);
        return param;
    }
}
