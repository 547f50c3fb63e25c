/*
 * Exercises the account form am_accountbank against the base and account data through scripted
 * user actions. It covers creating accounts under the process-only opening rule, form state by
 * account status, currencies and strategies, bank and bank interface, default receiving and
 * paying, the bank function dialog, saving with proxy inquiry accounts, closing and unclosing,
 * change applications, related bills, copying, picker filters and e-payment accounts. Each check
 * reads back field values, string state keys such as "x.visible", messages or the current form
 * name.
 */
package kd.tmc.am.formplugin.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.formplugin.JobTest;
import launcher.Launcher;

/** Jobs ACC-1 … ACC-14 and ACC-M of the account form am_accountbank (data: account.json). */
class BankAccountJobsTest extends JobTest {

    /**
     * Bank interface items as the state key renders them; several tests expect these same two
     * items.
     */
    private static final String ITEMS = "[K0:通用接口  K0, K1:工商银行直连  K1]";

    @BeforeEach
    void data() {
        start("base", "account");
    }

    /**
     * View state values are strings, so flags compare as "true" or "false".
     */
    private String state(String key) {
        return view().getState().get(key);
    }

    private String shown(String key, int row) {
        return Launcher.show(value(key, row));
    }

    /**
     * Name of the current form's metadata, used to see which form a step left on screen.
     */
    private String form() {
        return view().getMeta().getName();
    }

    @Test
    void acc1_newAccountAndOpeningByProcess() {
        run("open am_accountbank new");
        assertEquals("101 Funds 101", shown("company"));
        // A new account hides its status and the close, unclose and change buttons, and starts
        // with no unsaved changes.
        assertEquals("false", state("acctstatus.visible"));
        assertEquals("false false false", state("barcloseacct.visible") + " " + state("baruncloseacct.visible") + " " + state("bar_change.visible"));
        assertEquals("true", state("splitcontainerap.right.hidden"));
        assertNull(state("isvirtual.enable"));
        assertFalse(view().getModel().getDataChanged());
        // org 102 makes accounts open through the opening bill (AM001 = "1")
        String out = run("set openorg 102", "set company 102");
        // Choosing company 102 is refused with this tip, and both company and openorg are cleared.
        assertTrue(out.contains("tip: 当前资金组织已开启“银行账户必须通过开户流程开户”参数，不能直接新增银行账户。"));
        assertNull(value("company"));
        assertNull(value("openorg"));
        // Switching the session org to 102 before opening makes the new form refuse at once and
        // leave company empty.
        run("org 102", "open am_accountbank new");
        assertTrue(messages().get(0).contains("不能直接新增银行账户"));
        assertNull(value("company"));
    }

    @Test
    void acc2_existingAccountByStatus() {
        // Account 501 shows close, save and change, hides unclose, and locks isvirtual.
        run("open am_accountbank edit 501 {\"changeOp\":true}");
        assertEquals("true true true false", state("barcloseacct.visible") + " " + state("bar_save.visible") + " "
                + state("bar_change.visible") + " " + state("baruncloseacct.visible"));
        assertEquals("false", state("isvirtual.enable"));
        // The function text joins the enabled functions with a full-width semicolon. With the
        // interface set, both the function field and the interface field are must-input.
        assertEquals("查询；付款", value("bankfunction"));
        assertEquals(ITEMS, state("bankinterface.items"));
        assertEquals("[T1:基本户, T2:一般户]", state("additionalproperty.items"));
        assertEquals("true true", state("bebankfunc.mustinput") + " " + state("bankinterface.mustinput"));
        // The four related-bill rows list an opening bill, a closing bill and two change bills,
        // and row 2 is change bill 802.
        assertEquals("true", state("changetipsap.visible"));
        assertEquals("Li提交开户申请 Li提交销户申请 Wang提交变更申请 Wang提交变更申请",
                value("billname", 0) + " " + value("billname", 1) + " " + value("billname", 2) + " " + value("billname", 3));
        assertEquals("802 2024-06-02 00:00:00", value("relationbillid", 2) + " " + value("createdate", 2));
        // closing, at a clearing house
        run("open am_accountbank edit 505");
        // A closing account hides every action button, locks attachments and hides the
        // bank-enterprise section.
        assertEquals("false false false false", state("barcloseacct.visible") + " " + state("baruncloseacct.visible") + " "
                + state("bar_save.visible") + " " + state("bar_change.visible"));
        assertEquals("false false", state("attachmentpanelap.enable") + " " + state("fs_bebankinfo.visible"));
        // closed: unclose hidden only when the account's company closes accounts by process (AM002)
        run("org 102", "open am_accountbank edit 503");
        // Under org 102, closed account 503 hides save but shows unclose, while account 508 under
        // org 101 hides unclose.
        assertEquals("false true", state("bar_save.visible") + " " + state("baruncloseacct.visible"));
        run("org 101", "open am_accountbank edit 508");
        assertEquals("false", state("baruncloseacct.visible"));
    }

