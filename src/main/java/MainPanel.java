import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.image.MemoryImageSource;
import java.util.Random;
import javax.swing.JPanel;

/**
 * Panel that draws the scene through an offscreen image, runs its own thread, and handles mouse,
 * key, button and checkbox events itself.
 */
public class MainPanel extends JPanel implements Runnable , MouseListener,KeyListener,ActionListener,ItemListener
{

//  バッファ
      private Image m_off; 				//Offscreen

	  private int bimgLeft,bimgTop,bimgW,bimgH;
	  private int bimgWValue;         //変更する可能性のある実際の幅
	  private boolean isWChange; 	        //パネルのサイズが変更中か否か
	  private int gcx,gcy;
	  private int m_wait=24;

//  各コンポーネント
	  private Checkbox chkBGM, chkSound;
  	  private Button  btnReset;
  	  private Label lblCLength,lblCLValue,lblCLUnit;   //コース距離
      private Label lblTime,  lblTValue,  lblTUnit;    //経過時間
      private Label lblAltitude,  lblAltitudeValue,  lblAltitudeUnit;   //高度
      private Label lblVelocity,  lblVelocityValue,  lblVelocityUnit;   //速度
      private Label lblVMax,lblEven,lblTarget;
      private List lstTarget;

 //ポリゴン
     private Polygon polyScrn;
	 private Polygon polyFaceOnScrn;     // スクリーン上のポリゴン面
	 private Rectangle rectFaceOnScrn;   // polyFaceOnScrnに外接する長方形
     private int giCX;
     private int gi0X,gi1X,giSX,giSY;
	 private Polygon polyBtnStart; 	    // スタートボタンの形

//  風景データ
      private int pixAll[],orgnCol[];
      private MemoryImageSource source;

      private int objCraft;
      private int[]objCar,objHL,objRock,objBldg;
      private int objShip;
      private int objOthers;
      private int objBackCol[];
      private int propStartIndex;
      private int propProxyStartIndex;
      private int carStartIndex;
      private int wheelStartIndex;
      private int smokeStartIndex;
      private int explStartIndex;
      private int axStartIndex;
      private int hillStartIndex[],rockStartIndex[],bldgStartIndex[];
      private int shipStartIndex;
      private int cloudStartIndex[];

      //要素数,カウンタ
      private int	objs;      //各要素の数
      private int objDisp[];
      private int objDistance[];
      private boolean objVisible[];

      private ObjDepth[]  oDepth;		// 各パーツの順序リスト

      //車関連
      private final double rayL=1/Math.sqrt(3);private final double rayM=-1/Math.sqrt(3);private final double rayN=-1/Math.sqrt(3); //光線の向きベクトルの単位ベクトル要素
      private final double pi=Math.PI;
      /**
       * Multiplying degrees by this gives radians, e.g. 90*deg1 = π/2.
       */
      private final double deg1=pi/180;

      private int cars;

      private Car car[];
 	  private boolean carRestoreAlpha[];
      private boolean carRestoreGanma[];
      private boolean isCarGo[];
      private boolean isCarControl[];
      private int carHitBldg[];
      private int carHitRock[];
      private int carTransRoll[];
      private int carLongiRoll[];
      private int carNowPart[];
      private int carNextPart[];
      private int carStatus[];
      private int carPos[];
      private int carTargetRP[];
      private double carTargetBeta[];    //自車の目標予定ベクトル角
      private final int carMaxVel=60, carMinVel=40;
      private double carVel[]; //自車の走行速度
      private double carVY0[];
      private double carVX[],carVY[],carVZ[];
      private double carJumpVX[],carJumpVZ[];
      private boolean isCarTurning[];     //自車のカーブ認識状態
	  private boolean isCarDetRoad[];
      private boolean isCarGoStraight[];
      private double carAlphaV[],carBetaV[],carGanmaV[]; // 自車の回転速度(α,β,γ)//rotation velocity

