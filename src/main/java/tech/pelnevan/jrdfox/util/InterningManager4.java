package tech.pelnevan.jrdfox.util;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 * @param <Argument1Type> Type of the first argument.
 * @param <Argument2Type> Type of the second argument.
 * @param <Argument3Type> Type of the third argument.
 * @param <Argument4Type> Type of the fourth argument.
 */
public abstract class InterningManager4<ObjectType,Argument1Type,Argument2Type,Argument3Type,Argument4Type> extends InterningManager<ObjectType> {

	/**
	 * Interns and returns an object using the given arguments.
	 *
	 * @param argument1 First argument to use.
	 * @param argument2 Second argument to use.
	 * @param argument3 Third argument to use.
	 * @param argument4 Fourth argument to use.
	 * @return Interned object corresponding to the given arguments.
	 */
	public synchronized final ObjectType intern(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4) {
		// Pending cleared references are removed first, so their entries are not counted towards
		// the resize threshold.
		processQueue();
		int code=getHashCode(argument1,argument2,argument3,argument4);
		final int index=getIndexFor(code,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// Equal hashes are required before any structural comparison. Entries in the same
			// bucket with a different hash are skipped.
			if (code==entry.m_hashCode) {
				ObjectType entity=entry.get();
				// The referent was collected, so the entry is taken out of the chain and m_size
				// decremented once. removeEntry will not count it again.
				if (entity==null) {
					if (previous==null)
						m_entries[index]=entry.m_next;
					else
						previous.m_next=entry.m_next;
					m_size--;
					entry=entry.m_next;
					continue;
				}
				else if (equal(entity,argument1,argument2,argument3,argument4))
					return entity;
			}
			previous=entry;
			entry=entry.m_next;
		}
		// A new object is created only after the chain holds no live equal object, so two live
		// equal instances never coexist in this table.
		ObjectType entity=newObject(argument1,argument2,argument3,argument4);
		entry=new Entry<ObjectType>(entity,m_referenceQueue,code,m_entries[index]);
		m_entries[index]=entry;
		m_size++;
		// Growth is checked after each insertion. For example, the thirteenth entry into 16
		// buckets doubles the table to 32 with a threshold of 24.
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
	 * @return The hash code of the arguments.
	 */
	protected abstract int getHashCode(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4);

	/**
	 * Compares an object with the given arguments for equality.
	 *
	 * @param object an object to compare with.
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @return {@code true} if object is structurally equivalent to the arguments given.
	 */
	protected abstract boolean equal(ObjectType object,Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4);

	/**
	 * Creates a new object corresponding to the given arguments.
	 *
	 * @param argument1 a first argument.
	 * @param argument2 a second argument.
	 * @param argument3 a third argument.
	 * @param argument4 a fourth argument.
	 * @return New object corresponding to the arguments.
	 */
	protected abstract ObjectType newObject(Argument1Type argument1,Argument2Type argument2,Argument3Type argument3,Argument4Type argument4);
	
}
