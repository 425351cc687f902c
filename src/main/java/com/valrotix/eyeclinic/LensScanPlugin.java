/*
 * Exposes four calls to the web layer: prepare installs the recognition modules, scan asks for
 * camera access and opens ScanActivity, readImage runs text and barcode recognition on a base64
 * image, and toJpeg re-encodes a base64 image. A scan call stays pending across the permission
 * request and the activity. Capacitor returns it to cameraAnswered and then to scanFinished, found
 * by the names passed as strings. readImage and toJpeg settle their call within the same
 * invocation or its recognition callback, and no state is shared between calls.
 */
package com.valrotix.eyeclinic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;

/**
 * Barcode and lens-label scanning with ML Kit, plus image helpers for the web
 * layer. Parsing lives in LensLabel.
 */
@CapacitorPlugin(
    name = "LensScan",
    permissions = {
      @Permission(strings = { "android.permission.CAMERA" }, alias = "camera")
    }
)
public class LensScanPlugin extends Plugin {

  // Resolves with no payload when the install request succeeds and rejects with "unavailable" on
  // any failure.
  @PluginMethod
  public void prepare(PluginCall call) {
    // Ask Google Play services to install the text and barcode models ahead of
    // the first scan.
    TextRecognizer text = ScanActivity.textReader();
    BarcodeScanner codes = ScanActivity.barcodeReader();
    // Both APIs go into one request, so the call gets a single outcome for the pair rather than
    // one per model.
    ModuleInstall.getClient(getContext())
        .installModules(ModuleInstallRequest.newBuilder().addApi(text).addApi(codes).build())
        .addOnSuccessListener(r -> call.resolve())
        .addOnFailureListener(e -> call.reject("unavailable"));
  }

