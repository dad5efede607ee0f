// Stand-in for Minecraft's CompoundTag: string entries only.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CompoundTag {
	private final Map<String, String> values = new HashMap<>();

	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		copy.values.putAll(this.values);
		return copy;
	}

	public void putString(String key, String value) {
		this.values.put(key, value);
	}

	public void remove(String key) {
		this.values.remove(key);
	}

	public Optional<String> getString(String key) {
		return Optional.ofNullable(this.values.get(key));
	}
}
