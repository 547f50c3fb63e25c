// Stand-in for the bank-enterprise service's login-list result bean.
package kd.tmc.fbp.service.ebservice.data;

import java.util.Map;

public class EBGetLoginListResult {

    /** Interface code -> display name. */
    private Map<String, String> loginMap;
    /** Interface code -> (account-type code -> label). */
    private Map<String, Map<String, String>> bankAccTypeMap;

    public EBGetLoginListResult() {
    }

    public Map<String, String> getLoginMap() {
        return loginMap;
    }

    public void setLoginMap(Map<String, String> loginMap) {
        this.loginMap = loginMap;
    }

    public Map<String, Map<String, String>> getBankAccTypeMap() {
        return bankAccTypeMap;
    }

    public void setBankAccTypeMap(Map<String, Map<String, String>> bankAccTypeMap) {
        this.bankAccTypeMap = bankAccTypeMap;
    }
}
