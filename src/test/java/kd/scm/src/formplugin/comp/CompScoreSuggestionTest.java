/*
 * Tests the scoring components that open under a project's review bills: score suggestions with
 * their attachments, scorer details with log and return operations, and the supplier-open ranking
 * grid. setUp stores a project with a flow config and openstatus "2", a user Zhang whose id is
 * USER, and a second user Li. parent() stores and opens a review bill that shares the project's
 * id, and component() stores a component under that parent's key and opens it with the plugin
 * under test. task() stores score tasks of the project with a given index base type and status.
 * column() reads one long field per grid row in order.
 */
package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.scm.src.common.util.SrcAppCache;

class CompScoreSuggestionTest {

    private DynamicObject project;
    private DynamicObject zhang;
    private DynamicObject other;

    @BeforeEach
    void setUp() {
        reset();
        project = save("src_project", "srctype", save("pds_flowconfig"), "openstatus", "2");
        // Zhang takes the id USER, so rows scored by Zhang stand for USER's own rows while Li's
        // rows should be filtered out.
        zhang = save("bos_user", "id", USER, "name", "Zhang");
        other = save("bos_user", "name", "Li");
    }

    /** The review bill of the project (sharing its id) in this status, opened. */
    private FormView parent(String entity, String billStatus) {
        return Host.openBill(entity, save(entity, "id", project.getPkValue(), "billstatus", billStatus).getPkValue());
    }

    /** The component stored under the project's id with these values, opened under the parent. */
    private static FormView component(String entity, FormView parent, IFormPlugin plugin, Object... values) {
        // The id pair is placed ahead of the caller's values. For example, ("billid", x,
        // "istecopen", "1") becomes a six-element array beginning with "id" and the parent's key,
        // so each component shares its parent's id.
        Object[] all = new Object[values.length + 2];
        all[0] = "id";
        all[1] = parent.getModel().getDataEntity().getPkValue();
        System.arraycopy(values, 0, all, 2, values.length);
        return openChild(entity, save(entity, all).getPkValue(), parent, plugin);
    }

