/*
 * Builds and draws a scrollable full-screen text page. The constructor picks one of the model's
 * texts, or composes one from unit stats, wraps it into lines measured with the model's small
 * font, and derives page and scroll metrics. paint draws a title bar, the window of lines starting
 * at firstLine, and wedge-shaped scroll markers. scrollUp and scrollDown move firstLine and
 * scrollOffset within their limits, and after releaseLines the page can no longer be painted.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPage {

  public GameCore game;
  /**
   * Selects which bottom-corner label calls paint makes, for values 0 to 3; any other value makes
   * none.
   */
  public int kind;
  public int lineCount;
  public int firstLine;
  public int screenWidth;
  public int screenHeight;
  public int linesPerPage;
  /**
   * scrollStep times linesPerPage; scrollDown uses it to keep scrollOffset plus this span within
   * screenHeight - 20.
   */
  public int pageSpan;
  public int scrollStep;
  public int scrollOffset;

  public String title;
  public String text;
  public int textWidth;
  public int lineHeight;
  public String[] lines;


    public TextPage(GameCore g, String t, int k, int n, int u) {
        // Writes into the shared model, resetting its selectedIndex to 1 whenever a page is built.
        g.selectedIndex = 1;
        game = g;
        kind = k;
        firstLine = 0;
        screenWidth = GameCore.baseWidth;
        screenHeight = GameCore.randomRange;
        title = t;
    // n selects the source text. Values outside 0 to 5 leave text null, and text.length() below
    // then throws.
    switch(n) {
    case 0:
        text = g.helpText;
        break;
    case 1:
        text = g.aboutText;
        break;
    case 2:
        text = g.storyTexts[g.playerCount];
        break;
    case 3:
        StringBuffer strBf = new StringBuffer();
        // Produces three rows of the form "1 ------ stat", joined by "\n\r", which the wrapper
        // below treats as a single break.
        for(int myi = 0; myi < 3; myi++) {
            strBf.append(myi+1);
            strBf.append(" ------ ");
            strBf.append(g.unitStats[myi]);
            if(myi<2) {
                strBf.append("\n\r");
            }
        }


        text = strBf.toString() ;
        System.out.println("len:" + text.length());


        break;
    case 4:
        text = g.feeNotice;
        break;
    case 5:
        text = g.feeFailMessage;
        break;
    }
    textWidth = screenWidth - 24;
        lineHeight = g.smallFont.charWidth('国') + 4;
        // For example, a height of 320 with a lineHeight of 16 gives 270 / 16 = 16 lines per page.
        linesPerPage = (screenHeight - 50) / lineHeight;
        int len = text.length();
        int txtOffset = 0;
        int txtIndex = 0;
        int widthLen = 0;
    // split the text into lines at line breaks or when the line gets too wide
    Vector t2 = new Vector();
    Vector t3 = new Vector();
        while(txtOffset < len) {
        t2.addElement(new Integer(txtIndex));
            while(true) {
            if((text.charAt(txtOffset) == '\n') || (text.charAt(txtOffset) == '\r') ) {
            t3.addElement(new Integer(txtOffset - txtIndex));
                // Any pair of break chars, such as \r\n, \n\r or \n\n, is consumed as one break; a
                // lone break char is consumed by itself.
                if(txtOffset + 1 < len && ((text.charAt(txtOffset + 1) == '\r') || (text.charAt(txtOffset + 1) == '\n')) ) {
                    txtOffset += 2;
                } else {
                    txtOffset++;
                }
            txtIndex = txtOffset;
            t2.addElement(new Integer(txtIndex));
            widthLen = 0;
                // A trailing break leaves a start offset equal to len, so the step after the loop
                // records a zero-length last line for it.
                if(txtOffset >= len) {
                    break;
                }
            }
        widthLen += g.smallFont.charWidth(text.charAt(txtOffset));
            txtOffset++;
            // Wraps once the measured width reaches textWidth - lineHeight. The char that crosses
            // the limit stays on the current line.
            if((widthLen >= (textWidth - lineHeight)) || (txtOffset >= len)  ) {
                break;
            }
        }
        widthLen = 0;
        t3.addElement(new Integer(txtOffset - txtIndex));
        txtIndex = txtOffset;
    }
    int[] x1 = new int[t2.size()];
    int[] x2 = new int[t3.size()];
    lines = new String[t2.size()];
    lineCount = lines.length;
    Enumeration e1 = t2.elements();
    Enumeration e2 = t3.elements();
    int myii = 0;
    while(e1.hasMoreElements() && e2.hasMoreElements()) {
        Integer xxx1 = (Integer)e1.nextElement();
        Integer xxx2 = (Integer)e2.nextElement();

        x1[myii] = xxx1.intValue();
        x2[myii] = xxx2.intValue();
        lines[myii] = text.substring(x1[myii],x1[myii] + x2[myii] );
        myii++;

    }

        // For example, a height of 320 with 60 lines gives 300 / 60 = 5 per line. Empty text
        // produces no lines, and this division then throws.
        scrollStep = (screenHeight - 20) / lines.length;
        if (scrollStep <= 0){
            scrollStep = 1;
        }

        pageSpan = scrollStep * linesPerPage;

    }

  public final void paint(Graphics g) {

        g.setColor(0, 0, 0);
          g.fillRect(0, 0, GameCore.baseWidth, GameCore.randomRange);
        g.setColor(0xebce04);
        g.setFont(game.smallFont);
          g.drawString(title, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(0, 24, GameCore.baseWidth, 24 );
        int scrollEvenAble = 0;
        // Codes used by drawArrows: 1 means everything fits and no marker is drawn, 0 means both
        // markers, 3 means the view is at the top, and 2 means it is at the bottom.
        if(lineCount <= linesPerPage ) {
            scrollEvenAble = 1;
        }
    int yOffset = 32;
        for (int i = 0; (i < linesPerPage) && ((i + firstLine) < lineCount); i++) {
            g.drawString(lines[i + firstLine],12,yOffset, 0x00000010 | Graphics.LEFT | Graphics.TOP);
            yOffset += lineHeight;
        }
        if(scrollEvenAble == 0) {
          if(firstLine == 0) {
              scrollEvenAble = 3;
          }
          if(firstLine + linesPerPage >= lineCount) {
              scrollEvenAble = 2;
          }
        }
    g.setFont(game.smallFont);
    switch(kind) {
    case 0:

        g.drawString("", 2, GameCore.randomRange - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("", GameCore.baseWidth - 2, GameCore.randomRange - 2 , Graphics.RIGHT | Graphics.BOTTOM);
        break;
    case 1:
        g.drawString("", GameCore.baseWidth - 2 , GameCore.randomRange - 2 , Graphics.RIGHT | Graphics.BOTTOM);
        break;
    case 2:


        g.drawString("", 2,GameCore.randomRange - 2,Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("", GameCore.baseWidth - 2, GameCore.randomRange - 2 , Graphics.RIGHT | Graphics.BOTTOM);
        break;
    case 3:

        g.drawString("", 2,GameCore.randomRange - 2,Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("", GameCore.baseWidth - 2, GameCore.randomRange - 2 , Graphics.RIGHT | Graphics.BOTTOM);
        break;
    default:
      break;
    }
        drawArrows(g, scrollEvenAble);

  }



    private static void drawArrows(Graphics g, int evenable) {
        final int y = GameCore.randomRange;
        final int w = GameCore.halfBaseWidth;

        // Restricts drawing to an 11-pixel strip above the bottom edge, so only part of each
        // 20-pixel circle's wedge is visible.
        g.setClip(0, GameCore.randomRange - 2 - 13 , GameCore.baseWidth, 11);

        switch(evenable) {
            case 0:
                // The 45 to 135 degree wedge sits left of centre and the 228 to 318 degree wedge
                // sits right of it. At the top only the first is drawn, and at the bottom only the
                // second.
                g.fillArc(w - 20, y - 20, 20, 20, 45, 90);
                g.fillArc(w - 7, y - 20, 20, 20, 228, 90);
                break;
            case 3:
                g.fillArc(w - 20, y - 20, 20, 20, 45, 90);
                break;
            case 2:
                g.fillArc(w - 7, y - 20, 20, 20, 228, 90);
                break;
            case 1:
        }
        g.setClip(0, 0, GameCore.baseWidth, GameCore.randomRange);

  }

  public final void scrollUp() {
        if (firstLine > 0){
            firstLine -= 1;
        }
        if (scrollOffset > 0){
            scrollOffset -= scrollStep ;
        }
  }

  public final void scrollDown() {
        // Stops once the last page is fully shown, so firstLine never exceeds lineCount -
        // linesPerPage.
        if (firstLine < lineCount - linesPerPage){
            firstLine += 1;
        }

        if (scrollOffset + pageSpan < screenHeight - 20)
        {
            scrollOffset += scrollStep;
            if (scrollOffset + pageSpan > screenHeight - 20)
            {
                // Clamps the offset to the limit. With a height of 320 and a pageSpan of 80,
                // scrollOffset tops out at 220.
                scrollOffset = screenHeight - 20 - pageSpan;
            }
        }
  }


  public final void releaseLines() {
    // After this call, paint would dereference null for any visible line, so call it only once the
    // page is no longer drawn.
    lines = null;
  }

}
