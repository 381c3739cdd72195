// Stand-in for Minecraft's PlayerInfo: a player in the client's player list, with its skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** getProfile */
    public GameProfile m_105312_() {
        return getProfile();
    }

    /** The skin the profile's textures name, or the default skin for the player's id. */
    public ResourceLocation getSkinLocation() {
        // Unlike Minecraft, nothing is downloaded; the name hashes the property value.
        return profile.getProperties().get("textures").stream().findFirst()
                .map(textures -> new ResourceLocation("skins/" + Integer.toHexString(textures.getValue().hashCode())))
                .orElseGet(() -> DefaultPlayerSkin.getDefaultSkin(profile.getId()));
    }

    /** getSkinLocation */
    public ResourceLocation m_105337_() {
        return getSkinLocation();
    }
}
