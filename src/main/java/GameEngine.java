/*
 * Runs the game on its own thread. Each pass of run reads the key the canvas recorded and acts on
 * it according to started, menuActive and screenState. It then advances the current screen by one
 * step (intro loading, title animation, play, level transition or ending) and repaints.
 * handleInput and run share state through public fields on this engine and on the canvas: a
 * screenState or board change made while handling a key takes effect on the next pass. initGame
 * must run before the play screens use board or tutorial, and run calls it on the first intro
 * pass. animState, set by beginMove, endMove and startCountdown, decides whether the timer and
 * animation ticks change Freddie's frame.
 */
import javax.microedition.lcdui.Canvas;

public class GameEngine implements Runnable {
  private Gridlock midlet;

  private GameCanvas canvas;

  public PuzzleLevel board;

  public TutorialData tutorial;

  public Thread thread;

  /**
   * run reads this on the game thread, while the MIDlet lifecycle calls set it from other threads.
   * volatile makes the write visible so the loop ends.
   */
  public volatile boolean stopRequested = false;

  /**
   * True while the player is choosing which shape to control. Direction keys then call
   * selectNextShape instead of moving a shape, and run cycles canvas.extraOffset through 0 to 3.
   * Because the field is static, initGame resets it.
   */
  public static boolean pendingSelection;

  /**
   * Cleared while a selection is pending. Together with pendingSelection it decides whether a
   * direction key moves the active shape or picks another one.
   */
  public boolean canMove;

  public boolean levelComplete;

  public boolean menuActive;

  public boolean messageShown;

  public boolean wantsHint;

  /**
   * Gridlock's constructor sets this to whether the save store could be created, and fire sets it
   * otherwise. Until it is true, run only polls input.
   */
  public boolean started;

  /**
   * Cleared on every fire press during play. showLevelMessage shows the default text only while
   * this is false.
   */
  public boolean exitPending;

  public boolean soundEnabled = true;

  public int animState;

  public int timer;

  /**
   * Values in use: 0 intro, 1 title, 2 new game, 3 play, 4 level complete, 5 re-entering play, 6
   * and 7 ending, 9 help, 10 level select.
   */
  public int screenState;

  /**
   * Counts passes of run on screen 4 before the next level loads. Starting at 2, the second pass
   * advances, and the count is then reset to 2.
   */
  public int transitionTimer;

  public int menuIndex;

  public int pendingCount;

  public int messageIndex;

  public int messageCount;

  /**
   * The screen that help, level select and the level transition return to.
   */
  public int previousScreen;

  public int subState;

  /**
   * Highest level offered in level select, copied from board.savedProgress whenever a save is
   * read.
   */
  public int savedLevel;

  /**
   * Replaced by canvas.selectMenu() on each menu key press. menuIndex wraps over 0..menuSize
   * inclusive.
   */
  public int menuSize = 4;

  /**
   * run decrements this on screen 0. The first pass reaches 1, which loads the game and graphics.
   * The second pass reaches 0 and switches to the title.
   */
  public int introTicks = 2;

  /**
   * StringTable.text returns its argument as given, so this holds the literal text.
   * checkCakeMessage shows it.
   */
  public static final String CAKES_MESSAGE = StringTable.text("You need to pick up all the cakes to leave!!");

  public static final String MEMORY_MESSAGE = StringTable.text("Not enough application memory to save game progress. Remove applications to enable save feature.");

  /**
   * Links itself into the canvas and loads the melodies before the thread starts, so playSound can
   * work later. screenState 0 sends run down the intro path.
   */
  public GameEngine(Gridlock midlet, GameCanvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
    this.canvas.game = this;
    SoundPlayer.loadMelodies();
    this.screenState = 0;
  }

