/*
 * Backs a sourcing notice bill in which a rich text editor holds the notice body, and copies that
 * text into the "content" field only at save or submit. Choosing a template, or running the
 * refresh operation, calls getContent. getContent loads the source project and passes it with the
 * template to a template plugin, which produces the text. A supplier change in an entry row fills
 * that row's contact fields. The notice scope shows or hides the supplier panel. Both pickers
 * route through beforeF7Select, which branches on the field key.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;

public class SrcSourceNoticeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operation key that rebuilds the body from the chosen template; it is matched in
     * beforeDoOperation.
     */
    private static final String REFRESHCONTENT="refreshcontent";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit el = this.getControl("supplier");
        // Both pickers share one handler, which tells them apart by the field key of the event.
        el.addBeforeF7SelectListener(this::beforeF7Select);  //添加供应商字段的F7选择变化事件监听
        BasedataEdit nt = this.getControl("noticetpl");
        nt.addBeforeF7SelectListener(this::beforeF7Select);  //添加通知模板字段的F7选择变化事件监听
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String supscope = this.getModel().getValue("supscope").toString();   //通知对象
        // This runs once for a new bill so the panel matches the default scope; scopes "1" and "3"
        // also delete any entry rows.
        this.supScopeChanged(supscope);   //供应商联系人(信息)字段可见性设置
        //清除控件值
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        // The editor is not bound to the "content" field, so the editor and the field are cleared
        // separately.
        richTextEditor.setText(" ");
        this.getModel().setValue("content","");  //清空通知内容字段值
        this.getModel().setValue("duedate",null); //清空截止日期字段值
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //处理已保存过的数据绑定到相应控件
        Object content = this.getModel().getValue("content");
        // With null content the editor keeps its default; otherwise the stored text is shown again
        // after loading.
        if(Objects.nonNull(content)){
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            richTextEditor.setText(content.toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        IDataModel model = this.getModel();
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                String text = richTextEditor.getText();
                // Without this copy, edits made in the editor would be lost, because the field
                // takes the editor text only at this point.
                model.setValue("content", text);  //保存按钮分支,设置最新编辑好的内容到通知内容字段
                break;
            case REFRESHCONTENT:
                RichTextEditor richText = this.getControl("richtexteditorap");
                // getContent returns "" when no template is chosen, so a refresh then empties the
                // editor and the field.
                String contents = this.getContent();  //获取通知模板内容
                richText.setText(contents);
                this.getModel().setValue("content",contents);
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "SrcSourceNoticeEdit_0", "scm-src-formplugin", new Object[0]));
                break;
        }
    }

    /**
     * Static so any model can use it. Each change entry is read in turn, and a cleared supplier
     * leaves that row's contact fields untouched.
     */
    public static void supplierChangedHandle(IDataModel model, PropertyChangedArgs e) {
        ChangeData[] change = e.getChangeSet();
        for (int i = 0; i < change.length; i++) {
            if(change[i] == null){
                continue;
            }
            DynamicObject supplier = (DynamicObject)change[i].getNewValue();

            if (null == supplier) {
                continue;
            }

            // 行索引
            int index = change[i].getRowIndex();
            // The supplier is reloaded by primary key and entity type name, and the contact lookup
            // runs on the reloaded object.
            supplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), supplier.getDynamicObjectType().getName());
            // 查询联系人信息
            HashMap<String, String> supMap = PdsLinkManFacade.getSupplierLinkMan(supplier);
            // The change's row index sends linkman, phone and email into the same entry row that
            // was edited.
            model.setValue("supcontacter", supMap.get("linkman"), index);
            model.setValue("supphone", supMap.get("phone"), index);
            model.setValue("supemail", supMap.get("email"), index);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case "supplier":
                supplierChangedHandle(this.getModel(), e);
                break;
            case "supscope":
                this.supScopeChanged(newValue.toString());
                break;
            case "biztype":
                // Clearing the template fires this handler again with a null "noticetpl", and that
                // branch then empties the body.
                this.getModel().setValue("noticetpl", null);
                break;
            case "noticetpl":
                RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                if(Objects.isNull(newValue)){
                    this.getModel().setValue("content",null);
                    richTextEditor.setText(null);
                    break;
                }

                //切换通知模板后根据模板重新生成通知内容
                String contents = this.getContent();  //获取通知模板内容
                richTextEditor.setText(contents);
                this.getModel().setValue("content",contents);
                break;
            default:
                break;
        }
    }

    /**
     * Returns "" when no template is set. Otherwise it builds a context from the template and the
     * loaded "src_project" bill, lets the factory choose a plugin, and returns that plugin's
     * decorated text.
     */
    private String getContent(){
        Object tpl = this.getModel().getValue("noticetpl");  //获取通知模板字段值
        if(null == tpl){
            return "";
        }
        long srcbillid = PdsCommonUtils.object2Long(this.getModel().getValue("srcbillid"));
        if (srcbillid == 0) {
            // When "srcbillid" gives 0, the project id is taken from the primary key of the parent
            // view's entity.
            srcbillid = PdsCommonUtils.object2Long(this.getView().getParentView().getModel().getDataEntity().getPkValue());
        }
        DynamicObject srcBillObj = BusinessDataServiceHelper.loadSingle(srcbillid, "src_project");

        PdsNoticeTplContext noticeContext = new PdsNoticeTplContext((DynamicObject)tpl,srcBillObj);  //封装上下文对象供服务端使用
        IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);  //获取模板插件实例
        String contents = pdsNoticePlugin.decorateContent(noticeContext);   //获取模板内容
        return  contents;
    }

    public void supScopeChanged(String supScope) {
        // Scopes "3" and "1" hide the panel and delete every entry row, and "2" shows the panel.
        // Any other value changes nothing, though the panel is still refreshed.
        switch (supScope) {
            case "3":
            case "1":
                this.getView().setVisible(false, new String[]{"pl_supinfo"});
                this.getModel().deleteEntryData("entryentity");  //清空现有的所有分录行
                break;
            case "2":
                this.getView().setVisible(true, new String[]{"pl_supinfo"});
                break;
            default:
                break;
        }
        this.getView().updateView("pl_supinfo");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("supplier".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();  //获取显示参数对象
            // Passes the standard supplier group to the supplier list.
            showParameter.setCustomParam("groupStandard", BillAssistConstant.GROUP_STANDARD_ID);
            SupplierFilterUtils.addShowAllSupFilter(beforeF7SelectEvent);
        } else if ("noticetpl".equals(fieldKey)) {
            Object bizType = this.getModel().getValue("biztype");
            // With no business type set, the picker is cancelled and the message names the
            // business type field by its display name.
            if(null == bizType || StringUtils.isEmpty(String.valueOf(bizType))){
                //取消默认弹出模板界面,提示用户先选择业务类型
                beforeF7SelectEvent.setCancel(true);
                Control bizTypeControl = this.getControl("biztype");
                String bizTypeName = PdsMetadataUtil.getFieldDisplayName(bizTypeControl);
                this.getView().showMessage(String.format(ResManager.loadKDString("请先选择%1$s。", "SrcSourceNoticeEdit_1", "scm-src-formplugin", new Object[0]), bizTypeName));
                return;
            }
            //通知模板F7只展示业务类型为空或与当前选择业务类型一致的记录
            QFilter filter = new QFilter("biztype", "=", " ");
            filter.or("biztype", "=", bizType);
            beforeF7SelectEvent.addCustomQFilter(filter);
        }
    }

}
