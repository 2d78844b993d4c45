/*
 * Models OPTIONAL applied to one group graph pattern, interned in the same single-argument way as
 * MinusPattern. create hands the argument to a shared manager whose hooks hash and compare by that
 * argument alone and construct new instances. toString writes OPTIONAL and then the argument's
 * text, and readResolve routes deserialized copies through the same manager.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents <code>OPTIONAL PATTERN</code>.
 *
 */
public class OptionalPattern extends QueryPattern {

    private static final long serialVersionUID = -3165284770330428613L;

    protected final GroupGraphPattern m_argument;

    protected OptionalPattern(GroupGraphPattern argument) {
	m_argument=argument;
    }

    /**
     * @return The optional graph pattern.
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
	stringConsumer.accept("OPTIONAL ");
	// Braces come from the argument itself, so an OptionalPattern over an empty ConjunctionPattern
	// prints as OPTIONAL { }.
	m_argument.toString(prefixes,stringConsumer);
    }

    // Interning
    protected static InterningManager1<OptionalPattern,GroupGraphPattern> s_interningManager=
	    new InterningManager1<OptionalPattern,GroupGraphPattern>() {

		@Override
		protected int getHashCode(GroupGraphPattern argument) {
		    return argument.hashCode();
		}

		@Override
		protected boolean equal(OptionalPattern optionalPattern,
			GroupGraphPattern argument) {
		    return optionalPattern.m_argument.equals(argument);
		}

		@Override
		protected OptionalPattern newObject(GroupGraphPattern argument) {
		    return new OptionalPattern(argument);
		}
	    };

    public static OptionalPattern create(GroupGraphPattern argument) {
	return s_interningManager.intern(argument);
    }

    protected Object readResolve() {
	return s_interningManager.intern(m_argument);
    }

}
