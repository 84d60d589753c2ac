import javax.microedition.lcdui.Graphics;

/**
 * The game's state: the progress the menus save (difficulty, upgrades, tokens, ratings, high
 * scores, tips) and the level being played, its end and its messages.
 *
 * STAND-IN: the game's own play, art and level layouts are not in this code. The play here is the
 * smallest that runs on the level data in /res: the player walks the map with the arrow keys,
 * picks up coins, destroys an enemy by walking into it, loses a life when one (flying over the
 * walls) reaches the player and passes the level at the exit; the time limit or the last life lost fails it.
 */
public final class Game {

    // progress
    public static byte difficulty;
    public static byte attackLevel;
    public static byte defenseLevel;
    public static byte[] attackLevels = new byte[3];
    public static byte[] defenseLevels = new byte[3];
    public static byte tokens;
    public static byte[] levelRatings = new byte[16];
    public static short[] highScores = new short[15];
    public static boolean[] tipFlags = new boolean[5];

    // play: mode 0 out of play, 1 in play, 5 a restart
    public static int mode;
    public static boolean loading;
    public static boolean levelReady;
    public static boolean restarting;
    public static boolean levelActive;
    public static boolean levelFinished;
    public static int stepMode;
    public static boolean cameraFollow;
    public static boolean bonusLevel;
    public static boolean wideLevel;
    public static int timeLimit;
    /**
     * Maps hold up to 32 by 32 cells; a cell is y * 32 + x.
     */
    public static byte[] tileMap = new byte[32 * 32];
    public static byte[] objectMap = new byte[32 * 32];

    // the end of a level
    public static boolean failed;
    public static int result;
    public static int lastEvent = -1;
    // counts behind the score, as the details screen lists them with their weights
    public static int[] scoreCounts = new int[13];
    /**
     * Weights by count: 0 enemies destroyed 50, 1 tens of seconds left 1, 2 coins 1, 3 lives left
     * 5, 4 hits -10, 5 level number 1, 10 hints -5, 12 difficulty 5. For example, 2 enemies, 45 s
     * left, 6 coins, 2 lives, 1 hit, level 3, no hint and difficulty 1 give 100 + 4 + 6 + 10 - 10
     * + 3 + 5 = 118.
     */
    private static final int[] SCORE_WEIGHTS = {50, 1, 1, 5, -10, 1, 0, 0, 0, 0, -5, 0, 5};

    // messages
    public static int hintState;
    public static boolean hintActive;
    public static int hintTimer;
    public static int stageId;

    private static final int TEXT_TIPS = 104;
    private static final int TEXT_HINT_QUESTION = 109;
    private static final int TEXT_HINT = 110;
    private static final int TEXT_STATUS = 111;

    private static int mapWidth;
    private static int mapHeight;
    private static int playerX;
    private static int playerY;
    private static int[] enemyX = new int[8];
    private static int[] enemyY = new int[8];
    // the cell, y * 32 + x, where each enemy starts
    private static int[] enemyStart = new int[8];
    private static int enemyCount;
    private static int enemyStep;
    private static int enemyTimer;
    private static int lives;
    private static int coinsTaken;
    private static int bumps;
    private static int elapsed;
    private static int endTask;
    /**
     * Slots 0 to 12 hold the score counts, 13 the lives, 14 the elapsed time and 15 the coins
     * taken.
     */
    private static int[] kept = new int[16];
    private static byte[] keptObjects = new byte[32 * 32];

    /**
     * Reads the level's map: its first line is the level's event (the text of a story message
     * shown at its exit, 0 for none), then one row a line: # wall, c coin, x exit, P the start.
     */
    public static void setupLevel(int level) {
        loadLevel((byte[]) Engine.getResource(MenuController.levelIds[level]), tileMap, objectMap);
    }

