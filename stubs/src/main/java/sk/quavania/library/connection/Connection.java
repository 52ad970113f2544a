/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.connection;

public class Connection {

    /**
     * Dispatches a response to the handler of its outcome. Subclasses override the handlers they
     * need.
     */
    public static class ResponseTask {
        protected Response response;

        public ResponseTask(Response response) {
            this.response = response;
        }

        /**
         * Calls onResultOk, onConnectionError, or onError and, when that returns false,
         * onResultError; onDone always follows.
         */
        public void run() {
            if (response.getResult() == Response.RESULT_OK) {
                onResultOk(response.getResponseObject());
            } else if (response.getResult() == Response.RESULT_CONNECTION_ERROR) {
                onConnectionError();
            } else if (!onError(response.getResult())) {
                onResultError(getResultStatus());
            }
            onDone();
        }

        protected void onResultOk(ResponseObject content) {
        }

        protected void onResultError(ResultStatus resultStatus) {
        }

        protected void onConnectionError() {
        }

        /**
         * @return true when the error is handled, false to have onResultError called
         */
        protected boolean onError(int result) {
            return false;
        }

        protected void onDone() {
        }

        protected ResultStatus getResultStatus() {
            if (response.getResponseObject() == null) {
                return ResultStatus.Error;
            }
            return response.getResponseObject().getResultStatus();
        }
    }
}
