import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The main Midlet. */
public class MineSweeper extends MIDlet implements CommandListener
{
	/** The main display object for the MineSweeper midlet. */
	Display display = null;

	/** The main menu for this game. */
	List mainMenu = null;

	/** The preferences object for the MineSweeper midlet. */
	Preferences preferences = null;

	/** The exit fom mainmenu command. */
	Command exitCmd = null;

	/** The choose command. */
	Command chooseCmd = null;

	/** The game screen. */
	GameScreen screen = null;

	/** The instructions form. */
	Instructions instructions = null;

	/** True if a game is running. */
	boolean gameRunning;

	/**
	 * Creates a new MineSweeper object.
	 */
	public MineSweeper()
	{
		mainMenu = new List("Main Menu", List.IMPLICIT);
		exitCmd = new Command("Exit", Command.EXIT, 1);
		chooseCmd = new Command("Choose", Command.OK, 1);
		mainMenu.addCommand(exitCmd);
		mainMenu.addCommand(chooseCmd);
		mainMenu.setCommandListener(this);
		// The screen and preferences must both exist before setPreferences passes values between
		// them.
		screen = new GameScreen(this);
		preferences = new Preferences(this);
		setPreferences();
		instructions = new Instructions(this);
		// Set before initMenuItems so no Continue entry is shown at launch.
		gameRunning = false;
		initMenuItems();
	}

	/**
	 * Initializes the items of the main menu.
	 */
	public void initMenuItems()
	{
		/* Remove all options, then add them again */
		while (mainMenu.size() > 0)
			mainMenu.delete(0);

		// When shown, Continue takes index 0 and shifts the other entries down by one;
		// commandAction undoes the shift.
		if (gameRunning)
			mainMenu.append("Continue Game", null);
		mainMenu.append("New Game", null);
		mainMenu.append("Preferences", null);
		mainMenu.append("Instructions", null);
	}

	/**
	 * Called when the MIDlet is started. The MIDlet will be in the Active state when this method is called. The MIDlet will have transitioned to the Active state when this method returns successfully. This method may be called more than once. MIDlet writers may use
	 * this method to re-acquire resources upon exiting the Paused state. This method may throw a MIDletStateChangeException to indicate that the MIDlet should remain in the Paused state.
	 * 
	 * @exception MIDletStateChangeException
	 *                to prevent the MIDlet transition to the Active state
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		// startApp may run again after a pause and then shows the main menu again.
		display = Display.getDisplay(this);
		display.setCurrent(mainMenu);
	}

	/**
	 * Called when the MIDlet has entered the Paused state. The MIDlet may use this method to release shared resources. This method may be called more than once. The MIDlet will be in the Paused state when this method is called. The MIDlet will have transitioned to the Paused
	 * state when this method returns successfully.
	 */
	protected void pauseApp()
	{}

	/**
	 * Called when the MIDlet has entered the Destroyed state. The MIDlet may use this method to release shared resources. This method must NOT be called more than once. The MIDlet will not be able to re-enter the Active state from the Destroyed state when this method is
	 * called
	 * 
	 * @param unconditional
	 *            Indicates whether the app must unconditionally enter the Destroyed state
	 * @exception MIDletStateChangeException
	 *                to prevents the MIDlet from transitioning to the Destroyed state
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// Saves preferences on exit.
		preferences.storePreferences();
	}

	/**
	 * Gets the current preferences and sends it to the game screen.
	 */
	public void setPreferences()
	{
		// Takes effect at the next New Game, not in a running one.
		screen.setPreferences(preferences.getFieldWidth(), preferences.getFieldHeight(), preferences.getBombCount());
	}

	/**
	 * Returns to the main menu after having set the preferences choices.
	 */
	public void returnFromPreferences()
	{
		setPreferences();
		display.setCurrent(mainMenu);
	}

	/**
	 * Returns to the main menu after having read the instructions.
	 */
	public void returnFromInstructions()
	{
		display.setCurrent(mainMenu);
	}

	/**
	 * Returns to the main menu after having played or aborted the game.
	 */
	public void returnFromGame()
	{
		// A game still in play is paused so it can be continued; a finished game has its timer
		// cancelled.
		gameRunning = screen.gameStatus == GameScreen.PLAYING;
		if (gameRunning)
			screen.pauseGame();
		else
			screen.exitGame();
		initMenuItems();
		display.setCurrent(mainMenu);
	}

	/**
	 * Called when the user selects a menu Command.
	 * 
	 * @param c
	 *            the command that was selected
	 * @param d
	 *            the Displayable on which this event occurred
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == exitCmd)
		{
			try
			{
				// Errors while saving are ignored so notifyDestroyed always runs.
				destroyApp(true);
			}
			catch (Exception err)
			{}
			notifyDestroyed();
		}
		else if (c == chooseCmd || c == List.SELECT_COMMAND)
		{
			int idx = mainMenu.getSelectedIndex();
			// Maps list positions to fixed cases. Example: with Continue shown, New Game at index
			// 1 becomes 0.
			if (gameRunning)
				idx--;
			switch (idx)
			{
				case -1:/* Continue game */
					screen.resumeGame();
					display.setCurrent(screen);
					break;
				case 0: /* New Game */
					// Builds a new field from the current preferences.
					screen.run();
					display.setCurrent(screen);
					break;
				case 1: /* Preferences */
					display.setCurrent(preferences);
					break;
				case 2: /* Instructions */
					display.setCurrent(instructions);
					break;
			}
		}
	}
}
