/*
 * Runs app-wide state and iBeacon scanning through the AltBeacon library, and keeps a static
 * reference to itself for other classes and for its own callbacks. startBeacon builds one Region
 * per beacon UUID stored in the database and starts a RegionBootstrap. Region state then comes to
 * didDetermineStateForRegion, which starts ranging inside a region and stops ranging and checks
 * out outside it. Ranged beacons go to DetectBeaconsInRegionThread on a single-thread executor.
 * Process lifecycle events switch the foreground pause between scans. stopBeacon undoes all of
 * this and is also triggered by shutdown, Bluetooth-off and GPS-off broadcasts.
 */
package jp.belnonex.campuseme.tokoha.application;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LessonActionActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.ibeacon.BeaconNotDetect;
import jp.belnonex.campuseme.tokoha.ibeacon.DetectBeaconsInRegionThread;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Application
 */
public class ObiconApplication extends Application implements BootstrapNotifier, LifecycleObserver {
	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static ObiconApplication obiconApp;

	// <ibeacon>
	private BeaconManager beaconManager;
	/**
	 * Rebuilt on every startBeacon call, with one entry per UUID that parses as an Identifier.
	 */
	private ArrayList<Region> regions;
	private RegionBootstrap regionBootstrap;
	/**
	 * Three identifiers follow the 0215 matcher, so each Region here sets only the first (the
	 * 16-byte UUID) and leaves the other two null to match any value.
	 */
	public final String IBEACON_PARSER = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
	/**
	 * One cycle is a 5000 ms scan plus a pause: in the foreground 5000 + 5000 = 10 s, in the
	 * background 5000 + 10000 = 15 s.
	 */
	public final int SCAN_MILLISEC = 5000;
	public final int SCAN_BETWEEN_MILLISEC_FORE = 5000;
	public final int SCAN_BETWEEN_MILLISEC_BACK = 10000;
	private BroadcastReceiver shutdownReceiver;
	AppBluetoothReceiver appBluetoothReceiver;
	AppGpsSettingReceiver appGpsSettingReceiver;
	/**
	 * Replaced on each startBeacon after the previous one is shut down.
	 */
	ExecutorService executorService;
	// </ibeacon>

	// 選択されたプッシュ通知のサーバーメッセージID
	private int pushNoticeId = 0;
	// 選択されたプッシュ通知のリンクURL
	private String pushLinkUrl = "";

	// notification
	private NotificationManager notificationManager;
	// Context(Activity)
	private Context displayContext;

	// Lifecycle Hooks
	private boolean isForeground;

