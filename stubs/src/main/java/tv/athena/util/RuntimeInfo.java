// Stand-in for the framework's tv.athena.util.RuntimeInfo: the app sets sAppContext at start.
package tv.athena.util;

import android.content.Context;

public final class RuntimeInfo {
    public static Context sAppContext;

    public static Context getSAppContext() {
        return sAppContext;
    }
}
