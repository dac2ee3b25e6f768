/*
 * Each instance holds one method name, a request code, optional wait text and a listener. execute
 * or executePolling encodes the parameters, may show a progress dialog, and posts the form from a
 * new background thread. The reply, or "" on any failure, comes back through a main-looper
 * Handler, which dismisses the dialog and calls the listener. The listener must be set before the
 * reply arrives; without one the reply is dropped.
 */
package device;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Calls one method of the platform's .asmx web service: the params go out as form fields to
 * url/method, and the reply text comes back to the listener on the main thread with its request code
 * ("" when the server can't be reached).
 */
public class ApiRequest {
    /**
     * Endpoint for every constructor that takes no url; the method name is appended to it as a
     * path segment.
     */
    public static final String DEFAULT_URL = "http://api.example:8090/getaiopenapi.asmx";

    /**
     * Called on the main thread with the method name and request code given to the constructor, so
     * one listener can serve several requests.
     */
    public interface ResponseListener {
        void onResponse(String method, int requestCode, String reply);
    }

    private final Context context;
    private final String url;
    private final int requestCode;
    private final String method;
    /**
     * Null means no dialog; the boolean constructors turn true into "", which shows a dialog with
     * no message.
     */
    private final String waitText;
    private ResponseListener listener;
    /**
     * Set by send and read again on the main thread when the reply comes back.
     */
    private ProgressDialog dialog;

    public ApiRequest(Context context, int requestCode, String waitText, String method) {
        this(context, DEFAULT_URL, requestCode, waitText, method);
    }

    // The trailing flag of the list calls changes nothing in how the call goes out.
    public ApiRequest(Context context, int requestCode, String waitText, String method, boolean list) {
        this(context, requestCode, waitText, method);
    }

    public ApiRequest(Context context, int requestCode, boolean showWait, String method) {
        // showWait true maps to an empty message, and false to no dialog at all.
        this(context, DEFAULT_URL, requestCode, showWait ? "" : null, method);
    }

    public ApiRequest(Context context, int requestCode, boolean showWait, String method, boolean list) {
        this(context, requestCode, showWait, method);
    }

    public ApiRequest(Context context, String url, int requestCode, boolean showWait, String method) {
        this(context, url, requestCode, showWait ? "" : null, method);
    }

    /**
     * All public constructors end here; nothing is sent until execute or executePolling is called.
     */
    private ApiRequest(Context context, String url, int requestCode, String waitText, String method) {
        this.context = context;
        this.url = url;
        this.requestCode = requestCode;
        this.waitText = waitText;
        this.method = method;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** Sends the call, with the wait dialog if one was asked for. */
    public void execute(Map<String, Object> params) {
        send(params, waitText);
    }

    /** The repeated GetResponse calls that wait for a device's answer: never with a dialog. */
    public void executePolling(Map<String, Object> params) {
        // Passing null skips the dialog whatever waitText the constructor got.
        send(params, null);
    }

    private void send(Map<String, Object> params, String waitText) {
        if (waitText != null) {
            // ProgressDialog.show can throw when the context cannot host a window, such as a
            // service or a finished activity; the request then goes ahead without a dialog.
            try {
                dialog = new ProgressDialog(context);
                dialog.setMessage(waitText);
                dialog.setCancelable(false);
                dialog.show();
            } catch (RuntimeException e) {
                dialog = null;
            }
        }
        final String form = encode(params);
        // Made on the calling thread but bound to the main looper, so the reply reaches the UI
        // thread whichever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Blocking network call, kept off the main thread.
            final String reply = post(form);
            main.post(() -> {
                if (dialog != null) {
                    // Dismissing can throw if the activity's window is already gone; the listener
                    // is still called.
                    try {
                        dialog.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                }
                if (listener != null) {
                    listener.onResponse(method, requestCode, reply);
                }
            });
        }).start();
    }

    /**
     * Builds key=value pairs joined by '&', with both sides URL-encoded as UTF-8: {ID=5, Name="a
     * b"} gives "ID=5&Name=a+b". The order follows the map's iteration, and a null value becomes
     * the text "null".
     */
    private static String encode(Map<String, Object> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private String post(String form) {
        HttpURLConnection connection = null;
        try {
            // The method name is appended as a path segment: "ChangePassword" posts to DEFAULT_URL
            // + "/ChangePassword".
            connection = (HttpURLConnection) new URL(url + "/" + method).openConnection();
            // Gives up after 15 s trying to connect, or after 30 s waiting for data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            // getInputStream throws for HTTP error statuses, and the catch turns that into "" like
            // any other failure.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // Every failure, from a bad URL to a timeout, looks the same to the listener: an empty
            // reply.
            return "";
        } finally {
            if (connection != null) {
                // Released on every path, failures included.
                connection.disconnect();
            }
        }
    }
}
