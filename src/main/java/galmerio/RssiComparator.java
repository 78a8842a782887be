package galmerio;

import java.util.Comparator;

/**
 * Orders strongest first, so a smoothedRssi of -50 sorts before -70.
 */
final class RssiComparator implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		BandDevice2 band1 = (BandDevice2)obj1;
		BandDevice2 band2 = (BandDevice2)obj2;
		return compareRssi(band1, band2);
	}
	
	public int compareRssi(BandDevice2 band1, BandDevice2 band2) {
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
