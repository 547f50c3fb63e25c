// Stand-in for the platform's licence service: no licence server is reachable, so every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, long userId) {
        FormShowParameter tip = new FormShowParameter();
        tip.setFormId("bos_licensetip");
        return new LicenseCheckResult(false, "没有可用的许可：" + bizObj, tip);
    }
}
