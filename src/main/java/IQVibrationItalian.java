/*
 * Makes the phone vibrate steadily or in pulses, counts each vibration on screen, and can flash
 * the backlight with each buzz. On start it loads the request code, the remaining trial starts and
 * the registered flag from a single-record store. It then spends one start and shows either the
 * main vibration form or, when none are left, the registration form. Vibration runs on a
 * java.util.Timer whose task calls back into increaseTime, which stops the timer once an
 * unregistered user reaches the vibration limit. Registration compares the typed code with one
 * derived from the request code. Settings are written back by exitApp and by a successful
 * registration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the listener for every command on every form it builds, so commandAction must
 * recognise commands from both forms.
 */
public class IQVibrationItalian extends MIDlet implements CommandListener {

    public static final String APPLICATION_NAME = "IQ Vibration";
    public static final String SEMICOLUMN = ";";
	
	//Identification data for this application
    public static final String STRING_SITENAME = "www.vendor.example";
    public static final String LANGUAGE = "it";  //language = ISO 639-1
	
    // Database identification string
    public static final String RECORDSTORE_NAME = "IQV0000";
	//Set the database ID for accessing the record store
	public static int recId = -1;
	/**
	 * Marker for a setting not yet loaded or generated; writeSettings replaces each unknown value
	 * with a default before saving, and recId uses the same -1 to mean no stored record was found.
	 */
	public static int VALUE_UNKNOWN = -1;

    // Number of uses allowed in the unregistered version
    public static final int TRIAL_NUMBER_OF_USES = 5;
    // Number of vibrations allowed in the unregistered version
    public static final int TRIAL_VIB_NO = 7;

    // Labels for commands
    public static final String LABEL_EXIT = "Uscita";
    public static final String LABEL_UNLOCK = "Sblocare";
    public static final String LABEL_APPLY = "Applicare";
    public static final String LABEL_RESET = "Risetare";
    /**
     * The first field is filled with the stored pubKey, and the second takes the code the user
     * types to unlock.
     */
    public static final String LABEL_PUBLIC_CODE = "Il codice de richiesta:";
    public static final String LABEL_PRIVATE_CODE = "Il codice personale:";

    // Messages
    public static final String MSG_TRIAL_OVER = "Il periodo di prova " +
						"è finito! Per favore va' " + STRING_SITENAME +
                        " e compra il codice di registro!";
    
    /**
     * Shown by VibOn, PulseVibOn and increaseTime once an unregistered user has reached
     * TRIAL_VIB_NO vibrations.
     */
    public static final String MSG_SUGGEST_REG = "This evaluation version allows" +
                                                  " only a limited number of vibrations!" +
                                                  " For removing the restriction, please go" +
                                                  " to " + STRING_SITENAME + " and purchase" +
                                                  " the registration code!";
    /**
     * MSG_REG_OK follows a matching code in register, and MSG_REG_NOT_OK follows a mismatch.
     */
    public static final String MSG_REG_OK = "Grazie per il registrazione della" +
                       " questa applicazione! Speriamo la godete!";
    public static final String TITLE_REG_OK = "Registrazione con successo";
    public static final String MSG_REG_NOT_OK = "I dati errati, per favore va' " +
                            STRING_SITENAME +
                              " e compra il codice di registro!";

    // Background file name
    public static final String MAIN_BK_FILENAME = "/logo.png";

    // Names for other buttons
    
 	public static final String LABEL_VibON =  "Vibri!";
	public static final String LABEL_VibOFF = "Arresti vibrano!";
    public static final String LABEL_PulseVib =  "Vibrazione pulsante!";
	/**
	 * The flash command's label names the action it will take next: the SÌ label is shown while
	 * shouldFlashDisplay is false, and commandAction swaps in the NO label once it becomes true.
	 */
	public static final String LABEL_FlashDisplayON = "Schermo pulsante: SÌ";
    public static final String LABEL_FlashDisplayOFF = "Schermo pulsante: NO";
	public static final String LABEL_PassedTime = "Vibrazioni passate:";
	
    // Display, Form and logo image
    private Display myDisplay;
    /**
     * Replaced by a new Form on every showForm call; alerts return to whichever instance is
     * current when they are shown.
     */
    private Form fMain;
    private Image myImage;
    private ImageItem myImageItem;

    // Commands
    private Command cmdExit;
    /**
     * Number of the form last passed to showForm; commandAction uses it to decide whether Exit
     * goes back to form 1 or quits.
     */
    private int activeForm = 0;
    private Command cmdUnlock;
    private Command cmdPulseVibOn;
	private Command cmdVibOn;
	private Command cmdVibOff;
    private Command cmdFlashDisp;
    /**
     * Created anew each time form 3 is shown, so commandAction's identity checks match the
     * commands on the latest registration form.
     */
    private Command cmdReset;
    private Command cmdApply;

