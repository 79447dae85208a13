/*
 * Collects app and device details and posts analytics sessions as small XML payloads to fixed
 * HTTPS endpoints, through one shared instance from Instance(). Start must run first: it keeps the
 * application context and, only when a network is connected, makes a new random session id, stores
 * the app key, sets the event flags and sends the start record. postEvent and postEventAttribute
 * then add event records under that session id, and Stop sends one closing record. Each record is
 * built on the calling thread and handed to a new zalnorioUploader thread, so calls return before
 * any upload finishes.
 */
package com.zalnorio.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class zalnorio {

	public static final String TAG = "ZALNORIO";
	public static String ZALNORIO_VER = "0.6";
	private Context appContext;
	/**
	 * Created lazily; Instance is synchronized, so concurrent first calls still create just one
	 * object.
	 */
	private static zalnorio ref;

	/**
	 * strGUID and strAppID stay empty until Start sees a network; after that every record carries
	 * them as its session id and key attributes.
	 */
	private String strGUID = "";
	private String strAppID = "";
	private StringBuilder dataToSend;
	/**
	 * False and true until Start finds a network, so postEvent, postEventAttribute and Stop do
	 * nothing before that.
	 */
	private Boolean sentBeginAnalytics = false;
	/**
	 * Starts true so Stop sends nothing until a session has begun; Start and PostStartAnalytics
	 * clear it, and Stop sets it again, so a second Stop without a new Start sends no second
	 * closing record.
	 */
	private Boolean sentEndAnalytics = true;

	private zalnorio() {
	}

	public static synchronized zalnorio Instance() {
		if (ref == null) {
			ref = new zalnorio();
		}
		return ref;
	}

	/**
	 * Refusing copies keeps the object from Instance the only instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	/**
	 * 
	 * @param strCode Zalnorio ApplicationID
	 * @param currentContext Application Current Context
	 */
	public void Start(String strCode, Context currentContext) {
		// The application context is kept even when no network is found, and it lives as long as
		// the process, unlike an activity context held by the singleton.
		appContext = currentContext.getApplicationContext();
		
		if (isNetworkAvailable())
		{
			Log.v("test network", "true");
			// Each Start that finds a network makes a fresh id, so calling it again begins a
			// separate session rather than continuing the old one.
			strGUID = UUID.randomUUID().toString();
			strAppID = strCode;
			sentBeginAnalytics = true;
			sentEndAnalytics = false;
			PostStartAnalytics();
		}
	}
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Null is tested first because getActiveNetworkInfo returns null with no active network,
        // and the network must be both available and connected. It reads appContext, so callers
        // test their flags first to keep it from running before Start.
        return connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
       
	}
	/**
	 * Stops zalnorio and send ended analytics session and ending time
	 */
	public void Stop() {
		// Before any Start the flag is still true, so the && stops before isNetworkAvailable reads
		// the null appContext. Without a network the flag stays false, so a later Stop can still
		// send the closing record.
		if (sentEndAnalytics == false && isNetworkAvailable())
		{
			 SendDataTo("https://www.zalnorio.com/ggl/pe", String.format("text=<session id='%s' key='%s' ver='%s'>", strGUID, strAppID, this.getAppVersion()) + String.format("<closingtime>%s</closingtime>", this.getTimeAsDatetime()) + "</session>");
			 sentEndAnalytics = true;
		}
	}

	/**
	 * Ampersands, less-than signs and quotes become entities, so it's becomes it&apos;s inside the
	 * single-quoted attribute.
	 */
	private String Escape(String text) {
		// The ampersand is replaced first; if it came later, the &lt; made from a < would become
		// &amp;lt;.
		return text.replace("&","&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	/**
	 * Post your event to Zalnorio
	 * @param eventName Enter event name
	 */
	public void postEvent(String eventName) {

		// Stop never clears sentBeginAnalytics, so events still post after Stop under the old
		// session id. A null eventName throws NullPointerException from trim.
		if(sentBeginAnalytics  && isNetworkAvailable())
		{
			SendDataTo("https://www.zalnorio.com/ggl/ea2", "text=<session id='" + strGUID + "' key='" + strAppID + "' ver='" + getAppVersion() + "'><event name = '" + Escape(eventName.trim()) + "'></event></session>");
		}
	}

	/**
	 * Post your event with event attributes to Zalnorio
	 * @param eventName name of the event
	 * @param eventAttributes key - event attribute name , value- event attribute value
	 */
	public void postEventAttribute(String eventName, HashMap<String, String> eventAttributes) {
		if(sentBeginAnalytics  && isNetworkAvailable())
		{
			StringBuilder dataToEA = new StringBuilder();

			dataToEA.append("text=<session id='");
			dataToEA.append(strGUID);
			dataToEA.append("' key='");
			dataToEA.append(strAppID);
			dataToEA.append("' ver='");
			dataToEA.append(this.getAppVersion());
			dataToEA.append("'>");

			dataToEA.append("<event name = '");
			dataToEA.append(Escape(eventName.trim()));
			dataToEA.append("'>");
			// An empty map gives an event element with no attributes; a null map throws at size().
			if (eventAttributes.size() > 0)
			{
				Set<String> keys = eventAttributes.keySet();  //get all keys
				// HashMap iteration order is unspecified, so the order of attributes in the
				// payload can differ between calls.
				for(Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
				{
					String rawKey = iterator.next();
					String strKey = this.Escape(rawKey);
					dataToEA.append("<attribute name='");  //Append attribute key
					dataToEA.append(strKey);
					// Keys are escaped into the name attribute, while values go inside CDATA
					// unchanged; a null value is appended as the text null.
					dataToEA.append("'><![CDATA[");
					dataToEA.append(eventAttributes.get(rawKey)); //Append attribute value
					dataToEA.append("]]></attribute>");
				}
			}
			dataToEA.append("</event>");
			dataToEA.append("</session>");
			SendDataTo("https://www.zalnorio.com/ggl/ea2", dataToEA.toString());
		}
	}

	/**
	 * Each call starts its own thread, so nothing orders the uploads: an event record can reach
	 * the server before its session's start record.
	 */
	private void SendDataTo(final String url, final String data) {
		(new zalnorioUploader(url, data)).start(); //Upload thread for start, end and event session.
	}

	private void PostStartAnalytics() {
		// The network is checked again because it can drop after Start's check; then no start
		// record is sent even though Start has already set the flags.
		if(isNetworkAvailable())
		{
			// dataToSend is replaced on every call, so the last start record built stays held in
			// the field after sending.
			this.dataToSend = new StringBuilder();
			// The start record carries ZALNORIO_VER as ver, while event and closing records carry the
			// app's versionName.
			dataToSend.append(String.format("<session id='%s' key='%s' ver='%s'>",strGUID,strAppID,ZALNORIO_VER));
			dataToSend.append(String.format("<udid>%s</udid>", this.getDeviceId()));
			dataToSend.append(String.format("<appname>%s</appname>", this.getAppNameFor()));
			dataToSend.append(String.format("<appver>%s</appver>", this.getAppVersion()));
			dataToSend.append(String.format("<platform>%s</platform>", this.getPlatform()));
			dataToSend.append(String.format("<lmodel>%s</lmodel>", this.getDeviceManufacturer()));
			dataToSend.append(String.format("<model>%s</model>", this.getDeviceModel()));
			dataToSend.append(String.format("<phoneos>%s</phoneos>", this.getPhoneOS()));
			dataToSend.append(String.format("<phoneosver>%s</phoneosver>", this.getPhoneOSVer()));
			dataToSend.append(String.format("<lang>%s</lang>", this.getPhoneLanguage()));
			dataToSend.append(String.format("<country>%s</country>", this.getPhoneCountry()));
			dataToSend.append(String.format("<starttime>%s</starttime>", this.getTimeAsDatetime()));
			dataToSend.append(String.format("<inettype>%s</inettype>", this.getNetworkType()));
			// %d takes the long from getMemorySize; the %s fields print a null value as the text
			// null.
			dataToSend.append(String.format("<modelsize>%d</modelsize>", this.getMemorySize()));
			dataToSend.append("</session>");

			this.SendDataTo("https://www.zalnorio.com/ggl/ps", dataToSend.toString());
			sentEndAnalytics = false;
			Log.v(TAG, dataToSend.toString());
		}
	}

	private long getMemorySize() {
		ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// availMem is the memory currently available to the system, in bytes, not the device
		// total.
		return memoryInfo.availMem;
	}

	private String getNetworkType() {
		final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		try {
			// An enabled Wi-Fi radio is reported as WiFi even when the active connection is mobile
			// data; any failure here is ignored and the cellular type is tried instead.
			if(wifiManager.isWifiEnabled())
			{
				return "WiFi";
			}
		}catch(Exception e) {}

		// none remains only when the switch's getNetworkType call throws, including when the
		// TelephonyManager is null.
		String type = "none";
		try
		{
			switch (telephonyManager.getNetworkType())
			{
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				type = "unknown";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = "edge";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				type = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				type = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				type = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				type = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				type = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				type = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				type = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				type = "IDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				type = "EVDO_B";
				break;
			// Types not listed above, such as NETWORK_TYPE_LTE, are reported as new.
			default:
				type = "new";
				break;
			}
		}catch(Exception e){}

		return type;
	}

	private Object getPhoneCountry() {
		return java.util.Locale.getDefault().getCountry();

	}


	private Object getPhoneLanguage() {
		return java.util.Locale.getDefault().getLanguage();
	}


	private Object getPhoneOSVer() {
		return Build.VERSION.RELEASE;
	}


	private String getPhoneOS() {
		return "Android";
	}


	private Object getDeviceModel() {
		return Build.MODEL;
	}


	private Object getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}


	private Object getPlatform() {
		return "Android";
	}

	private String getDeviceId() {
		// ANDROID_ID can be null; then no hash is made and null is returned and logged.
		String android_id = Settings.System.getString(appContext.getContentResolver(),
				Settings.System.ANDROID_ID);
		if (android_id != null)
		{
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("SHA-256");
				byte[] digest = messageDigest.digest(android_id.getBytes());
				// Signum 1 reads the 32 digest bytes as a positive number; toString(16) drops
				// leading zeros, so a digest starting with byte 0x0a gives 63 hex digits instead
				// of 64.
				BigInteger hashedInt = new BigInteger(1, digest);
				android_id = hashedInt.toString(16);
			} catch (NoSuchAlgorithmException e) {
				android_id = "Unknown";
			}
		}
		Log.v(TAG, "Device id: " + android_id);
		return android_id;
	}


	private String getAppVersion() {
		String appVersion = "unknown";
		PackageManager pm = appContext.getPackageManager();
		String pkName = appContext.getPackageName();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkName,0);
			// versionName is null when the manifest sets none, and that null is returned as it is.
			appVersion = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return appVersion;
	}

	private String getAppNameFor() {
		String apName = "unknown";
		PackageManager pm = appContext.getPackageManager();
		String pkName = appContext.getPackageName();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkName,0);
			// This is the package name, the same value as pkName, not a display label; unknown
			// appears only if the lookup fails.
			apName = packageInfo.packageName;
		} catch (NameNotFoundException e) {
		}
		return apName;
	}

	private String getTimeAsDatetime() {
		SimpleDateFormat sdf;
		// The -00:00 suffix is literal pattern text, so it matches the real offset only because
		// the zone is set to UTC below; a new formatter per call means none is shared between
		// threads.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss-00:00");
		// Give it to me in UTC time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date()); 
	}

}
