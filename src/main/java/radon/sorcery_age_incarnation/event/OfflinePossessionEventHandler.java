package radon.sorcery_age_incarnation.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class OfflinePossessionEventHandler {

    /**
     * Track kills while the offline body is possessing.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Check if the killer is a possessing player
        if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
            // Kills are counted only while the killer is in the offline-possession state.
            if (IncarnationDataUtil.isOfflinePossessing(killer)) {
                // If killing another player
                if (event.getEntity() instanceof ServerPlayer) {
                    int kills = IncarnationDataUtil.getOfflinePlayerKills(killer);
                    IncarnationDataUtil.setOfflinePlayerKills(killer, kills + 1);
                }
                // If killing a mob
                else if (event.getEntity() instanceof LivingEntity) {
                    int kills = IncarnationDataUtil.getOfflineMobKills(killer);
                    IncarnationDataUtil.setOfflineMobKills(killer, kills + 1);
                }
            }
        }

        // Check if the dying entity is a player possessing
        if (event.getEntity() instanceof ServerPlayer victim) {
            if (IncarnationDataUtil.isOfflinePossessing(victim)) {
                // A death during possession sets this flag, which stays set until other code
                // clears it.
                IncarnationDataUtil.setOfflineDied(victim, true);
            }
        }
    }

    /**
     * Track blocks mined while possessing.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            if (IncarnationDataUtil.isOfflinePossessing(player)) {
                int blocks = IncarnationDataUtil.getOfflineBlocksMined(player);
                IncarnationDataUtil.setOfflineBlocksMined(player, blocks + 1);
            }
        }
    }

    /**
     * When offline player body respawns (after death), restore to anchor position.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The null server check guards the level lookups below.
            if (IncarnationDataUtil.isOfflinePossessing(player) && player.m_20194_() != null) {
                var anchor = IncarnationDataUtil.getOfflineAnchorPos(player);
                var dim = IncarnationDataUtil.getOfflineAnchorDimension(player);

                // Get the anchor's ServerLevel, falling back to the overworld
                var level = player.m_20194_().m_129880_(dim);
                // An unknown anchor dimension falls back to the overworld; if even that is
                // missing, the player stays where they respawned.
                if (level == null) {
                    level = player.m_20194_().m_129880_(Level.f_46428_);
                }

                if (level != null) {
                    // Restore player to anchor position
                    player.m_8999_(level, anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5,
                            player.m_146908_(), player.m_146909_());
                }
            }
        }
    }
}
