/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the answer to a request sent as a transaction.
 */
package sk.quavania.library.connection;

public class ResponseTransaction {
    private final Request requestTransaction;

    public ResponseTransaction(Request requestTransaction) {
        this.requestTransaction = requestTransaction;
    }

    public Request getRequestTransaction() {
        return requestTransaction;
    }
}
