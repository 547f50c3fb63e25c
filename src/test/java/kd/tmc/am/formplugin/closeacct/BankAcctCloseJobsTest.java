/*
 * Exercises the account closing bill am_acctclosebill: how it fills a new bill from a passed
 * account, and how field state differs in the approval flow and in view mode. It also covers the
 * submit confirmation listing unhandled check items and the parameter switch on am_param that
 * turns it off. Further tests cover the check-result link and refresh, and the close-date checks.
 * Data comes from the "base", "param" and "close" sets, loaded before every test.
 */
package kd.tmc.am.formplugin.closeacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.tmc.am.formplugin.JobTest;
import kd.tmc.fbp.common.util.DateUtils;
import launcher.Launcher;

/** The closing bill am_acctclosebill, its check info and its submit confirmation. */
class BankAcctCloseJobsTest extends JobTest {

    @BeforeEach
    void setUp() {
        start("base", "param", "close");
    }

    private String state(String key) {
        // Reads a control property from the view state, keyed "control.property" (for example
        // "closedate.mustinput").
        return view().getState().get(key);
    }

    @Test
    void close1_newFromAccountCopiesItsDetails() {
        // The account arrives as a nested object with its own company, and the company field shows
        // that company (102).
        run("open am_acctclosebill {\"accountbank\":{\"id\":11,\"company\":{\"id\":102}}}");
        assertEquals("1 Li", shown("applier"));
        assertEquals("11 Acct 1", shown("accountbank"));
        assertEquals("102 Funds 102", shown("company"));
        assertEquals("false", state("closedate.mustinput"));
        assertEquals("false", state("comment.visible"));
        assertEquals("true", state("defaultcurrency.visible"));
        assertEquals("true", state("bar_submit.visible"));
        // A new bill takes the closing period date, authorisation text, account, operator and seal
        // name from the data.
        assertEquals("2030-06-30", shown("closedatef"));
        assertEquals("auth", value("authorizeinfo"));
        assertEquals("11 Acct 1", shown("enteraccount"));
        assertEquals("2 Wang", Launcher.show(value("operator", 0)));
        assertEquals("Seal", value("signetname", 0));
    }

    @Test
    void close2_handleInFlowEditableDateAndCheckInfo() {
        // In the AUDITFLOW scene the close date is set to today and made required, editable and
        // visible. Submit is hidden and view-flow is shown.
        run("open am_acctclosebill edit 21 {\"SCENE\":\"AUDITFLOW\"}");
        assertEquals(DateUtils.getCurrentDate(), value("closedate"));
        assertEquals("true", state("closedate.mustinput"));
        assertEquals("true", state("closedate.enable"));
        assertEquals("true", state("closedate.visible"));
        assertEquals("false", state("bar_submit.visible"));
        assertEquals("true", state("bar_viewflow.visible"));
        assertEquals("Paybill", value("checkitemname", 1));
        assertEquals("1", value("checkresult", 1));
        // Opened for viewing, the same bill's close date is locked.
        run("open am_acctclosebill view 21");
        assertEquals("false", state("closedate.enable"));
    }

    @Test
    void close3_warnedSubmitConfirmedOnce() {
        // Submitting with an unhandled check item asks Yes/No and lists it. No keeps status D, and
        // a second submit answered Yes moves the status to B.
        String out = run("open am_acctclosebill edit 21", "op submit");
        assertTrue(out.contains("confirm(acctclosebill_submit_confirm, YesNo): 账户存在未处理事项：Paybill"));
        run("confirm No");
        assertEquals("D", value("billstatus"));
        run("op submit", "confirm Yes");
        assertEquals("B", value("billstatus"));
    }

    @Test
    void close3_switchSavedOnParameterFormDecides() {
        // Once bankacctclosectrl is saved as false on parameter 2, submit goes straight to B
        // without any confirm.
        run("open am_param edit 2", "set bankacctclosectrl false", "op save", "open am_acctclosebill edit 21");
        assertFalse(run("op submit").contains("confirm"));
        assertEquals("B", value("billstatus"));
    }

    @Test
    void close4_resultLinkAndRefreshByHelper() {
        // The check-result link opens a list of cas_paybill bills.
        run("open am_acctclosebill edit 21", "link checkresult#1");
        assertEquals("cas_paybill", ((ListShowParameter) view().getShownForms().get(0)).getBillFormId());
        // After the switch is saved off, refreshing the check on the bill empties the check-info
        // grid.
        run("open am_param edit 2", "set bankacctclosectrl false", "op save", "switch am_acctclosebill", "click btn_refreshcheck");
        assertEquals(0, view().getModel().getEntryEntity("checkinfoentry").size());
    }

    @Test
    void closeM_futureOrBeforeOpeningResetToToday() {
        run("open am_acctclosebill edit 21");
        // A date before the account's opening date is refused with a tip and reset to today.
        assertTrue(run("set closedate 2020-01-01").contains("tip: 销户日期不能早于账户的开户日期。"));
        assertEquals(DateUtils.getCurrentDate(), value("closedate"));
        // Tomorrow is now plus 86,400,000 ms (24 hours), formatted in the default time zone.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86_400_000L));
        assertTrue(run("set closedate " + tomorrow).contains("tip: 销户日期不能大于当前日期。"));
        assertEquals(DateUtils.getCurrentDate(), value("closedate"));
    }
}
