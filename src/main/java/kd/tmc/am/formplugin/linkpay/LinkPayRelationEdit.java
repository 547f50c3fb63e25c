/*
 * Form plugin that maintains payment relations for one funding org and currency. Each entry row
 * pairs an account with an internal account, a parent account, a default flag and an applicability
 * condition on cas_paybill. On a new record it fills in org and currency, and registerListener
 * installs pickers whose filters depend on org, currency, the settlement-center flag and the row's
 * other accounts. Changing org or currency asks for confirmation, then either clears all rows or
 * restores the old value. The condition button builds a field tree into the page cache, opens
 * am_applcondition modally and writes the returned condition back to the current row.
 */
package kd.tmc.am.formplugin.linkpay;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.am.extpoint.bankacct.ILinkPayRelationAddCompanyFilter;
import kd.tmc.am.common.helper.OrgHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 * 支付关系维护
 */
public class
LinkPayRelationEdit  extends AbstractBasePlugIn {

    private static final String NON_FIELDS = "non_fields";

    @Override
    public void registerListener(EventObject e) {
        // Attaching the listeners here means every later picker open on org, e_account,
        // e_internalacct and e_parentacct goes through the filters built in initF7.
        super.registerListener(e);
        this.initF7();
    }

    /**
     * 动态F7过滤组织和账户
     */
    private void initF7(){
        IFormView view = this.getView();
        // Org picker is limited by the authorized bank org filter, using the same user, app,
        // entity and permission arguments that defaultOrg passes.
        TmcViewInputHelper.addF7Filter(view, "org", (obj) -> {
            return TmcOrgDataHelper.getAuthorizedBankOrgFilter(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "am_linkpayrelation", "47150e89000000ac");
        });
        BasedataEdit eAcctF7 = (BasedataEdit)view.getControl("e_account");
        eAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject cur = (DynamicObject)this.getModel().getValue("currency");
            // Both currency and org must be chosen before an account can be picked. The tip names
            // the missing value and the picker is cancelled.
            if(EmptyUtil.isEmpty(cur)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种！", "LinkPayRelationEdit_3", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if(EmptyUtil.isEmpty(org)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织！", "LinkPayRelationEdit_4", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long orgId = org.getLong("id");
            Long currency = cur.getLong("id");
            // Offers only accounts of the chosen org and currency that are not closed, frozen or
            // virtual and whose bank's financial-org type is not "1". The internal-account picker
            // below requires "= 1", so the two pickers never offer the same account.
            QFilter qFilter = (new QFilter("company", "=", orgId)).and("bank.finorgtype.type", "!=", "1")
                    .and("acctstatus", "not in", Arrays.asList("closed", "freeze"))
                    .and("currency.fbasedataid.id", "=", currency).and(VisibleVirtualAcctHelper.notVirtualAcctQf());
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        });
        BasedataEdit eInnerF7 = (BasedataEdit)view.getControl("e_internalacct");
        eInnerF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject cur = (DynamicObject)this.getModel().getValue("currency");
            if(EmptyUtil.isEmpty(cur)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种！", "LinkPayRelationEdit_3", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if(EmptyUtil.isEmpty(org)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织！", "LinkPayRelationEdit_4", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long orgId = org.getLong("id");
            Long currency = cur.getLong("id");
            QFilter qFilter = (new QFilter("company", "=", orgId)).and("bank.finorgtype.type", "=", "1")
                    .and("acctstatus", "not in", Arrays.asList("closed", "freeze"))
                    .and("currency.fbasedataid.id", "=", currency).and(VisibleVirtualAcctHelper.notVirtualAcctQf());
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        });
        BasedataEdit parentAcctF7 = (BasedataEdit)view.getControl("e_parentacct");
        parentAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject cur = (DynamicObject)this.getModel().getValue("currency");
            // Reads the internal account of the row being edited and the header settlement-center
            // flag; the flag is unboxed directly, so it must be non-null.
            DynamicObject innerAcct = (DynamicObject) this.getModel().getValue("e_internalacct",beforeF7SelectEvent.getRow());
            boolean settlecent = (Boolean) this.getModel().getValue("settlecentermodel");

            // Unlike the other two pickers, this one checks org before currency, so the org tip
            // shows first when both are empty.
            if(EmptyUtil.isEmpty(org)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织！", "LinkPayRelationEdit_4", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if(EmptyUtil.isEmpty(cur)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种！", "LinkPayRelationEdit_3", "tmc-am-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long currency = cur.getLong("id");
            QFilter qFilter;
            if(settlecent) {
                // In settlement-center mode the parent account is derived from the row's internal
                // account, so the internal account must be filled first.
                if (innerAcct == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写内部账户！", "LinkPayRelationEdit_2", "tmc-am-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Optional<DynamicObject> bankPk = Optional.ofNullable(innerAcct).map(i -> i.getDynamicObject("bank"));
                // No company condition is set yet. One is added only when the internal account has
                // a bank and the resulting set is non-empty.
                qFilter = new QFilter("bank.finorgtype.type", "!=", "1")
                        .and("acctstatus", "not in", Arrays.asList("closed", "freeze"))
                        .and("currency.fbasedataid.id", "=", currency)
                        .and(VisibleVirtualAcctHelper.notVirtualAcctQf());

                if(bankPk.isPresent()){
                    // Loads the bank's financial-org record to read its org, which becomes an
                    // allowed company for the parent account.
                    DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankPk.get().getPkValue(), "bd_finorginfo", "id,org");
                    DynamicObject orgPk = bank.getDynamicObject("org");
                    Set<Object> companyIdList = new HashSet<>();
                    if (orgPk != null) {
                        companyIdList.add(orgPk.getPkValue());
                    }
                    // Extensions may add more company ids to the same set before it becomes a
                    // filter. If the set is still empty, no company condition is applied.
                    addCompanyIdList(companyIdList);
                    if (!companyIdList.isEmpty()) {
                        qFilter.and("company", "in", companyIdList);
                    }
                }
            } else {
                // Outside settlement-center mode the parent account must belong to a company whose
                // enabled account group contains this row's account.
                DynamicObject account = (DynamicObject) this.getModel().getValue("e_account",beforeF7SelectEvent.getRow());
                if(account == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写账户！", "LinkPayRelationEdit_5", "tmc-am-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and("entrys.bankacct", "=", account.getPkValue());
                DynamicObjectCollection acctgroup = QueryServiceHelper.query("fca_acctgroup", "company", filter.toArray());
                // Collects the companies of every enabled fca_acctgroup that lists the row's
                // account. For example, groups owned by companies 10, 20 and 10 give {10, 20}.
                Set<Object> companyIdList = (Set) acctgroup.stream().map(a -> a.getLong("company")).collect(Collectors.toSet());
                qFilter = new QFilter("bank.finorgtype.type", "!=", "1")
                        .and("acctstatus", "not in", Arrays.asList("closed", "freeze"))
                        .and("currency.fbasedataid.id", "=", currency)
                        .and("company", "in", companyIdList)
                        .and(VisibleVirtualAcctHelper.notVirtualAcctQf());
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        });
    }

    /**
     * Runs the ILinkPayRelationAddCompanyFilter extension on the set itself, so additions land in
     * place. The returned placeholder object is not used.
     */
    private void addCompanyIdList(Set<Object> companyIdList){
        PluginProxy<ILinkPayRelationAddCompanyFilter> pluginProxy = PluginProxy.create(ILinkPayRelationAddCompanyFilter.class, "kd.sdk.tmc.am.extpoint.bankacct.ILinkPayRelationAddCompanyFilter");
        pluginProxy.callReplace((obj) -> {
            ((ILinkPayRelationAddCompanyFilter)obj).parentAcctAddCompanyIdList(companyIdList);
            return new Object();
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Org is set first, but the currency lookup below uses the request-context org, not the
        // org just written to the model.
        this.defaultOrg();
        QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", RequestContext.get().getOrgId())};
        // Takes the first cash-management init record's standard currency; with no record,
        // currency stays empty.
        DynamicObjectCollection decurrency = QueryServiceHelper.query("cas_cashmgtinit", "standardcurrency", qFilters, null);
        if(decurrency != null && !decurrency.isEmpty()){
            this.getModel().setValue("currency",((DynamicObject)decurrency.get(0)).getLong("standardcurrency"));
        }
    }

    /**
     * 默认带出本组织
     */
    private void defaultOrg(){
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // If the login org is among the user's authorized bank orgs it is used, otherwise the
        // first authorized org is used. An empty list leaves org blank.
        List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "am_linkpayrelation", "47150e89000000ac");
        if(EmptyUtil.isNoEmpty(orgIds)){
            if(orgIds.contains(org)){
                this.getModel().setValue("org", org);
            }else {
                this.getModel().setValue("org", orgIds.get(0));
            }
        }

    }

    /**
     * 组织或币种修改提示
     */
    private void beforeChange(String key,String id){
        // The callback id carries the key and the old primary key, e.g. "changed_currency_123", or
        // "changed_org_" when there was no old value. Keys must contain no underscore so that
        // confirmCallBack can split the id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changed_"+key+"_"+id, this);
        if("org".equals(key)){
            String confirmMessage = ResManager.loadKDString("修改资金组织将清空支付关系信息列表内所有数据，是否继续？", "LinkPayRelationEdit_0", "tmc-am-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMessage , MessageBoxOptions.OKCancel, confirmCallBacks);

        }else if("currency".equals(key)){
            String confirmMessage = ResManager.loadKDString("修改币种将清空支付关系信息列表内所有数据，是否继续？", "LinkPayRelationEdit_1", "tmc-am-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMessage , MessageBoxOptions.OKCancel, confirmCallBacks);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only callbacks created by beforeChange contain "changed"; other confirmations are not
        // handled here.
        if(callBackId.contains("changed")){
            // callback id: changed_<key>_<old id>, the old id may be empty
            String[] strings = callBackId.split("_", -1);
            // On Yes, every entry row is deleted, since the rows were chosen for the old org or
            // currency.
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                this.getModel().deleteEntryData("entryentity");
            }else {
                // The -1 split limit keeps the trailing empty token, so strings[2] is "" for
                // "changed_org_". The field is then cleared; otherwise it is set back to the
                // parsed id, in both cases through setValWithoutPropChgEvt.
                if(strings[2].length() == 0){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), strings[1], null);
                }else {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), strings[1], Long.parseLong(strings[2]));
                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read; header fields such as org ignore rowIndex.
        int rowIndex = changeData[0].getRowIndex();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        switch (key){
            case "org":
            case "currency":
                // Prompts only on a real change. The old value's primary key becomes the restore
                // id, or "" when the field was empty.
                boolean isChange = !Objects.equals(newValue, oldValue);
                if(isChange){
                    this.beforeChange(key, oldValue == null ? "" : ((DynamicObject)oldValue).getPkValue().toString());
                }
                break;
            case "e_default":
                // The row's account decides which other rows compete for the default flag; without
                // an account nothing is adjusted.
                DynamicObject acct = entryEntity.get(rowIndex).getDynamicObject("e_account");
                if(EmptyUtil.isNoEmpty(acct)){
                    Long accountId = acct.getLong("id");
                    int index = 0;
                    // Turning default on clears e_default on every other row with the same
                    // account, so each account keeps at most one default row. For example, if rows
                    // 0 and 2 both use account 5, ticking row 2 unticks row 0. Turning it off
                    // touches no other row.
                    boolean openDefault = (Boolean)newValue;
                    if(openDefault){
                        for (DynamicObject entry: entryEntity){
                            if(index++ == rowIndex){
                                continue;
                            }
                            DynamicObject entryAcct = entry.getDynamicObject("e_account");
                            if(EmptyUtil.isNoEmpty(entryAcct)){
                                Long entryId = entryAcct.getLong("id");
                                if(entryId.equals(accountId)){
                                    // Set directly on the entry object rather than through the
                                    // model, which is why the grid view is refreshed afterwards.
                                    entry.set("e_default", false);
                                }
                            }
                        }
                    }
                    this.getView().updateView("entryentity");
                }
                break;
            case "e_account":
                // Any account change clears the parent account, since its picker is filtered by
                // this row's account or internal account.
                this.getModel().setValue("e_parentacct", null, rowIndex);
                if(EmptyUtil.isNoEmpty(newValue)){
                    DynamicObject account = (DynamicObject) newValue;
                    String acctName = account.getString("acctname");
                    String acctBank = account.getString("bank.name");
                    this.getModel().setValue("e_acctname",acctName, rowIndex);
                    this.getModel().setValue("e_bank",acctBank, rowIndex);
                    boolean settlecent = (Boolean) this.getModel().getValue("settlecentermodel");
                    if(settlecent){
                        // In settlement-center mode it finds the ifm_inneracct whose related
                        // accounts include this one. It then looks up the bd_accountbanks record
                        // with that number and the header currency. If either lookup finds
                        // nothing, the internal account is cleared.
                        DynamicObject innerAccount = QueryServiceHelper.queryOne("ifm_inneracct", "number", new QFilter("relationacc.fbasedataid.id", "=", account.getLong("id")).toArray());
                        if(EmptyUtil.isNoEmpty(innerAccount)){
                            DynamicObject cur = (DynamicObject) this.getModel().getValue("currency");
                            Long curId = cur.getLong("id");
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,currency", new QFilter[]{
                                    new QFilter("number", "=", innerAccount.getString("number")),
                                    new QFilter("currency.fbasedataid.id", "=", curId)
                            });
                            if(EmptyUtil.isNoEmpty(dynamicObject)){
                                Long innerAcctId = dynamicObject.getLong("id");
                                this.getModel().setValue("e_internalacct", innerAcctId, rowIndex);
                            }else {
                                this.getModel().setValue("e_internalacct", null, rowIndex);
                            }
                        }else {
                            this.getModel().setValue("e_internalacct", null, rowIndex);
                        }
                    }
                }else {
                    // Clearing the account also empties its derived name and bank and drops the
                    // default flag.
                    this.getModel().setValue("e_internalacct", null, rowIndex);
                    this.getModel().setValue("e_acctname", null, rowIndex);
                    this.getModel().setValue("e_bank", null, rowIndex);
                    this.getModel().setValue("e_default", false, rowIndex);
                }
                break;
            case "e_internalacct":
                // The parent-account picker depends on the internal account in settlement-center
                // mode, so the parent account is cleared.
                this.getModel().setValue("e_parentacct",null, rowIndex);
                break;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers the applicability-condition field so its clicks reach click below.
        this.addClickListeners(new String[]{"e_applcondition"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        int index = 0;
        switch (key){
            case "e_applcondition":
                // Row whose condition is edited; receiveExpressionSet reads the current row again
                // when the dialog closes.
                index = this.getModel().getEntryCurrentRowIndex("entryentity");
                // Rebuilds the cas_paybill field tree and the non-field set in the page cache
                // before showConditionForm reads them.
                this.fillFields("e_datafilter", ExpressionType.Condition, false, (Class)null);
                this.showConditionForm(index, "e_datafilter", (String)this.getPageCache().get("e_datafilter"));
                break;
            default:break;
        }

    }

    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("am_applcondition");
        // The saved condition JSON lives in the row's e_datafilter_TAG field and is passed so the
        // editor opens with it.
        String conditionJson = (String)this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        String entity = "cas_paybill";
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get("non_fields"));
        // Function-type XML is serialised once per page and reused from the page cache on later
        // opens.
        String funcsXML = (String)this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // Action id equals the source key, which closedCallBack matches against "e_datafilter".
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("e_datafilter".equals(e.getActionId())) {
            this.receiveExpressionSet(e, "entryentity", "e_datafilter", "e_applcondition");
        }

    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        // Null return data means the dialog closed without a result, and the row is left
        // unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            // A blank result clears the field named by descFldKey and the _TAG JSON.
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(descFldKey, "", row);
                this.getModel().setValue(expressionFldKey + "_TAG", "", row);
            } else {
                CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(str, CRCondition.class);
                // Keeps the raw JSON in the tag field so the next editor open can reload it.
                this.getModel().setValue(expressionFldKey + "_TAG", str, row);
                String desp = "";
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }

                // Caps the description at 1024 characters; for example, a 1500-character
                // translated expression keeps its first 1024.
                if (desp.length() > 1024) {
                    desp = desp.substring(0, 1024);
                }
                this.getModel().setValue("e_applcondition", desp, row);
            }
        }

    }

    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {
        MainEntityType srcMainET = this.readSrcMainET();
        // Without cas_paybill metadata, the cached tree is an empty string.
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            // The tree is serialised to JSON and cached under key, which click passes to
            // showConditionForm as tree nodes.
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            String nonFdStr = (String)this.getPageCache().get("non_fields");
            // Non-fields accumulate across calls: the cached set is merged with this result's
            // non-fields, so ids from earlier builds stay listed.
            if (nonFdStr != null) {
                Set<String> nonSet = (Set)SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }

        }
    }

    private MainEntityType readSrcMainET() {
        // Source entity is fixed to cas_paybill, matching the entitynumber passed to the condition
        // form.
        return EntityMetadataCache.getDataEntityType("cas_paybill");
    }
}
