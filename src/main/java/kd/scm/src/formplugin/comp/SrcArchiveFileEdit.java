/*
 * Before binding, when the page has a parent view that passes the bill-type check, this fills the
 * type field from the parent's file scheme. It also hides the package field unless the management
 * type is "2".
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 归档方案表单插件
 */
public class SrcArchiveFileEdit extends AbstractFormPlugin  {
	
	@Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);
        IFormView todoListView = this.getView().getParentView();
        if (todoListView == null || !PdsCommonUtils.isValidBillType(todoListView)) {
            return;
        }
        // When the parent has no filescheme, the Optional chain sets type to an empty string
        // rather than null.
        this.getModel().setValue("type", Optional.ofNullable(todoListView.getModel().getDataEntity().getDynamicObject("filescheme"))
                .map(scheme -> scheme.getString("type")).orElse(""));
        // 管理类型不为2时隐藏标包字段
        if (!"2".equals(SrcComponentUtil.getManagetype(this.getView()))) {
            this.getView().setVisible(false, "package");
        }
    }

}
