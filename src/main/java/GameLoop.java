/*
 * Runs the game on its own thread as a state machine. On every tick of roughly 15 ms it turns the
 * canvas's latest key into menu, play, help or level-select actions, then runs the work of the
 * current screen and repaints. The integer state picks the screen, and state 8 acts as a one-tick
 * relay back to whatever returnState holds. GameLoop and GameScreen share fields in both
 * directions: input handling reads canvas.lastKey and keyHeld, and clears keyHeld to make an
 * action fire only once. Level is called for moves, snapshots and loading, and TutorialData
 * supplies hint text keyed by level and position.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class GameLoop implements Runnable {
    private Gridlock midlet;
    /**
     * The canvas doubles as shared state: keyHeld, tileSprites, tileFlags, selectedLevel and the
     * level-list window are read and written here directly.
     */
    private GameScreen canvas;
    /**
     * State codes as handled below: 0 start delay, 1 intro via advanceIntro, 2 scene via
     * advanceEnding, 3 play, 4 level-complete delay, 5 level just loaded, 6 exit screen painted
     * once, 7 advanceMenu, 8 relay to returnState, 9 help pages, 10 level list. animState records
     * which Freddie animation was last started (13 move, 14 action, 15 completion).
     */
    public int state, animState;
    /**
     * In the shown code primaryMode and altMode are always set as opposites, so exactly one of
     * them is true. ready stays false until the first select; until then run() does nothing but
     * handle input.
     */
    public boolean paused, transitioning, messageShown, altMode, primaryMode, ready;
    public Level level;
    /**
     * delayTicks counts down the 20 ticks of state 4, counter is the current help page, levelCap
     * is the highest level the list offers, and cooldown is spent before the exit animation may
     * advance.
     */
    public int delayTicks, counter, levelCap, cooldown;
    /**
     * menuSize is the last valid menu index, not the item count, so menuIndex runs from 0 to
     * menuSize inclusive.
     */
    public int returnState, menuSize = 4, menuIndex;
    /**
     * Volatile so that the loop thread sees a stop() made from another thread.
     */
    public volatile boolean stopRequested = false;
    /**
     * animCounter paces the exit animation in updateTimer; startDelay is the number of ticks spent
     * in state 0.
     */
    public int animCounter, startDelay = 73;
    public boolean tutorialEnabled;
    public int tutorialIndex;
    /**
     * Counts down one per successful move and rearms from a tutorial reward; it may go negative.
     */
    public int tutorialCountdown;
    public TutorialData tutorial;
    public boolean hintShown;
    /**
     * Ticks left before the idle animation plays; rearmed to 1500 on each accepted key in play.
     */
    public int idleTicks;
    /**
     * The tutorial file path comes from canvas.assetDir, so that field must be set before this
     * runs. The loop starts in state 0 with primary mode on.
     */
    public GameLoop(Gridlock midlet, GameScreen canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        level = new Level(this, canvas);
        tutorial = new TutorialData(canvas.assetDir);
        canvas.gameState = this;
        this.state = 0;
        this.altMode = false;
        this.primaryMode = true;
        this.idleTicks = 1500;
        this.delayTicks = 20;
    }

    /**
     * Starts run() on a new thread, which keeps looping until stop() raises stopRequested.
     */
    public void start2() {
        new Thread(this).start();
    }

    /**
     * Only raises the flag: the loop finishes its current pass, so one more round of input
     * handling and painting can still happen.
     */
    public void stop() {
        this.stopRequested = true;
    }

    public void quit() {
        this.stop();
    }

    public void processInput() {
        // Translate the last key code into one-shot action flags.
        boolean select = false;
        boolean up = false;
        boolean left = false;
        boolean down = false;
        boolean right = false;
        boolean num4 = false;
        boolean num5 = false;
        boolean num6 = false;
        boolean num7 = false;
        boolean num9 = false;
        boolean menuKey = false;
        boolean back = false;
        // Codes 1, 2, 5, 6 and 8 equal the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE, and
        // 52 to 57 equal Canvas.KEY_NUM4 to KEY_NUM9. Any other code leaves every flag false.
        switch (this.canvas.lastKey) {
            case 1:
                up = true;
                break;
            case 2:
                left = true;
                break;
            case 5:
                right = true;
                break;
            case 6:
                down = true;
                break;
            case 8:
                select = true;
                break;
            case 32:
                select = true;
                break;
            case 52:
                num4 = true;
                break;
            case 53:
                num5 = true;
                break;
            case 54:
                num6 = true;
                break;
            case 55:
                num7 = true;
                break;
            case 57:
                num9 = true;
                break;
            case 1111:
                menuKey = true;
                break;
            case 9999:
                back = true;
        }

        // keyHeld gates all handling, and zero means nothing to do this tick. Branches that set it
        // to 0 fire once per press. Branches that leave it set run the same action again on the
        // next pass, as long as it is still nonzero.
        int held = this.canvas.keyHeld;
        if (held != 0) {
            // Any held key stops the melody, even in states that otherwise ignore input.
            SoundPlayer.stopMelody();
            // States 0 (once ready), 2, 4, 5, 6 and 8 take no input. A key held there stays set
            // until a later state handles it.
            if ((this.state != 0 || !this.ready) && this.state != 2 && this.state != 5 && this.state != 6 && this.state != 4 && this.state != 8) {
                // Before the game is ready only select counts: it sets ready and goes through
                // relay state 8 back to the current state.
                if (!this.ready) {
                    if (select) {
                        this.ready = true;
                        this.returnState = this.state;
                        this.state = 8;
                    }

                } else {
                    int pageCount;
                    if (this.paused) {
                        // The menu is rebuilt from the canvas on every key. Up from 0 wraps to
                        // menuSize, and down past menuSize wraps to 0.
                        this.menuSize = this.canvas.buildMenu();
                        if (up) {
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = this.menuSize;
                            }
                        } else if (down) {
                            ++this.menuIndex;
                            if (this.menuIndex > this.menuSize) {
                                this.menuIndex = 0;
                            }
                        } else if (!select && !menuKey) {
                            if (back) {
                                this.paused = false;
                            }
                        } else if (this.state == 3) {
                            if (this.menuIndex == 0) {
                                this.startNewGame();
                            } else if (this.menuIndex == 1) {
                                // Restart reloads the current level.scale and goes through state
                                // 5, which relays back to play.
                                this.level.loadLevel(this.level.scale);
                                this.state = 5;
                                this.canvas.keyHeld = 0;
                                this.paused = false;
                            } else if (this.menuIndex == 2) {
                                this.openLevelSelect();
                            } else if (this.menuIndex == 3) {
                                this.openHelp();
                            } else if (this.menuIndex == 4) {
                                this.canvas.soundOn = !this.canvas.soundOn;
                            } else if (this.menuIndex == 5) {
                                // Saves, tears the MIDlet down and returns at once, skipping the
                                // keyHeld reset below.
                                this.midlet.saveGame();
                                this.midlet.destroyApp(true);
                                ((MIDlet) this.midlet).notifyDestroyed();
                                return;
                            } else if (this.menuIndex == 6) {
                                this.paused = false;
                            }
                        } else if (this.midlet.hasSave(this.midlet.saveName)) {
                            if (this.menuIndex == 0) {
                                this.startNewGame();
                            } else if (this.menuIndex == 1) {
                                this.openLevelSelect();
                            } else if (this.menuIndex == 2) {
                                this.openHelp();
                            } else if (this.menuIndex == 3) {
                                this.canvas.soundOn = !this.canvas.soundOn;
                            } else if (this.menuIndex == 4) {
                                this.midlet.saveGame();
                                this.midlet.destroyApp(true);
                                ((MIDlet) this.midlet).notifyDestroyed();
                                return;
                            } else if (this.menuIndex == 5) {
                                this.paused = false;
                            }
                        } else if (this.menuIndex == 0) {
                            this.startNewGame();
                        } else if (this.menuIndex == 1) {
                            this.openHelp();
                        } else if (this.menuIndex == 2) {
                            this.canvas.soundOn = !this.canvas.soundOn;
                        } else if (this.menuIndex == 3) {
                            this.midlet.saveGame();
                            this.midlet.destroyApp(true);
                            ((MIDlet) this.midlet).notifyDestroyed();
                            return;
                        } else if (this.menuIndex == 4) {
                            this.paused = false;
                        }

                        // Every key in the menu, navigation included, fires once per press.
                        this.canvas.keyHeld = 0;
                    } else if (menuKey && !this.paused && this.state != 9 && this.state != 10) {
                        this.paused = true;
                        this.menuIndex = 0;
                        this.canvas.keyHeld = 0;
                    } else if (this.state == 1) {
                        // In state 1, select or the menu key opens the menu, and every key is
                        // consumed.
                        if (select || menuKey) {
                            this.paused = true;
                            this.menuIndex = 0;
                        }

                        this.canvas.keyHeld = 0;
                    } else {
                        Cell target;
                        // In play, input waits with keyHeld kept while a transition is on or the
                        // selected tile is still moving, so a held direction resumes once it
                        // stops.
                        if (this.state == 3) {
                            if (this.transitioning) {
                                return;
                            }

                            if (this.canvas.tileSprites[this.level.selectedIndex].moving) {
                                return;
                            }

                            // Any key that gets past the waits above restarts the idle countdown.
                            this.resetIdle();

                            if (up) {
                                // Direction codes passed to Level are 1 up, 2 down, 3 left and 4
                                // right, the same as in animateMove. While a message is shown, up
                                // and down page the text panel instead, and left and right do
                                // nothing.
                                if (!this.messageShown) {
                                    if (this.primaryMode) {
                                        // A successful move is snapshotted before the pieces
                                        // refresh; the cake check and the tutorial check then see
                                        // the new position.
                                        if (this.level.tryMove(1, this.level.selectedIndex)) {
                                            this.level.saveSnapshot();
                                            this.level.refreshPieces(1);
                                            this.checkAllCollected();
                                            this.showTutorialHint();
                                        }

                                        // keyHeld is cleared only when hasAdjacentPiece returns
                                        // true; otherwise a held direction tries the move again on
                                        // each tick.
                                        this.level.clearChanged();
                                        if (this.level.hasAdjacentPiece(1)) {
                                            this.canvas.keyHeld = 0;
                                        }
                                    } else if (this.altMode) {
                                        // In alternate mode a direction only changes which piece
                                        // is selected, once per press.
                                        this.level.selectNextPiece(1);
                                        this.canvas.keyHeld = 0;
                                    }
                                } else if (this.canvas.textPanel.hasPrevPage()) {
                                    this.canvas.textPanel.prevPage();
                                    this.canvas.keyHeld = 0;
                                }
                            } else if (down) {
                                if (!this.messageShown) {
                                    if (this.primaryMode) {
                                        if (this.level.tryMove(2, this.level.selectedIndex)) {
                                            this.level.saveSnapshot();
                                            this.level.refreshPieces(2);
                                            this.checkAllCollected();
                                            this.showTutorialHint();
                                        }

                                        this.level.clearChanged();
                                        if (this.level.hasAdjacentPiece(2)) {
                                            this.canvas.keyHeld = 0;
                                        }
                                    } else if (this.altMode) {
                                        this.level.selectNextPiece(2);
                                        this.canvas.keyHeld = 0;
                                    }
                                } else {
                                    if (this.canvas.textPanel.hasNextPage()) {
                                        this.canvas.textPanel.nextPage();
                                        this.canvas.keyHeld = 0;
                                    }

                                }
                            } else if (left) {
                                if (!this.messageShown) {
                                    if (this.primaryMode) {
                                        if (this.level.tryMove(3, this.level.selectedIndex)) {
                                            this.level.saveSnapshot();
                                            this.level.refreshPieces(3);
                                            this.checkAllCollected();
                                            this.showTutorialHint();
                                        }

                                        this.level.clearChanged();
                                        if (this.level.hasAdjacentPiece(3)) {
                                            this.canvas.keyHeld = 0;
                                        }
                                    } else if (this.altMode) {
                                        this.level.selectNextPiece(3);
                                        this.canvas.keyHeld = 0;
                                    }
                                }
                            } else if (right) {
                                if (!this.messageShown) {
                                    if (this.primaryMode) {
                                        if (this.level.tryMove(4, this.level.selectedIndex)) {
                                            this.level.saveSnapshot();
                                            this.level.refreshPieces(4);
                                            this.checkAllCollected();
                                            this.showTutorialHint();
                                        }

                                        this.level.clearChanged();
                                        if (this.level.hasAdjacentPiece(4)) {
                                            this.canvas.keyHeld = 0;
                                        }
                                    } else if (this.altMode) {
                                        this.level.selectNextPiece(4);
                                        this.canvas.keyHeld = 0;
                                    }
                                }
                            } else if (select || back) {
                                // With no message shown, select swaps between the two modes, but
                                // only on levels where multiplePieces is set. Returning to primary
                                // mode recomputes canvas.tileFlags from the level.
                                if (!this.messageShown && select) {
                                    if (this.primaryMode && this.level.multiplePieces) {
                                        this.altMode = true;
                                        this.primaryMode = false;
                                        this.canvas.keyHeld = 0;
                                    } else if (this.altMode && this.level.multiplePieces) {
                                        this.primaryMode = true;
                                        this.altMode = false;
                                        this.canvas.tileFlags = this.level.computeNeighbors();
                                        this.canvas.keyHeld = 0;
                                    }
                                } else if (this.canvas.textPanel.hasNextPage()) {
                                    this.canvas.textPanel.nextPage();
                                } else {
                                    this.messageShown = false;
                                    this.returnState = 3;
                                    this.state = 8;
                                    ((Canvas) this.canvas).repaint();
                                    ((Canvas) this.canvas).serviceRepaints();
                                }

                                this.canvas.keyHeld = 0;
                                // hintShown is cleared on every select or back in play.
                                this.hintShown = false;
                            } else if (num4) {
                                // Keys 4, 5 and 6 call adjustScale(false), nothing, or
                                // adjustScale(true), then reload at level.scale through state 5.
                                this.level.adjustScale(false);
                                this.level.loadLevel(this.level.scale);
                                this.state = 5;
                                this.canvas.keyHeld = 0;
                            } else if (num5) {
                                this.level.loadLevel(this.level.scale);
                                this.state = 5;
                                this.canvas.keyHeld = 0;
                            } else if (num6) {
                                this.level.adjustScale(true);
                                this.level.loadLevel(this.level.scale);
                                this.state = 5;
                                this.canvas.keyHeld = 0;
                            } else if (num7) {
                                this.level.commitPieces();
                                this.canvas.keyHeld = 0;
                            } else if (num9) {
                                // Key 9 moves the selection to the Freddie piece and refreshes
                                // tileFlags, but only while that piece's needsKeys is set.
                                target = this.level.findFreddiePiece();
                                if (target.needsKeys) {
                                    this.level.selectedIndex = this.level.freddieIndex;
                                    this.canvas.tileFlags = this.level.computeNeighbors();
                                }

                                this.canvas.keyHeld = 0;
                            }

                        } else if (this.state == 10) {
                            // selectedLevel stays within 1 to levelCap, and the window shows six
                            // entries, levelFirst to levelFirst+5; moving past either edge slides
                            // the window. Example: levelCap 9 opens showing 4 to 9 with 9
                            // selected, and moving up to 3 makes the window 3 to 8.
                            if (up) {
                                if (this.canvas.selectedLevel > 1) {
                                    --this.canvas.selectedLevel;
                                    if (this.canvas.selectedLevel < this.canvas.levelFirst) {
                                        this.canvas.levelFirst = this.canvas.selectedLevel;
                                        this.canvas.levelLast = this.canvas.selectedLevel + 5;
                                    }
                                }
                            } else if (down) {
                                if (this.canvas.selectedLevel < this.levelCap) {
                                    ++this.canvas.selectedLevel;
                                    if (this.canvas.selectedLevel > this.canvas.levelFirst + 5) {
                                        this.canvas.levelFirst = this.canvas.selectedLevel - 5;
                                        this.canvas.levelLast = this.canvas.selectedLevel;
                                    }
                                }
                            } else if (!select && !menuKey) {
                                // Back returns to the state that opened the list, with the pause
                                // menu shown.
                                if (back) {
                                    this.state = this.returnState;
                                    this.paused = true;
                                }
                            } else {
                                // Select or the menu key sets level.scale to the chosen entry,
                                // loads it and enters play through relay state 8.
                                this.canvas.releaseTitle();
                                this.level.scale = this.canvas.selectedLevel;
                                this.level.loadLevel(this.canvas.selectedLevel);
                                this.returnState = 3;
                                this.state = 8;
                            }

                            this.canvas.keyHeld = 0;
                            ((Canvas) this.canvas).repaint();
                            ((Canvas) this.canvas).serviceRepaints();
                        } else if (this.state == 9) {
                            // The visible pages are 1 to 7. Going forward from 7 reaches pageCount
                            // 8, which frees the instruction image and returns to the opener with
                            // the menu shown. Going back from 1 reaches 0 and returns the same
                            // way. Back leaves from any page.
                            if (right || down) {
                                pageCount = 8;
                                ++this.counter;
                                if (this.counter < pageCount) {
                                    this.canvas.loadInstruction(this.counter);
                                } else {
                                    this.canvas.instructImage = null;
                                    System.gc();
                                    this.state = this.returnState;
                                    ((Canvas) this.canvas).repaint();
                                    ((Canvas) this.canvas).serviceRepaints();
                                    this.paused = true;
                                }

                                ((Canvas) this.canvas).repaint();
                                ((Canvas) this.canvas).serviceRepaints();
                            } else if (left || up) {
                                --this.counter;
                                if (this.counter > 0) {
                                    this.canvas.loadInstruction(this.counter);
                                } else {
                                    this.state = this.returnState;
                                    ((Canvas) this.canvas).repaint();
                                    ((Canvas) this.canvas).serviceRepaints();
                                    this.paused = true;
                                }

                                ((Canvas) this.canvas).repaint();
                                ((Canvas) this.canvas).serviceRepaints();
                            } else if (back) {
                                this.state = this.returnState;
                                ((Canvas) this.canvas).repaint();
                                ((Canvas) this.canvas).serviceRepaints();
                                this.paused = true;
                            }

                            this.canvas.keyHeld = 0;
                        } else if (this.state == 4 && select) {
                            this.level.adjustScale(true);
                            this.level.loadLevel(this.level.scale);
                            this.state = 5;
                            this.canvas.keyHeld = 0;
                        }
                    }
                }
            }
        }
    }

    public void tickIdle() {
        // Skipped while animState is 21. When the count reaches zero it plays Freddie frames 1 to
        // 4 and rearms to 1500. At the 15 ms sleep that is at least about 22.5 s without an
        // accepted key.
        if (this.animState != 21) {
            --this.idleTicks;
            if (this.idleTicks == 0) {
                this.idleTicks = 1500;
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(1, 4);
            }

        }
    }

    public void tickAnimation() {
        // Once the Freddie sprite stops after a move (13) or action (14) animation, its frame
        // range is set to 0 to 0. animState is left unchanged, so this repeats on each tick until
        // something else changes it.
        if (this.animState != 21) {
            if (this.animState == 13) {
                if (!this.canvas.tileSprites[this.level.freddieIndex].moving) {
                    this.canvas.tileSprites[this.level.freddieIndex].setFrames(0, 0);
                }
            } else if (this.animState == 14 && !this.canvas.tileSprites[this.level.freddieIndex].moving) {
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(0, 0);
            }

        }
    }

    public void animateMove(int dir) {
        // Each direction gets a two-frame range. animState 13 lets tickAnimation put the sprite
        // back to frame 0 once it stops. Nothing happens while animState is 21.
        if (this.animState != 21) {
            if (dir == 1) {
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(7, 8);
            } else if (dir == 2) {
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(9, 10);
            } else if (dir == 3) {
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(11, 12);
            } else if (dir == 4) {
                this.canvas.tileSprites[this.level.freddieIndex].setFrames(13, 14);
            }

            this.animState = 13;
        }
    }

    public void animateAction(int dir) {
        // Unlike animateMove, this also runs when animState is 21. It clears keyHeld so that a
        // held key does not repeat the action.
        if (dir == 1) {
            this.canvas.tileSprites[this.level.freddieIndex].setFrames(15, 18);
        } else if (dir == 2) {
            this.canvas.tileSprites[this.level.freddieIndex].setFrames(19, 20);
        } else if (dir == 3) {
            this.canvas.tileSprites[this.level.freddieIndex].setFrames(21, 24);
        } else if (dir == 4) {
            this.canvas.tileSprites[this.level.freddieIndex].setFrames(25, 28);
        }

        this.animState = 14;
        this.canvas.keyHeld = 0;
    }

    public void checkLevelComplete() {
        // The level counts as finished when piece 0 needs neither keys nor cakes and has the same
        // offsets as the Freddie piece, with Freddie at rest and no message or transition active.
        // Sound 1 plays only while level.scale is below 58, and then state 4 starts its delay.
        if (!this.messageShown && !this.transitioning && !this.level.findPieceById(0).needsKeys && !this.level.findPieceById(0).needsCakes && this.level.findPieceById(0).offsetX == this.level.findPieceById(this.level.freddieIndex).offsetX && this.level.findPieceById(0).offsetY == this.level.findPieceById(this.level.freddieIndex).offsetY && !this.canvas.tileSprites[this.level.freddieIndex].moving) {
            if (this.level.scale < 58) {
                this.canvas.playSound(1);
            }

            // animState 15 also stops the idle, animation and timer ticks in run() for as long as
            // it stays 15.
            this.playIdleAnimation();
            this.transitioning = true;
            this.state = 4;
        }
    }

    public void playIdleAnimation() {
        // The guard makes the frames get set only once, rather than restarting the animation on
        // every call.
        if (this.animState != 15) {
            this.canvas.tileSprites[this.level.freddieIndex].setFrames(5, 6);
            this.animState = 15;
        }
    }

    public void resetIdle() {
        this.idleTicks = 1500;
    }

    public void updateTimer() {
        // Advances the exit sprite one frame every third call and stops at frame 5. A
        // positive cooldown is spent first, one unit per call. From frame 0 with cooldown 0, frame
        // 5 is reached after 15 calls.
        if (!this.level.cakesRemaining && !this.level.findExitPiece().needsKeys) {
            int frame = ((MovingSprite) this.canvas.tileSprites[this.level.exitIndex]).getFrame();
            int threshold = 16;
            if (threshold > 8 && frame < 5) {
                if (this.cooldown > 0) {
                    --this.cooldown;
                } else {
                    ++this.animCounter;
                    if (this.animCounter == 3) {
                        this.animCounter = 0;
                        ++frame;
                        this.canvas.tileSprites[this.level.exitIndex].setFrame(frame);
                    }
                }

            }
        }
    }

    public void checkAllCollected() {
        // Standing on the exit while its needsKeys is clear but cakes remain shows the warning
        // once. messageShown then blocks moves until select dismisses it.
        Cell current = this.level.findExitPiece();
        if (!current.needsKeys && this.level.cakesRemaining) {
            Cell target = this.level.findFreddiePiece();
            if (target.offsetX == current.offsetX && target.offsetY == current.offsetY && !this.messageShown) {
                this.messageShown = true;
                this.canvas.drawHint("You need to pick up all the cakes to leave!!");
            }

        }
    }

    public void showTutorialHint() {
        // Called after each successful move. The countdown drops by one per move. An entry
        // matching level.scale and Freddie's offsets shows its text and sets the countdown to that
        // entry's reward. With no match, a countdown of exactly 0 shows the last text again and
        // rearms from foundReward. Example: reward 10 means the text returns after ten more moves
        // with no new match. Before the first match the countdown starts at 0 and goes negative,
        // so nothing repeats.
        if (this.tutorialEnabled) {
            Cell target = this.level.findFreddiePiece();
            this.tutorialIndex = this.tutorial.find(this.level.scale, target.offsetX, target.offsetY);
            --this.tutorialCountdown;
            String text;
            if (this.tutorialIndex > -1) {
                this.messageShown = true;
                // getText also blanks that entry's position, so find stops matching it at that
                // spot.
                text = this.tutorial.getText(this.tutorialIndex);
                this.canvas.drawHint(text);
                this.tutorialCountdown = this.tutorial.getReward(this.tutorialIndex);
            } else if (this.tutorialCountdown == 0 && !this.hintShown) {
                this.messageShown = true;
                text = this.tutorial.lastText;
                this.canvas.drawHint(text);
                this.tutorialCountdown = this.tutorial.foundReward;
            }

        }
    }

    public void run() {
        // Each pass sleeps 15 ms, keeps the backlight on through the Nokia DeviceControl call,
        // handles input, and then runs the current state's work. Exceptions from the sleep or the
        // light call are ignored.
        while (!this.stopRequested) {
            try {
                Thread.sleep(15L);
                DeviceControl.setLights(0, 100);
            } catch (Exception e) {
            }

            this.processInput();
            // Until the first select marks the game ready, nothing is painted or advanced.
            if (!this.ready) {
                System.out.println("run:nospace");
            } else if (this.paused) {
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 0) {
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
                // 73 ticks is at least about 1.1 s. After that an openable save is loaded, and its
                // level.step becomes levelCap before the intro starts.
                --this.startDelay;
                if (this.startDelay == 0) {
                    if (this.midlet.canOpenStore(this.midlet.saveName)) {
                        this.midlet.loadGame();
                        this.levelCap = this.level.step;
                    }

                    this.canvas.advanceIntro();
                    this.state = 1;
                }
            } else if (this.state == 1) {
                this.canvas.advanceIntro();
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 2) {
                this.canvas.advanceEnding();
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 5) {
                // Each level load lands here. returnState is forced to 3, and the relay in state 8
                // restores play on the next pass. Because input is ignored in states 5 and 8, keys
                // pressed meanwhile wait.
                this.returnState = 3;
                this.state = 8;
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 3) {
                // Idle, animation reset and exit timer all stop once the completion animation (15)
                // starts. The exit timer also pauses while a message is shown.
                if (this.animState != 15) {
                    this.tickIdle();
                    this.tickAnimation();
                    if (!this.messageShown) {
                        this.updateTimer();
                    }
                }

                if (this.altMode) {
                    // In alternate mode scrollTileRow cycles through 0 to 3, one step per tick.
                    ++this.canvas.scrollTileRow;
                    if (this.canvas.scrollTileRow >= 4) {
                        this.canvas.scrollTileRow = 0;
                    }
                }

                this.checkLevelComplete();
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 4) {
                // After 20 ticks this calls adjustScale(true). If isScaleOverMax is false, the
                // next level loads and is saved when level.scale has passed level.step. Otherwise
                // the exit screen loads and state 6 takes over. delayTicks is rearmed to 20 only
                // on the load path.
                --this.delayTicks;
                if (this.delayTicks == 0) {
                    this.level.adjustScale(true);
                    if (!this.level.isScaleOverMax()) {
                        this.level.loadLevel(this.level.scale);
                        this.state = 5;
                        if (this.level.scale > this.level.step) {
                            this.midlet.saveGame();
                        }

                        this.delayTicks = 20;
                    } else {
                        this.state = 6;
                        this.canvas.loadExitScreen();
                    }

                    this.canvas.keyHeld = 0;
                }

                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 6) {
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
                // The exit screen is painted once here; from then on state 7 advances the menu on
                // each tick.
                this.state = 7;
            } else if (this.state == 7) {
                this.canvas.advanceMenu();
                ((Canvas) this.canvas).repaint();
                ((Canvas) this.canvas).serviceRepaints();
            } else if (this.state == 8) {
                // The relay: whichever state set returnState resumes on this pass without handling
                // input.
                this.state = this.returnState;
            }
        }

    }

    public void startNewGame() {
        // Resets to level 1, drops the end-screen sprites and starts the scene in state 2. The
        // title is released only when coming from states other than 7 and 3.
        this.level.scale = 1;
        this.canvas.allMadeItSprite = null;
        this.canvas.exitSprite = null;
        this.canvas.exitFreddieSprite = null;
        if (this.state == 7 || this.state == 3) {
            this.canvas.endStep = 0;
            this.canvas.loadScene();
            this.state = 2;
        } else {
            this.canvas.endStep = 0;
            this.canvas.releaseTitle();
            this.canvas.loadScene();
            this.state = 2;
        }

        this.paused = false;
    }

    public void openLevelSelect() {
        this.canvas.allMadeItSprite = null;
        this.canvas.exitSprite = null;
        this.canvas.exitFreddieSprite = null;
        // levelCap is refreshed from the save every time the list opens.
        if (this.midlet.canOpenStore(this.midlet.saveName)) {
            this.midlet.loadGame();
            this.levelCap = this.level.step;
        }
        // With no save yet the list holds level 1 alone.
        if (this.levelCap < 1) {
            this.levelCap = 1;
        }

        // Example: levelCap 3 shows 1 to 3, and levelCap 8 shows 3 to 8. The selection starts on
        // levelCap.
        if (this.levelCap > 5) {
            this.canvas.levelFirst = this.levelCap - 5;
            this.canvas.levelLast = this.levelCap;
        } else {
            this.canvas.levelFirst = 1;
            this.canvas.levelLast = this.levelCap;
        }

        this.canvas.selectedLevel = this.levelCap;
        // The caller's state is remembered so that back can restore it with the menu shown.
        this.returnState = this.state;
        this.state = 10;
        this.paused = false;
        ((Canvas) this.canvas).repaint();
        ((Canvas) this.canvas).serviceRepaints();
    }

    public void openHelp() {
        this.returnState = this.state;
        this.state = 9;
        // Help always opens on page 1; state 9 handles paging and leaving.
        this.counter = 1;
        this.canvas.loadInstruction(this.counter);
        this.paused = false;
        ((Canvas) this.canvas).repaint();
        ((Canvas) this.canvas).serviceRepaints();
    }
}
