/*
 * Hosts the MIDlet lifecycle around a full-screen MainCanvas, and keeps static state the game
 * shares: an image cache indexed by label, loaders that fill it from data streams, draw helpers
 * that paint onto g, option flags, and MIDI music and effect playback. initImageCache must run
 * before any loader or cached draw, and readFragments must run before drawFragment by index. g
 * must hold the current Graphics before any draw helper is called. Records go from a
 * DataInputStream into imageCache, imageColorVariantsCnt or fragmentData, and the draw helpers
 * read them back by index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener {
    /**
     * Raw key codes compared with canvas key events; several names share one value (-6 for left
     * soft and select, -7 for right soft and back, 0 for menu, send and end).
     */
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_MENU_SOFT = 0;
    public static final int KEY_CENTER_SOFT = -5;
    public static final int KEY_SEND = 0;
    public static final int KEY_END = 0;
    public static final int KEY_SHIFT = 42;
    public static final int KEY_UP_ARROW = -1;
    public static final int KEY_DOWN_ARROW = -2;
    public static final int KEY_LEFT_ARROW = -3;
    public static final int KEY_RIGHT_ARROW = -4;
    public static final int KEY_SELECT = -6;
    public static final int KEY_BACK = -7;
    public static final int KEY_CLEAR = -8;
    public static final int KEY_PLUS = 48;

    /**
     * Sprite transform codes handed straight to Graphics.drawRegion.
     */
    public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
    public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
    /**
     * Plain degree counts, separate from the Sprite transform codes above.
     */
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    /**
     * Bits 16 and 17 of drawFragment's mirrorRotate argument; they shift the draw point, while the
     * low 16 bits carry the Sprite transform, e.g. FLIP_OFFSET_HORIZONTAL | FLIP_HORIZONTAL.
     */
    public static final int FLIP_OFFSET_HORIZONTAL = 65536;
    public static final int FLIP_OFFSET_VERTICAL = 131072;

    /**
     * Every draw helper dereferences this without a null check.
     */
    public static Graphics g;
    private static Display display;
    private static MainCanvas gameView;
    /**
     * Split point between static and dynamic cache slots, set by initImageCache; Integer.MAX_VALUE
     * until then.
     */
    public static int staticImageCount = Integer.MAX_VALUE;
    public static GMIDlet instance;
    /**
     * playSound and loadSound set up music only once this is true.
     */
    public static boolean afterSoundSelect = false;
    /**
     * Readers fill a slot only while it is null; readImage clears its slot first, so it always
     * reloads.
     */
    public static Image[] imageCache;
    /**
     * One byte per cache slot: frame count in the low seven bits, bit 7 set when the record
     * carries the mirror flag.
     */
    public static byte[] imageColorVariantsCnt;
    /**
     * Masks off bit 7 to recover the frame count.
     */
    public static final int IMG_HAS_HORIZONTAL_MIRROR_MASK = 127;
    /**
     * Bits of the type byte at the head of each image record: 2 means patch frames follow the base
     * image, 4 sets the mirror flag.
     */
    public static final int IMG_TYPE_CREATE_DIFF = 2;
    public static final int IMG_COLOR_VARIANT_0_BIT = 8;
    public static final int IMG_TYPE_CREATE_HORIZONTAL_MIRROR = 4;
    public static final int IMG_HAS_HORIZONTAL_MIRROR = 128;
    public static final int IMG_TOTAL_COLOR_VARIANT_MASK = 127;
    public static final int IMG_HORIZONTAL_MIRROR_MUST_LOADED = -1;

    /**
     * Bit masks in optionsFlags; OPT_SOUND is 3, so it spans two bits.
     */
    public static final byte OPT_SOUND = 3;
    public static final byte OPT_VIBRATION = 4;
    public static final byte OPT_SHOW_TEXTS_AND_ANIMATIONS = 8;
    public static final byte OPT_EFFECTS_SOUNDS = 16;
    public static final byte OPT_TUTORIAL = 32;
    public static final byte OPT_SPEEDOMETER = 64;
    public static final byte[] volumeValues = {33, 66, 100};
    /**
     * Defaults to every option on except the speedometer, 63 in total.
     */
    public static byte optionsFlags = (OPT_SOUND | OPT_VIBRATION | OPT_SHOW_TEXTS_AND_ANIMATIONS | OPT_EFFECTS_SOUNDS
            | OPT_TUTORIAL);
    /**
     * -1 while no music player is held; stopSound resets it.
     */
    public static int currentSoundId = -1;
    /**
     * Plays only sound 17, once per start; any other playSound or loadSound call closes it.
     */
    public static Player effectPlayer;
    public static Player musicPlayer;
    public static int pendingCount = 0;
    public static boolean soundReady = false;
    public static boolean soundFailed = false;
    /**
     * Five bytes per fragment: x, y, width, height, image cache label.
     */
    public static byte[] fragmentData;

    static {
        String[] mediaTypes =
                {
                        "midi",
                        "x-wav",
                        "mpeg",
                        "basic",
                        "x-tone-seq",
                        "x-mid",
                        "x-smaf",
                        "amr",
                        "amr-wb"
                };
    }

    /**
     * Reads a signed short count followed by that many UTF strings; a negative count throws
     * NegativeArraySizeException.
     */
    public static final String[] readStrings(DataInputStream s) throws IOException {
        String[] result = new String[s.readShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = s.readUTF();
        }
        return result;
    }

    /**
     * instance is set on every start, since playSound registers it as the music listener.
     */
    public final void startApp() throws MIDletStateChangeException {
        instance = this;
        // Only the first start builds the canvas; a resume after pauseApp just forwards
        // showNotify.
        if (display == null) {
            display = Display.getDisplay(this);
            gameView = new MainCanvas(this);
            gameView.setFullScreenMode(true);
            display.setCurrent(gameView);
            gameView.startGame();
        } else
            gameView.showNotify();
    }

    public final void pauseApp() {
        if (gameView != null)
            gameView.hideNotify();
    }

    /**
     * Cancels the demo timer before exit so it cannot outlive the game; nothing happens if the
     * canvas was never built.
     */
    public final void destroyApp(boolean conditional) {
        if (gameView != null) {
            if (gameView.demoMode)
                gameView.demoTimer.cancel();
            exit();
        }
    }

    /**
     * Setting gameMode to -1 signals the canvas side; only the music player is stopped here.
     */
    public final void exit() {
        MainCanvas.gameMode = -1;
        stopSound();
    }

    /**
     * Static slots come first and dynamic ones follow, with a parallel variant byte per slot;
     * calling again drops every cached image.
     */
    public static final void initImageCache(int staticCount, int dynamicCount) {
        GMIDlet.staticImageCount = staticCount;
        imageCache = new Image[staticCount + dynamicCount];
        imageColorVariantsCnt = new byte[imageCache.length];
    }

    public static final int getImageWidth(int imageIndex) {
        return imageCache[imageIndex].getWidth();
    }

    public static final int getImageHeight(int imageIndex) {
        return imageCache[imageIndex].getHeight();
    }

    public static final void readDiffImage(DataInputStream in, int imageIndex, int imageVariant, boolean loadFlippedVersion) throws IOException {
        readDiffImage(in, imageCache, imageColorVariantsCnt, imageIndex, imageVariant, loadFlippedVersion);
    }

    /**
     * A record holds a type byte, a short base size, the base image bytes, then, if bit 2 is set,
     * a short frame count and one patch per frame after the first. Each patch is an unsigned byte
     * count (0 means a short count follows) and that many short-offset/byte-value pairs, 3 bytes
     * each. A negative imageVariant decodes every frame; otherwise one variant is chosen and the
     * rest skipped, so the stream always ends just past the record.
     */
    public static final void readDiffImage(DataInputStream in, Image[] imageCache, byte[] imageColorVariantsCnt, int imageIndex, int imageVariant, boolean loadFlippedVersion) throws IOException {
        short newColorIndices = 0;
        Image image = null;
        Image tempImage = null;

        // The size is a signed short, so base images are at most 32767 bytes.
        byte imgType = in.readByte();
        int firstStepDataSize = in.readShort();

        short anim_frame = 1;
        int nextStepDataSize;
        // Without patch frames the variant is forced to 0, so the all-frames path is never taken.
        if ((imgType & IMG_TYPE_CREATE_DIFF) == 0) {
            imageVariant = 0;
        }

        // An empty base returns before the variant byte is written, and no further bytes are read.
        if (firstStepDataSize == 0)
            return;

        byte[] packedImageData = new byte[firstStepDataSize];
        in.readFully(packedImageData);

        // diff images store their frame count after the base image data
        if ((imgType & IMG_TYPE_CREATE_DIFF) != 0)
            anim_frame = in.readShort();

        int frameIndex, frameIndexOffset;
        // Frames land in consecutive slots: with 3 frames, imageIndex, imageIndex+1 and
        // imageIndex+2.
        if (imageVariant < 0)    // Default Image Creation
        {
            frameIndexOffset = imageIndex;
            byte[] imageData = new byte[firstStepDataSize];
            for (frameIndex = 0; frameIndex < anim_frame; frameIndex++) {
                newColorIndices |= (1 << (IMG_COLOR_VARIANT_0_BIT + frameIndex));
                // Each frame restarts from an unpatched copy, so patches are relative to the base
                // image, not to the frame before.
                SysUtil.copyBytes(packedImageData, 0, imageData, 0, packedImageData.length);
                if (frameIndex > 0) {
                    // The mask reads counts up to 255 as positive, e.g. 200 rather than -56; only
                    // a 0 byte escapes to a short.
                    nextStepDataSize = in.readByte() & 0xFF;
                    if (nextStepDataSize == 0)
                        nextStepDataSize = in.readShort();
                    for (int i = 0; i < nextStepDataSize; i++) {
                        // Offsets must fall inside the base data or ArrayIndexOutOfBoundsException
                        // is thrown.
                        imageData[in.readShort()] = in.readByte();
                    }
                }

                // A slot that is already filled keeps its image, but its patch was still read
                // above, keeping the stream aligned.
                if (imageCache[frameIndexOffset] == null) {
                    imageCache[frameIndexOffset] = Image.createImage(imageData, 0, imageData.length);

                    try {
                        // Pauses 50 ms after each decode; an interrupt only ends the pause early.
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                    }
                }
                frameIndexOffset++;
            }
        } else {
            // frameIndex2 counts patches consumed; the record holds anim_frame - 1 of them.
            int frameIndex2 = 0;
            if (imageVariant > 0) {
                // For variant 3 this skips the patches of frames 1 and 2, each 3 bytes per entry,
                // then applies frame 3's patch to the base in place.
                while (++frameIndex2 < imageVariant) {
                    nextStepDataSize = in.readByte() & 0xFF;
                    if (nextStepDataSize == 0)
                        nextStepDataSize = in.readShort();
                    in.skipBytes(nextStepDataSize * 3);
                }
                nextStepDataSize = in.readByte() & 0xFF;
                if (nextStepDataSize == 0)
                    nextStepDataSize = in.readShort();
                for (int i = 0; i < nextStepDataSize; i++) {
                    packedImageData[in.readShort()] = in.readByte();
                }
            }
            newColorIndices |= (1 << (IMG_COLOR_VARIANT_0_BIT + imageVariant));
            // A flipped request fills slot imageIndex + imageVariant from the patched stream
            // bytes; otherwise slot imageIndex is filled from a PNG resource named by the index.
            if ((loadFlippedVersion && imageCache[imageIndex + imageVariant] == null) || (!loadFlippedVersion && imageCache[imageIndex] == null)) {
                // A failed resource load is printed and the slot stays null.
                if (!loadFlippedVersion)
                    try {
                        tempImage = Image.createImage("/l_" + imageIndex + ".png");
                    } catch (Exception e) {
                        SysUtil.out.println("Exception in Loading Image l_" + imageIndex + ".png at GMIDlet->readDiffImage::" + e);
                    }
                else
                    image = Image.createImage(packedImageData, 0, packedImageData.length);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }

                if (loadFlippedVersion) {
                    imageCache[imageIndex + imageVariant] = image;
                } else {
                    imageCache[imageIndex] = tempImage;
                }
            }
            // Consumes the remaining patches: with 5 frames and variant 3, frameIndex2 goes to 4,
            // skips patch 4 and stops at 5, four patches in total.
            while (++frameIndex2 < anim_frame) {
                nextStepDataSize = in.readByte() & 0xFF;
                if (nextStepDataSize == 0)
                    nextStepDataSize = in.readShort();
                in.skipBytes(nextStepDataSize * 3);
            }
        }

        // The info byte always goes to imageIndex, even when frames filled later slots.
        imageColorVariantsCnt[imageIndex] = (byte) anim_frame;
        imageColorVariantsCnt[imageIndex] |= newColorIndices;
        // Sets bit 7; IMG_HAS_HORIZONTAL_MIRROR_MASK strips it back off.
        if ((imgType & IMG_TYPE_CREATE_HORIZONTAL_MIRROR) != 0)
            imageColorVariantsCnt[imageIndex] |= IMG_HAS_HORIZONTAL_MIRROR;
    }

    /**
     * Parses the same record layout as readDiffImage, but takes each image from a PNG resource
     * named by the cache slot; the stream bytes are read only so the stream ends just past the
     * record.
     */
    public static final void readDiffImageNew(DataInputStream in, Image[] imageCache, byte[] imageColorVariantsCnt, int imageIndex, int imageVariant, boolean loadFlippedVersion) throws IOException {
        short newColorIndices = 0;
        Image image = null;

        byte imgType = in.readByte();
        int firstStepDataSize = in.readShort();

        short anim_frame = 1;
        int nextStepDataSize;
        if ((imgType & IMG_TYPE_CREATE_DIFF) == 0) {
            imageVariant = 0;
        }

        if (firstStepDataSize == 0)
            return;

        byte[] packedImageData = new byte[firstStepDataSize];
        in.readFully(packedImageData);

        // diff images store their frame count after the base image data
        if ((imgType & IMG_TYPE_CREATE_DIFF) != 0)
            anim_frame = in.readShort();

        int frameIndex, frameIndexOffset;
        if (imageVariant < 0)    // Default Image Creation
        {
            frameIndexOffset = imageIndex;
            byte[] imageData = new byte[firstStepDataSize];
            for (frameIndex = 0; frameIndex < anim_frame; frameIndex++) {
                newColorIndices |= (1 << (IMG_COLOR_VARIANT_0_BIT + frameIndex));
                SysUtil.copyBytes(packedImageData, 0, imageData, 0, packedImageData.length);
                if (frameIndex > 0) {
                    nextStepDataSize = in.readByte() & 0xFF;
                    if (nextStepDataSize == 0)
                        nextStepDataSize = in.readShort();
                    for (int i = 0; i < nextStepDataSize; i++) {
                        imageData[in.readShort()] = in.readByte();
                    }
                }

                // In the all-frames path each slot loads its own resource, so frame 2 at slot 12
                // reads /font12.png.
                if (imageCache[frameIndexOffset] == null) {
                    try {
                        image = Image.createImage("/font" + frameIndexOffset + ".png");
                    } catch (Exception e) {
                        SysUtil.out.println("EXCEPTION:: in Loading Image font" + frameIndexOffset + ".png at GMIDlet->readDiffImageNew()::" + e);
                    }
                    imageCache[frameIndexOffset] = image;

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ie) {
                    }
                }
                frameIndexOffset++;
            }
        } else {
            int frameIndex2 = 0;
            if (imageVariant > 0) {
                while (++frameIndex2 < imageVariant) {
                    nextStepDataSize = in.readByte() & 0xFF;
                    if (nextStepDataSize == 0)
                        nextStepDataSize = in.readShort();
                    in.skipBytes(nextStepDataSize * 3);
                }
                nextStepDataSize = in.readByte() & 0xFF;
                if (nextStepDataSize == 0)
                    nextStepDataSize = in.readShort();
                for (int i = 0; i < nextStepDataSize; i++) {
                    packedImageData[in.readShort()] = in.readByte();
                }
            }
            newColorIndices |= (1 << (IMG_COLOR_VARIANT_0_BIT + imageVariant));
            if ((loadFlippedVersion && imageCache[imageIndex + imageVariant] == null) || (!loadFlippedVersion && imageCache[imageIndex] == null)) {
                if (!loadFlippedVersion) {
                    try {
                        image = Image.createImage("/font" + imageIndex + ".png");
                    } catch (Exception e) {
                        SysUtil.out.println("EXCEPTION:: in Loading Image font" + imageIndex + ".png at GMIDlet->readDiffImageNew()::" + e);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                }

                if (!loadFlippedVersion) {
                    imageCache[imageIndex] = image;
                }
            }
            while (++frameIndex2 < anim_frame) {
                nextStepDataSize = in.readByte() & 0xFF;
                if (nextStepDataSize == 0)
                    nextStepDataSize = in.readShort();
                in.skipBytes(nextStepDataSize * 3);
            }
        }

        imageColorVariantsCnt[imageIndex] = (byte) anim_frame;
        imageColorVariantsCnt[imageIndex] |= newColorIndices;
        if ((imgType & IMG_TYPE_CREATE_HORIZONTAL_MIRROR) != 0)
            imageColorVariantsCnt[imageIndex] |= IMG_HAS_HORIZONTAL_MIRROR;
    }

    /**
     * With a negative label the image is returned without being cached; otherwise the slot is
     * cleared first, so an empty record or a throwing decode leaves it null.
     */
    public static final Image readImage(DataInputStream in, int label) throws IOException {
        Image image = null;
        int dataSize;
        if (label >= 0)
            imageCache[label] = null;
        in.readByte();    // image type, not used here

        // A size of zero or less skips the body and returns null.
        if ((dataSize = in.readShort()) > 0) {
            byte[] imageData = new byte[dataSize];
            in.readFully(imageData, 0, dataSize);
            image = Image.createImage(imageData, 0, dataSize);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }
            if (label >= 0)
                imageCache[label] = image;
        }
        return image;
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public static final void drawImage(int labelIndex, int x, int y, int anchor) {
        g.drawImage(imageCache[labelIndex], x, y, anchor);
    }

    /**
     * Splits the image into xTileCount by yTileCount equal cells and draws one at x, y; a
     * 120-pixel-wide image with 12 columns gives 10-pixel cells, and column 3 starts at source x
     * 30.
     */
    public static final void drawTileImage(int labelIndex, int x, int y, int xTileCount, int yTileCount, int xTileIndex, int yTileIndex) {
        int tileWidth, tileHeight;
        Image image = imageCache[labelIndex];
        // Integer division drops any remainder pixels at the right and bottom edges.
        tileWidth = image.getWidth() / xTileCount;
        tileHeight = image.getHeight() / yTileCount;

        g.drawRegion(image, tileWidth * xTileIndex, tileHeight * yTileIndex, tileWidth, tileHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws from a strip of 12 cells, digits 0 to 9 first. xIndent is the right edge of the number
     * and digits are drawn right to left, lowest first, over xTileCount positions.
     */
    public static final void drawNums(int imgTblIdx, int number, int xTileCount, int xIndent, int yIndent, int wideNum, boolean zeroFlag, boolean digitFlag) {
        int length, number2;
        int digitWidth = getImageWidth(imgTblIdx) / 12;
        // The first digit sits one cell left of xIndent.
        int xDrawOffset = xIndent - digitWidth;

        // Draws the single cell named by number, so cells 10 and 11 are also reachable.
        if (digitFlag) {
            drawTileImage(imgTblIdx,
                    xDrawOffset,
                    yIndent, 12, 1, number, 0);
        } else {
            number2 = number;

            for (length = 0; length < xTileCount; length++) {
                number = 10;    // 10 means no digit is drawn at this position
                if (number2 > 0) {
                    number = number2 % 10;
                } else if (number2 == 0 && (zeroFlag || length == 0)) {
                    number = 0;
                }

                if (number != 10) {
                    drawTileImage(imgTblIdx,
                            xDrawOffset,
                            yIndent, 12, 1, number, 0);
                }

                // With digit width 8, xIndent 100 and number 205, the digits 5, 0 and 2 land at
                // 92, 84 and 76; after a 1 the step also adds wideNum.
                xDrawOffset -= digitWidth + (number == 1 ? wideNum : 0);
                number2 /= 10;
            }
        }
    }

    /**
     * rotate is used as a Sprite transform code, applied to the w by h region cut at xIndent,
     * yIndent.
     */
    public static final void drawImagePart(int index, int x, int y, int xIndent, int yIndent, int w, int h, int rotate) {
        Image image = imageCache[index];

        g.drawRegion(image, xIndent, yIndent, w, h, rotate, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * optionsFlags keeps only the low eight bits, enough for every option mask.
     */
    public static final void setOption(int option, int value) {
        // Turns any nonzero value for the other options into all bits set, so the mask below sets
        // the whole option; sound values stay raw, so 1 sets only bit 0 of OPT_SOUND.
        if (option != OPT_SOUND && value != 0) {
            value = -1;
        }
        // Clears the option's bits, then ORs in those the value keeps; from the default 63,
        // setOption(OPT_VIBRATION, 0) gives 59.
        optionsFlags = (byte) ((~option & optionsFlags) | (option & value));

        if (option == OPT_SOUND) {
            if (value == 0)
                stopSound();
            else {
                // Sound 0 plays when no race object exists, sound 17 otherwise.
                if (MainCanvas.currentRace == null)
                    playSound(0);
                else
                    playSound(17);
            }
        }
    }

    /**
     * Returns 1 if any of the option's bits is set, so OPT_SOUND reads as on with either of its
     * two bits.
     */
    public static final int getOption(int option) {
        return (option & optionsFlags) > 0 ? 1 : 0;
    }

    /**
     * gameView must exist, i.e. startApp has run, since demoMode is read without a null check.
     */
    public static final void playSound(int soundID) {
        if (gameView.demoMode && gameView.demoTimer.expired)
            return;
        try {
            // Sound 17 stops the music and plays the effect player once; it returns without
            // checking the sound option.
            if (soundID == 17) {
                stopSound();

                if (effectPlayer == null) {
                    effectPlayer = Manager.createPlayer(new Integer(0).getClass().getResourceAsStream("/2.mid"), "audio/midi");
                    effectPlayer.setLoopCount(1);
                    effectPlayer.prefetch();
                }

                // Prefetch again when the player has left PREFETCHED, so start always gets a
                // prepared player.
                if (effectPlayer.getState() != Player.PREFETCHED)
                    effectPlayer.prefetch();

                effectPlayer.start();
                return;
            } else {
                // Every other id, including -1, closes the effect player first.
                if (effectPlayer != null) {
                    effectPlayer.deallocate();
                    effectPlayer.close();
                    effectPlayer = null;
                }
            }

            if ((optionsFlags & OPT_SOUND) != 0x00 && soundID != -1 && GMIDlet.afterSoundSelect) {
                // Every id other than 1 maps to 0, so only two music resources are ever opened.
                if (soundID != 1)
                    soundID = 0;

                // The player is rebuilt only when none exists or the id changed; otherwise the
                // held one is restarted.
                if (musicPlayer == null || currentSoundId != soundID) {
                    stopSound();
                    musicPlayer = Manager.createPlayer(new Integer(0).getClass().getResourceAsStream("/" + soundID + ".mid"), "audio/midi");
                    // Loops without end; the listener lets playerUpdate restart it when the device
                    // comes back.
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.addPlayerListener(instance);
                }

                musicPlayer.start();
                currentSoundId = soundID;
                soundFailed = false;
            }
        } catch (Exception e) {
            if (musicPlayer != null)
                musicPlayer.close();
            musicPlayer = null;
            SysUtil.reportError();
            soundFailed = true;
        }
    }

    /**
     * Acts only on the music player; an exception is swallowed and may leave musicPlayer set.
     */
    public static final void stopSound() {
        try {
            if (musicPlayer == null)
                return;
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            currentSoundId = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the music player exactly as playSound does, without starting it; sound 17 does
     * nothing here.
     */
    public static void loadSound(int soundID) {
        if (gameView.demoMode && gameView.demoTimer.expired)
            return;
        try {
            if (soundID == 17) {
                return;
            } else {
                if (effectPlayer != null) {
                    effectPlayer.deallocate();
                    effectPlayer.close();
                    effectPlayer = null;
                }
            }

            if ((optionsFlags & OPT_SOUND) != 0x00 && soundID != -1 && GMIDlet.afterSoundSelect) {
                if (soundID != 1)
                    soundID = 0;
                if (musicPlayer == null || currentSoundId != soundID) {
                    stopSound();
                    musicPlayer = Manager.createPlayer(new Integer(0).getClass().getResourceAsStream("/" + soundID + ".mid"), "audio/midi");
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.addPlayerListener(instance);
                }
            }
        } catch (Exception e) {
            if (musicPlayer != null)
                musicPlayer.close();
            musicPlayer = null;
            SysUtil.reportError();
            soundFailed = true;
        }
    }

    /**
     * Starts a player prepared by loadSound; with no player held it does nothing.
     */
    public static void playLoadSound(int soundID) {
        if (gameView.demoMode && gameView.demoTimer.expired)
            return;
        try {
            if (musicPlayer != null) {
                // loadSound leaves currentSoundId at -1, so the first call after it starts
                // playback; the raw soundID is stored here, unmapped.
                if (currentSoundId != soundID) {
                    musicPlayer.start();
                    currentSoundId = soundID;
                    soundFailed = false;
                }
            }
        } catch (Exception e) {
            musicPlayer.close();
            musicPlayer = null;
            SysUtil.reportError();
            soundFailed = true;
        }
    }

    /**
     * Registered on the music player by playSound and loadSound.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        boolean raceBusy = false;
        if (MainCanvas.currentRace != null)
            raceBusy = MainCanvas.currentRace.raceStarted;
        // Restarts the current music when the audio device returns, unless a race is running; with
        // currentSoundId -1 this only closes the effect player.
        if (event == PlayerListener.DEVICE_AVAILABLE && !raceBusy)
            playSound(currentSoundId);
    }

    /**
     * Reads a short total fragment count, then groups: each a short count, a label byte, and 4
     * bytes per fragment. Fragments are numbered straight across groups.
     */
    public static void readFragments(DataInputStream in) throws IOException {
        int fragmentCnt, dataIndex;
        byte imageLabIdx;
        // Group totals must not exceed this count, or readFully throws.
        fragmentData = new byte[in.readShort() * 5];

        dataIndex = 0;
        fragmentCnt = in.readShort();
        for (int i = fragmentCnt; i > 0; i--) {
            int tmpVal = in.readShort();
            // The stored label is the file byte plus 43, so a byte of 1 points at slot 44.
            imageLabIdx = (byte) (in.readByte() + 43);
            for (int j = tmpVal; j > 0; j--) {
                in.readFully(fragmentData, dataIndex, 4);
                dataIndex += 4;
                // The label is written after each fragment's four bytes, completing its five-byte
                // record.
                fragmentData[dataIndex++] = imageLabIdx;
            }
        }
    }

    /**
     * Reads a four-byte record at the start of f; x and y are unsigned 0 to 255, while width and
     * height are signed bytes, so values above 127 come out negative.
     */
    public static void drawFragment(Image img, int x, int y, final byte[] f, int appearance) {
        int frx = f[0] & 0xFF;
        int fry = f[1] & 0xFF;
        byte frw = f[2];
        byte frh = f[3];

        g.drawRegion(img, frx, fry, frw, frh, 0, x, y, appearance);
    }

    /**
     * Draws fragment number fragmentIndex from fragmentData, cutting its region from the image in
     * its cache slot.
     */
    public static void drawFragment(int fragmentIndex, int x, int y, int mirrorRotate) {
        final byte[] f;
        int imageLabIdx;
        int frx, fry, frw, frh;
        // Record n starts at byte 5n; fragment 3 starts at byte 15.
        fragmentIndex *= 5;
        f = fragmentData;

        frx = f[fragmentIndex++] & 0xFF;
        fry = f[fragmentIndex++] & 0xFF;
        frw = f[fragmentIndex++];
        frh = f[fragmentIndex++];
        // The label byte is signed, so only slots 0 to 127 are reachable.
        imageLabIdx = f[fragmentIndex];

        Image image = imageCache[imageLabIdx];

        // A horizontal offset moves x to -x - width, so x = 10 with width 20 gives -30, covering
        // -30 to -10; a vertical offset does the same for y. With both bits set no case matches
        // and nothing moves.
        switch (mirrorRotate & 0x00FF0000) {
            case FLIP_OFFSET_HORIZONTAL:
                x = -x - frw;
                break;
            case FLIP_OFFSET_VERTICAL:
                y = -y - frh;
                break;
        }

        // The low 16 bits are the Sprite transform; the anchor is always top-left.
        g.drawRegion(image, frx, fry, frw, frh, mirrorRotate & 0x0000FFFF, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
