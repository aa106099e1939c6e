/*
 * Exposes an SQLite database through Android's ContentProvider interface. A static UriMatcher
 * turns each table URI, and its "/#" row form, into a numeric code, and query, insert, update,
 * delete and getType each switch on that code to choose a table name and, for row URIs, a row id.
 * onCreate builds the DatabaseHelper that every data method reads, so it has to run first, which
 * the framework does before any call. Successful writes notify ContentResolver observers and then
 * call broadcastUriChange. SQLite errors are logged through AppLogger and become 0, null or a
 * marker Uri, while unmatched URIs throw IllegalArgumentException.
 */
package com.garvidex.garvidex.contentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.garvidex.garvidex.database.DatabaseHelper;
import com.garvidex.garvidex.database.ProviderUris;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * URIs only match when they use the authority string registered below, so a caller using any other
 * authority gets IllegalArgumentException from every method.
 */
public class ContentProviderGarvidex extends ContentProvider {
	// Database
	private DatabaseHelper dbHelper;

	/**
	 * match() returns NO_MATCH (-1) for unknown URIs, which lands in each switch's default branch.
	 * Codes come in pairs, one for the whole table and one for a single row: "tbEventi" gives 100,
	 * and "tbEventi/42" gives 110.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static{
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEventi" , 100);
		// "#" matches only a numeric segment, so "tbEventi/abc" gets no match instead of code 110.
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEventi" + "/#", 110);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbCalendario" , 250);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbCalendario" + "/#", 255);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbCalDaSeguire" , 270);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbCalDaSeguire" + "/#", 280);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEccezioni" , 200);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEccezioni" + "/#", 210);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEccezioniCalendario" , 220);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbEccezioniCalendario" + "/#", 230);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbChiamate", 300);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbChiamate" + "/#", 310);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbChiamatePerse", 900);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbChiamatePerse" + "/#", 910);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbWhiteListWidget", 440);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbWhiteListWidget" + "/#", 445);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbLuoghi", 610);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbLuoghi" + "/#", 620);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "profiliJoinLuoghi", 710);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "profiliJoinLuoghi" + "/#", 720);		

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbPackageName", 410);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbPackageName" + "/#", 420);

		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbPlaceCalEvent", 333);
		sUriMatcher.addURI("com.garvidex.garvidex.premium.ContentProviderGarvidex", "/" + "tbPlaceCalEvent" + "/#", 334);

	}//static

	//	----------------------------//

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Arguments to be used in query
		String where;
		// An id of 0 means "no row id"; the where-clause step below relies on it to fall back to
		// the caller's selection alone.
		String table = "";
		long id = 0;

		switch (sUriMatcher.match(uri)) {
		case 100:
			table = "tbEventi"; 
			break;

		case 110:      
			// parseId reads the last path segment as a long, so "tbEventi/42" gives 42.
			id = ContentUris.parseId(uri);
			table = "tbEventi";
			break;

		case 250:
			table = "tbCalendario"; 
			break;

		case 255:      
			id = ContentUris.parseId(uri);
			table = "tbCalendario";
			break;

		case 270:
			table = "tbCalDaSeguire"; 
			break;

		case 280:      
			id = ContentUris.parseId(uri);
			table = "tbCalDaSeguire";
			break;

		case 200:
			table = "tbEccezioni"; 
			break;

		case 210:      
			id = ContentUris.parseId(uri);
			table = "tbEccezioni";
			break;

		case 220:
			id = 0;
			table = "tbEccezioniCalendario"; 
			break;

		case 230:    
			id = ContentUris.parseId(uri);
			table = "tbEccezioniCalendario";
			break;

		case 300:
			id = 0;
			table = "tbChiamate";
			break;
		case 310:      
			id = ContentUris.parseId(uri);
			table = "tbChiamate";
			break;

		case 440:
			id = 0;
			table = "tbWhiteListWidget";
			break;
		case 445:      
			id = ContentUris.parseId(uri);
			table = "tbWhiteListWidget";
			break;

		case 610:
			id = 0;
			table = "tbLuoghi";
			break;
		case 620:      
			id = ContentUris.parseId(uri);
			table = "tbLuoghi";
			break;
		case 710:
			id = 0;
			table = "profiliJoinLuoghi";
			break;
		case 720:      
			id = ContentUris.parseId(uri);
			table = "profiliJoinLuoghi";
			break;			
			
		case 900:
			id = 0;
			table = "tbChiamatePerse";
			break;
		case 910:      
			id = ContentUris.parseId(uri);
			table = "tbChiamatePerse";
			break;
			
		case 410:
			id = 0;
			table = "tbPackageName";
			break;			
		case 420:
			id = ContentUris.parseId(uri);
			table = "tbPackageName";
			break;

		case 333:
			id = 0;
			table = "tbPlaceCalEvent"; 
			break;

		case 334:      
			id = ContentUris.parseId(uri);
			table = "tbPlaceCalEvent";
			break;			
			
		// If URI doesn't match any of the known patterns, throw an exception.  
		default:
			// Thrown before the database is opened, so an unknown URI never touches the data.
			throw new IllegalArgumentException("Invalid Uri!");
		}

		try {
			// Opening the database sits inside the try, so a failure to open is logged and
			// reported as 0 rows, like any other SQLite error here.
			SQLiteDatabase db = dbHelper.getWritableDatabase();		
			where = BaseColumns._ID + " =" + id + (TextUtils.isEmpty(selection)? "" : " and ( " + selection + " )" );
			// Collection URIs, and a row URI ending in "/0", use the selection unchanged. A null
			// selection passed to SQLiteDatabase.delete removes every row of the table.
			if (id == 0)
				where = selection;
			
			int rowsDeleted = db.delete(table, where, selectionArgs);

			// If the delete succeed then notify the change
			if (rowsDeleted > 0)
			{
				getContext().getContentResolver().notifyChange(uri, null);
				// Runs after notifyChange, so cursor observers and broadcast receivers both learn
				// of the same URI.
				broadcastUriChange(uri);
			}
			return rowsDeleted;
		} catch(SQLiteException sqle) 
		{
			// The exception is swallowed, so a caller cannot tell a failed delete from one that
			// matched no rows; both return 0.
			AppLogger.logError(getContext(), "ContentProvider", "Delete", sqle,true);
			return 0;
		}
	}//public int delete
	
	/**
	 * Sends an implicit broadcast with a custom action that carries the changed URI as the
	 * Parcelable extra "uri". Delete and update pass the request URI, while insert passes the
	 * collection URI rather than the new row's URI.
	 */
	public void broadcastUriChange(Uri uri) {
		Intent intent = new Intent("android.intent.action.MY_PROVIDER_CHANGED");
		intent.putExtra("uri", uri);
		getContext().sendBroadcast(intent);
	}//broadcastUriChange

