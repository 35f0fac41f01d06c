/*
 * Intro screen that reveals a logo in random 8x8 tiles over a background assembled from 32x32
 * pieces. create loads both images, and prepareBuffer renders the background once into an
 * off-screen image. run, meant for its own thread, marks more tiles as revealed every 50 ms frame
 * and repaints. paint copies the buffer and draws every revealed tile on top. Once all tiles are
 * shown, a StopDelayTask ends the loop through stop about 1.5 seconds later.
 */
package app.ui;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.GameCanvas2;

public class LogoRevealCanvas extends GameCanvas2 implements Runnable {
    
    /**
     * Returns null instead of throwing when either resource image cannot be loaded.
     */
    public static final LogoRevealCanvas create() {
        Image bg = null;
        Image logo = null;
        
        try {
            bg = Image.createImage("/lib-intro_bg.png");
            logo = Image.createImage("/lib-intro_magmic_logo.png");
        } catch (Exception e) {
            return null;
        }
        
        return new LogoRevealCanvas(bg, logo);
    }
    
    private LogoRevealCanvas() {
    }
    private static final int TILE_SIZE = 8;
    private static final int BG_TILE_SIZE = 32;
    private static final int FRAME_TIME = 50;
    private Image bgImage;
    private Image logoImage;
    private int canvasWidth;
    private int canvasHeight;
    private int logoWidth;
    private int logoHeight;
    private int rows;
    private int cols;
    private byte[] order;
    private boolean[] revealed;
    private int revealedCount;
    private boolean running = true;
    /**
     * The initial 8 is replaced in the constructor by the centring margin.
     */
    private int tileOffsetX = 8;
    private int tileOffsetY = 8;
    private Image buffer = null;
    private final Object lock = new Object();
    
    private LogoRevealCanvas(Image bg, Image logo) {
        bgImage = bg;
        logoImage = logo;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        
        if (bg == null) {
            throw new NullPointerException();
        }
        
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        // Integer division drops partial tiles: a 100-pixel-wide logo gives 12 columns, and its
        // last 4 pixels are never revealed.
        rows = logoHeight / TILE_SIZE;
        cols = logoWidth / TILE_SIZE;
        // Each entry is a tile index in row-major order, so tile i sits at column i%cols and row
        // i/cols.
        order = new byte[rows * cols];
        
        for (int i = 0; i < order.length; i++) {
            order[i] = (byte) i;
        }
        
        revealed = new boolean[rows * cols];
        
        for (int i = 0; i < revealed.length; i++) {
            revealed[i] = false;
        }
        
        Random random = new Random();
        
        // Shuffle the reveal order twice
        for (int pass = 0; pass < 2; pass++) {
            // Each pass swaps position i with a random j from i to the end. Masking with MAX_VALUE
            // keeps the random value non-negative before the modulo.
            for (int i = 0; i < order.length; i++) {
                int j = i + (random.nextInt() & Integer.MAX_VALUE) % (order.length - i);
                byte temp = order[j];
                order[j] = order[i];
                order[i] = temp;
            }
        }
        
        // Centres the grid of whole background tiles. A 176x208 screen holds 5x6 tiles, leaving
        // margins of (176-160)/2=8 and (208-192)/2=8.
        int tilesX = canvasWidth / BG_TILE_SIZE * BG_TILE_SIZE;
        int tilesY = canvasHeight / BG_TILE_SIZE * BG_TILE_SIZE;
        tileOffsetX = (canvasWidth - tilesX) / 2;
        tileOffsetY = (canvasHeight - tilesY) / 2;
    }
    
