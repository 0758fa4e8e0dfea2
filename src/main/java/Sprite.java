/*
 * Defines scripted, frame-based sprites. readTypeData reads type templates, which are kept in
 * spriteTypes, and instances are made by copying a template with copyFrom; load then applies
 * per-instance overrides. Each frame is a byte array with a 5-byte header (orientation type and
 * bounding box) followed by 4-byte fragment records that point into GMIDlet.fragmentData, which
 * names a source rectangle and an image in GMIDlet.imageCache. Each call to animate runs the
 * current and queued scripts, which set or add to dx and dy and pick frames, and then moves the
 * sprite and counts its lifetime; paint draws the selected frame, flipped or rotated by the facing
 * that computeDirection derives from the velocity. Scripts share one short-array layout: slot 0 is
 * the read position, 1 the step countdown, 2 the completed-loop count, 3 the repeat limit, 4 the
 * script type and 5 the end-of-script flags, with steps starting at slot 9.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    static {
        new Random(SysUtil.randomSeed());
    }

    /**
     * Templates indexed by typeId; copyFrom increments the matching entry's instanceCount every
     * time a sprite copies that type, so the entry must be filled before any instance of it is
     * built.
     */
    public static Sprite[] spriteTypes;
    public short[] queuedScript;
    /**
     * One byte array per frame: byte 0 is the orientation type tested by computeDirection and
     * paint, bytes 1 to 4 are the left, top, right and exclusive bottom bounds, then come the
     * 4-byte fragment records.
     */
    public byte[][] frames;
    public short homeY, homeX;
    /**
     * Shared with the template for the first instance only; copyFrom gives later instances their
     * own copies because the scripts keep their progress inside these arrays.
     */
    public short[][] animations;
    public int typeId;
    private boolean flagged;
    /**
     * Facing: 1 for positive dx, 3 for negative dx, 2 for positive dy and 0 for negative dy, as
     * chosen by computeDirection.
     */
    public int direction;
    /**
     * Number of animate calls allowed before the sprite hides and deactivates; zero or negative
     * means unlimited.
     */
    public int lifetime;
    /**
     * Per frame, a list of fragment masks selected by variantIndex; rows stay null for frames
     * stored without masks.
     */
    public int[][] frameVariants;
    public int maxDy;
    /**
     * Scratch buffer shared by every drawScaled call: both the source block and the scaled result
     * must fit in 1419 pixels, e.g. 33 by 43.
     */
    private static int[] pixelBuffer = new int[1419];
    /**
     * Fragment mask used when no frame variant applies; -1 sets every bit, so every fragment is
     * drawn.
     */
    public int defaultVariantMask;
    /**
     * When 0 or more, overrides the computed facing in computeDirection and in the bound getters.
     */
    public int forcedDirection;
    public int startDy, startDx;
    public int x, dx, dy, y, maxDx;
    public boolean visible;
    public int animIndex;
    public short[] currentScript;
    private static int[] scaledBuffer = new int[1419];
    public int instanceCount;
    /**
     * mode picks a colour-variant image in paint when it is below that image's variant count;
     * scale holds the loaded byte times 100.
     */
    public int mode, scale;
    public int frameIndex, elapsed;
    public int variantIndex;

    public boolean active;

    /**
     * Blank sprite with the defaults; frames stay null, so readTypeData must run before anything
     * that reads frames.
     */
    public Sprite() {
        forcedDirection = -1;
        startDx = 0;
        startDy = 0;
        maxDx = 200;
        maxDy = 5;
        lifetime = -1;
        elapsed = 0;
        visible = true;
        scale = 100;
        active = false;
        animIndex = -1;
        instanceCount = 0;
        defaultVariantMask = -1;
        variantIndex = -1;
        flagged = false;
    }

    /**
     * Copy of another sprite; copyFrom also increments the type's instanceCount.
     */
    public Sprite(Sprite sprite) {
        forcedDirection = -1;
        startDx = 0;
        startDy = 0;
        maxDx = 200;
        maxDy = 5;
        lifetime = -1;
        elapsed = 0;
        visible = true;
        scale = 100;
        active = false;
        animIndex = -1;
        instanceCount = 0;
        defaultVariantMask = -1;
        variantIndex = -1;
        flagged = false;
        copyFrom(sprite);
    }

    /**
     * Instance of template i from spriteTypes.
     */
    public Sprite(int i) {
        forcedDirection = -1;
        startDx = 0;
        startDy = 0;
        maxDx = 200;
        maxDy = 5;
        lifetime = -1;
        elapsed = 0;
        visible = true;
        scale = 100;
        active = false;
        animIndex = -1;
        instanceCount = 0;
        defaultVariantMask = -1;
        variantIndex = -1;
        flagged = false;
        copyFrom(spriteTypes[i]);
    }

    /**
     * Loads the image behind every fragment of every frame, only when instanceCount is above 0.
     * cnt picks a colour variant whose bit is 1 << (8 + cnt), because + binds tighter than <<; for
     * example, cnt 2 gives 0x400.
     */
    public final void setSkin(int cnt) {
        short variantBit = (short) (1 << 8 + cnt);

        if (instanceCount > 0)
            for (int i = 0; i < frames.length; i++) {
                byte[] frame = frames[i];
                int j = 5;

                while (j < frame.length) {
                    // skip the fragment's x/y offsets, then read its 16-bit id
                    j += 2;
                    short fragment = (short) ((0xff & frame[j++]) << 8 | 0xff & frame[j++]);
                    int k = 5 * fragment;
                    // Image index of the fragment: the fifth byte of its 5-byte fragmentData
                    // record, read unsigned.
                    int p = 0xff & GMIDlet.fragmentData[k + 4];
                    int n = GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK & GMIDlet.imageColorVariantsCnt[p];
                    int l;
                    // A negative cnt asks for any of the image's n variants (n 3 gives 0x100 |
                    // 0x200 | 0x400); a cnt past the last variant falls back to the last one.
                    if (cnt < 0) {
                        l = 0;
                        for (int v = 0; v < n; v++)
                            l |= (short) (1 << 8 + v);

                    } else if (n - 1 < cnt) {
                        int last = (n > 0) ? (n - 1) : cnt;
                        l = (short) (1 << 8 + last);
                    } else
                        l = variantBit;

                    // The image is loaded only when none of the requested variant bits are already
                    // set in its entry.
                    if ((GMIDlet.imageColorVariantsCnt[p] & l) == 0) {
                        // File numbers count from the first non-static image; number 13 is
                        // replaced by 14 when MainCanvas.currentTrack is 2, 3, 4, 6, 8, 9 or 10.
                        int m = (p - GMIDlet.staticImageCount);
                        if (m == 13)
                            switch (MainCanvas.currentTrack) {
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                    m = 14;
                            }

                        try {
                            // Images already cached are kept, and number 46 is never loaded here;
                            // a failed load is only logged, leaving the slot null.
                            if (GMIDlet.imageCache[p] == null && m != 46) {
                                String cmp = "/s" + m + "_0.png";
                                GMIDlet.imageCache[p] = Image.createImage(cmp);
                            }
                        } catch (Exception ex) {
                            SysUtil.log
                                    .println("Error in Sprite->readImgs() to read image file s" + m + "_0.png ::" + ex);
                        }
                    }
                }
            }

    }

    /**
     * Drops the cached images used by every fragment; an image with two or more variants holds
     * them in consecutive slots starting at p, so all of those slots are cleared. Zeroing the
     * entry afterwards means a later fragment that shares the image sees a count of 0 and clears
     * only slot p.
     */
    public final void release() {
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];

            int j = 5;
            while (j < frame.length) {
                j += 2;
                short fragment = (short) ((0xff & frame[j++]) << 8 | 0xff & frame[j++]);
                int k = 5 * fragment;
                int p = 0xff & GMIDlet.fragmentData[k + 4];
                int l;
                if ((l = GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK & GMIDlet.imageColorVariantsCnt[p]) < 2) {
                    GMIDlet.imageCache[p] = null;
                } else {
                    for (int v = 0; v < l; v++) {
                        GMIDlet.imageCache[p + v] = null;
                    }
                }
                GMIDlet.imageColorVariantsCnt[p] = 0;
            }
        }
    }

    /**
     * Reads one placed instance: a template index, then a count of key-value records that override
     * the values copied from the template. A key not listed here consumes only its key byte. mode
     * is zeroed first, so it stays 0 unless key 11 sets it.
     */
    public void load(DataInputStream dis) throws IOException {
        typeId = dis.readByte();
        copyFrom(spriteTypes[typeId]);
        mode = 0;

        int remaining = dis.readShort();
        while (--remaining >= 0) {
            switch (dis.readByte()) {
                case 1:
                    homeX = dis.readShort();
                    break;
                case 2:
                    homeY = dis.readShort();
                    break;
                case 3:
                    startDx = dis.readByte();
                    break;
                case 4:
                    startDy = dis.readByte();
                    break;
                case 5:
                    visible = dis.readBoolean();
                    break;
                case 8:
                    maxDx = dis.readByte();
                    break;
                case 9:
                    // Stored as a percentage, e.g. byte 2 gives 200.
                    scale = dis.readByte() * 100;
                    break;
                case 10:
                    maxDy = dis.readByte();
                    break;
                case 11:
                    mode = dis.readByte();
                    break;
                case 12:
                    animIndex = dis.readByte();
                    break;
                case 0:
                    lifetime = dis.readShort();
                    break;
            }
        }
    }

    /**
     * Reads a template's frames and scripts. The two leading shorts are skipped, and bit 0 of the
     * following long says whether each frame carries fragment masks between its 5-byte header and
     * its fragment records.
     */
    public final void readTypeData(DataInputStream data) throws IOException {
        data.readShort();
        data.readShort();
        boolean bHasVariants = (0x1L & data.readLong()) != 0L;

        int frameCount = data.readShort();
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The size comes from the fragment count at 4 bytes each: 3 fragments give 17 bytes.
            byte[] bArray = new byte[5 + 4 * data.readShort()];
            if (bHasVariants) {
                data.readFully(bArray, 0, 5);
                short nVariants = data.readShort();
                if (nVariants > 0) {
                    if (frameVariants == null) {
                        // Allocated at the first frame that has masks, with room for all frames.
                        frameVariants = new int[frameCount][];
                    }
                    frameVariants[i] = new int[nVariants];
                    for (int j = 0; j < nVariants; j++) {
                        frameVariants[i][j] = data.readInt();
                    }
                }
                data.readFully(bArray, 5, bArray.length - 5);
            } else {
                data.readFully(bArray);
            }
            frames[i] = bArray;
        }
        int animCount = data.readShort();
        animations = new short[animCount][];
        for (int i = 0; i < animations.length; i++) {
            short nSteps = data.readShort();
            byte animType = data.readByte();
            // Steps take 2 shorts (duration, frame) for type 4 and 4 slots otherwise; e.g. 3
            // type-4 steps give 9 + 6 = 15 shorts.
            short[] animData = new short[9 + (animType == 4 ? 2 : 4) * nSteps];
            animData[4] = animType;
            animData[3] = data.readByte();
            animData[5] = data.readByte();
            // Slots 0 and 1 start at -1, so runScript ignores the script until setAnimation arms
            // it.
            animData[0] = -1;
            animData[1] = -1;
            for (int j = 9; j < animData.length; j++) {
                animData[j] = data.readShort();
            }
            animData[6] = Short.MAX_VALUE;
            animations[i] = animData;
        }
    }

    public final void activate() {
        active = true;
        elapsed = 0;
    }

    public final void deactivate() {
        active = false;
    }

    /**
     * Axis-aligned box test with inclusive edges; each box is the sprite's position plus its
     * current frame's bounds, which depend on its facing.
     */
    public final boolean collidesWith(Sprite sprite) {
        return x + getBoundRight() >= sprite.x + sprite.getBoundLeft() && x + getBoundLeft() <= sprite.x + sprite.getBoundRight() && y + getBoundBottom() >= sprite.y + sprite.getBoundTop() && y + getBoundTop() <= sprite.y + sprite.getBoundBottom();
    }

    /**
     * Reads an xSrc by ySrc block at (xo, yo) of the image, scales it to wSrc by hSrc by nearest
     * neighbour and draws it with alpha at (x, y). Culling is done only horizontally.
     */
    public static final void drawScaled(Graphics g, Image image, int xo, int yo, int xSrc, int ySrc, int wSrc, int hSrc, int x, int y) {
        if (x + wSrc < 0 || x > MainCanvas.screenWidth) {
            return;
        }

        image.getRGB(pixelBuffer, 0, xSrc, xo, yo, xSrc, ySrc);
        int index = 0;
        // nearest-neighbour scaling from xSrc*ySrc to wSrc*hSrc
        for (int sy = 0; sy < hSrc; sy++) {
            // Example: when 10 source rows are scaled to 20, row 5 reads source row 5 * 10 / 20 =
            // 2.
            int offset = sy * ySrc / hSrc;
            for (int sx = 0; sx < wSrc; sx++) {
                int offset2 = sx * xSrc / wSrc;
                scaledBuffer[sy * wSrc + sx] = pixelBuffer[offset * xSrc + offset2];
            }
        }
        // Drawing errors are swallowed and nothing is drawn.
        try {
            g.drawRGB(scaledBuffer, 0, wSrc, x, y, wSrc, hSrc, true);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the current frame at the sprite's position offset by (xSrc, ySrc). It recomputes and
     * stores the facing first, because both the transform and the mirrored fragment offsets depend
     * on it. Always returns false.
     */
    public final boolean paint(int xSrc, int ySrc) {
        if (!active || !visible) {
            return false;
        }
        xSrc += x;
        ySrc += y;

        direction = computeDirection();
        int mirrored = 0;
        byte[] frame = frames[frameIndex];
        int animType = frame[0];
        switch (direction) {
            default:
                break;
            case 3:
                if (animType == 2) {
                    mirrored = GMIDlet.FLIP_HORIZONTAL;
                } else if (animType == 4) {
                    mirrored = 6; // TRANS_ROT270: a quarter turn anticlockwise
                }
                break;
            case 1:
                if (animType == 4) {
                    mirrored = 5; // TRANS_ROT90: a quarter turn clockwise
                }
                break;
            case 2:
                if (animType == 3) {
                    mirrored = GMIDlet.FLIP_VERTICAL;
                    break;
                }
                if (animType == 4) {
                    mirrored = 3; // TRANS_ROT180
                }
                break;
        }
        // A frame variant applies only when variantIndex is set and the frame has masks. Bit n of
        // the mask shows fragment n, so fragments past the 32nd never draw because the bit shifts
        // out.
        int variantMask = (variantIndex < 0 || frameVariants == null || frameVariants[frameIndex] == null) ? defaultVariantMask : frameVariants[frameIndex][variantIndex];
        int maskBit = 1;
        // after a 5-byte header, each fragment takes 4 bytes: x, y and a 16-bit fragment id
        int j = 5;
        while (j < frame.length) {
            if ((variantMask & maskBit) == 0) {
                maskBit <<= 1;
                j += 4;
                continue;
            }
            maskBit <<= 1;
            int frameX = frame[j++];
            int frameY = frame[j++];
            int elemOffset = (short) ((0xff & frame[j++]) << 8 | 0xff & frame[j++]);
            int offset = 5 * elemOffset;
            // Source x, source y and the image index are stored as unsigned bytes; width and
            // height are read signed.
            int fragX = GMIDlet.fragmentData[offset++];
            if (fragX < 0) {
                fragX += 256;
            }
            int fragY = GMIDlet.fragmentData[offset++];
            if (fragY < 0) {
                fragY += 256;
            }
            byte fragWidth = GMIDlet.fragmentData[offset++];
            byte fragHeight = GMIDlet.fragmentData[offset++];
            int img = GMIDlet.fragmentData[offset];
            if (img < 0) {
                img += 256;
            }
            short variants = GMIDlet.imageColorVariantsCnt[img];
            // Colour variants sit in consecutive cache slots after the base image, so mode offsets
            // the index; a mode past the variant count falls back to the base image, e.g. 3
            // variants and mode 4 use offset 0.
            int imgOff = mode < (variants & GMIDlet.IMG_TOTAL_COLOR_VARIANT_MASK) ? mode : 0;
            img += imgOff;

            // Image 38 past the static ones ends painting in modes 1 and 2, leaving the remaining
            // fragments undrawn.
            if (img - GMIDlet.staticImageCount == 38 && (mode == 1 || mode == 2)) {
                return false;
            }

            Image image = GMIDlet.imageCache[img];
            // For mirrored facings the fragment offset is reflected and shifted by the fragment
            // size: a fragment at x 2 that is 6 wide lands at -8 when facing 3.
            if (animType == 2 || animType == 3 || animType == 4 || animType == 8) {
                switch (direction) {
                    case 3:
                        frameX = -frameX - fragWidth;
                        break;
                    case 2:
                        frameY = -frameY - fragHeight;
                        break;
                    default:
                        break;
                }
            }
            // Anchor 20 is TOP | LEFT.
            GMIDlet.g.drawRegion(image, fragX, fragY, fragWidth, fragHeight, mirrored, frameX + xSrc, frameY + ySrc, 20);
        }
        flagged = false;
        return false;
    }

    /**
     * Derives the facing from the velocity according to the frame's orientation type, storing it
     * only when forcedDirection applies. Types 1 and 2 face only 1 or 3, type 3 only 0 or 2, type
     * 4 any of the four, and other types keep the current facing.
     */
    public final int computeDirection() {
        if (forcedDirection >= 0) {
            direction = forcedDirection;
            return direction;
        }
        int i = direction;
        switch (frames[frameIndex][0]) {
            default:
                return i;
            case 2:
            case 1:
                // With no horizontal motion a horizontal facing is kept; any other facing turns to
                // 3.
                if (dx != 0) {
                    return dx >= 0 ? 1 : 3;
                }
                if (i == 1 || i == 3) {
                    return i;
                }
                return 3;
            case 4:
                // Ties go to the vertical axis: dx 3 and dy -3 give 0.
                if (Math.abs(dy) >= Math.abs(dx)) {
                    if (dy != 0) {
                        return dy >= 0 ? 2 : 0;
                    }
                    return i;
                } else {
                    if (dx != 0) {
                        return dx >= 0 ? 1 : 3;
                    }
                    return i;
                }
            case 3:
                break;
        }
        if (dy != 0) {
            return dy >= 0 ? 2 : 0;
        }
        // Type 3 with no vertical motion keeps a vertical facing and otherwise turns to 0.
        if (i == 2 || i == 0) {
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Runs the current script and then the queued one before applying the velocity, so script
     * changes move the sprite in the same call. With lifetime 5 the sprite hides during the sixth
     * call after activate.
     */
    public void animate() {
        if (!active) {
            return;
        }
        runScript(currentScript);
        runScript(queuedScript);

        x += dx;
        y += dy;
        elapsed++;

        if (lifetime > 0 && elapsed > lifetime) {
            visible = false;
            deactivate();
        }
    }

    /**
     * Arms script i at its first step: position 9, loop count 0 and countdown 0, so the next
     * runScript loads a step at once. A queued script runs alongside the current one and leaves
     * animIndex unchanged.
     */
    public final void setAnimation(int i, boolean queued) {
        animations[i][0] = 9;
        animations[i][2] = 0;
        animations[i][1] = 0;
        if (queued) {
            queuedScript = animations[i];
        } else {
            currentScript = animations[i];
            animIndex = i;
        }
    }

    /**
     * Sets frameIndex to the frame of the given step of script i when that script carries frames
     * (type 4 or bit 0x10); otherwise nothing changes. Example: for type 4, step 2 reads slot 9 +
     * 1 + 4 = 14.
     */
    public final void selectFrame(int i, int frameIndex) {
        short[] anim = animations[i];
        if ((anim[4] & 0x10) > 0 || anim[4] == 4) {
            if (anim[4] != 4) {
                frameIndex = 3 + frameIndex * 4;
            } else {
                frameIndex = 1 + frameIndex * 2;
            }
            this.frameIndex = anim[9 + frameIndex];
        }
    }

    /**
     * Advances one script by one call. The next step loads when the countdown drops to -1: a step
     * with duration d lasts d calls, and a step with duration 0 is passed within the same call. A
     * step sets the velocity (type low bits 0) or adds to it (1), and may set the frame.
     */
    public final void runScript(short[] anim) {
        if (anim == null || anim[0] <= 0) {
            return;
        }
        // steps whose countdown has run out are processed in the same call
        while (--anim[1] == -1) {
            // end of the step list: repeat or finish the script
            if (anim[0] == anim.length) {
                // A repeat limit of 0 or less loops forever; a limit of 2 ends after the second
                // full pass.
                if (++anim[2] >= anim[3] && anim[3] > 0) {
                    anim[0] = 0;
                    // End flags: 2 hides, 4 deactivates, 0x10 stops the queued script and 8 calls
                    // RaceScreen.clearDash; the velocity is then zeroed.
                    if ((anim[5] & 2) > 0) {
                        visible = false;
                    }
                    if ((anim[5] & 4) > 0) {
                        deactivate();
                    }
                    if ((anim[5] & 0x10) > 0) {
                        stopScript(queuedScript);
                    }
                    if ((anim[5] & 8) > 0) {
                        RaceScreen.clearDash(this);
                    }
                    dx = 0;
                    dy = 0;
                    if (anim == currentScript) {
                        currentScript = null;
                        animIndex = -1;
                    }
                    return;
                }
                anim[0] = 9;
                // For types 2 and 3 the countdown is left at -1, so the first step is not reloaded
                // within this call.
                if (anim[4] != 2 && anim[4] != 3) {
                    anim[1] = 0;
                }
            } else {
                anim[1] = anim[anim[0]++];
                int moveX = 0;
                int moveY = 0;
                // Type 4 steps carry no movement, only a duration and a frame.
                if (anim[4] != 4) {
                    moveX = anim[anim[0]++];
                    moveY = anim[anim[0]++];
                }
                if ((anim[4] & 0x10) > 0 || anim[4] == 4) {
                    frameIndex = anim[anim[0]++];
                }
                // Type-2 frames that face 3 mirror the scripted horizontal movement.
                if (frames[frameIndex][0] == 2 && computeDirection() == 3) {
                    moveX = -moveX;
                }
                switch (anim[4] & 0xf) {
                    default:
                        break;
                    case 0:
                        dx = moveX;
                        dy = moveY;
                        break;
                    case 1:
                        dx += moveX;
                        dy += moveY;
                        break;
                }
            }
        }
    }

    /**
     * Marks a script as stopped by setting its position to -1, which runScript skips; null is
     * ignored.
     */
    public static final void stopScript(short[] anim) {
        if (anim != null) {
            anim[0] = -1;
        }
    }

    /**
     * Sets the velocity, clamped to ±maxDx horizontally and to 0..maxDy vertically; e.g. with
     * maxDy 5, -3 becomes 0 and 8 becomes 5.
     */
    public final void moveBy(int newDx, int newDy) {
        dx = newDx;
        if (dx > maxDx) {
            dx = maxDx;
        } else if (dx < -maxDx) {
            dx = -maxDx;
        }
        dy = newDy;
        if (dy > maxDy) {
            dy = maxDy;
        } else if (dy < 0) {
            dy = 0;
        }
    }

    /**
     * Returns to the home position and start velocity and sets every script's position to 0, which
     * runScript treats as stopped until setAnimation arms it again. The facing is recomputed with
     * no forced direction.
     */
    public final void reset() {
        x = homeX;
        y = homeY;
        dx = startDx;
        dy = startDy;
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                animations[i][0] = 0;
                animations[i][1] = 0;
            }

            animIndex = -1;
        }
        forcedDirection = -1;
        direction = computeDirection();
    }

    /**
     * Facing 3 mirrors the box, so the left edge becomes minus the right edge; bounds -4 and 10
     * become -10 and 4.
     */
    public final int getBoundLeft() {
        switch (forcedDirection != -1 ? forcedDirection : direction) {
            case 3:
                return -frames[frameIndex][3];
        }
        return frames[frameIndex][1];
    }

    public final int getBoundTop() {
        return frames[frameIndex][2];
    }

    public final int getBoundRight() {
        switch (forcedDirection != -1 ? forcedDirection : direction) {
            case 3:
                return -frames[frameIndex][1];
        }
        return frames[frameIndex][3];
    }

    /**
     * The stored bottom is exclusive, hence the -1.
     */
    public final int getBoundBottom() {
        return frames[frameIndex][4] - 1;
    }

    /**
     * Creates empty template slots; each slot must hold a template before a sprite of that type is
     * copied or loaded.
     */
    public static void allocate(int count) {
        spriteTypes = new Sprite[count];
    }

    /**
     * Frames and frame masks are shared by reference with orig, but animations are shared only for
     * the first instance of a type; later instances copy each script so that their progress stays
     * separate. frameIndex is not copied, and the facing is recomputed from the copied velocity.
     */
    public final void copyFrom(Sprite orig) {
        typeId = orig.typeId;
        mode = orig.mode;
        frames = orig.frames;
        visible = orig.visible;
        x = orig.x;
        y = orig.y;
        dx = orig.dx;
        dy = orig.dy;
        homeX = orig.homeX;
        homeY = orig.homeY;
        startDx = orig.startDx;
        startDy = orig.startDy;
        maxDx = orig.maxDx;
        maxDy = orig.maxDy;
        scale = orig.scale;
        lifetime = orig.lifetime;
        frameVariants = orig.frameVariants;
        instanceCount = ++spriteTypes[typeId].instanceCount;
        if (instanceCount > 1) {
            animations = new short[orig.animations.length][];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = new short[orig.animations[i].length];
                SysUtil.arraycopy(orig.animations[i], 0, animations[i], 0, animations[i].length);
            }
        } else {
            animations = orig.animations;
        }
        direction = computeDirection();
    }
}
