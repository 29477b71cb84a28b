package dope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Dope wars MIDlet class
 */
public class DopeWars extends MIDlet implements CommandListener {


	////////////////////////////////////////////////////////////////

	// Game constants


	public static final int NUM_DRUGS = 8;
	public static final int NUM_LOCATIONS = 6;
	public static final int NUM_MSGS = 17;
	public static final int NUM_DAYS = 31;

	public static final int NUM_TIPS = 5;

	public static final int ACID = 0;
	public static final int COCAINE = 1;
	public static final int KETAMINE = 2;
	public static final int ECSTASY = 3;
	public static final int HEROIN = 4;
	public static final int WEED = 5;
	public static final int SHROOMS = 6;
	public static final int SPEED = 7;

	public static final int LOAN_FACTOR = 5;
	public static final long MIN_LOAN = 5500;
	public static final long MAX_LOAN = 999999999;
	public static final long MIN_BAIL = 5500;
	public static final long INIT_CASH = 2000;
	public static final long COP_BOUNTY = 200000;

	public static final int NONE = 0;
	public static final int START = 1;
	public static final int ABOUT = 2;
	public static final int SPLASH = 3;
	public static final int SCORES = 4;
	public static final int NAME = 5;
	public static final int CITY = 6;
	public static final int EXIT = 7;
	public static final int STATS = 8;
	public static final int DEPOSIT = 9;
	public static final int BORROW = 10;
	public static final int REPAY = 11;
	public static final int WITHDRAW = 12;
	public static final int CHASE = 13;
	public static final int DIE = 14;
	public static final int ESCAPE = 15;
	public static final int PRISON = 16;
	public static final int CATCH = 17;
	public static final int BAIL = 18;
	public static final int SHOT = 19;
	public static final int NEWS = 20;
	public static final int COAT = 21;
	public static final int GUN = 22;
	public static final int BUY = 23;
	public static final int SELL = 24;
	public static final int FLY = 25;
	public static final int HELP = 26;
	public static final int LOAD = 27;
	public static final int MENU = 28;

	public static final int MAX_COPS = 3;

	public static final String NO_MONEY_MSG = "You don't have enough money.";
	public static final String NEG_QUANTITY_MSG = "Don't mess with these people.";

	private static final String SAVE_FILE_NAME = "dw_save";


	////////////////////////////////////////////////////////////////

	// Static game data


	// Drug names
	private Drug[] gameDrugs = {
		new Drug("Acid"),
		new Drug("Cocaine"),
		new Drug("Ketamine"),
		new Drug("Ecstasy"),
		new Drug("Heroin"),
		new Drug("Weed"),
		new Drug("Shrooms"),
		new Drug("Speed"),
	};


	// Locations
	private static final String gameLocations[] = {
		"London",
		"New York",
		"Amsterdam",
		"Bogota",
		"Los Angeles",
		"Kabul",
	};


	// Location abbreviations
	private static final String gameLocs[] = {
		"Lon",
		"NY",
		"Ams",
		"Bog",
		"LA",
		"Kab",
	};


	// The 17 random events
	private static final Message[] gameMessages = {
		new Message(26, "A bust sends Weed prices sky-high!", WEED, 4, 0, 0),
		new Message(40, "The cops seize a major Ecstasy shipment. Prices rocket!", ECSTASY, 4, 0, 0),
		new Message(50, "A bust sends Heroin prices sky-high!", HEROIN, 4, 0, 0),
		new Message(26, "The cops make a big bust. Ketamine prices are outrageous!", KETAMINE, 5, 0, 0),
		new Message(70, "The cops make a big bust. Cocaine prices are sky-high!", COCAINE, 4, 0, 0),
		new Message(30, "A bust sends Speed prices sky-high!", SPEED, 4, 0, 0),
		new Message(50, "Junkies will pay anything for Smack!", HEROIN, 8, 0, 0),
		new Message(40, "Addicts will pay anything for Amphetamine!", SPEED, 8, 0, 0),
		new Message(40, "Ravers are buying E at outrageous prices!", ECSTASY, 8, 0, 0),
		new Message(34, "Druggies are desperate for Shrooms!", SHROOMS, 8, 0, 0),
		new Message(70, "Demand for Charlie has soared!", COCAINE, 8, 0, 0),
		new Message(34, "Home-made LSD floods the market!", ACID, 0, 8, 0),
		new Message(20, "A Colombian shipment floors Weed prices!", WEED, 0, 4, 0),
		new Message(22, "Vets are selling Special-K on the cheap!", KETAMINE, 0, 8, 0),
		new Message(110, "You find some Blow in a luggage locker!", COCAINE, 0, 0, 3),
		new Message(90, "You meet a friend, who lays some Acid on you!", ACID, 0, 0, 6),
		new Message(70, "You find some Es in the subway!", ECSTASY, 0, 0, 4),
	};


	// Tips shown on the help screen
	private static final String gameTips[] = {
		"Ketamine prices are very volatile.",
		"Don't shoot at the CIA if you're about to retire with a fortune.",
		"You can make a killing by muling weed.",
		"The courts can often tell how big a player you are; keep enough cash on you to pay bail.",
		"A Glock in each hand is your best defence.",
	};


	// High scores
	HighScores gameScores;


	////////////////////////////////////////////////////////////////

	// Module attributes (initialized in startGame)


	private long myCash;
	private long myDebt;
	private long myBank;
	private int myCoat;
	private int myGuns;
	private int myTotal;
	private int myLocation;
	private int myDaysLeft;
	private int myCops;
	private boolean myLoanToday;
	private boolean myCopKiller;


	////////////////////////////////////////////////////////////////

