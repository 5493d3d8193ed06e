/*
 * Draws every screen of the game and turns key presses into changes on one shared GameCore object,
 * which both halves read and write. paint picks a drawing method from state.screen, and for screen
 * 3 from state.stage; keyPressed dispatches the same way to handlers that mostly change screen,
 * stage, menuRow, cursorY and similar fields, and the next paint shows the result. During play
 * (screen 0) presses set input fields and keyReleased clears them again. Scrolling text pages are
 * built lazily in paint into popup while selectedIndex is 0, and each handler that leaves such a
 * page releases it and resets selectedIndex. Audio players are loaded in showNotify and closed in
 * hideNotify.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Nokia full-screen canvas that draws and drives every screen. state.screen picks the top-level
 * screen and state.stage the sub-screen when screen is 3. Key codes follow the FullCanvas and
 * MIDP values: -6 and -7 are the left and right soft keys, -5 is select, -1 to -4 are up, down,
 * left and right, and 48 + n is digit key n.
 */
public final class GameCanvas extends FullCanvas {
    public GameCore state;
    public ImageBank sprites;
    public SoundManager sounds;
    public SaveManager saveData;
    public Game midlet;
    /**
     * Current scrolling text page. paint rebuilds it whenever state.selectedIndex is 0, so each
     * handler that drops it also resets selectedIndex to 0, letting the next page screen build its
     * own.
     */
    public TextPage popup;

    public GameCanvas(GameCore state, ImageBank sprites, SoundManager sounds,
                SaveManager saveData, Game midlet) {
        this.state = state;
        this.sprites = sprites;
        this.sounds = sounds;
        this.saveData = saveData;
        this.midlet = midlet;
    }

    /**
     * Called by the platform when the canvas becomes visible; reloads the players that hideNotify
     * closed.
     */
    public final void showNotify() {
        sounds.loadPlayers();
    }

    public final void hideNotify() {
        // Release the audio players while the canvas is hidden
        for (int i = 0; i < sounds.players.length; i++) {
            // loadPlayers leaves a slot empty when its player cannot be made, so empty slots are
            // skipped.
            if (sounds.players[i] != null)
                sounds.players[i].close();
            sounds.players[i] = null;
        }

        // Hiding during the status screen (4) or play (0) moves to settings (5) at row 0. For
        // screen 4, idleTimer is set to 1 so that choosing row 0 in handleOptionKey returns to
        // screen 4 instead of play.
        if (state.screen == 4) {
            state.idleTimer = 1;
            state.screen = 5;
            state.menuRow = 0;
        }

        // Tested after the screen-4 branch, which has already changed screen to 5, so at most one
        // of the two branches runs per call.
        if (state.screen == 0) {
            state.screen = 5;
            state.menuRow = 0;
        }

    }

    /**
     * Screens not listed here, such as 1 and 2, paint nothing.
     */
    public final void paint(Graphics g) {
        switch (state.screen) {
            case 0:
                drawPlayfield(g);
                break;
            case 3:
                drawInfoScreen(g);
                break;
            case 4:
                drawStatus(g);
                break;
            case 5:
                drawSettings(g);
                break;
            case 10:
                drawMainMenu(g);
                break;
            // Screens 11 to 13 each show one centred image on white; in keyPressed any key on them
            // sets splashTimer to 79.
            case 11:
                g.setColor(255, 255, 255);
                // Across this class randomRange serves as the screen height and baseWidth as its
                // width; halfBaseWidth is the horizontal centre.
                g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
                g.drawImage(sprites.images[1], GameCore.halfBaseWidth,
                        GameCore.randomRange >> 1, Graphics.HCENTER |
                        Graphics.VCENTER);
                break;
            case 12:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
                g.drawImage(sprites.images[8], GameCore.halfBaseWidth,
                        GameCore.randomRange >> 1, Graphics.HCENTER |
                        Graphics.VCENTER);
                break;
            case 13:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
                g.drawImage(sprites.images[0], GameCore.halfBaseWidth,
                        GameCore.randomRange >> 1, Graphics.HCENTER |
                        Graphics.VCENTER);
                break;
            case 14:
                // The page is built only while selectedIndex is 0; later paints reuse the same
                // popup object until a key handler releases it.
                if (state.selectedIndex == 0) {
                    popup = new TextPage(state, "收费提示", 2, 4, 0);
                }
                popup.paint(g);
                break;
            case 15:
                if (state.selectedIndex == 0) {
                    popup = new TextPage(state, "收费失败", 3, 5, 0);
                }
                popup.paint(g);
                break;
            // Two labels on black; any key pressed on screen 20 ends the app through destroyApp.
            case 20:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

                g.setFont(state.boldFont);
                drawOutlinedText(g, 9, state.menuLabels[24],
                        GameCore.halfBaseWidth, GameCore.randomRange / 3,
                        Graphics.TOP | Graphics.HCENTER);

                drawOutlinedText(g, 9, state.menuLabels[25],
                        GameCore.halfBaseWidth,
                        GameCore.randomRange / 3 + 18,
                        Graphics.TOP | Graphics.HCENTER);
        }

    }
  
