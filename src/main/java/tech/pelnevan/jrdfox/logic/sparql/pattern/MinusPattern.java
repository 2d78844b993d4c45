/*
 * Models MINUS applied to one group graph pattern, obtained via create, which interns by that
 * argument using its hashCode and equals. toString writes MINUS followed by the argument's own
 * text, and readResolve maps deserialized objects back through the same manager.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents <code>MINUS PATTERN</code>.
 *
 */
public class MinusPattern extends QueryPattern {

    private static final long serialVersionUID = -6909813614354126873L;

    protected final GroupGraphPattern m_argument;

    /**
     * Protected so instances come from create and its interning.
     */
    protected MinusPattern(GroupGraphPattern argument) {
	m_argument=argument;
    }

    /**
     * @return The graph pattern to be excluded from the query.
     */
    public GroupGraphPattern getArgument() {
	return m_argument;
    }

    @Override
    public <R> R accept(LogicVisitor<R> visitor) {
	return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,Consumer<String> stringConsumer) {
	stringConsumer.accept("MINUS ");
	// The argument supplies its own braces: for a ConjunctionPattern of A and B the output is
	// MINUS { A . B }.
	m_argument.toString(prefixes,stringConsumer);
    }

    // Interning
    protected static InterningManager1<MinusPattern,GroupGraphPattern> s_interningManager=
	    new InterningManager1<MinusPattern,GroupGraphPattern>() {

		@Override
		protected int getHashCode(GroupGraphPattern argument) {
		    return argument.hashCode();
		}

		@Override
		protected boolean equal(MinusPattern minusPattern,GroupGraphPattern argument) {
		    return minusPattern.m_argument.equals(argument);
		}

		@Override
		protected MinusPattern newObject(GroupGraphPattern argument) {
		    return new MinusPattern(argument);
		}
	    };

    public static MinusPattern create(GroupGraphPattern argument) {
	return s_interningManager.intern(argument);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_argument);
    }

}
