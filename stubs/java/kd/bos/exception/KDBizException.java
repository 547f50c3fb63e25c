// Stand-in for the platform's business exception.
package kd.bos.exception;

/**
 * Here it extends RuntimeException directly, not the platform's KDException.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
