/*
 * Runs the game's menus, help and about forms, sound setting and a ten-entry high score table
 * around a GameCanvas that plays the game. startApp loads the label strings and the sound flag,
 * then hands the display to the canvas. Each show method builds a screen and sets screenState, and
 * commandAction uses that value to decide what a command means. Scores and the sound flag share
 * one record store: record 1 holds the sound byte and record 2 the table, so record 1 has to exist
 * before addScore first adds a record.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AstroFighter
extends MIDlet
implements CommandListener {
	public GameCanvas gameView;
	
	// high scores
	String[] recordNames = new String[10];
	/**
	 * Kept highest first; a score of -1 marks an empty slot, which loadScores writes when no table
	 * is stored yet.
	 */
	int[] recordScores = new int[10];
	static final String emptyText = "";
	
	/**
	 * One store holds both the sound record (id 1) and the score table (id 2).
	 */
	static final String storeName = "Astro";
	
	// Resource strings
	String[] labels;
	
	// Sound on/off
	public static boolean[] toggles = {true, true, true};

	// Commands
	private Command backCommand;

	// name entry text box
	private TextBox nameBox;
	
	// Menu screens and forms
	public byte screenState;
	/**
	 * Rebuilt each time a screen is shown and set to null on leaving it, so the old screen can be
	 * collected.
	 */
	public static List menu = null;
	public static Form form = null;
	
	int selectedIndex;
	
	/**
	 * Tells Back from a form or the settings list whether to return to the main menu or the pause
	 * menu.
	 */
	public boolean mainMenu;
    
/**
 * Writes the sound flag back to record 1 before exiting; syncSound swallows any store error.
 */
public void destroyApp(boolean unconditional) {
        syncSound(false);
        notifyDestroyed();
    }
    public void pauseApp() {
    }
    /**
     * Reads the sound flag before loadStrings and the menus so the right sound label is shown; on
     * an empty store syncSound adds record 1, which keeps id 2 free for the score table.
     */
    public void startApp() {
    	// A resume after pauseApp, e.g. after a call, keeps the game that is running.
    	if (gameView != null) {
    		return;
    	}
    	// Turn the backlight on
    	DeviceControl.setLights(0, 100);
    	// Allocate a block of memory (50000 bytes)
    	byte[] junk = new byte[50000];
    	// Initialise
    	GameCanvas.soundReady = true;
    	DigitSprite.initialized = true;
    	// Read sound settings
    	syncSound(true);
    	// Load menu strings
    	loadStrings();
    	// Create commands
        backCommand = new Command(labels[0], Command.BACK, 1);
        // Create the game view and enter the loop
        gameView = new GameCanvas();
        GameCanvas.midlet = this;
        
        Display.getDisplay(this).setCurrent(gameView);
        gameView.start();
        gameView.introPlaying = true;
        
        // Release the block
        junk = null;
    }

/**
 * Dispatches on screenState rather than on the command, since an IMPLICIT list reports a pick
 * through its select command; each branch drops the screen it leaves by nulling menu or form.
 */
public void commandAction(Command c, Displayable d) {
	switch (screenState) {
	case 1:
		// Main menu
		selectedIndex = menu.getSelectedIndex();
		// Indices follow the append order in showMainMenu: 0 start, 1 scores, 2 sound, 3 help, 4
		// about, 5 exit.
		switch (selectedIndex) {
		case 0:
			// Start
			// Delete menu
			menu = null;
			
			screenState = 10;
			gameView.startGame(true);
			
			Display.getDisplay(this).setCurrent(gameView);
			gameView.inMenu = false;
			
			System.gc();
			break;
		case 1:
			// High scores
			// Delete previous menu
			menu = null;
			// Display the screen
			showScores();
			break;
		case 2:
			// Sound on/off
			// Update menu
			toggles[0] = !toggles[0];
			// Replaces the entry in place, so the list stays up with labels[4] when the flag is on
			// and labels[5] when it is off.
			menu.set(2, labels[toggles[0] ? 4 : 5], null);
			break;
		case 3:
			// Instructions
			// Delete previous menu
			menu = null;
			// Display the screen
			
			showHelp();
			break;
		case 4:
			// About
			// Delete previous menu
			menu = null;
			// Display the screen
			showAbout();
			break;
		case 5:
			// Exit
			// Instruct the main loop to exit
			menu = null;
			Display.getDisplay(this).setCurrent(null);
			gameView.quitting = true;
			break;
		}
		break;
	case 5:
		// Pause menu
		selectedIndex = menu.getSelectedIndex();
		// The pause menu has a resume entry first, so each later index is one higher than in the
		// main menu and the sound entry is index 3.
		switch (selectedIndex) {
		case 0:
			// Resuming keeps the list in menu, unlike the other choices, which null it.
			gameView.keyDown = false;
			Display.getDisplay(this).setCurrent(gameView);
			gameView.inMenu = false;
			System.gc();
			break;
		case 1:
			// Start a new level
			// Delete menu
			menu = null;
			
			screenState = 10;
			gameView.startGame(true);
			
			Display.getDisplay(this).setCurrent(gameView);
			gameView.inMenu = false;
			
			System.gc();
			break;
		case 2:
			// High scores
			// Delete previous menu
			menu = null;
			// Display the screen
			showScores();
			break;
		case 3:
			// Sound on/off
			// Update menu
			toggles[0] = !toggles[0];
			menu.set(3, labels[toggles[0] ? 4 : 5], null);
			break;
		case 4:
			// Instructions
			// Delete previous menu
			menu = null;
			// Display the screen
			showHelp();
			break;
		case 5:
			// About
			// Delete previous menu
			menu = null;
			// Display the screen
			showAbout();
			break;
		case 6:
			// Exit
			// Instruct the main loop to exit
			menu = null;
			Display.getDisplay(this).setCurrent(null);
			gameView.quitting = true;
			break;
		}
		break;
	case 3:
		if (c == backCommand) {
			// getSelectedFlags writes one flag per list entry into toggles, so the list must not
			// have more entries than toggles has slots.
			menu.getSelectedFlags(toggles);
			menu = null;
			if (mainMenu) {
				showMainMenu();
			} else {
				showGameMenu();
			}
		}
		break;
	case 4:
		// Scores, help or about form
		form = null;
		if (mainMenu) {
			showMainMenu();
		} else {
			showGameMenu();
		}
		break;
	case 6:
		// Name entry
		String name = nameBox.getString();
		// A cleared name keeps the text box up; nothing is saved until some text is entered.
		if (name.equals(emptyText)) {
			return;
		}
		// addScore relies on the table that showNameEntry loaded just before this box was shown.
		addScore(name);
		
		nameBox = null;
		menu = null;
		
		// A won game goes straight on with startGame(false) instead of back to a menu, the same
		// choice showNameEntry makes when the score does not qualify.
		if(gameView.won) {
			screenState = 10;
			gameView.startGame(false);
			Display.getDisplay(this).setCurrent(gameView);
			gameView.inMenu = false;
		} else {
			showMainMenu();
		}
		System.gc();
		break;
	}
}

