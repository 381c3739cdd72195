// Stand-in for the Jujutsu Kaisen mod's DisplayCaseBlockEntity: a display case holding one item.
package radon.jujutsu_kaisen.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import radon.jujutsu_kaisen.JujutsuKaisen;

public class DisplayCaseBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;

    public DisplayCaseBlockEntity(BlockPos pos, BlockState state) {
        super(JujutsuKaisen.DISPLAY_CASE_ENTITY.get(), pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
        setChanged();
    }
}
