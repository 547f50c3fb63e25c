/*
 * Drives the assign-cancel form over accounts 1001 and 1002 with the base and assign data. Opening
 * lists the use orgs and fills the check cards. Selecting an org or changing the account reloads
 * them, and each refresh button reloads one card. Result links open drill-down forms, and
 * cancelling removes an org only when its checks pass. The card and orgs helpers read one entry
 * field's texts row by row.
 */
package kd.tmc.am.formplugin.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.Store;
import kd.tmc.am.formplugin.JobTest;
import launcher.Launcher;

/** Jobs ASG-1 … ASG-5, ASG-M of the assign-cancel form (JOBS.md §15). */
class BankAccountAssignCancelJobsTest extends JobTest {

    /**
     * Passes two accounts as the accountbank custom parameter; tests that need a single account
     * open the form their own way.
     */
    private static final String OPEN = "open am_accountassigncancel {\"accountbank\":[1001,1002]}";

    @BeforeEach
    void data() {
        start("base", "assign");
    }

    /** The texts of one card field, row by row. */
    private List<String> card(String entry, String field) {
        List<String> texts = new ArrayList<>();
        // Each row's value goes through Launcher.show, the same rendering that shown() uses.
        view().getModel().getEntryEntity(entry).forEach(r -> texts.add(Launcher.show(r.get(field))));
        return texts;
    }

    private List<String> orgs() {
        return card("useorgentry", "useorg");
    }

    @Test
    void asg1_openListsOrgsAndLoadsChecks() {
        run("open am_accountassigncancel {\"accountbank\":[1001]}");
        // With one account passed, the field is filled and locked, and the picker offers only
        // 1001.
        assertEquals("1001 Acct 1001", shown("accountbank"));
        assertEquals("false", view().getState().get("accountbank.enable"));
        assertEquals(List.of("101 Funds 101", "102 Funds 102"), orgs());
        assertEquals(List.of("0张"), card("inbusinessentry", "ib_checkresult"));
        // Before any org is selected, the balance card already has four rows in check-item order:
        // journal balance, bank balance, transaction details, then receipts.
        assertEquals(List.of("0", "¥500.00", "1笔", "1笔"), card("balanceentry", "be_checkresult"));
        assertEquals(List.of("无", "无"), card("casfientry", "cf_checkresult"));
        // The second balance row, a non-zero amount, is styled red with #fb2323.
        assertEquals("{be_checkresult={fc=#fb2323}}", view().getState().get("balanceentry[1].style"));
        // Any .png URL is accepted; the image name itself is not fixed here.
        assertTrue(view().getState().get("casfiimg.url").endsWith(".png"));
        assertEquals("  offered: 1001 Acct 1001\n", run("f7 accountbank"));
    }

    @Test
    void asg2_selectedOrgReloadsCardsAndAccountChangeRebuildsGrid() {
        // Selecting row 0 and clicking its org cell loads org 101's results, which replace the
        // values seen at open, for example 0张 becomes 2张.
        run(OPEN, "select useorgentry 0", "cell useorgentry useorg 0");
        assertEquals(List.of("2张"), card("inbusinessentry", "ib_checkresult"));
        assertEquals("{ib_checkresult={fc=#fb2323}}", view().getState().get("inbusinessentry[0].style"));
        assertEquals(List.of("¥80.00", "¥500.00", "1笔", "1笔"), card("balanceentry", "be_checkresult"));
        assertEquals(List.of("有", "有"), card("casfientry", "cf_checkresult"));

        // Switching to account 1002 rebuilds the org grid with its only org, 103, and resets the
        // balance card to zeros.
        run("set accountbank 1002");
        assertEquals(List.of("103 Plant 103"), orgs());
        assertEquals(List.of("0", "0", "0笔", "0笔"), card("balanceentry", "be_checkresult"));
    }

