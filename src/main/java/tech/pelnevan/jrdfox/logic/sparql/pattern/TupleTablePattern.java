package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager3;

/**
 * An atom of the form {@code T(t1, ..., tn)} i.e. a query over the given tuple table.
 */
public class TupleTablePattern extends QueryPattern {

    /**
     * The tuple table to query
     */
    protected final TupleTableName m_tupleTableName;
    /**
     * The arguments of the tuple table
     */
    protected final ImmutableArrayList<Term> m_arguments;
    /**
     * The term after EXPLICIT, or null when the pattern has none
     */
    protected final Term m_mask;

    private static final long serialVersionUID = -6028996007999012007L;

    /**
     * Constructor.
     * 
     * @param tupleTableName the name of the tuple table being queried
     * @param arguments the arguments of the atom
     * @param mask the term after EXPLICIT, or null
     */
    protected TupleTablePattern(TupleTableName tupleTableName, List<Term> arguments, Term mask) {
        // The arguments are held as an ImmutableArrayList, which lets toString index m_elements
        // directly. The constructor is protected, so instances normally come from create and are
        // interned.
        m_tupleTableName = tupleTableName;
        m_arguments = ImmutableArrayList.create(arguments, Term.EMPTY_ARRAY);
        m_mask = mask;
    }

    /**
     * @return the tuple table being queried
     */
    public TupleTableName getTupleTableName() {
        return m_tupleTableName;
    }

    /**
     * @return the list of arguments of the atom
     */
    public List<Term> getArguments() {
        return m_arguments;
    }

    /**
     * @return the term after EXPLICIT, or null when the pattern has none
     */
    public Term getMask() {
        return m_mask;
    }

    @Override
    public <E> E accept(LogicVisitor<E> logicVisitor) {
        return logicVisitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes, Consumer<String> consumer) {
        consumer.accept("TT ");
        m_tupleTableName.toString(prefixes, consumer);
        consumer.accept(" {");
        // An empty argument list prints "TT name { }". Each argument is preceded by one space, so
        // a table with arguments a and b prints "TT name { a b }".
        for (int i = 0; i < m_arguments.m_elements.length; ++i) {
            consumer.accept(" ");
            m_arguments.m_elements[i].toString(prefixes, consumer);
        }
        if (m_mask != null) {
            consumer.accept(" EXPLICIT ");
            m_mask.toString(prefixes, consumer);
        }
        consumer.accept(" }");
    }

    /**
     * @param tupleTableName the name of the tuple table being queried
     * @param arguments the arguments of the atom
     * @return a table pattern. Canonical object will also be returned.
     */
    public static TupleTablePattern create(TupleTableName tupleTableName, List<Term> arguments) {
        // Equal table name and arguments yield the one canonical instance held by the interning
        // manager.
        return s_interningManager.intern(tupleTableName, arguments, null);
    }

    /**
     * @param tupleTableName the name of the tuple table being queried
     * @param arguments the arguments of the atom
     * @param mask the term after EXPLICIT, or null
     * @return a table pattern. Canonical object will also be returned.
     */
    public static TupleTablePattern create(TupleTableName tupleTableName, List<Term> arguments, Term mask) {
        return s_interningManager.intern(tupleTableName, arguments, mask);
    }

    /**
     * @param tupleTableName the name of the tuple table being queried
     * @param arguments the arguments of the atom
     * @return a table pattern. Canonical object will also be returned.
     */
    public static TupleTablePattern create(TupleTableName tupleTableName, Term[] arguments) {
        // The array is wrapped with Arrays.asList and interned exactly as the List overload would
        // be, so both overloads return the same instance for equal input.
        return s_interningManager.intern(tupleTableName, Arrays.asList(arguments), null);
    }

    /** The interning manager. */
    protected static InterningManager3<TupleTablePattern, TupleTableName, List<Term>, Term> s_interningManager = new InterningManager3<TupleTablePattern, TupleTableName, List<Term>, Term>() {

        @Override
        protected int getHashCode(TupleTableName tupleTableName, List<Term> arguments, Term mask) {
            // This hash combines the table name, the arguments and the mask, the same parts that
            // equal compares. Keep the two consistent or interning will miss existing instances.
            return hashCode(hashCode(tupleTableName.hashCode(), arguments), Objects.hashCode(mask));
        }

        @Override
        protected boolean equal(TupleTablePattern queryPattern, TupleTableName tupleTableName, List<Term> arguments, Term mask) {
            return queryPattern.m_tupleTableName.equals(tupleTableName) && flatEquals(queryPattern.m_arguments, arguments) && Objects.equals(queryPattern.m_mask, mask);
        }

        @Override
        protected TupleTablePattern newObject(TupleTableName tupleTableName, List<Term> arguments, Term mask) {
            return new TupleTablePattern(tupleTableName, arguments, mask);
        }

    };

    /**
     * Java serialization calls readResolve and returns its result in place of the freshly read
     * object. This keeps deserialized patterns canonical.
     */
    protected Object readResolve() {
        return s_interningManager.intern(m_tupleTableName, m_arguments, m_mask);
    }

}
