/*
 * Reads and writes values by key in the application's default SharedPreferences. Store methods
 * save with apply, so reads see the new value at once while the disk write happens in the
 * background. Read methods fall back to null, false or 0 for a missing key. Lists are kept as Gson
 * JSON text and read back as BeaconDetectedModel lists sorted by detection time.
 */
package jp.belnonex.campuseme.tokoha.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.belnonex.campuseme.tokoha.Model.BeaconDetectedModel;

public class SharedPreferenceUtil {

    public static void storeStr(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value).apply();
    }

    public static void storeBool(Context context, String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(key, value).apply();
    }

    public static void storeInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(key, value).apply();
    }

    /**
     * The list is stored as JSON text, so its elements must be serializable by Gson;
     * readListOfBeaconDetected reads it back.
     */
    public static void storeList(Context context, String key, List list) {
        //Gson作成
        Gson gson = new Gson();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, gson.toJson(list)).apply();
    }


    public static String readStr(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, null);
    }

    /**
     * defaultWord is returned only when the key is absent, not when it holds an empty string.
     */
    public static String readStr(Context context, String key, String defaultWord) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultWord);
    }

    public static boolean readBool(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, false);
    }

    public static int readInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(key, 0);
    }

    public static ArrayList readListOfBeaconDetected(Context context, String key) {
        //JSONのリストを受け取る
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<BeaconDetectedModel>>() {
        }.getType();
        // A missing key gives null JSON, for which Gson returns null. The method can therefore
        // return null as well as an empty or filled list.
        ArrayList<BeaconDetectedModel> detectedList = gson.fromJson(json, type);
        if (!CommonUtil.isNullOrEmpty(detectedList)) {
            // Sorted oldest detection first, and the sort is stable. An entry whose detect date
            // doesn't parse compares equal to everything, and each failed parse queues an error
            // dialog.
            Collections.sort(detectedList, new Comparator<BeaconDetectedModel>() {
                @Override
                public int compare(BeaconDetectedModel o1, BeaconDetectedModel o2) {
                    Date date1 = CommonUtil.stringToDateTime(o1.getDetectDate());
                    Date date2 = CommonUtil.stringToDateTime(o2.getDetectDate());
                    if (date1 == null || date2 == null) {
                        return 0;
                    }
                    return date1.compareTo(date2);
                }
            });
        }
        return detectedList;
    }

    public static boolean contain(Context context, String key) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(key)) {
            return false;
        }
        // True only for a stored non-empty string. A key that holds another type makes getString
        // throw ClassCastException.
        return !CommonUtil.isNullOrEmpty(readStr(context, key));
    }

    /**
     * Removes the key whatever type or value it holds.
     */
    public static void remove(Context context, String key) {
        // An absent key is skipped, so no editor is opened for it.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains(key)) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().remove(key).apply();
        }
    }

}
