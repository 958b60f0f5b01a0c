/*
 * Draws a pseudo-3D road scene row by row into an offscreen image that renderFrame hands back each
 * frame. setupTrack chooses the track and palette. loadSprite is then called with successive
 * indices to load sprites and the two background layers: case 13 reads carImage from case 11, and
 * cases 14 to 22 read objectX, themeVariant and themeId, which setupTrack sets. drawRoad reads
 * track, racer and player state from GameHost.screen.data and paints the parallax background. It
 * then walks the rows from the horizon downwards using 16.16 fixed-point edge positions, and
 * finishes with the player car. The curve amount counted in one frame bends the rows of the next
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One Graphics on frameBuffer is kept for the object's whole life; drawCar narrows its clip and
 * drawRoad widens it again at the start of each frame.
 */
public class RoadRenderer {

    /**
     * halfWidth is viewWidth / 2 and is the road centre x at the horizon.
     */
    private int viewHeight, viewWidth, halfWidth;
    /**
     * horizonY is the screen row of the first road row; rows run from segmentStep to drawLimit -
     * 1, which is roadHeight rows in all.
     */
    private int horizonY, roadHeight, segmentStep, drawLimit;
    /**
     * xAccum is the road centre for the current row in 16.16 and grows by xStep each row;
     * scaleBase is halfWidth shifted left 13, from which laneScales are divided.
     */
    private int xAccum, xStep, scaleBase;
    /**
     * laneScales[i] is the per-row growth of laneOffsets[i] and doubles with each i;
     * laneOffsets[i] equals laneScales[i] * row, so widths grow linearly down the screen.
     * edgePoints holds eight x positions per row: 0/1 road edges, 2/3 outer side of the white edge
     * line, 4/5 outer side of the kerb band, 6/7 at four times laneOffsets[3] from centre.
     */
    private int[] edgePoints = new int[8], laneScales = new int[4], laneOffsets = new int[4];
    /**
     * curveLevel and curveDir are written at the end of drawRoad and read by the next frame's
     * rows, so a curve shows one frame after it is counted; curveDir is -1, 0 or 1.
     */
    int segmentType, curveLevel = 0, curveDir = 0, curveShift, curveStrength, curveDirection, scrollOffset = 0;
    private int[] bgWidths = new int[2];
    private Image[] bgImages = new Image[2];
    boolean isReady = false;
    int segmentValue, curveIndex;
    private int slopeOffset;
    /**
     * lineY is the screen row being drawn; lineYBottom lies row + segmentStep pixels above
     * horizonY and is the top end of the start posts and side blocks.
     */
    int lineY, lineYBottom;
    /**
     * Default palette; setupTrack overwrites every colour here except skyColor, whiteColor and
     * kerbColor.
     */
    int skyColor = 0xB9DDFF, grassColor = 0x8F8C46, roadLightColor = 0xb0b0b0, roadDarkColor = 0xa0a0a0,
            rumbleDarkColor = 0x909090, rumbleLightColor = 0x808080, stripeDarkColor = 0x707070, whiteColor = 0xffffff, kerbColor = 0xff2222;
    /**
     * shadeLevel is the current row's brightness out of 256 used by setFogColor; fogStep is its
     * per-row gain in 8.8 fixed point.
     */
    int shadeLevel, fogStep = 0;
    private SpriteLayer[] roadObjects = new SpriteLayer[9],
                           leftSprites = new SpriteLayer[5],
                           rightSprites = new SpriteLayer[5];
    private SpriteLayer racerSprite;
    private Image carImage, carMoveImage;
    private Image[] dirtImages = new Image[3];
    private int carWidth, carFrameHeight, maxLaneCount = 15;
    /**
     * X offsets of the movement overlay inside a car frame: entries 0 to 5 serve frames 0 to 5,
     * entries 6 to 11 serve frames 3 to 8.
     */
    private byte[] carOffsets = {
            44, 38, 32, 24, 16, 12, 78, 74, 66, 58, 52, 46
    };
    private Graphics graphics;
    /**
     * Flips every frame; gives the one-pixel judder of the car off the road.
     */
    private boolean toggleFlag = true;
    /**
     * Cycles 0, 1, 2 to pick the dirt image.
     */
    private byte dirtFrame = 0;
    String resourcePath;
    /**
     * Set once both background layers are loaded; later loadSprite calls then only reload the
     * theme-dependent resources.
     */
    public boolean backgroundLoaded = false;
    private Image frameBuffer;
    private int objectX, themeId, themeVariant;
    /**
     * True only while drawRoad runs inside renderFrame.
     */
    public static boolean drawing;

