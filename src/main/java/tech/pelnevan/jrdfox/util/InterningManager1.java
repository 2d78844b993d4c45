package tech.pelnevan.jrdfox.util;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 * @param <Argument1Type> Type of the first argument.
 */
public abstract class InterningManager1<ObjectType,Argument1Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1) {
		// Collected objects are purged first so the table does not keep stale entries and m_size
		// stays close to the number of live objects.
		processQueue();
		int code=getHashCode(argument1);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// The stored hash is compared before calling get or equal, so most non-matching
			// entries cost only an int comparison.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// A cleared entry met in the chain is unlinked on the spot. Its queued reference
				// is then ignored by removeEntry.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// Nothing equal is live, so a new object is created and pushed at the head of its bucket.
		ObjectType entity=newObject(argument1);
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// Resizing happens after insertion, so index must not be reused past this point.
		ensureResized();
		return entity;
	}
	
	/**
	 * Computes the hash code of the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @return The hash code of the arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1);

	/**
	 * Compares an object with a given argument for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @return `true` if object is structurally equivalent to the arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1);

	/**
	 * Creates a new object corresponding to a given argument.
	 *
	 * @param argument1 a first argument.
	 * @return New object corresponding to the arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1);
	
}