    // TextFields
    private TextField txtKeyPub;
    private TextField txtKeyPrv;

    // Application status/setup variables
    private static int isRegistered = VALUE_UNKNOWN;
    /**
     * Persisted settings: pubKey is the request code, leftUses counts remaining starts, and
     * isRegistered is 1 once unlocked and 0 otherwise. All three stay at VALUE_UNKNOWN until
     * readSettings or writeSettings fills them.
     */
    private static int leftUses = VALUE_UNKNOWN;
    private static int pubKey = VALUE_UNKNOWN;
    /**
     * Set once the trial form is forced at start-up; while true, Exit quits instead of returning
     * to the main form.
     */
    private static boolean trialOver = false;

    // Variable to set if the application is starting (after a short pause)
    private boolean applicationStarted = false;

	// Objects for storage and task scheduling
    private RecordStore recordStore = null;
    private RecordEnumeration re = null;
	/**
	 * Replaced on every start of vibration, because VibOff cancels the current Timer and a
	 * cancelled Timer cannot schedule again.
	 */
	private Timer myTimer;
	private myTimerTask myTask;
    /**
     * Shows totalTime, the vibrations counted in this run; totalTime is never written to the
     * store.
     */
    private StringItem totalTimeS;

	// Variable to hold the total number of vibrations
	private int totalTime=0; 
	
	/**
	 * Vibration length in milliseconds passed to Display.vibrate, and also the base of the timer
	 * period: steady mode repeats every 999 ms and pulsed mode every 2000 ms.
	 */
	int vibLength=1000;
	
	/**
	 * Read by the timer task on every tick and flipped by the flash command, so a change takes
	 * effect from the next vibration.
	 */
	public boolean shouldFlashDisplay = false; 

    /**
     * This method initializes UI of the application.
     */
    private void createObjects() {
        // Command priorities order the device menu: Exit 1, pulse 2, steady 3, stop 4, flash 5,
        // unlock 6.
        cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
        cmdUnlock = new Command(LABEL_UNLOCK, Command.OK, 6);
        cmdPulseVibOn = new Command(LABEL_PulseVib, Command.OK, 2);
        cmdVibOn = new Command(LABEL_VibON, Command.OK, 3);
        cmdVibOff = new Command(LABEL_VibOFF, Command.OK, 4);
        cmdFlashDisp = new Command(LABEL_FlashDisplayON, Command.OK, 5);
		totalTimeS = new StringItem(LABEL_PassedTime, "0", StringItem.PLAIN);

        try {
            // Load the image
            myImage = Image.createImage(MAIN_BK_FILENAME);
        } catch (IOException ex) {
            // If the logo fails to load, myImage keeps its previous value (null on the first
            // start) and the ImageItem below is built with it.
            ex.printStackTrace();
        }
        
        // Create an ImageItem for a display with label
        myImageItem = new ImageItem("",
                                    myImage,
                                    ImageItem.LAYOUT_CENTER,
                                    STRING_SITENAME);
    }

    /**
     * This method shows all the 'Forms' of the application according
     * a parameter and the model of the application.
     *
     * @param formNo - indicates the no of the form to show;
     * possible values include:
     * 
     *                  - 1: The main form with all the vibration commands
     *                  - 3: Form used to enter and save registration code
     */
    private void showForm(int formNo) {
        // Clears the previous form; the empty catch covers the first call, when fMain is still
        // null.
        try {
            fMain.deleteAll();
        } catch (Exception e) {}
        fMain = null;
        // A fresh Form is built every time, so commands and items from the previous form never
        // carry over.
        fMain = new Form(APPLICATION_NAME);

        // Append the logo image
        fMain.append(myImageItem);

        activeForm = formNo;

        switch (formNo) {

            // Main form: vibration commands, the counter and the flash toggle, plus Unlock only
            // while the app is not registered.
            case 1:
                        fMain.addCommand(cmdVibOn);
                        fMain.addCommand(cmdVibOff);
						fMain.addCommand(cmdPulseVibOn);
                        fMain.append(totalTimeS);
                        fMain.addCommand(cmdFlashDisp); 

                        // Add command for unlock menu
                        if (isRegistered != 1) {
                            fMain.addCommand(cmdUnlock);
                        }
                        break;

            
            // Registration form: the request code and an empty field for the user's code, each
            // limited to 10 characters, which is enough for any non-negative int.
            case 3:
                        cmdReset = new Command(LABEL_RESET, Command.OK, 3);
                        cmdApply = new Command(LABEL_UNLOCK, Command.OK, 2);
                        txtKeyPub = new TextField(LABEL_PUBLIC_CODE,
                                                  Integer.toString(pubKey),
                                                  10,
                                                  TextField.ANY);
                        txtKeyPrv = new TextField(LABEL_PRIVATE_CODE,
                                                  "",
                                                  10,
                                                  TextField.DECIMAL);
                        fMain.append(txtKeyPub);
                        fMain.append(txtKeyPrv);
                        fMain.addCommand(cmdReset);
                        fMain.addCommand(cmdApply);
                        break;
            
            default:
        }

        // In all the menus, show the Exit menu
        fMain.addCommand(cmdExit);

        // Show the new form
        myDisplay.setCurrent(fMain);
        // Every form routes its commands back to this MIDlet's commandAction.
        fMain.setCommandListener(this);
    }

