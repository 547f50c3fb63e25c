/*
 * Exercises the account change bill am_changeapply: how it opens from chosen accounts, how a
 * chosen change field fills the before-value, and how each after-value path behaves. Those paths
 * are pickers, the am_changeapply_cdv value dialog, the bank-function dialog and direct typing. It
 * also covers the net-bank, virtual and proxy panels and the date and account checks. Tests chain
 * commands through run(), read messages through last(), and read the latest shown form's custom
 * parameters through shownParams(). Data comes from the "base" and "change" sets, loaded before
 * every test.
 */
package kd.tmc.am.formplugin.changeapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.tmc.am.formplugin.JobTest;
import launcher.Launcher;

class ChangeApplyJobsTest extends JobTest {

    /**
     * The accountbank parameter is a JSON array in text form, so A1 opens the bill for account 11
     * alone, while "[11,12]" in chg1 gives two rows.
     */
    private static final String A1 = "open am_changeapply {\"accountbank\":\"[11]\"}";

    @BeforeEach
    void setUp() {
        start("base", "change");
    }

    private String last() {
        // Reads the newest message. On an empty message list the index is -1 and List.get throws.
        return messages().get(messages().size() - 1);
    }

    private Map<String, Object> shownParams() {
        List<FormShowParameter> shown = view().getShownForms();
        // Custom params of the most recently shown form, which is the last element of
        // getShownForms.
        return shown.get(shown.size() - 1).getCustomParams();
    }

    private String cell(String key, int row) {
        return Launcher.show(value(key, row));
    }

    @Test
    void chg1_openFromAccountsFillsRowsFieldListAndPanels() {
        // Two accounts give two change rows, while the header's account and company fields show
        // the first account and its company.
        run("open am_changeapply {\"accountbank\":\"[11,12]\"}");
        assertEquals("11 Acct 1", cell("e_accountbank", 0));
        assertEquals("12 Acct 2", cell("e_accountbank", 1));
        assertEquals("11 Acct 1", shown("accountbank"));
        assertEquals("101 Funds 101", shown("company"));
        List<ComboItem> items = view().getComboItems("e_changefield");
        // For this data the change-field combo offers exactly these five values, and bebankfunc is
        // labelled with its text.
        assertEquals(Set.of("acctname", "opendate", "bank", "currency", "bebankfunc"),
                items.stream().map(ComboItem::getValue).collect(Collectors.toSet()));
        assertTrue(items.toString().contains("bebankfunc:银企功能（预计开通日期）"));
        // Opening also fills the panels: two net-bank grant rows (the second with source entry
        // 32), no seal rows, one virtual row and one proxy row. The virtual tab is made visible.
        assertEquals(2, view().getModel().getEntryEntity("netbankgrantentity").size());
        assertEquals("G2", value("netgrant", 1));
        assertEquals(32L, value("netsrcentryid", 1));
        assertEquals(0, view().getModel().getEntryEntity("entrysignetentity").size());
        assertEquals(1, view().getModel().getEntryEntity("virtualentity").size());
        assertEquals("V1", value("virtualaccount", 0));
        assertEquals("11 Acct 1", cell("p_bankaccount", 0));
        assertEquals("P1", value("p_queryaccount", 0));
        assertEquals("true", view().getState().get("tab_virtual.visible"));
    }

    @Test
    void chg2_changeFieldFillsBeforeValueAndMattersAddRows() {
        // Choosing opendate fills both the before-value and its display name with the account's
        // stored date.
        run(A1, "set e_changefield#0 opendate");
        assertEquals("开户日期", value("e_changefieldname", 0));
        assertEquals("2021-03-04", value("e_beforechange", 0));
        assertEquals("2021-03-04", value("e_beforechangename", 0));
        // The currency before-value lists both currencies joined by "；". Business matter 1 adds a
        // second row for bank, typed bd_finorginfo and named with the bank.
        run("set e_changefield#0 currency", "set businessmatters [1]");
        assertEquals("人民币；美元", value("e_beforechange", 0));
        assertEquals(2, view().getModel().getEntryEntity("entryentity").size());
        assertEquals("bank", value("e_changefield", 1));
        assertEquals("bd_finorginfo", value("e_basedatatype", 1));
        assertEquals("工行总行", value("e_beforechangename", 1));
    }

