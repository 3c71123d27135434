/*
 * Form plugin for a project-change form opened from a parent form. On reload it copies bidding
 * fields from the project named in the parent's "project" field. It also copies negotiation
 * settings from that project's compare-config component into this form's model. It filters the new
 * negotiation scheme picker by the same project and keeps the new top-supplier count required
 * while the new negotiation rule is "2". It cancels submit when that rule is "2" and the count is
 * 0. The reload steps and the picker filter read the project from the parent view and do nothing
 * without one.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.formplugin.edit.PdsChgCompReloadDataTpl;

/**
 * 立项修改业务
 *
 */
public class SrcProjectInfoChgEdit extends PdsChgCompReloadDataTpl implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes beforeF7Select run for the newnegscheme picker; the
        // cast-free getControl assumes the form has that field.
        BasedataEdit negSchemeEdit = this.getView().getControl("newnegscheme");
        negSchemeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("newnegscheme".equals(fieldKey)) {
            // The project is read from the parent form's data, not this form's, so with no parent
            // this plugin adds no filter.
            IFormView parentView = this.getView().getParentView();
            if (null == parentView) {
                return;
            }
            DynamicObject projectF7 = parentView.getModel().getDataEntity().getDynamicObject("project");
            SchemeFilterUtils.setSchemeF7Filter(evt, projectF7, "src_negscheme_filter", null);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("newnegotiaterule".equals(e.getProperty().getName())) {
            // The required state is recomputed only when the rule changes, so a form loaded with
            // rule "2" is not marked required until the rule is edited.
            this.setNewTopSupplierMustInput();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        // Only submit is checked here; save and any other operation go through after the parent
        // class handles them.
        if (!"submit".equals(operateKey)) {
            return;
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        String newRule = data.getString("newnegotiaterule");

        // Example: rule "2" with newtopsupplier 0 shows the tip and cancels the submit, while rule
        // "2" with 3, or any other rule, lets it proceed.
        if (StringUtils.equals("2", newRule)) {
            int topSup = data.getInt("newtopsupplier");
            if (topSup == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("前几名供应商不允许为空。",
                        "SrcProjectInfoChgEdit_0", "scm-src-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    protected void reloadBillData() {
        // Project fields are written before negotiation fields; the two steps read separate
        // sources and write separate fields.
        this.setProjectInfo();
        this.setNegotiateInfo();
    }

    /**
     * 设置立项信息
     */
    private void setProjectInfo() {

        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        DynamicObject projectObj;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 父单据标识
        long projectId = SrmCommonUtil.getPkValue(
                parentView.getModel().getDataEntity().getDynamicObject("project"));
        // A non-positive id ends the copy before any database load.
        if (projectId <= 0) {
            return;
        }
        projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_projectf7");
        String bidName = projectObj.getString("bidname");
        // Null values are skipped so fields already on the form keep their values instead of being
        // cleared.
        if (Objects.nonNull(bidName)) {
            model.setValue("bidname", bidName);
        }
        String tendency = projectObj.getString("tendency");
        if (Objects.nonNull(tendency)) {
            model.setValue("tendency", tendency);
        }
        String openType = projectObj.getString("opentype");
        if (Objects.nonNull(openType)) {
            model.setValue("opentype", openType);
        }
        String decisionType = projectObj.getString("decisiontype");
        if (Objects.nonNull(decisionType)) {
            model.setValue("decisiontype", decisionType);
        }
        String taxType = projectObj.getString("taxtype");
        if (Objects.nonNull(taxType)) {
            model.setValue("taxtype", taxType);
        }
    }

    /**
     * 设置谈判信息
     */
    private void setNegotiateInfo() {
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(
                parentView.getModel().getDataEntity().getDynamicObject("project"));
        if (projectId <= 0) {
            return;
        }
        // The project id is passed as text to find the project's compare-config component; a null
        // result leaves every negotiation field unchanged.
        DynamicObject compareConfig = TemplateUtil.getComponentData(String.valueOf(projectId), "src_compare_config");
        if (compareConfig == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        DynamicObject negScheme = compareConfig.getDynamicObject("negscheme");
        if (negScheme != null) {
            // Base data fields are filled with the referenced record's primary key value.
            model.setValue("negscheme", SrmCommonUtil.getPkValue(negScheme));
        }
        String negotiateRule = compareConfig.getString("negotiaterule");
        if (StringUtils.isNotEmpty(negotiateRule)) {
            model.setValue("negotiaterule", negotiateRule);
        }
        int topSupplier = compareConfig.getInt("topsupplier");
        // Unlike the other fields, topsupplier is written without a check, so a stored 0
        // overwrites whatever the form held.
        model.setValue("topsupplier", topSupplier);

        DynamicObject extFilter = compareConfig.getDynamicObject("extfilter");
        if (extFilter != null) {
            model.setValue("extfilter", SrmCommonUtil.getPkValue(extFilter));
        }
    }

    /**
     * 设置新前n名供应商是否必填
     */
    private void setNewTopSupplierMustInput() {
        DynamicObject data = this.getModel().getDataEntity(true);
        DecimalEdit control = this.getView().getControl("newtopsupplier");
        String rule = data.getString("newnegotiaterule");
        // Only the exact rule "2" makes the field required; any other value, including null,
        // clears the requirement.
        control.setMustInput(StringUtils.equals("2", rule));
    }
}
