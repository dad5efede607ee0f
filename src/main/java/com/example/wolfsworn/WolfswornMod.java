/*
 * Turns a goat horn into a recall item bound to one tamed wolf. Sneak-using the horn on a wolf you
 * own writes the wolf's UUID, the owner and display text into the horn's custom data. A later horn
 * use queues a recall that fires once the horn's sound has had time to play. The tick handler
 * drains that queue into performRecall, which either teleports a living wolf to the player or,
 * when the saved record says it died, spawns a replacement and rebinds the horn to it. WOLF_STATES
 * holds one record per bound wolf, keyed by wolf UUID; entity load, unload and death events plus a
 * once-a-second inventory sweep keep it current, and changes are written to a properties file so
 * the records survive restarts.
 */
package com.example.wolfsworn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemLore;

public class WolfswornMod implements ModInitializer {
	/**
	 * Namespace for the advancement identifiers looked up in awardAdvancement.
	 */
	private static final String MOD_ID = "wolfsworn";

	// The legacy linked-wolf key is still read from older horns.
	private static final String LINKED_WOLF_KEY = "wolfsworn_linked_wolf";
	private static final String LEGACY_LINKED_WOLF_KEY = "hornwolf_linked_wolf";
	/**
	 * All horn data is stored as strings in the stack's CUSTOM_DATA compound under these keys,
	 * including the millisecond timestamps, which getTagLong parses back and reads as 0 when they
	 * are absent or malformed.
	 */
	private static final String OWNER_KEY = "wolfsworn_owner";
	private static final String WOLF_NAME_KEY = "wolfsworn_wolf_name";
	private static final String STATUS_KEY = "wolfsworn_status";
	private static final String LAST_RECALL_KEY = "wolfsworn_last_recall_ms";
	private static final String LAST_REVIVE_KEY = "wolfsworn_last_revive_ms";
	/**
	 * Both markers are written as the string "true": the bound marker on binding and resurrection,
	 * the revived marker only on resurrection. unbindHorn strips both.
	 */
	private static final String BOUND_MARKER_KEY = "wolfsworn_bound";
	private static final String REVIVED_MARKER_KEY = "wolfsworn_revived";

	/**
	 * Paths are relative to the process working directory, and the state file sits beside the
	 * config file in the same folder.
	 */
	private static final Path CONFIG_DIR = Path.of("config");
	private static final Path CONFIG_PATH = CONFIG_DIR.resolve("wolfsworn.properties");
	private static final Path STATE_PATH = CONFIG_DIR.resolve("wolfsworn-state.properties");

	// Horn uses waiting for their sound to finish before the recall happens.
	private static final List<PendingSummon> PENDING_SUMMONS = new ArrayList<>();
	/**
	 * Maps wolf UUID to its last known record; event callbacks and the tick handler change it, and
	 * saveState flushes it to STATE_PATH. A resurrected wolf gets a new UUID, so its old entry is
	 * removed and a new one added.
	 */
	private static final Map<UUID, WolfState> WOLF_STATES = new HashMap<>();
	/**
	 * Filled in by loadConfig at startup; the field defaults match the fallbacks used there.
	 */
	private static final Config CONFIG = new Config();
	/**
	 * Counts server ticks toward the next horn sweep and is reset every 20 ticks, so
	 * syncOnlineHorns runs about once a second at the normal rate of 20 ticks per second.
	 */
	private static int syncTicker;

	/**
	 * Config and state are loaded before any handler is registered, so the first event already
	 * sees the configured limits and the persisted records. Both use callbacks pass the held stack
	 * itself, so edits made to it change the item in the player's hand.
	 */
	@Override
	public void onInitialize() {
		loadConfig();
		loadState();

		ServerTickEvents.END_SERVER_TICK.register(WolfswornMod::onServerTick);
		UseItemCallback.EVENT.register((player, world, hand) -> handleHornUse(player, world.isClientSide(), player.getItemInHand(hand)));
		UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> handleWolfInteraction(player, world.isClientSide(), player.getItemInHand(hand), entity));
		ServerEntityEvents.ENTITY_LOAD.register(WolfswornMod::onEntityLoad);
		ServerEntityEvents.ENTITY_UNLOAD.register(WolfswornMod::onEntityUnload);
		ServerLivingEntityEvents.AFTER_DEATH.register(WolfswornMod::onLivingDeath);