    @Test
    void acc3_currencyDefaultsAndStrategies() {
        run("open am_accountbank new", "set currency [1,2]");
        // With two currencies, the first becomes both the default and the managing currency, and
        // the default picker appears.
        assertEquals("1 人民币 1 人民币", shown("defaultcurrency") + " " + shown("managecurrency"));
        assertEquals("true", state("defaultcurrency.visible"));
        assertTrue(run("f7 defaultcurrency").contains("offered: 1 人民币, 2 美元\n"));
        assertTrue(run("f7 proxycurrency").contains("offered: 1 人民币, 2 美元\n"));
        assertTrue(run("f7 mulstrategy").contains("offered: 1 S1, 2 S2, 3 S3\n"));
        // Picking strategies 1 and 2 fills strategy with the first one, S1.
        run("pick 1 2");
        assertEquals("1 S1", shown("strategy"));
        // Changing the default currency resets the managing currency and clears both strategy
        // fields.
        run("set defaultcurrency 2");
        assertEquals("2 美元 [] ", shown("managecurrency") + " " + shown("mulstrategy") + " " + shown("strategy"));
        run("set strategy 2");
        assertEquals("[2 S2]", shown("mulstrategy"));
        // Down to one currency, the default picker hides and the strategy picker offers only S2,
        // in single-select mode.
        run("set currency [2]");
        assertEquals("false", state("defaultcurrency.visible"));
        assertTrue(run("f7 mulstrategy").contains("offered: 2 S2\n"));
        assertFalse(view().getPicker().param.isMultiSelect());
    }

    @Test
    void acc4_bankAndInterface() {
        // Bank 9 marks the account virtual and clears the typed name. Turning the interface switch
        // on then finds no interfaces, so the item list stays empty.
        run("open am_accountbank new", "set acctname X", "set bank 9");
        assertEquals(Boolean.TRUE, value("isvirtual"));
        assertNull(value("acctname"));
        assertTrue(run("set issetbankinterface true").contains("tip: 银企接口异常，银企接口列表未获取到可用数据"));
        assertEquals("[] true true", state("bankinterface.items") + " " + state("bebankfunc.mustinput") + " " + state("bankinterface.mustinput"));
        // A real bank resets the interface switch and the virtual flag. Turning the switch on then
        // fills K1 and T1 and their item lists.
        run("set bank 1");
        assertEquals("false false", value("issetbankinterface") + " " + value("isvirtual"));
        run("set issetbankinterface true");
        assertEquals("K1 T1", value("bankinterface") + " " + value("additionalproperty"));
        assertEquals(ITEMS, state("bankinterface.items"));
        assertEquals("[T1:基本户, T2:一般户]", state("additionalproperty.items"));
        assertEquals("true true", state("bebankfunc.mustinput") + " " + state("bankinterface.mustinput"));
        // Switching the interface off drops must-input from the function field.
        run("set issetbankinterface false");
        assertEquals("false", state("bebankfunc.mustinput"));
    }

    @Test
    void acc5_defaultReceivingAndPaying() {
        run("open am_accountbank edit 504");
        // Account 504 becomes the default receiver only after confirmation, and the prompt names
        // the org's current default, 6222501.
        assertTrue(run("set isdefaultrec true").contains("confirm(defaultrec, OKCancel): 当前资金组织已设置银行账号“6222501”为默认收款户，"
                + "请确认是否要变更银行账号“6222504”做为默认收款户？"));
        // Cancel leaves the flag off, while Yes sets it.
        run("confirm Cancel");
        assertEquals(Boolean.FALSE, value("isdefaultrec"));
        run("set isdefaultrec true", "confirm Yes");
        assertEquals(Boolean.TRUE, value("isdefaultrec"));
        // Setting the account type to in clears both default flags.
        run("set isdefaultpay true", "set accttype in");
        assertEquals("false false", value("isdefaultrec") + " " + value("isdefaultpay"));
    }

