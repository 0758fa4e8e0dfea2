/*
 * Moves race cars along a looping track of tiles and places them on screen each frame. load reads
 * a tagged settings stream. It fills any missing speed band and sight range from per-type static
 * tables indexed by typeIndex, then passes the rest of the stream to the sprite loader. animate
 * handles RaceScreen.playerCar separately. For every other car it eases speed toward heading, runs
 * pit stops, reacts to the player, track objects and other cars, and steers lateralPos toward
 * targetPos. updateAll clears the shared visibleSprites list, animates the player first when asked
 * and then each car, and finally orders the list by tile.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Enemy extends Sprite {

    /**
     * Row into baseValues, sightRanges and RaceScreen.trackDataB. It stays -1 unless tag 8 is
     * read, so load needs it set whenever the stream omits the speed band table or the sight
     * range.
     */
    public byte typeIndex = -1;
    public byte frameSpeed = 10;
    /**
     * Speed band: [0] is the top target speed, and [1] and [2] are the other bounds animate uses
     * when it picks a random heading. initHeadings builds it when the stream has no tag 3.
     */
    public byte[] headings = null;
    public int tile;
    /**
     * Track position in sixteenths of a tile; tile is recomputed from it after each move, so a
     * speed of 16 advances one tile per frame.
     */
    public int subTilePos;
    /**
     * Sideways offset on the road, used for screen x and collisions. animate moves it toward
     * targetPos by at most five units a frame, or three while heading into the pit.
     */
    public int lateralPos;
    public int initialOffset;
    public int targetPos;
    public int pathIndex;
    public int baseSpeed;
    public int sightRange = 0;
    public int speed;
    /**
     * Speed in sixteenths: accel is added or subtracted here and speed is this shifted right by
     * four, so a small accel builds up over several frames.
     */
    public int speedFine;
    public int heading;
    public byte headingOffset;
    public int accel = 0;
    public boolean goingToPit = false;
    /**
     * Frames left in a pit stop; while above zero the car does not advance along the track or
     * re-pick its heading.
     */
    public int cooldown = 0;
    /**
     * Lap on which the last pit stop ended, -1 for none; compared with lap so the pit trigger
     * cannot fire again on that lap.
     */
    public int pitLap = -1;
    public int lap;
    public int fuel = 100;
    public boolean driving = true;
    /**
     * Per-type tables indexed by typeIndex; baseValues and sightRanges supply the defaults load
     * uses when the stream lacks tag 3 or tag 1.
     */
    public static byte[] baseValues;
    public static byte[] sightRanges;
    public static byte[] speedFactors;
    /**
     * Cars drawn this frame, appended by animate and ordered by updateAll, with visibleCount as
     * the fill level. It is allocated once with room for six entries and shared by all instances.
     */
    public static Enemy[] visibleSprites;
    public static int visibleCount = 0;
    public static byte sparkOffset;
    public static int sparkTimer;

    private void init() {
        // Allocate the shared list only for the first instance, so later constructions keep the
        // same array.
        if (visibleSprites == null) {
            visibleSprites = new Enemy[6];
        }
        this.baseSpeed = 100;
    }

    public Enemy() {
        this.init();
    }

    public final void load(DataInputStream dis) throws IOException {
        // The stream starts with a record count. Each record is a mode byte and a payload whose
        // size depends on the mode; modes not listed read no payload.
        short count = dis.readShort();
        while (--count >= 0) {
            byte mode = dis.readByte();
            switch (mode) {
                case 5: {
                    this.frameSpeed = dis.readByte();
                    break;
                }
                case 6: {
                    this.tile = dis.readInt();
                    // Start exactly on the tile boundary, e.g. tile 12 gives subTilePos 192.
                    this.subTilePos = this.tile << 4;
                    break;
                }
                case 7: {
                    this.initialOffset = dis.readByte();
                    // The byte is doubled and cut to a short, e.g. -20 becomes -40. Setting
                    // lateralPos and targetPos together keeps the car from drifting at the start.
                    this.initialOffset *= 2;
                    this.initialOffset = (short) this.initialOffset;
                    this.lateralPos = this.initialOffset;
                    this.targetPos = this.lateralPos;
                    break;
                }
                case 1: {
                    this.sightRange = dis.readInt();
                    break;
                }
                case 3: {
                    // A length-prefixed table replaces the computed speed band.
                    this.headings = new byte[dis.readShort()];
                    dis.readFully(this.headings, 0, this.headings.length);
                    if (this.headings != null) {
                        // For selected car 0 every entry is raised by three times savedFlags[0],
                        // e.g. a flag of 2 adds 6; the byte arithmetic wraps above 127.
                        if (MainCanvas.selectedCar == 0) {
                            for (int i = 0; i < this.headings.length; ++i) {
                                this.headings[i] += 3 * RaceScreen.savedFlags[0];
                            }
                        }
                        // The current heading starts at the top of the band.
                        this.heading = this.headings[0];
                        break;
                    }
                    break;
                }
                case 8: {
                    this.typeIndex = dis.readByte();
                    break;
                }
                case 9: {
                    this.headingOffset = dis.readByte();
                    break;
                }
                case 0: {
                    // Mode 0 writes a global interval rather than a field of this car.
                    MainCanvas.fuelInterval = dis.readShort();
                    break;
                }
            }
        }
        // Defaults are applied after the loop so explicit records take priority. Both lookups use
        // typeIndex, so the stream must have set it by now.
        if (this.headings == null) {
            this.initHeadings(Enemy.baseValues[this.typeIndex]);
        }
        if (this.sightRange == 0) {
            this.sightRange = Enemy.sightRanges[this.typeIndex];
        }
        this.pitLap = -1;
        this.lap = 0;
        // The remaining bytes belong to the sprite part, so the tagged records have to be read
        // first.
        super.load(dis);
    }

    /**
     * Pushes the car aside: targetPos moves by the full amount and lateralPos by half. For
     * example, amount -20 raises targetPos by 20 and lateralPos by 10 at once, and the easing at
     * the end of animate covers the rest.
     */
    public final void shiftPosition(int amount) {
        this.targetPos -= amount;
        this.lateralPos -= amount >> 1;
    }

    public final void animate() {
        if (!super.active) {
            return;
        }
        super.animate();
        Enemy player = RaceScreen.playerCar;
        // The player car is not steered here. Its tile follows the track scroll, lateralPos is
        // recovered from screen x, and it is always listed as visible.
        if (this == player) {
            this.tile = RaceScreen.track.trackPos + 1;
            this.lateralPos = super.x - RaceScreen.cameraBase;
            super.y = RaceScreen.track.rowY[1];
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            return;
        }
        // Ease speed toward heading by accel sixteenths, then advance; with speed 20 the car moves
        // 1.25 tiles per frame.
        if (this.cooldown == 0) {
            int diff = this.heading - this.speed;
            if (diff > 0) {
                this.speedFine += this.accel;
                this.speed = this.speedFine >> 4;
            } else if (diff < 0) {
                this.speedFine -= this.accel;
                this.speed = this.speedFine >> 4;
            }
            this.subTilePos += this.speed;
            this.tile = this.subTilePos >> 4;
            // Wrap to the start of the track and count a lap, dropping the sixteenths remainder.
            // For example, with 200 segments subTilePos 3205 gives tile 200, which becomes tile 0
            // with subTilePos 0.
            if (this.tile >= RaceScreen.segmentCount) {
                this.tile -= RaceScreen.segmentCount;
                this.subTilePos = this.tile << 4;
                ++this.lap;
            }
        }
        if (this.goingToPit && this.cooldown == 0) {
            // Aim past the edge at visionRange and slide at most three units a frame toward it.
            this.targetPos = RaceScreen.visionRange - this.getBoundLeft() + this.getBoundRight();
            int targetDiff = this.targetPos - this.lateralPos;
            if (targetDiff > 0) {
                if (targetDiff > 3) {
                    this.lateralPos += 3;
                } else {
                    this.lateralPos = this.targetPos;
                }
            } else if (targetDiff < 0) {
                if (targetDiff < -3) {
                    this.lateralPos -= 3;
                } else {
                    this.lateralPos = this.targetPos;
                }
            }
            if (this.lateralPos >= RaceScreen.visionRange) {
                // Reaching visionRange starts a stop of 100 plus 14 times a random value, e.g.
                // trackDataA[1] of 5 gives 100 to 156 frames.
                this.cooldown = 100 + (Math.abs(MainCanvas.random.nextInt() % RaceScreen.trackDataA[1]) * 14);
            }
        } else if (this.cooldown > 0) {
            --this.cooldown;
            // When the stop ends, note the lap so the pit trigger below does not fire again on it,
            // and restart from speed 1 at the top of the band.
            if (this.cooldown == 0) {
                this.pitLap = this.lap;
                this.goingToPit = false;
                this.speed = 1;
                this.speedFine = this.speed << 4;
                this.heading = this.headings[0];
            }
        }
        // Pit entry needs the lap to equal this type's entry in trackDataB and the tile to lie
        // beyond twice the length of segmentCurves[0].
        if (this.pitLap != this.lap && this.tile > MainCanvas.segmentCurves[0].length * 2 && this.lap == RaceScreen.trackDataB[this.typeIndex]) {
            this.goingToPit = true;
        }
        if (this.cooldown == 0) {
            // Signed tile gap between the player and this car, from RaceScreen.tileDistance.
            int fwdDist = RaceScreen.tileDistance(player.tile, this.tile, RaceScreen.viewDistance >> 1);
            int absDist = Math.abs(fwdDist);
            // Within sight range the car takes the band from headings[1] to headings[0]. If it is
            // 34 or more tiles away yet overlaps the player sideways, its target moves 40 units
            // plus the previous edge beyond the player on its own side, unless it already lies
            // further out.
            if (absDist < this.sightRange) {
                this.heading = RaceScreen.randomBetween(this.headings[1], this.headings[0]);
                if ((fwdDist >= 34 || fwdDist <= -34) && player.lateralPos + RaceScreen.carRightEdge > this.lateralPos + this.getBoundLeft() && player.lateralPos - RaceScreen.carLeftEdge < this.lateralPos + this.getBoundRight()) {
                    if (player.lateralPos < this.lateralPos && this.lateralPos < RaceScreen.visionRange - 40) {
                        if (this.targetPos < player.lateralPos + 40 + RaceScreen.prevRightEdge) {
                            this.targetPos = player.lateralPos + 40 + RaceScreen.prevRightEdge;
                        }
                    } else if (this.targetPos > player.lateralPos - 40 - RaceScreen.prevLeftEdge) {
                        this.targetPos = player.lateralPos - 40 - RaceScreen.prevLeftEdge;
                    }
                }
            } else if (fwdDist < 0) {
                // Out of sight, the band depends on the sign of the gap; a negative gap draws from
                // headings[2] to headings[1].
                this.heading = RaceScreen.randomBetween(this.headings[2], this.headings[1]);
            } else {
                this.heading = RaceScreen.randomBetween(this.headings[1], this.headings[0]);
            }
            // Track segment ids cut the heading by a percentage, e.g. heading 80 on id 3 loses
            // 35*80/100 = 28 and becomes 52. Id 0 and unlisted ids leave it unchanged.
            if (RaceScreen.segmentIds[this.pathIndex] != 0) {
                switch (RaceScreen.segmentIds[this.pathIndex]) {
                    case 1:
                    case 5: {
                        this.heading -= (25 * this.heading) / 100;
                        break;
                    }
                    case 2:
                    case 6: {
                        this.heading -= (30 * this.heading) / 100;
                        break;
                    }
                    case 3:
                    case 7: {
                        this.heading -= (35 * this.heading) / 100;
                        break;
                    }
                    case 4:
                    case 8: {
                        this.heading -= (40 * this.heading) / 100;
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13: {
                        this.heading -= (25 * this.heading) / 100;
                        break;
                    }
                }
            }
        }
        // Visible when the tile lies from the scroll position up to half the view distance ahead,
        // including the part that wraps past the last segment. For example, with 200 segments,
        // trackPos 190 and viewDistance 40, that covers tiles 190 to 199 and 0 to 10.
        int endTile = RaceScreen.track.trackPos + (RaceScreen.viewDistance >> 1);
        if ((this.tile >= RaceScreen.track.trackPos && this.tile <= endTile) || (endTile > RaceScreen.segmentCount && this.tile <= endTile - RaceScreen.segmentCount)) {
            super.visible = true;
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            // The distance ahead of the camera picks the screen row used for drawing and for the
            // object scan.
            int tileDist = Math.abs(RaceScreen.tileDistance(this.tile, RaceScreen.track.trackPos, RaceScreen.viewDistance >> 1));
            byte column = RaceScreen.segmentOf[tileDist % RaceScreen.segmentOf.length];
            // Only cars far enough from the bottom of the road area scan 34 rows ahead for track
            // objects of types 2, 11 and 3.
            if (tileDist < RaceScreen.roadPixelRows - 34) {
                for (int col = column; col < column + 34; ++col) {
                    int tileIndex = RaceScreen.track.rowObjectMask[col];
                    int col2 = 0;
                    // each row word holds two object slots, at bit 0 and bit 16
                    while (col2 < 17) {
                        // Slots store the object index plus one, so zero means empty. col2 takes
                        // the values 0 and 16, and the break below stops at the first matching
                        // slot in a row.
                        int cellIdx = (tileIndex >> col2 & 0x7FFF) - 1;
                        byte cellType = -1;
                        if (cellIdx >= 0 && RaceScreen.track.objectKinds[cellIdx] >= 0) {
                            cellType = RaceScreen.track.objectTypes[RaceScreen.track.objectKinds[cellIdx]];
                        }
                        if (cellType == -1 || cellType != 2 && cellType != 11 && cellType != 3) {
                            col2 += 16;
                            continue;
                        }
                        byte cellSubType = RaceScreen.track.objectKinds[cellIdx];
                        int attackGap;
                        // Hitting an object while the tileDistance gap to the player is between 1
                        // and 50 sets speed 30. Objects other than type 3 are removed by marking
                        // their kind -1.
                        if (RaceScreen.track.canHit(cellIdx, cellSubType, this) && (attackGap = RaceScreen.tileDistance(this.tile, player.tile, RaceScreen.viewDistance >> 1)) > 0 && attackGap < 51) {
                            if (cellType != 3) {
                                RaceScreen.track.objectKinds[cellIdx] = -1;
                            }
                            this.speed = 30;
                            this.speedFine = this.speed << 4;
                        }
                        short turnDir;
                        // The sign of the object's offset steers the car: the target becomes
                        // (lateralPos - visionRange) >> 1, e.g. lateralPos 40 and visionRange 100
                        // give -30.
                        if ((turnDir = RaceScreen.track.objectOffsets[cellIdx]) > 0 && this.lateralPos > 0) {
                            this.targetPos = this.lateralPos - RaceScreen.visionRange >> 1;
                        } else if (turnDir < 0 && this.lateralPos < 0) {
                            this.targetPos = this.lateralPos + RaceScreen.visionRange >> 1;
                        }
                        int playerGap;
                        // Near the player but not touching, aim 40 units beside the player on the
                        // side this car is already on.
                        if ((playerGap = RaceScreen.tileDistance(player.tile, this.tile, RaceScreen.viewDistance >> 1)) > -51 && playerGap < 51 && !player.collidesWith(this)) {
                            if (player.lateralPos < this.lateralPos) {
                                this.targetPos = player.lateralPos + 40;
                            } else {
                                this.targetPos = player.lateralPos - 40;
                            }
                        }
                        break;
                    }
                }
            }
            // The delta is taken before any pushes. A car already at its target pushes overlapping
            // neighbours within 17 tiles, while a moving car shifts itself away instead.
            int lateralDelta = this.targetPos - this.lateralPos;
            Enemy[] enemies = RaceScreen.rivals;
            for (int i = 0; i < enemies.length; ++i) {
                Enemy enemy = enemies[i];
                if (enemy != this && enemy.tile - 17 < this.tile && this.tile < enemy.tile + 17 && this.collidesWith(enemy)) {
                    if (lateralDelta == 0) {
                        enemy.shiftPosition(this.lateralPos - enemy.lateralPos);
                    } else {
                        this.shiftPosition(enemy.lateralPos - this.lateralPos);
                    }
                }
            }
            if (this.cooldown == 0) {
                // Off the road edges the car loses two speed units a frame, clamped at zero. It is
                // aimed back by the curve sign: the centre on straights, otherwise just inside one
                // edge.
                if (this.lateralPos > RaceScreen.visionRange + this.getBoundLeft() || this.lateralPos < -RaceScreen.visionRange + this.getBoundRight()) {
                    this.speedFine -= 32;
                    this.speed = this.speedFine >> 4;
                    if (this.speed <= 0) {
                        this.speedFine = 0;
                        this.speed = 0;
                    }
                    byte roadDir;
                    if ((roadDir = RaceScreen.curveData[this.tile % RaceScreen.curveData.length]) == 0) {
                        this.targetPos = 0;
                    } else if (roadDir > 0) {
                        this.targetPos = RaceScreen.visionRange + this.getBoundLeft();
                    } else {
                        this.targetPos = -RaceScreen.visionRange + this.getBoundRight();
                    }
                }
                // With no other rival within half the view distance and the player at least an
                // eighth of it away, the car lines up by the curve sign.
                boolean aheadEmpty = true;
                for (int i = 0; i < RaceScreen.rivals.length; ++i) {
                    if (RaceScreen.rivals[i] != this && Math.abs(RaceScreen.tileDistance(this.tile, RaceScreen.rivals[i].tile, RaceScreen.viewDistance >> 1)) < RaceScreen.viewDistance >> 1) {
                        aheadEmpty = false;
                        break;
                    }
                }
                int playerAheadDist;
                if ((playerAheadDist = Math.abs(RaceScreen.tileDistance(player.tile, this.tile, RaceScreen.viewDistance >> 1))) < RaceScreen.viewDistance >> 3) {
                    aheadEmpty = false;
                }
                if (aheadEmpty) {
                    byte roadDir;
                    if ((roadDir = RaceScreen.curveData[this.tile % RaceScreen.curveData.length]) == 0) {
                        this.targetPos = 0;
                    } else if (roadDir > 0) {
                        this.targetPos = RaceScreen.visionRange - this.getBoundRight();
                    } else {
                        this.targetPos = -RaceScreen.visionRange - this.getBoundLeft();
                    }
                }
            }
            // Screen x is the row x plus lateralPos scaled for depth. Beyond row 12 it is blended
            // toward the previous row: full offset at segmentBounds[column-1], none at
            // segmentBounds[column], and a row gap of 10 halfway between adds 5.
            super.x = RaceScreen.track.rowX[column] + RaceScreen.track.scaleByDepth(this.lateralPos, column);
            if (column > 12) {
                super.x += (RaceScreen.track.rowX[column - 1] - RaceScreen.track.rowX[column]) - ((RaceScreen.track.rowX[column - 1] - RaceScreen.track.rowX[column]) * (tileDist - RaceScreen.segmentBounds[column - 1])) / (RaceScreen.segmentBounds[column] - RaceScreen.segmentBounds[column - 1]);
            }
            super.y = RaceScreen.track.rowY[column];
            // The animation follows the row, e.g. row 10, frameSpeed 10 and stepDivisor 33 give
            // (100-1)/33 = 3. It is reset only on change so a running animation is not restarted.
            int turnScriptIndex = (column * this.frameSpeed - 1) / RaceScreen.stepDivisor;
            if (super.animIndex != turnScriptIndex) {
                super.selectFrame(turnScriptIndex, 0);
                super.setAnimation(turnScriptIndex, false);
            }
        } else if ((endTile = RaceScreen.tileDistance(this.tile, RaceScreen.track.trackPos, RaceScreen.viewDistance >> 1)) < 0 && endTile > -16) {
            super.visible = true;
            super.x = RaceScreen.track.rowX[0] + RaceScreen.track.scaleByDepth(this.lateralPos, endTile);
            super.y = RaceScreen.track.rowY[0] - (2 * endTile);
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            super.selectFrame(0, 0);
            super.setAnimation(0, false);
            super.animate();
        } else if (endTile > -100 && endTile < 0) {
            super.visible = true;
            super.x = (((this.lateralPos << 14) / RaceScreen.visionRange) * 100 / 3) >> 14;
            super.y = 27;
            super.x += MainCanvas.centerX;
            if (super.animIndex != super.animations.length - 1) {
                super.setAnimation(super.animations.length - 1, false);
                super.animate();
            }
        } else {
            super.visible = false;
        }
        // This final easing runs for every non-player car each frame, even in a pit stop or off
        // screen, e.g. from 0 toward 12 it goes 5, 10, 12.
        int targetDiff = this.targetPos - this.lateralPos;
        if (targetDiff > 0) {
            if (targetDiff > 5) {
                this.lateralPos += 5;
            } else {
                this.lateralPos = this.targetPos;
            }
        } else if (targetDiff < 0) {
            if (targetDiff < -5) {
                this.lateralPos -= 5;
            } else {
                this.lateralPos = this.targetPos;
            }
        }
    }

    /**
     * Animating the player first makes its tile and lateralPos current before the other cars
     * compare against them.
     */
    public static final void updateAll(Enemy[] sprites, boolean player) {
        int n = sprites.length;
        Enemy.visibleCount = 0;
        if (player) {
            RaceScreen.playerCar.animate();
        }
        for (int i = 0; i < n; ++i) {
            sprites[i].animate();
        }
        // sort the visible sprites by tile, highest first, sweeping both ways
        boolean sorted = true;
        // The flag records whether a pass swapped anything. The backward pass runs only after a
        // forward swap, and equal tiles never swap, so their order is kept.
        while (sorted) {
            sorted = false;
            for (int j = 0; j < Enemy.visibleCount - 1; ++j) {
                Enemy cur = Enemy.visibleSprites[j];
                Enemy next = Enemy.visibleSprites[j + 1];
                if (cur.tile < next.tile) {
                    sorted = true;
                    Enemy.visibleSprites[j] = next;
                    Enemy.visibleSprites[j + 1] = cur;
                }
            }
            if (sorted) {
                sorted = false;
                for (int j = Enemy.visibleCount - 2; j >= 0; --j) {
                    Enemy cur = Enemy.visibleSprites[j];
                    Enemy next = Enemy.visibleSprites[j + 1];
                    if (cur.tile < next.tile) {
                        sorted = true;
                        Enemy.visibleSprites[j] = next;
                        Enemy.visibleSprites[j + 1] = cur;
                    }
                }
            }
        }
    }

    private void initHeadings(byte baseVal) {
        // Byte arithmetic wraps above 127. For example, base 60 and offset 0 give 60, 50 and 55,
        // so headings[1] is the lowest entry.
        byte heading = (byte) (baseVal + this.headingOffset);
        if (this.headings == null) {
            this.headings = new byte[3];
        }
        this.headings[0] = heading;
        this.headings[1] = (byte) (heading - heading / 6);
        this.headings[2] = (byte) (heading - heading / 12);
    }
}
