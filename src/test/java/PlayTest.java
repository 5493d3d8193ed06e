/*
 * Plays levels on a halted phone by calling the game thread's frame step directly, moving soldiers
 * by writing their pixel position (playerScore is x, playerKills is y, 60 pixels a cell) and
 * holding keys for a counted number of frames. A level's exit rule is checked first by seeing the
 * exit turn soldier 0 back, then by meeting the rule until playerTeam reaches 2 or the charge
 * screen appears. The loading and view tests read the map, unit slots and heading tables that
 * loadStage and the view fill in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level loads from its map, is drawn from the view tables, and plays to its end. */
public class PlayTest {

    /** Loads a level and sees its exit turn soldier 0 back while the level's rule is unmet. */
    private static Phone exitRefusedOn(int level, int first, int second) throws Exception {
        Phone p = Phone.start().halt();
        p.load(level, first, second);
        p.place(0, 10);
        p.frames(1);
        // wave -14 with playerTeam still 0 is how the refusal shows after one frame on exit tile
        // 10.
        assertEquals(-14, p.get("wave"));
        assertEquals(0, p.get("playerTeam", 0));
        return p;
    }

    /** Puts soldier 0 on the level's vehicle, which it boards. */
    private static void board(Phone p) throws Exception {
        // The vehicle's index in the particle tables is unitCount, which is why its position is
        // read there.
        int vehicle = p.get("unitCount");
        p.set("playerScore", 0, p.get("particleX", vehicle));
        p.set("playerKills", 0, p.get("particleY", vehicle));
        p.frames(2);
        // comboTimer[0] = 1 shows that soldier 0 has boarded.
        assertEquals(1, p.get("comboTimer", 0));
    }

