/*
 * Runs a two-character orange-throwing game as a MIDlet. Starting the MIDlet shows a full-screen
 * canvas and starts one thread on the canvas's run loop, which calls step() each tick to draw the
 * current state into an off-screen image and then requests a repaint that copies that image to the
 * screen. Key events and the drawing methods move a single state field from splash loading to
 * menu, character select, loading, ready, player aim, opponent turn and result. Many states share
 * frameCount as a timer, and each state sets frameDelay to pace the loop. A nested score panel
 * shows instructions, credits and a ten-entry high-score table kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class OrangeWarN60 extends MIDlet {
    Display display = null;
    GameCanvas canvas;
    /**
     * Loaded by the canvas during splash stage 5 and drawn by ScoreMenu; both stay null until that
     * stage has run.
     */
    Image infoImg, keyImg;
    /**
     * Created on the first startApp only; the null check keeps a later startApp, such as after a
     * pause, from starting a second game loop on the same canvas.
     */
    Thread thread;

    /**
     * Building the canvas here already loads the splash images, so they are ready before startApp
     * first shows it.
     */
    public OrangeWarN60() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    /**
     * Nothing is suspended here; the game thread keeps ticking while the MIDlet is paused.
     */
    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        display.setCurrent(canvas);
        if (thread == null) {
            thread = new Thread(canvas);
            thread.start();
        }
    }

    /**
     * Full-screen text panel reused for the instructions, the credits and the high-score table;
     * drawMenu draws it and keyPressed sends keys to it while its visible flag is set, ahead of
     * the menu board.
     */
    class ScoreMenu {

        boolean visible;
        /**
         * Index of the first line drawn; drawList shows up to nine lines starting here.
         */
        int scrollOffset;
        String title;
        int width, height;
        String[] lines;
        /**
         * Holds one row per rank: element 0 is the rank text and element 1 is either emptyScore or
         * a score in decimal digits, which addScore parses back with Integer.parseInt.
         */
        String[][] scores;
        String emptyScore = " - - - ",
                recordStoreName = "OrangeWarN60";
        /**
         * Numeric marker for an empty rank inside addScore; because it is below any score of zero
         * or more, empty ranks sort to the end of the table.
         */
        int emptyValue = -1;
        /**
         * Number of ranks, and also the number of records (IDs 1 to 10) written to the record
         * store.
         */
        byte scoreCount = 10;
        RecordStore rms = null;

        public ScoreMenu() {

            // Ranks start as "1".."10" with the empty marker until loadScores replaces the score
            // text from storage.
            scrollOffset = 0;
            // Data management: [i][0] = rank, [i][1] = score text
            scores = new String[scoreCount][2];

            for (int i = 0; i < scores.length; i++) {
                scores[i][0] = Integer.toString(i + 1);
                scores[i][1] = emptyScore;
            }

            // Fixed panel size; drawList centres the title within this width rather than asking
            // the canvas for its size.
            width = 176;
            height = 208;

        }

        public void setVisible(boolean b) {
            visible = b;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * The title picks the behaviour: only the exact text "High scores" makes it ignore the
         * lines argument and build the rows from storage. A stored 120 in rank 1 becomes "1. 120
         * Point", while an empty rank becomes "1. " followed by the empty marker. Scrolling
         * restarts at the top on each call.
         */
        private void showScreen(String title, String[] lines) {
            this.title = title;
            scrollOffset = 0;

            if (title.equals("High scores")) {
                loadScores();
                String[] tmpScores = new String[scoreCount];

                for (int i = 0; i < scores.length; i++) {
                    if (scores[i][1].equals(emptyScore)) {
                        tmpScores[i] = scores[i][0] +
                                ". " + scores[i][1];
                    } else {
                        tmpScores[i] = scores[i][0] +
                                ". " + scores[i][1] + " Point";
                    }
                }

                // The panel keeps this new array, so later changes to the scores table do not
                // alter the rows until showScreen runs again.
                this.lines = tmpScores;

            } else {
                this.lines = lines;
            }
        }

        /**
         * Called every menu frame while the panel is visible; it draws the background image, the
         * centred title, a window of up to nine lines and the "Back" label.
         */
        public void drawList(Graphics g) {

            g.drawImage(infoImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(f);
            // The title is padded and stored back each frame, so trimming first keeps the padding
            // at one space on each side instead of growing on every frame.
            title = " " + title.trim() + " ";
            int titleWidth = 0;
            // Width is found by adding the width of each character in turn.
            for (int i = 0; i < title.length(); i++) {
                titleWidth += f.stringWidth(title.substring(i, i + 1));
            }

            // Centres within the 176-pixel panel: a 60-pixel title starts at 88 - 30 = 58.
            int titleX = (width / 2) - (titleWidth / 2);

            g.drawString(title,
                    titleX,
                    37, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Rows are 13 pixels apart from y = 62, and indexes past the end are skipped, so near
            // the bottom of a list fewer than nine rows show.
            for (int i = scrollOffset; i < scrollOffset + 9; i++) {
                if (i < lines.length) {
                    g.drawString(lines[i],
                            17, 62 + ((i - scrollOffset) * 13), Graphics.TOP | Graphics.LEFT);
                }
            }
            // Compares against the trimmed title because drawList has added padding spaces to it.
            if (title.trim().equals("Instructions")) {
                g.drawImage(keyImg, 12, 138, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0x000000);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Back", 134, 191, Graphics.TOP | Graphics.LEFT);

        }

        /**
         * Clamped at zero, so scrolling up at the top does nothing.
         */
        public void scrollUp() {
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        /**
         * The upper clamp is the last line, not the last full page: with 18 instruction lines the
         * offset can reach 17, leaving one line at the top of the panel.
         */
        public void scrollDown() {
            scrollOffset++;
            if (scrollOffset >= lines.length - 1) {
                scrollOffset = lines.length - 1;
            }
        }

        /**
         * Opens the store, creating it if absent, and copies records 1 to 10 into ranks 0 to 9.
         * When a record is missing, as in a new store, getRecord throws and the empty catch ends
         * the loop, so the remaining ranks keep whatever text they already held.
         */
        public void loadScores() {

            try {
                rms = RecordStore.openRecordStore(recordStoreName, true);

                for (int i = 0; i < scores.length; i++) {
                    scores[i][0] = Integer.toString(i + 1);
                    // Record IDs start at 1, so rank i lives in record i + 1 as the raw bytes of
                    // its score text.
                    scores[i][1] = new String(rms.getRecord(i + 1));
                }

            } catch (Exception e) {

            }

        }

        /**
         * Reloads the table, merges the new score into the descending list and saves all ten
         * ranks, so the lowest entry drops out when the table is full.
         */
        public void addScore(int score) {

            int[] sc = new int[scoreCount];

            int temp = score;

            loadScores();

            // Converts the text to numbers so the merge below can compare them, with empty ranks
            // set to emptyValue.
            for (int i = 0; i < scores.length; i++) {
                if (scores[i][1].equals(emptyScore)) {
                    sc[i] = emptyValue;
                } else {
                    sc[i] = Integer.parseInt(scores[i][1]);
                }

            }

            // Insert the new score, shifting lower scores down
            for (int i = 0; i < sc.length; i++) {
                // temp carries the value pushed down from the rank above. Example with ranks [50,
                // 30, -1, ...] and score 40: rank 0 keeps 50 and temp stays 40, rank 1 takes 40
                // and temp becomes 30, rank 2 takes 30 and temp becomes -1, and the rest stay -1.
                // A score equal to a stored one lands below it, and whatever is left in temp at
                // the end is dropped.
                int rec = sc[i];

                sc[i] = Math.max(temp, rec);
                temp = Math.min(temp, rec);

            }

            // Turns the merged numbers back into text, restoring the empty marker for -1.
            for (int i = 0; i < sc.length; i++) {

                scores[i][1] = sc[i] == emptyValue ? emptyScore : "" +
                        sc[i];

            }

            saveScores();

        }

        /**
         * IDs below the store's next record ID already exist and are overwritten; the others are
         * appended. On a new store nextId is 1, so all ten are added, and the sequential IDs from
         * addRecord line up with ranks 1 to 10.
         */
        public void saveScores() {
            try {
                rms = RecordStore.openRecordStore(recordStoreName, true);
                int nextId = rms.getNextRecordID();
                for (int i = 1; i <= scoreCount; i++) {
                    if (i >= nextId) {
                        rms.addRecord(scores[i - 1][1].getBytes(), 0, scores[i - 1][1].getBytes().length);
                    } else {
                        rms.setRecord(i, scores[i - 1][1].getBytes(), 0, scores[i - 1][1].getBytes().length);
                    }
                }
                rms.closeRecordStore();

            } catch (Exception e) {
            }

        }

    }

    /**
     * The game screen and its loop. It draws everything into backImg through backLayer, reacts to
     * keys through keyPressed and keyReleased, and keeps all game state in the fields below.
     */
    class GameCanvas extends FullCanvas implements Runnable {

        /**
         * The numbers do not follow the order of play; step() and keyPressed dispatch on them by
         * name.
         */
        private static final int
                STATE_INTRO = 0,
                STATE_MENU = 1,
                STATE_SELECT = 6,
                STATE_LOADING = 7,
                STATE_READY = 2,
                STATE_AIM = 3,
                STATE_OPPONENT = 4,
                STATE_RESULT = 5;
        /**
         * Frame lengths in milliseconds: idleDelay for the menu, shootDelay after a turn ends,
         * aimDelay while a ball flies and resultDelay for the frame that registers a hit.
         * baseScale multiplies the thresholds checked in keyReleased.
         */
        public final int baseScale,
                idleDelay,
                shootDelay,
                aimDelay,
                resultDelay;
        /**
         * Target length of one tick; run() sleeps whatever remains of it after step(), but never
         * less than 20 ms.
         */
        private int frameDelay;
        /**
         * LEFT and RIGHT record the winner. CHAR_LEFT and CHAR_RIGHT are the two playable
         * characters, and their values 0 and 1 become the first character of image file names
         * through playerChar and opponentChar.
         */
        private byte LEFT,
                RIGHT,
                CHAR_LEFT,
                CHAR_RIGHT;
        private int screenWidth,
                screenHeight;
        Image splashImg,
                barImg, bgImg, pressImg,
                numImg[],
                gameImg,
                selectImg[],
                charImgL[],
                charImgR[],
                itemImg[],
                groundImg,
                ballImg,
                boxImg,
                label,
                headImg,
                levelImg,
                backImg;
        /**
         * All drawing goes through this Graphics of backImg; paint only copies the finished image,
         * so nothing drawn here is cleared unless a method draws over it.
         */
        Graphics backLayer;
        private MenuBoard menu;
        /**
         * selector is the highlighted position in slots; itemSize is the number of real entries in
         * the current menu, excluding the -1 terminator.
         */
        private byte selector,
                itemSize;
        ScoreMenu score;
        /**
         * One row per menu kind (0 empty, 1 main, 2 settings, 3 in-game, 4 game mode), each a list
         * of menuItems indexes ending in -1; the same indexes are the action codes in
         * handleMenuAction.
         */
        private byte[][] menuSlots;
        /**
         * Working copy of the current menu row, with room for ten entries; setupSlots refills it
         * and the sound and vibration actions edit single entries in place.
         */
        private byte[] slots;
        private String[] menuItems,
                credits,
                instructions;
        /**
         * loadedStageCount is the splash progress, raised by run() after each tick up to 15.
         * menuKind is the menuSlots row now shown, and state is the current screen.
         */
        private int loadedStageCount,
                loadedItems,
                menuKind,
                state;
        /**
         * pause freezes the frame counters and the flight clock and blocks game keys; the soft key
         * that opens the menu sets it.
         */
        private boolean sound,
                vibration,
                pause;
        private Sound titleSound,
                stageSound,
                loseSound,
                winSound,
                throwSound,
                hitSound;
        /**
         * Resource name and exact byte count for the stage tone that readSound loads; both arrays
         * are indexed together.
         */
        String[] nameSnd = {
            "char.ott",
        };
        int[] se_size = {
            43,
        };
        /**
         * Tone sequences handed to Sound in FORMAT_TONE.
         */
        byte[] seData0,
                seData1,
                seData2,
                seData3,
                seData4;
        /**
         * A field and a method share the name rnd; Java keeps them apart, and rnd(min, max) draws
         * from this generator.
         */
        Random rnd;
        /**
         * Ball position is in screen pixels and recomputed from throwSpeed, flightTime and wind on
         * every flight frame. wind stays within -5..5, and frameCount has a different meaning in
         * each state. The half sizes of frame 0 of each character form the hit boxes.
         */
        int ballX,
                ballY,
                throwSpeed,
                flightTime,
                wind,
                windCounter,
                frameCount,
                itemEffectTime,
                leftHalfWidth,
                leftHalfHeight,
                rightHalfWidth,
                rightHalfHeight,
                firePower,
                total_score;
        /**
         * total_combo rises by 2 for each hit within one turn, so total_combo / 2 is the hit count
         * shown on screen. aiLevel holds one of the AI_ values.
         */
        byte winner,
                leftHP,
                rightHP,
                aiLevel,
                total_combo,
                total_stage,
                playerChar,
                opponentChar;
        /**
         * charging means the throw key is held, shooted means a ball is in flight, powerRising is
         * the current direction of the power swing, and itemUsed limits the player to one item per
         * turn.
         */
        boolean charging,
                shooted,
                powerRising,
                targetHit,
                itemUsed;
        /** Base throw speed */
        int baseSpeed = 150;
        /** Item states: 1 = available, 0 = active, -1 = used */
        byte[] itemStates;
        /**
         * Each item moves from ready to active when used and from active to used when its effect
         * ends; drawLoading makes items ready again.
         */
        private static final byte ITEM_READY = 1,
                ITEM_ACTIVE = 0,
                ITEM_USED = -1,
                MAX_HP = 72;
        /**
         * A smaller value means a harder opponent: it is both the half-width of the opponent's
         * random power range and the amount subtracted from 6 when scoring a player's hit.
         */
        private byte AI_easy = 5,
                AI_normal = 3,
                AI_hard = 2,
                AI_vhard = 1;
        String mainTitle;
        private final OrangeWarN60 owner;

        /**
         * Sets the constants, menu tables, texts and tone data and loads only the splash images;
         * every other resource is loaded one piece per tick by drawSplash through loadStage.
         */
        public GameCanvas(OrangeWarN60 owner) {
            this.owner = owner;
            // Basic parameter
            baseScale = 1;
            idleDelay = 250;
            shootDelay = 80;
            aimDelay = 30;
            resultDelay = 300;
            // Starts at 1 ms, but run() raises any sleep below 20 ms to 20, so the splash ticks
            // roughly every 20 ms plus drawing time.
            frameDelay = 1; // uints of millisecond

            // Settings
            LEFT = 0;
            RIGHT = 1;
            CHAR_LEFT = 0;
            CHAR_RIGHT = 1;

            // Resources lists & core initializer
            menuSlots = new byte[][] {
                        { -1 },
                        { 4, 5, 6, 17, 7, 8, 9, -1 },
                        { 0, 13, -1 },
                        { 10, 11, 12, 0, 13, 9, -1 },
                        { 14, 15, 16, 18, 13, -1 },};
            slots = new byte[]{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
            menuItems = new String[]{
                        "Sound on", "Sound off",
                        "Vibrate on", "Vibrate off",
                        "New game", "Instructions",
                        "High scores", "Settings",
                        "Credits", "Exit",
                        "Pause", "Resume",
                        "Restart", "Back to menu",
                        "Easy", "Normal",
                        "Hard", "Game mode",
                        "Very Hard"
                    };
            // Shown as-is by the credits screen, one string per row.
            credits = new String[]{ "", "Brightline : ",
                        "     eng.brightline.example", "", "Northfield Studio :",
                        "     www.northfield.example"
                    };
            // Eighteen rows of instruction text; ScoreMenu scrolls them nine at a time.
            instructions = new String[]{
                        "This is the ancient fight ", "between female vs. male!  ",
                        "You can either select to ", "be the girl or the boy. ",
                        "The aim is to hit your ", "opponent with oranges ",
                        "in the head. Good luck!", "",
                        "Choose girl or the boy ", "  - push joystick left / ",
                        "    right or press key ", "    4 or 6",
                        "Confirm ", "  - click joystick ",
                        "    or push key 5", "Adjust power ",
                        "  - click joystick or push", "    key 5 and release"
                    };

            loadedItems = 0;
            menuKind = 0;
            sound = true;
            vibration = true;

            // Tone sound data
            seData0 = new byte[]{2, 74, 58, 64, 4, 0, -87, 28, -59, 24, 97, -122, 26, 97, -86, 26, -119, -58, 28,
                    98, -55, -64, -116, 20, 114, 6, 32, 97, -122, 24, 105, -122, -96, 113, -121, 24, -78, 112, 43, 2,
                    -48, 49, 5, 26, 97, -90, 28, 97, -56, 28, -126, -56, -80, -117, 10, -64, -100, 8, -63, 70, -96,
                    105, -122, -104, 114, 7, 40, 114, 43, 34, -62, 44, 43, 3, 16, 49, 3, 80, 48, -61, 12, 38, -62,
                    -84, 38, -126, 108, 81, -90, 16, 97, -90, 44, -101, 12, 48, -86, 9, -96, -85, 20, 113, -117, 42,
                    -61, 12, 42, -125, 76, 48, -61, 12, 42, -62, 108, 34, -62, 12, 42, -62, 108};
            seData1 = new byte[]{2, 74, 58, 64, 4, 0, 57, 28, -59, 24, 73, -122, 24, 97, -122, 26, 97, -58, 44,
                    -118, 20, 113, 11, 34, -126, 104, 81, -94, 16, 97, -90, 28, 98, -56, -80, -118, 20, 113, 6, -112,
                    97};
            seData2 = new byte[]{2, 74, 58, 64, 4, 0, 39, 32, -59, 21, 97, 56, 17, -126, 78, 49, 68, -40, 69, -119,
                    57, 3, 80, 56, -61, 76, 52, -126, 8, 32, 64};
            seData3 = new byte[]{2, 74, 58, 64, 4, 0, 37, 34, -61, 76, 56, -59, 17, 98, 78, 49, 68, 88, 77, -124,
                    88, 77, -123, 88, 105, 6, -112, 65, 4, 8};
            seData4 = new byte[]{2, 74, 58, -128, 64, 1, -110, 77, -88, -126, -48, 39, 0, 0, 0, 0, 65, 39, 32, 0};

            // Basic initialzier
            rnd = new Random();

            mainTitle = "Orange War";

            // Read once here; the drawing code centres against these values.
            screenWidth = getWidth();
            screenHeight = getHeight();

            // If either image fails to load it stays null, which drawSplash checks before drawing.
            try {
                splashImg = Image.createImage("/ldc.png");
                barImg = Image.createImage("/bar.png");
            } catch (IOException e) {
                System.out.println("Image load error");
            }

            // Frame buffer
            backImg = Image.createImage(getWidth(), getHeight());
            backLayer = backImg.getGraphics();

            // Begin with intro
            state = STATE_INTRO;
        }

        /**
         * Called by drawSplash once per tick with loadedStageCount 0 to 9; values without a case
         * do nothing. The order matters: case 4 copies from gameImg loaded in case 3, and case 8
         * creates the menu, score panel and sounds that the menu state and playSound need.
         */
        public void loadStage(int stage) {
            try {
                switch (stage) {
                    case 0:
                        bgImg = Image.createImage("/logo.png");
                        pressImg = Image.createImage("/press.png");
                        break;

                    case 1:
                        boxImg = Image.createImage("/box.png");
                        label = Image.createImage("/box4.png");

                        // Left frames 0 to 4 are throw poses and 5 to 8 are result poses; right
                        // frames are throw poses only. Both arrays are filled later by
                        // drawLoading.
                        charImgL = new Image[9];
                        charImgR = new Image[5];

                        numImg = new Image[10];
                        Image tmpN = Image.createImage("/num.png");
                        Graphics g;
                        // Cuts a strip of ten 8x9 digits into separate images by drawing the strip
                        // shifted left: digit 3 is drawn at x = -24 into its own 8-pixel-wide
                        // image.
                        for (int i = 0; i < numImg.length; i++) {
                            numImg[i] = Image.createImage(8, 9);
                            g = numImg[i].getGraphics();

                            g.drawImage(tmpN, -(i * 8), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 2:
                        selectImg = new Image[4];

                        // Two breathing frames per character, named "/00L.png", "/01L.png",
                        // "/10R.png" and "/11R.png".
                        for (int i = 0; i < 2; i++) {
                            selectImg[i] = Image.createImage("/0" + i + "L.png");
                        }

                        for (int i = 2; i < 4; i++) {
                            selectImg[i] = Image.createImage(
                                    "/1" + (i - 2) + "R.png");
                        }

                        break;

                    case 3:
                        gameImg = Image.createImage("/field.png");
                        headImg = Image.createImage("/head.png");
                        levelImg = Image.createImage("/level.png");
                        break;

                    case 4:
                        // A 176x25 copy of the field from y = 183 down, drawn again after the ball
                        // so that a ball near the ground is hidden behind it.
                        groundImg = Image.createImage(176, 25);
                        groundImg.getGraphics().drawImage(gameImg, 0, -183, Graphics.TOP | Graphics.LEFT);
                        ballImg = Image.createImage("/dot.png");
                        break;

                    case 5:
                        // Information screen
                        owner.infoImg = Image.createImage("/info.png");
                        owner.keyImg = Image.createImage("/key.png");
                        break;

                    case 6:
                        itemImg = new Image[3];
                        for (int i = 0; i < itemImg.length; i++) {
                            itemImg[i] = Image.createImage("/item_" + i + ".png");
                        }
                        break;

                    // Menu: set up components for menu board
                    case 8:
                        menu = new MenuBoard(menuItems);

                        setupSlots(1);

                        menu.setTitle(mainTitle);

                        // ScoreMenu is an inner class of the MIDlet, so it has to be created
                        // through the owner instance.
                        score = owner.new ScoreMenu();

                        aiLevel = AI_easy;

                        // The title, lose, win and throw sounds play tone bytes held in this
                        // class, the stage sound reads its tone from a resource and the hit sound
                        // plays a whole WAV resource.
                        titleSound = new Sound(seData0, Sound.FORMAT_TONE);
                        stageSound = new Sound(this.readSound(nameSnd[0], se_size[0]), Sound.FORMAT_TONE);
                        loseSound = new Sound(seData2, Sound.FORMAT_TONE);
                        winSound = new Sound(seData3, Sound.FORMAT_TONE);
                        throwSound = new Sound(seData4, Sound.FORMAT_TONE);
                        hitSound = new Sound(readResource("hit.wav"), Sound.FORMAT_WAV);
                        break;
                }
            } catch (IOException e) {
                System.out.println("GameCanvas : Image load error");
            }
        }

        /**
         * Reads the resource twice: the first pass counts bytes one at a time to learn the length,
         * the second fills an array of exactly that length. Any failure is printed, and the method
         * then returns null or the array as far as it was filled.
         */
        private byte[] readResource(String FileName) {
            byte tmpByte[] = null;
            int size = 0;
            try {
                InputStream is = this.getClass().getResourceAsStream("/" + FileName);
                while (is.read() != -1) {
                    size++;
                }
                is.close();
                is = this.getClass().getResourceAsStream("/" + FileName);
                tmpByte = new byte[size];
                is.read(tmpByte);
                is.close();
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            return tmpByte;
        }

        /**
         * One tick: draws the current state into the back buffer and asks for a repaint. run()
         * calls it on each loop, and handleMenuAction calls it after each action.
         */
        public void step() {
            switch (state) {
                case STATE_INTRO:
                    drawSplash();
                    break;

                case STATE_MENU:
                    drawMenu();
                    break;
                case STATE_READY:
                    drawReady();
                    break;
                case STATE_AIM:
                    drawAiming();
                    break;
                case STATE_OPPONENT:
                    drawOpponentTurn();
                    break;
                case STATE_RESULT:
                    drawResult();
                    break;
                case STATE_SELECT:

                    // The select screen sets its own pace of 80 ms per tick on every tick.
                    frameDelay = 80;
                    drawSelect();
                    break;
                case STATE_LOADING:

                    drawLoading();
                    break;
            }

            repaint();
        }

        /**
         * Draws the logo and a progress bar, then loads one resource stage per tick. The fill is 8
         * pixels per stage up to the 72-pixel inner width: count 5 gives 40 pixels, while counts 9
         * and 10 both give 72.
         */
        public void drawSplash() {
            if (splashImg != null) {
                backLayer.drawImage(splashImg, screenWidth / 2, 40 + 22, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (barImg != null) {
                backLayer.drawImage(barImg, screenWidth / 2, 110 + 22, Graphics.HCENTER | Graphics.VCENTER);
            }

            backLayer.setColor(115, 142, 198);
            backLayer.fillRect(screenWidth / 2 - 40 + 4, screenHeight / 2 -
                    3 + 35 + 20, 74, 6);
            backLayer.setColor(0xffffff);
            backLayer.fillRect(screenWidth / 2 - 40 + 5, screenHeight / 2 -
                    3 + 1 + 35 + 20, 72, 4);
            backLayer.setColor(115, 142, 198);

            if (loadedStageCount * 8 <= 72) {
                backLayer.fillRect(screenWidth / 2 - 40 + 5, screenHeight / 2 -
                        3 + 1 + 35 + 20, loadedStageCount * 8, 4);
            } else {
                backLayer.fillRect(screenWidth / 2 - 40 + 5, screenHeight / 2 -
                        3 + 1 + 35 + 20, 72, 4);
            }

            loadStage(
                    loadedStageCount);

            // At count 10 every stage from 0 to 9 has loaded, so the title tune starts and the
            // loop slows to the menu pace.
            if (loadedStageCount == 10) {
                this.playSound(0);
                state = STATE_MENU;
                frameDelay = idleDelay;
            } else {
                // The splash images are dropped after the first tick; nothing clears the back
                // buffer during the splash, so the logo drawn on that tick stays visible while the
                // bar is redrawn.
                splashImg = null;
                barImg = null;
                System.gc();
            }

        }

        /**
         * The score panel takes the whole screen when visible; otherwise the title background is
         * drawn with either the menu board or the blinking prompt.
         */
        public void drawMenu() {

            if (score.isVisible()) {
                score.drawList(backLayer);
            } else {
                backLayer.drawImage(bgImg, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (menu.isVisible()) {
                    menu.paint(backLayer, selector, itemSize, slots);
                } else {
                    frameCount++;
                    // The prompt shows on 2 of every 6 frames and bobs by frameCount % 4: at
                    // frameCount 7 it shows 3 pixels higher than at a multiple of 4.
                    if (frameCount % 6 < 2) {
                        backLayer.drawImage(pressImg, screenWidth / 2,
                                screenHeight - (frameCount % 4) - 40,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

            }

        }

        /**
         * frameCount wraps at 1000 so the breathing cycle never overflows. The selected character
         * swaps between its two frames every three ticks while the other stands still.
         */
        public void drawSelect() {
            frameCount++;
            if (frameCount > 1000) {
                frameCount = 0;
            }

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            backLayer.setColor(0xFFFFFF);

            backLayer.drawImage(boxImg, (screenWidth - boxImg.getWidth()) / 2,
                    (screenHeight - boxImg.getHeight()) / 2, Graphics.TOP |
                    Graphics.LEFT);

            // playerChar decides which side breathes; keys 4 and 6 change it in keyPressed.
            if (playerChar == CHAR_LEFT) {
                // Breathe
                if (frameCount % 6 >= 0 && frameCount % 6 <= 2) {
                    backLayer.drawImage(selectImg[0], screenWidth / 2 - 20, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(selectImg[1], screenWidth / 2 - 20, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                backLayer.drawImage(selectImg[2], screenWidth / 2 + 20, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                backLayer.drawImage(selectImg[0], screenWidth / 2 - 20, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                // Breathe
                if (frameCount % 6 >= 0 && frameCount % 6 <= 2) {
                    backLayer.drawImage(selectImg[2], screenWidth / 2 + 20, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(selectImg[3], screenWidth / 2 + 20, screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

            }

            drawPause();

            if (menu.isVisible()) {
                menu.paint(backLayer, selector, itemSize, slots);

            }

        }

        /**
         * Spreads a round's setup over ten ticks indexed by frameCount 0 to 9, with the bar
         * growing 8 pixels per tick. keyPressed sets frameCount to 0 before entering this state,
         * and beginRound at tick 9 resets it again.
         */
        public void drawLoading() {

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            backLayer.setColor(0xFFFFFF);

            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            backLayer.setFont(f);
            backLayer.drawString("Loading ... ", screenWidth /
                    2 - 30, this.screenHeight / 2 - 17, Graphics.TOP | Graphics.LEFT);
            backLayer.setColor(26, 199, 103);
            backLayer.fillRect(screenWidth / 2 - 40, this.screenHeight / 2 - 3,
                    74, 6);

            backLayer.setColor(46, 74, 220);
            backLayer.fillRect(screenWidth / 2 - 40 + 1, this.screenHeight / 2 - 3 + 1, frameCount * 8, 4);

            switch (frameCount) {
                case 0:
                    // Releases the previous round's character images before new ones are loaded.
                    for (byte i = 0; i < charImgL.length; i++) {

                        charImgL[i] = null;
                    }
                    for (byte i = 0; i < charImgR.length; i++) {
                        charImgR[i] = null;
                    }
                    break;
                // On the first stage all three items become ready; later stages bring back only
                // the first used item. Example: [used, used, ready] becomes [ready, used, ready],
                // and an item still active is left as it is.
                case 1:
                    // Set items: all on the first stage, otherwise restore one used item
                    if (total_stage == 0) {
                        itemStates = new byte[3];
                        for (byte i = 0; i < itemStates.length; i++) {
                            itemStates[i] = ITEM_READY;
                        }

                    } else {
                        for (byte i = 0; i < itemStates.length; i++) {
                            if (itemStates[i] == ITEM_USED) {
                                itemStates[i] = ITEM_READY;
                                break;
                            }
                        }
                    }
                    itemEffectTime = 0;
                    break;

                // Ticks 2 to 6 load throw frames 0 to 4 for both sides, named by character and
                // frame, such as "/" + 1 + 3 + "L.png". The hit-box half sizes come from frame 0,
                // which is present from tick 2 on.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    try {
                        charImgL[(frameCount - 2)] = Image.createImage("/" + playerChar + (frameCount - 2) + "L.png");
                        charImgR[(frameCount - 2)] = Image.createImage("/" + opponentChar + (frameCount - 2) + "R.png");

                    } catch (IOException e) {
                        System.out.println("Image load error");
                    }

                    leftHalfWidth =
                            charImgL[0].getWidth() / 2;
                    leftHalfHeight =
                            charImgL[0].getHeight() / 2;

                    rightHalfWidth =
                            charImgR[0].getWidth() / 2;
                    rightHalfHeight =
                            charImgR[0].getHeight() / 2;

                    break;

                // Tick 7 fills left frames 5 and 7 and tick 8 fills 6 and 8; drawResult uses 5 and
                // 6 for a win and 7 and 8 for a loss.
                case 7:

                    try {
                        charImgL[(frameCount - 2)] = Image.createImage("/" + playerChar + "0.png");
                        charImgL[frameCount] = Image.createImage("/" + playerChar + "2.png");

                    } catch (IOException e) {
                        System.out.println("Image load error");
                    }

                    break;

                case 8:

                    try {
                        charImgL[(frameCount - 2)] = Image.createImage("/" + playerChar + "1.png");
                        charImgL[frameCount] = Image.createImage("/" + playerChar + "3.png");

                    } catch (IOException e) {
                        System.out.println("Image load error");
                    }

                    break;

                // beginRound sets frameCount to 0 and the increment below makes it 1, so the ready
                // and aiming states start counting from 1.
                case 9:
                    beginRound();
                    break;
            }

            frameCount++;
        }

        /**
         * A still frame with both characters at rest and a "Ready" box; any key that the menu
         * checks in keyPressed do not take switches to aiming.
         */
        public void drawReady() {

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawHpAndItems();
            drawHud();

            backLayer.drawImage(charImgL[0], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
            backLayer.drawImage(charImgR[0], 160, 168, Graphics.HCENTER | Graphics.VCENTER);

            backLayer.setColor(0x000000);

            backLayer.setFont(Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            backLayer.drawImage(boxImg, (screenWidth - boxImg.getWidth()) / 2,
                    (screenHeight - boxImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            String s = "Ready";
            Font f = backLayer.getFont();
            // Centres the text horizontally: half of the width left over after the string.
            backLayer.drawString(s, (this.getWidth() - f.stringWidth(s)) >> 1, screenHeight / 2 - 7, Graphics.TOP | Graphics.LEFT);

            drawPause();

            if (menu.isVisible()) {
                menu.paint(backLayer, selector, itemSize, slots);
            }

        }

        /**
         * The left bar ends at x = 77 and grows leftward, while the right bar starts at x = 99 and
         * grows rightward. Example: leftHP 72 gives x = 7 and width 70, and an HP of 2 or less
         * gives a width of zero or less, which draws nothing.
         */
        public void drawHpAndItems() {
            backLayer.setColor(255, 191, 63);
            backLayer.fillRect(78 - leftHP + 1, 14, leftHP - 2, 8);
            backLayer.fillRect(99, 14, rightHP - 2, 8);

            // Only ready items show, at x = 72, 87 and 102 for keys 1, 2 and 3.
            for (byte i = 0; i < itemStates.length; i++) {
                if (itemStates[i] == ITEM_READY) {
                    backLayer.drawImage(itemImg[i], 80 + (i * 15) - 8, 50, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

        }

        /**
         * Draws the wind bar 8 pixels per unit out from the centre in the colour last set, then
         * the header image over it, the stage number and the score.
         */
        public void drawHud() {

            if (wind < 0) {
                // Negative wind grows leftward to end at x = 87: wind -3 gives x = 63 and width
                // 24.
                backLayer.fillRect(87 + (wind * 2) * 4, 29, -(wind * 2) * 4, 6);

            } else if (wind > 0) {
                backLayer.fillRect(88, 29, (wind * 2) * 4, 6);

            }

            backLayer.drawImage(headImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            backLayer.drawImage(levelImg, 14, 29, Graphics.TOP | Graphics.LEFT);
            drawNumber(30, 29, Integer.toString(total_stage));

            // The score is right-aligned: each extra digit moves the start 8 pixels left, so 250
            // starts at x = 140.
            if (total_score < 10) {
                drawNumber(156, 29, Integer.toString(total_score));
            } else if (total_score < 100) {
                drawNumber(148, 29, Integer.toString(total_score));
            } else if (total_score < 1000) {
                drawNumber(140, 29, Integer.toString(total_score));
            } else {
                drawNumber(132, 29, Integer.toString(total_score));
            }

        }

        /**
         * The player's turn, one frame per call: wind drift, power swing, ball flight, hit test,
         * the idle timeout, sprites and item effects.
         */
        public void drawAiming() {

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawHpAndItems();

            // Change the wind every 40 frames while aiming
            if (!shooted && windCounter++ >= 40 && !pause) {
                if (rnd(0, 2) == 0) {
                    wind++;

                    if (wind > 5) {
                        wind = 5;
                    }

                } else {
                    wind--;

                    if (wind < -5) {
                        wind = -5;
                    }

                }

                windCounter =
                        0;
            }

            drawHud();

            if (charging) {
                // The power swings between -1 and 21: it rises until it passes 20 and falls until
                // it drops below 0. throwSpeed therefore spans 145 to 255, and the bar width
                // (throwSpeed - 150) / 5 is simply firePower.
                if (powerRising) {
                    firePower++;

                    if (firePower > 20) {
                        powerRising = false;
                    }

                } else {
                    firePower--;

                    if (firePower < 0) {
                        powerRising = true;
                    }

                }

                throwSpeed = this.baseSpeed + (firePower * 5);

                backLayer.drawRect(7, 146, 22, 3);
                backLayer.fillRect(8, 147, (throwSpeed - this.baseSpeed) / 5, 2);
            }

            if (shooted) {
                frameDelay = aimDelay;

                if (!pause) {
                    flightTime++;
                }
                // The throw travels throwSpeed * t both forward and upward, less a drop of 5 * t
                // squared, then is scaled to pixels and shifted by wind. Example: speed 200 with t
                // = 10 and no wind gives x = 15 + 40 = 55 and y = 168 - 1500 / 25 = 108.
                ballX = throwSpeed * flightTime;
                ballY = ballX - ((10 / 2) * flightTime * flightTime);

                ballX = (15 + ((ballX / 50) + (flightTime * wind / 5)));
                ballY = (168 - (ballY / 25));

                // The hit box is the opponent's frame 0 centred on (160, 168), with strict bounds;
                // the test runs on every flight frame, so each frame the ball spends inside it
                // counts as another hit.
                if (ballY > (168 - rightHalfHeight) &&
                        ballY < (168 + rightHalfHeight) && ballX > (160 - rightHalfWidth) &&
                        ballX < (160 + rightHalfWidth)) {
                    frameDelay = resultDelay;
                    // Points grow with the hit count in the turn. On easy (aiLevel 5) the first
                    // hit gives 1, the second gives 2 (combo 2) and the third gives 4 (combo 4).
                    if (total_combo > 0) {
                        total_score += total_combo * (6 - aiLevel);
                    } else {
                        total_score += 6 - aiLevel;
                    }
                    targetHit = true;
                    this.playAttackSound();

                    onHit();
                    // Damage uses the combo after this increase, so the first hit takes 2 HP, then
                    // 4 and 6, and any later hit takes 8.
                    total_combo += 2;
                    backLayer.drawImage(label, 138, 130, Graphics.TOP | Graphics.LEFT);
                    drawNumber(152, 137, Integer.toString(total_combo / 2));

                    if (total_combo < 8) {
                        rightHP -= total_combo;
                    } else {
                        rightHP -= 8;
                    }
                }

                backLayer.drawImage(ballImg, ballX, ballY, Graphics.HCENTER |
                        Graphics.VCENTER);
                // Drawn after the ball so that a ball at ground level goes behind the strip.
                backLayer.drawImage(groundImg, 0, 183, Graphics.TOP | Graphics.LEFT);

                // The throw ends when the ball passes the right edge or comes within 7 pixels of
                // the bottom.
                if (ballX >= screenWidth || ballY >= screenHeight - 7) {
                    // "Double" item: throw once more with the same power
                    if (itemStates[1] == ITEM_ACTIVE) {
                        itemStates[1] = ITEM_USED;
                        charging = false;
                        shooted = true;
                        powerRising = false;
                        flightTime = 0;
                        ballX = (ballY = 0);
                        targetHit = false;
                    } else {
                        endTurn();
                    }

                }
            } else {

                if (!pause) {
                    frameCount++;
                }
                // An idle player gets a "Hurry up" box from frame 80 to 90 and loses the turn
                // after frame 100; the count only advances while unpaused.
                if (frameCount >= 80 && frameCount <= 90) {
                    drawHurry();
                } else if (frameCount > 80 + 20) {
                    endTurn();
                }

            }

            // Countdown 99 - frameCount, from 98 at frameCount 1; it stays fixed during a flight
            // because frameCount is not advanced then.
            if (99 - frameCount > 0 && frameCount != 0) {
                drawNumber(79, 192, Integer.toString(99 -
                        frameCount));
            }

            // Frame 3 is shown while the ball flies, frame 2 while charging, and otherwise an idle
            // bob on frame 1 when frameCount % 10 is 2 to 5.
            if (shooted) {
                backLayer.drawImage(charImgL[3], 15, 168, Graphics.HCENTER | Graphics.VCENTER);

            } else if (charging) {
                backLayer.drawImage(charImgL[2], 15, 168, Graphics.HCENTER |
                        Graphics.VCENTER);
            } else {
                if (frameCount % 10 >= 2 && frameCount % 10 <= 5) {
                    backLayer.drawImage(charImgL[1], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgL[0], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            if (shooted) {
                if (targetHit) {
                    backLayer.drawImage(charImgR[4], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgR[0], 160, 168, Graphics.HCENTER |
                            Graphics.VCENTER);
                }

            } else {
                // The opponent's bob uses 6 to 9, so the two sides move out of step.
                if (frameCount % 10 >= 6 && frameCount % 10 <= 9) {
                    backLayer.drawImage(charImgR[1], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgR[0], 160, 168, Graphics.HCENTER |
                            Graphics.VCENTER);
                }

            }

            // Item effects
            if (itemStates[0] == ITEM_ACTIVE) {
                // Life up: the HP was already added on the key press. This shows blinking text for
                // ten drawn frames, paused or not, then marks the item used and ends the turn, so
                // using it costs the throw.
                itemEffectTime--;
                backLayer.setColor(0xFFFFFF);
                backLayer.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));
                if (itemEffectTime % 2 == 0) {
                    backLayer.drawString("Life up !!!", 7, 143, Graphics.TOP | Graphics.LEFT);
                }

                if (itemEffectTime == 0) {
                    itemStates[0] = ITEM_USED;
                    endTurn();
                }

            } else if (itemStates[1] == ITEM_ACTIVE && itemEffectTime > 0) {
                // Double and Shelter only flash their text here; their effects are applied when
                // the throw lands and when the opponent's turn ends.
                itemEffectTime--;
                backLayer.setColor(0xFFFFFF);
                backLayer.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));
                if (itemEffectTime % 2 == 0) {
                    backLayer.drawString("Double !!!", 7, 144, Graphics.TOP | Graphics.LEFT);
                }

            } else if (itemStates[2] == ITEM_ACTIVE && itemEffectTime > 0) {
                itemEffectTime--;
                backLayer.setColor(0xFFFFFF);
                backLayer.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL));

                if (itemEffectTime % 2 == 0) {
                    backLayer.drawString("Shelter  !!!", 7, 142, Graphics.TOP | Graphics.LEFT);
                }

            }

            // Before the throw the ball sits at the player's hand.
            if (!charging && !shooted) {
                backLayer.drawImage(ballImg, 15,
                        148,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            // Pause box and menu are drawn last so they cover the playfield.
            drawPause();

            if (menu.isVisible()) {
                menu.paint(backLayer, selector, itemSize, slots);
            }

        }

        /**
         * Ends the current turn. Knockouts are checked before a change of sides, and the opponent
         * is checked first, so if both are down the player wins. A win adds 100 plus 50 for each
         * ready item (two left gives 200) and raises the stage. A loss resets the stage and
         * difficulty and offers the score to the high-score table.
         */
        public void endTurn() {
            frameDelay = shootDelay;
            targetHit = false;
            // Both the next turn and the result screen time themselves from frameCount 0.
            frameCount = 0;

            if (rightHP <= 0) {
                total_score += 100;

                for (byte i = 0; i < itemStates.length; i++) {
                    if (itemStates[i] == ITEM_READY) {
                        total_score += 50;
                    }
                }
                winner = LEFT;
                total_stage = (byte) (total_stage + 1);

                state = STATE_RESULT;
                this.playSound(3);

            } else if (leftHP <= 0) {
                winner =
                        RIGHT;
                total_stage = 0;
                aiLevel = AI_easy;
                score.addScore(total_score);

                state = STATE_RESULT;
                this.playSound(2);

            } else if (state == STATE_AIM) {
                // Clears itemUsed so the player may use one item on the next turn, and resets
                // every throw variable for the opponent's throw.
                state = STATE_OPPONENT;

                itemUsed = false;
                charging = false;
                powerRising = false;
                firePower = 0;
                throwSpeed = 0;
                shooted = false;
                flightTime = 0;
                ballX = (ballY = 0);
                targetHit = false;

            } else if (state == STATE_OPPONENT) {
                state = STATE_AIM;
                charging = false;
                powerRising = false;
                firePower = 0;
                throwSpeed = 0;
                shooted = false;
                flightTime = 0;
                ballX = (ballY = 0);
                targetHit = false;

                // Shelter is used up only by an opponent turn that hit it; otherwise it stays
                // active for later opponent turns.
                if ((itemStates[2] == ITEM_ACTIVE) && total_combo > 0) {
                    itemStates[2] = ITEM_USED;
                }

            }

            // Combos never carry over from one turn to the next.
            total_combo = 0;
        }

        /**
         * The opponent's turn runs on frameCount: frames 0 to 9 idle, at 10 it picks its power,
         * frames 10 to 14 show the wind-up and from 15 the ball flies leftward.
         */
        public void drawOpponentTurn() {
            clearScreen();

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);

            drawHpAndItems();
            drawHud();

            // Opponent picks its power from the wind and the difficulty
            if (frameCount == 10) {
                // The range is centred on 10 + wind and spans aiLevel on each side, and rnd
                // excludes its upper bound. With wind 2 on easy, rnd(7, 17) gives 7 to 16; on very
                // hard, rnd(11, 13) gives 11 or 12. Positive wind pushes the ball right, against
                // this throw, so the centre rises with it.
                switch (wind) {
                    case -5:

                        firePower = rnd(5 - aiLevel, 5 + aiLevel);
                        break;

                    case -4:

                        firePower = rnd(6 - aiLevel, 6 + aiLevel);
                        break;

                    case -3:

                        firePower = rnd(7 - aiLevel, 7 + aiLevel);
                        break;

                    case -2:

                        firePower = rnd(8 - aiLevel, 8 + aiLevel);
                        break;

                    case -1:

                        firePower = rnd(9 - aiLevel, 9 + aiLevel);
                        break;

                    case 0:

                        firePower = rnd(10 - aiLevel, 10 + aiLevel);
                        break;

                    case 1:
                        firePower = rnd(11 - aiLevel, 11 + aiLevel);
                        break;

                    case 2:
                        firePower = rnd(12 - aiLevel, 12 + aiLevel);
                        break;

                    case 3:
                        firePower = rnd(13 - aiLevel, 13 + aiLevel);
                        break;

                    case 4:
                        firePower = rnd(14 - aiLevel, 14 + aiLevel);
                        break;

                    case 5:
                        firePower = rnd(15 - aiLevel, 15 + aiLevel);
                        break;

                }

                // Speed is one power step lower than the player's formula: power 12 gives 150 + 55
                // = 205.
                throwSpeed =
                        this.baseSpeed + ((firePower - 1) * 5);

            } else if (frameCount >= 15) {
                frameDelay = aimDelay;

                if (!pause) {
                    flightTime++;
                }
                ballX = throwSpeed * flightTime;

                ballY = ballX - ((10 / 2) * flightTime * flightTime);

                // The player's flight mirrored from x = 160, with the wind sign flipped so that
                // positive wind still pushes right.
                ballX = (160 - ((ballX / 50) + (flightTime *
                        (-wind) / 5)));
                ballY = (168 - (ballY / 25));

                // Hit box of the player's frame 0 centred on (15, 168).
                if (ballY > (168 - leftHalfHeight) &&
                        ballY < (168 + leftHalfHeight) && ballX > (15 - leftHalfWidth) &&
                        ballX < (15 + leftHalfWidth)) {
                    frameDelay = resultDelay;
                    // The combo rises even when Shelter blocks the hit, which is what lets endTurn
                    // see that the shelter was struck.
                    total_combo += 2;
                    if (itemStates[2] != ITEM_ACTIVE) {
                        targetHit = true;

                        // Same damage steps as the player's hits (2, 4, 6, then 8); the opponent's
                        // hits add no points.
                        if (total_combo < 8) {
                            leftHP -= total_combo;
                        } else {
                            leftHP -= 8;
                        }

                        this.playAttackSound();
                        onHit();
                        backLayer.drawImage(label, 5, 130, Graphics.TOP | Graphics.LEFT);
                        drawNumber(19, 137, Integer.toString(total_combo / 2));

                    } else {
                        backLayer.setColor(0xFFFFFF);
                        backLayer.setFont(Font.getFont(Font.FACE_SYSTEM,
                                Font.STYLE_BOLD, Font.SIZE_SMALL));
                        backLayer.drawString("Protect !!!", 7, 130, Graphics.TOP | Graphics.LEFT);

                    }

                }

                backLayer.drawImage(ballImg, ballX, ballY, Graphics.HCENTER |
                        Graphics.VCENTER);
                backLayer.drawImage(groundImg, 0, 183, Graphics.TOP | Graphics.LEFT);

                if (ballX >= screenWidth || ballY >= screenHeight - 7) {
                    endTurn();
                }

            }

            // Paused frames do not advance the timeline, so the opponent's throw waits as well.
            if (!pause) {
                frameCount++;
            }

            // targetHit here only picks the hurt frame for this one drawing and is cleared below.
            if (targetHit) {
                backLayer.drawImage(charImgL[4], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (frameCount % 10 >= 2 && frameCount % 10 <= 5) {
                    backLayer.drawImage(charImgL[1], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgL[0], 15, 168, Graphics.HCENTER | Graphics.VCENTER);
                }

            }

            // Frame 2 is the wind-up from frame 10 to 14 and frame 3 the throw from 15 on.
            if (frameCount >= 10 && frameCount < 15) {
                backLayer.drawImage(charImgR[2], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
            } else if (frameCount >= 15) {
                backLayer.drawImage(charImgR[3], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (frameCount % 10 >= 6 && frameCount % 10 <= 9) {
                    backLayer.drawImage(charImgR[1], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgR[0], 160, 168, Graphics.HCENTER | Graphics.VCENTER);
                }

            }

            targetHit = false;

            // The ball stays in the opponent's hand until its power is chosen.
            if (frameCount <= 10) {
                backLayer.drawImage(ballImg, 160,
                        148,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            drawPause();

            if (menu.isVisible()) {
                menu.paint(backLayer, selector, itemSize, slots);
            }

        }

        private void playAttackSound() {
            playSound(5);
        }

        /**
         * Draws a string of decimal digits from the digit images 7 pixels apart. Each character
         * goes through Integer.parseInt, so the string must hold only digits.
         */
        private void drawNumber(int x, int y, String num) {
            int l = num.length();
            int n;

            for (int i = 0; i < l; i++) {
                n = Integer.parseInt(num.substring(i, i + 1));

                backLayer.drawImage(numImg[n], x + (i * 7), y, Graphics.TOP |
                        Graphics.LEFT);
            }

        }

        /**
         * Win or loss pose over the field. frameCount wraps back to 50 after 1000, so it stays
         * above the 30-frame input delay checked in keyPressed.
         */
        public void drawResult() {
            clearScreen();

            backLayer.drawImage(gameImg, 0, 0, Graphics.TOP | Graphics.LEFT);

            drawHpAndItems();
            drawHud();

            if (!pause) {
                frameCount++;
            }

            if (frameCount > 1000) {
                frameCount = 50;
            }

            // The win pose shows frame 6 on 2 of every 10 frames; the loss pose alternates frames
            // 7 and 8 evenly.
            if (winner == LEFT) {
                if (frameCount % 10 >= 8) {
                    backLayer.drawImage(charImgL[6], screenWidth / 2, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgL[5], screenWidth / 2, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                if (frameCount % 10 >= 5) {
                    backLayer.drawImage(charImgL[7], screenWidth / 2, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    backLayer.drawImage(charImgL[8], screenWidth / 2, screenHeight / 2 + 30, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            drawPause();

            if (menu.isVisible()) {
                menu.paint(backLayer, selector, itemSize, slots);
            }

        }

        public void paint(Graphics g) {
            // Copies the finished back buffer in one call, so the screen never shows a half-drawn
            // frame.
            g.drawImage(backImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Checks run in a fixed order and each one that matches returns early: the title prompt,
         * the score panel, the soft key opening the menu, confirm or back in the menu, menu
         * navigation, then game keys while not paused. The negative codes are paired with the
         * number keys they mirror, and 32 is the space key.
         */
        public void keyPressed(int key) {

            // Stops any sound that is still playing
            playSound(-1);

            getGameAction(key);

            // On the title prompt the first key only opens the main menu.
            if (state == STATE_MENU && !menu.isVisible()) {
                menu.setVisible(true);
                return;

            } else if (state == STATE_MENU && score.isVisible()) {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case 32:
                    case KEY_NUM5:
                        score.setVisible(false);
                        break;
                    case -2:
                    case KEY_NUM8:
                        score.scrollDown();
                        break;
                    case -1:
                    case KEY_NUM2:
                        score.scrollUp();
                        break;
                    default:
                        break;
                }
                return;
            } // Soft key for menu
            else if ((state == STATE_MENU || state == STATE_SELECT ||
                    state ==
                    STATE_READY || state == STATE_AIM || state ==
                    STATE_OPPONENT || state ==
                    STATE_RESULT) && !menu.isVisible() &&
                    (key == -6 || key == -7)) {
                // A soft key during play opens the menu and pauses the game.
                pause =
                        true;
                menu.setVisible(true);
                return;
            } else if ((state == STATE_MENU || state == STATE_SELECT ||
                    state ==
                    STATE_READY || state == STATE_AIM || state ==
                    STATE_OPPONENT || state ==
                    STATE_RESULT) && menu.isVisible() &&
                    (key == -6 || key == -7 || key == 32 || key == -5 || key == KEY_NUM5)) {
                // Confirm runs the highlighted entry. Otherwise this is the -7 soft key, which
                // closes the main or in-game menu and runs "Back to menu" in the settings and
                // game-mode menus.
                if (key == -6 || key == 32 || key == -5 || key == KEY_NUM5) {
                    pause = false;
                    handleMenuAction(slots[selector]);
                } else {
                    if (menuKind == 1 || menuKind == 3) {
                        pause = false;
                        menu.setVisible(false);
                    } else {
                        handleMenuAction(13);// Back to menu
                    }
                }
                return;

            } else if ((state == STATE_MENU || state == STATE_SELECT ||
                    state ==
                    STATE_READY || state == STATE_AIM || state ==
                    STATE_OPPONENT || state ==
                    STATE_RESULT) && menu.isVisible()) {
                // Up and down wrap around, so selector stays between 0 and itemSize - 1.
                switch (key) {
                    case -2:
                    case KEY_NUM8:
                        selector++;
                        if (selector >= itemSize) {
                            selector = 0;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        selector--;
                        if (selector < 0) {
                            selector = (byte) (itemSize - 1);
                        }
                        break;
                    default:
                        break;
                }

                return;
            }

            if (pause) {
                return;
            } else {
                switch (state) {

                    case STATE_READY:
                        state = STATE_AIM;

                        break;

                    /**
                     * Power charging and items
                     */
                    case STATE_AIM:

                        // Keys are ignored in the first frames of a turn and while a ball flies.
                        if (frameCount < 4 || shooted) {
                            return;
                        }

                        switch (key) {
                            case -5:
                            case KEY_NUM5:
                                // Pressing starts the power swing from 0; the throw happens on
                                // release in keyReleased.
                                charging = true;
                                shooted = false;
                                powerRising = true;
                                firePower = 0;
                                break;
                            case KEY_NUM1:
                                // Life up
                                if (itemStates[0] == ITEM_READY && !itemUsed) {
                                    leftHP += 10;

                                    if (leftHP >= MAX_HP) {
                                        leftHP = MAX_HP;
                                    }

                                    itemStates[0] = ITEM_ACTIVE;
                                    itemEffectTime = 10;
                                    itemUsed = true;

                                }

                                break;

                            case KEY_NUM2:
                                // Double
                                if (itemStates[1] == ITEM_READY && !itemUsed) {
                                    itemStates[1] = ITEM_ACTIVE;
                                    itemEffectTime = 10;
                                    itemUsed = true;
                                }

                                break;
                            case KEY_NUM3:
                                // Shelter
                                if (itemStates[2] == ITEM_READY && !itemUsed) {
                                    itemStates[2] = ITEM_ACTIVE;
                                    itemEffectTime = 10;
                                    itemUsed = true;
                                }

                                break;

                            default:
                                break;
                        }

                        break;

                    case STATE_RESULT:
                        // The result screen ignores keys for its first 30 frames.
                        if (frameCount <= 30) {
                            return;
                        }

                        switch (key) {
                            case -5:
                            case KEY_NUM5:
                                frameCount = 0;
                                // A win raises the difficulty one step up to very hard, picks a
                                // random opponent and loads the next round; a loss goes back to
                                // character select with a fresh score.
                                if (winner == LEFT) {
                                    if (aiLevel == AI_easy) {
                                        aiLevel = AI_normal;
                                    } else if (aiLevel == AI_normal) {
                                        aiLevel = AI_hard;
                                    } else if (aiLevel == AI_hard) {
                                        aiLevel = AI_vhard;
                                    } else {
                                        aiLevel = AI_vhard;
                                    }

                                    opponentChar = (byte) rnd(0, 2);
                                    state = STATE_LOADING;
                                    playSound(1);
                                } else {
                                    startGame();

                                }
                                break;
                        }
                        break;
                    case STATE_SELECT:

                        switch (key) {

                            case -5:
                            case KEY_NUM5:

                                // frameCount must be 0 here because drawLoading uses it as its
                                // step index.
                                frameCount = 0;
                                opponentChar = (byte) rnd(0, 2);
                                state = STATE_LOADING;
                                break;

                            case -4:
                            case KEY_NUM6:
                                playerChar = CHAR_RIGHT;

                                break;

                            case -3:
                            case KEY_NUM4:
                                playerChar = CHAR_LEFT;
                                break;

                        }
                }
            }
        }

        /**
         * Releasing confirm while aiming throws the ball, but only from frame 2 of the turn and
         * with power of at least 1; a release at power 0 or -1 is ignored and the power keeps
         * swinging.
         */
        public void keyReleased(int key) {

            if (state == STATE_AIM &&
                    frameCount >= 2 * baseScale) {

                if (firePower < 1 * baseScale) {
                    return;
                }

                switch (key) {
                    case -5:
                    case KEY_NUM5:
                        charging = false;
                        shooted = true;
                        playSound(4);
                        break;

                }

                return;

            }
        }

        /**
         * The loop never exits. It subtracts the time step() took from frameDelay and sleeps at
         * least 20 ms: with frameDelay 80 and a 15 ms step it sleeps 65, and with aimDelay 30 it
         * sleeps 20.
         */
        public void run() {
            long startTime = 0, endTime = 0, sleepTime = 0;

            while (true) {
                startTime = System.currentTimeMillis();

                step();

                endTime = System.currentTimeMillis();

                sleepTime = frameDelay - (endTime - startTime);

                if (sleepTime <= 20) {
                    sleepTime = 20;
                }

                sleep(sleepTime);

                // Advancing after step() means the splash loads stage 0 on the first tick, stage 1
                // on the next and so on.
                if (loadedStageCount < 15) {
                    loadedStageCount++;
                }
            }
        }

        /**
         * Fills the score panel and shows it; drawMenu then draws the panel in place of the title
         * screen.
         */
        private void showScreen(String title, String[] lines) {
            score.showScreen(title, lines);
            score.setVisible(
                    true);
        }

        /**
         * Clears all ten slots, copies the chosen row with its terminator and sets itemSize to the
         * row length less one. The empty row returns early without resetting selector. The sound
         * entry is set to match the sound flag: Sound on (0) or Sound off (1), at position 0 in
         * settings and 3 in the in-game menu.
         */
        public void setupSlots(int kind) {
            menuKind = kind;

            for (int i = 0; i < slots.length; i++) {
                slots[i] = -1;

            }

            itemSize = (byte) (menuSlots[kind].length - 1);

            System.arraycopy(menuSlots[kind], 0, slots, 0, menuSlots[kind].length);

            if (itemSize <= 0) {
                return;
            }

            // Configure the sound toggle slot
            if (sound) {
                if (menuKind == 2) {
                    slots[0] = 0;
                } else if (menuKind == 3) {
                    slots[3] = 0;
                }

            } else {
                if (menuKind == 2) {
                    slots[0] = 1;
                } else if (menuKind == 3) {
                    slots[3] = 1;
                }

            }

            selector = 0;
        }

        /**
         * Runs the action for a menuItems index and then draws one frame at once so the change is
         * visible before the next loop tick.
         */
        void handleMenuAction(int selectedItem) {

            switch (selectedItem) {
                // Switches sound off and swaps the entry in place to "Sound off", so the label
                // shows the current setting.
                case 0:// Sound
                    sound = false;
                    pause = true;
                    if (menuKind == 2) {
                        slots[0] = 1;
                    } else if (menuKind == 3) {
                        slots[3] = 1;
                    }

                    break;
                case 1:
                    sound = true;
                    pause = true;
                    if (menuKind == 2) {
                        slots[0] = 0;
                    } else if (menuKind == 3) {
                        slots[3] = 0;
                    }

                    break;
                case 2:// Vibration
                    vibration = false;
                    if (menuKind == 2) {
                        slots[1] = 3;
                    } else if (menuKind == 3) {
                        slots[4] = 3;
                    }

                    break;
                case 3:// Vibration

                    vibration = true;

                    if (menuKind == 2) {
                        slots[1] =
                                2;
                    } else if (menuKind == 3) {
                        slots[4] =
                                2;
                    }

                    break;

                case 4:

                    startGame();// Start game

                    break;
                case 5:// Instruction
                    showScreen("Instructions", instructions);
                    break;
                case 6:// Highscore
                    showScreen("High scores", null);
                    break;
                case 7:
                    menu.setTitle("Settings");
                    setupSlots(2);
                    break;
                case 8:// Credits
                    showScreen("Credits", credits);
                    break;
                case 9:// Quit
                    menu.setVisible(false);
                    exit();
                    break;
                case 10:// Pause
                    menu.setVisible(false);
                    pause = true;
                    break;
                case 11: // Resume
                    menu.setVisible(false);
                    pause = false;
                    break;
                case 12:// Restart
                    startGame();
                    break;
                // Settings and game mode return to the main menu with their own entry highlighted
                // (Settings is at position 4 and Game mode at 3). Leaving a game from the in-game
                // menu saves a positive score and shows the title prompt.
                case 13: // Back to menu

                    switch (menuKind) {
                        case 2:
                            menu.setTitle(mainTitle);
                            setupSlots(1);

                            selector = 4;
                            break;
                        case 3:
                            if (total_score > 0) {
                                this.score.addScore(total_score);
                            }
                            menu.setTitle(mainTitle);
                            setupSlots(1);
                            menu.setVisible(false);
                            pause = false;
                            break;
                        case 4:
                            menu.setTitle(mainTitle);
                            setupSlots(1);
                            selector = 3;
                            break;
                    }
                    state = STATE_MENU;
                    break;
                // Picking a difficulty goes straight back to the main menu.
                case 14:// AI level
                    selectDifficulty(AI_easy);
                    break;
                case 15:
                    selectDifficulty(AI_normal);
                    break;
                case 16:
                    selectDifficulty(AI_hard);
                    break;
                case 17:// Mode

                    menu.setTitle("Game mode");
                    setupSlots(4);

                    break;
                case 18:
                    selectDifficulty(AI_vhard);
                    break;

            }
            step();
        }

        /**
         * Sets aiLevel and restores the main menu; startGame does not reset it, so the choice
         * holds until a lost round sets easy again.
         */
        private void selectDifficulty(byte AI_level) {
            aiLevel = AI_level;
            menu.setTitle(mainTitle);
            setupSlots(1);

        }

        /**
         * Resets score and stage and prepares the in-game menu that the soft key opens during
         * play, then goes to character select.
         */
        public void startGame() {
            total_score = 0;
            total_stage = 0;

            menu.setTitle(mainTitle);
            setupSlots(3);
            state = STATE_SELECT;
            menu.setVisible(false);
            playSound(1);

        }

        /**
         * The player's HP drops by one per stage, from 72 at stage 0 to 62 at stage 10 and later;
         * the opponent starts each round at 72 with no wind.
         */
        public void beginRound() {
            if (total_stage <= 10) {
                leftHP = (byte) (MAX_HP - total_stage);
            } else {
                leftHP = 62;
            }
            rightHP = MAX_HP;
            wind = 0;

            frameCount = 0;

            menu.setVisible(false);
            state = STATE_READY;
        }

        /**
         * Draws the pause box whenever pause is set; every playing state calls it before drawing
         * the menu.
         */
        public void drawPause() {
            if (pause) {
                backLayer.drawImage(boxImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                backLayer.setColor(0x000000);
                backLayer.setFont(Font.getFont(Font.FACE_MONOSPACE,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                backLayer.drawString("Pause", screenWidth /
                        2 - 20, screenHeight / 2 - 5, Graphics.TOP | Graphics.LEFT);
            }

        }

        public void drawHurry() {
            backLayer.drawImage(boxImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER |
                    Graphics.VCENTER);
            backLayer.setColor(0x000000);
            backLayer.setFont(Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            String s = "Hurry up";
            Font f = backLayer.getFont();
            backLayer.drawString(s, (this.getWidth() - f.stringWidth(s)) >> 1, screenHeight / 2 - 7, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Paints the whole back buffer white.
         */
        public void clearScreen() {
            backLayer.setColor(0xffffff);
            backLayer.fillRect(0, 0, screenWidth, screenHeight);
        }

        /**
         * Returns a value from min to max - 1, so max must be greater than min: rnd(0, 2) gives 0
         * or 1.
         */
        private int rnd(int min, int max) {
            return Math.abs(rnd.nextInt()) % (max - min) + min;
        }

        // Called when a throw hits
        public void onHit() {
        }

        /**
         * An interrupted sleep just ends that tick early.
         */
        public void sleep(long time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Tells the platform the MIDlet is finished; the game thread is not stopped here.
         */
        public void exit() {
            owner.destroyApp(false);
            owner.notifyDestroyed();
        }

        /**
         * Reads up to size bytes in a single read into an array of that size; on failure it prints
         * the error and returns what it has.
         */
        private byte[] readSound(String FileName, int size) {
            byte snd[] = null;
            try {
                InputStream is = this.getClass().getResourceAsStream("/" + FileName);
                snd = new byte[size];
                is.read(snd, 0, size);
                is.close();
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            return snd;
        }

        /**
         * Index 0 plays the title tune, 1 the stage, 2 lose, 3 win, 4 throw and 5 hit; any other
         * index only stops sounds. With sound off it returns before touching any player.
         */
        private void playSound(int index) {

            if (!sound) {
                return;
            }

            // Stopping all six players first means at most one sound plays at a time.
            if (titleSound.getState() == Sound.SOUND_PLAYING) {
                titleSound.stop();
            }
            if (stageSound.getState() == Sound.SOUND_PLAYING) {
                stageSound.stop();
            }
            if (loseSound.getState() == Sound.SOUND_PLAYING) {
                loseSound.stop();

            }
            if (winSound.getState() == Sound.SOUND_PLAYING) {
                winSound.stop();
            }
            if (throwSound.getState() == Sound.SOUND_PLAYING) {
                throwSound.stop();
            }
            if (hitSound.getState() == Sound.SOUND_PLAYING) {
                hitSound.stop();
            }

            try {
                switch (index) {
                    case 0:
                        titleSound.play(1);
                        break;

                    case 1:
                        stageSound.play(1);
                        break;

                    case 2:
                        loseSound.play(1);
                        break;

                    case 3:
                        winSound.play(1);
                        break;

                    case 4:
                        throwSound.play(1);
                        break;

                    case 5:
                        hitSound.play(1);
                        break;
                }
            } catch (IllegalArgumentException e) {
                System.out.println(" playSound error : " + e);
            }
        }

    }
}
