// Stand-in for Minecraft's StructureTemplateManager: templates read from data/NAMESPACE/structures/PATH.nbt
// on the class path, each loaded once.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads only from the class path, not data packs; a read error is thrown, where Minecraft logs it
 * and returns empty.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return templates.computeIfAbsent(id, key -> {
            String path = "data/" + key.getNamespace() + "/structures/" + key.getPath() + ".nbt";
            try (InputStream input = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
                if (input == null) {
                    return Optional.empty();
                }
                StructureTemplate template = new StructureTemplate();
                template.load(NbtIo.readCompressed(input));
                return Optional.of(template);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** get */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return get(id);
    }
}
