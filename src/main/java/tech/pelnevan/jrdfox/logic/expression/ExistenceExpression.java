/*
 * Represents an EXISTS or NOT EXISTS test as an interned Expression, keyed by its sign and its
 * group graph pattern. create builds a hash from a class seed, a prime chosen by the sign, and the
 * pattern's own hash. It hands these to the shared InterningManager with the boxed sign and the
 * pattern. interningEquals compares the class, the sign and the pattern. s_creator unboxes the
 * sign when a new instance is needed.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.util.InterningManager;
import tech.pelnevan.jrdfox.util.Primes;

/**
 * An interned EXISTS or NOT EXISTS test over a group graph pattern.
 */
public class ExistenceExpression
      extends Expression {

   private static final long serialVersionUID = 4144111592655595842L;
   protected final boolean m_isPositive;
   protected final GroupGraphPattern m_argument;

   protected static final int s_classHashCodeTimes31 = 31 * ExistenceExpression.class.hashCode();
   protected static final InterningManager.Creator s_creator = new InterningManager.Creator() {

      @Override
      public InterningManager.InternedObject create(Object isPositive, Object argument) {
         // The Boolean cast unboxes the value that create autoboxed from its primitive parameter.
         return new ExistenceExpression((Boolean) isPositive, (GroupGraphPattern) argument);
      }

   };

   protected ExistenceExpression(boolean isPositive, GroupGraphPattern argument) {
      m_isPositive = isPositive;
      m_argument = argument;
   }

   public boolean getIsPositive() {
      return m_isPositive;
   }

   public GroupGraphPattern getArgument() {
      return m_argument;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      // For example, a negative test prints "NOT EXISTS " followed by the pattern, and a positive
      // one prints only "EXISTS " and the pattern.
      if (!m_isPositive)
         builder.accept("NOT ");
      builder.accept("EXISTS ");
      m_argument.toString(prefixes, builder);
   }

   public static ExistenceExpression create(boolean isPositive, GroupGraphPattern argument) {
      // Different small primes for true and false keep positive and negative forms of the same
      // pattern from sharing a hash.
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, Primes.SMALL_PRIMES[isPositive ? 1 : 2], argument.hashCode()), ExistenceExpression.class, s_creator, isPositive, argument);
   }

   /**
    * Pattern equality is left to GroupGraphPattern.equals, so whether two patterns share one
    * instance depends on that method.
    */
   @Override
   protected boolean interningEquals(Class<?> objectClass, Object isPositive, Object argument) {
      // Unboxing the argument assumes create passed a Boolean, which it always does.
      return objectClass == ExistenceExpression.class && m_isPositive == (Boolean) isPositive && m_argument.equals(argument);
   }

   protected Object readResolve() {
      // Rebuilding through create replaces the deserialised copy with the interned instance for
      // the same sign and pattern.
      return create(m_isPositive, m_argument);
   }

}
