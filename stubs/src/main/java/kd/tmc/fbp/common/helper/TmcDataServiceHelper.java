// Stand-in for the shared treasury module's data helper: loads records through the host's services.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }
}
