import javax.microedition.lcdui.Image;

/**
 * One image of the ImageTable: a frame cut out of an image strip, shared by every sequence that
 * draws it.
 */
public class ImageHolder {
	public Image image;
	int imageId;
	int frame;
	int users;
}
