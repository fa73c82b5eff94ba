/*
 * Wraps one SQLite database behind a lazily created singleton. It offers typed reads, full
 * replaces, upserts, updates and deletes for the beacon, classroom, campus, lesson history, notice
 * category, notice, notice icon, link menu, lesson info, clicker, beacon detection and table_date
 * tables. Every public data method has the same shape: it builds a Callable for reads, or a
 * Runnable wrapped in a Thread object for writes, submits it to a fresh single-thread executor,
 * and blocks the caller for at most WAIT_SECOND seconds on the Future. Inside each task the shared
 * db field is reassigned by openDB or readDB before use, and writes commit only if
 * setTransactionSuccessful is reached. Failures and timeouts are printed and become null, false,
 * an empty list, an empty string, zero or nothing, depending on the method. Where clauses come
 * from createWhereSql and createWhereArray, and the nested DBHelper creates every table, index and
 * seed row on first open.
 */
package jp.belnonex.campuseme.tokoha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;
import jp.belnonex.campuseme.tokoha.Model.BeaconModel;
import jp.belnonex.campuseme.tokoha.Model.CampusModel;
import jp.belnonex.campuseme.tokoha.Model.ClassroomModel;
import jp.belnonex.campuseme.tokoha.Model.ClickerModel;
import jp.belnonex.campuseme.tokoha.Model.LessonActionDetailModel;
import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModel;
import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.LessonInfoModel;
import jp.belnonex.campuseme.tokoha.Model.LinkMenuModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeCategoryModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeIconModel;
import jp.belnonex.campuseme.tokoha.Model.NoticeModel;
import jp.belnonex.campuseme.tokoha.Model.TableDateModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * データアクセス用クラス<br>
 * <br>
 * 
 */
public class DBAdapter {
	// データベースの名前
	private static final String DB_NAME = "tokoha.db";
	// データベースのバージョン
	private static final int DB_VERSION = 1;
	//打ち切り時間
	private static final int WAIT_SECOND = 10;
	// SQLiteDatabase
	private SQLiteDatabase db = null;
	// DBHelper
	private DBHelper dbHelper = null;
	//自分自身のインスタンス
	private static DBAdapter dbAdapter = null;
	// コンストラクタ
	private DBAdapter(Context context) {
		// Only the helper is built here. The database file is not opened until a task calls openDB
		// or readDB; at that point SQLiteOpenHelper runs DBHelper.onCreate if tokoha.db does not
		// exist yet.
		this.dbHelper = new DBHelper(context);
	}

	/**
	 * クラスインスタンス取得<br>
	 * <br>
	 * 
	 * @return インスタンス
	 */
	public synchronized static DBAdapter getInstance() {
		// Lazy creation under the class lock, so concurrent first calls still produce exactly one
		// adapter and one helper. The application context is passed, and it lives as long as the
		// process rather than as long as one screen.
		if (dbAdapter == null) {
			ObiconApplication application = ObiconApplication.getInstance();
			dbAdapter = new DBAdapter(application.getApplicationContext());
		}
		return dbAdapter;
	}
	
	// DBのオープン書き込み可能
	private void openDB() {
		// Assigns the shared db field, which every task and the inner helpers
		// updateTableDateInner, insNotice and insLessonInfoAndClicker then use. SQLiteOpenHelper
		// hands back its cached connection when one is already open and writable.
		this.db = this.dbHelper.getWritableDatabase();
	}

	// DBのオープン読み込みのみ
	private void readDB() {
		// Also assigns the shared db field. The readable database is normally the same connection
		// as the writable one, unless something such as a full disk forces a read-only open.
		this.db = this.dbHelper.getReadableDatabase();
	}

	/**
	 * table_date検索<br>
	 * <br>
	 * 
	 * @param whereColumn WHERE句
	 * @param whereValueList WHERE句の値
	 *        <li>TABLE_NAME</li>/<li>UPDATE_DATE</li>
	 * @return テーブル情報。失敗時はnull
	 */
	public ArrayList<TableDateModel> getTableDate(final String whereColumn, final ArrayList<String> whereValueList) {
		// whereColumn is a raw selection string used as is, unlike the list-taking queries below.
		// With a null whereColumn and a null whereValueList, every table_date row is returned.
		Callable<ArrayList<TableDateModel>> task = new Callable<ArrayList<TableDateModel>>() {
			@Override
			public ArrayList<TableDateModel> call() {
				// WHERE句の条件値
				String[] columnValue = createWhereArray(whereValueList);
				// DB読み込み
				readDB();

				// Null columns select all, so index 0 is table_name and index 1 is update_date, in
				// CREATE TABLE order.
				Cursor cursor = db.query("table_date", null, whereColumn, columnValue, null, null, null);

				ArrayList<TableDateModel> tableDateList = new ArrayList<TableDateModel>();
				// An empty result gives an empty list, not null. Null is left for failure or
				// timeout, which lets callers tell "no rows" from "query did not finish".
				if (cursor.getCount() == 0) {
					cursor.close();
					return tableDateList;
				}

				while (cursor.moveToNext()) {
					tableDateList.add(new TableDateModel(cursor.getString(0), cursor.getString(1)));
				}
				cursor.close();
				return tableDateList;
			}
		};

		// A new executor is made for each call. get blocks the caller for up to WAIT_SECOND (10)
		// seconds. A timeout, an interruption or an exception inside call lands in the catch and
		// leaves tableDate null.
		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<TableDateModel> tableDate = null;
		try {
			tableDate = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// shutdownNow only requests interruption. After a timeout the task may still be
			// working on db when this method has already returned null.
			service.shutdownNow();

		}
		return tableDate;

	}

