/*
 * Shows a form with three numeric text fields for the board width, height and mine count, and
 * saves those values in a record store between runs. The constructor opens the store and loads any
 * saved values through the setters, so each int field and its text field stay matched. When the
 * command fires, the text is parsed back into the ints and control returns to the midlet through
 * returnFromPreferences. The inner class stores the three ints as a single record with ID 1,
 * written and read in the order width, height, mines.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Preferences extends Form implements CommandListener {
	MineSweeper midlet;
	int width = 15;
	int height = 10;
	int bombs = 24;
	TextField widthField;
	TextField heightField;
	TextField bombsField;
	Command ok;
	PreferencesRMS preferencesRMS;

	public Preferences(MineSweeper m)
	{
		super("Preferences");
		midlet = m;
		
		// The maximum sizes limit entry to two digits for width and height and three for mines.
		append(widthField = new TextField("Width", Integer.toString(width), 2, TextField.NUMERIC));
		append(heightField = new TextField("Height", Integer.toString(height), 2, TextField.NUMERIC));
		append(bombsField = new TextField("Mines", Integer.toString(bombs), 3, TextField.NUMERIC));
		addCommand(ok = new Command("Exit", Command.EXIT, 0));
		setCommandListener(this);
		// Saved values override the defaults above, and because they go through the setters the
		// text fields show them too.
		preferencesRMS = new PreferencesRMS();
		if(preferencesRMS != null)
		{
			preferencesRMS.readPreferences();
		}
	}
	
	public void storePreferences()
	{
		// Saves the int fields, not the text fields, so text that was typed but never confirmed
		// with the command is not stored.
		preferencesRMS.writePreferences();
	}
	
	//
	//	Getters and Setters
	//
	// Named apart from getWidth and getHeight, which give the screen size of this form.
	public int getFieldWidth()
	{
		return width;
	}
	public int getFieldHeight()
	{
		return height;
	}
	public int getBombCount()
	{
		return bombs;
	}
	protected void setWidth(int w)
	{
		width = w;
		widthField.setString(Integer.toString(w));
	}
	protected void setHeight(int h)
	{
		height = h;
		heightField.setString(Integer.toString(h));
	}
	protected void setBombCount(int b)
	{
		bombs = b;
		bombsField.setString(Integer.toString(b));
	}
	
	//
	//	CommandListener implementation
	//
	public void commandAction(Command c, Displayable d)
	{
		if (c == ok)
		{
			try
			{
				// Parsing runs in order, so a value parsed before a failing one is kept. For
				// example, width "20" with an empty height leaves width 20, height 10 and mines
				// 24, and the catch then rewrites all three text fields.
				width = Integer.parseInt(widthField.getString());
				height = Integer.parseInt(heightField.getString());
				bombs = Integer.parseInt(bombsField.getString());
			}
			catch (NumberFormatException e)
			{
				// A field left empty shows the value in use again.
				setWidth(width);
				setHeight(height);
				setBombCount(bombs);
			}
			// Runs whether or not parsing succeeded.
			midlet.returnFromPreferences();
		}
	}
	
	//
	//	RMS Code
	//
	public class PreferencesRMS {
		private RecordStore recordStore;
		
		public PreferencesRMS()	{
			try {
				// The true argument creates the store if it does not exist; on failure recordStore
				// stays null, and both read and write then return without doing anything.
				recordStore = RecordStore.openRecordStore("preferences", true);
			} catch (RecordStoreException e) {
				handleException(e, "Could not create RecordStore");
			}
    	}
    	
    	public void writePreferences() {
    		if(recordStore == null)
    		{
    			return;
    		}
    		// The record is three ints of four bytes each, twelve bytes in all.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream outputStream = new DataOutputStream(baos);
    		try {
    			outputStream.writeInt(getFieldWidth());
    			outputStream.writeInt(getFieldHeight());
    			outputStream.writeInt(getBombCount());
    		} catch (IOException e) {
    			handleException(e, "IOException while writing preferences");
    		}
    		byte b[] = baos.toByteArray();
    		try {
    			// The first record added gets ID 1, which later writes overwrite and
    			// readPreferences fetches.
    			if(recordStore.getNumRecords() == 0)
    			{
    				recordStore.addRecord(b, 0, b.length);
    			}
    			else
    			{
    				recordStore.setRecord(1, b, 0, b.length);
    			}
    			System.out.println();
    		} catch (RecordStoreException e) {
    			handleException(e, "RecordStoreException while writing preferences");
    		}
    	}
    	
    	public void readPreferences() {
    		if(recordStore == null)
    		{
    			return;
    		}
			try {
				// Before anything has been saved, this throws InvalidRecordIDException and the
				// defaults remain.
				byte b[] = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				DataInputStream inputStream = new DataInputStream(bais);
				// Must read in the same order that writePreferences writes.
				setWidth(inputStream.readInt());
				setHeight(inputStream.readInt());
				setBombCount(inputStream.readInt());
			} catch (InvalidRecordIDException e) {
				// Must be first time running application, no preferences in store
			} catch (RecordStoreException e) {
				handleException(e, "RecordStoreException while reading preferences");
			} catch (IOException e) {
				handleException(e, "IOException while reading preferences");
			}
    	}
    	
    	/**
    	 * Shows an error alert, blocks the calling thread for five seconds, then puts back the
    	 * previous screen if there was one.
    	 */
    	public void showMessage(String msg)
		{
			Alert alert;
			alert = new Alert(msg, null, null, AlertType.ERROR);
			Display d = Display.getDisplay(midlet);

			Displayable current = d.getCurrent();
			d.setCurrent(alert);
			try {
				System.out.println(msg);
				Thread.sleep(5000);
			} catch (InterruptedException ie) {}
			if (current != null)
				d.setCurrent(current);
		}
		
		/**
		 * Errors are only logged to the console; callers carry on with the values they already
		 * hold.
		 */
		public void handleException(Exception e, String msg) {
			System.out.println(msg);
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}
}
