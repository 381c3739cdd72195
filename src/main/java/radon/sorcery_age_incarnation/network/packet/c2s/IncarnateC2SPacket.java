/*
 * Handles a client request, carrying a desired fragment count, to turn the sender into an
 * incarnated soul. After guards (not already a soul, Overworld only, a sorcerer capability not
 * flagged as a soul, not serving as another soul's vessel) and checks on sorcerer experience and
 * configured advancements, it records the soul's state in the player's persistent
 * "sorcery_age_incarnation" compound. It then makes the capability a curse without the vessel
 * trait, drops the inventory, places a mummy block, schedules shrine placements, switches to
 * spectator and syncs both capability and incarnation state to the client.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.JujutsuType;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.block.MummyBlock;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationBlocks;
import radon.sorcery_age_incarnation.util.CapabilityCompat;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;
import radon.sorcery_age_incarnation.world.IncarnationShrinePlacer;

/**
 * Client -> Server: Player requests to incarnate, turning into a cursed object
 * whose fragments are sealed in shrines.
 */
public class IncarnateC2SPacket {
    /**
     * The client's requested fragment count, sent as a raw int; the handler uses it only when
     * player choice is enabled in the config.
     */
    private final int fragmentCount;

    public IncarnateC2SPacket(int fragmentCount) {
        this.fragmentCount = fragmentCount;
    }

    public IncarnateC2SPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(this.fragmentCount);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            
            // Only work if player is not already an incarnated soul
            if (IncarnationDataUtil.isIncarnatedSoul(player)) return;

            // Incarnation is only allowed in the Overworld
            if (!player.level().dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Incarnation can only occur in the Overworld.").withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            // Block if player is serving as a vessel for another player
            ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            // A missing capability, or one already flagged as a soul, ends the request silently
            // with no chat message, unlike the other refusals.
            if (cap == null || CapabilityCompat.isIncarnatedSoul(cap)) return;

            // Refuses a player who is currently the linked vessel of some online soul.
            ServerPlayer attachedIncarnated = findAttachedIncarnated(player);
            if (attachedIncarnated != null) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You cannot incarnate while serving as vessel for " + attachedIncarnated.getGameProfile().getName() + ".").withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            // Experience is read once here and reused for both the requirement check and the
            // refusal message.
            double exp = cap.getExperience();

            // Get config requirements
            int requiredExp = ConfigHolder.SERVER.incarnationExperienceRequirement.get();
            // Each entry of the config list is parsed as a resource
            // location below.
            java.util.List<? extends String> requiredAdvancements =
                ConfigHolder.SERVER.incarnationAchievementRequirements.get();

            // Check experience requirement
            boolean meetsExpReq = exp >= requiredExp;

            // Check advancement requirements
            java.util.List<String> missingAdvancements = new java.util.ArrayList<>();
            // Every configured id is checked, even after one fails, so the refusal lists all
            // missing advancements at once; each entry must be a valid resource location, since
            // the ResourceLocation constructor throws otherwise.
            for (String advId : requiredAdvancements) {
                net.minecraft.advancements.Advancement adv = player.server.getAdvancements().getAdvancement(new net.minecraft.resources.ResourceLocation(advId));
                if (adv != null) {
                    // getOrStartProgress returns the player's progress record for the advancement,
                    // and isDone is true only once its criteria are complete.
                    boolean hasIt = player.getAdvancements().getOrStartProgress(adv).isDone();
                    if (!hasIt) {
                        missingAdvancements.add(advId);
                    }
                } else {
                    // If advancement not found, treat as missing
                    missingAdvancements.add(advId);
                }
            }
            boolean meetsRequirements = meetsExpReq && missingAdvancements.isEmpty();

            if (!meetsRequirements) {
                StringBuilder msg = new StringBuilder("Incarnation requirements not met:");
                if (!meetsExpReq) {
                    // Example: 1234.6 experience against a requirement of 2000 appends " EXP
                    // 1235/2000.", both values shown without decimals.
                    msg.append(String.format(" EXP %.0f/%.0f.", exp, (double) requiredExp));
                }
                if (!missingAdvancements.isEmpty()) {
                    msg.append(" Missing advancements: ").append(String.join(", ", missingAdvancements)).append(".");
                }
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(msg.toString()).withStyle(net.minecraft.ChatFormatting.RED));
                return;
            }

            int configuredDefaultFragments = ConfigHolder.SERVER.defaultIncarnationFragments.get();
            boolean allowPlayerChoice = ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get();
            // Example with choice enabled: a request of 25 becomes 20 and a request of 1 becomes
            // 2; with choice disabled the configured default is used whatever the client sent, and
            // it is not clamped here.
            int effectiveFragmentCount = allowPlayerChoice
                    ? Math.max(2, Math.min(20, this.fragmentCount))
                    : configuredDefaultFragments;

            // The current game time serves as the cycle value, written both into the compound
            // below and through setIncarnationCycle.
            long incarnationCycle = player.serverLevel().getGameTime();

