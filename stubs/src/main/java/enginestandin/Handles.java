// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.HashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The registry of the <code>long</code> handles that stand for the engine's objects (servers, connections,
 * cursors). Handles count up from 1, so 0 is never valid.
 */
public final class Handles {

	protected static final Map<Long, Object> s_objects = new HashMap<>();
	protected static long s_nextHandle = 1;

	private Handles() {
	}

	/**
	 * @param object the object to hand out.
	 * @return a new handle for it.
	 */
	public static synchronized long add(Object object) {
		long handle = s_nextHandle++;
		s_objects.put(handle, object);
		return handle;
	}

	/**
	 * @param handle a handle.
	 * @param type the class that the object of the handle must have.
	 * @return the object of the handle.
	 * @throws JRDFoxException if the handle is not in use, or not for an object of the type.
	 */
	public static synchronized <T> T get(long handle, Class<T> type) throws JRDFoxException {
		Object object = s_objects.get(handle);
		if (!type.isInstance(object))
			throw new JRDFoxException("The handle " + handle + " is not that of an open " + type.getSimpleName() + ".");
		return type.cast(object);
	}

	/**
	 * Ends the handle; a handle not in use, or not for an object of the type, is left as it is.
	 * 
	 * @param handle a handle.
	 * @param type the class that the object of the handle must have.
	 * @return the object the handle stood for, or <code>null</code> when nothing was removed.
	 */
	public static synchronized <T> T remove(long handle, Class<T> type) {
		Object object = s_objects.get(handle);
		if (!type.isInstance(object))
			return null;
		s_objects.remove(handle);
		return type.cast(object);
	}

}
