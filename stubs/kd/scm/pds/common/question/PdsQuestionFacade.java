/*
 * Replacement of the shared sourcing library: questions of a sourcing project and the bills that
 * handle them. A question (src_question: project, package, billno) has a reply status "replystatus":
 * "A" open, "B" being handled, "C" replied. A handling bill (src_query, src_clarify: project, package,
 * supplierscope = the suppliers it goes to) is opened from the question list with the selected
 * question ids in the custom parameter "billid" (or with a "project"); saving it marks those
 * questions as being handled, submitting it marks them replied.
 */
package kd.scm.pds.common.question;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsQuestionFacade {

    public static final String QUESTION_ENTITY = "src_question";

    public static final String STATUS_OPEN = "A";

    public static final String STATUS_HANDLING = "B";

    public static final String STATUS_REPLIED = "C";

    /** Page cache key of the ids of the questions a handling bill was opened for. */
    private static final String SOURCE_QUESTIONS_KEY = "srcquestionids";

    private static final String PROJECT = "project";

    private static final String PACKAGE = "package";

    private static final String SUPPLIER_SCOPE = "supplierscope";

    /** Whether the selected questions (paramMap "billid") can be replied: some are selected and none is replied yet. */
    public static PdsQuestionContext replySelectVerify(String entityName, Map<String, Object> paramMap) {
        PdsQuestionContext context = new PdsQuestionContext();
        Set<Long> ids = PdsCommonUtils.object2Set(paramMap == null ? null : paramMap.get("billid"));
        if (ids.isEmpty()) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("请选择要回复的问题。", "PdsQuestionFacade_0", "scm-pds-common"));
            return context;
        }
        List<String> replied = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,billno,replystatus",
                new QFilter("id", "in", ids).toArray())) {
            if (STATUS_REPLIED.equals(row.getString("replystatus"))) {
                replied.add(row.getString("billno"));
            }
        }
        if (!replied.isEmpty()) {
            context.setSucced(false);
            context.setMessage(String.format(ResManager.loadKDString("问题%1$s已回复，不能再回复。", "PdsQuestionFacade_1",
                    "scm-pds-common"), String.join(",", replied)));
        }
        return context;
    }

    /**
     * Opens the question list of the project: the bill's own id is the project's when isProjectBill,
     * else its "project" field; a list without a model (a list view) takes its first selected bill.
     * Without a project the list shows every question.
     */
    public static void openQuestionList(IFormView view, IDataModel model, String entityName, boolean isProjectBill) {
        long projectId = 0L;
        if (model != null) {
            DynamicObject billObj = model.getDataEntity();
            projectId = isProjectBill ? PdsCommonUtils.object2Long(billObj.getPkValue()) : billObj.getLong("project.id");
        } else {
            BillList list = view.getControl("billlistap");
            Object[] selected = list == null ? new Object[0] : list.getSelectedRows().getPrimaryKeyValues();
            if (selected.length > 0) {
                long billId = PdsCommonUtils.object2Long(selected[0]);
                if (isProjectBill) {
                    projectId = billId;
                } else {
                    String listEntity = list.getEntityId();
                    DynamicObject row = QueryServiceHelper.queryOne(listEntity, "project.id",
                            new QFilter("id", "=", billId).toArray());
                    projectId = row == null ? 0L : row.getLong("project.id");
                }
            }
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityName);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (projectId != 0L) {
            parameter.setCustomParam(PROJECT, projectId);
            parameter.getListFilterParameter().setFilter(new QFilter(PROJECT, "=", projectId));
        }
        view.showForm(parameter);
    }

    public static void clarifyPageInit(IFormView view) {
        pageInit(view);
    }

    public static void queryPageInit(IFormView view) {
        pageInit(view);
    }

    public static void clarifyFilter(IFormView view, BeforeF7SelectEvent evt) {
        f7Filter(view, evt);
    }

    public static void queryFilter(IFormView view, BeforeF7SelectEvent evt) {
        f7Filter(view, evt);
    }

    public static void clarifyPrgChg(IFormView view, PropertyChangedArgs evt) {
        propertyChanged(view, evt);
    }

    public static void queryPrgChg(IFormView view, PropertyChangedArgs evt) {
        propertyChanged(view, evt);
    }

    /** Before save/submit of a clarification: the project is required; a submit also needs the suppliers it goes to. */
    public static void clarifyHandle(IFormView view, BeforeDoOperationEventArgs evt) {
        beforeSave(view, evt, true);
    }

    /** Before save/submit of a question bill: the project is required. */
    public static void queryHandle(IFormView view, BeforeDoOperationEventArgs evt) {
        beforeSave(view, evt, false);
    }

    /** After a successful save: the questions the bill was opened for are being handled. */
    public static void auditAfterSave(IFormView view, AfterDoOperationEventArgs args) {
        if (isSuccess(args)) {
            setQuestionStatus(view, STATUS_HANDLING);
        }
    }

    /** After a successful submit: the questions the bill was opened for are replied. */
    public static void doSubmitAfterSubmit(IFormView view, AfterDoOperationEventArgs args) {
        if (isSuccess(args)) {
            setQuestionStatus(view, STATUS_REPLIED);
        }
    }

    /**
     * Fills an empty project from the custom parameter "project", else from the first question the
     * bill was opened for (and its package when all those questions share one), and remembers those
     * questions for the write-back.
     */
    private static void pageInit(IFormView view) {
        IDataModel model = view.getModel();
        Set<Long> questionIds = PdsCommonUtils.object2Set(view.getFormShowParameter().getCustomParam("billid"));
        if (!questionIds.isEmpty()) {
            PdsCommonUtils.setPageCache(view.getPageCache(), SOURCE_QUESTIONS_KEY, questionIds);
        }
        if (model.getDataEntity().getDynamicObject(PROJECT) != null) {
            return;
        }
        Object projectId = view.getFormShowParameter().getCustomParam(PROJECT);
        if (projectId != null && PdsCommonUtils.object2Long(projectId) != 0L) {
            model.setValue(PROJECT, PdsCommonUtils.object2Long(projectId));
            return;
        }
        if (questionIds.isEmpty()) {
            return;
        }
        DynamicObject[] questions = BusinessDataServiceHelper.load(QUESTION_ENTITY, "id,project,package",
                new QFilter("id", "in", questionIds).toArray(), "id");
        if (questions.length == 0) {
            return;
        }
        model.setValue(PROJECT, questions[0].getLong("project.id"));
        Set<Long> packageIds = new LinkedHashSet<>();
        for (DynamicObject question : questions) {
            packageIds.add(question.getLong("package.id"));
        }
        long packageId = packageIds.iterator().next();
        if (packageIds.size() == 1 && packageId != 0L) {
            model.setValue(PACKAGE, packageId);
        }
    }

    /**
     * package: the packages of the bill's project; supplierscope: the suppliers quoting on the
     * project (and on the package when one is chosen). Both need the project first.
     */
    private static void f7Filter(IFormView view, BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (!PACKAGE.equals(key) && !SUPPLIER_SCOPE.equals(key)) {
            return;
        }
        DynamicObject billObj = view.getModel().getDataEntity();
        long projectId = billObj.getLong("project.id");
        if (projectId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择寻源项目。", "PdsQuestionFacade_2", "scm-pds-common"));
            evt.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if (PACKAGE.equals(key)) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("project.id", "=", projectId));
            return;
        }
        QFilter quoteFilter = new QFilter(PROJECT, "=", projectId).and("supplier", ">", 0L);
        long packageId = billObj.getLong("package.id");
        if (packageId != 0L) {
            quoteFilter.and(PACKAGE, "=", packageId);
        }
        Set<Long> supplierIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "supplier.id", quoteFilter.toArray())) {
            supplierIds.add(row.getLong("supplier.id"));
        }
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", supplierIds));
    }

    /** A new project empties package and suppliers; a new package empties the suppliers. */
    private static void propertyChanged(IFormView view, PropertyChangedArgs evt) {
        String key = evt.getProperty().getName();
        if (PROJECT.equals(key)) {
            view.getModel().setValue(PACKAGE, null);
            view.getModel().setValue(SUPPLIER_SCOPE, null);
        } else if (PACKAGE.equals(key)) {
            view.getModel().setValue(SUPPLIER_SCOPE, null);
        }
    }

    private static void beforeSave(IFormView view, BeforeDoOperationEventArgs evt, boolean needScopeOnSubmit) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        String message = null;
        if (billObj.getDynamicObject(PROJECT) == null) {
            message = ResManager.loadKDString("请先选择寻源项目。", "PdsQuestionFacade_2", "scm-pds-common");
        } else if (needScopeOnSubmit && "submit".equals(getOperateKey(evt))
                && billObj.getDynamicObjectCollection(SUPPLIER_SCOPE).isEmpty()) {
            message = ResManager.loadKDString("请选择发放对象。", "PdsQuestionFacade_3", "scm-pds-common");
        }
        if (message != null) {
            evt.setCancel(true);
            evt.setCancelMessage(message);
            view.showTipNotification(message);
        }
    }

    private static String getOperateKey(BeforeDoOperationEventArgs evt) {
        Object source = evt.getSource();
        return source instanceof AbstractOperate ? ((AbstractOperate) source).getOperateKey() : "";
    }

    private static boolean isSuccess(AfterDoOperationEventArgs args) {
        return args.getOperationResult() != null && args.getOperationResult().isSuccess();
    }

    /** Sets the reply status of the questions the bill was opened for; a replied question stays replied. */
    private static void setQuestionStatus(IFormView view, String status) {
        Set<Long> questionIds = PdsCommonUtils.getPageCache(view.getPageCache(), SOURCE_QUESTIONS_KEY);
        if (questionIds.isEmpty()) {
            return;
        }
        DynamicObject[] questions = BusinessDataServiceHelper.load(QUESTION_ENTITY, "id,replystatus",
                new QFilter("id", "in", questionIds).toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject question : questions) {
            if (!STATUS_REPLIED.equals(question.getString("replystatus"))) {
                question.set("replystatus", status);
                changed.add(question);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
