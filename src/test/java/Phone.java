import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts OrangeWarN60 in MicroEmulator with no window, as the host runs it, and plays it with the phone's keys. */
class Phone {
    /**
     * Negative codes for the arrow and soft keys; the number keys use their Canvas codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = Canvas.KEY_NUM1, KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3,
            KEY_5 = Canvas.KEY_NUM5, KEY_6 = Canvas.KEY_NUM6, KEY_8 = Canvas.KEY_NUM8;

    /** The phone started last: its game thread runs on after the test, as the MIDlet's thread never ends. */
    static Phone last;

    final OrangeWarN60 midlet;
    final OrangeWarN60.GameCanvas canvas;

    Phone() {
        // The previous phone goes back to the title screen first, since its thread still runs.
        if (last != null) {
            last.leaveTheGame();
        }
        last = this;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "OrangeWarN60"});
        midlet = (OrangeWarN60) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Returns only once the title screen is up, so every job starts there.
        waitFor("the title screen", () -> inState("STATE_MENU"));
    }

    static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The records of the game's store "OrangeWarN60", in order. */
    static String[] records() throws Exception {
        RecordStore rms = RecordStore.openRecordStore("OrangeWarN60", true);
        String[] records = new String[rms.getNumRecords()];
        for (int i = 0; i < records.length; i++) {
            // Record ids are taken as 1 to the count, which holds only while no record has been
            // deleted.
            records[i] = new String(rms.getRecord(i + 1));
        }
        rms.closeRecordStore();
        return records;
    }

    /** A field of the game canvas, or of another object of the game. */
    Object get(String name) {
        return field(canvas, name);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields of the object's own class, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test instead of giving null.
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean inState(String state) {
        // Compares the state field with the canvas constant of the given name.
        return num("state") == num(state);
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every millisecond for up to 30 seconds, then fails naming what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    MenuBoard menu() {
        return (MenuBoard) get("menu");
    }

    /** The labels of the menu board's items, in order. */
    String[] labels() {
        byte[] slots = (byte[]) get("slots");
        String[] labels = new String[num("itemSize")];
        for (int i = 0; i < labels.length; i++) {
            // slots maps each position on the board to an index into its items.
            labels[i] = menu().items[slots[i]];
        }
        return labels;
    }

    String selected() {
        return labels()[num("selector")];
    }

    /** Moves the menu's selection down to the item and selects it with 5. */
    void choose(String label) {
        // At most ten presses down; 5 is pressed even if the label was never found.
        for (int i = 0; i < 10 && !selected().equals(label); i++) {
            press(DOWN);
        }
        press(KEY_5);
    }

    /** Back to the title screen, where the game stands still, so that it plays no more into a later test's store. */
    void leaveTheGame() {
        waitFor("the end of loading", () -> !inState("STATE_LOADING"));
        if (!inState("STATE_MENU")) {
            if (!menu().isVisible()) {
                press(SOFT_LEFT);
            }
            choose("Back to menu");
        }
    }

    /** From the title screen: Game mode and the opponent's skill. */
    void chooseSkill(String skill) {
        press(KEY_5);
        choose("Game mode");
        choose(skill);
    }

    /** From the title screen or the main menu: New game, the girl, and the first turn. */
    void newGame() {
        if (!menu().isVisible()) {
            press(KEY_5);
        }
        choose("New game");
        press(KEY_5);
        waitFor("Ready", () -> inState("STATE_READY"));
        press(KEY_5);
        waitFor("the player's turn", () -> inState("STATE_AIM") && num("frameCount") >= 4);
    }

    /** Waits for the opponent's throw, then for the player's next turn or the round's result. */
    void nextTurn() {
        waitFor("the opponent's turn", () -> inState("STATE_OPPONENT") || inState("STATE_RESULT"));
        waitFor("the player's turn", () -> inState("STATE_AIM") && num("frameCount") >= 4 || inState("STATE_RESULT"));
    }

    /** Holds 5 until the power bar shows the power, then releases it. */
    void throwAt(int power) {
        waitFor("the player's turn", () -> inState("STATE_AIM") && num("frameCount") >= 4);
        canvas.keyPressed(KEY_5);
        // 5 stays held meanwhile; a power the bar never shows times out.
        waitFor("power " + power, () -> num("firePower") == power);
        canvas.keyReleased(KEY_5);
    }
}
