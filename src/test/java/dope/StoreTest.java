/*
 * Checks what survives a restart with start(true), which keeps the record stores: a game saved on
 * quit, a save overwritten with bad bytes, and the high score list. playAndQuit plays from a seed
 * to a known state and returns the city and stats text. The resume tests compare that text with
 * what Resume Game shows after the restart.
 */
package dope;

import static dope.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * What the phone keeps across restarts: the saved game and the high scores.
 */
public class StoreTest {

	@Before
	public void startPhone() throws Exception {
		start(false);
	}

	/** Plays a few days from this seed, leaves for the menu and quits; returns the city and stats seen. */
	static String playAndQuit(long seed) throws Exception {
		newGame(seed);
		assertTrue(toCity());
		stats();
		highlight("Savings");
		press("INCREASE");
		// A deposit and a purchase put nonzero savings and stock into the state that is saved.
		enter("100");
		press("BACK");
		assertTrue(flyOn());
		highlight(" " + cheapest() + " ");
		press("BUY");
		enter("1");
		String seen = text() + "\n" + stats();
		press("BACK");
		press("EXIT");
		choose("Quit Game");
		return seen;
	}

	@Test
	public void quitSavesTheGameAndResumeRestoresIt() throws Exception {
		String seen = playAndQuit(11);
		start(true);
		assertEquals(RESUME_MENU, text());
		choose("Resume Game");
		assertEquals(seen, text() + "\n" + stats());
	}

	@Test
	public void corruptedSaveIsReportedAndDeleted() throws Exception {
		playAndQuit(12);
		// Opened without creating it, so the store must exist after the quit; record 1 is
		// overwritten with three bytes.
		RecordStore save = RecordStore.openRecordStore("dw_save", false);
		save.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
		save.closeRecordStore();
		start(true);
		choose("Resume Game");
		assertEquals("Sorry\nThe saved game seems to be corrupted. It has been deleted.", text());
		press("OK");
		assertEquals(MENU, text());
		// Once the bad save is deleted, a new game still saves and resumes.
		String seen = playAndQuit(13);
		start(true);
		choose("Resume Game");
		assertEquals(seen, text() + "\n" + stats());
	}

	@Test
	public void highScoresKeepTheTopFiveInOrderAcrossRestarts() throws Exception {
		HighScores scores = new HighScores();
		long[] added = {3000, 123456789, 7000, 2500, 9000, 4000};
		for (int i = 0; i < added.length; i++) {
			assertTrue(scores.addScore(added[i]));
		}
		// 4000 enters the full list by pushing out 2500; 2400 is below all five and is refused.
		assertFalse(scores.addScore(2400));
		start(true);
		assertEquals("Dope Wars\nNew Game\nHigh Scores\nHelp\nAbout\nQuit Game", text());
		choose("High Scores");
		// 123456789 shows as $123.45 M, and the list's title becomes Top 5 Scores.
		assertEquals("Top 5 Scores\n$123.45 M\n$9000\n$7000\n$4000\n$3000", text());
		press("BACK");
		assertEquals("Dope Wars", title());
	}

}
