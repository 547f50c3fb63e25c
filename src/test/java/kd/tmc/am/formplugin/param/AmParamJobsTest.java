/*
 * Opens bill 1 of am_param before each test and checks how its control-item fields work with the
 * am_acctclose_ctrlitem_f7 selector. One field stores item numbers and another shows their names.
 * The selector opens modally with the current numbers. It returns the new numbers on OK and the
 * original ones on a plain close, and it refuses items that repeat a type and bill entity.
 */
package kd.tmc.am.formplugin.param;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.tmc.am.formplugin.JobTest;

/** The parameter form am_param and the control-item selector it opens. */
class AmParamJobsTest extends JobTest {

    @BeforeEach
    void setUp() {
        start("base", "param");
        run("open am_param edit 1");
    }

    @Test
    void par1_namesAndComboFromStoredItems() {
        assertEquals("Paybill,Payee", value("bankacctclosectrlitemname"));
        assertEquals("[01:Balance, 02:Paybill, 03:Payee]", view().getState().get("bankacctclosectrlitem.items"));
    }

    @Test
    void par2_selectorReturnSetsNumbersAndNames() {
        String out = run("click bankacctclosectrlitemname");
        // The selector receives the current numbers as "03,02", in their stored order.
        assertTrue(out.contains("shown am_acctclose_ctrlitem_f7 (Modal) {\"selectNumbers\":\"03,02\"}"));
        run("select entryentity 0 2", "click btnok");
        // The chosen numbers come back wrapped in commas, as ",01,03,", and the names follow in
        // row order.
        assertEquals(",01,03,", value("bankacctclosectrlitem"));
        assertEquals("Balance,Payee", value("bankacctclosectrlitemname"));
    }

    @Test
    void par3_clearedNameClearsNumbersAndSwitchRebuildsNames() {
        // A typed name is not kept; turning the switch on rebuilds the names from the stored
        // numbers.
        run("set bankacctclosectrlitemname x", "set bankacctclosectrl true");
        assertEquals("Paybill,Payee", value("bankacctclosectrlitemname"));
        // Clearing the names clears the numbers too.
        run("set bankacctclosectrlitemname null");
        assertNull(value("bankacctclosectrlitem"));
    }

    @Test
    void f71_gridFilledAndStoredNumbersSelected() {
        run("click bankacctclosectrlitemname");
        assertEquals("am_acctclose_ctrlitem_f7", view().getMeta().getName());
        assertEquals(3, view().getModel().getEntryEntity("entryentity").size());
        assertNull(value("billentity", 0));
        assertEquals("1 付款单", shown("billentity"));
        assertEquals("audit", value("forceop", 2));
        // The stored numbers 03 and 02 expect rows 1 and 2 to be selected, with row 1 current.
        assertArrayEquals(new int[]{1, 2}, view().getSelectRows("entryentity"));
        assertEquals(1, view().getModel().getEntryCurrentRowIndex("entryentity"));
    }

    @Test
    void f72_okWithNoRowsReturnsNull() {
        run("click bankacctclosectrlitemname");
        FormView selector = view();
        // OK with no rows selected closes the selector with null, which clears both fields.
        run("select entryentity", "click btnok");
        assertTrue(selector.isClosed());
        assertNull(selector.getReturnData());
        assertNull(value("bankacctclosectrlitem"));
        assertNull(value("bankacctclosectrlitemname"));
    }

    @Test
    void f73_otherCloseReturnsOriginalNumbers() {
        run("click bankacctclosectrlitemname");
        FormView selector = view();
        // Closing without OK returns the original numbers unchanged.
        run("close");
        assertEquals("03,02", selector.getReturnData());
        assertEquals("03,02", value("bankacctclosectrlitem"));
    }

    @Test
    void f7M_sameTypeAndBillEntityRefused() {
        run("click bankacctclosectrlitemname");
        FormView selector = view();
        // Rows 1 and 2 together are refused with a message naming Paybill and Payee, and the
        // selector stays open and current.
        String out = run("select entryentity 1 2", "click btnok");
        assertEquals("  message: 选择了重复的控制项策略：Paybill、Payee，请检查。\n", out);
        assertFalse(selector.isClosed());
        assertEquals(selector, view());
    }
}
