package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The bidder summary of a bid opening (投标人与开标汇总): per package, how many suppliers enrolled
 * (src_enrollsupplier) and how many bid-opening suppliers (src_bidopensupplier) were invited, paid
 * the fee or the document fee, confirmed, tendered, were discarded or are valid. Both entities
 * keep their rows under the project's id in billid.
 */
public class SrcBidSummaryUtils {

    /** The counted flags, in the order of the summary's columns; isenroll counts enrolments. */
    private static final List<String> PROPERTYS = Arrays.asList("isenroll", "isinvite", "ispayfee", "ispaydocfee",
            "isconfirm", "istender", "isdiscard", "isvalid");

    /** Adds the counted flags to the list. */
    public static void setPropertys(List<String> propertys) {
        for (String property : PROPERTYS) {
            if (!propertys.contains(property)) {
                propertys.add(property);
            }
        }
    }

    /**
     * The package of a supplier row as text: its package id, or "0" for a project that is not
     * managed by package. Null for a row without a package on a project managed by package
     * (manage type "2"), which cannot be counted.
     */
    public static String getPackageId(DynamicObject row, long billId) {
        Object packageValue = hasProperty(row, "package") ? row.get("package") : null;
        long packageId = PdsCommonUtils.object2Long(packageValue);
        if (packageId > 0) {
            return String.valueOf(packageId);
        }
        return isByPackage(billId) ? null : "0";
    }

    /** Whether a bid-opening supplier row counts for the flag: the flag is set on the row. */
    public static boolean isValid(String property, DynamicObject row) {
        if (null == property || null == row || !hasProperty(row, property)) {
            return false;
        }
        Object value = row.get(property);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = null == value ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * Counts the suppliers of the bill in the model (its id, else its project) per package and flag,
     * and shows one row per package in the entry: package "0" (no package) and the packages of this
     * bid opening (src_bidopenpackage). Each flag goes into the column named by the flag and the
     * suffix.
     */
    public static void summaryAndDisplay(IDataModel model, String suffix, String entryEntity) {
        DynamicObject dataEntity = model.getDataEntity();
        long billId = PdsCommonUtils.object2Long(dataEntity.getPkValue());
        for (String key : new String[] {"projectf7", "project", "parentid"}) {
            if (billId == 0L && hasProperty(dataEntity, key)) {
                billId = PdsCommonUtils.object2Long(dataEntity.get(key));
            }
        }
        String sfx = null == suffix ? "" : suffix;
        Map<String, Map<String, Integer>> summary = new LinkedHashMap<>();
        Map<String, Object> packages = new HashMap<>();
        if (billId > 0) {
            count("src_enrollsupplier", billId, summary, packages);
            count("src_bidopensupplier", billId, summary, packages);
        }
        Set<String> openPackageIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_bidopenpackage", "package",
                new QFilter("billid", "=", billId).toArray())) {
            openPackageIds.add(String.valueOf(PdsCommonUtils.object2Long(row.get("package"))));
        }
        model.deleteEntryData(entryEntity);
        for (Map.Entry<String, Map<String, Integer>> packageEntry : summary.entrySet()) {
            String packageId = packageEntry.getKey();
            if (!"0".equals(packageId) && !openPackageIds.contains(packageId)) {
                continue;
            }
            int row = model.createNewEntryRow(entryEntity);
            if (!"0".equals(packageId)) {
                model.setValue("package" + sfx, packages.get(packageId), row);
            }
            for (String property : PROPERTYS) {
                Integer count = packageEntry.getValue().get(property);
                model.setValue(property + sfx, null == count ? 0 : count, row);
            }
        }
    }

    /**
     * Adds the entity's rows of the bill to the counts: enrolments count for isenroll, bid-opening
     * suppliers for each other flag they have set. The package of each counted package id is kept.
     */
    private static void count(String entityName, long billId, Map<String, Map<String, Integer>> summary,
            Map<String, Object> packages) {
        List<String> fields = new ArrayList<>(PROPERTYS);
        fields.remove("isenroll");
        String selectFields = "src_enrollsupplier".equals(entityName) ? "id,package,supplier"
                : "id,package,supplier," + String.join(",", fields);
        for (DynamicObject row : BusinessDataServiceHelper.load(entityName, selectFields,
                new QFilter("billid", "=", billId).toArray(), "package")) {
            String packageId = getPackageId(row, billId);
            if (null == packageId) {
                continue;
            }
            packages.putIfAbsent(packageId, row.get("package"));
            Map<String, Integer> counts = summary.computeIfAbsent(packageId, key -> new LinkedHashMap<>());
            if ("src_enrollsupplier".equals(entityName)) {
                counts.merge("isenroll", 1, Integer::sum);
                continue;
            }
            for (String property : fields) {
                if (isValid(property, row)) {
                    counts.merge(property, 1, Integer::sum);
                }
            }
        }
    }

    private static boolean isByPackage(long projectId) {
        if (projectId <= 0) {
            return false;
        }
        return PdsCommonUtils.isByPackage(QueryServiceHelper.queryOne("src_project", "managetype",
                new QFilter("id", "=", projectId).toArray()));
    }
}
