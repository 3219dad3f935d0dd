/**
 * Holds the state of one loaded level in static and instance tables and moves it through load,
 * reset, per-frame update and render. loadLevel reads the level resource in a fixed field order
 * into tile, floor, wall, zone, region, actor, prop, item and switch tables, then calls
 * resetLevel, which restores the player and objects, sorts objects[] by posX and snaps the camera.
 * Each update advances gates, checks switch zones, moves the camera toward a target derived from
 * the player, rebuilds the visible lists and updates visible props and actors. render then draws
 * from those lists back to front, so it relies on update or a snapped camera having filled them
 * first.
 */
public final class Game
{
    // ================================================================
    //  #region Constants & static config
    // ================================================================

    static final int CAM_MAX_W = 208;
    /**
     * View size in pixels. render clips the play area to 208 by 184 starting at screen y 24, and
     * updateCameraTarget clamps the target so the view never passes the map's pixel size of
     * tileCols*16 by tileRows*24.
     */
    static final int CAM_MAX_H = 184;

    /**
     * Top-left world pixel of the view; drawTiles, collectVisible and drawGates all subtract or
     * offset from it.
     */
    public int cameraX, cameraY;
    // true до первой загрузки tiles.frm
    public static boolean firstLoad   = true;
    /**
     * Where the camera should settle. updateCameraTarget writes it, and moveCamera eases
     * cameraX/cameraY toward it a few pixels per frame.
     */
    public int targetX, targetY;
    /**
     * Static copy of GameView.player, set in loadLevel, so the static checkRegions can reach it.
     */
    public static PlayerController player;
    static final int MAX_FLOORS = 400;
    /**
     * Three shorts per floor, entry i starting at i*3. Prop state 6 compares its posY with the
     * first short of the floor that Animation.findSegment picks.
     */
    public static short[] floorSegments = new short[MAX_FLOORS * 3];
    public static int floorCount;
    static final int MAX_WALLS = 96;
    /**
     * Four shorts per wall entry. findWall reads [0] as the x position and [1]..[2] as the y
     * span a gate must be inside to hit it.
     */
    public static short[] wallSegments = new short[MAX_WALLS * 4];
    public static int wallCount;
    static final int MAX_ZONES = 8;
    /**
     * Replaced in loadLevel by an array of exactly zoneCount*3 shorts, so MAX_ZONES only sizes the
     * first allocation.
     */
    public static short[] zoneSegments = new short[MAX_ZONES * 3];
    public static int zoneCount;
    /**
     * Region bounds in world pixels, built from tile rows (times 24) and columns (times 16).
     * checkRegions kills the player on overlap with a type 1 region.
     */
    public static int[] regionLeft = new int[16];
    public static int[] regionRight = new int[16];
    public static int[] regionTop = new int[16];
    public static int[] regionBottom = new int[16];
    public static byte[] regionType = new byte[16];
    public static int regionCount;
    public static int actorCount;
    /**
     * Reallocated by loadLevel to exactly actorCount entries; the old array is cleared first so
     * its actors can be collected.
     */
    public static Assets[] actors;
    static final int MAX_PROPS = 64;
    public static int objectCount;
    /**
     * Props of the level. resetLevel sorts the first objectCount entries by ascending posX, and
     * collectVisible depends on that order to stop scanning early.
     */
    public static Actor[] objects = new Actor[MAX_PROPS];
    static final int MAX_DROPS = 32;
    public static int itemCount;
    /**
     * Start position of each item packed as (posX << 16) + posY. Example: posX 300, posY 120 gives
     * 19660920; restoreItemPosition gets 300 back with >> 16 & 0xFFFF and 120 with & 0xFFFF.
     */
    public static int[] itemKeys = new int[MAX_DROPS];
    public static Actor[] items = new Actor[MAX_DROPS];
    /**
     * Switch whose zone the player stands in this frame, or -1. update resets it before calling
     * checkSwitch for each switch, and a dismissal in checkSwitch sets it back to -1.
     */
    public int touchedIndex;
    /**
     * Start coordinates read from the level resource right after the wall table.
     */
    public short startX;
    public short startY;
    /**
     * Extra camera shift applied by a type 1 switch. update clears it every frame, so the shift
     * holds only while the player stays in that switch's zone.
     */
    public int offsetX, offsetY;
    static final int MAX_VISIBLE = 50;
    public int visibleActorCount;
    /**
     * Filled by collectVisible; only the first visibleActorCount entries are current, and the same
     * holds for the object and item lists below.
     */
    public Assets[] visibleActors = new Assets[MAX_VISIBLE];
    public int visibleObjectCount;
    public Actor[] visibleObjects = new Actor[MAX_VISIBLE];
    public int visibleItemCount;
    public Actor[] visibleItems = new Actor[MAX_VISIBLE];
    /**
     * One link per tile number, -1 for none; loadLevel fills the fixed pairs once, on the first
     * load only.
     */
    public static byte[] tileLinks = new byte[128];
    public long sectionStartTime;
    public long elapsedTime;
    /**
     * Set on a full reset; render shows the bottom hint while less than 30000 ms have passed since
     * this time.
     */
    public long levelStartTime;
    /**
     * Switch whose hint bubble was last drawn; while isTouchFrozen is set, drawHintBubble keeps
     * showing this one even after the player has left the zone.
     */
    public int lastTouched = -1;
    /**
     * Set by update when the player leaves a hinted zone with key state 2048; the next nonzero key
     * state clears it and marks the HUD dirty.
     */
    public boolean isTouchFrozen;
    /**
     * Assigned from GameView.tileSprites in the one-time branch of loadLevel; drawTiles draws
     * every tile frame from it.
     */
    public Graphics2 tileSet;
    public int tileCols;
    public int tileRows;
    public byte[] tileIndices;
    /**
     * One packed int per tile type: bits 0-7 the base frame, bits 8-15 the overlay frame, bits
     * 16-23 the foreground frame, with 255 meaning no frame. Example: 0x05FF03 draws frame 3 as
     * the base, no overlay, and frame 5 in front.
     */
    public int[] tileImages = new int[140];
    public static int switchCount;
    /**
     * Low three bits of a flag are the switch type, handled as 0 to 4 in checkSwitch. Bit 8 means
     * the zone has been entered and bit 16 means its hint was dismissed; a full reset masks both
     * off with & 7.
     */
    public static int[] switchFlags = new int[24];
    public static short[] switchLeft = new short[24];
    public static short[] switchRight = new short[24];
    public static short[] switchTop = new short[24];
    public static short[] switchBottom = new short[24];
    public static short[] switchState = new short[24];
    public static short[] switchInitialState = new short[24];
    /**
     * Target point whose meaning depends on the type: a camera offset for type 1, a camera focus
     * for type 2, and a teleport spot for type 4.
     */
    public static int[] switchTargetX = new int[24];
    public static int[] switchTargetY = new int[24];
    // летящие объекты: 0 — свободен, 1 — летит, 2..6 — попадание
    public int[] gateX = new int[10];
    public int[] gateY = new int[10];
    /**
     * 0 makes the gate travel toward larger x; any other value makes it travel toward smaller x.
     */
    public int[] gateDirection = new int[10];
    public int[] gateState = new int[10];

