/*
 * Drives whole games through the Phone helpers until a CIA chase appears, then reseeds the game's
 * Random so that what follows the chase differs on each pass, and collects the endings it sees.
 * toChase is the shared entry point: it replays seeds until a chase comes with the wanted agent
 * count and gun state, and it leaves the last cash it saw in the static field cash. Later
 * assertions compare bail, bounty and the cash after an escape with that field. Each test first
 * calls toChase from seed 0 to find a working seed, then reuses that seed so every pass reaches
 * the same chase before seed(k) changes the outcome.
 */
package dope;

import static dope.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The CIA chase, the court and the end of a game, played through the MIDlet.
 */
public class CiaTest {

	@Before
	public void startPhone() throws Exception {
		// Deletes the record stores before each test, so no saved game or high score from an
		// earlier test reaches the menu.
		start(false);
	}

	/** The cash on the last city screen that toChase saw. */
	static long cash;

	/**
	 * Plays new games from this seed on until the CIA chase this many agents: it buys one of the
	 * cheapest drug and flies on; unarmed, it borrows all it can on day 2; armed, it buys the
	 * first Glock offered. Returns the seed that got there.
	 */
	static long toChase(long seed, boolean armed, int agents) throws Exception {
		// The bound is fixed before seed starts to change, so at most 3000 seeds are tried from
		// the given one.
		for (long last = seed + 3000; seed < last; seed++) {
			newGame(seed);
			boolean gun = false;
			int flights = 0;
			// A game is capped at 200 screens; a game that reaches an unexpected screen breaks out
			// and the next seed is tried.
			for (int i = 0; i < 200; i++) {
				String t = title();
				if (t.equals("News")) {
					press("OK");
				} else if (t.equals("Suitcase") || t.equals("Guns") && !armed) {
					press("NO");
				} else if (t.equals("Guns")) {
					press("YES");
					gun = true;
				} else if (t.equals("CIA") && gun == armed && (armed || flights > 1)
					&& text().startsWith("CIA\n" + agents + " CIA agent")) {
					return seed;
				} else if (!isCity()) {
					break;
				} else if (!text().matches("(?s).*\\n[1-9].*")) {
					highlight("0 " + cheapest());
					press("BUY");
					enter("1");
				} else if (!armed && flights++ == 1) {
					stats();
					highlight("Loan");
					press("INCREASE");
					// Borrows the full amount the bank prompt offers.
					enter(String.valueOf(money(text(), "up to")));
					press("BACK");
				} else {
					// The cash is recorded before each flight, because the chase comes on arrival
					// and its results are measured against this sum.
					cash = money(title(), ",");
					press("FLY");
					// The empty string matches the first destination row.
					choose("");
				}
			}
		}
		// fail throws; the return only satisfies the compiler.
		fail("no chase by " + agents);
		return 0;
	}

	/** Presses OK while the CIA chase without a fight; returns the last chase message. */
	static String run() throws Exception {
		// Starts from the current text, so a screen that is not CIA is returned as it is.
		String last = text();
		while (title().equals("CIA")) {
			last = text();
			press("OK");
		}
		return last;
	}

	@Test
	public void chasesComeWithOneToThreeAgentsAndEndInEscapeOrCourt() throws Exception {
		// Each count of agents comes in some game.
		for (int agents = 1; agents <= 3; agents++) {
			// Fails unless some seed from 0 gives a chase with 1, 2 and 3 agents.
			toChase(0, false, agents);
		}
		long seed = toChase(0, false, 1);
		Set seen = new HashSet();
		// Loops until escape, bail and prison have each been seen, with at most 100 reseeds.
		for (long k = 0; seen.size() < 3 && k < 100; k++) {
			toChase(seed, false, 1);
			// Reseeding only after the chase has appeared means only the outcome varies between
			// passes.
			seed(k);
			String end = run();
			if (end.equals("CIA\nYou escaped the CIA.")) {
				assertEquals("escape leads on to the city", cash, money(title(), ","));
				seen.add("escape");
			} else {
				assertEquals("CIA\nThe CIA have caught you!", end);
				long bail = money(text(), "pay a");
				// Bail is the cash rounded down to thousands; for example, $3456 gives $3000.
				assertEquals(cash / 1000 * 1000, bail);
				// Set.add is true only the first time, so the first capture pays bail, the second
				// refuses it, and later captures do neither.
				if (seen.add("bail")) {
					press("YES");
					assertEquals(cash - bail, money(title(), ","));
					// After bail, every one of the eight drug rows must show a quantity of 0.
					assertTrue(text().matches("[^\n]*(\n0 [^\n]*){8}"));
				} else if (seen.add("prison")) {
					press("NO");
					assertEquals("Game Over\nYour Swiss bankers have written you off.", text());
				}
			}
		}
		assertEquals(3, seen.size());
	}

