package com.mivorio.adclient.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.mivorio.adclient.android.utils.Utils;

import java.util.Locale;

/**
 * Class holding device information required to meet ad targeting parameters.
 */
public class DeviceContext extends PhoneStateListener{
	
	/** The phone number. */
	private String phoneNumber;
	
	/** The country code. */
	private String countryCode;
	
	/** The network operator. */
	private String networkOperator;
	
	/** The network type. */
	private int networkType;
	
	/** The phone type. */
	private int phoneType;
	
	/** The device id. */
	private String deviceId;
	
	private String androidId;
	
	/** The wifi enabled. */
	private boolean wifiEnabled;
	
	/** The network operator name. */
	private String networkOperatorName;
	
	/** The cell location. */
	private CellLocation cellLocation;
	
	/** The latitude and longitude. */
	private double lat,lng;
	
	/**
	 * Instantiates a new device context.
	 * 
	 * @param context - context.
	 */
	public DeviceContext(Context context){
		lat = 0d;
		lng = 0d;
		// Outside a binder call, the calling pid and uid are this process's own, so this checks
		// the app's own permission. Without it, every telephony field stays null or 0.
		if(context.checkPermission(
		        android.Manifest.permission.READ_PHONE_STATE, 
		        android.os.Binder.getCallingPid(),
		        android.os.Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED){
			
			TelephonyManager telmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telmgr != null){
				deviceId = telmgr.getDeviceId();
				phoneNumber = telmgr.getLine1Number();
				countryCode = telmgr.getNetworkCountryIso();
				networkOperator = telmgr.getNetworkOperator();
				networkType = telmgr.getNetworkType();
				phoneType = telmgr.getPhoneType();
				networkOperatorName = telmgr.getNetworkOperatorName();
				
				// Network details are written to the debug log; the phone number is not.
				Log.d(AdApiConstants.SDK, "country code:" + this.countryCode);
				Log.d(AdApiConstants.SDK, "Network Operator:" + this.networkOperator);
				Log.d(AdApiConstants.SDK, "Network Type:" + this.networkType);
				Log.d(AdApiConstants.SDK, "Phone type:" + this.phoneType);

				if(context.checkPermission(
				        android.Manifest.permission.ACCESS_COARSE_LOCATION, 
				        android.os.Binder.getCallingPid(),
				        android.os.Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED){
				}
			}
		}
		
		// The ANDROID_ID is read regardless of permissions and may be null.
		this.androidId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		Log.d(AdApiConstants.SDK, "AndroidID = " + androidId);
		
		if(context.checkPermission(
		        android.Manifest.permission.ACCESS_WIFI_STATE, 
		        android.os.Binder.getCallingPid(),
		        android.os.Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED){
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiEnabled = wifi != null && wifi.isWifiEnabled();
		}
		
		if(context.checkPermission(
		        android.Manifest.permission.ACCESS_FINE_LOCATION, 
		        android.os.Binder.getCallingPid(),
		        android.os.Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED){
			
			LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Only the last cached GPS fix is used, and no new one is requested. It may be stale,
			// or null, in which case lat and lng stay 0.
			Location loc = mgr.getLastKnownLocation("gps");
			if(loc != null){
				this.lat = loc.getLatitude();
				this.lng = loc.getLongitude();
			}
		}
		
	}
	
	/**
	 * Returns the device's Id.
	 * 
	 * @return the device id
	 */
	public String getDeviceId(){
		// A null ANDROID_ID is replaced by one fixed placeholder, so all such devices report the
		// same id. The telephony deviceId is not used here.
		return androidId == null ? "ANDROID_SIMULATOR_0" : androidId;
	}
	
	/**
	 * Gets the Android ID.
	 * 
	 * @return the android id, or a simulator placeholder if unavailable
	 */
	public String getAndroidId(){
		return androidId == null ? "ANDROID_SIMULATOR_0" : androidId;  
	}
	/**
	 * Gets the phone number.
	 * 
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	/**
	 * Gets the country code.
	 * 
	 * @return the country code
	 */
	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * Gets the network operator.
	 * 
	 * @return the network operator
	 */
	public String getNetworkOperator() {
		return networkOperator;
	}
	
	/**
	 * Gets the network operator name.
	 * 
	 * @return the networkOperatorName
	 */
	public String getNetworkOperatorName() {
		return networkOperatorName;
	}
	
	/**
	 * Gets the network type.
	 * 
	 * @return the networkType
	 */
	public int getNetworkType() {
		return networkType;
	}
	
	
	/**
	 * Gets the phone type.
	 * 
	 * @return the phone type
	 */
	public int getPhoneType() {
		return phoneType;
	}
	
	/**
	 * Checks if is wifi enabled.
	 * 
	 * @return true, if is wifi enabled
	 */
	public boolean isWifiEnabled() {
		return wifiEnabled;
	}
	
	
	/**
	 * Builds the user agent as Android_&lt;country&gt;_&lt;brand&gt;_&lt;model&gt;_&lt;product&gt;_&lt;sdk&gt;,
	 * encoded with Utils.encode.
	 * 
	 * @return the user agent
	 */
	public String getUserAgent(){	
        // For example, country "US" gives
        // "Android_US_<brand>_<model>_<product>_QuattroWirelessSDK/2.0" before encoding. An empty
        // country yields "Android__...".
        Locale locale = Locale.getDefault();

        StringBuffer sb = new StringBuffer();
        sb.append("Android").append("_");
        sb.append(locale.getCountry()).append("_");
        sb.append(Build.BRAND).append("_");        //manufacturer
        sb.append(Build.MODEL).append("_");      //Model
        sb.append(Build.PRODUCT).append("_");    //Product
        sb.append(AdApiConstants.SDK);
        
        return Utils.encode(sb.toString(), null);
	}
	
	/**
	 * Reads the Android ID.
	 * 
	 * @param context - context
	 * 
	 * @return the Android ID.
	 */
	public static String getDeviceId(Context context){
        // Unlike the instance method, this returns null when no ANDROID_ID is available.
        return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * Gets the latitude.
	 * 
	 * @return the latitude
	 */
	public double getLatitude(){
		return this.lat;
	}
	
	
	/**
	 * Gets the longitude.
	 * 
	 * @return the longitude
	 */
	public double getLongitude(){
		return this.lng;
	}

	/** 
	 * {@inheritDoc}
	 * @see android.telephony.PhoneStateListener#onCellLocationChanged(android.telephony.CellLocation)
	 */
	@Override
	public void onCellLocationChanged(CellLocation location) {	
		super.onCellLocationChanged(location);
		// The location is stored even when it is not a GSM one.
		this.cellLocation = location;
		if(this.cellLocation != null){
			try{
				// A non-GSM cell location throws ClassCastException, which is only logged.
				GsmCellLocation loc = (GsmCellLocation)this.cellLocation;
				if(loc != null){
					Log.d(AdApiConstants.SDK, "CellId:" + loc.getCid());
					Log.d(AdApiConstants.SDK, "cell Location Area Code:" + loc.getLac());
				}
			}catch(ClassCastException e){
				Log.e(AdApiConstants.SDK, e.getMessage());
			}
		}
	}
}