	/**
	 * table_data更新<br>
	 * 前提条件:テーブルが存在すること。<br>
	 * 
	 * @param tableName 更新対象のテーブル名(TABLE_NAME)
	 * @param date 更新日時
	 */
	public void updateTableDate(final String tableName, final String date) {
		// The Thread object serves only as a Runnable. submit calls its run method on the executor
		// thread, and the Thread itself is never started.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				
				try {
					ContentValues values = new ContentValues();
					values.put("update_date", date);

					// WHERE句の条件カラム
					ArrayList<String> columns = new ArrayList<String>();
					// LIKE compares the name case-insensitively for ASCII letters and treats % and
					// _ in tableName as wildcards. Only rows seeded in onCreate exist, so an
					// unknown name updates nothing and the transaction still commits.
					columns.add("TABLE_NAME like ?");

					String whereClause = createWhereSql(columns, true);
					//テーブル名が一致するテーブル
					String[] whereArgs = {tableName};
					//テーブルを更新
					db.update("table_date", values, whereClause, whereArgs);
					// Reached only if update did not throw. endTransaction then commits; if this
					// line was skipped, endTransaction rolls back.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					// The error is printed and not rethrown, so the Future completes normally and
					// the caller cannot tell a failed update from a successful one.
					e.printStackTrace();
				} finally {
					db.endTransaction();

				}

			}
		});

		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			// get returns null for a Runnable, and that value is ignored. The method gives no
			// result on success, failure or timeout.
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();

		}
	}

	/**
	 * table_data更新<br>
	 * 前提条件:テーブルが存在すること。<br>
	 * 呼び出し元でのトランザクションを行うこと。<br>
	 * @param tableName 更新対象のテーブル名(TABLE_NAME)
	 * @param date 更新日時
	 * @exception SQLiteException
	 *            SQLの実行に失敗
	 */
	public void updateTableDateInner(String tableName, String date) throws SQLiteException{
		// Uses whatever db the caller already opened and neither begins nor ends a transaction, so
		// it joins the caller's transaction. insNoticeAndTableDate calls it right after insNotice,
		// so the notices and the date commit or roll back together.
		try{
			ContentValues values = new ContentValues();
			values.put("update_date", date);
			// WHERE句の条件カラム
			ArrayList<String> columns = new ArrayList<String>();
			columns.add("TABLE_NAME like ?");
			String whereClause = createWhereSql(columns, true);
			//テーブル名が一致するテーブル
			String[] whereArgs = {tableName};
			//テーブルを更新
			db.update("table_date", values, whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
			// Rethrown after printing, so the enclosing transaction skips setTransactionSuccessful
			// and rolls back.
			throw e;
		}
	}

	/**
	 * beaconテーブル削除挿入<br>
	 * 
	 * @param beaconList ビーコン情報
	 *        <li>ID / <li>UUID / <li>MAJOR /<li> MINOR / <li>MEASURED_POWER / <li>DELETE_FLG
	 * @return 成功時true
	 */
	public boolean delInsBeacon(final ArrayList<BeaconModel> beaconList) {
		// Applies a delta, not a full replace. Entries whose delete flag is 1 are deleted by id,
		// all others are inserted or replaced by primary key id, and stored rows absent from the
		// list stay untouched.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					//最新のビーコンデータを取り込み
					for(BeaconModel beacon:beaconList){
						//削除フラグが立っているものは削除、それ以外は挿入または置換
						if(String.valueOf(beacon.getDeleteFlg()).equals("1")){
							ArrayList<String> columns = new ArrayList<String>();
							columns.add("ID = ?");
							// dbAdapter is the singleton itself, so this is the same
							// createWhereSql as elsewhere. A single entry yields the clause "ID =
							// ?" with the id as its only argument.
							String clause = dbAdapter.createWhereSql(columns, true);
							String id = String.valueOf(beacon.getId());
							ArrayList<String> columnValue = new ArrayList<String>();
							columnValue.add(id);
							String[] whereArgs = createWhereArray(columnValue);
							db.delete("beacon", clause, whereArgs);
						}else{
							ContentValues values = new ContentValues();
							values.put("id", beacon.getId());
							values.put("uuid", beacon.getUuid());
							values.put("major", beacon.getMajor());
							values.put("minor", beacon.getMinor());
							values.put("measured_power", beacon.getMeasuredPower());
							values.put("delete_flg", beacon.getDeleteFlg());
							// CONFLICT_REPLACE deletes an existing row with the same id before
							// inserting. The incoming values therefore fully replace the old ones,
							// and a new id simply adds a row.
							db.insertWithOnConflict("beacon", null, values, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
					//ビーコンデータが0件になる場合はロールバック
					if(DatabaseUtils.queryNumEntries(db, "beacon", null, null) == 0){
						// Example: the table holds only beacon 5 and the list marks 5 for
						// deletion. The count becomes 0, this throw skips
						// setTransactionSuccessful, endTransaction rolls back so beacon 5 is kept,
						// and the caller gets false.
						throw new RuntimeException();
					}else{
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrowing makes the Future fail. get reports this as an ExecutionException,
					// which the outer catch turns into false.
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});

		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			// true means the task finished within the timeout without throwing. After a timeout
			// the result is false even if the transaction later commits on the worker thread.
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}

		return result;
	}

	/**
	 * ビーコンテーブル検索<br>
	 * 
	 * @param whereColumnList WHERE句のカラム
	 * @param whereValueList WHERE句の値
	 *        <li>ID</li> / <li>UUID</li>/ <li>MAJOR</li> / <li>MINOR</li>/ <li>MEASURED_POWER</li> / <li>DELETE_FLG</li>
	 * @return ビーコン情報。失敗時はnull
	 */
	public ArrayList<BeaconModel> getBeacon(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Same executor shape as getTableDate: the result is null on failure or timeout and an
		// empty list when nothing matches.
		Callable<ArrayList<BeaconModel>> task = new Callable<ArrayList<BeaconModel>>() {
			@Override
			public ArrayList<BeaconModel> call() throws Exception {

				// A null or empty column list yields a null clause, which selects every row. The
				// values in whereValueList must line up, in order, with the ? placeholders of the
				// columns.
				String whereClause = dbAdapter.createWhereSql(whereColumnList, true);
				String[] columnValue = createWhereArray(whereValueList);
				// DB読み込み
				readDB();

				Cursor cursor = db.query("beacon", null, whereClause, columnValue, null, null, null);

				ArrayList<BeaconModel> beaconList = new ArrayList<BeaconModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return beaconList;
				}

				while (cursor.moveToNext()) {
					// Indices follow CREATE TABLE beacon order: id, uuid, major, minor,
					// measured_power, delete_flg. Adding or reordering columns in the schema
					// shifts these reads.
					BeaconModel beacon = new BeaconModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
							cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
					beaconList.add(beacon);
				}
				cursor.close();
				return beaconList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<BeaconModel> beaconList = null;
		try {
			beaconList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}

		return beaconList;
	}

	/**
	 * ビーコンテーブル検索<br>
	 * 
	 * @param columns 検索を行うカラム名
	 * @return 結果。失敗時はnull
	 */
	public ArrayList<String> getBeaconDistinctStr(final String[] columns) {
		// DISTINCT applies to all requested columns together, but only column 0 is read. With two
		// columns, for example uuid and major, the same uuid appears once per distinct pair.
		Callable<ArrayList<String>> task = new Callable<ArrayList<String>>() {
			@Override
			public ArrayList<String> call() throws Exception {

				// DB読み込み
				readDB();

				// No selection is given, so the distinct values come from every beacon row,
				// including rows whose delete_flg is not 0.
				Cursor cursor = db.query(true, "beacon", columns, null, null, null, null, null, null);

				ArrayList<String> resultList = new ArrayList<String>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return resultList;
				}

				while (cursor.moveToNext()) {
					resultList.add(cursor.getString(0));
				}
				cursor.close();
				return resultList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<String> resultList = null;
		try {
			resultList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return resultList;
	}

	/**
	 * 教室テーブル削除挿入<br>
	 * 
	 * @param classroomList 教室情報
	 * @return 成功時true
	 */
	public boolean delInsClassroom(final ArrayList<ClassroomModel> classroomList) {
		// Full replace: all classroom rows are deleted and the list is inserted in one
		// transaction. A failure anywhere rolls back to the old rows, and a commit never leaves a
		// half-filled table.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					//既存の教室データを削除
					db.delete("classroom", null, null);

					// A positional insert without column names relies on the four columns of
					// CREATE TABLE classroom, in order: beacon_id, campus_name, building_name,
					// classroom_name. One compiled statement is reused, and each round of binds
					// overwrites the previous row's values.
					st = db.compileStatement("INSERT INTO classroom VALUES (?,?,?,?)");

					//渡された教室データのリストの要素分だけループ
					for (ClassroomModel classroom : classroomList) {
						st.bindLong(1, classroom.getBeaconId());
						st.bindString(2, classroom.getCampusName());
						st.bindString(3, classroom.getBuildingName());
						st.bindString(4, classroom.getClassroomName());
						// A duplicate beacon_id in the list violates the primary key. The insert
						// throws, and the whole replace, including the delete, rolls back.
						st.executeInsert();
					}
					// Also reached for an empty list. In that case the commit leaves classroom
					// empty and the method returns true.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					// Closed before endTransaction, whether or not the loop finished.
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});
		
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		
		return result;
	}

	/**
	 * 教室情報取得<br>
	 * 
	 * @param whereColumnList WHERE句のカラム
	 * @param whereValueList WHERE句の値
	 * @return 教室情報を格納したlistを返す。失敗時はnull
	 */
	public ArrayList<ClassroomModel> getClassroom(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads classroom rows with AND-joined conditions. The result is null on failure or
		// timeout and empty when nothing matches.
		Callable<ArrayList<ClassroomModel>> task = new Callable<ArrayList<ClassroomModel>>() {
			@Override
			public ArrayList<ClassroomModel> call() throws Exception {

				//WHERE句の文を作成
				String whereClause = dbAdapter.createWhereSql(whereColumnList, true);
				//WHERE句用のString配列作成
				String[] columnValue = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				Cursor cursor = db.query("classroom", null, whereClause, columnValue, null, null, null);
				ArrayList<ClassroomModel> classroomList = new ArrayList<ClassroomModel>();

				if (cursor.getCount() == 0) {
					cursor.close();
					return classroomList;
				}

				while (cursor.moveToNext()) {
					// Column order is beacon_id, campus_name, building_name, classroom_name,
					// matching the insert in delInsClassroom.
					ClassroomModel classroom = new ClassroomModel(cursor.getInt(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3));
					classroomList.add(classroom);
				}
				cursor.close();
				return classroomList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<ClassroomModel> classroomList = null;
		try {
			classroomList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return classroomList;
	}

	/**
	 * キャンパス情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList WHERE句のカラム
	 * @param whereValueList WHERE句の値
	 * @return 取得結果の情報。失敗時はnull
	 *         <li>CODE</li>/ <li>Name</li> / <li>SORT_NO</li> /
	 */
	public ArrayList<CampusModel> getCampus(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads campus rows with AND-joined conditions. The result is null on failure or timeout.
		Callable<ArrayList<CampusModel>> task = new Callable<ArrayList<CampusModel>>() {
			@Override
			public ArrayList<CampusModel> call() throws Exception {

				String whereClause = dbAdapter.createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				// Rows come back ordered by SORT_NO, which campus declares unique, so the order is
				// fully determined.
				Cursor cursor = db.query("campus", null, whereClause, whereArgs, null, null, "SORT_NO");

				ArrayList<CampusModel> campusList = new ArrayList<CampusModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return campusList;
				}

				while (cursor.moveToNext()) {
					// Columns are code, name and sort_no, in that order.
					campusList.add(new CampusModel(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
				}
				cursor.close();
				return campusList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<CampusModel> campusList = null;
		try {
			campusList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return campusList;

	}

	/**
	 * campus情報削除挿入<br>
	 * <br>
	 * 
	 * @param campusList 登録情報
	 *        <li>CODE</li>/<li>Name</li> / <li>SORT_NO</li> /
	 * @return 成功時true
	 */
	public boolean delInsCampus(final ArrayList<CampusModel> campusList) {
		// Full replace of campus. Because code, name and sort_no are each unique, two list entries
		// sharing any of them make the insert throw, and the rollback restores the old rows.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					//既存のキャンパスデータを削除
					db.delete("campus", null, null);
					// Three placeholders for code, name and sort_no in table order. The statement
					// is reused for each entry.
					st = db.compileStatement("INSERT INTO campus VALUES (?,?,?)");

					for (CampusModel campus : campusList) {
						st.bindString(1, campus.getCode());
						st.bindString(2, campus.getName());
						st.bindLong(3, campus.getSortNo());
						st.executeInsert();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * 履歴情報削除挿入<br>
	 * <br>
	 * 
	 * @param lessonHistoryList 登録情報(複数)
	 *        <li>ID</li>/<li>ACTION_TYPE_CD</li> / <li>LESSON_ID</li>/<li>SEND_FLG</li> /
	 *        <li>ACTION_DATE</li> / <li>CAMPUS_NAME</li> / <li>BUILDING_NAME</li> /<li> CLASSROOM_NAME</li> /
	 *        <li>TEACHER_NAME</li> / <li>COURSE_NAME</li> / <li>COMMENT</li> /<li> QUESTION_NO</li> / <li>ANSWER</li> /
	 * @return 成功時true
	 */
	public boolean delInsLessonHistory(final ArrayList<LessonHistoryModel> lessonHistoryList) {
		// Replaces the whole history with the given records. Every stored row is deleted first,
		// including rows written by insertLessonHistoryFromApp, whatever their send_flg.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				// Needed only for the string resources used to format the lesson number and the
				// teacher name.
				ObiconApplication obiconApplication = ObiconApplication.getInstance();
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					db.delete("lesson_history", null, null);

					// Sixteen placeholders match the sixteen lesson_history columns. Placeholder 1
					// (id) is never bound, so it stays NULL, and SQLite assigns a new rowid to the
					// INTEGER PRIMARY KEY for each row.
					st = db.compileStatement("INSERT INTO lesson_history VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

					for (LessonHistoryModel lessonHistory : lessonHistoryList) {
						st.bindString(2, lessonHistory.getActionTypeCd());
						st.bindString(3, String.valueOf(lessonHistory.getLessonId()));
						// The send flag is fixed to 1 for every row from this list, and the error
						// flag to 0 at placeholder 16, whatever the models hold.
						st.bindLong(4, 1);
						st.bindString(5, lessonHistory.getActionDate());
						st.bindString(6, lessonHistory.getCampusName());
						st.bindString(7, lessonHistory.getBuildingName());
						st.bindString(8, lessonHistory.getClassroomName());
						st.bindString(9, lessonHistory.getCourseName());
						// Mutates the caller's model. An empty or null lesson number becomes "",
						// so bindString receives a string. A present lesson number is replaced by
						// the text built from format_lesson_number, so passing the same list again
						// formats it twice.
						if (CommonUtil.isNullOrEmpty(lessonHistory.getLessonNumber())) {
							lessonHistory.setLessonNumber("");
						} else {
							lessonHistory.setLessonNumber(CommonUtil.msgFormat(
									obiconApplication.getString(R.string.format_lesson_number),
									lessonHistory.getLessonNumber()));
						}

						st.bindString(10, lessonHistory.getLessonNumber());
						// The teacher name is rewritten in the model too, but only when present. A
						// null or empty name is bound as it stands.
						if (!CommonUtil.isNullOrEmpty(lessonHistory.getTeacherName())) {
							lessonHistory.setTeacherName(CommonUtil.msgFormat(obiconApplication.getString(R.string.format_teacher),
									lessonHistory.getTeacherName()));
						}
						st.bindString(11, lessonHistory.getTeacherName());
						st.bindString(12, lessonHistory.getComment());
						st.bindString(13, lessonHistory.getQuestionNo());
						st.bindString(14, lessonHistory.getAnswer());
						// Placeholder 15 is beacon_id. Lesson id at placeholder 3 is stored as
						// text via String.valueOf.
						st.bindLong(15, lessonHistory.getBeaconId());
						st.bindLong(16, 0);
						st.executeInsert();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});
		// Same executor shape as the other writes: false on timeout or on any exception thrown
		// from run.
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * 履歴情報挿入<br>
	 * <br>
	 * 
	 * @param lessonHistory 登録情報
	 *        <li>ID</li>/<li>ACTION_TYPE_CD</li> / <li>LESSON_ID</li>/<li>SEND_FLG</li> /
	 *        <li>ACTION_DATE</li> / <li>CAMPUS_NAME</li> / <li>BUILDING_NAME</li> /<li> CLASSROOM_NAME</li> /
	 *        <li>TEACHER_NAME</li> / <li>COURSE_NAME</li> / <li>COMMENT</li> /<li> QUESTION_NO</li> / <li>ANSWER</li> /
	 * @return 成功時true
	 */
	public boolean insertLessonHistoryFromApp(final LessonHistoryModelForApp lessonHistory) {
		// Inserts a single history row. The send and error flags come from the model, unlike
		// delInsLessonHistory, which forces 1 and 0. No formatting is applied to the lesson number
		// or the teacher name, and id is left unbound, so SQLite assigns it.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					SQLiteStatement st = db.compileStatement("INSERT INTO lesson_history VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					st.bindString(2, lessonHistory.getActionTypeCd());
					st.bindString(3, String.valueOf(lessonHistory.getLessonId()));
					st.bindLong(4, lessonHistory.getSendFlg());
					st.bindString(5, lessonHistory.getActionDate());
					st.bindString(6, lessonHistory.getCampusName());
					st.bindString(7, lessonHistory.getBuildingName());
					st.bindString(8, lessonHistory.getClassroomName());
					st.bindString(9, lessonHistory.getCourseName());
					st.bindString(10, lessonHistory.getLessonNumber());
					st.bindString(11, lessonHistory.getTeacherName());
					st.bindString(12, lessonHistory.getComment());
					st.bindString(13, lessonHistory.getQuestionNo());
					st.bindString(14, lessonHistory.getAnswer());
					st.bindLong(15, lessonHistory.getBeaconId());
					st.bindLong(16, lessonHistory.getErrorFlg());
					// executeInsert adds the row. The new rowid it returns is not kept, so callers
					// find the row again through getLessonHistory.
					st.executeInsert();
					st.close();
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});
		// Returns true only if the single insert committed within WAIT_SECOND seconds.
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * 履歴情報更新<br>
	 * 前提条件:テーブルが存在すること。<br>
	 * 
	 * @param sendFlg 送信フラグ
	 * @param errorFlg エラーフラグ
	 * @param id ID
	 */
	public void updateLessonHistory(final String sendFlg, final String errorFlg, final String id) {
		// Sets send_flg and error_flg on the row whose ID equals id. An id that matches nothing
		// still commits, with no change.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("send_flg", sendFlg);
					values.put("error_flg", errorFlg);

					// WHERE句の条件カラム
					ArrayList<String> columns = new ArrayList<String>();
					// id is bound as a string, and SQLite compares it against the integer id
					// column using the column's affinity.
					columns.add("ID = ?");

					String whereClause = createWhereSql(columns, true);
					String[] columnValue = {id};

					db.update("lesson_history", values, whereClause, columnValue);
					db.setTransactionSuccessful();

				} catch (Exception e) {
					// Errors are printed and not rethrown, so, like updateTableDate, this method
					// reports nothing to the caller.
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});

		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();

		}
	}

	/**
	 * 履歴情報取得<br>
	 * 
	 * @param whereColumnList
	 *        <li>ID</li>/<li>ACTION_TYPE_CD</li> / <li>LESSON_ID</li>/<li>SEND_FLG</li> /
	 *        <li>ACTION_DATE</li> / <li>CAMPUS_NAME</li> / <li>BUILDING_NAME</li> /<li> CLASSROOM_NAME</li> /
	 *        <li>TEACHER_NAME</li> / <li>COURSE_NAME</li> / <li>COMMENT</li> /<li> QUESTION_NO</li> / <li>ANSWER</li> /
	 * @param whereValueList
	 *        <li>ID</li>/<li>ACTION_TYPE_CD</li> / <li>LESSON_ID</li>/<li>SEND_FLG</li> /
	 *        <li>ACTION_DATE</li> / <li>CAMPUS_NAME</li> / <li>BUILDING_NAME</li> /<li> CLASSROOM_NAME</li> /
	 *        <li>TEACHER_NAME</li> / <li>COURSE_NAME</li> / <li>COMMENT</li> /<li> QUESTION_NO</li> / <li>ANSWER</li> /
	 * @return 対象情報。失敗時はnull
	 */
	public ArrayList<LessonHistoryModelForApp> getLessonHistory(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads lesson history with AND-joined conditions. The result is null on failure or
		// timeout.
		Callable<ArrayList<LessonHistoryModelForApp>> task = new Callable<ArrayList<LessonHistoryModelForApp>>() {
			@Override
			public ArrayList<LessonHistoryModelForApp> call() {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				// Newest action first. Rows with the same ACTION_DATE are ordered by
				// ACTION_TYPE_CD.
				Cursor cursor = db.query("lesson_history", null, whereClause, whereArgs, null, null,
						"ACTION_DATE DESC, ACTION_TYPE_CD");

				ArrayList<LessonHistoryModelForApp> lessonHistoryList = new ArrayList<LessonHistoryModelForApp>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return lessonHistoryList;
				}

				while (cursor.moveToNext()) {
					// Index 0 is the assigned id and index 15 is the error flag, so each model
					// carries the id that updateLessonHistory needs. Index 3 (send_flg) and index
					// 14 (beacon_id) are read as ints.
					LessonHistoryModelForApp lessonHistory = new LessonHistoryModelForApp(cursor.getInt(0), cursor.getString(1),
							cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
							cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
							cursor.getString(12), cursor.getString(13), cursor.getInt(14), cursor.getInt(15));

					lessonHistoryList.add(lessonHistory);
				}
				cursor.close();
				return lessonHistoryList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<LessonHistoryModelForApp> lessonHistoryList = null;
		try {
			lessonHistoryList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return lessonHistoryList;
	}

	/**
	 * notice_category情報削除挿入<br>
	 * <br>
	 * 
	 * @param noticeCategoryList 登録情報
	 *        <li>CODE</li>/<li>NAME</li> / <li>REQUIRED_FLG</li> / <li>RECEIVED_FLG</li> / <li>SORT_NO</li> /
	 * @return 成功時true
	 */
	public boolean delInsNoticeCategory(final ArrayList<NoticeCategoryModel> noticeCategoryList) {
		// Full replace of notice_category. Flags in the list overwrite any local values set
		// earlier through updateNoticeCategory.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					db.delete("notice_category", null, null);

					// Five placeholders in table order: code, name, required_flg, received_flg,
					// sort_no. name and sort_no are unique, so a clash rolls back the replace.
					st = db.compileStatement("INSERT INTO notice_category VALUES (?,?,?,?,?)");

					for (NoticeCategoryModel noticeCategory : noticeCategoryList) {
						st.bindLong(1, noticeCategory.getCode());
						st.bindString(2, noticeCategory.getName());
						st.bindLong(3, noticeCategory.getRequiredFlg());
						st.bindLong(4, noticeCategory.getReceivedFlg());
						st.bindLong(5, noticeCategory.getSortNo());
						st.executeInsert();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;

	}

	/**
	 * notice_category情報更新<br>
	 * 前提条件:テーブルが存在すること。<br>
	 * 
	 * @param requiredFlg 必須フラグ(空の場合は更新しない)
	 * @param receivedFlg 受信フラグ
	 * @param code 更新するコード
	 * @return 成功時true
	 */
	public boolean updateNoticeCategory(final String requiredFlg, final String receivedFlg, final String code) {
		// Updates the flags of the category whose CODE equals code inside one transaction. It
		// returns false if the update throws or the timeout passes.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					// An empty or null requiredFlg leaves required_flg untouched, while
					// received_flg is always written.
					if (!CommonUtil.isNullOrEmpty(requiredFlg)) {
						values.put("required_flg", requiredFlg);
					}
					values.put("received_flg", receivedFlg);

					// WHERE句の条件カラム
					ArrayList<String> columns = new ArrayList<String>();
					columns.add("CODE = ?");

					String whereClause = createWhereSql(columns, true);
					String[] columnValue = {code};

					// A code matching no row changes nothing, but the method still returns true.
					db.update("notice_category", values, whereClause, columnValue);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});

		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * notice_category情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>CODE</li>/<li>NAME</li> / <li>REQUIRED_FLG</li> / <li>RECEIVED_FLG</li> / <li>SORT_NO</li> /
	 * @param whereValueList
	 *        <li>CODE</li>/<li>NAME</li> / <li>REQUIRED_FLG</li> / <li>RECEIVED_FLG</li> / <li>SORT_NO</li> /
	 * @return notice_categoryの情報。失敗時はnull
	 */
	public ArrayList<NoticeCategoryModel> getNoticeCategory(final ArrayList<String> whereColumnList,
			final ArrayList<String> whereValueList) {
		// Reads notice categories with AND-joined conditions, ordered by the unique SORT_NO. The
		// result is null on failure or timeout.
		Callable<ArrayList<NoticeCategoryModel>> task = new Callable<ArrayList<NoticeCategoryModel>>() {
			@Override
			public ArrayList<NoticeCategoryModel> call() throws Exception {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				Cursor cursor = db.query("notice_category", null, whereClause, whereArgs, null, null, "SORT_NO");

				ArrayList<NoticeCategoryModel> noticeCategoryList = new ArrayList<NoticeCategoryModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return noticeCategoryList;
				}

				while (cursor.moveToNext()) {
					// Columns are code, name, required_flg, received_flg and sort_no, read by
					// index.
					NoticeCategoryModel noticeCategory = new NoticeCategoryModel(cursor.getInt(0), cursor.getString(1),
							cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));

					noticeCategoryList.add(noticeCategory);
				}
				cursor.close();
				return noticeCategoryList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<NoticeCategoryModel> noticeCategoryList = null;
		try {
			noticeCategoryList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return noticeCategoryList;
	}

	/**
	 * noticeとnoticeのtable_date挿入<br>
	 * <br>
	 * 
	 * @param noticeList お知らせ情報
	 *         <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> / <li>link_url</li>
	 *         / <li>icon_code</li>/ <li>read_flg</li> / <li>favorite_flg</li> /
	 * @param date 更新日時
	 * @return 成功時true
	 */
	public boolean insNoticeAndTableDate(final ArrayList<NoticeModel> noticeList, final String date) {
		// Inserts notices and stamps the notice row of table_date in one transaction, so the date
		// advances only together with the notices.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					//通知が無いのにdateのみを挿入することになるのを排除
					if (!CommonUtil.isNullOrEmpty(noticeList)) {
						//お知らせを挿入
						insNotice(noticeList);
						//日付を挿入
						updateTableDateInner("notice", date);
					}
					// With a null or empty noticeList nothing is written, yet the transaction
					// still commits, the method returns true, and the notice date in table_date
					// keeps its old value.
					db.setTransactionSuccessful();

				} catch (Exception e) {
					e.printStackTrace();
					// A failure in insNotice or updateTableDateInner arrives here rethrown, and
					// the rollback undoes both.
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});

		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * 通知情報取得<br>
	 * 通知情報中の重複しない種別情報を取得<br>
	 * 
	 * @param whereColumn WHERE句のカラム
	 * @param whereValue WHERE句の値
	 * @return 通知情報 <li>種別</li>。失敗時は空のリスト
	 */
	public ArrayList<String> getNoticeCategoryName(final ArrayList<String> whereColumn, final ArrayList<String> whereValue) {
		// Returns the distinct category_name values of the notices matching AND-joined conditions,
		// sorted by name, since SQLite column names ignore case.
		Callable<ArrayList<String>> task = new Callable<ArrayList<String>>() {
			@Override
			public ArrayList<String> call() throws Exception {
				String whereClause = dbAdapter.createWhereSql(whereColumn, true);
				String[] whereArgs = createWhereArray(whereValue);

				// DB読み込み
				readDB();

				// クエリ送信
				Cursor cursor = db.query(true, "notice", new String[] {"category_name"}, whereClause, whereArgs, null, null,
						"CATEGORY_NAME", null);

				ArrayList<String> categoryNameList = new ArrayList<String>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return categoryNameList;
				}

				while (cursor.moveToNext()) {
					categoryNameList.add(cursor.getString(0));
				}
				cursor.close();
				return categoryNameList;
			}
		};

		// Starts as an empty list and is only overwritten on success. A failure or timeout
		// therefore returns this empty list rather than null, unlike the other reads.
		ArrayList<String> categoryName = new ArrayList<String>();
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			categoryName = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}

		return categoryName;
	}

	/**
	 * お気に入りフラグ取得<br>
	 * 条件に合致する通知のfavorite_flgを取得<br>
	 * 
	 * @param whereColumn
	 *        <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> /
	 *        <li>link_url</li>/ <li>icon_code</li>/<li>read_flg</li> / <li>favorite_flg</li> /
	 * @param whereValue
	 *        <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> /
	 *        <li>link_url</li>/ <li>icon_code</li>/<li>read_flg</li> / <li>favorite_flg</li> /
	 * @return お気に入りフラグ。失敗時はnull
	 */
	public ArrayList<Integer> getFavoriteFlg(final ArrayList<String> whereColumn, final ArrayList<String> whereValue) {
		// Gives one favorite_flg per matching notice. With no ORDER BY, the order of the list is
		// whatever SQLite returns.
		Callable<ArrayList<Integer>> task = new Callable<ArrayList<Integer>>() {
			@Override
			public ArrayList<Integer> call() throws Exception {
				String whereClause = dbAdapter.createWhereSql(whereColumn, true);
				String[] whereArgs = createWhereArray(whereValue);

				// DB読み込み
				readDB();
				// Only favorite_flg is selected, so index 0 is that column.
				Cursor cursor = db.query("notice", new String[] {"favorite_flg"}, whereClause, whereArgs, null, null, null, null);
				ArrayList<Integer> favoriteFlgList = new ArrayList<Integer>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return favoriteFlgList;
				}

				while (cursor.moveToNext()) {
					favoriteFlgList.add(cursor.getInt(0));
				}
				cursor.close();
				return favoriteFlgList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<Integer> favoriteFlgList = null;
		try {
			favoriteFlgList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		// Null on failure or timeout, an empty list when no notice matches.
		return favoriteFlgList;
	}

	/**
	 * noticeテーブル挿入<br>
	 * <br>
	 * 呼び出し元でのトランザクションを行うこと。<br>
	 * 
	 * @param noticeList お知らせ情報
	 *        <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> /
	 *        <li>link_url</li>/ <li>icon_code</li>/ <li>read_flg</li> / <li>favorite_flg</li> /
	 * @exception SQLiteException
	 *            SQLの実行に失敗
	 */
	private void insNotice(final ArrayList<NoticeModel> noticeList) throws SQLiteException {
		// Upsert by id. CONFLICT_REPLACE deletes an existing notice with the same id first, so
		// read_flg and favorite_flg come from the incoming model, and any local change made
		// through updateNotice or updateNoticeByRead is overwritten.
		try {
			for (NoticeModel notice : noticeList) {
				ContentValues values = new ContentValues();
				values.put("id", notice.getId());
				values.put("received_date", notice.getReceivedDate());
				values.put("app_display_limit_date", notice.getAppDisplayLimitDate());
				values.put("category_name", notice.getCategoryName());
				values.put("content", notice.getContent());
				values.put("link_title", notice.getLinkTitle());
				values.put("link_url", notice.getLinkUrl());
				values.put("icon_code", notice.getIconCode());
				values.put("read_flg", notice.getReadFlg());
				values.put("favorite_flg", notice.getFavoriteFlg());

				db.insertWithOnConflict("notice", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so that insNoticeAndTableDate's transaction rolls back. Notices inserted
			// earlier in this loop are undone too.
			throw e;
		}
	}

	/**
	 * noticeテーブル更新<br>
	 * <br>
	 * お気に入り情報を変更する際の使用<br>
	 * 
	 * @param id ID
	 * @param favoriteFlg お気に入りフラグ
	 * @return 成功時true
	 */
	public boolean updateNotice(final int id, final int favoriteFlg) {
		// Sets favorite_flg on the notice whose ID equals id. It returns true even if no notice
		// has that id.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("favorite_flg", favoriteFlg);

					// WHERE句の条件カラム
					ArrayList<String> whereColumn = new ArrayList<String>();
					whereColumn.add("ID = ?");

					String whereClause = createWhereSql(whereColumn, true);
					// The int id is turned into a string because whereArgs only accepts strings.
					String[] whereArgs = {String.valueOf(id)};

					db.update("notice", values, whereClause, whereArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});

		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;

	}

	/**
	 * noticeテーブル更新<br>
	 * <br>
	 * 既読状態に変更する際の使用<br>
	 * 
	 * @param ids 既読にするお知らせのID
	 */
	public void updateNoticeByRead(final int[] ids) {
		// One ContentValues holding read_flg 1 is reused for every id. Each id gets its own UPDATE
		// inside a single transaction, and an empty array commits with nothing changed.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("read_flg", 1);
					for (int id : ids) {
						// WHERE句の条件カラム
						ArrayList<String> whereColumn = new ArrayList<String>();
						whereColumn.add("ID = ?");

						String where = createWhereSql(whereColumn, true);
						String[] whereArgs = {String.valueOf(id)};
						db.update("notice", values, where, whereArgs);
					}
					db.setTransactionSuccessful();

				} catch (Exception e) {
					// Printed and not rethrown. If any single update throws, the transaction is
					// not marked successful and every id in the batch stays unread, but the caller
					// is not told.
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
	}

	/**
	 * 通知情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> /
	 *        <li>link_url</li>/ <li>icon_code</li>/ <li>read_flg</li> / <li>favorite_flg</li> /
	 * @param whereValueList
	 *        <li>ID</li>/<li>RECEIVED_DATE</li> / <li>category_name</li> / <li>content</li> / <li>link_title</li> /
	 *        <li>link_url</li>/ <li>icon_code</li>/ <li>read_flg</li> / <li>favorite_flg</li> /
	 * @return お知らせの情報。失敗時はnull
	 */
	public ArrayList<NoticeModel> getNotice(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads notices with AND-joined conditions. The result is null on failure or timeout.
		Callable<ArrayList<NoticeModel>> task = new Callable<ArrayList<NoticeModel>>() {
			@Override
			public ArrayList<NoticeModel> call() throws Exception {
				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				// クエリ送信
				Cursor cursor = db.query("notice", null, whereClause, whereArgs, null, null, "RECEIVED_DATE DESC, ID DESC");

				ArrayList<NoticeModel> noticeList = new ArrayList<NoticeModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return noticeList;
				}

				while (cursor.moveToNext()) {
					// Ten columns are read by index in CREATE TABLE notice order, with
					// app_display_limit_date at index 2, between received_date and category_name,
					// and icon_code, read_flg and favorite_flg at 7 to 9.
					NoticeModel notice = new NoticeModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8),
							cursor.getInt(9));
					noticeList.add(notice);
				}
				cursor.close();
				return noticeList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<NoticeModel> data = null;
		try {
			data = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}

		return data;
	}

	/**
	 * notice_icon情報削除挿入<br>
	 * <br>
	 * 
	 * @param noticeIconList 登録情報
	 *        <li>CODE</li>/<li>IMAGE</li> /
	 * @return 成功時true
	 */
	public boolean delInsNoticeIcon(final ArrayList<NoticeIconModel> noticeIconList) {
		// Full replace of notice_icon in one transaction. A failing insert, for example a
		// duplicate code, restores the old rows.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					db.delete("notice_icon", null, null);
					// Two placeholders for code and image, in table order.
					st = db.compileStatement("INSERT INTO notice_icon VALUES (?,?)");

					for (NoticeIconModel noticeIcon : noticeIconList) {
						st.bindLong(1, noticeIcon.getCode());
						st.bindString(2, noticeIcon.getImage());
						st.executeInsert();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * notice_icon情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>CODE</li>/<li>IMAGE</li> /
	 * @param whereValueList
	 *        <li>CODE</li>/<li>IMAGE</li> /
	 * @return notice_iconの情報。失敗時はnull
	 */
	public ArrayList<NoticeIconModel> getNoticeIcon(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads notice icons with AND-joined conditions, with no ordering. The result is null on
		// failure or timeout.
		Callable<ArrayList<NoticeIconModel>> task = new Callable<ArrayList<NoticeIconModel>>() {
			@Override
			public ArrayList<NoticeIconModel> call() throws Exception {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				Cursor cursor = db.query("notice_icon", null, whereClause, whereArgs, null, null, null);

				ArrayList<NoticeIconModel> noticeIconList = new ArrayList<NoticeIconModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return noticeIconList;
				}

				while (cursor.moveToNext()) {
					// Index 0 is code and index 1 is image, in table order.
					NoticeIconModel noticeIcon = new NoticeIconModel(cursor.getInt(0), cursor.getString(1));

					noticeIconList.add(noticeIcon);
				}
				cursor.close();
				return noticeIconList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<NoticeIconModel> noticeIconList = null;
		try {
			noticeIconList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return noticeIconList;

	}

	/**
	 * link_menu情報削除挿入<br>
	 * <br>
	 * 
	 * @param linkMenuList 登録情報
	 *        <li>CODE</li>/<li>TITLE</li> / <li>IMAGE</li> / <li>LINK_URL</li> / <li>SORT_NO</li> /
	 * @return 成功時true
	 */
	public boolean delInsLinkMenu(final ArrayList<LinkMenuModel> linkMenuList) {
		// Full replace of link_menu. code is the primary key, so a duplicate code in the list
		// rolls back the replace and the method returns false.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteStatement st = null;
				openDB();
				db.beginTransaction();
				try {
					db.delete("link_menu", null, null);

					// Five placeholders in table order: code, title, image, link_url, sort_no.
					st = db.compileStatement("INSERT INTO link_menu VALUES (?,?,?,?,?)");

					for (LinkMenuModel linkMenu : linkMenuList) {
						st.bindLong(1, linkMenu.getCode());
						st.bindString(2, linkMenu.getTitle());
						st.bindString(3, linkMenu.getImage());
						st.bindString(4, linkMenu.getLinkUrl());
						st.bindLong(5, linkMenu.getSortNo());
						st.executeInsert();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (st != null) {
						st.close();
					}
					db.endTransaction();
				}
			}
		});

		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * link_menu情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>CODE</li>/<li>TITLE</li> / <li>IMAGE</li> / <li>LINK_URL</li> / <li>SORT_NO</li> /
	 * @param whereValueList
	 *        <li>CODE</li>/<li>TITLE</li> / <li>IMAGE</li> / <li>LINK_URL</li> / <li>SORT_NO</li> /
	 * @return link_menuの情報。失敗時はnull
	 */
	public ArrayList<LinkMenuModel> getLinkMenu(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads link menus with AND-joined conditions. The result is null on failure or timeout.
		Callable<ArrayList<LinkMenuModel>> task = new Callable<ArrayList<LinkMenuModel>>() {
			@Override
			public ArrayList<LinkMenuModel> call() throws Exception {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				// Ordered by SORT_NO. link_menu does not declare sort_no unique, so entries with
				// equal numbers come back in no set order.
				Cursor cursor = db.query("link_menu", null, whereClause, whereArgs, null, null, "SORT_NO");

				ArrayList<LinkMenuModel> linkMenuList = new ArrayList<LinkMenuModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return linkMenuList;
				}

				while (cursor.moveToNext()) {
					// Columns are code, title, image, link_url and sort_no, read by index.
					LinkMenuModel linkMenu = new LinkMenuModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getInt(4));

					linkMenuList.add(linkMenu);
				}
				cursor.close();
				return linkMenuList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<LinkMenuModel> linkMenuList = null;
		try {
			linkMenuList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return linkMenuList;

	}

	/**
	 * lesson_infoとclicker情報削除挿入<br>
	 * <br>
	 * 
	 * @param id ビーコンID
	 * @param lessonInfo 登録情報
	 *        <li>LESSON_ID</li>/<li>START_DATE</li> / <li>END_DATE</li> / <li>COURSE_NAME</li> / <li>LESSON_NUMBER</li> / <li>
	 *        TEACHER_NAME</li> / <li>ATTENDANCE_START_DATE</li> / <li>ATTENDANCE_END_DATE</li> / <li>BE_LATE_START_DATE</li> / <li>
	 *        BE_LATE_END_DATE</li> / <li>COMMENT_START_DATE</li> / <li>COMMENT_END_DATE</li> /
	 * @return 成功時true
	 */
	public boolean delInsLessonInfoAndClicker(final int id, final LessonActionDetailModel lessonInfo) {
		// Clears both tables, then inserts at most one lesson_info row and the clicker rows, all
		// in one transaction. If the model has neither a lesson id nor clickers, both tables end
		// up empty and the method still returns true.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					db.delete("lesson_info", null, null);
					db.delete("clicker", null, null);
					// Runs on this task's thread and db, inside the open transaction, so an insert
					// failure propagates here and also rolls back the two deletes.
					insLessonInfoAndClicker(id, lessonInfo);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;

	}

	/**
	 * lesson_infoとclickerテーブルの挿入<br>
	 * <br>
	 * transaction内で使用すること<br>
	 * 
	 * @param beaconId ビーコンID
	 * @param model 登録情報
	 *        <li>LESSON_ID</li>/<li>START_DATE</li> / <li>END_DATE</li> / <li>COURSE_NAME</li> / <li>LESSON_NUMBER</li> / <li>
	 *        TEACHER_NAME</li> / <li>ATTENDANCE_START_DATE</li> / <li>ATTENDANCE_END_DATE</li> / <li>BE_LATE_START_DATE</li> / <li>
	 *        BE_LATE_END_DATE</li> / <li>COMMENT_START_DATE</li> / <li>COMMENT_END_DATE</li> /
	 */
	private void insLessonInfoAndClicker(final int beaconId, final LessonActionDetailModel model) {
		// A lesson_info row is written only when the model has a lesson id. Column 1 takes the
		// beaconId parameter, not a value from the model.
		if (!CommonUtil.isNullOrEmpty(model.getLessonId())) {
			SQLiteStatement st = db.compileStatement("INSERT INTO lesson_info VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			st.bindLong(1, beaconId);
			st.bindString(2, model.getLessonId());
			st.bindString(3, model.getStartDate());
			st.bindString(4, model.getEndDate());
			st.bindString(5, model.getCourseName());
			// The lesson number is stored as text because the lesson_number column is TEXT.
			st.bindString(6, String.valueOf(model.getLessonNumber()));
			st.bindString(7, model.getTeacherName());
			st.bindString(8, model.getAttendanceStartDate());
			st.bindString(9, model.getAttendanceEndDate());
			st.bindString(10, model.getBeLateStartDate());
			st.bindString(11, model.getBeLateEndDate());
			st.bindString(12, model.getCommentStartDate());
			st.bindString(13, model.getCommentEndDate());
			st.executeInsert();
			st.close();
		}
		ArrayList<ClickerModel> clickerList = model.getClickerDetail();
		// Clicker rows are written only for a non-empty list. The one compiled statement is reused
		// for each clicker, and clicker has no key, so duplicates in the list are all kept.
		if (!CommonUtil.isNullOrEmpty(clickerList)) {
			SQLiteStatement st = db.compileStatement("INSERT INTO clicker VALUES (?,?,?,?)");

			for (ClickerModel clicker : clickerList) {
				st.bindString(1, clicker.getQuestionNo());
				st.bindString(2, clicker.getStartDate());
				st.bindString(3, clicker.getEndDate());
				st.bindLong(4, clicker.getAnswerCount());
				st.executeInsert();
			}
			// Closed once after the loop, after the last executeInsert.
			st.close();
		}
	}

	/**
	 * lesson_info情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>BEACON_ID</li>/<li>LESSON_ID</li> / <li>START_DATE</li> / <li>END_DATE</li> / <li>COURSE_NAME</li> / <li>
	 *        LESSON_NUMBER</li> / <li>TEACHER_NAME</li> / <li>ATTENDANCE_START_DATE</li> / <li>ATTENDANCE_END_DATE</li> / <li>
	 *        BE_LATE_START_DATE</li> / <li>BE_LATE_END_DATE</li> / <li>COMMENT_START_DATE</li> / <li>COMMENT_END_DATE</li> /
	 * @param whereValueList
	 *        <li>BEACON_ID</li>/<li>LESSON_ID</li> / <li>START_DATE</li> / <li>END_DATE</li> / <li>COURSE_NAME</li> / <li>
	 *        LESSON_NUMBER</li> / <li>TEACHER_NAME</li> / <li>ATTENDANCE_START_DATE</li> / <li>ATTENDANCE_END_DATE</li> / <li>
	 *        BE_LATE_START_DATE</li> / <li>BE_LATE_END_DATE</li> / <li>COMMENT_START_DATE</li> / <li>COMMENT_END_DATE</li> /
	 * @return lesson_infoの情報。失敗時はnull
	 */
	public ArrayList<LessonInfoModel> getLessonInfo(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads lesson_info with AND-joined conditions and no ordering. The result is null on
		// failure or timeout.
		Callable<ArrayList<LessonInfoModel>> task = new Callable<ArrayList<LessonInfoModel>>() {
			@Override
			public ArrayList<LessonInfoModel> call() throws Exception {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				Cursor cursor = db.query("lesson_info", null, whereClause, whereArgs, null, null, null);

				ArrayList<LessonInfoModel> lessonInfoList = new ArrayList<LessonInfoModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return lessonInfoList;
				}

				while (cursor.moveToNext()) {
					// beacon_id is read as an int at index 0, followed by the twelve text columns
					// in CREATE TABLE lesson_info order.
					LessonInfoModel lessonInfo = new LessonInfoModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
							cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12));

					lessonInfoList.add(lessonInfo);
				}
				cursor.close();
				return lessonInfoList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<LessonInfoModel> lessonInfo = null;
		try {
			lessonInfo = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return lessonInfo;

	}

	/**
	 * clicker情報取得<br>
	 * <br>
	 * 
	 * @param whereColumnList
	 *        <li>QUESTION_NO</li>/<li>CLICKER_START_DATE</li> / <li>CLICKER_END_DATE</li> / <li>ANSWER_COUNT</li> /
	 * @param whereValueList
	 *        <li>QUESTION_NO</li>/<li>CLICKER_START_DATE</li> / <li>CLICKER_END_DATE</li> / <li>ANSWER_COUNT</li> /
	 * @return clickerの情報。失敗時はnull
	 */
	public ArrayList<ClickerModel> getClicker(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Reads clicker rows with AND-joined conditions and no ordering. The result is null on
		// failure or timeout.
		Callable<ArrayList<ClickerModel>> task = new Callable<ArrayList<ClickerModel>>() {
			@Override
			public ArrayList<ClickerModel> call() throws Exception {

				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				Cursor cursor = db.query("clicker", null, whereClause, whereArgs, null, null, null);

				ArrayList<ClickerModel> clickerInfoList = new ArrayList<ClickerModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return clickerInfoList;
				}

				while (cursor.moveToNext()) {
					// Columns are question_no, clicker_start_date, clicker_end_date and
					// answer_count.
					ClickerModel clickerInfo = new ClickerModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getInt(3));

					clickerInfoList.add(clickerInfo);
				}
				cursor.close();
				return clickerInfoList;
			}
		};

		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<ClickerModel> clickerInfo = null;
		try {
			clickerInfo = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return clickerInfo;
	}

	/**
	 * 講義情報とクリッカー情報削除<br>
	 * 条件に合致する講義情報が存在する場合、講義情報とクリッカー情報を全件削除する<br>
	 * 
	 * @param whereColumnList 削除条件のカラム(orで連結)
	 * @param whereValueList 削除条件の値
	 * @return 成功時true
	 */
	public boolean deleteLessonInfoAndClicker(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList) {
		// Conditions are joined with OR, because isAnd is false. If at least one lesson_info row
		// matches any of them, every row of lesson_info and of clicker is deleted, not only the
		// matching ones.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					// WHERE句条件
					String whereClause = createWhereSql(whereColumnList, false);
					String[] whereArgs = createWhereArray(whereValueList);

					// Example: columns ["LESSON_ID = ?", "BEACON_ID = ?"] with values ["L1", "7"]
					// give "LESSON_ID = ? or BEACON_ID = ?". A stored row with beacon_id 7 is
					// enough to clear both tables. A null column list counts all rows, so any
					// stored lesson triggers the clear.
					if (DatabaseUtils.queryNumEntries(db, "lesson_info", whereClause, whereArgs) > 0) {
						db.delete("lesson_info", null, null);
						db.delete("clicker", null, null);
					}
					// Commits even when nothing matched, so true means "checked, and cleared if
					// needed".
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}

			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * beacon_detectテーブル挿入（置換）<br>
	 * <br>
	 * 渡されたデータでbeacon_detectテーブルを更新または新規作成する<br>
	 * 
	 * @param beaconDetectedModel ビーコン検知情報
	 *        <li>beaconId</li> / <li>uuid</li> / <li>major</li>/<li>minor</li> / <li>detectDate</li> / <li>retryFlg</li> /
	 * @return 成功時true
	 */
	public boolean replaceBeaconDetect(final BeaconDetectedModel beaconDetectedModel) {
		// beacon_detect is keyed on (uuid, major, minor), so a later detection of the same beacon
		// replaces the earlier row, taking its detect_date, beacon_id and retry_flg.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("beacon_id", beaconDetectedModel.getBeaconId());
					values.put("uuid", beaconDetectedModel.getUuid());
					values.put("major", beaconDetectedModel.getMajor());
					values.put("minor", beaconDetectedModel.getMinor());
					values.put("detect_date", beaconDetectedModel.getDetectDate());
					// The boolean is stored as the integer 1 or 0, which getBeaconDetect turns
					// back into a boolean through integetToBoolean.
					values.put("retry_flg", beaconDetectedModel.isRetryFlg());

					db.insertWithOnConflict("beacon_detect", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}

		// true only if the replace committed within WAIT_SECOND seconds.
		return result;
	}

	/**
	 * beacon_detectテーブル検索
	 * 
	 * @param whereColumnList where句に指定するカラム
	 * @param whereValueList where句に指定するカラムに対応する値
	 * @param orderBy order句のカラム
	 * @return 対象情報。失敗時はnull
	 */
	public ArrayList<BeaconDetectedModel> getBeaconDetect(final ArrayList<String> whereColumnList, final ArrayList<String> whereValueList,
			final String orderBy) {
		// Reads beacon detections with AND-joined conditions. The result is null on failure or
		// timeout.
		Callable<ArrayList<BeaconDetectedModel>> task = new Callable<ArrayList<BeaconDetectedModel>>() {
			@Override
			public ArrayList<BeaconDetectedModel> call() throws Exception {

				// WHERE句条件
				String whereClause = createWhereSql(whereColumnList, true);
				String[] whereArgs = createWhereArray(whereValueList);

				// DB読み込み
				readDB();

				//クエリ送信
				Cursor cursor = db.query("beacon_detect", null, whereClause, whereArgs, null, null, orderBy);
				// orderBy on the line above is placed raw into ORDER BY, so it must be valid SQL.
				// A null orderBy gives SQLite's default order.
				ArrayList<BeaconDetectedModel> beaconDetectList = new ArrayList<BeaconDetectedModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return beaconDetectList;
				}

				while (cursor.moveToNext()) {
					// Columns are beacon_id, uuid, major, minor, detect_date and retry_flg. A
					// stored retry flag of 1 maps to true, and anything else to false.
					BeaconDetectedModel beaconDetect = new BeaconDetectedModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
							cursor.getInt(3), cursor.getString(4), integetToBoolean(cursor.getInt(5)));
					beaconDetectList.add(beaconDetect);
				}
				cursor.close();
				return beaconDetectList;
			}
		};
		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<BeaconDetectedModel> beaconDetectList = null;
		try {
			beaconDetectList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return beaconDetectList;
	}

	/**
	 * 教室のuuid取得
	 * 
	 * @return 教室のuuid。取得できない場合は空文字
	 */
	public String getClassoomUuid() {
		// Returns the uuid of a beacon that has a classroom row, or an empty string when none
		// exists or the query fails.
		Callable<String> task = new Callable<String>() {

			@Override
			public String call() throws Exception {
				readDB();
				// Only beacons joined to a classroom qualify. LIMIT 1 with no ORDER BY takes any
				// one such beacon, so the loop below runs at most once.
				Cursor cursor = db
						.rawQuery("SELECT A.uuid FROM beacon A INNER JOIN classroom B ON A.id = B.beacon_id LIMIT 1", null);
				String result = "";
				if (cursor.getCount() == 0) {
					cursor.close();
					return result;
				}
				while (cursor.moveToNext()) {
					result = cursor.getString(0);
				}
				cursor.close();
				return result;
			}
		};
		String result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			result = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);

		} catch (Exception e) {
			e.printStackTrace();
			// A failure or timeout is reported the same way as "no classroom beacon": an empty
			// string.
			result = "";
		} finally {
			service.shutdownNow();
		}
		return result;
	}

	/**
	 * 講義アクション用ビーコン検知情報取得
	 * 
	 * @return 対象情報。失敗時はnull
	 */
	public ArrayList<BeaconDetectedModel> getLessonActionBeaconDetect() {
		// The inner join keeps only detections whose beacon_id has a classroom row, so detections
		// of other beacons and rows with a null beacon_id are left out. The newest detect_date
		// comes first.
		Callable<ArrayList<BeaconDetectedModel>> task = new Callable<ArrayList<BeaconDetectedModel>>() {
			@Override
			public ArrayList<BeaconDetectedModel> call() throws Exception {
				// DB読み込み
				readDB();

				//クエリ送信
				Cursor cursor = db
						.rawQuery(
								"SELECT A.* FROM beacon_detect A INNER JOIN classroom B ON A.beacon_id = B.beacon_id ORDER BY detect_date DESC",
								null);
				ArrayList<BeaconDetectedModel> beaconDetectList = new ArrayList<BeaconDetectedModel>();
				if (cursor.getCount() == 0) {
					cursor.close();
					return beaconDetectList;
				}

				while (cursor.moveToNext()) {
					// A.* returns beacon_detect's six columns in table order, so the same index
					// mapping as getBeaconDetect applies.
					BeaconDetectedModel beaconDetect = new BeaconDetectedModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
							cursor.getInt(3), cursor.getString(4), integetToBoolean(cursor.getInt(5)));
					beaconDetectList.add(beaconDetect);
				}
				cursor.close();
				return beaconDetectList;
			}
		};
		ExecutorService service = Executors.newSingleThreadExecutor();
		ArrayList<BeaconDetectedModel> beaconDetectList = null;
		try {
			beaconDetectList = service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return beaconDetectList;
	}

	/**
	 * beacon_detectテーブルのretry_flg更新
	 * 
	 * @param retryFlg retryフラグ
	 * @param whereColumnList where句に指定するカラム
	 * @param whereValueList where句に指定するカラムに対応する値
	 * @return 成功時true
	 */
	public boolean updateBeaconDetectRetryFlg(final boolean retryFlg, final ArrayList<String> whereColumnList,
			final ArrayList<String> whereValueList) {
		// Sets retry_flg on the beacon_detect rows matching AND-joined conditions. A null or empty
		// column list gives a null clause, so the flag is set on every row.
		Thread task = new Thread(new Runnable() {

			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {

					ContentValues values = new ContentValues();
					// Stored as 1 or 0 and read back through integetToBoolean.
					values.put("retry_flg", retryFlg);

					// WHERE句条件
					String whereClause = createWhereSql(whereColumnList, true);
					String[] whereArgs = createWhereArray(whereValueList);

					db.update("beacon_detect", values, whereClause, whereArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}

		return result;
	}

	/**
	 * データ件数取得
	 * 
	 * @param tableName テーブル名
	 * @param selection 選択条件
	 * @param selectionArgs 選択条件の値
	 * @return 件数。失敗時は0
	 */
	public long getCount(final String tableName, final String selection, final String[] selectionArgs) {
		// queryNumEntries runs SELECT COUNT(*) on tableName with the given selection. A null
		// selection counts all rows.
		Callable<Long> task = new Callable<Long>() {
			@Override
			public Long call() {
				readDB();
				return DatabaseUtils.queryNumEntries(db, tableName, selection, selectionArgs);
			}
		};
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			// The Long is unboxed on return. Any failure or timeout falls through to return 0,
			// which the caller cannot tell apart from an empty table.
			return service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
		return 0;
	}

	/**
	 * データ削除
	 * 
	 * @param tableName テーブル名
	 * @param selection 選択条件
	 * @param selectionArgs 選択条件の値
	 * @return 成功時true
	 */
	public boolean deleteData(final String tableName, final String selection, final String[] selectionArgs) {
		// tableName goes into the SQL as it stands, while selection values are bound through
		// selectionArgs. A null selection deletes every row of the table.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					db.delete(tableName, selection, selectionArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					db.endTransaction();
				}
			}
		});
		boolean result;
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			service.shutdownNow();
		}
		// true only if the delete committed within the timeout. A selection matching nothing still
		// gives true.
		return result;
	}

	/**
	 * テーブルの全データ削除<br>
	 * 
	 * @param tableName テーブル名
	 */
	public void allDelete(final String tableName) {
		// Behaves like deleteData with no selection, except that failures are printed inside the
		// task and nothing is returned.
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				openDB();
				db.beginTransaction();
				try {
					db.delete(tableName, null, null);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
		ExecutorService service = Executors.newSingleThreadExecutor();
		try {
			service.submit(task).get(WAIT_SECOND, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			service.shutdownNow();
		}
	}

	/**
	 * where句SQLを生成。<br>
	 * 
	 * @param columns where句に必要な条件の配列
	 * @param isAnd trueならand、falseならorで条件を連結する
	 * @return where句の条件を文字列に連結して作成された条件文。条件が無い場合はnull
	 */
	public String createWhereSql(ArrayList<String> columns, boolean isAnd) {
		// 結合条件
		String operator;
		// Each entry of columns must be a complete condition with its own placeholder, such as "ID
		// = ?". Entries are joined as they stand, without escaping.
		if (isAnd) {
			operator = " and ";
		} else {
			operator = " or ";
		}

		// 条件文
		StringBuilder whereSql = new StringBuilder();
		if (columns != null && columns.size() != 0) {
			// カラム分ループ
			for (String column : columns) {
				whereSql.append(column);
				whereSql.append(operator);
			}
			String sql = whereSql.toString();
			// Appends the operator after every entry, then cuts the trailing one. Example: ["ID =
			// ?", "UUID = ?"] with isAnd true builds "ID = ? and UUID = ? and ", and removing the
			// 5 characters of " and " leaves "ID = ? and UUID = ?". With isAnd false, the 4
			// characters of " or " are cut instead.
			return sql.substring(0, sql.length() - operator.length());
		}
		// Null rather than an empty string, so SQLiteDatabase treats it as no WHERE clause and
		// matches all rows.
		return null;
	}

	/**
	 * inを使う場合にwhere句SQLを生成。<br>
	 * 
	 * @param columns where句に必要な条件の配列
	 * @return 条件を" IN "で連結して作成された条件文。条件が無い場合はnull
	 */
	public String createWhereInSql(ArrayList<String> columns) {
		// 結合条件
		String operator = " IN ";

		// 条件文
		StringBuilder whereSql = new StringBuilder();
		if (columns != null && columns.size() != 0) {
			// カラム分ループ
			for (String column : columns) {
				whereSql.append(column);
				whereSql.append(operator);
			}
			String sql = whereSql.toString();
			// Same append-then-trim approach with " IN ". Example: ["ID", "(?,?)"] builds "ID IN
			// (?,?) IN ", and cutting 4 characters gives "ID IN (?,?)". A null or empty list
			// returns null.
			return sql.substring(0, sql.length() - operator.length());
		}
		return null;
	}

	/**
	 * where句に指定するwhere句用の変数
	 * 
	 * @param whereList where句の値のリスト
	 * @return where句に指定するString配列。リストがnullの場合はnull
	 */
	public String[] createWhereArray(ArrayList<String> whereList) {
		String[] strArray;
		if (whereList != null) {
			// Copies the list into a new array of the same size, in list order, so element i binds
			// to the i-th ? of the clause. A null list stays null, meaning no bind arguments.
			strArray = whereList.toArray(new String[whereList.size()]);
		} else {
			strArray = null;
		}

		return strArray;
	}

	/**
	 * boolean変換(1のみtrue)
	 */
	private boolean integetToBoolean(final int value) {
		// Only exactly 1 is true. 0, 2 and negative values all give false.
		return value == 1;
	}

	// DB生成用クラス
	private static class DBHelper extends SQLiteOpenHelper {
		// コンストラクター
		private DBHelper(Context context) {
			// DB_VERSION 1 is passed, so onCreate runs once when tokoha.db is first created, and
			// onUpgrade runs only if DB_VERSION is raised.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All table creation, index creation and seed inserts run in one transaction. An
			// exception skips setTransactionSuccessful, rolls everything back and propagates to
			// the getWritableDatabase or getReadableDatabase call that opened the file.
			db.beginTransaction();
			try {
				// DB テーブル作成
				db.execSQL(
						"CREATE TABLE beacon ( id INTEGER NOT NULL ,uuid TEXT NOT NULL ,major INTEGER NOT NULL ,minor INTEGER NOT NULL ,measured_power INTEGER NOT NULL ,delete_flg INTEGER(1) NOT NULL ,PRIMARY KEY ( id ) ,UNIQUE ( id )  );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_id_index;");
				// Each CREATE INDEX is preceded by DROP INDEX IF EXISTS with the same name, so the
				// create does not fail if that name is already taken.
				db.execSQL("CREATE INDEX item_id_index ON beacon ( id );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_uuid_index;");
				db.execSQL("CREATE INDEX item_uuid_index ON beacon ( uuid );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_major_index;");
				db.execSQL("CREATE INDEX item_major_index ON beacon ( major );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_minor_index;");
				db.execSQL("CREATE INDEX item_minor_index ON beacon ( minor );");
				// DB テーブル作成
				db.execSQL(
						"CREATE TABLE classroom ( beacon_id INTEGER NOT NULL ,campus_name TEXT NOT NULL ,building_name TEXT NOT NULL ,classroom_name TEXT NOT NULL ,PRIMARY KEY ( beacon_id ) ,UNIQUE ( beacon_id )  );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_beacon_id_index;");
				db.execSQL("CREATE INDEX item_beacon_id_index ON classroom ( beacon_id );");
				// DB テーブル作成
				db.execSQL(
						"CREATE TABLE campus ( code TEXT NOT NULL ,name TEXT NOT NULL ,sort_no INTEGER NOT NULL ,PRIMARY KEY ( code ) ,UNIQUE ( code ) ,UNIQUE ( name ) ,UNIQUE ( sort_no )  );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_code_index;");
				// item_code_index is created here on campus.
				db.execSQL("CREATE INDEX item_code_index ON campus ( code );");
				// DB テーブル作成
				db.execSQL("DROP TABLE IF EXISTS lesson_history;");
				// id INTEGER PRIMARY KEY makes id the rowid. That is why inserts that leave
				// placeholder 1 NULL get an assigned value.
				db.execSQL(
						"CREATE TABLE lesson_history ( id INTEGER PRIMARY KEY ,action_type_cd TEXT NOT NULL ,lesson_id TEXT ,send_flg INTEGER(1) NOT NULL ,action_date TEXT NOT NULL ,campus_name TEXT NOT NULL ,building_name TEXT NOT NULL ,classroom_name TEXT NOT NULL ,course_name TEXT ,lesson_number TEXT ,teacher_name TEXT ,comment TEXT ,question_no TEXT ,answer TEXT ,beacon_id INTEGER, error_flg INTEGER(1) NOT NULL);");
				// DB テーブル作成
				db.execSQL(
						"CREATE TABLE notice_category ( code INTEGER NOT NULL ,name TEXT NOT NULL ,required_flg INTEGER(1) NOT NULL ,received_flg INTEGER(1) NOT NULL ,sort_no INTEGER NOT NULL ,PRIMARY KEY ( code ) ,UNIQUE ( code ) ,UNIQUE ( name ) ,UNIQUE ( sort_no )  );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_code_index;");
				// Index names are shared across the whole database, so this DROP removes the
				// item_code_index just created on campus, and the name ends up on notice_category
				// only.
				db.execSQL("CREATE INDEX item_code_index ON notice_category ( code );");
				// DB テーブル作成
				db.execSQL(
						"CREATE TABLE table_date ( table_name TEXT NOT NULL ,update_date TEXT NOT NULL ,PRIMARY KEY ( table_name ) ,UNIQUE ( table_name )  );");
				// DB インデックス生成
				db.execSQL("DROP INDEX IF EXISTS  item_table_name_index;");
				db.execSQL("CREATE INDEX item_table_name_index ON table_date ( table_name );");
				// Seeds eight table_date rows with an empty update_date. updateTableDate and
				// updateTableDateInner only update, so a table without a seed row here, such as
				// lesson_info, clicker or beacon_detect, never gets a date.
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"beacon", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"classroom", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"campus", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"lesson_history", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"notice_category", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"notice", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"notice_icon", ""});
				db.execSQL("INSERT INTO table_date ( table_name, update_date ) VALUES ( ?, ? );", new String[] {"link_menu", ""});
				db.execSQL("DROP TABLE IF EXISTS lesson_info;");
				db.execSQL(
						"CREATE TABLE lesson_info ( beacon_id INTEGER NOT NULL ,lesson_id TEXT NOT NULL ,start_date TEXT NOT NULL ,end_date TEXT NOT NULL ,course_name TEXT NOT NULL ,lesson_number TEXT NOT NULL ,teacher_name TEXT NOT NULL ,attendance_start_date TEXT ,attendance_end_date TEXT ,be_late_start_date TEXT ,be_late_end_date TEXT ,comment_start_date TEXT ,comment_end_date TEXT);");
				db.execSQL("DROP TABLE IF EXISTS clicker;");
				db.execSQL(
						"CREATE TABLE clicker ( question_no TEXT NOT NULL ,clicker_start_date TEXT NOT NULL ,clicker_end_date TEXT NOT NULL ,answer_count INTEGER NOT NULL  );");
				db.execSQL("DROP TABLE IF EXISTS notice;");
				db.execSQL(
						"CREATE TABLE notice ( id INTEGER NOT NULL ,received_date TEXT NOT NULL ,app_display_limit_date TEXT ,category_name TEXT NOT NULL ,content TEXT NOT NULL ,link_title TEXT ,link_url TEXT ,icon_code INTEGER ,read_flg INTEGER(1) NOT NULL DEFAULT 0 ,favorite_flg INTEGER(1) NOT NULL DEFAULT 0 ,PRIMARY KEY ( id )  );");
				db.execSQL("DROP TABLE IF EXISTS notice_icon;");
				// image is declared BLOB. delInsNoticeIcon binds it with bindString and
				// getNoticeIcon reads it with getString.
				db.execSQL("CREATE TABLE notice_icon ( code INTEGER NOT NULL ,image BLOB NOT NULL ,PRIMARY KEY ( code )  );");
				db.execSQL("DROP TABLE IF EXISTS link_menu;");
				db.execSQL(
						"CREATE TABLE link_menu ( code INTEGER NOT NULL ,title TEXT NOT NULL ,image BLOB NOT NULL ,link_url TEXT NOT NULL ,sort_no INTEGER NOT NULL ,PRIMARY KEY ( code )  );");
				db.execSQL("DROP TABLE IF EXISTS beacon_detect;");
				// The primary key (uuid, major, minor) is what replaceBeaconDetect relies on to
				// replace a repeated detection. beacon_id is the only column allowed to be NULL.
				db.execSQL(
						"CREATE TABLE beacon_detect ( beacon_id INTEGER ,uuid TEXT NOT NULL ,major INTEGER NOT NULL ,minor INTEGER NOT NULL , detect_date TEXT NOT NULL, retry_flg INTEGER(1) NOT NULL, PRIMARY KEY ( uuid, major, minor ), UNIQUE ( uuid, major, minor)  );");
				// beacon_idに対してインデックスを設定
				db.execSQL("DROP INDEX IF EXISTS  item_beacon_detect_beacon_id_index;");
				db.execSQL("CREATE INDEX item_beacon_detect_beacon_id_index ON beacon_detect ( beacon_id );");
				// uuidに対してインデックスを設定
				db.execSQL("DROP INDEX IF EXISTS  item_beacon_detect_uuid_index;");
				db.execSQL("CREATE INDEX item_beacon_detect_uuid_index ON beacon_detect ( uuid );");
				// majorに対してインデックスを設定
				db.execSQL("DROP INDEX IF EXISTS item_beacon_detect_major_index;");
				db.execSQL("CREATE INDEX item_beacon_detect_major_index ON beacon_detect ( major );");
				// minorに対してインデックスを設定
				db.execSQL("DROP INDEX IF EXISTS  item_beacon_detect_minor_index;");
				db.execSQL("CREATE INDEX item_beacon_detect_minor_index ON beacon_detect ( minor );");
				// Marks the whole schema as complete, so endTransaction commits it in one step.
				db.setTransactionSuccessful();

			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Contains no statements, so raising DB_VERSION leaves the schema of an existing database
		 * exactly as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
