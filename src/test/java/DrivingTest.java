/*
 * Shares one race on track 1 across all tests, started in @BeforeClass. The player array is the
 * game's own playerState array: the tests read speed from index 1 and sideways offset from index
 * 2, and write them directly. Writes are made only while freeze(true) has stopped updates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// One race on track 1, with all six tracks open; each test drives in it from the start grid
public class DrivingTest {

    static int[] player;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Phone.set("RacePhysics", "tracksUnlocked", (byte)6);
        Phone.singleRace("Drv");
        Phone.awaitGreen();
        // Field.get hands back the array itself, so later reads follow the game's values frame by
        // frame.
        player = Phone.player();
    }

    @After
    public void letGo() throws Exception {
        // Key codes -7 to -1 cover both soft keys, fire and the four arrows, so a key a failed
        // test left down is released.
        for(int key = Phone.SOFT_RIGHT; key <= Phone.UP; key++) {
            Phone.up(key);
        }
        Phone.up(Phone.KEY_0);
    }

    static void hold(int key, long ms) throws Exception {
        Phone.down(key);
        Thread.sleep(ms);
        Phone.up(key);
    }

    // Stops the game between frames to set up the race, then lets it go on
    static void freeze(boolean frozen) throws Exception {
        Phone.set("RaceScreen", "active", Boolean.valueOf(!frozen));
        // The 50 ms wait spans several 10 ms frames, so the frame in progress ends before the
        // fields are written.
        Thread.sleep(50);
    }

    @Test
    public void upAcceleratesDownBrakesLeftAndRightSteer() throws Exception {
        freeze(true);
        // A speed of 60 in the middle of the road leaves room for both acceleration and braking to
        // show.
        player[1] = 60;
        player[2] = 0;
        freeze(false);
        hold(Phone.UP, 100);
        assertTrue(player[1] > 60);
        int speed = player[1];
        hold(Phone.DOWN, 50);
        assertTrue(player[1] < speed);
        hold(Phone.LEFT, 50);
        assertTrue(player[2] < 0);
        int x = player[2];
        hold(Phone.RIGHT, 50);
        assertTrue(player[2] > x);
    }

    @Test
    public void offTheRoadTheCarSlowsDownAndSkids() throws Exception {
        Phone.down(Phone.UP);
        // Holding right for 300 ms takes the car off the road.
        hold(Phone.RIGHT, 300);
        Thread.sleep(100);
        assertEquals(Boolean.TRUE, Phone.race("braking"));
        // Off the road the speed is at most half of full speed 124, plus 3, so 65.
        assertTrue(player[1] <= 124 / 2 + 3);
        assertTrue(Phone.playing(7));
        // Steering back puts the car on the road for the later tests.
        hold(Phone.LEFT, 300);
        Phone.up(Phone.UP);
    }

    @Test
    public void aCurvePushesTheCarOutward() throws Exception {
        Object road = Phone.get("RaceScreen", "backdrop");
        Phone.down(Phone.UP);
        // Waiting for curve level 16 makes the outward push large enough to see in 30 ms.
        while(((Integer)Phone.of(road, "curveLevel")).intValue() < 16) {
            Thread.sleep(2);
        }
        freeze(true);
        int dir = ((Integer)Phone.of(road, "curveDir")).intValue();
        player[2] = 0;
        freeze(false);
        Thread.sleep(30);
        // a left curve (direction -1) pushes to the right, a right curve to the left
        assertTrue(player[2] * dir < 0);
    }

    @Test
    public void bumpingAnOpponentExchangesSpeed() throws Exception {
        int[] cars = (int[])Phone.race("carState");
        freeze(true);
        player[1] = 124;
        player[2] = 0;
        // The opponent is 150 ahead at speed 30 against the player's 124, so they meet within the
        // 30 ms wait.
        cars[0] = player[0] + 150;
        cars[1] = 30;
        cars[2] = 0;
        // the other four far ahead, so that none runs into the slowed player
        for(int car = 8; car < 40; car += 8) {
            // Each car takes 8 ints, with its position first, so 8, 16, 24 and 32 are cars 1-4.
            cars[car] = player[0] + 3000;
        }
        freeze(false);
        Thread.sleep(30);
        assertTrue(player[1] < 60);
        assertTrue(cars[1] > 100);
    }

    // Two opponents side by side are drawn at the same size, each in its own picture
    @Test
    public void eachOpponentIsDrawnInItsOwnPicture() throws Exception {
        Object sprite = Phone.of(Phone.get("RaceScreen", "backdrop"), "racerSprite");
        Image screen = Image.createImage(176, 208);
        int[] rgb = new int[2];
        freeze(true);
        for(int car = 0; car < 2; car++) {
            sprite.getClass().getMethod("setFrame", int.class).invoke(sprite, car);
            sprite.getClass().getMethod("draw", Graphics.class, int.class, int.class, int.class).invoke(sprite, screen.getGraphics(), 40, 88, 150);
            // The pixel (88, 140) goes into rgb[car]; the second draw covers the first at the same
            // spot.
            screen.getRGB(rgb, car, 1, 88, 140, 1, 1);
        }
        freeze(false);
        assertTrue(rgb[0] != rgb[1]);
    }

    @Test
    public void theCarCameraCyclesThroughTheOpponents() throws Exception {
        for(int car = 0; car < 5; car++) {
            // Each press of 0 moves the camera to the next opponent, 0 to 4; the sixth press wraps
            // it to -1.
            Phone.press(Phone.KEY_0);
            assertEquals(car, Phone.race("playerIndex"));
        }
        Phone.press(Phone.KEY_0);
        assertEquals(-1, Phone.race("playerIndex"));
    }
}
