/*
 * Supplies localised prompt texts for account management. Each getter loads one fixed string
 * through ResManager, using its own key AmBizResource_0 to AmBizResource_7 in the tmc-am-common
 * project, with no format arguments.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户管理的提示文本
 */
public class AmBizResource {

    /**
     * The account form shows this tip when a future opening date such as 2099-01-01 is entered.
     */
    public String getOpendateError() {
        return ResManager.loadKDString("开户日期不能大于当前日期。", "AmBizResource_0", "tmc-am-common", new Object[0]);
    }

    public String getContMultipleSelectCurrency() {
        return ResManager.loadKDString("金融机构类别为清算机构的账户只能选择一个币种。", "AmBizResource_1", "tmc-am-common", new Object[0]);
    }

    public String getUnDeleteCurrency() {
        return ResManager.loadKDString("该币种已被代理查询信息引用，不能删除。", "AmBizResource_2", "tmc-am-common", new Object[0]);
    }

    /**
     * Counterpart of getErrorUndIrectopen: used when the fund organisation does not require
     * opening through the opening process.
     */
    public String getErrorDirecTopen() {
        return ResManager.loadKDString("当前资金组织没有开启“银行账户必须通过开户流程开户”参数，请直接新增银行账户。", "AmBizResource_3", "tmc-am-common", new Object[0]);
    }

    public String getClosedateError() {
        return ResManager.loadKDString("销户日期不能大于当前日期。", "AmBizResource_4", "tmc-am-common", new Object[0]);
    }

    public String getClosedateBeforopendate() {
        return ResManager.loadKDString("销户日期不能早于账户的开户日期。", "AmBizResource_5", "tmc-am-common", new Object[0]);
    }

    /**
     * Raised as an error when the bank interface switch is turned on before an opening bank is
     * chosen.
     */
    public String getErrorMissfinorg() {
        return ResManager.loadKDString("请先选择开户行，再设置银企接口。", "AmBizResource_6", "tmc-am-common", new Object[0]);
    }

    /**
     * Shown when a new account is created under an organisation that requires the opening process,
     * such as org 102 in the account data.
     */
    public String getErrorUndIrectopen() {
        return ResManager.loadKDString("当前资金组织已开启“银行账户必须通过开户流程开户”参数，不能直接新增银行账户。", "AmBizResource_7", "tmc-am-common", new Object[0]);
    }
}
