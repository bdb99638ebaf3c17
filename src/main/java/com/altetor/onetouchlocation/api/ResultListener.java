package com.altetor.onetouchlocation.api;

/**
 * A listener of callbacks.
 */
public interface ResultListener<T>
{
    /**
     * Notifies a callback has finished fetching data and ready to display result.
     */
    void onResult(ApiMessage msg, T obj);

    /**
     * Notifies a callback has finished fetching data but encountered an error.
     */
    void onError(Exception e);
}
