// Stand-in for the treasury suite's shared application-parameter service.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class TmcParameterHelper {

    /**
     * The raw value of a parameter of the app for the org: field key of the app's parameter
     * entity (<app>_param, one record per org); null when the org has no record.
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        for (TmcAppEnum app : TmcAppEnum.values()) {
            if (app.getId().equals(appId)) {
                DynamicObject param = BusinessDataServiceHelper.loadSingle(app.name().toLowerCase() + "_param", key,
                        new QFilter[]{new QFilter("org", "=", orgId)});
                return param == null ? null : param.get(key);
            }
        }
        return null;
    }
}
