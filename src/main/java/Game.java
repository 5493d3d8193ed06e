import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    public GameCore model = new GameCore();
    public ImageBank navigator = new ImageBank(this.model);
    public SoundManager renderer = new SoundManager(this.model);

    public SaveManager timer = new SaveManager(this.model);
    public Display display = Display.getDisplay(this);
    public GameCanvas menu = new GameCanvas(this.model,this.navigator,this.renderer,this.timer,this);
    public GameLoop canvas;

    public Game()
    {
        this.timer.loadGame();
        this.loadTables();
        this.model.initSineTable();
        this.model.initRandomOffsets();
        this.canvas = new GameLoop(this.model,this.navigator,this.renderer,this.timer,this.menu);
        this.canvas.start();

        // busy-wait for one second before showing the canvas
        long    loop1;
        loop1 = System.currentTimeMillis();
        while (System.currentTimeMillis() < loop1 + 1000) {
        }
        this.display.setCurrent(this.menu);
        System.gc();
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    public final void startApp() {

    }

    public final void pauseApp() {

    }

    public final void destroyApp(boolean unconditional){
        this.renderer.stopAll();
        this.model.running = false;
        this.timer.saveGame();
        long    loop1;
        loop1 = System.currentTimeMillis();
        while (System.currentTimeMillis() < loop1 + 1000) {
        }
        notifyDestroyed();
    }

    public final void loadTables() {
        String[] v = new String[25];
        v[0] = "";
        v[1] = "";
        v[2] = "";
        v[3] = "";
        v[4] = "";
        v[5] = "";
        v[6] = "";
        v[7] = "";
        v[8] = "";
        v[9] = "";
        v[10] = "";
        v[11] = "";
        v[12] = "";
        v[13] = "";
        v[14] = "";
        v[15] = "";
        v[16] = "";
        v[17] = "";
        v[18] = "";
        v[19] = "";
        v[20] = "";
        v[21] = "";
        v[22] = "";
        v[23] = "";
        v[24] = "";
        int jump = 4;
        // each group of four chars packs two byte values and two short values
        for (int i = 0; i < 25; i++) {
            int n = 0;
            for (int j = 0; j < v[i].length(); j += jump) {

                char c = v[i].charAt(j);
                char c2 = v[i].charAt(j + 1);
                char c3 = v[i].charAt(j + 2);
                char c4 = v[i].charAt(j + 3);
                short s = (short)(c3 * 2 + (c % 2));
                s -= 128;
                short s2 = (short)(c4 * 2 + (c2 % 2));
                s2 -= 64;
                byte x = (byte)(c / 2 - 32);
                byte y = (byte)(c2 / 2 - 32);
                this.model.levelData[i][j / 2] = x;
                this.model.levelData[i][j / 2 + 1] = y;
                this.model.levelHeight[i][j / 2] = s;
                this.model.levelHeight[i][j / 2 + 1] = s2;
                n++;
            }
            this.model.bandData[i] = (byte)(n * 2);
        }
    }

}
