/*
 * Runs a pipe-riding trick game on an MIDP canvas. The rider moves across the curved cross-section
 * of a pipe while the view scrolls down a track grid of rails, pillars, bumps, bonus items and
 * flags, all drawn in pseudo-3D with fixed-point scanline fills. update() drives a state machine:
 * 8 builds and shows the mode menus, 2 loads assets one step per call, and 1 is play. In play,
 * drawScreen() advances physics, scoring and goals and paints each frame. Key handlers set
 * steering flags, start and end tricks, and page a text box built by startTextBox, addLine and
 * wrapLine; while that box is open, update() hands drawScreen zero ticks, so the simulation stands
 * still. Best times, checkpoint splits, best flag count, mission level and an unfinished
 * multiplayer round are kept in one RecordStore record. initialize() must run first, and
 * resetLevel() prepares each run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Input, update, drawing and menu callbacks all take the object's lock, so a key press never lands
 * halfway through a frame's physics step.
 */
public final class GameScreen extends ScoreCanvas {
	private boolean imagesLoaded;
	private Image coachImage;
	/**
	 * Milliseconds of unpaused play since resetLevel, advanced by drawScreen alongside countdown.
	 */
	private int runTime;
	private int pillarTextTimer;
	private int railCount;
	private int streakTextTimer;
	private int airTrickCount;
	/**
	 * Milliseconds a text box has been open. startTextBox zeroes it, and onKeyDown holds back keys
	 * within the first 3000 ms of a freshly opened box.
	 */
	private int textTime;
	public int styleMultiplier;
	private int railTextTimer;
	private boolean jumpFlipDone;
	private boolean grabStreakDone;
	/**
	 * Checkpoint times for the timed track, in milliseconds of elapsedTime. initialize seeds eight
	 * defaults that loadGame may replace, and drawTimeResults copies currentSplits here on a new
	 * best.
	 */
	private int[] bestSplits;
	private int[] currentSplits;
	private int comboTenTimer;
	private int comboTwentyTimer;
	private boolean jumpSpinDone;
	private int flipGrabChain;
	private boolean railAfterJumpDone;
	private int spinFlipChain;
	private boolean finalMessagePending;
	private boolean summaryPending;
	private int scoreBlinkTimer;
	private int grabStreak;
	/**
	 * Sprite sheet drawer passed to initialize. Every sprite, background and shadow is drawn
	 * through it, and it receives the atlas image and frame table once loading reaches that step.
	 */
	private SpriteAtlas renderer;
	public boolean exitRequested = false;
	public boolean runInProgress;
	private boolean gamePaused;
	/**
	 * Index 0 holds the mode list and index 1 the player-count list for multiplayer. buildMenu
	 * rebuilds both and clearMenus drops them.
	 */
	public List[] menuLists;
	public static Command modeBackCommand;
	public static Command modeSelectCommand;
	private boolean balanceReset;
	private int achievementTextTimer;
	private int goalLostTextTimer;
	private int trickTally;
	private int effectX;
	private int effectY;
	/**
	 * Burst effect clock: spawnEffect sets it to 1, drawScreen grows it by frame ticks, and it
	 * returns to -1 once it passes 256.
	 */
	private int effectTimer;
	private int effectSprite;
	private int checkpointIndex;
	private int splitTextTimer;
	private int splitDelta;
	private int finishPose;
	private boolean startSoundPlayed;
	/**
	 * Goal flags for the current mission level, set by updateGoals. achievedShown records which
	 * completions already triggered the achievement text.
	 */
	private boolean[] achieved;
	private boolean[] achievedShown;
	private boolean textBoxJustOpened;
	private boolean newRecord;
	private int milestoneTextTimer;
	private int milestoneLevel;
	private int grabTime;
	private int spinStage;
	private int flipStage;
	private int railTime;
	private int grabStage;
	private int tutorialStep;
	private int tutorialStepTime;
	private boolean respawned;
	private int elapsedTime;
	private int totalTime;
	private int crashSide;
	private int rotateStage;
	private int landingTimer;
	private int bestFlagCount;
	private int bestTime;
	private boolean resultsShown;
	private boolean hasCrashed;
	private boolean railChainDone;
	private boolean railToPillarDone;
	private int currentPlayer;
	private boolean pillarTouched;
	private int bonusesCollected;
	private int spinGrabChain;
	private int bigSpinState;
	private boolean textBoxShown;
	private int flagsCollected;
	private int loadStep;
	private int textPage;
	/**
	 * Mission bonus in 8.8 fixed point, where 256 means no bonus. The finish sets it from the
	 * mission level when all of that level's goals are met.
	 */
	private int missionMultiplier;
	private int missionLevel;
	private int finishTime;
	/**
	 * Final points per player. In mission mode only slot 0 is used; in multiplayer each finished
	 * player has a slot.
	 */
	private int[] roundScores;
	/**
	 * Column x of the last rail ridden. The value 1073741824 marks that no rail was touched since
	 * the last ground or pillar contact; it decides rail-chain bonuses and the speed cost of
	 * starting a trick.
	 */
	private int lastRailX;
	/**
	 * Counts of finished tricks by type: slots 0 to 2 for tricks 1 to 3, slot 3 for trick 5 and
	 * slot 4 for trick 4. The finish sorts this array, after which slot order no longer matches
	 * trick types.
	 */
	private int[] trickScores;
	private int[] particleX;
	private int[] particleY;
	private boolean boostTaken;
	private boolean railRidden;
	private int bestCombo;
	private int trickCount;
	private boolean trickFresh;
	private boolean finishPending;
	private boolean finished;
	private boolean textBoxActive;
	private boolean groundJump;
	private Image[] icons;
	private Image background;
	private int[] cloudX;
	private int[] cloudY;
	private int[] cloudZ;
	private boolean balanceUnused;
	private int groundHeight;
	private int skierX;
	private int skierY;
	private int screenX;
	private int screenY;
	private int prevSkierY;
	private int nextSkierX;
	private int prevSkierX;
	/**
	 * Distance along the track in 16.16 fixed point. The integer part counts track units, and 48
	 * units make one row of 15 cells.
	 */
	private int trackPosition;
	/**
	 * Forward speed, added to trackPosition once per tick. It is kept at 1000 or more while riding
	 * normally and is capped by speedLimit.
	 */
	private int speed;
	/**
	 * Sideways position on the pipe. Shifting it right by 17 and adding 256 gives an index into
	 * the 512-entry curve tables. It is clamped to plus or minus 33554432, which map to indices 0
	 * and 511.
	 */
	private int pipeAngle;
	private int lateralVelocity;
	private boolean jumping;
	private boolean airborneJump;
	private int jumpTime;
	private int jumpPower;
	/**
	 * -1 while riding. Otherwise it holds milliseconds since the crash, and the rider respawns
	 * once it passes 3000.
	 */
	private int crashTimer;
	private int crashType;
	private boolean wallLaunch;
	/**
	 * Track grid of 3840 cells, 15 per row. Type 1 cells are ridden as rails, type 3 as pillars,
	 * and type 2 gives a boost and then turns into 7. loadTrackMap fills all three arrays and
	 * releaseImages drops them.
	 */
	private byte[] trackType;
	/**
	 * Collectible marks per cell: 32 plus the height for a bonus item, 64 plus the height for a
	 * flag, and 0 once picked up or for an empty cell.
	 */
	private byte[] trackMarks;
	private byte[] trackHeights;
	/**
	 * Banked score in 24.8 fixed point. Every display shifts it right by 8, so adding 256 adds one
	 * shown point.
	 */
	private int score;
	private int trickPoints;
	private int pointsTextTimer;
	private int lastTrickPoints;
	private boolean trickTiming;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean downPressed;
	private int frameTicks;
	private int lastTicks;
	/**
	 * Combo meter from 0 to 65536. Tricks fill it and it drains between tricks; reaching zero
	 * banks the combo through finishRun.
	 */
	private int comboMeter;
	private boolean onGround;
	/**
	 * sinTable and cosTable hold 256 steps of a full turn, with 256 meaning 1.0. cosCurve,
	 * sinCurve and curveOffset cover half a turn in 512 steps and describe the pipe cross-section.
	 */
	private int[] cosTable;
	private int[] sinTable;
	private int[] cosCurve;
	private int[] sinCurve;
	private int[] curveOffset;
	/**
	 * Recomputed every frame: 7000 while accelerating, then 5000, the cruising cap above which
	 * speed bleeds away.
	 */
	private int speedLimit = 1280;
	/**
	 * The elapsedTime until which boost acceleration applies. drawScreen first pulls it up to the
	 * present, so each bump or bonus adds its boost time from now onward.
	 */
	private int boostUntil;
	private boolean onPillar;
	private boolean onRail;
	private int trickTime;
	private int lastTrickTime;
	private int trickDirection;
	private int railDirection;
	/**
	 * 0 when no trick is active. Tricks 1 to 3 start from keys 1 to 3 and score while held; tricks
	 * 4 and 5 start from keys 7 and 9 and are shown with a rotation angle.
	 */
	private int currentTrick;
	private int lastTrick;
	private int comboPrevTrick;
	private int comboCount;
	private int lastComboCount;
	private int trickTextTimer;
	private Image sceneImage;
	private short[] spriteData;
	/**
	 * Picks the track colours and background images, from 1 to 4; commandAction sets it together
	 * with the mode.
	 */
	private int theme;
	private int roadColor;
	private int horizonColor;
	private int lineColor;
	private int trailColor;
	private int skyRed;
	private int skyGreen;
	private int skyBlue;
	private int skyRedEnd;
	private int skyGreenEnd;
	private int skyBlueEnd;
	private int viewX;
	private int viewDrop;
	private int offsetX;
	private int offsetY;
	/**
	 * Ski track history with six samples per trail: indices 0 to 5 for one side and 6 to 11 for
	 * the other. Each simulated frame shifts the samples back one slot.
	 */
	private int[] trailVisible;
	private int[] trailX;
	private int[] trailY;
	private int[] trailDepth;
	private int[] trailScreenX;
	private int[] trailScreenY;
	/**
	 * Screen state: 8 builds or shows menus, 3 means the mode menu is up, 2 loads a level, and 1
	 * plays.
	 */
	private int state;
	/**
	 * Game mode chosen from the menu: 1 rides the tutorial track, 2 the mission trick track, 3 the
	 * timed speed track, 4 the flag track, and 5 is multiplayer on the trick track.
	 */
	private int mode;
	private int playerCount;
	/**
	 * Milliseconds relative to the start countdown. resetLevel sets -1000 (4000 in the tutorial),
	 * the countdown sprites show from 0, and riding begins at 3000.
	 */
	private int countdown;
	/**
	 * Rail balance between -65536 and 65536. It drifts away from zero and the left and right keys
	 * push it; at either limit the rider can no longer stay on the rail.
	 */
	private int balance;
	private Font font;
	private int lineHeight;
	/**
	 * Text box content: at most 200 wrapped lines, each with a colour and a centring flag.
	 * lineCount says how many slots are filled.
	 */
	private int[] lineColors;
	private String[] lines;
	private int textWidth;
	private int textHeight;
	private int lineCount = 0;
	private int linesPerPage;
	private boolean[] lineCentered;

	/**
	 * Allocates all per-game arrays, loads the menu icons, builds the trig and pipe curve tables,
	 * and scatters clouds and snow particles. It then sets default records and lets loadGame
	 * overwrite them from the stored record. Every other method relies on these arrays, so this
	 * must run first.
	 */
	public final void initialize(Object obj) throws Exception {
		super.initialize(obj);
		renderer = (SpriteAtlas)obj;
		imagesLoaded = false;
		menuLists = new List[2];
		modeBackCommand = new Command(GameMIDlet.getMenuString(13), Command.BACK, 2);
		modeSelectCommand = new Command(midlet.getString(19), Command.OK, 1);
		bestSplits = new int[8];
		currentSplits = new int[8];
		achieved = new boolean[5];
		achievedShown = new boolean[5];
		roundScores = new int[5];
		trickScores = new int[5];
		cosTable = new int[256];
		sinTable = new int[256];
		trailVisible = new int[6];
		trailX = new int[12];
		trailY = new int[12];
		trailDepth = new int[12];
		trailScreenX = new int[12];
		trailScreenY = new int[12];
		cosCurve = new int[512];
		sinCurve = new int[512];
		curveOffset = new int[512];
		cloudZ = new int[10];
		cloudX = new int[10];
		cloudY = new int[10];
		particleX = new int[14];
		particleY = new int[14];
		lineCentered = new boolean[200];
		icons = new Image[5];
		icons[0] = Image.createImage("/icontraining.png");
		icons[1] = Image.createImage("/icontrick.png");
		icons[2] = Image.createImage("/iconspeed.png");
		icons[3] = Image.createImage("/iconflag.png");
		icons[4] = Image.createImage("/iconmulti.png");
		lineColors = new int[200];
		lines = new String[200];
		// Fixed-point sine/cosine tables built by incremental rotation
		int sin = 0;
		// 65536 is 1.0 in 16.16, and entries keep only the top bits, so the tables use 256 for
		// 1.0. Each step rotates by about 1608/65536 radians, close to a 256th of a full turn.
		// Updating sin from the freshly updated cos keeps the amplitude from drifting.
		int cos = 65536;
		for(int step = 0; step < 256; step++) {
			cosTable[step] = cos >> 8;
			sinTable[step] = sin >> 8;
			cos -= sin * 1608 >> 16;
			sin += cos * 1608 >> 16;
		}

		// The same rotation with step 402, about a quarter of the one above, so 512 steps cover
		// half a turn. cosCurve runs from 256 down to about -256, and sinCurve rises from 0 to 256
		// and back. curveOffset is 6400 at both ends and 0 in the middle.
		int curveSin = 0;
		int curveCos = 65536;
		for(int step = 0; step < 512; step++) {
			cosCurve[step] = curveCos >> 8;
			sinCurve[step] = curveSin >> 8;
			curveOffset[step] = (256 - (curveSin >> 8)) * 25;
			curveCos -= curveSin * 402 >> 16;
			curveSin += curveCos * 402 >> 16;
		}

		// Mirrors the first half onto the second, so sinCurve and curveOffset are exactly
		// symmetric about index 256 and the pull towards the bottom is equal on both walls.
		for(int step = 0; step < 256; step++) {
			sinCurve[511 - step] = sinCurve[step];
			curveOffset[511 - step] = curveOffset[step];
		}

		// Ten clouds: the first five take angles counted down from 128 and the last five angles
		// counted up from 0. Both sets wrap within 30 steps and are spaced 51 apart in depth.
		for(int cloud = 0; cloud < 5; cloud++) {
			int angle = 128 - wrapMod(cloud * 18, 30);
			cloudX[cloud] = -cosTable[angle] * 25;
			cloudY[cloud] = -sinTable[angle] * 12 - 1792;
			cloudZ[cloud] = 256 - 51 * cloud;
			int farAngle = wrapMod(cloud * 23, 30);
			cloudX[cloud + 5] = -cosTable[farAngle] * 25;
			cloudY[cloud + 5] = -sinTable[farAngle] * 12 - 1792;
			cloudZ[cloud + 5] = 256 - 51 * cloud;
		}

		// Snow starts spread across the 240-pixel width by a cosine and 4827 apart vertically in
		// 8.8 units. Fourteen flakes span 67578, just under the 67584 (264 × 256) at which
		// drawParticles wraps them.
		for(int particle = 0; particle < 14; particle++) {
			int wave = cosTable[particle * 35 + particle & 0xff];
			particleX[particle] = (wave * 240 >> 1 >> 8) + 120;
			particleY[particle] = 4827 * particle;
		}

		// Defaults that stay in place when no record exists or loading fails.
		missionLevel = 1;
		bestFlagCount = 90;
		bestSplits[0] = 23586;
		bestSplits[1] = 43151;
		bestSplits[2] = 62861;
		bestSplits[3] = 82571;
		bestSplits[4] = 102525;
		bestSplits[5] = 121877;
		bestSplits[6] = 140908;
		bestSplits[7] = 159236;
		bestTime = 159236;
		// loadGame already swallows its own errors; this catch only guards the call itself.
		try {
			loadGame("EAS_best");
		} catch(Exception exception) {
		}
		MusicPlayer.init(midlet);
	}

	/**
	 * Only mission mode reports a score, taken from slot 0 where the finish stored it.
	 */
	public final int getScore() {
		if(mode == 2) {
			return roundScores[0];
		}
		return 0;
	}

	/**
	 * True only during play; loading and the menus report false.
	 */
	public final boolean isRunning() {
		return state == 1;
	}

	public final String getPlayerName() {
		return "";
	}

	public final boolean isGameOver() {
		return finished;
	}

