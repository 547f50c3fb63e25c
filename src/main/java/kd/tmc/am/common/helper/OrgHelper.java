/*
 * Finds the fund organisations where a user holds a permission item on an entity. If no
 * application is given, account management is used.
 */
package kd.tmc.am.common.helper;

import java.util.List;

import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织权限
 */
public class OrgHelper {

    /**
     * Application id used by the overload that takes no appId.
     */
    private static final String AM_APP = "am";

    /**
     * 当前用户在账户管理应用中有该权限项的资金组织
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String entityNumber, String permItemId) {
        return getAuthorizedBankOrgId(userId, AM_APP, entityNumber, permItemId);
    }

    /**
     * 用户在指定应用中对该实体有该权限项的资金组织
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityNumber, permItemId);
    }
}
