package net.draverix.physics.ocean;

import java.util.ArrayList;
import java.util.List;

/** The ocean of a physics world: ripples started where liquid particles sink into water. */
public class OceanWorld {
    /** A ripple of {@code strength} particles at a world position. */
    public record SinkRipple(int strength, double x, double y, double z) {
    }

    private final List<SinkRipple> sinkRipples = new ArrayList<>();

    public void spawnLiquidSinkRipple(int strength, double x, double y, double z) {
        sinkRipples.add(new SinkRipple(strength, x, y, z));
    }

    public List<SinkRipple> getSinkRipples() {
        return sinkRipples;
    }
}
