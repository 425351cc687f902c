/*
 * Starts a fresh Host in each test, with settings given as name/value pairs, and calls one plugin
 * method through the bridge. Each test then checks the answer's data or error message, or the
 * lines Host printed for what reached the device. Scan tests first write numbered frame images
 * into a temporary folder and name that folder in the camera.frames system property.
 */
package com.valrotix.eyeclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the app, from its start, called through the bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Used both as the barcode drawn on a packet and as the one known code in the scan options.
   */
  private static final String KNOWN = "4012345678901";

  /**
   * camera.frames is a JVM-wide property; if it were left set, a later test's scan would play
   * these frames.
   */
  @After
  public void noCamera() { System.clearProperty("camera.frames"); }

  private static Host start(String... settings) {
    Properties p = new Properties();
    // Arguments alternate name and value; an odd count throws on the last name.
    for (int i = 0; i < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
    return new Host(p);
  }

  private static String call(Host host, String plugin, String method, String options) throws Exception {
    // options is inserted unquoted, so it must already be JSON.
    return host.post("{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
  }

  private static void assertLogged(Host host, String line) {
    // Matches one whole log line; on failure, the message shows the full log.
    assertTrue(line + " in " + host.log, host.log.contains(line));
  }

  private static JSONObject data(String answer) throws Exception {
    JSONObject a = new JSONObject(answer);
    // Fails unless success is true; the returned data may be null.
    assertTrue(answer, a.getBoolean("success"));
    return a.optJSONObject("data");
  }

  private static String error(String answer) throws Exception {
    // Throws JSONException, and so fails the test, when the answer has no error object.
    return new JSONObject(answer).getJSONObject("error").getString("message");
  }

  private static String base64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

  @Test
  public void startOnPhoneCapsTextZoomAndPinsPortrait() throws Exception {
    Host host = start("fontScale", "1.3");
    // On the default phone configuration, a font scale of 1.3 gives a text zoom of 120.
    assertLogged(host, "start: orientation=portrait textZoom=120");
    call(host, "Orientation", "set", "{\"landscape\":true}");
    assertLogged(host, "orientation: sensorLandscape");
    call(host, "Orientation", "set", "{\"landscape\":false}");
    assertLogged(host, "orientation: portrait");
  }

  @Test
  public void startOnTabletLeavesOrientationFree() throws Exception {
    Host host = start("qualifiers", "sw800dp-w800dp-h1280dp");
    // An 800dp smallest width starts with no requested orientation, and setting one leaves it
    // unspecified.
    assertLogged(host, "start: orientation=unspecified textZoom=100");
    call(host, "Orientation", "set", "{\"landscape\":false}");
    assertLogged(host, "orientation: unspecified");
  }

  @Test
  public void printHandsAJobToThePrintSystem() throws Exception {
    Host host = start();
    data(call(host, "Printer", "print", "{\"html\":\"<p>x</p>\",\"name\":\"exam\",\"media\":\"roll80\"}"));
    // roll80 maps to ROLL_80 with zero margins. Without a name the job is called document, and A5
    // carries no minimum margins.
    assertLogged(host, "print: exam media=ROLL_80 3150x11690 mils margins=0,0,0,0");
    data(call(host, "Printer", "print", "{\"html\":\"<p>x</p>\",\"media\":\"A5\"}"));
    assertLogged(host, "print: document media=ISO_A5 5830x8270 mils margins=default");
    assertEquals("html is required", error(call(host, "Printer", "print", "{}")));
  }

  @Test
  public void openChatPrefersWhatsappThenAnyHandler() throws Exception {
    Host host = start("apps", "whatsapp");
    data(call(host, "Sharer", "openChat", "{\"phone\":\"9647700\",\"text\":\"a b\"}"));
    // The space in the text becomes %20 in the wa.me link, and the intent names the installed
    // package.
    assertLogged(host, "intent: android.intent.action.VIEW package=com.whatsapp data=https://wa.me/9647700?text=a%20b");
  }

  @Test
  public void openChatFailsWithNoHandler() throws Exception {
    // With no apps nothing resolves the VIEW intent, so the start throws and the plugin rejects.
    assertTrue(error(call(start(), "Sharer", "openChat", "{\"phone\":\"1\"}")).startsWith("open failed: "));
  }

  @Test
  public void shareImageSendsTheFileToWhatsappOrAChooser() throws Exception {
    Host host = start("apps", "whatsapp-business");
    String png = base64(Images.label("x", null));
    data(call(host, "Sharer", "shareImage", "{\"base64\":\"" + png
        + "\",\"name\":\"a/b.png\",\"caption\":\"c\",\"phone\":\"964\"}"));
    // The name a/b.png is stored as a_b.png under the cache's shared folder. The printed byte
    // count must equal that file's length.
    File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/a_b.png");
    assertTrue(host.log.toString(), host.log.contains("intent: android.intent.action.SEND package=com.whatsapp.w4b "
        + "type=image/png android.intent.extra.STREAM=content://com.valrotix.eyeclinic.fileprovider/shared/a_b.png "
        + "android.intent.extra.TEXT=c jid=964@s.whatsapp.net (" + shared.length() + " bytes) read-grant"));
    // whatsapp=false sends through the system chooser with the given title.
    data(call(host, "Sharer", "shareImage", "{\"base64\":\"" + png + "\",\"whatsapp\":false,\"title\":\"T\"}"));
    assertTrue(host.log.stream().anyMatch(l -> l.startsWith("intent: android.intent.action.SEND chooser=\"T\" type=image/png")));
    assertEquals("base64 is required", error(call(host, "Sharer", "shareImage", "{}")));
  }

  @Test
  public void prepareInstallsTheReaders() throws Exception {
    assertTrue(new JSONObject(call(start(), "LensScan", "prepare", "{}")).getBoolean("success"));
  }

  @Test
  public void readImageGivesTextLinesAndCode() throws Exception {
    Host host = start();
    JSONObject r = data(call(host, "LensScan", "readImage",
        "{\"base64\":\"" + base64(Images.label("SPH -1.25  CYL -0.50", KNOWN)) + "\"}"));
    // The two spaces drawn between the powers come back as one.
    assertEquals("SPH -1.25 CYL -0.50", r.getString("text"));
    JSONObject line = r.getJSONArray("lines").getJSONObject(0);
    // The bounds are checked against where Images.label draws the text: starting at x 40, with its
    // baseline at y 140.
    assertTrue(line.toString(), line.getInt("x") < 60 && line.getInt("y") > 90 && line.getInt("y") < 140
        && line.getInt("w") > 300);
    assertEquals(KNOWN, r.getString("code"));
    // A label without a barcode answers with an empty code.
    assertEquals("", data(call(host, "LensScan", "readImage",
        "{\"base64\":\"" + base64(Images.label("PLANO", null)) + "\"}")).getString("code"));
    assertEquals("base64 is required", error(call(host, "LensScan", "readImage", "{}")));
    // Base64 that decodes to non-image bytes is rejected with the message image.
    assertEquals("image", error(call(host, "LensScan", "readImage", "{\"base64\":\"aGVsbG8=\"}")));
  }

  @Test
  public void toJpegScalesTurnsAndFlattens() throws Exception {
    Host host = start();
    BufferedImage clear = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
    JSONObject r = data(call(host, "LensScan", "toJpeg",
        "{\"base64\":\"" + base64(Images.encode(clear, "png")) + "\",\"max\":100}"));
    assertEquals(100, r.getInt("w"));
    // Fitting 300x200 into max 100 keeps the aspect ratio: 200 × 100 / 300 is 66.7, answered as
    // 67.
    assertEquals(67, r.getInt("h"));
    String url = r.getString("data");
    assertTrue(url.startsWith("data:image/jpeg;base64,"));
    byte[] jpeg = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
    Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // A fully transparent PNG comes back white at the sample point, so transparency is flattened
    // onto white.
    assertTrue(Color.red(back.getPixel(50, 30)) > 240 && Color.blue(back.getPixel(50, 30)) > 240);
    r = data(call(host, "LensScan", "toJpeg",
        "{\"base64\":\"" + base64(Images.jpegRotated90(300, 200)) + "\"}"));
    // The EXIF orientation is applied, so the 300x200 JPEG is answered as 200x300.
    assertEquals(200, r.getInt("w"));
    assertEquals(300, r.getInt("h"));
    assertEquals("base64 is required", error(call(host, "LensScan", "toJpeg", "{\"base64\":\"aGVsbG8=\",\"max\":8}")));
    assertEquals("image", error(call(host, "LensScan", "toJpeg", "{\"base64\":\"aGVsbG8=\"}")));
  }

  @Test
  public void torchFollowsCallsAndPause() throws Exception {
    Host host = start();
    assertEquals(true, data(call(host, "Torch", "set", "{\"on\":true}")).getBoolean("on"));
    assertLogged(host, "torch: on");
    host.pause();
    assertLogged(host, "pause: torch off");
    // A second Host with flash=none rejects turning the torch on.
    assertEquals("no flashlight", error(call(start("flash", "none"), "Torch", "set", "{\"on\":true}")));
  }

  /** Frames: a signed label, nothing, a packet with a known barcode, nothing, an unsigned label. */
  private static void frames() throws Exception {
    File dir = Files.createTempDirectory("frames").toFile();
    byte[][] parts = { Images.label("SPH -1.25  CYL -0.50", null), Images.label("", null),
        Images.label("", KNOWN), Images.label("", null), Images.label("SPH 1.25  CYL 0.50", null) };
    // Gives 29 files, 00.png to 28.png, played in the order listFiles returns them.
    int[] counts = { 6, 6, 5, 6, 6 };
    int n = 0;
    for (int p = 0; p < parts.length; p++) {
      for (int i = 0; i < counts[p]; i++) Files.write(new File(dir, String.format("%02d.png", n++)).toPath(), parts[p]);
    }
    System.setProperty("camera.frames", dir.getPath());
  }

  /**
   * The known entry ties KNOWN to saved powers of -2.25 and -0.75, which the scan reports for that
   * barcode.
   */
  private static final String SCAN = "{\"known\":[{\"code\":\"" + KNOWN + "\",\"sph\":-2.25,\"cyl\":-0.75}],\"type\":\"t\"}";

  @Test
  public void scanReturnsTheCountedPackets() throws Exception {
    frames();
    JSONObject r = data(call(start(), "LensScan", "scan", SCAN));
    // The signed label and the known barcode are counted once each; the unsigned label at the end
    // adds nothing.
    assertEquals("[{\"sph\":-1.25,\"cyl\":-0.5,\"count\":1,\"from\":\"النص المطبوع\",\"codes\":[]},"
        + "{\"sph\":-2.25,\"cyl\":-0.75,\"count\":1,\"from\":\"باركود محفوظ\",\"codes\":[\"" + KNOWN + "\"]}]",
        r.getJSONArray("items").toString());
  }

  @Test
  public void scanWithCameraRefusedRejects() throws Exception {
    assertEquals("permission", error(call(start("permission", "deny"), "LensScan", "scan", SCAN)));
  }

  @Test
  public void scanScreenCountsUndoesAndReturnsOnBack() throws Exception {
    frames();
    // Buttons are pressed after the frames, in order. Back ends the screen, so done is never
    // pressed.
    Host host = start("press", "torch,undo,back");
    JSONObject r = data(call(host, "LensScan", "scan", SCAN));
    String log = String.join("\n", host.log);
    assertTrue(log, log.contains("status=\"جارٍ التأكد… SPH -1.25  ·  CYL -0.50  (3/4)|ثبّت الغلاف قليلاً\""));
    assertTrue(log, log.contains("status=\"✓ SPH -2.25  ·  CYL -0.75  (1)|أبعد الغلاف وضع التالي\" "
        + "summary=\"المجموع 2:   \u2066-1.25 / -0.50 ×1\u2069   \u2066-2.25 / -0.75 ×1\u2069\""));
    assertTrue(log, log.contains("status=\"لم تظهر إشارة − أو + بوضوح|قرّب الغلاف أو غيّر زاويته قليلاً\""));
    assertTrue(log, log.contains("scan: torch on"));
    assertTrue(log, log.contains("scan: status=\"أُلغي آخر غلاف\" summary=\"المجموع 1:   \u2066-1.25 / -0.50 ×1\u2069\""));
    // Undo removed the last counted packet, leaving one item returned on back.
    assertEquals(1, r.getJSONArray("items").length());
  }
}
