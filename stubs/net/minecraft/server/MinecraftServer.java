// Stand-in for Minecraft's MinecraftServer: its levels, players and advancements; the host runs its ticks.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
	private final List<ServerLevel> levels = new ArrayList<>();
	private final PlayerList playerList = new PlayerList();
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();

	public PlayerList getPlayerList() {
		return this.playerList;
	}

	public Iterable<ServerLevel> getAllLevels() {
		return this.levels;
	}

	public ServerAdvancementManager getAdvancements() {
		return this.advancements;
	}

	/** Host: adds a level, such as "overworld" or "the_nether". */
	public ServerLevel addLevel(String dimension) {
		ServerLevel level = new ServerLevel(this, new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", dimension)));
		this.levels.add(level);
		return level;
	}

	/** Host: runs this many server ticks. */
	public void runTicks(int count) {
		for (int tick = 0; tick < count; tick++) {
			// Only the end-of-tick event fires; unlike Minecraft's server, no level or entity
			// ticks.
			ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
		}
	}
}
