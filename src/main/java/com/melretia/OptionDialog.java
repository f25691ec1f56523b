package com.melretia;

/*
 * Renders and handles interaction with pop-up dialog boxes, which show
 * scrollable content and optionally a row of options chosen with arrows.
 */

public final class OptionDialog extends Widget
{
	// Curve used to animate the option arrows.
	public static int[] bounceTable;

	// Graphics for the dialog
	private static ImageBuffer[] frameImages;
	/**
	 * The banner image is split into three equal columns: left edge, tiled middle and right edge.
	 * bannerEdge is the width of one column.
	 */
	private static int[] bannerPixels;
	private static int bannerEdge, bannerHeight;
	private static ImageBuffer arrowImage;
	private static int arrowWidth, arrowHeight;
	private static int padding; // pixels
	private static int[][] colorTable;

	// Common option sets
	public static final String[] okOptions = { "OK" };
	public static final String[] yesNoOptions = { "Yes", "No" };

	private volatile boolean pressed;
	private boolean reversed;
	private int scrollOffset;		// 0 or negative
	private boolean scrollForward;
	// Option being switched to, or -1
	private volatile int pendingIndex = -1;
	private long blinkTime;
	/**
	 * End time of the option width transition, or 0 when none has started.
	 */
	private long switchTime = 0;
	private Object scrollLock = new Object();
	private long scrollEndTime = 0;		// End of the current smooth scroll, or 0
	/**
	 * Pointer y at the last drag step, or Integer.MIN_VALUE when no drag is in progress.
	 */
	private int dragStart = Integer.MIN_VALUE;

	public final int kind;

	private final Widget[] children;
	private final boolean scrollable;
	private final int contentWidth;
	private final int contentHeight, viewportHeight;
	private int innerWidth;

	private final String[] options;
	private final int[] optionWidths;
	private int selected;
	private final BitmapFont font;
	private final int fontHeight, textY;
	private int arrowY;
	private final int optionsAreaHeight;
	



	private OptionDialog(GameContext game, int kind, int x, int y, int width, int height,
		int visibleHeight, boolean scrollable, String[] options, int current,
		BitmapFont optionFont, Widget[] children, int totalHeight)
	{
		super(game, x, y, width, height);

		this.kind = kind;
		this.viewportHeight = visibleHeight;
		this.contentWidth = width - (padding << 1);
		this.innerWidth = contentWidth;
		this.scrollable = scrollable;
		this.children = children;
		this.contentHeight = totalHeight;

		// An empty options array is treated the same as none.
		if (options == null || options.length <= 0) {
			this.options = null;

			this.optionWidths = null;

			this.font = null;
			this.fontHeight = 0;
			this.textY = 0;
			this.optionsAreaHeight = 0;
		} else {
			this.options = options;

			this.optionWidths = new int[options.length];

			this.selected = current;	// Expected to be a valid index

			this.font = optionFont;

			this.fontHeight = optionFont.lineHeight;
			// Centres the option text vertically in the banner.
			this.textY = (bannerHeight - fontHeight) >> 1;
			// The banner plus 34 pixels above and below it. createDialog reserves the same height,
			// so the two must change together.
			this.optionsAreaHeight = bannerHeight + 68;
			this.arrowY = (optionsAreaHeight - arrowHeight) >> 1;

			// Calculate the widths of all options
			for (int i = 0, s = optionWidths.length; i < s; ++i)
				optionWidths[i] = optionFont.stringWidth(options[i]);

			if (options.length > 1)
				this.blinkTime = 0;		// The arrow animation starts on the first paint
		}
	}



	// Width available to the content of a dialog of default width
	public static int computeHeight(GameContext game)
	{
		// For example, with padding 20 this is 972 - 40 - 26 = 906.
		return resolveHeight(game, -1) - (padding << 1) - (13 << 1);
	}



	// Resolves the dialog width; -1 selects the default
	private static int resolveHeight(GameContext game, int width)
	{
		if (width == -1) {
			width = 972;
		}

		return width;
	}



	// Renders the screen area under the dialog together with the dialog's frame.
	public static ImageBuffer renderBackground(OptionDialog dialog, ImageBuffer target)
	{
		GameContext game = dialog.game;
		int x = dialog.x;
		int y = dialog.y;
		int w = dialog.width;
		int h = dialog.height;

		// An existing target is reused only if it is at least as large as the dialog.
		if (target == null || target.image.getWidth() < w || target.image.getHeight() < h)
			target = ImageBuffer.create(w, h);

		Graphics2 g = target.getGraphics();

		g.setClip(0, 0, w, h);
		g.drawImage(game.screenImage, -x, -y, 20);
		GameCanvas.drawNinePatch(target.getGraphics(), frameImages, dialog.width, dialog.height, padding);

		return target;
	}



