/*
 * Checks the sourcing extension-filter plug-ins, each fetched by handler name, by saving rows and
 * asking the plug-in for a QFilter through a context whose param map carries a number. Each answer
 * is compared with the ids of the saved rows that pass it. A filter can answer with a narrowing
 * filter, an empty filter or null, and the tests keep these three apart. The bidder-authority app
 * parameter and permission grants set inside a test change what later calls in that same test
 * return.
 */
package kd.scm.src.formplugin.filter;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.AppParameters;
import kd.bos.standin.Permissions;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.src.common.util.SrcProjectMemberUtil;

class ExtFilterTest {

    /**
     * App key under which the tests set isbidderauth; the archive and member filters answer
     * differently once it is flipped under this key.
     */
    private static final String APP = "0DUM2+6E41IA";

    @BeforeEach
    void setUp() {
        // Each test saves its own rows and parameters and expects none left from an earlier test,
        // so reset runs first.
        reset();
    }

    /**
     * Fresh context per call; the number param tells the archive filter which bill list is asking,
     * and tests that do not vary it pass null.
     */
    private static ExtFilterContext context(String number) {
        ExtFilterContext context = new ExtFilterContext();
        context.getParamMap().put("number", number);
        return context;
    }

    @Test
    void decisionAndProjectFiltersHideExternalSystemRows() {
        // Only the systype 1 decision and the systype 2 project should get through; both systype 3
        // rows must be dropped.
        DynamicObject decision = save("src_decision", "systype", "1");
        save("src_decision", "systype", "3");
        DynamicObject project = save("src_project", "systype", "2");
        save("src_project", "systype", "3");

        IExtFilterPlugin decisionFilter = handler("SrcDecisionFilterByExosys");
        IExtFilterPlugin projectFilter = handler("SrcProjectFilterByExosys");

        assertEquals(ids(decision), idsPassing("src_decision", decisionFilter.getQFilter(context(null))));
        assertEquals(ids(project), idsPassing("src_project", projectFilter.getQFilter(context(null))));
    }

    @Test
    void archiveFilterLimitsToCreatedOrMemberRowsExceptContracts() {
        // With bidder authority on, a project passes when the user created it or is agent on a
        // member-clarify row of it; the third project, by user 7 with no such row, drops out.
        AppParameters.set(APP, "isbidderauth", true);
        DynamicObject created = save("src_project", "creator", USER);
        DynamicObject member = save("src_project", "creator", 7L);
        save("src_project", "creator", 7L);
        save("src_memberclarify", "project", member, "agent", USER);
        IExtFilterPlugin filter = handler("SrcProjectFilterByBidder");

        assertEquals(ids(created, member), idsPassing("src_project", filter.getQFilter(context("src_project"))));
        // Asked for the contract list, the same plug-in returns an empty filter, so contracts are
        // not limited.
        assertTrue(filter.getQFilter(context("src_contract")).isEmpty());
        // Turning the parameter off empties the filter for projects as well.
        AppParameters.set(APP, "isbidderauth", false);
        assertTrue(filter.getQFilter(context("src_project")).isEmpty());
    }

    @Test
    void bizTypeFilterKeepsQuestionsOfTheUsersMemberBizTypes() {
        DynamicObject project = save("src_project", "creator", 7L);
        // q1 alone should pass: the user is bidder on the project's member row, whose biz-type row
        // points to a param of value 1, and the saved src_question condition keeps this project.
        DynamicObject q1 = save("src_question", "project", project, "questype", "1");
        save("src_question", "project", project, "questype", "2");
        save("pds_extfilter", "bizobject", "src_question",
                "filtercondition", new QFilter("project", "=", project.getPkValue()).toSerializedString());
        DynamicObject member = save("src_memberclarify", "project", project, "bidder", USER);
        DynamicObject bizType = save("pds_bizparam", "paramvalue", "1");
        save("src_member_biztype", "entryid", member, "biztype", bizType);

        IExtFilterPlugin filter = handler("SrcQuestiomFilterByBizType");

        assertEquals(ids(q1), idsPassing("src_question", filter.getQFilter(context(null))));
    }

    @Test
    void bizTypeFilterAnswersNullWithoutSavedFilterOrMembership() {
        DynamicObject project = save("src_project", "creator", 7L);
        save("src_question", "project", project, "questype", "1");
        IExtFilterPlugin filter = handler("SrcQuestiomFilterByBizType");

        // With no saved pds_extfilter row and no membership the answer is null, not an empty
        // filter.
        assertNull(filter.getQFilter(context(null)));
        // A saved condition alone still gives null while the user has no member row on the
        // project.
        save("pds_extfilter", "bizobject", "src_question",
                "filtercondition", new QFilter("project", "=", project.getPkValue()).toSerializedString());
        assertNull(filter.getQFilter(context(null)));
    }

    @Test
    void memberFilterKeepsQuestionsOfOpenTypesAndMemberProjects() {
        AppParameters.set(APP, "isbidderauth", true);
        // A flow config with isfilterprojectmemb true limits its questions to member projects: q1
        // (user is bidder on p1) and q3 (open type) pass, q2 (filtered type, no membership) does
        // not.
        DynamicObject filtered = save("pds_flowconfig", "isfilterprojectmemb", true);
        DynamicObject open = save("pds_flowconfig", "isfilterprojectmemb", false);
        DynamicObject p1 = save("src_project", "srctype", filtered);
        DynamicObject p2 = save("src_project", "srctype", filtered);
        DynamicObject p3 = save("src_project", "srctype", open);
        save("src_memberclarify", "project", p1, "bidder", USER);
        DynamicObject q1 = save("src_question", "project", p1);
        save("src_question", "project", p2);
        DynamicObject q3 = save("src_question", "project", p3);
        IExtFilterPlugin filter = handler("SrcQuestiomFilterByProjectMember");

        assertEquals(ids(q1, q3), idsPassing("src_question", filter.getQFilter(context(null))));
        // Granting the all-project permission item on src_question switches the filter off, giving
        // null.
        Permissions.grant(USER, "src_question", SrcProjectMemberUtil.ALL_PROJECT_PERM_ITEM);
        assertNull(filter.getQFilter(context(null)));
    }

    @Test
    void memberFilterIsOffWithoutTheBidderParameter() {
        save("pds_flowconfig", "isfilterprojectmemb", true);
        IExtFilterPlugin filter = handler("SrcQuestiomFilterByProjectMember");

        // Without isbidderauth the filter is null and the member project id list for src_question
        // is empty, even though a filtered type exists.
        assertNull(filter.getQFilter(context(null)));
        assertEquals(Collections.emptyList(), SrcProjectMemberUtil.getProjMemberIDListByBizObj("src_question"));
    }
}
