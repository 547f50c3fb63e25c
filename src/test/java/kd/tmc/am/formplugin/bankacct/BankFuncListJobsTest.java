/*
 * Drives the bank-function dialog am_bankfunclist through command strings and checks its grid,
 * dates and field state. Before every test the "base" and "account" data sets are loaded. Each
 * test opens the dialog with JSON custom parameters (pkid, entries, source, iselecpayment,
 * opendate) and compares the grid through rows(), which flattens it into one string, and through
 * date(), which formats a cell with Launcher.show. bfl4 also reopens the account form, to see what
 * the dialog's OK wrote back.
 */
package kd.tmc.am.formplugin.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.tmc.am.formplugin.JobTest;
import launcher.Launcher;

/** Jobs BFL-1 … BFL-4 and BFL-M of the bank-function dialog am_bankfunclist (data: account.json). */
class BankFuncListJobsTest extends JobTest {

    @BeforeEach
    void data() {
        // Runs before every test, so each test opens its forms over the same two named data sets.
        start("base", "account");
    }

    /** The dialog's rows as "seq:function:enable". */
    private String rows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view().getModel().getEntryEntity("entry")) {
            // Each row becomes "seq:function:enable", and rows are joined by single spaces in grid
            // order. For example, two rows give "1:pay:true 2:ecd:false".
            rows.add(row.get("seq") + ":" + row.get("bankfunction") + ":" + row.get("enable"));
        }
        return String.join(" ", rows);
    }

    private String date(String key, int row) {
        return Launcher.show(value(key, row));
    }

    @Test
    void bfl1_rowsFromPassedEntries() {
        // Passed entries use e_-prefixed keys and carry their own ids. The asserts below show that
        // rows keep the given order and that id 12 stays the second row's primary key. A midnight
        // date is shown without a time (2024-05-01), while 08:30 keeps its time.
        run("open am_bankfunclist {\"pkid\":\"0\",\"entries\":["
                + "{\"id\":11,\"seq\":1,\"e_enable\":true,\"e_bankfunction\":\"pay\",\"e_predictopendate\":\"2024-05-01 00:00:00\"},"
                + "{\"id\":12,\"seq\":2,\"e_enable\":false,\"e_bankfunction\":\"ecd\",\"e_actualopendate\":\"2024-05-03 08:30:00\"}]}");
        assertEquals("1:pay:true 2:ecd:false", rows());
        assertEquals("2024-05-01 2024-05-03 08:30:00", date("predictopendate", 0) + " " + date("actualopendate", 1));
        assertEquals("12", String.valueOf(view().getModel().getEntryRowEntity("entry", 1).getPkValue()));
    }

    @Test
    void bfl2_rowsWithoutEntries() {
        run("open am_bankfunclist {\"pkid\":\"0\"}");
        // With pkid "0" and no entries there are five functions, all disabled, and pkid 507 gives
        // the same five. Account 501 gives three rows, with report source it gives two, and
        // iselecpayment cuts the list to three.
        assertEquals("1:query:false 2:pay:false 3:receipt:false 4:ecd:false 5:proxyinquiry:false", rows());
        run("open am_bankfunclist {\"pkid\":\"507\"}");
        assertEquals("1:query:false 2:pay:false 3:receipt:false 4:ecd:false 5:proxyinquiry:false", rows());
        run("open am_bankfunclist {\"pkid\":\"501\"}");
        assertEquals("1:query:true 2:pay:true 3:receipt:false", rows());
        run("open am_bankfunclist {\"pkid\":\"501\",\"source\":\"report\"}");
        assertEquals("1:query:true 2:pay:true", rows());
        // In report mode the second row's enable cell is locked.
        assertEquals("false", view().getState().get("enable[1].enable"));
        run("open am_bankfunclist {\"pkid\":\"0\",\"iselecpayment\":true}");
        assertEquals("1:query:false 2:pay:false 3:receipt:false", rows());
        // an account with functions but no rows is upgraded to rows first
        run("open am_bankfunclist {\"pkid\":\"504\"}");
        assertEquals("1:query:true 2:pay:false 3:receipt:false 4:ecd:false 5:proxyinquiry:false", rows());
    }

    @Test
    void bfl3_enableFillsPredictedDate() {
        // Enabling the second row fills its predicted date, while the untouched first row stays
        // empty.
        run("open am_bankfunclist {\"pkid\":\"0\"}", "set enable#1 true");
        assertNotNull(value("predictopendate", 1));
        assertNull(value("predictopendate", 0));
    }

    @Test
    void bfl4_okInReportModeUpdatesAccount() {
        run("open am_bankfunclist {\"pkid\":\"501\",\"source\":\"report\"}", "set predictopendate#0 2024-06-01");
        // The dialog is kept in a local before the click, so its closed flag and return data can
        // still be read after OK closes it.
        FormView dialog = view();
        run("click btnok");
        assertTrue(dialog.isClosed());
        // The "rows" list in the return map holds two entries, matching the two rows shown in
        // report mode.
        assertEquals(2, ((List<?>) ((Map<?, ?>) dialog.getReturnData()).get("rows")).size());
        run("open am_accountbank edit 501");
        // The first row carries the newly set 2024-06-01, and the second keeps 2024-05-11 from the
        // data.
        assertEquals("2024-06-01 2024-05-11", date("e_predictopendate", 0) + " " + date("e_predictopendate", 1));
    }

    @Test
    void bflM_predictedDateChecks() {
        run("open am_bankfunclist {\"pkid\":\"0\",\"opendate\":\"2024-05-10\"}");
        // With opendate 2024-05-10, a day earlier is refused with a tip and the cell stays empty.
        // The same day, set next, is accepted.
        assertTrue(run("set predictopendate#0 2024-05-09").contains("tip: 银企预计开通日期不能早于账户开户日期。"));
        assertNull(value("predictopendate", 0));
        run("set predictopendate#0 2024-05-10");
        // Clearing a set date is refused with another tip, and the previous 2024-05-10 stays.
        assertTrue(run("set predictopendate#0 null").contains("tip: 勾选开通银企功能后预计开通日期不能为空。"));
        assertEquals("2024-05-10", date("predictopendate", 0));
        // without the parameter the stored account's opening date counts
        run("open am_bankfunclist {\"pkid\":\"501\"}");
        // With no opendate parameter, the third row of account 501 is still checked against that
        // account's stored opening date.
        assertTrue(run("set predictopendate#2 2024-05-09").contains("tip: 银企预计开通日期不能早于账户开户日期。"));
    }
}
