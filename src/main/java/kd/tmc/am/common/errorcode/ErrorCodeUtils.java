/*
 * Builds a platform ErrorCode from a code and a message.
 */
package kd.tmc.am.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 错误码
 */
public class ErrorCodeUtils {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}
