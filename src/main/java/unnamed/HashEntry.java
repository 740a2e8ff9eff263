package unnamed;

/**
 * One entry of AttributeMap's chained table.
 */
final class HashEntry {

	int hash;
	Object key;
	Object value;
	HashEntry next;

	HashEntry(int hash, Object key, Object value) {
		this.hash = hash;
		this.key = key;
		this.value = value;
	}
}
