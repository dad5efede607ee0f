// Stand-in for Minecraft's ServerLevel: loaded entities by UUID, and those of unloaded chunks kept aside until their chunk loads.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final ResourceKey<Level> dimension;
	private final Map<UUID, Entity> entities = new LinkedHashMap<>();
	private final List<Entity> unloaded = new ArrayList<>();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		this.server = server;
		this.dimension = dimension;
	}

	public MinecraftServer getServer() {
		return this.server;
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	public Entity getEntityInAnyDimension(UUID id) {
		for (ServerLevel level : this.server.getAllLevels()) {
			Entity entity = level.entities.get(id);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/** Loads the chunk, bringing back the entities that were unloaded with it. */
	public void getChunk(int chunkX, int chunkZ) {
		Iterator<Entity> iterator = this.unloaded.iterator();
		while (iterator.hasNext()) {
			Entity entity = iterator.next();
			if (((int) Math.floor(entity.getX()) >> 4) == chunkX && ((int) Math.floor(entity.getZ()) >> 4) == chunkZ) {
				iterator.remove();
				addFreshEntity(entity);
			}
		}
	}

	/**
	 * Always true and overwrites here; Minecraft's refuses an entity whose UUID is already loaded.
	 */
	public boolean addFreshEntity(Entity entity) {
		this.entities.put(entity.getUUID(), entity);
		ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
		return true;
	}

	public void sendParticles(ParticleTypes type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		System.out.println("[particles] " + count + " " + type + " in " + this.dimension.identifier());
	}

	/** Host: the entities loaded here. */
	public Collection<Entity> getAllEntities() {
		return this.entities.values();
	}

	/** Host: the entity leaves this level, as when it moves to another. */
	public void remove(Entity entity) {
		this.entities.remove(entity.getUUID());
	}

	/** Host: the entity's chunk unloads; the entity is kept aside until that chunk loads again. */
	public void unload(Entity entity) {
		remove(entity);
		this.unloaded.add(entity);
		ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
	}
}
