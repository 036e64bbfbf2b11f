package com.lordenia.gims.sans.net;

import android.app.Application;

/**
 * Stand-in for the Application hook of the outside push-messaging service, which can't be had
 * here. It registers with no push service: attachBaseContext and onCreate are the framework's own,
 * so the app's Application subclass runs as it would on top of the real hook.
 */
public class AirBopApplication extends Application {
}
