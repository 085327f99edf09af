// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType (simplified: parses one space-separated word).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
