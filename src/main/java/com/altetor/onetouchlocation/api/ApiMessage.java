/*
 * Result envelope passed from ApiClient to a ResponseHandler. It holds a status string that is
 * compared against the Status names, an optional message, and the parsed JSON data, which may be
 * null.
 */
package com.altetor.onetouchlocation.api;

import org.json.JSONObject;

public class ApiMessage
{
    private String status = null;
    private String message = null;
    private JSONObject data = null;

    protected ApiMessage()
    {
        status = Status.ok.toString();
    }

    protected ApiMessage(String status, JSONObject json)
    {
        this.status = status;
        this.data = json;
    }

    public String getMessage()
    {
        return message;
    }

    public JSONObject getData()
    {
        return data;
    }

    public String getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        // Prints only the status, not the data.
        return "ApiMessage [status=" + status + "]";
    }

    public enum Status
    {
        ok, error
    }
}
