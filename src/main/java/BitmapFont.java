/*
 * Renders game text with two bitmap fonts, each held as a PNG sprite sheet plus a metrics table,
 * and keeps the game's text lines pre-encoded as glyph indices. The constructor loads the sheets
 * and a device-specific text resource, splits the text at carriage returns and encodes each line
 * with encodeText. setFontType then picks the line height and width table that the string and line
 * methods use. drawString and measureText look up each character of any String, while
 * drawEncodedLine, measureLine and decodeLine work on the stored lines by number. drawEncodedLine
 * with line -1 instead draws an on-screen letter keyboard whose cursor lives in cursorColumn and
 * cursorRow.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    private byte                fontType;

    /**
     * Raw bytes of the text resource, needed only while the constructor splits them into lines.
     */
    private byte[]              textData    = null;
    /**
     * One byte per character holding its index in the character set, or -1 for anything outside
     * it. Lines are filled from index 1 upward, so slot 0 stays null, and drawEncodedLine uses
     * numbers of 0 or below for other drawing.
     */
    private byte[][]            lines       = null;
    private int                 lineCount   = 0;

    /**
     * Pixel width found by the last aligned drawString or drawEncodedLine. drawString resets it to
     * 0 first, so it stays 0 when no flag is given or when the text is wrapped.
     */
    private int                 lastWidth   = 0;
    private Image               spareImage  = null;
    private int                 spaceWidth; // 8
    private int                 lineHeight;
    private int                 charCount;
    /**
     * Added before every glyph, so neighbouring glyphs sit one pixel closer than their metric
     * widths. measureText and measureLine add it too, so measured and drawn widths agree.
     */
    private int                 letterSpacing = -1;
    /**
     * Keyboard cursor cell; callers may move it past either edge, and it is wrapped back into
     * range only when the keyboard is drawn.
     */
    public int                  cursorColumn, cursorRow;
    /**
     * Advance width of each glyph in the current font, copied from the third byte of every metrics
     * triple.
     */
    private int[]               charWidths;
    /**
     * Number of lines produced by the last wrapText call, counting the final unbroken line.
     */
    private int                 wrapLineCount;

    /**
     * Keyboard layout: pixel margin on each side, cells per row, and the half-open range of
     * character-set indices shown as keys.
     */
    public int          menuMargin = 8;
    public int          menuCellSize = 10;
    public int          menuStart = 10;
    public int          menuEnd = 36;

    private Image       font1Image;
    /**
     * Three signed bytes per glyph, in character-set order: the glyph's x and y in font1.png, then
     * its width. x values above 127 wrap to negative in a byte and are restored wherever they are
     * read.
     */
    private static final byte[] font1Metrics    = { -126, 32, 9, 52, 32, 7, 59, 32, 9, 68, 32, 9, 77, 32, 9, 86,
            32, 9, 95, 32, 9, 104, 32, 8, 112, 32, 9, 121, 32, 9, 0, 16, 10, 10, 16, 11, 21, 16,
            11, 32, 16, 11, 43, 16, 10, 53, 16, 10, 63, 16, 11, 74, 16, 11, 85, 16, 6, 91, 16,
            9, 100, 16, 11, 111, 16, 9, 120, 16, 13, -123, 16, 11, -112, 16, 11, -101, 16,
            11, -90, 16, 12, -78, 16, 11, -67, 16, 10, -57, 16, 9, -48, 16, 11, -37, 16, 10,
            -27, 16, 13, -14, 16, 11, 0, 32, 10, 10, 32, 10, 20, 32, 10, 30, 32, 11, 41, 32, 11,
            0, 0, 8, 8, 0, 9, 17, 0, 9, 26, 0, 10, 36, 0, 9, 45, 0, 7, 52, 0, 10, 62, 0, 9, 71,
            0, 6, 77, 0, 9, 86, 0, 9, 95, 0, 6, 101, 0, 13, 114, 0, 9, 123, 0, 9, -124, 0, 10,
            -114, 0, 9, -105, 0, 7, -98, 0, 8, -90, 0, 7, -83, 0, 9, -74, 0, 9, -65, 0, 12, -53,
            0, 10, -43, 0, 10, -33, 0, 9, -24, 0, 9, -15, 0, 9, -75, 32, 9, -117, 32, 5, -112,
            32, 6, -106, 32, 8, -98, 32, 5, -114, 32, 13, -14, 32, 13, -5, 0, 4, -92, 32, 8, -84,
            32, 8, -65, 32, 10, -54, 32, 9, -44, 32, 8, -112, 48, 4, -85, 48, 8, -76, 48, 5, -70,
            48, 5, -92, 48, 7, -98, 48, 5, -107, 48, 8, 21, 48, 8, 0, 48, 10, 30, 48, 8, 48, 48,
            8, 57, 48, 11, 69, 48, 9, 78, 48, 10, 99, 48, 9, 89, 48, 9, -125, 48, 6, 125, 48, 6,
            119, 48, 6, -118, 48, 5, -64, 48, 11, -52, 48, 9, -42, 48, 9, -12, 48, 9, -22, 48, 9,
            -32, 48, 9, 11, 48, 10, 39, 48, 8, 109, 48, 9, -36, 32, 10, -26, 32, 11 };

    private Image       font2Image;
    /**
     * Same triple layout as font1Metrics, for font2.png.
     */
    private static final byte[] font2Metrics = {
        106,26,9,
        31,26,7,
        38,26,9,
        47,26,8,
        55,26,9,
        64,26,8,
        72,26,9,
        81,26,8,
        89,26,9,
        98,26,8,
        0,13,11,
        11,13,8,
        19,13,10,
        29,13,10,
        39,13,8,
        47,13,9,
        56,13,10,
        66,13,11,
        77,13,5,
        82,13,7,
        89,13,10,
        99,13,7,
        106,13,11,
        117,13,10,
        127,13,11,
        -118,13,9,
        -109,13,12,
        -97,13,9,
        -88,13,8,
        -80,13,8,
        -72,13,9,
        -63,13,9,
        -54,13,11,
        -43,13,10,
        -33,13,9,
        -24,13,10,
        0,26,11,
        11,26,11,
        22,26,9,
        0,0,9,
        9,0,9,
        18,0,8,
        26,0,9,
        35,0,9,
        44,0,7,
        51,0,9,
        60,0,8,
        68,0,5,
        73,0,7,
        80,0,9,
        89,0,6,
        95,0,11,
        106,0,9,
        115,0,9,
        124,0,9,
        -123,0,10,
        -113,0,7,
        -106,0,7,
        -99,0,6,
        -93,0,9,
        -84,0,8,
        -76,0,12,
        -64,0,8,
        -56,0,9,
        -47,0,8,
        -39,0,8,
        -31,0,9,
        -22,0,8,
        115,26,4,
        119,26,6,
        125,26,7,
        -124,26,5,
        -118,26,13,
        -118,26,13,
        -104,26,4,
        -99,26,9,
        0,0,0,
        0,0,0,
        0,0,0,
        0,0,0,
        119,39,4,
        -107,39,8,
        -119,39,5,
        -113,39,5,
        -127,39,7,
        124,39,5,
        111,39,7,
        104,39,7,
        81,39,11,
        63,39,9,
        54,39,9,
        44,39,10,
        35,39,8,
        27,39,8,
        18,39,9,
        0,39,9,
        -98,39,5,
        -92,39,5,
        -86,39,5,
        -80,39,5,
        -74,39,11,
        -52,39,9,
        -62,39,9,
        -42,39,9,
        -33,39,9,
        -24,39,9,
        93,39,11,
        72,39,9,
        9,39,9,
        -90,26,11,
        -78,26,11};

    /**
     * Grey level of the flashing keyboard cursor frame; it moves by flashStep on every keyboard
     * draw.
     */
    private int         flashPhase  = 0;
    
    private int         flashStep   = 64;
    
    public BitmapFont() throws Exception {
        // Both sprite sheets and the text resources are read from this resource folder.
        String base = "/176/";
        
        // First load images
        try { 
            // Errors from loading the images are swallowed, so the text still loads and the font
            // object is still built.
            font1Image = Image.createImage(base + "font1.png");
            font2Image = Image.createImage(base + "font2.png");
        }
        catch(Exception ex) {}
        
        // Load text, depending on the platform
        
        if (GameHost.deviceModel == 1) {
            textData = GameHost.screen.data.readResource(base + "text_3650");
        } else if (GameHost.deviceModel == 2) {
            textData = GameHost.screen.data.readResource(base + "text_SX1");
        } else {
            textData = GameHost.screen.data.readResource(base + "text");
        }
        int textLength = textData.length;

        // The metrics and character count must be set before encodeText runs below, because it
        // searches only the first charCount characters.
        setFontType((byte) 1);

        int lineStart = 0;
        int lineLength;

        // First pass only counts carriage returns so the lines array can be sized.
        for (int i = 0; i < textLength; i++) {

            if (textData[i] == 13) {
                // The byte after each carriage return is skipped as part of the line break.
                i++;
                lineCount++;
            }
        }

        // One extra slot, because lines are stored starting at index 1.
        lines = new byte[(lineCount + 1)][];

        lineCount = 0;

        for (int i = 0; i < textLength; i++) {

            if (textData[i] == 13) {
                lineLength = i - lineStart;
                lineCount++;
                // Converts the bytes using the platform's default character encoding before
                // encoding them.
                lines[lineCount] = encodeText(new String(textData, lineStart, lineLength));
                i++;
                // The next line starts after the skipped byte that follows the carriage return.
                lineStart = i + 1;
            }
        }

        // The raw bytes are dropped once every line has been encoded.
        textData = null;
    }

    /**
     * Rebuilds charWidths from the metrics table of the current font type; spaceWidth is 8 for
     * both fonts.
     */
    public void setupCharWidths( boolean trueType ) {
        switch (fontType) {
        case 1:
            charWidths = new int[ charCount ];
            spaceWidth = 8;
            for( int i = 0; i < charCount; i++ )
                charWidths[ i ] = font1Metrics[ i * 3 + 2 ];
            break;
        case 2:
            charWidths = new int[ charCount ];
            for( int i = 0; i < charCount; i++ )
                charWidths[ i ] = font2Metrics[ i * 3 + 2 ];
            spaceWidth = 8;
            break;
        }
    }

    public void setFontType(byte type) {

        // Work is done only when the type changes. fontType starts at 0, so the constructor's
        // first call always sets everything up.
        if (fontType != type) {
            fontType = type;

            switch (fontType) {
            case 1:
                lineHeight = 16;
                // Both fonts cover the same character set, so charCount is the same for either
                // type.
                charCount = ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).length();
                break;

            case 2:
                lineHeight = 13;
                charCount = ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).length();
                break;
            }
            setupCharWidths( true );
        }
    }

    /**
     * Encodes a String into glyph indices by a linear search of the character set for each
     * character.
     */
    private byte[] encodeText(String s) {

        int stringLength = s.length();
        byte[] encoded = new byte[stringLength];

        for (int i = 0; i < stringLength; i++) {

            int n = -1;
            char c = s.charAt(i);

            do {
                // The search ends with n equal to the index of the match, or to charCount when
                // there is none.
                n++;
            } while ((n < charCount) && (c != ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).charAt(n)) );

            if (n < charCount) {
                // The index is stored in a byte, so the character set must stay under 128 entries
                // to keep every index positive and distinct from -1.
                encoded[i] = (byte) n;
            } else {

                // Spaces are not in the set, so they become -1 without a log line; any other
                // unknown character is printed.
                if (c != ' ') {
                    System.out.println("Char " + c + " code " + (int) c + " : " + s);
                }
                encoded[i] = (byte) -1;
            }
        }
        return encoded;
    }

    // Text writing
    public void drawString(Graphics g, String text, int x, int y, int lineWidth, int flag) {

        // Draws a String one glyph at a time, with '\n' starting a new line at the original x, and
        // optionally wraps or aligns it first.
        lastWidth = 0;

        // With a nonzero lineWidth the text is wrapped and the alignment flag is ignored, so
        // wrapped text is always drawn left-aligned from x.
        if (lineWidth != 0) {
            text = wrapText(text, lineWidth);
        } else {
            if (flag != 0) {
                lastWidth = measureText(text);

                // Flags are tested as bits: HCENTER shifts x left by half the measured width, and
                // RIGHT shifts it by the full width.
                if ((flag & Graphics.HCENTER) == Graphics.HCENTER) {
                    x -= lastWidth >> 1;
                }

                if ((flag & Graphics.RIGHT) == Graphics.RIGHT) {
                    x -= lastWidth;
                }
            }
        }

        int lineLength = text.length();
        int xOffset = 0;
        int startX = x;

        for (int i = 0; i < lineLength; i++) {

            int n = -1;

            if (text.charAt(i) != '\n') {
                char c = text.charAt(i);

                do {
                    n++;
                } while ((n < charCount) && (c != ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).charAt(n)));

                if (n < charCount) {

                    // letterSpacing is added before each glyph, matching measureText.
                    x += letterSpacing;

                    switch (fontType) {
                    case 1:
                        xOffset = font1Metrics[n * 3];
                        // Restores a wrapped sheet x: a stored -126 gives (-126 & 127) + 128 =
                        // 130.
                        if( xOffset < 0 )
                            xOffset = ( font1Metrics[n * 3] & 127 ) + 128;
                        
                        // Glyphs are drawn only when their left edge falls between -8 and 175, but
                        // x still advances for every glyph, so later glyphs keep their place.
                        if( x >= -8 && x < 176 ) {
                            // The clip is set to the glyph's cell, and the whole sheet is drawn
                            // shifted so that only this glyph shows at x, y. The clip is left set
                            // afterwards, so a caller drawing next must set its own clip.
                            g.setClip(x, y, font1Metrics[n * 3 + 2], lineHeight);
                            g.drawImage(font1Image, x - xOffset,
                                y - font1Metrics[n * 3 + 1], Graphics.TOP | Graphics.LEFT);
                        }
                        x += font1Metrics[n * 3 + 2];
                        break;
                        
                    case 2:
                        xOffset = font2Metrics[n * 3];
                        if( xOffset < 0 )
                            xOffset = ( font2Metrics[n * 3] & 127 ) + 128;

                        if( x >= -8 && x < 176 ) {
                            g.setClip(x, y, font2Metrics[n * 3 + 2], lineHeight);
                            g.drawImage(font2Image, x - xOffset,
                                y - font2Metrics[n * 3 + 1], Graphics.TOP | Graphics.LEFT);
                        }
                        x += font2Metrics[n * 3 + 2];
                        break;
                    }
                } else {
                    // An unknown character, including a space, advances half of spaceWidth (4
                    // pixels), or 6 pixels if spaceWidth is not positive.
                    System.out.println("Undefined char used from font. Char " + c + " code " + (int) c);
                    if (spaceWidth > 0) {
                        x += spaceWidth >> 1;
                    } else {
                        x += 6;
                    }
                }
            } else {
                // A newline moves down one line height and returns to the starting x.
                y += lineHeight;
                x = startX;
                n++;
            }
        }
    }

    public char getCursorChar() {

        // Maps the cursor cell to a character of the set, offset by menuStart. For example, column
        // 2 and row 1 give index 12, position 22, the character 'M'.
        int pos = menuStart + getCursorIndex();
        
        return ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).charAt(pos);
    }
    
    public int getCursorIndex() {
        // Cells are numbered row by row with menuCellSize cells per row; column 3, row 2 gives 23.
        return cursorColumn + cursorRow * menuCellSize;
    }
    
    public int getLastWidth() {
        return lastWidth;
    }

    public void drawEncodedLine(Graphics g, int line, int x, int y, int color, int flag) {
        
        // Positive numbers draw a stored line, -1 draws the keyboard, and 0 or any other number
        // draws nothing.
        if (line > 0) {
            if (flag != 0) {
                // lastWidth is updated only when a flag is given; otherwise it keeps its value
                // from the previous call.
                lastWidth = measureLine(line);

                if ((flag & Graphics.HCENTER) == Graphics.HCENTER) {
                    x -= lastWidth >> 1;
                }
                if ((flag & Graphics.RIGHT) == Graphics.RIGHT) {
                    x -= lastWidth;
                }
            }
            int len = lines[line].length;
            int xOffset = 0;
            
            for (int j = 0; j < len; j++) {

                byte charIndex = lines[line][j];

                if (charIndex != -1) {
                    x += letterSpacing;

                    switch (fontType) {

                    case 1:
                        xOffset = font1Metrics[charIndex * 3];
                        if( xOffset < 0 )
                            xOffset = ( font1Metrics[charIndex * 3] & 127 ) + 128;

                        // Only the left edge is checked here; the right edge is handled by the
                        // break after the advance.
                        if( x >= -8 ) {
                            g.setClip(x, y, font1Metrics[charIndex * 3 + 2], lineHeight);
                            g.drawImage(font1Image, x - xOffset, y - font1Metrics[charIndex * 3 + 1],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        x += font1Metrics[charIndex * 3 + 2];
                        break;

                    case 2:
                        xOffset = font2Metrics[charIndex * 3];
                        if( xOffset < 0 )
                            xOffset = ( font2Metrics[charIndex * 3] & 127 ) + 128;
                        
                        if( x >= -8 ) {
                            g.setClip(x, y, font2Metrics[charIndex * 3 + 2], lineHeight);
                            g.drawImage(font2Image, x - xOffset, y - font2Metrics[charIndex * 3 + 1],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        x += font2Metrics[charIndex * 3 + 2];
                        break;

                    default:
                        break;
                    }
                } else if (spaceWidth > 0) {
                    // Stored -1 entries, which include spaces, advance half of spaceWidth.
                    x += spaceWidth >> 1;
                } else {
                    x += 6;
                }
    
                // Drawing stops once x passes 176, so the rest of a long line is never drawn.
                if( x > 176 )
                    break;
            }
            
        } else { 
            switch( line ) {
            case -1:
                // On-screen keyboard with a flashing cursor
                
                int menuItemWidth = ( 176 - ( menuMargin << 1 ) ) / menuCellSize;
                // With the default fields, each cell is (176 - 16) / 10 = 16 pixels wide, and
                // xBase = 8 + 8 = 16 is the centre of the first cell.
                int charStart = menuStart;
                int xBase = menuMargin + ( menuItemWidth >> 1 );
                
                // Keyboard characters

                for( int yIndex = 0; yIndex < 3; yIndex++ ) {
                    for( int xIndex = 0; xIndex < menuCellSize; xIndex++ ) {
                        // Only menuEnd - menuStart keys are drawn, 26 with the defaults. They fill
                        // rows 0 and 1 and the first six cells of row 2.
                        if( ( charStart ) < menuEnd ) {
                
                            int cWidth    = font1Metrics[ ( charStart ) * 3 + 2 ];
                            int xOffset   = font1Metrics[ ( charStart ) * 3 ];
                            
                            if( xOffset < 0 )
                                xOffset = ( font1Metrics[ ( charStart ) * 3 ] & 127 ) + 128;
        
                            // The glyph is centred in its cell by subtracting half its width from
                            // the cell centre.
                            int cellX     = xBase + xIndex * menuItemWidth - ( cWidth >> 1 );
                            int cellY     = y     + yIndex * lineHeight;
                            g.setClip(cellX, cellY, cWidth, lineHeight);
                            g.drawImage(font1Image, cellX - xOffset, cellY - font1Metrics[ ( charStart ) * 3 + 1 ],
                                Graphics.TOP | Graphics.LEFT);
    
                            charStart++;
                        }
                    }
                }
                
                // Function characters
                
                // Write 4 button images
                
                // Set up the values for custom indexing
                int ix = 0;
                // These are font1 glyph indices, drawn into columns 6 to 9 of row 2, straight
                // after the 26 letter keys.
                int indices[] = { 76, 78, 79, 77 };
                
                // Despite its name, yIndex is the column here; every one of these glyphs sits on
                // row 2.
                for( int yIndex = 6; yIndex < menuCellSize; yIndex++ ) {
                    
                    int cWidth    = font1Metrics[ ( indices[ ix ] ) * 3 + 2 ];
                    int xOffset   = font1Metrics[ ( indices[ ix ] ) * 3 ];
                    
                    if( xOffset < 0 )
                        xOffset = ( font1Metrics[ ( indices[ ix ] ) * 3 ] & 127 ) + 128;
                    
                    int cellX     = xBase + yIndex * menuItemWidth - ( cWidth >> 1 );
                    int cellY     = y     + 2 * lineHeight;
                    g.setClip(cellX, cellY, cWidth, lineHeight);
                    g.drawImage(font1Image, cellX - xOffset, cellY - font1Metrics[ ( indices[ ix ] ) * 3 + 1 ],
                        Graphics.TOP | Graphics.LEFT);
                    ix++;
                }

                // Wraps the column into range: -1 becomes 9, and 10 becomes 0.
                if( cursorColumn < 0 )
                    cursorColumn += menuCellSize;
                cursorColumn = cursorColumn % menuCellSize;
                
                // Both branches wrap the row into 0 to 2; a row of -1 becomes 2.
                if( cursorColumn < 7 ) {
                    if( cursorRow < 0 )
                        cursorRow += 3;
                    cursorRow = cursorRow % 3;
                }
                else {
                    if( cursorRow < 0 )
                        cursorRow += 3;
                    cursorRow = cursorRow % 3;
                }
                
                // The full-screen clip is restored so that the cursor frame is not cut by the last
                // glyph's clip.
                g.setClip( 0, 0, 176, 208 );
                
                // Starting from 0 with step 64, the phase runs 64, 128, 192; at 192 the step flips
                // to -64, and it runs back down to 0, where the step flips again.
                flashPhase += flashStep;
                
                if( flashPhase >= 256 - flashStep || flashPhase <= 0 )
                    flashStep *= -1;
                
                // The same value goes into the red, green and blue bytes, so the frame is grey; a
                // phase of 128 gives 0x808080.
                int col = flashPhase;
                col += flashPhase << 8;
                col += flashPhase << 16;
                
                g.setColor( col );
                // Two nested rectangles, one pixel apart, draw a two-pixel frame around the cursor
                // cell.
                g.drawRect(      xBase - menuMargin + cursorColumn * menuItemWidth, y - 2 + cursorRow * lineHeight,
                                menuItemWidth, lineHeight );
                g.drawRect( 1 +  xBase - menuMargin + cursorColumn * menuItemWidth, y - 1 + cursorRow * lineHeight,
                                menuItemWidth - 2, lineHeight - 2 );
                break;
            default:
                break;
            }
        }
    }

    /**
     * Measures a String with the same per-glyph advances drawString uses. Unknown characters,
     * spaces included, add half of spaceWidth without letterSpacing, and newlines are not treated
     * specially.
     */
    private int measureText(String text) {

        int len = text.length();
        int x = 0;

        for (int i = 0; i < len; i++) {

            int n = -1;
            char c = text.charAt(i);

            do {
                n++;
            } while ((n < charCount) && (c != ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).charAt(n)));

            if (n < charCount) {
                switch (fontType) {
                case 1:
                case 2:
                    x += letterSpacing + charWidths[ n ];
                    break;
                }
            } else {
                x += spaceWidth >> 1;
            }
        }
        return x;
    }

    /**
     * Encoded-line counterpart of measureText, read from the stored indices; for a font type other
     * than 1 or 2, glyphs add nothing.
     */
    public int measureLine(int line) {

        int len = lines[line].length;
        int x = 0;

        for (int i = 0; i < len; i++) {

            byte charIndex = lines[line][i];

            if (charIndex != -1) {
                switch (fontType) {
                case 1:
                case 2:
                    x += letterSpacing + charWidths[ charIndex ];
                    break;
                }
            } else {
                x += spaceWidth >> 1;
            }
        }
        return x;
    }

    /**
     * Breaks text into lines no wider than lineWidth, joined with '\n', and counts them in
     * wrapLineCount.
     */
    public String wrapText(String text, int lineWidth) {

        String wrappedText = "";
        int wrappedX = 0;

        wrapLineCount = 1;

        while (measureText(text) > lineWidth) {

            int space = 0;
            int x = 0;

            // Grows the prefix one character at a time until its measured width reaches lineWidth;
            // x keeps that prefix length.
            do {
                space++;
                x = space;
            } while (measureText(text.substring(0, space)) < lineWidth);

            // Steps back from the prefix end to the nearest space or newline.
            do {
                space--;
            } while ((space != 0) && (text.charAt(space) != ' ') && (text.charAt(space) != '\n'));

            // When no break character is found before the start, the line is cut mid-word at the
            // length found by the growing loop.
            wrappedX = space != 0 ? space : x;

            wrappedText += text.substring(0, wrappedX) + '\n';
            wrapLineCount++;
            // trim removes the break space from the start of the remaining text before it is
            // measured again.
            text = text.substring(wrappedX).trim();
        }

        wrappedText += text;
        return wrappedText;
    }

    /**
     * Rebuilds a stored line as a String, turning -1 entries into spaces and every other index
     * into its character from the set.
     */
    public String decodeLine(int index) {
        
        int len = lines[ index ].length;
        String str = "";
        
        for( int i = 0; i < len; i++ ) {
            byte charIndex = lines[ index ][ i ];
            if( charIndex == -1 )
                str = str + " ";
            else
                str = str + ( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,={}|_'-()/;\u00bf\u00aa\u00c1\u00e0\u00e3\u00c7\u00e7\u00c9\u00e9\u00ea\u00ec\u00ed\u00ee\u00ba\u00d3\u00f3\u00f5\u00f9\u00fa\u00fb\u00c0\u00e1\u00e8\u00c3\u00d5" ).charAt( charIndex );
        }
        System.out.println( "string " + str );
        return str;
    }
}
