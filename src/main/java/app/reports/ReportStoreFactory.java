/*
 * Persists events into the reports table and reads them back as events; the factory builds the
 * store with a configured cap on stored rows, which defaults to 500. On write, each event's
 * attributes are saved as JSON text, while its description and snapshot bytes are encrypted with
 * the storage encryptor unless the event is already encrypted. On read, rows are rebuilt as events
 * flagged encrypted, so writing them again stores their bytes unchanged. Every store operation
 * opens the database through the helper and closes it before returning, so cursors are fully read
 * inside the same try block.
 */
package app.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import app.config.Config;
import app.config.EncryptedConfiguration;
import app.config.SessionConfigManager;
import app.event.Event;
import app.event.EventImpl;
import app.event.VisualPayload;
import app.events.EventKind;
import app.locale.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import crypto.CryptoException;
import app.errors.HookException;

import org.json.JSONException;

import logging.Logger;
import logging.LoggerFactory;

public class ReportStoreFactory {

	public final Context context;
	public final int maxBackupEvents;
	public final EncryptedConfiguration storageProvider;

	public ReportStoreFactory(Context context) {
		this(context, SessionConfigManager.getConfig());
	}

	public ReportStoreFactory(final Context context, Config config){
		this(context, EncryptedConfiguration.fromConfig(config), config);
	}

	public ReportStoreFactory(final Context context, EncryptedConfiguration storage, final Config config) {
		this.context = context;
		// The configured value is cast to Integer, so a setting of any other type fails here with
		// a ClassCastException.
		this.maxBackupEvents = (Integer) config.getOrDefault("maxBackupEvents", 500);
		storageProvider = storage;
	}

	public ReportStore createStore() {

		// Each call builds a new helper and store; they share only the storage provider and the
		// cap.
		return new SqliteReportStore(new ReportDbHelper(context), storageProvider, maxBackupEvents);

	}

	/**
	 * Sqlite DB implementation of ReportStore.
	 * Responsible on persisting and retrieve items backup from sqlite database.
	 */
	public static class SqliteReportStore implements ReportStore {

		public final SQLiteOpenHelper dbHelper;
		public static final Logger log = LoggerFactory.getLogger(SqliteReportStore.class);
		public final int maxEvents;
		public final EncryptedConfiguration storage;

		public SqliteReportStore(final SQLiteOpenHelper dbHelper, EncryptedConfiguration storage, final int maxEvents) {

			this.dbHelper = dbHelper;
			this.storage = storage;
			this.maxEvents = maxEvents;
		}

		@Override
		public Collection getBySession(String session) {
			// Integer.MAX_VALUE is the "no limit" marker that queryBySession turns into a query
			// with no LIMIT clause.
			return queryBySession(session, Integer.MAX_VALUE);
		}

		@Override
		public int write(Collection events) {
			// The written ids go into a throwaway set, so callers of this overload learn only the
			// count.
			return write(events, new HashSet<>());
		}

		@Override
		public Collection queryBySession(String session, int limit) {

			log.log('d', "On getBySession for session : %s, limit : %d", session, limit);

			Collection result = null;
			Cursor cursor = null;
			try {
				// Rows come back ordered by counter, so a limit of 5 keeps the five lowest
				// counters of the session. The result is null, not empty, when nothing matches or
				// the query throws.
				cursor = readableDb().query(true, "reports",
						new String[]{"session", "counter",
								"metadata", "attrs", "snapshot"},
						"session=?", new String[]{session}, null, null,
						"counter", limit == Integer.MAX_VALUE ? null : String.valueOf(limit));

				result = readEvents(cursor);
			} catch (SQLException e) {
				log.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), session);
			} finally {
				// readEvents has already read and closed the cursor by the time the database is
				// closed here.
				closeDb();
			}

