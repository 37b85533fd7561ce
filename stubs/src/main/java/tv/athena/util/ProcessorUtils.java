// Stand-in for the framework's tv.athena.util.ProcessorUtils.
package tv.athena.util;

import android.app.Application;

public final class ProcessorUtils {
    /** This process's name: the package name, or "<package>:<name>" for another process. */
    public static String myProcessName = Application.getProcessName();

    public static String getMyProcessName() {
        return myProcessName;
    }
}
