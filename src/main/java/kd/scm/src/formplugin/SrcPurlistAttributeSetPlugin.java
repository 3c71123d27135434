/*
 * Adds behaviour to an entry-based purchase-list bill that is opened from a parent view. After
 * binding, and depending on the "origin" value, it either copies currency, decision type, tax type
 * or manage type from a staging parent, or locks rows by their discard state. Then it applies
 * price-field settings for the current tax and decision types. Field changes on entry rows clear
 * dependent fields, reset the cost detail or re-apply the price settings. Row locking goes through
 * lockField, which asks getLockPropertiesStr for the field list. That list comes from an extension
 * plugin if one is registered, or otherwise from the entry grid's own properties, and is cached
 * per lock type.
 */
package kd.scm.src.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.BizLog;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.LowTimer;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.util.SrcPurListUtil;
import kd.scm.src.common.util.SrcQuickPurUtil;

import org.apache.commons.lang3.StringUtils;

public class SrcPurlistAttributeSetPlugin extends AbstractBillPlugIn{

    /**
     * This is filled by getLockPropertiesStr and reused for later calls that pass the same
     * lockFieldType.
     */
    private String[] propertiesStr;

    /**
     * Holds the lock type that propertiesStr was built for; a call with a different type rebuilds
     * the cached list.
     */
    private String propertiesLockFieldType;