    /**
     * Example with width 176, height 208, horizon 100: halfWidth 88, roadHeight 108, drawLimit
     * 110, scaleBase 720896, laneScales[0] 6553, laneScales[3] 52428. At the last row, 109,
     * laneOffsets[3] is 52428 * 109, about 87 pixels.
     */
    RoadRenderer(int width, int height, int horizon) {
        viewHeight = height;
        viewWidth = width;
        halfWidth = viewWidth >> 1;
        frameBuffer = Image.createImage(viewWidth, viewHeight);
        graphics = frameBuffer.getGraphics();
        resourcePath = "/176/";
        horizonY = horizon;
        segmentStep = 2;
        roadHeight = viewHeight - horizonY;
        drawLimit = roadHeight + segmentStep;
        scaleBase = halfWidth << 13;
        for (int i = 0; i < 4; ++i) {
            // Shifting before the division keeps the low bits of the quotient that dividing first
            // would drop.
            laneScales[i] = scaleBase << i;
            laneScales[i] /= drawLimit;
        }
    }

    /**
     * Must run before drawRoad and before loadSprite's theme cases. Example: roadHeight 108 gives
     * fogStep 604, so shadeLevel is 80 near the horizon and first hits the 255 cap at row 75.
     */
    public void setupTrack() {
        fogStep = 0xff00 / roadHeight;
        objectX = viewWidth + halfWidth;
        // Given drawLimit, one past the highest row drawRoad asks segments for.
        GameHost.screen.data.selectTrack(roadHeight + segmentStep);
        GameHost.screen.data.reset();
        themeId = GameHost.screen.data.trackNumber;
        themeVariant = themeId;
        // Themes 3 to 5 share the roadside sprite set of theme 1, while theme 3 still gets its own
        // palette below and its own backgrounds through themeId.
        if (themeId > 2 && themeId < 6)
            themeVariant = 1;
        switch (themeId) {
            case 2:
                grassColor = 0xcc8a47;
                roadLightColor = 0xb0b0b0;
                roadDarkColor = 0xa0a0a0;
                rumbleDarkColor = 0x909090;
                rumbleLightColor = 0xb08050;
                stripeDarkColor = 0xa07040;
                break;

            case 3:
                grassColor = 0x6f6c26;
                roadLightColor = 0xb0b0b0;
                roadDarkColor = 0xa0a0a0;
                rumbleDarkColor = 0x909090;
                rumbleLightColor = 0x606060;
                stripeDarkColor = 0x505050;
                break;

            case 6:
                grassColor = 0xc9d9ea;
                roadLightColor = 0xb0b0b0;
                roadDarkColor = 0xa0a0a0;
                rumbleDarkColor = 0x909090;
                rumbleLightColor = 0x9a9aae;
                stripeDarkColor = 0x7C7C93;
                break;

            default:
                grassColor = 0x8f8c46;
                roadLightColor = 0xb0b0b0;
                roadDarkColor = 0xa0a0a0;
                rumbleDarkColor = 0x909090;
                rumbleLightColor = 0x808080;
                stripeDarkColor = 0x707070;
                break;
        }
    }

    /**
     * The same frameBuffer object comes back every call, so its contents are repainted by the next
     * call.
     */
    public Image renderFrame() {
        drawing = true;
        drawRoad();
        drawing = false;
        return frameBuffer;
    }

