// Stand-in for Minecraft's Inventory: 41 slots, the main hand in slot 0 and the off hand in slot 40.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
	private final ItemStack[] items = new ItemStack[41];

	public Inventory() {
		Arrays.fill(this.items, ItemStack.EMPTY);
	}

	public int getContainerSize() {
		return this.items.length;
	}

	public ItemStack getItem(int slot) {
		return this.items[slot];
	}

	public void removeItem(int slot, int count) {
		this.items[slot].shrink(count);
	}

	/**
	 * Does nothing here; Minecraft counts the change.
	 */
	public void setChanged() {
	}

	/** Host: puts a stack in a slot. */
	public void setItem(int slot, ItemStack stack) {
		this.items[slot] = stack;
	}
}
