package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of supplier evaluation scoring.
 */
public class SrcEvaluateUtils {

    /** The grade scheme: entryentity rows of grade (the grade) and scorefrom / scoreto (its score range). */
    private static final String GRADE_SCHEME = "src_gradescheme";

    /**
     * The id of the grade whose range in the grade scheme holds the score (scorefrom &lt;= score
     * &lt;= scoreto; the first matching row, in the scheme's order, wins), or 0 when the scheme is
     * unknown or no range holds the score. Schemes read once are kept in the cache map, keyed by
     * their id.
     */
    public static long getScoreGrade(HashMap<Object, Object> schemeCache, long gradeSchemeId, BigDecimal score) {
        if (gradeSchemeId <= 0 || null == score) {
            return 0L;
        }
        DynamicObject schemeObj = null;
        Object cached = null == schemeCache ? null : schemeCache.get(gradeSchemeId);
        if (cached instanceof DynamicObject) {
            schemeObj = (DynamicObject) cached;
        } else {
            schemeObj = BusinessDataServiceHelper.loadSingle(gradeSchemeId, GRADE_SCHEME);
            if (null != schemeObj && null != schemeCache) {
                schemeCache.put(gradeSchemeId, schemeObj);
            }
        }
        if (null == schemeObj) {
            return 0L;
        }
        for (DynamicObject row : schemeObj.getDynamicObjectCollection("entryentity")) {
            if (row.getBigDecimal("scorefrom").compareTo(score) <= 0 && row.getBigDecimal("scoreto").compareTo(score) >= 0) {
                return row.getLong("grade.id");
            }
        }
        return 0L;
    }
}
