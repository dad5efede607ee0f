// Stand-in for Minecraft's PlayerList: the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final List<ServerPlayer> players = new ArrayList<>();

	public ServerPlayer getPlayer(UUID id) {
		for (ServerPlayer player : this.players) {
			if (player.getUUID().equals(id)) {
				return player;
			}
		}
		return null;
	}

	public List<ServerPlayer> getPlayers() {
		return this.players;
	}
}
