// Stand-in for Play services' module install, a Play services host service. Its modules are
// the text and barcode readers in stubs/, which need no download: a request succeeds when every
// API asked for is one of them and fails otherwise.
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.text.TextRecognizer;

public final class ModuleInstall {
  private ModuleInstall() {}

  public static Client getClient(Context context) { return new Client(); }

  public static final class Client {
    public Task<Void> installModules(ModuleInstallRequest request) {
      for (OptionalModuleApi api : request.apis) {
        if (!(api instanceof TextRecognizer) && !(api instanceof BarcodeScanner)) {
          return Tasks.forException(new IllegalArgumentException("no module for " + api));
        }
      }
      // Succeeds at once; on a device the task may wait while Play services downloads the module.
      return Tasks.forResult(null);
    }
  }
}
