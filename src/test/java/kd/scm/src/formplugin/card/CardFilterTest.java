/*
 * Checks the query filters built by two card filter plugins, each looked up by name with handler.
 * Each filter's QFilter is applied to saved records through idsPassing, and the resulting id set
 * is compared with the expected records. User permissions and the app parameter are set before the
 * filter is evaluated.
 */
package kd.scm.src.formplugin.card;

import static kd.scm.src.formplugin.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.AppParameters;
import kd.bos.standin.Permissions;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

class CardFilterTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void demandCardShowsOnlyTheDemandsOfPermittedOrgs() {
        DynamicObject orgA = save("bos_org", "name", "A");
        DynamicObject orgB = save("bos_org", "name", "B");
        DynamicObject inA = save("src_demand", "org", orgA);
        save("src_demand", "org", orgB);
        // Only orgA is permitted for USER, so the demand saved in orgB must be filtered out.
        Permissions.setPermOrgs(USER, Collections.singletonList((Long) orgA.getPkValue()));

        IExtFilterPlugin filter = handler("SrcDemandCardFilter");

        assertEquals(ids(inA), idsPassing("src_demand", filter.getQFilter(new ExtFilterContext())));
    }

    @Test
    void projectCardShowsCreatedAndMemberProjects() {
        // With isbidderauth true, a project passes if USER created it or if USER is a bidder on it
        // in src_memberclarify; "other", created by user 7 with no membership row, is excluded.
        AppParameters.set("0DUM2+6E41IA", "isbidderauth", true);
        DynamicObject created = save("src_project", "creator", USER);
        DynamicObject member = save("src_project", "creator", 7L);
        DynamicObject other = save("src_project", "creator", 7L);
        save("src_memberclarify", "project", member, "bidder", USER);

        IExtFilterPlugin filter = handler("SrcProjectCardFilter");

        assertEquals(ids(created, member), idsPassing("src_project", filter.getQFilter(new ExtFilterContext())));
        // The same filter object is asked again after the parameter flips to false, and now all
        // three projects pass, so the parameter is read on each getQFilter call.
        AppParameters.set("0DUM2+6E41IA", "isbidderauth", false);
        assertEquals(ids(created, member, other), idsPassing("src_project", filter.getQFilter(new ExtFilterContext())));
    }

    @Test
    void projectCardRestrictsWhenTheBidderParameterIsMissing() {
        // No isbidderauth value is set in this test, and the filter still restricts to the created
        // project, the same as when the parameter is true.
        DynamicObject created = save("src_project", "creator", USER);
        save("src_project", "creator", 7L);

        IExtFilterPlugin filter = handler("SrcProjectCardFilter");

        assertEquals(ids(created), idsPassing("src_project", filter.getQFilter(new ExtFilterContext())));
    }
}
