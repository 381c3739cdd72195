/*
 * Declares the mod's blocks through a deferred register under the sorcery_age_incarnation
 * namespace, and defines only the mummy block, a MummyBlock built from a property chain.
 * register() must be called with the mod event bus, or the RegistryObject never resolves and get()
 * fails.
 */
package radon.sorcery_age_incarnation.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import radon.sorcery_age_incarnation.block.MummyBlock;

public class IncarnationBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "sorcery_age_incarnation");

    /**
     * IncarnationItems and IncarnationBlockEntities both read this RegistryObject, so the id
     * "mummy_block" appears in three registries.
     */
    public static final RegistryObject<Block> MUMMY_BLOCK =
            BLOCKS.register("mummy_block", () ->
                    new MummyBlock(BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283748_)
                            .m_60913_(2.5f, 6.0f)
                            .m_60918_(SoundType.f_56745_)
                            .m_60955_()));

    public static void register(IEventBus eventBus) {
        BLOCKS.register(eventBus);
    }
}
