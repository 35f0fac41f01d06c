/*
 * Holds the resource paths for fonts and images. A static initializer loads each font into
 * BitmapFont and records the handle it returns; getFont sets cell spacing on a handle before
 * returning it. loadImage maps an index to an image, and appendAmount formats money for labels
 * such as AnimatedCounter's.
 */
package ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.ui.BitmapFont;

public class Assets {

	public static final String fontPaths[] = {
		"/fontBlackSFint.png",
		"/fontWhiteSFintB.png",
		"/fontGold.png",
		"/fontIH.png",
		"/f_smih_grey.png",
		"/fontWhiteQO.png",
		"/fontBlackWO.png",
		"/fontanw.png"
	};
	public static final String imagePaths[] = {
		"/menuBack.png",
		"/menuTop.png",
		"/menuItem.png",
		"/menuItemSel.png",
		"/menuItemPress.png",
		"/gameBack.png",
		"/cards.png",
		"/chips.png",
		"/faces.png",
		"/win.png",
		//card back
				"/cardback0.png",
				"/cardback1.png",
				"/cardback2.png",
				"/cardback3.png",
				"/cardback4.png",
				"/cardback5.png",
				"/cardback6.png",
				
		"/tableOver.png",
				
		"/tableOverWS.png",
		"/arrowUp.png",
		"/arrowDown.png",
		"/avatarUnknown.png",
		"/smallBlind.png",
		"/bigBlind.png",
		"/cardsColour.png"
	};
	/**
	 * Handles returned by BitmapFont, in the same order as fontPaths.
	 */
	private static int fontIndices[] = new int[fontPaths.length];
	static {
		//load fonts
		for(int i = 0; i < fontPaths.length; i++)
			try {
				fontIndices[i] = BitmapFont.loadFont(Image.createImage(fontPaths[i]));
			} catch (IOException exc) {
			}
	}
	
	final public static int getFont(final int font, final int spacingX, final int spacingY){
		BitmapFont.setCellSpacing(fontIndices[font], spacingX, spacingY);
		return fontIndices[font];
	}
	
	public static final Image loadImage(int index) {
		try {
			Image.createImage(imagePaths[index]);
		} catch (IOException exc) {
			System.out.println("Unable to load image: " + imagePaths[index]);
		}
		try {
			return Image.createImage(imagePaths[index]);
		} catch (IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Amounts below 100000 are printed as plain dollars; larger ones as thousands (K), or above
	 * 999999 as millions (M), with at most two truncated decimal digits. Example: 1234567 gives
	 * $1.23M, 150000 gives $150K, and 100050 gives $100.05K.
	 */
	public static final void appendAmount(StringBuffer sb, long amount) {
		boolean decimal = amount > 999999;
		int divider = decimal ? 1000000 : 1000;
		sb.append('$');
		if (amount < 100000) {
			sb.append(amount);
		} else {
			sb.append(amount / divider);

			long remainder = amount % divider;
			if (remainder > 0) {
				sb.append('.');
				// Each pass takes the next digit by dividing divider by ten. It stops once nothing
				// remains, so trailing zeros are not printed.
				for (int digits = 0; remainder > 0 && digits < 2; digits++) {
					divider /= 10;
					sb.append(remainder / divider);
					remainder %= divider;
				}
			}
			
			sb.append(decimal ? 'M' : 'K');
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
