/*
 * Stops domain entities from joining a soul-dimension server level. It listens at the highest
 * priority, so it acts before listeners at lower priorities. An entity is blocked when its type's
 * registry path contains "domain" but not "amplification". Its owner, if it is a server player, is
 * told that domains are sealed.
 */
package radon.sorcery_age_incarnation.event;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulDomainSuppressionEventHandler {
    private SoulDomainSuppressionEventHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!InnateDomainDuelManager.isSoulDimension(level)) {
            return;
        }

        Entity entity = event.getEntity();
        if (!isBlockedDomainEntity(entity)) {
            return;
        }

        event.setCanceled(true);
        entity.m_146870_();

        ServerPlayer owner = resolveOwnerPlayer(entity);
        if (owner != null) {
            owner.m_213846_(Component.m_237113_("Domains are sealed inside the innate domain.").m_130940_(ChatFormatting.RED));
        }
    }

    private static boolean isBlockedDomainEntity(Entity entity) {
        // An entity type with no registry key is let through.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key == null) {
            return false;
        }

        String path = key.m_135815_();
        // Only the path is matched, by substring, so the namespace does not matter:
        // "domain_expansion" is blocked, while "domain_amplification" is not.
        if (!path.contains("domain")) {
            return false;
        }
        if (path.contains("amplification")) {
            return false;
        }

        return true;
    }

    private static ServerPlayer resolveOwnerPlayer(Entity entity) {
        try {
            // getOwner is found by reflection, so any entity class with a public no-argument
            // getOwner works without a shared type.
            Object owner = entity.getClass().getMethod("getOwner").invoke(entity);
            if (owner instanceof ServerPlayer serverPlayer) {
                return serverPlayer;
            }
        } catch (Throwable ignored) {
            // Entity has no accessible getOwner method
        }
        // A missing method, a failing call or a non-player owner all end here, and no message is
        // sent.
        return null;
    }
}
