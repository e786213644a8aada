import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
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
	  private final int wheelCol[]=new int[Car.wheelFs];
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
       * Values for craftPos.
       */
      private final int CraftOnGrnd=0,CraftOnBldg=1,CraftOnHL=2,CraftOnAir=3;
      private int craftPos=CraftOnGrnd;
      private int craftOnBldgNo;
      private double craftVX,craftVY,craftVZ;
      private double craftPhi=0,craftPhiV=0,craftPhiDir;
      private final int iniEyeRelX=-400,iniEyeRelY=100,iniEyeLen=400;
      private final double iniEyeDepression=0.2;
       private int eyeRelX=iniEyeRelX,eyeRelY=iniEyeRelY,eyeRelZ=0;
      private double eyeDepression=iniEyeDepression;//depression of angle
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


// Applet setup (reading the settings file, building the controls, loading sounds
// and music) and the allocation of the per-car arrays and colour tables.

	public void init(){
		System.out.println("ver 1.00");
		Projector.eyeLen = iniEyeLen;

		setBackground(new Color(170, 238, 00));
		
/****************************************/
/*   Read the cars count and the image	*/
/*	 width & left from "info.txt"		*/
/****************************************/

		try(BufferedReader	fin = new BufferedReader(new FileReader("info.txt"))){
			// Each line is read as three integers, each taken from just after an '=' up to the
			// next ':', in the order car count, image width, image left. For example
			// "cars=3:w=640:left=16:" gives cars 3, bimgW 640 and bimgLeft 16. Every line
			// overwrites all three, so the last line in the file wins.
			String	inStr;
			while((inStr = fin.readLine()) != null){
				System.out.println(inStr);
				// With no '=' on the line, indexOf returns -1, so len becomes 0 and the number is
				// read from the start of the line.
				int len = inStr.indexOf("=")+1,
					right;
				// A missing ':' gives -1 here, and substring then throws
				// StringIndexOutOfBoundsException. That stops reading, and any field already set
				// from that line keeps its new value. An empty line fails the same way.
				right = inStr.indexOf(":",len);
				// A value that is not a number throws NumberFormatException and stops reading
				// the same way.
				cars = Integer.parseInt(inStr.substring(len,right));

				len = inStr.indexOf("=",right)+1;
				right = inStr.indexOf(":",len);
				bimgW = bimgWValue = Integer.parseInt(inStr.substring(len,right));

				len = inStr.indexOf("=",right)+1;
				right = inStr.indexOf(":",len);
				bimgLeft = Integer.parseInt(inStr.substring(len,right));
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(StringIndexOutOfBoundsException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
// PanelWIDTH is static and must be assigned before init runs. Left at its default 0, it clamps any
// positive width to 0. Both width fields are kept equal here.
if(bimgW > PanelWIDTH){bimgW = bimgWValue = PanelWIDTH;}

		addMouseListener(this);
		addKeyListener(this);
		
		// Layout config
		setLayout(null);
		
// BGM config

		isBGM = true;

		chkBGM = new Checkbox("BGM",true);
		chkBGM.setBackground(Color.yellow);
		add(chkBGM);
		chkBGM.addItemListener(this);

// Sound config

		isSound = true;
		
		chkSound = new Checkbox("Sound",true);
		chkSound.setBackground(Color.yellow);
		add(chkSound);
		chkSound.addItemListener(this);
		
// Reset config

		btnReset = new Button("Reset");
		btnReset.setBackground(new Color(170,238,255));
		add(btnReset);
		btnReset.addActionListener(this);
		
// Target route GUI

		lstTarget = new List();
		lstTarget.setBackground(new Color(170, 238, 255));
		lstTarget.add("原点");
		lstTarget.add("スタート地点");
		lstTarget.add("飛行船");
		add(lstTarget);
		lstTarget.addItemListener(this);
		
// Running data GUI
	
		Color back = new Color(34, 51,  68),
			  fore = new Color(170,170,255);
		
		lblCLength = new Label("コース長", Label.RIGHT);
		lblCLength.setBackground(back);
		lblCLength.setForeground(fore);
		add(lblCLength);
		
		lblCLValue = new Label("", Label.RIGHT);
		lblCLValue.setBackground(back);
		lblCLValue.setForeground(fore);
		add(lblCLValue);
		
		lblCLUnit = new Label("m");
		lblCLUnit.setBackground(back);
		lblCLUnit.setForeground(fore);
		add(lblCLUnit);
		
		lblTime = new Label("経過時間", Label.RIGHT);
		lblTime.setBackground(back);
		lblTime.setForeground(fore);
		add(lblTime);
		
		lblTValue = new Label("", Label.RIGHT);
		lblTValue.setBackground(back);
		lblTValue.setForeground(fore);
		add(lblTValue);
		
		lblTUnit = new Label("sec");
		lblTUnit.setBackground(back);
		lblTUnit.setForeground(fore);
		add(lblTUnit);
	
		lblAltitude = new Label("高度", Label.RIGHT);
		lblAltitude.setBackground(back);
		lblAltitude.setForeground(fore);
		add(lblAltitude);
		
		lblAltitudeValue = new Label("", Label.RIGHT);
		lblAltitudeValue.setBackground(back);
		lblAltitudeValue.setForeground(fore);
		add(lblAltitudeValue);
		
		lblAltitudeUnit = new Label("m");
		lblAltitudeUnit.setBackground(back);
		lblAltitudeUnit.setForeground(fore);
		add(lblAltitudeUnit);
		
		lblVelocity = new Label("速度", Label.RIGHT);
		lblVelocity.setBackground(back);
		lblVelocity.setForeground(fore);
		add(lblVelocity);
		
		lblVelocityValue = new Label("", Label.RIGHT);
		lblVelocityValue.setBackground(back);
		lblVelocityValue.setForeground(fore);
		add(lblVelocityValue);
		
		lblVelocityUnit = new Label("km/hr");
		lblVelocityUnit.setBackground(back);
		lblVelocityUnit.setForeground(fore);
		add(lblVelocityUnit);

		// lblVMax and lblEven get only a foreground colour, so they show on the panel background
		// rather than on the dark label colour.
		lblVMax = new Label("max");
		lblVMax.setForeground(new Color(128, 64, 0));
		add(lblVMax);

		lblEven = new Label("even");
		lblEven.setForeground(new Color(128, 64, 0));
		add(lblEven);

// Target GUI

		back = new Color(0, 68, 68);
		fore = new Color(136, 170, 255);
		lblTarget = new Label("進路目標", Label.CENTER);
		lblTarget.setBackground(back);
		lblTarget.setForeground(fore);
		add(lblTarget);

		// One Font instance is shared by all data and target labels, so any change to it must suit
		// all of them.
		Font font = new Font("SansSerif", Font.BOLD, 12);
		lblCLength.setFont(font);
		lblCLValue.setFont(font);
		lblCLUnit.setFont(font);
		lblTime.setFont(font);
		lblTValue.setFont(font);
		lblTUnit.setFont(font);
		lblAltitude.setFont(font);
		lblAltitudeValue.setFont(font);
		lblAltitudeUnit.setFont(font);
		lblVelocity.setFont(font);
		lblVelocityValue.setFont(font);
		lblVelocityUnit.setFont(font);
		lblVMax.setFont(font);
		lblEven.setFont(font);
		lblTarget.setFont(font);
		
// create sounds

		try{
			// Clips load in order inside one try. A runtime exception on any clip skips the rest,
			// leaving those fields null with no report.
			car_hill = Applet.newAudioClip(getClass().getResource("sounds/car_hill.au"));
			car_land = Applet.newAudioClip(getClass().getResource("sounds/car_land.au"));
			car_car = Applet.newAudioClip(getClass().getResource("sounds/car_car.au"));

			race_start = Applet.newAudioClip(getClass().getResource("sounds/start.au"));
			race_finish = Applet.newAudioClip(getClass().getResource("sounds/finish.au"));

			car_corn = Applet.newAudioClip(getClass().getResource("sounds/car_corn.au"));
			car_beacon = Applet.newAudioClip(getClass().getResource("sounds/car_beacon.au"));
			car_rock = Applet.newAudioClip(getClass().getResource("sounds/car_rock.au"));

			car_ax0 = Applet.newAudioClip(getClass().getResource("sounds/car_ax0.au"));
			car_ax1 = Applet.newAudioClip(getClass().getResource("sounds/car_ax1.au"));

			rappa = Applet.newAudioClip(getClass().getResource("sounds/rappa.au"));
		}catch(RuntimeException e){}

// MIDI

		String mStr[] = {"e.mid", "sports.mid"};

		// Each MIDI file is loaded on its own, so a failure is printed and the loop goes on to the
		// next file.
		for(int i = 0; i < mStr.length; i++){
			try{
				MidiEngine.load("midis/"+mStr[i]);
			}catch (MidiUnavailableException e){
				e.printStackTrace();
			}catch(InvalidMidiDataException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
/****************************************/
/*		Creating cars	 				*/
/*		&	other definition			*/
/****************************************/
	/**
	*	<building cars in this method>.
	*/
	private void initCars(){
		// hls and cars must already hold their final values. Every per-car array below is sized
		// from them, and nearCarVtx and nearCarVtxNo are indexed [highline][car].
		nearCarVtx	= new Vertex[hls][cars];
		nearCarVtxNo = new int[hls][cars];
		objCar	= new int[cars];
		car		= new Car[cars];
		
		for(int i = 0; i < cars; i++){
			car[i] = new Car();
		}
		carRestoreAlpha	= new boolean[cars];
		carRestoreGanma	= new boolean[cars];
		carTransRoll	= new int[cars];
		carLongiRoll	= new int[cars];
		carNowPart	= new int[cars];
		carNextPart	= new int[cars];
		isCarGo		= new boolean[cars];
		carStatus	= new int[cars];
		carPos		= new int[cars];
		
		isCarDetRoad= new boolean[cars];
		isCarGoStraight = new boolean[cars];
		
		isCarControl	= new boolean[cars];
		
		carHitBldg		= new int[cars];
		carHitRock		= new int[cars];
		carTargetRP		= new int[cars];
		carTargetBeta	= new double[cars];
		carVel			= new double[cars];
		carVY0			= new double[cars];
		carVX			= new double[cars];
		carVY			= new double[cars];
		carVZ			= new double[cars];
		carJumpVX		= new double[cars];
		carJumpVZ		= new double[cars];
		isCarTurning	= new boolean[cars];
		
		carAlphaV		= new double[cars];
		carBetaV		= new double[cars];
		carGanmaV		= new double[cars];
		carNearHL		= new int[cars];
		carOnHLNo		= new int[cars];
		
		// Each car's colour table has 62 slots. Slot 0 is set per car, slots 1-4 are shared, and
		// slots 5-20 are per car except slot 14. Slots 21-25 and 26-57 are per car, and slots
		// 58-61 are tail lamps. Colours are 0x00RRGGBB.
		carCol			= new int[cars][Car.Fs];
		// Slip positions are indexed [car][4][21], and axle positions have 6 entries per car.
		// axSize has only 5, so it cannot be walked with the same bound as axLX and the other axle
		// arrays.
		slipWheelCX		= new double[cars][4][carMaxSlips+1];
		slipWheelCY		= new double[cars][4][carMaxSlips+1];
		slipWheelCZ		= new double[cars][4][carMaxSlips+1];
		
		iniWheelGanma	= new double[cars];
		isCarSlip		= new boolean[cars];
		isSlipMode		= new boolean[cars];
		isCarAx			= new boolean[cars];
		
		carAxes			= new int[cars];
		axLX			= new double[cars][6];
		axLY			= new double[cars][6];
		axLZ			= new double[cars][6];
		axRX			= new double[cars][6];
		axRY			= new double[cars][6];
		axRZ			= new double[cars][6];
		axSize			= new double[cars][5];
		firstAx			= new int[cars];
		isCarSpinning	= new boolean[cars];
		carSlips		= new int[cars];
		firstSlips		= new int[cars];
		isCarContiBeta	= new boolean[cars];
		carJumpTime		= new double[cars];
		
		// The switches only cover cars 0 to 7. For a car index of 8 or more, slot 0, slots 5-20
		// (except 14) and slots 21-57 are never assigned and stay 0.
		for(int i = 0; i < cars; i++){
			// front window
			switch(i){
				case 0:{
					carCol[0][0] = 0x00aaaaaa; break;
				}case 1:{
					carCol[1][0] = 0x0044aaaa; break;
				}case 2:{
					carCol[2][0] = 0x00aaaa44; break;
				}case 3:{
					carCol[3][0] = 0x0033ee44; break;
				}case 4:{
					carCol[4][0] = 0x00dddddd; break;
				}case 5:{
					carCol[5][0] = 0x00dddddd; break;
				}case 6:{
					carCol[6][0] = 0x00dddddd; break;
				}case 7:{
					carCol[7][0] = 0x00dddddd; break;
				}
			}
			// body
			for(int j = 1; j < 5; j++){
				carCol[i][j] = 0x0099eeaa;
			}
			for(int j = 5; j < 21; j++){
				// Slot 14 is the same for every car, whatever its body colour.
				if(j == 14){
					carCol[i][j] = 0x00eeeeee;
				}else{
					switch(i){
					case 0:{
						carCol[0][j] = 0x00ee0000; break;
						}case 1:{
						carCol[1][j] = 0x0044ccdd; break;
						}case 2:{
						carCol[2][j] = 0x00ffcc22; break;
						}case 3:{
						carCol[3][j] = 0x0099ee44; break;
						}case 4:{
						carCol[4][j] = 0x00ffeeee; break;
						}case 5:{
						carCol[5][j] = 0x00ff8800; break;
						}case 6:{
						carCol[6][j] = 0x0088bb99; break;
						}case 7:{
						carCol[7][j] = 0x008888ff; break;
					}
					}
				}
			}
			// door
			for(int j = 21; j < 26; j++){
				switch(i){
					case 0:{
						carCol[0][j] = 0x00998877; break;
					}case 1:{
						carCol[1][j] = 0x00228888; break;
					}case 2:{
						carCol[2][j] = 0x00888822; break;
					}case 3:{
						carCol[3][j] = 0x00888822; break;
					}case 4:{
						carCol[4][j] = 0x00888822; break;
					}case 5:{
						carCol[5][j] = 0x00888822; break;
					}case 6:{
						carCol[6][j] = 0x00888822; break;
					}case 7:{
						carCol[7][j] = 0x00888822; break;
					}
				}
			}
			// side mirror
			for(int j = 26; j < 58; j++){
				switch(i){
					case 0:{
						carCol[0][j] = 0x00887766; break;
					}case 1:{
						carCol[1][j] = 0x00117777; break;
					}case 2:{
						carCol[2][j] = 0x00777711; break;
					}case 3:{
						carCol[3][j] = 0x00777711; break;
					}case 4:{
						carCol[4][j] = 0x00777711; break;
					}case 5:{
						carCol[5][j] = 0x00777711; break;
					}case 6:{
						carCol[6][j] = 0x00777711; break;
					}case 7:{
						carCol[7][j] = 0x00777711; break;
					}
				}
			}
			// Tail lamp
			if(i == 0){
				carCol[0][58] = carCol[0][59] = 0x00ff8800;
				carCol[0][60] = carCol[0][61] = 0x00aaffff;
			}else{
				carCol[i][58] = carCol[i][59] = 0x00ff0000;
				carCol[i][60] = carCol[i][61] = 0x00aaeeff;
			}
		}
		// wheelCol is a fixed table of 14 shared by all cars. Slots 0-1 are one grey, and slots
		// 2-13 alternate between two dark shades, with even indexes taking 0x00443333.
		for(int i = 0; i < 2; i++){
			wheelCol[i] = 0x00888888;
		}
		for(int i = 2; i < Car.wheelFs; i++){
			if(i%2 == 0){wheelCol[i] = 0x00443333;}
			else{wheelCol[i] = 0x00444444;}
		}
		// Each car gets its own AudioClip instance for these four sounds, loaded from the same
		// file, rather than one shared clip. These loads sit outside any try, unlike the clips in
		// init.
		race = new AudioClip[cars];
		bururu = new AudioClip[cars];
		engine_start = new AudioClip[cars];
		car_slip = new AudioClip[cars];
		isRaceSound = new boolean[cars];
		// Car sounds
		for(int i = 0; i < cars; i++){
			race[i] = Applet.newAudioClip(getClass().getResource("sounds/race.au"));
			bururu[i] = Applet.newAudioClip(getClass().getResource("sounds/bururu.au"));
			engine_start[i] = Applet.newAudioClip(getClass().getResource("sounds/engine_start.au"));
			car_slip[i] = Applet.newAudioClip(getClass().getResource("sounds/car_slip.au"));
		}
	}


    /**
     * Builds 18 clouds as chains of spheres, each element placed one radius from the previous one
     * in direction sa.
     */
    private void setCloud() {
        // Indices 0 to 9 are cumulus and the rest cirrus, so changing this count only changes how
        // many cirrus clouds there are.
        clouds = 18;

        cloudElems = new int[clouds];
        cloudSX = new int[clouds][];
        cloudSY = new int[clouds][];
        cloudSR = new int[clouds][];

        cloudX = new int[clouds][];
        cloudY = new int[clouds][];
        cloudZ = new int[clouds][];
        cloudCol = new int[clouds][];
        cloudR = new int[clouds][];

        for (int i = 0; i < clouds; i++) {
            if (i < 10) {
                //cumulus
                cloudElems[i] = intRand(10) + 10;

                cloudSX[i] = new int[cloudElems[i]];
                cloudSY[i] = new int[cloudElems[i]];
                cloudSR[i] = new int[cloudElems[i]];

                cloudX[i] = new int[cloudElems[i]];
                cloudY[i] = new int[cloudElems[i]];
                cloudZ[i] = new int[cloudElems[i]];
                cloudCol[i] = new int[cloudElems[i]];
                cloudR[i] = new int[cloudElems[i]];

                //parent is first generated
                cloudX[i][0] = intRand(20000) - 10000;
                cloudY[i][0] = intRand(400) + 2800;
                cloudZ[i][0] = intRand(20000) - 10000;
                cloudR[i][0] = intRand(200) + 200;
                cloudCol[i][0] = 0xffffff;

                //side mode
                int sm = intRand(3);
                //side count
                int sc = intRand(3) + 1;
                //side turning angle
                double sa = rand.nextDouble() * Math.PI - Math.PI / 2.0;

                // j advances only inside the batch loops below, and a batch stops early when the
                // row is full.
                for (int j = 1; j < cloudElems[i]; ) {
                    //side X & Y
                    int sx = (int) (cloudR[i][j - 1] * Math.cos(sa)), sy = (int) (cloudR[i][j - 1] * Math.sin(sa));

                    // In the z modes the horizontal step sx is applied to z instead of x, while y
                    // always takes sy.
                    switch (sm) {
                        //沿x轴
                        case 0:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1] + sx;
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1];
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        //沿z轴
                        case 1:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] + sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        //沿z轴反向
                        case 2:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] - sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                    }

                    // A z batch always returns to x, so the chain turns after every batch.
                    if (sm == 0) {
                        sm = intRand(2) + 1;
                    } else {
                        sm = 0;
                    }
                    //沿y轴移动
                    sc = intRand(3) + 1;
                    // Once the chain has dropped below the parent, sa lies in [0, PI/4), so sy is
                    // never negative and the chain climbs or stays level.
                    if (cloudY[i][j - 1] < cloudY[i][0]) {
                        sa = rand.nextDouble() * Math.PI / 4.0;
                    } else {
                        sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;
                    }
                }
            } else {
                //cirrus
                //length of each track
                cloudElems[i] = 20;
                cloudSR[i] = new int[cloudElems[i]];

                cloudSX[i] = new int[cloudElems[i]];
                cloudSY[i] = new int[cloudElems[i]];

                cloudX[i] = new int[cloudElems[i]];
                cloudY[i] = new int[cloudElems[i]];
                cloudZ[i] = new int[cloudElems[i]];
                cloudCol[i] = new int[cloudElems[i]];
                cloudR[i] = new int[cloudElems[i]];

                //parent is first generated
                switch ((i - 10) % 4) {
                    case 0:
                        // Multiplying before dividing keeps small indices from truncating to zero,
                        // yet i=10 always gives 0. For i=14 the product is intRand(2000)*4/4.
                        cloudX[i][0] = intRand(2000) * (i - 10) / 4;
                        cloudZ[i][0] = NLimit;
                        break;
                    case 1:
                        cloudX[i][0] = ELimit;
                        cloudZ[i][0] = intRand(2000) * (i - 10) / 4;
                        break;
                    case 2:
                        cloudX[i][0] = intRand(2000) * (i - 10) / 4;
                        cloudZ[i][0] = SLimit;
                        break;
                    case 3:
                        cloudX[i][0] = WLimit;
                        cloudZ[i][0] = intRand(2000) * (i - 10) / 4;
                        break;
                }
                cloudY[i][0] = intRand(200) + 2000;
                cloudR[i][0] = intRand(200) + 200;
                cloudCol[i][0] = 0xffffff;

                //side mode
                int sm = (i - 10) % 2;
                //side count
                int sc = intRand(3) + 1;
                //side turning angle
                double sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;

                for (int j = 1; j < cloudElems[i]; ) {
                    //side X & Y
                    int sx = (int) (cloudR[i][j - 1] * Math.cos(sa)), sy = (int) (cloudR[i][j - 1] * Math.sin(sa));

                    switch (sm) {
                        case 0:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1] + sx;
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1];
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        case 1:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] + sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                    }

                    //沿y轴移动
                    sc = intRand(3) + 1;
                    // This keeps the track between the parent height and 400 above it: below the
                    // band it climbs, above it it descends, inside it it stays near level.
                    if (cloudY[i][j - 1] < cloudY[i][0]) {
                        sa = rand.nextDouble() * Math.PI / 4.0;
                    } else if (cloudY[i][j - 1] > cloudY[i][0] + 400) {
                        sa = -rand.nextDouble() * Math.PI / 4.0;
                    } else {
                        sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;
                    }
                }
            }
        }
    }


/**
 * Holds the generated course: the road, buildings beside it, hills inside its curves and rocks,
 * each with its ground outlines and shadow data.
 */

    /**
     * Builds the whole course: road edges, centre line and strips, then buildings, hills, rocks
     * and their shadows. periods, goalCX/goalCY/goalCZ (at least [2][2]), rock (at least rocks
     * long) and the fields bldgW, bldgD, bldgStairs, rocks and cars must be set before the call;
     * this method fills them but does not allocate them.
     */
    private void setRoad(){

        // Both road edges (0 and 1), point by point: x, y, z and heading.
        double edgeX[][] = new double[2][iniPeriods];
        double edgeY[][] = new double[2][iniPeriods];
        double edgeZ[][] = new double[2][iniPeriods];
        double direction[][] = new double[2][iniPeriods];
        // Room for at most 100 paths; generation stops at paths-1 so the vectors for the next path
        // still fit.
        int paths = 100;
        int pathIncre = 10;
        double vectorALX[] = new double[ paths ];
        double vectorALY[] = new double[ paths ];
        double vectorALZ[] = new double[ paths ];
        double vectorAMX[] = new double[ paths ];
        double vectorAMY[] = new double[ paths ];
        double vectorAMZ[] = new double[ paths ];
        double arcCX[] = new double[ paths ];
        double arcCZ[] = new double[ paths ];
        double partBeta[] = new double[ paths ];
        int straights[] = new int[ paths ];
        double sweep[] = new double[ paths ];
        int radius[] = new int[ paths ];
        double endAngle[] = new double[ paths ];
        int startShape[] = new int[ paths ];
        Polygon polygons[] = new Polygon[ paths ];
        Polygon polyE[] = new Polygon[ paths ];
        int startR[][] = new int[2][ paths ];
        int endR[][] = new int[2][ paths ];
        int PCX[] = new int[ paths ];
        int PCZ[] = new int[ paths ];

        for( int l=0; l<2; l++ ){
            for( int m=0; m<pathIncre; m++ ){
                // The start straight: edge 0 at x = 0 and edge 1 at x = 360, ten points 200 apart
                // heading towards -z. For example, m = 9 gives z = 22200.
                edgeX[l][m] = l*roadW;
                edgeY[l][m] = 0;
                edgeZ[l][m] = roadStartZ-m*periodSpan;
                direction[l][m] = Math.PI;
            }
        }

        // The first path: a straight start line.
        int pathNo = 0;
        // Nine straight steps between the ten start points.
        straights[0] = pathIncre-1;
        startR[0][0] = 0;
        startR[1][0] = 0;
        endR[0][0] = pathIncre;
        endR[1][0] = pathIncre;
        polygons[0] = new Polygon();
        polyE[0] = new Polygon();
        // Edge 0 is added backwards and edge 1 forwards, so the two edges form one closed outline.
        // polyE lies 48 further out on each side.
        for( int m=pathIncre-1; m>=0; m-- ){
            polygons[0].addPoint( ( int )edgeX[0][m], ( int )edgeZ[0][m] );
            polyE[0].addPoint( ( int )(edgeX[0][m]-48),
                                    ( int )edgeZ[0][m] );
        }
        for( int m=0; m<pathIncre; m++ ){
            polygons[0].addPoint( ( int )edgeX[1][m], ( int )edgeZ[1][m] );
            polyE[0].addPoint( ( int )(edgeX[1][m]+48),
                                    ( int )edgeZ[1][m] );
        }
        for( int m=0; m<polygons[0].npoints; m++ ){
            // Each term is divided in int arithmetic before it is added, so this is only close to
            // the mean.
            PCX[0] += polygons[0].xpoints[m]
                                                /polygons[0].npoints;
            PCZ[0] += polygons[0].ypoints[m]
                                                /polygons[0].npoints;
        }
        final double sa0 = Math.sin( 0.0 );
        final double ca0 = Math.cos( 0.0 );
        final double sb0 = Math.sin( 0.5*Math.PI );
        final double cb0 = Math.cos( 0.5*Math.PI );
        final double sg0 = Math.sin( 0.0 );
        final double cg0 = Math.cos( 0.0 );
        // With heading π/2: AL = (0, 0, -1), the direction of travel, and AM = (1, 0, 0), pointing
        // from edge 0 across to edge 1.
        vectorALX[0] = cb0*cg0;
        vectorALY[0] = sg0;
        vectorALZ[0] = -sb0*cg0;
        vectorAMX[0] = sa0*cb0*sg0+ca0*sb0;
        vectorAMY[0] = -sa0*cg0;
        vectorAMZ[0] = -sa0*sb0*sg0+ca0*cb0;
        startShape[0] = 2;

        /***
         * Make the course; start over whenever a new point falls on the road already made.
         */
        int courseValid = 0;
        // Whenever a new point or the goal line falls inside the road already made, courseValid
        // drops to 0 and generation restarts from path 1. The start straight and points 0..9 are
        // kept and later indices are overwritten.
        while( courseValid == 0 ){
            courseValid = 1;
            pathNo = 1;
            polyRoadAll = polygons[0];
            partBeta = new double[ paths ];
            partBeta[0] = Math.PI/2;
            vectorALX[1] = vectorALX[0];
            vectorALY[1] = vectorALY[0];
            vectorALZ[1] = vectorALZ[0];
            vectorAMX[1] = vectorAMX[0];
            vectorAMY[1] = vectorAMY[0];
            vectorAMZ[1] = vectorAMZ[0];

            // Next free index on each edge. Both start right after the ten start points.
            int current[] = new int[]{ pathIncre, pathIncre };
            double goalX[] = new double[]{
                edgeX[0][pathIncre-1], edgeX[1][pathIncre-1] };
            double endX[] = new double[2];
            double goalY[] = new double[]{
                edgeY[0][pathIncre-1], edgeY[1][pathIncre-1] };
            double endY[] = new double[2];
            double goalZ[] = new double[]{
                edgeZ[0][pathIncre-1], edgeZ[1][pathIncre-1] };
            double endZ[] = new double[2];
            // Length by which each edge's next point is brought forward.
            double startGap[] = new double[]{ 0.0, 0.0 };
            // The shape of the last curve, telling which edge it left behind: 0 means edge 0, 1
            // means edge 1, 2 means neither.
            int pastStartShape = 2;
            int startShape1 = 2;
            craftWLimit = craftWLimitIni;
            craftELimit = craftELimitIni;

            int edgesFull = 0;
            /***** Loop *****/
            while( edgesFull == 0 ){
                int prev = pathNo-1;
                // Choose the shape of the next path (0, 1: curves, 2: straight).
                if( PCX[prev] < craftWLimit ){
                    if( partBeta[prev] > Math.PI/4 )
                        startShape1 = 1;
                    else
                        startShape1 = 2;
                    int grid = 400;
                    craftWLimit = (PCX[prev]/grid-1)*grid;
                }else if( PCX[prev] > craftELimit ){
                    if( partBeta[prev] < 3*Math.PI/4
                    || partBeta[prev] > Math.PI )
                        startShape1 = 0;
                    else
                        startShape1 = 2;
                    int grid = 400;
                    craftELimit = (PCX[prev]/grid+1)*grid;
                }else if( partBeta[prev] > Math.PI ){
                    if( partBeta[prev] < 3*Math.PI/2 )
                        startShape1 = 1;
                    else
                        startShape1 = 0;
                }else if( startShape1 == 0 ){
                    startShape1 = intRand( 2 )+1;
                }else if( startShape1 == 1 ){
                    do
                        startShape1 = intRand( 3 );
                    while( startShape1 == 1 );
                }else{
                    startShape1 = intRand( 2 );
                }

                int prevCur[] = new int[2];
                if( startShape1 == 2 ){
                    /** Section of a straight line **/
                    partBeta[pathNo] = partBeta[pathNo-1];
                    prevCur[0] = current[0]-1;
                    prevCur[1] = current[1]-1;
                    // Steps of this straight. Each edge gets count+1 points.
                    int count = intRand( 4 )+8;
                    straights[pathNo] = count+1;

                    for( int l=0; l<2; l++ ){
                        // The first point is moved back by startGap, so it stays 200 from the
                        // edge's last real point rather than from the aligned start point.
                        edgeX[l][current[l]] = goalX[l]+(periodSpan-startGap[l])*vectorALX[pathNo];
                        edgeY[l][current[l]] = goalY[l]+(periodSpan-startGap[l])*vectorALY[pathNo];
                        edgeZ[l][current[l]] = goalZ[l]+(periodSpan-startGap[l])*vectorALZ[pathNo];
                        direction[l][current[l]] = partBeta[pathNo]+Math.PI/2;
                        // polyRoadAll holds only the earlier paths, so this path's points are
                        // never tested against themselves.
                        if( polyRoadAll.contains( edgeX[l][current[l]], edgeZ[l][current[l]] ) ){
                            courseValid = 0;
                            break;
                        }
                        current[l]++;
                        // iniPeriods is the size of the point arrays. Reaching it on either edge
                        // ends generation at the last finished path.
                        edgesFull = current[l]==iniPeriods ? 1 : 0;
                        if( edgesFull != 0 ){
                            break;
                        }
                        int first = current[l];
                        for( int m=first; m<first+count; m++ ){
                            edgeX[l][m] = edgeX[l][m-1]+periodSpan*vectorALX[pathNo];
                            edgeY[l][m] = edgeY[l][m-1]+periodSpan*vectorALY[pathNo];
                            edgeZ[l][m] = edgeZ[l][m-1]+periodSpan*vectorALZ[pathNo];
                            direction[l][m] = partBeta[pathNo]+Math.PI/2;

                            if( polyRoadAll.contains( edgeX[l][m], edgeZ[l][m] ) ){
                                courseValid = 0;
                                break;
                            }
                            current[l]++;
                            edgesFull = current[l]==iniPeriods ? 1 : 0;
                            if( edgesFull != 0 ){
                                break;
                            }
                        }
                        if( edgesFull != 0 || courseValid == 0 ){
                            break;
                        }
                    }
                    if( edgesFull != 0 || courseValid == 0 ){
                        break;
                    }
                    // Start points of the next path, keeping the road width of 360.
                    if( pastStartShape == 0 ){
                        // The last curve left edge 0 behind, so edge 0's start is rebuilt 360
                        // across from edge 1. This puts both edges abreast again.
                        goalX[0] = edgeX[1][current[1]-1]-roadW*vectorAMX[pathNo];
                        goalY[0] = edgeY[1][current[1]-1]-roadW*vectorAMY[pathNo];
                        goalZ[0] = edgeZ[1][current[1]-1]-roadW*vectorAMZ[pathNo];
                        goalX[1] = edgeX[1][current[1]-1];
                        goalY[1] = edgeY[1][current[1]-1];
                        goalZ[1] = edgeZ[1][current[1]-1];
                    }else if( pastStartShape == 1 ){
                        goalX[1] = edgeX[0][current[0]-1]+roadW*vectorAMX[pathNo];
                        goalY[1] = edgeY[0][current[0]-1]+roadW*vectorAMY[pathNo];
                        goalZ[1] = edgeZ[0][current[0]-1]+roadW*vectorAMZ[pathNo];
                        goalX[0] = edgeX[0][current[0]-1];
                        goalY[0] = edgeY[0][current[0]-1];
                        goalZ[0] = edgeZ[0][current[0]-1];
                    }else{
                        goalX[0] = edgeX[0][current[0]-1];
                        goalY[0] = edgeY[0][current[0]-1];
                        goalZ[0] = edgeZ[0][current[0]-1];
                        goalX[1] = edgeX[1][current[1]-1];
                        goalY[1] = edgeY[1][current[1]-1];
                        goalZ[1] = edgeZ[1][current[1]-1];
                    }
                }else{
                    /** Section of a curve: a sector of a circle **/
                    prevCur[0] = current[0]-1;
                    prevCur[1] = current[1]-1;
                    // Radius of the curve's inner edge. The outer edge uses radius+360.
                    radius[pathNo] = intRand( 800 )+minRoadR;
                    // Sweep angle in [π/2, π).
                    final double beta1 = rand.nextDouble()*Math.PI/2
                                                    +Math.PI/2;
                    // Radius of each edge's arc.
                    double edgeR[] = new double[2];
                    sweep[pathNo] = beta1;
                    double x;
                    double z;
                    // Shape 0: the arc centre lies R back along -AM from edge 0, so edge 0 is the
                    // inner edge and the angle grows along the arc.
                    if( startShape1==0 ){
                        edgeR[0] = radius[pathNo];
                        edgeR[1] = radius[pathNo]+roadW;
                        x = -radius[pathNo]*vectorAMX[pathNo]+goalX[0];
                        z = -radius[pathNo]*vectorAMZ[pathNo]+goalZ[0];
                        double alpha0 = aCos( goalX[0]-x, distancePP( goalX[0]-x, 0.0, goalZ[0]-z ), goalZ[0]-z );
                        double alpha1 = alpha0+beta1;
                        endAngle[pathNo] = corrAngle360( alpha1 );
                        double edgeAngle[] = new double[2];
                        double angleStep[] = new double[2];

                        for( int l=0; l<2; l++ ){
                            // An angle step of 200/r keeps points about 200 apart on each edge.
                            // For example, R = 500 gives 0.4 rad inside and 200/860 ≈ 0.233 rad
                            // outside.
                            angleStep[l] = periodSpan/edgeR[l];
                            // Starts one step past alpha0, less startGap/r, so the first point is
                            // 200 along the arc from the edge's previous point.
                            edgeAngle[l] = alpha0+angleStep[l]
                                    -startGap[l]/edgeR[l];
                            while( edgeAngle[l] < alpha1 ){
                                edgeX[l][current[l]] = edgeR[l]
                                                        *Math.cos(
                                                                edgeAngle[l] )+x;
                                edgeY[l][current[l]] = 0.0;
                                edgeZ[l][current[l]] = -edgeR[l]
                                                        *Math.sin(
                                                                edgeAngle[l] )+z;
                                // Heading plus π points away from the road on edge 0's side, which
                                // is where polyE puts edge 0's outer border.
                                direction[l][current[l]]= edgeAngle[l]+Math.PI;

                                if( polyRoadAll.contains(
                                    edgeX[l][current[l]], edgeZ[l][current[l]] ) ){
                                    courseValid = 0;
                                    break;
                                }
                                edgeAngle[l] += angleStep[l];
                                current[l]++;
                                edgesFull = current[l]==iniPeriods ? 1 : 0;
                                if( edgesFull != 0 ){
                                    break;
                                }
                            }
                            if( edgesFull != 0 || courseValid == 0 )
                                break;
                        }
                        if( edgesFull != 0 || courseValid == 0 )
                            break;

                        // The edge that ends further back starts the next path.
                        double a = edgeAngle[0]-angleStep[0];
                        double b = edgeAngle[1]-angleStep[1];
                        // With a growing angle, the smaller of a and b marks the edge that ended
                        // further back. Its start point is moved up to the other edge's angle, and
                        // startGap keeps the arc gap. For example, a = 1.00, b = 1.05 and R = 500
                        // give a gap of 25, so the next point lands 175 beyond the new start.
                        if( a < b ){
                            pastStartShape = 0;
                            startGap[0]
                                = (b-a)*edgeR[0];
                            startGap[1] = 0.0;
                            goalX[0] = edgeR[0]
                                                *Math.cos( b )+x;
                            goalY[0] = 0.0;
                            goalZ[0] = -edgeR[0]
                                                *Math.sin( b )+z;
                            goalX[1] = edgeX[1][current[1]-1];
                            goalY[1] = edgeY[1][current[1]-1];
                            goalZ[1] = edgeZ[1][current[1]-1];
                            partBeta[pathNo] = corrAngle360(
                            b + Math.PI/2 );
                        }else if( a > b ){
                            pastStartShape = 1;
                            startGap[1]
                                = (a-b)*edgeR[1];
                            startGap[0] = 0.0;
                            goalX[0] = edgeX[0][current[0]-1];
                            goalY[0] = edgeY[0][current[0]-1];
                            goalZ[0] = edgeZ[0][current[0]-1];
                            goalX[1] = edgeR[1]
                                                *Math.cos(a)+x;
                            goalY[1] = 0.0;
                            goalZ[1] = -edgeR[1]
                                                *Math.sin(a)+z;
                            partBeta[pathNo] = corrAngle360(
                            a + Math.PI/2 );
                        }else{
                            pastStartShape = 2;
                            startGap[0] = 0.0;
                            startGap[1] = 0.0;
                            goalX[0] = edgeX[0][current[0]-1];
                            goalY[0] = edgeY[0][current[0]-1];
                            goalZ[0] = edgeZ[0][current[0]-1];
                            goalX[1] = edgeX[1][current[1]-1];
                            goalY[1] = edgeY[1][current[1]-1];
                            goalZ[1] = edgeZ[1][current[1]-1];
                            partBeta[pathNo] = corrAngle360(
                            a + Math.PI/2 );
                        }

                    }else{
                        // Shape 1 mirrors shape 0: the centre lies on edge 1's side, edge 1 is the
                        // inner edge, and the angle falls along the arc.
                        edgeR[0] = radius[pathNo]+roadW;
                        edgeR[1] = radius[pathNo];
                        x = radius[pathNo]*vectorAMX[pathNo]+goalX[1];
                        z = radius[pathNo]*vectorAMZ[pathNo]+goalZ[1];
                        double alpha0 = aCos( goalX[1]-x,
                            distancePP( goalX[1]-x, 0.0, goalZ[1]-z ), goalZ[1]-z );
                        double alpha1 = alpha0-beta1;
                        endAngle[pathNo] = alpha1;
                        if( endAngle[pathNo] < 0.0 )
                            endAngle[pathNo] += 2*Math.PI;

                        double edgeAngle[] = new double[2];
                        double angleStep[] = new double[2];

                        for( int l=0; l<2; l++ ){
                            angleStep[l] = periodSpan/edgeR[l];
                            edgeAngle[l] = alpha0-angleStep[l]
                                    +startGap[l]/edgeR[l];
                            while( edgeAngle[l] > alpha1 ){
                                edgeX[l][current[l]] = edgeR[l]
                                                        *Math.cos(
                                                                edgeAngle[l] )+x;
                                edgeY[l][current[l]] = 0.0;
                                edgeZ[l][current[l]] = -edgeR[l]
                                                        *Math.sin(
                                                                edgeAngle[l] )+z;
                                direction[l][current[l]]= edgeAngle[l];

                                if( polyRoadAll.contains(
                                    edgeX[l][current[l]], edgeZ[l][current[l]] ) ){
                                    courseValid = 0;
                                    break;
                                }
                                edgeAngle[l] -= angleStep[l];
                                current[l]++;
                                edgesFull = current[l]==iniPeriods ? 1 : 0;
                                if( edgesFull != 0 ){
                                    break;
                                }
                            }
                            if( edgesFull != 0 || courseValid == 0 )
                                break;
                        }
                        if( edgesFull != 0 || courseValid == 0 )
                            break;

                        double a = edgeAngle[0]+angleStep[0];
                        double b = edgeAngle[1]+angleStep[1];
                        // With a falling angle, the larger of a and b is the edge that ended
                        // further back.
                        if( a > b ){
                            pastStartShape = 0;
                            startGap[0]
                                = (a-b)*edgeR[0];
                            startGap[1] = 0.0;
                            goalX[0] = edgeR[0]
                                                *Math.cos(
                                                    b )+x;
                            goalY[0] = 0.0;
                            goalZ[0] = -edgeR[0]
                                                *Math.sin(
                                                    b )+z;
                            goalX[1] = edgeX[1][current[1]-1];
                            goalY[1] = edgeY[1][current[1]-1];
                            goalZ[1] = edgeZ[1][current[1]-1];
                            partBeta[pathNo] = corrAngle360( b
                            - Math.PI/2 );
                        }else if( a < b ){
                            pastStartShape = 1;
                            startGap[1]
                                = (b-a)*edgeR[1];
                            startGap[0] = 0.0;
                            goalX[0] = edgeX[0][current[0]-1];
                            goalY[0] = edgeY[0][current[0]-1];
                            goalZ[0] = edgeZ[0][current[0]-1];
                            goalX[1] = edgeR[1]
                                                *Math.cos(a)+x;
                            goalY[1] = 0.0;
                            goalZ[1] = -edgeR[1]
                                                *Math.sin(a)+z;
                            partBeta[pathNo] = corrAngle360(a
                            - Math.PI/2);
                        }else{
                            pastStartShape = 2;
                            startGap[0] = 0.0;
                            startGap[1] = 0.0;
                            goalX[0] = edgeX[0][current[0]-1];
                            goalY[0] = edgeY[0][current[0]-1];
                            goalZ[0] = edgeZ[0][current[0]-1];
                            goalX[1] = edgeX[1][current[1]-1];
                            goalY[1] = edgeY[1][current[1]-1];
                            goalZ[1] = edgeZ[1][current[1]-1];
                            partBeta[pathNo] = corrAngle360( a
                            - Math.PI/2 );
                        }

                    }
                    // Arc centre of this curve. Hills are later placed here.
                    arcCX[pathNo] = x;
                    arcCZ[pathNo] = z;
                }
                if( courseValid == 0 ){
                    break;
                }
                // startR is the first index this path added. The polygon below also takes prevCur,
                // the previous path's last point, so neighbouring path polygons meet.
                startR[0][pathNo] = prevCur[0]+1;
                startR[1][pathNo] = prevCur[1]+1;
                endR[0][pathNo] = current[0];
                endR[1][pathNo] = current[1];

                polygons[pathNo] = new Polygon();
                polyE[pathNo] = new Polygon();
                for( int m=current[0]-1;m >= prevCur[0]; m-- ){
                    polygons[pathNo].addPoint(
                    ( int )edgeX[0][m], ( int )edgeZ[0][m] );
                    polyE[pathNo].addPoint(
                    ( int )(edgeX[0][m]+48*Math.cos( direction[0][m] )
                    ), ( int )(edgeZ[0][m]-48*Math.sin( direction[0][m] )) );
                }
                for( int m=prevCur[1]; m < current[1]; m++ ){
                    polygons[pathNo].addPoint(
                    ( int )edgeX[1][m], ( int )edgeZ[1][m] );
                    polyE[pathNo].addPoint(
                    ( int )(edgeX[1][m]-48*Math.cos( direction[1][m] )
                    ), ( int )(edgeZ[1][m]+48*Math.sin( direction[1][m] )) );
                }

                // Center point of the path's polygon.
                if( polygons[pathNo].npoints < 5 ){
                    for( int m=0; m<polygons[pathNo].npoints; m++ ){
                        PCX[pathNo]
                            += polygons[pathNo].xpoints[m]/polygons[pathNo].npoints;
                        PCZ[pathNo]
                            += polygons[pathNo].ypoints[m]/polygons[pathNo].npoints;
                    }
                }else{
                    // The outline is edge 0 backwards and then edge 1 forwards. Index n/4
                    // therefore lies near the middle of edge 0 and 3n/4 near the middle of edge 1,
                    // and their midpoint is mid-road. For example, n = 20 uses points 5 and 15.
                    final int q = polygons[pathNo].npoints/4;
                    final int q3 = polygons[pathNo].npoints*3/4;
                    PCX[pathNo] = (polygons[pathNo].xpoints[q]
                                            +polygons[pathNo].xpoints[q3])/2;
                    PCZ[pathNo] = (polygons[pathNo].ypoints[q]
                                            +polygons[pathNo].ypoints[q3])/2;
                }
                startShape[pathNo] = startShape1;

                // Edge point counts so far. They size the centre-line arrays after the loop.
                periods[0] = current[0];
                periods[1] = current[1];
                // Outline of the whole road made so far, with its inner and outer borders.
                polyRoadAll = new Polygon();
                polyRAInn = new Polygon();
                polyRAExt = new Polygon();
                for( int m=current[0]-1; m >= 0; m-- ){
                    polyRoadAll.addPoint(
                    ( int )edgeX[0][m], ( int )edgeZ[0][m] );
                    // polyRAInn runs 48 inside each edge and polyRAExt 48 outside.
                    polyRAInn.addPoint(
                    ( int )(edgeX[0][m]-48*Math.cos( direction[0][m] )
                    ), ( int )(edgeZ[0][m]+48*Math.sin( direction[0][m] )) );
                    polyRAExt.addPoint(
                    ( int )(edgeX[0][m]+48*Math.cos( direction[0][m] )
                    ), ( int )(edgeZ[0][m]-48*Math.sin( direction[0][m] )) );
                }
                for( int m=0; m < current[1]; m++ ){
                    polyRoadAll.addPoint(
                    ( int )edgeX[1][m], ( int )edgeZ[1][m] );
                    polyRAInn.addPoint(
                    ( int )(edgeX[1][m]+48*Math.cos( direction[1][m] )
                    ), ( int )(edgeZ[1][m]-48*Math.sin( direction[1][m] )) );
                    polyRAExt.addPoint(
                    ( int )(edgeX[1][m]-48*Math.cos( direction[1][m] )
                    ), ( int )(edgeZ[1][m]+48*Math.sin( direction[1][m] )) );
                }

                // The start points of the next path. After the loop they become the start of the
                // goal line.
                for( int l=0; l<2; l++ ){
                    endX[l] = goalX[l];
                    endY[l] = goalY[l];
                    endZ[l] = goalZ[l];
                }
                /***
                 *  Vectors of the next path.	**/
                double sa = Math.sin( 0.0 );
                double ca = Math.cos( 0.0 );
                double sb = Math.sin( partBeta[pathNo] );
                double cb = Math.cos( partBeta[pathNo] );
                double sg = Math.sin( 0.0 );
                double cg = Math.cos( 0.0 );
                pathNo++;
                // With the zero angles these reduce to AL = (cos β, 0, -sin β) and AM = (sin β, 0,
                // cos β). For example, β = π/2 gives (0, 0, -1) and (1, 0, 0). The loop stops once
                // 99 paths exist or the previous centre passes z = -24000.
                vectorALX[pathNo] = cb*cg;
                vectorALY[pathNo] = sg;
                vectorALZ[pathNo] = -sb*cg;
                vectorAMX[pathNo] = sa*cb*sg+ca*sb;
                vectorAMY[pathNo] = -sa*cg;
                vectorAMZ[pathNo] = -sa*sb*sg+ca*cb;
                // End of the Loop
                if( pathNo == paths-1 || PCZ[pathNo-1] < roadEndZ )
                    break;
            }
            // The goal line of the course.
            for( int m=0; m<2; m++ ){
                // The goal line runs 200 along the last heading from the end points. If its far
                // end lies on the road, the whole course is rebuilt.
                goalCX[m][0] = endX[m];
                goalCY[m][0] = endY[m];
                goalCZ[m][0] = endZ[m];
                goalCX[m][1] = goalCX[m][0]+200*vectorALX[pathNo];
                goalCY[m][1] = goalCY[m][0]+200*vectorALY[pathNo];
                goalCZ[m][1] = goalCZ[m][0]+200*vectorALZ[pathNo];
                if( polyRoadAll.contains( goalCX[m][1], goalCZ[m][1] ) ){
                    courseValid = 0;
                    break;
                }
            }
        }
        // Each path becomes one road part with the same index. Index 0 is always the start
        // straight.
        roadParts = pathNo;
        isIncludeHill = new boolean[ roadParts ];
        roadShape = new int[ roadParts ];
        polyRoadPart = new Polygon[ roadParts ];
        polyRoadPartExt = new Polygon[ roadParts ];
        roadShape = new int[ roadParts ];
        roadBeta = new double[ roadParts ];
        roadPCX = new int[ roadParts ];
        roadPCZ = new int[ roadParts ];
        roadRadCX = new double[ roadParts ];
        roadRadCZ = new double[ roadParts ];
        roadR = new int[ roadParts ];
        for( int i=0; i<roadParts; i++ ){
            polyRoadPart[i] = polygons[i];
            polyRoadPartExt[i] = polyE[i];
            roadShape[i] = startShape[i];
            roadPCX[i] = PCX[i];
            roadPCZ[i] = PCZ[i];
            roadRadCX[i] = arcCX[i];
            roadRadCZ[i] = arcCZ[i];
            roadR[i] = radius[i];

            // For curves, the heading at the part's centre point is the radius angle plus π/2
            // (shape 0) or minus π/2 (shape 1), matching how partBeta was derived.
            if( roadShape[i] == 0 ){
                final double t = distancePP(
                        roadPCX[i]-roadRadCX[i], 0.0, roadPCZ[i]-roadRadCZ[i] );
                roadBeta[i] = corrAngle360( aCos(
                    roadPCX[i]-roadRadCX[i], t,
                    roadPCZ[i]-roadRadCZ[i] )+Math.PI/2 );
            }else if( roadShape[i] == 1 ){
                final double t = distancePP(
                        roadPCX[i]-roadRadCX[i], 0.0, roadPCZ[i]-roadRadCZ[i] );
                roadBeta[i] = corrAngle360( aCos(
                    roadPCX[i]-roadRadCX[i], t,
                    roadPCZ[i]-roadRadCZ[i] )-Math.PI/2 );
            }
            if( roadShape[i] == 2 ){
                roadBeta[i] = partBeta[i];
            }
        }
        // Points along the middle of the road, one every 200, each with its strip polygon.
        int maxPoints = periods[0]<periods[1] ? periods[1] : periods[0];
        Polygon ppartRoadArray[] = new Polygon[ maxPoints-1 ];
        final double strips = periodSpan;
        double centreX[] = new double[maxPoints];
        double centreY[] = new double[maxPoints];
        double centreZ[] = new double[maxPoints];
        int centres=0;
        // The centre line starts at (180, 0, 24000), midway between the two start edges.
        centreX[centres] = roadW/2;
        centreY[centres] = 0.0;
        centreZ[centres] = roadStartZ;
        centres++;
        for( int i=0; i<roadParts; i++ ){
            int pointX[] = new int[4];
            int pointZ[] = new int[4];
            switch( roadShape[i] ){
                case 0:
                {
                    // Angle of the last centre point about this arc's centre. It is brought below
                    // endAngle so the loop below can climb up to it.
                    double alpha0 = aCos( centreX[centres-1]-roadRadCX[i],
                        distancePP( centreX[centres-1]-roadRadCX[i], 0.0, centreZ[centres-1]-roadRadCZ[i] ),
                        centreZ[centres-1]-roadRadCZ[i] );
                    if( alpha0 > endAngle[i] )
                        alpha0 -= 2*Math.PI;
                    // A step of 200 on the centre radius 180+R. For example, R = 500 gives 200/680
                    // ≈ 0.294 rad.
                    double beta1 = strips/( roadW/2+roadR[i] );
                    for( double a = alpha0+beta1; a < endAngle[i]; a += beta1 ){
                        centreX[centres] = ( roadW/2+roadR[i] )*Math.cos( a )+
                        roadRadCX[i];
                        centreZ[centres] = -( roadW/2+roadR[i] )*Math.sin( a )+
                        roadRadCZ[i];
                        // Corner 0 is always on edge 0's side and corner 3 on edge 1's side. The
                        // next strip reuses them as its corners 1 and 2, so strips share edges.
                        // Case 1 swaps the radii because there edge 0 is outer.
                        pointX[0] = ( int )( roadR[i]*Math.cos( a )+roadRadCX[i] );
                        pointX[1] = ppartRoadArray[centres-2].xpoints[0];
                        pointX[2] = ppartRoadArray[centres-2].xpoints[3];
                        pointX[3] = ( int )( ( roadW+roadR[i] )*
                        Math.cos( a )+roadRadCX[i] );
                        pointZ[0] = ( int )( -roadR[i]*
                        Math.sin( a )+roadRadCZ[i] );
                        pointZ[1] = ppartRoadArray[centres-2].ypoints[0];
                        pointZ[2] = ppartRoadArray[centres-2].ypoints[3];
                        pointZ[3] = ( int )( -( roadW+roadR[i] )*
                        Math.sin( a )+roadRadCZ[i] );
                        ppartRoadArray[centres-1] = new Polygon( pointX, pointZ, 4 );
                        centres++;
                    }
                    break;
                }
                case 1:
                {
                    double alpha0 = aCos( centreX[centres-1]-roadRadCX[i],
                        distancePP( centreX[centres-1]-roadRadCX[i], 0.0, centreZ[centres-1]-roadRadCZ[i] ),
                        centreZ[centres-1]-roadRadCZ[i] );
                    if( alpha0 < endAngle[i] )
                        alpha0 += 2*Math.PI;
                    double beta1 = strips/( roadW/2+roadR[i] );
                    for( double a = alpha0-beta1; a > endAngle[i]; a -= beta1 ){
                        centreX[centres] = ( roadW/2+roadR[i] )*Math.cos( a )+
                        roadRadCX[i];
                        centreZ[centres] = -( roadW/2+roadR[i] )*Math.sin( a )+
                        roadRadCZ[i];
                        pointX[0] = ( int )( ( roadW+roadR[i] )*
                        Math.cos( a )+roadRadCX[i] );
                        pointX[1] = ppartRoadArray[centres-2].xpoints[0];
                        pointX[2] = ppartRoadArray[centres-2].xpoints[3];
                        pointX[3] = ( int )( roadR[i]*
                        Math.cos( a )+roadRadCX[i] );
                        pointZ[0] = ( int )( -( roadW+roadR[i] )*
                        Math.sin( a )+roadRadCZ[i] );
                        pointZ[1] = ppartRoadArray[centres-2].ypoints[0];
                        pointZ[2] = ppartRoadArray[centres-2].ypoints[3];
                        pointZ[3] = ( int )( -roadR[i]*
                        Math.sin( a )+roadRadCZ[i] );
                        ppartRoadArray[centres-1]
                            = new Polygon( pointX, pointZ, 4 );
                        centres++;
                    }
                    break;
                }
                case 2:
                    for( int p=0; p<straights[i]; p++ ){
                        centreX[centres] = centreX[centres-1]+200*vectorALX[i];
                        centreY[centres] = centreY[centres-1]+200*vectorALY[i];
                        centreZ[centres] = centreZ[centres-1]+200*vectorALZ[i];
                        // The first strip of a later straight joins the strip before it. Part 0
                        // has no earlier strip, so it builds both ends from its own points.
                        if( p==0 && i>0 ){
                            pointX[0] = ( int )( centreX[centres]-roadW/2*vectorAMX[i] );
                            pointX[1] = ppartRoadArray[centres-2].xpoints[0];
                            pointX[2] = ppartRoadArray[centres-2].xpoints[3];
                            pointX[3] = ( int )( centreX[centres]+roadW/2*vectorAMX[i] );
                            pointZ[0] = ( int )( centreZ[centres]-roadW/2*vectorAMZ[i] );
                            pointZ[1] = ppartRoadArray[centres-2].ypoints[0];
                            pointZ[2] = ppartRoadArray[centres-2].ypoints[3];
                            pointZ[3] = ( int )( centreZ[centres]+roadW/2*vectorAMZ[i] );
                        }else{
                            pointX[0] = ( int )( centreX[centres]-roadW/2*vectorAMX[i] );
                            pointX[1] = ( int )( centreX[centres-1]-roadW/2*vectorAMX[i] );
                            pointX[2] = ( int )( centreX[centres-1]+roadW/2*vectorAMX[i] );
                            pointX[3] = ( int )( centreX[centres]+roadW/2*vectorAMX[i] );
                            pointZ[0] = ( int )( centreZ[centres]-roadW/2*vectorAMZ[i] );
                            pointZ[1] = ( int )( centreZ[centres-1]-roadW/2*vectorAMZ[i] );
                            pointZ[2] = ( int )( centreZ[centres-1]+roadW/2*vectorAMZ[i] );
                            pointZ[3] = ( int )( centreZ[centres]+roadW/2*vectorAMZ[i] );
                        }
                        ppartRoadArray[centres-1]
                            = new Polygon( pointX, pointZ, 4 );
                        centres++;
                    }
                    break;
                default:
                    break;
            }
        }
        // One strip lies between each pair of consecutive centre points.
        roadPoints = centres;
        pointPolygons = centres-1;
        roadCX = new double[ roadPoints ];
        roadCY = new double[ roadPoints ];
        roadCZ = new double[ roadPoints ];
        for( int i=0; i<roadPoints; i++ ){
            roadCX[i] = centreX[i];
            roadCY[i] = centreY[i];
            roadCZ[i] = centreZ[i];
        }
        polyPoint = new Polygon[ pointPolygons ];
        for( int i=0; i<pointPolygons; i++ ){
            polyPoint[i] = ppartRoadArray[i];
        }

        // Buildings beside the straight parts of the road.
        Building buildings[] = new Building[80];
        Building candidates[] = new Building[80];
        int bldgRoadPart[] = new int[80];
        bldgs = 0;
        for( int i=0; i<roadParts; i++ ){
            // Only straight parts get buildings.
            if( roadShape[i] >= 2 ){
                double posY = 0.0;
                // Half the footprint diagonal, used as the building's clearance radius.
                double bldgR = distancePP( bldgW/2, 0, bldgD/2 );
                int colors[] = { 0xddeeee, 0xff0000, 0xdddddd };
                // Placed bldgW+360 from mid-road along -AM, which is edge 0's side.
                double cx = roadPCX[i]+( bldgW+360 )*Math.cos( roadBeta[i]+Math.PI/2 );
                double cz = roadPCZ[i]-( bldgW+360 )*Math.sin( roadBeta[i]+Math.PI/2 );
                // Distance from the craft's start.
                double startDist = distancePP( craftStartX-cx, 0.0, craftStartZ-cz );
                // Keep clear of the craft's start and of the north and south ends.
                if( !( startDist < 160.0+bldgR ) && !( abs( craftSLimit-cz ) < 200.0 )
                        && !( abs( craftNLimit-cz ) < 200.0 ) ){
                    int overlap = 0;
                    for( int j=0; j<bldgs; j++ ){
                        if( distancePP( candidates[j].CX-cx, 0.0, candidates[j].CZ-cz )
                                < candidates[j].radius+bldgR ){
                            overlap = 1;
                            break;
                        }
                    }
                    if( overlap == 0 ){
                        Building building = new Building( bldgStairs, bldgW, bldgD, cx, posY, cz, roadBeta[i], colors );
                        int bx[] = { ( int )building.vertices[0].rx, ( int )building.vertices[1].rx,
                                ( int )building.vertices[2].rx, ( int )building.vertices[3].rx };
                        int bz[] = { ( int )building.vertices[0].rz, ( int )building.vertices[1].rz,
                                ( int )building.vertices[2].rz, ( int )building.vertices[3].rz };
                        Polygon polygon = new Polygon( bx, bz, 4 );
                        Rectangle rectangle = new Rectangle( polygon.getBounds() );
                        // A candidate whose footprint bounding box touches the road is dropped.
                        if( polyRoadAll.intersects( rectangle ) ){
                            continue;
                        }
                        bldgRoadPart[bldgs] = i;
                        candidates[bldgs] = new Building( bldgStairs, bldgW, bldgD, cx, posY, cz, roadBeta[i], colors );
                        bldgs++;
                    }
                }
            }
        }
        // A larger building replaces the middle one.
        if( bldgs > 4 ){
            // Built on the same road part as the middle candidate. It replaces that candidate only
            // if its bounding box misses the road; otherwise the original stays.
            int part = bldgRoadPart[bldgs/2];
            int stairs = intRand( 4 )+2;
            int width = 800;
            int depth = 600;
            double posY = 0.0;
            int colors[] = { 0xeeeeee, 0x0000ff, 0xdddddd };
            double cx = roadPCX[part]+( width+360 )*Math.cos( roadBeta[part]+Math.PI/2 );
            double cz = roadPCZ[part]-( width+360 )*Math.sin( roadBeta[part]+Math.PI/2 );
            Building building = new Building( stairs, width, depth, cx, posY, cz, roadBeta[part], colors );
            int bx[] = { ( int )building.vertices[0].rx, ( int )building.vertices[1].rx, ( int )building.vertices[2].rx,
                    ( int )building.vertices[3].rx };
            int bz[] = { ( int )building.vertices[0].rz, ( int )building.vertices[1].rz, ( int )building.vertices[2].rz,
                    ( int )building.vertices[3].rz };
            Polygon polygon = new Polygon( bx, bz, 4 );
            Rectangle rectangle = new Rectangle( polygon.getBounds() );
            if( !polyRoadAll.intersects( rectangle ) ){
                candidates[bldgs/2] = new Building( stairs, width, depth, cx, posY, cz, roadBeta[part], colors );
            }
        }
        bldg = new Building[ bldgs ];
        System.arraycopy( candidates, 0, bldg, 0, bldgs );
        polyBldg = new Polygon[ bldgs ];
        polyBldgCar = new Polygon[ bldgs ];
        polyBldgShip = new Polygon[ bldgs ];
        polyBldgCraft = new Polygon[ bldgs ];
        polyBldgShadow = new Polygon[ bldgs ][];
        bldgShadows = new int[ bldgs ];
        bldgFaceNo = new int[ bldgs ][];
        bldgFaceShadowNo = new int[ bldgs ][];
        bldgShadowCenterX = new double[ bldgs ][];
        bldgShadowCenterZ = new double[ bldgs ][];
        isExistBldgShadowOnBldg = new boolean[ bldgs ][];
        bldgShadowOnBldgFs = new int[ bldgs ][];
        bldgShadowOnBldgFaceNo = new int[ bldgs ][][];
        bldgShadowOnBldgBldgNo = new int[ bldgs ][][];
        Area bldgAreas[] = new Area[ bldgs ];
        areaBldgCarShadow = new Area[ bldgs ];
        areaBldgShipShadow = new Area[ bldgs ];
        areaBldgCraftShadow = new Area[ bldgs ];
        for( int b=0; b<bldgs; b++ ){
            int bx[] = { ( int )bldg[b].vertices[0].rx, ( int )bldg[b].vertices[1].rx, ( int )bldg[b].vertices[2].rx,
                    ( int )bldg[b].vertices[3].rx };
            int bz[] = { ( int )bldg[b].vertices[0].rz, ( int )bldg[b].vertices[1].rz, ( int )bldg[b].vertices[2].rz,
                    ( int )bldg[b].vertices[3].rz };
            polyBldg[b] = new Polygon( bx, bz, 4 );
            // dir runs along the building's heading and side is perpendicular to it.
            double dirX = Math.cos( bldg[b].beta );
            double dirZ = -Math.sin( bldg[b].beta );
            double sideX = Math.cos( bldg[b].beta-Math.PI/2 );
            double sideZ = -Math.sin( bldg[b].beta-Math.PI/2 );
            // Footprints widened by the car, airship and craft sizes.
            int ox[] = new int[4];
            int oz[] = new int[4];
            // Each corner is pushed outward by Car.maxR both sideways and lengthways.
            ox[0] = ( int )( bldg[b].vertices[0].rx-Car.maxR*sideX-Car.maxR*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-Car.maxR*sideZ-Car.maxR*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-Car.maxR*sideX+Car.maxR*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-Car.maxR*sideZ+Car.maxR*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+Car.maxR*sideX+Car.maxR*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+Car.maxR*sideZ+Car.maxR*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+Car.maxR*sideX-Car.maxR*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+Car.maxR*sideZ-Car.maxR*dirZ );
            polyBldgCar[b] = new Polygon( ox, oz, 4 );
            // For the airship: 520 sideways and 160 lengthways.
            ox[0] = ( int )( bldg[b].vertices[0].rx-520.0*sideX-160.0*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-520.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-520.0*sideX+160.0*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-520.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+520.0*sideX+160.0*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+520.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+520.0*sideX-160.0*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+520.0*sideZ-160.0*dirZ );
            polyBldgShip[b] = new Polygon( ox, oz, 4 );
            // For the craft: 160 each way.
            ox[0] = ( int )( bldg[b].vertices[0].rx-160.0*sideX-160.0*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-160.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-160.0*sideX+160.0*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-160.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+160.0*sideX+160.0*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+160.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+160.0*sideX-160.0*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+160.0*sideZ-160.0*dirZ );
            polyBldgCraft[b] = new Polygon( ox, oz, 4 );

            // Shadows: faces towards the light are projected along the ray onto the ground.
            Polygon shadowPolys[] = new Polygon[ bldg[b].Fs ];
            int shadowFaces[] = new int[ bldg[b].Fs ];
            bldgFaceShadowNo[b] = new int[ bldg[b].Fs ];
            int shadowCount = 0;
            for( int f=0; f<bldg[b].Fs; f++ ){
                Face face = bldg[b].faces[f];
                // A face goes through when its normal opposes the ray. An edge-on face, with a dot
                // product of exactly 0, is skipped.
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        // Per the ray, a vertex at height 300 shifts by +300 in x and -300 in z.
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowFaces[shadowCount] = f;
                    // Entries for faces without a shadow stay 0.
                    bldgFaceShadowNo[b][f] = shadowCount;
                    shadowCount++;
                }
            }
            polyBldgShadow[b] = new Polygon[ shadowCount ];
            bldgFaceNo[b] = new int[ shadowCount ];
            bldgShadowCenterX[b] = new double[ shadowCount ];
            bldgShadowCenterZ[b] = new double[ shadowCount ];
            bldgShadows[b] = shadowCount;
            for( int s=0; s<shadowCount; s++ ){
                polyBldgShadow[b][s] = shadowPolys[s];
                bldgFaceNo[b][s] = shadowFaces[s];
                for( int k=0; k<polyBldgShadow[b][s].npoints; k++ ){
                    // Each term is divided in int arithmetic, so it is truncated before it is
                    // summed.
                    bldgShadowCenterX[b][s] += ( polyBldgShadow[b][s].xpoints[k]
                            /polyBldgShadow[b][s].npoints );
                    bldgShadowCenterZ[b][s] += ( polyBldgShadow[b][s].ypoints[k]
                            /polyBldgShadow[b][s].npoints );
                }
            }
            // The union of this building's shadows. It serves as the coarse bound in the
            // building-on-building pass.
            bldgAreas[b] = new Area();
            for( int s=0; s<bldgShadows[b]; s++ ){
                bldgAreas[b].add( new Area( polyBldgShadow[b][s] ) );
            }

            // Shadow volume of the widened footprint for the car.
            Polygon carParts[] = new Polygon[5];
            int sx[] = new int[4];
            int sz[] = new int[4];
            sx[0] = polyBldgCar[b].xpoints[0];
            sz[0] = polyBldgCar[b].ypoints[0];
            // carParts[0] is the side between corners 0 and 3, swept up to roof height along the
            // ray. The loop adds the other three sides and carParts[4] is the projected top. For
            // example, a height of 600 shifts the top by +600 in x and -600 in z.
            sx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[0] );
            sz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[0] );
            sx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[3] );
            sz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[3] );
            sx[3] = polyBldgCar[b].xpoints[3];
            sz[3] = polyBldgCar[b].ypoints[3];
            carParts[0] = new Polygon( sx, sz, 4 );
            for( int k=0; k<3; k++ ){
                sx[0] = polyBldgCar[b].xpoints[k+1];
                sz[0] = polyBldgCar[b].ypoints[k+1];
                sx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k+1] );
                sz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k+1] );
                sx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k] );
                sz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k] );
                sx[3] = polyBldgCar[b].xpoints[k];
                sz[3] = polyBldgCar[b].ypoints[k];
                carParts[k+1] = new Polygon( sx, sz, 4 );
            }
            for( int k=0; k<4; k++ ){
                sx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k] );
                sz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k] );
            }
            carParts[4] = new Polygon( sx, sz, 4 );
            areaBldgCarShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgCarShadow[b].add( new Area( carParts[k] ) );
            }

            // The same for the airship.
            Polygon shipParts[] = new Polygon[5];
            int hx[] = new int[4];
            int hz[] = new int[4];
            hx[0] = polyBldgShip[b].xpoints[0];
            hz[0] = polyBldgShip[b].ypoints[0];
            hx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[0] );
            hz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[0] );
            hx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[3] );
            hz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[3] );
            hx[3] = polyBldgShip[b].xpoints[3];
            hz[3] = polyBldgShip[b].ypoints[3];
            shipParts[0] = new Polygon( hx, hz, 4 );
            for( int k=0; k<3; k++ ){
                hx[0] = polyBldgShip[b].xpoints[k+1];
                hz[0] = polyBldgShip[b].ypoints[k+1];
                hx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k+1] );
                hz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k+1] );
                hx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k] );
                hz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k] );
                hx[3] = polyBldgShip[b].xpoints[k];
                hz[3] = polyBldgShip[b].ypoints[k];
                shipParts[k+1] = new Polygon( hx, hz, 4 );
            }
            for( int k=0; k<4; k++ ){
                hx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k] );
                hz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k] );
            }
            shipParts[4] = new Polygon( hx, hz, 4 );
            areaBldgShipShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgShipShadow[b].add( new Area( shipParts[k] ) );
            }

            // The same for the craft.
            Polygon craftParts[] = new Polygon[5];
            int kx[] = new int[4];
            int kz[] = new int[4];
            kx[0] = polyBldgCraft[b].xpoints[0];
            kz[0] = polyBldgCraft[b].ypoints[0];
            kx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[0] );
            kz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[0] );
            kx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[3] );
            kz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[3] );
            kx[3] = polyBldgCraft[b].xpoints[3];
            kz[3] = polyBldgCraft[b].ypoints[3];
            craftParts[0] = new Polygon( kx, kz, 4 );
            for( int k=0; k<3; k++ ){
                kx[0] = polyBldgCraft[b].xpoints[k+1];
                kz[0] = polyBldgCraft[b].ypoints[k+1];
                kx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k+1] );
                kz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k+1] );
                kx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k] );
                kz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k] );
                kx[3] = polyBldgCraft[b].xpoints[k];
                kz[3] = polyBldgCraft[b].ypoints[k];
                craftParts[k+1] = new Polygon( kx, kz, 4 );
            }
            for( int k=0; k<4; k++ ){
                kx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k] );
                kz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k] );
            }
            craftParts[4] = new Polygon( kx, kz, 4 );
            areaBldgCraftShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgCraftShadow[b].add( new Area( craftParts[k] ) );
            }
        }

        // Hills inside the curves; the allowed radius grows until there are at least three.
        Hill hills[] = new Hill[20];
        int hillDivs[] = new int[20];
        int hillSteps[] = new int[20];
        // Largest curve radius that may hold a hill. It grows by 20 after each pass that yields
        // fewer than three hills, and every pass starts again from zero hills.
        int maxR = 600;
        hls = 0;
        while( hls < 3 ){
            hls = 0;
            isIncludeHill = new boolean[ roadParts ];
            for( int i=0; i<roadParts; i++ ){
                // Only curves, and of those only the ones that win the coin flip. The hill's foot
                // radius equals the curve's radius, since the hill sits at the arc centre.
                if( roadShape[i] != 2 && roadR[i] <= maxR && intRand( 2 ) != 0 ){
                    int hillR = roadR[i];
                    // The slope lies in (π/9, π/6].
                    double slope = Math.PI/6-rand.nextDouble()*Math.PI/18.0;
                    double slopeR = hillR/Math.sin( slope );
                    // With this slope range, steps run from 3 to 6. For example, slope = π/6 gives
                    // 54/6 - 3 = 6.
                    hillSteps[hls] = ( int )( 54.0*slope/Math.PI-3.0 );
                    hillDivs[hls] = intRand( 19 )+18;
                    double hx = roadRadCX[i];
                    double hy = 0.0;
                    double hz = roadRadCZ[i];
                    if( !( hz > craftSLimit-hillR ) ){
                        // A hill too near the south end ends this whole pass, not just this part.
                        if( hz < craftNLimit+hillR ){
                            break;
                        }
                        double startDist = distancePP( craftStartX-hx, 0.0, craftStartZ-hz );
                        if( !( startDist < 160+hillR ) && !( hx < craftWLimitIni+hillR ) && !( hx > craftELimitIni-hillR ) ){
                            int overlap = 0;
                            for( int j=0; j<bldgs; j++ ){
                                if( distancePP( bldg[j].CX-hx, 0.0, bldg[j].CZ-hz ) < bldg[j].radius+hillR ){
                                    overlap = 1;
                                    break;
                                }
                            }
                            if( overlap == 0 ){
                                for( int j=0; j<hls; j++ ){
                                    if( distancePP( hills[j].CX-hx, 0.0, hills[j].CZ-hz ) < hills[j].footR+hillR ){
                                        overlap = 1;
                                        break;
                                    }
                                }
                                if( overlap != 0 ){
                                    continue;
                                }
                                // Bounding square of the hill's foot.
                                Rectangle rectangle = new Rectangle( ( int )hx-hillR, ( int )hz-hillR, 2*hillR, 2*hillR );
                                for( int j=0; j<roadParts; j++ ){
                                    // Parts within two of this curve are skipped, since they wrap
                                    // around the hill.
                                    if( ( j <= i-3 || j >= i+3 ) && polyRoadPart[j].intersects( rectangle ) ){
                                        overlap = 1;
                                        break;
                                    }
                                }
                                if( overlap != 0 ){
                                    continue;
                                }
                                hills[hls] = new Hill( ( int )slopeR, slope, hillSteps[hls], hillDivs[hls], ( int )hx, ( int )hz );
                                hls++;
                                isIncludeHill[i] = true;
                            }
                        }
                    }
                }
            }
            maxR += 20;
        }
        hill = new Hill[ hls ];
        System.arraycopy( hills, 0, hill, 0, hls );
        Area hlAreas[] = new Area[ hls ];
        nearCarVtx = new Vertex[ hls ][ cars ];
        nearCarVtxNo = new int[ hls ][ cars ];
        polyHl = new Polygon[ hls ][];
        polyAllHl = new Polygon[ hls ];
        polyHlCar = new Polygon[ hls ];
        polyHlShip = new Polygon[ hls ];
        polyHlCraft = new Polygon[ hls ];
        polyHlShadow = new Polygon[ hls ][];
        hlFaceNo = new int[ hls ][];
        hlShadows = new int[ hls ];
        hillFaceShadowNo = new int[ hls ][];
        hillShadowCenterX = new double[ hls ][];
        hillShadowCenterZ = new double[ hls ][];
        isExistBldgShadowOnHl = new boolean[ hls ][];
        bldgShadowOnHlFs = new int[ hls ][];
        bldgShadowOnHlFaceNo = new int[ hls ][][];
        bldgShadowOnHlBldgNo = new int[ hls ][][];
        for( int h=0; h<hls; h++ ){
            // Outline of the hill's foot, also widened for the car, airship and craft.
            polyAllHl[h] = new Polygon();
            polyHlCar[h] = new Polygon();
            polyHlShip[h] = new Polygon();
            polyHlCraft[h] = new Polygon();
            // Vertices from (hillSteps-1)*hillDivs+1 up to Vs are taken as the ring at the hill's
            // foot.
            for( int v=( hillSteps[h]-1 )*hillDivs[h]+1; v<hill[h].Vs; v++ ){
                polyAllHl[h].addPoint( ( int )hill[h].vertices[v].rx, ( int )hill[h].vertices[v].rz );
                // Unit vector from the hill centre. Scaling it pushes the foot ring outward; for
                // example, footR = 500 gives 660 for the craft.
                double ux = ( hill[h].vertices[v].rx-hill[h].CX )/hill[h].footR;
                double uz = ( hill[h].vertices[v].rz-hill[h].CZ )/hill[h].footR;
                polyHlCar[h].addPoint( ( int )( ( hill[h].footR+Car.maxR )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+Car.maxR )*uz+hill[h].CZ ) );
                polyHlShip[h].addPoint( ( int )( ( hill[h].footR+520 )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+520 )*uz+hill[h].CZ ) );
                polyHlCraft[h].addPoint( ( int )( ( hill[h].footR+160 )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+160 )*uz+hill[h].CZ ) );
            }
            polyHl[h] = new Polygon[ hill[h].Fs ];
            for( int f=0; f<hill[h].Fs; f++ ){
                int fx[] = new int[ hill[h].faces[f].vn ];
                int fz[] = new int[ hill[h].faces[f].vn ];
                for( int k=0; k<hill[h].faces[f].vn; k++ ){
                    fx[k] = ( int )hill[h].faces[f].v[k].rx;
                    fz[k] = ( int )hill[h].faces[f].v[k].rz;
                }
                polyHl[h][f] = new Polygon( fx, fz, hill[h].faces[f].vn );
            }
            Polygon shadowPolys[] = new Polygon[ hill[h].Fs ];
            int shadowFaces[] = new int[ hill[h].Fs ];
            hillFaceShadowNo[h] = new int[ hill[h].Fs ];
            int shadowCount = 0;
            for( int f=0; f<hill[h].Fs; f++ ){
                Face face = hill[h].faces[f];
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowFaces[shadowCount] = f;
                    hillFaceShadowNo[h][f] = shadowCount;
                    shadowCount++;
                }
            }
            polyHlShadow[h] = new Polygon[ shadowCount ];
            hlFaceNo[h] = new int[ shadowCount ];
            hillShadowCenterX[h] = new double[ shadowCount ];
            hillShadowCenterZ[h] = new double[ shadowCount ];
            hlShadows[h] = shadowCount;
            hlAreas[h] = new Area();
            for( int s=0; s<shadowCount; s++ ){
                polyHlShadow[h][s] = shadowPolys[s];
                hlFaceNo[h][s] = shadowFaces[s];
                hlAreas[h].add( new Area( polyHlShadow[h][s] ) );
                for( int k=0; k<polyHlShadow[h][s].npoints; k++ ){
                    hillShadowCenterX[h][s] += ( polyHlShadow[h][s].xpoints[k]
                            /polyHlShadow[h][s].npoints );
                    hillShadowCenterZ[h][s] += ( polyHlShadow[h][s].ypoints[k]
                            /polyHlShadow[h][s].npoints );
                }
            }
        }
        for( int h=0; h<hls; h++ ){
            isExistBldgShadowOnHl[h] = new boolean[ hill[h].Fs ];
            bldgShadowOnHlFs[h] = new int[ hill[h].Fs ];
            bldgShadowOnHlFaceNo[h] = new int[ hill[h].Fs ][];
            bldgShadowOnHlBldgNo[h] = new int[ hill[h].Fs ][];
        }
        for( int b=0; b<bldgs; b++ ){
            isExistBldgShadowOnBldg[b] = new boolean[ bldg[b].Fs ];
            bldgShadowOnBldgFs[b] = new int[ bldg[b].Fs ];
            bldgShadowOnBldgFaceNo[b] = new int[ bldg[b].Fs ][];
            bldgShadowOnBldgBldgNo[b] = new int[ bldg[b].Fs ][];
        }
        // Building shadows that may fall on each shadowed hill face.
        for( int h=0; h<hls; h++ ){
            for( int s=0; s<hlShadows[h]; s++ ){
                int faceNo = hlFaceNo[h][s];
                // At most 40 building shadows can be recorded per hill face.
                int bldgNos[] = new int[40];
                int faceNos[] = new int[40];
                for( int b=0; b<bldgs; b++ ){
                    for( int bs=0; bs<bldgShadows[b]; bs++ ){
                        Rectangle rectangle = new Rectangle( polyBldgShadow[b][bs].getBounds() );
                        Rectangle rectangle1 = new Rectangle( hlAreas[h].getBounds() );
                        // The first test uses the whole hill foot and all of the hill's shadows.
                        // Only pairs that pass it are tested against this face's own shadow.
                        if( polyAllHl[h].intersects( rectangle ) && polyBldgShadow[b][bs].intersects( rectangle1 ) ){
                            Rectangle rectangle2 = new Rectangle( polyHlShadow[h][s].getBounds() );
                            if( polyHlShadow[h][s].intersects( rectangle )
                                    && polyBldgShadow[b][bs].intersects( rectangle2 ) ){
                                // Counted under the face number, so each hill face has one list.
                                int n = bldgShadowOnHlFs[h][faceNo];
                                bldgNos[n] = b;
                                faceNos[n] = bldgFaceNo[b][bs];
                                bldgShadowOnHlFs[h][faceNo]++;
                            }
                        }
                    }
                }
                if( bldgShadowOnHlFs[h][faceNo] > 0 ){
                    isExistBldgShadowOnHl[h][faceNo] = true;
                    int n = bldgShadowOnHlFs[h][faceNo];
                    bldgShadowOnHlBldgNo[h][faceNo] = new int[n];
                    System.arraycopy( bldgNos, 0, bldgShadowOnHlBldgNo[h][faceNo], 0, n );
                    bldgShadowOnHlFaceNo[h][faceNo] = new int[n];
                    System.arraycopy( faceNos, 0, bldgShadowOnHlFaceNo[h][faceNo], 0, n );
                }
            }
        }
        // Shadows of other buildings that may fall on each shadowed building face.
        for( int b=0; b<bldgs; b++ ){
            for( int s=0; s<bldgShadows[b]; s++ ){
                int faceNo = bldgFaceNo[b][s];
                // At most 60 other-building shadows can be recorded per building face.
                int bldgNos[] = new int[60];
                int faceNos[] = new int[60];
                for( int o=0; o<bldgs; o++ ){
                    if( o != b ){
                        for( int os=0; os<bldgShadows[o]; os++ ){
                            Rectangle rectangle = new Rectangle( polyBldgShadow[o][os].getBounds() );
                            Rectangle rectangle1 = new Rectangle( bldgAreas[b].getBounds() );
                            if( bldgAreas[b].intersects( rectangle ) && polyBldgShadow[o][os].intersects( rectangle1 ) ){
                                Rectangle rectangle2 = new Rectangle( polyBldgShadow[b][s].getBounds() );
                                if( polyBldgShadow[b][s].intersects( rectangle )
                                        && polyBldgShadow[o][os].intersects( rectangle2 ) ){
                                    int n = bldgShadowOnBldgFs[b][faceNo];
                                    bldgNos[n] = o;
                                    faceNos[n] = bldgFaceNo[o][os];
                                    bldgShadowOnBldgFs[b][faceNo]++;
                                }
                            }
                        }
                    }
                }
                if( bldgShadowOnBldgFs[b][faceNo] > 0 ){
                    isExistBldgShadowOnBldg[b][faceNo] = true;
                    int n = bldgShadowOnBldgFs[b][faceNo];
                    bldgShadowOnBldgBldgNo[b][faceNo] = new int[n];
                    System.arraycopy( bldgNos, 0, bldgShadowOnBldgBldgNo[b][faceNo], 0, n );
                    bldgShadowOnBldgFaceNo[b][faceNo] = new int[n];
                    System.arraycopy( faceNos, 0, bldgShadowOnBldgFaceNo[b][faceNo], 0, n );
                }
            }
        }

        // Rocks at random free places near the center.
        objRock = new int[ rocks ];
        // Six slots: three hold kind 0, two kind 1 and one kind 2.
        int rockKinds[] = { 0, 0, 0, 1, 1, 2 };
        Polygon rockBases[] = new Polygon[ rocks ];
        polyRockCar = new Polygon[ rocks ];
        polyRockCraft = new Polygon[ rocks ];
        polyRockShadow = new Polygon[ rocks ][];
        rockShadows = new int[ rocks ];
        rockBX = new int[ rocks ][4];
        rockBZ = new int[ rocks ][4];
        for( int r=0; r<rocks; r++ ){
            int kind = rockKinds[ intRand( 6 ) ];
            int rx = 0;
            int ry = 0;
            int rz = 0;
            int retry = 1;
            while( retry != 0 ){
                retry = 0;
                // A random point in the 4000-square around the origin, redrawn while it lies on
                // the road, in a building's car footprint or inside a hill's foot.
                rx = intRand( 4000 )-2000;
                rz = intRand( 4000 )-2000;
                if( polyRoadAll.contains( rx, rz ) ){
                    retry = 1;
                }
                if( retry == 0 ){
                    for( int j=0; j<bldgs; j++ ){
                        if( polyBldgCar[j].contains( rx, rz ) ){
                            retry = 1;
                            break;
                        }
                    }
                }
                if( retry == 0 ){
                    for( int j=0; j<hls; j++ ){
                        if( polyAllHl[j].contains( rx, rz ) ){
                            retry = 1;
                            break;
                        }
                    }
                }
            }
            double beta = 2*Math.PI*rand.nextDouble();
            int red = intRand( 64 )+64;
            int green = intRand( 64 )+64;
            int blue = intRand( 64 )+64;
            // Packs the channels as red << 16 | green << 8 | blue.
            int redGreen = ( red > 255 ? 255 : red ) << 16 | ( green > 255 ? 255 : green ) << 8;
            int blueLevel = blue > 255 ? 255 : blue;
            rock[r] = new Rock( kind, rx, ry, rz, beta, redGreen | blueLevel );
            int bx[] = new int[4];
            int bz[] = new int[4];
            // Proxy vertices 4..7 give the rock's base corners. The expanded outlines are built
            // from them the same way as for buildings.
            bx[0] = ( int )rock[r].proxyVertices[4].rx;
            bx[1] = ( int )rock[r].proxyVertices[5].rx;
            bx[2] = ( int )rock[r].proxyVertices[6].rx;
            bx[3] = ( int )rock[r].proxyVertices[7].rx;
            bz[0] = ( int )rock[r].proxyVertices[4].rz;
            bz[1] = ( int )rock[r].proxyVertices[5].rz;
            bz[2] = ( int )rock[r].proxyVertices[6].rz;
            bz[3] = ( int )rock[r].proxyVertices[7].rz;
            rockBases[r] = new Polygon( bx, bz, 4 );
            for( int k=0; k<4; k++ ){
                rockBX[r][k] = bx[k];
                rockBZ[r][k] = bz[k];
            }
            double dirX = Math.cos( rock[r].beta );
            double dirZ = -Math.sin( rock[r].beta );
            double sideX = Math.cos( rock[r].beta-Math.PI/2 );
            double sideZ = -Math.sin( rock[r].beta-Math.PI/2 );
            int ox[] = new int[4];
            int oz[] = new int[4];
            ox[0] = ( int )( bx[0]-Car.maxR*sideX-Car.maxR*dirX );
            oz[0] = ( int )( bz[0]-Car.maxR*sideZ-Car.maxR*dirZ );
            ox[1] = ( int )( bx[1]-Car.maxR*sideX+Car.maxR*dirX );
            oz[1] = ( int )( bz[1]-Car.maxR*sideZ+Car.maxR*dirZ );
            ox[2] = ( int )( bx[2]+Car.maxR*sideX+Car.maxR*dirX );
            oz[2] = ( int )( bz[2]+Car.maxR*sideZ+Car.maxR*dirZ );
            ox[3] = ( int )( bx[3]+Car.maxR*sideX-Car.maxR*dirX );
            oz[3] = ( int )( bz[3]+Car.maxR*sideZ-Car.maxR*dirZ );
            polyRockCar[r] = new Polygon( ox, oz, 4 );
            ox[0] = ( int )( bx[0]-160.0*sideX-160.0*dirX );
            oz[0] = ( int )( bz[0]-160.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bx[1]-160.0*sideX+160.0*dirX );
            oz[1] = ( int )( bz[1]-160.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bx[2]+160.0*sideX+160.0*dirX );
            oz[2] = ( int )( bz[2]+160.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bx[3]+160.0*sideX-160.0*dirX );
            oz[3] = ( int )( bz[3]+160.0*sideZ-160.0*dirZ );
            polyRockCraft[r] = new Polygon( ox, oz, 4 );
            // Unlike buildings and hills, rocks keep only their shadow polygons, with no face map
            // or centres.
            Polygon shadowPolys[] = new Polygon[ rock[r].Fs ];
            int shadowFaces[] = new int[ rock[r].Fs ];
            int shadowCount = 0;
            for( int f=0; f<rock[r].Fs; f++ ){
                Face face = rock[r].faces[f];
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowCount++;
                }
            }
            polyRockShadow[r] = new Polygon[ shadowCount ];
            rockShadows[r] = shadowCount;
            for( int s=0; s<shadowCount; s++ ){
                polyRockShadow[r][s] = shadowPolys[s];
            }
        }
    }


  // Layout of the display array: craft (85), propeller, propeller proxy,
  // cars (62 faces each), wheels (4 per car, 14 faces each), smoke (1),
  // explosions, hills, rocks, buildings, air ship (188), clouds.
  private void setStartIndex() {

    // Each range starts where the previous one ends, so this order must match the layout. hls,
    // rocks, bldgs and clouds must each be at least 1, or the [0] and [n-1] reads throw. hill,
    // rock, bldg, cloudElems and craft must be set before this runs.
    propStartIndex = Craft.Fs;
    propProxyStartIndex = propStartIndex + craft.propFs;
    carStartIndex = propProxyStartIndex + craft.propProxyFs;
    // With 2 cars, the wheels start 124 slots after carStartIndex, and the smoke slot starts 112
    // slots after that.
    wheelStartIndex = carStartIndex + Car.Fs * cars;
    smokeStartIndex = wheelStartIndex + cars * Car.wheelFs * 4;
    explStartIndex = smokeStartIndex + 1;
    // The explosion range holds cars + 1 slots, one per car plus one extra registered after the
    // loop below. The ax range that follows holds only cars slots.
    axStartIndex = explStartIndex + cars + 1;    
    hillStartIndex = new int[hls];
    hillStartIndex[0] = axStartIndex + cars;

    int fce = 0;
    // The total face count sizes the owner table, which maps each flat face position back to the
    // hill it belongs to.
    for(int h = 0; h < hls; h++) for(int f = 0; f < hill[h].Fs; f++) fce++;
    hillFaceBelongTo = new int[fce]; 
    for(int f = 0; f < hill[0].Fs; f++) hillFaceBelongTo[f] = 0; 
    int fn = hill[0].Fs;
    for(int h = 1; h < hls; h++) {
      hillStartIndex[h] = hillStartIndex[h-1] + hill[h-1].Fs;
      for(int f = 0; f < hill[h].Fs; f++) {
        hillFaceBelongTo[fn++] = h;
      }
    }
    rockStartIndex = new int[rocks];
    rockStartIndex[0] = hillStartIndex[hls-1] + hill[hls-1].Fs;

    fce = 0;
    for(int r = 0; r < rocks; r++) for(int f = 0; f < rock[r].Fs; f++) 
      fce++;
    rockFaceBelongTo = new int[fce]; 
    for(int f = 0; f < rock[0].Fs; f++) rockFaceBelongTo[f] = 0; 
    fn = rock[0].Fs;
    for(int r = 1; r < rocks; r++) {
      rockStartIndex[r] = rockStartIndex[r-1] + rock[r-1].Fs;
      for(int f = 0; f < rock[r].Fs; f++) {
        rockFaceBelongTo[fn++] = r;
      }
    }

    bldgStartIndex = new int[bldgs];
    bldgStartIndex[0] = rockStartIndex[rocks-1] + rock[rocks-1].Fs;

    fce = 0;
    for(int b = 0; b < bldgs; b++) for(int f = 0; f < bldg[b].Fs; f++) fce++;
    bldgFaceBelongTo = new int[fce]; 
    for(int f = 0; f < bldg[0].Fs; f++) bldgFaceBelongTo[f] = 0; 
    fn = bldg[0].Fs;
    for(int b = 1; b < bldgs; b++) {
      bldgStartIndex[b] = bldgStartIndex[b-1] + bldg[b-1].Fs;
      for(int f = 0; f < bldg[b].Fs; f++) {
        bldgFaceBelongTo[fn++] = b;
      }
    }

    shipStartIndex = bldgStartIndex[bldgs-1] + bldg[bldgs-1].Fs;

    cloudStartIndex = new int[clouds];
    // The air ship takes a fixed 188 slots.
    cloudStartIndex[0] = shipStartIndex + AirShip.Fs;

    int cde = 0;
    for(int c = 0; c < clouds; c++) for(int e = 0; e < cloudElems[c]; e++) cde++;
    cloudElemBelongTo = new int[cde]; 
    for(int e = 0; e < cloudElems[0]; e++) cloudElemBelongTo[e] = 0; 
    int cn = cloudElems[0];
    for(int c = 1; c < clouds; c++) {
      cloudStartIndex[c] = cloudStartIndex[c-1] + cloudElems[c-1];
      for(int e = 0; e < cloudElems[c]; e++) {
        cloudElemBelongTo[cn++] = c;
      }
    }    


    // objs is one past the last cloud element, so every per-object array below covers the whole
    // layout.
    objs =  cloudStartIndex[clouds-1] + cloudElems[clouds-1];

    objDisp = new int[objs];                         // indices of the display polygons
    objDistance = new int[objs];
    oDepth = new ObjDepth[objs];                     // Depth of objects
    objVisible = new boolean[objs];

    // Register indices for display
  // Register polygon indices of the Craft in the display array 
    for(int d = 0; d < Craft.Fs; d++) objDisp[d] = d;
    for(int p = 0; p < craft.propFs; p++) {
      objDisp[propStartIndex + p] = propStartIndex + p;
    }
    for(int p = 0; p < craft.propProxyFs; p++) {      
      objDisp[propProxyStartIndex + p] = propProxyStartIndex + p;
    }

  // Car polygon/face
    for(int c = 0; c < cars; c++) {
      for(int f = 0; f < Car.Fs; f++) {
        objDisp[carStartIndex + f + Car.Fs * c] = carStartIndex + f + Car.Fs * c;
      }
    }
  // Wheel fs 
    for(int c = 0; c < cars; c++) {
      for(int p = 0; p < 4; p++) {
        for(int f = 0; f < Car.wheelFs; f++) {
          // Each car has 4 wheels of 14 faces. For example, car 1, wheel 2 starts at
          // wheelStartIndex + (2 + 4) * 14 = wheelStartIndex + 84.
          objDisp[wheelStartIndex + f + (p + 4 * c) * Car.wheelFs] =  wheelStartIndex + f + (p + 4 * c) * Car.wheelFs;
        }
      }
    }
  // Smoke trail
    objDisp[smokeStartIndex] = smokeStartIndex; 
  // Explosion
    for(int c = 0; c < cars; c++) {
      objDisp[explStartIndex + c] = explStartIndex + c;
      objDisp[axStartIndex + c] = axStartIndex + c;
    }
    objDisp[explStartIndex + cars] = explStartIndex + cars;

  // Register indices of Hill faces in the display array
    for(int h = 0; h < hls; h++) {
      for(int f = 0; f < hill[h].Fs; f++) {
        objDisp[hillStartIndex[h] + f] = hillStartIndex[h] + f;
      }
    }

  // Register indices of Rock faces in the display array
    for(int r = 0; r < rocks; r++) {
      for(int f = 0; f < rock[r].Fs; f++) {
        objDisp[rockStartIndex[r] + f] = rockStartIndex[r] + f;
      }
    }

  // Register indices of building faces in the display array
    for(int b = 0; b < bldgs; b++) {
      for(int f = 0; f < bldg[b].Fs; f++) {
        objDisp[bldgStartIndex[b] + f] = bldgStartIndex[b] + f;
      }
    }

  // Register AIR SHIP fs in the display array
    for(int a = 0; a < AirShip.Fs; a++) {
      objDisp[shipStartIndex + a] = shipStartIndex + a;
    }

  // Register indices of cloud faces in the display array
    for(int c = 0; c < clouds; c++) {
      for(int e = 0; e < cloudElems[c]; e++) {
        objDisp[cloudStartIndex[c] + e] = cloudStartIndex[c] + e;
      }
    }

    objHL = new int[hls];
    objBldg = new int[bldgs];
    int oc = 0;
    objCraft = 0;                 oc++;
    // Group numbers run 0 for the craft, then 1..cars for the cars, then hills, rocks and
    // buildings in turn. objCar and objRock are not allocated here, so they must already hold at
    // least cars and rocks entries.
    for(int c = 0; c < cars; c++) { oc++; objCar[c] = oc; }
    for(int h = 0; h < hls; h++) { oc++; objHL[h] = oc; }
    for(int r = 0; r < rocks; r++) { oc++; objRock[r] = oc; }
    for(int b = 0; b < bldgs; b++) { oc++; objBldg[b] = oc; }
                                  oc++;
    // The ship gets the next free group number, and objOthers the one after it.
    objShip = oc;                 oc++;
    objOthers = oc; 
  }


  public boolean getReady() {
    return isLoaded;
  }

  public void replayMidi() {
    // Track 1 plays while gameStatus is gameBegun and track 0 while it is 0 or gameIdle. Any other
    // status, BGM off, or the app not running plays nothing.
    if(isBGM && isAppRunning) {
      if(gameStatus==gameBegun) {
        MidiEngine.play(1);
      } 
      else if(gameStatus==0 || gameStatus==gameIdle) {
        MidiEngine.play(0);
      }
    } 
  }

  public void focus() {
  }


/**
 * Game panel. run() owns the whole frame loop on its own thread. It lays out the controls,
 * precomputes rotated sprites, then simulates the craft, cars and ship and software-renders every
 * frame into pixAll.
 */
	
	/**
	 * Runs until the field thread no longer refers to this thread. Setup happens once, and the
	 * loop then renders one frame per pass.
	 */
	@Override
	public void run(){
		// The bottom opH pixels of the panel are left for the controls laid out below the image.
		// All buffers sized bimgW*bimgH depend on this value.
		bimgH=PanelHEIGHT-opH;
		orgnCol=new int[bimgW*bimgH];
			
		// Screen centre. Projected offsets from PRJ are relative to it and are shifted by gcx and
		// gcy before drawing.
		gcx=bimgW/2;
		gcy=bimgH/2;
		
		// Covers the image with inclusive bounds. Cloud elements whose centre falls outside are
		// hidden.
		int[] x1a=new int[]{0,bimgW-1,bimgW-1,0};
		int[] y1a=new int[]{0,0,bimgH-1,bimgH-1};
		polyScrn=new Polygon(x1a,y1a,4);
		
		rbLeft=10;
		rbTop=bimgTop+bimgH+1;
		btnReset.setBounds(rbLeft,rbTop,rbW,rbH);
		bgmLeft=rbLeft+rbW/2-bgmW/2;
		bgmTop=rbTop+rbH;
		chkBGM.setBounds(bgmLeft,bgmTop,bgmW,bgmH);
		sbLeft=rbLeft+rbW/2-sbW/2;
		sbTop=bgmTop+bgmH;
		chkSound.setBounds(sbLeft,sbTop,sbW,sbH);
		dateLeft=rbLeft+rbW/2-dateW/2;
		dateTop=sbTop+sbH+1;
		// 60×24 date box. The border drawn here is kept because each frame clears only the
		// interior (1,1,58,22).
		iDate=createImage(dateW,dateH);				//日付領域 60x24
		
		// createImage gives null while the panel is not displayable. The resulting exception is
		// only printed.
		try{
			gDate=iDate.getGraphics();
			gDate.drawRect(0,0,dateW-1,dateH-1);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		// The info area is centred between the reset button's right edge plus 10 and the panel's
		// right edge. Example: PanelWIDTH 640 and rbLeft 10 give opW 538 and opLeft 97.
		opW=PanelWIDTH-rbLeft-rbW-20;		//時間、高度、速度エリア幅
		opLeft=(rbLeft+rbW+10+PanelWIDTH)/2-opW/2;
		opTop=bimgTop+bimgH;				//時間、高度、速度エリアTop
		
		// Labels sit in 18-pixel rows starting 30 below the area top, in columns of 90 for the
		// name, 40 for the value and 30 for the unit.
		int labelY=opTop+12+18;
		lblCLength.setBounds(opLeft,labelY,90,18);
		lblCLValue.setBounds(opLeft+90,labelY,40,18);
		lblCLUnit.setBounds(opLeft+90+40,labelY,30,18);
		labelY+=18;
		lblTime.setBounds(opLeft,labelY,90,18);
		lblTValue.setBounds(opLeft+90,labelY,40,18);
		lblTUnit.setBounds(opLeft+90+40,labelY,30,18);
		int infoX=opLeft+160;
		int infoY=opTop+12+18;
		lblAltitude.setBounds(infoX,infoY,50,18);
		lblAltitudeValue.setBounds(infoX+50,infoY,40,18);
		lblAltitudeUnit.setBounds(infoX+90,infoY,40,18);
		lblEven.setBounds(infoX+128,infoY,28,18);
		lblEven.setVisible(false);
		infoY+=18;
		lblVelocity.setBounds(infoX,infoY,50,18);
		lblVelocityValue.setBounds(infoX+50,infoY,40,18);
		lblVelocityUnit.setBounds(infoX+90,infoY,40,18);
		lblVMax.setBounds(infoX+128,infoY,28,18);
		lblVMax.setVisible(false);
		int targetX=opLeft+340;
		int targetY=opTop+4;
		lblTarget.setBounds(targetX,targetY,62,18);
		lstTarget.setBounds(targetX,targetY+18,100,18*3);
		
		
		//background色設定

		pixBack=new int[bimgW*bimgH];
		pixSky=new int[bimgW*bimgH];
		
		// Vertical gradient with each channel clamped to 255. gy/2 is integer division. Example
		// with bimgH 400: row 0 is (240,255,255), row 399 is (120,160,0).
		for(int gy=0;gy<bimgH;gy++){
			for(int gx=0;gx<bimgW;gx++){
				int p=gy*bimgW+gx;
				int r=(int)((bimgH-gy/2)*0.6);
				int g=(int)((bimgH*2-gy)*0.4);
				int b=(int)((bimgH-gy)*0.7);
				pixBack[p]=(r<255?r:255)<<16|(g<255?g:255)<<8|(b<255?b:255);
				pixSky[p]=skyCol;
			}
		}
		
		
		//ロゴ画像を72方向に回転して保持
		int[] pixSqr=getPixels(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/borogame.gif")),imgGBW,imgGBH);
		int boroPixels=0;
		// Room for every pixel of the logo.
		int[] pixXpy=new int[imgGBW*imgGBH];
		int[] pixYpy=new int[imgGBW*imgGBH];
		int[] pixCpy=new int[imgGBW*imgGBH];
		
		// Walks the logo in coordinates centred on its middle so rotation turns it about its
		// centre. p maps back to the row-major index in the imgGBW-wide image.
		for(int py=-imgGBH/2;py<imgGBH/2;py++){
			for(int px=-imgGBW/2;px<imgGBW/2;px++){
				int p=imgGBW*(py+imgGBH/2)+px+imgGBW/2;
				// Zero pixels count as empty and are never stored or drawn.
				if(pixSqr[p]!=0){
					pixXpy[boroPixels]=px;
					pixYpy[boroPixels]=py;
					pixCpy[boroPixels]=pixSqr[p];
					boroPixels++;
				}
			}
		}
		
		pixGameBoroX=new int[72][boroPixels];
		pixGameBoroY=new int[72][boroPixels];
		pixGameBoroCol=new int[72][boroPixels];

		// 72 rotations in 5° steps, from -180° to +175°. Index 36 is the
		// unrotated logo. The title animation stops there, and the resting logo is always drawn
		// from it.
		for(int rot=0;rot<72;rot++){
			double r=5*deg1*(rot-36);
			double c=Math.cos(r),s=Math.sin(r);
			for(int p=0;p<boroPixels;p++){
				pixGameBoroX[rot][p]=(int)(pixXpy[p]*c-pixYpy[p]*s);
				pixGameBoroY[rot][p]=(int)(pixXpy[p]*s+pixYpy[p]*c);
				pixGameBoroCol[rot][p]=pixCpy[p];
			}
		}
		
		
		//遠景（北東南西）を360方向に回転して保持
		Image[] i=new Image[4];
		i[0]=Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/distantview_n.gif"));
		i[1]=Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/distantview_e.gif"));
		i[2]=Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/distantview_s.gif"));
		i[3]=Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/distantview_w.gif"));
		
		for(int dir=0;dir<4;dir++){
			int[] pixTmp=getPixels(i[dir]);
			for(int p=0;p<pixTmp.length;p++){
				// Alpha is stripped so that only the RGB value decides emptiness. A black pixel
				// becomes 0 and is skipped like a transparent one.
				pixTmp[p]&=0x00ffffff;
			}
			int pixW=i[dir].getWidth(this);
			int pixH=i[dir].getHeight(this);
			int viewPixels=0;
			int[] pixTmpX=new int[pixW*pixH];
			int[] pixTmpY=new int[pixW*pixH];
			int[] pixTmpCol=new int[pixW*pixH];
			for(int py=-pixH/2;py<pixH/2;py++){
				for(int px=-pixW/2;px<pixW/2;px++){
					int p=pixW*(py+pixH/2)+px+pixW/2;
					if(pixTmp[p]!=0){
						pixTmpX[viewPixels]=px;
						pixTmpY[viewPixels]=py;
						pixTmpCol[viewPixels]=pixTmp[p];
						viewPixels++;
					}
				}
			}
			
			pixDViewX[dir]=new int[360][viewPixels];
			pixDViewY[dir]=new int[360][viewPixels];
			pixDViewCol[dir]=new int[360][viewPixels];

			// 360 one-degree rotations of each distant view, covering -180° to +179°. Index 180 is
			// unrotated, and viewDeg picks the entry from the camera roll.
			for(int deg=0;deg<360;deg++){
				double r=deg1*(deg-180);
				double c=Math.cos(r),s=Math.sin(r);
				for(int p=0;p<viewPixels;p++){
					pixDViewX[dir][deg][p]=(int)(pixTmpX[p]*c-pixTmpY[p]*s);
					pixDViewY[dir][deg][p]=(int)(pixTmpX[p]*s+pixTmpY[p]*c);
					pixDViewCol[dir][deg][p]=pixTmpCol[p];
				}
			}
		}
		
		Font font=new Font("Dialog",0,11);
		// Style 2 is DateFormat.MEDIUM, in Japanese.
		DateFormat dateFormat=DateFormat.getDateInstance(2,Locale.JAPANESE);
		DateFormat timeFormat=DateFormat.getTimeInstance(2,Locale.JAPANESE);
		gDate.setFont(font);
		pixAll=new int[bimgW*bimgH];
		// pixAll is the backing array of this source. It must never be reassigned; it is filled in
		// place each frame. With animation and full-buffer updates on, each newPixels() call
		// republishes the whole buffer to m_off. The 24-bit colour model ignores the top byte.
		source=new MemoryImageSource(bimgW,bimgH,new DirectColorModel(24,0xff0000,0x00ff00,0x0000ff),pixAll,0,bimgW);
		source.setAnimated(true);
		source.setFullBufferUpdates(true);
		m_off=createImage(source);
		if(isBGM)MidiEngine.play(0);
		
		// The Alt+reset path below repeats this order without initCars. The car-count change below
		// repeats initCars, setStartIndex and initStage.
		setRoad();
		setCloud();
		initCars();
		setStartIndex();
		initStage();
		
		while(lstTarget.getItemCount()>4)lstTarget.remove(4);
		// Buildings start at list index 3, followed by hills and then cars.
		for(int n=0;n<bldgs;n++)lstTarget.add("建物 "+n,n+3);
		for(int n=0;n<hls;n++)lstTarget.add("丘 "+n,n+3+bldgs);
		for(int n=0;n<cars;n++)lstTarget.add("車 "+n,n+3+bldgs+hls);
		lstTarget.select(targetObj);
		lstTarget.makeVisible(targetObj);
		
		System.gc();
		m_lastTime=System.currentTimeMillis();
		isLoaded=true;
		
		int boroNo=0;
		int logoY=bimgH/2;
		int prologueLevel=0;
		boolean isLogoRolling=true;
		long prologueTime=0L;
		double prologueGanma=0.0;
		double aroundBeta=0.0,cosAroundBeta=0.0,sinAroundBeta=0.0,cosAroundGanma=0.0,sinAroundGanma=0.0;
		int logoAlpha=0;
		
		requestFocusInWindow();
		thisThread=Thread.currentThread();
		while(thisThread==thread){
			// While isWChange is set no frame is built, but the loop still sleeps and repaints.
			if(!isWChange){
				
				//背景作成
				if(!isAppRunning)System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
				
				// Alt plus reset rebuilds roads and clouds as well and returns to the title. A
				// plain reset below only reinitialises the stage and skips the prologue.
				if(isKeyAlt&&isResetClicked){
					isKeyAlt=false;
					isResetClicked=false;
					if(isBGM)MidiEngine.play(0);
					setRoad();
					setCloud();
					setStartIndex();
					initStage();
					isAppRunning=false;
				}
				
				//地表以外のオブジェクト処理
				if(isAppRunning){
					
					//メニュー
					if(isKeyAlt){
						// Alt plus a number sets the car count. Nothing happens if the count is
						// unchanged.
						if(isKeyNumber){
							isKeyAlt=false;isKeyNumber=false;
							if(cars!=keyNumber){
								cars=keyNumber;
								try{
									// Writes "cars=…:width=…:left=…:" to info.txt in the working
									// directory, replacing it. A write failure is only printed;
									// the new count still applies.
									BufferedWriter bw=new BufferedWriter(new FileWriter("info.txt"));
									bw.write(
										"cars="+cars
										+":"
										+"width="+bimgW
										+":"
										+"left="+bimgLeft
										+":"
									);
									bw.close();
								}catch(IOException e){e.printStackTrace();}
								while(lstTarget.getItemCount()>3)lstTarget.remove(3);
								for(int n=0;n<bldgs;n++)lstTarget.add("建物 "+n,n+3);
								for(int n=0;n<hls;n++)lstTarget.add("丘 "+n,n+3+bldgs);
								for(int n=0;n<cars;n++)lstTarget.add("車 "+n,n+3+bldgs+hls);
								int itemCount=lstTarget.getItemCount();
								// Keeps the selection within the shortened list when cars were
								// removed.
								if(targetObj>itemCount-1)targetObj=itemCount-1;
								lstTarget.select(targetObj);
								lstTarget.makeVisible(targetObj);
								// The per-car index ranges (62 faces and 4×14 wheel faces per car)
								// depend on cars. So initCars runs first, then the start indices
								// are rebuilt, then the stage.
								initCars();
								setStartIndex();
								initStage();
								if(isBGM)MidiEngine.play(0);
								prologueLevel=3;
							}
						}
					}else if(isResetClicked){
						if(isBGM)MidiEngine.play(0);
						initStage();
						// prologueLevel 3 skips the descent animation after a reset.
						prologueLevel=3;
						isResetClicked=false;
					}
					
					// Row cars holds the craft and rows 0..cars-1 hold the cars. A y value of -1
					// or less means no explosion to draw.
					int[][] vtxPos=new int[cars+1][3];
					for(int n=0;n<=cars;n++)vtxPos[n][1]=-1;
					int[] explX=new int[cars+1],explY=new int[cars+1],explSize=new int[cars+1];
					
					// gameStatus 1 freezes all motion, and dust is hidden below.
					if(gameStatus!=gameBeginning){
						
						// Ctrl turns the arrows into free camera rotation in 6° steps (π/30).
						// Pitch is clamped to ±90° and yaw wraps within 0–2π.
						if(isKeyControl){
							if(isKeyUp){
								Projector.ganma+=0.10471975511965977;Projector.ganma=Projector.ganma<Math.PI/2?Projector.ganma:Math.PI/2;
							}
							if(isKeyDown){
								Projector.ganma-=0.10471975511965977;Projector.ganma=Projector.ganma>-Math.PI/2?Projector.ganma:-Math.PI/2;
							}
							if(isKeyLeft){
								Projector.beta+=0.10471975511965977;
								if(Projector.beta>Math.PI*2){Projector.beta-=Math.PI*2;}
							}
							if(isKeyRight){
								Projector.beta-=0.10471975511965977;
								if(Projector.beta<0.0){Projector.beta+=Math.PI*2;}
							}
						}else{
							// Throttle changes by 2 per frame within -20..100.
							if(isKeyX){
								craftVel+=2.0;
								craftVel=craftVel>craftMaxVel?craftMaxVel:craftVel;
							}
							if(isKeyZ){
								craftVel-=2.0;
								craftVel=craftVel<craftMinVel?craftMinVel:craftVel;
							}
							
							// Yaw rate changes by 1° per frame up to ±10°. Its sign flips once for
							// negative speed and once more when craft.isReverse.
							if(isKeyLeft){
								if(craft.isReverse){
									if(craftVel<0.0){
										if(craftBetaV<10*deg1)craftBetaV+=deg1;
									}else{
										if(craftBetaV>-10*deg1)craftBetaV-=deg1;
									}
								}else{
									if(craftVel<0.0){
										if(craftBetaV>-10*deg1)craftBetaV-=deg1;
									}else{
										if(craftBetaV<10*deg1)craftBetaV+=deg1;
									}
								}
							}
							if(isKeyRight){
								if(craft.isReverse){
									if(craftVel<0.0){
										if(craftBetaV>-10*deg1)craftBetaV-=deg1;
									}else{
										if(craftBetaV<10*deg1)craftBetaV+=deg1;
									}
								}else{
									if(craftVel<0.0){
										if(craftBetaV<10*deg1)craftBetaV+=deg1;
									}else{
										if(craftBetaV>-10*deg1)craftBetaV-=deg1;
									}
								}
							}
							
							
							// Pitch rate changes by 0.5° per frame up to ±5°, ignored during a
							// pitch spin. craftLongiRoll 1 marks it as player-driven so the
							// pitch levelling below leaves it alone.
							if(isKeyUp){
								if(!isCraftSpinGanma){
									craftLongiRoll=1;
									craftGanmaV+=0.008726646259971648;craftGanmaV=craftGanmaV>0.08726646259971647?0.08726646259971647:craftGanmaV;
								}
							}
							if(isKeyDown){
								if(!isCraftSpinGanma){
									craftLongiRoll=1;
									craftGanmaV-=0.008726646259971648;craftGanmaV=craftGanmaV<-0.08726646259971647?-0.08726646259971647:craftGanmaV;
								}
							}
							
							// Braking is harder on a surface (×0.8) than in the air (×0.9). From
							// 100 the speed drops under 1 after 21 frames on a surface or 44 in
							// the air.
							if(isKeyB){
								if(craftPos<CraftOnAir){
									craftVel*=0.8;
								}else{
									craftVel*=0.9;
								}
								
								// Once nearly stopped, speed is zeroed, roll is levelled and pitch
								// is driven toward 0.2535…, the same value as in the pitch
								// levelling below.
								if(abs(craftVel)<1.0){
									isKeyB=false;
									craftVel=0.0;
									if(craft.alpha>0.0){
										restoreCraftAlphaDec(0.0,0.2617993877991494,0.05235987755982988,-0.2617993877991494,0.99);
									}else if(craft.alpha<0.0){
										restoreCraftAlphaInc(0.0,-0.2617993877991494,-0.05235987755982988,0.2617993877991494,0.99);
									}
									if(craft.ganma>0.2535211267605634){
										craftGanmaV=-0.2617993877991494;
										craftLongiRoll=2;
									}else if(craft.ganma<0.2535211267605634){
										craftGanmaV=0.2617993877991494;
										craftLongiRoll=2;
									}
								}
							}
						}
						
						// Space eases the craft upright: ganma shrinks 10% per frame to 0, or when
						// reversed grows 1% per frame to π. Both snap within 0.01.
						if(isKeySpace){
							if(craft.isReverse){
								if(abs(craft.ganma)<(Math.PI-0.01)){
									craft.ganma*=1.01;
								}else{
									craft.ganma=Math.PI;
								}
							}else{
								if(abs(craft.ganma)>0.01){
									craft.ganma*=0.9;
								}else{
									craft.ganma=0.0;
								}
							}
							craft.Posture();
						}
						
						// Keeps the craft in the world box: x within the west and east limits, z
						// within ±20000 and y at most 2800.
						if(craft.CX<craftWLimit){
							craft.CX=craftWLimit;
						}else if(craft.CX>craftELimit){
							craft.CX=craftELimit;
						}
						
						if(craft.CY>maxCraftY){
							craft.CY=maxCraftY;
						}
						
						if(craft.CZ<craftNLimit){
							craft.CZ=craftNLimit;
						}else if(craft.CZ>craftSLimit){
							craft.CZ=craftSLimit;
						}
						
						
						getHillNearCraft();
						
						// Roll follows the turn only in the air (craftPos 3), with a target roll
						// twice the yaw rate. On a surface roll returns to 0. With no yaw it is
						// restored with larger rates.
						if(!isCraftSpinAlpha){
							if(craftBetaV!=0.0){
								if(craftPos==CraftOnAir){
									if(craft.isReverse){
										double bankAlpha=craftBetaV*2.0;
										if(craftBetaV>0.0){
											if(craft.alpha<bankAlpha)restoreCraftAlphaInc(bankAlpha,-2*deg1,-deg1,deg1,0.99);
										}else if(craftBetaV<0.0){
											if(craft.alpha>bankAlpha)restoreCraftAlphaDec(bankAlpha,2*deg1,deg1,-deg1,0.99);
										}
									}else{
										double bankAlpha=-craftBetaV*2.0;
										if(craftBetaV>0.0){
											if(craft.alpha>bankAlpha)restoreCraftAlphaDec(bankAlpha,2*deg1,deg1,-deg1,0.99);
										}else if(craftBetaV<0.0){
											if(craft.alpha<bankAlpha)restoreCraftAlphaInc(bankAlpha,-2*deg1,-deg1,deg1,0.99);
										}
									}
								}else{
									if(craft.alpha>0.0){
										restoreCraftAlphaDec(0.0,2*deg1,deg1,-deg1,0.99);
									}else if(craft.alpha<0.0){
										restoreCraftAlphaInc(0.0,-2*deg1,-deg1,deg1,0.99);
									}
								}
							}else{
								if(craft.alpha>0.0){
									restoreCraftAlphaDec(0.0,0.10471975511965977,0.03490658503988659,-0.03490658503988659,0.99);
								}else if(craft.alpha<0.0){
									restoreCraftAlphaInc(0.0,-0.10471975511965977,-0.03490658503988659,0.03490658503988659,0.99);
								}
							}
						}else{
							// Roll spin: phase 1 decays the rate 4% per frame until it is under
							// 10°. Phase 2 then rolls back to level.
							if(craftTransRoll==1){
								craftAlphaV*=0.96;
								if(abs(craftAlphaV)<0.17453292519943295){
									craftAlphaV=craft.alpha>0.0?-0.17453292519943295:0.17453292519943295;
									craftTransRoll=2;
								}
							}else if(craftTransRoll==2){
								if(craft.alpha<0.0){
									restoreCraftAlphaInc(0.0,-0.17453292519943295,-0.08726646259971647,0.08726646259971647,0.99);
								}else if(craft.alpha>0.0){
									restoreCraftAlphaDec(0.0,0.17453292519943295,0.08726646259971647,-0.08726646259971647,0.99);
								}
							}
						}
						// Yaw spin decays 10% per frame and ends under 5°.
						if(isCraftSpinBeta){
							craftBetaV*=0.9;
							if(abs(craftBetaV)<0.08726646259971647){
								craftBetaV=0.0;
								isCraftSpinBeta=false;
							}
						}
						
						// Pitch spin decays 5% per frame until under 10°, then turns toward the
						// finish pitch: 0.2535… below speed 5, else 0.
						if(isCraftSpinGanma){
							if(craftLongiRoll==1){
								craftGanmaV*=0.95;
								if(abs(craftGanmaV)<0.17453292519943295){
									craftFinishGanma=craftVel<5.0?0.2535211267605634:0.0;
									craftGanmaV=craft.ganma>craftFinishGanma?-0.17453292519943295:0.17453292519943295;
									craftLongiRoll=2;
								}
							}
						}else if(craftPos<CraftOnAir){
							// On a surface pitch is levelled at 5° per frame unless the player is
							// driving it.
							craftFinishGanma=craftVel<5.0?0.2535211267605634:0.0;
							if((craft.ganma!=craftFinishGanma)&&(craftLongiRoll!=1)){
								craftGanmaV=craft.ganma>craftFinishGanma?-0.08726646259971647:0.08726646259971647;
								craftLongiRoll=2;
							}
						}
						
						// phi decays 10% per frame. Once its rate is under 0.1 the angle itself
						// shrinks 20% per frame and snaps to 0 under 2°, which ends the spin.
						if(isCraftSpinning){
							craftPhi=corrAngle360(craftPhi+craftPhiV);
							craftPhiV*=0.9;
							if(abs(craftPhiV)<0.1){
								craftPhi*=0.8;
								if(abs(craftPhi)<0.03490658503988659){
									craftPhi=0.0;craftPhiV=0.0;
									isCraftSpinning=false;
								}
							}
							// The spin axis is tilted by phi in the plane of direction
							// craftPhiDir.
							double spinAngle=corrAngle360(craftPhi+Math.PI/2);
							double axisX=Math.cos(spinAngle)*Math.cos(craftPhiDir);
							double axisY=Math.sin(spinAngle);
							double axisZ=Math.cos(spinAngle)*Math.sin(craftPhiDir);
							craft.angleBase(craftPhiDir,craftPhi,axisX,axisY,axisZ);
						}
						
						//移動量を1回4以内の小刻みに分割
						double[] subm=new double[3],sub=new double[3];
						int ss;
						if(isCraftCtrl){
							double vecX=craft.vecX,vecZ=craft.vecZ;
							double cosBetaV=Math.cos(craftBetaV);
							double sinBetaV=Math.sin(craftBetaV);
							double cosGanma=Math.cos(craft.ganma);
							double vx=craftVel*vecX*cosGanma;
							double vz=craftVel*vecZ*cosGanma;
							craftVX=vx*cosBetaV-vz*sinBetaV;
							craftVY=craftVel*craft.sinGanma;
							craftVZ=vx*sinBetaV+vz*cosBetaV;
							
							// Splits the frame's travel into 4-unit steps along the heading.
							// Example: craftVel 30 gives ss=7, so the frame covers 28 units and
							// the fraction is dropped. craftVel -10 gives unit -4 and ss=2.
							if(craftVel!=0.0){
								double unit=craftVel>0.0?4.0:-4.0;
								int steps=(int)(craftVel/unit);
								ss=steps<1?1:steps;
								if(abs(craftVel)>4.0){
									double ux=unit*vecX*cosGanma;
									double uz=unit*vecZ*cosGanma;
									subm[0]=ux*cosBetaV-uz*sinBetaV;
									// Below speed 50 each step also sinks by (100-2v)/100·4.
									// Example: v=20 sinks 2.4 per step over 5 steps, 12 units per
									// frame.
									double sink=craftVel<50.0?(100.0-craftVel*2.0)/100.0*4.0:0.0;
									subm[1]=unit*craft.sinGanma-sink;
									subm[2]=ux*sinBetaV+uz*cosBetaV;
								}else{
									subm[0]=craftVX;
									// At speeds up to 4 a single step carries the whole velocity,
									// and the sink becomes (100-v)/100·4. Example: v=2 sinks 3.92.
									subm[1]=craftVY-(100.0-craftVel)/100.0*4.0;
									subm[2]=craftVZ;
								}
							}else{
								// At zero speed the craft only falls, 4 steps of 8 units, 32 per
								// frame.
								ss=4;
								subm[0]=0.0;
								subm[1]=-8.0;
								subm[2]=0.0;
							}
							
						}else{
							// Uncontrolled flight after a hit: velocity decays 10% per frame and
							// control returns once speed drops under 20. Steps are 4 units along
							// the velocity, with ss=(int)(speed/4).
							craftVX*=0.9;
							craftVY*=0.9;
							craftVZ*=0.9;
							double speed=distancePP(craftVX,craftVY,craftVZ);
							isCraftCtrl=speed<20.0;

							if(speed>4.0){
								subm[0]=4.0*craftVX/speed;
								subm[1]=4.0*craftVY/speed;
								subm[2]=4.0*craftVZ/speed;
								ss=(int)(speed/4.0);
							}else{
								subm[0]=craftVX;
								subm[1]=craftVY;
								subm[2]=craftVZ;
								ss=1;
							}
						}

						// Caps how far one sub-step may turn the craft. Roll per step is weighted
						// by 320 and yaw and pitch by 200. While that weighted length exceeds 8,
						// both the step displacement and the step rotation are halved and the step
						// count doubled, so the frame's total motion stays the same. Example: ss=2
						// with craftBetaV 0.1 gives sub[1]=0.05 and rotY=10. One halving gives
						// rotY=5 with ss=4, so the frame still covers the same distance and the
						// same 0.1 rad of yaw.
						sub[0]=craftAlphaV/ss;
						sub[1]=craftBetaV/ss;
						sub[2]=craftGanmaV/ss;
						double rotX=sub[0]*320.0;
						double rotY=sub[1]*200.0;
						double rotZ=sub[2]*200.0;
						while(distancePP(rotX,rotY,rotZ)>8.0){
							subm[0]*=0.5;
							subm[1]*=0.5;
							subm[2]*=0.5;
							sub[0]*=0.5;
							sub[1]*=0.5;
							sub[2]*=0.5;
							ss*=2;
							rotX=sub[0]*320.0;
							rotY=sub[1]*200.0;
							rotZ=sub[2]*200.0;
						}
						
						// Kept so the landing check below can see a change from airborne to a
						// surface.
						int preCraftPos=craftPos;
						vtxPos[cars]=moveCraft(ss,subm,sub);
						craft.VtxPos();
						
						// On a building the lowest vertex is set to the roof height.
						if(craftPos==CraftOnBldg){
							craft.CY-=craft.lowestVtx.ry-bldg[craftOnBldgNo].height;
						}
						
						// Any vertex below ground lifts the craft back to y=0 and marks it on the
						// ground.
						if(craft.lowestVtx.ry<0.0){
							craft.CY-=craft.lowestVtx.ry;
							craftPos=CraftOnGrnd;
							// Vertices numbered 66 and above touching ground start no spin. The
							// same split decides the landing smoke below.
							if(craft.lowestVtxNo<66){
								double spinX=craft.mdlCraftX[craft.lowestVtxNo];
								double spinZ=-craft.mdlCraftZ[craft.lowestVtxNo];
								if(craft.isReverse){
									spinX*=-1.0;spinZ*=-1.0;
								}
								startSpin(spinX,spinZ);
								craft.VtxPos();
								vtxPos[cars][0]=(int)craft.lowestVtx.rx;
								vtxPos[cars][1]=(int)craft.lowestVtx.ry;
								vtxPos[cars][2]=(int)craft.lowestVtx.rz;
							}
						}
						
						//丘から離れた
						if(distancePP(nearCraftVtx.rx-hill[craftNearHl].CX,nearCraftVtx.ry-hill[craftNearHl].CY,
								nearCraftVtx.rz-hill[craftNearHl].CZ)>hill[craftNearHl].motherR){
							// Away from the hill sphere the tilt taken from the hill decays, roll
							// 10% and pitch 20% per frame, snapping to 0 under 0.01.
							if(!isCraftSpinAlpha&&craft.alphaBase!=0.0){
								craft.alphaBase*=0.9;
								if(abs(craft.alphaBase)<0.01)craft.alphaBase=0.0;
								craft.Posture();
							}
							if(!isCraftSpinGanma&&craft.ganmaBase!=0.0){
								craft.ganmaBase*=0.8;
								if(abs(craft.ganmaBase)<0.01)craft.ganmaBase=0.0;
								craft.Posture();
							}
							// Over the hill footprint the craft is airborne only when above the
							// sphere surface. Elsewhere it is airborne once its lowest vertex is
							// more than 1 above ground.
							if(craftPos<CraftOnAir){
								if(polyAllHl[craftNearHl].contains(nearCraftVtx.rx,nearCraftVtx.rz)){
									// Height of the hill sphere at this x and z. Example: R 500,
									// CY -300 and a horizontal offset of 300 give y 100.
									double surfaceY=Math.sqrt(hill[craftNearHl].motherR*hill[craftNearHl].motherR
											-(nearCraftVtx.rx-hill[craftNearHl].CX)*(nearCraftVtx.rx-hill[craftNearHl].CX)
											-(nearCraftVtx.rz-hill[craftNearHl].CZ)*(nearCraftVtx.rz-hill[craftNearHl].CZ))
											+hill[craftNearHl].CY;
									if(nearCraftVtx.ry>surfaceY)craftPos=CraftOnAir;
								}else if(craftPos==CraftOnGrnd&&craft.lowestVtx.ry>1.0){
									craftPos=CraftOnAir;
								}
							}
						}
						
						//着地時の煙
						if(preCraftPos==CraftOnAir&&craftPos<CraftOnAir){
							// Landing smoke only when the touching vertex is number 66 or above.
							boolean isSmokeStart=false;
							if(craftPos==CraftOnGrnd){
								isSmokeStart=craft.lowestVtxNo>=66;
							}else if(craftPos==CraftOnBldg){
								isSmokeStart=craft.lowestVtxNo>=66;
							}else if(craftPos==CraftOnHL){
								isSmokeStart=nearCraftVtxNo>=66;
							}
							
							if(isSmokeStart){
								isSmoke=true;
								smokeCount=0;
								// Smoke starts at blur 0.4 and loses 10% per frame, so it ends
								// after about 14 frames.
								smokeBlur=0.4;
								double backX=craft.vecX*craftVel/4.0;
								double backZ=craft.vecZ*craftVel/4.0;
								smokeLX[0]=craft.vertices[68].rx-backX;
								smokeLY[0]=craft.vertices[68].ry;
								smokeLZ[0]=craft.vertices[68].rz-backZ;
								smokeRX[0]=craft.vertices[80].rx-backX;
								smokeRY[0]=craft.vertices[80].ry;
								smokeRZ[0]=craft.vertices[80].rz-backZ;
							}
						}
						
						if(isSmoke){
							smokeBlur*=0.9;
							if(smokeBlur<0.1)isSmoke=false;
							// Shifts the trail back one slot. smokeCount stops at 5, so index 5 is
							// the highest written.
							for(int s=smokeCount-1;s>=0;s--){
								smokeLX[s+1]=smokeLX[s];
								smokeLY[s+1]=smokeLY[s];
								smokeLZ[s+1]=smokeLZ[s];
								smokeRX[s+1]=smokeRX[s];
								smokeRY[s+1]=smokeRY[s];
								smokeRZ[s+1]=smokeRZ[s];
							}
							// Each trail point sits behind the two vertices by a quarter of the
							// frame's travel.
							double backX=craft.vecX*craftVel/4.0;
							double backZ=craft.vecZ*craftVel/4.0;
							smokeLX[0]=craft.vertices[68].rx-backX;
							smokeLY[0]=craft.vertices[68].ry;
							smokeLZ[0]=craft.vertices[68].rz-backZ;
							smokeRX[0]=craft.vertices[80].rx-backX;
							smokeRY[0]=craft.vertices[80].ry;
							smokeRZ[0]=craft.vertices[80].rz-backZ;
							// The smoke's depth and visibility come from its oldest trail point.
							objVisible[smokeStartIndex]=PRJ.displayPos(smokeLX[smokeCount],smokeLY[smokeCount],smokeLZ[smokeCount]);
							if(objVisible[smokeStartIndex]){
								objDistance[smokeStartIndex]=PRJ.distance;
								smokePPR=PRJ.ppr;
								// Puff size grows with age and speed: (1+s)·v/4.
								for(int s=0;s<=smokeCount;s++)smokeSize[s]=(int)((1+s)*craftVel/4.0);
							}
							smokes=smokeCount;
							if(smokeCount<5)smokeCount++;
						}else{
							objVisible[smokeStartIndex]=false;
						}
						
						// Propeller angle advances π·v/100+0.2 per frame, so it keeps turning at
						// zero speed.
						craft.propAngle+=Math.PI*craftVel/100.0+0.2;
						if(craft.propAngle>Math.PI*2)craft.propAngle-=Math.PI*2;
						
						
						//視点
						if(isInnerEye){
							adjustScreen();
						}else{
							// Test view: a fixed eye at height 100 aimed at the craft.
							if(isTest){
								double horiz=distancePP(craft.CX-fixedEX,0.0,craft.CZ-fixedEZ);
								Projector.beta=aCos(craft.CX-fixedEX,horiz,craft.CZ-fixedEZ);
								Projector.alpha=0.0;
								Projector.ganma=Math.atan((craft.CY-100.0)/horiz);
								Projector.eyeX=fixedEX;Projector.eyeY=100.0;Projector.eyeZ=fixedEZ;
								isEyeUnderGrnd=false;
							}else{
								// corrAngle180 on the difference makes the easing take the short
								// way across the wrap point.
								Projector.alpha=corrAngle180(Projector.alpha+corrAngle180(craft.alphaSum-Projector.alpha)/4.0);

								double relX,relY,relZ;
								if(!isViewAround){
									relX=eyeRelX;relY=eyeRelY;relZ=eyeRelZ;
									Projector.beta=corrAngle360(Projector.beta+corrAngle180(craft.beta-Projector.beta)/4.0);
								}else{
									// With Ctrl held the current camera offset from the craft is
									// captured. After release the camera follows the craft with
									// that offset.
									if(isKeyControl){
										aroundBeta=corrAngle180(Projector.beta-craft.beta);
										double aroundGanma=corrAngle180(Projector.ganma+eyeDepression-craft.ganma);
										cosAroundBeta=Math.cos(aroundBeta);
										sinAroundBeta=Math.sin(aroundBeta);
										cosAroundGanma=Math.cos(aroundGanma);
										sinAroundGanma=Math.sin(aroundGanma);
									}else{
										Projector.beta=corrAngle360(Projector.beta+corrAngle180(craft.beta+aroundBeta-Projector.beta)/4.0);
									}
									// Rotates the eye offset by aroundGanma about z, then by
									// aroundBeta about y.
									relX=eyeRelX*cosAroundBeta*cosAroundGanma-eyeRelY*cosAroundBeta*sinAroundGanma+eyeRelZ*sinAroundBeta;
									relY=eyeRelX*sinAroundGanma+eyeRelY*cosAroundGanma;
									relZ=-eyeRelX*sinAroundBeta*cosAroundGanma+eyeRelY*sinAroundBeta*sinAroundGanma+eyeRelZ*cosAroundBeta;
								}
								
								double sinAlpha=isViewAround?0.0:craft.sinAlpha;
								double cosAlpha=isViewAround?1.0:craft.cosAlpha;
								double vecX=craft.vecX;
								double vecZ=-craft.vecZ;
								double sinGanma=craft.sinGanma;
								double cosGanma=craft.cosGanma;
								// Turns the craft-relative eye offset into world coordinates using
								// the heading, pitch and roll. Roll is ignored in look-around
								// mode.
								double eyeToX=relX*vecX*cosGanma+relY*(-cosAlpha*vecX*sinGanma+sinAlpha*vecZ)
										+relZ*(sinAlpha*vecX*sinGanma+cosAlpha*vecZ)+craft.CX;
								double eyeToY=relX*sinGanma+relY*cosAlpha*cosGanma-relZ*sinAlpha*cosGanma+craft.CY;
								double eyeToZ=-relX*vecZ*cosGanma+relY*(cosAlpha*vecZ*sinGanma+sinAlpha*vecX)
										+relZ*(-sinAlpha*vecZ*sinGanma+cosAlpha*vecX)+craft.CZ;
								
								if(eyeToY<0.0)eyeToY=0.0;
								
								// Each eye axis moves a quarter of the remaining gap per frame
								// without overshooting. Gaps under 0.1 are left as they are.
								if(abs(eyeToX-Projector.eyeX)>0.1){
									double step=(eyeToX-Projector.eyeX)/4.0;
									Projector.eyeX+=step;
									if(step>0.0){
										if(Projector.eyeX>eyeToX)Projector.eyeX=eyeToX;
									}else{
										if(Projector.eyeX<eyeToX)Projector.eyeX=eyeToX;
									}
								}
								if(abs(eyeToZ-Projector.eyeZ)>0.1){
									double step=(eyeToZ-Projector.eyeZ)/4.0;
									Projector.eyeZ+=step;
									if(step>0.0){
										if(Projector.eyeZ>eyeToZ)Projector.eyeZ=eyeToZ;
									}else{
										if(Projector.eyeZ<eyeToZ)Projector.eyeZ=eyeToZ;
									}
								}
								
								if(!isPrologue){
									isEyeUnderGrnd=eyeToY<0.0;
									if(!isViewAround)Projector.ganma=corrAngle180(Projector.ganma+corrAngle180(craft.ganmaSum-eyeDepression-Projector.ganma)/4.0);
									if(abs(eyeToY-Projector.eyeY)>0.1){
										double step=(eyeToY-Projector.eyeY)/4.0;
										Projector.eyeY+=step;
										if(step>0.0){
											if(Projector.eyeY>eyeToY)Projector.eyeY=eyeToY;
										}else{
											if(Projector.eyeY<eyeToY)Projector.eyeY=eyeToY;
										}
									}
								}
								else{
									// Prologue: 0 pitches down 0.02 per frame to prologueGanma. 1
									// descends 40 per frame while aiming at the origin. 2 waits 3
									// s, then starts the cars and the timer once. 3 is done.
									switch(prologueLevel){
										case 0:
											Projector.ganma-=0.02;
											if(Projector.ganma<prologueGanma){
												Projector.ganma=prologueGanma;
												prologueLevel=1;
											}
											break;
										case 1:
											Projector.ganma=-Math.atan(Projector.eyeY/Projector.eyeZ);
											Projector.eyeY-=40.0;
											if(Projector.eyeY<eyeToY){
												Projector.eyeY=eyeToY;
												prologueTime=System.currentTimeMillis();
												prologueLevel=2;
											}
											break;
										case 2:
											if(System.currentTimeMillis()-prologueTime>3000L){
												if(!isCarsActive){
													isCarsActive=true;
													begunTime=System.currentTimeMillis();
													isMeasureTime=true;
												}
												isPrologue=false;
												prologueLevel=3;
											}
											break;
										default:
											break;
									}
								}
							}
							// Screen axes are rebuilt only after all eye changes for the frame.
							Projector.setScrn();
						}
						
						//車
						for(int cNo=0;cNo<cars;cNo++){
							// carPos 2 means inside polyRAInn, 1 inside only polyRAExt, 0 outside
							// both.
							if(polyRAInn.contains(car[cNo].CX,car[cNo].CZ)){
								carPos[cNo]=2;
							}else if(polyRAExt.contains(car[cNo].CX,car[cNo].CZ)){
								// On entering from outside, the car aims along the road part it is
								// on, in its travel direction.
								if(carPos[cNo]==0){
									isCarDetRoad[cNo]=true;
									isCarGoStraight[cNo]=false;
									for(int rp=0;rp<roadParts;rp++){
										if(polyRoadPartExt[rp].contains(car[cNo].CX,car[cNo].CZ)){
											carTargetRP[cNo]=rp;
											if(isCarGo[cNo]){
												carTargetBeta[cNo]=roadBeta[rp];
											}else{
												carTargetBeta[cNo]=corrAngle360(roadBeta[rp]+Math.PI);
											}
											break;
										}
									}
								}
								carPos[cNo]=1;
							}else{
								// Past z ±20000 the car's travel direction flips.
								if(car[cNo].CZ>20000.0){
									isCarGo[cNo]=true;
								}else if(car[cNo].CZ<-20000.0){
									isCarGo[cNo]=false;
								}
								
								if(carPos[cNo]!=0){
									carPos[cNo]=0;
									// On leaving the road a random part becomes the target, unless
									// the car is already seeking the road or crossing straight.
									if(!isCarDetRoad[cNo]&&!isCarGoStraight[cNo]){
										int rp=carTargetRP[cNo]=intRand(roadParts);
										carTargetBeta[cNo]=isCarGo[cNo]?roadBeta[rp]:corrAngle360(roadBeta[rp]+Math.PI);
									}
								}
							}
							
							// When seeking the road, speed settles at 8 on it and rises to 60 off
							// it. Steering is a fixed 30° wheel with a yaw rate capped at 10°.
							if(isCarControl[cNo]){
								if(isCarDetRoad[cNo]){
									int rp=carTargetRP[cNo];
									if(carPos[cNo]>0){
										if(carVel[cNo]>8.0){
											carVel[cNo]-=1.0;
										}else if(carVel[cNo]<8.0){
											carVel[cNo]+=1.0;
										}
									}else if(carVel[cNo]<carMaxVel){
										carVel[cNo]+=1.0;
									}
									double dist=distancePP(roadPCX[rp]-car[cNo].CX,0.0,roadPCZ[rp]-car[cNo].CZ);
									double dBeta=corrAngle180(aCos(roadPCX[rp]-car[cNo].CX,dist,roadPCZ[rp]-car[cNo].CZ)-car[cNo].carBeta);
									car[cNo].wheelAngle=dBeta>0.0?0.5235987755982988:-0.5235987755982988;
									if(dBeta>0.0){
										carBetaV[cNo]=(dBeta<0.17453292519943295?dBeta:0.17453292519943295);
									}else{
										carBetaV[cNo]=(dBeta>-0.17453292519943295?dBeta:-0.17453292519943295);
									}
									
									// Seeking ends once the car is inside polyRAInn and within 60°
									// of its target direction.
									if(polyRAInn.contains(car[cNo].CX,car[cNo].CZ)
											&&abs(corrAngle180(carTargetBeta[cNo]-car[cNo].carBeta))<1.0471975511965976){
										isCarDetRoad[cNo]=false;
									}
								}else{
									// A speed floor of 40 for turning keeps slow cars able to
									// turn. Example: a 30° wheel gives 40·0.5/60 ≈ 0.33 rad per
									// frame.
									double turnVel=carVel[cNo]>carMinVel?carVel[cNo]:carMinVel;
									if(carPos[cNo]==0){
										if(carVel[cNo]<carMaxVel){
											carVel[cNo]+=1.0;
										}
										int rp=carTargetRP[cNo];
										double dist=distancePP(roadPCX[rp]-car[cNo].CX,0.0,roadPCZ[rp]-car[cNo].CZ);
										double dBeta=corrAngle180(aCos(roadPCX[rp]-car[cNo].CX,dist,roadPCZ[rp]-car[cNo].CZ)-car[cNo].carBeta);
										// Off road the wheel follows the bearing error up to 30°,
										// with no steering within ±5°.
										if(dBeta>0.08726646259971647){
											car[cNo].wheelAngle=dBeta<0.5235987755982988?dBeta:0.5235987755982988;
										}else if(dBeta<-0.08726646259971647){
											car[cNo].wheelAngle=dBeta>-0.5235987755982988?dBeta:-0.5235987755982988;
										}else{
											car[cNo].wheelAngle=0.0;
										}
										carBetaV[cNo]=turnVel*Math.sin(car[cNo].wheelAngle)/60.0;
									}else if(carPos[cNo]==1){
										// On the outer band speed settles at 40.
										if(carVel[cNo]>carMinVel){
											carVel[cNo]-=1.0;
										}else if(carVel[cNo]<carMinVel){
											carVel[cNo]+=1.0;
										}
										for(int rp=0;rp<roadParts;rp++){
											if(polyRoadPartExt[rp].contains(car[cNo].CX,car[cNo].CZ)){
												// A 1-in-20 chance per frame to cross straight over
												// a hill two parts ahead if it lies within 20° of
												// the heading. The rp bounds keep rp±2 inside the
												// arrays.
												if(intRand(20)==0&&!isCarGoStraight[cNo]&&rp>1&&rp<roadParts-2){
													int nextRP,aimRP;
													if(isCarGo[cNo]){
														nextRP=rp+1;
														aimRP=rp+2;
													}else{
														nextRP=rp-1;
														aimRP=rp-2;
													}
													if(isIncludeHill[nextRP]){
														double dist=distancePP(roadPCX[aimRP]-car[cNo].CX,0.0,roadPCZ[aimRP]-car[cNo].CZ);
														if(abs(corrAngle180(corrAngle360(aCos(roadPCX[aimRP]-car[cNo].CX,dist,roadPCZ[aimRP]-car[cNo].CZ))-car[cNo].carBeta))<0.3490658503988659){
															isCarDetRoad[cNo]=false;
															isCarGoStraight[cNo]=true;
															carTargetRP[cNo]=aimRP;
															car[cNo].wheelAngle=0.0;
															carBetaV[cNo]=0.0;
														}
													}
												}
												
												if(!isCarGoStraight[cNo]){
													double offset=0.3490658503988659;
													double aimBeta;
													// Shapes 0 and 1 are arcs around roadRad with
													// opposite turning senses. The aim is the tangent,
													// the radial angle ±90°, biased by offset when
													// farther than radius+180 from the centre.
													if(roadShape[rp]==0){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}
													}else if(roadShape[rp]==1){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}
													}else{
														double roadDir;
														if(isCarGo[cNo]){
															roadDir=roadBeta[rp];
														}else{
															roadDir=corrAngle360(roadBeta[rp]+Math.PI);
														}
														// On a straight part the sign of this cross product
														// tells which side of the part's centre line the car
														// is on, and the aim is tilted by offset
														// accordingly.
														if(Math.cos(roadDir+Math.PI/2)*(car[cNo].CX-roadPCX[rp])-Math.sin(roadDir+Math.PI/2)*(car[cNo].CZ-roadPCZ[rp])>0.0){
															aimBeta=corrAngle360(roadDir-offset);
														}else{
															aimBeta=corrAngle360(roadDir+offset);
														}
													}
													double dBeta=corrAngle180(aimBeta-car[cNo].carBeta);
													if(dBeta>0.0){
														car[cNo].wheelAngle=dBeta<0.5235987755982988?dBeta:0.5235987755982988;
													}else{
														car[cNo].wheelAngle=dBeta>-0.5235987755982988?dBeta:-0.5235987755982988;
													}
													carBetaV[cNo]=turnVel*Math.sin(car[cNo].wheelAngle)/60.0;
													// Only the first part containing the car is used.
													break;
												}
											}
										}
									}else if(carPos[cNo]==2){
										if(carVel[cNo]<carMaxVel){
											carVel[cNo]+=1.0;
										}
										for(int rp=0;rp<roadParts;rp++){
											if(polyRoadPart[rp].contains(car[cNo].CX,car[cNo].CZ)){
												if(intRand(20)==0&&!isCarGoStraight[cNo]&&rp>1&&rp<roadParts-2){
													int nextRP,aimRP;
													if(isCarGo[cNo]){
														nextRP=rp+1;
														aimRP=rp+2;
													}else{
														nextRP=rp-1;
														aimRP=rp-2;
													}
													if(isIncludeHill[nextRP]){
														double dist=distancePP(roadPCX[aimRP]-car[cNo].CX,0.0,roadPCZ[aimRP]-car[cNo].CZ);
														if(abs(corrAngle180(corrAngle360(aCos(roadPCX[aimRP]-car[cNo].CX,dist,roadPCZ[aimRP]-car[cNo].CZ))-car[cNo].carBeta))<0.3490658503988659){
															isCarDetRoad[cNo]=false;
															isCarGoStraight[cNo]=true;
															carTargetRP[cNo]=aimRP;
															car[cNo].wheelAngle=0.0;
															carBetaV[cNo]=0.0;
														}
													}
												}
												
												if(!isCarGoStraight[cNo]){
													// On the road itself the bias is 5° instead of 20°.
													double offset=0.08726646259971647;
													double aimBeta;
													if(roadShape[rp]==0){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}
													}else if(roadShape[rp]==1){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+roadW/2){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}
													}else{
														// On a straight road part the car follows the road
														// direction exactly.
														aimBeta=isCarGo[cNo]?roadBeta[rp]:corrAngle360(roadBeta[rp]+Math.PI);
													}
													double dBeta=corrAngle180(aimBeta-car[cNo].carBeta);
													if(dBeta>0.0){
														car[cNo].wheelAngle=dBeta<0.5235987755982988?dBeta:0.5235987755982988;
													}else{
														car[cNo].wheelAngle=dBeta>-0.5235987755982988?dBeta:-0.5235987755982988;
													}
													carBetaV[cNo]=turnVel*Math.sin(car[cNo].wheelAngle)/60.0;
													break;
												}
											}
										}
									}
								}
							}else{
								// While not under control, a new random target is picked every
								// frame and speed settles up to 40.
								isCarDetRoad[cNo]=false;
								isCarGoStraight[cNo]=false;
								int rp=carTargetRP[cNo]=intRand(roadParts);
								carTargetBeta[cNo]=isCarGo[cNo]?roadBeta[rp]:corrAngle360(roadBeta[rp]+Math.PI);
								if(carVel[cNo]<carMinVel){
									carVel[cNo]+=1.0;
								}
							}
							
							// Car spin decays 20% per frame and ends under 0.1.
							if(isCarSpinning[cNo]){
								carBetaV[cNo]*=0.8;
								if(abs(carBetaV[cNo])<0.1){
									isCarSpinning[cNo]=false;
								}
							}
							
							// Leftover roll or pitch with no motion driving it starts restoring at
							// 20° per frame (π/9).
							if(car[cNo].carAlpha!=0.0&&(carTransRoll[cNo]==0||carAlphaV[cNo]==0.0)){
								carAlphaV[cNo]=car[cNo].carAlpha>0.0?-0.3490658503988659:0.3490658503988659;
								carRestoreAlpha[cNo]=true;
								carTransRoll[cNo]=2;
							}
							if(car[cNo].carGanma!=0.0&&(carLongiRoll[cNo]==0||carGanmaV[cNo]==0.0)){
								carGanmaV[cNo]=car[cNo].carGanma>0.0?-0.3490658503988659:0.3490658503988659;
								carRestoreGanma[cNo]=true;
								carLongiRoll[cNo]=2;
							}
							
							getHillNearCar(cNo);
							
							double[] carvtxSubm=new double[3];
							double[] carvtxSub=new double[3];
							double matVecX=car[cNo].carVecX;
							double matVecZ=car[cNo].carVecZ;
							double cosBetaV=Math.cos(carBetaV[cNo]);
							double sinBetaV=Math.sin(carBetaV[cNo]);
							int carSteps=1;
							
							// Status 0 moves on flat ground, 1 follows the hill surface, 2 is
							// airborne.
							switch(carStatus[cNo]){
								case 0:
									
									// Roll tumble: speed and rate decay 10% per frame with a rate
									// floor of 20°. Once roll is within 30° it restores to level.
									if(abs(carTransRoll[cNo])==1){
										carVel[cNo]*=0.9;
										carAlphaV[cNo]*=0.9;
										if(abs(carAlphaV[cNo])<0.3490658503988659){
											if(carAlphaV[cNo]>0.0){
												carAlphaV[cNo]=0.3490658503988659;
											}else{
												carAlphaV[cNo]=-0.3490658503988659;
											}
											if(abs(car[cNo].carAlpha)<0.5235987755982988){
												if(car[cNo].carAlpha>0.0){
													carAlphaV[cNo]=-0.3490658503988659;
												}else{
													carAlphaV[cNo]=0.3490658503988659;
												}
												carRestoreAlpha[cNo]=true;
												carTransRoll[cNo]=2;
											}
										}
									}
									if(abs(carLongiRoll[cNo])==1){
										carVel[cNo]*=0.9;
										carGanmaV[cNo]*=0.9;
										if(abs(carGanmaV[cNo])<0.3490658503988659){
											if(carGanmaV[cNo]>0.0){
												carGanmaV[cNo]=0.3490658503988659;
											}else{
												carGanmaV[cNo]=-0.3490658503988659;
											}
											if(abs(car[cNo].carGanma)<0.5235987755982988){
												if(car[cNo].carGanma>0.0){
													carGanmaV[cNo]=-0.3490658503988659;
												}else{
													carGanmaV[cNo]=0.3490658503988659;
												}
												carRestoreGanma[cNo]=true;
												carLongiRoll[cNo]=2;
											}
										}
									}
									
									if(!isCarSlip[cNo]){
										// Velocity is refreshed from the heading only when the
										// lowest proxy vertex number is above 11. Otherwise the
										// previous velocity is kept.
										if(car[cNo].lowestCarProxyVtx>11){
											double vx=carVel[cNo]*matVecX,vz=carVel[cNo]*matVecZ;
											carVX[cNo]=vx*cosBetaV-vz*sinBetaV;
											carVY[cNo]=0.0;
											carVZ[cNo]=vx*sinBetaV+vz*cosBetaV;
										}
										
										if(carVel[cNo]!=0.0){
											double unit=carVel[cNo]>0.0?4.0:-4.0;
											int steps=(int)(carVel[cNo]/unit);
											carSteps=steps<1?1:steps;
											if(abs(carVel[cNo])>4.0){
												double ux=unit*matVecX,uz=unit*matVecZ;
												carvtxSubm[0]=ux*cosBetaV-uz*sinBetaV;
												carvtxSubm[2]=ux*sinBetaV+uz*cosBetaV;
											}else{
												carvtxSubm[0]=carVX[cNo];
												carvtxSubm[2]=carVZ[cNo];
											}
										}
									}else{
										// Records wheel positions each slipping frame. carSlips is
										// incremented before use, and slipping ends at 20 frames
										// or under speed 40.
										carSlips[cNo]++;
										for(int w=0;w<4;w++){
											slipWheelCX[cNo][w][carSlips[cNo]]=car[cNo].wheelCX[w];
											slipWheelCY[cNo][w][carSlips[cNo]]=car[cNo].wheelCY[w];
											slipWheelCZ[cNo][w][carSlips[cNo]]=car[cNo].wheelCZ[w];
										}
										carVX[cNo]*=0.8;
										carVZ[cNo]*=0.8;
										double speed=distancePP(carVX[cNo],carVY[cNo],carVZ[cNo]);
										if(speed>4.0){
											carvtxSubm[0]=4.0*carVX[cNo]/speed;
											carvtxSubm[1]=4.0*carVY[cNo]/speed;
											carvtxSubm[2]=4.0*carVZ[cNo]/speed;
										}else{
											carvtxSubm[0]=carVX[cNo];
											carvtxSubm[2]=carVZ[cNo];
										}
										if(speed<40.0||carSlips[cNo]==carMaxSlips){
											isCarSlip[cNo]=false;
											car_slip[cNo].stop();
										}
										// Same 4-unit stepping as the craft: ss=(int)(speed/4), at
										// least 1.
										carSteps=speed>4.0?(int)(speed/4.0):1;
									}
									
									carvtxSub[0]=carAlphaV[cNo]/carSteps;
									carvtxSub[1]=carBetaV[cNo]/carSteps;
									carvtxSub[2]=carGanmaV[cNo]/carSteps;
									
									vtxPos[cNo]=moveCar(cNo,carSteps,carvtxSubm,carvtxSub);
									
									// Tilt taken from terrain halves every frame and snaps to 0
									// under 5°. The cached sum, sine and cosine must be refreshed
									// whenever it changes.
									if(car[cNo].carAlphaBase!=0.0){
										if(abs(car[cNo].carAlphaBase)<0.08726646259971647){
											car[cNo].carAlphaBase=0.0;
										}else{
											car[cNo].carAlphaBase*=0.5;
										}
										car[cNo].carAlphaSum=car[cNo].carAlpha+car[cNo].carAlphaBase;
										car[cNo].carCosAlpha=Math.cos(car[cNo].carAlphaSum);
										car[cNo].carSinAlpha=Math.sin(car[cNo].carAlphaSum);
									}
									if(car[cNo].carGanmaBase!=0.0){
										if(abs(car[cNo].carGanmaBase)<0.08726646259971647){
											car[cNo].carGanmaBase=0.0;
										}else{
											car[cNo].carGanmaBase*=0.5;
										}
										car[cNo].carGanmaSum=car[cNo].carGanma+car[cNo].carGanmaBase;
										car[cNo].carCosGanma=Math.cos(car[cNo].carGanmaSum);
										car[cNo].carSinGanma=Math.sin(car[cNo].carGanmaSum);
									}
									
									// Keeps the lowest proxy vertex at y=0.
									if(car[cNo].lowestCarProxyVtxY!=0.0){
										car[cNo].CY-=car[cNo].lowestCarProxyVtxY;
									}
									car[cNo].carProxyVtxPos();
									break;
								
								case 1:
									
									if(abs(carTransRoll[cNo])==1){
										carVel[cNo]*=0.9;
										carAlphaV[cNo]*=0.9;
										if(abs(carAlphaV[cNo])<0.3490658503988659){
											if(carAlphaV[cNo]>0.0){
												carAlphaV[cNo]=0.3490658503988659;
											}else{
												carAlphaV[cNo]=-0.3490658503988659;
											}
											if(abs(car[cNo].carAlpha)<0.5235987755982988){
												if(car[cNo].carAlpha>0.0){
													carAlphaV[cNo]=-0.3490658503988659;
												}else{
													carAlphaV[cNo]=0.3490658503988659;
												}
												carRestoreAlpha[cNo]=true;
												carTransRoll[cNo]=2;
											}
										}
									}
									if(abs(carLongiRoll[cNo])==1){
										carVel[cNo]*=0.9;
										carGanmaV[cNo]*=0.9;
										if(abs(carGanmaV[cNo])<0.3490658503988659){
											if(carGanmaV[cNo]>0.0){
												carGanmaV[cNo]=0.3490658503988659;
											}else{
												carGanmaV[cNo]=-0.3490658503988659;
											}
											if(abs(car[cNo].carGanma)<0.5235987755982988){
												if(car[cNo].carGanma>0.0){
													carGanmaV[cNo]=-0.3490658503988659;
												}else{
													carGanmaV[cNo]=0.3490658503988659;
												}
												carRestoreGanma[cNo]=true;
												carLongiRoll[cNo]=2;
											}
										}
									}
									
									if(!isCarSlip[cNo]){
										if(nearCarVtxNo[carOnHLNo[cNo]][cNo]>11){
											if(carVel[cNo]<carMaxVel){
												carVel[cNo]+=1.0;
											}
											
											if(carBetaV[cNo]!=0.0){
												car[cNo].wheelAngle*=0.9;
												// Wheel turn eases out 10% per frame and yaw follows
												// it, stopping under 0.1.
												carBetaV[cNo]=(carVel[cNo]<carMinVel?carMinVel:carVel[cNo])*Math.sin(car[cNo].wheelAngle)/60.0;
												if(abs(carBetaV[cNo])<0.1){
													carBetaV[cNo]=0.0;
													car[cNo].wheelAngle=0.0;
												}
											}
											
											double vx=carVel[cNo]*matVecX,vz=carVel[cNo]*matVecZ;
											carVX[cNo]=vx*cosBetaV-vz*sinBetaV;
											carVY[cNo]=0.0;
											carVZ[cNo]=vx*sinBetaV+vz*cosBetaV;
										}
										
										if(carVel[cNo]!=0.0){
											double unit=carVel[cNo]>0.0?4.0:-4.0;
											int steps=(int)(carVel[cNo]/unit);
											carSteps=steps<1?1:steps;
											if(abs(carVel[cNo])>4.0){
												double ux=unit*matVecX,uz=unit*matVecZ;
												carvtxSubm[0]=ux*cosBetaV-uz*sinBetaV;
												carvtxSubm[2]=ux*sinBetaV+uz*cosBetaV;
											}else{
												carvtxSubm[0]=carVX[cNo];
												carvtxSubm[2]=carVZ[cNo];
											}
										}
									}else{
										carSlips[cNo]++;
										for(int w=0;w<4;w++){
											slipWheelCX[cNo][w][carSlips[cNo]]=car[cNo].wheelCX[w];
											slipWheelCY[cNo][w][carSlips[cNo]]=car[cNo].wheelCY[w];
											slipWheelCZ[cNo][w][carSlips[cNo]]=car[cNo].wheelCZ[w];
										}
										carVX[cNo]*=0.8;
										carVZ[cNo]*=0.8;
										double speed=distancePP(carVX[cNo],carVY[cNo],carVZ[cNo]);
										if(speed>4.0){
											carvtxSubm[0]=4.0*carVX[cNo]/speed;
											carvtxSubm[1]=4.0*carVY[cNo]/speed;
											carvtxSubm[2]=4.0*carVZ[cNo]/speed;
										}else{
											carvtxSubm[0]=carVX[cNo];
											carvtxSubm[2]=carVZ[cNo];
										}
										if(speed<40.0||carSlips[cNo]==carMaxSlips){
											isCarSlip[cNo]=false;
											car_slip[cNo].stop();
										}
										carSteps=speed>4.0?(int)(speed/4.0):1;
									}
									
									carvtxSub[0]=carAlphaV[cNo]/carSteps;
									carvtxSub[1]=carBetaV[cNo]/carSteps;
									carvtxSub[2]=carGanmaV[cNo]/carSteps;
									
									vtxPos[cNo]=moveCar(cNo,carSteps,carvtxSubm,carvtxSub);
									
									//丘の表面に合わせる
									int m=carOnHLNo[cNo];
									double surfaceY=Math.sqrt(hill[m].motherR*hill[m].motherR-
											(nearCarVtx[m][cNo].rx-hill[m].CX)*(nearCarVtx[m][cNo].rx-hill[m].CX)-
											(nearCarVtx[m][cNo].rz-hill[m].CZ)*(nearCarVtx[m][cNo].rz-hill[m].CZ))+hill[m].CY;
									
									// Puts the nearest vertex on the hill sphere, then lifts the
									// car if any proxy vertex ended below ground.
									car[cNo].CY-=nearCarVtx[m][cNo].ry-surfaceY;
									car[cNo].carProxyVtxPos();
									if(car[cNo].lowestCarProxyVtxY<0.0){
										car[cNo].CY-=car[cNo].lowestCarProxyVtxY;
									}
									break;
									
								case 2:
									
									//ジャンプ開始
									if(carJumpTime[cNo]==0.0){
										// Jump start (t=0). The launch speed |vY0| is split by the
										// car's pitch along its heading and by its roll sideways.
										// sideX and sideZ are perpendicular to carBeta. These add
										// to the ground velocity the car already had.
										double pitch=-car[cNo].carSinGanma;
										double roll=car[cNo].carSinAlpha;
										double sideX=Math.cos(car[cNo].carBeta-Math.PI/2);
										double sideZ=-Math.sin(car[cNo].carBeta-Math.PI/2);
										double jumpV=abs(carVY0[cNo]);
										carJumpVX[cNo]=carVX[cNo]+jumpV*(pitch*matVecX);
										carVY[cNo]=carVY0[cNo];
										carJumpVZ[cNo]=carVZ[cNo]+jumpV*(pitch*matVecZ);
										carJumpVX[cNo]+=jumpV*(roll*sideX);
										carJumpVZ[cNo]+=jumpV*(roll*sideZ);
									}
									
									carJumpTime[cNo]+=1.0;
									double preVY=carVY[cNo];
									// Vertical speed follows vY0 - 9.8·t with t counted in frames.
									// When the sign flips between two frames, t is snapped to the
									// apex time vY0/9.8 and vY set to 0, so the descent starts
									// exactly at the top. Example: vY0=25 gives 15.2, 5.4, then
									// -4.4. That triggers the snap to t≈2.551, and the next frame
									// is exactly -9.8.
									carVY[cNo]=carVY0[cNo]-9.8*carJumpTime[cNo];
									if(preVY*carVY[cNo]<0.0){
										carJumpTime[cNo]=carVY0[cNo]/9.8;
										carVY[cNo]=0.0;
									}
									
									double jumpSpeed=distancePP(carJumpVX[cNo],carVY[cNo],carJumpVZ[cNo]);
									if(jumpSpeed>0.0){
										// Moves in 4-unit steps along the 3D jump velocity, at
										// least one step. A zero speed moves nothing this frame.
										carvtxSubm[0]=4.0*carJumpVX[cNo]/jumpSpeed;
										carvtxSubm[1]=4.0*carVY[cNo]/jumpSpeed;
										carvtxSubm[2]=4.0*carJumpVZ[cNo]/jumpSpeed;
										int steps=(int)(jumpSpeed/4.0);
										carSteps=steps<1?1:steps;
									}else{
										carvtxSubm[0]=0.0;
										carvtxSubm[1]=0.0;
										carvtxSubm[2]=0.0;
									}
									
									carvtxSub[0]=carAlphaV[cNo]/carSteps;
									carvtxSub[1]=carBetaV[cNo]/carSteps;
									carvtxSub[2]=carGanmaV[cNo]/carSteps;
									
									vtxPos[cNo]=moveCar(cNo,carSteps,carvtxSubm,carvtxSub);
									
									car[cNo].carProxyVtxPos();
									
									//着地
									if(car[cNo].lowestCarProxyVtxY<=0.0){
										// Landing returns the car to status 0. It starts restoring
										// any roll or pitch that is not already being driven,
										// clears vY0 and snaps the lowest proxy vertex to y=0.
										if(isSound)car_land.play();
										carStatus[cNo]=0;
										if(carTransRoll[cNo]==0){
											if(car[cNo].carAlpha>0.0){
												carAlphaV[cNo]=-0.3490658503988659;
												carRestoreAlpha[cNo]=true;
												carTransRoll[cNo]=2;
											}else if(car[cNo].carAlpha<0.0){
												carAlphaV[cNo]=0.3490658503988659;
												carRestoreAlpha[cNo]=true;
												carTransRoll[cNo]=2;
											}
										}
										if(carLongiRoll[cNo]==0){
											if(car[cNo].carGanma>0.0){
												carGanmaV[cNo]=-0.3490658503988659;
												carRestoreGanma[cNo]=true;
												carLongiRoll[cNo]=2;
											}else if(car[cNo].carGanma<0.0){
												carGanmaV[cNo]=0.3490658503988659;
												carRestoreGanma[cNo]=true;
												carLongiRoll[cNo]=2;
											}
										}
										carVY0[cNo]=0.0;
										car[cNo].CY-=car[cNo].lowestCarProxyVtxY;
										car[cNo].carProxyVtxPos();
									}
									break;
								default:
									break;
							}	//switch
							
							//車輪の回転
							if(carVel[cNo]!=0.0){
								// Turning the wheel by v/9 rad matches travel v for the radius-9
								// wheel. Only one 2π is removed per frame.
								iniWheelGanma[cNo]+=carVel[cNo]/Car.wheelR;
								if(iniWheelGanma[cNo]>Math.PI*2){
									iniWheelGanma[cNo]-=Math.PI*2;
								}else if(iniWheelGanma[cNo]<0.0){
									iniWheelGanma[cNo]+=Math.PI*2;
								}
								for(int v=0;v<Car.wheelVs;v++){
									// Points 12–23 repeat the angles of 0–11, at 30° steps (π/6).
									car[cNo].mdlWheelX[v]=(int)(Car.wheelR*Math.sin(iniWheelGanma[cNo]+v*Car.wheelPitch));
									car[cNo].mdlWheelY[v]=(int)(Car.wheelR*Math.cos(iniWheelGanma[cNo]+v*Car.wheelPitch));
								}
							}
							
							int[] faceForWheelCY=new int[]{2,1,0,3};
							for(int w=0;w<4;w++){
								// When tipped past 45° the wheel centres are offset by -9 if the
								// bottom face's matching vertex is above 9.
								if(abs(car[cNo].carAlpha)>0.7853981633974483||abs(car[cNo].carGanma)>0.7853981633974483){
									if(car[cNo].proxyFaces[Car.bottomFace].v[faceForWheelCY[w]].ry>9.0){
										car[cNo].relWheelCY[w]=-9;
									}
								}else{
									car[cNo].relWheelCY[w]=0;
								}
								car[cNo].wheelAlpha[w]=car[cNo].carAlphaSum;
								car[cNo].wheelBeta[w]=car[cNo].carBeta;
								car[cNo].wheelGanma[w]=car[cNo].carGanmaSum;
							}
							
							//砂ぼこり
							if(isDispDust){
								// Dust trail from wheels 2 and 3 at ground level (centre minus
								// radius 9). It holds up to 6 points per side and 5 segment sizes
								// of |v|/2.
								int axNo=axStartIndex+cNo;
								double axLen=0.0;
								if(carVel[cNo]!=0.0){
									if(!isCarAx[cNo]){
										isCarAx[cNo]=true;
										carAxes[cNo]=0;
										axRX[cNo][0]=car[cNo].wheelCX[2];
										axRY[cNo][0]=car[cNo].wheelCY[2]-Car.wheelR;
										axRZ[cNo][0]=car[cNo].wheelCZ[2];
										axLX[cNo][0]=car[cNo].wheelCX[3];
										axLY[cNo][0]=car[cNo].wheelCY[3]-Car.wheelR;
										axLZ[cNo][0]=car[cNo].wheelCZ[3];
									}else{
										// Once full, the oldest point is dropped. axLen totals the
										// segment sizes.
										if(carAxes[cNo]<5){
											carAxes[cNo]++;
											axRX[cNo][carAxes[cNo]]=car[cNo].wheelCX[2];
											axRY[cNo][carAxes[cNo]]=car[cNo].wheelCY[2]-Car.wheelR;
											axRZ[cNo][carAxes[cNo]]=car[cNo].wheelCZ[2];
											axLX[cNo][carAxes[cNo]]=car[cNo].wheelCX[3];
											axLY[cNo][carAxes[cNo]]=car[cNo].wheelCY[3]-Car.wheelR;
											axLZ[cNo][carAxes[cNo]]=car[cNo].wheelCZ[3];
											axSize[cNo][carAxes[cNo]-1]=abs(carVel[cNo])/2.0;
											axLen=axSize[cNo][carAxes[cNo]-1];
										}else{
											double sizeSum=0.0;
											for(int a=0;a<5;a++){
												axRX[cNo][a]=axRX[cNo][a+1];
												axRY[cNo][a]=axRY[cNo][a+1];
												axRZ[cNo][a]=axRZ[cNo][a+1];
												axLX[cNo][a]=axLX[cNo][a+1];
												axLY[cNo][a]=axLY[cNo][a+1];
												axLZ[cNo][a]=axLZ[cNo][a+1];
												if(a<4){
													axSize[cNo][a]=axSize[cNo][a+1];
													sizeSum+=axSize[cNo][a];
												}
											}
											axRX[cNo][5]=car[cNo].wheelCX[2];
											axRY[cNo][5]=car[cNo].wheelCY[2]-Car.wheelR;
											axRZ[cNo][5]=car[cNo].wheelCZ[2];
											axLX[cNo][5]=car[cNo].wheelCX[3];
											axLY[cNo][5]=car[cNo].wheelCY[3]-Car.wheelR;
											axLZ[cNo][5]=car[cNo].wheelCZ[3];
											axSize[cNo][4]=abs(carVel[cNo])/2.0;
											axLen=sizeSum+axSize[cNo][4];
										}
										firstAx[cNo]=0;
									}
								}else{
									isCarAx[cNo]=false;
								}
								
								if(objVisible[axNo]=(isCarAx[cNo]&&carAxes[cNo]>0)){
									// The dust's depth point is placed axLen behind the car,
									// against its direction of travel.
									double axOffset=carVel[cNo]>0.0?-axLen:axLen;
									if(objVisible[axNo]=PRJ.displayPos(car[cNo].CX+axOffset*car[cNo].carVecX,car[cNo].CY,car[cNo].CZ+axOffset*car[cNo].carVecZ)){
										objDistance[axNo]=PRJ.distance;
									}
								}
							}else{
								objVisible[axStartIndex+cNo]=false;
							}
						}
					}else{
						for(int cNo=0;cNo<cars;cNo++){
							objVisible[axStartIndex+cNo]=false;
						}
					}
					
					if(isDispShip){
						moveShip();
					}
					
					
					//ground
					if(!isEyeUnderGrnd){
						// Fills the ground and sky in one pass by locating the horizon. Its height
						// at screen centre is eyeLen·tan(ganma), rotated by the camera roll. yLeft
						// and yRight are its crossings of the left and right screen edges. Each
						// branch copies one whole image and then overwrites the other side row by
						// row. An exactly vertical view has infinite tan and is handled in the
						// last two branches.
						if(abs(Projector.ganma)!=Math.PI/2){
							//地平線の傾きと画面左右端での高さ
							double hlx=-bimgW/2;
							double hly=Projector.eyeLen*Math.tan(Projector.ganma);
							double hrx=-hlx;
							double hry=hly;
							double cosA=Math.cos(-Projector.alpha),sinA=Math.sin(-Projector.alpha);
							double hx1=hlx*cosA-hly*sinA+gcx;
							double hy1=hlx*sinA+hly*cosA+gcy;
							double hx2=hrx*cosA-hry*sinA+gcx;
							// Slope of the horizon in screen space. yLeft and yRight extend the
							// line to x=0 and x=bimgW to pick the branch.
							double slope=(hy1-(hrx*sinA+hry*cosA+gcy))/(hx1-hx2);
							double yLeft=slope*-hx1+hy1;
							double yRight=slope*(bimgW-hx1)+hy1;
							// Projector.reverse swaps which side of the line is ground.
							if(yLeft<0.0){
								if(yRight<0.0){
									if(Projector.reverse){
										System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
									}else{
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									}
								}else if(yRight<bimgH){
									if(Projector.reverse){
										System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
										for(int row=0;row<yRight;row++){
											for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
												pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
											}
										}
									}else{
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
										for(int row=0;row<yRight;row++){
											for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
												pixAll[row*bimgW+col]=skyCol;
											}
										}
									}
								}else if((bimgH/2-yLeft)/slope<bimgW/2){
									if(Projector.reverse){
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
										for(int row=0;row<bimgH;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=skyCol;
											}
										}
									}else{
										System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
										for(int row=0;row<bimgH;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
											}
										}
									}
								}else if(Projector.reverse){
									System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
									for(int row=0;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
										}
									}
								}else{
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=0;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=skyCol;
										}
									}
								}
							}else if(yLeft<bimgH){
								if(yRight<0.0){
									if(Projector.reverse){
										System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
										for(int row=0;row<yLeft;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
											}
										}
									}else{
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
										for(int row=0;row<yLeft;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=skyCol;
											}
										}
									}
								}else if(yRight<bimgH){
									int top=(int)(yLeft>yRight?yRight:yLeft);
									int bottom=(int)(yLeft>yRight?yLeft:yRight);
									if(Projector.reverse){
										int split=bottom*bimgW;
										System.arraycopy(pixBack,0,pixAll,0,split);
										System.arraycopy(pixSky,split,pixAll,split,bimgH*bimgW-split);
										if(yLeft>yRight){
											for(int row=top;row<bottom;row++){
												for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
													pixAll[row*bimgW+col]=skyCol;
												}
											}
										}else{
											for(int row=top;row<bottom;row++){
												for(int col=0;col<(row-yLeft)/slope;col++){
													pixAll[row*bimgW+col]=skyCol;
												}
											}
										}
									}else{
										int split=top*bimgW;
										System.arraycopy(pixSky,0,pixAll,0,split);
										System.arraycopy(pixBack,split,pixAll,split,pixAll.length-split);
										if(yLeft>yRight){
											for(int row=top;row<bottom;row++){
												double colEnd=(row-yLeft)/slope<bimgW?(row-yLeft)/slope:bimgW;
												for(int col=0;col<colEnd;col++){
													pixAll[row*bimgW+col]=skyCol;
												}
											}
										}else{
											for(int row=top;row<bottom;row++){
												for(int col=(row-yLeft)/slope<0.0?0:(int)((row-yLeft)/slope);col<bimgW;col++){
													pixAll[row*bimgW+col]=skyCol;
												}
											}
										}
									}
								}else if(Projector.reverse){
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=(int)yLeft;row<bimgH;row++){
										for(int col=0;col<(row-yLeft)/slope;col++){
											pixAll[row*bimgW+col]=skyCol;
										}
									}
								}else{
									System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
									for(int row=(int)yLeft;row<bimgH;row++){
										for(int col=0;col<(row-yLeft)/slope;col++){
											pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
										}
									}
								}
							}else if(yRight<0.0){
								if((bimgH/2-yLeft)/slope<bimgW/2){
									if(Projector.reverse){
										System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
										for(int row=0;row<bimgH;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
											}
										}
									}else{
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
										for(int row=0;row<bimgH;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=skyCol;
											}
										}
									}
								}else if(Projector.reverse){
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=0;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=skyCol;
										}
									}
								}else{
									System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
									for(int row=0;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
										}
									}
								}
							}else if(yRight<bimgH){
								if(Projector.reverse){
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=(int)yRight;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=skyCol;
										}
									}
								}else{
									System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
									for(int row=(int)yRight;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=pixBack[row*bimgW+col];
										}
									}
								}
							}else if(Projector.reverse){
								System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
							}else{
								System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
							}
							
							// Snapshot of the frame after ground, sky and grid only. Per-object
							// background colours are sampled from this copy, so faces drawn later
							// never change the sampled value.
							System.arraycopy(pixAll,0,orgnCol,0,orgnCol.length);
							
							//遠景
							int viewDeg;
							// Roll in whole degrees, truncated toward zero, then wrapped to 0–359.
							// Example: alpha 0.5 rad (28.65°) gives 151, or 332 when reversed.
							if(Projector.reverse){
								viewDeg=(int)(-Projector.alpha*180.0/Math.PI);
							}else{
								viewDeg=(int)(180.0-Projector.alpha*180.0/Math.PI);
							}
							if(viewDeg<0){
								viewDeg+=360;
							}else if(viewDeg>359){
								viewDeg-=360;
							}
							
							// Each distant view is anchored 40000 out on one axis at height 100.
							// It is drawn only when its projection scale is under 0.1, at 8× that
							// scale.
							if(PRJ.displayPos(0.0,100.0,NLimit)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[0][viewDeg],pixDViewY[0][viewDeg],pixDViewCol[0][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(ELimit,100.0,0.0)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[1][viewDeg],pixDViewY[1][viewDeg],pixDViewCol[1][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(0.0,100.0,SLimit)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[2][viewDeg],pixDViewY[2][viewDeg],pixDViewCol[2][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(WLimit,100.0,0.0)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[3][viewDeg],pixDViewY[3][viewDeg],pixDViewCol[3][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							
						}else if(Projector.ganma==Math.PI/2){
							System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
						}else{
							System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
						}
						
						//画面中央付近の地表点を求めて格子線を引く
						double horizonY=Projector.eyeLen*Math.tan(Projector.ganma)+gcy;
						// Finds a ground point near the middle of the visible ground. horizonY is
						// clamped to the image. The screen row halfway between the horizon and the
						// bottom (the top when reversed) is turned into a world ray, and that ray
						// is cut at y=0.
						if(horizonY<0.0){
							horizonY=0.0;
						}else if(horizonY>bimgH){
							horizonY=bimgH;
						}
						double scrY=Projector.reverse?horizonY/2.0-gcy:(bimgH+horizonY)/2.0-gcy;
						double zsX=Projector.onscreenX0+Projector.axisY_l*scrY;
						double zsY=Projector.onscreenY0+Projector.axisY_m*scrY;
						double zsZ=Projector.onscreenZ0+Projector.axisY_n*scrY;
						// Intersection of the eye-to-screen-point line with the plane y=0. This
						// divides by zero if the screen point is at eye height.
						double scr0X=zsY*(Projector.eyeX-zsX)/(zsY-Projector.eyeY)+zsX;
						double scr0Z=zsY*(Projector.eyeZ-zsZ)/(zsY-Projector.eyeY)+zsZ;
						
						int[] lineStart=new int[3];
						int[] lineEnd=new int[3];
						
						// Grid lines run every 400 units within a 2000-unit circle around that
						// ground point. The lines at index ±50 (z=±20000) and the west and east
						// limits are drawn red.
						for(int holY=-50;holY<51;holY++){
							int cm=holY*400;
							if(distanceLP(new double[]{1.0,0.0,0.0},new double[]{craftWLimit,0.0,cm},scr0X,0.0,scr0Z)<2000.0){
								// 4E06 is 2000 squared, so half is the half-chord of the circle.
								// Example: a line 1200 from the centre gives half=1600. The ends
								// are then clipped to the world limits.
								double half=Math.sqrt(4E06-(scr0Z-cm)*(scr0Z-cm));
								lineStart[0]=(int)(scr0X-half)<craftWLimit?craftWLimit:(int)(scr0X-half);
								lineStart[2]=cm;
								lineEnd[0]=(int)(scr0X+half)>craftELimit?craftELimit:(int)(scr0X+half);
								lineEnd[2]=cm;
								drawLine(lineStart,lineEnd,holY>-50&&holY<50?0x444444:0xff0000);
							}
						}
						
						// Integer division truncates toward zero, so a negative craftWLimit that
						// is not a multiple of 400 starts at the multiple nearer zero.
						int westNo=craftWLimit/400;
						int eastNo=craftELimit/400+1;
						for(int holX=westNo;holX<eastNo;holX++){
							int cm=holX*400;
							if(distanceLP(new double[]{0.0,0.0,1.0},new double[]{cm,0.0,craftNLimit},scr0X,0.0,scr0Z)<2000.0){
								double half=Math.sqrt(4E06-(scr0X-cm)*(scr0X-cm));
								lineStart[0]=cm;
								lineStart[2]=(int)(scr0Z-half)<craftNLimit?craftNLimit:(int)(scr0Z-half);
								lineEnd[0]=cm;
								lineEnd[2]=(int)(scr0Z+half)>craftSLimit?craftSLimit:(int)(scr0Z+half);
								drawLine(lineStart,lineEnd,holX>westNo&&holX<eastNo-1?0x444444:0xff0000);
							}
						}
						
						// A point polygon is drawn only if all four corners project with scale
						// above 0.01, with alpha min(scale, 0.5).
						for(int pp=0;pp<pointPolygons;pp++){
							int[] aX=new int[4];
							int[] aZ=new int[4];
							boolean contains=false;
							for(int v=0;v<4;v++){
								if(contains=PRJ.displayPos(polyPoint[pp].xpoints[v],0.0,polyPoint[pp].ypoints[v])){
									if(contains=PRJ.ppr>0.01){
										aX[v]=PRJ.dcx+gcx;
										aZ[v]=PRJ.dcy+gcy;
									}else{
										break;
									}
								}else{
									break;
								}
							}
							if(contains){
								paintPolygon(new Polygon(aX,aZ,4),0xccc860,PRJ.ppr>0.5?0.5:PRJ.ppr);
							}
						}
						
					}else{
						System.arraycopy(pixSky,0,pixAll,0,pixAll.length);
						System.arraycopy(pixAll,0,orgnCol,0,orgnCol.length);
					}
					
					//スリップ痕
					for(int cNo=0;cNo<cars;cNo++){
						// While a car slips its marks are painted from index 0. Afterwards the
						// start index rises by one per frame in a second colour until it reaches
						// carSlips.
						if(isSlipMode[cNo]){
							if(isCarSlip[cNo]){
								paintSlip(cNo,0,0x665555);
							}else{
								isSlipMode[cNo]=firstSlips[cNo]<carSlips[cNo];
								if(isSlipMode[cNo]){
									paintSlip(cNo,firstSlips[cNo],0x442222);
									firstSlips[cNo]++;
								}
							}
						}
					}
					
					double eyeX,eyeY,eyeZ;
					eyeX=Projector.eyeX;
					eyeY=Projector.eyeY;
					eyeZ=Projector.eyeZ;
					
					//hill
					objBackCol=new int[objOthers];
					// objBackCol is reallocated each frame, so every object's background sample
					// starts at 0.
					double[][] hillFaceAlpha=new double[hls][];
					for(int hl=0;hl<hls;hl++){
						hillFaceAlpha[hl]=new double[hill[hl].Fs];
						for(int f=0;f<hill[hl].Fs;f++){
							Face face=hill[hl].faces[f];
							double[] d=hill[hl].faceCenter[f];
							int x=hillStartIndex[hl]+f;
							// Shared culling pattern for every model. Project the face centre,
							// hide faces too small (ppr<0.01) unless in bird's-eye view, then keep
							// only faces whose normal points toward the eye ((centre-eye)·n < 0).
							// Alpha is twice the projection scale.
							if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
								if(!isBirdsEye&&PRJ.ppr<0.01){
									objVisible[x]=false;
								}else if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
									hillFaceAlpha[hl][f]=PRJ.ppr*2.0;
									objDistance[x]=PRJ.distance;
									int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
									int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
									// The background sample point is clamped into the image. For
									// hills every visible face overwrites it, so the last face
									// processed wins.
									objBackCol[objHL[hl]]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
								}
							}
						}
					}
					
					//機体の爆発
					if(vtxPos[cars][1]>-1){
						int x=explStartIndex+cars;
						if(objVisible[x]=PRJ.displayPos(vtxPos[cars][0],vtxPos[cars][1],vtxPos[cars][2])){
							objDistance[x]=PRJ.distance;
							explX[cars]=PRJ.dcx+gcx;explY[cars]=PRJ.dcy+gcy;
							explSize[cars]=(int)(PRJ.ppr*100.0);
						}
					}else{
						objVisible[explStartIndex+cars]=false;
					}
					
					//craft
					craft.VtxPos();
					double[] craftFaceAlpha=new double[Craft.Fs];
					for(int f=0;f<Craft.Fs;f++){
						Face face=craft.faces[f];
						double[] d=face.getFaceCenter();
						int x=f;
						if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
							if(!isBirdsEye&&PRJ.ppr<0.01){
								objVisible[x]=false;
							}else{
								face.setFaceNormal();
								if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
									craftFaceAlpha[f]=PRJ.ppr*2.0;
									objDistance[x]=PRJ.distance;
									// 0 means not sampled yet this frame, so the first visible
									// face sets the object's background colour. A sampled value of
									// exactly 0 lets a later face resample.
									if(objBackCol[objCraft]==0){
										int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
										int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
										objBackCol[objCraft]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
									}
								}
							}
						}
					}
					
					//craft prop.
					double[] propAlpha=new double[craft.propFs];
					craft.propVtxPos();
					for(int f=0;f<craft.propFs;f++){
						Face face=craft.propFaces[f];
						int x=propStartIndex+f;
						// Propeller faces are placed and culled by the propeller centre, not their
						// own centres. Their alpha fades as speed rises and is capped at 0.4.
						if(objVisible[x]=PRJ.displayPos(craft.propCX,craft.propCY,craft.propCZ)){
							if(PRJ.ppr<0.01){
								objVisible[x]=false;
							}else{
								face.setFaceNormal();
								if(objVisible[x]=((craft.propCX-eyeX)*face.nx+(craft.propCY-eyeY)*face.ny+(craft.propCZ-eyeZ)*face.nz)<0.0){
									propAlpha[f]=PRJ.ppr*(100.0-craftVel)/100.0;
									propAlpha[f]=propAlpha[f]>0.4?0.4:propAlpha[f];
									objDistance[x]=PRJ.distance;
								}
							}
						}
					}
					
					//craft prop. proxy
					double[] propProxyAlpha=new double[craft.propProxyFs];
					// Above speed 10 the proxy faces are added at a fixed alpha of 0.1. Otherwise
					// they are forced hidden so stale flags are not drawn.
					if(craftVel>10.0){
						craft.propProxyVtxPos();
						for(int f=0;f<craft.propProxyFs;f++){
							Face face=craft.propProxyFaces[f];
							int x=propProxyStartIndex+f;
							if(objVisible[x]=PRJ.displayPos(craft.propCX,craft.propCY,craft.propCZ)){
								if(PRJ.ppr<0.01){
									objVisible[x]=false;
								}else{
									face.setFaceNormal();
									if(objVisible[x]=((craft.propCX-eyeX)*face.nx+(craft.propCY-eyeY)*face.ny+(craft.propCZ-eyeZ)*face.nz)<0.0){
										propProxyAlpha[f]=0.1;
										objDistance[x]=PRJ.distance;
									}
								}
							}
						}
					}else{
						for(int f=0;f<craft.propProxyFs;f++){
							objVisible[propProxyStartIndex+f]=false;
						}
					}
					
					//car
					double[][] carFaceAlpha=new double[cars][Car.Fs];
					boolean[] carDrawn=new boolean[cars];
					for(int cNo=0;cNo<cars;cNo++){
						int explNo=explStartIndex+cNo;
						// The assignments inside the condition are intended. The explosion is
						// visible only if moveCar returned y > -1 and the point projects.
						if((objVisible[explNo]=vtxPos[cNo][1]>-1)
								&&(objVisible[explNo]=PRJ.displayPos(vtxPos[cNo][0],vtxPos[cNo][1],vtxPos[cNo][2]))){
							objDistance[explNo]=PRJ.distance;
							explX[cNo]=PRJ.dcx+gcx;explY[cNo]=PRJ.dcy+gcy;
							explSize[cNo]=(int)(PRJ.ppr*100.0);
						}
						car[cNo].carVtxPos();
						for(int f=0;f<Car.Fs;f++){
							Face face=car[cNo].faces[f];
							double[] d=face.getFaceCenter();
							int x=carStartIndex+cNo*Car.Fs+f;
							if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
								if(!isBirdsEye&&PRJ.ppr<0.01){
									objVisible[x]=false;
								}else{
									carFaceAlpha[cNo][f]=PRJ.ppr*2.0;
									carDrawn[cNo]=true;
									face.setFaceNormal();
									if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
										//これらの面は最も近い頂点の距離で並べる
										if(f==5||f==6||(f>12&&f<16)||f==17||f==18||f==20){
											// The nearest vertex is taken by projecting each
											// vertex in turn.
											PRJ.displayPos(face.v[0].rx,face.v[0].ry,face.v[0].rz);
											int lowest=PRJ.distance;
											for(int p=1;p<face.vn;p++){
												PRJ.displayPos(face.v[p].rx,face.v[p].ry,face.v[p].rz);
												lowest=PRJ.distance<lowest?PRJ.distance:lowest;
											}
											objDistance[x]=lowest;
										}else{
											objDistance[x]=PRJ.distance;
										}
										if(objBackCol[objCar[cNo]]==0){
											int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
											int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
											objBackCol[objCar[cNo]]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
										}
									}
								}
							}
						}
					}
					
					//wheel
					double[][][] wheelFaceAlpha=new double[cars][4][Car.wheelFs];
					for(int cNo=0;cNo<cars;cNo++){
						for(int w=0;w<4;w++){
							car[cNo].wheelVtxPos(w);
							for(int cdf=0;cdf<Car.wheelFs;cdf++){
								Face face=car[cNo].wheelFaces[w][cdf];
								double[] d=face.getFaceCenter();
								int x=wheelStartIndex+(cNo*4+w)*Car.wheelFs+cdf;
								if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
									if(!isBirdsEye&&PRJ.ppr<0.01){
										objVisible[x]=false;
									}else{
										face.setFaceNormal();
										if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
											wheelFaceAlpha[cNo][w][cdf]=PRJ.ppr*2.0;
											objDistance[x]=PRJ.distance;
										}
									}
								}
							}
						}
					}
					
					//rock
					double[][] rockFaceAlpha=new double[rocks][];
					boolean[] rockDrawn=new boolean[rocks];
					for(int r=0;r<rocks;r++){
						rockFaceAlpha[r]=new double[rock[r].Fs];
						for(int f=0;f<rock[r].Fs;f++){
							Face face=rock[r].faces[f];
							double[] d=rock[r].faceCenter[f];
							int x=rockStartIndex[r]+f;
							if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
								if(!isBirdsEye&&PRJ.ppr<0.01){
									objVisible[x]=false;
								}else{
									rockDrawn[r]=true;
									if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
										rockFaceAlpha[r][f]=PRJ.ppr*2.0;
										objDistance[x]=PRJ.distance;
										if(objBackCol[objRock[r]]==0){
											int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
											int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
											objBackCol[objRock[r]]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
										}
									}
								}
							}
						}
					}
					
					//bldg
					double[][] bldgFaceAlpha=new double[bldgs][];
					boolean[] bldgDrawn=new boolean[bldgs];
					for(int b=0;b<bldgs;b++){
						bldgFaceAlpha[b]=new double[bldg[b].Fs];
						for(int f=0;f<bldg[b].Fs;f++){
							Face face=bldg[b].faces[f];
							double[] d=bldg[b].faceCenter[f];
							int x=bldgStartIndex[b]+f;
							if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
								if(!isBirdsEye&&PRJ.ppr<0.01){
									objVisible[x]=false;
								}else{
									bldgDrawn[b]=true;
									if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
										bldgFaceAlpha[b][f]=PRJ.ppr*2.0;
										objDistance[x]=PRJ.distance;
										if(objBackCol[objBldg[b]]==0){
											int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
											int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
											objBackCol[objBldg[b]]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
										}
									}
								}
							}
						}
					}
					
					//ship
					double[] shipFaceAlpha=new double[AirShip.Fs];
					boolean shipDrawn=false;
					if(isDispShip){
						for(int f=0;f<AirShip.Fs;f++){
							Face face=ship.faces[f];
							double[] d=face.getFaceCenter();
							int x=shipStartIndex+f;
							if(objVisible[x]=PRJ.displayPos(d[0],d[1],d[2])){
								if(!isBirdsEye&&PRJ.ppr<0.01){
									objVisible[x]=false;
								}else{
									shipDrawn=true;
									face.setFaceNormal();
									if(objVisible[x]=((d[0]-eyeX)*face.nx+(d[1]-eyeY)*face.ny+(d[2]-eyeZ)*face.nz)<0.0){
										shipFaceAlpha[f]=PRJ.ppr*2.0;
										objDistance[x]=PRJ.distance;
										if(objBackCol[objShip]==0){
											int bx=PRJ.dcx+gcx<0?0:PRJ.dcx+gcx;
											int by=PRJ.dcy+gcy<0?0:PRJ.dcy+gcy;
											objBackCol[objShip]=orgnCol[bimgW*(by<bimgH?by:bimgH-1)+(bx<bimgW?bx:bimgW-1)];
										}
									}
								}
							}
						}
					}else{
						for(int f=0;f<AirShip.Fs;f++){
							objVisible[shipStartIndex+f]=false;
						}
					}

					//cloud & darkcloud
					double[][] cloudAlpha=new double[clouds][];
					for(int cl=0;cl<clouds;cl++){
						cloudAlpha[cl]=new double[cloudElems[cl]];
						for(int e=0;e<cloudElems[cl];e++){
							int x=cloudStartIndex[cl]+e;
							if(objVisible[x]=PRJ.displayPos(cloudX[cl][e],cloudY[cl][e],cloudZ[cl][e])){
								// Cloud elements are kept only if their screen radius exceeds 1
								// pixel and their centre is on screen. Alpha never drops below
								// 0.1.
								if((cloudSR[cl][e]=(int)(cloudR[cl][e]*PRJ.ppr))>1){
									cloudSX[cl][e]=PRJ.dcx+gcx;cloudSY[cl][e]=PRJ.dcy+gcy;
									if(polyScrn.contains(cloudSX[cl][e],cloudSY[cl][e])){
										cloudAlpha[cl][e]=PRJ.ppr>0.1?PRJ.ppr:0.1;
										objDistance[x]=PRJ.distance;
									}else{
										objVisible[x]=false;
									}
								}else{
									objVisible[x]=false;
								}
							}
						}
					}
					
					//地面への影
					isPaintedOnGrnd=new boolean[bimgW*bimgH];
					// Ground shadows go in before any object is sorted and painted.
					// isPaintedOnGrnd is reset every frame just above.
					if(!isEyeUnderGrnd){
						for(int cNo=0;cNo<cars;cNo++){
							if(carDrawn[cNo]){
								paintFace_s(car[cNo].faces,Car.Fs);
								for(int w=0;w<4;w++){
									paintFace_s(car[cNo].wheelFaces[w],Car.wheelFs);
								}
							}
						}
						for(int b=0;b<bldgs;b++){
							if(bldgDrawn[b]){
								paintFace_s(polyBldgShadow[b],bldgShadows[b]);
							}
						}
						for(int r=0;r<rocks;r++){
							if(rockDrawn[r]){
								paintFace_s(polyRockShadow[r],rockShadows[r]);
							}
						}
						if(isDispShip&&shipDrawn){
							paintFace_s(ship.faces,AirShip.Fs);
						}
						paintFace_s(craft.faces,Craft.Fs);
					}
					
					//奥から順に描画
					for(int k=0;k<objs;k++)oDepth[k]=new ObjDepth(objDisp[k],objDistance[k],objVisible[k]);
					// Faces, clouds, smoke, explosions and dust all share one index space and are
					// sorted together by distance. This lets translucent parts of different
					// objects interleave correctly.
					Arrays.sort(oDepth,new ObjDepthComparator());
					
					isPaintedOnObj=new boolean[bimgW*bimgH];
					for(int k=0;k<objs;k++){
						// Drawing stops at the first sorted entry whose distance is 0, and every
						// entry after it is skipped. objDistance is not cleared between frames, so
						// the visible flag below is what filters out stale entries.
						if(oDepth[k].distance==0.0)break;
						if(!oDepth[k].visible)continue;
						int x=oDepth[k].objNo;
						// Decodes a global index by comparing it with the start indices in
						// ascending order. The order is craft faces, propeller, propeller proxy,
						// car faces (62 per car), wheels (4×14 per car), smoke, explosions
						// (cars+1, craft last), dust (one per car), hills, rocks, buildings, ship
						// (188) and clouds. This chain only works while setStartIndex lays the
						// ranges out in that same order.
						if(x<propStartIndex){
							if(!isInnerEye)paintFace(craft.faces[x],craft.col[x],objBackCol[objCraft],craftFaceAlpha[x],120);
						}else if(x<propProxyStartIndex){
							int f=x-propStartIndex;
							paintPropFace(craft.propFaces[f],0xddddff,propAlpha[f]);
						}else if(x<carStartIndex){
							int f=x-propProxyStartIndex;
							paintPropFace(craft.propProxyFaces[f],0xddddff,propProxyAlpha[f]);
						}else if(x<wheelStartIndex){
							// Example: an offset of 130 into the car range is car 2 (130/62) and
							// face 6 (130%62).
							int cdf=(x-carStartIndex)%Car.Fs;
							int cNo=(x-carStartIndex)/Car.Fs;
							paintFace(car[cNo].faces[cdf],carCol[cNo][cdf],objBackCol[objCar[cNo]],carFaceAlpha[cNo][cdf],120);
						}else if(x<smokeStartIndex){
							// Example: an offset of 130 into the wheel range is car 2 (130/56),
							// remainder 18, which is wheel 1 (18/14) and face 4 (18%14).
							int cNo=(x-wheelStartIndex)/(4*Car.wheelFs);
							int w=(x-wheelStartIndex-cNo*4*Car.wheelFs)/Car.wheelFs;
							int cdf=(x-wheelStartIndex-cNo*4*Car.wheelFs)%Car.wheelFs;
							paintFace(car[cNo].wheelFaces[w][cdf],wheelCol[cdf],objBackCol[objCar[cNo]],wheelFaceAlpha[cNo][w][cdf],120);
						}else if(x<explStartIndex){
							paintSmoke(smokeBlur,smokePPR,smokes);
						}else if(x<axStartIndex){
							int n=x-explStartIndex;
							drawExpl(explX[n],explY[n],explSize[n]);
						}else if(x<hillStartIndex[0]){
							paintAx(x-axStartIndex);
						}else if(x<rockStartIndex[0]){
							int m=hillFaceBelongTo[x-hillStartIndex[0]];
							int cdf=x-hillStartIndex[m];
							Face face=hill[m].faces[cdf];
							// Shadows of buildings, craft, ship and cars are added only when the
							// face was actually painted and faces the light.
							if(paintFace(face,hill[m].col[cdf],objBackCol[objHL[m]],hillFaceAlpha[m][cdf],120)
									&&rayL*face.nx+rayM*face.ny+rayN*face.nz<0.0){
								if(isExistBldgShadowOnHl[m][cdf])paintBldgFace_s(hill[m].faces[cdf],bldgShadowOnHlBldgNo[m][cdf],bldgShadowOnHlFaceNo[m][cdf],bldgShadowOnHlFs[m][cdf]);
								
								//機体の影
								double shadowX=-rayL*craft.CY/rayM+craft.CX;
								double shadowZ=-rayN*craft.CY/rayM+craft.CZ;
								// Cheap rejection first: the craft's shadow point must fall inside
								// the hill's craft region and near this face's shadow centre
								// before any per-face work.
								if(polyHlCraft[m].contains(shadowX,shadowZ)){
									if(distancePP(hillShadowCenterX[m][hillFaceShadowNo[m][cdf]]-shadowX,0.0,hillShadowCenterZ[m][hillFaceShadowNo[m][cdf]]-shadowZ)<2*160){
										int[] a=new int[Craft.Fs];
										int ss=0;
										Face[] faces=craft.faces;
										for(int f=0;f<Craft.Fs;f++){
											// Faces whose normal does not face the light (dot
											// product ≥ 0) cast no shadow here.
											if((rayL*faces[f].nx+rayM*faces[f].ny+rayN*faces[f].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[f].vn],zVtx=new int[faces[f].vn];
											for(int p=0;p<faces[f].vn;p++){
												// Projects each vertex along the light ray onto the
												// plane y=0. Since -rayL/rayM=1 and -rayN/rayM=-1, a
												// point at height 100 casts its shadow at x+100,
												// z-100.
												xVtx[p]=(int)(-rayL*faces[f].v[p].ry/rayM+faces[f].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[f].v[p].ry/rayM+faces[f].v[p].rz);
											}
											
											// Only faces whose projected bounding box touches this
											// face's shadow polygon are passed on. The count ss
											// stays within the 85 slots of a.
											if(polyHlShadow[m][hillFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[f].vn).getBounds()))){
												a[ss]=f;
												ss++;
											}
										}
										if(ss>0)paintCraftFace_s(face,ss,a);
									}
								}
								
								//船の影
								double shipShadowX=-rayL*ship.CY/rayM+ship.CX;
								double shipShadowZ=-rayN*ship.CY/rayM+ship.CZ;
								if(polyHlShip[m].contains(shipShadowX,shipShadowZ)){
									if(distancePP(hillShadowCenterX[m][hillFaceShadowNo[m][cdf]]-shipShadowX,0.0,hillShadowCenterZ[m][hillFaceShadowNo[m][cdf]]-shipShadowZ)<520.0){
										int[] a=new int[AirShip.Fs];
										int ss=0;
										Face[] faces=ship.faces;
										for(int f=0;f<AirShip.Fs;f++){
											if((rayL*faces[f].nx+rayM*faces[f].ny+rayN*faces[f].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[f].vn],zVtx=new int[faces[f].vn];
											for(int p=0;p<faces[f].vn;p++){
												xVtx[p]=(int)(-rayL*faces[f].v[p].ry/rayM+faces[f].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[f].v[p].ry/rayM+faces[f].v[p].rz);
											}
											
											if(polyHlShadow[m][hillFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[f].vn).getBounds()))){
												a[ss]=f;
												ss++;
											}
										}
										if(ss>0)paintShipFace_s(face,ss,a);
									}
								}
								
								//車の影
								int[] a=new int[Car.Fs*cars];
								int[] a2=new int[Car.Fs*cars];
								int[] a3=new int[cars];
								int carsFound=0;
								int facesFound=0;
								
								// a and a2 record the car and face of each hit, and a3 lists each
								// car that has at least one hit.
								for(int c=0;c<cars;c++){
									Face[] faces=car[c].faces;
									double carShadowX=-rayL*car[c].CY/rayM+car[c].CX;
									double carShadowZ=-rayN*car[c].CY/rayM+car[c].CZ;
									if(polyHlCar[m].contains(carShadowX,carShadowZ)
											&&distancePP(hillShadowCenterX[m][hillFaceShadowNo[m][cdf]]-carShadowX,0.0,hillShadowCenterZ[m][hillFaceShadowNo[m][cdf]]-carShadowZ)<Car.maxR){
										for(int cf=0;cf<Car.Fs;cf++){
											if((rayL*faces[cf].nx+rayM*faces[cf].ny+rayN*faces[cf].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[cf].vn],zVtx=new int[faces[cf].vn];
											for(int p=0;p<faces[cf].vn;p++){
												xVtx[p]=(int)(-rayL*faces[cf].v[p].ry/rayM+faces[cf].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[cf].v[p].ry/rayM+faces[cf].v[p].rz);
											}
											
											if(polyHlShadow[m][hillFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[cf].vn).getBounds()))){
												a[facesFound]=c;
												a2[facesFound]=cf;
												facesFound++;
											}
										}
									}
									if(facesFound>0){
										a3[carsFound]=c;
										carsFound++;
									}
								}
								
								if(facesFound>0){
									paintCarFace_s(face,a,a2,facesFound,a3,carsFound);
								}
							}
						}else if(x<bldgStartIndex[0]){
							int m=rockFaceBelongTo[x-rockStartIndex[0]];
							int cdf=x-rockStartIndex[m];
							paintFace(rock[m].faces[cdf],rock[m].col,objBackCol[objRock[m]],rockFaceAlpha[m][cdf],120);
						}else if(x<shipStartIndex){
							int m=bldgFaceBelongTo[x-bldgStartIndex[0]];
							int cdf=x-bldgStartIndex[m];
							Face face=bldg[m].faces[cdf];
							if(paintFace(face,bldg[m].col[cdf],objBackCol[objBldg[m]],bldgFaceAlpha[m][cdf],120)
									&&rayL*face.nx+rayM*face.ny+rayN*face.nz<0.0){
								if(isExistBldgShadowOnBldg[m][cdf])paintBldgFace_s(bldg[m].faces[cdf],bldgShadowOnBldgBldgNo[m][cdf],bldgShadowOnBldgFaceNo[m][cdf],bldgShadowOnBldgFs[m][cdf]);
								
								//機体の影
								double shadowX=-rayL*craft.CY/rayM+craft.CX;
								double shadowZ=-rayN*craft.CY/rayM+craft.CZ;
								if(areaBldgCraftShadow[m].contains(shadowX,shadowZ)){
									if(distancePP(bldgShadowCenterX[m][bldgFaceShadowNo[m][cdf]]-shadowX,0.0,bldgShadowCenterZ[m][bldgFaceShadowNo[m][cdf]]-shadowZ)<2*160){
										int[] a=new int[Craft.Fs];
										int ss=0;
										Face[] faces=craft.faces;
										for(int f=0;f<Craft.Fs;f++){
											// For buildings, only craft faces whose first vertex
											// lies in front of the building face's plane may shade
											// it.
											if(((faces[f].v[0].rx-bldg[m].faceCenter[cdf][0])*face.nx+
												(faces[f].v[0].ry-bldg[m].faceCenter[cdf][1])*face.ny+
												(faces[f].v[0].rz-bldg[m].faceCenter[cdf][2])*face.nz)<=0.0)continue;
											
											if((rayL*faces[f].nx+rayM*faces[f].ny+rayN*faces[f].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[f].vn],zVtx=new int[faces[f].vn];
											for(int p=0;p<faces[f].vn;p++){
												xVtx[p]=(int)(-rayL*faces[f].v[p].ry/rayM+faces[f].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[f].v[p].ry/rayM+faces[f].v[p].rz);
											}
											
											if(polyBldgShadow[m][bldgFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[f].vn).getBounds()))){
												a[ss]=f;
												ss++;
											}
										}
										if(ss>0)paintCraftFace_s(face,ss,a);
									}
								}
								
								//船の影
								double shipShadowX=-rayL*ship.CY/rayM+ship.CX;
								double shipShadowZ=-rayN*ship.CY/rayM+ship.CZ;
								if(areaBldgShipShadow[m].contains(shipShadowX,shipShadowZ)){
									if(distancePP(bldgShadowCenterX[m][bldgFaceShadowNo[m][cdf]]-shipShadowX,0.0,bldgShadowCenterZ[m][bldgFaceShadowNo[m][cdf]]-shipShadowZ)<520.0){
										int[] a=new int[AirShip.Fs];
										int ss=0;
										Face[] faces=ship.faces;
										for(int f=0;f<AirShip.Fs;f++){
											if(((faces[f].v[0].rx-bldg[m].faceCenter[cdf][0])*face.nx+
												(faces[f].v[0].ry-bldg[m].faceCenter[cdf][1])*face.ny+
												(faces[f].v[0].rz-bldg[m].faceCenter[cdf][2])*face.nz)<=0.0)continue;
											
											if((rayL*faces[f].nx+rayM*faces[f].ny+rayN*faces[f].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[f].vn],zVtx=new int[faces[f].vn];
											for(int p=0;p<faces[f].vn;p++){
												xVtx[p]=(int)(-rayL*faces[f].v[p].ry/rayM+faces[f].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[f].v[p].ry/rayM+faces[f].v[p].rz);
											}
											
											if(polyBldgShadow[m][bldgFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[f].vn).getBounds()))){
												a[ss]=f;
												ss++;
											}
										}
										if(ss>0)paintShipFace_s(face,ss,a);
									}
								}
								
								//車の影
								int[] a=new int[Car.Fs*cars],a2=new int[Car.Fs*cars],a3=new int[cars];
								int facesFound=0;
								int carsFound=0;
								
								for(int c=0;c<cars;c++){
									Face[] faces=car[c].faces;
									double carShadowX=-rayL*car[c].CY/rayM+car[c].CX;
									double carShadowZ=-rayN*car[c].CY/rayM+car[c].CZ;
									if(areaBldgCarShadow[m].contains(carShadowX,carShadowZ)){
										for(int cf=0;cf<Car.Fs;cf++){
											if(((faces[cf].v[0].rx-bldg[m].faceCenter[cdf][0])*face.nx+
												(faces[cf].v[0].ry-bldg[m].faceCenter[cdf][1])*face.ny+
												(faces[cf].v[0].rz-bldg[m].faceCenter[cdf][2])*face.nz)<=0.0)continue;
											
											if((rayL*faces[cf].nx+rayM*faces[cf].ny+rayN*faces[cf].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[cf].vn],zVtx=new int[faces[cf].vn];
											for(int p=0;p<faces[cf].vn;p++){
												xVtx[p]=(int)(-rayL*faces[cf].v[p].ry/rayM+faces[cf].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[cf].v[p].ry/rayM+faces[cf].v[p].rz);
											}
											
											if(polyBldgShadow[m][bldgFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[cf].vn).getBounds()))){
												a[facesFound]=c;
												a2[facesFound]=cf;
												facesFound++;
											}
										}
										if(facesFound>0){
											a3[carsFound]=c;
											carsFound++;
										}
									}
								}
								
								if(facesFound>0){
									paintCarFace_s(face,a,a2,facesFound,a3,carsFound);
								}
							}
						}else if(x<cloudStartIndex[0]){
							int cdf=x-shipStartIndex;
							Face face=ship.faces[cdf];
							// Ship faces 186 and 187 are painted opaque with the last argument 0.
							// The rest follow the usual alpha.
							if(cdf<186){
								paintFace(face,ship.col[cdf],objBackCol[objShip],shipFaceAlpha[cdf],120);
							}else{
								paintFace(face,ship.col[cdf],objBackCol[objShip],1.0,0);
							}
							
							// Faces 76 and 85 each carry an extra 8-face part drawn right after
							// them with the same alpha. The continue after face 76 skips the check
							// for 85.
							if(cdf==76){
								ship.sbrVtxPos();
								for(int c=0;c<8;c++){
									ship.sbrFaces[c].setFaceNormal();
									paintFace(ship.sbrFaces[c],ship.sbCol[c],objBackCol[objShip],shipFaceAlpha[cdf],120);
								}
								continue;
							}
							if(cdf==85){
								ship.sblVtxPos();
								for(int c=0;c<8;c++){
									ship.sblFaces[c].setFaceNormal();
									paintFace(ship.sblFaces[c],ship.sbCol[c],objBackCol[objShip],shipFaceAlpha[cdf],120);
								}
							}
							
						}else{
							int cl=cloudElemBelongTo[x-cloudStartIndex[0]];
							int e=x-cloudStartIndex[cl];
							paintCloud(cl,e,cloudAlpha[cl][e]);
						}
					}
					
					//計器盤
					if(isInnerEye){
						craft.pnlVtxPos();
						PRJ.displayPos(craft.pnlFaces[5].v[0].rx,craft.pnlFaces[5].v[0].ry,craft.pnlFaces[5].v[0].rz);
						int pnlLeftX=PRJ.dcx;
						PRJ.displayPos(craft.pnlFaces[5].v[1].rx,craft.pnlFaces[5].v[1].ry,craft.pnlFaces[5].v[1].rz);
						// Panel faces are drawn only when face 5's first vertex projects left of
						// its second.
						if(pnlLeftX<PRJ.dcx){
							for(int f=0;f<50;f++){
								if(isPnlDraw[f]){
									craft.pnlFaces[f].setFaceNormal();
									paintFace(craft.pnlFaces[f],craft.pnlCol[f],craft.pnlRay[f]);
								}
							}
							// Gauge needle length grows from 17 to 20 over speed 0–100. It turns
							// red when speed is negative.
							craft.mdlGGY[4]=craft.mdlGGY[5]=17.0+3.0*craftVel/100.0;
							craft.ggVtxPos();
							
							paintFace(craft.ggFaces[0],craft.ggCol[0],0);
							if(craftVel<0.0){
								paintFace(craft.ggFaces[1],0xff0000,0);
							}else{
								paintFace(craft.ggFaces[1],craft.ggCol[1],0);
							}
							paintFace(craft.ggFaces[2],0xff0000,0);
						}
					}
					
					// In status 0 (once the prologue passes level 1) and gameIdle, the logo slides
					// down 8 per frame to rest 37 above the bottom.
					switch(gameStatus){
						case 0:
							if(prologueLevel>1){
								if(logoY<bimgH-imgGBH){
									logoY+=8;
								}else if(logoY>bimgH-imgGBH){
									logoY=bimgH-imgGBH;
								}
								drawObj(pixGameBoroX[36],pixGameBoroY[36],pixGameBoroCol[36],bimgW/2,logoY,1.0);
							}
							break;
						case gameIdle:
							if(logoY<bimgH-imgGBH){
								logoY+=8;
							}else if(logoY>bimgH-imgGBH){
								logoY=bimgH-imgGBH;
							}
							drawObj(pixGameBoroX[36],pixGameBoroY[36],pixGameBoroCol[36],bimgW/2,logoY,1.0);
							break;
						default:
							break;
					}
					
					//高度計
					int centerX=bimgW/2;
					// Altimeter: height 0 is the image bottom and the ceiling maxCraftY is the top.
					// Example: bimgH 400 and CY 1400 give altY 200.
					int altY=bimgH-(int)(craft.CY*bimgH/maxCraftY);
					paintCircle(12,altY,12,0xffffff,0.2);
					drawLine(12,0,12,bimgH-1,0,0.2);
					drawLine(0,altY,24,altY,0,0.2);
					if(craft.isGanmaReverse){
						drawLine(12,altY,12+(int)(12.0*Math.cos(craft.ganmaSum)),altY-(int)(12.0*Math.sin(craft.ganmaSum)),0xff0000,1.0);
					}else{
						drawLine(12,altY,12+(int)(12.0*Math.cos(craft.ganmaSum)),altY-(int)(12.0*Math.sin(craft.ganmaSum)),0x0000ff,1.0);
					}
					
					//水平
					paintCircle(centerX,16,16,0xffffff,0.2);
					int hx=(int)(16.0*Math.sin(Projector.alpha+Math.PI/2));
					int hz=(int)(16.0*Math.cos(Projector.alpha+Math.PI/2));
					drawLine(centerX-hx,16-hz,centerX+hx,16+hz,0,0.2);
					
					// The roll indicator's up stroke is mirrored when the projector is upside
					// down.
					int upX=Projector.ganmaReverse?-(int)(16.0*Math.sin(Projector.alpha)):(int)(16.0*Math.sin(Projector.alpha));
					int upZ=Projector.ganmaReverse?-(int)(16.0*Math.cos(Projector.alpha)):(int)(16.0*Math.cos(Projector.alpha));
					
					//方位
					double north=corrAngle180(Math.PI/2-Projector.beta+Projector.alpha);
					// needle and tail form the compass, pointing at north relative to camera yaw
					// and roll.
					int nx=(int)(16.0*Math.sin(north));
					int nz=(int)(16.0*Math.cos(north));
					int wx=(int)(4.0*Math.sin(north+Math.PI/2));
					int wz=(int)(4.0*Math.cos(north+Math.PI/2));
					int[] needleX={centerX-wx,centerX+wx,centerX+nx};
					int[] needleZ={16-wz,16+wz,16+nz};
					paintPolygon(new Polygon(needleX,needleZ,3),0xffffff,0.5);
					int[] tailX={centerX-wx,centerX+wx,centerX-nx};
					int[] tailZ={16-wz,16+wz,16-nz};
					paintPolygon(new Polygon(tailX,tailZ,3),0,0.5);
					drawLine(centerX,16,centerX-upX,16-upZ,0,1.0);
					
					//目標
					double aimX=0.0,aimZ=0.0;
					// Target list order: 0 is the origin, 1 is (0, 20000), 2 is the ship, then
					// buildings, hills and cars in that order. The lists built in run() must
					// keep this order.
					if(targetObj<3){
						switch(targetObj){
							case 0:
								aimX=0.0;aimZ=0.0;
								break;
							case 1:
								aimX=craftStartX;aimZ=craftStartZ;
								break;
							case 2:
								aimX=ship.CX;aimZ=ship.CZ;
								break;
							default:
								break;
						}
					}else if(targetObj<(3+bldgs)){
						aimX=bldg[targetObj-3].CX;
						aimZ=bldg[targetObj-3].CZ;
					}else if(targetObj<(3+bldgs+hls)){
						aimX=hill[targetObj-3-bldgs].CX;
						aimZ=hill[targetObj-3-bldgs].CZ;
					}else{
						aimX=car[targetObj-3-bldgs-hls].CX;
						aimZ=car[targetObj-3-bldgs-hls].CZ;
					}
					
					// Bearing to the target on the ground plane, relative to the craft heading and
					// corrected for camera roll.
					double aimDir=corrAngle180(aCos(aimX-craft.CX,distancePP(aimX-craft.CX,0.0,aimZ-craft.CZ),aimZ-craft.CZ)-craft.beta+Projector.alpha);
					drawLine(centerX,16,centerX-(int)(16.0*Math.sin(aimDir)),16-(int)(16.0*Math.cos(aimDir)),0xff0000,1.0);
					
				}else{
					//タイトルロゴ
					if(isLogoRolling){
						// Title: alpha rises by 2 per frame to 256 over 128 frames. The rotation
						// step falls from 8 to 1 index per frame, so at full alpha every index is
						// passed and the roll stops at 36.
						logoAlpha+=2;
						if(logoAlpha>256)logoAlpha=256;
						boroNo+=(int)(8.0-7*logoAlpha/256.0);
						if(boroNo>71){
							boroNo=0;
						}
						if(logoAlpha==256&&boroNo==36)isLogoRolling=false;
					}else{
						// The logo then slides up 8 per frame until fully off screen at -37, which
						// starts the prologue with the eye at height 1000.
						logoY-=8;
						if(logoY<-imgGBH){
							logoY=-imgGBH;
						}
						
						if(logoY==-imgGBH){
							isPrologue=true;
							prologueLevel=0;
							Projector.eyeY=1000.0;
							Projector.ganma=0.4;
							prologueGanma=-Math.atan(Projector.eyeY/Projector.eyeZ);
							isCarsActive=false;
							isAppRunning=true;
							m_wait=60;
						}
					}
					
					drawObj(pixGameBoroX[boroNo],pixGameBoroY[boroNo],pixGameBoroCol[boroNo],bimgW/2,logoY,logoAlpha/256.0);
				}
				
				// Publishes pixAll through the animated source.
				source.newPixels();
				Date date=new Date();
				// Clears inside the 1-pixel border drawn at setup.
				gDate.clearRect(1,1,dateW-2,dateH-2);
				gDate.drawString(dateFormat.format(date),0,12);
				gDate.drawString(timeFormat.format(date),10,22);
				preMSec=nowMSec;
				nowMSec=System.currentTimeMillis();
				long elapsedSec;
				if(isMeasureTime){
					elapsedSec=(nowMSec-begunTime)/1000L;
				}else{
					elapsedSec=0L;
				}
				// Display speed from units per frame and real frame time. Example: craftVel 100
				// over a 50 ms frame gives 100·0.04/50·3600 = 288.
				int kmh=(int)(craftVel*0.04/(nowMSec-preMSec)*3600.0);
				lblTValue.setText(Long.toString(elapsedSec));
				// The cast applies to CY before the integer division. Example: CY 2800 shows 111.
				lblAltitudeValue.setText(Integer.toString((int)craft.CY/25-1));
				lblVelocityValue.setText(Integer.toString(kmh));
				if(craftVel>=craftMaxVel){
					lblVMax.setVisible(true);
				}else{
					lblVMax.setVisible(false);
				}
				// Exact comparison: the label shows only while ganmaSum is exactly 0 or π.
				if(craft.ganmaSum==0.0||craft.ganmaSum==Math.PI){
					lblEven.setVisible(true);
				}else{
					lblEven.setVisible(false);
				}
			}
			
			sleepThread();
			repaint();
		}
	}

	
	/**
	 * Sorts larger distance first, so the farthest object comes first.
	 */
	class ObjDepthComparator implements Comparator {
		public int compare(Object a,Object b) {
			return( (((ObjDepth)a).distance < ((ObjDepth)b).distance) ? 1 : (((ObjDepth)a).distance > ((ObjDepth)b).distance ? -1 : 0) );
		}
	}
	
	/**
	 * Rotates alpha up past lowerLimit at transVel, then damps; past upperLimit it snaps to
	 * idealAlpha and ends the spin. craftTransRoll 0 marks a roll not yet started.
	 */
	private void restoreCraftAlphaInc(double idealAlpha,double lowerLimit,double upperLimit,double transVel,double damp) {
		if(craft.alpha-idealAlpha<lowerLimit) {
			craftAlphaV=transVel;
			craftTransRoll=2;
		} else {
			if(craftTransRoll==0) {
				craftAlphaV=transVel;
				craftTransRoll=2;
			} else {
				craftAlphaV=damp*abs(craftAlphaV);
				if(craft.alpha-idealAlpha>upperLimit) {
					craft.alpha=idealAlpha; craftAlphaV=0; craftTransRoll=0;
					craft.Posture();
					isCraftSpinAlpha=false;
				}
			}
		}
	}
	
	/**
	 * Mirror of restoreCraftAlphaInc for decreasing alpha; the limit tests are reversed.
	 */
	private void restoreCraftAlphaDec(double idealAlpha,double lowerLimit,double upperLimit,double transVel,double damp) {
		if(craft.alpha-idealAlpha>lowerLimit) {
			craftAlphaV=transVel;
			craftTransRoll=2;
		} else {
			if(craftTransRoll==0) {
				craftAlphaV=transVel;
				craftTransRoll=2;
			} else {
				craftAlphaV=-damp*abs(craftAlphaV);
				if(craft.alpha-idealAlpha<upperLimit) {
					craft.alpha=idealAlpha; craftAlphaV=0; craftTransRoll=0;
					craft.Posture();
					isCraftSpinAlpha=false;
				}
			}
		}
	}
	
	private void moveShip() {
		// Speed moves one unit per call, so dropping from 100 to 24 takes 76 calls.
		if(shipVel>properShipVel) shipVel-=1; else if(shipVel<properShipVel) shipVel+=1;
		ship.beta=corrAngle360(ship.beta+shipBetaV);
		ship.CX+=shipVel*Math.cos(ship.beta);
		ship.CZ-=shipVel*Math.sin(ship.beta);
		ship.vtxPos();
		// While any building is within 520 plus its radius, the route states below are skipped.
		if(!isShipNearBldg) {
			shipNearBldg=-1;
			double dist=0;
			for(int i=0;i<bldgs;i++) {
				dist=distancePP(bldg[i].CX-ship.CX,0,bldg[i].CZ-ship.CZ);
				if(dist<520+bldg[i].radius) {
					shipNearBldg=i; break; 
				}
			}
			if(shipNearBldg>-1) {
				double bldgAngle=corrAngle360(aCos(bldg[shipNearBldg].CX-ship.CX,dist,bldg[shipNearBldg].CZ-ship.CZ));
				double relAngle=corrAngle180(ship.beta-bldgAngle);
				// Only a ship heading toward the building, within 90 degrees, turns away, at PI/60
				// per call and speed 10.
				if(abs(relAngle)<Math.PI/2) {
					shipBetaV=(relAngle>0? Math.PI/60 : -Math.PI/60);
					isShipNearBldg=true;
					properShipVel=10;
				}
				return;
			} else {
				switch(shipStatus) {
				case 0:
					double distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					if(distS<520) {
						shipStatus=1;
						properShipVel=24;
						shipBetaV=0;
						return;
					} else {
						double relAnglS=corrAngle180(corrAngle360(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ))-ship.beta);
						// Between 1 and 10 degrees off, the previous turn rate is kept.
						if(abs(relAnglS)>Math.PI/18) shipBetaV=relAnglS/10; else if(abs(relAnglS)<Math.PI/180) shipBetaV=0;
					}
					if(ship.CY<2000) ship.CY+=4;
					return;
				case 1:
					if(ship.CY>400) ship.CY-=4;
					distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					if(distS>2000) {
						shipStatus=2;
						properShipVel=40;
						shipTurnedAngle=0;
						// Circles on the side where the target lies.
						shipTurnDir=(corrAngle180(corrAngle360(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ))-ship.beta)>0)?1:-1;
					}
					return;
				case 2:
					if(ship.CY>400) ship.CY-=4;
					shipTurnedAngle+=abs(shipBetaV);
					if(shipTurnedAngle>Math.PI*2) {
						shipStatus=3;
						properShipVel=24;
						shipBetaV=0;
						if(isShipGo) {
							// Each completed circle switches the target between z=24000 and
							// z=-24000.
							shipTX=0; shipTZ=roadStartZ; isShipGo=false;
						} else {
							shipTX=0; shipTZ=roadEndZ; isShipGo=true;
						}
					}
					// Turn rate is shipVel/shipCircleR; at speed 40 that is 0.02 rad per call,
					// about 314 calls per full circle.
					shipBetaV=shipTurnDir*shipVel/shipCircleR;
					return;
				case 3:
					if(ship.CY<2000) ship.CY+=4;
					distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					double relAnglS=corrAngle180(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ)-ship.beta);
					if(relAnglS>Math.PI/18) {
						shipBetaV=shipVel/shipCircleR;
					} else if(relAnglS<-Math.PI/18) {
						shipBetaV=-shipVel/shipCircleR;
					} else {
						shipStatus=0;
						properShipVel=100;
					}
					return;
				}
			}
		} else {
			int index=shipNearBldg;
			double distB=distancePP(bldg[index].CX-ship.CX,0,bldg[index].CZ-ship.CZ);
			double bldgBang=aCos(bldg[index].CX-ship.CX,distB,bldg[index].CZ-ship.CZ);
			// The avoidance ends only once the ship faces away and is back outside the range;
			// until then the turn rate halves each call.
			if(abs(corrAngle180(ship.beta-bldgBang))>Math.PI/2) {
				if(distancePP(bldg[index].CX-ship.CX,0,bldg[index].CZ-ship.CZ)>520+bldg[index].radius) {
					isShipNearBldg=false;
					switch(shipStatus) {
					case 0: properShipVel=100;
							break;
					case 1: properShipVel=24;
							break;
					case 2: properShipVel=40;
							break;
					case 3: properShipVel=24;
							break;
					}
					return;
				} else {
					shipBetaV*=0.5;
				}
			}
		}
	}


	/**
	 * Advances the craft by dt unit steps, applying dp as translation and da as roll, turn and
	 * swing per step, and resolves hill, rock, building and airship contact after each step.
	 * Returns the integer contact point, or {-1, -1, -1} when no contact point was recorded; dt of
	 * zero or less returns that without moving the craft.
	 */
	int[] moveCraft(int dt, double[] dp, double[] da) {
		int n, rockNo, elemNo, bldgNo, faceNo, lineNo, vi;
		double[] vec = { 0.0, 0.0, 0.0 };
		double x1, y1, z1, x2, y2, z2, x3, y3, z3, p, nx, ny, nz, l, v, ux, uy, uz, a, b, lx, lz;
		Line craftLine;

		int[] pos = { -1, -1, -1 };
		unitStep: for (n = 0; n < dt; n++) {

			// Translation
			craft.CX += dp[0];
			craft.CY += dp[1];
			craft.CZ += dp[2];
			craft.VtxPos();

			// Transverse roll
			if (craftTransRoll != 0) {
				craft.alpha = corrAngle180(craft.alpha + da[0]);
				craft.Posture();
				if (craftPos < CraftOnAir)
					craft.CenterPos();
			}

			// Horizontal rotation
			if (da[1] != 0.0) {
				craft.beta = corrAngle360(craft.beta + da[1]);
				craft.vecX = Math.cos(craft.beta);
				craft.vecZ = -Math.sin(craft.beta);
			}

			// Longitudinal roll
			if (craftLongiRoll != 0) {
				// Craft final end of swing
				if (craftLongiRoll == 2) {
					// Within 5 degrees of craftFinishGanma, the swing snaps to it and the
					// longitudinal roll ends.
					if (abs(craft.ganma - craftFinishGanma) > 5.0 * Math.PI / 180.0) {
						craft.ganma = corrAngle180(craft.ganma + da[2]);
					} else {
						craft.ganma = craftFinishGanma;
						craftGanmaV = 0.0;
						craftLongiRoll = 0;
						isCraftSpinGanma = false;
					}
				}
				// Swinging
				else {
					if (da[2] != 0.0)
						craft.ganma = corrAngle180(craft.ganma + da[2]);
				}

				craft.Posture();

				if (craftPos < CraftOnAir)
					craft.CenterPos();
			}
			// Vertex positions are refreshed after the rotations, so the contact tests below see
			// the current posture.
			craft.VtxPos();

			// Ground (hill)
			if (distancePP(nearCraftVtx.rx - hill[craftNearHl].CX, nearCraftVtx.ry - hill[craftNearHl].CY, nearCraftVtx.rz - hill[craftNearHl].CZ) < hill[craftNearHl].motherR) {
				craftPos = CraftOnHL;
				if (!craft.isReverse) {
					Vertex vtx70 = craft.vertices[70];
					Vertex vtx82 = craft.vertices[82];
					Vertex vtx99 = craft.vertices[99];
					double h70, h82, h99;
					h70 = h82 = h99 = 0.0;
					int onHill = 0;
					// Only vertices inside the hill outline get a surface height. The others keep
					// 0.0 but still enter the plane below.
					if (polyAllHl[craftNearHl].contains(vtx70.rx, vtx70.rz)) {
						h70 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx70.rx - hill[craftNearHl].CX) * (vtx70.rx - hill[craftNearHl].CX) - (vtx70.rz - hill[craftNearHl].CZ) * (vtx70.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						onHill++;
					}
					if (polyAllHl[craftNearHl].contains(vtx82.rx, vtx82.rz)) {
						h82 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx82.rx - hill[craftNearHl].CX) * (vtx82.rx - hill[craftNearHl].CX) - (vtx82.rz - hill[craftNearHl].CZ) * (vtx82.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						onHill++;
					}
					if (polyAllHl[craftNearHl].contains(vtx99.rx, vtx99.rz)) {
						h99 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx99.rx - hill[craftNearHl].CX) * (vtx99.rx - hill[craftNearHl].CX) - (vtx99.rz - hill[craftNearHl].CZ) * (vtx99.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						onHill++;
					}
					if (onHill > 0) {
						if (!isCraftSpinning) {
							vec[0] = vtx70.rx - vtx99.rx;
							vec[1] = h70 - h99;
							vec[2] = vtx70.rz - vtx99.rz;
							ux = vtx82.rx - vtx99.rx;
							uy = h82 - h99;
							uz = vtx82.rz - vtx99.rz;
							// Normal of the plane through the three vertices
							nx = vec[2] * uy - vec[1] * uz;
							ny = vec[0] * uz - vec[2] * ux;
							nz = vec[1] * ux - vec[0] * uy;
							l = distancePP(nx, ny, nz);
							ux = nx / l;
							uy = ny / l;
							uz = nz / l;
							// A vertical normal has no horizontal part, so the heading angle is
							// fixed at 0 instead of being derived from a zero-length vector.
							a = abs(uy) == 1.0 ? 0.0 : aCos(-ux, distancePP(ux, 0.0, uz), -uz);
							b = Math.acos(uy);
							craft.angleBase(a, b, ux, uy, uz);
							craft.VtxPos();
						}
					}
				}
				l = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (nearCraftVtx.rx - hill[craftNearHl].CX) * (nearCraftVtx.rx - hill[craftNearHl].CX) - (nearCraftVtx.rz - hill[craftNearHl].CZ) * (nearCraftVtx.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
				// Moves the craft vertically so the nearest vertex lies exactly on the hill
				// surface.
				craft.CY -= (nearCraftVtx.ry - l);
				// Only vertices numbered below 66 record a contact point and may start a spin.
				if (nearCraftVtxNo < 66) {
					pos[0] = (int) nearCraftVtx.rx;
					pos[1] = (int) nearCraftVtx.ry;
					pos[2] = (int) nearCraftVtx.rz;

					lx = craft.mdlCraftX[nearCraftVtxNo];
					// z is negated, and both axes are flipped again when the craft is reversed.
					lz = -craft.mdlCraftZ[nearCraftVtxNo];
					if (craft.isReverse) {
						lx *= -1.0;
						lz *= -1.0;
					}

					if (startSpin(lx, lz)) {
						// Bounce away from the hill center
						ux = craft.CX - hill[craftNearHl].CX;
						uy = craft.CY - hill[craftNearHl].CY;
						uz = craft.CZ - hill[craftNearHl].CZ;
						l = distancePP(ux, uy, uz);
						// Bounce speed is never below 10, even when the craft is slow.
						v = craftVel > 10.0 ? craftVel : 10.0;
						craftVX = ux / l * v;
						craftVY = uy / l * v;
						craftVZ = uz / l * v;
						isCraftCtrl = false;
						break unitStep;
					}
				}
				// After hill contact, the rock, building and airship checks are skipped for this
				// step.
				continue unitStep;
			}

			// Rock
			rockNo = -1;
			for (int i = 0; i < rocks; i++)
				if (polyRockCraft[i].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < rock[i].height[rock[i].type]) {
					rockNo = i;
					break;
				}
			if (rockNo > -1) {
				for (lineNo = 0; lineNo < Craft.Ls; lineNo++) {
					craftLine = craft.lines[lineNo];
					craftLine.setLineDirection();
					vec[0] = craftLine.dx;
					vec[1] = craftLine.dy;
					vec[2] = craftLine.dz;
					x1 = craftLine.v[0].rx;
					y1 = craftLine.v[0].ry;
					z1 = craftLine.v[0].rz;
					x2 = craftLine.v[1].rx;
					y2 = craftLine.v[1].ry;
					z2 = craftLine.v[1].rz;
					for (elemNo = 0; elemNo < rock[rockNo].elems[rock[rockNo].type]; elemNo++) {
						if (distanceLP(vec, x1, y1, z1, rock[rockNo].elemCX[elemNo], rock[rockNo].elemCY[elemNo], rock[rockNo].elemCZ[elemNo]) < 10.0) {
							// p is the projection parameter of the element center onto the line,
							// so (x3, y3, z3) is the foot of the perpendicular.
							p = ((rock[rockNo].elemCX[elemNo] - x1) * vec[0] + (rock[rockNo].elemCY[elemNo] - y1) * vec[1] + (rock[rockNo].elemCZ[elemNo] - z1) * vec[2]) / (vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
							x3 = vec[0] * p + x1;
							y3 = vec[1] * p + y1;
							z3 = vec[2] * p + z1;
							// Contact counts only if the foot lies strictly between the line's end
							// points on at least one axis.
							if ((x3 - x1) * (x3 - x2) < 0.0 || (y3 - y1) * (y3 - y2) < 0.0 || (z3 - z1) * (z3 - z2) < 0.0) {
								// Rebound speed: craftVel 8 gives 8 / 2 + 1 = 5.
								l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

								// Front
								if (lineNo < 29) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Left-right sides
								else if (lineNo > 63 && lineNo < 82) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Above
								if (lineNo > 57 && lineNo < 61) {
									// Spin rate in radians equals craftVel taken as degrees, so
									// craftVel 30 gives 30°. The building branches divide by 100
									// instead, so the same speed gives 18°.
									craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Below
								else if (lineNo > 60 && lineNo < 64) {
									craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								p = distancePP(rock[rockNo].elemCX[elemNo] - x3, rock[rockNo].elemCY[elemNo] - y3, rock[rockNo].elemCZ[elemNo] - z3);
								ux = (x3 - rock[rockNo].elemCX[elemNo]) / p;
								uy = (y3 - rock[rockNo].elemCY[elemNo]) / p;
								uz = (z3 - rock[rockNo].elemCZ[elemNo]) / p;
								// Pushes the craft 10 units out from the element center, and
								// records the contact point at that same 10-unit offset.
								craft.CX += ux * 10.0;
								craft.CY += uy * 10.0;
								craft.CZ += uz * 10.0;
								craftVX = ux * l;
								craftVY = uy * l;
								craftVZ = uz * l;
								isCraftCtrl = false;
								pos[0] = (int) (rock[rockNo].elemCX[elemNo] + 10.0 * ux);
								pos[1] = (int) (rock[rockNo].elemCY[elemNo] + 10.0 * uy);
								pos[2] = (int) (rock[rockNo].elemCZ[elemNo] + 10.0 * uz);
								if (isSound) {
								}
								break unitStep;
							}
						}
					}
				}
			}

			// Building
			buildingloop: for (bldgNo = 0; bldgNo < bldgs; bldgNo++)
				if (polyBldgCraft[bldgNo].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < bldg[bldgNo].height) {
					// While on a building top, no line tests are done; the craft is only checked
					// for leaving the top outline.
					if (craftPos != CraftOnBldg) {
						for (lineNo = 0; lineNo < Craft.Ls; lineNo++) {
							craftLine = craft.lines[lineNo];
							craftLine.setLineDirection();
							vec[0] = craftLine.dx;
							vec[1] = craftLine.dy;
							vec[2] = craftLine.dz;
							x1 = craftLine.v[0].rx;
							y1 = craftLine.v[0].ry;
							z1 = craftLine.v[0].rz;
							x2 = craftLine.v[1].rx;
							y2 = craftLine.v[1].ry;
							z2 = craftLine.v[1].rz;
							for (faceNo = 0; faceNo < bldg[bldgNo].Fs; faceNo++) {
								Face face = bldg[bldgNo].faces[faceNo];
								double[] center = bldg[bldgNo].faceCenter[faceNo];
								// Line-plane intersection parameter of the craft line against the
								// face plane through its center.
								p = (face.nx * (center[0] - x1) + face.ny * (center[1] - y1) + face.nz * (center[2] - z1)) / (face.nx * vec[0] + face.ny * vec[1] + face.nz * vec[2]);
								x3 = vec[0] * p + x1;
								y3 = vec[1] * p + y1;
								z3 = vec[2] * p + z1;

								// Collide with building top-surface
								if (faceNo >= bldg[bldgNo].topStartFace) {
									// The top is hit when the line crosses the face height and the
									// crossing is inside the building outline.
									if ((y3 - y1) * (y3 - y2) <= 0.0 && polyBldg[bldgNo].contains(x3, z3)) {
										l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

										// Front
										if (lineNo < 29) {
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Left-right sides
										else if (lineNo > 63 && lineNo < 82) {
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Above
										else if (lineNo > 57 && lineNo < 61) {
											craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 100.0;
											isCraftSpinBeta = true;
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Landing on the top
										else if (lineNo <= 60 || lineNo >= 64) {
											craft.alpha = 0.0;
											craft.ganma = 0.0;
											craft.Posture();
											craft.CY -= craft.lowestVtx.ry - bldg[bldgNo].height;
											craft.VtxPos();
											if (craftPos != CraftOnBldg) {
												craftPos = CraftOnBldg;
												craftOnBldgNo = bldgNo;
												isSmoke = true;
												smokeCount = 0;
												smokeBlur = 0.4;
												// Smoke starts from vertices 68 and 80, set back
												// along the heading by a quarter of craftVel.
												ux = craft.vecX * craftVel / 4.0;
												uz = craft.vecZ * craftVel / 4.0;
												smokeLX[0] = craft.vertices[68].rx - ux;
												smokeLY[0] = craft.vertices[68].ry;
												smokeLZ[0] = craft.vertices[68].rz - uz;
												smokeRX[0] = craft.vertices[80].rx - ux;
												smokeRY[0] = craft.vertices[80].ry;
												smokeRZ[0] = craft.vertices[80].rz - uz;
											}
											break unitStep;
										}

										// Below
										else {
											craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 100.0;
											isCraftSpinBeta = true;
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										isCraftCtrl = false;
										pos[0] = (int) x3;
										pos[1] = (int) y3;
										pos[2] = (int) z3;
										if (isSound) {
										}
										break unitStep;
									}
								}

								// Collide with building body side
								else if ((x3 - x1) * (x3 - x2) <= 0.0 && (z3 - z1) * (z3 - z2) <= 0.0) {
									int[] xp = new int[face.vn];
									int[] yp = new int[face.vn];
									int[] zp = new int[face.vn];
									for (vi = 0; vi < face.vn; vi++) {
										xp[vi] = (int) face.v[vi].rx;
										yp[vi] = (int) face.v[vi].ry;
										zp[vi] = (int) face.v[vi].rz;
									}
									// The face is projected onto the xy and yz planes with int
									// coordinates. The hit is rejected only if the crossing lies
									// outside both projections.
									Polygon py = new Polygon(xp, yp, face.vn);
									Polygon pz = new Polygon(yp, zp, face.vn);
									if (!py.contains(x3, y3) && !pz.contains(y3, z3))
										continue;
									l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

									// Front
									if (lineNo < 29) {
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}
									// Left-right sides
									else if (lineNo > 63 && lineNo < 82) {
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {

										}
									}

									// Above
									if (lineNo > 57 && lineNo < 61) {
										craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 100.0;
										isCraftSpinBeta = true;
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}

									// Below
									else if (lineNo > 60 && lineNo < 64) {
										craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 100.0;
										isCraftSpinBeta = true;
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}

									// Collision response
									while (polyBldgCraft[bldgNo].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < bldg[bldgNo].height) {
										craft.CX += face.nx * l;
										craft.CY += face.ny * l;
										craft.CZ += face.nz * l;
										craft.VtxPos();
									}
									isCraftCtrl = false;
									pos[0] = (int) x3;
									pos[1] = (int) y3;
									pos[2] = (int) z3;
									if (isSound) {
									}
									break unitStep;
								}
							}
						}
						continue buildingloop;
					}
					// Lowest vertex off the top outline means the craft is over the edge.
					if (!polyBldg[bldgNo].contains(craft.lowestVtx.rx, craft.lowestVtx.rz))
						craftPos = CraftOnAir;
				}

			// Airship
			double allowance;
			// Per-line airship tests run only when the craft center is within 520 + 160 = 680 of
			// the ship center.
			if (distancePP(ship.CX - craft.CX, ship.CY - craft.CY, ship.CZ - craft.CZ) < 520 + 160) {
				for (lineNo = 0; lineNo < Craft.Ls; lineNo++) {
					craftLine = craft.lines[lineNo];
					craftLine.setLineDirection();
					vec[0] = craftLine.dx;
					vec[1] = craftLine.dy;
					vec[2] = craftLine.dz;
					x1 = craftLine.v[0].rx;
					y1 = craftLine.v[0].ry;
					z1 = craftLine.v[0].rz;
					x2 = craftLine.v[1].rx;
					y2 = craftLine.v[1].ry;
					z2 = craftLine.v[1].rz;

					// The airship is tested as 9 spheres with radii elemR.
					for (elemNo = 0; elemNo < 9; elemNo++) {
						if (distanceLP(vec, x1, y1, z1, ship.elemCX[elemNo], ship.elemCY[elemNo], ship.elemCZ[elemNo]) < ship.elemR[elemNo]) {
							p = ((ship.elemCX[elemNo] - x1) * vec[0] + (ship.elemCY[elemNo] - y1) * vec[1] + (ship.elemCZ[elemNo] - z1) * vec[2]) / (vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
							x3 = vec[0] * p + x1;
							y3 = vec[1] * p + y1;
							z3 = vec[2] * p + z1;
							if ((x3 - x1) * (x3 - x2) < 0.0 || (y3 - y1) * (y3 - y2) < 0.0 || (z3 - z1) * (z3 - z2) < 0.0) {
								allowance = abs(craftVel) / 2.0 + 1.0;

								// Front
								if (lineNo < 29) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Left-right sides
								else if (lineNo > 63 && lineNo < 82) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Above
								if (lineNo > 57 && lineNo < 61) {
									craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Below
								else if (lineNo > 60 && lineNo < 64) {
									craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								p = distancePP(ship.elemCX[elemNo] - x3, ship.elemCY[elemNo] - y3, ship.elemCZ[elemNo] - z3);
								ux = (x3 - ship.elemCX[elemNo]) / p;
								uy = (y3 - ship.elemCY[elemNo]) / p;
								uz = (z3 - ship.elemCZ[elemNo]) / p;
								// Craft and ship are each pushed elemR apart in opposite
								// directions.
								craft.CX += ux * ship.elemR[elemNo];
								craft.CY += uy * ship.elemR[elemNo];
								craft.CZ += uz * ship.elemR[elemNo];
								ship.CX -= ux * ship.elemR[elemNo];
								ship.CY -= uy * ship.elemR[elemNo];
								ship.CZ -= uz * ship.elemR[elemNo];
								craftVX = ux * allowance;
								craftVY = uy * allowance;
								craftVZ = uz * allowance;
								isCraftCtrl = false;
								pos[0] = (int) (ship.elemCX[elemNo] + ship.elemR[elemNo] * ux);
								pos[1] = (int) (ship.elemCY[elemNo] + ship.elemR[elemNo] * uy);
								pos[2] = (int) (ship.elemCZ[elemNo] + ship.elemR[elemNo] * uz);
								if (isSound) {
								}
								break unitStep;
							}
						}
					}
				}
			}


		}

		return pos;
	}


  //機体スピンの開始（衝突点のモデル座標x,zから横転・前後転速度を決める）
  private boolean startSpin(double hitX, double hitZ) {
    // A new spin starts only when no roll or pitch spin is running. Otherwise nothing changes and
    // false is returned.
    if (!isCraftSpinAlpha && !isCraftSpinGanma) {
      boolean started = false;
      if (craftTransRoll < 2) {
        double armZ = craft.mdlCraftZ[35];
        // Spin speed is |vel|/100 plus the yaw rate scaled by the hit arm relative to model vertex
        // 35, times π/6. It is floored at 20° (π/9). Example: vel 0 and yaw rate 0 give 0.349.
        double spinV = abs(craftVel) / 100.0 + craftBetaV * hitZ / armZ * Math.PI / 6.0;
        if (spinV < 0.3490658503988659) {
          spinV = 0.3490658503988659;
        }
        craftAlphaV = hitZ > 0.0 ? spinV : -spinV;
        craftTransRoll = 1;
        isCraftSpinAlpha = true;
        started = true;
      }
      if (craftLongiRoll < 2) {
        double armX = -craft.mdlCraftX[101];
        double spinV = abs(craftVel) / 100.0 + abs(craftBetaV * hitX) / armX * Math.PI / 6.0;
        if (spinV < 0.3490658503988659) {
          spinV = 0.3490658503988659;
        }
        craftGanmaV = hitX > 0.0 ? spinV : -spinV;
        craftLongiRoll = 1;
        isCraftSpinGanma = true;
        started = true;
      }
      // The heading drift uses craftVel before the next lines zero it, e.g. vel 100 gives 0.349.
      // Reordering these would always give 0.
      craftPhiV = 0.3490658503988659 * craftVel / 100.0;
      craftPhiDir = craft.beta;
      isCraftSpinning = true;
      craftVel = 0.0;
      return started;
    }
    return false;
  }

  //車両の移動と衝突判定、衝突点{x,y,z}を返す（衝突なしは-1）
  int[] moveCar(int no, int steps, double[] dPos, double[] dAngle) {
    // Stays {-1,-1,-1} when nothing is hit. The first collision returns at once and any remaining
    // sub-steps are skipped.
    int[] hitPos = {-1, -1, -1};
    int step = 0;
    // Each sub-step applies the full dPos and dAngle, so steps multiplies the motion.
    while (step < steps) {
      step++;
      car[no].CX += dPos[0];
      car[no].CY += dPos[1];
      car[no].CZ += dPos[2];
      car[no].carProxyVtxPos();
      if (carTransRoll[no] != 0) {
        if (carRestoreAlpha[no]) {
          // Restoring a roll: while the remaining angle exceeds one step, step it. Otherwise snap
          // to 0 and clear the velocity, restore flag and roll state, so the angle cannot
          // overshoot zero.
          if (abs(car[no].carAlpha) > abs(dAngle[0])) {
            car[no].carAlpha = corrAngle180(car[no].carAlpha + dAngle[0]);
          } else {
            car[no].carAlpha = 0.0;
            carAlphaV[no] = 0.0;
            carRestoreAlpha[no] = false;
            carTransRoll[no] = 0;
          }
        } else if (dAngle[0] != 0.0) {
          car[no].carAlpha = corrAngle180(car[no].carAlpha + dAngle[0]);
        }
        car[no].carAlphaSum = car[no].carAlpha + car[no].carAlphaBase;
        car[no].carCosAlpha = Math.cos(car[no].carAlphaSum);
        car[no].carSinAlpha = Math.sin(car[no].carAlphaSum);
        // The centre is recomputed from the tilted body only while the car is not airborne (status
        // below 2).
        if (carStatus[no] < 2) {
          car[no].carCenterPos();
        }
      }
      if (dAngle[1] != 0.0) {
        car[no].carBeta = corrAngle360(car[no].carBeta + dAngle[1]);
        car[no].carVecX = Math.cos(car[no].carBeta);
        car[no].carVecZ = -Math.sin(car[no].carBeta);
      }
      if (carLongiRoll[no] != 0) {
        if (carRestoreGanma[no]) {
          if (abs(car[no].carGanma) > abs(dAngle[2])) {
            car[no].carGanma = corrAngle180(car[no].carGanma + dAngle[2]);
          } else {
            car[no].carGanma = 0.0;
            carGanmaV[no] = 0.0;
            carRestoreGanma[no] = false;
            carLongiRoll[no] = 0;
          }
        } else if (dAngle[2] != 0.0) {
          car[no].carGanma = corrAngle180(car[no].carGanma + dAngle[2]);
        }
        car[no].carGanmaSum = car[no].carGanma + car[no].carGanmaBase;
        car[no].carCosGanma = Math.cos(car[no].carGanmaSum);
        car[no].carSinGanma = Math.sin(car[no].carGanmaSum);
        if (carStatus[no] < 2) {
          car[no].carCenterPos();
        }
      }
      car[no].carProxyVtxPos();
      //丘との接地判定
      int hl = carNearHL[no];
      // The car touches the hill when its nearest proxy vertex is inside the hill's sphere of
      // radius motherR.
      if (distancePP(nearCarVtx[hl][no].rx - hill[hl].CX, nearCarVtx[hl][no].ry - hill[hl].CY,
          nearCarVtx[hl][no].rz - hill[hl].CZ) < hill[hl].motherR) {
        Vertex vtxA = car[no].proxyFaces[Car.bottomFace].v[2];
        Vertex vtxB = car[no].proxyFaces[Car.bottomFace].v[1];
        Vertex vtxC = car[no].proxyFaces[Car.bottomFace].v[0];
        Vertex vtxD = car[no].proxyFaces[Car.bottomFace].v[3];
        double hA = 0.0;
        double hB = 0.0;
        double hC = 0.0;
        double hD = 0.0;
        int onHill = 0;
        if (polyAllHl[hl].contains(vtxA.rx, vtxA.rz)) {
          // Corner height on the hill sphere: y = sqrt(R² - dx² - dz²) + CY. Example: R = 500, dx
          // = 300, dz = 0 gives 400 + CY.
          hA = Math.sqrt(hill[hl].motherR * hill[hl].motherR
              - (vtxA.rx - hill[hl].CX) * (vtxA.rx - hill[hl].CX)
              - (vtxA.rz - hill[hl].CZ) * (vtxA.rz - hill[hl].CZ)) + hill[hl].CY;
          onHill++;
        }
        if (polyAllHl[hl].contains(vtxB.rx, vtxB.rz)) {
          hB = Math.sqrt(hill[hl].motherR * hill[hl].motherR
              - (vtxB.rx - hill[hl].CX) * (vtxB.rx - hill[hl].CX)
              - (vtxB.rz - hill[hl].CZ) * (vtxB.rz - hill[hl].CZ)) + hill[hl].CY;
          onHill++;
        }
        if (polyAllHl[hl].contains(vtxC.rx, vtxC.rz)) {
          hC = Math.sqrt(hill[hl].motherR * hill[hl].motherR
              - (vtxC.rx - hill[hl].CX) * (vtxC.rx - hill[hl].CX)
              - (vtxC.rz - hill[hl].CZ) * (vtxC.rz - hill[hl].CZ)) + hill[hl].CY;
          onHill++;
        }
        if (polyAllHl[hl].contains(vtxD.rx, vtxD.rz)) {
          hD = Math.sqrt(hill[hl].motherR * hill[hl].motherR
              - (vtxD.rx - hill[hl].CX) * (vtxD.rx - hill[hl].CX)
              - (vtxD.rz - hill[hl].CZ) * (vtxD.rz - hill[hl].CZ)) + hill[hl].CY;
          onHill++;
        }
        if (onHill > 0) {
          //接地面の法線から車両の基本勾配角を求める
          double midX = (vtxC.rx + vtxD.rx) / 2.0;
          double midY = (hC + hD) / 2.0;
          double midZ = (vtxC.rz + vtxD.rz) / 2.0;
          double ax = vtxA.rx - midX;
          double ay = hA - midY;
          double az = vtxA.rz - midZ;
          double bx = vtxB.rx - midX;
          double by = hB - midY;
          double bz = vtxB.rz - midZ;
          double nx = az * by - ay * bz;
          double ny = ax * bz - az * bx;
          double nz = ay * bx - ax * by;
          double len = distancePP(nx, ny, nz);
          double ux = nx / len;
          double uy = ny / len;
          double uz = nz / len;
          // A vertical normal (uy = ±1) has no horizontal part for aCos to work with, so
          // slopeAlpha is forced to 0. slopeGanma is the tilt from vertical, e.g. uy = 1 gives 0
          // and uy = 0.5 gives π/3.
          double slopeAlpha = abs(uy) == 1.0 ? 0.0 : aCos(-ux, distancePP(ux, 0.0, uz), -uz);
          double slopeGanma = Math.acos(uy);
          car[no].carAngleBase(slopeAlpha, slopeGanma, ux, uy, uz);
          car[no].carProxyVtxPos();
        }
        carStatus[no] = 1;
        carOnHLNo[no] = hl;
      } else if (carStatus[no] == 1) {
        // Leaving the hill: if the lowest vertex is above 0 the car jumps with vertical speed
        // vel·sin(gamma). If it is horizontally past footR it returns to status 0.
        if (car[no].lowestCarProxyVtxY > 0.0) {
          carStatus[no] = 2;
          carJumpTime[no] = 0.0;
          carVY0[no] = carVel[no] * car[no].carSinGanma;
        } else if (distancePP(nearCarVtx[hl][no].rx - hill[hl].CX, 0.0, nearCarVtx[hl][no].rz - hill[hl].CZ)
            > hill[hl].footR) {
          carStatus[no] = 0;
        }
      }
      //車両同士の衝突
      int nears = 0;
      // Broad phase: only cars whose centres are within 2·maxR are tested face by face.
      int[] nearNo = new int[cars];
      for (int k = 0; k < cars; k++) {
        if (k != no && distancePP(car[no].CX - car[k].CX, car[no].CY - car[k].CY, car[no].CZ - car[k].CZ)
            < Car.maxR * 2) {
          nearNo[nears] = k;
          nears++;
        }
      }
      for (int k = 0; k < nears; k++) {
        int other = nearNo[k];
        // Each of the 12 proxy faces is tested against the other car's 18 sphere elements. A
        // positive depth means the element centre is on the outer side of the face, and it counts
        // only if its distance to the face plane is below the element radius.
        for (int f = 0; f < Car.proxyFs; f++) {
          Face face = car[no].proxyFaces[f];
          face.setFaceNormal();
          double[] fc = face.getFaceCenter();
          for (int e = 0; e < carElems; e++) {
            double depth = (car[other].carElemCX[e] - fc[0]) * face.nx
                + (car[other].carElemCY[e] - fc[1]) * face.ny
                + (car[other].carElemCZ[e] - fc[2]) * face.nz;
            if (depth > 0.0 && distanceHP(face.nx, face.ny, face.nz, fc, car[other].carElemCX[e],
                car[other].carElemCY[e], car[other].carElemCZ[e]) < Car.carElemR[e]) {
              double px = car[other].carElemCX[e] - face.nx * depth;
              double py = car[other].carElemCY[e] - face.ny * depth;
              double pz = car[other].carElemCZ[e] - face.nz * depth;
              int[] xs = new int[face.vn];
              int[] ys = new int[face.vn];
              int[] zs = new int[face.vn];
              for (int j = 0; j < face.vn; j++) {
                xs[j] = (int) face.v[j].rx;
                ys[j] = (int) face.v[j].ry;
                zs[j] = (int) face.v[j].rz;
              }
              Polygon polyXY = new Polygon(xs, ys, face.vn);
              Polygon polyYZ = new Polygon(ys, zs, face.vn);
              Polygon polyZX = new Polygon(zs, xs, face.vn);
              // Integer projections of the face onto the XY, YZ and ZX planes are tested. A hit
              // needs the contact point inside any two of them, because a face lying edge-on to
              // one plane projects to a line there and would never contain the point.
              if (polyXY.contains(px, py) && polyYZ.contains(py, pz)
                  || polyYZ.contains(py, pz) && polyZX.contains(pz, px)
                  || polyZX.contains(pz, px) && polyXY.contains(px, py)) {
                double dx = car[no].CX - car[other].CX;
                double dy = car[no].CY - car[other].CY;
                double dz = car[no].CZ - car[other].CZ;
                // impact is the closing speed along the line between centres, taken as an absolute
                // value. Example: relative velocity (10,0,0) and offset (3,0,4) give |30/5| = 6.
                double impact = abs(((carVX[no] - carVX[other]) * dx + (carVY[no] - carVY[other]) * dy
                    + (carVZ[no] - carVZ[other]) * dz) / distancePP(dx, dy, dz));
                // Only faces 7 to 10 start a roll. Sides tip by π/2 and the ends pitch by π/8,
                // each scaled by impact/60.
                switch (f) {
                  case 7:
                    carGanmaV[no] = -0.39269908169872414 * impact / 60.0;
                    carLongiRoll[no] = -1;
                    break;
                  case 8:
                    carGanmaV[no] = 0.39269908169872414 * impact / 60.0;
                    carLongiRoll[no] = 1;
                    break;
                  case 9:
                    carAlphaV[no] = 1.5707963267948966 * impact / 60.0;
                    carTransRoll[no] = 1;
                    break;
                  case 10:
                    carAlphaV[no] = -1.5707963267948966 * impact / 60.0;
                    carTransRoll[no] = -1;
                    break;
                  default:
                    break;
                }
                // The hit car is thrown airborne and both cars are pushed apart along the face
                // normal by impact units.
                carStatus[no] = 2;
                carJumpTime[no] = 0.0;
                carVY0[no] = -face.ny * impact;
                car[no].CX -= face.nx * impact;
                car[no].CY -= face.ny * impact;
                car[no].CZ -= face.nz * impact;
                switch (e) {
                  case 6:
                  case 17:
                    carBetaV[other] = 1.0471975511965976 * impact / 60.0;
                    isCarSpinning[other] = true;
                    break;
                  case 9:
                  case 14:
                    carBetaV[other] = -1.0471975511965976 * impact / 60.0;
                    isCarSpinning[other] = true;
                    break;
                  default:
                    break;
                }
                car[other].CX += face.nx * impact;
                car[other].CY += face.ny * impact;
                car[other].CZ += face.nz * impact;
                // A grounded other car is also swept sideways by this car's yaw rate times the
                // lever arm, at right angles to this car's heading. Its wheel positions are stored
                // as the start of its skid marks.
                if (carStatus[other] == 0) {
                  double rotV = carBetaV[no] * distancePP(px - car[no].CX, py - car[no].CY, pz - car[no].CZ);
                  double shiftX = rotV * car[no].carVecZ;
                  double shiftZ = -rotV * car[no].carVecX;
                  car[other].CX += shiftX;
                  car[other].CZ += shiftZ;
                  carVX[other] = face.nx * impact + shiftX;
                  carVZ[other] = face.nz * impact + shiftZ;
                  for (int j = 0; j < 4; j++) {
                    slipWheelCX[other][j][0] = car[other].wheelCX[j];
                    slipWheelCY[other][j][0] = car[other].wheelCY[j];
                    slipWheelCZ[other][j][0] = car[other].wheelCZ[j];
                  }
                  isSlipMode[other] = true;
                  isCarSlip[other] = true;
                  carSlips[other] = 0;
                  firstSlips[other] = 0;
                }
                hitPos[0] = (int) px;
                hitPos[1] = (int) py;
                hitPos[2] = (int) pz;
                // Sounds play only within 1000 (skid) and 2000 (crash) units of the craft.
                if (isSound) {
                  if (distancePP(car[other].CX - craft.CX, craft.CY, car[other].CZ - craft.CZ) < 1000.0) {
                    car_slip[other].play();
                  }
                  if (distancePP(car[no].CX - craft.CX, craft.CY, car[no].CZ - craft.CZ) < 2000.0) {
                    car_car.play();
                  }
                }
                return hitPos;
              }
            }
          }
        }
      }
      //機体との衝突
      double craftDist = distancePP(craft.CX - car[no].CX, craft.CY - car[no].CY, craft.CZ - car[no].CZ);
      // Broad phase for the craft: car centre within maxR + 160.
      if (craftDist < Car.maxR + 160) {
        for (int f = 0; f < 61; f++) {
          Face face = craft.faces[f];
          face.setFaceNormal();
          double[] fc = face.getFaceCenter();
          for (int e = 0; e < carElems; e++) {
            double depth = (car[no].carElemCX[e] - fc[0]) * face.nx
                + (car[no].carElemCY[e] - fc[1]) * face.ny
                + (car[no].carElemCZ[e] - fc[2]) * face.nz;
            if (!(depth < 0.0) && !(distanceHP(face.nx, face.ny, face.nz, fc, car[no].carElemCX[e],
                car[no].carElemCY[e], car[no].carElemCZ[e]) > Car.carElemR[e])) {
              double px = car[no].carElemCX[e] - face.nx * depth;
              double py = car[no].carElemCY[e] - face.ny * depth;
              double pz = car[no].carElemCZ[e] - face.nz * depth;
              int[] xs = new int[face.vn];
              int[] ys = new int[face.vn];
              int[] zs = new int[face.vn];
              for (int j = 0; j < face.vn; j++) {
                xs[j] = (int) face.v[j].rx;
                ys[j] = (int) face.v[j].ry;
                zs[j] = (int) face.v[j].rz;
              }
              Polygon polyXY = new Polygon(xs, ys, face.vn);
              Polygon polyYZ = new Polygon(ys, zs, face.vn);
              Polygon polyZX = new Polygon(zs, xs, face.vn);
              if (polyXY.contains(px, py) && polyYZ.contains(py, pz)
                  || polyYZ.contains(py, pz) && polyZX.contains(pz, px)
                  || polyZX.contains(pz, px) && polyXY.contains(px, py)) {
                double dx = craft.CX - car[no].CX;
                double dy = craft.CY - car[no].CY;
                double dz = craft.CZ - car[no].CZ;
                double impact = abs(((craftVX - carVX[no]) * dx + (craftVY - carVY[no]) * dy
                    + (craftVZ - carVZ[no]) * dz) / distancePP(dx, dy, dz));
                // Against the craft, the car's roll is chosen by the car element e that touched.
                switch (e) {
                  case 7:
                    carGanmaV[no] = -0.39269908169872414 * impact / 60.0;
                    carLongiRoll[no] = -1;
                    break;
                  case 8:
                    carGanmaV[no] = 0.39269908169872414 * impact / 60.0;
                    carLongiRoll[no] = 1;
                    break;
                  case 9:
                    carAlphaV[no] = 1.5707963267948966 * impact / 60.0;
                    carTransRoll[no] = 1;
                    break;
                  case 10:
                    carAlphaV[no] = -1.5707963267948966 * impact / 60.0;
                    carTransRoll[no] = -1;
                    break;
                  default:
                    break;
                }
                carJumpTime[no] = 0.0;
                carVY0[no] = -face.ny * impact;
                car[no].CX += face.nx * impact;
                car[no].CY += face.ny * impact;
                car[no].CZ += face.nz * impact;
                if (carStatus[no] == 0) {
                  double rotV = carBetaV[no] * distancePP(px - car[no].CX, py - car[no].CY, pz - car[no].CZ);
                  double shiftX = rotV * car[no].carVecZ;
                  double shiftZ = -rotV * car[no].carVecX;
                  car[no].CX += shiftX;
                  car[no].CZ += shiftZ;
                  carVX[no] = face.nx * impact + shiftX;
                  carVZ[no] = face.nz * impact + shiftZ;
                  for (int j = 0; j < 4; j++) {
                    slipWheelCX[no][j][0] = car[no].wheelCX[j];
                    slipWheelCY[no][j][0] = car[no].wheelCY[j];
                    slipWheelCZ[no][j][0] = car[no].wheelCZ[j];
                  }
                  isSlipMode[no] = true;
                  isCarSlip[no] = true;
                  carSlips[no] = 0;
                  firstSlips[no] = 0;
                }
                carStatus[no] = 2;
                //当たった面の位置で機体のスピンを決める
                if (f < 14) {
                  startSpin(craft.mdlCraftX[0], craft.mdlCraftZ[0]);
                } else if (f > 42 && f < 49) {
                  startSpin(craft.mdlCraftX[101], craft.mdlCraftZ[101]);
                } else if (f > 38 && f < 41) {
                  craftBetaV = 1.0471975511965976 * impact / 60.0;
                  isCraftSpinBeta = true;
                  startSpin(craft.mdlCraftX[35], craft.mdlCraftZ[35]);
                } else if (f > 40 && f < 43) {
                  craftBetaV = -1.0471975511965976 * impact / 60.0;
                  isCraftSpinBeta = true;
                  startSpin(craft.mdlCraftX[31], craft.mdlCraftZ[31]);
                }
                // The craft is pushed opposite the face normal and loses control.
                craftVX = -face.nx * impact;
                craftVY = -face.ny * impact;
                craftVZ = -face.nz * impact;
                isCraftCtrl = false;
                hitPos[0] = (int) px;
                hitPos[1] = (int) py;
                hitPos[2] = (int) pz;
                if (isSound) {
                  if (distancePP(car[no].CX - craft.CX, craft.CY, car[no].CZ - craft.CZ) < 1000.0) {
                    car_slip[no].play();
                  }
                  if (distancePP(car[no].CX - craft.CX, craft.CY, car[no].CZ - craft.CZ) < 2000.0) {
                    car_car.play();
                  }
                }
                return hitPos;
              }
            }
          }
        }
      }
      //岩との衝突（車両を含む最初の岩のみ判定）
      int r = 0;
      while (r < rocks) {
        if (!polyRockCar[r].contains(car[no].CX, car[no].CZ)) {
          r++;
          continue;
        }
        for (int e = 0; e < carElems; e++) {
          for (int f = 0; f < rock[r].proxyFs; f++) {
            Face face = rock[r].proxyFaces[f];
            double[] fc = rock[r].proxyFaceCenter[f];
            double depth = (car[no].carElemCX[e] - fc[0]) * face.nx + (car[no].carElemCY[e] - fc[1]) * face.ny
                + (car[no].carElemCZ[e] - fc[2]) * face.nz;
            if (depth > 0.0 && distanceHP(face.nx, face.ny, face.nz, fc, car[no].carElemCX[e],
                car[no].carElemCY[e], car[no].carElemCZ[e]) < Car.carElemR[e]) {
              double px = car[no].carElemCX[e] - face.nx * depth;
              double py = car[no].carElemCY[e] - face.ny * depth;
              double pz = car[no].carElemCZ[e] - face.nz * depth;
              int[] xs = new int[face.vn];
              int[] ys = new int[face.vn];
              int[] zs = new int[face.vn];
              for (int j = 0; j < face.vn; j++) {
                xs[j] = (int) face.v[j].rx;
                ys[j] = (int) face.v[j].ry;
                zs[j] = (int) face.v[j].rz;
              }
              Polygon polyXY = new Polygon(xs, ys, face.vn);
              Polygon polyYZ = new Polygon(ys, zs, face.vn);
              Polygon polyZX = new Polygon(zs, xs, face.vn);
              boolean hit;
              // Rocks and buildings pick the projection from the face normal. A vertical face
              // mostly along x is tested in YZ, one mostly along z in XY, and a diagonal one in
              // both. A non-vertical face is tested from above in ZX.
              if (face.ny == 0.0) {
                if (abs(face.nx) > 0.8) {
                  hit = polyYZ.contains(py, pz);
                } else if (abs(face.nz) > 0.8) {
                  hit = polyXY.contains(px, py);
                } else {
                  hit = polyXY.contains(px, py) && polyYZ.contains(py, pz);
                }
              } else {
                hit = polyZX.contains(pz, px);
              }
              if (hit) {
                isCarSlip[no] = false;
                double speed = abs(carVel[no]);
                // power is at least 1, so a nearly stopped car still rolls and gets pushed clear.
                double power = speed < 1.0 ? 1.0 : speed;
                // Element index picks the roll. Elements 0, 1 and 7–9 roll +π/4; 4, 5 and 14–17
                // roll -π/4; the rest do not roll.
                if (e >= 2 && (e <= 6 || e >= 10)) {
                  if (e > 3 && e < 6 || e > 13) {
                    carAlphaV[no] = -0.7853981633974483 * power / 60.0;
                    carTransRoll[no] = -1;
                  }
                } else {
                  carAlphaV[no] = 0.7853981633974483 * power / 60.0;
                  carTransRoll[no] = 1;
                }
                carVel[no] = 0.0;
                // Elements 9, 13 and 17 pitch up and creep back at a random speed in (-2, 0].
                // Elements 6, 10 and 14 pitch down and creep forward at a speed in [0, 2). All
                // others stop dead.
                if (e != 9 && e != 13 && e != 17) {
                  if (e == 6 || e == 10 || e == 14) {
                    carGanmaV[no] = -0.7853981633974483 * power / 60.0;
                    carLongiRoll[no] = -1;
                    carVel[no] = rand.nextDouble() * 2.0;
                  }
                } else {
                  carGanmaV[no] = 0.7853981633974483 * power / 60.0;
                  carLongiRoll[no] = 1;
                  carVel[no] = -rand.nextDouble() * 2.0;
                }
                // Elements 6 and 17 spin the car +π/3, 9 and 14 spin it -π/3, scaled by power/60.
                switch (e) {
                  case 6:
                  case 17:
                    carBetaV[no] = 1.0471975511965976 * power / 60.0;
                    isCarSpinning[no] = true;
                    break;
                  case 9:
                  case 14:
                    carBetaV[no] = -1.0471975511965976 * power / 60.0;
                    isCarSpinning[no] = true;
                    break;
                  default:
                    break;
                }
                // Reflection v' = v - 2(v·n)n, e.g. n = (1,0,0) and v = (5,2,0) give (-5,2,0). The
                // jump timer restarts from the new velocity.
                if (carStatus[no] == 2) {
                  //ジャンプ中は面で反射
                  double vx = carJumpVX[no];
                  double vy = carVY[no];
                  double vz = carJumpVZ[no];
                  double dot = -face.nx * vx - face.ny * vy - face.nz * vz;
                  carVX[no] = 2.0 * dot * face.nx + vx;
                  carVY0[no] = 2.0 * dot * face.ny + vy;
                  carVZ[no] = 2.0 * dot * face.nz + vz;
                  carJumpTime[no] = 0.0;
                } else {
                  //岩の底辺の点が車両底面から外れるまで押し戻す（最大10回）
                  car[no].carProxyVtxPos();
                  int pushes = 0;
                  for (int b = 0; b < 4; b++) {
                    int[] baseX = {(int) car[no].proxyVertices[12].rx,
                        (int) car[no].proxyVertices[13].rx, (int) car[no].proxyVertices[14].rx,
                        (int) car[no].proxyVertices[15].rx};
                    int[] baseZ = {(int) car[no].proxyVertices[12].rz,
                        (int) car[no].proxyVertices[13].rz, (int) car[no].proxyVertices[14].rz,
                        (int) car[no].proxyVertices[15].rz};
                    // Pushes the car out along the rock face normal until base corner b of the
                    // rock leaves the car's base footprint (proxy vertices 12 to 15). The push
                    // counter is shared by all four corners, so the whole loop moves the car at
                    // most 10 times in total. Each move is power units, so a stationary car moves
                    // at least 1 unit per push.
                    for (Polygon base = new Polygon(baseX, baseZ, 4); base.contains(rockBX[r][b],
                        rockBZ[r][b]) && ++pushes <= 10; base = new Polygon(baseX, baseZ, 4)) {
                      car[no].CX += face.nx * power;
                      car[no].CY += face.ny * power;
                      car[no].CZ += face.nz * power;
                      car[no].carProxyVtxPos();
                      baseX[0] = (int) car[no].proxyVertices[12].rx;
                      baseX[1] = (int) car[no].proxyVertices[13].rx;
                      baseX[2] = (int) car[no].proxyVertices[14].rx;
                      baseX[3] = (int) car[no].proxyVertices[15].rx;
                      baseZ[0] = (int) car[no].proxyVertices[12].rz;
                      baseZ[1] = (int) car[no].proxyVertices[13].rz;
                      baseZ[2] = (int) car[no].proxyVertices[14].rz;
                      baseZ[3] = (int) car[no].proxyVertices[15].rz;
                    }
                  }
                  // More than 10 pushes means the car could not be freed. Its velocity is
                  // reflected off the face (v' = v - 2(v·n)n) and it is made airborne so the jump
                  // motion carries it away.
                  if (pushes > 10) {
                    double vx = carVX[no];
                    double vy = carVY[no];
                    double vz = carVZ[no];
                    double dot = -face.nx * vx - face.ny * vy - face.nz * vz;
                    carVX[no] = 2.0 * dot * face.nx + vx;
                    carVY0[no] = 2.0 * dot * face.ny + vy;
                    carVZ[no] = 2.0 * dot * face.nz + vz;
                    carStatus[no] = 2;
                    carJumpTime[no] = 0.0;
                  }
                }
                hitPos[0] = (int) px;
                hitPos[1] = (int) py;
                hitPos[2] = (int) pz;
                // Control is taken away and the rock is remembered. Control comes back only after
                // the car leaves that footprint.
                isCarContiBeta[no] = false;
                if (isSound
                    && distancePP(rock[r].CX - craft.CX, craft.CY, rock[r].CZ - craft.CZ) < 1000.0) {
                  car_rock.play();
                }
                isCarControl[no] = false;
                carHitRock[no] = r;
                return hitPos;
              }
            }
          }
        }
        break;
      }
      //建物との衝突
      for (int b = 0; b < bldgs; b++) {
        if (polyBldgCar[b].contains(car[no].CX, car[no].CZ)) {
          for (int e = 0; e < carElems; e++) {
            for (int f = 0; f < bldg[b].Fs; f++) {
              Face face = bldg[b].faces[f];
              double[] fc = bldg[b].faceCenter[f];
              double depth = (car[no].carElemCX[e] - fc[0]) * face.nx
                  + (car[no].carElemCY[e] - fc[1]) * face.ny
                  + (car[no].carElemCZ[e] - fc[2]) * face.nz;
              if (depth > 0.0 && distanceHP(face.nx, face.ny, face.nz, fc, car[no].carElemCX[e],
                  car[no].carElemCY[e], car[no].carElemCZ[e]) < Car.carElemR[e]) {
                double px = car[no].carElemCX[e] - face.nx * depth;
                double py = car[no].carElemCY[e] - face.ny * depth;
                double pz = car[no].carElemCZ[e] - face.nz * depth;
                int[] xs = new int[face.vn];
                int[] ys = new int[face.vn];
                int[] zs = new int[face.vn];
                for (int j = 0; j < face.vn; j++) {
                  xs[j] = (int) face.v[j].rx;
                  ys[j] = (int) face.v[j].ry;
                  zs[j] = (int) face.v[j].rz;
                }
                Polygon polyXY = new Polygon(xs, ys, face.vn);
                Polygon polyYZ = new Polygon(ys, zs, face.vn);
                Polygon polyZX = new Polygon(zs, xs, face.vn);
                boolean hit;
                if (face.ny == 0.0) {
                  if (abs(face.nx) > 0.8) {
                    hit = polyYZ.contains(py, pz);
                  } else if (abs(face.nz) > 0.8) {
                    hit = polyXY.contains(px, py);
                  } else {
                    hit = polyXY.contains(px, py) && polyYZ.contains(py, pz);
                  }
                } else {
                  hit = polyZX.contains(pz, px);
                }
                if (hit) {
                  isCarSlip[no] = false;
                  double speed = abs(carVel[no]);
                  double power = speed < 1.0 ? 1.0 : speed;
                  if (e >= 2 && (e <= 6 || e >= 10)) {
                    if (e > 3 && e < 6 || e > 13) {
                      carAlphaV[no] = -0.7853981633974483 * power / 60.0;
                      carTransRoll[no] = -1;
                    }
                  } else {
                    carAlphaV[no] = 0.7853981633974483 * power / 60.0;
                    carTransRoll[no] = 1;
                  }
                  carVel[no] = 0.0;
                  if (e != 9 && e != 13 && e != 17) {
                    if (e == 6 || e == 10 || e == 14) {
                      carGanmaV[no] = -0.7853981633974483 * power / 60.0;
                      carLongiRoll[no] = -1;
                      carVel[no] = rand.nextDouble() * 2.0;
                    }
                  } else {
                    carGanmaV[no] = 0.7853981633974483 * power / 60.0;
                    carLongiRoll[no] = 1;
                    carVel[no] = -rand.nextDouble() * 2.0;
                  }
                  switch (e) {
                    case 6:
                    case 17:
                      carBetaV[no] = 1.0471975511965976 * power / 60.0;
                      isCarSpinning[no] = true;
                      break;
                    case 9:
                    case 14:
                      carBetaV[no] = -1.0471975511965976 * power / 60.0;
                      isCarSpinning[no] = true;
                      break;
                    default:
                      break;
                  }
                  //壁に沿う向きへ30度振る
                  if ((face.v[3].rx - face.v[0].rx) * car[no].carVecX
                      + (face.v[3].rz - face.v[0].rz) * car[no].carVecZ > 0.0) {
                    car[no].carBeta = corrAngle360(car[no].carBeta - 0.5235987755982988);
                    car[no].carVecX = Math.cos(car[no].carBeta);
                    car[no].carVecZ = -Math.sin(car[no].carBeta);
                  } else {
                    car[no].carBeta = corrAngle360(car[no].carBeta + 0.5235987755982988);
                    car[no].carVecX = Math.cos(car[no].carBeta);
                    car[no].carVecZ = -Math.sin(car[no].carBeta);
                  }
                  if (carStatus[no] == 2) {
                    double vx = carJumpVX[no];
                    double vy = carVY[no];
                    double vz = carJumpVZ[no];
                    double dot = -face.nx * vx - face.ny * vy - face.nz * vz;
                    carVX[no] = 2.0 * dot * face.nx + vx;
                    carVY0[no] = 2.0 * dot * face.ny + vy;
                    carVZ[no] = 2.0 * dot * face.nz + vz;
                    carJumpTime[no] = 0.0;
                  } else {
                    car[no].carProxyVtxPos();
                    int pushes = 0;
                    // The same push-out for buildings, but the test is the car centre against the
                    // building's footprint polygon, capped at 10 pushes.
                    while (polyBldgCar[b].contains(car[no].CX, car[no].CZ) && ++pushes <= 10) {
                      car[no].CX += face.nx * power;
                      car[no].CY += face.ny * power;
                      car[no].CZ += face.nz * power;
                      car[no].carProxyVtxPos();
                    }
                    if (pushes > 10) {
                      double vx = carVX[no];
                      double vy = carVY[no];
                      double vz = carVZ[no];
                      double dot = -face.nx * vx - face.ny * vy - face.nz * vz;
                      carVX[no] = 2.0 * dot * face.nx + vx;
                      carVY0[no] = 2.0 * dot * face.ny + vy;
                      carVZ[no] = 2.0 * dot * face.nz + vz;
                      carStatus[no] = 2;
                      carJumpTime[no] = 0.0;
                    }
                  }
                  hitPos[0] = (int) px;
                  hitPos[1] = (int) py;
                  hitPos[2] = (int) pz;
                  isCarContiBeta[no] = false;
                  if (isSound && distancePP(bldg[b].CX - craft.CX, craft.CY, bldg[b].CZ - craft.CZ)
                      < 1000.0) {
                    car_rock.play();
                  }
                  isCarControl[no] = false;
                  carHitBldg[no] = b;
                  return hitPos;
                }
              }
            }
          }
        }
      }
    }
    //最後に当たった建物・岩から離れたら操縦を戻す
    if (!polyBldgCar[carHitBldg[no]].contains(car[no].CX, car[no].CZ)
        && !polyRockCar[carHitRock[no]].contains(car[no].CX, car[no].CZ)) {
      isCarControl[no] = true;
    }
    return hitPos;
  }


	double distanceHP(double nX,   double nY,   double nZ,
					  double[] planeP, double pX, double pY, double pZ) {
		// The normal need not be unit length, because dividing by its length scales the result.
		return abs(nX*pX+nY*pY+nZ*pZ
				   -(nX*planeP[0]+nY*planeP[1]+nZ*planeP[2]))
				   /distancePP(nX, nY, nZ);
	}
	double distanceHP(double nX,    double nY,     double nZ,
					  double[] planeP, double[] p) {
		double dF=-(nX*planeP[0]+nY*planeP[1]+nZ*planeP[2]);	//dF=-(aX+bY+cZ)	(0+(aX+bY+cZ)+dF=0)
		return abs(nX*p[0]+nY*p[1]+nZ*p[2]+dF)/distancePP(nX, nY, nZ);
	}

	double distanceLP(double[] vN, double[] linP, int	   pX, int   pY, int   pZ) {
		// ratio is where p projects onto the line through linP along vN. A zero vN divides by
		// zero.
		double	ratio = (vN[0]*(pX-linP[0])+vN[1]*(pY-linP[1])+vN[2]*(pZ-linP[2]))
					   /(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linP[0]),
						  pY-(ratio*vN[1]+linP[1]),
						  pZ-(ratio*vN[2]+linP[2])	);
	}
	double distanceLP(double[] vN, double[] linP, double pX, double pY, double pZ) {
		double	ratio = (vN[0]*(pX-linP[0])+vN[1]*(pY-linP[1])+vN[2]*(pZ-linP[2]))
					   /(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linP[0]),
						  pY-(ratio*vN[1]+linP[1]),
						  pZ-(ratio*vN[2]+linP[2])	);
	}
	double distanceLP(double[] vN, double linX,  double linY,  double linZ,
					  double pX,   double pY,    double pZ             ) {
		double	ratio = (vN[0]*(pX-linX)+vN[1]*(pY-linY)+vN[2]*(pZ-linZ))/(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linX),
						  pY-(ratio*vN[1]+linY),
						  pZ-(ratio*vN[2]+linZ));
	}
	double distancePP(int    pX, int    pY, int    pZ) { return Math.sqrt(pX*pX+pY*pY+pZ*pZ); }
	double distancePP(double pX, double pY, double pZ) { return Math.sqrt(pX*pX+pY*pY+pZ*pZ); }
	double distancePP(double[]	p1, double[]	p2) {
		return Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])
					  +(p1[1]-p2[1])*(p1[1]-p2[1])
					  +(p1[2]-p2[2])*(p1[2]-p2[2]));
	}
	double distancePP(int[]		p1, int[]		p2) {
		return Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])
					  +(p1[1]-p2[1])*(p1[1]-p2[1])
					  +(p1[2]-p2[2])*(p1[2]-p2[2]));
	}

	private double corrAngle180(double ang) {
		// Only one shift of 2π is made, so an angle more than 2π out of range stays out of range.
		// For example, 3.5 becomes about -2.78.
		return ang>pi?
		   ang-2*pi: ang<-pi?
		   ang+2*pi: ang;				// Φ ≦ -πの時  ≧ +π, Φ ≧ πの時  ≦ -π
	}
	private double corrAngle360(double ang) {
		return ang>2*pi?
		   ang-2*pi: ang<0?
		   ang+2*pi: ang;				// Φ ≦ 0の時 ≧ +2π, Φ > 2πの時 － 2π
	}
	private double aCos(double x, double r, double a) {
		// Math.acos gives 0 to π. A positive a maps the result to 2π minus that, so the full
		// range is 0 to 2π. A ratio x/r outside -1..1 gives NaN.
		return a>0? pi*2-Math.acos(x/r): Math.acos(x/r);
	}

	// find nearest Hill Object to craft
	// 戦闘機に最も近い木と、その木の中心に最も近い戦闘機の頂点を捜す
	private void getHillNearCraft() {
		int hl, home=0, vtx=0;		// hl; 捜す木の番号、home; 最も近い木の番号、vtx; 現在捜している戦闘機の頂点
		double near, dist;
		// Find the nearest hill
		near=distancePP(	craft.CX-hill[home].CX,
							craft.CY-hill[home].CY,
							craft.CZ-hill[home].CZ)-hill[home].motherR;
		// A craft already inside hill 0's motherR skips the search. The loop also stops at the
		// first hill that contains the craft, so that hill wins even if a later one is closer.
		// Hill 0 is read without a check, so hls must be at least 1 here.
		if (near > 0.0) for (hl=1; hl<hls; ++hl) {
			if((dist=distancePP(craft.CX-hill[hl].CX,
								craft.CY-hill[hl].CY,
								craft.CZ-hill[hl].CZ)-hill[hl].motherR)<near) {
				near=dist;
				home=hl;
				if (near < 0.0)	break;
			}
			}
			// Find the nearest vtx;
		craftNearHl=home;
		nearCraftVtx=craft.vertices[0];// a vertex of craft
		nearCraftVtxNo=0;
		near=distancePP(nearCraftVtx.rx-hill[home].CX,
						nearCraftVtx.ry-hill[home].CY,
						nearCraftVtx.rz-hill[home].CZ);
			for (vtx=1; vtx<Craft.Vs;  ++vtx) {			// Craftの頂点は0-101
			if ((dist=distancePP(craft.vertices[vtx].rx-hill[home].CX,
								craft.vertices[vtx].ry-hill[home].CY,
								craft.vertices[vtx].rz-hill[home].CZ)
											)				  <near) {
				nearCraftVtx=craft.vertices[vtx];
				nearCraftVtxNo=vtx;
				near=dist;
				}
			}	// Find the nearest vtx
		}


	// find nearest Hill Object to car
	// 車に最も近い木(水平距離)と、その木の中心に最も近い車の頂点を捜す
			private void getHillNearCar(int no) { if (hls>0) {
			// 最も近い木(semi-sorted)を捜し出す。
				carNearHL[no]=0;
					// Y is 0 and the car's height is ignored, so the distance is horizontal in X-Z
					// and is measured against footR.
					double	X=car[no].CX, Y=0.0;
					int hl, home=0, vtx=0;
					double near, dist;		// home -- a hill
					near=distancePP(X-hill[home].CX, Y, car[no].CZ-hill[home].CZ)-hill[home].footR;
						if (near > 0.0)
						for (hl=1; hl<hls; ++hl) {
						if((dist=distancePP(X-hill[hl].CX, Y, car[no].CZ-hill[hl].CZ)-hill[hl].footR)<near) {
							near=dist;
							home=hl;
							// carNearHL keeps 0 unless a hill closer than hill 0 is found.
							carNearHL[no]=home;
							if (near < 0.0) break;
							}
						}
			// 最も近い木の中心に最も近い車の頂点を捜す。
				 nearCarVtx[hl=carNearHL[no]][no]=car[no].proxyVertices[0];
				 nearCarVtxNo[hl][no]=0;
				 near=distancePP(car[no].proxyVertices[0].rx-hill[hl].CX,
								car[no].proxyVertices[0].ry-hill[hl].CY,
								car[no].proxyVertices[0].rz-hill[hl].CZ);
				for (vtx=1; vtx<Car.proxyVs; ++vtx) {
					if ((dist=distancePP(car[no].proxyVertices[vtx].rx-hill[hl].CX,
										car[no].proxyVertices[vtx].ry-hill[hl].CY,
										car[no].proxyVertices[vtx].rz-hill[hl].CZ)
													)				  <near) {
						 nearCarVtx[hl][no]=car[no].proxyVertices[vtx];
						 nearCarVtxNo[hl][no]=vtx;
						near=dist;
						}
					}	// Find the nearest vtx
			} // IF hls
			}


	private static final int abs(int d) { return d>0?d:-d;}
	private static final double abs(double d) { return d>0? d: -d;}
	// 0 <= result < n
	private static final int intRand(int n) { int n1; n1 = rand.nextInt()%n; return n1<0? -n1:n1;
		}


	// Thread object method
	private final synchronized void sleepThread() {
				Thread.yield();
				long currentTime=System.currentTimeMillis();
				// The frame budget is m_wait minus the time since the last call. For example,
				// m_wait=30 with 12 ms gone sleeps 18 ms. A late frame still sleeps 1 ms.
				// Interrupts are ignored.
				int sleepTime=(int)(m_wait-(currentTime-m_lastTime));
				if (sleepTime>0) {
					try {
						Thread.sleep(sleepTime);
						}
					catch (InterruptedException e){}
					}
				else {
					try {
						Thread.sleep(1);
						}
					 catch (InterruptedException e){}
					}
				// The clock is reset after sleeping, so the next budget counts from here.
				m_lastTime=System.currentTimeMillis();
		}

	private int[] getPixels(Image img) {
		MediaTracker mt;
		try {
			mt=new MediaTracker(this);
			mt.addImage(img, 0);
			mt.waitForAll();
			mt.removeImage(img);
			int w=img.getWidth(this), h=img.getHeight(this);
			int[] pix=new int[w*h];
			PixelGrabber pg=new PixelGrabber
							(img, 0, 0,
							w,
							h,
							pix,
							0,
							w);
			pg.grabPixels();
			// An aborted grab returns null, and so does an interrupted wait.
			if((pg.getStatus()&ImageObserver.ABORT)!=0) return null;
			return pix;
		} catch (InterruptedException ie) {
			return null;
		}
	}
	private int[] getPixels(Image img, int w, int h) {
		MediaTracker mt;
		try {
			mt=new MediaTracker(this);
			mt.addImage(img, 0);
			mt.waitForAll();
			mt.removeImage(img);
			int[] pix=new int[w*h];
			PixelGrabber pg=new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
			pg.grabPixels();
			if((pg.getStatus()&ImageObserver.ABORT)!=0) return null;
			return pix;
		} catch (InterruptedException ie) {
			return null;
		}
	}

	private void drawObj(int[] x, int[] y, int[] pic, int px, int py, double n) {
		double n1=1-n;
		for (int i=0; i<pic.length; ++i) {
			if ((px+x[i])<0||(px+x[i])>=bimgW) continue;
			if ((py+y[i])< 0         ) continue;
			// Breaking rather than skipping assumes the points in pic are listed with y never
			// decreasing. Once one point is below the bottom edge, all later ones are too.
			if ((py+y[i])>=bimgH     ) break;
			int idx;
				idx=(py+y[i])*bimgW+(px+x[i]);
			int Red, Grn, Blu;
				// n weights the sprite and 1-n the existing pixel. The stored pixel carries no
				// alpha bits.
				Red=(int)(((pic[i]>>16)&0xff)* n+((pixAll[idx]>>16)&0xff)*n1);
				Grn=(int)(((pic[i]>>8 )&0xff)* n+((pixAll[idx]>>8 )&0xff)*n1);
				Blu=(int)(( pic[i]     &0xff)* n+( pixAll[idx]     &0xff)*n1);
			pixAll[idx]=(Red>255 ? 0xff:Red)<<16|
						(Grn>255 ? 0xff:Grn)<<8 |
						(Blu>255 ? 0xff:Blu);
		}
	}
	private void drawInfo(int[] c, int x, int y, int w, int h) {
		for (int y1=0; y1<h; ++y1) {
			if ((y-h/2+y1)>=bimgH) break;
			if ((y-h/2+y1)< 0    ) continue;
			int i=(y-h/2+y1)*bimgW, j=y1*w;
			for (int x1=0; x1<w; ++x1) {
				int col;
				// A colour of 0 is transparent and leaves the background. The image is centred on
				// x,y.
				if ((col=c[x1+j])==0) continue;
				if ((x-w/2+x1)>=bimgW) break;
				if ((x-w/2+x1)< 0    ) continue;
				pixAll[(x-w/2+x1)+i]=col;
				}
			}
		}

	// [ pixAll ] [ rayLMN ]
	private void drawExpl(int px, int py, int rad) {
		// 中心が画面外の時は、画面中心からその距離までしか描かない
		boolean in=false; double maxDist=0;
		// When the centre is off screen, rays are cut at the centre's distance from the middle of
		// the screen instead of at the edges.
		if (px<0||px>=bimgW||py<0||py>=bimgH) maxDist=distancePP(px-bimgW/2, 0, py-bimgH/2);
												else in=true;
		// 36 rays spaced π/18, which is 10°, apart.
		for (int omega=0; omega<36; ++omega) {
			double cs=Math.cos(omega*(Math.PI/18));
			double sn=Math.sin(omega*(Math.PI/18));
			for (int r=0; r<rad; ++r) {
				int pX=px+(int)(r*cs), pY=py+(int)(r*sn);
				if (in?pX<0||pX>=bimgW||pY<0||pY>=bimgH:
					   distancePP(pX-bimgW/2, 0, pY-bimgH/2)>maxDist) break;
				if (pX<0||pX>=bimgW||pY<0||pY>=bimgH) continue;
				int idx=pY*bimgW+pX;
				// Only red is raised, by 2*(rad-r). For rad=50 that is 100 at the centre and 2 at
				// the rim. Green and blue are kept.
				int col=(pixAll[idx]>>16&255)+2*(rad-r);
				pixAll[idx]=(col>255?0xff:col)<<16|(pixAll[idx]&0xffff);
				}
			}
		}

	// [ pixAll ] [ rayLMN ]
private boolean paintFace(Face f, int col, int bak, double am, int rlc) {
	// am=1 gives the shaded colour alone, and am=0 gives bak.
	if (am>1) am=1;
	int vn=f.vn;
	int[] x1=new int[vn], y1=new int[vn];
	for (int i=0; i<vn; ++i) {
		// If any vertex cannot be projected, the whole face is dropped and false is returned.
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return false;
			x1[i]=PRJ.dcx+gcx;
			y1[i]=PRJ.dcy+gcy;
			}
	polyFaceOnScrn=new Polygon(x1, y1, vn);
	rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	// A cheap bounding-box test against the screen polygon runs before the per-pixel scan.
	if (!polyScrn.intersects(rectFaceOnScrn)) return false;
	// compare Screen with Face, and cross
	int j=(int)(rectFaceOnScrn.getX()),//x
		jw=(int)(rectFaceOnScrn.getY()),//y
		wd=j+(int)(rectFaceOnScrn.getWidth()), //x+width
		hg=jw+(int)(rectFaceOnScrn.getHeight()),	//y+height
		j0=j< 0?0:j, jw0=jw< 0?0:jw,
		wd0=wd>bimgW?bimgW:wd,
		hg0=hg>bimgH?bimgH:hg;

	// 面の法線と光線の向きから暗くする量を決める
	int n = (int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1) );
	// n runs from 0 to 2*rlc, because the dot product of the two unit vectors lies in -1..1 and
	// then gets +1. For example, rlc=60 with a normal square to the light gives n=60, and each
	// channel drops by 60, floored at 0.
	int r=(col>>16&255)>n?(col>>16&255)-n:0;
	int g=(col>>8&255)>n?(col>>8&255)-n:0;
	int b=(col&255)>n? (col&255)-n:0;
	double am1=1-am;
	int Red=(int)(r*am+(bak>>16&255)*am1),
		Grn=(int)(g*am+(bak>>8&255)*am1),
		Blu=(int)(b*am+(bak&255)*am1);
	int pix=(Red>255?0xff:Red)<<16|(Grn>255?0xff:Grn)<<8|(Blu>255?0xff:Blu);

	// Only the bounding box clipped to the screen is scanned. Each pixel is then tested against
	// the polygon.
	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		return true;
		}
private void paintHlFaceFull(Face f, int col, int bak, double am, int rlc) {
	if (am>1) am=1;
	int vn=f.vn;
	// 頂点X,Yを定義。画面に投影する
	int[] x1=new int[vn], y1=new int[vn];
	for (int i=0; i<vn; ++i) {
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return;
		x1[i]=PRJ.dcx+gcx;
		y1[i]=PRJ.dcy+gcy;
		}
	// 頂点n個の多角形を作る
	polyFaceOnScrn=new Polygon(x1, y1, vn);
	rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	if (!polyScrn.intersects(rectFaceOnScrn)) return;
// compare Screen with Face, and cross
	int j=(int)rectFaceOnScrn.getX(),	jw=(int)rectFaceOnScrn.getY(),
		wd=j+(int)rectFaceOnScrn.getWidth(), hg=jw+(int)rectFaceOnScrn.getHeight(),
		j0=j<0?0:j, jw0=jw<0?0:jw, wd0=wd>bimgW?bimgW:wd, hg0=hg>bimgH?bimgH:hg;

		int n=(int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1) );
	int r=(col>>16&255)>n?(col>>16&255)-n:0,
		g=(col>>8&255)>n?(col>>8&255)-n:0,
		b=(col&255)>n? (col&255)-n:0;
	double am1=1-am;
		int Red=(int)(r*am+(bak>>16&255)*am1),
		Grn=(int)(g*am+(bak>>8&255)*am1),
		Blu=(int)(b*am+(bak&255)*am1);
	// Hill faces drawn here come out 20 darker per channel than paintFace, after blending with
	// bak.
	Red = Red>20?Red-20:0;
	Grn = Grn>20?Grn-20:0;
	Blu = Blu>20?Blu-20:0;
	int pix=(Red>255?0xff:Red)<<16|(Grn>255?0xff:Grn)<<8|(Blu>255?0xff:Blu);

	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		}
private boolean paintFace(Face f, int col, int rlc) {
		int vn=f.vn;
	int[] x1=new int[vn], y1=new int[vn];	// 頂点 X;Y;
	for (int i=0; i<vn; ++i) {
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return false;
			x1[i]=PRJ.dcx+gcx;
			y1[i]=PRJ.dcy+gcy;
			}
	// These locals hide the fields of the same names, so this overload leaves polyFaceOnScrn and
	// rectFaceOnScrn as the last full paint set them.
	Polygon polyFaceOnScrn=new Polygon(x1, y1, vn);
	Rectangle rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	if (!polyScrn.intersects(rectFaceOnScrn)) return false;
	// compare Screen with Face, and cross
	int j=(int)rectFaceOnScrn.getX(),
		jw=(int)rectFaceOnScrn.getY(),
		wd=j+(int)rectFaceOnScrn.getWidth(), hg=jw+(int)rectFaceOnScrn.getHeight();
	int j0=j<0?0:j, jw0=jw<0?0:jw,
		wd0=wd>bimgW?bimgW:wd,
		hg0=hg>bimgH?bimgH:hg;
	int n = (int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1)   );
	int r=(col>>16&255)>n?(col>>16&255)-n:0,
		g=(col>>8&255)>n?(col>>8&255)-n:0,
		b=(col&255)>n? (col&255)-n:0;
	int pix=(r>255?0xff:r)<<16|(g>255?0xff:g)<<8|(b>255?0xff:b);
	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		return true;
	}


//******************************************************************************
//メインパネル
//******************************************************************************
    
    // 要素面を2次元の画像片と見て競合処理する着彩
    private void paintPropFace(Face f, int col, double alpha) {
        // Blends a lit face colour into pixAll. The face is drawn in its own 2D screen outline,
        // with no shadow flags, so overlapping calls blend again.
        Polygon polyFace;
        int[] xx = new int[f.vn];// ポリゴン
        int[] yy = new int[f.vn];// ポリゴン
        int xmin, xmax, ymin, ymax, rmin, gmin, bmin, illumination;
        double r, g, b, rest;
        rest = 1.0 - alpha;
        for (int i = 0; i < f.vn; i++) {
            // If any vertex fails displayPos, the whole face is dropped, not clipped. PRJ.dcx and
            // PRJ.dcy are read only after displayPos returns true.
            if (PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) {
                xx[i] = PRJ.dcx + gcx;
                yy[i] = PRJ.dcy + gcy;
            } else {
                return;
            }
        }
        polyFace = new Polygon(xx, yy, f.vn);//要素面ポリゴン
        Rectangle rect = new Rectangle(polyFace.getBounds());
        // This cheap bounding-box reject against the screen outline runs before the per-pixel
        // loop.
        if (!polyScrn.intersects(rect)) {
            return;
        } // 重ならぬ→対域外
        xmin = (int) rect.getX();//矩形描画域
        ymin = (int) rect.getY();
        xmax = xmin + (int) rect.getWidth();
        ymax = ymin + (int) rect.getHeight();
        // The bounds are clamped to the image so that x + y*bimgW stays inside pixAll. The loops
        // treat xmax and ymax as exclusive.
        xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
        ymin = ymin < 0 ? 0 : ymin;
        xmax = xmax > bimgW ? bimgW : xmax;
        ymax = ymax > bimgH ? bimgH : ymax;
        // For unit vectors the dot product is in [-1,1], so illumination is in 0..160. A normal
        // opposite the ray gives 0, meaning no darkening. A normal along the ray gives 160.
        illumination = (int) ((rayL * f.nx + rayM * f.ny + rayN * f.nz + 1.0) * 80.);
        // Each channel of col is lowered by illumination and floored at 0. For example, 200 with
        // illumination 40 gives 160.
        rmin = ((col >> 16) & 0xff) > illumination ? ((col >> 16) & 0xff) - illumination : 0;
        gmin = ((col >> 8) & 0xff) > illumination ? ((col >> 8) & 0xff) - illumination : 0;
        bmin = (col & 0xff) > illumination ? (col & 0xff) - illumination : 0;
        // The face colour is weighted by alpha and the existing pixel by rest = 1 - alpha. With
        // alpha 0.75, a face channel of 160 and a pixel channel of 100 give 120 + 25 = 145.
        r = rmin * alpha;
        g = gmin * alpha;
        b = bmin * alpha;
        for (int y = ymin; y < ymax; y++) {
            int ybimgW = y * bimgW;
            for (int x = xmin; x < xmax; x++) {
                if (polyFace.contains(x, y)) {
                    rmin = (int) (r + rest * ((pixAll[x + ybimgW] >> 16) & 0xff));
                    gmin = (int) (g + rest * ((pixAll[x + ybimgW] >> 8) & 0xff)); // 濃淡表現
                    bmin = (int) (b + rest * (pixAll[x + ybimgW] & 0xff));
                    // Only the upper end is clamped before packing into 0xRRGGBB.
                    rmin = rmin > 255 ? 255 : rmin;
                    gmin = gmin > 255 ? 255 : gmin;
                    bmin = bmin > 255 ? 255 : bmin;
                    pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8) | bmin;
                }
            }
        }
    }
    // 地面のサーフェスモデル要素のスクリーン上
    // 射影画像を競合処理して着彩
    void paintFace_s(Polygon[] ff, int n) {
        // Darkens the ground under each of the first n polygons by 10 per channel. xpoints and
        // ypoints are read as x and z on the plane y = 0.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        for (int k = 0; k < n; k++) {
            overscnhit = false;
            xx = new int[ff[k].npoints];
            yy = new int[ff[k].npoints];
            for (int i = 0; i < ff[k].npoints; i++) {
                if (PRJ.displayPos(ff[k].xpoints[i], 0.0, ff[k].ypoints[i])) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                    continue;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            } // 要素の一部が対域外
            polyFace = new Polygon(xx, yy, ff[k].npoints);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y)) {
                        // A pixel already darkened is skipped, so overlapping shadows do not
                        // stack. Once a flag is set, later calls skip that pixel until the array
                        // is cleared.
                        if (isPaintedOnGrnd[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        // Each channel drops by 10 and is floored at 0. For example, 0x0A0514
                        // becomes 0x000004.
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 10;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 10; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 10;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8) | bmin;//着彩
                        isPaintedOnGrnd[x + ybimgW] = true;
                    }
                }
            }
        }
    }

    //空給面のサーフェスモデル要素のスクリーン上
    // 射影画像を競合処理して着彩
    void paintFace_s(Face[] ff, int n) {
        // Casts the first n faces along the light ray onto the ground plane y = 0 and darkens that
        // area by 10.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, zp;
        for (int k = 0; k < n; k++) {
            // Faces whose normal does not point against the ray get no light, so they cast nothing
            // here.
            if (rayL * ff[k].nx + rayM * ff[k].ny + rayN * ff[k].nz >= 0.0) {
                continue;
            } // 逆向きの面
            overscnhit = false;
            xx = new int[ff[k].vn];
            yy = new int[ff[k].vn];
            for (int i = 0; i < ff[k].vn; i++) {//スクリーンは(xz平面の xy平面)
                // Moves a vertex along the ray until y reaches 0, with t = -ry/rayM. For example,
                // (0,10,0) gives t = 10√3 and lands at x = 10, z = -10.
                xp = -rayL * ff[k].v[i].ry / rayM + ff[k].v[i].rx;
                zp = -rayN * ff[k].v[i].ry / rayM + ff[k].v[i].rz;
                if (PRJ.displayPos(xp, 0.0, zp)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            } // 要素の一部が対域外
            polyFace = new Polygon(xx, yy, ff[k].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y)) {
                        // This shares isPaintedOnGrnd with the Polygon overload, so shadows from
                        // polygons and from faces together darken a pixel only once.
                        if (isPaintedOnGrnd[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 10;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 10; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 10;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8)
                                | bmin;//着彩
                        isPaintedOnGrnd[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 建物サーフェスモデル要素の着彩
    void paintBldgFace_s(int m, Face f, int nm, int[] ff) {
        // Projects faces ff[0..nm-1] of bldg[m] along the ray onto the plane of f, then darkens by
        // 20 where the result overlaps polyFaceOnScrn.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        for (int k = 0; k < nm; k++) {
            xx = new int[bldg[m].faces[ff[k]].vn];
            yy = new int[bldg[m].faces[ff[k]].vn];
            overscnhit = false;
            for (int i = 0; i < bldg[m].faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = bldg[m].faces[ff[k]].v[i].rx;
                yp = bldg[m].faces[ff[k]].v[i].ry;
                zp = bldg[m].faces[ff[k]].v[i].rz;
                // t is the ray distance from the vertex to the plane through f.v[0] with normal f.
                // The divisor is f's normal dotted with the ray, so f must not lie parallel to the
                // ray.
                t = (f.nx * (f.v[0].rx - xp) + f.ny * (f.v[0].ry - yp) + f.nz
                        * (f.v[0].rz - zp)) / (f.nx * rayL + f.ny * rayM + f.nz
                        * rayN);
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            polyFace = new Polygon(xx, yy, bldg[m].faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            // Three bounding tests reject a shadow early if it misses the receiving outline, its
            // bounds, or the screen. The exact per-pixel test follows.
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    // A pixel must lie inside both the cast shadow and the receiving outline.
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        // isPaintedOnObj is separate from the ground flags, so a pixel can be
                        // darkened once as ground and once as an object.
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8)
                                | bmin;//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 建物サーフェスモデル要素の着彩（重複回避モード）
    void paintBldgFace_s(Face f, int[]mm, int[]ff, int nm) {
        // Same as the single-building overload, but face k comes from building mm[k]. mm and ff
        // are parallel and must both hold at least nm entries.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int m, xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        for (int k = 0; k < nm; k++) {
            m = mm[k];int ffk = ff[k];
            xx = new int[bldg[m].faces[ffk].vn];
            yy = new int[bldg[m].faces[ffk].vn];
            overscnhit = false;
            for (int i = 0; i < bldg[m].faces[ffk].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = bldg[m].faces[ffk].v[i].rx;
                yp = bldg[m].faces[ffk].v[i].ry;
                zp = bldg[m].faces[ffk].v[i].rz;
                t = (f.nx * (f.v[0].rx - xp) + f.ny * (f.v[0].ry - yp) + f.nz
                        * (f.v[0].rz - zp)) / (f.nx * rayL + f.ny * rayM + f.nz
                        * rayN);
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            polyFace = new Polygon(xx, yy, bldg[m].faces[ffk].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8)
                                | bmin;//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 飛行艇サーフェスモデル要素の着彩
    void paintCraftFace_s(Face f, int nm, int[]ff) {
        // Casts the craft faces listed in ff onto the plane of f and darkens the overlap by 20.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;// 光線と面の交点（スクリーンxy面）
        int rcn = 0;
        double px = f.nx;
        double py = f.ny;
        double pz = f.nz;
        double pxa = f.v[0].rx;
        double pya = f.v[0].ry;
        double pza = f.v[0].rz;
        for (int k = 0; k < nm; k++) {
            // Faces turned away from the light are skipped.
            if (rayL * craft.faces[ff[k]].nx + rayM * craft.faces[ff[k]].ny + rayN *
                    craft.faces[ff[k]].nz >= 0.0) {
                continue;
            }
            xx = new int[craft.faces[ff[k]].vn];
            yy = new int[craft.faces[ff[k]].vn];
            overscnhit = false;
            rcn = 0;
            for (int i = 0; i < craft.faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = craft.faces[ff[k]].v[i].rx;
                yp = craft.faces[ff[k]].v[i].ry;
                zp = craft.faces[ff[k]].v[i].rz;
                t = (px * (pxa - xp) + py * (pya - yp) + pz * (pza - zp)) /
                        (px * rayL + py * rayM + pz * rayN);
                // Because the ray has unit length, this sum equals t. It counts vertices whose t
                // is negative, meaning the plane of f lies toward the light from them.
                if (rayL * t * rayL + rayM * t * rayM + rayN * t * rayN < 0.0) {
                    rcn++;
                }
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            // The face is skipped only when every vertex has t < 0. A face with just some negative
            // vertices is still drawn from all its projected points. This check runs after the
            // range check, so a partial count never reaches it.
            if (rcn == craft.faces[ff[k]].vn) {
                continue;
            } // 全頂点で t<0 →着彩しない
            polyFace = new Polygon(xx, yy, craft.faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8) | bmin;//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }

    // 飛行船サーフェスモデル要素の着彩
    void paintShipFace_s(Face f, int nm, int[]ff) {
        // Casts the airship faces listed in ff onto the plane of f and darkens the overlap by 20.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        double px = f.nx;
        double py = f.ny;
        double pz = f.nz;
        double pxa = f.v[0].rx;
        double pya = f.v[0].ry;
        double pza = f.v[0].rz;
        for (int k = 0; k < nm; k++) {
            if (rayL * ship.faces[ff[k]].nx + rayM * ship.faces[ff[k]].ny + rayN *
                    ship.faces[ff[k]].nz >= 0.0) {
                continue;
            }
            xx = new int[ship.faces[ff[k]].vn];
            yy = new int[ship.faces[ff[k]].vn];
            overscnhit = false;
            for (int i = 0; i < ship.faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = ship.faces[ff[k]].v[i].rx;
                yp = ship.faces[ff[k]].v[i].ry;
                zp = ship.faces[ff[k]].v[i].rz;
                t = (px * (pxa - xp) + py * (pya - yp) + pz * (pza - zp)) /
                        (px * rayL + py * rayM + pz * rayN);
                // This is stricter than the craft version: a single vertex with t < 0 drops the
                // whole face.
                if (rayL * t * rayL + rayM * t * rayM + rayN * t * rayN < 0.0) {
                    overscnhit = true; break; // 太陽に背を向け面
                }
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            }
            polyFace = new Polygon(xx, yy, ship.faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (rmin << 16) | (gmin << 8) | bmin;//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }

	
	/**
	 * 車 iidx の面 k[0..j) とタイヤの影を face の上に落とす
	 */
	void paintCarFace_s(int iidx, Face face, int j, int[] k) {
		/*
		 * 影を落とす面の法線と基準点
		 */
		double nx = face.nx;
		double ny = face.ny;
		double nz = face.nz;
		double sx = face.v[0].rx;
		double sy = face.v[0].ry;
		double sz = face.v[0].rz;
		double t;
		for(int p = 0; p<j; p++) {
			/*
			 * 光の当たらない向きの面は飛ばす
			 */
			if( rayL*car[iidx].faces[k[p]].nx + rayM*car[iidx].faces[k[p]].ny + rayN*car[iidx].faces[k[p]].nz >= 0 ) continue;
			/*
			 * このポリゴン(ポリエリア)の各頂点を
			 * 列挙するための定数
			 */
			final int intsN = car[iidx].faces[k[p]].vn;
			/*
			 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
			 */
			final int[] intsX = new int[intsN];
			final int[] intsY = new int[intsN];
			int intk;
			/*
			 * ポリゴン(スリーエリア)の一つの頂点座標
			 */
			double vx;
			double vy;
			double vz;
			for(intk = 0; intk<intsN; intk++) {
				vx = car[iidx].faces[k[p]].v[intk].rx;
				vy = car[iidx].faces[k[p]].v[intk].ry;
				vz = car[iidx].faces[k[p]].v[intk].rz;
				// Parameter along the light ray where it meets the plane of face, from n·(v +
				// t·ray − s) = 0, so t = n·(s − v)/(n·ray). The same plane and ray serve every
				// vertex, so only the numerator changes.
				t = (nx*(sx - vx) + ny*(sy - vy) + nz*(sz - vz))/(nx*rayL + ny*rayM + nz*rayN);
				// Since the ray has length 1, this sum equals t, so the test is t < 0. The
				// plane lies against the light from this vertex, and the whole polygon casts no
				// shadow here.
				if( rayL*t*rayL + rayM*t*rayM + rayN*t*rayN < 0 ) {
					// Setting -1 makes the intk == intsN test below fail, which drops the whole
					// polygon rather than drawing it with missing vertices.
					intk = -1;
					break;
				}
				
				vx += t*rayL;
				vy += t*rayM;
				vz += t*rayN;
				// A vertex that cannot be placed on the display also drops the whole polygon.
				if(!PRJ.displayPos(vx, vy, vz)) {
					intk = -1;
					break;
				}
				
				intsX[intk] = PRJ.dcx+gcx;
				intsY[intk] = PRJ.dcy+gcy;
			}
			// Holds only when every vertex was projected, because each break first sets intk to
			// -1.
			if(intk == intsN) {
				final Polygon intPol = new Polygon(intsX, intsY, intsN);
				final Rectangle intRect = new Rectangle(intPol.getBounds());
				// Cheap bounding-box rejects run before the per-pixel contains tests.
				if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
				if( !polyScrn.intersects(intRect) ) continue;
				int intdi = (int) intRect.getX();
				int intdj = (int) intRect.getY();
				// The end is taken from the unclamped start, so the lower clamps below must stay
				// after this. Example: x = -5, width 20 gives end 15, then start 0, so columns
				// 0..14 are scanned.
				final int intdiEnd = intdi + (int) intRect.getWidth();
				final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
				final int intdjEnd = intdj + (int) intRect.getHeight();
				final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
				if(intdi<0) intdi = 0;
				if(intdj<0) intdj = 0;
				int intPxIdx;
				for(int djj = intdj; djj<intdjMax; djj++) {
					// pixAll is row-major with stride bimgW, so the pixel index is row*bimgW +
					// column.
					intPxIdx = djj*bimgW;
					for(int dii = intdi; dii<intdiMax; dii++) {
						if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
							/*
							 * 色変換
							 */
							if(!isPaintedOnObj[intPxIdx + dii]) {
								// Each channel drops by 20 and floors at 0. Example: 0x808080
								// becomes 0x6C6C6C, and a channel of 15 becomes 0. The top byte of
								// the result is always 0.
								final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
								final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
								final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
								pixAll[intPxIdx + dii] =
										(intRed < 0 ? 0 : intRed) << 16
										| (intGreen < 0 ? 0 : intGreen) << 8
										| (intBlue < 0 ? 0 : intBlue);
								isPaintedOnObj[intPxIdx + dii] = true;
							}
						}
					}
				}
			}
		}
		
		/*
		 * タイヤのポリゴンの影
		 */
		for(int m = 0; m<4; m++) {
			for(int n = 0; n<2; n++) {
				if( rayL*car[iidx].wheelFaces[m][n].nx + rayM*car[iidx].wheelFaces[m][n].ny + rayN*car[iidx].wheelFaces[m][n].nz >= 0 ) continue;
				/*
				 * このポリゴン(ポリエリア)の各頂点を
				 * 列挙するための定数
				 */
				final int intsN = car[iidx].wheelFaces[m][n].vn;
				/*
				 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
				 */
				final int[] intsX = new int[intsN];
				final int[] intsY = new int[intsN];
				int intk;
				/*
				 * ポリゴン(スリーエリア)の一つの頂点座標
				 */
				double vx;
				double vy;
				double vz;
				for(intk = 0; intk<intsN; intk++) {
					vx = car[iidx].wheelFaces[m][n].v[intk].rx;
					vy = car[iidx].wheelFaces[m][n].v[intk].ry;
					vz = car[iidx].wheelFaces[m][n].v[intk].rz;
					t = (nx*(sx - vx) + ny*(sy - vy) + nz*(sz - vz))/(nx*rayL + ny*rayM + nz*rayN);
					if( rayL*t*rayL + rayM*t*rayM + rayN*t*rayN < 0 ) {
						intk = -1;
						break;
					}
					
					vx += t*rayL;
					vy += t*rayM;
					vz += t*rayN;
					if(!PRJ.displayPos(vx, vy, vz)) {
						intk = -1;
						break;
					}
					
					intsX[intk] = PRJ.dcx+gcx;
					intsY[intk] = PRJ.dcy+gcy;
				}
				if(intk == intsN) {
					final Polygon intPol = new Polygon(intsX, intsY, intsN);
					final Rectangle intRect = new Rectangle(intPol.getBounds());
					if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
					if( !polyScrn.intersects(intRect) ) continue;
					int intdi = (int) intRect.getX();
					int intdj = (int) intRect.getY();
					final int intdiEnd = intdi + (int) intRect.getWidth();
					final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
					final int intdjEnd = intdj + (int) intRect.getHeight();
					final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
					if(intdi<0) intdi = 0;
					if(intdj<0) intdj = 0;
					int intPxIdx;
					for(int djj = intdj; djj<intdjMax; djj++) {
						intPxIdx = djj*bimgW;
						for(int dii = intdi; dii<intdiMax; dii++) {
							if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
								/*
								 * 色変換
								 */
								if(!isPaintedOnObj[intPxIdx + dii]) {
									final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
									final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
									final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
									pixAll[intPxIdx + dii] =
											(intRed < 0 ? 0 : intRed) << 16
											| (intGreen < 0 ? 0 : intGreen) << 8
											| (intBlue < 0 ? 0 : intBlue);
									isPaintedOnObj[intPxIdx + dii] = true;
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 複数の車の面 (車 iidxs[p] の面 k[p], p &lt; j) と
	 * 車 iidxs_w[p] (p &lt; j_w) のタイヤの影を face の上に落とす
	 */
	void paintCarFace_s(final Face face, final int[] iidxs, final int[] k, final int j, final int[] iidxs_w, final int j_w) {
		/*
		 * 影を落とす面の法線と基準点
		 */
		double nx = face.nx;
		double ny = face.ny;
		double nz = face.nz;
		double sx = face.v[0].rx;
		double sy = face.v[0].ry;
		double sz = face.v[0].rz;
		double t;
		for(int p = 0; p<j; p++) {
			final int iidx = iidxs[p];
			/*
			 * 光の当たらない向きの面は飛ばす
			 */
			if( rayL*car[iidx].faces[k[p]].nx + rayM*car[iidx].faces[k[p]].ny + rayN*car[iidx].faces[k[p]].nz >= 0 ) continue;
			/*
			 * このポリゴン(ポリエリア)の各頂点を
			 * 列挙するための定数
			 */
			final int intsN = car[iidx].faces[k[p]].vn;
			/*
			 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
			 */
			final int[] intsX = new int[intsN];
			final int[] intsY = new int[intsN];
			int intk;
			/*
			 * ポリゴン(スリーエリア)の一つの頂点座標
			 */
			double vx;
			double vy;
			double vz;
			for(intk = 0; intk<intsN; intk++) {
				vx = car[iidx].faces[k[p]].v[intk].rx;
				vy = car[iidx].faces[k[p]].v[intk].ry;
				vz = car[iidx].faces[k[p]].v[intk].rz;
				t = (nx*(sx - vx) + ny*(sy - vy) + nz*(sz - vz))/(nx*rayL + ny*rayM + nz*rayN);
				if( rayL*t*rayL + rayM*t*rayM + rayN*t*rayN < 0 ) {
					intk = -1;
					break;
				}
				
				vx += t*rayL;
				vy += t*rayM;
				vz += t*rayN;
				if(!PRJ.displayPos(vx, vy, vz)) {
					intk = -1;
					break;
				}
				
				intsX[intk] = PRJ.dcx+gcx;
				intsY[intk] = PRJ.dcy+gcy;
			}
			if(intk == intsN) {
				final Polygon intPol = new Polygon(intsX, intsY, intsN);
				final Rectangle intRect = new Rectangle(intPol.getBounds());
				if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
				if( !polyScrn.intersects(intRect) ) continue;
				int intdi = (int) intRect.getX();
				int intdj = (int) intRect.getY();
				final int intdiEnd = intdi + (int) intRect.getWidth();
				final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
				final int intdjEnd = intdj + (int) intRect.getHeight();
				final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
				if(intdi<0) intdi = 0;
				if(intdj<0) intdj = 0;
				int intPxIdx;
				for(int djj = intdj; djj<intdjMax; djj++) {
					intPxIdx = djj*bimgW;
					for(int dii = intdi; dii<intdiMax; dii++) {
						if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
							/*
							 * 色変換
							 */
							if(!isPaintedOnObj[intPxIdx + dii]) {
								final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
								final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
								final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
								pixAll[intPxIdx + dii] =
										(intRed < 0 ? 0 : intRed) << 16
										| (intGreen < 0 ? 0 : intGreen) << 8
										| (intBlue < 0 ? 0 : intBlue);
								isPaintedOnObj[intPxIdx + dii] = true;
							}
						}
					}
				}
			}
		}
		
		/*
		 * タイヤのポリゴンの影
		 */
		for(int p = 0; p<j_w; p++) {
			// Wheel shadows are cast for every car in iidxs_w, independent of which body faces
			// were listed.
			final int iidx = iidxs_w[p];
			for(int m = 0; m<4; m++) {
				for(int n = 0; n<2; n++) {
					if( rayL*car[iidx].wheelFaces[m][n].nx + rayM*car[iidx].wheelFaces[m][n].ny + rayN*car[iidx].wheelFaces[m][n].nz >= 0 ) continue;
					/*
					 * このポリゴン(ポリエリア)の各頂点を
					 * 列挙するための定数
					 */
					final int intsN = car[iidx].wheelFaces[m][n].vn;
					/*
					 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
					 */
					final int[] intsX = new int[intsN];
					final int[] intsY = new int[intsN];
					int intk;
					/*
					 * ポリゴン(スリーエリア)の一つの頂点座標
					 */
					double vx;
					double vy;
					double vz;
					for(intk = 0; intk<intsN; intk++) {
						vx = car[iidx].wheelFaces[m][n].v[intk].rx;
						vy = car[iidx].wheelFaces[m][n].v[intk].ry;
						vz = car[iidx].wheelFaces[m][n].v[intk].rz;
						t = (nx*(sx - vx) + ny*(sy - vy) + nz*(sz - vz))/(nx*rayL + ny*rayM + nz*rayN);
						if( rayL*t*rayL + rayM*t*rayM + rayN*t*rayN < 0 ) {
							intk = -1;
							break;
						}
						
						vx += t*rayL;
						vy += t*rayM;
						vz += t*rayN;
						if(!PRJ.displayPos(vx, vy, vz)) {
							intk = -1;
							break;
						}
						
						intsX[intk] = PRJ.dcx+gcx;
						intsY[intk] = PRJ.dcy+gcy;
					}
					if(intk == intsN) {
						final Polygon intPol = new Polygon(intsX, intsY, intsN);
						final Rectangle intRect = new Rectangle(intPol.getBounds());
						if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
						if( !polyScrn.intersects(intRect) ) continue;
						int intdi = (int) intRect.getX();
						int intdj = (int) intRect.getY();
						final int intdiEnd = intdi + (int) intRect.getWidth();
						final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
						final int intdjEnd = intdj + (int) intRect.getHeight();
						final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
						if(intdi<0) intdi = 0;
						if(intdj<0) intdj = 0;
						int intPxIdx;
						for(int djj = intdj; djj<intdjMax; djj++) {
							intPxIdx = djj*bimgW;
							for(int dii = intdi; dii<intdiMax; dii++) {
								if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
									/*
									 * 色変換
									 */
									if(!isPaintedOnObj[intPxIdx + dii]) {
										final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
										final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
										final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
										pixAll[intPxIdx + dii] =
												(intRed < 0 ? 0 : intRed) << 16
												| (intGreen < 0 ? 0 : intGreen) << 8
												| (intBlue < 0 ? 0 : intBlue);
										isPaintedOnObj[intPxIdx + dii] = true;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 中心 (cmx, cmy)、半径 gR の円を
	 * 色 intColor、不透明度 alpha で画素に重ねる
	 */
	private void paintCircle(final int cmx, final int cmy, final int gR, final int intColor, final double alpha) {
		// Blend is out = color·alpha + old·(1 − alpha). Example: color channel 255, alpha 0.25,
		// old 100 gives 63.75 + 75 = 138.75, stored as 138.
		double colorR = (intColor >> 16 & 255)*alpha;
		double colorG = (intColor >> 8 & 255)*alpha;
		double colorB = (intColor & 255)*alpha;
		double rest = 1.0-alpha;
		int intIdx;
		int intk;
		int intNewx;
		int intNewy;
		int intCR;
		int intCG;
		int intCB;
		// Paints square rings of growing radius. The centre pixel, radius 0, is never painted, and
		// neither are rings from gR up.
		for(int radius = 1; radius<gR; radius++) {
			// Four points per step cover the four sides of the ring. Each side has 2·radius
			// pixels, so the 8·radius ring pixels are each visited exactly once.
			for(int i = 0; i< 2*radius; i++) {
				intk = -radius+1+i;
				// One test serves all four points, since they are the same offset rotated by 90°.
				if(distancePP(intk, -radius, 0) > gR) continue;
				intNewx = cmx + intk;
				intNewy = cmy - radius;
				// The index stays inside pixAll only while polyScrn lies within the bimgW × bimgH
				// buffer.
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (colorR + (pixAll[intIdx] >> 16 & 255)*rest);
					intCG = (int) (colorG + (pixAll[intIdx] >> 8 & 255)*rest);
					intCB = (int) (colorB + (pixAll[intIdx] & 255)*rest);
					// Only the upper bound is clamped. With alpha between 0 and 1 the sum cannot
					// go below 0. The top byte is always 0.
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx - intk;
				intNewy = cmy + radius;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (colorR + (pixAll[intIdx] >> 16 & 255)*rest);
					intCG = (int) (colorG + (pixAll[intIdx] >> 8 & 255)*rest);
					intCB = (int) (colorB + (pixAll[intIdx] & 255)*rest);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx - radius;
				intNewy = cmy - intk;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (colorR + (pixAll[intIdx] >> 16 & 255)*rest);
					intCG = (int) (colorG + (pixAll[intIdx] >> 8 & 255)*rest);
					intCB = (int) (colorB + (pixAll[intIdx] & 255)*rest);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx + radius;
				intNewy = cmy + intk;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (colorR + (pixAll[intIdx] >> 16 & 255)*rest);
					intCG = (int) (colorG + (pixAll[intIdx] >> 8 & 255)*rest);
					intCB = (int) (colorB + (pixAll[intIdx] & 255)*rest);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
			}
		}
	}
	
	/**
	 * Blends intColor with opacity alpha into every buffer pixel inside polygon, using the same
	 * formula as paintCircle.
	 */
	private void paintPolygon(final Polygon polygon, final int intColor, final double alpha) {
		final Rectangle rect = new Rectangle(polygon.getBounds());
		// Polygons wholly off screen return before any pixel work.
		if(!polyScrn.intersects(rect)) return;
		final int intHeight = (int) rect.getHeight();
		final int intWidth = (int) rect.getWidth();
		final int intZx = (int)rect.getX();
		final int intZy = (int)rect.getY();
		double colorR = (intColor >> 16 & 255)*alpha;
		double colorG = (intColor >> 8 & 255)*alpha;
		double colorB = (intColor & 255)*alpha;
		double rest = 1.0-alpha;
		int intIdx;
		int intNewx;
		int intNewy;
		int intCR;
		int intCG;
		int intCB;
		for(int i = 0; i<intHeight; i++) {
			intNewy = intZy+i;
			// Rows only increase, so the first row past the bottom ends the scan. Rows above the
			// top are skipped one by one.
			if(intNewy >= bimgH) break;
			if(intNewy < 0) continue;
			intIdx = intNewy*bimgW;
			for(int j = 0; j<intWidth; j++) {
				intNewx = intZx+j;
				// Columns past the right edge end the row, and columns left of 0 are skipped.
				if(intNewx >= bimgW) break;
				if(intNewx < 0) continue;
				if(polygon.contains(intNewx, intNewy)) {
					intCR = (int) (colorR + (pixAll[intIdx + intNewx] >> 16 & 255)*rest);
					intCG = (int) (colorG + (pixAll[intIdx + intNewx] >> 8 & 255)*rest);
					intCB = (int) (colorB + (pixAll[intIdx + intNewx] & 255)*rest);
					pixAll[intIdx + intNewx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
			}
		}
	}


	/**
	 * Blends colour c into the existing pixels with weight v: v = 1 replaces the pixel and v = 0
	 * leaves it unchanged. For example, with v = 0.25, a channel of 200 over 40 gives 200*0.25 +
	 * 40*0.75 = 80.
	 */
	private void drawLine(int x1, int y1, int x2, int y2, int c, double v) {
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;
		double vv = 1 - v;
		int index, r, g, b;
		int xx = 0, yy = 0;
		int xBegin, xEnd, yBegin, yEnd, xx0, xx1, yy0, yy1;
		double kk = 0;

		if (x1 < x2)
		{
			xBegin = x1;
			xEnd = x2;
		}
		else
		{
			xBegin = x2;
			xEnd = x1;
		}
		if (y1 < y2)
		{
			yBegin = y1;
			yEnd = y2;
		}
		else
		{
			yBegin = y2;
			yEnd = y1;
		}
		// Pixel counts include both ends. The longer span picks the loop axis, so each step moves
		// one pixel and steep lines leave no gaps.
		xx0 = xEnd - xBegin + 1;
		yy0 = yEnd - yBegin + 1;

		// perform interpolation
		if (xx0 > yy0) // X loop & Y interpolation
		{
			// This branch needs xx0 >= 2, so x1 != x2 and the division is by a nonzero value.
			kk = (double)(y1 - y2) / (x1 - x2);

			// A horizontal line lying wholly above or below the image draws nothing.
			if (kk == 0 && (y1 < 0 || y1 >= bimgH)) return;
			// skip the part of the line that lies outside the image
			if (xBegin < 0) xx = -xBegin;
			// Jumps straight to where the line crosses row 0 (rising slope) or row bimgH (falling
			// slope). For a rising slope this solves kk*(x - x2) + y2 = 0 for x.
			if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
			else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

			for ( ; xx < xx0; xx++)
			{
				xx1 = xx + xBegin;
				if (xx1 < 0) continue;
				if (xx1 >= bimgW) break;
				yy1 = (int)(kk * (xx1 - x2) + y2);

				// With a rising slope, rows above the image come before the visible part, and rows
				// below come after it. With a falling slope it is the other way round.
				if (kk > 0 && yy1 < 0) continue;
				if (kk > 0 && yy1 >= bimgH) break;
				if (kk < 0 && yy1 < 0) break;
				if (kk < 0 && yy1 >= bimgH) continue;

				// pixAll is row-major, bimgW pixels per row, packed as 0xRRGGBB. Each channel is
				// clamped to 255.
				index = yy1 * bimgW + xx1;
				r = (int)(rr * v + (pixAll[index] >> 16 & 0xFF) * vv);
				g = (int)(gg * v + (pixAll[index] >> 8 & 0xFF) * vv);
				b = (int)(bb * v + (pixAll[index] & 0xFF) * vv);
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
		else // Y loop & X interpolation
		{
			// Equal rows here mean a single point, which takes slope 0.
			kk = (y1 == y2) ? 0 : (double)(x1 - x2) / (y1 - y2);

			if (kk == 0 && (x1 < 0 || x1 >= bimgW)) return;
			// skip the part of the line that lies outside the image
			if (yBegin < 0) yy = -yBegin;
			if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
			else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

			for ( ; yy < yy0; yy++)
			{
				yy1 = yy + yBegin;
				if (yy1 < 0) continue;
				if (yy1 >= bimgH) break;
				xx1 = (int)(kk * (yy1 - y2) + x2);

				if (kk > 0 && xx1 < 0) continue;
				if (kk > 0 && xx1 >= bimgW) break;
				if (kk < 0 && xx1 < 0) break;
				if (kk < 0 && xx1 >= bimgW) continue;

				index = yy1 * bimgW + xx1;
				r = (int)(rr * v + (pixAll[index] >> 16 & 0xFF) * vv);
				g = (int)(gg * v + (pixAll[index] >> 8 & 0xFF) * vv);
				b = (int)(bb * v + (pixAll[index] & 0xFF) * vv);
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
	}

	/**
	 * Draws a 3D segment. Its brightness runs linearly from the ppr of one end to the ppr of the
	 * other.
	 */
	private void drawLine(int[] p1, int[] p2, int c) {
		if (Projector.eyeY <= 0) return;
		int index;
		Projector pp1 = new Projector(), pp2 = new Projector();
		boolean isVisible1 = pp1.displayPos(p1[0], p1[1], p1[2]);
		boolean isVisible2 = pp2.displayPos(p2[0], p2[1], p2[2]);
		double[] pos1 = {p1[0], p1[1], p1[2]};
		double[] pos2 = {p2[0], p2[1], p2[2]};
		int x1, y1, x2, y2;
		int xx0, xx1, yy0, yy1, xx = 0, yy = 0, dy;
		int side;
		double[] dist = new double[3];
		int[] index_t = new int[2];
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;
		double kk = 0;
		double dist1, dist2;
		double ppr1, ppr2;

		// side is the axis with the largest change. The other two coordinates are stepped in
		// proportion to it.
		double max = dist[0] = p2[0] - p1[0];
		side = 0;
		for (int k = 1; k < 3; k++)
		{
			dist[k] = p2[k] - p1[k];
			if (abs(dist[k]) > abs(max))
			{
				max = dist[k];
				side = k;
			}
		}
		if (max == 0) return;
		if (side == 0)
		{
			index_t[0] = 1;
			index_t[1] = 2;
		}
		else if (side == 1)
		{
			index_t[0] = 0;
			index_t[1] = 2;
		}
		else if (side == 2)
		{
			index_t[0] = 0;
			index_t[1] = 1;
		}
		// A hidden end point moves 32 units per step towards the other end. If the two ends cross
		// before either projects, nothing is drawn.
		dy = (p1[side] < p2[side]) ? 32 : -32;
		// move hidden end points along the line until they project onto the screen
		if (!isVisible1)
		{
			while (!pp1.displayPos(pos1[0], pos1[1], pos1[2]))
			{
				pos1[side] += dy;
				if (dy * (pos1[side] - pos2[side]) > 0) return;
				pos1[index_t[0]] = (pos1[side] - p1[side]) / max * dist[index_t[0]] + p1[index_t[0]];
				pos1[index_t[1]] = (pos1[side] - p1[side]) / max * dist[index_t[1]] + p1[index_t[1]];
			}
		}
		if (!isVisible2)
		{
			while (!pp2.displayPos(pos2[0], pos2[1], pos2[2]))
			{
				pos2[side] -= dy;
				if (dy * (pos1[side] - pos2[side]) > 0) return;
				pos2[index_t[0]] = (pos2[side] - p2[side]) / max * dist[index_t[0]] + p2[index_t[0]];
				pos2[index_t[1]] = (pos2[side] - p2[side]) / max * dist[index_t[1]] + p2[index_t[1]];
			}
		}
		xx1 = pp1.dcx;
		yy1 = pp1.dcy;
		xx0 = pp2.dcx;
		yy0 = pp2.dcy;

		if (xx1 == xx0 && yy1 == yy0) return;
		// A vertical or horizontal line that lies wholly off screen is skipped. dcx and dcy are
		// offsets from the centre (gcx, gcy).
		if (xx1 == xx0 && (xx1 < -gcx || xx1 >= bimgW-gcx)) return;
		if (yy1 == yy0 && (yy1 < -gcy || yy1 >= bimgH-gcy)) return;
		x1 = xx1 + gcx;
		y1 = yy1 + gcy;
		x2 = xx0 + gcx;
		y2 = yy0 + gcy;
		ppr1 = pp1.ppr;
		ppr2 = pp2.ppr;

		// perform interpolation
		int xBegin, xEnd, yBegin, yEnd;
		if (x1 < x2)
		{
			xBegin = x1;
			xEnd = x2;
		}
		else
		{
			xBegin = x2;
			xEnd = x1;
		}
		if (y1 < y2)
		{
			yBegin = y1;
			yEnd = y2;
		}
		else
		{
			yBegin = y2;
			yEnd = y1;
		}
		xx0 = xEnd - xBegin + 1;
		yy0 = yEnd - yBegin + 1;

		if (xx0 > yy0) // X loop & Y interpolation
		{
			kk = (double)(y1 - y2) / (x1 - x2);
			if (x1 == xBegin)
			{
				// This is the change in brightness per pixel. For example, ppr 1.0 to 0.5 over 50
				// pixels gives -0.01 per step.
				dist1 = (ppr2 - ppr1) / xx0;
				dist2 = ppr1;
			}
			else
			{
				dist1 = (ppr1 - ppr2) / xx0;
				dist2 = ppr2;
			}

			if (xBegin < 0) xx = -xBegin;
			if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
			else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

			for (xx1 = xx; xx1 < xx0; xx1++)
			{
				xx = xx1 + xBegin;
				if (xx < 0) continue;
				if (xx >= bimgW) break;
				yy = (int)(kk * (xx - x2) + y2);

				if (kk > 0 && yy < 0) continue;
				if (kk > 0 && yy >= bimgH) break;
				if (kk < 0 && yy >= bimgH) continue;
				if (kk < 0 && yy < 0) break;

				index = yy * bimgW + xx;
				double v = dist1 * xx1 + dist2;
				v = (v < 0) ? 0 : v;
				int r = (int)(rr * v);
				int g = (int)(gg * v);
				int b = (int)(bb * v);
				// Only a positive c is added onto the existing pixel. Otherwise the pixel is
				// overwritten.
				if (c > 0)
				{
					r += pixAll[index] >> 16 & 0xFF;
					g += pixAll[index] >> 8 & 0xFF;
					b += pixAll[index] & 0xFF;
				}
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
		else // Y loop & X interpolation
		{
			kk = (double)(x1 - x2) / (y1 - y2);
			if (y1 == yBegin)
			{
				dist1 = (ppr2 - ppr1) / yy0;
				dist2 = ppr1;
			}
			else
			{
				dist1 = (ppr1 - ppr2) / yy0;
				dist2 = ppr2;
			}

			if (yBegin < 0) yy = -yBegin;
			if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
			else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

			for (yy1 = yy; yy1 < yy0; yy1++)
			{
				yy = yy1 + yBegin;
				if (yy < 0) continue;
				if (yy >= bimgH) break;
				xx = (int)(kk * (yy - y2) + x2);

				if (kk > 0 && xx < 0) continue;
				if (kk > 0 && xx >= bimgW) break;
				if (kk < 0 && xx >= bimgW) continue;
				if (kk < 0 && xx < 0) break;

				index = yy * bimgW + xx;

				double v = dist1 * yy1 + dist2;
				v = (v < 0) ? 0 : v;
				int r = (int)(rr * v);
				int g = (int)(gg * v);
				int b = (int)(bb * v);
				if (c > 0)
				{
					r += pixAll[index] >> 16 & 0xFF;
					g += pixAll[index] >> 8 & 0xFF;
					b += pixAll[index] & 0xFF;
				}
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
	}

	/**
	 * Paints the slip marks of all four wheels from entry iCount on. Each step reads entry i+1, so
	 * every wheel's arrays must hold more than carSlips[car] entries.
	 */
	private void paintSlip(int car, int iCount, int c)
	{
		if(Projector.eyeY <=0) return;
		int xx0 = 0, xx1, yy0, yy1, xx, yy;
		double ppr1;
		boolean visited[] = null;
		Projector pp1 = new Projector(), pp2 = new Projector();
		int r, g, b, index;
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;

		for(int i = iCount; i < carSlips[car]; i++)
		{
			for(int n = 0; n < 4; n++)
			{
				// This is reset for each wheel segment, so the additive spread lightens a pixel at
				// most once per segment.
				visited = new boolean[bimgW * bimgH];
				if(pp1.displayPos(slipWheelCX[car][n][i], 0, slipWheelCZ[car][n][i])
					&& pp2.displayPos(slipWheelCX[car][n][i+1], 0, slipWheelCZ[car][n][i+1]))
				{
					int x1 = pp1.dcx + gcx;
					int y1 = pp1.dcy + gcy;
					int x2 = pp2.dcx + gcx;
					int y2 = pp2.dcy + gcy;
					// A whole segment uses the average of its end brightnesses.
					ppr1 = (pp1.ppr + pp2.ppr) / 2;

					if(x1 == x2 && y1 == y2) continue;
					// perform interpolation
					double kk = 0;

					int xBegin, xEnd, yBegin, yEnd;
					if (x1 < x2)
					{
						xBegin = x1;
						xEnd = x2;
					}
					else
					{
						xBegin = x2;
						xEnd = x1;
					}
					if (y1 < y2)
					{
						yBegin = y1;
						yEnd = y2;
					}
					else
					{
						yBegin = y2;
						yEnd = y1;
					}
					// Unlike drawLine, the far end pixel is left out. It is drawn as the start of
					// the next segment, so the shared pixel is not lightened twice.
					xx0 = xEnd - xBegin;
					yy0 = yEnd - yBegin;

					if (xx0 > yy0) // X loop & Y interpolation
					{
						kk = (double)(y1 - y2) / (x1 - x2);
						if (kk == 0 && (y1 < 0 || y1 >= bimgH)) continue;

						xx = 0;
						if (xBegin < 0) xx = -xBegin;
						if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
						else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

						for ( ; xx < xx0; xx++)
						{
							xx1 = xx + xBegin;
							if (xx1 < 0) continue;
							if (xx1 >= bimgW) break;
							yy1 = (int)(kk * (xx1 - x2) + y2);

							if (kk > 0 && yy1 < 0) continue;
							if (kk > 0 && yy1 >= bimgH) break;
							if (kk < 0 && yy1 < 0) break;
							if (kk < 0 && yy1 >= bimgH) continue;

							index = yy1 * bimgW + xx1;
							double grass = ppr1;
							int idx = index;
							boolean done = false;
							// spread the mark upwards while it randomly fades
							while(!done)
							{
								if(idx >=0 && idx < pixAll.length && !visited[idx])
								{
									r = (int)(rr * grass + (pixAll[idx] >> 16 & 0xFF));
									g = (int)(gg * grass + (pixAll[idx] >> 8 & 0xFF));
									b = (int)(bb * grass + (pixAll[idx] & 0xFF));
									pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
									visited[idx] = true;
								}
								// Each row up keeps 80-90% of the shade. Starting at 1.0 and
								// keeping about 85% per row, the mark reaches 0.04 after roughly
								// 20 rows.
								grass *= rand.nextDouble() * 0.1 + 0.8;
								if(grass < 0.04) done = true;
								idx -= bimgW;
								// Stops before the top row, so idx never goes below zero.
								if(idx < bimgW) done = true;
							}
						}
					}
					else // Y loop & X interpolation
					{
						kk = (double)(x1 - x2) / (y1 - y2);

						if (kk == 0 && (x1 < 0 || x1 >= bimgW)) continue;
						yy = 0;
						if (yBegin < 0) yy = -yBegin;
						if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
						else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

						for ( ; yy < yy0; yy++)
						{
							yy1 = yy + yBegin;
							if (yy1 < 0) continue;
							if (yy1 >= bimgH) break;
							xx1 = (int)(kk * (yy1 - y2) + x2);

							if (kk > 0 && xx1 < 0) continue;
							if (kk > 0 && xx1 >= bimgW) break;
							if (kk < 0 && xx1 < 0) break;
							if (kk < 0 && xx1 >= bimgW) continue;

							index = yy1 * bimgW + xx1;
							int idx = index;
							double grass = ppr1;
							int xx2 = xx1;
							// spread the mark to the left, each column fading upwards
							while(grass > 0.04 && xx2 > 0)
							{
								boolean done = false;
								double shade = grass;
								idx = yy1 * bimgW + xx2;
								while(!done)
								{
									// This inner loop has no top-row stop; the bounds check keeps
									// idx inside pixAll.
									if(idx >=0 && idx < pixAll.length && !visited[idx])
									{
										r = (int)(rr * shade + (pixAll[idx] >> 16 & 0xFF));
										g = (int)(gg * shade + (pixAll[idx] >> 8 & 0xFF));
										b = (int)(bb * shade + (pixAll[idx] & 0xFF));
										pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
										visited[idx] = true;
									}
									idx -= bimgW;
									shade *= rand.nextDouble() * 0.2 + 0.8;
									if(shade < 0.04) done = true;
								}
								xx2--;
								idx = yy1 * bimgW + xx2;
								grass *= rand.nextDouble() * 0.2 + 0.6;
							}
							grass = ppr1;
							xx2 = xx1;
							idx = index;
							// spread the mark to the right, each column fading upwards
							while(grass > 0.04 && xx2 < bimgW)
							{
								boolean done = false;
								double shade = grass;
								idx = yy1 * bimgW + xx2;
								while(!done)
								{
									if(idx >=0 && idx < pixAll.length && !visited[idx])
									{
										r = (int)(rr * shade + (pixAll[idx] >> 16 & 0xFF));
										g = (int)(gg * shade + (pixAll[idx] >> 8 & 0xFF));
										b = (int)(bb * shade + (pixAll[idx] & 0xFF));
										pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
										visited[idx] = true;
									}
									shade *= rand.nextDouble() * 0.2 + 0.8;
									idx -= bimgW;
									if(shade < 0.04) done = true;
								}
								xx2++;
								idx = yy1 * bimgW + xx2;
								grass *= rand.nextDouble() * 0.2 + 0.6;
							}
						}
					}
				}
			}
		}
	}


/**
 * Game panel whose per-car state lives in parallel arrays indexed by car number; every one of them
 * must hold at least cars entries before initStage runs.
 */

	/**
	 * Fades older entries of the carNo history from the newest index carAxes[carNo] - 1 down to
	 * firstAx[carNo], so carAxes[carNo] must be at least 1; the loop also reads index n + 1, up to
	 * carAxes[carNo] itself.
	 */
	private void paintAx(int carNo) {
		if (!PRJ.displayPos(axLX[carNo][carAxes[carNo] - 1], axLY[carNo][carAxes[carNo] - 1], axLZ[carNo][carAxes[carNo] - 1])) return;
		// The projected ratio is capped at 1 so it can serve as a blend weight.
		double leftAlpha = (PRJ.ppr > 1.0) ? 1.0 : PRJ.ppr;
		if (!PRJ.displayPos(axRX[carNo][carAxes[carNo] - 1], axRY[carNo][carAxes[carNo] - 1], axRZ[carNo][carAxes[carNo] - 1])) return;
		double rightAlpha = (PRJ.ppr > 1.0) ? 1.0 : PRJ.ppr;
		int group = 0;
		// Picks which track draws first; group starts at 1, so with side 1 the left track leads.
		int side = intRand(2);
		// alternate randomly between the left and the right track
		for (int n = carAxes[carNo] - 1; n >= firstAx[carNo]; n--) {
			group++;
			int px;
			int py;
			double radius;
			double step;
			double alpha;
			// Each drawn stamp keeps 0.8 of its track's alpha for the next one, e.g. 1.0, 0.8,
			// 0.64.
			if (group % 2 == side) {
				if (!PRJ.displayPos(axLX[carNo][n + 1], axLY[carNo][n + 1], axLZ[carNo][n + 1])) return;
				px = PRJ.dcx + gcx;
				py = PRJ.dcy + gcy;
				// Older entries get a wider radius, while the faded alpha narrows it again.
				radius = axSize[carNo][n] * leftAlpha * (carAxes[carNo] - n);
				// Brings alpha to about zero at the edge, e.g. alpha 0.8 and radius 4 give step
				// 0.2 and rings of 0.6, 0.4 and 0.2.
				step = leftAlpha / radius;	//１ドット毎移動量
				alpha = leftAlpha;
				leftAlpha *= 0.8;
			} else {
				if (!PRJ.displayPos(axRX[carNo][n + 1], axRY[carNo][n + 1], axRZ[carNo][n + 1])) return;
				px = PRJ.dcx + gcx;
				py = PRJ.dcy + gcy;
				radius = axSize[carNo][n] * rightAlpha * (carAxes[carNo] - n);
				step = rightAlpha / radius;	//１ドット毎移動量
				alpha = rightAlpha;
				rightAlpha *= 0.8;
			}
			double rest = 1.0 - alpha;
			// contains() keeps every index into pixAll inside the screen, which is stored row by
			// row with stride bimgW.
			if (polyScrn.contains(px, py)) {
				int idx = py * bimgW + px;
				int r = (int) (128.0 * alpha + (pixAll[idx] >> 16 & 0xff) * rest);
				int g = (int) (136.0 * alpha + (pixAll[idx] >> 8 & 0xff) * rest);
				int b = (int) (68.0 * alpha + (pixAll[idx] & 0xff) * rest);
				// Each channel is capped at 255 so it cannot spill into the channel above it.
				pixAll[idx] = (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
				// draw square rings outward, fading with the distance from the centre
				for (int m = 1; m < radius; m++) {
					alpha -= step;
					double restM = 1.0 - alpha;
					// Ring m has four sides of 2m pixels each; only the top-side offset is tested,
					// and the other three sides are that offset turned by quarter turns.
					for (int p = 0; p < 2 * m; p++) {
						if (!(distancePP(-m + 1 + p, -m, 0) > radius)) {
							int x = px - m + 1 + p;
							int y = py - m;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + m - 1 - p;
							y = py + m;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px - m;
							y = py + m - 1 - p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + m;
							y = py - m + 1 + p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * last indexes the six-entry colour tables as well as the smoke arrays, so it must not exceed
	 * 5.
	 */
	private void paintSmoke(double intensity, double scale, int last) {
		int puffR[] = {0xff, 0xee, 0xee, 0xdd, 0xdd, 0xcc};
		int puffG[] = {0xff, 0xee, 0xee, 0xdd, 0xdd, 0xcc};
		int puffB[] = {0xff, 0xff, 0xee, 0xee, 0xdd, 0xdd};
		Projector project = new Projector();
		for (int m = 0; m <= last; m++) {
			// Each puff is drawn at its left or its right point, chosen at random.
			if (intRand(2) == 0) {
				if (!project.displayPos(smokeLX[m], smokeLY[m], smokeLZ[m])) return;
			} else if (!project.displayPos(smokeRX[m], smokeRY[m], smokeRZ[m])) {
				return;
			}
			int px = project.dcx + gcx;
			int py = project.dcy + gcy;
			if (polyScrn.contains(px, py)) {
				// A size of 0 or 1 paints only the centre pixel; intRand(size) is only reached
				// when size is at least 2.
				int size = (int) (smokeSize[m] * scale);
				double step = intensity / size;	// １ドット毎の濃さ
				double alpha = intensity;
				// Intensity only decays for puffs that land on screen.
				intensity *= 0.8;
				double rest = 1.0 - alpha;
				int idx = py * bimgW + px;
				int r = (int) (puffR[m] * alpha + (pixAll[idx] >> 16 & 0xff) * rest);
				int g = (int) (puffG[m] * alpha + (pixAll[idx] >> 8 & 0xff) * rest);
				int b = (int) (puffB[m] * alpha + (pixAll[idx] & 0xff) * rest);
				pixAll[idx] = (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
				// draw square rings outward with a ragged edge
				for (int n = 1; n < size; n++) {
					alpha -= step;
					double restN = 1.0 - alpha;
					// Alpha is the same around a whole ring, so the colour term is computed once
					// per ring.
					double rcolorR = puffR[m] * alpha;
					double rcolorG = puffG[m] * alpha;
					double rcolorB = puffB[m] * alpha;
					for (int p = 0; p < 2 * n; p++) {
						// Lowering the cutoff by up to a quarter of size for each pixel gives the
						// edge its ragged look.
						if (!(distancePP(-n + 1 + p, -n, 0) > size - intRand(size) / 4)) {
							int x = px - n + 1 + p;
							int y = py - n;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + n - 1 - p;
							y = py + n;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px - n;
							y = py + n - 1 - p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + n;
							y = py - n + 1 + p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike the other painters, opacity here follows the distance from the centre rather than the
	 * ring number, so the blob comes out round.
	 */
	private void paintCloud(int n, int k, double alpha) {
		// radius must be at least 1 because alphas[0] is read below.
		int radius = cloudSR[n][k];
		int cx = cloudSX[n][k];
		int cy = cloudSY[n][k];
		int colR = cloudCol[n][k] >> 16 & 0xff;
		int colG = cloudCol[n][k] >> 8 & 0xff;
		int colB = cloudCol[n][k] & 0xff;
		double[] alphas = new double[radius];
		double[] rests = new double[radius];
		// alpha is capped at 1 so the centre is never more than fully opaque.
		double centreAlpha = (alpha < 1.0) ? alpha : 1.0;
		// opacity by distance from the centre
		for (int m = 0; m < radius; m++) {
			// For example, radius 4 and centreAlpha 1 give 1.0, 0.75, 0.5 and 0.25.
			alphas[m] = (double) (radius - m) / radius * centreAlpha;
			rests[m] = 1.0 - alphas[m];
		}
		// The centre pixel skips the polyScrn check, so cx and cy must lie inside pixAll.
		int objPxNo = cy * bimgW + cx;
		int r = (int) (colR * alphas[0] + (pixAll[objPxNo] >> 16 & 0xff) * rests[0]);
		int g = (int) (colG * alphas[0] + (pixAll[objPxNo] >> 8 & 0xff) * rests[0]);
		int b = (int) (colB * alphas[0] + (pixAll[objPxNo] & 0xff) * rests[0]);
		pixAll[objPxNo] = (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
		for (int ring = 1; ring < radius; ring++) {
			for (int m = 0; m < 2 * ring; m++) {
				int dist;
				// The cutoff never exceeds radius, so dist stays a valid index into alphas.
				if ((dist = (int) distancePP(-ring + 1 + m, -ring, 0)) < radius - intRand(radius) / 4) {
					double colorR = colR * alphas[dist];
					double colorG = colG * alphas[dist];
					double colorB = colB * alphas[dist];
					int x = cx - ring + 1 + m;
					int y = cy - ring;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx + ring - 1 - m;
					y = cy + ring;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx - ring;
					y = cy + ring - 1 - m;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx + ring;
					y = cy - ring + 1 + m;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
				}
			}
		}
	}

	void initStage() {
		ship.CX = shipStartX;
		ship.CY = 400.0;
		ship.CZ = shipStartZ;
		shipVel = 0.0;
		ship.beta = rand.nextDouble() * Math.PI * 2.0;
		shipTX = 0.0;
		shipTZ = 0.0;
		isShipGo = true;
		shipStatus = 0;
		properShipVel = 100.0;
		isShipReached = false;
		isShipOnCourse = true;
		ship.vtxPos();
		isMeasureTime = false;
		begunTime = 0;
		endTime = 0;
		isCarsActive = false;

		// starting slots spread over the width, shuffled among the cars below
		int[] carOrder = new int[cars];
		for (int j = 0; j < cars; j++) {
			carOrder[j] = intRand(50) + j * 1000 / cars;
		}

		for (int i = 0; i < cars; i++) {
			isCarDetRoad[i] = false;
			isCarGoStraight[i] = false;
			carPos[i] = -1;
			carStatus[i] = 0;
			isCarContiBeta[i] = false;
			isCarSlip[i] = false;
			isSlipMode[i] = false;
			isCarAx[i] = false;
			isCarControl[i] = true;
			carHitBldg[i] = 0;
			carHitRock[i] = 0;
			carNowPart[i] = 0;
			carNextPart[i] = 0;
			// Draws without replacement: the chosen slot is removed by shifting the remaining ones
			// down, so no two cars share a slot.
			int queueN = intRand(cars - i);
			car[i].CX = (carStartX + carOrder[queueN]);
			for (int j = queueN + 1; j < cars; j++) {
				carOrder[j - 1] = carOrder[j];	//残り枠を１マス詰めるイメージ
			}
			car[i].CY = 9.0;
			car[i].CZ = carStartZ;
			car[i].carAlpha = 0.0;
			car[i].carAlphaBase = 0.0;
			car[i].carAlphaSum = 0.0;
			car[i].carCosAlpha = 1.0;
			car[i].carSinAlpha = 0.0;
			// beta of pi/2 gives a heading vector of about (0, -1), the same as the craft's vecX
			// and vecZ below.
			car[i].carBeta = Math.PI / 2;
			isCarTurning[i] = false;
			car[i].carVecX = Math.cos(car[i].carBeta);
			car[i].carVecZ = - Math.sin(car[i].carBeta);
			car[i].carGanma = 0.0;
			car[i].carGanmaBase = 0.0;
			car[i].carGanmaSum = 0.0;
			car[i].carCosGanma = 1.0;
			car[i].carSinGanma = 0.0;
			carVel[i] = 0.0;
			carAlphaV[i] = 0.0;
			car[i].wheelAngle = 0.0;
			carBetaV[i] = 0.0;
			carGanmaV[i] = 0.0;
			carTransRoll[i] = 0;
			carLongiRoll[i] = 0;
			carRestoreAlpha[i] = false;
			carRestoreGanma[i] = false;
			// The wheels start aligned with the body.
			for (int j = 0; j < 4; j++) car[i].wheelBeta[j] = car[i].carBeta;
			// Called last so that it sees every reset field.
			car[i].carProxyVtxPos();
		}

		craft.CX = craftStartX;
		craft.CY = 100.0;
		craft.CZ = craftStartZ;
		craft.alphaSum = craft.alphaBase = craft.alpha = 0.0;
		craft.cosAlpha = 1.0;
		craft.sinAlpha = 0.0;
		craft.beta = Math.PI / 2;
		craft.vecX = 0.0;
		craft.vecZ = - 1.0;
		craft.ganmaSum = craft.ganmaBase = craft.ganma = 0.0;
		craft.cosGanma = 1.0;
		craft.sinGanma = 0.0;
		craftVel = 0.0;
		craftPos = CraftOnGrnd;
		craft.isReverse = craft.isGanmaReverse = craft.isAlphaReverse = false;
		// Set after the craft reset so the eye follows the craft's new position; setScrn comes
		// last, once all the eye values are set.
		Projector.alpha = 0.0;
		Projector.beta = Math.PI / 2;
		Projector.ganma = - eyeDepression;
		// Turns the eye offset by the craft heading; with vecX 0 and vecZ -1 this gives eyeX = CX
		// + eyeRelZ and eyeZ = CZ - eyeRelX.
		Projector.eyeX = eyeRelX * craft.vecX + eyeRelZ * (- craft.vecZ) + craft.CX;
		Projector.eyeY = eyeRelY + craft.CY;
		Projector.eyeZ = eyeRelX * craft.vecZ + eyeRelZ * craft.vecX + craft.CZ;
		Projector.setScrn();

		gameStatus = 0;
		isPrologue = false;
		resetTime = System.currentTimeMillis();
	}


 /**
  * pnlVtxPos must run before vertex 2 is read, and displayPos before dcx is read. For example,
  * bimgW 400 and dcx 150 give gcx 50.
  */
 private void setGCX(){
  craft.pnlVtxPos();
  PRJ.displayPos(craft.pnlVertices[2].rx,
    craft.pnlVertices[2].ry,craft.pnlVertices[2].rz);
  gcx=bimgW/2-PRJ.dcx;
 }

 private void adjustScreen(){
  double tn=Math.tan(eyeDepression);

  double sa=craft.sinAlpha,ca=craft.cosAlpha;
  double mvz=-craft.vecZ,mvx=craft.vecX;
  double sg=craft.sinGanma,cg=craft.cosGanma;

  //パースペクティブ、angleDepressionも考慮
  PRJ.alpha = craft.alphaSum;
  // The eye's depression is split between beta and ganma according to the craft's alpha. With
  // alpha 0, sa is 0 and beta is unchanged, while ganma drops by atan(tan(d)) = d, e.g. 0.08.
  PRJ.beta  = craft.beta+Math.atan(sa*tn);
  PRJ.ganma = craft.ganmaSum-Math.atan(ca*tn);

  //視点を３次元空間での座標に
  PRJ.eyeX=eyeRelX*mvx*cg
          +eyeRelY*( -ca*mvx*sg+sa*mvz)
          +eyeRelZ*(  sa*mvx*sg+ca*mvz)+craft.CX;
  PRJ.eyeY=eyeRelX*sg+eyeRelY*(ca*cg)+eyeRelZ*(-sa*cg)
          +craft.CY;
  PRJ.eyeZ=eyeRelX*(-mvz*cg)
          +eyeRelY*( ca*mvz*sg+sa*mvx)
           +eyeRelZ*(-sa*mvz*sg+ca*mvx)+craft.CZ;
  PRJ.setScrn();
 }

 private void decPnlDraw(){
  int i;
  double ex=PRJ.eyeX,ey=PRJ.eyeY,ez=PRJ.eyeZ;
  for (i=0;i<50;i++){
   double sxyz[];
   Face f=craft.pnlFaces[i];
   sxyz=f.getFaceCenter();
   f.setFaceNormal();
   // A panel counts as facing the eye only when the vector from the eye to its center points
   // against its normal (negative dot product). The normal is recomputed first, so the test uses
   // the craft's current pose. The loop assumes pnlFaces and isPnlDraw hold at least 50 entries.
   isPnlDraw[i]=
     (sxyz[0]-ex)*f.nx+(sxyz[1]-ey)*f.ny+
     (sxyz[2]-ez)*f.nz<0;
  }
 }

 private boolean decPnlDisp(){
  // Panels are never shown unless the eye is inside the craft.
  if (!isInnerEye) return false;

  return true;
 }

 public void actionPerformed(ActionEvent ev){
  Object obj=ev.getSource();
  if (obj == btnReset){
   isResetClicked=true;
  }
  // Focus returns to the panel so key events keep arriving after a button click.
  requestFocusInWindow();
 }

 public void keyTyped(KeyEvent ev){
 }

 public void keyPressed(KeyEvent ev){
  // Keys are ignored until the application is running.
  if (!isAppRunning) return;

  switch (ev.getKeyCode()){
  case KeyEvent.VK_LEFT:
  case KeyEvent.VK_J:
  case KeyEvent.VK_NUMPAD4:
   isKeyLeft=true;
   // Control plus an arrow key turns on look-around, which only V turns off.
   if (isKeyControl) isViewAround=true;
   break;
  case KeyEvent.VK_RIGHT:
  case KeyEvent.VK_L:
  case KeyEvent.VK_NUMPAD6:
   isKeyRight=true;
   if (isKeyControl) isViewAround=true;
   break;
  case KeyEvent.VK_UP:
  case KeyEvent.VK_I:
  case KeyEvent.VK_NUMPAD8:
   isKeyUp=true;
   if (isKeyControl) isViewAround=true;
   break;
  case KeyEvent.VK_DOWN:
  case KeyEvent.VK_COMMA:
  case KeyEvent.VK_NUMPAD2:
   isKeyDown=true;
   if (isKeyControl) isViewAround=true;
   break;
  case KeyEvent.VK_SHIFT:
   isKeyShift=true;
   break;
  case KeyEvent.VK_CONTROL:
   isKeyControl=true;
   break;
  case KeyEvent.VK_ALT:
   isKeyAlt=true;
   break;
  case KeyEvent.VK_SPACE:
  case KeyEvent.VK_K:
  case KeyEvent.VK_NUMPAD5:
   isKeySpace=true;
   break;
  case KeyEvent.VK_1:
   isKeyNumber=true;
   keyNumber=1;
   break;
  case KeyEvent.VK_2:
   isKeyNumber=true;
   keyNumber=2;
   break;
  case KeyEvent.VK_3:
   isKeyNumber=true;
   keyNumber=3;
   break;
  case KeyEvent.VK_4:
   isKeyNumber=true;
   keyNumber=4;
   break;
  case KeyEvent.VK_5:
   isKeyNumber=true;
   keyNumber=5;
   break;
  case KeyEvent.VK_6:
   isKeyNumber=true;
   keyNumber=6;
   break;
  case KeyEvent.VK_7:
   isKeyNumber=true;
   keyNumber=7;
   break;
  case KeyEvent.VK_8:
   isKeyNumber=true;
   keyNumber=8;
   break;
  case KeyEvent.VK_A:
   isBirdsEye=false;
   isInnerEye=true;
   eyeRelX=0;
   eyeRelY=32;
   eyeRelZ=12;
   eyeDepression=0.08;
   adjustScreen();
   setGCX();
   // adjustScreen, setGCX, decPnlDraw must run in this order, since each reads what the one before
   // it sets.
   decPnlDraw();
   break;
  case KeyEvent.VK_Q:
   testAlpha-=0.1;
   // The eye length changes in steps of 10 and stays within about 100 to 4000.
   if (isKeyShift && PRJ.eyeLen<4000){
    PRJ.eyeLen+=10;
    if (isInnerEye) setGCX();
   }
   break;
  case KeyEvent.VK_W:
   testAlpha+=0.1;
   if (isKeyShift && PRJ.eyeLen>100){
    PRJ.eyeLen=PRJ.eyeLen-10;
    if (isInnerEye) setGCX();
   }
   break;
  case KeyEvent.VK_SLASH:
   if (isKeyShift){
    // The eye moves 1 unit while below the outer zone's second y, and 10 beyond it.
    if (eyeRelY<polyOZone.ypoints[1]) eyeRelY+=1;
    else eyeRelY+=10;
    if (isInnerEye){
     // Leaving the inner zone puts the eye on the outer zone edge at height 0 with alpha 0, and
     // recenters gcx.
     if (eyeRelY>polyIZone.ypoints[1]){ //抜け出したか
      eyeRelY=polyOZone.ypoints[1];
      isInnerEye=false;
      eyeRelZ=0;  //z:0
      PRJ.alpha=0;
      gcx=bimgW/2; //gcx:TL
     }else{ //通常の場合
      adjustScreen();
      setGCX();
      decPnlDraw();
     }
    }
    else if (eyeRelY>200) isBirdsEye=true; //上
   }
   break;
  case KeyEvent.VK_BACK_SLASH:
   if (isKeyShift){
    if (eyeRelY<polyOZone.ypoints[1]) eyeRelY-=1;
    else eyeRelY-=10;
    if (isInnerEye){
     adjustScreen();
     setGCX();
     decPnlDraw();
    }else{
     if (polyOZone.contains(eyeRelX,eyeRelY)){
      isInnerEye=true;
      // Entering the inner zone clamps x into the inner zone range, from xpoints[0] to xpoints[3].
      eyeRelX=eyeRelX<polyIZone.xpoints[0]?polyIZone.xpoints[0]:eyeRelX;
      eyeRelX=eyeRelX>polyIZone.xpoints[3]?polyIZone.xpoints[3]:eyeRelX;
      eyeRelY=polyIZone.ypoints[1];
      eyeRelZ=12;
      adjustScreen();
      setGCX();
      decPnlDraw();
     }
     else if (eyeRelY<=200) isBirdsEye=false; //下降
    }
   }
   break;
  case KeyEvent.VK_Z:
   if (isKeyShift){
    if (eyeRelX>polyOZone.xpoints[0]) eyeRelX-=1;
    else eyeRelX-=10;
    if (isInnerEye){
     if (eyeRelX<polyIZone.xpoints[0]){
      isInnerEye=false; //抜け出したか
      eyeRelX=polyOZone.xpoints[0];
      eyeRelZ=0; //z:0
      PRJ.alpha=0;
      gcx=bimgW/2; //gcx
     }else{ //通常の場合
      adjustScreen();
      setGCX();
      decPnlDraw();
     }
    }else{
     if (polyOZone.contains(eyeRelX,eyeRelY)){ //突入？
      isInnerEye=true;
      eyeRelX=eyeRelX>polyIZone.xpoints[3]?polyIZone.xpoints[3]:eyeRelX;
      eyeRelX=eyeRelX<polyIZone.xpoints[0]?polyIZone.xpoints[0]:eyeRelX;
      eyeRelY=eyeRelY<polyIZone.ypoints[0]?polyIZone.ypoints[0]:eyeRelY;
      eyeRelY=eyeRelY>polyIZone.ypoints[1]?polyIZone.ypoints[1]:eyeRelY;
      eyeRelZ=12;
      adjustScreen();
      setGCX();
      decPnlDraw();
     }
    }
   }else if (isKeyAlt){
    // Alt+Z narrows the image by 2 while it is wider than 300, and bimgLeft keeps it centered. For
    // example, panel 800 and width 600 give left 100. The buffers are only rebuilt when Alt is
    // released.
    if (bimgWValue>300){
     isWChange=true;
     bimgWValue-=2;
     bimgLeft=PanelWIDTH/2-bimgWValue/2;
    }
   }
   else isKeyZ=true;
   break;
  case KeyEvent.VK_X:
   if (isKeyShift){
    if (eyeRelX>=polyOZone.xpoints[0]) eyeRelX+=1;
    else eyeRelX+=10;
    // x is never allowed above 100.
    eyeRelX=eyeRelX>100?100:eyeRelX;
    if (isInnerEye){
     if (eyeRelX>polyIZone.xpoints[3]){
      isInnerEye=false; //抜け出したか
      eyeRelX=polyOZone.xpoints[3];
      eyeRelZ=0; //z:0
      PRJ.alpha=0;
      gcx=bimgW/2; //gcx:TL
     }else{ //通常の場合
      adjustScreen();
      setGCX();
      decPnlDraw();
     }
    }
    else if (polyOZone.contains(eyeRelX,eyeRelY)){
      isInnerEye=true;
      eyeRelX=polyIZone.xpoints[0];
      eyeRelY=eyeRelY<polyIZone.ypoints[0]?polyIZone.ypoints[0]:eyeRelY;
      eyeRelY=eyeRelY>polyIZone.ypoints[1]?polyIZone.ypoints[1]:eyeRelY;
      eyeRelZ=12;
      adjustScreen();
      setGCX();
      decPnlDraw();
    }
   }else if (isKeyAlt){
    if (bimgWValue<PanelWIDTH){
     isWChange=true;
     bimgWValue+=2;
     bimgLeft=PanelWIDTH/2-bimgWValue/2;
    }
   }
   else isKeyX=true;
   break;
  case KeyEvent.VK_ESCAPE:
   System.exit(0);
   break;
  case KeyEvent.VK_N:
   if (isKeyShift) {
    eyeDepression-=0.01;
    // Depression changes by 0.01 per press and is kept within plus or minus pi/2.
    eyeDepression=eyeDepression>-Math.PI/2?
                  eyeDepression:-Math.PI/2;
   }
   break;
  case KeyEvent.VK_M:
   if (isKeyShift) {
    eyeDepression+=0.01;
    eyeDepression=eyeDepression<Math.PI/2?
                  eyeDepression:Math.PI/2;
   }
   else if (isBGM){
    isBGM=false;
    chkBGM.setState(false);
    MidiEngine.stop();
   }else{
    isBGM=true;
    chkBGM.setState(true);
    // Game status 0 or gameIdle plays track 0 and gameBegun plays track 1. Any other status leaves
    // isBGM on with nothing playing.
    switch (gameStatus){
    case 0:
    case gameIdle:
    MidiEngine.play(0);
    break;
    case gameBegun:
    MidiEngine.play(1);
    break;
    }
   }
   break;
  case KeyEvent.VK_B:
   if (isKeyShift){
    isInnerEye=false;
    isBirdsEye=true;
    eyeRelX=-400;
    eyeRelY=1600;
    eyeRelZ=0;
    eyeDepression=1.13;
    PRJ.alpha=0;
    gcx=bimgW/2; //gcx;
   }else isKeyB=true;
   break;
  case KeyEvent.VK_T:
   isTest=!isTest;
   if (isTest){
    // Test mode fixes a point 1000 units behind the craft along its heading.
    fixedEX=(int)(craft.CX-1000.0*craft.vecX);
    fixedEZ=(int)(craft.CZ-1000.0*craft.vecZ);
   }
   break;
  case KeyEvent.VK_F:
   isDispShip=!isDispShip;
   break;
  case KeyEvent.VK_R:
   if (isKeyShift){
    isInnerEye=false;
    isBirdsEye=false;
    eyeRelX=iniEyeRelX;
    eyeRelY=iniEyeRelY;
    eyeRelZ=0;
    eyeDepression=iniEyeDepression;
    PRJ.alpha=0;
    gcx=bimgW/2; //gcx;
    PRJ.eyeLen=iniEyeLen;
   }else isResetClicked=true;
   break;
  case KeyEvent.VK_D:
   isDispDust=!isDispDust;
   // Every entry up to cars is cleared, so isCarAx must hold at least cars entries.
   for (int i=0;i<cars;i++) isCarAx[i]=false;
   break;
  case KeyEvent.VK_V:
   isViewAround=false;
   break;
  case KeyEvent.VK_S: //Sound
   if (isSound){
    chkSound.setState(false);
    isSound=false;
   }else{
    chkSound.setState(true);
    isSound=true;
   }
   break;
 }
}

public void keyReleased(KeyEvent ev){
 if (!isAppRunning) return;
 switch (ev.getKeyCode()){
 case KeyEvent.VK_UP:
 case KeyEvent.VK_I:
 case KeyEvent.VK_NUMPAD8:
  isKeyUp=false;
  // Releasing a pitch key zeroes ganma velocity and roll only when no spin is active.
  if (!isCraftSpinGanma){
   craftGanmaV=0;
   craftLongiRoll=0;
  }
  break;
 case KeyEvent.VK_DOWN:
 case KeyEvent.VK_COMMA:
 case KeyEvent.VK_NUMPAD2:
  isKeyDown=false;
  if (!isCraftSpinGanma) {
   craftGanmaV=0;
   craftLongiRoll=0;
  }
  break;
 case KeyEvent.VK_RIGHT:
 case KeyEvent.VK_L:
 case KeyEvent.VK_NUMPAD6:
  isKeyRight=false;
  if (!isCraftSpinBeta) craftBetaV=0;
  break;
 case KeyEvent.VK_LEFT:
 case KeyEvent.VK_J:
 case KeyEvent.VK_NUMPAD4:
  isKeyLeft =false;
  if (!isCraftSpinBeta) craftBetaV=0;
  break;
 case KeyEvent.VK_SHIFT:
  isKeyShift=false;
  break;
 case KeyEvent.VK_CONTROL:
  isKeyControl=false;
  break;
 case KeyEvent.VK_ALT:
  isKeyAlt=false;
  if (isWChange){
   // The new width is applied here, saved to info.txt, and every pixel buffer is reallocated at
   // bimgW*bimgH. A failed write is only printed, and the resize still proceeds.
   bimgW=bimgWValue;
   try {
    //保存処理
    BufferedWriter bw=new BufferedWriter (new FileWriter("info.txt"));
    String s="cars="+cars+":width="+bimgW+":left="+bimgLeft+":";
    bw.write(s);
    bw.close();
   }catch(IOException e){
    e.printStackTrace();
   }
   if (isInnerEye) setGCX();
   else gcx=bimgW/2;
   int xpoints[]={0,bimgW-1,bimgW-1,0};
   int ypoints[]={0,0,bimgH-1,bimgH-1};
   polyScrn=new Polygon(xpoints,ypoints,4);
   pixAll=new int[bimgW*bimgH];
   pixBack=new int[bimgW*bimgH];
   pixSky=new int[bimgW*bimgH];
   orgnCol=new int[bimgW*bimgH];
   for (int i=0;i<bimgH;i++){
    for (int j=0;j<bimgW;j++){
     int index=i*bimgW+j;
     // The colors fade toward the bottom and are capped at 255. With bimgH 300, row 0 gives
     // 180,240,210 and row 299 gives 90,120,0.
     int rc=(int)((bimgH-(i>>1))*0.6);
     int gc=(int)((bimgH*2-i)*0.4);
     int bc=(int)((bimgH-i)*0.7);
     rc=rc<255?rc:255;
     gc=gc<255?gc:255;
     bc=bc<255?bc:255;
     pixBack[index]=(rc<<16)|(gc<<8)|bc;
     pixSky[index]=skyCol;
    }
   }
   // The image source is animated with full-buffer updates, so later changes to pixAll can be
   // pushed as whole frames.
   source=new MemoryImageSource(bimgW,bimgH,
            new DirectColorModel(24,0xFF0000,0xFF00,0xFF),pixAll,0,bimgW);
   source.setAnimated(true);
   source.setFullBufferUpdates(true);
   m_off=createImage(source);
   isWChange=false;
  }
  break;
 case KeyEvent.VK_SPACE:
 case KeyEvent.VK_K:
 case KeyEvent.VK_NUMPAD5:
  isKeySpace=false;
  break;
 case KeyEvent.VK_1:
 case KeyEvent.VK_2:
 case KeyEvent.VK_3:
 case KeyEvent.VK_4:
 case KeyEvent.VK_5:
 case KeyEvent.VK_6:
 case KeyEvent.VK_7:
 case KeyEvent.VK_8:
  isKeyNumber=false;
  break;
 case KeyEvent.VK_B:
  isKeyB=false;
  break;
 case KeyEvent.VK_X:
  isKeyX=false;
  break;
 case KeyEvent.VK_Z:
  isKeyZ=false;
  break;
 }
}

public void mouseClicked(MouseEvent ev){   } //必要なし
public void mousePressed(MouseEvent ev){
 if(ev.getModifiers()==InputEvent.BUTTON1_MASK){
 }
}
public void mouseReleased(MouseEvent ev){  } //必要なし
public void mouseEntered(MouseEvent ev){   } //必要なし
public void mouseExited(MouseEvent ev){   } //必要なし
public void itemStateChanged(ItemEvent ev){
 Object obj=ev.getSource();
 if (obj == chkBGM){
  // The assignment is intended: it stores the checkbox state and tests it in one step.
  if (isBGM=chkBGM.getState()){
   switch (gameStatus){
   case 0:
   case gameIdle:
    MidiEngine.play(0);
    break;
   case gameBegun:
    MidiEngine.play(1);
    break;
   }
  }else{
   MidiEngine.stop();
  }
 }
 else if (obj == chkSound) isSound=chkSound.getState();
 else if (obj == lstTarget) targetObj=lstTarget.getSelectedIndex();
 requestFocusInWindow();
}
}
