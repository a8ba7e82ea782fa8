/*
 * Loading, expanding and saving each have a running state, outcomes and an error; only saving has
 * no cancelled state.
 */
package com.ixlerel.dev28802.app956785;

/**
 * The state of a playlist manager's last job, kept by name in its preferences.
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
