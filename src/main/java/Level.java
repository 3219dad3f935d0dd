/*
 * Holds one loaded level: the tile map, collision geometry, trigger boxes, zones, enemies, objects
 * and items read from a level resource, plus the camera and a pool of ten moving slots. loadLevel
 * parses the resource in a fixed order and then calls resetLevel, which puts everything back at
 * its start state and snaps the camera. Each frame, update runs the slots, the trigger boxes, the
 * hero, the camera and the entities that collectVisible found near the view, then checks deadly
 * zones. render then draws tiles and entities back to front into a 128 by 104 area that starts 24
 * pixels down the screen. Much state is shared through static fields of MainCanvas and Player,
 * such as keys, redraw and the checkpoint spawn point.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Level
{

    /**
     * Top-left corner of the view in world pixels. The view is 128 wide and 104 tall, matching the
     * sizes used by updateCamera, collectVisible and drawTiles.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where the camera is heading. updateCamera computes it, and smoothCamera moves cameraX and
     * cameraY toward it a step per call.
     */
    public int targetX;
    public int targetY;
    public Player hero;
    /**
     * Three shorts per entry. In loadLevel, object type 6 compares its y with the first short of
     * the entry that Actor.platformAt returns.
     */
    public short[] triangleData;
    public int triangleCount;
    /**
     * Four shorts per rectangle. findWallDistance reads the first three as an x position, a top
     * and a bottom.
     */
    public short[] rectData;
    public int rectCount;
    public short[] edgeData;
    public int edgeCount;
    /**
     * Zone bounds in pixels, as parallel arrays of length zoneCount. Columns are 16 pixels wide
     * and rows 24 pixels tall.
     */
    public int[] zoneLeft;
    public int[] zoneRight;
    public int[] zoneTop;
    public int[] zoneBottom;
    /**
     * A value of 1 makes update kill the hero whenever his hit box overlaps the zone.
     */
    public byte[] zoneDeadly;
    public int zoneCount;
    public int enemyCount;
    public Npc[] enemies;
    public int objectCount;
    public MapObject[] objects;
    public int itemCount;
    /**
     * Each item's load position, with x packed into the high 16 bits and y into the low 16, so
     * unpackItem can put the item back.
     */
    public int[] itemKeys;
    public MapObject[] items;
    /**
     * Index of the trigger box the hero is inside this frame, or -1. update clears it before
     * handleHit runs.
     */
    public int touchedIndex;
    public short spawnX;
    public short spawnY;
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int visibleEnemyCount;
    public Npc[] visibleEnemies;
    public int visibleObjectCount;
    public MapObject[] visibleObjects;
    public int visibleItemCount;
    public MapObject[] visibleItems;
    /**
     * Has 128 entries, indexed by tile frame, and is filled at the end of loadLevel.
     */
    public byte[] frameLookup;
    public long frameStartTime;
    public long elapsedTime;
    /**
     * Set on a full reset. render shows the left arrow for the first 30 seconds after it.
     */
    public long levelStartTime;
    /**
     * Index of the last trigger whose hint drawHint showed, or -1. While holding is true, drawHint
     * shows this hint again.
     */
    public int savedIndex;
    /**
     * True while a hint is being held on screen. update turns it on and off from the keys, and
     * drawHint reads it.
     */
    public boolean holding;
    public SpriteModel tileRenderer;
    public int mapWidthTiles;
    public int mapHeightTiles;
    public byte[] tileData;
    public int[] tilePalette;
    public int hitCount;
    /**
     * Trigger boxes, as parallel arrays of length hitCount. A full resetLevel keeps only the low
     * three flag bits, so the entered and dismissed marks are forgotten.
     */
    public int[] hitFlags;
    public short[] hitLeft;
    public short[] hitRight;
    public short[] hitTop;
    public short[] hitBottom;
    /**
     * Hint text offset for the trigger, where 255 means no hint. For kind 0 it also becomes
     * Player.checkpointType. hitSpriteBase keeps the loaded value so a full reset can restore it.
     */
    public short[] hitSprite;
    public short[] hitSpriteBase;
    /**
     * Meaning depends on the trigger kind: the scroll offset for kind 1, a camera centre point for
     * kind 2, and a hero destination for kind 4.
     */
    public int[] hitArgX;
    public int[] hitArgY;
    /**
     * Ten slots as parallel arrays. State 0 is free and 1 is moving. States 2 to 6 count up one
     * per frame, and the slot becomes free again when the count reaches 7.
     */
    public int[] slotX;
    public int[] slotY;
    public int[] slotDir;
    public int[] slotState;

    public final void startTimer()
    {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the time since the last startTimer to elapsedTime, so several start/stop pairs add up.
     */
    public final void stopTimer()
    {
        elapsedTime += System.currentTimeMillis() - frameStartTime;
    }

    /**
     * Finds the item by identity, not by equality, and restores its load position from itemKeys.
     * For x 300 and y 40, the key is 300<<16 plus 40; shifting right by 16 and masking gives 300,
     * and masking the low 16 bits gives 40. An object that is not in items is left alone.
     */
    public final void unpackItem(MapObject mapobject)
    {
        for(int i = 0; i < itemCount; i++)
            if(items[i] == mapobject)
            {
                mapobject.x = itemKeys[i] >> 16 & 0xffff;
                mapobject.y = itemKeys[i] & 0xffff;
                return;
            }

    }

    /**
     * Reads resource "l<i>.bin" field by field. Each read advances the same stream, so the reads
     * must stay in the file's order: map size, tiles, palette, triangles, rectangles, spawn point,
     * edges, zones, player, enemies, objects, items and triggers. Everything must be read before
     * resetLevel(true) runs, because resetLevel uses the hero, the enemies, the objects, the items
     * and the trigger arrays.
     */
    public final void loadLevel(int i)
    {
        int j = 0;
        MainCanvas.openResource("l" + i + ".bin");
        mapWidthTiles = MainCanvas.readByte();
        mapHeightTiles = MainCanvas.readByte();
        tileData = new byte[mapWidthTiles * mapHeightTiles];
        MainCanvas.readBytes(tileData);
        // The palette count is masked, so it is read as 0 to 255 and never goes negative.
        int k = MainCanvas.readByte() & 0xff;
        tilePalette = new int[k];
        MainCanvas.readInts(tilePalette, k);
        triangleCount = MainCanvas.readShort();
        triangleData = new short[triangleCount * 3];
        for(int l = 0; l < triangleCount; l++)
        {
            triangleData[l * 3] = MainCanvas.readShort();
            triangleData[l * 3 + 1] = MainCanvas.readShort();
            triangleData[l * 3 + 2] = MainCanvas.readShort();
        }

        rectCount = MainCanvas.readShort();
        rectData = new short[rectCount * 4];
        for(int i1 = 0; i1 < rectCount; i1++)
        {
            rectData[i1 * 4] = MainCanvas.readShort();
            rectData[i1 * 4 + 1] = MainCanvas.readShort();
            rectData[i1 * 4 + 2] = MainCanvas.readShort();
            rectData[i1 * 4 + 3] = MainCanvas.readShort();
        }

        spawnX = MainCanvas.readShort();
        spawnY = MainCanvas.readShort();
        edgeCount = MainCanvas.readShort();
        edgeData = new short[edgeCount * 3];
        for(int j1 = 0; j1 < edgeCount; j1++)
        {
            edgeData[j1 * 3] = MainCanvas.readShort();
            edgeData[j1 * 3 + 1] = MainCanvas.readShort();
            edgeData[j1 * 3 + 2] = MainCanvas.readShort();
        }

        zoneCount = MainCanvas.readShort();
        zoneLeft = new int[zoneCount];
        zoneTop = new int[zoneCount];
        zoneRight = new int[zoneCount];
        zoneBottom = new int[zoneCount];
        zoneDeadly = new byte[zoneCount];
        for(int k1 = 0; k1 < zoneCount; k1++)
        {
            // Zones are snapped to the tile grid. Row 3 gives top 72 and bottom 96; when the
            // deadly byte is 1, top moves to 88.
            zoneTop[k1] = (MainCanvas.readByte() & 0xff) * 24;
            zoneBottom[k1] = zoneTop[k1] + 24;
            zoneLeft[k1] = (MainCanvas.readByte() & 0xff) * 16;
            zoneRight[k1] = (MainCanvas.readByte() & 0xff) * 16;
            zoneDeadly[k1] = MainCanvas.readByte();
            if(zoneDeadly[k1] == 1)
                zoneTop[k1] += 16;
        }

        // The player reads his own placement from the open stream. His start position and
        // direction are copied so that a reset can return him there.
        MainCanvas.player.readPlacement();
        MainCanvas.player.startX = MainCanvas.player.x;
        MainCanvas.player.startY = MainCanvas.player.y;
        MainCanvas.player.defaultDirection = MainCanvas.player.facing;
        hero = MainCanvas.player;
        // Each enemy record is a type byte, a placement, two patrol limits stored relative to x,
        // four unsigned timing bytes, a chase flag and one byte that is skipped. For x 200 and a
        // stored left value of -40, leftLimit becomes 160.
        enemyCount = MainCanvas.readShort();
        enemies = new Npc[enemyCount];
        for(int l1 = 0; l1 < enemyCount; l1++)
        {
            Npc npc = new Npc();
            npc.type = MainCanvas.readByte();
            npc.readPlacement();
            npc.spawnX = npc.x;
            npc.spawnY = npc.y;
            npc.spawnDirection = npc.facing;
            npc.leftLimit = MainCanvas.readShort() + npc.x;
            npc.rightLimit = MainCanvas.readShort() + npc.x;
            npc.idleDelay = MainCanvas.readByte() & 0xff;
            npc.cooldown = MainCanvas.readByte() & 0xff;
            npc.repeatDelay = MainCanvas.readByte() & 0xff;
            npc.maxRespawns = MainCanvas.readByte() & 0xff;
            npc.chaseOnSpawn = MainCanvas.readByte() == 1;
            MainCanvas.readByte();
            enemies[l1] = npc;
        }

        objectCount = MainCanvas.readShort();
        objects = new MapObject[objectCount];
        for(int i2 = 0; i2 < objectCount; i2++)
        {
            MapObject mapobject = new MapObject();
            mapobject.type = MainCanvas.readByte();
            mapobject.x = MainCanvas.readShort();
            mapobject.y = MainCanvas.readShort();
            // One byte per object is skipped. Types 5 and 0 read more bytes after it, so the
            // record length depends on the type.
            MainCanvas.readByte();
            switch(mapobject.type)
            {
            case 6:
                // objects placed too far from the surface below become type 20
                j = Actor.platformAt(mapobject.x, mapobject.y);
                int dist = mapobject.y - MainCanvas.game.triangleData[j * 3];
                if(dist < 0)
                    dist = -dist;
                if(dist >= 5)
                    mapobject.type = 20;
                break;

            case 5:
                // The low part is (x + y) mod 9, which is 0 to 8 for a non-negative sum, and the
                // byte read here is shifted above it. For x 20, y 16 and a byte of 3, param is
                // 3<<8 plus 0, which is 768.
                j = (mapobject.x + mapobject.y) % 9;
                mapobject.param = (MainCanvas.readByte() << 8) + j;
                break;

            case 0:
                mapobject.param = MainCanvas.readShort();
                break;
            }
            objects[i2] = mapobject;
        }

        itemCount = MainCanvas.readShort();
        items = new MapObject[itemCount];
        itemKeys = new int[itemCount];
        for(int i3 = 0; i3 < itemCount; i3++)
        {
            MapObject item = new MapObject();
            item.type = MainCanvas.readByte();
            item.x = MainCanvas.readShort();
            item.y = MainCanvas.readShort();
            MainCanvas.readByte();
            switch(item.type)
            {
            case 1:
                item.param = MainCanvas.readShort();
                break;

            case 8:
                // Two shorts are packed into one int, the first in the high 16 bits.
                item.param = (MainCanvas.readShort() << 16) + MainCanvas.readShort();
                break;

            case 9:
                item.param = MainCanvas.readShort();
                break;
            }
            items[i3] = item;
            itemKeys[i3] = (item.x << 16) + item.y;
        }

        hitCount = MainCanvas.readShort();
        hitLeft = new short[hitCount];
        hitRight = new short[hitCount];
        hitTop = new short[hitCount];
        hitBottom = new short[hitCount];
        hitFlags = new int[hitCount];
        hitSprite = new short[hitCount];
        hitSpriteBase = new short[hitCount];
        hitArgX = new int[hitCount];
        hitArgY = new int[hitCount];
        for(int j3 = 0; j3 < hitCount; j3++)
        {
            hitFlags[j3] = MainCanvas.readByte();
            hitLeft[j3] = MainCanvas.readShort();
            hitRight[j3] = MainCanvas.readShort();
            hitTop[j3] = MainCanvas.readShort();
            hitBottom[j3] = MainCanvas.readShort();
            hitSprite[j3] = MainCanvas.readShort();
            // A copy of the loaded value, which resetLevel uses to restore hitSprite.
            hitSpriteBase[j3] = hitSprite[j3];
            hitArgX[j3] = MainCanvas.readShort();
            hitArgY[j3] = MainCanvas.readShort();
        }

        MainCanvas.closeResource();
        // Runs before tileRenderer and frameLookup are set. resetLevel draws nothing, so it does
        // not depend on them.
        resetLevel(true);
        tileRenderer = MainCanvas.tiles;
        // tiles that are drawn as a transformed copy of another frame
        for(int k3 = 0; k3 < 128; k3++)
            frameLookup[k3] = -1;

        frameLookup[3] = 1;
        frameLookup[15] = 14;
        frameLookup[22] = 21;
        frameLookup[33] = 24;
        frameLookup[32] = 31;
        frameLookup[49] = 38;
        frameLookup[42] = 40;
        frameLookup[54] = 44;
        frameLookup[51] = 46;
        frameLookup[52] = 50;
        frameLookup[59] = 58;
        frameLookup[62] = 61;
        frameLookup[66] = 64;
        frameLookup[69] = 70;
        frameLookup[73] = 72;
        frameLookup[80] = 78;
        frameLookup[86] = 85;
        frameLookup[88] = 87;
        frameLookup[90] = 89;
        frameLookup[100] = 95;
        frameLookup[99] = 97;
        frameLookup[103] = 101;
        frameLookup[106] = 104;
    }

    /**
     * Chooses a camera target from the hero's position. The offset depends on hero.state, his
     * facing and MainCanvas.keys. Then scrollOffset is added and the result is clamped to the map.
     * With facing 0 and x 200 in the default state, targetX is 165, which puts the hero 35 pixels
     * from the left edge; with facing 1 it is 109, which puts him 91 pixels in. With snap set, the
     * camera jumps straight to the target and the visible lists are rebuilt.
     */
    public final void updateCamera(boolean snap)
    {
        if(hero.state == 24 && MainCanvas.keys == 256)
        {
            if(hero.facing == 0)
                targetX = hero.x + 24;
            else
                targetX = hero.x - 160;
        } else
        if(hero.state == 29 || hero.state == 30)
        {
            if(hero.facing == 0)
                targetX = hero.x;
            else
                targetX = hero.x - 128;
        } else
        if(hero.state == 35)
            targetX = hero.grabbedTarget.x - 64;
        else
        if(hero.facing == 0)
            targetX = hero.x - 35;
        else
            targetX = hero.x - 91;
        // Vertical target, by default 76 pixels above the hero. In state 6 it rises a further 2
        // pixels per animation frame.
        if(hero.state == 5 || hero.state == 24 && hero.resumeState == 5)
            targetY = hero.y - 106;
        else
        if(hero.state == 6)
            targetY = hero.y - 106 - hero.frame * 2;
        else
        if(hero.state == 35)
            targetY = hero.grabbedTarget.y - 76;
        else
            targetY = hero.y - 76;
        // Scroll offsets come from kind-1 triggers and are cleared at the start of each update, so
        // they apply only while the hero stays inside that trigger.
        targetX += scrollOffsetX;
        targetY += scrollOffsetY;
        if(targetX < 0)
            targetX = 0;
        if(targetY < 0)
            targetY = 0;
        // The right and bottom clamps run after the zero clamps. A map narrower than 128 pixels,
        // or shorter than 104, therefore ends with a negative target.
        if(targetX + 128 > mapWidthTiles * 16)
            targetX = mapWidthTiles * 16 - 128;
        if(targetY + 104 > mapHeightTiles * 24)
            targetY = mapHeightTiles * 24 - 104;
        if(snap)
        {
            cameraX = targetX;
            cameraY = targetY;
            collectVisible();
        }
    }

    /**
     * Moves the camera one step toward its target. Vertically it moves 7 pixels per call and never
     * passes the target. Horizontally, in state 24 while keys is not 256, it moves 25 pixels
     * without passing the target. Otherwise it moves 7 pixels while more than 14 away, and within
     * that band it blends to a third of the way, for example (100 + 2 × 110) / 3 = 106.
     */
    public final void smoothCamera()
    {
        byte step = 7;
        if(hero.state == 24 && MainCanvas.keys != 256)
        {
            if(cameraX < targetX)
            {
                cameraX += 25;
                if(cameraX > targetX)
                    cameraX = targetX;
            } else
            if(cameraX > targetX)
            {
                cameraX -= 25;
                if(cameraX < targetX)
                    cameraX = targetX;
            }
        } else
        if(cameraX < targetX - 7 * 2)
            cameraX += step;
        else
        if(cameraX > targetX + 7 * 2)
            cameraX -= step;
        else
            cameraX = (cameraX + targetX * 2) / 3;
        if(cameraY < targetY)
        {
            cameraY += step;
            if(cameraY > targetY)
                cameraY = targetY;
        } else
        if(cameraY > targetY)
        {
            cameraY -= step;
            if(cameraY < targetY)
                cameraY = targetY;
        }
    }

    /**
     * With full set, the level timers, checkpoint spawn, hint indexes and trigger flags are
     * cleared as well. A partial reset keeps Player.spawnX, so the hero can return to the last
     * checkpoint. The hero is reset before updateCamera(true), because the camera target is taken
     * from his position.
     */
    public final void resetLevel(boolean full)
    {
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        MainCanvas.keys = 0;
        if(full)
        {
            elapsedTime = 0L;
            // -1 clears any checkpoint spawn set by a kind-0 trigger.
            Player.spawnX = -1;
            touchedIndex = -1;
            savedIndex = -1;
            levelStartTime = System.currentTimeMillis();
        }
        hero.reset(full);
        updateCamera(true);
        for(int i = 0; i < enemyCount; i++)
            enemies[i].respawn();

        for(int j = 0; j < objectCount; j++)
            objects[j].reset(full);

        // keep objects sorted by x so visible ones can be found quickly
        for(int k = 0; k < objectCount - 1; k++)
        {
            for(int l = k + 1; l < objectCount; l++)
                if(objects[k].x >= objects[l].x)
                {
                    MapObject mapobject = objects[k];
                    objects[k] = objects[l];
                    objects[l] = mapobject;
                }

        }

        for(int i1 = 0; i1 < itemCount; i1++)
            items[i1].reset(full);

        // Trigger state is only touched on a full reset. A death reset keeps which hints were
        // entered or dismissed.
        for(int j1 = 0; j1 < hitCount; j1++)
            if(full)
            {
                hitFlags[j1] = hitFlags[j1] & 7;
                hitSprite[j1] = hitSpriteBase[j1];
            }

        // All ten slots are freed.
        for(int k1 = 0; k1 < 10; k1++)
            slotState[k1] = 0;

        MainCanvas.redraw = true;
        MainCanvas.reloadingShown = 0;
        MainCanvas.checkpointShown = 0;
    }

    /**
     * Rebuilds the three visible lists for a window around the view: 64 pixels wider on each side,
     * 26 above, and 26 plus 16 below. For cameraX 100 and cameraY 50, the window is x 36 to 292
     * and y 24 to 196. Objects are scanned from the first one at or past the left edge, up to the
     * first one past the right edge. Items are all checked, with no early stop.
     */
    private void collectVisible()
    {
        int marginX = 64;
        int marginY = 26;
        int left = cameraX - marginX;
        int top = cameraY - marginY;
        int right = cameraX + 128 + marginX;
        int bottom = cameraY + 104 + marginY + 16;
        visibleObjectCount = 0;
        int firstIndex = objectCount;
        for(int i = 0; i < objectCount; i++)
        {
            if(objects[i].x < left)
                continue;
            firstIndex = i;
            break;
        }

        for(int j2 = firstIndex; j2 < objectCount; j2++)
        {
            MapObject mapobject = objects[j2];
            if(mapobject.x > right)
                break;
            // A type 11 object is still taken when its y is up to 50 pixels below the window's
            // bottom edge.
            if(mapobject.type == 11)
            {
                if(mapobject.y >= top && mapobject.y - 50 <= bottom)
                    visibleObjects[visibleObjectCount++] = mapobject;
                continue;
            }
            if(mapobject.y >= top && mapobject.y <= bottom)
                visibleObjects[visibleObjectCount++] = mapobject;
        }

        visibleItemCount = 0;
        for(int l1 = 0; l1 < itemCount; l1++)
        {
            MapObject item = items[l1];
            if(item.x >= left && item.x <= right && item.y >= top && item.y <= bottom)
                visibleItems[visibleItemCount++] = item;
        }

        visibleEnemyCount = 0;
        for(int i2 = 0; i2 < enemyCount; i2++)
        {
            Npc npc = enemies[i2];
            // The tested span runs from the smaller of x and leftLimit to the larger of x and
            // rightLimit. An enemy counts as visible when that span overlaps the window, even if
            // its x is outside it.
            int minX = npc.leftLimit > npc.x ? npc.x : npc.leftLimit;
            int maxX = npc.rightLimit < npc.x ? npc.x : npc.rightLimit;
            if(minX <= right && maxX >= left && npc.y >= top && npc.y <= bottom)
                visibleEnemies[visibleEnemyCount++] = npc;
        }

    }

    /**
     * Runs one frame. The order matters: slots first, then scroll offsets and touchedIndex are
     * cleared so the trigger pass can rebuild them, then hint holding, then a possible freeze,
     * then the hero and the camera, and only after that the entities. Visible objects and enemies
     * are updated, and all items are updated every frame.
     */
    public final void update()
    {
        updateSlots();
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        touchedIndex = -1;
        for(int i = 0; i < hitCount; i++)
            handleHit(i);

        if(!holding)
        {
            // A hold starts only after a hint has been shown once and while the hero is inside no
            // trigger. The key is consumed so that it does nothing else this frame.
            if(savedIndex != -1 && touchedIndex == -1 && MainCanvas.keys == 2048 && MainCanvas.hintsOn)
            {
                MainCanvas.keys = 0;
                holding = true;
            }
        } else
        if(MainCanvas.keys != 0)
        {
            if(MainCanvas.keys == 2048)
                MainCanvas.keys = 0;
            MainCanvas.redraw = true;
            holding = false;
        }
        // Freezes play while the hero is inside a trigger with hints on, and either a hold is
        // active or the trigger has an undismissed hint of a kind other than 0.
        if(touchedIndex != -1 && MainCanvas.hintsOn && (holding || hitSprite[touchedIndex] != 255 && (hitFlags[touchedIndex] & 0x10) == 0 && (hitFlags[touchedIndex] & 7) != 0))
            return;
        hero.update();
        updateCamera(false);
        smoothCamera();
        collectVisible();
        // In state 15 the hero and camera still move, but objects, enemies, items and deadly zones
        // are skipped.
        if(hero.state == 15)
            return;
        for(int j = 0; j < visibleObjectCount; j++)
            visibleObjects[j].update();

        for(int k = 0; k < visibleEnemyCount; k++)
            visibleEnemies[k].update();

        for(int l = 0; l < itemCount; l++)
            items[l].update();

        // Uses the hero's hit box, not his x and y point. The first overlapping deadly zone kills
        // him and ends the frame.
        for(int i = 0; i < zoneCount; i++)
        {
            int left = zoneLeft[i];
            int right = zoneRight[i];
            int top = zoneTop[i];
            int bottom = zoneBottom[i];
            if(MainCanvas.game.zoneDeadly[i] == 1 && hero.hitRight >= left && hero.hitLeft <= right && hero.hitBottom >= top && hero.hitTop <= bottom)
            {
                hero.die();
                return;
            }
        }

    }

    /**
     * Draws inside the clip rows 24 to 127, in this order: base tile layer, type 10 objects, most
     * other objects, items, type 12 objects, enemies, overlays before and after the hero, type 7
     * objects, more overlays, slots, then tile layer 2 on top of all of them. After that, icons
     * are drawn over kind 3 and kind 4 triggers.
     */
    public final void render()
    {
        MainCanvas.graphics.setClip(0, 24, 128, 104);
        drawTiles(cameraX, cameraX + 128, cameraY, cameraY + 104, 0);
        for(int i = 0; i < visibleObjectCount; i++)
            if(visibleObjects[i].type == 10)
                visibleObjects[i].draw();

        for(int j = 0; j < visibleObjectCount; j++)
            if(visibleObjects[j].type != 10 && visibleObjects[j].type != 7 && visibleObjects[j].type != 12)
                visibleObjects[j].draw();

        for(int k = 0; k < visibleItemCount; k++)
            visibleItems[k].draw();

        for(int l = 0; l < visibleObjectCount; l++)
            if(visibleObjects[l].type == 12)
                visibleObjects[l].draw();

        for(int i1 = 0; i1 < visibleEnemyCount; i1++)
            visibleEnemies[i1].draw();

        drawOverlays(2, -1);
        drawOverlays(4, -1);
        hero.draw();
        drawOverlays(12, -1);
        drawOverlays(6, -1);
        drawOverlays(9, 19);
        for(int j1 = 0; j1 < visibleObjectCount; j1++)
            if(visibleObjects[j1].type == 7)
                visibleObjects[j1].draw();

        drawOverlays(18, -1);
        drawOverlays(1, 14);
        drawSlots();
        drawTiles(cameraX, cameraX + 128, cameraY, cameraY + 104, 2);
        for(int k1 = 0; k1 < hitCount; k1++)
        {
            int flags = hitFlags[k1];
            if(flags == 4 || flags == 3)
            {
                // Centres the icon over the trigger, 15 pixels above its top edge. With left 100
                // and right 116, iconX is (216 >> 1) - 4 = 104.
                int iconX = (hitLeft[k1] + hitRight[k1] >> 1) - 4;
                MapObject.drawIcon(iconX, hitTop[k1] - 15, 0);
            }
        }

        // The clip is widened to the full 128 by 128 screen so the hint box and the bars can draw
        // over the top strip.
        MainCanvas.graphics.setClip(0, 0, 128, 128);
        // Hints are drawn when hints are on, and always while the hero is in a kind-2 trigger.
        if(MainCanvas.hintsOn || touchedIndex != -1 && (hitFlags[touchedIndex] & 7) == 2)
            drawHint();
        // In state 24 the top 24 rows and the bottom 16 rows are blacked out. Frame 49 of sprite
        // set 1 is then drawn eight times along those bars with clipping turned off.
        if(hero.state == 24)
        {
            Graphics graphics = MainCanvas.graphics;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 24);
            graphics.fillRect(0, 112, 128, 16);
            SpriteModel sprite = MainCanvas.sprites[1];
            SpriteModel.clipDisabled = true;
            sprite.draw(49, 0, 24, 0);
            sprite.draw(49, 65, 20, 1);
            sprite.draw(49, 65, 20, 0);
            sprite.draw(49, 128, 24, 1);
            sprite.draw(49, 0, 98, 2);
            sprite.draw(49, 65, 102, 3);
            sprite.draw(49, 65, 102, 2);
            sprite.draw(49, 128, 98, 3);
            SpriteModel.clipDisabled = false;
        }
        if(System.currentTimeMillis() - levelStartTime <= 30000L)
            MainCanvas.drawLeftArrow();
        // The checkpoint icon shows from 7 to 29 frames after checkpointTime.
        if(MainCanvas.frameCounter - hero.checkpointTime < 30 && MainCanvas.frameCounter - hero.checkpointTime > 6)
        {
            // Only checkpoint types 0, 3, 4 and 5 show an icon, using the icon index equal to the
            // type, at a fixed offset from the camera.
            if(Player.checkpointType == 0)
                MapObject.drawIcon(cameraX + 60, cameraY + 40, 0);
            if(Player.checkpointType == 3)
                MapObject.drawIcon(cameraX + 60, cameraY + 40, 3);
            if(Player.checkpointType == 4)
                MapObject.drawIcon(cameraX + 60, cameraY + 40, 4);
            if(Player.checkpointType == 5)
                MapObject.drawIcon(cameraX + 60, cameraY + 40, 5);
        }
    }

    /**
     * Calls drawOverlay on visible objects and items whose type equals either argument. render
     * passes -1 as the second type when it wants only one.
     */
    private void drawOverlays(int i, int j)
    {
        for(int k = 0; k < visibleObjectCount; k++)
            if(visibleObjects[k].type == i || visibleObjects[k].type == j)
                visibleObjects[k].drawOverlay();

        for(int l = 0; l < visibleItemCount; l++)
            if(visibleItems[l].type == i || visibleItems[l].type == j)
                visibleItems[l].drawOverlay();

    }

    /**
     * Takes the lowest-numbered free slot and sets it moving. When all ten slots are busy, the
     * request is dropped.
     */
    public final void spawnSlot(int x, int y, int dir)
    {
        for(int l = 0; l < 10; l++)
            if(slotState[l] == 0)
            {
                slotX[l] = x;
                slotY[l] = y;
                slotDir[l] = dir;
                slotState[l] = 1;
                return;
            }

    }

    /**
     * Converts a world rectangle into tile columns of 16 pixels and rows of 24 pixels. The right
     * and bottom edges use minus 1 so that an exact tile edge does not pull in an extra column or
     * row. For left 100 and right 228, columns 6 to 14 are drawn, starting at screen x -4. Layer 0
     * draws the base frame plus an overlay; any other layer draws the frame in bits 16 to 23.
     */
    private void drawTiles(int left, int right, int top, int bottom, int layer)
    {
        int firstCol = left / 16;
        int lastCol = (right - 1) / 16;
        int firstRow = top / 24;
        int lastRow = (bottom - 1) / 24;
        // The extra 24 places world row 0 below the 24-pixel strip that render leaves at the top
        // of the screen.
        int drawY = firstRow * 24 - top + 24;
        int rowStart = firstRow * mapWidthTiles;
        for(int row = firstRow; row <= lastRow; row++)
        {
            int drawX = (firstCol << 4) - left;
            int cell = rowStart + firstCol;
            for(int col = firstCol; col <= lastCol; col++)
            {
                // palette entry: bits 0-7 base frame, 8-15 overlay frame, 16-23 foreground frame
                int entry = tilePalette[tileData[cell] & 0xff];
                int overlay = 0;
                int base;
                if(layer == 0)
                {
                    base = entry & 0xff;
                    overlay = entry >> 8 & 0xff;
                } else
                {
                    base = entry >> 16 & 0xff;
                }
                // A frame of 255 means empty. In layer 0, an empty base also skips that cell's
                // overlay.
                if(base != 255)
                    if(layer == 0)
                    {
                        byte mirrored;
                        // -1 in frameLookup means the frame is drawn as is. Any other value names
                        // the source frame, which is drawn flipped horizontally.
                        if((mirrored = frameLookup[base]) == -1)
                            tileRenderer.drawFrame(base, drawX, drawY, 0);
                        else
                            tileRenderer.drawFrame(mirrored, drawX, drawY, DirectGraphics.FLIP_HORIZONTAL);
                        if(overlay != 255)
                        {
                            byte mirroredOverlay;
                            if((mirroredOverlay = frameLookup[overlay]) == -1)
                                tileRenderer.drawFrame(overlay, drawX + tileRenderer.offsetsX[overlay], drawY + tileRenderer.offsetsY[overlay], 0);
                            else
                                tileRenderer.drawFrame(mirroredOverlay, drawX, drawY + tileRenderer.offsetsY[mirroredOverlay], DirectGraphics.FLIP_HORIZONTAL);
                        }
                    } else
                    {
                        byte mirrored;
                        if((mirrored = frameLookup[base]) == -1)
                            tileRenderer.drawFrame(base, drawX + tileRenderer.offsetsX[base], drawY + tileRenderer.offsetsY[base], 0);
                        else
                            tileRenderer.drawFrame(mirrored, drawX, drawY + tileRenderer.offsetsY[mirrored], DirectGraphics.FLIP_HORIZONTAL);
                    }
                drawX += 16;
                cell++;
            }

            rowStart += mapWidthTiles;
            drawY += 24;
        }

    }

    /**
     * Tests the hero's x and y point against one trigger box, with inclusive bounds, and applies
     * its kind. Kinds 0 and 1 act every frame the hero is inside. The other kinds act only until
     * dismissed. Kinds other than 3 and 4 are ignored in hero states 12 and 14. A second block
     * dismisses the trigger's hint once a key is pressed.
     */
    private void handleHit(int i)
    {
        // flags: bits 0-2 kind, 8 entered, 0x10 dismissed
        int flags = hitFlags[i];
        short left = hitLeft[i];
        short right = hitRight[i];
        short top = hitTop[i];
        short bottom = hitBottom[i];

        int kind;
        if((kind = flags & 0x7) != 4 && kind != 3 && (hero.state == 14 || hero.state == 12))
            return;
        if(hero.x <= right && hero.x >= left && hero.y <= bottom && hero.y >= top && (kind == 1 || kind == 0 || (hitFlags[i] & 0x10) == 0))
        {
            touchedIndex = i;
            hitFlags[i] |= 8;
            // Uses flags as read before bit 8 was set just above, so this runs only on entry. It
            // clears keys and starts the 400 ms window that the dismissal check below waits for.
            if((flags & 8) == 0 && hitSprite[i] != 255 && (MainCanvas.hintsOn || (flags & 7) == 2) && (flags & 7) != 0)
            {
                MainCanvas.keyLockStart = System.currentTimeMillis();
                MainCanvas.keys = 0;
            }
            switch(flags &= 7)
            {
            case 0:
                if((hitFlags[i] & 0x10) == 0)
                    hero.checkpointTime = MainCanvas.frameCounter;
                // Sets the respawn point at the bottom centre of the box. For left 100, right 140
                // and bottom 200, the spawn is at 120, 199. checkpointTime is only refreshed while
                // the trigger is undismissed, which starts the icon timing in render.
                Player.spawnX = (left + right) / 2;
                Player.spawnY = bottom - 1;
                Player.checkpointType = hitSprite[i];
                break;

            case 1:
                scrollOffsetX = hitArgX[i];
                scrollOffsetY = hitArgY[i];
                break;

            case 2:
                // Subtracting 64 and 52, half of 128 and 104, centres the view on the given point.
                cameraX = hitArgX[i] - 64;
                cameraY = hitArgY[i] - 52;
                smoothCamera();
                collectVisible();
                break;

            case 3:
                // Returns at once, so this trigger never reaches the dismissal code below.
                MainCanvas.finishLevel();
                return;

            case 4:
                // Moves the hero to the stored point and snaps the camera, except on level 0.
                // Either way the method returns without the dismissal step.
                if(MainCanvas.levelIndex > 0)
                {
                    hero.x = hitArgX[i];
                    hero.y = hitArgY[i];
                    updateCamera(true);
                }
                return;
            }
        }
        // touchedIndex equals i only if the hero was found inside this trigger this frame, because
        // update clears it first. A kind-2 trigger also consumes the key and snaps the camera back
        // to the hero. Clearing touchedIndex afterwards lets update's freeze check pass.
        if(touchedIndex == i && System.currentTimeMillis() - MainCanvas.keyLockStart >= 400L && MainCanvas.keys != 0)
        {
            if((hitFlags[i] & 0x10) == 0)
            {
                if((flags & 7) == 2)
                {
                    MainCanvas.keys = 0;
                    updateCamera(true);
                }
                hitFlags[i] |= 16;
                MainCanvas.redraw = true;
            }
            touchedIndex = -1;
        }
    }

    /**
     * Picks which hint to show. While holding it uses savedIndex. Otherwise it uses the current
     * trigger, but only if that trigger has a hint, is undismissed and is not kind 0. The chosen
     * index is stored so that a later hold can show it again. The text id is hitSprite plus 15, or
     * plus 4 on level 0. For hitSprite 2 on level 1 that gives 17. The black box is 12 pixels per
     * wrapped line plus 4, so three lines give a box 40 pixels tall.
     */
    private void drawHint()
    {
        int i = touchedIndex;
        if(holding)
        {
            i = savedIndex;
        } else
        {
            if(i == -1)
                return;
            if(hitSprite[i] == 255 || (hitFlags[i] & 0x10) != 0 || (hitFlags[touchedIndex] & 7) == 0)
                return;
        }
        savedIndex = i;
        MainCanvas.checkpointShown = 0;
        if(i == -1)
            return;
        int j = MainCanvas.levelIndex != 0 ? 15 : 4;
        int k = j + hitSprite[i];
        MainCanvas.splitLines(k);
        int l = 12 * MainCanvas.lineCount;
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, l + 4);
        MainCanvas.drawText(k, 0, l, 4);
    }

    /**
     * Looks 46 pixels ahead of the slot in its direction for the nearest rectangle whose x lies in
     * that range and whose top-to-bottom span contains the slot's y. Returns -100 when none is
     * found. Otherwise it returns the distance to a point 2 pixels short of that x. Facing 0 from
     * x 100 with a wall at 130, the result is 128 - 100 = 28. Facing 1 from x 100 with a wall at
     * 80, the result is 100 - 82 = 18.
     */
    private int findWallDistance(int i)
    {
        int rangeLeft;
        int rangeRight;
        if(slotDir[i] == 0)
        {
            rangeLeft = slotX[i];
            rangeRight = slotX[i] + 46;
        } else
        {
            rangeRight = slotX[i];
            rangeLeft = slotX[i] - 46;
        }
        int bestDistance = 10000;
        int bestIndex = -1;
        for(int j = 0; j < rectCount; j++)
        {
            short rectX = rectData[j * 4];
            short rectTop = rectData[j * 4 + 1];
            short rectBottom = rectData[j * 4 + 2];
            if(rangeLeft <= rectX && rectX <= rangeRight && rectTop <= slotY[i] && rectBottom >= slotY[i])
            {
                int distance;
                if((distance = rectX - slotX[i]) < 0)
                    distance = -distance;
                if(distance < bestDistance)
                {
                    bestDistance = distance;
                    bestIndex = j;
                }
            }
        }

        if(bestIndex == -1)
            return -100;
        if(slotDir[i] == 0)
            return (rectData[bestIndex * 4] - 2) - rangeLeft;
        else
            return rangeRight - (rectData[bestIndex * 4] + 2);
    }

    /**
     * For each moving slot, checks the 46 pixels ahead of it, which is one 32-pixel step plus 14.
     * The nearest of an enemy, a wall or the hero wins. When a slot hits something, the method
     * returns at once, so later slots are not processed this frame. A free slot stays at 0. States
     * 2 to 6 count up each frame and become free on reaching 7, which gives five frames of stop
     * animation.
     */
    private void updateSlots()
    {
        for(int i = 0; i < 10; i++)
            if(slotState[i] == 1)
            {
                int rangeLeft;
                int rangeRight;
                if(slotDir[i] == 0)
                {
                    rangeLeft = slotX[i];
                    rangeRight = slotX[i] + 32 + 14;
                } else
                {
                    rangeRight = slotX[i];
                    rangeLeft = slotX[i] - 32 - 14;
                }
                Npc nearest = null;
                int bestDistance = 10000;
                for(int i1 = 0; i1 < enemyCount; i1++)
                {
                    Npc candidate = enemies[i1];
                    int enemyLeft = candidate.x - 6;
                    int enemyRight = candidate.x + 6;
                    // A type 2 enemy's box is 10 pixels on its facing side instead of 6 pixels
                    // either side. Type 2 enemies also count even when alive is 0.
                    if(candidate.type == 2)
                        if(candidate.facing == 0)
                        {
                            enemyLeft = candidate.x;
                            enemyRight = candidate.x + 10;
                        } else
                        {
                            enemyLeft = candidate.x - 10;
                            enemyRight = candidate.x;
                        }
                    if((candidate.alive != 0 || candidate.type == 2) && candidate.y - 25 <= slotY[i] && candidate.y >= slotY[i] && enemyRight >= rangeLeft && enemyLeft <= rangeRight)
                    {
                        int distance = enemyLeft - rangeLeft;
                        if(slotDir[i] != 0)
                            distance = rangeRight - enemyRight;
                        if(distance < 0)
                            distance = -distance;
                        if(distance < bestDistance)
                        {
                            nearest = candidate;
                            bestDistance = distance;
                        }
                    }
                }

                int wallDistance;
                // A wall counts only when it is strictly closer than the best enemy. The enemy is
                // then dropped, and the wall distance becomes the bar the hero must beat.
                if((wallDistance = findWallDistance(i)) != -100 && wallDistance < bestDistance)
                {
                    nearest = null;
                    bestDistance = wallDistance;
                }
                // The hero is skipped in states 16, 32 and 33. Otherwise his box is 4 pixels
                // either side of x, and his vertical hit box must cover the slot's y.
                if(hero.state != 16 && hero.state != 32 && hero.state != 33 && hero.x + 4 >= rangeLeft && hero.x - 4 <= rangeRight && hero.hitBottom >= slotY[i] && hero.hitTop <= slotY[i])
                {
                    int heroDistance = slotDir[i] != 0 ? rangeRight - (hero.x + 4) : (hero.x - 4) - rangeLeft;
                    if(heroDistance < 0)
                        heroDistance = -heroDistance;
                    if(heroDistance < bestDistance)
                    {
                        hero.die();
                        slotState[i] = 0;
                        return;
                    }
                }
                if(nearest != null)
                {
                    Npc target = nearest;
                    // A type 2 enemy facing toward the slot stops it 14 pixels in front of him and
                    // is not attacked. Any other enemy is attacked, and the slot is freed.
                    if(nearest.type == 2 && target.facing == 1 - slotDir[i])
                    {
                        slotState[i] = 2;
                        if(slotDir[i] == 0)
                            slotX[i] = target.x - 14;
                        else
                            slotX[i] = target.x + 14;
                    } else
                    {
                        target.attack();
                        slotState[i] = 0;
                    }
                    return;
                } else
                if(wallDistance != -100)
                {
                    // Moves the slot up to just short of the wall, then starts the stop count.
                    if(slotDir[i] == 0)
                        slotX[i] += wallDistance;
                    else
                        slotX[i] -= wallDistance;
                    slotState[i] = 2;
                    return;
                } else
                {
label0:
                    {
                        // With nothing hit, the slot is freed once it is more than 4 pixels past
                        // the view edge it is heading toward. Otherwise it advances 32 pixels.
                        if(slotDir[i] == 0)
                        {
                            if(slotX[i] < cameraX + 128 + 4)
                                break label0;
                        } else
                        if(slotX[i] > cameraX - 4)
                            break label0;
                        slotState[i] = 0;
                    }
                    if(slotState[i] == 1)
                        if(slotDir[i] == 0)
                            slotX[i] += 32;
                        else
                            slotX[i] -= 32;
                }
            } else
            {
                if(slotState[i] >= 2)
                    slotState[i]++;
                if(slotState[i] == 7)
                    slotState[i] = 0;
            }

    }

    /**
     * Converts slot positions to view-relative coordinates. State 1 draws frame 0. States 2 to 6
     * draw frames 1 to 5, moved 7 pixels back against the slot's direction; for example, state 4
     * draws frame 3.
     */
    private void drawSlots()
    {
        for(int i = 0; i < 10; i++)
        {
            int j = slotX[i] - cameraX;
            int k = slotY[i] - cameraY;
            switch(slotState[i])
            {
            default:
                break;

            case 1:
                MainCanvas.sprites[1].draw(0, j, k, slotDir[i]);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if(slotDir[i] == 0)
                    j -= 7;
                else
                    j += 7;
                int l = 1 + slotState[i] - 2;
                MainCanvas.sprites[1].draw(l, j, k, slotDir[i]);
                break;
            }
        }

    }

    /**
     * Allocates the fixed-size buffers: 50 entries for each visible list, 128 for frameLookup and
     * 10 slots. savedIndex starts at -1 so that no hint can be held before one has been shown. All
     * level data arrays are built later by loadLevel.
     */
    public Level()
    {
        visibleEnemies = new Npc[50];
        visibleObjects = new MapObject[50];
        visibleItems = new MapObject[50];
        frameLookup = new byte[128];
        savedIndex = -1;
        slotX = new int[10];
        slotY = new int[10];
        slotDir = new int[10];
        slotState = new int[10];
    }
}
