/*
 * Exposes JujutsuScreen's private selectedTab field to other code through a generated getter.
 */
package radon.sorcery_age_incarnation.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import radon.jujutsu_kaisen.client.gui.screen.JujutsuScreen;
import radon.jujutsu_kaisen.client.gui.screen.tab.JJKTab;

@Mixin(value = JujutsuScreen.class, remap = false)
public interface JujutsuScreenAccessor {
    @Accessor("selectedTab")
    JJKTab sorceryAgeIncarnation$getSelectedTab();
}