	// Dynamic game data


	private int currState;
	private int currDrug;
	private long currBail;
	private long currLoan;
	private int currMsg;
	private int currTip;
	private boolean currGame;
	private Displayable currOutput;
	private boolean currError;

	private long[] currScores;
	private int currScoreIndex;

	private Display myDisplay;

	private List cityOutput;
	private List travelOutput;
	private List statsOutput;
	private List menuOutput;
	private Form userOutput;
	private List scoresOutput;

	private RecordStore saveStore;
	private boolean savedGame;


	////////////////////////////////////////////////////////////////

	// Buttons (global, since they get reused)


	private Command cancelButton = new Command("CANCEL", Command.SCREEN, 2);
	private Command noButton = new Command("NO", Command.SCREEN, 2);
	private Command backButton = new Command("BACK", Command.SCREEN, 1);
	private Command msgButton = new Command("OK", Command.SCREEN, 1);
	private Command questionButton = new Command("YES", Command.SCREEN, 1);
	private Command quantityButton = new Command("OK", Command.SCREEN, 1);
	private Command userButton = new Command("OK", Command.SCREEN, 1);
	private Command menuButton = new Command("OK", Command.SCREEN, 1);
	private Command buyButton = new Command("BUY", Command.SCREEN, 1);
	private Command sellButton = new Command("SELL", Command.SCREEN, 2);
	private Command flyButton = new Command("FLY", Command.SCREEN, 3);
	private Command statsButton = new Command("STATS", Command.SCREEN, 4);
	private Command exitButton = new Command("EXIT", Command.SCREEN, 5);
	private Command increaseButton = new Command("INCREASE", Command.SCREEN, 2);
	private Command decreaseButton = new Command("DECREASE", Command.SCREEN, 3);
	private Command travelButton = new Command("OK", Command.SCREEN, 1);


	// Allow one less than the maximum length of a long
	private int quantityLength = String.valueOf(Long.MAX_VALUE).length() - 1;
	private Random rand = new Random();


	////////////////////////////////////////////////////////////////

	// Event handling methods


	/**
	 * Constructor
	 */
	public DopeWars() {
		currState = NONE;
		initSavedGame();
		currTip = getRandom(NUM_TIPS);
		gameScores = new HighScores();
	}


	/**
	 * Starts the app.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (myDisplay == null) {
			myDisplay = Display.getDisplay(this);
			// Passes the menu built but not shown, so the splash screen can switch to it when
			// done.
			new SplashScreen(myDisplay, initMenu(false));
		} // if app has already been initialized
	} // startApp method


	/**
	 * Pause method (not used).
	 */
	protected void pauseApp() {
	} // pauseApp method


	/**
	 * Clean up code.
	 */
	protected void destroyApp(boolean unconditional) {
		// Only an active game is saved; saveGame also closes the record store.
		if (currGame) {
			saveGame();
		}
	} // destroyApp method


	/**
	 * Command button event handler.
	 */
	public void commandAction(Command c, Displayable d) {

		// Common actions (ok messages and cancel dialogs)
		if (c == cancelButton || c == msgButton) {
			displayOutput();
		}

		// App menu
		else if (c == menuButton || (d == menuOutput && c == List.SELECT_COMMAND)) {
			// Menu entries vary: "Resume Game" and "High Scores" are optional, so only New Game is
			// matched by fixed index and the last three by distance from the end. Index 1 is
			// Resume when present, otherwise High Scores.
			int index = menuOutput.getSelectedIndex();
			int size = menuOutput.size();
			if (index == 0) {
				startGame();
			} else if (index == size - 1) {
				quitGame();
			} else if (index == size - 2) {
				initAbout();
			} else if (index == size - 3) {
				initHelp();
			}
			else if (index == 1 && currGame) {
				currState = CITY;
				displayOutput();
			}
			else if (index == 1 && savedGame) {
				// loadGame deletes the store contents on failure, so a corrupted save is reported
				// once and not offered again.
				currGame = loadGame();
				if (currGame) {
					currState = LOAD;
					displayOutput();
				} else {
					showMsg("Sorry", "The saved game seems to be corrupted. It has been deleted.", MENU);
				}
			}
			else {
				initScores();
			}
		}

		// Back buttons
		else if (c == backButton) {
			switch (currState) {
				case HELP:
				case ABOUT:
				case SCORES:
					initMenu(true);
					break;
				// No break: falls into default, which only breaks.
				case STATS:
					// Rebuilt, so that the title shows the cash after any bank business.
					initCity();
				default:
					break;
			}
		}

		// Question dialogs
		else if (c == questionButton) {
			switch (currState) {
				case BAIL:
					payBail();
					break;
				case COAT:
					buyCoat();
					break;
				case GUN:
					buyGun();
					break;
				case CHASE:
					shootCops();
					break;
				default:
					break;
			}
		}

		else if (c == noButton) {
			switch (currState) {
				case BAIL:
					currState = PRISON;
					displayOutput();
					break;
				case COAT:
				case GUN:
					displayOutput();
					break;
				case CHASE:
					escapeCops(false);
					break;
				default:
					break;
			}
		}

		// OK button from quantity form
		else if (c == quantityButton) {
			long cash = 0;
			try {
				if (d instanceof Form) {
					Form f = (Form)d;
					if (f.get(0) instanceof TextField) {
						// An empty or unparsable field leaves cash at 0, which each check below
						// treats as a valid zero amount.
						cash = Long.parseLong(((TextField)f.get(0)).getString());
					}
				}
			} catch (Exception e) {}
			switch (currState) {
				case BORROW:
					checkBorrow(cash);
					break;
				case REPAY:
					checkRepay(cash);
					break;
				case DEPOSIT:
					checkDeposit(cash);
					break;
				case WITHDRAW:
					checkWithdraw(cash);
					break;
				case BUY:
					// Narrowing to int wraps large entries; the field allows up to 18 digits, so a
					// value above Integer.MAX_VALUE can turn negative or small here.
					checkBuyDrugs((int)cash);
					break;
				case SELL:
					checkSellDrugs((int)cash);
					break;
				default:
					break;
			}
		}

		// City buttons (selecting a list entry sells)
		else if (c == buyButton) {
			buyDrugs();
		}
		else if (c == sellButton || (d == cityOutput && c == List.SELECT_COMMAND)) {
			sellDrugs();
		}
		else if (c == exitButton) {
			initMenu(true);
		}
		else if (c == flyButton) {
			initTravel();
		}
		else if (c == travelButton || (d == travelOutput && c == List.SELECT_COMMAND)) {
			int index = travelOutput.getSelectedIndex();
			// The travel list leaves out the current city, so entries at or past it are shifted up
			// by one to get the real location index.
			if (index >= myLocation) {
				index++;
			}
			travelTo(index);
		}
		else if (c == statsButton) {
			initStats();
		}
		else if (c == increaseButton) {
			int index = statsOutput.getSelectedIndex();
			// Rows 2 and 3 of the stats list are Loan and Savings, matching the order initStats
			// appends them.
			if (index == 2) {
				if (myLoanToday) {
					showMsg("Sorry", "Only one loan per day.", STATS);
				} else {
					borrowMoney();
				}
			} else if (index == 3) {
				if (myCash == 0) {
					showMsg("Bank", "You have no money to deposit.", STATS);
				} else {
					askQuantity("Bank", "You can deposit up to " + formatMoney(myCash) + ".", DEPOSIT);
				}
			} else {
				showMsg("Sorry", "Your Swiss bankers only handle savings and loans.", STATS);
			}
		}
		else if (c == decreaseButton) {
			int index = statsOutput.getSelectedIndex();
			if (index == 2) {
				if (myDebt == 0) {
					showMsg("Bank", "You have no loan to pay back.", STATS);
				} else {
					repayMoney();
				}
			} else if (index == 3) {
				if (myBank == 0) {
					showMsg("Bank", "You have no money to withdraw.", STATS);
				} else {
					askQuantity("Bank", "You can withdraw up to " + formatMoney(myBank) + ".", WITHDRAW);
				}
			} else {
				showMsg("Sorry", "Your Swiss bankers only handle savings and loans.", STATS);
			}
		}
	}


