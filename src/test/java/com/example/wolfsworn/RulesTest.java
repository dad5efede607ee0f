/*
 * Checks the cases where binding, recall or restoring is refused, each by the chat line the mod
 * sends back through Session, and where it matters that the wolf stayed put. It also checks
 * cooldown rounding, creative play sparing bones and the lowest restored health.
 */
package com.example.wolfsworn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Set;

import net.fabricmc.loader.ExampleHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RulesTest {
	@Test
	void bindingIsRefusedForAStrangersWolfAHornBoundElsewhereAndAWolfWithAHorn() throws Exception {
		Session s = new Session();
		Wolf stray = s.tamedWolf(new ServerPlayer(s.overworld), s.overworld);
		assertEquals("You can only bind a horn to a wolf you own.", s.sneakUse(s.player, stray));
		s.sneakUse(s.player, s.wolf);
		// The horn in hand is now bound to Ash, so binding it to a second wolf of the same player
		// is refused.
		assertEquals("This Horn of Recall is already bound. Unbind it from its wolf first.", s.sneakUse(s.player, s.tamedWolf(s.player, s.overworld)));
		// The bound horn goes to slot 2 before slot 0 gets an unbound horn, so the player still
		// carries Ash's horn while trying to bind the new one.
		s.player.getInventory().setItem(2, s.horn);
		s.player.getInventory().setItem(0, ExampleHost.goatHorn(7.0F));
		assertEquals("That wolf already has a Horn of Recall bound to it.", s.sneakUse(s.player, s.wolf));
	}

	@Test
	void recallCooldownRoundsUpToWholeSeconds() throws Exception {
		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.blow(s.player);
		// Running 140 ticks takes almost no real time, so after 10 ms about 9.99 s of the 10 s
		// cooldown remain, shown rounded up as 10s.
		Thread.sleep(10);
		assertEquals("Horn of Recall is recharging for 10s.", s.blow(s.player));
	}

	@Test
	void crossDimensionRecallCanBeSwitchedOff() throws Exception {
		Session s = new Session("crossDimensionalRecall=false");
		s.sneakUse(s.player, s.wolf);
		s.wolf.teleportTo(s.nether, 20.0D, 64.0D, 20.0D, Set.of(), 0.0F, 0.0F, false);
		assertEquals("Cross-dimensional recall is disabled in Wolfsworn's config.", s.blow(s.player));
		assertSame(s.nether, s.wolf.level());
	}

	@Test
	void restoringIsRefusedWhenSwitchedOffOnCooldownOrShortOfBones() throws Exception {
		Session off = new Session("resurrectionEnabled=false");
		off.sneakUse(off.player, off.wolf);
		off.wolf.kill();
		assertEquals("Wolf resurrection is disabled in Wolfsworn's config.", off.blow(off.player));

		Session s = new Session();
		s.sneakUse(s.player, s.wolf);
		s.wolf.kill();
		// Emptying slot 1 leaves the player no bones, short of the cost of 1.
		s.player.getInventory().setItem(1, ItemStack.EMPTY);
		assertEquals("Restoring a fallen wolf requires 1 bone.", s.blow(s.player));
		s.player.getInventory().setItem(1, s.bones);
		s.blow(s.player);
		// The restored wolf, found through the horn's link, is killed at once, well inside the 300
		// s resurrection cooldown, which is shown in full.
		s.linkedWolf().kill();
		assertEquals("The bond needs 300s before it can restore a fallen wolf again.", s.blow(s.player));
	}

	@Test
	void creativeRestoresWithoutBonesAndHealthIsNeverBelowOne() throws Exception {
		Session s = new Session("resurrectionHealthPercent=1");
		// In creative mode the restore below costs no bones, so all 3 remain.
		s.player.creative = true;
		s.sneakUse(s.player, s.wolf);
		s.wolf.kill();
		assertEquals("Ash has returned.", s.blow(s.player));
		assertEquals(3, s.bones.getCount());
		// 1 percent of the wolf's 20 health is 0.2, which is raised to 1.
		assertEquals(1.0F, s.linkedWolf().getHealth());
	}
}
