/*
 * Represents a query or rule variable as an interned term, written with a leading question mark.
 * As for other interned logic objects, create passes the name, a hash built from it and s_creator
 * to the interning manager. interningEquals matches on exact class and name, and readResolve
 * re-interns deserialized copies.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager;

public class Variable
      extends Term {

   private static final long serialVersionUID = 3939431735098813630L;
   protected final String m_name;

   protected static final int s_classHashCodeTimes31 = 31 * Literal.class.hashCode();
   protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

      @Override
      public InterningManager.InternedObject create(Object name) {
         return new Variable((String) name);
      }
   };

   public static final Variable[] EMPTY_ARRAY = new Variable[] {};

   protected Variable(String name) {
      m_name = name;
   }

   public String getName() {
      return m_name;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      // The name is stored without the "?", so a variable named x prints as ?x.
      builder.accept("?");
      builder.accept(getName());
   }

   public static Variable create(String name) {
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, name), Variable.class, s_creator, name);
   }

   @Override
   protected boolean interningEquals(Class<?> objectClass, Object name) {
      return objectClass == Variable.class && m_name.equals(name);
   }

   protected Object readResolve() {
      return create(m_name);
   }

}
