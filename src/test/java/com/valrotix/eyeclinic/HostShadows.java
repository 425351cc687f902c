/*
 * Robolectric shadows for two framework services the app uses. The service-worker controller
 * accepts whatever is set on it and drops it. The print manager records each job as a text line in
 * a static list instead of printing. Host reads and empties that list after finishing Printer's
 * page.
 */
package com.valrotix.eyeclinic;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the host gives the app and Robolectric lacks (see robolectric.properties). */
public final class HostShadows {
  private HostShadows() {}

  /** The WebView provider's service-worker controller: takes the client that Capacitor's Bridge
   *  sets, as the host's WebView would. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A new controller on every call; its settings are null, and any client it receives is
      // dropped.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** The print system: takes each print job, for the host to print. */
  @Implements(PrintManager.class)
  public static class PrintSystem {
    /**
     * Static, so every PrintManager shares it across Hosts until it is cleared.
     */
    static final List<String> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      PrintAttributes.MediaSize size = attributes.getMediaSize();
      PrintAttributes.Margins m = attributes.getMinMargins();
      // Margins print as left,top,right,bottom in mils, as in 0,0,0,0 for a roll80 job, or as
      // default when the attributes carry none.
      JOBS.add("print: " + name + " media=" + size.getId() + " " + size.getWidthMils() + "x"
          + size.getHeightMils() + " mils margins=" + (m == null ? "default"
          : m.getLeftMils() + "," + m.getTopMils() + "," + m.getRightMils() + "," + m.getBottomMils()));
      return null;
    }
  }
}
