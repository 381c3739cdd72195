/*
 * Handles a client request, with no payload, for an incarnated soul to take control of its linked
 * vessel by force. On the server thread the handler runs a chain of guards in order: the
 * forced-takeover gamerule, soul status, a linked and online vessel, the downed lock, existing
 * control, a power threshold of three quarters of the fragment total, and a per-soul cooldown.
 * Each failing guard sends the sender a coloured chat message and stops. Only when all pass does
 * it call TakeoverResponseC2SPacket.applyTakeover and then flag the vessel's takeover as forced.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.event.IncarnationLifecycleEventHandler;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class ForceTakeoverC2SPacket {
    /**
     * The required share is NUMERATOR/DENOMINATOR of the fragment total; the refusal message below
     * spells out "75%" literally, so it must be kept in step with these two values.
     */
    private static final int FORCE_TAKEOVER_POWER_NUMERATOR = 3;
    private static final int FORCE_TAKEOVER_POWER_DENOMINATOR = 4;

    public ForceTakeoverC2SPacket() {
    }

    /**
     * Reads nothing because encode writes nothing; the two must stay symmetric.
     */
    public ForceTakeoverC2SPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The checks and state changes run later on the server thread through enqueueWork, not on
        // the network thread that delivered the packet.
        ctx.enqueueWork(() -> {
            ServerPlayer incarnated = ctx.getSender();
            if (incarnated == null || incarnated.getServer() == null) {
                return;
            }

            if (!incarnated.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE)) {
                incarnated.sendSystemMessage(Component.literal("Force takeover is disabled by this server.").withStyle(ChatFormatting.RED));
                return;
            }

            if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) {
                incarnated.sendSystemMessage(Component.literal("Only an incarnated soul can force takeover.").withStyle(ChatFormatting.RED));
                return;
            }

            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
            if (vesselUUID == null) {
                incarnated.sendSystemMessage(Component.literal("You are not linked to a vessel.").withStyle(ChatFormatting.RED));
                return;
            }

            // getPlayer looks only at connected players, so a vessel that is logged out yields
            // null here.
            ServerPlayer vessel = incarnated.getServer().getPlayerList().getPlayer(vesselUUID);
            if (vessel == null) {
                incarnated.sendSystemMessage(Component.literal("Your vessel must be online to force takeover.").withStyle(ChatFormatting.RED));
                return;
            }

            // The downed lock is checked before existing control, so a downed vessel reports the
            // lock even if it is already controlled.
            if (IncarnationLifecycleEventHandler.isVesselTakeoverLocked(vessel)) {
                incarnated.sendSystemMessage(Component.literal("Force takeover is locked while your vessel is downed.").withStyle(ChatFormatting.YELLOW));
                return;
            }

            if (IncarnationDataUtil.isBeingControlled(vessel)) {
                incarnated.sendSystemMessage(Component.literal("You are already controlling your vessel.").withStyle(ChatFormatting.YELLOW));
                return;
            }

            // Example: stored totals of 6 on the soul and 10 on the vessel give a total of 10, so
            // at least 8 consumed fragments are needed.
            int totalFragments = resolveTotalFragments(vessel, incarnated);
            int consumedFragments = IncarnationDataUtil.getConsumedFragments(vessel, incarnated);
            int requiredForForce = getRequiredForceTakeoverFragments(totalFragments);
            if (consumedFragments < requiredForForce) {
                incarnated.sendSystemMessage(Component.literal("Force takeover requires at least 75% power: "
                        + consumedFragments + "/" + totalFragments
                        + " fragments consumed (need " + requiredForForce + ").").withStyle(ChatFormatting.RED));
                return;
            }

            long now = incarnated.serverLevel().getGameTime();
            long cooldownUntil = IncarnationDataUtil.getForcedTakeoverCooldownUntilTick(incarnated);
            // The cooldown is an absolute game tick compared with the soul's level time; a stored
            // value at or before now lets the takeover proceed.
            if (cooldownUntil > now) {
                long remainingTicks = cooldownUntil - now;
                incarnated.sendSystemMessage(Component.translatable(
                        "chat.sorcery_age_incarnation.force_takeover.cooldown",
                        formatDuration(remainingTicks)).withStyle(ChatFormatting.YELLOW));
                return;
            }

            // The forced flag is written on the vessel only after applyTakeover has run, and only
            // on this forced path.
            TakeoverResponseC2SPacket.applyTakeover(vessel, incarnated);
            IncarnationDataUtil.setForcedTakeoverActive(vessel, true);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Converts ticks to whole seconds, rounding up at 20 ticks per second and never going below 1.
     * Example: 1250 ticks gives (1250 + 19) / 20 = 63 seconds, printed as "1m 03s"; 0 or 10 ticks
     * both print "1s".
     */
    private static String formatDuration(long ticks) {
        long totalSeconds = Math.max(1L, (ticks + 19L) / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) {
            return totalSeconds + "s";
        }
        return String.format(Locale.ROOT, "%dm %02ds", minutes, seconds);
    }

    /**
     * Each side's stored total is clamped to at least 1; the soul falls back to the configured
     * default, the vessel falls back to the soul's value, and the larger wins. Example: nothing
     * stored on the soul, default 5, vessel stored 8, result 8.
     */
    private static int resolveTotalFragments(ServerPlayer vessel, ServerPlayer incarnated) {
        CompoundTag ownerData = incarnated.getPersistentData().getCompound("sorcery_age_incarnation");
        CompoundTag vesselData = vessel.getPersistentData().getCompound("sorcery_age_incarnation");
        int ownerTotal = ownerData.contains("stored_total_fragments", Tag.TAG_INT)
                ? Math.max(1, ownerData.getInt("stored_total_fragments"))
                : Math.max(1, ConfigHolder.SERVER.defaultIncarnationFragments.get());
        int vesselTotal = vesselData.contains("stored_total_fragments", Tag.TAG_INT)
                ? Math.max(1, vesselData.getInt("stored_total_fragments"))
                : ownerTotal;
        return Math.max(ownerTotal, vesselTotal);
    }

    private static int getRequiredForceTakeoverFragments(int totalFragments) {
        // Example: a total of 10 gives (30 + 3) / 4 = 8, and a total of 1 gives (3 + 3) / 4 = 1,
        // so at least one fragment is always required.
        int safeTotal = Math.max(1, totalFragments);
        // Three quarters of the total, rounded up
        return Math.max(1, (safeTotal * FORCE_TAKEOVER_POWER_NUMERATOR + (FORCE_TAKEOVER_POWER_DENOMINATOR - 1))
                / FORCE_TAKEOVER_POWER_DENOMINATOR);
    }
}
