// Stand-in for the host platform's bill show parameter: the record's pk; the bill status follows the status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return getStatus() == null ? null : BillOperationStatus.valueOf(getStatus().name());
    }
}
