/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): sends a Request on a background thread and hands its Response back on the main
 * thread. The backend answers with the envelope {"ResultStatus": "...", "Data": ...} (see
 * stubs/server/README.md); a plain-text request reads the body as it is.
 */
package sk.quavania.library.connection;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import sk.quavania.library.QuavaniaLibrary;

public class RequestTask {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final int TIMEOUT_MILLIS = 15000;

    private final Request request;

    public RequestTask(Request request) {
        this.request = request;
    }

    public void run(final RequestTaskCallback callback) {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                return perform();
            }

            @Override
            protected void onPostExecute(Response response) {
                callback.onRequestTaskFinished(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Response perform() {
        int responseCode;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            addHeaders(connection);
            if (request.getMethod() == Request.METHOD_POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    String content = request.getContent() == null ? "" : request.getContent();
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? null : read(in);
            connection.disconnect();
        } catch (IOException e) {
            return new Response(request, 0, null, Response.RESULT_CONNECTION_ERROR, null);
        }

        if (request.isParseDisabled()) {
            int result = responseCode == HttpURLConnection.HTTP_OK ? Response.RESULT_OK : Response.RESULT_ERROR;
            return new Response(request, responseCode, body, result, new ResponseObject(ResultStatus.OK, null));
        }
        ResponseObject responseObject = parse(body);
        boolean ok = responseCode == HttpURLConnection.HTTP_OK && responseObject.getResultStatus() == ResultStatus.OK;
        return new Response(request, responseCode, body, ok ? Response.RESULT_OK : Response.RESULT_ERROR, responseObject);
    }

    /**
     * The library's static headers and, with an active user, the user's token.
     */
    private void addHeaders(HttpURLConnection connection) {
        QuavaniaLibrary library = QuavaniaLibrary.get();
        if (library == null) {
            return;
        }
        for (Map.Entry<String, String> header : library.getRequestStaticHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (library.isActiveAppUser()) {
            connection.setRequestProperty("token", library.getActiveAppUser().getToken());
        }
    }

    /**
     * The data is parsed even for an error status, as some errors carry an object.
     */
    private ResponseObject parse(String body) {
        try {
            JsonNode root = MAPPER.readTree(body);
            ResultStatus status = ResultStatus.forName(root.path("ResultStatus").asText());
            JsonNode data = root.get("Data");
            Object returnedObject = null;
            if (request.getResponseClass() != null && data != null && !data.isNull()) {
                returnedObject = MAPPER.treeToValue(data, request.getResponseClass());
            }
            return new ResponseObject(status, returnedObject);
        } catch (IOException | IllegalArgumentException e) {
            return new ResponseObject(ResultStatus.Error, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public interface RequestTaskCallback {
        void onRequestTaskFinished(Response response);
    }
}
