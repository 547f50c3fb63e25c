/*
 * Lets a user withdraw a bank account's assignment from selected using organisations, but only
 * after checks show nothing is still pending for them. Choosing an account, from the page's custom
 * parameters or the account field, rebuilds the using-organisation grid. Any account change, grid
 * cell click or refresh button then re-runs three card-entry checks: in-transit bills defined by a
 * configuration record, balance items, and cashier reconciliation items. Each check row stores a
 * pass flag and a coloured result hyperlink that opens a filtered list or report. The cancel
 * button reloads every check in beforeClick and refuses if any blocking flag is false; click then
 * calls the base-data cancel-assign service, records the withdrawn organisations and writes
 * account logs in one transaction. The organisation selection is never stored and is re-read from
 * the grid by every check, while the page cache holds the allowed account ids and the serialized
 * in-transit filters.
 */
package kd.tmc.am.formplugin.bankacct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.am.common.enums.AccountBankLogEnum;
import kd.tmc.am.common.enums.AmBalanceCheckItemEnum;
import kd.tmc.am.common.enums.AmOutStandingCheckItemEnum;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.AcctBankLogHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.PeriodHelper;
import kd.tmc.am.common.model.AcctBankLogModel;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 银行账户取消分配编辑界面
 * @ClassName BankAccountAssignCancelEdit
 */
public class BankAccountAssignCancelEdit extends AbstractTmcBillEdit implements HyperLinkClickListener, ClickListener, CellClickListener {
    /**
     * Shared logger for failed in-transit queries, failed cancellations and account-log write
     * errors; none of these logged failures is shown to the user except through the separate
     * notifications raised beside them.
     */
    private static Log LOGGER = LogFactory.getLog(BankAccountAssignCancelEdit.class);

    /**
     * Property inside each row of the account's "currency" collection that holds the currency base
     * data; rows where it is null are skipped wherever currencies are mapped.
     */
    private static final String F_BASE_DATA_ID = "fbasedataid";
    private static final String ID = "id";
    private static final String COMPANY = "company";

