// Stand-in for the game's render device API: what the device reports about itself.
package com.mojang.renderpearl.api.device;

public class DeviceInfo {
    private final boolean zZeroToOne;

    public DeviceInfo(boolean zZeroToOne) {
        this.zZeroToOne = zZeroToOne;
    }

    public boolean isZZeroToOne() {
        return zZeroToOne;
    }
}
