/*
 * Runs a camera screen that reads contact-lens box labels and tallies them by sph/cyl power.
 * onCreate loads barcode-to-power pairs from the intent, builds the views in code and binds a
 * preview and an analysis use case to the back camera. Each frame goes through analyze on one
 * worker thread, where text and barcode recognition run on the same image, then onReading on the
 * UI thread picks a reading, feeds it to the ScanCounter and, once the counter confirms, count
 * adds it to items. undoLast reverses the latest count, and finishWithItems returns the tally as
 * JSON in the result intent.
 */
package com.valrotix.eyeclinic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * شاشة مسح أغلفة العدسات بالكاميرا: تقرأ النصّ والباركود من كل لقطة وتعدّ الأغلفة.
 */
public class ScanActivity extends AppCompatActivity {

    /** عينٌ معروفة قادمةٌ من التطبيق: رقم الباركود ← (sph, cyl) */
    private final Map<String, double[]> known = new HashMap<>();

    private PreviewView preview;
    private TextView status, summary, torch;
    private Button done;

    /**
     * Tally keyed by LensLabel.key(); insertion order is kept, so the summary and the returned
     * JSON list powers in the order they were first counted.
     */
    private final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * One key appended per counted box, used as a stack by undoLast; a key can appear many times.
     */
    private final List<String> order = new ArrayList<>();

    private TextRecognizer text;
    private BarcodeScanner codes;
    private ToneGenerator beep;
    private ExecutorService worker;
    private Camera camera;
    private boolean torchOn;
    /**
     * elapsedRealtime of the first frame in the current run where both recognizers failed; 0 means
     * no such run is in progress.
     */
    private long unavailableSince;

    /**
     * Decides when repeated readings of the same label are enough to count one box; all calls to
     * it happen on the UI thread from onReading and undoLast.
     */
    private final ScanCounter counter = new ScanCounter();

    /**
     * One counted power: sph and cyl come from the first label that created it, from keeps that
     * first source text, and codes holds each distinct non-empty barcode seen for it.
     */
    private static final class Item {
        double sph, cyl;
        String from;
        int count;
        final List<String> codes = new ArrayList<>();
    }

    static TextRecognizer textReader() {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    /**
     * Limits detection to the listed linear barcode formats; onReading treats the first result of
     * a frame as its code.
     */
    static BarcodeScanner barcodeReader() {
        return BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_CODE_128, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8,
                        Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_CODE_39,
                        Barcode.FORMAT_CODE_93, Barcode.FORMAT_ITF)
                .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing or malformed "known" extra is swallowed, leaving known empty, or holding only
        // the entries parsed before the failure; absent sph or cyl fall back to 0.
        try {
            JSONArray arr = new JSONArray(getIntent().getStringExtra("known"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                known.put(o.getString("code"),
                        new double[]{o.optDouble("sph", 0), o.optDouble("cyl", 0)});
            }
        } catch (Exception ignored) {}

        // The optional "type" extra only changes the title text.
        buildViews(getIntent().getStringExtra("type"));

        text = textReader();
        codes = barcodeReader();
        // A single thread, so frames are analyzed one after another; analyze blocks this thread
        // while waiting on recognition.
        worker = Executors.newSingleThreadExecutor();
        // If the tone generator cannot be created, beep stays null and count simply skips the
        // sound.
        try {
            beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException ignored) {}

        // Back is routed to finishWithItems, so leaving by back still returns RESULT_OK with
        // whatever has been counted.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finishWithItems(); }
        });

