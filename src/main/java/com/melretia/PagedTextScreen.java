/*
 * Shows pages of text in a tiled panel, typing each newly reached page out step by step, then
 * letting the user scroll it and move between pages with keys, arrow taps or a tap on the text.
 * Input handlers only record requests in volatile fields (requestedPage, pendingState, pendingPos)
 * or adjust the scroll under pageLock; paint applies those requests, advances typing and the icon
 * animation, and draws. Progress is reported by posting message 17 with pageChangedEvent,
 * pageDoneEvent or finishedEvent, the last only once. Subclasses fill the images, page texts and
 * timings in loadContent, which runs inside the constructor before any layout value is computed.
 */
package com.melretia;

public abstract class PagedTextScreen
    extends Widget {
  /**
   * Identity tokens posted with message 17: pageChangedEvent after a page switch, pageDoneEvent
   * when typing of a page ends, finishedEvent when the reader moves past the last page or taps the
   * background area.
   */
  public static final Object pageChangedEvent = new Object();
  public static final Object pageDoneEvent = new Object();
  public static final Object finishedEvent = new Object();
  public ImageBuffer background;
  public int originX;
  public int panelHeight;
  public ImageBuffer arrowIcon;
  public ImageBuffer pageIcon;
  public ImageBuffer[] animFrames;
  /**
   * Per animation frame: x and y offsets from the page icon's origin, then the frame's display
   * time in elapsed units.
   */
  public int[][] frameTimings;
  public String[] pageTexts;
  /**
   * A true entry hides the forward arrow and blocks forward moves from that page by key, arrow or
   * tap.
   */
  public boolean[] pageLocked;
  public volatile int currentPage;
  /**
   * Also read as anchor bits in the constructor; the default 20 has neither bit 8 nor bit 32, so
   * posX and posY are left as given.
   */
  public int scrollStep = 20;
  public int stepInterval = 100;
  public int posX;
  public int posY;
  private boolean active = true;
  /**
   * Written by setTargetPosition and read by paint; a different array reference is the signal that
   * the position changed.
   */
  private volatile int[] pendingPos;
  private volatile int[] currentPos;
  /**
   * Guards scrollOffset, contentHeight and hasScrollArea, which key and touch handlers change
   * while paint reads them.
   */
  private Object pageLock;
  private Object finishLock;
  /**
   * Set under finishLock so finishedEvent is posted only once.
   */
  private boolean finished;
  private BitmapFont textRenderer;
  private WrappedTextWidget pageView;
  private int frameIndex;
  private long nextPageTime;
  private int viewWidth;
  private int viewHeight;
  private final int leftMargin;
  private final int textBottom;
  private final int textTop;
  private final int arrowX;
  private final int arrowY;
  private final int arrowWidth;
  private final int arrowHeight;
  private boolean hasScrollArea;
  private boolean tapPending;
  private int touchZone;
  private int touchStartX;
  private int touchStartY;
  private int lastTouchY;
  private long nextStepTime;
  private int stepCount;
  private int contentHeight;
  private int scrollOffset;
  private ImageBuffer[] tileImages;
  private final int tileSize;
  private final int tileStep;
  private int maxReachedPage;
  private String pageLabel;
  private volatile int pageState;
  private volatile int pendingState;
  private volatile int requestedPage;

  public PagedTextScreen(GameContext context, int startX, int startY, int height, Object content,
      BitmapFont font) {
    // Width is fixed at 750; height comes from the caller.
    super(context, startX, startY, 750, height);
    this.pendingPos = new int[] {startX, startY};
    this.currentPos = this.pendingPos;
    this.pageLock = new Object();
    this.finishLock = new Object();
    this.textRenderer = font;
    this.frameIndex = -1;
    // Runs before the subclass's field initializers; it must set background and arrowIcon, read
    // just below, and pageTexts for showPage.
    this.loadContent(content);
    if(this.active) {
      this.viewWidth = this.background.image.getWidth();
      this.viewHeight = this.background.image.getHeight();
      // anchor bits: 8 aligns to the right edge, 32 to the bottom edge
      if((this.scrollStep & 8) != 0) {
        this.posX -= this.viewWidth;
      }

      if((this.scrollStep & 32) != 0) {
        this.posY -= this.viewHeight;
      }
    }

    // With height 800 and panelHeight 60: leftMargin 540 is the frame height below y 260,
    // textBottom 540 - 50 - 20 - 60 - 15 = 395 is the height of the text viewport starting at y
    // 310, and textTop 395 + 310 + 15 = 720 is the top of the strip holding the arrows and page
    // label.
    this.leftMargin = height - 260;
    this.textBottom = this.leftMargin - 50 - 20 - this.panelHeight - 15;
    this.textTop = this.textBottom + 310 + 15;
    this.arrowWidth = this.arrowIcon.image.getWidth();
    this.arrowHeight = this.arrowIcon.image.getHeight();
    // Shift binds looser than minus, so this centres the arrow in the strip: panelHeight 60 and an
    // arrow 40 high give textTop + 10.
    this.arrowY = this.textTop + (this.panelHeight - this.arrowHeight >> 1);
    // The forward arrow ends 9 pixels left of x 729, the right edge of the text viewport; the
    // mirrored back arrow is drawn at x 34.
    this.arrowX = 729 - this.arrowWidth - 9;
    this.showPage(0);
    this.pageView.setPosition(0);
    this.hasScrollArea = false;
    // paint uses tiles 0, 2, 6 and 8 as corners, 1 and 7 as top and bottom edges, 3 and 5 as side
    // edges and 4 as the centre.
    this.tileImages = GameCanvas.splitImage(GameCanvas.loadImage("dc"));
    this.tileSize = this.tileImages[0].image.getWidth();
    // The frame loops advance by twice the tile width.
    this.tileStep = this.tileSize << 1;
    // pendingState differs from pageState, so the first paint switches to state 1 and starts
    // typing page 0 without posting pageDoneEvent.
    this.pageState = 0;
    this.pendingState = 1;
  }

  /**
   * Replaces the text widget for a page, resetting the old one only after the new one exists; a
   * null page text shows as empty.
   */
  private final void showPage(int page) {
    WrappedTextWidget previous = this.pageView;
    this.pageView = new WrappedTextWidget(this.game, 25, 310, 704,
        this.pageTexts[page] == null?"":this.pageTexts[page], this.textRenderer);
    if(previous != null) {
      previous.reset();
    }

    synchronized(this.pageLock) {
      // Scrolling is enabled only when the laid-out text is taller than the viewport height
      // textBottom, and each new page starts at the top.
      this.hasScrollArea = (this.contentHeight = this.pageView.height) > this.textBottom;
      this.scrollOffset = 0;
    }

    if(this.pageTexts.length > 1) {
      // Addition runs before concatenation here, so page index 2 of 5 reads "3 / 5"; a single page
      // gets no label.
      this.pageLabel = page + 1 + " / " + this.pageTexts.length;
    }

  }

  private final void onStateChanged() {
    // State 1 types the page: the animation starts at frame 0, the text is reset to position 0
    // with no scrolling, and the step timer starts. State 2 stops the animation, shows the whole
    // text with position -1 and works out scrolling again.
    switch(this.pageState) {
      case 1:
        if(this.animFrames != null) {
          this.frameIndex = 0;
          this.nextPageTime = this.elapsed + (long)this.frameTimings[0][2];
        }

        this.pageView.setPosition(0);
        synchronized(this.pageLock) {
          this.hasScrollArea = false;
        }

        this.nextStepTime = this.elapsed + (long)this.stepInterval;
        this.stepCount = 0;
        break;
      case 2:
        this.frameIndex = -1;
        this.pageView.setPosition(-1);
        synchronized(this.pageLock) {
          this.hasScrollArea = (this.contentHeight = this.pageView.height) > this.textBottom;
        }
    }

  }

  private void advancePage() {
    // From the last page, moving on finishes the screen instead: with 3 pages, page 2 gives 3 >=
    // 3.
    int next = this.currentPage + 1;
    if(next >= this.pageTexts.length) {
      this.finish();
    } else {
      this.requestedPage = next;
    }

  }

  private final void finish() {
    synchronized(this.finishLock) {
      if(!this.finished) {
        this.finished = true;
        this.game.canvas.post(17, finishedEvent);
      }
    }

  }

  protected abstract void loadContent(Object content);

  @Override
  public final boolean onPointerPressed(int action, int key) {
    // handled starts true and is cleared when a key acts; it is returned only when not paused and
    // not scrolling.
    boolean handled = true;
    boolean result = false;
    if(!this.isPaused()) {
      boolean scroll;
      switch(action) {
        case 0:
          // A release counts only after a press was seen, and the flag is cleared on every
          // release.
          this.tapPending = true;
          scroll = false;
          break;
        case 1:
          scroll = false;
          if(this.tapPending) {
            switch(this.pageState) {
              // While typing, releasing any key skips to the full text.
              case 1:
                this.pendingState = 2;
                handled = false;
                break;
              case 2:
                switch(key) {
                  // Keys -5 and -4 go forward unless the page is locked, -3 goes back unless on
                  // page 0, and -2 and -1 scroll when the text overflows.
                  case -5:
                  case -4:
                    if(this.pageLocked == null || !this.pageLocked[this.currentPage]) {
                      this.advancePage();
                    }
                    handled = false;
                    break;
                  case -3:
                    int page = this.currentPage;
                    if(page - 1 >= 0) {
                      this.requestedPage = page - 1;
                    }
                    handled = false;
                    break;
                  case -2:
                  case -1:
                    scroll = this.hasScrollArea;
                    break;
                  default:
                    break;
                }
                break;
              default:
                break;
            }
          }

          this.tapPending = false;
          break;
        // Action 2 scrolls with -2 and -1 without the press check, so a held key keeps scrolling.
        case 2:
          scroll = false;
          if(key == -2) {
            if(this.pageState == 2) {
              scroll = this.hasScrollArea;
            }
          }

          if(key == -1) {
            if(this.pageState == 2) {
              scroll = this.hasScrollArea;
            }
          }
          break;
        default:
          scroll = false;
      }

      if(scroll) {
        synchronized(this.pageLock) {
          // Checked again inside the lock because paint can change the flag between the check
          // outside and here.
          if(this.hasScrollArea) {
            // Key -1 scrolls up one line, stopping at 0; other keys scroll down one line, stopping
            // where the text's end meets the viewport bottom. With contentHeight 500, textBottom
            // 395, lineHeight 30 and offset 90, 500 - 90 - 30 = 380 is not above 395, so the
            // offset becomes 105.
            if(key == -1) {
              if(this.scrollOffset > 0) {
                if(this.scrollOffset - this.textRenderer.lineHeight > 0) {
                  this.scrollOffset -= this.textRenderer.lineHeight;
                } else {
                  this.scrollOffset = 0;
                }

                // A new stateTag object is set each time the offset changes.
                this.stateTag = new Object();
              }
            } else if(this.contentHeight - this.scrollOffset > this.textBottom) {
              if(this.contentHeight - this.scrollOffset - this.textRenderer.lineHeight
                  > this.textBottom) {
                this.scrollOffset += this.textRenderer.lineHeight;
              } else {
                this.scrollOffset = this.contentHeight - this.textBottom;
              }

              this.stateTag = new Object();
            }
          }
        }
      } else {
        result = handled;
      }
    }

    return result;
  }

  @Override
  public final boolean onPointerAction(int action, int px, int py) {
    boolean handled = true;
    boolean result = false;
    if(!this.isPaused()) {
      // A release inside the background image, drawn last at posX and posY, finishes the screen
      // from any page state.
      if(this.active && action == 2 && px >= this.posX && px <= this.posX + this.viewWidth
          && py >= this.posY && py <= this.posY + this.viewHeight) {
        this.finish();
      } else {
        switch(this.pageState) {
          case 1:
            // a tap on the text or the arrows skips the typing animation
            if(action == 2 && (px >= 5 && px <= 750 && py >= 260 && py <= this.leftMargin + 260
                || py >= this.arrowY - 20 && py <= this.arrowY + this.arrowHeight + 20
                && (px >= 14 && px <= this.arrowWidth + 34 + 20
                || px >= this.arrowX - 20 && px <= this.arrowX + this.arrowWidth + 20))) {
              this.pendingState = 2;
              handled = false;
            }
            break;
          case 2:
            switch(action) {
              case 0:
                // Presses in the arrow strip, widened by 20 pixels, record which arrow was
                // pressed; the forward arrow counts only when the page is not locked.
                if(py >= this.arrowY - 20 && py <= this.arrowY + this.arrowHeight + 20) {
                  if(px >= 14 && px <= this.arrowWidth + 34 + 20) {
                    this.touchZone = 1;
                    handled = false;
                    break;
                  }

                  if(px >= this.arrowX - 20 && px <= this.arrowX + this.arrowWidth + 20) {
                    if(this.pageLocked == null || !this.pageLocked[this.currentPage]) {
                      this.touchZone = 2;
                    }
                    handled = false;
                    break;
                  }

                  this.touchZone = 0;
                  break;
                }

                // A press in the text viewport, except its lowest 40 pixels, may start a tap that
                // turns the page.
                if(px >= 25 && px <= 729 && py >= 310 && py <= this.textBottom + 310 - 40
                    && (this.pageLocked == null || !this.pageLocked[this.currentPage])) {
                  this.touchStartX = px;
                  this.touchStartY = py;
                  this.touchZone = 3;
                  break;
                }

                this.touchZone = 0;
                break;
              case 1:
                if(this.hasScrollArea && px >= 25 && px <= 729 && py >= 310
                    && py <= this.textBottom + 310) {
                  synchronized(this.pageLock) {
                    if(this.hasScrollArea) {
                      // Drags scroll by the movement since the last event: from y 400 to 370 the
                      // offset grows by 30, then it is clamped between 0 and contentHeight -
                      // textBottom.
                      this.scrollOffset += this.lastTouchY - py;
                      if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                      } else if(this.contentHeight - this.scrollOffset < this.textBottom) {
                        this.scrollOffset = this.contentHeight - this.textBottom;
                      }

                      this.stateTag = new Object();
                    }

                    handled = false;
                  }
                }
                break;
              case 2:
                // Releases get a 35-pixel margin, wider than the 20 used for presses, and act only
                // on the arrow pressed earlier.
                if(py >= this.arrowY - 35 && py <= this.arrowY + this.arrowHeight + 35) {
                  if(px >= -1 && px <= this.arrowWidth + 34 + 35) {
                    if(this.touchZone == 1) {
                      int page = this.currentPage;
                      if(page - 1 >= 0) {
                        this.requestedPage = page - 1;
                      }
                    }
                    handled = false;
                  } else if(px >= this.arrowX - 35 && px <= this.arrowX + this.arrowWidth + 35) {
                    if(this.touchZone == 2) {
                      this.advancePage();
                    }
                    handled = false;
                  }
                } else if(this.touchZone == 3 && px >= this.touchStartX - 20
                    && px <= this.touchStartX + 20 && py >= this.touchStartY - 20
                    && py <= this.touchStartY + 20) {
                  this.advancePage();
                  handled = false;
                }

                this.touchZone = 0;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }

        // Kept for every event so the next drag measures only the latest movement.
        this.lastTouchY = py;
        result = handled;
      }
    }

    return result;
  }

  @Override
  public final void reset() {
    this.background = null;
    this.pageIcon = null;
    int index;
    if(this.animFrames != null) {
      for(index = 0; index < this.animFrames.length; ++index) {
        this.animFrames[index] = null;
      }

      this.animFrames = null;
    }

    if(this.pageTexts != null) {
      for(index = 0; index < this.pageTexts.length; ++index) {
        this.pageTexts[index] = null;
      }

      this.pageTexts = null;
    }

    this.pageLocked = null;
    if(this.pageView != null) {
      this.pageView.reset();
      this.pageView = null;
    }

    if(this.tileImages != null) {
      for(index = 0; index < this.tileImages.length; ++index) {
        this.tileImages[index] = null;
      }

      this.tileImages = null;
    }

    this.arrowIcon = null;
  }

  /**
   * Compared with the latest position asked for, applied or still pending.
   */
  public final void setTargetPosition(int targetX, int targetY) {
    // Only a real change allocates a new array, and both values go into one fresh array so paint
    // reads a matching pair.
    if(this.pendingPos[0] != targetX || this.pendingPos[1] != targetY) {
      this.pendingPos = new int[] {targetX, targetY};
    }

  }

  @Override
  public boolean paint() {
    boolean result = false;
    int[] target = this.pendingPos;
    // Shifts the graphics origin by the difference between the old and new position so drawing
    // follows the widget.
    if(target != this.currentPos) {
      this.currentPos = target;
      this.graphics.translate(-this.x + target[0], -this.y + target[1]);
      this.x = target[0];
      this.y = target[1];
      this.needsRepaint = true;
    }

    if(!this.isPaused()) {
      int page = this.requestedPage;
      // Applies a page requested by a handler; only a page beyond maxReachedPage starts typing
      // again, while a page already seen leaves pageState as it is.
      if(page != this.currentPage) {
        boolean hadPage;
        // pageChangedEvent is posted only when the previous page index was not negative.
        if(this.currentPage >= 0) {
          hadPage = true;
        } else {
          hadPage = false;
        }

        this.currentPage = page;
        this.showPage(page);
        if(this.maxReachedPage < page) {
          this.maxReachedPage = page;
          this.pageState = 1;
          this.pendingState = 1;
          this.onStateChanged();
        }

        if(hadPage) {
          this.game.canvas.post(17, pageChangedEvent);
        }

        this.needsRepaint = true;
      }

      int newState = this.pendingState;
      if(newState != this.pageState) {
        int oldState = this.pageState;
        this.pageState = newState;
        this.onStateChanged();
        // Leaving the typing state, whether by a skip request or by the switch below, reports
        // pageDoneEvent.
        if(oldState == 1) {
          this.game.canvas.post(17, pageDoneEvent);
        }

        this.needsRepaint = true;
      }

      if(this.pageState == 1) {
        // Typing ends once the step count reaches the text's total length.
        if(this.stepCount >= this.pageView.totalLength) {
          this.pageState = 2;
          this.pendingState = 2;
          this.onStateChanged();
          this.game.canvas.post(17, pageDoneEvent);
          this.needsRepaint = true;
        } else {
          if(this.animFrames != null && this.elapsed >= this.nextPageTime) {
            // The frame index wraps to 0 after the last frame, and each frame stays for its own
            // time from frameTimings.
            if(this.frameIndex + 1 >= this.animFrames.length) {
              this.frameIndex = 0;
            } else {
              ++this.frameIndex;
            }
            this.nextPageTime = this.elapsed + (long)this.frameTimings[this.frameIndex][2];

            this.needsRepaint = true;
          }

          // reveal the text one step at a time
          while(this.elapsed >= this.nextStepTime) {
            // Adding to the old deadline rather than to elapsed lets late paints catch up: with
            // stepInterval 100, nextStepTime 100 and elapsed 350, three steps run and the next is
            // due at 400.
            this.nextStepTime += (long)this.stepInterval;
            this.pageView.setPosition(++this.stepCount);
            synchronized(this.pageLock) {
              // Keeps the newest typed line visible by scrolling until it sits at the viewport
              // bottom.
              if((this.contentHeight = this.pageView.scrollY) - this.scrollOffset > this.textBottom) {
                this.scrollOffset = this.contentHeight - this.textBottom;
              }
            }

            this.needsRepaint = true;
          }
        }
      }
    }

    if(this.needsRepaint) {
      this.saveState();

      try {
        int offset;
        boolean scrollable;
        int height;
        // Copies the scroll values under the lock so the whole frame is drawn from one consistent
        // set.
        synchronized(this.pageLock) {
          offset = this.scrollOffset;
          scrollable = this.hasScrollArea;
          height = this.contentHeight;
        }

        // The frame is drawn relative to x 5, y 260; right and bottom are where the right column
        // and bottom row of tiles start.
        this.graphics.translate(5, 260);
        int right = 745 - this.tileSize;
        int bottom = this.leftMargin - this.tileSize;
        int clipWidth = 745 - this.tileStep;
        int clipHeight = this.leftMargin - this.tileStep;
        // panel frame: corners, edges, then the tiled centre
        this.graphics.drawImage(this.tileImages[0], 0, 0, 20);
        this.graphics.drawImage(this.tileImages[2], right, 0, 20);
        this.graphics.drawImage(this.tileImages[6], 0, bottom, 20);
        this.graphics.drawImage(this.tileImages[8], right, bottom, 20);
        this.saveState();

        // The finally block makes restoreState run even if a draw call throws.
        try {
          this.graphics.setClip(this.tileSize, 0, clipWidth, this.tileSize);
          for(int pos = this.tileSize; pos < right; pos += this.tileStep) {
            this.graphics.drawImage(this.tileImages[1], pos, 0, 20);
          }

          this.peekState();
          this.graphics.setClip(this.tileSize, bottom, clipWidth, this.tileSize);
          for(int pos = this.tileSize; pos < right; pos += this.tileStep) {
            this.graphics.drawImage(this.tileImages[7], pos, bottom, 20);
          }

          this.peekState();
          this.graphics.setClip(0, this.tileSize, this.tileSize, clipHeight);
          for(int pos = this.tileSize; pos < bottom; pos += this.tileStep) {
            this.graphics.drawImage(this.tileImages[3], 0, pos, 20);
          }

          this.peekState();
          this.graphics.setClip(right, this.tileSize, this.tileSize, clipHeight);
          for(int pos = this.tileSize; pos < bottom; pos += this.tileStep) {
            this.graphics.drawImage(this.tileImages[5], right, pos, 20);
          }
        } finally {
          this.restoreState();
        }

        // The centre tile fills the area inside the frame, clipped so it does not overlap the
        // edges.
        this.graphics.setClip(this.tileSize, this.tileSize, clipWidth, clipHeight);
        for(int column = this.tileSize; column < right; column = this.tileStep + column) {
          for(int row = this.tileSize; row < bottom; row += this.tileStep) {
            this.graphics.drawImage(this.tileImages[4], column, row, 20);
          }
        }

        this.peekState();
        // The text is clipped to the viewport and shifted up by the scroll offset.
        this.graphics.setClip(25, 310, 704, this.textBottom);
        this.graphics.translate(0, -offset);
        this.pageView.needsRepaint = true;
        this.pageView.render(this.time, this.graphics);
        this.peekState();
        if(scrollable) {
          GameCanvas
              .drawScrollBar(this.graphics, height, this.textBottom, offset, 729, 310, 6, 6, 0, this.originX);
        }

        // The forward arrow is hidden on a locked page.
        if(this.pageLocked == null || !this.pageLocked[this.currentPage]) {
          this.graphics.drawImage(this.arrowIcon, this.arrowX, this.arrowY, 20);
        }

        // back arrow: the forward arrow drawn mirrored
        if(this.currentPage > 0) {
          this.graphics
              .drawRegion(this.arrowIcon, 0, 0, this.arrowWidth, this.arrowHeight, 2, 34,
                  this.arrowY, 20);
        }

        if(this.pageLabel != null) {
          this.textRenderer
              .draw(this.graphics, this.pageLabel, 377,
                  this.textTop + (this.panelHeight - this.textRenderer.lineHeight >> 1), 2);
        }

        if(this.pageIcon != null) {
          this.graphics.drawImage(this.pageIcon, 0, 0, 20);
          // Frame -1 means no animation is running; otherwise the frame is drawn at its offsets
          // from frameTimings.
          if(this.frameIndex != -1 && this.animFrames[this.frameIndex] != null) {
            this.graphics
                .drawImage(this.animFrames[this.frameIndex], this.frameTimings[this.frameIndex][0] + 0, this.frameTimings[this.frameIndex][1] + 0, 20);
          }
        }

        // Drawn on top of everything, at the same rectangle that onPointerAction tests for a
        // finishing tap.
        if(this.active && this.background != null) {
          this.graphics.drawImage(this.background, this.posX, this.posY, 20);
        }
      } finally {
        this.restoreState();
      }
    } else {
      result = this.needsRepaint;
    }

    return result;
  }

}
