/*
 * Entry points for the negotiation form. Each public operation builds an ExtPluginContext from the
 * view and its parent view, then runs the extension handlers registered under one interface's
 * simple name. The init, prepare, verify, add and pre-save steps therefore only differ by
 * interface and flag. addNegBill alone runs its handlers inside a transaction. The two filter
 * methods are meant to be used together: getNegExtFilter builds the project's configured extension
 * filter, and getNegExtFilterPurlistIds turns it into purchase-list ids.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcNegotiateFacade {

    /**
     * Init handlers only fill defaults on the view, so no context is returned.
     */
    public static void setDefaultValue(IFormView view, String operationKey) {
        ExtPluginContext context = createContext(view, operationKey);
        ExtPluginFactory.executeExtplugin(ISrcNegotiateInit.class.getSimpleName(), context, true);
    }

    public static ExtPluginContext prepareData(IFormView view, String operationKey) {
        ExtPluginContext context = createContext(view, operationKey);
        ExtPluginFactory.executeExtplugin(ISrcNegotiatePrepareData.class.getSimpleName(), context, false);
        return context;
    }

    public static ExtPluginContext addNegBillVerify(IFormView view, String operationKey) {
        ExtPluginContext context = createContext(view, operationKey);
        ExtPluginFactory.executeExtplugin(ISrcNegotiateVerify.class.getSimpleName(), context, false);
        return context;
    }

    public static ExtPluginContext addNegBill(IFormView view, String operationKey) {
        ExtPluginContext context = createContext(view, operationKey);
        // An exception from any handler marks the transaction handle for rollback and is rethrown
        // as KDBizException whose message holds the full stack trace text.
        try (TXHandle h = TX.required()) {
            try {
                ExtPluginFactory.executeExtplugin(ISrcNegotiateAddNegBill.class.getSimpleName(), context, false);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ExceptionUtil.getStackTrace(e));
            }
        }
        return context;
    }

    public static ExtPluginContext beforeSaveHandle(IFormView view, String operationKey) {
        ExtPluginContext context = createContext(view, operationKey);
        ExtPluginFactory.executeExtplugin(ISrcNegotiatePreSave.class.getSimpleName(), context, true);
        return context;
    }

    /**
     * Requires a parent view whose model holds either the project itself or a bill with a project
     * field; isNotProjectBill decides which. The bill id starts as the current model's "parentid",
     * and handlers such as the add step may overwrite it.
     */
    private static ExtPluginContext createContext(IFormView view, String operationKey) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setOperationKey(operationKey);
        context.setBillObj(view.getParentView().getModel().getDataEntity());
        long projectId = 0L;
        // Example: when the form is opened from the project, the project id is the parent entity's
        // own id rather than its "project.id".
        if (PdsCommonUtils.isNotProjectBill(context.getView().getParentView().getEntityId())) {// 若不是项目打开，关联的就是项目字段了
            projectId = view.getParentView().getModel().getDataEntity().getLong("project.id");
            context.setProjectObj(view.getParentView().getModel().getDataEntity().getDynamicObject("project"));
        } else {
            projectId = view.getParentView().getModel().getDataEntity().getLong("id");
            context.setProjectObj(view.getParentView().getModel().getDataEntity());
        }
        context.setProjectId(projectId);

        long billId = context.getView().getModel().getDataEntity().getLong("parentid");
        context.setBillId(billId);

        return context;
    }

    public static QFilter getNegExtFilter(long projectId) {
        // 读取项目配置的扩展过滤编号
        QFilter qfilters = new QFilter("id", "=", projectId);
        qfilters.and("extfilter", ">", 0);
        DynamicObject cfgObj = QueryServiceHelper.queryOne("src_compare_config", "extfilter.number",
                qfilters.toArray());
        String filterNumber = null;
        if (null != cfgObj) {
            // A missing number on a found config falls back to the same default as no config at
            // all.
            filterNumber = PdsCommonUtils.object2String(cfgObj.get("extfilter.number"), "negotiate001");
        } else {
            filterNumber = "negotiate001";
        }

        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("projectid", projectId);
        QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", filterNumber, null, paramMap);
        // When no filter can be built, null is returned as is; otherwise the result is narrowed to
        // this project.
        if (null != qfilter) {
            // 还需加上项目的条件
            qfilter.and("project", "=", projectId);
        }
        return qfilter;
    }

    public static Set<Long> getNegExtFilterPurlistIds(QFilter qfilter) {
        // Both early returns give an immutable empty set, so callers must not add to the result.
        if (null == qfilter) {
            return Collections.emptySet();
        }

        // 按过滤条件查询采购清单id集合
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id", qfilter.toArray());
        if (rows.size() == 0) {
            return Collections.emptySet();
        }
        return rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }
}