	//----------------------------//

	@Override
	public String getType(Uri uri) {
		// Collection codes return a "vnd.android.cursor.dir" type and row codes a
		// "vnd.android.cursor.item" type. ContentResolver.getType hands these to callers so they
		// can tell whether a URI denotes many rows or one.
		switch (sUriMatcher.match(uri)) {
		case 100:
			return "vnd.android.cursor.dir/vnd.garvidex.eventi";
		case 110:
			return "vnd.android.cursor.item/vnd.garvidex.eventi_item";
		case 200:
			return "vnd.android.cursor.dir/vnd.garvidex.eccezioni";
		case 210:
			return "vnd.android.cursor.item/vnd.garvidex.eccezioni_item";
		case 220:
			return "vnd.android.cursor.dir/vnd.garvidex.eccezioni_calendario";
		case 230:
			return "vnd.android.cursor.item/vnd.garvidex.eccezioni_calendario_item";
		case 250:
			return "vnd.android.cursor.dir/vnd.garvidex.calendario";
		case 255:
			return "vnd.android.cursor.item/vnd.garvidex.calendario_item";
		case 270:
			return "vnd.android.cursor.dir/vnd.garvidex.calDaSeguire";
		case 280:
			return "vnd.android.cursor.item/vnd.garvidex.calDaSeguire_item";
		case 300:
			return "vnd.android.cursor.dir/vnd.garvidex.chiamate";
		case 310:
			return "vnd.android.cursor.item/vnd.garvidex.chiamate_item";
		case 333:
			return "vnd.android.cursor.dir/vnd.garvidex.calend_event_place";
		case 334:
			return "vnd.android.cursor.item/vnd.garvidex.calend_event_place_item";
		case 410:
			return "vnd.android.cursor.dir/vnd.garvidex.package";
		case 420:
			return "vnd.android.cursor.item/vnd.garvidex.package_item";
		case 440:
			return "vnd.android.cursor.dir/vnd.garvidex.white_list_widget";
		case 445:
			return "vnd.android.cursor.item/vnd.garvidex.white_list_widget_item";
		case 610:
			return "vnd.android.cursor.dir/vnd.garvidex.luoghi";
		case 620:
			return "vnd.android.cursor.item/vnd.garvidex.luoghi_item";
		case 710:
			return "vnd.android.cursor.dir/vnd.garvidex.profili_join_luoghi";
		case 720:
			return "vnd.android.cursor.item/vnd.garvidex.profili_join_luoghi_item";
		case 900:
			return "vnd.android.cursor.dir/vnd.garvidex.chiamate_perse";
		case 910:
			return "vnd.android.cursor.item/vnd.garvidex.chiamate_perse_item";
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
	}//public String getType(Uri uri) {

	//----------------------------//

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Starts at -1 so that any path that does not produce a real row id fails the id > 0 test
		// below and returns null.
		long id = -1;
		String table;
		Uri _uriResponse = null;

		// Only collection codes are accepted. A row URI such as "tbEventi/5" falls to default and
		// throws, because the new row's id comes from the database.
		switch (sUriMatcher.match(uri)) {
		case 100:
			table = "tbEventi";
			break;
		case 200:
			table = "tbEccezioni";
			break;
		case 220:
			table = "tbEccezioniCalendario";
			break;
		case 250:
			table = "tbCalendario";
			break;
		case 270:
			table = "tbCalDaSeguire";
			break;
		case 300:
			table = "tbChiamate";
			break;
		case 440:
			table = "tbWhiteListWidget";
			break;
		case 900:
			table = "tbChiamatePerse";
			break;
		case 610:
			table = "tbLuoghi";
			break;
		case 410:
			table = "tbPackageName";
			break;
		case 333:
			table = "tbPlaceCalEvent";
			break;
		case 710:
			table = "profiliJoinLuoghi";
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}


		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// insertOrThrow raises an exception instead of returning -1. SQLiteConstraintException
			// extends SQLException, so its catch must stay first or constraint failures would be
			// logged and returned as null.
			id = db.insertOrThrow(table, null, values);
			// For rowid 17 on ".../tbEventi" this builds ".../tbEventi/17".
			_uriResponse =  ContentUris.withAppendedId(uri, id);		
		} catch (SQLiteConstraintException ex) {
			// Returns a marker Uri whose text is "SQLiteConstraintException", without logging or
			// notifying. This lets callers tell a constraint violation (for example a duplicate
			// unique value) apart from other failures, which return null.
			return Uri.parse("SQLiteConstraintException");
		} catch (SQLException e) {
			AppLogger.logError(getContext(), "ContentProvider", "insert()", e,true);
			id = -1;
			_uriResponse = null;
		}

