/*
 * Holds one content URI for each table or view that the app's content provider exposes, all under
 * the same authority, so callers reach data by URI instead of by table name. Each path segment
 * repeats a table or view name created in DatabaseHelper.
 */
package com.garvidex.garvidex.database;

import android.net.Uri;

public final class ProviderUris {
	public static final Uri EVENTS_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbEventi");
	public static final Uri CALENDAR_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbCalendario");
	/**
	 * The only path that names a view, the join of profiles with their place names, instead of a
	 * table.
	 */
	public static final Uri PROFILE_PLACES_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/profiliJoinLuoghi");
	public static final Uri CAL_TO_FOLLOW_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbCalDaSeguire");
	public static final Uri EXCEPTIONS_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbEccezioni");
	public static final Uri CALENDAR_EXCEPTIONS_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbEccezioniCalendario");
	public static final Uri WIDGET_WHITELIST_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbWhiteListWidget");
	public static final Uri CALLS_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbChiamate");
	public static final Uri MISSED_CALLS_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbChiamatePerse");
	public static final Uri PLACES_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbLuoghi");
	/**
	 * Rows behind this path are deleted along with their calendar event through the foreign-key
	 * cascade.
	 */
	public static final Uri PLACE_CAL_EVENT_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbPlaceCalEvent");
	public static final Uri PACKAGE_NAME_URI =
		Uri.parse("content://com.garvidex.garvidex.premium.ContentProviderGarvidex/tbPackageName");
}