  /**
   * Builds the board, reads any save into savedLevel, loads the tutorial text for the canvas
   * language and resets the play flags. Between steps it adds 10 to the canvas load bar and forces
   * a repaint, so the bar moves while this work blocks the game thread.
   */
  public void initGame() {
    this.board = new PuzzleLevel(this, this.canvas);
    this.canvas.addLoadProgress(10);
    ((Canvas)this.canvas).repaint();
    ((Canvas)this.canvas).serviceRepaints();
    // The save is read only when the store opens. Otherwise savedLevel stays 0, which
    // openLevelSelect later raises to 1.
    if (this.midlet.canOpenStore(this.midlet.saveName)) {
      this.midlet.loadGame();
      this.savedLevel = this.board.savedProgress;
    } 
    this.canvas.addLoadProgress(10);
    ((Canvas)this.canvas).repaint();
    ((Canvas)this.canvas).serviceRepaints();
    this.tutorial = new TutorialData(this.canvas.langDir);
    pendingSelection = false;
    this.canMove = true;
    // Number of tickTimer calls before Freddie's sprite is reset to frame 0.
    this.timer = 1500;
    this.transitionTimer = 2;
    this.canvas.addLoadProgress(10);
    ((Canvas)this.canvas).repaint();
    ((Canvas)this.canvas).serviceRepaints();
  }

  public void startThread() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  public void requestStop() {
    this.stopRequested = true;
  }

  public void stopGame() {
    requestStop();
  }

