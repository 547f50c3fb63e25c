/*
 * Drives the am_accopenbill form through scripted commands and checks field values, control state
 * flags and tip messages after each step. Tests open a new bill, or bills 31 and 32 for edit or
 * copy, then set fields, add rows and use pickers, and assert on the resulting view. The helpers
 * state and rows read the current view, so each one must run after the command whose result it
 * checks. Several expected tips come from AmBizResource, so they follow that class's texts.
 */
package kd.tmc.am.formplugin.openacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.am.formplugin.JobTest;
import kd.tmc.fbp.common.util.DateUtils;
import launcher.Launcher;

class BankAcctOpenJobsTest extends JobTest {

    /**
     * Supplies expected tip texts, so assertions compare against what getErrorDirecTopen and the
     * other getters return.
     */
    private final AmBizResource res = new AmBizResource();

    @BeforeEach
    void data() {
        start("base", "open");
    }

    /**
     * Reads a flag of the current view by key, such as "company.enable"; flags come back as text,
     * so comparisons use the strings "true" and "false".
     */
    private String state(String key) {
        return view().getState().get(key);
    }

    /**
     * Counts the rows of the named entry in the current view's model; an entry with no rows gives
     * 0.
     */
    private int rows(String entry) {
        return view().getModel().getEntryEntity(entry).size();
    }

    @Test
    void open1_newBillForTheLoginCompany() {
        run("open am_accopenbill");
        assertEquals("1 Li", shown("applier"));
        assertEquals("1 Li", shown("manager"));
        assertEquals("110 Ledger 101", shown("openorg"));
        assertEquals("false", state("defaultcurrency.visible"));
        assertEquals("true", state("bar_submit.visible"));
        assertEquals("false", state("bar_unsubmit.visible"));
        List<FormShowParameter> shown = view().getShownForms();
        // The last shown form must be the am_acctbanklist list, placed in a container and given
        // companyid 101, the login company.
        FormShowParameter list = shown.get(shown.size() - 1);
        assertEquals("am_acctbanklist InContainer 101", list.getFormId() + " "
                + list.getOpenStyle().getShowType() + " " + list.getCustomParam("companyid"));
        // With org 102, opening expects a tip and leaves company and open org both empty, so the
        // joined text is empty.
        run("org 102", "open am_accopenbill");
        assertEquals("tip: " + res.getErrorDirecTopen(), messages().get(0));
        assertEquals("", shown("company") + shown("openorg"));
    }

    @Test
    void open2_statusDrivesFieldsAndToolbar() {
        // The JSON argument sets SCENE to AUDITFLOW; with it, bill 31 expects the open date to be
        // required, visible and enabled, and the company to be locked.
        run("open am_accopenbill edit 31 {\"SCENE\":\"AUDITFLOW\"}");
        assertEquals("true", state("opendate.mustinput"));
        assertEquals("[query:查询, pay:付款, receipt:回单]", state("bebankfunc.items"));
        assertEquals("[ECNY_X:数字人民币  ECNY_X]", state("bankinterface.items"));
        assertEquals("false", state("company.enable"));
        assertEquals("true true", state("opendate.visible") + " " + state("opendate.enable"));
        assertEquals("1 Li", shown("manager"));
        assertEquals("true", state("defaultcurrency.visible"));
        assertEquals("false", state("iselecpayment.enable"));
        assertEquals("true", state("bar_viewflow.visible"));
        // Bill 32, opened without that scene, expects the reverse: company enabled and open date
        // hidden.
        run("open am_accopenbill edit 32");
        assertEquals("true", state("company.enable"));
        assertEquals("false", state("opendate.visible"));
        assertEquals("true", state("fs_bankinfo.visible"));
    }

    @Test
    void open3_copyResetsApplierAndPrunesGoods() {
        // A copy of bill 31 expects the applier reset to the current user, one net bank row with
        // only goods G2, and no signet rows.
        run("open am_accopenbill copy 31");
        assertEquals("1 Li", shown("applier"));
        assertEquals(1, rows("netbankgrantentity"));
        assertEquals("2 G2", Launcher.show(value("goods", 0)));
        assertEquals(0, rows("entrysignetentity"));
    }

    @Test
    void open4_currenciesDefaultAndPickers() {
        // Picking currencies 1 and 2 fills both the default and the manage currency with currency
        // 1.
        run("open am_accopenbill", "set muiticurrency [1,2]");
        assertEquals("1 人民币 1 人民币", shown("defaultcurrency") + " " + shown("managecurrency"));
        assertEquals("true", state("defaultcurrency.visible"));
        // Once proxy row 0 uses currency 2, dropping 2 from the list is refused with a tip, and
        // both currencies stay.
        run("addrow proxyentry", "set p_currency#0 2", "set muiticurrency [1]");
        assertEquals("tip: " + res.getUnDeleteCurrency(), messages().get(0));
        assertEquals("[1 人民币, 2 美元]", shown("muiticurrency"));
        assertTrue(run("f7 proxycurrency").contains("offered: 1 人民币, 2 美元\n"));
        assertTrue(run("f7 p_currency#0").contains("offered: 1 人民币, 2 美元\n"));
        // A second proxy row is offered only currency 1, while the picker of row 0 still lists
        // both 1 and 2.
        run("addrow proxyentry");
        assertTrue(run("f7 p_currency#1").contains("offered: 1 人民币\n"));
        // With finorgtype 2, a second currency is refused, and only currency 1 is left.
        run("open am_accopenbill", "set finorgtype 2", "set muiticurrency [1,2]");
        assertEquals("tip: " + res.getContMultipleSelectCurrency(), messages().get(0));
        assertEquals("[1 人民币]", shown("muiticurrency"));
    }

