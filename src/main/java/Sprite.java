/*
 * Loads one image through the midlet by resource id and sub-index, keeps its width and height, and
 * draws it at its top-left corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public Image	image;
	public int		width;
	public int		height;


	public Sprite (StuntmanMIDlet midlet, int resourceId, int subIndex)
	{
		image = midlet.loadImage (resourceId, subIndex);

		width = image.getWidth ();
		height = image.getHeight ();
	} /* Sprite () */


	public final void draw (Graphics graphics, int x, int y)
	{
		graphics.drawImage (image, x, y, Graphics.TOP | Graphics.LEFT);
	} /* draw () */

} /* Sprite */
