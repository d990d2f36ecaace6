package billiards;

import app.splash.SplashScreen;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Serves as the canvas, as the command listener for every menu screen, and as the Runnable whose
 * run body is used both by the start-up thread and by each game-loop thread.
 */
public class BilliardsCanvas extends FullCanvas implements CommandListener, Runnable {

    /**
     * When true, states 6, 8 and 10 sleep between simulation or display passes; when false those
     * passes run back to back.
     */
    public static boolean animating = true;

    public static final int ballRadius = 6;
    public static final int screenWidth = 128;
    public static final int screenHeight = 128;
    public static final int stateNone = 0;
    public static final int tableMarginTop = 31;
    public static final int pocketIndexZero = 0;
    public static final int pocketIndexOne = 0;
    public static final int tableLeft = 10;
    public static final int tableBottom = 81;
    public static final int tableTop = 10;
    public static final int tableRight = 118;
    public static final int pocketNone = 0;
    public static final int colorWhite = 0xffffff;
    public static final int colorYellow = 0xffff00;

    public static final int ballTypeCue = 0;
    public static final int ballTypeOne = 1;
    public static final int ballTypeTwo = 2;
    public static final int stateIdle = 0;
    public static final int stateAiming = 1;
    public static final int stateShooting = 2;
    public static final int stateSettling = 3;
    public static final int statePocketing = 4;
    public static final int stateFoul = 5;
    public static final int stateMenu = 6;
    public static final int stateHelp = 7;
    public static final int stateOptions = 8;
    public static final int stateScore = 9;
    public static final int stateEnd = 10;
    public static final int stateReset = 11;
    public static final int stateCueBall = 12;
    public static final int stateRestart = 13;
    public static final int stateBreak = 14;
    public static final int stateTurnOver = 15;
    public static final int stateWin = 16;
    public static final int stateLose = 17;
    public static final int stateExit = 18;
    public static final int levelEasy = 1;
    public static final int levelMedium = 2;
    /**
     * Ten balls: index 0 is the cue ball and 1 to 9 the object balls; tableBalls, savedBalls,
     * startPositions and the columns of the ball image strip are all laid out by this index.
     */
    public static final int ballCount = 10;
    public static final int cueOffset = 6;
    public static final int cueLength = 6;
    public static final int spinLimit = 2;
    public static final int powerMax = 32;
    public static final int powerStep = 20;
    public static final int maxShots = 12;
    public static final int maxFrames = 340;
    /**
     * Match lengths offered in the options list; BilliardsMIDlet.score indexes this array, and a
     * player needs length / 2 + 1 frames, so 3, 7 and 15 call for 2, 4 and 8 frames won.
     */
    public static final int shotCountLevels[] = new int[]{
        3,
        7,
        15
    };

    public static final int dirUp = 0;
    public static final int dirRight = 1;
    public static final int dirDown = 2;
    public static final int dirLeft = 3;
    public static final int dirNone = 4;
    public static final int illuminationOff = 0;
    public static final int illuminationOn = 1;
    public static final int soundToggle = 2;
    /**
     * Panel positions in screen pixels, by row: 0 the current player's marker, 1 the first foul
     * mark, 2 the centre of the spin dot, 3 the next-ball icon, 4 the baseline of the power meter.
     */
    public static final int hudCoords[][] = new int[][]{
        {6, 5},
        {7, 16},
        {44, 12},
        {108, 10},
        {54, 21}
    };

    public static final int menuPlay = 0;
    public static final int menuOptions = 1;
    public static final int menuHelp = 2;
    public static final int menuAbout = 3;
    public static final int menuExit = 4;
    public static final int menuBack = 5;
    public static final int menuNew = 6;
    public static final int menuResume = 7;
    public static final int menuScore = 8;
    public static final int menuLevel = 9;

    /**
     * Scoreboard positions for state 18: 0 frames needed, 1 match length, 2 and 3 the two player
     * markers, 4 and 5 the start of each player's row of frame tokens, 6 the winner's marker, 7
     * and 8 the two arrow spots, 9 the winning message.
     */
    public static final int scoreboardCoords[][] = new int[][]{
        {25, 14},
        {96, 14},
        {14, 27},
        {14, 37},
        {37, 27},
        {37, 37},
        {57, 69},
        {4, 60},
        {83, 60},
        {43, 59}
    };
    public static final int hudX = 35;
    public static final int hudY = 36;
    public static final int keyNone = 0;
    public static final int keyUp = 1;
    public static final int keyDown = 2;
    public static final int keyLeft = 3;
    public static final int keyRight = 4;
    /**
     * Coefficients of the aim rotations: rotateAimRight and rotateAimLeft multiply them in fixed
     * point by ballDistance squared.
     */
    public static final int rotationScale = 255;
    public static final int rotationStep = 23;
    /**
     * Fixed-point distance from the cue ball to the aim point as placed by aimAtBall and
     * resetBalls; the rotations are built on its square.
     */
    public static final int ballDistance = FixedPoint.fromInt(20);
    /**
     * Fixed-point spacing between successive dots of the guide line that predictPath computes.
     */
    public static final int cueDistance = FixedPoint.fromInt(16);
    public static final int spinSteps = 4;
    /**
     * Distance the cue ball moves per 100 ms tick while a human places it by hand in state 14.
     */
    public static final int nudgeStep = FixedPoint.fromInt(2);
    public static final int tableWidth = 500;
    public static final int tableHeight = 500;
    public static final int shotLimit = 10;
    public static final int playerCount = 3;
    public static final int humanPlayer = 1;
    public static final int aiPlayer = 2;
    public static final int startLives = 3;
    public static final int bonusPoints = 4;
    public static final int penaltyPoints = 5;
    public static final int timeLimit = 1000;
    /**
     * Numeric state of the run loop and of paint: 0 start-up, 1 splash, 2 menus or paused, 3 lag
     * set-up, 4 and 5 the two lag meters, 6 lag roll, 7 aiming, 8 shot rolling, 9 shot power
     * meter, 10 computer thinking display, 11 computer trial, 12 computer's chosen shot, 14 ball
     * in hand, 15 foul, 16 legal shot, 17 turn change, 18 scoreboard.
     */
    private int gameState;
    /**
     * State to return to on Resume: pauseGame parks the interrupted state here, and nextState
     * redirects later transitions here while paused.
     */
    private int savedState;
    /**
     * 1 pits a human against the computer, who plays as players[1]; 2 is two humans taking turns.
     */
    private int gameMode;
    private Image tableBuffer;
    private Graphics tableGraphics;
    private Image overlayBuffer;
    private Graphics overlayGraphics;
    private Display display;
    /**
     * Stop request for the game loop, which runs only while this is false; startGame sets it so
     * that an earlier loop ends.
     */
    private volatile boolean running;
    private boolean paused;
    /**
     * Set by run as its thread finishes; startGame waits for it before launching the next loop.
     */
    private volatile boolean finished;
    /**
     * The two lag balls, created by startGame and used only by states 3 to 6 and simulateMotion.
     */
    private Ball balls[];
    /**
     * The ten playing balls indexed by number, created once in loadImages and reused for every
     * frame and match.
     */
    private Ball tableBalls[];
    private Ball cueBall;
    private Ball targetBall;
    /**
     * Snapshot of the layout that the computer's trial shots start from; allocated only in mode 1.
     */
    private Ball savedBalls[];
    private GameState players[];
    private GameState computerPlayer;
    private int currentPlayer;
    /**
     * Fixed-point aim point; aimShot sends the cue ball from its centre toward this point, so only
     * its direction from the cue ball decides the shot.
     */
    private int aimX;
    private int aimY;
    private int savedAimX;
    private int savedAimY;
    private int legalTrials;
    private int foulTrials;
    /**
     * Candidate the computer will play, where candidate n is the starting aim turned by
     * turnAimBy(n).
     */
    private int bestCandidate;
    /**
     * Simulation passes in the current trial; at 340 the trial's balls are frozen so the trial
     * ends.
     */
    private int frameTicks;
    /**
     * Armed by takeShot and cleared by simulateTable at the shot's first ball-to-ball contact, so
     * only that contact is judged.
     */
    private boolean firstContactPending;
    /**
     * Power meter value: a human sees it cycle from 0 to 10 and fires at the current value, while
     * the computer raises it until it equals maxPower.
     */
    private int powerLevel;
    /**
     * Meter target for the computer, drawn at random for its lag and for each real shot.
     */
    private int maxPower;
    /**
     * Toggled every tick in state 14 so the cue ball blinks while being placed.
     */
    private boolean cueVisible;
    /**
     * Held-key flags: set on press, cleared on release in any state, and polled every 100 ms by
     * run.
     */
    public static boolean moveLeft = false;
    public static boolean moveRight = false;
    public static boolean moveUp = false;
    public static boolean moveDown = false;
    /**
     * Four fixed-point (x, y) dots of the guide line, recomputed by predictPath on each aiming
     * paint.
     */
    private int predictedPath[][];
    private boolean gameWon;
    /**
     * Side spin from 1 to 5, changed with keys 1 and 3; prepareTurn sets 3, which adds nothing.
     */
    private int spin;
    /**
     * Set when a human shoots with spin other than 3; simulateTable applies the spin at the next
     * cushion impact and clears it.
     */
    private boolean spinRequested;
    /**
     * Set by resumeGame so paint states 8 and 11 draw one full frame after the menus.
     */
    private boolean repaintPending;
    private StringTable strings;
    /**
     * Index last chosen in the main menu, reselected when the menu is rebuilt.
     */
    private int menuIndex;
    private int lives;
    private Form aboutForm;
    private Form helpForm;
    private Command okCommand;
    private List mainMenu;
    private List gameMenu;
    private List languageList;
    private List shotList;
    private List illuminationList;
    /**
     * Rack as (x, y) pixel pairs, ball i at entries 2i and 2i + 1: the cue ball at (100, 42), ball
     * 1 at the apex (59, 42) and ball 9 at (47, 42) in the middle of a five-row diamond; the
     * static block turns them into fixed point.
     */
    public static int startPositions[] = {
        100, 42, 59, 42, 53, 39, 53, 45, 47, 36,
        47, 48, 41, 39, 41, 45, 35, 42, 47, 42
    };
    /**
     * cueIndex and nineSpotIndex are offsets into startPositions for the cue ball's and ball 9's
     * start spots, used when those balls are put back on the table.
     */
    public static int cueIndex = 0;
    public static int nineSpotIndex = 18;
    public static int tableImageWidth;
    public static int tableImageHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Six pocket centres in pixels, at the four corners and the middle of both long cushions;
     * converted to fixed point by the static block and read by nearPocket and findNearestPocket.
     */
    public static int pocketPositions[][] = new int[][]{
        {8, 8},
        {64, 4},
        {120, 8},
        {8, 83},
        {64, 86},
        {120, 83}
    };
    /**
     * A radius of 5 px; the static block makes it fixed point and nearPocket squares it.
     */
    public static int pocketRadius = 5;
    /**
     * Images shared by the drawing code; loadImages fills all but splashImage, and several are
     * strips cut into cells by clipping: ballImage in 6-px cells, spinImage in three rows,
     * digitStrip in six rows, powerImage in a 5 by 2 grid, arrowImage in three cells and
     * digitsImage in ten.
     */
    public static Image splashImage = null;
    public static Image tableImage = null;
    public static Image ballImage = null;
    public static Image powerImage = null;
    public static Image hudImage = null;
    public static Image spinImage = null;
    public static Image digitStrip = null;
    public static Image digitsImage = null;
    public static Image arrowImage = null;
    public static Image pocketImage = null;
    public static Image hitMarkImage = null;
    public static Image helpImage = null;