    /**
     * Draws the text twice: a black copy one pixel down and right as a shadow, then the coloured
     * copy on top. highlightIndex is compared with menuRow; callers pass 9, a row the handlers
     * here never set, for text that never blinks. The font is always switched to smallFont, so a
     * font the caller set beforehand does not apply to this text.
     */
    private void drawOutlinedText(Graphics g, int highlightIndex, String text, int x,
            int y, int anchor) {
        g.setColor(0, 0, 0);

        g.setFont(state.smallFont);

        g.drawString(text, x + 1, y + 1, anchor);
        // The selected entry blinks grey
        if (state.menuRow == highlightIndex && state.blinkTimer > 3) {
            g.setColor(128, 128, 128);
        } else {
            g.setColor(15453700);
        }

        g.drawString(text, x, y, anchor);
    }

    /**
     * Drawn for stage 7 and stage 12. On stage 7 the left soft key resets progress and the right
     * one returns to stage 3; on stage 12 the left soft key calls destroyApp and any other key
     * moves to stage 1.
     */
    private void drawResetScreen(Graphics g) {
        g.setColor(0, 0, 0);

        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.setColor(15453700);

        g.drawLine(0, 66, GameCore.baseWidth, 66);

        g.drawString("重置整个游戏", GameCore.halfBaseWidth, 20,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[38], GameCore.halfBaseWidth,
                120, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[39], 10,
                GameCore.randomRange - 6, Graphics.BOTTOM | Graphics.LEFT);

        drawOutlinedText(g, 9, state.menuLabels[40],
                GameCore.baseWidth - 10, GameCore.randomRange - 6,
                Graphics.BOTTOM | Graphics.RIGHT);
    }
    /**
     * Main menu: background, a title image, two arrow images near the bottom, and a 53x13 region
     * of menuFontImage drawn through ImageBank.drawFlipped with cursorY, which handleMenuKey
     * cycles over 0..5.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(sprites.fmImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(sprites.images[3], GameCore.halfBaseWidth,
                GameCore.randomRange - 87, Graphics.TOP |
                Graphics.HCENTER);

        g.drawImage(sprites.arrowImages[1], 32, GameCore.randomRange - 30,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(sprites.arrowImages[0], GameCore.baseWidth - 32,
                GameCore.randomRange - 30, Graphics.TOP | Graphics.RIGHT);

        ImageBank.drawFlipped(g, sprites.menuFontImage, state.cursorY,
                GameCore.halfBaseWidth - 26, GameCore.randomRange - 26, 53,
                13, 0, 0, GameCore.baseWidth, GameCore.randomRange, 0);
    }

    /**
     * Sub-screens of screen 3. Stages 2, 4, 10 and 11 are scrolling text pages, stages 7 and 12
     * share drawResetScreen, and the rest have their own methods; any other stage, such as 1,
     * draws nothing.
     */
    private void drawInfoScreen(Graphics g) {
        switch (state.stage) {
            case 2:
            case 11:
                int textId;
                String title;
                if (state.stage == 2) {
                    textId = 0;
                    title = "游戏帮助";
                } else {
                    textId = 1;
                    title = "游戏关于";
                }

                // Help (stage 2) and about (stage 11) use the same builder and differ only in
                // title and text id.
                if (state.selectedIndex == 0) {
                    popup = new TextPage(state, title, 1, textId, 0);
                }

                popup.paint(g);
                break;
            case 3:
                drawResult(g);
                break;
            case 4:
                // The title joins label 17 with playerCount. On this page handleHelpKey's select
                // keys move on to the board at stage 5.
                if (state.selectedIndex == 0) {
                    popup = new TextPage(state,
                            state.menuLabels[17] + ": " + state.playerCount, 0,
                            2, 0);
                }

                popup.paint(g);
                break;
            case 5:
                drawBoard(g);
                break;
            case 6:
                drawStats(g);
                break;
            case 7:
                drawResetScreen(g);
                break;
            case 8:
                drawGameOver(g);
                break;
            case 9:
                drawScore(g);
                break;
            case 10:
                if (state.selectedIndex == 0) {
                    popup = new TextPage(state, "排行榜", 1, 3, 0);
                }

                popup.paint(g);
                break;
            case 12:
                drawResetScreen(g);
        }
    }

