package com.mivorio.dev713334.app773550;

/**
 * Status of Audio496815_PlaylistManager, kept in its preferences by name.
 */
enum PlaylistStatus {
	/**
	 * Saved by name, so renaming a constant orphans values already stored.
	 */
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
