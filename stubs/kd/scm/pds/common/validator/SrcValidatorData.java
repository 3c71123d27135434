/*
 * Replacement of the shared sourcing library: what a validator (ISrcValidator) checks and what it
 * answers. The data counts as valid until a validator sets succed to false.
 */
package kd.scm.pds.common.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class SrcValidatorData {

    private DynamicObject billObj;
    private String entityId;
    private String operation;
    private IFormView view;
    private Map<String, Object> paramMap = new HashMap<>();
    private boolean succed = true;
    private String message;
    private Set<Long> packageIds;

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The operation (key) being validated. */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap == null ? new HashMap<>() : paramMap;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The packages a failed validation concerns (null: all). */
    public Set<Long> getPackageIds() {
        return packageIds;
    }

    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }
}
