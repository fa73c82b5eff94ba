/*
 * Chooses a browser package that can host a Custom Tab. It lists the activities that handle a
 * plain http VIEW intent and keeps the packages that also declare the Custom Tabs connection
 * service. Among those it prefers the default handler. The result is null when no package
 * qualifies.
 */
package jp.belnonex.campuseme.tokoha.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Customタブ用のヘルパー
 */
public class CustomTabsHelper {

    /**
     * Customタブに対応したブラウザのパッケージ名を取得する
     * <p>
     * 既定のブラウザが対応していればそれを、そうでなければ対応しているブラウザの最初の1つを返す。
     *
     * @param context コンテキスト
     * @return パッケージ名。対応したブラウザがない場合はnull
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();

        // URLを開くことができるアプリ
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // May be null when nothing handles the intent. The package name is only used to rank the
        // candidates below.
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        // 既定のブラウザ以外も含めて取得する
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The MATCH_ALL constant exists only from API 23, so older releases query with flags
            // 0.
            flags = PackageManager.MATCH_ALL;
        }
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, flags);

        // そのうちCustomタブのサービスを持つアプリ
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A non-null result means this package declares a service for the Custom Tabs
            // connection action.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty()) {
            return null;
        }
        if (defaultViewHandlerPackageName != null
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            return defaultViewHandlerPackageName;
        }
        // Order follows queryIntentActivities. For example, supporting packages [a, b] with
        // default handler b give b, while default handler c gives a.
        return packagesSupportingCustomTabs.get(0);
    }
}