  /**
   * Turns canvas.lastKey into at most one of seven action flags, then dispatches on started,
   * menuActive and screenState. Most branches clear canvas.inputPending so the same press is not
   * handled twice. A branch that leaves it nonzero lets the guard below pass the key through again
   * on the next pass of run.
   */
  public void handleInput() {
    boolean fire = false;
    boolean up = false;
    boolean down = false;
    boolean left = false;
    boolean right = false;
    boolean softLeft = false;
    boolean softRight = false;
    // lastKey values 32 and 8 both mean fire. The listed values 52, 53, 54, 55 and 57 set no flag,
    // the same as any unlisted value.
    switch (this.canvas.lastKey) {
      case 32:
        fire = true;
        break;
      case 8:
        fire = true;
        break;
      case 1:
        up = true;
        break;
      case 6:
        down = true;
        break;
      case 2:
        left = true;
        break;
      case 5:
        right = true;
        break;
      case 1111:
        softLeft = true;
        break;
      case 9999:
        softRight = true;
        break;
      case 52:
        break;
      case 53:
        break;
      case 54:
        break;
      case 55:
        break;
      case 57:
        break;
    } 
    // Nothing is handled while no key is pending, or during intro (once started), new-game,
    // level-complete or ending-start screens.
    if (this.canvas.inputPending != 0 && (this.screenState != 0 || !this.started) && this.screenState != 2 && this.screenState != 6 && this.screenState != 4) {
      // Before the game starts, only fire is acted on. It sets started and leaves screenState as
      // it was, so run then begins the intro. inputPending is not cleared here.
      if (!this.started) {
        if (fire) {
          this.started = true;
          this.previousScreen = this.screenState;
          this.screenState = this.previousScreen;
        } 
        return;
      } 
      // menuSize is taken from canvas.selectMenu on each press, so the wrap fits whichever menu
      // the canvas shows. For example, with menuSize 4, up from 0 gives 4 and down from 4 gives 0.
      if (this.menuActive) {
        this.canvas.inputPending = 0;
        this.menuSize = this.canvas.selectMenu();
        if (up) {
          this.menuIndex--;
          if (this.menuIndex < 0)
            this.menuIndex = this.menuSize; 
        } else if (down) {
          this.menuIndex++;
          if (this.menuIndex > this.menuSize)
            this.menuIndex = 0; 
        } else if (!fire && !softLeft) {
          if (softRight) {
            this.menuActive = false; 
            this.canvas.redrawPending = true;
          } 
        } else if (this.screenState == 3) {
          if (this.menuIndex == 0) {
            this.canvas.inputPending = 0;
            startNewGame();
          } else if (this.menuIndex == 1) {
            this.canvas.inputPending = 0;
            // Restarts the level at board.progress from its start. Screen 5 makes run switch back
            // to play with a repaint.
            this.board.loadLevel(this.board.progress);
            this.screenState = 5;
            this.menuActive = false;
          } else if (this.menuIndex == 2) {
            this.canvas.inputPending = 0;
            this.previousScreen = this.screenState;
            openLevelSelect();
          } else if (this.menuIndex == 3) {
            this.canvas.inputPending = 0;
            openHelp();
          } else if (this.menuIndex == 4) {
            // The sound setting is stored alongside progress the next time saveGame runs.
            if (this.soundEnabled) {
              this.soundEnabled = false;
            } else if (!this.soundEnabled) {
              this.soundEnabled = true;
            } 
          } else if (this.menuIndex == 5) {
            // Quit writes progress and the sound setting first, then ends the MIDlet. The return
            // skips the menu repaint below.
            this.midlet.saveGame();
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
            return;
          } else if (this.menuIndex == 6) {
            this.canvas.inputPending = 0;
            if (this.screenState == 9)
              openHelp(); 
            this.menuActive = false;
            this.canvas.redrawPending = true;
          } 
        } else if (this.midlet.hasSave(this.midlet.saveName)) {
          if (this.menuIndex == 0) {
            this.canvas.inputPending = 0;
            startNewGame();
          } else if (this.menuIndex == 1) {
            this.canvas.inputPending = 0;
            openLevelSelect();
          } else if (this.menuIndex == 2) {
            this.canvas.inputPending = 0;
            openHelp();
          } else if (this.menuIndex == 3) {
            if (this.soundEnabled) {
              this.soundEnabled = false;
            } else if (!this.soundEnabled) {
              this.soundEnabled = true;
            } 
          } else if (this.menuIndex == 4) {
            this.midlet.saveGame();
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
            return;
          } else if (this.menuIndex == 5) {
            this.canvas.inputPending = 0;
            if (this.screenState == 9)
              openHelp(); 
            this.menuActive = false;
            this.canvas.redrawPending = true;
          } 
        } else if (this.menuIndex == 0) {
          this.canvas.inputPending = 0;
          startNewGame();
        } else if (this.menuIndex == 1) {
          this.canvas.inputPending = 0;
          openHelp();
        } else if (this.menuIndex == 2) {
          if (this.soundEnabled) {
            this.soundEnabled = false;
          } else if (!this.soundEnabled) {
            this.soundEnabled = true;
          } 
        } else if (this.menuIndex == 3) {
          this.midlet.saveGame();
          this.midlet.destroyApp(true);
          this.midlet.notifyDestroyed();
          return;
        } else if (this.menuIndex == 4) {
          this.canvas.inputPending = 0;
          if (this.screenState == 9)
            openHelp(); 
          this.menuActive = false;
          this.canvas.redrawPending = true;
        } 
        // After any menu key, including a move of the highlight, the title and menu are marked for
        // redraw.
        this.canvas.titleDrawPending = true;
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
      } else if (softLeft && !this.menuActive && this.screenState != 10 && !this.messageShown) {
        this.canvas.inputPending = 0;
        this.menuActive = true;
        this.menuIndex = 0;
        this.canvas.titleDrawPending = true;
        if (this.screenState == 1)
          this.canvas.freddieSprite.stopMoving(); 
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
      } else if (this.screenState == 1) {
        this.canvas.inputPending = 0;
        if (fire || softLeft) {
          this.menuActive = true;
          this.canvas.titleDrawPending = true;
          this.canvas.freddieSprite.stopMoving();
          this.menuIndex = 0;
          ((Canvas)this.canvas).repaint();
          ((Canvas)this.canvas).serviceRepaints();
        } 
      } else if (this.screenState == 3) {
        // Keys are ignored while the level is complete or the active shape's sprite is still
        // moving. inputPending stays set, so the key is acted on once the movement ends.
        if (!this.levelComplete && !this.canvas.sprites[PuzzleLevel.activeIndex].moving) {
          if (up) {
            if (!this.messageShown) {
              if (this.canMove) {
                this.canvas.inputPending = 0;
                // Directions are numbered 1 up, 2 down, 3 left, 4 right for moveShape,
                // animateSelected and selectNextShape. Only a successful move copies the shapes,
                // animates, and checks for the cakes message and the tutorial hint.
                if (this.board.moveShape(1, PuzzleLevel.activeIndex)) {
                  this.board.copyLevelShapes();
                  this.board.animateSelected(1);
                  checkCakeMessage();
                  showLevelMessage();
                } 
                // The selection is cleared whether or not the move succeeded.
                this.board.clearSelection();
                if (this.board.hasAdjacentShape(1))
                  this.canvas.inputPending = 0; 
              } else if (pendingSelection) {
                this.board.selectNextShape(1);
                this.canvas.inputPending = 0;
              } 
              this.canvas.redrawPending = true;
              ((Canvas)this.canvas).repaint();
              ((Canvas)this.canvas).serviceRepaints();
            } else {
              // With a message open, up pages back through the text box, and down (below) pages
              // forward. Left and right only drop the key.
              this.canvas.textBoxPending = true;
              if (this.canvas.textBox.hasPrevPage()) {
                this.canvas.textBox.prevPage();
                this.canvas.inputPending = 0;
              } 
            } 
            this.canvas.redrawPending = true;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } else if (down) {
            if (!this.messageShown) {
              if (this.canMove) {
                this.canvas.inputPending = 0;
                if (this.board.moveShape(2, PuzzleLevel.activeIndex)) {
                  this.board.copyLevelShapes();
                  this.board.animateSelected(2);
                  checkCakeMessage();
                  showLevelMessage();
                } 
                this.board.clearSelection();
                if (this.board.hasAdjacentShape(2))
                  this.canvas.inputPending = 0; 
              } else if (pendingSelection) {
                this.board.selectNextShape(2);
                this.canvas.inputPending = 0;
              } 
            } else {
              this.canvas.textBoxPending = true;
              if (this.canvas.textBox.hasNextPage()) {
                this.canvas.textBox.nextPage();
                this.canvas.inputPending = 0;
              } 
            } 
            this.canvas.redrawPending = true;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } else if (left) {
            if (!this.messageShown) {
              if (this.canMove) {
                this.canvas.inputPending = 0;
                if (this.board.moveShape(3, PuzzleLevel.activeIndex)) {
                  this.board.copyLevelShapes();
                  this.board.animateSelected(3);
                  checkCakeMessage();
                  showLevelMessage();
                } 
                this.board.clearSelection();
                if (this.board.hasAdjacentShape(3))
                  this.canvas.inputPending = 0; 
              } else if (pendingSelection) {
                this.board.selectNextShape(3);
                this.canvas.inputPending = 0;
              } 
            } else {
              this.canvas.inputPending = 0;
            } 
            this.canvas.redrawPending = true;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } else if (right) {
            if (!this.messageShown) {
              if (this.canMove) {
                this.canvas.inputPending = 0;
                if (this.board.moveShape(4, PuzzleLevel.activeIndex)) {
                  this.board.copyLevelShapes();
                  this.board.animateSelected(4);
                  checkCakeMessage();
                  showLevelMessage();
                } 
                this.board.clearSelection();
                if (this.board.hasAdjacentShape(4));
              } else if (pendingSelection) {
                this.board.selectNextShape(4);
                this.canvas.inputPending = 0;
              } 
            } else {
              this.canvas.inputPending = 0;
            } 
            this.canvas.redrawPending = true;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } else if (fire || softLeft) {
            if (!this.messageShown) {
              // On a board with an extra shape, fire toggles selection mode. The first press
              // enters it by clearing canMove. The second press leaves it and rebuilds
              // canvas.mapData from board.computeEdgeMap. Without an extra shape, fire does
              // nothing here and the key stays pending.
              if (this.canMove && this.board.hasExtraShape) {
                pendingSelection = true;
                this.canMove = false;
                this.canvas.redrawPending = true;
                this.canvas.inputPending = 0;
                ((Canvas)this.canvas).repaint();
                ((Canvas)this.canvas).serviceRepaints();
              } else if (pendingSelection && this.board.hasExtraShape) {
                this.canMove = true;
                pendingSelection = false;
                this.canvas.mapData = this.board.computeEdgeMap();
                this.canvas.redrawPending = true;
                this.canvas.inputPending = 0;
                ((Canvas)this.canvas).repaint();
                ((Canvas)this.canvas).serviceRepaints();
              } 
            } else if (this.canvas.textBox.hasNextPage()) {
              this.canvas.textBox.nextPage();
              this.canvas.inputPending = 0;
              this.canvas.textBoxPending = true;
              ((Canvas)this.canvas).repaint();
              ((Canvas)this.canvas).serviceRepaints();
            } else {
              this.messageShown = false;
              this.previousScreen = 3;
              this.screenState = this.previousScreen;
              this.canvas.redrawPending = true;
              this.canvas.inputPending = 0;
            } 
            this.exitPending = false;
          } 
        } else {
          return;
        } 
      } else if (this.screenState == 10) {
        // Level select. selectedLevel is the highlighted level, from 1 to savedLevel. The visible
        // window is levelFirst..levelFirst+5. For example, moving up from 7 to 6 when levelFirst is 7
        // gives levelFirst 6 and levelLast 11.
        this.canvas.inputPending = 0;
        if (up) {
          if (this.canvas.selectedLevel > 1) {
            this.canvas.selectedLevel--;
            if (this.canvas.selectedLevel < this.canvas.levelFirst) {
              this.canvas.levelFirst = this.canvas.selectedLevel;
              this.canvas.levelLast = this.canvas.selectedLevel + 5;
            } 
          } 
          ((Canvas)this.canvas).repaint();
          ((Canvas)this.canvas).serviceRepaints();
        } else if (down) {
          if (this.canvas.selectedLevel < this.savedLevel) {
            this.canvas.selectedLevel++;
            // Scrolls so the highlight is the last visible row. For example, selectedLevel 12 gives
            // levelFirst 7.
            if (this.canvas.selectedLevel > this.canvas.levelFirst + 5) {
              this.canvas.levelFirst = this.canvas.selectedLevel - 5;
              this.canvas.levelLast = this.canvas.selectedLevel;
            } 
          } 
          ((Canvas)this.canvas).repaint();
          ((Canvas)this.canvas).serviceRepaints();
        } else if (!fire && !softLeft) {
          if (softRight) {
            this.screenState = this.previousScreen;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
            this.menuActive = true;
          } 
        } else {
          this.canvas.inputPending = 0;
          this.canvas.unloadTitleGraphics();
          this.board.progress = this.canvas.selectedLevel;
          this.board.loadLevel(this.canvas.selectedLevel);
          this.previousScreen = 3;
          this.screenState = this.previousScreen;
          this.canvas.redrawPending = true;
          ((Canvas)this.canvas).repaint();
          ((Canvas)this.canvas).serviceRepaints();
        } 
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
      } else if (this.screenState == 9) {
        this.canvas.inputPending = 0;
        if (right || down || fire) {
          // Bit 0x2 of the navigation flags allows turnPage(2), and bit 0x1 allows turnPage(1). A
          // forward key pressed without 0x2 leaves help for the previous screen with the menu
          // open, as either soft key does.
          if ((this.canvas.helpMenu.getNavFlags() & 0x2) > 0) {
            this.canvas.helpMenu.turnPage(2);
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } else if ((this.canvas.helpMenu.getNavFlags() & 0x2) == 0) {
            this.screenState = this.previousScreen;
            this.menuActive = true;
            this.canvas.titleDrawPending = true;
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } 
        } else if (left || up) {
          if ((this.canvas.helpMenu.getNavFlags() & 0x1) > 0) {
            this.canvas.helpMenu.turnPage(1);
            ((Canvas)this.canvas).repaint();
            ((Canvas)this.canvas).serviceRepaints();
          } 
        } else if (softLeft || softRight) {
          this.screenState = this.previousScreen;
          this.menuActive = true;
          this.canvas.titleDrawPending = true;
          ((Canvas)this.canvas).repaint();
          ((Canvas)this.canvas).serviceRepaints();
        } 
      } 
    } 
  }