    @Test
    void asg3_refreshReloadsOnlyItsCard() {
        // Only the balance card reloads. In-transit stays 0张 and cashier stays 无, although asg2
        // shows that org 101 loads 2张 and 有.
        run(OPEN, "select useorgentry 0", "click btn_balance_refresh");
        assertEquals("¥80.00", value("be_checkresult", 0));
        assertEquals("0张", value("ib_checkresult", 0));
        assertEquals(List.of("无", "无"), card("casfientry", "cf_checkresult"));
    }

    @Test
    void asg4_resultLinksOpenDrillDowns() {
        // With no org selected, clicking a result link opens nothing.
        run(OPEN, "link ib_checkresult#0");
        List<FormShowParameter> shown = view().getShownForms();
        assertTrue(shown.isEmpty());

        run("select useorgentry 0", "cell useorgentry useorg 0", "link ib_checkresult#0", "link be_checkresult#0", "link cf_checkresult#0");
        // shown was fetched before these clicks yet now holds three forms, so getShownForms
        // returns the view's own list. The forms appear in click order: pay bill list, journal
        // report, then reconciliation list.
        ListShowParameter bills = (ListShowParameter) shown.get(0);
        assertEquals("cas_paybill", bills.getBillFormId());
        QFilter[] filters = bills.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        // The drill-down's own filters, run against the store, must select exactly the two
        // in-transit pay bills counted as 2张.
        assertEquals(2, Store.find("cas_paybill", filters).size());
        assertEquals("cas_bankjournalformrpt", shown.get(1).getFormId());
        // The report gets org as an array of numbers, while the reconciliation list gets an array
        // of strings plus a flag naming this form as its origin.
        assertEquals("[101]", shown.get(1).getCustomParams().get("org"));
        assertEquals("cas_bankvccheck", ((ListShowParameter) shown.get(2)).getBillFormId());
        assertEquals("[\"101\"]", shown.get(2).getCustomParams().get("org"));
        assertEquals("1", shown.get(2).getCustomParams().get("fromAccountAssignCancel"));
    }

    @Test
    void asg5_cancelRefusedWithBlockersThenDone() {
        run(OPEN, "select useorgentry 0", "click btn_assingcancel");
        // All three failing checks for org 101 are reported in one error, joined by CRLF, and the
        // org stays listed.
        assertEquals("error: 存在在途业务不允许“取消分配”。\r\n日记账余额不为0，不允许“取消分配”。\r\n日记账存在未勾对的数据不允许“取消分配”。",
                messages().get(0));
        assertEquals(List.of("101 Funds 101", "102 Funds 102"), orgs());

        // Org 102 has no blockers, so its cancel succeeds and the org leaves the grid.
        run("select useorgentry 1", "click btn_assingcancel");
        assertEquals("success: “取消分配”成功。", messages().get(1));
        assertEquals(List.of("101 Funds 101"), orgs());
        List<String> recorded = new ArrayList<>();
        // The cancel stores the account-org pair 1001-102 in t_am_unassign_org_u.
        for (Row row : DB.queryDataSet("t", new DBRoute("sys"), "select faccountid, fuseorgid from t_am_unassign_org_u", null)) {
            recorded.add(row.getLong("faccountid") + "-" + row.getLong("fuseorgid"));
        }
        assertEquals(List.of("1001-102"), recorded);
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("am_acctbanklog", "org,currency,logtype", new QFilter[0])) {
            logs.add(log.getLong("org") + "-" + log.getLong("currency") + "-" + log.getString("logtype"));
        }
        // Two logs are written for org 102, with currencies 1 and 2, each with the calallocation
        // type from AccountBankLogEnum.
        assertEquals(List.of("102-1-calallocation", "102-2-calallocation"), logs);
    }

    @Test
    void asgM_cancelWithoutOrgOrAccount() {
        run(OPEN, "click btn_assingcancel");
        // With no org ticked, the only message is a tip, and both orgs remain.
        assertEquals(List.of("tip: 请勾选“使用组织”。"), messages());
        assertEquals(2, orgs().size());

        // When the form opens with no account passed, the tip asks for the account instead of an
        // org.
        run("open am_accountassigncancel", "click btn_assingcancel");
        assertEquals(List.of("tip: 请选择“银行账户”。"), messages());
    }
}
