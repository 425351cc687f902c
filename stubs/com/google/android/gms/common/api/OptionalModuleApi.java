// Stand-in for Play services: an API whose module Play services installs on demand.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
