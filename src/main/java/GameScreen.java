import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The playing screen.
 */
public class GameScreen extends Canvas implements CommandListener
{

	/** The midlet. */
	MineSweeper midlet = null;

	/** Font to use for text. */
	Font smallFont;

	/** Images */
	Image[] imgSite;
	Image imgClosed;
	Image imgFlag;
	Image imgMine;

	/** Position and width of the previously painted status texts, used to clear them before repainting. */
	int lastBombsLeftWidth;
	int lastStatusLeft;
	int lastStatusWidth;
	int lastClockLeft;
	int lastClockWidth;

	/** True if a certain on-screen region has changed and needs to be repainted. */
	boolean bombsLeftChanged;
	boolean statusChanged;
	boolean clockChanged;
	boolean screenMoved;
	boolean[][] siteChanged; /* contains one boolean for each site */
	boolean cursorMovedNearLeft;
	boolean cursorMovedNearTop;

	/** Size of screen. */
	int screenWidth;
	int screenHeight;

	/** Actual site dimensions. */
	int siteHeight;
	int siteWidth;

	/** Dimensions of scrollbar. */
	static final int scrollBarSize = 2;

	/** The height in number of pixels of the status bar. */
	int statusHeight;

	/** The width of the drawing window in number of sites. */
	int windowWidth;
	int windowHeight;

	/** The position of the current upper left corner on the drawing window. */
	int windowOriginX;
	int windowOriginY;

	/** The maximum value of the window origin. */
	int maxWindowOriginX;
	int maxWindowOriginY;

	/** The width and height of the field in number of sites.
	 ** The current values are used , the newXXX values are used to
	 ** initialize the game.
	 */
	int fieldWidth;
	int fieldHeight;
	int bombCount;
	int newGameWidth;
	int newGameHeight;
	int newGameBombCount;

	/** The x-coordinate of the cursor on the entire field. */
	int cursorX;

	/** The y-coordinate of the cursor on the entire field. */
	int cursorY;

	/** The relative cursor borders in number of sites. A cursor on the border will
	 ** reveal hidden sites. For each direction there are two borders, 0/minRelCursor/maxRelCursor/windowSize-1.
	 */
	int minRelCursorX;
	int minRelCursorY;
	int maxRelCursorX;
	int maxRelCursorY;

	/** The time at which the game started. Set to 0 to indicate the game hasn't started yet (and the timer should not run). */
	long startTime;

	/** The elapsed time. */
	int elapsedTime;

	/** The time the game was paused. */
	long pauseTime;

	/** The timer that clocks the game. */
	Timer clockTimer;

	/**
	 * A new task is made each time the clock starts, because a TimerTask can be scheduled only
	 * once.
	 */
	ClockTimerTask clockTimerTask;

	/** Static task class needed by clockTimer. */
	static class ClockTimerTask extends TimerTask
	{
		private final GameScreen gameScreen;

		ClockTimerTask(GameScreen gameScreen)
		{
			this.gameScreen = gameScreen;
		}

		public void run()
		{
			// Time since the clock started, in milliseconds; paint divides by 1000 for the seconds
			// display. An int holds about 24.8 days of milliseconds (2^31 ms).
			gameScreen.elapsedTime = (int)(System.currentTimeMillis() - gameScreen.startTime);
			// repaint only queues a paint; the flag makes that paint redraw the clock text.
			gameScreen.clockChanged = true;
			gameScreen.repaint();
		}
	};

	/** The exit command. */
	Command exit;

	public GameScreen(MineSweeper m)
	{
		midlet = m;
		// Must exist before the first layMines call.
		random = new Random();
		// Screen and site sizes are read once, here; calcWindowAndCursorVars depends on them.
		initGraphics();
		addCommand(exit = new Command("Exit", Command.EXIT, 0));
		setCommandListener(this);
	}

	/**
	 * Gets the current preferences.
	 *
	 * @param w
	 *            The width
	 * @param h
	 *            The height
	 * @param b
	 *            The amount of bombs
	 */
	public void setPreferences(int w, int h, int b)
	{
		// These take effect only at the next initGame; the running game keeps its field.
		newGameWidth = w;
		newGameHeight = h;
		newGameBombCount = b;
	}

