/*
 * Plays one game through the emulator as a chain of tests that must run in name order, because
 * each begins on the screen the last one left and shares Game's and MenuController's static state.
 * It reaches the main menu once, then covers choosing difficulty and level, finishing, upgrades
 * kept across a MIDlet pause, a failed level, the pause menu, a cheat code, queued messages and a
 * hint, story and event endings, the closing scene with high scores, saved progress read back,
 * options, and a new game. Checks read the static fields, the "swat" and "swlang" records, and
 * painted pixels.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * One player's game, from a new game to the last level; each test goes on from where the one
 * before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {

    @BeforeClass
    public static void startPhone() throws Exception {
        toMainMenu();
    }

    /**
     * Calls the MIDlet's own pause and start, as the phone would when interrupted.
     */
    private static void pauseAndResumeTheMidlet() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
    }

    @Test
    public void a_newGameChoosesDifficultyAndAnUnlockedLevel() throws Exception {
        key(7);
        waitTitle(25);
        // Down then fire takes the second difficulty row, which Game.difficulty holds as 1.
        keys(2, 7);
        waitTitle(10);
        assertEquals(1, Game.difficulty);
        assertTrue(screen().getItem(1).enabled);
        assertFalse(screen().getItem(2).enabled);
        // From row 0 the first down reaches row 1, and the second finds only locked rows below, so
        // the selection stays on row 1; the up that follows goes back to level 0.
        keys(2, 2);
        assertEquals("the locked levels are skipped", 1, screen().selectedIndex);
        keys(1, 7);
        waitTitle(11);
        assertEquals(Engine.getText(56), text(0));
    }

    @Test
    public void b_levelZeroIsPlayedToTheResultsAndDetails() throws Exception {
        key(5);
        waitState(4);
        waitFor(() -> screen() != null && screen().type == 4, "the first tip");
        assertEquals(Engine.getText(104), text(0));
        walkToExit();
        waitTitle(12);
        assertEquals(1, MenuController.coins);
        assertTrue(text(0).contains(Engine.getText(97) + "\n" + MenuController.score));
        // Level zero pays one coin and leaves two tokens, which the next test spends on upgrades.
        assertEquals(2, Game.tokens);
        key(6);
        // Soft key 6 on the results opens the details, recognised by " x 50" in their text.
        waitFor(() -> text(0).contains(" x 50"), "the details");
        key(5);
        waitTitle(14);
    }

    @Test
    public void c_upgradesSpendKeepAndGiveBackPointsAcrossAPause() throws Exception {
        keys(4, 7);
        assertEquals("a saved pip", 1, Game.attackLevel);
        // Right adds a pip and left takes it off again, and the second left cannot remove the
        // saved pip, so one token remains.
        keys(4, 3, 3);
        assertEquals("a saved pip is not taken back", 1, Game.tokens);
        key(4);
        assertEquals(0, Game.tokens);
        // The pip added by the last right is unsaved when the MIDlet pauses; after the pop-up is
        // dismissed, its token comes back.
        pauseAndResumeTheMidlet();
        waitTitle(83);
        key(5);
        waitTitle(14);
        assertEquals("the pip not saved gives its point back", 1, Game.tokens);
        assertEquals(1, Game.attackLevel);
        key(5);
        waitTitle(14);
        assertEquals("points left: asked first", Engine.getText(85), text(0));
        key(5);
        waitTitle(10);
        // The third entry of the saved "swat" record equals the attack level of 1.
        assertEquals(1, Engine.loadRecord("swat")[2]);
    }

    @Test
    public void d_levelOneHasItsCutSceneThenIsFailedAfterARestart() throws Exception {
        keys(2, 7);
        waitTitle(11);
        key(5);
        waitState(5);
        assertEquals(Engine.getText(171), LevelScreen.currentForm.getItem(0).getText());
        // After fire and digit key 15, the cut scene shows its next text.
        keys(7, 15);
        assertEquals(Engine.getText(194), LevelScreen.currentForm.getItem(0).getText());
        key(5);
        waitState(4);
        // Four downs and a right take a coin on the way and then meet the enemy, whose hit
        // restarts the level.
        keys(2, 2, 2, 2, 4);
        assertEquals("a coin taken", 1, Game.scoreCounts[2]);
        waitFor(() -> Game.mode == 5, "a hit and a restart");
        waitFor(() -> screen() != null && Engine.getText(107).equals(text(0)), "the tip on a hit");
        key(5);
        waitFor(() -> Game.mode == 1, "the level going on");
        // left and top anchor a 12-pixel cell grid, so the red is looked for in row 2, from column
        // 6 to the right edge.
        int left = Engine.width / 2 - 12, top = Engine.height / 2 - 12;
        assertTrue("the enemy sets off again from its start (8, 2)", paints(0xcc3333, left + 6 * 12, top + 2 * 12, Engine.width - left - 6 * 12, 12));
        waitTitle(13);
        assertTrue(Game.failed);
        assertEquals(2, Game.scoreCounts[4]);
        // Counts the 'c' bytes in the object map: five left means the coin taken before the hit
        // was not put back on the restart.
        assertEquals("the coin taken before the hit stays off the map", 5, new String(Game.objectMap, "ISO-8859-1").replaceAll("[^c]", "").length());
        assertEquals(1, MenuController.coins);
        key(5);
        waitTitle(10);
    }

    @Test
    public void da_pausePopUpsShowTheSelectionWrapTheirTextAndCentreTheirTitles() throws Exception {
        keys(1, 7, 5);
        waitState(4);
        key(5);
        waitFor(() -> screen() != null && screen().type == 5, "the pause menu");
        Form pause = screen();
        int x = pause.getArea(0);
        int w = pause.getArea(6);
        // A row's height is the first item's height plus getLayout(2); the highlight colour
        // 0xffcc33 must show in the first row only.
        int row = pause.getItem(0).getHeight() + pause.getLayout(2);
        assertTrue("the selected row", paints(0xffcc33, x, pause.getArea(2), w, row));
        assertFalse(paints(0xffcc33, x, pause.getArea(2) + row, w, row));
        assertTrue("the soft key label", paints(0xffcc33, 0, Engine.height - Engine.getLineHeight(27), Engine.width / 3, Engine.getLineHeight(27)));
        // After one down, the highlight has to move from the first row to the second.
        key(2);
        assertFalse(paints(0xffcc33, x, pause.getArea(2), w, row));
        assertTrue(paints(0xffcc33, x, pause.getArea(2) + row, w, row));
        key(7);
        waitTitle(84);
        assertTrue("no row to choose: the text is drawn wrapped", Engine.menuController.paintItem(screen(), screen().getItem(0), 8, 0, 0, 0, 0));
        assertEquals("the title laid out for the pop-up's width", screen().getArea(3), screen().header.textLayout.maxLineWidth);
        // Soft key 6 closes the pop-up back to the pause menu, which the next test waits on.
        key(6);
    }

    @Test
    public void e_pauseMenuRestartsAndQuits() throws Exception {
        waitFor(() -> screen() != null && screen().type == 5, "the pause menu");
        // The fifth row of the pause menu asks to restart, and soft key 5 confirms.
        keys(2, 2, 2, 2, 7);
        waitTitle(77);
        key(5);
        waitFor(() -> screen() == null && Game.mode == 1, "the level started anew");
        // A MIDlet pause during play opens the pause menu by itself.
        pauseAndResumeTheMidlet();
        waitFor(() -> screen() != null && screen().type == 5, "the pause menu after the phone's pause");
        // The sixth row quits, and after confirming, the main menu's title shows.
        keys(2, 2, 2, 2, 2, 7);
        waitTitle(78);
        key(5);
        waitTitle(8);
    }

    @Test
    public void f_cheatCodeUnlocksEveryLevelAndFillsEveryUpgrade() throws Exception {
        // From the main menu, arrows with digits 3, 7 and 9 (sent as 13, 17 and 19) make up the
        // code; it raises savedLevel to 16 and the third defence upgrade to 6.
        keys(2, 3, 2, 13, 17, 19, 1, 2);
        assertEquals(16, MenuController.savedLevel);
        assertEquals(6, Game.defenseLevels[2]);
    }

    @Test
    public void g_messagesComeOneAfterAnotherAndAHintIsOffered() throws Exception {
        keys(1, 1, 1, 1, 1, 1, 7);
        waitTitle(10);
        keys(1, 1, 1, 1, 1, 1, 1, 1, 7, 5);
        waitState(4);
        key(5);
        waitFor(() -> screen() != null && screen().type == 5, "the pause menu in Caves");
        keys(2, 2, 2, 2, 2, 7, 5);
        waitTitle(8);
        key(7);
        waitTitle(10);
        keys(1, 1, 1, 1, 1, 1, 1, 7, 5);
        waitState(4);
        // Both messages are queued from the test thread at once, and they must still appear one at
        // a time, in order.
        MenuController.queueMessage("first", -1);
        MenuController.queueMessage("second", -1);
        waitFor(() -> screen() != null && "first".equals(text(0)), "the first message");
        key(5);
        waitFor(() -> "second".equals(text(0)), "the second message");
        key(5);
        waitFor(() -> screen() == null, "play");
        // Three up presses in play bring up the question offering a hint.
        keys(1, 1, 1);
        waitFor(() -> screen() != null && Engine.getText(109).equals(text(0)), "the hint question");
        key(5);
        waitFor(() -> screen() != null && text(0).startsWith("The exit is "), "the hint");
        // The expected hint is text 110 formatted with "11", which shows it was worked out for the
        // level now played rather than for Caves, played just before.
        assertEquals("Frozen lake's exit, not the larger Caves' one", Engine.formatText(110, new String[] {"11"}), text(0));
        keys(5, 5);
        waitFor(() -> screen() != null && screen().type == 5, "the pause menu");
        keys(2, 2, 2, 2, 2, 7, 5);
        waitTitle(8);
    }

    @Test
    public void h_aLevelWithAStoryEndsWithItsMessageAndSceneNine() throws Exception {
        key(7);
        waitTitle(10);
        keys(1, 1, 1, 1, 1, 1, 7, 5);
        waitState(4);
        // A story level ends with its message, then scene text 198, then the results, and it is
        // not marked failed.
        walkToExit();
        waitFor(() -> screen() != null && Engine.getText(148).equals(text(0)), "the story message");
        key(5);
        waitState(5);
        assertEquals(Engine.getText(198), LevelScreen.currentForm.getItem(0).getText());
        key(5);
        waitTitle(12);
        assertFalse(Game.failed);
    }

    // from the results, on to the level list and into this level
    private static void playLevel(int level) throws Exception {
        // From the results, soft key 5 leads either to the upgrades, which another soft key 5
        // leaves, or straight to the level list.
        key(5);
        waitFor(() -> title().equals(Engine.getText(14)) || title().equals(Engine.getText(10)), "the upgrades or the list");
        if (title().equals(Engine.getText(14))) {
            key(5);
        }
        waitTitle(10);
        // Steps one row at a time toward the index; the cheat in test f has unlocked every level,
        // so no locked row stands in the way.
        while (screen().selectedIndex != level) {
            key(screen().selectedIndex < level ? 2 : 1);
        }
        keys(7, 5);
        waitState(4);
        walkToExit();
    }

    @Test
    public void ha_aLevelWithAnotherEventEndsWithItsMessageThenTheResults() throws Exception {
        playLevel(12);
        waitFor(() -> screen() != null && Engine.getText(164).equals(text(0)), "the event message");
        key(5);
        waitTitle(12);
        assertEquals(1, Game.result);
    }

    @Test
    public void i_theLastLevelEndsWithTheClosingSceneAndTheHighScores() throws Exception {
        // The last level's results lead to scene text 190 and then to the high score list, whose
        // row 14 shows the score just earned.
        playLevel(15);
        waitTitle(12);
        key(5);
        waitState(5);
        assertEquals(Engine.getText(190), LevelScreen.currentForm.getItem(0).getText());
        key(5);
        waitTitle(20);
        assertEquals(15, screen().getItemCount());
        assertEquals(Engine.getText(44) + Engine.getText(188) + ": " + Game.highScores[14], text(14));
        assertTrue(Game.highScores[14] > 0);
    }

    @Test
    public void j_progressIsReadBackAtTheNextStartWithTheSavedLanguage() throws Exception {
        // Clears the in-memory values, so only reading the saved records can bring them back. With
        // currentScreen nulled, startTask(1) reruns the start-up and lands on title 15.
        Game.highScores[14] = 0;
        MenuController.savedLevel = 2;
        java.lang.reflect.Field screen = MenuController.class.getDeclaredField("currentScreen");
        screen.setAccessible(true);
        screen.set(Engine.menuController, null);
        Engine.startTask(1);
        waitTitle(15);
        assertEquals(16, MenuController.savedLevel);
        assertTrue(Game.highScores[14] > 0);
    }

    @Test
    public void k_optionsSaveTheDifficultySwitchSoundAndVibrationAndSaveTheLanguage() throws Exception {
        // The two soft keys answer the start-up questions again, reaching the main menu.
        keys(6, 6);
        waitTitle(8);
        keys(2, 2, 2, 7);
        waitTitle(75);
        // Fire, down, fire changes the difficulty to 2, and the new value is written to entry 1 of
        // "swat" at once.
        keys(7, 2, 7);
        waitTitle(75);
        assertEquals(2, Game.difficulty);
        assertEquals(2, Engine.loadRecord("swat")[1]);
        keys(2, 7);
        assertTrue(Engine.isSoundEnabled());
        assertEquals(Engine.getText(79), text(1));
        keys(2, 7);
        assertTrue(Engine.isVibrationEnabled());
        assertEquals(Engine.getText(81), text(2));
        keys(2, 7);
        waitFor(() -> screen().type == 20, "the language list");
        key(5);
        waitTitle(75);
        // Taking the first language stores 0 as the first entry of "swlang".
        assertEquals(0, Engine.loadRecord("swlang")[0]);
    }

    @Test
    public void l_highScoresHelpExitAndANewGameThatWipesTheProgress() throws Exception {
        key(6);
        waitTitle(8);
        keys(2, 2, 7);
        waitTitle(20);
        assertEquals(15, screen().getItemCount());
        key(6);
        waitTitle(8);
        keys(2, 2, 2, 2, 7);
        waitTitle(76);
        assertTrue(text(0).contains(Engine.getText(187)));
        key(6);
        waitTitle(8);
        // The seventh row opens the page titled 74, and the second row starts a new game that asks
        // for confirmation before the difficulty list.
        keys(2, 2, 2, 2, 2, 2, 7);
        waitTitle(74);
        key(6);
        waitTitle(8);
        keys(2, 7);
        waitTitle(24);
        key(5);
        waitTitle(25);
        assertEquals(2, Engine.loadRecord("swat")[0]);
    }
}
