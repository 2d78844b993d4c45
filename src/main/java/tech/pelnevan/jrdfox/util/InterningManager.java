package tech.pelnevan.jrdfox.util;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import tech.pelnevan.jrdfox.logic.LogicObject;

/**
 * Manager responsible for interning objects; used in the implementation of LogicObjects to ensure structural objects are shared.
 *
 * @param <ObjectType> Type of interned objects.
 */
public abstract class InterningManager<ObjectType> {
	
	/**
	 * The weak reference pointing to an interned object which also contains information for chaining.
	 *
	 * @param <E> Type of interned objects.
	 */
	protected static class Entry<E> extends WeakReference<E> {

		/**
		 * Creates a new <code>Entry</code> with the given parameters.
		 *
		 * @param referent Interned object the instance should point to.
		 * @param referenceQueue Queue for enqueuing the resulting <code>Entry</code> when the interned object becomes garbage.
		 * @param hashCode Hash code of the interned object.
		 * @param next Pointer to another <code>Entry</code> instance to which this instance should be chained.
		 */
		public Entry(E referent,ReferenceQueue<E> referenceQueue,int hashCode,Entry<E> next) {
			// The referent is registered with the queue so that processQueue can unlink this entry
			// after the object is collected.
			super(referent,referenceQueue);
			// The hash is kept here because the referent may already be cleared when the entry is
			// rehashed or removed.
			m_hashCode=hashCode;
			m_next=next;
		}

		/**
		 * Hash code of the interned object.
		 */
		public final int m_hashCode;
		/**
		 * Pointer to another <code>Entry</code> instance to which this instance is chained.
		 */
		public Entry<E> m_next;

	}

	/**
	 * Base class of objects interned through the shared manager {@link #s_instance}. Each subclass
	 * compares itself with the arguments it was created from in the matching
	 * <code>interningEquals</code> overload.
	 */
	public static abstract class InternedObject implements Serializable {

		private static final long serialVersionUID = -4012402870343582817L;

		protected boolean interningEquals(Class<?> objectClass,Object argument1) {
			return false;
		}

		protected boolean interningEquals(Class<?> objectClass,Object argument1,Object argument2) {
			return false;
		}

		protected boolean interningEquals(Class<?> objectClass,Object argument1,Object argument2,Object argument3) {
			return false;
		}

		protected boolean interningEquals(Class<?> objectClass,Object argument1,Object argument2,Object argument3,Object argument4) {
			return false;
		}

		protected static int hashCode(int code,String string) {
			return 31*code+string.hashCode();
		}

		protected static int hashCode(int code,String string1,String string2) {
			return 31*(31*code+string1.hashCode())+string2.hashCode();
		}

		protected static int hashCode(int code,int integer1,int integer2) {
			return 31*(31*code+integer1)+integer2;
		}

		protected static int hashCode(int code,int integer1,int integer2,int integer3,int integer4) {
			return 31*(31*(31*(31*code+integer1)+integer2)+integer3)+integer4;
		}

		protected static int hashCode(int code,Object object1,boolean flag,Object object2) {
			return 31*(31*(31*code+object1.hashCode())+Primes.SMALL_PRIMES[flag ? 1 : 2])+object2.hashCode();
		}

	}

	/**
	 * Creates the interned object for the given arguments; an implementation overrides the
	 * overload with the number of arguments that its class is interned with.
	 */
	public static abstract class Creator {

		public InternedObject create(Object argument1) {
			throw new UnsupportedOperationException();
		}

		public InternedObject create(Object argument1,Object argument2) {
			throw new UnsupportedOperationException();
		}

		public InternedObject create(Object argument1,Object argument2,Object argument3) {
			throw new UnsupportedOperationException();
		}

		public InternedObject create(Object argument1,Object argument2,Object argument3,Object argument4) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Interns objects of every class derived from {@link InternedObject}; the class is part of the
	 * comparison, so objects of different classes never match.
	 */
	public static final class SharedInterningManager extends InterningManager<InternedObject> {