  /**
   * animState 21 freezes Freddie's sprite. Otherwise every 1500 calls it returns to frame 0.
   */
  public void tickTimer() {
    if (this.animState != 21) {
      this.timer--;
      if (this.timer == 0) {
        this.timer = 1500;
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(0, 0);
      } 
    } 
  }

  /**
   * After beginMove (13) or endMove (14), resets Freddie to frame 0 once his sprite stops moving.
   * State 21 and any other state leave the frame alone. run calls this on every play pass until
   * startCountdown sets 15.
   */
  public void tickAnimation() {
    if (this.animState != 21)
      if (this.animState == 13) {
        if (!this.canvas.sprites[PuzzleLevel.freddieIndex].moving)
          this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(0, 0); 
      } else if (this.animState == 14 && 
        !this.canvas.sprites[PuzzleLevel.freddieIndex].moving) {
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(0, 0);
      }  
  }

  /**
   * animState 13 lets tickAnimation reset the frame once the sprite stops moving.
   */
  public void beginMove(int direction) {
    if (this.animState != 21) {
      // Up and right show frame 2, while down and left show frame 3.
      if (direction == 1) {
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(2, 2);
      } else if (direction == 2) {
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(3, 3);
      } else if (direction == 3) {
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(3, 3);
      } else if (direction == 4) {
        this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(2, 2);
      } 
      this.animState = 13;
    } 
  }