	  private Vertex nearCarVtx[][];
	  private int nearCarVtxNo[][];
	  private int carNearHL[];
	  private int[] carOnHLNo;
        //自車の構成要素の色
	  private int carCol[][];
	  private final int carMaxSlips=20;
	  private final int wheelCol[]=new int[14];
	  private double slipWheelCX[][][],slipWheelCY[][][],slipWheelCZ[][][];
	  private int carSlips[],firstSlips[];
	  private int carAxes[],firstAx[];
	  private double axLX[][],axLY[][],axLZ[][],axRX[][],axRY[][],axRZ[][],axSize[][];
      private double iniWheelGanma[];
      private final int carElems=18;
	  private boolean isCarSlip[],isSlipMode[],isCarSpinning[];
	  private boolean isCarAx[],isAxMode[];

// 単機シューティング関連
      private Craft craft=new Craft();
      private boolean isPnlDraw[]=new boolean[50];
      private final int maxCraftY=2800;
      private final double craftMinVel=-20,craftMaxVel=100;
      /**
       * Span of the craft speed range: 100-(-20) = 120.
       */
      private final double craftVelWidth=craftMaxVel-craftMinVel;
      private double craftVel;  //単機の速度
       private double craftBetaV;
      private double craftGanmaV,craftAlphaV;
      private int craftLongiRoll,craftTransRoll;
      private int targetObj;
      private boolean isCraftSpinning,isCraftSpinAlpha,isCraftSpinBeta,isCraftSpinGanma;
      private boolean isEyeUnderGrnd;
      private boolean isCraftCtrl;  // 単機の操作モード

      /**
       * Values for craftPos. It starts at 0, which is CraftOnGrnd.
       */
      private final int CraftOnGrnd=0,CraftOnBldg=1,CraftOnHL=2,CraftOnAir=3;
      private int craftPos=0;
      private int craftOnBldgNo;
      private double craftVX,craftVY,craftVZ;
      private double craftPhi=0,craftPhiV=0,craftPhiDir;
      private final int iniEyeRelX=-400,iniEyeRelY=100,iniEyeLen=400;
      private final double iniEyeDepression=0.2;
       /**
        * Eye offsets and depression start at the same values as the ini constants above.
        */
       private int eyeRelX=-400,eyeRelY=100,eyeRelZ=0;
      private double eyeDepression=0.2;//depression of angle
      private double craftFinishGanma=0,craftFinishAlpha=0;

      /**
       * Six smoke slots per side. smokeSize must keep the same length.
       */
      private double smokeLX[]=new double[6],smokeLY[]=new double[6],smokeLZ[]=new double[6];
      private double smokeRX[]=new double[6],smokeRY[]=new double[6],smokeRZ[]=new double[6];
      private int smokeSize[]=new int[6];
      private boolean isSmoke=false;
      private int smokeCount=0;
      private int smokes=0;
      private double smokeBlur=0;
      private double smokePPR=0;

// 建物
	  private int bldgW=40, bldgD=30;
	  private int bldgStairs=12;
	  private int bldgs;

      private Building bldg[];
      private Polygon polyBldg[],polyBldgCar[],polyBldgShip[],polyBldgCraft[];
      private Area areaBldgCarShadow[],areaBldgShipShadow[],areaBldgCraftShadow[];
      private Polygon polyBldgShadow[][];               //set of polygons forming attached shadow of building
	  private int bldgShadows[];

      private int bldgFaceNo[][];
      private int bldgFaceShadowNo[][];                //set of index
      private double bldgShadowCenterX[][],bldgShadowCenterZ[][]; //set of center of the gravity of attached shadow
	  private int bldgFaceBelongTo[];

	  private int hls;

      private Hill hill[];
      private Polygon polyHl[][],polyAllHl[],polyHlCar[],polyHlShip[],polyHlCraft[];
      private Polygon polyHlShadow[][];        //polygons indicating shadow of hills(entity)
	  private int hlFaceNo[][];
      private int hlShadows[];
	  private int hillFaceShadowNo[][];                //set of index
      private double hillShadowCenterX[][],hillShadowCenterZ[][]; //set of center of the gravity of attached shadow
      private int nearCraftVtxNo,craftNearHl;
      private Vertex nearCraftVtx;
	  private int hillFaceBelongTo[],rockFaceBelongTo[];

  // 岩
      private int rocks=16;
	  /**
	   * The array length is read from rocks when the field is initialized, so rocks must stay
	   * declared above it. Changing rocks later does not resize the array.
	   */
	  private Rock rock[]=new Rock[rocks];
	  private Polygon polyRockCar[],polyRockCraft[];
      private Polygon polyRockShadow[][];      //polygons indicating shadow of rocks
	  private int rockShadows[];
      private int rockBX[][];
      private int rockBZ[][];

// 飛行船
	  private AirShip ship=new AirShip();
	  private double shipTX,shipTZ,shipBetaV,shipVel,properShipVel;
      private boolean isShipGo;
      private boolean isShipReached;
      private boolean isShipOnCourse;
      private boolean isShipOnCircle;
      private boolean isShipNearBldg;
	  private int shipNearBldg;
      private int shipStatus;
      private int shipTurnDir;
      private final int shipCircleR=2000;
      double shipTurnedAngle;