		/**
		 * Interns and returns an object of the given class for the given arguments.
		 *
		 * @param code Hash code of the class and the arguments.
		 * @param objectClass Class of the object.
		 * @param creator Creates the object when no equal object is live.
		 * @param arguments The one to four arguments of the object.
		 * @return The interned object.
		 * @param <T> Type of the object.
		 */
		@SuppressWarnings("unchecked")
		public synchronized <T extends InternedObject> T intern(int code,Class<T> objectClass,Creator creator,Object... arguments) {
			processQueue();
			final int index=getIndexFor(code,m_entries.length);
			Entry<InternedObject> previous=null;
			Entry<InternedObject> entry=m_entries[index];
			while (entry!=null) {
				if (code==entry.m_hashCode) {
					InternedObject entity=entry.get();
					if (entity==null) {
						if (previous==null)
							m_entries[index]=entry.m_next;
						else
							previous.m_next=entry.m_next;
						m_size--;
						entry=entry.m_next;
						continue;
					}
					else if (equal(entity,objectClass,arguments))
						return (T)entity;
				}
				previous=entry;
				entry=entry.m_next;
			}
			InternedObject entity=create(creator,arguments);
			m_entries[index]=new Entry<InternedObject>(entity,m_referenceQueue,code,m_entries[index]);
			m_size++;
			ensureResized();
			return (T)entity;
		}

		protected static boolean equal(InternedObject object,Class<?> objectClass,Object[] arguments) {
			switch (arguments.length) {
			case 1:
				return object.interningEquals(objectClass,arguments[0]);
			case 2:
				return object.interningEquals(objectClass,arguments[0],arguments[1]);
			case 3:
				return object.interningEquals(objectClass,arguments[0],arguments[1],arguments[2]);
			default:
				return object.interningEquals(objectClass,arguments[0],arguments[1],arguments[2],arguments[3]);
			}
		}

		protected static InternedObject create(Creator creator,Object[] arguments) {
			switch (arguments.length) {
			case 1:
				return creator.create(arguments[0]);
			case 2:
				return creator.create(arguments[0],arguments[1]);
			case 3:
				return creator.create(arguments[0],arguments[1],arguments[2]);
			default:
				return creator.create(arguments[0],arguments[1],arguments[2],arguments[3]);
			}
		}

	}

	/**
	 * The manager shared by all classes derived from {@link InternedObject}.
	 */
	public static final SharedInterningManager s_instance=new SharedInterningManager();

	/**
	 * With 16 initial buckets the table grows once 12 entries are stored.
	 */
	protected static final double LOAD_FACTOR=0.75;

	protected final ReferenceQueue<ObjectType> m_referenceQueue;

	protected Entry<ObjectType>[] m_entries;
	protected int m_size;
	protected int m_resizeThreshold;

	/**
	 * Creates a new <code>InterningManager</code>.
	 */
	public InterningManager() {
		m_referenceQueue=new ReferenceQueue<ObjectType>();
		// The bucket count must stay a power of two for getIndexFor.
		m_entries=createEntries(16);
		m_size=0;
		m_resizeThreshold=(int)(m_entries.length*LOAD_FACTOR);
	}

	/**
	 * Ensures that this interning manager is resized to a suitable number of buckets.
	 */
	protected final void ensureResized() {
		// Before doubling, the chains are walked and cleared entries are dropped rather than
		// moved. Dropped entries can still sit in the reference queue; removeEntry later will not
		// find them, so m_size is not decremented twice.
		if (m_size>=m_resizeThreshold) {
			int length=2*m_entries.length;
			Entry<ObjectType>[] entries=createEntries(length);
			for (int i=0;i<m_entries.length;i++)
				for (Entry<ObjectType> reference=m_entries[i],nextReference;reference!=null;reference=nextReference) {
					nextReference=reference.m_next;
					ObjectType entity=reference.get();
					if (entity==null)
						m_size--;
					else {
						// Entries are reinserted at the head of the new chain, so order within a
						// bucket is not preserved.
						int index=getIndexFor(reference.m_hashCode,length);
						reference.m_next=entries[index];
						entries[index]=reference;
					}
				}
			m_entries=entries;
			m_resizeThreshold=(int)(length*LOAD_FACTOR);
		}
	}

	/**
	 * Computes the index of a hash code for a given number of buckets. Note that buckets must be a power of two.
	 *
	 * @param code Hash code.
	 * @param buckets Buckets to consider.
	 * @return Index of the bucket corresponding to code.
	 */
	protected static int getIndexFor(int code,int buckets) {
		// Masking works for negative codes too. For example, code 37 with 16 buckets gives
		// 37&15=5, and code -1 gives 15.
		return code&(buckets-1);
	}

