/*
 * Shows an animated GIF in an ImageView by parsing the bytes once and then rendering frames on a
 * background thread. setGifData runs GifDecoder.read, which records each frame's metadata and the
 * buffer position of its image data without decoding pixels. The animation thread then loops
 * advance, getFrame, post to the main thread and sleep for the frame delay until animating is
 * cleared. Animation needs both startAnimation and valid data, and whichever arrives second starts
 * the thread. The frame and cleanup work runs as Runnables on the main thread through mainHandler,
 * and it reads and clears the package-visible fields.
 */
package com.lantano.adsmobusi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

final class GifImageView extends ImageView implements Runnable {

    /**
     * Bound to the main looper so the posted runnables run on the UI thread and not on the
     * animation thread.
     */
    final private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once after each frame is decoded, while currentBitmap holds that frame.
     */
    final private Runnable frameUpdater = new FrameUpdater(this);
    /**
     * Posted from run instead of animating when recycled is set, so that bitmap and decoder
     * cleanup happens on the main thread.
     */
    final private Runnable recycler = new RecycleTask(this);

    /**
     * Holds the latest frame copy written by the animation thread; RecycleTask recycles it and
     * sets it to null.
     */
    Bitmap currentBitmap;
    boolean recycled;

    GifDecoder decoder;
    /**
     * Non-null once a thread has been started, which blocks canAnimate from starting a second one
     * until RecycleTask clears it.
     */
    Thread animationThread;

    /**
     * Checked between every step of the animation loop, so clearing it stops the thread within at
     * most one frame delay.
     */
    private boolean animating;

    GifImageView(Context context) {
        super(context);
    }

