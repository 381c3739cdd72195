/*
 * Plain item with no behaviour beyond what Item gives from its properties.
 */
package radon.sorcery_age_incarnation.item;

import net.minecraft.world.item.Item;

public class TestFragmentItem extends Item {
    public TestFragmentItem(Properties properties) {
        super(properties);
    }
}
