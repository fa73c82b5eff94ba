/*
 * Keeps the application's displayContext pointing at the screen the user is looking at. It sets it
 * on start and on resume, and clears it on destroy only if it still points at the screen being
 * destroyed.
 */
package jp.belnonex.campuseme.tokoha.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activityのライフサイクル監視
 * <p>
 * 表示中の画面(Activity)をアプリケーションのdisplayContextに保持する。
 * 画面が見え始めた時点(onStart/onResume)で設定し、その画面が破棄された時点で解除する。
 * バックグラウンドに回っただけの画面は保持したままなので、画面の有無はnullか否か、
 * 前面か否かはObiconApplication.isForeground()で判定する。
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// 画面のonStart処理(授業画面の再描画など)から既に表示中と判定できるように設定する
		ObiconApplication.getInstance().setDisplayContext(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// ダイアログ風の画面から戻った場合はonStartを通らないため、ここでも設定する
		ObiconApplication.getInstance().setDisplayContext(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// 別の画面に切り替わった後なら、その画面の設定を残す
		ObiconApplication application = ObiconApplication.getInstance();
		// Compared by identity. For example, when screen A opens B, B's onStart sets B first, so
		// A's later destroy finds B and leaves it in place.
		if (application.getDisplayContext() == activity) {
			// Cleared only when the last shown screen is destroyed with nothing newer taking its
			// place.
			application.setDisplayContext(null);
		}
	}
}