  /**
   * Frames 4 to 7 follow directions 1 to 4. animState 14 plays the same role as 13 in tickAnimation.
   * Pending input is dropped.
   */
  public void endMove(int direction) {
    if (direction == 1) {
      this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(4, 4);
    } else if (direction == 2) {
      this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(5, 5);
    } else if (direction == 3) {
      this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(6, 6);
    } else if (direction == 4) {
      this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(7, 7);
    } 
    this.animState = 14;
    this.canvas.inputPending = 0;
  }

  /**
   * Runs only once per level. animState 15 stops the timer and animation ticks in run.
   */
  public void startCountdown() {
    if (this.animState != 15) {
      // Frame 1 stays on Freddie while the level-complete transition runs.
      this.canvas.sprites[PuzzleLevel.freddieIndex].setFrameRange(1, 1);
      this.animState = 15;
    } 
  }

  /**
   * The level is complete when shape 0 is on Freddie's cell and the sprite has stopped.
   * The loading counters are reset for the transition screen.
   */
  public void checkLevelComplete() {
    if (!this.messageShown) {
      // A shape 0 that still needs keys or cakes blocks completion.
      if (!this.levelComplete && !this.board.findShape(0).needsKeys && !this.board
        .findShape(0).needsCakes) {
        int i = this.board.findShape(0).offsetX;
        int j = this.board.findShape(PuzzleLevel.freddieIndex).offsetX;
        int k = this.board.findShape(0).offsetY;
        int m = this.board.findShape(PuzzleLevel.freddieIndex).offsetY;
        if (i == j && k == m && 
          !this.canvas.sprites[PuzzleLevel.freddieIndex].moving) {
          if (this.board.progress < 57)
            playSound(1); 
          startCountdown();
          this.levelComplete = true;
          // Screen 4 makes run count transitionTimer down and then load the next level. The zeroed
          // counters restart the canvas load bar.
          this.screenState = 4;
          this.canvas.loadedCount = 0;
          this.canvas.barBase = 0;
          this.canvas.redrawPending = true;
        } 
      } 
    } 
  }

