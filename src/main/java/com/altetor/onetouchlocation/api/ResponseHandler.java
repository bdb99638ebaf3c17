/*
 * Bridges an ApiMessage to a ResultListener. handle sends a message with error status to onError;
 * otherwise it calls the subclass's parse and passes the result to onResult. Any exception thrown
 * by parse is turned into a PARSE_EXCEPTION and delivered to onError. With a null listener, handle
 * and deliverError do nothing and parse is never called.
 */
package com.altetor.onetouchlocation.api;

import org.json.JSONException;

public abstract class ResponseHandler<T>
{
    private ResultListener<T> listener;

    public ResponseHandler(ResultListener<T> listener)
    {
        this.listener = listener;
    }

    public void handle(ApiMessage msg)
    {
        if (listener != null)
        {
            try
            {
                // The status is compared to the name "error". A null msg throws here and is
                // reported as a parse error.
                if (msg.getStatus().equals(ApiMessage.Status.error.toString()))
                {
                    String code = "General exception";
                    String message = msg.getMessage();
                    // Without a message, the error text falls back to "General exception".
                    if (message == null)
                    {
                        message = code;
                    }
                    ApiException exc = new ApiException(ApiException.ErrorType.GENERAL_EXCEPTION, message);
                    deliverError(exc);
                }
                else
                {
                    T result = parse(msg);
                    listener.onResult(msg, result);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                ApiException exc = new ApiException(ApiException.ErrorType.PARSE_EXCEPTION, e);
                deliverError(exc);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ApiException exc = new ApiException(ApiException.ErrorType.PARSE_EXCEPTION, e);
                deliverError(exc);
            }
        }
    }

    public void deliverError(ApiException exc)
    {
        if (listener != null)
        {
            listener.onError(exc);
        }
    }

    protected abstract T parse(ApiMessage msg) throws org.json.JSONException;
}
