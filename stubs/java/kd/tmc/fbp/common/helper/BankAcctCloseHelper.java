// Stand-in for the treasury suite's account-close control helper: control items, close checks and their forms.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 * Close control: the items of am_acctclose_ctrlitem (lowest id) that the account company's
 * parameters switch on (am_param bankacctclosectrl, numbers in bankacctclosectrlitem). An item
 * finds pending records of the account by its type: inbusinessbill (records of billentity whose
 * acctfieldkey fields name the account and pass the saved condition), bankjournal / bankstatement
 * (unticked cashier items) or journalbalance (journal balances that are not zero). The close bill
 * shows them in the entry checkinfoentry (checkitemnumber, checkitemname, checkresult, checkpass).
 */
public class BankAcctCloseHelper {

    private static final String CHECK_ENTRY = "checkinfoentry";
    private static final String REFRESH = "btn_refreshcheck";
    private static final List<String> ACCOUNT_ENTITIES = Arrays.asList("bd_accountbanks", "am_accountbank");

    /** Entity and filters of the records an item finds pending. */
    private record Pending(String entity, QFilter[] filters) {
    }

    public static void registerListener(AbstractFormPlugin plugin, HyperLinkClickListener listener) {
        plugin.addClickListeners(REFRESH);
        ((EntryGrid) plugin.getView().getControl(CHECK_ENTRY)).addHyperClickListener(listener);
    }

    public static void click(EventObject evt, IFormView view, IDataModel model) {
        if (REFRESH.equals(((Control) evt.getSource()).getKey())) {
            loadAcctCheckInfo(view, model);
        }
    }

    /** One check row per control item of the bill's account, with its count of pending records. */
    public static void loadAcctCheckInfo(IFormView view, IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(CHECK_ENTRY);
        rows.clear();
        DynamicObject acct = model.getDataEntity().getDynamicObject("accountbank");
        if (acct != null) {
            for (DynamicObject item : ctrlItems(acct)) {
                int count = pendingCount(item, acct);
                DynamicObject row = rows.addNew();
                row.set("checkitemnumber", item.getString("ctrlitemnumber"));
                row.set("checkitemname", item.getString("ctrlitemname"));
                row.set("checkresult", String.valueOf(count));
                row.set("checkpass", count == 0);
            }
        }
        view.updateView(CHECK_ENTRY);
    }

    /**
     * Whether the operation stops: an error for items with pending records that force-control it,
     * else a confirmation (the listener's callback) for those that warn on it.
     */
    public static boolean bankAcctCloseConfirm(IFormView view, ConfirmCallBackListener listener, DynamicObject bankAcct, String operateKey) {
        if (bankAcct == null) {
            return false;
        }
        List<String> forced = new ArrayList<>();
        List<String> warned = new ArrayList<>();
        for (DynamicObject item : ctrlItems(bankAcct)) {
            boolean force = operateKey.equals(item.getString("forceop"));
            if ((force || operateKey.equals(item.getString("warnop"))) && pendingCount(item, bankAcct) > 0) {
                (force ? forced : warned).add(item.getString("ctrlitemname"));
            }
        }
        if (!forced.isEmpty()) {
            view.showErrorNotification("账户存在未处理事项，不能继续：" + String.join("、", forced));
            return true;
        }
        if (!warned.isEmpty()) {
            view.showConfirm("账户存在未处理事项：" + String.join("、", warned) + "，是否继续？",
                    MessageBoxOptions.YesNo, listener);
            return true;
        }
        return false;
    }

    /** The result link of a check row opens the list of the item's pending records. */
    public static void hyperLinkClick(HyperLinkClickEvent event, AbstractFormPlugin plugin, IDataModel model) {
        DynamicObject acct = model.getDataEntity().getDynamicObject("accountbank");
        if (!"checkresult".equals(event.getFieldName()) || acct == null) {
            return;
        }
        String number = model.getEntryRowEntity(CHECK_ENTRY, event.getRowIndex()).getString("checkitemnumber");
        for (DynamicObject item : ctrlItems(acct)) {
            Pending pending = number.equals(item.getString("ctrlitemnumber")) ? pending(item, acct.getPkValue()) : null;
            if (pending != null) {
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(pending.entity());
                list.getListFilterParameter().getQFilters().addAll(Arrays.asList(pending.filters()));
                list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                plugin.getView().showForm(list);
            }
        }
    }

    /** Opens the condition editor on the fields of the current row's bill entity, with its saved condition. */
    public static void openExpressionForm(IDataModel model, AbstractFormPlugin plugin, String entryKey, String billEntityField,
            String conditionTagField, String actionId) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        String entity = getEntryEntityName(model, entryKey, billEntityField);
        if (entity == null) {
            plugin.getView().showTipNotification("请先选择单据实体。");
            return;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(EntityMetadataCache.getDataEntityType(entity));
        option.setExprType(ExpressionType.Condition);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_conditionedit");
        param.setCustomParam("formula", model.getValue(conditionTagField, row));
        param.setCustomParam("entitynumber", entity);
        param.setCustomParam("treenodes", SerializationUtils.toJsonString(
                EntityTreeUtil.buildBillTree(EntityTreeUtil.getEntityFieldNodes(option).getNodes())));
        showModal(plugin.getView(), param, plugin, actionId);
    }

