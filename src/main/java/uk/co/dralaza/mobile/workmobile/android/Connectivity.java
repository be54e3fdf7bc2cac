package uk.co.dralaza.mobile.workmobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells what kind of network the device is connected through, from the active network of the
 * ConnectivityManager.
 */
public final class Connectivity {

    private Connectivity() {
    }

    private static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Wi-Fi and Ethernet count as fast, and so does a mobile link of 3G or better; 2G links
     * (GPRS, EDGE, CDMA, 1xRTT, iDEN) and unknown ones do not.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        if (info == null) {
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    default:
                        return true;
                }
            default:
                return false;
        }
    }
}
