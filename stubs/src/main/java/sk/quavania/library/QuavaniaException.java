/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library;

public class QuavaniaException extends RuntimeException {

    public enum ErrorCode {
        BadCreateMethod,
        LibraryAlreadyCreated,
        LibraryNotCreated
    }

    private final ErrorCode errorCode;

    public QuavaniaException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
