package kd.scm.src.formplugin.comp;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Collections.singletonList;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

class CompMyTaskOpTest {

    private DynamicObject project;
    private DynamicObject scorer;
    private DynamicObject member;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject flow = save("pds_flowconfig", "isSupplierReplyAptitude", true);
        project = save("src_project", "srctype", flow);
        scorer = save("bos_user", "phone", "123");
        member = save("bos_user");
        // The reference bill takes the project's primary key as its own id, which is why a later
        // test can open it with project.getPkValue().
        DynamicObject reference = build("src_project_reference", "id", project.getPkValue(), "projectf7", project);
        row(reference, "entryentity", "bidder", member);
        // The reference is made with build rather than save so its entry row can be added first;
        // storing it afterwards writes the member row together with the header.
        SaveServiceHelper.save(new DynamicObject[] {reference});
    }

    /** A stored config bill of the project, scored offline, with one row scored by `scorer`. */
    private Object config(String entity) {
        DynamicObject config = build(entity, "projectf7", project, "scoretype", "2");
        // The inner row call adds a weight-100 entry row, and the outer call adds one scorer
        // sub-row to it whose fbasedataid is scorer. Because scorer is the only one, usualUsers is
        // expected to return exactly its id.
        row(row(config, "entryentity", "weight", 100), "scorer", "fbasedataid", scorer);
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config.getPkValue();
    }

    private static List<String> tasks() {
        List<String> tasks = new ArrayList<>();
        // A null filter reads every clarify row, so a result such as
        // "<memberId>/src_project_reference/handle" must be the only row for an equality check to
        // pass.
        for (DynamicObject task : QueryServiceHelper.query("src_memberclarify", "bidder,compkey,todotask", null)) {
            tasks.add(task.getLong("bidder") + "/" + task.getString("compkey") + "/" + task.getString("todotask"));
        }
        return tasks;
    }

    private static List<Long> usualUsers(String entity) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("src_usualuser", "entryentity.bidder",
                new QFilter("entitykey", "=", entity).and("creator", "=", USER).toArray())) {
            users.add(row.getLong("entryentity.bidder"));
        }
        return users;
    }

    @Test
    void savingAScorerConfigRecordsUsualScorersAndOfflineScoreTasks() {
        // Saving the bidopen config is expected to record scorer as a usual user for that entity.
        // It is also expected to give a "handle" task to the reference bill's bidder (member), not
        // to the scorer.
        Host.openBill("src_bidopen_config", config("src_bidopen_config")).invokeOperation("save");

        assertEquals(singletonList(scorer.getLong("id")), usualUsers("src_bidopen_config"));
        assertEquals(singletonList(member.getPkValue() + "/src_project_reference/handle"), tasks());
    }

    @Test
    void aptitudeConfigOfAnAllExemptProjectMakesNoTask() {
        // The invite shares the project's id and holds one supplier row with ispuraptitude true.
        // With that in place, submitting the aptitude config is expected to create no task while
        // still recording its one scorer as a usual user.
        DynamicObject invite = build("src_supplier_invite", "id", project.getPkValue());
        row(invite, "entrysupplier", "supplier", save("bd_supplier"), "ispuraptitude", true);
        SaveServiceHelper.save(new DynamicObject[] {invite});

        Host.openBill("src_aptitudeconfig", config("src_aptitudeconfig")).invokeOperation("submit");

        assertTrue(tasks().isEmpty());
        assertEquals(1, usualUsers("src_aptitudeconfig").size());
    }

    @Test
    void referenceAndProjectSavesMakeClarifyTasksOfTheirMembers() {
        // Auditing the reference bill is expected to give its bidder a "clarify" task and to
        // record that bidder as a usual user of src_project_reference.
        Host.openBill("src_project_reference", project.getPkValue()).invokeOperation("audit");

        assertEquals(singletonList(member.getPkValue() + "/src_project_reference/clarify"),
                tasks());
        assertEquals(singletonList(member.getLong("id")), usualUsers("src_project_reference"));

        // The project-man bill also shares the project's id. Saving the project should add a
        // clarify task for its bidder (scorer); contains is used because the member's earlier task
        // is still stored.
        DynamicObject man = build("src_project_man", "id", project.getPkValue());
        row(man, "entryentity", "bidder", scorer);
        SaveServiceHelper.save(new DynamicObject[] {man});
        Host.openBill("src_project", project.getPkValue()).invokeOperation("save");

        assertTrue(tasks().contains(scorer.getPkValue() + "/src_project_man/clarify"));
    }

    @Test
    void supplierOpenSaveWritesTheRanksBackToTheBidOpeningSuppliers() {
        DynamicObject supplier = save("bd_supplier");
        // The target starts at rank 3 and the open bill lists the same supplier and billid at rank
        // 1. Saving the open bill is expected to overwrite the target's rank with 1.
        DynamicObject target = save("src_bidopensupplier", "billid", project.getPkValue(), "supplier", supplier,
                "rank", 3);
        DynamicObject open = build("src_supplieropen", "billid", project.getPkValue());
        row(open, "entryentity", "supplier", supplier, "rank", 1);
        SaveServiceHelper.save(new DynamicObject[] {open});

        Host.openBill("src_supplieropen", open.getPkValue()).invokeOperation("save");

        assertEquals(1, BusinessDataServiceHelper.loadSingle(target.getPkValue(), "src_bidopensupplier").getInt("rank"));
    }
}