      /**
       * Four-corner outer zone spanning x -100..60 and y 0..80.
       */
      private final int xpointso[]={-100,-100,60,60},
                  ypointso[]={0,80,80,0},
                  npointso=xpointso.length;
      private final Polygon polyOZone=new Polygon(xpointso,ypointso,npointso);
      /**
       * Four-corner inner zone spanning x 0..40 and y 20..40. It lies entirely inside the outer
       * zone.
       */
      private final int xpointsi[]={  0,   0,40,40},
                  ypointsi[]={  20,  40, 40, 20},
                  npointsi=xpointsi.length;
      private final Polygon polyIZone=new Polygon(xpointsi, ypointsi, npointsi);

       private boolean isInnerEye=false;
       private boolean isBirdsEye=false;   //	鳥瞰図表示
       private boolean isDispDust=true;
       private boolean isDispShip=true;

	   private boolean isPaintedOnGrnd[];
       private boolean isPaintedOnObj[];

       private boolean isExistBldgShadowOnHl[][];
       private int bldgShadowOnHlFs[][];
       private int bldgShadowOnHlFaceNo[][][],bldgShadowOnHlBldgNo[][][];
       private boolean isExistBldgShadowOnBldg[][];
       private int bldgShadowOnBldgFs[][];
       private int bldgShadowOnBldgFaceNo[][][],bldgShadowOnBldgBldgNo[][][];

// キーボードの判定
	   private boolean isKeyLeft,isKeyRight,isKeyUp,isKeyDown;
	   private boolean isKeyControl,isKeyB,isKeyAlt,isKeySpace;
       private boolean isKeyNumber,isKeyShift,isKeyX,isKeyZ;
	   private boolean isViewAround;
	   private int keyNumber=3;

       private boolean isSound;
	   private boolean isBGM;
       private boolean isResetClicked;
       private boolean isPrologue;
       private boolean isCarContiBeta[];

       private boolean isAppRunning;
	   private boolean isMeasureTime;
       private int gameStatus;
      /**
       * Values for gameStatus; 0 is not among them.
       */
      private final int gameBeginning=1,gameBegun=2,gameOver=3,gameIdle=4;
	   private boolean isReached;
       private boolean isCarsActive;

	   private double carJumpTime[];
	   private final double carTimeDelta=1.0;
       private final double carGravity=9.8;


 // 風景
 private int[] pixBack,pixSky;
 private final int skyCol=0xAACCFF;
 /**
  * Only the 72 outer slots are allocated here. Each row stays null until assigned.
  */
 private int[][] pixGameBoroX=new int[72][],pixGameBoroY=new int[72][],pixGameBoroCol=new int[72][]; // game begin-over border
 private final int imgGBW=238,imgGBH=37;
 /**
  * Four outer slots, with inner arrays null until assigned.
  */
 private int[][][] pixDViewCol=new int[4][][],pixDViewX=new int[4][][],pixDViewY=new int[4][][];
 private int clouds;
 private int cloudElems[];
 private int cloudElemBelongTo[];

 private int[][] cloudX,cloudY,cloudZ,cloudR,cloudCol;
 private int[][] cloudSX,cloudSY,cloudSR;

// ボタンなど部品
 private final int rbW=72,rbH=20,bgmW=60,bgmH=16,sbW=60,sbH=16,dateW=60,dateH=24,opH=80;
 private int opW;
 private int rbLeft,rbTop,bgmLeft,bgmTop,sbLeft,sbTop;
 private int  dateLeft,dateTop,levelLeft,levelTop,opLeft,opTop;
 private Image iDate;
 private Graphics gDate;

// その他
 private boolean isLoaded=false;
 private double testAlpha;
 private boolean isTest;
 private int fixedEX,fixedEZ;

      private long m_lastTime;
      private long startTimeCount,begunTime,endTime,resetTime;
      private int startCountDown;
      private long  preMSec,nowMSec;

//  オーディオファイル
     private AudioClip car_hill,car_land,car_car,race_start,race_finish,car_corn;
     private AudioClip car_beacon,car_rock,car_ax0,car_ax1;
     private AudioClip rappa;
     private AudioClip race[],bururu[],engine_start[],car_slip[];
     private boolean isRaceSound[];

