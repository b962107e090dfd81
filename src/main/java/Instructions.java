import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Instructions screen. */
public class Instructions extends Form implements CommandListener
{
	/**
	 * Shown as one text item. The controls described here must match keyPressed (* sweeps, #
	 * toggles a flag) and the status bar order in paint.
	 */
	private String data = "Interface\n" +
		"You can move the cursor with the arrow keys. Use the * to open a square and # to toggle a flag.\n" +
		"At the top you will see the number of remaining flags, the game status and the time, respectively.\n" +
		"Scrollbars on the right and bottom indicate which part of the whole mine field is visible.\n" +
		"Game description\n" +
		"The goal of the game is to find all mines in a mine field.\n" +
		"The field is rectangular and consists of squares, each of which contains either a mine or not.\n" +
		"The width and height of the field in squares and the number of bombs can be set in the preferences.\n" +
		"If you open a square that contains no bomb, the number of adjacent squares with a bomb will appear in it. " +
		"Each square has horizontally, vertically and diagonally adjacent squares.\n" +
		"MineSweeper will automatically recursively open adjacent squares if the number of adjacent bombs is zero.\n" +
		"If you open a square that contains a bomb, you have lost the game.\n" +
		"If the amount of uncovered squares equals the amount of bombs, you have effectively found all the bombs locations, and you have won the game.\n" +
		"If you think a square contains a bomb, you can mark it with a flag for your own convenience.\n" +
		"Credits\n" +
		"Author: Sam Doe\n" +
		"Webpage: http://games.example\n";

	/** The parent Midlet. */
	private MineSweeper midlet;

	/** The Ok-command. */
	private Command ok;

	/**
	 * Creates a new Instructions screen.
	 *
	 * @param m
	 *            The parent Midlet
	 */
	public Instructions(MineSweeper m)
	{
		super("Instructions");
		midlet = m;
		append(data);
		// Labelled Exit, but only returns to the main menu.
		addCommand(ok = new Command("Exit", Command.EXIT, 0));
		setCommandListener(this);
	}

	/** Called when the user chooses a command from the options menu.
	 * 
	 * @param command
	 *            The command chosen
	 * @param displayable
	 *            The displayable on which the command was used
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == ok)
			midlet.returnFromInstructions();
	}
}