			return result;
		}

		@Override
		public boolean clearAll() {
			try {
				// Removes every row of every session; any SQLException is reported only as false.
				writableDb().execSQL("DELETE FROM reports");
				return true;
			} catch (SQLException e) {
				return false;
			} finally {
				closeDb();
			}
		}

		@Override
		public boolean deleteSession(String session) {
			boolean result = true;
			try {
				// Matching zero rows still returns true; only an exception gives false.
				int numRows = writableDb().delete("reports",
						"session=?", new String[]{session});
				log.log('d', "Session %s delete from database. %d hits were deleted successfully", session, numRows);
			} catch (SQLException e) {
				log.log('e', "exception %s while deleting session %s from database", e.getMessage(), session);
				result = false;
			} finally {
				closeDb();
			}

			return result;
		}

		@Override
		public Iterable getBySessionAndIds(String session, List ids) {

			log.log('d', "On getBySession for session %s", session);

			Collection result = null;
			// An empty list is rejected because placeholders would still emit one "?" with no
			// matching argument.
			if (ids.isEmpty()) throw new IllegalArgumentException("Expecting ids");

			Cursor cursor = null;

			try {
				cursor = readableDb().query(true, "reports",
						new String[]{"session", "counter",
								"metadata", "attrs", "snapshot"},
						"session=? AND counter IN (" + placeholders(ids) + ")",
						sessionArgs(session, ids), null, null, "counter", null);

				result = readEvents(cursor);
			} catch (SQLException e) {
				log.log('e', "Exception %s when trying to query db using session %s", e.getMessage(), session);
			} finally {
				closeDb();
			}

			return result;
		}

		@Override
		public boolean isEmpty() {
			// countEvents returns -1 when the count query fails, so a failed count also reads as
			// empty.
			return countEvents() <= 0;
		}

		@Override
		public int write(Collection events, Collection writtenIds) {

			// Cleared first, so afterwards it holds only the event numbers inserted by this call.
			writtenIds.clear();

			long currentTimeMillis = System.currentTimeMillis();

			int entries = (int) countEvents();

			if (events.size() + entries > maxEvents) {
				// Twice the overflow is removed to leave headroom: with maxEvents 500, 495 stored
				// rows and 10 new events, (495 + 10 - 500) * 2 = 10 oldest rows are targeted.
				int numToDelete = ((entries + events.size() - maxEvents) * 2);
				log.log('w', "db exceed max size, deleting %d old entries", numToDelete);
				// Whole date groups are deleted at once, so more rows than asked can go, or fewer
				// when the table runs out.
				int deleted = deleteOldest(numToDelete);
				if (deleted < numToDelete)
					log.log('w', "only %d out of the required %d were deleted", deleted, numToDelete);
			}

			Iterator iterator = events.iterator();

			int i = 0;

			// One writable handle serves the whole loop and is closed once in the finally block.
			SQLiteDatabase writableDb = writableDb();
			try {
				while (iterator.hasNext()) {

					Event event = (Event) iterator.next();

					try {
						boolean isEncrypted = event.isEncrypted();
						Map attributes = new HashMap();
						attributes.put("event", event.getEventType().getCode());

						// The first element of the pair is the key id recorded in attrs for plain
						// events; the second is the Encryptor applied to their metadata and
						// snapshot.
						Pair encryption = storage.getPayloadPair();

						// Already encrypted events keep their own storage key, since their bytes
						// were not produced with the current pair.
						Object keyId = isEncrypted ? event.getStorageKey() : encryption.first;
						attributes.put("storage", keyId);

						if (!TextUtils.isEmpty(event.getCorrelationId())) {
							attributes.put("correlation_uuid", event.getCorrelationId());
						}

						if (!TextUtils.isEmpty(event.getEncryption()))
							attributes.put("group_key", event.getEncryption());

						if (!TextUtils.isEmpty(event.getIntegrationId()))
							attributes.put("integration_id", event.getIntegrationId());

						attributes.put("num_events_in_batch", event.getBatchCount());
						// Only the first two send states are stored, as first_host and
						// second_host; null or empty arrays store neither.
						int[] sendStates = event.getSendStates();
						if (sendStates != null) {
							if (sendStates.length > 0) {
								attributes.put("first_host", sendStates[0]);
							}

							if (sendStates.length > 1) {
								attributes.put("second_host", sendStates[1]);
							}
						}

						ContentValues cv = new ContentValues();
						cv.put("session", event.getSessionId());
						// Encrypted events supply their stored payload as is; plain events have
						// their description encrypted here.
						byte[] metadata = isEncrypted ? event.getMetadataPayload() : storage.encrypt(event.getDesc(), (Encryptor) encryption.second);
						cv.put("metadata", metadata);
						cv.put("counter", event.getEventNumber());

						VisualPayload snapshot = event.getVisualPayload();
						// The snapshot buffer is trimmed to its real size before it is encrypted
						// and stored.
						byte[] bytes = (snapshot != null) ? toByteArray(snapshot) : null;
						if (bytes != null) {
							// verify payload was not encrypted yet before encrypting it
							bytes = isEncrypted ? bytes : storage.encrypt(bytes, (Encryptor) encryption.second);
						}
						cv.put("snapshot", bytes);
						cv.put("attrs", JsonUtils.toJsonString(attributes, Collections.emptyList()));

						// insertOrThrow raises SQLException on failure, such as a duplicate
						// (session, counter) key; the outer catch then ends the whole loop and the
						// count so far is returned.
						long rowId = writableDb.insertOrThrow("reports", null, cv);

						if (rowId == -1L) {
							log.log('e', "Failed inserting event %s to database", event);
							return i;
						}

						// Only inserted rows are counted and recorded; a CryptoException skips
						// just that event, which never reaches writtenIds.
						writtenIds.add(event.getEventNumber());
						++i;
					} catch (CryptoException e) {
						log.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
					}
				}
			} catch (SQLException e) {
				log.log('e', "exception %s when writing entry number %d", e.getMessage(), i);
			} finally {
				closeDb();
			}

			log.log('d', "%d entries were entered to the database which took %d milliseconds", i, System.currentTimeMillis() - currentTimeMillis);

			return i;
		}

		@Override
		public boolean deleteEvents(Iterable events) {
			// Event numbers are grouped by session so that each session needs a single DELETE with
			// an IN list.
			Map eventMap = new HashMap();
			Iterator iterator = events.iterator();

			String session;

			while (iterator.hasNext()) {
				Event entry = (Event) iterator.next();
				session = entry.getSessionId();
				List sessionEvents = (List) eventMap.get(session);

				if (sessionEvents == null) {
					sessionEvents = new ArrayList();
					eventMap.put(session, sessionEvents);
				}

				((List) sessionEvents).add(entry.getEventNumber());
			}

			boolean result = true;
			iterator = eventMap.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry entry = (Map.Entry) iterator.next();
				session = (String) entry.getKey();
				List eventNumbers = (List) entry.getValue();

				try {
					int affected = writableDb().delete(
							"reports",
							"session=? AND counter IN ("
									+ placeholders(eventNumbers)
									+ ")",
							sessionArgs(session, eventNumbers)
					);

					// result turns false if any session's delete matches no rows or throws, while
					// the remaining sessions are still processed.
					if (affected < 1) result = false;

					log.log('d', "successfully deleted events: %s", events);
				} catch (SQLException e) {
					log.logException('e', "exception %s while deleting event %s from database", e, entry);
					result = false;
				}
			}

			// The database is closed once, after all per-session deletes.
			closeDb();
			return result;
		}

		public final int deleteOldest(int numEvents) {
			Cursor cursor = null;
			int numDeleted = 0;
			try {

				SQLiteDatabase db = writableDb();
				// Distinct dates come back ascending, oldest first, and rows that share a
				// timestamp are deleted together.
				cursor = db.query(true, "reports", new String[]{"date"},
						null, null, null, null, "date", null);

				if (cursor != null) {

					log.log('d', "database contain %d different dates", cursor.getCount());
					if (cursor.moveToFirst()) {
						do {
							String date = cursor.getString(cursor.getColumnIndex("date"));
							log.log('d', "Deleting entries with date %s", date);
							// Asking for 10 when the oldest date holds 8 rows and the next holds 5
							// deletes 8, then 5, then stops at 13.
							numDeleted += db.delete("reports", "date=?", new String[]{date});
						} while (numEvents > numDeleted && cursor.moveToNext());
					}
					// closeCursor runs again in finally; its isClosed check makes the second call
					// a no-op.
					closeCursor(cursor);
					log.log('d', "%d entries were requested to be deleted from db, %d where deleted", numEvents, numDeleted);
				}

			} catch (SQLException e) {
				log.log('e', "exception %s while deleting %d values from the database", e.getMessage(), numEvents);
			} finally {
				closeCursor(cursor);
				closeDb();
			}

			return numDeleted;
		}

		@Override
		public Iterable getAllSessions() {
			Collection result = new ArrayList();
			Cursor cursor = null;
			try {
				// Distinct session values, sorted; the list is empty, not null, when the table is
				// empty or the query fails.
				cursor = readableDb().query(true, "reports",
						new String[]{"session"}, null, null, null, null, "session", null);

				if (cursor != null) {
					log.log('d', "database contain %d different sessions", cursor.getCount());
					if (cursor.moveToFirst()) {
						do {
							result.add(cursor.getString(cursor.getColumnIndex("session")));
						} while (cursor.moveToNext());
					}
					closeCursor(cursor);
				}

			} catch (SQLException e) {
				log.log('e', "Exception %s when trying to query db to get all sessions", e.getMessage());
			} finally {
				closeDb();
			}
			return result;
		}

		public final long countEvents() {
			// -1 marks a failed count; write adds it to the batch size as if it were a stored row
			// count.
			long count = -1;

			try {
				count = DatabaseUtils.queryNumEntries(readableDb(), "reports");
			} catch (SQLException e) {
				log.log('e', "exception %s when querying size of database", e.getMessage());
			} finally {
				closeDb();
			}

			return count;
		}

		/**
		 * Closing the helper after each operation means the next readableDb or writableDb call
		 * opens the database again.
		 */
		public final void closeDb() {

			if (dbHelper != null) {
				dbHelper.close();
			}
		}

		public final void closeCursor(Cursor cursor) {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		public final SQLiteDatabase readableDb() {
			return dbHelper.getReadableDatabase();
		}

		public final SQLiteDatabase writableDb() {
			return dbHelper.getWritableDatabase();
		}

		public final byte[] toByteArray(VisualPayload snapshot) {
			// A 1024-byte buffer holding 700 payload bytes yields a new 700-byte copy; a buffer
			// that already matches the size is returned without copying.
			if (snapshot == null) return null;
			byte[] bytes = snapshot.getPayload();
			// trim the buffer to the payload's size
			if (bytes.length == snapshot.getSize()) {
				return bytes;
			} else {
				byte[] result = new byte[snapshot.getSize()];
				System.arraycopy(bytes, 0, result, 0, snapshot.getSize());
				return result;
			}
		}

		/**
		 * Format collection of "?" - used for prepared statements.
		 *
		 * @param collection - the collection
		 * @return String format of the collection
		 */
		public final String placeholders(List collection) {
			// Three items give "? ,? ,?"; zero or one item gives a single "?", so callers need at
			// least one argument.
			StringBuilder builder = new StringBuilder();
			int len = collection.size();
			for (int i = 0; i < len - 1; i++) {
				builder.append("?").append(" ,");
			}
			builder.append("?");
			return builder.toString();
		}

		public final Collection readEvents(Cursor cursor) {

			// A null or empty cursor gives null rather than an empty list, and the query methods
			// pass that straight back.
			if (cursor == null || cursor.getCount() == 0) {
				log.log('d', "No result returned from query");
				closeCursor(cursor);
				return null;
			}

			ArrayList result = new ArrayList();

			long currentTimeMillis = System.currentTimeMillis();

			if (cursor.moveToFirst()) {
				do {
					try {
						String session = cursor.getString(cursor.getColumnIndex("session"));
						byte[] metadata = cursor.getBlob(cursor.getColumnIndex("metadata"));
						int counter = cursor.getInt(cursor.getColumnIndex("counter"));
						byte[] snapshotData = cursor.getBlob(cursor.getColumnIndex("snapshot"));
						// The stored bytes were trimmed before writing, so the blob length serves
						// as the payload size.
						VisualPayload snapshot = snapshotData != null ? new VisualPayload(snapshotData, snapshotData.length) : null;
						String attributes = cursor.getString(cursor.getColumnIndex("attrs"));

						Map toJsonMap = JsonUtils.parseJsonToMap(attributes);

						EventKind type = EventKind.fromCode((Integer) toJsonMap.get("event"));
						String keyId = (String) toJsonMap.get("storage");
						String integrationId = (String) toJsonMap.get("integration_id");

						// Rows are always flagged encrypted, so a rewrite stores their metadata
						// and snapshot bytes as they are instead of encrypting them again.
						boolean isEncrypted = true;

						int batchCount = 0;
						if (toJsonMap.containsKey("num_events_in_batch")) {
							batchCount = ((Integer) toJsonMap.get("num_events_in_batch")).intValue();
						}

						// a missing first host is stored as -1
						int firstHost = -1;
						int[] sendStates = null;
						if (toJsonMap.get("first_host") != null) {
							firstHost = (Integer) toJsonMap.get("first_host");
							sendStates = new int[] {firstHost};
						}

						if (toJsonMap.get("second_host") != null) {
							sendStates = new int[] {firstHost, (Integer) toJsonMap.get("second_host")};
						}

						String correlationId = (String) toJsonMap.get("correlation_uuid");
						String groupKey = (String) toJsonMap.get("group_key");

						result.add(new EventImpl(
								session, type, metadata, snapshot, counter, keyId,
								correlationId, groupKey, batchCount, integrationId, isEncrypted, sendStates));

					} catch (JSONException | HookException e) {
						// Only JSON and hook failures drop a row; the loop then moves on to the
						// next row.
						log.logException('e', "Failed reading event attribute of persisted event error %s. this item will be lost.",
								e, e.getMessage());
					}
				} while (cursor.moveToNext());
			}

			log.log('d', "%d entries were fetched from the database which took %d milliseconds",
					cursor.getCount(), System.currentTimeMillis() - currentTimeMillis);

			closeCursor(cursor);
			return result;
		}

		public final String[] sessionArgs(String session, Collection counters) {
			// The session fills slot 0 and each counter, which must be an Integer, follows as a
			// string: session "s" with [4, 7] gives {"s", "4", "7"}, matching the order of
			// "session=? AND counter IN (? ,?)".
			String[] stringArray = new String[counters.size() + 1];
			stringArray[0] = session;
			int len = 1;
			for (Object i : counters) {
				stringArray[len] = ((Integer) i).toString();
				++len;
			}
			return stringArray;
		}
	}
}
