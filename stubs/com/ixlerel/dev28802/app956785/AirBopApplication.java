// Stand-in for the push service's application base class, which is not served here.
// Push services are not rebuilt: this is a plain Application.
package com.ixlerel.dev28802.app956785;

import android.app.Application;

public class AirBopApplication extends Application {
}
