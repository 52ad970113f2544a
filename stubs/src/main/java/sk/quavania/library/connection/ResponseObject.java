/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the parsed answer, its result status and the object returned in it.
 */
package sk.quavania.library.connection;

public class ResponseObject {
    private final ResultStatus resultStatus;
    private final Object returnedObject;

    ResponseObject(ResultStatus resultStatus, Object returnedObject) {
        this.resultStatus = resultStatus;
        this.returnedObject = returnedObject;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    /**
     * The answer's data as an instance of the request's response class, or null.
     */
    public Object getReturnedObject() {
        return returnedObject;
    }
}
