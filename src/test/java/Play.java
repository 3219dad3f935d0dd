import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Gameplay helpers over Emulator: start a new game, read and place the hero, hold keys. */
final class Play {

    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, HASH = 35;

    private static boolean started;

    private Play() {
    }

    /** Starts the game (or starts it again: the record store stays) and waits for the menu. */
    static void toMenu() throws Exception {
        if (started) {
            Emulator.restart();
        } else {
            Emulator.start();
            started = true;
        }
        check("main menu", () -> state() == 4, 20000);
        Thread.sleep(1600); // keys are ignored 1.5 s after the splash
    }

    /** New Game from the main menu, fire on the briefing: waits for play in level 1. */
    static void newGame() throws Exception {
        toMenu();
        Emulator.key(FIRE);
        check("briefing", () -> state() == 13, 5000);
        Emulator.key(FIRE);
        check("in game", () -> state() == 9, 10000);
        Thread.sleep(500); // keys are ignored 0.4 s after a level starts
    }

    static int state() {
        return ((Number) Emulator.field("state")).intValue();
    }

    static Object game() {
        return Emulator.field("game");
    }

    static Object hero() {
        return Emulator.field(game(), "hero");
    }

    static int get(Object target, String name) {
        Object value = Emulator.field(target, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int at(Object target, String array, int i) {
        return java.lang.reflect.Array.getInt(Emulator.field(target, array), i);
    }

    static void set(Object target, String name, int value) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.setInt(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Sets a static field of the running game, such as ("MainCanvas", "hintsOn", false). */
    static void setStatic(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type, true, Emulator.field("EA_MoHA_MIDlet.midlet").getClass().getClassLoader()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts the hero and the camera at x, y (between two frames): the test's way to skip a walk. */
    static void place(int x, int y) throws InterruptedException {
        Object hero = hero();
        set(hero, "x", x);
        set(hero, "y", y);
        // its hit box as Player.updateBox makes it for a standing hero
        set(hero, "hitLeft", x - 4);
        set(hero, "hitRight", x + 4);
        set(hero, "hitTop", y - 27);
        set(hero, "hitBottom", y);
        Thread.sleep(150);
        // the camera's goal follows at once; the camera itself is moved there too
        set(game(), "cameraX", get(game(), "targetX"));
        set(game(), "cameraY", get(game(), "targetY"));
        Thread.sleep(150);
    }

    /** Holds key until condition holds or millis pass, then lets it go; true if it held. */
    static boolean hold(int key, BooleanSupplier condition, long millis) throws InterruptedException {
        Emulator.press(key);
        boolean met = Emulator.waitFor(condition, millis);
        Emulator.release(key);
        Thread.sleep(150);
        return met;
    }

    static void check(String what, BooleanSupplier condition, long millis) {
        if (!Emulator.waitFor(condition, millis)) {
            throw new AssertionError(what + " (hero state " + (game() == null ? "-" : get(hero(), "state") + " at "
                    + get(hero(), "x") + "," + get(hero(), "y")) + ", canvas state " + state() + ")");
        }
    }
}
