/*
 * Keeps two parameter fields in step: a comma-separated list of account-close control item numbers
 * and a comma-joined list of their display names. Names are looked up in the entry rows of the
 * cached am_acctclose_ctrlitem data. The same rows also supply the number field's combo options
 * after binding. Clicking the name field opens a modal selector seeded with the current numbers,
 * and the returned value is written to the number field, whose change handler refreshes the names.
 * Clearing the name field clears the numbers, and switching the close control on refreshes the
 * names.
 */
package kd.tmc.am.formplugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AmParamEdit extends AbstractFormPlugin {
    private static final String BANK_ACCT_CLOSE_CTRL = "bankacctclosectrl";//启用账户关闭控制
    private static final String BANK_ACCT_CLOSE_CTRL_ITEM = "bankacctclosectrlitem";//账户关闭控制项编码
    private static final String BANK_ACCT_CLOSE_CTRL_ITEM_NAME = "bankacctclosectrlitemname";//账户关闭控制项名称

    @Override
    public void registerListener(EventObject e) {
        // Only the name field gets a click listener, so beforeClick opens the selector for it
        // alone.
        this.addClickListeners(BANK_ACCT_CLOSE_CTRL_ITEM_NAME);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 通过账户关闭控制编码反留显控制项名称
        setCtrlItemName();
    }

    /*
     * 设置账户关闭控制项名称combo下拉
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ComboEdit ctrlItemCombo = getView().getControl(BANK_ACCT_CLOSE_CTRL_ITEM);
        // Only rows with a non-empty name are read, ordered by seq, so the combo lists items in
        // sequence order; setCtrlItemName runs the same query, so names and combo options come
        // from the same rows.
        Map<Object, DynamicObject> ctrlItemMap = BusinessDataServiceHelper.loadFromCache("am_acctclose_ctrlitem", "id, entryentity.ctrlitemnumber, entryentity.ctrlitemname", new QFilter[]{new QFilter("entryentity.ctrlitemname", "!=", "")}, "entryentity.seq asc");
        // With nothing loaded, setComboItems is never called and the combo is left unchanged.
        if (ctrlItemMap != null && !ctrlItemMap.isEmpty()) {
            // Only the entry rows of the first loaded record are used; any further records in the
            // map are ignored.
            DynamicObject ctrl = ctrlItemMap.values().iterator().next();
            DynamicObjectCollection entry = ctrl.getDynamicObjectCollection("entryentity");
            List<ComboItem> comboItems = new ArrayList(16);
            for (DynamicObject ctrlItem : entry) {
                // The caption is the item name and the value is the item number, so the number
                // field stores numbers while the user picks by name.
                ComboItem item = new ComboItem(new LocaleString(ctrlItem.getString("ctrlitemname")), ctrlItem.getString("ctrlitemnumber"));
                comboItems.add(item);
            }
            ctrlItemCombo.setComboItems(comboItems);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String prop = e.getProperty().getName();
        // Only the first change in the set is read, and for the close-control switch it is cast to
        // Boolean.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (prop) {
            case BANK_ACCT_CLOSE_CTRL_ITEM:
                // 控制项编码改变时，反留显控制项名称
                setCtrlItemName();
                break;
            case BANK_ACCT_CLOSE_CTRL_ITEM_NAME:
                // 控制项名称为空时，需要清空控制项编码
                if (EmptyUtil.isEmpty((String) newValue)) {
                    // Clearing the numbers keeps the two fields consistent; with no numbers,
                    // setCtrlItemName itself would set the name to null.
                    this.getModel().setValue(BANK_ACCT_CLOSE_CTRL_ITEM, null);
                }
                break;
            case BANK_ACCT_CLOSE_CTRL:
                // 启用账户关闭控制时，反显控制项名称
                if ((Boolean) newValue) {
                    setCtrlItemName();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // The event source is cast to Control to read its key.
        String key = ((Control) evt.getSource()).getKey();
        if (BANK_ACCT_CLOSE_CTRL_ITEM_NAME.equals(key)) {
            // 账户关闭控制项基础资料f7
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("am_acctclose_ctrlitem_f7");
            // The selector opens modal and read-only, and the action id on the close callback is
            // what closedCallBack matches to route its result.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_acctclose_ctrlitem"));
            // The current comma-separated numbers are passed under selectNumbers, and may be null
            // when none are set.
            showParameter.setCustomParam("selectNumbers", this.getModel().getValue(BANK_ACCT_CLOSE_CTRL_ITEM));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("select_acctclose_ctrlitem".equals(actionId)) {
            // The returned data goes straight into the number field without a type check, and a
            // null return clears it; names are then refreshed through the number-field case of
            // propertyChanged.
            this.getModel().setValue(BANK_ACCT_CLOSE_CTRL_ITEM, returnData);
        }
    }

    /**
     * 设置账户关闭控制项名称
     */
    private void setCtrlItemName() {
        // Rebuilds the name field from the number field; beforeBindData, propertyChanged and the
        // close-control switch all call it, so it must stay free of side effects beyond that one
        // field.
        String closeCtrlItemStr = (String) this.getModel().getValue(BANK_ACCT_CLOSE_CTRL_ITEM);
        if (EmptyUtil.isNoEmpty(closeCtrlItemStr)) {
            // For example, "01,02" splits to ["01","02"]; matching is exact, so a space after a
            // comma would stop that number from matching.
            List<String> ctrlItemList = Arrays.asList(closeCtrlItemStr.split(","));
            Map<Object, DynamicObject> ctrlItemMap = BusinessDataServiceHelper.loadFromCache("am_acctclose_ctrlitem", "id, entryentity.ctrlitemnumber, entryentity.ctrlitemname", new QFilter[]{new QFilter("entryentity.ctrlitemname", "!=", "")}, "entryentity.seq asc");
            // If nothing is loaded, the name field keeps its previous value rather than being
            // cleared.
            if (null != ctrlItemMap && !ctrlItemMap.isEmpty()) {
                List<String> ctrlItemNameList = new ArrayList<>(ctrlItemList.size());
                DynamicObject ctrl = ctrlItemMap.values().iterator().next();
                DynamicObjectCollection entry = ctrl.getDynamicObjectCollection("entryentity");
                // Names follow entry seq order, not the stored order, and numbers without a row
                // are dropped: "02,01" against rows 01→A, 02→B yields "A,B".
                for (DynamicObject ctrlItem : entry) {
                    if (ctrlItemList.contains(ctrlItem.getString("ctrlitemnumber"))) {
                        ctrlItemNameList.add(ctrlItem.getString("ctrlitemname"));
                    }
                }

                // When no number matches, the join gives an empty string, not null.
                String ctrlItemNameStr = String.join(",", ctrlItemNameList);
                this.getModel().setValue(BANK_ACCT_CLOSE_CTRL_ITEM_NAME, ctrlItemNameStr);
            }
        } else {
            // An empty number list always clears the name field to null.
            this.getModel().setValue(BANK_ACCT_CLOSE_CTRL_ITEM_NAME, null);
        }
    }
}
