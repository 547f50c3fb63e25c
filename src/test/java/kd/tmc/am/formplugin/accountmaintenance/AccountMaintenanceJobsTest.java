/*
 * Checks the account maintenance form against the base and maintenance data. It covers binding an
 * existing bill, the company and account pickers, filling and clearing bank fields, bill bank
 * picking, and refusing a duplicate account on save.
 */
package kd.tmc.am.formplugin.accountmaintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.am.formplugin.JobTest;

class AccountMaintenanceJobsTest extends JobTest {

    @BeforeEach
    void setUp() {
        // A fresh launcher is built for each test, so one test's script state never carries into
        // the next.
        start("base", "maintenance");
    }

    @Test
    void mnt1_bindShowsAccountName() {
        run("open am_accountmaintenance new");
        // A new bill starts with no opening org, while bill 5001 loads with its account's name,
        // Ops.
        assertNull(value("openorg"));
        run("open am_accountmaintenance edit 5001");
        assertEquals("Ops", value("bankname"));
    }

    @Test
    void mnt2_companyPickerOffersAuthorisedBankOrgsAndChangeClears() {
        run("open am_accountmaintenance new");
        // Only authorised fund orgs 101 and 102 are offered. Changing the company afterwards must
        // clear the account and bill bank that were picked under the old one.
        assertEquals("  offered: 101 Funds 101, 102 Funds 102\n", run("f7 company"));
        run("pick 101", "f7 account", "pick 1001", "f7 billbank", "pick 2", "f7 company", "pick 102");
        assertNull(value("account"));
        assertNull(value("billbank"));
    }

    @Test
    void mnt3_accountFillsBankFieldsAndClearingEmptiesThem() {
        run("open am_accountmaintenance new", "set company 101");
        assertEquals("  offered: 1001 Ops\n", run("f7 account"));
        run("pick 1001");
        assertEquals("101 Funds 101", shown("openorg"));
        assertEquals("1 工行总行", shown("bank"));
        assertEquals("Ops", value("bankname"));
        // Clearing the account empties all three bank fields derived from it.
        run("set account null");
        assertNull(value("openorg"));
        assertNull(value("bank"));
        assertNull(value("bankname"));
    }

    @Test
    void mnt4_billbankPickerFollowsUnionNumberPrefix() {
        run("open am_accountmaintenance new", "set company 101", "set account 1001");
        // Both banks are offered for account 1001. Picking bank 2 fills billbankname with that
        // bank's number.
        assertEquals("  offered: 1 工行总行, 2 工行分行\n", run("f7 billbank"));
        run("pick 2");
        assertEquals("102100000301", value("billbankname"));
    }

    @Test
    void mnt5_secondBillWithSameAccountIsRefusedButBillItselfSaves() {
        run("open am_accountmaintenance edit 5001", "op save");
        assertTrue(messages().isEmpty());
        run("open am_accountmaintenance new", "set company 101", "set account 1001", "op save");
        assertEquals("tip: 不能维护重复的银行账号数据。", messages().get(0));
        // The refused save leaves the new bill unsaved, so its primary key stays 0.
        assertEquals(0L, view().getModel().getDataEntity().getPkValue());
    }

    @Test
    void mntM_billbankEqualToAccountBankIsCleared() {
        run("open am_accountmaintenance new", "set company 101", "set account 1001", "set billbank 1");
        // Choosing the account's own bank, 1, as the bill bank is rejected with a tip, and the
        // field is cleared.
        assertEquals("tip: 不需要维护与银行账号开户行一致的票据账号的开户行。", messages().get(0));
        assertNull(value("billbank"));
    }
}
