/*
 * JUnit tests that start the MineSweeper MIDlet under MicroEmulator's headless host and drive it
 * through soft-key commands and key presses, as a player would. They check the fields of the
 * midlet and its GameScreen. start() launches a fresh MIDlet before each test and waits for the
 * main menu. The helpers build on each other: press fires a command, choose and setPreferences go
 * through the menu and form, and moveTo, open and flag steer the cursor. view and mines read the
 * field back, and newGameWithMineAt retries games until the layout the test needs comes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet as a user does, started by MicroEmulator as the phone starts it. */
public class MineSweeperTest
{
	MineSweeper midlet;
	GameScreen screen;

	@Before
	public void start() throws Exception
	{
		// The --rms memory option asks MicroEmulator for in-memory record stores. The
		// --appclassloader system option loads the MIDlet with the test's own class loader, so the
		// cast to MineSweeper on the next line can succeed.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MineSweeper"});
		midlet = (MineSweeper)MIDletBridge.getCurrentMIDlet();
		screen = midlet.screen;
		assertShown(midlet.mainMenu);
	}

	/** The host sets the current screen on its own thread, so this waits for it. */
	void assertShown(Displayable d) throws InterruptedException
	{
		// Polls every 20 ms for at most 250 rounds, about 5 s. If d is still not current,
		// assertSame then fails and reports both screens.
		for (int i = 0; i < 250 && midlet.display.getCurrent() != d; i++)
			Thread.sleep(20);
		assertSame(d, midlet.display.getCurrent());
	}

	/** Fires the command labelled label on d, as its soft key does. */
	void press(Displayable d, String label) throws Exception
	{
		// getCommands and getCommandListener are not public, so they are looked up as declared
		// methods and made accessible. The listener is then called directly on the test thread, so
		// its effects on game state can be read at once.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector)commands.invoke(d);
		for (int i = 0; i < v.size(); i++)
		{
			Command c = (Command)v.elementAt(i);
			if (c.getLabel().equals(label))
			{
				((CommandListener)listener.invoke(d)).commandAction(c, d);
				return;
			}
		}
		// Reached only when no command on d has exactly this label.
		throw new AssertionError("no command " + label);
	}

	/** Selects entry in the main menu and chooses it. */
	void choose(String entry) throws Exception
	{
		// The trailing "|" matches whole entries only, so "New Game|" is not found inside
		// "Continue Game|". On failure the message lists the entries present.
		assertTrue(entries(), entries().indexOf(entry + "|") >= 0);
		for (int i = 0; i < midlet.mainMenu.size(); i++)
			if (midlet.mainMenu.getString(i).equals(entry))
				midlet.mainMenu.setSelectedIndex(i, true);
		press(midlet.mainMenu, "Choose");
	}

	String entries()
	{
		// Each entry is followed by "|", for example "New Game|Preferences|Instructions|".
		String s = "";
		for (int i = 0; i < midlet.mainMenu.size(); i++)
			s += midlet.mainMenu.getString(i) + "|";
		return s;
	}

	void setPreferences(int width, int height, int mines) throws Exception
	{
		choose("Preferences");
		assertShown(midlet.preferences);
		midlet.preferences.widthField.setString("" + width);
		midlet.preferences.heightField.setString("" + height);
		midlet.preferences.bombsField.setString("" + mines);
		// The form's Exit command is where the typed values are taken.
		press(midlet.preferences, "Exit");
		assertShown(midlet.mainMenu);
	}

	void newGame(int width, int height, int mines) throws Exception
	{
		setPreferences(width, height, mines);
		choose("New Game");
		assertShown(screen);
	}

	/** Starts games until one has a mine on x, y. */
	void newGameWithMineAt(int width, int height, int mines, int x, int y) throws Exception
	{
		newGame(width, height, mines);
		// Each Exit and New Game pair lays a fresh field with the same preferences. With one mine
		// on 3 squares, 200 misses in a row have a chance of (2/3)^200.
		for (int i = 0; i < 200 && !screen.hasBomb(x, y); i++)
		{
			press(screen, "Exit");
			choose("New Game");
		}
		assertTrue(screen.hasBomb(x, y));
	}