	/**
	 * Writes serializeState as the only record. When a record already exists, the store is deleted
	 * and recreated, so the data always lands in record 1, the id loadGame reads. Any failure is
	 * printed and otherwise ignored.
	 */
	public final void saveGame(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				byte data[] = serializeState();
				if(store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.closeRecordStore();
					RecordStore.deleteRecordStore(name);
					store = RecordStore.openRecordStore(name, true);
					store.addRecord(data, 0, data.length);
				}
			} finally {
				// Closes whichever store is current, which is the recreated one when the else
				// branch ran.
				store.closeRecordStore();
			}
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Record layout, all ints: best flag count, best time, eight splits, mode, mission level. In
	 * mode 5 a flag follows; when it is 1, the player count, the current player index and the
	 * scores of players who already finished come after it. Only a round in play and not paused
	 * gets flag 1.
	 */
	private byte[] serializeState() throws Exception {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(bestFlagCount);
			dos.writeInt(bestTime);
			for(int i = 0; i < 8; i++) {
				dos.writeInt(bestSplits[i]);
			}

			dos.writeInt(mode);
			dos.writeInt(missionLevel);
			if(mode == 5) {
				// A multiplayer round in progress is stored so it can be resumed
				if(state == 1 && !gamePaused) {
					dos.writeInt(1);
					dos.writeInt(playerCount);
					dos.writeInt(currentPlayer);
					// Only indices below currentPlayer hold finished scores, so the count written
					// matches what loadGame reads back.
					for(int j = 0; j < currentPlayer; j++) {
						dos.writeInt(roundScores[j]);
					}

				} else {
					dos.writeInt(0);
				}
			}
			return baos.toByteArray();
		}
		finally {
			if(baos != null) {
				baos.close();
			}
		}
	}

	/**
	 * Reads record 1 in the layout serializeState writes. A missing store makes openRecordStore
	 * throw; that is swallowed, so the defaults from initialize stay. When an unfinished
	 * multiplayer round is present, it switches to mode 5 with theme 1 and calls resetLevel, which
	 * starts loading that player's run.
	 */
	public final void loadGame(String name) throws Exception {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			if(store.getNumRecords() > 0) {
				byte data[] = store.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				bestFlagCount = dis.readInt();
				bestTime = dis.readInt();
				for(int i = 0; i < 8; i++) {
					bestSplits[i] = dis.readInt();
				}

				int savedMode = dis.readInt();
				missionLevel = dis.readInt();
				// The resume flag exists only in records written in mode 5; the && keeps it from
				// being read for other modes.
				if(savedMode == 5 && dis.readInt() == 1) {
					playerCount = dis.readInt();
					currentPlayer = dis.readInt();
					for(int i = 0; i < currentPlayer; i++) {
						roundScores[i] = dis.readInt();
					}

					theme = 1;
					mode = 5;
					resetLevel();
				}
				dis.close();
			}
			store.closeRecordStore();
		} catch(Exception exception) { }
	}

	/**
	 * Handles key releases. Direction keys clear their flags. Releasing any trick key (1, 2, 3, 7
	 * or 9) ends whatever trick is active: it advances tutorial stages, counts streaks for tricks
	 * held at least 250 ms, adds trickTally to that trick's count and moves chain states from 2 to
	 * 3. It then calls endTrick.
	 */
	public final synchronized void onKeyUp(int key, int action) {
		if(key == KEY_NUM8 || action == DOWN) {
			downPressed = false;
		}
		if(key == KEY_NUM4 || action == LEFT) {
			leftPressed = false;
		}
		if(key == KEY_NUM6 || action == RIGHT) {
			rightPressed = false;
		}
		if(key == KEY_NUM1 || key == KEY_NUM2 || key == KEY_NUM3 || key == KEY_NUM7 || key == KEY_NUM9) {
			// In the tutorial, a lesson stage reached while a trick was scoring (1) becomes 2 on
			// release, and flip and spin stage 3 becomes 4.
			if(mode == 1 && trickTime != -1) {
				if(grabStage == 1) {
					tutorialStepTime = 0;
					grabStage = 2;
				}
				if(rotateStage == 1) {
					tutorialStepTime = 0;
					rotateStage = 2;
				}
				if(flipStage == 3) {
					flipStage = 4;
				}
				if(spinStage == 3) {
					spinStage = 4;
				}
			}
			// Five held tricks of types 1 to 3 in a row, without touching ground, rail or pillar,
			// set grabStreakDone. drawScreen clears the counter on each of those contacts.
			if((currentTrick == 1 || currentTrick == 2 || currentTrick == 3) && grabStreak < 5 && trickTime >= 250) {
				grabStreak++;
				if(grabStreak >= 5) {
					grabStreakDone = true;
				}
			}
			// Four scored air tricks within one airtime start the 1500 ms streak message.
			if((currentTrick == 1 || currentTrick == 2 || currentTrick == 3 || currentTrick == 5 || currentTrick == 4) && trickTime >= 250 && airTrickCount < 4) {
				airTrickCount++;
				if(airTrickCount >= 4) {
					streakTextTimer = 0;
				}
			}
			// trickTally is 1 only once a trick passed its 250 ms windup, and 0 after a failure,
			// so failed or too short tricks add nothing. Spin-grab, flip-grab and spin-flip chains
			// complete here when the second trick of the pair is released.
			if(currentTrick == 1) {
				trickScores[0] += trickTally;
				if(spinGrabChain == 2) {
					spinGrabChain = 3;
				}
			} else
			if(currentTrick == 2) {
				trickScores[1] += trickTally;
			} else
			if(currentTrick == 3) {
				trickScores[2] += trickTally;
				if(flipGrabChain == 2) {
					flipGrabChain = 3;
				}
			} else
			if(currentTrick == 5) {
				trickScores[3] += trickTally;
				if(bigSpinState == 1) {
					bigSpinState = 2;
				}
				// A trick 5 released in spin stage 3 without a crash meets the jump-spin goal. The
				// stage reaches 3 after a jump off a rail followed by at least 260 degrees in
				// mission mode.
				if(spinStage == 3 && crashTimer == -1) {
					jumpSpinDone = true;
				}
			} else
			if(currentTrick == 4) {
				trickScores[4] += trickTally;
				if(spinFlipChain == 2) {
					spinFlipChain = 3;
				}
				// The flip counterpart: stage 3 follows a jump off a pillar and at least 300
				// degrees of trick 4 in mission mode.
				if(flipStage == 3 && crashTimer == -1) {
					jumpFlipDone = true;
				}
			}
			// Runs even when no trick was active; endTrick then only resets its fields.
			endTrick();
		}
	}

	/**
	 * Handles key presses during play only. Key 0 toggles the text box, which cannot be opened in
	 * mode 5. While the box is open, other keys page it instead of steering. Otherwise keys 1 to 3
	 * start held tricks and 7 and 9 rotational ones; fire, up and 5 try a jump; and left, right
	 * and down set flags that drawScreen reads each frame.
	 */
	public final synchronized void onKeyDown(int key, int action) {
		if(state == 1 && !gamePaused) {
			// textBoxJustOpened is true only between the frame that opened a box and the start of
			// the next drawScreen. A key arriving in that gap, within 3000 ms of opening, is held
			// back.
			if(textBoxJustOpened && textTime < 3000) {
				return;
			}
			if(key == KEY_NUM0) {
				// Set to -1 so that the paging block at the end of this method moves it to page 0
				// when key 0 has just opened the box.
				textPage = -1;
				if(textBoxActive) {
					textBoxActive = false;
				} else
				if(mode != 5) {
					textBoxActive = true;
				}
			} else {
				if(textBoxActive) {
					// After the last mission, the star key restarts the campaign from mission 1.
					if(key == KEY_STAR && mode == 2 && textBoxActive && missionLevel == 11) {
						missionLevel = 1;
						resetLevel();
						textBoxActive = true;
						textPage = 0;
						return;
					}
					// Every key except up and 2 goes forward a page, and going past the last page
					// closes the box. Up or 2 goes back, stopping at page 0.
					if(action != UP && key != KEY_NUM2) {
						textPage++;
						if(textPage * linesPerPage >= lineCount) {
							textBoxActive = false;
						}
					} else {
						textPage--;
						if(textPage < 0) {
							textPage = 0;
							return;
						}
					}
					return;
				}
				if(key == KEY_NUM1) {
					tryPush(1);
				} else
				if(key == KEY_NUM2) {
					tryPush(2);
				} else
				if(key == KEY_NUM3) {
					tryPush(3);
				} else
				if(key == KEY_NUM7) {
					// Keys 7 and 9 only go on when no trick, or the same trick, is active;
					// tryTrick also requires currentTrick to be 0.
					if(currentTrick == 4 || currentTrick == 0) {
						tryTrick(4);
					}
				} else
				if(key == KEY_NUM9) {
					if(currentTrick == 5 || currentTrick == 0) {
						tryTrick(5);
					}
				} else
				if(action == FIRE) {
					tryStall();
				} else
				if(action == UP && key != KEY_NUM2) {
					tryStall();
				} else
				if(action == LEFT && key != KEY_NUM2) {
					leftPressed = true;
				} else
				if(action == RIGHT) {
					rightPressed = true;
				} else
				if(action == DOWN && key != KEY_NUM3) {
					downPressed = true;
				} else
				if(key == KEY_NUM4) {
					leftPressed = true;
				} else
				if(key == KEY_NUM6) {
					rightPressed = true;
				} else
				if(key == KEY_NUM8) {
					downPressed = true;
				} else
				if(key == KEY_NUM5) {
					tryStall();
				}
			}
			// Only key 0 reaches this point with the box open, because the paging branch above
			// returns. After key 0 opens the box, this turns page -1 into page 0; after key 0
			// closes it, the test is false.
			if(textBoxActive) {
				if(action != UP && key != KEY_NUM2) {
					textPage++;
					if(textPage * linesPerPage >= lineCount) {
						textBoxActive = false;
					}
				} else {
					textPage--;
					if(textPage < 0) {
						textPage = 0;
						return;
					}
				}
			}
			return;
		}
	}

	/**
	 * Starts rotational trick 4 or 5 while clear of ground, rail and pillar, with no trick active
	 * and speed of at least 2000. After a lip launch the trick faces the wall's side; otherwise it
	 * follows the sideways motion. Starting one without a preceding rail costs 600 speed.
	 */
	private void tryTrick(int trick) {
		if(!onGround && !onRail && !onPillar && currentTrick == 0 && speed - 1000 >= 1000) {
			int direction;
			if(wallLaunch) {
				direction = 1;
				if(pipeAngle < 0) {
					direction = -1;
				}
			} else {
				direction = 1;
				if(lateralVelocity < 0) {
					direction = -1;
				}
			}
			trickDirection = direction;
			trickTime = 0;
			trickTiming = true;
			if(lastRailX == 1073741824) {
				speed -= 600;
			}
			trickTextTimer = 0;
			// Always true here, given the entry test on currentTrick.
			if(currentTrick == 0 || currentTrick == trick) {
				currentTrick = trick;
			}
		}
	}

	/**
	 * Jumps from the ground when not already jumping, or from a rail or pillar. It only works
	 * after the countdown, without a crash, and while pipeAngle stays within plus or minus
	 * 22282240, below the high part of the walls. A jump from the ground sets groundJump, which
	 * keeps that airtime's tricks out of the combo.
	 */
	private void tryStall() {
		if((!jumping && onGround || onRail || onPillar) && crashTimer == -1 && countdown >= 3000 && pipeAngle > -22282240 && pipeAngle < 22282240) {
			if(onGround) {
				groundJump = true;
			}
			onGround = false;
			airborneJump = true;
			jumping = true;
			// Flip and spin stages advance from 1 (pillar or rail contact) to 2 (jumped off it).
			if(flipStage == 1) {
				flipStage = 2;
			}
			if(spinStage == 1) {
				spinStage = 2;
			}
			jumpTime = 0;
			// drawScreen turns this into lift: each tick adds jumpPower minus jumpTime until
			// jumpTime exceeds jumpPower.
			jumpPower = 800;
			lateralVelocity >>= 2;
		}
	}

	/**
	 * Starts held trick 1, 2 or 3 under the same conditions and direction rule as tryTrick, with a
	 * smaller speed cost of 400 and a fresh grabTime.
	 */
	private void tryPush(int trick) {
		if(!onGround && !onRail && !onPillar && currentTrick == 0 && speed - 1000 >= 1000) {
			int direction;
			if(wallLaunch) {
				direction = 1;
				if(pipeAngle < 0) {
					direction = -1;
				}
			} else {
				direction = 1;
				if(lateralVelocity < 0) {
					direction = -1;
				}
			}
			trickDirection = direction;
			trickTime = 0;
			trickTiming = true;
			if(lastRailX == 1073741824) {
				speed -= 400;
			}
			trickTextTimer = 0;
			currentTrick = trick;
			grabTime = 0;
		}
	}

	/**
	 * State 8 with loadStep 0 makes update() rebuild and show the mode menu over the next calls.
	 */
	public final void start() {
		state = 8;
		loadStep = 0;
		runInProgress = false;
		exitRequested = false;
		gamePaused = false;
		super.start();
	}

	public final void pause() {
		gamePaused = true;
		MusicPlayer.releaseCurrent();
		super.pause();
	}

	/**
	 * Clears key flags and ends any trick, because key releases may have been missed while paused.
	 */
	public final void resume() {
		MusicPlayer.releaseCurrent();
		clearKeyFlags();
		endTrick();
		gamePaused = false;
		super.resume();
	}

	/**
	 * Saves records before freeing images and menus; errors from either store are ignored.
	 */
	public final void stop() {
		MusicPlayer.releaseCurrent();
		try {
			saveGame("EAS_best");
			if(midlet.highScores != null) {
				midlet.highScores.saveRecord();
			}
		} catch(Exception exception) { }
		releaseImages();
		clearMenus();
		super.stop();
	}

	/**
	 * Frees every array and image, so only initialize can make the object usable again. It writes
	 * GameCanvas.settings back into record 1 of the AppData store, which must already exist for
	 * this to take effect.
	 */
	public final void release() {
		MusicPlayer.releaseCurrent();
		bestSplits = null;
		currentSplits = null;
		achieved = null;
		achievedShown = null;
		roundScores = null;
		trickScores = null;
		particleX = null;
		particleY = null;
		icons = null;
		cloudX = null;
		cloudY = null;
		cloudZ = null;
		cosTable = null;
		sinTable = null;
		cosCurve = null;
		sinCurve = null;
		curveOffset = null;
		releaseImages();
		clearMenus();
		menuLists = null;
		try {
			RecordStore store = RecordStore.openRecordStore("AppData", false);
			store.setRecord(1, GameCanvas.settings, 0, GameCanvas.settings.length);
			store.closeRecordStore();
		} catch(Exception exception) { }
	}

	/**
	 * Loading steps 2 to 4, one per call from update(). Step 2 only advances. Step 3 reads the
	 * track file for the mode and sets the theme colours and background sprites. Step 4 loads the
	 * backdrop and coach images; a failed image load is swallowed and loading still advances.
	 */
	public final synchronized void loadAssets() {
		if(loadStep == 2) {
			loadStep++;
			return;
		}
		if(loadStep == 3) {
			if(mode == 4) {
				loadTrackMap("flagpipe.txt");
			} else
			if(mode == 3) {
				loadTrackMap("speedpipe.txt");
			} else
			if(mode == 1) {
				loadTrackMap("tutorialpipe.txt");
			} else {
				loadTrackMap("trickpipe.txt");
			}
			// Sky colours keep red in bits 16 to 23, green in bits 8 to 15, and blue shifted up by
			// 16. drawScreen masks and shifts each component when building a row colour, which
			// leaves spare low bits for the per-row steps.
			if(theme == 1) {
				roadColor = 15791615;
				lineColor = 9150144;
				trailColor = 10079968;
				skyRed = 8912896;
				skyGreen = 52224;
				skyBlue = 15597568;
				skyRedEnd = 1638400;
				skyGreenEnd = 35328;
				skyBlueEnd = 11796480;
				horizonColor = 4478293;
			} else
			if(theme == 2) {
				roadColor = 15790320;
				lineColor = 9679312;
				trailColor = 10865111;
				skyRed = 10289152;
				skyGreen = 59136;
				skyBlue = 15925248;
				skyRedEnd = 1900544;
				skyGreenEnd = 26880;
				skyBlueEnd = 14811136;
				horizonColor = 3255791;
			} else
			if(theme == 3) {
				roadColor = 14937341;
				lineColor = 10070208;
				trailColor = 12372442;
				skyRed = 15990784;
				skyGreen = 57344;
				skyBlue = 13893632;
				skyRedEnd = 6946816;
				skyGreenEnd = 38656;
				skyBlueEnd = 10354688;
				horizonColor = 8680373;
			} else
			if(theme == 4) {
				roadColor = 13360370;
				lineColor = 10331833;
				trailColor = 10401491;
				skyRed = 14483456;
				skyGreen = 51968;
				skyBlue = 16646144;
				skyRedEnd = 1966080;
				skyGreenEnd = 20736;
				skyBlueEnd = 10616832;
				horizonColor = 1069708;
			}
			if(!imagesLoaded) {
				renderer.loadBackgrounds(theme);
			}
			loadStep++;
			return;
		}
		try {
			if(!imagesLoaded) {
				background = Image.createImage("/background0" + theme + ".png");
				coachImage = Image.createImage("/coach.png");
			}
		}
		catch(Exception exception) { }
		loadStep++;
	}

	/**
	 * Reads 3840 bytes into the three grid arrays, then resolves marks. A mark cell lying between
	 * two rail cells or two pillar cells one row apart joins that run with its height. Every mark
	 * then gets the cell height added. Worked: a type 4 byte with height 5 between plain cells
	 * gives type 0 and mark 37.
	 */
	public final synchronized void loadTrackMap(String fileName) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + fileName));
		trackType = new byte[3840];
		trackMarks = new byte[3840];
		trackHeights = new byte[3840];
		try {
			// Each byte holds the cell type in the upper 3 bits and its height in the lower 5
			for(int i = 0; i < 3840; i++) {
				int value = readByteOrZero(dis);
				int type = value >> 5;
				trackType[i] = (byte)type;
				trackMarks[i] = 0;
				// Types 4 and 6 are items on the floor rather than obstacles, so the cell type
				// becomes 0 and the item moves into trackMarks. Other types from 4 up also become
				// 0, without a mark.
				if(type >= 4) {
					trackType[i] = 0;
					if(type == 4) {
						trackMarks[i] = 32;
					} else
					if(type == 6) {
						trackMarks[i] = 64;
					}
				}
				trackHeights[i] = (byte)(value & 0x1f);
			}

			// Starts one row in and stops one row early, so both neighbours at plus and minus 15
			// exist.
			for(int i = 15; i < 3825; i++) {
				if(trackMarks[i] != 0) {
					if(trackType[i - 15] == 1 && trackType[i + 15] == 1) {
						trackType[i] = 1;
						trackHeights[i] = trackHeights[i - 15];
					} else
					if(trackType[i - 15] == 3 && trackType[i + 15] == 3) {
						trackType[i] = 3;
						trackHeights[i] = trackHeights[i - 15];
					}
					trackMarks[i] += trackHeights[i];
				}
			}

			dis.close();
		}
		catch(Exception exception) { }
	}

	/**
	 * Returns read()'s value, which is -1 at the end of the stream; only an exception is turned
	 * into 0.
	 */
	public final int readByteOrZero(DataInputStream dis) {
		try {
			return dis.read();
		}
		catch(Exception exception) {
			return 0;
		}
	}

	/**
	 * Prepares a new run of the current mode. It releases images and sets state 2 with loadStep 0,
	 * so update() reloads the atlas, track and images. It also resets every run counter, goal,
	 * trick and physics field. The rider starts at the pipe bottom (skierY -3072, the curve
	 * surface at its centre) with no speed. Callers set mode, theme and, for multiplayer,
	 * currentPlayer beforehand.
	 */
	public final synchronized void resetLevel() {
		runInProgress = true;
		MusicPlayer.releaseCurrent();
		state = 2;
		textTime = -1;
		missionMultiplier = 0;
		imagesLoaded = false;
		releaseImages();
		loadStep = 0;
		runTime = 0;
		onGround = true;
		pillarTextTimer = -1;
		railCount = 0;
		streakTextTimer = -1;
		comboTenTimer = -1;
		comboTwentyTimer = -1;
		jumpFlipDone = false;
		grabStreakDone = false;
		grabStreak = 0;
		airTrickCount = 0;
		jumpSpinDone = false;
		flipGrabChain = 0;
		respawned = false;
		railAfterJumpDone = false;
		spinFlipChain = 0;
		finalMessagePending = true;
		summaryPending = true;
		scoreBlinkTimer = 0;
		effectTimer = -1;
		finishPose = -1;
		splitTextTimer = -1;
		checkpointIndex = 0;
		newRecord = false;
		achievementTextTimer = -1;
		goalLostTextTimer = -1;
		spinStage = 0;
		flipStage = 0;
		startSoundPlayed = false;
		rotateStage = 0;
		tutorialStepTime = 0;
		grabStage = 0;
		tutorialStep = 0;
		railTextTimer = -1;
		landingTimer = -1;
		elapsedTime = 0;
		resultsShown = false;
		spinGrabChain = 0;
		flipGrabChain = 0;
		hasCrashed = false;
		railToPillarDone = false;
		railChainDone = false;
		flagsCollected = 0;
		pillarTouched = false;
		bonusesCollected = 0;
		bigSpinState = 0;
		textBoxShown = false;
		boostTaken = false;
		railRidden = false;
		bestCombo = 0;
		trickFresh = true;
		finishPending = true;
		finished = false;
		textBoxActive = true;
		groundJump = false;
		trackPosition = -1;
		pipeAngle = 0;
		lateralVelocity = 0;
		skierX = 0;
		nextSkierX = 0;
		prevSkierX = 0;
		skierY = -3072;
		prevSkierY = skierY;
		speed = 0;
		jumping = false;
		jumpTime = 0;
		airborneJump = false;
		wallLaunch = false;
		clearKeyFlags();
		boostUntil = 0;
		score = 0;
		trickPoints = 0;
		pointsTextTimer = 0;
		onRail = false;
		onPillar = false;
		crashTimer = -1;
		currentTrick = 0;
		trickCount = 0;
		trickTime = -1;
		trickTextTimer = 0;
		// -1000 leaves one second before the first countdown sprite. The tutorial starts at 4000,
		// already past the countdown, so it rides at once.
		countdown = -1000;
		resetTimers();
		if(mode == 1) {
			countdown = 4000;
		}
		for(int i = 0; i < 5; i++) {
			achieved[i] = false;
			achievedShown[i] = false;
			trickScores[i] = 0;
		}

		// Mission 11 starts with its only listed goal met. Mission 5 starts with its second goal
		// (no crash) met, and updateGoals takes it away on the first crash.
		if(missionLevel == 11) {
			achieved[0] = true;
			achievedShown[0] = true;
		} else
		if(missionLevel == 5) {
			achieved[1] = true;
			achievedShown[1] = true;
		}
		// Both trails start at the pipe bottom at depths -79 to -39 and visible, so the first
		// frames draw a full track behind the rider.
		for(int j = 0; j < 6; j++) {
			trailX[j] = 256;
			trailY[j] = -4096;
			trailDepth[j] = -79 + j * 8;
			trailX[j + 6] = -256;
			trailY[j + 6] = trailY[j];
			trailDepth[j + 6] = trailDepth[j];
			trailVisible[j] = 1;
		}

	}

	/**
	 * Loading steps 0 and 1. Step 0 loads the atlas image named by the renderer; step 1 reads the
	 * frame table and hands both to the renderer. The finally block advances even when the image
	 * load fails, so loading never stalls, but the atlas is then null.
	 */
	public final synchronized void stepLoading() {
		if(loadStep == 0) {
			clearMenus();
			try {
				if(!imagesLoaded) {
					sceneImage = null;
					// The old atlas is dropped and memory collected first, so two atlas images
					// never have to fit in memory together.
					System.gc();
					sceneImage = Image.createImage(renderer.getAtlasPath());
				}
			} catch(Exception exception) {
				return;
			} finally {
				loadStep++;
			}
			return;
		}
		spriteData = readSprites(renderer.getDataPath());
		renderer.setAtlas(spriteData, sceneImage);
		loadStep++;
	}

	/**
	 * Drops images, sprite data, the track grid and text lines, and clears the renderer's atlas. A
	 * level must be loaded again through resetLevel before drawScreen runs in state 1.
	 */
	public final synchronized void releaseImages() {
		coachImage = null;
		sceneImage = null;
		renderer.setAtlas(null, null);
		renderer.releaseBackgrounds();
		background = null;
		spriteData = null;
		trackType = null;
		trackMarks = null;
		trackHeights = null;
		for(int i = 0; i < 200; i++) {
			lines[i] = null;
		}

		System.gc();
	}

	/**
	 * Called with the ticks since the last call and a running total. In play it only records
	 * ticks; while a text box is open frameTicks stays 0, so drawScreen's physics and timers stand
	 * still. In state 8 it builds the menu one step per call and switches to state 3 at step 4. In
	 * state 2 it runs loading steps 0 to 4 and enters play once loadStep reaches 5.
	 */
	public final synchronized void update(int ticks, int total) {
		if(state == 1) {
			frameTicks = 0;
			if(!textBoxActive) {
				frameTicks = ticks;
				elapsedTime += ticks;
			}
			lastTicks = ticks;
			totalTime = total;
			return;
		}
		if(state == 8) {
			if(loadStep == 4) {
				state = 3;
				loadStep++;
				return;
			}
			buildMenu();
			return;
		}
		if(state == 2) {
			if(loadStep >= 5) {
				System.gc();
				state = 1;
				imagesLoaded = true;
			}
			// This runs after the play check, so the step that reaches 5 enters play on the next
			// call.
			if(loadStep >= 2 && loadStep < 5) {
				loadAssets();
			}
			if(loadStep <= 1) {
				stepLoading();
			}
		}
	}

	/**
	 * Scanline-fills a triangle from its apex row downward, stepping both edges in 16.16 fixed
	 * point. When one side ends first and the other edge touches the border at x 240 or x 0, the
	 * remaining rows are filled out to that border. A zero height leaves its slope at 0.
	 */
	public final void fillSlope(int apexX, int leftX, int rightX, int apexY, int leftY, int rightY, Graphics graphics) {
		int leftHeight = leftY - apexY;
		int rightHeight = rightY - apexY;
		int rightSlope = 0;
		int leftSlope = 0;
		if(leftHeight != 0) {
			leftSlope = ((leftX - apexX) * 65536) / leftHeight;
		}
		if(rightHeight != 0) {
			rightSlope = ((rightX - apexX) * 65536) / rightHeight;
		}
		int leftEdge = apexX << 16;
		int rightEdge = apexX << 16;
		if(rightY <= leftY) {
			int row;
			for(row = apexY; row < rightY; row++) {
				graphics.fillRect(leftEdge >> 16, row, rightEdge - leftEdge >> 16, 1);
				leftEdge += leftSlope;
				rightEdge += rightSlope;
			}

			if(rightX == 240) {
				for(; row <= leftY; row++) {
					int x = leftEdge >> 16;
					graphics.fillRect(x, row, 240 - x, 1);
					leftEdge += leftSlope;
				}

			}
		}
		if(leftY < rightY) {
			int row;
			for(row = apexY; row < leftY; row++) {
				graphics.fillRect(leftEdge >> 16, row, rightEdge - leftEdge >> 16, 1);
				leftEdge += leftSlope;
				rightEdge += rightSlope;
			}

			if(leftX == 0) {
				for(; row <= rightY; row++) {
					graphics.fillRect(0, row, rightEdge >> 16, 1);
					rightEdge += rightSlope;
				}

			}
		}
	}

	/**
	 * Fills a pipe wall strip from topY, first between both edges. Then only the longer edge
	 * continues, filled to x 240 for side 1 or from x 0 for side 0. The line colour is set here.
	 */
	public final void fillTriangle(int topLeftX, int topRightX, int bottomLeftX, int bottomRightX, int topY, int leftBottomY, int rightBottomY, int side, Graphics graphics) {
		int leftHeight = leftBottomY - topY;
		int rightHeight = rightBottomY - topY;
		int rightSlope = 0;
		int leftSlope = 0;
		if(leftHeight != 0) {
			leftSlope = ((bottomLeftX - topLeftX) * 65536) / leftHeight;
		}
		if(rightHeight != 0) {
			rightSlope = ((bottomRightX - topRightX) * 65536) / rightHeight;
		}
		if(side == 0) {
			// XOR swap of the two bottom rows, so for side 0 the shared first band ends at the
			// left edge's bottom.
			int swap = leftBottomY ^ rightBottomY;
			rightBottomY ^= swap;
			leftBottomY = swap ^ rightBottomY;
		}
		int leftEdge = topLeftX << 16;
		int rightEdge = topRightX << 16;
		graphics.setColor(lineColor);
		int row;
		for(row = topY; row < rightBottomY; row++) {
			graphics.fillRect(leftEdge >> 16, row, rightEdge - leftEdge >> 16, 1);
			leftEdge += leftSlope;
			rightEdge += rightSlope;
		}

		if(side == 1) {
			for(; row < leftBottomY; row++) {
				int x = leftEdge >> 16;
				graphics.fillRect(x, row, 240 - x, 1);
				leftEdge += leftSlope;
			}

			return;
		}
		for(; row < leftBottomY; row++) {
			graphics.fillRect(0, row, rightEdge >> 16, 1);
			rightEdge += rightSlope;
		}

	}

	/**
	 * Scanline-fills a quad whose top edge runs from (x0,y0) to (x1,y0), with the left edge ending
	 * at (x2,y2) and the right edge at (x3,y3). Bottoms are clamped to row 264. The longer side
	 * continues to the screen border when its bottom corner sits on it.
	 */
	public final void fillQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, Graphics graphics) {
		int leftHeight = y2 - y0;
		int rightHeight = y3 - y0;
		int rightSlope = 0;
		int leftSlope = 0;
		if(leftHeight != 0) {
			leftSlope = ((x2 - x0) * 65536) / leftHeight;
		}
		if(rightHeight != 0) {
			rightSlope = ((x3 - x1) * 65536) / rightHeight;
		}
		int leftEdge = x0 << 16;
		int rightEdge = x1 << 16;
		if(y2 <= y3) {
			if(y2 > 264) {
				y3 = 264;
				y2 = 264;
			} else
			if(y3 > 264) {
				y3 = 264;
			}
			for(int row = y0; row < y2; row++) {
				graphics.fillRect(leftEdge >> 16, row, rightEdge - leftEdge >> 16, 1);
				leftEdge += leftSlope;
				rightEdge += rightSlope;
			}

			if(x2 == 0 && y0 < y2) {
				for(int row = y2; row < y3; row++) {
					graphics.fillRect(0, row, rightEdge >> 16, 1);
					rightEdge += rightSlope;
				}

				return;
			}
			return;
		}
		if(y3 > 264) {
			y3 = 264;
			y2 = 264;
		} else
		if(y2 > 264) {
			y2 = 264;
		}
		for(int row = y0; row < y3; row++) {
			graphics.fillRect(leftEdge >> 16, row, rightEdge - leftEdge >> 16, 1);
			leftEdge += leftSlope;
			rightEdge += rightSlope;
		}

		if(x3 == 240 && y0 < y3) {
			for(int row = y3; row < y2; row++) {
				int x = leftEdge >> 16;
				graphics.fillRect(x, row, 240 - x, 1);
				leftEdge += leftSlope;
			}

		}
	}

	/**
	 * Fills road colour between a sloping edge and a fixed column edgeX, from startY to endY. When
	 * both ends lie right of edgeX, the width grows from edgeX; otherwise the left end moves and
	 * the fill runs up to edgeX.
	 */
	public final void fillSpan(int startX, int startY, int endX, int endY, int edgeX, Graphics graphics) {
		int slope = 0;
		int height = endY - startY;
		if(height != 0) {
			slope = ((endX - startX) * 65536) / height;
		}
		graphics.setColor(roadColor);
		if(endX >= edgeX && startX >= edgeX) {
			int width = startX - edgeX << 16;
			for(; startY < endY; startY++) {
				graphics.fillRect(edgeX, startY, width >> 16, 1);
				width += slope;
			}

			return;
		}
		int edge = startX << 16;
		for(; startY < endY; startY++) {
			int x = edge >> 16;
			graphics.fillRect(x, startY, edgeX - x, 1);
			edge += slope;
		}

	}

	/**
	 * Clips two edges in place to the 240 × 264 field: (xs[0],ys[0])-(xs[2],ys[2]) and
	 * (xs[1],ys[1])-(xs[3],ys[3]). With scale equal to 65536 over the edge height, step is the x
	 * change per row in 16.16, and each out-of-range end slides along that slope. A zero step
	 * becomes 1, so the divisions below never divide by zero.
	 */
	public final void clipHorizon(int xs[], int ys[], int scale) {
		for(int side = 0; side < 2; side++) {
			int x0 = xs[side];
			int x1 = xs[2 + side];
			int y0 = ys[side];
			int y1 = ys[2 + side];
			int step = (x1 - x0) * scale;
			if(step == 0) {
				step = 1;
			}
			if(x0 < 0) {
				y0 = (-x1 << 16) / step + y1;
				x0 = 0;
			}
			if(x1 < 0) {
				y1 = (-x0 << 16) / step + y0;
				x1 = 0;
			}
			if(x0 > 240) {
				y0 = (-step * y1 - (240 - x1 << 16)) / -step;
				x0 = 240;
			}
			if(x1 > 240) {
				y1 = (240 - x0 << 16) / step + y0;
				x1 = 240;
			}
			if(y0 < 0) {
				x0 = (step * -y1 >> 16) + x1;
				y0 = 0;
			}
			if(y1 < 0) {
				x1 = (step * -y0 >> 16) + x0;
				y1 = 0;
			}
			if(y0 > 264) {
				x0 = (step * (264 - y1) >> 16) + x1;
				y0 = 264;
			}
			if(y1 > 264) {
				x1 = (step * (264 - y0) >> 16) + x0;
				y1 = 264;
			}
			xs[side] = x0;
			xs[2 + side] = x1;
			ys[side] = y0;
			ys[2 + side] = y1;
		}

	}

	/**
	 * The same clipping as clipHorizon, with the scale taken from the height between ys[0] and
	 * ys[2].
	 */
	public final void clipLine(int xs[], int ys[]) {
		int scale = 65536;
		int height = ys[2] - ys[0];
		if(height != 0) {
			scale = 65536 / height;
		}
		for(int side = 0; side < 2; side++) {
			int x0 = xs[side];
			int x1 = xs[2 + side];
			int y0 = ys[side];
			int y1 = ys[2 + side];
			int step = (x1 - x0) * scale;
			if(x0 < 0) {
				y0 = (-x1 << 16) / step + y1;
				x0 = 0;
			}
			if(x1 < 0) {
				y1 = (-x0 << 16) / step + y0;
				x1 = 0;
			}
			if(x0 > 240) {
				y0 = (240 - x1 << 16) / step + y1;
				x0 = 240;
			}
			if(x1 > 240) {
				y1 = (240 - x0 << 16) / step + y0;
				x1 = 240;
			}
			if(y0 < 0) {
				x0 = (step * -y1 >> 16) + x1;
				y0 = 0;
			}
			if(y1 < 0) {
				x1 = (step * -y0 >> 16) + x0;
				y1 = 0;
			}
			if(y0 > 264) {
				x0 = (step * (264 - y1) >> 16) + x1;
				y0 = 264;
			}
			if(y1 > 264) {
				x1 = (step * (264 - y0) >> 16) + x0;
				y1 = 264;
			}
			xs[side] = x0;
			xs[2 + side] = x1;
			ys[side] = y0;
			ys[2 + side] = y1;
		}

	}

	/**
	 * Pins points into the 240 × 264 field.
	 */
	public final void clampBox(int xs[], int ys[], int count) {
		for(int j = 0; j < 3; j++) {
			if(xs[j] < 0) {
				xs[j] = 0;
			} else
			if(xs[j] > 240) {
				xs[j] = 240;
			}
			if(ys[j] < 0) {
				ys[j] = 0;
			} else
			if(ys[j] > 264) {
				ys[j] = 264;
			}
		}

	}

	/**
	 * Runs one frame. Outside play it draws the loading bar. In play it advances physics by
	 * frameTicks milliseconds unless a text box is open, and draws sky, pipe, clouds and trails.
	 * It then scans nearby track rows for bumps, rails, pillars, items and flags, handling
	 * collisions as it draws them far to near. Finally it draws the rider, HUD, messages and text
	 * boxes, and handles the end of a run. Rail and pillar contact is found while drawing, so the
	 * physics reads last frame's onRail and onPillar.
	 */
	public final synchronized void drawScreen(Graphics graphics) {
		int quadX[] = new int[8];
		int quadY[] = new int[8];
		int roadX[] = new int[4];
		int roadY[] = new int[4];
		// Centres the fixed 240 × 264 field on larger screens; all coordinates below are field
		// pixels.
		graphics.translate(getWidth() - 240 >> 1, getHeight() - 264 >> 1);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Any startTextBox call later in this frame sets it again, so it stays true only until the
		// next frame starts.
		textBoxJustOpened = false;
		if(state == 2 || state == 8) {
			// Loading screen with progress bar
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 264);
			graphics.setColor(7238525);
			graphics.fillRect(54, 128, 131, 8);
			graphics.setColor(16777215);
			graphics.fillRect(54, 128, 131, 1);
			graphics.fillRect(54, 135, 131, 1);
			graphics.fillRect(54, 128, 1, 8);
			graphics.fillRect(185, 128, 1, 8);
			graphics.setColor(16711680);
			// One quarter of the 129-pixel bar in 16.16. With loadStep 3, the widest rectangle
			// drawn covers 2 quarters, 64 pixels.
			int barStep = 129 << 16 >> 2;
			int steps = loadStep;
			if(steps > 4) {
				steps = 4;
			}
			for(int step = 0; step < steps; step++) {
				graphics.fillRect(55, 129, barStep * step >> 16, 6);
			}

		}
		if(state != 1) {
			return;
		}
		graphics.setClip(0, 0, 240, 264);
		// Keeps boost time from lagging behind the clock, so later additions extend the boost from
		// now rather than from a moment already past.
		if(boostUntil < elapsedTime) {
			boostUntil = elapsedTime;
		}
		int curvePush = 0;
		if(!textBoxActive) {
			prevSkierY = skierY;
			if(crashTimer == -1) {
				prevSkierX = skierX;
			}
			countdown += frameTicks;
			if(!startSoundPlayed && mode != 1) {
				MusicPlayer.playReadySetGo();
				startSoundPlayed = true;
			}
			runTime += frameTicks;
			if(countdown >= 3000) {
				// Respawn once a crash has lasted 3000 ms. findSafeDistance snaps trackPosition to
				// the middle of its row and returns a pillar-free column measure c, and pipeAngle
				// becomes (c × 34 − 256) << 17. Worked: c 12 gives 152 << 17 = 19922944; c 0 puts
				// the rider at the left end of the range.
				if(crashTimer > 3000) {
					pointsTextTimer = 0;
					trickPoints = 0;
					crashTimer = -1;
					speed = 1000;
					lateralVelocity = 0;
					respawned = true;
					pipeAngle = findSafeDistance(0) * 34 - 256 << 17;
					for(int trail = 0; trail < 6; trail++) {
						trailVisible[trail] = 0;
					}

				}
				// After a crash or the finish, a speed at or below 1000 is zeroed; otherwise 1000
				// is the floor.
				if(crashTimer == -1 && speed < 1000 && !finished) {
					speed = 1000;
				} else
				if((crashTimer != -1 || finished) && speed <= 1000) {
					speed = 0;
				}
				// Per-tick integration: speed grows by acceleration, and each tick moves
				// trackPosition by speed. When speed passes the cap, the remaining ticks are added
				// at once. Worked: speed 4999 over 3 ticks without boost. The first tick reaches
				// 5000 and moves 5000; the second passes the cap and adds 5000 × 2 in one go.
				int acceleration = 1;
				speedLimit = 7000;
				if(boostUntil > elapsedTime && speed < speedLimit) {
					acceleration = 2;
				} else
				if(speed > 5000) {
					acceleration = 1;
				} else {
					speedLimit = 5000;
				}
				for(int tick = 0; tick < frameTicks; tick++) {
					speed += acceleration;
					if(speed > speedLimit) {
						speed = speedLimit;
						trackPosition += speed * (frameTicks - tick) * acceleration;
						break;
					}
					trackPosition += speed;
				}

				// Above 5000 without boost, speed gains 1 per tick above but loses 2 here, a net
				// drift of 1 per tick back down to the cruising cap.
				speedLimit = 5000;
				if(boostUntil <= elapsedTime && speed > speedLimit) {
					speed -= frameTicks << 1;
				}
				if(trickTiming) {
					trickTime += frameTicks;
				}
				// Steering is ignored after a lip launch, during a crash and on a rail. Steering
				// while high on a wall, past 18350080, also costs one speed per tick.
				if(!wallLaunch && crashTimer == -1 && !onRail) {
					if(leftPressed) {
						lateralVelocity -= frameTicks * speed;
						if(onGround && speed <= speedLimit && absValue(pipeAngle) > 18350080) {
							speed -= frameTicks;
						}
					}
					if(rightPressed) {
						lateralVelocity += frameTicks * speed;
						if(onGround && speed <= speedLimit && absValue(pipeAngle) > 18350080) {
							speed -= frameTicks;
						}
					}
				}
				if(crashTimer != -1 || finished) {
					speed -= frameTicks;
				}
				// Sideways friction of 512 per tick, doubled in the air; it never overshoots past
				// zero.
				if(lateralVelocity > 0) {
					lateralVelocity -= frameTicks << 9;
					if(!onGround) {
						lateralVelocity -= frameTicks << 9;
					}
					if(lateralVelocity < 0) {
						lateralVelocity = 0;
					}
				} else
				if(lateralVelocity < 0) {
					lateralVelocity += frameTicks << 9;
					if(!onGround) {
						lateralVelocity += frameTicks << 9;
					}
					if(lateralVelocity > 0) {
						lateralVelocity = 0;
					}
				}
				pipeAngle += lateralVelocity;
				if(onGround) {
					// Gravity pulls the skier back towards the bottom of the pipe
					for(int tick = 0; tick < frameTicks; tick++) {
						// curveIndex below 256 is the left half of the pipe, where curveOffset is
						// positive and pushes pipeAngle back up towards 0; the right half gets the
						// negated value. The push is 0 at the bottom and 6400 per tick at the
						// ends.
						int curveIndex = ((pipeAngle >> 17) + 256) & 0x1ff;
						int slope;
						if(curveIndex < 256) {
							slope = curveOffset[curveIndex];
						} else {
							slope = -curveOffset[curveIndex];
						}
						pipeAngle += slope;
						curvePush += slope;
					}

				}
				// The accumulated pull also feeds the velocity, so the rider swings through the
				// bottom instead of stopping there.
				lateralVelocity += curvePush;
				// Caps sideways motion at 24 curve steps per frame, since 3145728 is 24 << 17.
				int maxVelocity = 3145728;
				if(lateralVelocity > maxVelocity) {
					lateralVelocity = maxVelocity;
				}
				if(lateralVelocity < -maxVelocity) {
					lateralVelocity = -maxVelocity;
				}
				// Back on the ground, well inside the walls, the lip launch state ends.
				if(onGround && absValue(pipeAngle) < 26214400) {
					wallLaunch = false;
				}
				// Reaching either end clamps the position and calls crashLanding, which launches a
				// rider coming from the ground into the air.
				if(pipeAngle < -33554432) {
					pipeAngle = -33554432;
					crashLanding();
				} else
				if(pipeAngle > 33554431) {
					pipeAngle = 33554431;
					crashLanding();
				}
				int curvePos = (pipeAngle >> 17) + 256;
				if(!onRail) {
					// On a rail, skierX is held by the rail column chosen below. Otherwise x
					// follows the pipe curve at 40 units per table step.
					skierX = cosCurve[curvePos & 0x1ff] * 40;
				}
				if(!onRail && !onPillar) {
					// Falling at 5 units per tick unless a rail or pillar supports the rider; the
					// surface test below lifts the rider back onto the pipe.
					skierY -= frameTicks * 5;
				}
				int surfaceIndex = curvePos;
				if(jumping) {
					int lift = 0;
					// Lift decays linearly: jumpTime counts up one per tick, and each tick adds
					// jumpPower minus jumpTime. Worked: with jumpPower 800, the first 10 ticks add
					// 800 + 799 + … + 791 = 7955, raising skierY by 7955 >> 6 = 124.
					if(jumpTime <= jumpPower) {
						for(int tick = 0; tick < frameTicks; tick++) {
							lift += jumpPower - jumpTime;
							jumpTime++;
							if(jumpTime > jumpPower) {
								break;
							}
						}

					} else {
						jumping = false;
					}
					skierY += lift >> 6;
				}
				// Pipe surface height under the rider: -3072 at the bottom, about 0 at both ends.
				int surface = -sinCurve[surfaceIndex] * 12;
				groundHeight = surface;
				boolean wasOnGround = onGround;
				// Touching down with an unfinished trick counts as a crash. Landing also clears
				// rail chains, streaks and unfinished stages; flip and spin stage 4 survive so the
				// tutorial can still see them.
				if(skierY < surface) {
					skierY = surface;
					if(!onGround) {
						lateralVelocity >>= 1;
						if(!wallLaunch && airborneJump) {
							airborneJump = false;
						}
						if(trickTime != -1) {
							failTrick();
							crashType = 0;
						}
					}
					if(spinStage != 4) {
						spinStage = 0;
					}
					railTime = 0;
					onGround = true;
					railCount = 0;
					// Resetting the marker means the next rail starts a new chain instead of
					// extending one.
					lastRailX = 1073741824;
					grabStreak = 0;
					airTrickCount = 0;
					if(flipStage != 4) {
						flipStage = 0;
					}
					if(!wasOnGround) {
						landingTimer = 0;
					}
				} else {
					onGround = false;
				}
				// landingTimer runs for 1500 ms after a touchdown or crash and drives the landing
				// spray.
				if(landingTimer > -1) {
					landingTimer += frameTicks;
					if(landingTimer > 1500) {
						landingTimer = -1;
					}
				}
				// While crashed, the rider slows by 2 per tick, and sideways motion dies four
				// times faster than under normal friction.
				if(crashTimer != -1) {
					crashTimer += frameTicks;
					speed -= frameTicks << 1;
					if(lateralVelocity > 0) {
						lateralVelocity -= frameTicks << 11;
						if(lateralVelocity < 0) {
							lateralVelocity = 0;
						}
					} else
					if(lateralVelocity < 0) {
						lateralVelocity += frameTicks << 11;
						if(lateralVelocity > 0) {
							lateralVelocity = 0;
						}
					}
				}
				if(speed < 1000) {
					speed = 1000;
				}
				// Trick scoring starts 250 ms into a trick and stops on rails and pillars, after a
				// crash and at the finish. Held tricks earn 20 points per tick, rotational ones 40
				// once past 180 degrees. trickTally becomes 1 so that releasing the key counts the
				// trick.
				if(trickTime != -1 && crashTimer == -1 && trickTime >= 250 && !onRail && !onPillar && !finished) {
					if(currentTrick == 1 || currentTrick == 2 || currentTrick == 3) {
						grabTime += frameTicks;
						if(grabStage == 0 && tutorialStep == 1) {
							grabStage = 1;
						}
						trickPoints += 20 * frameTicks;
					}
					if(currentTrick == 1) {
						if(trickFresh) {
							trickTally = 1;
						}
					} else
					if(currentTrick == 2) {
						if(trickFresh) {
							trickTally = 1;
						}
					} else
					if(currentTrick == 3) {
						if(trickFresh) {
							trickTally = 1;
						}
					} else
					if(currentTrick == 5) {
						// Rotation angle: 360 degrees per 1000 ms after the 250 ms windup. Worked:
						// trickTime 1250 gives 360, and trickTime 2500 gives 810, enough for the
						// big-spin state at 800.
						int degrees = ((trickTime - 250) * 360) / 1000;
						if(degrees >= 180) {
							trickPoints += 40 * frameTicks;
							if(mode == 2 && spinStage == 2 && degrees >= 260) {
								spinStage = 3;
							}
							if(rotateStage == 0 && tutorialStep == 3) {
								rotateStage = 1;
							}
							if(degrees >= 360) {
								// A full turn opens the spin-flip and spin-grab chains at state 1,
								// unless they were already completed (state 3).
								if(spinFlipChain != 3) {
									spinFlipChain = 1;
								}
								if(spinGrabChain != 3) {
									spinGrabChain = 1;
								}
								if(degrees >= 800 && bigSpinState != 2) {
									bigSpinState = 1;
								}
							}
						}
						if(trickFresh) {
							trickTally = 1;
						}
					} else
					if(currentTrick == 4) {
						int degrees = ((trickTime - 250) * 360) / 1000;
						if(degrees >= 180) {
							if(spinFlipChain == 1) {
								spinFlipChain = 2;
							}
							if(mode == 2 && flipStage == 2 && degrees >= 300) {
								flipStage = 3;
							}
							if(rotateStage == 0 && tutorialStep == 3) {
								rotateStage = 1;
							}
							trickPoints += 40 * frameTicks;
							// 645 degrees or more opens the flip-grab chain.
							if(degrees >= 360 && degrees >= 645 && flipGrabChain != 3) {
								flipGrabChain = 1;
							}
						}
						if(trickFresh) {
							trickTally = 1;
						}
					}
					// In the tutorial, flip and spin stage 3 only needs the trick to reach its
					// scoring phase, at lessons 7 and 9.
					if(flipStage == 2 && tutorialStep == 7) {
						flipStage = 3;
					}
					if(spinStage == 2 && tutorialStep == 9) {
						spinStage = 3;
					}
					// The combo grows on a new trick type, on the first trick, or when the meter
					// had emptied. Tricks from a plain ground jump never count, nor do tutorial
					// lessons before 10. Rotational tricks add 16384 to the meter, others 10000.
					// An open chain followed by the right trick type advances to 2; any other type
					// closes it.
					if((currentTrick != comboPrevTrick || comboCount == 0 || comboMeter == 0) && !groundJump && (mode == 1 && tutorialStep >= 10 || mode != 1)) {
						if(currentTrick != 5 && currentTrick != 4) {
							comboMeter += 10000;
						} else {
							comboMeter += 16384;
						}
						if(spinGrabChain == 1) {
							if(currentTrick == 1) {
								spinGrabChain = 2;
							} else {
								spinGrabChain = 0;
							}
						}
						if(spinFlipChain == 1) {
							if(currentTrick == 4) {
								spinFlipChain = 2;
							} else {
								spinFlipChain = 0;
							}
						}
						if(flipGrabChain == 1) {
							if(currentTrick == 3) {
								flipGrabChain = 2;
							} else {
								flipGrabChain = 0;
							}
						}
						comboCount++;
					}
					// trickCount counts each trick once, on its first scoring frame.
					if(trickFresh) {
						trickFresh = false;
						trickCount++;
					}
					comboPrevTrick = currentTrick;
				}
			}
			// Shifts trail samples back each simulated frame; slot 0 is refilled from the rider
			// further down.
			for(int trail = 5; trail > 0; trail--) {
				trailVisible[trail] = trailVisible[trail - 1];
				trailY[trail] = trailY[trail - 1];
				trailX[trail] = trailX[trail - 1];
				trailY[trail + 6] = trailY[trail - 1 + 6];
				trailX[trail + 6] = trailX[trail - 1 + 6];
			}

		}
		// Camera follows the skier with some lag
		viewX = skierX >> 1;
		viewDrop = skierY >> 5;
		int eyeY = skierY - viewDrop;
		int eyeX = viewX;
		// Screen offsets that pan the whole view with the rider: skierX × 480 >> 17 moves 15
		// pixels per 4096 units.
		offsetX = skierX * 480 >> 17;
		offsetY = skierY * 400 / 400 >> 8;
		int centerX = 120 + offsetX;
		int centerY = 132 + offsetY;
		// The projection used throughout is x × 480 / depth >> 8 and y × 400 / depth >> 8 around
		// the centre. The rider always sits at depth -90, and the negative divisor flips the
		// signs.
		screenX = ((skierX - eyeX) * 480 / -90 >> 8) + centerX;
		screenY = (skierY * 400 / -90 >> 8) + centerY;
		quadY[0] = centerY + ((eyeY + 1280 >> 8) * 400 >> 8);
		quadY[1] = centerY + (eyeY * 400 >> 8);
		quadX[0] = centerX + ((eyeX + 6400 >> 8) * 480 >> 8);
		quadX[1] = centerX + ((eyeX + 6400 + 1280 >> 8) * 480 >> 8);
		quadX[2] = centerX + ((eyeX + 6400) * 480 >> 8);
		quadX[3] = centerX + ((eyeX + 6400 + 1280) * 480 >> 8);
		// The horizon row follows the rider's height, so the backdrop shifts as the view rises and
		// falls.
		int horizonY = (background.getHeight() >> 1) + (((quadY[0] << 6) * 264) >> 15);
		int red = skyRed;
		int green = skyGreen;
		int blue = skyBlue;
		// Sky gradient from the horizon row upward. Each component moves a sixteenth of its span
		// per row and is clamped at 0 from below.
		int redStep = (skyRedEnd - red) >> 4;
		int greenStep = (skyGreenEnd - green) >> 4;
		int blueStep = (skyBlueEnd - blue) >> 4;
		for(int skyRow = horizonY - 1; skyRow > -1; skyRow--) {
			if(red < 0) {
				red = 0;
			}
			if(green < 0) {
				green = 0;
			}
			if(blue < 0) {
				blue = 0;
			}
			// Blue sits 16 bits above its lane and is shifted down; red and green are masked in
			// place.
			graphics.setColor(red & 0xff0000 | green & 0xff00 | blue >> 16);
			graphics.fillRect(0, skyRow, 240, 1);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}

		// Tiles the backdrop across the field width.
		for(int tileX = 0; tileX < 240; tileX += background.getWidth()) {
			graphics.drawImage(background, tileX, horizonY, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(horizonColor);
		graphics.fillRect(0, horizonY + background.getHeight(), 240, quadY[0] - (horizonY + background.getHeight()));
		// Pipe floor outline around the rider's eye, scaled by 480 >> 16, the projection at a
		// fixed distance of 256. The edges narrow from 6400 to 3328 units either side.
		roadX[0] = centerX + ((eyeX - 6400) * 480 >> 16);
		roadX[1] = centerX + ((eyeX + 6400) * 480 >> 16);
		roadX[2] = centerX + ((eyeX - 3328) * 480 >> 16);
		roadX[3] = centerX + ((eyeX + 3328) * 480 >> 16);
		roadY[0] = centerY + ((eyeY + 1280) * 400 >> 16);
		roadY[1] = centerY + ((eyeY + 1280 + 2560) * 400 >> 16);
		// rowScale is 65536 over the floor's row height, which turns x differences into 16.16
		// steps per row.
		int rowScale = 65536 / (roadY[1] - roadY[0]);
		int leftSlope = (roadX[2] - roadX[0]) * rowScale;
		int rightSlope = (roadX[3] - roadX[1]) * rowScale;
		graphics.fillRect(roadX[0], horizonY + background.getHeight(), roadX[1] - roadX[0], roadY[1] - (horizonY + background.getHeight()));
		graphics.setColor(roadColor);
		graphics.fillRect(roadX[0], roadY[1], roadX[1] - roadX[0], 264 - roadY[1]);
		int leftEdge = roadX[0] << 16;
		int rightEdge = roadX[1] << 16;
		for(int scanY = roadY[0]; scanY < roadY[1]; scanY++) {
			graphics.fillRect(roadX[0], scanY, (leftEdge >> 16) - roadX[0], 1);
			graphics.fillRect(rightEdge >> 16, scanY, roadX[1] - (rightEdge >> 16), 1);
			leftEdge += leftSlope;
			rightEdge += rightSlope;
		}

		// Right wall: its projected face between the lip row and the floor edge is clipped and
		// filled. The sign of the inverse height decides which way the face leans and so which
		// filler draws it.
		int wallHeight = quadY[1] - quadY[0];
		if(wallHeight != 0) {
			quadY[2] = quadY[3] = quadY[1];
			quadY[1] = quadY[0];
			int wallScale = 65536 / wallHeight;
			clipHorizon(quadX, quadY, wallScale);
			if(quadX[0] > 0) {
				graphics.fillRect(quadX[0], quadY[0], 240 - quadX[0], 264 - quadY[0]);
			}
			if(wallScale > 0) {
				fillTriangle(quadX[0], quadX[1], quadX[2], quadX[3], quadY[0], quadY[2], quadY[3], 1, graphics);
			} else
			if(wallScale < 0) {
				fillSpan(quadX[2], quadY[2], quadX[0], quadY[0], 240, graphics);
			}
			// The same for the left wall, mirrored.
			quadX[0] = centerX + ((eyeX - 6400) * 480 >> 16);
			quadX[1] = centerX + ((eyeX - 6400 - 1280) * 480 >> 16);
			quadX[2] = centerX + ((eyeX - 6400) * 480 >> 8);
			quadX[3] = centerX + ((eyeX - 6400 - 1280) * 480 >> 8);
			quadY[0] = centerY + ((eyeY + 1280) * 400 >> 16);
			quadY[1] = (eyeY * 400 >> 8) + centerY;
			int leftWallHeight = quadY[1] - quadY[0];
			if(leftWallHeight != 0) {
				int leftScale = 65536 / leftWallHeight;
				quadY[2] = quadY[3] = quadY[1];
				quadY[1] = quadY[0];
				int leftTop = quadY[1];
				clipHorizon(quadX, quadY, leftScale);
				graphics.setColor(roadColor);
				graphics.fillRect(0, leftTop, quadX[0], 264 - leftTop);
				if(leftScale > 0) {
					fillTriangle(quadX[1], quadX[0], quadX[3], quadX[2], quadY[0], quadY[3], quadY[2], 0, graphics);
				} else
				if(leftScale < 0) {
					fillSpan(quadX[2], quadY[2], quadX[0], quadY[0], 0, graphics);
				}
			}
		}
		// Clouds cycle through depths 0 to -255 as the track advances, since the & 0xff wraps
		// them; depth 0 is skipped to avoid dividing by zero. The first five and the last five use
		// two different renderer calls, scaled by depth.
		int travel = trackPosition >> 16;
		int cloud;
		for(cloud = 0; cloud < 5; cloud++) {
			int depth = -(cloudZ[cloud] - travel & 0xff);
			if(depth != 0) {
				int cloudScreenX = ((cloudX[cloud] - eyeX) * 480 / depth >> 8) + centerX;
				int cloudScreenY = ((cloudY[cloud] - eyeY) * 400 / depth >> 8) + centerY;
				renderer.drawBackgroundAlt(graphics, cloudScreenX, cloudScreenY, -depth >> 7);
			}
		}

		for(; cloud < 10; cloud++) {
			int depth = -(cloudZ[cloud] - travel & 0xff);
			if(depth != 0) {
				int cloudScreenX = ((cloudX[cloud] - eyeX) * 480 / depth >> 8) + centerX;
				int cloudScreenY = ((cloudY[cloud] - eyeY) * 400 / depth >> 8) + centerY;
				renderer.drawBackground(graphics, cloudScreenX, cloudScreenY, -depth >> 7);
			}
		}

		// New trail samples sit 1024 units below the rider and 256 to either side. They are
		// visible only while riding on the ground below the lips, without a crash and before the
		// finish pose.
		trailY[0] = skierY - 1024;
		trailX[0] = skierX + 256;
		trailVisible[0] = 0;
		if(onGround && crashTimer == -1 && skierY < 0 && finishPose == -1) {
			trailVisible[0] = 1;
		}
		trailY[6] = trailY[0];
		trailX[6] = skierX - 256;
		for(int trail = 0; trail < 12; trail++) {
			// Trails use the fixed depths set by resetLevel, so older samples appear further back.
			trailScreenX[trail] = ((trailX[trail] - eyeX) * 480 / trailDepth[trail] >> 8) + centerX;
			trailScreenY[trail] = (trailY[trail] * 400 / trailDepth[trail] >> 8) + centerY;
		}

		if(!wallLaunch) {
			graphics.setColor(lineColor);
			for(int trail = 0; trail < 5; trail++) {
				if(trailVisible[trail] == 1 && trailVisible[trail + 1] == 1) {
					graphics.drawLine(trailScreenX[trail], trailScreenY[trail], trailScreenX[trail + 1], trailScreenY[trail + 1]);
				}
			}

			graphics.setColor(trailColor);
			for(int trail = 0; trail < 5; trail++) {
				if(trailVisible[trail] == 1 && trailVisible[trail + 1] == 1) {
					graphics.drawLine(trailScreenX[trail + 6], trailScreenY[trail + 6], trailScreenX[trail + 1 + 6], trailScreenY[trail + 1 + 6]);
				}
			}

		}
		// Cleared here and set again by the rail and pillar scans below; the physics above ran
		// with last frame's values.
		onRail = false;
		onPillar = false;
		nextSkierX = skierX;
		// Track row at the view: 48 units per row.
		int travelUnits = trackPosition >> 16;
		int trackRow = travelUnits / 48;
		if(mode == 1) {
			// The tutorial skips ahead to the section of the current lesson
			if(trackRow >= 51 && tutorialStep < 4) {
				trackPosition = 6291456;
			} else
			if(trackRow >= 88 && tutorialStep < 6) {
				trackPosition = 173015040;
			} else
			if(trackRow >= 119 && tutorialStep < 8) {
				trackPosition = 279969792;
			} else
			if(trackRow >= 151 && tutorialStep < 11) {
				trackPosition = 377487360;
			} else
			if(trackRow >= 151 && tutorialStep == 11 && trackPosition < 767557632) {
				trackPosition = 767557632;
			}
		}
		// The row is clamped to 1..250 and then lowered by one to r; the scan covers rows r to r +
		// 6.
		if(trackRow < 1) {
			trackRow = 1;
		}
		if(trackRow > 250) {
			trackRow = 250;
		}
		trackRow--;
		// Depth of the farthest scanned row, r + 6: travel minus (r + 6) × 48. Worked: travel 480
		// gives row 10, r 9 and rowOffset -240. Each following row is 48 units closer.
		int rowOffset = -trackRow * 48 + travelUnits - 288;
		trackRow += 6;
		int cell = trackRow * 15;
		if(mode == 2) {
			for(int goal = 0; goal < 5; goal++) {
				// A goal met since the last frame starts a 2000 ms achievement message.
				if(achieved[goal] && !achievedShown[goal]) {
					achievementTextTimer = 0;
					achievedShown[goal] = true;
				}
			}

			if(achievementTextTimer >= 0) {
				achievementTextTimer += frameTicks;
				if(achievementTextTimer > 2000) {
					achievementTextTimer = -1;
				}
			}
			if(goalLostTextTimer >= 0) {
				goalLostTextTimer += frameTicks;
				if(goalLostTextTimer > 2000) {
					goalLostTextTimer = -1;
				}
			}
		}
		updateGoals();
		// The finish gate stands three rows past the last track row: row 247, or 195 on the flag
		// track. The run finishes once the scan window's first row passes that last row.
		int lastRow = 247;
		if(mode == 4) {
			lastRow = 195;
		}
		if(cell > lastRow * 15) {
			drawGate(-(lastRow + 3) * 48 * 65536 + trackPosition >> 16, eyeX, eyeY, graphics);
			if(cell >= (lastRow + 7) * 15 && !finished) {
				finished = true;
				finishTime = elapsedTime;
				finishPose = 0;
				finishRun();
				updateGoals();
				// Sorts trickScores ascending with XOR swaps, so slots 0 and 1 hold the two least
				// used trick types.
				for(int outer = 4; outer >= 0; outer--) {
					for(int inner = 0; inner < outer; inner++) {
						if(trickScores[inner] > trickScores[outer]) {
							trickScores[inner] ^= trickScores[outer];
							trickScores[outer] ^= trickScores[inner];
							trickScores[inner] ^= trickScores[outer];
						}
					}

				}

				// Style bonus depends on how evenly the trick types were used
				int variety = trickScores[0] + trickScores[1] >> 1;
				// styleMultiplier is 8.8 fixed point, from 256 (no bonus) to 320. Worked: the two
				// least used types at 2 and 4 give variety 3 and a multiplier of 268.
				styleMultiplier = 256;
				if(variety >= 1 && variety < 5) {
					styleMultiplier = 268;
				} else
				if(variety >= 5 && variety < 8) {
					styleMultiplier = 281;
				} else
				if(variety >= 8 && variety < 14) {
					styleMultiplier = 294;
				} else
				if(variety >= 14 && variety < 19) {
					styleMultiplier = 307;
				} else
				if(variety >= 19) {
					styleMultiplier = 320;
				}
				missionMultiplier = 256;
				// Each mission level pays its bonus only when all its goals, the first n entries
				// of achieved, are met; level 11 always pays 409.
				if(missionLevel == 1) {
					if(allUnlocked(5)) {
						missionMultiplier = 281;
					}
				} else
				if(missionLevel == 2) {
					if(allUnlocked(4)) {
						missionMultiplier = 294;
					}
				} else
				if(missionLevel == 3) {
					if(allUnlocked(4)) {
						missionMultiplier = 307;
					}
				} else
				if(missionLevel == 4) {
					if(allUnlocked(4)) {
						missionMultiplier = 320;
					}
				} else
				if(missionLevel == 5) {
					if(allUnlocked(3)) {
						missionMultiplier = 332;
					}
				} else
				if(missionLevel == 6) {
					if(allUnlocked(3)) {
						missionMultiplier = 345;
					}
				} else
				if(missionLevel == 7) {
					if(allUnlocked(3)) {
						missionMultiplier = 358;
					}
				} else
				if(missionLevel == 8) {
					if(allUnlocked(3)) {
						missionMultiplier = 371;
					}
				} else
				if(missionLevel == 9) {
					if(allUnlocked(3)) {
						missionMultiplier = 384;
					}
				} else
				if(missionLevel == 10) {
					if(allUnlocked(3)) {
						missionMultiplier = 396;
					}
				} else
				if(missionLevel == 11) {
					missionMultiplier = 409;
				}
				// Shown points scaled by the style bonus. Worked: score 256000 is 1000 points, and
				// with 281 that gives 1097.
				roundScores[currentPlayer] = ((score >> 8) * styleMultiplier) >> 8;
				if(mode == 2) {
					// Adds the mission bonus as a separate increment, computed from the unscaled
					// points: with 294, 1000 points adds 148.
					roundScores[0] += (((score >> 8) * missionMultiplier) >> 8) - (score >> 8);
					if(midlet.highScores != null && midlet.highScores.qualifies(0, roundScores[0])) {
						midlet.highScores.insertEntry(0, "", roundScores[0]);
						if(midlet.highScores.beatsFirst(0, roundScores[0])) {
							newRecord = true;
						}
					}
				} else
				if(mode == 3) {
					// elapsedTime includes the 4000 ms the countdown takes from -1000 to 3000, so
					// that is taken off before comparing with the best time.
					if(finishTime - 4000 < bestTime) {
						newRecord = true;
					}
				} else
				if(mode == 4 && (bestFlagCount < flagsCollected || bestFlagCount == 0)) {
					newRecord = true;
				}
				// finishPose picks the finish sprite: 0 failed, 1 succeeded, 2 record.
				if(newRecord) {
					finishPose = 2;
				}
				if(mode == 5 || mode == 1) {
					finishPose = 1;
				}
				MusicPlayer.releaseCurrent();
				if(mode == 2) {
					if(missionMultiplier > 256) {
						MusicPlayer.playHighScore();
						finishPose = 1;
						if(newRecord) {
							finishPose = 2;
						}
					} else {
						finishPose = 0;
						MusicPlayer.playMissionOver();
					}
				} else
				if(newRecord) {
					MusicPlayer.playHighScore();
				} else {
					MusicPlayer.playMissionOver();
				}
			}
			// After the finish the rider brakes, and 4000 ms later the results box opens, once per
			// run.
			if(finished && onGround) {
				speed -= frameTicks << 1;
				// finishPending stays false afterwards, which keeps this block from reopening the
				// results.
				if(elapsedTime - finishTime > 4000 && finishPending) {
					finishPending = false;
					textBoxActive = true;
					if(mode == 1) {
						textBoxActive = false;
					} else
					if(mode == 2) {
						if(missionMultiplier > 256) {
							// A successful mission unlocks the next one, up to 11.
							if(missionLevel < 11) {
								missionLevel++;
							}
							startTextBox(graphics, 204, 27);
							addLine(GameMIDlet.getMenuString(20), 16777215, true);
						} else {
							// A failed mission lists only the goals still missing, plus the score
							// threshold if it was not reached.
							startTextBox(graphics, 204, 184);
							addLine(GameMIDlet.getMenuString(19), 16777215, false);
							if(missionLevel == 1) {
								showMissing(21, 4, 2000, achieved[4]);
							} else
							if(missionLevel == 2) {
								showMissing(25, 3, 4000, achieved[3]);
							} else
							if(missionLevel == 3) {
								showMissing(29, 3, 5000, achieved[3]);
							} else
							if(missionLevel == 4) {
								showMissing(33, 3, 6000, achieved[3]);
							} else
							if(missionLevel == 5) {
								showMissing(37, 2, 8000, achieved[2]);
							} else
							if(missionLevel == 6) {
								showMissing(74, 2, 9000, achieved[2]);
							} else
							if(missionLevel == 7) {
								showMissing(76, 2, 10000, achieved[2]);
							} else
							if(missionLevel == 8) {
								showMissing(78, 2, 12000, achieved[2]);
							} else
							if(missionLevel == 9) {
								showMissing(80, 2, 13000, achieved[2]);
							} else
							if(missionLevel == 10) {
								showMissing(82, 2, 15000, achieved[2]);
							}
						}
					} else
					if(mode == 5) {
						drawRoundResults(graphics);
					} else
					if(mode == 3) {
						drawTimeResults(graphics);
					} else
					if(mode == 4) {
						drawFlagResults(graphics);
					}
				}
			}
		}
		if(speed < 0) {
			speed = 0;
		}
		// Bump scan: 6 rows starting one row nearer than the object scan, 15 columns each, from x
		// -7168 to 7168.
		int bumpCell = cell - 15;
		int bumpZ = rowOffset + 48;
		for(int bumpRow = 0; bumpRow < 6; bumpRow++) {
			for(int bumpX = -7168; bumpX < 8192; bumpX += 1024) {
				if(trackType[bumpCell] == 2 || trackType[bumpCell] == 7) {
					// A bump boosts a rider on the ground passing within 23 units of depth -84,
					// and within 1024 units plus a quarter of |skierX| sideways. It then turns
					// into type 7, drawn in another colour and never collected again.
					if(crashTimer == -1 && onGround && trackType[bumpCell] == 2 && absValue(bumpZ - -90 - 6) < 23 && absValue(skierX - bumpX) <= 1024 + absValue(skierX >> 2)) {
						boostUntil += 900;
						trackType[bumpCell] = 7;
						boostTaken = true;
					}
					if(trackType[bumpCell] == 2) {
						drawHill(bumpX, bumpZ, eyeX, eyeY, 6618930, graphics);
					} else {
						drawHill(bumpX, bumpZ, eyeX, eyeY, 16018688, graphics);
					}
				}
				bumpCell++;
			}

			// +15 from the inner loop and -30 here step to the previous row, the next one nearer.
			bumpCell -= 30;
			bumpZ += 48;
		}

		// Pillar contact reaches further forward while airborne.
		int pillarReach = -45;
		if(!onGround) {
			pillarReach = -60;
		}
		int objCell = cell;
		int objZ = rowOffset;
		// Objects are drawn from the farthest row to the nearest, so nearer ones paint over
		// farther ones. Only rows 2 and 3 of the window, near the rider's depth, take part in
		// collisions.
		for(int objRow = 0; objRow < 7; objRow++) {
			for(int objX = -7168; objX < 8192; objX += 1024) {
				if(trackType[objCell] == 1) {
					graphics.setColor(4112);
					// Passes 1 post segment when the rail continues into the row behind at the
					// same height, otherwise 2.
					if(trackType[objCell - 15] == 1 && trackHeights[objCell - 15] == trackHeights[objCell]) {
						drawStripes(objX, objZ, 128, 48, trackHeights[objCell], 1, eyeX, eyeY, graphics);
					} else {
						drawStripes(objX, objZ, 128, 48, trackHeights[objCell], 2, eyeX, eyeY, graphics);
					}
					// Rail landing: the row must span depth -60, the rail must be within 1152
					// units sideways, and balance must not be at its limit. It counts only when
					// the rider crossed the rail top from above during this frame.
					if((objRow == 3 || objRow == 2) && crashTimer == -1 && !onRail && objZ + 48 >= -60 && objZ <= -60 && absValue(skierX - objX) <= 1152 && absValue(balance) < 65536) {
						// Rail top from the 5-bit height: 128 units per step above the pipe bottom
						// at -3072.
						int railTop = -3072 + (trackHeights[objCell] << 7);
						if(skierY <= railTop && prevSkierY >= railTop) {
							// Reaching a rail in the middle of a trick is a crash.
							if(trickTime == -1) {
								railDirection = 1;
								if(lateralVelocity < 0) {
									railDirection = -1;
								}
								score += frameTicks * 10;
								// The rail column becomes the rider's x; the balance offset is
								// added to it further down.
								nextSkierX = objX;
								// Reaching a different rail without touching down scores a rail
								// chain: 102400 (400 shown points) for the first link and 307200
								// (1200) for later ones. It also fills the combo meter.
								if(lastRailX != objX) {
									if(lastRailX != 1073741824) {
										railCount++;
										comboMeter = 65536;
										railChainDone = true;
										railTextTimer = 0;
										if(railCount == 1) {
											score += 102400;
										} else {
											score += 307200;
										}
									}
									lastRailX = objX;
								}
								railTime += frameTicks;
								railRidden = true;
								onRail = true;
								grabStreak = 0;
								airTrickCount = 0;
								// Flip stage 2 means the rider jumped off a pillar; landing on a
								// rail from that jump meets the rail-after-jump goal.
								if(flipStage == 2) {
									railAfterJumpDone = true;
								}
								flipStage = 0;
								if(spinStage != 4) {
									spinStage = 1;
								}
								groundJump = false;
								// Snaps the rider onto the rail top and ends the jump. Sideways
								// motion stops, so only balance moves x while grinding.
								skierY = railTop;
								jumping = false;
								onGround = false;
								lateralVelocity = 0;
							} else {
								failTrick();
								crashType = 0;
							}
						}
					}
				} else
				if(trackType[objCell] == 3) {
					drawPillar(objX, objZ, 1024, 48, trackHeights[objCell], eyeX, eyeY, objCell, graphics);
					// Pillar contact uses the same rows, with a depth window that reaches further
					// forward in the air, and a sideways reach of 900 units plus a quarter of
					// |skierX|. Last frame's x also counts, except on the frame after a respawn,
					// so a fast sideways move cannot pass through a pillar.
					if((objRow == 3 || objRow == 2) && objZ + 48 >= pillarReach && objZ <= -60 && (absValue(skierX - objX) <= 900 + absValue(skierX >> 2) || !respawned && absValue(prevSkierX - objX) <= 900 + absValue(skierX >> 2))) {
						int pillarTop = -3072 + (trackHeights[objCell] << 7);
						if(skierY <= pillarTop) {
							// Crossing the top from above without a trick lands on the pillar.
							// Anything else is a pillar crash (type 1) that stops all motion.
							if(prevSkierY >= pillarTop && trickTime == -1) {
								skierY = pillarTop;
								jumping = false;
								onGround = false;
								onPillar = true;
								railCount = 0;
								spinStage = 0;
								grabStreak = 0;
								airTrickCount = 0;
								if(flipStage != 4) {
									flipStage = 1;
								}
								groundJump = false;
								pillarTouched = true;
								// Reaching a pillar straight from a rail gives 102400 (400 shown
								// points).
								if(lastRailX != 1073741824) {
									railToPillarDone = true;
									pillarTextTimer = 0;
									score += 102400;
								}
								lastRailX = 1073741824;
							} else {
								if(crashTimer == -1) {
									crashType = 1;
									failTrick();
									jumping = false;
								}
								speed = 0;
								lateralVelocity = 0;
							}
						}
					}
				}
				objCell++;
			}

			objCell -= 30;
			objZ += 48;
		}

		// Pressing down on a rail lowers the rider one unit, so next frame's crossing test fails
		// and the rider drops off.
		if(onRail && downPressed) {
			skierY--;
		}
		int bonusCell = cell - 15;
		int bonusZ = rowOffset + 48;
		// Sprite index for the farthest row; it drops by one for each nearer row, so the
		// renderer's item frames are ordered by distance.
		int bonusSprite = renderer.getBonusSprite();
		for(int bonusRow = 0; bonusRow < 6; bonusRow++) {
			for(int bonusX = -7168; bonusX < 8192; bonusX += 1024) {
				// Bonus items are marks 33 to 63. Their height is the mark minus 32, at 128 units
				// per step above the floor line at that depth.
				if(trackMarks[bonusCell] > 32 && trackMarks[bonusCell] < 64 && bonusZ < 0) {
					int bonusY = -3072 - (512 + bonusZ) * 5 + (trackMarks[bonusCell] - 32 << 7);
					int bonusScreenX = ((bonusX - eyeX) * 480 / bonusZ >> 8) + centerX;
					int bonusScreenY = ((bonusY - eyeY) * 400 / bonusZ >> 8) + centerY;
					// Picked up within 1200 units plus a quarter of |skierX| sideways, 8 units of
					// depth -60 and 2300 units of height. A pickup adds 2700 ms of boost and
					// starts the burst effect with the item's burst frame.
					if(absValue(skierX - bonusX) < 1200 + absValue(skierX >> 2) && absValue(bonusZ - -60) < 8 && absValue(skierY - bonusY) < 2300 && crashTimer == -1) {
						trackMarks[bonusCell] = 0;
						boostUntil += 2700;
						bonusesCollected++;
						spawnEffect(bonusScreenX, bonusScreenY);
						effectSprite = renderer.getBonusSprite() - 4;
					}
					renderer.drawFrame(graphics, bonusSprite, bonusScreenX - (getFrameWidth(bonusSprite) >> 1), bonusScreenY - (getFrameHeight(bonusSprite) >> 1));
				}
				bonusCell++;
			}

			bonusCell -= 30;
			bonusZ += 48;
			// Stops once rows reach depth 0 or beyond, where they cannot be projected.
			if(bonusZ > -1) {
				break;
			}
			bonusSprite--;
		}

		if(mode == 4) {
			int flagCell = cell - 15;
			int flagZ = rowOffset + 48;
			int flagSprite = renderer.getFlagSprite();
			for(int flagRow = 0; flagRow < 6; flagRow++) {
				for(int flagX = -7168; flagX < 8192; flagX += 1024) {
					// Flags are marks above 64 and are counted instead of boosting.
					if(trackMarks[flagCell] > 64 && flagZ < 0) {
						int flagY = -3072 - (512 + flagZ) * 5 + (trackMarks[flagCell] - 64 << 7);
						int flagScreenX = ((flagX - eyeX) * 480 / flagZ >> 8) + centerX;
						int flagScreenY = ((flagY - eyeY) * 400 / flagZ >> 8) + centerY;
						if(absValue(skierX - flagX) < 1200 + absValue(skierX >> 2) && absValue(flagZ - -60) < 8 && absValue(skierY - flagY) < 2300 && crashTimer == -1) {
							trackMarks[flagCell] = 0;
							flagsCollected++;
							spawnEffect(flagScreenX, flagScreenY);
							effectSprite = renderer.getFlagSprite() - 4;
						}
						renderer.drawFrame(graphics, flagSprite, flagScreenX - (getFrameWidth(flagSprite) >> 1), flagScreenY - (getFrameHeight(flagSprite) >> 1));
					}
					flagCell++;
				}

				flagCell -= 30;
				flagZ += 48;
				if(flagZ > -1) {
					break;
				}
				flagSprite--;
			}

		}
		if(effectTimer >= 1) {
			// Collected item bursts into four quarters
			effectTimer += frameTicks;
			int halfHeight = getFrameHeight(effectSprite) >> 1;
			// The quarters spread apart by up to two half-heights before the timer passes 256.
			int spread = (halfHeight * effectTimer) >> 7;
			int halfWidth = getFrameWidth(effectSprite) >> 1;
			renderer.drawFrameOffset(graphics, effectSprite, effectX - spread, effectY - spread, 0, 0, halfWidth, halfHeight);
			renderer.drawFrameOffset(graphics, effectSprite, effectX + spread, effectY - spread, halfWidth, 0, halfWidth, halfHeight);
			renderer.drawFrameOffset(graphics, effectSprite, effectX - spread, effectY + spread, 0, halfHeight, halfWidth, halfHeight);
			renderer.drawFrameOffset(graphics, effectSprite, effectX + spread, effectY + spread, halfWidth, halfHeight, halfWidth, halfHeight);
			if(effectTimer > 256) {
				effectTimer = -1;
			}
		}
		// Start gate, 72 units past the track origin.
		drawGate(-4718592 + trackPosition >> 16, eyeX, eyeY, graphics);
		// Shadow on the pipe surface below an airborne rider, with a tilted frame high on either
		// wall.
		if(groundHeight < 0 && !onGround && !onRail && !onPillar && !finished) {
			int shadowY = (groundHeight * 400 / -90 >> 8) + centerY;
			if(pipeAngle >= 22282240) {
				renderer.drawShadowRight(graphics, screenX, shadowY);
			} else
			if(pipeAngle <= -22282240) {
				renderer.drawShadowLeft(graphics, screenX, shadowY);
			} else {
				renderer.drawShadow(graphics, screenX, shadowY);
			}
		}
		if(!onGround && !onPillar) {
			if(onRail) {
				// On first rail contact, the drift direction is picked from the parity of
				// elapsedTime.
				if(balanceReset) {
					if((elapsedTime & 1) == 1) {
						balance = -1;
					}
					balanceReset = false;
				}
				if(balance >= 0) {
					balance += frameTicks * 30;
				} else {
					balance -= frameTicks * 30;
				}
				if(leftPressed) {
					balance += frameTicks * 60;
				}
				if(rightPressed) {
					balance -= frameTicks * 60;
				}
				if(balance > 65536) {
					balance = 65536;
				}
				if(balance < -65536) {
					balance = -65536;
				}
				// Balance shifts the rider up to 512 units sideways on the rail.
				nextSkierX += balance >> 7;
			}
		} else {
			balance = 0;
			balanceReset = true;
		}
		skierX = nextSkierX;
		// Sprite choice in priority order: rail grind, crash, trick windup, early jump, trick
		// frames, lip launch, finish pose, wall height band, then straight or carving by sideways
		// speed.
		int drawX = screenX;
		int drawY = screenY;
		if(onRail) {
			if(railDirection == 1) {
				renderer.drawGrindRight(graphics, drawX, drawY);
			} else {
				renderer.drawGrindLeft(graphics, drawX, drawY);
			}
		} else
		if(crashTimer != -1) {
			if(crashType == 0) {
				if(pipeAngle <= -15728640) {
					renderer.drawCrashOnLeftWall(graphics, drawX, drawY);
				} else
				if(crashSide == -1) {
					renderer.drawCrashFromLeft(graphics, drawX, drawY);
				} else
				if(pipeAngle >= 15728640) {
					renderer.drawCrashOnRightWall(graphics, drawX, drawY);
				} else {
					renderer.drawCrashFlat(graphics, drawX, drawY);
				}
			} else
			if(crashTimer < 400) {
				renderer.drawPillarCrashStart(graphics, drawX, drawY);
			} else {
				renderer.drawPillarCrashEnd(graphics, drawX, drawY);
			}
		} else
		if(trickTime != -1 && trickTime < 250) {
			if(trickDirection == 1) {
				renderer.drawTakeoffRight(graphics, drawX, drawY);
			} else {
				renderer.drawTakeoffLeft(graphics, drawX, drawY);
			}
		} else
		if(jumping && !wallLaunch && jumpTime < 500) {
			renderer.drawJumpStart(graphics, drawX, drawY);
		} else
		if(!onGround && currentTrick != 0) {
			if(currentTrick == 1) {
				if(trickDirection == 1) {
					renderer.drawTrickOneRight(graphics, drawX, drawY);
				} else {
					renderer.drawTrickOneLeft(graphics, drawX, drawY);
				}
			} else
			if(currentTrick == 2) {
				if(trickDirection == 1) {
					renderer.drawTrickTwoRight(graphics, drawX, drawY);
				} else {
					renderer.drawTrickTwoLeft(graphics, drawX, drawY);
				}
			} else
			if(currentTrick == 3) {
				if(trickDirection == 1) {
					renderer.drawTrickThreeRight(graphics, drawX, drawY);
				} else {
					renderer.drawTrickThreeLeft(graphics, drawX, drawY);
				}
			} else
			if(currentTrick == 5) {
				// Seven frames per 1000 ms turn, 142 ms each. Worked: trickTime 1000 gives (750 %
				// 1000) / 142 = 5. Values 852 to 999 give 6 or 7, both drawn as frame 6.
				int frame = ((trickTime - 250) % 1000) / 142;
				if(trickDirection == 1) {
					if(frame == 0) {
						renderer.drawSpinRightFrame0(graphics, drawX, drawY);
					} else
					if(frame == 1) {
						renderer.drawSpinRightFrame1(graphics, drawX, drawY);
					} else
					if(frame == 2) {
						renderer.drawSpinRightFrame2(graphics, drawX, drawY);
					} else
					if(frame == 3) {
						renderer.drawSpinRightFrame3(graphics, drawX, drawY);
					} else
					if(frame == 4) {
						renderer.drawSpinRightFrame4(graphics, drawX, drawY);
					} else
					if(frame == 5) {
						renderer.drawSpinRightFrame5(graphics, drawX, drawY);
					} else {
						renderer.drawSpinRightFrame6(graphics, drawX, drawY);
					}
				} else
				if(frame == 0) {
					renderer.drawSpinLeftFrame0(graphics, drawX, drawY);
				} else
				if(frame == 1) {
					renderer.drawSpinLeftFrame1(graphics, drawX, drawY);
				} else
				if(frame == 2) {
					renderer.drawSpinLeftFrame2(graphics, drawX, drawY);
				} else
				if(frame == 3) {
					renderer.drawSpinLeftFrame3(graphics, drawX, drawY);
				} else
				if(frame == 4) {
					renderer.drawSpinLeftFrame4(graphics, drawX, drawY);
				} else
				if(frame == 5) {
					renderer.drawSpinLeftFrame5(graphics, drawX, drawY);
				} else {
					renderer.drawSpinLeftFrame6(graphics, drawX, drawY);
				}
			} else
			if(currentTrick == 4) {
				int frame = ((trickTime - 250) % 1000) / 142;
				if(trickDirection == 1) {
					if(frame == 0) {
						renderer.drawFlipRightFrame0(graphics, drawX, drawY);
					} else
					if(frame == 1) {
						renderer.drawFlipRightFrame1(graphics, drawX, drawY);
					} else
					if(frame == 2) {
						renderer.drawFlipRightFrame2(graphics, drawX, drawY);
					} else
					if(frame == 3) {
						renderer.drawFlipRightFrame3(graphics, drawX, drawY);
					} else
					if(frame == 4) {
						renderer.drawFlipRightFrame4(graphics, drawX, drawY);
					} else
					if(frame == 5) {
						renderer.drawFlipRightFrame5(graphics, drawX, drawY);
					} else {
						renderer.drawFlipRightFrame6(graphics, drawX, drawY);
					}
				} else
				if(frame == 0) {
					renderer.drawFlipLeftFrame0(graphics, drawX, drawY);
				} else
				if(frame == 1) {
					renderer.drawFlipLeftFrame1(graphics, drawX, drawY);
				} else
				if(frame == 2) {
					renderer.drawFlipLeftFrame2(graphics, drawX, drawY);
				} else
				if(frame == 3) {
					renderer.drawFlipLeftFrame3(graphics, drawX, drawY);
				} else
				if(frame == 4) {
					renderer.drawFlipLeftFrame4(graphics, drawX, drawY);
				} else
				if(frame == 5) {
					renderer.drawFlipLeftFrame5(graphics, drawX, drawY);
				} else {
					renderer.drawFlipLeftFrame6(graphics, drawX, drawY);
				}
			}
		} else
		if(!onGround && prevSkierY >= skierY && wallLaunch && skierY < 2048) {
			if(pipeAngle > 0) {
				renderer.drawTakeoffRight(graphics, drawX, drawY);
			} else {
				renderer.drawTakeoffLeft(graphics, drawX, drawY);
			}
		} else
		if(finished && absValue(pipeAngle) < 22282240) {
			if(finishPose == 0) {
				renderer.drawFinishFail(graphics, drawX, drawY);
			} else
			if(finishPose == 1) {
				renderer.drawFinishSuccess(graphics, drawX, drawY);
			} else
			if(finishPose == 2) {
				renderer.drawFinishRecord(graphics, drawX, drawY);
			}
		} else
		if(pipeAngle >= 15728640 && pipeAngle < 22282240) {
			renderer.drawRightWallLow(graphics, drawX, drawY);
		} else
		if(pipeAngle >= 22282240 && pipeAngle < 28835840) {
			renderer.drawRightWallMid(graphics, drawX, drawY);
		} else
		if(pipeAngle >= 28835840 && pipeAngle < 33554432) {
			renderer.drawRightWallHigh(graphics, drawX, drawY);
		} else
		if(pipeAngle <= -15728640 && pipeAngle > -22282240) {
			renderer.drawLeftWallLow(graphics, drawX, drawY);
		} else
		if(pipeAngle <= -22282240 && pipeAngle > -28835840) {
			renderer.drawLeftWallMid(graphics, drawX, drawY);
		} else
		if(pipeAngle <= -28835840 && pipeAngle >= -33554432) {
			renderer.drawLeftWallHigh(graphics, drawX, drawY);
		} else
		if(lateralVelocity < 524288 && lateralVelocity > -524288) {
			if(!onPillar) {
				renderer.drawRideStraight(graphics, drawX, drawY);
			} else {
				renderer.drawRideStraight(graphics, drawX, drawY + 4);
			}
		} else
		if(lateralVelocity >= 524288) {
			renderer.drawCarveRight(graphics, drawX, drawY);
		} else {
			renderer.drawCarveLeft(graphics, drawX, drawY);
		}
		if(mode == 3) {
			drawParticles(graphics);
		}
		if(onGround && landingTimer != -1 && absValue(pipeAngle) < 15728640) {
			// The spray shows during the landingTimer window on the flatter part of the pipe.
			renderer.drawLandingSpray(graphics, drawX, drawY, elapsedTime, crashTimer, sinTable);
		}
		// Speed meter
		int boost = speed - 1000;
		if(boost > 4000) {
			boost = 4000;
		}
		// 268435 >> 14 is about 16.4, so 4000 above base speed gives 65535, which the next line
		// turns into the bar's full width in 16.16.
		int fill = boost * 268435 >> 14;
		if(fill < 0) {
			fill = 0;
		}
		fill++;
		// Bars are as tall as a digit plus 2 pixels and wide enough for 7 digits.
		int barHeight = getFrameHeight(renderer.getDigitSprite()) + 2;
		int barWidth = (getFrameWidth(renderer.getDigitSprite()) + 2) * 7 + 2;
		int filled = (barWidth - 2) * fill >> 16;
		graphics.setColor(7238525);
		graphics.fillRect(4 + filled + 1, 6, barWidth - filled - 2, barHeight - 2);
		// The gradient darkens step by step across the bar's inner rows.
		int shadeStep = 52736 / (barHeight - 2);
		int shade = 65535;
		for(int line = 1; line < barHeight - 1; line++) {
			graphics.setColor(shade >> 8, shade * 83 >> 16, 50 * shade >> 16);
			graphics.fillRect(5, 5 + line, filled, 1);
			shade -= shadeStep;
		}

		// Speed above the cruising cap is overlaid in another colour, reaching full width at 2000
		// over.
		if(speed > speedLimit) {
			int over = speed - speedLimit;
			if(over > speedLimit) {
				over = speedLimit;
			}
			int overFill = over * 536870 >> 14;
			overFill++;
			int overWidth = (barWidth - 2) * overFill >> 16;
			int overShade = 65535;
			for(int line = 1; line < barHeight - 1; line++) {
				graphics.setColor(100 * overShade >> 16, overShade >> 8, 50 * overShade >> 16);
				graphics.fillRect(5, 5 + line, overWidth, 1);
				overShade -= shadeStep;
			}

		}
		graphics.setColor(0);
		graphics.fillRect(4, 5, barWidth, 1);
		graphics.fillRect(4, 5 + barHeight - 1, barWidth, 1);
		graphics.fillRect(4, 6, 1, barHeight - 2);
		graphics.fillRect(4 + barWidth - 1, 6, 1, barHeight - 2);
		// Tick marks at x 12, 21, 32 and 45, each gap two pixels wider than the last.
		int tickX = 12;
		for(int mark = 1; mark < 5; mark++) {
			graphics.fillRect(tickX, 6, 1, barHeight - 2);
			tickX += 7 + (mark << 1);
		}

		// Tutorial lessons advance on time or on the stage fields set by the trick code, and each
		// advance reopens the coach text. Some advances also move the track to the next lesson's
		// section or clear the score.
		if(mode == 1) {
			tutorialStepTime += frameTicks;
			if(tutorialStep == 0 && elapsedTime >= 4000) {
				advanceLevel();
			} else
			if(tutorialStep == 1 && grabStage == 2 && tutorialStepTime >= 2000) {
				advanceLevel();
			} else
			if(tutorialStep == 2 && tutorialStepTime >= 2000) {
				advanceLevel();
				trickPoints = 0;
				score = 0;
			} else
			if(tutorialStep == 3 && rotateStage == 2 && tutorialStepTime >= 2000) {
				advanceLevel();
				trackPosition = 176160768;
			} else
			if(tutorialStep == 4 && tutorialStepTime >= 2000) {
				advanceLevel();
			} else
			if(tutorialStep == 5 && railTime >= 3000) {
				advanceLevel();
			} else
			if(tutorialStep == 6 && tutorialStepTime >= 2000) {
				advanceLevel();
			} else
			if(tutorialStep == 7 && flipStage == 4 && tutorialStepTime >= 1000) {
				advanceLevel();
			} else
			if(tutorialStep == 8 && tutorialStepTime >= 2000) {
				advanceLevel();
			} else
			if(tutorialStep == 9 && spinStage == 4) {
				advanceLevel();
				comboMeter += 16384;
			} else
			if(tutorialStep == 10 && lastComboCount >= 2) {
				advanceLevel();
			}
		}
		if(mode != 3 && mode != 4) {
			// While a combo runs, its meter replaces the score box and fills from the right.
			if(comboMeter > 0 && (mode == 1 && tutorialStep >= 10 || mode != 1)) {
				int meterX = 236 - barWidth;
				graphics.fillRect(meterX, 5, barWidth, 1);
				graphics.fillRect(meterX, 5 + barHeight - 1, barWidth, 1);
				graphics.fillRect(meterX, 6, 1, barHeight - 2);
				graphics.fillRect(meterX + barWidth - 1, 6, 1, barHeight - 2);
				if(comboMeter > 65536) {
					comboMeter = 65536;
				}
				int meter = comboMeter;
				meter++;
				int meterFill = (barWidth - 2) * meter >> 16;
				graphics.setColor(7238525);
				int fillStart = meterX + barWidth - meterFill - 2;
				graphics.fillRect(meterX + 1, 6, fillStart - meterX, barHeight - 2);
				fillStart++;
				int pulse = elapsedTime & 0xff;
				int meterShade = 65535;
				for(int line = 1; line < barHeight - 1; line++) {
					graphics.setColor(meterShade >> 8, pulse * meterShade >> 16, 50 * meterShade >> 16);
					graphics.fillRect(fillStart, 5 + line, meterFill, 1);
					meterShade -= shadeStep;
				}

			} else
			if(mode == 1 && tutorialStep >= 3 || mode == 2 || mode == 5) {
				// In the tutorial from lesson 3, the score box blinks for its first 2000 ms,
				// toggling every 4 ms of that timer.
				if(tutorialStep >= 3 && scoreBlinkTimer < 2000) {
					scoreBlinkTimer += lastTicks;
				}
				int scoreX = 236 - barWidth;
				int blink = scoreBlinkTimer >> 2 & 1;
				if(scoreBlinkTimer >= 2000) {
					blink = 0;
				}
				if(blink == 0) {
					graphics.fillRect(scoreX, 5, barWidth, barHeight);
				}
				int scoreRight = scoreX + barWidth;
				if(blink == 0) {
					drawDigits(100000, 6, score >> 8, scoreRight, 6, graphics);
				}
			}
		} else {
			int timerX = 236 - barWidth;
			graphics.fillRect(timerX, 5, barWidth, barHeight);
			int timerRight = timerX + barWidth;
			if(mode == 4) {
				drawDigits(100, 3, flagsCollected, timerRight, 6, graphics);
			} else
			if(mode == 3) {
				int digitWidth = getFrameWidth(renderer.getDigitSprite()) + 2;
				int seconds;
				if(finished) {
					// Timed mode shows minutes and seconds since the countdown ended, frozen at
					// the finish.
					seconds = (finishTime - 4000) / 1000;
				} else {
					seconds = (elapsedTime - 4000) / 1000;
					if(seconds < 0) {
						seconds = 0;
					}
				}
				int minutes = seconds / 60;
				drawDigits(10, 2, seconds - minutes * 60, timerRight, 6, graphics);
				drawDigits(10, 2, minutes, timerRight - digitWidth * 3, 6, graphics);
				renderer.drawFrame(graphics, renderer.getClockSprite(), timerRight - digitWidth * 3, 6);
			}
		}
		// Between tricks the combo meter drains 13 per tick, so a full meter lasts about 5
		// seconds; emptying it banks the combo through finishRun.
		if(currentTrick == 0 && !finished) {
			comboMeter -= frameTicks * 13;
			if(comboMeter <= 0) {
				finishRun();
			}
		}
		// Shows running trick points, or the last banked or lost value for 1000 ms afterwards,
		// crossed out in red after a crash.
		if(mode != 3 && mode != 4 && (mode == 1 && tutorialStep >= 3 || mode != 1) && (trickPoints > 0 || pointsTextTimer > 0)) {
			int points;
			if(pointsTextTimer > 0) {
				points = lastTrickPoints >> 8;
			} else {
				points = currentPoints() >> 8;
			}
			int digits;
			if(points < 10000) {
				digits = 4;
			} else {
				digits = 5;
			}
			int pointsWidth = (getFrameWidth(renderer.getDigitSprite()) + 2) * digits + 2;
			int pointsX = 236 - pointsWidth;
			int pointsY = 5 + barHeight;
			if(pointsTextTimer > 0 && crashTimer == -1) {
				// A pulsing grey from the sine table while banked points show.
				int glow = (sinTable[elapsedTime & 0xff] >> 2) + 129;
				graphics.setColor(glow << 16 | glow << 8 | glow);
			} else {
				graphics.setColor(0);
			}
			graphics.fillRect(pointsX, pointsY, pointsWidth, barHeight);
			int pointsRight = pointsX + pointsWidth;
			if(points < 10000) {
				drawDigits(1000, 4, points, pointsRight, pointsY + 1, graphics);
			} else {
				drawDigits(10000, 5, points, pointsRight, pointsY + 1, graphics);
			}
			if(crashTimer != -1) {
				graphics.setColor(16711680);
				graphics.fillRect(pointsRight - pointsWidth + 1, pointsY + (barHeight >> 1), pointsWidth - 2, 1);
			}
		}
		pointsTextTimer -= frameTicks;
		// Every 1000 shown points of the current combo raises the milestone and shows its message
		// for 1500 ms.
		if(currentPoints() >> 8 >= (milestoneLevel + 1) * 1000) {
			milestoneLevel++;
			milestoneTextTimer = 0;
		}
		if(milestoneTextTimer >= 0) {
			milestoneTextTimer += frameTicks;
			if(milestoneTextTimer >= 1500) {
				milestoneTextTimer = -1;
			}
		}
		if(railTextTimer >= 0) {
			railTextTimer += frameTicks;
			if(railTextTimer >= 1500) {
				railTextTimer = -1;
			}
		}
		if(streakTextTimer >= 0) {
			streakTextTimer += frameTicks;
			if(streakTextTimer >= 1500) {
				streakTextTimer = -1;
			}
		}
		if(pillarTextTimer >= 0) {
			pillarTextTimer += frameTicks;
			if(pillarTextTimer >= 1500) {
				pillarTextTimer = -1;
			}
		}
		if(comboCount >= 10 && comboTenTimer == -1) {
			comboTenTimer = 0;
		}
		if(comboCount >= 20 && comboTwentyTimer == -1) {
			comboTwentyTimer = 0;
		}
		// Shows one message line at a time, in this priority: pillar bonus, streak, combo 20,
		// combo 10, rail chain, milestone, achievement, goal lost, combo count, then the current
		// or last trick name with its angle. Everything except the goal-lost message is hidden
		// after a crash.
		if(mode != 3 && mode != 4 && ((milestoneTextTimer >= 0 || trickTime >= 250 || trickTextTimer > 0 || pointsTextTimer > 0 && lastComboCount > 1 || achievementTextTimer >= 0 || railTextTimer >= 0
				|| comboTenTimer >= 0 && comboTenTimer < 1501 || streakTextTimer >= 0 || pillarTextTimer >= 0 || comboTwentyTimer >= 0 && comboTwentyTimer < 1501) && crashTimer == -1 || goalLostTextTimer >= 0)) {
			String s = null;
			boolean highlight = false;
			if(pillarTextTimer >= 0) {
				highlight = true;
				s = GameMIDlet.getMenuString(72);
			} else
			if(streakTextTimer >= 0) {
				highlight = true;
				s = GameMIDlet.getMenuString(73);
			} else
			if(comboTwentyTimer >= 0 && comboTwentyTimer < 1501) {
				highlight = true;
				comboTwentyTimer += frameTicks;
				s = GameMIDlet.getMenuString(71);
			} else
			if(comboTenTimer >= 0 && comboTenTimer < 1501) {
				highlight = true;
				comboTenTimer += frameTicks;
				s = GameMIDlet.getMenuString(68);
			} else
			if(railTextTimer >= 0 && railCount == 2) {
				highlight = true;
				s = GameMIDlet.getMenuString(70);
			} else
			if(railTextTimer >= 0 && railCount == 1) {
				highlight = true;
				s = GameMIDlet.getMenuString(69);
			} else
			if(milestoneTextTimer >= 0) {
				highlight = true;
				if(milestoneLevel == 1) {
					s = GameMIDlet.getMenuString(60);
				} else
				if(milestoneLevel == 2) {
					s = GameMIDlet.getMenuString(56);
				} else
				if(milestoneLevel == 3) {
					s = GameMIDlet.getMenuString(67);
				} else
				if(milestoneLevel == 4) {
					s = GameMIDlet.getMenuString(66);
				}
			} else
			if(achievementTextTimer >= 0) {
				s = GameMIDlet.getMenuString(53);
			} else
			if(goalLostTextTimer >= 0) {
				s = GameMIDlet.getMenuString(86);
			} else
			if(pointsTextTimer > 0 && lastComboCount > 1) {
				s = GameMIDlet.getMenuString(6) + lastComboCount;
			} else {
				int shownTrick = lastTrick;
				int shownTime = lastTrickTime;
				if(currentTrick != 0) {
					shownTrick = currentTrick;
					shownTime = trickTime;
				}
				if(shownTrick == 4) {
					int degrees = (shownTime - 250) * 360 / 1000;
					s = GameMIDlet.getMenuString(1) + " " + degrees + "\u00b0";
				} else
				if(shownTrick == 5) {
					int degrees = (shownTime - 250) * 360 / 1000;
					s = GameMIDlet.getMenuString(2) + " " + degrees + "\u00b0";
				} else
				if(shownTrick == 1) {
					s = GameMIDlet.getMenuString(3);
				} else
				if(shownTrick == 2) {
					s = GameMIDlet.getMenuString(4);
				} else
				if(shownTrick == 3) {
					s = GameMIDlet.getMenuString(5);
				}
			}
			if(highlight) {
				graphics.setColor(255, elapsedTime & 0xff, 50);
			} else {
				graphics.setColor(255, 255, 255);
			}
			if(s != null) {
				graphics.drawString(s, 4, 15, Graphics.TOP | Graphics.LEFT);
			}
			trickTextTimer -= frameTicks;
		}
		if(onRail) {
			// Rail balance indicator
			if(absValue(balance) > 35000) {
				int glow = (sinTable[elapsedTime & 0xff] >> 2) + 129;
				graphics.setColor(0xff0000 | glow << 8 | glow);
			} else {
				graphics.setColor(13882323);
			}
			graphics.fillRect(74, 57, 91, 4);
			graphics.setColor(0);
			graphics.fillRect(73, 56, 1, 6);
			graphics.fillRect(165, 56, 1, 6);
			graphics.fillRect(74, 56, 91, 1);
			graphics.fillRect(74, 61, 91, 1);
			// Marker centre = (240 − balance × 85 / 65536) / 2, so balance 65536 puts it at x 77
			// and -65536 at x 162.
			int markerX = 240 - (balance * 85 >> 16) >> 1;
			graphics.setColor(16732940);
			int half = 3;
			for(int markerY = 57; markerY < 61; markerY++) {
				graphics.fillRect(markerX - half, markerY, (half << 1) + 1, 1);
				half--;
			}

		}
		// Countdown sprites: three descending frame indices in the first three seconds, then the
		// base frame until 4000. Each starts above centre and settles to centre as its second
		// passes.
		if(countdown >= 0) {
			int countSprite = renderer.getCountdownSprite();
			if(countdown < 1000) {
				countSprite--;
				renderer.drawFrame(graphics, countSprite, 240 - getFrameWidth(countSprite) >> 1, (264 - getFrameHeight(countSprite) >> 1) - ((1000 - countdown >> 6) * 128 >> 7));
			} else
			if(countdown < 2000) {
				countSprite -= 2;
				renderer.drawFrame(graphics, countSprite, 240 - getFrameWidth(countSprite) >> 1, (264 - getFrameHeight(countSprite) >> 1) - ((2000 - countdown >> 6) * 128 >> 7));
			} else
			if(countdown < 3000) {
				countSprite -= 3;
				renderer.drawFrame(graphics, countSprite, 240 - getFrameWidth(countSprite) >> 1, (264 - getFrameHeight(countSprite) >> 1) - ((3000 - countdown >> 6) * 128 >> 7));
			} else
			if(countdown < 4000) {
				renderer.drawFrame(graphics, countSprite, 240 - getFrameWidth(countSprite) >> 1, (264 - getFrameHeight(countSprite) >> 1) - ((4000 - countdown >> 6) * 128 >> 7));
			}
		}
		if(!finished) {
			if(mode == 3) {
				for(int split = 0; split < 8; split++) {
					// Timed mode records a split every 97124352 track position (1482 units), eight
					// in all; the difference from the best split shows for 1500 ms.
					if(checkpointIndex == split && trackPosition > 97124352 * (split + 1) && checkpointIndex < 8) {
						splitDelta = recordCheckpoint();
					}
				}

			}
			// Split messages stop near the end of the track.
			if(splitTextTimer >= 0 && bestTime != 0 && trackPosition < 754974720) {
				splitTextTimer += frameTicks;
				if(splitTextTimer > 1500) {
					splitTextTimer = -1;
				}
				String s;
				if(splitDelta < 0) {
					s = "- " + formatTime(-splitDelta);
					graphics.setColor(107333);
				} else {
					s = "+ " + formatTime(splitDelta);
					graphics.setColor(16711680);
				}
				graphics.drawString(s, 240 - graphics.getFont().stringWidth(s) >> 1, 125, 0);
			}
		}
		if(!textBoxActive) {
			textBoxShown = false;
		} else {
			if(!textBoxJustOpened) {
				textTime += frameTicks;
			}
			// Builds the opening text once each time the box opens; textBoxShown stops it from
			// being rebuilt every frame.
			if(!textBoxShown && !finished) {
				if(mode == 1) {
					startTextBox(graphics, 204, 164);
					// Lessons map to texts 51, 52 and 54, then to 52 plus the step from lesson 3
					// on.
					if(tutorialStep < 2) {
						addLine(GameMIDlet.getMenuString(51 + tutorialStep), 0, false);
					} else
					if(tutorialStep == 2) {
						addLine(GameMIDlet.getMenuString(54), 0, false);
					} else {
						addLine(GameMIDlet.getMenuString(52 + tutorialStep), 0, false);
					}
				} else
				if(mode == 3) {
					startTextBox(graphics, 204, 184);
					addLine(GameMIDlet.getMenuString(44), 16777215, false);
					addLine(GameMIDlet.getMenuString(47), 16777215, false);
					if(bestTime != 0) {
						addLine(GameMIDlet.getMenuString(39), 16777215, false);
						addLine(formatTime(bestTime), 16777215, false);
					}
				} else
				if(mode == 4) {
					startTextBox(graphics, 204, 184);
					addLine(GameMIDlet.getMenuString(44), 16777215, false);
					addLine(GameMIDlet.getMenuString(45), 16777215, false);
					if(bestFlagCount != 0) {
						addLine(GameMIDlet.getMenuString(64), 16777215, false);
						addLine(bestFlagCount + " " + GameMIDlet.getMenuString(46), 16777215, false);
					}
				} else
				if(mode == 5) {
					String suffix = GameMIDlet.getMenuString(89);
					// A leading underscore in the suffix text is replaced by a space.
					if(suffix.indexOf("_") == 0) {
						suffix = " " + suffix.substring(1);
					}
					startTextBox(graphics, 204, 27);
					addLine(GameMIDlet.getMenuString(41) + " " + (currentPlayer + 1) + suffix, 16777215, true);
				} else
				if(mode == 2) {
					startTextBox(graphics, 204, 184);
					String suffix = GameMIDlet.getMenuString(90);
					if(suffix.indexOf("_") == 0) {
						suffix = " " + suffix.substring(1);
					}
					addLine(GameMIDlet.getMenuString(0) + " " + missionLevel + suffix, 16777215, false);
					if(missionLevel == 1) {
						addMenuEntries(21, 4);
						addMissing(2000, achieved[4]);
						addLine(GameMIDlet.getMenuString(87), 16777215, false);
					} else
					if(missionLevel == 2) {
						addMenuEntries(25, 3);
						addMissing(4000, achieved[3]);
					} else
					if(missionLevel == 3) {
						addMenuEntries(29, 3);
						addMissing(5000, achieved[3]);
					} else
					if(missionLevel == 4) {
						addMenuEntries(33, 3);
						addMissing(6000, achieved[3]);
					} else
					if(missionLevel == 5) {
						addMenuEntries(37, 2);
						addMissing(8000, achieved[2]);
					} else
					if(missionLevel == 6) {
						addMenuEntries(74, 2);
						addMissing(9000, achieved[2]);
					} else
					if(missionLevel == 7) {
						addMenuEntries(76, 2);
						addMissing(10000, achieved[2]);
					} else
					if(missionLevel == 8) {
						addMenuEntries(78, 2);
						addMissing(12000, achieved[2]);
					} else
					if(missionLevel == 9) {
						addMenuEntries(80, 2);
						addMissing(13000, achieved[2]);
					} else
					if(missionLevel == 10) {
						addMenuEntries(82, 2);
						addMissing(15000, achieved[2]);
					} else {
						addMenuEntries(65, 1);
						addLine(GameMIDlet.getMenuString(85), 16777215, false);
					}
				}
			}
			// Mission and multiplayer use a short banner for one-line messages and a full-height
			// one for longer text. The tutorial, and missions after the final message, use the
			// coach panel.
			if(finalMessagePending && mode != 1) {
				if(mode == 2) {
					if(!finishPending && missionMultiplier > 256 && summaryPending) {
						drawBanner(110, 220, 43, -1285263742, graphics);
						drawTextLines(graphics, 118);
					} else {
						drawBanner(25, 220, 200, -1285263742, graphics);
						drawTextLines(graphics, 33);
					}
				} else
				if(mode != 4 && mode != 3) {
					if(mode == 5) {
						if(finished) {
							drawBanner(25, 220, 200, -1285263742, graphics);
							drawTextLines(graphics, 33);
						} else {
							drawBanner(110, 220, 43, -1285263742, graphics);
							drawTextLines(graphics, 118);
						}
					}
				} else {
					drawBanner(25, 220, 200, -1285263742, graphics);
					drawTextLines(graphics, 33);
				}
			} else {
				drawCoachPanel(54, 220, 180, -637534209, graphics);
				drawTextLines(graphics, 62);
			}
		}
		// Runs once the results have been shown and closed. Missions then show the score
		// breakdown, then any new record, then the final message after mission 10, and then
		// restart. Multiplayer passes to the next player or shows the ranking; other modes return
		// to the menus.
		if(!finishPending && !textBoxActive) {
			if(mode == 2) {
				if(summaryPending) {
					textBoxActive = true;
					summaryPending = false;
					startTextBox(graphics, 204, 184);
					int points = score >> 8;
					addLine(GameMIDlet.getMenuString(15), 16777215, false);
					// The trailing newline leaves a blank line between entries.
					addLine(points + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
					if(missionMultiplier > 256) {
						addLine(GameMIDlet.getMenuString(17), 16777215, false);
						addLine("+" + ((points * missionMultiplier >> 8) - points) + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
					}
					addLine(GameMIDlet.getMenuString(16), 16777215, false);
					addLine("+" + ((points * styleMultiplier >> 8) - points) + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
					addLine(GameMIDlet.getMenuString(18), 16777215, false);
					addLine(roundScores[currentPlayer] + GameMIDlet.getMenuString(28), 16777215, false);
				} else
				if(newRecord) {
					textBoxActive = true;
					newRecord = false;
					startTextBox(graphics, 204, 184);
					addLine(GameMIDlet.getMenuString(32) + roundScores[0] + GameMIDlet.getMenuString(28), 16777215, false);
				} else
				if(finalMessagePending && missionMultiplier > 256 && missionLevel == 10) {
					finalMessagePending = false;
					textBoxActive = true;
					startTextBox(graphics, 204, 164);
					addLine(GameMIDlet.getMenuString(84), 0, false);
				} else {
					resetLevel();
				}
			} else
			if(mode == 5) {
				// Each closed results box moves play on to the next player.
				currentPlayer++;
				if(currentPlayer >= playerCount && !resultsShown) {
					resultsShown = true;
					textBoxActive = true;
					startTextBox(graphics, 204, 184);
					addLine(GameMIDlet.getMenuString(42), 16777215, true);
					int order[] = new int[playerCount];
					for(int player = 0; player < playerCount; player++) {
						order[player] = player + 1;
					}

					// Sorts scores in descending order and carries the player numbers along in
					// order.
					for(int rank = playerCount - 1; rank >= 0; rank--) {
						for(int other = 0; other < rank; other++) {
							if(roundScores[other] < roundScores[rank]) {
								roundScores[other] ^= roundScores[rank];
								roundScores[rank] ^= roundScores[other];
								roundScores[other] ^= roundScores[rank];
								order[other] ^= order[rank];
								order[rank] ^= order[other];
								order[other] ^= order[rank];
							}
						}

					}

					for(int entry = 0; entry < playerCount; entry++) {
						addLine(GameMIDlet.getMenuString(43) + order[entry] + " - " + roundScores[entry] + GameMIDlet.getMenuString(28), 16777215, false);
					}

				} else
				if(!resultsShown) {
					resetLevel();
				} else {
					// Once the ranking is closed, play returns to the menus.
					state = 8;
					loadStep = 0;
					MusicPlayer.releaseCurrent();
					runInProgress = false;
				}
			} else {
				state = 8;
				loadStep = 0;
				MusicPlayer.releaseCurrent();
				runInProgress = false;
			}
		}
		// respawned lasts only one frame.
		if(respawned) {
			respawned = false;
		}
	}

	/**
	 * Formats milliseconds as m:ss.mmm. Worked: 75042 gives 1:15.042, and 61005 gives 1:01.005.
	 */
	public final String formatTime(int millis) {
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		int secondPart = seconds - minutes * 60;
		int millisPart = millis - seconds * 1000;
		String point = millisPart < 10 ? ".00" : millisPart < 100 ? ".0" : ".";
		if(secondPart >= 10) {
			return minutes + ":" + secondPart + point + millisPart;
		}
		return minutes + ":0" + secondPart + point + millisPart;
	}

	/**
	 * Stores the split and returns it minus the best split; a negative result means ahead.
	 */
	private int recordCheckpoint() {
		splitTextTimer = 0;
		currentSplits[checkpointIndex] = elapsedTime;
		return elapsedTime - bestSplits[checkpointIndex++];
	}

	/**
	 * Moves to the next tutorial lesson; reopening the text box shows its instructions.
	 */
	public final void advanceLevel() {
		tutorialStep++;
		textBoxActive = true;
		tutorialStepTime = 0;
	}

	/**
	 * Draws value with count digits, starting with the digit at divisor. Values above the largest
	 * number that fits show as all nines. Worked: divisor 1000, count 4 and value 12345 show 9999.
	 */
	public final void drawDigits(int divisor, int count, int value, int right, int y, Graphics graphics) {
		int digitWidth = getFrameWidth(renderer.getDigitSprite()) + 2;
		if(value > divisor * 10 - 1) {
			value = divisor * 10 - 1;
		}
		int x = right - count * digitWidth;
		for(int remaining = count; remaining > 0; remaining--) {
			int digit = value / divisor;
			value -= digit * divisor;
			renderer.drawFrame(graphics, renderer.getDigitSprite() + digit, x, y);
			divisor /= 10;
			x += digitWidth;
		}

	}

	/**
	 * Projects camera-space points in place. Depths are kept at -2 or less, so a point never
	 * reaches or passes the viewer.
	 */
	public final void projectPoints(int xs[], int ys[], int depths[], int count) {
		for(int i = 0; i < count; i++) {
			if(depths[i] > -2) {
				depths[i] = -2;
			}
			xs[i] = (xs[i] / depths[i] * 480 >> 8) + 120;
			ys[i] = (ys[i] / depths[i] * 400 >> 8) + 132;
		}

	}

	public final int absValue(int i) {
		if(i < 0) {
			return -i;
		}
		return i;
	}

	/**
	 * Worked: wrapMod(-5, 30) adds 30 once and returns 25.
	 */
	public final int wrapMod(int value, int modulus) {
		while(value < 0) {
			value += modulus;
		}
		return value % modulus;
	}

	/**
	 * Reads the frame table: a count, then four values per frame, with width at offset 2 and
	 * height at offset 3 as getFrameWidth and getFrameHeight read them. Each value takes one byte,
	 * and a negative byte pulls in a second byte that is merged into it. Returns null on read
	 * errors.
	 */
	private synchronized short[] readSprites(String path) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
			short count = dis.readShort();
			short frames[] = new short[count << 2];
			for(int i = 0; i < count << 2; i++) {
				frames[i] = dis.readByte();
				if(frames[i] < 0) {
					frames[i] &= 127 + (dis.readByte() << 7);
				}
				i++;
				frames[i] = dis.readByte();
				if(frames[i] < 0) {
					frames[i] &= 127 + (dis.readByte() << 7);
				}
				i++;
				frames[i] = dis.readByte();
				if(frames[i] < 0) {
					frames[i] &= 127 + (dis.readByte() << 7);
				}
				i++;
				frames[i] = dis.readByte();
				if(frames[i] < 0) {
					frames[i] &= 127 + (dis.readByte() << 7);
				}
			}

			dis.close();
			return frames;
		}
		catch(IOException exception) {
			return null;
		}
	}

	private int getFrameWidth(int i) {
		return spriteData[(i << 2) + 2];
	}

	private int getFrameHeight(int i) {
		return spriteData[(i << 2) + 3];
	}

	/**
	 * Draws a rail segment. The top face is a projected quad from depth z to z + length at rail
	 * height. Vertical edges follow every length units, only between depths -35 and -256. Nothing
	 * is drawn within 15 units of the viewer.
	 */
	private void drawStripes(int x, int z, int halfWidth, int length, int height, int segments, int eyeX, int eyeY, Graphics graphics) {
		int depths[] = new int[4];
		int xs[] = new int[4];
		int ys[] = new int[4];
		if(z < -15) {
			int top = height << 7;
			int relX = x - eyeX;
			depths[0] = z;
			depths[1] = z;
			depths[2] = z + length;
			if(depths[2] > -2) {
				depths[2] = -2;
			}
			depths[3] = depths[2];
			ys[0] = -3072 - ((512 - -depths[0]) * 5 + eyeY - top);
			ys[1] = ys[0];
			xs[0] = relX + halfWidth;
			xs[1] = relX - halfWidth;
			ys[2] = -3072 - ((512 - -depths[2]) * 5 + eyeY - top);
			ys[3] = ys[2];
			xs[2] = xs[0];
			xs[3] = xs[1];
			projectPoints(xs, ys, depths, 4);
			xs[0] += offsetX;
			xs[1] += offsetX;
			xs[2] += offsetX;
			xs[3] += offsetX;
			ys[0] += offsetY;
			ys[1] += offsetY;
			ys[2] += offsetY;
			ys[3] += offsetY;
			clipLine(xs, ys);
			fillQuad(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], graphics);
			for(int segmentZ = z; segmentZ < z + segments * length; segmentZ += length) {
				if(segmentZ < -35 && segmentZ > -256) {
					depths[0] = segmentZ;
					depths[1] = segmentZ;
					int base = -3072 - ((512 + segmentZ) * 5 + eyeY);
					ys[0] = base + top;
					ys[1] = base;
					xs[0] = relX + halfWidth;
					xs[1] = relX - halfWidth;
					projectPoints(xs, ys, depths, 2);
					xs[0] += offsetX;
					xs[1] += offsetX;
					ys[0] += offsetY;
					ys[1] += offsetY;
					clampBox(xs, ys, 2);
					graphics.fillRect(xs[0], ys[0], xs[1] - xs[0], ys[1] - ys[0]);
				}
			}

		}
	}

	/**
	 * Draws a bump as three projected triangles 16 units apart in depth. Each has its point at the
	 * near depth and a 1024-wide base 12 units further away. Slices nearer than -35 are skipped.
	 */
	private void drawHill(int x, int z, int eyeX, int eyeY, int color, Graphics graphics) {
		int depths[] = new int[3];
		int xs[] = new int[3];
		int ys[] = new int[3];
		graphics.setColor(color);
		int relX = x - eyeX;
		for(int part = 0; part < 3; part++) {
			if(z < -35) {
				depths[0] = z;
				depths[1] = z + 12;
				depths[2] = depths[1];
				int nearDrop = -((512 + depths[0]) * 5);
				xs[0] = relX;
				ys[0] = -3072 + nearDrop - eyeY;
				int farDrop = -((512 + depths[1]) * 5);
				xs[1] = relX - 512;
				xs[2] = relX + 512;
				ys[1] = -3072 + farDrop - eyeY;
				ys[2] = ys[1];
				projectPoints(xs, ys, depths, 3);
				fillSlope(xs[0] + offsetX, xs[2] + offsetX, xs[1] + offsetX, ys[0] + offsetY, ys[2] + offsetY, ys[1] + offsetY, graphics);
			}
			z += 16;
		}

	}

	/**
	 * Draws a pillar from eight projected corners: 0 to 3 form its top face, and 4 to 7 are the
	 * same corners at floor level. The visible side face is chosen by which way the top face leans
	 * on screen, and the top is filled last.
	 */
	private void drawPillar(int x, int z, int halfWidth, int length, int height, int eyeX, int eyeY, int cell, Graphics graphics) {
		int depths[] = new int[8];
		int xs[] = new int[8];
		int ys[] = new int[8];
		if(z < -15) {
			int top = height << 7;
			int relX = x - eyeX;
			depths[0] = z;
			depths[1] = z;
			depths[2] = z + length;
			depths[3] = depths[2];
			int nearDrop = ((512 + depths[0]) * 5 + eyeY) - top;
			ys[0] = -3072 - nearDrop;
			ys[1] = ys[0];
			xs[0] = relX + halfWidth;
			xs[1] = relX - halfWidth;
			int farDrop = ((512 + depths[2]) * 5 + eyeY) - top;
			ys[2] = -3072 - farDrop;
			ys[3] = ys[2];
			xs[2] = xs[0];
			xs[3] = xs[1];
			depths[4] = z;
			depths[5] = z;
			depths[6] = depths[2];
			depths[7] = depths[2];
			ys[4] = -3072 - (nearDrop + top);
			ys[5] = ys[4];
			xs[4] = relX + halfWidth;
			xs[5] = relX - halfWidth;
			ys[6] = -3072 - (farDrop + top);
			ys[7] = ys[6];
			xs[6] = xs[4];
			xs[7] = xs[5];
			projectPoints(xs, ys, depths, 8);
			xs[0] += offsetX;
			xs[1] += offsetX;
			xs[2] += offsetX;
			xs[3] += offsetX;
			xs[4] += offsetX;
			xs[5] += offsetX;
			xs[6] += offsetX;
			xs[7] += offsetX;
			ys[0] += offsetY;
			ys[1] += offsetY;
			ys[2] += offsetY;
			ys[3] += offsetY;
			ys[4] += offsetY;
			ys[5] += offsetY;
			ys[6] += offsetY;
			ys[7] += offsetY;
			// Front face is only visible when the cell behind is not part of the same pillar
			if(trackType[cell - 15] != 3 || trackHeights[cell - 15] != trackHeights[cell]) {
				graphics.setColor(14257921);
				graphics.fillRect(xs[2], ys[2], xs[3] - xs[2], ys[6] - ys[2]);
			}
			graphics.setColor(11235845);
			if(xs[2] > xs[0]) {
				fillPolygon(xs[0], ys[0], xs[2], ys[2], xs[4], ys[4], xs[6], ys[6], graphics);
			} else if(xs[3] < xs[1]) {
				fillPolygon(xs[1], ys[1], xs[3], ys[3], xs[5], ys[5], xs[7], ys[7], graphics);
			}
			graphics.setColor(16099087);
			fillQuad(xs[0], ys[0], xs[1], ys[0], xs[2], ys[2], xs[3], ys[3], graphics);
		}
	}

	/**
	 * Scanline-fills a convex quad given in any order. Corners are sorted by row, and edges 0-1,
	 * 0-2, 1-3 and 2-3 get 16.16 slopes. Whichever first edge slopes further left becomes the left
	 * side through three bands. Rows below 264 are cut.
	 */
	public final void fillPolygon(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, Graphics graphics) {
		int ys[] = new int[4];
		int xs[] = new int[4];
		int slopes[] = new int[4];
		ys[0] = y0;
		ys[1] = y1;
		ys[2] = y2;
		ys[3] = y3;
		xs[0] = x0;
		xs[1] = x1;
		xs[2] = x2;
		xs[3] = x3;
		// Sort the corners by y
		for(int outer = 3; outer >= 0; outer--) {
			for(int inner = 0; inner < outer; inner++) {
				if(ys[inner] > ys[outer]) {
					ys[inner] ^= ys[outer];
					ys[outer] ^= ys[inner];
					ys[inner] ^= ys[outer];
					xs[inner] ^= xs[outer];
					xs[outer] ^= xs[inner];
					xs[inner] ^= xs[outer];
				}
			}

		}

		if(ys[0] > 264) {
			return;
		}
		slopes[3] = 0;
		slopes[2] = 0;
		slopes[1] = 0;
		slopes[0] = 0;
		int height01 = ys[1] - ys[0];
		if(height01 != 0) {
			slopes[0] = ((xs[1] - xs[0]) * 65536) / height01;
		}
		int height02 = ys[2] - ys[0];
		if(height02 != 0) {
			slopes[1] = ((xs[2] - xs[0]) * 65536) / height02;
		}
		int height13 = ys[3] - ys[1];
		if(height13 != 0) {
			slopes[2] = ((xs[3] - xs[1]) * 65536) / height13;
		}
		int height23 = ys[3] - ys[2];
		if(height23 != 0) {
			slopes[3] = ((xs[3] - xs[2]) * 65536) / height23;
		}
		if(ys[1] > 264) {
			ys[3] = 264;
			ys[2] = 264;
			ys[1] = 264;
		} else
		if(ys[2] > 264) {
			ys[3] = 264;
			ys[2] = 264;
		} else
		if(ys[3] > 264) {
			ys[3] = 264;
		}
		int rightEdge = xs[0] << 16;
		int leftEdge = rightEdge;
		int row = ys[0];
		if(slopes[1] < slopes[0]) {
			for(; row < ys[1]; row++) {
				graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
				leftEdge += slopes[1];
				rightEdge += slopes[0];
			}

			for(; row < ys[2]; row++) {
				graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
				leftEdge += slopes[1];
				rightEdge += slopes[2];
			}

			for(; row < ys[3]; row++) {
				graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
				leftEdge += slopes[3];
				rightEdge += slopes[2];
			}

			return;
		}
		for(; row < ys[1]; row++) {
			graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
			leftEdge += slopes[0];
			rightEdge += slopes[1];
		}

		for(; row < ys[2]; row++) {
			graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
			leftEdge += slopes[2];
			rightEdge += slopes[1];
		}

		for(; row < ys[3]; row++) {
			graphics.fillRect(leftEdge >> 16, row, (rightEdge - leftEdge >> 16) + 1, 1);
			leftEdge += slopes[2];
			rightEdge += slopes[3];
		}

	}

	/**
	 * Turns the current trick or contact into a crash. It starts the crash timer and landing spray
	 * once and keeps the lost points for the crossed-out display. It also clears the combo and
	 * records which side the crash sprite faces.
	 */
	public final void failTrick() {
		hasCrashed = true;
		trickTally = 0;
		onRail = false;
		if(crashTimer == -1) {
			crashTimer = 0;
			landingTimer = 0;
		}
		lastTrickPoints = currentPoints();
		trickTime = -1;
		trickTiming = false;
		resetTimers();
		if(pointsTextTimer != 1000 && trickPoints > 0) {
			pointsTextTimer = 1000;
		}
		trickPoints = 0;
		if(pipeAngle <= -15728640) {
			crashSide = -1;
			return;
		}
		crashSide = 1;
	}

	/**
	 * When a rider on the ground reaches a pipe end, this becomes a launch. The jump gets power
	 * speed / 8 + 500 (1125 at speed 5000), the score gains 12800 (50 shown points) before the
	 * finish, and an empty combo meter gets 16384. An airborne rider only loses sideways speed.
	 */
	public final void crashLanding() {
		lateralVelocity = 0;
		if(onGround && !wallLaunch) {
			onGround = false;
			jumping = true;
			jumpTime = 0;
			wallLaunch = true;
			jumpPower = (speed >> 3) + 500;
			if(!finished) {
				score += 12800;
			}
			if(comboMeter <= 0) {
				comboMeter += 16384;
			}
			groundJump = false;
		}
	}

	/**
	 * Clears combo count, meter, milestones and chains, including chains already completed (state
	 * 3).
	 */
	public final void resetTimers() {
		comboTenTimer = -1;
		comboTwentyTimer = -1;
		spinFlipChain = 0;
		spinGrabChain = 0;
		flipGrabChain = 0;
		comboMeter = 0;
		comboCount = 0;
		milestoneLevel = 0;
		milestoneTextTimer = -1;
	}

	/**
	 * Draws the gate at depth z: two posts spanning ±3000 to ±3500 and a crossbar. It is skipped
	 * when closer than 35 units.
	 */
	public final void drawGate(int z, int eyeX, int eyeY, Graphics graphics) {
		int ys[] = new int[2];
		int xs[] = new int[4];
		int depths[] = new int[2];
		if(z < -35) {
			int centerX = 120 + offsetX;
			depths[0] = z;
			depths[1] = z;
			int drop = (z + 512) * 5 + eyeY;
			ys[0] = -3072 - drop;
			ys[1] = ys[0] + 4096;
			xs[0] = -3000 - eyeX;
			xs[1] = -3500 - eyeX;
			projectPoints(xs, ys, depths, 2);
			graphics.setColor(5918784);
			graphics.fillRect(xs[0] + offsetX, ys[1] + offsetY, xs[1] - xs[0], ys[0] - ys[1]);
			xs[2] = ((3500 - eyeX) / depths[0] * 480 >> 8) + centerX;
			xs[3] = ((3000 - eyeX) / depths[0] * 480 >> 8) + centerX;
			graphics.fillRect(xs[2], ys[1] + offsetY, xs[3] - xs[2], ys[0] - ys[1]);
			ys[0] = -3072 - drop + 4096 - 500;
			ys[0] = (ys[0] / depths[0] * 400 >> 8) + 132;
			graphics.fillRect(xs[3], ys[1] + offsetY, xs[0] + offsetX - xs[3], ys[0] - ys[1]);
		}
	}

	/**
	 * Shows the trick name for 1000 ms only if the trick passed its 250 ms windup. It keeps the
	 * trick and its time for that text, then clears the trick.
	 */
	public final void endTrick() {
		if(trickTime >= 250) {
			trickTextTimer = 1000;
		}
		lastTrick = currentTrick;
		currentTrick = 0;
		trickTiming = false;
		lastTrickTime = trickTime;
		trickTime = -1;
		trickFresh = true;
		trickTally = 0;
	}

	public final synchronized void clearMenus() {
		for(int i = 0; i < 2; i++) {
			if(menuLists[i] != null) {
				menuLists[i] = null;
			}
		}

	}

	/**
	 * Routes list commands back to commandAction on this canvas.
	 */
	public final synchronized void showList(List list) {
		list.setCommandListener(this);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(list);
	}

	private synchronized void showCanvas() {
		Display display = Display.getDisplay(midlet);
		display.setCurrent(this);
	}

	/**
	 * Builds the menus over four update calls: step 0 waits, step 1 frees images and creates both
	 * lists, step 2 fills them, and step 3 shows the mode list.
	 */
	private synchronized void buildMenu() {
		if(loadStep == 0) {
			loadStep++;
			return;
		}
		if(loadStep == 1) {
			clearMenus();
			releaseImages();
			for(int i = 0; i < 2; i++) {
				menuLists[i] = new List(GameMIDlet.getMenuString(7 + 5 * i), List.IMPLICIT);
				menuLists[i].addCommand(modeBackCommand);
				menuLists[i].addCommand(modeSelectCommand);
			}

			loadStep++;
			return;
		}
		if(loadStep == 2) {
			try {
				// Menu texts 8 to 12 pair in order with icons 0 to 4.
				for(int j = 8; j <= 12; j++) {
					menuLists[0].append(GameMIDlet.getMenuString(j), icons[j - 8]);
				}

				for(int players = 2; players <= 4; players++) {
					menuLists[1].append(players + " " + GameMIDlet.getMenuString(40), null);
				}

			}
			catch(Exception exception) { }
			loadStep++;
			return;
		}
		if(loadStep == 3) {
			showList(menuLists[0]);
			loadStep++;
			return;
		}
	}

	public final boolean hasBackKey() {
		return false;
	}

	/**
	 * Back from the mode list asks to exit, and back from the player list returns to the mode
	 * list. Selecting a mode sets mode and theme and starts a run. The last mode entry opens the
	 * player list, whose choice starts multiplayer with 2 to 4 players.
	 */
	public final synchronized void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);
		Display display = Display.getDisplay(midlet);
		if(displayable == menuLists[0] || displayable == menuLists[1]) {
			List list = (List)display.getCurrent();
			if(command == modeBackCommand) {
				if(state == 3) {
					exitRequested = true;
					showCanvas();
					clearMenus();
					return;
				}
				// State 8 here means the player list is showing.
				if(state == 8) {
					state = 3;
					showList(menuLists[0]);
					return;
				}
			} else {
				if(state == 3) {
					currentPlayer = 0;
					theme = 1;
					switch(list.getSelectedIndex()) {
					case 0:
						theme = 2;
						mode = 1;
						resetLevel();
						showCanvas();
						break;

					case 1:
						mode = 2;
						resetLevel();
						showCanvas();
						break;

					case 2:
						theme = 3;
						mode = 3;
						resetLevel();
						showCanvas();
						break;

					case 3:
						theme = 4;
						mode = 4;
						resetLevel();
						showCanvas();
						break;

					case 4:
						state = 8;
						showList(menuLists[1]);
						break;

					default:
						break;
					}
					return;
				}
				if(state == 8) {
					theme = 1;
					mode = 5;
					playerCount = list.getSelectedIndex() + 2;
					resetLevel();
					showCanvas();
				}
			}
		}
	}

	/**
	 * Pauses only a running, active, unpaused game when the canvas is hidden.
	 */
	public final void hideNotify() {
		if(state == 1 && super.active && !super.paused) {
			pause();
			showMenu();
			super.hideNotify();
		}
	}

	/**
	 * Draws a framed panel centred on the field: a black outline, a white 2-pixel border, and an
	 * inside filled by the renderer with the given colour value.
	 */
	public final void drawBanner(int top, int width, int height, int color, Graphics graphics) {
		int left = 240 - width >> 1;
		graphics.setColor(0);
		graphics.fillRect(left, top, width, 1);
		graphics.fillRect(left, top + 1, 1, height - 1);
		graphics.fillRect(left + width - 1, top + 1, 1, height - 1);
		graphics.fillRect(left, top + height, width, 1);
		graphics.setColor(16777215);
		left++;
		top++;
		width -= 2;
		height -= 2;
		graphics.fillRect(left, top, width, 2);
		graphics.fillRect(left, top + height - 1, width, 2);
		graphics.fillRect(left, top + 2, 2, height - 3);
		graphics.fillRect(left + width - 2, top + 2, 2, height - 3);
		left += 2;
		top += 2;
		width -= 4;
		height -= 3;
		renderer.fillRectColor(left, top, width, height, color, graphics);
	}

	/**
	 * Draws the coach image at the top left and a speech panel below it, with a pointer from the
	 * coach to the panel's top edge.
	 */
	public final void drawCoachPanel(int top, int width, int height, int color, Graphics graphics) {
		int left = 240 - width >> 1;
		graphics.drawImage(coachImage, 6, 16, 0);
		int halfWidth = coachImage.getWidth() >> 1;
		int tip = halfWidth >> 1;
		renderer.fillRectColor(left + 1, top + 1, width - 2, height - 1, color, graphics);
		int pointerX = 6 + halfWidth;
		renderer.fillPointer(pointerX, top, tip, color, graphics);
		graphics.setColor(0);
		graphics.fillRect(left, top + 1, pointerX - left, 1);
		graphics.fillRect(pointerX + tip + 2, top + 1, left + width - (pointerX + tip + 2), 1);
		graphics.drawLine(pointerX - 1, top - 1 - tip, pointerX + tip + 1, top + 1);
		graphics.fillRect(pointerX - 1, top - tip, 1, tip + 1);
		graphics.fillRect(left, top + 1, 1, height - 1);
		graphics.fillRect(left + width - 1, top + 1, 1, height - 1);
		graphics.fillRect(left, top + height, width, 1);
	}

	/**
	 * Starts a new text box. It zeroes time and page, measures the current font and works out how
	 * many lines fit the height. Lines added afterwards fill from the first slot.
	 */
	public final void startTextBox(Graphics graphics, int width, int height) {
		textTime = 0;
		textPage = 0;
		textBoxJustOpened = true;
		font = graphics.getFont();
		lineHeight = font.getHeight();
		textWidth = width;
		textHeight = height;
		linesPerPage = textHeight / lineHeight;
		lineCount = 0;
		for(int i = 0; i < 200; i++) {
			lines[i] = null;
		}

		textBoxShown = true;
		System.gc();
	}

	/**
	 * Splits s at newlines. Each non-empty piece is word-wrapped, and each empty piece becomes a
	 * blank line, so a string ending in a newline adds one blank line after its text. A lone
	 * newline adds one blank line without setting its colour.
	 */
	public final void addLine(String s, int color, boolean centered) {
		int end = 0;
		int start = 0;
		String separator = "\n";
		if(!s.equals("\n")) {
			while(end < s.length()) {
				end = s.indexOf(separator, start);
				if(end == -1) {
					end = s.length();
				}
				String part = s.substring(start, end);
				if(start == end) {
					lines[lineCount] = "";
					lineColors[lineCount] = color;
					lineCentered[lineCount] = centered;
					lineCount++;
				} else {
					wrapLine(part, color, centered);
				}
				start = end + separator.length();
			}
		} else {
			lines[lineCount] = "";
			lineCentered[lineCount] = centered;
			lineCount++;
		}
		System.gc();
	}

	/**
	 * Greedy word wrap to textWidth: words are added while the text so far fits, and a line is
	 * emitted at the last space that fit. The final piece, or a word too wide to follow a break,
	 * goes onto a line as it is. Slots after the last line are cleared.
	 */
	public final void wrapLine(String s, int color, boolean centered) {
		int lastBreak = -1;
		int start = 0;
		int searchFrom = 0;
		while(start < s.length()) {
			int wordEnd = s.indexOf(' ', searchFrom);
			if(wordEnd == -1) {
				wordEnd = s.length();
			}
			String part = s.substring(start, wordEnd);
			int width = font.stringWidth(part);
			if(width <= textWidth && wordEnd != s.length()) {
				lastBreak = wordEnd;
				searchFrom = wordEnd + 1;
				continue;
			}
			if(start < lastBreak) {
				if(wordEnd == s.length() && width <= textWidth) {
					lastBreak = s.length();
				}
				String lineText = s.substring(start, lastBreak);
				lines[lineCount] = lineText;
				lineColors[lineCount] = color;
				lineCentered[lineCount] = centered;
				lineCount++;
				searchFrom = start = lastBreak + 1;
				continue;
			}
			lines[lineCount] = part;
			lineColors[lineCount] = color;
			lineCentered[lineCount] = centered;
			lineCount++;
			start = wordEnd;
		}

		for(int rest = lineCount; rest < lines.length; rest++) {
			lines[rest] = null;
		}

		System.gc();
	}

	/**
	 * Draws the current page's lines from row top. A bobbing down arrow follows when more pages
	 * remain, or an end marker on the last page; an up arrow appears after the first page.
	 */
	public final void drawTextLines(Graphics graphics, int top) {
		int y = top;
		int first = textPage * linesPerPage;
		int last = first + linesPerPage;
		if(last > lineCount) {
			last = lineCount;
		}
		for(int line = first; line < last; line++) {
			drawLine(graphics, lines[line], y, lineColors[line], lineCentered[line]);
			y += lineHeight;
		}

		int arrow = renderer.getMoreArrowSprite();
		int halfHeight = getFrameHeight(arrow) >> 1;
		int bob = (sinTable[totalTime >> 4 & 0xff] * halfHeight) >> 9;
		if(textPage > 0) {
			renderer.drawScrollUpArrow(graphics, top - 8 + bob - (getFrameHeight(arrow) >> 1));
		}
		if((textPage + 1) * linesPerPage < lineCount) {
			renderer.drawFrame(graphics, arrow, 240 - getFrameWidth(arrow) >> 1, top + textHeight + 2 - bob - (getFrameHeight(arrow) >> 1) + 8);
			return;
		}
		int endMarker = renderer.getEndMarkerSprite();
		renderer.drawFrame(graphics, endMarker, 240 - getFrameWidth(endMarker) >> 1, top + textHeight - (getFrameHeight(endMarker) >> 1) + 8);
	}

	private void drawLine(Graphics graphics, String s, int y, int color, boolean centered) {
		int x;
		if(centered) {
			x = 240 - graphics.getFont().stringWidth(s) >> 1;
		} else {
			x = 18;
		}
		graphics.setColor(color);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Banks the running combo: its points, times the combo count, go into score, the count is kept
	 * for display, and the best combo is updated. The meter empties even when there was nothing to
	 * bank.
	 */
	private void finishRun() {
		comboMeter = 0;
		if(trickPoints > 0) {
			lastTrickPoints = currentPoints();
			lastComboCount = comboCount;
			pointsTextTimer = 1000;
			score += lastTrickPoints;
			if(comboCount > bestCombo) {
				bestCombo = comboCount;
			}
			trickPoints = 0;
			resetTimers();
		}
	}

	public final String getTitle() {
		return "";
	}

	public final boolean isFullScreen() {
		return false;
	}

	/**
	 * Snow for the timed mode. Flakes fall 400 / 64 in 8.8 units per tick, about 24 pixels a
	 * second, and sway with the sine table. A flake below row 264 moves back up by the field
	 * height.
	 */
	public final void drawParticles(Graphics graphics) {
		graphics.setColor(16119285);
		int fall = frameTicks * 400 >> 6;
		int sway = elapsedTime >> 2;
		for(int particle = 0; particle < 14; particle++) {
			particleY[particle] += fall;
			int px = particleX[particle] + (sinTable[sway & 0xff] * 11 >> 8);
			int py = particleY[particle] >> 8;
			if(py > 264) {
				particleY[particle] = particleY[particle] - 67584;
			}
			graphics.fillRect(px, py, 3, 3);
			sway += 45;
		}

	}

	/**
	 * True when each of the first count goals is met.
	 */
	public final boolean allUnlocked(int count) {
		int reached = 0;
		for(int goal = 0; goal < count; goal++) {
			if(achieved[goal]) {
				reached++;
			}
		}

		if(reached == count) {
			return true;
		}
		return false;
	}

	/**
	 * Score goal line: marked with + in grey when done, with - in white otherwise.
	 */
	public final void addMissing(int points, boolean done) {
		int color = 16777215;
		String prefix = "-";
		if(done) {
			color = 13158600;
			prefix = "+";
		}
		addLine(prefix + GameMIDlet.getMenuString(14) + " " + points + " " + GameMIDlet.getMenuString(88), color, false);
	}

	public final void addMenuEntries(int firstText, int count) {
		for(int goal = 0; goal < count; goal++) {
			int color = 16777215;
			String prefix = "-";
			if(achieved[goal]) {
				color = 13158600;
				prefix = "+";
			}
			addLine(prefix + GameMIDlet.getMenuString(firstText + goal), color, false);
		}

	}

	/**
	 * Lists only the unmet goals, plus the score threshold if it was not reached.
	 */
	public final void showMissing(int firstText, int count, int points, boolean scoreDone) {
		for(int goal = 0; goal < count; goal++) {
			if(!achieved[goal]) {
				addLine("-" + GameMIDlet.getMenuString(firstText + goal), 16777215, false);
			}
		}

		if(!scoreDone) {
			addLine("-" + GameMIDlet.getMenuString(14) + " " + points + " " + GameMIDlet.getMenuString(88), 16777215, false);
		}
	}

	/**
	 * The effect ends once effectTimer passes 256.
	 */
	public final void spawnEffect(int x, int y) {
		effectX = x;
		effectY = y;
		effectTimer = 1;
	}

	/**
	 * Mission goals by level. Within a run, a goal stays met once reached, except the no-crash
	 * goal of level 5, which is cleared on a crash and announces the loss once. Score thresholds
	 * are in 24.8 units: 512000 is 2000 shown points, the value the text boxes list.
	 */
	private void updateGoals() {
		if(mode != 2) {
			return;
		}
		if(missionLevel == 1) {
			int usedTypes = 0;
			for(int type = 0; type < 5; type++) {
				if(trickScores[type] > 0) {
					usedTypes++;
				}
			}

			if(trickCount >= 10) {
				achieved[0] = true;
			}
			if(usedTypes >= 3) {
				achieved[1] = true;
			}
			if(railRidden) {
				achieved[2] = true;
			}
			if(boostTaken) {
				achieved[3] = true;
			}
			if(score > 512000) {
				achieved[4] = true;
			}
		} else
		if(missionLevel == 2) {
			if(spinGrabChain == 3) {
				achieved[0] = true;
			}
			if(pillarTouched) {
				achieved[1] = true;
			}
			if(bonusesCollected != 0) {
				achieved[2] = true;
			}
			if(score > 1024000) {
				achieved[3] = true;
			}
		} else
		if(missionLevel == 3) {
			if(bestCombo >= 3) {
				achieved[0] = true;
			}
			if(bonusesCollected >= 2) {
				achieved[1] = true;
			}
			if(railChainDone) {
				achieved[2] = true;
			}
			if(score > 1280000) {
				achieved[3] = true;
			}
		} else
		if(missionLevel == 4) {
			if(bestCombo >= 8) {
				achieved[0] = true;
			}
			if(bonusesCollected >= 3) {
				achieved[1] = true;
			}
			if(railToPillarDone) {
				achieved[2] = true;
			}
			if(score > 1536000) {
				achieved[3] = true;
			}
		} else
		if(missionLevel == 5) {
			if(bestCombo >= 10) {
				achieved[0] = true;
			}
			if(!hasCrashed) {
				achieved[1] = true;
			} else {
				achieved[1] = false;
				if(achievedShown[1]) {
					goalLostTextTimer = 0;
					achievedShown[1] = false;
				}
			}
			if(score > 2048000) {
				achieved[2] = true;
			}
		} else
		if(missionLevel == 6) {
			if(bigSpinState == 2) {
				achieved[0] = true;
			}
			if(bestCombo >= 12) {
				achieved[1] = true;
			}
			if(score > 2304000) {
				achieved[2] = true;
			}
		} else
		if(missionLevel == 7) {
			if(spinFlipChain == 3) {
				achieved[0] = true;
			}
			if(railAfterJumpDone) {
				achieved[1] = true;
			}
			if(score > 2560000) {
				achieved[2] = true;
			}
		} else
		if(missionLevel == 8) {
			if(flipGrabChain == 3) {
				achieved[0] = true;
			}
			if(railChainDone) {
				achieved[1] = true;
			}
			if(score > 3072000) {
				achieved[2] = true;
			}
		} else
		if(missionLevel == 9) {
			if(grabStreakDone) {
				achieved[0] = true;
			}
			if(jumpSpinDone) {
				achieved[1] = true;
			}
			if(score > 3328000) {
				achieved[2] = true;
			}
		} else
		if(missionLevel == 10) {
			if(jumpFlipDone) {
				achieved[0] = true;
			}
			if(bestCombo >= 15) {
				achieved[1] = true;
			}
			if(score > 3840000) {
				achieved[2] = true;
			}
		}
	}

	/**
	 * Combo scoring: with 2 or more tricks, the points are multiplied by the count. Worked: 5120
	 * points (20 shown) over 3 tricks give 15360.
	 */
	private int currentPoints() {
		if(comboCount < 2) {
			return trickPoints;
		}
		return trickPoints * comboCount;
	}

	private void storeBestSplits(int time) {
		for(int split = 0; split < 8; split++) {
			bestSplits[split] = currentSplits[split];
		}

		bestTime = time;
	}

	private void clearKeyFlags() {
		rightPressed = false;
		leftPressed = false;
		downPressed = false;
		trickTiming = false;
	}

	/**
	 * Snaps trackPosition to the middle of its row, then looks two rows ahead for a column with no
	 * pillar within one row and two columns. It scans columns 3 to 10 when pipeAngle is positive
	 * and 11 down to 4 otherwise. It returns 15 minus the first free column, or 0 when none is
	 * free.
	 */
	private synchronized int findSafeDistance(int column) {
		trackPosition = (trackPosition >> 16) / 48 * 48 + 24 << 16;
		int row = (trackPosition >> 16) / 48;
		row += 2;
		int base = row * 15;
		int from;
		int to;
		int step;
		if(pipeAngle > 0) {
			from = 3;
			to = 11;
			step = 1;
		} else {
			from = 11;
			to = 3;
			step = -1;
		}
		// Find a column with no pillar nearby to respawn in
		for(int col = from; col != to; col += step) {
			int blocked = 0;
			for(int rowDelta = -1; rowDelta <= 1; rowDelta++) {
				for(int near = col - 2; near <= col + 2; near++) {
					if(trackType[rowDelta * 15 + near + base] == 3) {
						blocked++;
					}
				}
			}

			if(blocked == 0) {
				return 15 - col;
			}
		}

		return 0;
	}

	/**
	 * Results for a multiplayer player: shown points, the style bonus and the total.
	 */
	private void drawRoundResults(Graphics graphics) {
		startTextBox(graphics, 204, 184);
		int points = score >> 8;
		addLine(GameMIDlet.getMenuString(15), 16777215, false);
		addLine(points + GameMIDlet.getMenuString(28) + "\n", 16777215, false);
		addLine(GameMIDlet.getMenuString(16), 16777215, false);
		addLine("+" + ((points * styleMultiplier >> 8) - points) + GameMIDlet.getMenuString(28) + "\n",
				16777215, false);
		addLine(GameMIDlet.getMenuString(18), 16777215, false);
		addLine(roundScores[currentPlayer] + GameMIDlet.getMenuString(28), 16777215, false);
	}

	/**
	 * Timed results: the run time without the countdown, then the gap to the best time. A new best
	 * stores the splits and the time.
	 */
	private void drawTimeResults(Graphics graphics) {
		startTextBox(graphics, 204, 184);
		addLine(GameMIDlet.getMenuString(48), 16777215, false);
		addLine(formatTime(finishTime - 4000), 16777215, false);
		addLine(GameMIDlet.getMenuString(49), 16777215, false);
		if(newRecord) {
			addLine("- " + formatTime(bestTime - (finishTime - 4000)), 6618930, false);
			storeBestSplits(finishTime - 4000);
			return;
		}
		addLine("+ " + formatTime(finishTime - 4000 - bestTime), 16711680, false);
	}

	/**
	 * Flag results: the count and the gap to the best. A new best replaces the stored count, and a
	 * first run sets it.
	 */
	private void drawFlagResults(Graphics graphics) {
		startTextBox(graphics, 204, 184);
		addLine(GameMIDlet.getMenuString(50), 16777215, false);
		addLine("" + flagsCollected, 16777215, false);
		addLine(GameMIDlet.getMenuString(49), 16777215, false);
		if(newRecord) {
			addLine("+ " + (flagsCollected - bestFlagCount) + " " + GameMIDlet.getMenuString(36), 6618930,
					false);
			bestFlagCount = flagsCollected;
		} else {
			addLine("- " + (bestFlagCount - flagsCollected) + " " + GameMIDlet.getMenuString(36), 16711680,
					false);
		}
		if(bestFlagCount == 0) {
			bestFlagCount = flagsCollected;
		}
	}
}