  /**
   * Once no cakes remain, the exit sprite shows frame 1 if the exit needs no keys, and frame 0
   * otherwise. While cakes remain, the frame is not touched.
   */
  public void updateFocus() {
    if (!this.board.cakesRemaining) {
      if (!this.board.findExit().needsKeys) {
        this.canvas.sprites[this.board.exitIndex].setFrame(1);
      } else {
        this.canvas.sprites[this.board.exitIndex].setFrame(0);
      } 
    } 
  }

  /**
   * Shows the cakes message when Freddie reaches the exit while cakes remain, and only if no
   * message is already open.
   */
  public void checkCakeMessage() {
    Cell exit = this.board.findExit();
    // An exit that still needs keys suppresses the cakes message.
    if (!exit.needsKeys && this.board.cakesRemaining) {
      Cell freddie = this.board.findFreddie();
      if (freddie.offsetX == exit.offsetX && freddie.offsetY == exit.offsetY && !this.messageShown) {
        this.messageShown = true;
        this.canvas.textBoxPending = true;
        this.canvas.drawTextBox(CAKES_MESSAGE);
      } 
    } 
  }

  /**
   * Shows the hint stored for this level and Freddie's cell. If there is none, the default text is
   * used, but only when messageCount is 0 and no exit is pending.
   */
  public void showLevelMessage() {
    if (this.wantsHint) {
      Cell freddie = this.board.findFreddie();
      // A result of -1 means no hint is stored for this level and cell.
      this.messageIndex = this.tutorial.find(this.board.progress, freddie.offsetX, freddie.offsetY);
      if (this.messageIndex > -1) {
        this.messageShown = true;
        this.canvas.textBoxPending = true;
        this.canvas.redrawPending = true;
        String str = this.tutorial.getText(this.messageIndex);
        this.canvas.drawTextBox(str);
      } else if (this.messageCount == 0 && !this.exitPending) {
        this.messageShown = true;
        this.canvas.textBoxPending = true;
        String str = this.tutorial.lastText;
        this.canvas.drawTextBox(str);
      } 
      ((Canvas)this.canvas).repaint();
      ((Canvas)this.canvas).serviceRepaints();
    } 
  }

