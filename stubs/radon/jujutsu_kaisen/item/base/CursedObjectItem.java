// Stand-in for the Jujutsu Kaisen mod's CursedObjectItem: an item holding a cursed object of a grade.
package radon.jujutsu_kaisen.item.base;

import net.minecraft.world.item.Item;
import radon.jujutsu_kaisen.capability.data.sorcerer.SorcererGrade;

public abstract class CursedObjectItem extends Item {
    protected CursedObjectItem(Properties properties) {
        super(properties);
    }

    public abstract SorcererGrade getGrade();
}
