// Stand-in for Minecraft's entity types: the wolf only.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.Level;

public enum EntityTypes {
	WOLF;

	public Wolf create(Level level, EntitySpawnReason reason) {
		return new Wolf(level);
	}
}