		System.out.println("[Wolfsworn] 1.1.0 initialized");
	}

	/**
	 * Sneak-using a goat horn on a tamed wolf toggles the binding. An unbound horn is bound, a
	 * horn bound to this same wolf is unbound, and a horn bound elsewhere is refused. Anything
	 * else returns PASS so normal interaction continues; once the target qualifies, SUCCESS is
	 * returned even on refusal, so the click is consumed.
	 */
	private static InteractionResult handleWolfInteraction(Player player, boolean client, ItemStack stack, Entity entity) {
		if (!player.isSecondaryUseActive() || stack.getItem() != Items.GOAT_HORN) {
			return InteractionResult.PASS;
		}
		if (!(entity instanceof Wolf wolf) || !wolf.isTame()) {
			return InteractionResult.PASS;
		}
		// The client returns SUCCESS without changing anything; every ownership check and tag
		// write below runs on the server only.
		if (client) {
			return InteractionResult.SUCCESS;
		}
		// Compared by reference against the owning entity, so a wolf owned by another player fails
		// here.
		if (wolf.getOwner() != player) {
			player.sendSystemMessage(Component.literal("You can only bind a horn to a wolf you own."));
			return InteractionResult.SUCCESS;
		}

		// Binding and unbinding share one gesture: sneak-using the already bound wolf with its own
		// horn clears every horn key and the display components.
		UUID currentLinkedId = getLinkedWolfId(stack);
		if (currentLinkedId != null) {
			if (currentLinkedId.equals(wolf.getUUID())) {
				unbindHorn(stack);
				player.getInventory().setChanged();
				player.sendSystemMessage(Component.literal("Horn of Recall unbound from " + wolfDisplayName(wolf) + "."));
			} else {
				player.sendSystemMessage(Component.literal("This Horn of Recall is already bound. Unbind it from its wolf first."));
			}
			return InteractionResult.SUCCESS;
		}

		// Limits a wolf to one bound horn, but only among the stacks in this player's inventory.
		// The horn in hand is skipped by identity so it is not counted against itself.
		if (hasOtherHornForWolf(player, wolf.getUUID(), stack)) {
			player.sendSystemMessage(Component.literal("That wolf already has a Horn of Recall bound to it."));
			return InteractionResult.SUCCESS;
		}

		// The cast holds because this point is reached only when client is false.
		ServerLevel level = (ServerLevel) wolf.level();
		// The record is stored and saved before the horn is written, so it already exists when any
		// later recall reads the horn.
		WolfState state = snapshot(wolf, level, player.getUUID(), true);
		WOLF_STATES.put(wolf.getUUID(), state);
		saveState();
		// Writes the new link and clears any legacy link key, so from here on the horn is read
		// only through the current key.
		bindHorn(stack, wolf.getUUID(), player.getUUID(), state.displayName(), "Alive", true);
		player.getInventory().setChanged();
		if (player instanceof ServerPlayer serverPlayer) {
			awardAdvancement(serverPlayer, "wolfsworn", "bound");
		}

		level.sendParticles(ParticleTypes.ENCHANT, wolf.getX(), wolf.getY() + 0.6, wolf.getZ(), 20, 0.55, 0.45, 0.55, 0.15);
		player.playSound(SoundEvents.PLAYER_LEVELUP, 0.65F, 1.35F);
		player.sendSystemMessage(Component.literal("Horn bound to " + state.displayName() + "."));
		return InteractionResult.SUCCESS;
	}

	/**
	 * Recalls nothing itself: it queues a PendingSummon and returns PASS, so the normal horn use
	 * still proceeds, and the recall runs later from onServerTick. Unbound horns, client calls and
	 * horns without an instrument component fall through to ordinary horn behavior.
	 */
	private static InteractionResult handleHornUse(Player player, boolean client, ItemStack stack) {
		if (stack.getItem() != Items.GOAT_HORN) {
			return InteractionResult.PASS;
		}
		if (client) {
			return InteractionResult.PASS;
		}

		UUID wolfId = getLinkedWolfId(stack);
		if (wolfId == null) {
			return InteractionResult.PASS;
		}

		// Only a horn that names another owner is refused here. A horn with no owner tag is still
		// queued, and performRecall decides whether it may be migrated.
		UUID owner = getOwnerId(stack);
		if (owner != null && !owner.equals(player.getUUID())) {
			player.sendSystemMessage(Component.literal("This Horn of Recall is bound to another player's wolf."));
			return InteractionResult.SUCCESS;
		}

		InstrumentComponent instrument = stack.get(DataComponents.INSTRUMENT);
		if (instrument == null) {
			return InteractionResult.PASS;
		}
		// useDuration is in seconds; it is converted to ticks at 20 per second and rounded up, so
		// a 7-second sound gives ceil(7 * 20) = 140 ticks.
		int delayTicks = (int) Math.ceil(instrument.instrument().value().useDuration() * 20.0F);
		// The stack reference is queued rather than its tags, so the later recall re-reads the
		// horn and drops the request if the horn no longer links to the same wolf.
		PENDING_SUMMONS.add(new PendingSummon(delayTicks, player.getUUID(), wolfId, stack));
		return InteractionResult.PASS;
	}

	/**
	 * Runs when a queued horn use matures. It re-checks everything against the current state,
	 * since the player may have logged out or changed the horn during the delay. It then picks one
	 * outcome: teleport a living wolf, report that the wolf cannot be found, or resurrect it when
	 * the saved record says it died.
	 */
	private static void performRecall(MinecraftServer server, UUID playerId, UUID wolfId, ItemStack horn) {
		ServerPlayer player = server.getPlayerList().getPlayer(playerId);
		if (player == null) {
			return;
		}
		UUID linked = getLinkedWolfId(horn);
		if (linked == null || !linked.equals(wolfId)) {
			return;
		}

		ServerLevel playerLevel = player.level();
		Entity entity = playerLevel.getEntityInAnyDimension(wolfId);
		WolfState state = WOLF_STATES.get(wolfId);

		UUID hornOwner = getOwnerId(horn);
		if (hornOwner != null && !hornOwner.equals(playerId)) {
			player.sendSystemMessage(Component.literal("This Horn of Recall is bound to another player's wolf."));
			return;
		}
		// Legacy horns carry a link but no owner. The player may claim one only if the saved
		// record lists them as owner or the loaded wolf's owner is this player; the owner tag is
		// then written, so later uses take the normal path.
		if (hornOwner == null) {
			boolean trusted = state != null && playerId.equals(state.ownerId);
			if (!trusted && entity instanceof Wolf loadedWolf) {
				trusted = loadedWolf.getOwner() == player;
			}
			if (!trusted) {
				player.sendSystemMessage(Component.literal("This legacy horn needs its original wolf loaded once before Wolfsworn can securely migrate it."));
				return;
			}
			setTagString(horn, OWNER_KEY, playerId.toString());
		}

		// For a wolf the record calls alive but that was not found, loading the chunk at its last
		// saved position gives it a chance to load before the lookup is retried. The >> 4 turns
		// block coordinates into chunk coordinates: x = -17.5 floors to -18, which lands in chunk
		// -2.
		if (entity == null && state != null && state.alive) {
			ServerLevel savedLevel = findLevel(server, state.dimension);
			if (savedLevel != null) {
				savedLevel.getChunk(floorToBlock(state.x) >> 4, floorToBlock(state.z) >> 4);
				entity = playerLevel.getEntityInAnyDimension(wolfId);
			}
		}

		if (entity instanceof Wolf wolf && !wolf.isDeadOrDying()) {
			recallLivingWolf(player, playerLevel, horn, wolf, state);
			return;
		}
		// A loaded but dying wolf is treated as absent, so the outcome depends on the saved record
		// below.
		if (entity instanceof Wolf wolf && wolf.isDeadOrDying()) {
			entity = null;
		}

		// Any other entity with this UUID is not a wolf and cannot be recalled.
		if (entity != null) {
			player.sendSystemMessage(Component.literal("The bound companion could not be recalled."));
			return;
		}
		if (state == null) {
			player.sendSystemMessage(Component.literal("Wolfsworn has no saved record for this legacy horn yet. Load the original wolf once, then try again."));
			return;
		}
		// The record says the wolf is alive but it still is not loaded, so only the horn text is
		// refreshed. Resurrection is left for records that onLivingDeath has marked dead.
		if (state.alive) {
			refreshHornDisplay(horn, state.displayName(), "Alive");
			player.sendSystemMessage(Component.literal(state.displayName() + " is alive, but could not be located yet. Try the horn again nearby or after the area loads."));
			return;
		}
		resurrectWolf(player, playerLevel, horn, wolfId, state);
	}

	/**
	 * Checks the config and the cooldown, teleports the wolf one block along +x from the player,
	 * then refreshes the record and the horn. The cooldown timestamp is written only after a
	 * successful move, so refused or failed attempts do not start the cooldown.
	 */
	private static void recallLivingWolf(ServerPlayer player, ServerLevel playerLevel, ItemStack horn, Wolf wolf, WolfState priorState) {
		if (!CONFIG.crossDimensionalRecall && wolf.level() != playerLevel) {
			player.sendSystemMessage(Component.literal("Cross-dimensional recall is disabled in Wolfsworn's config."));
			return;
		}
		// Cooldowns use wall-clock milliseconds stored on the horn itself, so they keep counting
		// while the server is stopped and stay with the horn if it changes hands.
		long now = System.currentTimeMillis();
		long remaining = cooldownRemaining(getTagLong(horn, LAST_RECALL_KEY), CONFIG.recallCooldownSeconds, now);
		if (remaining > 0L) {
			player.sendSystemMessage(Component.literal("Horn of Recall is recharging for " + remaining + "s."));
			return;
		}
		// Repeats the owner check from performRecall; by this point a legacy horn has already had
		// its owner tag written.
		UUID owner = getOwnerId(horn);
		if (owner != null && !owner.equals(player.getUUID())) {
			return;
		}

		boolean moved;
		// Within one level the plain teleport reports nothing, so it counts as moved; only the
		// cross-level overload returns whether the move succeeded.
		if (wolf.level() == playerLevel) {
			wolf.teleportTo(player.getX() + 1.0D, player.getY(), player.getZ());
			moved = true;
		} else {
			moved = wolf.teleportTo(playerLevel, player.getX() + 1.0D, player.getY(), player.getZ(), Set.of(), 0.0F, 0.0F, false);
			// Across dimensions the wolf arrives as a new entity with the same UUID, and the old one
			// is removed, so the one that arrived is used below.
			if (moved && playerLevel.getEntityInAnyDimension(wolf.getUUID()) instanceof Wolf arrived) {
				wolf = arrived;
			}
		}
		if (!moved) {
			player.sendSystemMessage(Component.literal("The horn could not find a safe path for your wolf."));
			return;
		}
		// After either branch the wolf is in the player's level, so that level is recorded, and
		// the player is stored as owner.
		WOLF_STATES.put(wolf.getUUID(), snapshot(wolf, playerLevel, player.getUUID(), true));
		saveState();

		setTagString(horn, LAST_RECALL_KEY, Long.toString(now));
		refreshHornDisplay(horn, wolfDisplayName(wolf), "Alive");
		player.getInventory().setChanged();
		playerLevel.sendParticles(ParticleTypes.PORTAL, wolf.getX(), wolf.getY() + 0.5, wolf.getZ(), 32, 0.65, 0.5, 0.65, 0.20);
		playerLevel.sendParticles(ParticleTypes.SOUL, wolf.getX(), wolf.getY() + 0.7, wolf.getZ(), 8, 0.4, 0.35, 0.4, 0.04);
		player.playSound(SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
	}

	/**
	 * Spawns a new tamed wolf for a record marked dead, then moves both the record and the horn
	 * over to the new wolf's UUID. Checks run in this order: config, cooldown, bones. Bones are
	 * counted before the spawn but taken only after addFreshEntity succeeds, so a failed spawn
	 * costs nothing.
	 */
	private static void resurrectWolf(ServerPlayer player, ServerLevel playerLevel, ItemStack horn, UUID wolfId, WolfState state) {
		if (!CONFIG.resurrectionEnabled) {
			player.sendSystemMessage(Component.literal("Wolf resurrection is disabled in Wolfsworn's config."));
			return;
		}
		long now = System.currentTimeMillis();
		long remaining = cooldownRemaining(getTagLong(horn, LAST_REVIVE_KEY), CONFIG.resurrectionCooldownSeconds, now);
		if (remaining > 0L) {
			player.sendSystemMessage(Component.literal("The bond needs " + remaining + "s before it can restore a fallen wolf again."));
			return;
		}

		// A zero cost, whether configured or because bones are not required, skips both the count
		// and the removal. Players with infinite materials, such as those in creative mode, are
		// not charged.
		int boneCost = CONFIG.resurrectionRequiresBone ? CONFIG.resurrectionBoneCost : 0;
		if (!player.hasInfiniteMaterials() && boneCost > 0 && countBones(player) < boneCost) {
			player.sendSystemMessage(Component.literal("Restoring a fallen wolf requires " + boneCost + (boneCost == 1 ? " bone." : " bones.")));
			return;
		}

		Wolf wolf = EntityTypes.WOLF.create(playerLevel, EntitySpawnReason.SPAWN_ITEM_USE);
		if (wolf == null) {
			player.sendSystemMessage(Component.literal("The Horn of Recall could not restore your wolf."));
			return;
		}
		wolf.tame(player);
		wolf.setPos(player.getX() + 1.0D, player.getY(), player.getZ());
		// Only the custom name carries over; the new wolf is created from the entity type, so its
		// other properties start fresh.
		if (state != null && state.customName != null && !state.customName.isBlank()) {
			wolf.setCustomName(Component.literal(state.customName));
		}
		// Health is a percentage of max health with a floor of 1. At 50 percent, a wolf with 40
		// max health returns with 20; at 1 percent of 40 (0.4), it is raised to 1.
		wolf.setHealth(Math.max(1.0F, wolf.getMaxHealth() * (CONFIG.resurrectionHealthPercent / 100.0F)));
		if (!playerLevel.addFreshEntity(wolf)) {
			player.sendSystemMessage(Component.literal("The Horn of Recall could not restore your wolf."));
			return;
		}
		if (!player.hasInfiniteMaterials() && boneCost > 0) {
			consumeBones(player, boneCost);
		}

		// The dead wolf's UUID is dropped and the new one added, so any other horn still naming
		// the old UUID no longer matches a record.
		WOLF_STATES.remove(wolfId);
		WolfState freshState = snapshot(wolf, playerLevel, player.getUUID(), true);
		WOLF_STATES.put(wolf.getUUID(), freshState);
		saveState();

		// Writes every horn key at once, with both timestamps set to now, so resurrection also
		// starts the recall cooldown. The owner becomes the player who used the horn.
		CompoundTag tag = mutableTag(horn);
		tag.putString(LINKED_WOLF_KEY, wolf.getUUID().toString());
		tag.putString(OWNER_KEY, player.getUUID().toString());
		tag.putString(WOLF_NAME_KEY, freshState.displayName());
		tag.putString(STATUS_KEY, "Alive");
		tag.putString(LAST_RECALL_KEY, Long.toString(now));
		tag.putString(LAST_REVIVE_KEY, Long.toString(now));
		tag.putString(BOUND_MARKER_KEY, "true");
		tag.putString(REVIVED_MARKER_KEY, "true");
		CustomData.set(DataComponents.CUSTOM_DATA, horn, tag);
		applyBoundAppearance(horn, freshState.displayName(), "Alive");
		player.getInventory().setChanged();
		awardAdvancement(player, "never_truly_gone", "revived");

		playerLevel.sendParticles(ParticleTypes.SOUL, wolf.getX(), wolf.getY() + 0.65, wolf.getZ(), 38, 0.8, 0.65, 0.8, 0.08);
		playerLevel.sendParticles(ParticleTypes.PORTAL, wolf.getX(), wolf.getY() + 0.7, wolf.getZ(), 50, 0.9, 0.8, 0.9, 0.30);
		playerLevel.sendParticles(ParticleTypes.ENCHANT, wolf.getX(), wolf.getY() + 0.8, wolf.getZ(), 30, 0.7, 0.7, 0.7, 0.20);
		player.playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 1.0F, 0.9F);
		player.playSound(SoundEvents.PLAYER_LEVELUP, 0.8F, 1.15F);
		player.sendSystemMessage(Component.literal(freshState.displayName() + " has returned."));
	}

	/**
	 * Counts each queued summon down by one tick and runs performRecall when it reaches zero or
	 * below, so a delay of 0 or 1 fires on the first tick after queuing.
	 */
	private static void onServerTick(MinecraftServer server) {
		Iterator<PendingSummon> iterator = PENDING_SUMMONS.iterator();
		while (iterator.hasNext()) {
			PendingSummon pending = iterator.next();
			pending.ticksRemaining--;
			if (pending.ticksRemaining <= 0) {
				// Each summon is removed after its single attempt whether or not the recall
				// succeeds; removal goes through the iterator because the loop is still walking
				// PENDING_SUMMONS.
				performRecall(server, pending.playerId, pending.wolfId, pending.horn);
				iterator.remove();
			}
		}

		syncTicker++;
		if (syncTicker >= 20) {
			syncTicker = 0;
			syncOnlineHorns(server);
		}
	}

	/**
	 * Scans every slot of every online player. For each horn the player owns, it refreshes the
	 * record from the loaded wolf, if there is one, and rewrites the horn's name, status and lore
	 * from the record. The state file is written once at the end, and only if some record changed.
	 */
	private static void syncOnlineHorns(MinecraftServer server) {
		boolean stateChanged = false;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Inventory inventory = player.getInventory();
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack stack = inventory.getItem(slot);
				UUID wolfId = getLinkedWolfId(stack);
				if (wolfId == null) {
					continue;
				}
				UUID owner = getOwnerId(stack);
				// Horns bound to another player are left untouched even while this player carries
				// them, and so are horns without an owner tag: only performRecall migrates those.
				if (owner == null || !owner.equals(player.getUUID())) {
					continue;
				}
				Entity entity = player.level().getEntityInAnyDimension(wolfId);
				WolfState knownState = WOLF_STATES.get(wolfId);
				if (entity instanceof Wolf wolf && !wolf.isDeadOrDying()) {
					WolfState fresh = snapshot(wolf, (ServerLevel) wolf.level(), player.getUUID(), true);
					// sameSnapshot tolerates movement under 0.01 blocks per axis, so an idle wolf
					// does not cause a save every second while a walking one does. A loaded wolf
					// with no record yet compares unequal and gets one stored here.
					if (!fresh.sameSnapshot(knownState)) {
						WOLF_STATES.put(wolfId, fresh);
						knownState = fresh;
						stateChanged = true;
					}
				}
				// Horns are refreshed from the record even when the wolf is not loaded, so a death
				// recorded while the player was offline shows as Fallen.
				if (knownState != null) {
					refreshHornDisplay(stack, knownState.displayName(), knownState.alive ? "Alive" : "Fallen");
				}
			}
			inventory.setChanged();
		}
		if (stateChanged) {
			saveState();
		}
	}

	/**
	 * Only wolves that already have a record are tracked. The record is marked alive with the
	 * current position, taking the owner from the loaded wolf when it has one and otherwise
	 * keeping the stored owner.
	 */
	private static void onEntityLoad(Entity entity, ServerLevel level) {
		if (!(entity instanceof Wolf wolf)) {
			return;
		}
		WolfState previous = WOLF_STATES.get(wolf.getUUID());
		if (previous == null || wolf.isDeadOrDying()) {
			return;
		}
		UUID owner = previous.ownerId;
		LivingEntity livingOwner = wolf.getOwner();
		if (livingOwner != null) {
			owner = livingOwner.getUUID();
		}
		WOLF_STATES.put(wolf.getUUID(), snapshot(wolf, level, owner, true));
		saveState();
	}

	/**
	 * Saves the last position as the wolf is unloaded, which performRecall later uses to load its
	 * chunk. The owner and alive flag are kept from the record, so a wolf unloaded after dying
	 * stays marked dead.
	 */
	private static void onEntityUnload(Entity entity, ServerLevel level) {
		if (!(entity instanceof Wolf wolf)) {
			return;
		}
		WolfState previous = WOLF_STATES.get(wolf.getUUID());
		if (previous == null) {
			return;
		}
		WOLF_STATES.put(wolf.getUUID(), snapshot(wolf, level, previous.ownerId, previous.alive));
		saveState();
	}

	/**
	 * Marks a recorded wolf dead at its death position and, if the owner is online, updates every
	 * horn in their inventory that links to it. An offline owner gets the Fallen status from the
	 * periodic sweep once they are back online.
	 */
	private static void onLivingDeath(LivingEntity entity, DamageSource source) {
		if (!(entity instanceof Wolf wolf)) {
			return;
		}
		WolfState previous = WOLF_STATES.get(wolf.getUUID());
		if (previous == null) {
			return;
		}
		ServerLevel level = (ServerLevel) wolf.level();
		WolfState fallen = snapshot(wolf, level, previous.ownerId, false);
		WOLF_STATES.put(wolf.getUUID(), fallen);
		saveState();

		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(previous.ownerId);
		if (owner != null) {
			updateHornsForWolf(owner, wolf.getUUID(), fallen.displayName(), "Fallen");
			owner.sendSystemMessage(Component.literal(fallen.displayName() + " has fallen. The Horn of Recall can restore them."));
		}
	}

	/**
	 * Unlike syncOnlineHorns, this does not check the horn's owner tag; any stack linking to the
	 * wolf is rewritten.
	 */
	private static void updateHornsForWolf(ServerPlayer player, UUID wolfId, String wolfName, String status) {
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (wolfId.equals(getLinkedWolfId(stack))) {
				refreshHornDisplay(stack, wolfName, status);
			}
		}
		inventory.setChanged();
	}

	/**
	 * Starts from the existing custom data, so keys not named here are kept, and then stores the
	 * whole tag back.
	 */
	private static void bindHorn(ItemStack stack, UUID wolfId, UUID owner, String wolfName, String status, boolean marker) {
		CompoundTag tag = mutableTag(stack);
		tag.putString(LINKED_WOLF_KEY, wolfId.toString());
		tag.remove(LEGACY_LINKED_WOLF_KEY);
		tag.putString(OWNER_KEY, owner.toString());
		tag.putString(WOLF_NAME_KEY, wolfName);
		tag.putString(STATUS_KEY, status);
		if (marker) {
			tag.putString(BOUND_MARKER_KEY, "true");
		}
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
		applyBoundAppearance(stack, wolfName, status);
	}

	/**
	 * Rewrites only the name and status; the link, owner and timestamps are left as they are.
	 */
	private static void refreshHornDisplay(ItemStack stack, String wolfName, String status) {
		CompoundTag tag = mutableTag(stack);
		tag.putString(WOLF_NAME_KEY, wolfName);
		tag.putString(STATUS_KEY, status);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
		applyBoundAppearance(stack, wolfName, status);
	}

	/**
	 * Glint, name and lore are item components outside the custom data, so they are set directly;
	 * unbindHorn removes the same three.
	 */
	private static void applyBoundAppearance(ItemStack stack, String wolfName, String status) {
		stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
		stack.set(DataComponents.CUSTOM_NAME, Component.literal("Horn of Recall"));
		List<Component> lore = List.of(
				Component.literal("Bound to: " + wolfName),
				Component.literal("Status: " + status),
				Component.literal("Sneak-use your bound wolf to unbind")
		);
		stack.set(DataComponents.LORE, new ItemLore(lore));
	}

	/**
	 * Removes exactly the keys this class writes plus the three display components, leaving any
	 * other custom data in place.
	 */
	private static void unbindHorn(ItemStack stack) {
		CompoundTag tag = mutableTag(stack);
		tag.remove(LINKED_WOLF_KEY);
		tag.remove(LEGACY_LINKED_WOLF_KEY);
		tag.remove(OWNER_KEY);
		tag.remove(WOLF_NAME_KEY);
		tag.remove(STATUS_KEY);
		tag.remove(LAST_RECALL_KEY);
		tag.remove(LAST_REVIVE_KEY);
		tag.remove(BOUND_MARKER_KEY);
		tag.remove(REVIVED_MARKER_KEY);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
		stack.remove(DataComponents.CUSTOM_NAME);
		stack.remove(DataComponents.LORE);
		stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
	}

	/**
	 * Returns null for an unbound horn or an unparsable value. The current key wins; the legacy
	 * key is read only when the current one is missing or empty.
	 */
	private static UUID getLinkedWolfId(ItemStack stack) {
		String value = getTagString(stack, LINKED_WOLF_KEY);
		if (value.isEmpty()) {
			value = getTagString(stack, LEGACY_LINKED_WOLF_KEY);
		}
		return parseUuid(value);
	}

	private static UUID getOwnerId(ItemStack stack) {
		return parseUuid(getTagString(stack, OWNER_KEY));
	}

	/**
	 * Null, blank and malformed UUID text all map to null, so callers need only a null check.
	 */
	private static UUID parseUuid(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Returns "" rather than null when the stack has no custom data or the key is absent.
	 */
	private static String getTagString(ItemStack stack, String key) {
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		if (customData == null) {
			return "";
		}
		return customData.copyTag().getString(key).orElse("");
	}

	/**
	 * Absent, blank or malformed values read as 0, which cooldownRemaining treats as never used.
	 */
	private static long getTagLong(ItemStack stack, String key) {
		String value = getTagString(stack, key);
		if (value.isBlank()) {
			return 0L;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}

	/**
	 * Read, modify and store back: the edit reaches the stack only through CustomData.set.
	 */
	private static void setTagString(ItemStack stack, String key, String value) {
		CompoundTag tag = mutableTag(stack);
		tag.putString(key, value);
		CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
	}

	/**
	 * Returns a fresh empty tag for a stack with no custom data, so callers can always write into
	 * the result and set it back.
	 */
	private static CompoundTag mutableTag(ItemStack stack) {
		CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
		return customData == null ? new CompoundTag() : customData.copyTag();
	}

	/**
	 * Also matches horns that carry only the legacy key, since getLinkedWolfId reads both keys.
	 */
	private static boolean hasOtherHornForWolf(Player player, UUID wolfId, ItemStack skipped) {
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack == skipped || stack.getItem() != Items.GOAT_HORN) {
				continue;
			}
			if (wolfId.equals(getLinkedWolfId(stack))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Totals bones over every slot of the player inventory; resurrectWolf compares this total to
	 * the cost before spawning.
	 */
	private static int countBones(Player player) {
		int count = 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.getItem() == Items.BONE) {
				count += stack.getCount();
			}
		}
		return count;
	}

	/**
	 * Takes bones slot by slot, in order, until the amount is met. With 3 due and stacks of 2 and
	 * 5, it takes 2 and then 1. The caller checks countBones first, so the amount is expected to
	 * be covered.
	 */
	private static void consumeBones(Player player, int amount) {
		int remaining = amount;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.getItem() != Items.BONE) {
				continue;
			}
			int use = Math.min(remaining, stack.getCount());
			inventory.removeItem(slot, use);
			remaining -= use;
		}
		inventory.setChanged();
	}

	/**
	 * Captures the wolf's UUID, name and position together with the caller's owner and alive flag.
	 * The dimension is stored as the identifier string that findLevel later matches. A wolf
	 * without a custom name gets displayName "Wolf" and an empty customName.
	 */
	private static WolfState snapshot(Wolf wolf, ServerLevel level, UUID ownerId, boolean alive) {
		String customName = wolf.hasCustomName() && wolf.getCustomName() != null ? wolf.getCustomName().getString() : "";
		String displayName = customName.isBlank() ? "Wolf" : customName;
		return new WolfState(wolf.getUUID(), ownerId, customName, displayName, alive, level.dimension().identifier().toString(), wolf.getX(), wolf.getY(), wolf.getZ());
	}

	/**
	 * Applies the same naming rule as snapshot, for places where no record is built.
	 */
	private static String wolfDisplayName(Wolf wolf) {
		if (wolf.hasCustomName() && wolf.getCustomName() != null) {
			String name = wolf.getCustomName().getString();
			if (!name.isBlank()) {
				return name;
			}
		}
		return "Wolf";
	}

	/**
	 * Searches the server's levels for a matching identifier string; returns null when the
	 * dimension is blank or no level matches.
	 */
	private static ServerLevel findLevel(MinecraftServer server, String dimension) {
		if (dimension == null || dimension.isBlank()) {
			return null;
		}
		for (ServerLevel level : server.getAllLevels()) {
			if (dimension.equals(level.dimension().identifier().toString())) {
				return level;
			}
		}
		return null;
	}

	/**
	 * Math.floor before the cast rounds negatives down, so -0.5 gives -1; a plain cast would give
	 * 0 and pick the wrong block.
	 */
	private static int floorToBlock(double value) {
		return (int) Math.floor(value);
	}

	/**
	 * Returns whole seconds left, rounded up. A last use at 1,000 ms with a 10 s cooldown ends at
	 * 11,000; at now = 1,500, that is (9,500 + 999) / 1000 = 10 s. A missing timestamp or a zero
	 * cooldown means no wait.
	 */
	private static long cooldownRemaining(long lastUsedMillis, int cooldownSeconds, long nowMillis) {
		if (lastUsedMillis <= 0L || cooldownSeconds <= 0) {
			return 0L;
		}
		long endMillis = lastUsedMillis + cooldownSeconds * 1000L;
		if (nowMillis >= endMillis) {
			return 0L;
		}
		return Math.max(1L, (endMillis - nowMillis + 999L) / 1000L);
	}

	/**
	 * Looks the advancement up in this mod's namespace and awards one criterion. A missing
	 * advancement is skipped quietly and a runtime failure is only logged, so binding and
	 * resurrection go ahead regardless.
	 */
	private static void awardAdvancement(ServerPlayer player, String advancement, String criterion) {
		try {
			AdvancementHolder holder = player.level().getServer().getAdvancements().get(Identifier.fromNamespaceAndPath(MOD_ID, advancement));
			if (holder != null) {
				player.getAdvancements().award(holder, criterion);
			}
		} catch (RuntimeException exception) {
			System.err.println("[Wolfsworn] Could not award advancement " + advancement + ": " + exception.getMessage());
		}
	}

	/**
	 * Reads the file if it is present, clamps each integer to its range, then rewrites the file
	 * with every option, which creates it with defaults on first run.
	 * resurrectionHealthPercent=150 becomes 100, while a non-number falls back to the default. A
	 * failure before the assignments leaves CONFIG at its field defaults.
	 */
	private static void loadConfig() {
		try {
			Files.createDirectories(CONFIG_DIR);
			Properties properties = new Properties();
			if (Files.exists(CONFIG_PATH)) {
				try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
					properties.load(input);
				}
			}
			CONFIG.resurrectionEnabled = bool(properties, "resurrectionEnabled", true);
			CONFIG.resurrectionCooldownSeconds = integer(properties, "resurrectionCooldownSeconds", 300, 0, 86_400);
			CONFIG.recallCooldownSeconds = integer(properties, "recallCooldownSeconds", 10, 0, 3_600);
			CONFIG.resurrectionHealthPercent = integer(properties, "resurrectionHealthPercent", 50, 1, 100);
			CONFIG.crossDimensionalRecall = bool(properties, "crossDimensionalRecall", true);
			CONFIG.resurrectionRequiresBone = bool(properties, "resurrectionRequiresBone", true);
			CONFIG.resurrectionBoneCost = integer(properties, "resurrectionBoneCost", 1, 0, 64);

			// Write back every option with its effective value.
			properties.setProperty("resurrectionEnabled", Boolean.toString(CONFIG.resurrectionEnabled));
			properties.setProperty("resurrectionCooldownSeconds", Integer.toString(CONFIG.resurrectionCooldownSeconds));
			properties.setProperty("recallCooldownSeconds", Integer.toString(CONFIG.recallCooldownSeconds));
			properties.setProperty("resurrectionHealthPercent", Integer.toString(CONFIG.resurrectionHealthPercent));
			properties.setProperty("crossDimensionalRecall", Boolean.toString(CONFIG.crossDimensionalRecall));
			properties.setProperty("resurrectionRequiresBone", Boolean.toString(CONFIG.resurrectionRequiresBone));
			properties.setProperty("resurrectionBoneCost", Integer.toString(CONFIG.resurrectionBoneCost));
			try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
				properties.store(output, "Wolfsworn configuration - restart the game/server after editing");
			}
		} catch (IOException exception) {
			System.err.println("[Wolfsworn] Could not load config: " + exception.getMessage());
		}
	}

	/**
	 * Record ids come from keys ending in .owner, so a record needs an owner key to load at all.
	 * Other missing fields fall back to defaults: overworld for the dimension, 64 for y and 0 for
	 * x and z.
	 */
	private static void loadState() {
		WOLF_STATES.clear();
		if (!Files.exists(STATE_PATH)) {
			return;
		}
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(STATE_PATH)) {
			properties.load(input);
		} catch (IOException exception) {
			System.err.println("[Wolfsworn] Could not load state: " + exception.getMessage());
			return;
		}
		Set<String> ids = new HashSet<>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("wolf.") && key.endsWith(".owner")) {
				ids.add(key.substring("wolf.".length(), key.length() - ".owner".length()));
			}
		}
		for (String idString : ids) {
			try {
				UUID wolfId = UUID.fromString(idString);
				// A bad wolf id or a missing or malformed owner throws, and the catch below skips
				// just this record.
				UUID ownerId = UUID.fromString(properties.getProperty("wolf." + idString + ".owner"));
				String customName = properties.getProperty("wolf." + idString + ".customName", "");
				String displayName = properties.getProperty("wolf." + idString + ".displayName", customName.isBlank() ? "Wolf" : customName);
				boolean alive = Boolean.parseBoolean(properties.getProperty("wolf." + idString + ".alive", "true"));
				String dimension = properties.getProperty("wolf." + idString + ".dimension", "minecraft:overworld");
				double x = parseDouble(properties.getProperty("wolf." + idString + ".x"), 0.0D);
				double y = parseDouble(properties.getProperty("wolf." + idString + ".y"), 64.0D);
				double z = parseDouble(properties.getProperty("wolf." + idString + ".z"), 0.0D);
				WOLF_STATES.put(wolfId, new WolfState(wolfId, ownerId, customName, displayName, alive, dimension, x, y, z));
			} catch (Exception ignored) {
				// A single corrupted record should not prevent the rest from loading.
			}
		}
	}

	/**
	 * Rewrites the whole file from WOLF_STATES on every call, so records removed from the map also
	 * disappear from disk.
	 */
	private static void saveState() {
		try {
			Files.createDirectories(CONFIG_DIR);
			Properties properties = new Properties();
			for (WolfState state : WOLF_STATES.values()) {
				String prefix = "wolf." + state.wolfId + ".";
				properties.setProperty(prefix + "owner", state.ownerId.toString());
				properties.setProperty(prefix + "customName", state.customName == null ? "" : state.customName);
				properties.setProperty(prefix + "displayName", state.displayName());
				properties.setProperty(prefix + "alive", Boolean.toString(state.alive));
				properties.setProperty(prefix + "dimension", state.dimension == null ? "minecraft:overworld" : state.dimension);
				properties.setProperty(prefix + "x", Double.toString(state.x));
				properties.setProperty(prefix + "y", Double.toString(state.y));
				properties.setProperty(prefix + "z", Double.toString(state.z));
			}
			try (OutputStream output = Files.newOutputStream(STATE_PATH)) {
				properties.store(output, "Wolfsworn persistent wolf records");
			}
		} catch (IOException exception) {
			System.err.println("[Wolfsworn] Could not save state: " + exception.getMessage());
		}
	}

	/**
	 * Any value other than true, ignoring case, reads as false; only a missing key uses the
	 * fallback.
	 */
	private static boolean bool(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		return value == null ? fallback : Boolean.parseBoolean(value.trim());
	}

	/**
	 * Clamps the parsed value to [min, max]; an unparsable value returns the fallback without
	 * clamping.
	 */
	private static int integer(Properties properties, String key, int fallback, int min, int max) {
		try {
			int value = Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim());
			return Math.max(min, Math.min(max, value));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Null or unparsable text yields the fallback.
	 */
	private static double parseDouble(String value, double fallback) {
		if (value == null) {
			return fallback;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * A mutable holder, so the static final CONFIG can be filled in by loadConfig.
	 */
	private static final class Config {
		boolean resurrectionEnabled = true;
		int resurrectionCooldownSeconds = 300;
		int recallCooldownSeconds = 10;
		int resurrectionHealthPercent = 50;
		boolean crossDimensionalRecall = true;
		boolean resurrectionRequiresBone = true;
		int resurrectionBoneCost = 1;
	}

	/**
	 * One queued horn use. onServerTick counts ticksRemaining down; the other fields are fixed
	 * when the use is queued.
	 */
	private static final class PendingSummon {
		int ticksRemaining;
		final UUID playerId;
		final UUID wolfId;
		final ItemStack horn;

		PendingSummon(int ticksRemaining, UUID playerId, UUID wolfId, ItemStack horn) {
			this.ticksRemaining = ticksRemaining;
			this.playerId = playerId;
			this.wolfId = wolfId;
			this.horn = horn;
		}
	}

	/**
	 * An immutable record of a bound wolf's last known state, kept in WOLF_STATES and mirrored to
	 * the state file.
	 */
	private static final class WolfState {
		final UUID wolfId;
		final UUID ownerId;
		final String customName;
		final String displayName;
		final boolean alive;
		final String dimension;
		final double x;
		final double y;
		final double z;

		/**
		 * Replaces null names so that sameSnapshot can call equals on customName and displayName
		 * directly; a blank display name becomes "Wolf".
		 */
		WolfState(UUID wolfId, UUID ownerId, String customName, String displayName, boolean alive, String dimension, double x, double y, double z) {
			this.wolfId = wolfId;
			this.ownerId = ownerId;
			this.customName = customName == null ? "" : customName;
			this.displayName = displayName == null || displayName.isBlank() ? "Wolf" : displayName;
			this.alive = alive;
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		String displayName() {
			return this.displayName;
		}

		/**
		 * Requires an exact match on ids, names and the alive flag, and a position within 0.01
		 * blocks on each axis. A null other counts as different.
		 */
		boolean sameSnapshot(WolfState other) {
			if (other == null) {
				return false;
			}
			return this.alive == other.alive
					&& this.wolfId.equals(other.wolfId)
					&& this.ownerId.equals(other.ownerId)
					&& this.displayName.equals(other.displayName)
					&& this.customName.equals(other.customName)
					&& this.dimension.equals(other.dimension)
					&& Math.abs(this.x - other.x) < 0.01D
					&& Math.abs(this.y - other.y) < 0.01D
					&& Math.abs(this.z - other.z) < 0.01D;
		}
	}
}
