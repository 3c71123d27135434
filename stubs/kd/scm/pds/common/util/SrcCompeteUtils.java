/* Replacement of the shared sourcing library: checks of the sourcing project behind a bidding (vie) action. */
package kd.scm.pds.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.QueryServiceHelper;

public class SrcCompeteUtils {

    /**
     * Whether the project can serve a bidding action: it must be saved (id above 0) and stored as
     * a src_project. Answers {succed, message} and, when valid, the project id as "billid" and
     * "projectid" (the parameters of the bidding forms).
     */
    public static Map<String, Object> getValidProjectId(long projectId) {
        Map<String, Object> result = new HashMap<>(4);
        if (projectId <= 0) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "请先保存寻源项目。");
            return result;
        }
        if (!QueryServiceHelper.exists("src_project", projectId)) {
            result.put("succed", Boolean.FALSE);
            result.put("message", "寻源项目不存在或已删除。");
            return result;
        }
        result.put("succed", Boolean.TRUE);
        result.put("message", "");
        result.put("billid", projectId);
        result.put("projectid", projectId);
        return result;
    }
}
