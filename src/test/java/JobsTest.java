/*
 * Plays the game through its jobs, one per test, each on a new Phone that restarts the MIDlet
 * headless and waits for the title screen. Tests press keys through Phone. They read the canvas's
 * private fields by name via reflection. They poll with Phone.waitFor wherever the game thread
 * moves on by itself. Menu checks go through Phone.labels and Phone.selected, which read the
 * board's slots, itemSize and selector fields. Score checks read the store "OrangeWarN60" through
 * Phone.records, so they depend on the order of actions in each test.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/jobs.md, each on a new start of the MIDlet in MicroEmulator. */
public class JobsTest {
    /**
     * Labels of the main menu in slot order, as Phone.labels returns them. The Game mode test also
     * expects this list back after a skill is chosen.
     */
    static final String[] MAIN_MENU = {"New game", "Instructions", "High scores", "Game mode", "Settings",
            "Credits", "Exit"};

    /**
     * True while the named canvas field holds a Sound in state SOUND_PLAYING. Sound enters that
     * state on play and leaves it on stop, so this shows whether the game last started or stopped
     * that sound.
     */
    static boolean playing(Phone phone, String sound) {
        return ((Sound) phone.get(sound)).getState() == Sound.SOUND_PLAYING;
    }

    /**
     * getRGB with a scanlength of 1 over a 1 by 1 area copies only the ARGB pixel at (x, y) into
     * rgb[0].
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void startLoadsEveryStagePlaysTheTuneAndBlinksThePrompt() {
        Phone phone = new Phone();
        // The Phone constructor has already waited for STATE_MENU, so each of these fields must be
        // loaded by the time the title is up.
        for (String image : new String[] {"bgImg", "pressImg", "boxImg", "numImg", "selectImg", "gameImg",
                "headImg", "levelImg", "groundImg", "ballImg", "itemImg", "menu", "score"}) {
            assertNotNull(image, phone.get(image));
        }
        assertNotNull(phone.midlet.infoImg);
        // At the title the tune is already playing and the menu board is still hidden.
        assertTrue(playing(phone, "titleSound"));
        assertFalse(phone.menu().isVisible());
        Image screen = (Image) phone.get("backImg");
        // seen[0] marks a poll where the two backImg pixels match, and seen[1] one where they
        // differ. The wait ends only once both have been seen, so the screen must change over
        // time, and it fails after 30 seconds otherwise.
        boolean[] seen = new boolean[2];
        Phone.waitFor("the prompt to blink", () -> {
            seen[pixel(screen, 88, 178) == pixel(screen, 88, 100) ? 0 : 1] = true;
            return seen[0] && seen[1];
        });
    }

    @Test
    public void mainMenuMovesRoundAndBackHidesIt() {
        Phone phone = new Phone();
        // The char '0' is 48, the same code as Canvas.KEY_NUM0, so this presses the 0 key.
        phone.press('0');
        assertTrue(phone.menu().isVisible());
        assertEquals("Orange War", phone.menu().getTitle());
        assertArrayEquals(MAIN_MENU, phone.labels());
        assertEquals("New game", phone.selected());
        // UP from the first item wraps to the last, and 8 from the last wraps back to the first.
        phone.press(Phone.UP);
        assertEquals("Exit", phone.selected());
        phone.press(Phone.KEY_8);
        assertEquals("New game", phone.selected());
        // DOWN then 8 reach the third item, and 2 steps back one to Instructions, so 8 and 2 move
        // like DOWN and UP.
        phone.press(Phone.DOWN);
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_2);
        assertEquals("Instructions", phone.selected());
        // The right soft key hides the menu, and the game stays in the title state.
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(phone.menu().isVisible());
        assertTrue(phone.inState("STATE_MENU"));
    }

    @Test
    public void instructionsScrollAndGoBack() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Instructions");
        // The list is the ScoreMenu in the canvas field score, read through its own fields title,
        // lines and scrollOffset.
        OrangeWarN60.ScoreMenu list = (OrangeWarN60.ScoreMenu) phone.get("score");
        assertTrue(list.isVisible());
        assertEquals("Instructions", ((String) Phone.field(list, "title")).trim());
        assertArrayEquals((String[]) phone.get("instructions"), (String[]) Phone.field(list, "lines"));
        assertNotNull(phone.midlet.keyImg);
        // Each 8 scrolls one line, so two give offset 2 and a 2 brings it back to 1. Then 5 closes
        // the list and leaves the selection on Instructions.
        phone.press(Phone.KEY_8);
        phone.press(Phone.KEY_8);
        assertEquals(2, Phone.field(list, "scrollOffset"));
        phone.press(Phone.KEY_2);
        assertEquals(1, Phone.field(list, "scrollOffset"));
        phone.press(Phone.KEY_5);
        assertFalse(list.isVisible());
        assertEquals("Instructions", phone.selected());
    }

    @Test
    public void highScoresShowTheRecordStore() throws Exception {
        Phone phone = new Phone();
        // The two records are written before High scores opens and are already highest first, so
        // they fill ranks 1 and 2.
        RecordStore rms = RecordStore.openRecordStore("OrangeWarN60", true);
        rms.addRecord("250".getBytes(), 0, 3);
        rms.addRecord("120".getBytes(), 0, 3);
        rms.closeRecordStore();
        phone.press(Phone.KEY_5);
        phone.choose("High scores");
        OrangeWarN60.ScoreMenu list = (OrangeWarN60.ScoreMenu) phone.get("score");
        String[] lines = (String[]) Phone.field(list, "lines");
        // Here the list has ten lines: the two scores, then eight empty ranks, which are checked
        // at the third line and the last.
        assertEquals(10, lines.length);
        assertEquals("1. 250 Point", lines[0]);
        assertEquals("2. 120 Point", lines[1]);
        assertEquals("3.  - - - ", lines[2]);
        assertEquals("10.  - - - ", lines[9]);
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(list, "scrollOffset"));
        // SOFT_LEFT also closes the list, with the main menu still visible behind it.
        phone.press(Phone.SOFT_LEFT);
        assertFalse(list.isVisible());
        assertTrue(phone.menu().isVisible());
    }

    @Test
    public void creditsShowAndGoBack() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Credits");
        OrangeWarN60.ScoreMenu list = (OrangeWarN60.ScoreMenu) phone.get("score");
        assertEquals("Credits", ((String) Phone.field(list, "title")).trim());
        String[] lines = (String[]) Phone.field(list, "lines");
        // contains needs an exact match of the line, including the trailing space and colon.
        assertTrue(Arrays.asList(lines).contains("Brightline : "));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(list.isVisible());
        assertEquals("Credits", phone.selected());
    }

    @Test
    public void settingsTurnSoundOffAndGoBack() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Settings");
        assertEquals("Settings", phone.menu().getTitle());
        assertArrayEquals(new String[] {"Sound on", "Back to menu"}, phone.labels());
        // 5 on Sound on relabels the item to Sound off and clears the canvas's sound flag, and the
        // Settings menu stays open.
        phone.press(Phone.KEY_5);
        assertEquals("Sound off", phone.selected());
        assertEquals(false, phone.get("sound"));
        phone.choose("Back to menu");
        assertEquals("Orange War", phone.menu().getTitle());
        assertEquals("Settings", phone.selected());
        // With sound off, none of these six sounds may be playing after New game, though the stage
        // tune plays there when sound is on.
        phone.choose("New game");
        assertTrue(phone.inState("STATE_SELECT"));
        for (String sound : new String[] {"titleSound", "stageSound", "loseSound", "winSound", "throwSound",
                "hitSound"}) {
            assertFalse(sound, playing(phone, sound));
        }
    }

    @Test
    public void gameModeSetsTheSkill() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Game mode");
        assertEquals("Game mode", phone.menu().getTitle());
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard", "Very Hard", "Back to menu"}, phone.labels());
        // Choosing a skill stores its AI constant in aiLevel and returns to the main menu.
        phone.choose("Hard");
        assertEquals(phone.get("AI_hard"), phone.get("aiLevel"));
        assertArrayEquals(MAIN_MENU, phone.labels());
        phone.choose("Game mode");
        // Back to menu from Game mode leaves the selection on Game mode.
        phone.choose("Back to menu");
        assertEquals("Orange War", phone.menu().getTitle());
        assertEquals("Game mode", phone.selected());
    }

    @Test
    public void newGameChoosesTheBoyAndGetsReady() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("New game");
        assertTrue(phone.inState("STATE_SELECT"));
        assertTrue(playing(phone, "stageSound"));
        // After 6 then LEFT the choice is 0, and RIGHT makes it 1 before 5 confirms it.
        phone.press(Phone.KEY_6);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("playerChar"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("playerChar"));
        phone.press(Phone.KEY_5);
        Phone.waitFor("Ready", () -> phone.inState("STATE_READY"));
        // Both sides start at 72 HP and all three items at 1. The item tests show an item going to
        // 0 when chosen and to -1 once spent.
        assertEquals(72, phone.num("leftHP"));
        assertEquals(72, phone.num("rightHP"));
        assertArrayEquals(new byte[] {1, 1, 1}, (byte[]) phone.get("itemStates"));
        // '0' takes the game from Ready to the player's aim.
        phone.press('0');
        assertTrue(phone.inState("STATE_AIM"));
    }

    @Test
    public void playersHitLowersTheOpponentsHp() {
        Phone phone = new Phone();
        phone.newGame();
        // Power 8 lands on the opponent here. The hit and the combo show before the turn passes,
        // and the score only after it does.
        phone.throwAt(8);
        Phone.waitFor("a hit", () -> phone.num("rightHP") < 72);
        assertTrue(phone.num("total_combo") > 0);
        Phone.waitFor("the opponent's turn", () -> phone.inState("STATE_OPPONENT"));
        assertTrue(phone.num("total_score") > 0);
        assertEquals(72, phone.num("leftHP"));
    }

    @Test
    public void veryHardOpponentHitsThePlayer() {
        Phone phone = new Phone();
        phone.chooseSkill("Very Hard");
        phone.newGame();
        // A throw at power 1 leaves rightHP at 72, so only the Very Hard opponent's throw changes
        // HP, and it lowers the player's.
        phone.throwAt(1);
        phone.nextTurn();
        assertEquals(72, phone.num("rightHP"));
        assertTrue(phone.num("leftHP") < 72);
    }

    @Test
    public void itemsShelterDoubleAndLifeUpOnceEach() {
        Phone phone = new Phone();
        phone.chooseSkill("Very Hard");
        phone.newGame();
        byte[] items = (byte[]) phone.get("itemStates");

        // 3 arms item 2 for this turn (state 0). Through the opponent's next throw leftHP stays at
        // 72, and the item ends at -1.
        phone.press(Phone.KEY_3);
        assertEquals(0, items[2]);
        phone.throwAt(1);
        phone.nextTurn();
        assertEquals(72, phone.num("leftHP"));
        assertEquals(-1, items[2]);

        // A spent item cannot be armed again, so 3 leaves it at -1. Item 1, armed by 2, makes the
        // throw fly twice: flightTime first passes 20, then restarts below 5 while the item reads
        // -1, and the game is back in aim.
        phone.press(Phone.KEY_3);
        assertEquals(-1, items[2]);
        phone.press(Phone.KEY_2);
        assertEquals(0, items[1]);
        phone.throwAt(8);
        Phone.waitFor("the first throw", () -> phone.num("flightTime") > 20);
        Phone.waitFor("the same throw once more", () -> phone.num("flightTime") < 5 && items[1] == -1);
        assertTrue(phone.inState("STATE_AIM"));
        phone.nextTurn();
        int hp = phone.num("leftHP");
        assertTrue(hp < 72);

        // 1 adds 10 HP capped at 72, so 65 becomes 72 and 50 becomes 60. The turn then passes, and
        // by then all three items are spent.
        phone.press(Phone.KEY_1);
        assertEquals(Math.min(hp + 10, 72), phone.num("leftHP"));
        Phone.waitFor("the turn to pass", () -> phone.inState("STATE_OPPONENT"));
        assertArrayEquals(new byte[] {-1, -1, -1}, items);
    }

    @Test
    public void winNextStageAgainstAHarderOpponent() {
        Phone phone = new Phone();
        // On Hard, one sheltered exchange, one doubled throw and up to four more throws at power 8
        // must reach STATE_RESULT with the player as winner.
        phone.chooseSkill("Hard");
        phone.newGame();
        phone.press(Phone.KEY_3);
        phone.throwAt(8);
        phone.nextTurn();
        phone.press(Phone.KEY_2);
        for (int turn = 0; turn < 4 && !phone.inState("STATE_RESULT"); turn++) {
            phone.throwAt(8);
            phone.nextTurn();
        }
        assertTrue(phone.inState("STATE_RESULT"));
        assertEquals(phone.get("LEFT"), phone.get("winner"));
        assertEquals(1, phone.num("total_stage"));
        // After the win item 0 is still 1 and items 1 and 2 are spent, one stage is counted, and
        // the score must exceed 150.
        assertArrayEquals(new byte[] {1, -1, -1}, (byte[]) phone.get("itemStates"));
        assertTrue(phone.num("total_score") > 100 + 50);
        // 5 is pressed only after frameCount passes 30 on the result screen. The next stage checks
        // for AI_vhard, leftHP 71, rightHP 72 and only item 2 still spent.
        Phone.waitFor("the result", () -> phone.num("frameCount") > 30);
        phone.press(Phone.KEY_5);
        Phone.waitFor("Ready", () -> phone.inState("STATE_READY"));
        assertEquals(phone.get("AI_vhard"), phone.get("aiLevel"));
        assertEquals(71, phone.num("leftHP"));
        assertEquals(72, phone.num("rightHP"));
        assertArrayEquals(new byte[] {1, 1, -1}, (byte[]) phone.get("itemStates"));

        // Restart from the in-game menu resets the stage count to 0 and leftHP to 72.
        phone.press(Phone.SOFT_LEFT);
        phone.choose("Restart");
        phone.press(Phone.KEY_5);
        Phone.waitFor("Ready", () -> phone.inState("STATE_READY"));
        assertEquals(0, phone.num("total_stage"));
        assertEquals(72, phone.num("leftHP"));
    }

    @Test
    public void lossStoresTheScoreAndStartsOver() throws Exception {
        Phone phone = new Phone();
        phone.chooseSkill("Very Hard");
        phone.newGame();
        for (int turn = 0; turn < 8 && !phone.inState("STATE_RESULT"); turn++) {
            // The first throw at 8 scores, and the later ones at 1 do not reach the opponent, so
            // the Very Hard opponent wins within eight turns. The loss saves total_score as the
            // first record, sets AI_easy and resets the stage count.
            phone.throwAt(turn == 0 ? 8 : 1);
            phone.nextTurn();
        }
        assertTrue(phone.inState("STATE_RESULT"));
        assertEquals(phone.get("RIGHT"), phone.get("winner"));
        int score = phone.num("total_score");
        assertTrue(score > 0);
        assertEquals(Integer.toString(score), Phone.records()[0]);
        assertEquals(phone.get("AI_easy"), phone.get("aiLevel"));
        assertEquals(0, phone.num("total_stage"));
        Phone.waitFor("the result", () -> phone.num("frameCount") > 30);
        // 5 after the result goes to character selection with the score cleared.
        phone.press(Phone.KEY_5);
        assertTrue(phone.inState("STATE_SELECT"));
        assertEquals(0, phone.num("total_score"));
    }

    @Test
    public void inGameMenuPausesResumesAndGoesBackWithTheScore() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        // Restart goes to STATE_SELECT. 5 then confirms the character and a second 5 leaves Ready,
        // as in Phone.newGame.
        phone.choose("Restart");
        assertTrue(phone.inState("STATE_SELECT"));
        phone.press(Phone.KEY_5);
        Phone.waitFor("Ready", () -> phone.inState("STATE_READY"));
        phone.press(Phone.KEY_5);
        phone.throwAt(8);
        phone.nextTurn();
        assertTrue(phone.num("total_score") > 0);

        // SOFT_LEFT opens the menu and pauses, and Resume hides it and clears pause. SOFT_RIGHT
        // opens the same menu, and Pause hides it with the game still paused.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.menu().isVisible());
        assertEquals(true, phone.get("pause"));
        assertArrayEquals(new String[] {"Pause", "Resume", "Restart", "Sound on", "Back to menu", "Exit"},
                phone.labels());
        phone.choose("Resume");
        assertFalse(phone.menu().isVisible());
        assertEquals(false, phone.get("pause"));
        phone.press(Phone.SOFT_RIGHT);
        phone.choose("Pause");
        assertFalse(phone.menu().isVisible());
        assertEquals(true, phone.get("pause"));
        phone.press(Phone.SOFT_LEFT);
        phone.choose("Sound on");
        assertEquals("Sound off", phone.selected());
        // Back to menu from a game that has points saves total_score as the first record.
        phone.choose("Back to menu");
        assertTrue(phone.inState("STATE_MENU"));
        assertFalse(phone.menu().isVisible());
        assertEquals(Integer.toString(phone.num("total_score")), Phone.records()[0]);
    }

    @Test
    public void exitFromTheMainMenuAndFromTheGame() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Exit");
        // Exit from the main menu leaves the current MIDlet as the emulator's launcher.
        assertNotSame(phone.midlet, Phone.current());
        assertTrue(Phone.current() instanceof org.microemu.app.launcher.Launcher);

        // A second Phone starts a new game to check Exit from the in-game menu opened by
        // SOFT_RIGHT.
        Phone game = new Phone();
        game.newGame();
        game.press(Phone.SOFT_RIGHT);
        game.choose("Exit");
        assertTrue(Phone.current() instanceof org.microemu.app.launcher.Launcher);
    }
}
