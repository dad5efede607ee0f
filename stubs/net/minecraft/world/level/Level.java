// Stand-in for Minecraft's Level: the host runs only the server side.
package net.minecraft.world.level;

public class Level {
	public boolean isClientSide() {
		return false;
	}
}
