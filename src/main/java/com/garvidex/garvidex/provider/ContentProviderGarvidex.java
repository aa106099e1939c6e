/*
 * Exposes the app's SQLite tables to other components through the Android ContentProvider API. A
 * static UriMatcher turns each path under one authority into an int code: either a table path or a
 * table path followed by a numeric id. delete, query and update switch on that code to pick a
 * table name and, for item paths, a row id. insert accepts only the table paths. Every operation
 * gets its database from the DatabaseHelper built in onCreate, so onCreate must run first. SQLite
 * errors are logged and returned as 0 or null, and successful writes notify content observers of
 * the changed URI.
 */
package com.garvidex.garvidex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.garvidex.garvidex.classiDiUtilita.AppLogger;
import com.garvidex.garvidex.classiDiUtilita.BuildFlags;
import com.garvidex.garvidex.database.DatabaseHelper;
import com.garvidex.garvidex.database.UriConstants;

/**
 * Each table can be reached through two paths: a directory path for the whole table and an item
 * path ending in a numeric row id.
 */
public class ContentProviderGarvidex extends ContentProvider {
/** <ul>
 * 		<li>Attributi
 * 			<ul>
 * 				<li>	{@link #uriMatcher}
 * 				<li>	{@link #databaseHelper}
 * 			</ul>
 * 		<li>Metodi
 * 			<ul>
 * 				<li>	{@link #insert(Uri, ContentValues)}: effettua l'inserimento dei dati passati
 * 				<li>	{@link #query(Uri, String[], String, String[], String)}: effettua una query sulla tabella dell'uri
 * 				<li>	{@link #update(Uri, ContentValues, String, String[])}: aggiorna i record della tabella dell'uri
 * 				<li>	{@link #onCreate()}: inizializza il database helper
 * 				<li>	{@link #delete(Uri, String, String[])}
 * 				<li>	{@link #getType(Uri)}
 * 			</ul>
 * 		</ul>
 */

	private static final String GARVIDEX_AUTHORITY = "com.garvidex.garvidex.premium.ContentProviderGarvidex";

	/**
	 * These strings are used both as URI path segments and as table names handed to
	 * SQLiteDatabase, so renaming one changes the public URI and the table that is touched.
	 */
	private static final String TABELLA_EVENTI = "tbEventi";
	private static final String TABELLA_CALENDARIO = "tbCalendario";
	private static final String TABELLA_CAL_DA_SEGUIRE = "tbCalDaSeguire";
	private static final String TABELLA_ECCEZIONI = "tbEccezioni";
	private static final String TABELLA_ECCEZIONI_CALENDARIO = "tbEccezioniCalendario";
	private static final String TABELLA_CHIAMATE = "tbChiamate";
	private static final String TABELLA_CHIAMATE_PERSE = "tbChiamatePerse";
	private static final String TABELLA_WHITE_LIST_WIDGET = "tbWhiteListWidget";
	private static final String TABELLA_LUOGHI = "tbLuoghi";
	/**
	 * This name is handled exactly like the real tables and is passed straight to SQLiteDatabase,
	 * so the database must hold an object with this name or the operation's SQLiteException is
	 * logged.
	 */
	private static final String VIRTUAL_PROFILI_JOIN_LUOGHI = "profiliJoinLuoghi";

	/**
	 * These codes are only the values returned by uriMatcher.match, so they just need to be
	 * distinct and different from UriMatcher.NO_MATCH (-1). Every directory code has a matching
	 * item code.
	 */
	private static final int URI_CODE_EVENTI = 100;
	private static final int URI_CODE_EVENTI_ITEM = 110;
	private static final int URI_CODE_ECCEZIONI = 200;
	private static final int URI_CODE_ECCEZIONI_ITEM = 210;
	private static final int URI_CODE_ECCEZIONI_CALENDARIO = 220;
	private static final int URI_CODE_ECCEZIONI_CALENDARIO_ITEM = 230;
	private static final int URI_CODE_CALENDARIO = 250;
	private static final int URI_CODE_CALENDARIO_ITEM = 255;
	private static final int URI_CODE_CAL_DA_SEGUIRE = 270;
	private static final int URI_CODE_CAL_DA_SEGUIRE_ITEM = 280;
	private static final int URI_CODE_CHIAMATE = 300;
	private static final int URI_CODE_CHIAMATE_ITEM = 310;
	private static final int URI_CODE_WHITE_LIST_WIDGET = 440;
	private static final int URI_CODE_WHITE_LIST_WIDGET_ITEM = 445;
	private static final int URI_CODE_LUOGHI = 610;
	private static final int URI_CODE_LUOGHI_ITEM = 620;
	private static final int URI_CODE_PROFILI_JOIN_LUOGHI = 710;
	private static final int URI_CODE_PROFILI_JOIN_LUOGHI_ITEM = 720;
	private static final int URI_CODE_CHIAMATE_PERSE = 900;
	private static final int URI_CODE_CHIAMATE_PERSE_ITEM = 910;

