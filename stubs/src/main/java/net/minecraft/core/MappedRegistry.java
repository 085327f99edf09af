// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (only the members this mod calls).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Plain id -> value map (insertion order) with the reverse lookup; an optional default entry id. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key; this.defaultKey = defaultKey;
    }

    /**
     * Only a duplicate id is refused here. Minecraft also refuses a value that is already
     * registered, and any write to a frozen registry. Here, a second id for the same value
     * replaces that value's reverse lookup.
     */
    public void add(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public T get(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultKey == null ? v : byId.get(defaultKey);
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultKey == null ? id : defaultKey;
    }

    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return byId.keySet(); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
