// Stand-in for Brigadier (not served here): a literal or single-word argument node of the command tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ArgumentBuilder<S> {

    private final String name;
    private final boolean argument;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, boolean argument) {
        this.name = name;
        this.argument = argument;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /** The child that takes this word: the literal of that name first, else a word argument. */
    public ArgumentBuilder<S> getChild(String word) {
        return children.stream().filter(child -> !child.argument && child.name.equals(word)).findFirst()
                .orElse(children.stream().filter(child -> child.argument).findFirst().orElse(null));
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public boolean isArgument() {
        return argument;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }
}
