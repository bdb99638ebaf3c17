/*
 * Base class for clients that fetch JSON over HTTP GET. execute starts a FetchTask, which calls
 * fetchJson on a background thread and wraps the parsed JSONObject in an ok ApiMessage through
 * toMessage. Back on the main thread, the task hands either that message or the captured
 * ApiException to a ResponseHandler. fetchJson reports I/O failures as CONNECTION_EXCEPTION, other
 * request failures as GENERAL_EXCEPTION and unparsable bodies as PARSE_EXCEPTION. Subclasses build
 * the URL, encoding parameter values with urlEncode, and supply the handler that parses the data.
 */
package com.altetor.onetouchlocation.api;

import android.os.AsyncTask;

import com.altetor.onetouchlocation.util.LogUtils;
import com.altetor.onetouchlocation.util.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiClient
{
    private static final String logTag = ApiClient.class.getSimpleName();

    /**
     * Always sets the status to "ok", even when json is null because the body was empty; failures
     * travel separately as an ApiException.
     */
    protected static ApiMessage toMessage(JSONObject json)
    {
        return new ApiMessage("ok", json);
    }

    /**
     * Blocks the calling thread for the whole request, so FetchTask calls it from doInBackground.
     * It returns null rather than throwing when the response has no entity, an empty body or the
     * text null in any case with surrounding whitespace. The HTTP status is only logged, so a 404
     * whose body is valid JSON still returns that JSON.
     */
    protected static JSONObject fetchJson(String url) throws ApiException
    {
        HttpGet httpget;
        HttpClient client = new DefaultHttpClient();
        String jsonstring = null;
        try
        {
            // Log the request without its query, which may carry credentials
            int queryStart = url != null ? url.indexOf('?') : -1;
            LogUtils.logDebug(logTag, "JSON-REQUEST0: " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            httpget = new HttpGet(url);
            HttpResponse response = client.execute(httpget);
            final int statusCode = response.getStatusLine().getStatusCode();
            final String reasonPhrase = response.getStatusLine().getReasonPhrase();

            LogUtils.logDebug(logTag, "JSON-RESPONSE1: " + statusCode + " " + reasonPhrase);
            HttpEntity entity = response.getEntity();
            // With no entity, jsonstring stays null and the method returns null below.
            if (entity != null)
            {
                InputStream instream = entity.getContent();
                jsonstring = NetUtils.readStream(instream, "UTF-8");
                LogUtils.logDebug(logTag, "JSON-RESPONSE2: " + statusCode + " " + jsonstring);

                instream.close();
            }
        }
        catch (IOException ioex)
        {
            LogUtils.logError(logTag, "ioex: ", ioex);
            throw new ApiException(ApiException.ErrorType.CONNECTION_EXCEPTION, ioex);
        }
        catch (Exception ex)
        {
            // Catches any exception that is not an IOException and reports it as
            // GENERAL_EXCEPTION.
            LogUtils.logError(logTag, "ex: ", ex);
            throw new ApiException(ApiException.ErrorType.GENERAL_EXCEPTION, ex);
        }
        JSONObject ret = null;
        // Parsing is outside the first try, so a JSONException is reported as PARSE_EXCEPTION and
        // not caught as GENERAL_EXCEPTION.
        try
        {
            if (jsonstring != null && jsonstring.length() != 0
                    && !"null".equalsIgnoreCase(jsonstring.trim()))
            {
                LogUtils.logDebug(logTag, "jsonstring is ok: " + jsonstring);
                ret = new JSONObject(jsonstring);
            }
            else
            {
                LogUtils.logDebug(logTag, "jsonstring is null or 0: " + jsonstring);
            }
        }
        catch (JSONException ex)
        {
            String message = "Got JSONException when creating JSON from " + jsonstring;
            LogUtils.logWarning(logTag, message);
            throw new ApiException(ApiException.ErrorType.PARSE_EXCEPTION, message, ex);
        }

        return ret;
    }

    /**
     * Encodes for a query string with UTF-8, so a space becomes + and & becomes %26. If the
     * charset is reported as unsupported, the raw value is returned unencoded.
     */
    protected static String urlEncode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            String message = "Got UnsupportedEncodingException on encoding " + value;
            LogUtils.logWarning(logTag, message);
            return value;
        }
    }

    /**
     * Returns at once, and the handler is called later on the main thread. Each call creates a new
     * task because an AsyncTask instance can run only once.
     */
    protected void execute(String url, ResponseHandler<?> handler)
    {
        new FetchTask(handler).execute(url);
    }

    private class FetchTask extends AsyncTask<String, Void, ApiMessage>
    {
        private ResponseHandler<?> handler;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
         * When it is set, the message passed on is null.
         */
        private ApiException error = null;

        public FetchTask(ResponseHandler<?> handler)
        {
            this.handler = handler;
        }

        @Override
        protected ApiMessage doInBackground(String... params)
        {
            ApiMessage message = null;
            try
            {
                // params[0] is the single URL passed by execute.
                JSONObject json = fetchJson(params[0]);
                message = toMessage(json);
            }
            catch (ApiException e)
            {
                error = e;
            }
            return message;
        }

        @Override
        protected void onPostExecute(ApiMessage message)
        {
            // With a null handler, the result and any error are dropped.
            if (handler == null)
            {
                return;
            }
            // The error is checked first because on failure the message is null.
            if (error != null)
            {
                handler.deliverError(error);
            }
            else
            {
                handler.handle(message);
            }
        }
    }
}
