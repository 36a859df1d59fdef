/*
 * Stores impression records and per-key display counters in one SQLite file, built by
 * SQLiteOpenHelper. The protected table and column names are shared with other classes in the
 * package, which read and write these tables. A new install gets the full version 4 schema from
 * onCreate, while an older file is brought up to date by onUpgrade, one step per missing version.
 * The three display tables share one layout: a text key plus global and daily counts and first and
 * last display dates.
 */
package com.batch.android.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database used to store impression and display data
 */
public final class MomentDatabaseHelper extends SQLiteOpenHelper
{
	// Database table
	protected final static String TABLE_IMPRESSION = "impression";
	
	// Database fields
	protected final static String COLUMN_MOMENT_ID = "_moment_id";
	/**
	 * The impression columns from here to timezone, plus state, are declared not null; parameters,
	 * serverts, sdate and session_id accept null.
	 */
	protected final static String COLUMN_ID = "id";
	protected final static String COLUMN_NAME = "name";
	protected final static String COLUMN_DATE = "date";
	protected final static String COLUMN_TIMEZONE = "timezone";
	protected final static String COLUMN_PARAMETERS = "parameters";
	protected final static String COLUMN_STATE = "state";
	protected final static String COLUMN_SERVER_TIMESTAMP = "serverts";
	/**
	 * The sdate and session_id columns were added by the upgrades to versions 2 and 3, so rows
	 * written before those upgrades hold null in them.
	 */
	protected final static String COLUMN_SDATE = "sdate";
    protected static final String COLUMN_SESSION_ID = "session_id";
	
	// Display table
    protected final static String TABLE_MOMENT_UI_DISPLAY = "moment_ui_display";
    /**
     * These two display tables and the one above use identical columns, keyed by a text value
     * stored in the column named "_moment_id".
     */
    protected final static String TABLE_PLACEMENT_FORMAT_DISPLAY = "placement_format_display";
    protected final static String TABLE_MOMENT_DISPLAY = "moment_display";
    
    // Display database field
    protected final static String COLUMN_DISPLAY_MOMENT_ID = "_moment_id";
    protected final static String COLUMN_GLOBAL_COUNT = "global_count";
    protected final static String COLUMN_DAILY_COUNT = "daily_count";
    protected final static String COLUMN_FIRST_DISPLAY_DATE = "first_display_date";
    protected final static String COLUMN_LAST_DISPLAY_DATE = "last_display_date";
	
	// Database file name and schema version
    private static final String DATABASE_NAME = "ba_moment.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each new version
     * needs a matching step there and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 4;
    
    /**
     * Constructor
     */
	public MomentDatabaseHelper( Context context )
	{
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		// onCreate runs only when no file exists, so it must build the complete current schema,
		// including every column and table that onUpgrade adds.
		db.execSQL( "create table " + TABLE_IMPRESSION + "(" +
                COLUMN_MOMENT_ID + " integer primary key autoincrement, " +
                COLUMN_ID + " text not null, " +
                COLUMN_NAME + " text not null, " +
                COLUMN_DATE + " integer not null, " +
                COLUMN_TIMEZONE + " text not null, " +
                COLUMN_PARAMETERS + " text, " +
                COLUMN_STATE + " integer not null, " +
                COLUMN_SERVER_TIMESTAMP + " integer, " +
                COLUMN_SDATE + " integer null, " +
                COLUMN_SESSION_ID + " text null" +
                ");" );
		
		db.execSQL( "create table " + TABLE_MOMENT_UI_DISPLAY + "(" +
                COLUMN_DISPLAY_MOMENT_ID+ " text primary key, " +
                COLUMN_GLOBAL_COUNT + " integer not null, " +
                COLUMN_DAILY_COUNT + " integer not null, " +
                COLUMN_FIRST_DISPLAY_DATE + " integer not null, " +
                COLUMN_LAST_DISPLAY_DATE + " integer not null " +
                ");" );
	    
	    db.execSQL( "create table " + TABLE_MOMENT_DISPLAY+ "(" +
                COLUMN_DISPLAY_MOMENT_ID+ " text primary key, " +
                COLUMN_GLOBAL_COUNT + " integer not null, " +
                COLUMN_DAILY_COUNT + " integer not null, " +
                COLUMN_FIRST_DISPLAY_DATE + " integer not null, " +
                COLUMN_LAST_DISPLAY_DATE + " integer not null " +
                ");" );
	    
	    db.execSQL( "create table " + TABLE_PLACEMENT_FORMAT_DISPLAY+ "(" +
                COLUMN_DISPLAY_MOMENT_ID+ " text primary key, " +
                COLUMN_GLOBAL_COUNT + " integer not null, " +
                COLUMN_DAILY_COUNT + " integer not null, " +
                COLUMN_FIRST_DISPLAY_DATE + " integer not null, " +
                COLUMN_LAST_DISPLAY_DATE + " integer not null " +
                ");" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// The checks are separate ifs rather than else-if, so the steps stack: a version 1 file
		// runs all three, while a version 2 file skips this one and only adds session_id and the
		// placement table.
		if ( oldVersion < 2 )
		{
			db.execSQL( "ALTER TABLE " + TABLE_IMPRESSION + " ADD COLUMN " + COLUMN_SDATE + " integer null;" );
		}
		
		if ( oldVersion < 3 )
		{
			db.execSQL( "ALTER TABLE " + TABLE_IMPRESSION + " ADD COLUMN " + COLUMN_SESSION_ID + " text null;" );
		}

		if ( oldVersion < 4 )
		{
			  // This must match the definition in onCreate, so upgraded and fresh databases end up
			  // with the same table.
			  db.execSQL( "create table " + TABLE_PLACEMENT_FORMAT_DISPLAY+ "(" +
		                COLUMN_DISPLAY_MOMENT_ID+ " text primary key, " +
		                COLUMN_GLOBAL_COUNT + " integer not null, " +
		                COLUMN_DAILY_COUNT + " integer not null, " +
		                COLUMN_FIRST_DISPLAY_DATE + " integer not null, " +
		                COLUMN_LAST_DISPLAY_DATE + " integer not null " +
		                ");" );
		}
	}
}
