/*
 * Item whose use handler opens the technique selection screen when level.f_46443_ is set. It
 * returns the held stack through InteractionResultHolder.m_19092_, with that same flag as the
 * second argument.
 */
package radon.sorcery_age_incarnation.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import radon.sorcery_age_incarnation.client.gui.screen.TechniqueSelectScreen;

public class TechniqueChooserItem extends Item {
    public TechniqueChooserItem(Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);

        // The screen is opened only when f_46443_ is true; when it is false the handler only
        // builds the result.
        if (level.f_46443_) {
            TechniqueSelectScreen.open();
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

}
