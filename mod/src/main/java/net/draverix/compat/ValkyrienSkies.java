package net.draverix.compat;

import net.minecraft.world.entity.Entity;

/** What the mod asks of Valkyrien Skies. Without it no entity is mounted on a ship. */
public class ValkyrienSkies {
	/** The ship the entity is mounted on, or null. */
	public static Object hasShipMount(Entity entity) {
		return null;
	}
}
