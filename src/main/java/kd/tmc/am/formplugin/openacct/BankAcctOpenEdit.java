/*
 * Drives the bank-account opening bill form. It narrows F7 pickers, fills defaults on create and
 * copy, and sets field visibility, enablement and mandatory flags from bill status and the SCENE
 * show parameter. registerListener wires the listeners once, then afterCreateNewData or
 * afterCopyData and afterBindData adjust each loaded bill. propertyChanged reacts to edits and
 * keeps muiticurrency, defaultcurrency, managecurrency and the proxyentry currencies consistent.
 * initBankVersionBox fetches the bank login list and caches it as JSON under page-cache key
 * "EBGetLoginListResult". initBankAcctTypes reads only that cache, so it has something to show
 * only after initBankVersionBox has run.
 */
package kd.tmc.am.formplugin.openacct;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.errorcode.ErrorCodeUtils;
import kd.tmc.am.common.exception.AmException;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.service.servicehlper.BankServiceHelper;

//开户方案
public class BankAcctOpenEdit extends AbstractBillPlugIn {
    /**
     * Basic-info fields that afterBindData hides and locks in most states. In AUDIT or REVIEW
     * status they are made visible and their enablement is left alone. In HANDLE status opened
     * with SCENE "AUDITFLOW" they are shown and made editable.
     */
    private static String [] FEILDS = {"bankaccountnumber", "acctname", "englishname", "opendate", "shortnumber", "comment","fs_manageinfo","name"};
    /**
     * Application fields that afterBindData leaves editable only while billstatus is SAVE; in
     * every other status they are locked.
     */
    private static String [] REVFEILDS = {"company", "openorg","finorgtype", "bank", "muiticurrency", "defaultcurrency", "acctstyle", "accttype", "acctproperty", "reason", "applytime","applier"};
    /**
     * Bank-enterprise controls that afterBindData shows together with panel fs_bankinfo. This
     * happens only when finorgtype is BANK or FINCOMP and the bill is in SAVE or SUBMIT status.
     */
    private static String [] FS_BANKINFO = {"bebankfunc", "bankinterface", "isopenbank", "bankfunc","fs_bankinfo","nooperbeireason","noopenlinereason"};

