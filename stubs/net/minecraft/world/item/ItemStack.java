// Stand-in for Minecraft's ItemStack: an item, a count and components; an emptied stack reads as air.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
	private final Items item;
	private int count;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(Items item, int count) {
		this.item = item;
		this.count = count;
	}

	public Items getItem() {
		return this.count > 0 ? this.item : Items.AIR;
	}

	public int getCount() {
		return this.count;
	}

	public void shrink(int amount) {
		this.count -= amount;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<T> type) {
		// Only components set on this stack are found; Minecraft also falls back to the item's
		// default components.
		return (T) this.components.get(type);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		this.components.put(type, value);
	}

	public void remove(DataComponentType<?> type) {
		this.components.remove(type);
	}
}