		// If the insert succeed then notify the change
		if (id > 0) {
			getContext().getContentResolver().notifyChange(_uriResponse, null);
			broadcastUriChange(uri);
			return _uriResponse;
		} 

		return null;
	}//public Uri insert(Uri uri, ContentValues values) 

	//---------------------------//

	@Override
	public boolean onCreate() {
		// The helper is created once per provider instance and shared by all later calls.
		// Returning true tells the framework the provider loaded.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}//public boolean onCreate() {

	//---------------------------//

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {

		// Uses the same id/selection scheme as delete: 0 means a collection URI, and any other
		// value restricts the query to that _id.
		long id = 0;
		String table = "";
		String where;
		
		switch (sUriMatcher.match(uri)) {
		case 100:
			table = "tbEventi";
			break;
		case 110:
			id = ContentUris.parseId(uri);
			table = "tbEventi";
			break;
		case 200:
			table = "tbEccezioni";
			break;
		case 210:
			id = ContentUris.parseId(uri);
			table = "tbEccezioni";
			break;
		case 220:
			table = "tbEccezioniCalendario";
			break;
		case 230:
			id = ContentUris.parseId(uri);
			table = "tbEccezioniCalendario";
			break;
		case 250:
			table = "tbCalendario";
			break;
		case 255:
			id = ContentUris.parseId(uri);
			table = "tbCalendario";
			break;	
		case 270:
			table = "tbCalDaSeguire";
			break;
		case 280:
			id = ContentUris.parseId(uri);
			table = "tbCalDaSeguire";
			break;
		case 300:
			table = "tbChiamate";
			break;
		case 310:
			id = ContentUris.parseId(uri);
			table = "tbChiamate";
			break;			
		case 440:
			table = "tbWhiteListWidget";
			break;
		case 445:
			id = ContentUris.parseId(uri);
			table = "tbWhiteListWidget";
			break;			
		case 900:
			table = "tbChiamatePerse";
			break;
		case 910:
			id = ContentUris.parseId(uri);
			table = "tbChiamatePerse";
			break;	
		case 610:
			table = "tbLuoghi";
			break;
		case 620:
			id = ContentUris.parseId(uri);
			table = "tbLuoghi";
			break;
		case 710:
			table = "profiliJoinLuoghi";
			break;
		case 720:
			id = ContentUris.parseId(uri);
			table = "profiliJoinLuoghi";
			break;			
		case 410:
			table = "tbPackageName";
			break;
		case 420:
			id = ContentUris.parseId(uri);
			table = "tbPackageName";
			break;
		case 333:
			table = "tbPlaceCalEvent";
			break;
		case 334:
			id = ContentUris.parseId(uri);
			table = "tbPlaceCalEvent";
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}

		try {
			where = BaseColumns._ID + " =" + id + (TextUtils.isEmpty(selection)? "" : " and ( " + selection + " )" );
			// For collection URIs a null selection returns all rows of the table.
			if (id == 0)
				where = selection;
			
			// Reading needs only a readable handle; opening errors are caught below and turned
			// into a null cursor.
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// No GROUP BY or HAVING is passed, so a projection with aggregate columns gets a
			// single ungrouped result.
			Cursor c = db.query(table, projection, where, selectionArgs, null, null, sortOrder);
			if (c != null)
			{
				// A compareTo result of 0 means the URIs are equal. A cursor for
				// PROFILE_PLACES_URI watches EVENTS_URI instead of its own URI, so it is told to
				// requery when changes are notified on EVENTS_URI.
				if (uri.compareTo(ProviderUris.PROFILE_PLACES_URI) == 0)
					c.setNotificationUri(getContext().getContentResolver(), ProviderUris.EVENTS_URI);
				else
					c.setNotificationUri(getContext().getContentResolver(), uri);
			}
			return c;
		} catch(SQLiteException sqle) {
			// Callers must handle a null cursor, because SQLite errors are logged and not
			// rethrown.
			AppLogger.logError(getContext(), "ContentProvider", "Query", sqle,true);
			return null;
		}
	}//public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) 

	//----------------------------//

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		// Arguments to be used in query
		String where;
		String table = "";
		long id = 0;

		// Unlike insert, update accepts both collection and row codes. A row URI limits the update
		// to that _id, combined with any selection.
		switch (sUriMatcher.match(uri)) {
		case 100:
			table = "tbEventi"; 
			break;

		case 110:      
			id = ContentUris.parseId(uri);
			table = "tbEventi";
			break;


		case 200:
			table = "tbEccezioni"; 
			break;

		case 210:      
			id = ContentUris.parseId(uri);
			table = "tbEccezioni";
			break;

		case 220:
			table = "tbEccezioniCalendario"; 
			break;

		case 230:    
			id = ContentUris.parseId(uri);
			table = "tbEccezioniCalendario";
			break;

		case 250:
			table = "tbCalendario"; 
			break;

		case 255:    
			id = ContentUris.parseId(uri);
			table = "tbCalendario";
			break;	
			
		case 270:
			table = "tbCalDaSeguire";
			break;

		case 280:
			id = ContentUris.parseId(uri);
			table = "tbCalDaSeguire";
			break;			

		case 300:
			id = 0;
			table = "tbChiamate";
			break;
			
		case 310:   
			id = ContentUris.parseId(uri);
			table = "tbChiamate";
			break;
			
		case 410:
			table = "tbPackageName"; 
			break;

		case 420:   
			id = ContentUris.parseId(uri);
			table = "tbPackageName";
			break;			
			
		case 440:
			table = "tbWhiteListWidget"; 
			break;

		case 445:    
			id = ContentUris.parseId(uri);
			table = "tbWhiteListWidget";
			break;
			
		case 900:
			id = 0;
			table = "tbChiamatePerse";
			break;
		case 910:
			id = ContentUris.parseId(uri);
			table = "tbChiamatePerse";
			break;
			
			
		case 610:
			table = "tbLuoghi"; 
			break;

		case 620:    
			id = ContentUris.parseId(uri);
			table = "tbLuoghi";
			break;
			
		case 710:
			table = "profiliJoinLuoghi";
			break;

		case 720:    
			id = ContentUris.parseId(uri);
			table = "profiliJoinLuoghi";
			break;			
		
		case 333:
			table = "tbPlaceCalEvent"; 
			break;

		case 334:      
			id = ContentUris.parseId(uri);
			table = "tbPlaceCalEvent";
			break;
			
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}

		// Set before the try, so when an SQLite error is caught, 0 is returned.
		int rowsUpdated = 0;

		try {
			where = BaseColumns._ID + " =" + id + (TextUtils.isEmpty(selection)? "" : " and ( " + selection + " )" );
			// For collection URIs the selection is used alone, and a null selection updates every
			// row of the table.
			if (id == 0)
				where = selection;
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns the number of rows SQLite changed. The values map supplies the column/value
			// pairs written to each matched row.
			rowsUpdated = db.update(table, values, where, selectionArgs);

			// The change is notified on the request URI, so observers registered on a collection
			// URI only hear about row-URI updates if they observe descendants.
			if(rowsUpdated > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				broadcastUriChange(uri);
			}
		} catch(SQLiteException sqle) {
			// Logged and swallowed like delete's errors, so a failed update returns 0, the same as
			// one that matched no rows.
			AppLogger.logError(getContext(), "ContentProvider", "Update", sqle, true);
		}
		return rowsUpdated;
	}// update

}
