/*
 * Edits the comparison settings of a parent sourcing bill and does nothing unless a parent view
 * exists and has a valid bill type. Before binding, it caches the parent view under
 * "src_compare_config" and hides the ratio fields for sell-off sourcing. It then stores a
 * serialized scheme filter in the page cache, or, for the negotiate sole-source types or a blank
 * source type, presets the scheme. It also keeps topsupplier mandatory only while negotiaterule is
 * "2", and defaults the rule to "3" and topsupplier to 1. The F7 pickers for scheme and pkgscheme
 * read that cached filter, so beforeBindData must run before them. Submitting with rule "2" and
 * topsupplier 0 is cancelled, and calculate triggers a save.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.patternfilter.PatternFilterUtils;
import kd.scm.src.common.util.SrcAppCache;

public class SrcCompareConfigEdit extends AbstractFormPlugin  implements  BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // The same guard as in beforeBindData; without a usable parent none of the set-up applies.
        if (parentView == null || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        //开放【其他】比例
        PdsCommonUtils.isEnableOthRatio(this.getView(),"ratio_oth");
        // Marks the model unchanged after the values written during binding, so those defaults do
        // not look like user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        // When the parent is a list page, no cache entry, filter or default is set.
        if("bos_list".equals(parentView.getEntityId())){
            return;
        }

        // The parent view is cached under this page id so other code can find the parent view from
        // this page id.
        SrcAppCache.put("src_compare_config", this.getView().getPageId(), parentView);

        setRatioVisable();
        String sourceType = parentView.getModel().getDataEntity().getString("sourcetype.number");
        Set<String> sourceTypeSet = SourceTypeEnums.getValues(
                new String[]{SourceTypeEnums.NEGOTIATE_SOLE.getValue(),SourceTypeEnums.NEGOTIATE_SOLE2.getValue()});
        //磋商单一来源时，比对方案默认值为单一来源方案，并且磋商方案没有过滤条件
        if (!StringUtils.isBlank(sourceType) && !sourceTypeSet.contains(sourceType)) {
            QFilter qFilter = PatternFilterUtils.getSchemeFilter(this.getView());
            if (qFilter == null) {
                // Storing null leaves the scheme pickers without any filter or ordering, because
                // beforeF7Select only applies a non-null cached value.
                this.getPageCache().put("query_qfilter", null);
            } else {
                this.getPageCache().put("query_qfilter", qFilter.toSerializedString());
            }
        } else {
            // The preset is applied only to an empty scheme, so a value already saved on the bill
            // is kept.
            if (this.getModel().getValue("scheme") == null) {
                this.getModel().setValue("scheme", 899232366998897664L);// 单一来源评审打分方案默认好
            }
        }
        setMustInput(); // 设置前几名供应商的必填属性
        String negotiaterule = this.getModel().getDataEntity(true).getString("negotiaterule");
        // setMustInput above ran while the rule was still blank, which reads as not "2", so
        // topsupplier stays optional; that matches the "3" default set here.
        if (negotiaterule == null || negotiaterule.length() == 0) {
            this.getModel().setValue("negotiaterule", "3");
        }

        int topSupplier = this.getModel().getDataEntity(true).getInt("topsupplier");
        // A stored 0 is replaced with 1, so a later switch to rule "2" starts with a value that
        // passes the submit check.
        if (topSupplier == 0) {
            this.getModel().setValue("topsupplier", 1);
        }
        // Scheme defaults from PatternFilterUtils are applied last, after the values set above.
        PatternFilterUtils.setSchemeDefaultValue(this.getView());
    }

    /**
     * Hides the six ratio and assessment fields when the parent's source type number is in the
     * sell-off set; a null source type leaves them visible.
     */
    private void setRatioVisable() {
        // 变卖类寻源方式隐藏权重比例等字段
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        if ("bos_list".equals(parentView.getEntityId())) {
            return;
        }
        String sourceType = parentView.getModel().getDataEntity().getString("sourcetype.number");
        if (sourceType != null) {
            Set<String> sourceTypeSet = SourceTypeEnums.getValues(SourceTypeEnums.SELL_OFF.getValue());
            if (sourceTypeSet.contains(sourceType)) {
                this.getView().setVisible(Boolean.FALSE,
                        new String[] { "ratio_tec", "ratio_biz", "ratio_oth", "ratio_syn", "ruleassess","solereason" });
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four picker fields are cast to BasedataEdit, and each routes its F7 opening to
        // beforeF7Select.
        BasedataEdit schemeEdit = (BasedataEdit) this.getControl("scheme");
        schemeEdit.addBeforeF7SelectListener(this);
        BasedataEdit pkgSchemeEdit = (BasedataEdit) this.getControl("pkgscheme");
        pkgSchemeEdit.addBeforeF7SelectListener(this);
        BasedataEdit packageEdit = (BasedataEdit) this.getControl("package");
        packageEdit.addBeforeF7SelectListener(this);
        BasedataEdit negSchemeEdit = (BasedataEdit) this.getView().getControl("negscheme");
        negSchemeEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        String objectName = evt.getProperty().getName();
        switch (objectName) {
        case "scheme":
        case "pkgscheme":
            // The filter was cached as a serialized string in beforeBindData; the list is sorted
            // by matchfield descending, then priority ascending, then the newest modifytime first.
            String queryFilter = getPageCache().get("query_qfilter");
            if (null != queryFilter) {
                qFilter = QFilter.fromSerializedString(queryFilter);
                showParameter.getListFilterParameter().setFilter(qFilter);
                String orderBy = "matchfield desc,priority,modifytime desc";
                showParameter.getListFilterParameter().setOrderBy(orderBy);
            }
            break;
        case "package":
            // Only packages whose project id equals the parentid value, converted to long, can be
            // picked.
            qFilter = new QFilter("project.id", "=",
                    PdsCommonUtils.object2Long(getModel().getValue("parentid")));
            showParameter.getListFilterParameter().setFilter(qFilter);
            break;
        case "negscheme":
            // The negotiation scheme picker is filtered from the projectf7 object using the
            // "src_negscheme_filter" key.
            SchemeFilterUtils.setSchemeF7Filter(evt,
                    getModel().getDataEntity().getDynamicObject("projectf7"), "src_negscheme_filter",
                    null);
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        String opKey = op.getOperateKey();

        DynamicObject data = getModel().getDataEntity(true);
        switch (opKey) {
        case "calculate":
            // A save is started before the calculate operation continues; calculate itself is not
            // cancelled.
            this.getView().invokeOperation("save");
            break;
        case "submit":
            // 候评标定规则
            String negotiaterule = data.getString("negotiaterule");

            // 前几名供应商
            if (StringUtils.equals("2", negotiaterule)) {
                int topSupplier = data.getInt("topsupplier");
                if (topSupplier == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("前几名供应商不允许为空。", "SrcCompareConfigEdit_0",
                            "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            break;
        default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Re-evaluates the mandatory flag each time the rule changes, so the field and the submit
        // check stay in line.
        if (StringUtils.equals("negotiaterule", propertyName)) {
            setMustInput();// 前几名供应商必填属性
        }
    }

    /**
     * Makes topsupplier mandatory exactly when negotiaterule is "2". When the parent bill's
     * template components include "src_bidopen_config", it also unbinds and hides ismanualscore
     * and isbizscore.
     */
    private void setMustInput() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DecimalEdit control = (DecimalEdit) this.getView().getControl("topsupplier");
        // 候评标定规则
        String negotiaterule = data.getString("negotiaterule");

        // 前几名供应商
        if (StringUtils.equals("2", negotiaterule)) {
            control.setMustInput(true);
        } else {
            control.setMustInput(false);
        }

        List<String> compKey = TemplateUtil.getCompKeyListByTplEntry(this.getView().getParentView().getModel()
                .getDataEntity(true), false);
        if (compKey.contains("src_bidopen_config")) {
            FieldEdit ismanualscore = (FieldEdit) this.getView().getControl("ismanualscore");
            // The field key is cleared before hiding, so the control no longer maps to its model
            // field.
            ismanualscore.setFieldKey(null);
            ismanualscore.setVisible("visible", false);

            FieldEdit isbizscore = (FieldEdit) this.getView().getControl("isbizscore");
            isbizscore.setFieldKey(null);
            isbizscore.setVisible("visible", false);
        }
    }
}
