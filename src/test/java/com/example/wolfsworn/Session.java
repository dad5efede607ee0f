package com.example.wolfsworn;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.ExampleHost;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** A server with a player holding a 7-second goat horn and 3 bones, and the wolf "Ash" they tamed. */
final class Session {
	static final Path CONFIG = Path.of("config", "wolfsworn.properties");
	static final Path STATE = Path.of("config", "wolfsworn-state.properties");

	final MinecraftServer server = new MinecraftServer();
	final ServerLevel overworld = server.addLevel("overworld");
	final ServerLevel nether = server.addLevel("the_nether");
	final ServerPlayer player = new ServerPlayer(overworld);
	final ItemStack horn = ExampleHost.goatHorn(7.0F);
	final ItemStack bones = new ItemStack(Items.BONE, 3);
	final Wolf wolf;

	/** Writes these options as config/wolfsworn.properties, clears the saved records and starts the mod. */
	Session(String... options) throws Exception {
		Files.createDirectories(CONFIG.getParent());
		// One option per line in properties form; no options gives an empty file, which the mod
		// fills with defaults.
		Files.write(CONFIG, List.of(options));
		// Drops the records an earlier test left.
		Files.deleteIfExists(STATE);
		// Started only after the config is written, since options are read at start.
		ExampleHost.loadMods();
		// Recalled and restored wolves land at this x + 1: 1.5, 64, 0.5.
		player.setPos(0.5D, 64.0D, 0.5D);
		player.getInventory().setItem(0, horn);
		player.getInventory().setItem(1, bones);
		wolf = tamedWolf(player, overworld);
	}

	Wolf tamedWolf(ServerPlayer owner, ServerLevel level) {
		Wolf tamed = new Wolf(level);
		tamed.tame(owner);
		tamed.setCustomName(Component.literal("Ash"));
		// Tests check that x stays 20.0 when a recall is refused.
		tamed.setPos(20.0D, 64.0D, 20.0D);
		level.addFreshEntity(tamed);
		return tamed;
	}

	/** Sneak-uses the held horn on the wolf and returns the last chat line. */
	String sneakUse(ServerPlayer user, Wolf target) {
		user.sneaking = true;
		user.useItemOn(target, InteractionHand.MAIN_HAND);
		user.sneaking = false;
		return lastChat(user);
	}

	/** Blows the held horn, runs the server until its sound has played and returns the last chat line. */
	String blow(ServerPlayer user) {
		// Cleared so that an empty result means this blow said nothing.
		user.chat.clear();
		user.useItem(InteractionHand.MAIN_HAND);
		// 140 ticks is the 7-second horn at 20 ticks per second.
		server.runTicks(140);
		return lastChat(user);
	}

	/** The wolf that the horn links now. */
	Wolf linkedWolf() {
		// Null when the linked wolf is loaded in no level.
		return (Wolf) overworld.getEntityInAnyDimension(UUID.fromString(tag(horn, "wolfsworn_linked_wolf")));
	}

	/** A field of the wolf's saved record. */
	String saved(String field) throws IOException {
		return read(STATE).getProperty("wolf." + wolf.getUUID() + "." + field);
	}

	static String lastChat(ServerPlayer user) {
		return user.chat.isEmpty() ? "" : user.chat.get(user.chat.size() - 1);
	}

	static String lore(ItemStack stack) {
		ItemLore lore = stack.get(DataComponents.LORE);
		return lore == null ? "" : lore.lines().stream().map(Component::getString).collect(Collectors.joining(" | "));
	}

	static String tag(ItemStack stack, String key) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// Absent data or a missing key reads as "", which the tests treat as not set.
		return data == null ? "" : data.copyTag().getString(key).orElse("");
	}

	static Properties read(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		}
		return properties;
	}
}
