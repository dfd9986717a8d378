/*
 * Guards the list's copy operation: when exactly one subject system row is selected, it loads that
 * record from mrm_subject_system and asks GapAnalysisHelper.judgeIsNew about it. If the record is
 * not judged new, a tip is shown and the operation is cancelled; all other operations pass through
 * untouched.
 */
package kd.tmc.mrm.formplugin.subject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/**
 * 风险分析科目体系列表插件
 *
 */
public class SubjectSystemList extends AbstractTmcListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()) {
            case "copy":
                List<Long> selectedIdList = this.getSelectedIdList();
                // With zero or several rows selected, no record is checked and the copy proceeds.
                if (selectedIdList.size() != 1) {
                    return;
                }

                DynamicObject subjectSystem = TmcDataServiceHelper.loadSingle(selectedIdList.get(0), "mrm_subject_system");
                boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
                if (!isNew) {
                    this.getView().showTipNotification(ResManager.loadKDString("风险分析科目体系已经升级改造（可灵活自定义科目映射关系），不支持对旧的风险分析科目体系进行复制。",
                            "SubjectSystemList_1", "tmc-mrm-formplugin", new Object[0]));
                    // Cancelling is what stops the copy; the tip alone would not.
                    args.setCancel(true);
                    return;
                }
            // A record judged new falls through here, so the copy continues.
            default:
                break;
        }
    }
}