    @Test
    void open5_finOrgTypeBankAndOpenOrg() {
        // Setting finorgtype 2 on bill 32 expects the bank cleared, currencies cut to 1, the
        // virtual rows removed and the attachment panel flagged as removed.
        run("open am_accopenbill edit 32", "set finorgtype 2");
        assertEquals("", shown("bank"));
        assertEquals("[1 人民币]", shown("muiticurrency"));
        assertEquals(0, rows("virtualentity"));
        assertEquals("true", state("virtual_attachmentap.removed.u1"));
        // Back at finorgtype 1, the bank picker offers only 4 结算中心; choosing it and open org 110
        // fills commonseal with Ledger 101.
        run("set finorgtype 1");
        assertTrue(run("f7 bank").contains("offered: 4 结算中心\n"));
        run("pick 4", "set openorg 110");
        assertEquals("4 结算中心", shown("bank"));
        assertEquals("Ledger 101", value("commonseal"));
    }

    @Test
    void open6_bankInterfaceAndVirtualBank() {
        // Bank 1 with the interface switch on fills interface K1 and sets the property and
        // function choices offered for that bank.
        run("open am_accopenbill", "set bank 1", "set issetbankinterface true");
        assertEquals("K1", value("bankinterface"));
        assertEquals("[K1:工商银行直联  K1]", state("bankinterface.items"));
        assertEquals("[01:基本户]", state("additionalproperty.items"));
        assertEquals("[query:查询, pay:付款, ecd:电票, proxyinquiry:代理查询, receipt:回单]", state("bebankfunc.items"));
        // Bank 11 expects isvirtual to be true and both the interface switch and isopenbank to be
        // disabled.
        run("set issetbankinterface false", "set bank 11");
        assertEquals(true, value("isvirtual"));
        assertEquals("false false", state("issetbankinterface.enable") + " " + state("isopenbank.enable"));
    }

    @Test
    void open7_strategyMasterAccountAndPurposePickers() {
        // Choosing strategies 1 and 2 for two currencies brings the tip and leaves mulstrategy
        // empty.
        run("open am_accopenbill", "set muiticurrency [1,2]", "f7 mulstrategy", "pick 1 2");
        assertEquals("tip: 账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。", messages().get(0));
        assertEquals("[]", shown("mulstrategy"));
        // The master account picker must not offer closed account A2, and the picker's use org
        // stays 0.
        assertFalse(run("f7 masteraccount").contains("A2 closed"));
        assertEquals(0L, view().getPicker().param.getUseOrgId());
        assertTrue(run("f7 acctproperty").contains("offered: 2 基本户\n"));
    }

    @Test
    void open8_proxyRowSwiftAndSignet() {
        // Bank 1 is set before the proxy row is added, and that row expects swift_code ICBKCNBJ;
        // signet number 2 fills the signet name.
        run("open am_accopenbill", "set bank 1", "addrow proxyentry", "addrow entrysignetentity", "set signetnumber#0 2");
        assertEquals("ICBKCNBJ", value("swift_code", 0));
        assertEquals("财务专用章", value("signetname", 0));
    }

    @Test
    void open9_elecPaymentForcesCny() {
        // Electronic payment cuts the currencies to 1, makes it the default, and turns the
        // interface switch back off even though it was set earlier in the same run.
        run("open am_accopenbill", "set bank 1", "set issetbankinterface true", "set muiticurrency [2,1]", "set iselecpayment true");
        assertEquals("[1 人民币]", shown("muiticurrency"));
        assertEquals("1 人民币", shown("defaultcurrency"));
        assertEquals(false, value("issetbankinterface"));
    }

    @Test
    void open10_relatedSettleAccounts() {
        run("open am_accopenbill edit 31");
        // The related accounts picker for bill 31 offers A1, A4 and A7; narrowing the choice to 24
        // alone is refused with a tip, so A1 and A4 both remain.
        assertTrue(run("f7 relatedsettleacct").contains("offered: 21 A1 normal, 24 A4 internal, 27 A7 internal\n"));
        run("set relatedsettleacct [24]");
        assertEquals("tip: 当前变更的“关联结算账户”中存在在途的数币存取单，请处理在途单据后再进行变更。", messages().get(0));
        assertEquals("[21 A1 normal, 24 A4 internal]", shown("relatedsettleacct"));
    }

    @Test
    void openM_futureOpenDate() {
        // A far future open date is refused, and the date is expected to be reset to the value of
        // DateUtils.getCurrentDate.
        run("open am_accopenbill edit 31 {\"SCENE\":\"AUDITFLOW\"}", "set opendate 2999-01-01");
        assertEquals("tip: " + res.getOpendateError(), messages().get(0));
        assertEquals(DateUtils.getCurrentDate(), value("opendate"));
    }
}