    /** The number of the bill entity on the entry's current row, or null. */
    public static String getEntryEntityName(IDataModel model, String entryKey, String billEntityField) {
        DynamicObject billEntity = (DynamicObject) model.getValue(billEntityField, model.getEntryCurrentRowIndex(entryKey));
        return billEntity == null ? null : billEntity.getString("number");
    }

    /** Opens the field picker on the entity's bank-account fields; it returns {key, name}, comma-joined. */
    public static void showEntityFiledSelectForm(IDataModel model, IFormView view, AbstractFormPlugin plugin, String entityName,
            String actionId, int rowIndex) {
        if (entityName == null) {
            view.showTipNotification("请先选择单据实体。");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (prop instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) prop).getItemType().getProperties()) {
                    addAccountField(fields, prop.getName() + ".", field);
                }
            } else {
                addAccountField(fields, "", prop);
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bos_entityfieldselect");
        param.setCustomParam("entitynumber", entityName);
        param.setCustomParam("fields", fields);
        param.setCustomParam("selectedfields", model.getValue(actionId, rowIndex));
        showModal(view, param, plugin, actionId);
    }

    private static void addAccountField(Map<String, String> fields, String prefix, IDataEntityProperty prop) {
        if (prop instanceof BasedataProp && ACCOUNT_ENTITIES.contains(((BasedataProp) prop).getBaseEntityId())) {
            fields.put(prefix + prop.getName(), prop.getDisplayName().toString());
        }
    }

    private static void showModal(IFormView view, FormShowParameter param, AbstractFormPlugin plugin, String actionId) {
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(param);
    }

    /** The control items switched on for the account's company, in entry order. */
    private static List<DynamicObject> ctrlItems(DynamicObject acct) {
        Long orgId = acct.getLong("company");
        Object on = TmcParameterHelper.getAppParameter(TmcAppEnum.AM.getId(), orgId, "bankacctclosectrl");
        Object numbers = TmcParameterHelper.getAppParameter(TmcAppEnum.AM.getId(), orgId, "bankacctclosectrlitem");
        List<DynamicObject> items = new ArrayList<>();
        if (!Boolean.TRUE.equals(on) || EmptyUtil.isEmpty(numbers)) {
            return items;
        }
        List<String> selected = Arrays.asList(numbers.toString().split(","));
        Map<Object, DynamicObject> stored = BusinessDataServiceHelper.loadFromCache("am_acctclose_ctrlitem", "id,entryentity",
                new QFilter[]{new QFilter("id", ">", 0)}, "id asc");
        if (!stored.isEmpty()) {
            for (DynamicObject item : stored.values().iterator().next().getDynamicObjectCollection("entryentity")) {
                if (selected.contains(item.getString("ctrlitemnumber"))) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static int pendingCount(DynamicObject item, DynamicObject acct) {
        if ("journalbalance".equals(item.getString("ctrlitemtype"))) {
            Map<String, ?> balances = CasBusinessHelper.getJournalBalanceBatch(null, Collections.singletonList(acct.getLong("id")), null);
            return (int) balances.values().stream().filter(EmptyUtil::isNoEmpty).count();
        }
        Pending pending = pending(item, acct.getPkValue());
        return pending == null ? 0 : QueryServiceHelper.query(pending.entity(), "id", pending.filters()).size();
    }

    /** The records an item looks at for the account; null for an item that names no records. */
    private static Pending pending(DynamicObject item, Object acctId) {
        String type = item.getString("ctrlitemtype");
        if ("bankjournal".equals(type) || "journalbalance".equals(type)) {
            return new Pending(CasBusinessHelper.JOURNAL, "bankjournal".equals(type)
                    ? CasBusinessHelper.openItemFilters(null, acctId) : new QFilter("accountbank", "=", acctId).toArray());
        }
        if ("bankstatement".equals(type)) {
            return new Pending(CasBusinessHelper.STATEMENT, CasBusinessHelper.openItemFilters(null, acctId));
        }
        DynamicObject billEntity = item.getDynamicObject("billentity");
        String keys = item.getString("acctfieldkey");
        if (!"inbusinessbill".equals(type) || billEntity == null || EmptyUtil.isEmpty(keys)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        String[] fields = keys.split(",");
        QFilter acctFilter = new QFilter(fields[0], "=", acctId);
        for (int i = 1; i < fields.length; i++) {
            acctFilter.or(fields[i], "=", acctId);
        }
        filters.add(acctFilter);
        String condition = item.getString("savecondition_tag");
        if (EmptyUtil.isNoEmpty(condition)) {
            ConvertRuleElement rule = new ConvertRuleElement();
            rule.setRunCondition(SerializationUtils.fromJsonString(condition, CRCondition.class));
            SingleRuleContext ruleContext = new SingleRuleContext();
            ruleContext.setRule(rule);
            filters.addAll(new ConvertRuleCompiler(ruleContext).compileRunCondition().getGridQFilters());
        }
        return new Pending(billEntity.getString("number"), filters.toArray(new QFilter[0]));
    }
}
