package kd.tmc.mrm.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 组织权限帮助类
 */
public class OrgHelper {
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String orgFunc, String appId, String entity) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
