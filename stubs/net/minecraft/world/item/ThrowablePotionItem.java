// Stand-in for Minecraft's ThrowablePotionItem: a thrown item (throwing is not simulated).
package net.minecraft.world.item;

public class ThrowablePotionItem extends Item {
    public ThrowablePotionItem(Properties properties) {
        super(properties);
    }
}
