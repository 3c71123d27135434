/*
 * Replacement of the shared sourcing library: what an extension filter is called with: the number
 * of the filter configuration, the bill (and its project) the filter is for, and free parameters
 * (paramMap "number" holds the entity being filtered).
 */
package kd.scm.pds.common.extfilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtFilterContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> paramMap = new HashMap<>();

    private String number;

    private DynamicObject billObj;

    private DynamicObject projectObj;

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap == null ? new HashMap<>() : paramMap;
    }

    /** The number of the filter configuration (a row of pds_extfilter). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }
}
