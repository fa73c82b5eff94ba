/*
 * Runs queries for DBAdapter against the table-date, lesson history, lesson info and notice data.
 * Each query is built from two parallel lists: every column string holds one "?", and values holds
 * the arguments at matching indexes. The three table-date methods share one query that ignores
 * rows with an empty UPDATE_DATE. Two methods purge data: lesson history older than one year, and
 * expired notices that are not favourites.
 */
package jp.belnonex.campuseme.tokoha.db;

import java.util.ArrayList;
import java.util.Calendar;

import jp.belnonex.campuseme.tokoha.Model.LessonHistoryModelForApp;
import jp.belnonex.campuseme.tokoha.Model.TableDateModel;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;

/**
 * DBAdapterを使った共通DB処理<br>
 * <br>
 * 
 */
public class DBCommon {
	// 履歴の保持期間(年)
	private static final int LESSON_HISTORY_KEEP_YEARS = 1;

	/**
	 * 更新日時が登録済みのテーブル情報取得<br>
	 * 
	 * @param tableName テーブル名(空の場合は全テーブル)
	 * @return テーブル情報。失敗時はnull
	 */
	private static ArrayList<TableDateModel> getStampedTableDate(String tableName) {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// With no name, the only remaining condition is a non-empty UPDATE_DATE, so every stamped
		// table is returned.
		if (!CommonUtil.isNullOrEmpty(tableName)) {
			columns.add("TABLE_NAME = ?");
			values.add(tableName);
		}
		// A row whose update date is the empty string counts as not stamped. Conditions and values
		// must be appended in the same order, because each "?" takes the value at its index.
		columns.add("UPDATE_DATE <> ?");
		values.add("");
		DBAdapter dbAdapter = DBAdapter.getInstance();
		return dbAdapter.getTableDate(dbAdapter.createWhereSql(columns, true), values);
	}

	/**
	 * テーブルの更新日時が登録済みか<br>
	 * 
	 * @param tableName テーブル名(空の場合はいずれかのテーブル)
	 * @return 登録済みの場合true
	 */
	public static boolean existTableDate(String tableName) {
		// isNullOrEmpty covers both the null returned on failure and an empty list, so a failed
		// query reads as not stamped.
		return !CommonUtil.isNullOrEmpty(getStampedTableDate(tableName));
	}

	/**
	 * テーブルの更新日時が本日か<br>
	 * 
	 * @param tableName テーブル名
	 * @return 本日更新済みの場合true
	 */
	public static boolean existTodayTableDate(String tableName) {
		// getTableUpdateDate returns "" both on failure and when no row is found, and the next
		// check handles both.
		String updateDate = getTableUpdateDate(tableName);
		if (CommonUtil.isNullOrEmpty(updateDate)) {
			return false;
		}
		// 日付部分(yyyy-MM-dd)で比較
		return CommonUtil.matchStrDate(updateDate.split(" ")[0]);
	}

	/**
	 * テーブルの更新日時取得<br>
	 * 
	 * @param tableName テーブル名
	 * @return 更新日時。未登録の場合は空文字
	 */
	public static String getTableUpdateDate(String tableName) {
		ArrayList<TableDateModel> tableDateList = getStampedTableDate(tableName);
		if (CommonUtil.isNullOrEmpty(tableDateList)) {
			return "";
		}
		// When several rows match (possible with an empty tableName), the first row DBAdapter
		// returns is used.
		return tableDateList.get(0).getUpdateDate();
	}

	/**
	 * 送信フラグを指定して履歴取得<br>
	 * 
	 * @param sendFlg 送信フラグ("0":未送信 / "1":送信済み)
	 * @return 履歴情報。失敗時はnull
	 */
	public static ArrayList<LessonHistoryModelForApp> exeGetLessonHistory(String sendFlg) {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		columns.add("SEND_FLG = ?");
		values.add(sendFlg);
		// sendFlg is bound as a string. These conditions go to getLessonHistory as raw lists
		// rather than through createWhereSql.
		return DBAdapter.getInstance().getLessonHistory(columns, values);
	}

	/**
	 * 検索条件を指定して履歴取得<br>
	 * 
	 * @param sendFlg 送信フラグ(0:未送信 / 1:送信済み)
	 * @param actionTypes 対象にする種別(出欠C01 / コメントC03 / クリッカーC02 の順)
	 * @param courseName 科目名(部分一致、空の場合は条件にしない)
	 * @return 履歴情報。失敗時はnull
	 */
	public static ArrayList<LessonHistoryModelForApp> exeGetLessonHistory(int sendFlg, boolean[] actionTypes, String courseName) {
		// Index i of actionTypes selects actionTypeCds[i], so actionTypes needs at least three
		// entries in this order.
		String[] actionTypeCds = {"C01", "C03", "C02"};
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> marks = new ArrayList<String>();
		// The send flag goes first because "SEND_FLG = ?" is the first condition. The type codes
		// follow in mark order, and the course pattern comes last. Example: sendFlg 0 with {true,
		// false, true} gives values ["0", "C01", "C02"] and two marks.
		values.add(String.valueOf(sendFlg));
		for (int i = 0; i < actionTypeCds.length; i++) {
			if (actionTypes[i]) {
				marks.add("?");
				values.add(actionTypeCds[i]);
			}
		}
		// 種別が一つも選ばれていない場合は該当なし
		if (marks.isEmpty()) {
			// Returns an empty list without querying, which callers can tell apart from the null
			// used for failure.
			return new ArrayList<LessonHistoryModelForApp>();
		}

		DBAdapter dbAdapter = DBAdapter.getInstance();
		ArrayList<String> inColumns = new ArrayList<String>();
		inColumns.add("ACTION_TYPE_CD");
		// Column name first, then the parenthesised, comma-joined marks, such as "(?,?)" for two
		// selected types.
		inColumns.add("(" + CommonUtil.arrayToCommaString(marks) + ")");

		ArrayList<String> columns = new ArrayList<String>();
		columns.add("SEND_FLG = ?");
		columns.add(dbAdapter.createWhereInSql(inColumns));
		if (!CommonUtil.isNullOrEmpty(courseName)) {
			columns.add("COURSE_NAME like ?");
			// The % on both sides gives a substring match. A % or _ inside courseName also acts as
			// a LIKE wildcard.
			values.add("%" + courseName + "%");
		}
		return dbAdapter.getLessonHistory(columns, values);
	}

