/* Replacement of the shared sourcing library: common helpers of the sourcing plug-ins. */
package kd.scm.pds.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Values;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * Common helpers of the sourcing plug-ins. Conventions they rely on:
 * <ul>
 * <li>The bills of a project's flow share the project's id; a bill outside the flow (a supplier's
 * tender, a change or negotiation bill ...) refers to its project in "project".</li>
 * <li>A component is a form shown inside a bill; it is the child view of the bill's view.</li>
 * <li>A multi-select field holds rows whose "fbasedataid" is the chosen base data.</li>
 * <li>Copying values never copies a target's identity ("id") or position ("seq"); entries are
 * copied row by row on their own, the rows of a multi-select field as a new collection.</li>
 * </ul>
 */
public class PdsCommonUtils {

    /** The permission item of viewing a list. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** The user type of the staff; other user types are external (supplier) users. */
    private static final String STAFF_USER_TYPE = "1";

    /** The application of the supplier (tender) side. */
    private static final String TND_APP_ID = "tnd";

    /** The entity prefixes of the sourcing applications' bills. */
    private static final String[] SOURCING_BILL_PREFIXES = {"src_", "tnd_", "sou_", "pds_"};

    /** Bills that are not bills of a project's flow: they refer to their project in "project". */
    private static final String[] NOT_PROJECT_BILLS = {"tnd_apply", "tnd_tenderbill", "tnd_quotebill",
        "tnd_bidchange", "tnd_negotiatebill", "src_bidchange", "src_negotiatebill", "src_decisionchg",
        "src_notifysupplier", "src_clarify", "src_query", "src_reply", "src_placeonfile"};

    /** The field mapper entity: "number" and rows "entryentity" (entitykey, entrykey, fieldkey). */
    private static final String FIELD_MAPPER_ENTITY = "pds_fieldmapper";

    /** The business nodes of the sourcing flows: "number" and the bill entity in "bizobject". */
    private static final String BIZ_NODE_ENTITY = "pds_biznode";

    /** Value fields that a copied row never takes over from its source. */
    private static final Set<String> IDENTITY_FIELDS = new LinkedHashSet<>(Arrays.asList("id", "seq"));

    /**
     * The list-permission filter of an entity for the current user: rows of the orgs the user may
     * view the entity in, or null when the user may view it in all orgs.
     */
    public static QFilter setListPermissionFilter(String entityName, String appId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityName, VIEW_PERM_ITEM);
        if (orgs.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter("org", "in", orgs.getHasPermOrgs());
    }

