package net.draverix.compat;

import java.util.function.Predicate;

import net.minecraft.client.model.geom.ModelPart;

/** Dynamic Enhanced Model Features integration without a compile-time dependency on EMF. */
public final class EmfSupport {
    private static final ThreadLocal<Boolean> customModel = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> vanillaModel = ThreadLocal.withInitial(() -> false);
    private static boolean initialized;
    private EmfSupport() {}
    /** True while the captured model part belongs to an EMF custom model. */
    public static boolean isCustomModel() { return customModel.get(); }
    /**
     * Walks the class chain up to, but not including, ModelPart. Any class in EMF's package marks
     * the part as custom. The returned scope restores the previous flag, so nested captures unwind
     * in order.
     */
    public static Scope capture(ModelPart part) {
        boolean old = customModel.get();
        boolean custom = false;
        for (Class<?> c = part.getClass(); c != null && c != ModelPart.class; c = c.getSuperclass())
            if (c.getName().startsWith("traben.entity_model_features.")) { custom = true; break; }
        customModel.set(custom);
        return () -> customModel.set(old);
    }
    /** Sets the value reported to EMF's vanilla model condition until the scope is closed. */
    public static Scope useVanillaModel(boolean vanilla) {
        initialize();
        boolean old = vanillaModel.get();
        vanillaModel.set(vanilla);
        return () -> vanillaModel.set(old);
    }
    /**
     * Runs once, on the first useVanillaModel call. The flag is set before the lookup, so a
     * missing EMF API is not retried on every call.
     */
    private static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            api.getMethod("registerVanillaModelCondition", Predicate.class)
                    .invoke(null, (Predicate<Object>) entity -> vanillaModel.get());
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // EMF is not installed or its API is not available.
        }
    }
    @FunctionalInterface public interface Scope extends AutoCloseable { @Override void close(); }
}
