/*
 * Opens the SQLite database "GB.db" at schema version 68 and owns its one table, reports, keyed by
 * session plus counter, with a date column filled at insert time. Any version change drops the
 * table and recreates it empty, so stored rows do not survive an upgrade. SQL failures in either
 * step are logged, not thrown.
 */
package app.reports;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import logging.Logger;
import logging.LoggerFactory;

public class ReportDbHelper extends SQLiteOpenHelper {

	public static final Logger log = LoggerFactory.getLogger(ReportDbHelper.class);

	public ReportDbHelper(Context context) {
		super(context, "GB.db", null, 68);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String tableCreate = "CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )";
		try {
			log.log('d', "On create database %s with create statement %s", "GB.db", tableCreate);
			db.execSQL(tableCreate);
		} catch (SQLException e) {
			log.logException('e', "Invalid sql statement", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {

			log.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
			db.execSQL("DROP TABLE IF EXISTS reports");
			onCreate(db);

		} catch (SQLException e) {
			log.logException('e', "Invalid sql statement", e);
		}
	}
}
