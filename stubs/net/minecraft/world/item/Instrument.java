// Stand-in for Minecraft's Instrument: how long a horn's sound lasts, in seconds.
package net.minecraft.world.item;

public record Instrument(float useDuration) {
}
