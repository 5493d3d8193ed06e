/*
 * Runs level 1 (and level 10 once) on a halted phone to its end and checks each way a mission
 * closes: the charge prompt, a refused or paid charge, the results with the next mission, too few
 * soldiers to go on, game over, and the final win that resets progress. Every test starts a fresh
 * MIDlet with Phone.start().halt(), loads a level with Phone.load and drives frames and keys
 * itself. Screen and stage values therefore follow only from the steps each test takes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How a mission ends, the charge for a won level, results and game over. */
public class EndingTest {

    @Test
    public void anUnpaidWinAsksForTheChargeWhichIsRefusedThenRetriesOrGoesToTheMenu() throws Exception {
        Phone p = Phone.start().halt();
        // Level 1 with soldiers 0 and 1; Phone.start leaves Connection.paid false, so any charge
        // tried now fails.
        p.load(1, 0, 1);
        p.bringBothThrough();
        assertEquals(14, p.get("screen"));
        assertEquals(Phone.field(p.model, "feeNotice"), Phone.field(p.page(), "text"));
        // SELECT on the fee notice tries the charge; with paid still false, screen 15 shows the
        // failure text.
        p.key(Phone.SELECT);
        assertEquals(15, p.get("screen"));
        assertEquals(Phone.field(p.model, "feeFailMessage"), Phone.field(p.page(), "text"));
        p.key(Phone.LEFT_SOFT);
        assertEquals(14, p.get("screen"));
        // Paint first: text pages are built on their first paint, and only then do keys reach
        // them.
        p.page();
        p.key(53);
        p.page();
        p.key(Phone.RIGHT_SOFT);
        assertEquals(10, p.get("screen"));
        // The refused charge records no high score, so scores[0] stays 0.
        assertEquals(0, p.get("scores", 0));
    }

    @Test
    public void aPaidWinRecordsTheChargeAndTheScoresThenGoesOnToTheNextMission() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 0, 1);
        p.bringBothThrough();
        p.pay();
        // Record 1 of the sms store starts with 1 once the charge has gone through.
        assertEquals(1, Phone.saved("sms")[0]);
        assertEquals(6, p.get("stage"));
        assertEquals(500, p.get("levelScore"));
        // Worked total: 500 + 5 * (40 + 40) = 500 + 400 = 900, with no kills.
        assertEquals(5 * (40 + 40), p.get("levelBonus"));
        assertEquals(0, p.get("levelKills"));
        assertEquals(900, p.get("totalScore"));
        // The first int is the next level in the high byte, 2 * 256, plus 63, all six soldier bits
        // (MissionTest clears bit 2 with 63 - 4 to mark soldier 2 dead); the total 900 follows
        // twice.
        assertArrayEquals(new int[] {2 * 256 + 63, 900, 900, 0, 0, 1, 1}, Phone.saved("plat_save"));
        // playerCount holds the level (Phone.load writes it there), so 2 means the left soft key
        // moved on to mission 2's intro.
        p.key(Phone.LEFT_SOFT);
        assertEquals(4, p.get("stage"));
        assertEquals(2, p.get("playerCount"));
    }

    @Test
    public void aWinThatLosesOneOfTheLastTwoSoldiersCannotContinue() throws Exception {
        Phone p = Phone.start().halt();
        // Level 1 with only soldier bits 0 and 1 set, 3 = 1 + 2.
        p.set("maxX", 256 + 3);
        p.load(1, 0, 1);
        // playerAmmo -1 takes soldier 1 out before play, so only soldier 0 reaches the exit tile
        // 10.
        p.set("playerAmmo", 1, -1);
        p.place(0, 10);
        p.playUntilEnd(20);
        p.pay();
        assertEquals(6, p.get("stage"));
        assertEquals(1, p.get("tooFewSoldiers"));
        // maxX is not advanced, because the win left fewer than two soldiers.
        assertEquals(256 + 3, p.get("maxX"));
        p.key(Phone.LEFT_SOFT);
        // Here the left soft key does not go on.
        assertEquals(6, p.get("stage"));
        p.key(Phone.RIGHT_SOFT);
        assertEquals(10, p.get("screen"));
    }

    @Test
    public void losingBothSoldiersEndsInGameOverWhichRetriesOrGoesToTheMenu() throws Exception {
        Phone p = Phone.start().halt();
        p.load(1, 0, 1);
        p.set("playerAmmo", 0, -1);
        p.set("playerAmmo", 1, -1);
        p.playUntilEnd(20);
        assertEquals(3, p.get("screen"));
        assertEquals(8, p.get("stage"));
        p.key(Phone.LEFT_SOFT);
        assertEquals(4, p.get("stage"));
        // The left soft key has just left stage 8, so the stage is put back to try the right soft
        // key from it too.
        p.set("stage", 8);
        p.key(Phone.RIGHT_SOFT);
        assertEquals(10, p.get("screen"));
    }

    @Test
    public void winningLevelTenCongratulatesThenAKeyResetsAndSavesTheGame() throws Exception {
        Phone p = Phone.start().halt();
        p.set("maxX", 10 * 256 + 63);
        p.set("totalScore", 5000);
        p.load(10, 0, 1);
        p.bringBothThrough();
        p.pay();
        assertEquals(6, p.get("stage"));
        assertEquals(5900, p.get("totalScore"));
        p.key(Phone.LEFT_SOFT);
        // Winning level 10 shows stage 9 instead of the next mission's intro.
        assertEquals(9, p.get("stage"));
        p.key(53);
        assertEquals(10, p.get("screen"));
        // 319 = 1 * 256 + 63: level 1 with all six soldiers, and the total goes back to 0.
        assertEquals(319, Phone.saved("plat_save")[0]);
        assertEquals(0, Phone.saved("plat_save")[1]);
    }
}