    /**
     * Any failure, whether a non-zero status or an exception thrown while parsing, leaves decoder
     * null, so canAnimate stays false. getGifWidth and getGifHeight need a successful call first.
     */
    final void setGifData(byte[] gifData) {
        decoder = new GifDecoder();
        try {
            // read returns 0 only on success: 1 marks a format, read or memory error and 2 marks a
            // null buffer.
            if (decoder.read(gifData) != 0) {
                throw new IllegalArgumentException("No GIF data");
            }
        } catch (Exception e) {
            decoder = null;
            return;
        }
        // The thread starts here only when startAnimation has already set animating; otherwise
        // startAnimation starts it later.
        if (canAnimate()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * The flag is set before canAnimate is checked so this call can pass it; with no decoder yet,
     * setGifData starts the thread when data arrives.
     */
    final void startAnimation() {
        animating = true;
        if (canAnimate()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animating = false;
    }

    /**
     * All three must hold: animation requested, data decoded, and no thread already started.
     */
    private boolean canAnimate() {
        return animating && decoder != null && animationThread == null;
    }

    final int getGifWidth() {
        return decoder.getWidth();
    }

    final int getGifHeight() {
        return decoder.getHeight();
    }

    @Override
    public final void run() {
        if (!recycled) {

            // Frame count is fixed after read, so it is read once; the do-while repeats the full
            // cycle forever while animating.
            int n = decoder.getFrameCount();

            do {
                for (int i = 0; i < n; i++) {
                    if (!animating) {
                        break;
                    }
                    // read leaves frameIndex at -1, so the first advance moves it to frame 0
                    // before anything is rendered.
                    decoder.advance();
                    try {
                        // An exception while decoding a frame skips posting that frame, but the
                        // delay below still applies, so timing is kept.
                        currentBitmap = decoder.getFrame();
                        if (animating) {
                            mainHandler.post(frameUpdater);
                        } else {
                            break;
                        }
                    }
                    catch(Exception ignored) {
                    }
                    if (animating) {
                        try {
                            // getDelay is in milliseconds and is never 0 for a valid frame, so the
                            // loop cannot spin without pausing.
                            Thread.sleep(decoder.getDelay());
                        } catch (Exception ignored) {}
                    } else {
                        break;
                    }
                }
            } while (animating);

        } else {
            mainHandler.post(recycler);
        }
    }


    /**
     * Parses GIF data held in rawData and renders frames on demand onto a full-canvas ARGB pixel
     * array that persists between frames so disposal methods can be applied. read must run first;
     * advance then getFrame then produce each frame in turn.
     */
    final class GifDecoder {

        /**
         * LZW codes are at most 12 bits wide, so the dictionary and the decode stack never need
         * more than 4096 entries.
         */
        private static final int MaxStackSize = 4096;

        /**
         * 0 means no error; 1 is a format, read or memory error; 2 is a null input buffer. Every
         * read helper sets it instead of throwing.
         */
        private int status;
        private int width;
        private int height;
        private boolean hasGlobalColorTable;
        private int[] globalColorTable;
        private int[] activeColorTable;
        private int backgroundIndex;
        private int backgroundColor;
        private int loopCount = 1;
        private boolean hasLocalColorTable;
        private int localColorTableSize;
        private Bitmap frameBitmap;
        private Bitmap backupBitmap;
        /**
         * Sized to the full canvas in readHeader and reused for every frame's decoded color
         * indices.
         */
        private byte[] pixelIndices;
        /**
         * Composed canvas in ARGB; each frame draws over it after the previous frame's disposal
         * has been applied.
         */
        private int[] mainPixels;
        /**
         * Scratch copy of the canvas taken just before a frame is drawn, moved into backupBitmap
         * for disposal method 3.
         */
        private int[] prevPixels;
        private ArrayList<GifFrame> frames;
        private int frameCount;
        private GifFrame currentFrame;
        /**
         * GIF data sub-blocks carry a one-byte length, so 255 bytes is the most one can hold.
         */
        private byte[] blockBuffer = new byte[256];
        private int blockSize = 0;
        private byte[] pixelStack;
        private byte[] suffixTable;
        private short[] prefixTable;
        /**
         * Wraps the caller's byte array; getFrame seeks it back to a frame's stored position each
         * time that frame is rendered.
         */
        private ByteBuffer rawData;
        private int globalColorTableSize;
        /**
         * -1 after read, meaning no frame has been selected yet.
         */
        private int frameIndex;


        /**
         * Wraps modulo the frame count, for example with 3 frames: -1, 0, 1, 2, 0.
         */
        final void advance() {
            if (frameCount > 0) {
                frameIndex = (frameIndex + 1) % frameCount;
            }
        }

        /**
         * Returns the current frame's delay in milliseconds; before the first advance it returns
         * 0. A stored delay of 0 is replaced by 100 ms so that frames with no delay still get a
         * pause.
         */
        final int getDelay() {
            int delay = 0;
            if (frameCount > 0 && frameIndex >= 0) {
                if (frameIndex < 0 || frameIndex >= frameCount) {
                    delay = 0;
                } else {
                    delay = frames.get(frameIndex).delay;
                    if (delay == 0) {
                        delay = 100;
                    }
                }
            }
            return delay;
        }

        final int getFrameCount() {
            return frameCount;
        }

        /**
         * Renders the frame at frameIndex and returns a new immutable bitmap, or null when there
         * is no frame, no canvas bitmap, or no color table.
         */
        final Bitmap getFrame() {
            Bitmap bitmap = null;
            if (frameCount > 0 && frameIndex >= 0 && frameBitmap != null) {

                int activeTransparentColor = 0;
                GifFrame frame = frames.get(frameIndex);
                // A local table overrides the global one. When the background index is also the
                // transparent index, the background is cleared to fully transparent 0.
                if (frame.localColorTable == null) {
                    activeColorTable = globalColorTable;
                } else {
                    activeColorTable = frame.localColorTable;
                    if (backgroundIndex == frame.transparentIndex) {
                        backgroundColor = 0;
                    }
                }
                // The transparent entry is zeroed only while this frame is drawn: pixels whose
                // color is 0 are skipped during composition, so they show the canvas underneath.
                // The entry is restored at the end.
                if (frame.hasTransparency) {
                    // Set transparent color if specified
                    activeTransparentColor = activeColorTable[frame.transparentIndex];
                    activeColorTable[frame.transparentIndex] = 0;
                }

                // A frame with no local table in a file with no global table cannot be colored, so
                // it is reported as an error and null is returned.
                if (activeColorTable == null) {
                    status = 1;
                } else {

                    // Render the current frame as a Bitmap
                    int previousIndex = frameIndex - 1;
                    GifFrame previousFrame;
                    if (previousIndex >= 0) {
                        previousFrame = frames.get(previousIndex);
                    } else {
                        previousFrame = null;
                    }
                    // apply the previous frame's disposal method
                    if (previousFrame != null && previousFrame.disposalMethod > 0) {
                        if (previousFrame.disposalMethod == 1 && frameBitmap != null) {
                            frameBitmap.getPixels(mainPixels, 0, width, 0, 0, width, height);
                        }
                        if (previousFrame.disposalMethod == 2) {
                            // The cleared area becomes the background color, or stays transparent
                            // when the current frame itself uses transparency.
                            int fillColor = 0;
                            if (!frame.hasTransparency) {
                                fillColor = backgroundColor;
                            }
                            for (int row = 0; row < previousFrame.frameHeight; row++) {
                                // For example, a 100-pixel canvas with frameTop 10 and row 2 gives
                                // rowStart 1200, so clearing starts at 1200 plus frameLeft.
                                int rowStart = width * (previousFrame.frameTop + row);
                                int pos = previousFrame.frameLeft + rowStart;
                                int rowEnd = pos + previousFrame.frameWidth;
                                while (pos < rowEnd) {
                                    mainPixels[pos] = fillColor;
                                    pos++;
                                }
                            }
                        }
                        if (previousFrame.disposalMethod == 3 && backupBitmap != null) {
                            backupBitmap.getPixels(mainPixels, 0, width, 0,0, width, height);
                        }
                    }

                    byte[] code = pixelIndices;
                    if (frame != null) {
                        // Seeks to the frame's LZW minimum code size byte, which readContents
                        // recorded, so frames can be decoded in any order.
                        rawData.position(frame.bufferPosition);
                    }
                    // Only the frame's own rectangle is decoded, for example 20 by 10 gives 200
                    // indices.
                    int npix = frame == null ? width * height : frame.frameWidth * frame.frameHeight;
                    if (code == null || code.length < npix) {
                        code = new byte[npix];
                    }
                    // The LZW tables are allocated on first use and then reused by every later
                    // frame.
                    if (prefixTable == null) {
                        prefixTable = new short[MaxStackSize];
                    }
                    if (suffixTable == null) {
                        suffixTable = new byte[MaxStackSize];
                    }
                    if (pixelStack == null) {
                        pixelStack = new byte[MaxStackSize + 1];
                    }
                    // LZW decoding of the image data
                    int initialCodeSize = readByte();
                    int clearCode = 1 << initialCodeSize;
                    int endOfInformationCode = clearCode + 1;
                    int availableCode = clearCode + 2;
                    int oldCode = -1;
                    int codeSize = initialCodeSize + 1;
                    int codeMask = (1 << codeSize) - 1;
                    // The root entries map each single-byte code to itself, and these are never
                    // overwritten because new entries start after the end code.
                    for (int entry = 0; entry < clearCode; entry++) {
                        prefixTable[entry] = 0;
                        suffixTable[entry] = (byte) entry;
                    }
                    // bits counts the unread bits buffered in codes, datum the bytes left in the
                    // current sub-block, bi the read index in blockBuffer, top the stack height,
                    // first the first byte of the last string, and count the pixels written.
                    int bits = 0;
                    int codes = 0;
                    int count = 0;
                    int bi = 0;
                    int top = 0;
                    int first = 0;
                    int datum = 0;
                    while (true) {
                        if (count >= npix) {
                            break;
                        } else {
                            // A new code is read only when the stack of pending output bytes is
                            // empty; each pass that reaches the bottom emits one pixel.
                            if (top == 0) {
                                // Bytes are added least-significant-bit first until a whole code
                                // is buffered; for example, a 9-bit code needs two bytes and
                                // leaves 7 bits for the next one.
                                if (bits < codeSize) {
                                    if (datum == 0) {
                                        // A zero-length terminator sub-block or a read failure
                                        // ends decoding early, and the missing pixels are
                                        // zero-filled afterwards.
                                        datum = readBlock();
                                        bi = 0;
                                        if (datum <= 0) {
                                            break;
                                        }
                                    }
                                    codes += (blockBuffer[bi] & 0xff) << bits;
                                    bits += 8;
                                    bi++;
                                    datum--;
                                    continue;
                                } else {
                                    int inCode = codes & codeMask;
                                    codes >>= codeSize;
                                    bits -= codeSize;
                                    // A code beyond the next free slot cannot be decoded, so it
                                    // ends the frame just as the end code does.
                                    if (inCode > availableCode || inCode == endOfInformationCode) {
                                        break;
                                    } else if (inCode == clearCode) {
                                        codeSize = initialCodeSize + 1;
                                        codeMask = (1 << codeSize) - 1;
                                        availableCode = clearCode + 2;
                                        oldCode = -1;
                                        continue;
                                    } else if (oldCode == -1) {
                                        pixelStack[top++] = suffixTable[inCode];
                                        oldCode = inCode;
                                        first = inCode;
                                        continue;
                                    } else {
                                        int curCode;
                                        // A code equal to the next free slot is not yet defined;
                                        // its string is the previous string followed by that
                                        // string's first byte.
                                        if (inCode == availableCode) {
                                            pixelStack[top++] = (byte) first;
                                            curCode = oldCode;
                                        } else {
                                            curCode = inCode;
                                        }
                                        // The prefix chain is walked back to a root, pushing
                                        // suffixes so that popping the stack emits them in forward
                                        // order.
                                        while (curCode > clearCode) {
                                            pixelStack[top++] = suffixTable[curCode];
                                            curCode = prefixTable[curCode];
                                        }
                                        first = suffixTable[curCode] & 0xff;
                                        // A full dictionary stops decoding of this frame; the
                                        // remaining pixels are zero-filled below.
                                        if (availableCode >= MaxStackSize) {
                                            break;
                                        }
                                        pixelStack[top++] = (byte) first;
                                        prefixTable[availableCode] = (short) oldCode;
                                        suffixTable[availableCode] = (byte) first;
                                        availableCode++;
                                        // The width grows when the next free code reaches a power
                                        // of two; for example, availableCode 512 with mask 511
                                        // gives width 10 and mask 1023.
                                        if ((availableCode & codeMask) == 0 && availableCode < MaxStackSize) {
                                            codeSize++;
                                            codeMask += availableCode;
                                        }
                                        oldCode = inCode;
                                    }
                                }
                            }
                            top--;
                            code[count++] = pixelStack[top];
                        }
                    }
                    // Pixels the data stream never reached are set to color index 0.
                    for (int p = count; p < npix; p++) {
                        code[p] = 0;
                    }
                    // copy the decoded indices into the pixel array, handling interlaced rows
                    int pass = 1;
                    int interlaceInc = 8;
                    int interlaceLine = 0;
                    int row = 0;
                    while (row < frame.frameHeight) {
                        int nextLine;
                        if (frame.interlaced) {
                            if (interlaceLine >= frame.frameHeight) {
                                switch (++pass) {
                                    case 2:
                                        interlaceLine = 4;
                                        break;
                                    case 3:
                                        interlaceLine = 2;
                                        interlaceInc = 4;
                                        break;
                                    case 4:
                                        interlaceLine = 1;
                                        interlaceInc = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            nextLine = interlaceLine + interlaceInc;
                        } else {
                            // Without interlacing, the destination row simply equals the source
                            // row.
                            nextLine = interlaceLine;
                            interlaceLine = row;
                        }
                        int line = interlaceLine + frame.frameTop;
                        // Rows and columns beyond the canvas are clipped, so a frame that
                        // overhangs the canvas never writes outside mainPixels.
                        if (line < height) {
                            int lineStart = line * width;
                            int dx = lineStart + frame.frameLeft;
                            int dlim = frame.frameWidth + dx;
                            if (width + lineStart < dlim) {
                                dlim = width + lineStart;
                            }
                            // Each source row starts frameWidth indices further into the decoded
                            // data.
                            int sx = frame.frameWidth * row;
                            while (dx < dlim) {
                                int ci = this.activeColorTable[pixelIndices[sx++] & 0xff];
                                // A color of 0, whether transparent or cleared, leaves the
                                // existing canvas pixel unchanged.
                                if (ci != 0) {
                                    mainPixels[dx] = ci;
                                }
                                dx++;
                            }
                        }
                        row++;
                        interlaceLine = nextLine;
                    }

                    // The canvas as it stood before this frame is saved into backupBitmap before
                    // frameBitmap is overwritten; reversing the order would make disposal 3
                    // restore the current frame.
                    frameBitmap.getPixels(prevPixels, 0, width, 0, 0, width, height);
                    backupBitmap.setPixels(prevPixels, 0, width, 0, 0, width, height);
                    frameBitmap.setPixels(mainPixels, 0, width, 0, 0, width, height);

                    // A copy is returned because frameBitmap is overwritten by the next frame
                    // while the caller may still be showing this one.
                    bitmap = frameBitmap.copy(frameBitmap.getConfig(), false);

                    if (frame.hasTransparency) {
                        activeColorTable[frame.transparentIndex] = activeTransparentColor;
                    }
                }
            }
            return bitmap;
        }

        /**
         * Resets all per-file state so a decoder can parse new data, then reads the header and the
         * blocks. A file with no complete frame is treated as a format error.
         */
        final int read(byte[] buffer) {
            status = 0;
            frameIndex = -1;
            frameCount = 0;
            frames = new ArrayList<>();
            globalColorTable = null;

            if (buffer != null) {
                rawData = ByteBuffer.wrap(buffer);
                rawData.rewind();
                // All multi-byte fields in GIF are little-endian, which getShort depends on.
                rawData.order(ByteOrder.LITTLE_ENDIAN);
                readHeader();
                if (!hasError()) {
                    readContents();
                    if (frameCount <= 0) {
                        status = 1;
                    }
                }
            } else {
                status = 2;
            }

            return status;
        }

        private boolean hasError() {
            return status != 0;
        }

        /**
         * At the end of the data it returns 0 and sets status to 1 instead of throwing, so callers
         * must check hasError.
         */
        private int readByte() {
            int curByte = 0;
            try {
                curByte = rawData.get() & 0xFF;
            } catch (Exception e) {
                status = 1;
            }
            return curByte;
        }

        /**
         * Reads one length-prefixed sub-block into blockBuffer and returns its length; 0 marks the
         * terminator. A short buffer leaves status set to 1.
         */
        private int readBlock() {
            blockSize = readByte();
            int n = 0;
            if (blockSize > 0) {
                try {
                    int count;
                    while (n < blockSize) {
                        count = blockSize - n;
                        rawData.get(blockBuffer, n, count);
                        n += count;
                    }
                } catch (Exception e) {
                    status = 1;
                }
            }
            return n;
        }

        /**
         * Reads 3 bytes per color into opaque ARGB; for example, red 255, green 0, blue 0 becomes
         * 0xFFFF0000. The table always has 256 entries, so any byte index stays in range, and
         * running out of data returns null with status 1.
         */
        private int[] readColorTable(int ncolors) {
            int nbytes = 3 * ncolors;
            int[] table = null;
            byte[] c = new byte[nbytes];
            try {
                rawData.get(c);
                table = new int[256];
                int i = 0;
                int j = 0;
                while (i < ncolors) {
                    int r = c[j++] & 0xFF;
                    int g = c[j++] & 0xFF;
                    int b = c[j++] & 0xFF;
                    table[i++] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            } catch (BufferUnderflowException e) {
                status = 1;
            }

            return table;
        }

        /**
         * Dispatches on each block introducer until the trailer or an error: extension blocks,
         * image descriptors, and anything else, which counts as an error.
         */
        private void readContents() {
            boolean done = false;
            while (!done && !hasError()) {
                int code = readByte();
                switch (code) {
                    case 0x3B:
                        done = true;
                        break;
                    case 0x21:
                        code = readByte();
                        switch (code) {
                            // The graphic control block sets up the next frame: disposal from bits
                            // 2 to 4, transparency from bit 0, and a delay in hundredths of a
                            // second converted to milliseconds, for example 5 gives 50 ms.
                            case 0xf9:
                                currentFrame = new GifFrame();
                                readByte();
                                int packed = readByte();
                                currentFrame.disposalMethod = (packed & 0x1c) >> 2;
                                // A disposal of 0 is stored as 1, so every frame with this block
                                // keeps the canvas by default.
                                if (currentFrame.disposalMethod == 0) {
                                    currentFrame.disposalMethod = 1;
                                }
                                currentFrame.hasTransparency = (packed & 1) != 0;
                                currentFrame.delay = rawData.getShort() * 10;
                                currentFrame.transparentIndex = readByte();
                                readByte();
                                break;
                            // Only an application block whose first 11 bytes match the loop
                            // identifier has its sub-blocks parsed; the rest are skipped.
                            case 0xff:
                                readBlock();
                                String app = "";
                                for (int i = 0; i < 11; i++) {
                                    app += (char) blockBuffer[i];
                                }
                                if (app.equalsIgnoreCase("NETSCAPE2.0")) {
                                    readLoopExtension();
                                } else {
                                    skipBlock();
                                }
                                break;
                            // Comment, plain-text and unknown extensions are skipped sub-block by
                            // sub-block.
                            case 0xfe:
                                skipBlock();
                                break;
                            case 0x01:
                                skipBlock();
                                break;
                            default:
                                skipBlock();
                        }
                        break;
                    case 0x2C:
                        // The frame set up by a preceding graphic control block is reused;
                        // otherwise it starts with no delay and disposal 0.
                        if (currentFrame == null) {
                            currentFrame = new GifFrame();
                        }
                        currentFrame.frameLeft = rawData.getShort();
                        currentFrame.frameTop = rawData.getShort();
                        currentFrame.frameWidth = rawData.getShort();
                        currentFrame.frameHeight = rawData.getShort();
                        // A frame must lie inside the logical screen, because the disposal and
                        // composition code indexes mainPixels with these values.
                        if (currentFrame.frameLeft < 0 || currentFrame.frameTop < 0
                                || currentFrame.frameWidth < 0 || currentFrame.frameHeight < 0
                                || currentFrame.frameLeft + currentFrame.frameWidth > width
                                || currentFrame.frameTop + currentFrame.frameHeight > height) {
                            status = 1;
                            break;
                        }
                        int packed = readByte();
                        hasLocalColorTable = (packed & 0x80) != 0; // local color table flag
                        // For example, low bits of 7 give a local table of 256 colors.
                        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
                        currentFrame.interlaced = (packed & 0x40) != 0;
                        if (hasLocalColorTable) {
                            currentFrame.localColorTable = readColorTable(localColorTableSize);
                        } else {
                            currentFrame.localColorTable = null;
                        }
                        // Only the position of the image data is kept; the minimum code size byte
                        // and all data sub-blocks are skipped, and decoding waits until getFrame.
                        currentFrame.bufferPosition = rawData.position();
                        readByte();
                        skipBlock();
                        // A frame is kept only if it parsed without error, and currentFrame is
                        // reset so the next graphic control block starts a new frame.
                        if (!hasError()) {
                            frameCount++;
                            frames.add(currentFrame);
                            currentFrame = null;
                        }
                        break;
                    default:
                        status = 1;
                }
            }
        }

        /**
         * Checks only that the 6-byte signature starts with GIF, then reads the logical screen
         * size, the global table flag and size, and the background index; the aspect byte is
         * skipped.
         */
        private void readHeader() {
            String id = "";
            for (int i = 0; i < 6; i++) {
                id += (char) readByte();
            }
            if (!id.startsWith("GIF")) {
                status = 1;
                return;
            }

            width = rawData.getShort();
            height = rawData.getShort();
            if (width <= 0 || height <= 0) {
                status = 1;
                return;
            }
            int packed = readByte();
            hasGlobalColorTable = (packed & 0x80) != 0;
            // This equals 2 to the power of the low bits plus one; for example, 7 gives 256.
            globalColorTableSize = 2 << (packed & 7);
            backgroundIndex = readByte();
            readByte();

            // The index, canvas and scratch buffers plus both bitmaps all match the canvas size
            // that getFrame writes into.
            try {
                pixelIndices = new byte[width * height];
                mainPixels = new int[width * height];
                prevPixels = new int[width * height];
                backupBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError it retries with half-length arrays and half-dimension
                // bitmaps while width and height stay unchanged; a second failure nulls everything
                // and sets status to 1.
                try {
                    pixelIndices = new byte[width * height /2];
                    mainPixels = new int[width * height /2];
                    prevPixels = new int[width * height /2];
                    backupBitmap = Bitmap.createBitmap(width/2, height/2, Bitmap.Config.RGB_565);
                    frameBitmap = Bitmap.createBitmap(width/2, height/2, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e2) {
                    pixelIndices = null;
                    mainPixels = null;
                    prevPixels = null;
                    backupBitmap = null;
                    frameBitmap = null;
                    status = 1;
                    return;
                }
            }

            // The background color is taken from the global table only; without one it stays 0.
            if (hasGlobalColorTable && !hasError()) {
                globalColorTable = readColorTable(globalColorTableSize);
                backgroundColor = globalColorTable[backgroundIndex];
            }
        }

        /**
         * A sub-block whose id byte is 1 holds a 16-bit little-endian loop count, for example
         * bytes 1, 10, 0 give 10; sub-blocks are read until the terminator.
         */
        private void readLoopExtension() {
            do {
                readBlock();
                if (blockBuffer[0] == 1) {
                    int b1 = blockBuffer[1] & 0xff;
                    int b2 = blockBuffer[2] & 0xff;
                    loopCount = (b2 << 8) | b1;
                }
            } while (blockSize > 0 && !hasError());
        }

        /**
         * Consumes sub-blocks until the zero-length terminator or an error.
         */
        private void skipBlock() {
            do {
                readBlock();
            } while (blockSize > 0 && !hasError());
        }

        final int getWidth() {
            return width;
        }

        final int getHeight() {
            return height;
        }


        /**
         * Metadata for one image: the rectangle, flags, disposal, delay in milliseconds, the start
         * of its LZW data in rawData, and an optional local table, where null means the global
         * table is used.
         */
        final class GifFrame {

            int frameLeft;
            int frameTop;
            int frameWidth;
            int frameHeight;
            boolean interlaced;
            boolean hasTransparency;
            int disposalMethod;
            int transparentIndex;
            int delay;
            int bufferPosition;
            int[] localColorTable;

        }

    }

}
