package G;

import android.content.pm.PackageInfo;

/** Version code helper: the long version code of API 28+. */
public final class a_2 {
    public static long b(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
