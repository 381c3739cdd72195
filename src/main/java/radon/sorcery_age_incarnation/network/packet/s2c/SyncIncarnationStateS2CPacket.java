/*
 * Snapshots a player's incarnation state on the server and replays it on the client through
 * ClientIncarnationSyncHandler.applyState. Callers pick one of six constructors; the shorter ones
 * fill the newer fields with defaults and chain down to the twelve-argument one, which clamps the
 * counts and adds the progression-GUI setting from the server config. encode and the buffer
 * constructor walk the fields in the same order, with a presence flag before each nullable value.
 * handle defers applying the state to the client's main thread.
 */
package radon.sorcery_age_incarnation.network.packet.s2c;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.sorcery_age_incarnation.client.ClientIncarnationSyncHandler;
import radon.sorcery_age_incarnation.config.ConfigHolder;

public class SyncIncarnationStateS2CPacket {
    private final boolean incarnated;
    private final UUID vesselUUID;
    private final boolean enchainPactAccepted;
    private final boolean offlinePossessing;
    private final int defaultIncarnationFragments;
    private final boolean playerFragmentChoiceEnabled;
    private final boolean usingVesselTechnique;
    private final CursedTechnique activeVesselTechnique;
    private final int takeoverRemainingTicks;
    private final boolean forcedTakeoverEnabled;
    private final int availableShrineCount;
    private final boolean innateSeveranceReady;
    /**
     * Never a constructor argument: it is taken from the server config when the packet is built
     * and sent along with the rest of the state.
     */
    private final boolean progressionGuiEnabled;

