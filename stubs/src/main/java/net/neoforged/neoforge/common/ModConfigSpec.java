// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (only members this mod calls).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A built set of config values. Each value holds its default and its current value in memory;
 * nothing is read from or written to a file.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** The stand-in's helper for a fresh world: sets every value back to its default. */
    public void resetToDefaults() {
        for (ConfigValue<?> value : values) {
            value.reset();
        }
    }

    /** Defines values under the current path; push/pop open and close a group. */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;

        /** The comment belongs to the next value defined. */
        public Builder comment(String... lines) {
            this.pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            // Drops any pending comment, unlike NeoForge, where a comment given before push() is
            // kept as the group's own comment.
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), Objects.requireNonNull(defaultValue)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            checkRange(name, defaultValue, min, max);
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            checkRange(name, defaultValue, min, max);
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        /** A list that may be empty; set() keeps only the elements the validator accepts. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return add(new ListValue<T>(path(name), List.copyOf(defaultValue), elementValidator));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("push() without a matching pop(): " + currentPath);
            }
            Set<String> seen = new HashSet<>();
            for (ConfigValue<?> value : values) {
                if (!seen.add(value.path)) {
                    throw new IllegalStateException("Config value defined twice: " + value.path);
                }
            }
            return new ModConfigSpec(values);
        }

        private String path(String name) {
            List<String> parts = new ArrayList<>(currentPath);
            parts.add(name);
            return String.join(".", parts);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }

        private static void checkRange(String name, double defaultValue, double min, double max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default of " + name + " (" + defaultValue
                        + ") is outside [" + min + ", " + max + "]");
            }
        }
    }

    /** One value: its path ("group.name"), its default and its current value. */
    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        String comment;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Gives the default at once, with no load step; in NeoForge get() throws until the config
         * has been loaded.
         */
        public T get() {
            return value;
        }

        /** Changes the current value; ranged values are clamped to their range. */
        public void set(T value) {
            // This stub clamps ranged values and filters lists when set() is called; NeoForge's
            // set() stores the value as given, without clamping or filtering.
            this.value = correct(Objects.requireNonNull(value));
        }

        public T getDefault() {
            return defaultValue;
        }

        T correct(T value) {
            return value;
        }

        void reset() {
            this.value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Integer value) {
            return Math.clamp(value, min, max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Double value) {
            return Math.clamp(value, min, max);
        }
    }

    private static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            super(path, defaultValue);
            this.elementValidator = elementValidator;
        }

        @Override
        List<? extends T> correct(List<? extends T> value) {
            List<T> kept = new ArrayList<>();
            for (T element : value) {
                if (elementValidator.test(element)) {
                    kept.add(element);
                }
            }
            return List.copyOf(kept);
        }
    }
}
