// Stand-in for the host library's optional value: holds one value or none.
package com.atlassian.fugue;

import com.google.common.base.Function;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * This stub has no equals or hashCode, so two Options holding equal values compare as different
 * objects, unlike Fugue, whose Option compares by the value it holds.
 */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : new Option<>(value);
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null)
            throw new NoSuchElementException();
        return value;
    }

    public A getOrNull() {
        return value;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return value == null ? none() : option(f.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <B> Option<B> flatMap(Function<? super A, ? extends Option<? extends B>> f) {
        return value == null ? none() : (Option<B>) f.apply(value);
    }

    public Option<A> filter(Predicate<? super A> p) {
        return value != null && p.test(value) ? this : none();
    }

    public void foreach(Effect<? super A> effect) {
        if (value != null)
            effect.apply(value);
    }
}
