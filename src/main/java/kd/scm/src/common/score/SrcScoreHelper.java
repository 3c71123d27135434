/*
 * Two static checks used in scoring. The first tells whether an entered text is a plain decimal
 * number. The second reads the project's source type, then that flow's isNeedSuggestion parameter,
 * to tell whether a review opinion is needed.
 */
package kd.scm.src.common.score;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 评分辅助方法：录入值是否为数字、提交评分后是否需要填写评审意见。
 */
public class SrcScoreHelper {

    /**
     * Allows an optional sign, then digits with an optional fraction or a bare fraction: "-3",
     * "2." and ".5" match, while "1e3", "." and "" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /**
     * 是否为数字（可带正负号和小数），空串、"null" 及其他文本都不是。
     */
    public static boolean isNumberValue(String value) {
        if (value == null) {
            return false;
        }
        // Trimming first lets " 12 " count as a number.
        return NUMBER.matcher(value.trim()).matches();
    }

    /**
     * 提交评分后是否需要填写评审意见：寻源项目的寻源流程参数 isNeedSuggestion（项目可覆盖），默认不需要。
     */
    public static boolean isNeedSuggestion(IFormView view, long projectId) {
        if (projectId <= 0L) {
            return false;
        }
        DynamicObject project = QueryServiceHelper.queryOne("src_project", "id,srctype.id",
                new QFilter("id", "=", projectId).toArray());
        // A project that is not found leaves source type 0, and the parameter is then read with
        // that id and the false default.
        long srcTypeId = project == null ? 0L : project.getLong("srctype.id");
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
                srcTypeId, "isNeedSuggestion", false, projectId));
    }
}
