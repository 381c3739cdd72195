/*
 * An edible special-grade cursed object that stores an incarnated soul's identity in its stack tag
 * and binds that soul to a vessel when eaten. The right-click handler gates non-vessel players
 * through the claim eligibility check. It also refuses a fragment whose soul is already tied to
 * another online vessel. The real effect runs when eating finishes: a non-vessel first tries a
 * random, cooldown-limited claim to become a vessel, and an incarnated soul acts through its
 * online vessel. The tagged owner is then relinked, made to spectate the vessel, and has its
 * energy capped by the share of fragments consumed. Non-player eaters get wither scaled by grade
 * instead.
 */
package radon.sorcery_age_incarnation.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererGrade;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.item.base.CursedObjectItem;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.event.InnateDomainDuelManager;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.CapabilityCompat;
import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class IncarnatedFragmentItem extends CursedObjectItem {
    /**
     * Base wither length of 30 seconds at 20 ticks per second; the non-player path scales it down
     * by grade.
     */
    private static final int WITHER_DURATION = 20 * 30;
    /**
     * Base wither amplifier before the same grade scaling is applied.
     */
    private static final int WITHER_AMPLIFIER = 5;
    /**
     * One minute in ticks, applied after a failed random claim; the failure message hard-codes the
     * matching 60s.
     */
    private static final long VESSEL_CLAIM_COOLDOWN_TICKS = 20L * 60L;
    /**
     * Key in the player's incarnation tag that holds the absolute game tick at which the claim
     * cooldown ends.
     */
    private static final String TAG_VESSEL_CLAIM_COOLDOWN_UNTIL = "vessel_claim_cooldown_until_tick";

    /**
     * Stack tag keys written by createFragment and read when the fragment is eaten or its tooltip
     * is built.
     */
    public static final String TAG_OWNER_UUID = "IncarnatedOwnerUUID";
    public static final String TAG_OWNER_NAME = "IncarnatedOwnerName";
    public static final String TAG_FRAGMENT_INDEX = "FragmentIndex";
    public static final String TAG_TOTAL_FRAGMENTS = "TotalFragments";
    public static final String TAG_EXPERIENCE = "IncarnatedExperience";
    public static final String TAG_MAX_CE = "IncarnatedMaxCE";
    /**
     * Written only for cycles above 0; readers treat a missing key as cycle 0.
     */
    public static final String TAG_INCARNATION_CYCLE = "IncarnationCycle";
    public static final String TAG_TECHNIQUE = "IncarnatedTechnique";

    public IncarnatedFragmentItem(Properties properties) {
        super(properties);
    }

    @Override
    public SorcererGrade getGrade() {
        return SorcererGrade.SPECIAL_GRADE;
    }

    @NotNull
    @Override
    public UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return 32;
    }

    @NotNull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, Player player, @NotNull InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        boolean isVessel = cap != null && cap.hasTrait(Trait.VESSEL);
        boolean isIncarnated = IncarnationDataUtil.isIncarnatedSoul(player);
        if (!isVessel && !isIncarnated) {
            // The eligibility check needs the server's player list, so the client skips the gate
            // and starts use; the server runs the check separately.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                player.m_6672_(usedHand);
                return InteractionResultHolder.m_19096_(stack);
            }
            ClaimEligibility eligibility = evaluateNonVesselClaimEligibility(serverPlayer, stack, cap);
            if (!eligibility.allowed) {
                serverPlayer.m_213846_(Component.m_237113_(eligibility.failureMessage).m_130940_(ChatFormatting.RED));
                return InteractionResultHolder.m_19100_(stack);
            }
        }

        CompoundTag tag = stack.m_41784_();
        // The linked-soul refusal has to look up the owner by UUID, so it runs only on a server
        // level whose server is present.
        if (tag.m_128403_(TAG_OWNER_UUID) && level instanceof ServerLevel serverLevel && serverLevel.m_7654_() != null) {
            // For a vessel this is the player itself, and for an incarnated soul it is the soul's
            // linked vessel, so a soul eating on behalf of its own vessel is not blocked here.
            UUID consumingVesselUUID = resolveConsumingVesselUUID(player, cap);
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(tag.m_128342_(TAG_OWNER_UUID));
            // Refuses only when the owner is an online incarnated soul tied to a different vessel
            // and that vessel is also online; if the linked vessel is offline, eating may start.
            if (owner != null && IncarnationDataUtil.isIncarnatedSoul(owner)
                    && IncarnationDataUtil.getVesselUUID(owner) != null
                    && !IncarnationDataUtil.getVesselUUID(owner).equals(consumingVesselUUID)) {
                ServerPlayer linkedVessel = serverLevel.m_7654_().m_6846_().m_11259_(IncarnationDataUtil.getVesselUUID(owner));
                if (linkedVessel != null) {
                    player.m_213846_(Component.m_237113_("That incarnated soul is already linked.").m_130940_(ChatFormatting.RED));
                    return InteractionResultHolder.m_19100_(stack);
                }
            }
        }

        player.m_6672_(usedHand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Server players run the binding flow, and every early return in it leaves the stack unchanged
     * except the empty-soul case, which still uses the item up.
     */
    @NotNull
    @Override
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity entity) {
        // Non-player eaters fall through to the withering path below; the client side stops there
        // and leaves the effect to the server.
        if (entity instanceof ServerPlayer consumer) {
            ISorcererData consumerCap = consumer.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            boolean consumerIsVessel = consumerCap != null && consumerCap.hasTrait(Trait.VESSEL);
            boolean consumerIsIncarnated = IncarnationDataUtil.isIncarnatedSoul(consumer);

            if (!consumerIsVessel && !consumerIsIncarnated) {
                // A non-vessel eater must win a claim first; on failure the item is kept, and the
                // claim helper has already sent the reason.
                ClaimAttemptResult claimResult = tryClaimAsVessel(consumer, stack, consumerCap);
                if (!claimResult.success) {
                    return stack;
                }
                // Re-read so the vessel trait added by the claim is visible; if the capability was
                // null the claim could not add the trait, so eating ends here.
                consumerCap = consumer.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
                consumerIsVessel = consumerCap != null && consumerCap.hasTrait(Trait.VESSEL);
                if (!consumerIsVessel) {
                    return stack;
                }
            }

            // The vessel is the body that receives the soul: the eater itself, or the online
            // linked vessel when an incarnated soul is eating.
            ServerPlayer vessel = consumer;
            if (!consumerIsVessel) {
                UUID vesselUUID = IncarnationDataUtil.getVesselUUID(consumer);
                if (vesselUUID == null || consumer.m_20194_() == null) {
                    consumer.m_213846_(Component.m_237113_("You are not linked to a vessel yet.").m_130940_(ChatFormatting.RED));
                    return stack;
                }
                ServerPlayer linkedVessel = consumer.m_20194_().m_6846_().m_11259_(vesselUUID);
                if (linkedVessel == null) {
                    consumer.m_213846_(Component.m_237113_("Your vessel must be online to consume fragments.").m_130940_(ChatFormatting.RED));
                    return stack;
                }
                vessel = linkedVessel;
            }

            CompoundTag tag = stack.m_41784_();
            // A player eating an untagged fragment gets nothing, not even the wither effect.
            if (!tag.m_128403_(TAG_OWNER_UUID)) {
                return stack;
            }

            UUID ownerUUID = tag.m_128342_(TAG_OWNER_UUID);
            String ownerName = tag.m_128461_(TAG_OWNER_NAME);
            int fragmentIndex = tag.m_128451_(TAG_FRAGMENT_INDEX);
            float storedExp = tag.m_128457_(TAG_EXPERIENCE);
            float storedMaxCe = tag.m_128457_(TAG_MAX_CE);
            // Raised to at least 1 so the energy ratio below never divides by zero; a missing or
            // zero total becomes 1.
            int totalFragments = Math.max(1, tag.m_128451_(TAG_TOTAL_FRAGMENTS));
            // A missing cycle counts as 0, which matches createFragment omitting the key for cycle
            // 0.
            long incarnationCycle = tag.m_128441_(TAG_INCARNATION_CYCLE) ? tag.m_128454_(TAG_INCARNATION_CYCLE) : 0L;

            // A fragment is empty if its soul was released, has moved to a later cycle, or is no longer incarnated
            ServerPlayer ownerCheck = vessel.m_20194_() != null
                    ? vessel.m_20194_().m_6846_().m_11259_(ownerUUID)
                    : null;
            // If the owner is offline none of these conditions can be checked, and the fragment is
            // still counted below.
            if (ownerCheck != null) {
                // Example: a fragment made in cycle 2 and eaten after the owner reached cycle 3 is
                // empty, because 3 > 2.
                long ownerCurrentCycle = IncarnationDataUtil.getIncarnationCycle(ownerCheck);
                boolean soulReleased = IncarnationDataUtil.tag(ownerCheck).m_128471_("soul_released");
                if (soulReleased || ownerCurrentCycle > incarnationCycle || !IncarnationDataUtil.isIncarnatedSoul(ownerCheck)) {
                    consumer.m_213846_(Component.m_237113_("This fragment contains no soul.").m_130940_(ChatFormatting.GRAY));
                    // The empty fragment is still used up, under the same ability condition as a
                    // normal consumption at the end.
                    if (!consumer.m_150110_().f_35937_) {
                        stack.m_41774_(1);
                    }
                    return stack;
                }
            }

            // Records this fragment against the vessel for this owner and cycle, even when the
            // owner is offline, and returns the running total that serves as the energy ratio
            // numerator.
            int consumed = IncarnationDataUtil.incrementConsumedFragments(vessel, ownerUUID, incarnationCycle, totalFragments);
            ServerPlayer owner = vessel.m_20194_() != null ? vessel.m_20194_().m_6846_().m_11259_(ownerUUID) : null;

            if (owner != null) {
                // Read before the link fields are overwritten, so the bind message below goes out
                // only for a new link.
                boolean alreadyLinkedToVessel = IncarnationDataUtil.isIncarnatedSoul(owner)
                        && vessel.m_20148_().equals(IncarnationDataUtil.getVesselUUID(owner));
                // Relinks the owner to this vessel even if it was tied to another one, and resets
                // the selected shrine to -1.
                IncarnationDataUtil.setIncarnatedSoul(owner, true);
                IncarnationDataUtil.setVesselUUID(owner, vessel.m_20148_());
                IncarnationDataUtil.setInnateDomainTravelUnlocked(owner, true);
                IncarnationDataUtil.setPreLinkShrineRestrictionActive(owner, false);
                IncarnationDataUtil.setSelectedShrineIndex(owner, -1);
                // Mirrors the fragment's stored values into the owner's persistent incarnation
                // compound, which is written back under the same key once edited.
                CompoundTag ownerIncarnation = owner.getPersistentData().m_128469_("sorcery_age_incarnation");
                ownerIncarnation.m_128379_("incarnated_soul", true);
                ownerIncarnation.m_128362_("owner_uuid", ownerUUID);
                ownerIncarnation.m_128359_("owner_name", ownerName);
                ownerIncarnation.m_128350_("stored_total_exp", storedExp);
                ownerIncarnation.m_128350_("stored_total_max_ce", storedMaxCe);
                ownerIncarnation.m_128405_("stored_total_fragments", totalFragments);
                ownerIncarnation.m_128356_("incarnation_cycle", incarnationCycle);
                owner.getPersistentData().m_128365_("sorcery_age_incarnation", ownerIncarnation);
                IncarnationDataUtil.setIncarnationCycle(owner, incarnationCycle);

                // Index 0 or below consumes no shrine; a positive index consumes that shrine and
                // clears the resolver's cached entry for this owner so later lookups see the
                // change.
                if (fragmentIndex > 0) {
                    IncarnationDataUtil.consumeShrineByIndex(owner, fragmentIndex);
                    FragmentAnchorResolver.invalidateOwnerCache(owner.m_20148_());
                }

                ISorcererData ownerCap = owner.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
                if (ownerCap != null) {
                    // Energy is only ever lowered, never raised, to stored max scaled by the
                    // consumed share kept within 0 to 1. Example: storedMaxCe 1000 with 2 of 5
                    // consumed gives ratio 0.4 and a cap of 400, so an owner at 700 drops to 400
                    // while one at 300 stays at 300.
                    double ratio = Math.min(1.0, Math.max(0.0, (double) consumed / (double) totalFragments));
                    double scaledMaxCe = storedMaxCe * ratio;
                    double existingEnergy = CapabilityCompat.getEnergy(ownerCap);
                    CapabilityCompat.setEnergy(ownerCap, Math.min(existingEnergy, scaledMaxCe));
                    // Runs after the energy edit so the serialized data sent next already includes
                    // the capped value.
                    IncarnationDataUtil.syncCoreIncarnationCapability(owner);
                    PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(ownerCap.serializeNBT()), owner);
                }

                // The owner's client receives the linked flag set and this vessel's UUID; the
                // remaining fields are recomputed from the owner's data, the server config and the
                // forced-takeover game rule.
                IncarnationPacketHandler.INSTANCE.sendTo(
                        new SyncIncarnationStateS2CPacket(
                                true,
                                vessel.m_20148_(),
                                false,
                                false,
                                ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                                ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                                IncarnationDataUtil.isUsingVesselTechnique(owner),
                                IncarnationDataUtil.resolveActiveVesselTechniqueForSync(owner),
                                IncarnationDataUtil.getTakeoverRemainingTicksForSync(owner),
                                owner.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                                IncarnationDataUtil.getAvailableShrineCount(owner),
                                IncarnationDataUtil.isInnateSeveranceReady(owner)
                        ),
                        owner.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT
                );

                // An owner already controlling this vessel keeps its game mode; otherwise it is
                // switched to spectator and then passed to the call that follows, with the vessel
                // as argument.
                boolean ownerCurrentlyControlling = IncarnationDataUtil.isBeingControlled(vessel)
                        && owner.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel));
                if (!ownerCurrentlyControlling) {
                    owner.m_143403_(GameType.SPECTATOR);
                    owner.m_9213_(vessel);
                }

                if (!alreadyLinkedToVessel) {
                    owner.m_213846_(Component.m_237113_("You are now bound to " + vessel.m_36316_().getName() + ".").m_130940_(ChatFormatting.DARK_PURPLE));
                }
                // Called on every bind, new or repeated, whenever the owner is online.
                InnateDomainDuelManager.ensureSoulDomainPrepared(owner, vessel);
            }

            // The consumer sees this even when the owner was offline and nothing was relinked.
            consumer.m_213846_(Component.m_237113_("Consumed fragment of " + ownerName + ".").m_130940_(ChatFormatting.DARK_PURPLE));
            if (!consumer.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return stack;
        }

        // Only non-player eaters reach this point.
        if (level.f_46443_) {
            return stack;
        }

        // Duration and amplifier are multiplied by (ordinal + 1) divided by the number of grades.
        // Example: a grade at ordinal 1 of five gives a factor of 0.4, so 240 ticks at amplifier
        // 2; the last of five gives the full 600 ticks at amplifier 5.
        int gradeIndex = this.getGrade().ordinal();
        entity.m_7292_(new MobEffectInstance(
                MobEffects.f_19615_,
                Mth.m_14143_(WITHER_DURATION * ((float) (gradeIndex + 1) / SorcererGrade.values().length)),
                Mth.m_14143_(WITHER_AMPLIFIER * ((float) (gradeIndex + 1) / SorcererGrade.values().length))
        ));
        if (!entity.m_9236_().f_46443_ && entity instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /**
     * Identifies the vessel the eater acts for: the eater itself if it is a vessel, an incarnated
     * soul's linked vessel (which may be null), and otherwise the eater.
     */
    private static UUID resolveConsumingVesselUUID(Player player, @Nullable ISorcererData cap) {
        if (cap != null && cap.hasTrait(Trait.VESSEL)) {
            return player.m_20148_();
        }
        if (IncarnationDataUtil.isIncarnatedSoul(player)) {
            return IncarnationDataUtil.getVesselUUID(player);
        }
        return player.m_20148_();
    }

    /**
     * Rolls a vessel claim for a non-vessel player once eligibility passes. The roll succeeds only
     * when it is below the configured chance, which is bounded to 1 to 100 first. A miss sets the
     * one-minute cooldown and sends its own message.
     */
    private static ClaimAttemptResult tryClaimAsVessel(ServerPlayer consumer, ItemStack stack, @Nullable ISorcererData consumerCap) {
        ClaimEligibility eligibility = evaluateNonVesselClaimEligibility(consumer, stack, consumerCap);
        if (!eligibility.allowed) {
            consumer.m_213846_(Component.m_237113_(eligibility.failureMessage).m_130940_(ChatFormatting.RED));
            return ClaimAttemptResult.failure();
        }

        int chancePercent = Mth.m_14045_(ConfigHolder.SERVER.vesselClaimChancePercent.get(), 1, 100);
        if (consumer.m_217043_().m_188503_(100) >= chancePercent) {
            // Stored as an absolute game tick one minute past now, so the remaining time can be
            // computed later by subtraction.
            setVesselClaimCooldownUntilTick(consumer, consumer.m_284548_().m_46467_() + VESSEL_CLAIM_COOLDOWN_TICKS);
            consumer.m_213846_(Component.m_237113_("You failed to become a vessel. Cooldown: 60s.")
                    .m_130940_(ChatFormatting.RED));
            return ClaimAttemptResult.failure();
        }

        // Without a capability the trait cannot be added, yet success is still returned; the
        // caller re-reads the capability and stops.
        if (consumerCap != null && !consumerCap.hasTrait(Trait.VESSEL)) {
            consumerCap.addTrait(Trait.VESSEL);
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(consumerCap.serializeNBT()), consumer);
        }

        // ownerName is null when the player passed only because it already had the vessel trait,
        // so no message is sent in that case.
        if (eligibility.ownerName != null && !eligibility.ownerName.isBlank()) {
            consumer.m_213846_(Component.m_237113_("You became a vessel for " + eligibility.ownerName + ".")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
        return ClaimAttemptResult.success();
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned. Existing vessels
     * pass at once. Untagged fragments are refused, then an active cooldown, then another vessel
     * online anywhere. Last come an offline or non-incarnated owner, and an owner whose linked
     * vessel is online and passes the status check on it.
     */
    private static ClaimEligibility evaluateNonVesselClaimEligibility(ServerPlayer consumer, ItemStack stack, @Nullable ISorcererData cap) {
        if (cap != null && cap.hasTrait(Trait.VESSEL)) {
            return ClaimEligibility.allowed(null);
        }

        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(TAG_OWNER_UUID)) {
            return ClaimEligibility.denied("This fragment cannot be used to claim a vessel.");
        }

        long cooldownRemaining = getVesselClaimCooldownRemainingTicks(consumer);
        if (cooldownRemaining > 0L) {
            // Rounds the remaining ticks up to whole seconds: 21 ticks shows 2s and 20 ticks shows
            // 1s.
            long seconds = (cooldownRemaining + 19L) / 20L;
            return ClaimEligibility.denied("Vessel claim is on cooldown for " + seconds + "s.");
        }

        // A new claim is refused while any other player with the vessel trait is online; the scan
        // skips the eater itself.
        if (hasAnyVesselOnline(consumer)) {
            return ClaimEligibility.denied("A vessel is already online. You cannot claim this fragment now.");
        }

        UUID ownerUUID = tag.m_128342_(TAG_OWNER_UUID);
        ServerPlayer owner = consumer.m_20194_().m_6846_().m_11259_(ownerUUID);
        if (owner == null || !IncarnationDataUtil.isIncarnatedSoul(owner)) {
            return ClaimEligibility.denied("The incarnated soul must be online to be claimed.");
        }

        UUID linkedVesselUUID = IncarnationDataUtil.getVesselUUID(owner);
        if (linkedVesselUUID != null) {
            ServerPlayer linkedVessel = consumer.m_20194_().m_6846_().m_11259_(linkedVesselUUID);
            if (linkedVessel != null && linkedVessel.m_6084_()) {
                return ClaimEligibility.denied("That incarnated soul already has an active vessel online.");
            }
        }

        return ClaimEligibility.allowed(owner.m_36316_().getName());
    }

    /**
     * Walks the server's online players, skipping the given player by UUID, and returns true at
     * the first one whose capability has the vessel trait.
     */
    private static boolean hasAnyVesselOnline(ServerPlayer except) {
        for (ServerPlayer candidate : except.m_20194_().m_6846_().m_11314_()) {
            if (candidate.m_20148_().equals(except.m_20148_())) {
                continue;
            }
            ISorcererData candidateCap = candidate.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            if (candidateCap != null && candidateCap.hasTrait(Trait.VESSEL)) {
                return true;
            }
        }
        return false;
    }

    private static long getVesselClaimCooldownRemainingTicks(ServerPlayer player) {
        long until = IncarnationDataUtil.tag(player).m_128454_(TAG_VESSEL_CLAIM_COOLDOWN_UNTIL);
        // Once the current tick reaches the stored end tick, the result is 0 rather than negative.
        return Math.max(0L, until - player.m_284548_().m_46467_());
    }

    private static void setVesselClaimCooldownUntilTick(ServerPlayer player, long gameTick) {
        IncarnationDataUtil.tag(player).m_128356_(TAG_VESSEL_CLAIM_COOLDOWN_UNTIL, gameTick);
    }

    /**
     * Result of the eligibility gate: a failure message when denied, or the owner's name when a
     * non-vessel may claim; the name is null for a player who already has the vessel trait.
     */
    private static final class ClaimEligibility {
        private final boolean allowed;
        private final String failureMessage;
        private final String ownerName;

        private ClaimEligibility(boolean allowed, String failureMessage, String ownerName) {
            this.allowed = allowed;
            this.failureMessage = failureMessage;
            this.ownerName = ownerName;
        }

        private static ClaimEligibility allowed(String ownerName) {
            return new ClaimEligibility(true, "", ownerName);
        }

        private static ClaimEligibility denied(String message) {
            return new ClaimEligibility(false, message, null);
        }
    }

    /**
     * Whether a claim attempt succeeded; on failure the reason has already been sent as chat.
     */
    private static final class ClaimAttemptResult {
        private final boolean success;

        private ClaimAttemptResult(boolean success) {
            this.success = success;
        }

        private static ClaimAttemptResult success() {
            return new ClaimAttemptResult(true);
        }

        private static ClaimAttemptResult failure() {
            return new ClaimAttemptResult(false);
        }
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128441_(TAG_OWNER_NAME)) {
            String ownerName = tag.m_128461_(TAG_OWNER_NAME);
            int index = tag.m_128451_(TAG_FRAGMENT_INDEX);
            int total = tag.m_128451_(TAG_TOTAL_FRAGMENTS);
            tooltip.add(Component.m_237113_(ownerName + "'s Fragment (" + index + "/" + total + ")").m_130940_(ChatFormatting.DARK_PURPLE));
        }
        tooltip.add(Component.m_237113_("A cursed vessel fragment used for incarnation.").m_130940_(ChatFormatting.DARK_RED));
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return true;
    }

    /**
     * Builds a tagged fragment stack that the finish handler can bind. Index and total are stored
     * as given, and only a positive index consumes a shrine when eaten. A cycle of 0 and a null
     * technique are left out of the tag.
     */
    public static ItemStack createFragment(Item item, UUID ownerUUID, String ownerName,
                                           int index, int total, float experience, float maxCE,
                                           long incarnationCycle, @Nullable String technique) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(TAG_OWNER_UUID, ownerUUID);
        tag.m_128359_(TAG_OWNER_NAME, ownerName);
        tag.m_128405_(TAG_FRAGMENT_INDEX, index);
        tag.m_128405_(TAG_TOTAL_FRAGMENTS, total);
        tag.m_128350_(TAG_EXPERIENCE, experience);
        tag.m_128350_(TAG_MAX_CE, maxCE);
        if (incarnationCycle > 0L) {
            tag.m_128356_(TAG_INCARNATION_CYCLE, incarnationCycle);
        }
        if (technique != null) {
            tag.m_128359_(TAG_TECHNIQUE, technique);
        }
        return stack;
    }
}