    public static void loadLevel(byte[] data, byte[] tiles, byte[] objects) {
        // the cells this level does not cover hold nothing
        for (int cell = 0; cell < tiles.length; cell++) {
            tiles[cell] = 0;
            objects[cell] = 0;
        }
        int i = 0;
        stageId = 0;
        // Read as digits up to '\n' with no other check, so the first line must hold digits only
        // and end in '\n'.
        while (data[i] != '\n') {
            stageId = stageId * 10 + data[i++] - '0';
        }
        mapWidth = 0;
        mapHeight = 0;
        int x = 0;
        for (i++; i < data.length; i++) {
            // A row counts in mapHeight only at its '\n', so the last row needs one too. '\r' is
            // skipped, so "\r\n" files read the same.
            if (data[i] == '\n') {
                mapHeight++;
                x = 0;
            } else if (data[i] != '\r') {
                // A row longer than 32 characters runs into the next row's cells.
                int cell = mapHeight * 32 + x;
                tiles[cell] = (byte) (data[i] == '#' ? 1 : 0);
                // '#' and '.' leave 0; any other character, such as 'c', 'x' or 'P', is kept as it
                // is. A reload puts the player back at 'P'.
                objects[cell] = data[i] == '#' || data[i] == '.' ? 0 : data[i];
                if (data[i] == 'P') {
                    playerX = x;
                    playerY = mapHeight;
                }
                mapWidth = Math.max(mapWidth, ++x);
            }
        }
    }

    /**
     * Reads where the level's enemies start, "x y" a line, and from resource 31 how fast they move
     * and how many lives the player has at each difficulty.
     */
    public static void setupEnemies(int level) {
        int[] numbers = readNumbers((byte[]) Engine.getResource(MenuController.levelIds[level] + 1));
        // At most 8 pairs, the size of the enemy arrays; a lone last number is ignored.
        enemyCount = numbers.length / 2;
        for (int i = 0; i < enemyCount; i++) {
            enemyX[i] = numbers[2 * i];
            enemyY[i] = numbers[2 * i + 1];
            enemyStart[i] = enemyY[i] * 32 + enemyX[i];
        }
        numbers = readNumbers((byte[]) Engine.getResource(31));
        // Resource 31 holds one pair per difficulty: the ms between enemy moves, then the lives. A
        // defense level of 7 adds 2 lives.
        enemyStep = numbers[2 * difficulty];
        lives = numbers[2 * difficulty + 1] + defenseLevel / 3;
    }

    private static int[] readNumbers(byte[] data) {
        // There is always enough room, since n numbers need at least 2n - 1 bytes. A '-' is
        // skipped, so "-3" reads as 3.
        int[] numbers = new int[data.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] >= '0' && data[i] <= '9') {
                int n = 0;
                while (i < data.length && data[i] >= '0' && data[i] <= '9') {
                    n = n * 10 + data[i++] - '0';
                }
                numbers[count++] = n;
            }
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    public static void start() {
        // Resets only this attempt's counts; the map, the player, the lives and the enemies come
        // from loadLevel and setupEnemies.
        for (int i = 0; i < scoreCounts.length; i++) {
            scoreCounts[i] = 0;
        }
        coinsTaken = 0;
        elapsed = 0;
        bumps = 0;
        enemyTimer = 0;
        result = 0;
        failed = false;
        stepMode = 0;
        hintState = 0;
        levelFinished = false;
        levelActive = true;
        mode = 1;
        showTip(0);
    }

    public static void resume() {
        enemyTimer = 0;
        levelActive = true;
    }

    /**
     * Lets go of the level being played: it needs setupLevel, or a restart, to go on.
     */
    public static void release() {
        levelReady = false;
        levelActive = false;
    }

    /**
     * After a restart the level is read anew; this puts back what the player had made of it.
     */
    public static void restore() {
        for (int i = 0; i < scoreCounts.length; i++) {
            scoreCounts[i] = kept[i];
        }
        lives = kept[13];
        elapsed = kept[14];
        coinsTaken = kept[15];
        // the coins taken stay taken
        System.arraycopy(keptObjects, 0, objectMap, 0, objectMap.length);
        // the enemies left set off again from where the level places them
        for (int i = 0; i < enemyCount; i++) {
            enemyX[i] = enemyStart[i] % 32;
            enemyY[i] = enemyStart[i] / 32;
        }
    }

    private static int restart() {
        for (int i = 0; i < scoreCounts.length; i++) {
            kept[i] = scoreCounts[i];
        }
        kept[13] = lives;
        kept[14] = elapsed;
        kept[15] = coinsTaken;
        System.arraycopy(objectMap, 0, keptObjects, 0, objectMap.length);
        mode = 5;
        loading = true;
        restarting = true;
        levelReady = false;
        // The task that begins the restart; update then waits in mode 5.
        return 9;
    }

