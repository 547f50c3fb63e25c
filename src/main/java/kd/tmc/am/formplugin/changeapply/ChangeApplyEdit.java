/*
 * Drives the edit form of a bank-account change application. The user first picks one or more
 * accounts, which become rows of entryentity2. Each row of entryentity then names one
 * am_accountbank field to change in e_changefield. fieldChange fills that row's before value from
 * the stored account. The after value arrives through an F7 picker, a modal dialog answered in
 * closedCallBack, a multi-select control, or plain typing. propertyChanged keeps each code value
 * and its readable name in step and applies the cross-field rules for currency, default receiving
 * or paying accounts, and the money-pool fields.
 */
package kd.tmc.am.formplugin.changeapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.AmPropertyTypeEnum;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
 * Keeps no state of its own beyond the form model and the page cache. initBankVersionBox writes
 * the cache entry "EBGetLoginListResult" and initBankAcctTypes reads it. This lets a second
 * bank-service call be skipped when the bank interface and the account types are looked up in the
 * same session.
 */
public class ChangeApplyEdit extends AbstractBillPlugIn {

    private final static Log LOGGER = LogFactory.getLog(ChangeApplyEdit.class);
    /**
     * Entity that holds the configured list of changeable fields; getFields reads a single record
     * of it with no filter.
     */
    private static final String AM_CHANGEAPPLY_CONFIG = "am_changeapply_config";
    /**
     * Field keys passed as the last argument to ExpressionFromHelper.getFieldColumn when the
     * selected account's finorgtype is anything other than "1", or when no account is set.
     */
    private static final String[] HIDE_FIELDS = {"sourcedata", "modifier", "netbank", "number", "scorg",
            "sourcebillid", "authquerpt", "acctstatus", "status", "modifytime", "financialchapter",
            "ismulcurrency", "createtime", "creator", "inneracct", "org", "bankaccountnumber", "closereason",
            "bitindex", "srcindex", "finorgtype", "commonseal", "legalperson"};

    /**
     * Holds every key of HIDE_FIELDS plus the bank, currency, bank-function and interface keys. It
     * is used instead of HIDE_FIELDS when the account's finorgtype is "1".
     */
    private static final String[] HIDE_INNER_FIELDS = {"sourcedata", "modifier", "netbank", "number", "scorg",
            "sourcebillid", "authquerpt", "acctstatus", "status", "modifytime", "financialchapter",
            "ismulcurrency", "createtime", "creator", "inneracct", "org", "bankaccountnumber", "closereason",
            "bitindex", "srcindex", "finorgtype", "commonseal", "legalperson", "isopenbank", "bankfunc",
            "currencyname", "issetbankinterface", "noopenbeireason", "defaultcurrency", "currency", "bankinterface",
            "enable", "bank", "noopenlinereason"};

    /**
     * Runs once when the form registers its listeners. The click listeners route the three entry
     * cells into click(). initMulStrategy reads entryentity2 at this moment, so its strategy
     * filter exists only if accounts are already present when the form registers.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"e_beforechange", "e_afterchange", "e_afterchangename"});
        initSettleAcct();
        initMulStrategy();
    }

    /**
     * Narrows the account-property F7 to leaf nodes, but only when the company's app parameter
     * isselectend is true. It does nothing when the header account has no company.
     */
    private void innitAcctPurpose(ItemClassEdit basedataProp) {
        // Reads the header accountbank, which afterCreateNewData sets to the first selected
        // account.
        DynamicObject bankAcct = this.getModel().getDataEntity(true).getDynamicObject("accountbank");
        DynamicObject company = bankAcct.getDynamicObject("company");
        if (EmptyUtil.isEmpty(company)) {
            return;
        }
        boolean isShowEnd = AmParameterHelper.getAppBoolParameter(company.getLong("id"), "isselectend");
        if (!isShowEnd) {
            return;
        }
        // The filter replaces any list filter already set, so only isleaf = 1 rows are offered.
        basedataProp.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("isleaf", "=", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Builds the allowed currency ids for the proxy-currency F7. If any entry row is already
     * changing the currency field, the new currencies chosen there are the only ones allowed.
     * Otherwise the list is the intersection of the currencies of all selected accounts.
     */
    private void initProxyCurrencyF7(ItemClassEdit baseDataProp) {
        DynamicObject dataEntity = this.getModel().getDataEntity(Boolean.TRUE);
        DynamicObjectCollection entryEntity2 = dataEntity.getDynamicObjectCollection("entryentity2");
        List<Object> currencyList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        List<Object> changeCurrencies = new ArrayList<>(10);
        // Walks every change row; more than one currency row would add all of their currencies.
        if (entryEntity != null && entryEntity.size() > 0) {
            for (DynamicObject entry : entryEntity) {
                if ("currency".equals(entry.getString("e_changefield"))) {
                    DynamicObjectCollection eCurrencies = entry.getDynamicObjectCollection("e_currency");
                    if (eCurrencies != null && eCurrencies.size() > 0) {
                        for (DynamicObject data : eCurrencies) {
                            DynamicObject obj = data.getDynamicObject("fbasedataid");
                            if (!EmptyUtil.isEmpty(obj)) {
                                changeCurrencies.add(obj.getPkValue());
                            }
                        }
                    }
                }
            }
        }

        if (changeCurrencies.size() > 0) {
            currencyList.addAll(changeCurrencies);
        } else if (entryEntity2 != null && entryEntity2.size() > 0) {
            // Set by the first account with currencies, so an intersection that empties stays empty.
            boolean intersecting = false;
            for (DynamicObject entry : entryEntity2) {
                DynamicObject eAccountBank = entry.getDynamicObject("e_accountbank");
                if (eAccountBank != null) {
                    DynamicObjectCollection acctCurrencies = eAccountBank.getDynamicObjectCollection("currency");
                    List<Object> entryCur = new ArrayList<>(10);
                    if (acctCurrencies != null && acctCurrencies.size() > 0) {
                        for (DynamicObject data : acctCurrencies) {
                            DynamicObject obj = data.getDynamicObject("fbasedataid");
                            if (!EmptyUtil.isEmpty(obj)) {
                                entryCur.add(obj.getPkValue());
                            }
                        }
                        if (intersecting) {
                            currencyList.retainAll(entryCur);
                        } else {
                            currencyList.addAll(entryCur);
                            intersecting = true;
                        }
                    }
                }
            }
        }
        // The lambda captures the list built now, so the filter reflects the rows as they stood
        // when the after-change cell was clicked.
        baseDataProp.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", currencyList.toArray());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Opens the master-account picker across all organisations, with use-org 0 and the
     * isclearcorefilter flag set. Closed accounts are hidden. The status filter is appended to the
     * existing QFilters instead of replacing them.
     */
    private void initMasterAccountF7(ItemClassEdit baseData) {
        baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setUseOrgId(0L);
            showParameter.setCustomParam("isclearcorefilter", "true");
            QFilter statusFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            showParameter.getListFilterParameter().getQFilters().add(statusFilter);
        });
    }

    /**
     * The filter is built each time the related-settlement-account F7 opens, so it uses the
     * accounts selected at that moment. Clearing-house accounts, closed accounts and
     * electronic-payment accounts are excluded. Accounts that AccountBankHelper already links to
     * the first selected account are excluded too.
     */
    private void initSettleAcct() {
        BasedataEdit settleAcctF7 = this.getControl("e_relatedsettleacct");
        settleAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            qFilter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            qFilter.and("iselecpayment", "!=", true);
            DynamicObjectCollection accountEntryEntities = this.getModel().getEntryEntity("entryentity2");
            // Only the first row of entryentity2 is consulted, even when several accounts are
            // selected.
            DynamicObject bankAcct = accountEntryEntities.get(0).getDynamicObject("e_accountbank");
            Set<Long> acctSet = AccountBankHelper.getElecPaymentRelatedAcctIds(bankAcct.getLong("id"));
            qFilter.and("id", "not in", acctSet);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Restricts the strategy F7 to strategies in the currencies of the first selected account.
     * bankAcct is captured at registration, so the currency set comes from that object when the
     * picker opens.
     */
    private void initMulStrategy() {
        BasedataEdit mulStrategyF7 = this.getControl("e_mulstrategy");
        DynamicObjectCollection accountEntryEntities = this.getModel().getEntryEntity("entryentity2");
        if (EmptyUtil.isEmpty(accountEntryEntities)) {
            return;
        }
        DynamicObject bankAcct = accountEntryEntities.get(0).getDynamicObject("e_accountbank");
        mulStrategyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Each currency row is a multi-basedata link whose fbasedataid holds the currency
            // record.
            Set<Long> currencySet = bankAcct.getDynamicObjectCollection("currency")
                    .stream()
                    .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("currency.id", "in", currencySet);
            // With a single account currency only one strategy can fit the one-per-currency rule
            // below, so the picker drops to single selection.
            if (currencySet.size() == 1) {
                showParameter.setMultiSelect(false);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        // 单个币种下只能关联一个账户管理策略
        mulStrategyF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            // 计算需要关联的账户币种
            ListSelectedRowCollection selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            // The selected rows carry only primary keys, so the strategies are queried again to
            // learn each one's currency.
            DynamicObjectCollection selectStrategy = QueryServiceHelper.query("am_strategy",
                    "id,currency.id",
                    new QFilter[]{new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))});
            Set<Object> currencySet = new HashSet<>(selectedRows.size());
            // Example: picking S1 in CNY and S2 also in CNY adds CNY on the first pass. The second
            // pass finds CNY present, shows the tip, clears the whole e_mulstrategy value and
            // stops checking.
            for (DynamicObject selectedRow : selectStrategy) {
                long currencyId = selectedRow.getLong("currency.id");
                if (currencySet.contains(currencyId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。", "BankAccountEdit_6", "tmc-am-formplugin"));
                    this.getModel().setValue("e_mulstrategy", null);
                    break;
                }
                currencySet.add(currencyId);
            }
        });
    }