	/**
	 * Initiliazes the graphics.
	 */
	public void initGraphics()
	{
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The status bar is one text line high; the field is drawn below it.
		statusHeight = smallFont.getHeight();
		loadImages();
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Loads the site images.
	 */
	public void loadImages()
	{
		// Index i is the image of an open site with i neighbouring mines, 0 to 8, as picked in
		// paint through getNeighboorCount.
		imgSite = new Image[9];
		try
		{
			for (int i = 0; i < 9; i++)
				imgSite[i] = Image.createImage("/site_" + i + ".png");
			imgClosed = Image.createImage("/site_closed.png");
			imgFlag = Image.createImage("/site_flag.png");
			imgMine = Image.createImage("/site_mine.png");
		}
		catch (IOException err)
		{
			System.out.println("Could not load image: " + err.getMessage());
		}
		// All site images are drawn on a grid of the closed image's size.
		setSiteDimensions(imgClosed.getWidth(), imgClosed.getHeight());
	}

	/**
	 * Sets the dimensions of the sites.
	 *
	 * @param w
	 *            The width
	 * @param h
	 *            The height
	 */
	public void setSiteDimensions(int w, int h)
	{
		siteWidth = w;
		siteHeight = h;
	}

	/**
	 * Calculates the variables regarding the visible mine field window and the cursor.
	 */
	public void calcWindowAndCursorVars()
	{
		// Whole sites only, leaving a 1 pixel border on each side plus the scrollbar, and never
		// more than the field. Example: width 128, sites 12 wide: (128 - 2 - 2) / 12 = 10 sites.
		windowWidth = Math.min(fieldWidth, (screenWidth - 2 - scrollBarSize) / siteWidth);
		windowHeight = Math.min(fieldHeight, (screenHeight - statusHeight - 2 - scrollBarSize) / siteHeight);
		windowOriginX = 0;
		windowOriginY = 0;
		// Largest origin that keeps the window inside the field; 0 when the field fits on screen.
		maxWindowOriginX = fieldWidth - windowWidth;
		maxWindowOriginY = fieldHeight - windowHeight;
		// One margin, a third of the smaller window side, is used for both axes. Example: window
		// 10 x 8 gives 3, so maxRelCursorX = 6 and maxRelCursorY = 4.
		minRelCursorX = minRelCursorY = Math.min(windowWidth / 3, windowHeight / 3);
		maxRelCursorX = windowWidth - minRelCursorX - 1;
		maxRelCursorY = windowHeight - minRelCursorY - 1;
	}

	/**
	 * Makes this screen run
	 */
	public void run()
	{
		// Starts a new game on the caller's thread.
		initGame();
	}

	/**
	 * Initializes the game. You must call this prior to first use.
	 */
	public void initGame()
	{
		/* Initialize game data*/
		bombCount = newGameBombCount; /* Number of bombsLeft on field */
		// Must come before layMines and calcWindowAndCursorVars, which both use fieldWidth and
		// fieldHeight.
		setDimensions(newGameWidth, newGameHeight);
		layMines(bombCount);

		/* Initialize screen data */
		calcWindowAndCursorVars();
		cursorX = 0;
		cursorY = 0;
		screenMoved = true;

		/* prepare timer */
		startTime = 0;
		elapsedTime = 0;
		pauseTime = 0;
		// A cancelled Timer cannot schedule tasks again, so each game gets a new one; the task
		// itself is only scheduled on the first sweep.
		if (clockTimer != null)
			clockTimer.cancel(); /* use this instead of exitGame() to force creating new Timer when gameScreen.run() is called */
		clockTimer = new Timer();

		/* clear old status info */
		lastBombsLeftWidth = 0;
		lastStatusLeft = 0;
		lastStatusWidth = 0;
		lastClockLeft = 0;
		lastClockWidth = 0;

		// With all last widths at 0, the first paint erases nothing before drawing.
		setAllChanged();
	}

	/**
	 * Creates a new playing field with the given dimensions and inits the values.
	 *
	 * @param w
	 *            The required width
	 * @param h
	 *            The required height
	 */
	public void setDimensions(int w, int h)
	{
		// The arrays are reused when the size is unchanged; layMines clears every site anyway.
		// siteChanged always has the same size as field.
		if (field == null || fieldWidth != w || fieldHeight != h)
		{
			field = new int[w][h];
			siteChanged = new boolean[w][h];
			fieldWidth = w;
			fieldHeight = h;
		}
	}

	/**
	 * Sets the status of the game.
	 *
	 * @param gs
	 *            The new status
	 */
	public void setGameStatus(int gs)
	{
		gameStatus = gs;
		statusChanged = true;

		/* If game over, show all mines so the user knows where all mines were */
		if (gs == GAMEOVER)
		{
			// Mine sites are repainted so paint shows them with the mine image.
			for (int i = 0; i < fieldWidth; i++)
				for (int j = 0; j < fieldHeight; j++)
					if (hasBomb(i, j))
						siteChanged[i][j] = true;
		}
	}

	/**
	 * Sets the number of remaining bombs.
	 *
	 * @param bl
	 *            The new number of remaining bombs
	 */
	public void setBombsLeft(int bl)
	{
		bombsLeft = bl;
		bombsLeftChanged = true;
	}

	/**
	 * Increments the number of remaining bombs by one.
	 */
	public void incBombsLeft()
	{
		setBombsLeft(bombsLeft + 1);
	}

	/**
	 * Decrements the number of remaining bombs by one.
	 */
	public void decBombsLeft()
	{
		setBombsLeft(bombsLeft - 1);
	}

	/**
	 * Randomly distributes the given number of mines on the field
	 *
	 * @param count
	 *            Number of mines to distribute
	 */
	public void layMines(int count)
	{
		/* clear the field*/
		for (int x = 0; x < fieldWidth; x++)
		{
			for (int y = 0; y < fieldHeight; y++)
			{
				// Clears the count and the BOMB, OPEN and FLAG bits of every site.
				field[x][y] = 0;
				siteChanged[x][y] = true;
			}
		}
		/* re-populate the field */
		int siteCount = fieldWidth * fieldHeight;
		// Capping keeps the retry loop below from running forever; with count equal to siteCount
		// every site is a mine.
		if (count > siteCount)
			count = siteCount;
		int xpos;
		int ypos;

		for (int i = 0; i < count; i++)
		{
			do
			{
				// Draws again until a free site is found, so placing gets slower as the field
				// fills.
				xpos = Math.abs(random.nextInt()) % fieldWidth;
				ypos = Math.abs(random.nextInt()) % fieldHeight;
			}
			while (hasBomb(xpos, ypos));

			/* Place mine */
			setBomb(xpos, ypos, true);

			/* Update neighbour counter */
			for (int x = xpos - 1; x <= xpos + 1; x++)
				if (0 <= x && x < fieldWidth)
					for (int y = ypos - 1; y <= ypos + 1; y++)
						if (0 <= y && y < fieldHeight && (x != xpos || y != ypos)) /*Don't count current site (bomb)*/
							field[x][y]++;
		}

		/* Reset game data */
		bombCount = count;
		// Uses the capped count.
		setBombsLeft(count);
		// Number of safe sites to open; sweep declares the game won when it reaches 0. Example: 9
		// x 9 with 10 mines gives 71.
		freeSitesLeft = siteCount - count;
		// Also puts a finished game back into PLAYING.
		setGameStatus(PLAYING);
	}

	/**
	 * Sets a flag marking the site on the given coordinates as containing a mine.
	 *
	 * @param x
	 *            The horizontal location of the site to mark
	 * @param y
	 *            The vertical location of the site to mark
	 */
	public void mark(int x, int y)
	{
		/* Don't mark if the game is over, aborted or completed */
		if (gameStatus != PLAYING)
			return;

		/* Don't mark if this square is already known to not contain a mine */
		if (isOpen(x, y))
			return;

		if (!hasFlag(x, y))
		{
			// Flags are limited to the mine count; at 0 no new flag can be set until one is
			// removed, so marking never makes bombsLeft negative.
			if (bombsLeft > 0)
			{
				/* Set mark */
				setFlag(x, y, true);
				decBombsLeft();
				siteChanged[x][y] = true;
			}
		}
		else
		{
			/* Clear mark */
			setFlag(x, y, false);
			incBombsLeft();
			siteChanged[x][y] = true;
		}
	}

	/**
	 * A queue object to be used by sweepNonRecursive(x,y)
	 */
	private class SweepQueueItem
	{
		int x;
		int y;

		public SweepQueueItem(int xIn, int yIn)
		{
			x = xIn;
			y = yIn;
		}
	}

	/**
	 * Erases the marks as if the site on the given coordinates has been cleared
	 *
	 * @param x
	 *            The horizontal location of the site to clear
	 * @param y
	 *            The vertical location of the site to clear
	 */
	protected void sweepNonRecursive(int x, int y)
	{
		// An open site is neither opened nor counted again, and a flagged one stays closed, as in
		// sweepRecursive.
		if (isOpen(x, y) || hasFlag(x, y))
			return;
		Queue queue = new Queue();

		// Sites are opened and counted when queued, not when taken out, so no site is queued or
		// counted twice.
		freeSitesLeft--;
		setOpen(x, y, true);
		siteChanged[x][y] = true;
		queue.add(new SweepQueueItem(x, y));
		Object o;
		// The loop relies on remove returning null once the queue is empty.
		while (null != (o = queue.remove()))
		{
			SweepQueueItem item = (SweepQueueItem)o;
			// Only sites with no neighbouring mines spread further; numbered sites are opened but
			// stop the flood. Neighbours of such a site never hold a mine.
			if (getNeighboorCount(item.x, item.y) == 0) /* if newly opened site has no neighbouring mines ...*/
				for (int i = item.x - 1; i <= item.x + 1; i++)
					if (0 <= i && i < fieldWidth)
						for (int j = item.y - 1; j <= item.y + 1; j++)
							if (0 <= j && j < fieldHeight && (i != item.x || j != item.y)) /* ... open neighbours that are still closed and unflagged */
								if (!isOpen(i, j) && !hasFlag(i, j))
								{
									freeSitesLeft--;
									setOpen(i, j, true);
									siteChanged[i][j] = true;
									queue.add(new SweepQueueItem(i, j));
								}
		}
	}

	/**
	 * Recursive alternative to sweepNonRecursive.
	 *
	 * @param x
	 *            The horizontal location of the site to clear
	 * @param y
	 *            The vertical location of the site to clear
	 */
	protected void sweepRecursive(int x, int y)
	{
		// Recursion depth grows with the size of the empty region; sweep uses the queue version.
		if (isOpen(x, y) || hasFlag(x, y))
			return;

		freeSitesLeft--;
		setOpen(x, y, true);
		siteChanged[x][y] = true;
		if (getNeighboorCount(x, y) == 0)
		{
			for (int i = x - 1; i <= x + 1; i++)
				if (0 <= i && i < fieldWidth)
					for (int j = y - 1; j <= y + 1; j++)
						if (0 <= j && j < fieldHeight && (i != x || j != y))
							sweepRecursive(i, j);
		}
	}

	/**
	 * Clears the site on the given coordinates.
	 *
	 * @param x
	 *            The horizontal location of the site to clear
	 * @param y
	 *            The vertical location of the site to clear
	 */
	public void sweep(int x, int y)
	{
		/* Don't sweep if the game is over, aborted or completed */
		if (gameStatus != PLAYING)
			return;

		/* If the cleared site contains a bomb, game over */
		if (hasBomb(x, y))
		{
			// The clock is stopped by keyPressed, not here.
			setGameStatus(GAMEOVER);
			return;
		}

		/* Clear surrounding sites until a number is reached */
		sweepNonRecursive(x, y);

		/* If the last site is cleared, game won */
		if (freeSitesLeft <= 0)
			setGameStatus(COMPLETED);
	}

	/**
	 * Toggles the flag marking the site on the given coordinates as containing a mine.
	 *
	 * @param x
	 *            The horizontal location of the site to toggle the flag of
	 * @param y
	 *            The vertical location of the site to toggle the flag of
	 */
	protected void toggleFlag(int x, int y)
	{
		// Flips only the FLAG bit and leaves bombsLeft unchanged, unlike mark.
		field[x][y] ^= FLAG;
	}

	/**
	 * Sets the flag marking the site on the given coordinates as containing a mine.
	 *
	 * @param x
	 *            The horizontal location of the site to set the flag of
	 * @param y
	 *            The vertical location of the site to set the flag of
	 * @param f
	 *            The truth value to assign to the flag
	 */
	protected void setFlag(int x, int y, boolean f)
	{
		if (f)
			field[x][y] |= FLAG;
		else
			field[x][y] &= ~FLAG;
	}

	/**
	 * Sets the open flag of the site on the given coordinates.
	 *
	 * @param x
	 *            The horizontal location of the site to (un)open
	 * @param y
	 *            The vertical location of the site to (un)open
	 * @param o
	 *            The truth value of the flag
	 */
	protected void setOpen(int x, int y, boolean o)
	{
		if (o)
			field[x][y] |= OPEN;
		else
			field[x][y] &= ~OPEN;
	}

	/**
	 * Sets the bomb flag of the site on the given coordinates.
	 *
	 * @param x
	 *            The horizontal location of the site to set the bomb flag of
	 * @param y
	 *            The vertical location of the site to set the bomb flag of
	 * @param b
	 *            The truth value to assign to the flag (true is to set, false is to clear)
	 */
	protected void setBomb(int x, int y, boolean b)
	{
		if (b)
			field[x][y] |= BOMB;
		else
			field[x][y] &= ~BOMB;
	}

	/**
	 * Determines if a mine is placed on the site at the given coordinates.
	 *
	 * @param x
	 *            The horizontal location of the site to be checked
	 * @param y
	 *            The vertical location of the site to be checked
	 * @return True if the site indicated by the given coordinates contains a mine, false otherwise
	 */
	public boolean hasBomb(int x, int y)
	{
		return (field[x][y] & BOMB) != 0;
	}

	/**
	 * Determines if the site on the given coordinates is uncovered.
	 *
	 * @param x
	 *            The horizontal location of the site
	 * @param y
	 *            The vertical location of the site
	 * @return True if the site indicated by the given coordinates has been uncovered, false otherwise
	 */
	public boolean isOpen(int x, int y)
	{
		return (field[x][y] & OPEN) != 0;
	}

	/**
	 * Determines if the site on the given coordinates has a flag.
	 *
	 * @param x
	 *            The horizontal location of the site
	 * @param y
	 *            The vertical location of the site
	 * @return True if the site indicated by the given coordinates has a flag, false otherwise
	 */
	public boolean hasFlag(int x, int y)
	{
		return (field[x][y] & FLAG) != 0;
	}

	/**
	 * Determines the number of neighboring sites that contain a mine.
	 *
	 * @param x
	 *            The horizontal location of the site
	 * @param y
	 *            The vertical location of the site
	 * @return The number of neighbouring mines
	 */
	public int getNeighboorCount(int x, int y)
	{
		// The count sits in the low four bits and every flag bit is a multiple of 16. Example:
		// OPEN with 3 neighbours is 0x23 = 35, and 35 % 16 = 3.
		return field[x][y] % BOMB;
	}

	/**
	 * Stops this game.
	 */
	public void exitGame()
	{
		// initGame creates a new Timer for the next game.
		clockTimer.cancel();
	}

	/**
	 * Pauses the game, in particular the timer.
	 */
	public void pauseGame()
	{
		// The timer keeps running; resumeGame shifts startTime by the paused span so the shown
		// time leaves it out.
		pauseTime = System.currentTimeMillis();
	}

	/**
	 * Resumes the game, in particular the timer.
	 */
	public void resumeGame()
	{
		/* a start time of 0 means the clock has not started yet and must stay 0 */
		if (startTime != 0)
			startTime += (System.currentTimeMillis() - pauseTime);
		// Expects pauseGame to have run first.
		setAllChanged(); /* just to be sure */
	}

	/**
	 * Moves the selection to the given coordinates.
	 *
	 * @param x
	 *            The new horizontal location of the selection
	 * @param y
	 *            The new vertical location of the selection
	 */
	protected void setSelection(int x, int y)
	{
		if (x != cursorX || y != cursorY)
		{
			// The cursor outline lies on the last pixel column and row of the left, upper and
			// upper-left sites, so those are repainted to erase it. In column or row 0 that edge
			// falls on the 1 pixel border, which paint clears instead.
			siteChanged[cursorX][cursorY] = true;
			if (cursorX > 0)
				siteChanged[cursorX - 1][cursorY] = true;
			else
				cursorMovedNearLeft = true;
			if (cursorY > 0)
				siteChanged[cursorX][cursorY - 1] = true;
			else
				cursorMovedNearTop = true;
			if (cursorX > 0 && cursorY > 0)
				siteChanged[cursorX - 1][cursorY - 1] = true;
			siteChanged[x][y] = true;
			if (x > 0)
				siteChanged[x - 1][y] = true;
			if (y > 0)
				siteChanged[x][y - 1] = true;
			if (x > 0 && y > 0)
				siteChanged[x - 1][y - 1] = true;
		}
		if (x != cursorX)
		{
			cursorX = x;
			int relCursorX = cursorX - windowOriginX;
			// Keeps the cursor between minRelCursor and maxRelCursor inside the window, with the
			// origin held to 0..maxWindowOrigin. Near the field edge the origin stays clamped and
			// the cursor may reach the window edge.
			if (relCursorX < minRelCursorX)
			{
				windowOriginX = Math.max(0, cursorX - minRelCursorX);
				screenMoved = true;
			}
			if (relCursorX > maxRelCursorX)
			{
				windowOriginX = Math.min(maxWindowOriginX, cursorX - maxRelCursorX);
				screenMoved = true;
			}
		}
		if (y != cursorY)
		{
			cursorY = y;
			int relCursorY = cursorY - windowOriginY;
			if (relCursorY < minRelCursorY)
			{
				windowOriginY = Math.max(0, cursorY - minRelCursorY);
				screenMoved = true;
			}
			if (relCursorY > maxRelCursorY)
			{
				windowOriginY = Math.min(maxWindowOriginY, cursorY - maxRelCursorY);
				screenMoved = true;
			}
		}
	}

	/**
	 * Tells the screen that everything should be repainted.
	 */
	protected void setAllChanged()
	{
		// siteChanged is left alone; screenMoved already makes paint redraw every visible site.
		bombsLeftChanged = true;
		statusChanged = true;
		clockChanged = true;
		screenMoved = true;
		cursorMovedNearLeft = true;
		cursorMovedNearTop = true;
	}

	/**
	 * Tells the screen that no changes have been made since the last paint();
	 */
	protected void clearChanged()
	{
		bombsLeftChanged = false;
		statusChanged = false;
		clockChanged = false;
		screenMoved = false;
		cursorMovedNearLeft = false;
		cursorMovedNearTop = false;
		// Changes outside the window are dropped too; they are drawn when the window moves, since
		// screenMoved redraws every visible site.
		for (int i = 0; i < fieldWidth; i++)
			for (int j = 0; j < fieldHeight; j++)
				siteChanged[i][j] = false;
	}

	/**
	 * Paints the changed parts of the screen.
	 *
	 * @param g
	 *            the graphics object to paint with
	 */
	protected void paint(Graphics g)
	{
		g.setFont(smallFont);

		/* Paint number of bombsLeft left */
		if (bombsLeftChanged)
		{
			g.setColor(0xFFFFFF);
			// Only changed regions are drawn and nothing else clears the background, so the
			// previous text area is blanked first.
			g.fillRect(0, 0, lastBombsLeftWidth, statusHeight);
			String s = Integer.toString(bombsLeft);
			lastBombsLeftWidth = smallFont.stringWidth(s);
			g.setColor(0xFF0000);
			g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		/* Paint game status */
		if (statusChanged)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(lastStatusLeft, 0, lastStatusWidth, statusHeight);
			// gameStatus indexes statusDescription, so its order must match the values 0 to 3 of
			// PLAYING, COMPLETED, GAMEOVER and ABORTED.
			String s = statusDescription[gameStatus];
			lastStatusWidth = smallFont.stringWidth(s);
			// Centred on the screen.
			lastStatusLeft = screenWidth / 2 - lastStatusWidth / 2;
			g.setColor(0xFF0000);
			g.drawString(s, lastStatusLeft, 0, Graphics.TOP | Graphics.LEFT);
		}

		/* Paint number of seconds in the status bar */
		if (clockChanged)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(lastClockLeft, 0, lastClockWidth, statusHeight);
			String s = Integer.toString(elapsedTime / 1000);
			lastClockWidth = smallFont.stringWidth(s);
			// Right aligned, 1 pixel from the edge.
			lastClockLeft = screenWidth - 1 - lastClockWidth;
			g.setColor(0xFF0000);
			g.drawString(s, lastClockLeft, 0, Graphics.TOP | Graphics.LEFT);
		}

		int wWidth = windowWidth * siteWidth;
		int wHeight = windowHeight * siteHeight;

		/* Clear the edges of mine field */
		if (cursorMovedNearLeft)
		{
			g.setColor(0xFFFFFF);
			// The 1 pixel strip left of the field where a column 0 cursor draws its left edge.
			g.fillRect(0, statusHeight, 1, wHeight + 1);
		}
		if (cursorMovedNearTop)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, statusHeight, wWidth + 1, 1);
		}

		/* Paint all required sites */
		int xMin = windowOriginX;
		int xMax = xMin + windowWidth;
		int yMin = windowOriginY;
		int yMax = yMin + windowHeight;
		for (int x = xMin; x < xMax; x++)
		{
			for (int y = yMin; y < yMax; y++)
			{
				/* Skip paint if request is not required */
				if (!screenMoved && !siteChanged[x][y])
					continue;

				/* Get the relative position on screen for this site */
				int relX = x - xMin;
				int relY = y - yMin;

				/* Determine image to draw */
				Image img;
				if (!isOpen(x, y))
				{
					if (gameStatus == GAMEOVER && hasBomb(x, y))
						img = imgMine;
					else if (hasFlag(x, y))
						img = imgFlag;
					else
						img = imgClosed;
				}
				else
				{
					img = imgSite[getNeighboorCount(x, y)];
				}
				// The 1 is the border pixel left of and above the field.
				g.drawImage(img, 1 + siteWidth * relX, statusHeight + 1 + siteHeight * relY, Graphics.TOP | Graphics.LEFT);

				/* Paint cursor */
				if (x == cursorX && y == cursorY)
				{
					g.setColor(0x0000FF);
					// drawRect covers siteWidth + 1 pixels, so the outline reaches into the left
					// and upper neighbours.
					g.drawRect(siteWidth * relX, statusHeight + siteHeight * relY, siteWidth, siteHeight); /* border in blue */
				}
			}
		}

		/* Paint the scrollbars */
		if (screenMoved)
		{
			int hBarWidth = wWidth + 1;
			int hBarY = statusHeight + wHeight + 2;
			int vBarHeight = wHeight + 1;
			int vBarX = wWidth + 2;
			g.setColor(0xC0C0C0);
			g.fillRect(0, hBarY, hBarWidth, scrollBarSize);
			g.fillRect(vBarX, statusHeight, scrollBarSize, vBarHeight);
			g.setColor(0x0000FF);
			// Thumb position and length scale with the field. Example: field 30, window 10 sites
			// of 12 pixels, bar 121 pixels, origin 10: thumb at 1210 / 30 = 40, width 40.
			g.fillRect(windowOriginX * hBarWidth / fieldWidth, hBarY, windowWidth * hBarWidth / fieldWidth, scrollBarSize);
			g.fillRect(vBarX, statusHeight + windowOriginY * vBarHeight / fieldHeight, scrollBarSize, windowHeight * vBarHeight / fieldHeight);
		}

		// Marks everything as drawn; the next paint draws only what changes after this.
		clearChanged();
	}

	/**
	 * Processes a key repeated event.
	 *
	 * @param keyCode
	 *            the key code
	 */
	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	/**
	 * Is called when a key is pressed
	 *
	 * @param keyCode
	 *            the key code
	 */
	protected void keyPressed(int keyCode)
	{
		// Finishes any pending paint first, so its clearChanged cannot drop flags this key sets.
		serviceRepaints();
		int action = getGameAction(keyCode);

		/* Map * to the sweep action and # to the mark action */
		switch (keyCode)
		{
			case KEY_STAR:
				action = GAME_A;
				break;
			case KEY_POUND:
				action = GAME_B;
				break;
		}

		switch (action)
		{
			case UP:

				/* Skip key command if requested action is not possible */
				if (cursorY <= 0)
					break;

				/* Move cursor up */
				setSelection(cursorX, cursorY - 1);
				repaint();
				break;
			case LEFT:

				/* Skip key command if requested action is not possible */
				if (cursorX <= 0)
					break;

				/* Move cursor left */
				setSelection(cursorX - 1, cursorY);
				repaint();
				break;
			case RIGHT:

				/* Skip key command if requested action is not possible */
				if (cursorX >= fieldWidth - 1)
					break;

				/* Move cursor right */
				setSelection(cursorX + 1, cursorY);
				repaint();
				break;
			case DOWN:

				/* Skip key command if requested action is not possible */
				if (cursorY >= fieldHeight - 1)
					break;

				/* Move cursor down */
				setSelection(cursorX, cursorY + 1);
				repaint();
				break;
			case GAME_A: /* sweep */

				/* Start timer */
				if (startTime == 0)
				{
					// The clock starts at the first sweep, not on entering the screen; a startTime
					// of 0 means not started.
					startTime = System.currentTimeMillis();
					clockTimerTask = new ClockTimerTask(this); /* the same task can't be started twice */
					// Runs at once, then every second.
					clockTimer.scheduleAtFixedRate(clockTimerTask, 0, 1000);
				}

				sweep(cursorX, cursorY);
				// startTime stays set, and sweep ignores further input once the game is over.
				if (gameStatus != PLAYING)
					clockTimer.cancel();
				repaint();
				break;
			case GAME_B: /* mark */
				// Marking does not start the clock.
				mark(cursorX, cursorY);
				repaint();
				break;
		}
	}

	/**
	 * Is called when the user selects a menu Command.
	 *
	 * @param c
	 *            the command that was selected
	 * @param d
	 *            the Displayable on which this event occurred
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == exit)
		{
			// returnFromGame already cancels the timer when the game is over; cancelling a Timer
			// again has no effect.
			midlet.returnFromGame();
			if (gameStatus != PLAYING)
			{
				clockTimer.cancel();
			}
		}
	}

	/**
	 * Random placement variable.
	 */
	protected Random random = null;

	/**
	 * Information bit for a site whether the site contains a mine.
	 */
	public static final int BOMB = 0x10;

	/**
	 * Information bit for a site whether the site is uncovered.
	 */
	public static final int OPEN = 0x20;

	/**
	 * Information bit for a site whether the site contains a flag.
	 */
	public static final int FLAG = 0x40;

	/**
	 * The actual playing field. This holds all information about the sites and can be used as interface to manipulate the playing field.
	 * The several bits within the values calculated using the differnt flags.
	 */
	protected int[][] field = null;

	/**
	 * The number of remaining bombs that should be assigned a mark.
	 */
	protected int bombsLeft;

	/**
	 * The number of sites left to clear in order to complete the game.
	 */
	protected int freeSitesLeft;

	/**
	 * The current status of the game, e.g. playing etc.
	 */
	public int gameStatus;

	/**
	 * The status descriptions for each of the possible game statuses.
	 */
	public static final String[] statusDescription =
	{ "Playing", "Completed", "Game Over", "Aborted" };

	/**
	 * Possible game status indicating that the user is playing this game.
	 */
	public static final int PLAYING = 0;

	/**
	 * Possible game status indicating that the user effectively found all the bombs, and thus completed the game.
	 */
	public static final int COMPLETED = 1;

	/**
	 * Possible game status indicating that the user lost the game.
	 */
	public static final int GAMEOVER = 2;

	/**
	 * Possible game status indicating that the user aborted the game.
	 */
	public static final int ABORTED = 3;
}
