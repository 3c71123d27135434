/*
 * Drives the winning-rule sub-form shown inside a parent bill such as a sourcing project or a
 * decision. It attaches F7 listeners that filter the winrule, scheme and purlist lookups. While
 * binding under a project, it pulls the source type, purchase-list status, default winner count
 * and scheme defaults from the parent. When the rule, scheme, winner count or ratio type changes,
 * it refreshes the scheme defaults or clears the summed tax amount in decision parents. On submit
 * it blocks purchase lists with zero or missing quantities when the rule settings need quantities.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.WinRuleEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.patternfilter.PatternFilterUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcDecisionUtil;
import kd.scm.src.common.util.SrcPurListUtil;

/**
 * 创建项目时，项目定标规则处理插件。
 */
public class SrcProjectWinruleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Each F7 listener is attached only when that control exists on the current form layout.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit winruleEdit = this.getView().getControl("winrule");
        if (null != winruleEdit) {
            winruleEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit schemeEdit = this.getView().getControl("scheme");
        if (null != schemeEdit) {
            schemeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit purListEdit = this.getView().getControl("purlist");
        if (null != purListEdit) {
            purListEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // Only submit runs the purchase-list check; save and every other operation pass through
        // unchanged.
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
                break;
            case "submit":
                validatePurlistByWinRule(evt);
                break;
            default:
                break;

        }
    }

    /**
     * 来源类型为单一来源时，中标供应商个数默认为1
     */
    private void setWinerQtyDefault() {

        // With no parent view, or a parent that is not src_project, the winner count is left as it
        // is.
        IFormView parentView = getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }

        String entityId = parentView.getEntityId();
        if (Objects.equals(entityId, "src_project")) {
            DynamicObject sourceType = parentView.getModel().getDataEntity().getDynamicObject("sourcetype");
            if (Objects.nonNull(sourceType)) {
                // Only the two sole-source negotiation types force winerqty to 1; every other
                // source type leaves the value untouched.
                Set<String> sourceTypeSet = SourceTypeEnums.getValues(SourceTypeEnums.NEGOTIATE_SOLE.getValue(), SourceTypeEnums.NEGOTIATE_SOLE2.getValue());
                if (sourceTypeSet.contains(sourceType.getString("number"))) {
                    getModel().setValue("winerqty", 1);
                }
            }
        }

    }

    private void validatePurlistByWinRule(BeforeDoOperationEventArgs beforeDoOperation) {
        // The check is skipped when an earlier handler has already cancelled the operation.
        if (beforeDoOperation.isCancel()) {
            return;
        }
        DynamicObject obj = (DynamicObject) this.getModel().getDataEntity();

        // isValidateQty starts as true and is set to false by a package-lowest win rule or by
        // ruleassess 2 or 3; the quantity check runs only when it is false.
        boolean isValidateQty = true;

        DynamicObject winRule = (DynamicObject) obj.get("winrule");

        if (null != winRule) {
            // 中标规则
            String number = winRule.getString("number");
            if (WinRuleEnums.PACKAGE_AMOUNT_LOW.getValue().equals(number)
                    || WinRuleEnums.PACKAGE_AVERAGE_LOW.getValue().equals(number)) {
                isValidateQty = false;
            }
        }

        String ruleassess = obj.getString("ruleassess");

        // For example, ruleassess "3" with any win rule triggers the quantity check.
        if ("2".equals(ruleassess) || "3".equals(ruleassess)) {
            isValidateQty = false;
        }

        if (!isValidateQty) {
            // 存在数量为0或未填写数量的采购清单时，不允许提交
            if (SrcPurListUtil.purlistQtyIsZero(obj)) {

                // Cancelling here stops the submit and shows the message to the user.
                beforeDoOperation.setCancel(true);
                beforeDoOperation.setCancelMessage(ResManager.loadKDString(
                        "中标原则/商务报价计算规则与数量不匹配，不允许提交，请填写采购清单数量。",
                        "SrcProjectWinruleEdit_0", "scm-src-formplugin", new Object[0]));

            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The filter is chosen by the name of the field whose lookup is opening.
        String key = evt.getProperty().getName();
        switch (key) {

            case "winrule":
                // The winrule filter needs the parent's data entity, keyed by this form's entity
                // id plus "_winrule"; without a parent the list is not filtered.
                IFormView parentView = this.getView().getParentView();
                if (null != parentView) {
                    //设置中标规则过滤条件
                    SchemeFilterUtils.setSchemeF7Filter(evt, (DynamicObject) parentView.getModel().getDataEntity(),
                            this.getView().getEntityId() + '_' + "winrule", null);
                }

                break;
            case "scheme":
                //设置评分方案的过滤
                QFilter schemeQFilter = PatternFilterUtils.getSchemeFilter(this.getView());
                ListShowParameter schemeShowParameter = (ListShowParameter) evt.getFormShowParameter();
                schemeShowParameter.getListFilterParameter().setFilter(schemeQFilter);
                // Schemes are listed by matchfield descending, then by priority, then by the most
                // recently modified.
                String orderBy = "matchfield desc,priority,modifytime desc";
                schemeShowParameter.getListFilterParameter().setOrderBy(orderBy);
                break;
            // Purchase lists already referenced by rows are excluded; if rows hold lists 10 and
            // 11, the lookup offers every other list.
            case "purlist":
                // 排除分录中已选的采购清单
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
                        .setFilter(new QFilter("id", "not in",
                                rows.stream().map(row -> row.getLong("purlist.id")).collect(Collectors.toSet())));
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        IFormView projectview = this.getView().getParentView();

        if (projectview == null) {
            return;
        }
        // The page id is cached against the parent view for any parent, before the entity check
        // below.
        SrcAppCache.put("winrulepageid", this.getView().getPageId(), projectview);

        // Every default after this point applies only when the parent is a sourcing project.
        if (!"src_project".equals(projectview.getEntityId())) {
            return;
        }
        IDataModel projectModel = projectview.getModel();

        // 设置来源类型
        setSourceType(projectModel);

        setPurlistStatus();
        setWinerQtyDefault();
        SchemeFilterUtils.setSchemeDefaultValue(this.getView(),
                getView().getParentView().getModel().getDataEntity(),
                this.getView().getEntityId() + '_' + "winrule",
                "winrule", null);
        // Scheme defaults are set from the pattern filter only while the project is in staging
        // status.
        if (Objects.equals(projectModel.getDataEntity().getString("billstatus"), SrcProjectEnum.STAGING.getCode())) {
            PatternFilterUtils.setSchemeDefaultValue(getView());
        }
        // Values are carried from the project into this component only when the parent is a
        // project and its template has changed.
        if (PdsCompConfigUtil.parentIsProject(getView()) && PdsCompConfigUtil.isTemplateChanged(getView())) {
            List<String> defaultCompKeyList = new ArrayList<String>(1);
            defaultCompKeyList.add(getView().getEntityId());
            PdsCarryValueFacade.carryValueToComponent(getView().getParentView(), "srctype", defaultCompKeyList);
        }

    }

    /**
     * 设置采购清单状态。
     */
    private void setPurlistStatus() {
        String billstatus = "";
        // The src_purlist record whose id equals this form's primary key is looked up; when none
        // is found, purlistStatus is set to an empty string.
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist",
                "id,billstatus", new QFilter[]{new QFilter("id", "=", projectId)});
        if (purlistObj != null) {
            billstatus = purlistObj.getString("billstatus");
        }
        this.getModel().setValue("purlistStatus", billstatus);
    }

    /**
     * 设置来源类型
     */
    private void setSourceType(IDataModel projectModel) {
        // The source type is copied by id only when the project has one, so an empty project value
        // never clears this form's field.
        if (projectModel.getValue("sourcetype") != null) {
            this.getModel().setValue("sourcetype",
                    projectModel.getDataEntity().get("sourcetype.id"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // The winrule case falls into ruleassess, so a rule change both clears the sum and resets
        // the scheme default.
        switch (propertyName) {
            case "winrule":
                // 中标规则变化，清空汇总含税金额
                clearSumTaxAmount(getView());
                // 继续重新设置评分方案默认值
            case "ruleassess":
                // A ruleassess change alone resets the scheme default without clearing the sum.
                PatternFilterUtils.setSchemeDefaultValue(this.getView());
                break;
            // These three fields only clear the summed tax amount and do not touch the scheme
            // default.
            case "winerqty":
            case "scheme":
            case "ratiotype":
                // 中标供应商个数、方案或比例类型变化，清空汇总含税金额
                clearSumTaxAmount(getView());
                break;
        }

    }

    /**
     * Clearing applies only when the parent is src_decision or src_predecision; under a project it
     * does nothing.
     */
    private void clearSumTaxAmount(IFormView view) {
        IFormView parentView = view.getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        if (Objects.equals(parentView.getEntityId(), "src_decision") || Objects.equals(parentView.getEntityId(), "src_predecision")) {
            SrcDecisionUtil.clearSumTaxAmount(view);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView projectview = this.getView().getParentView();
        // ratio_oth is shown only when the isratio_oth parameter exists and is true; a missing or
        // false value hides it.
        Object isratio_othObj = ParamUtil.getParamObj("0DUM2+6E41IA", "isratio_oth");
        if (Objects.nonNull(isratio_othObj) && (Boolean) isratio_othObj) {
            getView().setVisible(Boolean.TRUE, "ratio_oth");
        } else {
            getView().setVisible(Boolean.FALSE, "ratio_oth");
        }
    }

}
