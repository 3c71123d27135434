/*
 * Stand-in of the host platform: the result of a push: saved target bills (targetBillIds), or
 * unsaved ones kept on pages (cachePageIds, with each page's bill as text in cacheTargetObjStr).
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<String> cachePageIds = new ArrayList<>();
    private final Map<String, String> cacheTargetObjStr = new HashMap<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final Set<Object> dataMutexSrcBillIds = new HashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private long finishedTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public Map<String, String> getCacheTargetObjStr() {
        return cacheTargetObjStr;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public Set<Object> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public long getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(long finishedTime) {
        this.finishedTime = finishedTime;
    }
}
