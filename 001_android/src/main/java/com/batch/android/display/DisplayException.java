package com.batch.android.display;

/**
 * Checked exception with no extra state.
 */
public class DisplayException extends Exception {

	/**
	 * Default serial version UID.
	 */
	private static final long serialVersionUID = 1L;
}
