package com.altemex.edu.oraleval.sdk.sep15.utils;

/**
 * An SDK step that failed with an SDKError.
 */
public class SDKErrorException extends Exception {
}
