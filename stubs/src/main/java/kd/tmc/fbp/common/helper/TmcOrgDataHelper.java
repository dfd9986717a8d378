// Stand-in for the shared treasury module's permission helper: the one user is authorised for every bos_org record.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.Store;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgIdList(long userId, String appId, String entity, String permItem) {
        return Store.all("bos_org").stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