	////////////////////////////////////////////////////////////////

	// Supporting methods


	/**
	 * Changes the user interface after a state change.
	 */
	private void displayOutput() {
		// After showError, OK returns to the saved quantity form instead of following currState,
		// so the user can enter a new value.
		if (currError) {
			currOutput.setCommandListener(this);
			myDisplay.setCurrent(currOutput);
			currError = false;
		} else {
			switch (currState) {
				case NONE:
					break;
				case MENU:
					initMenu(true);
					break;
				case CITY:
				case FLY:
					// FLY also maps here so cancelling the travel list goes back to the unchanged
					// city screen.
					cityOutput.setCommandListener(this);
					myDisplay.setCurrent(cityOutput);
					break;
				case STATS:
					statsOutput.setCommandListener(this);
					myDisplay.setCurrent(statsOutput);
					break;
				case SCORES:
				case NAME:
					initScores();
					break;
				case SPLASH:
					break;
				case ABOUT:
					break;
				case HELP:
					break;
				case DIE:
				case PRISON:
					gameOver();
					break;
				case SHOT:
					encounterCops(true);
					break;
				case CATCH:
					goToCourt();
					break;
				case ESCAPE:
				case BAIL:
				case COAT:
				case GUN:
				case BUY:
				case SELL:
				case LOAD:
					// Rebuilding the city refreshes myTotal and the title cash after any buy,
					// sell, fine or event.
					initCity();
					break;
				case CHASE:
					escapeCops(true);
					break;
				case WITHDRAW:
				case DEPOSIT:
				case BORROW:
				case REPAY:
					initStats();
					break;
				case NEWS:
					// Resumes the event scan after the last shown message, because currMsg was
					// moved past it.
					drugEvents();
					break;
				case EXIT:
					finishGame();
					break;
			}
		}
	}


	///////////////////////////////////////////////////////////////////

	// Generic methods (could be moved to a utility class)


	/**
	 * Assigns random values to the drug prices.
	 * @param unavailable the number of drugs that will be
	 * unavailable, and thus have a price of 0.
	 */
	private void priceDrugs(int unavailable) {
		gameDrugs[ACID].price = 334 + getRandom(4500);
		gameDrugs[COCAINE].price = 16406 + getRandom(12000);
		gameDrugs[KETAMINE].price = 4000 + getRandom(4000);
		gameDrugs[ECSTASY].price = 2018 + getRandom(1400);
		gameDrugs[HEROIN].price = 2893 + getRandom(7500);
		gameDrugs[WEED].price = 215 + getRandom(2000);
		gameDrugs[SHROOMS].price = 530 + getRandom(1300);
		gameDrugs[SPEED].price = 81 + getRandom(2700);
		// The same drug can be picked twice, so between 0 and unavailable drugs end up at price 0.
		for (int i = 0; i < unavailable; i++) {
			gameDrugs[getRandom(NUM_DRUGS)].price = 0;
		}
	}


