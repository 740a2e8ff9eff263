package unnamed;

/**
 * Growable list of objects, compared by reference; items[0..size) hold them in order.
 */
public final class CommandList
{
   public Object[] items;
   public int size;

   public CommandList()
   {
      this(10);
   }

   public CommandList(int capacity)
   {
      // At least one slot, so that doubling always grows the array.
      items = new Object[capacity > 0 ? capacity : 1];
   }

   private void ensure(int n)
   {
      if (n > items.length)
      {
         // Grows to the larger of n and double the length, e.g. a full 10 grows to 20.
         Object[] arr = new Object[Math.max(n, items.length * 2)];
         System.arraycopy(items, 0, arr, 0, size);
         items = arr;
      }
   }

   public final void add(Object o)
   {
      ensure(size + 1);
      items[size++] = o;
   }

   public final void addAll(Object[] src, int offset, int length)
   {
      ensure(size + length);
      System.arraycopy(src, offset, items, size, length);
      size += length;
   }

   public final void insert(int index, Object o)
   {
      ensure(size + 1);
      // index must be in 0..size. arraycopy handles the overlapping shift right.
      System.arraycopy(items, index, items, index + 1, size - index);
      items[index] = o;
      size++;
   }

   public final Object get(int index)
   {
      if (index < 0 || index >= size)
         throw new IndexOutOfBoundsException();
      return items[index];
   }

   public final void set(int index, Object o)
   {
      if (index < 0 || index >= size)
         throw new IndexOutOfBoundsException();
      items[index] = o;
   }

   public final int indexOf(Object o)
   {
      for (int i = 0; i < size; i++)
         if (items[i] == o)
            return i;
      return -1;
   }

   public final boolean contains(Object o)
   {
      return indexOf(o) >= 0;
   }

   public final boolean remove(Object o)
   {
      int i = indexOf(o);
      if (i < 0)
         return false;
      System.arraycopy(items, i + 1, items, i, size - i - 1);
      // The vacated slot is cleared so the list no longer holds the object.
      items[--size] = null;
      return true;
   }

   public final void clear()
   {
      for (int i = 0; i < size; i++)
         items[i] = null;
      size = 0;
   }

   public final Object[] toArray()
   {
      return toArray(new Object[size]);
   }

   public final Object[] toArray(Object[] target)
   {
      // target needs at least size slots, and slots past size are left as they were.
      System.arraycopy(items, 0, target, 0, size);
      return target;
   }
}
