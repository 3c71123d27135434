/*
 * Replacement of the shared sourcing library: the invited-supplier rows of sourcing bills (entry
 * "entrysupplier": suppliertype, supplier, package, supplieruser, linkman, phone and the flags
 * ispuragent, isfeeagent, ispuraptitude). A supplier that appears on several rows (one per package)
 * keeps the same contact and flags on all of them; a fee agent is always a purchase agent.
 * Invitations of a project are stored as src_supplierinvite rows (billid, supplier, package).
 */
package kd.scm.pds.common.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;

public class SupplierUtil {

    public static final String ENTRY = "entrysupplier";
    public static final String DEFAULT_SUPPLIER_TYPE = "bd_supplier";
    public static final String INVITE_ENTITY = "src_supplierinvite";

    private static final String[] SHARED_FIELDS = {"supplieruser", "linkman", "phone", "ispuragent", "isfeeagent",
        "ispuraptitude"};

    /** The supplier type (entity of the supplier field) of a bill or value; bd_supplier when none. */
    public static String getSupType(Object source) {
        Object type = source instanceof DynamicObject
                ? (((DynamicObject) source).containsProperty("suppliertype") ? ((DynamicObject) source).get("suppliertype")
                        : null)
                : source;
        String text = type == null ? "" : String.valueOf(type).trim();
        return text.isEmpty() ? DEFAULT_SUPPLIER_TYPE : text;
    }

    /**
     * After a supplier change: the row's contact user is cleared and its link man and phone become
     * the new supplier's default contact (empty when the supplier was cleared).
     */
    public static void supplierChangedHandle(IDataModel model, PropertyChangedArgs evt) {
        ChangeData change = evt.getChangeSet()[0];
        int row = change.getRowIndex();
        Object newValue = change.getNewValue();
        long supplierId = PdsCommonUtils.object2Long(newValue);
        model.setValue("supplieruser", null, row);
        if (supplierId == 0L) {
            model.setValue("linkman", null, row);
            model.setValue("phone", null, row);
            return;
        }
        String supplierType = getSupType(model.getValue("suppliertype", row));
        Map<String, String> linkMan;
        if ("src_supplier".equals(supplierType)) {
            linkMan = PdsLinkManFacade.getRegSupplierLinkMans(Collections.singleton(supplierId)).get(supplierId);
        } else {
            linkMan = PdsLinkManFacade.getSupplierLinkMan(Long.valueOf(supplierId));
        }
        model.setValue("linkman", linkMan == null ? null : linkMan.get("linkman"), row);
        model.setValue("phone", linkMan == null ? null : linkMan.get("phone"), row);
    }

    /** After a contact user change: the row's link man and phone become the chosen users'. */
    public static void resetLinkManInfo(IFormView view, PropertyChangedArgs evt) {
        ChangeData change = evt.getChangeSet()[0];
        Object newValue = change.getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicObjectCollection users;
        if (newValue instanceof DynamicObjectCollection) {
            users = (DynamicObjectCollection) newValue;
        } else if (newValue instanceof DynamicObject) {
            users = new DynamicObjectCollection();
            users.add((DynamicObject) newValue);
        } else {
            return;
        }
        Map<String, String> linkMan = PdsLinkManFacade.getLinkManBySupplierUser(users);
        if (linkMan == null || linkMan.isEmpty()) {
            return;
        }
        int row = change.getRowIndex();
        view.getModel().setValue("linkman", linkMan.get("linkman"), row);
        view.getModel().setValue("phone", linkMan.get("phone"), row);
    }

    /**
     * For a multi-package bill: a row whose supplier already appears on another row takes that
     * row's contact and flags.
     */
    public static void copySupplierInfo(IFormView view, int row, boolean isMultiPackage) {
        if (!isMultiPackage || row < 0) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        if (row >= rows.size()) {
            return;
        }
        long supplierId = PdsCommonUtils.object2Long(rows.get(row).get("supplier"));
        DynamicObject source = findOtherRow(rows, row, supplierId);
        if (source == null) {
            return;
        }
        for (String field : SHARED_FIELDS) {
            model.setValue(field, source.get(field), row);
        }
        view.updateView(ENTRY, row);
    }

