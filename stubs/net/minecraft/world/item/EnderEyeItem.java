// Stand-in for Minecraft's EnderEyeItem: a thrown item (throwing is not simulated).
package net.minecraft.world.item;

public class EnderEyeItem extends Item {
    public EnderEyeItem(Properties properties) {
        super(properties);
    }
}
