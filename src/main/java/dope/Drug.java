package dope;

/**
 * A drug on the market: its name, today's price (0 when not on sale) and how many are carried.
 */
class Drug {

	public String name;
	/**
	 * 0 until priced; a 0 price means not on sale today.
	 */
	public int price;
	public int quantity;

	/**
	 * Creates a drug with no price and none carried.
	 * @param name the name shown on the city screen
	 */
	public Drug(String name) {
		this.name = name;
	}

}
