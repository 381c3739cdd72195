/*
 * Creates the mod's one Forge SimpleChannel and registers 22 messages on it: fifteen sent from
 * client to server and seven from server to client. Each message class gives a constructor that
 * reads a buffer, an encode method and a handle method, and these are wired in as decoder, encoder
 * and main-thread consumer. Each message's numeric id comes from a static counter, so the id is
 * the message's place in register, counting from 0. Client and server must register the same
 * classes in the same order, or a packet would be decoded as the wrong class.
 */
package radon.sorcery_age_incarnation.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import radon.sorcery_age_incarnation.network.packet.c2s.ApplyTechniqueChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.CycleTrackedFragmentC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.EnchainRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ForceTakeoverC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.InnateSeveranceOutcomeChoiceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ReleaseSoulC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.RelinquishControlC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ShrineTeleportRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.StartInnateSeveranceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.SwitchVesselTechniqueC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverResponseC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.UpdateIncarnationClientConfigC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.VisitInnateDomainC2SPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.EnchainPromptS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.OpenInnateSeveranceOutcomeS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncIncarnationStateS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.SyncTestFragmentCountS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverCutsceneS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverPromptS2CPacket;
import radon.sorcery_age_incarnation.network.packet.s2c.TakeoverVisualStateS2CPacket;

public class IncarnationPacketHandler {
    /**
     * Both acceptance checks below need an exact string match with this value, so a peer that
     * reports any other version is refused. It should change whenever the order, fields or set of
     * messages changes.
     */
    private static final String PROTOCOL_VERSION = "6";

    /**
     * The lambdas are, in order, the version this side reports, the check on the client's version
     * and the check on the server's version. Both checks use plain equals, so nothing is accepted
     * but "6".
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("sorcery_age_incarnation", "main"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Post-increment returns the current value and then advances it. The first call gives 0, the
     * second 1, and so on.
     */
    private static int id() {
        return id++;
    }

    /**
     * It is never reset, so a second call to register would hand out ids from 22 up, not from 0.
     */
    private static int id = 0;

