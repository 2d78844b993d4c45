package tech.pelnevan.jrdfox.logic;

import java.io.Serializable;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 *  Represents a variable in a logical expression.
 */
public class Variable
    extends Term
    implements Serializable {

    private static final long serialVersionUID = 519850891163499708L;

    /**
     *  A constant representing an empty array of variables.
     */
    public   static final Variable[] NO_VARIABLES=new Variable[0];

    /**
     *  The name of this variable. Corresponds to what comes after the question mark (<code>?</code>) character; for example,
     *  for <code>{@literal ?}x</code> the result of <code>getName()</code> is <code>x</code>.
     */
    protected final String m_name;

    /**
     *  Constructs a variable with the given name. This constructor is protected and can be called only 
     *  by implementing subclasses that are in the same package. An implementation can use
     *  {@link #getName()} to retrieve the name of the variable.
     * 
     *  @param name The name of the variable; this string shall be <i>interned</i>, meaning that
     *         <code>e1.name().equals(e2.name())</code> implies <code>e1.name().intern()==e2.name().intern()</code>.
     */
    protected Variable(String name) {
        m_name=name;
    }

    /**
     *  Returns the name of this variable. Corresponds to what comes after the question mark (?) character; for example,
     *  for <code>{@literal ?}x</code> the result of <code>getName()</code> is <code>x</code>.
     * 
     *  @return The name of this variable.
     */
    public String getName() {
        return m_name;
    }

    /**
     *  Invokes the <code>visit</code> method on the <code>visitor</code> object by passing this object as a parameter. 
     *  In other words, this method implements the double dispatch design pattern.
     * 
     *  @param <E> The result type of the visitor.
     *  @param visitor The visitor object to accept.
     *  @return The result of invoking the <code>visit</code> method on the <code>visitor</code> object when passing
     *          this object as a parameter.
     */
    public <E> E accept(LogicVisitor<E> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void toString(Prefixes prefixes,
                         Consumer<String> out,
                         LogicFormat logicFormat) {
        // Variables print in query syntax, e.g. the name x gives ?x.
        out.accept("?");
        out.accept(getName());
    }

    /**
     *  The interning manager ensuring that each variable is represented by a single object in memory.
     */
    protected static final InterningManager1<Variable,String> s_interningManager=
        new InterningManager1<Variable,String>() {

        @Override
        protected boolean equal(Variable object,
                                String key) {
            // Names are compared with String.equals, so equal names find the same Variable even
            // when the strings are distinct objects.
            return object.m_name.equals(key);
        }
        
        @Override
        protected int getHashCode(String key) {
            return key.hashCode();
        }

        @Override       
        protected Variable newObject(String key) {
            return new Variable(key);
        }
        
    };

    /**
     *  @return The singular {@link Variable} instance representing this variable.
     */
    protected Object readResolve() {
        // Deserialization would otherwise yield a second object for the same name. Resolving
        // through the interning manager keeps one instance per name.
        return s_interningManager.intern(m_name);
    }

    /**
     *  @param name  The name of the variable; this string shall be <i>interned</i>, meaning that
     *               <code>e1.name().equals(e2.name())</code> implies <code>e1.name().intern()==e2.name().intern()</code>.
     *  @return The singular {@link Variable} instance representing the variable with the given name.
     */
    public static Variable create(String name) {
        // This returns the variable already interned under this name if there is one, and
        // otherwise a new one. Variables from create can therefore be compared with ==.
        return s_interningManager.intern(name);
    }
    
}
