package tech.pelnevan.jrdfox.util;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 * @param <Argument1Type> Type of the first argument.
 * @param <Argument2Type> Type of the second argument.
 */
public abstract class InterningManager2<ObjectType,Argument1Type,Argument2Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @param argument2 Second argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1,Argument2Type argument2) {
		// The whole method is synchronized: the lookup and the insertion form one step, so two
		// threads cannot intern two distinct equal objects.
		processQueue();
		int code=getHashCode(argument1,argument2);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// Only entries with the same full hash, not just the same bucket, are dereferenced and
			// compared.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// If the referent was collected, the entry is unlinked here and the size lowered.
				// The same entry may still be queued, and removeEntry will then find nothing to
				// do.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1,argument2))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// Reached only when no live equal object exists. getHashCode must agree with equal, or
		// duplicates will be created.
		ObjectType entity=newObject(argument1,argument2);
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// This may double the table and rehash every entry, so it must come after the new entry
		// has been linked and counted.
		ensureResized();
		return entity;
	}
	
	/**
	 * Computes the hash code of the given pair of arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @return The hash code of the pair of arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1,Argument2Type argument2);

	/**
	 * Compares an object with a given pair of arguments for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @return `true` if object is structurally equivalent to the pair of arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1,Argument2Type argument2);

	/**
	 * Creates a new object corresponding to a given pair of arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @return New object corresponding to the pair of arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1,Argument2Type argument2);
	
}