    /**
     * Method that displays a message.
     *
     * @param alertText - the text to be displayed
     */
    private void showAlert(String alertText) {
        Alert alert = new Alert(APPLICATION_NAME,
                                alertText,
                                null,
                                AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it, after which the display returns
        // to the fMain instance passed here.
        alert.setTimeout(Alert.FOREVER);
        myDisplay.setCurrent(alert, fMain);
    }

    /**
     * Method that generates a public key
     */
    public static void genPubKey() {
        // Initialize the random generator
        Random randomGenerator = new Random(System.currentTimeMillis());
        // The public key is a random, absolute value
        pubKey = Math.abs(1 + randomGenerator.nextInt());
    }

    /**
     * Method that writes settings to the record store
     */
    void writeSettings() {
        String sAux = "";
        // Generate public key if necessary
        if (pubKey == VALUE_UNKNOWN) {
            // Each unknown value is filled before saving, so a first run stores a fresh request
            // code, the full trial count and 0 for registered.
            genPubKey();
        }
        // Re-set the number of uses if necessary
        if (leftUses == VALUE_UNKNOWN) {
            leftUses = TRIAL_NUMBER_OF_USES;
        }
        // Re-set the registration variable if necessary
        if (isRegistered == VALUE_UNKNOWN) {
            isRegistered = 0;
        }

        // Prepare the String that will be written to db

        
        sAux = new StringBuffer().append(pubKey).append(SEMICOLUMN).append(leftUses).append(SEMICOLUMN).append(isRegistered).append(SEMICOLUMN).toString();
        

        // Write the variables to the store
        try {
            // The record holds one UTF string, 'pubKey;leftUses;isRegistered;'. For example,
            // pubKey 12345 with 4 uses left, unregistered, is stored as '12345;4;0;', and
            // readSettings splits it on the three semicolons.
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // Serialize the settings string into a byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            // writeUTF prefixes the string with its two-byte length, which readUTF in readSettings
            // relies on.
            outputStream.writeUTF(sAux);
            byte[] data = baos.toByteArray();
            // Check for existance 
            try {
                // Only the first enumerated record is overwritten. In an empty store nextRecordId
                // throws, recId becomes -1, and addRecord creates the record instead.
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
            } catch (Exception e) {
                recId = VALUE_UNKNOWN;
            }
            if (recId != VALUE_UNKNOWN) {
                recordStore.setRecord(recId, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            // A failure anywhere in this block is swallowed, leaving the in-memory values as they
            // are.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            
        }
    }

    /**
     * Method to read saved variables from the record store
     */
    void readSettings() {
        boolean success = false;
        String sAux = "";
        // Read application variables from the record store
        try {
            // Opening with create set to true gives a first run an empty store; nextRecordId then
            // throws and the outer catch writes default settings.
            recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // More than one record leads to writeSettings rebuilding the store from the in-memory
            // values, which are still unknown at start-up and so become defaults.
            if (recordStore.getNumRecords() > 1) {
                RecordStore.deleteRecordStore(RECORDSTORE_NAME);
                writeSettings();
            } else {
                re = recordStore.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recId));
                DataInputStream inputStream = new DataInputStream(bais);
                try {
                    sAux = inputStream.readUTF();
                    success = true;
                } catch (EOFException eofe) {
                    recordStore.closeRecordStore();
                }
                if (success) {
                    // Parse the string to get the variables
                    System.out.println("String din bd: " + sAux);
                    // Parsing '12345;4;0;' gives pubKey 12345, leftUses 4 and isRegistered 0. A
                    // missing semicolon makes indexOf return -1, so substring throws and the outer
                    // catch rewrites defaults.
                    int start = 0;
                    int stop = sAux.indexOf(SEMICOLUMN);
                    String pK = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String rU = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String iR = sAux.substring(start, stop);
                    // A non-numeric field throws NumberFormatException, which also falls to the
                    // outer catch.
                    pubKey = Integer.parseInt(pK);
                    leftUses = Integer.parseInt(rU);
                    isRegistered = Integer.parseInt(iR);
                }
            }
        } catch (Exception e) {
            // If an exception occured, 'reset' the application settings
            // and regenerate new, fresh settings
            writeSettings();
        }
    }

    /**
     * Method to register the application after computing the private key
     * from the public key
     */
    void register() {
        int keyPrvCalc = 0;   //computed private key
        // The expected code is a fixed shift combination of pubKey, and the comparison below is on
        // decimal text, so any extra character in the typed code makes it fail.
        keyPrvCalc = (pubKey >> 4) - (pubKey >> 6) + (pubKey >> 8);

        if (Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString()) == 0) {
            isRegistered = 1;

            // Saved at once, so the unlock is stored even if the app is never left through
            // exitApp.
            writeSettings();
            // Form 1 is rebuilt before the alert, so the new form no longer has Unlock and the
            // alert returns to it.
            showForm(1);
            showAlert(MSG_REG_OK);
        } else {
            showAlert(MSG_REG_NOT_OK);
        }
    }

