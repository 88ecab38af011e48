/* Stand-in for the platform's KDException: a runtime exception whose message is its ErrorCode's text filled with the args. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    /** Text with "%" placeholders is filled by String.format, other text ("{0}") by MessageFormat. */
    private static String format(ErrorCode errorCode, Object... args) {
        String text = errorCode.message;
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return text.contains("%") ? String.format(text, args) : MessageFormat.format(text, args);
    }
}