	// Loads the shared graphics and creates a dialog sized for its content
	public static OptionDialog createDialog(GameContext game, int kind, int width, int height,
		Widget[] children, String[] options, int current)
	{
		// The shared graphics load once, on the first call, and every dialog paints with them.
		if (frameImages == null) {
			frameImages = GameCanvas.splitImage(GameCanvas.loadImage("dc"));
			padding = frameImages[0].image.getWidth();
		}

		if (bannerPixels == null) {
			ImageBuffer banner = GameCanvas.loadImage("db");
			int stride = banner.image.getWidth();
			bannerEdge = stride / 3;
			bannerHeight = banner.image.getHeight();
			bannerPixels = new int[bannerHeight * stride];

			banner.getPixels(bannerPixels, stride, stride, bannerHeight);
		}

		if (arrowImage == null) {
			arrowImage = GameCanvas.loadImage("da");
			arrowWidth = arrowImage.image.getWidth();
			arrowHeight = arrowImage.image.getHeight();
		}

		colorTable = GameCanvas.createPalettes();

		// With no game, only the shared graphics load and an empty, zero-sized dialog is returned.
		if (game == null) {
			return new OptionDialog(null, kind, 0, 0, 0, 0, 0, false, null, 0, null, null, 0);
		}

		// Adjust width and height
		width = resolveHeight(game, width);

		if (height == -1) height = 1598;

		int totalHeight;

		if (children == null)
			totalHeight = 0;
		else {
			totalHeight = 0;
			for (int i = 0; i < children.length; ++i)
				totalHeight += children[i] == null ? 0 : children[i].height;
		}

		BitmapFont font = game.canvas.optionFont;

		// Height left for the children after the frame and the options area
		int vh = height - (padding << 1) - 13 - (options != null ? bannerHeight + 68 : 34);

		// Fit text
		int delta = vh - totalHeight;

		// Example with padding 20 and no options: vh = 1598 - 40 - 13 - 34 = 1511. Content 400
		// high gives delta 1111, so height becomes 487 and vh 400. A negative delta makes the
		// dialog scrollable.
		if (delta > 0) {
			// Shrink the dialog to its content
			height -= delta;
			vh -= delta;
		}

		return new OptionDialog(game, kind, (game.screenWidth - width) >> 1, (game.screenHeight - height) >> 1,
			width, height, vh, delta < 0, options, current, font,
			children == null ? new Widget[0] : children, totalHeight);
	}



	// Creates a dialog containing text + options
	public static OptionDialog createChoice(GameContext game, String text, String[] options, int current)
	{
		return createTextDialog(game, 4, text, options, current);
	}



	// Creates a dialog containing text only.
	public static OptionDialog createInfo(GameContext game, String text)
	{
		return createTextDialog(game, 0, text, null, 0);
	}



	// Creates a dialog of the given type containing text + options
	public static OptionDialog createTyped(GameContext game, int dialogType, String text, String[] options)
	{
		return createTextDialog(game, dialogType, text, options, 0);
	}



	private static OptionDialog createTextDialog(GameContext game, int dialogType, String text, String[] options, int current)
	{
		BitmapFont font = game.canvas.dialogFont;

		// The text widget's width matches the default dialog width selected by the -1 below.
		return createDialog(game, dialogType, -1, -1,
			text == null ? null :
				new Widget[] { new WrappedTextWidget(game, 0, 0, computeHeight(game), text, font) },
			options, current);
	}



	@Override
	public final boolean onPointerPressed(int phase, int key)
	{
		switch (key) {
		case -2:
			// Scroll towards the end of the content
			if (phase != 1) {
				synchronized (scrollLock) {
					// A scroll starts only when the end is not reached and no other smooth scroll
					// is running.
					if (scrollOffset > viewportHeight - contentHeight && scrollEndTime == 0) {
						stateTag = new Object();
						scrollForward = false;
						// Request smooth scrolling
						scrollEndTime = adjustedTime(game.canvas.elapsedTime()) + 200;
					}
				}
			}
			break;
		case -1:
			// Scroll towards the start of the content
			if (phase != 1) {
				synchronized (scrollLock) {
					if (scrollOffset < 0 && scrollEndTime == 0) {
						stateTag = new Object();
						scrollForward = true;
						// Request smooth scrolling
						scrollEndTime = adjustedTime(game.canvas.elapsedTime()) + 200;
					}
				}
			}
			break;
		case -3:
			// Previous option
			if (options != null && phase != 1) {
				stateTag = new Object();
				// Adding the length keeps the index non-negative: selected 0 of 3 wraps to 2.
				pendingIndex = (options.length + selected - 1) % options.length;
			}
			break;
		case -4:
			// Next option
			if (options != null && phase != 1) {
				stateTag = new Object();
				pendingIndex = (selected + 1) % options.length;
			}
			break;
		case -5:
			// Confirm the selected option
			if (options != null && phase == 0) {
				game.canvas.post(18, null);
			}
			break;
		default:
			break;
		}

		return false;
	}