    public static int update() {
        if (mode == 5) {
            // task 9 reads the level anew, then task 10 reloads and restores it
            return restarting && levelReady ? 10 : 0;
        }
        if (stepMode != 0) {
            // the task that the end of the level hands on, once
            int task = endTask;
            // Handed on once. With result 3 it stays 0, and changeState starts task 7 instead.
            endTask = 0;
            return task;
        }
        if (mode != 1) {
            return 0;
        }
        // State 3 always becomes 4 here, so the question comes once a level; the hint itself is
        // only given while hintActive is set.
        if (hintState == 3) {
            if (hintActive) {
                scoreCounts[10]++;
                // Needs an 'x' on the map. The hint counts the steps along rows and columns: exit
                // cell 70 is (6, 2), which is 8 steps from (1, 5).
                int exit = indexOfExit();
                MenuController.queueMessage(Engine.formatText(TEXT_HINT, new String[] {
                    Integer.toString(Math.abs(exit % 32 - playerX) + Math.abs(exit / 32 - playerY))
                }), -1);
            }
            hintState = 4;
        }
        elapsed += Engine.frameDelta;
        // showTip shows each tip once, so this acts once even though it is checked every frame.
        if (elapsed > timeLimit / 2) {
            showTip(4);
        }
        if (elapsed > timeLimit) {
            endLevel(false);
            return 0;
        }
        enemyTimer += Engine.frameDelta;
        if (enemyTimer < enemyStep) {
            return 0;
        }
        // Time beyond enemyStep is dropped, so enemies move at most once a frame.
        enemyTimer = 0;
        for (int i = 0; i < enemyCount; i++) {
            // Each enemy steps one cell, across first, then up or down.
            int dx = playerX > enemyX[i] ? 1 : playerX < enemyX[i] ? -1 : 0;
            int dy = playerY > enemyY[i] ? 1 : playerY < enemyY[i] ? -1 : 0;
            // enemies fly over the walls
            if (dx != 0) {
                enemyX[i] += dx;
            } else {
                enemyY[i] += dy;
            }
            if (enemyX[i] == playerX && enemyY[i] == playerY) {
                scoreCounts[4]++;
                showTip(3);
                if (--lives <= 0) {
                    endLevel(false);
                    return 0;
                }
                // Every life lost restarts the level through task 9; losing the last one ends it.
                return restart();
            }
        }
        return 0;
    }