	/**
	 * Generates a pseudo-random integer.
	 * @param max upper bound (exclusive) of the returned value.
	 * @return random (for practical purposes) integer in the
	 * range 0 to max - 1.
	 */
	private int getRandom(int max) {
		// nextInt() can be negative and Java's % keeps the dividend's sign, so a negative
		// remainder is shifted up by max; e.g. -7 % 5 = -2 becomes 3. The result is always in
		// 0..max-1, and max must be positive or the % throws.
		int num = rand.nextInt() % max;
		if (num < 0) {
			num += max;
		}
		return num;
	} // getRandom method


	private String formatMoney(long n) {
		final String dollar = "$";
		String money;
		// Keep it simple for less than $100M
		if (n < 100000000)
			money = dollar + n;
		// For anything over 100 mil, separate out the right 2 digits
		else {
			// Larger values print in millions with two decimals truncated; e.g. 123,456,789 gives
			// "$123.45 M". The ".0" keeps a single-digit fraction two places wide.
			money = dollar + (n / 1000000);
			int cents = (int)((n / 10000) % 100);
			money += (cents < 10) ? ".0" : ".";
			money += cents;
			money += " M";
		}
		return money;
	}


	////////////////////////////////////////////////////////////////

	// Menu methods


	/**
	 * Starts a game
	 */
	private void startGame() {
		currState = START;
		currGame = true;
		myCopKiller = false;
		for (int i = NUM_DRUGS - 1; i >= 0; i--) {
			gameDrugs[i].quantity = 0;
		}
		// Reset state
		myCash = INIT_CASH;
		// Every game begins with a MIN_LOAN debt, and myLoanToday starts true so no extra loan can
		// be taken on day one.
		myDebt = MIN_LOAN;
		myBank = 0;
		myCoat = 100;
		myGuns = 0;
		myTotal = 0;
		myDaysLeft = NUM_DAYS;
		myCops = getRandom(MAX_COPS) + 1;
		myLoanToday = true;
		// With currState START, travelTo skips interest and the day count, so the first day is
		// free.
		travelTo(0);
	}


	/**
	 * Completes a game
	 */
	private void finishGame() {
		currState = NONE;
		currGame = false;
		deleteSavedGame();
		initSavedGame();
		initMenu(true);
	}


	/**
	 * Calculates final score and displays end of game message
	 */
	private void gameOver() {
		// Calculate final score
		myCash += myBank;
		// Final score is cash plus savings minus debt plus every drug held at the current price;
		// prices are 0 after an arrest seized drugs or if unavailable.
		myCash -= myDebt;
		myBank = 0;
		myDebt = 0;
		for (int i = NUM_DRUGS - 1; i >= 0; i--) {
			myCash += gameDrugs[i].quantity * gameDrugs[i].price;
			gameDrugs[i].quantity = 0;
		}
		// Message depends on reason for game over
		if (currState == DIE) {
			showMsg("Game Over", "You died very young.", EXIT);
		} else if (myCash < 0) {
			showMsg("Game Over", "Your Swiss bankers have written you off.", EXIT);
		} else if (myCash > INIT_CASH) {
			String msg;
			if (currState == PRISON)
				msg = "Well done! Jailbird, you've got " + formatMoney(myCash) + " waiting for you";
			else
				msg = "Well done! You made a cool " + formatMoney(myCash);
			msg = msg + (gameScores.addScore(myCash) ? " - a new high score!" : ".");
			showMsg("Game Over", msg, EXIT);
		} else {
			showMsg("Game Over", "You didn't make any money.", EXIT);
		}
	}


	/**
	 * Terminates the MIDlet by instantly exiting the app. Cleanup
	 * is performed in the {@link #destroyApp(boolean) destroyApp} method.
	 */
	public void quitGame() {
		destroyApp(true);
		notifyDestroyed();
	}


	////////////////////////////////////////////////////////////////

	// Displayable initialization methods


	/**
	 * Creates the menu for main user interface
	 * @return reference to the new menu
	 */
	private List initMenu(boolean show) {
		menuOutput = new List("Dope Wars", Choice.IMPLICIT);
		menuOutput.append("New Game", null);
		// Resume appears for a running game or a stored one; commandAction relies on it being at
		// index 1.
		if (currGame || savedGame) {
			menuOutput.append("Resume Game", null);
		}
		if (gameScores.getNumScores() > 0) {
			menuOutput.append("High Scores", null);
		}
		menuOutput.append("Help", null);
		menuOutput.append("About", null);
		menuOutput.append("Quit Game", null);
		menuOutput.addCommand(menuButton);
		menuOutput.setCommandListener(this);
		if (show) {
			myDisplay.setCurrent(menuOutput);
		}
		return menuOutput;
	} // initMenu method


	/**
	 * Displays the high score listing.
	 */
	private void initScores() {
		currState = SCORES;
		scoresOutput = new List(gameScores.getTitle(), Choice.IMPLICIT);
		Vector scores = gameScores.getScores();
		int numScores = gameScores.getNumScores();
		// Copies the scores as longs for display; the Vector is expected to hold Long objects.
		currScores = new long[numScores];
		for (int i = 0; i < numScores; i++) {
			currScores[i] = ((Long)scores.elementAt(i)).longValue();
			scoresOutput.append(formatMoney(currScores[i]), null);
		} // for each score
		scoresOutput.addCommand(backButton);
		scoresOutput.setCommandListener(this);
		myDisplay.setCurrent(scoresOutput);
	}


