// Stand-in for Minecraft's ParticleTypes: the particles the mod sends.
package net.minecraft.core.particles;

public enum ParticleTypes {
	ENCHANT, PORTAL, SOUL
}