    /**
     * Turns off the unsaved-changes check, so closing the form never asks to save.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }

    /**
     * Seeds a new bill from the custom parameter "accountbank", a JSON array of account ids. Each
     * id gets its own entryentity2 row. The header accountbank is set to the first id and company
     * to that account's company. When the parameter is missing, its text is null and the
     * null/empty check returns before any row is made.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        IBillModel model = (IBillModel) this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> bankAcctIds = JSONArray.parseArray(customParams.get("accountbank") == null ? null : customParams.get("accountbank").toString(), Object.class);
        if (bankAcctIds == null || bankAcctIds.size() <= 0) {
            return;
        }
        for (Object bankAcctId : bankAcctIds) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity2");
            this.getModel().setValue("e_accountbank", bankAcctId, rowIndex);
        }
        model.setValue("accountbank", bankAcctIds.get(0));
        // Reads accountbank back from the model because setValue turned the raw id into the loaded
        // account object, which is what carries company.
        model.setValue("company", ((DynamicObject) this.getModel().getValue("accountbank")).getDynamicObject("company").getPkValue());
        this.getView().updateView();
    }

    /**
     * Rebuilds the choices of e_changefield every time data is bound, so they follow the accounts
     * now in entryentity2.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        this.initBillBusinessFieldComboEditControl();
    }

    /**
     * 初始化影响变更ComboEdit控件
     */
    private void initBillBusinessFieldComboEditControl() {
        // The choices are the configured fields from getFields, minus those dealElecPayment
        // removes for the current mix of accounts. closedate and createorg are always skipped, and
        // bebankfunc gets its own caption.
        ComboEdit businessBillComboEdit = this.getControl("e_changefield");
        Map<String, LocaleString> fieldColumn = getFields();
        dealElecPayment(fieldColumn);
        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            if ("closedate".equals(key) || "createorg".equals(key)) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            if ("bebankfunc".equals(key)) {
                // Only the caption changes; the stored value is still the field key, so
                // fieldChange and click look it up as before.
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("银企功能（预计开通日期）", "ChangeApplyEdit_10", "tmc-am-formplugin")));
                comboItem.setValue(key);
            } else {
                comboItem.setCaption(displayName);
                comboItem.setValue(key);
            }
            businessBillComboItemList.add(comboItem);
        }
        businessBillComboEdit.setComboItems(businessBillComboItemList);
    }

    /**
     * Returns field key to display name for the am_accountbank fields the user may change. The
     * result is the intersection of the configured showfields list with the columns getFieldColumn
     * yields after the hide list. With no config record it returns an empty map, so e_changefield
     * offers nothing.
     */
    private Map<String, LocaleString> getFields() {
        String businessBill = "am_accountbank";
        DynamicObject showFieldDy = QueryServiceHelper.queryOne(AM_CHANGEAPPLY_CONFIG, "id,billno,showfields,company", null);
        if (EmptyUtil.isNoEmpty(showFieldDy)) {
            String showFieldStr = showFieldDy.getString("showfields");
            // Empty pieces are dropped. For example, "name,,currency" yields the set {name,
            // currency}.
            Set<String> keySet = Arrays.stream(showFieldStr.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            DynamicObject accountBank = this.getModel().getDataEntity(true).getDynamicObject("accountbank");
            if (accountBank != null) {
                // The choice of hide list depends only on the header account, not on the other
                // accounts in entryentity2.
                if ("1".equals(accountBank.getString("finorgtype"))) {
                    Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true, HIDE_INNER_FIELDS);
                    return fieldColumn.entrySet().stream().filter(entry -> keySet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                } else {
                    Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true, HIDE_FIELDS);
                    return fieldColumn.entrySet().stream().filter(entry -> keySet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                }
            } else {
                Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true, HIDE_FIELDS);
                return fieldColumn.entrySet().stream().filter(entry -> keySet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
        } else {
            return new HashMap<>(1);
        }
    }

    /**
     * Handles clicks on the before-change, after-change and after-change-name cells, but acts only
     * on the last two. It looks up the type of the field chosen in the current entryentity row and
     * opens the matching editor. Basedata opens the shared e_basedata F7, multi-basedata opens its
     * own control, and combo, date, boolean and amount open a modal dialog. Text fields only get a
     * tip telling the user to type directly.
     */
    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control) evt.getSource()).getKey();

        if ("e_afterchange".equals(btnKey) || "e_afterchangename".equals(btnKey)) {
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("am_accountbank");
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            String fieldName = (String) getModel().getValue("e_changefield", row);
            IDataEntityProperty property = allFields.get(fieldName);
            if (property instanceof BasedataProp) {
                // Every single-basedata field shares the e_basedata control, so the per-field
                // filters are attached just before the click that opens it.
                ItemClassEdit baseData = this.getControl("e_basedata");
                if ("acctproperty".equals(fieldName)) {
                    innitAcctPurpose(baseData);
                } else if ("proxycurrency".equals(fieldName)) {
                    initProxyCurrencyF7(baseData);
                } else if ("masteraccount".equals(fieldName)) {
                    initMasterAccountF7(baseData);
                }
                baseData.click();
            } else if (property instanceof TextProp) {
                this.getView().showTipNotification(ResManager.loadKDString("文本类型请直接输入。", "ChangeApplyEdit_2", "tmc-am-formplugin"));
            } else if (property instanceof MulBasedataProp) {
                // Multi-basedata fields other than these five are left without an editor.
                if ("currency".equals(fieldName)) {
                    MulBasedataEdit baseData = this.getControl("e_currency");
                    baseData.click();
                } else if ("settlementtype".equals(fieldName)) {
                    MulBasedataEdit baseData = this.getControl("e_settlementtype");
                    baseData.click();
                } else if ("multigoods".equals(fieldName)) {
                    MulBasedataEdit baseData = this.getControl("multigoods");
                    baseData.click();
                } else if ("relatedsettleacct".equals(fieldName)) {
                    MulBasedataEdit baseData = this.getControl("e_relatedsettleacct");
                    baseData.click();
                } else if ("mulstrategy".equals(fieldName)) {
                    MulBasedataEdit baseData = this.getControl("e_mulstrategy");
                    baseData.click();
                }
            } else if (property instanceof ComboProp || property instanceof DateProp || property instanceof BooleanProp || property instanceof AmountProp) {
                FormShowParameter parameter;
                // The bank-interface choices come from the bank service, not from static metadata.
                // They are loaded into the property before the dialog's "value:name" list is
                // built.
                if ("bankinterface".equals(fieldName)) {
                    ((ComboProp) property).setComboItems(initBankVersionBox(true));
                }
                if ("bebankfunc".equals(fieldName)) {
                    parameter = createBankFuncParameter();
                } else {
                    parameter = createComBoxDefaultValue(row, property, fieldName);
                }
                // The dialog reports back through closedCallBack, with action id "defaultvalue" or
                // "am_bankfunclist".
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Builds the modal am_changeapply_cdv dialog. propType tells the dialog what kind of editor to
     * show. comBoxValue carries its choices, or for date and amount fields the current before
     * value. defaultValue carries the preset answer.
     */
    private FormShowParameter createComBoxDefaultValue(int row, IDataEntityProperty property, String fieldName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("am_changeapply_cdv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String propType = null;
        String comBoxValue = null;
        if (property instanceof BooleanProp) {
            // The boolean choices come from a resource string in the same "value:name,value:name"
            // form that initChangeName parses.
            comBoxValue = ResManager.loadKDString("true:是,false:否", "CrossTranTypeEdit_1", "tmc-bei-formplugin");
            propType = AmPropertyTypeEnum.BOOLEAN_PROP.getValue();
        } else if (property instanceof ComboProp) {
            if (((ComboProp) property).getComboItems().size() > 0) {
                // Example: combo items A "Alpha" and B "Beta" give "A:Alpha,B:Beta".
                comBoxValue = StringUtils.join(((ComboProp) property).getComboItems()
                        .stream()
                        .map(o -> o.getValue() + ":" + o.getName()).toArray(), ",");
                if ("bebankfunc".equals(fieldName) || "bankfunc".equals(fieldName)) {
                    propType = AmPropertyTypeEnum.MUL_COM_BOX_PROP.getValue();
                } else {
                    propType = AmPropertyTypeEnum.COM_BOX_PROP.getValue();
                }
            } else {
                // A combo with no items, such as a bank interface list the service could not
                // supply, still opens as a single-choice box with an empty list.
                comBoxValue = "";
                propType = AmPropertyTypeEnum.COM_BOX_PROP.getValue();
            }
        } else if (property instanceof DateProp) {
            comBoxValue = (String) this.getModel().getValue("e_beforechange", row);
            propType = AmPropertyTypeEnum.DATE_PROP.getValue();
        } else if (property instanceof AmountProp) {
            comBoxValue = (String) this.getModel().getValue("e_beforechange", row);
            propType = AmPropertyTypeEnum.AMOUNT_PROP.getValue();
        }
        parameter.setCustomParam("propType", propType);
        parameter.setCustomParam("comBoxValue", comBoxValue);
        // Presets the bank interface when it has no before value. It picks the first interface
        // whose caption contains the bank keyword from getKeyword, and presets nothing when no
        // caption matches or there is no keyword. For every other case the current before value is
        // the default.
        if (property instanceof ComboProp && ((ComboProp) property).getComboItems().size() > 0 && "bankinterface".equals(fieldName) && ObjectUtils.isEmpty(this.getModel().getValue("e_beforechange", row))) {
            String keyword = getKeyword((DynamicObject) this.getModel().getValue("accountbank"));
            List<ValueMapItem> keywordMatchList = ((ComboProp) property).getComboItems()
                    .stream()
                    .filter(o -> keyword != null && o.getName().getLocaleValue().contains(keyword.trim()))
                    .collect(Collectors.toList());
            LOGGER.info("createComBoxDefaultValue getKeyword:{}, keywordMatchList.size:{}", keyword, keywordMatchList.size());
            if (keyword != null && keywordMatchList.size() > 0) {
                parameter.setCustomParam("defaultValue", keywordMatchList.get(0).getValue());
            }
        } else {
            parameter.setCustomParam("defaultValue", this.getModel().getValue("e_beforechange", row));
        }
        parameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue"));
        return parameter;
    }

    /**
     * Opens am_bankfunclist for the header account. It passes the account id, the open date as
     * yyyy-MM-dd, the electronic-payment flag and a map copy of each bank-function entry row. The
     * dialog answers to closedCallBack under "am_bankfunclist".
     */
    private FormShowParameter createBankFuncParameter() {
        DynamicObject bankAcct = (DynamicObject) this.getModel().getValue("accountbank");
        DynamicObjectCollection entries = bankAcct.getDynamicObjectCollection("entry");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("am_bankfunclist");
        formShowParameter.setCustomParam("pkid", bankAcct.getPkValue().toString());
        formShowParameter.setCustomParam("opendate", DateUtils.formatString(bankAcct.getDate("opendate"), "yyyy-MM-dd"));
        formShowParameter.setCustomParam("iselecpayment", bankAcct.getBoolean("iselecpayment"));
        // With no function rows the "entries" parameter is simply not set.
        if (entries != null && !entries.isEmpty()) {
            List<Map<String, Object>> listMap = new ArrayList<>();
            for (DynamicObject row : entries) {
                Map<String, Object> map = new HashMap<>();
                map.put("e_enable", row.get("e_enable"));
                map.put("id", row.getPkValue());
                map.put("e_bankfunction", row.get("e_bankfunction"));
                map.put("e_predictopendate", row.get("e_predictopendate"));
                map.put("e_actualopendate", row.get("e_actualopendate"));
                map.put("e_billinfo", row.get("e_billinfo"));
                listMap.add(map);
            }
            formShowParameter.setCustomParam("entries", listMap);
        }
        formShowParameter.setCustomParam("iselecpayment", bankAcct.getBoolean("iselecpayment"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "am_bankfunclist"));
        return formShowParameter;
    }

    /**
     * 获取关键词
     *
     * @param bankAcct 银行账号动态实体
     * @return 关键词
     */
    private String getKeyword(DynamicObject bankAcct) {
        // Used to match a bank-interface caption. For finorgtype "0", the full bd_finorginfo
        // record is loaded to reach its bank_cate name. For any other type, the financial
        // organisation's own name is used. It returns null when the account has no bank or the
        // category is missing.
        String keyword = null;
        DynamicObject finOrg = bankAcct.getDynamicObject("bank");
        if (finOrg != null) {
            String finOrgType = bankAcct.getString("finorgtype");
            if (finOrgType.equals("0")) {
                DynamicObject finOrgDb = TmcDataServiceHelper.loadSingle(finOrg.getPkValue(), "bd_finorginfo");
                DynamicObject bankCate = finOrgDb.getDynamicObject("bank_cate");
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
     * Asks the bank service for the interfaces available to the header account and turns them into
     * combo items. The caption is the service's text, two spaces, then the key. Any exception
     * yields an empty list; every caller here passes true, so the failure is shown as an error.
     */
    private List<ValueMapItem> initBankVersionBox(boolean isShowMsg) {
        List<ValueMapItem> bankVersionItems = new ArrayList<>(0);
        try {
            DynamicObject accountbank = this.getModel().getDataEntity(true).getDynamicObject("accountbank");
            DynamicObject finOrg = accountbank.getDynamicObject("bank");
            // Reloads the bank with only id, name, number and bank_cate and puts it back on the
            // header account. The service call then sees bank_cate, and the model's header object
            // keeps this lighter bank record.
            finOrg = BusinessDataServiceHelper.loadSingle(finOrg.getPkValue(), finOrg.getDynamicObjectType().getName(), "id,name,number,bank_cate");
            accountbank.set("bank", finOrg);
            EBGetLoginListResult loginListResult = BankServiceHelper.getLoginListResult(accountbank);
            Map<String, String> bankVersionMap = loginListResult.getLoginMap();
            // Caches the whole login result so initBankAcctTypes can reuse it without calling the
            // service again.
            this.getView().getPageCache().put("EBGetLoginListResult", JSON.toJSONString(loginListResult));
            if (null != bankVersionMap) {
                LOGGER.info("initBankVersionBox bankVersionMap.size is {},bankVersionMap = {}", bankVersionMap.size(), bankVersionMap.toString());
                // Electronic-payment accounts keep only keys containing "ECNY"; all other accounts
                // drop exactly those keys. For example, {K1, ECNY_X} becomes {ECNY_X} for an
                // electronic-payment account and {K1} otherwise.
                if (Boolean.TRUE.equals(accountbank.getBoolean("iselecpayment"))) {
                    List<String> bankVersionList = new ArrayList<>(10);
                    for (String key : bankVersionMap.keySet()) {
                        if (!key.contains("ECNY")) {
                            bankVersionList.add(key);
                        }

                    }
                    // Keys are gathered first and removed afterwards because removing from a
                    // HashMap while iterating its keySet would throw
                    // ConcurrentModificationException.
                    bankVersionList.forEach(bankVersionMap::remove);
                } else {
                    List<String> bankVersionList = new ArrayList<>(10);
                    for (String key : bankVersionMap.keySet()) {
                        if (key.contains("ECNY")) {
                            bankVersionList.add(key);
                        }

                    }
                    bankVersionList.forEach(bankVersionMap::remove);
                }

                for (Map.Entry<String, String> entry : bankVersionMap.entrySet()) {
                    ValueMapItem item = new ValueMapItem(null, entry.getKey(), new LocaleString(entry.getValue() + "  " + entry.getKey()));
                    bankVersionItems.add(item);
                }

            }
        } catch (Exception e) {
            if (isShowMsg) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
        LOGGER.info("initBankVersionBox bankVersionItems.size is {}", bankVersionItems.size());
        return bankVersionItems;
    }

    /**
     * Supplies the account-type choices for the additionalproperty field, and they depend on the
     * chosen bank interface. The login result comes from the page cache when initBankVersionBox
     * filled it, else from a fresh service call on the fully reloaded account.
     */
    public List<ValueMapItem> initBankAcctTypes() {
        List<ValueMapItem> bankTypeItems = new ArrayList<>(2);

        String pageCacheStr = this.getView().getPageCache().get("EBGetLoginListResult");
        EBGetLoginListResult loginListResult = new EBGetLoginListResult();
        DynamicObject accountBank = this.getModel().getDataEntity(true).getDynamicObject("accountbank");
        accountBank = BusinessDataServiceHelper.loadSingle(accountBank.getPkValue(), accountBank.getDynamicObjectType().getName());
        if (EmptyUtil.isEmpty(pageCacheStr)) {
            loginListResult = BankServiceHelper.getLoginListResult(accountBank);
        } else {
            loginListResult = JSON.parseObject(pageCacheStr, EBGetLoginListResult.class);
        }
        Map<String, Map<String, String>> bankAccTypeMap = loginListResult.getBankAccTypeMap();
        if (null != bankAccTypeMap) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            String bankInterFaceValue = "";
            // When several rows change bankinterface, the last one with an after value wins. With
            // none, the account's current bankinterface is used.
            if (entryEntity != null && entryEntity.size() > 0) {
                for (DynamicObject entry : entryEntity) {
                    if ("bankinterface".equals(entry.getString("e_changefield"))) {
                        if (entry.getString("e_afterchange") != null) {
                            bankInterFaceValue = entry.getString("e_afterchange");
                        }
                    }
                }
            }
            if (EmptyUtil.isEmpty(bankInterFaceValue)) {
                bankInterFaceValue = accountBank.getString("bankinterface");
            }
            // A missing interface key, or a null type map from the service, gives an empty list.
            Map<String, String> stringMap = bankAccTypeMap.get(bankInterFaceValue);
            if (null != stringMap) {
                for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                    ValueMapItem item = new ValueMapItem(null, entry.getKey(), new LocaleString(entry.getValue()));
                    bankTypeItems.add(item);
                }
            }
        }
        return bankTypeItems;
    }

    /**
     * Both branches write to the current entryentity row, which is the row whose cell opened the
     * dialog.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if ("defaultvalue".equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // A blank return means the dialog was cancelled or cleared, so the row is left as it
            // was. Setting e_afterchange here fires propertyChanged, which fills e_afterchangename
            // through initChangeName.
            if (StringUtils.isNotBlank(returnData)) {
                String newValueName = returnData;
                newValueName = subString50(newValueName);
                this.getModel().setValue("e_afterchange", newValueName, entryCurrentRowIndex);
            }

        } else if ("am_bankfunclist".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (EmptyUtil.isNoEmpty(data)) {
                // Only enabled rows count. Values become a comma list wrapped in commas, for
                // example ",f1,f2,". Names become "Name(date);" per row, for example
                // "N1(d1);N2();" when f2 has no predicted date.
                DynamicObjectCollection rows = (DynamicObjectCollection) data.get("rows");
                StringBuilder values = new StringBuilder();
                StringBuilder names = new StringBuilder();
                for (DynamicObject row : rows) {
                    if (row.getBoolean("enable")) {
                        values.append(",").append(row.get("bankfunction"));
                        names.append(BankFuncEnum.getName(row.getString("bankfunction"))).append("(").
                                append(row.get("predictopendate") == null ? "" : DateUtils.formatString(row.getDate("predictopendate"), "yyyy-MM-dd"))
                                .append(")").append(";");
                    }
                }
                // The closing comma is added only when at least one function is enabled. With
                // none, both cells get empty text.
                if (StringUtils.isNotBlank(values)) {
                    values.append(",");
                }
                // Both cells are written silently; a normal setValue would run initChangeName and
                // overwrite the hand-built names.
                setValWithoutDataChanged(this.getView(), "e_afterchange", values, entryCurrentRowIndex);
                setValWithoutDataChanged(this.getView(), "e_afterchangename", names, entryCurrentRowIndex);
            }
        }
    }

    /**
     * 属性改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a change spread over several rows is
        // handled for its first row only.
        String key = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            // Copies the picked record's name into e_afterchange, which in turn fills the name
            // cell.
            case "e_basedata":
                DynamicObject newValueDy = (DynamicObject) newValue;
                if (Objects.nonNull(newValueDy)) {
                    this.getModel().setValue("e_afterchange", newValueDy.get("name"), row);
                    this.getModel().setValue("e_basedata", newValueDy, row);
                }
                break;
            // Switching the field to change resets the row and reloads its before value.
            case "e_changefield":
                String oldValueStr = (String) oldValue;
                String newValueStr = (String) newValue;
                fieldChange(oldValueStr, newValueStr, row);
                break;
            // Currency and settlement-type picks are shown as names joined by a full-width
            // semicolon and cut to the 50-character limit. The same separator is used in
            // fieldChange, so the before and after strings can be split alike.
            case "e_currency":
            case "e_settlementtype":
                DynamicObjectCollection newValueColl = (DynamicObjectCollection) newValue;
                String join = (String) newValueColl.stream()
                        .map(c -> c.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.joining("；"));
                join = subString50(join);
                this.getModel().setValue("e_afterchange", join);
                break;
            // Goods rows show goodsname rather than name.
            case "multigoods":
                DynamicObjectCollection goodsColl = (DynamicObjectCollection) newValue;
                String goodsName = (String) goodsColl.stream()
                        .map(c -> c.getDynamicObject("fbasedataid").getString("goodsname"))
                        .collect(Collectors.joining("；"));
                goodsName = subString50(goodsName);
                this.getModel().setValue("e_afterchange", goodsName);
                break;
            // Related settlement accounts are shown by number.
            case "e_relatedsettleacct":
                DynamicObjectCollection relatedAcct = (DynamicObjectCollection) newValue;
                String acctName = (String) relatedAcct.stream()
                        .map(c -> c.getDynamicObject("fbasedataid").getString("number"))
                        .collect(Collectors.joining("；"));
                acctName = subString50(acctName);
                this.getModel().setValue("e_afterchange", acctName);
                break;
            case "e_mulstrategy":
                DynamicObjectCollection mulStrategy = (DynamicObjectCollection) newValue;
                String strategyName = (String) mulStrategy.stream()
                        .map(c -> c.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.joining("；"));
                strategyName = subString50(strategyName);
                this.getModel().setValue("e_afterchange", strategyName);
                break;
            // Runs for every new after value, whether typed, picked or returned by a dialog. It
            // first derives the readable name, then applies the field-specific rules below.
            case "e_afterchange":
                String beforeChange = (String) this.getModel().getValue("e_beforechange", row);
                String fieldName = (String) this.getModel().getValue("e_changefield", row);
                String AfterNewValueStr = (String) newValue;
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("am_accountbank");
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                IDataEntityProperty property = allFields.get(fieldName);
                initChangeName(key, property, AfterNewValueStr, row);
                // Currency changes may only add currencies. The full names are rebuilt from
                // e_currency because e_afterchange may already have been cut by subString50.
                // Example: before "A；B" and after "A；B；C" passes, while after "A" fails because B
                // is missing, and the after value is cleared.
                if (StringUtils.isNotEmpty(beforeChange) && StringUtils.isNotEmpty(AfterNewValueStr) && property instanceof MulBasedataProp && "currency".equals(fieldName)) {

                    DynamicObjectCollection eCurrency = (DynamicObjectCollection) this.getModel().getValue("e_currency", row);
                    AfterNewValueStr = (String) eCurrency.stream()
                            .map(c -> c.getDynamicObject("fbasedataid").getString("name"))
                            .collect(Collectors.joining("；"));

                    boolean isAll = containArray(beforeChange.split("；"), AfterNewValueStr.split("；"));
                    if (!isAll) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能增加币种，不能减少币种。", "ChangeApplyEdit_3", "tmc-am-formplugin"));
                        this.getModel().setValue("e_afterchange", null);
                    }
                }

                // When this account becomes the default receiving account, other non-closed
                // accounts of the same company already marked as default receiving are looked up.
                // If any exist, the user must confirm, and the answer comes back in
                // confirmCallBack as "defaultrec". Only the first match's number appears in the
                // message.
                if ("true".equals(AfterNewValueStr) && property instanceof BooleanProp && "isdefaultrec".equals(fieldName)) {
                    DynamicObject[] bankAcctRecs = BusinessDataServiceHelper.load("bd_accountbanks", "company,isdefaultpay,isdefaultrec,bankaccountnumber",
                            new QFilter[]{new QFilter("id", "!=", ((DynamicObject) this.getModel().getValue("accountbank")).getPkValue()),
                                    new QFilter("company", "=", ((DynamicObject) this.getModel().getValue("accountbank")).getDynamicObject("company").getPkValue()),
                                    new QFilter("isdefaultrec", "=", true),
                                    new QFilter("acctstatus", "!=", "closed")});
                    if (!ArrayUtils.isEmpty(bankAcctRecs)) {
                        this.getView().showConfirm(String.format(ResManager.loadKDString("当前资金组织已设置银行账号“%1$s”为默认收款户，请确认是否要变更银行账号“%2$s”做为默认收款户？",
                                        "ChangeApplyEdit_8",
                                        "tmc-am-formplugin"),
                                new Object[]{
                                        bankAcctRecs[0].getString("bankaccountnumber"),
                                        ((DynamicObject) this.getModel().getValue("accountbank")).getString("bankaccountnumber")}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("defaultrec", this));
                    }
                }
                // Same check for the default paying account, answered under "defaultpay".
                if ("true".equals(AfterNewValueStr) && property instanceof BooleanProp && "isdefaultpay".equals(fieldName)) {
                    DynamicObject[] bankAcctPays = BusinessDataServiceHelper.load("bd_accountbanks", "company,isdefaultpay,isdefaultrec,bankaccountnumber",
                            new QFilter[]{new QFilter("id", "!=", ((DynamicObject) this.getModel().getValue("accountbank")).getPkValue()),
                                    new QFilter("company", "=", ((DynamicObject) this.getModel().getValue("accountbank")).getDynamicObject("company").getPkValue()),
                                    new QFilter("isdefaultpay", "=", true),
                                    new QFilter("acctstatus", "!=", "closed")});
                    if (!ArrayUtils.isEmpty(bankAcctPays)) {
                        this.getView().showConfirm(String.format(ResManager.loadKDString("当前资金组织已设置银行账号“%1$s”为默认付款户，请确认是否要变更银行账号“%2$s”做为默认付款户？",
                                        "ChangeApplyEdit_9",
                                        "tmc-am-formplugin"),
                                new Object[]{
                                        bankAcctPays[0].getString("bankaccountnumber"),
                                        ((DynamicObject) this.getModel().getValue("accountbank")).getString("bankaccountnumber")}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("defaultpay", this));
                    }
                }
                // Money pool currently on: the master account and level rows stay required unless
                // the new value is "false". A null value also counts as not required.
                if (property instanceof BooleanProp && "ismoneypool".equals(fieldName) && "true".equals(beforeChange)) {
                    boolean isRequired = AfterNewValueStr != null && !"false".equals(AfterNewValueStr);
                    setMoneyPoolRelatedFieldsRequired(isRequired);
                }
                // Money pool currently off: those rows become required only when the new value is
                // exactly "true". Any required=false call also clears their after values.
                if (property instanceof BooleanProp && "ismoneypool".equals(fieldName) && "false".equals(beforeChange)) {
                    boolean isRequired = AfterNewValueStr != null && "true".equals(AfterNewValueStr);
                    setMoneyPoolRelatedFieldsRequired(isRequired);
                }
                break;
            // A before value set by fieldChange gets its readable name in e_beforechangename here.
            case "e_beforechange":
                String fieldNameBef = (String) this.getModel().getValue("e_changefield", row);
                String newValueBef = (String) e.getChangeSet()[0].getNewValue();
                MainEntityType dataEntityTypeBef = MetadataServiceHelper.getDataEntityType("am_accountbank");
                Map<String, IDataEntityProperty> allFieldBef = dataEntityTypeBef.getAllFields();
                IDataEntityProperty propertyBef = allFieldBef.get(fieldNameBef);
                initChangeName(key, propertyBef, newValueBef, row);
                break;
            // Rejects an application date later than DateUtils.getCurrentDate() and clears it.
            // Clearing fires this case again with an empty value, which does nothing.
            case "applydate":
                Date currentDate = DateUtils.getCurrentDate();
                if (!EmptyUtil.isEmpty(newValue)) {
                    Date bizDate = (Date) newValue;
                    if (bizDate.after(currentDate)) {
                        this.getView().showTipNotification(ResManager.loadKDString("申请日期不能大于当前日期", "ChangeApplyEdit_4", "tmc-am-formplugin"));
                        this.getModel().setValue("applydate", null);
                    }
                }
                break;
            // Handles typing into the name cell. For text, integer and decimal fields the typed
            // name is the value itself and is copied silently into e_afterchange.
            case "e_afterchangename":
                String fieldNameAft = (String) this.getModel().getValue("e_changefield", row);
                String newValueAft = (String) e.getChangeSet()[0].getNewValue();
                String oldValueAft = (String) e.getChangeSet()[0].getOldValue();
                MainEntityType dataEntityTypeAft = MetadataServiceHelper.getDataEntityType("am_accountbank");
                Map<String, IDataEntityProperty> allFieldAft = dataEntityTypeAft.getAllFields();
                IDataEntityProperty propertyAft = allFieldAft.get(fieldNameAft);
                Object afterchange = this.getModel().getValue("e_afterchange", row);
                if (propertyAft instanceof TextProp || propertyAft instanceof IntegerProp || propertyAft instanceof DecimalProp) {
                    setValWithoutDataChanged(this.getView(), "e_afterchange", newValueAft, row);
                } else {
                    // For other types, typing with no picked value is refused and the name is
                    // reset without events.
                    if (ObjectUtils.isEmpty(afterchange) && StringUtils.isNotEmpty(newValueAft)) {
                        this.getView().showTipNotification(ResManager.loadKDString("非文本类型不支持直接输入", "ChangeApplyEdit_6", "tmc-am-formplugin"));
                        setValWithoutDataChanged(this.getView(), "e_afterchangename", null, row);
                        break;
                    }
                    // Editing the name of a picked value clears the value itself. That fires the
                    // e_afterchange case, which blanks the name through initChangeName.
                    if (!ObjectUtils.isEmpty(afterchange) && !StringUtils.equals(newValueAft, oldValueAft)) {
                        this.getView().showTipNotification(ResManager.loadKDString("非文本类型不支持直接输入", "ChangeApplyEdit_6", "tmc-am-formplugin"));
                        this.getModel().setValue("e_afterchange", null, row);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Any answer other than Yes to the default-account prompts reverts the current row's after
     * value to false and its name to the resource "No" caption. A Yes leaves the "true" value in
     * place.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, "defaultrec") && !MessageBoxResult.Yes.equals(res)) {
            this.getModel().setValue("e_afterchange", Boolean.valueOf(false), row);
            this.getModel().setValue("e_afterchangename", ResManager.loadKDString("否", "ChangeApplyEdit_7", "tmc-bei-formplugin"), row);

        }
        if (StringUtils.equals(id, "defaultpay") && !MessageBoxResult.Yes.equals(res)) {
            this.getModel().setValue("e_afterchange", Boolean.valueOf(false), row);
            this.getModel().setValue("e_afterchangename", ResManager.loadKDString("否", "ChangeApplyEdit_7", "tmc-bei-formplugin"), row);
        }
    }

    /**
     * 变更后名称超50字截断
     *
     * @param newValueName 变更后名称
     * @return 处理后的名称
     */
    private String subString50(String newValueName) {
        // Keeps display strings within 50 characters. A longer string keeps its first 46
        // characters plus "...", so a 60-character name becomes 49 characters.
        if (newValueName != null && newValueName.length() > 50) {
            newValueName = newValueName.substring(0, 46) + "...";
        }
        return newValueName;
    }

    /**
     * e_changefield 字段修改后，更新变更前字段以及字段名称
     *
     * @param oldValue
     * @param newValue
     * @param row
     */
    private void fieldChange(String oldValue, String newValue, int row) {
        // Loads the account in full from am_accountbank, because the header object may hold only
        // some properties. An empty account stops with a tip and leaves the row untouched.
        DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        accountBank = accountBank == null ? null : BusinessDataServiceHelper.loadSingle(accountBank.getPkValue(), "am_accountbank");
        if (ObjectUtils.isEmpty(accountBank)) {
            this.getView().showTipNotification(ResManager.loadKDString("银行账号不可为空", "ChangeApplyEdit_5", "tmc-am-formplugin"));
            return;
        } else if (ObjectUtils.isEmpty(newValue)) {
            this.getModel().setValue("e_changefieldname", "", row);
            clearEntryRow(row);
            return;
        }

        // The row is cleared before the new before value is written, so values from the previous
        // field never linger.
        clearEntryRow(row);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("am_accountbank");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // 先判断新值和旧值是否相等，相等则不更新
        if (newValue.equals(oldValue)) {
            return;
        } else {
            // Sets the caption to the display name of the chosen am_accountbank property.
            this.getModel().setValue("e_changefieldname", allFields.get(newValue).getDisplayName(), row);
        }

        IDataEntityProperty property = allFields.get(newValue);

        // Each branch writes e_beforechange with a normal setValue, so propertyChanged then
        // derives e_beforechangename through initChangeName.
        if (property instanceof BasedataProp) {
            // Stores which basedata entity the row holds alongside the before value.
            this.getModel().setValue("e_basedatatype", ((BasedataProp) property).getBaseEntityId(), row);
            this.getModel().setValue("e_beforechange", getBaseDataTypeName(((BasedataProp) property).getBaseEntityId(), accountBank.get(newValue)), row);
            // The master account is required unless some row is turning the money pool off.
            if ("masteraccount".equals(newValue)) {
                boolean isRequired = !isMoneypoolChangedToFalse();
                ((BasedataEdit) this.getControl("e_basedata")).setMustInput(isRequired);
                ((TextEdit) this.getControl("e_afterchange")).setMustInput(isRequired);
                ((TextEdit) this.getControl("e_afterchangename")).setMustInput(isRequired);
                this.getView().updateView("e_basedata", row);
                this.getView().updateView("e_afterchange", row);
                this.getView().updateView("e_afterchangename", row);
            }
        } else if (property instanceof MulBasedataProp) {
            // Multi-basedata values become names joined by "；", the same format e_currency and
            // e_settlementtype produce, so the currency-only-add check can compare them.
            DynamicObjectCollection collection = accountBank.getDynamicObjectCollection(newValue);
            String join = (String) collection.stream()
                    .map(c -> c.getDynamicObject("fbasedataid").getString("name"))
                    .collect(Collectors.joining("；"));
            this.getModel().setValue("e_beforechange", join, row);
        } else if (property instanceof DateProp) {
            // Dates are kept as yyyy-MM-dd text; a missing date stays null.
            this.getModel().setValue("e_beforechange", accountBank.get(newValue) == null ? null : DateUtils.formatString((Date) accountBank.get(newValue), "yyyy-MM-dd"), row);
        } else if (property instanceof MulComboProp) {
            this.getModel().setValue("e_beforechange", accountBank.get(newValue), row);
        } else if (property instanceof ComboProp) {
            // The dynamic combo items must be present on the property before the value is set.
            // Otherwise initChangeName could not find a caption for the stored code.
            if ("bankinterface".equals(newValue)) {
                ((ComboProp) property).setComboItems(initBankVersionBox(true));
            } else if ("additionalproperty".equals(newValue)) {
                ((ComboProp) property).setComboItems(initBankAcctTypes());
            }
            this.getModel().setValue("e_beforechange", accountBank.get(newValue), row);
            // Level follows the same money-pool requiredness as the master account.
            if ("level".equals(newValue)) {
                boolean isRequired = !isMoneypoolChangedToFalse();
                ((TextEdit) this.getControl("e_afterchange")).setMustInput(isRequired);
                ((TextEdit) this.getControl("e_afterchangename")).setMustInput(isRequired);
                this.getView().updateView("e_afterchange", row);
                this.getView().updateView("e_afterchangename", row);
            }
        } else if (property instanceof TextProp || property instanceof IntegerProp) {
            this.getModel().setValue("e_beforechange", accountBank.get(newValue), row);
        } else if (property instanceof AmountProp) {
            // Amounts are rounded to two decimals with mode 4, BigDecimal's half-up, so 12.345
            // becomes 12.35. A missing amount shows as 0.
            this.getModel().setValue("e_beforechange", accountBank.get(newValue) == null ? 0 : new BigDecimal(accountBank.get(newValue).toString()).setScale(2, 4), row);
        } else if (property instanceof BooleanProp) {
            // Booleans are stored as "true" or "false", the forms the rules in propertyChanged
            // compare against.
            this.getModel().setValue("e_beforechange", accountBank.getString(newValue), row);
        }
    }

    /**
     * 获取基础资料名称
     *
     * @param baseEntityId 基础资料实体标识
     * @param BaseDataValue 值
     * @return 名称
     */
    private Object getBaseDataTypeName(String baseEntityId, Object BaseDataValue) {
        // Accounts, whether bd_accountbanks or am_accountbank, are shown by number and every other
        // basedata by name. A null value gives an empty string.
        if (BaseDataValue != null && ("bd_accountbanks".equals(baseEntityId) || "am_accountbank".equals(baseEntityId))) {
            return ((DynamicObject) BaseDataValue).get("number");
        } else if (BaseDataValue != null) {
            return ((DynamicObject) BaseDataValue).get("name");
        }
        return "";
    }

    /**
     * 初始化赋值或清空 业务变更后。（针对特殊类型的字段进行编码转名称）
     *
     * @param key
     * @param property
     * @param newValue
     */
    private void initChangeName(String key, IDataEntityProperty property, String newValue, int row) {
        // An empty value maps to itself, so clearing a value also clears its name.
        String newValueName = null;
        if (StringUtils.isEmpty(newValue)) {
            newValueName = newValue;
        } else if (property instanceof MulComboProp) {
            if (!((ComboProp) property).getComboItems().isEmpty()) {
                // The bank-function before value is a comma list of function codes. Names are
                // built from the header account's function rows whose code appears in that text,
                // in the "Name(date);" format closedCallBack uses.
                if ("e_beforechange".equals(key) && "bebankfunc".equals(this.getModel().getValue("e_changefield", row))) {
                    StringBuilder names = new StringBuilder();
                    DynamicObject bankAcct = (DynamicObject) this.getModel().getValue("accountbank");
                    DynamicObjectCollection entries = bankAcct.getDynamicObjectCollection("entry");
                    for (DynamicObject entryRow : entries) {
                        String bankfunction = entryRow.getString("e_bankfunction");
                        if (EmptyUtil.isNoEmpty(bankfunction) && newValue.contains(bankfunction)) {
                            names.append(BankFuncEnum.getName(bankfunction)).append("(").
                                    append(entryRow.get("e_predictopendate") == null ? "" :
                                            DateUtils.formatString(entryRow.getDate("e_predictopendate"), "yyyy-MM-dd")).
                                    append(")").append(";");
                        }
                    }
                    newValueName = names.toString();
                } else {
                    // Other multi-combo values are split on commas and each matching item caption
                    // is kept. Example: ",a,c," gives ["", "a", "c"], so items a and c give
                    // "NameA,NameC".
                    String[] comBoxValue = ((ComboProp) property).getComboItems()
                            .stream()
                            .filter(o -> Arrays.asList(newValue.split(",")).contains(o.getValue()))
                            .map(o -> o.getName().getLocaleValue()).toArray(String[]::new);
                    newValueName = String.join(",", comBoxValue);
                }
            } else {
                newValueName = "";
            }
        } else if (property instanceof ComboProp) {
            // Single combos take the caption of the first item whose value equals the code. With
            // no match, or no items, the name stays null.
            if (!((ComboProp) property).getComboItems().isEmpty()) {
                Optional<ValueMapItem> comBoxValue = ((ComboProp) property).getComboItems().stream()
                        .filter(o -> o.getValue().equals(newValue)).findFirst();
                if (comBoxValue.isPresent()) {
                    newValueName = comBoxValue.get().getName().getLocaleValue();
                }
            }
        } else if (property instanceof BooleanProp) {
            // Parses the same "value:name" resource used for the dialog's boolean choices and
            // takes the name whose value matches.
            String comBoxValue = ResManager.loadKDString("true:是,false:否", "CrossTranTypeEdit_1", "tmc-bei-formplugin");
            for (String value : comBoxValue.split(",")) {
                String[] kv = value.split(":");
                if (kv[0].equals(newValue)) {
                    newValueName = kv[1];
                }
            }
        } else {
            newValueName = newValue;
        }

        // Names are written silently so the e_afterchangename case does not treat them as typed
        // input. Only the after name is cut to 50 characters.
        if ("e_beforechange".equals(key)) {
            setValWithoutDataChanged(this.getView(), "e_beforechangename", newValueName, row);
        } else if ("e_afterchange".equals(key)) {
            newValueName = subString50(newValueName);
            setValWithoutDataChanged(this.getView(), "e_afterchangename", newValueName, row);
        }
    }

    /**
     * 赋值且不触发值改变事件
     *
     * @param view
     * @param propName
     * @param value
     * @param row
     */
    private void setValWithoutDataChanged(IFormView view, String propName, Object value, int row) {
        // beginInit and endInit bracket the write so no propertyChanged fires for it. updateView
        // then refreshes that cell on the client.
        view.getModel().beginInit();
        view.getModel().setValue(propName, value, row);
        view.getModel().endInit();
        view.updateView(propName, row);
    }

    /**
     * 清空行数据
     *
     * @param row
     */
    private void clearEntryRow(int row) {
        // Each reset is a normal setValue, so the change handlers in propertyChanged run for these
        // cells as well. Resetting e_changefieldname here means fieldChange must set it again
        // afterwards.
        this.getModel().setValue("e_beforechange", null, row);
        this.getModel().setValue("e_afterchange", null, row);
        this.getModel().setValue("e_reason", null, row);
        this.getModel().setValue("e_basedatatype", null, row);
        this.getModel().setValue("e_basedata", null, row);
        this.getModel().setValue("e_currency", null, row);
        this.getModel().setValue("e_settlementtype", null, row);
        this.getModel().setValue("e_relatedsettleacct", null, row);
        this.getModel().setValue("e_mulstrategy", null, row);
        this.getModel().setValue("e_changefieldname", null, row);
    }

    /**
     * 判断数组 a 中的元素是否全部包含在数组 b 中
     *
     * @param a 数组a
     * @param b 数组b
     * @return 判断结果
     */
    private boolean containArray(String[] a, String[] b) {
        // Duplicates and order are ignored. Example: a = ["A","B"] and b = ["B","A","C"] gives
        // true, while a = ["A","D"] gives false.
        return Arrays.asList(b).containsAll(Arrays.asList(a));
    }

    /**
     * 检查资金归集是否被赋值为否
     *
     * @return 是否被赋值为否
     */
    private boolean isMoneypoolChangedToFalse() {
        // True when any entryentity row changes ismoneypool to "false". An empty entry list gives
        // false.
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isEmpty(entries)) {
            return false;
        }
        return entries.stream()
                .anyMatch(entry ->
                        "ismoneypool".equals(entry.getString("e_changefield")) &&
                                "false".equals(entry.getString("e_afterchange")));
    }

    /**
     * 设置资金层级和主账户相关字段是否必填
     *
     * @param required 是否必填
     */
    private void setMoneyPoolRelatedFieldsRequired(boolean required) {
        // Visits every entryentity row. For rows changing masteraccount or level it toggles
        // whether the after cells are required. When they are not required, their after values are
        // cleared and the affected cells refreshed.
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isEmpty(entries)) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            String changeField = (String) getModel().getValue("e_changefield", i);
            if ("masteraccount".equals(changeField)) {
                ((TextEdit) this.getControl("e_afterchange")).setMustInput(required);
                ((TextEdit) this.getControl("e_afterchangename")).setMustInput(required);
                ((BasedataEdit) this.getControl("e_basedata")).setMustInput(required);
                if (!required) {
                    // Clearing is needed so a master account or level entered while the pool was
                    // on is not submitted once the pool is off.
                    getModel().setValue("e_afterchange", null, i);
                    getModel().setValue("e_afterchangename", null, i);
                    getModel().setValue("e_basedata", null, i);
                }
                this.getView().updateView("e_afterchange", i);
                this.getView().updateView("e_afterchangename", i);
                this.getView().updateView("e_basedata", i);
            }
            if ("level".equals(changeField)) {
                ((TextEdit) this.getControl("e_afterchange")).setMustInput(required);
                ((TextEdit) this.getControl("e_afterchangename")).setMustInput(required);
                if (!required) {
                    getModel().setValue("e_afterchange", null, i);
                    getModel().setValue("e_afterchangename", null, i);
                }
                this.getView().updateView("e_afterchange", i);
                this.getView().updateView("e_afterchangename", i);
            }
        }
    }

    /**
     * 处理电子付款相关字段
     *
     * @param fieldColumn 字段
     */
    private void dealElecPayment(Map<String, LocaleString> fieldColumn) {
        // Trims the changeable-field map to what fits the mix of selected accounts. iselecpayment
        // is never offered, and the set holds the distinct electronic-payment flags of the
        // accounts in entryentity2.
        fieldColumn.remove("iselecpayment");

        // 选择的账户集合
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity2");
        // 标记集合，判断选择的账户是否同时存在电子付款和线下账户
        Set<Boolean> isElecPayment = entryEntity.stream()
                .map(entry -> entry.getDynamicObject("e_accountbank").getBoolean("iselecpayment"))
                .collect(Collectors.toSet());
        // With no selected accounts, only iselecpayment is removed.
        if (isElecPayment.isEmpty()) {
            return;
        }
        // With several accounts, relatedsettleacct and mulstrategy are never offered, since both
        // F7s filter by the first account alone.
        if (entryEntity.size() > 1) {
            fieldColumn.remove("relatedsettleacct");
            fieldColumn.remove("mulstrategy");
            // 同时选择了线上和线下账户
            if (isElecPayment.size() > 1) {
                fieldColumn.remove("elecpaymenttype");
                fieldColumn.remove("elecpaymentlevel");
                fieldColumn.remove("issetbankinterface");
                fieldColumn.remove("bankfunc");
                fieldColumn.remove("bebankfunc");
                fieldColumn.remove("bankinterface");
                fieldColumn.remove("currency");
                fieldColumn.remove("defaultcurrency");
                fieldColumn.remove("openorg");
                fieldColumn.remove("company");
            } else {
                // All accounts share one flag here, so the single set element decides which group
                // of fields is removed.
                if (Boolean.TRUE.equals(isElecPayment.iterator().next())) {
                    fieldColumn.remove("currency");
                    fieldColumn.remove("openorg");
                    fieldColumn.remove("company");
                } else {
                    fieldColumn.remove("elecpaymenttype");
                    fieldColumn.remove("elecpaymentlevel");
                }
            }
        } else {
            // 只选择了线下账户
            if (!Boolean.TRUE.equals(isElecPayment.iterator().next())) {
                fieldColumn.remove("relatedsettleacct");
                fieldColumn.remove("elecpaymenttype");
                fieldColumn.remove("elecpaymentlevel");
            } else {
                // 只选择了线上账户
                fieldColumn.remove("openorg");
                fieldColumn.remove("company");
                fieldColumn.remove("currency");
            }
        }
    }

}