    /**
     * Status screen (4), reached from the board once both slots are filled, or from settings row 0
     * when idleTimer is set. In keyPressed only the left soft key acts here, going to settings.
     */
    private void drawStatus(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.drawImage(sprites.images[3], GameCore.halfBaseWidth, 16,
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(15453700);
        g.drawLine(0, 66, GameCore.baseWidth, 66);

        drawOutlinedText(g, 9, state.menuLabels[23], GameCore.halfBaseWidth,
                160, Graphics.TOP | Graphics.HCENTER);

        // The animation is drawn only when images[9] exists and is wider than 1 pixel. The
        // 22-pixel clip shows one frame of the strip chosen by bits 1 and 2 of moveDelay:
        // moveDelay 6 gives (6 >> 1) & 3 = 3, shifting the strip 66 pixels left.
        if (sprites.images[9] != null && sprites.images[9].getWidth() != 1) {
            g.setClip(GameCore.halfBaseWidth - 11, 115, 22, 20);
            g.drawImage(sprites.images[9],
                    GameCore.halfBaseWidth - 11 - 22 *
                        (state.moveDelay >> 1 & 3),
                    115, Graphics.TOP | Graphics.LEFT);

            // The 28-pixel clip starts at halfBaseWidth - 14 and the image 56 pixels further left,
            // so only its third 28-pixel column shows. It is anchored by its bottom edge at y 115
            // and drops one pixel when bit 1 of moveDelay is set.
            g.setClip(GameCore.halfBaseWidth - 14, 0, 28,
                    GameCore.randomRange);
            g.drawImage(sprites.images[10],
                    GameCore.halfBaseWidth - 14 - 56,
                    115 + (state.moveDelay >> 1 & 1),
                    Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Settings panel for screen 5, drawn as a grey box inset 20 pixels at the sides, with a title,
     * four selectable rows and label 9 at the bottom left.
     */
    private void drawSettings(Graphics g) {
        g.setColor(64, 64, 64);
        g.fillRect(20, 30, GameCore.baseWidth - 40, GameCore.randomRange -
                80);

        g.setColor(0, 0, 0);
        g.drawRect(20, 30, GameCore.baseWidth - 40, GameCore.randomRange -
                80);

        g.setFont(state.boldFont);

        drawOutlinedText(g, 9, state.menuLabels[26], GameCore.halfBaseWidth,
                38, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 0, state.menuLabels[4], GameCore.halfBaseWidth,
                68, Graphics.TOP | Graphics.HCENTER);

        // soundOn is only toggled between 0 and 1, so this picks label 20 or 19. Rows 0..3 here match
        // handleOptionKey.
        drawOutlinedText(g, 1, state.menuLabels[18] + " " +
                state.menuLabels[20 - state.soundOn], GameCore.halfBaseWidth,
                86, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 2, state.menuLabels[27], GameCore.halfBaseWidth,
                104, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 3, state.menuLabels[28], GameCore.halfBaseWidth,
                122, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[9], 2, GameCore.randomRange -
                2, Graphics.BOTTOM | Graphics.LEFT);

        // blinkTimer advances once per paint of this screen and cycles 0..7; drawOutlinedText
        // greys the selected row for values 4..7, so it blinks on a cycle of eight paints. This is
        // the only place in the class that advances it.
        state.blinkTimer = (byte)((state.blinkTimer + 1) % 8);
    }

    /**
     * Options page at stage 3, opened from main menu item 1: sound and dialogue toggles, a reset
     * entry, and labels 9 and 11 in the bottom corners.
     */
    private void drawResult(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.drawImage(sprites.images[3], GameCore.halfBaseWidth, 16,
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(15453700);
        g.drawLine(0, 66, GameCore.baseWidth, 66);

        g.drawImage(sprites.images[3], GameCore.halfBaseWidth, 15,
                Graphics.TOP | Graphics.HCENTER);

        // Rows 0..2 here match handleStatsKey: toggle soundOn, toggle dialogueOn, open the reset screen.
        drawOutlinedText(g, 0, state.menuLabels[18] + " " +
                state.menuLabels[20 - state.soundOn], GameCore.halfBaseWidth,
                80, Graphics.TOP | Graphics.HCENTER);

        // dialogueOn, toggled by handleStatsKey row 1, is also one of the conditions for the
        // dialogue box in drawPlayfield.
        drawOutlinedText(g, 1, state.menuLabels[21] + " " +
                state.menuLabels[20 - state.dialogueOn], GameCore.halfBaseWidth,
                104, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 2, state.menuLabels[3], GameCore.halfBaseWidth,
                128, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[9], 2, GameCore.randomRange -
                2, Graphics.BOTTOM | Graphics.LEFT);

        drawOutlinedText(g, 9, state.menuLabels[11], GameCore.baseWidth - 2,
                GameCore.randomRange - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Character board at stage 5: a 2x3 grid of 33-pixel cells over images[7] with the cursor cell
     * (missiles) outlined in its own colour, two pick slots below, and the cursor character's name
     * lines on the right.
     */
    private void drawBoard(Graphics g) {
        g.setColor(1520916);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.drawImage(sprites.images[3], GameCore.halfBaseWidth, 0, Graphics.TOP | Graphics.HCENTER);

        g.drawImage(sprites.images[7], 11, 45, Graphics.TOP | Graphics.LEFT);
        
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                // The cell index is row * 2 + col, so index 3 is column 1, row 1, with its box at
                // (44, 78).
                if (row * 2 + col == state.missiles) {
                    g.setColor(3535609);
                } else {
                    g.setColor(16685312);
                }

                g.drawRect(11 + 33 * col, 45 + 33 * row, 31, 31);
            }
        }

        g.setColor(16685312);
        g.drawImage(sprites.bigArrowImage, 79, 131, Graphics.TOP | Graphics.LEFT);

        g.drawLine(5, 149, 102, 149);

        g.drawLine(95, 38, 95, 202);

        g.setColor(0, 0, 0);

        // Two black 31-pixel boxes at y 155 are the slots that firstMan and secondMan fill; the
        // picks are drawn over them below.
        for (int slot = 0; slot < 2; slot++) {
            g.fillRect(11 + 33 * slot, 155, 31, 31);
        }

        g.drawImage(sprites.wordRenImage, 106, 55, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.setFont(state.smallFont);

        // roleNames is indexed by the cursor cell, and each entry is a list of lines drawn 22
        // pixels apart.
        for (int line = 0; line < state.roleNames[state.missiles].length; ++line) {
            g.drawString(state.roleNames[state.missiles][line], 102, 85 + 22 * line, Graphics.TOP | Graphics.LEFT);
        }

        // Mark characters whose alive bit is cleared
        for (int index = 0; index < 6; index++) {
            if ((state.maxX & 1 << index) == 0) {
                g.setColor(0, 0, 0);
                // Black shadow one pixel lower, then red. x and y use the grid's index % 2 and
                // index / 2 mapping, shifted to the cell centre: 11 + 16 = 27.
                g.drawString("死", 27 + index % 2 * 33, 54 + index / 2 * 33,
                        Graphics.TOP | Graphics.HCENTER);
                g.setColor(255, 0, 0);
                g.drawString("死", 27 + index % 2 * 33, 53 + index / 2 * 33,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (state.firstMan != -1) {
            // images[7] is a sheet of 33x33 cells: column index % 2, row index / 2 % 3. firstMan -1
            // and secondMan -2 mark empty slots.
            ImageBank.drawClippedRegion(g, sprites.images[7], state.firstMan % 2,
                    state.firstMan / 2 % 3, 11, 155, 33, 33, 0, 0,
                    GameCore.baseWidth, GameCore.randomRange);
        }

        if (state.secondMan != -2) {
            ImageBank.drawClippedRegion(g, sprites.images[7],
                    state.secondMan % 2, state.secondMan / 2 % 3, 44, 155, 33,
                    33, 0, 0, GameCore.baseWidth, GameCore.randomRange);
        }

        g.setColor(16685312);
        // Label 5 on the left soft key appears only once both slots hold a pick, mirroring the
        // test handleBoardKey makes before starting.
        if (state.firstMan != -1 && state.secondMan != -2) {
            drawOutlinedText(g, 9, state.menuLabels[5], 2, GameCore.randomRange - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        drawOutlinedText(g, 9, state.menuLabels[11], GameCore.baseWidth - 2,
                GameCore.randomRange - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
   
   /**
    * Level results at stage 6: a header chosen by tooFewSoldiers, then score, kills, bonus and
    * total. handleResultKey acts on the left soft key only when tooFewSoldiers is not 1, and on
    * the right one only when playerCount is below 10, matching which soft-key labels are drawn
    * here.
    */
   private void drawStats(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.setColor(15453700);
        g.drawLine(0, 66, GameCore.baseWidth, 66);

        if (state.tooFewSoldiers == 0) {
            drawOutlinedText(g, 9, state.menuLabels[31], GameCore.halfBaseWidth,
                    20, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawOutlinedText(g, 9, state.menuLabels[42], GameCore.halfBaseWidth,
                    20, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(state.smallFont);

        drawOutlinedText(g, 9, state.menuLabels[33] + " " + state.levelScore,
                GameCore.halfBaseWidth, 70,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[34] + " " + state.levelKills,
                GameCore.halfBaseWidth, 92,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[35] + " " + state.levelBonus,
                GameCore.halfBaseWidth, 114,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[36] + " " + state.totalScore,
                GameCore.halfBaseWidth, 136,
                Graphics.TOP | Graphics.HCENTER);

        g.setFont(state.boldFont);

        if (state.tooFewSoldiers == 0) {
            drawOutlinedText(g, 9, state.menuLabels[29], 2,
                    GameCore.randomRange - 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (state.playerCount < 10) {
            drawOutlinedText(g, 9, state.menuLabels[30], GameCore.baseWidth - 2,
                    GameCore.randomRange - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Stage 8 page with labels 27 and 30 on the soft keys; handleGameOverKey sends the right one
     * to the main menu and the left one to stage 4.
     */
    private void drawGameOver(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.setColor(15453700);
        g.drawLine(0, 66, GameCore.baseWidth, 66);

        g.setFont(state.smallFont);

        drawOutlinedText(g, 9, state.menuLabels[41],
                GameCore.halfBaseWidth, 90,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[27], 2,
                GameCore.randomRange - 2, Graphics.BOTTOM | Graphics.LEFT);

        drawOutlinedText(g, 9, state.menuLabels[30], GameCore.baseWidth - 2,
                GameCore.randomRange - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Final score page at stage 9, reached from the results page once playerCount is 10 or more.
     * Any key there resets maxX and totalScore, saves and returns to the main menu.
     */
    private void drawScore(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);

        g.setColor(15453700);
        g.drawLine(0, 66, GameCore.baseWidth, 66);

        drawOutlinedText(g, 9, state.menuLabels[44],
                GameCore.halfBaseWidth, 20,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[43],
                GameCore.halfBaseWidth, 100,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.menuLabels[36],
                GameCore.halfBaseWidth, 122,
                Graphics.TOP | Graphics.HCENTER);

        drawOutlinedText(g, 9, state.totalScore + "",
                GameCore.halfBaseWidth,
                144, Graphics.TOP | Graphics.HCENTER);

        // Passing menuRow as highlightIndex always matches, so this label blinks whenever
        // blinkTimer is above 3.
        drawOutlinedText(g, state.menuRow, state.menuLabels[4],
                GameCore.halfBaseWidth, GameCore.randomRange - 10,
                Graphics.HCENTER | Graphics.BOTTOM);
    }
   
    /**
     * Play HUD over images[0]: an optional floating label, then either a dialogue box with a
     * portrait or a compass, then a two-digit counter next to an icon, and last either label 41 or
     * a countdown. Digits come from the strip images[60], where the glyph for digit d starts 6 * d
     * pixels in and is shown through a 6x9 clip.
     */
    private void drawPlayfield(Graphics g) {
        int count = 0;

        g.drawImage(sprites.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // A positive frameCounter indexes particleVx and particleVy to offset label 46 from a
        // point 91 pixels (38 + 53) above the bottom edge.
        if (state.frameCounter > 0) {
            g.setColor(255, 255, 255);
            g.drawString(state.menuLabels[46],
                    GameCore.halfBaseWidth + state.particleVx[state.frameCounter],
                    GameCore.randomRange - 38 - 53 -
                        state.particleVy[state.frameCounter],
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        byte value;
        // The box needs a nonzero wave, dialogueOn above 0 and a positive team. The sign of wave
        // chooses which of two playerLives entries gives the portrait, and value * wave is its
        // absolute value, so wave -4 gives value -1 and dialogues[4].
        if (state.wave != 0 && state.dialogueOn > 0 && state.team > 0) {
            if (state.wave < 0) {
                value = -1;
            } else {
                value = 1;
            }

            g.drawImage(sprites.images[17], -17, -13, Graphics.TOP | Graphics.LEFT);
            // The 20x20 clip shows a window of one 33-pixel cell of images[7], using the same
            // column and row mapping as drawBoard.
            g.setClip(1, 2, 20, 20);
            if (value == 1) {
                g.drawImage(sprites.images[7], -3 - state.playerLives[state.pauseFlag] % 2 * 33, -2 - state.playerLives[state.pauseFlag] / 2 % 3 * 33, Graphics.TOP | Graphics.LEFT);
            }
            
            if (value == -1) {
                // Java binds + before &, so pauseFlag + 1 & 1 turns 0 into 1 and 1 into 0,
                // selecting the other entry.
                g.drawImage(sprites.images[7], -3 - state.playerLives[state.pauseFlag + 1 & 1] % 2 * 33, -2 - state.playerLives[state.pauseFlag + 1 & 1] / 2 % 3 * 33, Graphics.TOP | Graphics.LEFT);
            }
            
            // The clip is widened again before the text so the line is not cut to the 20-pixel
            // portrait window.
            g.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            g.setColor(0, 0, 0);
            g.drawString(state.dialogues[value * state.wave], 3, 27, Graphics.TOP | Graphics.LEFT);
            // Bits 0 and 1 of team set the text colour: values 2 and 3 give white, 0 and 1 grey.
            if ((state.team & 3) > 1) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(192, 192, 192);
            }
            g.drawString(state.dialogues[value * state.wave], 2, 26, Graphics.TOP | Graphics.LEFT);
        } else {
            // Compass needle: red tip and blue tail
            g.drawImage(sprites.images[6], 0, 0, Graphics.TOP | Graphics.LEFT);
            // Shifting the product right 12 bits turns the sinAt and cosAt results into pixel
            // offsets around the centre (14, 14); screen y grows downward, so the tip is drawn at
            // 14 - dy.
            int dx = 12 * state.sinAt(15 * state.heading) >> 12;
            int dy = 12 * state.cosAt(15 * state.heading) >> 12;
            // The needle is thickened by repeating each line from start points shifted by 1 pixel.
            // value 1 shifts in x, value 2 in y; y is used for heading 4..9 and 16..21.
            if (state.heading > 3 && state.heading < 10 ||
                    state.heading > 15 && state.heading < 22) {
                value = 2;
            } else {
                value = 1;
            }

            g.setColor(255, 0, 0);
            g.drawLine(14, 14, 14 + dx, 14 - dy);
            g.drawLine(14 + (value & 1), 14 + (value >> 1), 14 + dx, 14 -
                    dy);
            g.drawLine(14 - (value & 1), 14 - (value >> 1), 14 + dx, 14 -
                    dy);
            // The tail uses the negated offsets and the same one-pixel thickening as the tip.
            g.setColor(0, 0, 255);
            g.drawLine(14, 14, 14 - dx, 14 + dy);
            g.drawLine(14 + (value & 1), 14 + (value >> 1), 14 - dx, 14 +
                    dy);
            g.drawLine(14 - (value & 1), 14 - (value >> 1), 14 - dx, 14 +
                    dy);
        }

        g.drawImage(sprites.images[59], GameCore.baseWidth - 15, 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(GameCore.baseWidth - 13, 0, 11, GameCore.randomRange);
        // images[59] is an icon strip seen through an 11-pixel clip; hudIcon picks the icon.
        g.drawImage(sprites.images[59], GameCore.baseWidth - 28 - 11 * state.hudIcon, 32, Graphics.TOP | Graphics.LEFT);
        
        // When hudIcon is outside 0..2, value keeps whatever the branch above left in it.
        if (state.hudIcon == 0) {
            value = state.squadSlots[state.keyState];
        }

        if (state.hudIcon == 1) {
            value = state.mapRows;
        }

        if (state.hudIcon == 2) {
            value = state.mapCols;
        }

        // The tens digit shows through the clip at baseWidth - 30 and the ones digit at baseWidth
        // - 22: value 37 shifts the strip 18 and 42 pixels left.
        g.setClip(GameCore.baseWidth - 30, 35, 6, 9);
        g.drawImage(sprites.images[60], GameCore.baseWidth - 30 - 6 *
                (value / 10), 35, Graphics.TOP | Graphics.LEFT);

        g.setClip(GameCore.baseWidth - 22, 35, 6, 9);
        g.drawImage(sprites.images[60], GameCore.baseWidth - 22 - 6 * (value % 10), 35, Graphics.TOP | Graphics.LEFT);

        // When resultType is below 2, missionFailed is 1 and playerCount is below 10, label 41 is
        // shown instead of the countdown, even in a timed level.
        if (state.resultType < 2 && state.missionFailed == 1 && state.playerCount < 10) {
            g.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
            g.setColor(255, 255, 255);
            g.drawString(state.menuLabels[41], GameCore.halfBaseWidth, 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state.timedLevel == 1) {
            // Remaining time drawn as m:ss with digit glyphs
            int seconds = (1200 - state.timeLeft) / 10;
            g.setClip(GameCore.halfBaseWidth - 8, 3, 6, 9);
            g.drawImage(sprites.images[60], GameCore.halfBaseWidth - 8 - 6 *
                    (seconds / 60), 3, Graphics.TOP | Graphics.LEFT);

            g.setClip(GameCore.halfBaseWidth - 2, 3, 6, 9);
            // The glyph 60 pixels in, just after the ten 6-pixel digit glyphs, fills the gap
            // between minutes and seconds.
            g.drawImage(sprites.images[60], GameCore.halfBaseWidth - 2 - 60, 3, Graphics.TOP | Graphics.LEFT);

            g.setClip(GameCore.halfBaseWidth + 6, 3, 6, 9);
            g.drawImage(sprites.images[60], GameCore.halfBaseWidth + 6 - 6 *
                    (seconds % 60 / 10), 3, Graphics.TOP | Graphics.LEFT);

            g.setClip(GameCore.halfBaseWidth + 14, 3, 6, 9);
            g.drawImage(sprites.images[60],
                    GameCore.halfBaseWidth + 14 - 6 * (seconds % 10), 3,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip that the digit draws left narrowed.
        g.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);
    }

    /**
     * Routes presses by screen; any exception thrown by a handler is printed and swallowed here
     * rather than passed to the platform.
     */
    public final void keyPressed(int keyCode) {
        try {
            switch (state.screen) {
                case 0:
                    handlePlayKey(keyCode);
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    handleSubKey(keyCode);
                    break;
                case 4:
                    if (keyCode == -6) {
                        state.idleTimer = 1;
                        state.screen = 5;
                        state.menuRow = 0;
                    }
                    break;
                case 5:
                    handleOptionKey(keyCode);
                    break;
                case 10:
                    handleMenuKey(keyCode);
                    break;
                case 11:
                case 12:
                case 13:
                    state.splashTimer = 79;
                    break;
                case 14:
                    handleDialogKey(keyCode);
                    break;
                case 15:
                    handleConfirmKey(keyCode);
                    break;
                // Any key on screen 20 ends the app.
                case 20:
                    midlet.destroyApp(true);
            }
        } catch (Exception ex) {
            System.out.println("EX:" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Releases matter only during play, where handleKeyRelease clears the fields that
     * handlePlayKey set.
     */
    public final void keyReleased(int keyCode) {
        if (state.screen != 0) {
            return;
        }
        handleKeyRelease(keyCode);
    }

    /**
     * Select keys open the item at cursorY; right, down and digit 8 move down and left, up and
     * digit 2 move up, both wrapping over the six items 0..5.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                state.screen = 3;
                switch (state.cursorY) {
                    // Item 0 takes playerCount from maxX / 256 and sets both slots to their empty
                    // markers before showing the stage 4 page: maxX 319 gives playerCount 1.
                    case 0:
                        state.playerCount = (byte)(state.maxX / 256);
                        state.shields = 0;
                        state.firstMan = -1;
                        state.secondMan = -2;
                        state.stage = 4;
                        break;
                    case 1:
                        // Item 1 opens the options page with row 0 selected.
                        state.stage = 3;
                        state.menuRow = 0;
                        break;
                    default:
                        break;
                    case 2:
                        state.stage = 2;
                        break;
                    case 3:
                        state.stage = 11;
                        break;
                    case 4:
                        state.stage = 10;
                        break;
                    case 5:
                        midlet.destroyApp(true);
                        break;
                }
                return;
            case -4:
            case -2:
            case 56:
                state.cursorY = (byte) ((state.cursorY + 1) % 6);
                break;
            case -3:
            case -1:
            case 50:
                // Decrement then wrap: 0 becomes -1 and then 5.
                --state.cursorY;
                if (state.cursorY < 0) {
                    state.cursorY = (byte)(state.cursorY + 6);
                    return;
                }
        }

    }
    /**
     * Screen 14 prompt. The right soft key cancels to the main menu. A select key sends a text
     * message with codeA as destination and codeB as body; on success it records the flag and goes
     * to play, and on failure it shows screen 15. Up and down scroll the page.
     */
    private void handleDialogKey(int keyCode) {
        switch (keyCode) {
            case -7:
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                state.screen = 10;
                repaint();
                return;
            case -6:
            case -5:
            case 53:
                // The page is released and selectedIndex reset before the send, so whichever
                // screen follows builds its own page.
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                boolean sent = sendSms(state.codeA, state.codeB);
                if (sent) {
                    // The flag is set between loadSmsData and saveSmsData, so it is applied to
                    // freshly loaded data before that is saved; playerCount 3 sets scores[2].
                    saveData.loadSmsData();
                    state.scores[state.playerCount - 1] = 1;
                    saveData.saveSmsData();
                    state.screen = 0;
                } else {
                    state.screen = 15;
                }

                repaint();
                return;
            case -2:
            case 56:
                popup.scrollDown();
                repaint();
                return;
            case -1:
            case 50:
                popup.scrollUp();
                repaint();
        }
    }

    /**
     * Screen 15 failure page: the right soft key goes to the main menu, select keys return to the
     * screen 14 prompt for another try, and up and down scroll.
     */
    private void handleConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                state.screen = 10;
                repaint();
                return;
            case -6:
            case -5:
            case 53:
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                state.screen = 14;
                repaint();
                return;
            case -2:
            case 56:
                popup.scrollDown();
                repaint();
                return;
            case -1:
            case 50:
                popup.scrollUp();
                repaint();
        }
    }

    private static boolean sendSms(String destination, String payload) {
        MessageConnection conn = null;

        try {
            conn = (MessageConnection) Connector
                    .open("sms://" + destination);
            TextMessage msg = (TextMessage) conn
                    .newMessage("text");
            msg.setPayloadText(payload);

            conn.send(msg);
        } catch (Exception ex) {
            System.out.println("send sms fail:"+destination+" " +payload);
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    private void handleSubKey(int keyCode) {
        switch (state.stage) {
            case 2:
            case 11:
                switch (keyCode) {
                    // The right soft key drops the page and returns to the main menu, then falls
                    // through to the break. Only the scroll keys do anything else.
                    case -7:
                        popup.releaseLines();
                        state.selectedIndex = 0;
                        popup = null;
                        state.screen = 10;
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case 49:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    default:
                        break;
                    case -2:
                    case 56:
                        popup.scrollDown();
                        break;
                    case -1:
                    case 50:
                        popup.scrollUp();
                        break;
                }
                break;
            case 3:
                handleStatsKey(keyCode);
                break;
            case 4:
                handleHelpKey(keyCode);
                break;
            case 5:
                handleBoardKey(keyCode);
                break;
            case 6:
                handleResultKey(keyCode);
                break;
            case 7:
                switch (keyCode) {
                    case -7:
                        state.stage = 3;
                        return;
                    // The left soft key sets maxX to 319 and totalScore to 0. With 319 = 256 + 63,
                    // maxX / 256 later gives playerCount 1, and bits 0..5 are all set, so no
                    // character is marked dead on the board.
                    case -6:
                        state.maxX = 319;
                        state.totalScore = 0;
                        state.screen = 10;
                        state.menuRow = 0;
                }
                break;
            case 8:
                handleGameOverKey(keyCode);
                break;
            case 9:
                // On stage 9 any key resets the same two fields, saves through saveGame and
                // returns to the main menu.
                state.maxX = 319;
                state.totalScore = 0;
                saveData.saveGame();
                state.screen = 10;
                break;
            case 10:
                // The ranking page closes only on the right soft key; other keys, scrolling
                // included, are ignored.
                if (keyCode == -7) {
                    state.screen = 10;
                    popup.releaseLines();
                    state.selectedIndex = 0;
                    popup = null;
                }
                break;
            case 12:
                // The left soft key exits the app; any other key moves to stage 1, for which
                // drawInfoScreen draws nothing.
                if (keyCode == -6) {
                    midlet.destroyApp(true);
                } else {
                    state.stage = 1;
                }
        }

    }

    /**
     * Settings rows 0..3 as drawn by drawSettings; select keys act on menuRow, and up and down
     * stop at the ends rather than wrapping.
     */
    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (state.menuRow) {
                    case 0:
                        // Resuming clears four of the fields handlePlayKey sets, because
                        // keyReleased ignores releases outside play, so a key released while on
                        // this screen would otherwise leave its field set.
                        state.gunLevel = 0;
                        state.armor = 0;
                        state.dashState = 0;
                        state.ammo = 0;
                        // In this class idleTimer is set to 1 only when leaving screen 4, so a
                        // nonzero value sends the player back there and clears the flag.
                        if (state.idleTimer == 0) {
                            state.screen = 0;
                        } else {
                            state.idleTimer = 0;
                            state.screen = 4;
                        }
                        break;
                    case 1:
                        state.soundOn = (byte)(1 - state.soundOn);
                    default:
                        break;
                    case 2:
                        state.menuRow = 0;
                        state.screen = 3;
                        state.stage = 4;
                        break;
                    case 3:
                        state.menuRow = 0;
                        state.screen = 10;
                }
                return;
            case -2:
            case 56:
                if (state.menuRow < 3) {
                    ++state.menuRow;
                }
                break;
            case -1:
            case 50:
                if (state.menuRow > 0) {
                    --state.menuRow;
                }
        }

    }

    /**
     * Each press during play sets one field that handleKeyRelease clears: armor for select and 5,
     * gunLevel -1 or 1 for right/6 and left/4, ammo 1 or -1 for down/8 and up/2, speedLevel for #
     * and *, dashState -1 or 1 for digits 1 and 3. The right soft key sets menuTop; the left soft
     * key stops sounds and opens settings.
     */
    private void handlePlayKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state.menuTop = 1;
                break;
            case -6:
                sounds.stopAll();
                state.screen = 5;
                state.menuRow = 0;
                break;
            case -5:
            case 53:
                state.armor = 1;
                break;
            case -4:
            case 54:
                state.gunLevel = -1;
                break;
            case -3:
            case 52:
                state.gunLevel = 1;
                break;
            case -2:
            case 56:
                state.ammo = 1;
                break;
            case -1:
            case 50:
                state.ammo = -1;
                break;
            case 35:
            case 42:
                state.speedLevel = 1;
                break;
            case 49:
                state.dashState = -1;
                break;
            case 51:
                state.dashState = 1;
        }

    }

    /**
     * Releasing any key not listed, including 1, 3, * and #, clears both speedLevel and dashState.
     * Releasing one key of a direction pair clears its field even if the opposite key is still
     * held.
     */
    private void handleKeyRelease(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53:
                state.armor = 0;
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                state.gunLevel = 0;
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                state.ammo = 0;
                break;
            default:
                state.speedLevel = 0;
                state.dashState = 0;
        }

    }

    /**
     * Stage 4 page: the right soft key returns to the main menu, select keys move on to the board
     * at stage 5, and up and down scroll.
     */
    private void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state.screen = 10;
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                break;
            case -6:
            case -5:
            case 53:
                state.stage = 5;
                popup.releaseLines();
                state.selectedIndex = 0;
                popup = null;
                break;
            case -4:
            case -3:
            case 51:
            case 52:
            default:
                break;
            case -2:
            case 56:
                popup.scrollDown();
                break;
            case -1:
            case 50:
                popup.scrollUp();
                break;
        }

    }

    /**
     * missiles is the board cursor over cells 0..5 in rows of two: left and right move by 1 and up
     * and down by 2, and a move that would leave 0..5 is undone, so 4 plus down stays at 4. Moving
     * right from 1 reaches 2, the first cell of the next row. Select keys leave the switch to pick
     * the cursor character.
     */
    private void handleBoardKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // selectedIndex was reset when leaving stage 4, so drawInfoScreen builds a new
                // page on return.
                state.stage = 4;
                return;
            case -6:
                if (state.firstMan > -1 && state.secondMan > -2) {
                    sounds.stopAll();
                    state.shields = 0;
                    // Setting moveDelay to -2 makes drawStatus start at frame (-2 >> 1) & 3 = 3.
                    state.moveDelay = -2;
                    state.screen = 4;
                    return;
                }
                break;
            case -5:
            case 53:
                break;
            case -4:
            case 54:
                ++state.missiles;
                if (state.missiles > 5) {
                    --state.missiles;
                }

                return;
            case -3:
            case 52:
                --state.missiles;
                if (state.missiles < 0) {
                    ++state.missiles;
                }

                return;
            case -2:
            case 56:
                state.missiles += 2;
                if (state.missiles > 5) {
                    state.missiles -= 2;
                }

                return;
            case -1:
            case 50:
                state.missiles -= 2;
                if (state.missiles < 0) {
                    state.missiles += 2;
                }

                return;
            default:
                return;
        }

        // Dead characters cannot be picked
        if ((state.maxX & 1 << state.missiles) < 1) {
            return;
        }
        // Picks alternate between the two slots by shields parity, each replacing the older pick.
        // Example: with shields 0, picking 3 sets firstMan to 3 and shields to 1, and the second test
        // then fails in the same press because firstMan already equals 3. Picking 3 again changes
        // nothing, so one character never fills both slots.
        if (state.shields % 2 == 0 && state.secondMan != state.missiles) {
            state.firstMan = state.missiles;
            ++state.shields;
        }
        if (state.shields % 2 == 1 && state.firstMan != state.missiles) {
            state.secondMan = state.missiles;
            ++state.shields;
        }
        System.out.println("constant.firstManID: " + state.firstMan);
        System.out.println("constant.secondManID:" + state.secondMan);
    }

    /**
     * Stage 6 results keys; each soft key does nothing when its condition fails.
     */
    private void handleResultKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (state.playerCount < 10) {
                    state.screen = 10;
                }
                break;
            case -6:
                if (state.tooFewSoldiers != 1) {
                    // Below 10, playerCount is reloaded from maxX / 256 and the stage 4 page
                    // follows; at 10 or more, maxX is reset to 319 and the final score page at
                    // stage 9 is shown.
                    if (state.playerCount < 10) {
                        state.playerCount = (byte)(state.maxX / 256);
                        state.stage = 4;
                    } else {
                        state.maxX = 319;
                        state.stage = 9;
                    }
                }
        }

    }

    /**
     * Stage 8 keys: the right soft key goes to the main menu without changing stage, and the left
     * one opens the stage 4 page.
     */
    private void handleGameOverKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state.screen = 10;
                break;
            case -6:
                state.stage = 4;
        }

    }

    /**
     * Options page keys at stage 3: the right soft key goes to the main menu with menuRow set to
     * 1, select keys act on the current row, and up and down wrap over rows 0..2.
     */
    private void handleStatsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state.menuRow = 1;
                state.screen = 10;
                break;
            case -6:
            case -5:
            case 53:
                switch (state.menuRow) {
                    case 0:
                        // soundOn toggles between 0 and 1; switching it to 0 also calls stopAll.
                        state.soundOn = (byte)(1 - state.soundOn);
                        if (state.soundOn == 0) {
                            sounds.stopAll();
                        }
                        break;
                    case 1:
                        state.dialogueOn = (byte)(1 - state.dialogueOn);
                        break;
                    case 2:
                        // Row 2 opens the reset page at stage 7, whose right soft key comes back
                        // to this page.
                        state.stage = 7;
                    default:
                        break;
                }
                return;
            case -2:
            case 56:
                // Down wraps 2 to 0, and up wraps 0 to 2 through the addition of 3 below.
                state.menuRow = (byte)((state.menuRow + 1) % 3);
                break;
            case -1:
            case 50:
                --state.menuRow;
                if (state.menuRow < 0) {
                    state.menuRow = (byte)(state.menuRow + 3);
                }
        }

    }
}
