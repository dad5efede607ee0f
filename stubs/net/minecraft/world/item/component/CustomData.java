// Stand-in for Minecraft's CustomData: a stack's own tag, stored and handed out as copies.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
	private final CompoundTag tag;

	private CustomData(CompoundTag tag) {
		this.tag = tag;
	}

	public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
		stack.set(type, new CustomData(tag.copy()));
	}

	public CompoundTag copyTag() {
		return this.tag.copy();
	}
}