            // Convert player to incarnated soul
            CompoundTag data = player.getPersistentData().getCompound("sorcery_age_incarnation");
            data.putBoolean("incarnated_soul", true);
            // Clears the flag ReleaseSoulC2SPacket sets, so a player who released an earlier soul
            // is not still marked released.
            data.remove("soul_released");
            data.putInt("fragment_count", effectiveFragmentCount);
            data.putUUID("owner_uuid", player.getUUID());
            data.putString("owner_name", player.getGameProfile().getName());
            // The stored totals snapshot experience, maximum energy and fragment count at this
            // moment; ForceTakeoverC2SPacket reads stored_total_fragments to size its power
            // threshold.
            data.putFloat("stored_total_exp", cap.getExperience());
            data.putFloat("stored_total_max_ce", cap.getMaxEnergy());
            data.putInt("stored_total_fragments", effectiveFragmentCount);
            data.putLong("incarnation_cycle", incarnationCycle);
            // The put is needed because getCompound returns a new, detached tag when the key is
            // absent, so edits would otherwise be lost for a first-time player.
            player.getPersistentData().put("sorcery_age_incarnation", data);

            IncarnationDataUtil.setIncarnationCycle(player, incarnationCycle);
            IncarnationDataUtil.setInnateDomainTravelUnlocked(player, true);
            IncarnationDataUtil.clearConsumedProgressForOwner(player);

            // Tracks whether type or traits changed, so the sorcerer sync packet is sent only when
            // the capability actually differs.
            boolean sorcererDataDirty = false;

            if (cap.getType() != JujutsuType.CURSE) {
                cap.setType(JujutsuType.CURSE);
                sorcererDataDirty = true;
            }

            // Remove VESSEL trait
            if (cap.hasTrait(Trait.VESSEL)) {
                cap.removeTrait(Trait.VESSEL);
                sorcererDataDirty = true;
            }

            if (sorcererDataDirty) {
                PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
            }

            // Drop all items
            player.getInventory().dropAll();

            // Place a mummy block where player stands
            ServerLevel serverLevel = player.serverLevel();
            // The mummy goes at the block the player's feet occupy; destroyBlock with false
            // removes whatever is there without dropping it as an item.
            BlockPos mummyPos = player.blockPosition();
            serverLevel.destroyBlock(mummyPos, false, player);
            // FACING is set opposite to the player's direction, so a player facing north gets a
            // mummy facing south.
            BlockState mummyState = IncarnationBlocks.MUMMY_BLOCK.get().defaultBlockState()
                .setValue(MummyBlock.FACING, player.getDirection().getOpposite());
            // Flag 3 both notifies neighbours and sends the change to clients.
            serverLevel.setBlock(mummyPos, mummyState, 3);

            // Schedule shrine placements
            IncarnationShrinePlacer.scheduleShrinePlacements(serverLevel, player.blockPosition(), player, effectiveFragmentCount);

            // Activate pre-link shrine restriction and default to the first shrine.
            IncarnationDataUtil.setPreLinkShrineRestrictionActive(player, true);
            IncarnationDataUtil.setSelectedShrineIndex(player, 0);

            IncarnationDataUtil.syncCoreIncarnationCapability(player);

            // Set to spectator
            player.setGameMode(GameType.SPECTATOR);

            // Sync state to client
            IncarnationPacketHandler.INSTANCE.sendTo(
                new SyncIncarnationStateS2CPacket(
                        true,
                        null,
                        false,
                        false,
                        configuredDefaultFragments,
                        allowPlayerChoice,
                        IncarnationDataUtil.isUsingVesselTechnique(player),
                        IncarnationDataUtil.resolveActiveVesselTechniqueForSync(player),
                        IncarnationDataUtil.getTakeoverRemainingTicksForSync(player),
                        player.serverLevel().getGameRules().getBoolean(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                        IncarnationDataUtil.getAvailableShrineCount(player),
                        IncarnationDataUtil.isInnateSeveranceReady(player)
                ),
                    player.connection.connection,
                    NetworkDirection.PLAY_TO_CLIENT
            );

            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("You have become a cursed object. Your fragments have been sealed in shrines across the land.").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Linear scan of online players for a soul whose stored vessel UUID is this player's, skipping
     * the player itself and non-souls; returns the first match, or null when none is online or the
     * server is absent.
     */
    private static ServerPlayer findAttachedIncarnated(ServerPlayer vessel) {
        if (vessel.getServer() == null) {
            return null;
        }

        for (ServerPlayer candidate : vessel.getServer().getPlayerList().getPlayers()) {
            if (candidate.getUUID().equals(vessel.getUUID())) {
                continue;
            }
            if (!IncarnationDataUtil.isIncarnatedSoul(candidate)) {
                continue;
            }

            UUID candidateVesselUUID = IncarnationDataUtil.getVesselUUID(candidate);
            // Comparing from the vessel's UUID means a soul with no vessel link, whose UUID is
            // null, never matches.
            if (vessel.getUUID().equals(candidateVesselUUID)) {
                return candidate;
            }
        }

        return null;
    }
}