	/**
	 * Removes a given entry from this interning manager.
	 *
	 * @param reference Entry to remove.
	 */
	protected final void removeEntry(Entry<ObjectType> reference) {
		final int index=getIndexFor(reference.m_hashCode,m_entries.length);
		Entry<ObjectType> previous=null;
		Entry<ObjectType> entry=m_entries[index];
		while (entry!=null) {
			// Matching is by identity. An entry already unlinked elsewhere is simply not found,
			// and the size is left alone.
			if (entry==reference) {
				m_size--;
				if (previous==null)
					m_entries[index]=entry.m_next;
				else
					previous.m_next=entry.m_next;
				return;
			}
			previous=entry;
			entry=entry.m_next;
		}
	}

	/**
	 * Empties the internal queue enqueuing garbage collected objects and removes those entries corresponding to them in the interning table.
	 */
	protected final void processQueue() {
		// Every entry in this queue is an Entry, because the queue is only passed to Entry
		// constructors.
		Entry<ObjectType> reference=(Entry<ObjectType>)m_referenceQueue.poll();
		while (reference!=null) {
			removeEntry(reference);
			reference=(Entry<ObjectType>)m_referenceQueue.poll();
		}
	}

	/**
	 * Creates a suitably typed array of <code>Entry</code> instances.
	 *
	 * @param length Length of the array to create.
	 * @return New array of the given length.
	 */
	@SuppressWarnings("unchecked")
	protected final Entry<ObjectType>[] createEntries(int length) {
		return new Entry[length];
	}

	/**
	 * Auxiliary method for updating a hash code with an integer.
	 *
	 * @param code Existing hash code.
	 * @param integer An integer.
	 * @return The code and the integer combined into a new hash code.
	 */
	public static int hashCode(int code,int integer) {
		// Same scheme as List.hashCode: 31 times the running code plus the next value, with
		// overflow wrapping.
		return 31*code+integer;
	}

	/**
	 * Auxiliary method for computing the hash code of a list.
	 *
	 * @param list A list.
	 * @return The hash code of this list.
	 * @param <E> the type of objects in the list.
	 */
	public static <E> int hashCode(List<E> list) {
		// The seed 1 matches List.hashCode, so for the same elements the result equals
		// java.util.List's own hash.
		return hashCode(1,list);
	}

	/**
	 * Auxiliary method for updating a hash code with the hash code of a list.
	 *
	 * @param code Existing hash code.
	 * @param list A list.
	 * @return The code and the hash code of the list combined into a new hash code.
	 * @param <E> the type of objects in the list.
	 */
	public static <E> int hashCode(int code,List<E> list) {
		// Indexed access avoids creating an iterator for array-backed lists. Both branches give
		// the same value.
		if (list instanceof RandomAccess) {
			int size=list.size();
			for (int i=0;i<size;i++)
				code=31*code+list.get(i).hashCode();
		}
		else {
			for (E object : list)
				code=31*code+object.hashCode();
		}
		return code;
	}

	/**
	 * Auxiliary method that compares an <code>ImmutableArrayList</code> and a <code>List</code> for structural equivalence based on reference equality.
	 *
	 * @param list an immutable array list.
	 * @param other a list.
	 * @return <code>true</code> if both lists have the same size and contain identical elements at each position.
	 * @param <E> Type of <code>LogicObject</code>s in the list.
	 */
	public static <E extends LogicObject> boolean flatEquals(ImmutableArrayList<E> list,List<E> other) {
		// Elements are compared with != rather than equals, which is only correct because
		// interning makes structurally equal objects identical.
		if (list.m_elements.length!=other.size())
			return false;
		return flatEqualsNoSizeCheck(list.m_elements,other);
	}

	/**
	 * Auxiliary method that compares an array and a <code>List</code> for structural equivalence based on reference equality.
	 *
	 * @param array an array of objects.
	 * @param list a list.
	 * @return <code>true</code> if the array and the list contain identical elements at each position.
	 * @param <E> Type of <code>LogicObject</code>s in the list.
	 */
	public static <E extends LogicObject> boolean flatEqualsNoSizeCheck(E[] array,List<E> list) {
		if (list instanceof RandomAccess) {
			// The caller must already have checked that the sizes match. Otherwise get or the
			// array index may run past the end.
			for (int i=array.length-1;i>=0;--i)
				if (array[i]!=list.get(i))
					return false;
		}
		else {
			int i=0;
			for (Object object : list)
				if (array[i++]!=object)
					return false;
		}
		return true;

	}

}