	@Test
	public void fightsKillAgentsOrEndInCourtOrDeath() throws Exception {
		String[] ends = {"CIA\nYou've killed an agent!", "CIA\nClips emptied but nobody got hit.",
			"CIA\nYou've killed all the agents! The Russian mafia give you a $200000 bounty.",
			"CIA\nYou've been wounded and caught!", "CIA\nThe agents killed you!", "Sorry\nCop-killers don't get bail."};
		// Two agents allow a kill followed by another fight against one agent.
		long seed = toChase(0, true, 2);
		Set seen = new HashSet();
		for (long k = 0; !seen.containsAll(Arrays.asList(ends)) && k < 300; k++) {
			toChase(seed, true, 2);
			seed(k);
			String last = "";
			while (title().equals("CIA") || title().equals("Sorry")) {
				String t = text();
				if (t.endsWith("Do you want to stop and fight?")) {
					// After a kill, the next fight prompt must report one agent still chasing,
					// since the chase began with two.
					assertTrue(t, !last.endsWith("killed an agent!") || t.startsWith("CIA\n1 CIA agent is still chasing you."));
					press("YES");
				} else {
					// Every message that is not the fight question is recorded as an ending,
					// including the Sorry screen.
					seen.add(t);
					press("OK");
				}
				last = t;
			}
			if (last.contains("bounty")) {
				// The bounty adds $200000 to the cash recorded before the chase.
				assertEquals(cash + 200000, money(title(), ","));
			} else if (last.contains("killed you")) {
				assertEquals("Game Over\nYou died very young.", text());
			}
		}
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList(ends)));
	}

	@Test
	public void gameOverCountsTheFinalSumAsHighScore() throws Exception {
		long seed = toChase(0, true, 1);
		// With one agent and YES to fight, the test reseeds until all agents are dead and the
		// bounty message shows.
		for (long k = 0; !text().contains("bounty"); k++) {
			assertTrue("no bounty", k < 100);
			toChase(seed, true, 1);
			seed(k);
			press("YES");
		}
		// From here on chance brings the CIA again after the last agent is dead, and finds drugs
		// when the suitcase is full.
		seed(10);
		press("OK");
		stats();
		highlight("Loan");
		press("DECREASE");
		long loan = money(text(), "up to");
		// Repaying one dollar more than the loan is refused; repaying exactly the loan clears it.
		enter(String.valueOf(loan + 1));
		assertEquals("Bank\nYour loan isn't that large.", text());
		press("OK");
		enter(String.valueOf(loan));
		highlight("Loan");
		press("DECREASE");
		assertEquals("Bank\nYou have no loan to pay back.", text());
		press("OK");
		highlight("Savings");
		press("INCREASE");
		enter("1000");
		press("BACK");
		// Free space is 100 minus the Suitcase count, and the buy fills it exactly.
		long room = 100 - Long.parseLong(stats().replaceAll("(?s).*Suitcase: (\\d+)/100.*", "$1"));
		press("BACK");
		String drug = cheapest();
		highlight(" " + drug + " ");
		press("BUY");
		assertEquals(drug + "\nYou can carry up to " + room + ".", text());
		enter(String.valueOf(room + 1));
		assertEquals("Sorry\nYou haven't got enough suitcase space.", text());
		press("OK");
		enter(String.valueOf(room));
		long sum = 0;
		// Flies until Game Over, summing the day's worth on each city screen.
		while (!title().equals("Game Over")) {
			assertTrue("each arrival leads on to the city: " + text(), toCity());
			String[] rows = text().split("\n");
			// The worth is the cash from the title plus quantity times price for each drug on
			// sale; rows showing none add 0.
			sum = money(rows[0], ",");
			for (int i = 1; i < rows.length; i++) {
				sum += rows[i].endsWith("none") ? 0 : Long.parseLong(rows[i].split(" ")[0]) * money(rows[i], " ");
			}
			String s = stats();
			assertTrue(s, s.contains("Loan: $0") && s.endsWith("Suitcase: 100/100\nGlocks: 1"));
			// Savings count with a further 1/32 added by the shift by 5; for example, $1000 adds
			// 31.
			sum += money(s, "Savings") + (money(s, "Savings") >> 5);
			press("BACK");
			press("FLY");
			choose("");
		}
		// The final message and the single high score must both equal the last day's sum.
		assertEquals("Game Over\nWell done! You made a cool $" + sum + " - a new high score!", text());
		press("OK");
		assertEquals("Dope Wars\nNew Game\nHigh Scores\nHelp\nAbout\nQuit Game", text());
		choose("High Scores");
		assertEquals("High Scores\n$" + sum, text());
	}

}
