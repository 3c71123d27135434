package kd.scm.src.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 变更单提交后生成成员PDF附件：附件名称
 * <p>
 * Run by PdsReportUtils.createCompPdfAttach when a bid change bill has been submitted, before the
 * PDF of the bill is attached to its attachment panel. It names the file after the bill:
 * "&lt;billno&gt;_&lt;bidname&gt;_&lt;template name&gt;.pdf", where a bill without a change template
 * takes the title "变更单".
 */
public class SrcBidChangeCreateCompPdfAttach implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        if (null == billObj) {
            if (null == context.getView()) {
                return;
            }
            billObj = context.getView().getModel().getDataEntity(true);
        }
        StringBuilder fileName = new StringBuilder();
        fileName.append(billObj.getString("billno")).append('_');
        String bidName = billObj.getString("bidname");
        if (!bidName.isEmpty()) {
            fileName.append(bidName).append('_');
        }
        fileName.append(getTitle(billObj)).append(".pdf");
        context.getParamMap().put("filename", fileName.toString());
    }

    /**
     * 附件标题：变更模板名称，没有模板时为"变更单"
     */
    private String getTitle(DynamicObject billObj) {
        DynamicObject template = billObj.getDynamicObject("template");
        String title = null == template ? "" : template.getString("name");
        if (title.isEmpty()) {
            title = ResManager.loadKDString("变更单", "SrcBidChangeCreateCompPdfAttach_0", "scm-src-formplugin",
                    new Object[0]);
        }
        return title;
    }
}
