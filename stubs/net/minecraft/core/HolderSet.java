// Stand-in for Minecraft's HolderSet: registry holders, such as the structures a structure lookup asks for.
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    /** contains */
    default boolean m_203333_(Holder<T> holder) {
        return contains(holder);
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return list::contains;
    }
}