public void showMainMenu() {
	System.gc();
	
	mainMenu = true;
	
	menu = new List(labels[1], List.IMPLICIT);
	
	menu.append(labels[2], null);
	menu.append(labels[3], null);
	menu.append(labels[toggles[0] ? 4 : 5], null);
	menu.append(labels[6], null);
	menu.append(labels[7], null);
	menu.append(labels[8], null);
	
	menu.setCommandListener(this);
	
	screenState = 1;

	Display.getDisplay(this).setCurrent(menu);
}

public void showGameMenu() {
	System.gc();
	
	mainMenu = false;
	
	menu = new List(labels[9], List.IMPLICIT);
	
	menu.append(labels[10], null);
	menu.append(labels[2], null);
	menu.append(labels[3], null);
	menu.append(labels[toggles[0] ? 4 : 5], null);
	menu.append(labels[6], null);
	menu.append(labels[7], null);
	menu.append(labels[8], null);
	
	screenState = 5;
	
	Display.getDisplay(this).setCurrent(menu);	
	
	menu.setCommandListener(this);
}

public void showHelp() {
	System.gc();
	
    form = new Form(labels[6]);

	form.append(labels[11]);
	form.append(labels[12]);
	form.append(labels[13]);
	
    form.addCommand(backCommand);
    form.setCommandListener(this);
    
    screenState = 4;
    
    Display.getDisplay(this).setCurrent(form);
}

public void showAbout() {
	System.gc();
	
    form = new Form(labels[7]);

	form.append(labels[14]);
	
    form.addCommand(backCommand);
    form.setCommandListener(this);
    
    screenState = 4;
    
    Display.getDisplay(this).setCurrent(form);
}  

/**
 * Loads the table and finds where the score would go; only a score that beats at least one stored
 * entry opens the name box.
 */
public void showNameEntry() {
	loadScores();
	int i = 0;
	// Stops at the first entry the score strictly beats, so ties rank below older entries.
	// Example: stored 500, 300, 300, then -1 slots; a score of 300 gives i = 3, and with an empty
	// table any score of 0 or more gives i = 0.
	while(i<10 && gameView.score<=recordScores[i]) {
		i++;
	}
	if(i>=10) {
		if(gameView.won) {
			screenState = 10;
			gameView.startGame(false);
			Display.getDisplay(this).setCurrent(gameView);
			gameView.inMenu = false;
		} else {
			showMainMenu();
		}
		return;
	}
	System.gc();
	screenState = 6;
	// Build a placeholder of today's date
	Calendar now = Calendar.getInstance();
    // Calendar months start at 0, hence the +1. Zero-padding turns month 3 and day 7 into 03 and
    // 07, so with a four-digit year the text is exactly ten characters, the box's maximum.
    int month = now.get(Calendar.MONTH) + 1;
    int day = now.get(Calendar.DAY_OF_MONTH);
    String text = now.get(Calendar.YEAR) + "-"
        + (month < 10 ? "0" + month : Integer.toString(month)) + "-"
        + (day < 10 ? "0" + day : Integer.toString(day));
	
	// Titled labels[15] after a win and labels[3] otherwise.
	nameBox = new TextBox(labels[(gameView.won)?15:3], text, 10, TextField.ANY);
	nameBox.addCommand(new Command(labels[18], Command.OK, 1));
	nameBox.setCommandListener(this);	
	Display.getDisplay(this).setCurrent(nameBox);
}

