/*
 * Drives the project report end to end: the filter panel's defaults and refusals, the org and
 * project-type pickers' filters, and queries through the report's data handle and transforms. Each
 * test starts from setUp's data: two orgs the user may use, O2 as login org, and four projects, of
 * which only P1 and P2 belong to O2 and fall in the period that open() sets. Tests then add
 * suppliers, quotes, bills or links, query through Reports, and check rows, columns or the form
 * each hyperlink shows. Results list P1 before P2 although P2 is saved first.
 */
package kd.scm.src.formplugin.report.process;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.standin.Host;
import kd.bos.standin.Permissions;
import kd.bos.standin.Reports;

/** The project report: its filter panel plug-in, then a query through its data handle and transforms. */
class ProjectReportTest {

    /**
     * Refreshed by setUp before each test; p1 and p2 are the two projects every default query is
     * expected to return.
     */
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject p1;
    private DynamicObject p2;

    @BeforeEach
    void setUp() {
        reset();
        org1 = save("bos_org", "name", "O1", "orgviews", "01,02");
        org2 = save("bos_org", "name", "O2", "orgviews", "02");
        // Both orgs are permitted, so only the login org set next makes O2 the default of the org
        // filter.
        Permissions.setPermOrgs(USER, Arrays.asList((Long) org1.getPkValue(), (Long) org2.getPkValue()));
        RequestContext.get().setOrgId((Long) org2.getPkValue());
        // Status "9" on P1 and P2 is what the open-status test later changes on P2 to tell them
        // apart.
        p2 = save("src_project", "billno", "P2", "org", org2, "createtime", day(20), "openstatus", "9");
        p1 = save("src_project", "billno", "P1", "org", org2, "createtime", day(10), "openstatus", "9");
        // P3 belongs to O1 and P4 is created on day 40, outside the day 1 to 31 window of open(),
        // so neither appears in a default query.
        save("src_project", "billno", "P3", "org", org1, "createtime", day(12));
        save("src_project", "billno", "P4", "org", org2, "createtime", day(40));
    }