    @Test
    void chg3_pickersSetAfterValueAndRefuseBadPicks() {
        run(A1, "set e_changefield#0 masteraccount");
        // The master-account picker offers accounts 11 to 13, and picking 13 stores its name "Acct
        // 3".
        assertEquals("  offered: 11 Acct 1, 12 Acct 2, 13 Acct 3\n", run("click e_afterchange"));
        run("pick 13");
        assertEquals("Acct 3", value("e_afterchange", 0));
        // On the currency row, picking currency 2 is refused with a tip and the after-value stays
        // null.
        run("addrow entryentity", "set e_changefield#1 currency", "click e_afterchange", "pick 2");
        assertEquals("tip: 只能增加币种，不能减少币种。", last());
        assertNull(value("e_afterchange", 1));
        // Picking two strategies is refused, and the row's strategy set is left empty ("[]").
        run("addrow entryentity", "set e_changefield#2 mulstrategy", "click e_afterchange", "pick 1 2");
        assertEquals("tip: 账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。", last());
        assertEquals("[]", cell("e_mulstrategy", 2));
        // Settlement types and goods accept two picks each. The names are joined by "；": row 3
        // reads "银行；电汇" and row 4 "U盾；口令卡".
        run("addrow entryentity", "set e_changefield#3 settlementtype", "click e_afterchange", "pick 1 2",
                "addrow entryentity", "set e_changefield#4 multigoods", "click e_afterchange", "pick 1 2");
        assertEquals("银行；电汇 U盾；口令卡", value("e_afterchange", 3) + " " + value("e_afterchange", 4));
    }

    @Test
    void chg4_dialogPresetsBankInterfaceAndReturnSetsAfterValue() {
        // A bank-interface row opens the value dialog as a combo. comBoxValue holds "value:label"
        // pairs and defaultValue preselects ICBC_DC.
        run(A1, "set e_changefield#0 bankinterface", "click e_afterchange");
        assertEquals("am_changeapply_cdv", view().getShownForms().get(0).getFormId());
        assertEquals("comboprop", shownParams().get("propType"));
        assertEquals("ICBC_DC:工商银行直连  ICBC_DC", shownParams().get("comBoxValue"));
        assertEquals("ICBC_DC", shownParams().get("defaultValue"));
        // The returned key goes to the after-value and its label to the after-name.
        run("return am_changeapply_cdv \"ICBC_DC\"");
        assertEquals("ICBC_DC", value("e_afterchange", 0));
        assertEquals("工商银行直连  ICBC_DC", value("e_afterchangename", 0));
        // a date row gets the dialog's text back as text
        run("addrow entryentity", "set e_changefield#1 opendate", "click e_afterchange", "return am_changeapply_cdv \"2025-01-02\"");
        assertEquals("2025-01-02 2025-01-02", value("e_afterchange", 1) + " " + value("e_afterchangename", 1));
    }

    @Test
    void chg5_textIsTypedOtherTypesRefuseTyping() {
        // Clicking on a text field only shows a tip. Typing into the after-name is copied into the
        // after-value.
        run(A1, "set e_changefield#0 acctname", "click e_afterchange");
        assertEquals("tip: 文本类型请直接输入。", last());
        run("set e_afterchangename#0 New name");
        assertEquals("New name", value("e_afterchange", 0));
        // Typing into a non-text row is refused with a tip, and the typed name is cleared.
        run("addrow entryentity", "set e_changefield#1 bank", "set e_afterchangename#1 X");
        assertEquals("tip: 非文本类型不支持直接输入", last());
        assertNull(value("e_afterchangename", 1));
    }

    @Test
    void chg6_bankFunctionDialogReturnsEnabledRows() {
        // The before-name lists each enabled function followed by its predicted date in
        // parentheses and ended with ";". Pay has no date, so it shows "付款()".
        run(A1, "set e_changefield#0 bebankfunc");
        assertEquals("查询(2024-05-01);付款();", value("e_beforechangename", 0));
        // The click opens the bank-function dialog with pkid 11 and the account's opening date as
        // opendate, so its date checks apply.
        run("click e_afterchange");
        assertEquals("am_bankfunclist", view().getMeta().getName());
        assertEquals("11", view().getFormShowParameter().getCustomParam("pkid"));
        assertEquals("2021-03-04", view().getFormShowParameter().getCustomParam("opendate"));
        // OK without edits writes the function codes wrapped in commas (",query,pay,"), and the
        // after-name equals the before-name.
        run("click btnok");
        assertEquals(",query,pay,", value("e_afterchange", 0));
        assertEquals("查询(2024-05-01);付款();", value("e_afterchangename", 0));
    }

    @Test
    void chg7_defaultAccountConfirmNotYesRevertsToFalse() {
        // A boolean row passes booleanprop with "true:是,false:否" to the value dialog.
        run(A1, "set e_changefield#0 isdefaultrec", "click e_afterchange");
        assertEquals("booleanprop", shownParams().get("propType"));
        assertEquals("true:是,false:否", shownParams().get("comBoxValue"));
        run("return am_changeapply_cdv \"true\"");
        // Returning true raises an OK/Cancel confirm keyed defaultrec, because the organisation
        // already has default account 6203. Cancel turns the row back to false and its name to 否.
        assertTrue(last().startsWith("confirm(defaultrec, OKCancel): 当前资金组织已设置银行账号“6203”"));
        run("confirm Cancel");
        assertEquals("false", value("e_afterchange", 0));
        assertEquals("否", value("e_afterchangename", 0));
    }

