/*
 * Mutable int holder; DEFAULT is one shared instance preset to 138.
 */
package galmerio;

/** Holds an int value. */
public class Flags
	{
	public static final Flags DEFAULT = new Flags(138);

	public int value;
	
	public Flags()
		{
		}
	
	public Flags(int value)
		{
		this.value = value;
		}
	}
