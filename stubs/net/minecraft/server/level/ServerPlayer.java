// Stand-in for Minecraft's ServerPlayer: a player on the server's player list, with advancements.
package net.minecraft.server.level;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	private final PlayerAdvancements advancements = new PlayerAdvancements();

	/** Host: the player joins the server in this level. */
	public ServerPlayer(ServerLevel level) {
		super(level);
		// Joins the player list on construction; Minecraft adds players elsewhere.
		level.getServer().getPlayerList().getPlayers().add(this);
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public PlayerAdvancements getAdvancements() {
		return this.advancements;
	}
}
