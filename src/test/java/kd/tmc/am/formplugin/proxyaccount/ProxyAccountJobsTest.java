/*
 * Checks the am_proxyaccount list: its create org filter offers orgs 101 and 102, and after three
 * operations the list is expected to have refreshed twice and to still show 7001 Proxy 1.
 */
package kd.tmc.am.formplugin.proxyaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.tmc.am.formplugin.JobTest;

class ProxyAccountJobsTest extends JobTest {

    @Test
    void pxy1_createOrgFilterOffersAuthorisedOrgs() {
        start("base", "proxy");
        run("open am_proxyaccount");
        String items = view().getState().get("filter.createorg.name");
        // The bracketed list is split into a set, so the order of the orgs does not matter.
        assertEquals(Set.of("101:Funds 101", "102:Funds 102"), Set.of(items.substring(1, items.length() - 1).split(", ")));
        assertEquals("[]", view().getState().get("filter.number"));
    }

    @Test
    void pxy2_successfulOperationsRefreshTheList() {
        start("base", "proxy");
        run("open am_proxyaccount", "op syncmappedacct", "op disable", "op save");
        assertEquals("2", view().getState().get("billlistap.refreshes"));
        assertTrue(run("list").contains("7001 Proxy 1"));
    }
}
