/*
 * Runs the game as a thread that does one step per frame, chosen by state.screen. The step is the
 * level loader (loadStage), a transition timer (updateTransition) or the play step (updateFrame),
 * and after each step the canvas is repainted. In play, input moves the active player or the
 * vehicle they drive, then updateWorld moves units and projectiles and rebuilds terrainCost as a
 * per-cell stack of object indices, and drawScene paints the grid around the active player into
 * images[0] from those stacks. All data lives in the shared GameCore: playerScore and playerKills
 * hold each player's world x and y, where one grid cell is 60 units, and screen offsets come from
 * rotating by the view heading (24 steps of 15 degrees) and squashing the vertical by 10/15. The
 * fields score and bonus hold fixed-point cos and sin values scaled back with >> 12, and many
 * methods overwrite them as scratch, so each method sets them again before it rotates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Thread {
    public GameCore state;
    public ImageBank sprites;
    public SoundManager sounds;
    public SaveManager saveData;
    public GameCanvas canvas;
    /**
     * Every draw method writes through this field, so nothing may be drawn before loadStage has
     * run its moveDelay -1 step. Drawing goes into images[0], not straight to the screen.
     */
    public Graphics graphics;

    /**
     * sprites holds the images, sounds plays the tracks (playTrack, stopAll), and saveData
     * stores progress. graphics stays null until loadStage creates images[0].
     */
    public GameLoop(GameCore state,
             ImageBank sprites,
             SoundManager sounds,
             SaveManager saveData,
             GameCanvas canvas) {

        this.state = state;
        this.sprites = sprites;
        this.sounds = sounds;
        this.saveData = saveData;
        this.canvas = canvas;
    }

    /**
     * Draws a line about three pixels thick by adding copies shifted one pixel down-right and one
     * pixel up-left. The colour is forced to black and stays black for whatever draws next.
     */
    private void drawThickLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        graphics.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
    }

    /**
     * Interprets a line-art script, starting at offset c in data. Each record is a type-and-red
     * byte, a green-and-blue byte, then the type's operand bytes. Points are signed bytes doubled
     * and added to (x, y), so a script spans -256..254 pixels around its anchor. Callers pass
     * offsets taken from the trackX, trackY, trackLeft, trackRight and trackMid tables, or fixed
     * offsets such as 0 and 43, to pick one shape out of a shared script.
     */
    private void drawVectorScript(byte[] data, int x, int y, int c) {
        // The first two bytes at the offset are not drawing records and are skipped.
        c += 2;
        // A record whose first byte is 0 ends the script, so each script in data must hold that
        // terminator before the array ends.
        while (data[c] != 0) {
            byte type = data[c++];
            int red = (type & 15) << 4;
            // The shift happens on a signed byte, so a first byte with its top bit set gives a
            // negative type and falls to the default branch.
            type = (byte) (type >> 4);

            byte col = data[c++];
            // The >>> on a byte widened to int, masked with 15, still yields just the high nibble,
            // so green and blue are each 0..240 in steps of 16.
            int green = (col >>> 4 & 15) << 4;
            int blue = (col & 15) << 4;

            // Each channel gets a fixed lift and is capped at 255. Example: a red nibble of 15
            // gives 240 + 60 = 300, clamped to 255, and a nibble of 0 gives 60.
            green += 20;
            if (green > 255) green = 255;
            blue += 30;
            if (blue > 255) blue = 255;
            red += 60;
            if (red > 255) red = 255;

            graphics.setColor(red, green, blue);
            switch (type) {
                case 1: // line
                    // Both endpoints are doubled, so the operands 5, -3, 10, 0 draw from (x + 10,
                    // y - 6) to (x + 20, y).
                    graphics.drawLine(x + (data[c] << 1), y + (data[c + 1] << 1),
                            x + (data[c + 2] << 1), y + (data[c + 3] << 1));
                    c += 4;
                    break;
                case 2: // rect
                    // Only the corner is doubled; the width and height operands are used as given
                    // pixels.
                    graphics.fillRect(x + (data[c] << 1), y + (data[c + 1] << 1), data[c + 2], data[c + 3]);
                    c += 4;
                    break;
                // Type 3 reads no operand bytes, so the next byte is taken as the next record's
                // first byte.
                case 3: // no-op
                    break;
                case 4: // arc
                    // The arc box is doubled and both angles are multiplied by 4, so an angle byte
                    // of 90 means a full 360-degree fill.
                    graphics.fillArc(x + (data[c] << 1), y + (data[c + 1] << 1),
                            data[c + 2] << 1, data[c + 3] << 1, data[c + 4] << 2, data[c + 5] << 2);
                    c += 6;
                    break;
                default:
                    // The default branch also reads no operands; the loop goes on reading from the
                    // next byte.
                    System.out.println("no graphics.");
                    break;
            }
        }
    }

    /**
     * Draws object c from images[18], with its screen point taken from the rotated offsets
     * particleVx and particleVy. Type 4 shows the left 52-pixel-wide part of the strip. The other
     * types show a 29-pixel column starting 52 pixels in, lifted by bulletDamage. Type 5 also
     * clips that column to a 28-pixel-high band 50 pixels above its foot.
     */
    private void drawUnit(int c) {
        if (state.bulletLife[c] == 4) {

            // The clip spans the full screen height, so only the horizontal window picks the
            // frame.
            graphics.setClip(GameCore.halfBaseWidth + state.particleVx[c] - 26, 0, 52, GameCore.randomRange);
            graphics.drawImage(sprites.images[18], GameCore.halfBaseWidth + state.particleVx[c] - 26,
                    GameCore.randomRange - 38 - state.particleVy[c], Graphics.BOTTOM | Graphics.LEFT);

        } else {
            if (state.bulletLife[c] == 5) {
                graphics.setClip(GameCore.halfBaseWidth + state.particleVx[c] - 15, GameCore.randomRange - 38 -
                        state.particleVy[c] + state.bulletDamage[c] - 50, 29, 28);
            } else {
                graphics.setClip(GameCore.halfBaseWidth + state.particleVx[c] - 15, 0, 29, GameCore.randomRange);
            }
            graphics.drawImage(sprites.images[18], GameCore.halfBaseWidth + state.particleVx[c] - 15 - 52,
                    GameCore.randomRange - 38 - state.particleVy[c] + state.bulletDamage[c], Graphics.BOTTOM | Graphics.LEFT);
        }

        // Every clip in this class is set back to the whole screen after use; the later draws in
        // drawScene depend on that.
        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
    }

    /**
     * Draws the partner (player pauseFlag) in the alternate state that role 2 enters with dirX and
     * role 0 enters with dirY. It uses the slot 1 offsets that updateWorld computes for the
     * partner. The image sits 58 pixels left of the 29-pixel clip, so the third 29-pixel column of
     * images[41] or images[42] is shown.
     */
    private void drawPlayerMarker() {
        // playerLives holds the role index, copied from firstMan and secondMan in loadStage.
        if (state.playerLives[state.pauseFlag] == 2) {
            graphics.setClip(GameCore.halfBaseWidth - 14 + state.particleVx[1], 0, 29, GameCore.randomRange);
            graphics.drawImage(sprites.images[41], GameCore.halfBaseWidth - 14 - 58 +
                            state.particleVx[1], GameCore.randomRange - 38 - 19 - state.particleVy[1],
                    Graphics.VCENTER | Graphics.LEFT);
        }

        if (state.playerLives[state.pauseFlag] == 0) {
            graphics.setClip(GameCore.halfBaseWidth - 14 + state.particleVx[1], 0, 29, GameCore.randomRange);
            graphics.drawImage(sprites.images[42], GameCore.halfBaseWidth - 14 - 58 +
                            state.particleVx[1], GameCore.randomRange - 38 - 19 - state.particleVy[1],
                    Graphics.VCENTER | Graphics.LEFT);
        }

        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
    }

    // Draws the active player at the centre of the screen.
    private void drawCellOverlay() {
        int t = 0; // vertical offset while the player is hit
        // comboTimer 1 means the player is driving, the mode moveControlledUnit handles, so the
        // vehicle script is drawn instead of a sprite. Offset index 12 matches the formula that
        // case 11 in drawScene uses, (36 + itemCount - heading) % 24, because moveControlledUnit
        // keeps heading equal to itemCount, which leaves 36 % 24 = 12.
        if (state.comboTimer[state.keyState] == 1) {
            if (state.playerCount != 9) {
                drawVectorScript(state.tileMap, GameCore.halfBaseWidth, GameCore.randomRange - 38, state.trackX[12]);
                return;
            }
            drawVectorScript(state.enemyAnim, GameCore.halfBaseWidth, GameCore.randomRange - 38, state.trackMid[12]);
            return;
        }
        // playerState 1 is set when the player steps on tile 83, and a player in that state is not
        // drawn at all.
        if (state.playerState[state.keyState] == 1) return;
        // playerBombs counts down after damage (3 after a blast, 2 after a shot), and while it
        // runs the sprite is drawn 2 pixels lower.
        if (state.playerBombs[state.keyState] > 0) t = 2;

        // In the alternate state the frame column is (menuCursor >> 1) * 29. menuCursor runs 0..3
        // while moving and is set to 4 when idle by updateFrame, so columns 0, 0, 1, 1 alternate
        // while moving and column 2 is the idle pose.
        if (state.dirX == 1 && state.playerLives[state.keyState] == 2) {
            graphics.setClip(GameCore.halfBaseWidth - 14, 0, 29, GameCore.randomRange);
            graphics.drawImage(sprites.images[41], GameCore.halfBaseWidth - 14 -
                            (state.menuCursor >> 1) * 29, GameCore.randomRange - 18,
                    Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            return;
        }
        if (state.dirY == 1 && state.playerLives[state.keyState] == 0) {
            graphics.setClip(GameCore.halfBaseWidth - 14, 0, 29, GameCore.randomRange);
            graphics.drawImage(sprites.images[42], GameCore.halfBaseWidth - 14 -
                            (state.menuCursor >> 1) * 29, GameCore.randomRange - 18,
                    Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            return;
        }
        // Only a player still in (playerAmmo -1 or more) gets the normal body. c is the baseline
        // above the screen bottom: 55 for role 1 and 58 for every other role.
        if (state.playerAmmo[state.keyState] > -1) {
            int c;
            if (state.playerLives[state.keyState] == 1) {
                c = 55;
            } else {
                c = 58;
            }
            // playerHp is raised by isPassable and interactTile on tiles 11..15 and sinks the
            // sprite by that many pixels. While it is above 0, rings are drawn around the player
            // and the walking frames of images[9] are left out.
            if (state.playerHp[state.keyState] > 0) {
                drawSignalRings(GameCore.halfBaseWidth, GameCore.randomRange - 38);
            }

            graphics.setClip(GameCore.halfBaseWidth - 11, GameCore.randomRange - 58 + t, 22, 20);
            // images[9] is drawn in 22-pixel columns picked by menuCursor while moving. When idle
            // (menuCursor 4) it is anchored 20 pixels higher, so a different part of the image
            // falls inside the 22 by 20 clip.
            if (state.playerHp[state.keyState] == 0 &&
                    state.menuCursor < 4) {
                graphics.drawImage(sprites.images[9], GameCore.halfBaseWidth - 11 -
                                state.menuCursor * 22,
                        GameCore.randomRange - 18 + t, Graphics.BOTTOM | Graphics.LEFT);
            } else if (state.playerHp[state.keyState] == 0) {
                graphics.drawImage(sprites.images[9], GameCore.halfBaseWidth - 11,
                        GameCore.randomRange - 38 + t, Graphics.BOTTOM | Graphics.LEFT);
            }
            // cursorCol is the grenade wind-up count set to 4 by updateVehicleState. While it is 0
            // the whole body is shown. The clip is 2 * roleHalfWidth wide and the image starts 5 *
            // roleHalfWidth left of centre, so the third frame is shown. Example: roleHalfWidth 10
            // gives a 20-pixel window 40 pixels into the strip.
            if (state.cursorCol == 0) {
                graphics.setClip(GameCore.halfBaseWidth - state.roleHalfWidth[state.playerLives[state.keyState]], 0,
                        state.roleHalfWidth[state.playerLives[state.keyState]] + state.roleHalfWidth[state.playerLives[state.keyState]],
                        GameCore.randomRange);
                // images[10 + role] holds one strip per role. menuCursor % 2 bobs the body by one
                // pixel on alternate walk frames.
                graphics.drawImage(sprites.images[10 + state.playerLives[state.keyState]], GameCore.halfBaseWidth -
                                5 * state.roleHalfWidth[state.playerLives[state.keyState]],
                        GameCore.randomRange + t - c +
                                state.playerHp[state.keyState] + state.menuCursor % 2, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.setClip(GameCore.halfBaseWidth - state.roleHalfWidth[state.playerLives[state.keyState]], 0, 17, GameCore.randomRange);
                graphics.drawImage(sprites.images[10 + state.playerLives[state.keyState]], GameCore.halfBaseWidth -
                                5 * state.roleHalfWidth[state.playerLives[state.keyState]],
                        GameCore.randomRange + t - c +
                                state.playerHp[state.keyState] + state.menuCursor % 2, Graphics.BOTTOM | Graphics.LEFT);
                // During the wind-up only the left 17 pixels of the body are drawn, and a 12-pixel
                // arm frame from images[40] is laid beside it. The strip is shifted by 48 - 12 *
                // cursorCol, so cursorCol 4 shows column 0 and cursorCol 1 shows column 3.
                graphics.setClip(GameCore.halfBaseWidth + 4, 0, 12, GameCore.randomRange);
                graphics.drawImage(sprites.images[40], GameCore.halfBaseWidth + 4 -
                        48 + 12 * state.cursorCol, GameCore.randomRange + t - c +
                        state.playerHp[state.keyState] + state.menuCursor % 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
        }
        // A player who is out and not sinking is drawn as images[16] in two pieces. One is a
        // 27-pixel ground band; the other is an 18-pixel upper band whose row is chosen by the
        // role, 18 pixels per role index.
        if (state.playerAmmo[state.keyState] < 0 && state.playerHp[state.keyState] == 0) {
            graphics.setClip(0, GameCore.randomRange - 38, GameCore.baseWidth, 27);
            graphics.drawImage(sprites.images[16], GameCore.halfBaseWidth, GameCore.randomRange - 38 + 27, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setClip(0, GameCore.randomRange - 38 - 18, GameCore.baseWidth, 18);
            graphics.drawImage(sprites.images[16], GameCore.halfBaseWidth, GameCore.randomRange - 38 - 18 - 18 *
                    state.playerLives[state.keyState], Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
        }
    }

    /**
     * Draws three nested grey ellipses, each split into an upper and a lower 120-degree arc so the
     * sides stay open. hitCount cycles 0..3 in updateFrame and widens every ring by 2 pixels per
     * step, so the rings pulse over four frames.
     */
    private void drawSignalRings(int x, int y) {
        int flag = 0;
        graphics.setColor(192, 192, 192);
        // Each inner-to-outer step moves the box out by 4 pixels and widens it by 8.
        for (int i = 0; i < 3; i++) {
            graphics.drawArc(x - 10 - state.hitCount - (i << 2), y - 7 - state.hitCount - (i << 2),
                    20 + (state.hitCount << 1) + (i << 3), 9 + (state.hitCount << 1) + (i << 3), 120, 120);
            graphics.drawArc(x - 10 - state.hitCount - (i << 2), y - 7 - state.hitCount - (i << 2),
                    20 + (state.hitCount << 1) + (i << 3), 9 + (state.hitCount << 1) + (i << 3), 300, 120);
        }

        // extra rings trailing the player while moving
        if (x == GameCore.halfBaseWidth && y == GameCore.randomRange - 38 && state.missCount != 0) {
            // flag is the sign of missCount, which updateFrame keeps within -2..2 from the move
            // input, so the extra rings trail above or below the player by 12 pixels per step.
            if (state.missCount > 0) flag = 1;
            if (state.missCount < 0) flag = -1;
            for (int i = 1; i <= Math.abs(state.missCount); i++) {
                // Step i draws rings c = i..2, so the first trailing step draws two rings and the
                // second draws one. Example: missCount -2 draws rings 1 and 2 at y - 19 and ring 2
                // only at y - 31.
                for (int c = Math.abs(i); c < 3; c++) {
                    graphics.drawArc(x - 10 - i * 3 - state.hitCount - (c << 2), y - 7 + flag * i * 12 - state.hitCount - (c << 2),
                            20 + i * 6 + (state.hitCount << 1) + (c << 3), 10 + (state.hitCount << 1) + (c << 3), 120, 120);
                    graphics.drawArc(x - 10 - i * 3 - state.hitCount - (c << 2), y - 7 + flag * i * 12 - state.hitCount - (c << 2),
                            20 + i * 6 + (state.hitCount << 1) + (c << 3), 10 + (state.hitCount << 1) + (c << 3), 300, 120);
                }
            }
        }
    }

    // Renders the visible tiles, objects and the HUD.
    private void drawScene() {

        int x, y, z, t, c;
        // playerRank 1 is set by tiles 55..57 in interactTile. In that rank the screen is cleared
        // to black, and only the codes let through below are drawn.
        if (state.playerRank[state.keyState] == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
        }
        // playerCount is the level number (loadStage builds the map file name from it), and level
        // 4 gets a green fill below the top 20 rows.
        if (state.playerCount == 4) {
            graphics.setColor(91, 148, 97);
            graphics.fillRect(0, 20, GameCore.baseWidth, GameCore.randomRange);

        }
        // levelData[heading] holds relative cell offsets as (x, y) pairs, and levelHeight[heading]
        // holds the matching screen points for that view heading. bandData[heading] is the byte
        // count, so c steps by 2.
        for (c = 0; c < state.bandData[state.heading]; c += 2) {
            x = state.levelData[state.heading][c];
            y = state.levelData[state.heading][c + 1];

            // selectedRole and difficulty hold the active player's cell column and row, set in
            // updateFrame. Cells outside the 22 by 22 grid read as code 0, and x is reused to hold
            // that code for the rest of this pass.
            x = state.selectedRole + x > -1 &&
                    state.selectedRole + x < 22
                    && state.difficulty + y > -1 &&
                    state.difficulty + y < 22 ? state.terrainGrid[state.selectedRole + x][state.difficulty + y] : 0;
            // In rank 0 every cell gets the floor tile, except codes 11..15, 47 and 17.
            if (state.playerRank[state.keyState] == 0 && (x < 11 || x > 15) && x != 47 && x != 17) {
                graphics.drawImage(sprites.images[35], state.levelHeight[state.heading][c] -
                        state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                        state.rewardScore, Graphics.BOTTOM | Graphics.LEFT);
            }
            // In rank 1 the floor is drawn only under codes 60..69, 21 and 100 or more.
            if (state.playerRank[state.keyState] == 1 && (x > 59 && x < 70 || x == 21 || x > 99)) {
                graphics.drawImage(sprites.images[35], state.levelHeight[state.heading][c] -
                        state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                        state.rewardScore, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Codes 11..14 use an animated 83 by 55 tile from images[45]. resultType cycles 0..2
            // each frame in updateFrame, which picks the column.
            if (x > 10 && x < 15) {
                graphics.setClip(state.levelHeight[state.heading][c] -
                        state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                        55 - state.rewardScore, 83, 55);
                graphics.drawImage(sprites.images[45], state.levelHeight[state.heading][c] -
                                state.enemyKillScore - state.resultType * 83,
                        state.levelHeight[state.heading][c + 1] -
                                state.rewardScore, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            }

        }

        // The second pass draws the debris codes 53 and 5 after the floor, so they cover it but
        // stay under the objects of the third pass. x is again replaced by the cell code inside
        // the condition.
        for (c = 0; c < state.bandData[state.heading]; c += 2) {
            x = state.levelData[state.heading][c];
            y = state.levelData[state.heading][c + 1];

            if (state.selectedRole + x > -1 &&
                    state.selectedRole + x < 22
                    && state.difficulty + y > -1 &&
                    state.difficulty + y < 22 &&
                    ((x = state.terrainGrid[state.selectedRole + x][state.difficulty + y]) == 53 || x == 5)) {
                graphics.setClip(state.levelHeight[state.heading][c] -
                        state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                        55 - state.rewardScore, 83, 55);
                graphics.drawImage(sprites.images[53], state.levelHeight[state.heading][c] -
                        state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                        state.rewardScore, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            }
        }

        // The third pass draws each cell's fixed object, then the objects stacked in terrainCost
        // for that cell, then the player at offset (0, 0). x and y keep their relative offsets
        // here, and the code is held in b.
        for (c = 0; c < state.bandData[state.heading]; c += 2) {
            x = state.levelData[state.heading][c];
            y = state.levelData[state.heading][c + 1];

            if (state.selectedRole + x > -1 &&
                    state.selectedRole + x < 22
                    && state.difficulty + y > -1 &&
                    state.difficulty + y < 22) {
                byte b = state.terrainGrid[state.selectedRole + x][state.difficulty + y];
                // Only heading % 6 picks the bulletX, bulletY and bulletZ offsets added to the
                // sprites, so headings six steps apart share them.
                int wobble = state.heading % 6;

                // In rank 1 every code below 60 except 21 and 26 is treated as empty, so rank-0
                // objects vanish there.
                if (state.playerRank[state.keyState] == 1 && b < 60 && b != 21 && b != 26) {
                    b = 0;
                }

                // Codes 63, 62, 69, 61 and 67 break out in rank 0 and otherwise fall into the case
                // below them. That gives each of them the same picture as its partner code, seen
                // only in rank 1.
                switch (b) {
                    case 2:
                    case 42:
                        graphics.drawImage(sprites.images[26], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 29, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 3:
                    case 45:
                        graphics.drawImage(sprites.images[29], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 10, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 63:
                        if (state.playerRank[state.keyState] == 0) break;
                    case 4:
                    case 36:
                    case 38:
                        // The 24-pixel clip band starts 12 pixels above the anchor, while the
                        // image is drawn 34 pixels above it. That shows a lower slice of
                        // images[19].
                        graphics.setClip(0, state.levelHeight[state.heading][c + 1] - state.rewardScore - state.bulletY[wobble] - 12,
                                GameCore.baseWidth, 24);
                        graphics.drawImage(sprites.images[19], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] - 34, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                        break;
                    case 13:
                        graphics.drawImage(sprites.images[57], state.levelHeight[state.heading][c] -
                                state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore,
                                Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 16:
                        graphics.drawImage(sprites.images[31], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 17:
                        graphics.drawImage(sprites.images[36], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 18:
                        graphics.drawImage(sprites.images[31], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 19:
                        graphics.drawImage(sprites.images[21], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 20:
                        graphics.drawImage(sprites.images[21], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 21:
                        if (state.playerRank[state.keyState] == 1) {
                            graphics.drawImage(sprites.images[63], state.levelHeight[state.heading][c] +
                                    state.bulletX[wobble] - state.enemyKillScore,
                                    state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                            state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                    // Codes 22..24 draw nothing. When this cell has no stacked object and the
                    // neighbour below-right (22), below (23) or right (24) holds exactly one index
                    // (1..63), that index is copied here, so the object is also drawn when this
                    // cell is reached. The copy lasts until updateWorld clears terrainCost.
                    case 22:
                        if (state.terrainCost[state.selectedRole + x][state.difficulty + y] == 0 &&
                                state.terrainCost[state.selectedRole + x + 1][state.difficulty + y + 1] > 0 &&
                                state.terrainCost[state.selectedRole + x + 1][state.difficulty + y + 1] < 64) {
                            state.terrainCost[state.selectedRole + x][state.difficulty + y] =
                                    state.terrainCost[state.selectedRole + x + 1][state.difficulty + y + 1];
                        }
                        break;
                    case 23:
                        if (state.terrainCost[state.selectedRole + x][state.difficulty + y] == 0 &&
                                state.terrainCost[state.selectedRole + x][state.difficulty + y + 1] > 0 &&
                                state.terrainCost[state.selectedRole + x][state.difficulty + y + 1] < 64) {
                            state.terrainCost[state.selectedRole + x][state.difficulty + y] =
                                    state.terrainCost[state.selectedRole + x][state.difficulty + y + 1];
                        }
                        break;
                    case 24:
                        if (state.terrainCost[state.selectedRole + x][state.difficulty + y] == 0 &&
                                state.terrainCost[state.selectedRole + x + 1][state.difficulty + y] > 0 &&
                                state.terrainCost[state.selectedRole + x + 1][state.difficulty + y] < 64) {
                            state.terrainCost[state.selectedRole + x][state.difficulty + y] =
                                    state.terrainCost[state.selectedRole + x + 1][state.difficulty + y];
                        }
                        break;
                    // In rank 1, code 26 covers a 113 by 115 area above the cell in black.
                    case 26:
                        graphics.setColor(0, 0, 0);
                        if (state.playerRank[state.keyState] == 1) {
                            graphics.fillRect(state.levelHeight[state.heading][c] -
                                    state.enemyKillScore - 15, state.levelHeight[state.heading][c + 1] -
                                    state.rewardScore - 115, 113, 115);
                        }
                        break;
                    // Code 31 cells come from the level-10 hazard in updateFrame, where shakeTimer
                    // counts down. While it is under 16 an object falls 16 pixels per frame toward
                    // the cell, over a grey shadow that grows from 2 to 32 pixels wide as it
                    // lands. shakeTimer changes only while pauseTimer is 1 (level 10); elsewhere
                    // it stays 0, so a 31 cell explodes the first time it is drawn.
                    case 31:
                        if (state.shakeTimer < 16) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(state.levelHeight[state.heading][c] +
                                    state.bulletX[wobble] - state.enemyKillScore - 3,
                                    state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                            state.bulletZ[wobble] - (state.shakeTimer << 4), 6, 8);
                            graphics.drawImage(sprites.images[54], state.levelHeight[state.heading][c] +
                                    state.bulletX[wobble] - state.enemyKillScore,
                                    state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                            state.bulletZ[wobble] - 10 - (state.shakeTimer << 4), Graphics.BOTTOM | Graphics.HCENTER);
                            graphics.setColor(96, 96, 96);
                            graphics.fillArc(state.levelHeight[state.heading][c] +
                                            state.bulletX[wobble] - state.enemyKillScore - 16 + state.shakeTimer,
                                    state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                            state.bulletZ[wobble] - 16 + state.shakeTimer, 32 - (state.shakeTimer << 1), 16 - state.shakeTimer, 0, 360);

                        }
                        // On landing, the blast damages everything within one cell through
                        // explodeAt, and the cell becomes code 100, the first step of the
                        // explosion countdown that updateWorld advances.
                        if (state.shakeTimer == 0) {

                            explodeAt(state.selectedRole + x, state.difficulty + y, 1);
                            state.terrainGrid[state.selectedRole + x][state.difficulty + y] = (byte) 100;

                        }
                    // Case 31 has no break, so it continues into this rank test, and in rank 1 it
                    // also draws the images[19] band.
                    case 62:
                        if (state.playerRank[state.keyState] == 0) break;
                    case 35:
                    case 37:
                        graphics.setClip(0, state.levelHeight[state.heading][c + 1] - state.rewardScore - state.bulletY[wobble] - 11,
                                GameCore.baseWidth, 22);
                        graphics.drawImage(sprites.images[19], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] - 11, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                        break;
                    case 69:
                        if (state.playerRank[state.keyState] == 0) break;
                    case 32:
                        graphics.drawImage(sprites.images[47], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 33:
                        graphics.drawImage(sprites.images[58], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble], Graphics.BOTTOM | Graphics.HCENTER);

                        break;
                    case 34:
                        graphics.drawImage(sprites.images[48], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 39:
                        graphics.setClip(0, state.levelHeight[state.heading][c + 1] - state.rewardScore - state.bulletY[wobble] - 16,
                                GameCore.baseWidth, 32);
                        graphics.drawImage(sprites.images[23], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] - 16, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                        break;
                    case 40:
                        graphics.setClip(0, state.levelHeight[state.heading][c + 1] - state.rewardScore - state.bulletY[wobble] - 14,
                                GameCore.baseWidth, 28);
                        graphics.drawImage(sprites.images[23], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] - 46, Graphics.TOP | Graphics.HCENTER);
                        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                        break;
                    case 41:
                        graphics.drawImage(sprites.images[25], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 43:
                        graphics.drawImage(sprites.images[26], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 44:
                        graphics.drawImage(sprites.images[28], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 8, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 46:
                        graphics.drawImage(sprites.images[30], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble] + 12, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 47:
                        graphics.drawImage(sprites.images[37], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore - 8,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble] + 3, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(sprites.images[37], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore + 14,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble] + 3, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 49:
                        graphics.drawImage(sprites.images[43], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 50:
                        graphics.drawImage(sprites.images[61], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 61:
                        if (state.playerRank[state.keyState] == 0) break;
                    case 51:
                        graphics.drawImage(sprites.images[46], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 52:
                        graphics.drawImage(sprites.images[44], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletY[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 55:
                    case 56:
                    case 57:
                        graphics.drawImage(sprites.images[55], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 67:
                        if (state.playerRank[state.keyState] == 0) break;
                    case 58:
                        graphics.drawImage(sprites.images[62], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 64:
                    case 65:
                    case 66:
                        if (state.playerRank[state.keyState] == 1) {
                            graphics.drawImage(sprites.images[56], state.levelHeight[state.heading][c] +
                                    state.bulletX[wobble] - state.enemyKillScore,
                                    state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                            state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        break;
                    case 68:
                    case 86:
                        // barrier
                        graphics.setColor(96, 96, 96);
                        // The barrier is a grey line between two points from arcPoints and
                        // arcRadii, one for the heading and one for the heading half a turn away.
                        // Its angle therefore follows the view.
                        graphics.drawLine(state.levelHeight[state.heading][c] -
                                state.enemyKillScore + state.arcPoints[state.heading],
                                state.levelHeight[state.heading][c + 1] - state.rewardScore - 8 -
                                        state.arcRadii[state.heading],
                                state.levelHeight[state.heading][c] - state.enemyKillScore + state.arcPoints[(state.heading + 12) % 24],
                                state.levelHeight[state.heading][c + 1] - state.rewardScore - 8 -
                                        state.arcRadii[(state.heading + 12) % 24]);
                        break;
                    case 87:
                        graphics.drawImage(sprites.images[38], state.levelHeight[state.heading][c] +
                                state.bulletX[wobble] - state.enemyKillScore,
                                state.levelHeight[state.heading][c + 1] - state.rewardScore -
                                        state.bulletZ[wobble], Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                        // Codes 100..110 are explosion frames. updateWorld adds 1 per frame, and b
                        // - 100 picks the frame offset in the explosion script. Example: code 103
                        // draws from trackY[3].
                        drawVectorScript(state.mapLayer, state.levelHeight[state.heading][c] + state.bulletX[wobble] -
                                state.enemyKillScore, state.levelHeight[state.heading][c + 1] -
                                state.rewardScore - state.bulletZ[wobble], state.trackY[b - 100]);
                        break;
                    default:
                        break;
                }
                int objects;
                // terrainCost was cleared and refilled by updateWorld this frame. Each push
                // shifted the value left 6 bits and added an index, so the loop reads the most
                // recent index first.
                if ((objects = state.terrainCost[state.selectedRole + x][state.difficulty + y]) > 0) {
                    // each cell holds a stack of 6-bit object indices
                    while (objects > 0) {
                        // t is one object index, 1..63. z lifts the sprite 3 pixels up and left
                        // when t is the object tryAttack marked in optionIndex this frame; only
                        // types 2 and 3 use z.
                        t = objects & 0x3f;
                        objects >>= 6;
                        z = 0;
                        if (t == state.optionIndex) z = 3;

                        // The object type in bulletLife picks the drawing. Slots 0 and 1 are type
                        // 0, and updateWorld writes index 1 into the partner's cell.
                        switch (state.bulletLife[t]) {
                            case 0: // second player
                                // The partner is drawn only if still in, not driving, not hidden
                                // and in the same rank as the active player. The rank sum is 1
                                // only when one player is in rank 0 and the other in rank 1.
                                if (state.playerAmmo[state.pauseFlag] > -1 && state.comboTimer[state.pauseFlag] == 0
                                        && state.playerState[state.pauseFlag] == 0
                                        && state.playerRank[state.keyState] + state.playerRank[state.pauseFlag] != 1) {
                                    // The alternate states of role 2 and role 0 are drawn by
                                    // drawPlayerMarker; the break skips the normal body.
                                    if (state.dirX == 1 && state.playerLives[state.pauseFlag] == 2) {
                                        drawPlayerMarker();
                                        break;
                                    }
                                    if (state.dirY == 1 && state.playerLives[state.pauseFlag] == 0) {
                                        drawPlayerMarker();
                                        break;
                                    }
                                    int offset;
                                    if (state.playerLives[state.pauseFlag] == 1) {
                                        offset = 55;
                                    } else {
                                        offset = 58;
                                    }
                                    if (state.playerHp[state.pauseFlag] > 0) {
                                        drawSignalRings(GameCore.halfBaseWidth + state.particleVx[1],
                                                GameCore.randomRange - 38 - state.particleVy[1]);
                                    }
                                    graphics.setClip(GameCore.halfBaseWidth - 11 + state.particleVx[1],
                                            GameCore.randomRange - 38 - 20 - state.particleVy[1], 22, 20);
                                    if (state.playerHp[state.pauseFlag] == 0) {
                                        // facingFrame[1] comes from updateUnitFacing and picks the
                                        // 22-pixel column of images[9], so the partner's walking
                                        // frame shows which way they face relative to the view.
                                        graphics.drawImage(sprites.images[9], GameCore.halfBaseWidth - 11 + state.particleVx[1]
                                                        - 22 * state.facingFrame[1],
                                                GameCore.randomRange - 38 - state.particleVy[1], Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                    graphics.setClip(GameCore.halfBaseWidth - state.roleHalfWidth[state.playerLives[state.pauseFlag]]
                                                    + state.particleVx[1], 0,
                                            state.roleHalfWidth[state.playerLives[state.pauseFlag]]
                                                    + state.roleHalfWidth[state.playerLives[state.pauseFlag]], GameCore.randomRange);
                                    // The frame step is twice roleHalfWidth per facing. Example:
                                    // roleHalfWidth 10 and facingFrame 3 move the strip 60 pixels
                                    // left.
                                    graphics.drawImage(sprites.images[10 + state.playerLives[state.pauseFlag]],
                                            GameCore.halfBaseWidth - state.roleHalfWidth[state.playerLives[state.pauseFlag]]
                                                    + state.particleVx[1]
                                                    - (state.roleHalfWidth[state.playerLives[state.pauseFlag]] * state.facingFrame[1] << 1),
                                            GameCore.randomRange - offset + state.playerHp[state.pauseFlag] - state.particleVy[1],
                                            Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                    break;
                                }
                                // A partner who is out and not sinking is drawn lying down, with
                                // the same two images[16] bands the active player gets when out.
                                if (state.playerHp[state.pauseFlag] == 0 && state.comboTimer[state.pauseFlag] == 0
                                        && state.playerState[state.pauseFlag] == 0
                                        && state.playerRank[state.keyState] + state.playerRank[state.pauseFlag] != 1) {
                                    graphics.setClip(0, GameCore.randomRange - 22 - 38 - state.particleVy[t], GameCore.baseWidth, 27);
                                    graphics.drawImage(sprites.images[16], GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - 22 - state.particleVy[t] + 27, Graphics.BOTTOM | Graphics.HCENTER);
                                    graphics.setClip(0, GameCore.randomRange - 22 - 38 - 18 - state.particleVy[t], GameCore.baseWidth, 18);
                                    graphics.drawImage(sprites.images[16], GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - 22 - 18 - state.particleVy[t]
                                                    - 18 * state.playerLives[state.pauseFlag], Graphics.TOP | Graphics.HCENTER);
                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                }
                                break;
                            // A unit that tryAttack hit this frame (optionIndex) is drawn by
                            // drawUnit instead of its normal sprite.
                            case 1:
                            case 5:
                                if (t == state.optionIndex) {
                                    drawUnit(t);
                                    break;
                                }
                                // A living unit is drawn from images[32] in two parts. The
                                // 24-pixel lower part uses column bulletSpeed, the walk phase
                                // updateWorld advances 0..3 when the unit moves, and row
                                // facingFrame; it is left out when bulletDamage is set. The
                                // 29-pixel upper part uses column facingFrame and is lowered by
                                // bulletDamage.
                                if (state.objectHp[t] > 0) {
                                    if (state.bulletDamage[t] > 0) {
                                        drawSignalRings(GameCore.halfBaseWidth + state.particleVx[t], GameCore.randomRange - 40 -
                                                state.particleVy[t]);
                                    }
                                    graphics.setClip(GameCore.halfBaseWidth - 12 + state.particleVx[t],
                                            GameCore.randomRange - 38 - 24 - state.particleVy[t], 24, 24);
                                    // bulletDamage is 20 for units made from map code 75. Such a
                                    // unit shows rings and no lower part, which matches the
                                    // playerHp sinking used for players.
                                    if (state.bulletDamage[t] == 0) {
                                        graphics.drawImage(sprites.images[32], GameCore.halfBaseWidth - 11 + state.particleVx[t] -
                                                        state.bulletSpeed[t] * 24,
                                                GameCore.randomRange - 38 - state.particleVy[t] + state.facingFrame[t] * 24,
                                                Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                    graphics.setClip(GameCore.halfBaseWidth - 12 + state.particleVx[t],
                                            GameCore.randomRange - 38 - 24 - 29 - state.particleVy[t] +
                                                    state.bulletDamage[t], 24, 29);
                                    graphics.drawImage(sprites.images[32], GameCore.halfBaseWidth - 12 + state.particleVx[t] -
                                                    24 * state.facingFrame[t],
                                            GameCore.randomRange - 38 - 24 - state.particleVy[t] +
                                                    state.bulletDamage[t] + 96, Graphics.BOTTOM | Graphics.LEFT);

                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                    break;
                                }
                                // A unit with objectHp 0 is drawn as the images[33] remains,
                                // unless bulletDamage hides it.
                                if (state.bulletDamage[t] == 0) {
                                    graphics.drawImage(sprites.images[33], GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - 22 - state.particleVy[t], Graphics.VCENTER | Graphics.HCENTER);
                                }
                                break;
                            // A type 2 unit is drawn for a viewer in rank 1, or for a viewer in
                            // rank 0 when the unit's cell code is below 60. A unit standing on
                            // rank-1 ground is hidden from rank 0.
                            case 2:
                                if (state.playerRank[state.keyState] != 1 && (state.playerRank[state.keyState] != 0
                                        || state.terrainGrid[state.particleX[t] / 60][state.particleY[t] / 60] >= 60)) {
                                    break;
                                }
                                if (state.objectHp[t] > 0) {
                                    // Facings 0 and 2 use 23 by 47 frames side by side. Facings 1
                                    // and 3 use 21-pixel-high bands stacked below them.
                                    // facingFrame >> 1 picks column 0 or 1, or band 0 or 1.
                                    // Example: facing 2 moves the strip 23 pixels left.
                                    if (state.facingFrame[t] != 1 && state.facingFrame[t] != 3) {
                                        graphics.setClip(GameCore.halfBaseWidth - 11 + state.particleVx[t] - z,
                                                GameCore.randomRange - 38 - 30 - state.particleVy[t] - z, 23, 47);
                                        graphics.drawImage(sprites.images[51], GameCore.halfBaseWidth - 11 + state.particleVx[t]
                                                        - 23 * (state.facingFrame[t] >> 1) - z,
                                                GameCore.randomRange - 38 - 30 - state.particleVy[t] - z, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.setClip(0, GameCore.randomRange - 38 - 21 - state.particleVy[t] - z,
                                                GameCore.baseWidth, 21);
                                        graphics.drawImage(sprites.images[51], GameCore.halfBaseWidth + state.particleVx[t] - z,
                                                GameCore.randomRange - 38 - state.particleVy[t]
                                                        + 21 * (state.facingFrame[t] >> 1) - z, Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                    break;
                                }
                                graphics.drawImage(sprites.images[33], GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - 19 - state.particleVy[t], Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            // Type 3 uses the same facing layout as type 2, with 20 by 53 frames
                            // and 37-pixel bands from images[52], and no rank test.
                            case 3:
                                if (state.objectHp[t] > 0) {
                                    if (state.facingFrame[t] != 1 && state.facingFrame[t] != 3) {
                                        graphics.setClip(GameCore.halfBaseWidth - 10 + state.particleVx[t] - z,
                                                GameCore.randomRange - 38 - 53 - state.particleVy[t] - z, 20, 53);
                                        graphics.drawImage(sprites.images[52], GameCore.halfBaseWidth - 10 + state.particleVx[t]
                                                        - 20 * (state.facingFrame[t] >> 1) - z,
                                                GameCore.randomRange - 38 - 53 - state.particleVy[t] - z, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.setClip(0, GameCore.randomRange - 38 - 37 - state.particleVy[t] - z,
                                                GameCore.baseWidth, 37);
                                        graphics.drawImage(sprites.images[52], GameCore.halfBaseWidth + state.particleVx[t] - z,
                                                GameCore.randomRange - 38 - state.particleVy[t]
                                                        + 37 * (state.facingFrame[t] >> 1) - z, Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                    break;
                                }
                                graphics.drawImage(sprites.images[33], GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - 19 - state.particleVy[t], Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            // Type 4 follows type 1 with images[49] and images[50]; here
                            // bulletDamage changes only the clip of the upper part.
                            case 4:
                                if (t == state.optionIndex) {
                                    drawUnit(t);
                                    break;
                                }
                                if (state.objectHp[t] > 0) {
                                    graphics.setClip(GameCore.halfBaseWidth - 12 + state.particleVx[t],
                                            GameCore.randomRange - 38 - 24 - state.particleVy[t], 24, 24);
                                    graphics.drawImage(sprites.images[49], GameCore.halfBaseWidth - 11 + state.particleVx[t]
                                                    - state.bulletSpeed[t] * 24,
                                            GameCore.randomRange - 38 - state.particleVy[t] + state.facingFrame[t] * 24,
                                            Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.setClip(GameCore.halfBaseWidth - 12 + state.particleVx[t],
                                            GameCore.randomRange - 38 - 24 - 27 - state.particleVy[t] + state.bulletDamage[t], 24, 27);
                                    graphics.drawImage(sprites.images[49], GameCore.halfBaseWidth - 12 + state.particleVx[t]
                                                    - 24 * state.facingFrame[t],
                                            GameCore.randomRange - 38 - 24 - state.particleVy[t] + 96, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                    break;
                                }
                                if (state.bulletDamage[t] == 0) {
                                    graphics.drawImage(sprites.images[50], GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - 22 - state.particleVy[t], Graphics.VCENTER | Graphics.HCENTER);
                                }
                                break;
                            // Type 7 stores its index in frameCounter on two of every three
                            // frames, while fadeStep is still 0. It is drawn as a body from column
                            // 2 of images[13] and a head from images[9], whose column is the walk
                            // phase bulletDir.
                            case 7:
                                if (state.fadeStep == 0 && state.resultType < 2) {
                                    state.frameCounter = t;
                                }
                                graphics.setClip(GameCore.halfBaseWidth + state.particleVx[t] - 13, 0, 26, GameCore.randomRange);
                                graphics.drawImage(sprites.images[13], GameCore.halfBaseWidth + state.particleVx[t] - 13 - 52,
                                        GameCore.randomRange - 38 - 20 - state.particleVy[t], Graphics.BOTTOM | Graphics.LEFT);
                                graphics.setClip(GameCore.halfBaseWidth + state.particleVx[t] - 11,
                                        GameCore.randomRange - 38 - state.particleVy[t] - 20, 22, 20);
                                graphics.drawImage(sprites.images[9], GameCore.halfBaseWidth + state.particleVx[t] - 11
                                                - 22 * state.bulletDir[t],
                                        GameCore.randomRange - 38 - 20 - state.particleVy[t], Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                break;
                            case 11:
                                if (state.playerCount != 9) {
                                    // (36 + itemCount - heading) % 24 is the unit heading relative
                                    // to the view plus half a turn, kept positive. Both indices
                                    // are 0..23, so the sum is 13..59. Example: itemCount 3,
                                    // heading 20 gives 19.
                                    drawVectorScript(state.tileMap, GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - state.particleVy[t],
                                            state.trackX[(36 + state.itemCount - state.heading) % 24]);
                                } else {
                                    drawVectorScript(state.enemyAnim, GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - state.particleVy[t],
                                            state.trackMid[(36 + state.itemCount - state.heading) % 24]);
                                }

                                // lives names the vehicle for a draw after the loop. It is cleared
                                // here because the vehicle has already been drawn in its own cell.
                                state.lives = 0;
                                break;
                            case 13:
                                // loadProgress lifts the whole object as updateFrame raises it at
                                // level end. The second piece, 50 pixels higher, switches between
                                // script offsets 0 and 43 with the parity of hitCount, a two-frame
                                // animation.
                                drawVectorScript(state.enemyHp, GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - state.particleVy[t] - state.loadProgress,
                                        state.trackRight[(36 - state.heading) % 24]);
                                drawVectorScript(state.enemyHp, GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - state.particleVy[t] - state.loadProgress - 50,
                                        43 * (state.hitCount & 1));
                                state.unitType = 0;
                                break;
                            case 15:
                                // bulletSpeed works as a drawn-this-frame flag. A cell copy made
                                // by codes 22..24 can list the same index twice, and it is still
                                // drawn once. updateWorld clears the flag each frame.
                                state.tick++;
                                if (state.bulletSpeed[t] == 0) {
                                    drawVectorScript(state.enemyTypes, GameCore.halfBaseWidth + state.particleVx[t],
                                            GameCore.randomRange - 38 - state.particleVy[t],
                                            state.trackLeft[(36 - state.heading) % 24]);
                                    state.bulletSpeed[t] = 1;
                                }
                                break;
                            case 26:
                            case 27:
                            case 30:
                            case 31:
                                graphics.setColor(255, 255, 0);
                                // Projectiles are drawn for a viewer in rank 1, or for a viewer in
                                // rank 0 when the projectile's cell code is outside 60..80.
                                if (state.playerRank[state.keyState] != 1 && (state.playerRank[state.keyState] != 0 ||
                                        state.terrainGrid[state.particleX[t] / 60][state.particleY[t] / 60] >= 60 &&
                                        state.terrainGrid[state.particleX[t] / 60][state.particleY[t] / 60] <= 80)) {
                                    break;
                                }
                                // updateWorld leaves the old position in particleVx and particleVy
                                // and the new one in particleLife and particleColor. The line
                                // joins them, so the shot is drawn as the path it covered this
                                // frame.
                                graphics.drawLine(GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - state.particleVy[t],
                                        GameCore.halfBaseWidth + state.particleLife[t],
                                        GameCore.randomRange - 38 - state.particleColor[t]);
                                break;
                            case 29:
                                // bulletDir counts down, and above 11 the grenade is still in
                                // flight. It is drawn lifted 2 pixels per remaining count, so it
                                // drops as the count falls.
                                if (state.bulletDir[t] > 11) {
                                    graphics.drawImage(sprites.images[39], GameCore.halfBaseWidth - 3 +
                                                    state.particleVx[t],
                                            GameCore.randomRange - 38 - 7 - (state.bulletDir[t] << 1) -
                                                    state.particleVy[t],
                                            Graphics.BOTTOM | Graphics.LEFT);
                                    break;
                                }
                                // At 11 and below the explosion script runs through frames 11 -
                                // bulletDir. Example: bulletDir 11 shows frame 0 and bulletDir 1
                                // shows frame 10.
                                drawVectorScript(state.mapLayer, GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - state.particleVy[t], state.trackY[11 - state.bulletDir[t]]);
                                break;
                            case 32:
                                // The thick trail runs from the new point to a quarter of the way
                                // back toward the old one: (old + 3 * new) >> 2. One image band
                                // sits at the midpoint and another at the old point.
                                drawThickLine(GameCore.halfBaseWidth + state.particleLife[t], GameCore.randomRange - 38 -
                                        state.particleColor[t], GameCore.halfBaseWidth + ((state.particleVx[t] + 3
                                        * state.particleLife[t]) >> 2), GameCore.randomRange - 38 -
                                        ((state.particleVy[t] + 3 * state.particleColor[t]) >> 2));
                                graphics.setClip(0, GameCore.randomRange - 38 - ((state.particleVy[t] +
                                        state.particleColor[t]) >> 1) - 7, GameCore.baseWidth, 15);
                                graphics.drawImage(sprites.images[54], GameCore.halfBaseWidth + ((state.particleVx[t] +
                                                state.particleLife[t]) >> 1),
                                        GameCore.randomRange - 38 - 7 - ((state.particleVy[t] + state.particleColor[t]) >> 1),
                                        Graphics.TOP | Graphics.HCENTER);
                                graphics.setClip(0, GameCore.randomRange - 38 - state.particleVy[t] - 9, GameCore.baseWidth, 18);
                                graphics.drawImage(sprites.images[54], GameCore.halfBaseWidth + state.particleVx[t],
                                        GameCore.randomRange - 38 - 24 - state.particleVy[t],
                                        Graphics.TOP | Graphics.HCENTER);
                                graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Offset (0, 0) is the active player's own cell, so the player is drawn after that
                // cell's objects.
                if (x == 0 && y == 0) {
                    drawCellOverlay();
                }

            }
        }

        // updateWorld sets unitType for a type 13 object in range, and drawing it in its own cell
        // clears it. If its cell was not reached in the passes above, it is drawn here on top
        // instead.
        if (state.unitType > 0) {
            drawVectorScript(state.enemyHp, GameCore.halfBaseWidth + state.particleVx[state.unitType],
                    GameCore.randomRange - 38 - state.particleVy[state.unitType] - state.loadProgress, state.trackRight[(36 - state.heading) % 24]);
            drawVectorScript(state.enemyHp, GameCore.halfBaseWidth + state.particleVx[state.unitType],
                    GameCore.randomRange - 38 - state.particleVy[state.unitType] - state.loadProgress - 50, 43 * (state.hitCount & 1));
            state.unitType = 0;

        }

        // The same late draw for the type 11 vehicle whose index updateWorld left in lives.
        if (state.lives > 0) {
            if (state.playerCount != 9) {
                drawVectorScript(state.tileMap, GameCore.halfBaseWidth + state.particleVx[state.lives],
                        GameCore.randomRange - 38 - state.particleVy[state.lives],
                        state.trackX[(36 + state.itemCount - state.heading) % 24]);
            } else {
                drawVectorScript(state.enemyAnim, GameCore.halfBaseWidth + state.particleVx[state.lives],
                        GameCore.randomRange - 38 - state.particleVy[state.lives],
                        state.trackMid[(36 + state.itemCount - state.heading) % 24]);
            }
            state.lives = 0;
        }

        // comboCount 1 turns on rain; loadStage picks it at random for every level except 2, 5 and
        // 6. Each streak moves 4 pixels right and 40 down per frame, and xOffsets and yOffsets
        // must be the same length because one index walks both.
        if (state.comboCount == 1) {
            // rain
            graphics.setColor(0x80, 0x80, 0x92);
            int i = 0;
            for (int k = 0; k < state.xOffsets.length; ++k) {
                graphics.drawLine(state.xOffsets[i], state.yOffsets[i], state.xOffsets[i] + 3, state.yOffsets[i] + 25);

                state.xOffsets[i] += 4;
                state.yOffsets[i] += 40;

                if (state.yOffsets[i] > GameCore.randomRange) {
                    // A streak that passes the bottom goes back to column i * 6 with a jitter of
                    // -1, 0 or 1 from the remainder of nextInt() % 2. It keeps its overshoot past
                    // the bottom when moved back up.
                    state.xOffsets[i] = (short) (i * 6);
                    state.xOffsets[i] += state.random.nextInt() % 2;
                    state.yOffsets[i] -= GameCore.randomRange;
                }

                ++i;
            }
        }

        // visorOverlay is 1 only in levels 7 and 8. It masks the top 64 rows and 18-pixel side
        // strips before drawing images[64] at the bottom centre.
        if (state.visorOverlay == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCore.randomRange, 64);
            graphics.fillRect(0, 64, 18, GameCore.randomRange);
            graphics.fillRect(GameCore.baseWidth - 18, 64, 18, GameCore.randomRange);
            graphics.drawImage(sprites.images[64], GameCore.halfBaseWidth, GameCore.randomRange, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The crosshair shows only while role 2 is aiming (camX 1), at spawnX and spawnY, which
        // movePlayer moves and clamps.
        if (state.camX == 1 && state.playerLives[state.keyState] == 2) {
            graphics.drawImage(sprites.images[34], state.spawnX, state.spawnY, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The bar is drawn twice. First it is drawn unclipped at y -6. Then it is drawn at y 1,
        // clipped to playerAmmo pixels starting 39 from the right edge, so the lit length equals
        // playerAmmo. Example: playerAmmo 25 lights 25 of the 40 pixels.
        graphics.drawImage(sprites.images[17], GameCore.baseWidth, -6, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(GameCore.baseWidth - 39, 1,
                state.playerAmmo[state.keyState], 6);
        graphics.drawImage(sprites.images[17], GameCore.baseWidth,
                1, Graphics.TOP | Graphics.RIGHT);

        // The role icon comes from a 33-pixel grid in images[7], with column role % 2 and row
        // (role / 2) % 3. Example: role 3 shows column 1, row 1.
        graphics.setClip(GameCore.baseWidth - 22, 9, 20, 20);
        graphics.drawImage(sprites.images[7], GameCore.baseWidth - 26 - state.playerLives[state.keyState] % 2 * 33,
                5 - (state.playerLives[state.keyState] / 2) % 3 * 33, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
    }

    /**
     * Newton's method on integers. It starts from the input and repeats queue = (queue + in /
     * queue) >> 1 while the value keeps falling, which ends on the floor of the root. Example: 10
     * goes 10, 5, 3, 3 and returns 3.
     */
    private static int isqrt(final int in) {              // integer square root

        int queue;
        int qqueue;

        if (in < 0) return 0;
        // Zero returns early, so in / queue never divides by zero. Negative input also gives 0.
        if (in == 0) return 0;

        queue = in;

        do {
            qqueue = queue;
            queue = (queue + (in / queue)) >> 1;
        } while (queue < qqueue);
        return queue;
    }

    // c == 1 damages everything around the cell, otherwise it turns the cell and its neighbours into debris
    private void explodeAt(int x, int y, int c) {
        if (c == 1) {
            // Track 0 is the blast sound, also used by the barrier and detonation code.
            sounds.playTrack(0);
            // Every object slot below frameIndex is checked. The bulletLife 0 test comes first, so
            // the player arrays are only read for slots of type 0, which loadStage gives to slots
            // 0 and 1.
            for (c = 0; c < state.frameIndex; c++) {
                // A player within one cell on both axes of the blast cell loses 24 playerAmmo, and
                // playerBombs 3 shows the damage for three frames.
                if (state.bulletLife[c] == 0 && state.playerAmmo[c] > -1 && Math.abs(x - state.playerScore[c] / 60) < 2 &&
                        Math.abs(y - state.playerKills[c] / 60) < 2 && state.playerAmmo[c] > -1) {
                    state.playerAmmo[c] -= 24;
                    state.playerBombs[c] = 3;
                    if (state.playerAmmo[c] < 0) {
                        // wave holds a message code (other codes carry comments such as -11); 2 is
                        // set when the blast puts a player out.
                        state.wave = 2;
                    }
                }
                // Units of types 1..7 within one cell die and count toward levelKills, which
                // finishLevel scores at 10 each.
                if (state.bulletLife[c] > 0 && state.bulletLife[c] < 8 && Math.abs(x - state.particleX[c] / 60) < 2 &&
                        Math.abs(y - state.particleY[c] / 60) < 2 && state.objectHp[c] > 0)
                {
                    state.objectHp[c] = 0;
                    state.levelKills++;
                }

            }
            return;
        }
        // With c other than 1 the blast cell and its four neighbours are rewritten, in the order
        // shown, so a cell changed by an earlier test is seen by the later ones. Code 58 also sets
        // screenY to 0, the counter that levels 5 and 8 check in checkWinCondition.
        if (state.terrainGrid[x][y] == 58) {
            state.screenY = 0;
            state.terrainGrid[x][y] = 53;
        }
        // Unit marker codes 1..7 become 5, which the debris pass draws; empty cells and codes
        // 31..54 except 47 become 53.
        if (state.terrainGrid[x][y] > 0 && state.terrainGrid[x][y] < 8) {
            state.terrainGrid[x][y] = 5;
        }
        if (state.terrainGrid[x][y] == 0) {
            state.terrainGrid[x][y] = 53;
        }
        if (state.terrainGrid[x][y] > 30 && state.terrainGrid[x][y] < 55 && state.terrainGrid[x][y] != 47) {
            state.terrainGrid[x][y] = 53;
        }
        if (state.terrainGrid[x][y] == 86 || state.terrainGrid[x][y] == 87) {
            state.terrainGrid[x][y] = 53;
        }
        // Each neighbour that is empty or holds 35..54 except 47 becomes 54. The neighbours are
        // read at x - 1, x + 1, y - 1 and y + 1, so x and y must be 1..20.
        if (state.terrainGrid[x - 1][y] > 34 && state.terrainGrid[x - 1][y] < 55 && state.terrainGrid[x - 1][y] != 47) {
            state.terrainGrid[x - 1][y] = 54;
        }
        if (state.terrainGrid[x - 1][y] == 0) {
            state.terrainGrid[x - 1][y] = 54;
        }
        if (state.terrainGrid[x + 1][y] > 34 && state.terrainGrid[x + 1][y] < 55 && state.terrainGrid[x + 1][y] != 47) {
            state.terrainGrid[x + 1][y] = 54;
        }
        if (state.terrainGrid[x + 1][y] == 0) {
            state.terrainGrid[x + 1][y] = 54;
        }
        if (state.terrainGrid[x][y - 1] > 34 && state.terrainGrid[x][y - 1] < 55 && state.terrainGrid[x][y - 1] != 47) {
            state.terrainGrid[x][y - 1] = 54;
        }
        if (state.terrainGrid[x][y - 1] == 0) {
            state.terrainGrid[x][y - 1] = 54;
        }
        if (state.terrainGrid[x][y + 1] > 34 && state.terrainGrid[x][y + 1] < 55 && state.terrainGrid[x][y + 1] != 47) {
            state.terrainGrid[x][y + 1] = 54;
        }
        if (state.terrainGrid[x][y + 1] == 0) {
            state.terrainGrid[x][y + 1] = 54;
        }
    }

    /**
     * Prepares unit t for drawing, with k the player index it should face. For t above 4,
     * bulletOwner[t] is set to one of eight headings (multiples of 3) pointing toward that player.
     * The relative offset is then rotated by the view, and facingFrame is derived from the view
     * heading minus bulletOwner. Slots 1..4 keep the bulletOwner they were given, as updateWorld
     * does for slot 1.
     */
    private void updateUnitFacing(int t, int k) {
        int z, x, y;
        if (t > 4) {
            x = state.playerScore[k] - state.particleX[t];
            y = state.playerKills[k] - state.particleY[t];

            // The sign tests compare dx against dy, dy / 2 and 2 * dy to find the octant. Example:
            // dx 100, dy 0 passes all three tests and gives 12. dx 0, dy 100 fails the first,
            // passes x > -y / 2, fails x > y / 2, and gives 18.
            if (x > (y << 1)) {
                if (x > -y / 2) {
                    if (x > -y * 2) {
                        state.bulletOwner[t] = 12;
                    } else {
                        state.bulletOwner[t] = 9;
                    }
                } else if (x > y / 2) {
                    state.bulletOwner[t] = 6;
                } else {
                    state.bulletOwner[t] = 3;
                }
            } else {
                if (x > -y / 2) {
                    if (x > y / 2) {
                        state.bulletOwner[t] = 15;
                    } else {
                        state.bulletOwner[t] = 18;
                    }
                } else if (x > -(y << 1)) {
                    state.bulletOwner[t] = 21;
                } else {
                    state.bulletOwner[t] = 0;
                }
            }
        }
        // score and bonus must already hold the view rotation. updateWorld sets them before each
        // call, and this method does not set them itself.
        x = ((state.score * state.particleVx[t] - state.bonus * state.particleVy[t]) >> 12);
        y = ((state.bonus * state.particleVx[t] + state.score * state.particleVy[t]) >> 12);
        state.particleVx[t] = x;
        // The vertical is squashed to two thirds, as the scroll offsets are in updateFrame.
        // Example: 90 becomes 60.
        state.particleVy[t] = ((y * 10) / 15);

        // k is the view heading minus the owner heading minus 6, wrapped to 0..23, and z is its
        // distance from 0 around the circle (0..12). z 0..3 gives frame 2, 4..9 gives frame 1 or 3
        // by side, and 10..12 gives frame 0. Example: heading 0, bulletOwner 12 gives k = -18,
        // which becomes 6, so z = 6 and the frame is 1.
        k = ((state.heading - state.bulletOwner[t] - 6) % 24);
        z = Math.abs(k);
        if (z > 12) z = 24 - z;
        if (k < 0) k += 24;
        if (z > -1 && z < 4) state.facingFrame[t] = 2;
        if (z > 3 && z < 10) if (k < 13) {
            state.facingFrame[t] = 1;
        } else {
            state.facingFrame[t] = 3;
        }
        if (z > 9 && z < 13) state.facingFrame[t] = 0;

    }

    /**
     * Tests whether projectile slot t at world point (x, y) hits something, counting any Manhattan
     * distance below 30 as a hit. Returns 1 on a hit so the caller ends the projectile, or 0
     * otherwise.
     */
    private int tryAttack(int x, int y, int t) {
        int i;
        // Slots above 8 hold the projectiles of map units, which loadStage places from slot 8 with
        // each projectile one slot after its unit. Those test the two players, active player
        // first.
        if (t > 8) {
            if (Math.abs(x - state.playerScore[state.keyState])
                    + Math.abs(y - state.playerKills[state.keyState]) < 30 && state.playerAmmo[state.keyState] > -1) {
                state.playerBombs[state.keyState] = 2;
                sounds.playTrack(5);
                // Damage depends on the target: 4 for role 0 on foot, 2 while driving (comboTimer
                // 1), and 5 otherwise. A driving role-0 player fails the first test and takes 2.
                if (state.playerLives[state.keyState] == 0 && state.comboTimer[state.keyState] == 0) {
                    state.playerAmmo[state.keyState] -= 4;
                } else if (state.comboTimer[state.keyState] == 1) {
                    state.playerAmmo[state.keyState] -= 2;
                } else {
                    state.playerAmmo[state.keyState] -= 5;
                }
                return 1;
            }
            if (Math.abs(x - state.playerScore[state.pauseFlag]) +
                    Math.abs(y - state.playerKills[state.pauseFlag]) < 30
                    && state.playerAmmo[state.pauseFlag] > -1) {
                state.playerBombs[state.pauseFlag] = 2;
                sounds.playTrack(5);
                if (state.playerLives[state.pauseFlag] == 0 && state.comboTimer[state.pauseFlag] == 0) {
                    state.playerAmmo[state.pauseFlag] -= 4;
                } else if (state.comboTimer[state.pauseFlag] == 1) {
                    state.playerAmmo[state.pauseFlag] -= 2;
                } else {
                    state.playerAmmo[state.pauseFlag] -= 5;
                }
                // optionIndex is set to the partner's drawing slot 1, the same way a hit on a unit
                // sets it to that unit's index; wave 1 is the message code for this hit.
                state.optionIndex = 1;
                state.wave = 1;
                return 1;
            }
            return 0;
        }
        // Player projectiles (slots 2..7) test the map units from slot 8 up. Only living objects
        // of type below 10 count, and the first match takes the whole hit.
        for (i = 8; i < state.frameIndex; i++) {
            if (state.objectHp[i] > 0 && Math.abs(x - state.particleX[i]) +
                    Math.abs(y - state.particleY[i]) < 30 &&
                    state.bulletLife[i] < 10) {
                sounds.playTrack(5);
                state.optionIndex = (byte) i;
                // Type 30 is the role-2 projectile (loadStage) and kills in one hit, by setting
                // objectHp to 1 before the decrement. Example: a unit with objectHp 2 drops to 1
                // from an ordinary shot and to 0 from type 30, which counts toward levelKills.
                if (state.bulletLife[t] == 30) {
                    state.objectHp[i] = 1;
                }
                state.objectHp[i]--;
                if (state.objectHp[i] == 0) {
                    state.levelKills++;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Fires the active player's projectile if squadSlots still holds a shot. It fills the slot's
     * position, a lifetime of 6 updates and a per-step velocity; updateWorld then moves the
     * projectile three substeps per frame.
     */
    private void fireShot() {
        int t, i, q;
        int vx, vy;

        // hudIcon is cleared on every call, even when no shot is left.
        state.hudIcon = 0;
        if (state.squadSlots[state.keyState] > 0) {
            state.squadSlots[state.keyState]--;
            // Slots 2 and 3 hold the projectiles of players 0 and 1. During a role-4 burst the
            // slot comes from levelSpeeds[camY] instead.
            q = state.keyState + 2;
            if (state.camY > 0) {
                q = state.levelSpeeds[state.camY];
            }
            sounds.playTrack(4);
            state.objectHp[q] = 6;
            state.particleX[q] = state.playerScore[state.keyState];
            state.particleY[q] = state.playerKills[state.keyState];
            // An aimed role-2 shot takes its direction from the player's screen point to the
            // crosshair, scaled to length 18, then rotated by the heading into world axes.
            // Example: a crosshair 30 right and 40 above gives length 50, aimX 10 and aimY 14.
            if (state.camX == 1 && state.playerLives[state.keyState] == 2) {
                i = state.spawnX - GameCore.halfBaseWidth;
                t = GameCore.randomRange - 38 - state.spawnY;
                if ((i = isqrt(i * i + t * t)) == 0) i = 1;
                byte aimX = (byte) ((state.spawnX - GameCore.halfBaseWidth << 12) / i * 18 >> 12);
                byte aimY = (byte) ((GameCore.randomRange - 38 - state.spawnY << 12) / i * 18 >> 12);
                state.score = state.cosAt(state.heading * 15);
                state.bonus = state.sinAt(state.heading * 15);
                vx = ((state.score * aimX - state.bonus * aimY) >> 12);
                vy = ((state.bonus * aimX + state.score * aimY) >> 12);
                // After an aimed shot, aim mode ends and the crosshair goes back to its start
                // point.
                state.camX = 0;
                state.spawnX = GameCore.halfBaseWidth;
                state.spawnY = (byte) (GameCore.randomRange >> 2);
            } else {
                // A burst turns each shot by camY - 2 steps. movePlayer fires at camY 3, 2 and 1,
                // so the three shots go at heading + 1, heading and heading - 1.
                i = state.heading;
                if (state.camY > 0) {
                    i = (state.heading + (state.camY - 2)) % 24;
                }
                if (i < 0) {
                    i += 24;
                }
                state.score = state.cosAt(i * 15);
                state.bonus = state.sinAt(i * 15);
                // Unaimed shots move 20 world units per substep along the chosen angle.
                vx = ((- state.bonus) * 20) >> 12;
                vy = (state.score * 20) >> 12;
            }
            state.bulletSpeed[q] = (byte) vx;
            state.bulletDir[q] = (byte) vy;
            // playerTeam 1 marks a shot in flight. movePlayer fires only while it is 0, and
            // updateWorld sets it back to 0 when the projectile ends, unless the player has left
            // the level (2).
            state.playerTeam[state.keyState] = 1;
        }
    }

    /**
     * Fires the projectile held in slot di + 1 of unit di at player r, from the unit's position.
     * The projectile has a lifetime of 6.
     */
    private void launchProjectile(int di, int r) {
        int v;
        int x;
        int y;

        state.particleX[di + 1] = state.particleX[di];
        state.particleY[di + 1] = state.particleY[di];
        state.objectHp[di + 1] = 6;
        sounds.playTrack(3);
        // Each axis gets a random error of -29..29 from nextInt() % 30, so shots scatter around
        // the target.
        x = state.playerScore[r] - state.particleX[di] + state.random.nextInt() % 30;
        y = state.playerKills[r] - state.particleY[di] + state.random.nextInt() % 30;
        // A target on the same point would give length 0, so 1 is used to keep the division valid.
        if ((v = isqrt(x * x + y * y)) == 0) v = 1;

        // The velocity is the aim direction scaled to 18 units per substep, using the same 12-bit
        // scaling as fireShot.
        state.bulletSpeed[di + 1] = (byte) ((x << 12) / v * 18 >> 12);
        state.bulletDir[di + 1] = (byte) ((y << 12) / v * 18 >> 12);
        state.particleLife[di + 1] = state.particleX[di + 1] + state.bulletSpeed[di + 1];
        state.particleColor[di + 1] = state.particleX[di + 1] + state.bulletDir[di + 1];
    }

    /**
     * Advances every object for one frame and rebuilds terrainCost for drawScene. The partner is
     * entered first as index 1. Then each slot from 2 to frameIndex is updated by type, and each
     * object in range pushes its index onto its cell's stack.
     */
    private void updateWorld() {
        int x, y, c, t;
        int k, r = 0;
        // These marks are set again during the frame, by tryAttack and by the drawing of type 7.
        state.optionIndex = 0;
        state.frameCounter = 0;
        // terrainCost must be emptied before any push, because the pushes shift the old value
        // left.
        for (c = 0; c < 22; c++)
            for (t = 0; t < 22; t++) {
                state.terrainCost[c][t] = 0;
                // Explosion codes 100..109 advance one step per frame. When a code reaches 110 the
                // cell becomes 60 if screenX is 1, or 53 otherwise; screenX is set by the barrier
                // and the code 67 blast.
                if (state.terrainGrid[c][t] > 99) {
                    state.terrainGrid[c][t]++;
                }
                if (state.terrainGrid[c][t] == 110) {
                    if (state.screenX == 1) {
                        state.terrainGrid[c][t] = 60;
                    } else {
                        state.terrainGrid[c][t] = 53;
                    }
                }
            }

        // Rotates by minus the view angle heading * 15 + 5, the angle updateFrame uses for the
        // scroll offset.
        state.score = state.cosAt(360 - (state.heading * 15 + 5));
        state.bonus = state.sinAt(360 - (state.heading * 15 + 5));

        // The partner is entered only when within 280 units on both axes of the active player.
        // Index 1 is stored directly as the first entry of their cell's stack, and their offset is
        // kept in slot 1.
        if (Math.abs(state.playerScore[state.keyState] -
                state.playerScore[state.pauseFlag]) < 280 &&
                Math.abs(state.playerKills[state.keyState] -
                        state.playerKills[state.pauseFlag]) < 280) {
            state.terrainCost[state.playerScore[state.pauseFlag] / 60][state.playerKills[state.pauseFlag] / 60] = 1;
            state.particleVx[1] = state.playerScore[state.pauseFlag] -
                    state.playerScore[state.keyState];
            state.particleVy[1] = state.playerKills[state.pauseFlag] -
                    state.playerKills[state.keyState];
            // bulletOwner[1] is the partner's heading minus 6, wrapped. updateUnitFacing subtracts
            // 6 more from view minus owner, so the frame depends only on view minus partner
            // heading. Example: equal headings give k 0 and frame 2.
            state.bulletOwner[1] = (byte) (state.playerShield[state.pauseFlag] - 6);
            if (state.bulletOwner[1] < 0) {
                state.bulletOwner[1] += 24;
            }
            // Slot 1 is below 5, so this call only rotates the offset and picks the frame.
            updateUnitFacing(1, 0);

        }
        for (int i = 2; i < state.frameIndex; i++) {
            switch (state.bulletLife[i]) {

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // A unit is skipped, and so not drawn this frame, only when every axis
                    // distance to both players is above 330.
                    if (Math.abs(state.particleX[i] - state.playerScore[0]) > 330 &&
                            Math.abs(state.particleY[i] - state.playerKills[0]) > 330 &&
                            Math.abs(state.particleX[i] - state.playerScore[1]) > 330 &&
                            Math.abs(state.particleY[i] - state.playerKills[1]) > 330) {
                        break;
                    }
                    // A living unit picks the nearer player still in by Manhattan distance, with
                    // player 1 winning ties, and keeps that distance in y. r stays 2 when neither
                    // player can be chosen.
                    if (state.objectHp[i] > 0) {
                        r = 2;
                        y = 330;
                        x = Math.abs(state.particleX[i] - state.playerScore[0]) +
                                Math.abs(state.particleY[i] - state.playerKills[0]);
                        t = Math.abs(state.particleX[i] - state.playerScore[1]) +
                                Math.abs(state.particleY[i] - state.playerKills[1]);
                        if (x <= t && state.playerAmmo[0] > -1) {
                            y = x;
                            r = 0;
                        }
                        if (t <= x && state.playerAmmo[1] > -1) {
                            y = t;
                            r = 1;
                        }

                        if (r < 2) {
                            // A unit within 60 of a player who is driving dies and counts as a
                            // kill.
                            if (state.comboTimer[r] == 1 && y < 60) {
                                state.objectHp[i] = 0;
                                state.levelKills++;
                            }
                            // A target in the alternate state of role 2 or role 0, beyond 100, is
                            // treated as 160 away. The unit then neither chases nor fires at that
                            // player.
                            if ((state.playerLives[r] == 2 &&
                                    state.dirX == 1 && y > 100)
                                    ||
                                    (state.playerLives[r] == 0 &&
                                            state.dirY == 1 && y > 100)) {
                                if (r == 0) {
                                    x = 280;
                                } else {
                                    t = 280;
                                }
                                y = 160;
                            }
                        }
                        // A unit chases only when its target is beyond 160, and types 2 and 3
                        // never chase. It steps 8 units per axis toward the target, stopping 10
                        // short. Each step is tried only where isPassable with c 2 allows it,
                        // which means cells holding codes 1..7 or 14.
                        if (r < 2 && y > 160 && state.bulletLife[i] != 2 && state.bulletLife[i] != 3) {

                            k = state.particleX[i];
                            c = state.particleY[i];
                            if (state.particleX[i] < state.playerScore[r] - 10 &&
                                    isPassable(state.particleX[i] + 8, state.particleY[i], 2) == 1) {
                                state.particleX[i] += 8;
                            }
                            if (state.particleX[i] > state.playerScore[r] + 10 &&
                                    isPassable(state.particleX[i] - 8, state.particleY[i], 2) == 1) {
                                state.particleX[i] -= 8;
                            }
                            if (state.particleY[i] < state.playerKills[r] - 10 &&
                                    isPassable(state.particleX[i], state.particleY[i] + 8, 2) == 1) {
                                state.particleY[i] += 8;
                            }
                            if (state.particleY[i] > state.playerKills[r] + 10 &&
                                    isPassable(state.particleX[i], state.particleY[i] - 8, 2) == 1) {
                                state.particleY[i] -= 8;
                            }
                            // The walk phase advances only when the unit actually moved.
                            if (state.particleX[i] != k || state.particleY[i] != c) {
                                state.bulletSpeed[i] = (byte) ((state.bulletSpeed[i] + 1) % 4);
                            }
                        } else {
                            // The unit is close enough to fire: within 160, or 280 for types 2 and
                            // 3. When one player is out, the other is taken within range whatever
                            // the tie rule says.
                            r = 2;
                            y = 160;
                            if (state.bulletLife[i] == 2 || state.bulletLife[i] == 3) {
                                y = 280;
                            }
                            if (x < y && x <= t && state.playerAmmo[0] > -1) {
                                r = 0;
                            }
                            if (t < y && t <= x && state.playerAmmo[1] > -1) {
                                r = 1;
                            }
                            if (x < y && state.playerAmmo[1] < 0) {
                                r = 0;
                            }
                            if (t < y && state.playerAmmo[0] < 0) {
                                r = 1;
                            }
                            // A type 2 unit on rank-1 ground (60 or more) does not fire at a
                            // player on rank-0 ground.
                            if (state.bulletLife[i] == 2 && r < 2 && state.terrainGrid[state.particleX[i] / 60][state.particleY[i] / 60] > 59 && state.terrainGrid[state.playerScore[r] / 60][state.playerKills[r] / 60] < 60) {
                                r = 2;
                            }
                            if (r < 2) {

                                // A unit fires only while its projectile slot is idle (bulletDir
                                // 0), and then when nextInt() % weaponRange[type] is 0, about one
                                // frame in weaponRange.
                                if (state.bulletDir[i] == 0 &&
                                        state.random.nextInt() % state.weaponRange[state.bulletLife[i]] == 0)
                                {
                                    state.bulletDir[i] = 1;

                                    launchProjectile(i, r);

                                }

                            }
                            // The slot counts as idle again once the projectile's objectHp has
                            // fallen to 0.
                            if (state.bulletDir[i] == 1 && state.objectHp[i + 1] == 0) {
                                state.bulletDir[i] = 0;
                            }
                        }
                    }
                    // With no target the facing is aimed at player 0.
                    if (r == 2) r = 0;
                    state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                    state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];
                    updateUnitFacing(i, r);

                    // Pushing onto the cell stack shifts the old value 6 bits left and adds the
                    // index. Example: a cell holding 9 that then takes 12 holds 588, and drawScene
                    // reads 12 first, then 9.
                    state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                    state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;
                    break;
                // Type 7 follows a player. It is updated and drawn only within 280 of the active
                // player on both axes.
                case 7:
                    if (Math.abs(state.particleX[i] - state.playerScore[state.keyState]) < 280 &&
                            Math.abs(state.particleY[i] - state.playerKills[state.keyState]) < 280) {
                        // Contact within 30 sets fadeStep to 3 plus the active player's index. It
                        // can also move the follower from the partner to the active player, as
                        // long as the partner has not left the level.
                        if (Math.abs(state.particleX[i] - state.playerScore[state.keyState]) +
                                Math.abs(state.particleY[i] - state.playerKills[state.keyState]) < 30
                                && (state.fadeStep == 0 || state.fadeStep > 2 && state.playerTeam[state.pauseFlag] < 2)) {
                            state.fadeStep = (byte) (3 + state.keyState);
                        }
                        // The follower steps 8 units per axis until it sits 10..30 units below the
                        // followed player on each axis. Example: with the player at x 300 the
                        // follower stops between 270 and 290.
                        if (state.fadeStep > 2) {
                            k = state.particleX[i];
                            c = state.particleY[i];
                            r = state.fadeStep - 3;
                            if (state.particleX[i] < state.playerScore[r] - 30 &&
                                    isPassable(state.particleX[i] + 8, state.particleY[i], 7) == 1) {
                                state.particleX[i] += 8;
                            }
                            if (state.particleX[i] > state.playerScore[r] - 10 &&
                                    isPassable(state.particleX[i] - 8, state.particleY[i], 7) == 1) {
                                state.particleX[i] -= 8;
                            }
                            if (state.particleY[i] < state.playerKills[r] - 30 &&
                                    isPassable(state.particleX[i], state.particleY[i] + 8, 7) == 1) {
                                state.particleY[i] += 8;
                            }
                            if (state.particleY[i] > state.playerKills[r] - 10 &&
                                    isPassable(state.particleX[i], state.particleY[i] - 8, 7) == 1) {
                                state.particleY[i] -= 8;
                            }
                            if (state.particleX[i] != k || state.particleY[i] != c) {
                                // The walk phase for type 7 is kept in bulletDir, which drawScene
                                // uses for the head column.
                                state.bulletDir[i] = (byte) ((state.bulletDir[i] + 1) % 4);
                            }
                        }
                        state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                        state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];
                        updateUnitFacing(i, state.keyState);
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;
                    }
                    break;
                // Vehicles are updated only while the active player is not driving and within 330
                // of them.
                case 11:
                case 13:
                    if (state.objectHp[i] > 0 && state.comboTimer[state.keyState] == 0 &&
                            Math.abs(state.particleX[i] - state.playerScore[state.keyState]) < 330 &&
                            Math.abs(state.particleY[i] - state.playerKills[state.keyState]) < 330) {

                        // Reaching a type 11 vehicle within 30 on both axes sets selectedIndex.
                        // updateFrame then seats the player at the start of the next frame.
                        if (Math.abs(state.particleX[i] - state.playerScore[state.keyState]) < 30 &&
                                Math.abs(state.particleY[i] - state.playerKills[state.keyState]) < 30 && state.bulletLife[i] == 11)
                        {
                            state.selectedIndex = 1;
                            // If the partner is driving and has left the level, the active player
                            // is moved onto the vehicle's position.
                            if (state.comboTimer[state.pauseFlag] == 1 && state.playerTeam[state.pauseFlag] == 2) {
                                state.playerScore[state.keyState] = state.particleX[i];
                                state.playerKills[state.keyState] = state.particleY[i];
                            }
                            if (state.playerLives[state.keyState] == 2) {
                                state.dirX = 0;
                            }
                            if (state.playerLives[state.keyState] == 0) {
                                state.dirY = 0;
                            }
                            // The turn, move, action and side-step inputs that movePlayer and
                            // moveControlledUnit read are cleared, and so are the role-2 and
                            // role-0 alternate states.
                            state.gunLevel = 0;
                            state.ammo = 0;
                            state.armor = 0;
                            state.dashState = 0;
                        }

                        state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                        state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];
                        updateUnitFacing(i, state.keyState);

                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;
                        // Type 13 plays track 1 on one frame in ten (cooldown cycles 0..9) and is
                        // marked for the late draw in unitType; type 11 uses lives.
                        if (state.bulletLife[i] == 13) {
                            if (state.cooldown == 0) {
                                sounds.playTrack(1);
                            }
                            state.unitType = (byte) i;
                        } else {
                            state.lives = (byte) i;
                        }
                    }
                    break;
                // Type 15 is pushed while within 330 on both axes of the active player. Setting
                // bulletSpeed to 0 re-arms its once-per-frame draw in drawScene.
                case 15:

                    if (Math.abs(state.particleX[i] - state.playerScore[state.keyState]) < 330 &&
                            Math.abs(state.particleY[i] - state.playerKills[state.keyState]) < 330) {
                        x = Math.abs(state.particleX[i] - state.playerScore[state.keyState]);
                        t = Math.abs(state.particleY[i] - state.playerKills[state.keyState]);

                        state.bulletSpeed[i] = 0;
                        state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                        state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];
                        updateUnitFacing(i, state.keyState);
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;
                    }
                    break;
                // When the shot in player slot 2 or 3 has ended, the owner (slot - 2) may fire
                // again, unless they have left the level.
                case 27:
                case 30:
                    if (state.objectHp[i] == 0 && state.playerTeam[i - 2] != 2) {
                        state.playerTeam[i - 2] = 0;
                    }
                // Cases 27 and 30 fall through into the shared movement for projectile slots.
                case 26:
                case 31:
                case 32:
                    // A live projectile loses 1 lifetime per frame. It is pushed and its old
                    // position is kept as a rotated screen offset for the trail, before it moves.
                    if (state.objectHp[i] > 0) {
                        state.objectHp[i]--;

                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;

                        state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                        state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];

                        state.particleLife[i] = state.particleX[i];
                        state.particleColor[i] = state.particleY[i];
                        x = ((state.score * state.particleVx[i] - state.bonus * state.particleVy[i]) >> 12);
                        y = ((state.bonus * state.particleVx[i] + state.score * state.particleVy[i]) >> 12);
                        state.particleVx[i] = x;
                        state.particleVy[i] = ((y * 10) / 15);

                        // It takes three substeps of (bulletSpeed, bulletDir). After the first
                        // blocked cell or hit, c stays 0 and no further tests run, although the
                        // point keeps advancing.
                        c = 1;
                        for (k = 0; k < 3; k++) {
                            state.particleLife[i] += state.bulletSpeed[i];
                            state.particleColor[i] += state.bulletDir[i];
                            if (c != 0) {
                                if (isPassable(state.particleLife[i],
                                        state.particleColor[i], state.bulletLife[i]) == 0) {
                                    c = 0;
                                }
                            }
                            if (c != 0) {
                                if (tryAttack(state.particleLife[i], state.particleColor[i], i) == 1) {
                                    c = 0;
                                }
                            }
                        }
                        // The new position is kept only if nothing stopped the projectile;
                        // otherwise it ends in place.
                        if (c != 0) {
                            state.particleX[i] = state.particleLife[i];
                            state.particleY[i] = state.particleColor[i];
                        } else {
                            state.objectHp[i] = 0;
                        }
                        // A type 32 projectile that stops becomes a type 29 blast with count 12,
                        // handled in the next case from the next frame.
                        if (state.bulletLife[i] == 32 && state.objectHp[i] == 0) {
                            state.bulletLife[i] = 29;
                            state.bulletDir[i] = 12;
                            state.objectHp[i] = 1;
                        }
                        // The end point is turned into the same rotated, squashed screen offset,
                        // and both ends are raised 30 pixels above ground level for the trail.
                        state.particleLife[i] = state.particleLife[i] - state.playerScore[state.keyState];
                        state.particleColor[i] = state.particleColor[i] - state.playerKills[state.keyState];
                        x = ((state.score * state.particleLife[i] - state.bonus * state.particleColor[i]) >> 12);
                        y = ((state.bonus * state.particleLife[i] + state.score * state.particleColor[i]) >> 12);
                        state.particleLife[i] = x;
                        state.particleColor[i] = ((y * 10) / 15);
                        state.particleVy[i] += 30;
                        state.particleColor[i] += 30;
                    }
                    break;
                // Type 29 counts bulletDir down by one each frame. At 11 the blast damages
                // everything within one cell, at 5 it turns the cells into debris, and at 1 it
                // ends.
                case 29:

                    if (state.bulletDir[i] > 1) {
                        state.bulletDir[i]--;
                    } else {
                        state.objectHp[i] = 0;
                        state.bulletDir[i] = 0;
                        // Blast slots above 8 belong to map units and go back to type 32 so the
                        // unit can fire again; the player's grenade slot 4 stays type 29 with
                        // objectHp 0.
                        if (i > 8) state.bulletLife[i] = 32;
                    }
                    if (state.objectHp[i] > 0) {
                        // The blast point is moved to the centre of its cell first, so explodeAt
                        // gets that cell's coordinates.
                        if (state.bulletDir[i] == 11) {
                            state.particleX[i] = (state.particleX[i] / 60) * 60 + 30;
                            state.particleY[i] = (state.particleY[i] / 60) * 60 + 30;
                            explodeAt(state.particleX[i] / 60, state.particleY[i] / 60, 1);

                        }
                        if (state.bulletDir[i] == 5) {
                            explodeAt(state.particleX[i] / 60, state.particleY[i] / 60, 0);
                        }
                        // Above 11 the grenade still flies by (particleLife, particleColor) each
                        // frame. Starting at 20 from updateVehicleState it moves at counts 19..12,
                        // eight times, before it explodes.
                        if (state.bulletDir[i] > 11 && isPassable(state.particleX[i] +
                                state.particleLife[i], state.particleY[i] + state.particleColor[i], 5) == 1) {
                            state.particleX[i] += state.particleLife[i];
                            state.particleY[i] += state.particleColor[i];
                        }

                        state.particleVx[i] = state.particleX[i] - state.playerScore[state.keyState];
                        state.particleVy[i] = state.particleY[i] - state.playerKills[state.keyState];
                        updateUnitFacing(i, state.keyState);
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] <<= 6;
                        state.terrainCost[state.particleX[i] / 60][state.particleY[i] / 60] += i;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    // reacts to the tile under the given player
    private void interactTile(int c) {
        int x, y, u, v;
        x = state.playerScore[c] / 60;
        y = state.playerKills[c] / 60;
        u = state.playerKills[c] % 60;
        v = state.playerScore[c] % 60;
        switch (state.terrainGrid[x][y]) {

            case 55:
            case 56:
            case 57:
                // Codes 55..57 act only when the player is in the middle band of the cell (u
                // 16..44). Entering rank 1 moves the player to the matching code 64..66 cell that
                // loadStage stored in bulletHitboxX, placed on the next row's top edge and facing
                // heading 0.
                if (u > 15 && u < 45) {
                    state.playerRank[state.keyState] = 1;
                    if (state.playerLives[state.keyState] == 2) state.dirX = 0;
                    // c is reused to index the stored pair, two entries per code: code 56 reads
                    // entries 2 and 3.
                    c = state.terrainGrid[x][y] - 55 << 1;
                    state.playerScore[state.keyState] = state.bulletHitboxX[c] * 60 + 30;
                    state.playerKills[state.keyState] = state.bulletHitboxX[c + 1] * 60 + 60;
                    state.gunLevel = 0;
                    state.ammo = 0;
                    state.armor = 0;
                    state.dashState = 0;
                    state.playerShield[state.keyState] = 0;
                    state.heading = 0;

                }
                return;

            case 64:
            case 65:
            case 66:
                if (u > 15 && u < 45) {
                    state.playerRank[state.keyState] = 0;
                    // Codes 64..66 lead back to the code 55..57 cells stored in spriteHeight. The
                    // player lands in the centre of the cell above, at heading 12. updateWorld
                    // rebuilds the stacks for the new position straight away.
                    c = state.terrainGrid[x][y] - 64 << 1;
                    state.playerScore[state.keyState] = state.spriteHeight[c] * 60 + 30;
                    state.playerKills[state.keyState] = state.spriteHeight[c + 1] * 60 - 30;
                    state.gunLevel = 0;
                    state.ammo = 0;
                    state.armor = 0;
                    state.dashState = 0;
                    state.playerShield[state.keyState] = 12;
                    state.heading = 12;
                    updateWorld();
                }
                return;
            // Code 87 detonates when the player is 6..54 into the cell on both axes. The cell
            // starts the explosion countdown and the active player loses 25 playerAmmo. Any
            // driving player is taken out with playerAmmo -10, and the vehicle is destroyed.
            case 87:
                if (v > 5 && v < 55 && u > 5 && u < 55) {
                    state.terrainGrid[x][y] = (byte) 100;
                    sounds.playTrack(0);
                    state.playerAmmo[state.keyState] -= 25;
                    if (state.comboTimer[state.keyState] + state.comboTimer[state.pauseFlag] == 2) {
                        state.comboTimer[state.pauseFlag] = 0;
                        state.objectHp[state.unitCount] = 0;
                        state.missionFailed = 1;
                        state.playerAmmo[state.pauseFlag] = -10;
                    }
                    if (state.comboTimer[state.keyState] == 1) {
                        state.comboTimer[state.keyState] = 0;
                        state.objectHp[state.unitCount] = 0;
                        state.missionFailed = 1;
                        state.playerAmmo[state.keyState] = -10;
                    }
                }
                return;
            // Passing a barrier in the middle band starts its explosion and costs 25 playerAmmo.
            // screenX records whether it was code 68 (1) or 86 (0), and updateWorld uses that to
            // choose the cell left behind.
            case 68:
            case 86:
                if (u > 15 && u < 45) {
                    if (state.terrainGrid[x][y] == 86) {
                        state.screenX = 0;
                    } else {
                        state.screenX = 1;
                    }
                    state.terrainGrid[x][y] = (byte) 100;
                    sounds.playTrack(0);
                    state.playerAmmo[state.keyState] -= 25;
                    state.ammo = 0;
                    state.gunLevel = 0;
                }
                return;
            // Code 13 sinks the player 3 more each frame. isPassable keeps playerHp on this code
            // instead of resetting it, so after 11 frames it reaches 33 and every further frame
            // costs 25 playerAmmo.
            case 13:
                state.playerHp[state.keyState] += 3;
                if (state.playerHp[state.keyState] > 32) {
                    state.playerAmmo[state.keyState] -= 25;
                }
                return;
            // Shots are refilled by role: 20, or 30 for role 4 and 3 for role 2, capped at 99. A
            // code 32 cell is emptied and a code 69 cell becomes rank-1 floor 60.
            case 32:
            case 69:

                if (state.playerLives[state.keyState] != 4 && state.playerLives[state.keyState] != 2) {
                    state.squadSlots[state.keyState] += 20;
                }
                if (state.playerLives[state.keyState] == 4) {
                    state.squadSlots[state.keyState] += 30;
                }
                if (state.playerLives[state.keyState] == 2) {
                    state.squadSlots[state.keyState] += 3;
                }
                if (state.squadSlots[state.keyState] > 99) {
                    state.squadSlots[state.keyState] = 99;
                }
                if (state.terrainGrid[x][y] == 32) {
                    state.terrainGrid[x][y] = 0;
                } else {
                    state.terrainGrid[x][y] = 60;
                }
                return;
            // Code 33 is taken only by role 1, adding 5 grenades to mapRows, the count
            // updateVehicleState spends.
            case 33:
                if (state.playerLives[state.keyState] == 1) {
                    state.mapRows += 5;
                    state.terrainGrid[x][y] = 0;
                }
                return;
            // Codes 83 and 10 leave the switch through break and reach the exit checks below;
            // every other case returns.
            case 83:
                state.playerState[state.keyState] = 1; // hide.
                break;
            case 10:
                break;
            // Role 5 always takes code 34, gaining 3 heal charges in mapCols and 20 playerAmmo.
            // Other roles take it only when below 40. playerAmmo is capped at 40 in both cases.
            case 34:
                if (state.playerLives[state.keyState] == 5) {
                    state.mapCols += 3;
                    state.playerAmmo[state.keyState] += 20;
                    state.terrainGrid[x][y] = 0;
                }
                if (state.playerAmmo[state.keyState] < 40 && state.playerLives[state.keyState] != 5) {
                    state.playerAmmo[state.keyState] += 20;
                    state.terrainGrid[x][y] = 0;
                }
                if (state.playerAmmo[state.keyState] > 40) {
                    state.playerAmmo[state.keyState] = 40;
                }
                return;
            default:
                return;
        }
        // exit tiles
        if (checkWinCondition() == 0) {
            // If the level's goal is not met the player is not let out: the message code -14 is
            // set and the hidden state from code 83 is cleared.
            state.wave = -14;
            state.playerState[state.keyState] = 0;
            return;
        }
        // playerTeam 2 marks this player as out of the level. The level ends when the partner is
        // out of play or both have left.
        state.playerTeam[state.keyState] = 2;
        if (state.playerAmmo[state.pauseFlag] < 0)
        {
            state.endFlag = 1;
            return;
        }
        if (state.playerTeam[0] + state.playerTeam[1] == 4)
        {
            state.endFlag = 1;
            return;
        }
        state.ammo = 0;
        // squadSlots2 1 starts the ten-frame delay in updateFrame, after which control passes to
        // the partner.
        state.squadSlots2 = 1;
        state.wave = -13;
    }

    /**
     * Reports whether a move into the cell at world point (x, y) is allowed (1) or not (0); c is
     * the mover. 0 means the active player walking, 2 a unit, 7 a follower, 5 a grenade, and
     * 26..32 a projectile of that type.
     */
    private byte isPassable(int x, int y, int c) {
        x /= 60;
        y /= 60;
        // Any point off the 22 by 22 grid is blocked.
        if (x >= 0 && y >= 0 && y <= 21 && x <= 21) {
            // A projectile that meets code 67 or 58 is stopped and lowers screenY by one. Levels 5
            // and 8 start it at 5, so the fifth such hit detonates the cell. The blast costs 20
            // playerAmmo to each player within one cell, and code 67 also sets screenX so the ruin
            // becomes 60.
            if (c > 25 && (state.terrainGrid[x][y] == 67 ||
                    state.terrainGrid[x][y] == 58)) {
                state.screenY--;

                if (state.screenY == 0 && state.terrainGrid[x][y] == 67) {
                    sounds.playTrack(0);
                    if (Math.abs(state.playerScore[state.keyState] / 60 - x) < 2 &&
                            Math.abs(state.playerKills[state.keyState] / 60 - y) < 2) {
                        state.playerAmmo[state.keyState] -= 20;
                    }
                    if (Math.abs(state.playerScore[state.pauseFlag] / 60 - x) < 2 &&
                            Math.abs(state.playerKills[state.pauseFlag] / 60 - y) < 2) {
                        state.playerAmmo[state.pauseFlag] -= 20;
                    }
                    state.terrainGrid[x][y] = (byte) 100;
                    state.screenX = 1;
                }

                if (state.screenY == 0 && state.terrainGrid[x][y] == 58) {
                    sounds.playTrack(0);
                    if (Math.abs(state.playerScore[state.keyState] / 60 - x) < 2 &&
                            Math.abs(state.playerKills[state.keyState] / 60 - y) < 2) {
                        state.playerAmmo[state.keyState] -= 20;
                    }
                    if (Math.abs(state.playerScore[state.pauseFlag] / 60 - x) < 2 &&
                            Math.abs(state.playerKills[state.pauseFlag] / 60 - y) < 2) {
                        state.playerAmmo[state.pauseFlag] -= 20;
                    }
                    state.terrainGrid[x][y] = (byte) 100;
                }

                return 0;
            }
            // Role-2 projectiles (type 30) pass every cell except code 21, and skip the 16..29
            // rule below.
            if ((c == 30) && (state.terrainGrid[x][y] != 21)) return 1;



            // For the walking player, codes 11..15 clear both alternate states and set playerHp to
            // 20, except on code 13 where interactTile keeps adding to it. Any other code resets
            // playerHp to 0. This is done even if the move is then refused or the caller tries
            // another point.
            if (c == 0) {
                if (state.terrainGrid[x][y] > 10 && state.terrainGrid[x][y] < 16) {
                    state.dirX = 0;
                    state.dirY = 0;
                    if (state.terrainGrid[x][y] != 13) {
                        state.playerHp[state.keyState] = 20;
                    }
                } else {
                    state.playerHp[state.keyState] = 0;
                }

            }
            // Codes 16..29 block every other mover.
            if (state.terrainGrid[x][y] > 15 && state.terrainGrid[x][y] < 30) return 0;
            // Units may only step onto cells holding codes 1..7 or 14, the markers loadStage
            // writes under map units.
            if (c == 2) {
                return (byte) ((state.terrainGrid[x][y] > 0 && state.terrainGrid[x][y] < 8 ||
                        state.terrainGrid[x][y] == 14) ? 1 : 0);
            }
            return 1;
        }
        return 0;
    }

    // checks the four corners of the vehicle at the given position
    private byte isPathClear(int x, int y) {

        int dx, dy, cx, cy;
        dx = state.mapRowCount;
        dy = -state.mapColCount;
        state.score = state.cosAt(state.itemCount * 15);
        state.bonus = state.sinAt(state.itemCount * 15);
        cx = (x + (state.score * dx - state.bonus * dy >> 12)) / 60;
        cy = (y + (state.bonus * dx + state.score * dy >> 12)) / 60;
        if (cx >= 0 && cy >= 0 && cx <= 21 && cy <= 21) {
            if (state.terrainGrid[cx][cy] > 15 &&
                    state.terrainGrid[cx][cy] < 30) return 0;
            if (state.terrainGrid[cx][cy] == 39) return 0;
            dx = -state.mapRowCount;
            dy = -state.mapColCount;
            state.score = state.cosAt(state.itemCount * 15);
            state.bonus = state.sinAt(state.itemCount * 15);
            cx = (x + (state.score * dx - state.bonus * dy >> 12)) / 60;
            cy = (y + (state.bonus * dx + state.score * dy >> 12)) / 60;
            if (cx >= 0 && cy >= 0 && cx <= 21 && cy <= 21) {
                if (state.terrainGrid[cx][cy] > 15 &&
                        state.terrainGrid[cx][cy] < 30) return 0;
                if (state.terrainGrid[cx][cy] == 39) return 0;
                dx = state.mapRowCount;
                dy = state.mapColCount;
                state.score = state.cosAt(state.itemCount * 15);
                state.bonus = state.sinAt(state.itemCount * 15);
                cx = (x + (state.score * dx - state.bonus * dy >> 12)) / 60;
                cy = (y + (state.bonus * dx + state.score * dy >> 12)) / 60;
                if (cx >= 0 && cy >= 0 && cx <= 21 && cy <= 21) {
                    if (state.terrainGrid[cx][cy] > 15 &&
                            state.terrainGrid[cx][cy] < 30) return 0;
                    if (state.terrainGrid[cx][cy] == 39) return 0;
                    dx = -state.mapRowCount;
                    dy = state.mapColCount;
                    state.score = state.cosAt(state.itemCount * 15);
                    state.bonus = state.sinAt(state.itemCount * 15);
                    cx = (x + (state.score * dx - state.bonus * dy >> 12)) / 60;
                    cy = (y + (state.bonus * dx + state.score * dy >> 12)) / 60;
                    if (cx >= 0 && cy >= 0 && cx <= 21 && cy <= 21) {
                        if (state.terrainGrid[cx][cy] > 15 &&
                                state.terrainGrid[cx][cy] < 30) return 0;
                        return (byte) (state.terrainGrid[cx][cy] != 39 ? 1 : 0);
                    }
                    return 0;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs the active player's role action. movePlayer calls it when speedLevel is 1, and again on
     * each wind-up frame.
     */
    private void updateVehicleState() {

        // speedLevel is cleared first, so one press triggers the action once.
        state.speedLevel = 0;
        switch (state.playerLives[state.keyState]) {
            // Role 0 toggles its alternate state (dirY), except while sinking.
            case 0:
                if (state.playerHp[state.keyState] > 0) return;
                if (state.dirY == 1) {
                    state.dirY = 0;
                } else {
                    state.dirY = 1;
                }
                break;
            // Role 5 heals the partner within 60 Manhattan distance. Each use spends one mapCols
            // charge and gives 15, capped at 40, with message code 9. It does nothing if no charge
            // is left, or the partner is full or out. Out of reach it sets message code -12.
            case 5:
                state.hudIcon = 2;

                if (Math.abs(state.playerScore[state.keyState] -
                        state.playerScore[state.pauseFlag]) +
                        Math.abs(state.playerKills[state.keyState] -
                                state.playerKills[state.pauseFlag]) < 60) {
                    if (state.mapCols <= 0 || state.playerAmmo[state.pauseFlag] >= 40) return;
                    if (state.playerAmmo[state.pauseFlag] <= -1) return;
                    state.playerAmmo[state.pauseFlag] += 15;
                    state.mapCols--;
                    if (state.playerAmmo[state.pauseFlag] > 40) {
                        state.playerAmmo[state.pauseFlag] = 40;
                    }
                    state.wave = 9;
                } else {
                    state.wave = -12;
                }
                break;
            // Role 1 throws a grenade in two steps, only in rank 0 and only while slot 4 is idle
            // and mapRows is above 0. The first press sets cursorCol to 4. movePlayer then counts
            // it down and calls back here, and the throw happens when it reaches 1, three frames
            // after the press.
            case 1:
                state.hudIcon = 1;
                if (state.playerRank[state.keyState] > 0) return;
                if (state.bulletDir[4] != 0 || state.mapRows == 0 || state.cursorCol > 1) return;
                if (state.cursorCol == 0) {
                    state.cursorCol = 4;
                } else {
                    // The grenade gets count 20 (eight frames of flight) and a velocity of 20
                    // units per frame along the heading. score and bonus still hold the heading
                    // rotation that movePlayer set. particleColor[4] briefly holds the speed
                    // before it is replaced by the y velocity.
                    state.objectHp[4] = 1;
                    state.bulletDir[4] = 20;
                    state.particleColor[4] = 20;
                    state.particleLife[4] = 0;
                    state.particleX[4] = state.playerScore[state.keyState];
                    state.particleY[4] = state.playerKills[state.keyState];
                    int vx = -state.bonus * state.particleColor[4] >> 12;
                    int vy = state.score * state.particleColor[4] >> 12;
                    state.particleLife[4] = vx;
                    state.particleColor[4] = vy;
                    state.mapRows--;
                }
                break;
            // Role 2 leaves aim mode first if it is on, putting the crosshair back. Otherwise, in
            // rank 0 and not sinking, it toggles its alternate state (dirX).
            case 2:
                if (state.camX == 1) {
                    state.camX = 0;
                    state.spawnX = GameCore.halfBaseWidth;
                    state.spawnY = (byte) (GameCore.randomRange >> 2);
                    return;
                }
                if (state.playerRank[state.keyState] > 0 ||
                        state.playerHp[state.keyState] > 0) return;
                if (state.dirX == 1) {
                    state.dirX = 0;
                } else {
                    state.dirX = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the on-foot inputs for one frame: wind-up and burst frames take priority, then
     * aiming, turning, side step, forward or back with sliding along walls, and the action button.
     * score and bonus are set to the heading first because the role action and the shots use them.
     */
    private void movePlayer() {
        int v, k, b;
        state.score = state.cosAt(state.heading * 15);
        state.bonus = state.sinAt(state.heading * 15);
        // While a grenade winds up the player cannot move, and the action step runs only while the
        // count is still above 0.
        if (state.cursorCol > 0) {
            state.cursorCol--;
            if (state.cursorCol > 0)

                updateVehicleState();
            return;
        }
        // A role-4 burst also stops movement: one shot per frame until camY reaches 0, when the
        // shot lock is released.
        if (state.camY > 0 && state.playerLives[state.keyState] == 4
                && state.playerAmmo[state.keyState] > -1) {
            state.camY--;
            if (state.camY == 0) {
                if (state.playerLives[state.keyState] == 4)
                    state.playerTeam[state.keyState] = 0;
                else
                    state.playerTeam[state.pauseFlag] = 0;
            } else {
                fireShot();
            }
            return;
        }
        if (state.speedLevel == 1) {
            updateVehicleState();
        }
        // While aiming, the turn and move inputs move the crosshair 8 pixels per unit, with a
        // jitter of -2..2. It is clamped to the screen, and the action fires along it.
        if (state.camX == 1 && state.playerLives[state.keyState] == 2) { // aiming

            state.spawnX -= state.gunLevel << 3;
            state.spawnY += state.ammo << 3;
            state.spawnX -= 2 * (state.random.nextInt() % 2);
            state.spawnY += 2 * (state.random.nextInt() % 2);

            if (state.spawnX < 0) state.spawnX = 0;
            if (state.spawnX > GameCore.baseWidth) state.spawnX = GameCore.baseWidth;
            if (state.spawnY < 0) state.spawnY = 0;
            if (state.spawnY > GameCore.randomRange) state.spawnY = GameCore.randomRange;
            if (state.armor == 1 && state.playerTeam[state.keyState] == 0) {
                fireShot();
                state.armor = 0;
            }
            return;
        }
        // Turning adds gunLevel to the facing in playerShield, wrapped to 0..23. menuCursor steps
        // 0..3 as the walk frame whenever any movement input is held.
        if (state.gunLevel != 0 && state.endFlag == 0) {
            state.menuCursor = (byte) ((state.menuCursor + 1) % 4);
            state.playerShield[state.keyState] = (byte) ((state.playerShield[state.keyState] +
                    state.gunLevel) % 24);
            if (state.playerShield[state.keyState] < 0) {
                state.playerShield[state.keyState] += 24;
            }
        }// turn

        if (state.dashState != 0 && state.gunLevel == 0 && state.ammo == 0 && state.endFlag == 0) {
            state.menuCursor = (byte) ((state.menuCursor + 1) % 4);
            // Side step: the heading turned by a quarter (6 steps) is used only for this step, and
            // heading is restored from playerShield right after. The >> 13 halves 20 to 10 units.
            state.heading = (byte) ((state.heading + state.dashState * 6) % 24);
            state.score = state.cosAt(state.heading * 15);
            state.bonus = state.sinAt(state.heading * 15);
            if (state.heading < 0) {
                state.heading += 24;
            }
            k = (- state.bonus) * 20 >> 13;
            b = state.score * 20 >> 13;
            state.heading = state.playerShield[state.keyState];
            if (isPassable(state.playerScore[state.keyState] - k,
                    state.playerKills[state.keyState] - b, 0) == 1) {
                state.playerScore[state.keyState] -= k;
                state.playerKills[state.keyState] -= b;
            }
        }

        // Move speed per input unit is 28 for role 3 and 22 for the others, or 14 in an alternate
        // state. After >> 13 that is half as many world units: about 11 for speed 22.
        if (state.ammo != 0 && state.endFlag == 0) {
            state.menuCursor = (byte) ((state.menuCursor + 1) % 4);
            if (state.playerLives[state.keyState] == 3) {
                v = 28 * state.ammo;
            } else {
                v = 22 * state.ammo;
            }
            if (state.playerLives[state.keyState] == 2 && state.dirX == 1) {
                v = 14 * state.ammo;
            }
            if (state.playerLives[state.keyState] == 0 && state.dirY == 1) {
                v = 14 * state.ammo;
            }
            k = ((-state.bonus) * v) >> 13;
            b = (state.score * v) >> 13;
            // If the full step is blocked, the y part alone is tried, then the x part alone, so
            // the player slides along walls.
            if (isPassable(state.playerScore[state.keyState] - k,
                    state.playerKills[state.keyState] - b, 0) == 1) {
                state.playerScore[state.keyState] -= k;
                state.playerKills[state.keyState] -= b;
            } else if (isPassable(state.playerScore[state.keyState],
                    state.playerKills[state.keyState] - b, 0) == 1) {
                state.playerKills[state.keyState] -= b;
            } else if (isPassable(state.playerScore[state.keyState] - k,
                    state.playerKills[state.keyState], 0) == 1) {
                state.playerScore[state.keyState] -= k;
            }


        }
        // The action works only when no shot is in flight. Role 0 in its alternate state turns
        // code 86 into 0 and code 68 into 60 under the player, or gets message code -11.
        if (state.endFlag == 0 && state.armor == 1 && state.playerTeam[state.keyState] == 0) {
            if (state.playerLives[state.keyState] == 0 && state.dirY == 1) {
                if (state.terrainGrid[state.playerScore[state.keyState] / 60][state.playerKills[state.keyState] / 60] == 86) {
                    state.terrainGrid[state.playerScore[state.keyState] / 60][state.playerKills[state.keyState] / 60] = 0;
                } else if (state.terrainGrid[state.playerScore[state.keyState] / 60][state.playerKills[state.keyState] / 60] == 68) {
                    state.terrainGrid[state.playerScore[state.keyState] / 60][state.playerKills[state.keyState] / 60] = 60;
                } else {
                    state.wave = -11; // can't place bomb message
                }
                state.armor = 0;

                return;
            }
            {
                // Role 4 starts a three-shot burst. The fireShot below gives the first shot at
                // camY 3, and movePlayer fires the other two.
                if (state.playerLives[state.keyState] == 4 && state.camY == 0) {
                    state.camY = 3;
                }
                // Role 2 with shots left enters aim mode instead of firing.
                if (state.playerLives[state.keyState] == 2
                        && state.squadSlots[state.keyState] != 0) {
                    state.camX = 1;
                } else {
                    fireShot();
                }
                state.armor = 0;
            }
        }
    }

    /**
     * Drives the vehicle for one frame: it handles getting out, speeds up or coasts, steers, then
     * moves the player with the vehicle. The vehicle slot and a riding partner are kept on the
     * player's position.
     */
    private void moveControlledUnit() {
        // The engine track starts on one frame in ten.
        if (state.cooldown == 0) {
            sounds.playTrack(2);
        }
        // The action gets the driver out 55 units to the side, at a quarter turn from the vehicle
        // heading (itemCount + 18). If that spot is blocked, message code -10 is shown and the
        // driver stays in.
        if (state.armor == 1) {
            state.score = state.cosAt((state.itemCount + 18) % 24 * 15);
            state.bonus = state.sinAt((state.itemCount + 18) * 15);
            int n1, n2;
            n1 = (- state.bonus) * 55 >> 12;
            n2 = state.score * 55 >> 12;
            if (isPassable(state.playerScore[state.keyState] - n1,
                    state.playerKills[state.keyState] - n2, 0) == 1) {
                state.playerScore[state.keyState] -= n1;
                state.playerKills[state.keyState] -= n2;
                state.comboTimer[state.keyState] = 0;
                sounds.stopAll();
            } else {
                state.wave = -10; // can't leave message
            }
            state.armor = 0;
            return;
        }
        // itemType is the signed speed. Forward adds 6 while it is below 20, so it peaks at 24.
        // Reverse subtracts 8 while it is above -38, so it bottoms at -40. With no input it eases
        // 2 toward 0, and any magnitude below 5 snaps to 0.
        if (state.ammo == 1 && state.itemType < 20) {
            state.itemType += 6;
        }
        if (state.ammo == -1 && state.itemType > -38) {
            state.itemType -= 8;
        }
        if (state.ammo == 0 && state.itemType > 0) {
            state.itemType -= 2;
        }
        if (state.ammo == 0 && state.itemType < 0) {
            state.itemType += 2;
        }
        if (Math.abs(state.itemType) < 5) {
            state.itemType = 0;
        }
        // Steering direction follows the sign of the speed. Turning also forces a speed of at
        // least 16 in that direction, so the vehicle never turns in place.
        if (state.gunLevel != 0) {
            if (state.itemType <= 0) {
                state.itemCount += state.gunLevel;
                if (state.itemType > -16) {
                    state.itemType = -16;
                }
            } else {
                state.itemCount -= state.gunLevel;
                if (state.itemType < 16) {
                    state.itemType = 16;
                }
            }
            state.itemCount = (byte) (state.itemCount % 24);
            if (state.itemCount < 0) {
                state.itemCount += 24;
            }

        }
        byte speed = state.itemType;
        state.score = state.cosAt(state.itemCount * 15);
        state.bonus = state.sinAt(state.itemCount * 15);
        int x, y;
        // The step is half the speed in world units, along the vehicle heading.
        x = ((-state.bonus) * speed ) >> 13;
        y = (state.score * speed) >> 13;
        // The player's facing and the view heading both follow the vehicle.
        state.playerShield[state.keyState] = state.itemCount;
        state.heading = state.playerShield[state.keyState];
        // If the full step is blocked, each axis is tried alone and the speed is halved after a
        // partial move.
        if (isPathClear(state.playerScore[state.keyState] - x,
                state.playerKills[state.keyState] - y) == 1) {
            state.playerScore[state.keyState] -= x;
            state.playerKills[state.keyState] -= y;
        }
        else if (isPathClear(state.playerScore[state.keyState] - x,
                state.playerKills[state.keyState]) == 1) {
            state.playerScore[state.keyState] -= x;
            state.itemType = (byte) (state.itemType >> 1);
        } else if (isPathClear(state.playerScore[state.keyState],
                state.playerKills[state.keyState] - y) == 1) {
            state.playerKills[state.keyState] -= y;
            state.itemType = (byte) (state.itemType >> 1);
        } else if (state.itemType == 0 && isPathClear
                (state.playerScore[state.keyState]
                                - (x << 4),
                        state.playerKills[state.keyState]
                                - (y << 4))
                        == 1) {
            state.playerScore[state.keyState] -= x << 4;
            state.playerKills[state.keyState] -= y << 4;

            state.itemType = 0;
        }
        // The vehicle object tracks the driver, so updateFrame can seat a boarding player from it.
        state.particleX[state.unitCount] = state.playerScore[state.keyState];
        state.particleY[state.unitCount] = state.playerKills[state.keyState];

        // A partner riding in the vehicle moves with it.
        if (state.comboTimer[state.pauseFlag] == 1) {
            state.playerScore[state.pauseFlag] = state.playerScore[state.keyState];
            state.playerKills[state.pauseFlag] = state.playerKills[state.keyState];
        }
    }

    /**
     * One frame of play, in a fixed order. It applies last frame's boarding, checks the timed
     * level, hands control over, runs counters, moves the active player, and runs updateWorld and
     * the tile effects. Then it checks for level end, computes the scroll offsets and the level-10
     * hazard, and draws last, so the picture shows this frame's state.
     */
    private void updateFrame() { // update frame
        // selectedIndex was set by updateWorld on the previous frame, and boarding takes effect
        // here.
        if (state.selectedIndex == 1) {
            state.selectedIndex = 0;
            state.comboTimer[state.keyState] = 1;
            state.playerScore[state.keyState] = state.particleX[state.unitCount];
            state.playerKills[state.keyState] = state.particleY[state.unitCount];
        }
        state.timeLeft++;
        // timedLevel 1 (level 6) ends the level after 1200 frames. Every player not hidden is put
        // out and their cell starts the 100 countdown.
        if (state.timedLevel == 1 && state.timeLeft >= 1200) {
            if (state.playerState[0] == 0) {
                state.playerAmmo[0] = -1;
                state.terrainGrid[state.playerScore[0] / 60][state.playerKills[0] / 60] = (byte) 100;
            }
            if (state.playerState[1] == 0) {
                state.playerAmmo[1] = -1;
                state.terrainGrid[state.playerScore[1] / 60][state.playerKills[1] / 60] = (byte) 100;
            }
            state.endFlag = 1;

        }
        // squadSlots2 counts from 1 to 11, then menuTop requests the switch of control.
        if (state.squadSlots2 > 0) {
            state.squadSlots2++;
            if (state.squadSlots2 == 11) {
                state.squadSlots2 = 0;
                state.menuTop = 1;
            }
        }
        // switch to the other player
        if (state.menuTop > 0 && state.camY == 0 && state.cursorCol == 0 && state.squadSlots2 == 0) {
            if (state.playerAmmo[state.pauseFlag] > -1 && state.playerTeam[state.pauseFlag] < 2) {
                // Control moves to the partner only if they are still in and have not left the
                // level; pauseFlag always ends as the other index.
                state.keyState = (byte) (state.keyState + 1 & 1);
            }
            state.pauseFlag = (byte) (state.keyState + 1 & 1);
            // All sound stops when the players are more than 360 apart by Manhattan distance.
            if (Math.abs(state.playerScore[0] - state.playerScore[1]) +
                    Math.abs(state.playerKills[0] - state.playerKills[1]) > 360) {
                sounds.stopAll();
            }
            state.wave = 0;
            state.team = 0;
            state.menuTop = 0;
            state.hudIcon = 0;
        }
        if (state.playerBombs[0] > 0) state.playerBombs[0]--;
        if (state.playerBombs[1] > 0) state.playerBombs[1]--;
        // A new message starts a 12-frame display: team counts 12 down to 1 and then clears wave.
        // A message set while the count runs does not restart it.
        if (state.wave != 0 && state.team == 0) {
            state.team = 12;
        }
        if (state.team == 1) {
            state.wave = 0;
        }
        if (state.team > 0) {
            state.team--;
        }
        // The view heading is taken from the active player's facing every frame before moving.
        state.heading = state.playerShield[state.keyState];
        // Movement is frozen during the hand-over delay and once the level is ending.
        if (state.squadSlots2 == 0 && state.endFlag == 0) {
            if (state.comboTimer[state.keyState] == 0) {
                movePlayer();
            } else {
                moveControlledUnit();
            }
        }
        // missCount drifts within -2..2 while the player sinks and moves, and settles back to 0
        // with no forward or back input. drawSignalRings uses it for trailing rings.
        if (state.ammo == 1 && state.playerHp[state.keyState] > 0 && state.missCount > -2) {
            state.missCount--;
        }
        if (state.ammo == -1 && state.playerHp[state.keyState] > 0 && state.missCount < 2) {
            state.missCount++;
        }
        // With no movement input menuCursor is 4, the idle pose in drawCellOverlay.
        if (state.gunLevel == 0 && state.ammo == 0 && state.dashState == 0) {
            state.menuCursor = 4;
        }
        if (state.ammo == 0) {
            if (state.missCount > 0) {
                state.missCount--;
            }
            if (state.missCount < 0) {
                state.missCount++;
            }
            // After 30 idle frames with the partner still in, a random message code is set: 3..7,
            // or 3..8 when the players are more than 400 apart.
            state.idleTimer = (byte) ((state.idleTimer + 1) % 30);
            if (state.idleTimer == 29 && state.playerAmmo[state.pauseFlag] > -1) {
                int n;
                if (Math.abs(state.playerScore[0] - state.playerScore[1]) +
                        Math.abs(state.playerKills[0] - state.playerKills[1]) > 400) {
                    n = 6;
                } else {
                    n = 5;
                }
                state.wave = (byte) (3 + Math.abs(state.random.nextInt() % n));
            }
        } else {
            state.idleTimer = 0;
        }
        updateWorld();
        if (state.endFlag == 0 && state.squadSlots2 == 0) {
            interactTile(state.keyState);
            // When the active player is out and the partner is still playing, control passes to
            // the partner after the delay, and the burst and aim modes end. If the partner has
            // already left the level, the level ends.
            if (state.playerAmmo[state.keyState] < 0) {
                if (state.playerTeam[state.pauseFlag] < 2) {
                    // count the roles still available
                    int n = 0;
                    // Counts bits 0..6 of maxX, as finishLevel does; fewer than 3 raises
                    // missionFailed.
                    for (int bit = 1; bit < 128; bit *= 2) {
                        if ((state.maxX & bit) != 0) {
                            n++;
                        }
                    }
                    if (n < 3) {
                        state.missionFailed = 1;
                    }
                    if (state.playerLives[state.keyState] == 4) {
                        state.camY = 0;
                    }
                    state.squadSlots2 = 1;
                    state.wave = -2;
                    state.camX = 0;
                } else {
                    state.endFlag = 1;
                    state.camY = 0;
                    state.wave = 0;
                    state.camX = 0;
                }
            }
            // The level also ends when both players are out.
            if (state.playerAmmo[0] < 0 && state.playerAmmo[1] < 0) {
                state.endFlag = 1;
                state.wave = 0;
            }
        }
        // While the level ends, control goes to a living player. With the player hidden on code
        // 83, loadProgress rises 8 per frame to 200 (25 frames) and lifts the type-13 object.
        // Otherwise endFlag counts to 10 (9 frames).
        if (state.endFlag > 0) {
            state.timedLevel = 0;
            if (state.playerAmmo[state.keyState] < 0 && state.playerAmmo[state.pauseFlag] > -1) {
                state.keyState = state.pauseFlag;
            }
            if (state.playerState[state.keyState] == 1 && state.loadProgress < 200) {
                state.loadProgress += 8;
            } else {
                state.endFlag++;
            }
            if (state.endFlag >= 10 || state.loadProgress >= 200) {
                state.screen = 3;
                sounds.stopAll();
                // With both players out, the level finishes with stage 8 and no scoring; otherwise
                // finishLevel scores it.
                if (state.playerAmmo[0] < 0 && state.playerAmmo[1] < 0) {
                    state.stage = 8;
                    return;
                }
                finishLevel();
                return;
            }
        }
        // The scroll offsets are the player's distance from their cell centre, rotated by heading
        // * 15 + 5 and squashed to two thirds. drawScene subtracts them from each cell point.
        // Example: a player in the centre of a cell gives 0, 0.
        state.selectedRole = (byte) (state.playerScore[state.keyState] / 60);
        state.difficulty = (byte) (state.playerKills[state.keyState] / 60);
        state.cellOffsetX = state.playerScore[state.keyState] % 60;
        state.cellOffsetY = state.playerKills[state.keyState] % 60;
        state.enemyKillScore = state.cellOffsetX - 30;
        state.rewardScore = 30 - state.cellOffsetY;
        state.score = state.cosAt(state.heading * 15 + 5);
        state.bonus = state.sinAt(state.heading * 15 + 5);
        int x = state.score * state.enemyKillScore - state.bonus * state.rewardScore >> 12;
        int y = state.bonus * state.enemyKillScore + state.score * state.rewardScore >> 12;
        state.enemyKillScore = x;
        state.rewardScore = y;
        state.rewardScore = state.rewardScore * 10 / 15;
        // Animation counters: hitCount cycles 0..3, resultType 0..2 and cooldown 0..9.
        state.hitCount = (byte) (state.hitCount + 1 & 3);
        state.resultType = (byte) ((state.resultType + 1) % 3);
        state.cooldown = (byte) ((state.cooldown + 1) % 10);
        // In level 10 (pauseTimer 1) shakeTimer cycles 29 down to 0. At 28 each code 30 cell in
        // the 6 by 6 block around the player (from 3 cells before to 2 after on each axis) has a
        // one-in-four chance to become 31. drawScene then shows its drop from 15 and detonates it
        // at 0.
        if (state.pauseTimer == 1) {
            state.shakeTimer--;
            if (state.shakeTimer < 0) {
                state.shakeTimer += 30;
            }
            if (state.shakeTimer == 28) {
                for (int cx = state.playerScore[state.keyState] / 60 - 3; cx < state.playerScore[state.keyState] / 60 + 3; cx++) {
                    for (int cy = state.playerKills[state.keyState] / 60 - 3; cy < state.playerKills[state.keyState] / 60 + 3; cy++) {
                        if (cx > 0 && cy > 0 && cx < 22 && cy < 22 && state.terrainGrid[cx][cy] == 30
                                && (state.random.nextInt() & 3) == 1) {
                            state.terrainGrid[cx][cy] = 31;
                        }
                    }
                }
            }
        }
        drawScene();
    }

    /**
     * Returns 1 when the current level lets a player leave through an exit tile. Level numbers
     * that are not listed allow it always.
     */
    private int checkWinCondition() {

        switch (state.playerCount) {

            // Level 2 needs a driving player below y 1260, the start of the last row (21 * 60).
            // Level 9 below asks the same along x.
            case 2:
                if (state.comboTimer[state.keyState] == 1 &&
                        state.playerKills[state.keyState] > 1260 ||
                        state.comboTimer[state.pauseFlag] == 1 &&
                                state.playerKills[state.pauseFlag] > 1260) {
                    return 1;
                }
                return 0;
            // Level 3 needs a follower attached to the active player, or the partner already out
            // of the level, and slot 32 below y 1200 (row 20).
            case 3:
                if (state.fadeStep > 2 && (state.keyState == state.fadeStep - 3
                        || state.playerTeam[state.pauseFlag] == 2)) {
                    if (state.particleY[32] > 1200)
                        return 1;
                }
                return 0;
            // Levels 5 and 8 need the screenY hit counter, started at 5, to have reached 0.
            case 5:
            case 8:
                if (state.screenY != 0)
                    return 0;
                else return 1;
            case 9:
                if (state.comboTimer[state.keyState] == 1 &&
                        state.playerScore[state.keyState] > 1260 ||
                        state.comboTimer[state.pauseFlag] == 1 &&
                                state.playerScore[state.pauseFlag] > 1260) {
                    return 1;
                }
                return 0;
        }
        return 1;
    }

    /**
     * Scores a cleared level when scores2 is 1 or the level's scores entry is 1; otherwise it sets
     * screen 14. tooFewSoldiers 1 skips saving when a player is out and only two role bits remain.
     * Level 10 always saves and clears scores[0..9].
     */
    private void finishLevel() {
        int x, y;
        // Both branches below score the same way. x counts the role bits 0..6 of maxX still set,
        // and when exactly two remain, a player who is out makes the level not count.
        if (state.scores2 == 1) {
            x = 0;
            for (y = 1; y < 128; y *= 2) {
                if ((state.maxX & y) != 0) {
                    x++;
                }
            }
            state.tooFewSoldiers = 0;
            state.levelScore = 500;
            state.levelBonus = 0;
            if (state.playerAmmo[0] > -1) {
                // Points are 500, plus 5 per remaining playerAmmo of each player still in, plus 10
                // per levelKills. Example: 40 and 20 left with levelKills 7 gives 500 + 300 + 70 = 870.
                state.levelBonus += state.playerAmmo[0] * 5;
            } else if (x == 2) {
                state.tooFewSoldiers = 1;
            }

            if (state.playerAmmo[1] > -1) {
                state.levelBonus += state.playerAmmo[1] * 5;
            } else if (x == 2) {
                state.tooFewSoldiers = 1;
            }
            // Level 10 is always saved, whatever tooFewSoldiers says.
            if (state.playerCount == 10) {
                state.tooFewSoldiers = 0;
            }
            if (state.tooFewSoldiers == 0) {
                // Adding 256 below level 10 leaves the role bits 0..6 untouched. Each player out
                // then loses their role bit. Example: firstMan 3 removes 8.
                if (state.playerCount < 10) {
                    state.maxX += 256;
                }
                if (state.playerAmmo[0] < 0) {
                    state.maxX -= (1 << state.firstMan);
                }
                if (state.playerAmmo[1] < 0) {
                    state.maxX -= (1 << state.secondMan);
                }

                // firstMan and secondMan held the roles for this level; -1 and -2 replace them.
                state.firstMan = -1;
                state.secondMan = (-2);
                state.totalScore += state.levelBonus + (state.levelKills * 10) + state.levelScore;
                // totalScore enters the top-three table before the game is saved.
                insertScore(state.totalScore);
                saveData.saveGame();
            }
            // stage 6 with resultTimer 0 is left for code outside this class to read.
            state.stage = 6;
            state.resultTimer = 0;
            return;
        }
        // scores is indexed by level - 1, so playerCount must be 1..10 here.
        if (state.scores[state.playerCount - 1] == 1) {
            x = 0;
            for (y = 1; y < 128; y *= 2) {
                if ((state.maxX & y) != 0) {
                    x++;
                }
            }
            state.tooFewSoldiers = 0;
            state.levelScore = 500;
            state.levelBonus = 0;
            if (state.playerAmmo[0] > -1) {
                state.levelBonus += state.playerAmmo[0] * 5;
            } else if (x == 2) {
                state.tooFewSoldiers = 1;
            }

            if (state.playerAmmo[1] > -1) {
                state.levelBonus += state.playerAmmo[1] * 5;
            } else if (x == 2) {
                state.tooFewSoldiers = 1;
            }
            // Level 10 also clears all ten scores entries and saves them through saveSmsData
            // before the normal save.
            if (state.playerCount == 10) {
                state.tooFewSoldiers = 0;
                for (y = 0; y < 10; y++) {
                    state.scores[y] = (byte) (0);
                }
                saveData.saveSmsData();
            }
            if (state.tooFewSoldiers == 0) {
                if (state.playerCount < 10) {
                    state.maxX += 256;
                }
                if (state.playerAmmo[0] < 0) {
                    state.maxX -= (1 << state.firstMan);
                }
                if (state.playerAmmo[1] < 0) {
                    state.maxX -= (1 << state.secondMan);
                }

                state.firstMan = -1;
                state.secondMan = (-2);
                state.totalScore += state.levelBonus + (state.levelKills * 10) + state.levelScore;
                insertScore(state.totalScore);
                saveData.saveGame();
            }
            state.stage = 6;
            state.resultTimer = 0;
            return;
        }
        // Screen 14 has no case in run, so updates stop there.
        state.screen = 14;
    }

    /**
     * blinkTimer cycles 0..7 and splashTimer 0..79. screen steps from 13 to 12 to 11 once per 80 frames,
     * and track 6 plays on reaching 10.
     */
    private void updateTransition() {
        state.blinkTimer = (byte) ((state.blinkTimer + 1) % 8);
        state.splashTimer = (byte) ((state.splashTimer + 1) % 80);
        switch (state.screen) {
            // Screen 10 moves on to 3 the next time splashTimer wraps to 0.
            case 10:
                if (state.splashTimer == 0) {
                    state.screen = 3;
                }
                break;

            case 11:
            case 12:
            case 13:
                // Each of screens 13, 12 and 11 lasts until splashTimer wraps, so the sequence
                // takes up to 80 frames per screen.
                if (state.splashTimer == 0) {
                    state.screen--;
                    if (state.screen == 10) {
                        sounds.playTrack(6);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads a level over many frames, one step per call, keyed by moveDelay. -1 creates the
     * off-screen image graphics draws into. 0..54 load images two at a time, 56 the line scripts,
     * 57 the map, 58 the players and level flags, and 60 starts play (screen 0).
     */
    private void loadStage() {
        int i, u;
        // moveDelay is raised before the checks, so the image setup step runs when the caller
        // leaves it at -2. The counter stops rising at 60.
        if (state.moveDelay < 60) state.moveDelay++;
        if (state.moveDelay == -1) {
            sprites.images[0] = Image.createImage(GameCore.baseWidth, GameCore.randomRange);
            graphics = sprites.images[0].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
            return;
        } else if (state.moveDelay < 55) {
            // An image already present from an earlier level is kept and not loaded again.
            if (sprites.images[state.moveDelay + 9] == null) {
                // spriteFrames[level] flags the last images of the range. A 0 entry skips that
                // pair on this level. Example: with 4 entries, moveDelay 52 reads entry 1 and 54
                // reads entry 3.
                if (state.moveDelay > 54 - state.spriteFrames[state.playerCount].length &&
                        state.spriteFrames[state.playerCount][state.moveDelay - 60 + 5 + state.spriteFrames[state.playerCount].length] == 0) {
                    return;
                }
                System.out.println("Img: " + (state.moveDelay + 9));

                try {
                    sprites.images[state.moveDelay + 9] = Image.createImage("/res/" +
                            (state.moveDelay + 9) + ".png");
                    sprites.images[state.moveDelay + 9 + 1] = Image.createImage("/res/" +
                            (state.moveDelay + 9 + 1) + ".png");

                } catch (Exception ex) {
                    // screen 20 has no case in run(), so updates stop after a load failure.
                    state.screen = 20;
                }
            }


            // If either image of the pair is missing after loading, screen 20 is set, which stops
            // updates.
            if (sprites.images[state.moveDelay + 9] == null ||
                    sprites.images[state.moveDelay + 9 + 1] == null) {
                state.screen = 20;

            }
            state.moveDelay++;

            return;
        } else if (state.moveDelay == 56) {
            sounds.loadPlayers();


            // The line scripts are read once and kept for later levels.
            if (state.tileMap == null)
            {
                state.tileMap = GameCore.readResource("/res/lin/vec.lin");
                state.mapLayer = GameCore.readResource("/res/lin/expl.lin");
                state.enemyTypes = GameCore.readResource("/res/lin/hut.lin");
                state.enemyHp = GameCore.readResource("/res/lin/heli.lin");
                state.enemyAnim = GameCore.readResource("/res/lin/truck.lin");
            }
            return;
        } else if (state.moveDelay == 57) {
            // Object slots and cell stacks are cleared before the map is read, so nothing carries
            // over from the previous level.
            for (u = 0; u < state.objectHp.length; u++) {
                state.objectHp[u] = (byte) (0);
                state.facingFrame[u] = (byte) (0);
                state.bulletDir[u] = (byte) (0);
                state.bulletLife[u] = (byte) (0);
                state.bulletSpeed[u] = (byte) (0);
            }
            for (i = 0; i < 22; i++)
                for (u = 0; u < 22; u++)
                    state.terrainCost[i][u] = (byte) (0);
            u = 0;
            // Map objects start at slot 8; slots 0..7 are for the players and their projectiles,
            // set in the next step.
            state.frameIndex = 8;
            byte[] dat = GameCore.readResource("/res/map/map" + state.playerCount +
                    ".dat");
            // The map file holds 22 * 22 bytes in rows: u % 22 is the column and u / 22 the row.
            // Each byte becomes a cell code, except the unit codes, which also create objects.
            for (; u < dat.length; u++)
            {
                byte c;
                // Codes 8 and 9 place players 0 and 1 at the centre of the cell, and the cell
                // becomes empty.
                if ((c = dat[u]) == 8 || c == 9) {
                    state.playerScore[c - 8] = 30 + ((u % 22) * 60);
                    state.playerKills[c - 8] = 30 + ((u / 22) * 60);
                    c = 0;
                }

                // The positions of codes 55..57 and 64..66 are stored as pairs for the two-way
                // links interactTile uses.
                if (c > 54 && c < 58) {
                    state.spriteHeight[(c - 55) << 1] = (byte) (u % 22);
                    state.spriteHeight[((c - 55) << 1) + 1] = (byte) (u / 22);
                }
                if (c > 63 && c < 67) {
                    state.bulletHitboxX[(c - 64) << 1] = (byte) (u % 22);
                    state.bulletHitboxX[((c - 64) << 1) + 1] = (byte) (u / 22);
                }

                // Code 25 creates a type 15 object at the cell's corner, not its centre.
                if (c == 25)
                {
                    state.bulletLife[state.frameIndex] = (byte) (15);
                    state.particleX[state.frameIndex] = (u % 22) * 60;
                    state.particleY[state.frameIndex] = (u / 22) * 60;
                    state.frameIndex++;
                }
                // Codes 71..83 create a unit of type code - 70 with objectHp 2 at the cell centre.
                // The cell gets marker 1, or 14 for code 75, 83 for code 83 and 0 for code 72, so
                // units can walk only where isPassable accepts those markers.
                if (c >= 71 && c <= 83) {
                    state.terrainGrid[u % 22][u / 22] = (byte) (1);
                    if (c == 75) {
                        state.terrainGrid[u % 22][u / 22] = 14;
                    }
                    if (c == 83) {
                        state.terrainGrid[u % 22][u / 22] = 83;
                    }
                    if (c == 72) {
                        state.terrainGrid[u % 22][u / 22] = 0;
                    }


                    state.particleX[state.frameIndex] = 30 + ((u % 22) * 60);
                    state.particleY[state.frameIndex] = 30 + ((u / 22) * 60);
                    if (c == 75) {
                        state.bulletDamage[state.frameIndex] = (byte) (20);
                    } else {
                        state.bulletDamage[state.frameIndex] = (byte) (0);
                    }
                    state.bulletLife[state.frameIndex] = (byte) (c - 70);
                    state.objectHp[state.frameIndex] = (byte) (2);
                    // Code 76 becomes a type 2 unit standing on rank-1 ground (cell 60).
                    if (state.bulletLife[state.frameIndex] == 6) {
                        state.bulletLife[state.frameIndex] = (byte) (2);

                        state.terrainGrid[u % 22][u / 22] = 60;
                    }
                    // The last type 11 vehicle read is the one unitCount names, for boarding and
                    // driving.
                    if (state.bulletLife[state.frameIndex] == 11) {
                        state.unitCount = state.frameIndex;
                    }
                    // Every map unit's type is 1..13 here, so each takes two slots: the unit, and
                    // its projectile at the next index. The projectile is type 26, or 32 for type
                    // 3 units, whose shots turn into blasts.
                    if (state.bulletLife[state.frameIndex] < 80)
                    {
                        // units get a projectile slot right after them
                        state.bulletLife[state.frameIndex + 1] = 26;
                        if (state.bulletLife[state.frameIndex] == 3) {
                            state.bulletLife[state.frameIndex + 1] = 32;
                        }
                        state.frameIndex += 2;
                    } else {

                        state.frameIndex++;
                    }
                } else {
                    state.terrainGrid[u % 22][u / 22] = (byte) c;
                }

            }
            System.out.println("ainum:" + state.frameIndex);
            return;
        }
        else if (state.moveDelay ==
                58) {
            // Slots 0 and 1 are the players. Slots 2 and 3 are their shots (type 27, or 30 for
            // role 2 below), slot 4 is the role-1 grenade and slots 5..7 are type 31.
            state.bulletLife[1] = 0;
            state.bulletLife[0] = 0;
            state.bulletLife[2] = 27;
            state.bulletLife[3] = 27;
            state.bulletLife[4] = 29;
            state.bulletLife[5] = 31;
            state.bulletLife[6] = 31;
            state.bulletLife[7] = 31;
            // Role icons sit in a 30-pixel grid three wide. Example: role 4 is at (30, 30).
            state.roleIconX[0] = (short) ((state.firstMan % 3) * 30);
            state.roleIconY[0] = (short) ((state.firstMan / 3) * 30);
            state.roleIconX[1] = (short) ((state.secondMan % 3) * 30);
            state.roleIconY[1] = (short) ((state.secondMan / 3) * 30);
            state.playerLives[0] = state.firstMan;
            state.playerLives[1] = state.secondMan;
            for (i = 0; i < 2; i++) {

                state.playerTeam[i] = (byte) (0);
                // Each player starts with 40 playerAmmo and 30 shots, or 5 for role 2 and 40 for
                // role 4.
                state.playerAmmo[i] = 40;
                state.playerHp[i] = 0;
                state.squadSlots[i] = 30;
                state.playerShield[i] = 0;
                state.playerBombs[i] = 0;
                state.comboTimer[i] = 0;
                state.playerRank[i] = 0;
                state.playerState[i] = 0;

                if (state.playerLives[i] == 2) {
                    state.bulletLife[i + 2] = 30;
                    state.squadSlots[i] = 5;
                }
                if (state.playerLives[i] == 4)
                {
                    state.squadSlots[i] = 40;
                }
            }
            // Level 6 is timed, levels 5 and 8 need five hits in screenY, level 10 has the falling
            // hazard, levels 7 and 8 the visor, and level 9 starts the vehicle heading at 12.
            if (state.playerCount == 6) {
                state.timedLevel = 1;
            } else {
                state.timedLevel = 0;
            }
            if (state.playerCount != 5 && state.playerCount != 8) {
                state.screenY = 0;
            } else {
                state.screenY = 5;
            }
            if (state.playerCount != 2 && state.playerCount != 5
                    && state.playerCount != 6) {
                // comboCount is drawn before random is reseeded below, so it depends on the
                // earlier use of random.
                state.comboCount = (byte) Math.abs(state.random.nextInt() & 1);
            } else {
                state.comboCount = 0;
            }
            if (state.playerCount == 10) {
                state.pauseTimer = 1;
            } else {
                state.pauseTimer = 0;
            }
            if (state.playerCount != 8 && state.playerCount != 7) {
                state.visorOverlay = 0;
            } else {
                state.visorOverlay = 1;
            }
            if (state.playerCount == 9) {
                state.itemCount = 12;
            } else {
                state.itemCount = 0;
            }
            state.selectedRole = (byte) (state.playerScore[0] / 60);
            state.difficulty = (byte) (state.playerKills[0] / 60);
            state.cellOffsetX = state.playerScore[0] % 60;
            state.cellOffsetY = state.playerKills[0] % 60;
            state.enemyKillScore = state.enemyKillScore - 30;
            state.rewardScore = 30 - state.rewardScore;
            state.rewardScore = (state.rewardScore * 10) / 15;
            state.keyState = 0;
            state.pauseFlag = 1;
            state.heading = 0;
            state.endFlag = 0;
            state.wave = 0;
            state.team = 0;
            state.mapRows = 5;
            state.mapCols = 5;
            state.cursorCol = 0;
            state.hudIcon = 0;
            state.fadeStep = 0;
            state.timeLeft = 0;
            state.loadProgress = 0;
            state.shakeTimer = 0;
            state.screenX = 0;
            state.camX = 0;
            state.spawnX = GameCore.halfBaseWidth;
            state.spawnY = (byte) (GameCore.randomRange >> 2);
            state.camY = 0;
            state.dirX = 0;
            state.dirY = 0;
            state.gunLevel = 0;
            state.armor = 0;
            state.ammo = 0;
            state.dashState = 0;
            state.speedLevel = 0;
            state.levelKills = 0;
            state.unitType = 0;
            state.lives = 0;
            state.selectedIndex = 0;
            state.menuTop = 0;
            state.squadSlots2 = 0;
            state.missionFailed = 0;
            // The random generator is reseeded to 0 for every level, so the rain and the unit
            // firing follow the same sequence each time for the same inputs.
            state.random.setSeed(0L);
            state.selectedRole = (byte) (state.playerScore[state.keyState] / 60);
            state.difficulty = (byte) (state.playerKills[state.keyState] / 60);
            state.cellOffsetX = state.playerScore[state.keyState] % 60;
            state.cellOffsetY = state.playerKills[state.keyState] % 60;
            state.enemyKillScore = state.cellOffsetX - 30;
            state.rewardScore = 30 - state.cellOffsetY;
            state.score = state.cosAt(state.heading * 15 + 5);
            state.bonus = state.sinAt(state.heading * 15 + 5);
            i = ((state.score * state.enemyKillScore
                    - state.bonus * state.rewardScore) >> 12);
            u = ((state.bonus * state.enemyKillScore + state.score * state.rewardScore) >> 12);
            state.enemyKillScore = i;
            state.rewardScore = u;
            state.rewardScore = ((state.rewardScore * 10) / 15);
            // updateWorld fills the cell stacks before the first frame is drawn.
            updateWorld();
            System.out.println("gamestart:" + Runtime.getRuntime().freeMemory());
            return;

        }
        if (state.moveDelay == 60) {
            state.screen = 0;
        }
    }

    // keeps the three best totals in descending order
    private void insertScore(int e) {
        // Keeps unitStats as the three best totals, largest first. A total equal to an entry goes
        // above it. Example: 900, 700, 500 with 800 becomes 900, 800, 700.
        if (e < state.unitStats[2])
            return;
        if (e < state.unitStats[1]) {
            state.unitStats[2] = e;
            return;
        }
        state.unitStats[2] = state.unitStats[1];
        if (e < state.unitStats[0]) {
            state.unitStats[1] = e;
            return;
        }
        state.unitStats[1] = state.unitStats[0];
        state.unitStats[0] = e;

    }

    /**
     * Game thread: each pass runs one step chosen by screen (0 play, 3 and 11..13 transitions,
     * 4 loading), repaints while the canvas is shown, then sleeps frameMillis milliseconds.
     * Exceptions from a step are printed and the loop goes on, so one failing frame is skipped.
     */
    public final void run() {

        // running is checked once per pass, so clearing it ends the loop after the current frame
        // and its sleep.
        while (state.running)
        {
            try {
                switch (state.screen) {
                    case 0:
                        updateFrame();
                        break;
                    case 3:
                    case 11:
                    case 12:
                    case 13:
                        updateTransition();
                        break;
                    case 4:
                        loadStage();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                System.out.println("EX:" + ex.getMessage());
                ex.printStackTrace();
            }
            // serviceRepaints waits until the pending paint has finished, so the next update does
            // not change the state while it is being painted.
            if (((Displayable) canvas).isShown()) {
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            }
            try {
                // The sleep is fixed, so one frame takes the work time plus frameMillis.
                Thread.sleep(GameCore.frameMillis);
            } catch (Exception ex) {
            }
        }
    }

}
