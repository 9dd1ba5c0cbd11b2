package com.mivorio.adclient.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mivorio.adclient.android.utils.HttpResponse;
import com.mivorio.adclient.android.utils.Utils;

import java.text.MessageFormat;

/**
 * Class to register your application with our servers.
 */
public class AdApiRegistration {
	
	/** URL template used to log the registration action. */
	public static final String REGISTER_APP_URL = "{0}logAction?advid={1}&udid={2}";
	
	/** Preference key marking the user as registered. */
	public static final String PREF_NAME = "userRegistered";
	
	/** The Constant PREFS_FILE_NAME. */
	public static final String PREFS_FILE_NAME = "QWAdApiPrefsFile";
	
	

	/**
	 * Registers the application in a background thread unless it is already
	 * marked as registered in the SharedPreferences.
	 * 
	 * @param context - context.
	 */
	public static void registerApplication(final Context context){
		// Checking the flag on the calling thread first means no thread is started once the app is
		// registered.
		if(!isRegistered(context)){
			
			final DeviceContext deviceContext = new DeviceContext(context);
			final String url = MessageFormat.format(REGISTER_APP_URL, 
													AdApiConfig.getAPIUrl(), 
													AdApiConfig.getPublisherId(), 
													deviceContext.getDeviceId());
			
			final SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
			Runnable registrationTask = new Runnable(){
				public void run(){
					try{
						// Re-checking the flag under the class lock means that if several calls
						// start threads, only one sends the request once registration has
						// succeeded. The flag is committed before the lock is released.
						synchronized(AdApiRegistration.class){
							if(!settings.getBoolean(PREF_NAME, false)){
								HttpResponse response =  Utils.processUrl(url, deviceContext.getUserAgent());
								// Only a 200 reply stores the flag; a failed call leaves it unset
								// so the next call retries.
								if(response != null && response.getReturnCode() == 200){
									SharedPreferences.Editor editor = settings.edit();
									editor.putBoolean(PREF_NAME, true);
									editor.commit();
								}			
							}				
						}	
					}catch(Throwable e){
						// Catching Throwable keeps any failure inside the background thread.
						Log.e(AdApiConstants.SDK, "Problem during registration:" + url, e);
					}
				}
			};			
			new Thread(registrationTask).start();
		}
	}
	
	/**
	 * Checks if is registered.
	 * 
	 * @param context - context.
	 * 
	 * @return true, if is registered
	 */
	public static boolean isRegistered(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PREF_NAME, false);	
	}
	
	
	
}
