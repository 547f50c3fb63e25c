/*
 * Checks that opening the inspection-scheme list am_inspectscheme fails the licence check and
 * shows bos_licensetip, but its plug-ins still run an operation on the refused view. openList()
 * loads the "base" data set and opens the list directly with a ListShowParameter, bypassing the
 * command runner.
 */
package kd.tmc.am.formplugin.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.tmc.am.formplugin.JobTest;

class InspectSchemeJobsTest extends JobTest {

    private FormView openList() {
        start("base");
        ListShowParameter param = new ListShowParameter();
        param.setFormId("am_inspectscheme");
        return FormView.open(param, null);
    }

    @Test
    void ins1_openingIsCancelledByTheLicenceCheck() {
        start("base");
        // The command output lists the licence error and the tip page shown in place of the list.
        assertEquals("  [am_inspectscheme] error: 没有可用的许可：am_inspectscheme\n"
                + "  [am_inspectscheme] shown bos_licensetip (MainNewTabPage) {}\n", run("open am_inspectscheme"));
        // Opened directly, a view still comes back, but it is marked cancelled.
        assertTrue(openList().isCancelled());
    }

    /** Begins behind the licence check: the refused form's plug-ins still handle the operation. */
    @Test
    void ins2_executeInspectIsMarkedManual() {
        OperateOption option = OperateOption.create();
        // The operation runs on the cancelled view and marks the passed option's executetype as
        // "hand".
        openList().invokeOperation("executeinspect", option);
        assertEquals("hand", option.getVariableValue("executetype", null));
    }
}
