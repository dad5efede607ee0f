// Stand-in for Minecraft's Items: the items the mod and the host use.
package net.minecraft.world.item;

public enum Items {
	AIR, GOAT_HORN, BONE
}
