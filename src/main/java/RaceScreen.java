/*
 * Runs the whole front end and race display of a racing game as one state machine held in the
 * static byte state. update() reads keys through GameHost and changes state or settings, and
 * paint(Graphics) draws whatever the current state needs, usually by calling drawState for a
 * screen number. Start-up goes from state 1 (load audio and images) through the logo and a
 * falling-tile intro to the rotating main menu. From there the player reaches options, records,
 * name entry, track choice, the pre-race loading screen (18, then 16), the race (17), the pause
 * menu (6) and the results (21). Lap and race times are merged into the per-track record tables
 * held in RacePhysics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields except labelOffsets, the loading counters, drawn and the tile arrays are static,
 * which is how the static pause() can switch state and take a snapshot of the race frame without
 * an instance.
 */
public class RaceScreen
{
    private static Image logoImage;
    private static Image menuBack;
    private static Image pauseFrame;
    private static Image menuOverlay;
    private static Image menuRing;
    private static Image lockImage;
    private static Image tracksImage;
    /**
     * Pairs of x offset and width, in pixels, into tracksImage. drawState(18) reads the pair at
     * index track*2+2, so track t shows the same strip as track t+3. Example: track 1 reads 75 and
     * 43 and shows columns 75 to 117 of the image.
     */
    private int[] labelOffsets = {
        0, 27, 27, 47, 75, 43, 118, 38, 27, 47, 75, 43, 118, 38
    };
    /**
     * Index 0 is drawn right-anchored just left of the selected text and index 1 left-anchored
     * just right of it.
     */
    private static Image[] markerImages = new Image[2];
    /**
     * Scratch width shared by several screens. First it holds the width of the widest text in the
     * selected row, which places the markers. Later in the same frame it is reused as the side
     * margin of the title underline.
     */
    private static int menuWidth;
    private static int markerY;
    /**
     * Top of the first text row on menu screens. Each further row is 30 pixels lower, and a value
     * line sits 11 pixels under each heading.
     */
    private static int baseY;
    /**
     * Graphics of the paint call in progress. Every draw helper uses it, so they only work while
     * paint is running.
     */
    private static Graphics gfx;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    /**
     * Six icons each, created in loadImages. The main menu ring places menuIcons and the track
     * ring places trackIcons, one every 60 degrees.
     */
    private static SpriteLayer[] menuIcons = new SpriteLayer[6];
    private static SpriteLayer[] trackIcons = new SpriteLayer[6];
    public static BitmapFont font;
    /**
     * Ring rotations in degrees, kept in 0..359. A ring is at rest when its angle is a multiple of
     * 60.
     */
    private static short ringAngle = 0;
    private static short spinAngle = 0;
    /**
     * Degrees added per frame: set to 10 or -10 by a left or right key, and back to 0 when the
     * ring lands on a multiple of 60. One key press therefore turns the ring exactly one slot in
     * six frames.
     */
    private static byte ringSpeed = 0;
    private static byte spinSpeed = 0;
    /**
     * Marker wobble offset in pixels. bounceDir flips once the size passes 2, so bounce swings
     * between -3 and 3.
     */
    private static byte bounce = 0;
    private static byte selectedTrack = 0;
    /**
     * 0 selects the lap tables (table index track) and 1 the race tables (table index track+6) on
     * the records screen.
     */
    private static byte recordTable = 0;
    private static byte bounceDir = 1;
    private static byte auxFlag = 0;
    private static byte spareFlag = 0;
    /**
     * Selected row on the options screen (0..2), the cup menu (0..1) and the pause menu (0..3).
     * Each one wraps around in update.
     */
    private static byte optionIndex = 0;
    private static byte menuSelection = 0;
    private static byte extraFlag = 0;
    private static byte menuIndex = 0;
    /**
     * Choice on the reset-records screen, 0 or 1. Only 0 resets the records, and it goes back to 1
     * after every confirm.
     */
    private static byte toggleValue = 1;
    /**
     * Step of the results screen. Start advances it in update, and 2 is the step that accepts
     * leaving.
     */
    private static byte phase = 0;
    /**
     * Main menu choice 0..5. 0 leads into the cup path and 1 into the single-race path, and later
     * screens branch on it for titles and back targets.
     */
    private static int menuItem = 0;
    /**
     * Ticker scroll counter, raised by 3 per menu frame. It is set to 0 on screen changes so the
     * ticker restarts at the right edge.
     */
    private static int frameCounter = 0;
    private static int iconX;
    private static int iconDepth;
    private static int iconSize;
    /**
     * For each of the six main menu icons, the size value at item*2 and the x position at
     * item*2+1, refilled every frame.
     */
    private static int[] iconPlaces = new int[12];
    /**
     * Text line ids for the labels of the ring currently shown, indexed by menuItem or
     * selectedTrack.
     */
    private static byte[] labelIds;

    /**
     * Current screen. The values handled are 1, 2, 3, 5, 6, 7, 11 to 19 and 21. pause() writes it
     * too.
     */
    public static byte state = 1;
    private static String basePath;
    /**
     * Millisecond stamps. paint derives elapsedSeconds from them, and lastTime only moves in
     * states 2, 3 and 17, so in any other state the elapsed time stands still.
     */
    private static long startTime;
    private static long lastTime;
    private static int elapsedSeconds;
    /**
     * lastTime minus the current time, taken at the start of each paint, so it is zero or
     * negative. update passes GameHost.clock minus this value to data.advance.
     */
    private static int timeOffset;
    /**
     * Last second value seen by drawLights, so the per-second calls happen once per change and not
     * once per frame.
     */
    private static int lastSeconds;
    /**
     * Loading progress for state 16: itemCount sprites, itemIndex loaded so far, and itemWidth as
     * the bar width per item in 1/128 pixel.
     */
    private int itemCount = 0;
    private int itemIndex = 0;
    private int itemWidth;
    public static RacePhysics data;
    private static RoadRenderer backdrop;
    private static Image lightRow;
    private static Image lightDot;
    /**
     * Upward shift of the start lights. It stays 1 while the lights hang and doubles every frame
     * after 7 seconds, and once it reaches the height of lightRow the lights are no longer drawn.
     * Example: a 40-pixel row is gone after six doublings (1 to 64).
     */
    private static int lightSlide;
    private static int lastLap;
    private static int currentLap;
    /**
     * Frames left to show the last lap time, reset to 30 at each lap change.
     */
    private static int messageTimer;
    private static int speedValue;
    /**
     * showLapTime keeps the lap time message on screen. lapTimesDirty lets the new lap be merged
     * into the records only once per lap.
     */
    private static boolean showLapTime;
    private static boolean lapTimesDirty;
    /**
     * Cumulative race time at the end of each lap. Index 0 stays 0 and index lapCount holds the
     * finish time, which is why the array has lapCount+1 slots.
     */
    private static int[] lapTimes;
    /**
     * Best stored lap time for the current track, copied at each lap change to compare against the
     * lap just run.
     */
    private static int bestLap;
    private static Image cockpitTop;
    private static Image cockpitBottom;
    private static Image cockpitDigits;
    private static Image cockpitGear;
    private static Image numberSheet;
    private static Image raceOverImage;
    /**
     * Flipped on every paint, so anything drawn only when it is true blinks every other frame.
     */
    private static boolean blinkOn;
    private static int levelCap;
    private static Image[] placeImages;
    private static int volumeLevel;
    /**
     * Each flag keeps its GameHost.hit call on the results screen from repeating every frame. Both
     * are cleared when the cup flow returns to the main menu.
     */
    private static boolean podiumJinglePlayed;
    private static boolean cupOverJinglePlayed;
    /**
     * Set once states 18 and 19 have drawn their full screen. Later frames repaint only the bottom
     * strip, so callers set it false before entering those states.
     */
    private boolean drawn = false;
    /**
     * 0 or 1 from the music setting, or 6. Only values below 2 lead to GameHost.hit(1 +
     * raceMusic).
     */
    private static int raceMusic;

    /**
     * While false, paint and update do nothing. pause() clears it and resume() sets it.
     */
    public static boolean active;
    /**
     * tileY is the current top y of each of the 64 logo tiles. tileVelocity is their speed in 8.8
     * fixed point (256 is one pixel per frame). tileDropIndex is the next tile to release,
     * counting down from 63.
     */
    private int[] tileY;
    private int[] tileVelocity;
    private int tileCursor;
    private int tileDropIndex;
    private boolean tilesDone;

    /**
     * lapTimes is sized from the lap count at class load, and resetLapData sizes it again for each
     * race.
     */
    static
    {
        data = new RacePhysics();
        lightSlide = 1;
        lastLap = 1;
        messageTimer = 0x1e;
        showLapTime = false;
        lapTimesDirty = false;
        lapTimes = new int[RacePhysics.lapCount + 1];
        blinkOn = false;
        levelCap = -2;
        placeImages = new Image[3];
        volumeLevel = 1;
        active = true;
    }

