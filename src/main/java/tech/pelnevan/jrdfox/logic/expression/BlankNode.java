/*
 * Represents a blank node as an interned Individual, keyed only by its id string. create mixes the
 * id into a class-specific hash seed. It then passes that hash, the class, s_creator and the id to
 * the shared InterningManager. interningEquals accepts a stored candidate only when its class is
 * exactly BlankNode and its id is equal. s_creator builds a new instance through the protected
 * constructor.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * Interned blank node; printed as _: followed by the id with no escaping.
 */
public class BlankNode
      extends Individual {

   private static final long serialVersionUID = 6035921175983337506L;
   protected final String m_id;

   /**
    * Computed once at class load, this seed is combined with the id on every create call.
    */
   protected static final int s_classHashCodeTimes31 = 31 * BlankNode.class.hashCode();
   protected static final InterningManager.Creator s_creator = new InterningManager.Creator() {

      @Override
      public InterningManager.InternedObject create(Object id) {
         return new BlankNode((String) id);
      }

   };

   protected BlankNode(String id) {
      m_id = id;
   }

   public String getID() {
      return m_id;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> consumer) {
      consumer.accept("_:");
      consumer.accept(m_id);
   }

   public static BlankNode create(String id) {
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, id), BlankNode.class, s_creator, id);
   }

   @Override
   protected boolean interningEquals(Class<?> objectClass, Object id) {
      // The exact class test means a subclass object with the same id never counts as a match.
      return objectClass == BlankNode.class && m_id.equals(id);
   }

   /**
    * Re-interns on deserialisation so equal blank nodes stay identical.
    */
   protected Object readResolve() {
      return create(m_id);
   }

}
