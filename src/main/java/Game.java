/*
 * Acts as the MIDlet entry point. Field initializers build one shared GameCore model and hand it
 * to the image, sound, save and canvas objects. The constructor then loads saved state, fills the
 * model's level tables, prepares its sine and random tables, and starts a GameLoop over all of
 * them before showing the canvas. Shutdown goes through destroyApp, which stops sounds, clears the
 * model's running flag and saves before notifying the platform. The model is the state every
 * collaborator shares, so it has to exist before any of them is built.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    /**
     * Created first because each initializer below receives it, and Java runs field initializers
     * in textual order before the constructor body.
     */
    public GameCore model = new GameCore();
    public ImageBank sprites = new ImageBank(this.model);
    public SoundManager sounds = new SoundManager(this.model);

    public SaveManager saveData = new SaveManager(this.model);
    /**
     * Bound to this MIDlet; the canvas below also receives this Game, so it can reach the MIDlet
     * directly.
     */
    public Display display = Display.getDisplay(this);
    public GameCanvas canvas = new GameCanvas(this.model,this.sprites,this.sounds,this.saveData,this);
    /**
     * Left unset by the initializers and assigned in the constructor, only after every model table
     * has been filled.
     */
    public GameLoop loop;

    public Game()
    {
        // Saved data is read first, so the model already holds it when the tables are built and
        // the loop starts.
        this.saveData.loadGame();
        this.loadTables();
        this.model.initSineTable();
        this.model.initRandomOffsets();
        // The loop receives the same five objects as the canvas and is started before the canvas
        // is shown, so its thread is already running during the wait below.
        this.loop = new GameLoop(this.model,this.sprites,this.sounds,this.saveData,this.canvas);
        this.loop.start();

        // busy-wait for one second before showing the canvas
        long    loop1;
        loop1 = System.currentTimeMillis();
        // Spins on wall-clock time for 1000 ms, holding the constructor thread while the loop
        // thread runs; the canvas becomes current only afterwards.
        while (System.currentTimeMillis() < loop1 + 1000) {
        }
        this.display.setCurrent(this.canvas);
        // Requests a collection after setup and prints the free heap size to the console.
        System.gc();
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Does nothing because all setup happens in the constructor, so a resume after pauseApp
     * restarts neither the loop nor the display.
     */
    public final void startApp() {

    }

    public final void pauseApp() {

    }

    /**
     * The unconditional flag is never read: the method always stops sound, saves and destroys.
     */
    public final void destroyApp(boolean unconditional){
        this.sounds.stopAll();
        // Cleared after sounds stop and before the save, so the save runs with the model marked as
        // not running.
        this.model.running = false;
        this.saveData.saveGame();
        long    loop1;
        loop1 = System.currentTimeMillis();
        // Another 1000 ms wall-clock spin before notifyDestroyed hands control back to the
        // platform.
        while (System.currentTimeMillis() < loop1 + 1000) {
        }
        notifyDestroyed();
    }

    /**
     * Decodes 25 packed strings into the model's levelData, levelHeight and bandData rows, with
     * row i coming from string i. Each group of four chars yields two bytes and two shorts, and
     * bandData[i] records how many entries of that row were written.
     */
    public final void loadTables() {
        // The array size must match the loop bound of 25 below. Each model row must hold at least
        // length/2 entries for its string, or the stores throw.
        String[] v = new String[25];
        v[0] = ";K\016\027=J,\031?JJ\033AJh\035BK\206\036DJ\244 :I\014+<H*->HH/AIe0CI\2032EH\2414;G\011?=F'A>FEC@GcDBF\201FDF\237H:D\007S=D$U?DBWAE`XCD~ZDD\234\134:B\004g<B\042i>B@k@C^lCB{nEB\231p=@\037}?A=~A@[\200B@y\202DA\227\203<?\035\220>>;\222A>X\224C?v\225E?\224\227==\032\244><8\246@<V\250B=t\251D<\222\253=:\027\270?:5\272A:S\274C;q\275D:\217\277";
        v[1] = "=JS\0278H\021\034>Kp\035:H-#@K\214$=II)BJ\250+8G\007.?Ie0:G#5@H\2027<F?<BH\236>?F[C;D\030HAFwJ<D5OCF\223Q>DQV;B\016[ADm]=B*bCE\211c>BGiEE\245j:@\004n@Cco=A tBC\177v?A<{EB\233}@@Y\202<>\026\207B@u\211?>2\216D@\221\220A>N\225<<\014\232C?j\233><(\241D?\207\242@=D\247F>\243\251C=`\256>;\036\263E<|\265@;:\272F<\231\274B:V\301";
        v[2] = "9H9\024?M\245\0257F\017\031=K{\032:IR\0378F($>J\224&=Hj+;F@08D\0275>I\2036<FY;;D/@AH\233B9B\005E>FrG<EHK:C\036PAF\212R?D`W<B7\134BG\243]:@\015a@Eyb?COg=A%lCD\221n@Bhs>@>xEE\252y=>\024}CC\200~@@W\203>>-\210DC\231\211<<\003\215CAo\216A?E\223><\034\230D@\210\232B>^\237A<4\244GA\240\245?:\012\251E>v\252B<M\257@:#\264G>\217\266E<e\273C;;\277H>\250\301@9\022\304";
        v[3] = "9He\023:K\220\0257E$\0359FN :Iy\042<J\243%7C\015*9D7-:Gb/<I\21419C 9:EK<<Gu>?H\237A9A\011F:B4I<E^K?F\210N:@\035V<CGX?EqZAG\233]:?\006b<A0e?CZgAD\204j<>\031r?ACtABmwBE\230y<<\002\177??,\201@AW\203BB\201\206EE\253\210?<\025\216@?@\220BAj\222EC\224\225@=)\235B?S\237E@}\242GC\247\244@:\022\252B=<\254E>f\257GA\220\261B;%\271E<O\274G?y\276HA\244\300";
        v[4] = "5@\013\0267EN\0278I\222\0307C3\0379Fv!7A\030(9E[);I\236*8B@2;F\20338A%::Eh;<I\253<8?\012B:BMD<G\220E;A1L<EuM;>\026U=BYV?G\234W=A>^?E\201_<>#g?CfhAG\251i<=\010o>AKp@D\216r>>0y@Csz?=\024\201@AX\202BE\233\203A><\213CC\177\214A=!\223CAd\224ED\247\226@:\006\234B>I\235EC\214\236B=.\245DAq\246B:\023\256D?V\257FC\231\260E=:\267F@~\271E:\037\300G?b\301IC\245\302";
        v[5] = "6F\231\0247E{\0276B^\0336A@\0367>\042\0426=\005%8G\236'9D\200+8Cc.9@E28?(59<\0129:G\243;;E\205>:ChB;AJE:?-I;=\017L=F\250O<E\213R=BmV<APY=>2]<=\025`>E\220f?Cri>@Um??7p><\032tAD\225z@Cx}AAZ\200A><\204@=\037\207CE\232\215BC}\220CA_\224B?B\227C<$\233B;\007\236ED\237\241DC\202\244E@d\250D?G\253E=)\256D;\014\262FE\245\264GB\207\270FAj\273G>L\277F=/\302";
        v[6] = "7;\016\0277<,\0317>J\0337@h\0356C\206\0366D\244 8;\014+8<*-8>H/9Ae09C\20329D\2414;;\011?;<'A:>EC:AcD:B\201F:D\237H<:\007S=<$U=>BW=A`X=B~Z<D\234\134>:\004g><\042i>>@k>A^l?B{n?D\231pA<\037}A?=~A@[\200@By\202@E\227\203B=\035\220B>;\222C@X\224CCv\225CE\224\227E=\032\244D>8\246D@V\250DCt\251DD\222\253G<\027\270G>5\272G@S\274GCq\275FD\217\277";
        v[7] = "7<S\02788\021\0346?p\0358:-#6A\214$9=I)6B\250+:9\007.9?e0:;#58@\2027:<?<8B\236>;>[C=:\030H;@wJ<<5O;B\223Q<>QV?:\016[=@m]?<*b=C\211c>>Gi=E\245j@:\004n>AcoA= t>C\177vA?<{?D\233}@@Y\202B<\026\207@Bu\211C>2\216@D\221\220C@N\225D<\014\232CCj\233D>(\241BE\207\242DAD\247BF\243\251EC`\256F?\036\263ED|\265FA:\272DF\231\274FBV\301";
        v[8] = "989\0245?\245\025;6\017\0317={\0328;R\037:8($6>\224&9<j+;:@0<8\02758?\2036:<Y;=:/@9@\233B?8\005E:>rG<=HK>;\036P;@\212R=>`W><7\134:C\243]@:\015a<Ayb??OgA=%l=B\221n>@hs@>>x=E\252yC<\024}?C\200~@@W\203B>-\210>E\231\211D<\003\215ACo\216CAE\223D>\034\230@D\210\232BB^\237E@4\244AG\240\245G>\012\251CDv\252DBM\257F@#\264CF\217\266EDe\273GC;\277BH\250\301HA\022\304";
        v[9] = "98e\0236;\220\025=7$\035;8N 8;y\0426<\243%?7\015*=87-:;b/8=\2141?9 9<;K<:=u>9>\237AA9\011F>:4I<=^K;>\210N@:\035V>=GX=?qZ;A\233]B;\006b@=0e??Zg=@\204jB<\031rA?Ct?@mw<C\230yD<\002\177C?,\201@AW\203>B\201\206=E\253\210E>\025\216BA@\220@Cj\222?E\224\225DA)\235BCS\237AD}\242?G\247\244F@\022\252DC<\254CDf\257AG\220\261FC%\271EDO\274CGy\276@I\244\300";
        v[10] = "A4\013\026=7N\02789\222\030?73\037;8v!A7\030(=9[)9;\236*>8@2;:\2033@9%:<;h;8=\253<B9\012B>:MD:=\220EA;1L<=uMC:\026U?<YV;?\234WA=>^=?\201_B<#g??fh;A\251iD=\010o@?Kp<@\216rB>0y>AszE?\024\201@AX\202<C\233\203C@<\213?C\177\214EA!\223ACd\224=D\247\226F@\006\234BBI\235?E\214\236DC.\245@Eq\246FB\023\256BEV\257>G\231\260EE:\267@F~\271GD\037\300CGb\301?I\245\302";
        v[11] = ":6\231\024=7{\027>6^\033@7@\036C6\042\042D7\005%:9\236'=8\200+>9c.A8E2B9(5E8\0129:;\243;=;\205>>;hBA;JEB;-IE;\017L;<\250O<=\213R?<mV@=PYC<2]D=\025`<?\220f??ri@>UmC?7pD>\032t=@\225z>Ax}AAZ\200C@<\204DA\037\207=C\232\215>C}\220AC_\224BCB\227EB$\233FC\007\236=D\237\241>E\202\244ADd\250BEG\253EE)\256FE\014\262<G\245\264?F\207\270@Gj\273CFL\277DG/\302";
        v[12] = "G7\016\027E6,\031C6J\033A6h\035>7\206\036<6\244 F9\014+D8*-B8H/A9e0?9\2032=8\2414G;\011?E:'AB:EC@;cD>:\201F<:\237HF<\007SE<$UC<BWA=`X?<~Z<<\234\134F>\004gD>\042iB>@k@?^l?>{n=>\231pE@\037}CA=~A@[\200>@y\202<A\227\203DC\035\220BB;\222ABX\224?Cv\225=C\224\227EE\032\244BD8\246@DV\250>Et\251<D\222\253EF\027\270CF5\272AFS\274?Gq\275<F\217\277";
        v[13] = "E6S\027H8\021\034B7p\035F8-#@7\214$E9I)>6\250+H;\007.C9e0F;#5@8\2027D:?<>8\236>C:[CG<\030HA:wJD<5O?:\223QB<QVG>\016[A<m]E>*b?=\211cB>Gi==\245jF@\004n@?coEA t>?\177vCA<{=>\233}@@Y\202DB\026\207>@u\211CB2\216<@\221\220ABN\225DD\014\232?Cj\233BD(\241<C\207\242@ED\247:B\243\251?E`\256BG\036\263=D|\265@G:\272:D\231\274>FV\301";
        v[14] = "I89\024C5\245\025K:\017\031E7{\032F9R\037H:($B6\224&E8j+G:@0H<\0275B9\2036D:Y;G</@A8\233BI>\005EB:rGD=HKF?\036PA:\212RC<`WD>7\134>;\243]F@\015a@=ybC?OgEA%l?<\221n@>hsB@>x==\252yEB\024}??\200~@@W\203BB-\210<?\231\211DD\003\215?Ao\216ACE\223BD\034\230<@\210\232>B^\237AD4\244;A\240\245CF\012\251=Bv\252>DM\257@F#\264;B\217\266=De\273?G;\2778B\250\301@I\022\304";
        v[15] = "I8e\023F7\220\025K=$\035I:N F9y\042D6\243%K?\015*I<7-F;b/D9\2141I? 9F=K<D;u>C8\237AIA\011FF>4ID=^KC:\210NF@\035VD?GXC=qZA;\233]FC\006bDA0eC?ZgA<\204jDB\031rCACtA>mw>=\230yDD\002\177CC,\201@AW\203>>\201\206==\253\210CD\025\216@C@\220>Aj\222=?\224\225@E)\235>CS\237=@}\242;?\247\244@F\022\252>E<\254=Bf\257;A\220\261>G%\271=DO\274;Cy\2768A\244\300";
        v[16] = "M@\013\026K=N\027H9\222\030K?3\037I:v!KA\030(I=[)G9\236*H>@2G:\2033HA%:F=h;D9\253<HC\012BF>MDD;\220EGA1LD=uMGB\026UE>YVC;\234WEA>^C=\201_DB#gC?fhA;\251iDE\010oBAKp@<\216rBB0y@?szCE\024\201@AX\202>=\233\203AB<\213??\177\214AE!\223?Ad\224=<\247\226@F\006\234>BI\235=?\214\236>E.\245<Aq\246>F\023\256<CV\257:?\231\260=E:\267:@~\271=F\037\300;Cb\3019?\245\302";
        v[17] = "J:\231\024K={\027J>^\033JA@\036KB\042\042JE\005%H;\236'I<\200+H?c.I@E2HC(5ID\0129F;\243;G=\205>F?hBGAJEFC-IGE\017LE:\250OD=\213RE>mVDAPYEB2]DE\025`B=\220fC?riB@UmCC7pBD\032tA<\225z@?x}AAZ\200AB<\204@E\037\207?=\232\215>?}\220?A_\224>CB\227?D$\233>G\007\236=<\237\241<?\202\244=@d\250<CG\253=E)\256<G\014\262:=\245\264;>\207\270:Aj\273;BL\277:E/\302";
        v[18] = "KG\016\027KD,\031KBJ\033K@h\035J?\206\036J<\244 HG\014+HD*-HBH/IAe0I?\2032I<\2414GG\011?GD'AFBECFAcDF>\201FF<\237HDF\007SED$UEBBWEA`XE>~ZD<\234\134BF\004gBD\042iBB@kBA^lC>{nC<\231pAD\037}AC=~A@[\200@>y\202@=\227\203>E\035\220>B;\222?@X\224??v\225?=\224\227=E\032\244<B8\246<@V\250<?t\251<<\222\253;D\027\270;B5\272;@S\274;?q\275:<\217\277";
        v[19] = "KDS\027HH\021\034JCp\035HF-#JA\214$IEI)J>\250+FI\007.ICe0FG#5H@\2027FD?<H>\236>GB[CEF\030HG@wJDD5OG>\223QDBQVCF\016[E@m]CD*bE?\211cBBGiE=\245j@F\004nBAcoAE tB?\177vAC<{C<\233}@@Y\202>D\026\207@>u\211?B2\216@<\221\220?@N\225<D\014\232??j\233<B(\241>=\207\242<AD\247>:\243\251=?`\256:C\036\263=<|\265:A:\272<:\231\274:>V\301";
        v[20] = "IH9\024MC\245\025GJ\017\031KE{\032HGR\037FH($JB\224&IDj+GF@0DH\0275HC\2036FDY;EF/@I@\233BCH\005EFBrGDEHKBG\036PG@\212REB`WBD7\134F?\243]@F\015aDAybCCOgAE%lE>\221nB@hs@B>xE=\252y?D\024}C?\200~@@W\203>B-\210B=\231\211<D\003\215A?o\216?AE\223<B\034\230@<\210\232>>^\237=@4\244A;\240\245;B\012\251?<v\252<>M\257:@#\264?:\217\266=<e\273;?;\277>8\250\3018A\022\304";
        v[21] = "IHe\023JG\220\025EK$\035GHN HGy\042JD\243%CK\015*EH7-FGb/HE\2141CI 9DGK<FEu>IB\237AAI\011FBF4IDE^KGB\210N@F\035VBEGXECqZGA\233]>G\006b@E0eCCZgE@\204j>D\031rACCtC@mwD?\230y<D\002\177?C,\201@AW\203B>\201\206E=\253\210=B\025\216>A@\220@?j\222C=\224\225<A)\235>?S\237A<}\242C;\247\244:@\022\252<?<\254?<f\257A;\220\261:?%\271=<O\274?;y\276@9\244\300";
        v[22] = "AL\013\026EKN\027HI\222\030CK3\037GHv!AK\030(EI[)IG\236*BH@2GF\2033@I%:DGh;HE\253<>I\012BBFMDFE\220EAG1LDEuM?F\026UCDYVGC\234WAE>^EC\201_>D#gCCfhGA\251i<E\010o@CKpD@\216r>B0yBAsz=C\024\201@AX\202D?\233\203?@<\213C?\177\214=A!\223A?d\224E<\247\226:@\006\234>>I\235C=\214\236<?.\245@=q\246:>\023\256>=V\257B;\231\260==:\267@:~\271;<\037\300?;b\301C9\245\302";
        v[23] = "FJ\231\024EK{\027BJ^\033@K@\036?J\042\042<K\005%FI\236'EH\200+BIc.AHE2>I(5=H\0129FG\243;EG\205>BGhBAGJE>G-I=G\017LGD\250ODE\213RCDmV@EPY?D2]<E\025`DC\220fCCri@BUm?C7p<B\032tE@\225zBAx}AAZ\200?@<\204<A\037\207E?\232\215B?}\220A?_\224>?B\227=>$\233:?\007\236E<\237\241B=\202\244A<d\250>=G\253==)\256:=\014\262D;\245\264C:\207\270@;j\273?:L\277<;/\302";
        v[24] = "";
        // each group of four chars packs two byte values and two short values
        for (int i = 0; i < 25; i++) {
            int n = 0;
            // j advances by four. A string whose length is not a multiple of four makes charAt(j +
            // 3) throw StringIndexOutOfBoundsException, and an empty string skips the loop
            // entirely.
            for (int j = 0; j < v[i].length(); j += 4) {

                char c = v[i].charAt(j);
                char c2 = v[i].charAt(j + 1);
                char c3 = v[i].charAt(j + 2);
                char c4 = v[i].charAt(j + 3);
                // The third char is doubled and the low bit of the first char is added, then 128
                // is subtracted. For example, a third char of code 100 with an odd first char
                // gives 201, and 201 - 128 = 73.
                short s = (short)(c3 * 2 + (c % 2));
                s -= 128;
                // Built the same way from the fourth char and the low bit of the second, but
                // offset by 64 instead of 128.
                short s2 = (short)(c4 * 2 + (c2 % 2));
                s2 -= 64;
                // Halving drops the low bit already spent on s, and 32 is subtracted. A first char
                // of code 100 gives 50 - 32 = 18.
                byte x = (byte)(c / 2 - 32);
                byte y = (byte)(c2 / 2 - 32);
                // Group j writes slots j/2 and j/2 + 1, so j = 0 fills slots 0 and 1 and j = 4
                // fills slots 2 and 3. Each row is filled in contiguous pairs with no gaps.
                this.model.levelData[i][j / 2] = x;
                this.model.levelData[i][j / 2 + 1] = y;
                this.model.levelHeight[i][j / 2] = s;
                this.model.levelHeight[i][j / 2 + 1] = s2;
                n++;
            }
            // Equals length/2, the number of entries written; a 40-char string gives 10 groups and
            // a count of 20. Counts above 127 wrap negative under the byte cast.
            this.model.bandData[i] = (byte)(n * 2);
        }
    }

}