    /**
     * Returns the start of the nth day counted from the fixed base day, in the system zone; day(1)
     * is the base day and day(40) is 39 days after it.
     */
    private static Date day(int day) {
        return Date.from(LocalDate.of(2024, 1, 1).plusDays(day - 1L).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Fixes the period to days 1 to 31 so results don't depend on the current-month default the
     * panel fills in.
     */
    private static FormView open() {
        FormView view = Reports.open("src_projectrpt", new SrcProjectRptPlugin());
        view.getModel().setValue("startdate", day(1));
        view.getModel().setValue("enddate", day(31));
        return view;
    }

    /**
     * Reads one field of every result row as a string, in row order.
     */
    private static List<String> values(Reports.Result result, String field) {
        return result.getRows().stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void filterPanelDefaultsToTheLoginOrgAndThisMonthAndRefusesAnIncompleteQuery() {
        FormView view = Reports.open("src_projectrpt", new SrcProjectRptPlugin());

        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(Collections.singleton(org2.getPkValue()),
                kd.scm.pds.common.util.PdsCommonUtils.getMultiBaseDataIdSet(data.getDynamicObjectCollection("mulorg")));
        // Compared as local dates in the system zone, so only the day matters and not the time
        // stored on the default.
        assertEquals(LocalDate.now().withDayOfMonth(1), data.getDate("startdate").toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate());
        assertTrue(data.getDate("enddate") != null);

        // With the start date cleared the query is refused. Once the org filter is also cleared,
        // the org message is the last one shown, so this assertion depends on the order the two
        // checks report.
        view.getModel().setValue("startdate", null);
        assertFalse(Reports.query(view).isQueried());
        assertEquals("请选择日期。", view.getLastMessage());
        view.getModel().setValue("mulorg", null);
        assertFalse(Reports.query(view).isQueried());
        assertEquals("请选择“采购组织”。", view.getLastMessage());
        // Loading the data entity again refills the org filter with the login org.
        Host.load(view, data);
        assertEquals(Collections.singleton(org2.getPkValue()),
                kd.scm.pds.common.util.PdsCommonUtils.getMultiBaseDataIdSet(data.getDynamicObjectCollection("mulorg")));
    }

    @Test
    void pickersOfferPermittedOrgsAndTheProjectTypesOfTheChosenSourceTypes() {
        // O3 is saved but not in the user's permitted orgs, so the org picker must leave it out.
        save("bos_org", "name", "O3", "orgviews", "02");
        DynamicObject sourceType = save("src_sourcetype", "name", "T");
        FormView view = open();

        ListShowParameter orgPicker = (ListShowParameter) view.<BasedataEdit>getControl("mulorg")
                .fireBeforeF7Select(-1).getFormShowParameter();
        view.getModel().setValue("mulsrctype", new Object[] {7L});
        view.getModel().setValue("mulsourcetype", new Object[] {sourceType.getPkValue()});
        ListShowParameter typePicker = (ListShowParameter) view.<BasedataEdit>getControl("mulsrctype")
                .fireBeforeF7Select(-1).getFormShowParameter();

        // The picker's filters keep O1 and O2, the permitted orgs, and drop O3.
        assertEquals(ids(org1, org2), idsPassingAll("bos_org", orgPicker));
        assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("mulsrctype").isEmpty());
        // Both project types are saved after the picker was built, so its filter is checked
        // against later data: only the type whose source type was chosen passes.
        DynamicObject matching = save("src_projecttype", "sourcetype", sourceType);
        save("src_projecttype", "sourcetype", save("src_sourcetype", "name", "U"));
        assertEquals(ids(matching), idsPassing("src_projecttype", typePicker.getListFilterParameter().getFilter()));
    }

    /**
     * ANDs every filter the picker carries onto a base id > 0 filter, and returns the ids matching
     * all of them.
     */
    private static java.util.Set<Object> idsPassingAll(String entity, ListShowParameter picker) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("id", ">", 0L);
        picker.getListFilterParameter().getQFilters().forEach(filter::and);
        return idsPassing(entity, filter);
    }

    @Test
    void reportListsTheOrgsProjectsOfThePeriodOnePerConfirmedSupplierWithItsDecision() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        // P1 has two confirmed bid-opening suppliers, so it yields two rows. P2's only supplier
        // has isconfirm "0", so P2 yields a single row with no supplier.
        save("src_bidopensupplier", "billid", p1, "supplier", s1, "suppliertype", "bd_supplier", "isconfirm", "1");
        save("src_bidopensupplier", "billid", p1, "supplier", s2, "suppliertype", "bd_supplier", "isconfirm", "1");
        save("src_bidopensupplier", "billid", p2, "supplier", s2, "isconfirm", "0");
        // Only S1 has a decision summary, so only the first P1 row carries an amount (80); the
        // others stay null.
        save("src_decisionsumsup", "project", p1, "supplier", s1, "amount", new BigDecimal("80"));
        FormView view = open();
        view.getModel().setValue("showtype", "3");

        Reports.Result result = Reports.query(view);

        // Show type "3" gives one row per confirmed supplier, not one per project.
        assertEquals(Arrays.asList("P1", "P1", "P2"), values(result, "billno"));
        assertEquals(Arrays.asList(s1.getPkValue(), s2.getPkValue(), null),
                result.getRows().stream().map(row -> row.get("supplier")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(new BigDecimal("80"), null, null),
                result.getRows().stream().map(row -> row.get("amount")).collect(Collectors.toList()));
        assertEquals("bd_supplier", values(result, "suppliertype").get(1));
        List<String> groups = result.getColumns().stream().map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.toList());
        // In this show type the supplier fields sit under the supplierinfo column group, with no
        // top-level supplier column and no material group.
        assertTrue(groups.contains("supplierinfo") && !groups.contains("materialinfo") && !groups.contains("supplier"));
        assertTrue(((ReportColumn) result.getColumns().get(0)).isHide());
    }

    @Test
    void winningQuoteSuppliersReplaceTheBidOpeningOnesOncePerPackageAndSupplier() {
        DynamicObject s1 = save("bd_supplier", "name", "S1");
        DynamicObject s2 = save("bd_supplier", "name", "S2");
        save("src_bidopensupplier", "billid", p1, "supplier", s1, "isconfirm", "1");
        // The two identical billtype "1" quotes of P1 by S2 collapse to one row, and S2 replaces
        // S1 from the bid opening. P2's quote has billtype "2" and adds no supplier.
        save("src_purlistf7", "project", p1, "supplier", s2, "billtype", "1");
        save("src_purlistf7", "project", p1, "supplier", s2, "billtype", "1");
        save("src_purlistf7", "project", p2, "supplier", s1, "billtype", "2");
        FormView view = open();
        view.getModel().setValue("showtype", "2");

        Reports.Result result = Reports.query(view);

        assertEquals(Arrays.asList(s2.getPkValue(), null),
                result.getRows().stream().map(row -> row.get("supplier")).collect(Collectors.toList()));
        // Show type "2" adds the material column group.
        assertTrue(result.getColumns().stream().anyMatch(c -> "materialinfo".equals(c.getFieldKey())));
    }

    @Test
    void criteriaOfBillNoAndOpenStatusNarrowTheProjects() {
        // Only P2 moves to status "A", so the status criterion can pick it out.
        p2.set("openstatus", "A");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {p2});
        FormView view = open();
        // The empty parts of ",A,,B" are ignored; "A" matches P2, while "B" and P1's "9" match
        // nothing.
        view.getModel().setValue("mulopenstatus", ",A,,B");
        assertEquals(Collections.singletonList("P2"), values(Reports.query(view), "billno"));

