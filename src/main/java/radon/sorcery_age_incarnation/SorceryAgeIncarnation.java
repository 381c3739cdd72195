package radon.sorcery_age_incarnation;

import com.mojang.logging.LogUtils;

import net.minecraft.world.level.GameRules;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.registry.IncarnationBlockEntities;
import radon.sorcery_age_incarnation.registry.IncarnationBlocks;
import radon.sorcery_age_incarnation.registry.IncarnationItems;

/**
 * Mod entry point: registers the config specs, the deferred registers on the mod event bus and the
 * network channel's messages.
 */
@Mod("sorcery_age_incarnation")
public class SorceryAgeIncarnation {
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Whether an incarnated soul may take its vessel's body by force; off unless a server turns it on.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_FORCED_TAKEOVER_GAMERULE =
            GameRules.register("allowForcedTakeover", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));

    /**
     * The three config specs each go to their own file by type, so client, common and per-world
     * server settings are kept apart.
     */
    public SorceryAgeIncarnation() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ConfigHolder.CLIENT_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ConfigHolder.COMMON_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, ConfigHolder.SERVER_SPEC);

        // Each call only hands a deferred register to the mod bus. Entries are created later, when
        // the bus fires the registry events, so nothing here may read them yet.
        IncarnationBlocks.register(modEventBus);
        IncarnationBlockEntities.register(modEventBus);
        IncarnationItems.register(modEventBus);

        // Runs on both sides, since each end needs the same message table to decode the other's
        // packets.
        IncarnationPacketHandler.register();
    }
}