    @Test
    public void aLevelLoadsBothSoldiersAndItsUnitsFromTheMap() throws Exception {
        Phone p = Phone.atMenu();
        // SELECT twice opens the intro and then the board; after a paint, soldiers 0 and 1 are
        // picked and the left soft key starts loading.
        p.key(Phone.SELECT, Phone.SELECT);
        p.paint();
        p.key(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(4, p.get("screen"));
        p.halt();
        // Seventy loading steps are enough for map1 to finish and start play.
        p.step("loadStage", 70);
        assertEquals(0, p.get("screen"));
        // map1: starts in cells (9, 2) and (11, 2), three units in two slots each from slot 8
        assertEquals(570, p.get("playerScore", 0));
        assertEquals(690, p.get("playerScore", 1));
        assertEquals(150, p.get("playerKills", 1));
        // Three units of two slots each from slot 8 fill slots 8..13, so frameIndex, the next free
        // slot, is 14.
        assertEquals(14, p.get("frameIndex"));
        assertEquals(1, p.get("bulletLife", 8));
    }

    @Test
    public void everyHeadingWalksThePlayersOwnCellAtItsRotatedScreenPoint() throws Exception {
        Phone p = Phone.start().halt();
        // For each of 24 headings, levelData[h] holds bandData[h] values as cell offset pairs and
        // levelHeight[h] their screen points; the pair (0, 0) is the player's own cell, and the
        // last one found is used.
        byte[][] cells = (byte[][]) p.array("levelData");
        short[][] points = (short[][]) p.array("levelHeight");
        for (int h = 0; h < 24; h++) {
            int own = -1;
            for (int c = 0; c < p.get("bandData", h); c += 2) {
                if (cells[h][c] == 0 && cells[h][c + 1] == 0) {
                    own = c;
                }
            }
            assertTrue("heading " + h, own >= 0);
            // the player's cell centre is at (88, 170); its tile box starts half a box left and down
            assertEquals(88 - p.get("bulletX", h % 6), points[h][own]);
            assertEquals(170 + p.get("bulletY", h % 6), points[h][own + 1]);
        }
    }

    @Test
    public void keysWalkTurnSideStepAndFireTheActiveSoldier() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 3, 4);
        // Three frames of UP at 14 pixels a frame: 150 + 42 = 192.
        p.hold(Phone.UP, 3);
        assertEquals(150 + 3 * 14, p.get("playerKills", 0));
        p.hold(Phone.RIGHT, 1);
        // One frame of RIGHT turns the soldier, and playerShield[0] becomes 23.
        assertEquals(23, p.get("playerShield", 0));
        // 51 is KEY_NUM3; its side step moves x away from the starting 570.
        p.hold(51, 1);
        assertNotEquals(570, p.get("playerScore", 0));
        // 53, KEY_NUM5, fires; the shot shows in squadSlots, playerTeam and objectHp[2].
        p.hold(53, 1);
        assertEquals(29, p.get("squadSlots", 0));
        assertEquals(1, p.get("playerTeam", 0));
        assertEquals(5, p.get("objectHp", 2));
        // The right soft key switches control to soldier 1 on the next frame.
        p.key(Phone.RIGHT_SOFT);
        p.frames(1);
        assertEquals(1, p.get("keyState"));
    }

    @Test
    public void aMineSteppedOnBurnsForTenFramesAndLeavesDebrisOnlyWhereTile86Was() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 3, 4);
        byte[][] grid = (byte[][]) p.array("terrainGrid");
        // Pixel position / 60 gives soldier 0's own cell.
        int x = p.get("playerScore", 0) / 60;
        int y = p.get("playerKills", 0) / 60;
        // Both 86 and 68 catch fire on the frame the soldier stands on them: tile 100 for ten
        // frames, then 53 where 86 was and 60 where 68 was.
        for (int mine : new int[] {86, 68}) {
            grid[x][y] = (byte) mine;
            p.frames(1);
            assertEquals(100, grid[x][y]);
            p.frames(10);
            assertEquals(mine == 86 ? 53 : 60, grid[x][y]);
        }
    }

    @Test
    public void levelTwoEndsOnlyWithTheVehicleDrivenPastY1260() throws Exception {
        Phone p = exitRefusedOn(2, 0, 1);
        board(p);
        // Sixty frames of UP drive past y 1260, and soldier 0 counts as through (playerTeam 2).
        p.hold(Phone.UP, 60);
        assertTrue(p.get("playerKills", 0) > 1260);
        assertEquals(2, p.get("playerTeam", 0));
        // Twelve frames hand control to soldier 1, which then has only to reach the exit.
        p.frames(12);
        p.place(1, 10);
        p.playUntilEnd(20);
        assertEquals(14, p.get("screen"));
    }

    @Test
    public void levelThreeEndsOnlyWithTheFollowerBroughtPastY1200() throws Exception {
        Phone p = exitRefusedOn(3, 0, 1);
        // Unit slot 32 holds the follower, with bulletLife 7.
        assertEquals(7, p.get("bulletLife", 32));
        p.set("playerScore", 0, p.get("particleX", 32));
        p.set("playerKills", 0, p.get("particleY", 32));
        // Touching the follower sets fadeStep to 3.
        p.frames(1);
        assertEquals(3, p.get("fadeStep"));
        p.hold(Phone.UP, 56);
        // on the exit the leader waits, not yet through, until the follower has caught up; the
        // follower's steps leave the leader's hiding state (playerHp) alone
        p.set("playerHp", 0, 20);
        // At most forty frames, until the follower passes y 1200; the leader stays at playerTeam 0
        // all the while.
        for (int i = 0; i < 40 && p.get("particleY", 32) <= 1200; i++) {
            assertEquals(0, p.get("playerTeam", 0));
            p.frames(1);
        }
        assertEquals(20, p.get("playerHp", 0));
        // One frame after the follower has crossed lets the leader through.
        p.frames(1);
        assertEquals(2, p.get("playerTeam", 0));
    }

    @Test
    public void levelFiveEndsOnlyWhenTheTargetInTheTunnelTookFiveHits() throws Exception {
        Phone p = exitRefusedOn(5, 3, 4);
        // Tile 55, then 10 pixels up, sets playerRank[0] to 1.
        p.place(0, 55);
        p.set("playerKills", 0, p.get("playerKills", 0) - 10);
        p.frames(1);
        assertEquals(1, p.get("playerRank", 0));
        // Row 14's centre, 14 * 60 + 30 = 870.
        p.set("playerKills", 0, 14 * 60 + 30);
        // screenY counts the hits still needed, 5 down to 0; each shot is one frame of 5 and seven
        // more frames to land.
        for (int shot = 5; shot > 0; shot--) {
            assertEquals(shot, p.get("screenY"));
            p.hold(53, 1);
            p.frames(7);
        }
        assertEquals(0, p.get("screenY"));
        p.bringBothThrough();
        assertEquals(14, p.get("screen"));
    }

    @Test
    public void levelSixIsLostAfter1200FramesButItsExitIsReachedInTime() throws Exception {
        Phone p = Phone.start().halt();
        p.load(6, 3, 4);
        assertEquals(1, p.get("timedLevel"));
        int frames = 0;
        for (int soldier = 0; soldier < 2; soldier++) {
            // Each soldier walks up until through or until 1200 frames in all; the frames of the
            // handover count too.
            p.press(Phone.UP);
            while (p.get("playerTeam", soldier) < 2 && frames < 1200) {
                p.frames(1);
                frames++;
            }
            p.release(Phone.UP);
            frames += p.playUntilEnd(12);
        }
        assertTrue(frames < 1200);
        assertEquals(14, p.get("screen"));

        p.load(6, 3, 4);
        // The clock counts up: 1198 → 1199 leaves endFlag 0, and 1200 on the next frame takes
        // soldier 0 out (playerAmmo -1), then game over, stage 8.
        p.set("timeLeft", 1198);
        p.frames(1);
        assertEquals(0, p.get("endFlag"));
        p.frames(1);
        assertEquals(-1, p.get("playerAmmo", 0));
        p.playUntilEnd(20);
        assertEquals(8, p.get("stage"));
    }

    @Test
    public void levelNineEndsOnlyWithTheTruckDrivenPastX1260() throws Exception {
        Phone p = exitRefusedOn(9, 0, 1);
        board(p);
        // Six frames of LEFT turn the truck to itemCount 18, from which UP drives it toward larger
        // x.
        p.hold(Phone.LEFT, 6);
        assertEquals(18, p.get("itemCount"));
        p.hold(Phone.UP, 60);
        assertTrue(p.get("playerScore", 0) > 1260);
        assertEquals(2, p.get("playerTeam", 0));
    }
}
