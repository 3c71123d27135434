/* Replacement of the shared sourcing library: what an extension filter is called with. */
package kd.scm.pds.common.extfilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ExtFilterContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> paramMap = new HashMap<>();

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap == null ? new HashMap<>() : paramMap;
    }
}
