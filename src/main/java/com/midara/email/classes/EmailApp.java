/*
 * Application subclass exposing one AppHelper, created at class initialization, as shared static
 * state.
 */
package com.midara.email.classes;

import android.app.Application;

public class EmailApp extends Application {
	  public static AppHelper helper = new AppHelper();
}
