import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The rules play rests on: hit boxes, respawn, the level end (best time and unlock: ProgressTest). */
public class LevelRulesTest {

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    private static int hero(String name) {
        return Play.get(Play.hero(), name);
    }

    private static int level(String name) {
        return Play.get(Play.game(), name);
    }

    private static Object item(String list, int i) {
        return java.lang.reflect.Array.get(Emulator.field(Play.game(), list), i);
    }

    @Test
    public void hitBoxesActOnTheFeetPointAndHintsStopPlayOnlyWithHintsOn() throws Exception {
        Play.newGame();
        Play.setStatic("MainCanvas", "hintsOn", false);
        // a hint box (60..90) is walked through without stopping
        Play.place(50, 119);
        assertTrue("walks through", Play.hold(Play.RIGHT, () -> hero("x") > 95, 4000));
        // kind 1 (690..710 on the platform) moves the camera goal 40 px while the feet are inside
        Play.place(686, 47);
        assertEquals(0, level("scrollOffsetX"));
        assertTrue("inside", Play.hold(Play.RIGHT, () -> level("scrollOffsetX") == 40, 2000));
        assertTrue(hero("x") >= 690);
        assertTrue("out again", Play.hold(Play.RIGHT, () -> hero("x") > 710, 3000));
        assertEquals(0, level("scrollOffsetX"));
        // kind 2 (918..924) shows its text even with hints off and centres the camera on the fence
        Play.place(921, 143);
        Play.check("camera on the fence", () -> level("touchedIndex") == 10 && Math.abs(level("cameraX") - (1010 - 64)) <= 14, 2000);
        Thread.sleep(500);
        Emulator.key(Play.FIRE);
        Play.check("dismissed: camera back", () -> level("touchedIndex") == -1 && level("cameraX") == Math.min(hero("x") - 35, 75 * 16 - 128), 2000);
    }

    @Test
    public void dyingRespawnsAtTheLastCheckpointWithTakenAmmoBackAndSwitchesKept() throws Exception {
        Play.newGame();
        Object hero = Play.hero();
        Play.place(105, 119); // the gun at 110
        Play.check("gun", () -> hero("unlocked") == 1, 2000);
        Emulator.key(Play.FIRE);
        Play.check("fired", () -> Play.at(hero, "ammo", 1) == 19 && hero("state") == 10, 3000);
        Emulator.key(Play.RIGHT); // lowers the gun
        Play.place(420, 119); // ammo
        Play.check("ammo", () -> Play.get(item("items", 2), "type") == 15, 2000);
        Play.place(610, 119); // checkpoint 600..620, sprite 4
        Play.place(945, 143); // generator
        Emulator.key(Play.FIRE);
        Play.check("fence off", () -> Play.get(item("items", 0), "type") == 14 && hero("state") == 0, 6000);
        // the fence's param names checkpoint 13 (sprite 3): on level 1 it and checkpoint 1 become 5
        assertEquals(5, Play.at(Play.game(), "hitSprite", 13));
        assertEquals(5, Play.at(Play.game(), "hitSprite", 1));
        assertEquals("the other checkpoints stay", 4, Play.at(Play.game(), "hitSprite", 5));
        Play.place(715, 119); // the hazard at 730
        Play.hold(Play.RIGHT, () -> hero("state") == 16, 3000);
        Play.check("respawned at the checkpoint", () -> hero("state") == 0 && hero("respawns") == 1, 5000);
        assertEquals(610, hero("x"));
        assertEquals(119, hero("y"));
        assertEquals("facing left, as a sprite 4 checkpoint turns him", 1, hero("facing"));
        assertEquals("gun kept", 1, hero("unlocked"));
        assertEquals("knives back", 4, Play.at(hero, "ammo", 0));
        assertEquals("ammo pickup back", 2, Play.get(item("items", 2), "type"));
        assertEquals("fence stays off", 14, Play.get(item("items", 0), "type"));
        assertTrue("soldiers start again", Play.get(item("enemies", 1), "age") < 10);
    }

    /** The first level's end, its completed screen, then level 2's briefing and play. */
    private static void playLevel2() throws Exception {
        Play.newGame();
        Menus.reachLevelEnd();
        Play.check("level completed", () -> Play.state() == 10, 3000);
        Thread.sleep(500);
        Emulator.key(Play.FIRE);
        Play.check("briefing of level 2", () -> Play.state() == 13, 5000);
        Emulator.key(Play.FIRE);
        Play.check("level 2 in play", () -> Play.state() == 9, 10000);
        Thread.sleep(500);
    }

    @Test
    public void aTeleportBoxTakesTheHeroPastTheWallOnLevel2() throws Exception {
        playLevel2();
        // the box (112..155) stands before the wall at 160 and sends the hero to 200
        assertTrue("past the wall", Play.hold(Play.RIGHT, () -> hero("x") > 155, 5000));
        assertTrue(hero("x") >= 200);
    }

    @Test
    public void anEnemyThatChasesOnSpawnWaitsItsCooldownBeforeItFirstAppears() throws Exception {
        playLevel2();
        Object sentry = item("enemies", 0);
        assertEquals("waiting", 9, Play.get(sentry, "state"));
        Play.place(200, 95); // in view: it counts its cooldown (10 frames)
        Thread.sleep(400);
        assertEquals("still waiting", 9, Play.get(sentry, "state"));
        Play.check("appears", () -> Play.get(sentry, "state") != 9 && Play.get(sentry, "respawnCount") == 1, 3000);
    }

    @Test
    public void onLevel6TheCheckpointBetweenTheFencesTurnsOnlyWhenBothGeneratorsAreOff() throws Exception {
        Play.toMenu();
        Play.setStatic("MainCanvas", "maxLevel", 5); // all six levels unlocked
        Emulator.key(Menus.DOWN);
        Emulator.key(Menus.FIRE);
        for (int i = 0; i < 5; i++) {
            Emulator.key(Menus.DOWN);
        }
        Menus.key(Menus.FIRE, 13);
        Emulator.key(Play.FIRE);
        Play.check("level 6 in play", () -> Play.state() == 9, 10000);
        Thread.sleep(500);
        Play.place(55, 95); // the first generator (72) switches off the fence at 128
        Emulator.key(Play.FIRE);
        Play.check("first fence off", () -> Play.get(item("items", 0), "type") == 14 && hero("state") == 0, 6000);
        assertEquals("the fence's checkpoint", 5, Play.at(Play.game(), "hitSprite", 1));
        assertEquals("box 3 waits for the second fence", 3, Play.at(Play.game(), "hitSprite", 3));
        Play.place(183, 95); // the second generator (200), the fence at 248
        Emulator.key(Play.FIRE);
        Play.check("second fence off", () -> Play.get(item("items", 1), "type") == 14 && hero("state") == 0, 6000);
        assertEquals("both off", 5, Play.at(Play.game(), "hitSprite", 3));
        assertEquals(0, Play.at(Play.game(), "hitSprite", 2));
    }

    @Test
    public void aKeyThatReachesTheLevelEndShowsTheCompletedScreen() throws Exception {
        Play.newGame();
        Object canvas = Menus.canvas();
        java.lang.reflect.Field paused = canvas.getClass().getField("paused");
        paused.setBoolean(canvas, true); // no frames: only the key updates the level
        Menus.reachLevelEnd();
        Emulator.key(Play.RIGHT);
        Thread.sleep(200);
        assertEquals("completed screen", 10, Play.state());
        assertEquals(0, ((Number) Emulator.field("levelIndex")).intValue());
    }
}
