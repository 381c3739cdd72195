/*
 * Adds an incarnation tab to the jujutsu screen, offering either the steps to become a cursed
 * object or, once incarnated, controls over the vessel. Incarnation state is gathered from several
 * places (synced client state, the player's persisted NBT, the sorcerer capability and a helper),
 * and any one of them counts. addWidgets picks one of three layouts: a disabled button for a
 * controlled player, takeover, pact and severance buttons for an incarnated soul, or an incarnate
 * button that swaps in a confirm panel with an optional fragment slider. Every action leaves the
 * client as a packet; the buttons only mirror what the client currently knows.
 */
package radon.sorcery_age_incarnation.client.gui.screen.tab;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTabType;
import radon.sorcery_age_incarnation.SorceryAgeIncarnation;
import radon.sorcery_age_incarnation.client.ClientIncarnationState;
import radon.sorcery_age_incarnation.client.gui.screen.ReleaseSoulConfirmScreen;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.EnchainRequestC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.ForceTakeoverC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.RelinquishControlC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.StartInnateSeveranceC2SPacket;
import radon.sorcery_age_incarnation.network.packet.c2s.TakeoverRequestC2SPacket;
import radon.sorcery_age_incarnation.util.CapabilityCompat;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

public class IncarnationAddonTab extends JJKTab {
    private static final Component TITLE = Component.m_237113_("Incarnation");
    private static final ResourceLocation BACKGROUND = new ResourceLocation("textures/gui/advancements/backgrounds/nether.png");
    /**
     * Bounds of the fragment slider; selectedFragments maps linearly onto its 0..1 value.
     */
    private static final int MIN_FRAGMENTS = 2;
    private static final int MAX_FRAGMENTS = 20;
    private static final int FORCE_TAKEOVER_POWER_NUMERATOR = 3;
    private static final int FORCE_TAKEOVER_POWER_DENOMINATOR = 4;

    private Button incarnateButton;
    /**
     * confirmButton, cancelButton and fragmentSlider are assigned only in the not-incarnated
     * layout.
     */
    private Button confirmButton;
    private Button cancelButton;
    private AbstractSliderButton fragmentSlider;
    private MultiLineTextWidget infoText;
    /**
     * True while the confirm panel is showing; drawContents reads it to switch the title.
     */
    private boolean showingConfirmation = false;
    /**
     * Overwritten with the client state's default at the start of each addWidgets call, before the
     * slider is built.
     */
    int selectedFragments = MAX_FRAGMENTS;

    public IncarnationAddonTab(Minecraft minecraft, JujutsuScreen screen, JJKTabType type, int index, int page) {
        super(minecraft, screen, type, index, page, Items.f_42679_.m_7968_(), TITLE, BACKGROUND, false);
    }

    /**
     * Hidden when there is no client player. When m_5833_ is true, one of three incarnation
     * sources must also agree; otherwise the result is left to
     * CapabilityCompat.canUnlockIncarnation.
     */
    @Override
    public boolean isUnlocked() {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return false;
        }

        // The capability may be absent, so cap can be null here and is passed on as such.
        ISorcererData cap = minecraft.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        
        // Spectators only see the tab while they are an incarnated soul
        boolean incarnated = ClientIncarnationState.isIncarnated()
                || IncarnationDataUtil.isIncarnatedSoul(minecraft.f_91074_)
                || CapabilityCompat.isIncarnatedSoul(cap);
        if (minecraft.f_91074_.m_5833_() && !incarnated) {
            return false;
        }
        
