/*
 * Business exception built from an ErrorCode; args go to the platform exception with the code.
 */
package kd.tmc.am.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 账户管理的业务异常，消息即错误码的消息
 */
public class AmException extends KDBizException {

    public AmException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