        startCamera();
    }

    /**
     * Converts density-independent pixels to rounded pixels; at a density of 2.0, dp(3) gives 6.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    /**
     * Builds the whole layout in code: full-screen preview, a rounded white focus frame, a top bar
     * with title and torch toggle, and a bottom panel with status, summary and the done and undo
     * buttons.
     */
    private void buildViews(String type) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Right-to-left direction makes the first child of each horizontal row sit on the right,
        // so done appears to the right of undo.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        preview = new PreviewView(this);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ═══ إطار التركيز ═══
        View frame = new View(this);
        GradientDrawable fr = new GradientDrawable();
        fr.setStroke(dp(3), Color.WHITE);
        fr.setCornerRadius(dp(16));
        frame.setBackground(fr);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(170), Gravity.CENTER);
        // With centre gravity, FrameLayout applies topMargin minus bottomMargin as an offset, so
        // the 120dp bottom margin lifts the frame above the screen centre, clear of the bottom
        // panel.
        fp.setMargins(dp(28), 0, dp(28), dp(120));
        root.addView(frame, fp);

        // ═══ شريط علوي ═══
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(44), dp(16), dp(12));
        top.setBackgroundColor(0x99000000);

        TextView title = new TextView(this);
        title.setText(type == null || type.isEmpty() ? "مسح أغلفة العدسات" : "مسح: " + type);
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        title.setSingleLine(true);
        // Zero width with weight 1 lets the title take all space the torch button does not use.
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        torch = new TextView(this);
        torch.setText("الإضاءة");
        torch.setTextColor(Color.WHITE);
        torch.setTextSize(15);
        torch.setPadding(dp(14), dp(8), dp(14), dp(8));
        torch.setBackground(round(0x55FFFFFF, 20));
        torch.setOnClickListener(v -> toggleTorch());
        top.addView(torch);
        root.addView(top, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // ═══ اللوحة السفلية ═══
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(16), dp(14), dp(16), dp(28));
        bottom.setBackgroundColor(0xCC0B1724);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(19);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), dp(10), dp(8), dp(10));
        status.setBackground(round(0x33FFFFFF, 14));
        status.setText("ضع ملصق الغلاف داخل الإطار");
        bottom.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        summary = new TextView(this);
        summary.setTextColor(0xFFB9D6E2);
        summary.setTextSize(14);
        summary.setGravity(Gravity.CENTER);
        summary.setPadding(0, dp(10), 0, dp(10));
        summary.setTextDirection(View.TEXT_DIRECTION_RTL);
        summary.setText("لم يُمسح شيء بعد");
        bottom.addView(summary);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        Button undo = new Button(this);
        undo.setText("تراجع عن الأخير");
        undo.setAllCaps(false);
        undo.setTextColor(Color.WHITE);
        undo.setTextSize(15);
        undo.setBackground(round(0x44FFFFFF, 24));
        undo.setOnClickListener(v -> undoLast());

        done = new Button(this);
        done.setText("تم");
        done.setAllCaps(false);
        done.setTextColor(Color.WHITE);
        done.setTextSize(16);
        done.setBackground(round(0xFF0C7A93, 24));
        done.setOnClickListener(v -> finishWithItems());

        // Both buttons get width 0 and weight 1 so they split the row equally; the second gets a
        // copy of the params so each view owns its own LayoutParams object.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        buttonParams.setMargins(dp(5), 0, dp(5), 0);
        row.addView(done, buttonParams);
        row.addView(undo, new LinearLayout.LayoutParams(buttonParams));
        bottom.addView(row);

        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /**
     * The provider future completes asynchronously; the listener runs on the main executor, so the
     * status TextView can be updated directly if binding fails.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> fut = ProcessCameraProvider.getInstance(this);
        fut.addListener(() -> {
            try {
                ProcessCameraProvider provider = fut.get();
                Preview previewUseCase = new Preview.Builder().build();
                previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());

                // Asks for 1920x1080 and, if that size is not supported, takes the closest larger
                // size first, then the closest smaller one.
                ResolutionSelector sel = new ResolutionSelector.Builder()
                        .setResolutionStrategy(new ResolutionStrategy(
                                new Size(1920, 1080),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();

                // KEEP_ONLY_LATEST drops frames that arrive while the worker is still busy, so
                // recognition never builds a queue of stale frames.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(sel)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(worker, this::analyze);

                // Clears earlier bindings so a repeated call does not fail with use cases already
                // bound.
                provider.unbindAll();
                // camera is kept only for torch control; it stays null until binding succeeds,
                // which toggleTorch checks.
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA,
                        previewUseCase, analysis);
            } catch (Exception e) {
                status.setText("تعذّر تشغيل الكاميرا");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void analyze(ImageProxy proxy) {
        Image media = proxy.getImage();
        // A frame without a backing image is closed right away, since an unclosed ImageProxy stops
        // further frames from being delivered.
        if (media == null) { proxy.close(); return; }
        InputImage img = InputImage.fromMediaImage(media, proxy.getImageInfo().getRotationDegrees());

        // يُشغَّل قارئ النصّ وقارئ الباركود معاً على اللقطة نفسها ثم ننتظر كليهما.
        Task<Text> textTask = text.process(img);
        Task<List<Barcode>> codeTask = codes.process(img);
        // Tasks.await blocks the worker thread, which it is allowed to do off the main thread; a
        // failure here is ignored because each task's own success is checked next.
        try { Tasks.await(Tasks.whenAllComplete(textTask, codeTask)); } catch (Exception ignored) {}

        String code = codeTask.isSuccessful() && !codeTask.getResult().isEmpty()
                ? codeTask.getResult().get(0).getRawValue() : null;

        List<LensLabel.Word> words = new ArrayList<>();
        // Frame width and height are read from the media image before proxy.close, as the image
        // must not be used after closing.
        String framed = textTask.isSuccessful()
                ? framedText(textTask.getResult(), media.getWidth(), media.getHeight(),
                        proxy.getImageInfo().getRotationDegrees(), words)
                : null;
        // Counts as an outage only when both recognizers failed on the same frame; one failing
        // alone still lets the other's result be used.
        boolean gApiDown = !textTask.isSuccessful() && !codeTask.isSuccessful();
        proxy.close();
        // onReading runs on the UI thread; any exception there is turned into a retry message
        // instead of ending the activity.
        runOnUiThread(() -> {
            try { onReading(code, framed, words, gApiDown); }
            catch (Throwable t) {
                if (!isFinishing()) status.setText("تعذّرت قراءة هذا الإطار، حاول مرة أخرى");
            }
        });
    }

    /**
     * يجمع نصّ الأسطر التي يقع مركزها بين 20% و75% من ارتفاع اللقطة المُدوَّرة،
     * أو كلّ الأسطر إن لم يقع فيه شيء، ويضيف كلمات تلك الأسطر بمواضعها إلى words.
     */
    private static String framedText(Text result, int w, int h, int rot, List<LensLabel.Word> words) {
        // With a 90 or 270 degree rotation the upright image's height is the sensor frame's width,
        // matching boxes given in rotated coordinates; for a 1920x1080 frame at 90 degrees, a line
        // centred at y=960 gives 0.5 and is kept.
        int frameH = rot == 90 || rot == 270 ? w : h;
        List<Text.Line> all = new ArrayList<>();
        List<Text.Line> framed = new ArrayList<>();
        for (Text.TextBlock b : result.getTextBlocks()) {
            for (Text.Line ln : b.getLines()) {
                Rect bb = ln.getBoundingBox();
                // Lines without a bounding box are left out of both lists and of words.
                if (bb == null) continue;
                all.add(ln);
                float cy = bb.exactCenterY() / frameH;
                if (cy >= 0.2f && cy <= 0.75f) framed.add(ln);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Falling back to every line means labels held outside the band are still read rather than
        // ignored.
        for (Text.Line ln : framed.isEmpty() ? all : framed) {
            sb.append(ln.getText()).append('\n');
            for (Text.Element el : ln.getElements()) {
                Rect eb = el.getBoundingBox();
                if (eb != null) words.add(new LensLabel.Word(
                        el.getText(), eb.left, eb.top, eb.right, eb.bottom));
            }
        }
        return sb.toString();
    }

    private void onReading(String code, String text, List<LensLabel.Word> words, boolean gApiDown) {
        // Results that arrive after finishing has begun are dropped.
        if (isFinishing()) return;
        long nowMs = SystemClock.elapsedRealtime();
        if (gApiDown) {
            if (unavailableSince == 0) unavailableSince = nowMs;
            // During the first 20 seconds of an outage a preparing message is shown, after that a
            // message asking to check the internet; the outage timer resets on the next frame
            // where either recognizer succeeds.
            status.setText(nowMs - unavailableSince > 20000
                    ? "قارئ Google غير متوفر الآن. تأكد من الإنترنت ثم أعد المحاولة، أو استخدم «من المعرض»."
                    : "جارٍ تجهيز قارئ Google… (أول مرة فقط، يحتاج إنترنت)");
            return;
        }
        unavailableSince = 0;

        double[] k = code != null ? known.get(code) : null;
        LensLabel label = null;
        String src = null;
        // need is the number of votes the counter must collect: 1 for a saved barcode, 2 when a
        // barcode reading stands alone or agrees with the text, 4 for sure text, 6 for unsure
        // text.
        int need = 4;
        if (k != null) {
            need = 1;
            label = new LensLabel(k[0], k[1], true);
            src = "باركود محفوظ";
        }

        LensLabel read;
        String layoutKey;
        if (label == null) {
            LensLabel fromLayout = LensLabel.fromLayout(words);
            LensLabel fromText = LensLabel.fromText(text);
            // The layout reading wins if it has a sign, or if the text reading is missing or
            // unsigned; for an unsigned layout reading and a signed text reading, the text one is
            // used.
            LensLabel best = (fromLayout != null && (fromLayout.signed || fromText == null || !fromText.signed))
                    ? fromLayout : fromText;
            // Used only in the log line; a trailing "?" marks a layout reading without a sign.
            layoutKey = fromLayout != null ? fromLayout.key() + (fromLayout.signed ? "" : "?") : "-";

            // الباركود معلومة مستقلة عن النصّ: نقرنهما لا ننحاز لأحدهما.
            read = LensLabel.fromCode(code);
            // When the barcode reading disagrees with the text, the text reading is used and the
            // barcode result is dropped for this frame.
            if (read != null && (best == null || read.key().equals(best.key()))) {
                src = best != null ? "النص والباركود" : "الباركود";
                need = 2;
            } else if (best != null) {
                need = best.sure ? 4 : 6;
                read = best;
                src = "النص المطبوع";
            } else {
                // Nothing was read from either source; label is null on this branch, so read ends
                // up null.
                read = label;
            }
        } else {
            read = label;
            layoutKey = "-";
        }

        // قراءة بلا إشارة لا تُعدّ، بل تُعرض للمستخدم فقط.
        LensLabel unsigned = read != null && !read.signed ? read : null;
        if (unsigned != null) read = null;

        // armed is taken before and after feed so the log and the idle message can tell whether
        // this frame changed it.
        boolean wasArmed = counter.armed();
        boolean inView = ScanCounter.labelInView(text, code);
        // The counter gets read, need, whether a label seems present and the barcode for every
        // frame, including frames with no reading; only a true result adds a box.
        boolean counts = counter.feed(read, need, inView, code, nowMs);

        String readKey = read == null ? "-" : read.key();
        String noSign = unsigned != null ? " (no sign: " + unsigned.key() + ")" : "";
        // Newlines become "|" and the text is cut to 90 characters so each frame stays one short
        // log line.
        String textLog = text == null ? "-"
                : text.replace('\n', '|').substring(0, Math.min(90, text.length()));
        Log.i("LensScan", String.format(Locale.US,
                "t=%d inView=%b read=%s%s layout=%s need=%d armed=%b->%b votes=%d/%d counts=%b code=%s text=%s",
                nowMs % 100000, inView, readKey, noSign, layoutKey, need, wasArmed, counter.armed(),
                read == null ? 0 : counter.votesFor(read.key()), counter.kept(), counts, code, textLog));

        if (counts) {
            count(read, code, src);
            return;
        }
        // While the counter is not armed the status is left as it is, so the last confirmation
        // message stays visible.
        if (!counter.armed()) return;
        if (unsigned != null) {
            status.setText("لم تظهر إشارة − أو + بوضوح\nقرّب الغلاف أو غيّر زاويته قليلاً");
            status.setBackground(round(0x66B45309, 14));
            return;
        }
        if (read == null) {
            status.setText(wasArmed ? "ضع ملصق الغلاف داخل الإطار" : "جاهز للغلاف التالي");
            status.setBackground(round(0x33FFFFFF, 14));
            return;
        }
        // Shows the power being confirmed with its current vote count against need, for example
        // "(2/4)".
        status.setText("جارٍ التأكد… " + power(read.sph, read.cyl)
                + "  (" + counter.votesFor(read.key()) + "/" + need + ")\nثبّت الغلاف قليلاً");
    }

    private static String sign(double d) {
        // Zero is printed without a sign, and -0.0 also compares equal to 0, so neither shows as
        // "+0.00" or "-0.00"; -2 gives "-2.00" and 0.5 gives "+0.50".
        if (d == 0) return "0.00";
        return String.format(Locale.US, "%+.2f", d);
    }

    private static String power(double sph, double cyl) {
        return "SPH " + sign(sph) + "  ·  CYL " + sign(cyl);
    }

    /**
     * Called only when the counter confirms a reading; label is non-null there.
     */
    private void count(LensLabel label, String code, String source) {
        Item it = items.get(label.key());
        if (it == null) {
            it = new Item();
            it.sph = label.sph; it.cyl = label.cyl; it.from = source;
            items.put(label.key(), it);
        }
        it.count++;
        // A barcode is stored once per power, however often that box is counted again.
        if (code != null && !code.isEmpty() && !it.codes.contains(code)) it.codes.add(code);

        // Recorded after the item update so undoLast can reverse exactly this count.
        order.add(label.key());
        status.setText("✓ " + power(label.sph, label.cyl) + "  (" + it.count + ")\nأبعد الغلاف وضع التالي");
        status.setBackground(round(0xCC15803D, 14));
        status.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        if (beep != null) beep.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
        showSummary();
    }

    /**
     * Undoes only the count: the item's codes list and its source stay as they are while the item
     * remains.
     */
    private void undoLast() {
        if (order.isEmpty()) return;
        String key = order.remove(order.size() - 1);
        Item it = items.get(key);
        if (it != null) {
            it.count--;
            // An item that drops to zero is removed, so the summary and the result never list a
            // zero count.
            if (it.count <= 0) items.remove(key);
        }
        // Lets the counter accept a new box right after the undo.
        counter.rearm();
        status.setText("أُلغي آخر غلاف");
        status.setBackground(round(0x33FFFFFF, 14));
        showSummary();
    }

    private void showSummary() {
        int total = 0;
        StringBuilder sb = new StringBuilder();
        for (Item it : items.values()) {
            total += it.count;
            if (sb.length() > 0) sb.append("   ");
            // U+2066 and U+2069 wrap each entry in a left-to-right isolate so signed numbers such
            // as "-1.25 / +0.50 ×3" keep their order inside the right-to-left summary.
            sb.append('\u2066').append(sign(it.sph)).append(" / ").append(sign(it.cyl))
                    .append(" ×").append(it.count).append('\u2069');
        }
        summary.setText(total == 0 ? "لم يُمسح شيء بعد" : ("المجموع " + total + ":   " + sb));
        done.setText(total == 0 ? "تم" : ("تم (" + total + ")"));
    }

    /** يُعيد العناصر الممسوحة إلى الشاشة المستدعية */
    private void finishWithItems() {
        // Each item becomes an object with sph, cyl, count, from and codes, in the map's insertion
        // order; a JSON error stops adding items but the array built so far is still returned.
        JSONArray arr = new JSONArray();
        try {
            for (Item it : items.values()) {
                JSONObject o = new JSONObject();
                o.put("sph", it.sph);
                o.put("cyl", it.cyl);
                o.put("count", it.count);
                o.put("from", it.from);
                o.put("codes", new JSONArray(it.codes));
                arr.put(o);
            }
        } catch (Exception ignored) {}
        setResult(RESULT_OK, new Intent().putExtra("items", arr.toString()));
        finish();
    }

    private void toggleTorch() {
        // Does nothing until the camera is bound or when the camera has no flash unit, so torchOn
        // never flips without the torch being set.
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
        torchOn = !torchOn;
        camera.getCameraControl().enableTorch(torchOn);
        torch.setBackground(round(torchOn ? 0xCCF5B800 : 0x55FFFFFF, 20));
    }

    /**
     * Shutting down the worker lets a running analysis finish but accepts no new frames, then the
     * recognizers and the tone generator are released.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (worker != null) worker.shutdown();
        if (text != null) text.close();
        if (codes != null) codes.close();
        if (beep != null) beep.release();
    }

}
