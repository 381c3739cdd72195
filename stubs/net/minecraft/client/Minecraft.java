// Stand-in for Minecraft's client: its player, level, open screen and HUD while it is in a world
// with its integrated server, and a client thread's task queue run at each tick, its player ticked after.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraft.client.gui.screens.Screen;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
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
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private MinecraftServer singleplayerServer;
    private Entity cameraEntity;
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

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.connection;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity;
    }

    /**
     * What the server's position, dimension, inventory, player list and entity packets would bring:
     * the client's player and level follow the integrated server's copy of the local player, the
     * player list holds every player online, and the level the other players in its dimension.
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
        Map<UUID, PlayerInfo> infos = f_91074_.connection.getPlayerInfoMap();
        infos.keySet().retainAll(singleplayerServer.getPlayerList().getPlayers().stream().map(Entity::getUUID).toList());
        f_91073_.getEntities().stream().filter(entity -> entity instanceof RemotePlayer && source.level().getPlayerByUUID(entity.getUUID()) == null)
                .forEach(f_91073_::removeEntity);
        for (ServerPlayer other : singleplayerServer.getPlayerList().getPlayers()) {
            infos.computeIfAbsent(other.getUUID(), uuid -> new PlayerInfo(other.getGameProfile()));
            if (other != source && other.level() == source.level()) {
                Player remote = f_91073_.getPlayerByUUID(other.getUUID());
                if (remote == null) {
                    remote = new RemotePlayer(f_91073_, other.getGameProfile());
                    f_91073_.addFreshEntity(remote);
                }
                remote.setPos(other.getX(), other.getY(), other.getZ());
            }
        }
        Entity camera = source.getCamera() == source ? null : f_91073_.getPlayerByUUID(source.getCamera().getUUID());
        cameraEntity = camera == null ? f_91074_ : camera;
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

    /** One client tick: the queued tasks and the client's player, then Forge's client tick events. */
    public void tick() {
        syncLocalPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (f_91074_ != null) {
            f_91074_.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
