// Stand-in for the shared treasury module's bill plug-in base.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
