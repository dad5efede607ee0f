// Stand-in for Fabric Loader and a player's session: loads the mod from fabric.mod.json, then plays one short session through the stand-in.
package net.fabricmc.loader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.Instrument;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.InstrumentComponent;
import net.minecraft.world.item.component.ItemLore;

public final class ExampleHost {
	private ExampleHost() {
	}

	/**
	 * Starts every main entrypoint that fabric.mod.json names, in a class loader of its own so that
	 * the mod starts afresh, as in a new game process; a second call is a restart.
	 */
	public static void loadMods() throws Exception {
		// Clearing every event's listeners lets a second call act as a restart; Fabric Loader
		// starts entrypoints once per game process.
		Event.clearAll();
		// getResource finds only the first fabric.mod.json on the classpath, whereas Fabric Loader
		// starts the main entrypoints of every mod it finds.
		URL manifest = ExampleHost.class.getClassLoader().getResource("fabric.mod.json");
		ClassLoader modLoader = new URLClassLoader(new URL[] {new URL(manifest, ".")}, ExampleHost.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// The mod's own classes are loaded here first; the host's (net.*) and libraries are shared.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null && !name.startsWith("net.")) {
						try {
							loaded = findClass(name);
						} catch (ClassNotFoundException notTheMods) {
							loaded = null;
						}
					}
					return loaded != null ? loaded : super.loadClass(name, resolve);
				}
			}
		};
		try (Reader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
			// Each entry is read as a plain class name; Fabric Loader also accepts object entries
			// with an adapter and a value, and method or field references.
			for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
				((ModInitializer) Class.forName(entrypoint.getAsString(), true, modLoader).getDeclaredConstructor().newInstance()).onInitialize();
			}
		}
	}

	/** A goat horn whose sound lasts this many seconds. */
	public static ItemStack goatHorn(float seconds) {
		ItemStack horn = new ItemStack(Items.GOAT_HORN, 1);
		horn.set(DataComponents.INSTRUMENT, new InstrumentComponent(new Holder<>(new Instrument(seconds))));
		return horn;
	}

	public static void main(String[] args) throws Exception {
		loadMods();
		MinecraftServer server = new MinecraftServer();
		ServerLevel overworld = server.addLevel("overworld");
		ServerLevel nether = server.addLevel("the_nether");
		ServerPlayer player = new ServerPlayer(overworld);
		player.setPos(0.5D, 64.0D, 0.5D);
		ItemStack horn = goatHorn(7.0F);
		player.getInventory().setItem(0, horn);
		player.getInventory().setItem(1, new ItemStack(Items.BONE, 3));
		Wolf wolf = new Wolf(overworld);
		wolf.tame(player);
		wolf.setCustomName(Component.literal("Ash"));
		wolf.setPos(8.0D, 64.0D, 8.0D);
		overworld.addFreshEntity(wolf);

		System.out.println("-- The player sneaks and uses the goat horn on Ash");
		player.sneaking = true;
		player.useItemOn(wolf, InteractionHand.MAIN_HAND);
		player.sneaking = false;
		show(server, player, horn);

		System.out.println("-- Ash wanders into the nether; the player blows the horn");
		wolf.teleportTo(nether, 40.0D, 70.0D, -12.0D, Set.of(), 0.0F, 0.0F, false);
		show(server, player, horn);
		player.useItem(InteractionHand.MAIN_HAND);
		server.runTicks(140);
		show(server, player, horn);

		System.out.println("-- Ash is killed");
		wolf.kill();
		show(server, player, horn);

		System.out.println("-- The player blows the horn again");
		player.useItem(InteractionHand.MAIN_HAND);
		server.runTicks(140);
		show(server, player, horn);
		System.out.println("Advancements: " + player.getAdvancements().granted);
	}

	private static void show(MinecraftServer server, ServerPlayer player, ItemStack horn) {
		Component name = horn.get(DataComponents.CUSTOM_NAME);
		ItemLore lore = horn.get(DataComponents.LORE);
		System.out.println("Horn: " + (name == null ? "Goat Horn" : name.getString()) + (lore == null ? "" : lore.lines().stream().map(line -> " | " + line.getString()).reduce("", String::concat)));
		System.out.println("Player at " + player.getX() + " " + player.getY() + " " + player.getZ() + " in " + player.level().dimension().identifier() + ", bones: " + player.getInventory().getItem(1).getCount());
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof Wolf wolf) {
					System.out.println((wolf.hasCustomName() ? wolf.getCustomName().getString() : "Wolf") + " at " + wolf.getX() + " " + wolf.getY() + " " + wolf.getZ() + " in " + level.dimension().identifier() + (wolf.isDeadOrDying() ? ", fallen" : ", health " + wolf.getHealth()));
				}
			}
		}
	}
}
