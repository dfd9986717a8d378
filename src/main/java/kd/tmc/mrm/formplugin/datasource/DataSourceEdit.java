/*
 * Edit plugin for a data source record. Picking a source bill copies its name into the name field.
 * The bizsrctype value decides whether bizapp, sourcebill and sourceentity are mandatory, and this
 * is applied both after binding and on each bizsrctype change.
 */
package kd.tmc.mrm.formplugin.datasource;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 数据源录入界面插件
 */
public class DataSourceEdit extends AbstractFormPlugin {

    /**
     * 字段值改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("sourcebill".equals(name)) {
            DynamicObject sourcebill = (DynamicObject)getModel().getValue("sourcebill");
            // Clearing sourcebill leaves the current name untouched.
            if (!EmptyUtil.isEmpty(sourcebill)) {
                getModel().setValue("name", sourcebill.getString("name"));
            }
        } else if ("bizsrctype".equals(name)) {
            setColumnMustInput();
        }
    }

    /**
    * 页面加载之后
    * @param e
    */
    @Override
    public void afterBindData(EventObject e) {
        setColumnMustInput();
    }

    /**
     * 动态设置字段必录
     */
    private void setColumnMustInput(){
        String bizsrctype = (String) getModel().getValue("bizsrctype");
        // Any value other than "inner", null included, makes the three fields optional.
        boolean isInner = "inner".equals(bizsrctype);
        TmcViewInputHelper.registerMustInput(getView(), isInner, "bizapp", "sourcebill", "sourceentity");
    }
}
