// Stand-in for the platform's service dispatcher; the one service called, the bank balance service, answers from bei_bankbalance records.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"bankService".equals(serviceName) || !"queryBalanceBatch".equals(methodName)) {
            throw new IllegalArgumentException("No service " + appId + "." + serviceName + "." + methodName);
        }
        return queryBalanceBatch((List<?>) params[0], (Date) params[1]);
    }

    /** The latest balance up to the date of each account and currency, keyed "accountId-currencyId". */
    private static Map<String, BigDecimal> queryBalanceBatch(List<?> accountIds, Date date) {
        Map<String, BigDecimal> result = new HashMap<>();
        Map<String, Date> latest = new HashMap<>();
        QFilter filter = new QFilter("accountbank", "in", accountIds).and("bizdate", "<=", date);
        for (DynamicObject row : QueryServiceHelper.query("bei_bankbalance", "accountbank, currency, bizdate, amount", filter.toArray())) {
            String key = row.getLong("accountbank") + "-" + row.getLong("currency");
            Date bizdate = row.getDate("bizdate");
            if (!latest.containsKey(key) || !bizdate.before(latest.get(key))) {
                latest.put(key, bizdate);
                result.put(key, row.getBigDecimal("amount"));
            }
        }
        return result;
    }
}