	// Phase 0 is a press, 1 a drag and 2 a release
	@Override
	public final boolean onPointerAction(int phase, int x, int y)
	{
		x -= padding;
		y -= padding;

		// Pointer input is ignored while an option switch is animating.
		if (pendingIndex == -1) {
			if (dragStart != Integer.MIN_VALUE) {
				if (phase == 1) {
					int oldScrollOffset = scrollOffset;
					synchronized (scrollLock) {
						// Clamps to the range viewportHeight - contentHeight to 0. A viewport of
						// 400 with content of 1000 allows -600 to 0.
						scrollOffset = Math.min(0, Math.max(viewportHeight - contentHeight, scrollOffset + y - dragStart));
						if (oldScrollOffset != scrollOffset)
							stateTag = new Object();
					}
					dragStart = y;
				} else if (phase == 2) {
					stateTag = new Object();
					dragStart = Integer.MIN_VALUE;
				}
			} else if (x >= 0 && x < width && y >= 0 && y < viewportHeight) {
				if (viewportHeight >= contentHeight) {
					// When everything fits, a single child gets the pointer directly.
					if (children.length == 1) {
						children[0].onPointerAction(phase, x - children[0].x, y - children[0].y);
					}
				} else {
					if (phase == 0 && viewportHeight < contentHeight) {
						dragStart = y;
					}
				}
			} else if (options != null) {
				y -= viewportHeight;
				if (x >= 0 && x < contentWidth && y >= 0 && y < optionsAreaHeight) {
					// Space on each side taken by the arrows
					int arrowPadding = (contentWidth - (optionWidths[selected] + 100 + 40)) >> 1;
					if (x < arrowPadding) {
						if (phase == 2)
							onPointerPressed(0, -3);
					} else if (x > contentWidth - arrowPadding) {
						if (phase == 2)
							onPointerPressed(0, -4);
					} else if (phase == 0) {
						stateTag = new Object();
						pressed = true;
					} else if (pressed && phase == 2) {
						stateTag = new Object();
						pressed = false;
						game.canvas.post(18, null);
					}
				}
			}

			if (phase == 2)
				pressed = false;
		}

		return false;
	}



