/*
 * Tests expert selection for scoring configs through SrcSelectExpertHelper and the usual-user
 * picker SrcUsualUserEdit. setUp stores a flow config with isOneRowPerExpert false, a project
 * using it and three users; only E1 gets a phone. config() builds a config bill whose rows list
 * given scorers and opens it under the project. selectExperts() runs the selectexpert operation
 * and answers the dialog with a chosen expert list through pick. Assertions read each row's scorer
 * ids as a set, so Set equality ignores the order in which ids were added.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pds.common.util.MultiBasedataUtils;

class CompSelectExpertTest {

    private DynamicObject flow;
    private DynamicObject project;
    private DynamicObject e1;
    private DynamicObject e2;
    private DynamicObject e3;

    @BeforeEach
    void setUp() {
        reset();
        // Two tests switch this flag to true and save the flow again before opening a config,
        // which changes how selected experts are spread over rows.
        flow = save("pds_flowconfig", "isOneRowPerExpert", false);
        project = save("src_project", "srctype", flow);
        e1 = save("bos_user", "name", "E1", "phone", "111");
        e2 = save("bos_user", "name", "E2");
        e3 = save("bos_user", "name", "E3");
    }

    /** A scoring config of the project with rows scored by these users (one set per row), under the project. */
    private FormView config(String entity, DynamicObject[]... scorers) {
        DynamicObject bill = build(entity, "projectf7", project);
        for (DynamicObject[] rowScorers : scorers) {
            // Every config row starts with a null package, and one scorer sub-row is added per
            // user in that row's array, so an empty array leaves the row without scorers.
            DynamicObject row = row(bill, "entryentity", "package", null);
            row.getDynamicObjectCollection("scorer");
            for (DynamicObject scorer : rowScorers) {
                row(row, "scorer", "fbasedataid", scorer);
            }
        }
        return openChild(entity, store(bill).getPkValue(), Host.openBill("src_project", project.getPkValue()),
                new SrcSelectExpertHelper());
    }

    /** Runs "selectexpert" and closes the shown dialog returning these experts. */
    private static void selectExperts(FormView view, boolean isAdd, DynamicObject... experts) {
        view.invokeOperation("selectexpert");
        Map<String, Object> data = new HashMap<>();
        // The returned currentrow is copied from the dialog's own custom param, so the answer
        // targets whichever row the plugin asked about. The condition "c1" is expected to land in
        // that row's qfilter_tag.
        data.put("currentrow", view.getLastShownForm().getCustomParam("currentrow"));
        data.put("expertuser", new ArrayList<>(ids(experts)));
        data.put("isadd", isAdd);
        data.put("condition", "c1");
        pick(view, data);
    }

    private static Set<Long> scorers(FormView view, int row) {
        return MultiBasedataUtils.getBasedataIdSet(view.getModel().getEntryRowEntity("entryentity", row), "scorer");
    }

    private static Set<Long> idSet(DynamicObject... users) {
        Set<Long> set = new LinkedHashSet<>();
        // ids yields untyped values, and each is cast to Long so the set can be compared with the
        // Long ids that getBasedataIdSet returns.
        for (Object id : ids(users)) {
            set.add((Long) id);
        }
        return set;
    }

    @Test
    void selectedExpertsBecomeTheScorersOfTheCurrentRow() {
        // Row 0 starts with E3, which is passed to the dialog as select_ids. Answering with isadd
        // false replaces the scorers with {E1, E2}, and a later isadd true with E3 adds it back to
        // give all three.
        FormView view = config("src_bidopen_config", new DynamicObject[] {e3});

        selectExperts(view, false, e1, e2);

        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("pds_selectexpert", dialog.getFormId());
        assertEquals(idSet(e3), dialog.getCustomParam("select_ids"));
        assertEquals(idSet(e1, e2), scorers(view, 0));
        assertEquals("c1", view.getModel().getValue("qfilter_tag", 0));

        selectExperts(view, true, e3);

        assertEquals(idSet(e3, e1, e2), scorers(view, 0));
    }

    @Test
    void oneRowPerExpertFillsEmptyRowsThenAppends() {
        flow.set("isOneRowPerExpert", true);
        SaveServiceHelper.save(new DynamicObject[] {flow});
        // The rows start as [E3] and []. In one-row-per-expert mode, E1 fills the empty row 1 and
        // E2 goes to an appended row 2, leaving row 0 untouched.
        FormView view = config("src_bidopen_config", new DynamicObject[] {e3}, new DynamicObject[0]);

        selectExperts(view, false, e1, e2);

        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(idSet(e3), scorers(view, 0));
        assertEquals(idSet(e1), scorers(view, 1));
        assertEquals(idSet(e2), scorers(view, 2));
    }

    @Test
    void oneRowPerExpertKeepsTheScorersOfLaterRows() {
        flow.set("isOneRowPerExpert", true);
        SaveServiceHelper.save(new DynamicObject[] {flow});
        // The rows start as [] and [E3]. E1 fills the empty row 0, row 1 keeps E3, and E2 goes to
        // an appended row 2.
        FormView view = config("src_bidopen_config", new DynamicObject[0], new DynamicObject[] {e3});

        selectExperts(view, false, e1, e2);

        assertEquals(Arrays.asList(idSet(e1), idSet(e3), idSet(e2)),
                Arrays.asList(scorers(view, 0), scorers(view, 1), scorers(view, 2)));
    }

    @Test
    void noExpertsChangeNothingAndLogQueryListsTheProjectsLog() {
        FormView view = config("src_bidopen_config", new DynamicObject[] {e3});

        // Answering with no experts should leave row 0 with E3. The logquery list filter should
        // pass only the pds_expselectlog record of this project.
        selectExperts(view, false);
        view.invokeOperation("logquery");

        assertEquals(idSet(e3), scorers(view, 0));
        ListShowParameter log = (ListShowParameter) view.getLastShownForm();
        assertEquals("pds_expselectlog", log.getBillFormId());
        DynamicObject mine = save("pds_expselectlog", "project", project);
        save("pds_expselectlog", "project", save("src_project"));
        assertEquals(ids(mine), idsPassing("pds_expselectlog", log.getListFilterParameter().getFilter()));
    }

    /** The usual-user picker under the view, with these bidders in its rows. */
    private static FormView picker(FormView parent, DynamicObject... bidders) {
        FormView view = openChild("src_usualuser", null, parent, new SrcUsualUserEdit());
        for (int i = 0; i < bidders.length; i++) {
            // The picker already holds one entry row, so bidder 0 goes into it and a new row is
            // created only for each later bidder.
            if (i > 0) {
                view.getModel().createNewEntryRow("entryentity");
            }
            view.getModel().setValue("bidder", bidders[i], i);
        }
        return view;
    }

    @Test
    void usualUsersConfirmedBecomeScorersOfAConfigParent() {
        FormView parent = config("src_bidopen_config", new DynamicObject[] {e3});

        FormView view = picker(parent, e1, e2);

        // The picker is expected to take the parent's project and to fill phone "111" from E1.
        // Confirming should append E1 and E2 to the parent's row 0 scorers after E3 and then close
        // the picker.
        assertEquals(project.getPkValue(), ((DynamicObject) view.getModel().getValue("projectf7")).getPkValue());
        assertEquals("111", view.getModel().getValue("phone", 0));
        view.invokeOperation("confirm");
        assertEquals(idSet(e3, e1, e2), scorers(parent, 0));
        assertTrue(view.isClosed());
    }

    @Test
    void usualUsersConfirmedBecomeMembersElseAndDuplicatesAreRejected() {
        // The parent here is a project-man bill, so confirmed users should become bidder rows
        // rather than scorers. E1 is an expert with status "C" and E2 one with status "A", and the
        // bidder F7 filter is expected to pass only E1.
        FormView parent = Host.openBill("src_project_man", save("src_project_man", "id", project.getPkValue())
                .getPkValue());
        save("src_expert", "user", e1, "status", "C", "enable", true);
        save("src_expert", "user", e2, "status", "A", "enable", true);

        // Picking E1 twice should make confirm fail with a message naming rows 2 and 1 and the
        // user E1.
        FormView twice = picker(parent, e1, e1);
        assertFalse(twice.invokeOperation("confirm").isSuccess());
        assertEquals("第2行与第1行数据重复：E1。", twice.getLastMessage());

        FormView view = picker(parent, e1, e2);
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("bidder")).fireBeforeF7Select(0)
                .getFormShowParameter();
        assertEquals(idSet(e1), idsPassing("bos_user", f7.getListFilterParameter().getQFilters().get(0)));
        view.invokeOperation("confirm");
        assertEquals(Arrays.asList(e1.getLong("id"), e2.getLong("id")),
                Arrays.asList(parent.getModel().getEntryRowEntity("entryentity", 0).getLong("bidder"),
                        parent.getModel().getEntryRowEntity("entryentity", 1).getLong("bidder")));
    }
}
