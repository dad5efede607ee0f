// Stand-in for Minecraft's PlayerAdvancements: the criteria a player was granted.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;

public class PlayerAdvancements {
	/** Host: the criteria granted, each written "namespace:path/criterion". */
	public final Set<String> granted = new HashSet<>();

	public boolean award(AdvancementHolder holder, String criterion) {
		if (!holder.criteria().contains(criterion) || !this.granted.add(holder.id() + "/" + criterion)) {
			return false;
		}
		System.out.println("[advancement] " + holder.id() + " (" + criterion + ")");
		return true;
	}
}
