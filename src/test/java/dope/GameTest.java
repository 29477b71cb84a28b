/*
 * Exercises single features of the game through Phone from fixed seeds: the splash and menu, the
 * London start, buying and selling with their refusals, travel with a day of interest, the bank,
 * arrival news and offers, help and about, and exit and resume. Each test starts from empty stores
 * and seeds the game's Random through newGame, so prices and events repeat from run to run.
 * Expected amounts are worked out from the starting $2000 cash and $5500 loan, or read off the
 * screen with money and cheapest.
 */
package dope;

import static dope.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu, trading, travel and the bank, played through the MIDlet.
 */
public class GameTest {

	/**
	 * The row order on the city screen; row i + 1 is checked against entry i.
	 */
	static final String[] DRUGS = {"Acid", "Cocaine", "Ketamine", "Ecstasy", "Heroin", "Weed", "Shrooms", "Speed"};

	@Before
	public void startPhone() throws Exception {
		start(false);
	}

	@Test
	public void startShowsSplashThenMenu() throws Exception {
		long begin = System.currentTimeMillis();
		Displayable first = start(false);
		assertTrue(first instanceof SplashScreen);
		// The first screen must be the splash and the start must take at least 2000 ms, because
		// start returns only once the menu shows.
		assertTrue(System.currentTimeMillis() - begin >= 2000);
		assertEquals(MENU, text());
	}

	@Test
	public void newGameStartsInLondon() throws Exception {
		newGame(1);
		assertTrue(toCity());
		assertEquals("Lon, $2000", title());
		String[] rows = text().split("\n");
		assertEquals(9, rows.length);
		for (int i = 0; i < 8; i++) {
			assertTrue(rows[i + 1], rows[i + 1].matches("0 " + DRUGS[i] + " (\\$\\d+|none)"));
		}
		// With this seed, at least one drug is off sale on day one.
		assertTrue(text().contains("none"));
		assertEquals("Stats\nTime: 31 days\nCash: $2000\nLoan: $5500\nSavings: $0\nSuitcase: 0/100", stats());
	}

	@Test
	public void buyRefusesBadAmountsThenBuys() throws Exception {
		newGame(2);
		assertTrue(toCity());
		String drug = cheapest();
		highlight("0 " + drug);
		long price = money(text(), drug);
		press("BUY");
		assertEquals(drug, title());
		// Uses integer division, so at $300 each $2000 affords 6.
		assertTrue(text().contains("You can afford " + 2000 / price + " at $" + price + " each."));
		enter("-1");
		assertEquals("Careful\nDon't mess with these people.", text());
		press("OK");
		assertEquals(drug, title());
		// One more than the affordable count is refused.
		enter(String.valueOf(2000 / price + 1));
		assertEquals("Sorry\nYou don't have enough money.", text());
		press("OK");
		// An empty entry returns to the city with nothing bought, as the unchanged $2000 shows.
		enter("");
		assertEquals("Lon, $2000", title());
		highlight("0 " + drug);
		press("BUY");
		enter("2");
		assertEquals("Lon, $" + (2000 - 2 * price), title());
		assertTrue(text().contains("\n2 " + drug + " $" + price));
		// With 2 held, a count near the int maximum at an even price must not wrap past the checks.
		assertEquals(0, price % 2);
		highlight("2 " + drug);
		press("BUY");
		// The near-maximum count must be refused like any unaffordable amount, and CANCEL then
		// leaves the cash unchanged.
		enter(String.valueOf(Integer.MAX_VALUE));
		assertEquals("Sorry\nYou don't have enough money.", text());
		press("OK");
		press("CANCEL");
		assertEquals("Lon, $" + (2000 - 2 * price), title());
	}

	@Test
	public void sellRefusesThenSells() throws Exception {
		newGame(3);
		assertTrue(toCity());
		String drug = cheapest();
		long price = money(text(), drug);
		choose("0 " + drug);
		// Choosing a row with 0 held is refused before any form opens.
		assertEquals("Sorry\nYou don't have any " + drug + " to sell.", text());
		press("OK");
		highlight("0 " + drug);
		press("BUY");
		enter("2");
		choose("2 " + drug);
		assertTrue(text().contains("You can sell up to 2 at $" + price + " each."));
		enter("3");
		assertEquals("Sorry\nYou don't have that much to sell.", text());
		press("OK");
		enter("-1");
		assertEquals("Careful\nDon't mess with these people.", text());
		press("OK");
		enter("1");
		assertEquals("Lon, $" + (2000 - price), title());
		// Flies at most 30 times, until a city shows the held unit's drug as none.
		for (int i = 0; i < 30 && !text().contains("1 " + drug + " none"); i++) {
			assertTrue(flyOn());
		}
		highlight("1 " + drug);
		press("SELL");
		assertEquals("Sorry\nNobody wants to buy " + drug + ".", text());
	}

	@Test
	public void flyPassesADayWithInterest() throws Exception {
		newGame(4);
		assertTrue(toCity());
		press("FLY");
		// Travel lists the five cities other than the current one.
		assertEquals("Travel\nNew York\nAmsterdam\nBogota\nLos Angeles\nKabul", text());
		press("CANCEL");
		assertEquals("Lon, $2000", title());
		stats();
		highlight("Savings");
		press("INCREASE");
		enter("1000");
		press("BACK");
		press("FLY");
		choose("Bogota");
		assertTrue(toCity());
		assertTrue(title().startsWith("Bog, "));
		String s = stats();
		// After one day, time falls from 31 to 30, savings of $1000 become $1031 (1000 >> 5 = 31),
		// and the loan grows from $5500 to $6416.
		assertTrue(s, s.contains("Time: 30 days\nCash: $1000\nLoan: $6416\nSavings: $1031"));
		press("BACK");
		press("FLY");
		// In Bogota, London appears in the travel list and Bogota is left out.
		assertEquals("Travel\nLondon\nNew York\nAmsterdam\nLos Angeles\nKabul", text());
	}

