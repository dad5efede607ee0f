// Stand-in for Minecraft's Wolf: tamed to a player by UUID.
package net.minecraft.world.entity.animal.wolf;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Wolf extends LivingEntity {
	private UUID ownerId;

	public Wolf(Level level) {
		super(level);
	}

	public boolean isTame() {
		return this.ownerId != null;
	}

	public void tame(Player player) {
		this.ownerId = player.getUUID();
	}

	/** The owner while they are online, else null. */
	public LivingEntity getOwner() {
		return this.ownerId == null ? null : ((ServerLevel) level()).getServer().getPlayerList().getPlayer(this.ownerId);
	}
}
