/*
 * Runs the edit form of an account maintenance bill, which attaches a separate bill-account
 * opening bank ("billbank") to one bank account. registerListener sets up three selection lists.
 * The company list is limited to organizations the user is authorized for. The account list is
 * limited to the chosen company. The billbank list is limited by the first three digits of the
 * account bank's union number. Each edit then goes through propertyChanged and afterEdit to a
 * handler that keeps dependent fields consistent: company clears account, account refills the bank
 * fields and clears billbank, and billbank fills its own name. Saving is refused when another
 * am_accountmaintenance record already uses the same account.
 */
package kd.tmc.am.formplugin.accountmaintenance;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class AccountMaintenanceBillEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * These keys serve as control keys in registerListener and as case labels in beforeF7Select
     * and afterEdit, so they must stay compile-time constants.
     */
    public static final String COMPANY = "company";
    public static final String ACCOUNT = "account";
    public static final String BILLBANK = "billbank";// 票据账号开户行

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill starts with no opening organization; dealAccount fills it from the chosen
        // account later.
        getModel().setValue("openorg", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 根据账号带出银行账户名称
        IDataModel model = this.getModel();
        // bankname is set again from the account's acctname on every bind, the same way
        // dealAccount sets it when the account is edited.
        DynamicObject account = (DynamicObject) model.getValue("account");
        if (account != null) {
            model.setValue("bankname", account.getString("acctname"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        afterEdit(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The company filter goes through the helper. Account and billbank use this class as the
        // listener, and beforeF7Select tells them apart by property name.
        companyRegisterListener();
        BasedataEdit account = (BasedataEdit) this.getView().getControl(ACCOUNT);
        account.addBeforeF7SelectListener(this);
        BasedataEdit billcount = (BasedataEdit) this.getView().getControl(BILLBANK);
        billcount.addBeforeF7SelectListener(this);
        addClickListeners("save");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
        	// 票据账号开户行：按银行账号开户行联行号前三位过滤，无联行号时只显示未关联行名行号的数据
            case BILLBANK:
                // Default filter: only records with no linked bebank. It is replaced only when a
                // union number of at least three characters is found.
                QFilter qFilter = new QFilter("bebank","=",null);
                DynamicObject bank = this.getModel().getDataEntity().getDynamicObject("bank");
                if(EmptyUtil.isNoEmpty(bank)){
                    DynamicObject bebank = bank.getDynamicObject("bebank");
                    if(EmptyUtil.isNoEmpty(bebank)){
                        Long beankid = bebank.getLong("id");
                        QFilter billFilter = new QFilter("id","=",beankid);
                        // The union number is read from a fresh bd_bebank load of id and
                        // union_number, not from the bebank reference held on the bank.
                        DynamicObject bebankinfo = BusinessDataServiceHelper.loadSingle("bd_bebank","id,union_number",new QFilter[]{billFilter});
                        String union_number = bebankinfo.getString("union_number");
                        // Example: union number "123456" becomes prefix "123", which gives the
                        // filter bebank.union_number like "123%". A number of two characters or
                        // fewer keeps the default filter.
                        if(union_number != null && union_number.length() > 2){
                            union_number = union_number.substring(0,3);
                            qFilter = new QFilter("bebank.union_number","like",union_number + "%");
                        }
                    }

                }
                evt.addCustomQFilter(qFilter);
                break;
            case ACCOUNT:
            	// 银行账号按所选资金组织过滤
            	// 未选资金组织时提示并取消选择
        		DynamicObject company = this.getModel().getDataEntity().getDynamicObject(COMPANY);
        		// Cancelling the event keeps the list from opening, and the return skips adding a
        		// filter.
        		if(EmptyUtil.isEmpty(company)) {
        			this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织！", "LinkPayRelationEdit_4", "tmc-am-formplugin", new Object[0]));
        			evt.setCancel(true);
        			return;
        		}
        		
        		Long companyid = company.getLong("id");
        		// Only accounts whose company id equals the chosen organization's id can be
        		// picked.
        		QFilter accountqFilter = new QFilter("company","=",companyid);
        		evt.addCustomQFilter(accountqFilter);
            break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 银行账号不能重复
        if("save".equals(op.getOperateKey())) {
            DynamicObject account = this.getModel().getDataEntity().getDynamicObject("account");
			// A bill with no account has nothing to compare, so save goes on.
			if (EmptyUtil.isEmpty(account)) {
				return;
			}

			Long billbankid = account.getLong("id");
			// Any other am_accountmaintenance record whose account has this id makes the returned
			// map non-empty, and that cancels the save.
			Map<Object, DynamicObject> accountmaintenancebill = BusinessDataServiceHelper.loadFromCache(
					"am_accountmaintenance", "id,billbank", new QFilter[] { new QFilter("account", "=", billbankid),
							new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()) });
			if (EmptyUtil.isNoEmpty(accountmaintenancebill)) {
				this.getView().showTipNotification(ResManager.loadKDString("不能维护重复的银行账号数据。",
						"AccountMaintenanceBillEdit_1", "tmc-am-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
          }
    }


   /**
     * 资金组织F7按当前用户授权的银行类组织过滤
    **/
    private void companyRegisterListener(){
        IFormView view = this.getView();
        TmcViewInputHelper.addF7Filter(view, COMPANY, evt -> {
            // The id list is computed each time the list opens, from the current user, the form's
            // app id and this entity.
            return new QFilter("id", "in",
                    TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getAppId(), "am_accountmaintenance", "47150e89000000ac"));
        });
    }



    private void afterEdit(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey){
            case ACCOUNT:
                dealAccount();
                break;
            case BILLBANK:
                dealBillBank();
                break;
            case COMPANY:
                dealCompany();
                break;
            default:break;
        }
    }

    private void dealCompany(){
        // Account and billbank are both cleared because they were chosen under the previous
        // organization's filter.
        this.getModel().setValue(ACCOUNT,null);
        this.getModel().setValue(BILLBANK,null);
    }

    private void dealBillBank(){
        DynamicObject billbank = this.getModel().getDataEntity().getDynamicObject(BILLBANK);
        // Emptying billbank also empties its displayed name.
        if(EmptyUtil.isEmpty(billbank)){
            this.getModel().setValue("billbankname",null);

        }else {
        	// 选择的票据账号开户行不能是对应银行账号的开户行，合理性检查
        	DynamicObject bank = this.getModel().getDataEntity().getDynamicObject("bank");
        	if(EmptyUtil.isNoEmpty(bank)) {
        		Long bankid = bank.getLong("id");
        		Long billbankid = billbank.getLong("id");
        		// Ids are compared as Long values, so the same bank chosen as both account bank
        		// and bill bank is rejected and the field is cleared.
        		if(bankid.compareTo(billbankid) == 0) {
        			this.getView().showTipNotification(ResManager.loadKDString("不需要维护与银行账号开户行一致的票据账号的开户行。",
						"AccountMaintenanceBillEdit_0", "tmc-am-formplugin", new Object[0])); 
        			this.getModel().setValue("billbank",null);
					// The return skips the name fill below, because billbank has just been
					// cleared.
					return;
        		}
        	}
        	
            DynamicObject bebank = billbank.getDynamicObject("bebank");
            if(EmptyUtil.isNoEmpty(bebank)){
                // billbankname takes the number of the bebank linked to the chosen bank, not a
                // name.
                this.getModel().setValue("billbankname",bebank.getString("number"));
            }else{
                this.getModel().setValue("billbankname",null);
            }
        }
    }

    private void dealAccount(){
        DynamicObject accout = this.getModel().getDataEntity().getDynamicObject("account");
        // With no account, every field derived from it is emptied.
        if(EmptyUtil.isEmpty(accout)){
            this.getModel().setValue("openorg",null);
            this.getModel().setValue("bank",null);
            this.getModel().setValue("bankname",null);
            this.getModel().setValue("billbank",null);
            this.getModel().setValue("billbankname",null);
        }else {
            this.getModel().setValue("openorg", accout.getDynamicObject("openorg"));
            this.getModel().setValue("bank", accout.getDynamicObject("bank"));
            this.getModel().setValue("bankname", accout.getString("acctname"));
            // billbank is cleared on every account change because its list filter depends on the
            // bank, which has just changed.
            this.getModel().setValue("billbank", null);
            this.getModel().setValue("billbankname", null);
        }
    }


}
