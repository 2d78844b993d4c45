// Stand-in for the native engine library (libRDFox.so), which the project cannot have.
/**
 * Stand-in for the native engine library that the library's <code>local</code> classes call. The
 * real library is a whole engine that is not part of the project; this stand-in lets the
 * project's code run in tests and in the example. <code>stubs/native/standin.c</code> is compiled
 * into <code>libRDFox.so</code> and forwards each native method, unchanged, to the static method of
 * the same name and parameters in one of the <code>*Natives</code> classes here. Those keep the
 * engine's state in memory ({@link enginestandin.Server}, {@link enginestandin.Role},
 * {@link enginestandin.DataStore} with its {@link enginestandin.DataStoreContent},
 * {@link enginestandin.Dictionary}, {@link enginestandin.DataSource}s and
 * {@link enginestandin.Statistics}, connections and their transactions, cursors), hand out
 * <code>long</code> handles for it ({@link enginestandin.Handles}), and answer from that state. It
 * makes no licence check.
 */
package enginestandin;