    // #endregion

    // ================================================================
    //  #region Timer
    // ================================================================

    // запомнить начало отсчёта
    public final void startTimer()
    {
        // Pairs with stopTimer, which adds the time since this mark to elapsedTime.
        sectionStartTime = GameView.nowMillis();
    }

    // остановить таймер и добавить к elapsedTime
    public final void stopTimer()
    {
        elapsedTime += GameView.nowMillis() - sectionStartTime;
        // Makes the HUD redraw with the new elapsed time.
        GameView.hudDirty = true;
    }

    // вернуть actor к позиции из itemKeys[]
    public static void restoreItemPosition(Actor actor)
    {
        // Matches by reference against the first itemCount items; an actor that isn't listed is
        // left unchanged.
        for (int i = 0; i < itemCount; i++)
        {
            if (items[i] == actor)
            {
                actor.posX = itemKeys[i] >> 16 & 0xFFFF;
                actor.posY = itemKeys[i] & 0xFFFF;
                return;
            }
        }
    }

    // #endregion

    // ================================================================
    //  #region Level Loading
    // ================================================================

    // загрузка уровня из бинарного ресурса
    public final void loadLevel(int levelIndex)
    {
        // первичная инициализация графики из tiles.frm (однократно)
        if (firstLoad)
        {
            // Runs only while the static firstLoad flag is true, so the link table and tile
            // sprites are built once per process however many levels load.
            for (int i = 0; i < tileLinks.length; i++)
                tileLinks[i] = -1;
            // пары связанных тайлов
            tileLinks[1] = 3;
            tileLinks[14] = 15;
            tileLinks[21] = 22;
            tileLinks[24] = 33;
            tileLinks[31] = 32;
            tileLinks[38] = 49;
            tileLinks[40] = 42;
            tileLinks[44] = 54;
            tileLinks[46] = 51;
            tileLinks[50] = 52;
            tileLinks[58] = 59;
            tileLinks[61] = 62;
            tileLinks[64] = 66;
            tileLinks[70] = 69;
            tileLinks[72] = 73;
            tileLinks[78] = 80;
            tileLinks[85] = 86;
            tileLinks[87] = 88;
            tileLinks[89] = 90;
            tileLinks[95] = 100;
            tileLinks[97] = 99;
            tileLinks[101] = 103;
            tileLinks[104] = 106;
            // The sprite resource is loaded and closed here, before the level resource is opened
            // further down, because both are read through GameView's single open resource.
            GameView.tileSprites = new Graphics2();
            GameView.tileSprites.load("tiles.frm");
            GameView.loadTileFrames();
            GameView.closeResource();
            // Cleared here so later loads skip the whole block; tileSet keeps the sprites for
            // drawTiles.
            firstLoad = false;
            tileSet = GameView.tileSprites;
        }

        // References from the previous level are dropped before System.gc so that memory can be
        // reclaimed before the new tables are allocated.
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
                actors[i] = null;
            actors = null;
        }
        if (objects != null)
            for (int i = 0; i < objects.length; i++)
                objects[i] = null;
        if (items != null)
            for (int i = 0; i < items.length; i++)
                items[i] = null;

        System.gc();
        // Every read below must follow the resource's field order exactly; one skipped or extra
        // read shifts all later fields. Level 3, for example, opens "l3.bin".
        GameView.openResource("l" + levelIndex + ".bin");
        tileCols = GameView.readByte();
        tileRows = GameView.readByte();
        // Row-major grid: the tile at column c, row r is tileIndices[r * tileCols + c], which is
        // how drawTiles walks it.
        tileIndices = new byte[tileCols * tileRows];
        GameView.readBytes(tileIndices);
        // Masked to 0..255 and used as the number of packed ints to read into tileImages, which
        // holds 140.
        int tileTypeCount = GameView.readByte() & 0xFF;
        GameView.readInts(tileImages, tileTypeCount);
        floorCount = GameView.readShort();

        for (int i = 0; i < floorCount; i++)
        {
            floorSegments[i * 3] = GameView.readShort();
            floorSegments[i * 3 + 1] = GameView.readShort();
            floorSegments[i * 3 + 2] = GameView.readShort();
        }

        wallCount = GameView.readShort();

        for (int i = 0; i < wallCount; i++)
        {
            wallSegments[i * 4] = GameView.readShort();
            wallSegments[i * 4 + 1] = GameView.readShort();
            wallSegments[i * 4 + 2] = GameView.readShort();
            wallSegments[i * 4 + 3] = GameView.readShort();
        }