	@Override
	public final boolean paint()
	{
		boolean nonstatic = false;

		saveState();

		// First, draw the background
		if (needsRepaint) {
			graphics.setClip(0, 0, width, height);
			graphics.drawImage(game.dialogBackground, 0, 0, 20);
		}

		// Move to the rectangle without outline, so the rest can be drawn easily
		graphics.translate(padding, padding + 13);

		// This next part will manage the scrollable content
		graphics.setClip(0, 0, innerWidth, viewportHeight);	// Clip to make children draw within the box
		int offsetY;
		// Scroll
		synchronized (scrollLock) {
			if (scrollEndTime != 0) {
				nonstatic = true;
				if (elapsed > scrollEndTime) {
					// Once the time has passed, the final offset is clamped and committed.
					offsetY = scrollOffset + (scrollForward ? 1 : -1) * 222;

					// Clamp it if needed
					if (offsetY < viewportHeight - contentHeight)
						offsetY = viewportHeight - contentHeight;
					if (offsetY > 0)
						offsetY = 0;

					scrollEndTime = 0;
					scrollOffset = offsetY;
				} else {
					// The offset moves linearly, 222 pixels over 200 ms. At 100 ms it has moved
					// 111 pixels.
					offsetY = scrollOffset + (scrollForward ? 1 : -1) * 222 * (int)(200 - scrollEndTime + elapsed) / 200;
					if (offsetY < viewportHeight - contentHeight) {
						offsetY = viewportHeight - contentHeight;
						// Hitting a limit makes the scroll end on the next paint.
						scrollEndTime = elapsed;
					} else if (offsetY > 0) {
						offsetY = 0;
						scrollEndTime = elapsed;
					}
				}
			} else
				offsetY = scrollOffset;
		}

		if (needsRepaint) {
			graphics.translate(13, 0);

			// Collect dynamic info from sub-draws
			int childY = offsetY;
			for (int i = 0, s = children.length; i < s; ++i) {
				Widget child = children[i];
				// Only children overlapping the viewport render. childY still advances past the
				// others, so the stacking stays in place.
				if (child.y + childY + child.height > 0 && child.y + childY < viewportHeight) {
					graphics.translate(0, childY);
					child.needsRepaint = true;
					child.render(time, graphics);
					// A child still flagged after rendering makes paint report non-static content.
					nonstatic |= child.needsRepaint;
					graphics.translate(0, -childY);
				}
				childY += child.height;
			}

			graphics.translate(-13, 0);

			if (scrollable)
				GameCanvas.drawScrollTrack(graphics, contentHeight, viewportHeight, -offsetY, innerWidth - 12 - 3, colorTable, dragStart == Integer.MIN_VALUE ? 1 : 2);
		}

		// Move to options
		graphics.translate(0, viewportHeight);

		// Draw the options area
		if (options != null) {
			graphics.setClip(0, 0, contentWidth, optionsAreaHeight);

			// Select the width to use depending on the status of the
			// transition effect, if any
			int widthInUse;

			if (needsRepaint) {
				int target = pendingIndex;
				if (target != -1) {
					nonstatic = true;
					if (switchTime == 0) {
						// Start the transition
						switchTime = elapsed + 200;
						widthInUse = optionWidths[selected];
					} else if (elapsed <= switchTime) {
						int duration = (int)(switchTime - elapsed);
						// The width blends from the old option to the new one over 200 ms. Going
						// from 100 to 200 with 50 ms left gives (100*50 + 200*150) / 200 = 175.
						widthInUse = (optionWidths[selected] * duration
							+ optionWidths[target] * (200 - duration)) / 200;
					} else {
						// Switched
						selected = target;
						switchTime = 0;
						pendingIndex = -1;
						widthInUse = optionWidths[selected];
					}
				} else
					widthInUse = optionWidths[selected];
			} else
				widthInUse = optionWidths[selected];

			int x = (contentWidth - (widthInUse + 100)) >> 1;

			// Shows the arrows next to the option
			if (options.length > 1) {
				// Handle animation
				if (blinkTime == 0)
					blinkTime = elapsed + 500;
				else if (blinkTime <= elapsed) {
					// Catches up on half-second toggles missed during a long frame.
					do {
						reversed = !reversed;
						blinkTime += 500;
					} while (blinkTime <= elapsed);
				} else {
					// Handles elapsed moving backwards by toggling back until blinkTime is at most
					// 500 ms ahead.
					while (blinkTime > elapsed + 500) {
						reversed = !reversed;
						blinkTime -= 500;
					}
				}

				// Maps the position within the current 500 ms half period onto 0 to
				// bounceTable.length - 1.
				int offset = (bounceTable.length - 1) * (int)(blinkTime - elapsed) / 500;
				// A table value of 1024 becomes 15 pixels.
				offset = (bounceTable[reversed ? bounceTable.length - 1 - offset : offset] * 15) >> 10;

				if (!needsRepaint) {
					// Restore the background behind the arrows
					int borderX = Math.max(-padding, x - (arrowWidth << 1) - 15);
					graphics.drawRegion(game.dialogBackground, padding + borderX, padding + 13 + viewportHeight + arrowY,
						arrowWidth + 15, arrowHeight, 0, borderX, arrowY, 20);
					borderX = Math.min(width - (arrowWidth + 15) - padding, x + widthInUse + 100 + arrowWidth);
					graphics.drawRegion(game.dialogBackground, padding + borderX, padding + 13 + viewportHeight + arrowY,
						arrowWidth + 15, arrowHeight, 0, borderX, arrowY, 20);
				}

				graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 0, x - (arrowWidth << 1) - offset, arrowY, 20);
				graphics.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 2, x + widthInUse + 100 + arrowWidth + offset, arrowY, 20);
			}

			if (needsRepaint) {
				// Left and right banner slices. The middle slice is tiled between them under a
				// clip so the last tile does not run over.
				graphics.drawRGB(bannerPixels, 0, bannerEdge * 3, x, 34, bannerEdge, bannerHeight);
				graphics.drawRGB(bannerPixels, bannerEdge << 1, bannerEdge * 3, x + widthInUse + 100 - bannerEdge, 34, bannerEdge, bannerHeight);
				graphics.setClip(bannerEdge + x, 34, widthInUse + 100 - (bannerEdge << 1), optionsAreaHeight);
				for (int i = 0; i < widthInUse + 100 - (bannerEdge << 1); i += bannerEdge)
					graphics.drawRGB(bannerPixels, bannerEdge, bannerEdge * 3, x + bannerEdge + i, 34, bannerEdge, bannerHeight);

				// Draw the selected option
				graphics.setClip(x + 50, textY + 34, widthInUse, fontHeight);
				// The text is centred on its own width but clipped to the animating banner width,
				// so it is cut off while the banner is narrower.
				font.draw(graphics, options[selected],
					(contentWidth - optionWidths[selected]) >> 1, textY + 34, 0);
			}
		}

		// Return back to the drawing area
		graphics.translate(-padding, -(padding + 13 + viewportHeight));

		restoreState();

		return nonstatic;
	}



	public final int getSelected()
	{
		return pendingIndex != -1 ? pendingIndex : selected;
	}
}