    /**
     * Adds nothing to the base initialisation; all listener wiring happens in registerListener.
     */
    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Attaches every F7 listener once per form instance. The shared currency, bank, strategy,
     * proxy and master-account filters come from initControlEvi, followed by the bank close
     * callback, the openorg range reset and the leaf-only account-property filter.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
        BasedataEdit bank = (BasedataEdit)this.getControl("bank");
        bank.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // finorgtype is read when the picker opens. A null value becomes the text "null",
                // which matches no type.
                String finOrgType = Objects.toString(BankAcctOpenEdit.this.getModel().getValue("finorgtype"));
                // Routes the picker's close event to closedCallBack under action id "resin".
                // closedCallBack turns the returned rows or JSON array into the bank value.
                beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(BankAcctOpenEdit.this, "resin"));
                // Only BANK-type financial orgs pass the custom param "resin" = TRUE to the
                // picker; other types open it without that flag.
                if (finOrgType.equals(FinOrgTypeEnum.BANK.getValue())){
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("resin", Boolean.TRUE);
                }
            }
        });
        // The openorg listener is attached only when both the entity property and the view control
        // exist, so bills without openorg skip it.
        if (this.getModel().getProperty("openorg") != null && this.getView().getControl("openorg") != null){
            final BasedataEdit openorg = (BasedataEdit)this.getControl("openorg");
            if (openorg != null){
                openorg.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // Clears the picker's "range" custom param before the org list opens.
                    showParameter.setCustomParam("range", null);
                });
            }
        }
        this.innitAcctPurpose();
    }

    /**
     * Builds an id-in filter from the currencies chosen in muiticurrency, so dependent pickers
     * offer only those currencies. With nothing chosen, the id set is empty.
     */
    private QFilter getCurrencyQFilter() {
        DynamicObjectCollection currencyCol = (DynamicObjectCollection)this.getModel().getValue("muiticurrency");
        Set<Long> currencyIDs = new HashSet();
        Iterator iterator = currencyCol.iterator();

        while(iterator.hasNext()) {
            DynamicObject prop = (DynamicObject)iterator.next();
            // Each multi-select row wraps the real currency in fbasedataid, and that object's
            // primary key is the currency id added to the set.
            currencyIDs.add((Long)((DataEntityBase)prop.get("fbasedataid")).getPkValue());
        }

        return new QFilter("id", "in", currencyIDs);
    }

    /**
     * Limits the acctproperty picker to leaf nodes (isleaf = 1) when the company's app parameter
     * isselectend is true. Because this runs inside registerListener, it uses the company present
     * when the form is built. Without a company, or with the parameter off, no listener is added.
     */
    private void innitAcctPurpose() {
        DynamicObject bankAcct = (DynamicObject)this.getModel().getDataEntity();
        DynamicObject company = bankAcct.getDynamicObject("company");
        BasedataEdit accProp = (BasedataEdit)this.getControl("acctproperty");
        if (EmptyUtil.isEmpty(company)) {
            return;
        }

        boolean isShowEnd = AmParameterHelper.getAppBoolParameter(company.getLong("id"), "isselectend");
        if (!isShowEnd) {
            return;
        }
        accProp.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("isleaf", "=", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Seeds a new bill. applier is always the current user, while manager is set only when empty.
     * defaultcurrency starts hidden until currencyChange decides, and openorg is derived from the
     * company's accounting org.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel)this.getModel();
        DynamicObject bankAcct = (DynamicObject)model.getDataEntity();
        Long currentUser = Long.valueOf(RequestContext.get().getUserId());
        model.setValue("applier", currentUser);
        if (model.getValue("manager") == null) {
            model.setValue("manager", currentUser);
        }

        this.getView().setVisible(false, new String[]{"defaultcurrency"});
        DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("muiticurrency");
        // Preset currencies go through currencyChange, so defaultcurrency and managecurrency
        // follow the first one and visibility matches the count.
        if (null !=currencys && currencys.size() > 0) {
            this.currencyChange(currencys);
        }
        DynamicObject company = bankAcct.getDynamicObject("company");
        // openorg is handled only when the entity has that property. An empty accounting-org
        // lookup leaves openorg unchanged, but companyChange still clears mulstrategy.
        if (!EmptyUtil.isEmpty(company) && model.getProperty("openorg") != null) {
            DynamicObject accountOrg = TmcOrgDataHelper.getAccountOrgByFundsOrg(company);
            if (!EmptyUtil.isEmpty(accountOrg)) {
                this.getModel().setValue("openorg", accountOrg);
            }
            // openorg is read back from the data entity after setValue, so companyChange receives
            // the value just written.
            this.companyChange(bankAcct.getDynamicObject("openorg"));
        }
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("company");
        // Embeds the bank list for the applying company; afterBindData calls this again after
        // every load.
        this.showDynamicBill(applyOrg);
    }

    /**
     * Opens form am_acctbanklist inside container acctbanklistflex and passes the company primary
     * key as custom param companyid. When no company is set, 0L is passed instead.
     */
    private void showDynamicBill(DynamicObject applyOrg) {
        Object id = 0L;
        if (applyOrg != null) {
            id = applyOrg.getPkValue();
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("acctbanklistflex");
        formShowParameter.setFormId("am_acctbanklist");
        formShowParameter.setSendToClient(true);
        formShowParameter.setCustomParam("companyid", id);
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        Long currentUser = Long.valueOf(RequestContext.get().getUserId());
        model.setValue("applier", currentUser);
        if (model.getValue("manager") == null) {
            model.setValue("manager", currentUser);
        }
        this.clearInvalidGoodsAfterCopy();
    }
    /**
     * Delegates row removal for netbankgrantentity (field goods) and entrysignetentity (field
     * signetnumber) to InventoryGoodsAssociateHelper. The boolean flag differs between the two
     * entries and is interpreted by the helper.
     */
    private void clearInvalidGoodsAfterCopy() {
        IDataModel model = this.getModel();
        InventoryGoodsAssociateHelper.removeEntryRowsByEbankFlag(model, "netbankgrantentity", "goods", true);
        InventoryGoodsAssociateHelper.removeEntryRowsByEbankFlag(model, "entrysignetentity", "signetnumber", false);
    }
    @Override
    public void afterBindData(EventObject e) {
        // Runs after each data load and rebuilds UI state from the stored bill. This covers
        // mandatory fields in HANDLE status, electronic-payment combo options, enabled and visible
        // field groups, toolbar buttons, bank-interface options, default-currency visibility, the
        // process-parameter check and the embedded bank list.
        super.afterBindData(e);
        IBillModel model = (IBillModel)this.getModel();
        DynamicObject bankAcct = (DynamicObject)model.getDataEntity();
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // The show status is captured before the show parameter's bill status is forced to AUDIT,
        // so the later EDIT or VIEW check sees the status the form was opened with.
        OperationStatus status = billShowParameter.getStatus();
        billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
        Object billstatus = model.getValue("billstatus");

		//控制基础信息的必填
        if (null != billstatus && BillStatusEnum.HANDLE.getValue().equals(billstatus)) {
            ((DateEdit)this.getControl("opendate")).setMustInput(true);
            ((UserEdit)this.getControl("manager")).setMustInput(true);
            ((TextEdit)this.getControl("bankaccountnumber")).setMustInput(true);
            ((TextEdit)this.getControl("acctname")).setMustInput(true);
            ((ComboEdit)this.getControl("bankinterface")).setMustInput(true);
            ((TextEdit)this.getControl("name")).setMustInput(true);
            // Unboxing requires iselecpayment to hold a non-null Boolean, otherwise a
            // NullPointerException is thrown.
            boolean isElecPayment = (Boolean)model.getValue("iselecpayment");
            //电子支付账户的银企功能仅保留查询、支付、收款
            if (isElecPayment) {
                ComboEdit bankFunc = (ComboEdit)this.getControl("bebankfunc");
                MulComboProp bankFuncProperty = (MulComboProp)bankFunc.getProperty();
                List<ValueMapItem> comboItems = bankFuncProperty.getComboItems();
                // Keeps only QUERY, PAY and RECEIPT from the property's full option list,
                // preserving their order and localized names when turned into ComboItems.
                comboItems = (List)comboItems.stream().filter((item) -> {
                    return BankFuncEnum.QUERY.getValue().equals(item.getValue()) || BankFuncEnum.PAY.getValue().equals(item.getValue()) || BankFuncEnum.RECEIPT.getValue().equals(item.getValue());
                }).collect(Collectors.toList());
                List<ComboItem> bankFuncItems = new ArrayList(comboItems.size());
                Iterator itemIterator = comboItems.iterator();
                while(itemIterator.hasNext()) {
                    ValueMapItem comboItem = (ValueMapItem)itemIterator.next();
                    bankFuncItems.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
                }
                bankFunc.setComboItems(bankFuncItems);
            }
        }
        // SCENE is a custom show parameter. Only the value "AUDITFLOW" together with HANDLE status
        // makes FEILDS visible and editable below.
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        if (BillStatusEnum.SAVE.getValue().equals(billstatus)) {
            this.getView().setEnable(true, REVFEILDS);
        } else {
            this.getView().setEnable(false, REVFEILDS);
        }

        // Example: SUBMIT status hides and locks FEILDS. HANDLE status with SCENE "AUDITFLOW"
        // shows and unlocks them and fills an empty manager. AUDIT or REVIEW status only makes
        // them visible.
        if (!BillStatusEnum.AUDIT.getValue().equals(billstatus) && !BillStatusEnum.REVIEW.getValue().equals(billstatus)) {
            if (scene == null || !scene.equals("AUDITFLOW") || !BillStatusEnum.HANDLE.getValue().equals(billstatus)) {
                this.getView().setVisible(false, FEILDS);
                this.getView().setEnable(false, FEILDS);
            } else {
                if (model.getValue("manager") == null) {
                    // The current user becomes manager if none is set yet, so the now-editable
                    // basic info has a manager.
                    model.setValue("manager", RequestContext.get().getUserId());
                }
                this.getView().setVisible(true, FEILDS);
                this.getView().setEnable(true, FEILDS);
            }
        } else {
            this.getView().setVisible(true, FEILDS);
        }

        // Clearing-house bills hide the whole fs_bankinfo panel. The later block shows it only for
        // BANK or FINCOMP types, so the two never act on the same bill.
        String finorgType = bankAcct.getString("finorgtype");
        if (EmptyUtil.isNotEmpty(finorgType)) {
            String clearinghouseOGType = FinOrgTypeEnum.CLEARINGHOUSE.getValue();
            if (finorgType.equals(clearinghouseOGType)) {
                this.getView().setVisible(false, new String[]{"fs_bankinfo"});
            }
        }

        // Toolbar buttons depend only on whether billstatus is SAVE; see initToolButtonStatus.
        this.initToolButtonStatus();
        /**
         * 控制当前版本下拉框展示
         */
        if ((status == OperationStatus.EDIT || status == OperationStatus.VIEW) && bankAcct.getBoolean("issetbankinterface")) {
            this.initBankVersionBox(false);
        }
        /**
         * 只有多币种才展示默认币种
         */
        DynamicObjectCollection currency = bankAcct.getDynamicObjectCollection("muiticurrency");
        // Example: two currencies show defaultcurrency, while one or none hides it.
        if (!EmptyUtil.isEmpty(currency) && currency.size() > 1) {
            this.getView().setVisible(true, new String[]{"defaultcurrency"});

        } else {
            this.getView().setVisible(false, new String[]{"defaultcurrency"});
        }

        if (EmptyUtil.isNotEmpty(finorgType) && (finorgType.equals(FinOrgTypeEnum.BANK.getValue()) || finorgType.equals(FinOrgTypeEnum.FINCOMP.getValue()))) {
            if (BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"fs_bankinfo"});
                this.getView().setVisible(true, FS_BANKINFO);
            }
        }

        // On new bills this may clear company and openorg, so it runs before company is read for
        // the embedded bank list.
        this.verifyProcParam();
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("company");
        this.showDynamicBill(applyOrg);
        boolean isopenbank = (Boolean)this.getModel().getValue("issetbankinterface");
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Dispatches on the changed property name. Only the first change-set entry is read, including
     * its row index for entry fields such as signetnumber.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        switch (propName) {
            // Future opening dates are rejected: a tip is shown and the value is reset to
            // DateUtils.getCurrentDate. Example: entering tomorrow's date leaves today's date in
            // the field.
            case "opendate":
                Date currentDate = DateUtils.getCurrentDate();
                if (!EmptyUtil.isEmpty(propValue)) {
                    Date bizDate = (Date)propValue;
                    if (bizDate.after(currentDate)) {
                        this.getView().showTipNotification((new AmBizResource()).getOpendateError());
                        model.setValue("opendate", currentDate);
                    }
                }
                break;
            case "openorg":
                if (propValue != null) {
                    DynamicObject dynamicObject = (DynamicObject)propValue;
                    // commonseal takes the opening org's name; clearing openorg leaves commonseal
                    // as it was.
                    this.getModel().setValue("commonseal", dynamicObject.getString("name"));
                }
                this.companyChange((DynamicObject)propValue);
                break;
            case "muiticurrency":
                // Clearing-house accounts may hold a single currency. Selecting more than one
                // shows a tip and setMultiCurrency trims the selection to the first currency.
                if (Objects.equals(model.getValue("finorgtype"), FinOrgTypeEnum.CLEARINGHOUSE.getValue()) && ((DynamicObjectCollection)propValue).size() > 1) {
                    this.getView().showTipNotification((new AmBizResource()).getContMultipleSelectCurrency());
                    this.setMultiCurrency();
                }
                // Collects the currencies already used in proxyentry rows, skipping rows without
                // p_currency.
                Set<Long> selectedCurrencys = (Set)this.getModel().getEntryEntity("proxyentry").stream().filter((s) -> {
                    return EmptyUtil.isNoEmpty(s.getDynamicObject("p_currency"));
                }).map((s) -> {
                    return s.getDynamicObject("p_currency").getLong("id");
                }).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(selectedCurrencys)) {
                    DynamicObjectCollection currencys = (DynamicObjectCollection)propValue;
                    Set<Long> currencyIDs = (Set)currencys.stream().map((v) -> {
                        return v.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());
                    // A selection that drops any currency used by a proxy row is rolled back to
                    // the old value without firing this handler again. Example: proxy rows use A
                    // and the new selection is {B}, so muiticurrency returns to its previous
                    // value.
                    if (!currencyIDs.containsAll(selectedCurrencys)) {
                        this.getView().showTipNotification((new AmBizResource()).getUnDeleteCurrency());
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "muiticurrency", oldValue);
                    }
                }
                // The field is read again, as the selection may have been trimmed or rolled back.
                this.currencyChange(model.getValue("muiticurrency"));
                break;
            case "defaultcurrency":
                if (null != propValue) {
                    // managecurrency follows a non-null default currency; clearing the default
                    // leaves managecurrency unchanged.
                    model.setValue("managecurrency", propValue);
                }
                break;
            case "finorgtype":
                // Changing the financial-org type clears bank, because the bank picker filters
                // banks by type.
                model.setValue("bank", null);
                if (Objects.equals(propValue, FinOrgTypeEnum.CLEARINGHOUSE.getValue())){
                    this.setMultiCurrency();
                }
                this.virtualEntryValueChanged(propValue);
                break;
            case "issetbankinterface":
            // Both toggling issetbankinterface and changing the bank rebuild the interface
            // options, since initBankVersionBox queries the login list from the whole bill.
            case "bank":
                boolean isSetBankInterface = (Boolean)model.getValue("issetbankinterface");
                if (isSetBankInterface) {
                    try {
                        this.initBankVersionBox(true);
                        boolean isElecPayment = (Boolean)model.getValue("iselecpayment");
                        ComboEdit bankFunc = (ComboEdit)this.getControl("bebankfunc");
                        MulComboProp bankFuncProperty = (MulComboProp)bankFunc.getProperty();
                        List<ValueMapItem> comboItems = bankFuncProperty.getComboItems();
                        List<ComboItem> bankFuncItems = new ArrayList(comboItems.size());
                        // With electronic payment, the options are narrowed to QUERY, PAY and
                        // RECEIPT from the property's list. Otherwise a fixed list of five
                        // functions is built from BankFuncEnum names and values.
                        if (isElecPayment) {
                            comboItems = (List)comboItems.stream().filter((item) -> {
                                return BankFuncEnum.QUERY.getValue().equals(item.getValue()) || BankFuncEnum.PAY.getValue().equals(item.getValue()) || BankFuncEnum.RECEIPT.getValue().equals(item.getValue());
                            }).collect(Collectors.toList());

                            ValueMapItem comboItem;
                            // The loop's update clause adds each ComboItem after its body has read
                            // the next ValueMapItem, so every filtered item is converted in order.
                            for(Iterator itemIterator = comboItems.iterator(); itemIterator.hasNext(); bankFuncItems.add(new ComboItem(comboItem.getName(), comboItem.getValue()))) {
                                comboItem = (ValueMapItem)itemIterator.next();
                            }
                            bankFunc.setComboItems(bankFuncItems);
                        } else {
                            bankFuncItems.add(new ComboItem(new LocaleString(BankFuncEnum.QUERY.getName()), BankFuncEnum.QUERY.getValue()));
                            bankFuncItems.add(new ComboItem(new LocaleString(BankFuncEnum.PAY.getName()), BankFuncEnum.PAY.getValue()));
                            bankFuncItems.add(new ComboItem(new LocaleString(BankFuncEnum.ECD.getName()), BankFuncEnum.ECD.getValue()));
                            bankFuncItems.add(new ComboItem(new LocaleString(BankFuncEnum.PROXYINQUIRY.getName()), BankFuncEnum.PROXYINQUIRY.getValue()));
                            bankFuncItems.add(new ComboItem(new LocaleString(BankFuncEnum.RECEIPT.getName()), BankFuncEnum.RECEIPT.getValue()));
                            bankFunc.setComboItems(bankFuncItems);
                        }
                    } catch (Exception e) {
                        // Any failure, including the AmException thrown by initBankVersionBox,
                        // turns the interface flag off, drops the mandatory flag on bankinterface
                        // and shows the message instead of aborting the edit.
                        model.setValue("issetbankinterface", false);
                        ((ComboEdit)this.getControl("bankinterface")).setMustInput(false);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                } else {
                    ((ComboEdit)this.getControl("bebankfunc")).setMustInput(false);
                    // Without an interface, the bank's category is checked. When
                    // VisibleVirtualAcctHelper reports it as a virtual-account category, isvirtual
                    // is switched on, the interface and open-bank flags are switched off, and all
                    // three are locked. Other categories unlock the three fields, and a missing
                    // bank or category changes nothing.
                    DynamicObject bankObj = (DynamicObject)model.getValue("bank");
                    if (bankObj != null) {
                        DynamicObject bankCate = bankObj.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bankCate)) {
                            Long id = (Long)bankCate.getPkValue();
                            if (EmptyUtil.isNoEmpty(id) && Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(id))) {
                                this.getModel().setValue("isvirtual", "1");
                                this.getModel().setValue("issetbankinterface", "0");
                                this.getModel().setValue("isopenbank", "0");
                                this.getView().setEnable(Boolean.FALSE, new String[]{"isvirtual", "issetbankinterface", "isopenbank"});
                            } else {
                                this.getView().setEnable(Boolean.TRUE, new String[]{"isvirtual", "issetbankinterface", "isopenbank"});
                            }
                        }
                    }
                }
                break;
            case "bankinterface":
                // A new interface selects a different account-type map from the cached login list.
                this.initBankAcctTypes();
                break;
            case "signetnumber":
                // The row index from the change entry tells the helper which signet row to update.
                this.signetNumberChange(propValue, valueSet[0].getRowIndex());
                break;
        }
    }
    private void signetNumberChange(Object propValue, int rowIndex) {
        InventoryGoodsAssociateHelper.signetNumberChanged(getModel(),propValue,rowIndex);
    }
    /**
     * New proxyentry rows get the chosen bank's swift_code. Only the first added row is filled,
     * and nothing happens while no bank is selected.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("proxyentry".equals(name)) {
            DynamicObject bank = (DynamicObject)this.getModel().getValue("bank");
            if (bank == null) {
                return;
            }
            String swCode = bank.getString("swift_code");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            RowDataEntity rowDataEntity = rowDataEntities[0];
            this.getModel().setValue("swift_code", swCode, rowDataEntity.getRowIndex());
        }
    }
    /**
     * For any non-empty type other than FINCOMP, clears all virtualentity rows and deletes every
     * attachment in virtual_attachmentap. FINCOMP or an empty value keeps both.
     */
    private void virtualEntryValueChanged(Object propValue){
        if (EmptyUtil.isNoEmpty(propValue) && !FinOrgTypeEnum.FINCOMP.getValue().equals(propValue)){
            this.getModel().deleteEntryData("virtualentity");
            AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("virtual_attachmentap");
            List<Map<String, Object>> attdata = attachmentPanel.getAttachmentData();
            // Each attachment map supplies entityNum, billPkId and uid.
            // AttachmentServiceHelper.remove uses these to delete the stored file before the entry
            // leaves the panel.
            attdata.forEach((map) -> {
                String formId = map.get("entityNum").toString();
                Object pkId = map.get("billPkId");
                Object fileUid = map.get("uid");
                AttachmentServiceHelper.remove(formId, pkId, fileUid);
                attachmentPanel.remove(map);
            });
        }
    }

    /**
     * Fills the additionalproperty combo from the page-cached login list. It returns without
     * changes when the parsed result or its account-type map is empty, or when the current
     * interface has no entry.
     */
    public void initBankAcctTypes() {
        String pageCacheStr = (String) this.getView().getPageCache().get("EBGetLoginListResult");
        EBGetLoginListResult loginListResult = (EBGetLoginListResult) JSON.parseObject(pageCacheStr,
                EBGetLoginListResult.class);
        if (EmptyUtil.isEmpty(loginListResult)) {
            return;
        }
        Map<String, Map<String, String>> bankAccTypeMap = loginListResult.getBankAccTypeMap();
        if (null == bankAccTypeMap) {
            return;
        }
        // The outer map is keyed by the bankinterface value, and the inner map pairs each stored
        // key with a display label.
        Map<String, String> stringMap  = bankAccTypeMap.get(this.getModel().getValue("bankinterface"));
        if (null != stringMap) {
            List<ComboItem> bankAccTypeItems = new ArrayList(stringMap.size());
            Iterator entryIterator = stringMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
                ComboItem item = new ComboItem(new LocaleString((String)entry.getValue()), (String)entry.getKey());
                bankAccTypeItems.add(item);
            }
            ComboEdit bankVersion = (ComboEdit)this.getControl("additionalproperty");
            bankVersion.setComboItems(bankAccTypeItems);
            Object obj = this.getModel().getValue("additionalproperty");
            // An empty additionalproperty takes the first option; an existing value is kept even
            // if it is no longer listed.
            if (obj == null && bankAccTypeItems.size() > 0) {
                this.getModel().setValue("additionalproperty", ((ComboItem)bankAccTypeItems.get(0)).getValue());
            }
        }


    }

    /**
     * Trims muiticurrency to its first currency when more than one is selected, building a new
     * multi-select value through TmcDataServiceHelper. Single or empty selections are left
     * untouched.
     */
    private void setMultiCurrency() {
        IDataModel model = this.getModel();
        DynamicObjectCollection muitiCurrency = (DynamicObjectCollection) model.getValue("muiticurrency");
        if (muitiCurrency.size() > 1) {
            DynamicObject[] dynamicObjects = new DynamicObject[]{((DynamicObject) muitiCurrency.get(0)).getDynamicObject("fbasedataid")};
            DynamicObjectCollection newMutiCurrency = TmcDataServiceHelper.generateMultiPropValue((DynamicObject) this.getModel().getDataEntity(), "muiticurrency", dynamicObjects);
            model.setValue("muiticurrency", newMutiCurrency);
        }
    }

    /**
     * Loads the login list for the bill through BankServiceHelper, caches it, filters versions by
     * electronic payment and fills the bankinterface combo. When isSelectFirst is true it also
     * picks a default. Every exception, including a null result, is rethrown as AmException with
     * code "errorCode".
     */
    private void initBankVersionBox(boolean isSelectFirst) {
        try {
            DynamicObject openBill = (DynamicObject)this.getModel().getDataEntity();
            EBGetLoginListResult loginListResult = BankServiceHelper.getLoginListResult(openBill);
            Map<String, String> bankVersionMap = loginListResult.getLoginMap();
            // The cache is written before the filtering below, so it keeps the full version map
            // that initBankAcctTypes later reads.
            this.getView().getPageCache().put("EBGetLoginListResult", JSON.toJSONString(loginListResult));
            if (null != bankVersionMap) {
                // Electronic-payment bills keep only keys containing "ECNY"; an empty key is also
                // kept. Other bills drop every such key. Keys are collected first and removed
                // afterwards so the map is not modified while being iterated.
                if (Boolean.TRUE.equals(this.getModel().getValue("iselecpayment"))) {
                    List<String> bankVersionList = new ArrayList(10);
                    Iterator keyIterator = bankVersionMap.keySet().iterator();

                    while(keyIterator.hasNext()) {
                        String key = (String)keyIterator.next();
                        if (!key.contains("ECNY") && !key.isEmpty()) {
                            bankVersionList.add(key);
                        }
                    }
                    bankVersionList.forEach(bankVersionMap::remove);
                } else {
                    List<String> bankVersionList = new ArrayList(10);
                    Iterator keyIterator = bankVersionMap.keySet().iterator();

                    while(keyIterator.hasNext()) {
                        String key = (String)keyIterator.next();
                        if (key.contains("ECNY")) {
                            bankVersionList.add(key);
                        }
                    }
                    bankVersionList.forEach(bankVersionMap::remove);
                }

                List<ComboItem> bankVersionItems = new ArrayList(bankVersionMap.size());
                Iterator entryIterator = bankVersionMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
                    // The label is the version name, two spaces, then the key, and the key is the
                    // stored value. Example: key K with name N is shown as "N  K".
                    ComboItem item = new ComboItem(new LocaleString(((String)entry.getValue()) + "  " + (String)entry.getKey()), (String)entry.getKey());
                    bankVersionItems.add(item);
                }
                ComboEdit bankVersion = (ComboEdit)this.getControl("bankinterface");
                bankVersion.setComboItems(bankVersionItems);
                if (isSelectFirst) {
                    // Picks the first version whose name contains the trimmed keyword from
                    // getKeyword. With no keyword or no match, the first option is chosen, and an
                    // empty list leaves bankinterface unchanged.
                    String keyword = this.getKeyword(openBill);
                    List<Map.Entry<String, String>> keywordMatchList = (List)bankVersionMap.entrySet().stream().filter((o) -> {
                        return keyword != null && ((String)o.getValue()).contains(keyword.trim());
                    }).collect(Collectors.toList());
                    if (keyword != null && keywordMatchList.size() > 0) {
                        this.getModel().setValue("bankinterface", ((Map.Entry)keywordMatchList.get(0)).getKey());
                    } else if (bankVersionItems.size() > 0) {
                        this.getModel().setValue("bankinterface", ((ComboItem)bankVersionItems.get(0)).getValue());
                    }
                }
            }
            // Runs even when the login map is null, so account types are refreshed from the result
            // just cached.
            this.initBankAcctTypes();
        } catch (Exception e) {
            throw new AmException(ErrorCodeUtils.create("errorCode", e.getMessage()));
        }
    }

    /**
     * Returns the bank category name when finorgtype is "0" and the financial org's own name for
     * any other type. Returns null when no bank is set or its category is missing.
     */
    private String getKeyword(DynamicObject bankAcct) {
        String keyword = null;
        DynamicObject finOrg = bankAcct.getDynamicObject("bank");
        if (finOrg != null) {
            String finOrgType = bankAcct.getString("finorgtype");
            if (finOrgType.equals("0")) {
                DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
                if (bankCate != null) {
                    keyword = bankCate.getString("name");
                }
            } else {
                keyword = finOrg.getString("name");
            }
        }

        return keyword;
    }

    /**
     * Makes the first selected currency the default, which also copies it into managecurrency, and
     * shows defaultcurrency only for two or more currencies. An empty collection returns early and
     * keeps the previous default.
     */
    private void currencyChange(Object propValue) {
        DynamicObjectCollection currencys = (DynamicObjectCollection)propValue;
        if (EmptyUtil.isEmpty(currencys)) {
            return;
        }
        IDataModel model = this.getModel();
        int size = currencys.size();
        if (size != 0) {
            DynamicObject currency = (DynamicObject)currencys.get(0);
            model.setValue("defaultcurrency", (Long)((DataEntityBase)currency.get("fbasedataid")).getPkValue());
            // defaultcurrency is read back from the model, so defCurrencyChange receives the
            // resolved currency object rather than the id passed to setValue.
            this.defCurrencyChange(model.getValue("defaultcurrency"));
        }
        if (size <= 1) {
            this.getView().setVisible(false, new String[]{"defaultcurrency"});
        } else {
            this.getView().setVisible(true, new String[]{"defaultcurrency"});
        }
    }

    /**
     * Registers the F7 filters and the strategy check that many fields rely on. Most filters read
     * model values when the picker opens, while the strategy filter reads the data entity captured
     * at registration.
     */
    private void initControlEvi() {
        DynamicObject openBill = (DynamicObject)this.getModel().getDataEntity();
        BasedataEdit multiCurrency = (BasedataEdit)this.getControl("muiticurrency");
        multiCurrency.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The currency picker lists only records with status C and enable 1.
            QFilter qFilter = (new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit defaultCurrencyF7 = (BasedataEdit)this.getControl("defaultcurrency");
        defaultCurrencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(this.getCurrencyQFilter());
        });
        BasedataEdit bankF7 = (BasedataEdit)this.getControl("bank");
        bankF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The bank picker filters on finorgtype.type against the type current when it opens.
            String finOrgType = Objects.toString(this.getModel().getValue("finorgtype"));
            QFilter qFilter = new QFilter("finorgtype.type", "in", finOrgType);

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit strategyMulF7 = (BasedataEdit)this.getControl("mulstrategy");
        strategyMulF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Strategies must match one of the bill's currencies, and with exactly one currency
            // only a single strategy may be picked.
            Set<Long> currencySet = (Set)openBill.getDynamicObjectCollection("muiticurrency").stream().map((acct) -> {
                return acct.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("currency.id", "in", currencySet);
            if (currencySet.size() == 1) {
                showParameter.setMultiSelect(false);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        strategyMulF7.addAfterF7SelectListener((afterF7SelectEvent) -> {
            ListSelectedRowCollection selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            // After selection, queries am_strategy for the picked ids and walks their currencies.
            // A second strategy for an already-seen currency shows a tip and clears mulstrategy
            // entirely. Example: currencies X, Y are kept, while X, X clears the selection.
            DynamicObjectCollection selectStrategy = QueryServiceHelper.query("am_strategy", "id,currency.id", new QFilter[]{new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))});
            Set<Object> currencySet = new HashSet(selectedRows.size());
            Iterator rowIterator = selectStrategy.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject selectedRow = (DynamicObject)rowIterator.next();
                long currencyId = selectedRow.getLong("currency.id");
                if (currencySet.contains(currencyId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。", "BankAccountEdit_6", "tmc-am-formplugin", new Object[0]));
                    this.getModel().setValue("mulstrategy", (Object)null);
                    break;
                }

                currencySet.add(currencyId);
            }

        });
        BasedataEdit proxyCurrency = (BasedataEdit)this.getControl("proxycurrency");
        proxyCurrency.addBeforeF7SelectListener((evt) -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(this.getCurrencyQFilter());
        });
        BasedataEdit p_currency = (BasedataEdit)this.getControl("p_currency");
        p_currency.addBeforeF7SelectListener((evt) -> {
            // p_currency offers the bill's currencies not yet used by any proxyentry row, plus the
            // current p_currency value so it stays selectable. Example: bill {A,B,C}, rows use A
            // and B, current value A, so {A,C} is offered.
            DynamicObjectCollection currencyCol = (DynamicObjectCollection)this.getModel().getValue("muiticurrency");
            Set<Long> currencyIDs = (Set)currencyCol.stream().map((s) -> {
                return s.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toSet());
            DynamicObject currency = (DynamicObject)this.getModel().getValue("p_currency");
            List<Long> selectedCurrencys = (List)this.getModel().getEntryEntity("proxyentry").stream().filter((s) -> {
                return EmptyUtil.isNoEmpty(s.getDynamicObject("p_currency"));
            }).map((s) -> {
                return s.getDynamicObject("p_currency").getLong("id");
            }).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(selectedCurrencys)) {
                currencyIDs.removeAll(selectedCurrencys);
            }

            if (EmptyUtil.isNoEmpty(currency)) {
                currencyIDs.add(currency.getLong("id"));
            }
            QFilter currencyQFilter = new QFilter("id", "in", currencyIDs);
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(currencyQFilter);
        });
        BasedataEdit masterAccountF7 = (BasedataEdit)this.getControl("masteraccount");
        masterAccountF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            // The master-account picker drops the org restriction (use org 0 and
            // isclearcorefilter) and excludes accounts whose acctstatus is CLOSED.
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setUseOrgId(0L);
            showParameter.setCustomParam("isclearcorefilter", "true");
            QFilter statusFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            showParameter.getListFilterParameter().getQFilters().add(statusFilter);
        });
    }

    /**
     * SAVE status shows save and submit and hides view-flow and unsubmit; every other status does
     * the opposite.
     */
    private void initToolButtonStatus() {
        DynamicObject openBill = (DynamicObject)this.getModel().getDataEntity();
        String billstatus = openBill.getString("billstatus");
        if (billstatus.equals(BillStatusEnum.SAVE.getValue())) {
            this.getView().setVisible(true, new String[]{"bar_save", "bar_submit"});
            this.getView().setVisible(false, new String[]{"bar_viewflow", "bar_unsubmit"});
        } else {
            this.getView().setVisible(false, new String[]{"bar_save", "bar_submit"});
            this.getView().setVisible(true, new String[]{"bar_viewflow", "bar_unsubmit"});
        }

    }

    /**
     * Clears mulstrategy; called when openorg changes and when a new bill gets its opening org.
     */
    private void companyChange(DynamicObject propValue) {
        this.getModel().setValue("mulstrategy", null);
    }

    /**
     * Copies a non-empty default currency into managecurrency; null or empty values leave it as
     * is.
     */
    private void defCurrencyChange(Object propValue) {
        if (!EmptyUtil.isEmpty(propValue)) {
            DynamicObject defCurrency = (DynamicObject)propValue;
            this.getModel().setValue("managecurrency", defCurrency);
        }

    }


    /**
     * Handles picker close events. A JSONArray result is matched against bebank of bd_finorginfo
     * using its first element, and the matching id becomes bank. A ListSelectedRowCollection sets
     * bank to its first row's key. A null result, or a JSONArray with no match, leaves bank
     * unchanged.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
            if (returnData instanceof JSONArray) {
                DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id", new QFilter[]{new QFilter("bebank", "in", ((JSONArray)returnData).get(0))});
                if (null != bank) {
                    this.getModel().setValue("bank", bank.get("id"));
                }
            } else if (returnData instanceof ListSelectedRowCollection) {
                this.getModel().setValue("bank", ((ListSelectedRowCollection)returnData).get(0).getPrimaryKeyValue());
            }
        }

    }
    /**
     * Applies only to new bills (ADDNEW). It reads app parameter AM001 for the company. When that
     * parameter is "0", or no company is set so the default "0" stays, a tip is shown for 7000 and
     * company and openorg are cleared.
     */
    private void verifyProcParam() {
        IDataModel model = this.getModel();
        DynamicObject bankAcct = (DynamicObject)model.getDataEntity();
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        DynamicObject company = bankAcct.getDynamicObject("company");
        String isOpenByProcess = "0";
        if (!EmptyUtil.isEmpty(company)){
            isOpenByProcess = AmParameterHelper.getAppStringParameter(company.getLong("id"), TmcParamEnum.AM001.getValue());
        }
        if (status == OperationStatus.ADDNEW && "0".equals(isOpenByProcess)) {
            this.getView().showTipNotification((new AmBizResource()).getErrorDirecTopen(), 7000);
            model.setValue("company", null);
            model.setValue("openorg", null);
        }
    }
}