    static {
        for (int i = 0; i < pocketPositions.length; i++) {
            pocketPositions[i][0] =
                    FixedPoint.fromInt(pocketPositions[i][0]);
            pocketPositions[i][1] =
                    FixedPoint.fromInt(pocketPositions[i][1]);
        }

        pocketRadius = FixedPoint.fromInt(pocketRadius);
        for (int i = 0; i < startPositions.length; i++) {
            startPositions[i] =
                    FixedPoint.fromInt(startPositions[i]);
        }
    }

    /**
     * Starts the start-up thread: with gameState 0, run shows the splash screen, loads settings
     * and images and opens the main menu.
     */
    public BilliardsCanvas(Display display) {
        tableBuffer = null;
        tableGraphics = null;
        overlayBuffer = null;
        overlayGraphics = null;
        strings = null;
        okCommand = null;
        cueVisible = true;
        gameState = 0;
        savedState = 0;
        this.display = display;
        running = true;
        finished = false;
        paused = false;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Loads every game image, builds the table buffer sized to the table image and the overlay
     * buffer sized to the panel image, and creates the ten balls; it runs in the start-up thread
     * before state 2, and every game state's paint depends on it.
     */
    public void loadImages() {
        tableImage = GameUtil.loadImage("b00.png");
        ballImage = GameUtil.loadImage("a01.png");
        powerImage = GameUtil.loadImage("i01.png");
        arrowImage = GameUtil.loadImage("i03.png");
        helpImage = GameUtil.loadImage("i04.png");
        hudImage = GameUtil.loadImage("i05.png");
        spinImage = GameUtil.loadImage("i06.png");
        digitStrip = GameUtil.loadImage("i07.png");
        digitsImage = GameUtil.loadImage("i08.png");
        pocketImage = GameUtil.loadImage("i10.png");
        hitMarkImage = GameUtil.loadImage("i11.png");
        tableImageWidth = tableImage.getWidth();
        tableImageHeight = tableImage.getHeight();
        // Table drawing goes into this buffer, which paint copies to the screen 31 px down.
        tableBuffer = Image.createImage(tableImageWidth, tableImageHeight);
        tableGraphics = tableBuffer.getGraphics();
        bufferWidth = pocketImage.getWidth();
        bufferHeight = pocketImage.getHeight();
        // The panel is composed here and copied to the screen's top left corner after the table.
        overlayBuffer = Image.createImage(bufferWidth, bufferHeight);
        overlayGraphics = overlayBuffer.getGraphics();
        tableBalls = new Ball[ballCount];

        for (int i = 0; i < ballCount; i++) {
            tableBalls[i] = new Ball();
            // number is read by isLowestBall.
            tableBalls[i].number = i;
        }

        // cueBall and targetBall alias entries of tableBalls, so moving or pocketing them changes
        // the table balls themselves.
        cueBall = tableBalls[ballTypeCue];
        targetBall = tableBalls[ballCount - 1];
        predictedPath = new int[4][2];
    }

    /**
     * Dispatches by screen: main-menu entries are matched by their label text in the current
     * language, so the Resume entry inserted at index 0 while paused does not shift the mapping;
     * the option lists save a changed setting and return to the options menu.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenu) {
            menuIndex = mainMenu.getSelectedIndex();
            String label = mainMenu.getString(menuIndex);
            // strings[13] starts a game against the computer (mode 1) and strings[14] a game
            // between two players (mode 2); both put the canvas on screen first.
            if (label.equals(strings.strings[13])) {
                display.setCurrent(this);
                gameMode = 1;
                startGame();
            } else if (label.equals(strings.strings[14])) {
                display.setCurrent(this);
                gameMode = 2;
                startGame();
            } else if (label.equals(strings.strings[15])) {
                showHelpForm();
            } else if (label.equals(strings.strings[17])) {
                showAboutForm();
            } else if (label.equals(strings.strings[18])) {
                display.setCurrent(new CreditsScreen(strings));
            } else if (label.equals(strings.strings[3])) {
                resumeGame();
            } else if (label.equals(strings.strings[16])) {
                showGameMenu();
            }
        } else if (displayable == helpForm) {
            // okCommand is the Back command given to each form and list, so it leads through
            // backToMenu to the main menu or the canvas.
            if (command == okCommand) {
                backToMenu();
            }
        } else if (displayable == aboutForm) {
            if (command == okCommand) {
                backToMenu();
            }
        } else if (displayable == gameMenu) {
            if (command == okCommand) {
                backToMenu();
            } else {
                int i = gameMenu.getSelectedIndex();
                if (i == 0) {
                    showShotList();
                } else if (i == 1) {
                    showLanguageList();
                } else if (i == 2) {
                    showIlluminationList();
                }
            }
        } else if (displayable == languageList) {
            if (command == okCommand) {
                int i = languageList.getSelectedIndex();
                // Settings are saved only when the choice changed; the string table switches
                // language at once, and the rebuilt options menu already shows the new language.
                if (i != BilliardsMIDlet.language) {
                    BilliardsMIDlet.language = i;
                    BilliardsMIDlet.saveSettings();
                    strings.setLanguage(i);
                }
                showGameMenu();
            }
        } else if (displayable == shotList) {
            if (command == okCommand) {
                int i = shotList.getSelectedIndex();
                if (i != BilliardsMIDlet.score) {
                    BilliardsMIDlet.score = i;
                    BilliardsMIDlet.saveSettings();
                }
                showGameMenu();
            }
        } else if (displayable == illuminationList) {
            if (command == okCommand) {
                int i = illuminationList.getSelectedIndex();
                // List index 1 means backlight on and 0 off; the new setting is saved and applied
                // through DeviceControl at level 100 or 0.
                if (i != (BilliardsMIDlet.illumination ? illuminationOn : illuminationOff)) {
                    BilliardsMIDlet.illumination = i != illuminationOff;
                    BilliardsMIDlet.saveSettings();
                    DeviceControl.setLights(0, BilliardsMIDlet.illumination ? 100 : 0);
                }
                showGameMenu();
            }
        }
    }

    /**
     * Which branch runs depends only on gameState at entry, and finished is set on leaving either
     * branch.
     */
    public void run() {
        // The constructor's thread meets gameState 0 and runs the start-up branch; every thread
        // started by startGame runs the game loop, which keeps going while running is false. While
        // paused the switch is skipped and the loop sleeps 50 ms, as it does in a state without a
        // case (2 among them); the other states pace themselves with their own sleeps.
        if (gameState != 0) {
            while (!running) {
                if (!paused) {
                    switch (gameState) {
                        // Lag set-up: both players' flags are cleared, player 0 goes first, and
                        // the lag balls sit at (100, 35) and (100, 60) for one second before
                        // player 0's meter starts.
                        case 3:
                            for (int i = 0; i < 2; i++) {
                                players[i].reset();
                            }
                            currentPlayer = 0;
                            powerLevel = 0;
                            balls[0].x = FixedPoint.fromInt(100);
                            balls[0].y = FixedPoint.fromInt(35);
                            balls[1].x = FixedPoint.fromInt(100);
                            balls[1].y = FixedPoint.fromInt(60);
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(1000);
                            nextState(4);
                            continue;

                        // Player 0's lag meter: powerLevel counts 0, 1, ..., 10 and wraps to 0,
                        // one step per 100 ms, until keyPressed fires ball 0.
                        case 4:
                            SplashScreen.sleepMillis(100);
                            if (powerLevel == 10) {
                                powerLevel = 0;
                            } else {
                                powerLevel++;
                            }
                            repaint();
                            serviceRepaints();
                            continue;

                        // Player 1's lag: the computer raises powerLevel one step per pass and,
                        // when it equals maxPower, sends ball 1 left at −500 × maxPower (maxPower
                        // 7 gives −3500); a human's meter cycles as in state 4 and keyPressed
                        // fires it.
                        case 5:
                            if (players[currentPlayer] == computerPlayer) {
                                if (powerLevel == maxPower) {
                                    balls[1].dx = -500 * powerLevel;
                                    powerLevel = 0;
                                    gameState = 6;
                                } else {
                                    powerLevel++;
                                }
                            } else if (powerLevel == 10) {
                                powerLevel = 0;
                            } else {
                                powerLevel++;
                            }
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(100);
                            continue;

                        // Lag roll: once both balls stop, a lag in which neither ball touched a
                        // cushion is replayed from state 3, and otherwise the winner becomes
                        // currentPlayer and nextTurn racks the table for that player's break.
                        case 6: {
                            simulateMotion();
                            repaint();
                            serviceRepaints();
                            boolean stopped = true;
                            for (int i = 0; i < balls.length; i++) {
                                if (balls[i].dx != 0 || balls[i].dy != 0) {
                                    stopped = false;
                                    break;
                                }
                            }
                            if (stopped) {
                                if (!players[0].cushionTouched && !players[1].cushionTouched) {
                                    gameState = 3;
                                } else {
                                    // The player whose lag ball ends closer to the head cushion breaks
                                    if (players[0].cushionTouched && players[1].cushionTouched) {
                                        // Both balls reached a cushion: the ball with the larger x
                                        // wins for its owner; equal x replays the lag and skips
                                        // the sleep below.
                                        if (balls[0].x > balls[1].x) {
                                            if (currentPlayer != 0) {
                                                switchPlayer();
                                            }
                                        } else if (balls[0].x < balls[1].x) {
                                            if (currentPlayer != 1) {
                                                switchPlayer();
                                            }
                                        } else {
                                            gameState = 3;
                                            continue;
                                        }
                                    } else if (players[0].cushionTouched) {
                                        if (currentPlayer != 0) {
                                            switchPlayer();
                                        }
                                    } else if (players[1].cushionTouched && currentPlayer != 1) {
                                        switchPlayer();
                                    }
                                    nextTurn();
                                }
                            }
                            if (animating) {
                                SplashScreen.sleepMillis(100);
                            }
                            continue;
                        }

                        // Aiming: every 100 ms a held direction key swings the aim point around
                        // the cue ball toward that direction, and the clamps stop it on the cue
                        // ball's axis instead of letting it cross. For example, holding up with
                        // the aim to the right calls rotateAimRight, which turns (d, 0) toward
                        // negative y, until aimX would pass cueBall.x and is set to it, leaving
                        // the aim straight up.
                        case 7: {
                            SplashScreen.sleepMillis(100);
                            int dx = aimX - cueBall.x;
                            int dy = aimY - cueBall.y;
                            if (moveUp) {
                                if (dx != 0) {
                                    if (dx > 0) {
                                        rotateAimRight();
                                        if (aimX - cueBall.x < 0) {
                                            aimX = cueBall.x;
                                        }
                                    } else {
                                        rotateAimLeft();
                                        if (aimX - cueBall.x > 0) {
                                            aimX = cueBall.x;
                                        }
                                    }
                                } else if (dy > 0) {
                                    rotateAimLeft();
                                }
                            } else if (moveDown) {
                                if (dx != 0) {
                                    if (dx > 0) {
                                        rotateAimLeft();
                                        if (aimX - cueBall.x < 0) {
                                            aimX = cueBall.x;
                                        }
                                    } else {
                                        rotateAimRight();
                                        if (aimX - cueBall.x > 0) {
                                            aimX = cueBall.x;
                                        }
                                    }
                                } else if (dy < 0) {
                                    rotateAimLeft();
                                }
                            } else if (moveLeft) {
                                // Left and right clamp on aimY instead, so the aim stops on the
                                // horizontal line through the cue ball; an aim pointing the other
                                // way is first turned off that line by rotateAimLeft.
                                if (dy != 0) {
                                    if (dy > 0) {
                                        rotateAimLeft();
                                        if (aimY - cueBall.y < 0) {
                                            aimY = cueBall.y;
                                        }
                                    } else {
                                        rotateAimRight();
                                        if (aimY - cueBall.y > 0) {
                                            aimY = cueBall.y;
                                        }
                                    }
                                } else if (dx > 0) {
                                    rotateAimLeft();
                                }
                            } else if (moveRight) {
                                if (dy != 0) {
                                    if (dy > 0) {
                                        rotateAimRight();
                                        if (aimY - cueBall.y < 0) {
                                            aimY = cueBall.y;
                                        }
                                    } else {
                                        rotateAimLeft();
                                        if (aimY - cueBall.y > 0) {
                                            aimY = cueBall.y;
                                        }
                                    }
                                } else if (dx < 0) {
                                    rotateAimLeft();
                                }
                            }
                            repaint();
                            serviceRepaints();
                            continue;
                        }

                        // Shot in motion: one simulateTable call of 200 time units per frame; when
                        // every ball has stopped the shot is judged, a foul going to state 15 and
                        // a legal shot to 16.
                        case 8:
                            simulateTable();
                            repaint();
                            serviceRepaints();
                            if (allBallsStopped()) {
                                powerLevel = 0;
                                if (isFoul(players[currentPlayer])) {
                                    gameState = 15;
                                } else {
                                    gameState = 16;
                                }
                            }
                            if (animating) {
                                SplashScreen.sleepMillis(100);
                            }
                            continue;

                        // Shot power meter, driven as in state 5: the computer calls aimShot once
                        // powerLevel equals maxPower, and a human fires from keyPressed.
                        case 9:
                            if (players[currentPlayer] == computerPlayer) {
                                if (powerLevel == maxPower) {
                                    aimShot(powerLevel);
                                    gameState = 8;
                                } else {
                                    powerLevel++;
                                }
                            } else if (powerLevel == 10) {
                                powerLevel = 0;
                            } else {
                                powerLevel++;
                            }
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(100);
                            continue;

                        // Shows the computer's thinking screen once, then hands over to the trial
                        // loop of state 11; nextState keeps a pause that arrives during the sleep.
                        case 10:
                            repaint();
                            serviceRepaints();
                            if (animating) {
                                SplashScreen.sleepMillis(50);
                            }
                            nextState(11);
                            continue;

                        case 11:
                            // The computer tries aim directions on a copy of the table and keeps the best one
                            frameTicks++;
                            // A trial is capped at 340 passes, after which its balls are frozen so
                            // allBallsStopped ends it. This state neither sleeps nor repaints, so
                            // trials run as fast as the thread allows.
                            if (frameTicks < 340) {
                                simulateTable();
                            } else {
                                stopBalls();
                            }
                            // firstContactPending is cleared at the first ball-to-ball contact, and hitLowestFirst is
                            // set only when that contact was the cue ball meeting the lowest
                            // object ball. A trial whose first contact failed that test is frozen
                            // at once, since isFoul will report it as a foul whatever follows.
                            if (!firstContactPending && !computerPlayer.hitLowestFirst) {
                                stopBalls();
                            }
                            if (allBallsStopped()) {
                                // Scoring a finished trial. A legal shot that pocketed something
                                // is the answer: bestCandidate keeps its candidate number and
                                // legalTrials is pushed to 20 to end the search. A legal shot that
                                // pocketed nothing counts toward the 20 legal tries and is kept in
                                // bestCandidate while that is still 0. A foul only advances
                                // foulTrials.
                                if (!isFoul(computerPlayer)) {
                                    // Example: candidates 0 to 2 foul and candidate 3 is legal
                                    // without a drop, so bestCandidate becomes 3 and legalTrials
                                    // 1; if candidate 4 then pockets a ball, bestCandidate becomes
                                    // 1 + 3 = 4 and the search ends.
                                    if (countPocketed() > 0) {
                                        bestCandidate = legalTrials + foulTrials;
                                        legalTrials = 20;
                                    } else {
                                        if (bestCandidate == 0) {
                                            bestCandidate = legalTrials + foulTrials;
                                        }
                                        legalTrials++;
                                    }
                                } else {
                                    foulTrials++;
                                }
                                // The candidate number is legalTrials + foulTrials, so at most 20
                                // legal trials and 32 candidates in all are played. Each trial
                                // resets the shooter's flags, restores the saved layout and aim,
                                // turns the aim by the candidate number and strikes at power 10.
                                if (legalTrials < 20 && legalTrials + foulTrials < 32) {
                                    takeShot();
                                    frameTicks = 0;
                                    restoreBalls();
                                    turnAimBy(legalTrials + foulTrials);
                                    aimShot(10);
                                    // Going back through state 10 redraws the thinking screen,
                                    // with one more dot, before the next trial.
                                    gameState = 10;
                                    continue;
                                }
                                // The search is over, either through a pocketing shot or by
                                // reaching the trial limits.
                                gameState = 12;
                            }
                            continue;

                        // Sets up the real shot: the layout and aim are restored, the aim is
                        // turned to bestCandidate, and the meter target is drawn with
                        // randomRange(6, 9) before state 9 fills the meter and shoots. If every
                        // trial fouled, bestCandidate is still 0, the straight aim at the lowest
                        // ball.
                        case 12:
                            takeShot();
                            restoreBalls();
                            turnAimBy(bestCandidate);
                            maxPower = GameUtil.randomRange(6, 9);
                            powerLevel = 0;
                            gameState = 9;
                            continue;

                        // Ball in hand. The computer places the cue ball with placeCueBehind and
                        // starts its search; a human moves it 2 px per tick with the held keys,
                        // clamped to 13..115 by 13..78 px (the inPlayArea bounds), while
                        // cueVisible makes it blink.
                        case 14:
                            if (players[currentPlayer] == computerPlayer) {
                                placeCueBehind();
                                prepareTurn();
                                gameState = 10;
                                continue;
                            }
                            if (moveLeft) {
                                cueBall.x -= nudgeStep;
                                cueBall.x = GameUtil.max(FixedPoint.fromInt(13), cueBall.x);
                            } else if (moveRight) {
                                cueBall.x += nudgeStep;
                                cueBall.x = GameUtil.min(cueBall.x, FixedPoint.fromInt(115));
                            } else if (moveUp) {
                                cueBall.y -= nudgeStep;
                                cueBall.y = GameUtil.max(FixedPoint.fromInt(13), cueBall.y);
                            } else if (moveDown) {
                                cueBall.y += nudgeStep;
                                cueBall.y = GameUtil.min(cueBall.y, FixedPoint.fromInt(78));
                            }
                            cueVisible = !cueVisible;
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(100);
                            continue;

                        // Foul. fouls counts this player's fouls in a row; the third gives the
                        // frame to the opponent, who becomes current and so breaks the next frame.
                        // Otherwise balls pocketed this shot stay off, except targetBall, which is
                        // respotted at (47, 42) and slid right 2 px at a time until it clears
                        // every other ball.
                        case 15:
                            // Counted before the repaint, so the foul marks drawn for this state
                            // already include this foul.
                            players[currentPlayer].fouls++;
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(1000);
                            if (players[currentPlayer].fouls == 3) {
                                switchPlayer();
                                players[currentPlayer].framesWon++;
                                nextState(18);
                                continue;
                            }
                            // Only here are this shot's drops made permanent; a pocketed cue ball
                            // keeps a nonzero code until state 17 returns it with placeCueAtStart.
                            if (countPocketed() > 0) {
                                markPocketedBalls();
                                if (targetBall.pocketed != 0) {
                                    targetBall.x = startPositions[nineSpotIndex];
                                    targetBall.y = startPositions[nineSpotIndex + 1];
                                    targetBall.pocketed = 0;
                                    while (overlapsBall(targetBall)) {
                                        targetBall.x += FixedPoint.fromInt(2);
                                    }
                                }
                            }
                            nextState(17);
                            continue;

                        // Legal shot, which ends any foul streak. Pocketing ball 9 wins the frame;
                        // pocketing other balls keeps the turn with the same player, aimed at the
                        // new lowest ball; pocketing nothing passes the turn after a one-second
                        // message.
                        case 16:
                            players[currentPlayer].fouls = 0;
                            if (countPocketed() > 0) {
                                if (targetBall.pocketed != 0) {
                                    players[currentPlayer].framesWon++;
                                    gameState = 18;
                                    continue;
                                }
                                markPocketedBalls();
                                prepareTurn();
                                if (players[currentPlayer] == computerPlayer) {
                                    gameState = 10;
                                    continue;
                                }
                                gameState = 7;
                                continue;
                            }
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(1000);
                            nextState(17);
                            continue;

                        // Turn change: shooter is read before switchPlayer so isFoul judges the
                        // shot just played, and gives the verdict of state 8, since neither the
                        // shooter's flags nor the cue ball's nonzero code have been cleared since.
                        // A foul hands the incoming player the cue ball (state 14); otherwise that
                        // player aims, or the computer searches.
                        case 17: {
                            GameState shooter = players[currentPlayer];
                            switchPlayer();
                            repaint();
                            serviceRepaints();
                            SplashScreen.sleepMillis(1000);
                            if (isFoul(shooter)) {
                                if (cueBall.pocketed != 0) {
                                    placeCueAtStart();
                                }
                                nextState(14);
                                continue;
                            }
                            prepareTurn();
                            if (players[currentPlayer] == computerPlayer) {
                                nextState(10);
                                continue;
                            }
                            nextState(7);
                            continue;
                        }

                        // Scoreboard: currentPlayer is the frame's winner here, and reaching
                        // shotCountLevels[score] / 2 + 1 frames wins the match. The loop only
                        // repaints; keyPressed starts the next frame or goes back to the menu.
                        case 18:
                            if (players[currentPlayer].framesWon == shotCountLevels[BilliardsMIDlet.score] / 2 + 1) {
                                gameWon = true;
                            }
                            repaint();
                            serviceRepaints();
                            continue;

                        default:
                            break;
                    }
                }
                SplashScreen.sleepMillis(50);
            }
        } else {
            SplashScreen sc = new SplashScreen(0);
            display.setCurrent(sc);
            sc.run();
            sc.waitUntilDone();
            BilliardsMIDlet.loadSettings();
            strings = new StringTable(BilliardsMIDlet.language);
            DeviceControl.setLights(0, BilliardsMIDlet.illumination ? 100 : 0);
            splashImage = GameUtil.loadImage("i00.png");
            // State 1 with the canvas current makes paint show the splash image and strings[0]
            // while the images below load; the short sleep lets that paint happen first.
            gameState = 1;
            display.setCurrent(this);
            SplashScreen.sleepMillis(50);
            loadImages();
            // From state 2 on the menus are in charge; this thread then ends and sets finished,
            // which startGame waits for.
            gameState = 2;
            showMainMenu();
        }
        finished = true;
    }

    /**
     * Draws the screen for the current gameState. Most states rebuild the table buffer from the
     * table image and the balls, stamp messages on it, rebuild the overlay panel, and copy the
     * table 31 px down and the overlay at the top left; anchor 20 is TOP | LEFT.
     */
    protected void paint(Graphics g) {
        switch (gameState) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // Anchor 17 (TOP | HCENTER) centres the splash at x 64 and vertically on the
                // 128-px screen; anchor 40 (BOTTOM | RIGHT) puts strings[0] in the bottom right
                // corner. The image reference is dropped after this paint.
                g.drawImage(splashImage, 64, (128 - splashImage.getHeight()) / 2, 17);
                g.setColor(0xffffff);
                g.drawString(strings.strings[0], 128, 128, 40);
                splashImage = null;
                break;
            // Lag set-up screen: both lag balls and message row 0 over the table.
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                clearBuffer();
                drawCueBalls();
                drawMessage(0);
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            // Lag meters: drawCueBalls shows only the lag ball about to be struck, with the meter
            // and the striking player's marker.
            case 4:
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                clearBuffer();
                drawCueBalls();
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPowerMeter();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                clearBuffer();
                drawCueBalls();
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            // Aiming screen: the guide dots from predictPath are 1-px points on the table buffer,
            // clipped around the table, under the full panel.
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                clearBuffer();
                drawBallsOnBuffer();
                tableGraphics.setClip(10, 10, 118, 81);
                predictPath();
                tableGraphics.setColor(0xffffff);
                for (int i = 0; i < 4; i++) {
                    int px = FixedPoint.toInt(predictedPath[i][0]);
                    int py = FixedPoint.toInt(predictedPath[i][1]);
                    tableGraphics.fillRect(px, py, 1, 1);
                }
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                drawFoulMarks(players[currentPlayer].fouls);
                drawPowerMeter();
                drawSpinDot();
                drawNextBallIcon();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            // While balls roll only the table buffer is redrawn and the panel stays from earlier
            // paints; after a resume, repaintPending forces one full frame so the panel returns.
            case 8:
                clearBuffer();
                drawBallsOnBuffer();
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                if (repaintPending) {
                    repaintPending = false;
                    drawFrame(g);
                }
                break;
            case 9:
                drawFrame(g);
                break;
            // Thinking screen: message row 4 plus 1 to 3 dots that cycle with the trial count;
            // after 4 trials, 4 % 3 = 1 gives two dots.
            case 10:
                clearBuffer();
                drawBallsOnBuffer();
                drawMessage(4);
                tableGraphics.setClip(0, 0, tableImageWidth, tableImageHeight);
                tableGraphics.setColor(0xffffff);
                for (int i = 0; i < 1 + (legalTrials + foulTrials) % 3; i++) {
                    tableGraphics.fillRect(72 + i * 5, 46, 2, 2);
                }
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                drawFoulMarks(players[currentPlayer].fouls);
                drawSpinDot();
                drawNextBallIcon();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            // Trials in state 11 draw nothing, so the screen keeps the thinking frame; only after
            // a resume is one full frame drawn.
            case 11:
                if (repaintPending) {
                    repaintPending = false;
                    drawFrame(g);
                }
                break;
            case 14:
                drawFrame(g);
                break;
            // Message screens for states 15 (row 1), 16 (row 3) and 17 (row 2) stamp the message
            // over the table buffer left by the last shot frame, without redrawing the balls.
            case 15:
                drawMessage(1);
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                drawFoulMarks(players[currentPlayer].fouls);
                drawSpinDot();
                drawNextBallIcon();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            case 16:
                drawMessage(3);
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                drawSpinDot();
                drawNextBallIcon();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            case 17:
                drawMessage(2);
                g.drawImage(tableBuffer, 0, tableMarginTop, 20);
                drawPanel();
                drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
                drawSpinDot();
                drawNextBallIcon();
                g.drawImage(overlayBuffer, 0, 0, 20);
                break;
            // Scoreboard over helpImage: frames needed and match length as digits, each player's
            // marker, one ball token per frame won (ball picture 5 for player 0 and 2 for player
            // 1, 6 px apart), and once the match is won the winner's marker and message row 5.
            case 18:
                g.drawImage(helpImage, 0, 0, 20);
                drawNumber(g, scoreboardCoords[0][0], scoreboardCoords[0][1], shotCountLevels[BilliardsMIDlet.score] / 2 + 1);
                drawNumber(g, scoreboardCoords[1][0], scoreboardCoords[1][1], shotCountLevels[BilliardsMIDlet.score]);
                drawPlayerMarker(g, scoreboardCoords[2][0], scoreboardCoords[2][1], 0);
                drawPlayerMarker(g, scoreboardCoords[3][0], scoreboardCoords[3][1], 1);
                for (int i = 0; i < players[0].framesWon; i++) {
                    drawBall(g, scoreboardCoords[4][0] + i * 6, scoreboardCoords[4][1], 5);
                }
                for (int i = 0; i < players[1].framesWon; i++) {
                    drawBall(g, scoreboardCoords[5][0] + i * 6, scoreboardCoords[5][1], 2);
                }
                if (gameWon) {
                    drawPlayerMarker(g, scoreboardCoords[6][0], scoreboardCoords[6][1], currentPlayer);
                    int length = digitStrip.getWidth();
                    int height = digitStrip.getHeight() / 6;
                    g.setClip(scoreboardCoords[9][0], scoreboardCoords[9][1], length, height);
                    g.drawImage(digitStrip, scoreboardCoords[9][0], scoreboardCoords[9][1] - 5 * height, 20);
                }
                drawScoreboardArrows(g);
                break;
            default:
                break;
        }
    }

