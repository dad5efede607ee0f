// Stand-in for Minecraft's Entity: an id, a level, a position and a name; chat lines, particles and sounds are printed.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;

public class Entity {
	/** Host: the chat lines this entity was sent, for a test to read. */
	public final List<String> chat = new ArrayList<>();
	private final UUID uuid = UUID.randomUUID();
	private Level level;
	private double x;
	private double y;
	private double z;
	private Component customName;

	public Entity(Level level) {
		this.level = level;
	}

	public UUID getUUID() {
		return this.uuid;
	}

	public Level level() {
		return this.level;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	/**
	 * Relatives, yaw, pitch and resetCamera are ignored here, unlike Minecraft; the entity just
	 * leaves its level and is added to the target.
	 */
	public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
		((ServerLevel) this.level).remove(this);
		this.level = target;
		setPos(x, y, z);
		return target.addFreshEntity(this);
	}

	public boolean hasCustomName() {
		return this.customName != null;
	}

	public Component getCustomName() {
		return this.customName;
	}

	public void setCustomName(Component name) {
		this.customName = name;
	}

	public void sendSystemMessage(Component message) {
		System.out.println("[chat] " + message.getString());
		this.chat.add(message.getString());
	}

	/**
	 * Only prints here; nothing is played in the level.
	 */
	public void playSound(SoundEvents sound, float volume, float pitch) {
		System.out.println("[sound] " + sound);
	}
}
