package kd.tmc.mrm.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 组织权限帮助类
 */
public class OrgHelper {
    /**
     * The chosen orgs, else the orgs under the org view, else all, of those the user may see;
     * null when nothing restricts.
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String orgFunc, String appId, String entity) {
        List<Long> permIds = TmcOrgDataHelper.getAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), appId, entity, "view");
        List<Long> chosen = null;
        if (EmptyUtil.isNoEmpty(orgs)) {
            chosen = orgs.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
        } else if (orgView != null) {
            // The orgs of a view are its org structure rows.
            chosen = QueryServiceHelper.query("bos_org_structure", "org", new QFilter("view", "=", orgView.getPkValue()).toArray())
                    .stream().map(r -> r.getLong("org")).collect(Collectors.toList());
        }
        if (chosen == null || permIds == null) {
            return chosen == null ? permIds : chosen;
        }
        return chosen.stream().filter(permIds::contains).collect(Collectors.toList());
    }

    /**
     * The bankroll org views holding an org the user may see (field id).
     */
    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        List<Long> permIds = TmcOrgDataHelper.getAuthorizedBankOrgIdList(userId, null, "bos_org_viewschema", "view");
        QFilter structure = permIds == null ? null : new QFilter("org", "in", permIds);
        Set<Long> viewIds = QueryServiceHelper.query("bos_org_structure", "view", new QFilter[]{structure})
                .stream().map(r -> r.getLong("view")).collect(Collectors.toSet());
        QFilter filter = new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType()).and("id", "in", viewIds);
        return QueryServiceHelper.queryDataSet("authorizedBankOrgView", "bos_org_viewschema", "id", filter.toArray(), null);
    }
}
