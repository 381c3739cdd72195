// Stand-in for the part of Forge's loader that boots the real Mixin library: a java agent (the
// start and the tests run with -javaagent: on its jar) that boots Mixin with StandInMixinService, adds
// the Mixin configs the mod ships (the *.mixins.json beside its META-INF/mods.toml), and passes every
// class the application loads through Mixin's transformer. applyAll() makes a mixin that fails to
// apply fail the start.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class StandInMixinAgent implements ClassFileTransformer {
    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static final List<Config> CONFIGS = new ArrayList<>();
    private static IMixinTransformer transformer;

    private StandInMixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        List<String> configs = modMixinConfigs();
        configs.forEach(Mixins::addConfiguration);
        // Mixin hands the pending configs over to its transformer and forgets them; applyAll needs them later.
        CONFIGS.addAll(Mixins.getConfigs());
        for (String config : configs) {
            if (CONFIGS.stream().noneMatch(registered -> registered.getName().equals(config))) {
                FAILURES.add(new IllegalStateException("Mixin config " + config + " could not be read"));
            }
        }
        // Single player: the client's mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        instrumentation.addTransformer(new StandInMixinAgent());
    }

    /** The Mixin config files at the root of the mod, the folder or jar holding META-INF/mods.toml. */
    private static List<String> modMixinConfigs() throws IOException, URISyntaxException {
        URL toml = ClassLoader.getSystemClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            return List.of();
        }
        URI uri = toml.toURI();
        Path root = "jar".equals(uri.getScheme())
                ? FileSystems.newFileSystem(uri, Map.of()).getPath("/")
                : Path.of(uri).getParent().getParent();
        try (Stream<Path> files = Files.list(root)) {
            // Every *.mixins.json at the root is taken; Forge adds only those the jar's
            // MixinConfigs manifest entry names.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".mixins.json")).sorted().toList();
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader != ClassLoader.getSystemClassLoader() || redefined != null || className == null
                || className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/")) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            return transformed == bytes ? null : transformed;
        } catch (Throwable t) {
            // The JVM would drop this and load the class unmixed; it is kept for applyAll instead.
            FAILURES.add(t);
            System.err.println("[ERROR] [mixin]: " + name + " could not be transformed: " + t);
            return null;
        }
    }

    /**
     * Loads every class the mod's mixins target, so each mixin is applied now, and throws when
     * the agent is missing or any class could not be transformed.
     */
    public static void applyAll() {
        if (transformer == null) {
            throw new IllegalStateException("The Mixin agent is not attached: start the JVM with -javaagent: on the mixin-agent jar");
        }
        for (Config config : CONFIGS) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    // Loading each target now applies its mixins up front; under Forge a mixin
                    // applies when its target first loads.
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    FAILURES.add(e);
                }
            }
        }
        if (!FAILURES.isEmpty()) {
            Throwable cause = FAILURES.get(0);
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            IllegalStateException failure = new IllegalStateException("Mixins failed to apply: " + cause.getMessage());
            FAILURES.forEach(failure::addSuppressed);
            throw failure;
        }
    }
}
