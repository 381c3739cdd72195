// Stand-in for Forge's ModConfig: one registered config spec and its side.
package net.minecraftforge.fml.config;

public record ModConfig(ModConfig.Type getType, IConfigSpec<?> getSpec) {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
