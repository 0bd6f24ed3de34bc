package com.prideno.a_zaman;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application class: the app's Application, with no
 * push messaging.
 */
public class AirBopApplication extends Application {
}
