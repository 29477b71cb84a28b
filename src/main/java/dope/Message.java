package dope;

/**
 * A news event on arrival: it happens 1 time in freq, and makes the drug with index drug dearer
 * (price times dearer), cheaper (price divided by cheaper), or adds extra of it to the suitcase.
 */
class Message {

	/**
	 * A freq of 1 fires on every arrival; 10 fires about once in ten.
	 */
	public int freq;
	public String msg;
	public int drug;
	public int dearer;
	public int cheaper;
	/**
	 * A count added to what is carried, not a price factor.
	 */
	public int extra;

	/**
	 * Creates an event; of dearer, cheaper and extra only the first that is above 0 counts.
	 */
	public Message(int freq, String msg, int drug, int dearer, int cheaper, int extra) {
		this.freq = freq;
		this.msg = msg;
		this.drug = drug;
		this.dearer = dearer;
		this.cheaper = cheaper;
		this.extra = extra;
	}

}