	public static ObiconApplication getInstance() {
		return obiconApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		obiconApp = this;

		// ライフサイクル起動設定
		registerActivityLifecycleCallbacks(new LifecycleHandler());
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		this.setNotificationManager((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));


		// The flag is cleared before the restart, so one stored flag leads to one restart. Setting
		// foreground to false first makes startBeacon choose the 10000 ms pause.
		if (SharedPreferenceUtil.readBool(this, "startBeaconFlg")) {
			SharedPreferenceUtil.storeBool(this, "startBeaconFlg",false);
			setForeground(false);
			startBeacon();
		}
		// If the scan notification on channel "obicon_background" is still showing, scanning is
		// resumed in the new process. This needs the coarse location permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

				// バックグラウンド通知が表示中ならスキャンを再開する
				for (StatusBarNotification notiData : getNotificationManager().getActiveNotifications()) {
					if (notiData.getNotification().getChannelId().equals("obicon_background")) {
						startBeacon();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	private void onAppResume() {
		// Switches to the shorter pause between scans. When the shown screen is a
		// LessonActionActivity, it is also asked to refresh and to redraw the beacon status.
		obiconApp.setForeground(true);
		obiconApp.changeScanPeriod();
		if (obiconApp.getDisplayContext() != null &&
				obiconApp.getDisplayContext().getClass().equals(LessonActionActivity.class)) {

			Intent intent = new Intent("refreshRessonAction");
			intent.putExtra("showWaitView", true);
			sendBroadcast(intent);

			sendBroadcast(new Intent("changeBeaconStatusView"));
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	private void onAppPause() {
		// Any running scan goes back to the 10000 ms pause.
		obiconApp.setForeground(false);
		obiconApp.changeScanPeriod();
	}

	public int getPushNoticeId() {
		return pushNoticeId;
	}

	public void setPushNoticeId(int pushNoticeId) {
		this.pushNoticeId = pushNoticeId;
	}

	public String getPushLinkUrl() {
		return pushLinkUrl;
	}

	public void setPushLinkUrl(String pushLinkUrl) {
		this.pushLinkUrl = pushLinkUrl;
	}

	// implement getter and setter
	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	public Context getDisplayContext() {
		return this.displayContext;
	}

	public void setDisplayContext(Context displayContext) {
		this.displayContext = displayContext;
	}

	public boolean isForeground() {
		return this.isForeground;
	}

	public void setForeground(boolean isForeground) {
		this.isForeground = isForeground;
	}

	/**
	 * If a consumer is already bound, everything is stopped first so that notifiers, the bootstrap
	 * and the receivers are not registered twice. stopBeacon sets beaconManager to null, so the
	 * instance is fetched again.
	 */
	public void startBeacon() {
		beaconManager = BeaconManager.getInstanceForApplication(this);

		if (beaconManager.isAnyConsumerBound()) {
			stopBeacon();
			beaconManager = BeaconManager.getInstanceForApplication(this);
		}

		//Enabling verbose debug logging(Optional)
		BeaconManager.setDebug(true);

		//Setting iBeacon parser
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_PARSER));

		// With region state persistence off, each start determines region state again, so
		// didDetermineStateForRegion fires anew.
		beaconManager.setBackgroundMode(false);
		beaconManager.setRegionStatePersistenceEnabled(false);

		//Setting scan period and range
		beaconManager.setForegroundScanPeriod(SCAN_MILLISEC);
		// Reads the foreground flag at start time; changeScanPeriod keeps it current afterwards.
		if (isForeground()) {
			beaconManager.setForegroundBetweenScanPeriod(SCAN_BETWEEN_MILLISEC_FORE);
		} else {
			beaconManager.setForegroundBetweenScanPeriod(SCAN_BETWEEN_MILLISEC_BACK);
		}
		beaconManager.setBackgroundScanPeriod(SCAN_MILLISEC);
		beaconManager.setBackgroundBetweenScanPeriod(SCAN_BETWEEN_MILLISEC_BACK);
		//To monitor multiple regions
		regions = new ArrayList<Region>();
		// UUIDs that fail to parse are skipped. An empty list starts a bootstrap with no regions.
		for (String uuid : getUuidList()) {
			Identifier id1;
			try {
				id1 = Identifier.parse(uuid);
			}catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// The UUID string serves as the region's unique id.
			regions.add(new Region(uuid, id1, null, null));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// 共通部品よりiBeaconスキャンの通知設定を取得する
			NotificationCompat.Builder builder = CommonUtil.getNotificationTemplate(this, "obicon_background");
			builder.setContentTitle(getString(R.string.IF99010));

			// iBeaconのスキャンを有効にする
			beaconManager.enableForegroundServiceScanning(builder.build(), 1);

		}

		//ibeaconスキャン停止のレシーバー設定
		settingReceiver();
		//Starting iBeacon monitor
		regionBootstrap = new RegionBootstrap(this, regions);
		//Starting iBeacon Ranging
		if (executorService != null) {
			executorService.shutdown();
		}
		// get() blocks the range callback until detection ends, so each batch of beacons is
		// handled one at a time, in order. The isShutdown check reads the field, so it always sees
		// the current executor.
		executorService = Executors.newSingleThreadExecutor();
		beaconManager.addRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				try {
					if (executorService.isShutdown()) return;
					DetectBeaconsInRegionThread thread = new DetectBeaconsInRegionThread(beacons, obiconApp);
					executorService.submit(thread).get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Lets screens redraw the beacon status once scanning is set up.
		sendBroadcast(new Intent("changeBeaconStatusView"));

	}

	@Override
	public void didEnterRegion(Region region) {

	}

	@Override
	public void didExitRegion(Region region) {

	}

	@Override
	public void didDetermineStateForRegion(int monitorState, Region region) {
		// INSIDE starts ranging. Any other state stops ranging and checks out with the region's
		// UUID string.
		if (monitorState == MonitorNotifier.INSIDE) {
			try {
				beaconManager.startRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				beaconManager.stopRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// ibeacon停止機能
			new BeaconNotDetect(this).checkout(region.getId1().toString());
		}
	}

	/**
	 * Only the foreground pause changes, because the background values are fixed in startBeacon.
	 * Returns without doing anything if startBeacon has not run. updateScanPeriods is sent only
	 * while a consumer is bound.
	 */
	public void changeScanPeriod() {
		if (beaconManager == null) {
			return;
		}
		if (isForeground()) {
			beaconManager.setForegroundBetweenScanPeriod(SCAN_BETWEEN_MILLISEC_FORE);
		} else {
			beaconManager.setForegroundBetweenScanPeriod(SCAN_BETWEEN_MILLISEC_BACK);
		}
		try {
			if (beaconManager.isAnyConsumerBound()) {
				beaconManager.updateScanPeriods();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no manager and nothing bound, it only turns off foreground-service scanning. If a
	 * consumer is bound, it goes on with a freshly fetched instance.
	 */
	public void stopBeacon() {
		if (beaconManager == null) {
			beaconManager = BeaconManager.getInstanceForApplication(this);
			if (!beaconManager.isAnyConsumerBound()) {
				beaconManager.disableForegroundServiceScanning();
				return;
			}
		}
		// Exceptions here are caught, so the fields are still cleared and the receivers still
		// unregistered.
		try {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.removeAllMonitorNotifiers();
			regionBootstrap.disable();
		} catch (Exception e) {
			e.printStackTrace();
		}

		beaconManager = null;
		regionBootstrap = null;

		sendBroadcast(new Intent("changeBeaconStatusView"));
		// レシーバー解除
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Catching each one separately lets the other two still be removed.
			unregisterReceiver(shutdownReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(appBluetoothReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(appGpsSettingReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True from the end of startBeacon until stopBeacon clears both fields.
	 */
	public boolean isMonitoringRegion() {
		// beaconmanager and region not null
		return (beaconManager != null && regionBootstrap != null);
	}

	/**
	 * Called by each startBeacon; stopBeacon unregisters all three receivers.
	 */
	private void settingReceiver() {

		// シャットダウン状態ブロードキャストレシーバー
		IntentFilter sdFilter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
		shutdownReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				obiconApp.stopBeacon();
			}
		};
		registerReceiver(shutdownReceiver, sdFilter);

		// BLE変更状態ブロードキャストレシーバー
		IntentFilter bFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		appBluetoothReceiver = new AppBluetoothReceiver();
		registerReceiver(appBluetoothReceiver, bFilter);

		// GPS状態変更ブロードキャストレシーバ
		appGpsSettingReceiver = new AppGpsSettingReceiver();
		IntentFilter gFilter = new IntentFilter();
		gFilter.addAction("android.location.PROVIDERS_CHANGED");
		registerReceiver(appGpsSettingReceiver, gFilter);
	}

	private ArrayList<String> getUuidList() {

		// A null result becomes an empty list, so startBeacon can loop over it without a check.
		ArrayList<String> uuidList = DBAdapter.getInstance().getBeaconDistinctStr(new String[]{"uuid"});
		if (uuidList == null) {
			uuidList =  new ArrayList<>();
		}

		return uuidList;
	}

	private class AppBluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// 画面表示中は処理しない
			if (getDisplayContext() != null) return;

			// Only the OFF state stops scanning. Checkout with null is used because no single
			// region applies.
			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
				obiconApp.stopBeacon();
				// ibeacon停止機能
				new BeaconNotDetect(context).checkout(null);
			}
		}
	}

	private class AppGpsSettingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// 画面表示中は処理しない
			if (getDisplayContext() != null) return;

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Scanning stops once the GPS provider is disabled, whichever provider change caused
			// the broadcast.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				obiconApp.stopBeacon();
				// ibeacon停止機能
				new BeaconNotDetect(context).checkout(null);
			}
		}
	}
}