	/**
	 * Displays the main user interface (aka the city screen).
	 */
	private void initCity() {
		// myTotal is recomputed here from the drug quantities; buy, sell and events depend on it
		// being current only after this runs.
		myTotal = 0;
		cityOutput = new List(gameLocs[myLocation] + ", " + formatMoney(myCash), Choice.IMPLICIT);
		for (int i = 0; i < NUM_DRUGS; i++) {
			myTotal += gameDrugs[i].quantity;
			String msg = gameDrugs[i].quantity + " " + gameDrugs[i].name + " ";
			msg = msg + (gameDrugs[i].price > 0 ? formatMoney(gameDrugs[i].price) : "none");
			cityOutput.append(msg, null);
		}

		cityOutput.addCommand(buyButton);
		cityOutput.addCommand(sellButton);
		cityOutput.addCommand(flyButton);
		cityOutput.addCommand(statsButton);
		cityOutput.addCommand(exitButton);

		cityOutput.setCommandListener(this);
		myDisplay.setCurrent(cityOutput);
		currState = CITY;
	} // initCity method


	/**
	 * Creates the location menu to fly to locations
	 */
	private void initTravel() {
		currState = FLY;
		travelOutput = new List("Travel", Choice.IMPLICIT);
		for (int i = 0; i < NUM_LOCATIONS; i++) {
			if (i != myLocation) {
				travelOutput.append(gameLocations[i], null);
			}
		}
		travelOutput.addCommand(cancelButton);
		travelOutput.addCommand(travelButton);

		travelOutput.setCommandListener(this);
		myDisplay.setCurrent(travelOutput);
	}


	/**
	 * Creates the about form
	 */
	private void initAbout() {
		currState = ABOUT;
		Form a = new Form("About");
		String msg = "Dope Wars v. "
			+ getAppProperty("MIDlet-Version")
			+ " (c) 2002 Sam Porter. All Rights Reserved.";
		a.append(msg);
		msg = "\n\nDope Wars was produced by Northwind Studio. For more info: " + getAppProperty("MIDlet-Info-URL");
		a.append(msg);
		a.append("\n\nProps to Jordan, Casey, Morgan, Riley, and Quinn!");
		a.addCommand(backButton);
		a.setCommandListener(this);
		myDisplay.setCurrent(a);
	} // initAbout method


	/**
	 * Creates the help form
	 */
	private void initHelp() {
		currState = HELP;
		Form a = new Form("Help");
		a.append("Objective: You have "
				+ NUM_DAYS
				+ " days to make your fortune. You start in "
				+ gameLocations[0]
				+ " with $"
				+ INIT_CASH
				+ " in cash. But you're $"
				+ MIN_LOAN
				+ " in debt and have "
				+ NUM_DAYS
				+ " days to make your fortune. Don't let the loan sharks or the CIA catch you!");

		a.append("\n\nInstructions: You traffic by choosing a narcotic at a given price and then selecting BUY or SELL. Players can move between cities by selecting FLY and then choosing the appropriate location. STATS enables you to view the time you have left and the size of your suitcase. You can also INCREASE or DECREASE the size of your loan here.");
		a.append("\n\nYour current game is saved when select QUIT.  You can restore the game in a later session by selecting RESUME GAME.");

		a.append("\n\nTip: " + gameTips[currTip]);

		a.addCommand(backButton);
		a.setCommandListener(this);
		myDisplay.setCurrent(a);
	} // initHelp method


	/**
	 * Initialises the user output for the stats option.
	 */
	private void initStats() {
		currState = STATS;
		statsOutput = new List("Stats", Choice.IMPLICIT);
		String msg;
		String dayStr = (myDaysLeft == 1 ? " day" : " days");
		msg = "Time: " + myDaysLeft + dayStr;
		statsOutput.append(msg, null);
		msg = "Cash: " + formatMoney(myCash);
		statsOutput.append(msg, null);
		msg = "Loan: " + formatMoney(myDebt);
		statsOutput.append(msg, null);
		msg = "Savings: " + formatMoney(myBank);
		statsOutput.append(msg, null);
		msg = "Suitcase: " + myTotal + "/" + myCoat;
		statsOutput.append(msg, null);
		if (myGuns > 0) {
			msg = "Glocks: " + myGuns;
			statsOutput.append(msg, null);
		}

		statsOutput.addCommand(backButton);
		statsOutput.addCommand(increaseButton);
		statsOutput.addCommand(decreaseButton);
		statsOutput.setCommandListener(this);
		myDisplay.setCurrent(statsOutput);
	} // initStats method


	/**
	 * Initialises a question/answer form.
	 * @param title form title
	 * @param question question to ask
	 */
	private void askQuestion(String title, String question, int state) {
		currState = state;
		Form f = new Form(title);
		f.append(question);
		f.addCommand(noButton);
		f.addCommand(questionButton);
		f.setCommandListener(this);
		myDisplay.setCurrent(f);
	} // askQuestion method


	/**
	 * Initialises a numeric quantity form.
	 * @param title form title
	 * @param question question to ask
	 */
	private void askQuantity(String title, String question, int state) {
		currState = state;
		Form f = new Form(title);
		// Field length is one digit shorter than Long.MAX_VALUE so any entry fits in a long for
		// parseLong.
		TextField q = new TextField(question, "", quantityLength, TextField.NUMERIC);
		f.append(q);
		f.addCommand(cancelButton);
		f.addCommand(quantityButton);
		f.setCommandListener(this);
		myDisplay.setCurrent(f);
		// Kept so that showError can return to this form.
		currOutput = f;
	} // askQuantity method


	/**
	 * Shows a message to the user (1 OK button).
	 * @param title form title
	 * @param msg message to show
	 * @param newState new state to transition to on OK
	 */
	private void showMsg(String title, String msg, int newState) {
		currState = newState;
		Form f = new Form(title);
		f.append(msg);
		f.addCommand(msgButton);
		f.setCommandListener(this);
		myDisplay.setCurrent(f);
	}


