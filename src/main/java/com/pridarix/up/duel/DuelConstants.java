package com.pridarix.up.duel;

public final class DuelConstants {

	private DuelConstants() {}

	/**
	 * Extras and identifiers
	 */
	public static final class Extras {

		/**
		 * A Duel model object
		 * @see com.pridarix.up.datamodel.duel.Duel Duel Model
		 */
		public static final String EXTRA_DUEL_MODEL = "DuelConstants.Extras#duelModel";

		/**
		 * Intent extra key. Sender and receiver must use this same constant.
		 */
		public static final String EXTRA_COMMENT_XID = "DuelConstants.Extras#commentXid";
		
		private Extras() {}
	}

	
}
