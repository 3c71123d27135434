/*
 * Edit plugin for a change bill that sets a new quotation deadline on a negotiation. When the form
 * opens with no linked negotiation, it links one and copies the old deadline into stopbiddate.
 * Each edit of deadline is then checked against the current time from TimeServiceHelper.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.src.common.util.SrcNegotiateChangeUtils;

/**
 * @Description 谈判报价截止时间变更编辑界面插件
 */
public class SrcNegotiateTimechgEdit extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 未关联谈判单时，设置谈判单并带出原报价截止时间
        if (null == getView().getModel().getDataEntity().get("negotiate")) {
            SrcNegotiateChangeUtils.setNegotiateBill(getView());
            getModel().setValue("stopbiddate", getView().getModel().getDataEntity().get("negotiate.deadline"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "deadline":
                verifyDeadline(evt);
                break;
            default:
                break;
        }
    }

    /**
     * @Description 校验变更后的报价截止时间
     * @param evt 属性改变事件
     */
    private boolean verifyDeadline(PropertyChangedArgs evt) {
        Date newDeadLine = getModel().getDataEntity().getDate("deadline");
        // 更改报价截止时间后，不得早于当前系统时间
        if (null != newDeadLine && newDeadLine.before(TimeServiceHelper.now())) {
            getView().showErrorNotification(ResManager.loadKDString("报价截止标时间（变更后）不允许早于当前系统时间。",
                    "SrcNegotiateTimechgEdit_0", "scm-src-formplugin", new Object[0]));
            // Clearing the field fires propertyChanged for deadline again with a null value; the
            // null check above lets that second pass through without another error.
            getModel().setValue("deadline", null);
            return false;
        }
        return true;
    }
}
