package app.splash;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the rows of a logo layer. A logo layer is the collection of rows that
 * make the logo. A row is a strip of pixels from the image used to make the
 * logo, used to perform some frame by frame translations. The pixels of a row
 * are painted with a clip on the graphics. Each row of a column has a
 * different translation than the rest. The idea of using a clip is to avoid
 * the drawing of unnecessary pixels.
*/
public class ParallaxLayer {
	// 条带所用的源图（标志图或文字图）
    private Image image;
    // 移动方向步长
    private int stepX; // pixels per frame in (x,y) direction
    private int stepY;
    // 竖向晃动模式，不晃动时似乎是null
    private int wobble[]; // wobble pattern
    private int tick; // ticks counted so far
    private int period; // ticks of motion before wobbling starts
    private int length; // number of ticks in wobble pattern
    public int posX, posY; // current screen position
    private int sizeX, sizeY; // clipping size
    private int bitmapX, bitmapY; // top-left corner of bitmap

    /** Creates a new instance of ParallaxLayer */
    public ParallaxLayer(Image image, int x, int y) {
        this.image = image;
        tick = 0;
        period = 0;
        length = 0;
        posX = x;
        posY = y;
    }

    /**
     * Sign of dx/dy picks the direction, sx/sy give the speed, and the magnitude of dx (else dy)
     * is the number of moving ticks; e.g. dx=-4, sx=5 gives stepX=-5 for 4 ticks. With both zero,
     * wobbling starts at once.
     */
    public void setMotion(int dx, int dy, int sx, int sy, int w[]) {
    	//方向+速率，负号表示反方向
        stepX = sx;
        if (dx == 0)
            stepX = 0; // zero
        else if (dx < 0) {
            dx = -dx;
            stepX = -stepX; // negative
        }
        //方向+速率，负号表示反方向
        stepY = sy;
        if (dy == 0)
            stepY = 0; // zero
        else if (dy < 0) {
            dy = -dy;
            stepY = -stepY; // negative
        }
        wobble = w;
        // assume x==0 and y==0 is a wobble pattern
        if (dx != 0)
            period = dx;
        else if (dy != 0)
            period = dy;
        // Without a pattern, length stays 0, so every wobble tick restarts and the position holds
        // still.
        if (wobble != null)
        	//晃动存在时记录其长度
            length = wobble.length;
    }

    /**
     * The bitmap is drawn shifted by (ax, ay), so its pixel (ax, ay) lands at posX/posY and only
     * the cx by cy strip below it shows.
     */
    public void setAnchorAndClip(int ax, int ay, int cx, int cy) {
        sizeX = cx;
        sizeY = cy;
        bitmapX = ax;
        bitmapY = ay;
    }

    /** Paints one frame of the animation to the given graphics context */
    public void paint(Graphics g) {
        // update position or wobble step according to current tick
        if (tick < period) {
            // still moving
            posX += stepX;
            posY += stepY;
        } else {
            // wobble stepping
            int wobbleIdx = tick - period;
            // restart the wobble pattern
            if (wobbleIdx >= length) {
                // Resetting tick to period loops the pattern; after tick++ the next index is 1.
                wobbleIdx = 0;
                tick = period;
            }
            //晃动行步进
            if (wobble != null)
                posY += wobble[wobbleIdx];
        }
        // clip to this strip then paint
        g.setClip(posX, posY, sizeX, sizeY);
        // Anchor.LEFT | Anchor.TOP
        g.drawImage(image, posX - bitmapX, posY - bitmapY, Graphics.LEFT|Graphics.TOP);
        // increment tick counter
        tick++;
    }
}
