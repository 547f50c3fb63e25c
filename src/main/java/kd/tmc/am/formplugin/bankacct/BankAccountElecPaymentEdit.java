/*
 * Handles the electronic-payment settings on a bank account form; the same plugin also serves
 * am_accopenbill. afterBindData locks fields according to the account status and the form's
 * operation status. Turning iselecpayment on or off resets the bank-interface settings, and
 * turning it on also forces the currency to CNY. On bills that are not new, a change to
 * relatedsettleacct is checked against pay bills that are still in progress and is undone if one
 * involves a removed account. A filter on the relatedsettleacct list hides accounts that cannot be
 * linked.
 */
package kd.tmc.am.formplugin.bankacct;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

public class BankAccountElecPaymentEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The list filter is attached here so it is in place before the user can open the
        // relatedsettleacct list.
        settleAcctInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter)(this.getView().getFormShowParameter());
        OperationStatus status = billShowParameter.getStatus();
        // 账户状态非正常时锁定相关字段
        if(!"normal".equals(this.getModel().getValue("acctstatus"))){
            this.getView().setEnable(false,"iselecpayment","elecpaymenttype","elecpaymentlevel",
                    "relatedsettleacct","company","openorg");

        }else if(!OperationStatus.ADDNEW.equals(status)){
            this.getView().setEnable(false,"iselecpayment");
            if(Boolean.TRUE.equals(this.getModel().getValue("iselecpayment"))){
                this.getView().setEnable(false,"company", "openorg");
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        Object oldValue = valueSet[0].getOldValue();        //修改前的值
        Object newValue = valueSet[0].getNewValue();
        // Compares references, so it returns early only when the old and new values are the same
        // object or both null.
        if(newValue == oldValue){
            return;
        }
        BillShowParameter billShowParameter = (BillShowParameter)(this.getView().getFormShowParameter());
        OperationStatus status = billShowParameter.getStatus();
        if("iselecpayment".equals(propName)){
            if(Boolean.TRUE.equals(newValue)){
                String formId = this.getView().getFormShowParameter().getFormId();
                // am_accopenbill keeps its currencies in "muiticurrency"; other forms keep them in
                // "currency".
                String currencyField = "am_accopenbill".equals(formId) ? "muiticurrency":"currency";
                DynamicObject cny = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",new QFilter[]{new QFilter("number","=","CNY")});
                DynamicObjectCollection currencyColl = (DynamicObjectCollection)getModel().getValue(currencyField);
                // The currency list is replaced by a single row whose fbasedataid is the CNY
                // record, and CNY also becomes the default currency.
                currencyColl.clear();
                DynamicObject newCurrency = new DynamicObject(currencyColl.getDynamicObjectType());
                newCurrency.set("fbasedataid", cny);
                currencyColl.add(newCurrency);
                // These values are written without firing data-changed events, so handlers for
                // these fields do not run. Default pay and default receive are both reset to
                // false.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), currencyField, currencyColl);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "defaultcurrency", cny);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"isdefaultpay", Boolean.FALSE);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "isdefaultrec", Boolean.FALSE);
            }
            //清空银企接口设置及相关功能字段
            getModel().setValue("issetbankinterface", "0");
            getModel().setValue("bebankfunc", null);

            String entityName = this.getModel().getDataEntityType().getName();
            // bankfunction and the "entry" rows are cleared only on forms other than
            // am_accopenbill.
            if (! "am_accopenbill".equals(entityName)) {
                getModel().setValue("bankfunction", null);

                DynamicObjectCollection entry = getModel().getEntryEntity("entry");
                entry.clear();
                // The entry cache is refreshed after the clear so the view shows the empty entry.
                getModel().updateEntryCache(entry);
            }

        }else if("relatedsettleacct".equals(propName) && !OperationStatus.ADDNEW.equals(status)){
            //先获取当前变更中被移除的关联结算账户
            Set<Long> relatedSettleAcct = ((DynamicObjectCollection)newValue).stream()
                    .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            // The new ids are removed from the old ids, leaving only removed accounts. Example:
            // old {1,2,3} and new {2} leave {1,3}.
            Set<Long> changeRelatedSettleAcct = ((DynamicObjectCollection)oldValue).stream()
                    .map(acct -> acct.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            relatedSettleAcct.forEach(changeRelatedSettleAcct::remove);
            // Account numbers get the same set difference, so the payee side can be matched on
            // payeebanknum, which holds a number rather than an id.
            Set<String> relatedSettleAcctNum = ((DynamicObjectCollection)newValue).stream()
                    .map(acct -> acct.getDynamicObject("fbasedataid").getString("bankaccountnumber")).collect(Collectors.toSet());
            Set<String> changeRelatedSettleAcctNum = ((DynamicObjectCollection)oldValue).stream()
                    .map(acct -> acct.getDynamicObject("fbasedataid").getString("bankaccountnumber")).collect(Collectors.toSet());
            relatedSettleAcctNum.forEach(changeRelatedSettleAcctNum::remove);
            //查找涉及被移除账户的在途付款单（结算方式类别为15，单据状态不在D,G,F,H,I,J中）
            boolean payBillExists = QueryServiceHelper.exists("cas_paybill",
                    new QFilter[]{
                            new QFilter("payeracctbank.id","in",changeRelatedSettleAcct).or("payeebanknum","in",changeRelatedSettleAcctNum),
                            new QFilter("settletype.settlementtype", "=", "15"),
                            new QFilter("billstatus", "not in", Arrays.asList("D", "G", "F", "H", "I", "J"))
                    });
            // A match is any pay bill whose payer bank is a removed account or whose payee number
            // is a removed account number, and which also meets the settlement-type and status
            // conditions.
            if(payBillExists){
                this.getView().showTipNotification(ResManager.loadKDString("当前变更的“关联结算账户”中存在在途的数币存取单，请处理在途单据后再进行变更。",
                        "BankAccountElecPaymentEdit_0", "tmc-am-formplugin", new Object[0]));
                // The old collection is written back, so the removal does not take effect.
                this.getModel().setValue("relatedsettleacct",oldValue);
            }

        }
    }

    private void settleAcctInit(){
        BasedataEdit settleAcctF7 = (BasedataEdit)this.getControl("relatedsettleacct");
        //关联账户需要排除的数据：所属金融机构为结算中心的、账户状态为已销户的、iselecpayment=true的，以及已被关联的账户
        settleAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The filter is rebuilt each time the list opens. acctSet is looked up with the
            // current record's id, so the exclusions reflect links made up to that moment.
            QFilter qFilter = new QFilter("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            qFilter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
            qFilter.and("iselecpayment", "!=", true);
            Set<Long> acctSet = AccountBankHelper.getElecPaymentRelatedAcctIds((Long)this.getModel().getValue("id"));
            qFilter.and("id", "not in", acctSet);
            // setFilter replaces the list's filter with the combined conditions.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }


}
