/*
 * Runs a full-screen menu of options picked by touch or keys. The first menu built while the
 * engine is inactive also prepares a startup text dialog. A small state machine advanced in paint
 * gates input: touches count only in states 2 and 3 and keys only in state 2, and only while no
 * dialog is showing or pending. A queued key move is applied in state 2 or 3, and state 6 carries
 * out the action of savedChoice before parking in state 7. activateChoice, onData and paint share
 * choice, savedChoice, nextScreen and state: activation opens a dialog or jumps to state 6, onData
 * reads the dialog's answer, and paint then posts the matching message to the engine.
 */
package com.melretia;

import java.util.Vector;

public abstract class OptionMenuScreen
    extends Widget {
  /**
   * PUBLIC VARIABLES
   */
  public OptionDialog nextScreen;
  /**
   * Index of the highlighted option, or -1 when none is highlighted; activateChoice resets it to
   * -1 after acting.
   */
  public int choice;
  /**
   * PRIVATE OBJECTS
   */
  private static final Object finishToken = new Object();
  /**
   * PRIVATE VARIABLES
   */
  private int[] options;
  /**
   * Option index waiting for paint to apply it after a key move; -1 means nothing is queued.
   */
  private int queuedChoice = -1;
  /**
   * Copy of choice taken by activateChoice, because choice is cleared right after and paint state
   * 6 still needs the option code to act on.
   */
  private int savedChoice;
  /**
   * 0 and 1 lead to the input state 2, 3 waits to apply a queued move, 4 and 5 lead to 6, 6 acts
   * on savedChoice, and 7 or any other value stays put because paint returns -1 for it.
   */
  private int state;
  private long stateDeadline;
  /**
   * Dialog to publish once paint reaches state 2; it stays null when the engine was already active
   * at construction.
   */
  private OptionDialog deferredScreen;
  private String[] labels;
  private int[] labelCodes;
  private String[] buttonLabels;
  private int[] buttonCodes;
  /**
   * Field initializers run after the Widget constructor returns, so game is already set when this
   * is read.
   */
  private final GameCanvas engine = game.canvas;

  public OptionMenuScreen(GameContext context, int[] options) {
    super(context, context.screenWidth, context.screenHeight);
    this.options = options;
    this.choice = -1;
    this.state = 0;
    // Only a menu built while the engine is inactive chooses a startup dialog, and it sets active
    // so later menus skip this block.
    if(!this.engine.active) {
      this.engine.active = true;
      OptionDialog dialog;
      if(!this.engine.ready) {
        // With the engine initialized only an OK button with code 3 is offered, otherwise Accept
        // (0) and Exit (2); onData indexes buttonCodes with the button the dialog returns.
        if(this.engine.initialized) {
          this.buttonLabels = new String[] {"OK"};
          this.buttonCodes = new int[] {3};
        } else {
          this.buttonLabels = new String[] {"Accept", "Exit"};
          this.buttonCodes = new int[] {0, 2};
        }

        dialog = OptionDialog
            .createTyped(game, 1,
                "You say: fruits, you think: okay, you think: great, right? Unfortunately, lately things were not  looking so good. Of course, the science is to blame. First, genetically modified watermelons wanted more and more space and more comfortable places on the markets. Then the genetically modified bananas have joined them in their demands (they wanted to get rid of their curves), and then the oranges (they wanted to be red), melons, tangerines, and the whole lot that grew on trees. The fruits were beginning to rise up (kind of) and the frightened sellers from all over the world started to close their shops! Luckily, it's not too late to stop those vitamin monsters from taking over the planet. Grab a special fruit stoner which will transform those charging and armed fruits into a helpless and and harmless jam. Humanity is counting on you!\n\nBubbles were a popular game among people for years. Our game is different, not because it's just unique, you know - not the same, but different. Our game is AMAZING! We offer you three different game modes, plus exciting super powers that will turn you into a BubbleMan. You have a Ranking list, dangerous skulls and priceless trophies. The game itself is extra easy and just epic, and you will find subtle differences on each level. We hope that Bubbles will rise up to your expectations and you will stay with us for a long time.\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\n", this.buttonLabels);
      } else {
        // When the engine is ready, ensureStarted picks NONE, which the next step replaces with
        // the default screen, or IGNORE, which ends as no dialog.
        dialog = this.engine.ensureStarted() ? GameContext.NONE : GameContext.IGNORE;
      }

      this.deferredScreen = dialog;
    }

    if(this.deferredScreen == GameContext.NONE) {
      // Called from the constructor, so an override runs before the subclass's own field
      // initializers.
      this.deferredScreen = this.createDefaultScreen();
    }

    if(this.deferredScreen == GameContext.IGNORE) {
      this.deferredScreen = GameContext.NONE;
    }

  }

  private void activateChoice() {
    this.savedChoice = this.choice;
    // Option codes: 0 finishes through state 6, 1 opens a text dialog with a Close button, 2 and 3
    // do nothing here, and 4 asks to confirm closing the application.
    switch(this.options[this.choice]) {
      case 0:
        this.state = 6;
        break;
      case 1:
        GameContext context = this.game;
        Vector labelList = new Vector(9);
        Vector codeList = new Vector(9);
        labelList.addElement("Close");
        codeList.addElement(new Integer(3));
        this.labels = new String[labelList.size()];
        this.labelCodes = new int[this.labels.length];

        int index;
        for(index = 0; index < this.labels.length; ++index) {
          this.labels[index] = (String)labelList.elementAt(index);
          this.labelCodes[index] = ((Integer)codeList.elementAt(index)).intValue();
        }

        // look for the Close button to preselect it
        for(index = 0; index < this.labelCodes.length && this.labelCodes[index] != 3; ++index) {
          ;
        }

        // With no code 3 the index falls back to the first label, or -1 for an empty list; with
        // the single Close entry built here the search stops at 0.
        if(index >= this.labelCodes.length) {
          index = -1;
        }

        if(index == -1 && this.labelCodes.length > 0) {
          index = 0;
        }

        context.setScreen(this.nextScreen = OptionDialog
            .createChoice(this.game,
                "You say: fruits, you think: okay, you think: great, right? Unfortunately, lately things were not  looking so good. Of course, the science is to blame. First, genetically modified watermelons wanted more and more space and more comfortable places on the markets. Then the genetically modified bananas have joined them in their demands (they wanted to get rid of their curves), and then the oranges (they wanted to be red), melons, tangerines, and the whole lot that grew on trees. The fruits were beginning to rise up (kind of) and the frightened sellers from all over the world started to close their shops! Luckily, it's not too late to stop those vitamin monsters from taking over the planet. Grab a special fruit stoner which will transform those charging and armed fruits into a helpless and and harmless jam. Humanity is counting on you!\n\nBubbles were a popular game among people for years. Our game is different, not because it's just unique, you know - not the same, but different. Our game is AMAZING! We offer you three different game modes, plus exciting super powers that will turn you into a BubbleMan. You have a Ranking list, dangerous skulls and priceless trophies. The game itself is extra easy and just epic, and you will find subtle differences on each level. We hope that Bubbles will rise up to your expectations and you will stay with us for a long time.\n\nControls: The application uses the touch screen. Move your finger across the screen to scroll through long texts and reveal hidden areas. Touch the buttons to perform actions (so called taps).\n\n", this.labels,
                index == -1?0:index));
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        this.game.setScreen(this.nextScreen = OptionDialog.createTyped(this.game, 5,
            "Close the application?", new String[] {"No!", "Yes"}));
    }

    // Clearing choice removes the highlight; savedChoice keeps the option for paint.
    this.choice = -1;
  }

  protected abstract int findOptionAt(int x, int y);

  protected abstract boolean isOptionHit(int x, int y, int option);

  public abstract void onSelect();

  @Override
  public boolean onMessage(Object message) {
    boolean handled;
    if(message == finishToken) {
      this.onSelect();
      handled = true;
    } else {
      handled = super.onMessage(message);
    }

    return handled;
  }

  @Override
  public void onData(Object data) {
    // Dispatches on the kind of dialog that produced data: kind 1 is the startup dialog, 5 the
    // close confirmation, and 4 or any other kind just closes the dialog.
    switch(this.nextScreen.kind) {
      case 1:
        switch(this.buttonCodes[this.nextScreen.getSelected()]) {
          case 0:
          // Accept or OK restarts the engine; a successful restart opens the default screen, a
          // failed one ends as no dialog through IGNORE.
          case 3:
            this.nextScreen = this.engine.restart() ? this.createDefaultScreen()
                : GameContext.IGNORE;
            break;
          // Any other code leaves nextScreen as the dialog, so setScreen below shows it again.
          case 1:
          default:
            break;
          // Exit posts the same message 10 with emptyThread that paint posts for a confirmed
          // close.
          case 2:
            this.nextScreen = GameContext.NONE;

            this.engine.post(10, GameCanvas.emptyThread);
        }

        break;
      case 4:
        // Falls through to default, which closes the dialog.
        this.nextScreen.getSelected();
      default:
        this.nextScreen = GameContext.NONE;
        break;
      case 5:
        // Button 1 is Yes in the confirmation built by activateChoice; state 6 then lets paint
        // post the close message for option code 4.
        if(this.nextScreen.getSelected() == 1) {
          this.state = 6;
        }

        this.nextScreen = GameContext.NONE;
    }

    // IGNORE is turned into NONE without calling setScreen; every other result, NONE included,
    // goes to setScreen.
    if(this.nextScreen == GameContext.IGNORE) {
      this.nextScreen = GameContext.NONE;
    } else {
      this.game.setScreen(this.nextScreen);
    }

  }

  @Override
  public boolean onPointerAction(int action, int x, int y) {
    if((this.state == 2 || this.state == 3) && this.nextScreen == GameContext.NONE && this.deferredScreen == GameContext.NONE) {
      // Press highlights the option under the finger, move clears it once the finger leaves that
      // option, and release on the same option activates it.
      switch(action) {
        case 0:
          int index = this.findOptionAt(x, y);
          if(index >= 0 && index < this.options.length) {
            this.choice = index;
          } else {
            this.choice = -1;
          }
          break;
        case 1:
          if(this.choice != -1 && !this.isOptionHit(x, y, this.choice)) {
            this.choice = -1;
          }
          break;
        case 2:
          if(this.choice != -1 && this.isOptionHit(x, y, this.choice)) {
            this.activateChoice();
          }
      }
    }

    return false;
  }

  @Override
  public boolean onPointerPressed(int action, int key) {
    if(this.state == 2 && this.nextScreen == GameContext.NONE && this.deferredScreen == GameContext.NONE) {
      // Keys -2 and -1 step forward and back; with nothing highlighted they jump to the first or
      // last option, otherwise the move is queued for paint. With 5 options and choice 0, key -1
      // queues (0 + 5 - 1) % 5 = 4, wrapping to the last.
      if(key == -2 || key == -1) {
        // On action 1 these keys do nothing, since the check below needs key -5.
        if(action != 1) {
          if(this.choice == -1) {
            this.choice = key == -2?0:this.options.length - 1;
          } else {
            this.queuedChoice = (this.choice + this.options.length + (key == -2?1:-1)) % this.options.length;
          }
          return false;
        }
      }

      // Key -5 on action 0 activates the highlighted option.
      if(key == -5 && action == 0 && this.choice != -1) {
        this.activateChoice();
      }
    }

    return false;
  }

  /**
   * Hook for subclasses; this default of NONE leaves no screen to show.
   */
  public OptionDialog createDefaultScreen() {
    return GameContext.NONE;
  }

  @Override
  public boolean paint() {
    int nextState;
    switch(this.state) {
      case 0:
        // The deadline is set to the current elapsed time, so the check passes and the menu moves
        // on to state 2; state 1 waits only while stateDeadline lies ahead.
        this.stateDeadline = this.elapsed;
        nextState = this.elapsed >= this.stateDeadline ? 2 : 1;
        break;
      case 1:
        nextState = this.elapsed >= this.stateDeadline ? 2 : -1;
        break;
      case 2:
        // The deferred dialog is published once, as both nextScreen and the game's next dialog,
        // then nulled so it is not published again.
        if(this.usesState && this.deferredScreen != null) {
          this.game.nextDialog = this.nextScreen = this.deferredScreen;
          this.deferredScreen = null;
        }

        if(this.queuedChoice == -1) {
          nextState = -1;
          break;
        }

        // Same immediate deadline as state 0: the queued move is applied on this paint and the
        // state stays 2, while state 3 is the wait used when stateDeadline lies ahead.
        this.stateDeadline = this.elapsed;
        if(this.elapsed >= this.stateDeadline) {
          this.choice = this.queuedChoice;
          this.queuedChoice = -1;
          nextState = 2;
        } else {
          nextState = 3;
        }
        break;
      case 3:
        if(this.elapsed >= this.stateDeadline) {
          this.choice = this.queuedChoice;
          this.queuedChoice = -1;
          nextState = 2;
        } else {
          nextState = -1;
        }
        break;
      case 4:
        this.stateDeadline = this.elapsed;
        nextState = this.elapsed >= this.stateDeadline ? 6 : 5;
        break;
      case 5:
        nextState = this.elapsed >= this.stateDeadline ? 6 : -1;
        break;
      case 6:
        // Code 0 posts finishToken, which returns through onMessage and calls onSelect; code 4
        // posts the close message. Moving to 7 afterwards keeps this from running twice.
        switch(this.options[this.savedChoice]) {
          case 0:
            this.engine.post(17, finishToken);
            break;
          case 4:
            this.engine.post(10, GameCanvas.emptyThread);
            break;
          default:
            break;
        }
        nextState = 7;
        break;
      default:
        nextState = -1;
        break;
    }

    // -1 means stay in the current state.
    if(nextState != -1) {
      this.state = nextState;
    }

    return false;
  }
}
