/*
 * Runs the edit form of a bank account closing bill. A new bill gets the current user as
 * applicant, plus the account and its company when the opening form passes an account. Details
 * from the stored account record are copied into the bill. The close date and the toolbar buttons
 * are shown, hidden or locked by bill status and by whether the form was opened from an approval
 * flow. Submitting takes two passes: beforeDoOperation may cancel the first submit to show a
 * confirmation, and confirmCallBack reissues submit with a flag that lets it through.
 */
package kd.tmc.am.formplugin.closeacct;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户销户单编辑界面插件
 *
 */
public class BankAcctCloseEdit extends AbstractBillPlugIn implements HyperLinkClickListener, ClickListener{

    private static Log logger = LogFactory.getLog(BankAcctCloseEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin with the helper as both the click and the hyperlink listener, so
        // click and hyperLinkClick below receive those events and pass them back to the helper.
        BankAcctCloseHelper.registerListener(this, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel model = (IBillModel) this.getModel();
        //新增后填充申请人
        model.setValue("applier", RequestContext.get().getUserId());

        //判断父页面是否传入银行账户
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The account arrives as a JSON object; its id and the id of its nested company object are
        // copied into the bill, and without this parameter both fields stay empty.
        JSONObject bankAcctStr = (JSONObject) customParams.get("accountbank");
        if(null != bankAcctStr){
            model.setValue("accountbank",bankAcctStr.get("id"));
            JSONObject company = (JSONObject)bankAcctStr.get("company");
            model.setValue("company",company.get("id"));
        }

        //单据状态为保存的情况下   隐藏该控件  非必填
        Object billstatus = model.getValue("billstatus");
        // A bill in save status needs no close date yet, so the date is made optional and hidden
        // along with the comment field.
        if (null != billstatus && BillStatusEnum.SAVE.getValue().equals(billstatus)){
            ((DateEdit)getControl("closedate")).setMustInput(false);
            this.getView().setVisible(false, new String[]{"comment","closedate"});
        }

        //账户定义多币种显示框
        showDeftCurrency();

        //账户定义其它信息显示
        showOther();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // confirm_submit is empty on a submit the user starts and is "true" only when
        // confirmCallBack replays the submit, so the confirmation is asked at most once per
        // submit.
        String confirmSubmit = op.getOption().getVariableValue("confirm_submit", "");
        if ("submit".equals(key) && !"true".equals(confirmSubmit)) {

            DynamicObject bankAcct = (DynamicObject) this.getModel().getDataEntity().get("accountbank");
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("acctclosebill_submit_confirm", this);
            // The helper decides whether a confirmation is needed and shows it with the callback
            // id above; its return value cancels this submit, which confirmCallBack replays if the
            // user answers Yes.
            boolean cancel =  BankAcctCloseHelper.bankAcctCloseConfirm(this.getView(),
                    callBackListener, bankAcct, key);
            args.setCancel(cancel);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer to this bill's own prompt resubmits; any other answer leaves the first
        // submit cancelled.
        if ("acctclosebill_submit_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("confirm_submit", "true");
            this.getView().invokeOperation("submit", option);
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject closeBill = model.getDataEntity();
        String billstatus = closeBill.getString("billstatus");
        Date closeDate = closeBill.getDate("closedate");

        // In HANDLE status the close date becomes mandatory.
        if(null != billstatus && BillStatusEnum.HANDLE.getValue().equals(billstatus)){
            ((DateEdit)getControl("closedate")).setMustInput(true);
        }
        //由审批流进入界面时  才设置其是否可编辑
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        // The close date is editable only when the form is opened from the approval flow (SCENE
        // equals AUDITFLOW) and the bill is in HANDLE status; in that case an empty date defaults
        // to today. Every other combination locks the field.
        if(scene != null && scene.equals("AUDITFLOW")&& BillStatusEnum.HANDLE.getValue().equals(billstatus)){
            if(EmptyUtil.isEmpty(closeDate)){
                model.setValue("closedate", DateUtils.getCurrentDate());
            }
            this.getView().setEnable(true, new String[]{"closedate"});
        }else{
            this.getView().setEnable(false, new String[]{"closedate"});
        }


        // Visibility is handled apart from editability: the date shows in REVIEW, HANDLE and AUDIT
        // status and is hidden in all others.
        if (BillStatusEnum.REVIEW.getValue().equals(billstatus)||BillStatusEnum.HANDLE.getValue().equals(billstatus)||BillStatusEnum.AUDIT.getValue().equals(billstatus)){
            this.getView().setVisible(true, new String[]{"closedate"});
        }else {
            this.getView().setVisible(false, new String[]{"closedate"});
        }

        //显示校验信息
        loadAcctCheckInfo();
        initToolButtonStatus();

        //账户定义多币种显示框
        showDeftCurrency();

    }

    @Override
    public void click(EventObject evt) {
        BankAcctCloseHelper.click(evt, this.getView(), this.getModel());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first entry of the change set is read, taken as the new value of the changed
        // field.
        Object propValue = valSet[0].getNewValue();
        IDataModel model = this.getModel();
        Date currentDate = DateUtils.getCurrentDate();

        switch (propName){
            case "closedate":
                if (!EmptyUtil.isEmpty(propValue)) {
                    Date bizDate = (Date)propValue;
                    // A close date after today is replaced with today and a tip is shown; for
                    // example, picking tomorrow resets the field to today. The open-date check
                    // below still compares the picked value held in bizDate, not the reset one.
                    if(bizDate.after(currentDate)){
                        this.getView().showTipNotification( new AmBizResource().getClosedateError());
                        model.setValue("closedate", currentDate);
                    }
                    DynamicObject bankAcct = (DynamicObject)model.getDataEntity().getDynamicObject("accountbank");
                    // The account's open date goes through DateUtils.getDataFormat before the
                    // comparison; a close date earlier than it is also replaced with today, with
                    // its own tip.
                    Date openDate = DateUtils.getDataFormat(bankAcct.getDate("opendate"),true);
                    if(EmptyUtil.isNoEmpty(openDate) && bizDate.before(openDate)){
                        this.getView().showTipNotification( new AmBizResource().getClosedateBeforopendate());
                        model.setValue("closedate", currentDate);
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * 显示校验信息
     */
    private void loadAcctCheckInfo(){

        BankAcctCloseHelper.loadAcctCheckInfo(this.getView(), this.getModel());
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        BankAcctCloseHelper.hyperLinkClick(event, this, this.getModel());
    }

    private void initToolButtonStatus() {
        DynamicObject openBill = this.getModel().getDataEntity();
        String billstatus = openBill.getString("billstatus");
        // Save status shows save and submit and hides view-flow and unsubmit; every other status
        // shows the reverse set.
        if (billstatus.equals(BillStatusEnum.SAVE.getValue())) {//如果状态为暂存
            this.getView().setVisible(true, "bar_save", "bar_submit");
            this.getView().setVisible(false, "bar_viewflow", "bar_unsubmit");
        } else {
            this.getView().setVisible(false, "bar_save", "bar_submit");
            this.getView().setVisible(true, "bar_viewflow", "bar_unsubmit");
        }
    }
    /**
     * 控制主界面是否显示本币   账户定义中的币种 多于1  才显示
     */
    private void showDeftCurrency() {
        DynamicObject closeBill = this.getModel().getDataEntity();
        DynamicObject bankAcct = (DynamicObject) closeBill.getDynamicObject("accountbank");
        if (null == bankAcct) {
            return;
        }
        DynamicObjectCollection currency = bankAcct.getDynamicObjectCollection("currency");
        // The default currency field appears only when the account defines more than one currency;
        // with one currency or none it is hidden.
        if (EmptyUtil.isEmpty(currency) || currency.size() <= 1) {
            this.getView().setVisible(false, new String[]{"defaultcurrency"});
        } else {
            this.getView().setVisible(true, new String[]{"defaultcurrency"});
        }
    }
    /**
     * 账户定义其他信息展示
     */
    private void showOther(){
        DynamicObject closeBill = this.getModel().getDataEntity();
        DynamicObject bankAcct = (DynamicObject) closeBill.getDynamicObject("accountbank");
        if (null == bankAcct) {
            return;
        }
        // The account referenced by the bill is reloaded by its primary key from am_accountbank
        // before its fields are read; if nothing is found, no fields are copied.
        bankAcct = BusinessDataServiceHelper.loadSingle(bankAcct.getPkValue(),"am_accountbank");
        if (EmptyUtil.isEmpty(bankAcct)) {
            return;
        }
        Date closeDate = bankAcct.getDate("closedatef");
        String authorizeInfo = bankAcct.getString("authorizeinfo");
        String fundAccFlag = bankAcct.getString("fundaccflag");
        this.getModel().setValue("closedatef",closeDate);
        this.getModel().setValue("authorizeinfo",authorizeInfo);
        this.getModel().setValue("fundaccflag",fundAccFlag);
        this.getModel().setValue("enteraccount",bankAcct.getDynamicObject("enteraccount"));

        //网银托管
        DynamicObjectCollection netBankGrantEntity = bankAcct.getDynamicObjectCollection("netbankgrantentity");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("netbankgrantentity");
        // Net bank grant rows are copied only when the bill has none yet, so rows already on the
        // bill are never added to or duplicated.
        if(EmptyUtil.isNoEmpty(netBankGrantEntity) && EmptyUtil.isEmpty(rows)){
            for(DynamicObject bankGrant : netBankGrantEntity){
                DynamicObject row = rows.addNew();
                row.set("netgrant",bankGrant.get("netgrant"));
                row.set("operator",bankGrant.get("operator"));
                row.set("goods",bankGrant.get("goods"));
                row.set("netgrantcur",bankGrant.get("netgrantcur"));
                row.set("approvedamount",bankGrant.get("approvedamount"));
            }
        }

        //签章
        DynamicObjectCollection entrySigNetEntity = bankAcct.getDynamicObjectCollection("entrysignetentity");
        DynamicObjectCollection sigNetRows = this.getModel().getEntryEntity("entrysignetentity");
        // Signet rows follow the same rule: they are copied only into an empty entry. The loop
        // variable bankGrant holds a signet row here.
        if(EmptyUtil.isNoEmpty(entrySigNetEntity) && EmptyUtil.isEmpty(sigNetRows)){
            for(DynamicObject bankGrant : entrySigNetEntity){
                DynamicObject row = sigNetRows.addNew();
                row.set("signetnumber",bankGrant.get("signetnumber"));
                row.set("signettype",bankGrant.get("signettype"));
                row.set("signetname",bankGrant.get("signetname"));
                row.set("signetkeeper",bankGrant.get("signetkeeper"));
            }
        }
    }

}
