package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

/**
 * An SDKError thrown as an exception.
 */
public class SDKErrorException extends Exception {
	public final SDKError error;

	public SDKErrorException(SDKError error) {
		super(String.valueOf(error), error == null ? null : error.exp);
		this.error = error;
	}
}
