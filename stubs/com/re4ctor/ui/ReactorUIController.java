/* Stand-in for the Reactor framework's UI controller: view ids come from Android itself. */
package com.re4ctor.ui;

import android.view.View;

public class ReactorUIController {

    public static int getNextUniqueViewId() {
        return View.generateViewId();
    }
}
