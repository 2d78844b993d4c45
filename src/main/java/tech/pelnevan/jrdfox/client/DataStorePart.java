package tech.pelnevan.jrdfox.client;

/**
 * This class encapsulates static fields that are used to specify different parts of a DataStore.
 */
public class DataStorePart {

    /**
     * Data store properties.
     */
    static public final int DATA_STORE_PROPERTIES =  0x01;
    /**
     * Prefixes flag. The constants are distinct single bits, so they combine with bitwise OR for
     * DataStoreConnection.clear; for example, FACTS | RULES is 0x44.
     */
    static public final int PREFIXES =               0x02;
    /**
     * Facts (either explicit or implicit).
     */
    static public final int FACTS =                  0x04;
    /**
     * Commit procedure.
     */
    static public final int COMMIT_PROCEDURE =       0x08;
    /**
     * All delta queries in the data store.
     */
    static public final int DELTA_QUERIES =          0x10;
    /**
     * Axioms
     */
    static public final int AXIOMS =                 0x20;
    /**
     * Rules.
     */
    static public final int RULES =                  0x40;
    
}
