/*
 * Plain stand-in for the ad-install tracker's event record (an ad service, not part of this
 * repository): the fields that GameActivity's ADXEvent command fills in.
 */
package tracking;

import android.content.Context;
import android.net.Uri;

public class AdEventInfo
{
    public static AdTracker tracker;
    public static AdEventInfo current;
    public static String prefsName = "adx_tracker";
    public static Uri attributionUri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    public String referrer;
    public String campaignInfo;
    public String udid;
    public String deviceName;
    public String deviceType;
    public String osVersion;
    public String countryCode;
    public String language;
    public String androidId;
    public String appName;
    public String clientId;
    public String macAddress;
    public String params;
    public String storeType;
    public String userAgent;
    public String storeAppId;
    public String extraInfo;
    public boolean sent;
    public Context context;
}