     /**
      * One generator shared by all instances.
      */
     private static final Random rand = new Random();

// 制限関連

 	  private final Projector PRJ=new Projector();

      /**
       * World bounds: x and z both run from -40000 to 40000.
       */
      final private int NLimit=-40000, ELimit=40000, SLimit=40000, WLimit=-40000;
      /**
       * Integer halves of the world bounds: -20000 and 20000.
       */
      final private int craftNLimit=NLimit/2, craftSLimit=SLimit/2;
      final private int craftELimitIni=ELimit/2, craftWLimitIni=WLimit/2;
      /**
       * The east and west craft limits are mutable and start at 20000 and -20000.
       */
      private int craftELimit=craftELimitIni,craftWLimit=craftWLimitIni;
      /**
       * Multiplication comes before division: 40000*3/5 = 24000, so the road runs from z=24000 to
       * z=-24000.
       */
      final private int roadStartX=0,roadStartZ=(SLimit)*3/5,roadEndZ=-roadStartZ;
      final private int craftStartX=0,craftStartZ=(SLimit)*1/2;
      /**
       * The car starts on the road's x, 1000 short of the craft's z: 20000-1000 = 19000.
       */
      final private int carStartX=roadStartX,carStartZ=craftStartZ-1000;
      final private int shipStartX=0,shipStartZ=1600;

      private int periods[]=new int[2];

      final private int roadW=360;

      final private int periodSpan=200,minRoadR=400;
      final private int iniPeriods=800;
      private int roadR[] ;
      private Polygon [] polyRoadPart,polyRoadPartExt,polyPoint;
      private Polygon polyRoadAll,polyRAInn,polyRAExt;
	  private int roadParts,pointPolygons;
	  private int roadShape[],roadPCX[],roadPCZ[];
	  private double roadRadCX[],roadRadCZ[],roadBeta[],roadCX[],roadCY[],roadCZ[];
      private int roadPoints;

      private double goalCX[][]=new double[2][2],goalCY[][]=new double[2][2],goalCZ[][]=new double[2][2];
	  private boolean isIncludeHill[];

      /**
       * These are static, so every MainPanel shares one width and height, and each new panel
       * overwrites them.
       */
      public static int PanelWIDTH,PanelHEIGHT;

      private Thread thread,thisThread;

      public MainPanel(){
            // set size
            PanelWIDTH = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth()-8;
            PanelHEIGHT=360;
            setPreferredSize(new Dimension(PanelWIDTH,PanelHEIGHT));
            setSize(PanelWIDTH,PanelHEIGHT);
            setDoubleBuffered(true);

            // The buffer width and the changeable width start equal. While isWChange is set, only
            // bimgWValue is drawn.
            bimgW=bimgWValue=PanelWIDTH;
            bimgLeft=0;

             cars=7;
             // init() finishes before the thread starts, so the thread only begins once init() has
             // returned.
             init();
	  	     thread = new Thread(this);
    	     thread.start ();
    }

      @Override
      public void paintComponent(Graphics g) {
	   		 // Clears the panel background first, so any area the images below do not cover is not
	   		 // left with stale pixels.
	   		 super.paintComponent(g);
            if (isLoaded) {
                // While the width is changing, only an outline and the current width are drawn in
                // place of the offscreen image.
                if (!isWChange) {
                    g.drawImage(m_off, bimgLeft, bimgTop, this);
                    g.drawImage(iDate, dateLeft,  dateTop, this);
                } else {
                    // drawRect covers width+1 by height+1 pixels, so the -1 keeps the outline
                    // exactly bimgWValue by bimgH pixels.
                    g.drawRect(bimgLeft, 0, bimgWValue - 1, bimgH - 1);
                    if (isWChange)
                        g.drawString(Integer.toString(bimgWValue), bimgLeft + bimgWValue / 2, PanelHEIGHT / 2);
                }
            } else {
                // Before loading finishes, the whole panel is cleared and only a message is shown.
                g.clearRect(0, 0, PanelWIDTH, PanelHEIGHT);
                g.setColor(Color.white);
                // The text starts at the buffer's horizontal midpoint; it is not centred on it.
                g.drawString("Loading image...", bimgLeft + bimgW / 2, bimgTop + 20);
            }

	   }

}
