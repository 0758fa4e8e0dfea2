import java.io.DataInputStream;
import java.io.IOException;

public final class Enemy extends Sprite {

    public byte typeIndex = -1;
    public byte frameSpeed = 10;
    public byte[] headings = null;
    public int tile;
    public int subTilePos;
    public int lateralPos;
    public int initialOffset;
    public int targetPos;
    public int laneIndex;
    public int baseSpeed;
    public int sightRange = 0;
    public int speed;
    public int speedFine;
    public int heading;
    public byte headingOffset;
    public int accel = 0;
    public boolean chasing = false;
    public int cooldown = 0;
    public int lastWrapTile = -1;
    public int wrapCount;
    public static byte[] baseValues;
    public static byte[] turnLimits;
    public static byte[] fallbackTable;
    public static Enemy[] visibleSprites;
    public static int visibleCount = 0;
    public static byte spare;
    public static int spareValue;

    private void init() {
        if (visibleSprites == null) {
            visibleSprites = new Enemy[6];
        }
        this.baseSpeed = 100;
    }

    public Enemy() {
        this.init();
    }

    public final void load(DataInputStream dis) throws IOException {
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
                    this.subTilePos = this.tile << 4;
                    break;
                }
                case 7: {
                    this.initialOffset = dis.readByte();
                    this.initialOffset *= 2;
                    this.initialOffset /= 1;
                    this.initialOffset = (int) ((short) this.initialOffset);
                    this.lateralPos = this.initialOffset;
                    this.targetPos = this.lateralPos;
                    break;
                }
                case 1: {
                    this.sightRange = dis.readInt();
                    break;
                }
                case 3: {
                    this.headings = new byte[dis.readShort()];
                    dis.readFully(this.headings, 0, this.headings.length);
                    if (this.headings != null) {
                        if (MainCanvas.selectedCar == 0) {
                            for (int i = 0; i < this.headings.length; ++i) {
                                this.headings[i] += 3 * RaceScreen.gameState[0];
                            }
                        }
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
                    MainCanvas.trackHeight = dis.readShort();
                    break;
                }
            }
        }
        if (this.headings == null) {
            this.initHeadings(Enemy.baseValues[this.typeIndex]);
        }
        if (this.sightRange == 0) {
            this.sightRange = Enemy.turnLimits[this.typeIndex];
        }
        this.lastWrapTile = -1;
        this.wrapCount = 0;
        super.load(dis);
    }

    public final void shiftPosition(int amount) {
        this.targetPos -= amount;
        this.lateralPos -= amount >> 1;
    }

    public final void update() {
        if (!super.active) {
            return;
        }
        super.update();
        Enemy player = RaceScreen.player;
        if (this == player) {
            this.tile = RaceScreen.track.currentTile + 1;
            this.lateralPos = super.x - RaceScreen.playerOffsetX;
            super.y = RaceScreen.track.rowY[1];
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            return;
        }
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
            if (this.tile >= RaceScreen.trackLength) {
                this.tile -= RaceScreen.trackLength;
                this.subTilePos = this.tile << 4;
                ++this.wrapCount;
            }
        }
        if (this.chasing && this.cooldown == 0) {
            this.targetPos = RaceScreen.roadHalfWidth - this.getBoundLeft() + this.getBoundRight();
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
            if (this.lateralPos >= RaceScreen.roadHalfWidth) {
                this.cooldown = 100 + (Math.abs(MainCanvas.random.nextInt() % RaceScreen.raceParams[1]) * 14);
            }
        } else if (this.cooldown > 0) {
            --this.cooldown;
            if (this.cooldown == 0) {
                this.lastWrapTile = this.wrapCount;
                this.chasing = false;
                this.speed = 1;
                this.speedFine = this.speed << 4;
                this.heading = this.headings[0];
            }
        }
        if (this.lastWrapTile != this.wrapCount && this.tile > MainCanvas.tileGraphics[0].length * 2 && this.wrapCount == RaceScreen.chaseLaps[this.typeIndex]) {
            this.chasing = true;
        }
        if (this.cooldown == 0) {
            int fwdDist = RaceScreen.tileDistance(player.tile, this.tile, RaceScreen.viewDistance >> 1);
            int absDist = Math.abs(fwdDist);
            if (absDist < this.sightRange) {
                this.heading = RaceScreen.randomBetween(this.headings[1], this.headings[0]);
                if ((fwdDist >= 34 || fwdDist <= -34) && player.lateralPos + RaceScreen.playerRightExtent > this.lateralPos + this.getBoundLeft() && player.lateralPos - RaceScreen.playerLeftExtent < this.lateralPos + this.getBoundRight()) {
                    if (player.lateralPos < this.lateralPos && this.lateralPos < RaceScreen.roadHalfWidth - 40) {
                        if (this.targetPos < player.lateralPos + 40 + RaceScreen.playerRightMargin) {
                            this.targetPos = player.lateralPos + 40 + RaceScreen.playerRightMargin;
                        }
                    } else if (this.targetPos > player.lateralPos - 40 - RaceScreen.playerLeftMargin) {
                        this.targetPos = player.lateralPos - 40 - RaceScreen.playerLeftMargin;
                    }
                }
            } else if (fwdDist < 0) {
                this.heading = RaceScreen.randomBetween(this.headings[2], this.headings[1]);
            } else {
                this.heading = RaceScreen.randomBetween(this.headings[1], this.headings[0]);
            }
            if (RaceScreen.laneSurfaces[this.laneIndex] != 0) {
                switch (RaceScreen.laneSurfaces[this.laneIndex]) {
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
        int endTile = RaceScreen.track.currentTile + (RaceScreen.viewDistance >> 1);
        if ((this.tile >= RaceScreen.track.currentTile && this.tile <= endTile) || (endTile > RaceScreen.trackLength && this.tile <= endTile - RaceScreen.trackLength)) {
            super.alive = true;
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            int tileDist = Math.abs(RaceScreen.tileDistance(this.tile, RaceScreen.track.currentTile, RaceScreen.viewDistance >> 1));
            byte column = RaceScreen.distanceRows[tileDist % RaceScreen.distanceRows.length];
            if (tileDist < RaceScreen.drawDistance - 34) {
                for (int col = column; col < column + 34; ++col) {
                    int tileIndex = RaceScreen.track.rowCells[col];
                    int col2 = 0;
                    // each row word holds two object slots, at bit 0 and bit 16
                    while (col2 < 17) {
                        int cellIdx = (tileIndex >> col2 & 0x7FFF) - 1;
                        byte cellType = -1;
                        if (cellIdx >= 0 && RaceScreen.track.cellObjects[cellIdx] >= 0) {
                            cellType = RaceScreen.track.objectKinds[RaceScreen.track.cellObjects[cellIdx]];
                        }
                        if (cellType == -1 || cellType != 2 && cellType != 11 && cellType != 3) {
                            col2 += 16;
                            continue;
                        }
                        byte cellSubType = RaceScreen.track.cellObjects[cellIdx];
                        int attackGap;
                        if (RaceScreen.track.hitsObject(cellIdx, cellSubType, this) && (attackGap = RaceScreen.tileDistance(this.tile, player.tile, RaceScreen.viewDistance >> 1)) > 0 && attackGap < 51) {
                            if (cellType != 3) {
                                RaceScreen.track.cellObjects[cellIdx] = -1;
                            }
                            this.speed = 30;
                            this.speedFine = this.speed << 4;
                        }
                        short turnDir;
                        if ((turnDir = RaceScreen.track.cellCurves[cellIdx]) > 0 && this.lateralPos > 0) {
                            this.targetPos = this.lateralPos - RaceScreen.roadHalfWidth >> 1;
                        } else if (turnDir < 0 && this.lateralPos < 0) {
                            this.targetPos = this.lateralPos + RaceScreen.roadHalfWidth >> 1;
                        }
                        int playerGap;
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
            int lateralDelta = this.targetPos - this.lateralPos;
            Enemy[] enemies = RaceScreen.enemies;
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
                if (this.lateralPos > RaceScreen.roadHalfWidth + this.getBoundLeft() || this.lateralPos < -RaceScreen.roadHalfWidth + this.getBoundRight()) {
                    this.speedFine -= 32;
                    this.speed = this.speedFine >> 4;
                    if (this.speed <= 0) {
                        this.speedFine = 0;
                        this.speed = 0;
                    }
                    byte roadDir;
                    if ((roadDir = RaceScreen.roadDirections[this.tile % RaceScreen.roadDirections.length]) == 0) {
                        this.targetPos = 0;
                    } else if (roadDir > 0) {
                        this.targetPos = RaceScreen.roadHalfWidth + this.getBoundLeft();
                    } else {
                        this.targetPos = -RaceScreen.roadHalfWidth + this.getBoundRight();
                    }
                }
                boolean aheadEmpty = true;
                for (int i = 0; i < RaceScreen.enemies.length; ++i) {
                    if (RaceScreen.enemies[i] != this && Math.abs(RaceScreen.tileDistance(this.tile, RaceScreen.enemies[i].tile, RaceScreen.viewDistance >> 1)) < RaceScreen.viewDistance >> 1) {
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
                    if ((roadDir = RaceScreen.roadDirections[this.tile % RaceScreen.roadDirections.length]) == 0) {
                        this.targetPos = 0;
                    } else if (roadDir > 0) {
                        this.targetPos = RaceScreen.roadHalfWidth - this.getBoundRight();
                    } else {
                        this.targetPos = -RaceScreen.roadHalfWidth - this.getBoundLeft();
                    }
                }
            }
            super.x = RaceScreen.track.rowX[column] + RaceScreen.track.lateralOffset(this.lateralPos, column);
            if (column > 12) {
                super.x += (RaceScreen.track.rowX[column - 1] - RaceScreen.track.rowX[column]) - ((RaceScreen.track.rowX[column - 1] - RaceScreen.track.rowX[column]) * (tileDist - RaceScreen.rowDistances[column - 1])) / (RaceScreen.rowDistances[column] - RaceScreen.rowDistances[column - 1]);
            }
            super.y = RaceScreen.track.rowY[column];
            int turnScriptIndex = (column * this.frameSpeed - 1) / RaceScreen.framesPerRow;
            if (super.scriptIndex != turnScriptIndex) {
                super.selectFrame(turnScriptIndex, 0);
                super.playScript(turnScriptIndex, false);
            }
        } else if ((endTile = RaceScreen.tileDistance(this.tile, RaceScreen.track.currentTile, RaceScreen.viewDistance >> 1)) < 0 && endTile > -16) {
            super.alive = true;
            super.x = RaceScreen.track.rowX[0] + RaceScreen.track.lateralOffset(this.lateralPos, endTile);
            super.y = RaceScreen.track.rowY[0] - (2 * endTile);
            Enemy.visibleSprites[Enemy.visibleCount++] = this;
            super.selectFrame(0, 0);
            super.playScript(0, false);
            super.update();
        } else if (endTile > -100 && endTile < 0) {
            super.alive = true;
            super.x = (((this.lateralPos << 14) / RaceScreen.roadHalfWidth) * 100 / 3) >> 14;
            super.y = 27;
            super.x += MainCanvas.centerX;
            if (super.scriptIndex != super.animations.length - 1) {
                super.playScript(super.animations.length - 1, false);
                super.update();
            }
        } else {
            super.alive = false;
        }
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

    public static final void updateAll(Enemy[] sprites, boolean player) {
        Enemy[] array = sprites;
        int n = array.length;
        Enemy.visibleCount = 0;
        if (player) {
            RaceScreen.player.update();
        }
        for (int i = 0; i < n; ++i) {
            array[i].update();
        }
        // sort the visible sprites by tile, highest first, sweeping both ways
        boolean sorted = true;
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
        byte heading = (byte) (baseVal + this.headingOffset);
        if (this.headings == null) {
            this.headings = new byte[3];
        }
        this.headings[0] = heading;
        this.headings[1] = (byte) (heading - heading / 6);
        this.headings[2] = (byte) (heading - heading / 12);
    }
}
