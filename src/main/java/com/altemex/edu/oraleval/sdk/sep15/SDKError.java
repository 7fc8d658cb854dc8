package com.altemex.edu.oraleval.sdk.sep15;

/**
 * An error of a session as the callback gets it: where it came from, its code and the cause.
 */
public class SDKError {
	public enum Category {
		Device, Network, Unknown_word, Offline
	}

	public final Category category;
	/**
	 * Its meaning depends on category: -1 for an offline engine outcome, -1001 for voice that
	 * could not be read.
	 */
	public final int errno;
	public final Throwable exp;

	public SDKError(Category category, int errno, Throwable exp) {
		this.category = category;
		this.errno = errno;
		this.exp = exp;
	}

	@Override
	public String toString() {
		// The cause may be null. Then only category and code show, e.g. "Device(-1001)".
		return category + "(" + errno + ")" + (exp == null ? "" : ": " + exp.getMessage());
	}
}