    /**
     * Method that checks the remaining number of uses and displays appropiate
     * menus/messages when the trial is over
     * @return boolean - true if trial is over
     */
    private boolean trialOver() {

        // Registered users never spend starts.
        if (isRegistered == 1) {
            return false;
        } else {
            // An unknown count is treated as a fresh trial.
            if (leftUses == -1) {
                leftUses = TRIAL_NUMBER_OF_USES;
            }
            // With no starts left, the registration form is forced and the flag is set so that
            // Exit quits instead of going back.
            if (leftUses == 0) {
                showForm(3);
                trialOver = true;
                showAlert(MSG_TRIAL_OVER);
                return true;
            } else {
                // startApp calls this on every start or resume, and each call spends one start.
                // For example, a stored 5 allows starts at 5, 4, 3, 2 and 1, then the sixth finds
                // 0. Only writeSettings persists the new count.
                leftUses--;
                return false;
            }
        }
    }

    /**
     * This method reads the settings, obtains the reference to the display
     * object, creates the commands and shows the main form
     */
    public void startApp() {

    	// Read setting from the recordStore if this is the first time
        // the application is started
        if (!applicationStarted) {
            // Read settings
            readSettings();
            // Set this variable very important!!!
            applicationStarted = true;
        }

        // Obtain the reference to the display object
        myDisplay = Display.getDisplay(this);

        // Call the 'wrapper' for UI creation
        createObjects();

        // Check to see if we should add the unlock menu
    	if (isRegistered != 1) {
           	
        }

        // Just to be sure garbage collect
        System.gc();

        // To be sure that the trial is not over show the display
        if (!trialOver()) {
            // Show the first form for the application
            showForm(1);
            
           
        }
    }

    /**
     * This method should take care of any necessary pause-related actions
     */
    public void pauseApp() {
    }

    /**
     * When the user selects exit, call this method
     */
    public void exitApp() {

        // Stop the vibration
		VibOff();

        // Save the settings
        writeSettings();

        // Now exit destroying the MIDLet with a conditional status variable
        // of true
        destroyApp(true);

        // Be sure to call notifyDestroyed() which will make sure that the
        // application terminates properly
        notifyDestroyed();
    }

    /**
     * Implementation of destroyApp() as defined in the specification
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {
    }

    /* This method turns on the vibration for the time given */
	private void VibOn() {
        // First stop any pending vibrations
		VibOff();
		
  		// The limit is checked before scheduling, so once TRIAL_VIB_NO vibrations are counted an
  		// unregistered user only gets the alert.
  		if ((totalTime >= TRIAL_VIB_NO) && (isRegistered != 1)) {
  			// If the user is not registered and the number of vibrations exceeded
  			showAlert(MSG_SUGGEST_REG);
  		} else {
			// Both owner arguments are this MIDlet; the task vibrates, optionally flashes, and
			// reports each tick back through increaseTime.
			myTask = new myTimerTask(this, this, myDisplay, vibLength);
			myTimer = new Timer();
			// Schedule the task to be run instantly and to repeat at fixed rate
			myTimer.scheduleAtFixedRate(myTask, 0, vibLength-1);
		}
    }
    