    /**
     * Copies a parent field into this view's field only when the parent value is a DynamicObject
     * or has a non-empty string form; a null or empty value leaves this view's field unchanged.
     */
    private void setParentViewValue(IFormView view, String property, String parentProperty) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }

        Object object = parentView.getModel().getValue(parentProperty);
        if (object instanceof DynamicObject) {
            this.getView().getModel().setValue(property, object);
        } else if (object != null && StringUtils.isNotEmpty(String.valueOf(object))) {
            this.getView().getModel().setValue(property, object);

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String origin = (String) this.getModel().getValue("origin");
        if(null == origin) {
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Times the whole bind step; the elapsed milliseconds are logged at the end.
        LowTimer timer = new LowTimer();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String origin = (String) this.getModel().getValue("origin");
        if(null == origin) {
            return;
        }
        // origin "1" copies values from the parent, "2" applies discard-based row locking, and "3"
        // or any other value does neither; all of them still reach the price settings below.
        switch (origin) {
            case "1":
                if ("src_purlist".equals(parentView.getEntityId()) || "src_project".equals(parentView.getEntityId()) || "src_predecision".equals(parentView.getEntityId())) {
                    SrcPurListUtil.setBidMaterialDisplay(this.getView());
                    // Header values are copied only while the parent bill is in staging status.
                    if (Objects.equals(parentView.getModel().getDataEntity().getString("billstatus"), SrcProjectEnum.STAGING.getCode())) {
                        setParentViewValue(this.getView(), "curr", "currency");
                        setParentViewValue(this.getView(), "decisiontype", "decisiontype");
                        setParentViewValue(this.getView(), "taxtype", "taxtype");
                    }
                }
                // A quick purchase on a staging parent also copies manage type, which the branch
                // above does not.
                if(SrcQuickPurUtil.isQuickPurchase(this.getView(), Collections.singletonList("src_decision")) &&
                        Objects.equals(parentView.getModel().getDataEntity().getString("billstatus"), SrcProjectEnum.STAGING.getCode())){
                    setParentViewValue(this.getView(), "taxtype", "taxtype");
                    setParentViewValue(this.getView(), "decisiontype", "decisiontype");
                    setParentViewValue(this.getView(), "managetype", "managetype");
                }
                break;
            case "2":
                BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
                BillOperationStatus billStatus = showParameter.getBillStatus();
                // Rows are locked only outside the submit and audit states.
                if (!(BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus))) {
                    // 根据废弃状态，设置是否锁定
                    this.lockIsDiscarded();
                }
                break;
            case "3":
                break;
            default:
                break;
        }

        // Price settings are applied with isChange false at bind time; propertyChanged passes
        // true.
        setPriceProByTaxType(getTaxType(), getDecisionType(), false);
        // The values set during binding are not counted as user edits, so the form is not marked
        // as modified.
        this.getModel().setDataChanged(false);
        BizLog.log("###SrcPurlistAttributeSetPlugin afterbinddata costtime:" + timer.msValue());
    }

    public void setPriceProByTaxType(String taxType, String decisionType,boolean isChange) {
        PdsCommonUtils.setPriceProByTaxType(taxType, decisionType, this.getView(), false,isChange);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Every entry of the change set is handled in turn, with its own row index and new value.
        for (int i = 0; i < e.getChangeSet().length; i++) {
            // Each entry of the change set is handled with its own row and new value, so a change
            // to several rows updates each row.
            int rowIndex = e.getChangeSet()[i].getRowIndex();
            Object newValue = e.getChangeSet()[i].getNewValue();
            switch (propertyName) {
                case "isdiscarded":
                    this.lockField(newValue, rowIndex, "isdiscarded");
                    break;

                // With no break, clearing the bid material also clears material, name and
                // category, and then falls into the supplier clearing below.
                case "bidmaterial":
                    // 投标物料变更
                    if (Objects.isNull(newValue)) {
                        this.getModel().setValue("material", null, rowIndex);
                        this.getModel().setValue("materialnane", null, rowIndex);
                        this.getModel().setValue("category", null, rowIndex);
                    }
                case "suppliertype":
                    // 清空供应商
                    this.getModel().setValue("supplier", null, rowIndex);
                    this.getModel().setValue("suppliername", null, rowIndex);
                    break;

                case "supplier":
                    // 供应商变更
                    if (Objects.isNull(newValue)) {
                        this.getModel().setValue("suppliername", null, rowIndex);
                        break;
                    }
                    // A non-null supplier is taken as a DynamicObject, and its "name" is copied
                    // into the row.
                    this.getModel().setValue("suppliername", ((DynamicObject) newValue).getString("name"), rowIndex);
                    break;

                case "material":
                case "category":
                case "unit":
                case "currency":
                    // 改变成本属性
                    this.getModel().setValue("costdetail", "0", rowIndex);
                    break;

                case "decisiontype":
                    // The new decision type is passed as String.valueOf(newValue), together with
                    // the tax type read from the parent.
                    setPriceProByTaxType(this.getTaxType(), String.valueOf(newValue),true);
                    break;

                case "taxtype":
                    setPriceProByTaxType(String.valueOf(newValue), getDecisionType(),true);
                    break;

                default:
                    break;
            }
        }
    }

    private void lockField(Object newValue, int rowIndex, String lockFieldType) {
        String[] propertiesStr = this.getLockPropertiesStr(lockFieldType);
        // The new value is cast to Boolean: true disables the listed fields on that row, and false
        // enables them again.
        if ((Boolean) newValue) {
            // 锁定
            this.getView().setEnable(false, rowIndex, propertiesStr);
        } else {
            // 解锁
            this.getView().setEnable(true, rowIndex, propertiesStr);
        }
    }

    private String[] getLockPropertiesStr(String lockFieldType) {
        // Only one list is cached. Calls with "isdiscarded" and with the invalid-status value
        // rebuild it each time they alternate.
        if (null != propertiesStr && Objects.equals(propertiesLockFieldType, lockFieldType)) {
            return propertiesStr;
        }
        List<String> properties = new ArrayList<>();
        // 优先由扩展插件提供需锁定的字段
        IExtPluginHandler lockFieldHandler = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("ISrcPurlistLockFieldService");
        if (null != lockFieldHandler) {
            ExtPluginContext context = new ExtPluginContext();
            context.setView(this.getView());
            context.addParam("lockFieldType", lockFieldType);
            Result<List<String>> result = lockFieldHandler.processToReuslt(context);
            properties = result.getData();
        } else {
            EntryGrid entryGrid = this.getControl("entryentity");
            properties = DynamicObjectUtil.getContainerProperties(entryGrid);
            // 锁定废弃状态时，废弃字段本身不锁定
            if(Objects.equals(lockFieldType, "isdiscarded")){
                properties.remove("isdiscarded");
            }
        }
        // The list and the type it was built for are stored together, which keeps the cache check
        // consistent.
        propertiesStr = properties.toArray(new String[]{});
        propertiesLockFieldType = lockFieldType;
        return propertiesStr;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();
        // Row locks are applied again after the dialog with this action id closes.
        if ("hyperclickclosecalback".equals(actionId)) {
            // 根据废弃状态，设置是否锁定
            this.lockIsDiscarded();
        }
    }

    private void lockIsDiscarded() {
        // Each row gets one of three outcomes. An invalid-status row is locked, using the invalid
        // value as the lock type. A row that may be discarded keeps its flag editable and is
        // locked if already discarded. Any other row has its discard flag disabled.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            boolean isDiscard = ((DynamicObject) rows.get(i)).getBoolean("isdiscardbid");
            String entryStatus = ((DynamicObject) rows.get(i)).getString("entrystatus");
            if (Objects.equals(entryStatus, ProjectStatusEnums.INVALID.getValue())) {
                this.lockField(true, i, ProjectStatusEnums.INVALID.getValue());
            } else if (isDiscard) {
                this.getView().setEnable(true, i, "isdiscarded");
                // 已废弃则锁定本行字段
                boolean isDiscarded = ((DynamicObject) rows.get(i)).getBoolean("isdiscarded");
                if (isDiscarded) {
                    this.lockField(true, i, "isdiscarded");
                }
            } else {
                this.getView().setEnable(false, i, "isdiscarded");
            }
        }
    }

    private String getTaxType() {
        // The tax type is read through the parent view, falling back to "1" when no value is
        // found; getDecisionType uses the same rule.
        return PdsCommonUtils.object2String(PdsCommonUtils.getValueFromParent(this.getView(), "taxtype"), "1");
    }

    private String getDecisionType() {
        return PdsCommonUtils.object2String(PdsCommonUtils.getValueFromParent(this.getView(), "decisiontype"), "1");
    }

}
