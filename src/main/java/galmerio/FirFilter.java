/*
 * Fixed-point FIR filter over integer samples, with taps scaled by 65536 and a circular history of
 * past inputs; configure must run before filter to choose the taps and clear the history.
 */
package galmerio;

class FirFilter
{
    private int[] taps;
	private int order;
    private int[] history;
	private int pos;
	
	private static final int[] coefficients = {
		-538, -1287, -2798, -4478, -4907, -2808, 1923, 7848, 12596, 14117, 
		11821, 6888, 1567, -2098, -3303, -2674, -1553, -927
	};
	
    
	FirFilter()
    {
        this.pos = 0;
        this.history = new int[18];
	}
    
	void configure(int mode)
	{
		switch(mode)
		{
			case 0:
				// A single tap of 65536 passes input unchanged: for in = 7, (32768 + 458752) >> 16
				// = 7.
				taps = new int[] { 65536 };
			break;
			default:
				taps = coefficients;
			break;		
		}
		
		this.order = (taps.length - 1);
		this.pos = 0;
		for(int i = 0; i < 18; i++)
			history[i] = 0;
	}
	
	int filter(int in)
	{
		int val = in * taps[0];
		int taps_pos = pos;
		for(int i = 0; i < order; i++)
		{
			if(taps_pos == 0)
					taps_pos = order;			
				val += taps[i + 1] * history[--taps_pos];
		}
		if(order != 0)
		{
			history[pos++] = in;
			if(pos >= order)
				pos = 0;
		}
		// Addition binds before the shift, so this rounds val / 65536 to the nearest integer.
		return 32768 + val >> 16;
	}
}
