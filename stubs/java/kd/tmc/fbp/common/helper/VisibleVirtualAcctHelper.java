// Stand-in for the treasury suite's shared virtual-account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VisibleVirtualAcctHelper {

    /** Whether the bank category (bd_bankcategory) is a virtual-account category. */
    public static Boolean checkVirtualAcct(Long bankCateId) {
        return QueryServiceHelper.exists("bd_bankcategory",
                new QFilter("id", "=", bankCateId).and("isvirtual", "=", true).toArray());
    }

    /** Filter on bank accounts that leaves out virtual ones. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }
}