        startX = GameView.readShort();
        startY = GameView.readShort();
        zoneCount = GameView.readShort();
        // Sized to the count just read, unlike the wall and floor tables, which keep their fixed
        // capacity.
        zoneSegments = new short[zoneCount * 3];

        for (int i = 0; i < zoneCount; i++)
        {
            zoneSegments[i * 3] = GameView.readShort();
            zoneSegments[i * 3 + 1] = GameView.readShort();
            zoneSegments[i * 3 + 2] = GameView.readShort();
        }

        regionCount = GameView.readShort();

        for (int i = 0; i < regionCount; i++)
        {
            // Each region is a row byte and two column bytes scaled to pixels. Example: row 5,
            // columns 3 and 7 give top 120, bottom 144, left 48, right 112; for type 1 the top
            // moves to 136, leaving only the lower 8 pixels as the trigger.
            regionTop[i] = ((GameView.readByte() & 0xFF) * 24);
            regionBottom[i] = regionTop[i] + 24;
            regionLeft[i] = ((GameView.readByte() & 0xFF) * 16);
            regionRight[i] = ((GameView.readByte() & 0xFF) * 16);
            regionType[i] = GameView.readByte();

            if (regionType[i] == 1)
                regionTop[i] += 16;
        }

        // The player's start x, y and facing are captured right after init, before the actor table
        // is read, so player.reset can return the player there.
        GameView.player.init();
        GameView.player.startX = GameView.player.x;
        GameView.player.startY = GameView.player.y;
        GameView.player.startFacing = GameView.player.facing;
        player = GameView.player;
        actorCount = GameView.readShort();
        actors = new Assets[actorCount];

        for (int i = 0; i < actorCount; i++)
        {
            // Actor record: type byte, then init, then two shorts relative to x, four unsigned
            // bytes, a looping byte and one ignored byte. Example: x 200 with shorts -40 and 60
            // gives rangeLeft 160 and rangeRight 260.
            actors[i] = new Assets();
            actors[i].type = GameView.readByte();
            actors[i].init();
            actors[i].startX = actors[i].x;
            actors[i].startY = actors[i].y;
            actors[i].startFacing = actors[i].facing;
            actors[i].rangeLeft = GameView.readShort() + actors[i].x;
            actors[i].rangeRight = GameView.readShort() + actors[i].x;
            actors[i].speed = GameView.readByte() & 0xFF;
            actors[i].range = GameView.readByte() & 0xFF;
            actors[i].period = GameView.readByte() & 0xFF;
            actors[i].phase = GameView.readByte() & 0xFF;
            actors[i].looping = (GameView.readByte() == 1);
            // This byte is read but not stored; reading it keeps the stream aligned with the next
            // record.
            GameView.readByte();
        }

        objectCount = GameView.readShort();

        for (int i = 0; i < objectCount; i++)
        {
            // Prop record: state byte, posX and posY shorts, one ignored byte, then extra data
            // whose size depends on the state; states not listed in the switch carry no extra
            // data.
            Actor prop = new Actor();
            prop.state = GameView.readByte();
            prop.posX = GameView.readShort();
            prop.posY = GameView.readShort();
            GameView.readByte();

            switch (prop.state)
            {
                case 0:
                    prop.animFrame = GameView.readShort();
                    break;
                // State 6 reads no extra data. It measures the vertical gap to the floor that
                // findSegment picks and becomes state 20 when the gap is 5 or more. Example: posY
                // 100 with a floor at 96 stays 6, but a floor at 90 gives a gap of 10 and state 20.
                // This relies on the floor table already being loaded.
                case 6:
                    int dy = 0;
                    int ws = Animation.findSegment(prop.posX, prop.posY);
                    dy = prop.posY - floorSegments[ws * 3];
                    if (dy < 0)
                        dy = -dy;

                    if (dy >= 5)
                        prop.state = 20;

                    break;
                case 5:
                    // The byte read goes into the high bits and (posX + posY) % 9 into the low
                    // bits, giving each position a phase of 0..8. Example: byte 2 at 30,40 gives
                    // 512 + 70 % 9 = 519.
                    prop.animFrame = ((GameView.readByte() << 8) + (prop.posX + prop.posY) % 9);
                    break;
            }

            objects[i] = prop;
        }

        itemCount = GameView.readShort();

        // Item record: state byte, posX and posY shorts, one ignored byte, then one short for
        // states 1 and 9 or two shorts for state 8.
        for (int i = 0; i < itemCount; i++)
        {
            Actor item = new Actor();
            item.state = GameView.readByte();
            item.posX = GameView.readShort();
            item.posY = GameView.readShort();
            GameView.readByte();

            switch (item.state)
            {
                case 1:
                    item.animFrame = GameView.readShort();
                    break;
                case 9:
                    item.animFrame = GameView.readShort();
                    break;
                case 8:
                    // State 8 packs two shorts into one int, the first in the high half and the
                    // second added below it.
                    item.animFrame = (GameView.readShort() << 16) + GameView.readShort();
                    break;
            }

            items[i] = item;
            // The load position is kept here so restoreItemPosition can return the item to it
            // later.
            itemKeys[i] = (item.posX << 16) + item.posY;
        }

        switchCount = GameView.readShort();

        // Switch record: flag byte, then left, right, top, bottom, state, target x and target y as
        // shorts.
        for (int i = 0; i < switchCount; i++)
        {
            switchFlags[i] = GameView.readByte();
            switchLeft[i] = GameView.readShort();
            switchRight[i] = GameView.readShort();
            switchTop[i] = GameView.readShort();
            switchBottom[i] = GameView.readShort();
            switchState[i] = GameView.readShort();
            // The loaded state is kept so a full reset can put the switch back to it.
            switchInitialState[i] = switchState[i];
            switchTargetX[i] = GameView.readShort();
            switchTargetY[i] = GameView.readShort();
        }