        return CapabilityCompat.canUnlockIncarnation(cap);
    }

    /**
     * The tab window is 252 by 140 pixels and centered; text goes inside it at an 18, 27 inset.
     */
    @Override
    public void drawContents(GuiGraphics guiGraphics, int x, int y) {
        super.drawContents(guiGraphics, x, y);

        int left = (screen.f_96543_ - 252) / 2;
        int top = (screen.f_96544_ - 140) / 2;
        int xOffset = left + 18;
        int yOffset = top + 27;

        Component title = showingConfirmation ? Component.m_237113_("Confirm Incarnation") : TITLE;
        // Centers the title in the 234-pixel text area; e.g. a 60-pixel-wide title starts at
        // xOffset + 87.
        int titleX = xOffset + (234 - minecraft.f_91062_.m_92852_(title)) / 2;
        guiGraphics.m_280614_(minecraft.f_91062_, title, titleX, yOffset, 0xFFFFFF, true);
    }

    @Override
    public void addWidgets() {
        // Without a client player nothing is added, leaving the tab empty.
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }

        int left = (screen.f_96543_ - 252) / 2;
        int top = (screen.f_96544_ - 140) / 2;
        int xOffset = left + 18;
        int yOffset = top + 27;
        // Midpoint of the 234-pixel area; the 150-pixel buttons placed at centerX - 75 are
        // centered on it.
        int centerX = xOffset + 117;
        // Rows sit 21 pixels apart starting 22 below yOffset: 22, 43, 64 and 85, with the release
        // button at 106.
        int rowSpacing = 21;
        int firstRowY = yOffset + 22;
        int secondRowY = firstRowY + rowSpacing;
        int thirdRowY = secondRowY + rowSpacing;
        int fourthRowY = thirdRowY + rowSpacing;

        infoText = new MultiLineTextWidget(xOffset + 8, yOffset + 9 + 2,
                Component.m_237113_("Become a cursed object and control your vessel as fragments are consumed."),
                minecraft.f_91062_).m_269098_(218).m_269484_(true);
        addRenderableWidget(infoText);

        // Reset before the slider reads it, so each rebuild starts from the default rather than
        // the last slider position.
        selectedFragments = ClientIncarnationState.getDefaultIncarnationFragments();

        ISorcererData cap = minecraft.f_91074_.getCapability(SorcererDataHandler.INSTANCE).resolve().orElse(null);
        CompoundTag persisted = minecraft.f_91074_.getPersistentData().m_128469_("sorcery_age_incarnation");
        // An owner_uuid key alone counts as incarnated, even when the incarnated_soul flag is
        // false.
        boolean persistedIncarnated = persisted.m_128471_("incarnated_soul") || persisted.m_128403_("owner_uuid");
        boolean persistedBeingControlled = persisted.m_128471_("being_controlled");
        // True when a camera entity is set and is not the local player; used below both to spot a
        // controlled player and to tell whether a takeover is under way.
        boolean cameraBoundToOther = minecraft.m_91288_() != null && minecraft.m_91288_() != minecraft.f_91074_;
        boolean syncedIncarnated = ClientIncarnationState.isIncarnated();
        // Looser than the test in isUnlocked: persisted NBT counts too, and with m_5833_ true a
        // vessel UUID from either the helper or the capability is enough.
        boolean incarnated = IncarnationDataUtil.isIncarnatedSoul(minecraft.f_91074_)
                || CapabilityCompat.isIncarnatedSoul(cap)
                || persistedIncarnated
                || syncedIncarnated
                || (minecraft.f_91074_.m_5833_()
                && (IncarnationDataUtil.getVesselUUID(minecraft.f_91074_) != null
                || CapabilityCompat.getVesselHostUUID(cap) != null));

        // Only players not counted as incarnated reach this layout; an incarnated soul whose
        // camera is elsewhere gets the controls below instead.
        if (!incarnated && (cameraBoundToOther || persistedBeingControlled
                || IncarnationDataUtil.isBeingControlled(minecraft.f_91074_))) {
            infoText.m_93666_(Component.m_237113_("You are currently being controlled by an incarnated soul."));
            // The button has an empty action and f_93623_ cleared, so it only stands as a
            // placeholder before the early return.
            incarnateButton = Button.m_253074_(Component.m_237113_("Become Cursed Object"), b -> {})
                    .m_253046_(150, 20)
                    .m_252794_(centerX - 75, secondRowY)
                    .m_253136_();
            incarnateButton.f_93623_ = false;
            addRenderableWidget(incarnateButton);
            return;
        }

        if (incarnated) {
            // The helper's vessel UUID wins; the client state's copy is only a fallback.
            UUID vesselUUID = IncarnationDataUtil.getVesselUUID(minecraft.f_91074_);
            if (vesselUUID == null) {
                vesselUUID = ClientIncarnationState.getVesselUUID();
            }
            // A takeover counts as active when m_5833_ is false and the camera is on the player
            // itself; both takeover buttons depend on it.
            boolean inTakeover = !minecraft.f_91074_.m_5833_() && !cameraBoundToOther;
            // Either the synced setting or the client's copy of the gamerule allows a forced
            // takeover; it enables the force button below while no takeover is active.
            boolean allowForcedTakeover = ClientIncarnationState.isForcedTakeoverEnabled()
                    || (minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_46469_().m_46207_(SorceryAgeIncarnation.ALLOW_FORCED_TAKEOVER_GAMERULE));
            infoText.m_93666_(Component.m_237113_("Incarnated soul controls and pact options."));

            int requestButtonWidth = 100;
            // Centers two 100-pixel buttons with an 8-pixel gap: (234 - 208) / 2 = 13 pixels from
            // xOffset.
            int requestButtonX = xOffset + (234 - (requestButtonWidth * 2 + 8)) / 2;
            // Clearing f_93623_ on click stops repeat requests until the widgets are rebuilt; the
            // force button does not do this.
            Button requestTakeoverButton = Button.m_253074_(Component.m_237113_("Request Takeover"), b -> {
                IncarnationPacketHandler.INSTANCE.sendToServer(new TakeoverRequestC2SPacket());
                b.f_93623_ = false;
            }).m_253046_(requestButtonWidth, 20)
                    .m_252794_(requestButtonX, firstRowY)
                    .m_253136_();
            requestTakeoverButton.f_93623_ = !inTakeover;
            addRenderableWidget(requestTakeoverButton);

            Button forceTakeoverButton = Button.m_253074_(Component.m_237115_("gui.sorcery_age_incarnation.force_takeover"), b -> {
                IncarnationPacketHandler.INSTANCE.sendToServer(new ForceTakeoverC2SPacket());
            }).m_253046_(100, 20)
                    .m_252794_(requestButtonX + requestButtonWidth + 8, firstRowY)
                    .m_253136_();
            forceTakeoverButton.f_93623_ = allowForcedTakeover && !inTakeover;
            addRenderableWidget(forceTakeoverButton);

            // Either the client state flag or the capability marks the pact as accepted; then the
            // label changes and the button starts with f_93623_ false.
            boolean enchainAccepted = ClientIncarnationState.isEnchainPactAccepted()
                    || (cap != null && CapabilityCompat.isEnchainPactAccepted(cap));
            Button enchainButton = Button.m_253074_(enchainAccepted ? Component.m_237113_("Enchain Accepted") : Component.m_237113_("Request Enchain Pact"), b -> {
                IncarnationPacketHandler.INSTANCE.sendToServer(new EnchainRequestC2SPacket());
                b.f_93623_ = false;
            }).m_253046_(150, 20)
                    .m_252794_(centerX - 75, secondRowY)
                    .m_253136_();
            enchainButton.f_93623_ = !enchainAccepted;
            addRenderableWidget(enchainButton);

            // Sends the packet, then calls m_6915_ on the player at once, without waiting for any
            // reply.
            Button relinquishButton = Button.m_253074_(Component.m_237113_("Relinquish Control"), b -> {
                IncarnationPacketHandler.INSTANCE.sendToServer(new RelinquishControlC2SPacket());
                minecraft.f_91074_.m_6915_();
            }).m_253046_(150, 20)
                    .m_252794_(centerX - 75, thirdRowY)
                    .m_253136_();
            addRenderableWidget(relinquishButton);

            // The client state flag or a local count of consumed fragments can each make the
            // severance button appear; when neither holds, no button is added and the fourth row
            // stays empty.
            boolean severanceReady = ClientIncarnationState.isInnateSeveranceReady() || hasAllFragmentsConsumed(cap, persisted);
            if (severanceReady) {
                Button severanceButton = Button.m_253074_(Component.m_237113_("Start Innate Severance"), b -> {
                    IncarnationPacketHandler.INSTANCE.sendToServer(new StartInnateSeveranceC2SPacket());
                    b.f_93623_ = false;
                }).m_253046_(150, 20)
                        .m_252794_(centerX - 75, fourthRowY)
                        .m_253136_();
                addRenderableWidget(severanceButton);
            }

            // With no vessel from either source, the info text is replaced, and the release button
            // opens a separate confirmation screen instead of sending a packet here.
            if (vesselUUID == null) {
                infoText.m_93666_(Component.m_237113_("No vessel linked yet."));
                int fifthRowY = fourthRowY + rowSpacing;
                Button releaseButton = Button.m_253074_(Component.m_237113_("Release Soul"), b -> {
                    minecraft.m_91152_(new ReleaseSoulConfirmScreen());
                }).m_253046_(150, 20)
                        .m_252794_(centerX - 75, fifthRowY)
                        .m_253136_();
                addRenderableWidget(releaseButton);
            }
        } else {
            // Referencing confirmButton and cancelButton works even though they are assigned
            // further down, because this lambda only runs on a click after addWidgets has
            // finished.
            incarnateButton = Button.m_253074_(Component.m_237113_("Become Cursed Object"), b -> {
                showingConfirmation = true;
                incarnateButton.f_93623_ = false;
                incarnateButton.f_93624_ = false;
                confirmButton.f_93624_ = true;
                cancelButton.f_93624_ = true;
                if (fragmentSlider != null) {
                    // The slider becomes visible only when isPlayerFragmentChoiceEnabled is true.
                    fragmentSlider.f_93624_ = ClientIncarnationState.isPlayerFragmentChoiceEnabled();
                }
            }).m_253046_(150, 20)
                    .m_252794_(centerX - 75, secondRowY)
                    .m_253136_();
            incarnateButton.f_93623_ = true;
            addRenderableWidget(incarnateButton);

            // The starting value is (selected - 2) / 18; e.g. a default of 11 puts the handle at
            // 0.5.
            fragmentSlider = new AbstractSliderButton(xOffset + 22, yOffset + 58, 190, 20,
                    Component.m_237113_("Fragments: " + selectedFragments), (selectedFragments - MIN_FRAGMENTS) / (double) (MAX_FRAGMENTS - MIN_FRAGMENTS)) {
                @Override
                protected void m_5695_() {
                    m_93666_(Component.m_237113_("Fragments: " + selectedFragments));
                }

                @Override
                protected void m_5697_() {
                    // Inverts the mapping with rounding: a value of 0.5 gives 2 + round(9.0) = 11.
                    // The clamp keeps results within 2..20 even if the value leaves 0..1.
                    selectedFragments = MIN_FRAGMENTS + (int) Math.round(f_93577_ * (MAX_FRAGMENTS - MIN_FRAGMENTS));
                    selectedFragments = Math.max(MIN_FRAGMENTS, Math.min(MAX_FRAGMENTS, selectedFragments));
                    m_5695_();
                }
            };
            fragmentSlider.f_93624_ = false;
            addRenderableWidget(fragmentSlider);

            confirmButton = Button.m_253074_(Component.m_237113_("Confirm"), b -> {
                // When choice is disabled, the default is read again at click time and the slider,
                // hidden in that case, is ignored.
                int fragments = ClientIncarnationState.isPlayerFragmentChoiceEnabled()
                        ? selectedFragments
                        : ClientIncarnationState.getDefaultIncarnationFragments();
                IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(fragments));
                minecraft.f_91074_.m_6915_();
            }).m_253046_(70, 20)
                    .m_252794_(centerX - 74, yOffset + 84)
                    .m_253136_();
            // Confirm, cancel and the slider start with f_93624_ false and are swapped in only by
            // the incarnate button.
            confirmButton.f_93624_ = false;
            addRenderableWidget(confirmButton);

            // Reverses exactly what the incarnate button set, so the two can be toggled back and
            // forth without a rebuild.
            cancelButton = Button.m_253074_(Component.m_237113_("Cancel"), b -> {
                showingConfirmation = false;
                incarnateButton.f_93623_ = true;
                incarnateButton.f_93624_ = true;
                confirmButton.f_93624_ = false;
                cancelButton.f_93624_ = false;
                if (fragmentSlider != null) {
                    fragmentSlider.f_93624_ = false;
                }
            }).m_253046_(70, 20)
                    .m_252794_(centerX + 4, yOffset + 84)
                    .m_253136_();
            cancelButton.f_93624_ = false;
            addRenderableWidget(cancelButton);
        }
    }

    /**
     * Needs a positive target count: the capability's fragment count first, else a
     * stored_total_fragments int tag raised to at least 1. Example: capability 0, stored 5 and
     * consumed 5 gives true; stored 0 gives a target of 1, so one consumed fragment is needed;
     * with neither source the answer is false.
     */
    private static boolean hasAllFragmentsConsumed(ISorcererData cap, CompoundTag persisted) {
        int required = Math.max(0, CapabilityCompat.getFragmentCount(cap));
        // The stored total is only a fallback when the capability reports no fragments.
        if (required <= 0 && persisted.m_128425_("stored_total_fragments", Tag.TAG_INT)) {
            required = Math.max(1, persisted.m_128451_("stored_total_fragments"));
        }
        // Negative counts from the capability are treated as 0.
        int consumed = Math.max(0, CapabilityCompat.getIncarnationConsumedFragments(cap));
        return required > 0 && consumed >= required;
    }

}
