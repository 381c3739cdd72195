package radon.sorcery_age_incarnation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import radon.jujutsu_kaisen.capability.data.sorcerer.ISorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;
import radon.sorcery_age_incarnation.config.ConfigHolder;
import radon.sorcery_age_incarnation.item.IncarnatedFragmentItem;
import radon.sorcery_age_incarnation.network.IncarnationPacketHandler;
import radon.sorcery_age_incarnation.network.packet.c2s.IncarnateC2SPacket;
import radon.sorcery_age_incarnation.registry.IncarnationItems;
import radon.sorcery_age_incarnation.util.FragmentAnchorResolver;
import radon.sorcery_age_incarnation.util.IncarnationDataUtil;

/** A server with the local player Dev, ticked with its client, as each test starts. */
abstract class ModTestBase {
    protected MinecraftServer server;
    protected ServerPlayer dev;

    @BeforeEach
    void start() throws Exception {
        // Each test gets a fresh server, and Dev is its local, in-memory player.
        server = StandInLauncher.startServer();
        dev = StandInLauncher.joinLocal(server, "Dev");
        tick(1);
    }

    @AfterEach
    void stop() {
        // The mod caches fragment anchors, levels included, across servers; the next test's server is a new world.
        server.getPlayerList().getPlayers().forEach(player -> FragmentAnchorResolver.invalidateOwnerCache(player.getUUID()));
        // Cache invalidation runs first because leaving takes players off the list both lines
        // read.
        server.getPlayerList().getPlayers().forEach(StandInLauncher::leave);
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            StandInLauncher.tick(server);
        }
    }

    protected static ISorcererData data(ServerPlayer player) {
        // A player without sorcerer data fails the test at this point.
        return player.getCapability(SorcererDataHandler.INSTANCE).resolve().orElseThrow();
    }

    /** What a player was shown in chat: the local client's chat, or what another player's connection carried. */
    protected static List<String> chat(ServerPlayer player) {
        // Only the local player uses a memory connection, so its chat is read from the client. Any
        // other player's chat is read from the system chat packets its connection sent.
        if (player.connection.connection.isMemoryConnection()) {
            return Minecraft.m_91087_().gui.getChat().getMessages().stream().map(Component::getString).toList();
        }
        return player.connection.connection.getSent().stream().filter(ClientboundSystemChatPacket.class::isInstance)
                .map(packet -> ((ClientboundSystemChatPacket) packet).content().getString()).toList();
    }

    /** The open screen's button with this label. */
    protected static AbstractWidget button(String label) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // On a miss, the error lists every label on the screen.
        return screen.children().stream().filter(widget -> widget.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError(label + " in " + screen.children().stream().map(AbstractWidget::getMessage).map(Component::getString).toList()));
    }

    /** The local player's pointer moved to a point and a mouse button pressed and released there. */
    protected static void click(double x, double y, int button) {
        // The zero window handle and zero modifiers are passed through unchanged. Action 1 presses
        // the button and action 0 releases it.
        Minecraft.m_91087_().mouseHandler.onMove(0L, x, y);
        Minecraft.m_91087_().mouseHandler.onPress(0L, button, 1, 0);
        Minecraft.m_91087_().mouseHandler.onPress(0L, button, 0, 0);
    }

    /** A click at the top-left corner of the button with this label, as a player would click it. */
    protected static void click(String label) {
        AbstractWidget button = button(label);
        // One pixel in from the corner lands inside the button's bounds rather than on its edge.
        click(button.getX() + 1, button.getY() + 1, 0);
    }

    /** Dev incarnates into two fragments; Alex, a second player, eats both and becomes Dev's vessel. */
    protected ServerPlayer incarnateWithVessel() {
        // With two fragments and a 100 percent claim chance, Alex becomes the vessel after eating
        // both.
        ConfigHolder.SERVER.defaultIncarnationFragments.set(2);
        ConfigHolder.SERVER.vesselClaimChancePercent.set(100);
        data(dev).setExperience(500.0F);
        IncarnationPacketHandler.INSTANCE.sendToServer(new IncarnateC2SPacket(2));
        tick(2);
        ServerPlayer alex = StandInLauncher.join(server, "Alex");
        for (int index = 1; index <= 2; index++) {
            // The cycle is read from Dev, so the fragments match the incarnation that just took
            // place.
            eat(alex, index, IncarnationDataUtil.getIncarnationCycle(dev));
        }
        return alex;
    }

    /** The eater eats fragment index of Dev's two, of the given incarnation cycle, from its main hand. */
    protected void eat(ServerPlayer eater, int index, long cycle) {
        // Slot 0 of the main items is the first hotbar slot, which a newly joined player holds by
        // default.
        eater.getInventory().f_35974_.set(0, IncarnatedFragmentItem.createFragment(IncarnationItems.INCARNATED_FRAGMENT.get(),
                dev.getUUID(), "Dev", index, 2, 500.0F, 100.0F, cycle, null));
        eater.gameMode.useItem(eater, eater.level(), eater.getItemInHand(InteractionHand.MAIN_HAND), InteractionHand.MAIN_HAND);
        // The 40 ticks give the use time to finish before the caller continues.
        tick(40);
    }

}
