/*
 * Drives the IQVibrationItalian MIDlet end to end and checks its screens, commands and saved
 * settings. Each test calls start, which picks a memory or file record store and waits for the
 * first form. Helpers find commands and items by label and fire commands the way a key press
 * would. await polls until the interface reaches an expected state, because the MIDlet updates its
 * screens on its own timing. stored reads the settings record, so tests can check the code, the
 * uses left and the registration flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, each start from a fresh
 * MIDlet class loader, and uses it through the soft keys' command listener.
 */
public class IQVibrationItalianTest {

    /**
     * Items are looked up by exact label equality, so these strings must match the MIDlet's item
     * labels character for character.
     */
    static final String COUNTER = "Vibrazioni passate:";
    static final String PUBLIC_CODE = "Il codice de richiesta:";
    static final String PRIVATE_CODE = "Il codice personale:";

    /** Starts the MIDlet and returns its first form; a start-up alert is dismissed. */
    static Form start(String rms) throws Exception {
        // The file test deletes user.home/.microemulator before using the file store, and checks
        // that uses left fall from one start to the next, so file records last between starts
        // while memory begins empty each time.
        Headless.main(new String[] {"--quiet", "--rms", rms, "IQVibrationItalian"});
        // Each poll dismisses a showing Alert and returns null, so await keeps waiting until the
        // Form that follows becomes current.
        return await(() -> {
            Displayable d = current();
            if (d instanceof Alert) {
                display().commandAction(Alert.DISMISS_COMMAND, d);
            }
            return d instanceof Form ? (Form) d : null;
        });
    }

