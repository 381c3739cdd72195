/*
 * Toggles an incarnated soul between its own cursed technique and its vessel's technique; the
 * packet carries no payload. On the server thread it requires a vessel link, plus either a live
 * takeover or offline possession. A live takeover means the vessel is online, being controlled,
 * and controlled by this sender. The technique comes from the live vessel's sorcerer capability
 * first, otherwise from the stored offline copy, and is cached back into the soul's data. It then
 * flips the soul's flag and clears its channeled ability, toggles and summons. Finally it sends
 * the refreshed sorcerer data and a full incarnation state sync to the sender.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class SwitchVesselTechniqueC2SPacket {
    /**
     * No fields: the buffer constructor reads nothing and encode writes nothing, so the two stay
     * symmetric.
     */
    public SwitchVesselTechniqueC2SPacket() {
    }

    public SwitchVesselTechniqueC2SPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer incarnated = ctx.getSender();
            if (incarnated == null || incarnated.m_20194_() == null) {
                return;
            }

            if (!IncarnationDataUtil.isIncarnatedSoul(incarnated)) {
                return;
            }

            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(incarnated);
            if (vesselUUID == null) {
                return;
            }

            // Null when no player with vesselUUID is found by m_11259_; inTakeover is then false
            // and only the offline-possession path can proceed.
            ServerPlayer vessel = incarnated.m_20194_().m_6846_().m_11259_(vesselUUID);
            boolean offlinePossessing = IncarnationDataUtil.isOfflinePossessing(incarnated);
            // All three conditions must hold; a vessel controlled by a different UUID does not
            // count as this sender's takeover.
            boolean inTakeover = vessel != null
                    && IncarnationDataUtil.isBeingControlled(vessel)
                    && incarnated.m_20148_().equals(IncarnationDataUtil.getControllerUUID(vessel));
            if (!inTakeover && !offlinePossessing) {
                incarnated.m_213846_(Component.m_237113_("You can only switch techniques while controlling your vessel."));
                return;
            }

            CursedTechnique vesselTechnique = null;
            // The live vessel's capability wins; if it is absent or holds no technique, the stored
            // offline technique is used, but only while offline possessing.
            if (inTakeover) {
                ISorcererData vesselCap = vessel.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
                if (vesselCap != null) {
                    vesselTechnique = vesselCap.getTechnique();
                }
            }
            if (vesselTechnique == null && offlinePossessing) {
                vesselTechnique = IncarnationDataUtil.getOfflineVesselTechnique(incarnated);
            }
            if (vesselTechnique == null) {
                incarnated.m_213846_(Component.m_237113_("No vessel technique is currently available."));
                return;
            }
            // Caching the resolved technique keeps the offline copy current with the live vessel;
            // when it came from the offline store, the same value is written back.
            IncarnationDataUtil.setOfflineVesselTechnique(incarnated, vesselTechnique);

            // The new state is the negation of the stored flag: stored false becomes true, and the
            // chat message then names the vessel technique.
            boolean usingVesselTechnique = !IncarnationDataUtil.isUsingVesselTechnique(incarnated);
            IncarnationDataUtil.setUsingVesselTechnique(incarnated, usingVesselTechnique);

            // If the sender has no sorcerer capability, the reset and data sync are skipped,
            // though the flag is already flipped and the message still sent.
            ISorcererData incarnatedCap = incarnated.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            if (incarnatedCap != null) {
                prepareTechniqueSwap(incarnatedCap);
                // Serialized after prepareTechniqueSwap, so the client receives the cleared
                // channel, toggles and summons.
                PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(incarnatedCap.serializeNBT()), incarnated);
            }

            incarnated.m_213846_(Component.m_237113_(usingVesselTechnique
                    ? "Technique switched: vessel (" + vesselTechnique.getName().getString() + ")."
                    : "Technique switched: incarnated."));

            // Every value is read after the toggle, so the client sees the new technique choice;
            // the packet goes only to the sender's own connection.
            IncarnationPacketHandler.INSTANCE.sendTo(
                    new SyncIncarnationStateS2CPacket(
                            true,
                            IncarnationDataUtil.getVesselUUID(incarnated),
                            IncarnationDataUtil.isEnchainPactAccepted(incarnated),
                            IncarnationDataUtil.isOfflinePossessing(incarnated),
                            ConfigHolder.SERVER.defaultIncarnationFragments.get(),
                            ConfigHolder.SERVER.allowPlayerChosenIncarnationFragments.get(),
                            IncarnationDataUtil.isUsingVesselTechnique(incarnated),
                            IncarnationDataUtil.resolveActiveVesselTechniqueForSync(incarnated),
                            IncarnationDataUtil.getTakeoverRemainingTicksForSync(incarnated),
                            incarnated.m_284548_().m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE),
                            IncarnationDataUtil.getAvailableShrineCount(incarnated),
                            IncarnationDataUtil.isInnateSeveranceReady(incarnated)),
                    incarnated.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT
            );
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Clears ability state before a technique change. channel is called with the current channeled
     * value only when one exists. Toggles are then cleared, and each summon is unregistered; any
     * summon for which m_213877_() is false also gets m_146870_().
     */
    private static void prepareTechniqueSwap(ISorcererData cap) {
        if (cap.getChanneled() != null) {
            cap.channel(cap.getChanneled());
        }

        cap.clearToggled();
        // Iterates a copy so removeSummon can change the capability's summon collection during the
        // loop.
        for (Entity summon : new ArrayList<>(cap.getSummons())) {
            cap.removeSummon(summon);
            if (!summon.m_213877_()) {
                summon.m_146870_();
            }
        }
    }
}
