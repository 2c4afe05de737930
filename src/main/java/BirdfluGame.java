/*
 * Runs the whole game: a one-time loading sequence, a state machine of screens, the falling-bird
 * play itself, drawing, and persistence in a single record store. update drives everything each
 * frame. On its first call it reads config numbers, texts, clips and images. Afterwards it
 * switches on state, handles input and moves between screens through setScreen, which also pushes
 * and pops parallel stacks of screen, selection and cursor for back navigation. During play,
 * setupLevel prepares lanes, baskets and timers, checkCatch marks birds to catch, and updateGame
 * moves birds and the cloud, scores, and decides win or loss. paintGame draws whatever state and
 * levelPhase select. All fields are static and shared by these methods. Game time is wall clock
 * minus timeOffset, frozen at pausedElapsed while paused, so pauseGame and resumeGame must bracket
 * every pause to keep the timers consistent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class BirdfluGame {

    /**
     * True until update finishes its one-time loading; update clears it right after building the
     * bird animations, and the later loading stages are nested under checks of it.
     */
    static boolean needsInit = true;
    /**
     * These start at 20 but update replaces them: easy and medium become the number of
     * ';'-separated entries in their level configs, and hard is derived from those two.
     */
    private static int easyLevelCount = 20;
    private static int mediumLevelCount = 20;
    private static int hardLevelCount = 20;
    /**
     * Number of background images "level1", "level2" and so on found consecutively at load; 0
     * makes setupLevel drop the background so paintGame fills the screen with colors[0].
     */
    private static int levelImageCount = 2;
    /**
     * This field and the twenty-one after it, through fallTime, are filled in declaration order
     * from the 22 '|'-separated values of "__VARS" in update; the timing values among them are
     * compared against game time in milliseconds.
     */
    private static int birdFrameCount;
    private static int spriteTypes;
    private static int spawnTimePerBird;
    private static int levelsPerBackground;
    private static int targetStep;
    private static int baseTarget;
    private static int scoreStep;
    private static int endlessTarget;
    private static int endlessTypeCount;
    private static int endlessBasketCount;
    private static int hardTypeBase;
    private static int hardTargetBase;
    private static int hardBasketCount;
    private static int tickPeriod;
    private static int cycleWindow;
    private static int spawnDelay;
    private static int winDelay;
    private static int flashDelay;
    private static int maxDrop;
    private static int minDrop;
    private static int blinkPeriod;
    private static int fallTime;
    /**
     * Loaded when screen 1 is entered; colors[0] is the gameplay background fill, and the first
     * six entries also go to Menu.setColors.
     */
    private static int[] colors;
    /**
     * Number of bird lanes across the screen. Update recomputes it once from the narrower of cloud
     * image and screen width divided by cellWidth, and every lane array is allocated from that
     * value.
     */
    private static int laneCount = 5;
    /**
     * Left margin that centres the laneCount cells; lane i starts at offsetX + i * cellWidth.
     */
    private static int offsetX = 0;
    private static int cellWidth = 0;
    /**
     * The y at which the baskets are drawn. A bird is judged caught or missed once its top plus
     * birdOverhang reaches it, and score labels and missed-bird icons are drawn just above it.
     */
    private static int floorY;
    /**
     * Derived from screen height as height/16 - height/64, which is 15 on a 320-pixel screen. Each
     * timed drop adds it to dropY, which is kept in tenths of a pixel, so the cloud sinks
     * dropStep/10 pixels per step.
     */
    private static int dropStep;
    private static int halfDropStep;
    /**
     * Amount by which a bird sprite is taller than the basket sprite; hanging birds are placed
     * this far above the cloud's lower edge, and the landing test adds it to the bird's top.
     */
    private static int birdOverhang;
    /**
     * Base fall speeds in hundredths of a pixel per update, since laneY is stored times 100. On a
     * 320-pixel screen fastSpeed is 80 - 5 = 75 and slowSpeed is 75 - 20 + 5 = 60, the starting
     * points of laneSpeed.
     */
    private static int fastSpeed;
    private static int slowSpeed;
    /**
     * Game time of the earliest next spawn; each spawn moves it a random amount up to spawnWindow
     * ahead.
     */
    private static long nextSpawnTime;
    /**
     * spawnTimePerBird times the length of targetOrder, so levels with longer target lists get
     * longer gaps between spawns and a longer opening delay.
     */
    private static int spawnWindow;
    /**
     * During play, one tickPeriod after the start of the current basket scroll; updateGame
     * measures scroll progress from nextTickTime - tickPeriod. On the victory screen it holds
     * wall-clock time instead.
     */
    private static long nextTickTime;
    /**
     * Per lane, the game time until which a newly spawned bird hangs from the cloud; before it the
     * bird follows the cloud and cannot be caught, after it the bird drops.
     */
    private static long[] laneExpiry;
    /**
     * Game time at which an end-of-level message stops and updateGame switches screens; paintGame
     * also blinks the message relative to it.
     */
    private static long messageEndTime;
    /**
     * Game time until which levelLines blink over the cloud: the level title until the first
     * spawn, or a combo text for flashDelay ms.
     */
    private static long messageDeadline;
    /**
     * Game time of the next timed cloud step; dropInterval ms are counted from the moment of each
     * step.
     */
    private static long nextDropTime;
    private static int dropInterval;
    /**
     * Game time when the current catch began. checkCatch gives the same value to every lane it
     * starts together, so their fall offsets stay equal.
     */
    private static long fallStart;
    /**
     * Game time is System.currentTimeMillis() - timeOffset while running and pausedElapsed while
     * paused; resumeGame rebases timeOffset so game time continues where it stopped.
     */
    private static long timeOffset = 0L;
    private static long pausedElapsed = 0L;
    private static boolean paused = false;
    /**
     * Current screen id, -1 before the first setScreen; update and paintGame switch on it, and 3
     * is active play.
     */
    private static int state = -1;
    /**
     * Percent shown by the loading bar on screen 2, set through setProgress.
     */
    private static int loadProgress = 0;
    /**
     * Navigation stacks kept in step: setScreen action 0 pushes state, Menu.selectedIndex and
     * Menu.cursor together, action 1 pops all three, and action 2 clears them.
     */
    private static Vector stateStack = new Vector();
    private static Vector selectionStack = new Vector();
    private static Vector cursorStack = new Vector();
    /**
     * 1, 2 and 3 pick the level set counted by easyLevelCount, mediumLevelCount and
     * hardLevelCount; endless play and the end of any game set it to 0.
     */
    private static int mode = 0;
    /**
     * Endless save slot: flag, score, collected count, cloud position, baskets and spawnable
     * types. Screen 21 writes it during endless play and screen 19 restores it.
     */
    private static boolean hasSave = false;
    private static int savedScore = 0;
    private static int savedCollected = 0;
    private static int savedDropY = 0;
    private static int[] savedLanes = {0};
    private static int[] savedSprites = {0};
    /**
     * Level save slot: flag, score at level start, level number and mode. Screen 21 writes it
     * outside endless play and the load entry of screen 18 restores it.
     */
    private static boolean hasHighSave = false;
    private static int highSavedScore = 0;
    private static int highSavedLevel = 1;
    private static int highSavedMode = 0;
    /**
     * Highest level offered per mode in the level list; updateGame raises it to the next level on
     * each non-final win and never lowers it.
     */
    private static int unlockedEasyLevel = 1;
    private static int unlockedMediumLevel = 1;
    private static int unlockedHardLevel = 1;
    /**
     * Number of lanes holding a bird; spawning stops while it is at the cap computed in
     * updateGame.
     */
    private static int activeLaneCount;
    private static Random random;
    private static Image levelImage;
    /**
     * Background number currently loaded; -1 forces the first setupLevel to load one.
     */
    private static int lastImageIndex;
    /**
     * Cloud offset from the top in tenths of a pixel, drawn at dropY/10. Timed steps add dropStep,
     * a miss adds dropStep * 10 (dropStep whole pixels), combos subtract, and the level is lost
     * once dropY/10 + cloudHeight passes floorY.
     */
    private static int dropY;
    /**
     * Height of the cloud image, or 0 when there is none; hanging birds sit at its lower edge.
     */
    private static int cloudHeight;
    /**
     * Chooses between one-key play, where baskets scroll on a timer and one key catches, and
     * three-key play, where left and right scroll and up, down or fire catches.
     */
    private static boolean oneKeyMode = true;
    /**
     * True for quick games; setupLevel then builds random types and baskets, and play ends at
     * endlessTarget caught birds instead of at targetCount.
     */
    private static boolean endlessMode = false;
    private static String factsText;
    private static String manyText;
    private static String goverText;
    private static String extText;
    private static String compText;
    private static String menuText;
    private static String saveText;
    private static String loadText;
    private static String emText;
    private static String mmText;
    private static String hmText;
    private static String contText;
    private static String modeText;
    private static String startText;
    private static String helpText;
    private static String aboutText;
    private static String recordsText;
    private static String levelLabel;
    private static String threeKeysText;
    private static String oneKeyText;
    private static String quickGameText;
    private static String enterNameText;
    private static String pauseText;
    private static String doubleText;
    private static String tripleText;
    private static String quatraText;
    private static String pentaText;
    private static String superText;
    private static String leftText;
    private static String saveBText;
    private static String moreGamesText;
    /**
     * Indexed by bird type: birdAnimations are drawn for lane birds and advanced every paint,
     * birdIcons mark missed birds, and victoryBirds are the copies advanced per tick on the
     * victory screen.
     */
    private static FrameAnimation[] birdAnimations;
    private static FrameAnimation[] victoryBirds;
    private static FrameAnimation[] birdIcons;
    private static Image cloudImage;
    /**
     * One frame per bird type; setFrame(type) shows the basket that accepts that type.
     */
    private static FrameAnimation basketSprite;
    /**
     * Lines drawn in the middle of the screen for pause, win and loss; paintGame reads it whenever
     * levelPhase is not 0 or the game is paused.
     */
    private static String[] messageLines;
    /**
     * At most two lines blinking over the cloud, either the level title or a combo text; paintGame
     * nulls it once messageDeadline passes.
     */
    private static String[] levelLines;
    private static int totalScore = 0;
    /**
     * totalScore when the current level began; a level save stores this so a reload replays the
     * level from that score.
     */
    private static int levelStartScore = 0;
    private static int currentLevel = 1;
    private static int collectedCount;
    /**
     * Basket type at each basket position; lane i uses position i modulo the length, so a short
     * list repeats across the lanes. Each completed scroll rotates it by one position.
     */
    private static int[] laneOrder;
    /**
     * Bird type hanging or falling in each lane, -1 for an empty lane.
     */
    private static int[] laneSprite;
    /**
     * Top of each lane's bird in hundredths of a pixel; it follows the cloud while hanging and
     * grows by the type's speed while dropping freely.
     */
    private static int[] laneY;
    /**
     * Extra pixels below laneY for a bird falling after a catch; laneY stays frozen during that
     * fall.
     */
    private static int[] laneFallOffset;
    /**
     * True while a lane's bird falls because checkCatch started it; cleared when it lands.
     */
    private static boolean[] laneFalling;
    /**
     * Catches already added to the current combo; reset once no bird is falling.
     */
    private static int comboCount;
    /**
     * Per-update fall step in hundredths of a pixel; updateGame indexes it by the bird's type.
     */
    private static int[] laneSpeed;
    /**
     * Bird types that may spawn this level; a type listed twice is drawn twice as often.
     */
    private static int[] targetOrder;
    /**
     * Pixel shift of the basket row during a scroll, up to one cellWidth either way; scrollSpeed
     * is its direction in play (-1, 0 or 1) and its pixels per update on the victory screen.
     */
    private static int scrollOffset;
    private static int scrollSpeed;
    /**
     * Birds to catch to finish the level, or -1 in endless play so the completion check skips it.
     */
    private static int targetCount;
    /**
     * Points per type, scoreStep * (type + 1): with scoreStep 10 that is 10, 20, 30 and so on.
     */
    private static int[] spritePoints;
    /**
     * Product of the points of the combo's birds, added to totalScore when the combo or the level
     * ends.
     */
    private static int comboSum;
    /**
     * Per lane: -1 shows nothing, a type below spriteTypes shows that missed bird's icon, and
     * spriteTypes shows laneLabel.
     */
    private static int[] laneMark;
    /**
     * Counts down from dropStep once per update while a mark shows, and the mark is drawn at
     * floorY - dropStep + laneDelay, so it rises one pixel per update until it disappears.
     */
    private static int[] laneDelay;
    /**
     * Score text per lane: "+points" for a plain catch, and "+" or "*" followed by the points
     * inside a combo.
     */
    private static String[] laneLabel;
    /**
     * 0 while playing, 1 won with more levels to go, 2 lost, 3 last level or endless target
     * reached; screens 4 and 5 set 4 and 5 so paintGame draws their scenes.
     */
    private static int levelPhase = 0;

    static {
        random = new Random();
        lastImageIndex = -1;
    }

    /**
     * Starts a level: picks its background, clears every lane, builds laneOrder and targetOrder
     * for endless, hard, or configured easy and medium play, sets targetCount and levelLines, and
     * schedules spawn and drop timers from the current game time. Level -1 is endless.
     * setScreen(6) calls it before the briefing, and screen 19 then overwrites its arrays, dropY
     * and collectedCount when loading an endless save.
     */
    private static void setupLevel(int level) {
        if (levelImageCount > 0) {
            int imageIndex;
            // Levels of 0 or below, as in endless play, pick a random background from 1 to
            // levelImageCount.
            if (level > 0) {
                // The background changes every levelsPerBackground levels and cycles through
                // levelImageCount images. With 3 per image and 2 images, levels 1-3 use image 1,
                // 4-6 image 2, 7-9 image 1 again.
                imageIndex = 1 + (level - 1) / levelsPerBackground % levelImageCount;
            } else {
                imageIndex = 1 + randomInt(levelImageCount);
            }
            // The old image reference is cleared before the new one loads, so the two are not held
            // together; an unchanged index keeps the current image.
            if (lastImageIndex != imageIndex) {
                levelImage = null;
                Utility.sleep(10L);
                levelImage = FrameAnimation.loadImageFile(new StringBuffer().append("level").append(imageIndex).toString());
                lastImageIndex = imageIndex;
            }
        } else {
            levelImage = null;
            Utility.sleep(10L);
        }
        // Every per-lane value is reset so nothing from the previous level hangs, falls or shows a
        // mark.
        comboSum = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            laneSprite[lane] = -1;
            laneMark[lane] = -1;
            laneY[lane] = 0;
            laneFallOffset[lane] = 0;
            laneFalling[lane] = false;
            laneLabel[lane] = null;
        }
        levelPhase = 0;
        collectedCount = 0;
        comboCount = 0;
        scrollSpeed = 0;
        scrollOffset = 0;
        dropY = 0;
        activeLaneCount = 0;
        if (endlessMode) {
            // Each chosen type appears once in targetOrder, so endless spawns are spread evenly
            // over them.
            targetOrder = new int[endlessTypeCount];
            int count = 0;
            // Picks endlessTypeCount distinct types. This can only finish when endlessTypeCount <=
            // spriteTypes.
            while (count < endlessTypeCount) {
                int type = randomInt(spriteTypes);
                boolean duplicate = false;
                for (int k = 0; k < count; k++) {
                    if (targetOrder[k] == type) {
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    targetOrder[count++] = type;
                }
            }
            // Slots start at -1 so the fill loop below can count the unfilled ones.
            laneOrder = new int[endlessBasketCount];
            for (int i = 0; i < endlessBasketCount; i++) {
                laneOrder[i] = -1;
            }
            // Bit t is set for each chosen type t; the fill loop compares its own mask against
            // this one.
            int requiredMask = 0;
            for (int i = 0; i < endlessTypeCount; i++) {
                requiredMask |= 1 << targetOrder[i];
            }
            // Fill the baskets until every slot is used and every chosen type appears
            int filled = 0;
            int mask = 0;
            // Random slots are overwritten until no slot is -1 and every chosen type appears at
            // least once. This needs endlessBasketCount >= endlessTypeCount, and every type below
            // 32 for the bit mask.
            while (mask != requiredMask || filled < endlessBasketCount) {
                laneOrder[randomInt(endlessBasketCount)] = targetOrder[randomInt(endlessTypeCount)];
                mask = 0;
                filled = 0;
                for (int i = 0; i < endlessBasketCount; i++) {
                    if (laneOrder[i] != -1) {
                        filled++;
                        mask |= 1 << laneOrder[i];
                    }
                }
            }
            // -1 marks a level with no target. The completion check then skips it and endless ends
            // at endlessTarget instead.
            targetCount = -1;
            levelLines = splitLevelText(quickGameText);
        } else if (mode != 1 && mode != 2) {
            if (mode == 3) {
                // Hard mode builds both lists from one chosen set of types: targetOrder, whose
                // entries may be raised toward higher types at later levels, and hardBasketCount
                // baskets.
                laneOrder = new int[hardBasketCount];
                for (int i = 0; i < hardBasketCount; i++) {
                    laneOrder[i] = -1;
                }
                // The target list grows with the level and doubles at hardLevelCount. With
                // hardTargetBase 4 and hardLevelCount 40, level 20 gives 4 + 4*20/40 = 6 slots.
                targetOrder = new int[hardTargetBase + hardTargetBase * level / hardLevelCount];
                for (int i = 0; i < targetOrder.length; i++) {
                    targetOrder[i] = -1;
                }
                int typeCount;
                // The number of distinct types grows like the target list and is capped at
                // spriteTypes: with hardTypeBase 3, level 20 and hardLevelCount 40 it is 3 + 60/40
                // = 4.
                if ((typeCount = hardTypeBase + hardTypeBase * level / hardLevelCount) > spriteTypes) {
                    typeCount = spriteTypes;
                }
                int[] types = new int[typeCount];
                int count = 0;
                while (count < typeCount) {
                    int type = randomInt(spriteTypes);
                    boolean duplicate = false;
                    for (int k = 0; k < count; k++) {
                        if (types[k] == type) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        types[count++] = type;
                    }
                }
                int requiredMask = 0;
                for (int i = 0; i < typeCount; i++) {
                    requiredMask |= 1 << types[i];
                }
                int filled = 0;
                int mask = 0;
                // The loop exits only when targetOrder has no -1 left and its set of types equals
                // the chosen set exactly, so any entry outside that set keeps it going until
                // overwritten.
                while (mask != requiredMask || filled < targetOrder.length) {
                    int type;
                    // Later levels push low types up. With hardLevelCount 40 the floor is (level -
                    // 1) / 10, so at level 25 it is 2 and a drawn type 0 becomes 0, 1 or 2 at
                    // random. hardLevelCount must be at least 4 so the divisor is nonzero. A
                    // raised type outside the chosen set is overwritten later, since the loop
                    // needs an exact match.
                    if ((type = types[randomInt(typeCount)]) < (level - 1) / (hardLevelCount >> 2)) {
                        type += randomInt((level - 1) / (hardLevelCount >> 2) - type + 1);
                    }
                    targetOrder[randomInt(targetOrder.length)] = type;
                    mask = 0;
                    filled = 0;
                    for (int i = 0; i < targetOrder.length; i++) {
                        if (targetOrder[i] != -1) {
                            filled++;
                            mask |= 1 << targetOrder[i];
                        }
                    }
                }
                int laneFilled = 0;
                int laneMask = 0;
                // Baskets use only the chosen types and must cover each of them, so every type
                // that can spawn has a basket somewhere in the row.
                while (laneMask != requiredMask || laneFilled < hardBasketCount) {
                    laneOrder[randomInt(hardBasketCount)] = types[randomInt(typeCount)];
                    laneMask = 0;
                    laneFilled = 0;
                    for (int i = 0; i < hardBasketCount; i++) {
                        if (laneOrder[i] != -1) {
                            laneFilled++;
                            laneMask |= 1 << laneOrder[i];
                        }
                    }
                }
                // Hard targets continue after the easy and medium ranges. With baseTarget 10,
                // targetStep 2 and 20 + 20 levels, hard level 1 needs 10 + 2*40 = 90.
                targetCount = baseTarget + targetStep * (level - 1 + easyLevelCount + mediumLevelCount);
                levelLines = splitLevelText(new StringBuffer().append(levelLabel).append(" ").append(level).toString());
            }
        } else {
            // Each ';' entry of the mode's config text is one level, addressed by level - 1;
            // inside it '|' separates the basket list from the spawnable type list, both
            // comma-separated integers.
            String[] levels = Utility.splitText(mode == 1 ? "__CFG_EASY" : "__CFG_MEDI", true, ';');
            String[] parts = Utility.splitText(levels[level - 1], false, '|');
            laneOrder = Utility.toInts(Utility.splitText(parts[0], false, ','), 0);
            targetOrder = Utility.toInts(Utility.splitText(parts[1], false, ','), 0);
            // Medium targets continue after the easy range: with baseTarget 10, targetStep 2 and
            // 20 easy levels, easy level 3 needs 14 and medium level 3 needs 10 + 2 * (2 + 20) =
            // 54.
            targetCount = baseTarget + targetStep * (level - 1 + (mode == 2 ? easyLevelCount : 0));
            levelLines = splitLevelText(new StringBuffer().append(levelLabel).append(" ").append(level).toString());
        }
        Utility.sleep(10L);
        long now = paused ? pausedElapsed : System.currentTimeMillis() - timeOffset;
        // The first spawn waits twice spawnWindow ms, and the level title shows until then. The
        // first cloud drop comes maxDrop ms later. With spawnTimePerBird 300 and 4 targets, the
        // first spawn is at 2400 ms.
        spawnWindow = spawnTimePerBird * targetOrder.length;
        nextSpawnTime = now + (spawnWindow << 1);
        // The first one-key scroll begins one tickPeriod from now.
        nextTickTime = now + tickPeriod;
        nextDropTime = nextSpawnTime + maxDrop;
        messageDeadline = nextSpawnTime;
        // Taken at each level start, so a level save or the save prompt refers to the score before
        // this level.
        levelStartScore = totalScore;
    }

    /**
     * Wraps the text to the screen width and keeps at most its first two lines; a null result from
     * wrapText gives an empty array.
     */
    private static String[] splitLevelText(String text) {
        String[] wrapped = Utility.wrapText(new String[]{text}, GameCanvas.screenWidth, 1, true);
        int count = (wrapped != null) ? wrapped.length : 0;
        String[] lines = new String[(count > 2) ? 2 : count];
        for (int i = 0; i < count && i < lines.length; i++) {
            lines[i] = wrapped[i];
        }
        return lines;
    }

    /**
     * Advances one frame of play. While levelPhase is 0 it sets the drop pace, steps the cloud,
     * moves and judges birds, settles combos, spawns and scrolls baskets; then it checks for a win
     * or loss and, once the message time has passed, moves to the next level, the victory screen
     * or the loss screen. It returns at once while paused, so no timer or position moves.
     */
    private void updateGame() {
        if (paused) {
            return;
        }
        // Combo clips play with a true third argument and take precedence; otherwise the single
        // catch or miss clip index is played.
        int comboSound = -1;
        int sound = -1;
        long now = paused ? pausedElapsed : (System.currentTimeMillis() - timeOffset);
        if (levelPhase == 0) {
            // currentLevel -1 is endless play.
            switch (currentLevel) {
                case -1: {
                    // Endless pacing shrinks the interval linearly from maxDrop to minDrop as
                    // collectedCount nears endlessTarget. With 1000, 200 and 100, 50 caught gives
                    // 200 + 800*50/100 = 600 ms. The game ends at endlessTarget, before the value
                    // can go lower.
                    dropInterval = minDrop + (maxDrop - minDrop) * (endlessTarget - collectedCount) / endlessTarget;
                    break;
                }
                default: {
                    int fastest;
                    int levels;
                    int lookAhead;
                    // fastest is the shortest interval the mode reaches, and lookAhead is how many
                    // levels beyond the current one its end-of-level pace reaches: none in easy,
                    // two in medium, six in hard, shrinking near the last level so the interval
                    // never goes below fastest.
                    switch (mode) {
                        case 2: {
                            fastest = minDrop + (minDrop >> 2);
                            levels = mediumLevelCount;
                            lookAhead = (levels - currentLevel - mode >= 0) ? mode : (levels - currentLevel);
                            break;
                        }
                        case 3: {
                            fastest = minDrop;
                            levels = hardLevelCount;
                            lookAhead = (levels - currentLevel - (mode << 1) >= 0) ? (mode << 1) : (levels - currentLevel);
                            break;
                        }
                        default: {
                            fastest = minDrop + (minDrop >> 1);
                            levels = easyLevelCount;
                            lookAhead = 0;
                            break;
                        }
                    }
                    // Pace runs from startInterval at the start of the level to endInterval as
                    // collectedCount reaches targetCount. With maxDrop 1000, minDrop 200, 20
                    // medium levels and level 5: fastest 250, start 250 + 750*16/20 = 850, end 250
                    // + 750*13/20 = 737, and halfway through the level 737 + 113/2 = 793 ms.
                    // targetCount must be nonzero here.
                    int startInterval = fastest + (maxDrop - fastest) * (levels - currentLevel + 1) / levels;
                    int endInterval = fastest + (maxDrop - fastest) * (levels - currentLevel - lookAhead) / levels;
                    dropInterval = endInterval + (startInterval - endInterval) * (targetCount - collectedCount) / targetCount;
                    break;
                }
            }
            // In one-key play a new one-cell scroll to the right begins every tickPeriod; in
            // three-key play scrollSpeed comes from the arrow keys in update.
            if (oneKeyMode && nextTickTime <= now) {
                nextTickTime = now + tickPeriod;
                scrollSpeed = 1;
            }
            // One cloud step per dropInterval; since nextDropTime restarts from now, a long frame
            // delays the next step rather than adding several at once.
            if (nextDropTime < now) {
                dropY += dropStep;
                nextDropTime = now + dropInterval;
            }
            int caught = 0;
            for (int lane = 0; lane < laneCount; lane++) {
                // The decrement runs only while a mark shows; when it reaches 0 the mark is
                // cleared.
                if (laneDelay[lane] > 0 && laneMark[lane] >= 0 && --laneDelay[lane] <= 0) {
                    laneMark[lane] = -1;
                }
                if (laneSprite[lane] != -1) {
                    // While hanging, the bird's top tracks the cloud's lower edge minus
                    // birdOverhang, converted to hundredths of a pixel.
                    if (laneExpiry[lane] >= now) {
                        laneY[lane] = (dropY / 10 + cloudHeight - birdOverhang) * 100;
                    } else {
                        // Once hanging ends, any old mark in the lane is cleared; the bird then
                        // falls either by time after a catch or by its type's speed.
                        laneMark[lane] = -1;
                        if (laneFalling[lane]) {
                            long elapsed = now - fallStart;
                            // A caught bird falls by time, not by speed. Its offset grows linearly
                            // from 0 to floorY - cloudHeight over fallTime ms since the catch
                            // started, and laneY stays frozen meanwhile. With fallTime 1000, 500 ms
                            // gives half the distance.
                            laneFallOffset[lane] = (elapsed > fallTime) ? (floorY - cloudHeight) : ((int) ((floorY - cloudHeight) * elapsed / fallTime));
                        } else {
                            laneY[lane] += laneSpeed[laneSprite[lane]];
                        }
                        // The bird has reached the basket row. The basket is looked up again here,
                        // so if the row scrolled during a caught bird's fall, the bird can still
                        // count as a miss.
                        if (laneY[lane] / 100 + (laneFalling[lane] ? laneFallOffset[lane] : 0) + birdOverhang >= floorY) {
                            // Miss: the cloud sinks dropStep whole pixels, clip 1 is chosen and
                            // the lane shows that bird's icon.
                            if (laneSprite[lane] != basketUnder(lane)) {
                                dropY += dropStep * 10;
                                sound = 1;
                                laneMark[lane] = laneSprite[lane];
                            } else {
                                caught++;
                                // The count includes this lane, whose flag is still set. A caught
                                // bird joins a combo when another bird is falling or a combo has
                                // begun: with scoreStep 10 and birds of types 0 and 1 landing
                                // together, the first sets comboSum to 10, the second multiplies
                                // it to 200, and comboCount ends at 2. A matching bird that
                                // dropped freely scores its points directly.
                                int falling = 0;
                                for (int other = 0; other < laneCount; other++) {
                                    if (laneFalling[other]) {
                                        falling++;
                                    }
                                }
                                if (laneFalling[lane] && falling + comboCount > 1) {
                                    if (comboSum == 0) {
                                        comboSum = spritePoints[laneSprite[lane]];
                                        laneLabel[lane] = "+";
                                    } else {
                                        comboSum *= spritePoints[laneSprite[lane]];
                                        laneLabel[lane] = "*";
                                    }
                                    laneLabel[lane] = new StringBuffer().append(laneLabel[lane]).append(spritePoints[laneSprite[lane]]).toString();
                                    comboCount++;
                                } else {
                                    totalScore += spritePoints[laneSprite[lane]];
                                    laneLabel[lane] = new StringBuffer().append("+").append(spritePoints[laneSprite[lane]]).toString();
                                    sound = 6;
                                }
                                // spriteTypes as mark means a score label instead of an icon
                                laneMark[lane] = spriteTypes;
                            }
                            // The lane is freed at once and its mark starts rising for dropStep
                            // updates.
                            laneDelay[lane] = dropStep;
                            laneFalling[lane] = false;
                            laneSprite[lane] = -1;
                            activeLaneCount--;
                        }
                    }
                }
            }
            int fallingCount = 0;
            for (int lane = 0; lane < laneCount; lane++) {
                if (laneFalling[lane]) {
                    fallingCount++;
                }
            }
            // A combo is settled only after the last falling bird lands. Named texts and clips
            // cover 2 to 5 catches, and larger combos use superText with clip 5. The cloud rises
            // halfDropStep pixels per catch, doubled in one-key play: with halfDropStep 7 and
            // three catches in one-key play, dropY falls by 14*3*10 = 420 tenths, 42 pixels, but
            // never below 0.
            if (fallingCount == 0) {
                if (comboCount > 1) {
                    String comboText;
                    switch (comboCount) {
                        case 2: {
                            comboSound = 2;
                            comboText = doubleText;
                            break;
                        }
                        case 3: {
                            comboSound = 3;
                            comboText = tripleText;
                            break;
                        }
                        case 4: {
                            comboSound = 4;
                            comboText = quatraText;
                            break;
                        }
                        case 5: {
                            comboSound = 5;
                            comboText = pentaText;
                            break;
                        }
                        default: {
                            comboSound = 5;
                            comboText = superText;
                            break;
                        }
                    }
                    if (comboText != null) {
                        levelLines = splitLevelText(new StringBuffer().append(comboText).append((comboSum > 0) ? new StringBuffer().append(" +").append(comboSum).toString() : "").toString());
                    }
                    dropY = maxInt(dropY - (oneKeyMode ? (halfDropStep << 1) : halfDropStep) * comboCount * 10, 0);
                    messageDeadline = now + flashDelay;
                }
                totalScore += comboSum;
                comboSum = 0;
                comboCount = 0;
            } else {
                // While any bird is still falling, the pending catch or miss sound index is set
                // back to -1.
                sound = -1;
            }
            // Every caught bird counts toward the target, whether it scored alone or in a combo.
            collectedCount += caught;
            if (comboSound > -1) {
                SoundPlayer.play(comboSound, false, true);
            } else {
                SoundPlayer.play(sound, false, false);
            }
            int spawnLane = randomInt(laneCount);
            // One spawn attempt per update, on a random lane, and only if that lane is empty. The
            // cap on hanging birds is the number of targets, plus collectedCount / baseTarget in
            // endless and mode 3, never above laneCount. With 3 targets, 25 collected and
            // baseTarget 10, the cap is min(laneCount, 5). baseTarget must be nonzero there.
            if (nextSpawnTime <= now && laneSprite[spawnLane] == -1 && activeLaneCount < minInt(laneCount, targetOrder.length + (endlessMode ? (collectedCount / baseTarget) : ((mode == 3) ? (collectedCount / baseTarget) : 0)))) {
                // The new bird's type is drawn from targetOrder and it hangs for spawnDelay ms;
                // the next spawn may come any time from 0 to spawnWindow - 1 ms later.
                nextSpawnTime = now + randomInt(spawnWindow);
                laneSprite[spawnLane] = targetOrder[randomInt(targetOrder.length)];
                laneY[spawnLane] = (dropY / 10 + cloudHeight - birdOverhang) * 100;
                laneFallOffset[spawnLane] = 0;
                laneExpiry[spawnLane] = now + spawnDelay;
                activeLaneCount++;
            }
            // Scroll progress is linear over cycleWindow ms from the start of the tick and then
            // holds at one cell: with cellWidth 40 and cycleWindow 200, 100 ms gives 20 pixels in
            // scrollSpeed's direction.
            long sinceTick = now - (nextTickTime - tickPeriod);
            scrollOffset = scrollSpeed * ((sinceTick > cycleWindow) ? cellWidth : ((int) (cellWidth * sinceTick / cycleWindow)));
            int shift = 0;
            // A full cell of movement ends the scroll: offset and speed return to 0 and laneOrder
            // is rotated, so the drawn row continues without a jump.
            if (scrollOffset >= cellWidth) {
                shift = 1;
            } else if (scrollOffset <= -cellWidth) {
                shift = -1;
            }
            if (shift != 0) {
                scrollOffset = 0;
                scrollSpeed = 0;
                // Rotate the basket order by one position in the shift direction
                int carried = 0;
                // With [A, B, C] and shift 1, pos 0 puts C in slot 0 and carries A, pos 1 puts A
                // in slot 1 and carries B, pos 2 puts B in slot 2, giving [C, A, B]; shift -1
                // gives [B, C, A].
                for (int pos = 0; absValue(pos) < laneOrder.length; pos += shift) {
                    int index = pos % laneOrder.length;
                    if (index < 0) {
                        index += laneOrder.length;
                    }
                    int previous = (pos - shift) % laneOrder.length;
                    if (previous < 0) {
                        previous += laneOrder.length;
                    }
                    int held = carried;
                    carried = laneOrder[index];
                    laneOrder[index] = (pos == 0) ? laneOrder[previous] : held;
                }
            }
        }
        // The completion check runs before the cloud check. A level won on this update has
        // levelPhase != 0, so it cannot also be lost. The unlocked level is raised to the
        // next level's number, never lowered.
        if (collectedCount >= targetCount && targetCount != -1 && levelPhase == 0) {
            // Any unsettled combo is added before the level ends.
            totalScore += comboSum;
            SoundPlayer.play(7, false, true);
            switch (mode) {
                case 1: {
                    // The last level of the set gives phase 3 and leaves the unlocked level alone;
                    // earlier levels give phase 1.
                    levelPhase = (currentLevel >= easyLevelCount) ? 3 : 1;
                    if (currentLevel >= unlockedEasyLevel && levelPhase == 1) {
                        unlockedEasyLevel = currentLevel + 1;
                    }
                    break;
                }
                case 2: {
                    levelPhase = (currentLevel >= mediumLevelCount) ? 3 : 1;
                    if (currentLevel >= unlockedMediumLevel && levelPhase == 1) {
                        unlockedMediumLevel = currentLevel + 1;
                    }
                    break;
                }
                case 3: {
                    levelPhase = (currentLevel >= hardLevelCount) ? 3 : 1;
                    if (currentLevel >= unlockedHardLevel && levelPhase == 1) {
                        unlockedHardLevel = currentLevel + 1;
                    }
                    break;
                }
                default:
                    break;
            }
            // The win message holds for winDelay ms before the screen change further below.
            messageEndTime = now + winDelay;
            messageLines = Utility.wrapText(new String[]{compText}, GameCanvas.screenWidth, 1, true);
        } else if (endlessMode && levelPhase == 0 && collectedCount >= endlessTarget) {
            totalScore += comboSum;
            SoundPlayer.play(7, false, true);
            levelPhase = 3;
            messageEndTime = now + winDelay;
            messageLines = Utility.wrapText(new String[]{compText}, GameCanvas.screenWidth, 1, true);
        }
        // Loss once the cloud's lower edge passes the basket row; clip 8 plays and the loss
        // message holds for winDelay ms.
        if (dropY / 10 + cloudHeight > floorY && levelPhase == 0) {
            SoundPlayer.play(8, false, true);
            messageEndTime = now + winDelay;
            levelPhase = 2;
            messageLines = Utility.wrapText(new String[]{goverText}, GameCanvas.screenWidth, 1, true);
            totalScore += comboSum;
        }
        // After the message time the next level opens on its briefing screen with the stacks
        // cleared.
        if (levelPhase == 1 && messageEndTime <= now) {
            currentLevel++;
            setScreen(6, 2);
        }
        // Finishing the set or the endless target leads to the victory screen and a loss to the
        // loss screen; both reset mode to 0.
        if (levelPhase == 3 && messageEndTime <= now) {
            mode = 0;
            setScreen(5, 2);
        }
        if (levelPhase == 2 && messageEndTime <= now) {
            mode = 0;
            setScreen(4, 2);
        }
    }

    /**
     * Returns the basket type currently under a lane. The lane maps to position lane modulo
     * laneOrder.length; once the row has moved half a cell or more, the neighbouring basket counts
     * instead: with cellWidth 40 and scrollOffset 25 lane i gets position i - 1, with -25 it gets
     * i + 1, wrapping at the ends.
     */
    private int basketUnder(int lane) {
        int i = lane % laneOrder.length;
        if (i < 0) {
            i += laneOrder.length;
        }
        if (absValue(scrollOffset) < cellWidth >> 1) {
            return laneOrder[i];
        }
        if (scrollOffset > 0) {
            if (i > 0) {
                return laneOrder[i - 1];
            }
            return laneOrder[laneOrder.length - 1];
        }
        if (i < laneOrder.length - 1) {
            return laneOrder[i + 1];
        }
        return laneOrder[0];
    }

    /**
     * Starts a catch for every bird past its hanging time whose type matches the basket under it,
     * all sharing one fallStart; other birds keep dropping by speed.
     */
    private void checkCatch() {
        for (int i = 0; i < laneCount; i++) {
            // No new catch while birds are still falling. Every matching bird that has left the
            // cloud starts falling at the same fallStart, so simultaneous catches form a combo.
            if (laneFalling[i]) {
                return;
            }
        }
        long now = paused ? pausedElapsed : (System.currentTimeMillis() - timeOffset);
        for (int lane = 0; lane < laneCount; lane++) {
            if (laneSprite[lane] == basketUnder(lane) && laneExpiry[lane] <= now) {
                fallStart = now;
                laneFalling[lane] = true;
            }
        }
    }

    private static int absValue(int a) {
        return (a < 0) ? (-a) : a;
    }

    private static int minInt(int a, int b) {
        return (a < b) ? a : b;
    }

    private static int maxInt(int a, int b) {
        return (a > b) ? a : b;
    }

    /**
     * Returns 0 to a - 1 from the generator's value with the sign bit cleared; for a of 0 or less
     * it returns a itself, so randomInt(0) is 0.
     */
    static int randomInt(int a) {
        return (a > 0) ? ((random.nextInt() & Integer.MAX_VALUE) % a) : a;
    }

    /**
     * Applies an action number: 1 lifts the cloud to the top, 2 sets the collected count to the
     * target outside endless play so the next updateGame completes the level, 3 unlocks every
     * level of each mode, and 4 opens screen 15 when the main menu is showing, pushing the menu on
     * the stack.
     */
    final void onKeyAction(int action) {
        switch (action) {
            case 1: {
                dropY = 0;
                break;
            }
            case 2: {
                if (!endlessMode) {
                    collectedCount = targetCount;
                }
                break;
            }
            case 3: {
                unlockedEasyLevel = easyLevelCount;
                unlockedMediumLevel = mediumLevelCount;
                unlockedHardLevel = hardLevelCount;
                break;
            }
            case 4: {
                if (state == 7) {
                    setScreen(15, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes sound setting, both save slots, unlocked levels, player name and the records table as
     * one record in the "birdflu" store. The field order must match loadGame exactly. The record
     * count goes out as a single byte, so it is read back as 0 to 255.
     */
    final void saveGame() {
        RecordStore store = null;
        try {
            Menu.init();
            int[] scores = Menu.recordScores;
            String[] names = Menu.recordNames;
            store = RecordStore.openRecordStore("birdflu", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(SoundPlayer.isEnabled());
            out.writeBoolean(hasSave);
            out.writeInt(savedScore);
            out.writeInt(savedCollected);
            out.writeInt(savedDropY);
            out.writeInt(savedLanes.length);
            for (int i = 0; i < savedLanes.length; i++) {
                out.writeInt(savedLanes[i]);
            }
            out.writeInt(savedSprites.length);
            for (int i = 0; i < savedSprites.length; i++) {
                out.writeInt(savedSprites[i]);
            }
            out.writeBoolean(hasHighSave);
            out.writeInt(highSavedScore);
            out.writeInt(highSavedLevel);
            out.writeInt(highSavedMode);
            out.writeInt(unlockedEasyLevel);
            out.writeInt(unlockedMediumLevel);
            out.writeInt(unlockedHardLevel);
            out.writeUTF(Menu.playerName);
            out.write(names.length);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            // A new store has no records, so the first save adds what becomes record 1; later
            // saves overwrite record 1, the one loadGame reads.
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
            System.gc();
        } catch (Exception ex) {
            // A failed write still closes the store.
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Reads the record written by saveGame field by field in the same order. When the store is
     * empty, Menu.setRecords gets back Menu's own current arrays; when reading fails partway, the
     * fields read before the failure keep their new values.
     */
    private void loadGame() {
        Menu.init();
        int[] scores = Menu.recordScores;
        String[] names = Menu.recordNames;
        try {
            RecordStore store = RecordStore.openRecordStore("birdflu", true);
            if (store.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                SoundPlayer.setEnabled(in.readBoolean());
                hasSave = in.readBoolean();
                savedScore = in.readInt();
                savedCollected = in.readInt();
                savedDropY = in.readInt();
                savedLanes = new int[in.readInt()];
                for (int i = 0; i < savedLanes.length; i++) {
                    savedLanes[i] = in.readInt();
                }
                savedSprites = new int[in.readInt()];
                for (int i = 0; i < savedSprites.length; i++) {
                    savedSprites[i] = in.readInt();
                }
                hasHighSave = in.readBoolean();
                highSavedScore = in.readInt();
                highSavedLevel = in.readInt();
                highSavedMode = in.readInt();
                unlockedEasyLevel = in.readInt();
                unlockedMediumLevel = in.readInt();
                unlockedHardLevel = in.readInt();
                Menu.playerName = in.readUTF();
                // One byte holding the number of record entries, matching the single byte saveGame
                // writes.
                int recordCount = in.read();
                scores = new int[recordCount];
                names = new String[scores.length];
                for (int i = 0; i < recordCount; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
                in.close();
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
        }
        Menu.setRecords(names, scores);
    }

    /**
     * Unpauses and restarts the music for the current screen. On the play screen a resume needs
     * force, so only explicit calls restart play; on other screens any call clears the pause.
     * Paused at game time 5000 and resumed at wall time 100000, timeOffset becomes 95000 and game
     * time continues from 5000.
     */
    static void resumeGame(boolean force) {
        if (paused && (state != 3 || force)) {
            timeOffset = System.currentTimeMillis() - pausedElapsed;
            paused = false;
            // The pause text gives way to the message of a level that has ended meanwhile.
            messageLines = (levelPhase == 0) ? null : Utility.wrapText(new String[]{(levelPhase == 2) ? goverText : compText}, GameCanvas.screenWidth, 1, true);
        }
        // Clip 9 loops on the loss, victory, briefing, help, records, name-entry and facts
        // screens; clip 0 on the main and pause menus.
        switch (state) {
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 17: {
                SoundPlayer.play(9, true, false);
                break;
            }
            case 7:
            case 8: {
                SoundPlayer.play(0, true, false);
                break;
            }
            default:
                break;
        }
        Utility.flush();
    }

    /**
     * Freezes game time and shows the pause text on the play screen or when forced, and stops
     * sound in every case. pausedElapsed is set only on the first call of a pause, so repeated
     * calls keep the original freeze point.
     */
    static void pauseGame(boolean force) {
        Utility.flush();
        if (state == 3 || force) {
            if (!paused) {
                pausedElapsed = System.currentTimeMillis() - timeOffset;
            }
            messageLines = Utility.wrapText(new String[]{pauseText}, GameCanvas.screenWidth, 1, true);
            paused = true;
        }
        SoundPlayer.stop();
    }

    /**
     * Draws the current screen. Screens 3 to 5 draw the background, then the lanes, cloud, baskets
     * and counters or the victory scene according to levelPhase, then the menu layer and the
     * blinking centre message; the other screens draw Menu only, with a progress bar on screen 2.
     */
    final void paintGame() {
        switch (state) {
            case 1: {
                Menu.draw();
                return;
            }
            case 2: {
                Menu.draw();
                Menu.drawProgress(loadProgress, basketSprite);
                return;
            }
            case 3:
            case 4:
            case 5: {
                Graphics graphics = GameCanvas.graphics;
                long now = paused ? pausedElapsed : (System.currentTimeMillis() - timeOffset);
                // The colour fill covers the screen when the level image is missing or smaller
                // than the screen.
                if (levelImage == null || levelImage.getHeight() < GameCanvas.screenHeight || levelImage.getWidth() < GameCanvas.screenWidth) {
                    graphics.setColor(colors[0]);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (levelImage != null) {
                    graphics.drawImage(levelImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                switch (levelPhase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Birds are centred in their cell; a caught bird is drawn at its frozen
                        // laneY plus its time-based fall offset.
                        for (int i = 0; i < laneCount; i++) {
                            if (laneSprite[i] >= 0 && laneSprite[i] < spriteTypes) {
                                birdAnimations[laneSprite[i]].draw(offsetX + i * cellWidth + (cellWidth - birdAnimations[laneSprite[i]].width >> 1), laneY[i] / 100 + (laneFalling[i] ? laneFallOffset[i] : 0));
                            }
                            // A mark equal to spriteTypes draws the score label. Lower values
                            // draw that bird type's icon.
                            if (laneMark[i] >= 0 && laneMark[i] <= spriteTypes) {
                                if (laneMark[i] == spriteTypes) {
                                    Utility.drawText(1, laneLabel[i], offsetX + i * cellWidth + (cellWidth >> 1), floorY - dropStep + laneDelay[i], Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    birdIcons[laneMark[i]].draw(offsetX + i * cellWidth + (cellWidth - birdIcons[laneMark[i]].width >> 1), floorY - birdIcons[laneMark[i]].height - dropStep + laneDelay[i]);
                                }
                            }
                        }
                        // Bird animations advance once per paint, so their frame rate follows the
                        // paint rate.
                        for (int i = 0; i < spriteTypes; i++) {
                            birdAnimations[i].nextFrame();
                        }
                        if (cloudImage != null) {
                            graphics.drawImage(cloudImage, GameCanvas.screenWidth >> 1, dropY / 10, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Extra cells are drawn past each side to cover the margins while the row
                        // is shifted: with offsetX 20, cellWidth 40 and scrollOffset 10, one cell
                        // is added on the left (30 pixels, rounded up) and one on the right (10
                        // pixels).
                        int leftEdge = offsetX + scrollOffset;
                        int leftCells = (leftEdge % cellWidth == 0) ? (leftEdge / cellWidth) : (leftEdge / cellWidth + 1);
                        int rightEdge = offsetX - scrollOffset;
                        int rightCells = (rightEdge % cellWidth == 0) ? (rightEdge / cellWidth) : (rightEdge / cellWidth + 1);
                        for (int cell = -leftCells; cell < laneCount + rightCells; cell++) {
                            int index = cell % laneOrder.length;
                            if (index < 0) {
                                index += laneOrder.length;
                            }
                            basketSprite.setFrame(laneOrder[index]);
                            basketSprite.draw(offsetX + scrollOffset + cell * cellWidth, floorY);
                        }
                        // The corner counter shows birds still needed, not below 0, or in endless
                        // play the number collected; the score is drawn top left.
                        if (!endlessMode) {
                            int remaining = targetCount - collectedCount;
                            if (remaining < 0) {
                                remaining = 0;
                            }
                            Utility.drawText(0, new StringBuffer().append(leftText).append(": ").append(remaining).toString(), GameCanvas.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            Utility.drawText(0, new StringBuffer().append(saveBText).append(": ").append(collectedCount).toString(), GameCanvas.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
                        }
                        Utility.drawText(0, new StringBuffer().append(totalScore).toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
                        // The text is visible while (messageDeadline - now) / blinkPeriod is even:
                        // with blinkPeriod 250, 1000 ms left is shown and 800 ms left is hidden.
                        // Each line is offset from the cloud's middle by half a font height times
                        // (count - 2i - 1), so two lines sit half a line above and below it.
                        if (levelLines != null && messageDeadline >= now && levelPhase == 0) {
                            if ((messageDeadline - now) / blinkPeriod % 2L == 0L) {
                                for (int i = 0; i < levelLines.length; i++) {
                                    Utility.drawText(1, levelLines[i], GameCanvas.screenWidth >> 1, dropY / 10 + (cloudHeight >> 1) - (Utility.fontHeight(1) >> 1) * (levelLines.length - (i << 1) - 1), Graphics.BASELINE | Graphics.HCENTER);
                                }
                            }
                            break;
                        }
                        // Once the deadline passes or the level leaves phase 0, the text is
                        // cleared so it cannot return.
                        levelLines = null;
                        messageDeadline = 0L;
                        break;
                    }
                    // Victory scene: rising birds from Menu's arrays, the cloud at the top, and
                    // the cycling basket row with each type's bird drawn above its basket.
                    case 5: {
                        for (int i = 0; i < Menu.birdIds.length; i++) {
                            if (Menu.birdIds[i] != -1) {
                                birdAnimations[Menu.birdIds[i]].draw(Menu.birdX[i], Menu.birdY[i]);
                            }
                        }
                        for (int i = 0; i < spriteTypes; i++) {
                            birdAnimations[i].nextFrame();
                        }
                        if (cloudImage != null) {
                            graphics.drawImage(cloudImage, GameCanvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                        }
                        int leftEdge = offsetX + scrollOffset;
                        int leftCells = (leftEdge % cellWidth == 0) ? (leftEdge / cellWidth) : (leftEdge / cellWidth + 1);
                        int rightEdge = offsetX - scrollOffset;
                        int rightCells = (rightEdge % cellWidth == 0) ? (rightEdge / cellWidth) : (rightEdge / cellWidth + 1);
                        for (int cell = -leftCells; cell < laneCount + rightCells; cell++) {
                            int index = cell % laneOrder.length;
                            if (index < 0) {
                                index += laneOrder.length;
                            }
                            basketSprite.setFrame(laneOrder[index]);
                            basketSprite.draw(offsetX + scrollOffset + cell * cellWidth + (cellWidth - basketSprite.width >> 1), floorY);
                            victoryBirds[laneOrder[index]].draw(offsetX + scrollOffset + cell * cellWidth + (cellWidth - victoryBirds[laneOrder[index]].width >> 1), floorY - victoryBirds[laneOrder[index]].width);
                        }
                        break;
                    }
                    default:
                        break;
                }
                Menu.draw();
                // While paused, game time equals pausedElapsed, so the difference is 0 and the
                // pause text stays lit; otherwise the message blinks with the time left to
                // messageEndTime.
                if ((levelPhase != 0 || paused) && ((paused ? pausedElapsed : messageEndTime) - now) / blinkPeriod % 2L == 0L) {
                    for (int i = 0; i < messageLines.length; i++) {
                        Utility.drawText(1, messageLines[i], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - (Utility.fontHeight(1) >> 1) * (messageLines.length - (i << 1) - 1), Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
                return;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                Menu.draw();
                return;
            }
            default:
                return;
        }
    }

    /**
     * Called each frame. The first call runs the whole loading sequence with progress screens;
     * afterwards each call handles input and logic for the current screen and moves between
     * screens through setScreen.
     */
    final void update() {
        if (needsInit) {
            // The value indices follow the field declarations from birdFrameCount to fallTime.
            int[] vars = Utility.toInts(Utility.splitText("__VARS", true, '|'), 0);
            birdFrameCount = vars[0];
            spriteTypes = vars[1];
            spawnTimePerBird = vars[2];
            levelsPerBackground = vars[3];
            targetStep = vars[4];
            baseTarget = vars[5];
            scoreStep = vars[6];
            endlessTarget = vars[7];
            endlessTypeCount = vars[8];
            endlessBasketCount = vars[9];
            hardTypeBase = vars[10];
            hardTargetBase = vars[11];
            hardBasketCount = vars[12];
            tickPeriod = vars[13];
            cycleWindow = vars[14];
            spawnDelay = vars[15];
            winDelay = vars[16];
            flashDelay = vars[17];
            maxDrop = vars[18];
            minDrop = vars[19];
            blinkPeriod = vars[20];
            fallTime = vars[21];
            Utility.sleep(Utility.frameStep);
            // Screen 1 loads the colours and the menu palette before anything else is drawn.
            setScreen(1, 2);
            setProgress(0);
            long start = System.currentTimeMillis();
            FrameAnimation.load("");
            String[] trayFrames = new String[spriteTypes];
            for (int i = 0; i < spriteTypes; i++) {
                trayFrames[i] = new StringBuffer().append("t").append(i).toString();
            }
            basketSprite = FrameAnimation.createAnimation(trayFrames);
            // The first screen stays up for at least one frameTime even when loading is faster.
            long wait = Utility.frameTime - (System.currentTimeMillis() - start);
            if (wait > 0L) {
                Utility.sleep(wait);
            }
            setScreen(2, 2);
            setProgress(10);
            factsText = Utility.getText("_FACTS");
            manyText = Utility.getText("_MANY");
            extText = Utility.getText("_EXT");
            compText = Utility.getText("_COMP");
            menuText = Utility.getText("_MENU");
            levelLabel = Utility.getText("_LVL");
            goverText = Utility.getText("_GOVER");
            saveText = Utility.getText("_SAVE");
            loadText = Utility.getText("_LOAD");
            emText = Utility.getText("_EM");
            mmText = Utility.getText("_MM");
            hmText = Utility.getText("_HM");
            contText = Utility.getText("_CONT");
            modeText = Utility.getText("_MODE");
            startText = Utility.getText("_STRT");
            helpText = Utility.getText("_HLP");
            aboutText = Utility.getText("_ABOUT");
            recordsText = Utility.getText("_RECORDS");
            threeKeysText = Utility.getText("_THREEKEYS");
            oneKeyText = Utility.getText("_ONEKEY");
            quickGameText = Utility.getText("_QGAME");
            moreGamesText = Utility.getText("_MOREGAMES");
            enterNameText = Utility.getText("_ENTERNAME");
            pauseText = Utility.getText("_PAUSE");
            doubleText = Utility.getText("_DOUBLE");
            tripleText = Utility.getText("_TRIPLE");
            quatraText = Utility.getText("_QUATRA");
            pentaText = Utility.getText("_PENTA");
            superText = Utility.getText("_SUPER");
            saveBText = Utility.getText("_SAVEB");
            leftText = Utility.getText("_LEFT");
            setProgress(20);
            // Count the consecutive level background images
            int found = 0;
            boolean exists;
            // Probes "level1", "level2" and so on until one fails to load, so backgrounds must be
            // numbered without gaps from 1; each probe loads the full image and drops it.
            do {
                exists = FrameAnimation.loadImageFile(new StringBuffer().append("level").append(found + 1).toString()) != null;
                if (exists) {
                    found++;
                }
                Utility.sleep(Utility.frameStep);
            } while (exists);
            levelImageCount = found;
            setProgress(30);
            // Clip slots by the index used in play calls: 0 menu music, 1 a miss, 2 to 5 combos of
            // that size (5 also for larger ones), 6 a plain catch, 7 a completed level, 8 a lost
            // level, 9 the other screens' music.
            String[] soundFiles = new String[10];
            soundFiles[2] = "duble";
            soundFiles[3] = "triple";
            soundFiles[4] = "quatra";
            soundFiles[5] = "penta";
            soundFiles[0] = "intro";
            soundFiles[1] = "dead";
            soundFiles[6] = "save";
            soundFiles[8] = "game_over";
            soundFiles[7] = "level_complete";
            soundFiles[9] = "hof";
            SoundPlayer.loadClips(soundFiles);
            setProgress(40);
            easyLevelCount = Utility.splitText("__CFG_EASY", true, ';').length;
            mediumLevelCount = Utility.splitText("__CFG_MEDI", true, ';').length;
            // Shift binds looser than minus, so this is easy + 2 * (medium - easy): 20 and 20 give
            // 20 hard levels, 20 and 25 give 30.
            hardLevelCount = easyLevelCount + (mediumLevelCount - easyLevelCount << 1);
            setProgress(50);
            birdAnimations = new FrameAnimation[spriteTypes];
            birdIcons = new FrameAnimation[spriteTypes];
            String[] birdFrames = new String[birdFrameCount];
            for (int type = 0; type < spriteTypes; type++) {
                // Frame names are "b" + type + frame number, and the type's icon is "b" + type.
                for (int frame = 0; frame < birdFrameCount; frame++) {
                    birdFrames[frame] = new StringBuffer().append("b").append(type).append(frame).toString();
                }
                birdAnimations[type] = FrameAnimation.createAnimation(birdFrames);
                birdIcons[type] = FrameAnimation.createSingle(new StringBuffer().append("b").append(type).toString());
            }
            setProgress(60);
            needsInit = false;
            cloudImage = FrameAnimation.loadImage("clouds", "dop");
            int cloudsWidth = GameCanvas.screenWidth;
            if (cloudImage != null) {
                cloudHeight = cloudImage.getHeight();
                cloudsWidth = cloudImage.getWidth();
            }
            if (!needsInit) {
                setProgress(70);
                // A cell is the wider of the basket plus half its height and the first bird icon:
                // a 30 by 20 basket and a 36-pixel icon give 40.
                cellWidth = maxInt(basketSprite.width + (basketSprite.height >> 1), birdIcons[0].width);
                if (cloudImage != null) {
                    // Lanes fill the narrower of cloud and screen: 176 pixels and 40-pixel cells
                    // give 4 lanes.
                    laneCount = minInt(cloudsWidth, GameCanvas.screenWidth) / cellWidth;
                } else {
                    laneCount = GameCanvas.screenWidth / cellWidth;
                }
                // Half the leftover width: (176 - 160) / 2 = 8.
                offsetX = GameCanvas.screenWidth - cellWidth * laneCount >> 1;
                String[] softKeyIcons = {"s0", "s1", "-", "x"};
                int iconHeight = 0;
                // The tallest soft-key icon sets how much room the basket row leaves above the
                // bottom edge.
                for (int i = 0; i < softKeyIcons.length; i++) {
                    FrameAnimation icon = FrameAnimation.createSingle(softKeyIcons[i]);
                    if (icon != null && icon.height > iconHeight) {
                        iconHeight = icon.height;
                    }
                }
                // Leaves room below the baskets for the soft-key icons plus Menu.menuGap, and
                // above that for the basket height and the basket's side padding within its cell.
                floorY = GameCanvas.screenHeight - basketSprite.height - (cellWidth - basketSprite.width >> 1) - (iconHeight + Menu.menuGap);
                // On a 320-pixel screen dropStep is 20 - 5 = 15 and halfDropStep is 7.
                dropStep = (GameCanvas.screenHeight >> 4) - (GameCanvas.screenHeight >> 6);
                halfDropStep = dropStep >> 1;
                birdOverhang = birdAnimations[0].height - basketSprite.height;
                fastSpeed = (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 6);
                slowSpeed = fastSpeed - (GameCanvas.screenHeight >> 4) + (GameCanvas.screenHeight >> 6);
                if (!needsInit) {
                    setProgress(80);
                    laneMark = new int[laneCount];
                    laneDelay = new int[laneCount];
                    laneSprite = new int[laneCount];
                    laneY = new int[laneCount];
                    laneFallOffset = new int[laneCount];
                    laneExpiry = new long[laneCount];
                    laneFalling = new boolean[laneCount];
                    laneSpeed = new int[laneCount];
                    laneLabel = new String[laneCount];
                    spritePoints = new int[spriteTypes];
                    for (int i = 0; i < spriteTypes; i++) {
                        spritePoints[i] = scoreStep * (i + 1);
                    }
                    // These are set only here from oneKeyMode. Switching the control mode in the
                    // menu later keeps these values.
                    laneSpeed[0] = oneKeyMode ? fastSpeed : slowSpeed;
                    // Speeds rise with the index: one-key play adds a quarter of slowSpeed per
                    // step, three-key play half of fastSpeed. With fastSpeed 75 and slowSpeed 60,
                    // one-key play gives 75, 75, 90, 105 and three-key play 60, 112, 149, 186.
                    for (int i = 1; i < laneCount; i++) {
                        if (oneKeyMode) {
                            laneSpeed[i] = slowSpeed + i * (slowSpeed >> 2);
                        } else {
                            laneSpeed[i] = fastSpeed + i * (fastSpeed >> 1);
                        }
                    }
                    if (!needsInit) {
                        setProgress(90);
                        // Saved settings, slots and records are in place before the main menu
                        // appears.
                        loadGame();
                        if (!needsInit) {
                            setProgress(100);
                            setScreen(7, 2);
                        }
                    }
                }
            }
        }
        switch (state) {
            case 1:
            case 2:
                return;
            case 3: {
                if (!oneKeyMode) {
                    // A new scroll starts only when none is running, so a held key does not stack
                    // shifts.
                    if ((Utility.leftPressed || Utility.rightPressed) && scrollSpeed == 0) {
                        scrollSpeed = Utility.leftPressed ? -1 : 1;
                        nextTickTime = paused ? pausedElapsed : System.currentTimeMillis() - timeOffset + tickPeriod;
                    }
                    if (Utility.keyUp || Utility.keyDown || Utility.keyFire) {
                        checkCatch();
                    }
                } else if (Utility.keyOk) {
                    checkCatch();
                }
                // Input is applied first, so a catch or scroll started this frame is processed by
                // updateGame in the same frame.
                updateGame();
                // The pause key opens the pause menu with play pushed on the stack, or resumes if
                // already paused.
                if (Utility.keyPause) {
                    if (!paused) {
                        setScreen(8, 0);
                        return;
                    }
                    resumeGame(true);
                    return;
                }
                // Toggles sound and rebuilds the play screen with action 3, which skips stopping
                // the sound.
                if (Utility.keySound) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(3, 3);
                    return;
                }
                break;
            }
            case 4: {
                // drift cycles through -1, 0 and 1, changing every two frameTime periods of
                // wall-clock time; each bird moves by -drift * menuGap / 4 pixels, and birds
                // exactly one sprite height above the top also jump a random distance up to the
                // screen width.
                long drift = System.currentTimeMillis() / (Utility.frameTime << 1) % 3L - 1L;
                for (int i = 0; i < Menu.birdX.length; i++) {
                    if (Menu.birdIds[i] >= 0 && Menu.birdIds[i] < spriteTypes && Menu.birdY[i] == -birdAnimations[Menu.birdIds[i]].height) {
                        Menu.birdX[i] = (int) (Menu.birdX[i] + drift * randomInt(GameCanvas.screenWidth));
                    }
                    Menu.birdX[i] = (int) (Menu.birdX[i] - (drift * Menu.menuGap >> 2));
                }
                if (System.currentTimeMillis() / Utility.frameStep % 4L == 0L) {
                    Menu.nextBirdTime = 0L;
                }
                messageLines = Utility.wrapText(new String[]{Utility.getText("YOU_LOSE")}, GameCanvas.screenWidth, 1, true);
                Menu.update();
                // Continuing leads to name entry after the bird arrays are cut to spriteTypes
                // empty slots. Cancel toggles sound and rebuilds this screen with action 3, which
                // keeps the bird arrays.
                if (Menu.selected) {
                    Menu.birdY = new int[spriteTypes];
                    Menu.birdX = new int[spriteTypes];
                    Menu.birdIds = new int[spriteTypes];
                    Menu.birdSpeed = new int[spriteTypes];
                    for (int i = 0; i < spriteTypes; i++) {
                        Menu.birdIds[i] = -1;
                    }
                    setScreen(11, 2);
                    return;
                }
                if (Menu.cancelled) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(4, 3);
                }
                break;
            }
            case 5: {
                messageLines = Utility.wrapText(new String[]{Utility.getText("YOU_WIN")}, GameCanvas.screenWidth, 1, true);
                long now = System.currentTimeMillis();
                // Each tickPeriod sets the row speed to basketSprite.width / 8 pixels per update
                // and steps every victory bird's frame once.
                if (nextTickTime <= now) {
                    nextTickTime = now + tickPeriod;
                    scrollSpeed = basketSprite.width >> 3;
                    for (int i = 0; i < spriteTypes; i++) {
                        victoryBirds[i].nextFrame();
                    }
                }
                scrollOffset += scrollSpeed;
                int shift = 0;
                // Only past a full cell does the row rotate and stop until the next tick.
                if (scrollOffset > cellWidth) {
                    shift = 1;
                } else if (scrollOffset <= -cellWidth) {
                    shift = -1;
                }
                if (shift != 0) {
                    scrollOffset = 0;
                    scrollSpeed = 0;
                    // Rotate the basket order by one position in the shift direction
                    int carried = 0;
                    for (int pos = 0; absValue(pos) < laneOrder.length; pos += shift) {
                        int index = pos % laneOrder.length;
                        if (index < 0) {
                            index += laneOrder.length;
                        }
                        int previous = (pos - shift) % laneOrder.length;
                        if (previous < 0) {
                            previous += laneOrder.length;
                        }
                        int held = carried;
                        carried = laneOrder[index];
                        laneOrder[index] = (pos == 0) ? laneOrder[previous] : held;
                    }
                }
                // Birds rise by their speed until their y is at or above cloudHeight -
                // birdOverhang, then their slot is freed.
                for (int i = 0; i < Menu.birdIds.length; i++) {
                    if (Menu.birdIds[i] != -1) {
                        if (Menu.birdY[i] > cloudHeight - birdOverhang) {
                            Menu.birdY[i] -= Menu.birdSpeed[i];
                        } else {
                            Menu.birdIds[i] = -1;
                        }
                    }
                }
                // After the delay, one bird starts in the first free slot at the bottom edge. Its
                // speed is 1 + randomInt(2 * (spriteTypes - type)), so with 5 types a type-1 bird
                // gets 1 to 8 pixels per update. The next start comes Menu.birdMinDelay plus a
                // random part of the delay range later.
                if (now > Menu.nextBirdTime) {
                    for (int i = 0; i < Menu.birdIds.length; i++) {
                        if (Menu.birdIds[i] == -1) {
                            Menu.nextBirdTime = now + Menu.birdMinDelay + randomInt(Menu.birdMaxDelay - Menu.birdMinDelay);
                            Menu.birdIds[i] = randomInt(spriteTypes);
                            Menu.birdSpeed[i] = 1 + randomInt(spriteTypes - Menu.birdIds[i] << 1);
                            Menu.birdX[i] = randomInt(GameCanvas.screenWidth - birdAnimations[Menu.birdIds[i]].width);
                            Menu.birdY[i] = GameCanvas.screenHeight - birdAnimations[Menu.birdIds[i]].height;
                            break;
                        }
                    }
                }
                Menu.update();
                if (Menu.selected) {
                    // Leaving the victory screen drops the victoryBirds copies.
                    victoryBirds = null;
                    setScreen(11, 2);
                    return;
                }
                if (Menu.cancelled) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(5, 3);
                    return;
                }
                break;
            }
            // Briefing: selecting starts play with the stacks cleared, and cancelling returns to
            // the stacked screen.
            case 6: {
                Menu.update();
                if (Menu.selected) {
                    setScreen(3, 2);
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            case 7: {
                Menu.update();
                if (Menu.cancelled) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(7, 3);
                    return;
                }
                if (Menu.selected) {
                    // Indices follow the list built for screen 7: start, quick game, key mode,
                    // help, records, about, then more games when enabled, then exit; without more
                    // games, index 6 is exit.
                    switch (Menu.selectedIndex) {
                        case 0: {
                            setScreen(18, 0);
                            return;
                        }
                        case 1: {
                            // With an endless save, screen 19 offers load or new game; otherwise a
                            // fresh endless game starts from score 0.
                            if (hasSave) {
                                setScreen(19, 0);
                                return;
                            }
                            mode = 0;
                            totalScore = 0;
                            endlessMode = true;
                            currentLevel = -1;
                            setScreen(6, 0);
                            return;
                        }
                        case 2: {
                            // Flipping the key mode rebuilds the menu with action 4, so the label
                            // changes without stopping or restarting the menu music.
                            oneKeyMode = !oneKeyMode;
                            setScreen(7, 4);
                            return;
                        }
                        case 3: {
                            setScreen(9, 0);
                            return;
                        }
                        case 4: {
                            setScreen(10, 0);
                            return;
                        }
                        case 5: {
                            setScreen(12, 0);
                            return;
                        }
                        case 6: {
                            setScreen(Utility.moreGamesEnabled ? 13 : 14, 0);
                            return;
                        }
                        case 7: {
                            setScreen(14, 0);
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            // Pause menu; indices follow its list: continue, save, help, records, facts, menu.
            case 8: {
                Menu.update();
                if (Menu.selected) {
                    switch (Menu.selectedIndex) {
                        case 0: {
                            // Action 1 pops back to play, which was pushed when the pause menu
                            // opened, and resumeGame(true) then unpauses.
                            setScreen(3, 1);
                            resumeGame(true);
                            break;
                        }
                        case 1: {
                            setScreen(20, 0);
                            break;
                        }
                        case 2: {
                            setScreen(9, 0);
                            break;
                        }
                        case 3: {
                            setScreen(10, 0);
                            break;
                        }
                        case 4: {
                            setScreen(17, 0);
                            break;
                        }
                        case 5: {
                            // Unpausing before leaving keeps paused from staying true, which would
                            // make the next updateGame return at once. Then a score above the
                            // stored one, the total in endless play or the level-start score
                            // otherwise, leads to the save prompt, else to the main menu with the
                            // stacks cleared.
                            resumeGame(true);
                            if ((endlessMode ? totalScore : levelStartScore) > (endlessMode ? savedScore : highSavedScore)) {
                                setScreen(22, 0);
                                break;
                            }
                            setScreen(7, 2);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (Menu.cancelled) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(8, 3);
                    return;
                }
                break;
            }
            case 9:
            case 10: {
                Menu.update();
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            // Name entry: selecting pops the records screen that setScreen(11) pushed; cancel
            // toggles sound and rebuilds with action 3, which does not push again.
            case 11: {
                Menu.update();
                if (Menu.selected) {
                    setScreen(10, 1);
                    return;
                }
                if (Menu.cancelled) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    setScreen(11, 3);
                    return;
                }
                break;
            }
            case 12:
            case 15: {
                Menu.update();
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            case 13: {
                Menu.update();
                if (!Menu.cancelled && !Menu.selected) {
                    break;
                }
                if (Menu.selected) {
                    Utility.running = !GameCanvas.openUrl(Utility.getText("URL"));
                }
                setScreen(7, 1);
                return;
            }
            // Exit confirmation: selecting clears Utility.running.
            case 14: {
                Menu.update();
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                if (Menu.selected) {
                    Utility.running = false;
                    return;
                }
                break;
            }
            // The level list counts down from the highest unlocked level, so item i is level
            // unlocked - i: unlocked 5 and index 2 give level 3.
            case 16: {
                Menu.update();
                if (Menu.selected) {
                    totalScore = 0;
                    endlessMode = false;
                    switch (mode) {
                        case 1: {
                            currentLevel = unlockedEasyLevel - Menu.selectedIndex;
                            break;
                        }
                        case 2: {
                            currentLevel = unlockedMediumLevel - Menu.selectedIndex;
                            break;
                        }
                        case 3: {
                            currentLevel = unlockedHardLevel - Menu.selectedIndex;
                            break;
                        }
                        default:
                            break;
                    }
                    setScreen(6, 0);
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            // Selecting rebuilds this screen with action 3, which picks another random tip.
            case 17: {
                Menu.update();
                if (Menu.selected) {
                    setScreen(17, 3);
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(8, 1);
                    return;
                }
                break;
            }
            case 18: {
                Menu.update();
                if (Menu.selected) {
                    // Without a saved game the list has no load entry at the top
                    int choice = Menu.selectedIndex;
                    if (!hasHighSave) {
                        choice++;
                    }
                    switch (choice) {
                        case 0: {
                            // Loads the level save: its mode, its level, and the score from that
                            // level's start.
                            totalScore = highSavedScore;
                            endlessMode = false;
                            currentLevel = highSavedLevel;
                            mode = highSavedMode;
                            setScreen(6, 0);
                            break;
                        }
                        case 1: {
                            totalScore = 0;
                            endlessMode = false;
                            mode = 1;
                            // When more than level 1 is unlocked, the level list chooses the
                            // start; otherwise level 1 starts directly.
                            if (unlockedEasyLevel > 1) {
                                setScreen(16, 0);
                                break;
                            }
                            currentLevel = 1;
                            setScreen(6, 0);
                            break;
                        }
                        case 2: {
                            totalScore = 0;
                            endlessMode = false;
                            mode = 2;
                            if (unlockedMediumLevel > 1) {
                                setScreen(16, 0);
                                break;
                            }
                            currentLevel = 1;
                            setScreen(6, 0);
                            break;
                        }
                        case 3: {
                            totalScore = 0;
                            endlessMode = false;
                            mode = 3;
                            if (unlockedHardLevel > 1) {
                                setScreen(16, 0);
                                break;
                            }
                            currentLevel = 1;
                            setScreen(6, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            case 19: {
                Menu.update();
                if (Menu.selected) {
                    switch (Menu.selectedIndex) {
                        // setScreen(6) runs setupLevel first, and the saved baskets, types, cloud
                        // position and count then replace what it built; in the other order the
                        // fresh level would overwrite the save.
                        case 0: {
                            mode = 0;
                            endlessMode = true;
                            currentLevel = -1;
                            setScreen(6, 0);
                            if (hasSave) {
                                totalScore = savedScore;
                                targetOrder = savedSprites;
                                laneOrder = savedLanes;
                                dropY = savedDropY;
                                collectedCount = savedCollected;
                            }
                            break;
                        }
                        case 1: {
                            mode = 0;
                            totalScore = 0;
                            endlessMode = true;
                            currentLevel = -1;
                            setScreen(6, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(7, 1);
                    return;
                }
                break;
            }
            // Save question (20) and saved notice (21): selecting enters 21 with action 3, which
            // copies progress into the save fields; cancel pops back to the pause menu.
            case 20:
            case 21: {
                Menu.update();
                if (Menu.cancelled) {
                    setScreen(8, 1);
                    return;
                }
                if (Menu.selected) {
                    setScreen(21, 3);
                    return;
                }
                break;
            }
            // Save prompt after leaving a game. Selecting clears the stacks to the main menu and
            // opens screen 21 pushed above it, so backing out lands on the main menu; cancel goes
            // straight to the main menu.
            case 22: {
                Menu.update();
                if (Menu.selected) {
                    setScreen(7, 2);
                    setScreen(21, 0);
                    return;
                }
                if (Menu.cancelled) {
                    setScreen(7, 2);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same name as the record store that saveGame and loadGame open.
     */
    static String getAppName() {
        return "birdflu";
    }

    /**
     * Stores the bar value, repaints at once and waits two frame steps so each loading stage is
     * seen.
     */
    private static void setProgress(int value) {
        loadProgress = value;
        Utility.canvas.repaintNow();
        Utility.sleep(Utility.frameStep << 1);
    }

    /**
     * Switches to screen newState and builds its menu. Action 0 pushes the current screen,
     * selection and cursor; 1 returns to the last pushed screen and its selection and cursor,
     * using newState only when the stack is empty; 2 clears the stacks; 3 and 4 keep the current
     * sound, and 4 also skips the main menu's music restart.
     */
    private void setScreen(int newState, int action) {
        boolean keepSound = false;

        switch (action) {
            case 0: // Push current state onto stacks
                stateStack.addElement(new Integer(state));
                selectionStack.addElement(new Integer(Menu.selectedIndex));
                cursorStack.addElement(new Integer(Menu.cursor));
                break;

            case 1: // Pop from stacks and return to previous state
                if (!stateStack.isEmpty()) {
                    // Only the state is popped here; selection and cursor are popped after the new
                    // menu has been built, so they override its defaults.
                    newState = ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue();
                    stateStack.removeElementAt(stateStack.size() - 1);
                }
                break;

            case 2: // Clear all stacks
                stateStack.removeAllElements();
                selectionStack.removeAllElements();
                cursorStack.removeAllElements();
                break;

            case 3:
            case 4:
                keepSound = true;
                break;

            default:
                break;
        }

        if (!keepSound && action != 4) {
            SoundPlayer.stop();
        }

        state = newState;

        switch (state) {
            case 1: {
                colors = Utility.toInts(Utility.splitText("__COLORS", true, '|'), 11394544);
                Menu.setColors(spriteTypes, colors[0], colors[1], colors[2], colors[3], colors[4], colors[5]);
                break;
            }
            case 3: {
                // The play screen shows a sound icon, "s1" or "s0", only if at least one in-play
                // clip loaded.
                boolean hasGameSounds = SoundPlayer.isLoaded(7) || SoundPlayer.isLoaded(8)
                        || SoundPlayer.isLoaded(2) || SoundPlayer.isLoaded(3)
                        || SoundPlayer.isLoaded(4) || SoundPlayer.isLoaded(5)
                        || SoundPlayer.isLoaded(1) || SoundPlayer.isLoaded(6);
                Menu.setItems(null, 0, null, hasGameSounds ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null,
                        "-", keepSound, null);
                break;
            }
            case 4: {
                boolean hasMusic = SoundPlayer.isLoaded(9);
                // Phase 4 matches no scene case in paintGame, so the loss screen shows only
                // background, menu layer and message.
                levelPhase = 4;
                Menu.setItems(null, 0, null, hasMusic ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null,
                        "-", keepSound, birdAnimations);
                SoundPlayer.play(9, true, !keepSound);
                if (!keepSound) {
                    // Four slots per bird type, all empty, for the birds the loss screen moves;
                    // rebuilds with action 3 skip this reset.
                    Menu.birdY = new int[spriteTypes << 2];
                    Menu.birdX = new int[spriteTypes << 2];
                    Menu.birdIds = new int[spriteTypes << 2];
                    Menu.birdSpeed = new int[spriteTypes << 2];
                    for (int i = 0; i < spriteTypes << 2; i++) {
                        Menu.birdIds[i] = -1;
                    }
                }
                break;
            }
            case 5: {
                boolean hasMusic = SoundPlayer.isLoaded(9);
                // A fresh entry builds the victory scene: copies of the bird animations stepped
                // only on ticks, a wall-clock tick timer, and one basket per type in type order.
                if (!keepSound) {
                    levelPhase = 5;
                    victoryBirds = new FrameAnimation[spriteTypes];
                    for (int i = 0; i < spriteTypes; i++) {
                        victoryBirds[i] = new FrameAnimation(birdAnimations[i]);
                    }
                    nextTickTime = System.currentTimeMillis() + tickPeriod;
                    laneOrder = new int[spriteTypes];
                    for (int i = 0; i < spriteTypes; i++) {
                        laneOrder[i] = i;
                    }
                }
                Menu.setItems(null, 0, null, hasMusic ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null,
                        "-", keepSound, null);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 6: {
                // setupLevel runs when the briefing opens, so level data, levelStartScore and
                // timers are ready before play starts.
                setupLevel(currentLevel);
                String[] levelInfo = {""};
                // Level 1 and endless play (level -1) show the rules with the target count, or
                // manyText in endless play, and the key hint for the current mode; later levels
                // show a random tip.
                if (currentLevel <= 1) {
                    levelInfo[0] = new StringBuffer().append(Utility.getText("__BRIF1"))
                            .append(endlessMode ? new StringBuffer().append(" ").append(manyText).toString()
                                    : new StringBuffer().append(" ").append(targetCount).toString())
                            .append(" ").append(Utility.getText("__BRIF2"))
                            .append(" ").append(oneKeyMode ? Utility.getText("__BRIF3") : Utility.getText("__BRIF4"))
                            .toString();
                } else {
                    String[] tips = Utility.splitText("__TIPS", true, '|');
                    if (tips.length > 0) {
                        levelInfo[0] = tips[randomInt(tips.length)];
                    }
                }
                // The back icon appears only when there is a screen to return to.
                Menu.setItems(levelInfo, 9, endlessMode ? quickGameText : new StringBuffer().append(levelLabel).append(" ").append(currentLevel).toString(),
                        stateStack.size() > 0 ? "x" : null, "-", keepSound, null);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 7: {
                boolean hasMenuSounds = SoundPlayer.isLoaded(0);
                // The list order must match the indices handled for screen 7 in update.
                String[] menuList = new String[Utility.moreGamesEnabled ? 8 : 7];
                int index = 0;
                menuList[index++] = startText;
                menuList[index++] = quickGameText;
                menuList[index++] = oneKeyMode ? oneKeyText : threeKeysText;
                menuList[index++] = helpText;
                menuList[index++] = recordsText;
                menuList[index++] = aboutText;
                if (Utility.moreGamesEnabled) {
                    menuList[index++] = moreGamesText;
                }
                menuList[index] = extText;
                Menu.setItems(menuList, 1, menuText, hasMenuSounds ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null,
                        "-", keepSound, birdAnimations);
                if (action != 4) {
                    SoundPlayer.play(0, true, !keepSound);
                }
                break;
            }
            case 8: {
                boolean hasPauseSounds = SoundPlayer.isLoaded(0);
                // state is already 8 here, so pauseGame needs force to freeze game time and show
                // the pause text.
                pauseGame(true);
                String[] pauseMenu = new String[6];
                pauseMenu[0] = contText;
                pauseMenu[1] = saveText;
                pauseMenu[2] = helpText;
                pauseMenu[3] = recordsText;
                pauseMenu[4] = factsText;
                pauseMenu[5] = menuText;
                Menu.setItems(pauseMenu, 5, pauseText, hasPauseSounds ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null,
                        "-", keepSound, birdAnimations);
                SoundPlayer.play(0, true, !keepSound);
                break;
            }
            case 9: {
                Menu.setItems(new String[]{Utility.getText("__STORY")}, 3, helpText, "x", "-", keepSound, null);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 10: {
                Menu.setItems(null, 2, recordsText, "x", "i", keepSound, null);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 11: {
                boolean hasNameSounds = SoundPlayer.isLoaded(9);
                // A qualifying score on a fresh entry opens name entry. Otherwise screen 10 opens
                // directly with the stacks cleared and the main menu pushed beneath it. A rebuild
                // with keepSound shows name entry again without pushing.
                if (Menu.canEnter(totalScore) && !keepSound) {
                    Menu.setItems(new String[]{Utility.getText("__USEARROWS")}, 4, enterNameText,
                            hasNameSounds ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null, "-", keepSound,
                            birdAnimations);
                    SoundPlayer.play(9, true, !keepSound);
                    // After name entry return to the records, then to the main menu
                    stateStack.addElement(new Integer(7));
                    selectionStack.addElement(new Integer(0));
                    cursorStack.addElement(new Integer(0));
                    stateStack.addElement(new Integer(10));
                    selectionStack.addElement(new Integer(-1));
                    cursorStack.addElement(new Integer(0));
                    break;
                }
                if (!keepSound) {
                    setScreen(10, 2);
                    stateStack.addElement(new Integer(7));
                    selectionStack.addElement(new Integer(0));
                    cursorStack.addElement(new Integer(0));
                    break;
                }
                Menu.setItems(new String[]{Utility.getText("__USEARROWS")}, 4, enterNameText,
                        hasNameSounds ? new StringBuffer().append("s").append(SoundPlayer.isEnabled() ? 1 : 0).toString() : null, "-", keepSound,
                        birdAnimations);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 12: {
                // The version comes from the application descriptor property, with a fixed
                // fallback when it is absent.
                String buildVersion = Utility.midlet.getAppProperty("MIDlet-Version");
                if (buildVersion == null) {
                    buildVersion = "1.0.0";
                }
                Menu.setItems(new String[]{"GAMESTUDIO",
                        new StringBuffer().append(Utility.getText("VERSION")).append(" : ").append(buildVersion).toString(),
                        Utility.getText("EMAIL")}, 7, null, "x", null, keepSound, null);
                break;
            }
            case 13: {
                Menu.setItems(new String[]{Utility.getText("__OPEN")}, 9, moreGamesText, "x", "-", keepSound, null);
                break;
            }
            case 14: {
                Menu.setItems(new String[]{Utility.getText("__ISEXIT")}, 9, extText, "x", "-", keepSound, birdAnimations);
                break;
            }
            case 15: {
                Menu.setItems(new String[]{"PORTING:", "JOHN SMITH", "JOHN@GAMESTUDIO.EXAMPLE"}, 7, null, "x", null, keepSound, null);
                break;
            }
            case 16: {
                int levels = 1;
                switch (mode) {
                    case 1:
                        levels = unlockedEasyLevel;
                        break;
                    case 2:
                        levels = unlockedMediumLevel;
                        break;
                    case 3:
                        levels = unlockedHardLevel;
                        break;
                    default:
                        break;
                }
                // Items run from the highest unlocked level down to 1, matching the index
                // arithmetic for screen 16 in update.
                String[] levelSelectItems = new String[levels];
                for (int i = 0; i < levels; i++) {
                    levelSelectItems[i] = new StringBuffer().append(levelLabel).append(" ").append(levels - i).toString();
                }
                Menu.setItems(levelSelectItems, 5, contText, "x", "-", keepSound, birdAnimations);
                break;
            }
            case 17: {
                String[] tips = Utility.splitText("__TIPS", true, '|');
                Menu.setItems(new String[]{tips[randomInt(tips.length)]}, 9, factsText, "x", "-", keepSound, birdAnimations);
                SoundPlayer.play(9, true, !keepSound);
                break;
            }
            case 18: {
                int index = 0;
                String[] modeItems;
                // The load entry is listed only with a level save; update shifts the index by one
                // when it is absent.
                if (hasHighSave) {
                    modeItems = new String[4];
                    modeItems[index++] = loadText;
                } else {
                    modeItems = new String[3];
                }
                modeItems[index++] = emText;
                modeItems[index++] = mmText;
                modeItems[index] = hmText;
                Menu.setItems(modeItems, 5, modeText, "x", "-", keepSound, birdAnimations);
                break;
            }
            case 19: {
                String[] continueItems = new String[2];
                continueItems[0] = loadText;
                continueItems[1] = startText;
                Menu.setItems(continueItems, 5, quickGameText, "x", "-", keepSound, birdAnimations);
                break;
            }
            case 20: {
                String[] saveItems = new String[5];
                saveItems[0] = new StringBuffer().append(Utility.getText("__HVSAVE")).append(":").toString();
                saveItems[4] = Utility.getText("__ISREWRITE");
                // Endless play shows the endless slot and level play the level slot, each followed
                // by the overwrite question.
                if (endlessMode && hasSave) {
                    saveItems[1] = quickGameText;
                    saveItems[2] = new StringBuffer().append(Utility.getText("SCORE")).append(": ").append(savedScore).toString();
                    saveItems[3] = new StringBuffer().append(saveBText).append(": ").append(savedCollected).toString();
                    Menu.setItems(saveItems, 9, saveText, "x", "-", keepSound, birdAnimations);
                    break;
                }
                if (!endlessMode && hasHighSave) {
                    saveItems[1] = new StringBuffer().append(modeText).append(": ").toString();
                    switch (highSavedMode) {
                        case 1:
                            saveItems[1] = new StringBuffer().append(saveItems[1]).append(emText).toString();
                            break;
                        case 2:
                            saveItems[1] = new StringBuffer().append(saveItems[1]).append(mmText).toString();
                            break;
                        case 3:
                            saveItems[1] = new StringBuffer().append(saveItems[1]).append(hmText).toString();
                            break;
                        default:
                            break;
                    }
                    saveItems[2] = new StringBuffer().append(levelLabel).append(": ").append(highSavedLevel).toString();
                    saveItems[3] = new StringBuffer().append(Utility.getText("SCORE")).append(": ").append(highSavedScore).toString();
                    Menu.setItems(saveItems, 9, saveText, "x", "-", keepSound, birdAnimations);
                    break;
                }
                // Nothing saved yet: save directly without pushing this screen
                setScreen(21, 0);
                // The nested call pushed screen 20; removing that entry leaves the pause menu on
                // top, so backing out of 21 returns there.
                if (!stateStack.isEmpty()) {
                    stateStack.removeElementAt(stateStack.size() - 1);
                }
                if (!selectionStack.isEmpty()) {
                    selectionStack.removeElementAt(selectionStack.size() - 1);
                }
                if (!cursorStack.isEmpty()) {
                    cursorStack.removeElementAt(cursorStack.size() - 1);
                }
                break;
            }
            case 21: {
                // Endless saves keep the full play state; level saves keep only the score at level
                // start, the level and the mode, so a loaded level starts over.
                if (endlessMode) {
                    hasSave = true;
                    savedScore = totalScore;
                    savedSprites = targetOrder;
                    savedLanes = laneOrder;
                    savedDropY = dropY;
                    savedCollected = collectedCount;
                } else {
                    hasHighSave = true;
                    highSavedScore = levelStartScore;
                    highSavedLevel = currentLevel;
                    highSavedMode = mode;
                }
                Menu.setItems(new String[]{Utility.getText("__ISSAVE")}, 9, saveText, "x", null, keepSound, birdAnimations);
                break;
            }
            case 22: {
                String[] finalItems;
                // Three items when a stored save can be compared, two without one.
                if (endlessMode ? hasSave : hasHighSave) {
                    finalItems = new String[3];
                } else {
                    finalItems = new String[2];
                }
                String savedModeSuffix = "";
                int index = 0;
                switch (highSavedMode) {
                    case 1:
                        savedModeSuffix = new StringBuffer().append(" (").append(emText).append(")").toString();
                        break;
                    case 2:
                        savedModeSuffix = new StringBuffer().append(" (").append(mmText).append(")").toString();
                        break;
                    case 3:
                        savedModeSuffix = new StringBuffer().append(" (").append(hmText).append(")").toString();
                        break;
                    default:
                        break;
                }
                String modeSuffix = "";
                switch (mode) {
                    case 1:
                        modeSuffix = new StringBuffer().append(" (").append(emText).append(")").toString();
                        break;
                    case 2:
                        modeSuffix = new StringBuffer().append(" (").append(mmText).append(")").toString();
                        break;
                    case 3:
                        modeSuffix = new StringBuffer().append(" (").append(hmText).append(")").toString();
                        break;
                    default:
                        break;
                }
                // Mode names are appended only in level play when the current mode differs from
                // the saved one.
                finalItems[index++] = new StringBuffer().append(Utility.getText("__CURSC")).append(": ").append(endlessMode ? totalScore : levelStartScore)
                        .append(!endlessMode && mode != highSavedMode ? modeSuffix : "").toString();
                if (endlessMode ? hasSave : hasHighSave) {
                    finalItems[index++] = new StringBuffer().append(Utility.getText("__SAVSC")).append(": ").append(endlessMode ? savedScore : highSavedScore)
                            .append(!endlessMode && mode != highSavedMode ? savedModeSuffix : "").toString();
                }
                finalItems[index] = Utility.getText("__ISRESAVE");
                Menu.setItems(finalItems, 9, saveText, "x", "-", keepSound, birdAnimations);
                break;
            }
            default:
                break;
        }

        Utility.sleep(10L);
        Utility.flush();

        // Restore menu selection if popping back
        if (action == 1) {
            if (!selectionStack.isEmpty()) {
                Menu.selectedIndex = ((Integer) selectionStack.elementAt(selectionStack.size() - 1)).intValue();
                selectionStack.removeElementAt(selectionStack.size() - 1);
            }
            if (!cursorStack.isEmpty()) {
                Menu.cursor = ((Integer) cursorStack.elementAt(cursorStack.size() - 1)).intValue();
                cursorStack.removeElementAt(cursorStack.size() - 1);
            }
        }
    }

    /**
     * Forwards touches. On the play screen a touch above the basket row sets both catch keys,
     * covering both control modes; in three-key play a touch in the basket band scrolls left on
     * the left half and right otherwise. Menu receives every touch as well.
     */
    static void pointerPressed(int x, int y) {
        if (state == 3) {
            if (y < floorY - Menu.menuGap) {
                Utility.keyOk = true;
                Utility.keyDown = true;
            } else if (!oneKeyMode && y < floorY + basketSprite.height + Menu.menuGap) {
                if (x <= GameCanvas.screenWidth >> 1) {
                    Utility.leftPressed = true;
                } else {
                    Utility.rightPressed = true;
                }
            }
        }
        Menu.onPointer(x, y);
    }
}
