/*
 * Switches the device flashlight for the web layer through CameraManager and turns it off when the
 * activity pauses. Both paths look up the camera id afresh through torchId.
 */
package com.valrotix.eyeclinic;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Flashlight control via CameraManager. */
@CapacitorPlugin(name = "Torch")
public class TorchPlugin extends Plugin {
    /**
     * Returns the first back-facing camera with a flash, otherwise the first flashed camera of any
     * facing, otherwise null when no camera reports a flash.
     */
    private String torchId() throws Exception {
        CameraManager cm = (CameraManager) getContext().getSystemService(android.content.Context.CAMERA_SERVICE);
        String fallback = null;
        for (String id : cm.getCameraIdList()) {
            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            Boolean hasFlash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE value is treated the same as no flash.
            if (hasFlash == null || !hasFlash) continue;
            Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
            if (fallback == null) fallback = id;
        }
        return fallback;
    }

    @PluginMethod
    public void set(PluginCall call) {
        // A missing or null "on" reads as false, so a call without it turns the light off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            String id = torchId();
            if (id == null) { call.reject("no flashlight"); return; }
            ((CameraManager) getContext().getSystemService(android.content.Context.CAMERA_SERVICE))
                .setTorchMode(id, on);
            JSObject ret = new JSObject();
            ret.put("on", on);
            // The resolved object echoes the requested state, not a value read back from the
            // camera.
            call.resolve(ret);
        } catch (Exception e) {
            // An exception with no message falls back to a fixed text.
            call.reject(e.getMessage() != null ? e.getMessage() : "torch failed");
        }
    }

    @Override
    protected void handleOnPause() {
        // Errors are swallowed so a failed lookup or torch call cannot interrupt pausing.
        try { // never leave the light on when backgrounded
            String id = torchId();
            if (id != null)
                ((CameraManager) getContext().getSystemService(android.content.Context.CAMERA_SERVICE))
                    .setTorchMode(id, false);
        } catch (Exception ignored) {}
    }
}
