/*
 * Prints caller-supplied HTML by loading it into an offscreen WebView created on the UI thread.
 * When the page finishes loading, the view's print adapter goes to the system print service under
 * the given job name. The media size comes from "media", with A4 as the default.
 */
package com.valrotix.eyeclinic;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Printer")
public class PrintPlugin extends Plugin {
  /**
   * Kept in a field so the view stays referenced while the page loads and printing runs. Each
   * print call replaces it.
   */
  private WebView printView;

  @PluginMethod
  public void print(PluginCall call) {
    String html = call.getString("html");
    String name = call.getString("name", "document");
    String media = call.getString("media", "A4");
    if (html == null) { call.reject("html is required"); return; }
    getActivity().runOnUiThread(() -> {
      printView = new WebView(getContext());
      printView.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
          PrintAttributes.Builder pa = new PrintAttributes.Builder();
          // Matching is exact and case-sensitive, so any value other than "A5" or "roll80" prints
          // on A4.
          if ("A5".equals(media)) {
            pa.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
          } else if ("roll80".equals(media)) {
            // 80 mm wide roll (sizes in mils), printed without margins
            pa.setMediaSize(new PrintAttributes.MediaSize("ROLL_80", "80 mm roll", 3150, 11690))
              .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
          } else {
            pa.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
          }
          pm.print(name, view.createPrintDocumentAdapter(name), pa.build());
          // Resolves as soon as the job is handed to the print service, not when the user prints
          // or cancels.
          call.resolve(new JSObject());
        }
      });
      printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    });
  }
}
