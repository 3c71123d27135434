/*
 * After binding, and only when the parent view passes the bill type check, flags tender rows whose
 * supplier IP repeats by setting isrepeated. It then clears the changed flag, so that this marking
 * alone does not count as an edit.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;

/**
 * @Description 标书信息编辑插件
 */
public class SrcTenderinfoEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        IFormView parentView = getView().getParentView();
        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        // 投标供应商IP重复的检测标识
        SrcBidOpenUtils.setIPRepeated(getView(), "supplierip", "isrepeated", "entryentity");
        // 不需要提示界面离开保存
        getModel().setDataChanged(false);
    }

}
