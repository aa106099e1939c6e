/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. onCreate
 * builds every table, a profile-place view and two seed profiles at schema version 15, while
 * onUpgrade moves an older file forward through a chain of version-gated steps. Most table
 * definitions are built with MessageFormat, which fills numbered placeholders with table and
 * column names. Each onUpgrade step runs only when oldVersion is below its target, so a device on
 * version k runs every later step in ascending order, and the end result has to match what
 * onCreate builds. onOpen turns on foreign-key enforcement so that deleting a calendar event also
 * deletes its places.
 */
package com.garvidex.garvidex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvidex.garvidex.iCalendar.EventRecurrence;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.DaysOfWeek;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.Weekday;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.RecurrenceRule;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used for the seed rows' string resources, for logging during upgrades and for queuing the
	 * calendar work at the end of the version 15 step.
	 */
	private final Context context;

	public DatabaseHelper(Context ctx)  {
		// Version 15 must match the highest oldVersion < N step in onUpgrade. A new schema change
		// needs a bumped number, a new step gated on oldVersion below that number, and the same
		// change in onCreate, because fresh installs never run onUpgrade.
		super(ctx, "dbGarvidex", null, 15);
		context = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db)  {
		
		// Profiles table in its latest shape. Columns left out of an insert fall back to these
		// defaults; the seeded rows, for example, get eseguito '0' and id_luogo 0.
		db.execSQL("create table tbEventi (" +
				" _id integer primary key AUTOINCREMENT," + 
				" nomeEvento text not null," + 
				" oraInizio text not null," + 
				" oraFine text not null," +
				" vibrazioneOnOff integer not null default 0," +
				" WirelessOnOff integer not null default 0," +
				" bluetoothOnOff integer not null default 0," +
				" attivato integer not null default 0," +
				" eseguito text not null default '0'," +
				" id_luogo integer not null default 0," +
				" dataOnOff integer not null default 0," +
				" inviaSms integer not null default 0," +
				" disattivatoDaNotifica integer not null default 0," +
				" bloccaChiamataInArrivo integer not null default 0," +
				" testoSms text not null default ''," +
				" dataStartMillis integer," +
				" rrule text," +
				" endWithAlarm integer not null default 0," +
                " pause integer not null default 0" +
				")");

		// MessageFormat replaces each {n} with the n-th name listed after the pattern, so the
		// names must stay in the same order as the placeholders.
		db.execSQL(MessageFormat.format(
				"create table {0} (" +
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text," +
						"{3} integer," +
						" {4} text," +
						" {5} text," +
						" {6} integer default 1," +
						" {7} text," +
						" {8} text)",
				"tbEccezioni",
				"_id",
				"_idEvento",
				"_idContatto",
				"persona",
				"photo_uri",
				"attivato",
				"_idGruppo",
				"numeroContatto"
		));

		// MessageFormat consumes single quotes, so the quotes around -1 never reach SQLite; a
		// literal quote in any of these patterns must be written as two quotes.
		// _idEventoCalSistema is UNIQUE, so a second row with the same system event id is
		// rejected.
		db.execSQL(MessageFormat.format(
				"create table {0} (" +
				"{1} integer primary key AUTOINCREMENT," + 
				"{2} text UNIQUE," +
				" {3} text not null default '-1'," + 
				" {4} text," + 
				" {5} integer," +
				" {6} integer," +
				" {7} integer," +
				" {8} integer," +
				" {9} integer default 0 not null," +
				" {10} integer default 1," +
				" {11} integer," +
				" {12} integer," +
				" {13} integer," +
				" {14} integer," +
				" {15} text," +
				" {16} text," +
				" {17} integer not null default 0," +
				" {18} integer not null default -1," +
				" {19} text," +
				" {20} integer not null default 0," +
				" {21} text," +
				" {22} text," +
				" {23} text," +
				" {24} text," +
				" {25} text," +
				" {26} text)",
                "tbCalendario",
                "_id",
                "_idEventoCalSistema",
                "_idCalendario",
                "nomeEvento",
                "dataInizio",
                "dataFine",
                "utlimaData",
                "tuttoIlGiorno",
                "eseguito",
                "attivato",
                "cancellato",
                "dataInizioEffettiva",
                "dataFineEffettiva",
                "dataUltimaEffettiva",
                "rrule",
                "duration",
                "disattivatoDaNotifica",
                "luogoId",
                "nomeLuogo",
                "pause",
                "changeKey",
                "timezone",
                "exdate",
                "exrule",
                "rdate",
                "calendarOwner"
				));

		// Creo la tabella della white list di calendario
		db.execSQL(MessageFormat.format(
				"create table {0} (" +
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text," +
						"{3} integer," +
						" {4} integer," +
						" {5} text," +
						" {6} text," +
						" {7} integer default 1," +
						" {8} text," +
						" {9} text)",
				"tbEccezioniCalendario",
				"_id",
				"_idEventoCalendario",
				"NomeEventoCAlAndroid",
				"_idContatto",
				"persona",
				"photo_uri",
				"attivato",
				"_idGruppo",
				"numeroContatto"
		));

		// _id_cal_da_seguire is UNIQUE, so each followed calendar id can appear at most once.
		db.execSQL(MessageFormat.format(
				"create table {0} (" +
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text UNIQUE," +
						" {3} integer," + 
						" {4} text," +
						" {5} integer," +
						" {6} text" +
				")",
						"tbCalDaSeguire",
						"_id",
						"_id_cal_da_seguire",
						"visibile",
						"name",
						"type",
						"account_name"
				));
		// Creo la tabella con le chiamate avvenute
		db.execSQL(MessageFormat.format(
				"create table {0} ("+
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text unique," + 
						" {3} integer," + 
						" {4} integer," +
						" {5} integer" +
						")",
						"tbChiamate",
						"_id",
						"numero",
						"time",
						"contatoreChiamate",
						"invioSmsMillis"
				));
		// Creo la tabella con le chiamate perse
		db.execSQL(MessageFormat.format(
				"create table {0} ("+
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text," +
						" {3} integer" +
						")",
					"tbChiamatePerse",
					"_id",
					"numero",
					"millisChiamata"
				));
		// Creo la tabella con la white list dei widgets
		db.execSQL(MessageFormat.format(
				"create table {0} ( {1} integer primary key AUTOINCREMENT,"+
						" {2} integer," +
						" {3} text," +
						" {4} text," +
						" {5} integer default 1," +
						" {6} text," +
						" {7} text)",
					"tbWhiteListWidget",
					"_id",
					"_idContatto",
					"persona",
					"photo_uri",
					"attivato",
					"_idGruppo",
					"numeroContatto"
				));
		
		// nome is UNIQUE and not null, so no two places can share a name. idEvento has no
		// constraint here, unlike in the place table for calendar events.
		db.execSQL(MessageFormat.format(
				"create table {0} ("+
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text UNIQUE not null," +
						" {3} real not null," +
						" {4} real not null," +
						" {5} integer not null," +
						" {6} integer" +
						")",
						"tbLuoghi",
						"_id",
						"nome",
						"latitude",
						"longitude",
						"raggio",
						"idEvento"
		));
		
		db.execSQL(MessageFormat.format(
				"create table {0} ("+
						" {1} integer primary key AUTOINCREMENT," +
						" {2} text," +
						" {3} real not null," +
						" {4} real not null," +
						" {5} integer not null," +
						" {6} integer," +
						" CONSTRAINT foreignKey_tbCalendario FOREIGN KEY ({6}) REFERENCES tbCalendario(_id) ON DELETE CASCADE)",
				"tbPlaceCalEvent",
				"_id",
				"nome",
				"latitude",
				"longitude",
				"raggio",
				"idEvento"
		));

		// Has no unique constraint, so the same profile and package pair can be stored more than
		// once.
		db.execSQL(MessageFormat.format(
				"create table {0} (" +
						" {1} integer primary key AUTOINCREMENT," +
						" {2} integer not null," +
						" {3} text not null" +
						")",
				"tbPackageName",
				"_id",
				"_id_profile",
				"package_name"
		));

		// The LEFT OUTER JOIN keeps profiles that have no place. id_luogo defaults to 0, and
		// AUTOINCREMENT ids start at 1, so such profiles get a null nome.
		db.execSQL("CREATE VIEW profiliJoinLuoghi AS " +
				"SELECT tbEventi.*, tbLuoghi.nome " +
				"FROM tbEventi " +
				"LEFT OUTER JOIN tbLuoghi ON " +
				"tbEventi.id_luogo = tbLuoghi._id");
		

		// Seeds two inactive sample profiles; every column not set here takes its table default.
		ContentValues valori = new ContentValues();

		valori.put("nomeEvento", context.getString(R.string.string_db_creaz_record_notte));
		valori.put("oraInizio",  "22:00");
		valori.put("oraFine",  "07:00");
		valori.put("attivato",  0);
		valori.put("testoSms",  context.getString(R.string.string_corpo_sms));
		db.insert("tbEventi", null, valori);

		// Cleared so the second row is built from empty values instead of on top of the first
		// row's values.
		valori.clear();
		
		valori.put("nomeEvento", context.getString(R.string.string_db_creaz_record_ufficio));
		valori.put("oraInizio",  "08:30");
		valori.put("oraFine",  "17:00");
		valori.put("attivato",  0);
		valori.put("testoSms",  context.getString(R.string.string_corpo_sms));
		db.insert("tbEventi", null, valori);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Abilitazione delle foreign key constraint
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Steps are cumulative and never return early: an upgrade from 9 runs the steps for 10 through
	 * 15 in order. Steps 5 and 15 catch SQLException, print it and carry on, while an error in any
	 * other step propagates out of this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/*
		 * Aggiornamento alla versione 2
		 * Creazione tabella tbChiamatePerse
		 */
		if(oldVersion < 2) {
			// Same definition as in onCreate; no later step changes it.
			db.execSQL(MessageFormat.format(
					"create table {0} ("+
							" {1} integer primary key AUTOINCREMENT," +
							" {2} text," +
							" {3} integer" +
							")",
						"tbChiamatePerse",
						"_id",
						"numero",
						"millisChiamata"
					));
		}
		
		/*
		 * Aggiornamento alla versione 3
		 * Creazione tabella tbWhiteListWidget
		 */
		if(oldVersion < 3) {
			// Created without numeroContatto; the version 6 step adds that column.
			db.execSQL(MessageFormat.format(
					"create table {0} ( {1} integer primary key AUTOINCREMENT,"+
							" {2} integer," +
							" {3} text," +
							" {4} text," +
							" {5} integer default 1," +
							" {6} text)",
						"tbWhiteListWidget",
						"_id",
						"_idContatto",
						"persona",
						"photo_uri",
						"attivato",
						"_idGruppo"
					));
		}
		
		/*
		 * Aggiornamento alla versione 4
		 */
		if(oldVersion < 4) {
			AppLogger.logInfo(context, "DbHelper", "onUpgrade-> dentro oldversion < 4");

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbEccezioniCalendario", "NomeEventoCAlAndroid"));
		}
	
		/*
		 * Aggiornamento alla versione 5
		 */
		if(oldVersion < 5) {
			
			AppLogger.logInfo(context, "DbHelper", "onUpgrade-> dentro oldversion < 5");

			// Rebuilds tbEventi to add daysofweek: rows are copied into appoggio, each row's bit
			// mask is derived from the old per-day columns, and then the tables are swapped. The
			// INSERT lists eseguito twice so that ten values fill appoggio's ten columns; the
			// second copy only holds the daysofweek slot until the loop overwrites it.
			try {
				// Creo una tabella di appoggio
				db.execSQL("create table appoggio(" +
						"_id integer primary key AUTOINCREMENT," + 
						" nomeEvento text not null," + 
						" oraInizio text not null," + 
						" oraFine text not null," +
						" vibrazioneOnOff integer not null default 0," +
						" WirelessOnOff integer not null default 0," +
						" bluetoothOnOff integer not null default 0," +
						" attivato integer not null default 0," +
						" eseguito text not null default '0'," +
						" daysofweek integer not null default 0" +
						")");
	
				// Copio i dati da tbEventi ad appoggio
				db.execSQL("INSERT INTO appoggio SELECT _id, nomeEvento, oraInizio, oraFine, vibrazioneOnOff, WirelessOnOff, bluetoothOnOff, attivato, eseguito, eseguito FROM tbEventi");
				
				// Mi scorro tutti i records di TbEventi e per ognuno copio il dato corrispondente da giorni della settimana
				Cursor records = db.query(
						"tbEventi",
						null, null, null, null, null, 
						null
						);
	
				if(records != null)
				{
					DaysOfWeek giorniSettimana = new DaysOfWeek(0);
					Long id = 0L;
					int index = 0;
					
					ContentValues valori;
					while(records.moveToNext())
					{
						// The same DaysOfWeek object is reused for every row, so it is cleared
						// before each one.
						giorniSettimana.clear();

						// Old columns 8 to 13 become day numbers 2 to 7 and column 14 becomes 1;
						// for example, a 1 in column 9 calls setDays(true, 3). The columns are
						// read by position, so this depends on the old tbEventi column order.
						for(index=8; index <=14; index++)
						{
							if(records.getInt(index)==1)
								giorniSettimana.setDays(true, (index == 14 ? 1 : index - 6));
						}
							
						id = records.getLong(0);
						valori = new ContentValues(1);
						valori.put("daysofweek", giorniSettimana.getBits());
						// Every copied row is updated here, so no row keeps the copied eseguito
						// value as its mask.
						db.update("appoggio", valori, "_id=" + id, null);							
					}
					
					records.close();					
				}
	
				// Elimino tbEventi e rinomino appoggio in tbEventi
				db.execSQL("DROP TABLE IF EXISTS TbEventi");
				// SQLite names are case-insensitive, so TbEventi is the same table that later
				// steps call tbEventi.
				db.execSQL("ALTER TABLE appoggio RENAME TO TbEventi");
			} catch (SQLException sqle){
				// A failure is only printed, and the remaining steps still run against whatever
				// tbEventi exists at that point.
				sqle.printStackTrace();
			}
		}
	
		/*
		 * Aggiornamento alla versione 6
		 */
		if(oldVersion < 6) {
			
			AppLogger.logInfo(context, "DbHelper", "onUpgrade-> dentro oldversion < 6");

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbEccezioni", "numeroContatto"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbEccezioniCalendario", "numeroContatto"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbWhiteListWidget", "numeroContatto"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer", "tbCalendario", "dataInizioEffettiva"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer", "tbCalendario", "dataFineEffettiva"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer", "tbCalendario", "dataUltimaEffettiva"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbCalendario", "rrule"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbCalendario", "duration"));
		}

		/*
		 * Aggiornamento alla versione 7
		 */
		if(oldVersion < 7) {

			// Creo la tabella dei luoghi
			db.execSQL(MessageFormat.format(
					"create table {0} ("+
							" {1} integer primary key AUTOINCREMENT," +
							" {2} text UNIQUE not null," +
							" {3} real not null," +
							" {4} real not null," +
							" {5} integer not null" +
							")",
					"tbLuoghi",
					"_id",
					"nome",
					"latitude",
					"longitude",
					"raggio"
			));

			// id_luogo defaults to 0, so existing profiles match no place in the view created
			// below.
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "id_luogo"));

			
			// Crea la view profiliJoinLuoghi
			db.execSQL("CREATE VIEW profiliJoinLuoghi AS " +
					"SELECT tbEventi.*, tbLuoghi.nome " +
					"FROM tbEventi " +
					"LEFT OUTER JOIN tbLuoghi ON " +
					"tbEventi.id_luogo = tbLuoghi._id");
			
		}
		
		if(oldVersion < 8) {

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "dataOnOff"));

		}
		
		if(oldVersion < 9 )
		{
			AppLogger.logInfo(context, "DbHelper", "Aggiornameto database versione 9");
			
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "inviaSms"));
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "disattivatoDaNotifica"));
			
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbCalendario", "disattivatoDaNotifica"));
		}
		
		// Rebuilds tbEventi to replace daysofweek with a recurrence rule and to add the SMS,
		// call-blocking and start columns. endWithAlarm and pause are still missing at this point;
		// steps 11 and 14 add them.
		if(oldVersion < 10 )
		{ 
			AppLogger.logInfo(context, "DbHelper", "Aggiornameto database versione 10");
			
			// Creo una tabella di appoggio
			db.execSQL("create table appoggio (" +
					" _id integer primary key AUTOINCREMENT," + 
					" nomeEvento text not null," + 
					" oraInizio text not null," + 
					" oraFine text not null," +
					" vibrazioneOnOff integer not null default 0," +
					" WirelessOnOff integer not null default 0," +
					" bluetoothOnOff integer not null default 0," +
					" attivato integer not null default 0," +
					" eseguito text not null default '0'," +
					" id_luogo integer not null default 0," +
					" dataOnOff integer not null default 0," +
					" inviaSms integer not null default 0," +
					" disattivatoDaNotifica integer not null default 0," +
					" bloccaChiamataInArrivo integer not null default 0," +
					" testoSms text not null default ''," +
					" dataStartMillis integer," +
					" rrule text" +
					")");

			// Copio i dati da tbEventi ad appoggio
			db.execSQL("INSERT INTO appoggio " +
					"(_id, nomeEvento, oraInizio, oraFine, vibrazioneOnOff, WirelessOnOff, " +
					"bluetoothOnOff, attivato, eseguito, id_luogo, dataOnOff, inviaSms, disattivatoDaNotifica) " +
					"SELECT _id, nomeEvento, oraInizio, oraFine, vibrazioneOnOff, WirelessOnOff, " +
					"bluetoothOnOff, attivato, eseguito, id_luogo, dataOnOff, inviaSms, disattivatoDaNotifica FROM tbEventi");
			
			// Mi scorro tutti i records di TbEventi e per ognuno converto i giorni della settimana in una rrule
			Cursor records = db.query(
					"tbEventi",
					null, null, null, null, null, 
					null
					);

			// The insert leaves testoSms as '', bloccaChiamataInArrivo as 0, and dataStartMillis
			// and rrule as NULL; this loop then fills rrule from each row's daysofweek.
			if(records != null)
			{
				DaysOfWeek giorniSettimana;
				Long id = 0L;
				
				ContentValues valori;
				while(records.moveToNext())
				{
					// Reads the mask by column name from the old table; the version 5 step added
					// that column.
					giorniSettimana = new DaysOfWeek(records.getInt(records.getColumnIndex("daysofweek")));
					RecurrenceRule rec = new RecurrenceRule(Freq.WEEKLY);
					// The week start comes from the default locale's first day of the week.
					// Calendar counts SUNDAY as 1, so subtracting 1 gives 0 for Sunday and 1 for
					// Monday before the index is turned into a weekday name.
					rec.setWeekStart(Weekday.valueOf(EventRecurrence.weekdayName(EventRecurrence.weekdayFromIndex(Calendar.getInstance().getFirstDayOfWeek() - 1))));
					List<RecurrenceRule.WeekdayNum> days = new ArrayList<RecurrenceRule.WeekdayNum>(7);
					// Flag positions 0 to 6 map to MO through SU; a row with positions 0 and 4 set
					// gets a weekly rule by MO and FR.
					byte [] theDays = giorniSettimana.getDayFlags();
					String recurrenceDay;
					int day = 0;
					for(byte b:theDays){
						recurrenceDay = "";
						switch (day){
							case 0:
								if (b == 1) recurrenceDay = "MO";
								break;
							case 1:
								if (b == 1) recurrenceDay = "TU";
								break;
							case 2:
								if (b == 1) recurrenceDay = "WE";
								break;
							case 3:
								if (b == 1) recurrenceDay = "TH";
								break;
							case 4:
								if (b == 1) recurrenceDay = "FR";
								break;
							case 5:
								if (b == 1) recurrenceDay = "SA";
								break;
							case 6:
								if (b == 1) recurrenceDay = "SU";
								break;

						}
						// recurrenceDay stays empty for unflagged positions. An
						// InvalidRecurrenceRuleException from valueOf is ignored, and the loop
						// moves on to the next position.
						try {
							days.add(RecurrenceRule.WeekdayNum.valueOf(recurrenceDay));
						} catch (InvalidRecurrenceRuleException ignored) {}
						day++;
					}
					valori = new ContentValues();
					// With no day flagged, rrule is not set and stays NULL: the row is not updated,
					// since an update with empty ContentValues throws.
					if (!days.isEmpty()){
						rec.setByDayPart(days);
						valori.put("rrule", rec.toString());
					}					
					id = records.getLong(0);					
					if (valori.size() > 0)
						db.update("appoggio", valori, "_id=" + id, null);							
				}
				
				records.close();					
			}

			// Elimino tbEventi e rinomino appoggio in tbEventi
			db.execSQL("DROP TABLE IF EXISTS TbEventi");
			// Swapping in appoggio drops the daysofweek column along with the old table.
			db.execSQL("ALTER TABLE appoggio RENAME TO TbEventi");
		}
		
		if(oldVersion < 11) {

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "endWithAlarm"));

		}

		if(oldVersion < 12) {

			db.execSQL(MessageFormat.format(
					"create table {0} (" +
							" {1} integer primary key AUTOINCREMENT," +
							" {2} integer not null," +
							" {3} text not null" +
							")",
					"tbPackageName",
					"_id",
					"_id_profile",
					"package_name"
			));

		}

		if(oldVersion < 13) {

			// luogoId defaults to -1 for calendar events, unlike id_luogo in tbEventi, which
			// defaults to 0.
			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default -1", "tbCalendario", "luogoId"));

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} text", "tbCalendario", "nomeLuogo"));

		}

		// tbPlaceCalEvent is created here without idEvento or the foreign key; the version 15 step
		// drops it and builds it again.
		if(oldVersion < 14) {

			// Create a table with the specific place of calendar event
			db.execSQL(MessageFormat.format(
					"create table {0} (" +
							" {1} integer primary key AUTOINCREMENT," +
							" {2} text," +
							" {3} real not null," +
							" {4} real not null," +
							" {5} integer not null" +
							")",
					"tbPlaceCalEvent",
					"_id",
					"nome",
					"latitude",
					"longitude",
					"raggio"
			));

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbEventi", "pause"));

			db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer not null default 0", "tbCalendario", "pause"));

		}

		if(oldVersion < 15) {

			AppLogger.logInfo(context, "DbHelper", "onUpgrade-> dentro oldversion < 15");

			// Creo una tabella di appoggio
			try {

				// tbCalendario is recreated empty with the full column set. Unlike in the tbEventi
				// rebuilds above, no rows are copied over.
				db.execSQL(MessageFormat.format(
						"create table {0} ({1} integer primary key AUTOINCREMENT,{2} text UNIQUE, {3} text not null default '-1', {4} text, {5} integer," +
								" {6} integer, {7} integer, {8} integer, {9} integer default 0 not null, {10} integer default 1, {11} integer," +
								" {12} integer, {13} integer, {14} integer, {15} text, {16} text, {17} integer not null default 0," +
								" {18} integer not null default -1, {19} text, {20} integer not null default 0, {21} text, {22} text," +
								" {23} text, {24} text, {25} text, {26} text)",
						"appoggio",
						"_id",
						"_idEventoCalSistema",
						"_idCalendario",
						"nomeEvento",
						"dataInizio",
						"dataFine",
						"utlimaData",
						"tuttoIlGiorno",
						"eseguito",
						"attivato",
						"cancellato",
						"dataInizioEffettiva",
						"dataFineEffettiva",
						"dataUltimaEffettiva",
						"rrule",
						"duration",
						"disattivatoDaNotifica",
						"luogoId",
						"nomeLuogo",
						"pause",
						"changeKey",
						"timezone",
						"exdate",
						"exrule",
						"rdate",
						"calendarOwner"
				));


				// Elimino tbCalendario e rinomino appoggio in tbCalendario
				db.execSQL("DROP TABLE IF EXISTS tbCalendario");
				db.execSQL("ALTER TABLE appoggio RENAME TO tbCalendario");

				// Rebuilt instead of altered because SQLite's ALTER TABLE cannot add a foreign
				// key; any existing place rows are dropped along with the table.
				db.execSQL(MessageFormat.format(
						"DROP TABLE IF EXISTS {0}",
						"tbPlaceCalEvent"
				));

				db.execSQL(MessageFormat.format(
						"create table {0} ("+
								" {1} integer primary key AUTOINCREMENT," +
								" {2} text," +
								" {3} real not null," +
								" {4} real not null," +
								" {5} integer not null," +
								" {6} integer," +
								" CONSTRAINT foreignKey_tbCalendario FOREIGN KEY ({6}) REFERENCES tbCalendario(_id) ON DELETE CASCADE)",
						"tbPlaceCalEvent",
						"_id",
						"nome",
						"latitude",
						"longitude",
						"raggio",
						"idEvento"
				));

				// tbLuoghi gains idEvento, which matches its definition in onCreate.
				db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} integer", "tbLuoghi", "idEvento"));

				// tbCalDaSeguire is rebuilt empty in the same way and keeps the UNIQUE calendar
				// id.
				db.execSQL(MessageFormat.format(
						"create table {0} (" +
								" {1} integer primary key AUTOINCREMENT," +
								" {2} text UNIQUE," +
								" {3} integer," +
								" {4} text," +
								" {5} integer," +
								" {6} text" +
								")",
						"appoggio",
						"_id",
						"_id_cal_da_seguire",
						"visibile",
						"name",
						"type",
						"account_name"
				));


				// Elimino tbCalDaSeguire e rinomino appoggio in tbCalDaSeguire
				db.execSQL("DROP TABLE IF EXISTS tbCalDaSeguire");
				db.execSQL("ALTER TABLE appoggio RENAME TO tbCalDaSeguire");

				// Queued only if every schema change in this step succeeded, because any
				// SQLException jumps straight to the catch.
				ServiceCalendarEventsHandler.enqueueWork(context, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(context));

			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}
}