	void key(int gameAction)
	{
		// getKeyCode maps the game action to whatever key the emulated device binds to it.
		screen.keyPressed(screen.getKeyCode(gameAction));
	}

	void moveTo(int x, int y)
	{
		// Moves along the row first, then along the column, one key press per step.
		while (screen.cursorX != x)
			key(screen.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
		while (screen.cursorY != y)
			key(screen.cursorY < y ? Canvas.DOWN : Canvas.UP);
	}

	void open(int x, int y)
	{
		moveTo(x, y);
		screen.keyPressed(Canvas.KEY_STAR);
	}

	void flag(int x, int y)
	{
		moveTo(x, y);
		screen.keyPressed(Canvas.KEY_POUND);
	}

	/** The field row by row: O open, F flagged, - closed. */
	String view()
	{
		String s = "";
		for (int y = 0; y < screen.fieldHeight; y++)
		{
			for (int x = 0; x < screen.fieldWidth; x++)
				s += screen.isOpen(x, y) ? "O" : screen.hasFlag(x, y) ? "F" : "-";
			// Rows are joined by "|" with none after the last, as in "OOOO-|FOOO-".
			s += y < screen.fieldHeight - 1 ? "|" : "";
		}
		return s;
	}

	int mines()
	{
		int n = 0;
		for (int x = 0; x < screen.fieldWidth; x++)
			for (int y = 0; y < screen.fieldHeight; y++)
				if (screen.hasBomb(x, y))
					n++;
		return n;
	}

	@Test
	public void startShowsMainMenu()
	{
		// "Continue Game" is absent until a game has been left unfinished.
		assertEquals("New Game|Preferences|Instructions|", entries());
	}

	@Test
	public void newGameLaysFieldOfPreferences() throws Exception
	{
		// The preferences at start give a 15x10 field with 24 mines.
		choose("New Game");
		assertShown(screen);
		assertEquals(15, screen.fieldWidth);
		assertEquals(10, screen.fieldHeight);
		assertEquals(24, mines());
		assertEquals(GameScreen.PLAYING, screen.gameStatus);
		assertEquals(24, screen.bombsLeft);
		assertEquals(0, screen.elapsedTime);
		press(screen, "Exit");
		// Asking for 9 mines on 2x2 yields 4, so the count is capped at the number of squares.
		newGame(2, 2, 9);
		assertEquals(4, mines());
		assertEquals(4, screen.bombsLeft);
	}

	@Test
	public void arrowKeysMoveCursorWithinFieldAndScrollWindow() throws Exception
	{
		choose("New Game");
		key(Canvas.LEFT);
		key(Canvas.UP);
		key(Canvas.RIGHT);
		key(Canvas.DOWN);
		assertEquals(1, screen.cursorX);
		assertEquals(1, screen.cursorY);
		// The window is narrower than the field, so moving right must scroll it.
		assertTrue(screen.windowWidth < 15);
		for (int i = 0; i < 20; i++)
			key(Canvas.RIGHT);
		assertEquals(14, screen.cursorX);
		// After 20 presses the cursor stops at column 14, and the window's right edge sits on the
		// field's last column.
		assertEquals(15 - screen.windowWidth, screen.windowOriginX);
		for (int i = 0; i < 20; i++)
			key(Canvas.LEFT);
		assertEquals(0, screen.cursorX);
		assertEquals(0, screen.windowOriginX);
		key(Canvas.UP);
		assertEquals(0, screen.cursorY);
	}

	@Test
	public void starOpensSquareOnce() throws Exception
	{
		newGameWithMineAt(3, 1, 1, 1, 0);
		// The timer starts with the first opening, not with the new game.
		assertEquals(0, screen.startTime);
		open(2, 0);
		assertEquals("--O", view());
		// The count of 1 comes from the mine at (1,0).
		assertEquals(1, screen.getNeighboorCount(2, 0));
		assertTrue(screen.startTime != 0);
		long started = screen.startTime;
		open(2, 0);
		assertEquals(GameScreen.PLAYING, screen.gameStatus);
		// Two safe squares exist and one is open. Reopening (2,0) changed neither this count nor
		// startTime.
		assertEquals(1, screen.freeSitesLeft);
		assertEquals(started, screen.startTime);
		flag(0, 0);
		// Opening a flagged square does nothing.
		open(0, 0);
		assertEquals("F-O", view());
		assertEquals(1, screen.freeSitesLeft);
		flag(0, 0);
		// Once unflagged, (0,0) is the last safe square, so opening it wins.
		open(0, 0);
		assertEquals(GameScreen.COMPLETED, screen.gameStatus);
	}

	@Test
	public void emptySquareOpensItsRegionButNotFlags() throws Exception
	{
		// With the mine at (4,0), opening the empty (0,0) spreads up to the numbered column 3 and
		// stops there. (4,1) stays closed and the flag at (0,1) is kept.
		newGameWithMineAt(5, 2, 1, 4, 0);
		flag(0, 1);
		open(0, 0);
		assertEquals("OOOO-|FOOO-", view());
		assertEquals(GameScreen.PLAYING, screen.gameStatus);
	}

	@Test
	public void mineEndsGameAndLaterKeysDoNothing() throws Exception
	{
		newGame(2, 1, 1);
		int mine = screen.hasBomb(0, 0) ? 0 : 1;
		open(mine, 0);
		assertEquals(GameScreen.GAMEOVER, screen.gameStatus);
		// After GAMEOVER, star and pound change nothing, and the mine that was hit does not count
		// as open.
		open(1 - mine, 0);
		flag(1 - mine, 0);
		assertEquals("--", view());
		assertEquals(GameScreen.GAMEOVER, screen.gameStatus);
	}

	@Test
	public void openingLastSafeSquareThroughEmptyRegionWins() throws Exception
	{
		// (0,0) has no neighbouring mine and spreads to the numbered (1,0). That opens both safe
		// squares, so the game is won.
		newGameWithMineAt(3, 1, 1, 2, 0);
		open(0, 0);
		assertEquals("OO-", view());
		assertEquals(GameScreen.COMPLETED, screen.gameStatus);
	}

	@Test
	public void poundSetsAndClearsFlagsWithinMineCount() throws Exception
	{
		newGameWithMineAt(3, 1, 1, 2, 0);
		flag(0, 0);
		assertEquals(0, screen.bombsLeft);
		// With one mine, one flag brings bombsLeft to 0, so a second flag is refused.
		flag(1, 0);
		assertEquals("F--", view());
		flag(0, 0);
		assertEquals("---", view());
		assertEquals(1, screen.bombsLeft);
		open(1, 0);
		// An open square cannot be flagged.
		flag(1, 0);
		assertEquals("-O-", view());
		assertEquals(1, screen.bombsLeft);
	}

	@Test
	public void exitKeepsGameToContinueUntilItEnds() throws Exception
	{
		newGameWithMineAt(3, 1, 1, 2, 0);
		open(1, 0);
		press(screen, "Exit");
		assertShown(midlet.mainMenu);
		assertEquals("Continue Game|New Game|Preferences|Instructions|", entries());
		Thread.sleep(1500);
		choose("Continue Game");
		assertShown(screen);
		assertEquals("-O-", view());
		// 1.5 s passed in the menu, yet startTime is less than 1 s old, so time away from the game
		// is not counted.
		assertTrue(System.currentTimeMillis() - screen.startTime < 1000);
		press(screen, "Exit");
		choose("Preferences");
		assertShown(midlet.preferences);
		press(midlet.preferences, "Exit");
		choose("Continue Game");
		// Hitting the mine ends the game, so "Continue Game" leaves the menu.
		open(2, 0);
		press(screen, "Exit");
		assertEquals("New Game|Preferences|Instructions|", entries());
		choose("Instructions");
		assertShown(midlet.instructions);
	}

	@Test
	public void preferencesTakeEffectAtNextNewGame() throws Exception
	{
		newGame(4, 3, 2);
		assertEquals(4, screen.fieldWidth);
		assertEquals(3, screen.fieldHeight);
		assertEquals(2, mines());
		press(screen, "Exit");
		setPreferences(5, 6, 7);
		choose("Preferences");
		assertShown(midlet.preferences);
		// The form spans the screen, so its fields show.
		assertEquals(midlet.mainMenu.getHeight(), midlet.preferences.getHeight());
		// An empty width is not taken; Exit restores the last value, "5".
		midlet.preferences.widthField.setString("");
		press(midlet.preferences, "Exit");
		assertShown(midlet.mainMenu);
		assertEquals("5", midlet.preferences.widthField.getString());
		// Continuing keeps the old 4x3 game; the new preferences wait for New Game.
		choose("Continue Game");
		assertEquals(4, screen.fieldWidth);
		assertEquals(2, mines());
		press(screen, "Exit");
		choose("New Game");
		assertEquals(5, screen.fieldWidth);
		assertEquals(6, screen.fieldHeight);
		assertEquals(7, mines());
	}

	@Test
	public void preferencesStoredAtExitAreReadAtNextStart() throws Exception
	{
		setPreferences(5, 4, 3);
		press(midlet.mainMenu, "Exit");
		// A second MineSweeper built in the same process reads the record that the Exit command
		// stored.
		MineSweeper next = new MineSweeper();
		assertEquals("5 4 3", next.preferences.widthField.getString() + " " + next.preferences.heightField.getString() + " "
			+ next.preferences.bombsField.getString());
		assertEquals(5, next.screen.newGameWidth);
		assertEquals(4, next.screen.newGameHeight);
		assertEquals(3, next.screen.newGameBombCount);
	}

	@Test
	public void instructionsShowTextAndReturnToMenu() throws Exception
	{
		choose("Instructions");
		assertShown(midlet.instructions);
		assertTrue(((StringItem)midlet.instructions.get(0)).getText().indexOf("Use the * to open a square and # to toggle a flag.") >= 0);
		press(midlet.instructions, "Exit");
		assertShown(midlet.mainMenu);
	}

	@Test
	public void exitStoresPreferencesAndEndsMidlet() throws Exception
	{
		press(midlet.mainMenu, "Exit");
		// No MIDlet context is left, so the host has destroyed the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertEquals(1, RecordStore.openRecordStore("preferences", false).getNumRecords());
	}

	@Test
	public void lostGameShowsMinesFlagsAndCursor() throws Exception
	{
		newGameWithMineAt(3, 1, 1, 2, 0);
		flag(0, 0);
		open(1, 0);
		open(2, 0);
		press(screen, "Exit");
		assertShown(midlet.mainMenu);
		Image image = Image.createImage(screen.screenWidth, screen.screenHeight);
		// The game screen is no longer shown, so it is painted by hand into an off-screen image of
		// the screen's size.
		screen.setAllChanged();
		screen.paint(image.getGraphics());
		int[] row = new int[37];
		// Reads the first 37 pixels of the row 6 below the status bar. The mask drops the alpha
		// byte, so only RGB is compared.
		image.getRGB(row, 0, 37, 0, screen.statusHeight + 6, 37, 1);
		assertEquals(0xFF8000, row[7] & 0xFFFFFF);
		assertEquals(0xE0E0E0, row[19] & 0xFFFFFF);
		assertEquals(0x0000FF, row[24] & 0xFFFFFF);
		assertEquals(0x000000, row[31] & 0xFFFFFF);
	}
}
