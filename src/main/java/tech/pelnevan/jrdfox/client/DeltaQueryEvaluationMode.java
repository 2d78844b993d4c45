/*
 * Two values, SNAPSHOT and DELTA, for choosing how a delta query is evaluated.
 */
package tech.pelnevan.jrdfox.client;

public enum DeltaQueryEvaluationMode {

    SNAPSHOT,
    DELTA;
    
}
