/*
 * Plain stand-in for the ad-install tracker (an ad service, not part of this repository). It
 * records each event query it is handed to the Android log under the tag "AdTracker" and sends
 * nothing.
 */
package tracking;

import android.util.Log;

public class AdTracker
{
    public void send(AdEventInfo info)
    {
        Log.i("AdTracker", info.params);
        info.sent = true;
    }
}