        GameView.closeResource();
        // The resource is closed before resetLevel, and resetLevel runs last because it needs
        // every table above filled in.
        resetLevel(true);
    }

    /**
     * Tests inclusive box overlap between the player's hit box and each region; the first type 1
     * region hit kills the player, and the loop stops there so die runs at most once per call.
     */
    private static void checkRegions()
    {
        for (int i = 0; i < regionCount; i++)
        {
            int rl = regionLeft[i];
            int rr = regionRight[i];
            int rt = regionTop[i];
            int rb = regionBottom[i];

            if (regionType[i] == 1 && player.hitRight >= rl && player.hitLeft <= rr && player.hitBottom >= rt && player.hitTop <= rb)
            {
                player.die();
                return;
            }
        }
    }

    // #endregion

    // ================================================================
    //  #region CAMERA
    // ================================================================

    // вычислить целевую позицию камеры по состоянию игрока
    public final void updateCameraTarget(boolean snap)
    {
        // The horizontal target depends on player.kind and facing. Example in the default branch
        // with x 500: facing 0 gives targetX 465, placing the player 35 px from the left edge;
        // other facings give 409, placing the player 91 px from the left.
        if (player.kind == 24 && GameView.keyState == 256)
        {
            if (player.facing == 0)
                targetX = player.x + 24;
            else
                targetX = player.x - 160;
        }
        else if (player.kind == 29 || player.kind == 30)
        {
            if (player.facing == 0)
                targetX = player.x;
            else
                targetX = player.x - 128;
        }
        else if (player.kind == 35)
            targetX = player.actor.posX - 104;
        else if (player.facing == 0)
            targetX = player.x - 35;
        else
            targetX = player.x - 91;

        // The player normally sits 150 px below the top of the view; kind 6 raises the view by a
        // further step*2 pixels.
        if (player.kind == 5 || (player.kind == 24 && player.returnState == 5))
            targetY = player.y - 150;
        else if (player.kind == 6)
            targetY = player.y - 150 - player.step * 2;
        else if (player.kind == 35)
            targetY = player.actor.posY - 150;
        else
            targetY = player.y - 150;

        // смещение из секции (триггер сдвигает offsetX/Y)
        targetX += offsetX;
        targetY += offsetY;

        // ограничение рамкой карты
        if (targetX < 0)
            targetX = 0;
        // Clamped to the left and top first, then to the right and bottom. Example: a 40-column
        // map is 640 px wide, so a target of 500 becomes 640 - 208 = 432. On a map narrower than
        // 208 px the second clamp wins and the target goes negative.
        if (targetY < 0)
            targetY = 0;
        if (targetX + CAM_MAX_W > tileCols * 16)
            targetX = tileCols * 16 - CAM_MAX_W;
        if (targetY + CAM_MAX_H > tileRows * 24)
            targetY = tileRows * 24 - CAM_MAX_H;

        // A snap jumps the camera straight to the target and rebuilds the visible lists at once.
        // Without a snap, update moves the camera afterwards with moveCamera and then calls
        // collectVisible.
        if (snap)
        {
            cameraX = targetX;
            cameraY = targetY;
            collectVisible();
        }
    }

    // плавно подвести камеру к целевой позиции
    public final void moveCamera()
    {
        // For kind 24, when key state 256 is not held, the view pans horizontally 25 px per frame
        // and stops exactly on the target.
        if (player.kind == 24 && GameView.keyState != 256)
        {
            if (cameraX < targetX)
            {
                cameraX += 25;
                if (cameraX > targetX)
                    cameraX = targetX;
            }
            else if (cameraX > targetX)
            {
                cameraX -= 25;
                if (cameraX < targetX)
                    cameraX = targetX;
            }
        }
        else
        {
            // далеко — шаг 7px, близко — сглаживание 2/3
            if (cameraX < targetX - 14)
                cameraX += 7;
            else if (cameraX > targetX + 14)
                cameraX -= 7;
            else
                cameraX = (cameraX + targetX * 2) / 3;
        }

        // Vertical motion is always 7 px per frame, clamped so the camera does not pass the
        // target.
        if (cameraY < targetY)
        {
            cameraY += 7;
            if (cameraY > targetY)
                cameraY = targetY;
        }
        else if (cameraY > targetY)
        {
            cameraY -= 7;
            if (cameraY < targetY)
                cameraY = targetY;
        }
    }

    // #endregion

    // ================================================================
    //  #region Game Loop
    // ================================================================

    // вернуть уровень в исходное состояние
    public final void resetLevel(boolean fullReset)
    {
        // A full reset also clears elapsed time, sets savedX to -1, which clears the checkpoint,
        // and restarts the level clock; a partial reset keeps all three. The player is reset
        // before the camera snaps so the view centres on the restored position.
        System.gc();
        offsetX = 0;
        offsetY = 0;
        GameView.keyState = 0;
        touchedIndex = -1;
        lastTouched = -1;

        if (fullReset)
        {
            elapsedTime = 0;
            PlayerController.savedX=(-1);
            levelStartTime = GameView.nowMillis();
        }

        player.reset(fullReset);
        updateCameraTarget(true);

        for (int i = 0; i < actorCount; i++)
            actors[i].start();

        for (int i = 0; i < objectCount; i++)
            objects[i].advance(fullReset);

        // Exchange sort by ascending posX over the first objectCount props; collectVisible needs
        // this order for its early break. At most 64 props are sorted, so the quadratic cost stays
        // small.
        for (int i = 0; i < objectCount - 1; i++)
        {
            for (int j = i + 1; j < objectCount; j++)
            {
                if (objects[i].posX >= objects[j].posX)
                {
                    Actor tmp = objects[i];
                    objects[i] = objects[j];
                    objects[j] = tmp;
                }
            }
        }

        for (int i = 0; i < itemCount; i++)
            items[i].advance(fullReset);

        // Switches are restored only on a full reset: & 7 clears the entered and dismissed bits,
        // and the loaded state comes back.
        for (int i = 0; i < switchCount; i++)
        {
            if (fullReset)
            {
                switchFlags[i] &= 7;
                switchState[i] = switchInitialState[i];
            }
        }

        // All ten gate slots are freed, so no gate survives a reset.
        for (int i = 0; i < 10; i++)
            gateState[i] = 0;

        GameView.hudDirty = true;
        GameView.reloadingShown = 0;
        GameView.checkpointShown = 0;
        System.gc();
    }

    // собрать объекты, попадающие в видимую зону (с запасом по краям)
    private void collectVisible()
    {
        // The view is widened by 104 px on each side, 46 px above, and 46 + 16 px below. Example:
        // cameraX 300 scans x from 196 to 300 + 208 + 104 = 612.
        int relX = cameraX - 104;
        int relY = cameraY - 46;
        int endX = cameraX + CAM_MAX_W + 104;
        int endY = cameraY + CAM_MAX_H + 46 + 16;

        visibleObjectCount = 0;
        // первый prop с posX >= relX
        int first = objectCount;
        // Linear search for the first prop at or right of relX; when none is found, first stays at
        // objectCount and the next loop does nothing.
        for (int i = 0; i < objectCount; i++)
        {
            if (objects[i].posX >= relX) { first = i; break; }
        }
        // objects[] отсортирован по posX (resetLevel) — после posX > endX дальше искать нечего
        for (int i = first; i < objectCount; i++)
        {
            Actor prop = objects[i];
            if (prop.posX > endX) break;
            if (prop.state == 11)
            {
                // высокий объект: верх на posY-50
                if (prop.posY >= relY && (prop.posY - 50) <= endY)
                    visibleObjects[visibleObjectCount++] = prop;
            }
            else if (prop.posY >= relY && prop.posY <= endY)
            {
                visibleObjects[visibleObjectCount++] = prop;
            }
        }

        visibleItemCount = 0;
        // Items are not sorted, so every item is tested against the full box.
        for (int i = 0; i < itemCount; i++)
        {
            Actor item = items[i];
            if (item.posX >= relX && item.posX <= endX && item.posY >= relY && item.posY <= endY)
                visibleItems[visibleItemCount++] = item;
        }

        visibleActorCount = 0;
        for (int i = 0; i < actorCount; i++)
        {
            Assets actor = actors[i];
            // The horizontal span covers both the patrol range and the current x, so an actor
            // counts as visible if any part of that span overlaps the box. Example: x 200 with
            // range 160..260 counts for relX 250.
            int areaL = (actor.rangeLeft <= actor.x) ? actor.rangeLeft : actor.x;
            int areaR = (actor.rangeRight >= actor.x) ? actor.rangeRight : actor.x;

            if (areaL <= endX && areaR >= relX && actor.y >= relY && actor.y <= endY)
                visibleActors[visibleActorCount++] = actor;
        }
    }

    // шаг игровой логики
    public final void update()
    {
        // Gates move first, using the camera and actor positions of the previous frame. The
        // offsets and touchedIndex are cleared before the switch checks so that only switches
        // touched this frame set them again.
        updateGates();
        offsetX = 0;
        offsetY = 0;

        touchedIndex = -1;
        for (int i = 0; i < switchCount; i++)
            checkSwitch(i);

        if (!isTouchFrozen)
        {
            // The bubble freezes when a bubble was shown, the player is no longer in a zone, key
            // state is 2048 and hintsOn is set. While frozen, the next nonzero key state
            // unfreezes it, and a 2048 is consumed so it does not act twice.
            if (lastTouched != -1 && touchedIndex == -1 && GameView.keyState == 2048 && GameView.hintsOn)
            {
                GameView.keyState = 0;
                isTouchFrozen = true;
            }
        }
        else
        {
            if (GameView.keyState != 0)
            {
                if (GameView.keyState == 2048)
                    GameView.keyState = 0;

                GameView.hudDirty = true;
                isTouchFrozen = false;
            }
        }

        // When hintsOn is set, the frame ends here while frozen or while the touched switch is
        // active: state not 255, not dismissed (bit 16 clear) and type not 0. Player, camera and
        // objects then stay still until the hint is dismissed.
        if (touchedIndex != -1 && GameView.hintsOn && (isTouchFrozen || (switchState[touchedIndex]!=255 && (switchFlags[touchedIndex] & 0x10)==0&&(switchFlags[touchedIndex]&7)!=0)))
            return;

        // Order matters: the player moves, then the target, then the camera, then the visible
        // lists, so props and actors update against the current view.
        player.animate();
        updateCameraTarget(false);
        moveCamera();
        collectVisible();

        // For kind 15, props, actors, items and regions are not updated this frame.
        if (player.kind == 15)
            return;

        for (int i = 0; i < visibleObjectCount; i++)
            visibleObjects[i].update();

        for (int i = 0; i < visibleActorCount; i++)
            visibleActors[i].update();

        // Unlike props and actors, every item updates each frame, visible or not.
        for (int i = 0; i < itemCount; i++)
            items[i].update();

        checkRegions();
    }

    // отрисовать игровой кадр
    public final void render()
    {
        // The play area is clipped below the 24 px HUD strip. Draw order is: background tiles,
        // props by state groups, items, actors, overlays, the player, more overlays, gates,
        // foreground tiles, then switch markers. Moving a call changes which sprites cover which.
        GameView.graphics.setClip(0, 24, CAM_MAX_W, CAM_MAX_H);
        drawTiles(cameraX, cameraX + CAM_MAX_W, cameraY, cameraY + CAM_MAX_H, 0);

        for (int i = 0; i < visibleObjectCount; i++)
            if (visibleObjects[i].state == 10)
                visibleObjects[i].draw();

        for (int i = 0; i < visibleObjectCount; i++)
            if (visibleObjects[i].state != 10 && visibleObjects[i].state != 7 && visibleObjects[i].state != 12)
                visibleObjects[i].draw();

        for (int i = 0; i < visibleItemCount; i++)
            visibleItems[i].draw();

        for (int i = 0; i < visibleObjectCount; i++)
            if (visibleObjects[i].state == 12)
                visibleObjects[i].draw();

        for (int i = 0; i < visibleActorCount; i++)
            visibleActors[i].draw();

        updateObjectsByType(2, -1);
        updateObjectsByType(4, -1);

        player.draw();
        updateObjectsByType(12, -1);
        updateObjectsByType(6, -1);
        updateObjectsByType(9, 19);

        for (int i = 0; i < visibleObjectCount; i++)
            if (visibleObjects[i].state == 7)
                visibleObjects[i].draw();

        updateObjectsByType(18, -1);
        updateObjectsByType(1, 14);
        drawGates();
        drawTiles(cameraX, cameraX + CAM_MAX_W, cameraY, cameraY + CAM_MAX_H, 2);

        // Markers appear only for flags exactly 3 or 4, so a switch loses its marker once bit 8 or
        // 16 is set. The marker sits at the zone's centre x minus 4, 15 px above its top.
        for (int i = 0; i < switchCount; i++)
        {
            int flag = switchFlags[i];
            if (flag == 4 || flag == 3)
                Actor.drawShadow((switchLeft[i] + switchRight[i] >> 1) - 4, switchTop[i] - 15);
        }

        // The clip is widened to the whole 208 by 208 screen so the HUD or bubble can draw in the
        // top strip.
        GameView.graphics.setClip(0, 0, 208, 208);

        // This condition reduces to hintsOn: when it is off the HUD is drawn, and when it is on
        // drawHintBubble decides for itself whether anything shows.
        if (!GameView.hintsOn && (!GameView.hintsOn || touchedIndex == -1 || (switchFlags[touchedIndex] & 7) != 2))
            GameView.drawHud();
        else
            drawHintBubble();

        // For kind 24, black bars cover the top 24 px and the bottom 16 px of the screen.
        if (player.kind == 24)
        {
            GameView.graphics.setColor(0x000000);
            GameView.graphics.fillRect(0, 0, CAM_MAX_W, 24);
            GameView.graphics.fillRect(0, 192, CAM_MAX_W, 16);
        }

        if (System.currentTimeMillis() - levelStartTime <= 30000L)
            GameView.drawBottomHint();
    }

    // дорисовать видимые объекты указанных типов
    private void updateObjectsByType(int type, int type2)
    {
        // Calls drawOverlay, not update, on visible props and items in state type or type2;
        // callers pass -1 as type2 when they want only one state.
        for (int i = 0; i < visibleObjectCount; i++)
            if (visibleObjects[i].state == type || visibleObjects[i].state == type2)
                visibleObjects[i].drawOverlay();

        for (int i = 0; i < visibleItemCount; i++)
            if (visibleItems[i].state == type || visibleItems[i].state == type2)
                visibleItems[i].drawOverlay();
    }

    // тайловый слой: 0 — фон (база + наложение), иначе — передний план
    private void drawTiles(int left, int right, int top, int bottom, int layer)
    {
        // Pixel bounds become inclusive tile ranges; right - 1 and bottom - 1 stop a bound on an
        // exact tile edge from adding an empty column or row. Example: left 100 and right 308 give
        // columns 6 to 19 with the first column at screen x 96 - 100 = -4. Rows start 24 px down
        // to clear the HUD strip.
        int firstCol = left / 16;
        int lastCol = (right - 1) / 16;
        int firstRow = top / 24;
        int lastRow = (bottom - 1) / 24;
        int py = firstRow * 24 - top + 24;
        int base = firstRow * tileCols;

        for (int r = firstRow; r <= lastRow; r++)
        {
            int px = (firstCol << 4) - left;
            int idx = base + firstCol;

            for (int c = firstCol; c <= lastCol; c++)
            {
                // The tile number is masked to 0..255 before indexing the packed frame table.
                int imgs = tileImages[tileIndices[idx] & 0xFF];
                int baseFrame = 0;
                int overFrame = 0;

                if (layer == 0)
                {
                    baseFrame = imgs & 0xFF;
                    overFrame = (imgs >> 8) & 0xFF;
                }
                else
                    baseFrame = (imgs >> 16) & 0xFF;

                // A base frame of 255 skips the cell, so on layer 0 the overlay is not drawn
                // either when there is no base frame.
                if (baseFrame != 255)
                {
                    if (layer == 0)
                    {
                        tileSet.drawFrame(baseFrame, px, py, 0, true, 0);

                        if (overFrame != 255)
                            tileSet.drawFrame(overFrame, px + tileSet.originX[overFrame], py + tileSet.originY[overFrame], 0, true, 0);
                    }
                    else
                        tileSet.drawFrame(baseFrame, px + tileSet.originX[baseFrame], py + tileSet.originY[baseFrame], 0, true, 0);
                }

                px += 16;
                idx++;
            }

            base += tileCols;
            py += 24;
        }
    }

    // #endregion

    // ================================================================
    //  #region Switches & Triggers
    // ================================================================

    // проверить, стоит ли игрок в зоне триггера, и выполнить его действие
    private void checkSwitch(int index)
    {
        int flags = switchFlags[index];
        short x1 = switchLeft[index];
        short x2 = switchRight[index];
        short y1 = switchTop[index];
        short y2 = switchBottom[index];
        int type = flags & 7;

        // While the player is kind 12, only types 3 and 4 react.
        if (type != 4 && type != 3)
        {
            if (player.kind == 12)
                return;
        }

        // Bounds are inclusive on the player's x and y. Types 0 and 1 act on every frame inside
        // the zone; the other types act only until bit 16 marks them dismissed.
        if (player.x <= x2 && player.x >= x1 && player.y <= y2 && player.y >= y1 && (type == 1 || type == 0 || (switchFlags[index] & 16) == 0))
        {
            touchedIndex = index;
            // The local flags copy keeps the value from before this frame, so the check below sees
            // bit 8 clear only on the first frame inside the zone.
            switchFlags[index] |= 8;

            // On first entry to an active switch that will show a hint, frameTime is stamped and
            // the key is cleared. The 400 ms dismissal wait counts from here, and a key already
            // held does not close the hint at once.
            if ((flags & 8) == 0 && switchState[index] != 255 && (GameView.hintsOn || (flags & 7) == 2) && (flags & 7) != 0)
            {
                GameView.frameTime = GameView.nowMillis();
                GameView.keyState = 0;
            }

            flags &= 7;

            switch (flags)
            {
                case 0:
                    // Checkpoint. Example: x1 100, x2 140, y2 200 save the point 120,199 along
                    // with the switch state as exitType. The checkpoint tick is set only while the
                    // switch is not dismissed.
                    if ((switchFlags[index]&16)==0)
                        player.checkpointTick = GameView.tick;

                    PlayerController.savedX=(x1 + x2) / 2;
                    PlayerController.savedY=(y2 - 1);
                    PlayerController.exitType=(switchState[index]);
                    break;
                case 1:
                    offsetX = switchTargetX[index];
                    offsetY = switchTargetY[index];
                    break;
                case 2:
                    // Centres the view on the target: 104 is half the view width and 92 half its
                    // height. moveCamera then takes one step back toward targetX before the
                    // visible lists are rebuilt.
                    cameraX = (switchTargetX[index] - 104);
                    cameraY = (switchTargetY[index] - 92);
                    moveCamera();
                    collectVisible();
                    break;
                case 3:
                    // Returns at once, so the dismissal check below does not run for this switch.
                    GameView.finishLevel();
                    return;
                case 4:
                    // Teleports and re-snaps the camera only when selectedMission is above 0; in
                    // every case it returns before the dismissal check.
                    if (GameView.selectedMission > 0)
                    {
                        player.x = switchTargetX[index];
                        player.y = switchTargetY[index];
                        updateCameraTarget(true);
                    }
                    return;
            }
        }

        // At least 400 ms after first entry, any key dismisses the hint by setting bit 16. A type
        // 2 switch also snaps the camera back to the player. Clearing touchedIndex stops update
        // from pausing the world this frame.
        if (touchedIndex == index && GameView.nowMillis() - GameView.frameTime >= 400L && GameView.keyState != 0)
        {
            if ((switchFlags[index] & 16) == 0)
            {
                if ((flags & 7) == 2)
                {
                    GameView.keyState = 0;
                    updateCameraTarget(true);
                }

                switchFlags[index] |= 16;
                GameView.hudDirty = true;
            }

            touchedIndex = -1;
        }
    }

    /**
     * Picks the switch to show: lastTouched while frozen, otherwise touchedIndex if it is active,
     * meaning state not 255, not dismissed and type not 0. The text index is 48, or 59 when a
     * mission is selected, plus the state; state 3 with no mission gives 51. The black box is 17
     * px per line plus 4.
     */
    private void drawHintBubble()
    {
        int idx = touchedIndex;

        if (isTouchFrozen)
        {
            idx = lastTouched;
        }
        else if (idx == -1)
        {
            return;
        }
        else
        {
            if (switchState[idx] == 255 || (switchFlags[idx] & 16) != 0 || (switchFlags[touchedIndex] & 7) == 0)
                return;
        }

        lastTouched = idx;
        GameView.checkpointShown = 0;

        if (idx == -1)
            return;

        int ti = 48;

        if (GameView.selectedMission != 0)
            ti = 59;

        ti += switchState[idx];
        GameView.layoutText(ti);

        int lines = GameView.lineCount;
        int h = lines * 17;
        GameView.graphics.setColor(0x000000);
        GameView.graphics.fillRect(0, 0, CAM_MAX_W, h + 4);
        GameView.drawText(ti, 0, h, 2);
    }

    // занять свободный слот летящего объекта
    public final void addGate(int x, int y, int dir)
    {
        // Takes the lowest free slot; when all ten are busy the new gate is not added.
        for (int i = 0; i < 10; i++)
        {
            if (gateState[i] == 0)
            {
                gateX[i] = x;
                gateY[i] = y;
                gateDirection[i] = dir;
                gateState[i] = 1;
                return;
            }
        }
    }

    // расстояние до ближайшей стены на пути объекта или -100
    private int findWall(int gi)
    {
        // Scans the 46 px a gate can cover in one step (32 plus 14) for the nearest wall x whose
        // y span holds the gate. It returns how far the gate must move to stop 2 px short.
        // Example: direction 0 at x 100 with a wall at 130 gives 130 - 2 - 100 = 28; direction 1
        // at x 100 with a wall at 70 gives 100 - 72 = 28.
        int leftX, rightX;

        if (gateDirection[gi] == 0)
        {
            leftX = gateX[gi];
            rightX = gateX[gi] + 32 + 14;
        }
        else
        {
            rightX = gateX[gi];
            leftX = gateX[gi] - 32 - 14;
        }

        int bestDist = 10000;
        int bestSeg = -1;

        for (int i = 0; i < wallCount; i++)
        {
            short fx = wallSegments[i * 4];
            short fy1 = wallSegments[i * 4 + 1];
            short fy2 = wallSegments[i * 4 + 2];

            if (leftX <= fx && fx <= rightX && fy1 <= gateY[gi] && fy2 >= gateY[gi])
            {
                int d = fx - gateX[gi];
                if (d < 0)d = -d;

                if (d < bestDist)
                {
                    bestDist = d;
                    bestSeg = i;
                }
            }
        }

        if (bestSeg == -1)return -100;
        if (gateDirection[gi] == 0)
            return wallSegments[bestSeg * 4] - 2 - leftX;
        else
            return rightX - (wallSegments[bestSeg * 4] + 2);
    }

    private void updateGates()
    {
        for (int gi = 0; gi < 10; gi++)
        {
            if (gateState[gi] == 1)
            {
                int rangeStart, rangeEnd;

                // Same 46 px window as findWall, so distances to enemies, walls and the player
                // are measured from one start point and can be compared.
                if (gateDirection[gi] == 0)
                {
                    rangeStart = gateX[gi];
                    rangeEnd = gateX[gi] + 32 + 14;
                }
                else
                {
                    rangeEnd = gateX[gi];
                    rangeStart = gateX[gi] - 32 - 14;
                }

                // ближайший враг на пути
                Assets hit = null;
                int dist = 10000;

                for (int i = 0; i < actorCount; i++)
                {
                    Assets enemy = actors[i];
                    // Enemies are 12 px wide around x, except type 2, which is 10 px wide on the
                    // side it faces.
                    int left = enemy.x - 6;
                    int right = enemy.x + 6;

                    if (enemy.type == 2)
                    {
                        if (enemy.facing == 0)
                        {
                            left = enemy.x;
                            right = enemy.x + 10;
                        }
                        else
                        {
                            left = enemy.x - 10;
                            right = enemy.x;
                        }
                    }

                    // Only enabled actors, or type 2, count, and only when the gate's y lies from
                    // 25 px above the actor's y down to that y.
                    if ((enemy.enabled != 0 || enemy.type == 2) && enemy.y - 25 <= gateY[gi] && enemy.y >= gateY[gi])
                    {
                        if (right >= rangeStart && left <= rangeEnd)
                        {
                            int d;
                            if (gateDirection[gi] == 0)d = (left - rangeStart);
                            else d = (rangeEnd - right);

                            if (d < 0)d = -d;

                            if (d < dist)
                            {
                                dist = d;
                                hit = enemy;
                            }
                        }
                    }
                }

                int wallDist = findWall(gi);
                // A wall closer than the nearest enemy blocks the shot, so that enemy is not hit.
                if (wallDist != -100 && wallDist < dist)
                {
                    hit = null;
                    dist = wallDist;
                }

                // The player is hit when closer than any enemy or wall, unless player.kind is 16,
                // 32 or 33. The player then dies and the gate is freed; the return leaves later
                // slots unadvanced this frame, as do the other returns below.
                if (player.kind != 16 && player.kind != 32 && player.kind != 33)
                {
                    if (player.x + 4 >= rangeStart && player.x - 4 <= rangeEnd)
                    {
                        if (player.hitBottom >= gateY[gi] && player.hitTop <= gateY[gi])
                        {
                            int d;
                            if (gateDirection[gi] == 0)
                                d = player.x - 4 - rangeStart;
                            else
                                d = rangeEnd - (player.x + 4);

                            if (d < 0)d = -d;

                            if (d < dist)
                            {
                                player.die();
                                gateState[gi] = 0;
                                return;
                            }
                        }
                    }
                }

                if (hit != null)
                {
                    // A type 2 enemy facing against the gate's travel, facing 1 for direction 0,
                    // stops the gate 14 px in front of it in impact state 2 instead of taking the
                    // hit.
                    if (hit.type == 2 && hit.facing == (1 - gateDirection[gi]))
                    {
                        gateState[gi] = 2;
                        if (gateDirection[gi] == 0)
                            gateX[gi] = hit.x - 14;
                        else
                            gateX[gi] = hit.x + 14;
                        return;
                    }
                    else
                    {
                        hit.hit();
                        gateState[gi] = 0;
                        return;
                    }
                }
                else if (wallDist != -100)
                {
                    // The gate moves up to the wall and starts its impact sequence.
                    if (gateDirection[gi] == 0)
                        gateX[gi] += wallDist;
                    else
                        gateX[gi] -= wallDist;
                    gateState[gi] = 2;
                    return;
                }
                else
                {
                    // вылет за пределы экрана
                    if (gateDirection[gi] == 0)
                    {
                        // Without a hit, the gate is freed once it is more than 4 px past the view
                        // edge it travels toward; otherwise it advances 32 px this frame.
                        if (gateX[gi] >= cameraX + CAM_MAX_W + 4)
                            gateState[gi] = 0;
                    }
                    else
                    {
                        if (gateX[gi] <= cameraX - 4)
                            gateState[gi] = 0;
                    }

                    if (gateState[gi] == 1)
                    {
                        if (gateDirection[gi] == 0)
                            gateX[gi] += 32;
                        else
                            gateX[gi] -= 32;
                    }
                }
            }
            else
            {
                // Impact states count up one per frame, and reaching 7 frees the slot, so an
                // impact lasts five frames.
                if (gateState[gi] >= 2)
                    gateState[gi]++;

                if (gateState[gi] == 7)
                    gateState[gi] = 0;
            }
        }
    }

    /**
     * Only gates in flight are drawn, at world position minus camera; impact states 2 to 6 draw
     * nothing here.
     */
    private void drawGates()
    {
        for (int gi = 0; gi < 10; gi++)
        {
            int sx = gateX[gi] - cameraX;
            int sy = gateY[gi] - cameraY;

            switch (gateState[gi])
            {
                case 1:
                    GameView.sprites[1].drawFrame(0, sx, sy, 0, false, 24);
                    break;
            }
        }
    }

    // #endregion
}
