// Stand-in for Minecraft's EnderpearlItem: a thrown item (throwing is not simulated).
package net.minecraft.world.item;

public class EnderpearlItem extends Item {
    public EnderpearlItem(Properties properties) {
        super(properties);
    }
}
