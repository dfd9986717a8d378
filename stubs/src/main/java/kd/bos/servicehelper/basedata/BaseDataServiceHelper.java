// Stand-in for the host platform's base data service: an org's base currency is bos_org.basecurrency; base data belongs to its createorg.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = Store.get("bos_org", orgId);
        Object currency = org == null ? null : org.get("basecurrency");
        if (currency != null) {
            info.put("baseCurrencyID", currency instanceof DynamicObject ? ((DynamicObject) currency).getLong("id") : Long.valueOf(currency.toString()));
        }
        return info;
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSub) {
        return new QFilter("createorg", "in", orgIds);
    }
}