	/**
	 * Returns to the preceding form because the user did
	 * something wrong. Basically a call to showMsg() followed
	 * by a call to displayOutput(); used to simplify the
	 * processing of user input.
	 * @param title form title
	 * @param msg message to show
	 * @param newState new state to transition to on OK
	 */
	private void showError(String title, String msg, int newState) {
		// Flags displayOutput to return to currOutput instead of acting on newState.
		currError = true;
		showMsg(title, msg, newState);
	}


	////////////////////////////////////////////////////////////////

	// Game methods that change state


	/**
	 * Travels to a location
	 */
	private void travelTo(int location) {
		//Get the location
		myLocation = location;
		//Calculate the outstanding interest
		if (currState != START) {
			// Ouch!
			myDebt += (int) (myDebt / 6);
			// Bank interest
			myBank += (myBank >> 5);
			//Trip takes a day
			myDaysLeft--;
			//New loan possible
			myLoanToday = false;
		}
		// Game over if out of time
		if (myDaysLeft == 0) {
			gameOver();
		} else {
			//Price the drugs
			priceDrugs(2);
			//Event messages
			currMsg = 0;
			drugEvents();
		}
	}


	/**
	 * Calculates further random events.
	 */
	private void otherEvents() {
		// Offers are checked in order and at most one event happens per arrival; cops come only
		// when carrying drugs.
		if (getRandom(12) == 0 && myCash >= (INIT_CASH / 10)) {
			askQuestion("Suitcase", "Buy a bigger false-bottomed suitcase?", COAT);
		} else if (myGuns < 2 && getRandom(15) == 0 && myCash >= (INIT_CASH / 5)) {
			askQuestion("Guns", "Buy a Glock ceramic pistol?", GUN);
		} else if (getRandom(10) == 0 && myTotal > 0) {
			encounterCops(false);
		} else {
			initCity();
		}
	}






	/**
	 * Displays the drug events
	 */
	private void drugEvents() {
		for (int i = currMsg; i < NUM_MSGS; i++) {
			if (getRandom(gameMessages[i].freq) == 0) {
				// Price events need the drug to be on sale; find events (extra > 0) apply even
				// when it is not.
				if ((gameDrugs[gameMessages[i].drug].price != 0) || (gameMessages[i].extra != 0)) {
					if (gameMessages[i].dearer > 0) {
						gameDrugs[gameMessages[i].drug].price *= gameMessages[i].dearer;
					}
					else if (gameMessages[i].cheaper > 0) {
						gameDrugs[gameMessages[i].drug].price /= gameMessages[i].cheaper;
					}
					else {
						// Found drugs are capped by free suitcase space, e.g. coat 100, total 98,
						// extra 6 adds only 2.
						if (myTotal + gameMessages[i].extra > myCoat) {
							gameDrugs[gameMessages[i].drug].quantity += (myCoat - myTotal);
							myTotal = myCoat;
						} else {
							gameDrugs[gameMessages[i].drug].quantity += gameMessages[i].extra;
							myTotal += gameMessages[i].extra;
						}
					}
					// Records where to resume, so each event can fire at most once per arrival and
					// they show one at a time.
					currMsg = i+1;
					showMsg("News", gameMessages[i].msg, NEWS);
					return;
				}
			}
		}
		otherEvents();
	}


	/**
	 * Requests the user for the quantity of drugs to buy.
	 */
	private void buyDrugs() {
		String question;
		currDrug = cityOutput.getSelectedIndex();
		if (gameDrugs[currDrug].price == 0) {
			showMsg("Sorry", gameDrugs[currDrug].name + " isn't on sale.", CITY);
		} else if (gameDrugs[currDrug].price > myCash) {
			showMsg("Sorry", NO_MONEY_MSG, CITY);
		} else if (myTotal == myCoat) {
			showMsg("Sorry", "Your suitcase is full.", CITY);
		} else {
			// Affordable count is cash divided by price, truncated; the prompt shows the lower of
			// this and free space.
			int affordable = (int) (myCash / gameDrugs[currDrug].price);
			if (affordable + myTotal > myCoat) {
				question = "You can carry up to " + (myCoat - myTotal) + ".";
			} else {
				question = "You can afford " + affordable + " at " +
					formatMoney(gameDrugs[currDrug].price) + " each.";
			}
			askQuantity(gameDrugs[currDrug].name, question, BUY);
		}
	}

	/**
	 * Checks the number of drugs to buy and then requests payment.
	 */
	private void checkBuyDrugs(int quantity) {
		if (quantity < 0) {
			showError("Careful", NEG_QUANTITY_MSG, BUY);
		} else if ((long)quantity * gameDrugs[currDrug].price > myCash) {
			showError("Sorry", NO_MONEY_MSG, BUY);
		} else if ((long)quantity + myTotal > myCoat) {
			showError("Sorry", "You haven't got enough suitcase space.", BUY);
		} else {
			myCash -= quantity * gameDrugs[currDrug].price;
			gameDrugs[currDrug].quantity += quantity;
			displayOutput();
		}
	}


	/**
	 * Buys a new coat or guns.
	 */
	private void buyCoat() {
		myCash -= INIT_CASH / 10;
		myCoat += 40;
		displayOutput();
	}


	private void buyGun() {
		myCash -= INIT_CASH / 5;
		myGuns++;
		displayOutput();
	}


	/**
	 * Pay bail to get out of prison
	 */
	private void payBail() {
		myCash -= currBail;
		displayOutput();
	}


