/*
 * Form plugin for a supplier notice bill. It fills in empty defaults before binding, validates
 * submit and unsubmit before they run, and acts after a successful operation. After submit or
 * unsubmit it passes a freshly loaded bill and the same key to PdsCommonUtils.doOperation; after
 * printletter it previews the embedded letter component; after createpdf2 it builds a PDF
 * attachment. The bill is fetched through getNotifyBillObj using the model's primary key and the
 * view's entity id. Both the default template and the PDF title depend on whether that entity id
 * is src_notifysupplier.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsNoticeSupUtil;
import kd.scm.pds.common.util.PdsReportUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

/**
 * 供应商通知单
 */
public class SrcNotifySupplierEdit extends AbstractBillPlugIn {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are applied before binding, so the fields already hold them when the controls
        // first show data.
        setDefaultValue();//初始化值
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // Only submit and unsubmit are checked here; every other operation key passes through
        // untouched.
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
            case "unsubmit": {
               this. doOpVerify(evt, operateKey);
            }
            break;
        }
    }

    public void doOpVerify(BeforeDoOperationEventArgs evt, String operateKey) {
        DynamicObject billObj = getNotifyBillObj();
        // A bill that cannot be loaded cancels the operation without any message to the user.
        if (null == billObj) {
            evt.setCancel(true);
            return;
        }

        List<String> messageList = SrcCommonValidatorHelper.validate(billObj, "pds_noticesupplier", operateKey, null, null);
        // A null or empty message list lets the operation go ahead; any message cancels it, and
        // all messages are joined into one cancel text that is also shown as a tip.
        if (null != messageList && messageList.size() > 0) {
            evt.setCancel(true);
            evt.setCancelMessage(PdsCommonUtils.list2String(messageList));
            this.getView().showTipNotification(evt.getCancelMessage());
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A missing operation result counts as a failure, so the later steps run only when the
        // result reports success.
        if (null == args.getOperationResult() || !args.getOperationResult().isSuccess()) {
            // 操作失败不执行后续逻辑
            return;
        }

        switch (operateKey) {
            case "submit":
            case "unsubmit": {
                // The bill is loaded again here rather than taken from the model, and the return
                // ends the handler before the other cases.
                doOperate(getNotifyBillObj(), operateKey);
                return;
            }

           case "printletter":{
               printLetter();
               break;
            }
            case "createpdf2": {
                createPdfAttach();
            }


        }
    }


    public void doOperate(DynamicObject billObj, String operateKey) {
        PdsCommonUtils.doOperation(billObj, operateKey);
    }

    /**
     * 打印函件
     */
    public void printLetter() {
        // The handler does nothing when there is no child view with key src_notifycomp.
        // sendFormAction is needed so that the operation invoked on the child view reaches the
        // client through this view.
        IFormView compView = ComponentUtils.getCompViewByParentView(getView(), "src_notifycomp");
        if (null != compView) {
            compView.invokeOperation("printpreview");
            this.getView().sendFormAction(compView);
        }
    }

    /**
     * pdf附件生成
     */
    public void createPdfAttach() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        DynamicObject billObj = this.getModel().getDataEntity(true);
        context.setBillObj(billObj);
        // The name has the form billno_bidname_title.pdf; for example, bill NO-1 for bid Steel
        // becomes NO-1_Steel_ followed by the localized title and .pdf.
        StringBuilder fileName = new StringBuilder();
        fileName.append(billObj.getString("billno")).append("_");
        fileName.append(billObj.getString("bidname")).append("_");

        String title = "";
        // Only the entity src_notifysupplier gets the invitation title; any other entity id gets
        // the notice title.
        if ("src_notifysupplier".equals(billObj.getDataEntityType().getName())) {
            //邀请函
            title = ResManager.loadKDString("邀请函", "SrcNotifySupplierEdit_0", "scm-src-formplugin", new Object[0]);
        } else {
            //通知函
            title = ResManager.loadKDString("通知函", "SrcNotifySupplierEdit_1", "scm-src-formplugin", new Object[0]);
        }
        fileName.append(title).append(".pdf");
        // The file name reaches the report helper through the context's parameter map under the
        // key filename, alongside the view and bill set above.
        context.getParamMap().put("filename", fileName.toString());
        PdsReportUtils.createCompPdfAttach(context);
    }


    /**
     * 获取当前通知函单据信息
     *
     * @return
     */
    public DynamicObject getNotifyBillObj() {
        // The lookup uses the view's entity id, so the same method follows whichever entity the
        // view is showing.
        return PdsNoticeSupUtil.getNotifyBillObj(this.getModel().getDataEntity().getPkValue(), this.getView().getEntityId());
    }


    /**
     * 初始化值
     */
    private void setDefaultValue() {
        // Each default is set only when its field is empty, so stored values are never
        // overwritten; isChanged records whether anything was filled.
        boolean isChanged = false;
        //1、模板
        if (this.getModel().getValue("template") == null) {
            // src_notifysupplier takes the default template of the NOTIFY node; every other entity
            // id takes the WINNOTIFY one.
            if ("src_notifysupplier".equals(this.getView().getEntityId())) {
                TemplateUtil.setDefaultTemplate(this.getModel(), PdsBizNodeEnums.NOTIFY.getValue());

            } else {
                TemplateUtil.setDefaultTemplate(this.getModel(), PdsBizNodeEnums.WINNOTIFY.getValue());
            }
            isChanged = true;
        }
        //2、单据状态
        if (StringUtils.isBlank(this.getModel().getValue("billstatus"))) {
            this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
            isChanged = true;
        }

        //3、流程状态
        if (StringUtils.isBlank(this.getModel().getValue("bizstatus"))) {
            this.getModel().setValue("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
            isChanged = true;
        }
        //数据发生变化时标记为已修改
        if (isChanged) {
            // Marking the model changed makes the filled defaults count as unsaved edits; when all
            // three fields already had values, the flag is left as it was.
            this.getModel().setDataChanged(true);
        }
    }
}
