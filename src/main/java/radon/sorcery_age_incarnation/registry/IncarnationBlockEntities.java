/*
 * Declares the mod's block entity types through a deferred register, which only takes effect once
 * register() attaches it to the mod event bus. Its single type creates MummyBlockEntity instances
 * and is bound to the mummy block.
 */
package radon.sorcery_age_incarnation.registry;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import radon.sorcery_age_incarnation.block.entity.MummyBlockEntity;

public class IncarnationBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sorcery_age_incarnation");

    /**
     * The supplier runs only when the registry fires. Calling IncarnationBlocks.MUMMY_BLOCK.get()
     * inside it relies on blocks being registered before block entity types.
     */
    public static final RegistryObject<BlockEntityType<MummyBlockEntity>> MUMMY_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("mummy_block", () ->
                    BlockEntityType.Builder.m_155273_(MummyBlockEntity::new,
                            IncarnationBlocks.MUMMY_BLOCK.get()).m_58966_(null));

    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
