/*
 * Keeps a shared purchase-organization picker ("org_tmp") and the stored "org" field in step on
 * the several entity forms that use this plugin. Before binding it applies a default org. After
 * binding it copies "org" into "org_tmp", makes the picker mandatory and clears the changed flag.
 * Picking an org writes it into "org", and also into createorg on src_expert. A change of "org"
 * sets the base currency, either on this form or, for src_project, on two tab pages found through
 * SrcAppCache. It then scans the purchase-list child views and may offer, through confirmCallBack,
 * to copy the header org onto every entry row.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.scm.pds.common.util.ComponentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.src.common.util.SrcAppCache;
import kd.sdk.annotation.SdkPublic;

/**
 * desc: 采购组织字段，多个实体的公用插件
 *
 */
@SdkPublic
public class SrcPurchaseOrgEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key under which SrcAppCache holds the page id of the basic-info tab view; setCompCurr turns
     * it into a child view.
     */
    private static final String BASEINFOPAGEID = "baseinfopageid";

    /**
     * Key under which SrcAppCache holds the page id of the visibility-rule tab view, used in the
     * same way as BASEINFOPAGEID.
     */
    private static final String VIE_RULE_PAGE_ID = "vierulepageid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Some forms that share this plugin have no org_tmp control, hence the null check; without
        // this registration beforeF7Select is never called for the picker.
        BasedataEdit orgTmpEdit = this.getView().getControl("org_tmp");
        if (orgTmpEdit != null) {
            orgTmpEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();

        // 专家单据不过滤组织
        if ("org_tmp".equals(key) && !"src_expert".equals(this.getView().getEntityId())) {// 采购组织隔离
            // The cast assumes the picker opens a list form. The filter from setOrgFilter, keyed
            // on the current entity id, replaces any list filter set before it.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter().getShowParameter();
            showParameter.getListFilterParameter().setFilter(PdsCommonUtils.setOrgFilter("id", this.getView().getEntityId()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String key = (((FormOperate) e.getSource())).getOperateKey();

        // 保存
        if ("save".equals(key)) {
            //判断采购组织是否填写
            DynamicObject orgTmp = this.getModel().getDataEntity().getDynamicObject("org_tmp");
            // Cancelling here ends the save before savePurOrg runs, so savePurOrg only ever sees a
            // filled org_tmp.
            if (Objects.isNull(orgTmp)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写采购组织/需求组织。", "SrcPurchaseOrgEdit_1", "scm-src-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            PdsCommonUtils.savePurOrg(this.getModel());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change-set entry is read; clearing the field (a null new value) leaves
        // org, currency and entry rows as they are.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (Objects.isNull(newValue)) {
            return;
        }
        String entityId = this.getView().getEntityId();
        switch (fieldKey) {
            case "org_tmp":
                this.getModel().setValue("org", ((DynamicObject) newValue).getPkValue());
                if (Objects.equals("src_expert", entityId)) {
                    this.getModel().setValue("createorg", ((DynamicObject) newValue).getPkValue());
                }
                this.getModel().setValue("org", ((DynamicObject) newValue).getPkValue());
                if (Objects.equals(this.getView().getEntityId(), "src_project")
                        || Objects.equals(this.getView().getEntityId(), "src_expert")) {
                    return;
                }
                break;
            // For src_expert, src_myexpert and src_myexpertchg a new org changes neither currency
            // nor entry rows.
            case "org":
                // 专家单据不根据这个业务进行币别控制
                if (Objects.equals("src_expert", entityId)
                        || Objects.equals("src_myexpert", entityId)
                        || Objects.equals("src_myexpertchg", entityId)) {
                    return;
                }
                // 采购项目设置各页签页面的币别
                if (Objects.equals(entityId, "src_project")) {
                    // 设置基本信息tab页面币别
                    setCompCurr(BASEINFOPAGEID, newValue);
                    // 设置可见规则tab页面币别
                    setCompCurr(VIE_RULE_PAGE_ID, newValue);
                } else {
                    // 设置币别
                    this.getModel().setValue("currency", SrcCurrencyUtil.getBaseCurrIdByOrg(((DynamicObject) newValue).getPkValue()));
                }

                // 如果分录采购组织和表头采购组织不一致
                String isNotEntryOrgMatch = isNotEntryOrgMatch();
                // "1" means some row holds a different org and a Yes/No question follows. "2"
                // means a row came from a purchase request, and only an OK notice is shown;
                // confirmCallBack acts on Yes only, so those rows keep their org. "0" or "" shows
                // nothing.
                if ("1".equals(isNotEntryOrgMatch)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("分录采购组织与表头采购组织不一致，是否将分录的采购组织全部切换为表头采购组织？", "SrcPurchaseOrgEdit_2", "scm-src-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("entry_org", this));
                } else if ("2".equals(isNotEntryOrgMatch)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("分录采购组织(来源于采购申请)与表头采购组织不一致，如果需要修改，请手工调整。", "SrcPurchaseOrgEdit_3", "scm-src-formplugin", new Object[0]),
                            MessageBoxOptions.OK, new ConfirmCallBackListener("entry_org", this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the tab page id from the app cache and sets that view's currency to the org's base
     * currency; if the tab view is not open, nothing is changed.
     */
    private void setCompCurr(String key, Object newValue) {
        String baseInfoPageId = SrcAppCache.get(key, String.class, this.getView());
        IFormView baseInfoView = this.getView().getView(baseInfoPageId);
        if (Objects.nonNull(baseInfoView)) {
            baseInfoView.getModel().setValue("currency",
                    SrcCurrencyUtil.getBaseCurrIdByOrg(((DynamicObject) newValue).getPkValue()));
            // 触发view同步缓存model数据
            this.getView().sendFormAction(baseInfoView);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the framework has bound the data, so the picker shows the saved org;
        // setDataChanged(false) keeps this copy from marking the record as edited.
        this.getModel().setValue("org_tmp", this.getModel().getDataEntity().getDynamicObject("org"));
        PdsCommonUtils.setFieldMastInput(this.getView(), "org_tmp", true);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The default org is placed before binding, so afterBindData then copies it into org_tmp.
        PdsCommonUtils.setDefaultOrg(this.getModel(), this.getView().getEntityId());
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns the code of the first decisive row across all purchase-list views. Example with
     * header org 100 and rows holding orgs 100, 0 and 200: the first row matches, the 0 row is
     * skipped, and the third returns "1". A row with request source "2" returns "2" as soon as it
     * is reached. The result is "" when this form has no request-source control and "0" when no
     * row differs.
     */
    private String isNotEntryOrgMatch() {
        // 表头采购组织
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // 分录采购组织字段名
        String orgField = getEntryOrgField();
        //是否需要提示采购组织
        List<IFormView> views = ComponentUtils.getPurlistViews(this.getView());
        //采购申请单来源字段名
        String reqsourceField = getEntryReqSourceField();
        // The request-source control is looked up on this form, not on the child views whose rows
        // are scanned.
        Control reqControl = this.getControl(reqsourceField);
        if (null == reqControl) {
            return "";
        }
        for (IFormView view : views) {
            if (null == view) {
                continue;
            }
            for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
                DynamicObject row = view.getModel().getEntryRowEntity("entryentity", i);
                // 来源于采购申请单时不改采购组织
                if ("2".equals(row.getString(reqsourceField))) {
                    return "2";
                }
                // Reads the id through the org reference first; a 0 result falls back to reading
                // the field as a plain long value.
                long entryOrgId = row.getLong(orgField + '.' + "id");
                if (entryOrgId == 0) {// 取不到id时直接按字段取组织
                    entryOrgId = row.getLong(orgField);
                }
                // Rows with no org (id 0) never cause a prompt.
                if (entryOrgId > 0 && entryOrgId != orgId) {
                    //分录采购组织为空时不提示
                    return "1";
                }
            }
        }
        return "0";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the Yes answer to the "entry_org" question acts; the OK-only notice for
        // request-sourced rows never reaches the loop.
        if (evt.getCallBackId().equals("entry_org") && evt.getResult() == MessageBoxResult.Yes) {
            String orgField = getEntryOrgField();
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            List<IFormView> views = ComponentUtils.getPurlistViews(this.getView());
            for (IFormView view : views) {
                if (null == view) {
                    continue;
                }
                // The header org object is written straight onto each row entity between beginInit
                // and endInit. updateView then redraws the grid, and sendFormAction pushes the
                // child view's state.
                view.getModel().beginInit();
                for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
                    DynamicObject row = view.getModel().getEntryRowEntity("entryentity", i);
                    row.set(orgField, orgObj);
                }
                view.getModel().endInit();
                view.updateView("entryentity");
                // 触发view同步缓存model数据
                this.getView().sendFormAction(view);
            }
        }
    }

    /**
     * src_apply and src_demand name their entry org field "entryorg"; every other entity uses
     * "org". getEntryReqSourceField follows the same split.
     */
    private String getEntryOrgField() {
        return "src_apply".equals(this.getView().getEntityId())
                || "src_demand".equals(this.getView().getEntityId())
                ? "entryorg" : "org";
    }

    private String getEntryReqSourceField() {
        return "src_apply".equals(this.getView().getEntityId())
                || "src_demand".equals(this.getView().getEntityId())
                ? "reqsource11" : "reqsource";
    }

}