        // An empty status value drops that criterion, leaving only the bill number, which selects
        // P1.
        view.getModel().setValue("mulopenstatus", "");
        view.getModel().setValue("projectbillno", "P1");
        assertEquals(Collections.singletonList("P1"), values(Reports.query(view), "billno"));
    }

    @Test
    void progressDatesComeFromTheFirstPublicationTheOpeningAndTheAuditedDecision() {
        // Publication date is the earliest round "1" quote bill: day(13) beats day(14). The round
        // "2" bill on day(11) is ignored although it is earlier.
        save("tnd_quotebill", "project", p1, "turns", "1", "createtime", day(14));
        save("tnd_quotebill", "project", p1, "turns", "1", "createtime", day(13));
        save("tnd_quotebill", "project", p1, "turns", "2", "createtime", day(11));
        // A tender bill whose round is a blank string still counts as a publication, giving P2
        // day(21).
        save("tnd_tenderbill", "project", p2, "turns", " ", "createtime", day(21));
        // The bid-opening bill takes P1's id; its technical opening date (day 16), not the
        // business one (day 17), becomes the opening date.
        DynamicObject open = build("src_bidopen_open", "id", p1.getPkValue());
        row(open, "entryentity", "tecopendate", day(16), "bizopendate", day(17));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {open});
        // Only P1's decision with status "C" gives a decision date; P2's status "B" decision
        // leaves the date empty.
        save("src_decision", "id", p1.getPkValue(), "billstatus", "C", "auditdate", day(18));
        save("src_decision", "id", p2.getPkValue(), "billstatus", "B", "auditdate", day(22));

        Reports.Result result = Reports.query(open());

        DynamicObject first = result.getRows().get(0);
        assertEquals("P1", first.getString("billno"));
        assertEquals(day(13), first.getDate("publishdate"));
        assertEquals(day(16), first.getDate("opendate"));
        assertEquals(day(18), first.getDate("decisiondate"));
        DynamicObject second = result.getRows().get(1);
        assertEquals(day(21), second.getDate("publishdate"));
        assertNull(second.getDate("opendate"));
        assertNull(second.getDate("decisiondate"));
    }

    @Test
    void projectsHiddenFromTheUserAreDroppedAndTheReportRunsWhenAllAre() {
        // Projects whose source type uses this flow config are filtered by project membership,
        // checked here through the creator.
        DynamicObject flow = save("pds_flowconfig", "isfilterprojectmemb", Boolean.TRUE);
        DynamicObject other = save("bos_user", "name", "other");
        for (DynamicObject p : new DynamicObject[] {p1, p2}) {
            p.set("srctype", flow);
            p.set("creator", p == p1 ? other : save("bos_user", "id", USER));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {p1, p2});
        save("tnd_quotebill", "project", p1, "turns", "1", "createtime", day(13));
        // P1 is created by another user and dropped, so only P2, created by the current user,
        // remains.
        assertEquals(Collections.singletonList("P2"), values(Reports.query(open()), "billno"));

        // Once both projects belong to another user, the query still completes. allMatch also
        // holds on an empty result, so the final check only shows that no publication date shows
        // through.
        p2.set("creator", other);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {p2});
        Reports.Result result = Reports.query(open());
        assertTrue(result.isQueried());
        assertTrue(result.getRows().stream().allMatch(row -> row.getDate("publishdate") == null));
    }

    @Test
    void linksOpenTheProjectAndTheDemandOfTheRow() {
        DynamicObject demand = save("src_demand", "billno", "D1");
        // Only D1 exists as a demand, so the link on P2's row has no demand to show.
        p1.set("demandbillno", "D1");
        p1.set("currentnode", save("pds_biznode", "name", "Open"));
        p2.set("demandbillno", "D2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {p1, p2});
        FormView view = open();
        Reports.Result result = Reports.query(view);
        ReportList grid = view.getControl(Reports.REPORT_LIST);

        // Clicking the bill number opens the project bill by its id. Clicking the demand number
        // opens the demand found by that number.
        grid.fireHyperLinkClick("billno", 0);
        BillShowParameter project = (BillShowParameter) view.getLastShownForm();
        grid.fireHyperLinkClick("demandbillno", 0);
        BillShowParameter shownDemand = (BillShowParameter) view.getLastShownForm();
        // Row 1 refers to the missing D2, so no new form is shown and the last shown form is still
        // the D1 demand.
        grid.fireHyperLinkClick("demandbillno", 1);

        assertEquals(Arrays.asList("D1", "D2"), values(result, "demandbillno"));
        assertEquals("Open", values(result, "currentnodename").get(0));
        assertEquals("src_project", project.getFormId());
        assertEquals(p1.getPkValue(), project.getPkId());
        assertEquals("src_demand", shownDemand.getFormId());
        assertEquals(demand.getPkValue(), shownDemand.getPkId());
        assertEquals(shownDemand, view.getLastShownForm());
    }
}
