// Stand-in for Fabric API: the registry of client particle providers, kept by particle type.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
    private final Map<ParticleType<?>, PendingParticleFactory<?>> factories = new LinkedHashMap<>();

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Here factories are only stored, with a plain provider wrapped to ignore its sprites; only
     * the host's getFactory reads them back.
     */
    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        PendingParticleFactory<T> factory = sprites -> provider;
        factories.put(type, factory);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        factories.put(type, factory);
    }

    /** Host side: the factory registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> PendingParticleFactory<T> getFactory(ParticleType<T> type) {
        return (PendingParticleFactory<T>) factories.get(type);
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(FabricSpriteProvider sprites);
    }
}
