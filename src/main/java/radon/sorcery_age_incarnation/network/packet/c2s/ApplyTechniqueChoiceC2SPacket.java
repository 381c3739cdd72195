/*
 * Lets a player holding the technique chooser set their own cursed technique and trait set. The
 * client sends the technique ordinal and a set of trait ordinals. On the server the handler checks
 * the held item and the ordinal range, replaces the technique and traits in the sorcerer
 * capability, sets experience to 0, syncs the full capability back to the player and confirms in
 * chat.
 */
package radon.sorcery_age_incarnation.network.packet.c2s;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

import radon.jujutsu_kaisen.capability.data.sorcerer.CursedTechnique;
import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.capability.data.sorcerer.Trait;
import radon.jujutsu_kaisen.network.PacketHandler;
import radon.jujutsu_kaisen.network.packet.s2c.SyncSorcererDataS2CPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;

public class ApplyTechniqueChoiceC2SPacket {
    /**
     * Only the ordinal is sent. The server range-checks it against CursedTechnique.values() before
     * use.
     */
    private final int techniqueOrdinal;
    private final Set<Trait> traits;

    public ApplyTechniqueChoiceC2SPacket(CursedTechnique technique, Set<Trait> traits) {
        this.techniqueOrdinal = technique.ordinal();
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty input
        // is swapped for an empty EnumSet, which it accepts. For example, an empty HashSet becomes
        // an empty EnumSet instead of an exception.
        this.traits = EnumSet.copyOf(traits.isEmpty() ? EnumSet.noneOf(Trait.class) : traits);
    }

    /**
     * Reads the technique ordinal, then a count, then that many trait ordinals, matching the order
     * encode writes them.
     */
    public ApplyTechniqueChoiceC2SPacket(FriendlyByteBuf buf) {
        this.techniqueOrdinal = buf.m_130242_();
        int traitCount = buf.m_130242_();
        this.traits = EnumSet.noneOf(Trait.class);
        for (int i = 0; i < traitCount; i++) {
            int ordinal = buf.m_130242_();
            // An out-of-range trait ordinal is dropped, but it still counts as read, so the next
            // entries stay aligned.
            if (ordinal < 0 || ordinal >= Trait.values().length) {
                continue;
            }
            this.traits.add(Trait.values()[ordinal]);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(techniqueOrdinal);
        buf.m_130130_(traits.size());
        for (Trait trait : traits) {
            buf.m_130130_(trait.ordinal());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Only a player holding the technique chooser, whose use opens the selection screen,
            // may choose.
            if (!player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(IncarnationItems.TECHNIQUE_CHOOSER.get())
                    && !player.m_21120_(InteractionHand.OFF_HAND).m_150930_(IncarnationItems.TECHNIQUE_CHOOSER.get())) return;

            CursedTechnique[] techniques = CursedTechnique.values();
            if (techniqueOrdinal < 0 || techniqueOrdinal >= techniques.length) {
                player.m_213846_(Component.m_237113_("Invalid technique selection.").m_130940_(ChatFormatting.RED));
                return;
            }

            // No capability means the player is left unchanged and gets no message.
            ISorcererData cap = player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
            if (cap == null) return;

            CursedTechnique chosen = techniques[techniqueOrdinal];
            cap.setTechnique(chosen);
            // Clears the traits first, so the new set replaces the old one instead of adding to
            // it.
            cap.setTraits(EnumSet.noneOf(Trait.class));
            for (Trait trait : traits) {
                cap.addTrait(trait);
            }
            cap.setExperience(0.0F);

            // Sends the whole serialized capability, so the client's copy matches the new
            // technique, traits and experience.
            PacketHandler.sendToClient(new SyncSorcererDataS2CPacket(cap.serializeNBT()), player);
            player.m_213846_(
                Component.m_237113_("Technique set to ")
                    .m_7220_(chosen.getName())
                    .m_7220_(Component.m_237113_(". XP reset to 0."))
                    .m_130940_(ChatFormatting.GOLD)
            );
        });
        ctx.setPacketHandled(true);
    }
}
