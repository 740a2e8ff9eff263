/*
 * Hash map with separate chaining for key/value objects. Null keys and null values are rejected,
 * so a null result from get or remove always means the key is absent. Each bucket holds a singly
 * linked chain, and an entry keeps its hash so resize can rehash it without calling hashCode
 * again. The table grows once the load passes 75 percent.
 */
package unnamed;

public final class AttributeMap implements Transform {

	private final int loadFactor;
	private HashEntry[] table;
	private final boolean powerOfTwo;
	public int size;

	public AttributeMap() {
		this(16, 75);
	}

	/**
	 * Both arguments are ignored: the table always starts with 21 slots. The loop stops at 32, so
	 * powerOfTwo is false and every index is computed with modulo.
	 */
	private AttributeMap(int initialCapacity, int loadPercent) {
		int n;
		for (n = 1; 21 > n; n <<= 1) {
		}
		powerOfTwo = n == 21;
		table = new HashEntry[21];
		loadFactor = 75;
	}

	public final Object put(Object key, Object value) {
		Object previous;
		if (key == null || value == null) {
			throw new IllegalArgumentException(new StringBuffer().append("HashMap cannot accept null key [").append(key).append("] or value [").append(value).append("].").toString());
		}
		// The load check runs before the insert. With 21 slots, size 16 gives 1600 / 21 = 76 > 75,
		// so the put made when 16 entries are held resizes first.
		if (size * 100 / table.length > loadFactor) {
			resize();
		}
		int hashCode = key.hashCode();
		int index;
		if (powerOfTwo) {
			// Masking with MAX_VALUE clears the sign bit, so a negative hash code still maps to a
			// valid slot.
			index = (hashCode & Integer.MAX_VALUE) & table.length - 1;
		} else {
			index = (hashCode & Integer.MAX_VALUE) % table.length;
		}
		final HashEntry entry;
		if ((entry = table[index]) == null) {
			table[index] = new HashEntry(hashCode, key, value);
			++size;
			previous = null;
		} else {
			HashEntry p = entry;
			HashEntry n = entry;
			// An existing equal key has its value replaced and the old value returned. A new key
			// is appended to the tail of the chain and null is returned.
			while (!n.key.equals(key)) {
				p = n;
				n = n.next;
				if (n == null) {
					p.next = new HashEntry(hashCode, key, value);
					++size;
					previous = null;
					return previous;
				}
			}
			final Object v = n.value;
			n.value = value;
			previous = v;
		}
		return previous;
	}

	public final Object get(Object key) {
		Object object;
		if (key == null) {
			throw new IllegalArgumentException();
		}
		int index;
		if (powerOfTwo) {
			index = (key.hashCode() & Integer.MAX_VALUE) & table.length - 1;
		} else {
			index = (key.hashCode() & Integer.MAX_VALUE) % table.length;
		}
		HashEntry e;
		if ((e = table[index]) == null) {
			object = null;
		} else {
			HashEntry n = e;
			while (!n.key.equals(key)) {
				n = n.next;
				if (n == null) {
					object = null;
					return object;
				}
			}
			object = n.value;
		}
		return object;
	}

	public final Object remove(Object key) {
		Object object;
		if (key == null) {
			throw new IllegalArgumentException();
		}
		int index;
		if (powerOfTwo) {
			index = (key.hashCode() & Integer.MAX_VALUE) & table.length - 1;
		} else {
			index = (key.hashCode() & Integer.MAX_VALUE) % table.length;
		}
		final HashEntry e;
		if ((e = table[index]) == null) {
			object = null;
		} else {
			HashEntry prev = null;
			HashEntry n = e;
			while (!n.key.equals(key)) {
				prev = n;
				n = n.next;
				if (n == null) {
					object = null;
					return object;
				}
			}
			// Removing the head of a chain moves the slot to the next entry; any other entry is
			// unlinked from its predecessor.
			if (prev == null) {
				table[index] = n.next;
			} else {
				prev.next = n.next;
			}
			--size;
			object = n.value;
		}
		return object;
	}

	/**
	 * Values are never null, so null from get means the key is absent.
	 */
	public final boolean containsKey(Object key) {
		return get(key) != null;
	}

	/**
	 * The table keeps its current length; only the entries are dropped.
	 */
	public final void reset() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		size = 0;
	}

	/**
	 * Order follows slot and then chain position, not insertion order; the array is sized from
	 * size.
	 */
	public final Object[] values() {
		int n = 0;
		final Object[] array = new Object[size];
		for (int i = 0; i < table.length; i++) {
			for (HashEntry e = table[i]; e != null; e = e.next) {
				array[n++] = e.value;
			}
		}
		return array;
	}

	public final Object[] keys() {
		int n = 0;
		final Object[] array = new Object[size];
		for (int i = 0; i < table.length; i++) {
			for (HashEntry e = table[i]; e != null; e = e.next) {
				array[n++] = e.key;
			}
		}
		return array;
	}

	/**
	 * Only the values are listed, one per line, between braces.
	 */
	public final String toString() {
		final StringBuffer b;
		(b = new StringBuffer(size * 23)).append(super.toString()).append("{\n");
		final Object[] array = values();
		for (int i = 0; i < array.length; i++) {
			b.append(array[i]);
			b.append('\n');
		}
		b.append('}');
		return b.toString();
	}

	/**
	 * A table that is not a power of two grows to 2n - 1 slots, e.g. 21 to 41 to 81. Each entry is
	 * moved to the tail of its new chain.
	 */
	private void resize() {
		int newLength;
		if (powerOfTwo) {
			newLength = table.length << 1;
		} else {
			newLength = (table.length << 1) - 1;
		}
		final HashEntry[] newTable = new HashEntry[newLength];
		for (int i = 0; i < table.length; i++) {
			HashEntry following;
			for (HashEntry entry = table[i]; entry != null; entry = following) {
				int index;
				if (powerOfTwo) {
					index = (entry.hash & Integer.MAX_VALUE) & newLength - 1;
				} else {
					index = (entry.hash & Integer.MAX_VALUE) % newLength;
				}
				final HashEntry bucket;
				if ((bucket = newTable[index]) == null) {
					newTable[index] = entry;
				} else {
					HashEntry tail = bucket;
					while (tail.next != null) {
						tail = tail.next;
					}
					tail.next = entry;
				}
				// The next link is read before it is cleared, so the old chain can still be walked
				// while each moved entry ends its new chain.
				following = entry.next;
				entry.next = null;
			}
		}
		table = newTable;
	}
}
