// Stand-in for the Jujutsu Kaisen mod's HelperMethods: whether a player counts another as a friend.
package radon.jujutsu_kaisen.util;

import net.minecraft.server.level.ServerPlayer;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererData;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererDataHandler;

public class HelperMethods {
    public static boolean friendsCheck(ServerPlayer player, ServerPlayer other) {
        return player.getCapability(SorcererDataHandler.INSTANCE).resolve()
                .map(data -> data instanceof SorcererData sorcerer && sorcerer.isFriend(other.getUUID())).orElse(false);
    }
}
