/*
 * Hands an exam image or chat text from the web layer to other apps through Android intents.
 * openChat opens a wa.me link, trying each WhatsApp package before any handler. shareImage decodes
 * base64 into a cache file, exposes it as a content URI and sends it with an optional caption,
 * either straight to a WhatsApp package or through a system chooser. Both methods resolve with an
 * empty object once an activity starts, and reject with the exception message on any failure.
 */
package com.valrotix.eyeclinic;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares a rendered exam image with caption text. Writes the image into a
 * FileProvider-scoped cache folder, builds SEND intents with the text attached
 * (jid steers it to the patient's chat), and opens WhatsApp for a plain chat
 * when given only a number.
 */
@CapacitorPlugin(name = "Sharer")
public class SharePlugin extends Plugin {
    private static final String[] WHATSAPP = { "com.whatsapp", "com.whatsapp.w4b" };

    /** Open a WhatsApp chat with the number + prefilled text — no attachment.
     *  Falls back to the generic link handler. */
    @PluginMethod
    public void openChat(PluginCall call) {
        String phone = call.getString("phone", "");
        String text = call.getString("text", "");
        // Only the text is URL-encoded and the phone is inserted as given, so a text of "a b"
        // becomes "?text=a%20b".
        Intent view = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(text)));
        try {
            for (String pkg : WHATSAPP) {
                Intent intent = new Intent(view).setPackage(pkg);
                // A null result means this package is absent or cannot handle the link, so the
                // loop tries the next one.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getActivity().startActivity(intent);
                    call.resolve(new JSObject());
                    return;
                }
            }
            // If no installed app handles the link, startActivity throws and the catch below
            // rejects the call.
            getActivity().startActivity(view); // chooser among wa.me handlers
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("open failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        String b64 = call.getString("base64");
        if (b64 == null) { call.reject("base64 is required"); return; }
        String name = call.getString("name", "exam.png");
        String caption = call.getString("caption", "");
        String phone = call.getString("phone", "");
        String mime = call.getString("mime", "image/png");
        // getBoolean may yield null, and comparing with TRUE turns that into false; an absent key
        // gives the default true.
        boolean viaWhatsapp = Boolean.TRUE.equals(call.getBoolean("whatsapp", true));
        String title = call.getString("title", "إرسال نتيجة الفحص");
        try {
            File dir = new File(getContext().getCacheDir(), "shared");
            dir.mkdirs();
            // Each character other than a letter, digit, dot, underscore, space or hyphen becomes
            // an underscore, so "a/b.png" is written as "a_b.png"; an earlier file with the same
            // name is overwritten.
            File file = new File(dir, name.replaceAll("[^\\p{L}\\p{N}._ -]", "_"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Malformed base64 makes decode throw, which ends in the reject branch.
                out.write(Base64.decode(b64, Base64.DEFAULT));
            }
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", file);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mime);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            if (!caption.isEmpty()) share.putExtra(Intent.EXTRA_TEXT, caption);
            // Without this grant the receiving app could not read the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (viaWhatsapp) {
                for (String pkg : WHATSAPP) {
                    Intent direct = new Intent(share).setPackage(pkg);
                    if (!phone.isEmpty()) direct.putExtra("jid", phone + "@s.whatsapp.net");
                    if (direct.resolveActivity(getContext().getPackageManager()) != null) {
                        getActivity().startActivity(direct);
                        call.resolve(new JSObject());
                        return;
                    }
                }
            }
            // Reached when WhatsApp routing is off or neither package resolves.
            getActivity().startActivity(Intent.createChooser(share, title));
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }
}
