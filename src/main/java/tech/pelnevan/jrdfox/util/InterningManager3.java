package tech.pelnevan.jrdfox.util;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 * @param <Argument1Type> Type of the first argument.
 * @param <Argument2Type> Type of the second argument.
 * @param <Argument3Type> Type of the third argument.
 */
public abstract class InterningManager3<ObjectType,Argument1Type,Argument2Type,Argument3Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @param argument2 Second argument to use.
	 * @param argument3 Third argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3) {
		// Queued references are drained under the same lock that guards the table, so removeEntry
		// never runs concurrently with a lookup.
		processQueue();
		int code=getHashCode(argument1,argument2,argument3);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// Comparing the cached hash first avoids calling equal on objects that cannot match.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// A collected object is unlinked while scanning, which keeps chains short between
				// queue drains.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1,argument2,argument3))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// getHashCode must return the same value as the created object's hashCode logic. Otherwise
		// later lookups for equal arguments miss this entry.
		ObjectType entity=newObject(argument1,argument2,argument3);
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// The size was increased first so that the threshold check counts the new entry.
		ensureResized();
		return entity;
	}
	
	/**
	 * Computes the hash code of the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @return The hash code of the arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3);

	/**
	 * Compares an object with the given arguments for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @return {@code true} if object is structurally equivalent to the arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1,Argument2Type argument2,Argument3Type argument3);

	/**
	 * Creates a new object corresponding to the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @return New object corresponding to the arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3);
	
}
