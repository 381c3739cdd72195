// Stand-in for Minecraft's BlockPlaceContext: a block being placed by a player.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public class BlockPlaceContext {
    private final Player player;

    public BlockPlaceContext(Player player) {
        this.player = player;
    }

    /** getHorizontalDirection: the way the placing player faces. */
    public Direction m_8125_() {
        // A null player throws here, while Minecraft gives north.
        return Direction.fromYRot(player.getYRot());
    }
}
