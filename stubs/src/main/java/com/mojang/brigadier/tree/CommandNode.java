// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode (only the members this mod's stand-ins call).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** A child with a name already present merges into it (its children are added; a new command wins). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        // A node with a command replaces the old one, requirement included; Brigadier keeps the
        // old node and only sets its command.
        if (old == null || node.getCommand() != null) {
            children.put(node.getName(), node);
            if (old != null) for (CommandNode<S> c : old.getChildren()) if (node.getChild(c.getName()) == null) node.addChild(c);
        } else {
            for (CommandNode<S> c : node.getChildren()) old.addChild(c);
        }
    }
}
