package tech.pelnevan.jrdfox.client;

import java.io.Serializable;

/**
 * Represents an immutable pair of two values.
 *
 * @param <Type1> the type of the first element of the pair.
 * @param <Type2> the type of the second element of the pair.
 */
public interface Pair<Type1,Type2> extends Serializable {

  /**
   * Returns the first element of the pair.
   * 
   * @return the first element of the pair.
   */
  public Type1 getFirst();
  
  /**
   * Returns the second element of the pair.
   * 
   * @return the second element of the pair.
   */
  public Type2 getSecond();
  
  /**
   * These are redeclared so that implementations are expected to compare and hash by the two
   * elements.
   */
  @Override
  boolean equals(Object other);
  
  @Override
  int hashCode();
  
}
