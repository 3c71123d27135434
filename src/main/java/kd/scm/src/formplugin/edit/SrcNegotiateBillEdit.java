/*
 * Edit plug-in for the negotiation bill, built on the bill template plug-in. Binding sets
 * purchasing defaults, the negotiation-type list and the visibility of the live bidding
 * operations. It then clears the changed flag so those defaults are not counted as edits. Save and
 * submit first recompute the previous-turn totals. "negopen" is always cancelled in
 * beforeDoOperation, and after validation and a Yes on the confirm box, confirmCallBack runs it
 * through OperationServiceHelper. The rich text editor is refreshed after binding and after every
 * operation.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.SrcGetDataByUserUtil;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.negopen.SrcNegOpenContext;
import kd.scm.src.common.negopen.SrcNegOpenFacade;
import kd.scm.src.formplugin.vie.SrcVieUtils;

/**
 * 议价单编辑插件。
 */
public class SrcNegotiateBillEdit extends PdsBillCompTplEdit {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 设置采购相关字段的默认值
        setPurOrgDefaultValue();

        SrcVieUtils.setNegotiatetypeCombList(getView());
        SrcVieUtils.setVieOperateVisible(this.getView());

        // Runs after every default above, so values written during binding are not counted as
        // unsaved changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setRichTextValue();
        SrcVieUtils.openVieHallIfRestoftimeOut(this.getView(), getView().getEntityId(), getPluginName());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        long billId = SrmCommonUtil.getPkValue(this.getModel().getDataEntity());
        // The clicked item's key becomes the close-callback id, so whatever that item opens
        // reports back under that key.
        SrcVieUtils.vieOperateHandle(this.getView(), evt, billId, new CloseCallBack(this, evt.getItemKey()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        String fieldName = evt.getProperty().getName();
        // The visibility of the live bidding operations depends on these two fields, so it is
        // recomputed whenever either one changes.
        if (fieldName.equals("negotiatetype") || fieldName.equals("replenishtype")) {
            SrcVieUtils.setVieOperateVisible(this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                // Runs before the save or submit proceeds, so the recalculated totals are part of
                // the data it works on.
                calcPreSumAmount();
                break;
            case "negopen":// 议价开标
                negOpenConfirm(args);
                break;
            case "addsupplier": // 增加供应商
                addsupplier();
                break;
            case "exit":
                // 退出时，刷新父页面
                PdsCommonUtils.refreshParentView(this.getView());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "unaudit":
                // The bill is reloaded after audit or unaudit, then operation visibility is
                // recomputed against the new status.
                this.getView().invokeOperation("refresh");
                SrcVieUtils.setVieOperateVisible(this.getView());
                break;
            case "answer":
                PdsQuestionFacade.openQuestionList(getView(), this.getModel(), "src_question", false);
                break;
            default:
                break;
        }

        // Runs for every operation key, including those not handled above.
        setRichTextValue();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // Only a Yes on the "negopen" confirm runs the operation, on the current data entity. A
        // failed result is shown to the user here.
        if ("negopen".equals(evt.getCallBackId()) && evt.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            // Runs on the bill as it is on screen, with default options. Success shows a notice
            // and reloads; failure shows the returned operation result.
            OperationResult executeOperate = OperationServiceHelper.executeOperate("negopen", // 执行开标操作
                    this.getView().getEntityId(), new DynamicObject[] {this.getModel().getDataEntity()},
                    OperateOption.create());
            if (executeOperate.isSuccess()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("议价开标成功。", "SrcNegotiateBillEdit_4", "scm-src-formplugin", new Object[0]));
                // 设置按钮的状态
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showOperationResult(executeOperate);
            }
        }
    }

    /**
     * 议价开标校验与提示
     */
    private void negOpenConfirm(BeforeDoOperationEventArgs args) {
        // Cancelled in every case, because the open itself only runs from confirmCallBack after a
        // Yes. Validation uses the full data entity, with entries.
        args.setCancel(true);
        List<String> messageList = SrcCommonValidatorHelper.validate(this.getModel().getDataEntity(true),
                getView().getEntityId(), ((AbstractOperate) args.getSource()).getOperateKey(), this.getView());
        // Any validation message stops here, with the messages joined into one tip. The confirm
        // box is not shown.
        if (null != messageList && messageList.size() > 0) {
            getView().showTipNotification(PdsCommonUtils.list2String(messageList));
            return;
        }
        SrcNegOpenContext context = SrcNegOpenFacade.getNegOpenTipMessage(this.getModel().getDataEntity());
        // The open tip context is built from the data entity. When it succeeds, its message fills
        // the confirm box; otherwise the same message becomes a tip and nothing runs.
        if (context.isSucced()) {// 可以进行开标
            String title = ResManager.loadKDString("开标相关信息如下，是否继续开标？", "SrcNegotiateBillEdit_6",
                    "scm-src-formplugin", new Object[0]);
            getView().showConfirm(title, String.format(ResManager.loadKDString("%1$s", "SrcNegotiateBillEdit_7",
                    "scm-src-formplugin", new Object[0]), context.getMessage().toString()), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("negopen"));

        } else {
            getView().showTipNotification(context.getMessage().toString());
        }
    }

    // 维护供应商范围
    private void addsupplier() {
        // Passes the entity id, the project's primary key, this bill's primary key and the current
        // "turns" value to the modal page. Its close callback is reported under "addsupplier".
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("entityname", getView().getEntityId());
        paramMap.put("project", SrmCommonUtil.getPkValue(getModel().getDataEntity().getDynamicObject("project")));
        paramMap.put("billid", SrmCommonUtil.getPkValue(this.getModel().getDataEntity()));
        paramMap.put("turns", getModel().getDataEntity().getString("turns"));
        OpenFormUtils.openDynamicPage(getView(), "src_addsupplier", ShowType.Modal, paramMap,
                new CloseCallBack(this, "addsupplier"));
    }

    /**
     * 设置富文本对应的数据值
     */
    private void setRichTextValue() {
        IDataModel dataModel = getModel();
        // Shows the saved "content" when it is present and non-empty. Otherwise the editor gets a
        // fixed notice text and "content" itself is left unchanged.
        if (dataModel.getValue("content") != null && dataModel.getValue("content").toString().length() > 0) {
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            richTextEditor.setText(dataModel.getValue("content").toString());
        } else {
            RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
            richTextEditor.setText(ResManager.loadKDString("该文本框内容对本轮所有议标供应商可见，请注意话术编辑。", "SrcNegotiateBillEdit_0",
                    "scm-src-formplugin", new Object[0]));
        }
    }

    /**
     * 设置采购相关字段的默认值
     */
    private void setPurOrgDefaultValue() {
        long userId = RequestContext.get().getCurrUserId();
        List<String> purOrgIds =
                SrcGetDataByUserUtil.getPurOrgSetByUserIdAndBillType(userId, "src_negotiatebill");
        // "purorg" gets every organisation id found for the user as an array, while group and
        // department below get only the first id found. Each field is set to null when its list is
        // empty.
        this.getModel().setValue("purorg",
                purOrgIds.size() == 0 ? null : purOrgIds.toArray());

        List<String> purGroupIds =
                SrcGetDataByUserUtil.getPurGroupSetByUserIdAndBillType(userId, "src_negotiatebill");
        this.getModel().setValue("purgroup",
                purGroupIds.size() == 0 ? null : purGroupIds.get(0));

        List<String> purdeptIds =
                SrcGetDataByUserUtil.getPurdeptSetByUserIdAndBillType(userId, "src_negotiatebill");
        this.getModel().setValue("purdept",
                purdeptIds.size() == 0 ? null : purdeptIds.get(0));
    }

    // 计算之前轮次合计值并更新到标头
    public void calcPreSumAmount() {
        // 币种ID从项目的币种路径取
        getModel().setValue("currency", getModel().getDataEntity().getLong("project.currency.id"));

        // Both totals start at zero, and calcNegPreTurnsSumValue adds the earlier turns' values
        // into the map. updateBillSumValue then writes them to the bill, and the two header fields
        // are refreshed on screen.
        Map<String, BigDecimal> valueMap = new HashMap<>(2);
        valueMap.put("preamount_locamount", BigDecimal.ZERO);
        valueMap.put("pretaxamount_loctaxamount", BigDecimal.ZERO);
        PdsPurlistUtils.calcNegPreTurnsSumValue(valueMap, this.getModel().getDataEntity(true));

        PdsPurlistUtils.updateBillSumValue(valueMap, this.getModel().getDataEntity(true));
        getView().updateView("preamount");
        getView().updateView("pretaxamount");
    }

}
