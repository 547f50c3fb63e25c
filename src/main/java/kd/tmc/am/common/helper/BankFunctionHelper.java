/*
 * Upgrades legacy accounts. It loads the accounts that match the filters, builds one function row
 * per BankFuncEnum constant for each account whose entry is empty but whose function string has
 * content, and saves only those changed accounts in one call.
 */
package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;

/**
 * 银企功能
 */
public class BankFunctionHelper {

    /**
     * 旧数据升级：没有功能分录、只有银企功能串（",query,pay,"）的账户，按串生成全部功能分录并保存
     */
    public static void upgrade(List<QFilter> filters) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load("am_accountbank", "id,bebankfunc,entry",
                filters.toArray(new QFilter[0]));
        List<DynamicObject> upgraded = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            String beBankFunc = account.getString("bebankfunc");
            DynamicObjectCollection entry = account.getDynamicObjectCollection("entry");
            // Skips accounts that already have rows, that have no string, or whose string holds
            // only commas, such as ",,".
            if (!entry.isEmpty() || beBankFunc == null || beBankFunc.replace(",", "").isEmpty()) {
                continue;
            }
            int seq = 1;
            for (BankFuncEnum func : BankFuncEnum.values()) {
                DynamicObject row = entry.addNew();
                row.set("seq", seq++);
                row.set("e_bankfunction", func.getValue());
                // Surrounding commas stop partial hits. For example, ",query,pay," enables pay,
                // but not a code that merely contains the letters "pay".
                row.set("e_enable", beBankFunc.contains("," + func.getValue() + ","));
            }
            upgraded.add(account);
        }
        if (!upgraded.isEmpty()) {
            SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        }
    }
}