    /**
     * arrowImage holds three cells side by side, selected by shifting the image left by a third of
     * its width per cell; before a match is won both arrow spots show cell 0, and after it the
     * winner's side (left for player 0, right for player 1) shows cell 1 and the other side cell
     * 2.
     */
    private void drawScoreboardArrows(Graphics g) {
        if (gameWon) {
            if (currentPlayer == 0) {
                g.setClip(scoreboardCoords[7][0], scoreboardCoords[7][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
                g.drawImage(arrowImage, scoreboardCoords[7][0] - arrowImage.getWidth() / 3, scoreboardCoords[7][1], 20);
                g.setClip(scoreboardCoords[8][0], scoreboardCoords[8][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
                g.drawImage(arrowImage, scoreboardCoords[8][0] - 2 * arrowImage.getWidth() / 3, scoreboardCoords[8][1], 20);
            } else {
                g.setClip(scoreboardCoords[7][0], scoreboardCoords[7][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
                g.drawImage(arrowImage, scoreboardCoords[7][0] - 2 * arrowImage.getWidth() / 3, scoreboardCoords[7][1], 20);
                g.setClip(scoreboardCoords[8][0], scoreboardCoords[8][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
                g.drawImage(arrowImage, scoreboardCoords[8][0] - arrowImage.getWidth() / 3, scoreboardCoords[8][1], 20);
            }
        } else {
            g.setClip(scoreboardCoords[7][0], scoreboardCoords[7][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
            g.drawImage(arrowImage, scoreboardCoords[7][0], scoreboardCoords[7][1], 20);
            g.setClip(scoreboardCoords[8][0], scoreboardCoords[8][1], arrowImage.getWidth() / 3, arrowImage.getHeight());
            g.drawImage(arrowImage, scoreboardCoords[8][0], scoreboardCoords[8][1], 20);
        }
    }

    /**
     * Key 9 (code 57) pauses and opens the main menu in any state but the scoreboard; other keys
     * count only in the states below, by key code ('5' = 53 fires, '2', '8', '4', '6' = 50, 56,
     * 52, 54 move) or by game action (FIRE 8, UP 1, DOWN 6, LEFT 2, RIGHT 5).
     */
    protected void keyPressed(int keyCode) {
        if (gameState != 18 && keyCode == 57) {
            pauseGame();
            showMainMenu();
            return;
        }
        int keyAction = getGameAction(keyCode);
        switch (gameState) {
            case 4:
                // Player 0's lag: ball 0 leaves left at −500 × powerLevel, so level 6 gives −3000,
                // and player 1's lag begins; if player 1 is the computer, its meter target is
                // drawn with randomRange(5, 9).
                if (keyCode == 53 || keyAction == 8) {
                    balls[0].dx = -500 * powerLevel;
                    powerLevel = 0;
                    switchPlayer();
                    if (players[currentPlayer] == computerPlayer) {
                        maxPower = GameUtil.randomRange(5, 9);
                    }
                    gameState = 5;
                }
                break;

            case 5:
                if (keyCode == 53 || keyAction == 8) {
                    // The computer's lag is fired by run, so the key is ignored on its turn.
                    if (players[currentPlayer] == computerPlayer) {
                        break;
                    }
                    balls[1].dx = -500 * powerLevel;
                    powerLevel = 0;
                    gameState = 6;
                }
                break;

            case 7:
                // Fire leaves aiming for the power meter starting at 0; direction keys only set
                // the held flags that run polls.
                if (keyAction == 8 || keyCode == 53) {
                    powerLevel = 0;
                    gameState = 9;
                } else if (keyCode == 50 || keyAction == 1) {
                    moveUp = true;
                } else if (keyCode == 56 || keyAction == 6) {
                    moveDown = true;
                } else if (keyCode == 52 || keyAction == 2) {
                    moveLeft = true;
                } else if (keyCode == 54 || keyAction == 5) {
                    moveRight = true;
                } else if (keyCode == 49) {
                    // Keys '1' and '3' set spin within 1..5 as side spin; 3 means none.
                    if (spin != 1) {
                        spin--;
                        repaint();
                    }
                } else if (keyCode == 51) {
                    if (spin != 5) {
                        spin++;
                        repaint();
                    }
                }
                break;

            case 9:
                // A human's shot; the spin is applied later, at the first cushion impact, and only
                // when it differs from 3.
                if ((keyAction == 8 || keyCode == 53) && players[currentPlayer] != computerPlayer) {
                    if (spin != 3) {
                        spinRequested = true;
                    }
                    aimShot(powerLevel);
                    gameState = 8;
                }
                break;

            case 14:
                if (keyCode == 53 || keyAction == 8) {
                    // The cue ball can be put down only where it overlaps no other ball; the new
                    // aim and fresh shot flags come from prepareTurn.
                    if (!overlapsBall(cueBall)) {
                        cueVisible = true;
                        prepareTurn();
                        gameState = 7;
                    }
                } else if (keyCode == 50 || keyAction == 1) {
                    moveUp = true;
                } else if (keyCode == 56 || keyAction == 6) {
                    moveDown = true;
                } else if (keyCode == 52 || keyAction == 2) {
                    moveLeft = true;
                } else if (keyCode == 54 || keyAction == 5) {
                    moveRight = true;
                }
                break;

            case 18:
                if (keyAction == 8 || keyCode == 53) {
                    // After a match win play returns to the menus; otherwise nextTurn racks the
                    // next frame with the current player, the frame's winner, to break.
                    if (gameWon) {
                        gameState = 2;
                        showMainMenu();
                    } else {
                        nextTurn();
                    }
                }
                break;

            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        int keyAction = getGameAction(keyCode);
        // Flags are cleared in any state, so a key released on the menu or while the power meter
        // runs does not keep turning the aim.
        if (keyCode == 50 || keyAction == 1) {
            moveUp = false;
        } else if (keyCode == 56 || keyAction == 6) {
            moveDown = false;
        } else if (keyCode == 52 || keyAction == 2) {
            moveLeft = false;
        } else if (keyCode == 54 || keyAction == 5) {
            moveRight = false;
        }
    }

    /**
     * gameState 2 holds before the first game, after a match and while paused, so the main menu is
     * shown then; after a resume the canvas comes back instead.
     */
    public void backToMenu() {
        if (gameState == 2) {
            showMainMenu();
        } else {
            display.setCurrent(this);
        }
    }

    /**
     * Rebuilds the implicit main menu in the current language each time, with the labels
     * commandAction matches, and reselects the last chosen index.
     */
    private void showMainMenu() {
        mainMenu = null;
        mainMenu = new List(strings.strings[12], 3);
        mainMenu.append(strings.strings[13], null);
        mainMenu.append(strings.strings[14], null);
        mainMenu.append(strings.strings[15], null);
        mainMenu.append(strings.strings[16], null);
        mainMenu.append(strings.strings[17], null);
        mainMenu.append(strings.strings[18], null);
        // The fresh list holds six entries here, so Resume is put first whenever a game is paused.
        if (paused && mainMenu.size() != 7) {
            mainMenu.insert(0, strings.strings[3], null);
        }
        mainMenu.setSelectedIndex(menuIndex, true);
        display.setCurrent(mainMenu);
        mainMenu.setCommandListener(this);
    }

    /**
     * Builds the about form from the string table and gives it a Back command.
     */
    private void showAboutForm() {
        aboutForm = null;
        aboutForm = new Form(strings.strings[17]);
        aboutForm.append((new StringBuffer()).append(strings.strings[24]).append(" ").append("1.0").append("\n").toString());
        aboutForm.append((new StringBuffer()).append(strings.strings[25]).append("\n").toString());
        aboutForm.append((new StringBuffer()).append("\251").append(" Sample Studio,2003").append("\n").toString());
        aboutForm.append((new StringBuffer()).append(strings.strings[26]).append("\n").toString());
        aboutForm.append((new StringBuffer()).append("www.samplestudio.example").append("\n\n").toString());
        aboutForm.append((new StringBuffer()).append(strings.strings[27]).append("\n").toString());
        aboutForm.append((new StringBuffer()).append(strings.strings[28]).append("\n").toString());
        aboutForm.append((new StringBuffer()).append(strings.strings[29]).append("\n").toString());
        // Each screen gets a new Back command that replaces okCommand, and commandAction compares
        // commands by identity against this field.
        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        aboutForm.addCommand(okCommand);
        aboutForm.setCommandListener(this);
        display.setCurrent(aboutForm);
    }

    private void showHelpForm() {
        helpForm = null;
        helpForm = new Form(strings.strings[15]);
        helpForm.append(strings.strings[15]);
        helpForm.append(strings.strings[30]);
        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        helpForm.addCommand(okCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    /**
     * Options menu whose three entries commandAction reaches by index: match length, language and
     * backlight.
     */
    private void showGameMenu() {
        gameMenu = null;
        gameMenu = new List(strings.strings[16], 3);
        gameMenu.append(strings.strings[19], null);
        gameMenu.append(strings.strings[20], null);
        gameMenu.append(strings.strings[21], null);
        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        gameMenu.addCommand(okCommand);
        display.setCurrent(gameMenu);
        gameMenu.setCommandListener(this);
    }

    /**
     * Exclusive list of the string table's language names with the stored language preselected;
     * the choice is applied when Back is pressed.
     */
    private void showLanguageList() {
        languageList = null;
        languageList = new List(strings.strings[20], 1);
        for (int i = 0; i < strings.languageNames.length; i++) {
            languageList.append(strings.languageNames[i], null);
        }

        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        languageList.addCommand(okCommand);
        languageList.setSelectedIndex(BilliardsMIDlet.language, true);
        display.setCurrent(languageList);
        languageList.setCommandListener(this);
    }

    /**
     * Lists the match lengths 3, 7 and 15; BilliardsMIDlet.score stores the chosen index, not the
     * length.
     */
    private void showShotList() {
        shotList = null;
        shotList = new List(strings.strings[19], 1);
        for (int i = 0; i < shotCountLevels.length; i++) {
            shotList.append(Integer.toString(shotCountLevels[i]), null);
        }

        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        shotList.addCommand(okCommand);
        shotList.setSelectedIndex(BilliardsMIDlet.score, true);
        display.setCurrent(shotList);
        shotList.setCommandListener(this);
    }

    /**
     * Index 0 (strings[23]) stands for backlight off and index 1 (strings[22]) for on, matching
     * illuminationOff and illuminationOn.
     */
    private void showIlluminationList() {
        illuminationList = null;
        illuminationList = new List(null, 1);
        illuminationList.append(strings.strings[23], null);
        illuminationList.append(strings.strings[22], null);
        okCommand = null;
        okCommand = new Command(strings.strings[2], 2, 1);
        illuminationList.addCommand(okCommand);
        illuminationList.setSelectedIndex(BilliardsMIDlet.illumination ? illuminationOn : illuminationOff, true);
        display.setCurrent(illuminationList);
        illuminationList.setCommandListener(this);
    }

    /**
     * Replaces any earlier game loop: running = true asks that loop to stop, and the wait lasts
     * until a thread has set finished, which the start-up thread does on leaving. Only after that
     * are running and finished cleared for the new loop, since it runs only while running is
     * false.
     */
    private void startGame() {
        running = true;
        while (!finished) {
            SplashScreen.sleepMillis(100);
        }

        createPlayers();
        gameWon = false;
        cueVisible = true;
        running = false;
        finished = false;
        paused = false;
        Thread t = new Thread(this);
        t.start();
        // gameState becomes 3 only after the lag balls exist, so state 3 starts with both balls in
        // place.
        balls = new Ball[2];
        for (int i = 0; i < 2; i++) {
            balls[i] = new Ball();
        }

        gameState = 3;
    }

    /**
     * Starts a frame: racks the balls, clears both players' shot flags and foul counts, aims the
     * current player at ball 1, and sends a human to aiming.
     */
    private void nextTurn() {
        resetBalls();
        for (int j = 0; j < 2; j++) {
            players[j].reset();
            players[j].fouls = 0;
        }

        prepareTurn();
        // The computer's break skips the trial search: prepareTurn has set bestCandidate to 0, so
        // state 12 plays candidate 0, straight at ball 1.
        if (players[currentPlayer] == computerPlayer) {
            gameState = 12;
        } else {
            gameState = 7;
        }
    }

    /**
     * Makes two fresh GameState objects for a new match and drops the previous ones.
     */
    private void createPlayers() {
        savedBalls = null;
        players = null;
        computerPlayer = null;
        players = new GameState[2];
        for (int i = 0; i < 2; i++) {
            players[i] = new GameState();
        }

        // In mode 1 players[1] is computer-driven: computerPlayer points at it and savedBalls holds
        // trial layouts. In mode 2 computerPlayer is null, so no player matches it.
        if (gameMode == 1) {
            computerPlayer = players[1];
            savedBalls = new Ball[ballCount];
            for (int i = 0; i < ballCount; i++) {
                savedBalls[i] = new Ball();
                savedBalls[i].number = i;
            }
        }
    }

    // Sets the cue ball velocity toward the aim point, scaled by the power
    private void aimShot(int power) {
        int dx = aimX - cueBall.x;
        int dy = aimY - cueBall.y;
        int length = FixedPoint.sqrt(FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy));
        // Speed is 500 per power level plus randomRange(0, 500), so power 10 gives 5000 plus the
        // random part; the direction is the unit vector from the cue ball to the aim point.
        int speed = 500 * power + GameUtil.randomRange(0, 500);
        cueBall.dx = FixedPoint.mul(speed, FixedPoint.divide(dx, length));
        cueBall.dy = FixedPoint.mul(speed, FixedPoint.divide(dy, length));
    }

    /**
     * Racks all ten balls at their start spots, at rest and back on the table, and points the aim
     * straight up from the cue ball.
     */
    private void resetBalls() {
        for (int i = 0; i < ballCount; i++) {
            tableBalls[i].dx = 0;
            tableBalls[i].dy = 0;
            tableBalls[i].x = startPositions[2 * i];
            tableBalls[i].y = startPositions[2 * i + 1];
            tableBalls[i].pocketed = 0;
        }

        aimX = cueBall.x;
        aimY = cueBall.y - ballDistance;
    }

    /**
     * Zeroes the velocity of every ball still on the table; pocketed balls were already stopped by
     * checkPockets.
     */
    private void stopBalls() {
        for (int i = 0; i < tableBalls.length; i++) {
            if (tableBalls[i].pocketed == 0) {
                tableBalls[i].dx = 0;
                tableBalls[i].dy = 0;
            }
        }
    }

    // Places the aim point on the line from the cue ball toward the given ball
    private void aimAtBall(int targetIndex) {
        int dx = tableBalls[targetIndex].x - cueBall.x;
        int dy = tableBalls[targetIndex].y - cueBall.y;
        // Also reached when the target is the cue ball itself, as findLowestBall returns 0 once no
        // object ball is left; the aim then points straight up.
        if (dx == 0) {
            aimX = cueBall.x;
            if (dy > 0) {
                aimY = cueBall.y + ballDistance;
            } else {
                aimY = cueBall.y - ballDistance;
            }
        } else {
            // slope is dy / dx and sine = √(slope² / (1 + slope²)) = |dy| / distance; sine / slope
            // taken with dy's sign equals dx / distance, so the aim lands ballDistance along the
            // line. Example: a target 30 right and 40 below gives slope 4/3, sine 0.8, and the aim
            // 12 right and 16 below the cue ball.
            int slope = FixedPoint.divide(dy, dx);
            int slopeSq = FixedPoint.mul(slope, slope);
            int sine = FixedPoint.sqrt(FixedPoint.divide(slopeSq, FixedPoint.fromInt(1) + slopeSq));
            if (sine != 0) {
                if (dy > 0) {
                    aimX = cueBall.x + FixedPoint.mul(ballDistance, FixedPoint.divide(sine, slope));
                    aimY = cueBall.y + FixedPoint.mul(ballDistance, sine);
                } else {
                    int negSine = -sine;
                    aimX = cueBall.x + FixedPoint.mul(ballDistance, FixedPoint.divide(negSine, slope));
                    aimY = cueBall.y + FixedPoint.mul(ballDistance, negSine);
                }
            } else if (dx > 0) {
                aimX = cueBall.x + ballDistance;
                aimY = cueBall.y;
            } else {
                aimX = cueBall.x - ballDistance;
                aimY = cueBall.y;
            }
        }
    }

    /**
     * Returns a pocketed cue ball to (100, 42), moving it up 2 px at a time until it overlaps no
     * other ball.
     */
    private void placeCueAtStart() {
        cueBall.pocketed = 0;
        cueBall.x = startPositions[cueIndex];
        cueBall.y = startPositions[cueIndex + 1];
        while (overlapsBall(cueBall)) {
            cueBall.y -= FixedPoint.fromInt(2);
        }
    }

    /**
     * Checks all ten balls, pocketed ones included, whose velocities checkPockets has zeroed.
     */
    private boolean allBallsStopped() {
        boolean b = true;
        for (int i = 0; i < tableBalls.length; i++) {
            if (tableBalls[i].dx != 0 || tableBalls[i].dy != 0) {
                b = false;
                break;
            }
        }
        return b;
    }

    // Rotates the aim point one step around the cue ball
    private void rotateAimRight() {
        int dx = aimX - cueBall.x;
        int dy = aimY - cueBall.y;
        // With c = rotationScale and s = rotationStep, the new offset is ballDistance² × (c·dx +
        // s·dy, c·dy − s·dx) ÷ (dx² + dy²); the two special branches are this formula with the
        // zero term dropped. Example: (d, 0) becomes (c·ballDistance²/d, −s·ballDistance²/d),
        // turning toward negative y, which is up on screen.
        int d1 = FixedPoint.mul(ballDistance, ballDistance);
        int d2 = FixedPoint.mul(rotationStep, d1);
        int d3 = FixedPoint.mul(rotationScale, d1);
        if (dx == 0) {
            aimX = FixedPoint.divide(d2, dy);
            aimY = FixedPoint.divide(d3, dy);
        } else if (dy == 0) {
            aimX = FixedPoint.divide(d3, dx);
            aimY = -FixedPoint.divide(d2, dx);
        } else {
            int sqx = FixedPoint.mul(dx, dx);
            int sqy = FixedPoint.mul(dy, dy);
            aimX = FixedPoint.divide(FixedPoint.mul(d3, dx) + FixedPoint.mul(d2, dy), sqx + sqy);
            aimY = FixedPoint.divide(FixedPoint.mul(d3, dy) - FixedPoint.mul(d2, dx), sqx + sqy);
        }
        aimX += cueBall.x;
        aimY += cueBall.y;
    }

    // Rotates the aim point one step around the cue ball, opposite to rotateAimRight
    private void rotateAimLeft() {
        int dx = aimX - cueBall.x;
        int dy = aimY - cueBall.y;
        // Same as rotateAimRight with s negated: the offset becomes ballDistance² × (c·dx − s·dy,
        // c·dy + s·dx) ÷ (dx² + dy²), so (d, 0) turns toward positive y.
        int d1 = FixedPoint.mul(ballDistance, ballDistance);
        int d2 = FixedPoint.mul(rotationStep, d1);
        int d3 = FixedPoint.mul(rotationScale, d1);
        if (dx == 0) {
            aimX = -FixedPoint.divide(d2, dy);
            aimY = FixedPoint.divide(d3, dy);
        } else if (dy == 0) {
            aimX = FixedPoint.divide(d3, dx);
            aimY = FixedPoint.divide(d2, dx);
        } else {
            int sqx = FixedPoint.mul(dx, dx);
            int sqy = FixedPoint.mul(dy, dy);
            aimX = FixedPoint.divide(FixedPoint.mul(d3, dx) - FixedPoint.mul(d2, dy), sqx + sqy);
            aimY = FixedPoint.divide(FixedPoint.mul(d3, dy) + FixedPoint.mul(d2, dx), sqx + sqy);
        }
        aimX += cueBall.x;
        aimY += cueBall.y;
    }

    // 撞球核心算法
    private void simulateMotion() {
        // Advances the two lag balls through 200 time units, cut at each cushion impact: each pass
        // takes the soonest Ball.earliestImpact below the current bound, moves and slows both
        // balls by that step, and bounces the ball that hit. The bound starts at
        // FixedPoint.fromInt(1) and is the remaining time on later passes. No ball-to-ball contact
        // is checked, and a step of at least 1 ends the loop within 200 passes.
        int timeLeft = 200;
        int earliestBallImpact = FixedPoint.fromInt(1);
        do {
            Ball.minTimeX = Integer.MAX_VALUE;
            Ball.minTimeY = Integer.MAX_VALUE;
            Ball hitBall = null;
            for (int i = 0; i < balls.length; i++) {
                Ball b = balls[i];
                int t = b.earliestImpact();
                if (t < earliestBallImpact && t < timeLeft) {
                    earliestBallImpact = t;
                    hitBall = b;
                }
            }

            int timeStep = timeLeft <= earliestBallImpact ? timeLeft : earliestBallImpact;
            if (timeStep <= 0) {
                timeStep = 1;
            }
            for (int i = 0; i < balls.length; i++) {
                balls[i].advance(timeStep);
                balls[i].applyFriction(timeStep);
            }

            if (earliestBallImpact <= timeStep && hitBall != null) {
                // A lag ball's cushion touch flags its owner's cushionTouched; state 6 judges the lag
                // from these flags.
                if (hitBall == balls[0]) {
                    players[0].cushionTouched = true;
                } else {
                    players[1].cushionTouched = true;
                }
                hitBall.bounce(earliestBallImpact);
            }
            timeLeft -= timeStep;
            earliestBallImpact = timeLeft;
        } while (timeLeft > 0);
    }

    /**
     * Like simulateMotion but for the table balls still in play, also finding the soonest contact
     * between any two of them; each pass steps to the sooner of the next cushion impact, the next
     * contact and the slice's end, handles that one event and checks pockets. When both events
     * fall within the step, only the cushion impact is handled in that pass.
     */
    private void simulateTable() {
        int timeLeft = 200;
        int earliestCushionImpact = FixedPoint.fromInt(1);
        int earliestBallImpact = FixedPoint.fromInt(1);
        do {
            Ball.minTimeX = Integer.MAX_VALUE;
            Ball.minTimeY = Integer.MAX_VALUE;
            Ball hitBall = null;
            Ball ballA = null;
            Ball ballB = null;
            for (int i = 0; i < tableBalls.length; i++) {
                if (tableBalls[i].pocketed == 0) {
                    Ball b = tableBalls[i];
                    int t = b.earliestImpact();
                    if (t < earliestCushionImpact && t < timeLeft) {
                        earliestCushionImpact = t;
                        hitBall = b;
                    }
                }
            }

            for (int i = 0; i < tableBalls.length; i++) {
                if (tableBalls[i].pocketed == 0) {
                    Ball a = tableBalls[i];
                    for (int j = i + 1; j < tableBalls.length; j++) {
                        if (tableBalls[j].pocketed == 0) {
                            Ball b = tableBalls[j];
                            int t = a.ballCollisionTime(b);
                            // Only positive contact times are taken as coming contacts.
                            if (t < earliestBallImpact && t > 0 && t < timeLeft) {
                                earliestBallImpact = t;
                                ballA = a;
                                ballB = b;
                            }
                        }
                    }
                }
            }

            int maxTimeStep = earliestBallImpact <= timeLeft ? earliestBallImpact : timeLeft;
            int timeStep = maxTimeStep <= earliestCushionImpact ? maxTimeStep : earliestCushionImpact;
            if (timeStep <= 0) {
                timeStep = 1;
            }
            for (int i = 0; i < tableBalls.length; i++) {
                tableBalls[i].advance(timeStep);
                tableBalls[i].applyFriction(timeStep);
            }

            if (earliestCushionImpact <= timeStep && hitBall != null) {
                // A cushion impact by any ball sets the shooter's cushionTouched, which isFoul
                // requires.
                players[currentPlayer].cushionTouched = true;
                hitBall.bounce(earliestCushionImpact);
                // Spin set with keys 1 and 3 is applied once, at the first cushion impact found in
                // the shot: (spin − 3) × 500 is added to the cue ball's speed along the axis
                // of the nearest cushion segment, so 5 adds 1000 and 1 adds −1000, signed by that
                // segment's direction in Ball.cushionSegments.
                if (spinRequested) {
                    spinRequested = false;
                    int cushionIdx = findNearestCushion();
                    if (cushionIdx >= Ball.cushionRanges[0] && cushionIdx <= Ball.cushionRanges[1]) {
                        if (Ball.cushionSegments[cushionIdx][2] - Ball.cushionSegments[cushionIdx][0] > 0) {
                            cueBall.dx += (spin - 3) * 500;
                        } else {
                            cueBall.dx += -(spin - 3) * 500;
                        }
                    } else if (cushionIdx >= Ball.cushionRanges[2] && cushionIdx <= Ball.cushionRanges[3]) {
                        if (Ball.cushionSegments[cushionIdx][3] - Ball.cushionSegments[cushionIdx][1] > 0) {
                            cueBall.dy += (spin - 3) * 500;
                        } else {
                            cueBall.dy += -(spin - 3) * 500;
                        }
                    }
                }
            } else if (earliestBallImpact <= timeStep && ballA != null) {
                // ballA always has the lower index, so a contact involving the cue ball (index 0)
                // always has it as ballA.
                if (firstContactPending) {
                    firstContactPending = false;
                    if (ballA == cueBall && isLowestBall(ballB)) {
                        players[currentPlayer].hitLowestFirst = true;
                    }
                }
                ballA.collide(ballB);
            }
            // Runs after every pass, so a ball is taken off as soon as a step leaves it in a
            // pocket or off the table.
            checkPockets();
            timeLeft -= timeStep;
            earliestBallImpact = timeLeft;
            earliestCushionImpact = timeLeft;
        } while (timeLeft > 0);
    }

    /**
     * Returns the Ball.cushionSegments index of the cushion nearest the cue ball: segments in
     * cushionRanges[0..1] are measured by y from their first point and those in [2..3] by x, so
     * each counts as its whole line, and ties keep the earlier segment.
     */
    private int findNearestCushion() {
        int minDist = 0;
        int nearest = 0;
        for (int i = Ball.cushionRanges[0]; i <= Ball.cushionRanges[1]; i++) {
            if (i == Ball.cushionRanges[0]) {
                nearest = i;
                minDist = GameUtil.abs(cueBall.y - Ball.cushionSegments[i][1]);
            } else {
                int dist = GameUtil.abs(cueBall.y - Ball.cushionSegments[i][1]);
                if (dist < minDist) {
                    minDist = dist;
                    nearest = i;
                }
            }
        }

        for (int i = Ball.cushionRanges[2]; i <= Ball.cushionRanges[3]; i++) {
            int dist = GameUtil.abs(cueBall.x - Ball.cushionSegments[i][0]);
            if (dist < minDist) {
                minDist = dist;
                nearest = i;
            }
        }

        return nearest;
    }

    /**
     * Full game frame: table with balls, panel, current player's marker, foul marks, power meter,
     * spin dot and next-ball icon.
     */
    private void drawFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        clearBuffer();
        drawBallsOnBuffer();
        tableGraphics.setClip(0, 0, tableImageWidth, tableImageHeight);
        g.drawImage(tableBuffer, 0, tableMarginTop, 20);
        drawPanel();
        drawPlayerMarker(overlayGraphics, hudCoords[0][0], hudCoords[0][1], currentPlayer);
        drawFoulMarks(players[currentPlayer].fouls);
        drawPowerMeter();
        drawSpinDot();
        drawNextBallIcon();
        g.drawImage(overlayBuffer, 0, 0, 20);
    }

    /**
     * Puts the bare table image back into the table buffer, erasing balls and messages from the
     * previous frame.
     */
    private void clearBuffer() {
        tableGraphics.setClip(0, 0, tableImageWidth, tableImageHeight);
        tableGraphics.drawImage(tableImage, 0, 0, 20);
    }

    /**
     * Draws each ball still on the table with its 6-px cell placed 3 px up and left of the centre
     * pixel.
     */
    private void drawBallsOnBuffer() {
        for (int i = 0; i < ballCount; i++) {
            if (tableBalls[i].pocketed == 0) {
                int x1 = FixedPoint.toInt(tableBalls[i].x) - 3;
                int y1 = FixedPoint.toInt(tableBalls[i].y) - 3;
                // The cue ball blinks while it is being placed
                if (tableBalls[i] != cueBall || cueVisible) {
                    drawBall(tableGraphics, x1, y1, i);
                }
            }
        }
    }

    /**
     * Draws the lag balls, both with the first cell of the ball strip; state 4 shows only ball 0
     * and state 5 only ball 1.
     */
    private void drawCueBalls() {
        for (int i = 0; i < balls.length; i++) {
            int x = FixedPoint.toInt(balls[i].x) - 3;
            int y = FixedPoint.toInt(balls[i].y) - 3;
            if (gameState == 4) {
                if (i == ballTypeCue) {
                    tableGraphics.setClip(x, y, 6, 6);
                    tableGraphics.drawImage(ballImage, x, y, 20);
                }
            } else if (gameState == 5) {
                if (i == ballTypeOne) {
                    tableGraphics.setClip(x, y, 6, 6);
                    tableGraphics.drawImage(ballImage, x, y, 20);
                }
            } else {
                tableGraphics.setClip(x, y, 6, 6);
                tableGraphics.drawImage(ballImage, x, y, 20);
            }
        }
    }

    /**
     * Clipping to one 6-px cell and shifting the strip left by 6 × column shows that column's
     * ball; column 2 draws the strip from x1 − 12.
     */
    private void drawBall(Graphics g, int x1, int y1, int column) {
        g.setClip(x1, y1, 6, 6);
        g.drawImage(ballImage, x1 - column * 6, y1, 20);
    }

    /**
     * Stamps the message box at (35, 36) on the table buffer, then row row of the six-row
     * digitStrip at (40, 41); currentRow supplies the x and currentColumn the y.
     */
    private void drawMessage(int row) {
        int cellWidth = digitStrip.getWidth();
        int cellHeight = digitStrip.getHeight() / 6;
        int currentRow = 40;
        int currentColumn = 41;
        tableGraphics.setClip(0, 0, tableImageWidth, tableImageHeight);
        tableGraphics.drawImage(hudImage, 35, 36, 20);
        tableGraphics.setClip(currentRow, currentColumn, cellWidth, cellHeight);
        tableGraphics.drawImage(digitStrip, currentRow, currentColumn - row * cellHeight, 20);
    }

    /**
     * Starts the overlay afresh from the panel image.
     */
    private void drawPanel() {
        overlayGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        overlayGraphics.drawImage(pocketImage, 0, 0, 20);
    }

    /**
     * One mark per foul, 6 px apart to the right of hudCoords[1].
     */
    private void drawFoulMarks(int foulCount) {
        overlayGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        for (int i = 0; i < foulCount; i++) {
            overlayGraphics.drawImage(hitMarkImage, hudCoords[1][0] + i * 6, hudCoords[1][1], 20);
        }
    }

    /**
     * spinImage has three rows; player i gets row i, except that in mode 1 player 1, the computer,
     * gets row 2.
     */
    private void drawPlayerMarker(Graphics g, int x, int y, int i) {
        int row = i;
        if (gameMode == 1 && i == 1) {
            row = 2;
        }
        g.setClip(x, y, spinImage.getWidth(), spinImage.getHeight() / 3);
        g.drawImage(spinImage, x, y - row * spinImage.getHeight() / 3, 20);
    }

    private void drawSpinDot() {
        overlayGraphics.setColor(0xff0000);
        // 3 px per spin step from the centre, e.g. spin 5 puts the dot 6 px right.
        overlayGraphics.fillRect(hudCoords[2][0] + 3 * (spin - 3), hudCoords[2][1], 1, 1);
    }

    /**
     * Draws powerLevel bars 4 px apart from hudCoords[4], bar i being 3 px wide and i px tall with
     * its bottom edge on y 21; level 3 gives bars 0, 1 and 2 px tall at x 54, 58 and 62, the first
     * one invisible.
     */
    private void drawPowerMeter() {
        overlayGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        overlayGraphics.setColor(0xffffff);
        for (int i = 0; i < powerLevel; i++) {
            overlayGraphics.fillRect(hudCoords[4][0] + i * 4, hudCoords[4][1] - i, 3, i);
        }
    }

    /**
     * powerImage is a 5 by 2 grid of icons: lowest balls 1 to 4 use columns 1 to 4 of the top row
     * and balls 5 to 9 columns 0 to 4 of the bottom row (tableBalls.length / 2 = 5), so ball 7 is
     * bottom column 2; nothing is drawn when no object ball is left.
     */
    private void drawNextBallIcon() {
        overlayGraphics.setClip(hudCoords[3][0], hudCoords[3][1], powerImage.getWidth() / 5, powerImage.getHeight() / 2);
        int col = findLowestBall();
        if (col != 0) {
            if (col < tableBalls.length / 2) {
                overlayGraphics.drawImage(powerImage, hudCoords[3][0] - col * powerImage.getWidth() / 5, hudCoords[3][1], 20);
            } else {
                overlayGraphics.drawImage(powerImage, hudCoords[3][0] - (col - tableBalls.length / 2) * powerImage.getWidth() / 5, hudCoords[3][1] - powerImage.getHeight() / 2, 20);
            }
        }

        // Restores the full clip so later drawing on the overlay is not confined to the icon cell.
        overlayGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Draws number in decimal, one digitsImage cell per digit, each cell a tenth of the strip's
     * width.
     */
    private void drawNumber(Graphics g, int x, int y, int number) {
        String s = Integer.toString(number);
        for (int i = 0; i < s.length(); i++) {
            drawDigit(g, x + i * digitsImage.getWidth() / 10, y, Integer.parseInt(s.substring(i, i + 1)));
        }
    }

    private void drawDigit(Graphics g, int x, int y, int column) {
        g.setClip(x, y, digitsImage.getWidth() / 10, digitsImage.getHeight());
        g.drawImage(digitsImage, x - column * digitsImage.getWidth() / 10, y, 20);
    }

    /**
     * Parks the current state in savedState and switches to state 2, which makes backToMenu show
     * the main menu.
     */
    private void pauseGame() {
        paused = true;
        savedState = gameState;
        gameState = 2;
    }

    // After a state's wait: while paused, the next state waits in savedState, so the
    // pause keeps its state 2 and Resume goes on from there.
    private void nextState(int state) {
        if (paused) {
            savedState = state;
        } else {
            gameState = state;
        }
    }

    /**
     * Restores the parked state and the canvas; repaintPending asks paint states 8 and 11 for one
     * full frame.
     */
    private void resumeGame() {
        paused = false;
        gameState = savedState;
        repaintPending = true;
        backToMenu();
    }

    private void switchPlayer() {
        if (currentPlayer != 1) {
            currentPlayer++;
        } else {
            currentPlayer = 0;
        }
    }

    // Lowest-numbered object ball still on the table, or 0 if none is left
    private int findLowestBall() {
        int i;
        for (i = 1; i < tableBalls.length && tableBalls[i].pocketed != 0; i++) {
        }
        if (i == tableBalls.length) {
            i = 0;
        }
        return i;
    }

    private boolean isLowestBall(Ball ball) {
        boolean result = true;
        // true when no ball numbered below ball.number is still on the table, that is, ball is
        // the lowest object ball left.
        for (int i = 1; i < ballCount; i++) {
            if (i < ball.number && tableBalls[i].pocketed == 0) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * True when ball's centre is closer than 6 px, one ball width, to any other ball's centre;
     * exactly 6 px apart does not count. Example: ball 1 at (59, 42) and ball 2 at (53, 39) are 6
     * and 3 px apart, 45 ≥ 36, so the rack does not overlap.
     */
    private boolean overlapsBall(Ball ball) {
        int spaceStep = FixedPoint.fromInt(6);
        boolean overlaps = false;
        for (int i = 0; i < ballCount; i++) {
            if (tableBalls[i] != ball) {
                int dx = ball.x - tableBalls[i].x;
                int dy = ball.y - tableBalls[i].y;
                if (FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy) < FixedPoint.mul(spaceStep, spaceStep)) {
                    return true;
                }
            }
        }

        return overlaps;
    }

    /**
     * Allowed cue-ball centres, 13..115 by 13..78 px: the table rectangle 10..118 by 10..81 shrunk
     * by 3 px, half a ball's width, and the same bounds state 14 clamps to.
     */
    private boolean inPlayArea(Ball ball) {
        boolean result = true;
        if (ball.x < FixedPoint.fromInt(13) || ball.x > FixedPoint.fromInt(115) || ball.y < FixedPoint.fromInt(13) || ball.y > FixedPoint.fromInt(78)) {
            result = false;
        }
        return result;
    }

    /**
     * Compares squared fixed-point distances with the squared pocket radius, so a ball drops
     * within 5 px of a pocket centre; a ball at (11, 11) is 3 and 3 px from (8, 8), 18 < 25, and
     * drops.
     */
    private boolean nearPocket(Ball ball) {
        boolean inPocket = false;
        for (int i = 0; i < pocketPositions.length; i++) {
            int dx = ball.x - pocketPositions[i][0];
            int dy = ball.y - pocketPositions[i][1];
            if (FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy) < FixedPoint.mul(pocketRadius, pocketRadius)) {
                inPocket = true;
                break;
            }
        }

        return inPocket;
    }

    private void checkPockets() {
        // pocketed 0 marks a ball on the table, 1 one that dropped during the current shot, 2 one
        // dropped in an earlier shot. A ball drops when its whole-pixel centre leaves the 10..118
        // by 10..81 table rectangle or comes near a pocket; it is stopped and flags the shooter's
        // cushionTouched, as a cushion bounce does.
        for (int i = 0; i < ballCount; i++) {
            int x = FixedPoint.toInt(tableBalls[i].x);
            int y = FixedPoint.toInt(tableBalls[i].y);
            if (tableBalls[i].pocketed != 0 || x >= 10 && x <= 118 && y >= 10 && y <= 81) {
                continue;
            }
            tableBalls[i].pocketed = 1;
            tableBalls[i].dx = 0;
            tableBalls[i].dy = 0;
            players[currentPlayer].cushionTouched = true;
        }

        for (int i = 0; i < ballCount; i++) {
            if (tableBalls[i].pocketed == 0 && nearPocket(tableBalls[i])) {
                tableBalls[i].pocketed = 1;
                tableBalls[i].dx = 0;
                tableBalls[i].dy = 0;
                players[currentPlayer].cushionTouched = true;
            }
        }
    }

    // Computes the dotted guide line, reflected off the cushions
    public void predictPath() {
        int dx = aimX - cueBall.x;
        int dy = aimY - cueBall.y;
        int length = FixedPoint.sqrt(FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy));
        // stepLength = cueDistance / length makes each step cueDistance long, and overshooting a
        // bound mirrors the dot back inside and reverses that step component. Example: aiming
        // straight up from y 42 gives steps of −16 and dots at y 26 and 10, then −6 mirrored to 26
        // with the step now +16, then 42.
        int stepLength = FixedPoint.divide(cueDistance, length);
        int stepX = FixedPoint.mul(stepLength, dx);
        int stepY = FixedPoint.mul(stepLength, dy);
        int minY = FixedPoint.fromInt(10);
        int maxY = FixedPoint.fromInt(81);
        int minX = FixedPoint.fromInt(10);
        int maxX = FixedPoint.fromInt(118);
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                predictedPath[i][0] = cueBall.x + stepX;
                predictedPath[i][1] = cueBall.y + stepY;
            } else {
                predictedPath[i][0] = predictedPath[i - 1][0] + stepX;
                predictedPath[i][1] = predictedPath[i - 1][1] + stepY;
            }
            if (predictedPath[i][0] > maxX) {
                predictedPath[i][0] -= 2 * (predictedPath[i][0] - maxX);
                stepX = -stepX;
            } else if (predictedPath[i][0] < minX) {
                predictedPath[i][0] -= 2 * (predictedPath[i][0] - minX);
                stepX = -stepX;
            }
            if (predictedPath[i][1] > maxY) {
                predictedPath[i][1] -= 2 * (predictedPath[i][1] - maxY);
                stepY = -stepY;
            } else if (predictedPath[i][1] < minY) {
                predictedPath[i][1] -= 2 * (predictedPath[i][1] - minY);
                stepY = -stepY;
            }
        }
    }

    private void markPocketedBalls() {
        // Makes this shot's drops (1) permanent (2) once the shot has been judged; countPocketed
        // sees only 1s, so this must run before the next shot is judged.
        for (int i = 0; i < tableBalls.length; i++) {
            if (tableBalls[i].pocketed == 1) {
                tableBalls[i].pocketed = 2;
            }
        }
    }

    /**
     * Counts object balls 1 to 9 that dropped during this shot (code 1); the cue ball and earlier
     * drops are left out.
     */
    private int countPocketed() {
        int count = 0;
        for (int i = 1; i < tableBalls.length; i++) {
            if (tableBalls[i].pocketed == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Prepares the current player for a new shot: reset on its GameState, and firstContactPending
     * armed so simulateTable judges the first contact.
     */
    private void takeShot() {
        players[currentPlayer].reset();
        firstContactPending = true;
    }

    private boolean isFoul(GameState player) {
        // true means the shot just played was a foul: the cue ball was pocketed, or the first
        // contact was not with the lowest object ball (hitLowestFirst unset), or no ball touched a cushion
        // or dropped during the shot (cushionTouched unset). false only when all three were avoided.
        boolean foul = false;
        if (cueBall.pocketed != 0) {
            foul = true;
        } else if (!player.hitLowestFirst) {
            foul = true;
        } else if (!player.cushionTouched) {
            foul = true;
        }
        return foul;
    }

    /**
     * Readies the current player's turn: aim at the lowest ball, no spin, fresh shot flags. For
     * the computer it also saves the layout and aim, zeroes the search counters and gives the cue
     * ball the power-10 velocity of candidate 0, which state 11 plays out after state 10.
     */
    private void prepareTurn() {
        aimAtBall(findLowestBall());
        spin = 3;
        takeShot();
        if (players[currentPlayer] == computerPlayer) {
            backupBalls();
            foulTrials = 0;
            legalTrials = 0;
            bestCandidate = 0;
            frameTicks = 0;
            aimShot(10);
        }
    }

    /**
     * Saves every ball's position and pocketed code plus the aim; velocities are not saved, as the
     * balls are at rest whenever a turn is prepared.
     */
    private void backupBalls() {
        for (int i = 0; i < ballCount; i++) {
            savedBalls[i].x = tableBalls[i].x;
            savedBalls[i].y = tableBalls[i].y;
            savedBalls[i].pocketed = tableBalls[i].pocketed;
        }

        savedAimX = aimX;
        savedAimY = aimY;
    }

    /**
     * Called before each trial and before the real shot, after every ball has stopped, so the
     * restored layout starts at rest.
     */
    private void restoreBalls() {
        // pocketed is restored too, so balls dropped during a trial return to the table.
        for (int i = 0; i < ballCount; i++) {
            tableBalls[i].x = savedBalls[i].x;
            tableBalls[i].y = savedBalls[i].y;
            tableBalls[i].pocketed = savedBalls[i].pocketed;
        }

        aimX = savedAimX;
        aimY = savedAimY;
    }

    // Turns the aim alternately to either side, further for higher counts
    private void turnAimBy(int positionCount) {
        // Candidates map to 0, one left, one right, two left, two right and so on: even n turns
        // right n / 2 steps and odd n left (n + 1) / 2, so candidate 5 is three left steps. Each
        // call starts from the restored aim, so turns do not add up across trials.
        if (positionCount == 0) {
            return;
        }
        if (positionCount % 2 == 0) {
            for (int i = 0; i < positionCount / 2; i++) {
                rotateAimRight();
            }
            return;
        }
        for (int i = 0; i < (positionCount + 1) / 2; i++) {
            rotateAimLeft();
        }
    }

    /**
     * Pocket closest to the lowest object ball by |dx| + |dy|, the first pocket winning a tie.
     */
    private int findNearestPocket() {
        int targetIndex = findLowestBall();
        int distances[] = new int[pocketPositions.length];
        for (int i = 0; i < pocketPositions.length; i++) {
            int dx = tableBalls[targetIndex].x - pocketPositions[i][0];
            int dy = tableBalls[targetIndex].y - pocketPositions[i][1];
            distances[i] = GameUtil.abs(dx) + GameUtil.abs(dy);
        }

        int minDistance = distances[0];
        int minPocketIndex = 0;
        for (int i = 1; i < pocketPositions.length; i++) {
            if (distances[i] < minDistance) {
                minDistance = distances[i];
                minPocketIndex = i;
            }
        }
        return minPocketIndex;
    }

    // Puts the cue ball behind the target ball on the line from a pocket
    private void placeCueBehind() {
        int targetIndex = findLowestBall();
        int pocketIndex = findNearestPocket();

        int dx = tableBalls[targetIndex].x - pocketPositions[pocketIndex][0];
        int dy = tableBalls[targetIndex].y - pocketPositions[pocketIndex][1];
        // The cue ball goes on the line from the pocket through the ball, 16 px past the ball:
        // pocket + (length + 16) / length × (ball − pocket). Example: ball (64, 46) and pocket
        // (64, 86) give length 40, factor 1.4 and the cue ball at (64, 30).
        int length = FixedPoint.sqrt(FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy));
        int offsetStep = FixedPoint.divide(length + FixedPoint.fromInt(16), length);
        cueBall.x = pocketPositions[pocketIndex][0] + FixedPoint.mul(offsetStep, dx);
        cueBall.y = pocketPositions[pocketIndex][1] + FixedPoint.mul(offsetStep, dy);

        // If that spot overlaps a ball or leaves the play area, the other pockets are tried in
        // index order and the first fitting spot is kept; if none fits, the cue ball stays at the
        // last spot tried.
        if (overlapsBall(cueBall) || !inPlayArea(cueBall)) {
            for (int i = 0; i < pocketPositions.length; i++) {
                if (i != pocketIndex) {
                    dx = tableBalls[targetIndex].x - pocketPositions[i][0];
                    dy = tableBalls[targetIndex].y - pocketPositions[i][1];
                    length = FixedPoint.sqrt(FixedPoint.mul(dx, dx) + FixedPoint.mul(dy, dy));

                    offsetStep = FixedPoint.divide(length + FixedPoint.fromInt(16), length);
                    cueBall.x = pocketPositions[i][0] + FixedPoint.mul(offsetStep, dx);
                    cueBall.y = pocketPositions[i][1] + FixedPoint.mul(offsetStep, dy);
                    if (!overlapsBall(cueBall) && inPlayArea(cueBall)) {
                        return;
                    }
                }
            }
        }
    }

}
