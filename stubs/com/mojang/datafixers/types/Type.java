// Stand-in for DataFixerUpper's Type: the data-fixer type a block entity type may carry (none here).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