    /**
     * Frame n reveals n+1 more tiles in shuffled order, so after n frames n(n+3)/2 are shown. 96
     * tiles take 13 frames, since 12 frames show only 90.
     */
    public final void run() {
        int frame = 1;
        Thread timerThread = null;
        
        while (running) {
            try {
                long start = System.currentTimeMillis();
                
                for (int i = 0; i <= frame && revealedCount < order.length; i++) {
                    int tile = order[revealedCount++];
                    revealed[tile] = true;
                }
                
                frame++;
                
                // The null check starts only one stop timer. Frames keep repainting until the
                // timer calls stop.
                if (revealedCount >= order.length && timerThread == null) {
                    timerThread = new Thread(new StopDelayTask(this));
                    timerThread.start();
                }
                
                refresh();
                // When a frame takes longer than 50 ms this is negative. Thread.sleep then throws
                // IllegalArgumentException, the outer catch swallows it, and the next frame starts
                // at once.
                long elapsed = FRAME_TIME - (System.currentTimeMillis() - start);
                
                try {
                    Thread.sleep(elapsed);
                } catch (InterruptedException e) {
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * serviceRepaints blocks until the pending paint has run, so drawing time is included in the
     * frame's timing.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }
    
    /**
     * buffer must already hold the background from prepareBuffer. Tiles are placed relative to the
     * centred logo, whose left margin is (canvasWidth - logoWidth) >> 1.
     */
    public final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        for (int i = 0; i < revealed.length; i++) {
            if (revealed[i]) {
                int tileX = i % cols * TILE_SIZE;
                int tileY = i / cols * TILE_SIZE;
                drawTile(g, logoImage, (canvasWidth - logoWidth >> 1) + tileX, (canvasHeight - logoHeight >> 1) + tileY, TILE_SIZE, TILE_SIZE, tileX, tileY);
            }
        }
    }
    
    /**
     * Nine-slice fill. Corners come from the sheet's corner cells at source offsets 0 and 64,
     * edges and interior from the middle cells at 32, all placed on the centred grid. A 176-wide
     * screen has 5 columns: corners at x=8 and x=136, and 3 inner tiles at 40, 72 and 104.
     */
    private void drawTiles(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int tilesX = canvasWidth / BG_TILE_SIZE;
        int tilesY = canvasHeight / BG_TILE_SIZE;
        drawTile(g, bgImage, tileOffsetX, tileOffsetY, BG_TILE_SIZE, BG_TILE_SIZE, 0, 0);
        int posX = BG_TILE_SIZE + tileOffsetX;
        int posY = tileOffsetY;
        // Two of the columns and two of the rows go to the corners and edges.
        int innerTilesX = tilesX - 2;
        int innerTilesY = tilesY - 2;
        
        for (int i = 0; i < innerTilesX; i++) {
            drawTile(g, bgImage, posX, posY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE, 0);
            posX += BG_TILE_SIZE;
        }
        
        drawTile(g, bgImage, canvasWidth - tileOffsetX - BG_TILE_SIZE, tileOffsetY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE * 2, 0);
        posY += BG_TILE_SIZE;
        
        for (int i = 0; i < innerTilesY; i++) {
            drawTile(g, bgImage, tileOffsetX, posY, BG_TILE_SIZE, BG_TILE_SIZE, 0, BG_TILE_SIZE);
            drawTile(g, bgImage, canvasWidth - tileOffsetX - BG_TILE_SIZE, posY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE * 2, BG_TILE_SIZE);
            posX = BG_TILE_SIZE + tileOffsetX;
            
            for (int j = 0; j < innerTilesX; j++) {
                drawTile(g, bgImage, posX, posY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE);
                posX += BG_TILE_SIZE;
            }
            
            posY += BG_TILE_SIZE;
        }
        
        drawTile(g, bgImage, tileOffsetX, canvasHeight - BG_TILE_SIZE - tileOffsetY, BG_TILE_SIZE, BG_TILE_SIZE, 0, BG_TILE_SIZE * 2);
        drawTile(g, bgImage, canvasWidth - tileOffsetX - BG_TILE_SIZE, canvasHeight - BG_TILE_SIZE - tileOffsetY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE * 2, BG_TILE_SIZE * 2);
        posX = BG_TILE_SIZE + tileOffsetX;
        posY = canvasHeight - BG_TILE_SIZE - tileOffsetY;
        
        for (int i = 0; i < innerTilesX; i++) {
            drawTile(g, bgImage, posX, posY, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE, BG_TILE_SIZE * 2);
            posX += BG_TILE_SIZE;
        }
    }
    
    /**
     * Must be called before the canvas is first painted. img must be mutable, since getGraphics is
     * called on it.
     */
    public final void prepareBuffer(Image img) {
        buffer = img;
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        drawTiles(g);
    }
    
    // Draws the (srcX, srcY) region of the sprite at (x, y), restoring the clip afterwards
    private void drawTile(Graphics g, Image sprite, int x, int y, int width, int height, int srcX, int srcY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // setClip replaces the caller's clip for the duration of the draw instead of intersecting
        // with it.
        g.setClip(x, y, width, height);
        g.drawImage(sprite, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * The run loop exits after it finishes its current frame.
     */
    public final void stop() {
        running = false;
    }
}
