/*
 * Builds the request URL once, in the constructor, from a pattern read through ConfigManager under
 * the subclass's pattern key, or from the constructor's format when that parameter is missing.
 * executeRawRequest calls request once, plus one more time per configured retry. Each attempt
 * opens a new HttpURLConnection with configured timeouts, writes the POST body, stores the
 * server's Date header in ServerTime, and turns status codes and exceptions into a WebserviceError
 * reason. Subclasses supply the configuration keys, the body and the response handler, while this
 * base class only returns the raw bytes.
 */
package com.batch.android.e;

import android.content.Context;

import com.batch.android.Batch;
import com.batch.android.core.ServerTime;
import com.batch.android.handler.ResponseHandler;
import com.batch.android.post.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of every webservice: builds the URL from its pattern, sends the request and maps the HTTP
 * failures to error types. The pattern is the constructor's unless the parameter named by
 * {@link #getPatternKey()} is set; its first %s takes the API key, the next ones the extra
 * arguments.
 */
public abstract class Webservice
{
    /**
     * HTTP methods
     */
    public enum RequestMethod
    {
        GET, POST
    }

    /**
     * What a webservice serves
     */
    public enum Category
    {
        GENERAL, ADS
    }

    /**
     * A failed webservice call
     */
    public static class WebserviceError extends Exception
    {
        private static final long serialVersionUID = 1L;

        public enum Reason
        {
            NETWORK_ERROR, INVALID_API_KEY, DEACTIVATED_API_KEY, UNEXPECTED_ERROR
        }

        private final Reason reason;

        public WebserviceError(Reason reason, Throwable cause)
        {
            super(reason.toString(), cause);
            this.reason = reason;
        }

        public Reason getErrorType()
        {
            return reason;
        }
    }

    protected Context context;

    protected URL url;

    private RequestMethod method;

    protected Webservice(Context context, RequestMethod method, String baseURLFormat, String... parameters) throws MalformedURLException
    {
        if (context == null) {
            throw new NullPointerException("context==null");
        }
        // Only the application context is kept, so a webservice that outlives an activity does not
        // hold on to that activity.
        this.context = context.getApplicationContext();
        this.method = method;

        // A null pattern key skips the configuration lookup entirely, and a key with no stored
        // value also falls back to baseURLFormat.
        String pattern = getPatternKey() != null ? ConfigManager.getInstance(this.context).getParameter(getPatternKey()) : null;
        if (pattern == null) {
            pattern = baseURLFormat;
        }
        // The API key is always argument zero: parameters {"a","b"} give {apiKey,"a","b"}, which
        // fill a pattern with three %s in that order.
        Object[] arguments = new Object[parameters.length + 1];
        arguments[0] = Batch.getAPIKey();
        System.arraycopy(parameters, 0, arguments, 1, parameters.length);
        // A pattern without %s is used as is and the parameters are ignored; a pattern with more
        // %s than arguments makes String.format throw, and a bad URL throws MalformedURLException.
        this.url = new URL(pattern.contains("%s") ? String.format(Locale.US, pattern, arguments) : pattern);
    }

    public abstract String getTrackerName();

    public abstract Category getCategory();

    /**
     * @return the handler that reads the answer, or null for raw answers
     */
    protected abstract ResponseHandler<?> getResponseHandler();

    protected abstract String getPatternKey();

    protected abstract String getGetCryptorTypeKey();

    protected abstract String getGetCryptorModeKey();

    protected abstract String getPostCryptorTypeKey();

    protected abstract String getReadCryptorTypeKey();

    protected abstract String getConnectTimeoutKey();

    protected abstract String getReadTimeoutKey();

    protected abstract String getRetryKey();

    /**
     * @return the body of a POST request, none by default
     */
    protected RequestBody getPostBody() throws Exception
    {
        return null;
    }

    /**
     * Send the request, retrying network errors as many times as the retry parameter says
     *
     * @return the answer's body
     */
    protected byte[] executeRawRequest() throws WebserviceError
    {
        // A missing or non-numeric retry parameter gives 0, so there is one attempt; a value of 2
        // gives three attempts.
        int retries = getIntParameter(getRetryKey(), 0);
        WebserviceError error = null;
        for (int i = 0; i <= retries; i++) {
            try {
                return request();
            } catch (WebserviceError e) {
                error = e;
                // Only network errors are retried; key errors, unexpected statuses and cryptor
                // errors stop at the first attempt.
                if (e.getErrorType() != WebserviceError.Reason.NETWORK_ERROR) {
                    break;
                }
            }
        }
        throw error;
    }

    private byte[] request() throws WebserviceError
    {
        // These checks run before connecting, so a non-plain cryptor fails with no network traffic
        // and, as UNEXPECTED_ERROR, is not retried.
        checkPlain(getReadCryptorTypeKey());
        checkPlain(method == RequestMethod.POST ? getPostCryptorTypeKey() : getGetCryptorTypeKey());
        checkPlain(getGetCryptorModeKey());

        HttpURLConnection connection = null;
        try {
            // The body is built inside the try, so an IOException from getPostBody counts as a
            // network error and any other exception as unexpected.
            RequestBody body = method == RequestMethod.POST ? getPostBody() : null;

            connection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds and default to 10000 when the parameter is missing or
            // unparsable.
            connection.setConnectTimeout(getIntParameter(getConnectTimeoutKey(), 10000));
            connection.setReadTimeout(getIntParameter(getReadTimeoutKey(), 10000));
            connection.setRequestMethod(method.toString());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.getContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body.encodeBody());
                out.close();
            }

            // This call sends the request, so connection failures surface here as IOException.
            int code = connection.getResponseCode();
            // getDate is 0 when there is no Date header; the time is stored before the status
            // checks, so error answers still update ServerTime.
            if (connection.getDate() > 0) {
                ServerTime.getInstance().setDate(new Date(connection.getDate()));
            }
            // 401 and 403 are tested before the 2xx range check so that they get their own reasons
            // instead of UNEXPECTED_ERROR.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new WebserviceError(WebserviceError.Reason.INVALID_API_KEY, null);
            }
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new WebserviceError(WebserviceError.Reason.DEACTIVATED_API_KEY, null);
            }
            // For example 500 or 304 ends here, with the code kept in the cause's message.
            if (code < 200 || code >= 300) {
                throw new WebserviceError(WebserviceError.Reason.UNEXPECTED_ERROR, new IOException("HTTP " + code));
            }

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            in.close();
            return result.toByteArray();
        } catch (WebserviceError e) {
            throw e;
        } catch (IOException e) {
            throw new WebserviceError(WebserviceError.Reason.NETWORK_ERROR, e);
        } catch (Exception e) {
            throw new WebserviceError(WebserviceError.Reason.UNEXPECTED_ERROR, e);
        } finally {
            // Runs on success and on every failure, so each attempt releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only plain exchanges are supported
     */
    private void checkPlain(String key) throws WebserviceError
    {
        // A null key or a missing parameter means no check, and only the exact value "plain"
        // passes.
        String value = key == null ? null : ConfigManager.getInstance(context).getParameter(key);
        if (value != null && !"plain".equals(value)) {
            throw new WebserviceError(WebserviceError.Reason.UNEXPECTED_ERROR, new IllegalStateException("Unsupported cryptor " + value));
        }
    }

    private int getIntParameter(String key, int defaultValue)
    {
        try {
            // Integer.parseInt(null) throws, so a missing parameter also falls back to the
            // default.
            return Integer.parseInt(ConfigManager.getInstance(context).getParameter(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * URL-encode a value, null gives an empty string
     */
    public static String urlEncode(String value)
    {
        try {
            // URLEncoder does form encoding, so a space becomes "+".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Format a date as ISO 8601 in UTC
     */
    public static String formatDate(Date date)
    {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; for example epoch
        // 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
