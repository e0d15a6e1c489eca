// Stand-in for the Qt for Android runtime, which no registry serves: it only hands ShareUtils
// the activity that the host (the Qt app, the tests, the example) registered.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity;

    public static Activity activity()
    {
        // Null until a host calls setActivity.
        return m_activity;
    }

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
    }
}
