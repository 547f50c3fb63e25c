// Stand-in for the bank-link server's login list: the interfaces recorded in bei_bankinterface for a bank.
package kd.tmc.service.servicehlper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;

public class BankServiceHelper {

    /**
     * The interfaces available for the bank (bd_finorginfo) of an account or opening bill: those
     * recorded for its bank category or for the bank itself, with their account types.
     */
    public static EBGetLoginListResult getLoginListResult(DynamicObject acctOrBill) {
        Map<String, String> loginMap = new LinkedHashMap<>();
        Map<String, Map<String, String>> accTypeMap = new LinkedHashMap<>();
        DynamicObject bank = acctOrBill.getDynamicObject("bank");
        if (bank != null) {
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo");
            QFilter filter = new QFilter("bank", "=", bank.getPkValue());
            DynamicObject cate = bank.getDynamicObject("bank_cate");
            if (cate != null) {
                filter.or("bank_cate", "=", cate.getPkValue());
            }
            for (DynamicObject itf : BusinessDataServiceHelper.load("bei_bankinterface", "number,name,accttypeentry", filter.toArray())) {
                String code = itf.getString("number");
                loginMap.put(code, itf.getString("name"));
                for (DynamicObject type : itf.getDynamicObjectCollection("accttypeentry")) {
                    accTypeMap.computeIfAbsent(code, k -> new LinkedHashMap<>()).put(type.getString("accttype"), type.getString("accttypename"));
                }
            }
        }
        EBGetLoginListResult result = new EBGetLoginListResult();
        result.setLoginMap(loginMap);
        result.setBankAccTypeMap(accTypeMap);
        return result;
    }
}
