// Stand-in for Minecraft's LivingEntity: health out of 20; a death fires AFTER_DEATH.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
	private float health = getMaxHealth();

	public LivingEntity(Level level) {
		super(level);
	}

	public boolean isDeadOrDying() {
		return this.health <= 0.0F;
	}

	public float getHealth() {
		return this.health;
	}

	public void setHealth(float health) {
		this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
	}

	/**
	 * Fixed at 20 here, unlike Minecraft, which reads the max-health attribute.
	 */
	public float getMaxHealth() {
		return 20.0F;
	}

	/** Host: the entity dies. */
	public void kill() {
		setHealth(0.0F);
		ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, new DamageSource());
	}
}
