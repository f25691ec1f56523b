package com.melretia;

/*
 * BitmapFont draws text from a bitmap atlas whose glyphs are laid out
 * in a single row: the ASCII characters from '!' to '~', followed by
 * the Polish lowercase and then uppercase letters.
 */

public final class BitmapFont
{
	// Clip rectangle saved before drawing and restored after each glyph.
	private int clipX, clipY, clipWidth, clipHeight;
	
	private final ImageBuffer glyphImage;
	private final int[] glyphWidths;
	private final int spaceWidth;

	public final int lineHeight;

	private int[] glyphOffsets;	// Initialized by the constructor based on widths



	public BitmapFont(ImageBuffer glyphImage, String widthList, int spaceWidth)
	{
		this(glyphImage, parseWidths(widthList), spaceWidth);
	}



	private BitmapFont(ImageBuffer glyphImage, int[] glyphWidths, int spaceWidth)
	{
		this.glyphImage = glyphImage;

		if (glyphWidths != null) {
			this.glyphWidths = glyphWidths;
		} else {
			// Without a width list every glyph is as wide as a space
			int glyphCount = glyphImage.image.getWidth() / spaceWidth;
			// For example, a 1120-pixel atlas with spaceWidth 10 holds 112 glyphs.
			this.glyphWidths = new int[glyphCount];
			for (int i = 0; i < this.glyphWidths.length; ++i)
				this.glyphWidths[i] = spaceWidth;
		}

		this.spaceWidth = spaceWidth;

		lineHeight = glyphImage.image.getHeight();


		// Init offsets table

		glyphOffsets = new int[this.glyphWidths.length];
		glyphOffsets[0] = 0;

		// Offsets are running sums of the widths, so glyphs sit back to back in the atlas. Widths
		// 5, 8, 7 give offsets 0, 5, 13.
		for (int i = 0; i < this.glyphWidths.length - 1; ++i)
			glyphOffsets[i + 1] = glyphOffsets[i] + this.glyphWidths[i];
	}



	// Maps a character to its glyph index in the atlas: -1 for a space,
	// Integer.MIN_VALUE for a character the font does not have.
	private static int mapChar(int ch)
	{
		int index = Integer.MIN_VALUE;

		if (ch >= 127)
		{
			// Polish letters follow the ASCII glyphs
			switch (ch) {
			case 0x00d3: index = 108; break;	// Ó
			case 0x00f3: index = 99; break;		// ó
			case 0x0104: index = 103; break;	// Ą
			case 0x0105: index = 94; break;		// ą
			case 0x0106: index = 104; break;	// Ć
			case 0x0107: index = 95; break;		// ć
			case 0x0118: index = 105; break;	// Ę
			case 0x0119: index = 96; break;		// ę
			case 0x0141: index = 106; break;	// Ł
			case 0x0142: index = 97; break;		// ł
			case 0x0143: index = 107; break;	// Ń
			case 0x0144: index = 98; break;		// ń
			case 0x015a: index = 109; break;	// Ś
			case 0x015b: index = 100; break;	// ś
			case 0x0179: index = 110; break;	// Ź
			case 0x017a: index = 101; break;	// ź
			case 0x017b: index = 111; break;	// Ż
			case 0x017c: index = 102; break;	// ż

			default:
				break;
			}
		} else {
			// The first glyph is the exclamation mark (33),
			// so a space maps to -1.
			int offset = ch - 33;

			// The range -1 to 111 covers the space and the 112 atlas glyphs. The 94 ASCII glyphs
			// take 0 to 93, and the Polish letters take 94 to 111.
			if (offset >= -1 && offset < 112)
				index = offset;
		}

		return index;
	}



	// Each character of the list packs two widths, high byte first.
	// A low byte of 0xFF in the last character marks an odd count.
	private static int[] parseWidths(String widthList)
	{
		if (widthList == null || widthList.length() == 0)
			return null;

		int length = widthList.length();
		int[] result = new int[(length << 1) - (((widthList.charAt(length - 1) & 0xFF) == 0xFF) ? 1 : 0)];

		for (int i = 0, outIndex = 0; i < length; ++i) {
			int cur = widthList.charAt(i);

			result[outIndex++] = (cur >>> 8) & 0xFF;

			// Skips the padding byte of an odd count.
			if (outIndex < result.length) {
				result[outIndex++] = cur & 0xFF;
			}
		}

		return result;
	}



	public final int charWidth(int ch)
	{
		int offset = mapChar(ch);

		if (offset == -1)
			return spaceWidth;

		if (offset >= 0 && offset < 112)
			return glyphWidths[offset];

		return 0;
	}



	public final int stringWidth(String string)
	{
		int width = 0;
		int len = string.length();

		for (int i = 0; i < len; ++i)
			width += charWidth(string.charAt(i));

		return width;
	}

	public final void draw(Graphics2 g, String s, int x, int y, int align)
	{
		drawStringClipped(g, s, x, y, align, -1);
	}

	public final void drawStringClipped(Graphics2 g, String s, int x, int y, int align, int clip)
	{
		if (s == null || s.length() == 0)
			return;

		// 'clip' is the maximum count of characters to draw;
		// -1 draws the whole string.
		if (clip == -1 || clip > s.length())
			clip = s.length();

		// Save the original clip rectangle so that we can restore it
		// later on.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		int initialX = 0;

		// 2 centres the text, 1 right-aligns it
		if (align == 2) {
			// Alignment uses the width of the whole string even when fewer characters are drawn,
			// so partly drawn text stays where the full text will be.
			initialX = -(stringWidth(s) >> 1);
		} else if (align == 1) {
			initialX = -stringWidth(s);
		}


		for (int i = 0; i < clip; ++i) {
			int glyphIndex = mapChar(s.charAt(i));

			// Characters the font lacks are skipped without advancing x, which matches the zero
			// width charWidth gives them.
			if (glyphIndex >= -1) {
				if (glyphIndex == -1) {
					// Space
					x += spaceWidth;
				} else {
					int glyphWidth = glyphWidths[glyphIndex];

					// Clip to the glyph's cell
					g.clipRect(x + initialX, y, glyphWidth, lineHeight);

					// Shift the atlas so that the glyph lands in the cell
					g.drawImage(glyphImage, x + initialX - glyphOffsets[glyphIndex], y, 20);

					x += glyphWidth;

					// Restore the original clip rectangle.
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
		}
	}
}
