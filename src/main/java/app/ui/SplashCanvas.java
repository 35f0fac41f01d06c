/*
 * Full-screen splash that fills the canvas with white and draws one image centred on it. Only the
 * image-taking constructor sets the image and full-screen mode.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.GameCanvas2;

public class SplashCanvas extends GameCanvas2 {

    public Image image;
    /**
     * Fixed at white; nothing here changes it.
     */
    private int backgroundColor = 0xFFFFFF;

    public SplashCanvas() {
    }

    public SplashCanvas(Image splashImage) {
        this.image = splashImage;
        setFullScreenMode(true);
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The image's centre lands on the screen centre over the fill.
        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
