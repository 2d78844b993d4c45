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
 * @param <Argument6Type> Type of the sixth argument.
 */
public abstract class InterningManager6<ObjectType,Argument1Type,Argument2Type,Argument3Type,Argument4Type,Argument5Type,Argument6Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @param argument2 Second argument to use.
	 * @param argument3 Third argument to use.
	 * @param argument4 Fourth argument to use.
	 * @param argument5 Fifth argument to use.
	 * @param argument6 Sixth argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5,Argument6Type argument6) {
		// Called with the lock held, so purging collected entries cannot race with another intern
		// call on this manager.
		processQueue();
		int code=getHashCode(argument1,argument2,argument3,argument4,argument5,argument6);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// A matching stored hash is a precondition for comparing, so getHashCode must be
			// deterministic for equal argument tuples.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// A collected referent leaves a dead entry. It is unlinked here and counted out of
				// m_size, and its queued copy is ignored later.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1,argument2,argument3,argument4,argument5,argument6))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// A fresh object is made only on a miss. Its hash must match code, because code is stored
		// in the entry and used for all later rehashing.
		ObjectType entity=newObject(argument1,argument2,argument3,argument4,argument5,argument6);
		// The referent is weakly held, so this entry does not keep the object alive; once
		// unreachable it is queued for removal.
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// The table may double here. For example, 32 buckets grow to 64 once the size reaches 24.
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
	 * @param argument6 a sixth argument.
	 * @return The hash code of the arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5,Argument6Type argument6);

	/**
	 * Compares an object with the given arguments for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @param argument5 a fifth argument.
	 * @param argument6 a sixth argument.
	 * @return {@code true} if object is structurally equivalent to the arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5,Argument6Type argument6);

	/**
	 * Creates a new object corresponding to the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @param argument5 a fifth argument.
	 * @param argument6 a sixth argument.
	 * @return New object corresponding to the arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4,Argument5Type argument5,Argument6Type argument6);
	
}
