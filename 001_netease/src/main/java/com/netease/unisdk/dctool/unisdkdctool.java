/*
 * Bridges Java to a native library loaded at class init. Native setters push server, user, device,
 * channel and URL settings into that library and start manual trace, ping and head checks. Plain
 * Java methods supply network-type detection and HTTP fetches. ntInitConfigOfdctool must run
 * before ntGetNetworktype, because that method reads the stored context. Upload IDs that arrive
 * through OnToolCallback go to the registered listener, and a repeat of the last ID is skipped.
 */
package com.netease.unisdk.dctool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class unisdkdctool {
	/**
	 * Receives each newly seen upload ID; while null, IDs are recorded but nobody is notified.
	 */
	private static unisdkdctoolListener dctoolListener = null;
	/**
	 * Set only by ntInitConfigOfdctool; ntGetNetworktype dereferences it, so calling that first
	 * throws NullPointerException.
	 */
	private static Context unisdkdctoolCtx;
	/**
	 * Last ID handed on, used to suppress repeats; init resets it to null so the first ID after
	 * re-init is always delivered.
	 */
	private static String uploadID = null;

	static {
		// Runs on first use of the class, before any native method can be invoked; a missing
		// library makes class initialization fail with UnsatisfiedLinkError.
		System.loadLibrary("unisdkdctool");
	}
	//common------------------------------------------------------------------------
	public static native void ntSetScene(int scene);

	public static native void ntSetServerIP(String serverip);

	public static native void ntSetServerName(String servername);

	public static native void ntSetServerPort(int serverport);

	public static native void ntSetUserName(String username);

	public static native void ntSetUserId(String userid);

	public static native void ntSetGroupId(String groupid);

	public static native void ntSetDeviceId(String deviceid);

	public static native void ntSetChannelName(String channelname);

	public static native void ntSetOs(String os);

	public static native void ntSetOsVersion(String osversion);

	public static native void ntSetMobileType(String mobiletype);

	public static native void ntSetProduct(String product);

	public static native void ntSetNetworkType(String networktype);

	public static native void ntSetStartType(String starttype);

	public static native void ntStart();

	//common------------------------------------------------------------------------

	//dctool------------------------------------------------------------------------
	public static native void ntManualTrace();

	public static native void ntManualPing();

	public static native void ntManualHead();
	
	public static native void ntSetManualURL1(String url1);
	public static native void ntSetManualURL2(String url2);
	public static native void ntSetManualURL3(String url3);
	public static native void ntResetDocument();
	//dctool------------------------------------------------------------------------

	public static native void ntSetServerListURL(String url);
	public static native void ntSetSaURL(String url);
	public static native void ntSetUploadURL(String url);
	public static native void ntSetRegionURL(String url);
	public static native void ntSetPatchListURL(String url);
	public static native void ntSetPatchURL(String url);

	public static native void ntSetRegion(int value);
	public static native void ntSetLogOpen(boolean value);
	public static native void ntSetUseHttps(boolean value);

	//channel info
	public static native void ntSetChannelSDKInitial(boolean value);
	public static native void ntSetChannelSDKSignIn(boolean value);
	public static native void ntSetChannelSDKPayment(boolean value);

	// Stores the context and listener and clears the last upload ID
	public static void ntInitConfigOfdctool(Context context, unisdkdctoolListener listener) {
		unisdkdctoolCtx = context;
		dctoolListener = listener;
		uploadID = null;
	}

	/** Returns "wifi", "2G", "3G", "4G", the mobile subtype name, or "unknown" when not connected.
	 */
	public static String ntGetNetworktype() {
		String ntstr = "unknown";
		ConnectivityManager connManager=(ConnectivityManager)unisdkdctoolCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=connManager.getActiveNetworkInfo();
		// A null info means no active network. Types other than WIFI or MOBILE, such as ethernet,
		// match neither branch below and also keep "unknown".
		if(info != null && info.isConnected()){
			String type=info.getTypeName();
			if(type.equalsIgnoreCase("WIFI")){
				ntstr = "wifi";
			}
			else if(type.equalsIgnoreCase("MOBILE")){
				int ntcode = info.getSubtype();
				String ntname = info.getSubtypeName();

				// Maps the radio subtype code to a generation label; for example NETWORK_TYPE_HSPA
				// gives "3G" and NETWORK_TYPE_LTE gives "4G".
				switch(ntcode) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						ntstr = "2G";
						break;

					case TelephonyManager.NETWORK_TYPE_UMTS: //wcdma
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						ntstr = "3G";
						break;

					case TelephonyManager.NETWORK_TYPE_LTE:
						ntstr = "4G";
						break;

					// Codes not listed fall back to the subtype name: "TD-SCDMA" reports "3G",
					// while any other name is returned as-is, so callers can get values beyond the
					// four fixed labels.
					default:
						//CDMA2000, TDSCDMA
						if (ntname.equalsIgnoreCase("TD-SCDMA")
								|| ntname.equalsIgnoreCase("WCDMA")
								|| ntname.equalsIgnoreCase("CDMA2000")) {
							ntstr = "3G";
						} else {
							ntstr = ntname;
						}
						break;
				}
			}
		} else {
			ntstr = "unknown";
		}
		Log.i("unisdk", "Getting NETWORK_TYPE in java : "+ ntstr);
		return ntstr;
	}

	/**
	 * Sends a request with 30-second connect and read timeouts and returns the whole body as one
	 * string. Any failure is logged and yields "", so an empty result cannot be told apart from an
	 * empty body. Failures include a bad URL, a timeout, or an error status that makes
	 * getInputStream throw.
	 */
	public static String ntHttpGet(String urls, String method) {
		Log.i("unisdk", "[unisdkdctool] ntHttpGet in java with URL: "+ urls);

		HttpURLConnection connection = null;
		InputStreamReader in = null;
		String res = "";
		try {
			URL url = new URL(urls);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// A null or empty method keeps HttpURLConnection's default GET; an unsupported name
			// throws ProtocolException, which the catch turns into "".
			if(method != null && !"".equals(method)){
				connection.setRequestMethod(method);
			}

			// Get the input stream, and read bytes from it.
			in = new InputStreamReader(connection.getInputStream());

			// Read the bytes and write to string buffer.
            BufferedReader reader = new BufferedReader(in);
            StringBuffer sb = new StringBuffer();
            String line;
            // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
            	sb.append(line);
            }
            // Assigned only after the full read, so an exception mid-read leaves res empty rather
            // than partial.
            res = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("unisdk", " ntHttpGet in java : "+ ex.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("unisdk", " ntHttpGet in java : "+ e.getMessage());
				}
			}
		}
		return res;
	}

	public static void OnToolCallback(String ID) {
		try{
			Log.i("unisdk", "OnToolCallback : " + ID);
			Log.i("unisdk", "OnToolCallback, current thread=" + Thread.currentThread().getId());

			// True when no ID is stored yet or the new one differs; the sequence "A", "A", "B"
			// reaches the listener twice.
			if (uploadID == null || (uploadID!=null && !uploadID.equals(ID))) {
				uploadID = ID;
				finishUploadID(uploadID);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * uploadID is already updated before this runs, so an ID that arrives with no listener counts
     * as seen and is not re-sent once a listener is set.
     */
    private static void finishUploadID(String ID) {
		if (dctoolListener != null) {
			Log.i("unisdk", "onUploadID, current thread=" + Thread.currentThread().getId());
			dctoolListener.onUploadID(ID);
		}
    }
}
