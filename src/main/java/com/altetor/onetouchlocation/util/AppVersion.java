/*
 * Returns the installed versionName from the package manager. A null context gives a fixed
 * fallback string, and an exception during the lookup gives an empty string.
 */
package com.altetor.onetouchlocation.util;

import android.content.Context;

public class AppVersion {
	public static final String logTag = AppVersion.class.getSimpleName();
	
    public static String getAppVersion(final Context context) {

		String appVersion = null;
			
	    try {
			  if (context != null) {
				  appVersion = context.getPackageManager().
				    		getPackageInfo(context.getPackageName(), 0).versionName;
			  }
			  else {
				  appVersion = "5.0.0";
				  
				  LogUtils.logErrorMessage(logTag,
						  "getAppVersionString context=" + context + " fallback to hardcoded version=" + appVersion);
			  }
		}
	    catch (Exception e) {
			appVersion = "";
	    	e.printStackTrace();
		}
	    
	    return appVersion;
	}
}
