/*
 * Replacement of the shared sourcing library: the values a caller hands to the extension handlers it
 * runs by name, and the values the handlers hand back (succed, verifyOk, message, results). A new
 * context counts as successful and verified until a handler says otherwise.
 */
package kd.scm.pds.common.extplugin;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class ExtPluginContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private IFormView view;
    private String entityId;
    private String entryEntityId;
    private String pentitykey;
    private String operationKey;
    private String sourceBill;
    private long projectId;
    private long billId;
    private int index;
    private DynamicObject projectObj;
    private DynamicObject billObj;
    private DynamicObject compObj;
    private DynamicObject targetObj;
    private DynamicObject extFilterObj;
    private DynamicObject sourceRow;
    private DynamicObject targetRow;
    private DynamicObject[] rows;
    private List<DynamicObject> sourceObjs;
    private Map<String, List<DynamicObject>> objsMap;
    private Map<Object, Object> paramMap = new HashMap<>();
    private QFilter qfilters;
    private Set<Long> packageIds;
    private Set<Long> handleIds;
    private Set<String> compKeys;
    private Set<String> excludedFields;
    private EventObject eventObj;
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    private AfterDoOperationEventArgs afterDoOperationEventArgs;
    private PropertyChangedArgs propertyChangeArgs;
    private BeforeF7SelectEvent beforeF7SelectEvent;
    private HyperLinkClickEvent hyperLinkClickEvent;
    private PushArgs pushArgs;
    private boolean succed = true;
    private boolean verifyOk = true;
    private StringBuilder message;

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

    /** The entry the source objects were read from ("entry" for the rows of a multi-value field). */
    public String getEntryEntityId() {
        return entryEntityId;
    }

    public void setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
    }

    /** The entity of the parent bill a component belongs to. */
    public String getPentitykey() {
        return pentitykey;
    }

    public void setPentitykey(String pentitykey) {
        this.pentitykey = pentitykey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The caller that runs the handlers (e.g. the plug-in's name). */
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    /** A row index of the view's entry that the handler works on. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DynamicObject getProjectObj() {
        return projectObj;
    }

    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    /** The data entity of the component page that runs the handler. */
    public DynamicObject getCompObj() {
        return compObj;
    }

    public void setCompObj(DynamicObject compObj) {
        this.compObj = compObj;
    }

    /** An object the handler made (e.g. a copy of the bill). */
    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public void setTargetObj(DynamicObject targetObj) {
        this.targetObj = targetObj;
    }

    /** The filter configuration (e.g. of the bid documents) the handler applies. */
    public DynamicObject getExtFilterObj() {
        return extFilterObj;
    }

    public void setExtFilterObj(DynamicObject extFilterObj) {
        this.extFilterObj = extFilterObj;
    }

    public DynamicObject getSourceRow() {
        return sourceRow;
    }

    public void setSourceRow(DynamicObject sourceRow) {
        this.sourceRow = sourceRow;
    }

    public DynamicObject getTargetRow() {
        return targetRow;
    }

    public void setTargetRow(DynamicObject targetRow) {
        this.targetRow = targetRow;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    public List<DynamicObject> getSourceObjs() {
        return sourceObjs;
    }

    public void setSourceObjs(List<DynamicObject> sourceObjs) {
        this.sourceObjs = sourceObjs;
    }

    /** Selected objects grouped by a key the handler knows (e.g. the rows of each supplier). */
    public Map<String, List<DynamicObject>> getObjsMap() {
        return objsMap;
    }

    public void setObjsMap(Map<String, List<DynamicObject>> objsMap) {
        this.objsMap = objsMap;
    }

    /** Free parameters; never null. */
    public Map<Object, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<Object, Object> paramMap) {
        this.paramMap = paramMap == null ? new HashMap<>() : paramMap;
    }

    public void addParam(String key, Object value) {
        paramMap.put(key, value);
    }

    /** A filter a handler hands back (or is given) for the rows to load. */
    public QFilter getQfilters() {
        return qfilters;
    }

    public void setQfilters(QFilter qfilters) {
        this.qfilters = qfilters;
    }

    public Set<Long> getPackageIds() {
        return packageIds;
    }

    public void setPackageIds(Set<Long> packageIds) {
        this.packageIds = packageIds;
    }

    /** The ids of the objects a handler dealt with (e.g. the projects an automatic task started). */
    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    public Set<String> getCompKeys() {
        return compKeys;
    }

    public void setCompKeys(Set<String> compKeys) {
        this.compKeys = compKeys;
    }

    public Set<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(Set<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public EventObject getEventObj() {
        return eventObj;
    }

    public void setEventObj(EventObject eventObj) {
        this.eventObj = eventObj;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public AfterDoOperationEventArgs getAfterDoOperationEventArgs() {
        return afterDoOperationEventArgs;
    }

    public void setAfterDoOperationEventArgs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.afterDoOperationEventArgs = afterDoOperationEventArgs;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    public BeforeF7SelectEvent getBeforeF7SelectEvent() {
        return beforeF7SelectEvent;
    }

    public void setBeforeF7SelectEvent(BeforeF7SelectEvent beforeF7SelectEvent) {
        this.beforeF7SelectEvent = beforeF7SelectEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setHyperLinkClickEvent(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public PushArgs getPushArgs() {
        return pushArgs;
    }

    public void setPushArgs(PushArgs pushArgs) {
        this.pushArgs = pushArgs;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public boolean isVerifyOk() {
        return verifyOk;
    }

    public void setVerifyOk(boolean verifyOk) {
        this.verifyOk = verifyOk;
    }

    /** The handlers' message, or null when none gave one. */
    public StringBuilder getMessage() {
        return message;
    }

    /** Adds the message to those the context's handlers gave before, so that several add up. */
    public void setMessage(StringBuilder message) {
        setMessage(message == null ? null : message.toString());
    }

    public void setMessage(String message) {
        if (message == null) {
            return;
        }
        if (this.message == null) {
            this.message = new StringBuilder();
        }
        this.message.append(message);
    }
}