  /**
   * Each pass yields and handles input. If the game has started and no menu is open, the pass then
   * advances the current screen by one step. There is no sleep, so the loop runs as fast as yield
   * allows until stopRequested is set.
   */
  public void run() {
    while (!this.stopRequested) {
      try {
        Thread.yield();
      } catch (Exception exception) {}
      handleInput();
      if (!this.started || this.menuActive)
        continue; 
      // Intro: the first pass loads the game while the load bar is shown, and the next pass moves
      // to the title.
      if (this.screenState == 0) {
        this.introTicks--;
        if (this.introTicks == 1) {
          initGame();
          this.canvas.loadGraphics();
        } 
        if (this.introTicks <= 0) {
          this.canvas.updateTitleAnimation();
          this.screenState = 1;
        } 
        continue;
      } 
      if (this.screenState == 1) {
        this.canvas.updateTitleAnimation();
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        continue;
      } 
      // Screen 2 hands each pass to canvas.updateLevelExit and does nothing else here.
      if (this.screenState == 2) {
        this.canvas.updateLevelExit();
        continue;
      } 
      if (this.screenState == 5) {
        this.previousScreen = 3;
        this.screenState = this.previousScreen;
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        continue;
      } 
      // Once startCountdown has set animState 15, the timer, animation and exit-frame updates
      // stop. The level-complete check still runs on every pass.
      if (this.screenState == 3) {
        if (this.animState != 15) {
          tickTimer();
          tickAnimation();
          if (!this.messageShown)
            updateFocus(); 
        } 
        if (pendingSelection) {
          this.canvas.extraOffset++;
          if (this.canvas.extraOffset >= 4)
            this.canvas.extraOffset = 0; 
        } 
        checkLevelComplete();
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        continue;
      } 
      // With transitionTimer starting at 2, the second pass advances. adjustProgress(true) updates
      // progress. Then either the next level loads and the engine returns to previousScreen, or
      // the last stage leads to the ending screen 6.
      if (this.screenState == 4) {
        this.transitionTimer--;
        if (this.transitionTimer == 0) {
          this.board.adjustProgress(true);
          if (!this.board.isLastStage()) {
            this.board.loadLevel(this.board.progress);
            // The game is saved only when progress passes savedProgress, and saveGame then raises
            // savedProgress, so replaying an earlier level writes nothing.
            if (this.board.progress > this.board.savedProgress)
              this.midlet.saveGame(); 
            this.screenState = this.previousScreen;
            this.transitionTimer = 2;
          } else {
            this.screenState = 6;
            this.canvas.loadGameOverGraphics();
          } 
          // A key pressed during the transition is dropped.
          this.canvas.inputPending = 0;
        } 
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        continue;
      } 
      // Screen 6 paints once with the ending graphics, then hands over to screen 7, which updates
      // every pass.
      if (this.screenState == 6) {
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        this.screenState = 7;
        continue;
      } 
      if (this.screenState == 7) {
        this.canvas.updateGameOver();
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
        continue;
      } 
    } 
  }

