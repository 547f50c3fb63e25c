/*
 * Form plugin for a bank-account change application bill. Field edits copy sub-entry rows from the
 * stored account record into the net-bank grant, signet and virtual panels, add change-field rows
 * for the chosen business matters, and fill a SWIFT code on proxy rows. Before an F7 lookup opens,
 * it narrows the selectable accounts and currencies using the accounts in entryentity2 and the
 * pending changes in entryentity. On new data it seeds each panel per account, drops rows left
 * empty, and loads proxy-inquiry accounts into proxyentry. Deleting a proxy row is held back until
 * a confirm dialog re-invokes the operation with a flag option.
 */
package kd.tmc.am.formplugin.changeapply.estatetopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Registers itself in registerListener as the F7 listener for five basedata fields, so the keys
 * there must match the cases in beforeF7Select or a lookup opens unfiltered.
 */
public class ChangeApplyExtEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Used both as the operation key and as the confirm-callback id, which lets confirmCallBack
     * recognise the dialog opened in beforeDoOperation.
     */
    private static final String DELETEPROXYENTRY = "deleteproxyentry";
    /**
     * Option variable set only after the user confirms; its presence lets the re-invoked deletion
     * pass beforeDoOperation instead of reopening the dialog.
     */
    private static final String AFTER_CONFIRM = "after_confirm";
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key=e.getProperty().getName();
        switch (key){
            case "businessmatters":
                setEntityEntry();
                break;
            case "netbankaccount":
                dealPanelBankAccount("netbankgrantentity","netbankaccount");
                break;
            case "signetbankaccount":
                dealPanelBankAccount("entrysignetentity","signetbankaccount");
                break;
            case "virtualbankaccount":
                dealPanelBankAccount("virtualentity","virtualbankaccount");
                break;
            // The row comes from proxyentry's current row index, not from the change set, so the
            // edited row is taken to be the focused one.
            case "p_bankaccount":
                int rowIndex = this.getModel().getEntryCurrentRowIndex("proxyentry");
                DynamicObject account = (DynamicObject) this.getModel().getValue("p_bankaccount", rowIndex);
                // Looks up the account's bank in bd_finorginfo only to copy its swift_code onto
                // the same proxy row; a cleared account or an unknown bank clears it.
                DynamicObject bank = account == null ? null : QueryServiceHelper.queryOne("bd_finorginfo","swift_code",new QFilter[]{new QFilter("id", "=", account.getLong("bank_id"))});
                this.getModel().setValue("swift_code",bank == null ? null : bank.getString("swift_code") ,rowIndex);
                break;
            case "signetnumber":
                // Only the first change in the set is read, with its own row index, and handed to
                // the helper together with the model.
                Object propValue = e.getChangeSet()[0].getNewValue();
                int signetRowIndex = e.getChangeSet()[0].getRowIndex();
                InventoryGoodsAssociateHelper.signetNumberChanged(this.getModel(), propValue, signetRowIndex);
                break;
        }
    }

    /**
     * Expands one selected account into a panel: the first sub-entry of that account's stored
     * record fills the current row and each further sub-entry gets a new row. Example: an account
     * with three netbankgrantentity items picked on row 0 fills row 0 from item 1 and appends two
     * rows for items 2 and 3. Clearing the account empties the current row's copied fields.
     */
    public void dealPanelBankAccount(String entityName,String bankAcctName){
        int row = this.getModel().getEntryCurrentRowIndex(entityName);
        Object bankAccountOb = this.getModel().getValue(bankAcctName, row);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
        if(EmptyUtil.isNoEmpty(entryEntity) && EmptyUtil.isNoEmpty(bankAccountOb)){
            DynamicObject bankAcctDo = (DynamicObject) bankAccountOb;
            DynamicObject curRowEntity = this.getModel().getEntryRowEntity(entityName,row);
            // The current row's seq is kept so the duplicate scan below skips the row being
            // edited.
            int curSeq = curRowEntity.getInt("seq");
            for (DynamicObject entry:entryEntity){
                int entrySeq = entry.getInt("seq");
                DynamicObject entryBankAcct = entry.getDynamicObject(bankAcctName);
                // If another row already holds the same account, the method returns without
                // copying, so each account is expanded at most once per panel and the current row
                // keeps only the account.
                if(EmptyUtil.isNoEmpty(entryBankAcct) && entryBankAcct.getPkValue().equals(bankAcctDo.getPkValue()) && curSeq != entrySeq){
                    return;
                }
            }
        }

        if(EmptyUtil.isNoEmpty(bankAccountOb)){
            DynamicObject bankAcctDo = (DynamicObject) bankAccountOb;
            // The whole am_accountbank record is loaded because the panel's entry collection,
            // named like the panel, is read from it.
            DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle(bankAcctDo.getPkValue(), "am_accountbank");
            if(EmptyUtil.isNoEmpty(bankAccount)){
                DynamicObjectCollection origEntityData = bankAccount.getDynamicObjectCollection(entityName);
                if(EmptyUtil.isNoEmpty(origEntityData)){
                    // The counter marks the first item, which reuses the current row instead of
                    // creating one.
                    int count = 1;
                    for (DynamicObject item:origEntityData){
                        if(count != 1){
                            int newEntryRow = this.getModel().createNewEntryRow(entityName);
                            this.getModel().setEntryCurrentRowIndex(entityName,newEntryRow);
                            // beginInit/endInit wrap the setValue so no property-changed event
                            // fires for the new row, which would otherwise run this method again
                            // for the same account.
                            this.getModel().beginInit();
                            this.getModel().setValue(bankAcctName,bankAcctDo,newEntryRow);
                            this.getModel().endInit();
                            // Moves the target row so the copy below writes into the newly created
                            // row.
                            row = newEntryRow;
                        }
                        if("netbankgrantentity".equals(entityName)){
                            setNetBankGrantEntity(item,row);
                        }else if("entrysignetentity".equals(entityName)){
                            setSignetEntity(item,row);
                        }else if("virtualentity".equals(entityName)){
                            setVirtualEntity(item,row);
                        }
                        count++;
                    }
                }
            }
        }else {
            // Only the fields of the current row are emptied; rows appended earlier for the same
            // account are left in place.
            if("netbankgrantentity".equals(entityName)){
                clearNetBankGrantEntity(row);
            }else if("entrysignetentity".equals(entityName)){
                clearSignetEntity(row);
            }else if("virtualentity".equals(entityName)){
                clearVirtualEntity(row);
            }
        }
    }

    /**
     * Copies the virtual-account fields and stores the source entry id in virtualsrcentryid, tying
     * the row to the entry it came from; the account cell is then refreshed for that row.
     */
    protected void setVirtualEntity(DynamicObject item, int row){
        this.getModel().setValue("virtualaccount", item.get("virtualaccount"), row);
        this.getModel().setValue("openbank", item.get("openbank"), row);
        this.getModel().setValue("remark", item.get("remark"), row);
        this.getModel().setValue("virtualsrcentryid", item.get("id"), row);
        this.getView().updateView("virtualbankaccount",row);
    }

    /**
     * Copies the grant fields from the stored entry, records its id in netsrcentryid and refreshes
     * the account cell of the row.
     */
    protected void setNetBankGrantEntity(DynamicObject item, int row) {
        this.getModel().setValue("netgrant", item.get("netgrant"), row);
        this.getModel().setValue("operator", item.get("operator"), row);
        this.getModel().setValue("goods", item.get("goods"), row);
        this.getModel().setValue("netgrantcur", item.get("netgrantcur"), row);
        this.getModel().setValue("approvedamount", item.get("approvedamount"), row);
        this.getModel().setValue("netsrcentryid", item.get("id"), row);
        this.getView().updateView("netbankaccount",row);
    }

    /**
     * Empties the grant fields and the source id of one row; unlike the setters it refreshes no
     * view cell.
     */
    protected void clearNetBankGrantEntity(int row){
        this.getModel().setValue("netgrant",  null, row);
        this.getModel().setValue("operator", null, row);
        this.getModel().setValue("goods", null, row);
        this.getModel().setValue("netgrantcur", null, row);
        this.getModel().setValue("approvedamount", null, row);
        this.getModel().setValue("netsrcentryid",  null, row);
    }

    /**
     * Empties the signet fields and source id of one row.
     */
    protected void clearSignetEntity(int row){
        this.getModel().setValue("signetnumber",  null, row);
        this.getModel().setValue("signettype", null, row);
        this.getModel().setValue("signetname", null, row);
        this.getModel().setValue("signetsrcentryid", null, row);
        this.getModel().setValue("signetkeeper",  null, row);
    }

    /**
     * Empties the virtual-account fields and source id of one row.
     */
    protected void clearVirtualEntity(int row){
        this.getModel().setValue("virtualaccount",  null, row);
        this.getModel().setValue("openbank", null, row);
        this.getModel().setValue("remark", null, row);
        this.getModel().setValue("virtualsrcentryid", null, row);
    }

    /**
     * Copies the signet fields and the source entry id into signetsrcentryid, then refreshes the
     * signet account cell.
     */
    protected void setSignetEntity(DynamicObject item, int row) {
        this.getModel().setValue("signetnumber", item.get("signetnumber"), row);
        this.getModel().setValue("signettype", item.get("signettype"), row);
        this.getModel().setValue("signetname", item.get("signetname"), row);
        this.getModel().setValue("signetsrcentryid", item.get("id"), row);
        this.getModel().setValue("signetkeeper", item.get("signetkeeper"), row);
        this.getView().updateView("signetbankaccount",row);
    }

    /**
     * Adds one entryentity row per field named by the selected business matters. Each matter's
     * changefield is split on commas, blanks are dropped and the results are merged into a set.
     * Example: matters "bank,,currency" and "currency,remark" give {bank, currency, remark}; with
     * currency already present and an account whose finorgtype is not "1", rows are added for bank
     * and remark. Rows are only ever added, never removed when a matter is deselected.
     */
    public void setEntityEntry(){
        Set<String> propertySet = new HashSet<>(10);
        List<Long> businessMattersIdList = new ArrayList<>(10);
        DynamicObjectCollection businessMatters = (DynamicObjectCollection) this.getModel().getValue("businessmatters");
        if(EmptyUtil.isNoEmpty(businessMatters)){
            for(DynamicObject item:businessMatters){
                // Each item of the multi-select field wraps the chosen base data under
                // fbasedataid, whose id is collected.
                businessMattersIdList.add(item.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        if(EmptyUtil.isNoEmpty(businessMattersIdList)){
            DynamicObject[] businessMattersDc = BusinessDataServiceHelper.load(businessMattersIdList.toArray(), EntityMetadataCache.getDataEntityType("am_businessmatters"));
            if(EmptyUtil.isNoEmpty(businessMattersDc)){
                for(DynamicObject item:businessMattersDc){
                    String selectedProperty = item.getString("changefield");
                    String[] split = selectedProperty.split(",");
                    List<String> collect = Arrays.stream(split).filter(o -> EmptyUtil.isNoEmpty(o)).collect(Collectors.toList());
                    propertySet.addAll(collect);
                }
            }
        }

        if(EmptyUtil.isNoEmpty(propertySet)){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Field names already present in entryentity, used to avoid adding the same field
            // twice.
            Set<String> existChangeFields = entryEntity.stream().map(o -> {
                String eChangeField = o.getString("e_changefield");
                return eChangeField;
            }).collect(Collectors.toSet());

            DynamicObject accountBank = (DynamicObject)this.getModel().getDataEntity(true).getDynamicObject("accountbank");
            Set<String> hideFields = new HashSet<>(32);
            // When the header account's finorgtype is "1" the longer list applies, hiding
            // bank-interface, currency and bank fields in addition to the common ones.
            if(accountBank!=null && "1".equals(accountBank.getString("finorgtype"))) {
                hideFields.addAll(Arrays.asList("sourcedata", "modifier", "netbank", "number", "scorg", "sourcebillid",
                        "authquerpt", "acctstatus", "status", "modifytime", "financialchapter",
                        "ismulcurrency", "createtime", "creator", "inneracct", "org", "bankaccountnumber",
                        "closereason", "bitindex", "srcindex", "finorgtype", "commonseal", "legalperson",
                        "isopenbank","bankfunc","currencyname","issetbankinterface","noopenbeireason","defaultcurrency","currency","bankinterface","enable","bank","noopenlinereason"));
            }else {
                hideFields.addAll(Arrays.asList("sourcedata", "modifier", "netbank", "number", "scorg", "sourcebillid",
                        "authquerpt", "acctstatus", "status", "modifytime", "financialchapter",
                        "ismulcurrency", "createtime", "creator", "inneracct", "org", "bankaccountnumber",
                        "closereason", "bitindex", "srcindex", "finorgtype", "commonseal", "legalperson"));
            }
            for(String item:propertySet){
                // A field gets a row only if it is neither already listed nor in the hidden set.
                if(!existChangeFields.contains(item) && !hideFields.contains(item)){
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setEntryCurrentRowIndex("entryentity",newEntryRow);
                    this.getModel().setValue("e_changefield",item,newEntryRow);
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit netBankAccount = this.getControl("netbankaccount");
        netBankAccount.addBeforeF7SelectListener(this);
        BasedataEdit signetBankAccount = this.getControl("signetbankaccount");
        signetBankAccount.addBeforeF7SelectListener(this);
        BasedataEdit virtualBankAccount = this.getControl("virtualbankaccount");
        virtualBankAccount.addBeforeF7SelectListener(this);
        BasedataEdit p_bankaccount = this.getControl("p_bankaccount");
        p_bankaccount.addBeforeF7SelectListener(this);
        BasedataEdit p_currency = this.getControl("p_currency");
        p_currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "netbankaccount":
                setBeforeF7(e,"netbankgrantentity","netbankaccount");
                break;
            case "signetbankaccount":
                setBeforeF7(e,"entrysignetentity","signetbankaccount");
                break;
            case "virtualbankaccount":
                setBeforeF7(e,"virtualentity","virtualbankaccount");
                break;
            case "p_bankaccount":
                setBankAccountBeforeF7(e);
                break;
            case "p_currency":
                setCurrencyBeforeF7(e);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the currency list for a proxy row and cancels the lookup when p_bankaccount is not
     * yet filled. With a pending "currency" change in entryentity, the allowed set is exactly its
     * after-change currencies. Otherwise it starts from the account's currencies, removes those
     * already used by proxy rows with the same account, then adds back the value read from
     * p_currency. Example: account currencies {A,B,C}, rows using A and B with this account,
     * current value B gives {C} and then {B,C}.
     */
    private void setCurrencyBeforeF7(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        int index = getModel().getEntryCurrentRowIndex("proxyentry");
        DynamicObject curRowEntity = getModel().getEntryRowEntity("proxyentry",index);

        // checkMustInput is called with p_bankaccount as the one required field; a false result
        // cancels the lookup before the account is read.
        boolean notNull = TmcViewInputHelper.checkMustInput(getView(), this.getModel(), false, "p_bankaccount");
        if (!notNull) {
            e.setCancel(true);
            return;
        }

        DynamicObjectCollection changeEntry = getModel().getEntryEntity("entryentity");
        DynamicObject changeCurrencyRow = changeEntry.stream()
                .filter(s -> "currency".equals(s.getString("e_changefield")))
                .findFirst().orElse(null);
        Set<Long> currencyIDs;
        if (EmptyUtil.isNoEmpty(changeCurrencyRow)) {
            // After-change currencies are read through fbasedataid.id, since e_currency is a
            // multi-select collection.
            currencyIDs = changeCurrencyRow.getDynamicObjectCollection("e_currency")
                    .stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
        } else {
            DynamicObject bankAccout = curRowEntity.getDynamicObject("p_bankaccount");
            Long accountId = bankAccout.getLong("id");
            DynamicObjectCollection currencyCol = bankAccout.getDynamicObjectCollection("currency");
            currencyIDs = currencyCol.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            List<Long> selectedCurrencys = getModel().getEntryEntity("proxyentry")
                    .stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("p_bankaccount"))
                            && accountId.equals(s.getDynamicObject("p_bankaccount").getLong("id"))
                            && EmptyUtil.isNoEmpty(s.getDynamicObject("p_currency")))
                    .map(s -> s.getDynamicObject("p_currency").getLong("id")).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(selectedCurrencys)) {
                selectedCurrencys.forEach(currencyIDs::remove);
            }
            // p_currency is read without a row index; if filled, its id is added back so the
            // current choice stays selectable.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("p_currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                currencyIDs.add(currency.getLong("id"));
            }
        }
        // An empty set still builds an "in" filter, replacing any earlier list filter.
        QFilter currencyQFilter = new QFilter("id", "in", currencyIDs);
        showParameter.getListFilterParameter().setFilter(currencyQFilter);

    }

    /**
     * Builds the account list for a proxy row from the accounts in entryentity2. Pending changes
     * in entryentity are first reduced to two values of "nochange", "true" or "false" for
     * issetbankinterface and for whether bebankfunc contains proxyinquiry, plus the set of changed
     * currencies. An account is offered when the four-clause test mixes stored and pending values
     * favourably, then the set is narrowed by currency.
     */
    private void setBankAccountBeforeF7(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection changeEntry = getModel().getEntryEntity("entryentity");
        String isSetBankInterfaceChangedValue = "nochange";
        String beBankFuncChangeValueContanisPi = "nochange";
        Set<Long> changedCurrencyIds  = new HashSet<>(8);
        for(DynamicObject changeRow : changeEntry) {
            String changeFiled = changeRow.getString("e_changefield");
            if(EmptyUtil.isEmpty(changeFiled))continue;
            String changeValue = changeRow.getString("e_afterchange");
            switch (changeFiled){
               case "issetbankinterface":
                   if(EmptyUtil.isNoEmpty(changeValue)) {
                       if("true".equals(changeValue)){
                           isSetBankInterfaceChangedValue = "true";
                       }else {
                           isSetBankInterfaceChangedValue = "false";
                       }
                   }
                   break;
               case "bebankfunc":
                   if(EmptyUtil.isNoEmpty(changeValue)) {
                       // A substring test: any after-change value containing proxyinquiry counts
                       // as true.
                       if(changeValue.contains("proxyinquiry")){
                           beBankFuncChangeValueContanisPi = "true";
                       }else {
                           beBankFuncChangeValueContanisPi = "false";
                       }
                   }
                   break;
               case "currency":
                   // If several currency change rows exist, the last non-empty one wins.
                   DynamicObjectCollection e_currency = changeRow.getDynamicObjectCollection("e_currency");
                   if (EmptyUtil.isNoEmpty(e_currency)) {
                       changedCurrencyIds = e_currency.stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
                   }
               default:
                   break;
           }
        }

        DynamicObjectCollection AccountEntry = this.getModel().getEntryEntity("entryentity2");
        Set<Long> accountIds = new HashSet<>(10);
        for (DynamicObject row:AccountEntry) {
            DynamicObject bankAcct = row.getDynamicObject("e_accountbank");
            if(EmptyUtil.isNoEmpty(bankAcct)){
                Long accountId = bankAcct.getLong("id");
                boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
                String beBankFunc = bankAcct.getString("bebankfunc");
                boolean beBankFuncContainsPi = beBankFunc != null && beBankFunc.contains("proxyinquiry");
                boolean checkProxyAccount = isSetBankInterface && beBankFuncContainsPi;
                // Example: stored interface true, stored bebankfunc lacking proxyinquiry, and a
                // change row setting bebankfunc to include it leave the first, second and fourth
                // clauses false and the third true, so the account is offered.
                boolean needProxyInfo = (checkProxyAccount && !"false".equals(isSetBankInterfaceChangedValue) && !"false".equals(beBankFuncChangeValueContanisPi))
                        || ("true".equals(isSetBankInterfaceChangedValue) && "true".equals(beBankFuncChangeValueContanisPi))
                        || (isSetBankInterface && !"false".equals(isSetBankInterfaceChangedValue) && "true".equals(beBankFuncChangeValueContanisPi))
                        || ("true".equals(isSetBankInterfaceChangedValue)  && beBankFuncContainsPi && !"false".equals(beBankFuncChangeValueContanisPi));
                if(needProxyInfo){
                    accountIds.add(accountId);
                }
            }
        }

        // The currency narrowing below runs only when p_currency has a value.
        DynamicObject thisCurrency = (DynamicObject) this.getModel().getValue("p_currency");
        if (EmptyUtil.isNoEmpty(thisCurrency)) {
            Long thisCurrencyId = thisCurrency.getLong("id");
            if (EmptyUtil.isNoEmpty(accountIds)) {
                if (EmptyUtil.isNoEmpty(changedCurrencyIds)) {
                    if (!changedCurrencyIds.contains(thisCurrencyId)) {
                        // With a pending currency change that drops the chosen currency, no
                        // account qualifies and the filter becomes an empty "in" list.
                        accountIds.clear();
                    } else {
                        removeCurrencyEqualsAccountIds(thisCurrencyId, accountIds);
                    }
                } else {
                    // Without a currency change, accounts already paired with this currency are
                    // removed, then so are accounts whose stored currency list lacks it or is
                    // empty.
                    removeCurrencyEqualsAccountIds(thisCurrencyId, accountIds);
                    Set<Long> noContainsAccountids = AccountEntry.stream().filter(s -> {
                        DynamicObject account = s.getDynamicObject("e_accountbank");
                        if (EmptyUtil.isNoEmpty(account)) {
                            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
                            if (EmptyUtil.isNoEmpty(currencys)) {
                                Set<Long> collect = currencys.stream().map(c -> c.getLong("fbasedataid.id")).collect(Collectors.toSet());
                                return !collect.contains(thisCurrencyId);
                            } else {
                                return true;
                            }
                        } else {
                            // Rows with no account are excluded here so the map below never reads
                            // a missing e_accountbank.
                            return false;
                        }
                    }).map(s -> s.getDynamicObject("e_accountbank").getLong("id"))
                            .collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(noContainsAccountids)) {
                        accountIds.removeAll(noContainsAccountids);
                    }
                }
            }
        }
        QFilter accountQFilter = new QFilter("id", "in", accountIds);
        showParameter.getListFilterParameter().setFilter(accountQFilter);

    }

    /**
     * Removes from accountIds every account that some proxyentry row already pairs with the given
     * currency; the row being edited counts too, and rows missing either value are ignored.
     */
    private void removeCurrencyEqualsAccountIds(Long thisCurrencyId, Set<Long> accountIds) {
        Set<Long> currencyEqualsAccountIds = getModel().getEntryEntity("proxyentry").stream()
                .filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("p_currency"))
                        && EmptyUtil.isNoEmpty(s.getDynamicObject("p_bankaccount"))
                        && thisCurrencyId.equals(s.getDynamicObject("p_currency").getLong("id")))
                .map(s -> s.getDynamicObject("p_bankaccount").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(currencyEqualsAccountIds)) {
            accountIds.removeAll(currencyEqualsAccountIds);
        }
    }

    /**
     * Limits the panel account lookup to the accounts in entryentity2; for the virtual panel only
     * accounts of FINCOMP type keep their id and the rest map to 0L. The filter is appended to the
     * lookup's existing QFilters, and nothing is added when entryentity2 is empty.
     */
    public void setBeforeF7(BeforeF7SelectEvent e,String entityName,String propertyName){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
        if(entryEntity!=null && entryEntity.size()>0){
            Set<Object> canSelectAcctId = entryEntity.stream().map(o -> {
                DynamicObject accountBank;
                if(o!=null&&(accountBank=o.getDynamicObject("e_accountbank"))!=null) {
                    if("virtualbankaccount".equals(propertyName)){
                        if (FinOrgTypeEnum.FINCOMP.getValue().equals(accountBank.getString("finorgtype"))) {
                            return accountBank.getPkValue();
                        } else {
                            return 0L;
                        }
                    }
                    return accountBank.getPkValue();
                }
                else {return 0L;}
            } ).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", canSelectAcctId);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
        boolean exsitFinComp=false;
        for(DynamicObject entry : entryEntity){
            DynamicObject accountBank = entry.getDynamicObject("e_accountbank");
            String finOrgType = accountBank.getString("finorgtype");
            if(FinOrgTypeEnum.FINCOMP.getValue().equals(finOrgType)){
                exsitFinComp=true;
            }
        }
        this.getView().setVisible(exsitFinComp,"tab_virtual");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
        DynamicObjectCollection netBankGrantEntity = this.getModel().getEntryEntity("netbankgrantentity");
        netBankGrantEntity.clear();
        DynamicObjectCollection signetEntry = this.getModel().getEntryEntity("entrysignetentity");
        signetEntry.clear();
        DynamicObjectCollection virtualEntry = this.getModel().getEntryEntity("virtualentity");
        virtualEntry.clear();
        // Account ids gathered here feed the proxy-inquiry query below.
        Set<Long> accountIds = new HashSet<Long>(entryEntity.size());
        for(DynamicObject entry : entryEntity){
            DynamicObject dynamicObject = entry.getDynamicObject("e_accountbank");
            accountIds.add(dynamicObject.getLong("id"));

            int newEntryRow = this.getModel().createNewEntryRow("netbankgrantentity");
            this.getModel().setEntryCurrentRowIndex("netbankgrantentity",newEntryRow);
            this.getModel().beginInit();
            this.getModel().setValue("netbankaccount", dynamicObject, newEntryRow);
            this.getModel().endInit();

            dealPanelBankAccount("netbankgrantentity","netbankaccount");

            int signetEntryRow = this.getModel().createNewEntryRow("entrysignetentity");
            this.getModel().setEntryCurrentRowIndex("entrysignetentity",signetEntryRow);
            this.getModel().beginInit();
            this.getModel().setValue("signetbankaccount", dynamicObject, signetEntryRow);
            this.getModel().endInit();
            dealPanelBankAccount("entrysignetentity","signetbankaccount");

            int virtualEntryRow = this.getModel().createNewEntryRow("virtualentity");
            this.getModel().setEntryCurrentRowIndex("virtualentity",virtualEntryRow);
            this.getModel().beginInit();
            this.getModel().setValue("virtualbankaccount", dynamicObject, virtualEntryRow);
            this.getModel().endInit();
            dealPanelBankAccount("virtualentity","virtualbankaccount");

        }

        // Each panel is pruned by its own key field, netgrant, signettype or virtualaccount.
        netBankGrantEntity.removeIf(o -> EmptyUtil.isEmpty(o.getString("netgrant")));
        signetEntry.removeIf(o -> EmptyUtil.isEmpty(o.getString("signettype")));
        virtualEntry.removeIf(o -> EmptyUtil.isEmpty(o.getString("virtualaccount")));
        // 加载已启用的代理查询账户
        QFilter qFilter = new QFilter("bankacct", "in", accountIds);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection proxyInquiryAccounts = QueryServiceHelper.query("am_proxyinquiryaccount",
                "bankacct.id bankacct,currency.id currency,proxyinquiryaccount,payaccount,swift_code",
                new QFilter[] { qFilter });
        if (EmptyUtil.isNoEmpty(proxyInquiryAccounts)) {
            // Field order declared here must match the value order in each addRow, since rows are
            // positional.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("p_bankaccount", new Object[0]).addField("p_currency", new Object[0])
                    .addField("p_queryaccount", new Object[0]).addField("p_payaccount", new Object[0])
                    .addField("swift_code", new Object[0]);
            for (DynamicObject proxyInquiryAccount : proxyInquiryAccounts) {
                vs.addRow(new Object[] { proxyInquiryAccount.getLong("bankacct"),
                        proxyInquiryAccount.getLong("currency"),
                        proxyInquiryAccount.getString("proxyinquiryaccount"),
                        proxyInquiryAccount.getString("payaccount"),
                        proxyInquiryAccount.getString("swift_code") });
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            // The flag read from isDataLoaded is handed back to setDataChanged after the batch
            // insert, inside the init block.
            boolean isDataChange = model.isDataLoaded();
            model.batchCreateNewEntryRow("proxyentry", vs);
            model.setDataChanged(isDataChange);
            model.endInit();
            // The batch insert runs inside beginInit, so the entry grid is refreshed explicitly.
            this.getView().updateView("proxyentry");
        }

    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if(DELETEPROXYENTRY.equals(operateKey)){
            //删除前需要先确认
            if(!op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {
                args.setCancel(true);
                String message = ResManager.loadKDString("变更申请中删行操作表示申请删除该行记录，请确认是否需要删除这条记录。","XKAM-C-240617", "tmc-am-formplugin");
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(DELETEPROXYENTRY, this));
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if(DELETEPROXYENTRY.equals(callBackId)){
            if(MessageBoxResult.Yes.equals(e.getResult())){
                OperateOption option = OperateOption.create();
                option.setVariableValue(AFTER_CONFIRM,"1");
                this.getView().invokeOperation("deleteproxyentry",option);
            }
        }
    }
}
