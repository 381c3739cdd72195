// Stand-in for the Jujutsu Kaisen mod's main class: registers the blocks and block entities the addon
// looks up (the domain blocks and the display case), the entity types (domain expansion, Heian Sukuna),
// the mod's channel and its server config.
package radon.jujutsu_kaisen;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import radon.jujutsu_kaisen.block.entity.DisplayCaseBlockEntity;
import radon.jujutsu_kaisen.block.entity.DomainSkyBlockEntity;
import radon.jujutsu_kaisen.entity.DomainExpansionEntity;
import radon.jujutsu_kaisen.entity.HeianSukunaEntity;
import radon.jujutsu_kaisen.config.ConfigHolder;
import radon.jujutsu_kaisen.network.PacketHandler;

@Mod("jujutsu_kaisen")
public class JujutsuKaisen {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "jujutsu_kaisen");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "jujutsu_kaisen");
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "jujutsu_kaisen");

    public static final RegistryObject<EntityType<DomainExpansionEntity>> DOMAIN_EXPANSION = ENTITY_TYPES.register("domain_expansion", EntityType::new);
    public static final RegistryObject<EntityType<HeianSukunaEntity>> HEIAN_SUKUNA = ENTITY_TYPES.register("heian_sukuna", EntityType::new);

    static {
        BLOCKS.register("domain", () -> new Block(BlockBehaviour.Properties.m_284310_()));
        BLOCKS.register("domain_air", () -> new Block(BlockBehaviour.Properties.m_284310_()));
        BLOCKS.register("domain_filler", () -> new Block(BlockBehaviour.Properties.m_284310_()));
    }

    public static final RegistryObject<Block> DOMAIN_SKY = BLOCKS.register("domain_sky", () -> new EntityBlockOf(DomainSkyBlockEntity::new));
    public static final RegistryObject<Block> DISPLAY_CASE = BLOCKS.register("display_case", () -> new EntityBlockOf(DisplayCaseBlockEntity::new));
    public static final RegistryObject<BlockEntityType<DomainSkyBlockEntity>> DOMAIN_SKY_ENTITY = BLOCK_ENTITIES.register("domain_sky",
            () -> BlockEntityType.Builder.m_155273_(DomainSkyBlockEntity::new, DOMAIN_SKY.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<DisplayCaseBlockEntity>> DISPLAY_CASE_ENTITY = BLOCK_ENTITIES.register("display_case",
            () -> BlockEntityType.Builder.m_155273_(DisplayCaseBlockEntity::new, DISPLAY_CASE.get()).m_58966_(null));

    public JujutsuKaisen() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITY_TYPES.register(bus);
        PacketHandler.register();
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ConfigHolder.SERVER_SPEC);
    }

    private static final class EntityBlockOf extends BaseEntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> factory;

        EntityBlockOf(BlockEntityType.BlockEntitySupplier<?> factory) {
            super(BlockBehaviour.Properties.m_284310_());
            this.factory = factory;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return factory.create(pos, state);
        }
    }
}
