// Stand-in for Minecraft's Player: an inventory, sneaking and creative; the host fires the use callbacks from here.
package net.minecraft.world.entity.player;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class Player extends LivingEntity {
	/** Host: sneaking makes a use the secondary use. */
	public boolean sneaking;
	/** Host: a creative player has infinite materials. */
	public boolean creative;
	private final Inventory inventory = new Inventory();

	public Player(Level level) {
		super(level);
	}

	public boolean isSecondaryUseActive() {
		return this.sneaking;
	}

	/**
	 * Main hand is always slot 0; Minecraft uses the selected hotbar slot.
	 */
	public ItemStack getItemInHand(InteractionHand hand) {
		return this.inventory.getItem(hand == InteractionHand.MAIN_HAND ? 0 : 40);
	}

	public Inventory getInventory() {
		return this.inventory;
	}

	public boolean hasInfiniteMaterials() {
		return this.creative;
	}

	/** Host: the player uses the item in hand. */
	public InteractionResult useItem(InteractionHand hand) {
		return UseItemCallback.EVENT.invoker().interact(this, level(), hand);
	}

	/** Host: the player uses the item in hand on an entity. */
	public InteractionResult useItemOn(Entity target, InteractionHand hand) {
		return UseEntityCallback.EVENT.invoker().interact(this, level(), hand, target, new EntityHitResult(target));
	}
}
