// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

public enum SoundEvents {
	PLAYER_LEVELUP, ENDERMAN_TELEPORT, EVOKER_PREPARE_SUMMON
}
