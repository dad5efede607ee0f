// Stand-in for Minecraft's InstrumentComponent: the instrument a goat horn plays.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Instrument;

public record InstrumentComponent(Holder<Instrument> instrument) {
}