  // The call is not settled here. It stays open until cameraAnswered or scanFinished resolves or
  // rejects it.
  @PluginMethod
  public void scan(PluginCall call) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The string must match the callback method's name, because Capacitor finds cameraAnswered
      // by it. Renaming one without the other leaves the call unanswered.
      requestPermissionForAlias("camera", call, "cameraAnswered");
      return;
    }
    openScanner(call);
  }

  // Runs after the permission dialog. A denial rejects with "permission" instead of asking again.
  @PermissionCallback
  private void cameraAnswered(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) openScanner(call);
    else call.reject("permission");
  }

  private void openScanner(PluginCall call) {
    Intent intent = new Intent(getContext(), ScanActivity.class);
    // "known" defaults to an empty array, whose string form is "[]", so the activity always
    // receives a JSON array string.
    intent.putExtra("known", call.getArray("known", new JSArray()).toString());
    // type hint for the scanner; empty by default
    intent.putExtra("type", call.getString("type", ""));
    // The call is resolved later in scanFinished, found by this name.
    startActivityForResult(call, intent, "scanFinished");
  }

  @ActivityCallback
  private void scanFinished(PluginCall call, ActivityResult result) {
    // Stays null when the activity finished without result data or without the "items" extra.
    String items = null;
    if (result.getData() != null) {
      items = result.getData().getStringExtra("items");
    }
    // Always resolve, with an empty list when nothing came back.
    JSObject out = new JSObject();
    try {
      // The extra must be a JSON array string. A JSON object or other text throws JSONException
      // and falls through to the empty list below.
      out.put("items", new JSArray(items != null ? items : "[]"));
    } catch (JSONException e) {
      // malformed result: still resolve with an empty list
      out.put("items", new JSArray());
    }
    call.resolve(out);
  }

  /** Runs text and barcode recognition on a base64 image (no camera).
      Returns {text, lines: [{t,x,y,w,h}], code} in pixel coords. */
  @PluginMethod
  public void readImage(PluginCall call) {
    String b64 = call.getString("base64");
    if (b64 == null) { call.reject("base64 is required"); return; }
    Bitmap bmp;
    try {
      // Bad base64 throws IllegalArgumentException, which the catch below turns into "image".
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      // two-pass decode: read the size first and downsample large images
      BitmapFactory.Options probe = new BitmapFactory.Options();
      probe.inJustDecodeBounds = true;
      // With inJustDecodeBounds only outWidth and outHeight are filled. Undecodable bytes leave
      // them non-positive, so the loop below stops at once.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = 1;
      // Halves while the halved long side is still at least 2000. Example: 4032x3024 gives
      // 4032/2=2016, so the sample size becomes 2. Then 4032/4=1008 stops the loop, and the image
      // decodes at 2016x1512.
      while (Math.max(probe.outWidth, probe.outHeight) / (opts.inSampleSize * 2) >= 2000)
        opts.inSampleSize *= 2;
      bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    } catch (Exception e) { call.reject("image"); return; }
    // decodeByteArray returns null instead of throwing for data it cannot decode.
    if (bmp == null) { call.reject("image"); return; }

    // Rotation 0 means EXIF orientation is not applied. Returned coordinates refer to the decoded,
    // possibly downsampled bitmap, not the original image.
    InputImage img = InputImage.fromBitmap(bmp, 0);
    Task<Text> textTask = ScanActivity.textReader().process(img);
    // Both recognizers start at once on the same image.
    Task<List<Barcode>> codeTask = ScanActivity.barcodeReader().process(img);
    // independently of textTask: a barcode failure must not discard the text read
    Tasks.whenAllComplete(textTask, codeTask).addOnCompleteListener(done -> {
      // A text failure rejects the whole call. A barcode failure only leaves "code" empty.
      if (!textTask.isSuccessful()) { call.reject("unavailable"); return; }
      JSObject out = new JSObject();
      out.put("text", textTask.getResult().getText());
      JSArray lines = new JSArray();
      for (Text.TextBlock block : textTask.getResult().getTextBlocks())
        for (Text.Line ln : block.getLines()) {
          Rect b = ln.getBoundingBox();
          // Lines without a bounding box are dropped, since they cannot supply x, y, w and h.
          if (b == null) continue;
          JSObject o = new JSObject();
          o.put("t", ln.getText()); o.put("x", b.left); o.put("y", b.top);
          o.put("w", b.width()); o.put("h", b.height());
          lines.put(o);
        }
      out.put("lines", lines);
      // Only the first barcode's raw value is returned. "" is used when the task failed, found
      // nothing or has no raw value.
      out.put("code", codeTask.isSuccessful() && !codeTask.getResult().isEmpty()
          && codeTask.getResult().get(0).getRawValue() != null
          ? codeTask.getResult().get(0).getRawValue() : "");
      call.resolve(out);
    });
  }

  /** Re-encodes a base64 image as a JPEG data URL: scaled down to "max" on
      the long side, rotated upright per EXIF and flattened onto white. */
  @PluginMethod
  public void toJpeg(PluginCall call) {
    String b64 = call.getString("base64");
    int maxSide = call.getInt("max", 1600);
    // Clamped to 10..100, so 150 becomes 100 and 0 becomes 10.
    int quality = Math.max(10, Math.min(100, call.getInt("quality", 72)));
    // A "max" below 16 is rejected with the same message as a missing image.
    if (b64 == null || maxSide < 16) { call.reject("base64 is required"); return; }
    try {
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
      // Non-positive bounds mean the bytes are not a decodable image.
      if (o.outWidth <= 0 || o.outHeight <= 0) { call.reject("image"); return; }
      // power-of-two downsample while the result stays at least maxSide
      BitmapFactory.Options d = new BitmapFactory.Options();
      d.inSampleSize = 1;
      // Example with max 1600 and a 4000x3000 image: 4000/2=2000 is at least 1600, so the sample
      // size becomes 2. 4000/4=1000 stops the loop, so the image decodes at 2000x1500 and the
      // matrix below scales it by 0.8 to 1600x1200.
      while (Math.max(o.outWidth, o.outHeight) / (d.inSampleSize * 2) >= maxSide)
        d.inSampleSize *= 2;
      Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d);
      if (src == null) { call.reject("image"); return; }
      int rot = 0;
      try {
        // Orientation is read from the original bytes. A read failure leaves rot at 0, and
        // mirrored or transposed orientations also map to 0.
        int orient = new ExifInterface(new java.io.ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        if (orient == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
        else if (orient == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
        else if (orient == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
      } catch (Exception ignored) {}
      // scale to maxSide, then rotate upright per EXIF
      float cap = Math.min(1f, (float) maxSide / Math.max(src.getWidth(), src.getHeight()));
      // cap never exceeds 1, so small images are not enlarged. createBitmap shifts the scaled and
      // rotated result back into view, so a 90 or 270 degree turn swaps width and height.
      Matrix m = new Matrix();
      m.postScale(cap, cap);
      if (rot != 0) m.postRotate(rot);
      Bitmap oriented = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
          m, true);
      // JPEG has no alpha: flatten onto white
      Bitmap flat = Bitmap.createBitmap(oriented.getWidth(), oriented.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas cv = new Canvas(flat);
      // The white fill under the drawn image gives transparent pixels a white background in the
      // JPEG.
      cv.drawColor(Color.WHITE);
      cv.drawBitmap(oriented, 0, 0, null);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      flat.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
      JSObject r = new JSObject();
      // NO_WRAP keeps the base64 on one line, as a data URL needs.
      r.put("data", "data:image/jpeg;base64,"
          + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
      // Reports the final size after scaling and rotation.
      r.put("w", flat.getWidth());
      r.put("h", flat.getHeight());
      call.resolve(r);
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach the
      // caller as "memory".
      call.reject("memory");
    } catch (Exception e) {
      call.reject("image");
    }
  }
}