	@Test
	public void bankRefusesThenLendsAndKeeps() throws Exception {
		newGame(5);
		assertTrue(toCity());
		stats();
		highlight("Loan");
		press("INCREASE");
		// Borrowing is refused on the first day of a new game.
		assertEquals("Sorry\nOnly one loan per day.", text());
		press("OK");
		highlight("Time");
		press("DECREASE");
		assertEquals("Sorry\nYour Swiss bankers only handle savings and loans.", text());
		press("OK");
		highlight("Savings");
		press("DECREASE");
		assertEquals("Bank\nYou have no money to withdraw.", text());
		press("OK");
		highlight("Savings");
		press("INCREASE");
		// The deposit limit is the cash in hand.
		assertEquals("Bank\nYou can deposit up to $2000.", text());
		enter("2001");
		assertEquals("Sorry\nYou don't have enough money.", text());
		press("OK");
		enter("500");
		highlight("Savings");
		press("DECREASE");
		enter("501");
		assertEquals("Sorry\nYou don't have that much in the bank.", text());
		press("OK");
		enter("200");
		highlight("Loan");
		press("DECREASE");
		// The repay limit is the cash: $2000 - 500 deposited + 200 withdrawn = $1700.
		assertEquals("Bank\nYou can pay back up to $1700.", text());
		enter("1701");
		assertEquals("Sorry\nYou can't afford to repay that much.", text());
		press("OK");
		enter("700");
		// Repaying 700 leaves cash 1700 - 700 = 1000, loan 5500 - 700 = 4800, and savings 500 -
		// 200 = 300.
		assertTrue(text().contains("Cash: $1000\nLoan: $4800\nSavings: $300"));
		press("BACK");
		assertEquals("Lon, $1000", title());
		assertTrue(flyOn());
		stats();
		highlight("Loan");
		press("INCREASE");
		assertEquals("Bank\nYou can borrow up to $5500.", text());
		enter("5501");
		assertEquals("Sorry\nYou can't borrow that much.", text());
		press("OK");
		enter("");
		highlight("Loan");
		press("INCREASE");
		enter("5500");
		// Cash becomes 1000 + 5500 = 6500, and the loan rises by 5500 from its value after a day
		// of interest.
		assertTrue(text().contains("Cash: $6500\nLoan: $11100"));
		highlight("Loan");
		press("INCREASE");
		assertEquals("Sorry\nOnly one loan per day.", text());
	}

	/** Plays new games from seed 0 on until one begins with this screen. */
	static void newGameShowing(String screen) throws Exception {
		// The menu text never equals an event screen, so the first pass always starts a game; at
		// most 3000 seeds are tried.
		for (long seed = 0; !text().equals(screen); seed++) {
			assertTrue("no " + screen, seed < 3000);
			newGame(seed);
		}
	}

	@Test
	public void newsAndOffersComeOnArrival() throws Exception {
		newGameShowing("News\nYou find some Es in the subway!");
		assertTrue(toCity());
		// The subway find adds 4 Ecstasy to the suitcase.
		assertTrue(text().contains("\n4 Ecstasy "));
		newGameShowing("News\nRavers are buying E at outrageous prices!");
		assertTrue(toCity());
		assertTrue(money(text(), " Ecstasy") >= 2018 * 8);
		newGameShowing("Suitcase\nBuy a bigger false-bottomed suitcase?");
		press("YES");
		// Accepting the suitcase costs $200 and raises capacity from 100 to 140.
		assertEquals("Lon, $1800", title());
		assertTrue(stats().endsWith("Suitcase: 0/140"));
		newGameShowing("Guns\nBuy a Glock ceramic pistol?");
		press("YES");
		// The Glock also costs $200, leaves capacity at 100, and adds a Glocks line to the stats.
		assertEquals("Lon, $1600", title());
		assertTrue(stats().endsWith("Suitcase: 0/100\nGlocks: 1"));
	}

	@Test
	public void helpAndAboutReturnToMenu() throws Exception {
		choose("Help");
		assertTrue(text().contains("\n\nTip: "));
		press("BACK");
		choose("About");
		// The About text must match exactly, so any change to it breaks this test.
		assertEquals("About\nDope Wars v. 1.0 (c) 2002 Sam Porter. All Rights Reserved."
			+ "\n\n\nDope Wars was produced by Northwind Studio. For more info: http://www.example.com/dopewars"
			+ "\n\n\nProps to Jordan, Casey, Morgan, Riley, and Quinn!", text());
		press("BACK");
		assertEquals(MENU, text());
	}

	@Test
	public void exitThenResumeShowsTheSameCity() throws Exception {
		newGame(6);
		assertTrue(toCity());
		String city = text();
		press("EXIT");
		// Leaving a game in progress with EXIT adds Resume Game to the menu.
		assertEquals(RESUME_MENU, text());
		choose("Resume Game");
		assertEquals(city, text());
	}

}
