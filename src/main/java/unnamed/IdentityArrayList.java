/*
 * Keeps an ordered, growable array of non-null objects that are matched by reference, with
 * elements and size exposed as public fields. add grows the array by growthPercent when it is
 * full, removeAt shifts later elements left, and writeTo and readFrom persist the size, growth
 * rate and each element through DisplayManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IdentityArrayList implements Persistable
{
   /**
    * Slots from size onward hold null; removeAt clears the slot it vacates.
    */
   public Object[] elements = new Object[10];
   private int growthPercent = 75;
   public int size;
   
   public IdentityArrayList()
   {
      this(10, 75);
   }
   
   private IdentityArrayList(int capacity, int growthPercent)
   {
   }
   
   /**
    * Compares with ==, so an equal but distinct object is not found.
    */
   public final boolean contains(Object o)
   {
      if (o == null)
         throw new IllegalArgumentException("IdentityArrayList cannot contain a null element.");
      for (int i = 0; i < size; i++)
         if (elements[i] == o)
            return true;
      return false;
   }
   
   public final Object removeAt(int index)
   {
      if (index < 0 || index >= size)
         throw new IndexOutOfBoundsException();
      Object rv = elements[index];
      // Later elements shift one place left: removing index 1 from a, b, c leaves a, c with size 2
      // and the old third slot nulled.
      for (int i = index + 1; i < size; i++)
         elements[i - 1] = elements[i];
      size--;
      elements[size] = null;
      return rv;
   }
   
   public final void add(Object o)
   {
      if (o == null)
         throw new IllegalArgumentException("ArrayList cannot contain null.");
      if (size >= elements.length)
         grow();
      elements[size] = o;
      size++;
   }
   
   public final String toString()
   {
      StringBuffer sb = new StringBuffer(size * 23);
      sb.append(super.toString()).append("{\n");
      for (int i = 0; i < size; i++)
      {
         sb.append(elements[i]).append('\n');
      }
      sb.append('}');
      return sb.toString();
   }

   /**
    * Capacity grows by growthPercent of the old length, rounded down, so 10 becomes 17. When that
    * adds nothing, as for a length of 0 or 1, one slot is added instead.
    */
   public void grow()
   {
      int oldSize = elements.length;
      int newSize = oldSize + ((oldSize * growthPercent)/100);
      if (newSize == oldSize) newSize++;
      Object[] arr = new Object[newSize];
      System.arraycopy(elements, 0, arr, 0, size);
      elements = arr;
   }   
   
   public final void readFrom(DataInputStream in) throws IOException
   {
      int size = in.readInt();
      int growthPercent = in.readInt();
      // The array is exactly as long as the stored count, so the next add grows it.
      Object[] elements = new Object[size];
      for (int i = 0; i < elements.length; i++)
      {
         elements[i] = DisplayManager.deserialize(in);
      }
      this.elements = elements;
      this.size = size;
      this.growthPercent = growthPercent;
   }   
   
   /**
    * Field order must match readFrom: size, growthPercent, then each element.
    */
   public final void writeTo(DataOutputStream out) throws IOException
   {
      out.writeInt(size);
      out.writeInt(growthPercent);
      for (int i = 0; i < size; i++)
      {
         Object o = elements[i];
         DisplayManager.serialize(o, out);
      }
   }   
}