	/**
	 * 保持期間を過ぎた履歴削除<br>
	 */
	public static void exeDeleteLessonHistory() {
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.YEAR, -LESSON_HISTORY_KEEP_YEARS);
		// ACTION_DATE < ? compares strings, so the cutoff is formatted in the same "yyyy-MM-dd
		// HH:mm:ss" form that the dates are compared in.
		String limitDate = CommonUtil.dateToString(limit.getTime(), "yyyy-MM-dd HH:mm:ss");

		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		columns.add("ACTION_DATE < ?");
		values.add(limitDate);
		DBAdapter dbAdapter = DBAdapter.getInstance();
		dbAdapter.deleteData("lesson_history", dbAdapter.createWhereSql(columns, true), dbAdapter.createWhereArray(values));
	}

	/**
	 * 指定ビーコンの指定日時時点の授業情報件数取得<br>
	 * 
	 * @param beaconId ビーコンID
	 * @param date 日時(yyyy-MM-dd HH:mm:ss)
	 * @return 件数
	 */
	public static long exeGetCountLessonInfo(int beaconId, String date) {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		columns.add("BEACON_ID = ?");
		columns.add("START_DATE <= ?");
		// A lesson matches when date lies between START_DATE and END_DATE, both ends included.
		// date is added twice because each "?" needs its own argument.
		columns.add("END_DATE >= ?");
		values.add(String.valueOf(beaconId));
		values.add(date);
		values.add(date);
		DBAdapter dbAdapter = DBAdapter.getInstance();
		return dbAdapter.getCount("lesson_info", dbAdapter.createWhereSql(columns, true), dbAdapter.createWhereArray(values));
	}

	/**
	 * 時間帯内の履歴件数取得<br>
	 * 
	 * @param args 授業ID / 種別 / 開始日時 / 終了日時
	 * @return 件数
	 */
	public static long exeCountLessonHistoryInTime(ArrayList<String> args) {
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("LESSON_ID = ?");
		columns.add("ACTION_TYPE_CD = ?");
		columns.add("ACTION_DATE >= ?");
		columns.add("ACTION_DATE <= ?");
		DBAdapter dbAdapter = DBAdapter.getInstance();
		// args must hold exactly four values, in the order lesson ID, action type, start, end, to
		// match these placeholders. Both time bounds are inclusive.
		return dbAdapter.getCount("lesson_history", dbAdapter.createWhereSql(columns, true), dbAdapter.createWhereArray(args));
	}

	/**
	 * お知らせのお気に入りフラグ取得<br>
	 * 
	 * @param id お知らせID
	 * @return お気に入りフラグ。未登録の場合は0
	 */
	public static int exeGetFavoriteFlg(String id) {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		columns.add("ID = ?");
		values.add(id);
		ArrayList<Integer> favoriteFlgList = DBAdapter.getInstance().getFavoriteFlg(columns, values);
		// A failed query (null) and a missing row both give 0.
		if (CommonUtil.isNullOrEmpty(favoriteFlgList)) {
			return 0;
		}
		return favoriteFlgList.get(0);
	}

	/**
	 * 表示期限切れのお知らせ削除<br>
	 * お気に入りのお知らせと表示期限の無いお知らせは残す<br>
	 */
	public static void deleteNotice() {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// A notice is deleted only when all three conditions hold: FAVORITE_FLG is "0", the limit
		// is non-empty, and the limit's first ten characters (its yyyy-MM-dd part) are earlier
		// than today. So a notice that expires today is kept until tomorrow.
		columns.add("FAVORITE_FLG = ?");
		columns.add("APP_DISPLAY_LIMIT_DATE <> ?");
		columns.add("substr(APP_DISPLAY_LIMIT_DATE, 1, 10) < ?");
		values.add("0");
		values.add("");
		values.add(CommonUtil.dateToString(CommonUtil.getNowDateTime(), "yyyy-MM-dd"));
		DBAdapter dbAdapter = DBAdapter.getInstance();
		dbAdapter.deleteData("notice", dbAdapter.createWhereSql(columns, true), dbAdapter.createWhereArray(values));
	}
}