    /** The AND of the filters that are not null, or null when all are. */
    public static QFilter joinFilterByAnd(QFilter[] filters) {
        QFilter joined = null;
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            joined = joined == null ? filter : joined.and(filter);
        }
        return joined;
    }

    // ------------------------------------------------------------------ conversions

    /** The value as a long id (a data entity as its id); null or text that is no number reads as 0. */
    public static long object2Long(Object value) {
        try {
            return Values.toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The value as text (a data entity as its id, a collection as its items joined by ","), or the
     * default when the value is null.
     */
    public static String object2String(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Collection) {
            StringJoiner text = new StringJoiner(",");
            for (Object item : (Collection<?>) value) {
                text.add(object2String(item, ""));
            }
            return text.toString();
        }
        return Values.toText(value);
    }

    /** The value as an int; null and "" read as 0. */
    public static int object2Integer(Object value) {
        return (int) object2Long(value);
    }

    /** The value as a number; null and "" read as 0. */
    public static BigDecimal object2BigDecimal(Object value) {
        return Values.toBigDecimal(value);
    }

    /** The value as a flag: true, "true", "1" or a non-zero number; null reads as false. */
    public static boolean object2Boolean(Object value) {
        return Values.toBoolean(value);
    }

    /**
     * The ids a value holds: the items of a collection or an array, the parts of a comma-separated
     * text, or the value itself (a data entity as its id); ids of 0 left out.
     */
    public static Set<Long> object2Set(Object value) {
        Set<Long> ids = new LinkedHashSet<>();
        if (value == null) {
            return ids;
        }
        Collection<?> items = value instanceof String ? Arrays.asList(((String) value).split(",")) : itemsOf(value);
        for (Object item : items) {
            long id = object2Long(item instanceof String ? ((String) item).trim() : item);
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The items of a collection or an array, else the value itself as the one item (none for null). */
    static Collection<?> itemsOf(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }

    /** The primary key of the data entity as a long; 0 for null. */
    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : object2Long(obj.getPkValue());
    }

    /** The values as a set, in their order. */
    @SafeVarargs
    public static <T> Set<T> buildSet(T... values) {
        Set<T> set = new LinkedHashSet<>();
        if (values != null) {
            set.addAll(Arrays.asList(values));
        }
        return set;
    }

    /** The parts joined into one text; null parts are left out. */
    public static String buildString(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }

    /** The texts one per line. */
    public static String list2String(List<String> texts) {
        return texts == null ? "" : String.join("\n", texts);
    }

    /** The numbers as an int array (null items as 0). */
    public static int[] list2IntegerArray(List<Integer> numbers) {
        if (numbers == null) {
            return new int[0];
        }
        int[] array = new int[numbers.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = numbers.get(i) == null ? 0 : numbers.get(i);
        }
        return array;
    }

    /** The items of the first list that the second holds too, in the first list's order. */
    public static <T> List<T> getIntersectList(List<T> first, List<T> second) {
        List<T> intersect = new ArrayList<>();
        if (first == null || second == null) {
            return intersect;
        }
        for (T item : first) {
            if (second.contains(item) && !intersect.contains(item)) {
                intersect.add(item);
            }
        }
        return intersect;
    }

    /** The items that both sets hold. */
    public static <T> Set<T> getIntersectSet(Set<T> first, Set<T> second) {
        Set<T> intersect = new LinkedHashSet<>();
        if (first == null || second == null) {
            return intersect;
        }
        for (T item : first) {
            if (second.contains(item)) {
                intersect.add(item);
            }
        }
        return intersect;
    }

    /**
     * Whether the value is the text, or holds it: a collection or an array with it as an item, or a
     * comma-separated text with it as a part.
     */
    public static boolean isEqualOrContain(Object value, String text) {
        if (value == null || text == null) {
            return false;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            for (Object item : itemsOf(value)) {
                if (isEqualOrContain(item, text)) {
                    return true;
                }
            }
            return false;
        }
        String valueText = object2String(value, "");
        if (valueText.equals(text)) {
            return true;
        }
        for (String part : valueText.split(",")) {
            if (part.trim().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** The field name before the last separator ("biztype_new" with "_" gives "biztype"). */
    public static String getFieldNameBySubfix(String fieldName, String separator) {
        if (fieldName == null || separator == null || separator.isEmpty()) {
            return fieldName;
        }
        int index = fieldName.lastIndexOf(separator);
        return index > 0 ? fieldName.substring(0, index) : fieldName;
    }

    // ------------------------------------------------------------------ base data and bills

    /** The id of the base data of the entity with this number; 0 when there is none. */
    public static long getBasedataIdByNumber(String entityName, String number) {
        if (entityName == null || number == null) {
            return 0L;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id",
                new QFilter("number", "=", number).toArray());
        return row == null ? 0L : row.getLong("id");
    }

    /** The ids of the base data chosen in the rows of a multi-select field. */
    public static Set<Long> getMultiBaseDataIdSet(DynamicObjectCollection rows) {
        return MultiBasedataUtils.idsOf(rows);
    }

    /** The whole bills of the entity with these ids. */
    public static DynamicObject[] loadBillObjsByIdSet(String entityName, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter("id", "in", ids).toArray());
    }

    /** The bill entity of the business node with this id (its "bizobject"); null when there is none. */
    public static String getNodeEntityNameById(long nodeId) {
        if (nodeId == 0L) {
            return null;
        }
        DynamicObject node = BusinessDataServiceHelper.loadSingle(nodeId, BIZ_NODE_ENTITY);
        if (node == null) {
            return null;
        }
        Object bizObject = node.get("bizobject");
        if (bizObject instanceof DynamicObject) {
            bizObject = ((DynamicObject) bizObject).getString("number");
        }
        String entityName = object2String(bizObject, "");
        return entityName.isEmpty() ? null : entityName;
    }

    /** The bills that are not bills of a project's flow; they refer to their project in "project". */
    public static Set<String> getNotProjectBill() {
        return buildSet(NOT_PROJECT_BILLS);
    }

    /** Whether the entity is a bill outside a project's flow (see getNotProjectBill). */
    public static boolean isNotProjectBill(String entityName) {
        return getNotProjectBill().contains(entityName);
    }

    /** Whether the entity is a bill of the sourcing applications (ids "src_", "tnd_", "sou_", "pds_"). */
    public static boolean isValidBillType(String entityName) {
        if (entityName == null) {
            return false;
        }
        for (String prefix : SOURCING_BILL_PREFIXES) {
            if (entityName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the view shows a sourcing bill (see isValidBillType(String)) with its data; false for
     * no view and for lists and other host forms.
     */
    public static boolean isValidBillType(IFormView view) {
        if (view == null || view.getModel() == null || view.getModel().getDataEntity() == null) {
            return false;
        }
        return isValidBillType(view.getEntityId());
    }

    /** Whether the project is managed by packages (managetype "2"). */
    public static boolean isByPackage(DynamicObject projectObj) {
        return projectObj != null && "2".equals(projectObj.getString("managetype"));
    }

    /**
     * Whether the project of the bill opens its bids by supplier: the parameter "isopenbysupplier"
     * of the project's source flow (pds_flowconfig), which the project may set for itself.
     */
    public static boolean isOpenBySupplier(DynamicObject billObj) {
        return getFlowParameter(billObj, "isopenbysupplier");
    }

    /**
     * Whether the tenders of the bill's project may be shown now: after the bids are opened
     * (openstatus other than "1"), or before when the source flow's parameter
     * "isshowtenderbeforebidopen" is set.
     */
    public static boolean isShowTenderBeforeBidOpen(DynamicObject billObj) {
        DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
        if (projectObj == null) {
            return false;
        }
        String openStatus = projectObj.getString("openstatus");
        if (!openStatus.isEmpty() && !"1".equals(openStatus)) {
            return true;
        }
        return getFlowParameter(projectObj, "isshowtenderbeforebidopen");
    }

    private static boolean getFlowParameter(DynamicObject billObj, String paramKey) {
        DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
        if (projectObj == null) {
            return false;
        }
        long flowId = object2Long(projectObj.get("srctype"));
        return ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig", flowId,
                paramKey, Boolean.FALSE, getPkValue(projectObj)));
    }

    // ------------------------------------------------------------------ users

    /**
     * Whether the current user is a supplier user: an external user type, or an enabled user of a
     * business partner that is a supplier.
     */
    public static boolean isSupUser() {
        RequestContext context = RequestContext.get();
        if (isExternalUserType(context.getUserType())) {
            return true;
        }
        return !BizPartnerUtil.getSupplierByUserOfBizPartner(buildSet("1"), context.getCurrUserId()).isEmpty();
    }

    /** Whether a form runs on the supplier side: in the tender application or for an external user. */
    public static boolean isTnd(String appId, String userType) {
        return TND_APP_ID.equals(appId) || isExternalUserType(userType);
    }

    /**
     * Whether the view runs on the supplier side (its application, or that of the form it is shown
     * in, is the tender application, or the user is external); never for a purchasing agent.
     */
    public static boolean isTnd(IFormView view, boolean isPurAgent) {
        if (isPurAgent) {
            return false;
        }
        String appId = null;
        for (IFormView current = view; current != null && appId == null; current = current.getParentView()) {
            FormShowParameter parameter = current.getFormShowParameter();
            if (parameter != null && parameter.getAppId() != null && !parameter.getAppId().isEmpty()) {
                appId = parameter.getAppId();
            }
        }
        return isTnd(appId, RequestContext.get().getUserType());
    }

    private static boolean isExternalUserType(String userType) {
        return userType != null && !userType.trim().isEmpty() && !STAFF_USER_TYPE.equals(userType.trim());
    }

    // ------------------------------------------------------------------ views, params and caches

    /** The custom parameter of the form the view shows; null when there is no view or no such param. */
    public static Object getCustomParamValue(IFormView view, String key) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        return view.getFormShowParameter().getCustomParam(key);
    }

    /** The source type (its number) the list was opened for: custom param "sourcetype"; "" when none. */
    public static String getCustomParams(IFormView view) {
        Object sourceType = getCustomParamValue(view, "sourcetype");
        if (sourceType instanceof DynamicObject) {
            return ((DynamicObject) sourceType).getString("number");
        }
        return object2String(sourceType, "");
    }

    /**
     * The rows selected in the list: "billid" the list of their primary keys and, for rows of an
     * entry, "entryid" the list of their entry keys.
     */
    public static Map<String, Object> getSelectPrimaryKeysMap(IFormView view) {
        Map<String, Object> paramMap = new HashMap<>(4);
        List<Long> billIds = new ArrayList<>(ListSelectUtils.getListSelectPrimaryKeys(view));
        List<Long> entryIds = new ArrayList<>(ListSelectUtils.getListSelectEntryPrimaryKeys(view));
        paramMap.put("billid", billIds);
        if (!entryIds.isEmpty()) {
            paramMap.put("entryid", entryIds);
        }
        return paramMap;
    }

    /** The ids kept in the page cache under the key (comma-separated); empty when none. */
    public static Set<Long> getPageCache(IPageCache pageCache, String key) {
        if (pageCache == null) {
            return new LinkedHashSet<>();
        }
        return object2Set(pageCache.get(key));
    }

    /** Keeps the ids in the page cache under the key (comma-separated), replacing what it held. */
    public static void setPageCache(IPageCache pageCache, String key, Set<Long> ids) {
        if (pageCache == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (ids != null) {
            for (Long id : ids) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(id);
            }
        }
        pageCache.put(key, text.toString());
    }

    /**
     * The key under which the page id of a form opened for an object is kept for the current user:
     * "&lt;prefix&gt;_&lt;user id&gt;_&lt;suffix&gt;".
     */
    public static String getPageIdKey(IFormView view, String prefix, String suffix) {
        return prefix + '_' + RequestContext.get().getCurrUserId() + '_' + suffix;
    }

    /** Refreshes the form the view was opened from (its "refresh" operation) and sends it to the client. */
    public static void refreshParentView(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        if (parentView == null) {
            return;
        }
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);
    }

    /**
     * A value of the bill the component view is shown in: the parent bill's own value, else the value
     * of the parent bill's project; null without a parent.
     */
    public static Object getValueFromParent(IFormView view, String fieldKey) {
        IFormView parentView = view == null ? null : view.getParentView();
        if (parentView == null || parentView.getModel() == null) {
            return null;
        }
        return getBillOrProjectValue(parentView.getModel().getDataEntity(), fieldKey);
    }

    /**
     * The project of the bill the component view is shown in: the parent bill when it is a project,
     * else the project it refers to, else the parent bill's own id (the bills of a flow share the
     * project's id). Without a parent, the component's own "parentid", "projectf7" or "project".
     */
    public static long getProjectIdByCompView(IFormView view) {
        if (view == null) {
            return 0L;
        }
        IFormView parentView = view.getParentView();
        if (parentView != null && parentView.getModel() != null && parentView.getModel().getDataEntity() != null) {
            DynamicObject billObj = parentView.getModel().getDataEntity();
            if (!"src_project".equals(parentView.getEntityId())) {
                for (String key : new String[] {"project", "projectf7"}) {
                    long projectId = object2Long(billObj.get(key));
                    if (projectId != 0L) {
                        return projectId;
                    }
                }
            }
            return getPkValue(billObj);
        }
        DynamicObject compObj = view.getModel() == null ? null : view.getModel().getDataEntity();
        if (compObj == null) {
            return 0L;
        }
        for (String key : new String[] {"parentid", "projectf7", "project"}) {
            long projectId = object2Long(compObj.get(key));
            if (projectId != 0L) {
                return projectId;
            }
        }
        return 0L;
    }

    /** The source flow (srctype) of the component's bill or of its project; 0 when none. */
    public static long getSourceFlowIdByCompView(IFormView view) {
        return object2Long(getCompViewValue(view, "srctype"));
    }

    /** The tax type of the component's bill or of its project; "" when none. */
    public static String getTaxTypeByCompView(IFormView view) {
        return object2String(getCompViewValue(view, "taxtype"), "");
    }

    /** The tiered-price type of the component's bill or of its project; "" when none. */
    public static String getTieredTypeByCompView(IFormView view) {
        return object2String(getCompViewValue(view, "tieredtype"), "");
    }

    private static Object getCompViewValue(IFormView view, String fieldKey) {
        if (view == null) {
            return null;
        }
        IFormView parentView = view.getParentView();
        if (parentView != null && parentView.getModel() != null && parentView.getModel().getDataEntity() != null) {
            return getBillOrProjectValue(parentView.getModel().getDataEntity(), fieldKey);
        }
        long projectId = getProjectIdByCompView(view);
        DynamicObject projectObj = projectId == 0L ? null : BusinessDataServiceHelper.loadSingle(projectId,
                "src_project");
        return projectObj == null ? null : projectObj.get(fieldKey);
    }

    private static Object getBillOrProjectValue(DynamicObject billObj, String fieldKey) {
        if (billObj == null) {
            return null;
        }
        Object value = billObj.get(fieldKey);
        if (!isEmptyValue(value)) {
            return value;
        }
        DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
        if (projectObj == null || projectObj == billObj) {
            return value;
        }
        Object projectValue = projectObj.get(fieldKey);
        return isEmptyValue(projectValue) ? value : projectValue;
    }

    private static boolean isEmptyValue(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    // ------------------------------------------------------------------ controls

    /** Makes the field editor required or optional. */
    public static void setFieldMastInput(IFormView view, String fieldKey, boolean mustInput) {
        FieldEdit edit = view == null ? null : view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    /** Gives the entry grid's column the title (its "header", in zh_CN). */
    public static void setEntryGridTitle(IFormView view, String entryKey, String fieldKey, String title) {
        EntryGrid grid = view == null ? null : view.getControl(entryKey);
        if (grid == null) {
            return;
        }
        Map<String, Object> header = new HashMap<>(2);
        header.put("zh_CN", title);
        grid.setColumnProperty(fieldKey, "header", header);
    }

    /**
     * Fills the combo with the fields of the entity: its header fields, and the fields of its
     * entries as "entry.field"; each named by its caption. No entity gives no items.
     */
    public static void setCombListValue(IFormView view, String entityKey, String comboKey) {
        ComboEdit combo = view == null ? null : view.getControl(comboKey);
        if (combo == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        if (entityKey != null && !entityKey.trim().isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityKey);
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObjectType rowType = PdsMetadataUtil.getEntryRowType(property);
                if (rowType == null) {
                    items.add(new ComboItem(property.getDisplayName(), property.getName()));
                    continue;
                }
                for (IDataEntityProperty rowProperty : rowType.getProperties()) {
                    if (!(rowProperty instanceof DynamicCollectionProperty)) {
                        items.add(new ComboItem(new LocaleString(property.getDisplayName() + "."
                                + rowProperty.getDisplayName()), property.getName() + '.' + rowProperty.getName()));
                    }
                }
            }
        }
        combo.setComboItems(items);
    }

    /**
     * Shows the "other" ratio field when the sourcing parameter "isratio_oth" is on, else hides
     * it; answers whether it is shown.
     */
    public static boolean isEnableOthRatio(IFormView view, String fieldKey) {
        boolean enabled = object2Boolean(ParamUtil.getParamObj(PdsParameterUtils.APP_ID, "isratio_oth"));
        if (view != null) {
            view.setVisible(enabled, fieldKey);
        }
        return enabled;
    }

    /**
     * Sets the price fields of the purchase-list entry by the tax type: with tax type "2" the price
     * without tax (price, amount) is entered and the price with tax (taxprice, taxamount) follows,
     * with any other the reverse. The decision type names the price that is decided on ("1" with
     * tax, "2" without), which must be entered whenever it is the entered one. lockAll locks all
     * price fields; isChange (after the form was bound) redraws the entry.
     */
    public static void setPriceProByTaxType(String taxType, String decisionType, IFormView view, boolean lockAll,
            boolean isChange) {
        if (view == null) {
            return;
        }
        boolean isPriceInput = "2".equals(taxType);
        String[] priceFields = {"price", "amount"};
        String[] taxPriceFields = {"taxprice", "taxamount"};
        view.setEnable(isPriceInput && !lockAll, priceFields);
        view.setEnable(!isPriceInput && !lockAll, taxPriceFields);
        String decisionField = "2".equals(decisionType) ? "price" : "1".equals(decisionType) ? "taxprice" : null;
        setFieldMastInput(view, "price", !lockAll && isPriceInput && "price".equals(decisionField));
        setFieldMastInput(view, "taxprice", !lockAll && !isPriceInput && "taxprice".equals(decisionField));
        if (isChange) {
            view.updateView("entryentity");
        }
    }

    /**
     * Stamps a new record with the developer (ISV) it belongs to ("isv_id"): the system property
     * "isv", else the current tenant. A record that has one keeps it.
     */
    public static void setIsvId(IFormView view) {
        IDataModel model = view == null ? null : view.getModel();
        if (model == null || model.getDataEntity() == null) {
            return;
        }
        if (!object2String(model.getDataEntity().get("isv_id"), "").trim().isEmpty()) {
            return;
        }
        String isv = System.getProperty("isv");
        if (isv == null || isv.trim().isEmpty()) {
            isv = RequestContext.get().getTenantId();
        }
        model.beginInit();
        model.setValue("isv_id", isv);
        model.endInit();
    }

    /**
     * Whether the extension plug-ins named in the record's "pluginname" (comma-separated) exist: each
     * answers its name through the extension factory or is a class. A missing one is shown as a tip.
     */
    public static boolean verifyExtPlugin(IFormView view) {
        if (view == null || view.getModel() == null) {
            return false;
        }
        String names = view.getModel().getDataEntity().getString("pluginname");
        for (String name : names.split(",")) {
            String pluginName = name.trim();
            if (pluginName.isEmpty() || hasExtPlugin(pluginName)) {
                continue;
            }
            view.showTipNotification(String.format(ResManager.loadKDString("扩展插件“%1$s”不存在。",
                    "PdsCommonUtils_0", "scm-pds-common"), pluginName));
            return false;
        }
        return true;
    }

    private static boolean hasExtPlugin(String pluginName) {
        try {
            if (!ExtPluginFactory.getInstance().getExtPluginInstances(pluginName).isEmpty()) {
                return true;
            }
        } catch (RuntimeException e) {
            // an unknown name is checked as a class name below
        }
        try {
            Class.forName(pluginName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ orgs

    /**
     * The filter on the org field that leaves the orgs the current user may work in for the entity:
     * all orgs (any org set) or those the user holds the permission in.
     */
    public static QFilter setOrgFilter(String fieldKey, String entityId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                PdsParameterUtils.APP_ID, entityId, VIEW_PERM_ITEM);
        if (orgs.hasAllOrgPerm()) {
            return new QFilter(fieldKey, "!=", 0L);
        }
        return new QFilter(fieldKey, "in", orgs.getHasPermOrgs());
    }

    /**
     * Gives a bill without an org the current org, when the user may work there, else the first org
     * the user may work in (as a default, without change events).
     */
    public static void setDefaultOrg(IDataModel model, String entityId) {
        if (model == null || model.getDataEntity() == null || object2Long(model.getDataEntity().get("org")) != 0L) {
            return;
        }
        RequestContext context = RequestContext.get();
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(context.getCurrUserId(),
                PdsParameterUtils.APP_ID, entityId, VIEW_PERM_ITEM);
        long orgId = context.getOrgId();
        if (!orgs.hasAllOrgPerm() && !orgs.getHasPermOrgs().contains(orgId)) {
            orgId = orgs.getHasPermOrgs().isEmpty() ? 0L : orgs.getHasPermOrgs().get(0);
        }
        if (orgId == 0L) {
            return;
        }
        model.beginInit();
        model.setValue("org", orgId);
        model.endInit();
    }

    /** Takes the edited purchase org (org_tmp) as the bill's org before it is saved. */
    public static void savePurOrg(IDataModel model) {
        if (model == null || model.getDataEntity() == null) {
            return;
        }
        DynamicObject orgTmp = model.getDataEntity().getDynamicObject("org_tmp");
        if (orgTmp == null || getPkValue(orgTmp) == object2Long(model.getDataEntity().get("org"))) {
            return;
        }
        model.getDataEntity().set("org", orgTmp);
    }

    // ------------------------------------------------------------------ numbers

    /** Sets the quantity on the row rounded to the precision of the unit (half up). */
    public static void setScaleByUnit(IDataModel model, DynamicObject unit, BigDecimal qty, String fieldKey,
            int row) {
        if (model == null || unit == null || qty == null) {
            return;
        }
        int precision = unit.getInt("precision");
        BigDecimal scaled = qty.setScale(Math.max(precision, 0), RoundingMode.HALF_UP);
        if (scaled.compareTo(qty) != 0 || scaled.scale() != qty.scale()) {
            model.setValue(fieldKey, scaled, row);
        }
    }

    // ------------------------------------------------------------------ components

    /**
     * The registration of a component (a form shown in bills): the object that a template's
     * component row (pds_tplconfig, rows "compentry": bizobject, component) refers to, whose
     * "number" is the component's form id and "name" its title. A row of the bill entity wins over
     * one of another bill; null when no template names the component.
     */
    public static DynamicObject getCompRegData(String entityKey, String compKey) {
        if (compKey == null) {
            return null;
        }
        DynamicObject found = null;
        QFilter filter = new QFilter("compentry.component.number", "=", compKey);
        for (DynamicObject template : BusinessDataServiceHelper.load("pds_tplconfig", "id", filter.toArray())) {
            for (DynamicObject row : template.getDynamicObjectCollection("compentry")) {
                DynamicObject component = row.getDynamicObject("component");
                if (component == null || !compKey.equals(component.getString("number"))) {
                    continue;
                }
                if (entityKey != null && entityKey.equals(object2String(row.get("bizobject"), ""))) {
                    return component;
                }
                if (found == null) {
                    found = component;
                }
            }
        }
        return found;
    }

    /** The title of a component in the bill: the name of its registration, else its form id. */
    public static String getShowCompTitle(String entityKey, String compKey, DynamicObject compRegObj) {
        DynamicObject registration = compRegObj == null ? getCompRegData(entityKey, compKey) : compRegObj;
        String title = registration == null ? "" : registration.getString("name");
        return title.trim().isEmpty() ? compKey : title;
    }

    /**
     * The fields a field mapper (pds_fieldmapper with this number) names, as "entry.field" (or
     * "field" for a header field), for the entity and the entry when given; null when there is no
     * such mapper.
     */
    public static List<String> getPropertiesFromFieldMapper(String number, String entityKey, String entryKey) {
        DynamicObject mapper = BusinessDataServiceHelper.loadSingle(FIELD_MAPPER_ENTITY, "id",
                new QFilter("number", "=", number).toArray());
        if (mapper == null) {
            return null;
        }
        List<String> properties = new ArrayList<>();
        for (DynamicObject row : mapper.getDynamicObjectCollection("entryentity")) {
            String rowEntity = row.getString("entitykey");
            String rowEntry = row.getString("entrykey");
            if (entityKey != null && !rowEntity.isEmpty() && !entityKey.equals(rowEntity)) {
                continue;
            }
            if (entryKey != null && !entryKey.equals(rowEntry)) {
                continue;
            }
            String fieldKey = row.getString("fieldkey");
            if (fieldKey.isEmpty()) {
                continue;
            }
            String property = rowEntry.isEmpty() || fieldKey.contains(".") ? fieldKey : rowEntry + '.' + fieldKey;
            if (!properties.contains(property)) {
                properties.add(property);
            }
        }
        return properties;
    }

    // ------------------------------------------------------------------ copying values

    /**
     * Copies the properties (not the excluded ones) from the source to the target object under the
     * same names.
     */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
            Set<?> excludedFields, int index) {
        copyDynamicObjectValue(source, target, properties, excludedFields, index, "", "", "", "");
    }

    /**
     * Copies the properties from the source to the target object; a property p goes to the target's
     * targetPrefix + p + targetSuffix.
     */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
            Set<?> excludedFields, int index, String targetSuffix, String targetPrefix) {
        copyDynamicObjectValue(source, target, properties, excludedFields, index, targetSuffix, targetPrefix, "", "");
    }

    /**
     * Copies the properties (not the excluded ones) from the source to the target object: a property
     * p is read from the source's sourcePrefix + p + sourceSuffix and written to the target's
     * targetPrefix + p + targetSuffix. Only values the source holds are copied; the target's id and
     * seq and entries are never copied, a multi-select field's rows are copied as new rows. index is
     * the target's row number in its entry (-1 for a bill); it does not change what is copied.
     */
    public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
            Set<?> excludedFields, int index, String targetSuffix, String targetPrefix, String sourceSuffix,
            String sourcePrefix) {
        if (source == null || target == null || properties == null) {
            return;
        }
        for (String property : properties) {
            if (property == null || (excludedFields != null && excludedFields.contains(property))) {
                continue;
            }
            String sourceName = nvl(sourcePrefix) + property + nvl(sourceSuffix);
            String targetName = nvl(targetPrefix) + property + nvl(targetSuffix);
            if (IDENTITY_FIELDS.contains(property) || IDENTITY_FIELDS.contains(targetName)
                    || !source.containsProperty(sourceName)) {
                continue;
            }
            Object value = source.get(sourceName);
            if (isEntry(value)) {
                continue;
            }
            target.set(targetName, copyValue(value));
        }
    }

    /**
     * Sets the model's header fields from the source: a property p goes to the field
     * targetPrefix + p + targetSuffix (through the model, as an edit).
     */
    public static void copyDynamicObjectValue(DynamicObject source, List<String> properties, Set<?> excludedFields,
            IDataModel model, String targetSuffix, String targetPrefix) {
        copyDynamicObjectValue(source, properties, excludedFields, model, -1, targetSuffix, targetPrefix);
    }

    /**
     * Sets the fields of the model's entry row (the header when rowIndex is -1) from the source: a
     * property p goes to the field targetPrefix + p + targetSuffix (through the model, as an edit).
     */
    public static void copyDynamicObjectValue(DynamicObject source, List<String> properties, Set<?> excludedFields,
            IDataModel model, int rowIndex, String targetSuffix, String targetPrefix) {
        if (source == null || properties == null || model == null) {
            return;
        }
        for (String property : properties) {
            if (property == null || (excludedFields != null && excludedFields.contains(property))) {
                continue;
            }
            String targetName = nvl(targetPrefix) + property + nvl(targetSuffix);
            if (IDENTITY_FIELDS.contains(property) || IDENTITY_FIELDS.contains(targetName)
                    || !source.containsProperty(property)) {
                continue;
            }
            Object value = source.get(property);
            if (isEntry(value)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                Object[] ids = MultiBasedataUtils.idsOf(value).toArray(new Object[0]);
                value = MultiBasedataUtils.toModelValue(model, targetName, rowIndex, ids);
            }
            model.setValue(targetName, value, rowIndex);
        }
    }

    /**
     * Appends to the target's entry a copy of each row of the source's entry: the properties given
     * (all the row holds when null) but the excluded ones, without row ids, nested entries copied
     * the same way.
     */
    public static void copyDynamicObjectEntryValue(List<String> properties, DynamicObject source, String sourceEntry,
            DynamicObject target, String targetEntry, Set<String> excludedFields) {
        if (source == null || target == null || sourceEntry == null || targetEntry == null) {
            return;
        }
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(sourceEntry);
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            for (Map.Entry<String, Object> value : sourceRow.getValues().entrySet()) {
                String name = value.getKey();
                if (IDENTITY_FIELDS.contains(name) || (properties != null && !properties.contains(name))
                        || (excludedFields != null && excludedFields.contains(name))) {
                    continue;
                }
                targetRow.set(name, copyValue(value.getValue()));
            }
        }
    }

    /** Copies the value of one object's field into another's (a multi-select field as new rows). */
    public static void copyObjectValue(DynamicObject source, String sourceField, DynamicObject target,
            String targetField) {
        if (source == null || target == null || sourceField == null || targetField == null) {
            return;
        }
        target.set(targetField, copyValue(source.get(sourceField)));
    }

    /**
     * A copy of the object's multi-select field: a new collection of the chosen base data objects,
     * which a row setter (TableValueSetter) turns into the field's rows.
     */
    public static DynamicObjectCollection cloneCols(DynamicObject obj, String fieldKey) {
        DynamicObjectCollection clone = new DynamicObjectCollection(new DynamicObjectType(fieldKey), null);
        if (obj == null) {
            return clone;
        }
        Object value = obj.get(fieldKey);
        if (value instanceof DynamicObjectCollection) {
            clone.addAll(MultiBasedataUtils.getMultiBasedataObjs((DynamicObjectCollection) value));
        }
        return clone;
    }

    /** A copy of a value to set on another object: entry rows are copied (without ids), other values shared. */
    static Object copyValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) value;
        DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            DynamicObject rowCopy = copy.addNew();
            for (Map.Entry<String, Object> rowValue : row.getValues().entrySet()) {
                if (!"id".equals(rowValue.getKey())) {
                    rowCopy.set(rowValue.getKey(), copyValue(rowValue.getValue()));
                }
            }
        }
        return copy;
    }

    /** Whether the value is the rows of an entry (not those of a multi-select field). */
    static boolean isEntry(Object value) {
        return value instanceof DynamicObjectCollection
                && !MultiBasedataUtils.isMultiBasedata((DynamicObjectCollection) value);
    }

    private static String nvl(String text) {
        return text == null ? "" : text;
    }

    /**
     * Fills the model's entry with one new row per source object, added one at a time so that each
     * row event sees the row's values. A row takes the source's values but the excluded ones (its
     * id unless "id" is excluded; its seq is its position), without entries and with copies of
     * multi-select rows; it also gets the link to its source: srcentryid (the source's id),
     * srcbillid (the source's "billid", else its id) and srcentitykey (the source's entity).
     */
    static void addEntryRows(IDataModel model, String entryKey, String sourceEntity, DynamicObject[] sources,
            Set<String> excludedFields) {
        for (DynamicObject source : sources) {
            TableValueSetter setter = new TableValueSetter();
            Map<String, Object> collections = new LinkedHashMap<>();
            for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
                String name = value.getKey();
                if ("seq".equals(name) || (excludedFields != null && excludedFields.contains(name))
                        || isEntry(value.getValue())) {
                    continue;
                }
                if (value.getValue() instanceof DynamicObjectCollection) {
                    collections.put(name, copyValue(value.getValue()));
                } else {
                    setter.set(name, value.getValue(), 0);
                }
            }
            setLink(setter, excludedFields, "srcentryid", source.getPkValue());
            long billId = object2Long(source.get("billid"));
            setLink(setter, excludedFields, "srcbillid", billId != 0L ? billId : source.getPkValue());
            setLink(setter, excludedFields, "srcentitykey", sourceEntity);
            int[] rows = model.batchCreateNewEntryRow(entryKey, setter);
            DynamicObject row = rows.length == 0 ? null : model.getEntryRowEntity(entryKey, rows[0]);
            if (row != null) {
                for (Map.Entry<String, Object> collection : collections.entrySet()) {
                    row.set(collection.getKey(), collection.getValue());
                }
            }
        }
    }

    private static void setLink(TableValueSetter setter, Set<String> excludedFields, String field, Object value) {
        if (excludedFields == null || !excludedFields.contains(field)) {
            setter.set(field, value, 0);
        }
    }

    /**
     * Fills the view's entry (emptied first) with the rows of the entity that pass the filter; see
     * TemplateUtil.loadCompEntryData for what a row takes over.
     */
    public static void createEntryEntity(IFormView view, String entityName, QFilter filter, Set<String> excludedFields,
            String entryKey) {
        TemplateUtil.loadCompEntryData(view, entityName, filter, excludedFields, entryKey, null, false);
    }

    // ------------------------------------------------------------------ storing and operations

    /** Gives the object (and its entry rows) new ids where they have none. */
    public static void setPrimaryKey(DynamicObject obj) {
        if (obj != null) {
            ORM.create().setPrimaryKey(obj);
        }
    }

    public static void saveDynamicObjects(DynamicObject obj) {
        if (obj != null) {
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    public static void saveDynamicObjects(DynamicObject[] objs) {
        if (objs != null && objs.length > 0) {
            SaveServiceHelper.save(objs);
        }
    }

    public static void saveDynamicObjects(List<DynamicObject> objs) {
        if (objs != null && !objs.isEmpty()) {
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** Runs the operation on the bill (of its own entity). */
    public static OperationResult doOperation(DynamicObject billObj, String operateKey) {
        if (billObj == null) {
            return failed();
        }
        return OperationServiceHelper.executeOperate(operateKey, billObj.getDataEntityType().getName(),
                new DynamicObject[] {billObj}, OperateOption.create());
    }

    /** Runs the operation of the entity on the bill with this id. */
    public static OperationResult doOperation(String entityName, long billId, String operateKey,
            OperateOption option) {
        if (billId == 0L) {
            return failed();
        }
        return OperationServiceHelper.executeOperate(operateKey, entityName, new Object[] {billId},
                option == null ? OperateOption.create() : option);
    }

    private static OperationResult failed() {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        return result;
    }

    /** Whether rows repeat the values of the fields; "succed" and "message" as SrmCommonUtil answers. */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field1, String field2,
            String field3) {
        return SrmCommonUtil.isRepeatForEntry(rows, field1, field2, field3);
    }
}
