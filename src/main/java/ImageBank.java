/*
 * Loads the game's PNG images once at construction, some into numbered slots of images and some
 * into named fields, and offers two static helpers that draw a single w-by-h cell of a sprite
 * sheet. Each helper clips to the target rectangle, shifts the whole image so that cell lands
 * under the clip, then resets the clip.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {

	public StringBuffer pathBuilder = null;
	public Image loadedImage = null;

	public Image menuFontImage;
	public Image fmImage;
	public Image[] arrowImages;
	public Image bigArrowImage;
	public Image wordRenImage;
	public Image images[] = new Image[70];

	public ImageBank(GameCore c) {
		try {
			images[0] = Image.createImage("/res/cplogo.png");
			images[1] = Image.createImage("/res/cplogo.png");
			images[2] = null;
			images[3] = Image.createImage("/res/gamename.png");
			images[4] = null;
			images[5] = null;
			images[6] = Image.createImage("/res/65.png");
			images[7] = Image.createImage("/res/char.png");
			images[8] = Image.createImage("/res/cplogo.png");
		} catch (Exception e) {
			// Any failed load in this block sets c.screen to 20, and slots after the failing
			// one stay null. The named images below still load.
			c.screen = 20;
		}

		menuFontImage = loadImage("menufont");
		fmImage = loadImage("fm");
		arrowImages = new Image[2];
		for (int i = 0; i < arrowImages.length; i++) {
			arrowImages[i] = loadImage("arrow" + i);
		}
		bigArrowImage = loadImage("bigarrow");
		wordRenImage = loadImage("wordren");
	}

	private Image loadImage(String name) {
		// On IOException the name is printed and loadedImage is returned, still holding the
		// previous successful load or null.
		pathBuilder = new StringBuffer("/res/");
		pathBuilder.append(name);
		pathBuilder.append(".png");
		try {
			loadedImage = Image.createImage(pathBuilder.toString());
			pathBuilder = null;
		} catch (IOException e) {
			System.out.println("s:" + name + "  e:" + e.toString());
		}
		return loadedImage;
	}

	public static void drawFlipped(Graphics g, Image img, int readStartX, int x, int y, int w, int h,
			int clipStartX, int clipStartY, int clipW, int clipH, int transType) {
		g.setClip(x, y, w, h);
		switch (transType) {
		case 0:
			g.drawImage(img, x - readStartX * w, y, 0x14);
			break;
		case 1:
			int readX = img.getWidth() / w - readStartX;
			// 0x2000 is DirectGraphics.FLIP_HORIZONTAL, so cells count from the mirrored image's
			// right edge: with width 64, w 16 and readStartX 1, readX is 3, the image goes at x -
			// 32, and the clip shows cell 1 mirrored.
			DirectUtils.getDirectGraphics(g).drawImage(img, x - readX * w + w, y, 0x14, 0x2000);
			break;
		}
		g.setClip(0, 0, clipW - clipStartX, clipH - clipStartY);
	}

	public static void drawClippedRegion(Graphics g, Image img, int readStartX, int readStartY, int x, int y, int w,
			int h, int clipStartX, int clipStartY, int clipW, int clipH) {
		g.setClip(x, y, w, h);
		// 0x14 is Graphics.TOP | LEFT; readStartY shifts the image by whole rows just as
		// readStartX does by columns.
		g.drawImage(img, x - readStartX * w, y - readStartY * h, 0x14);
		g.setClip(0, 0, clipW - clipStartX, clipH - clipStartY);
	}

}// class
