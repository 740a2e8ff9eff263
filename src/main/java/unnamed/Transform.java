package unnamed;

/**
 * A key/value table, as AttributeMap keeps it.
 */
public interface Transform {

	Object put(Object key, Object value);

	Object get(Object key);

	Object remove(Object key);

	boolean containsKey(Object key);

	void reset();

	Object[] values();

	Object[] keys();
}