    @Test
    void acc6_bankFunctionDialogReturnsRows() {
        run("open am_accountbank edit 501");
        String out = run("click bankfunction");
        // The modal dialog receives the account id and the function entries, each with a predicted
        // opening date, plus the account's e-payment flag and opening date.
        assertTrue(out.contains("shown am_bankfunclist (Modal) {\"pkid\":\"501\",\"entries\":[{\"e_predictopendate\":\"2024-05-10 00:00:00\""));
        assertTrue(out.contains("\"iselecpayment\":false,\"opendate\":\"2024-05-10 00:00:00\"}"));
        assertEquals("am_bankfunclist", form());
        // Disabling row 0 and enabling row 2 returns ",pay,receipt," with the matching text, and
        // row 2 keeps its entry id, 13.
        run("set enable#0 false", "set enable#2 true", "click btnok");
        assertEquals("am_accountbank", form());
        assertEquals(",pay,receipt, 付款；回单", value("bebankfunc") + " " + value("bankfunction"));
        assertEquals("false 13 true", value("e_enable", 0) + " " + view().getModel().getEntryRowEntity("entry", 2).getPkValue()
                + " " + value("e_enable", 2));
        run("click bankfunction", "set enable#1 false", "set enable#2 false", "click btnok");
        // Both values are empty strings rather than null, since a null would print as "null" in
        // this concatenation.
        assertEquals("", value("bebankfunc") + "" + value("bankfunction"));
        // a new account has no opening date: the dialog accepts a typed date and returns its rows
        run("open am_accountbank new", "click bankfunction", "set enable#0 true", "set enable#1 true",
                "set predictopendate#1 2025-03-01", "click btnok");
        // Enabling query and pay gives ",query,pay,", and row 1 keeps the typed date 2025-03-01.
        assertEquals(",query,pay, 查询；付款 2025-03-01", value("bebankfunc") + " " + value("bankfunction") + " "
                + Launcher.show(value("e_predictopendate", 1)));
    }

    @Test
    void acc7_saveWithProxyInquiryAccount() {
        run("open am_accountbank edit 504", "set acctname New");
        String out = run("op save");
        // Save first asks to confirm deleting the linked proxy inquiry accounts, and it does not
        // run until that is answered.
        assertTrue(out.contains("confirm(save, YesNo): 账户存在对应代理查询账户，当前操作会删除相关的代理查询账户，请确认是否进行继续？"));
        assertFalse(out.contains("ran save"));
        // Yes runs the save, stores the new name, shows acctstatus and clears the changed flag.
        assertTrue(run("confirm Yes").contains("ran save"));
        assertEquals("New", BusinessDataServiceHelper.loadSingle(504L, "am_accountbank").getString("acctname"));
        assertEquals("true", state("acctstatus.visible"));
        assertFalse(view().getModel().getDataChanged());
        // the answer lets one save pass
        assertTrue(run("op save").contains("confirm(save, YesNo)"));
    }

    @Test
    void acc8_closeAndUncloseAccount() {
        run("open am_accountbank edit 504 {\"createorg\":\"101\"}", "set acctname X");
        // Preclose runs with the createorg custom parameter and opens the close detail dialog for
        // account 504.
        String out = run("op preclose");
        assertTrue(out.contains("ran preclose {createorg=101}\n  shown am_acctclosedetail (Modal) {\"accountbank\":\"504 A504\"}"));
        // The returned close date and reason are passed to closeacct. A refresh follows, after
        // which acctname reads as empty.
        out = run("return am_acctclosedetail {\"closedate\":\"2024-05-02\",\"closereason\":\"moved\"}");
        assertTrue(out.contains("ran closeacct {closedate=2024-05-02 00:00:00, closereason=moved}\n  ran refresh\n"));
        assertEquals("", value("acctname"));
        // Unclose runs and refreshes without opening any dialog.
        assertTrue(run("op uncloseacct").contains("ran uncloseacct\n  ran refresh\n"));
        // org 102 closes accounts by process: a new closing bill for the account
        run("open am_accountbank edit 507", "op preclose");
        // Instead of the dialog, the closing bill form opens with the account already filled.
        assertEquals("am_acctclosebill", form());
        assertEquals("507 A507", shown("accountbank"));
    }

    @Test
    void acc9_changeThroughApplication() {
        // Account 504's org does not require changes through the process, so change is refused
        // with a tip. Account 507's org does, so a change application opens for it.
        assertTrue(run("open am_accountbank edit 504", "op change").contains("tip: 当前账户所属资金组织没有开启“银行账户必须通过变更流程变更”参数，无需走变更流程。"));
        assertTrue(run("open am_accountbank edit 507", "op change").contains("shown am_changeapply (MainNewTabPage) {\"accountbank\":\"[507]\"}"));
        assertEquals("am_changeapply", form());
        assertEquals("507 A507", shown("e_accountbank", 0));
    }

    @Test
    void acc10_relatedBills() {
        // Account 504 has no closing bill, so the lookup reports no related data.
        assertTrue(run("open am_accountbank edit 504", "op checkupclosedbill").contains("tip: 没有关联数据。"));
        run("open am_accountbank edit 501");
        // Change bills 801 and 802 open as a filtered list, while the single closing bill 701
        // opens directly as a bill.
        assertTrue(run("op checkupchangebill").contains("shown null list of am_changeapply (MainNewTabPage) {\"from\":\"am_accountbank\"}\n    rows: 801, 802\n"));
        assertTrue(run("op checkupclosedbill").contains("shown am_acctclosebill pk=701 (MainNewTabPage)"));
        assertEquals("am_acctclosebill 701", form() + " " + value("id"));
        // Back on the account form, the link on related-bill row 3 opens change bill 801.
        run("switch am_accountbank", "link billname#3");
        assertEquals("am_changeapply 801", form() + " " + value("id"));
    }

