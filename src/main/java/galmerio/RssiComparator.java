/*
 * Orders bands by smoothedRssi, strongest first: bands with -50 and -70 sort as -50, then -70. It
 * compares values rather than subtracting them, so extreme values cannot overflow.
 */
package galmerio;

import java.util.Comparator;

final class RssiComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		BandConnection band1 = (BandConnection)obj1;
		BandConnection band2 = (BandConnection)obj2;
		return compareRssi(band1, band2);
	}
	
	public int compareRssi(BandConnection band1, BandConnection band2) {
		int ret;
		if(band2.smoothedRssi > band1.smoothedRssi)  
		ret = 1; 
		else if(band2.smoothedRssi < band1.smoothedRssi)  
		ret = -1; 
		else  
		ret = 0;
		return ret;
	}
}
