/*
 * Static app settings. It builds service endpoint strings from one base address and reads the
 * installed package's version code and name through the application's package manager. It also
 * returns fixed links and a device description string. Each endpoint getter appends its path to
 * getServerUrl, which takes the base from a system property and falls back to a built-in default.
 */
package app.core;

import android.os.Build;

import com.dalrovo.activity.TL_MainApplication;

/*
* **************************************************
* 功能：app信息类
* 备注：
*		1. 用于配置服务器地址信息
*		2。版本更新地址信息
* **************************************************
* */
public abstract class AppInfo {

	
	/**
	 * isReleaseServer returns true unconditionally, so callers get either the property value or
	 * its default, never the empty string.
	 */
	public static String getServerUrl() {
		if(isReleaseServer()) {
			return System.getProperty("app.server.url", "https://api.talkapp.example/api/client");
		} else {
			return "";
		}		
	}
	
	/**
	 * From API 28 the long version code is read; older releases use the int field. Any exception
	 * is swallowed and 0 is returned.
	 */
	public static long getVersionCode()
	{
		long versionCode = 0;
		try {
			if(Build.VERSION.SDK_INT>= 28) {
				versionCode = TL_MainApplication.getInstance().getPackageManager().getPackageInfo(TL_MainApplication.getInstance().getPackageName(), 0).getLongVersionCode();
			} else {
				versionCode = TL_MainApplication.getInstance().getPackageManager().getPackageInfo(TL_MainApplication.getInstance().getPackageName(), 0).versionCode;
			}
		} catch (Exception e) {
		}

		return versionCode;
	}


	/**
	 * Returns "0" if the package lookup throws.
	 */
	public static String getVersionName()
	{
		String versionName = "0";
		try {
			// 获取软件版本名，对应AndroidManifest.xml下android:versionName
			versionName = TL_MainApplication.getInstance().getPackageManager().getPackageInfo(TL_MainApplication.getInstance().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return versionName;
	}



	public static String getLatestVersionUrl() {
		return getServerUrl() + "/getlatestversion?app=tl2k";
	}

	public static String getAppLogUrl() {
		return getServerUrl() + "/appLog";
	}

	public static String getAppVersion() {
		return "3.0.53";
	}

	/**
	 * Joins maker, model and release; for example, maker X and model Y on release 13 give
	 * X_Y_Android:13.
	 */
	public static String getDeviceInfo() {
		return (android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL + "_" + "Android" + ":" + android.os.Build.VERSION.RELEASE);
	}

	public static boolean isReleaseServer() {
		return true;
	}
 
	public static String getSysVersionUrl() {
		return "https://api.talkapp.example/api/sys/getsysver";
	}

	public static String getIcpNumber() {
		return "苏ICP备13046505号-5A";
	}
	public static String getBeianUrl() {
		return "https://beian.miit.gov.cn";
	}

	public static String getPrivacyUrl() {
		return "https://h5.talkapp.example/privacy.html";
	}

	public static String getUserAgreementUrl() {
		return "https://h5.talkapp.example/userAgreement.html";
	}
}
