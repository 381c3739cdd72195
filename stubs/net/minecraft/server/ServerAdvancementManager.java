// Stand-in for Minecraft's ServerAdvancementManager: the advancements loaded from
// data/NAMESPACE/advancements/**.json of each data root, each with the criteria its "criteria" object names.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    public ServerAdvancementManager(List<Path> dataRoots) {
        dataRoots.forEach(this::load);
    }

    private void load(Path dataRoot) {
        try (Stream<Path> files = Files.walk(dataRoot)) {
            for (Path file : files.filter(file -> file.toString().endsWith(".json")).toList()) {
                Path relative = dataRoot.relativize(file);
                if (relative.getNameCount() > 2 && relative.getName(1).toString().equals("advancements")) {
                    String path = relative.subpath(2, relative.getNameCount()).toString().replace(file.getFileSystem().getSeparator(), "/");
                    ResourceLocation id = new ResourceLocation(relative.getName(0).toString(), path.substring(0, path.length() - ".json".length()));
                    JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    // Only the criteria names are read; Minecraft also parses the display, parent,
                    // rewards and requirements.
                    advancements.put(id, new Advancement(id, List.copyOf(json.getAsJsonObject("criteria").keySet())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public java.util.Collection<Advancement> getAllAdvancements() {
        return advancements.values();
    }

    /** getAllAdvancements */
    public java.util.Collection<Advancement> m_136028_() {
        return getAllAdvancements();
    }

    public Advancement getAdvancement(ResourceLocation id) {
        return advancements.get(id);
    }
}
