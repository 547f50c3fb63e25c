package kd.sdk.tmc.am.extpoint.bankacct;

import java.util.Set;

/**
 * 扩展点：联动支付关系选上级账户时，追加可选账户的所属公司
 */
public interface ILinkPayRelationAddCompanyFilter {

    /**
     * 向集合中直接添加公司id
     *
     * @param companyIdList 上级账户可选的公司id集合
     */
    void parentAcctAddCompanyIdList(Set<Object> companyIdList);
}
