// Stand-in for Minecraft: a kind of entity, registered under its id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class EntityType<T> {
    /**
     * This is typed by Object here, while the game's entity types are typed by their entity class.
     */
    public static final EntityType<Object> PIG = Registry.register(BuiltInRegistries.ENTITY_TYPE, "pig", new EntityType<>());
    public static final EntityType<Object> ZOMBIE = Registry.register(BuiltInRegistries.ENTITY_TYPE, "zombie", new EntityType<>());

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id));
    }
}
