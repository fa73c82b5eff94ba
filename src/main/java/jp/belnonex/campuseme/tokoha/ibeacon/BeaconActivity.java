/*
 * Drives beacon start and stop from one screen. onCreate records the GPS provider state, registers
 * the network and location-provider receivers, then asks for coarse location. A grant, or any
 * pre-M device, leads to the Bluetooth enable request, whose answer seeds the cached Bluetooth
 * state, runs the combined check and only then registers the Bluetooth receiver. The cached fields
 * are shared by the callbacks and both inner receivers, so a recheck runs only when a setting
 * actually changes.
 */
package jp.belnonex.campuseme.tokoha.ibeacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.receiver.NetworkReceiver;
import jp.belnonex.campuseme.tokoha.utils.CommonUtil;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * Gates beacon scanning on location permission, GPS and Bluetooth, and, once the Bluetooth request
 * is answered, re-checks whenever either setting changes.
 */
public class BeaconActivity extends AppCompatActivity {

	/**
	 * Passed to startActivityForResult for the Bluetooth enable prompt; the location code is
	 * matched in onRequestPermissionsResult.
	 */
	final static int REQUEST_PERMISSION_BL = 1;
	final static int REQUEST_PERMISSION_LOCATION = 2;

	/**
	 * Last seen GPS provider state; the location receiver compares against it so broadcasts that
	 * leave GPS unchanged are ignored.
	 */
	boolean beforeEnableGps;
	GpsSettingReceiver gpsSettingReceiver;

	/**
	 * Only ever assigned STATE_ON or STATE_OFF, and stays 0 until onActivityResult first runs.
	 */
	int beforeBluetoothState;
	BluetoothReceiver bluetoothReceiver;

	NetworkReceiver networkReceiver;

	ObiconApplication obiconApp;

	ExecutorService executorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obiconApp = ObiconApplication.getInstance();
		executorService = Executors.newSingleThreadExecutor();
		LocationManager locationManager
				= (LocationManager)getSystemService(LOCATION_SERVICE);
		// Captured before any receiver is registered, so the first PROVIDERS_CHANGED broadcast is
		// compared against the real starting value.
		beforeEnableGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		settingReceiver();
		requestLocationPermission();
	}

	@Override
	protected void onDestroy() {
		// Below O, active region monitoring is recorded as true in startBeaconFlg before the
		// screen goes away.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if(obiconApp.isMonitoringRegion()) {
				SharedPreferenceUtil.storeBool(this, "startBeaconFlg", true);
			}
		}
		// From O on, beacons are stopped if coarse location is still denied.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
				obiconApp.stopBeacon();
			}
		}
		// Each unregister is guarded separately because IllegalArgumentException is thrown for a
		// receiver that is not registered, such as the Bluetooth receiver when the screen closes
		// before the enable prompt is answered.
		try {
			unregisterReceiver(networkReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(bluetoothReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
		unregisterReceiver(gpsSettingReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		obiconApp.setDisplayContext(null);
		super.onDestroy();
	}

	private void settingReceiver() {
		networkReceiver = NetworkReceiver.getInstance();
		registerReceiver(networkReceiver, NetworkReceiver.NETWORK_INTENT_FILTER);
		gpsSettingReceiver = new GpsSettingReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.location.PROVIDERS_CHANGED");
		registerReceiver(gpsSettingReceiver, filter);
	}

	private void requestBluetoothPermission() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth; the dialog is shown, no Bluetooth
		// receiver is ever registered and no combined check runs.
		if(bluetoothAdapter == null) {
			CommonUtil.showDialogOk(this, "", getString(R.string.IF99008));
			return;
		}
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_PERMISSION_BL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, for example the user declining the prompt, is cached as
		// off.
		if(resultCode == RESULT_OK) {
			beforeBluetoothState = BluetoothAdapter.STATE_ON;
		} else {
			beforeBluetoothState = BluetoothAdapter.STATE_OFF;
		}
		checkGpsAndBluetoothSetting();
		// Registered only after the state is seeded, so the receiver's first comparison uses a
		// real value rather than 0.
		IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
		bluetoothReceiver = new BluetoothReceiver();
		registerReceiver(bluetoothReceiver, filter);
	}

	private void requestLocationPermission() {
		// Runtime permissions do not exist before M, so the Bluetooth step follows directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionLocation
					= ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if(permissionLocation == PackageManager.PERMISSION_GRANTED) {
				requestBluetoothPermission();
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_PERMISSION_LOCATION);
			}
		} else {
			requestBluetoothPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(REQUEST_PERMISSION_LOCATION == requestCode) {
			// An empty result means the request was cancelled; treat it as denied
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestBluetoothPermission();
			} else {
				CommonUtil.showDialogOk(this, "", getString(R.string.IF99009));
				obiconApp.stopBeacon();
				new BeaconNotDetect(this).checkout(null);
			}
		}
	}

	/**
	 * Works from the cached flags, not live queries. With GPS on and Bluetooth STATE_OFF it clears
	 * startBeaconFlg, stops beacons, checks out and names Bluetooth in the dialog; when both are
	 * off, only location is named.
	 */
	private void checkGpsAndBluetoothSetting() {
		boolean isGps = beforeEnableGps;
		boolean isBluetooth = beforeBluetoothState == BluetoothAdapter.STATE_ON;
		if(isGps && isBluetooth) {
			obiconApp.startBeacon();
		} else {
			SharedPreferenceUtil.storeBool(this, "startBeaconFlg", false);
			obiconApp.stopBeacon();
			new BeaconNotDetect(this).checkout(null);
			if(!isGps) {
				// The dialog is shown on the application's display context rather than on this
				// activity.
				CommonUtil.showDialogOk(obiconApp.getDisplayContext(), "",
						CommonUtil.msgFormat(getString(R.string.IF99005), getString(R.string.location_info)));
			} else {
				CommonUtil.showDialogOk(obiconApp.getDisplayContext(), "",
						CommonUtil.msgFormat(getString(R.string.IF99005), getString(R.string.bluetooth)));
			}
		}
	}

	private class GpsSettingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocationManager locationManager
					= (LocationManager)getSystemService(LOCATION_SERVICE);
			boolean nowEnableGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(beforeEnableGps == nowEnableGps) {
				return;
			} else {
				beforeEnableGps = nowEnableGps;
				// Until the Bluetooth request is answered (never, if location was denied) the
				// Bluetooth state is unknown, so there is nothing to re-check yet.
				if(bluetoothReceiver != null) {
					checkGpsAndBluetoothSetting();
				}
			}
		}
	}

	private class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Intermediate states such as turning on or off match no branch and leave the cache
			// untouched, so the final ON or OFF broadcast still differs from it and triggers the
			// check.
			if(bluetoothAdapter.getState() == beforeBluetoothState) {
				return;
			} else if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				beforeBluetoothState = BluetoothAdapter.STATE_ON;
				checkGpsAndBluetoothSetting();
			} else if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				beforeBluetoothState = BluetoothAdapter.STATE_OFF;
				checkGpsAndBluetoothSetting();
			}
		}
	}
}
