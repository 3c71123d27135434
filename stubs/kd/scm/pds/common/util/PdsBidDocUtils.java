/*
 * Replacement of the shared sourcing library: the document filter scheme of a project's evaluation
 * documents. The scheme is an extension filter (pds_extfilter) named by the project's own
 * "docfilterscheme", else by the extension parameter "docfilterscheme" (its id or number) of the
 * project's source flow (see ExtParameterUtils). Its "doctype" lists the allowed document types
 * (packfiletype values) joined by ",".
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsBidDocUtils {

    public static final String SCHEME_ENTITY = "pds_extfilter";

    /** The document filter scheme that applies to the project, or null. */
    public static DynamicObject getDocFilterObj(IFormView view, DynamicObject projectObj) {
        if (projectObj == null) {
            return null;
        }
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        DynamicObject project = projectObj;
        if (!project.containsProperty("srctype") && projectId > 0) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
            project = stored == null ? projectObj : stored;
        }
        Object scheme = project.containsProperty("docfilterscheme") ? project.get("docfilterscheme") : null;
        if (scheme instanceof DynamicObject) {
            return (DynamicObject) scheme;
        }
        if (scheme == null || scheme.toString().trim().isEmpty()) {
            DynamicObject flow = project.getDynamicObject("srctype");
            long flowId = flow == null ? 0L : PdsCommonUtils.object2Long(flow.getPkValue());
            scheme = ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId, "docfilterscheme", null,
                    projectId);
        }
        return findScheme(scheme);
    }

    /** The document types the scheme allows; empty when there is no scheme or it names none. */
    public static Set<String> getAllowDocTypeSet(DynamicObject extFilterObj) {
        Set<String> docTypes = new LinkedHashSet<>();
        if (extFilterObj == null) {
            return docTypes;
        }
        String text = extFilterObj.getString("doctype");
        if (text.isEmpty() && PdsCommonUtils.object2Long(extFilterObj.getPkValue()) > 0) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(extFilterObj.getPkValue(), SCHEME_ENTITY);
            text = stored == null ? "" : stored.getString("doctype");
        }
        for (String docType : text.split(",")) {
            if (!docType.trim().isEmpty()) {
                docTypes.add(docType.trim());
            }
        }
        return docTypes;
    }

    private static DynamicObject findScheme(Object scheme) {
        if (scheme instanceof DynamicObject) {
            return (DynamicObject) scheme;
        }
        if (scheme == null || scheme.toString().trim().isEmpty()) {
            return null;
        }
        String text = scheme.toString().trim();
        QFilter filter = new QFilter("number", "=", text);
        if (text.matches("\\d+")) {
            filter.or("id", "=", Long.valueOf(text));
        }
        DynamicObject row = QueryServiceHelper.queryOne(SCHEME_ENTITY, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), SCHEME_ENTITY);
    }
}