/**
 * Inserts the current score into the loaded table, pushing lower entries down one slot so the
 * tenth falls off, then writes all ten entries to the store. Store or stream errors are swallowed,
 * leaving only the in-memory table updated.
 */
public void addScore(String name) {
	byte[] serialData;
	int i = 0;
	// Same search as showNameEntry, so the entry lands in the slot that check found.
	while(i<10 && gameView.score<=recordScores[i]) {
		i++;
	}
	// Copies from the bottom up so each entry is moved before it is overwritten.
	for(int j=9;j>i;j--) {
		recordNames[j] = recordNames[j-1];
		recordScores[j] = recordScores[j-1];
	}
	recordNames[i] = name;
	recordScores[i] = gameView.score;

	try {
		// Update data store
		RecordStore rms;
		rms = RecordStore.openRecordStore(storeName, true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			// Each entry is a writeUTF name followed by a writeInt score, the layout loadScores
			// reads back.
			for (i = 0; i<10;i++) {
				dos.writeUTF(recordNames[i]);
				dos.writeInt(recordScores[i]);
			}
			serialData = baos.toByteArray();
			// Fewer than two records means only the sound record exists, so addRecord gives the
			// table id 2.
			if (rms.getNumRecords() < 2) {
				//For the first time add a new record.
				rms.addRecord(serialData, 0, serialData.length);
			} else {
				//Else the record should always be edited with record index=2.
				rms.setRecord(2, serialData, 0, serialData.length);
			}
			baos.close();
			baos      = null;
			dos.close();
			dos       = null;
		} catch (Exception e) {
		}
		rms.closeRecordStore();
		rms  = null;
		System.gc();
	} catch (Exception r) {
	}
}

/**
 * Fills the table from record 2, or with ten empty slots when the store has no score record yet; a
 * read that fails partway leaves the remaining slots as they were.
 */
void loadScores() {
	byte[] serialData;
	ByteArrayInputStream bais;
	DataInputStream dis;
	try {
		// Read data store
		RecordStore rms;
		rms = RecordStore.openRecordStore(storeName, true);

		if (rms.getNumRecords() < 2) {
			for (int i=0;i<10;i++) {
				recordScores[i] = -1;
				recordNames[i] = emptyText;
			}
			rms.closeRecordStore();
			return;
		} else {
			serialData = rms.getRecord(2);
			bais = new ByteArrayInputStream(serialData);
			dis = new DataInputStream(bais);
			try
			{
				for (int i=0;i<10;i++) {
					recordNames[i] = dis.readUTF();
					recordScores[i] = dis.readInt();
				}
				bais.close();
				bais      = null;
				dis.close();
				dis       = null;
			}
			catch (Exception e)
			{
			}
		}
		rms.closeRecordStore();
		rms  = null;
	} catch (Exception r) {
	}
}

/**
 * Lists entries until the first -1 slot; when slot 0 is empty, labels[17] is shown and no entries
 * follow.
 */
public void showScores() {
	System.gc();
	int i;
	
    form = new Form(labels[3]);
    form.addCommand(backCommand);
    
    loadScores();
    
    if (recordScores[0] <0) {
    	form.append(labels[17]);
    }
            
    for (i=0;i<10;i++) {
    	if (recordScores[i]<0) break;
        form.append(recordNames[i]+": "+recordScores[i]+"\n");
    }
    
    form.setCommandListener(this);
    
    screenState = 4;
    
    Display.getDisplay(this).setCurrent(form);
}

/**
 * With read true, adds record 1 holding 1 to an empty store or sets toggles[0] from its first
 * byte; with read false, overwrites record 1 with the flag. On a new store toggles[0] keeps its
 * default.
 */
public void syncSound(boolean read) {
	try {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		int records = store.getNumRecords();

		if (read) {
			if(records == 0) {
				store.addRecord(new byte[] {1}, 0, 1);
			} else {
				byte[] bytes = store.getRecord(1);
				toggles[0] = bytes[0] == 1;
			}
		} else {
			store.setRecord(1, new byte[] {(byte) ((toggles[0])?1:0)}, 0, 1);
		}
		store.closeRecordStore();
	} catch (Exception e) {}
}

/**
 * Reads the hlps resource: one count byte, then that many writeUTF strings, used by index in the
 * menus and forms. An error stops reading, and labels already read stay.
 */
private void loadStrings() {
	try {
		DataInputStream inf = new DataInputStream(this.getClass().getResourceAsStream("hlps"));
		byte[] cnt = new byte[1];
		inf.read(cnt);
		// Read as a signed byte, so at most 127 labels.
		byte count = cnt[0];
		cnt = null;
		labels = new String[count];
		for(int i=0; i<count; i++) {
			// Read each label as a UTF string
			labels[i] = inf.readUTF();
		}
		inf.close();
		inf = null;
	} catch (Exception e) {}
}

}
