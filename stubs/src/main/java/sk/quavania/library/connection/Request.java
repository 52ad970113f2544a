/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): one HTTP request to the backend, sent by RequestTask.
 */
package sk.quavania.library.connection;

import android.net.Uri;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import sk.quavania.library.utils.Const;

public class Request {
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    private final String url;
    private final Map<String, String> urlParams = new LinkedHashMap<>();
    private Class<?> responseClass;
    private int method = METHOD_GET;
    private String content;
    private int requestCode;
    private Bundle extras;
    private boolean parseDisabled;

    public Request(String url, int requestCode, int method, Class<?> responseClass) {
        this.url = url;
        this.requestCode = requestCode;
        this.method = method;
        this.responseClass = responseClass;
    }

    /**
     * The answer's data is parsed into an instance of responseClass.
     */
    public Request(String url, Class<?> responseClass) {
        this.url = url;
        this.responseClass = responseClass;
    }

    /**
     * A request whose answer is plain text, read with Response.getResponse().
     */
    public Request(String url, boolean plainText) {
        this.url = url;
        this.parseDisabled = plainText;
    }

    /**
     * The URL with the fixed hosts mapped (Const.mapHost) and the URL params appended, encoded.
     */
    public String getUrl() {
        StringBuilder builder = new StringBuilder(Const.mapHost(url));
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : urlParams.entrySet()) {
            builder.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return builder.toString();
    }

    public void addUrlParam(String name, String value) {
        urlParams.put(name, value);
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getContent() {
        return content;
    }

    /**
     * The JSON body of a POST request.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public boolean isParseDisabled() {
        return parseDisabled;
    }

    public void setParseDisabled(boolean parseDisabled) {
        this.parseDisabled = parseDisabled;
    }
}
