// Stand-in for the push-messaging SDK's base Application: a plain Application, no push service.
package com.brirolia.meliavideoshot;

import android.app.Application;

public class AirBopApplication extends Application {
}
