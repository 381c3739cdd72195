// Stand-in for Forge's mod loader and the game's launcher. loadMod() loads the mod as FML does: its
// mixins are applied by the real Mixin library (StandInMixinAgent, which the JVM must start with), it
// finds the mod beside its META-INF/mods.toml, constructs each @Mod class there (the mod's own and the
// stand-ins of the mods it runs on) with the mod event bus, registers their @Mod.EventBusSubscriber
// classes (client ones too: the start is single-player), loads
// the common and client config specs and fires RegisterEvent for each registry. main() starts an integrated server with
// one local player and reads standard input: a line starting with '/' is that player's command, any
// other line is the player's chat; end of input logs the player out and stops the server.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class StandInLauncher {
    private static Path modRoot;

    private StandInLauncher() {
    }

    /** Loads the mod once per JVM, its mixins applied first; later calls only check the mixins again. */
    public static synchronized void loadMod() throws Exception {
        StandInMixinAgent.applyAll();
        if (modRoot != null) {
            return;
        }
        URL toml = StandInLauncher.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        URI uri = toml.toURI();
        modRoot = "jar".equals(uri.getScheme())
                ? FileSystems.newFileSystem(uri, Map.of()).getPath("/")
                : Path.of(uri).getParent().getParent();
        Bootstrap.bootStrap();
        ModList.get().add("minecraft");
        ModList.get().add("forge");

        List<Class<?>> annotated = annotatedClasses(Mod.class, Mod.EventBusSubscriber.class);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Mods are constructed in file path order here; Forge orders them by their dependencies.
        for (Class<?> type : annotated) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                ModList.get().add(mod.value());
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                constructor.newInstance();
            }
        }
        for (Class<?> type : annotated) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // The Dist list is ignored, so server-only subscribers register too, unlike Forge on a
            // client. An empty modid never counts as loaded here, where Forge uses the mod that
            // holds the class.
            if (subscriber != null && ModList.get().isLoaded(subscriber.modid())) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        loadConfigs(type -> type != ModConfig.Type.SERVER);
        // No FMLCommonSetupEvent is fired between registration and client setup, unlike Forge.
        ForgeRegistries.ALL.forEach(registry -> modBus.post(new RegisterEvent((ForgeRegistry<?>) registry)));
        // The client's own start: the stand-in host is a client with an integrated server.
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiOverlaysEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers(Minecraft.m_91087_().getEntityRenderDispatcher().getSkinMap()));
        modBus.post(new FMLClientSetupEvent());
    }

    /** Loads the registered config specs of the given types, each value at its default. */
    private static void loadConfigs(Predicate<ModConfig.Type> types) {
        ModLoadingContext.get().getConfigs().stream().filter(config -> types.test(config.getType()))
                .forEach(config -> ((ForgeConfigSpec) config.getSpec()).load());
    }

    /**
     * The classes under the mod's root (beside its mods.toml) that carry any of these annotations, as
     * FML's scan data lists them for mods that look their own annotations up.
     */
    @SafeVarargs
    public static List<Class<?>> annotatedClasses(Class<? extends Annotation>... annotations) throws IOException, ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(modRoot)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classFiles) {
            byte[] bytes = Files.readAllBytes(file);
            if (Arrays.stream(annotations).noneMatch(annotation -> indexOf(bytes, ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8)) >= 0)) {
                continue;
            }
            String name = modRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, StandInLauncher.class.getClassLoader());
            if (Arrays.stream(annotations).anyMatch(type::isAnnotationPresent)) {
                found.add(type);
            }
        }
        return found;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Loads the mod and starts a server, with its server configs loaded anew, with the overworld and each dimension the mod ships
     * under data/NAMESPACE/dimension/, the structures it ships under data/NAMESPACE/worldgen/structure/, and the
     * advancements of every data/ root on the class path (the mod's and the stand-ins').
     */
    public static MinecraftServer startServer() throws Exception {
        loadMod();
        // Defaults only; Forge reads SERVER configs from the world's serverconfig folder.
        loadConfigs(type -> type == ModConfig.Type.SERVER);
        List<ResourceKey<Level>> dimensions = new ArrayList<>(List.of(Level.OVERWORLD));
        Path data = modRoot.resolve("data");
        if (Files.isDirectory(data)) {
            try (Stream<Path> files = Files.walk(data)) {
                files.filter(file -> file.getNameCount() == data.getNameCount() + 3 && file.getParent().getFileName().toString().equals("dimension")
                                && file.toString().endsWith(".json"))
                        .sorted()
                        .forEach(file -> {
                            String name = file.getFileName().toString();
                            dimensions.add(ResourceKey.create(Registries.DIMENSION, new ResourceLocation(
                                    file.getParent().getParent().getFileName().toString(), name.substring(0, name.length() - ".json".length()))));
                        });
            }
        }
        List<Path> dataRoots = new ArrayList<>();
        for (URL root : Collections.list(StandInLauncher.class.getClassLoader().getResources("data"))) {
            dataRoots.add(Path.of(root.toURI()));
        }
        MinecraftServer server = new MinecraftServer(dimensions, dataRoots);
        registerStructures(server, data);
        // Only ServerStartedEvent is posted; Forge fires the about-to-start and starting events
        // before it.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** Registers each structure the mod ships under data/NAMESPACE/worldgen/structure/, as a data pack's are. */
    private static void registerStructures(MinecraftServer server, Path data) throws IOException {
        if (!Files.isDirectory(data)) {
            return;
        }
        Registry<Structure> structures = server.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(file -> file.toString().endsWith(".json") && file.getNameCount() > data.getNameCount() + 3
                    && data.relativize(file).subpath(1, 3).toString().replace(file.getFileSystem().getSeparator(), "/").equals("worldgen/structure")).sorted().toList();
        }
        for (Path file : files) {
            Path relative = data.relativize(file);
            String path = relative.subpath(3, relative.getNameCount()).toString().replace(file.getFileSystem().getSeparator(), "/");
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only the type field is read; the game decodes the whole structure file.
            structures.register(new ResourceLocation(relative.getName(0).toString(), path.substring(0, path.length() - ".json".length())),
                    new Structure(new ResourceLocation(json.get("type").getAsString())));
        }
    }

    /** A player joins the server in the overworld, with an offline-mode UUID made from the name. */
    public static ServerPlayer join(MinecraftServer server, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The local player joins over the integrated server's memory connection: its server player, and the client's player and level. */
    public static ServerPlayer joinLocal(MinecraftServer server, String name) {
        Minecraft minecraft = Minecraft.m_91087_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        minecraft.setSingleplayerServer(server);
        server.setSingleplayerProfile(profile);
        minecraft.f_91073_ = new ClientLevel(server.overworld().dimension());
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.connection.connection.setMemoryConnection(true);
        server.getPlayerList().placeNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.f_91074_));
        return player;
    }

    /** A player leaves; the local player's client leaves the world with it. */
    public static void leave(ServerPlayer player) {
        player.server.getPlayerList().remove(player);
        Minecraft minecraft = Minecraft.m_91087_();
        if (player.connection.connection.isMemoryConnection()) {
            minecraft.tick();
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
            minecraft.setScreen(null);
            minecraft.gui.getChat().clearMessages(false);
            minecraft.f_91074_ = null;
            minecraft.f_91073_ = null;
        }
    }

    /** One tick of the server, then of the client. */
    public static void tick(MinecraftServer server) {
        server.tickServer();
        Minecraft.m_91087_().tick();
    }

    /** A line a player types: a command when it starts with '/', else chat. */
    public static void type(ServerPlayer player, String line) {
        if (line.startsWith("/")) {
            player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else {
            player.server.getPlayerList().broadcastChatMessage(line, player);
        }
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = startServer();
        UUID local = joinLocal(server, "Dev").getUUID();
        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(Optional.of(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add(Optional.empty());
        }, "Input reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // A queued line ends the wait at once, so with steady input ticks come faster than the
            // game's fixed 20 a second.
            Optional<String> line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.isEmpty()) {
                break;
            }
            if (line != null && !line.get().isBlank()) {
                String text = line.get().strip();
                server.execute(() -> type(server.getPlayerList().getPlayer(local), text));
            }
            tick(server);
            // The death screen's only way on: Dev respawns.
            if (server.getPlayerList().getPlayer(local).isDeadOrDying()) {
                server.getPlayerList().respawn(server.getPlayerList().getPlayer(local), false);
            }
        }
        leave(server.getPlayerList().getPlayer(local));
        server.halt();
    }
}
