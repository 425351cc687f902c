// Stand-in for Play services' module install: the APIs whose modules are asked for.
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

import java.util.ArrayList;
import java.util.List;

public final class ModuleInstallRequest {
  final List<OptionalModuleApi> apis;

  private ModuleInstallRequest(List<OptionalModuleApi> apis) { this.apis = apis; }

  public static Builder newBuilder() { return new Builder(); }

  public static final class Builder {
    private final List<OptionalModuleApi> apis = new ArrayList<>();

    public Builder addApi(OptionalModuleApi api) { apis.add(api); return this; }

    public ModuleInstallRequest build() { return new ModuleInstallRequest(new ArrayList<>(apis)); }
  }
}
