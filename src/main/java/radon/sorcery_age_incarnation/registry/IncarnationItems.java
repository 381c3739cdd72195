/*
 * Declares the mod's items through one deferred register: the incarnated fragment, an edible test
 * fragment, the technique chooser and the block item for the mummy block. Like the other
 * registries here, it applies only after register() attaches it to the mod event bus.
 */
package radon.sorcery_age_incarnation.registry;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.item.TechniqueChooserItem;
import radon.sorcery_age_incarnation.item.TestFragmentItem;

public class IncarnationItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sorcery_age_incarnation");

    public static final RegistryObject<Item> INCARNATED_FRAGMENT =
            ITEMS.register("incarnated_fragment", () ->
                new IncarnatedFragmentItem(new Item.Properties().m_41487_(1)));

    /**
     * The item is built with a FoodProperties configuration, which is what makes it edible.
     */
    public static final RegistryObject<Item> TEST_FRAGMENT =
            ITEMS.register("test_fragment", () ->
                new TestFragmentItem(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder()
                        .m_38760_(4)
                        .m_38758_(0.6f)
                        .m_38757_()
                        .m_38765_()
                        .m_38767_())));

        public static final RegistryObject<Item> TECHNIQUE_CHOOSER =
            ITEMS.register("technique_chooser", () ->
                new TechniqueChooserItem(new Item.Properties().m_41487_(1)));

        /**
         * This item shares the id "mummy_block" with the block. Its supplier calls
         * IncarnationBlocks.MUMMY_BLOCK.get() lazily, relying on blocks being registered before
         * items.
         */
        public static final RegistryObject<Item> MUMMY_BLOCK =
            ITEMS.register("mummy_block", () ->
                new BlockItem(
                    IncarnationBlocks.MUMMY_BLOCK.get(),
                    new Item.Properties()));

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
