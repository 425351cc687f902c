package com.valrotix.eyeclinic;

import android.app.Activity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Switches the activity between landscape and its default orientation on
 * request from the web layer. setRequestedOrientation runs on the UI thread.
 */
@CapacitorPlugin(name = "Orientation")
public class OrientationPlugin extends Plugin {

  @PluginMethod
  public void set(PluginCall call) {
    // getBoolean can yield null, and equals maps that to false.
    boolean landscape = Boolean.TRUE.equals(call.getBoolean("landscape", false));
    Activity a = getActivity();
    a.runOnUiThread(() -> {
      if (landscape) {
        // SENSOR_LANDSCAPE allows either landscape direction.
        a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else if (a.getResources().getConfiguration().smallestScreenWidthDp < 600) {
        // a short-screen phone pins to portrait on launch; unlocking it here
        // would free-rotate the whole app (MainActivity never pins larger screens)
        a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        // let the system choose the orientation again
        a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
      // Resolves only after the orientation request has been made on the UI thread.
      call.resolve();
    });
  }
}