    public RaceScreen()
    {
        // The layout is fixed to a 176x208 screen, and basePath becomes "/176/", the resource
        // folder for that size.
        screenWidth = 176;
        screenHeight = 208;
        centerX = screenWidth >> 1;
        basePath = "/" + screenWidth + "/";
        baseY = 64;
        // The record tables must be in RacePhysics before any record screen or time merge reads
        // them.
        RacePhysics.loadRecords();

        try
        {
            // If loading fails, only a message is printed and logoImage stays null.
            logoImage = Image.createImage(basePath + "ms-logo.png");
        }
        catch(Exception exception)
        {
            System.out.println("Error: " + exception);
        }
    }

    /**
     * Called for each frame. It draws the current state and, for the loading and pre-race states,
     * also does work: one sprite load per frame in state 16 and the race setup in state 18.
     */
    public void paint(Graphics graphics)
    {
        if(active)
        {
            // The cast applies before the division, so this is whole seconds of the time
            // difference. Example: stamps 4500 ms apart give 4.
            elapsedSeconds = (int)(lastTime - startTime) / 1000;
            timeOffset = (int)(lastTime - System.currentTimeMillis());
            blinkOn = !blinkOn;
            gfx = graphics;
            switch(state)
            {
            case 1:
                // Stamps the start of the logo screen, which update leaves once elapsedSeconds
                // passes 4.
                startTime = System.currentTimeMillis();
                drawState((byte)2);
                break;

            case 2:
                lastTime = System.currentTimeMillis();
                drawState(state);
                break;

            case 3:
                lastTime = System.currentTimeMillis();
                drawTileIntro();
                break;

            case 6:
                drawState(state);
                break;

            case 16:
                // Loading one sprite per frame keeps each frame short and lets the bar grow step
                // by step.
                if(itemIndex < itemCount)
                {
                    backdrop.loadSprite(itemIndex++);
                    gfx.setColor(0xff0000);
                    // The bar reaches about 156 pixels. Example with 6 items: itemWidth 3328, and
                    // after the last item (3328*6)>>7 = 156.
                    gfx.fillRect(9, 192, (itemWidth * itemIndex) >> 7, 9);
                } else
                {
                    // When loading is done, drawState(18) with drawn set repaints only the bottom
                    // strip and the blinking start prompt.
                    drawState((byte)18);
                }
                break;

            case 17:
                lastTime = System.currentTimeMillis();
                // Anchor 3 (horizontal and vertical center) places the road frame on the screen
                // center 88,104.
                gfx.drawImage(backdrop.renderFrame(), 88, 104, 3);
                if(lightSlide < lightRow.getHeight())
                {
                    drawLights();
                }
                drawCockpit();
                if(raceMusic < 2)
                {
                    // Repeated every race frame while the music choice is 0 or 1.
                    GameHost.hit(1 + raceMusic);
                }
                break;

            case 18:
                // Runs for a single frame: it sets up the race, draws the full pre-race screen,
                // then hands over to state 16 for loading.
                GameHost.halt();
                prepareRace();
                if(backdrop.backgroundLoaded)
                {
                    // 6 sprites remain to load when the backdrop's background is already loaded,
                    // 23 otherwise.
                    itemCount = 6;
                } else
                {
                    itemCount = 23;
                }
                itemIndex = 0;
                // Bar width per item in 1/128 pixel, so that (itemWidth * itemIndex) >> 7 climbs
                // to about 156. With 23 items: 19968/23 = 868, and 868*23 >> 7 = 155.
                itemWidth = (128 * 156) / itemCount;
                drawState(state);
                // Draws the bar's red frame and black inside once. State 16 then fills red from x
                // 9 inside this box.
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0xff0000);
                gfx.fillRect(7, 190, 160, 13);
                gfx.setColor(0);
                gfx.fillRect(8, 191, 158, 11);
                state = 16;
                frameCounter = 0;
                GameHost.hudVisible = false;
                chooseRaceMusic();
                break;

            case 21:
                gfx.setColor(0);
                // The results screen clears to black and shows the latest road frame under the
                // text.
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backdrop.renderFrame(), 88, 104, 3);
                drawState(state);
                break;

            default:
                // Covers the plain menu states 5, 7, 11 to 15 and 19.
                GameHost.hit(0);
                drawState(state);
                break;
            }
        }
    }

    /**
     * Draws one screen by number, usually the current state. 0 is the shared menu background with
     * its ticker and the current menu icon, 2 is the logo, and most menu screens call drawState(0)
     * first and draw on top.
     */
    private void drawState(byte screen)
    {
        int titleY = 40;
        // Text id 2 in the cup path, 3 in the single-race path, used for headings on several
        // screens.
        int modeTextId = 2;
        if(menuItem == 1)
        {
            modeTextId = 3;
        }
        switch(screen)
        {
        case 0:
            gfx.drawImage(menuBack, 0, 0, 20);
            gfx.drawImage(menuOverlay, 0, 0, 20);
            // The ticker is left out on the first pre-race draw, when state is still 18.
            if(state != 18)
            {
                frameCounter += 3;
                int footerLine = 53;
                switch(state)
                {
                case 5:
                    footerLine = 53;
                    break;

                case 7:
                    footerLine = 54;
                    break;

                case 11:
                    footerLine = 55;
                    break;

                case 12:
                    footerLine = 59;
                    break;

                case 13:
                    footerLine = 56;
                    break;

                case 14:
                    footerLine = 58;
                    break;

                default:
                    if(state == 16)
                    {
                        footerLine = 60;
                    }
                    break;

                case 19:
                    footerLine = 57;
                    break;
                }
                font.setFontType((byte)2);
                // x = screenWidth - frameCounter % (lineWidth + screenWidth), so the line enters
                // at the right edge, scrolls left until fully gone, then restarts. Example: a
                // 100-pixel line repeats every 276 counts of frameCounter, about 92 frames.
                font.drawEncodedLine(gfx, footerLine, screenWidth - frameCounter % (font.measureLine(footerLine) + screenWidth), 192, 0, 20);
            }
            gfx.setClip(0, 0, screenWidth, screenHeight);
            // The main menu draws its own ring of icons, so the small icon of the chosen item is
            // shown only on the other screens.
            if(state != 5)
            {
                menuIcons[menuItem].draw(gfx, 8, 26, 34);
            }
            break;

        case 2:
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
            break;

        case 5:
            // Labels for the six main menu items, indexed by menuItem.
            labelIds = new byte[] {
                2, 3, 4, 5, 6, 7
            };
            GameHost.hudVisible = true;
            drawState((byte)0);
            gfx.drawImage(menuRing, 0, screenHeight - 84, 20);
            int itemAngle = 60;
            // Adding the speed and then wrapping keeps the angle in 0..359. Example: 0 plus -10
            // gives -10, which becomes 350.
            ringAngle += ringSpeed;
            if(ringAngle < 0)
            {
                ringAngle += 360;
            }
            ringAngle %= 360;
            // At a rest angle, the first frame stops the spin, and later frames make the selected
            // icon wobble by bounce. While turning, bounce stays 0.
            if(Math.abs(bounce) > 2)
            {
                bounceDir *= -1;
            }
            if(ringAngle % itemAngle == 0)
            {
                if(ringSpeed != 0)
                {
                    ringSpeed = 0;
                } else
                {
                    bounce += bounceDir;
                }
            } else
            {
                bounce = 0;
            }
            // The item facing the front. Example: angle 60 gives (6 - 1) % 6 = 5, and angle 0
            // gives 0. During a turn the integer division keeps the old item until the next 60
            // degrees are passed.
            menuItem = (6 - ringAngle / itemAngle) % 6;
            int depth[][] = new int[6][2];
            for(int item = 0; item < 6; item++)
            {
                int angle = ringAngle + itemAngle * item;
                // Each icon gets a cosine term for its size and vertical place and a sine term, of
                // radius 72 about the center, for its x.
                iconDepth = data.cosScaled(angle, 10);
                // Shift binds weaker than plus, so this is (32 + iconDepth) >> 2.
                iconPlaces[item * 2] = 32 + iconDepth >> 2;
                iconPlaces[item * 2 + 1] = data.sinScaled(angle, 72) + (screenWidth >> 1);
                // Each row pairs the icon's draw value with its index, so the index still finds
                // the icon's place after the rows are sorted.
                depth[item][0] = iconDepth + 114;
                depth[item][1] = item;
            }

            // draw back to front
            RacePhysics.quickSort(depth, 0, depth.length - 1);
            for(int order = 0; order < 6; order++)
            {
                iconSize = iconPlaces[depth[order][1] * 2];
                iconX = iconPlaces[depth[order][1] * 2 + 1];
                iconDepth = depth[order][0];
                // Only the icon facing the front gets the bounce offset.
                if(menuItem == depth[order][1])
                {
                    iconDepth += bounce;
                }
                menuIcons[depth[order][1]].draw(gfx, iconSize, iconX, iconDepth);
            }

            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 1, 5, 4, 0, 20);
            font.drawEncodedLine(gfx, labelIds[menuItem], screenWidth >> 1, baseY, 0, 17);
            break;

        case 6:
            // Pause menu over a snapshot of the race frame taken when pausing.
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.drawImage(pauseFrame, 88, 104, 3);
            font.setFontType((byte)2);
            font.drawEncodedLine(gfx, 9, centerX, baseY, 0, 17);
            // For the row matching menuIndex, menuWidth first takes the heading's width and below
            // that the wider of heading and value, so the markers bracket the widest text in that
            // row.
            if(menuIndex == 0)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 25, centerX, baseY + 30, 0, 17);
            if(menuIndex == 1)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 66, centerX, baseY + 60, 0, 17);
            if(menuIndex == 2)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 7, centerX, baseY + 90, 0, 17);
            if(menuIndex == 3)
            {
                menuWidth = font.getLastWidth();
            }
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 47, screenWidth >> 1, titleY - 10, 0, 17);
            int titleWidth = font.getLastWidth();
            font.drawEncodedLine(gfx, modeTextId, centerX, baseY + 11, 0, 17);
            if(menuIndex == 0 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            // The value lines are the text id plus the setting, so soundMode 0 or 1 and musicMode
            // 0..3 each select their own line.
            font.drawEncodedLine(gfx, 36 + RacePhysics.soundMode, centerX, baseY + 41, 0, 17);
            if(menuIndex == 1 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 67 + RacePhysics.musicMode, centerX, baseY + 71, 0, 17);
            if(menuIndex == 2 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, modeTextId, centerX, baseY + 101, 0, 17);
            if(menuIndex == 3 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            // Same wobble as on the ring, applied to the markers' y.
            if(Math.abs(bounce) > 2)
            {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = baseY + menuIndex * 30 + bounce;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            // The subtraction binds before the shift. Example: width 176 and menuWidth 60 put the
            // left marker's right edge at 58 and the right marker's left edge at 118.
            gfx.drawImage(markerImages[0], screenWidth - menuWidth >> 1, markerY, 24);
            gfx.drawImage(markerImages[1], screenWidth + menuWidth >> 1, markerY, 20);
            // menuWidth is reused as the margin that centers an underline as wide as the title.
            menuWidth = (screenWidth - titleWidth) >> 1;
            gfx.setColor(0);
            // Black line at y 47 and white at 46 form a two-tone underline.
            gfx.drawLine(menuWidth, 47, screenWidth - menuWidth, 47);
            gfx.setColor(0xffffff);
            gfx.drawLine(menuWidth, 46, screenWidth - menuWidth, 46);
            break;

        // Cup menu with two rows. update starts the race at cupTrack from row 0, or goes to name
        // entry from row 1.
        case 7:
            drawState((byte)0);
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 2, 5, 4, 0, 20);
            font.setFontType((byte)2);
            font.drawEncodedLine(gfx, 9, centerX, baseY, 0, 17);
            if(menuSelection == 0)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 10, centerX, baseY + 30, 0, 17);
            if(menuSelection == 1)
            {
                menuWidth = font.getLastWidth();
            }
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 2, centerX, baseY + 11, 0, 17);
            if(menuSelection == 0 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 42, centerX, baseY + 41, 0, 17);
            if(menuSelection == 1 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            if(Math.abs(bounce) > 2)
            {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = baseY + menuSelection * 30 + bounce;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(markerImages[0], screenWidth - menuWidth >> 1, markerY, 24);
            gfx.drawImage(markerImages[1], screenWidth + menuWidth >> 1, markerY, 20);
            break;

        // Track choice ring. It turns like the main menu ring but without the wobble, and the icon
        // size is (1 + iconDepth) >> 1.
        case 11:
            drawState((byte)0);
            gfx.drawImage(menuRing, 0, screenHeight - 84, 20);
            int trackAngle = 60;
            spinAngle += spinSpeed;
            if(spinAngle < 0)
            {
                spinAngle += 360;
            }
            spinAngle %= 360;
            if(spinAngle % trackAngle == 0 && spinSpeed != 0)
            {
                spinSpeed = 0;
            }
            selectedTrack = (byte)((6 - spinAngle / trackAngle) % 6);
            for(int track = 0; track < 6; track++)
            {
                int angle = spinAngle + trackAngle * track;
                iconDepth = data.cosScaled(angle, 10);
                trackIcons[track].draw(gfx, 1 + iconDepth >> 1, data.sinScaled(angle, 72) + (screenWidth >> 1), iconDepth + 114);
            }
            font.setFontType((byte)2);
            // The lock and message appear for locked tracks once the ring stops, unless the player
            // name equals RacePhysics.cheatName.
            if(!RacePhysics.playerName.equals(RacePhysics.cheatName) && spinSpeed == 0)
            {
                if(selectedTrack >= RacePhysics.tracksUnlocked)
                {
                    gfx.drawImage(lockImage, screenWidth >> 1, (screenHeight >> 1) + 10, 17);
                    font.drawEncodedLine(gfx, 61, screenWidth >> 1, 180, 0, 17);
                }
            }
            labelIds = new byte[] {
                16, 17, 18, 19, 20, 21
            };
            // Labels 16..21 name the six tracks.
            font.drawEncodedLine(gfx, 15, screenWidth >> 1, baseY - 11, 0, 17);
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, labelIds[selectedTrack], screenWidth >> 1, baseY, 0, 17);
            font.drawEncodedLine(gfx, 3, 5, 4, 0, 20);
            break;

        case 12:
            drawState((byte)0);
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 8, 5, 4, 0, 20);
            // Name entry shows the name typed so far. update moves font.cursorRow and
            // font.cursorColumn and reads the chosen character through font.
            font.drawString(gfx, RacePhysics.playerName, screenWidth >> 1, baseY, 0, 17);
            font.drawEncodedLine(gfx, -1, screenWidth >> 1, baseY + 30, 0, 17);
            break;

        // Options screen: rows for difficulty, sound and reset records, with their values.
        case 13:
            drawState((byte)0);
            font.setFontType((byte)2);
            font.drawEncodedLine(gfx, 22, centerX, baseY, 0, 17);
            if(optionIndex == 0)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 25, centerX, baseY + 30, 0, 17);
            if(optionIndex == 1)
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 26, centerX, baseY + 60, 0, 17);
            if(optionIndex == 2)
            {
                menuWidth = font.getLastWidth();
            }
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 4, 5, 4, 0, 20);
            // Text id 30 plus difficulty picks one of three lines for difficulty 0..2.
            font.drawEncodedLine(gfx, 30 + RacePhysics.difficulty, centerX, baseY + 11, 0, 17);
            if(optionIndex == 0 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 36 + RacePhysics.soundMode, centerX, baseY + 41, 0, 17);
            if(optionIndex == 1 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 5, centerX, baseY + 71, 0, 17);
            if(optionIndex == 2 && menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            if(Math.abs(bounce) > 2)
            {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = baseY + optionIndex * 30 + bounce;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(markerImages[0], screenWidth - menuWidth >> 1, markerY, 24);
            gfx.drawImage(markerImages[1], screenWidth + menuWidth >> 1, markerY, 20);
            break;

        // Static info page with two text lines, one more line and the version string.
        case 14:
            drawState((byte)0);
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 6, 5, 4, 0, 20);
            font.setFontType((byte)2);
            font.drawEncodedLine(gfx, 71, centerX, baseY + 24, 0, 17);
            font.drawEncodedLine(gfx, 72, centerX, baseY + 38, 0, 17);
            font.drawEncodedLine(gfx, 29, centerX, baseY + 60, 0, 17);
            font.drawString(gfx, AllTimeRacing2005.appVersion, centerX, baseY + 72, 0, 17);
            break;

        case 15:
            drawState((byte)0);
            font.setFontType((byte)2);
            font.drawEncodedLine(gfx, 73, centerX, baseY, 0, 17);
            menuWidth = font.getLastWidth();
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 62 + toggleValue, centerX, baseY + 11, 0, 17);
            if(menuWidth < font.getLastWidth())
            {
                menuWidth = font.getLastWidth();
            }
            font.drawEncodedLine(gfx, 5, 5, 4, 0, 20);
            if(Math.abs(bounce) > 2)
            {
                bounceDir *= -1;
            }
            bounce += bounceDir;
            markerY = baseY + bounce;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(markerImages[0], screenWidth - menuWidth >> 1, markerY, 24);
            gfx.drawImage(markerImages[1], screenWidth + menuWidth >> 1, markerY, 20);
            break;

        // The full pre-race screen is drawn once. Later frames only repaint the background in the
        // strip from y 170, and drawState(0) restores the full clip before the prompt is drawn.
        case 18:
            if(drawn)
            {
                gfx.setClip(0, 170, screenWidth, 38);
                drawState((byte)0);
            } else
            {
                labelIds = new byte[] {
                    16, 17, 18, 19, 20, 21
                };
                drawState((byte)0);
                int track = selectedTrack;
                // In the cup the track comes from cupTrack, which counts from 1. In a single race
                // it comes from the ring.
                if(menuItem == 0)
                {
                    track = RacePhysics.cupTrack - 1;
                }
                int titleLine = labelIds[track];
                // Each record table holds 6 ranks at table*6, with lap tables 0..5 and race tables
                // 6..11. Example: track 2 reads its top lap time at bestTimes[12] and top race
                // time at bestTimes[48].
                int lapRecord = RacePhysics.bestTimes[track * 6];
                int raceRecord = RacePhysics.bestTimes[(track + 6) * 6];
                String lapName = RacePhysics.bestNames[track * 6];
                String raceName = RacePhysics.bestNames[(track + 6) * 6];
                trackIcons[track].draw(gfx, 6, (screenWidth >> 2) - 2, baseY + 35);
                font.setFontType((byte)1);
                font.drawEncodedLine(gfx, modeTextId, 5, 4, 0, 20);
                // Qualifying shows its own title and no records. The times of -1 are drawn as
                // glyph 13 in every digit place.
                if(data.qualifying)
                {
                    titleLine = 44;
                    lapRecord = -1;
                    raceRecord = -1;
                    lapName = "......";
                    raceName = "......";
                }
                font.drawEncodedLine(gfx, titleLine, 4, baseY - 10, 0, 20);
                font.setFontType((byte)2);
                font.drawEncodedLine(gfx, 38, centerX - 4, baseY + 8, 0, 20);
                font.drawString(gfx, lapName, centerX - 4, baseY + 22, 0, 20);
                drawTimeValue(centerX + 13, baseY + 34, lapRecord);
                font.drawEncodedLine(gfx, 39, centerX - 4, baseY + 54, 0, 20);
                font.drawString(gfx, raceName, centerX - 4, baseY + 68, 0, 20);
                drawTimeValue(centerX + 13, baseY + 80, raceRecord);
                int stripHeight = tracksImage.getHeight();
                // The clip as wide as the strip, with the image shifted left by its offset, shows
                // just this track's strip. Example: track 1 clips 43 pixels at x 23 and draws the
                // image at x -52.
                int stripOffset = labelOffsets[track * 2 + 2];
                int stripWidth = labelOffsets[track * 2 + 3];
                gfx.setClip((centerX >> 1) - (stripWidth >> 1), baseY + 40, stripWidth, stripHeight);
                gfx.drawImage(tracksImage, (centerX >> 1) - (stripWidth >> 1) - stripOffset, baseY + 40, 20);
                drawn = true;
            }
            if(itemIndex == itemCount)
            {
                if(blinkOn)
                {
                    font.drawEncodedLine(gfx, 48, centerX, baseY + 108, 0, 17);
                }
            } else
            {
                font.drawEncodedLine(gfx, 64, centerX, baseY + 108, 0, 17);
            }
            break;

        case 19:
            // Records table. It draws six rows of rank, name and time once, then repaints only the
            // footer strip until a key sets drawn to false.
            if(!drawn)
            {
                drawState((byte)0);
                labelIds = new byte[] {
                    16, 17, 18, 19, 20, 21
                };
                int i6 = 0;
                for(int l5 = 0; l5 < 6; l5++)
                {
                    font.drawString(gfx, (i6 + 1) + ".", 8, baseY + 18 + i6 * 16, 0, 20);
                    // Example: track 3 in the race tables (recordTable 1) is table 9, which reads
                    // bestTimes and bestNames 54..59.
                    int table = selectedTrack + recordTable * 6;
                    font.drawString(gfx, RacePhysics.bestNames[table * 6 + l5], 20, baseY + 18 + i6 * 16, 0, 20);
                    drawTimeValue(screenWidth - 50, baseY + 15 + i6 * 16, RacePhysics.bestTimes[table * 6 + l5]);
                    i6++;
                }

                drawn = true;
            } else
            {
                gfx.setClip(0, 190, screenWidth, 18);
                drawState((byte)0);
            }
            font.setFontType((byte)2);
            // 38 plus recordTable picks the lap or race heading, the same ids the pre-race screen
            // uses.
            font.drawEncodedLine(gfx, 38 + recordTable, screenWidth >> 1, baseY - 11, 0, 17);
            font.drawEncodedLine(gfx, labelIds[selectedTrack], screenWidth >> 1, baseY + 1, 0, 17);
            font.setFontType((byte)1);
            font.drawEncodedLine(gfx, 5, 5, 4, 0, 20);
            break;

        case 21:
            font.setFontType((byte)1);
            // Every branch in the labelled block leaves menuWidth as the title width, which the
            // shared underline code after the block needs.
            results:
            {
                if(menuItem == 1)
                {
                    font.drawEncodedLine(gfx, 40, screenWidth >> 1, titleY - 10, 0, 17);
                    menuWidth = font.getLastWidth();
                    int rank = 0;
                    int rowY = 52;
                    // one row per finishing position, the player placed at its own position
                    for(int position = 0; position < 5 + 1; position++)
                    {
                        // Positions run 0..5 for six racers. The player's row is slotted in at
                        // playerPlace-1, and rank counts only the rows actually printed.
                        if(RacePhysics.playerPlace - 1 == position)
                        {
                            font.drawString(gfx, (rank + 1) + ".", 16, rowY, 0, 24);
                            font.drawString(gfx, RacePhysics.playerName, 20, rowY, 0, 20);
                            drawTimeValue(screenWidth - 50, rowY, lapTimes[RacePhysics.lapCount]);
                            rank++;
                            rowY += 16;
                        }
                        for(int car = 0; car < 5; car++)
                        {
                            if(data.finishOrder[car] != position || data.lapTimes[car] == 0)
                            {
                                continue;
                            }
                            font.drawString(gfx, (rank + 1) + ".", 16, rowY, 0, 24);
                            font.drawEncodedLine(gfx, 76 + car, 20, rowY, 0, 20);
                            drawTimeValue(screenWidth - 50, rowY, data.lapTimes[car]);
                            rank++;
                            rowY += 16;
                            break;
                        }
                    }

                    // A single race has one results page, so it is ready for start at once.
                    phase = 2;
                } else
                if(menuItem == 0)
                {
                    // After cup qualifying the page shows the place reached and is ready for
                    // start.
                    if(data.qualifying)
                    {
                        font.drawEncodedLine(gfx, 12, screenWidth >> 1, titleY - 10, 0, 17);
                        menuWidth = font.getLastWidth();
                        font.drawEncodedLine(gfx, 27, screenWidth >> 1, titleY + 30, 0, 17);
                        font.drawEncodedLine(gfx, 28, screenWidth >> 1, titleY + 46, 0, 17);
                        font.drawString(gfx, RacePhysics.playerPlace + ".", screenWidth >> 1, titleY + 66, 0, 17);
                        phase = 2;
                    } else
                    {
                        switch(phase)
                        {
                        case 0:
                            // Places 1 to 3 show the race-over image with the place picture. Any
                            // other place skips straight to step 2.
                            if(RacePhysics.playerPlace < 4)
                            {
                                gfx.drawImage(raceOverImage, screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                                gfx.drawImage(placeImages[RacePhysics.playerPlace - 1], (screenWidth >> 1) + 4, (screenHeight >> 1) + 20, 3);
                                font.drawEncodedLine(gfx, 11, screenWidth >> 1, titleY + 10, 0, 17);
                                font.drawEncodedLine(gfx, 14, screenWidth >> 1, titleY + 26, 0, 17);
                                if(!podiumJinglePlayed)
                                {
                                    GameHost.hit(3);
                                    podiumJinglePlayed = true;
                                }
                            } else
                            {
                                phase = 2;
                            }
                            font.drawEncodedLine(gfx, 13, screenWidth >> 1, titleY - 10, 0, 17);
                            menuWidth = font.getLastWidth();
                            break results;

                        // Step 1, and step 2 on any cup track before the last, leave the switch
                        // and run the shared page below.
                        case 1:
                            break;

                        case 2:
                            if(6 == RacePhysics.cupTrack)
                            {
                                if(RacePhysics.playerPlace < 4)
                                {
                                    gfx.drawImage(raceOverImage, screenWidth >> 1, screenHeight >> 1, 3);
                                    menuIcons[0].draw(gfx, 10, screenWidth >> 1, screenHeight >> 1);
                                    GameHost.hit(1);
                                    font.drawEncodedLine(gfx, 41, screenWidth >> 1, titleY - 10, 0, 17);
                                    menuWidth = font.getLastWidth();
                                    break results;
                                }
                                font.drawEncodedLine(gfx, 50, screenWidth >> 1, titleY + 26, 0, 17);
                                font.drawEncodedLine(gfx, 13, screenWidth >> 1, titleY - 10, 0, 17);
                                menuWidth = font.getLastWidth();
                                break results;
                            }
                            break;

                        default:
                            break results;
                        }
                        if(RacePhysics.playerPlace < 4)
                        {
                            gfx.drawImage(raceOverImage, screenWidth >> 1, (screenHeight >> 1) + 20, 3);
                            gfx.drawImage(placeImages[RacePhysics.playerPlace - 1], (screenWidth >> 1) + 4, (screenHeight >> 1) + 20, 3);
                            font.drawEncodedLine(gfx, 51, screenWidth >> 1, titleY + 10, 0, 17);
                            font.drawEncodedLine(gfx, 52, screenWidth >> 1, titleY + 26, 0, 17);
                            font.drawEncodedLine(gfx, 13, screenWidth >> 1, titleY - 10, 0, 17);
                            menuWidth = font.getLastWidth();
                        } else
                        {
                            font.drawEncodedLine(gfx, 49, screenWidth >> 1, titleY + 30, 0, 17);
                            font.drawEncodedLine(gfx, 52, screenWidth >> 1, titleY + 46, 0, 17);
                            font.drawEncodedLine(gfx, 50, screenWidth >> 1, titleY + 70, 0, 17);
                            if(!cupOverJinglePlayed)
                            {
                                GameHost.hit(4);
                                cupOverJinglePlayed = true;
                            }
                            font.drawEncodedLine(gfx, 13, screenWidth >> 1, titleY - 10, 0, 17);
                            menuWidth = font.getLastWidth();
                        }
                        phase = 2;
                    }
                }
            }
            // Subtraction binds first: the margin is (screenWidth - title width) >> 1.
            menuWidth = screenWidth - menuWidth >> 1;
            // The clip is limited to the top 50 pixels for the underline and stays so for the rest
            // of this draw.
            gfx.setClip(0, 0, screenWidth, 50);
            gfx.setColor(0);
            gfx.drawLine(menuWidth, 47, screenWidth - menuWidth, 47);
            gfx.setColor(0xffffff);
            gfx.drawLine(menuWidth, 46, screenWidth - menuWidth, 46);
            if(blinkOn)
            {
                font.drawEncodedLine(gfx, 48, screenWidth >> 1, titleY + 130, 0, 17);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Clears per-race lap state. It runs from prepareRace, before data.reset, for every new race.
     */
    private void resetLapData()
    {
        lastLap = 1;
        showLapTime = false;
        messageTimer = 30;
        lapTimes = new int[RacePhysics.lapCount + 1];
    }

    /**
     * Draws the race display on top of the road frame. Through drawLapHud it also detects lap
     * changes and the finish, and it merges lap records.
     */
    private void drawCockpit()
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(cockpitTop, 0, 0, 20);
        // Anchor 36 (left and bottom) puts the lower panel flush with the screen bottom.
        gfx.drawImage(cockpitBottom, 0, screenHeight, 36);
        font.setFontType((byte)2);
        int i = RacePhysics.trackNumber - 1;
        // playerIndex -1 is the player's own view. Other values read car data by index and show a
        // camera label.
        if(data.playerIndex == -1)
        {
            speedValue = Math.abs(data.getState((byte)1) << 1);
        } else
        {
            speedValue = Math.abs(data.getCarValue(data.playerIndex, 1) << 1);
        }
        // The gear image is clipped to a width from data.segmentOffsets, indexed by speed / 4 and
        // divided by 32, so the image shows as a bar that grows with speed.
        gfx.setClip(70, screenHeight - 16, data.segmentOffsets[speedValue >> 2] >> 5, 13);
        gfx.drawImage(cockpitGear, 70, screenHeight - 3, 36);
        if(data.playerIndex == -1)
        {
            // The race time is divided by 10 before display. drawTimeValue shows its last two
            // digits after the point.
            drawTimeValue(88, 4, data.getState((byte)3) / 10);
            drawLapHud(2, 4);
            drawPlace(132, 4);
            if(!data.qualifying && messageTimer > 0)
            {
                if(showLapTime)
                {
                    // lastLap was already moved to the new lap by drawLapHud, so this is the
                    // cumulative time difference of the lap just ended. Example: after lap 2,
                    // lapTimes[2] - lapTimes[1].
                    int k = lapTimes[lastLap - 1] - lapTimes[lastLap - 2];
                    if(k < bestLap)
                    {
                        if(blinkOn)
                        {
                            font.drawEncodedLine(gfx, 38, screenWidth >> 1, baseY + 20, 0, 17);
                        }
                    } else
                    {
                        font.drawEncodedLine(gfx, 65, screenWidth >> 1, baseY + 20, 0, 17);
                    }
                    // The new lap goes into a seventh row tagged 6, so after sorting,
                    // names[entries[r][1]] keeps each time with its name. Only six rows are
                    // written back, so the last one drops out.
                    if(lapTimesDirty)
                    {
                        // merge the new lap into the track's lap records
                        int entries[][] = new int[6 + 1][2];
                        String names[] = new String[6 + 1];
                        entries[6][0] = k;
                        entries[6][1] = 6;
                        names[6] = RacePhysics.playerName;
                        for(int l = 0; l < 6; l++)
                        {
                            entries[l][0] = RacePhysics.bestTimes[i * 6 + l];
                            entries[l][1] = l;
                            names[l] = RacePhysics.bestNames[i * 6 + l];
                        }

                        RacePhysics.quickSort(entries, 0, entries.length - 1);
                        for(int i1 = 0; i1 < 6; i1++)
                        {
                            RacePhysics.bestTimes[i * 6 + i1] = entries[i1][0];
                            RacePhysics.bestNames[i * 6 + i1] = names[entries[i1][1]];
                        }

                        lapTimesDirty = false;
                    }
                    font.drawString(gfx, formatTime(k), screenWidth >> 1, baseY + 34, 0, 17);
                }
                // Counts down the 30 frames of the lap message. At zero the branch below clears
                // showLapTime.
                messageTimer--;
            } else
            if(messageTimer <= 0)
            {
                showLapTime = false;
            }
        } else
        {
            // Any camera other than the player's replaces the timer, lap and place display with a
            // car number.
            font.drawString(gfx, "Car Cam " + (data.playerIndex + 1), screenWidth >> 1, 40, 0, 17);
        }
        // Speed is drawn last, unclipped by any earlier HUD clip because drawNumber sets its own.
        drawNumber(47, 193, speedValue);
    }

    /**
     * Draws k right to left in 7-pixel steps until x drops to 44 or below, using 5-pixel-wide
     * digits from cockpitDigits. Example: x 47 draws at 61, 54 and 47, so speed 128 shows 1, 2 and
     * 8. Leading zeros are drawn too.
     */
    private void drawNumber(int i, int j, int k)
    {
        i += 14;
        for(; i > 44; i -= 7)
        {
            int l = k % 10;
            k /= 10;
            gfx.setClip(i, j, 5, 11);
            gfx.drawImage(cockpitDigits, i - l * 5, j, 20);
        }

    }

    /**
     * Draws k as two minute digits, separator glyph 10, two second digits (the tens digit taken
     * mod 6), glyph 11, then two digits after the point, right to left from x+28. This is the same
     * layout as formatTime: 12345 reads 02:03.45. A negative k draws glyph 13 in each digit place.
     */
    private void drawTimeValue(int i, int j, int k)
    {
        i += 28;
        if(k < 0)
        {
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(11, i, j);
            i -= 4;
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(10, i, j);
            i -= 4;
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(13, i, j);
        } else
        {
            int l = k % 10;
            drawGlyph(l, i, j);
            int l1 = k / 10;
            l = l1 % 10;
            i -= 8;
            drawGlyph(l, i, j);
            l1 /= 10;
            l = 11;
            i -= 8;
            drawGlyph(l, i, j);
            i -= 4;
            l = l1 % 10;
            drawGlyph(l, i, j);
            l1 /= 10;
            l = l1 % 6;
            i -= 8;
            drawGlyph(l, i, j);
            l1 /= 6;
            l = 10;
            i -= 8;
            drawGlyph(l, i, j);
            i -= 4;
            l = l1 % 10;
            drawGlyph(l, i, j);
            l1 /= 10;
            l = l1 % 10;
            i -= 8;
            drawGlyph(l, i, j);
        }
    }

    /**
     * Shows current lap, glyph 12 and lap count. It also records the time when the lap changes and
     * handles the finish, so it must run once per race frame before the lap message code in
     * drawCockpit.
     */
    private void drawLapHud(int i, int j)
    {
        i += 32;
        // Example: getState((byte)0) of 2500 with trackLength 1000 gives lap 3.
        currentLap = data.getState((byte)0) / data.trackLength + 1;
        drawGlyph(RacePhysics.lapCount, i, j);
        i -= 8;
        drawGlyph(12, i, j);
        i -= 6;
        drawGlyph(currentLap, i, j);
        // The lap just finished stores its cumulative time under its own number, so lapTimes[1]
        // holds the time after lap 1.
        if(lastLap != currentLap)
        {
            showLapTime = true;
            lapTimesDirty = true;
            messageTimer = 30;
            lapTimes[lastLap] = data.getState((byte)3) / 10;
            // Top rank of this track's lap table, since trackNumber counts from 1.
            bestLap = RacePhysics.bestTimes[(RacePhysics.trackNumber - 1) * 6];
        }
        // Passing the last lap ends the race and goes to the results at step 0 with the current
        // place.
        if(currentLap > RacePhysics.lapCount)
        {
            state = 21;
            phase = 0;
            RacePhysics.playerPlace = (byte)data.place;
            data.playerIndex = 0;
            if(!data.qualifying)
            {
                // merge the race time into the track's race records
                int l = RacePhysics.trackNumber - 1;
                int entries[][] = new int[6 + 1][2];
                String names[] = new String[6 + 1];
                // The finish time from lapTimes[lastLap] joins the six race records of this track
                // in the same seven-row merge as the lap records.
                entries[6][0] = lapTimes[lastLap];
                entries[6][1] = 6;
                names[6] = RacePhysics.playerName;
                for(int i1 = 0; i1 < 6; i1++)
                {
                    entries[i1][0] = RacePhysics.bestTimes[(l + 6) * 6 + i1];
                    entries[i1][1] = i1;
                    names[i1] = RacePhysics.bestNames[(l + 6) * 6 + i1];
                }

                RacePhysics.quickSort(entries, 0, entries.length - 1);
                for(int j1 = 0; j1 < 6; j1++)
                {
                    RacePhysics.bestTimes[(l + 6) * 6 + j1] = entries[j1][0];
                    RacePhysics.bestNames[(l + 6) * 6 + j1] = names[entries[j1][1]];
                }

            }
        }
        // Updated last so the lap change above is seen only once.
        lastLap = currentLap;
    }

    /**
     * Shows the place, glyph 12 and 6 (five cars plus the player). Qualifying shows glyph 13 on
     * both sides instead.
     */
    private void drawPlace(int i, int j)
    {
        i += 32;
        if(data.qualifying)
        {
            drawGlyph(13, i, j);
            i -= 8;
            drawGlyph(12, i, j);
            i -= 6;
            drawGlyph(13, i, j);
        } else
        {
            drawGlyph(5 + 1, i, j);
            i -= 8;
            drawGlyph(12, i, j);
            i -= 6;
            drawGlyph(data.place, i, j);
        }
    }

    /**
     * numberSheet holds 14 equal-width glyphs side by side. Clipping to one cell and shifting the
     * image left by glyph index times cell width shows only that glyph. Example: a 112-pixel sheet
     * has 8-pixel cells, so glyph 3 at x 50 draws the sheet at 26.
     */
    private void drawGlyph(int i, int j, int k)
    {
        int l = numberSheet.getWidth() / 14;
        gfx.setClip(j, k, l, numberSheet.getHeight());
        gfx.drawImage(numberSheet, j - i * l, k, 20);
    }

    /**
     * Builds the same text that drawTimeValue draws as glyphs. Example: 12345 gives "02:03.45",
     * and 600 gives "00:06.00".
     */
    private String formatTime(int i)
    {
        String s = "" + i % 10;
        int j = i / 10;
        s = j % 10 + s;
        j /= 10;
        s = j % 10 + "." + s;
        j /= 10;
        s = j % 6 + s;
        j /= 6;
        s = j % 10 + ":" + s;
        j /= 10;
        s = j % 6 + s;
        return s;
    }

    /**
     * Handles input for the current state once per tick and performs the state changes. The
     * matching drawing happens in paint.
     */
    public void update()
    {
        if(active)
        {
        switch(state)
        {
        case 1:
            // One-time start-up: audio setup, sound on only when soundMode is 0, images, then the
            // tile grid for the intro.
            GameHost.prepare();
            GameHost.setLevel(volumeLevel);
            GameHost.loadAudio();
            if(RacePhysics.soundMode == 0)
            {
                GameHost.setSound(true);
            } else
            {
                GameHost.setSound(false);
            }
            loadImages();
            initTiles();
            state = 2;
            break;

        case 2:
            // The logo stays for 5 seconds or until fire is pressed.
            if(elapsedSeconds > 4)
            {
                state = 3;
            } else
            if(GameHost.hit(GameHost.fire))
            {
                state = 3;
            }
            break;

        case 3:
            // Leaving needs the tiles done, and updateTiles restarts the clock when they finish,
            // so the 4 seconds count from then.
            if(tilesDone && (GameHost.hit(GameHost.fire) || elapsedSeconds >= 4))
            {
                state = 5;
                frameCounter = 0;
            }
            updateTiles();
            break;

        case 5:
            // These keys only set a spin speed. The ring turns in drawState, and fire acts on
            // whichever item paint last put in front.
            if(GameHost.hit(GameHost.left))
            {
                ringSpeed = 10;
            }
            if(GameHost.hit(GameHost.right))
            {
                ringSpeed = -10;
            }
            if(GameHost.hit(GameHost.fire))
            {
                frameCounter = 0;
                switch(menuItem)
                {
                case 0:
                    // The cup starts with a one-lap qualifying. A new cup (cupTrack 1) asks for a
                    // name first, and a cup in progress offers the continue menu.
                    data.qualifying = true;
                    RacePhysics.lapCount = 1;
                    if(RacePhysics.cupTrack == 1)
                    {
                        state = 12;
                    } else
                    {
                        RacePhysics.trackNumber = RacePhysics.cupTrack;
                        state = 7;
                    }
                    break;

                case 1:
                    data.qualifying = false;
                    // A single race has 3 laps and begins with the track choice.
                    RacePhysics.lapCount = 3;
                    state = 11;
                    break;

                case 2:
                    state = 13;
                    optionIndex = 0;
                    break;

                case 3:
                    state = 19;
                    drawn = false;
                    break;

                case 4:
                    state = 14;
                    break;

                case 5:
                    GameHost.setSound(false);
                    GameHost.halt();
                    // Clearing GameHost.running is how the game is asked to end.
                    GameHost.running = false;
                    break;
                }
            }
            break;

        case 6:
            if(GameHost.hit(GameHost.up))
            {
                menuIndex--;
                if(menuIndex < 0)
                {
                    menuIndex += 4;
                }
                GameHost.hit(6);
            }
            if(GameHost.hit(GameHost.down))
            {
                menuIndex++;
                menuIndex %= 4;
                GameHost.hit(6);
            }
            if(GameHost.hit(GameHost.fire))
            {
                switch(menuIndex)
                {
                case 0:
                    // If the lights had already finished, resuming hides them. Otherwise the clock
                    // restarts so the countdown begins again from zero.
                    if(data.ready)
                    {
                        lightSlide = lightRow.getHeight();
                    } else
                    {
                        startTime = System.currentTimeMillis();
                        lastTime = System.currentTimeMillis();
                    }
                    // Starts from a zero or negative millisecond value (startTime minus now),
                    // which is passed to data.advance before racing resumes.
                    elapsedSeconds = (int)(startTime - System.currentTimeMillis());
                    data.advance(elapsedSeconds);
                    state = 17;
                    break;

                case 1:
                    RacePhysics.soundMode++;
                    RacePhysics.soundMode %= 2;
                    if(RacePhysics.soundMode == 0)
                    {
                        GameHost.setSound(true);
                        if(raceMusic < 2)
                        {
                            GameHost.hit(1 + raceMusic);
                        }
                    } else
                    {
                        GameHost.setSound(false);
                    }
                    break;

                case 2:
                    RacePhysics.musicMode++;
                    RacePhysics.musicMode %= 4;
                    // musicMode cycles 0..3. The race music is chosen again and restarted only
                    // when the choice is 0 or 1.
                    chooseRaceMusic();
                    GameHost.halt();
                    if(raceMusic < 2)
                    {
                        GameHost.hit(1 + raceMusic);
                    }
                    break;

                case 3:
                    // Quitting a race saves the records and returns to the main menu in the cup,
                    // or to the track choice in a single race.
                    RacePhysics.saveRecords();
                    if(menuItem == 0)
                    {
                        state = 5;
                    } else
                    {
                        state = 11;
                    }
                    GameHost.halt();
                    frameCounter = 0;
                    break;
                }
            }
            break;

        case 7:
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
            }
            if(GameHost.hit(GameHost.up))
            {
                menuSelection--;
                if(menuSelection < 0)
                {
                    menuSelection += 2;
                }
            }
            if(GameHost.hit(GameHost.down))
            {
                menuSelection++;
                menuSelection %= 2;
            }
            if(GameHost.hit(GameHost.fire))
            {
                switch(menuSelection)
                {
                case 0:
                    // Continuing the cup goes straight to the pre-race screen for cupTrack.
                    RacePhysics.trackNumber = RacePhysics.cupTrack;
                    drawn = false;
                    state = 18;
                    break;

                case 1:
                    state = 12;
                    break;
                }
            }
            break;

        case 11:
            if(GameHost.hit(GameHost.left))
            {
                spinSpeed = 10;
            }
            if(GameHost.hit(GameHost.right))
            {
                spinSpeed = -10;
            }
            if(GameHost.hit(GameHost.fire))
            {
                // The cheat name can pick any track, locked or not, and sets playerPlace to 1.
                // Otherwise only unlocked tracks start, with playerPlace from
                // RacePhysics.randomRange(1, 6).
                if(RacePhysics.playerName.equals(RacePhysics.cheatName))
                {
                    RacePhysics.trackNumber = (byte)(selectedTrack + 1);
                    RacePhysics.playerPlace = 1;
                    drawn = false;
                    state = 12;
                } else
                if(selectedTrack < RacePhysics.tracksUnlocked)
                {
                    RacePhysics.trackNumber = (byte)(selectedTrack + 1);
                    RacePhysics.playerPlace = (byte)RacePhysics.randomRange(1, 6);
                    drawn = false;
                    state = 12;
                }
            }
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
            }
            break;

        case 12:
            if(GameHost.hit(GameHost.back))
            {
                if(menuItem == 0)
                {
                    state = 5;
                } else
                {
                    state = 11;
                }
                frameCounter = 0;
            }
            if(GameHost.hit(GameHost.up))
            {
                font.cursorRow--;
            }
            if(GameHost.hit(GameHost.down))
            {
                font.cursorRow++;
            }
            if(GameHost.hit(GameHost.left))
            {
                font.cursorColumn--;
            }
            if(GameHost.hit(GameHost.right))
            {
                font.cursorColumn++;
            }
            if(GameHost.hit(GameHost.fire))
            {
                // The font's cursor index selects the action. 26 to 29 are special keys and any
                // other index appends the character under the cursor. The name is capped at 6
                // characters.
                switch(font.getCursorIndex())
                {
                default:
                    if(RacePhysics.playerName.length() < 6)
                    {
                        RacePhysics.playerName += font.getCursorChar();
                    }
                    break;

                case 26:
                    if(RacePhysics.playerName.length() < 6)
                    {
                        RacePhysics.playerName += " ";
                    }
                    break;

                case 27:
                    if(RacePhysics.playerName.length() > 0)
                    {
                        RacePhysics.playerName = RacePhysics.playerName.substring(0, RacePhysics.playerName.length() - 1);
                    }
                    break;

                case 28:
                    // Swaps the character range between the one starting at 10 and the one
                    // starting at 39, each 26 wide.
                    if(font.menuStart == 10)
                    {
                        font.menuStart = 39;
                    } else
                    {
                        font.menuStart = 10;
                    }
                    font.menuEnd = font.menuStart + 26;
                    break;

                case 29:
                    // An empty name cannot continue. In the cup, confirming starts a new cup from
                    // track 1.
                    if(!"".equals(RacePhysics.playerName))
                    {
                        if(menuItem == 0)
                        {
                            RacePhysics.cupTrack = 1;
                            RacePhysics.trackNumber = RacePhysics.cupTrack;
                            drawn = false;
                        }
                        state = 18;
                    }
                    break;
                }
            }
            break;

        case 13:
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
                // Leaving the options stores the settings together with the records.
                RacePhysics.saveRecords();
            }
            if(GameHost.hit(GameHost.up))
            {
                optionIndex--;
                if(optionIndex < 0)
                {
                    optionIndex += 3;
                }
            }
            if(GameHost.hit(GameHost.down))
            {
                optionIndex++;
                optionIndex %= 3;
            }
            if(GameHost.hit(GameHost.fire))
            {
                switch(optionIndex)
                {
                case 0:
                    RacePhysics.difficulty++;
                    // Difficulty cycles 0, 1, 2.
                    RacePhysics.difficulty %= 3;
                    break;

                case 1:
                    RacePhysics.soundMode++;
                    RacePhysics.soundMode %= 2;
                    if(RacePhysics.soundMode == 0)
                    {
                        GameHost.setSound(true);
                    } else
                    {
                        GameHost.setSound(false);
                    }
                    break;

                case 2:
                    state = 15;
                    break;
                }
            }
            break;

        case 14:
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
            }
            break;

        case 15:
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
            }
            if(GameHost.hit(GameHost.left) || GameHost.hit(GameHost.right))
            {
                toggleValue++;
                // Masking with 1 flips between 0 and 1 for either key.
                toggleValue &= 1;
            }
            if(GameHost.hit(GameHost.fire))
            {
                if(toggleValue == 0)
                {
                    RacePhysics.resetRecords();
                }
                state = 13;
                frameCounter = 0;
                toggleValue = 1;
            }
            break;

        case 16:
            // Keys are only taken once every sprite is loaded. Start stamps the clock so the start
            // lights count from here.
            if(itemIndex == itemCount)
            {
                if(menuItem == 1)
                {
                    if(GameHost.hit(GameHost.back))
                    {
                        state = 11;
                    }
                }
                if(GameHost.hit(GameHost.start))
                {
                    state = 17;
                    startTime = System.currentTimeMillis();
                    lastTime = System.currentTimeMillis();
                }
            }
            break;

        case 17:
            // flag records whether any control or key was used this tick. Only a tick without
            // input calls data.adjustGrip.
            boolean flag = false;
            if(GameHost.held(GameHost.accelerate))
            {
                data.accelerate();
                flag = true;
            }
            if(GameHost.held(GameHost.brake))
            {
                data.brake();
                flag = true;
            }
            if(GameHost.held(GameHost.steerLeft))
            {
                data.steerLeft();
                flag = true;
            }
            if(GameHost.held(GameHost.steerRight))
            {
                data.steerRight();
                flag = true;
            }
            if(GameHost.hit(GameHost.cameraKey))
            {
                // The camera key works only with all 6 tracks unlocked. It cycles playerIndex from
                // -1 through 4 and back to -1.
                if(RacePhysics.tracksUnlocked == 6)
                {
                    data.playerIndex++;
                    if(data.playerIndex >= 5)
                    {
                        data.playerIndex = -1;
                    }
                    flag = true;
                }
            }
            if(GameHost.hit(GameHost.menuKey))
            {
                // Pausing keeps a snapshot of the road for the pause screen and restarts the
                // clock.
                pauseFrame = backdrop.renderFrame();
                startTime = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
                menuIndex = 0;
                GameHost.halt();
                state = 6;
                flag = true;
            }
            if(!flag)
            {
                data.adjustGrip();
            }
            // Physics time is the host clock minus timeOffset, and the offset is refreshed by
            // every paint.
            data.advance(GameHost.clock - timeOffset);
            break;

        case 19:
            if(GameHost.hit(GameHost.up))
            {
                // Every change clears drawn so the next paint redraws the whole table.
                drawn = false;
                recordTable--;
                if(recordTable < 0)
                {
                    recordTable += 2;
                }
            }
            if(GameHost.hit(GameHost.down))
            {
                drawn = false;
                recordTable++;
                recordTable &= 1;
            }
            if(GameHost.hit(GameHost.left))
            {
                drawn = false;
                selectedTrack--;
                if(selectedTrack < 0)
                {
                    selectedTrack = 5;
                }
            }
            if(GameHost.hit(GameHost.right))
            {
                drawn = false;
                selectedTrack++;
                if(selectedTrack == 6)
                {
                    selectedTrack = 0;
                }
            }
            if(GameHost.hit(GameHost.back))
            {
                state = 5;
                frameCounter = 0;
            }
            break;

        case 21:
            if(GameHost.hit(GameHost.start))
            {
                // Start only leaves the results at step 2. Earlier steps just advance phase.
                if(phase == 2)
                {
                    if(menuItem == 0)
                    {
                        if(data.qualifying)
                        {
                            data.qualifying = false;
                            RacePhysics.lapCount = 3;
                            drawn = false;
                            state = 18;
                        } else
                        {
                            // A top-three place unlocks the next track only when racing the
                            // highest unlocked one, and never past track 6. Example:
                            // tracksUnlocked 2, cupTrack 2 and place 1 give tracksUnlocked 3, and
                            // the cup moves on to qualifying on track 3.
                            if(RacePhysics.playerPlace < 4)
                            {
                                System.out.println("Unlock info : data.tracks_unlocked = " + RacePhysics.tracksUnlocked + " data.track_count = " + 6 + " data.act_cup_track = " + RacePhysics.cupTrack);
                                if(RacePhysics.tracksUnlocked == RacePhysics.cupTrack)
                                {
                                    if(RacePhysics.cupTrack != 6)
                                    {
                                        RacePhysics.tracksUnlocked++;
                                    }
                                }
                                if(RacePhysics.cupTrack < 6)
                                {
                                    RacePhysics.cupTrack++;
                                    RacePhysics.trackNumber = RacePhysics.cupTrack;
                                    data.qualifying = true;
                                    RacePhysics.lapCount = 1;
                                    drawn = false;
                                    state = 18;
                                } else
                                {
                                    // After the last track the cup starts over at track 1. A worse
                                    // place keeps cupTrack, so the cup can be continued on the
                                    // same track.
                                    GameHost.halt();
                                    RacePhysics.cupTrack = 1;
                                    podiumJinglePlayed = false;
                                    cupOverJinglePlayed = false;
                                    state = 5;
                                    frameCounter = 0;
                                }
                            } else
                            {
                                GameHost.halt();
                                podiumJinglePlayed = false;
                                cupOverJinglePlayed = false;
                                state = 5;
                                frameCounter = 0;
                            }
                        }
                        RacePhysics.saveRecords();
                    } else
                    if(menuItem == 1)
                    {
                        GameHost.halt();
                        state = 11;
                        frameCounter = 0;
                        RacePhysics.saveRecords();
                    }
                } else
                {
                    phase++;
                }
            }
            data.advance(GameHost.clock - timeOffset);
            break;
        }
        }
    }

    /**
     * musicMode 0 and 1 map to the same raceMusic. Mode 3 takes RacePhysics.randomRange(0, 1), and
     * mode 2 gives 6, which skips every music call guarded by raceMusic < 2.
     */
    private void chooseRaceMusic()
    {
        if(RacePhysics.musicMode < 2)
        {
            raceMusic = RacePhysics.musicMode;
        } else
        {
            if(RacePhysics.musicMode == 3)
            {
                raceMusic = RacePhysics.randomRange(0, 1);
            } else
            {
                raceMusic = 6;
            }
        }
    }

    /**
     * The road renderer is created on the first race and reused afterward. Lights, track, lap data
     * and physics are reset for each race, and the race is marked not started until the lights
     * finish.
     */
    private void prepareRace()
    {
        if(backdrop == null)
        {
            backdrop = new RoadRenderer(176, 164, 90);
        }
        lightSlide = 1;
        backdrop.setupTrack();
        resetLapData();
        data.reset();
        data.raceStarted = false;
    }

    /**
     * Draws the start lights from elapsedSeconds. One column of lamps lights per second, and from
     * 6 seconds a full row of five shows and the race is released. From 7 seconds the row slides
     * up.
     */
    private void drawLights()
    {
        int i = screenWidth - lightRow.getWidth() >> 1;
        // The row hangs at y 22 and rises as lightSlide doubles.
        int j = 23 - lightSlide;
        gfx.drawImage(lightRow, i, j, 20);
        if(elapsedSeconds > 7)
        {
            lightSlide *= 2;
        }
        if(elapsedSeconds < 6)
        {
            if(elapsedSeconds < 3 && blinkOn)
            {
                font.setFontType((byte)2);
                int k = !data.qualifying ? 45 : 44;
                font.drawEncodedLine(gfx, 43, centerX, baseY + 20, 0, 17);
                font.drawEncodedLine(gfx, k, centerX, baseY + 34, 0, 17);
            }
            // Capping at 5 limits the lamp count to five. paint recomputes the field from the
            // clock on the next frame.
            if(elapsedSeconds > 5)
            {
                elapsedSeconds = 5;
            }
            if(lastSeconds != elapsedSeconds)
            {
                if(elapsedSeconds > 0)
                {
                    GameHost.hit(6);
                }
            }
            int l = 0;
            // The loop counts l up to elapsedSeconds, while l1 steps the x by 14 pixels. Each
            // column shows the lower 8 rows of lightDot, since the image sits 8 pixels above its
            // clip, in two lamp rows 11 pixels apart.
            for(int l1 = 0; l < elapsedSeconds; l1 += 14)
            {
                gfx.setClip((i + 3) + l1, 6 + j + 11, 11, 8);
                gfx.drawImage(lightDot, 3 + i + l1, j - 2 + 11, 20);
                gfx.setClip((i + 3) + l1, j + 11 + 6 + 11, 11, 8);
                gfx.drawImage(lightDot, 3 + i + l1, j + 9 + 11, 20);
                l++;
            }

        } else
        {
            if(lastSeconds != elapsedSeconds)
            {
                // Reacts only in the frame where the second first becomes 6.
                if(elapsedSeconds == 6)
                {
                    GameHost.hit(5);
                }
            }
            int i1 = 0;
            // All five columns now show the top 8 rows of lightDot in the upper lamp row.
            for(int i2 = 0; i1 < 5; i2 += 14)
            {
                gfx.setClip((i + 3) + i2, 6 + j + 11, 11, 8);
                gfx.drawImage(lightDot, 3 + i + i2, j + 6 + 11, 20);
                i1++;
            }

            // ready tells a later resume from pause to hide the lights, and raceStarted lets the
            // race begin.
            data.ready = true;
            data.raceStarted = true;
        }
        lastSeconds = elapsedSeconds;
    }

    /**
     * Only turns active back on. The game stays on the pause menu set by pause().
     */
    public static void resume()
    {
        if(active)
        {
            return;
        }
        active = true;
    }

    /**
     * Stops sound and keys. If racing, it switches to the pause menu with a fresh frame snapshot
     * and restarted clock, then makes paint and update idle.
     */
    public static void pause()
    {
        if(active)
        {
            GameHost.halt();
            GameHost.releaseKeys();
            if(state == 17)
            {
                // wait for the renderer to finish the current frame
                do
                {
                    // Spins until the renderer is not drawing, so renderFrame is called between
                    // frames.
                    if(!RoadRenderer.drawing)
                    {
                        break;
                    }
                } while(true);
                pauseFrame = backdrop.renderFrame();
                startTime = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
                menuIndex = 0;
                state = 6;
                data.advance(GameHost.clock - timeOffset);
            }
        }
        active = false;
    }

    public static void loadText()
    {
        try
        {
            // A failure only prints a message and leaves font unset, which every text draw depends
            // on.
            font = new BitmapFont();
        }
        catch(Exception exception)
        {
            System.out.println("RacerGame: loadText() Error - " + exception);
        }
    }

    /**
     * Loads every menu, HUD and light image from basePath. Any failure stops the loading at that
     * image and only prints a message.
     */
    private void loadImages()
    {
        try
        {
            menuOverlay = Image.createImage(basePath + "menuover.png");
            menuBack = Image.createImage(basePath + "menuback.png");
            menuRing = Image.createImage(basePath + "menuring.png");
            lockImage = Image.createImage(basePath + "lock.png");
            numberSheet = Image.createImage(basePath + "number.png");
            tracksImage = Image.createImage(basePath + "tracks.png");
            markerImages[0] = Image.createImage(basePath + "marker_left.png");
            markerImages[1] = Image.createImage(basePath + "marker_right.png");
            for(int i = 0; i < 6; i++)
            {
                menuIcons[i] = new SpriteLayer(basePath + "i" + (i + 1) + ".png", 0, 20, 0);
                menuIcons[i].centeredX = true;
                menuIcons[i].centeredY = true;
                trackIcons[i] = new SpriteLayer(basePath + "t" + (i + 1) + ".png", 0, 10, 0);
                trackIcons[i].centeredX = true;
                trackIcons[i].centeredY = true;
                // Only track icons get hotspotIndex set to 0xffffff.
                trackIcons[i].hotspotIndex = 0xffffff;
            }

            raceOverImage = Image.createImage(basePath + "race_over.png");
            for(int j = 0; j < 3; j++)
            {
                placeImages[j] = Image.createImage(basePath + "place" + (j + 1) + ".png");
            }

            cockpitTop = Image.createImage(basePath + "cockpit_top.png");
            cockpitBottom = Image.createImage(basePath + "cockpit_bottom.png");
            cockpitDigits = Image.createImage(basePath + "cockpit_number.png");
            cockpitGear = Image.createImage(basePath + "cockpit_gear.png");
            lightRow = Image.createImage(basePath + "light0.png");
            lightDot = Image.createImage(basePath + "light1.png");
        }
        catch(Exception exception)
        {
            System.out.println("RacerGame: loadGfx() Error - " + exception);
        }
    }

    /**
     * Splits the 176x208 logo into an 8 by 8 grid of 22x26 tiles. Each tile starts at its row's y,
     * and the row steps 26 pixels each time the x count passes 176.
     */
    private void initTiles()
    {
        int i = 8;
        int j = 8;
        tileY = new int[i * j];
        tileVelocity = new int[i * j];
        int k = 0;
        int l = 0;
        for(int i1 = 0; i1 < tileY.length; i1++)
        {
            tileY[i1] = l;
            tileVelocity[i1] = 0;
            k += 22;
            if(k >= 176)
            {
                k = 0;
                l += 26;
            }
        }

        tileCursor = 0;
        tileDropIndex = tileY.length - 1;
    }

    /**
     * Draws the background, two lines of text, and each tile as a 22x26 clip of logoImage taken
     * from its grid cell. The image is drawn at tileY minus the row offset, so the tile's slice
     * moves with the tile.
     */
    private void drawTileIntro()
    {
        gfx.drawImage(menuBack, 0, 0, 20);
        font.setFontType((byte)2);
        font.drawEncodedLine(gfx, 71, centerX, screenHeight - 26, 0, 17);
        font.drawEncodedLine(gfx, 72, centerX, (screenHeight - 26) + 12, 0, 17);
        if(!tilesDone)
        {
            int i = 0;
            int j = 0;
            for(int k = 0; k < tileY.length; k++)
            {
                gfx.setClip(i, tileY[k], 22, 26);
                gfx.drawImage(logoImage, 0, tileY[k] - j, 20);
                i += 22;
                if(i >= 176)
                {
                    i = 0;
                    j += 26;
                }
            }

            return;
        }
    }

    /**
     * Makes the tiles fall, or ends the intro at once when fire is pressed. Both ways end by
     * restarting the clock for state 3's 4-second wait.
     */
    private void updateTiles()
    {
        if(tilesDone)
        {
            return;
        }
        if(!GameHost.hit(GameHost.fire))
        {
            for(int i = 0; i < tileY.length; i++)
            {
                // Positions are moved before the speed increase, so a newly released tile moves 1
                // pixel on its first frame. Later the speed grows by 192/256 pixel per frame, each
                // frame.
                tileY[i] += tileVelocity[i] >> 8;
                if(tileVelocity[i] != 0)
                {
                    tileVelocity[i] += 192;
                }
            }

            // Tile 0 is released last, so the intro is over once it has fallen below the 208-pixel
            // screen.
            if(tileY[0] > 208 && !tilesDone)
            {
                tilesDone = true;
                tileY = null;
                tileVelocity = null;
                startTime = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
                elapsedSeconds = 0;
            }
            // Releases one tile per tick, from the last (bottom right) back to the first.
            if(tileDropIndex >= 0)
            {
                tileVelocity[tileDropIndex] = 256;
                tileDropIndex--;
            }
            return;
        } else
        {
            tilesDone = true;
            tileY = null;
            tileVelocity = null;
            startTime = System.currentTimeMillis();
            lastTime = System.currentTimeMillis();
            elapsedSeconds = 0;
            return;
        }
    }

}
