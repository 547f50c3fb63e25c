/*
 * Checks the am_acctbanklist view opened from am_accopenbill: its OK and Cancel buttons stay
 * hidden, and the rows it lists depend on the org chosen before opening.
 */
package kd.tmc.am.formplugin.openacct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.am.formplugin.JobTest;

class AcctBankListJobsTest extends JobTest {

    @BeforeEach
    void data() {
        start("base", "open");
    }

    @Test
    void abl1_companyAccountsInOpenStatuses() {
        run("open am_accopenbill", "switch am_acctbanklist");
        assertEquals("false false", view().getState().get("btnok.visible") + " " + view().getState().get("btncancel.visible"));
        // The expected text is compared whole, so row order, the two leading spaces and the
        // trailing newline all matter.
        assertEquals("  rows: 21 A1 normal, 23 A3 changing\n", run("list"));
        run("org 100", "open am_accopenbill", "switch am_acctbanklist");
        assertEquals("  rows: 27 A7 internal\n", run("list"));
    }

    @Test
    void abl2_noCompanyShowsNothing() {
        run("org 102", "open am_accopenbill", "switch am_acctbanklist");
        assertEquals("0", view().getFormShowParameter().getCustomParam("companyid").toString());
        assertEquals("  rows: \n", run("list"));
    }
}