	/**
	 * getType returns these MIME types: the "vnd.android.cursor.dir" ones for table paths and the
	 * "vnd.android.cursor.item" ones for single-row paths.
	 */
	private static final String VIRTUAL_TABLE_EVENTI_DIR = "vnd.android.cursor.dir/vnd.garvidex.eventi";
	private static final String VIRTUAL_TABLE_EVENTI_ITEM = "vnd.android.cursor.item/vnd.garvidex.eventi_item";
	private static final String VIRTUAL_TABLE_ECCEZIONI_DIR = "vnd.android.cursor.dir/vnd.garvidex.eccezioni";
	private static final String VIRTUAL_TABLE_ECCEZIONI_ITEM = "vnd.android.cursor.item/vnd.garvidex.eccezioni_item";
	private static final String VIRTUAL_TABLE_ECCEZIONI_CALENDARIO_DIR = "vnd.android.cursor.dir/vnd.garvidex.eccezioni_calendario";
	private static final String VIRTUAL_TABLE_ECCEZIONI_CALENDARIO_ITEM = "vnd.android.cursor.item/vnd.garvidex.eccezioni_calendario_item";
	private static final String VIRTUAL_TABLE_CALENDARIO_DIR = "vnd.android.cursor.dir/vnd.garvidex.calendario";
	private static final String VIRTUAL_TABLE_CALENDARIO_ITEM = "vnd.android.cursor.item/vnd.garvidex.calendario_item";
	private static final String VIRTUAL_TABLE_CAL_DA_SEGUIRE_DIR = "vnd.android.cursor.dir/vnd.garvidex.calDaSeguire";
	private static final String VIRTUAL_TABLE_CAL_DA_SEGUIRE_ITEM = "vnd.android.cursor.item/vnd.garvidex.calDaSeguire_item";
	private static final String VIRTUAL_TABLE_CHIAMATE_DIR = "vnd.android.cursor.dir/vnd.garvidex.chiamate";
	private static final String VIRTUAL_TABLE_CHIAMATE_ITEM = "vnd.android.cursor.item/vnd.garvidex.chiamate_item";
	private static final String VIRTUAL_TABLE_WHITE_LIST_WIDGET_DIR = "vnd.android.cursor.dir/vnd.garvidex.white_list_widget";
	private static final String VIRTUAL_TABLE_WHITE_LIST_WIDGET_ITEM = "vnd.android.cursor.item/vnd.garvidex.white_list_widget_item";
	private static final String VIRTUAL_TABLE_LUOGHI_DIR = "vnd.android.cursor.dir/vnd.garvidex.luoghi";
	private static final String VIRTUAL_TABLE_LUOGHI_ITEM = "vnd.android.cursor.item/vnd.garvidex.luoghi_item";
	private static final String VIRTUAL_TABLE_PROFILI_JOIN_LUOGHI_DIR = "vnd.android.cursor.dir/vnd.garvidex.profili_join_luoghi";
	private static final String VIRTUAL_TABLE_PROFILI_JOIN_LUOGHI_ITEM = "vnd.android.cursor.item/vnd.garvidex.profili_join_luoghi_item";
	private static final String VIRTUAL_TABLE_CHIAMATE_PERSE_DIR = "vnd.android.cursor.dir/vnd.garvidex.chiamate_perse";
	private static final String VIRTUAL_TABLE_CHIAMATE_PERSE_ITEM = "vnd.android.cursor.item/vnd.garvidex.chiamate_perse_item";
		