	/**
	 * Checks the amount of money to deposit and requests it
	 * from the user.
	 */
	private void checkDeposit(long cash) {
		if (cash < 0) {
			showError("Careful", NEG_QUANTITY_MSG, DEPOSIT);
		} else if (myCash < cash) {
			showError("Sorry", NO_MONEY_MSG, DEPOSIT);
		} else {
			myBank += cash;
			myCash -= cash;
			displayOutput();
		}
	}


	/**
	 * Checks the amount of money to withdraw and hands it
	 * over to the user.
	 */
	private void checkWithdraw(long cash) {
		if (cash < 0) {
			showError("Careful", NEG_QUANTITY_MSG, WITHDRAW);
		} else if (myBank < cash) {
			showError("Sorry", "You don't have that much in the bank.", WITHDRAW);
		} else {
			myBank -= cash;
			myCash += cash;
			displayOutput();
		}
	}


	/**
	 * Offers the maximum loan possible to the user
	 */
	private void borrowMoney() {
		// Offer is five times cash, at least MIN_LOAN, and capped so cash plus loan stays within
		// MAX_LOAN; e.g. 2000 cash gives 10000.
		currLoan = LOAN_FACTOR * myCash;
		if (currLoan < MIN_LOAN) {
			currLoan = MIN_LOAN;
		} else if (currLoan + myCash > MAX_LOAN) {
			currLoan = MAX_LOAN - myCash;
		}
		askQuantity("Bank", "You can borrow up to " + formatMoney(currLoan) + ".", BORROW);
	}


	/**
	 * Checks the amount of money to borrow and hands it
	 * over to the user.
	 */
	private void checkBorrow(long cash) {
		// Zero, including an empty field, returns to stats without using up the daily loan.
		if (cash == 0) {
			displayOutput();
		} else if (cash < 0) {
			showError("Careful", NEG_QUANTITY_MSG, BORROW);
		} else if (cash > currLoan) {
			showError("Sorry", "You can't borrow that much.", BORROW);
		} else {
			myDebt += cash;
			myCash += cash;
			myLoanToday = true;
			displayOutput();
		}
	}


	/**
	 * Requests the maximum amount of repayable cash from the user.
	 */
	private void repayMoney() {
		// Repayment offer is capped by both cash and debt.
		long max = (myCash < myDebt ? myCash : myDebt);
		askQuantity("Bank", "You can pay back up to " + formatMoney(max) + ".", REPAY);
	}


	/**
	 * Checks the amount of cash to repay and takes it.
	 */
	private void checkRepay(long cash) {
		if (cash < 0) {
			showError("Careful", NEG_QUANTITY_MSG, REPAY);
		} else if (cash > myCash) {
			showError("Sorry", "You can't afford to repay that much.", REPAY);
		} else if (cash > myDebt) {
			showError("Bank", "Your loan isn't that large.", REPAY);
		} else {
			myDebt -= cash;
			myCash -= cash;
			displayOutput();
		}
	}


	/**
	 * Checks the number of drugs to sell and then requests payment.
	 */
	private void sellDrugs() {
		String question;
		currDrug = cityOutput.getSelectedIndex();
		if (gameDrugs[currDrug].quantity == 0) {
			showMsg("Sorry", "You don't have any " + gameDrugs[currDrug].name + " to sell.", CITY);
		} else if (gameDrugs[currDrug].price == 0) {
			showMsg("Sorry", "Nobody wants to buy " + gameDrugs[currDrug].name + ".", CITY);
		} else {
			askQuantity(gameDrugs[currDrug].name,
			"You can sell up to " +
			gameDrugs[currDrug].quantity +
			" at " +
			formatMoney(gameDrugs[currDrug].price) + " each.", SELL);
		}
	}


	/**
	 * Checks the amount of drugs selected for sale and requests it
	 * from the user.
	 */
	private void checkSellDrugs(int quantity) {
		if (quantity < 0) {
			showError("Careful", NEG_QUANTITY_MSG, SELL);
		} else if (quantity > gameDrugs[currDrug].quantity) {
			showError("Sorry", "You don't have that much to sell.", SELL);
		} else {
			myCash += quantity * gameDrugs[currDrug].price;
			gameDrugs[currDrug].quantity -= quantity;
			displayOutput();
		}
	}


	/**
	 * Encounter some cops...
	 */
	private void encounterCops(boolean chasing) {
		// With no agents left there is no chase: the new city is shown.
		if (myCops == 0) {
			initCity();
			return;
		}
		String msg = myCops + " CIA agent";
		if (myCops == 1) {
			msg = msg + " is";
		} else {
			msg = msg + "s are";
		}
		if (chasing) {
			msg = msg + " still";
		}
		msg = msg + " chasing you.";
		if (myGuns > 0) {
			askQuestion("CIA", msg + " Do you want to stop and fight?", CHASE);
		} else {
			showMsg("CIA", msg, CHASE);
		}
	}


	/**
	 * Try to escape the cops.
	 */
	private void escapeCops(boolean chasing) {
		// More agents make escape harder: with 1 agent the odds of being pinned are 1 in 5, with 3
		// agents 1 in 3. Pinned players are caught 1 in 6 times, otherwise the chase repeats.
		if (getRandom(MAX_COPS * 2 - myCops) == 0) {
			if (getRandom(6) == 0) {
				showMsg("CIA", "The CIA have caught you!", CATCH);
			} else {
				if (chasing) {
					escapeCops(true);
				} else {
					encounterCops(true);
				}
			}
		} else {
			showMsg("CIA", "You escaped the CIA.", ESCAPE);
		}
	}


