/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README).
 */
package sk.quavania.library.connection;

public class Response {
    public static final int RESULT_OK = 0;
    /** The backend answered, but not with success (HTTP code or result status). */
    public static final int RESULT_ERROR = 1;
    /** No HTTP answer came. */
    public static final int RESULT_CONNECTION_ERROR = 2;

    private final Request request;
    private final int responseCode;
    private final String response;
    private final int result;
    private final ResponseObject responseObject;

    Response(Request request, int responseCode, String response, int result, ResponseObject responseObject) {
        this.request = request;
        this.responseCode = responseCode;
        this.response = response;
        this.result = result;
        this.responseObject = responseObject;
    }

    public Request getRequest() {
        return request;
    }

    /**
     * The HTTP status code, 0 without an answer.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The raw body of the answer.
     */
    public String getResponse() {
        return response;
    }

    public int getResult() {
        return result;
    }

    public ResponseObject getResponseObject() {
        return responseObject;
    }
}
