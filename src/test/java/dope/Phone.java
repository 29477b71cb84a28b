package dope;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the real DopeWars MIDlet in MicroEmulator's headless mode as a player does: it reads the
 * screen that the phone shows and presses the commands on it.
 */
class Phone {

	/** Where MicroEmulator keeps the record stores (user.home is set by the build). */
	static final File STORES = new File(System.getProperty("user.home"), ".microemulator");

	/** The menu as it first shows, and with a game to resume. */
	static final String MENU = "Dope Wars\nNew Game\nHelp\nAbout\nQuit Game";
	static final String RESUME_MENU = "Dope Wars\nNew Game\nResume Game\nHelp\nAbout\nQuit Game";

	static DopeWars midlet;

	/**
	 * Starts the MIDlet, with the record stores of the last start or with none, and returns the
	 * first screen it shows; then waits for the menu.
	 */
	static Displayable start(boolean keepStores) throws Exception {
		// Only a MIDlet still running has a context to destroy.
		if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
			// The phone switches the last MIDlet off first, which saves a game that runs.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		if (!keepStores) {
			// No stores means no saved game and no high scores.
			delete(STORES);
		}
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
			"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "dope.DopeWars"});
		midlet = (DopeWars)MIDletBridge.getCurrentMIDlet();
		// The first screen is the splash, shown before the menu.
		Displayable first = waitFor(null);
		waitFor("Dope Wars");
		return first;
	}

	/** Waits, bounded, for a screen with this title (any screen for null) and returns it. */
	static Displayable waitFor(String title) throws InterruptedException {
		// Bound: 200 tries of 50 ms, about 10 seconds.
		for (int i = 0; i < 200; i++) {
			Displayable d = screen();
			if (d != null && (title == null || title.equals(d.getTitle()))) {
				return d;
			}
			Thread.sleep(50);
		}
		fail("no screen " + title);
		// Never reached, since fail throws.
		return null;
	}

	static Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static String title() {
		return screen().getTitle();
	}

	/** The title, then each list row or form item, a line each. */
	static String text() {
		Displayable d = screen();
		StringBuffer s = new StringBuffer(d.getTitle());
		if (d instanceof List) {
			for (int i = 0; i < ((List)d).size(); i++) {
				s.append('\n').append(((List)d).getString(i));
			}
		} else if (d instanceof Form) {
			for (int i = 0; i < ((Form)d).size(); i++) {
				Item item = ((Form)d).get(i);
				// A StringItem gives its text, other items such as text fields their label.
				s.append('\n').append(item instanceof StringItem ? ((StringItem)item).getText() : item.getLabel());
			}
		}
		return s.toString();
	}

	/** The command with this label on the current screen, or null. */
	static Command command(String label) throws Exception {
		// getCommands is not public, so it is reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector v = (Vector)commands.invoke(screen());
		for (int i = 0; i < v.size(); i++) {
			if (((Command)v.elementAt(i)).getLabel().equals(label)) {
				return (Command)v.elementAt(i);
			}
		}
		return null;
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Command c = command(label);
		assertTrue("no " + label + " on " + text(), c != null);
		act(c, screen());
	}

	/** Selects the first row with this text on the current list and presses SELECT. */
	static void choose(String row) throws Exception {
		highlight(row);
		// Acts as the select key on a list.
		act(List.SELECT_COMMAND, screen());
	}

	/** Highlights the first row with this text, for the command pressed next. */
	static void highlight(String row) {
		List l = (List)screen();
		for (int i = 0; i < l.size(); i++) {
			// Substring match, so "" matches the first row; choose("") flies to the first city
			// listed.
			if (l.getString(i).indexOf(row) >= 0) {
				l.setSelectedIndex(i, true);
				return;
			}
		}
		fail("no row " + row + " in " + text());
	}

	/** Types into the quantity field and presses OK. */
	static void enter(String value) throws Exception {
		((TextField)((Form)screen()).get(0)).setString(value);
		press("OK");
	}

	/**
	 * Runs the command on the phone's event thread, as a key press does, and waits until the
	 * screen it sets is shown.
	 */
	static void act(final Command c, final Displayable d) throws InterruptedException {
		final Display display = Display.getDisplay(midlet);
		final CountDownLatch done = new CountDownLatch(1);
		display.callSerially(new Runnable() {
			public void run() {
				midlet.commandAction(c, d);
				// Queued behind whatever the command queued, so the latch opens only after the new
				// screen is set.
				display.callSerially(new Runnable() {
					public void run() {
						done.countDown();
					}
				});
			}
		});
		// Quit ends the MIDlet, and its screens with it.
		for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS) && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			assertTrue("the phone hangs", i < 200);
		}
	}

	/** Seeds the game's own Random, so that chance plays the same way each run. */
	static void seed(long seed) throws Exception {
		// rand is private to DopeWars, so it is reached by reflection.
		Field rand = DopeWars.class.getDeclaredField("rand");
		rand.setAccessible(true);
		((Random)rand.get(midlet)).setSeed(seed);
	}

	/** Leaves a game for the menu the shortest way, and starts a new one with the Random seeded. */
	static void newGame(long seed) throws Exception {
		// EXIT is tried first, then the ways out of dialogs and forms.
		String[] ways = {"EXIT", "NO", "CANCEL", "BACK", "OK"};
		for (int i = 0; !title().equals("Dope Wars"); i++) {
			assertTrue("no way to the menu from " + text(), i < 100);
			for (int w = 0; w < ways.length; w++) {
				if (command(ways[w]) != null) {
					press(ways[w]);
					break;
				}
			}
		}
		seed(seed);
		choose("New Game");
	}

	/** Reads the news and turns down offers until the city screen; false where the CIA come. */
	static boolean toCity() throws Exception {
		for (int i = 0; i < 40; i++) {
			String t = title();
			if (t.equals("News")) {
				press("OK");
			} else if (t.equals("Suitcase") || t.equals("Guns")) {
				press("NO");
			} else {
				return isCity();
			}
		}
		return false;
	}

	static boolean isCity() {
		// Title abbreviations of the six cities, followed by cash.
		return title().matches("(Lon|NY|Ams|Bog|LA|Kab), .*");
	}

	/** Flies to any other city and follows news and offers; false where the CIA or the end come. */
	static boolean flyOn() throws Exception {
		press("FLY");
		choose("");
		return toCity();
	}

	/** The first amount of money after the text. */
	static long money(String text, String after) {
		// Skips non-$ characters after the text: money("Lon, $2000", ",") is 2000; with "" it is
		// the first amount.
		Matcher m = Pattern.compile(Pattern.quote(after) + "[^$]*\\$(\\d+)").matcher(text);
		assertTrue(after + " in " + text, m.find());
		return Long.parseLong(m.group(1));
	}

	/** The drug on sale on the city screen with the lowest price. */
	static String cheapest() {
		String[] rows = text().split("\n");
		String best = null;
		long low = Long.MAX_VALUE;
		for (int i = 1; i < rows.length; i++) {
			if (!rows[i].endsWith("none") && money(rows[i], "") < low) {
				low = money(rows[i], "");
				// The second word of a row such as "0 Acid $300".
				best = rows[i].split(" ")[1];
			}
		}
		// null when no drug is on sale.
		return best;
	}

	/** Opens Stats and returns its text. */
	static String stats() throws Exception {
		press("STATS");
		return text();
	}

	/** Removes a folder and all below it. */
	static void delete(File f) {
		File[] below = f.listFiles();
		// listFiles gives null for a plain file or a missing path; children go first, as a folder
		// must be empty to delete.
		for (int i = 0; below != null && i < below.length; i++) {
			delete(below[i]);
		}
		f.delete();
	}

}
