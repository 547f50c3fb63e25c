/*
 * Reads account management parameters for an organisation through the shared TMC parameter helper,
 * then coerces the raw value to a boolean or a string.
 */
package kd.tmc.am.common.helper;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 账户管理应用参数：每个组织一条 am_param 记录，参数名即字段名
 */
public class AmParameterHelper {

    /**
     * 布尔参数，未设置时为 false
     */
    public static boolean getAppBoolParameter(long orgId, String key) {
        Object value = getAppParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-boolean values are matched as text. For example, "1" or "true" give true, while "0",
        // "yes", null or a number give false.
        return "1".equals(value) || "true".equals(value);
    }

    /**
     * 文本参数；布尔值给出 "1"/"0"，未设置时为 null
     */
    public static String getAppStringParameter(long orgId, String key) {
        Object value = getAppParameter(orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        // Any other value keeps its toString form; for example, the number 2 gives "2".
        return value == null ? null : value.toString();
    }

    private static Object getAppParameter(long orgId, String key) {
        return TmcParameterHelper.getAppParameter(TmcAppEnum.AM.getId(), orgId, key);
    }
}
