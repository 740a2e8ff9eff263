package unnamed;

/**
 * A key/value table, as AttributeMap keeps it.
 */
public interface Transform {

	Object combine(Object key, Object value);

	Object convert(Object key);

	Object remove(Object key);

	boolean accepts(Object key);

	void reset();

	Object[] values();

	Object[] keys();
}
