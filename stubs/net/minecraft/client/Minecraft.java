// Stand-in for Minecraft's client: its player, level, open screen and HUD while it is in a world
// with its integrated server, and a client thread's task queue run at each tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The GUI-scaled window size screens open at. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    public final Gui gui = new ForgeGui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    private MinecraftServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** Opens a screen, or closes the open one for null. */
    public void setScreen(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        setScreen(screen);
    }

    /**
     * What the server's position, dimension and inventory packets would bring: the client's player
     * and level follow the integrated server's copy of the local player.
     */
    private void syncLocalPlayer() {
        ServerPlayer source = f_91074_ == null || singleplayerServer == null ? null : singleplayerServer.getPlayerList().getPlayer(f_91074_.getUUID());
        if (source == null) {
            return;
        }
        if (!source.level().dimension().equals(f_91073_.dimension())) {
            f_91073_ = new ClientLevel(source.level().dimension());
            f_91074_.setLevel(f_91073_);
        }
        f_91073_.setGameTime(source.level().getGameTime());
        f_91074_.setPos(source.getX(), source.getY(), source.getZ());
        f_91074_.setYRot(source.getYRot());
        f_91074_.setXRot(source.getXRot());
        f_91074_.getInventory().f_35977_ = source.getInventory().f_35977_;
        for (int slot = 0; slot < source.getInventory().getContainerSize(); slot++) {
            f_91074_.getInventory().setItem(slot, source.getInventory().getItem(slot).copy());
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the queued tasks, then Forge's client tick events. */
    public void tick() {
        syncLocalPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
