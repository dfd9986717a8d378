// Stand-in for the host platform's bill view: a form view over a record of the bill's entity.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
}
