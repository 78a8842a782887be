/*
 * Value type for a small set of revision codes. fromCode maps 0, 6, 16 and 64 to shared constants
 * and any other code to UNDEF, and toString names each one. Instances are cached and the
 * constructor is private, so revisions can be compared by reference.
 */
package com.telnonex.modem;

public class Revision {

	public static final Revision UNDEF = new Revision(-1);
	private static final Revision REV1 = new Revision(0);
	private static final Revision REV6 = new Revision(6);
	private static final Revision REV16 = new Revision(16);
	private static final Revision REV64 = new Revision(64);

	private final int value;

	private Revision(int code) {
		value = code;
	}

	public static Revision fromCode(int code) {
		Revision result;

		switch(code) {
			case 0:
				result = REV1;
				break;
			case 6:
				result = REV6;
				break;
			case 16:
				result = REV16;
				break;
			case 64:
				result = REV64;
				break;
			default:
				result = UNDEF;
				break;
		}

		return result;
	}

	@Override
	public String toString() {
		// Every stored value is one of the five cases, so the empty default is never returned.
		String name = "";

		switch(value) {
			case -1:
				name = "UNDEF";
				break;
			case 0:
				name = "REV1";
				break;
			case 6:
				name = "REV6";
				break;
			case 16:
				name = "REV16";
				break;
			case 64:
				name = "REV64";
				break;
		}

		return name;
	}
}
