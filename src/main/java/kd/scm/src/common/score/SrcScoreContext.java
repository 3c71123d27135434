/*
 * Carries the state of one scoring-assistant request between SrcScoreFacade's steps.
 * createScoreContext fills the view, entity id, evaluate flag, params and project; getQFilter
 * reads the project, task, supplier and param fields and stores scoreQFilter. queryScoreData
 * stores the loaded details in scoreObjs, and submitScoreData records the commit result. Apart
 * from the null guard on setScoreObjs, the accessors only read and write their fields.
 */
package kd.scm.src.common.score;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 评分上下文：评分助手的查询条件（项目、评分任务、供应商）、查出的评分明细，以及保存、提交的结果。
 */
public class SrcScoreContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized context has no view, and loadScoreData then returns without
     * doing anything.
     */
    private transient IFormView view;

    private String entityId;

    /**
     * Picks the evaluation task and detail entities over the bid-scoring ones in every facade
     * query. When no basetype param is given, it also drops the exclusion of types 4 and 7.
     */
    private boolean evaluate;

    /**
     * 0 means none. getQFilter then falls back to the "project" param, and autoScoreForProject
     * refuses to run.
     */
    private long projectId;

    /** 评分任务 id */
    private Set<Long> projectSet;

    /**
     * Filters on the task's supplier only when it is positive.
     */
    private long supplierId;

    /**
     * The form's custom params. createScoreContext turns null into an empty map, and getQFilter
     * guards against a null stored through the setter.
     */
    private Map<String, Object> paramMap = new HashMap<>();

    private String opKey;

    /**
     * Gates only the notifications of save, submit and auto-score. The commit result is recorded
     * either way.
     */
    private boolean showMessage;

    /**
     * When null, queryScoreData uses the full detail field list.
     */
    private String selectFields;

    /**
     * When null, queryScoreData builds it through getQFilter first. A filter that is already set
     * is used as is.
     */
    private QFilter scoreQFilter;

    /**
     * Starts empty, and the setter replaces null with an empty array, so getScoreObjs never
     * returns null.
     */
    private DynamicObject[] scoreObjs = new DynamicObject[0];

    private boolean commitSucced;

    private String commitMessage = "";

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public Set<Long> getProjectSet() {
        return projectSet;
    }

    public void setProjectSet(Set<Long> projectSet) {
        this.projectSet = projectSet;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter getScoreQFilter() {
        return scoreQFilter;
    }

    public void setScoreQFilter(QFilter scoreQFilter) {
        this.scoreQFilter = scoreQFilter;
    }

    public DynamicObject[] getScoreObjs() {
        return scoreObjs;
    }

    public void setScoreObjs(DynamicObject[] scoreObjs) {
        // The null guard lets callers loop over getScoreObjs without checking it.
        this.scoreObjs = scoreObjs == null ? new DynamicObject[0] : scoreObjs;
    }

    public boolean isCommitSucced() {
        return commitSucced;
    }

    public void setCommitSucced(boolean commitSucced) {
        this.commitSucced = commitSucced;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }
}
