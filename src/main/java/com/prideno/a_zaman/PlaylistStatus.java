/*
 * Lists the states of a playlist's load, expand and save steps, including the outcome of each
 * step.
 */
package com.prideno.a_zaman;

/**
 * The state a playlist manager keeps in its preferences (by name) and sends with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