    /**
     * Ids are fixed by call order. IncarnateC2SPacket gets 0, TakeoverRequestC2SPacket 1, and so
     * on up to ReleaseSoulC2SPacket at 14, then SyncTestFragmentCountS2CPacket at 15 up to
     * TakeoverCutsceneS2CPacket at 21. Inserting, removing or moving an entry renumbers every
     * later message.
     */
    public static void register() {

        // --- Server-Bound (Client -> Server) ---

        INSTANCE.messageBuilder(IncarnateC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(IncarnateC2SPacket::new).encoder(IncarnateC2SPacket::encode).consumerMainThread(IncarnateC2SPacket::handle).add();

        // Each entry follows the same pattern. The decoder is the class's constructor that takes a
        // FriendlyByteBuf, and it must read fields in the order encode writes them. The direction
        // marks which side may receive the message.
        INSTANCE.messageBuilder(TakeoverRequestC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(TakeoverRequestC2SPacket::new).encoder(TakeoverRequestC2SPacket::encode).consumerMainThread(TakeoverRequestC2SPacket::handle).add();

        INSTANCE.messageBuilder(ForceTakeoverC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(ForceTakeoverC2SPacket::new).encoder(ForceTakeoverC2SPacket::encode).consumerMainThread(ForceTakeoverC2SPacket::handle).add();

        INSTANCE.messageBuilder(TakeoverResponseC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(TakeoverResponseC2SPacket::new).encoder(TakeoverResponseC2SPacket::encode).consumerMainThread(TakeoverResponseC2SPacket::handle).add();

        INSTANCE.messageBuilder(RelinquishControlC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(RelinquishControlC2SPacket::new).encoder(RelinquishControlC2SPacket::encode).consumerMainThread(RelinquishControlC2SPacket::handle).add();

        INSTANCE.messageBuilder(StartInnateSeveranceC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(StartInnateSeveranceC2SPacket::new).encoder(StartInnateSeveranceC2SPacket::encode).consumerMainThread(StartInnateSeveranceC2SPacket::handle).add();

        INSTANCE.messageBuilder(SwitchVesselTechniqueC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(SwitchVesselTechniqueC2SPacket::new).encoder(SwitchVesselTechniqueC2SPacket::encode).consumerMainThread(SwitchVesselTechniqueC2SPacket::handle).add();

        INSTANCE.messageBuilder(VisitInnateDomainC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(VisitInnateDomainC2SPacket::new).encoder(VisitInnateDomainC2SPacket::encode).consumerMainThread(VisitInnateDomainC2SPacket::handle).add();

        INSTANCE.messageBuilder(InnateSeveranceOutcomeChoiceC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(InnateSeveranceOutcomeChoiceC2SPacket::new).encoder(InnateSeveranceOutcomeChoiceC2SPacket::encode).consumerMainThread(InnateSeveranceOutcomeChoiceC2SPacket::handle).add();

        INSTANCE.messageBuilder(EnchainRequestC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(EnchainRequestC2SPacket::new).encoder(EnchainRequestC2SPacket::encode).consumerMainThread(EnchainRequestC2SPacket::handle).add();

        INSTANCE.messageBuilder(ShrineTeleportRequestC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(ShrineTeleportRequestC2SPacket::new).encoder(ShrineTeleportRequestC2SPacket::encode).consumerMainThread(ShrineTeleportRequestC2SPacket::handle).add();

        INSTANCE.messageBuilder(UpdateIncarnationClientConfigC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(UpdateIncarnationClientConfigC2SPacket::new).encoder(UpdateIncarnationClientConfigC2SPacket::encode).consumerMainThread(UpdateIncarnationClientConfigC2SPacket::handle).add();

        INSTANCE.messageBuilder(CycleTrackedFragmentC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(CycleTrackedFragmentC2SPacket::new).encoder(CycleTrackedFragmentC2SPacket::encode).consumerMainThread(CycleTrackedFragmentC2SPacket::handle).add();

        // Gets id 13. Its handler rejects the choice unless the sender holds the technique chooser
        // item.
        INSTANCE.messageBuilder(ApplyTechniqueChoiceC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(ApplyTechniqueChoiceC2SPacket::new).encoder(ApplyTechniqueChoiceC2SPacket::encode).consumerMainThread(ApplyTechniqueChoiceC2SPacket::handle).add();

        // ReleaseSoulC2SPacket is the last server-bound message, with id 14. The first
        // client-bound id is therefore 15.
        INSTANCE.messageBuilder(ReleaseSoulC2SPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
            .decoder(ReleaseSoulC2SPacket::new).encoder(ReleaseSoulC2SPacket::encode).consumerMainThread(ReleaseSoulC2SPacket::handle).add();

        // --- Client-Bound (Server -> Client) ---

        INSTANCE.messageBuilder(SyncTestFragmentCountS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(SyncTestFragmentCountS2CPacket::new).encoder(SyncTestFragmentCountS2CPacket::encode).consumerMainThread(SyncTestFragmentCountS2CPacket::handle).add();

        // Gets id 16. Client-bound messages are built on the server and handled on the client's
        // main thread through the same encode and decode pair.
        INSTANCE.messageBuilder(TakeoverPromptS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TakeoverPromptS2CPacket::new).encoder(TakeoverPromptS2CPacket::encode).consumerMainThread(TakeoverPromptS2CPacket::handle).add();

        // Gets id 17. EnchainRequestC2SPacket sends it to the vessel's connection.
        INSTANCE.messageBuilder(EnchainPromptS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(EnchainPromptS2CPacket::new).encoder(EnchainPromptS2CPacket::encode).consumerMainThread(EnchainPromptS2CPacket::handle).add();

        INSTANCE.messageBuilder(OpenInnateSeveranceOutcomeS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(OpenInnateSeveranceOutcomeS2CPacket::new).encoder(OpenInnateSeveranceOutcomeS2CPacket::encode).consumerMainThread(OpenInnateSeveranceOutcomeS2CPacket::handle).add();

        INSTANCE.messageBuilder(SyncIncarnationStateS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(SyncIncarnationStateS2CPacket::new).encoder(SyncIncarnationStateS2CPacket::encode).consumerMainThread(SyncIncarnationStateS2CPacket::handle).add();

        INSTANCE.messageBuilder(TakeoverVisualStateS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TakeoverVisualStateS2CPacket::new).encoder(TakeoverVisualStateS2CPacket::encode).consumerMainThread(TakeoverVisualStateS2CPacket::handle).add();

        // Last registration, with id 21. A new message added after it takes 22 on both sides
        // without shifting any existing id.
        INSTANCE.messageBuilder(TakeoverCutsceneS2CPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
            .decoder(TakeoverCutsceneS2CPacket::new).encoder(TakeoverCutsceneS2CPacket::encode).consumerMainThread(TakeoverCutsceneS2CPacket::handle).add();
    }
}
