// Stand-in for the cashier module's business service: journal balances and unticked journal/statement items.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the cashier records cas_bankjournal and cas_bankstatement (org, accountbank, currency, amounts, ischeck). */
public class CasBusinessHelper {

    static final String JOURNAL = "cas_bankjournal";
    static final String STATEMENT = "cas_bankstatement";

    /** Whether the account has unticked bank-journal items in the orgs. */
    public static boolean bankJournalIsCheck(Set<Long> orgIds, Object accountPk) {
        return QueryServiceHelper.exists(JOURNAL, openItemFilters(orgIds, accountPk));
    }

    /** Whether the account has unticked bank-statement items in the orgs. */
    public static boolean bankStatementIsCheck(Set<Long> orgIds, Object accountPk) {
        return QueryServiceHelper.exists(STATEMENT, openItemFilters(orgIds, accountPk));
    }

    /** Journal balances (debit - credit) keyed "org-account-currency"; null orgIds or currencyIds mean any. */
    public static Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, List<Long> accountIds, List<Long> currencyIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountbank", "in", accountIds));
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (currencyIds != null) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        Map<String, BigDecimal> balances = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(JOURNAL, "org,accountbank,currency,debitamount,creditamount",
                filters.toArray(new QFilter[0]))) {
            String key = row.getLong("org") + "-" + row.getLong("accountbank") + "-" + row.getLong("currency");
            BigDecimal amount = amount(row, "debitamount").subtract(amount(row, "creditamount"));
            balances.merge(key, amount, BigDecimal::add);
        }
        return balances;
    }

    /** Unticked items of the account; null orgIds mean any org. */
    static QFilter[] openItemFilters(Set<Long> orgIds, Object accountPk) {
        QFilter filter = new QFilter("accountbank", "=", accountPk).and("ischeck", "=", false);
        return (orgIds == null ? filter : filter.and("org", "in", orgIds)).toArray();
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
