/*
 * Keeps impressions waiting to be sent in one SQLite table, and display counters in three tables
 * keyed by module id, module type, or placement and ad type. The connection comes from open(), so
 * open must be called before any read or write, and close() releases the helper. Impressions are
 * read in key order, then each batch ends with delete or markForRetry on the same row ids.
 * Counters are read into DisplayStats or written back whole, replacing the stored row.
 */
package com.batch.android.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.batch.android.ads2.ActionDispatcher;
import com.batch.android.display.DisplayStats;
import com.batch.android.display.Module;
import com.batch.android.display.ModuleType;
import com.batch.android.event.ImpressionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.batch.android.ads.MomentDatabaseHelper.*;

/**
 * Impressions waiting to be sent and display counters, kept in {@link MomentDatabaseHelper}'s tables.
 * An impression's key is its row id.
 */
public final class ImpressionDatabase implements StatsStorage
{
	/**
	 * Impression states: never sent, or a send failed
	 */
	private static final int STATE_NEW = 0;
	private static final int STATE_OLD = 1;

	private MomentDatabaseHelper helper;

	/**
	 * Null until open() is called.
	 */
	private SQLiteDatabase database;

	public ImpressionDatabase(Context context)
	{
		helper = new MomentDatabaseHelper(context);
	}

	public void open()
	{
		database = helper.getWritableDatabase();
	}

	public void close()
	{
		helper.close();
	}

	/**
	 * Store a new impression
	 */
	public void add(ImpressionEvent event)
	{
		ContentValues values = new ContentValues();
		// The event's own id, stored apart from COLUMN_MOMENT_ID, which is the row key used by
		// delete, markForRetry and discard.
		values.put(COLUMN_ID, event.getId());
		values.put(COLUMN_NAME, event.getName());
		values.put(COLUMN_DATE, event.getTime().getTime());
		values.put(COLUMN_TIMEZONE, event.getTimeZone().getID());
		values.put(COLUMN_PARAMETERS, event.getParams());
		values.put(COLUMN_STATE, event.isNew() ? STATE_NEW : STATE_OLD);
		values.put(COLUMN_SERVER_TIMESTAMP, event.getTimestamp());
		// A missing start date is stored as SQL NULL so that getImpressions can read it back as
		// null.
		values.put(COLUMN_SDATE, event.getStartDate() != null ? event.getStartDate().getTime() : null);
		values.put(COLUMN_SESSION_ID, event.getSession());
		database.insert(TABLE_IMPRESSION, null, values);
	}

	/**
	 * @return the oldest stored impressions, at most limit
	 */
	public List<ImpressionEvent> getImpressions(int limit)
	{
		List<ImpressionEvent> result = new ArrayList<>();
		// Rows come ordered ascending by the key column, and the limit is passed as text as the
		// query API expects. For example, a limit of 50 with 120 stored rows returns the 50 lowest
		// keys.
		Cursor c = database.query(TABLE_IMPRESSION, null, null, null, null, null, COLUMN_MOMENT_ID, String.valueOf(limit));
		try
		{
			while (c.moveToNext())
			{
				// isNull is checked first so that an absent start date becomes null and not a date
				// built from a number.
				int sdateIndex = c.getColumnIndexOrThrow(COLUMN_SDATE);
				result.add(new ImpressionEvent(
						c.getString(c.getColumnIndexOrThrow(COLUMN_MOMENT_ID)),
						c.getString(c.getColumnIndexOrThrow(COLUMN_ID)),
						c.getString(c.getColumnIndexOrThrow(COLUMN_NAME)),
						c.getLong(c.getColumnIndexOrThrow(COLUMN_DATE)),
						TimeZone.getTimeZone(c.getString(c.getColumnIndexOrThrow(COLUMN_TIMEZONE))),
						c.getString(c.getColumnIndexOrThrow(COLUMN_PARAMETERS)),
						c.getLong(c.getColumnIndexOrThrow(COLUMN_SERVER_TIMESTAMP)),
						c.isNull(sdateIndex) ? null : new Date(c.getLong(sdateIndex)),
						c.getString(c.getColumnIndexOrThrow(COLUMN_SESSION_ID)),
						c.getInt(c.getColumnIndexOrThrow(COLUMN_STATE)) == STATE_NEW));
			}
		}
		finally
		{
			// Closed in finally, so the cursor is released even when a column lookup throws.
			c.close();
		}
		return result;
	}

