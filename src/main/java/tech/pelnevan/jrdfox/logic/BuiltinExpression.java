package tech.pelnevan.jrdfox.logic;

import java.io.Serializable;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;

/**
 * A builtin expression that can appear in a filter expression or as the first argument of a bind atom.
 */
public abstract class BuiltinExpression implements Serializable {

    private static final long serialVersionUID = -3714326825222857139L;

    /**
     * An empty array of builtin expressions.
     */
    public static final BuiltinExpression[] NO_BUILTIN_EXPRESSIONS = new BuiltinExpression[0];

    public abstract <E> E accept(
            LogicVisitor<E> visitor);

    public abstract void toString(
            Prefixes prefixes,
            Consumer<String> consumer,
            LogicFormat logicFormat);

    /**
     * Pretty-print this object to a string builder using a given set of prefixes and a format.
     *
     * @param prefixes a set of prefixes to print IRIs.
     * @param builder a string builder to which the objects should be appended.
     * @param logicFormat the format of the output text.
     */
    public void toString(
            Prefixes prefixes,
            StringBuilder builder,
            LogicFormat logicFormat) {
        // All printing goes through the consumer overload, so subclasses implement only that one
        // method.
        toString(prefixes, builder::append, logicFormat);
    }

    /**
     * Pretty-print this object to a string using a given set of prefixes and a format.
     *
     * @param prefixes a set of prefixes to print IRIs.
     * @param logicFormat the format of the output text.
     * @return the pretty-printed representation of the object.
     */
    public String toString(
            Prefixes prefixes,
            LogicFormat logicFormat) {
        StringBuilder builder = new StringBuilder();
        toString(prefixes, builder, logicFormat);
        return builder.toString();
    }

    /**
     * @return the pretty-printed representation of this object using the SPARQL format and
     * the default prefixes.
     */
    @Override
    public String toString() {
        // Uses the default prefixes and SPARQL format, so the output may differ from a call that
        // passes other prefixes.
        return toString(Prefixes.s_defaultPrefixes, LogicFormat.SPARQL);
    }

}
