// Stand-in for Minecraft's DamageSource: a type only.
package net.minecraft.world.damagesource;

public class DamageSource {
}