    /**
     * Shortest form: no vessel technique in use, no active technique, a zero takeover countdown,
     * forced takeover off, zero shrines and severance not ready.
     */
    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled) {
        this(incarnated, vesselUUID, enchainPactAccepted, offlinePossessing, defaultIncarnationFragments, playerFragmentChoiceEnabled, false, null, 0, false);
    }

    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique) {
        this(incarnated, vesselUUID, enchainPactAccepted, offlinePossessing, defaultIncarnationFragments,
                playerFragmentChoiceEnabled, usingVesselTechnique, null, 0, false);
    }

    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique,
                                         CursedTechnique activeVesselTechnique) {
        this(incarnated, vesselUUID, enchainPactAccepted, offlinePossessing, defaultIncarnationFragments,
                playerFragmentChoiceEnabled, usingVesselTechnique, activeVesselTechnique, 0, false);
    }

    /**
     * Ten-argument form: it passes a shrine count of 0 down the chain, and the next constructor
     * adds severance as not ready.
     */
    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique,
                                         CursedTechnique activeVesselTechnique,
                                         int takeoverRemainingTicks, boolean forcedTakeoverEnabled) {
        this(incarnated, vesselUUID, enchainPactAccepted, offlinePossessing, defaultIncarnationFragments,
                playerFragmentChoiceEnabled, usingVesselTechnique, activeVesselTechnique, takeoverRemainingTicks,
                forcedTakeoverEnabled, 0);
    }

    /**
     * Eleven-argument form: it adds the shrine count and leaves severance not ready.
     */
    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique,
                                         CursedTechnique activeVesselTechnique,
                                         int takeoverRemainingTicks, boolean forcedTakeoverEnabled,
                                         int availableShrineCount) {
        this(incarnated, vesselUUID, enchainPactAccepted, offlinePossessing, defaultIncarnationFragments,
                playerFragmentChoiceEnabled, usingVesselTechnique, activeVesselTechnique, takeoverRemainingTicks,
                forcedTakeoverEnabled, availableShrineCount, false);
    }

    public SyncIncarnationStateS2CPacket(boolean incarnated, UUID vesselUUID, boolean enchainPactAccepted,
                                         boolean offlinePossessing, int defaultIncarnationFragments,
                                         boolean playerFragmentChoiceEnabled, boolean usingVesselTechnique,
                                         CursedTechnique activeVesselTechnique,
                                         int takeoverRemainingTicks, boolean forcedTakeoverEnabled,
                                         int availableShrineCount, boolean innateSeveranceReady) {
        this.incarnated = incarnated;
        this.vesselUUID = vesselUUID;
        this.enchainPactAccepted = enchainPactAccepted;
        this.offlinePossessing = offlinePossessing;
        this.defaultIncarnationFragments = defaultIncarnationFragments;
        this.playerFragmentChoiceEnabled = playerFragmentChoiceEnabled;
        this.usingVesselTechnique = usingVesselTechnique;
        this.activeVesselTechnique = activeVesselTechnique;
        // Negative countdowns and shrine counts are clamped to 0, so -20 becomes 0. encode and the
        // decoder clamp again, so neither field decodes as negative.
        this.takeoverRemainingTicks = Math.max(0, takeoverRemainingTicks);
        this.forcedTakeoverEnabled = forcedTakeoverEnabled;
        this.availableShrineCount = Math.max(0, availableShrineCount);
        this.innateSeveranceReady = innateSeveranceReady;
        // Read at construction time, so the value is the setting at the moment the packet is
        // built, not when the client handles it.
        this.progressionGuiEnabled = ConfigHolder.SERVER.progressionGuiEnabled.get();
    }

    /**
     * Mirrors encode field for field. Adding or moving a field in one without the other shifts
     * every later read and garbles the rest of the packet.
     */
    public SyncIncarnationStateS2CPacket(FriendlyByteBuf buf) {
        this.incarnated = buf.readBoolean();
        // A leading boolean tells whether a UUID follows; false decodes as a null vessel.
        this.vesselUUID = buf.readBoolean() ? buf.m_130259_() : null;
        this.enchainPactAccepted = buf.readBoolean();
        this.offlinePossessing = buf.readBoolean();
        // Uses readInt to match encode's writeInt. The tick and shrine counts below use a
        // different read/write pair, and mixing the pairs up would misalign every later field.
        this.defaultIncarnationFragments = buf.readInt();
        this.playerFragmentChoiceEnabled = buf.readBoolean();
        this.usingVesselTechnique = buf.readBoolean();
        CursedTechnique parsedTechnique = null;
        // The technique travels as its enum constant name. A name matching no CursedTechnique
        // constant makes valueOf throw IllegalArgumentException, which is caught so that the field
        // decodes as no active technique instead of failing the whole packet.
        if (buf.readBoolean()) {
            try {
                parsedTechnique = CursedTechnique.valueOf(buf.m_130136_(64));
            } catch (IllegalArgumentException ignored) {
                parsedTechnique = null;
            }
        }
        this.activeVesselTechnique = parsedTechnique;
        this.takeoverRemainingTicks = Math.max(0, buf.m_130242_());
        this.forcedTakeoverEnabled = buf.readBoolean();
        this.availableShrineCount = Math.max(0, buf.m_130242_());
        this.innateSeveranceReady = buf.readBoolean();
        this.progressionGuiEnabled = buf.readBoolean();
    }

    /**
     * The write order defines the wire format read back by the buffer constructor. The vessel UUID
     * and the active technique are each preceded by a presence flag, so a null costs one boolean
     * and decodes back to null.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.incarnated);
        buf.writeBoolean(this.vesselUUID != null);
        if (this.vesselUUID != null) {
            buf.m_130077_(this.vesselUUID);
        }
        buf.writeBoolean(this.enchainPactAccepted);
        buf.writeBoolean(this.offlinePossessing);
        buf.writeInt(this.defaultIncarnationFragments);
        buf.writeBoolean(this.playerFragmentChoiceEnabled);
        buf.writeBoolean(this.usingVesselTechnique);
        buf.writeBoolean(this.activeVesselTechnique != null);
        if (this.activeVesselTechnique != null) {
            buf.m_130070_(this.activeVesselTechnique.name());
        }
        buf.m_130130_(Math.max(0, this.takeoverRemainingTicks));
        buf.writeBoolean(this.forcedTakeoverEnabled);
        buf.m_130130_(Math.max(0, this.availableShrineCount));
        buf.writeBoolean(this.innateSeveranceReady);
        buf.writeBoolean(this.progressionGuiEnabled);
    }

    /**
     * applyState is queued onto the client's main thread, and DistExecutor confines the call to
     * the client side. The packet is marked handled immediately, before the queued work runs.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientIncarnationSyncHandler.applyState(incarnated, vesselUUID, enchainPactAccepted,
                        offlinePossessing, defaultIncarnationFragments, playerFragmentChoiceEnabled,
                        usingVesselTechnique, activeVesselTechnique, takeoverRemainingTicks,
                        forcedTakeoverEnabled, availableShrineCount, progressionGuiEnabled, innateSeveranceReady)));
        ctx.setPacketHandled(true);
    }
}
