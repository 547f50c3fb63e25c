/*
 * Exercises the link-pay relation form am_linkpayrelation and its condition editor
 * am_applcondition, with data from the "base" and "link" sets loaded before every test. The tests
 * cover defaults taken from the login organisation and the confirms that clear or restore the
 * entries when org or currency changes. They also cover how an account pick fills a row, the
 * parent-account picker in both settle-center modes, and default ticks. The condition editor tests
 * cover its round trip into e_applcondition and e_datafilter_TAG, plus its tab, tree-node and
 * error cases.
 */
package kd.tmc.am.formplugin.linkpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.am.formplugin.JobTest;
import launcher.Launcher;

class LinkPayJobsTest extends JobTest {

    @BeforeEach
    void setUp() {
        start("base", "link");
    }

    @Test
    void link1_newFormTakesLoginOrgAndItsCashCurrency() {
        // A new form takes organisation 101 and currency 1. After "org 103", a new form still
        // shows 101 but leaves the currency empty.
        run("open am_linkpayrelation");
        assertEquals("101 Funds 101", shown("org"));
        assertEquals("1 人民币", shown("currency"));
        run("org 103", "open am_linkpayrelation");
        assertEquals("101 Funds 101", shown("org"));
        assertNull(value("currency"));
    }

    @Test
    void link2_orgOrCurrencyChangeAsksThenClearsOrRestores() {
        run("open am_linkpayrelation edit 1");
        // The org picker offers 101 and 102. Changing to 102 asks with a key that holds the old id
        // (changed_org_101), and Yes clears every entry row.
        assertEquals("  offered: 101 Funds 101, 102 Funds 102\n", run("f7 org"));
        assertTrue(run("set org 102").contains("confirm(changed_org_101, OKCancel): 修改资金组织将清空"));
        run("confirm Yes");
        assertEquals(0, view().getModel().getEntryEntity("entryentity").size());
        // For the currency change, No puts currency 1 back, as the confirm's output shows.
        assertTrue(run("set currency 2").contains("confirm(changed_currency_1, OKCancel): 修改币种将清空"));
        assertEquals("  currency = 1 人民币\n", run("confirm No"));
    }

    @Test
    void link3_accountPickFillsRowAndClearEmptiesIt() {
        run("open am_linkpayrelation edit 1");
        // Picking account 11 fills name, bank and internal account 13, while the parent account
        // stays empty. The internal-account picker then offers only 13.
        assertEquals("  offered: 11 A1\n", run("f7 e_account#1"));
        run("pick 11");
        assertEquals("Pay A1", value("e_acctname", 1));
        assertEquals("工行总行", value("e_bank", 1));
        assertEquals("13 IA-1", Launcher.show(value("e_internalacct", 1)));
        assertNull(value("e_parentacct", 1));
        assertEquals("  offered: 13 IA-1\n", run("f7 e_internalacct#1"));
        // Clearing the account empties the internal account, name and bank, and unticks the row's
        // default.
        run("set e_default#1 true", "set e_account#1 null");
        assertNull(value("e_internalacct", 1));
        assertNull(value("e_acctname", 1));
        assertNull(value("e_bank", 1));
        assertEquals(false, value("e_default", 1));
    }

    @Test
    void link4_parentAccountPickerFollowsModeAndNeedsItsSource() {
        run("open am_linkpayrelation edit 1");
        // In settle-center mode row 0 offers parent 15, and row 1 without an internal account is
        // refused. With the mode off, row 0 offers 14, and row 1 without an account is refused
        // with a different error.
        assertEquals("  offered: 15 P1\n", run("f7 e_parentacct#0"));
        assertEquals("  picker cancelled\n  error: 请先填写内部账户！\n", run("f7 e_parentacct#1"));
        run("set settlecentermodel false");
        assertEquals("  offered: 14 G2\n", run("f7 e_parentacct#0"));
        run("set e_account#1 null");
        assertEquals("  picker cancelled\n  error: 请先填写账户！\n", run("f7 e_parentacct#1"));
    }

    @Test
    void link5_defaultTickUnticksOtherRowOfSameAccount() {
        // Ticking default on row 2 unticks row 0.
        run("open am_linkpayrelation edit 1", "set e_default#2 true");
        assertEquals(false, value("e_default", 0));
        assertEquals(true, value("e_default", 2));
    }

    @Test
    void link6_conditionEditorWritesConditionBack() {
        // The editor opens with tree nodes as JSON text that include the amount field.
        run("open am_linkpayrelation edit 1", "click e_applcondition");
        assertEquals("am_applcondition", view().getFormShowParameter().getFormId());
        assertTrue(((String) view().getFormShowParameter().getCustomParam("treenodes")).contains("\"id\":\"amount\""));
        // OK writes the expression text and a JSON tag holding it as both exprTran and expression.
        // An empty expression writes empty strings to both.
        run("set fexpression amount > 100", "click btnok");
        assertEquals("amount > 100", value("e_applcondition", 0));
        assertEquals("{\"exprTran\":\"amount > 100\",\"expression\":\"amount > 100\"}", value("e_datafilter_TAG", 0));
        run("click e_applcondition", "set fexpression null", "click btnok");
        assertEquals("", value("e_applcondition", 0));
        assertEquals("", value("e_datafilter_TAG", 0));
    }

    @Test
    void linkM_accountPickerNeedsCurrencyAndOrg() {
        // Under org 103 the account picker is refused until a currency is chosen. Under org 101
        // with user 2 it is refused until an organisation is chosen.
        run("org 103", "open am_linkpayrelation", "addrow entryentity");
        assertEquals("  picker cancelled\n  tip: 请先选择币种！\n", run("f7 e_account#0"));
        run("org 101", "user 2", "open am_linkpayrelation", "addrow entryentity");
        assertEquals("  picker cancelled\n  tip: 请先选择资金组织！\n", run("f7 e_account#0"));
    }

    @Test
    void apc1_hiddenExpressionHidesTab() {
        // The hiddenexpression parameter "true" hides the expression tab.
        run("open am_applcondition {\"hiddenexpression\":\"true\"}");
        assertFalse(view().isVisible("tabpageap_expression"));
    }

    @Test
    void apc2_clickedNodeLandsUnlessExcluded() {
        // Clicking the cas_paybill node leaves the expression empty, while clicking the amount
        // node writes "amount".
        run("open am_linkpayrelation edit 1", "click e_applcondition", "node tv_fields cas_paybill");
        assertEquals("", value("fexpression"));
        run("node tv_fields amount");
        assertEquals("amount", value("fexpression"));
    }

    @Test
    void apc3_failingOkShowsError() {
        // An unreadable expression reports an error on OK, and the editor stays open.
        run("open am_applcondition", "set fexpression amount >", "click btnok");
        assertEquals("error: Cannot read condition: amount >", messages().get(0));
        assertFalse(view().isClosed());
    }
}