    private static List<Long> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong(field))
                .collect(Collectors.toList());
    }

    private DynamicObject task(String basetype, String bizstatus, Object... flags) {
        DynamicObject task = save("src_scoretask", "project", project, "bizstatus", bizstatus,
                "indextype", save("src_indextype", "basetype", basetype), "scheme", save("src_scheme", "schemetype", "1"));
        return store(task, flags);
    }

    @Test
    void scoreSuggestionShowsTheUsersSuggestionsOfTheStageAndTheirScorersAttachments() {
        // The bid task has basetype "1" and isaptitude "0", while the aptitude task has basetype
        // "4" and isaptitude "1". Under a bid-assess parent, only Zhang's suggestion on the bid
        // task should show. Under an aptitude-audit parent, exactly one row should show.
        DynamicObject bidTask = task("1", "B", "isaptitude", "0", "isaptitude2", "0");
        DynamicObject aptTask = task("4", "B", "isaptitude", "1", "isaptitude2", "0");
        DynamicObject mine = save("src_scoresuggestionf7", "billid", bidTask, "scorer", zhang, "note", "good");
        save("src_scoresuggestionf7", "billid", aptTask, "scorer", zhang);
        save("src_scoresuggestionf7", "billid", bidTask, "scorer", other);
        // Attachments are uploaded under the key "<projectId>_1". Of the two creators, only
        // Zhang's attachment is expected in the panel.
        String billId = project.getPkValue() + "_1";
        AttachmentServiceHelper.upload("src_scoresuggestion", billId, "attachmentpanel",
                Arrays.asList(Collections.singletonMap("creator", "Zhang"),
                        Collections.singletonMap("creator", "Li")));

        FormView view = component("src_scoresuggestion", parent("src_bidassess", "A"), new SrcScoreSuggestionEdit());

        assertEquals(Collections.singletonList(mine.getLong("id")), column(view, "srcentryid"));
        List<Map<String, Object>> attachments = ((AttachmentPanel) view.getControl("attachmentpanel"))
                .getAttachmentData();
        assertEquals(Collections.singletonList("Zhang"),
                attachments.stream().map(a -> a.get("creator")).collect(Collectors.toList()));
        assertFalse(view.getModel().getDataChanged());

        FormView aptitude = component("src_scoresuggestion", parent("src_aptitudeaudit", "A"),
                new SrcScoreSuggestionEdit());
        assertEquals(1, aptitude.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void scorerDetailShowsTheProjectsValidScoreRowsAndTheScoreStatus() {
        // The tasks differ only in bizstatus, "B" versus "E". Only Zhang's row on the "B" task
        // should appear, and because that row has scorerscored true, scorestatus should read "1".
        DynamicObject valid = task("1", "B");
        DynamicObject invalid = task("1", "E");
        DynamicObject detail = save("src_scoretask_scorerf7", "project", project, "billid", valid, "scorer", zhang,
                "scorerscored", true);
        save("src_scoretask_scorerf7", "project", project, "billid", invalid, "scorer", zhang);
        save("src_scoretask_scorerf7", "project", project, "billid", valid, "scorer", other);

        FormView view = component("src_scorerdetail", parent("src_bidassess", "A"), new SrcScorerDetailEdit());

        assertEquals(Collections.singletonList(detail.getLong("id")), column(view, "srcentryid"));
        assertEquals("1", view.getModel().getValue("scorestatus"));
        assertFalse(view.isVisible("property02"));

        // logquery should open a src_scorereturn list whose filter, applied afterwards to two
        // stored logs, passes only the one of this project.
        view.invokeOperation("logquery");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("src_scorereturn", list.getBillFormId());
        DynamicObject log = save("src_scorereturn", "project", project);
        save("src_scorereturn", "project", save("src_project"));
        assertEquals(ids(log), idsPassing("src_scorereturn", list.getListFilterParameter().getFilter()));

        // With no row selected, return should fail with the exact prompt text. After row 0 is
        // selected, return should clear that detail's scorerscored flag in storage.
        assertFalse(view.invokeOperation("return").isSuccess());
        assertEquals("请选择待退回重评的记录。", view.getMessages().get(0));

        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.invokeOperation("return");
        assertFalse(BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "src_scoretask_scorerf7")
                .getBoolean("scorerscored"));
    }

    @Test
    void supplierOpenListsTheTenderersAndLocksRankingOnceOpened() {
        // Two tenderers are stored, one with rank 2 and tecrank 1 and one with rank 1 and tecrank
        // 2, plus a non-tender row. Only the two tenderers are expected, and the rank-1 supplier
        // should come first.
        save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", save("bd_supplier"), "istender", "1",
                "rank", 2, "tecrank", 1);
        DynamicObject first = save("src_bidopensupplier", "billid", project.getPkValue(), "supplier",
                save("bd_supplier"), "istender", "1", "rank", 1, "tecrank", 2);
        save("src_bidopensupplier", "billid", project.getPkValue(), "istender", "0", "rank", 0);
        FormView parent = parent("src_bidassess", "A");

        FormView view = component("src_supplieropen", parent, new SrcSupplierOpenEdit(),
                "billid", project.getPkValue(), "istecopen", "1");

        // The plugin is expected to cache its own page id under "src_supplier_open" for the
        // parent, and to disable supopentype and the rank cell of row 0.
        assertEquals(view.getPageId(), SrcAppCache.get("src_supplier_open", String.class, parent));
        assertEquals(first.getLong("id"), column(view, "srcentryid").get(0).longValue());
        assertEquals(2, column(view, "srcentryid").size());
        assertFalse(view.isEnabled("supopentype"));
        assertFalse(view.isEnabled("rank", 0));
    }

    @Test
    void supplierOpenByNodeLocksOnlyNodeRankingUntilTheOwnNodeOpens() {
        // Here, with isnoderank true and isaptopen "1", the row with rank 1 and tecrank 2 is
        // expected in grid row 1.
        DynamicObject second = save("src_bidopensupplier", "billid", project.getPkValue(), "istender", "1",
                "rank", 1, "tecrank", 2);
        save("src_bidopensupplier", "billid", project.getPkValue(), "istender", "1", "rank", 2, "tecrank", 1);

        FormView view = component("src_supplieropen", parent("src_bidassess", "A"), new SrcSupplierOpenEdit(),
                "billid", project.getPkValue(), "isnoderank", true, "isaptopen", "1");

        // In this case isnoderank is locked while supopentype and row 0's rank stay editable.
        assertEquals(second.getLong("id"), column(view, "srcentryid").get(1).longValue());
        assertFalse(view.isEnabled("isnoderank"));
        assertTrue(view.isEnabled("supopentype"));
        assertTrue(view.isEnabled("rank", 0));

        // Under a src_compare parent with billstatus "C" and istecopen "1", supopentype is
        // expected to stay enabled.
        FormView audited = component("src_supplieropen", parent("src_compare", "C"), new SrcSupplierOpenEdit(),
                "billid", project.getPkValue(), "istecopen", "1");
        assertTrue(audited.isEnabled("supopentype"));
    }
}