    public static void keyPressed(int key) {
        if (mode != 1 || stepMode != 0) {
            return;
        }
        int x = playerX;
        int y = playerY;
        switch (key) {
            case 1:
            case 12:
                y--;
                break;
            case 2:
            case 18:
                y++;
                break;
            case 3:
            case 14:
                x--;
                break;
            case 4:
            case 16:
                x++;
                break;
            default:
                return;
        }
        // The map's edges count as walls.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || tileMap[y * 32 + x] != 0) {
            // a player who keeps walking into walls is offered a hint, once a level
            if (++bumps >= 3 && hintState == 0 && MenuController.selectedLevel > 0 && !MenuController.hasPending) {
                hintState = 2;
                MenuController.queueMessage(Engine.getText(TEXT_HINT_QUESTION), -1);
            }
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyX[i] == x && enemyY[i] == y) {
                scoreCounts[0]++;
                // The last enemy fills the freed slot, and the player stays put on this move.
                enemyX[i] = enemyX[--enemyCount];
                enemyY[i] = enemyY[enemyCount];
                enemyStart[i] = enemyStart[enemyCount];
                showTip(2);
                return;
            }
        }
        playerX = x;
        playerY = y;
        int cell = y * 32 + x;
        if (objectMap[cell] == 'c') {
            objectMap[cell] = 0;
            coinsTaken++;
            scoreCounts[2]++;
            showTip(1);
        } else if (objectMap[cell] == 'x') {
            endLevel(true);
        }
    }

    private static int indexOfExit() {
        int i = 0;
        // Runs past the map and throws when the level has no exit.
        while (objectMap[i] != 'x') {
            i++;
        }
        return i;
    }

    private static void showTip(int tip) {
        // At most 3 messages wait at once; a tip skipped for that reason stays for later.
        if (tipFlags[tip] && MenuController.pendingCount < 3) {
            tipFlags[tip] = false;
            MenuController.queueMessage(Engine.getText(TEXT_TIPS + tip), -1);
        }
    }

    /**
     * Counts the score and the coins, and on a pass the tokens, the rating and the high score.
     * A level with an event shows its message first (result 3); a bonus level goes on without the
     * results screen (result 2). Else update hands on task 7 to end it.
     */
    private static void endLevel(boolean passed) {
        failed = !passed;
        stepMode = 1;
        levelActive = false;
        levelFinished = passed;
        int level = MenuController.selectedLevel;
        scoreCounts[3] = passed ? lives : 0;
        // elapsed is in ms, so this counts whole tens of seconds left: 45300 ms left gives 4.
        scoreCounts[1] = passed ? (timeLimit - elapsed) / 10000 : 0;
        scoreCounts[5] = passed ? level : 0;
        scoreCounts[12] = passed ? difficulty : 0;
        int score = 0;
        for (int i = 0; i < scoreCounts.length; i++) {
            score += scoreCounts[i] * SCORE_WEIGHTS[i];
        }
        // Clamped at 0, since hits and hints can make the sum negative.
        MenuController.score = (short) Math.max(0, score);
        MenuController.coins = (byte) coinsTaken;
        if (passed) {
            // 12 coins give 2 + 2 = 4 tokens.
            tokens += 2 + coinsTaken / 5;
            // Ranges 1 to 3: one for passing, one for no hits, one for no hints. The best rating
            // is kept.
            int rating = 1 + (scoreCounts[4] == 0 ? 1 : 0) + (scoreCounts[10] == 0 ? 1 : 0);
            levelRatings[level] = (byte) Math.max(levelRatings[level], rating);
            // Level 0 has no high score; levels 1 to 15 use slots 0 to 14.
            if (level > 0) {
                // kept in one byte when saved
                highScores[level - 1] = (short) Math.max(highScores[level - 1], Math.min(255, MenuController.score));
            }
            if (stageId != 0) {
                result = 3;
                lastEvent = stageId;
                MenuController.queueMessage(Engine.getText(stageId), -1);
                return;
            }
        }
        // A failed level also ends here.
        result = bonusLevel ? 2 : 1;
        endTask = 7;
    }

    /**
     * State 1 ends the level that is waiting for it (the result-3 ending) with the results.
     */
    public static void changeState(byte state, int event) {
        stepMode = state;
        lastEvent = event;
        if (state == 1) {
            result = 1;
            Engine.startTask(7);
        }
    }

    public static void resetGame() {
        mode = 0;
        hintState = 0;
        restarting = false;
    }

    public static int paint() {
        Graphics g = Engine.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, Engine.width, Engine.height);
        if (mode != 1) {
            return 0;
        }
        int tile = wideLevel ? 8 : 12;
        // With the camera on, the player is centred: width 240, player column 5 and tile 12 give
        // left 60.
        int left = cameraFollow ? Engine.width / 2 - playerX * tile : 2;
        // A fixed map starts below the 14 px status panel.
        int top = cameraFollow ? Engine.height / 2 - playerY * tile : 16;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int cell = y * 32 + x;
                g.setColor(tileMap[cell] != 0 ? 0x6d709a : objectMap[cell] == 'c' ? 0xffcc33
                        : objectMap[cell] == 'x' ? 0x33cc66 : 0x1b1c2b);
                g.fillRect(left + x * tile, top + y * tile, tile - 1, tile - 1);
            }
        }
        g.setColor(0xcc3333);
        for (int i = 0; i < enemyCount; i++) {
            g.fillRect(left + enemyX[i] * tile + 1, top + enemyY[i] * tile + 1, tile - 3, tile - 3);
        }
        g.setColor(0xffffff);
        g.fillRect(left + playerX * tile + 1, top + playerY * tile + 1, tile - 3, tile - 3);
        String status = Engine.formatText(TEXT_STATUS, new String[] {
            Integer.toString(lives), Integer.toString(coinsTaken), Integer.toString((timeLimit - elapsed) / 1000)
        });
        drawPanel(0, 0, Engine.width, 14, (byte) 0);
        Engine.setDrawParam(0, 0xffffff);
        Engine.drawSubstring(status, 0, status.length(), 2, 1, Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    public static void drawPanel(int x, int y, int w, int h, byte style) {
        Graphics g = Engine.getGraphics();
        g.setColor(0x2b2c43);
        g.fillRect(x, y, w, h);
        g.setColor(0x6d709a);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A bar centred on x, filled for value out of max.
     */
    public static void drawTimer(int x, int y, int w, int h, int max, int value) {
        Graphics g = Engine.getGraphics();
        g.setColor(0x6d709a);
        g.drawRect(x - w / 2, y, w - 1, h - 1);
        g.setColor(0x3a3c5b);
        // max must not be 0. With width 50, max 100 and value 30, the bar fills 48 * 30 / 100 = 14
        // px.
        g.fillRect(x - w / 2 + 1, y + 1, Math.max(0, value) * (w - 2) / max, h - 2);
    }
}
