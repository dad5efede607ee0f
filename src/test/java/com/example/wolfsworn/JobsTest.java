/*
 * Runs the mod end to end through Session and checks what a player sees and what is saved: chat
 * lines, the horn's name, lore, glint and custom data, the record in
 * config/wolfsworn-state.properties and granted advancement criteria. Each test first binds the
 * horn by sneak-using it on Ash, then blows it or kills, moves, renames or unloads the wolf.
 * Session.blow runs the 140 ticks a 7-second horn sounds, since the recall waits for the sound to
 * end.
 */
package com.example.wolfsworn;

import static com.example.wolfsworn.Session.lore;
import static com.example.wolfsworn.Session.read;
import static com.example.wolfsworn.Session.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.loader.ExampleHost;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class JobsTest {
	@Test
	void startWritesEveryOptionAtItsDefault() throws Exception {
		// Starting with no options leaves the config file empty, so every value read back below
		// was written by the mod at start.
		new Session();
		Properties config = read(Session.CONFIG);
		// Keys and values pair up by position: resurrection on, a 300 s resurrection cooldown, a
		// 10 s recall cooldown, 50 percent health, cross-dimension recall on, a bone required and
		// one bone spent.
		assertEquals(List.of("true", "300", "10", "50", "true", "true", "1"), List.of("resurrectionEnabled", "resurrectionCooldownSeconds", "recallCooldownSeconds",
				"resurrectionHealthPercent", "crossDimensionalRecall", "resurrectionRequiresBone", "resurrectionBoneCost").stream().map(config::getProperty).toList());
	}

	@Test
	void optionsTakeEffectAtTheNextStartClampedOrDefaulted() throws Exception {
		Session s = new Session("resurrectionBoneCost=2", "resurrectionHealthPercent=25", "recallCooldownSeconds=99999", "resurrectionCooldownSeconds=soon");
		Properties config = read(Session.CONFIG);
		// 99999 is written back as 3600, and the unparseable "soon" falls back to the default 300
		// rather than failing the start.
		assertEquals("3600", config.getProperty("recallCooldownSeconds"));
		assertEquals("300", config.getProperty("resurrectionCooldownSeconds"));
		s.sneakUse(s.player, s.wolf);
		s.wolf.kill();
		s.blow(s.player);
		// Three bones less the configured cost of 2 leaves 1.
		assertEquals(1, s.bones.getCount());
		// 25 percent gives 5 health where the default 50 percent gives 10.
		assertEquals(5.0F, s.linkedWolf().getHealth());
	}

	@Test
	void bindTurnsTheHornIntoAHornOfRecall() throws Exception {
		Session s = new Session();
		assertEquals("Horn bound to Ash.", s.sneakUse(s.player, s.wolf));
		assertEquals("Horn of Recall", s.horn.get(DataComponents.CUSTOM_NAME).getString());
		// Session.lore joins lines with " | ", so the horn carries three lore lines: the wolf's
		// name, its status and the unbind hint.
		assertEquals("Bound to: Ash | Status: Alive | Sneak-use your bound wolf to unbind", lore(s.horn));
		assertEquals(Boolean.TRUE, s.horn.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
		assertEquals(s.wolf.getUUID().toString(), tag(s.horn, "wolfsworn_linked_wolf"));
		assertEquals(s.player.getUUID().toString(), tag(s.horn, "wolfsworn_owner"));
		assertEquals(s.player.getUUID().toString(), s.saved("owner"));
		// PlayerAdvancements stores id + "/" + criterion, so this is criterion bound of
		// advancement wolfsworn:wolfsworn.
		assertEquals(Set.of("wolfsworn:wolfsworn/bound"), s.player.getAdvancements().granted);
	}

	@Test
	void sneakUseOnItsOwnWolfUnbindsTheHorn() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		assertEquals("Horn of Recall unbound from Ash.", s.sneakUse(s.player, s.wolf));
		// Session.tag gives "" for a missing key as for a blank one, so this checks only that no
		// wolf UUID remains.
		assertEquals("", tag(s.horn, "wolfsworn_linked_wolf"));
		assertNull(s.horn.get(DataComponents.CUSTOM_NAME));
		assertNull(s.horn.get(DataComponents.LORE));
		assertNull(s.horn.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
	}

	@Test
	void recallBringsTheWolfFromAnotherDimensionAndFromAnUnloadedChunk() throws Exception {
		// A zero recall cooldown lets the second blow below go ahead straight after the first.
		Session s = new Session("recallCooldownSeconds=0");
		s.sneakUse(s.player, s.wolf);
		s.wolf.teleportTo(s.nether, 100.0D, 70.0D, 100.0D, Set.of(), 0.0F, 0.0F, false);
		s.player.useItem(InteractionHand.MAIN_HAND);
		// The horn sounds for 7 seconds, 140 ticks at 20 per second; one tick short, the wolf has
		// not moved.
		s.server.runTicks(139);
		assertSame(s.nether, s.wolf.level());
		s.server.runTicks(1);
		assertSame(s.overworld, s.wolf.level());
		// The wolf lands one block along x from the player at 0.5, 64, 0.5.
		assertEquals(List.of(1.5D, 64.0D, 0.5D), List.of(s.wolf.getX(), s.wolf.getY(), s.wolf.getZ()));

		s.wolf.teleportTo(300.0D, 64.0D, -300.0D);
		s.overworld.unload(s.wolf);
		s.blow(s.player);
		// In the ServerLevel stub an unloaded entity comes back through getChunk, here chunk (18,
		// -19), since 300 >> 4 is 18 and floor(-300) >> 4 is -19.
		assertSame(s.wolf, s.overworld.getEntityInAnyDimension(s.wolf.getUUID()));
		assertEquals(1.5D, s.wolf.getX());
	}

	@Test
	void aFallenWolfIsKeptAndItsHornsShowIt() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.wolf.kill();
		assertEquals("Ash has fallen. The Horn of Recall can restore them.", Session.lastChat(s.player));
		assertEquals("Bound to: Ash | Status: Fallen | Sneak-use your bound wolf to unbind", lore(s.horn));
		assertEquals("false", s.saved("alive"));
	}

	@Test
	void theHornRestoresAFallenWolfForABone() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.wolf.kill();
		assertEquals("Ash has returned.", s.blow(s.player));
		// Found through the horn's link rather than s.wolf, so this holds whether the restore
		// brings back the same entity or a new one.
		Wolf restored = s.linkedWolf();
		assertSame(s.player, restored.getOwner());
		assertEquals("Ash", restored.getCustomName().getString());
		assertEquals(10.0F, restored.getHealth());
		assertEquals(List.of(1.5D, 64.0D, 0.5D), List.of(restored.getX(), restored.getY(), restored.getZ()));
		assertEquals(2, s.bones.getCount());
		assertTrue(s.player.getAdvancements().granted.contains("wolfsworn:never_truly_gone/revived"));
	}

	@Test
	void hornsAndRecordsFollowTheLiveWolf() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.wolf.setCustomName(Component.literal("Rex"));
		// Twenty ticks, one second, are enough for the lore and the record to take up the new
		// name.
		s.server.runTicks(20);
		assertEquals("Bound to: Rex | Status: Alive | Sneak-use your bound wolf to unbind", lore(s.horn));
		assertEquals("Rex", s.saved("displayName"));
		s.wolf.teleportTo(-40.0D, 64.0D, 8.0D);
		s.overworld.unload(s.wolf);
		assertEquals("-40.0", s.saved("x"));
	}

	@Test
	void recordsOutliveARestartAndACorruptRecordIsSkipped() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.overworld.unload(s.wolf);
		// Appends a record key whose middle part is not a UUID.
		Files.writeString(Session.STATE, "wolf.not-a-uuid.owner=" + s.player.getUUID() + "\n", StandardOpenOption.APPEND);
		// A second loadMods is a restart: listeners are cleared and the mod's classes load afresh,
		// so only the files carry state across.
		ExampleHost.loadMods();
		s.blow(s.player);
		assertSame(s.overworld, s.wolf.level());
		assertEquals(1.5D, s.wolf.getX());
	}

	@Test
	void aLegacyHornRecallsOnlyForTheWolfsOwner() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		ItemStack legacy = ExampleHost.goatHorn(7.0F);
		CompoundTag link = new CompoundTag();
		link.putString("hornwolf_linked_wolf", s.wolf.getUUID().toString());
		CustomData.set(DataComponents.CUSTOM_DATA, legacy, link);
		ServerPlayer other = new ServerPlayer(s.overworld);
		other.getInventory().setItem(0, legacy);

		// The non-owner is refused: the horn gains no owner tag and the wolf stays where it was
		// tamed, at x 20.
		assertEquals("This legacy horn needs its original wolf loaded once before Wolfsworn can securely migrate it.", s.blow(other));
		assertEquals("", tag(legacy, "wolfsworn_owner"));
		assertEquals(20.0D, s.wolf.getX());

		s.player.getInventory().setItem(0, legacy);
		// The owner blowing the same horn writes their UUID as its owner, and the recall goes
		// ahead.
		s.blow(s.player);
		assertEquals(s.player.getUUID().toString(), tag(legacy, "wolfsworn_owner"));
		assertEquals(1.5D, s.wolf.getX());
	}
}