    /**
     * Rows are painted from the horizon downwards, so nearer rows and their sprites cover farther
     * ones; the player car is drawn last on top.
     */
    private void drawRoad() {
        // The clip left by drawCar from the previous frame would otherwise confine the whole frame
        // to the car.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // The player's x lies state 2 divided by 16 away from the centre.
        int playerX = halfWidth + (GameHost.screen.data.getState((byte)2) >> 4);
        // With no player index, the player's own state 2 sets the lean; otherwise the offset of
        // the car at playerIndex is used.
        if (GameHost.screen.data.playerIndex == -1) {
            slopeOffset = (-GameHost.screen.data.getState((byte)2)) >> 2;
        } else {
            slopeOffset = (-GameHost.screen.data.getOffset(GameHost.screen.data.playerIndex)) >> 2;
        }
        // Horizontal positions are kept in 16.16 fixed point
        xStep = (slopeOffset << 16) / drawLimit;
        // xAccum starts at the first row's value. Example: slopeOffset 22 with drawLimit 110 gives
        // xStep 13107 (0.2 pixel), so the centre moves from halfWidth at the horizon to about
        // halfWidth + 22 at the bottom row.
        xAccum = (halfWidth << 16) + xStep * segmentStep;
        for (int i1 = 0; i1 < 4; ++i1) {
            // Matches laneScales * row for the first row, segmentStep.
            laneOffsets[i1] = laneScales[i1] * segmentStep;
        }
        toggleFlag = !toggleFlag;
        // The far layer moves at backgroundScroll / 64 and the near one at / 32, giving parallax.
        // Java's % keeps the dividend's sign, so negative results are moved into 0 to width - 1.
        scrollOffset = GameHost.screen.data.backgroundScroll >> 2;
        int bgOffset = (scrollOffset >> 4) % bgWidths[0];
        if (bgOffset < 0)
        {
            bgOffset += bgWidths[0];
        }
        // Anchoring one copy by its left edge and one by its right edge at bgOffset tiles the
        // layer from bgOffset - width to bgOffset + width, which covers x from 0 to the image
        // width.
        graphics.drawImage(bgImages[0], bgOffset, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(bgImages[0], bgOffset, 0, Graphics.RIGHT | Graphics.TOP);
        int bgOffset2 = (scrollOffset >> 3) % bgWidths[1];
        if (bgOffset2 < 0) {
            bgOffset2 += bgWidths[1];
        }
        // The near layer sits with its bottom on the horizon.
        graphics.drawImage(bgImages[1], bgOffset2, horizonY, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(bgImages[1], bgOffset2, horizonY, Graphics.RIGHT | Graphics.BOTTOM);
        // Without shading the ground is filled once; with shading every row draws its own grass
        // line so distance can darken it.
        if (!GameHost.shadingEnabled) {
            setFogColor(grassColor);
            graphics.fillRect(0, horizonY, viewWidth, roadHeight);
        }
        // -1 makes the first row count as a new segment and keeps it from being read as the start
        // line.
        int prevSegment = -1;
        segmentValue = -1;
        int curveCount = 0;
        int nextDir = 0;
        int nextShift = 0;
        for (int row = segmentStep; row < drawLimit; row++) {
            // Positions start in 16.16 and turn into pixels once the curve shift is added below.
            edgePoints[0] = xAccum - laneOffsets[3] * 3;
            edgePoints[1] = xAccum + laneOffsets[3] * 3;
            edgePoints[2] = edgePoints[0] - laneOffsets[0];
            edgePoints[3] = edgePoints[1] + laneOffsets[0];
            edgePoints[4] = edgePoints[2] - laneOffsets[2];
            edgePoints[5] = edgePoints[3] + laneOffsets[2];
            edgePoints[6] = xAccum - (laneOffsets[3] << 2);
            edgePoints[7] = xAccum + (laneOffsets[3] << 2);
            lineY = horizonY + row - segmentStep;
            lineYBottom = horizonY - row - segmentStep;
            if (GameHost.screen.data.playerIndex == -1) {
                segmentValue = GameHost.screen.data.getSegment(row);
            } else {
                segmentValue = GameHost.screen.data.getSegmentFor(row, GameHost.screen.data.playerIndex);
            }
            // Objects are placed only on segments whose value is a multiple of objectSpacing.
            int segMod = segmentValue % GameHost.objectSpacing;
            boolean newSegment = prevSegment != segmentValue;
            // Bit 7 marks a curve, bit 6 its direction and bits 4 to 5 its strength; the low
            // nibble, kept below, is the roadside type. The value 192 is treated as a flat area
            // with curve strength 0.
            segmentType = GameHost.screen.data.getTrackValue(segmentValue);
            boolean flat = (segmentType == 192);
            boolean curveFlag = ((segmentType & 0x80) >> 7 == 1);
            curveStrength = (segmentType & 0x30) >> 4;
            curveDirection = (segmentType & 0x40) >> 6;
            // A curve counts only on its first row and only with a strength above 0; nextShift
            // still takes a strength of 0.
            if (newSegment && curveFlag) {
                nextShift = curveStrength;
                if (nextShift > 0) {
                    nextDir = curveDirection;
                    ++curveCount;
                }
            }
            segmentType &= 0xf;
            // Rows nearer the horizon get larger curveTable indices. Example: curveLevel 12 gives
            // row 2 index 10, row 11 index 1, and rows 12 and below index 0.
            curveIndex = (curveLevel - row) < 0 ? 0 : (curveLevel - row);
            curveShift = GameHost.screen.data.curveTable[curveIndex] * curveDir;
            for (int pointIdx = 0; pointIdx < edgePoints.length; ++pointIdx) {
                edgePoints[pointIdx] = curveShift + (edgePoints[pointIdx] >> 16);
            }
            // Example with fogStep 604: row 2 gives 80 + 4 = 84.
            shadeLevel = 80 + ((row * fogStep) >> 8);
            if (shadeLevel > 255) {
                shadeLevel = 255;
            }
            if (GameHost.shadingEnabled) {
                setFogColor(grassColor);
                graphics.drawLine(0, lineY, viewWidth, lineY);
            }
            // Alternating road shades by segment parity make the stripes that move as segments
            // pass.
            if ((segmentValue & 1) == 0) {
                setFogColor(roadLightColor);
            } else {
                setFogColor(roadDarkColor);
            }
            // First row of segment 0 after a different segment: posts run from lineY up to
            // lineYBottom at both road edges, using edges not yet clamped to the screen.
            if (segmentValue == 0 && prevSegment != -1 && prevSegment != segmentValue) {
                setFogColor(whiteColor);
                if(edgePoints[1] > 0)
                    graphics.drawLine(edgePoints[0], lineY, edgePoints[0], lineYBottom);
                if(edgePoints[0] < viewWidth)
                    graphics.drawLine(edgePoints[1], lineY, edgePoints[1], lineYBottom);
                roadObjects[8].draw(graphics, row, edgePoints[0], lineYBottom);
                roadObjects[8].draw(graphics, row, curveShift + (xAccum >> 16), lineYBottom);
            }
            // Type 8 paints a band above the horizon and side blocks, then picks the colour of
            // this row's road surface, replacing the parity colour set above.
            if (segmentType == 8) {
                if ((segmentValue & 1) == 0) {
                    setFogColor(stripeDarkColor);
                } else {
                    setFogColor(rumbleLightColor);
                }
                // Band of height row ending at lineYBottom.
                graphics.fillRect(0, lineYBottom - row, viewWidth, row);
                if (edgePoints[6] - (laneOffsets[3] >> 16) > 0) {
                    // Height row * 2 from lineYBottom ends exactly at lineY.
                    graphics.fillRect(0, lineYBottom, edgePoints[6] - (laneOffsets[3] >> 16), (row << 1));
                }
                if (edgePoints[7] + (laneOffsets[3] >> 16) < viewWidth) {
                    graphics.fillRect((edgePoints[7] + (laneOffsets[3] >> 16)), lineYBottom,
                            viewWidth - edgePoints[7] + (laneOffsets[3] >> 16), (row << 1));
                }
                if ((segmentValue & 1) == 0) {
                    setFogColor(rumbleDarkColor);
                } else {
                    setFogColor(roadDarkColor);
                }
            }
            // Clamping comes after the posts and blocks that need true edges and before the
            // surface line.
            if (edgePoints[0] < 0) {
                edgePoints[0] = 0;
            }
            if (edgePoints[1] > viewWidth) {
                edgePoints[1] = viewWidth;
            }
            if (edgePoints[0] < edgePoints[1]) {
                graphics.drawLine(edgePoints[0], lineY, edgePoints[1], lineY);
            }
            setFogColor(whiteColor);
            // The left white edge line is drawn on every row where it is visible, flat and segment
            // 0 included; the right one only in the branch below.
            if (edgePoints[0] > 0) {
                graphics.drawLine(edgePoints[2], lineY, edgePoints[0], lineY);
            }
            // Even segments get a centre dash laneOffsets[0] wide.
            if (!flat && segmentValue != 0) {
                if ((segmentValue & 1) == 0) {
                    graphics.drawLine(curveShift + (xAccum + (laneOffsets[0] >> 1) >> 16), lineY,
                            curveShift + (xAccum - (laneOffsets[0] >> 1) >> 16), lineY);
                }
                if (edgePoints[1] < viewWidth) {
                    graphics.drawLine(edgePoints[1], lineY, edgePoints[3], lineY);
                }
            }
            // Kerbs alternate white and red by segment parity on the inner side of a curve: the
            // left band for direction 0, the right band otherwise.
            if (!flat && curveFlag && segmentType != 8) {
                if ((segmentValue & 1) == 0) {
                    setFogColor(whiteColor);
                } else {
                    setFogColor(kerbColor);
                }
                // Taken from the strength before any lowering below.
                int sideIdx = segmentValue % curveStrength;
                if (curveDirection == 0) {
                    graphics.drawLine(edgePoints[4], lineY, edgePoints[2], lineY);
                    // Strength 3 puts leftSprites[0] at the far edge on the other side and lowers
                    // strength to 2, so the following lookup uses index 2; the field keeps the
                    // lowered value for the rest of the row.
                    if (newSegment && segMod == 0) {
                        if (curveStrength == 3) {
                            leftSprites[0].draw(graphics, row, edgePoints[7], lineY);
                            --curveStrength;
                        }
                        if (sideIdx == 0 && segMod == 0) {
                            // Placed four times laneOffsets[3] + laneOffsets[2] right of centre.
                            leftSprites[curveStrength].draw(graphics, row, curveShift
                                    + (xAccum + (laneOffsets[3] << 2) + (laneOffsets[2] << 2) >> 16), lineY);
                        }
                    }
                } else {
                    graphics.drawLine(edgePoints[5], lineY, edgePoints[3], lineY);
                    if (newSegment && segMod == 0) {
                        if (curveStrength == 3) {
                            leftSprites[0].draw(graphics, row, edgePoints[6], lineY);
                            --curveStrength;
                        }
                        if (sideIdx == 0) {
                            rightSprites[curveStrength].draw(graphics, row, curveShift
                                    + (xAccum - (laneOffsets[3] << 2) - (laneOffsets[2] << 2) >> 16), lineY);
                        }
                    }
                }
            }
            // Flat area: the right side of the row is filled up to the screen edge.
            if (flat) {
                setFogColor(roadLightColor);
                graphics.drawLine(edgePoints[1], lineY, viewWidth, lineY);
                if ((segmentValue & 1) == 0) {
                    setFogColor(roadDarkColor);
                }
                // Odd segments keep roadLightColor, since the colour changes only on even ones.
                graphics.fillRect(edgePoints[7], lineYBottom, viewWidth - edgePoints[7], (row << 1));
                setFogColor(whiteColor);
                // Values 1 mod 4 get marks right of centre and 3 mod 4 left; 0 and 2 mod 4 get
                // none. The segment's first row draws a line from laneOffsets[2] to 2 *
                // laneOffsets[3] off centre, and every row draws two ticks laneOffsets[0] wide at
                // those ends.
                if ((segmentValue & 3) == 1) {
                    if (newSegment) {
                        graphics.drawLine(
                                curveShift + (xAccum + laneOffsets[2] >> 16),
                                lineY,
                                curveShift + (xAccum + laneOffsets[3] + laneOffsets[3] >> 16),
                                lineY);
                    }
                    graphics.drawLine(
                            curveShift + (xAccum + laneOffsets[2] >> 16),
                            lineY,
                            curveShift + (xAccum + laneOffsets[2] + laneOffsets[0] >> 16),
                            lineY);
                    graphics.drawLine(
                            curveShift + (xAccum + laneOffsets[3] + laneOffsets[3] >> 16),
                            lineY,
                            curveShift + (xAccum + laneOffsets[3] + laneOffsets[3] - laneOffsets[0] >> 16),
                            lineY);
                } else if ((segmentValue & 3) == 3) {
                    if (newSegment) {
                        graphics.drawLine(
                                curveShift + (xAccum - laneOffsets[2] >> 16),
                                lineY,
                                curveShift + (xAccum - laneOffsets[3] - laneOffsets[3] >> 16),
                                lineY);
                    }
                    graphics.drawLine(
                            curveShift + (xAccum - laneOffsets[2] >> 16),
                            lineY,
                            curveShift + (xAccum - laneOffsets[2] - laneOffsets[0] >> 16),
                            lineY);
                    graphics.drawLine(
                            curveShift + (xAccum - laneOffsets[3] - laneOffsets[3] >> 16),
                            lineY,
                            curveShift + (xAccum - laneOffsets[3] - laneOffsets[3] + laneOffsets[0] >> 16),
                            lineY);
                }
            }
            // Roadside objects for types with bits 2 and 3 clear: bit 0 places them left, bit 1
            // right, at widening spacings; curves skip the two inner steps.
            if (newSegment && segMod == 0) {
                if (!flat && (segmentType & 12) == 0) {
                    // Sprite indices cycle. Example: segmentValue 5 starts laneBase at 1, so the
                    // steps use left/right pairs 2/3, 0/1, 2/3, 0/1.
                    int laneBase = segmentValue & 3;
                    int laneSpacing = laneOffsets[2] * 4;
                    int step = (curveStrength > 0) ? 2 : 0;
                    for (; step < 4; ++step) {
                        ++laneBase;
                        int spriteIdx;
                        spriteIdx = laneBase & 3;
                        // Step 0 sits at five times laneOffsets[3] from centre; each further step
                        // adds four times laneOffsets[2].
                        int spacing = laneSpacing * step;
                        if ((segmentType & 1) == 1) {
                            roadObjects[spriteIdx].draw(graphics, row, curveShift
                                    + ((xAccum - laneOffsets[3] * 5 - spacing) >> 16), lineY);
                        }
                        ++spriteIdx;
                        laneBase = spriteIdx & 3;
                        if ((segmentType & 2) == 2) {
                            roadObjects[laneBase].draw(graphics, row, curveShift
                                    + ((xAccum + laneOffsets[3] * 5 + spacing) >> 16), lineY);
                        }
                    }
                }
                // A single object: the low two bits pick it and bit 3 picks the left side; sides 2
                // and 3 use roadObjects 6 and 7 at the outer edges.
                if (newSegment && (segmentType & 4) == 4) {
                    int side = segmentType & 3;
                    boolean draw = true;
                    if (side == 0) {
                        // Object 0 is shown only at difficulty 0.
                        if (GameHost.screen.data.difficulty > 0) {
                            draw = false;
                        }
                    }
                    if ((segmentType & 8) == 8) {
                        if (side < 2) {
                            if (draw) {
                                leftSprites[3 + side].draw(graphics, row, edgePoints[4], lineY);
                            }
                        } else {
                            roadObjects[4 + side].draw(graphics, row, edgePoints[6], lineY);
                        }
                    } else {
                        if (side < 2) {
                            if (draw) {
                                rightSprites[3 + side].draw(graphics, row, edgePoints[5], lineY);
                            }
                        } else {
                            roadObjects[4 + side].draw(graphics, row, edgePoints[7], lineY);
                        }
                    }
                }
            }
            // A racer is drawn on the row equal to its value 6, with its offset scaled by row /
            // 256 so it narrows toward the horizon.
            if (!GameHost.screen.data.qualifying) {
                for (int car = 0; car < 5; ++car) {
                    if (GameHost.screen.data.getCarValue(car, 6) == row) {
                        racerSprite.setFrame(car);
                        racerSprite.draw(graphics, row, curveShift + (GameHost.screen.data.getOffset(car) * row >> 8) + (xAccum >> 16), lineY);
                    }
                }
            }
            for (int lane = 0; lane < 4; ++lane) {
                // Keeps laneOffsets equal to laneScales * row for the next row.
                laneOffsets[lane] += laneScales[lane];
            }
            prevSegment = segmentValue;
            xAccum += xStep;
        }
        // edgePoints[0] and [1] now hold the clamped edges of the last, nearest row.
        boolean drawDirt = false;
        if (GameHost.screen.data.playerIndex == -1) {
            int topY = viewHeight;
            if (GameHost.screen.state == 17) {
                // Uses the previous frame's curveLevel, since it is updated only below.
                GameHost.screen.data.applySteer((curveLevel * curveDir * GameHost.screen.data.getState((byte)1)) >> 7);
                // The car counts as off the road when its centre ± halfCar crosses those edges.
                // Example: carWidth 60 gives halfCar 10, so at playerX 88 the edges must stay
                // within 78 to 98.
                int halfCar = (carWidth >> 1) - 20;
                if ((playerX - halfCar) < edgePoints[0] || (playerX + halfCar) > edgePoints[1]) {
                    GameHost.screen.data.braking = true;
                } else {
                    GameHost.screen.data.braking = false;
                }
                // The car's bottom sits 4 pixels below the screen, where the clip cuts it off.
                topY = viewHeight + 4;
                if (GameHost.screen.data.getState((byte)1) > 0) {
                    if (GameHost.screen.data.braking) {
                        // The car judders by a pixel every other frame while moving off the road.
                        if (toggleFlag) {
                            --topY;
                        }
                        drawDirt = true;
                        ++dirtFrame;
                        dirtFrame %= 3;
                        GameHost.playEffect(7);
                    }
                    if (GameHost.screen.data.getState((byte)3) == 0) {
                        drawDirt = true;
                        ++dirtFrame;
                        dirtFrame %= 3;
                    }
                }
            }
            // Frame is state 5 minus (256 + state 2) / 512, clamped to 0..8 in drawCar.
            drawCar(GameHost.screen.data.getState((byte)5) - ((256 + GameHost.screen.data.getState((byte)2)) >> 9), playerX, topY);
            if (drawDirt) {
                graphics.drawImage(dirtImages[dirtFrame], playerX, topY - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        // Example: three curve segments with a last strength of 2 give curveLevel 12. The cap of
        // 88 bounds curveIndex for the next frame.
        curveLevel = curveCount << nextShift;
        curveDir = nextDir;
        if (curveLevel != 0) {
            curveDir = curveDir == 0 ? -1 : 1;
        } else {
            curveDir = 0;
        }
        if (curveLevel > 88) {
            curveLevel = 88;
        }
    }

    /**
     * The car sheet holds nine frames stacked vertically. With frame height h, the sheet's bottom
     * is placed at yPos + frame * h, so the clipped window shows sheet rows (8 - frame) * h to (9
     * - frame) * h. Example: h 30 and frame 2 show rows 180 to 210, so frame 0 is the bottom
     * strip.
     */
    private void drawCar(int frame, int x, int yPos) {
        if (frame > 8) {
            frame = 8;
        }
        if (frame < 0) {
            frame = 0;
        }
        // The clip limits drawing to one frame; it stays set until drawRoad resets it.
        graphics.setClip(x - (carWidth >> 1), yPos - carFrameHeight, carWidth, carFrameHeight);
        graphics.drawImage(carImage, x, yPos + frame * carFrameHeight, Graphics.HCENTER | Graphics.BOTTOM);
        // The overlay shows only on even segments, so it flickers as segments pass; frames 3 to 5
        // draw both copies.
        if (segmentValue % 2 == 0) {
            if (frame > 2) {
                graphics.drawImage(carMoveImage, x - (carWidth >> 1) + carOffsets[3 + frame], yPos - carFrameHeight + 16, Graphics.LEFT | Graphics.TOP);
            }
            if (frame < 6) {
                graphics.drawImage(carMoveImage, x - (carWidth >> 1) + carOffsets[frame], yPos - carFrameHeight + 16, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Each channel is scaled by shadeLevel / 256. Example: 0xb0 (176) at shadeLevel 128 becomes
     * 88.
     */
    private void setFogColor(int color) {
        graphics.setColor(color);
        if (GameHost.shadingEnabled) {
            int red = graphics.getRedComponent();
            int green = graphics.getGreenComponent();
            int blue = graphics.getBlueComponent();
            red = (red * shadeLevel) >> 8;
            green = (green * shadeLevel) >> 8;
            blue = (blue * shadeLevel) >> 8;
            graphics.setColor(red, green, blue);
        }

    }

    /**
     * Loads one resource per call so loading can be spread over several calls. Once
     * backgroundLoaded is set, indices 0 to 5 map to 17 to 22, reloading only the theme's objects
     * and backgrounds.
     */
    public void loadSprite(int index) {
        if (backgroundLoaded) {
            index += 17;
        }
        try {
            switch (index) {
                case 0:
                    leftSprites[0] = new SpriteLayer(resourcePath + "lobj0.png", segmentStep, roadHeight, 0);
                    leftSprites[0].centeredX = true;
                    break;

                case 1:
                    rightSprites[0] = new SpriteLayer(resourcePath + "robj0.png", segmentStep, roadHeight, 0);
                    rightSprites[0].centeredX = true;
                    break;

                case 2:
                    leftSprites[1] = new SpriteLayer(resourcePath + "lobj1.png", segmentStep, roadHeight, 0);
                    leftSprites[1].centeredX = true;
                    break;

                case 3:
                    rightSprites[1] = new SpriteLayer(resourcePath + "robj1.png", segmentStep, roadHeight, 0);
                    rightSprites[1].centeredX = true;
                    break;

                case 4:
                    leftSprites[2] = new SpriteLayer(resourcePath + "lobj2.png", segmentStep, roadHeight, 0);
                    leftSprites[2].centeredX = true;
                    break;

                case 5:
                    rightSprites[2] = new SpriteLayer(resourcePath + "robj2.png", segmentStep, roadHeight, 0);
                    rightSprites[2].centeredX = true;
                    break;

                case 6:
                    leftSprites[3] = new SpriteLayer(resourcePath + "lobj3.png", segmentStep, roadHeight, 0);
                    leftSprites[3].centeredX = true;
                    break;

                case 7:
                    rightSprites[3] = new SpriteLayer(resourcePath + "robj3.png", segmentStep, roadHeight, 0);
                    rightSprites[3].centeredX = true;
                    break;

                case 8:
                    leftSprites[4] = new SpriteLayer(resourcePath + "lobj4.png", segmentStep, roadHeight, 0);
                    leftSprites[4].centeredX = true;
                    break;

                case 9:
                    rightSprites[4] = new SpriteLayer(resourcePath + "robj4.png", segmentStep, roadHeight, 0);
                    rightSprites[4].centeredX = true;
                    break;

                case 10:
                    racerSprite = new SpriteLayer(resourcePath + "racer.png", segmentStep, roadHeight, 8 + halfWidth);
                    racerSprite.centeredX = true;
                    // The racer's per-car frames are loaded from files prefixed "r" beside
                    // racer.png.
                    racerSprite.loadFrames(resourcePath + "r", 5, 18, 0);
                    break;

                case 11:
                    carImage = Image.createImage(resourcePath + "car0.png");
                    break;

                case 12:
                    for (int i1 = 0; i1 < 3; ++i1) {
                        dirtImages[i1] = Image.createImage(resourcePath + "dirt_" + (i1 + 1) + ".png");
                    }
                    break;

                case 13:
                    carMoveImage = Image.createImage(resourcePath + "car_move.png");
                    // Needs carImage from case 11 already loaded; the frame height is one ninth of
                    // the sheet.
                    carWidth = carImage.getWidth();
                    carFrameHeight = carImage.getHeight() / 9;
                    break;

                case 14:
                    roadObjects[6] = new SpriteLayer(resourcePath + "o06.png", segmentStep, roadHeight, objectX);
                    roadObjects[6].anchorRight = true;
                    break;

                case 15:
                    roadObjects[7] = new SpriteLayer(resourcePath + "o07.png", segmentStep, roadHeight, objectX);
                    break;

                case 16:
                    roadObjects[8] = new SpriteLayer(resourcePath + "o08.png", segmentStep, roadHeight, objectX);
                    break;

                case 17:
                    // The name joins themeVariant and the slot digit, so themeVariant 1 gives
                    // /176/o10.png.
                    roadObjects[0] = new SpriteLayer(resourcePath + "o" + themeVariant + 0 + ".png",
                            segmentStep, roadHeight, objectX >> 1);
                    roadObjects[0].centeredX = true;
                    break;

                case 18:
                    roadObjects[1] = new SpriteLayer(resourcePath + "o" + themeVariant + 1 + ".png",
                            segmentStep, roadHeight, objectX >> 1);
                    roadObjects[1].centeredX = true;
                    break;

                case 19:
                    roadObjects[2] = new SpriteLayer(resourcePath + "o" + themeVariant + 2 + ".png",
                            segmentStep, roadHeight, objectX >> 1);
                    roadObjects[2].centeredX = true;
                    break;

                case 20:
                    roadObjects[3] = new SpriteLayer(resourcePath + "o" + themeVariant + 3 + ".png",
                            segmentStep, roadHeight, objectX >> 1);
                    roadObjects[3].centeredX = true;
                    break;

                case 21:
                    // Example: themeId 4 gives bg40.png here and bg41.png in the next case.
                    bgImages[0] = Image.createImage(resourcePath + "bg" + themeId + 0 + ".png");
                    bgWidths[0] = bgImages[0].getWidth();
                    break;

                case 22:
                    bgImages[1] = Image.createImage(resourcePath + "bg" + themeId + 1 + ".png");
                    bgWidths[1] = bgImages[1].getWidth();
                    // Set last, so the offset above applies only after both layers exist.
                    backgroundLoaded = true;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            // A failed load is only printed and the method returns normally; the slot keeps its
            // previous value.
            System.out.println("Error (RacerRoad // Constructor) : " + ex);
        }
    }

}
