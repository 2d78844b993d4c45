/*
 * Represents an IRI as an interned Individual, held as a prefix and a rest. The public create
 * splits a full IRI string after its last '#', or after its last '/' if there is no '#'. The two
 * parts then go to the shared InterningManager. The constructor swaps each prefix for the
 * canonical copy held in s_IRIPrefixes. As a result, IRIs in one namespace point to a single
 * prefix string. Printing joins the parts again and lets the given Prefixes encode the whole IRI.
 */
package tech.pelnevan.jrdfox.logic.expression;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * Interned IRI stored as a prefix and a rest; prefix strings are shared across instances through
 * s_IRIPrefixes to save memory.
 */
public class IRI
      extends Individual {

   private static final long serialVersionUID = 2945660301348912654L;
   protected final String m_IRIPrefix;
   protected final String m_IRIRest;

   /**
    * Maps each prefix string to its canonical copy; the shown code only adds entries.
    */
   protected static ConcurrentHashMap<String, String> s_IRIPrefixes = new ConcurrentHashMap<>();
   protected static final int s_classHashCodeTimes31 = 31 * IRI.class.hashCode();
   protected static InterningManager.Creator s_creator = new InterningManager.Creator() {

      @Override
      public InterningManager.InternedObject create(Object IRIPrefix, Object IRIRest) {
         return new IRI((String) IRIPrefix, (String) IRIRest);
      }

   };

   /**
    * Static initialisers run in textual order, so these constants must stay below s_IRIPrefixes
    * and s_creator, which the constructor and create use.
    */
   public static final IRI RDF_TYPE = create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
   public static final IRI RDF_FIRST = create("http://www.w3.org/1999/02/22-rdf-syntax-ns#first");
   public static final IRI RDF_REST = create("http://www.w3.org/1999/02/22-rdf-syntax-ns#rest");
   public static final IRI RDF_NIL = create("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
   public static final IRI THING = create("http://www.w3.org/2002/07/owl#Thing");
   public static final IRI NOTHING = create("http://www.w3.org/2002/07/owl#Nothing");
   public static final IRI TOP_OBJECT_PROPERTY = create("http://www.w3.org/2002/07/owl#topObjectProperty");
   public static final IRI BOTTOM_OBJECT_PROPERTY = create("http://www.w3.org/2002/07/owl#bottomObjectProperty");
   public static final IRI TOP_DATA_PROPERTY = create("http://www.w3.org/2002/07/owl#topDataProperty");
   public static final IRI BOTTOM_DATA_PROPERTY = create("http://www.w3.org/2002/07/owl#bottomDataProperty");
   public static final IRI SAME_AS = create("http://www.w3.org/2002/07/owl#sameAs");
   public static final IRI DIFFERENT_FROM = create("http://www.w3.org/2002/07/owl#differentFrom");
   public static final IRI RDFS_LITERAL = create("http://www.w3.org/2000/01/rdf-schema#Literal");

   protected IRI(String prefix, String rest) {
      // putIfAbsent returns the existing canonical prefix when another thread or IRI registered it
      // first.
      String oldPrefix = s_IRIPrefixes.putIfAbsent(prefix, prefix);
      // A null from putIfAbsent means this prefix string was the first one stored, so it becomes
      // the canonical copy.
      m_IRIPrefix = oldPrefix == null ? prefix : oldPrefix;
      m_IRIRest = rest;
   }

   public String getIRI() {
      // The full IRI is not stored, so this concatenation runs again on each call.
      return m_IRIPrefix + m_IRIRest;
   }

   @Override
   public <E> E accept(LogicVisitor<E> visitor) {
      return visitor.visit(this);
   }

   @Override
   public void toString(Prefixes prefixes, Consumer<String> builder) {
      // This rest is printed as a bare star instead of an encoded IRI.
      if (m_IRIRest.equals("internal:argument-*"))
         builder.accept("*");
      else
         prefixes.encodeIRI(getIRI(), builder);
   }

   public static IRI create(String iri) {
      int index = iri.lastIndexOf('#');
      if (index == -1)
         index = iri.lastIndexOf('/');
      return create(iri.substring(0, index + 1), iri.substring(index + 1));
   }

   /**
    * Both the hash and interningEquals use the two parts separately. Because of this, the public
    * create must always split the same way for equal IRIs to share one instance.
    */
   protected static IRI create(String prefix, String rest) {
      return InterningManager.s_instance.intern(hashCode(s_classHashCodeTimes31, prefix, rest), IRI.class, s_creator, prefix, rest);
   }

   @Override
   protected boolean interningEquals(Class<?> objectClass, Object prefix, Object rest) {
      return objectClass == IRI.class && m_IRIPrefix.equals(prefix) && m_IRIRest.equals(rest);
   }

   protected Object readResolve() {
      // Reuses the stored split instead of splitting again; those parts already came from the same
      // splitting rule.
      return create(m_IRIPrefix, m_IRIRest);
   }

}
