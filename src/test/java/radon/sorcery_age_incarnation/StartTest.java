/*
 * Checks the mod's start two ways. One test runs StandInLauncher's main in a child JVM that has
 * this JVM's class path and -javaagent flag, and judges it by its exit code, standard output and
 * standard error. The other calls StandInLauncher.startServer in this JVM and reads the Forge
 * registries.
 */
package radon.sorcery_age_incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.StandInLauncher;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import radon.sorcery_age_incarnation.block.MummyBlock;
import radon.sorcery_age_incarnation.registry.IncarnationBlockEntities;

class StartTest {
    @Test
    void startCommandBootsChatsAndStops() throws Exception {
        // The start runs with the same Mixin agent as this JVM.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:")).findFirst().orElseThrow();
        // The orElseThrow above fails the test when this JVM has no -javaagent argument to pass
        // on.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", System.getProperty("java.class.path"), StandInLauncher.class.getName()).start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error drains on its own thread while this thread reads standard output, so
        // neither pipe can fill up and stall the child.
        Thread errReader = new Thread(() -> copy(process, err));
        errReader.start();
        // Closing stdin after the one line ends the child's input.
        try (OutputStream in = process.getOutputStream()) {
            in.write("hello\n".getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // join makes sure every stderr byte is in err before the log is read.
        errReader.join();
        String log = err.toString(StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), log);
        assertTrue(out.contains("[Dev] <Dev> hello"), out);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences: a log with one warning gives 2 pieces, so 1.
        assertEquals(1, log.split("placeholder item 'jujutsu_kaisen:inverted_bell_of_the_void'", -1).length - 1, log);
        assertEquals(1, log.split("placeholder item 'jujutsu_kaisen:inkstone_of_tenjin'", -1).length - 1, log);
        assertFalse(log.contains("Exception in thread"), log);
    }

    private static void copy(Process process, ByteArrayOutputStream sink) {
        try {
            process.getErrorStream().transferTo(sink);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void bootRegistersTheModsEntries() throws Exception {
        StandInLauncher.startServer();

        ResourceLocation mummy = new ResourceLocation("sorcery_age_incarnation", "mummy_block");
        assertTrue(ForgeRegistries.BLOCKS.getValue(mummy) instanceof MummyBlock);
        assertEquals(IncarnationBlockEntities.MUMMY_BLOCK_ENTITY.get(), ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(mummy));
        // These are the two items that the first test expects exactly one placeholder warning for.
        assertEquals(1, ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsu_kaisen", "inverted_bell_of_the_void")).getMaxStackSize());
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsu_kaisen", "inkstone_of_tenjin")));
    }
}
