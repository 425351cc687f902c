package com.valrotix.eyeclinic;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // register the native plugins before the bridge loads
    registerPlugin(PrintPlugin.class);
    registerPlugin(SharePlugin.class);
    registerPlugin(LensScanPlugin.class);
    registerPlugin(TorchPlugin.class);
    registerPlugin(OrientationPlugin.class);
    super.onCreate(savedInstanceState);
    // let the WebView draw edge-to-edge
    androidx.activity.EdgeToEdge.enable(this);
    // follow the system font scale for WebView text, capped at 120%
    float fontScale = getResources().getConfiguration().fontScale;
    // A font scale of 1.3 gives a text zoom of 120, and 0.85 gives 85.
    bridge.getWebView().getSettings().setTextZoom(
        Math.round(Math.min(fontScale, 1.2f) * 100));
    // phones (smallest width under 600dp) are pinned to portrait; larger
    // screens keep the manifest's orientation
    if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
      // The 600dp threshold is repeated in OrientationPlugin, and both must change together.
      setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }
}