  /**
   * Sets progress back to level 1, switches to screen 2 and waits on the canvas after the repaint,
   * then closes the menu.
   */
  public void startNewGame() {
    this.board.progress = 1;
    if (this.screenState == 7 || this.screenState == 3) {
      this.canvas.exitState = 0;
      this.screenState = 2;
      ((Canvas)this.canvas).repaint();
      this.canvas.waitForPaint();
    } else {
      this.canvas.exitState = 0;
      this.screenState = 2;
      ((Canvas)this.canvas).repaint();
      this.canvas.waitForPaint();
    } 
    this.menuActive = false;
  }

  /**
   * Re-reads the save so the list reaches the latest level. For example, savedLevel 8 gives
   * levelFirst 3 and a window of 3..8. At 5 or below, the window starts at 1.
   */
  public void openLevelSelect() {
    if (this.midlet.canOpenStore(this.midlet.saveName)) {
      this.midlet.loadGame();
      this.savedLevel = this.board.savedProgress;
    } 
    // With no save yet the list holds level 1 alone.
    if (this.savedLevel < 1)
      this.savedLevel = 1; 
    if (this.savedLevel > 5) {
      this.canvas.levelFirst = this.savedLevel - 5;
      this.canvas.levelLast = this.savedLevel;
    } else {
      this.canvas.levelFirst = 1;
      this.canvas.levelLast = this.savedLevel;
    } 
    this.canvas.selectedLevel = this.savedLevel;
    // Remembered so the right soft key in level select returns here with the menu open.
    this.previousScreen = this.screenState;
    this.screenState = 10;
    this.menuActive = false;
    ((Canvas)this.canvas).repaint();
    ((Canvas)this.canvas).serviceRepaints();
  }

  /**
   * Remembers the current screen for the way back and resets the help menu to page 0, unpainted,
   * so it is drawn fresh.
   */
  public void openHelp() {
    this.previousScreen = this.screenState;
    this.screenState = 9;
    this.subState = 1;
    this.canvas.helpMenu.painted = false;
    this.canvas.helpMenu.pageIndex = 0;
    this.menuActive = false;
  }

  /**
   * Plays nothing when sound is off.
   */
  public void playSound(int tune) {
    if (this.soundEnabled)
      SoundPlayer.playMelody(tune); 
  }
}
