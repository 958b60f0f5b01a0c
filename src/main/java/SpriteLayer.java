/*
 * Scales a 4444-format sprite to a size and fade driven by a single distance value and draws it
 * with Nokia DirectGraphics. The constructor loads the base image into sourcePixels, and
 * loadFrames may add frame images that setFrame stamps over a region of that base. Each draw
 * derives alpha and a target width, then updateScale rebuilds scaledPixels from sourcePixels only
 * when the clipped size changes, applying anchoring, screen clipping, mirroring and fading.
 * drawPixels then blits the result with its bottom edge at drawY.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteLayer
{

    private int[] clipBuffer;
    /**
     * Base image in 4444 ARGB, row-major with stride sourceWidth; frames are written into it in
     * place.
     */
    private short sourcePixels[];
    private short scaledPixels[];
    private int frameData[][];
    private short frames[][];
    private int boundWidth;
    private int boundHeight;
    /**
     * drawX and drawY hold the left and bottom screen edges after anchoring and clipping; drawY
     * starts as the bottom edge before adjustment.
     */
    private int drawX;
    private int drawY;
    private int destWidth;
    private int destHeight;
    private int sourceWidth;
    private int sourceHeight;
    private int boundLeft;
    private int boundTop;
    private int offsetX;
    private int offsetY;
    private int frameWidth;
    private int frameHeight;
    /**
     * 16.16 fixed-point width per unit of distance.
     */
    private int scaleFactor;
    private int padding;
    private int frameIndex;
    private int fadeStep;
    private int alpha;
    public boolean centeredX;
    public boolean centeredY;
    public boolean mirrored;
    public boolean anchorRight;
    public int hotspotIndex;
    public boolean multiFrame;

    public void setFrame(int index)
    {
        if(index != frameIndex)
        {
            frameIndex = index;
            // a new frame is scaled again at the next draw
            destWidth = 0;
            // frameWidth comes from the last frame loaded, and it is used here for every frame.
            int count = frames[index].length;
            for(int k = 0; k < count; k++)
            {
                // Maps frame pixel k into the base; with frameWidth 10, offset (5,3) and
                // sourceWidth 40, k=12 gives column 7, row 4, index 167.
                int target = k % frameWidth + offsetX + (k / frameWidth + offsetY) * sourceWidth;
                short pixel = frames[index][k];
                // Compares only the colour bits, so key pixels leave the base visible whether or
                // not markOpaque set their alpha.
                if((pixel & 0xfff) != 3855)
                    sourcePixels[target] = pixel;
            }

        }
    }

    public void loadFrames(String prefix, int count, int x, int y)
        throws Exception
    {
        offsetX = x;
        offsetY = y;
        multiFrame = true;
        frameData = new int[count][];
        frames = new short[count][];
        for(int frame = 0; frame < count; frame++)
        {
            Image image = Image.createImage(prefix + frame + ".png");
            frameWidth = image.getWidth();
            frameHeight = image.getHeight();
            // The fill reads back as the key colour wherever the PNG is transparent.
            Image buffer = DirectUtils.createImage(frameWidth, frameHeight, 0xff00ff);
            Graphics graphics = buffer.getGraphics();
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.drawImage(image, 0, 0, 20);
            frames[frame] = new short[frameWidth * frameHeight];
            directgraphics.getPixels(frames[frame], 0, frameWidth, 0, 0, frameWidth, frameHeight, 4444);
            if(GameHost.renderMode == 2)
                markOpaque(frames[frame]);
            graphics = null;
            directgraphics = null;
        }

        System.gc();
    }

    public void draw(Graphics g, int distance, int x, int y)
    {
        // Alpha runs from 128 up to 255; fadeStep is scaled so that alpha reaches 255 around
        // distance equal to range.
        alpha = 128 + (distance * fadeStep >> 8);
        if(alpha > 255)
            alpha = 255;
        drawX = x;
        drawY = y;
        // With baseWidth 80 and range+offset 128, scaleFactor is 40960 and distance 64 gives width
        // 40.
        updateScale(distance * scaleFactor >> 16);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        if(scaledPixels != null)
            directgraphics.drawPixels(scaledPixels, true, 0, destWidth, drawX, drawY - destHeight, destWidth, destHeight, 0, 4444);
        directgraphics = null;
    }

    public void loadImage(String path)
        throws Exception
    {
        Image image = Image.createImage(path);
        sourceWidth = image.getWidth();
        sourceHeight = image.getHeight();
        Image buffer = DirectUtils.createImage(sourceWidth, sourceHeight, 0xff00ff);
        Graphics graphics = buffer.getGraphics();
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.drawImage(image, 0, 0, 20);
        sourcePixels = new short[sourceWidth * sourceHeight];
        directgraphics.getPixels(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight, 4444);
        if(GameHost.renderMode == 2)
            markOpaque(sourcePixels);
        graphics = null;
        buffer = null;
        image = null;
        directgraphics = null;
        System.gc();
    }

    private void updateScale(int width)
    {
        if(width > 0)
        {
            int oldWidth = destWidth;
            int oldHeight = destHeight;
            // 8.8 fixed-point source pixels per output pixel; a source 40 wide scaled to 20 gives
            // 512 (2.0), so a height of 60 becomes 30.
            int step = (sourceWidth << 8) / width;
            destWidth = width;
            destHeight = (sourceHeight << 8) / step;
            if(centeredX)
                drawX -= destWidth >> 1;
            else
            if(anchorRight)
                drawX -= destWidth;
            // drawY is the bottom edge, so adding half the height centres the sprite on the given
            // y.
            if(centeredY)
                drawY += destHeight >> 1;
            // Bounds are taken before clipping, with a one-pixel margin on each side.
            if(hotspotIndex != -1)
            {
                boundLeft = drawX - 1;
                boundTop = drawY - destHeight - 1;
                boundWidth = destWidth + 2;
                boundHeight = destHeight + 2;
            }
            int srcX = 0;
            int srcY = 0;
            // srcX counts skipped output columns; it is multiplied by step later to find the
            // source column.
            if(drawX < 0)
            {
                destWidth += drawX;
                srcX = mirrored ? 0 : Math.abs(drawX);
                drawX = 0;
            }
            // 176 is the right clip edge used for unmirrored sprites.
            if(!mirrored && drawX + destWidth > 176)
                destWidth = 176 - drawX;
            int top = drawY - destHeight;
            if(top < 0)
            {
                destHeight += top;
                srcY = Math.abs(top);
                // Putting the bottom at the new height places the clipped top at row 0.
                drawY = destHeight;
            }
            // Mirrored rows start at the last column and walk backwards.
            if(mirrored)
                srcX += destWidth - 1;
            // The comparison is against the previous clipped size, so an unchanged size reuses the
            // old pixels even if alpha changed; setFrame forces a rebuild by zeroing destWidth.
            if(destWidth > 0 && destHeight > 0 && (destWidth != oldWidth || destHeight != oldHeight))
            {
                scaledPixels = new short[destWidth * destHeight];
                int rowPos = step * srcY;
                for(int row = 0; row < destHeight; row++)
                {
                    int dest = row * destWidth;
                    int rowOffset = (rowPos >> 8) * sourceWidth;
                    int colPos = step * srcX;
                    // The negated step is used only for the column walk; it is restored before
                    // rowPos advances.
                    if(mirrored)
                        step *= -1;
                    for(int col = 0; col < destWidth; col++)
                    {
                        int srcIndex = rowOffset + (colPos >> 8);
                        short pixel = sourcePixels[srcIndex];
                        // Key pixels and pixels with zero alpha become fully transparent; every
                        // other pixel is made opaque.
                        if((pixel & 0xfff) == 3855 || (pixel & 0xf000) == 0)
                            scaledPixels[dest] = 0;
                        else
                            scaledPixels[dest] = (short)(applyFade(pixel) | 0xf000);
                        colPos += step;
                        dest++;
                    }

                    if(mirrored)
                        step *= -1;
                    rowPos += step;
                }

            }
        }
        // Also clears the buffers when clipping leaves nothing to draw, so draw skips drawPixels.
        if(width <= 0 || destWidth <= 0 || destHeight <= 0)
        {
            scaledPixels = null;
            clipBuffer = null;
        }
    }

    private int applyFade(short pixel)
    {
        if(GameHost.shadingEnabled)
        {
            short level = (short)(alpha >> 4);
            // Each colour nibble becomes nibble*level>>4 and the alpha nibble is dropped; red 15
            // at level 8 gives 7.
            pixel = (short)((((pixel & 0xf00) >> 8) * level & 0xf0) << 4 | (((pixel & 0xf0) >> 4) * level & 0xf0) + ((pixel & 0xf) * level >> 4));
        }
        return pixel;
    }

    private void markOpaque(short pixels[])
    {
        // 0x0f0f is the magenta key colour with zero alpha; everything else becomes opaque
        int key = 3855;
        int length = pixels.length;
        for(int k = 0; k < length; k++)
        {
            short pixel;
            if((pixel = pixels[k]) != key)
                pixels[k] = (short)(pixel | 0xf000);
        }

    }

    SpriteLayer(String path, int offset, int range, int baseWidth)
        throws Exception
    {
        // -1 ensures the first setFrame call always stamps its frame.
        frameIndex = -1;
        alpha = 255;
        centeredX = false;
        centeredY = false;
        mirrored = false;
        anchorRight = false;
        hotspotIndex = -1;
        multiFrame = false;
        drawY = 208;
        padding = offset;
        // 0xff00 divided by range lets draw scale alpha with a shift by 8.
        fadeStep = 0xff00 / range;
        int total = range + offset;
        loadImage(path);
        if(baseWidth == 0)
            baseWidth = sourceWidth << 1;
        scaleFactor = (baseWidth << 16) / total;
    }
}
