package billiards;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This class implements a scrolling screen containing game credits as text.
 * Credits text scrolls upward. The animation loop calculates the scroll offset
 * and repaints on each iteration. The application exits once the
 * last line reaches the center of the screen, or if the user presses a key.
 */
public class CreditsScreen extends Canvas implements Runnable {

    public StringTable stringTable = null;
    public String creditLines[] = {
            "\u7a0b\u5e8f:",
            "Alex Reed",
            "Sam Hart",
            " \u8bbe\u8ba1: ",
            "Chris Lane",
            " \u7f8e\u672f:",
            "Jordan Pike",
            " \u6280\u672f\u6587\u6863: ",
            "Sam Hart",
            "Chris Lane",
            " \u6d4b\u8bd5: ",
            "Taylor Moss",
            " \u8ba1\u5212: ",
            "Morgan Dale",
            " \u51fa\u54c1: ",
            "Chris Lane",
            "      ",
            "   \u00a9 Example Studio,2003   "

    };
    /**
     * 1 while scrolling, 0 when stopped by a key, -1 once the last line passes centerY. Being
     * static and left at 0 after run(), a later CreditsScreen stops at once.
     */
    static int running = 1;
    static int finalDelay;

    static int screenWidth; // display screen width/center
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int scrollY; // screen scroll position

    // create credits canvas
    public CreditsScreen(StringTable stringTable) {
        this.stringTable = stringTable;
        if (this.stringTable != null) {
            this.creditLines[0] = this.stringTable.strings[StringTable.PROGRAMMER];
            this.creditLines[3] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.DESIGNER]).toString();
            this.creditLines[5] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.ARTIST]).toString();
            this.creditLines[7] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.TECH_WRITERS]).toString();
            this.creditLines[10] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.TESTER]).toString();
            this.creditLines[12] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.PLANNER]).toString();
            this.creditLines[14] = new StringBuffer().append(" ").append(this.stringTable.strings[StringTable.PRODUCER]).toString();
        }
        // set display screen size and center
        screenWidth = getWidth();
        // e.g. a 208-pixel screen gives screenHeight 238 and centerY 91.
        screenHeight = getHeight()+30;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2 - 28;
        scrollY = 50; // initially put screen below center
        // start the animation loop
        new Thread(this).start();
    }

    // paints the visible credit lines, leading blanks add
    // extra vertical space
    protected void paint(Graphics g) {
        boolean renderLine;
        int lines = creditLines.length;

        // erase the single frame buffer
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // paint the credits text
        g.setColor(0);
        int startY = scrollY;
        for (int i = 0; i < lines; ++i) {
            startY += 16; // double spaced lines
            for (int j = 0; ; ++j) {
                // check for blank spaces
                if (creditLines[i].charAt(j) == ' ') {
                    startY += 7; // leave space for blank
                    if (j == creditLines[i].length() - 1)
                        break; // line is all blanks
                } else
                    break; // non-blank char, draw line
            }
            // if line is partially visible then draw it
            renderLine = (startY > -16) & (startY < screenHeight);
            if (renderLine)
                g.drawString(creditLines[i], centerX, startY, Graphics.HCENTER | Graphics.TOP);
            // if last line has reached center of window, scroll stops
            if (i == lines - 1 && startY < centerY) {
                running = -1; // stop animation
                finalDelay = 2000; // show final screen for 2 secondes
            }
        }
    }
    // end paint

    // stop credits animation
    protected void keyPressed(int keyCode) {
        // Stops the loop; the final pause only happens if the end was already reached.
        running = 0;
    }


    // animation loop, repaints every 100 ms
    public void run() {

        // Reset here so a key stop exits at once.
        finalDelay = 0; // no final pause unless the end is reached
        while (running > 0) {
            // scrolling speed
            scrollY -= 3;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        if (finalDelay > 0) {
            try {
                Thread.sleep(finalDelay);
            } catch (Exception e) {
            }
        }
        running = 0; // make sure drawing is finished
       BilliardsMIDlet.exitApp();
    }
    // end run
}
