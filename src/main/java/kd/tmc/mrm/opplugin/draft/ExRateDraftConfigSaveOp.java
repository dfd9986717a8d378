/*
 * Inside the save transaction, when the form passes operateStatus addnew, turns off the enable
 * flag of every other stored draft configuration, so only the ones being saved can stay enabled.
 */
package kd.tmc.mrm.opplugin.draft;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇率底稿配置保存操作插件
 */
public class ExRateDraftConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // A new configuration saved after the confirm disables every other enabled one
        if (!"addnew".equals(getOption().getVariableValue("operateStatus", ""))) {
            return;
        }
        // Leaves out the entities of this save so they keep their own enable value.
        QFilter filter = new QFilter("enable", "=", true).and("id", "not in",
                Arrays.stream(e.getDataEntities()).map(d -> d.getLong("id")).collect(Collectors.toList()));
        DynamicObject[] others = BusinessDataServiceHelper.load("mrm_exrate_draft_cfg", "enable", filter.toArray());
        for (DynamicObject other : others) {
            other.set("enable", false);
        }
        SaveServiceHelper.save(others);
    }
}
