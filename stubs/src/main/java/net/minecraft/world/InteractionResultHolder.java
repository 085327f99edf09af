// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder (only the members this mod calls).
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }

    public static <T> InteractionResultHolder<T> success(T o) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, o); }
    public static <T> InteractionResultHolder<T> consume(T o) { return new InteractionResultHolder<>(InteractionResult.CONSUME, o); }
    public static <T> InteractionResultHolder<T> pass(T o) { return new InteractionResultHolder<>(InteractionResult.PASS, o); }
    public static <T> InteractionResultHolder<T> fail(T o) { return new InteractionResultHolder<>(InteractionResult.FAIL, o); }
}
