package unnamed;

/**
 * A comparator based on the toString() results of the objects
 * being compared.
 */
public final class ToStringComparator implements ObjectComparator {
	private static final ObjectComparator instance=new ToStringComparator();
	
	private ToStringComparator() {
	}
	
	
	
	public final int compare(Object a,Object b) {
		// Neither object may be null, or toString throws.
		return a.toString().compareTo(b.toString());
	}
	
	
	/**
	 * Sorts an array of objects by their toString() results,
	 * using a shell sort with the gaps 3 and 1.
	 */
	public static void sortObjects(Object[] arr) {
  		ObjectComparator comp=instance;
		// Passes run with gap 3 and then 1; the last gap-1 pass is a plain insertion sort, so the
		// array always ends fully sorted.
		int inc=3;
		do {
			for(int c=0;c<arr.length;++c) {
				int i=c;
				Object current=arr[c];
				while(i >= inc && comp.compare(arr[i-inc],current)>0) {
					arr[i]=arr[i-inc];
					i-=inc;
				}
				arr[i]=current;
			}
			if(inc==1)
				break;
			// 3>>1 gives 1, so there are exactly two passes.
			inc>>=1;
		} while(inc>0);
	}
}
