/*
 * Edits a list of common users for a parent bill, one bidder per entry row. After binding, it
 * makes sure one entry row exists and fills projectf7 from the parent bill when PdsCommonUtils
 * accepts the parent's bill type. The confirm operation is cancelled if a bidder repeats across
 * rows. After confirm succeeds, SrcUsualUserUtils builds scorer rows for the five config parents,
 * or member rows for any other parent. A bidder change loads user info for each changed row, and
 * the bidder F7 list is filtered by ExpertFilterUtils through the listener added in
 * registerListener.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.expertfilter.expertfilter.ExpertFilterUtils;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcUsualUserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 常用用户编辑插件
 */
public class SrcUsualUserEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    //界面初始化
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 增加默认的一行
        if (getModel().getEntryEntity("entryentity").size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.createNewEntryRow("entryentity");
        }
        // 默认赋值项目
        if (PdsCommonUtils.isValidBillType(this.getView().getParentView())) {
            this.getModel().setValue("projectf7",
                    ExtFilterUtils.getProjectObjFromBillObj(this.getView().getParentView().getModel().getDataEntity()));
            // Filling the default project is not a user edit, so the dirty flag is reset.
            getModel().setDataChanged(false);
        }
    }

    //分录校验
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(opKey)) {
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            if (rows == null || rows.size() == 0) {
                return;
            }
            //重复数据判断
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "bidder", null, null);
            if (!(boolean) resultMap.get("succed")) {
                args.setCancel(true);
                this.getView().showTipNotification(resultMap.get("message").toString());
                return;
            }

        }

    }

    //确认后生成父页面的评分人或成员分录
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Reaching this point means the duplicate check in beforeDoOperation did not cancel
        // confirm.
        if ("confirm".equals(opKey)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            // These five config entities receive scorer rows; every other parent, including one of
            // unknown type, receives member rows.
            if (StringUtils.equals(parentView.getEntityId(), "src_bidopen_config")
                    || StringUtils.equals(parentView.getEntityId(), "src_assesscfg_batch")
                    || StringUtils.equals(parentView.getEntityId(), "src_aptitudeconfig")
                    || StringUtils.equals(parentView.getEntityId(), "src_aptitudeconfig2")
                    || StringUtils.equals(parentView.getEntityId(), "src_evaluateconfig")) {
                SrcUsualUserUtils.createScorerEntryData(this.getView());

            } else {
                SrcUsualUserUtils.createMemberEntryData(this.getView());
            }
        }
    }

    //字段变更
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "bidder":
                // Fills user info for every changed row.
                for (int i = 0; i < e.getChangeSet().length; i++) {
                    SrcUsualUserUtils.getUserInfo(this.getView(), e.getChangeSet()[i].getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bidder = this.getView().getControl("bidder");
        // The bidder control may be absent from the view, so the F7 filter is attached only when
        // it exists.
        if (bidder != null) {
            bidder.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "bidder":
                ExpertFilterUtils.setExpertF7Filter(this.getView(), evt);
                break;
            default:
                break;
        }
    }

}
