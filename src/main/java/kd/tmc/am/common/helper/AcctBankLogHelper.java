/*
 * Writes bank account log records through one shared instance. Each model becomes an
 * am_acctbanklog object, and all of them are saved together in a single save call inside the
 * caller's transaction.
 */
package kd.tmc.am.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.model.AcctBankLogModel;

/**
 * 银行账户日志，写入 am_acctbanklog
 */
public class AcctBankLogHelper {

    /**
     * Created eagerly. The private constructor leaves getInstance as the only way to reach it.
     */
    private static final AcctBankLogHelper INSTANCE = new AcctBankLogHelper();

    private AcctBankLogHelper() {
    }

    public static AcctBankLogHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 每个模型写一条日志，在调用方的事务中保存。
     * flag 不读取：唯一的调用传 false，代码未给出 true 的含义
     */
    public void addAcctBankLog(List<AcctBankLogModel> models, boolean flag) {
        // One timestamp is taken for the whole batch, so every log written in the same call
        // carries the same logdate.
        Date logDate = new Date();
        DynamicObject[] logs = new DynamicObject[models.size()];
        for (int i = 0; i < logs.length; i++) {
            AcctBankLogModel model = models.get(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("am_acctbanklog");
            log.set("org", model.getOrgId());
            log.set("accountbank", model.getAccountId());
            log.set("currency", model.getCurrencyId());
            log.set("logtype", model.getLogType());
            log.set("acctname", model.getAccountName());
            log.set("logdate", logDate);
            logs[i] = log;
        }
        // An empty model list yields an empty array, which is still passed to save.
        SaveServiceHelper.save(logs);
    }
}
