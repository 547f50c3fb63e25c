/*
 * Edits the single am_acctclose_ctrlitem record whose entryentity rows define the control items.
 * On new, the form loads the existing record with the lowest id instead of a blank one. Each row's
 * ctrlitemtype decides whether billentity, acctfieldname and condition can be edited, and system
 * preset rows are locked and are never removed by the delete flow. Row deletion goes through a
 * confirm dialog, with the page cache flag "deleteentryconfirmyes" carrying the user's answer into
 * a second run of deleteentry. The condition and the account field are chosen in child forms
 * opened through BankAcctCloseHelper and written back in closedCallBack, keyed by action ID.
 */
package kd.tmc.am.formplugin.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 控制项编辑界面
 */
public class AcctCloseCtrlItemEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners let these two fields open picker forms in click instead of taking typed
        // input.
        addClickListeners("condition", "acctfieldname");
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        //新建时加载已有的控制项数据作为默认值
        DynamicObjectCollection acctCloseCtrlItemInits = QueryServiceHelper.query("am_acctclose_ctrlitem", "id",
                new QFilter[]{new QFilter("id", ">", 0)}, "id asc");
        // If no record exists yet, the platform's default new data is kept.
        if (acctCloseCtrlItemInits.size() > 0) {
            // Only the first row is used, and the query sorts by "id asc", so new always opens the
            // record with the smallest id.
            String id = ((DynamicObject) acctCloseCtrlItemInits.get(0)).getString("id");
            DynamicObject acctCloseCtrlItem = BusinessDataServiceHelper.loadSingle(id, "am_acctclose_ctrlitem");
            e.setDataEntity(acctCloseCtrlItem);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //处理字段权限和可见性
        for (int i = 0; i < entryEntity.size(); i++) {
            // Editability is reapplied per row after binding, because it depends on each row's
            // stored type.
            String ctrlItemType = (String) this.getModel().getValue("ctrlitemtype", i);
            this.setEntryFieldEnable(ctrlItemType, i);

            Boolean sysPreset = (Boolean) this.getModel().getValue("syspreset", i);
            // A single preset row hides the ctrlitemnumber column for the whole grid, since this
            // setVisible call takes no row index.
            if (sysPreset) {
                //系统预置数据禁用编辑
                this.getView().setEnable(false, i, "ctrlitemnumber", "ctrlitemtype",
                        "ctrlitemname", "billentity", "acctfieldname", "condition", "warnop", "forceop", "remark");
                //存在系统预置数据时隐藏编号字段
                this.getView().setVisible(false, "ctrlitemnumber");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        // Deletion runs in two passes: the first pass asks for confirmation and cancels, and
        // confirmCallBack reruns deleteentry after setting the flag to "1".
        if ("deleteentry".equals(opKey)) {
            String saveConfirmCallBack = this.getView().getPageCache().get("deleteentryconfirmyes");
            if (!"1".equals(saveConfirmCallBack)) {
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<String> ctrlItemNames = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    // A blank name is shown as an empty quoted string so the list keeps one entry
                    // per selected row.
                    String name = ((DynamicObject) entryEntity.get(selectRow)).getString("ctrlitemname");
                    name = StringUtils.isNotEmpty(name) ? name : "";
                    ctrlItemNames.add("\"" + name + "\"");
                }
                // For rows named A and B this gives "A"、"B" inside the confirm text.
                String names = String.join("、", ctrlItemNames);
                String confirmMsg = ResManager.loadKDString("控制项名称：%s" +
                        "删除后将无法恢复，请确保该控制项未被任何组织引用再删除，是否确认删除？", "AcctCloseCtrlItemEdit_0", "tmc-am-formplugin", names);
                //弹出二次确认框
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteentryconfirm", this));
                // Cancelling keeps the rows in place until the user confirms.
                args.setCancel(true);
            } else {
                // Resetting the flag makes the next deleteentry ask again instead of deleting
                // straight away.
                this.getView().getPageCache().put("deleteentryconfirmyes", "0");
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Any answer other than Yes leaves the flag untouched, so nothing is deleted.
        if ("deleteentryconfirm".equals(callBackId) && MessageBoxResult.Yes.equals(res)) {
            this.getView().getPageCache().put("deleteentryconfirmyes", "1");
            //重新调用删除按钮方法
            this.getView().invokeOperation("deleteentry");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        // The plugin removes the rows itself here, skipping preset rows from the current
        // selection.
        if ("deleteentry".equals(opKey) && args.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            int selectCount = selectRows.length;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Example: 3 rows selected with 1 preset gives deleteIndex of length 2, and the
            // message reports 2 successes and 1 failure.
            int[] deleteIndex = Arrays.stream(selectRows).filter(i -> {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                Boolean syspreset = entry.getBoolean("syspreset");
                return !syspreset;
            }).toArray();
            this.getModel().deleteEntryRows("entryentity", deleteIndex);
            int deleteCount = deleteIndex.length;
            if (selectCount > deleteCount) {
                String title = ResManager.loadKDString("成功数量：%1$s，失败数量：%2$s", "AcctCloseCtrlItemEdit_1",
                        "tmc-am-formplugin", deleteCount, selectCount - deleteCount);
                this.getView().showMessage(title,
                        ResManager.loadKDString("不允许删除系统预置数据。",
                                "AcctCloseCtrlItemEdit_2", "tmc-am-formplugin", new Object[0]),
                        MessageTypes.Default);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change entry is read, so its row index decides which row the follow-up
        // values are written to.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        int rowIndex = changedata.getRowIndex();
        IDataModel model = this.getModel();
        switch (propName){
            case "billentity":
                //单据实体变化后，清空控制项条件
                model.setValue("condition", null, rowIndex);
                break;
            case "condition":
                // An emptied condition also clears the stored expression fields, so a visible
                // blank never sits beside a saved expression.
                if (EmptyUtil.isEmpty(newValue)) {
                    model.setValue("savecondition", null, rowIndex);
                    model.setValue("savecondition_tag", null, rowIndex);
                }
                break;
            case "acctfieldname":
                if (EmptyUtil.isEmpty(newValue)) {
                    //如果账户属性字段被清空了，同时把键也清空
                    model.setValue("acctfieldkey", null, rowIndex);
                }
                break;
            case "ctrlitemtype":
                // Editability follows the new type at once; then, for any type other than
                // "inbusinessbill" (null included), the bill fields are cleared.
                this.setEntryFieldEnable((String) newValue, rowIndex);
                //业务单据分录控制项类型切换为其他时 需清空单据属性值
                if (!"inbusinessbill".equals(newValue)){
                    this.getModel().setValue("billentity", null, rowIndex);
                    this.getModel().setValue("acctfieldname", null, rowIndex);
                    this.getModel().setValue("condition", null, rowIndex);
                }
                break;
            case "warnop":
            case "forceop":
                // Each field is checked against the other one: a warnop change is compared with
                // forceop, and a forceop change with warnop.
                String opPropName = "warnop".equals(propName) ? "forceop" : "warnop";
                String OpStep = (String) this.getModel().getValue(opPropName, rowIndex);
                // Example: forceop is X and the user sets warnop to X, so warnop goes back to its
                // old value and an error is shown.
                if(OpStep != null &&  OpStep.equals((String)newValue)){
                    this.getModel().setValue(propName,changedata.getOldValue(),rowIndex);
                    this.getView().showErrorNotification(ResManager.loadKDString("同一个控制项不能设置相同的预警操作设置和强控操作设置。",
                            "AcctCloseCtrlItemEdit_3", "tmc-am-formplugin", new Object[0]));
                }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        // The index is used only by the acctfieldname branch.
        int index = 0;
        switch (key) {
            case "condition":
                //打开控制项条件设置界面
                BankAcctCloseHelper.openExpressionForm(this.getModel(), this, "entryentity", "billentity", "savecondition_tag", "savecondition_tag");
                break;
            case "acctfieldname":
                //打开账户属性字段选择界面
                index = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The field picker lists fields of the entity chosen in the current row's
                // billentity.
                String entityName = BankAcctCloseHelper.getEntryEntityName(this.getModel(), "entryentity", "billentity");
                // The picker's result returns under action ID "acctfieldkey", which closedCallBack
                // writes to the current row.
                BankAcctCloseHelper.showEntityFiledSelectForm(this.getModel(), this.getView(), this, entityName, "acctfieldkey", index);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "savecondition_tag":
                //控制项条件的显示单独处理下
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, "condition", "savecondition_tag", this);
                //处理下控制项条件的显示，加上省略号
                String desp = (String) this.getModel().getValue("condition");
                // Text longer than 250 characters is cut to its first 250 plus "...", so a
                // 300-character description becomes 253. A row left without a condition stays so.
                if (desp != null && desp.length() > 250) {
                    desp = desp.substring(0, 250) + "...";
                }
                this.getModel().setValue("condition", desp);
                break;
            case "acctfieldkey":
                Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
                if (!EmptyUtil.isEmpty(returnData)) {
                    String opKeyStr = returnData.get("key");
                    String opNameStr = returnData.get("name");
                    // Either value over 255 characters aborts with an error and leaves the row
                    // unchanged.
                    if (opKeyStr.length() > 255 || opNameStr.length() > 255) {
                        this.getView().showErrorNotification(ResManager.loadKDString("操作数量过多，超过文本最大长度限制（255）， 请重新选择。",
                                "AcctCloseCtrlItemEdit_4", "tmc-am-formplugin", new Object[0]));
                        return;
                    }
                    // The row is read at callback time, so it is whichever entry row is current
                    // when the picker closes.
                    int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                    //给账户属性键赋值
                    this.getModel().setValue(actionId, opKeyStr, index);
                    //给账户属性字段赋值
                    this.getModel().setValue("acctfieldname", opNameStr, index);
                }
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entryentity".equals(entryName)) {
            // Only the first added row is set up, using the type the new row already holds.
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int index = rowDataEntity.getRowIndex();
            String ctrlItemType = rowDataEntity.getDataEntity().getString("ctrlitemtype");
            this.setEntryFieldEnable(ctrlItemType, index);
        }
    }

    /**
     * 根据控制项类型设置分录字段可编辑性
     *
     * @param ctrlItemType 控制项类型
     * @param index        分录行号
     */
    private void setEntryFieldEnable(String ctrlItemType, int index) {
        // Any type other than "inbusinessbill", including null, disables the three bill-related
        // fields.
        boolean enable = "inbusinessbill".equals(ctrlItemType);
        this.getView().setEnable(enable, index, "billentity", "acctfieldname", "condition");
    }
}
