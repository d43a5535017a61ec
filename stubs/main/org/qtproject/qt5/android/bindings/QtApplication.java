// Stand-in for Qt's Java binding of the application. Qt is the host program and is not rebuilt
// here: this plain Application lets the project's application run.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
