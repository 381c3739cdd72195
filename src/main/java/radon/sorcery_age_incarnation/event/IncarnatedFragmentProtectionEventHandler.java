/*
 * Keeps dropped Incarnated Fragment item entities from being lost, and flags dropped Sukuna
 * fingers from the jujutsu_kaisen mod. A fragment item entity gets two calls when it joins a
 * level. Its expiry is cancelled with the largest extra life. If it leaves a server level at or
 * below two blocks above the world minimum, a copy goes to the nearest player in that dimension.
 * Sukuna fingers get only the second join call.
 */
package radon.sorcery_age_incarnation.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;

@Mod.EventBusSubscriber(modid = "sorcery_age_incarnation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncarnatedFragmentProtectionEventHandler {
    /**
     * The finger is matched by registry key, so no class from the other mod is referenced.
     */
    private static final ResourceLocation SUKUNA_FINGER_ID = new ResourceLocation("jujutsu_kaisen", "sukuna_finger");

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }

        ItemStack stack = itemEntity.m_32055_();
        if (isProtectedFragment(stack)) {
            itemEntity.m_149678_();
            itemEntity.m_20331_(true);
            return;
        }

        if (isSukunaFinger(stack)) {
            itemEntity.m_20331_(true);
        }
    }

    @SubscribeEvent
    public static void onItemExpire(ItemExpireEvent event) {
        if (!isProtectedFragment(event.getEntity().m_32055_())) {
            return;
        }

        event.setCanceled(true);
        // The event is cancelled and given 32767, the largest value a short can hold, as extra
        // life.
        event.setExtraLife(32767);
        event.getEntity().m_149678_();
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ItemEntity itemEntity)) {
            return;
        }

        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_() || !isProtectedFragment(stack)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A fragment leaving the level at or below the bottom of the world is handed
        // to the nearest player in the same dimension so it is not lost.
        if (itemEntity.m_20186_() > serverLevel.m_141937_() + 2) {
            return;
        }

        // Players are filtered to the fragment's dimension, then compared by m_20280_ against the
        // item entity; a dimension with no players leaves nearest null and nothing is returned.
        ServerPlayer nearest = serverLevel.m_7654_().m_6846_().m_11314_().stream()
                .filter(player -> player.m_9236_().m_46472_().equals(serverLevel.m_46472_()))
                .min((a, b) -> Double.compare(a.m_20280_(itemEntity), b.m_20280_(itemEntity)))
                .orElse(null);

        if (nearest == null) {
            return;
        }

        // A copy is handed over because the original stack stays with the entity that is leaving.
        ItemStack toReturn = stack.m_41777_();
        boolean added = nearest.m_150109_().m_36054_(toReturn);
        if (!added) {
            nearest.m_36176_(toReturn, false);
        }
    }

    /**
     * Only the item's class is tested, so any stack of an IncarnatedFragmentItem counts, whatever
     * its tag.
     */
    private static boolean isProtectedFragment(ItemStack stack) {
        return stack.m_41720_() instanceof IncarnatedFragmentItem;
    }

    private static boolean isSukunaFinger(ItemStack stack) {
        // Null and empty stacks return false before the registry lookup.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return SUKUNA_FINGER_ID.equals(itemId);
    }
}