    @Test
    void acc11_copyAccount() {
        run("open am_accountbank copy 501");
        // A copy has id 0 until it is saved, but it keeps the functions and the interface items.
        assertEquals("0 查询；付款", value("id") + " " + value("bankfunction"));
        assertEquals(ITEMS, state("bankinterface.items"));
        // e-bank goods leave the grant rows, the other goods leave the signet rows
        assertEquals("1 2 G2, 1 1 G1", view().getModel().getEntryEntity("netbankgrantentity").size() + " " + shown("goods", 0) + ", "
                + view().getModel().getEntryEntity("entrysignetentity").size() + " " + shown("signetnumber", 0));
    }

    @Test
    void acc12_pickerFilters() {
        run("open am_accountbank new");
        assertTrue(run("f7 currency").contains("offered: 1 人民币, 2 美元\n"));
        assertTrue(run("f7 settlementtype").contains("offered: 2 ST1, 3 ST15\n"));
        // Master-account offers leave out 503 and 508.
        assertTrue(run("f7 masteraccount").contains("offered: 501 A501, 502 A502, 504 A504, 505 A505, 506 A506, 507 A507\n"));
        assertTrue(run("f7 acctproperty").contains("offered: 1 P1, 2 P2\n"));
        // company 102 picks leaf account uses only
        assertTrue(run("open am_accountbank edit 507", "f7 acctproperty").contains("offered: 2 P2\n"));
    }

    @Test
    void acc13_elecPaymentAccount() {
        run("open am_accountbank edit 502");
        // E-payment account 502 locks its flag, company and open org, but never sets an enable
        // state for relatedsettleacct.
        assertEquals("false false false", state("iselecpayment.enable") + " " + state("company.enable") + " " + state("openorg.enable"));
        assertNull(state("relatedsettleacct.enable"));
        run("open am_accountbank edit 505");
        // Account 505 locks both the related settlement accounts and the e-payment type.
        assertEquals("false false", state("relatedsettleacct.enable") + " " + state("elecpaymenttype.enable"));
        // Turning e-payment on for a copy keeps only the default currency, clears default paying,
        // turns the interface off and removes every function row.
        run("open am_accountbank copy 501", "set currency [1,2]", "set isdefaultpay true", "set iselecpayment true");
        assertEquals("[1 人民币] 1 人民币 false", shown("currency") + " " + shown("defaultcurrency") + " " + value("isdefaultpay"));
        assertEquals("false null null 0", value("issetbankinterface") + " " + value("bebankfunc") + " " + value("bankfunction") + " "
                + view().getModel().getEntryEntity("entry").size());
    }

    @Test
    void acc14_relatedSettlementAccounts() {
        run("open am_accountbank edit 502");
        // not 503 (closed), 505 (clearing house), 502 and 506 (e-payment), 507 (linked to 506)
        assertTrue(run("f7 relatedsettleacct").contains("offered: 501 A501, 504 A504\n"));
        // Dropping 501 is refused because of an in-transit digital currency bill, so the field
        // keeps both accounts.
        assertTrue(run("set relatedsettleacct [504]").contains("tip: 当前变更的“关联结算账户”中存在在途的数币存取单，请处理在途单据后再进行变更。"));
        assertEquals("[501 A501, 504 A504]", shown("relatedsettleacct"));
        // Dropping 504 instead is accepted.
        run("set relatedsettleacct [501]");
        assertEquals("[501 A501]", shown("relatedsettleacct"));
    }

    @Test
    void accM_mistakes() {
        run("open am_accountbank new");
        // A future opening date is refused, and the field keeps a date no later than now.
        assertTrue(run("set opendate 2099-01-01").contains("tip: 开户日期不能大于当前日期。"));
        assertFalse(((Date) value("opendate")).after(new Date()));
        // The interface switch needs a bank first, and it stays off.
        assertTrue(run("set issetbankinterface true").contains("error: 请先选择开户行，再设置银企接口。"));
        assertEquals(Boolean.FALSE, value("issetbankinterface"));
        run("set currency [1,2]", "f7 mulstrategy");
        // Strategies 1 and 3 break the rule of one strategy per currency, so the pick is rejected
        // and mulstrategy stays empty.
        assertTrue(run("pick 1 3").contains("tip: 账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。"));
        assertEquals("[]", shown("mulstrategy"));
    }
}