    /**
     * Keeps the agent flags consistent after one of them (or the supplier: all three fields given)
     * changed on the row: a supplier change takes the flags of another row of the same supplier; a
     * flag change goes to all other rows of the same supplier. A row that is not a purchase agent
     * is no fee agent either. Null fields are left alone.
     */
    public static void isPuragentChangedHandle(IFormView view, int row, String purAgentField, String feeAgentField,
            String aptitudeField) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        long supplierId = PdsCommonUtils.object2Long(rows.get(row).get("supplier"));
        Set<Integer> touched = new LinkedHashSet<>();
        touched.add(row);
        if (purAgentField != null && feeAgentField != null && aptitudeField != null) {
            DynamicObject source = findOtherRow(rows, row, supplierId);
            if (source != null) {
                for (String field : new String[] {purAgentField, feeAgentField, aptitudeField}) {
                    model.setValue(field, Boolean.valueOf(source.getBoolean(field)), row);
                }
            }
        } else if (supplierId != 0L) {
            for (String field : new String[] {purAgentField, feeAgentField, aptitudeField}) {
                if (field == null) {
                    continue;
                }
                Boolean value = Boolean.valueOf(rows.get(row).getBoolean(field));
                for (int i = 0; i < rows.size(); i++) {
                    if (PdsCommonUtils.object2Long(rows.get(i).get("supplier")) != supplierId) {
                        continue;
                    }
                    model.setValue(field, value, i);
                    if ("isfeeagent".equals(field) && value) {
                        model.setValue("ispuragent", Boolean.TRUE, i);
                    }
                    touched.add(i);
                }
            }
        }
        for (int index : touched) {
            if (!rows.get(index).getBoolean("ispuragent") && rows.get(index).getBoolean("isfeeagent")) {
                model.setValue("isfeeagent", Boolean.FALSE, index);
            }
        }
        view.updateView(ENTRY);
    }

    /** The packages (ids) of the project to which the supplier is already invited. */
    public static Set<Long> getInvitePackageIds(long projectId, long supplierId) {
        Set<Long> packageIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("billid", "=", projectId);
        filter.and("supplier", "=", supplierId);
        for (DynamicObject row : QueryServiceHelper.query(INVITE_ENTITY, "package", filter.toArray())) {
            long packageId = row.getLong("package");
            if (packageId > 0) {
                packageIds.add(packageId);
            }
        }
        return packageIds;
    }

    /**
     * The suppliers that may still be added: for an item (purlistId above 0), those not yet on the
     * item (its quote rows in the project, or the bill's rows of that item); otherwise, for a
     * project not managed by package, those not yet invited. Null when nobody is to be left out.
     */
    public static QFilter getAddSupplierFilter(DynamicObject billObj, DynamicObject pBillObj, long projectId,
            long purlistId) {
        Set<Long> excluded = new LinkedHashSet<>();
        if (purlistId > 0) {
            QFilter filter = new QFilter("project", "=", projectId);
            filter.and(new QFilter("purlist", "=", purlistId).or("id", "=", purlistId));
            filter.and("supplier", ">", 0L);
            for (DynamicObject row : QueryServiceHelper.query(PdsPurlistUtils.ENTITY, "supplier", filter.toArray())) {
                excluded.add(row.getLong("supplier"));
            }
            if (billObj != null && billObj.containsProperty("entryentity")) {
                for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
                    long rowSupplierId = PdsCommonUtils.object2Long(row.get("supplier"));
                    if (PdsCommonUtils.object2Long(row.get("purlist")) == purlistId && rowSupplierId > 0) {
                        excluded.add(rowSupplierId);
                    }
                }
            }
        } else {
            DynamicObject project = QueryServiceHelper.queryOne("src_project", "managetype",
                    new QFilter("id", "=", projectId).toArray());
            if (project != null && "2".equals(project.getString("managetype"))) {
                return null;
            }
            for (DynamicObject row : QueryServiceHelper.query(INVITE_ENTITY, "supplier",
                    new QFilter("billid", "=", projectId).toArray())) {
                if (row.getLong("supplier") > 0) {
                    excluded.add(row.getLong("supplier"));
                }
            }
        }
        return excluded.isEmpty() ? null : new QFilter("id", "not in", excluded);
    }

    private static DynamicObject findOtherRow(DynamicObjectCollection rows, int row, long supplierId) {
        if (supplierId == 0L) {
            return null;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i != row && PdsCommonUtils.object2Long(rows.get(i).get("supplier")) == supplierId) {
                return rows.get(i);
            }
        }
        return null;
    }
}
