package app.splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class animates the splash screen of the game. The splash screen is
 * made of the logo: some ornaments with an initial letter, followed by a word
 * image. For this screen ImageItems and others high level components aren't
 * used, instead directly drawing onto a Canvas is used. The splash is put,
 * inside the screen, in its center.
 */
public class SplashScreen extends Canvas implements Runnable {

    private Image logoImage; // ornaments and initial letter
    private Image nameImage; // word image
    private Image titleImage; // title image
    private Image blinkImage; // blinking hint image
    /**
     * Layer 0 is the logo; layers 1 to 4 are the name image strips, top to bottom.
     */
    private ParallaxLayer layers[] = new ParallaxLayer[5]; // parallax layers
    public int layerOffsetX; // pixel offset
    public int layerSpacing;
    // horizontal motion: sign is direction, magnitude is moving ticks
    private final int horizontalMotion[] = { 0, -4, -3, -2, -1 };
    // vertical motion, same format
    private final int verticalMotion[] = { 3, 0, 0, 0, 0 };
    // 晃动模式参数，第一层不晃动。
    private final int layerWobble[][] = {
        null,
        { -1, -1, 1, 1, 1, 1, -1, -1 },
        { -1, -1, 1, 1, 1, 1, -1, -1 },
        { -1, -1, 1, 1, 1, 1, -1, -1 },
        { -1, -1, 1, 1, 1, 1, -1, -1 }
    };
    /**
     * Frame at which each layer starts painting and moving; the strips join three frames apart.
     */
    private final int startTicks[] = { 0, 2, 5, 8, 11 };
    private int delay = 50; // time to sleep in ms
    /**
     * -2 shows the /pb.png intro once; then paint takes 3 and run adds 1, so frame falls by 2 each
     * cycle until below -28, when the animation starts at 0.
     */
    private int frame = -2; // frame in animation
    private int screenWidth; // display screen width/center
    private int screenHeight;
    private boolean finished = false; // flag to finish animation
    public boolean done = false; // flag to indicate animation is done

    // splash has 5 parallax layers, the word image is cut into 4 strips
    // hasBlink非零时显示闪烁提示图
    public SplashScreen(int hasBlink) {
        int imageHeight;
        int imageWidth;
        int posX, posY;
        int columnStep;
        int anchorY;
        // Strip heights, top to bottom of the name image; together they cover 39 rows.
        int cropSizeY[] = { 9, 12, 9, 9 }; // size of parallax strips
        final int nameRows = cropSizeY.length;

        // get display screen size
        screenWidth = getWidth();
        screenHeight = getHeight();

        // get images. Background image (colored) representing the
        // the logo comes first.
        try {
            logoImage = Image.createImage("/res/logo/m.png");
            nameImage = Image.createImage("/res/logo/agus.png");
            titleImage = Image.createImage("/res/logo/t0.png");
            if (hasBlink != 0) {
                this.hasBlink = hasBlink;
                blinkImage = Image.createImage("/res/logo/t1.png");
            }
        } catch (Exception e) {
        }

        // calculate dimensions
        imageHeight = logoImage.getHeight();
        imageWidth = nameImage.getWidth();
        // Also the logo's vertical speed per moving tick.
        layerSpacing = (screenHeight / 2 - imageHeight) / 3;
        // horizontal distance between two strips
        columnStep = 1 + imageWidth + imageWidth / 8;
        // 纵向居中的绝对值
        posY = (screenHeight - imageHeight) / 2 - nameImage.getHeight() / 4;

        // set initial position for background motion
        // 正常起始X
        posX = (screenWidth - (logoImage.getWidth() + 4 * columnStep)) / 2;
        // Starts half its height above the top and drops for three ticks (verticalMotion[0]).
        layers[0] = new ParallaxLayer(logoImage, posX, -imageHeight / 2);
        posX += logoImage.getWidth() - imageWidth;
        // Used as the strips' horizontal speed. Strip col starts (4 - col) speeds to the right and
        // moves left for 4 - col ticks (horizontalMotion), so each ends exactly at its column.
        layerOffsetX = posX / 4;
        layers[0].setAnchorAndClip(0, 0, logoImage.getWidth(), imageHeight);
        layers[0].setMotion(horizontalMotion[0], verticalMotion[0],
            layerOffsetX, layerSpacing, layerWobble[0]);

        // set up the parallax motion of the word image
        anchorY = 0;
        for (int col = 0; col < nameRows; ++col) {
            // set initial position for this column
            posX += columnStep;
            layers[col + 1] = new ParallaxLayer(nameImage,
                posX + (5 - col - 1) * layerOffsetX,
                posY);
            // set clipping
            layers[col + 1].setAnchorAndClip(0, anchorY, imageWidth,
                cropSizeY[col]);
            // set motion behavior
            layers[col + 1].setMotion(horizontalMotion[col + 1],
                verticalMotion[col + 1],
                layerOffsetX, layerSpacing,
                layerWobble[col + 1]);
            // compute anchor for next column layer
            anchorY += cropSizeY[col];
        }
    }

    public static void sleepMillis(int delayMillis) {
        try {
            Thread.sleep(delayMillis);
        } catch (Exception e) {
        }
    }


    /**
     * This method finishs the animation by setting the
     * flag that the animation thread will read.
     */
    // 等待停止动画
    public void waitUntilDone() {
        // Returns only after run() has left its loop and set done; if run() is not running, this
        // never returns.
        finished = true;
        while (!done) {
            sleepMillis(delay);
        }
    }

    /**
     * A key or touch skips the intro image or ends the animation.
     */
    protected void keyPressed(int keyCode) {
        hideNotify();
    }

    protected void pointerPressed(int x, int y) {
        hideNotify();
    }

    public void paint(Graphics g) {
        if (frame < 0) {
            if (frame == -2) {
            	// Anchor.HCENTER | Anchor.TOP
                try {
                	Image imgPB=Image.createImage("/pb.png");
                	g.drawImage(imgPB, screenWidth / 2, 0, Graphics.HCENTER|Graphics.TOP);
                } catch (Exception e) {
                	frame=0;
                }
            } else {
                frame -= 3;
                if (frame < -28)
                    frame = 0;
            }
            return;
        }

        // erase the splash screen
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        // show the title
        if (frame > 10) {
	        g.setColor(0);
	        g.drawImage(titleImage,
	        	    screenWidth / 2,
	        	    (screenHeight  + titleImage.getHeight()) / 2,
	        	    Graphics.HCENTER | Graphics.TOP
	        	);
	        
	        // show the 'blink'
	        if (hasBlink!=0 && frame % 8 < 4) {
	        	g.drawImage(blinkImage,
	        		screenWidth,
	        		screenHeight,
	        		Graphics.RIGHT | Graphics.BOTTOM);
        	}
	        // time out
	        if (frame > 30)
	        	finished=true;
        }

        // animate the layers
        for (int i = 0; i < 5; ++i)
            if (frame >= startTicks[i])
                layers[i].paint(g);
    }

    public void run() {
        // the splash screen animation loop
        while (!finished) {
            repaint();
            serviceRepaints();
            // With delay 50, one frame every 100 ms, so the 30-frame timeout is about 3 s plus
            // paint time.
            sleepMillis(delay * 2);
            frame++;
        }
        done = true;
    }
    
    private int hasBlink=0;

    /**
     * Sets the finished flag, so that animation stops even
     * when invoked by the phone (e.g. incoming call).
     */
    protected void hideNotify() {
        // During the intro phase, jump to the animation instead of stopping.
        if (frame < 0)
            frame = 0;
        else
            finished = true;
    }
}
