/*
 * Tests the project-member child pages: member schemes, member assignment, member joining and
 * member change. setUp stores a department, a user with a position row and a project, then opens
 * the project as the parent. child() opens each page under that parent through openChild, so
 * plugins can read the parent's status and page cache. column() gathers one field from every
 * entryentity row in order, so one assertion can compare a whole list of rows.
 */
package kd.scm.src.formplugin.edit;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Sessions;

class EditMemberTest {

    private DynamicObject project;
    private DynamicObject userA;
    /**
     * Shared by child(); a test may replace it before opening its child page, as the change test
     * does.
     */
    private BillView parent;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject dept = save("bos_org", "name", "D");
        userA = save("bos_user", "phone", "139", "email", "a@x");
        // This position row's position value is what the scheme edit copies into a member row.
        row(userA, "entryentity", "position", "buyer", "dpt", dept);
        store(userA);
        project = save("src_project", "billno", "P1", "billstatus", "A");
        parent = Host.openBill("src_project", project.getPkValue());
    }

    private FormView child(String entity, DynamicObject data, IFormPlugin... plugins) {
        // A null record opens the page with no stored key.
        return openChild(entity, data == null ? null : data.getPkValue(), parent, plugins);
    }

    private static List<String> column(IFormView view, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void memberSchemeBidderFillsTheRowsUserInfo() {
        // the form's member rows hold bidder and its details
        row(build("src_memberscheme_bill"), "entryentity", "bidder", null, "phone", "");
        // Opened with no key; one row is then added so the bidder can be set on row 0.
        FormView view = Host.openBill("src_memberscheme_bill", null, new SrcMemberSchemeEdit());
        view.getModel().createNewEntryRow("entryentity");

        // Setting the bidder by key fills the row's phone from the user and its position from the
        // user's position row.
        view.getModel().setValue("bidder", userA.getPkValue(), 0);

        assertEquals("139", view.getModel().getValue("phone", 0));
        assertEquals("buyer", view.getModel().getValue("position", 0));
    }

    @Test
    void memberSchemeChangeReplacesOnlyThePresetRows() {
        DynamicObject scheme = build("src_memberscheme", "number", "MS");
        for (String number : new String[] {"R1", "R2", "R3"}) {
            row(scheme, "entryentity", "number2", number, "note", "n" + number);
        }
        store(scheme);
        DynamicObject page = build("src_project_member");
        // Only OLD is a preset row; K1 and K2 are user rows that the scheme change must keep, in
        // order.
        row(page, "entryentity", "number", "K1", "issyspreset", false);
        row(page, "entryentity", "number", "OLD", "issyspreset", true);
        row(page, "entryentity", "number", "K2", "issyspreset", false);
        store(page);
        FormView view = child("src_project_member", page, new SrcMemberSchemeHandler());

        // The scheme's three rows are appended after the kept rows, with number2 copied into
        // number and the note carried over, so index 4 is R3 with note nR3.
        view.getModel().setValue("memberscheme", scheme.getPkValue());

        assertEquals(Arrays.asList("K1", "K2", "R1", "R2", "R3"), column(view, "number"));
        assertEquals("nR3", column(view, "note").get(4));
        // Clearing the scheme removes the rows it added and leaves K1 and K2.
        view.getModel().setValue("memberscheme", null);
        assertEquals(Arrays.asList("K1", "K2"), column(view, "number"));
    }

    @Test
    void memberSchemeDefaultsOnlyWhileTheParentIsSaved() {
        DynamicObject scheme = save("src_memberscheme", "number", "MS");
        save("pds_extfilter", "number", "src_memberscheme_filter", "bizobject", "src_memberscheme");

        FormView saved = child("src_project_member", null, new SrcMemberSchemeHandler());
        // The first page opened while the parent's billstatus was A. Changing it to C before the
        // second opening makes that page open without a default scheme and with the field hidden.
        parent.getModel().setValue("billstatus", "C");
        FormView audited = child("src_project_member", null, new SrcMemberSchemeHandler());

        assertEquals(scheme.getPkValue(), ((DynamicObject) saved.getModel().getValue("memberscheme")).getPkValue());
        assertNull(audited.getModel().getValue("memberscheme"));
        assertFalse(audited.isVisible("memberscheme"));
    }

    @Test
    void memberAssignSaveDropsRowsWithoutBidderAndSetsTheProject() {
        // parentid holds the project key as text; the save is expected to set each kept row's
        // project_id to that project.
        DynamicObject page = build("src_project_man", "parentid", String.valueOf(project.getPkValue()));
        row(page, "entryentity", "bidder", userA);
        row(page, "entryentity", "bidder", null);
        store(page);
        FormView view = child("src_project_man", page, new SrcProjectMemberAssEdit());

        // Save drops the row without a bidder, sets project_id on the remaining row, and stores
        // this page's id in the parent's page cache under projectMember.
        view.invokeOperation("save");

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(project.getPkValue(), view.getModel().getEntryRowEntity("entryentity", 0).get("project_id"));
        assertEquals(view.getPageId(), parent.getPageCache().get("projectMember"));
    }

    @Test
    void memberAssignSubmitRefusesRepeatedMembers() {
        DynamicObject role = save("src_bizrole", "number", "SYS001");
        DynamicObject page = build("src_project_man", "parentid", String.valueOf(project.getPkValue()));
        // The two rows are identical in user, role and status, and submit must reject that
        // repetition.
        row(page, "entryentity", "bidder", userA, "bizrole", role, "entrystatus", "A");
        row(page, "entryentity", "bidder", userA, "bizrole", role, "entrystatus", "A");
        store(page);
        FormView view = child("src_project_man", page, new SrcProjectMemberAssEdit());

        assertFalse(view.invokeOperation("submit").isSuccess());
        assertFalse(view.getMessages().isEmpty());
    }

    @Test
    void memberJoinShowsOnlineBiddersAndSubmitDropsEmptyRows() {
        DynamicObject userB = save("bos_user", "phone", "138");
        // Only userA is signed in, so only its row shows isonline true; userB's row and the empty
        // row show false.
        Sessions.signIn(String.valueOf(userA.getPkValue()), "s1");
        DynamicObject page = build("src_project_reference", "parentid", String.valueOf(project.getPkValue()),
                "projectf7", project);
        row(page, "entryentity", "bidder", userA);
        row(page, "entryentity", "bidder", userB);
        row(page, "entryentity", "bidder", null);
        store(page);
        FormView view = child("src_project_reference", page, new SrcProjectMemberJoinEdit());

        assertEquals(Arrays.asList("true", "false", "false"), column(view, "isonline"));
        // Submit drops the row without a bidder, which leaves two rows.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void memberChangeCopiesMembersToNewFieldsAndFlagsEdits() {
        DynamicObject userB = save("bos_user", "phone", "138");
        DynamicObject role = save("src_bizrole", "number", "SYS001");
        // Two clarify records exist for the project, type 1 for userA and type 3 for userB; only
        // the type 1 record becomes a row on the change page.
        save("src_memberclarify", "project", project, "type", "1", "bidder", userA, "bizrole", role,
                "needmessage", true);
        save("src_memberclarify", "project", project, "type", "3", "bidder", userB);
        DynamicObject change = save("src_projectchange", "project", project);
        // The change page is opened under a project change bill, so the parent is reopened as that
        // bill.
        parent = Host.openBill("src_projectchange", change.getPkValue());
        // the page's form declares the new-value twins of the member fields
        row(build("src_projectmanchg"), "entryentity", "bidder_new", null, "bizrole_new", null,
                "needmessage_new", false, "needsignin_new", false);
        FormView view = child("src_projectmanchg", null, new SrcProjectManChgEdit());

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(userA.getPkValue(), row.getDynamicObject("bidder_new").getPkValue());
        assertTrue(row.getBoolean("needmessage_new"));
        // Saving an unchanged row leaves isnew at 0. Setting biztype_new makes it 1; after
        // biztype_new is cleared, a changed bidder_new keeps it at 1.
        view.invokeOperation("save");
        assertEquals("0", row.getString("isnew"));
        row.set("biztype_new", Arrays.asList(save("bd_biztype")));
        view.invokeOperation("save");
        assertEquals("1", row.getString("isnew"));
        row.set("biztype_new", null);
        view.getModel().setValue("bidder_new", userB.getPkValue(), 0);
        view.invokeOperation("save");
        assertEquals("1", row.getString("isnew"));
        // Deleting an existing member row is refused: the row stays, and the message says to set
        // the change type to delete instead.
        view.getModel().deleteEntryRow("entryentity", 0);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("请勿删除原有项目成员，请变更方式为“删除”即可。", view.getLastMessage());
    }
}
