/*
 * Holds one UI element whose kind selects how it paints and measures itself: 1 plain text, 2
 * image, 3 text in a bordered box, 4 text in a white frame, 5 scroll-bar track, 6 scroll-bar
 * thumb. Borders and scroll-bar caps are cut from shared midlet images by narrowing the clip,
 * drawing at an offset, then restoring the clip. getContentWidth and getContentHeight give the
 * sizes that menu layout and scrolling rely on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
{
	public StuntmanMIDlet midlet;

	// Type/usage.
	public int			kind;

	// Image widget.
	public Image		image;
	public int			imageWidth;
	public int			imageHeight;

	// Text widget.
	public int			textWidth;
	public char[]		text;
	public int[]		lineStarts;
	public int[]		lineWidths;
	public byte[]		fontIndices;

	// Text & highlight widget.
	public int			textColor;
	public int			alignment;

	// Highlight padding.
	public int			padding;

	// Scrollbar widget.
	public int			frameHeight;


	public Widget (StuntmanMIDlet midlet, int w, int h)
	{
		this.midlet = midlet;

		// A zero width or height leaves image null.
		if (w * h != 0)
			image = midlet.createFilledImage (w, h, 0);
	} /* Widget () */


	/**
	 * Copies every field by reference, so the text and line arrays are shared with source rather
	 * than duplicated.
	 */
	public final void setImage (Widget source)
	{
		textWidth = source.textWidth;
		text = source.text;
		lineStarts = source.lineStarts;
		lineWidths = source.lineWidths;
		fontIndices = source.fontIndices;
		textColor = source.textColor;
		alignment = source.alignment;
		padding = source.padding;
		frameHeight = source.frameHeight;

		if (source.image != null)
			setImage (source.image);
		// setImage(Image) above forces kind to 2, so the source's kind must be copied after it.
		kind = source.kind;
	} /* setImage () */


	public final void setImage (Image image)
	{
		kind = 2;
		imageWidth = image.getWidth ();
		imageHeight = image.getHeight ();
		this.image = image;
	} /* setImage () */


	public final void paint (Graphics graphics, int x, int y, int flags)
	{
		int		lineIndex;
		int		clipX;
		int		clipY;
		int		clipWidth;
		int		clipHeight;
		int		textHeight;

		// Graphics.clipRect only intersects the clip, so the original clip is saved here and
		// restored after each piece.
		clipX = graphics.getClipX ();
		clipY = graphics.getClipY ();
		clipWidth = graphics.getClipWidth ();
		clipHeight = graphics.getClipHeight ();

		switch (kind)
		{
			case 1:	// Text only.
			case 3:	// Highlight.
			case 4:	// Title.
				if (kind == 3)
				{
					int		overlayWidth, overlayHeight;

					overlayWidth = getContentWidth ();
					overlayHeight = getContentHeight ();

					textHeight = 0;

					// Sums the font heights of every line, so the box can centre the text
					// vertically.
					for (lineIndex = 0; lineIndex < fontIndices.length; lineIndex++)
						textHeight += midlet.fonts [fontIndices [lineIndex]].getHeight ();

					graphics.setColor (0x744D25);
					graphics.fillRect (x, y, overlayWidth, overlayHeight);

					// Top-left corner.
					graphics.clipRect (x, y, 6, 7);
					// The border is 6 pixels on the left, 3 on the right, 7 on top and 5 on the
					// bottom. Each corner clips to that size and shifts tileImage so that the
					// wanted region falls inside the clip.
					graphics.drawImage (midlet.tileImage,
						x, y, Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Top-right corner.
					graphics.clipRect (x + overlayWidth - 3, y, 3, 7);
					graphics.drawImage (midlet.tileImage,
						x + overlayWidth - 3 - 14,
						y, Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Bottom-left corner.
					graphics.clipRect (x,
						y + overlayHeight - 5,
						6, 5);
					graphics.drawImage (midlet.tileImage,
						x,
						y + overlayHeight - 5 - 15,
						Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Bottom-right corner.
					graphics.clipRect (x + overlayWidth - 3,
						y + overlayHeight - 5,
						3, 5);
					graphics.drawImage (midlet.tileImage,
						x + overlayWidth - 3 - 14,
						y + overlayHeight - 5 - 15,
						Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Top.
					graphics.clipRect (x + 6, y,
						overlayWidth - (6 + 3),
						7);
					// The straight edges are drawn from their own images, clipped to the length
					// between the corners.
					graphics.drawImage (midlet.topBorderImage,
						x + 6, y, Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Bottom.
					graphics.clipRect (x + 6,
						y + overlayHeight - 5,
						overlayWidth - (6 + 3),
						5);
					graphics.drawImage (midlet.bottomBorderImage,
						x + 6,
						y + overlayHeight - 5,
						Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Left.
					graphics.clipRect (x,
						y + 7,
						6,
						overlayHeight - (7 + 5));
					graphics.drawImage (midlet.leftBorderImage,
						x, y + 7,
						Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Right.
					graphics.clipRect (x + overlayWidth - 3,
						y + 7,
						3,
						overlayHeight - (7 + 5));
					graphics.drawImage (midlet.leftShadowImage,
						x + overlayWidth - 3,
						y + 7,
						Graphics.TOP | Graphics.LEFT);
					graphics.setClip (clipX, clipY, clipWidth, clipHeight);

					// Centre the text vertically inside the border.
					x += 6;
					// With the natural height from getContentHeight (text + 14 + 2*padding), the
					// first term is 0, so the text starts 9 + padding pixels down: the 7-pixel top
					// border plus a 2-pixel gap.
					y += ((overlayHeight - textHeight -
						2 - 7 - 5 - (padding << 1)) >> 1) +
						7 + 2 + padding;
				}
				else if (kind == 4)
				{
					graphics.setColor (0xFFFFFF);
					// drawRect covers width+1 by height+1 pixels, so the -1 keeps the outline
					// inside the size from getContentWidth and getContentHeight.
					graphics.drawRect (x, y, getContentWidth () - 1, getContentHeight () - 1);

					x += 2;
					y += 4;
				}

				graphics.setColor (textColor);

				for (lineIndex = 0; lineIndex < fontIndices.length; lineIndex++)
				{
					graphics.setFont (midlet.fonts [fontIndices [lineIndex]]);
					graphics.drawChars (text, lineStarts [lineIndex] + 1,
						lineStarts [lineIndex + 1] - lineStarts [lineIndex] - 1,
						x + ((textWidth - lineWidths [lineIndex]) *
						(alignment == Graphics.LEFT ? 0 : (alignment == Graphics.HCENTER ? 1 : 2)) >> 1),
						y, Graphics.TOP | Graphics.LEFT);
					y += midlet.fonts [fontIndices [lineIndex]].getHeight ();
				}
				break;

			case 2:	// Image.
				// The clip limits drawing to the image's own size, and flags is passed through as
				// the anchor.
				graphics.clipRect (x, y, imageWidth, imageHeight);
				graphics.drawImage (image, x, y, flags);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);
				break;

			// The track is 10 pixels wide, with 7-pixel caps taken from tileImage and the middle,
			// frameHeight - 14 pixels, filled from scrollTrackImage.
			case 5:	// Scroll-bar track.
				graphics.clipRect (x,
					y, 10, 7);
				graphics.drawImage (midlet.tileImage, x - 27,
					y - 8, Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);

				graphics.clipRect (x, y + frameHeight - 7,
					10, 7);
				graphics.drawImage (midlet.tileImage,
					x - 17,
					y + frameHeight - 7 - 13,
					Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);

				graphics.clipRect (x,
					y + 7, 10,
					frameHeight - 7 - 7);
				graphics.drawImage (midlet.scrollTrackImage,
					x, y + 7, Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);
				break;

			case 6:	// Scroll-bar thumb.
				// The thumb is 12 pixels wide, with a 3-pixel top cap and a 4-pixel bottom cap;
				// the middle comes from scrollThumbImage.
				graphics.clipRect (x,
					y, 12, 3);
				graphics.drawImage (midlet.tileImage,
					x - 27, y,
					Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);

				graphics.clipRect (x,
					y + frameHeight - 4, 12, 4);
				graphics.drawImage (midlet.tileImage,
					x - 27,
					y + frameHeight - 4 - 4,
					Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);

				graphics.clipRect (x,
					y + 3, 12,
					frameHeight - 3 - 4);
				graphics.drawImage (midlet.scrollThumbImage,
					x, y + 3, Graphics.TOP | Graphics.LEFT);
				graphics.setClip (clipX, clipY, clipWidth, clipHeight);
				break;
		}
	} /* paint () */


	public final int getContentHeight ()
	{
		int		height = 0, lineIndex;

		switch (kind)
		{
			case 1:	// Text only.
			case 3:	// Highlight.
			case 4:	// Title.
				if (kind == 3)
				{
					// 14 pixels is the 7-pixel top border, the 5-pixel bottom border and the
					// 2-pixel text gap, plus padding above and below; the box is never shorter
					// than 12.
					height += 14 + (padding << 1);
				}
				else if (kind == 4)
					height += 5;

				for (lineIndex = 0; lineIndex < fontIndices.length; lineIndex++)
					height += midlet.fonts [fontIndices [lineIndex]].getHeight ();

				if (kind == 3 && height < 12)
					height = 12;
				break;

			case 5:	// Scroll-bar track.
			case 6:	// Scroll-bar thumb.
				height = frameHeight;
				break;

			case 2:	// Image.
				height = imageHeight;
				break;
		}

		return (height);
	} /* getContentHeight () */


	public final int getContentWidth ()
	{
		int		width = 0;

		switch (kind)
		{
			case 1:	// Text only.
				width = textWidth;
				break;

			case 5:	// Scroll-bar track.
				width = 10;
				break;

			case 6:	// Scroll-bar thumb.
				width = 12;
				break;

			case 2:	// Image.
				width = imageWidth;
				break;

			case 3:	// Highlight.
				// Adds the 6-pixel left and 3-pixel right borders painted for kind 3.
				width = textWidth + 6 + 3;
				break;

			case 4:	// Title.
				width = textWidth + 4;
				break;
		}

		return (width);
	} /* getContentWidth () */


	public final Graphics getGraphics ()
	{
		// Image.getGraphics throws IllegalStateException for an immutable image, and image is null
		// if the widget was built with a zero size and never given one.
		return (image.getGraphics ());
	} /* getGraphics () */

} /* Widget */
