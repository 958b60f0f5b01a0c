/*
 * Simulates a lap race between the player and five computer cars on a track built from segments of
 * 128 position units, and stores settings and best times on the device. Call selectTrack first: it
 * loads trackData from a resource. Then call reset, which places the cars on the grid, and then
 * advance once per frame. Each frame, advance moves the player, runs updateCars for the AI,
 * ranking and visible-segment lookup, and then runs resolveCollisions. Input methods such as
 * accelerate, brake and the steer methods change the shared playerState array between frames.
 * Static fields hold settings and records, which saveRecords and loadRecords write to and read
 * from one record.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RacePhysics {
  /**
   * Each car uses a block of 8 starting at cCar*8. Slot 0 is the raw position, which keeps growing
   * over laps. Slot 1 is speed, 2 is lateral offset and 3 is elapsed milliseconds. Slot 6 is the
   * visible segment index, or -1. Slot 7 is the behaviour mode: 0 cruising, 1 chasing.
   */
  private int[]   carState  = new int[200];  // 8 values per car: position, speed, lane, time, ..., segment, behaviour
  /**
   * headDist and tailDist are scratch values for the visible-segment search in updateCars. They
   * are kept only between loop steps.
   */
  private int     headDist  = 0;
  private int     tailDist  = 0;
  private int     currentCar = 0;
  /**
   * Per-car start timestamps in milliseconds. A negative drawLimit moves them forward, so that
   * pauses are left out of carState slot 3.
   */
  private long[]  lastTimes = new long[5];
  /**
   * Holds a car's elapsed time divided by 10, recorded once when the car completes lapCount laps.
   * 0 means not yet finished.
   */
  public int[]    lapTimes  = new int[5];
  /**
   * Zero-based finishing rank, taken from finishCount at the moment the car finishes.
   */
  public int[]    finishOrder = new int[5];
  private int     finishCount = 0;
  // Player settings
  public static byte      soundMode     = 0;
  public static byte      difficulty    = 1;
  public static byte      musicMode     = 2;
  /**
   * Limit on the lateral offset in both directions. The constructor sets it to 29*32 = 928. It is
   * static, so every instance shares it.
   */
  private static int      maxSteer;
  /**
   * Slot 0 is position, 1 speed, 2 lateral offset, 3 elapsed milliseconds, 4 the last curve value
   * passed to applySteer, and 5 a steering step kept between 2 and 6 that settles back to 4.
   */
  private int[]   playerState   = new int[8];
  /**
   * Recomputed every advance as 1 plus the number of cars whose raw position is ahead of the
   * player's.
   */
  public int      place         = 6;
  /**
   * When -1, visible segments are measured from the player's position. Otherwise distances are
   * measured from this car, and its curves and lane drive backgroundScroll.
   */
  public int      playerIndex   = -1;
  private long    startTime;
  public boolean  braking       = false;
  public boolean  qualifying    = false;
  /**
   * Set in reset: 0 power, 1 braking, 2 cornering, 3 maximum speed (124).
   */
  private int[]   carParams  = new int[4];
  /**
   * Indexed by visible segment number. selectTrack reads entry resourceOffset. updateCars reads
   * entries cSegment and cSegment+1 up to segmentCount+1, so the array must have at least
   * segmentCount+2 entries.
   */
  short[] segmentOffsets = {
    0, 338, 536, 676, 785, 874, 949, 1014, 1072, 1123, 1170, 1212, 1251, 1288, 1321, 1353, 1382, 1410,
    1437, 1462, 1485, 1508, 1530, 1550, 1570, 1590, 1608, 1626, 1643, 1659, 1675, 1691, 1706, 1720, 1735, 1748,
    1762, 1775, 1787, 1800, 1812, 1824, 1835, 1846, 1857, 1868, 1878, 1889, 1899, 1909, 1918, 1928, 1937, 1946,
    1955, 1964, 1972, 1981, 1989, 1998, 2006, 2014, 2021, 2029, 2036, 2044, 2051, 2058, 2065, 2072, 2079, 2086,
    2093, 2099, 2106, 2112, 2119, 2125, 2131, 2137, 2143, 2149, 2155, 2161, 2167, 2173, 2178, 2184, 2189, 2195,
    2200, 2206, 2211, 2216, 2221, 2226, 2231, 2236, 2241, 2246, 2251, 2256, 2261, 2265, 2270, 2275, 2279, 2284,
    2288, 2293, 2297, 2302, 2306, 2310, 2314, 2319, 2323, 2327, 2331, 2335, 2339, 2343, 2347, 2351, 2355, 2359,
    2363, 2367,
     };
  /**
   * One value per track segment, so segment i covers positions i*128 to i*128+127. updateCars
   * reads bit 7 as the curve flag, bits 4 and 5 as strength and bit 6 as direction.
   */
  private short[] trackData;
  byte[] curveTable = {
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
    0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x02, 0x02,
    0x03, 0x03, 0x03, 0x03, 0x04, 0x04, 0x04, 0x05, 0x05, 0x05,
    0x06, 0x06, 0x06, 0x07, 0x07, 0x08, 0x08, 0x09, 0x09, 0x0a,
    0x0a, 0x0b, 0x0b, 0x0c, 0x0c, 0x0d, 0x0e, 0x0e, 0x0f, 0x10,
    0x10, 0x11, 0x12, 0x13, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18,
    0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x23,
    0x24, 0x25, 0x27, 0x28, 0x2a, 0x2c, 0x2d, 0x2f, 0x31, 0x33,
    0x36, 0x38, 0x3b, 0x3e, 0x41, 0x45, 0x4b, 0x58,
  };
  /**
   * Set by selectTrack as trackOffset >> 7, the segment count matching trackOffset, and used as
   * the base in getSegment.
   */
  int segmentIndex;
  int trackOffset;
  /**
   * The highest visible segment index searched in updateCars. The search is inclusive.
   */
  int segmentCount;
  /**
   * Equals trackData.length * 128 after reset. It is used to wrap raw positions into a single lap.
   */
  int trackLength;
  /**
   * Changed by the steering methods, applySteer and updateCars: by the player's speed plus curve
   * when steering, by a curve value, or by 176 per frame for the followed car.
   */
  int backgroundScroll = 0;
  /**
   * A car is finished once its raw position reaches lapCount * trackLength.
   */
  public static byte      lapCount      = 0x03;
  /**
   * cupTrack and tracksUnlocked are persisted as bytes 0 and 1. trackNumber picks the file loaded
   * by selectTrack. playerPlace is the grid slot used by reset.
   */
  public static byte    tracksUnlocked = 0x01;
  public static byte   trackNumber   = 0x01;
  public static byte   cupTrack      = 0x01;
  public static byte   playerPlace   = 1;
  /**
   * Holds 72 times. Each is saved as 4 big-endian bytes, and the matching bestNames entry occupies
   * 6 bytes in the record.
   */
  public static int[]  bestTimes = new int[6 * 12];
  public static String[] bestNames   = new String[6 * 12];
  public static String   playerName    = "";
  public static String   cheatName = "Cheatr";
  /**
   * Gates brake and the steering-step change in steerLeft and steerRight. reset clears it.
   */
  boolean ready = false;
  /**
   * While false, updateCars only lets AI cars slow down, by 1 per frame to a minimum of 0.
   */
  boolean raceStarted = false;
  /**
   * True only while advance runs.
   */
  public static boolean updating;
  private static Random rng = new Random();
  /**
   * Read through sine() with the angle reduced modulo 360. The values fit a signed byte, so
   * sinScaled and cosScaled shift the product right by 7.
   */
  private static final byte[] sineTable = {
     0, 2, 4, 6, 8, 11, 13, 15, 17, 19, 22, 24, 26, 28, 30, 32, 35, 37, 39, 41, 43, 45,
     47, 49, 51, 53, 55, 57, 59, 61, 63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 83, 84, 86, 88, 89, 91, 92, 94,
     95, 97, 98, 100, 101, 102, 104, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119,
     120, 120, 121, 122, 122, 123, 123, 124, 124, 125, 125, 125, 126, 126, 126, 126, 126, 126, 126, 127, 126,
     126, 126, 126, 126, 126, 126, 125, 125, 125, 124, 124, 123, 123, 122, 122, 121, 120, 120, 119, 118, 117,
     116, 116, 115, 114, 113, 112, 111, 109, 108, 107, 106, 105, 104, 102, 101, 100, 98, 97, 95, 94, 92, 91, 89,
     88, 86, 84, 83, 81, 79, 78, 76, 74, 72, 71, 69, 67, 65, 63, 61, 59, 57, 55, 53, 51, 49, 47, 45, 43, 41, 39,
     37, 35, 32, 30, 28, 26, 24, 22, 19, 17, 15, 13, 11, 8, 6, 4, 2, 0, -2, -4, -6, -8, -11, -13, -15, -17, -19,
     -22, -24, -26, -28, -30, -32, -35, -37, -39, -41, -43, -45, -47, -49, -51, -53, -55, -57, -59, -61, -63,
     -65, -67, -69, -71, -72, -74, -76, -78, -79, -81, -83, -84, -86, -88, -89, -91, -92, -94, -95, -97, -98,
     -100, -101, -102, -104, -105, -106, -107, -108, -109, -111, -112, -113, -114, -115, -116, -116, -117, -118,
     -119, -120, -120, -121, -122, -122, -123, -123, -124, -124, -125, -125, -125, -126, -126, -126, -126, -126,
     -126, -126, -127, -126, -126, -126, -126, -126, -126, -126, -125, -125, -125, -124, -124, -123, -123, -122,
     -122, -121, -120, -120, -119, -118, -117, -116, -116, -115, -114, -113, -112, -111, -109, -108, -107, -106,
     -105, -104, -102, -101, -100, -98, -97, -95, -94, -92, -91, -89, -88, -86, -84, -83, -81, -79, -78, -76,
     -74, -72, -71, -69, -67, -65, -63, -61, -59, -57, -55, -53, -51, -49, -47, -45, -43, -41, -39, -37, -35,
     -32, -30, -28, -26, -24, -22, -19, -17, -15, -13, -11, -8, -6, -4, -2};

  /**
   * Sets the shared static steering limit. It runs for every new instance.
   */
  public RacePhysics() {
    maxSteer    = (29 * 32);
  }
  /**
   * Applies braking before the move, so speed is cut only while above half of maximum. Position
   * then advances by the current speed, and only afterwards is speed clamped to the maximum. A
   * negative drawLimit is treated as paused milliseconds that shift startTime. While the position
   * is still negative, behind the start line, startTime keeps being reset, so the timer begins at
   * zero when the car crosses zero.
   */
  public void advance(int drawLimit) {
    updating = true;
    if(braking && playerState[1] > (carParams[3] >> 1)) {
      brake();
    }
    playerState[0] += playerState[1];
    if(drawLimit < 0) startTime += Math.abs(drawLimit);
    if(playerState[0] < 0) startTime = System.currentTimeMillis();
    if(playerState[1] > carParams[3]) playerState[1] = carParams[3];
    playerState[3] = (int)(System.currentTimeMillis() - startTime);
    // Starts the count at 1. updateCars adds one for each car whose raw position is ahead of the
    // player's.
    place = 1;
    updateCars(drawLimit);
    // Check for collision with any car
    if(!qualifying) {
	// Qualifying runs with no car contact.
	resolveCollisions();
    }
    updating  = false;
  }

  /**
   * Moves the steering step one unit toward 4 per call. It is called from accelerate when not
   * braking, undoing the 2 to 6 deflection of the steer methods.
   */
  public void adjustGrip() {
    if(playerState[5] < 4) playerState[5]++;
    if(playerState[5] > 4) playerState[5]--;
  }


  /**
   * Needs trackData to be loaded, because trackLength is derived from it, so selectTrack must run
   * first. In qualifying the player always starts from place 1.
   */
  public void reset() {
    for(int i = 0; i < playerState.length; i++) {
      playerState[i]  = 0;
    }
    place           = playerPlace;
    if(qualifying) place = 1;
    carParams[0]    = 3;                // Power
    carParams[3]   = 62 * 2;           // Max Speed
    carParams[1]    = 6;                // Braking
    carParams[2]     = 2 * 35;            // Cornering

    int offsetSign  = 1;
    // Odd places start in the left lane (-300) and even places in the right (+300). Example: place
    // 3 gives position -768 and lateral -300.
    if(place % 2       == 1) offsetSign = -1;
    playerState[5]  = 4;
    playerState[0]  = (-place * 256);
    playerState[2]  = (300 * offsetSign);
    startTime       = System.currentTimeMillis();

    // Car c starts at -(c+1)*256. The car whose number matches place is moved back a further 256,
    // out of the player's grid slot. Example: with place 2 the player is at -512, and car 1 moves
    // from -512 to -768. Even cars take lane -300 and odd cars +300.
    for(int cCar=0;cCar<5;cCar++) {
      // Setup based on starting positions to match player
      int relativeStartingPos = (-((cCar) * 256)) - 256;
      if((cCar + 1) == place) relativeStartingPos -= 256;
      carState[(cCar * 8) + 0] = relativeStartingPos;
      carState[(cCar * 8) + 1] = 0;
      carState[(cCar * 8) + 3] = 0;
      carState[(cCar * 8) + 7] = 0;   // Racing behaviour
      lapTimes[cCar]    = 0;
      finishOrder[cCar] = 0;
      lastTimes[cCar]   = System.currentTimeMillis();
      finishCount       = 0;
      int offsetLane    = -300;
      if((cCar & 1) == 1) offsetLane   = -offsetLane;
      carState[(cCar * 8) + 2] = offsetLane;
    }
     // Example: 100 segments give trackLength 12800.
     trackLength     = trackData.length << 7;
     playerIndex     = -1;
     ready           = false;
  }


  /**
   * resourceOffset is both the visible segment count and the index into segmentOffsets. The file
   * loaded is chosen by the static trackNumber, not by this argument.
   */
  public void selectTrack(int resourceOffset) {
    segmentCount    = resourceOffset;
    trackOffset     = segmentOffsets[resourceOffset];
    segmentIndex    = trackOffset >> 7;
    loadTrack(trackNumber);
  }

  public int getState(byte attribute) {
    return playerState[attribute];
  }

  public int getTrackValue(int offset) {
    return trackData[offset];
  }

  /**
   * Wraps the raw position into 0 to trackLength-1. Example with trackLength 12800: 13000 gives
   * 200, and -300 gives 12500.
   */
  public int getPosition() {
    int pos = playerState[0] % (trackLength);
    if(pos < 0) {
      pos += (trackLength);
    }
    return pos;
  }

  public int getPositionAt(int which) {
    int pos = getCarValue(which, 0) % (trackLength);
    if(pos < 0) {
      pos += (trackLength);
    }
    return pos;
  }

  /**
   * Turns the gap between segmentOffsets[offset] and the player's wrapped position into whole
   * segments (>> 7). It subtracts that from segmentIndex and wraps by the track's segment count.
   */
  public int getSegment(int offset) {
    int relativePosition = (segmentOffsets[offset] - getPosition()) >> 7;
    return (segmentIndex - relativePosition) % trackData.length;
  }
  public int getSegmentFor(int offset, int which) {
    return (segmentIndex - ((segmentOffsets[offset] - getPositionAt(which)) >> 7)) % trackData.length;
  }

  /**
   * Measures how far the car is ahead of the player, wrapped to stay non-negative. Example with
   * trackLength 12800: the car at 100 and the player at 12700 gives 100-12700+12800 = 200.
   */
  public int getDistanceAhead(int which) {
    int dist = (getCarValue(which, 0) % trackLength) - getPosition();
    if(dist < 0) {
      dist += trackLength;
    }
    return dist;
  }

  /**
   * Same as getDistanceAhead, but measured from car playerIndex. It is only meaningful when
   * playerIndex is not -1, which is how updateCars calls it.
   */
  public int getDistanceBehind(int which) {
    int dist = (getCarValue(which, 0) % trackLength) - getPositionAt(playerIndex);
    if(dist < 0) {
      dist += trackLength;
    }
    return dist;
  }


  public int getOffset(int which) {
    return getCarValue(which, 2);
  }
  public int getCarValue(int which, int attribute) {
    return carState[(which * 8) + attribute];
  }
  /**
   * Does nothing until GameHost.screen.data.ready is set. With braking held, speed above half of
   * maximum is braked, and below that it rises by half power (3 >> 1 = 1). Otherwise speed rises
   * by full power. Speed may briefly exceed the maximum, for example 122+3 = 125, until advance
   * clamps it after the move.
   */
  public void accelerate() {
    if(GameHost.screen.data.ready) {
      if(braking) {
        if(playerState[1] > (carParams[3] >> 1)) {
          brake();
        } else {
          playerState[1] += carParams[0] >> 1;
        }
      } else {
        adjustGrip();
        playerState[1] = (playerState[1] < carParams[3]) ? playerState[1] + carParams[0] : carParams[3];
      }
    }
  }

  /**
   * Each call removes the braking value of 6. Once speed is no longer positive it is set to 0.
   */
  public void brake() {
    if(ready) {
      playerState[1] = (playerState[1] > 0) ? playerState[1] - carParams[1] : 0;
    }
  }

  /**
   * Lateral movement happens only while the car is moving and not yet at the limit. Each call
   * moves 124 >> 1 = 62 units and clamps at -maxSteer. The steering step drops only when ready,
   * and is held at 2 or more.
   */
  public void steerLeft() {
    if(ready) playerState[5]--;
    if(playerState[5] < 2) playerState[5] = 2;
    if(playerState[2] > -maxSteer && playerState[1] != 0) {
      backgroundScroll += playerState[1] + playerState[4];
      playerState[2] -= (carParams[3] >> 1);
      if(playerState[2] < -maxSteer) playerState[2] = -maxSteer;
    }
  }

  /**
   * Mirror of steerLeft: it moves 62 units right up to maxSteer and raises the step to at most 6.
   */
  public void steerRight() {
    if(ready) playerState[5]++;
    if(playerState[5] > 6) playerState[5] = 6;
    if(playerState[2] < maxSteer && playerState[1] != 0) {
      backgroundScroll -= playerState[1] + playerState[4];
      playerState[2] += (carParams[3] >> 1);
      if(playerState[2] > maxSteer) playerState[2] = maxSteer;
    }
  }

  /**
   * Pushes the car outward by cornering*curve/64. Example: a curve of 10 gives 70*10 >> 6 = 10
   * units. When a collision has already pushed the offset beyond maxSteer, the curve goes into
   * backgroundScroll instead, and the offset is then clamped back.
   */
  public void applySteer(int segmentCurve) {
    playerState[4] = segmentCurve;
    if(Math.abs(playerState[2]) <= maxSteer) {
      playerState[2] -= ((carParams[2] * segmentCurve) >> 6);
    } else {
      backgroundScroll += segmentCurve;
    }

    if(playerState[2] > maxSteer) {
      playerState[2] = maxSteer;
    } else if(playerState[2] < -maxSteer) {
      playerState[2] = -maxSteer;
    }
  }

  /**
   * nextInt() % span lies between -(span-1) and span-1. abs folds this to 0 to span-1, so the
   * result is min to max inclusive. Example: (0, 100) gives 101 possible values.
   */
  public static int randomRange(int min, int max) {
     return Math.abs((rng.nextInt() % (1 + max - min))) + min;
  }

  /**
   * Example: a table value of 64 with scale 256 gives 64*256 >> 7 = 128.
   */
  public int sinScaled(int startAngle, int scale) {
    return (sine(startAngle) * scale) >> 7;
  }

  /**
   * Reads the table 90 steps further along than sinScaled does.
   */
  public int cosScaled(int startAngle, int scale) {
    return (sine(startAngle + 90) * scale) >> 7;
  }

  public int sine(int angle) {
      return sineTable[angle % 360];
  }

  /**
   * Reads the stream into a fixed 2800-byte buffer until a read returns 0 or -1, so at most 2800
   * bytes are kept. It returns a copy trimmed to the bytes read. Exceptions propagate to the
   * caller.
   */
  public byte[] readResource(String filename) throws Exception {
        InputStream in        = filename.getClass().getResourceAsStream(filename);
        byte[] bytes          = new byte[2800];
        byte[] trimmed;
        int index             = 0;
        int read;
        do {
           read               = in.read(bytes, index, bytes.length - index);
           index             += read;
        } while(read > 0);
        // the final read returned -1 (or 0 on a full buffer), which was added to index
        index -= read;
        in.read(bytes, 0, bytes.length);
        in.close();
        trimmed               = new byte[index];
        System.arraycopy(bytes, 0, trimmed, 0, index);
        bytes                 = null;
        return trimmed;
  }

  public void loadTrack(int number) {
    int numPhases           = 0;
    int offset              = 0;
    try {
      byte[] data           = readResource("/176/"+number+".trk");
      int length            = data.length;
      int lastEOL           = 0;
      for(int cByte=0;cByte<length;cByte++) {
        if(data[cByte] == 0x0D) {
          offset            = cByte - lastEOL;
          System.arraycopy(data, lastEOL, data, lastEOL + 2, offset);
          data[lastEOL]     = (byte)(offset + 2); // prepend size to packed track data
          cByte++;
          numPhases++;
          lastEOL           = cByte + 1;
        }
      }
      int phase = 0;
      offset    = 0;
      int cSeg  = 0;
      byte currentPrefix;
      byte nextPrefix;
      int trackSegments = 0;
      currentPrefix = 0;
      // currentPrefix is the length of the previous value record. Skipping it lands on the next
      // count record, and skipping the count record lands on its value record.
      for(int cPhase=0;cPhase<numPhases;cPhase+=2) {
        offset += currentPrefix;
        nextPrefix = data[offset];
        int segCount = Integer.parseInt(new String(data, offset + 2, nextPrefix-2));
        trackSegments += segCount;
        offset += nextPrefix;
        currentPrefix = data[offset];
      }

      trackData = new short[trackSegments];
      offset = 0;
      currentPrefix = 0;

      int lowRange = 0;
      int highRange = 0;
      for(int cPhase=0;cPhase<numPhases;cPhase+=2) {
        int random = 0;
        offset += currentPrefix;
        nextPrefix = data[offset];
        int segsPerPhase = Integer.parseInt(new String(data, offset + 2, nextPrefix-2));
        offset += nextPrefix;
        currentPrefix = data[offset];
        int val = 0;

        // A leading digit (bytes 48 to 57) means a fixed value for all of this phase's segments.
        if(data[offset + 2] > 47 && data[offset + 2] < 58) {
          val = Integer.parseInt(new String(data, offset + 2, currentPrefix-2));
        } else if(data[offset+2]==82) { // 'R'
          random = 1;
          String param = new String(data, offset + 2, currentPrefix - 2);
          int pipePos = param.indexOf("|");
          // Example: "R10|200" is stored with prefix 9, and pipePos is 3. low is the 2 characters
          // after R ("10"), and high is the 9-3-3 = 3 characters after the pipe ("200").
          lowRange = Integer.parseInt(new String(data, offset + 3, pipePos - 1));
          highRange = Integer.parseInt(new String(data, offset + 3 + pipePos, currentPrefix - 3 - pipePos));
        }

        if(random == 1) {
          for(int y=0;y<segsPerPhase;y++) {
            int val2 = randomRange(0, 100);
            // Uses low for rolls 0 to 74 (75 of 101 outcomes) and high otherwise.
            if(val2 < 75) {
              trackData[cSeg + y]  = (short)lowRange;
            } else {
              trackData[cSeg + y]  = (short)highRange;
            }
          }
        } else {
          for(int y=0;y<segsPerPhase;y++) {
            trackData[cSeg + y]  = (short)val;
          }
        }
        cSeg            += segsPerPhase;
      }
    } catch(Exception e) { }
  }

  /**
   * Sorts rows in ascending order of column 0 by recursive partitioning around the middle row's
   * key. Column 1 is swapped with its row, so each key keeps its companion value. low and high
   * must be valid indices.
   */
  public static void quickSort(int[][] data, int low, int high)
  {
    int i = low;
    int j = high;
    int x = data[(i+j)/2][0]; //find pivot
    do
    {
        while(data[i][0]<x) i++;//find bigger element than pivot
        while(data[j][0]>x) j--;//find smaller element than pivot
        if(i<=j)//swap two elements from  both parts
        {
            int temp=data[i][0];
            data[i++][0]=data[j][0];
            data[j--][0]=temp;
            //swap accompanying records
            temp=data[i-1][1];
            data[i-1][1]=data[j+1][1];
            data[j+1][1]=temp;
        }
    } while (i<=j);
    if(low<j) quickSort(data ,low,j);
    if(i<high) quickSort(data,i,high);
  }

  /**
   * Layout: bytes 0 to 4 hold settings, then 4 big-endian bytes per best time, then 6 bytes per
   * name, then the player name to the end of the record. The name's length is taken from the
   * record length. With 72 times, names start at 293 and the player name at 725. Characters keep
   * only their low 8 bits. Unused name bytes stay 0.
   */
  public static void saveRecords() {
    byte[] data = new byte[5 + playerName.length() + ((bestTimes.length * 10))];
    data[0] = cupTrack;
    data[1] = tracksUnlocked;
    data[2] = soundMode;
    data[3] = difficulty;
    data[4] = musicMode;
    for(int x=0;x<bestTimes.length;x++) {
      int pos = 5 + (x * 4);
      data[pos++] = (byte)((bestTimes[x] >> 24) & 0xFF);
      data[pos++] = (byte)((bestTimes[x] >> 16) & 0xFF);
      data[pos++] = (byte)((bestTimes[x] >>  8) & 0xFF);
      data[pos++] = (byte)((bestTimes[x]      ) & 0xFF);
    }
    for(int x=0;x<bestNames.length;x++) {
      int pos = 5 + (bestTimes.length * 4) + (x * 6);
     for(int y=0;y<bestNames[x].length();y++) {
        char c = bestNames[x].charAt(y);
        c = (char)(c & 0xFF);
        data[pos+y] = (byte)c;
      }
    }
    int pos = 5 + (bestTimes.length * 10);
    for(int x=0;x<playerName.length();x++) {
        char c = playerName.charAt(x);
        c = (char)(c & 0xFF);
        data[pos+x] = (byte)c;
    }

    writeRecord(1, data);
  }

  /**
   * A missing record, or one shorter than 725 bytes, resets the times and names but leaves the
   * static settings unchanged. A zero byte ends a name early, and every byte from 725 onward
   * becomes the player name.
   */
  public static void loadRecords() {
    byte[] data   = readRecord(1);
    int pos       = 5 + (bestTimes.length * 10);
    if(data == null || (data.length < pos)) {
          // reset best times
      resetRecords();
    } else {
      cupTrack      = data[0];
      tracksUnlocked = data[1];
      soundMode     = data[2];
      difficulty    = data[3];
      musicMode     = data[4];

      for(int x=0;x<bestTimes.length;x++) {
        pos = 5 + (x * 4);
        bestTimes[x] = 0;
        // & 0xff stops a negative byte from sign-extending over the higher bits being assembled.
        bestTimes[x] |= data[pos    ] & 0xff;
        bestTimes[x] <<= 8;
        bestTimes[x] |= (data[pos + 1] & 0xff);
        bestTimes[x] <<= 8;
        bestTimes[x] |= (data[pos + 2] & 0xff);
        bestTimes[x] <<= 8;
        bestTimes[x] |= (data[pos + 3] & 0xff);
      }
      for(int x=0;x<bestNames.length;x++) {
        pos = 5 + (bestTimes.length * 4) + (x * 6);
        bestNames[x] = "";
        for(int y=0;y<6;y++) {
          if(data[pos+y] == 0x00) break;
          bestNames[x] = bestNames[x] + (char)(data[pos+y] & 0xff);
        }
      }
      pos = 5 + (bestTimes.length * 10);
      playerName = "";
      for(int x=pos;x<data.length;x++) {
        playerName = playerName + (char)(data[x] & 0xff);
      }
    }
  }

  /**
   * The first 36 entries get 18000 + ((x%6)+1)*1500 (x=0 gives 19500, x=5 gives 27000). The rest
   * get 54000 + ((x%6)+1)*3000 (x=36 gives 57000). Each name is drawn from the 13 defaults,
   * indices 0 to 12.
   */
  public static void resetRecords() {
    String[] defaultNames = {
      "Ada", "Bo", "Cy", "Dot",
      "Eve", "Flo", "Gil", "Hap",
      "Ike", "Joy", "Kip", "Lin", "Ned"};

    for(int x=0;x<bestTimes.length;x++) {
      if(x < (bestTimes.length >>> 1)) {
        bestTimes[x] = 18000 + ((x % 6) + 1) * 1500;
      } else {
        bestTimes[x] = 54000 + ((x % 6) + 1) * 3000;
      }
      bestNames[x] = defaultNames[randomRange(0, 12)];
    }
    playerName = "";
  }

  /**
   * Opens the store without creating it, and closes it in the finally block after the read. Any
   * record store exception returns null, which loadRecords treats as having no saved data.
   */
  public static byte[] readRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore("r2k5", false);
      try {
        return store.getRecord(id);
      } finally {
        store.closeRecordStore();
      }
    } catch(RecordStoreNotFoundException ex1) {
      return null;
    } catch(RecordStoreFullException ex1) {
      return null;
    } catch(InvalidRecordIDException ex1) {
      return null;
    } catch(RecordStoreException ex1) {
      return null;
    }
  }

  /**
   * Record ids follow store size, so id can only be added when the store holds exactly id-1
   * records, or is empty. Otherwise the whole store is deleted and the open is retried, at most 3
   * times. Example: saving id 1 over one old record deletes the store, then adds to the fresh one.
   * A RecordStoreException returns false.
   */
  public static boolean writeRecord(int id, byte[] data) {
    int limit = 3;
    while(limit != 0) {
      try {
        RecordStore store = RecordStore.openRecordStore("r2k5", true);
        if(store.getNumRecords() != 0) {
          if(store.getNumRecords() != id-1) {
            store.closeRecordStore();
            RecordStore.deleteRecordStore("r2k5");
            limit--;
            continue;
          }
        }
        store.addRecord(data,0,data.length);
        store.closeRecordStore();
        break;
      }
      catch(RecordStoreException ex1) {
        return false;
      }
    }
    return true;
  }



  /**
   * Each car draws one roll, decision (0 to 100), per frame and uses it for its random choices.
   * Times track pauses and the start line as in advance. Speed and lane change only after
   * raceStarted. The car then moves by its speed, is checked for finishing and for being ahead of
   * the player, and gets its visible segment.
   */
  private void updateCars(int drawLimit) {
       // crude ai model
       boolean playerLeading = false;
       int currentTrackPosition = 0;
       // Set when car 0's raw position passes 2000. Until then every car on a straight gains 3 per
       // frame.
       if(carState[0] > 2000) playerLeading = true;
       for(int cCar=0;cCar<5;cCar++) {
         currentCar = (cCar * 8);
         int decision = randomRange(0, 100);
         // Update times
         if(drawLimit < 0) lastTimes[cCar] += Math.abs(drawLimit);
         if(carState[currentCar + 0] < 0) lastTimes[cCar] = System.currentTimeMillis();
         carState[currentCar + 3] = (int)(System.currentTimeMillis() - lastTimes[cCar]);
         if(raceStarted) {
            currentTrackPosition  = getPositionAt(cCar);
            currentTrackPosition  >>= 7;
            int segmentValue     = getTrackValue(currentTrackPosition);
            int curveStrength    = 0;
            int curveDirection   = 0;
            int cXOffset         = carState[currentCar + 0];

            // flagged segments carry a corner severity (bits 4-5) and direction (bit 6)
            if((segmentValue & 128) != 0) {
              curveStrength = (segmentValue & 48) >> 4;
              curveDirection = (segmentValue & 64) >> 6;
            }

            if(curveStrength > 0) {
                int topSpeed = 0;
                // Corner speed depends on difficulty. Example: difficulty 1 with strength 2 gives
                // a top speed of 130-20 = 110. Above that the car loses 1 per frame, otherwise it
                // gains 2. Difficulty 2 uses 125-5*strength and gains 3.
                int addSpeed = 1 + difficulty;
                switch(difficulty) {
                  case 0: { topSpeed = 120 - (curveStrength * 10); break; }
                  case 1: { topSpeed = 130 - (curveStrength * 10); break; }
                  case 2: { topSpeed = 125 - (curveStrength * 5); addSpeed = 3; break; }
                }
                if(carState[currentCar + 1] > topSpeed)
                {
                  carState[currentCar + 1]--;
                } else
                {
                  carState[currentCar + 1] += addSpeed;
                }
                // Cars drift 8 units per frame toward the corner's side, up to 400. The followed
                // car also scrolls the background by 176.
                if(curveDirection == 0)
                {
                  if(carState[currentCar + 2] > -400) carState[currentCar + 2] -= 8;
                  if(playerIndex == cCar) backgroundScroll += 176;
                }
                else if(curveDirection == 1)
                {
                  if(carState[currentCar + 2] < 400)  carState[currentCar + 2] += 8;
                  if(playerIndex == cCar) backgroundScroll -= 176;
                }
            }

            else
            {
              // Car's behaviour influenced by the car ahead and the player's position
              int addSpeed = 2;
              int gasOffThreshold = 0;
              if(!playerLeading) {
                gasOffThreshold = 0;
                addSpeed = 3;
              } else
              {
                if(cCar == 0) {
                  // Car 0 eases off by 1 while more than 5000 ahead of the player's raw position
                  // and faster than 80.
                  if(cXOffset - playerState[0] > 5000 && carState[currentCar + 1] > 80) {
                    addSpeed = -1;
                  } else {
                    addSpeed = 3;
                  }
                }
                else
                {
                  // Measures the gap to the car with the next lower index. Cruising turns to
                  // chasing once the gap is 1000 or less. Chasing brakes by 5 under 500 and by 3
                  // under 1500, and returns to cruising at 1500 or more, so the two thresholds
                  // avoid flipping every frame.
                  int cXCarDistance   = (carState[currentCar - 8] - cXOffset);
                  // 0 = cruising
                  // 1 = chasing
                  switch(carState[currentCar + 7]) {
                    case 0x00: // Cruising
                      gasOffThreshold = 0;
                      if(cXCarDistance > 1000) {
                        addSpeed = 2 + (decision & 1);
                      } else {
                        addSpeed = -1;
                        gasOffThreshold = 0;
                        carState[currentCar + 7] = 1;
                      }
                    break;
                    case 0x01: // Chasing
                      gasOffThreshold = 0;
                      if(cXCarDistance < 1500) {
                        if(cXCarDistance < 500) {
                          addSpeed = -5;
                        } else {
                          addSpeed = -3;
                        }
                      } else {
                        addSpeed = 3;
                        gasOffThreshold = 0;
                        carState[currentCar + 7] = 0;
                      }
                    break;
                  }
                }
              }

              if(decision < gasOffThreshold) {
                ; // just let the car roll/drift
              }
              else if(addSpeed > 0) {
                carState[currentCar + 1] += addSpeed;
                if(carState[currentCar + 1] > 124) carState[currentCar + 1] = 124;
              } else if((addSpeed < 0) & (carState[currentCar + 1] > 60)) {
                carState[currentCar + 1] += addSpeed;
              }
            // wandering/avoidance behaviour
            if(decision > 30)
            {

            int       cXTarget  = 0;
            int       cXStep    = 0;
            int       cXWander  = carState[currentCar + 2];

            if(cCar == 0) {
              cXStep  = 12;
            }
            else
            {
              cXTarget = -250;
              if(carState[currentCar + 2 - 8] < 0) cXTarget = 250;
              cXStep  = 14;
            }


            if(cXWander < cXTarget) {
              int cXAvoidance = (cXWander + cXStep);
              if(cXAvoidance > cXTarget) {
                cXAvoidance = cXTarget;
              } else if(cXAvoidance > 550) {
                cXAvoidance = 550;
              }
              cXWander = cXAvoidance;
            } else
            {
              int cXAvoidance = (cXWander - cXStep);
              if(cXAvoidance < cXTarget) cXAvoidance =  cXTarget;
              if(cXAvoidance < -550) cXAvoidance = -550;
              cXWander    = cXAvoidance;
            }
            carState[currentCar + 2] = cXWander;
            }
            // Player calculations
            if(playerIndex == cCar) {
              if(carState[currentCar + 2] < -4) {
                backgroundScroll -= 176;
              } else if(carState[currentCar + 2] > 4) {
                backgroundScroll += 176;
              }
            }
            }
         }
         else
         {
           carState[currentCar + 1]--;
           if(carState[currentCar + 1] < 0) carState[currentCar + 1] = 0;
         }

         carState[currentCar + 0] += carState[currentCar + 1];

         // tally finishing position
         if(((carState[currentCar + 0] / trackLength) + 1) > lapCount) {
           if(lapTimes[cCar]==0) {
            lapTimes[cCar] = (carState[currentCar + 3] / 10);
            finishOrder[cCar] = finishCount;
            finishCount++;
           }
         }
         if(carState[currentCar + 0] > playerState[0]) {
           place++;
         }
         carState[currentCar + 6] = -1; // not in any visible segment
         // Finds the first c where segmentOffsets[c] <= trackOffset minus the car's distance <
         // segmentOffsets[c+1]. If no c matches, the value stays -1.
         for(int cSegment=0;cSegment<=segmentCount;cSegment++) {
           if(playerIndex == -1) {
             headDist = trackOffset - (segmentOffsets[cSegment] + getDistanceAhead(cCar));
             tailDist = trackOffset - (segmentOffsets[cSegment + 1] + getDistanceAhead(cCar));
           } else {
             headDist = trackOffset - (segmentOffsets[cSegment] + getDistanceBehind(cCar));
             tailDist = trackOffset - (segmentOffsets[cSegment + 1] + getDistanceBehind(cCar));
           }
           if(headDist >= 0 && tailDist < 0) {
             carState[currentCar + 6] = cSegment;
             break;
           }
         }
       }
  }

  /**
   * Treats the player and each car as boxes 192 units wide and 192 long. On overlap it measures
   * penetration along the track and sideways, and resolves along the shallower axis. When the
   * positions are exactly equal, the track depth stays 9999, so the push is sideways.
   */
  private boolean resolveCollisions() {
    boolean hitDetected         = false;
    int     playerHalfWidth     = 3 * 32;
    int     playerHalfHeight    = 3 * 32;
    int     cornerLimit         = 740;

    int     wideOverlap         = playerState[2] - playerHalfWidth;
    int     wideEdge            = playerState[2] + playerHalfWidth;
    int     longOverlap         = playerState[0] + playerHalfHeight;
    int     longEdge            = playerState[0] - playerHalfHeight;

    // check against all cars
    for(int cCar=0;cCar<5;cCar++) {
      int xArena                = carState[(cCar * 8) + 2];
      int xCar                  = carState[(cCar * 8) + 0];
      int xWideOverlap          = xArena - playerHalfWidth;
      int xWidEdge              = xArena + playerHalfWidth;
      int xLongOverlap          = xCar   + playerHalfHeight;
      int xLongEdge             = xCar   - playerHalfHeight;

      // Bounding boxes overlap: collision with a car
      if((wideOverlap < xWidEdge) && (wideEdge > xWideOverlap) && longOverlap > xLongEdge && longEdge < xLongOverlap) {
        // Find the overlap depth on each axis and which side was hit
        int x0        = 1;
        int y0        = 1;
        int xArg        = 9999;
        int yArg        = 9999;
        if(longOverlap < xLongOverlap) xArg = longOverlap - xLongEdge;
        if(longEdge > xLongEdge)   { xArg = xLongOverlap - longEdge; x0 = 0; }
        if(wideEdge < xWidEdge)  yArg = wideEdge - xWideOverlap;
        if(wideOverlap > xWideOverlap) { yArg = xWidEdge - wideOverlap; y0 = 0; }

        // Resolve along the axis with the smaller overlap
        if(xArg < yArg) {
          int speed0   = playerState[1];
          int speed1   = carState[(cCar * 8) + 1];
          if(x0 != 0) {
            playerState[1]  = ((speed1 * 90) / 100);
            carState[(cCar * 8) + 1]  = (((speed0 * 110) / 100) + 3);
            if(carState[(cCar * 8) + 1] > 124) carState[(cCar * 8) + 1] = 124;
            playerState[0]  = longOverlap - playerHalfHeight - xArg;
          } else {
            carState[(cCar * 8) + 1]  = ((speed0 * 90) / 100);
            playerState[1]  = (((speed1 * 110) / 100) + 3);
            if(playerState[1] > 124) playerState[1] = 124;
            carState[(cCar * 8) + 0]  = xCar - xArg;
          }
        } else {
          // Pushes the car away from the player by the depth + 16. Any push past ±740 is clamped,
          // and the excess moves the player the other way. Example: a car pushed to 760 stops at
          // 740, and the player moves 20 left.
          if(y0 != 0) {
            carState[(cCar * 8) + 2] += yArg + 16;
            if(carState[(cCar * 8) + 2] > cornerLimit) {
              int xDiff = carState[(cCar * 8) + 2] - cornerLimit;
              carState[(cCar * 8) + 2] = cornerLimit;
              playerState[2] -= xDiff;
            }
          } else {
            carState[(cCar * 8) + 2] -= yArg + 16;
           if(carState[(cCar * 8) + 2] < -cornerLimit) {
              int xDiff = carState[(cCar * 8) + 2] - (-cornerLimit);
              carState[(cCar * 8) + 2] = -cornerLimit;
              playerState[2] -= xDiff;
            }
          }
        }
      }
    }
    return hitDetected;
  }
}