	/**
	 * Stays null until onCreate assigns it, and every CRUD method dereferences it.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Shared by all instances and filled once in the static block, so the route table is fixed
	 * before any call arrives.
	 */
	static 	private final 	UriMatcher uriMatcher;
	static 	{
		String prefix;
		// In premium builds each path is registered with a leading slash, for example "/tbEventi"
		// instead of "tbEventi". The authority itself is the same in both cases.
		prefix = BuildFlags.isPremium() ? "/" : "";
		// Using NO_MATCH as the root code makes every unregistered URI match -1. That value
		// reaches each method's default branch and throws IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_EVENTI, URI_CODE_EVENTI);
		// The "#" wildcard matches one numeric segment, so "tbEventi/5" yields the item code while
		// "tbEventi/abc" matches nothing.
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_EVENTI +"/#", URI_CODE_EVENTI_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CALENDARIO, URI_CODE_CALENDARIO);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CALENDARIO +"/#", URI_CODE_CALENDARIO_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CAL_DA_SEGUIRE, URI_CODE_CAL_DA_SEGUIRE);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CAL_DA_SEGUIRE +"/#", URI_CODE_CAL_DA_SEGUIRE_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_ECCEZIONI, URI_CODE_ECCEZIONI);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_ECCEZIONI +"/#", URI_CODE_ECCEZIONI_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_ECCEZIONI_CALENDARIO, URI_CODE_ECCEZIONI_CALENDARIO);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_ECCEZIONI_CALENDARIO +"/#", URI_CODE_ECCEZIONI_CALENDARIO_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CHIAMATE, URI_CODE_CHIAMATE);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CHIAMATE +"/#", URI_CODE_CHIAMATE_ITEM); 
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CHIAMATE_PERSE, URI_CODE_CHIAMATE_PERSE);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_CHIAMATE_PERSE +"/#", URI_CODE_CHIAMATE_PERSE_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_WHITE_LIST_WIDGET, URI_CODE_WHITE_LIST_WIDGET);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_WHITE_LIST_WIDGET +"/#", URI_CODE_WHITE_LIST_WIDGET_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_LUOGHI, URI_CODE_LUOGHI);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+TABELLA_LUOGHI +"/#", URI_CODE_LUOGHI_ITEM);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+VIRTUAL_PROFILI_JOIN_LUOGHI, URI_CODE_PROFILI_JOIN_LUOGHI);
		uriMatcher.addURI(GARVIDEX_AUTHORITY, prefix+VIRTUAL_PROFILI_JOIN_LUOGHI + "/#", URI_CODE_PROFILI_JOIN_LUOGHI_ITEM);
	};
	
	/**
	 * Deletes rows from the table chosen by the URI code. For item URIs the parsed id is added to
	 * the caller's where clause. Observers are notified only when at least one row was removed.
	 */
	@Override

	public int delete(Uri uri, String where, String[] whereArgs) {
		
		// The value 0 means "no row id". Only the item cases overwrite it, so an item URI ending
		// in "/0" takes the same path below as the plain table URI.
		long id = 0;
		String tickTable = null;
		
		switch(uriMatcher.match(uri)) {
		case	URI_CODE_EVENTI:
			tickTable = TABELLA_EVENTI;
			break;
		
		case	URI_CODE_EVENTI_ITEM:
			// ContentUris.parseId reads the last path segment as a long. The "#" pattern already
			// guarantees that segment is numeric.
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_EVENTI;
			break;
			
		case 	URI_CODE_CALENDARIO:
			tickTable = TABELLA_CALENDARIO;
			break;
			
		case	URI_CODE_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CALENDARIO;
			break;
		
		case 	URI_CODE_CAL_DA_SEGUIRE:
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
			
		case	URI_CODE_CAL_DA_SEGUIRE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
		
		case	URI_CODE_CHIAMATE:		
			tickTable = TABELLA_CHIAMATE;
			break;
			
		case	URI_CODE_CHIAMATE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE;
			break;
			
		case	URI_CODE_CHIAMATE_PERSE:
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
			
		case	URI_CODE_CHIAMATE_PERSE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;	
			
		case	URI_CODE_ECCEZIONI:		
			tickTable = TABELLA_ECCEZIONI;
			break;
			
		case	URI_CODE_ECCEZIONI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI;
			break;	
			
		case 	URI_CODE_ECCEZIONI_CALENDARIO:
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_ECCEZIONI_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET:
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;

		case	URI_CODE_WHITE_LIST_WIDGET_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_LUOGHI:
			tickTable = TABELLA_LUOGHI;
			break;
		
		case	URI_CODE_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_LUOGHI;
			break;
			
		case	URI_CODE_PROFILI_JOIN_LUOGHI:
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
		
		case	URI_CODE_PROFILI_JOIN_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
		
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
		
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// The caller's clause is wrapped in parentheses so that an OR inside it cannot escape
			// the id filter. For example, id 7 with where "a = ? or b = ?" gives "_id =7 and ( a =
			// ? or b = ? )", and whereArgs still bind to the caller's placeholders. An empty where
			// gives "_id =7".
			String idWhere = "_id ="+ id + (TextUtils.isEmpty(where) ? "" : " and ( " + where + " )");
			// The id-restricted clause is used only for a non-zero id. Otherwise the caller's
			// where goes through unchanged, and a null where deletes every row of the table.
			int deleted = id != 0 ? 
					db.delete(tickTable, idWhere, whereArgs) :
					db.delete(tickTable, where, whereArgs);
			// A delete that matches no rows sends no change notification.
			if (deleted > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			} 
			return deleted;
		} catch(SQLiteException sqle) {
			AppLogger.logError(getContext(), "ContentProvider", "Delete", sqle);
			return 0;
		}
		
	}

	/**
	 * Maps the same URI codes to the MIME constants above. This is a pure lookup with no database
	 * access, and it throws on any unregistered URI.
	 */
	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)) {
		case	URI_CODE_EVENTI:
			return VIRTUAL_TABLE_EVENTI_DIR;
		
		case	URI_CODE_EVENTI_ITEM:
			return VIRTUAL_TABLE_EVENTI_ITEM;

		case 	URI_CODE_CALENDARIO:		
			return VIRTUAL_TABLE_CALENDARIO_DIR;
		
		case 	URI_CODE_CALENDARIO_ITEM:
			return VIRTUAL_TABLE_CALENDARIO_ITEM;
		
		case 	URI_CODE_CAL_DA_SEGUIRE:		
			return VIRTUAL_TABLE_CAL_DA_SEGUIRE_DIR;
		
		case 	URI_CODE_CAL_DA_SEGUIRE_ITEM:
			return VIRTUAL_TABLE_CAL_DA_SEGUIRE_ITEM;
			
		case	URI_CODE_CHIAMATE:		
			return VIRTUAL_TABLE_CHIAMATE_DIR;
		
		case	URI_CODE_CHIAMATE_ITEM:
			return VIRTUAL_TABLE_CHIAMATE_ITEM;
			
		case	URI_CODE_CHIAMATE_PERSE:		
			return VIRTUAL_TABLE_CHIAMATE_PERSE_DIR;
		
		case	URI_CODE_CHIAMATE_PERSE_ITEM:
			return VIRTUAL_TABLE_CHIAMATE_PERSE_ITEM;
			
		case	URI_CODE_ECCEZIONI:		
			return VIRTUAL_TABLE_ECCEZIONI_DIR;
		
		case	URI_CODE_ECCEZIONI_ITEM:
			return VIRTUAL_TABLE_ECCEZIONI_ITEM;
			
		case	URI_CODE_ECCEZIONI_CALENDARIO:		
			return VIRTUAL_TABLE_ECCEZIONI_CALENDARIO_DIR;
		
		case	URI_CODE_ECCEZIONI_CALENDARIO_ITEM:
			return VIRTUAL_TABLE_ECCEZIONI_CALENDARIO_ITEM;
			
		case	URI_CODE_WHITE_LIST_WIDGET:
			return VIRTUAL_TABLE_WHITE_LIST_WIDGET_DIR;
			
		case	URI_CODE_WHITE_LIST_WIDGET_ITEM:
			return VIRTUAL_TABLE_WHITE_LIST_WIDGET_ITEM;
			
		case	URI_CODE_LUOGHI:
			return VIRTUAL_TABLE_LUOGHI_DIR;
		
		case	URI_CODE_LUOGHI_ITEM:
			return VIRTUAL_TABLE_LUOGHI_ITEM;
			
		case	URI_CODE_PROFILI_JOIN_LUOGHI:
			return VIRTUAL_TABLE_PROFILI_JOIN_LUOGHI_DIR;
		
		case	URI_CODE_PROFILI_JOIN_LUOGHI_ITEM:
			return VIRTUAL_TABLE_PROFILI_JOIN_LUOGHI_ITEM;
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}

		
	}

	/**
	 * Only directory codes are accepted, so an insert on an item URI such as "tbEventi/5" falls to
	 * the default branch and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues value) {
		String tickTable = null;
		switch(uriMatcher.match(uri)) {
		case	URI_CODE_EVENTI:
			tickTable = TABELLA_EVENTI;
			break;
		
		case 	URI_CODE_CALENDARIO:
			tickTable = TABELLA_CALENDARIO;
			break;
			
		case	URI_CODE_CAL_DA_SEGUIRE:
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
		
		case	URI_CODE_CHIAMATE:
			tickTable = TABELLA_CHIAMATE;
			break;
			
		case 	URI_CODE_CHIAMATE_PERSE:
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
			
		case	URI_CODE_ECCEZIONI:
			tickTable = TABELLA_ECCEZIONI;
			break;
			
		case	URI_CODE_ECCEZIONI_CALENDARIO:
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET:
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_LUOGHI:
			tickTable = TABELLA_LUOGHI;
			break;
			
		case	URI_CODE_PROFILI_JOIN_LUOGHI:
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
		
		Uri newUri = null;
		long id = -1;
		
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// insertOrThrow is used instead of insert so that failures arrive as exceptions. A
			// constraint violation can then be caught separately from other errors below.
			id = db.insertOrThrow(tickTable, null, value);
			// Builds the new row's URI from the request URI. For example, ".../tbEventi" with id
			// 42 becomes ".../tbEventi/42", which matches the item pattern for later query, update
			// or delete calls.
			newUri = ContentUris.withAppendedId(uri, id);
		} catch(SQLiteConstraintException sqlsice) {
			// In caso di vincolo violato non effettuo l'inserimento,
			// ma restituisco un uri contenente una stringa specifica
			return Uri.parse("SQLiteConstraintException");
		} catch(SQLException sqle) {
			// Any other SQL failure is logged, and id is reset to -1 so the check below returns
			// null. A caller can therefore tell null (general failure) apart from the
			// constraint-violation URI only by that URI's string.
			newUri=null;
			id=-1;
			AppLogger.logError(getContext(), "ContentProvider", "Insert", sqle);
		}

		// The notification goes to the new row's URI, not to the table URI that was passed in.
		if (id > 0) {
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}
		
		return null;
	}

	/**
	 * Only builds the helper here. Each operation then asks the helper for a readable or writable
	 * database when it runs. Returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
			String sortOrder) {
		
		String tickTable = null;
		long id = 0;
		
		switch(uriMatcher.match(uri)) {
		case	URI_CODE_EVENTI:
			tickTable = TABELLA_EVENTI;
			break;
		
		case	URI_CODE_EVENTI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_EVENTI;
			break;
		
		case	URI_CODE_CALENDARIO:
			tickTable = TABELLA_CALENDARIO;
			break;
		
		case	URI_CODE_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CALENDARIO;
			break;
			
		case	URI_CODE_CAL_DA_SEGUIRE:
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
		
		case	URI_CODE_CAL_DA_SEGUIRE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
		
		case	URI_CODE_CHIAMATE:		
			tickTable = TABELLA_CHIAMATE;
			break;
		
		case	URI_CODE_CHIAMATE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE;
			break;	
			
		case	URI_CODE_CHIAMATE_PERSE:		
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
		
		case	URI_CODE_CHIAMATE_PERSE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
			
		case	URI_CODE_ECCEZIONI:		
			tickTable = TABELLA_ECCEZIONI;
			break;
		
		case	URI_CODE_ECCEZIONI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI;
			break;	
			
		case 	URI_CODE_ECCEZIONI_CALENDARIO:
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_ECCEZIONI_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET:
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_LUOGHI:
			tickTable = TABELLA_LUOGHI;
			break;
		
		case	URI_CODE_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_LUOGHI;
			break;
			
		case	URI_CODE_PROFILI_JOIN_LUOGHI:
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
		
		case	URI_CODE_PROFILI_JOIN_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
		
		
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
		
		try {
			// Applies the same id merge as delete. where is reassigned so that a single db.query
			// call serves both table and item URIs.
			String idWhere = "_id ="+ id + (TextUtils.isEmpty(where) ? "" : " and ( " + where + " )");
			where = id != 0 ? idWhere : where;
			
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// No grouping or having clause is passed, so rows come back as stored, filtered by
			// where and ordered by sortOrder.
			Cursor cursor = db.query(tickTable, projection, where, whereArgs, 
					null, null, sortOrder);
			if (cursor != null) {
				// Uri.compareTo compares string forms. A query made through NOTIFY_ALL_URI
				// therefore registers its cursor on NOTIFY_URI instead of on the request URI.
				if (uri.compareTo(UriConstants.NOTIFY_ALL_URI) == 0) {
					cursor.setNotificationUri(getContext().getContentResolver(), UriConstants.NOTIFY_URI);
				} else {
					// Otherwise the cursor watches its own request URI. It is told of changes when
					// insert, update or delete notify that URI.
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				}
			}
			return cursor;
		} catch(SQLiteException sqle) {
			AppLogger.logError(getContext(), "ContentProvider", "Query", sqle);
			return null;
		}
	}

	/**
	 * Updates rows in the table chosen by the URI code with the given values, filtered in the same
	 * way as delete. Returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues value, String where, String[] whereArgs) {
		String tickTable = null;
		long id = 0;
		
		switch(uriMatcher.match(uri)) {
		case	URI_CODE_EVENTI:
			tickTable = TABELLA_EVENTI;
			break;
		
		case	URI_CODE_EVENTI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_EVENTI;
			break;
		
		case	URI_CODE_CALENDARIO:
			tickTable = TABELLA_CALENDARIO;
			break;
		
		case	URI_CODE_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CALENDARIO;
			break;
			
		case	URI_CODE_CAL_DA_SEGUIRE:
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
		
		case	URI_CODE_CAL_DA_SEGUIRE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CAL_DA_SEGUIRE;
			break;
			
		case	URI_CODE_CHIAMATE:		
			tickTable = TABELLA_CHIAMATE;
			break;
		
		case	URI_CODE_CHIAMATE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE;
			break;
			
		case	URI_CODE_CHIAMATE_PERSE:		
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
		
		case	URI_CODE_CHIAMATE_PERSE_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_CHIAMATE_PERSE;
			break;
			
		case	URI_CODE_ECCEZIONI:		
			tickTable = TABELLA_ECCEZIONI;
			break;
		
		case	URI_CODE_ECCEZIONI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI;
			break;	
			
		case 	URI_CODE_ECCEZIONI_CALENDARIO:
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
		
		case	URI_CODE_ECCEZIONI_CALENDARIO_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_ECCEZIONI_CALENDARIO;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET:
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_WHITE_LIST_WIDGET_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_WHITE_LIST_WIDGET;
			break;
			
		case	URI_CODE_LUOGHI:
			tickTable = TABELLA_LUOGHI;
			break;
		
		case	URI_CODE_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = TABELLA_LUOGHI;
			break;
			
		case	URI_CODE_PROFILI_JOIN_LUOGHI:
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
		
		case	URI_CODE_PROFILI_JOIN_LUOGHI_ITEM:
			id = ContentUris.parseId(uri);
			tickTable = VIRTUAL_PROFILI_JOIN_LUOGHI;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
		// Stays 0 when the update throws, so a failure looks the same to the caller as an update
		// that matched nothing.
		int update = 0;
		 
		try {
			// Example: id 3 with where "stato = ?" gives "_id =3 and ( stato = ? )". With id 0 the
			// caller's where is kept, and a null where updates every row of the table.
			String idWhere = "_id ="+ id + (TextUtils.isEmpty(where) ? "" : " and ( " + where + " )");
			where = id != 0 ? idWhere : where;
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			update = db.update(tickTable, value, where, whereArgs);
			// Observers of the URI are notified only when at least one row actually changed.
			if (update > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		} catch(SQLiteException sqle) {
			AppLogger.logError(getContext(), "ContentProvider", "Update", sqle);
		}
		return update;
	}

}
