/*
 * Single-method callback that compares two objects of any type.
 */
package unnamed;

public interface ObjectComparator
{
	int compare(Object o1, Object o2);
}
