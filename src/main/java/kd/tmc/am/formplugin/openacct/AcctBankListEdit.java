/*
 * Narrows a bank account picker list to the accounts of the company whose ID arrives in the form's
 * custom parameter "companyid", keeping only the statuses in temp. When the AM app parameter
 * "isshowinternalaccount" is false for that company, rows with finorgtype "1" are also left out.
 * The filter is built inside a set-filter listener registered at initialize, so it is added each
 * time the list builds its query.
 */
package kd.tmc.am.formplugin.openacct;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * @Description 开户申请-银行账户f7插件
 */
public class AcctBankListEdit extends AbstractFormPlugin {

    /**
     * Account statuses the list keeps, passed as the value list of an "in" filter.
     */
    String[] temp = {"normal", "freeze", "closing", "changing"};

    @Override
    public void initialize() {
        super.initialize();
        //隐藏确定按钮和取消按钮
        this.getView().setVisible(false, "btnok", "btncancel");
        BillList list = (BillList) this.getView().getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object company = customParams.get("companyid");
        list.addSetFilterListener(l -> {
            // With no companyid the filter still applies company = 0, and the parameter lookup
            // below is skipped.
            Long companyId = 0L;
            if (company != null) {
                companyId = Long.parseLong(company.toString());
            }
            QFilter qFilter = new QFilter("acctstatus", "in", temp).and(new QFilter("company", "=", companyId));
            if (companyId > 0) {
                Boolean showInternalAccount = (Boolean) TmcParameterHelper.getAppParameter(TmcAppEnum.AM.getId(), companyId, "isshowinternalaccount");
                // A null parameter value is treated like true, so internal accounts stay visible.
                if (showInternalAccount != null && !showInternalAccount) {
                    QFilter noNeedInternalAcct = new QFilter("finorgtype", "!=", "1");
                    qFilter.and(noNeedInternalAcct);
                }
            }
            l.getQFilters().add(qFilter);
        });
    }
}
