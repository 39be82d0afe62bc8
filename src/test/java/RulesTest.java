/*
 * Checks single rules that the job tests build on: the top-ten store, the sound label in both
 * menus, the turn that passes without a throw, the life-up cap, and when a score is stored. Each
 * test starts a new Phone and reads fields and records as JobsTest does.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
public class RulesTest {

    @Test
    public void addScoreKeepsTheTenBestInOrder() throws Exception {
        Phone phone = new Phone();
        OrangeWarN60.ScoreMenu scores = (OrangeWarN60.ScoreMenu) phone.get("score");
        // Eleven scores go straight to addScore. The store keeps the ten highest, highest first,
        // so 5, the lowest, is dropped.
        for (int score : new int[] {30, 10, 50, 20, 40, 60, 70, 5, 80, 90, 15}) {
            scores.addScore(score);
        }
        assertArrayEquals(new String[] {"90", "80", "70", "60", "50", "40", "30", "20", "15", "10"}, Phone.records());
    }

    @Test
    public void soundLabelFollowsTheSoundInBothMenus() {
        Phone phone = new Phone();
        phone.press(Phone.KEY_5);
        phone.choose("Settings");
        phone.press(Phone.KEY_5);
        // Sound is turned off in Settings before the game, so the in-game menu's fourth item reads
        // Sound off. Choosing it turns sound on, and Settings then shows Sound on too.
        phone.press(Phone.SOFT_RIGHT);
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        assertEquals("Sound off", phone.labels()[3]);
        phone.choose("Sound off");
        assertEquals("Sound on", phone.selected());
        assertEquals(true, phone.get("sound"));
        phone.choose("Back to menu");
        phone.press(Phone.KEY_5);
        phone.choose("Settings");
        assertEquals("Sound on", phone.selected());
    }

    @Test
    public void noThrowHurriesAndPassesTheTurn() {
        Phone phone = new Phone();
        phone.newGame();
        // With no throw the player is still aiming at frame 80, and the turn then passes with
        // rightHP still at 72.
        Phone.waitFor("Hurry up", () -> phone.num("frameCount") >= 80);
        assertTrue(phone.inState("STATE_AIM"));
        Phone.waitFor("the opponent's turn", () -> phone.inState("STATE_OPPONENT"));
        assertEquals(72, phone.num("rightHP"));
    }

    @Test
    public void lifeUpStopsAtFullHpAndTakesTheTurnsOneItem() {
        Phone phone = new Phone();
        phone.newGame();
        // Life up at full HP keeps leftHP at 72. It takes the turn's only item, so the 2 pressed
        // after it leaves item 1 at 1.
        phone.press(Phone.KEY_1);
        phone.press(Phone.KEY_2);
        assertEquals(72, phone.num("leftHP"));
        assertArrayEquals(new byte[] {0, 1, 1}, (byte[]) phone.get("itemStates"));
        Phone.waitFor("the turn to pass", () -> phone.inState("STATE_OPPONENT"));
    }

    @Test
    public void backToMenuWithNoScoreStoresNone() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        // Leaving before any score is made writes no record.
        phone.choose("Back to menu");
        assertTrue(phone.inState("STATE_MENU"));
        assertEquals(0, Phone.records().length);
    }
}
