/*
 * Checked exception for failures in the API layer, with ErrorType listing the failure categories.
 * Each constructor takes an ErrorType and forwards only the message and the cause to Exception.
 */
package com.altetor.onetouchlocation.api;

public class ApiException extends Exception
{
	private static final long serialVersionUID = 1343442425636656L;

	public ApiException(ErrorType errorType, String message)
	{
		super(message);
	}

	public ApiException(ErrorType errorType, Throwable throwable)
	{
		super(throwable);
	}

	public ApiException(ErrorType errorType, String message, Throwable throwable)
	{
		super(message, throwable);
	}

	public enum ErrorType
	{
		CONNECTION_EXCEPTION,
		INPUT_EXCEPTION,
		PARSE_EXCEPTION,
		GENERAL_EXCEPTION,
		INTERNAL_EXCEPTION,
		DATABASE_EXCEPTION
	}
}
