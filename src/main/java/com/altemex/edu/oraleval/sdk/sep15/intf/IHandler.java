package com.altemex.edu.oraleval.sdk.sep15.intf;

import java.util.HashMap;

/**
 * A part of a session driven by the Arbitrator through events.
 */
public interface IHandler<E> {
	/**
	 * params may be null when the event carries no value.
	 */
	void trigger(E event, HashMap<String, Object> params);

	void quit();
}