    @Test
    void chg8_moneyPoolOffMakesMasterAndLevelOptionalAndClearsThem() {
        // The master account is picked first and a level row set to 1, shown as 一级. Its value is
        // required while the money pool is on.
        run(A1, "set e_changefield#0 masteraccount", "click e_afterchange", "pick 13",
                "addrow entryentity", "set e_changefield#1 level", "click e_afterchange", "return am_changeapply_cdv \"1\"");
        assertEquals("一级", value("e_afterchangename", 1));
        assertEquals("true", view().getState().get("e_afterchange.mustinput"));
        // Returning false for the money pool makes the after-value optional and clears the
        // master-account value and basedata and the level value. A later true makes it required
        // again.
        run("addrow entryentity", "set e_changefield#2 ismoneypool", "click e_afterchange", "return am_changeapply_cdv \"false\"");
        assertEquals("false", view().getState().get("e_afterchange.mustinput"));
        assertNull(value("e_afterchange", 0));
        assertNull(value("e_basedata", 0));
        assertNull(value("e_afterchange", 1));
        run("return am_changeapply_cdv \"true\"");
        assertEquals("true", view().getState().get("e_afterchange.mustinput"));
    }

    @Test
    void chg9_panelAccountPickExpandsStoredRowsOnce() {
        // Stored bill 900 is opened. The net-bank account picker offers 11 and 12, and picking 11
        // expands the stored grant rows into two, the second with source entry 32.
        run("open am_changeapply edit 900");
        assertEquals("  offered: 11 Acct 1, 12 Acct 2\n", run("f7 netbankaccount#0"));
        run("pick 11");
        assertEquals(2, view().getModel().getEntryEntity("netbankgrantentity").size());
        assertEquals("G1", value("netgrant", 0));
        assertEquals(32L, value("netsrcentryid", 1));
        // Account 11 is already used, so the virtual picker offers only 12.
        assertEquals("  offered: 12 Acct 2\n", run("f7 virtualbankaccount#0"));
        // Picking 11 on a new row adds a third row without a grant, so stored rows expand only
        // once.
        run("addrow netbankgrantentity", "f7 netbankaccount#2", "pick 11");
        assertEquals(3, view().getModel().getEntryEntity("netbankgrantentity").size());
        assertEquals("", cell("netgrant", 2));
        // Clearing the account also clears that row's grant.
        run("set netbankaccount#0 null");
        assertEquals("", cell("netgrant", 0));
    }

    @Test
    void chg10_proxyRowsPickAccountThenFreeCurrencyAndDeleteAfterConfirm() {
        run(A1, "addrow proxyentry");
        // On the new proxy row, the currency picker is cancelled with a tip until a bank account
        // is set.
        assertEquals("  picker cancelled\n  tip: 请先填写：银行账号\n", run("f7 p_currency#1"));
        assertEquals("  offered: 11 Acct 1\n", run("f7 p_bankaccount#1"));
        run("pick 11");
        // Picking the account fills the SWIFT code, and clearing it empties the code again.
        assertEquals("ICBKCNBJ", value("swift_code", 1));
        run("set p_bankaccount#1 null");
        assertNull(value("swift_code", 1));
        run("set p_bankaccount#1 11");
        // Once the account is set, the currency picker offers only currency 2.
        assertEquals("  offered: 2 美元\n", run("f7 p_currency#1"));
        // Deleting proxy row 0 asks OK/Cancel first. After Yes one row remains, and its currency
        // is empty.
        run("select proxyentry 0", "op deleteproxyentry");
        assertTrue(last().startsWith("confirm(deleteproxyentry, OKCancel)"));
        run("confirm Yes");
        assertEquals(1, view().getModel().getEntryEntity("proxyentry").size());
        assertEquals("", cell("p_currency", 0));
    }

    @Test
    void chgM_futureApplyDateIsRefused() {
        // Tomorrow's apply date is refused with a tip and the field is cleared.
        run(A1, "set applydate " + LocalDate.now().plusDays(1));
        assertEquals("tip: 申请日期不能大于当前日期", last());
        assertNull(value("applydate"));
        // On a bill with no account, choosing a change field gives the tip that the bank account
        // is empty.
        run("open am_changeapply", "set e_changefield#0 acctname");
        assertEquals("tip: 银行账号不可为空", last());
    }
}
