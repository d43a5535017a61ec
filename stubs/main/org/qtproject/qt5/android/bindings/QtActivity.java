// Stand-in for Qt's Java binding of the app's activity. Qt is the host program and is not
// rebuilt here: this plain Activity lets the project's activity run.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty here; Qt's class loads the native libraries and starts Qt.
 */
public class QtActivity extends Activity {
}
