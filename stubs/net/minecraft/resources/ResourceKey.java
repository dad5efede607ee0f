// Stand-in for Minecraft's ResourceKey: the id of a registered thing, such as a level's dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