    private static final String ORG = "org";
    /**
     * Foreground colour for a result whose check flag is false, meaning something is still
     * pending; COLOR_BLUE is used when the flag is true. Both are applied per row by
     * setControlCssStyle.
     */
    private static final String COLOR_RED = "#fb2323";
    private static final String COLOR_BLUE = "#701df0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addAccountF7SelectListener();
        addCardEntryHyperClickListener();
        // 添加点击事件监听
        addClickListeners("btn_inbusiness_refresh", "btn_balance_refresh",
                "btn_casfi_refresh", "btn_assingcancel");
        // 使用组织分录，添加单元格点击监听
        EntryGrid entryGrid = this.getControl("useorgentry");
        entryGrid.addCellClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs before binding, so the account preset here is already on the model when
        // afterBindData builds the grid and the checks.
        processBaseInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Grid first, then checks: every check reads the selected organisations from the grid, so
        // loading the checks before the grid is rebuilt would use stale rows.
        super.afterBindData(e);
        // 加载使用组织分录
        processUseOryEntry();
        // 加载对账相关信息并加载页签
        processAccountCheckInfo();
    }

    /**
     * Only the cancel button is guarded. Cancelling the event stops its click from proceeding, so
     * cancelAssign runs only after beforeCancelAssign has reloaded the checks and found no
     * blocking item.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        switch (operateKey) {
            case "btn_assingcancel":
                boolean result = beforeCancelAssign();
                if (!result) {
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * Each refresh button reloads only its own card and leaves the tab icons alone. After a
     * successful cancel, the grid is rebuilt from the current authorised organisations and all
     * checks are rerun.
     */
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        IFormView view = this.getView();
        switch (operateKey) {
            case "btn_inbusiness_refresh":
                loadInBusinessCard();
                break;
            case "btn_balance_refresh":
                loadBalanceBusinessCard();
                break;
            case "btn_casfi_refresh":
                loadCasFiCheckCard();
                break;
            case "btn_assingcancel":
                // cancelAssign reports every failure by throwing KDBizException, so when this line
                // returns at all the result is true and the success notification follows.
                boolean result = cancelAssign();
                if (result) {
                    processUseOryEntry();
                    // 加载对账相关信息并加载页签
                    processAccountCheckInfo();
                    view.showSuccessNotification(ResManager.loadKDString("“取消分配”成功。",
                            "BankAccountAssignCancelEdit_4", "tmc-am-formplugin", new Object[0]));
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "accountbank":
                // 加载使用组织分录
                processUseOryEntry();
                // 加载对账相关信息并加载页签
                processAccountCheckInfo();
                break;
            default:
        }
    }

    /**
     * Handles the result links of the three check cards. Clicks are ignored while no using
     * organisation is selected, because every drill-down filters by that selection.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String key = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if (event.getSource() instanceof CardEntry && EmptyUtil.isNoEmpty(this.getEntrySelectOrgId())) {
            CardEntry cardEntry = (CardEntry) event.getSource();
            DynamicObject currentRowEntry = this.getModel().getEntryRowEntity(cardEntry.getKey(), rowIndex);
            switch (key) {
                case "ib_checkresult":
                    // For in-transit rows the type column holds the bill entity number, which is
                    // also the key under which loadInBusinessCard cached that bill's filters.
                    String itemType = currentRowEntry.getString("ib_checktype");
                    showRelaBillForm(itemType);
                    break;
                case "be_checkresult":
                    itemType = currentRowEntry.getString("be_checktype");
                    // Balance item types map to their drill-down pages: the journal balance opens
                    // a report, and the other three open bill lists whose filters come from
                    // setListFromShowQFilters.
                    if (StringUtils.equals(itemType, AmBalanceCheckItemEnum.DAILY_JOURNAL_BALANCE.getValue())) {
                        showListFrom("cas_bankjournalformrpt");
                    } else if (StringUtils.equals(itemType, AmBalanceCheckItemEnum.BEI_BALANCE.getValue())) {
                        showListFrom("bei_bankbalance");
                    } else if (StringUtils.equals(itemType, AmBalanceCheckItemEnum.BEI_TRANS_DETAIL.getValue())) {
                        showListFrom("bei_transdetail");
                    } else if (StringUtils.equals(itemType, AmBalanceCheckItemEnum.BEI_ELECT_RECEIPT.getValue())) {
                        showListFrom("bei_elecreceipt");
                    }
                    break;
                case "cf_checkresult":
                    itemType = currentRowEntry.getString("cf_checktype");
                    // Both cashier items open the same reconciliation page; createCustomParams
                    // limits it to the selected organisations and the current month.
                    if (StringUtils.equals(itemType, AmOutStandingCheckItemEnum.BANK_JOURNAL.getValue())) {
                        showListFrom("cas_bankvccheck");
                    } else if (StringUtils.equals(itemType, AmOutStandingCheckItemEnum.BANK_STATEMENT.getValue())) {
                        showListFrom("cas_bankvccheck");
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String filedKey = cellClickEvent.getFieldKey();
        switch (filedKey) {
            case "useorg":
            case "seq":
            case "0":
                processAccountCheckInfo();
                break;
            default:
        }

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // 双击无操作
    }

    /**
     * Builds the blocking message for cancellation; an empty string means cancellation may go
     * ahead. Any in-transit row with a false flag blocks. Among balance rows only the
     * journal-balance type blocks, so bank-side balance, transaction detail and receipt rows are
     * shown but never block. Among cashier rows only the bank-journal type blocks. Messages are
     * joined with CRLF, so for example a pending bill plus a journal balance give two lines in one
     * error notification.
     */
    private String verifyErrorCheckInfo() {
        StringBuilder tips = new StringBuilder();
        DynamicObjectCollection cardEntities = this.getModel().getEntryEntity("inbusinessentry");
        if (EmptyUtil.isNoEmpty(cardEntities)) {
            // A false flag means the bill query found matching bills or failed, since
            // loadInBusinessCard sets the flag to false in both cases.
            boolean inBusinessCheck = cardEntities.stream().anyMatch(e -> !e.getBoolean("ib_checkflag"));
            if (inBusinessCheck) {
                tips.append(ResManager.loadKDString("存在在途业务不允许“取消分配”。",
                        "BankAccountAssignCancelEdit_0", "tmc-am-formplugin", new Object[0]));
            }
        }
        cardEntities = this.getModel().getEntryEntity("balanceentry");
        if (EmptyUtil.isNoEmpty(cardEntities)) {
            // Journal-balance rows added from a balance map always carry flag false, so this
            // blocks whenever journal balance rows were produced for the selected organisations
            // and currencies.
            boolean dailyJournalBalanceCheck = cardEntities.stream()
                    .filter(e -> StringUtils.equals(e.getString("be_checktype"),
                            AmBalanceCheckItemEnum.DAILY_JOURNAL_BALANCE.getValue()))
                    .anyMatch(e -> !e.getBoolean("be_checkflag"));
            if (dailyJournalBalanceCheck) {
                if (tips.length() > 0) {
                    tips.append("\r\n");
                }
                tips.append(ResManager.loadKDString("日记账余额不为0，不允许“取消分配”。",
                        "BankAccountAssignCancelEdit_1", "tmc-am-formplugin", new Object[0]));
            }
        }
        cardEntities = this.getModel().getEntryEntity("casfientry");
        if (EmptyUtil.isNoEmpty(cardEntities)) {
            // Bank-journal rows are false exactly when CasBusinessHelper reported pending items
            // for the selected organisations.
            boolean bankJournalCheck = cardEntities.stream()
                    .filter(e -> StringUtils.equals(e.getString("cf_checktype"),
                            AmOutStandingCheckItemEnum.BANK_JOURNAL.getValue()))
                    .anyMatch(e -> !e.getBoolean("cf_checkflag"));
            if (bankJournalCheck) {
                if (tips.length() > 0) {
                    tips.append("\r\n");
                }
                tips.append(ResManager.loadKDString("日记账存在未勾对的数据不允许“取消分配”。",
                        "BankAccountAssignCancelEdit_2", "tmc-am-formplugin", new Object[0]));
            }
        }

        return tips.toString();
    }

    /**
     * 加载对账相关信息并加载页签
     */
    private void processAccountCheckInfo() {
        // 根据在途数据清单列表的配置
        loadInBusinessCard();
        // 余额
        loadBalanceBusinessCard();
        // 出纳对账
        loadCasFiCheckCard();
        // 设置对账项页签图标
        processAccountCheckInfoImg();
    }

    /**
     * 加载使用组织分录
     */
    private void processUseOryEntry() {
        // The entry collection is cleared before the account is checked, so an empty account
        // leaves an empty grid after the refresh below.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String entryKey = "useorgentry";
        DynamicObjectCollection useOrgEntries = dataEntity.getDynamicObjectCollection(entryKey);
        // 加载授权信息
        useOrgEntries.clear();
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        if (EmptyUtil.isEmpty(bankAccount)) {
            this.getView().updateView(entryKey);
            return;
        }
        long bankAccountId = bankAccount.getLong(ID);
        // The authorised organisation ids come from AccountBankHelper; an empty or null result
        // leaves the grid with no rows.
        Set<Long> useOrgIds = AccountBankHelper.getUserAuthorityOrgs(bankAccountId);
        if (!CollectionUtils.isEmpty(useOrgIds)) {
            // The account's create organisation is filtered out, so it can never be selected for
            // cancellation. The Long orgId is unboxed against the primitive long here, so ids are
            // compared by value, not by reference.
            useOrgIds.stream().filter(orgId -> (orgId != bankAccount.getDynamicObject("createorg").getLong(ID))).forEach(orgId -> {
                useOrgEntries.addNew();
                // addNew appends one row, so size() - 1 is that new row's index; setting "useorg"
                // through the model instead of on the row object lets the view show the base-data
                // value.
                this.getModel().setValue("useorg", orgId, useOrgEntries.size() - 1);
            });
        }
        this.getView().updateView(entryKey);
    }

    /**
     * 设置对账项页签图标
     */
    private void processAccountCheckInfoImg() {
        // Only the in-transit image is null-checked; the balance and cashier image controls are
        // cast and used directly, so they must exist on the form.
        Control inBusinessImg = this.getView().getControl("inbusinessimg");
        if (inBusinessImg != null) {
            ((Image) inBusinessImg).setUrl("/kingdee/tmc/images/pc/icon/lable/zjy_risk1_40_40.png");
        }
        ((Image) this.getView().getControl("balanceimg")).setUrl("/kingdee/tmc/images/pc/icon/lable/zjy_risk1_40_40.png");
        ((Image) this.getView().getControl("casfiimg")).setUrl("/kingdee/tmc/images/pc/icon/lable/zjy_risk1_40_40.png");

    }

    /**
     * 加载出纳对账的未清项检查情况
     */
    private void loadCasFiCheckCard() {
        // Returns before clearing when no account is set, so existing rows in the card stay as
        // they were.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        String entryKey = "casfientry";
        DynamicObjectCollection cardEntries = dataEntity.getDynamicObjectCollection(entryKey);
        if (EmptyUtil.isEmpty(bankAccount)) {
            return;
        }
        // The "have" and "none" texts are the displayed results for pending and not-pending
        // cashier items.
        String haveText = ResManager.loadKDString("有", "BankAcctManageTransferEdit_1", "tmc-am-formplugin", new Object[0]);
        String noneText = ResManager.loadKDString("无", "BankAcctManageTransferEdit_2", "tmc-am-formplugin", new Object[0]);
        // Read once here and shared by both items; an empty set skips both service calls.
        Set<Long> orgIds = this.getEntrySelectOrgId();
        cardEntries.clear();
        for (AmOutStandingCheckItemEnum item : AmOutStandingCheckItemEnum.values()) {
            String itemName = item.getName();
            String itemType = item.getValue();
            switch (item) {
                case BANK_JOURNAL:
                    // With no organisation selected, the service is not called and the item shows
                    // "none" with a passing flag. Otherwise the flag is the negation of the
                    // service result, so pending items turn the row red and block cancellation.
                    boolean bankJournalIsCheck = EmptyUtil.isNoEmpty(orgIds)
                            && CasBusinessHelper.bankJournalIsCheck(orgIds, bankAccount.getPkValue());
                    this.addCardEntry(entryKey, itemType, itemName, bankJournalIsCheck ? haveText : noneText, !bankJournalIsCheck);
                    break;
                case BANK_STATEMENT:
                    boolean bankStatementIsCheck = EmptyUtil.isNoEmpty(orgIds)
                            && CasBusinessHelper.bankStatementIsCheck(orgIds, bankAccount.getPkValue());
                    this.addCardEntry(entryKey, itemType, itemName, bankStatementIsCheck ? haveText : noneText, !bankStatementIsCheck);
                    break;
                default:
            }
        }
        this.getView().updateView("casfientry");

    }

    /**
     * 加载余额对账的检查情况
     */
    private void loadBalanceBusinessCard() {
        // Fills the balance card with one block per check item in enum order. Journal and
        // bank-side balances can add one row per currency or a single "0" row. Transaction details
        // and electronic receipts add one count row each.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        String entryKey = "balanceentry";
        DynamicObjectCollection cardEntries = dataEntity.getDynamicObjectCollection(entryKey);
        if (EmptyUtil.isEmpty(bankAccount)) {
            return;
        }
        // The account id filter is reused by both count queries below; those queries ignore the
        // organisation selection, unlike the journal balance.
        long bankAccountId = bankAccount.getLong(ID);
        DynamicObjectCollection currencies = bankAccount.getDynamicObjectCollection("currency");
        QFilter accountFilter = new QFilter("accountbank", "=", bankAccountId);
        // The current date is only used for the bank-side balance service call.
        Date date = DateUtils.getCurrentDate();
        String showText = ResManager.loadKDString("{0}笔", "BankAcctManageTransferEdit_3", "tmc-am-formplugin", new Object[0]);
        Set<Long> orgIds = this.getEntrySelectOrgId();
        cardEntries.clear();
        for (AmBalanceCheckItemEnum item : AmBalanceCheckItemEnum.values()) {
            String itemName = item.getName();
            String itemType = item.getValue();
            switch (item) {
                case DAILY_JOURNAL_BALANCE:
                    // 日记账余额
                    AtomicBoolean journalBalanceEmpty = new AtomicBoolean(true);
                    // The journal balance needs both selected organisations and currencies; if
                    // either is missing the item falls through to the passing "0" row.
                    if (EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isNoEmpty(currencies)) {
                        // Currency ids are taken from the account's currency rows whose base data
                        // is set, giving the currency list for the batch journal query.
                        List<Long> currencyIdList = currencies.stream().filter(c -> EmptyUtil.isNoEmpty(c.getDynamicObject(F_BASE_DATA_ID)))
                                .map(c -> c.getDynamicObject(F_BASE_DATA_ID).getLong(ID)).collect(Collectors.toList());
                        // A single-account list is passed so the batch helper returns balances for
                        // this account only; processBalanceCardEntry reads the key layout.
                        Map<String, BigDecimal> balanceMap = CasBusinessHelper.getJournalBalanceBatch(orgIds, Collections.singletonList(bankAccountId),
                                currencyIdList);
                        processBalanceCardEntry(balanceMap, currencies, entryKey, item, journalBalanceEmpty);
                    }
                    if (journalBalanceEmpty.get()) {
                        this.addCardEntry(entryKey, itemType, itemName, "0", true);
                    }
                    break;
                case BEI_BALANCE:
                    // 银企余额
                    AtomicBoolean beiBalanceEmpty = new AtomicBoolean(true);
                    if (EmptyUtil.isNoEmpty(currencies)) {
                        // Calls the remote bei bankService queryBalanceBatch with this account and
                        // the current date; the result is cast to a String-to-BigDecimal map keyed
                        // in the layout the BEI_BALANCE branch expects.
                        Map<String, BigDecimal> balanceResultMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("tmc", "bei", "bankService",
                                "queryBalanceBatch", new Object[]{Collections.singletonList(bankAccountId), date});
                        processBalanceCardEntry(balanceResultMap, currencies, entryKey, item, beiBalanceEmpty);

                    }
                    if (beiBalanceEmpty.get()) {
                        this.addCardEntry(entryKey, itemType, itemName, "0", true);
                    }
                    break;
                case BEI_TRANS_DETAIL:
                    // 银行交易明细
                    QFilter transDetailsNotMatchFilter = new QFilter("receredtype", "=", "0");
                    transDetailsNotMatchFilter.or(new QFilter("ismatchereceipt", "=", "0"));
                    transDetailsNotMatchFilter.or(new QFilter("isdowntobankstate", "=", "0"));
                    // Only ids are selected, since the count is all that is used.
                    DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id", new QFilter[]{accountFilter, transDetailsNotMatchFilter});
                    int transDetailCount = details.size();
                    // The count is turned into a string before formatting, because MessageFormat
                    // would apply number grouping to an Integer; for example, 1234 shows as "1234"
                    // plus the unit rather than "1,234". A zero count passes.
                    this.addCardEntry(entryKey, itemType, itemName, MessageFormat.format(showText, transDetailCount + ""), transDetailCount == 0);
                    break;
                case BEI_ELECT_RECEIPT:
                    // 电子回单
                    DynamicObjectCollection electReceipts = QueryServiceHelper.query("bei_elecreceipt", ID, new QFilter[]{accountFilter,
                            new QFilter("ismatch", "=", "0")});
                    int electReceiptCount = electReceipts.size();
                    this.addCardEntry(entryKey, itemType, itemName, MessageFormat.format(showText, electReceiptCount + ""), electReceiptCount == 0);
                    break;
                default:
            }
        }
        this.getView().updateView("balanceentry");
    }

    /**
     * 处理余额对账分录
     *
     * @param balanceMap 余额集合
     * @param currencies 账户币种分录
     * @param entryKey 分录key
     * @param item 对账项（余额对账-日记账余额、余额对账-银企余额）
     * @param isEmpty 是否未添加余额分录
     */
    private void processBalanceCardEntry(Map<String, BigDecimal> balanceMap, DynamicObjectCollection currencies, String entryKey, AmBalanceCheckItemEnum item,
            AtomicBoolean isEmpty) {
        // The account is re-read from the model to compare against the account segment of each
        // balance key.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");

        long bankAccountId = bankAccount.getLong(ID);
        String itemType = item.getValue();
        String itemName = item.getName();
        // Maps currency id to the account's currency row; duplicate currency ids keep the first
        // row, and rows without base data are left out, so their balances are ignored.
        Map<Long, DynamicObject> idAndCurrencyMap = currencies.stream().filter(c -> EmptyUtil.isNoEmpty(c.getDynamicObject(F_BASE_DATA_ID)))
                .collect(Collectors.toMap(dy -> dy.getDynamicObject(F_BASE_DATA_ID).getLong(ID), o -> o, (o1, o2) -> o1, HashMap::new));
        // Result keyed by currency id, holding the total balance and the currency object used for
        // its symbol and precision.
        Map<Long, Pair<BigDecimal, DynamicObject>> currencyIdAndBalanceMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(balanceMap)) {
            balanceMap.forEach((key, val) -> {
                // Keys are split on "-": journal keys need at least three parts, with the account
                // id in the second and the currency id in the third, while bank-side keys have the
                // account id first and the currency id second. A non-numeric id part throws
                // NumberFormatException out of this method.
                String[] keys = key.split("-");
                switch (item) {
                    case DAILY_JOURNAL_BALANCE:
                        // Journal entries for the same account and currency are summed, so several
                        // keys differing only in their first part combine: for example, 50.00 and
                        // 30.00 for currency 7 give one row of 80.00.
                        if (keys.length > 2 && StringUtils.isNotEmpty(keys[2]) && StringUtils.isNotEmpty(keys[1])) {
                            DynamicObject dy = idAndCurrencyMap.get(Long.parseLong(keys[2]));
                            if (EmptyUtil.isNoEmpty(dy) && EmptyUtil.isNoEmpty(val) && Long.parseLong(keys[1]) == bankAccountId) {
                                DynamicObject currency = dy.getDynamicObject(F_BASE_DATA_ID);
                                Pair<BigDecimal, DynamicObject> pair = currencyIdAndBalanceMap.get(currency.getLong(ID));
                                if (pair == null) {
                                    pair = Pair.of(val, currency);
                                } else {
                                    pair = Pair.of(pair.getKey().add(val), currency);
                                }
                                currencyIdAndBalanceMap.put(currency.getLong(ID), pair);
                            }
                        }
                        break;
                    case BEI_BALANCE:
                        // Bank-side entries are not summed; a later key for the same currency
                        // replaces the earlier pair in the map's iteration order.
                        if (keys.length > 1 && StringUtils.isNotEmpty(keys[0]) && StringUtils.isNotEmpty(keys[1])) {
                            DynamicObject dy = idAndCurrencyMap.get(Long.parseLong(keys[1]));
                            if (EmptyUtil.isNoEmpty(dy) && EmptyUtil.isNoEmpty(val) && Long.parseLong(keys[0]) == bankAccountId) {
                                DynamicObject currency = dy.getDynamicObject(F_BASE_DATA_ID);
                                currencyIdAndBalanceMap.put(currency.getLong(ID), Pair.of(val, currency));
                            }
                        }
                        break;
                    default:
                }
            });
        }

        // Setting the flag to false stops the caller adding the "0" fallback row; every row added
        // here has a false check flag, so it shows red.
        if (!CollectionUtils.isEmpty(currencyIdAndBalanceMap)) {
            isEmpty.set(false);
            currencyIdAndBalanceMap.forEach((currencyId, pair) -> {
                DynamicObject currency = pair.getValue();
                // The amount is prefixed with the currency symbol and rounded to the currency's
                // amount precision by TmcBusinessBaseHelper.
                this.addCardEntry(entryKey, itemType, itemName,
                        currency.getString("sign") + TmcBusinessBaseHelper.formatDecimal(pair.getKey(), currency.getInt("amtprecision")), false);
            });
        }

    }

    /**
     * 获取使用组织分录中选中行的组织
     *
     * @return 组织集合
     */
    private Set<Long> getEntrySelectOrgId() {
        // Returns a new set on every call, so callers may modify it without touching the grid; it
        // is empty when no row is selected, and the checks treat that as nothing to query.
        Set<Long> orgIds = new HashSet<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection useOrgEntries = dataEntity.getDynamicObjectCollection("useorgentry");
        EntryGrid entryGrid = this.getControl("useorgentry");
        // Selected rows are indexes into the grid, used directly against the model's entry
        // collection, so both must list the rows in the same order.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            return orgIds;
        }
        for (int selectRow : selectRows) {
            // Rows without an organisation are skipped, and duplicate organisations collapse in
            // the set.
            DynamicObject entry = useOrgEntries.get(selectRow);
            DynamicObject org = entry.getDynamicObject("useorg");
            if (EmptyUtil.isNoEmpty(org)) {
                orgIds.add(org.getLong(ID));
            }
        }
        return orgIds;
    }

    /**
     * 根据在途数据清单列表的配置
     */
    private void loadInBusinessCard() {
        // Builds one in-transit row per entry of the single configuration record. Each entry names
        // a bill entity, comma-separated account fields, optional comma-separated organisation
        // fields and an optional saved condition. Those are turned into filters, cached for
        // drill-down and used to count matching bills.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        if (EmptyUtil.isEmpty(bankAccount)) {
            return;
        }
        String showText = ResManager.loadKDString("{0}张", "BankAcctManageTransferEdit_0", "tmc-am-formplugin", new Object[0]);

        IPageCache pageCache = this.getPageCache();
        Object bankAccountId = bankAccount.getPkValue();
        Set<Long> orgIds = this.getEntrySelectOrgId();

        String entryKey = "inbusinessentry";
        DynamicObjectCollection cardEntries = dataEntity.getDynamicObjectCollection(entryKey);
        cardEntries.clear();
        // loadSingle with no filters takes one configuration record; without it, or with no
        // entries, the whole in-transit panel is hidden and the card stays empty, so nothing there
        // can block cancellation.
        DynamicObject inBusinessConfig = BusinessDataServiceHelper.loadSingle("am_inbusiness_checkconfig", new QFilter[0]);
        if (EmptyUtil.isEmpty(inBusinessConfig) || EmptyUtil.isEmpty(inBusinessConfig.getDynamicObjectCollection("entryentity"))) {
            this.getView().setVisible(false, new String[]{"inbusinessflexpanelap"});
            return;
        }
        DynamicObjectCollection checkList = inBusinessConfig.getDynamicObjectCollection("entryentity");
        Map<String, List<String>> cacheMap = new HashMap<>(8);
        for (DynamicObject checkInfo : checkList) {
            String accountKeys = checkInfo.getString("entityfieldkey");
            String orgKeys = checkInfo.getString("orgfieldkey");
            // The bill entity number serves both as the query entity and as the row's type, which
            // hyperLinkClick uses to find the cached filters.
            String entityName = checkInfo.getDynamicObject("billentity").getString("number");
            try {
                List<QFilter> qFilterList = new ArrayList<>(10);
                List<String> cacheFilterStringList = new ArrayList<>(10);

                // Each account field is matched by OR: for example "a,b" gives a = id OR b = id.
                // Only a bill that references the account in at least one of the fields is
                // counted.
                String[] accountKeyArray = accountKeys.split(",");
                QFilter accountQFilter = new QFilter(accountKeyArray[0], "=", bankAccountId);
                if (accountKeyArray.length > 1) {
                    for (int i = 1; i < accountKeyArray.length; i++) {
                        accountQFilter.or(accountKeyArray[i], "=", bankAccountId);
                    }
                }
                qFilterList.add(accountQFilter);

                // The organisation filter is added only when organisations are selected and
                // organisation fields are configured; each field is OR-ed with an "in" test
                // against the selected set.
                if (EmptyUtil.isNoEmpty(orgIds) && EmptyUtil.isNoEmpty(orgKeys)) {
                    String[] orgKeyArray = orgKeys.split(",");
                    QFilter orgQFilter = new QFilter(orgKeyArray[0], "in", orgIds);
                    if (orgKeyArray.length > 1) {
                        for (int i = 1; i < orgKeyArray.length; i++) {
                            orgQFilter.or(orgKeyArray[i], "in", orgIds);
                        }
                    }
                    qFilterList.add(orgQFilter);
                }
                // The saved condition is deserialized as a conversion-rule condition, attached to
                // a throwaway conversion rule context for this bill type, and compiled. Its grid
                // filters are then added to the query.
                String condition = checkInfo.getString("savecondition_tag");
                if (EmptyUtil.isNoEmpty(condition)) {
                    CRCondition targetCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
                    ConditionFactory conditionFactory = new ConditionFactory();
                    ConvertContext context = new ConvertContext();
                    BillEntityType srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
                    context.setSourceMainType(srcMainType);
                    ConvertRuleElement rule = new ConvertRuleElement();
                    rule.setRunCondition(targetCondition);
                    SingleRuleContext ruleContext = new SingleRuleContext();
                    ruleContext.setContext(context);
                    ruleContext.setRule(rule);
                    ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler(ruleContext);
                    ruleContext.setRuleCompiler(ruleCompiler);
                    conditionFactory.init(context, ruleContext);
                    CRConditionCompiler runCondCompiler = ruleContext.getRuleCompiler().compileRunCondition();
                    qFilterList.addAll(runCondCompiler.getGridQFilters());
                }
                // The filters are serialized per bill entity so showRelaBillForm can rebuild
                // exactly the query that produced the count.
                qFilterList.forEach(f -> cacheFilterStringList.add(f.toSerializedString()));
                cacheMap.put(entityName, cacheFilterStringList);
                int inBusinessBillCount = 0;
                // With no organisation selected the query is skipped and the count stays 0, which
                // passes; filters are still cached.
                if (EmptyUtil.isNoEmpty(orgIds)) {
                    DynamicObjectCollection businessBills = QueryServiceHelper.query(entityName, ID, qFilterList.toArray(new QFilter[0]));
                    inBusinessBillCount = businessBills.size();
                }
                this.addCardEntry(entryKey, entityName, checkInfo.getString("checkname"),
                        MessageFormat.format(showText, inBusinessBillCount + ""), inBusinessBillCount == 0);
            } catch (Exception e) {
                LOGGER.error("检查银行账户使用情况-根据在途数据清单列表的配置查询业务单据失败。", e);
                this.getView().showErrorNotification(ResManager.loadKDString("根据在途数据清单列表的配置查询业务单据失败，请检查配置。业务单据“%1$s”，账户字段名“%2$s”。",
                        "BankAcctManageTransferEdit_12", "tmc-am-formplugin", new Object[]{checkInfo.getDynamicObject("billentity").getString("name"), accountKeys}));
                this.addCardEntry(entryKey, entityName, checkInfo.getString("checkname"), MessageFormat.format(showText, "0"), false);
            }
        }
        // Replaces the whole cached map on each load, so entries that failed before their filters
        // were stored have no drill-down.
        pageCache.put("checkInfoResult", JSON.toJSONString(cacheMap));
        this.getView().updateView("inbusinessentry");
    }

    /**
     * 页面基础信息处理
     */
    private void processBaseInfo() {
        // Reads the "accountbank" custom parameter; when absent the page starts with no account
        // and the F7 list gets no cached ids.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object accountBanks = customParams.get("accountbank");
        if (EmptyUtil.isEmpty(accountBanks)) {
            return;
        }
        // The parameter must be a list of account primary keys; the first becomes the current
        // account.
        List<Object> pkValues = (List<Object>) accountBanks;
        IDataModel model = this.getModel();
        model.setValue("accountbank", pkValues.get(0));
        // With exactly one account the field is locked, since there is nothing else to choose.
        if (pkValues.size() == 1) {
            this.getView().setEnable(Boolean.FALSE, "accountbank");
        }
        // Stores the allowed ids as JSON for the F7 filter below.
        this.getPageCache().put("accountbank", SerializationUtils.toJsonString(pkValues));
    }

    /**
     * f7监听
     */
    private void addAccountF7SelectListener() {
        BasedataEdit accountBank = (BasedataEdit) this.getControl("accountbank");
        if (EmptyUtil.isNoEmpty(accountBank)) {
            // Before the account F7 opens, its list is limited to the account ids cached by
            // processBaseInfo, so the user can only switch among the accounts the page was opened
            // with.
            accountBank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                IPageCache pageCache = this.getPageCache();
                List<Object> pkValues = SerializationUtils.fromJsonStringToList((String) pageCache.get("accountbank"), Object.class);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkValues)));
            });
        }
    }

    /**
     * 为cardEntry添加hyperlink点击事件
     **/
    private void addCardEntryHyperClickListener() {
        // All three check cards are cast to CardEntry and must exist on the form.
        CardEntry cardEntry = (CardEntry) this.getControl("balanceentry");
        cardEntry.addHyperClickListener(this);
        CardEntry casFiCardEntry = (CardEntry) this.getControl("casfientry");
        casFiCardEntry.addHyperClickListener(this);
        CardEntry inBusinessCardEntry = (CardEntry) this.getControl("inbusinessentry");
        inBusinessCardEntry.addHyperClickListener(this);
    }

    /**
     * showRelaBillForm
     *
     * @param entityName entityName
     **/
    private void showRelaBillForm(String entityName) {
        // Opens the bill list for an in-transit row using the serialized filters cached by the
        // last loadInBusinessCard; if the cache or that bill's entry is missing, nothing opens.
        String checkInfoResult = this.getPageCache().get("checkInfoResult");
        if (EmptyUtil.isNoEmpty(checkInfoResult)) {
            Map<String, List<String>> checkInfoResultMap = JSON.parseObject(checkInfoResult, new TypeReference<Map<String, List<String>>>() {
            });
            List<String> qFilterStringList = checkInfoResultMap.get(entityName);
            if (EmptyUtil.isNoEmpty(qFilterStringList)) {
                // Each cached string is turned back into a QFilter and added to the list's own
                // filters, so the list shows the same bills that were counted.
                List<QFilter> qFilters = qFilterStringList.stream().map(QFilter::fromSerializedString).collect(Collectors.toList());
                IFormView view = this.getView();
                FormShowParameter currentViewForm = view.getFormShowParameter();
                ListShowParameter sp = new ListShowParameter();
                sp.setFormId("bos_list");
                sp.setBillFormId(entityName);
                List<QFilter> filters = sp.getListFilterParameter().getQFilters();
                filters.addAll(qFilters);
                // The list opens in a new main tab under the current app and with this form as
                // parent; the "isTrack" parameter is passed to the opened list.
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                sp.setAppId(currentViewForm.getAppId());
                sp.setParentFormId(currentViewForm.getFormId());
                sp.setCustomParam("isTrack", true);
                view.showForm(sp);
            }
        }
    }

    /**
     * 显示单据列表Form
     *
     * @param entityName entityName
     */
    private void showListFrom(String entityName) {
        // Builds either a report or a list parameter for the target, then opens it in a new main
        // tab with this form as parent and with parameters from createCustomParams.
        IFormView view = this.getView();
        FormShowParameter currentViewForm = view.getFormShowParameter();
        FormShowParameter formShowParameter = createFormShowParameter(entityName);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setAppId(currentViewForm.getAppId());
        formShowParameter.setParentFormId(currentViewForm.getFormId());
        formShowParameter.setCustomParams(createCustomParams(entityName));
        view.showForm(formShowParameter);
    }

    /**
     * 构建CustomParam
     *
     * @param entityName 单据实体名称
     * @return CustomParamMap
     */
    private Map<String, Object> createCustomParams(String entityName) {
        // Builds the parameters the target page reads to preset itself to this account and the
        // selected organisations. The bank-account key and the two origin marks "fromAccountTrade"
        // and "fromAccountAssignCancel" are added for every target after the switch.
        Map<String, Object> customParamMap = new HashMap<>(16);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        Date date = DateUtils.getCurrentDate();
        Set<Long> orgIds = this.getEntrySelectOrgId();
        switch (entityName) {
            case "cas_bankjournalformrpt":
                customParamMap.put("queryorgtype", ORG);
                // The journal report gets the selected organisations as a JSON set, or an empty
                // JSON set when none are selected.
                customParamMap.put(ORG,
                        EmptyUtil.isNoEmpty(orgIds) ? SerializationUtils.toJsonString(orgIds) : SerializationUtils.toJsonString(new HashSet<>(0)));
                // The period id and period type come from one selected organisation, the first
                // element the set iterates, and from the current date; both are null with no
                // selection.
                customParamMap.put("periodId",
                        EmptyUtil.isNoEmpty(orgIds) ? PeriodHelper.getPeriodId(orgIds.iterator().next(), date) : null);
                customParamMap.put("periodtype",
                        EmptyUtil.isNoEmpty(orgIds) ? PeriodHelper.getPeriodTypeId(orgIds.iterator().next()) : null);
                break;
            case "bei_bankbalance":
                customParamMap.put(COMPANY, "");
                customParamMap.put("bizDateRange", "");
                break;
            case "bei_transdetail":
            case "bei_elecreceipt":
                // Both bank-side lists get company 0L instead of an organisation; the bank-balance
                // list gets empty company and date-range values instead.
                customParamMap.put(COMPANY, 0L);
                break;
            case "cas_bankvccheck":
                // The reconciliation page receives organisation ids as a JSON set of strings, not
                // numbers.
                customParamMap.put(ORG, EmptyUtil.isNoEmpty(orgIds) ? SerializationUtils.toJsonString(
                        orgIds.stream().map(orgId -> orgId + "").collect(Collectors.toSet())) : SerializationUtils.toJsonString(new HashSet<>(0)));
                // Passes the id of the "this month" compare type as the business-date filter.
                customParamMap.put("bizdate", CompareTypeEnum.THISMONTH.getId());
                break;
            default:
        }
        // Reads the account's primary key directly, so an account must be set before any
        // drill-down, which hyperLinkClick's row lookup implies.
        customParamMap.put("accountbank", bankAccount.getPkValue());
        // 设置从业务界面联查标记
        customParamMap.put("fromAccountTrade", "1");

        customParamMap.put("fromAccountAssignCancel", "1");

        return customParamMap;
    }

    /**
     * 根据entityName创建ListShowParameter或者ReportShowParameter
     *
     * @param entityName 单据实体名称
     * @return formShowParameter
     */
    private FormShowParameter createFormShowParameter(String entityName) {
        // Only the journal report opens as a report; every other target opens in the generic bill
        // list with its pending-item filters.
        if (StringUtils.equals(entityName, "cas_bankjournalformrpt")) {
            ReportShowParameter formShowParameter = new ReportShowParameter();
            formShowParameter.setFormId(entityName);
            return formShowParameter;
        } else {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bos_list");
            formShowParameter.setBillFormId(entityName);
            setListFromShowQFilters(entityName, formShowParameter);
            return formShowParameter;
        }
    }

    /**
     * 根据entityName设置ListFrom的过滤条件
     *
     * @param entityName 单据实体名称
     * @param formShowParameter formShowParameter
     */
    private void setListFromShowQFilters(String entityName, ListShowParameter formShowParameter) {
        // Adds filters to the list parameter's own filter list, so they combine with any list
        // filters the target already has.
        List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
        this.getModel().getDataEntity(true);
        Date date = DateUtils.getCurrentDate();
        switch (entityName) {
            case "bei_transdetail":
                // Same three-way OR as the transaction-detail count, so the list shows the rows
                // that were counted.
                QFilter transDetailsNotMatchFilter = new QFilter("receredtype", "=", "0");
                transDetailsNotMatchFilter.or(new QFilter("ismatchereceipt", "=", "0"));
                transDetailsNotMatchFilter.or(new QFilter("isdowntobankstate", "=", "0"));
                filters.add(transDetailsNotMatchFilter);
                break;
            case "bei_elecreceipt":
                filters.add(new QFilter("ismatch", "=", "0"));
                break;
            case "bei_bankbalance":
                // Bank balances are limited to dates up to today, formatted by DateUtils.
                filters.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)));
                break;
            default:
        }
    }

    /**
     * 增加分录
     *
     * @param entryKey key
     * @param itemType 事项类型
     * @param itemName 事项名称
     * @param checkResult 检查结果文本
     * @param checkFlag 是否检查标记
     */
    private void addCardEntry(String entryKey, String itemType, String itemName, String checkResult, boolean checkFlag) {
        // Appends one row to the named card through the model's entry collection and sets that
        // card's prefixed type, name, result and flag fields. For an unknown entry key no field is
        // set and the style call gets an empty field key.
        DynamicObjectCollection cardEntities = this.getModel().getEntryEntity(entryKey);
        DynamicObject dynamicObject = cardEntities.addNew();
        String fieldKey = "";
        switch (entryKey) {
            case "inbusinessentry":
                dynamicObject.set("ib_checktype", itemType);
                dynamicObject.set("ib_checkname", itemName);
                dynamicObject.set("ib_checkresult", checkResult);
                dynamicObject.set("ib_checkflag", checkFlag);
                fieldKey = "ib_checkresult";
                break;
            case "balanceentry":
                dynamicObject.set("be_checktype", itemType);
                dynamicObject.set("be_checkname", itemName);
                dynamicObject.set("be_checkresult", checkResult);
                dynamicObject.set("be_checkflag", checkFlag);
                fieldKey = "be_checkresult";
                break;
            case "casfientry":
                dynamicObject.set("cf_checktype", itemType);
                dynamicObject.set("cf_checkname", itemName);
                dynamicObject.set("cf_checkresult", checkResult);
                dynamicObject.set("cf_checkflag", checkFlag);
                fieldKey = "cf_checkresult";
                break;
            default:
        }
        // The new row is the last one, so size() - 1 is its index for the per-row colour.
        this.setControlCssStyle(entryKey, fieldKey, cardEntities.size() - 1, checkFlag);
    }

    /**
     * 设置控件前景色
     *
     * @param entryKey 分录key
     * @param fieldKey 字段key
     * @param index 分录行号（0开始）
     * @param checkFlag 是否检查标记
     */
    private void setControlCssStyle(String entryKey, String fieldKey, int index, boolean checkFlag) {
        // Colours one result field of one card row through the card's custom properties; the "fc"
        // property carries the foreground colour.
        CardEntry cardEntry = (CardEntry) this.getControl(entryKey);
        Map<String, Object> customProMap = new HashMap<>(8);
        Map<String, Object> controlProMap = new HashMap<>(8);
        controlProMap.put("fc", checkFlag ? COLOR_BLUE : COLOR_RED);
        customProMap.put(fieldKey, controlProMap);
        cardEntry.setCustomProperties(entryKey, index, customProMap);
    }

    private boolean beforeCancelAssign() {
        // Runs from beforeClick on the cancel button. It requires an account, reloads all checks
        // so they match the current state, requires a selected organisation, and then requires
        // verifyErrorCheckInfo to return no message. Each failure shows its own notification and
        // returns false.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        if (EmptyUtil.isEmpty(bankAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“银行账户”。",
                    "BankAccountAssignCancelEdit_7", "tmc-am-formplugin", new Object[0]));
            return false;
        }
        // The checks are reloaded before the selection is validated, so even a refused attempt
        // refreshes the cards.
        processAccountCheckInfo();
        Set<Long> selectOrgIds = this.getEntrySelectOrgId();
        if (EmptyUtil.isEmpty(selectOrgIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选“使用组织”。",
                    "BankAccountAssignCancelEdit_3", "tmc-am-formplugin", new Object[0]));
            return false;
        }
        // Uses the freshly loaded rows; any blocking message is shown as one error and stops the
        // click.
        String tipsCheckInfo = verifyErrorCheckInfo();
        if (EmptyUtil.isNoEmpty(tipsCheckInfo)) {
            this.getView().showErrorNotification(tipsCheckInfo);
            return false;
        }
        return true;
    }

    /**
     * 取消分配
     * @return true: 取消分配成功
     */
    private boolean cancelAssign() {
        // Withdraws the account from the selected organisations and records the result, all inside
        // one required transaction. Every error marks the transaction for rollback and is rethrown
        // as KDBizException, so the method returns only true.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bankAccount = dataEntity.getDynamicObject("accountbank");
        // The account is read without a null check; beforeCancelAssign has already required it.
        long accountId = bankAccount.getLong("id");
        Set<Long> selectOrgIds = this.getEntrySelectOrgId();
        Set<Long> dataIdSet = new HashSet<>(8);
        dataIdSet.add(accountId);
        List<CancelAssignResult> cancelAssignResultList = new ArrayList<>(10);
        // TX.required joins the current transaction or starts one, and the handle is closed when
        // the block ends; markRollback below undoes the service call, the inserts and the log
        // writes together.
        try (TXHandle tx = TX.required()) {
            try {
                // The service works on a set of account ids, though only one is sent. An empty
                // result and an unsuccessful first result are both turned into business exceptions
                // carrying the service's error text.
                cancelAssignResultList = BaseDataServiceHelper.cancelAssign("am_accountbank", dataIdSet, selectOrgIds);
                if (CollectionUtils.isEmpty(cancelAssignResultList)) {
                    throw new KDBizException(ResManager.loadKDString("“取消分配”失败。",
                            "BankAccountAssignCancelEdit_5", "tmc-am-formplugin", new Object[0]));
                }
                // Only the first result is read, matching the single account id passed.
                CancelAssignResult cancelAssignResult = cancelAssignResultList.get(0);
                if (!cancelAssignResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("取消分配失败，失败原因：%s。",
                            "BankAccountAssignCancelEdit_6", "tmc-am-formplugin", new Object[]{cancelAssignResult.getErrorMsg()}));
                }
                // 接口调用成功
                Set<Long> unAssignOrgIds = new HashSet<>(8);
                DBRoute dbRoute = new DBRoute("sys");
                String selectSql = "select fuseorgid from t_am_unassign_org_u where faccountid = ?";
                Object[] params = new Object[]{accountId};
                // Loads organisations already recorded as withdrawn for this account from the
                // "sys" route. They are then dropped from the selection so no duplicate rows are
                // inserted, and organisations for which BankAcctHelper.isUse is false are dropped
                // too.
                DataSet resultDataSet = DB.queryDataSet("AccountUnAssignQueryUseOrgIds", dbRoute, selectSql, params);
                resultDataSet.forEach(row -> unAssignOrgIds.add(row.getLong("fuseorgid")));
                resultDataSet.close();
                // 已存在取消分配记录
                selectOrgIds.removeIf(unAssignOrgIds::contains);
                // 本次选择中已不存在分配关系则无需再记录
                selectOrgIds.removeIf(orgId -> !BankAcctHelper.isUse(accountId, orgId));
                // Inserts one row per remaining organisation in one batch, each with a new global
                // id; if the filters left nothing, no insert runs.
                if (EmptyUtil.isNoEmpty(selectOrgIds)) {
                    List<Object[]> paramsList = new ArrayList<>(10);
                    String unAssignUseOrgSql = "insert into t_am_unassign_org_u(fid, faccountid, fuseorgid) values(?,?,?);";
                    selectOrgIds.forEach(orgId -> paramsList.add(new Object[]{DB.genGlobalLongId(), accountId, orgId}));
                    DB.executeBatch(dbRoute, unAssignUseOrgSql, paramsList);
                }
                // 添加银行账户取消分配日志
                addAccountLog(bankAccount, accountId, selectOrgIds);
            } catch (Exception e) {
                // Rollback is marked before logging and rethrowing. Business exceptions keep their
                // message, and any other exception is replaced by the generic failure text so the
                // user never sees a raw technical error.
                tx.markRollback();
                LOGGER.error("取消分配失败。", e);
                LOGGER.info("取消分配失败，账户id：{}，使用组织id集合：{}，接口调用结果：{}",
                        dataIdSet, selectOrgIds, cancelAssignResultList);
                if (e instanceof KDBizException) {
                    throw new KDBizException(e.getMessage());
                }
                throw new KDBizException(ResManager.loadKDString("“取消分配”失败。",
                        "BankAccountAssignCancelEdit_5", "tmc-am-formplugin", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 添加银行账户取消分配日志
     *
     * @param bankAccount 银行账户动态对象
     * @param accountId 银行账户id
     * @param selectOrgIds 已取消分配的使用组织集合
     */
    private void addAccountLog(DynamicObject bankAccount, long accountId, Set<Long> selectOrgIds) {
        // Builds one log model per currency of the account for each organisation cancelled this
        // time, with the cancel-allocation log type and the account name, and writes them in one
        // call.
        List<AcctBankLogModel> acctBankLogModels = new ArrayList<>(16);
        DynamicObjectCollection currencies = bankAccount.getDynamicObjectCollection("currency");
        // An account without a currency collection writes no log, and the cancellation still
        // commits.
        if (currencies == null) {
            LOGGER.error("bank currencies is null::{}", currencies);
            return;
        }
        String accountName = bankAccount.getString("name");
        for (DynamicObject currency : currencies) {
            // "fbasedataid_id" holds the currency's id directly, so the currency object need not
            // be loaded.
            Long currencyId = currency.getLong("fbasedataid_id");
            // With no organisation cancelled this time, that currency adds no log entry.
            Set<Long> orgIds = selectOrgIds;
            if (orgIds.isEmpty()) {
                LOGGER.error("orgIds is null accountId::{}", accountId);
                continue;
            }
            for (long orgId : orgIds) {
                AcctBankLogModel acctBankLogModel = new AcctBankLogModel(orgId, accountId, currencyId,
                        AccountBankLogEnum.ACCOUNT_CALALLOCATION.getValue(), accountName);
                acctBankLogModels.add(acctBankLogModel);
            }
        }
        try {
            // A failure writing the logs is only logged, not rethrown, so it does not roll back
            // the cancellation.
            AcctBankLogHelper.getInstance().addAcctBankLog(acctBankLogModels, false);
        } catch (Exception e) {
            LOGGER.error("添加银行账户取消分配日记异常:", e);
        }
    }
}
