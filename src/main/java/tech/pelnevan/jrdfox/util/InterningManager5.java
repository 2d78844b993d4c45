package tech.pelnevan.jrdfox.util;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 * @param <Argument1Type> Type of the first argument.
 * @param <Argument2Type> Type of the second argument.
 * @param <Argument3Type> Type of the third argument.
 * @param <Argument4Type> Type of the fourth argument.
 * @param <Argument5Type> Type of the fifth argument.
 */
public abstract class InterningManager5<ObjectType,Argument1Type,Argument2Type,Argument3Type,Argument4Type,Argument5Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @param argument2 Second argument to use.
	 * @param argument3 Third argument to use.
	 * @param argument4 Fourth argument to use.
	 * @param argument5 Fifth argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5) {
		// Draining the queue before hashing keeps the size count in line with the number of live
		// entries.
		processQueue();
		int code=getHashCode(argument1,argument2,argument3,argument4,argument5);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// The hash stored in the entry is still readable after the referent is cleared, so
			// stale entries can be skipped or unlinked without dereferencing them.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// Cleared entries found on the way are unlinked, and the size goes down by one for
				// each.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1,argument2,argument3,argument4,argument5))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// newObject is called inside the lock. It must not intern through this same manager in a
		// way that changes this bucket before the insertion below.
		ObjectType entity=newObject(argument1,argument2,argument3,argument4,argument5);
		// The entry is linked at the head of the bucket computed before any resize.
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// After a resize the bucket index computed above is stale, but it is not used again.
		ensureResized();
		return entity;
	}
	
	/**
	 * Computes the hash code of the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @param argument5 a fifth argument.
	 * @return The hash code of the arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5);

	/**
	 * Compares an object with the given arguments for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @param argument5 a fifth argument.
	 * @return {@code true} if object is structurally equivalent to the arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5);

	/**
	 * Creates a new object corresponding to the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @param argument5 a fifth argument.
	 * @return New object corresponding to the arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5);
	
}
