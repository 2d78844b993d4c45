/*
 * Kinds of delta query answer that DeltaQueryAnswerInfo records.
 */
package tech.pelnevan.jrdfox.client;

public enum DeltaQueryAnswerType {

    SNAPSHOT,
    DELETION,
    ADDITION;

}
