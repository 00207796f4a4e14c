// Stand-in for the host platform's business exception: its message is what the user is shown.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDBizException(String message) {
        this(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage() == null || args.length == 0 || args[args.length - 1] instanceof Throwable
                ? errorCode.getMessage() : String.format(errorCode.getMessage(), args),
                args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage() == null || args.length == 0 ? errorCode.getMessage()
                : String.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
