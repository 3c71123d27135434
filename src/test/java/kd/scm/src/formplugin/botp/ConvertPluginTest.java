/*
 * Runs three bill-conversion plugins through Conversion.run and checks what each writes onto its
 * target bills. Each call passes a map from a target bill to the source bills it was converted
 * from. The contract-to-protocol tests check the entry-to-protocol map the plugin sends under the
 * named service, and whether the answer overwrites the mapped fields. The project-to-notice tests
 * check the template content and source fields on the notice. The supplier-notice tests check the
 * supplier rows the plugin adds. Every test starts from reset() in setUp, and targets are built
 * with build rather than saved.
 */
package kd.scm.src.formplugin.botp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Conversion;
import kd.bos.standin.Services;

class ConvertPluginTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * Builds a one-entry map from target to sources. A LinkedHashMap is used so that when a second
     * map is merged in with putAll, the targets keep the order they were added in.
     */
    private static Map<DynamicObject, List<DynamicObject>> targets(DynamicObject target, DynamicObject... sources) {
        Map<DynamicObject, List<DynamicObject>> targets = new LinkedHashMap<>();
        targets.put(target, Arrays.asList(sources));
        return targets;
    }

    /** Answers as the purchase-cooperation app would: field values per protocol id. */
    public static class ProtocolService {
        /**
         * Holds the map from the most recent getUpdateFieldMap call, so a test can check which
         * entry ids the plugin sent and which protocol id each one points to; it stays null if the
         * service is never called.
         */
        Map<Long, Long> asked;

        /**
         * Answers once per distinct protocol id, because the HashSet collapses repeated values.
         * For example, {11→500, 12→500} yields a single key 500 mapped to remark "from pmm 500".
         */
        public Map<Long, Map<String, Object>> getUpdateFieldMap(Map<Long, Long> entryToProtocol) {
            asked = entryToProtocol;
            Map<Long, Map<String, Object>> fields = new HashMap<>();
            for (Long protocolId : new HashSet<>(entryToProtocol.values())) {
                fields.put(protocolId, Collections.singletonMap("remark", "from pmm " + protocolId));
            }
            return fields;
        }
    }

    @Test
    void contractToProtocolTakesTheFieldsThePmmServiceAnswers() {
        ProtocolService service = new ProtocolService();
        // Registering the service under this name lets the plugin reach it; the second test
        // registers nothing and relies on the call being recorded.
        Services.register("scm.pmm.IPmmSrcContactToProtocolAfterConvertService", service);
        DynamicObject protocol = build("pmm_protocol", "id", 500L, "remark", "mapped");
        // Two entry rows on protocol 500, with source entry ids 11 and 12, are what produce the
        // expected map {11→500, 12→500} below.
        row(protocol, "entryentity1", "srcbillentryid", 11L);
        row(protocol, "entryentity1", "srcbillentryid", 12L);

        Conversion.run(new SrcContract2PmmProtocolConvertPlugin(), "src_contract",
                targets(protocol, build("src_contract")));

        Map<Long, Long> expected = new HashMap<>();
        expected.put(11L, 500L);
        expected.put(12L, 500L);
        assertEquals(expected, service.asked);
        // The remark "mapped" set by the conversion is replaced by the service's answer for
        // protocol 500.
        assertEquals("from pmm 500", protocol.getString("remark"));
    }

    @Test
    void contractToProtocolKeepsTheMappedFieldsWhenPmmHasNothingToChange() {
        DynamicObject first = build("pmm_protocol", "id", 500L, "remark", "mapped 1");
        row(first, "entryentity1", "srcbillentryid", 11L);
        row(first, "entryentity1", "srcbillentryid", 12L);
        DynamicObject second = build("pmm_protocol", "id", 600L, "remark", "mapped 2");
        row(second, "entryentity1", "srcbillentryid", 21L);
        Map<DynamicObject, List<DynamicObject>> targets = targets(first, build("src_contract"));
        // Two targets in one run: the plugin is expected to send a single map covering the entries
        // of both protocols, not one call per target.
        targets.putAll(targets(second, build("src_contract")));

        Conversion.run(new SrcContract2PmmProtocolConvertPlugin(), "src_contract", targets);

        assertEquals("mapped 1", first.getString("remark"));
        assertEquals("mapped 2", second.getString("remark"));
        // Services.calls() records each service call; element 0 is the service name and element 2
        // is the argument array, whose first argument is the entry-to-protocol map.
        Object[] call = Services.calls().get(0);
        assertEquals("scm.pmm.IPmmSrcContactToProtocolAfterConvertService", call[0]);
        Map<Long, Long> expected = new HashMap<>();
        expected.put(11L, 500L);
        expected.put(12L, 500L);
        expected.put(21L, 600L);
        assertEquals(expected, ((Object[]) call[2])[0]);
    }

    @Test
    void projectToNoticeFillsTemplateContentAndSource() {
        DynamicObject tpl = save("pds_noticetpl", "content", "Notice of ${billno}");
        // The default-config row ties the publish-notice entity, the source-notice component and
        // its noticetpl field to the template's primary key, which is how the plugin finds the
        // template when the target has none set.
        save("pds_defaultconfig", "entitykey", "src_publishnotice", "compkey", "src_sourcenotice",
                "fieldkey", "noticetpl", "defaultvalue", tpl.getPkValue());
        DynamicObject project = save("src_project", "billno", "P-001");
        DynamicObject notice = build("sou_notice", "srcbilltype", "src_project", "biztype", "1");

        Conversion.run(new SrcProject2SouNoticeConvertPlugin(), "src_project", targets(notice, project));

        assertEquals(tpl.getPkValue(), notice.getDynamicObject("noticetpl").getPkValue());
        // The ${billno} placeholder is filled from the source project, so "Notice of ${billno}"
        // with bill number P-001 becomes "Notice of P-001".
        assertEquals("Notice of P-001", notice.getString("content"));
        assertEquals("P-001", notice.getString("srcbillno"));
        assertEquals(project.getPkValue(), notice.get("srcbillid"));
    }

    @Test
    void projectToNoticeReusesTheLatestEarlierContent() {
        DynamicObject tpl = save("pds_noticetpl", "content", "Notice of ${billno}");
        DynamicObject project = save("src_project", "billno", "P-001");
        // An earlier saved notice for the same project, business type and template carries
        // hand-edited content; the plugin is expected to reuse that content instead of rendering
        // the template again.
        save("sou_notice", "srcbilltype", "src_project", "srcbillid", project.getPkValue(), "biztype", "1",
                "noticetpl", tpl, "content", "edited", "createtime", new java.util.Date());
        DynamicObject notice = build("sou_notice", "srcbilltype", "src_project", "biztype", "1", "noticetpl", tpl);

        Conversion.run(new SrcProject2SouNoticeConvertPlugin(), "src_project", targets(notice, project));

        assertEquals("edited", notice.getString("content"));
    }

    @Test
    void projectToNoticeLeavesTargetsWithoutSourceTypeUnfilled() {
        DynamicObject project = save("src_project", "billno", "P-001");
        // An empty source bill type is the case under test; the source bill number must stay
        // empty, showing the plugin skips such targets.
        DynamicObject notice = build("sou_notice", "srcbilltype", "");

        Conversion.run(new SrcProject2SouNoticeConvertPlugin(), "src_project", targets(notice, project));

        assertEquals("", notice.getString("srcbillno"));
    }

    /**
     * Saves a supplier with one default contact row whose phone is "555-" followed by the name.
     * For "Sam" the phone is "555-Sam" and the contact is "Sam", which is the text the supplier
     * test expects.
     */
    private static DynamicObject supplier(String linkman) {
        DynamicObject supplier = build("bd_supplier", "name", linkman + " Ltd");
        row(supplier, "entry_linkman", "contactperson", linkman, "phone", "555-" + linkman, "email", linkman + "@x.com",
                "isdefault", true);
        return store(supplier);
    }

    @Test
    void supplierNoticeListsEachBidOpeningSupplierOnce() {
        DynamicObject s = supplier("Sam");
        DynamicObject t = supplier("Tom");
        DynamicObject project = save("src_project");
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", s);
        // Supplier s is saved twice as a bid-opening supplier and t once, so the two rows expected
        // below show each supplier is listed only once.
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", s);
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", t);
        DynamicObject notice = build("sou_notice", "srcbillid", project.getPkValue());

        Conversion.run(new SrcSupplier2SouNoticeConvertPlugin(), "src_project", targets(notice, project));

        DynamicObjectCollection rows = notice.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        Map<Object, String> phones = new HashMap<>();
        // Keys each row by supplier id and joins phone and contact person with a space, so one
        // assertion per supplier checks both fields.
        rows.forEach(row -> phones.put(row.get("supplier_id"), row.getString("supphone") + " " + row.getString("supcontacter")));
        assertEquals("555-Sam Sam", phones.get(s.getPkValue()));
        assertEquals("555-Tom Tom", phones.get(t.getPkValue()));
    }

    @Test
    void supplierNoticeFallsBackToPurchaseListSuppliers() {
        DynamicObject s = supplier("Sue");
        DynamicObject project = save("src_project");
        // There are no bid-opening suppliers here, so the purchase-list rows are used instead. The
        // second row has no supplier, which is why only one notice row (Sue) is expected.
        save("src_purlistf7", "project", project, "supplier", s);
        save("src_purlistf7", "project", project);
        DynamicObject empty = save("src_project");
        DynamicObject notice = build("sou_notice", "srcbillid", project.getPkValue());
        DynamicObject untouched = build("sou_notice", "srcbillid", empty.getPkValue());

        Conversion.run(new SrcSupplier2SouNoticeConvertPlugin(), "src_project", targets(notice, project));
        Conversion.run(new SrcSupplier2SouNoticeConvertPlugin(), "src_project", targets(untouched, empty));

        assertEquals(1, notice.getDynamicObjectCollection("entryentity").size());
        assertEquals("Sue@x.com", notice.getDynamicObjectCollection("entryentity").get(0).getString("supemail"));
        assertTrue(untouched.getDynamicObjectCollection("entryentity").isEmpty());
        // The conversion fills the targets in memory only: no sou_notice record is stored by
        // either run.
        assertEquals(0, QueryServiceHelper.query("sou_notice", "id", null).size());
    }
}
