/*
 * Drives the edit form of a bank account record by reacting to form lifecycle events, field
 * changes, toolbar operations and dialog callbacks, so that dependent fields, control visibility,
 * lookup filters and related-bill lists stay consistent with the data. Values move from the form
 * model into handlers, which consult organisation parameters, the bank-enterprise login list and
 * database queries, then write results back into the model or open other forms. Two pieces of
 * state are shared through the page cache. One is the serialized login-list result, written by
 * initBankVersionBox and read later by initBankAcctTypes. The other is the "saveConfirmCallBack"
 * flag, which lets a confirmed save pass the proxy-account check once. afterBindData runs
 * handleBtnShow before loadFields, and afterDoOperation runs loadFields again after every save.
 */
package kd.tmc.am.formplugin.bankacct;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.RelBillEnum;
import kd.tmc.am.common.helper.AmCommonHelper;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.InventoryGoodsAssociateHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.service.servicehlper.BankServiceHelper;

/**
 * Form plugin for the account editor; it also listens for hyperlink clicks on the relation card
 * entry so a listed related bill can be opened.
 */
public class BankAccountEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Records the cached login-list JSON at each step and any failure while building the bank
     * interface dropdown.
     */
    private static final Log logger = LogFactory.getLog(BankAccountEdit.class);

    /**
     * Serves both as the confirm-dialog callback id and as the operation key that is re-invoked
     * after the user confirms, so it must stay equal to the "save" key tested in
     * beforeDoOperation.
     */
    private String CALLBACKKEY_SAVE = "save";

    @Override
    public void afterCreateNewData(EventObject e) {
        // When a new record already carries currencies, the default currency and its visibility
        // are derived right away, just as a user edit would. Account status is shown only when the
        // form is not in ADDNEW status. The cast assumes the form was opened with a bill show
        // parameter.
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection currencys = model.getDataEntity().getDynamicObjectCollection("currency");
        if (null != currencys && currencys.size() > 0) {
        	currencyChange(currencys);
        }
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(false, "acctstatus");
        }else {
            this.getView().setVisible(true, "acctstatus");
        }
    }

    /**
     * Shared by afterBindData and the post-save path in afterDoOperation, so every step here must
     * tolerate running more than once on the same form.
     */
    protected void loadFields(){
        // 新增时校验资金组织是否要求通过开户流程开户
        verifyProcParam();
        IDataModel model = this.getModel();
        // Reads the data entity after verifyProcParam, so on a new record it sees company and
        // openorg already cleared when that check fails.
        DynamicObject bankAcct = (DynamicObject) model.getDataEntity();
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        String finorgType = bankAcct.getString("finorgtype");
        // The bank-enterprise connection group is hidden only when the financial organisation type
        // equals the clearing-house value; any other or blank type leaves its visibility as it
        // was.
        if(finorgType != null && !finorgType.trim().isEmpty() && finorgType.equals(FinOrgTypeEnum.CLEARINGHOUSE.getValue())){
            // 隐藏银企连接
            this.getView().setVisible(false, "fs_bebankinfo");
        }
        // Optional custom parameter; when the form is opened from an approval flow it carries
        // "AUDITFLOW".
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");

        // 获取关联单据
        getRelations(bankAcct);
        // && binds tighter than ||, so this reads as ADDNEW or (scene present and equal to
        // "AUDITFLOW"). In both cases the right panel that holds related bills is collapsed.
        if(status == OperationStatus.ADDNEW || scene != null && scene.equals("AUDITFLOW"))  {
            SplitContainer control = (SplitContainer)this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
        }
        // 非内部账户且已设置银企接口时，初始化银行接口下拉列表
        if (model.getValue("inneracct") == null && model.getDataEntity().getBoolean("issetbankinterface")) {
            initBankVersionBox(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The change button is shown only when the form was opened inside the "am" app;
        // handleBtnShow below may hide it again depending on status.
        String appId = this.getView().getFormShowParameter().getAppId();
        this.getView().setVisible("am".equals(appId), "bar_change");

        // Must run before loadFields, because loadFields and the code below set further visibility
        // that should win over the button defaults.
        this.handleBtnShow();
        this.loadFields();

        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        // Once a record exists, the virtual-account flag is locked. On new records it stays
        // editable and is also set from the bank category in propertyChanged.
        if (!OperationStatus.ADDNEW.equals(status)) {
            getModel().getDataEntity();
           getView().setEnable(Boolean.FALSE, "isvirtual");
        }
        if (OperationStatus.EDIT.equals(status)) {
            Map<String,Object> map = billShowParameter.getCustomParams();
            // Absent "changeOp" counts as false. The tip panel appears only when the form was
            // opened for a change while the company's AM003 parameter is off; this overrides the
            // hide done in handleBtnShow.
            boolean isChangeOp = map.get("changeOp") == null ? false : (Boolean)map.get("changeOp");

            // The cast assumes company is set on records opened in EDIT status.
            boolean isChangeApply = AmParameterHelper.getAppBoolParameter(((DynamicObject) this.getModel().
                    getValue("company")).getLong("id"),TmcParamEnum.AM003.getValue());
            this.getView().setVisible((!isChangeApply) && isChangeOp, "changetipsap");
        }

        // Unboxed directly, so issetbankinterface must have a value. When it is true, both
        // interface and function dropdowns become mandatory, matching what propertyChanged does
        // when the box is ticked.
        boolean isBank = (Boolean)this.getModel().getValue("issetbankinterface");
        if (isBank) {
            ((ComboEdit)this.getControl("bebankfunc")).setMustInput(true);
            ((ComboEdit)this.getControl("bankinterface")).setMustInput(true);
        }
        // Binding writes values through setValue (function text, related bills, default
        // selections); clearing the dirty flag keeps these from prompting an unsaved-changes
        // warning on close.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are attached once per form. innitAcctPurpose reads the company at this moment,
        // so a company chosen later does not add its filter.
        super.registerListener(e);
        this.initControlEvi();
        this.innitAcctPurpose();

        // Routes clicks on hyperlink fields of relationentry to hyperLinkClick.
        CardEntry cardEntry = (CardEntry)this.getView().getControl("relationentry");
        cardEntry.addHyperClickListener(this);

        // Toolbar item clicks and clicks on the bankfunction control both reach this plugin; click
        // handles only the latter.
        this.addItemClickListeners("tbmain");
        this.addClickListeners("bankfunction");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Opens the bank-function list as a modal form, seeded with this record's pk, open date,
        // payment flag and a copy of the function entry rows.
        if (StringUtils.equals("bankfunction", control.getKey())) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("am_bankfunclist");
            // The pk value is sent as a string.
            formShowParameter.setCustomParam("pkid",this.getModel().getDataEntity().getPkValue().toString());
            formShowParameter.setCustomParam("opendate",this.getModel().getValue("opendate"));
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
            if (null != entries && !entries.isEmpty()) {
                // Each row becomes a plain map using the same keys (e_enable, id, e_bankfunction,
                // dates, e_billinfo, seq) that closedCallBack writes back into the entry, so both
                // directions must keep the key set in step.
                List<Map<String,Object>> listMap = new ArrayList<>();
                for (DynamicObject row : entries) {
                    Map<String,Object> map = new HashMap<>();
                    map.put("e_enable",row.get("e_enable"));
                    map.put("id",row.getPkValue());
                    map.put("e_bankfunction",row.get("e_bankfunction"));
                    map.put("e_predictopendate",row.get("e_predictopendate"));
                    map.put("e_actualopendate",row.get("e_actualopendate"));
                    map.put("e_billinfo",row.get("e_billinfo"));
                    map.put("seq",row.get("seq"));
                    listMap.add(map);
                }
                formShowParameter.setCustomParam("entries",listMap);
            }
            formShowParameter.setCustomParam("iselecpayment",this.getModel().getValue("iselecpayment"));
            // The action id "am_bankfunclist" is matched in closedCallBack to receive the edited
            // rows.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"am_bankfunclist"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Restricts the account-property lookup to leaf nodes (isleaf = 1), but only when a company is
     * present and its "isselectend" app parameter is on. Otherwise the lookup is left unfiltered.
     */
    private void innitAcctPurpose(){
        DynamicObject bankAcct = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject company =(DynamicObject) bankAcct.getDynamicObject("company");
        BasedataEdit accProp = (BasedataEdit) this.getControl("acctproperty");
        // The control is fetched before this check, but no listener is added when the company is
        // empty.
        if(EmptyUtil.isEmpty(company)){
            return;
        }
        boolean isShowEnd =AmParameterHelper.getAppBoolParameter(company.getLong("id"), "isselectend");
        if(!isShowEnd){
            // 参数未开启，则不做处理
            return;
        }
        accProp.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取基础资料F7的基类参数
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("isleaf", "=", "1");

            //设置过滤条件
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Installs lookup filters and selection checks on the currency-related and strategy fields.
     * The captured bankAcct is read inside each lambda when the lookup opens, so the filters use
     * the currencies present at selection time rather than at registration.
     */
    protected void initControlEvi() {
        DynamicObject bankAcct = (DynamicObject) this.getModel().getDataEntity();
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
        currencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only currencies that are enabled and in status "C" can be picked.
            QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit defaultCurrencyF7 = (BasedataEdit) this.getControl("defaultcurrency");
        defaultCurrencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            // The default currency can only be one of the currencies already chosen on the
            // account; see getCurrencyQFilter.
            QFilter currencyQFilter= this.getCurrencyQFilter(bankAcct);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //设置过滤条件
            showParameter.getListFilterParameter().setFilter(currencyQFilter);
        });

        // 多选资金策略过滤
        BasedataEdit strategyMulF7 = (BasedataEdit) this.getControl("mulstrategy");
        strategyMulF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Collects the chosen currency ids. With currencies {1, 2} the user may pick several
            // strategies; with {1} only one, because each currency may hold at most one strategy.
            Set<Long> currencySet = bankAcct.getDynamicObjectCollection("currency").stream().map(acct -> acct.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("currency.id", "in", currencySet);
            if (currencySet.size() == 1) {
                // 只有一个币别时，资金策略单选
                showParameter.setMultiSelect(false);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        // Checks the picked strategies for duplicate currencies after selection, by loading each
        // strategy's currency from am_strategy.
        strategyMulF7.addAfterF7SelectListener((afterF7SelectEvent) -> {
            ListSelectedRowCollection selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
            DynamicObjectCollection selectStrategy = QueryServiceHelper.query("am_strategy", "id,currency.id",
                    new QFilter[]{new QFilter("id", "in", selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))});
            // Sized by the selected row count because there is at most one currency per selected
            // strategy.
            Set<Object> currencySet = new HashSet<>(selectedRows.size());
            for (DynamicObject selectedRow : selectStrategy) {
                long currencyId = selectedRow.getLong("currency.id");
                //若出现一个币种超过一条的请提示
                if (currencySet.contains(currencyId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("账户的单个币种最多仅允许关联一个账户管理策略，请重新选择。", "BankAccountEdit_6", "tmc-am-formplugin", new Object[0]));
                    this.getModel().setValue("mulstrategy", null);
                    break;
                }
                currencySet.add(currencyId);
            }

        });

        BasedataEdit settlementtypeF7 = (BasedataEdit) this.getControl("settlementtype");
        settlementtypeF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Same enabled and status "C" rules as currency, and settlement types whose own type
            // is "0" are excluded.
            QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")).and(new QFilter("settlementtype", "!=", "0"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        // 代理币别控制
        BasedataEdit proxyCurrency = (BasedataEdit) this.getControl("proxycurrency");
        proxyCurrency.addBeforeF7SelectListener((evt) -> {
            // The proxy currency is limited to the account's own currencies, in the same way as
            // the default currency.
            QFilter currencyQFilter= this.getCurrencyQFilter(bankAcct);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置过滤条件
            showParameter.getListFilterParameter().setFilter(currencyQFilter);
        });

        // 主账号不允许选择已关闭的账户，并保留列表原有过滤条件
        BasedataEdit masterAccountF7 = (BasedataEdit) this.getControl("masteraccount");
        // Master-account lookup: starts from "status not closed" and passes each filter already on
        // the list to and() on it before setting it as the list filter.
        masterAccountF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> billListFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter masterAccountQFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            for (QFilter filter : billListFilters) {
                masterAccountQFilter.and(filter);
            }
            showParameter.getListFilterParameter().setFilter(masterAccountQFilter);
        });
    }


    /**
     * Builds an "id in (...)" filter from the account's multi-select currency rows, using each
     * row's fbasedataid pk. The pk is cast to Long, so currency keys must be longs. With no
     * currencies the set is empty.
     */
    public QFilter getCurrencyQFilter(DynamicObject bankAcct) {
        DynamicObjectCollection currencyCol = (DynamicObjectCollection) bankAcct.getDynamicObjectCollection("currency");
        Set<Long> currencyIDs = new HashSet<>();

        for (DynamicObject prop : currencyCol) {
            currencyIDs.add((Long) ((DataEntityBase)prop.get("fbasedataid")).getPkValue());
        }

        QFilter qFilter = new QFilter("id", "in", currencyIDs);
        return qFilter;
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record keeps bebankfunc but its display text is regenerated. getBankFunction
        // also rebuilds the interface dropdown when the bank interface is set.
        boolean isSetBankInterface = this.getModel().getDataEntity().getBoolean("issetbankinterface");
        String bebankfunc =(String) this.getModel().getValue("bebankfunc");
        // 根据银企功能重新生成功能描述
        String funcStr = this.getBankFunction(isSetBankInterface,bebankfunc);
        this.getModel().setValue("bankfunction",funcStr);

        // Copy-specific cleanup of the grant and signet entries; see clearInvalidGoodsAfterCopy.
        clearInvalidGoodsAfterCopy();
    }

    /**
     * Removes rows from the net-bank grant entry (keyed by "goods") and the signet entry (keyed by
     * "signetnumber") through the helper. The boolean passed selects which ebank-flag rows the
     * helper removes.
     */
    private void clearInvalidGoodsAfterCopy() {
        IDataModel model = this.getModel();
        InventoryGoodsAssociateHelper.removeEntryRowsByEbankFlag(model, "netbankgrantentity", "goods", true);
        InventoryGoodsAssociateHelper.removeEntryRowsByEbankFlag(model, "entrysignetentity", "signetnumber", false);
    }

    /**
     * Turns the stored comma list of function codes into display names joined by "；", and only
     * when the bank interface is set; otherwise it returns "". Example: ",x,y," loses its leading
     * comma to become "x,y,". split drops the trailing empty piece, giving [x, y]. The result is
     * "X；Y；", and the last character is then removed to give "X；Y".
     */
    public String getBankFunction(boolean isSetBankInterface,String bebankfunc){
        StringBuilder names =new StringBuilder();
        if(isSetBankInterface){
            // Side effect: the interface dropdown is rebuilt without changing the selection, which
            // also refreshes the account-type list.
            this.initBankVersionBox(false);
            if(StringUtils.isNotBlank(bebankfunc)) {
                if(bebankfunc.startsWith(",")){
                    bebankfunc = bebankfunc.substring(1);
                }
                String[] values = bebankfunc.split(",");
                for(int i=0;i<values.length;i++){
                    // Blank pieces, such as those from ",," in the middle, are skipped so no empty
                    // name or extra separator is added.
                    if(StringUtils.isNotBlank(values[i])) {
                        String value = BankFuncEnum.getName(values[i]);
                        names.append(value);
                        names.append("；");
                    }
                }
            }
            // Removes the final "；" separator; a StringBuilder with no names is blank, so an empty
            // result is left as is.
            if(StringUtils.isNotBlank(names)){
                names.deleteCharAt(names.length()-1);
            }
        }
        return names.toString();
    }

    /**
     * Only hyperlinks on the "billname" field open a bill; other hyperlink fields in the entry are
     * ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        if ("billname".equals(key)) {
            dealRelation(evt);
        }
    }

    private void dealRelation(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // A negative row index means no entry row was clicked, so nothing opens.
        if (rowIndex > -1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("relationentry", rowIndex);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("pkValue", entryRowEntity.get("relationbillid"));
            // billtype holds a form id (RelBillEnum value set by getInfoObject), which is why it
            // can be used directly as formId.
            paramMap.put("formId", entryRowEntity.get("billtype"));
            paramMap.put("showType", ShowType.MainNewTabPage);
            AmCommonHelper.showWebBill(paramMap, this);
        }
    }


    /**
     * Replaces the relationentry rows with the related open, close and change bills of this
     * account, oldest first.
     */
    private void getRelations(DynamicObject bankAcct) {
        List<Map<String, Object>> billMap = getInfoObject(bankAcct);
        AbstractFormDataModel abstractFormDataModel=(AbstractFormDataModel) this.getModel();
        TmcViewInputHelper.batchFillEntity("relationentry",abstractFormDataModel, billMap);
    }

    /**
     * Gathers related bills from three forms. Open bills are matched by account number, so they
     * are found even before this account has a pk. Close bills are matched by the account pk in
     * accountbank, and change bills by the pk in entryentity2.e_accountbank. An empty account
     * number returns an empty list without querying.
     */
    private List<Map<String, Object>> getInfoObject(DynamicObject bankAcct) {

        // 银行账号
        String bankNum = bankAcct.getString("bankaccountnumber");
        if (EmptyUtil.isEmpty(bankNum)) {
            return new ArrayList<>();
        }
        // 获取银行账户id
        Object bankAcctId = bankAcct.getPkValue();
        // 获取开户申请单
        QFilter numFilter = new QFilter("bankaccountnumber", "in", bankNum);
        Map<String, Object> bill = new HashMap<>();
        // Reuses the bank number as a one-value "in" filter.
        DynamicObjectCollection openBills = QueryServiceHelper.query("am_accopenbill", "id,createtime,applier.name", new QFilter[]{numFilter});
        // 获取关闭账户申请单
        QFilter bankFilter = new QFilter("accountbank", "in", bankAcctId);
        DynamicObjectCollection closeBills = QueryServiceHelper.query("am_acctclosebill", "id,createtime,applier.name", new QFilter[]{bankFilter});
        QFilter changeFilter = new QFilter("entryentity2.e_accountbank", "in", bankAcctId);
        // 获取变更申请单
        DynamicObjectCollection changeBills = QueryServiceHelper.query("am_changeapply", "id,createtime,applyuser.name", new QFilter[]{changeFilter},"createtime");

        List<Map<String, Object>> billList = new ArrayList<>(openBills.size() + closeBills.size());
        for (DynamicObject openBill : openBills) {
            // The display name is built from a localized "%1$s submitted %2$s" pattern, filled
            // with the applicant name and the bill kind name; change bills take the name from
            // applyuser instead of applier.
            bill = getRelationBill(String.format(ResManager.loadKDString("%1$s提交%2$s", "BankAccountEdit_0", "tmc-am-formplugin", new Object[0]), openBill.get("applier.name"), RelBillEnum.OPENBILL.getName()), RelBillEnum.OPENBILL.getValue(), openBill.getDate("createtime"), openBill.get("id"));
            billList.add(bill);
        }
        for (DynamicObject closeBill : closeBills) {
            bill = getRelationBill(String.format(ResManager.loadKDString("%1$s提交%2$s", "BankAccountEdit_0", "tmc-am-formplugin", new Object[0]), closeBill.get("applier.name"), RelBillEnum.CLOSEBILL.getName()), RelBillEnum.CLOSEBILL.getValue(), closeBill.getDate("createtime"), closeBill.get("id"));
            billList.add(bill);
        }
        for (DynamicObject changeBill : changeBills) {
            bill = getRelationBill(String.format(ResManager.loadKDString("%1$s提交%2$s", "BankAccountEdit_0", "tmc-am-formplugin", new Object[0]), changeBill.get("applyuser.name"), RelBillEnum.CHANGEBILL.getName()), RelBillEnum.CHANGEBILL.getValue(), changeBill.getDate("createtime"), changeBill.get("id"));
            billList.add(bill);
        }


        // 按照创建时间排序
        billList.sort((bill1,bill2)->{
            Date date1 = (Date) bill1.get("createdate");
            Date date2 = (Date) bill2.get("createdate");

            return date1.compareTo(date2);
        });

        // 修改时间格式
        return billList.stream().peek((map)->{
            Date date = (Date) map.get("createdate");
            map.put("createdate", DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss"));
        }).collect(Collectors.toList());
    }

    /**
     * @param billName 单据名称
     * @param billType 单据标示
     * @param createDate 创建时间
     * @param pkValue 单据ID
     * @return 封装好的单据信息Map
     */
    public Map<String, Object> getRelationBill(String billName, String billType, Date createDate, Object pkValue) {
        // Keys must match the relationentry field names used by batchFillEntity, and dealRelation
        // later reads billtype and relationbillid from the filled rows. createdate stays a Date
        // until getInfoObject formats it.
        Map<String, Object> bill = new HashMap<>();
        bill.put("billname", billName);
        bill.put("billtype", billType);
        bill.put("createdate", createDate);
        bill.put("relationbillid", pkValue);
        return bill;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Dispatches on the changed field name and uses only the first change entry's new value,
        // so multi-row changes are handled as their first row.
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        IDataModel model = this.getModel();
        switch (propName) {
            case "company":
                // A new company may require account opening through a process; on a new record
                // verifyProcParam then clears company and openorg.
                verifyProcParam();
                break;
            case "bank":
                // 切换银行时取消银企接口设置并清空账户名称
                this.getModel().setValue("issetbankinterface", "0");
                this.getModel().setValue("acctname", null);
                //获取银行分类
                DynamicObject bankObj  = null != propValue ? (DynamicObject) propValue : null;
                // 根据银行类别判断是否支持虚拟账户
                if (bankObj != null) {
                    DynamicObject bankCate = bankObj.getDynamicObject("bank_cate");
                    if (EmptyUtil.isNoEmpty(bankCate)) {
                        Long id = (Long) bankCate.getPkValue();
                        // isvirtual is "1" only when the category id is non-empty and the helper
                        // returns Boolean.TRUE; a null or false answer gives "0". Without a bank
                        // category the flag is left untouched.
                        String isvirtual = EmptyUtil.isNoEmpty(id)
                                && Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(id))
                                ? "1" : "0";
                        this.getModel().setValue("isvirtual", isvirtual);
                    }
                }
                break;
            case "currency":
                // A null collection is skipped; an empty one is also ignored inside
                // currencyChange.
                DynamicObjectCollection props = null != propValue ? (DynamicObjectCollection) propValue : null;
                if (props != null) {
                	currencyChange(props);
                }
                break;
            case "defaultcurrency":
                defCurrencyChange(propValue);
                break;
            case "accttype":
                // Changing the account type always drops both default-payment and default-receipt
                // flags, so they must be ticked again.
                model.setValue("isdefaultpay", "0");
                model.setValue("isdefaultrec", "0");
                break;
            case "opendate":
                // Reads the stored value rather than propValue; a cleared date ends here.
                Object operDate = model.getValue("opendate");
                if (EmptyUtil.isEmpty(operDate)) {
                    break;
                }
                // Both dates go through the same DateUtils call so the comparison uses matching
                // forms. A date later than today is replaced with the current date and a tip is
                // shown. If that write re-enters here, the new value equals today and no further
                // reset happens.
                Date operDateFormat = DateUtils.getDataFormat((Date) operDate, true);
                Date newDate = DateUtils.getDataFormat(new Date(), true);
                if (operDateFormat.compareTo(newDate) > 0) {
                    model.setValue("opendate", new Date());
                    this.getView().showTipNotification((new AmBizResource()).getOpendateError());
                }
                break;
            case "issetbankinterface":
                // Ticking the box without a bank shows an error and unticks it. Unticking makes
                // bebankfunc optional again through the else branch below.
                if(model.getDataEntity().getBoolean("issetbankinterface")){
                    DynamicObject bank = (DynamicObject) model.getDataEntity().getDynamicObject("bank");
                    if(EmptyUtil.isEmpty(bank)){
                        this.getView().showErrorNotification((new AmBizResource()).getErrorMissfinorg());
                        model.setValue("issetbankinterface","0");
                        break;
                    }
                    //获取该银行账户有使用权的银行版本
                    int BankVersionSize = 0;
                    ComboEdit bankInterfaceControl = (ComboEdit) this.getControl("bankinterface");
                    // Passing true lets initBankVersionBox pick an interface and fill the account
                    // types. An exception here unticks the box and makes both dropdowns optional
                    // before returning.
                    try {
                        BankVersionSize = initBankVersionBox(true);
                    } catch (Exception e) {
                        // 银行数据获取异常时取消勾选
                        model.setValue("issetbankinterface","0");
                        bankInterfaceControl.setMustInput(false);
                        this.getView().showErrorNotification(e.getMessage());
                        ((ComboEdit)this.getControl("bebankfunc")).setMustInput(false);
                        return;
                    }
                    // With no usable interface, the user is told to check the channel
                    // configuration and the dropdown is emptied, yet both fields are still made
                    // mandatory, so the record cannot be saved without an interface.
                    if(BankVersionSize < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("银企接口异常，银企接口列表未获取到可用数据， " +
                                "请前往“银企云 > 查询与支付 > 银企连接通道配置”，检查相关银企接口是否已配置。", "BankAccountEdit_5", "tmc-am-formplugin", new Object[0]));
                        bankInterfaceControl.setComboItems(null);
                    }
                    ((ComboEdit)this.getControl("bebankfunc")).setMustInput(true);
                    bankInterfaceControl.setMustInput(true);
                }else{
                    ((ComboEdit)this.getControl("bebankfunc")).setMustInput(false);
                }
                break;
            case "isdefaultrec":
                // Looks for another account (not this one) in the same company that is already
                // default-receiving and not closed. If one exists, the user is asked to confirm
                // taking over; the "defaultrec" callback reverts the flag on any answer other than
                // Yes.
                if (model.getDataEntity().getBoolean("isdefaultrec")) {
                    // 根据当前单据的组织，获取当前组织下未关闭的其他默认收款户
                    DynamicObject bankAcctRecs = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                            "company,isdefaultpay,isdefaultrec,bankaccountnumber",
                            new QFilter[]{
                                    new QFilter("id", "!=", getModel().getDataEntity().getPkValue()),
                                    new QFilter("company", "=", ((DynamicObject) getModel().getValue("company")).getPkValue()),
                                    new QFilter("isdefaultrec", "=", Boolean.TRUE),
                                    new QFilter("acctstatus", "!=", "closed") //状态不为已关闭
                            });
                    // Only one conflicting account is loaded; its number is shown beside this
                    // record's number in the prompt.
                    if (EmptyUtil.isNoEmpty(bankAcctRecs)) {
                        //若存在 则提供提示
                        this.getView().showConfirm(String.format(ResManager.loadKDString("当前资金组织已设置银行账号“%1$s”为默认收款户，请确认是否要变更银行账号“%2$s”做为默认收款户？",
                                        "BankAccountEdit_3", "tmc-am-formplugin", new Object[0]), bankAcctRecs.getString("bankaccountnumber"),
                                getModel().getValue("bankaccountnumber")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("defaultrec", this));
                    }
                }
                break;
            case "isdefaultpay":
                // Same check as for default receiving, applied to the default-payment flag, with
                // callback id "defaultpay".
                if (model.getDataEntity().getBoolean("isdefaultpay")) {
                    // 根据当前单据的组织，获取当前组织下未关闭的其他默认付款户
                    DynamicObject bankAcctPays = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "company,isdefaultpay," +
                            "isdefaultrec,bankaccountnumber",
                            new QFilter[]{
                                    new QFilter("id", "!=", getModel().getDataEntity().getPkValue()),
                                    new QFilter("company", "=", ((DynamicObject) getModel().getValue("company")).getPkValue()),
                                    new QFilter("isdefaultpay", "=", Boolean.TRUE),
                                    new QFilter("acctstatus", "!=", "closed") //状态不为已关闭
                            });
                    if (EmptyUtil.isNoEmpty(bankAcctPays)) {
                        //若存在 则提供提示
                        this.getView().showConfirm(String.format((ResManager.loadKDString("当前资金组织已设置银行账号“%1$s”为默认付款户，" +
                                        "请确认是否要变更银行账号“%2$s”做为默认付款户？", "BankAccountEdit_4", "tmc-am-formplugin", new Object[0])), bankAcctPays.getString("bankaccountnumber"),
                                getModel().getValue("bankaccountnumber")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("defaultpay", this));
                    }
                }
                break;
            case "bankinterface":
                // 银行接口变化后重新加载账户类型
                this.initBankAcctTypes();
                break;
            case "strategy":
                // Keeps the single-strategy field and the multi-strategy field in step when the
                // form has both. Writing without firing a change event keeps the "mulstrategy"
                // case from writing "strategy" back again.
                if (getModel().getDataEntity().containsProperty("mulstrategy")) {
                    if (EmptyUtil.isNoEmpty(propValue)) {
                        DynamicObject strategy = (DynamicObject) propValue;
                        DynamicObjectCollection mulStrategy = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "mulstrategy", new DynamicObject[]{strategy});
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "mulstrategy", mulStrategy);
                    }else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "mulstrategy", null);
                    }
                }
                break;
            case "mulstrategy":
                // Picks, among the chosen strategies, the one whose currency equals the default
                // currency and writes its id to "strategy", or null if none matches. Example:
                // default currency 7, strategies in currencies 3 and 7 gives the one in 7. Without
                // a default currency, strategy is left unchanged.
                if (EmptyUtil.isNoEmpty(propValue)) {
                    DynamicObjectCollection mulStrategy = (DynamicObjectCollection) propValue;
                    DynamicObject defaultCurrency = (DynamicObject) getModel().getDataEntity().getDynamicObject("defaultcurrency");
                    if (EmptyUtil.isEmpty(defaultCurrency)) {
                        break;
                    }
                    // Both sides are primitive longs, so == compares values.
                    DynamicObject strategy = mulStrategy.stream().filter(stg -> stg.getDynamicObject("fbasedataid").getLong("currency.id") == defaultCurrency.getLong("id")).findFirst().orElse(null);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "strategy", strategy == null ? null : Long.valueOf(strategy.getDynamicObject("fbasedataid").getLong("id")));
                }else {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "strategy", null);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Dispatches on the callback id set when the confirm box was shown.
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // For the default-flag prompts, any result other than Yes, including closing the box,
        // turns the flag back off.
        if (StringUtils.equals(id, "defaultrec") && !MessageBoxResult.Yes.equals(res)) {
            this.getModel().setValue("isdefaultrec", Boolean.valueOf(false));
        } else if (StringUtils.equals(id, "defaultpay") && !MessageBoxResult.Yes.equals(res)) {
            this.getModel().setValue("isdefaultpay", Boolean.valueOf(false));
        } else if (StringUtils.equals(id, CALLBACKKEY_SAVE) && MessageBoxResult.Yes.equals(res)) {
            this.getView().getPageCache().put("saveConfirmCallBack","1");
            this.getView().invokeOperation(CALLBACKKEY_SAVE);
        }
    }

    /**
     * Fetches the bank-enterprise login list for the account, caches it, and fills the bank
     * interface dropdown with "name  code" labels. The entries kept depend on the e-payment flag.
     * When isSelectFirst is true, it selects the interface whose name contains the bank keyword,
     * falling back to the first item or to "". Every exception is caught and logged; with
     * isSelectFirst it goes on to the caller, else it is shown and the method returns the item
     * count reached so far (0 if it failed before counting).
     */
    private int initBankVersionBox(boolean isSelectFirst) {
        int BankVersionSize = 0;
        try {
            EBGetLoginListResult loginListResult = BankServiceHelper.getLoginListResult(this.getModel().getDataEntity());
            Map<String, String> bankVersionMap = loginListResult.getLoginMap();
            // The full result is cached before any filtering, so initBankAcctTypes can look up
            // account types for any interface key.
            this.getView().getPageCache().put("EBGetLoginListResult", JSON.toJSONString(loginListResult));
            logger.info("BankAccountEdit initBankAcctTypes cache Str 1:{}",JSON.toJSONString(loginListResult));
            if(null != bankVersionMap) {

                // iselecpayment为是时仅保留ECNY接口
                if (Boolean.TRUE.equals(this.getModel().getValue("iselecpayment"))) {
                    List<String> bankVersionList = new ArrayList<String>(10);
                    for (String key :bankVersionMap.keySet()) {
                        if(!key.contains("ECNY")) {
                            bankVersionList.add(key);
                        }
                    }
                    // Keys are collected first and removed afterwards because removing from the
                    // map while iterating its keySet would throw ConcurrentModificationException.
                    bankVersionList.forEach(bankVersionMap::remove);
                } else {
                    // 否则移除ECNY接口
                    List<String> bankVersionList = new ArrayList<String>(10);
                    for (String key:bankVersionMap.keySet() ) {
                        if(key.contains("ECNY")) {
                            bankVersionList.add(key);
                        }
                    }
                    bankVersionList.forEach(bankVersionMap::remove);
                }
                List<ComboItem> bankVersionItems = new ArrayList<>(bankVersionMap.size());
                // 显示名称后附接口编码
                for(Map.Entry<String,String> entry : bankVersionMap.entrySet()){
                    // The label appends two spaces and the key to the interface name; the combo
                    // value is the key alone.
                    ComboItem item =new ComboItem(new LocaleString(entry.getValue()+"  "+entry.getKey()),entry.getKey());
                    bankVersionItems.add(item);
                }
                ComboEdit bankVersion = (ComboEdit) this.getControl("bankinterface");
                bankVersion.setComboItems(bankVersionItems);

                BankVersionSize = bankVersionItems.size();
                if (isSelectFirst) {
                    String keyword = getKeyword(this.getModel().getDataEntity());
                    // A null keyword matches nothing, so the first dropdown item is used; with no
                    // items the field is set to "".
                    List<Map.Entry<String, String>> keywordMatchList = bankVersionMap.entrySet().stream().filter(o -> keyword != null && o.getValue().contains(keyword.trim())).collect(Collectors.toList());
                    String bankInterFace = "";
                    if (keyword != null && keywordMatchList.size() > 0){
                        bankInterFace =keywordMatchList.get(0).getKey();
                    } else if (bankVersionItems.size() > 0) {
                        bankInterFace = bankVersionItems.get(0).getValue();
                    }
                    // Setting the interface also reaches the "bankinterface" case of
                    // propertyChanged, which reloads account types; the call below repeats that
                    // for the case where no value was set.
                    this.getModel().setValue("bankinterface",bankInterFace);
                }
            }
            this.initBankAcctTypes();
        } catch (Exception e) {
            logger.error("初始化银行接口下拉列表异常。",e);
            if (isSelectFirst) {
                throw e;
            }
            this.getView().showErrorNotification(e.getMessage());
        }
        return BankVersionSize;
    }

    /**
     * @Description:账户类型数据赋值
     */
    public void initBankAcctTypes() {
        String pageCacheStr = this.getView().getPageCache().get("EBGetLoginListResult");
        logger.info("BankAccountEdit initBankAcctTypes cache Str 2:{}",pageCacheStr);
        EBGetLoginListResult loginListResult = JSON.parseObject(pageCacheStr, EBGetLoginListResult.class);
        if(EmptyUtil.isNoEmpty(loginListResult)){
            Map<String, Map<String, String>> bankAccTypeMap = loginListResult.getBankAccTypeMap();
            if (null != bankAccTypeMap) {
                logger.info("BankAccountEdit initBankAcctTypes cache Str 3:{}",this.getModel().getValue("bankinterface"));
                // The map is keyed by the interface code stored in bankinterface, the same code
                // used as combo value in initBankVersionBox.
                Map<String, String> stringMap = bankAccTypeMap.get(this.getModel().getValue("bankinterface"));
                if (null != stringMap) {
                    List<ComboItem> bankAccTypeItems = new ArrayList<>(stringMap.size());
                    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                        ComboItem item = new ComboItem(new LocaleString(entry.getValue()), entry.getKey());
                        bankAccTypeItems.add(item);
                    }
                    ComboEdit bankVersion = (ComboEdit) this.getControl("additionalproperty");
                    bankVersion.setComboItems(bankAccTypeItems);
                    Object obj = this.getModel().getValue("additionalproperty");
                    // 当前未选择账户类型时默认选中第一项
                    if(obj == null && bankAccTypeItems.size() > 0){
                        this.getModel().setValue("additionalproperty",bankAccTypeItems.get(0).getValue());
                    }
                }
            }
        }
    }


    /**
     * Returns the text used to match an interface name. For finorgtype "0" it uses the bank
     * category name of the chosen bank; for other types it uses the organisation's own name. It
     * returns null when no bank is chosen or the category is missing.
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
     * The first chosen currency becomes the default currency, and the default-currency field is
     * shown only when more than one currency is chosen. Example: one currency sets the default to
     * it and hides the field; three currencies set the default to the first and show the field.
     */
    private void currencyChange(DynamicObjectCollection currencys) {
    	if(EmptyUtil.isEmpty(currencys)) {
    		return;
    	}
        IDataModel model = this.getModel();
        int size = currencys.size();
        if (size != 0) {
            DynamicObject currency = (DynamicObject) currencys.get(0);
            if (!EmptyUtil.isEmpty(currency.get("fbasedataid"))) {
                // Written by pk; reading it back returns the currency object, which
                // defCurrencyChange copies to managecurrency.
                model.setValue("defaultcurrency", (Long) ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
                defCurrencyChange(model.getValue("defaultcurrency"));
            }
        }
        if (size <= 1) {
            this.getView().setVisible(false, "defaultcurrency");
        } else {
            this.getView().setVisible(true, "defaultcurrency");
        }
    }

    /**
     * Copies a non-empty default currency into managecurrency. It always clears mulstrategy, since
     * the chosen strategies were filtered by the earlier currencies.
     */
    private void defCurrencyChange(Object propValue) {
        if (!EmptyUtil.isEmpty(propValue)) {
        	DynamicObject defCurrency = (DynamicObject) propValue;
        	getModel().setValue("managecurrency", defCurrency);
        }

        getModel().setValue("mulstrategy", null);
    }

    /**
     * 描述 预关闭时传递创建组织；保存时若将删除代理查询账户则先确认
     *
     * @return void
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (Objects.equals("preclose", operateKey)) {

            // The creating organisation passed in when the form was opened is forwarded to the
            // preclose operation as an option variable.
            String createOrg = (String) this.getView().getFormShowParameter().getCustomParam("createorg");
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("createorg", createOrg);
        }
        else if (Objects.equals("save", operateKey)) {
            // "1" means this save comes from a confirmed prompt (set in confirmCallBack); any
            // other value, including none, means a normal save that needs the check.
            String saveConfirmCallBack = (String) this.getView().getPageCache().get("saveConfirmCallBack");

            if(!"1".equals(saveConfirmCallBack)){
                IDataModel model = this.getModel();
                DynamicObject bankAcct = (DynamicObject) model.getDataEntity();

                String beBankFunc = (String) bankAcct.getString("bebankfunc");
                // The check applies only to a saved record whose function list is set but lacks
                // "proxyinquiry"; a null list skips it. If proxy inquiry accounts exist for this
                // account, the user is asked to confirm and this save is cancelled. A Yes answer
                // re-runs save through confirmCallBack.
                if (beBankFunc != null && !beBankFunc.contains("proxyinquiry") && EmptyUtil.isNoEmpty(bankAcct.getPkValue())) {
                    Map<Object, DynamicObject> proxyAcctDc = BusinessDataServiceHelper.loadFromCache("am_proxyinquiryaccount",
                            "id", new QFilter[]{
                                    new QFilter("bankacct", "=", bankAcct.getPkValue())
                            });
                    if (EmptyUtil.isNoEmpty(proxyAcctDc)) {
                        this.getView().showConfirm(ResManager.loadKDString("账户存在对应代理查询账户，当前操作会删除相关的代理查询账户，请确认是否进行继续？", "BankAccountProxyInquiryTips_0", "tmc-am-formplugin",
                                        new Object[0]), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener(CALLBACKKEY_SAVE));
                        args.setCancel(Boolean.TRUE);
                    }
                }
            } else {
                // The flag is consumed by one save, so a later save is checked again.
                this.getView().getPageCache().put("saveConfirmCallBack","0");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject bankAcct = (DynamicObject) model.getDataEntity();
        // Without a result nothing runs, not even the post-save reload below.
        OperationResult result = args.getOperationResult();
        if(null == result){
            return;
        }
        if (((OperationResult) result).isSuccess()) {
            // Preclose: when the company's AM002 parameter is off and the account is not internal,
            // a modal close-detail form opens, and its data returns through closedCallBack to run
            // closeacct. Otherwise a close application bill opens in a new tab. Both receive the
            // account in customParam.
            if (operateKey.equals("preclose")) {
                DynamicObject company = (DynamicObject) bankAcct.getDynamicObject("company");
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("accountbank", bankAcct);
                param.put("customParam", customParam);
                boolean isCloseAcctByProcess = AmParameterHelper.getAppBoolParameter(company.getLong("id"), TmcParamEnum.AM002.getValue());
                if (!isCloseAcctByProcess && !BankAcctHelper.isInnerAcct(bankAcct)) {
                    param.put("formId", "am_acctclosedetail");
                    param.put("showType", ShowType.Modal);
                    param.put("needCallBack", Boolean.TRUE);
                    AmCommonHelper.showWebForm(param, this);
                } else {
                    param.put("formId", "am_acctclosebill");
                    param.put("showType", ShowType.MainNewTabPage);
                    AmCommonHelper.showWebBill(param, this);
                }
            } else if (operateKey.equals("change")) {
                Object pkValue = bankAcct.getPkValue();
                // Change goes through a change application only when AM003 is on for the company;
                // the account pk is passed as a JSON array.
                boolean isChangeApply = AmParameterHelper.getAppBoolParameter(((DynamicObject) this.getModel().getValue("company")).getLong("id"), TmcParamEnum.AM003.getValue());
                if(!isChangeApply){
                    this.getView().showTipNotification(ResManager.loadKDString("当前账户所属资金组织没有开启“银行账户必须通过变更流程变更”参数，无需走变更流程。", "BankAccountEdit_2", "tmc-am-formplugin", new Object[0]));
                } else {
                    Map<String, Object> param = new HashMap<>();
                    Map<String, Object> customParam = new HashMap<>();
                    customParam.put("accountbank", JSON.toJSONString(new Object[]{pkValue}));
                    param.put("customParam", customParam);
                    param.put("formId", "am_changeapply");
                    param.put("showType", ShowType.MainNewTabPage);
                    AmCommonHelper.showWebBill(param, this);
                }
            } else if (!operateKey.equals("uncloseacct") && !operateKey.equals("closeacct")) {
                if (operateKey.equals("save")) {
                    this.getView().setVisible(true, "acctstatus");
                } else if (operateKey.equals("checkupchangebill")) {
                    String entityName = "am_changeapply";
                    QFilter idFilter = new QFilter("entryentity2.e_accountbank.id", "=", bankAcct.getPkValue());
                    queryRelevancyBill(entityName, idFilter);
                } else if (operateKey.equals("checkupclosedbill")) {
                    String entityName = "am_acctclosebill";
                    QFilter idFilter = new QFilter("accountbank.id", "in", bankAcct.getPkValue());
                    queryRelevancyBill(entityName, idFilter);
                }
            } else {
                this.getView().invokeOperation("refresh");
                handleBtnShow();
            }
        }

        // 保存后刷新资金组织并重新加载字段
        if (operateKey.equals("save")) {
            FormOperate operate = (FormOperate) args.getSource();
            String currencyIsReduce = (String) operate.getOption().getVariables().getOrDefault("currencyIsReduce", null);
            if (StringUtil.isEmpty(currencyIsReduce)) {
                this.getView().updateView("company");
            }
            this.loadFields();

        }
        // Values written while handling the operation should not mark the form dirty.
        model.setDataChanged(false);

    }

    /**
     * Zero related bills shows a tip, one opens that bill for viewing, and several open a filtered
     * list.
     */
    public void queryRelevancyBill(String entityName, QFilter idFilter) {
        Set<Object> idSet = getBillIds(entityName, idFilter);
        int count = idSet.size();
        if (count <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "BankAccountList_2", "tmc-am-formplugin", new Object[0]));
        } else if (idSet.size() > 1) {
            showBillList(entityName, idSet);
        } else {
            showBill(entityName, idSet);
        }
    }

    /**
     * Ids are collected into a set, so a bill matched more than once (e.g. through several entry
     * rows) counts once.
     */
    public Set<Object> getBillIds(String entityName, QFilter idFilter) {
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id", new QFilter[]{idFilter});
        Set<Object> idSet = new HashSet<>(10);
        if (bills != null && bills.size() > 0) {
            for (DynamicObject item : bills) {
                idSet.add(item.get("id"));
            }
        }

        return idSet;
    }

    /**
     * Opens the list of formId in a new tab restricted to the given ids and tags it with "from" =
     * "am_accountbank".
     */
    public void showBillList(String formId, Set<Object> ids) {
        QFilter idFilter = new QFilter("id", "in", ids.toArray());
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(idFilter);
        listShowParameter.setListFilterParameter(lfp);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(formId);
        listShowParameter.setCustomParam("from", "am_accountbank");
        this.getView().showForm(listShowParameter);
    }

    /**
     * Expects exactly one id, as queryRelevancyBill guarantees, and opens that bill read-only in a
     * new tab.
     */
    public void showBill(String formId, Set<Object> ids) {
        BillShowParameter billShowParameter = new BaseShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(ids.stream().toArray()[0]);
        billShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // 加载后根据银企功能重新生成功能描述
        String bebankfunc =(String) this.getModel().getValue("bebankfunc");
        StringBuilder names =new StringBuilder();
        if(StringUtils.isNotBlank(bebankfunc)) {
            if(bebankfunc.startsWith(",")){
                bebankfunc = bebankfunc.substring(1);
            }
            String[] values = bebankfunc.split(",");
            for(int i=0;i<values.length;i++){
                if(StringUtils.isNotBlank(values[i])) {
                    String value = BankFuncEnum.getName(values[i]);
                    names.append(value+"；");
                }
            }
        }
        if(StringUtils.isNotBlank(names)){
            names.deleteCharAt(names.length()-1);
            // 获取页面上的功能描述字段，进行覆盖
            this.getModel().setValue("bankfunction", names.toString());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // Close-detail dialog: returned date and reason become option variables of the closeacct
        // operation, with the date formatted as "yyyy-MM-dd HH:mm:ss". A null return means the
        // dialog was dismissed and nothing runs.
        if(StringUtils.equals(action, "am_acctclosedetail")) {
            Map<String, Object> data = (Map)closedCallBackEvent.getReturnData();
            if (data != null) {
                Date closeDate = (Date)data.get("closedate");
                String reason = (String)data.get("closereason");
                OperateOption option = OperateOption.create();
                option.setVariableValue("closereason", reason);
                option.setVariableValue("closedate", DateUtils.formatString(closeDate, "yyyy-MM-dd HH:mm:ss"));
                this.getView().invokeOperation("closeacct", option);
            }
        }else if (StringUtils.equals(action, "am_bankfunclist")) {
            // Bank-function dialog: the returned rows replace the function entry, and enabled rows
            // rebuild both the code list and the display text.
            Map<String, Object> data = (Map)closedCallBackEvent.getReturnData();
            if (data != null) {
                DynamicObjectCollection rows =(DynamicObjectCollection) data.get("rows");
                StringBuilder values =new StringBuilder();
                StringBuilder names =new StringBuilder();
                List<Map<String,Object>> listMap = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Map<String,Object> map = new HashMap<>();
                    if(row.getBoolean("enable")) {
                        // Codes are stored as ",a,c," (leading comma here, trailing comma added
                        // below). This is the form getBankFunction and afterLoadData strip, and in
                        // which beforeDoOperation looks for "proxyinquiry". Example: rows a
                        // enabled, b disabled, c enabled give ",a,c," and "A；C".
                        values.append(",").append(row.get("bankfunction"));
                        names.append(BankFuncEnum.getName(row.getString("bankfunction"))+"；");
                    }
                    // Every row is kept in the entry whether enabled or not, using the same keys
                    // click sent out.
                    map.put("e_enable",row.get("enable"));
                    map.put("id",row.getPkValue());
                    map.put("e_bankfunction",row.get("bankfunction"));
                    map.put("e_predictopendate",row.get("predictopendate"));
                    map.put("e_actualopendate",row.get("actualopendate"));
                    map.put("e_billinfo",row.get("billinfo"));
                    map.put("seq",row.get("seq"));
                    listMap.add(map);
                }
                TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel) this.getModel(), listMap);
                // The trailing comma is added only when at least one function is enabled, so an
                // all-disabled result stores an empty value.
                if (StringUtils.isNotBlank(values)) {
                    values.append(",");
                }
                this.getModel().setValue("bebankfunc", values);
                // Drops the last "；" so names are separated but not terminated.
                if(StringUtils.isNotBlank(names)) {
                    names.deleteCharAt(names.length()-1);
                }
                this.getModel().setValue("bankfunction", names);
            }
        }
    }

    /**
     * Sets toolbar visibility and attachment editing from the account status. A normal account
     * keeps attachments editable and shows close, save and change, except on a new record where
     * close, unclose and change are hidden. Any non-normal status hides change. Closing hides
     * close, unclose and save; closed hides close and save. Both lock attachments.
     */
    private void handleBtnShow() {
        DynamicObject bankAcct = (DynamicObject) this.getModel().getDataEntity();
        String acctStatus = bankAcct.getString("acctstatus");
        IFormView view = this.getView();
        if (BankAcctStatusEnum.NORMAL.getValue().equals(acctStatus)) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"attachmentpanelap"});
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            OperationStatus status = billShowParameter.getStatus();
            if(status ==OperationStatus.ADDNEW){
                //新增隐藏关闭账户、取消关闭和变更按钮
                view.setVisible(Boolean.FALSE, new String[]{"barcloseacct", "baruncloseacct", "bar_change"});
            }else{
                //正常账户关闭账户-显示
                view.setVisible(Boolean.TRUE, new String[]{"barcloseacct", "bar_save", "bar_change"});
                //正常账户不显示取消关闭按钮
                view.setVisible(Boolean.FALSE, new String[]{"baruncloseacct"});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"bar_change"});
        }

        if (BankAcctStatusEnum.CLOSING.getValue().equals(acctStatus)) {
            view.setVisible(Boolean.FALSE, new String[]{"barcloseacct", "baruncloseacct", "bar_save"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
        }

        if (BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus)) {
            view.setVisible(Boolean.FALSE, new String[]{"barcloseacct", "bar_save"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
            // 关闭账户必须走流程时，不显示取消关闭按钮
            long companyId = ((DynamicObject) this.getModel().getValue("company")).getLong("id");
            boolean closeMustByPro = AmParameterHelper.getAppBoolParameter(companyId, TmcParamEnum.AM002.getValue());
            if(closeMustByPro){
                view.setVisible(Boolean.FALSE, new String[]{"baruncloseacct"});
            }else{
                view.setVisible(Boolean.TRUE, new String[]{"baruncloseacct"});
            }
        }

        // Always hidden here; afterBindData shows it again afterwards for change-mode edits.
        view.setVisible(Boolean.FALSE, new String[]{"changetipsap"});
    }

    /**
     * 描述 新增时若资金组织要求通过开户流程开户，则提示并清空资金组织和开户组织
     *
     * @return void
     */
    private void verifyProcParam() {
        IDataModel model = this.getModel();
        DynamicObject bankAcct = (DynamicObject) model.getDataEntity();
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        DynamicObject company = (DynamicObject) bankAcct.getDynamicObject("company");
        // Without a company the parameter is not read and stays "0", so the check passes.
        String isOpenByProcess = "0";
        if (!EmptyUtil.isEmpty(company)) {
            isOpenByProcess = AmParameterHelper.getAppStringParameter(company.getLong("id"), TmcParamEnum.AM001.getValue());
        }
        // Only new records are blocked; existing accounts opened for editing keep their
        // organisation even when AM001 is "1". If clearing company re-enters through
        // propertyChanged, the empty company keeps "0" and the tip is not repeated.
        if (status == OperationStatus.ADDNEW && "1".equals(isOpenByProcess)) {
            this.getView().showTipNotification(new AmBizResource().getErrorUndIrectopen());
            model.setValue("company", null);
            model.setValue("openorg", null);
        }

    }
}
