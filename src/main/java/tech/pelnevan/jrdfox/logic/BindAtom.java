package tech.pelnevan.jrdfox.logic;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.InterningManager2;
import tech.pelnevan.jrdfox.util.LogicWalker;

/**
 * An atom BIND(<i>F</i> AS <i>X</i>) binding a variable <i>X</i> to a built-in expression <i>F</i>.
 * Multiple <code>BindAtom</code> objects with the same value of <i>F</i> and <i>X</i> are identical, so
 * objects of this class should be compared using <code>==</code>. If you serialize an object and then
 * read it back, then you will get the same, <code>==</code>-identical object.
 */
public class BindAtom extends BodyFormula {

    private static final long serialVersionUID = 3289240315437547292L;

    protected final BuiltinExpression m_builtinExpression;
    protected final Variable m_boundVariable;

    protected BindAtom(
            BuiltinExpression builtinExpression,
            Variable boundVariable) {
        // The expression's variables come first and the bound variable last, so the arguments
        // always number at least one.
        super(getArguments(builtinExpression, boundVariable));
        m_builtinExpression = builtinExpression;
        m_boundVariable = boundVariable;
    }

    /**
     * @return the <i>F</i> in <code>BIND(<i>F</i> AS <i>X</i>)</code>.
     */
    public BuiltinExpression getBuiltinExpression() {
        return m_builtinExpression;
    }

    /**
     * @return the <i>X</i> in <code>BIND(<i>F</i> AS <i>X</i>)</code>.
     */
    public Variable getBoundVariable() {
        return m_boundVariable;
    }

    @Override
    public BindAtom simplify() {
        return this;
    }

    @Override
    public <E> E accept(
            LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(
            Prefixes prefixes,
            Consumer<String> consumer,
            LogicFormat logicFormat) {
        consumer.accept("BIND(");
        m_builtinExpression.toString(prefixes, consumer, logicFormat);
        consumer.accept(" AS ");
        m_boundVariable.toString(prefixes, consumer, logicFormat);
        consumer.accept(")");
    }

    protected Object readResolve() {
        // Deserialization yields a fresh copy; replacing it with the interned instance keeps ==
        // comparison valid across serialization.
        return s_interningManager.intern(m_builtinExpression, m_boundVariable);
    }

    /**
     * If an object is already in the {@link InterningManager2}, return the same, <code>==</code>-identical object;
     * otherwise, create a new object, add it to the {@link InterningManager2}, and return that object.
     *
     * @param builtinExpression the <i>F</i> in <code>BIND(<i>F</i> AS <i>X</i>)</code>.
     * @param boundVariable the <i>X</i> in <code>BIND(<i>F</i> AS <i>X</i>)</code>.
     * @return the interned object.
     */
    public static BindAtom create(
            BuiltinExpression builtinExpression,
            Variable boundVariable) {
        // Lookup compares the expression and variable by identity, so both must already be
        // interned for equal atoms to be shared.
        return s_interningManager.intern(builtinExpression, boundVariable);
    }

    /**
     * Collects the variables of an expression once each, in first-seen order, because the set is a
     * LinkedHashSet.
     */
    protected static class BuiltinExpressionVariableCollector extends LogicWalker<Void> {

        public Set<Variable> m_variables = new LinkedHashSet<>();

        @Override
        public Void visit(Variable variable) {
            m_variables.add(variable);
            return null;
        }

    }

    // The arguments are the variables of the expression followed by the bound variable.
    protected static Term[] getArguments(
            BuiltinExpression builtinExpression,
            Variable boundVariable) {
        // For BIND(?x + ?y + ?x AS ?z) this gives [?x, ?y, ?z]: repeated variables appear once.
        BuiltinExpressionVariableCollector collector = new BuiltinExpressionVariableCollector();
        builtinExpression.accept(collector);
        Term[] arguments = new Term[collector.m_variables.size() + 1];
        // The array has one spare slot, so toArray fills it in place and leaves the last slot for
        // the bound variable.
        collector.m_variables.toArray(arguments);
        arguments[arguments.length - 1] = boundVariable;
        return arguments;
    }

    protected static final InterningManager2<BindAtom,BuiltinExpression,Variable> s_interningManager = new InterningManager2<BindAtom,BuiltinExpression,Variable>() {

        @Override
        protected boolean equal(
                BindAtom value,
                BuiltinExpression builtinExpression,
                Variable boundVariable) {
            // Identity comparison is enough because expressions and variables are themselves
            // interned.
            return 
                value.m_builtinExpression == builtinExpression &&
                value.m_boundVariable == boundVariable;
        }

        @Override
        protected int getHashCode(
                BuiltinExpression builtinExpression,
                Variable boundVariable) {
            // The bound variable's hash is mixed in with factor 31, so atoms that differ only in
            // that variable usually land in different buckets.
            return builtinExpression.hashCode() * 31 + boundVariable.hashCode();
        }

        @Override
        protected BindAtom newObject(
                BuiltinExpression builtinExpression,
                Variable boundVariable) {
            return new BindAtom(builtinExpression, boundVariable);
        }

    };

}