    /**
     * Runs on the timer thread on every tick: it counts the vibration and updates the screen. At
     * the limit it cancels the timer from inside its own task; with TRIAL_VIB_NO at 7, the seventh
     * tick shows 7 and no further ticks run.
     */
    public void increaseTime() {
        totalTime++;
		totalTimeS.setText(String.valueOf(totalTime));
  		if ((totalTime >=TRIAL_VIB_NO) && (isRegistered != 1)) {
            VibOff();
  			// If the user is not registered and the number of vibrations exceeded
  			showAlert(MSG_SUGGEST_REG);
		}
    }

	/* This method turns off the vibration */
	private void VibOff() {
	    // myTimer is null only before the first vibration; calling cancel on an already cancelled
	    // Timer has no effect.
	    if (myTimer != null) {
                    myTimer.cancel();
                }
        // A duration of 0 stops any backlight flashing started by the task.
        myDisplay.flashBacklight(0);
    }


    /* This method turns on the pulsed vibration */
	private void PulseVibOn() {
        // First stop any pending vibrations
		VibOff();
        // Applies the same vibration limit as VibOn.
        if ((totalTime >=TRIAL_VIB_NO) && (isRegistered != 1)) {
  			// If the user is not registered and the number of vibrations exceeded
  			showAlert(MSG_SUGGEST_REG);
  		} else {
        
			// Uses the same task as steady mode; only the period differs. With vibLength 1000,
			// each 1000 ms buzz starts every 2000 ms, leaving a gap of about a second.
			myTask = new myTimerTask(this, this, myDisplay, vibLength);
			myTimer = new Timer();
			// Schedule the task to be run instantly and to repeat at fixed rate
			myTimer.scheduleAtFixedRate(myTask, 0, 2*vibLength);
		}
    }

    /**
     * This method is the CommandListener implementation, which manages the
     * selected commands
     *
     * @param cmd - the selected command
     * @param d - the actual displayeble object
     */
    public void commandAction(Command cmd, Displayable d) {
		
		// Commands are matched by identity, so each test must compare against the exact instance
		// currently on a form. Exit on the registration form returns to the main form unless the
		// trial has run out; otherwise it quits.
		if (cmd == cmdExit) {
            // Exit command
            if ((activeForm != 1) && (!trialOver)) {
                // If not in the main form, show the main menu
                showForm(1);
            } else {

                // In the main menu close application
                exitApp();
            }
		}
		else if (cmd == cmdVibOn) {
			// VibOn first stops any running vibration, so pressing it repeatedly never stacks
			// timers.
			VibOn();
		}
		else if (cmd == cmdVibOff) {
			VibOff();
		} else if (cmd == cmdPulseVibOn) {
			PulseVibOn();
		}
		else if (cmd == cmdUnlock) {
            // Opening the registration form leaves a running vibration going.
            showForm(3);
        }
        else if (cmd == cmdApply) {
            // Apply the registration
            register();
        }
        else if (cmd == cmdReset) {
            // Clear the private code field
            txtKeyPrv.setString("");
        }
        else if (cmd == cmdFlashDisp) {
            // The toggle replaces the command with a new one carrying the opposite label at the
            // same priority; the old instance is removed first so the menu never shows both.
            shouldFlashDisplay=!shouldFlashDisplay;
            fMain.removeCommand(cmdFlashDisp);
            cmdFlashDisp = null;
            if (shouldFlashDisplay)
            {
		cmdFlashDisp = new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
            }
            else {
		cmdFlashDisp = new Command(LABEL_FlashDisplayON, Command.OK, 5);
            }
            // Added to the current fMain, which is the main form, since that is the only form
            // carrying this command.
            fMain.addCommand(cmdFlashDisp);    
        }
    } //end commandAction
	
	/**
	 * Repeating task run on the Timer thread; each run is one counted vibration.
	 */
	static class myTimerTask extends TimerTask {
            Display display;
            IQVibrationItalian caller;
            int repeatInterval;
            Timer myTimer;
            int vibLength;
		
            /**
             * caller receives the tick callbacks and supplies the flash setting; display is used
             * for both the vibration and the backlight.
             */
            public myTimerTask(IQVibrationItalian owner, IQVibrationItalian caller, Display display, int vibLength) {
                repeatInterval = -1;
                this.display = display;
                this.caller = caller;
                this.vibLength = vibLength;
            }

            /**
             * Display.vibrate returns at once while the device vibrates for vibLength ms. The
             * backlight flashes for 100 ms when enabled, and then the tick is counted.
             */
            public void run() {
                display.vibrate(vibLength);
                if (caller.shouldFlashDisplay)
                display.flashBacklight(100);
                caller.increaseTime();
            }
	} // end myTimerTask class
	
} // finish program
