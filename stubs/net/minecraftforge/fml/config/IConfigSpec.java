// Stand-in for Forge's IConfigSpec: a config spec that can be loaded.
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    boolean isLoaded();
}