	/**
	 * Delete sent impressions
	 */
	public void delete(String[] keys)
	{
		// The keys are bound as arguments to the placeholders that whereKeys builds, one for each
		// key.
		database.delete(TABLE_IMPRESSION, whereKeys(keys), keys);
	}

	/**
	 * Keep impressions whose send failed, marked as old
	 */
	public void markForRetry(String[] keys)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATE, STATE_OLD);
		// Only the state column changes, and the rows stay, so the next getImpressions returns
		// them again, now read as not new.
		database.update(TABLE_IMPRESSION, values, whereKeys(keys), keys);
	}

	/**
	 * Drop impressions that won't be sent
	 */
	public void discard(String[] keys)
	{
		delete(keys);
	}

	private static String whereKeys(String[] keys)
	{
		// Builds one placeholder for each key. Example: keys {"4","7","9"} give "<key column> IN
		// (?,?,?)".
		StringBuilder where = new StringBuilder(COLUMN_MOMENT_ID + " IN (");
		for (int i = 0; i < keys.length; i++)
		{
			where.append(i == 0 ? "?" : ",?");
		}
		return where.append(")").toString();
	}

	/*
	 * STATS STORAGE
	 */

	@Override
	public DisplayStats getModuleStats(String moduleId)
	{
		return readStats(TABLE_MOMENT_UI_DISPLAY, moduleId);
	}

	@Override
	public DisplayStats getTypeStats(ModuleType type)
	{
		return readStats(TABLE_MOMENT_DISPLAY, type.toString());
	}

	@Override
	public DisplayStats getPlacementStats(String placement, AdType type)
	{
		// The placement and the ad type combine into one key. savePlacementStats builds the same
		// key, so reads and writes meet on the same row.
		return readStats(TABLE_PLACEMENT_FORMAT_DISPLAY, ActionDispatcher.makeKey(placement, type));
	}

	@Override
	public void saveModuleStats(Module module, DisplayStats stats)
	{
		writeStats(TABLE_MOMENT_UI_DISPLAY, module.getModuleId(), stats);
	}

	@Override
	public void saveTypeStats(ModuleType type, DisplayStats stats)
	{
		writeStats(TABLE_MOMENT_DISPLAY, type.toString(), stats);
	}

	@Override
	public void savePlacementStats(DisplayStats stats, String placement, AdType type)
	{
		writeStats(TABLE_PLACEMENT_FORMAT_DISPLAY, ActionDispatcher.makeKey(placement, type), stats);
	}

	private DisplayStats readStats(String table, String id)
	{
		// Looks the row up by its id column, binding the id as an argument.
		Cursor c = database.query(table, null, COLUMN_DISPLAY_MOMENT_ID + " = ?", new String[]{id}, null, null, null);
		try
		{
			if (!c.moveToFirst())
			{
				// No row gives null, as the StatsStorage contract says.
				return null;
			}
			// Only the first matching row is used. The dates come back from the epoch milliseconds
			// that writeStats stores.
			return new DisplayStats(id,
					c.getInt(c.getColumnIndexOrThrow(COLUMN_GLOBAL_COUNT)),
					c.getInt(c.getColumnIndexOrThrow(COLUMN_DAILY_COUNT)),
					new Date(c.getLong(c.getColumnIndexOrThrow(COLUMN_FIRST_DISPLAY_DATE))),
					new Date(c.getLong(c.getColumnIndexOrThrow(COLUMN_LAST_DISPLAY_DATE))));
		}
		finally
		{
			c.close();
		}
	}

	private void writeStats(String table, String id, DisplayStats stats)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_DISPLAY_MOMENT_ID, id);
		values.put(COLUMN_GLOBAL_COUNT, stats.getTotalCount());
		values.put(COLUMN_DAILY_COUNT, stats.getDailyCount());
		// Both display dates must be non-null, and they are stored as epoch milliseconds.
		values.put(COLUMN_FIRST_DISPLAY_DATE, stats.getFirstDisplayDate().getTime());
		values.put(COLUMN_LAST_DISPLAY_DATE, stats.getLastDisplayDate().getTime());
		// If the new row clashes with a unique or primary key, CONFLICT_REPLACE drops the existing
		// row and the insert goes through, so saving the same id again overwrites its counters.
		database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
