// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The natives of <code>local.LocalCursor</code>, which <code>stubs/native/standin.c</code> forwards
 * here (each method has the native's name and parameters). The helper buffer and multiplicities end
 * handles are those {@link QueryNatives#nCreateCursor} gave (0), and are not needed.
 */
public final class CursorNatives {

	private CursorNatives() {
	}

	protected static CursorState cursor(long cursorPtr) throws JRDFoxException {
		return Handles.get(cursorPtr, CursorState.class);
	}

	public static void nClose(long cursorPtr, long helperBufferPtr) {
		Handles.remove(cursorPtr, CursorState.class);
	}

	public static int nOpen(long cursorPtr, long[] multiplicities, long[] resourceIDs, long helperBufferPtr, long multiplicitiesEndPtr) throws JRDFoxException {
		CursorState cursor = cursor(cursorPtr);
		cursor.open();
		return cursor.fetch(multiplicities, resourceIDs);
	}

	public static boolean nCanAdvance(long cursorPtr) throws JRDFoxException {
		return cursor(cursorPtr).hasMoreAnswers();
	}

	public static int nAdvance(long cursorPtr, long[] multiplicities, long[] resourceIDs, long helperBufferPtr, long multiplicitiesEndPtr) throws JRDFoxException {
		return cursor(cursorPtr).fetch(multiplicities, resourceIDs);
	}

	public static void nStop(long cursorPtr) throws JRDFoxException {
		cursor(cursorPtr).stop();
	}

}
