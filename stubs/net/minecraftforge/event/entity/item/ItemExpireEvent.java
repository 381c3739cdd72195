// Stand-in for Forge's ItemExpireEvent: an item entity reaching the end of its life; canceling it
// gives the item the extra life set here instead of removing it.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class ItemExpireEvent extends EntityEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity entity, int extraLife) {
        super(entity);
        this.extraLife = extraLife;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public ItemEntity getEntity() {
        return (ItemEntity) super.getEntity();
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void setExtraLife(int extraLife) {
        this.extraLife = extraLife;
    }
}
