/* Stand-in for the platform's error for a property that a data object's type does not hold. */
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