	/**
	 * Shoot at the cops!
	 */
	private void shootCops() {
		// Each Glock raises hit chance: 1 gun gives 1 in 4, 2 guns 1 in 3. myGuns is kept below 2
		// by otherEvents.
		if (getRandom(5 - myGuns) == 0) {
			myCops--;
			myCopKiller = true;
			if (myCops == 0) {
				myCash = myCash + COP_BOUNTY;
				showMsg("CIA", "You've killed all the agents! The Russian mafia give you a " + formatMoney(COP_BOUNTY) + " bounty.", ESCAPE);
			} else {
				showMsg("CIA", "You've killed an agent!", SHOT);
			}
		} else {
			// Return fire hits 1 in 2 * agents times; a hit kills 1 in 5 times, otherwise it leads
			// to arrest.
			if (getRandom(2 * myCops) == 0) {
				if (getRandom(5) == 0) {
					showMsg("CIA", "The agents killed you!", DIE);
				} else {
					showMsg("CIA", "You've been wounded and caught!", CATCH);
				}
			} else {
				showMsg("CIA", "Clips emptied but nobody got hit.", SHOT);
			}
		}
	}


	/**
	 * Attempt to get bail
	 */
	private void goToCourt() {
		// Arrest seizes all drugs and guns before bail is decided.
		for (int i = 0; i < NUM_DRUGS; i++)
			gameDrugs[i].quantity = 0;
		myGuns = 0;
		if (myCopKiller) {
			showMsg("Sorry", "Cop-killers don't get bail.", PRISON);
		}
		else {
			// Bail is cash plus savings rounded down to thousands, at least MIN_BAIL, but must be
			// paid from cash alone; e.g. 7400 cash and 3900 saved gives 10000.
			currBail = (myCash / 1000 + myBank / 1000) * 1000;
			if (currBail < MIN_BAIL)
				currBail = MIN_BAIL;
			if (myCash < currBail)
				showMsg("Sorry", "You can't afford bail.", PRISON);
			else
				askQuestion("Bail",
						"Do you want to pay a " + formatMoney(currBail) + " bail?",
						BAIL);
		}
	}


	/**
	 * Open the save store
	 */
	private void initSavedGame() {
		savedGame = false;
		try {
			saveStore = RecordStore.openRecordStore(SAVE_FILE_NAME, true);
			// A single record with data means a resumable game. An empty store gets one empty
			// record so that record 1 always exists for setRecord and getRecord later.
			if (saveStore.getNumRecords() == 1) {
				if (saveStore.getRecord(1) != null)
					savedGame = true;
			} else {
				saveStore.addRecord(null, 0, 0);
			}
		} catch (Exception e) {}
	}


	/**
	 * Save the game
	 */
	private void saveGame() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		try {
			// Writes drugs from the last index down to 0; loadGame reads in this exact order and
			// field sequence, so any reordering or new field needs a matching change there.
			for (int d = NUM_DRUGS; --d >= 0;) {
				os.writeInt(gameDrugs[d].price);
				os.writeInt(gameDrugs[d].quantity);
			}
			os.writeLong(myCash);
			os.writeLong(myDebt);
			os.writeLong(myBank);
			os.writeInt(myCoat);
			os.writeInt(myGuns);
			os.writeInt(myLocation);
			// myTotal and the daily flags are not saved except as written here; myTotal is rebuilt
			// by initCity when LOAD leads to the city screen.
			os.writeInt(myDaysLeft);
			os.writeInt(myCops);
			os.writeBoolean(myLoanToday);
			os.writeBoolean(myCopKiller);
			byte[] data = bos.toByteArray();
			// The store always holds exactly one record, id 1, made empty by initSavedGame;
			// setRecord overwrites it rather than adding a second one.
			saveStore.setRecord(1, data, 0, data.length);
			saveStore.closeRecordStore();
		} catch (Exception e) {
			// Delete savedGame file if anything goes wrong
			deleteSavedGame();
		}
	}


	/**
	 * Load the game
	 * @return true if game was loaded successfully.
	 */
	private boolean loadGame() {
		boolean success = true;
		try {
			byte[] data = saveStore.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream is = new DataInputStream(bis);
			// Reads the drugs in the same reverse order saveGame writes them; both loops and the
			// field order below must change together or every later value is misread.
			for (int d = NUM_DRUGS; --d >= 0;) {
				gameDrugs[d].price = is.readInt();
				gameDrugs[d].quantity = is.readInt();
			}
			myCash = is.readLong();
			myDebt = is.readLong();
			myBank = is.readLong();
			myCoat = is.readInt();
			myGuns = is.readInt();
			// Resume shows the city of this index, so the save format and the gameLocs table must
			// agree on 0..NUM_LOCATIONS-1.
			myLocation = is.readInt();
			myDaysLeft = is.readInt();
			myCops = is.readInt();
			myLoanToday = is.readBoolean();
			myCopKiller = is.readBoolean();
		} catch (Exception e)	 {
			// Delete savedGame file if anything goes wrong, and reopen it for the next save
			deleteSavedGame();
			initSavedGame();
			success = false;
		}
		return success;
	}

	private void deleteSavedGame() {
		try {
			// Emptying record 1 keeps the store's one-record layout, so initSavedGame reports no
			// saved game next time. Only if that fails is the whole store removed.
			saveStore.setRecord(1, null, 0, 0);
			saveStore.closeRecordStore();
		} catch (Exception e) {
			try {
				saveStore.closeRecordStore();
				RecordStore.deleteRecordStore(SAVE_FILE_NAME);
			} catch (Exception ee) {}
		}
		savedGame = false;
	} // deleteSavedGame method


}
