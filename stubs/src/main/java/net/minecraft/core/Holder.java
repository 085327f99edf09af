// Stand-in for Minecraft's net.minecraft.core.Holder (only the members this mod calls).
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Set;

public interface Holder<T> {
    T value();

    /** Only registry references carry tags; a direct holder has none. */
    default boolean is(TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    /** A registered value with its tag set. */
    record Reference<T>(T value, Set<TagKey<T>> tags) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}
