/*
 * Opens the project-level evaluation scheme for the selected entry row. getStandardScheme first
 * checks that the parent project has been saved and that a row with a standard scheme is selected,
 * and it records that row's index on the context. setProjectScheme later reads that index, so
 * getStandardScheme must run first. getProjectScheme then finds the src_scheme record tied to this
 * project and standard scheme, or builds one by copying the standard scheme and saving it. Its id
 * is written into the row's proscheme field, and the scheme is opened in a new main tab.
 */
package kd.scm.src.formplugin.edit;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评标方案，扩展插件，处理器。
 */
public class SrcProjectSchemeHandler  implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    /**
     * This is the plugin entry point, and all of its work is done by setProjectScheme.
     */
    @Override
    public void process(ExtPluginContext context) {
        setProjectScheme(context);
    }

    /**
     * 处理评标方案
     *
     * @param context
     */
    private void setProjectScheme(ExtPluginContext context) {

        // A null result means a tip has already been shown, because the project is unsaved, no row
        // is selected or the row has no scheme, so nothing else happens.
        DynamicObject stdSchemeObj = getStandardScheme(context);
        if (null == stdSchemeObj) {
            return;
        }
        // The project is the parent view's data entity; its id and billno identify and name the
        // project-level scheme.
        DynamicObject projectObj = (DynamicObject) context.getView().getParentView().getModel().getDataEntity();
        DynamicObject proSchemeObj = getProjectScheme(projectObj, stdSchemeObj);
        if (null == proSchemeObj) {
            return;
        }
        // context.getIndex() is the first selected row, which getStandardScheme stored on the
        // context.
        String entrystatus = context.getView().getModel()
                .getEntryRowEntity("entryentity", context.getIndex())
                .getString("entrystatus");
        // The row index and entry status are passed to the opened scheme page as custom
        // parameters.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("index", context.getIndex());
        paramMap.put("entrystatus", entrystatus);
        // The row's proscheme field receives the project scheme id before the page opens.
        context.getView().getModel().setValue("proscheme",
                proSchemeObj.getLong("id"), context.getIndex());
        // Only entry status "A" opens the scheme for editing; any other status, including a
        // missing one, opens it read-only.
        if ("A".equals(entrystatus)) {
            OpenFormUtils.openBillPage(context.getView(), "src_scheme2",
                    proSchemeObj.getLong("id"),
                    BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
        } else {
            OpenFormUtils.openBillPage(context.getView(), "src_scheme2",
                    proSchemeObj.getLong("id"),
                    BillOperationStatus.VIEW, ShowType.MainNewTabPage, paramMap, null);
        }
    }

    /**
     * 获取标准方案
     */
    private DynamicObject getStandardScheme(ExtPluginContext context) {

        // A blank billno is taken to mean the project has never been saved, so no project scheme
        // is built for it.
        if (StringUtils.isBlank(context.getView().getParentView().getModel().getDataEntity().get("billno"))) {
            context.getView().showTipNotification(ResManager.loadKDString("该项目未保存，请先保存后，再维护项目评标方案。",
                    "SrcProjectSchemeHandler_2", "scm-src-formplugin", new Object[0]));
            return null;
        }

        EntryGrid grid = context.getView().getControl("entryentity");
        // Only the first selected row is used; if rows 2 and 5 are selected, row 2 is used.
        int[] indexs = grid.getSelectRows();
        if (null == indexs || indexs.length == 0) {
            context.getView().showTipNotification(ResManager.loadKDString("请选择分录行，再维护项目评标方案。",
                    "SrcProjectSchemeHandler_3",
                    "scm-src-formplugin", new Object[0]));
            return null;

        }
        DynamicObject row = context.getView().getModel()
                .getEntryRowEntity("entryentity", indexs[0]);
        // The chosen row index is kept on the context so that setProjectScheme writes to and opens
        // the same row.
        context.setIndex(indexs[0]);
        DynamicObject stdSchemeObj = row.getDynamicObject("scheme");
        // The tip is shown and null is still returned, which stops the caller.
        if (null == stdSchemeObj) {
            context.getView()
                    .showTipNotification(ResManager.loadKDString("请选择评标方案，再维护项目评标方案。",
                            "SrcProjectSchemeHandler_4",
                            "scm-src-formplugin", new Object[0]));
        }
        return stdSchemeObj;
    }

    /**
     * 获取项目方案
     *
     * @param projectObj
     * @param stdSchemeObj
     */
    private DynamicObject getProjectScheme(DynamicObject projectObj, DynamicObject stdSchemeObj) {

        // The filter matches a project scheme by both the project id and the standard scheme id,
        // so each project keeps one copy per standard scheme.
        QFilter qfilter = new QFilter("projectid", "=", projectObj.getLong("id"));
        qfilter.and("schemeid", "=", stdSchemeObj.getLong("id"));

        // Only the id is selected, because the caller reads nothing but getLong("id").
        DynamicObject proSchemeObj = QueryServiceHelper.queryOne("src_scheme", "id",
                qfilter.toArray());
        if (null != proSchemeObj) {
            return proSchemeObj;
        }

        // If no copy exists yet, one is created and saved, so the next call for the same pair
        // finds it here.
        return createProjectScheme(projectObj, stdSchemeObj);

    }

    /**
     * 创建项目方案，复制标准方案
     *
     * @param projectObj
     * @param schemeObj
     */
    private DynamicObject createProjectScheme(DynamicObject projectObj, DynamicObject schemeObj) {

        // The full standard scheme is loaded by primary key so that its header fields and both
        // entry collections are available to copy.
        DynamicObject stdSchemeObj = (DynamicObject) BusinessDataServiceHelper
                .loadSingle(SrmCommonUtil.getPkValue(schemeObj), "src_scheme");
        DynamicObject proSchemeObj = (DynamicObject) BusinessDataServiceHelper
                .newDynamicObject("src_scheme");
        // Values are copied from the standard scheme for every property that the new src_scheme
        // object defines.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(proSchemeObj);
        PdsCommonUtils.copyDynamicObjectValue(stdSchemeObj, proSchemeObj, properties, Collections.emptySet(), -1);
        // 个别字段处理
        setSpecialValue(projectObj, stdSchemeObj, proSchemeObj);
        // Rows are copied for both entry collections, entryentity and entryentity_para, after the
        // header fields have been set.
        PdsCommonUtils.copyDynamicObjectEntryValue(null, stdSchemeObj, "entryentity", proSchemeObj,
                "entryentity", null);
        PdsCommonUtils.copyDynamicObjectEntryValue(null, stdSchemeObj, "entryentity_para",
                proSchemeObj, "entryentity_para", null);
        // The copy is saved before it is returned, so its id is persisted and later lookups by
        // project and scheme find it.
        PdsCommonUtils.saveDynamicObjects(proSchemeObj);
        return proSchemeObj;
    }

    /**
     * 特殊值处理
     *
     * @param projectObj
     * @param stdSchemeObj
     * @param proSchemeObj
     */
    private void setSpecialValue(DynamicObject projectObj, DynamicObject stdSchemeObj, DynamicObject proSchemeObj) {

        // projectid and schemeid are the keys that getProjectScheme filters on, and they link the
        // copy to its project and source scheme.
        proSchemeObj.set("projectid", projectObj.getLong("id"));
        proSchemeObj.set("schemeid", stdSchemeObj.getLong("id"));
        // For example, standard number S01 and project billno P100 give the number S01_P100.
        proSchemeObj.set("number", stdSchemeObj.getString("number") + '_' + projectObj.getString("billno"));
        // The copy is marked as not preset, its isv_id is cleared, and it is stamped with the
        // current user and time as creator.
        proSchemeObj.set("issyspreset", "0");
        proSchemeObj.set("isv_id", null);
        proSchemeObj.set("creator", RequestContext.get().getCurrUserId());
        proSchemeObj.set("createtime", TimeServiceHelper.now());
    }

}