    /**
     * Polls every 20 ms for up to 30 s. A result counts as met when it is non-null and not
     * Boolean.FALSE, so one helper serves both boolean checks and lookups. An AssertionError
     * thrown inside the condition, such as item failing, ends the wait at once.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        fail("condition not met in time");
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        // Labels come from the current screen's command UIs, so they show swaps such as the flash
        // toggle as soon as they happen.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Fires a command of the current screen as its soft key does. */
    static void fire(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            // Only the first command with a matching label fires, and the current displayable is
            // passed as its source.
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label + " in " + commands());
    }

    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            // Calling equals on the argument lets items with a null label be skipped instead of
            // throwing.
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        fail("no item " + label);
        return null;
    }

    static String counter(Form form) {
        return ((StringItem) item(form, COUNTER)).getText();
    }

    static String alertText() throws Exception {
        return await(() -> current() instanceof Alert ? ((Alert) current()).getString() : null);
    }

    /** The settings record: public code, uses left, registered. */
    static String[] stored() throws Exception {
        // Opened without create, so this throws if the MIDlet has not yet made the store. Only the
        // first enumerated record is read, e.g. a UTF string "c;5;0" splits into code c, 5 uses
        // left and unregistered.
        RecordStore store = RecordStore.openRecordStore("IQV0000", false);
        try {
            byte[] data = store.enumerateRecords(null, null, false).nextRecord();
            return new DataInputStream(new ByteArrayInputStream(data)).readUTF().split(";");
        } finally {
            // Closed in finally so a failed read does not leave the store open.
            store.closeRecordStore();
        }
    }

    static void exitAndWait() throws Exception {
        fire("Uscita");
        // The Launcher becoming current shows the MIDlet has ended, so anything it saves on exit
        // is in the store.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void startShowsMainFormAndNewSettings() throws Exception {
        Form main = start("memory");
        assertEquals("IQ Vibration", main.getTitle());
        assertNotNull(((ImageItem) main.get(0)).getImage());
        assertEquals("0", counter(main));
        assertEquals(new HashSet<>(Arrays.asList("Vibri!", "Arresti vibrano!", "Vibrazione pulsante!",
                "Schermo pulsante: SÌ", "Sblocare", "Uscita")), new HashSet<>(commands()));
        String[] settings = stored();
        // A fresh store gets a positive public code, 5 uses left and registered flag 0.
        assertTrue(Integer.parseInt(settings[0]) > 0);
        assertEquals("5", settings[1]);
        assertEquals("0", settings[2]);
    }

    @Test
    public void vibrationStopsAtTrialLimit() throws Exception {
        Form main = start("memory");
        fire("Vibri!");
        // One press runs the counter straight to the trial limit of 7 before the alert shows.
        assertEquals(IQVibrationItalian.MSG_SUGGEST_REG, alertText());
        assertEquals("7", counter(main));
        fire("OK");
        await(() -> current() == main);
        // Waits past any pending vibration steps to prove the counter stays at 7 once the alert is
        // gone.
        Thread.sleep(2500);
        assertEquals("7", counter(main));
        // at the limit neither kind of vibration starts again
        fire("Vibri!");
        assertEquals(IQVibrationItalian.MSG_SUGGEST_REG, alertText());
        fire("OK");
        await(() -> current() == main);
        fire("Vibrazione pulsante!");
        assertEquals(IQVibrationItalian.MSG_SUGGEST_REG, alertText());
        assertEquals("7", counter(main));
    }

    @Test
    public void pulsedVibrationCounts() throws Exception {
        Form main = start("memory");
        fire("Vibrazione pulsante!");
        // Pulsed mode also advances the counter; stopping afterwards keeps it from running on.
        await(() -> "2".equals(counter(main)));
        fire("Arresti vibrano!");
    }

    @Test
    public void stopEndsVibration() throws Exception {
        Form main = start("memory");
        fire("Vibri!");
        await(() -> !"0".equals(counter(main)));
        fire("Arresti vibrano!");
        // The first sample waits 500 ms so the stop has taken effect; an unchanged value 2.5 s
        // later shows nothing still counts.
        Thread.sleep(500);
        String stopped = counter(main);
        Thread.sleep(2500);
        assertEquals(stopped, counter(main));
        assertSame(main, current());
    }

    @Test
    public void flashTogglesAndSwapsLabel() throws Exception {
        Form main = start("memory");
        fire("Schermo pulsante: SÌ");
        assertTrue(commands().contains("Schermo pulsante: NO"));
        assertFalse(commands().contains("Schermo pulsante: SÌ"));
        // Vibration still starts and counts with flashing switched off.
        fire("Vibri!");
        await(() -> !"0".equals(counter(main)));
        fire("Arresti vibrano!");
        fire("Schermo pulsante: NO");
        assertTrue(commands().contains("Schermo pulsante: SÌ"));
        assertFalse(commands().contains("Schermo pulsante: NO"));
    }

    @Test
    public void registrationFormRefusesEmptyCode() throws Exception {
        Form main = start("memory");
        fire("Sblocare");
        // Any Form other than the main one is taken as the registration screen.
        Form form = await(() -> current() != main && current() instanceof Form ? (Form) current() : null);
        assertEquals(stored()[0], ((TextField) item(form, PUBLIC_CODE)).getString());
        TextField code = (TextField) item(form, PRIVATE_CODE);
        assertEquals("", code.getString());
        // Risetare clears whatever was typed, so the following Sblocare submits an empty code.
        code.setString("0");
        fire("Risetare");
        assertEquals("", code.getString());
        fire("Sblocare");
        assertEquals(IQVibrationItalian.MSG_REG_NOT_OK, alertText());
        // A refused code leaves the registered flag at 0.
        assertEquals("0", stored()[2]);
        fire("OK");
        await(() -> current() == form);
    }

    @Test
    public void exitGoesBackFromRegistrationThenEndsAndSaves() throws Exception {
        Form main = start("memory");
        fire("Sblocare");
        await(() -> current() != main && commands().contains("Risetare"));
        // On the registration screen Uscita goes back to the main form instead of ending the
        // MIDlet.
        fire("Uscita");
        Form back = await(() -> commands().contains("Vibri!") ? (Form) current() : null);
        fire("Vibri!");
        await(() -> !"0".equals(counter(back)));
        exitAndWait();
        // One full run costs one use, so the 5 from a fresh store become 4 once the MIDlet exits.
        assertEquals("4", stored()[1]);
    }

    @Test
    public void trialEndsAfterFiveUsesCountedInStore() throws Exception {
        // Removing the emulator folder makes the file store start new, so uses left begin at 5.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        String code = null;
        // Each start and exit takes one use, giving 4, 3, 2, 1, 0 in turn, while the public code
        // stays as first stored.
        for (int left = 4; left >= 0; left--) {
            start("file");
            exitAndWait();
            String[] settings = stored();
            assertEquals(String.valueOf(left), settings[1]);
            if (code == null) {
                code = settings[0];
            }
            assertEquals(code, settings[0]);
        }
        Form form = start("file");
        assertEquals(code, ((TextField) item(form, PUBLIC_CODE)).getString());
        // With no uses left, the first form is registration, showing the same code and no vibrate
        // command.
        assertFalse(commands().contains("Vibri!"));
        exitAndWait();
    }

    /**
     * Deletes depth first because a directory must be empty before it can be removed; listFiles
     * returns null for a plain file or a missing path, which ends the recursion.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
