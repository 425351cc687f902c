/*
 * Drives MainActivity under Robolectric as the device and the user would, and prints every
 * reaction as a log line. The constructor sets the configuration, registers a back camera, the
 * system chooser, the permission controller and any chosen apps, then starts the activity and
 * reads its WebView. post() is the only entry for calls. It pushes a message into the bridge, then
 * polls in one fixed round: the main looper, pending permission requests, Printer's page and
 * started intents. It stops when the bridge evaluates script carrying the message's callbackId. A
 * scan begins as one of those intents and runs ScanActivity to its end before the answer arrives.
 */
package com.valrotix.eyeclinic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.FolderCamera;


import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands for Android, the user, the WebView's renderer, other apps and the device around the
 * app under Robolectric: starts MainActivity and posts the web layer's calls through the
 * Capacitor bridge's JavaScript interface, printing what the host sees. Settings (system
 * properties for the start): qualifiers, fontScale, apps (whatsapp, whatsapp-business, browser),
 * flash=none, permission=deny, camera.frames (the stand-in camera's folder) and press (the scan
 * screen's buttons: undo, torch, back).
 */
final class Host {
  /**
   * One id used both when registering the camera and when reading its torch mode.
   */
  private static final String BACK_CAMERA = "0";
  /**
   * Pairs of setting name and package; the package also prefixes the activity class names that
   * filters are added for.
   */
  private static final String[][] APPS = {
      { "whatsapp", "com.whatsapp" }, { "whatsapp-business", "com.whatsapp.w4b" },
      { "browser", "org.example.browser" } };

  /**
   * Every line in full and in order; tests search it.
   */
  final List<String> log = new ArrayList<>();
  final ActivityController<MainActivity> controller;
  final MainActivity main;
  private final Properties settings;
  private final WebView webView;
  /**
   * Compared by identity, so each request is answered once even though the shadow keeps returning
   * the latest one.
   */
  private ShadowActivity.PermissionsRequest answered;
  /**
   * Printer's view whose page was already finished, so each new view is completed only once.
   */
  private WebView printed;
  /**
   * Incremented before use, so the first post carries "1".
   */
  private int callbackId;

  Host(Properties settings) {
    this.settings = settings;
    // Qualifiers and font scale must be set before buildActivity, or the activity starts with the
    // default configuration.
    RuntimeEnvironment.setQualifiers(settings.getProperty("qualifiers", ""));
    RuntimeEnvironment.setFontScale(Float.parseFloat(settings.getProperty("fontScale", "1")));
    // The WebView package and the camera are registered before setup because starting the activity
    // already uses them.
    installDevice();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    webView = main.getBridge().getWebView();
    // Runs what setup posted, so the start line reads the settled orientation and text zoom.
    idle();
    say("start: orientation=" + orientation() + " textZoom=" + webView.getSettings().getTextZoom());
  }

  private void installDevice() {
    // the WebView provider that Capacitor's Bridge asks for
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    // Any flash value other than none, including an absent one, leaves the flash available.
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE,
        !"none".equals(settings.getProperty("flash")));
    // removeCamera throws IllegalArgumentException when no camera has this id. Otherwise, as when
    // a test starts a second Host, the old camera is replaced so this Host's flash setting
    // applies.
    try {
      shadowOf(cameraManager()).removeCamera(BACK_CAMERA); // a device started before
    } catch (IllegalArgumentException none) {
      // the first start
    }
    shadowOf(cameraManager()).addCamera(BACK_CAMERA, back);

    // unresolved intents fail as on a device; the system's chooser is always there
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    handles("android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null);
    // The permission controller's package is taken from the package manager, so the filter below
    // matches the name this SDK uses and permission requests can start without throwing.
    String permissions = RuntimeEnvironment.getApplication().getPackageManager()
        .getPermissionControllerPackageName();
    handles(permissions, permissions + ".GrantPermissionsActivity",
        PackageManager.ACTION_REQUEST_PERMISSIONS, null);
    // Wrapping in commas makes every match a whole name: apps=whatsapp-business gives
    // ",whatsapp-business,", which does not contain ",whatsapp,".
    String apps = "," + settings.getProperty("apps", "") + ",";
    for (String[] app : APPS) {
      if (!apps.contains("," + app[0] + ",")) continue;
      handles(app[1], app[1] + ".Main", Intent.ACTION_VIEW, "https");
      // The browser only opens https links; the messaging apps also accept image sends.
      if (!app[0].equals("browser")) handles(app[1], app[1] + ".Send", Intent.ACTION_SEND, "image/*");
    }
  }

  private void handles(String pkg, String cls, String action, String data) {
    ComponentName name = new ComponentName(pkg, cls);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      if (data != null && data.contains("/")) filter.addDataType(data);
      else if (data != null) filter.addDataScheme(data);
    } catch (IntentFilter.MalformedMimeTypeException e) {
      throw new IllegalArgumentException(e);
    }
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // The component is added once; later filters for it accumulate.
    shadowOf(pm).addActivityIfNotPresent(name);
    shadowOf(pm).addIntentFilterForActivity(name, filter);
  }

  private static CameraManager cameraManager() {
    return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
  }

  /** Prints a line, long base64 runs shortened. */
  private void say(String line) {
    log.add(line);
    // Any run of at least 124 base64 or backslash characters keeps its first 24 and ends in "...".
    // A 200-character payload therefore prints as 24 characters plus "...". Backslashes count
    // because JSON escapes slashes, and only the printed copy is shortened.
    System.out.println(line.replaceAll("([A-Za-z0-9+/\\\\]{24})[A-Za-z0-9+/=\\\\]{100,}", "$1..."));
  }

  /** Posts one web-layer message {pluginId, methodName, options}; returns the bridge's answer. */
  String post(String message) throws Exception {
    JSONObject msg = new JSONObject(message);
    String id = String.valueOf(++callbackId);
    msg.put("callbackId", id);
    say("> " + message);
    // The interface object is found by its JavaScript name and called reflectively, as page script
    // would call it.
    Object bridgeInterface = shadowOf(webView).getJavascriptInterface("androidBridge");
    bridgeInterface.getClass().getMethod("postMessage", String.class).invoke(bridgeInterface,
        msg.toString());
    String answer = null;
    // Each pass idles first so the bridge's posted work runs, then plays the host's part, whose
    // reactions may produce the answer. The loop gives up after two minutes.
    for (long end = System.currentTimeMillis() + 120_000; answer == null; ) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no answer to " + message);
      idle();
      answerPermission();
      completePrintPage();
      startedActivities();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      // The quoted form matches the whole id, so "1" does not match a script with
      // "callbackId":"12". Only the last evaluated script is inspected.
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // For f({"callbackId":"3",...}), the text between the first "(" and the last ")" is the
        // JSON object.
        answer = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
      } else {
        Thread.sleep(5);
      }
    }
    say("< " + answer);
    // Prints the device's torch and orientation state, so tests can check that and not only the
    // plugin's answer.
    if ("Torch".equals(msg.optString("pluginId"))) say("torch: " + torch());
    if ("Orientation".equals(msg.optString("pluginId"))) say("orientation: " + orientation());
    return answer;
  }

  /** Pauses the app, as the user leaving it does. */
  void pause() {
    controller.pause();
    idle();
    say("pause: torch " + torch());
  }

  private String torch() {
    try {
      // A NullPointerException, thrown when no torch mode was ever set, is reported as off.
      return shadowOf(cameraManager()).getTorchMode(BACK_CAMERA) ? "on" : "off";
    } catch (NullPointerException neverSet) {
      return "off";
    }
  }

  private String orientation() {
    int o = main.getRequestedOrientation();
    // Names the three requested-orientation codes the app uses; any other value prints as its
    // number.
    return o == -1 ? "unspecified" : o == 1 ? "portrait" : o == 6 ? "sensorLandscape" : String.valueOf(o);
  }

  /**
   * Runs what is due on the main looper without advancing its clock.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** The user answers the permission dialog: allow, or refuse with permission=deny. */
  private void answerPermission() {
    ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    if (request == null || request == answered) return;
    answered = request;
    boolean allow = !"deny".equals(settings.getProperty("permission"));
    // Granting on the application first makes later permission checks agree with the results
    // delivered below.
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    say("permission: " + String.join(",", request.requestedPermissions) + (allow ? " allowed" : " refused"));
    // The results are delivered straight to the activity, as the dialog's return would deliver
    // them.
    main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** The renderer: finishes loading Printer's off-screen WebView; the print system prints. */
  private void completePrintPage() {
    // Read from the plugin instance's printView field; it stays null until a print call creates
    // the view.
    WebView view = ReflectionHelpers.getField(
        main.getBridge().getPlugin("Printer").getInstance(), "printView");
    // Waits until HTML has been loaded into the view, so onPageFinished never runs on an empty
    // page.
    if (view == null || view == printed || shadowOf(view).getLastLoadDataWithBaseURL() == null) return;
    printed = view;
    // Finishing the page makes Printer hand its job to the print system, whose shadow records it.
    shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    HostShadows.PrintSystem.JOBS.forEach(this::say);
    // JOBS is static, so it is emptied to keep a job from printing twice or showing up in a later
    // Host.
    HostShadows.PrintSystem.JOBS.clear();
  }

  /** Other apps: prints each intent that the app starts; runs the scan screen. */
  private void startedActivities() throws Exception {
    // Takes one started intent per iteration until the shadow returns null.
    for (ShadowActivity.IntentForResult started;
        (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
      Intent intent = started.intent;
      ComponentName c = intent.getComponent();
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
      if (c != null && c.getClassName().equals(ScanActivity.class.getName())) {
        Intent result = runScan(intent);
        // The result always arrives as RESULT_OK with whatever intent the screen set, sent through
        // the protected onActivityResult by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(int.class, started.requestCode),
            ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
            ReflectionHelpers.ClassParameter.from(Intent.class, result));
        continue;
      }
      String title = null;
      // A chooser prints its title, then the wrapped intent's action, package, type and extras.
      if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
        title = String.valueOf(intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      }
      StringBuilder sb = new StringBuilder("intent: " + intent.getAction());
      if (title != null) sb.append(" chooser=\"").append(title).append('"');
      if (intent.getPackage() != null) sb.append(" package=").append(intent.getPackage());
      if (intent.getType() != null) sb.append(" type=").append(intent.getType());
      if (intent.getData() != null) sb.append(" data=").append(intent.getData());
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // Keys are sorted so the line's order never depends on the Bundle.
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
          sb.append(' ').append(key).append('=').append(extras.get(key));
        }
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
          // Opening the URI through the app's resolver shows that it resolves, and the byte count
          // lets a test compare it with the file.
          try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            sb.append(" (").append(in.readAllBytes().length).append(" bytes)");
          }
        }
      }
      if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) sb.append(" read-grant");
      say(sb.toString());
    }
  }

  /** The user runs the scan screen: the camera plays its frames, buttons, then Done. */
  private Intent runScan(Intent intent) throws Exception {
    say("scan: " + intent.getStringExtra("known") + " type=" + intent.getStringExtra("type"));
    ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, intent).setup();
    ScanActivity scan = c.get();
    idle();
    ScreenText screen = new ScreenText(scan);
    String folder = System.getProperty("camera.frames");
    // With no camera.frames property, or an empty folder, no frames play and the screen is
    // reported once.
    File[] frames = folder == null ? null : new File(folder).listFiles(File::isFile);
    for (int i = 0; frames != null && i < frames.length; i++) {
      // Each frame advances the clock by 100 ms, then waits on an empty task given to the screen's
      // worker. The looper keeps idling meanwhile, so work posted to it can run before the text is
      // read.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      ExecutorService worker = ReflectionHelpers.getField(scan, "worker");
      Future<?> analysed = worker.submit(() -> { });
      while (!analysed.isDone()) { idle(); Thread.sleep(2); }
      idle();
      screen.report();
    }
    screen.report();
    // An unset press setting splits into one empty name, which is skipped. Names reached after the
    // screen starts finishing, for example after back, are skipped too.
    for (String button : settings.getProperty("press", "").split(",")) {
      if (button.isEmpty() || scan.isFinishing()) continue;
      say("scan: press " + button);
      // Undo is found by its button's exact label in the view tree.
      if (button.equals("back")) scan.getOnBackPressedDispatcher().onBackPressed();
      else if (button.equals("torch")) ((View) ReflectionHelpers.getField(scan, "torch")).performClick();
      else if (button.equals("undo")) find(scan.getWindow().getDecorView(), "تراجع عن الأخير").performClick();
      idle();
      FolderCamera camera = ReflectionHelpers.getField(scan, "camera");
      // Reads the torch from the screen's camera field; a null camera prints as off.
      if (button.equals("torch")) say("scan: torch " + (camera != null && camera.isTorchOn() ? "on" : "off"));
      screen.report();
    }
    // Done is pressed only if no button has already ended the screen.
    if (!scan.isFinishing()) {
      say("scan: press done");
      ((View) ReflectionHelpers.getField(scan, "done")).performClick();
    }
    // The result is taken before the controller destroys the screen.
    Intent result = shadowOf(scan).getResultIntent();
    c.pause().stop().destroy();
    return result;
  }

  /**
   * Searches depth-first for the first Button whose text equals the given text, or returns null.
   */
  private static View find(View v, String text) {
    if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Prints the scan screen's status and summary whenever they change. */
  private final class ScreenText {
    private final TextView status, summary;
    /**
     * Starts empty, so the first report always prints.
     */
    private String last = "";

    ScreenText(ScanActivity scan) {
      status = ReflectionHelpers.getField(scan, "status");
      summary = ReflectionHelpers.getField(scan, "summary");
    }

    void report() {
      // Newlines in the status become "|", so each report stays one log line that tests can match
      // whole.
      String now = "scan: status=\"" + status.getText().toString().replace('\n', '|')
          + "\" summary=\"" + summary.getText() + "\"";
      if (!now.equals(last)) say(now);
      last = now;
    }
  }
}
