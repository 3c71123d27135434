/*
 * Builds the custom parameters passed to analysis pages.
 */
package kd.scm.src.common.calc.analy;

import java.util.HashMap;
import java.util.Map;

/**
 * 比价分析门面：打开比价分析、成本明细等分析列表时传给页面的参数。
 */
public class SrcAnalyFacade {

    /**
     * 分析页面的自定义参数：寻源项目 id（project、projectid 两个键）。
     */
    public static Map<String, Object> getFormShowPara(long projectId) {
        // The same project id goes under both keys, so a page reading either key gets it.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("project", projectId);
        paramMap.put("projectid", projectId);
        return paramMap;
    }
}
