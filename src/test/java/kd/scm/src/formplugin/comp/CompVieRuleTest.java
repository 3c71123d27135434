/*
 * Tests the bidding-rule component of a project, opened with SrcVieRuleEdit and SrcViePlanEdit
 * together. It covers defaults taken on a new project, values kept on an audited one, checks on
 * the planned start time, and numbering and deletion of plan rows. setUp stores an org whose
 * account book has base currency CNY, and a project with billstatus "A" that refers to that org, a
 * source type and a flow config with tendency "1". rule() stores the component under the project's
 * id with autoconfirm false plus the given values, then opens it under the project bill.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.AppParameters;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

class CompVieRuleTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject org = save("bos_org");
        DynamicObject currency = save("bd_currency", "number", "CNY");
        save("bd_accountbook", "org", org, "basecurrency", currency);
        project = save("src_project", "billstatus", "A", "org_tmp", org,
                "sourcetype", save("pds_sourcetype", "number", "C011302"),
                "srctype", save("pds_flowconfig", "tendency", "1"));
    }

    /** The bidding-rule component of the project, stored with these values, opened under the project. */
    private FormView rule(Object... values) {
        // The values are applied by store after the build, so a test can override autoconfirm or
        // clear fields such as currency before the plugins load the rule.
        store(build("src_vie_rule", "id", project.getPkValue(), "autoconfirm", false), values);
        return openChild("src_vie_rule", project.getPkValue(), Host.openBill("src_project", project.getPkValue()),
                new SrcVieRuleEdit(), new SrcViePlanEdit());
    }

    @Test
    void ruleOfANewProjectTakesItsDefaults() {
        // The app parameter sets submittype "2", and the pattern is stored with project 0L and
        // priority 1. The new project's rule is expected to come out with these defaults.
        AppParameters.set("0DUM2+6E41IA", "submittype", "2");
        DynamicObject scheme = save("src_pattern", "project", 0L, "priority", 1);

        FormView view = rule("ratio_biz", BigDecimal.ZERO, "currency", null);

        DynamicObject rule = view.getModel().getDataEntity();
        // A stored ratio_biz of zero is expected to become 100. The null currency should be filled
        // from the account book's CNY base currency, and tendency "1" should be copied from the
        // flow config.
        assertEquals(0, new BigDecimal(100).compareTo(rule.getBigDecimal("ratio_biz")));
        assertEquals("B", rule.getString("vietype"));
        assertEquals("1", rule.getString("tendency"));
        assertEquals("CNY", rule.getDynamicObject("currency").getString("number"));
        assertEquals(scheme.getPkValue(), rule.getDynamicObject("scheme").getPkValue());
        assertEquals("2", rule.getString("isregioncontrol"));
        assertEquals("2", rule.getString("submittype"));
    }

    @Test
    void ruleOfAnAuditedProjectKeepsItsValues() {
        // Once the project is audited ("C"), the stored ratio_biz of zero and vietype "A" should
        // load unchanged instead of being replaced by defaults.
        project.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {project});

        FormView view = rule("ratio_biz", BigDecimal.ZERO, "vietype", "A");

        assertEquals("A", view.getModel().getValue("vietype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(view.getModel().getDataEntity().getBigDecimal("ratio_biz")));
    }

    @Test
    void pastPlannedStartIsClearedAndAutoConfirmMakesItMandatory() {
        FormView view = rule("planopendate", null);

        // A date in the past is expected to be set back to null, with a message that starts with
        // the entered time formatted to seconds.
        view.getModel().setValue("planopendate", Values.toDate("2000-01-02"));

        assertNull(view.getModel().getValue("planopendate"));
        assertTrue(view.getLastMessage().startsWith("预计竞价开始时间(2000-01-02 00:00:00)应大于当前时间("));

        // Switching autoconfirm on should make planopendate mandatory. The scheme F7, fired with
        // row -1 for a header field, is expected to sort by matchfield, priority and modify time.
        view.getModel().setValue("autoconfirm", true);

        assertTrue(((DateTimeEdit) view.getControl("planopendate")).isMustInput());
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("scheme")).fireBeforeF7Select(-1)
                .getFormShowParameter();
        assertEquals("matchfield desc,priority,modifytime desc", f7.getListFilterParameter().getOrderBy());
    }

    @Test
    void planRowsAreNumberedFromTheHeaderAndRowZeroEditsTheHeader() {
        // The negotiation bill of turn "2" is expected to give plan rows turns2 "2". vieturns2
        // should count from 1, and only row 0 should copy the header's open date.
        save("src_negotiatebill", "project", project, "turns", "2");
        Date open = Values.toDate("2030-05-01");
        FormView view = rule("bidstatus", "A", "opendate", open, "planopendate", open);

        view.getModel().createNewEntryRow("entryentity2");
        view.getModel().setValue("turnsbidstatus2", "B", 0);
        view.getModel().createNewEntryRow("entryentity2");

        DynamicObject first = view.getModel().getEntryRowEntity("entryentity2", 0);
        DynamicObject second = view.getModel().getEntryRowEntity("entryentity2", 1);
        assertEquals(open, first.getDate("turnsopendate2"));
        assertEquals("2", first.getString("turns2"));
        assertEquals("1", first.getString("vieturns2"));
        assertEquals("2", second.getString("vieturns2"));
        // Row 1 is created after row 0 was set to "B", yet it should carry the header's bidstatus
        // "A".
        assertEquals("A", second.getString("turnsbidstatus2"));
        assertNull(second.get("turnsopendate2"));

        Date later = Values.toDate("2030-06-01");
        // Editing row 0's open date is expected to write back to both the header's opendate and
        // its planopendate.
        view.getModel().setValue("turnsopendate2", later, 0);

        assertEquals(later, view.getModel().getValue("opendate"));
        assertEquals(later, view.getModel().getValue("planopendate"));

        // Deleting rows 0 and 1 together, while row 0 holds status "B", should be refused as a
        // whole with the message. Deleting row 1 alone should succeed and leave one row.
        view.getModel().deleteEntryRows("entryentity2", new int[] {0, 1});

        assertEquals(2, view.getModel().getEntryRowCount("entryentity2"));
        assertEquals("请勿删除已执行或已关闭的分录。", view.getLastMessage());
        view.getModel().deleteEntryRow("entryentity2", 1);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity2"));
        assertFalse(view.getModel().getEntryEntity("entryentity2").isEmpty());
    }
}
