import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import javax.swing.JPanel;

/**
 * Game panel. run() owns the whole frame loop on its own thread. It lays out the controls,
 * precomputes rotated sprites, then simulates the craft, cars and ship and software-renders every
 * frame into pixAll.
 */
public class MainPanel extends JPanel implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener{
	
	//変数・定数
	
	private Area[] areaBldgCarShadow,areaBldgShipShadow,areaBldgCraftShadow;
	private boolean isTest;
	private int fixedEX,fixedEZ;
	private Checkbox chkBGM,chkSound;
	private Button btnReset;
	private Label lblCLength,lblCLValue,lblCLUnit,lblTime,lblTValue,lblTUnit;
	private Label lblAltitude,lblAltitudeValue,lblAltitudeUnit;
	private Label lblVelocity,lblVelocityValue,lblVelocityUnit,lblVMax,lblEven;
	private Label lblTarget;
	private List lstTarget;
	
	private Polygon polyScrn;
	/**
	 * orgnCol holds the frame after ground, sky and grid are drawn, for background sampling.
	 */
	private int[] pixAll,orgnCol;
	private MemoryImageSource source;
	private boolean isWChange;
	
	private int objCraft;
	private int[] objCar;
	private int[] objHL;
	private int[] objRock;
	private int[] objBldg;
	private int objShip;
	private int objOthers;
	private int[] objBackCol;
	/**
	 * These start indices split objVisible, objDistance and objDisp into per-object ranges. They
	 * are recomputed by setStartIndex whenever cars changes.
	 */
	private int propStartIndex,propProxyStartIndex;
	private int carStartIndex,wheelStartIndex,smokeStartIndex,explStartIndex,axStartIndex;
	private int[] hillStartIndex;
	private int[] rockStartIndex;
	private int[] bldgStartIndex;
	private int shipStartIndex;
	private int[] cloudStartIndex;
	private int objs;
	private int[] objDisp,objDistance;
	private boolean[] objVisible;
	private ObjDepth[] oDepth;
	
	/**
	 * Light direction (1,-1,-1)/√3, a unit vector used for all shadow projection. A face is lit
	 * when its normal dotted with this vector is negative.
	 */
	private final double rayL=1/Math.sqrt(3);
	private final double rayM=-1/Math.sqrt(3);
	private final double rayN=-1/Math.sqrt(3);
	
	private int cars;
	private Car[] car;
	private boolean[] carRestoreAlpha,carRestoreGanma,isCarGo,isCarControl;
	private int[] carTransRoll,carLongiRoll,carStatus;
	private int[] carPos,carTargetRP;
	private double[] carTargetBeta,carVel,carVY0,carVX,carVY,carVZ,carJumpVX,carJumpVZ;
	private boolean[] isCarDetRoad,isCarGoStraight;
	private double[] carAlphaV,carBetaV,carGanmaV;
	private Vertex[][] nearCarVtx;
	private int[][] nearCarVtxNo;
	private int[] carOnHLNo;
	private int[][] carCol;
	private final int[] wheelCol=new int[14];
	private double[][][] slipWheelCX,slipWheelCY,slipWheelCZ;
	private int[] carSlips,firstSlips,carAxes,firstAx;
	private double[][] axLX,axLY,axLZ,axRX,axRY,axRZ,axSize;
	private double[] iniWheelGanma;
	
	private Craft craft=new Craft();
	private boolean[] isPnlDraw;
	private double craftVel,craftBetaV,craftGanmaV,craftAlphaV;
	private int craftLongiRoll,craftTransRoll;
	private int targetObj;
	private boolean isCraftSpinning,isCraftSpinAlpha,isCraftSpinBeta,isCraftSpinGanma;
	private boolean isEyeUnderGrnd,isCraftCtrl;
	private int craftPos;
	private int craftOnBldgNo;
	private double craftVX,craftVY,craftVZ;
	private double craftPhi,craftPhiV,craftPhiDir;
	private int eyeRelX,eyeRelY,eyeRelZ;
	private double eyeDepression;
	private double craftFinishGanma;
	private double[] smokeLX,smokeLY,smokeLZ,smokeRX,smokeRY,smokeRZ;
	private int[] smokeSize;
	private boolean isSmoke;
	private int smokeCount,smokes;
	private double smokeBlur,smokePPR;
	
	private int bldgs;
	private Building[] bldg;
	private Polygon[][] polyBldgShadow;
	private int[] bldgShadows;
	private int[][] bldgFaceShadowNo;
	private double[][] bldgShadowCenterX,bldgShadowCenterZ;
	private int[] bldgFaceBelongTo;
	
	private int hls;
	private Hill[] hill;
	private Polygon[] polyAllHl,polyHlCar;
	private int craftNearHl;
	
	/**
	 * Runs until the field thread no longer refers to this thread. Setup happens once, and the
	 * loop then renders one frame per pass.
	 */
	@Override
	public void run(){
		// The bottom 80 pixels of the panel are left for the controls laid out below the image.
		// All buffers sized bimgW*bimgH depend on this value.
		bimgH=PanelHEIGHT-80;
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
		btnReset.setBounds(rbLeft,rbTop,72,20);
		bgmLeft=rbLeft+36-30;
		bgmTop=rbTop+20;
		chkBGM.setBounds(bgmLeft,bgmTop,60,16);
		sbLeft=rbLeft+36-30;
		sbTop=bgmTop+16;
		chkSound.setBounds(sbLeft,sbTop,60,16);
		dateLeft=rbLeft+36-30;
		dateTop=sbTop+16+1;
		// 60×24 date box. The border drawn here is kept because each frame clears only the
		// interior (1,1,58,22).
		iDate=createImage(60,24);				//日付領域 60x24
		
		// createImage gives null while the panel is not displayable. The resulting exception is
		// only printed.
		try{
			gDate=iDate.getGraphics();
			gDate.drawRect(0,0,59,23);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		// The info area is centred between the reset button's right edge plus 10 and the panel's
		// right edge. Example: PanelWIDTH 640 and rbLeft 10 give opW 538 and opLeft 97.
		opW=PanelWIDTH-rbLeft-72-20;		//時間、高度、速度エリア幅
		opLeft=(rbLeft+72+10+PanelWIDTH)/2-opW/2;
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
				// pixSky is the flat colour 0xaaccff throughout.
				pixSky[p]=170<<16|204<<8|255;
			}
		}
		
		
		//ロゴ画像を72方向に回転して保持
		int[] pixSqr=getPixels(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/borogame.gif")),238,37);
		int boroPixels=0;
		// Room for at most 8806 non-zero logo pixels.
		int[] pixXpy=new int[8806];
		int[] pixYpy=new int[8806];
		int[] pixCpy=new int[8806];
		
		// Walks the logo in coordinates centred on its middle so rotation turns it about its
		// centre. p maps back to the row-major index in the 238-wide image.
		for(int py=-18;py<18;py++){
			for(int px=-119;px<119;px++){
				int p=238*(py+18)+px+119;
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

		// 72 rotations in 5° steps (0.0872… rad is π/36), from -180° to +175°. Index 36 is the
		// unrotated logo. The title animation stops there, and the resting logo is always drawn
		// from it.
		for(int rot=0;rot<72;rot++){
			double r=0.08726646259971647*(rot-36);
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
				double r=0.017453292519943295*(deg-180);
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
		
		// The reset path at 330 repeats this order without initCars. The car-count change at 366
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
				// plain reset at 374 only reinitialises the stage and skips the prologue.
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
					int[] explX=new int[cars+1],explY=new int[cars+1],explSize=new int[cars+1];
					
					// gameStatus 1 freezes all motion, and dust is hidden below.
					if(gameStatus!=1){
						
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
								craftVel=craftVel>100.0?100.0:craftVel;
							}
							if(isKeyZ){
								craftVel-=2.0;
								craftVel=craftVel<-20.0?-20.0:craftVel;
							}
							
							// Yaw rate changes by 1° per frame up to ±10°. Its sign flips once for
							// negative speed and once more when craft.isReverse.
							if(isKeyLeft){
								if(craft.isReverse){
									if(craftVel<0.0){
										if(craftBetaV<0.17453292519943295)craftBetaV+=0.017453292519943295;
									}else{
										if(craftBetaV>-0.17453292519943295)craftBetaV-=0.017453292519943295;
									}
								}else{
									if(craftVel<0.0){
										if(craftBetaV>-0.17453292519943295)craftBetaV-=0.017453292519943295;
									}else{
										if(craftBetaV<0.17453292519943295)craftBetaV+=0.017453292519943295;
									}
								}
							}
							if(isKeyRight){
								if(craft.isReverse){
									if(craftVel<0.0){
										if(craftBetaV>-0.17453292519943295)craftBetaV-=0.017453292519943295;
									}else{
										if(craftBetaV<0.17453292519943295)craftBetaV+=0.017453292519943295;
									}
								}else{
									if(craftVel<0.0){
										if(craftBetaV<0.17453292519943295)craftBetaV+=0.017453292519943295;
									}else{
										if(craftBetaV>-0.17453292519943295)craftBetaV-=0.017453292519943295;
									}
								}
							}
							
							
							// Pitch rate changes by 0.5° per frame up to ±5°, ignored during a
							// pitch spin. craftLongiRoll 1 marks it as player-driven so the
							// levelling at 583 leaves it alone.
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
								if(craftPos<3){
									craftVel*=0.8;
								}else{
									craftVel*=0.9;
								}
								
								// Once nearly stopped, speed is zeroed, roll is levelled and pitch
								// is driven toward 0.2535…, the same value as at 576.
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
						
						if(craft.CY>2800.0){
							craft.CY=2800.0;
						}
						
						if(craft.CZ<-20000.0){
							craft.CZ=-20000.0;
						}else if(craft.CZ>20000.0){
							craft.CZ=20000.0;
						}
						
						
						getHillNearCraft();
						
						// Roll follows the turn only in the air (craftPos 3), with a target roll
						// twice the yaw rate. On a surface roll returns to 0. With no yaw it is
						// restored with larger rates.
						if(!isCraftSpinAlpha){
							if(craftBetaV!=0.0){
								if(craftPos==3){
									if(craft.isReverse){
										double bankAlpha=craftBetaV*2.0;
										if(craftBetaV>0.0){
											if(craft.alpha<bankAlpha)restoreCraftAlphaInc(bankAlpha,-0.03490658503988659,-0.017453292519943295,0.017453292519943295,0.99);
										}else if(craftBetaV<0.0){
											if(craft.alpha>bankAlpha)restoreCraftAlphaDec(bankAlpha,0.03490658503988659,0.017453292519943295,-0.017453292519943295,0.99);
										}
									}else{
										double bankAlpha=-craftBetaV*2.0;
										if(craftBetaV>0.0){
											if(craft.alpha>bankAlpha)restoreCraftAlphaDec(bankAlpha,0.03490658503988659,0.017453292519943295,-0.017453292519943295,0.99);
										}else if(craftBetaV<0.0){
											if(craft.alpha<bankAlpha)restoreCraftAlphaInc(bankAlpha,-0.03490658503988659,-0.017453292519943295,0.017453292519943295,0.99);
										}
									}
								}else{
									if(craft.alpha>0.0){
										restoreCraftAlphaDec(0.0,0.03490658503988659,0.017453292519943295,-0.017453292519943295,0.99);
									}else if(craft.alpha<0.0){
										restoreCraftAlphaInc(0.0,-0.03490658503988659,-0.017453292519943295,0.017453292519943295,0.99);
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
						}else if(craftPos<3){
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
						
						// Kept so the landing check at 735 can see a change from airborne to a
						// surface.
						int preCraftPos=craftPos;
						vtxPos[cars]=moveCraft(ss,subm,sub);
						craft.VtxPos();
						
						// On a building the lowest vertex is set to the roof height.
						if(craftPos==1){
							craft.CY-=craft.lowestVtx.ry-bldg[craftOnBldgNo].height;
						}
						
						// Any vertex below ground lifts the craft back to y=0 and marks it on the
						// ground.
						if(craft.lowestVtx.ry<0.0){
							craft.CY-=craft.lowestVtx.ry;
							craftPos=0;
							// Vertices numbered 66 and above touching ground start no spin. The
							// same split decides landing smoke at 737.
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
							if(craftPos<3){
								if(polyAllHl[craftNearHl].contains(nearCraftVtx.rx,nearCraftVtx.rz)){
									// Height of the hill sphere at this x and z. Example: R 500,
									// CY -300 and a horizontal offset of 300 give y 100.
									double surfaceY=Math.sqrt(hill[craftNearHl].motherR*hill[craftNearHl].motherR
											-(nearCraftVtx.rx-hill[craftNearHl].CX)*(nearCraftVtx.rx-hill[craftNearHl].CX)
											-(nearCraftVtx.rz-hill[craftNearHl].CZ)*(nearCraftVtx.rz-hill[craftNearHl].CZ))
											+hill[craftNearHl].CY;
									if(nearCraftVtx.ry>surfaceY)craftPos=3;
								}else if(craft.lowestVtx.ry>1.0){
									craftPos=3;
								}
							}
						}
						
						//着地時の煙
						if(preCraftPos==3&&craftPos<3){
							// Landing smoke only when the touching vertex is number 66 or above.
							boolean isSmokeStart=false;
							if(craftPos==0){
								isSmokeStart=craft.lowestVtxNo>=66;
							}else if(craftPos==1){
								isSmokeStart=craft.lowestVtxNo>=66;
							}else if(craftPos==2){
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
									}else if(carVel[cNo]<60.0){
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
									double turnVel=carVel[cNo]>40.0?carVel[cNo]:40.0;
									if(carPos[cNo]==0){
										if(carVel[cNo]<60.0){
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
										if(carVel[cNo]>40.0){
											carVel[cNo]-=1.0;
										}else if(carVel[cNo]<40.0){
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
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}
													}else if(roadShape[rp]==1){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+180){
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
										if(carVel[cNo]<60.0){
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
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta+offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}
													}else if(roadShape[rp]==1){
														double dist=distancePP(car[cNo].CX-roadRadCX[rp],0.0,car[cNo].CZ-roadRadCZ[rp]);
														if(isCarGo[cNo]){
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])-Math.PI/2);
															if(dist>roadR[rp]+180){
																aimBeta=corrAngle360(aimBeta-offset);
															}
														}else{
															aimBeta=corrAngle360(aCos(car[cNo].CX-roadRadCX[rp],dist,car[cNo].CZ-roadRadCZ[rp])+Math.PI/2);
															if(dist>roadR[rp]+180){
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
								if(carVel[cNo]<40.0){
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
										if(speed<40.0||carSlips[cNo]==20){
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
											if(carVel[cNo]<60.0){
												carVel[cNo]+=1.0;
											}
											
											if(carBetaV[cNo]!=0.0){
												car[cNo].wheelAngle*=0.9;
												// Wheel turn eases out 10% per frame and yaw follows
												// it, stopping under 0.1.
												carBetaV[cNo]=(carVel[cNo]<40.0?40.0:carVel[cNo])*Math.sin(car[cNo].wheelAngle)/60.0;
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
										if(speed<40.0||carSlips[cNo]==20){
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
								iniWheelGanma[cNo]+=carVel[cNo]/9.0;
								if(iniWheelGanma[cNo]>Math.PI*2){
									iniWheelGanma[cNo]-=Math.PI*2;
								}else if(iniWheelGanma[cNo]<0.0){
									iniWheelGanma[cNo]+=Math.PI*2;
								}
								for(int wdCr=0;wdCr<24;wdCr++){
									// Points 12–23 repeat the angles of 0–11, at 30° steps (π/6).
									car[cNo].mdlWheelX[wdCr]=(int)(9.0*Math.sin(iniWheelGanma[cNo]+wdCr*0.5235987755982988));
									car[cNo].mdlWheelY[wdCr]=(int)(9.0*Math.cos(iniWheelGanma[cNo]+wdCr*0.5235987755982988));
								}
							}
							
							int[] faceForWheelCY=new int[]{2,1,0,3};
							for(int w=0;w<4;w++){
								// When tipped past 45° the wheel centres are offset by -9 if face
								// 11's matching vertex is above 9.
								if(abs(car[cNo].carAlpha)>0.7853981633974483||abs(car[cNo].carGanma)>0.7853981633974483){
									if(car[cNo].proxyFaces[11].v[faceForWheelCY[w]].ry>9.0){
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
										axRY[cNo][0]=car[cNo].wheelCY[2]-9.0;
										axRZ[cNo][0]=car[cNo].wheelCZ[2];
										axLX[cNo][0]=car[cNo].wheelCX[3];
										axLY[cNo][0]=car[cNo].wheelCY[3]-9.0;
										axLZ[cNo][0]=car[cNo].wheelCZ[3];
									}else{
										// Once full, the oldest point is dropped. axLen totals the
										// segment sizes.
										if(carAxes[cNo]<5){
											carAxes[cNo]++;
											axRX[cNo][carAxes[cNo]]=car[cNo].wheelCX[2];
											axRY[cNo][carAxes[cNo]]=car[cNo].wheelCY[2]-9.0;
											axRZ[cNo][carAxes[cNo]]=car[cNo].wheelCZ[2];
											axLX[cNo][carAxes[cNo]]=car[cNo].wheelCX[3];
											axLY[cNo][carAxes[cNo]]=car[cNo].wheelCY[3]-9.0;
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
											axRY[cNo][5]=car[cNo].wheelCY[2]-9.0;
											axRZ[cNo][5]=car[cNo].wheelCZ[2];
											axLX[cNo][5]=car[cNo].wheelCX[3];
											axLY[cNo][5]=car[cNo].wheelCY[3]-9.0;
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
							// Projector.reverse swaps which side of the line is ground. 0xaaccff
							// equals the pixSky colour, so both fills give the same sky.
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
												pixAll[row*bimgW+col]=0xaaccff;
											}
										}
									}
								}else if((bimgH/2-yLeft)/slope<bimgW/2){
									if(Projector.reverse){
										System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
										for(int row=0;row<bimgH;row++){
											for(int col=0;col<(row-yLeft)/slope;col++){
												pixAll[row*bimgW+col]=0xaaccff;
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
											pixAll[row*bimgW+col]=0xaaccff;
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
												pixAll[row*bimgW+col]=0xaaccff;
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
													pixAll[row*bimgW+col]=0xaaccff;
												}
											}
										}else{
											for(int row=top;row<bottom;row++){
												for(int col=0;col<(row-yLeft)/slope;col++){
													pixAll[row*bimgW+col]=0xaaccff;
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
													pixAll[row*bimgW+col]=0xaaccff;
												}
											}
										}else{
											for(int row=top;row<bottom;row++){
												for(int col=(row-yLeft)/slope<0.0?0:(int)((row-yLeft)/slope);col<bimgW;col++){
													pixAll[row*bimgW+col]=0xaaccff;
												}
											}
										}
									}
								}else if(Projector.reverse){
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=(int)yLeft;row<bimgH;row++){
										for(int col=0;col<(row-yLeft)/slope;col++){
											pixAll[row*bimgW+col]=0xaaccff;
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
												pixAll[row*bimgW+col]=0xaaccff;
											}
										}
									}
								}else if(Projector.reverse){
									System.arraycopy(pixBack,0,pixAll,0,pixAll.length);
									for(int row=0;row<bimgH;row++){
										for(int col=(int)((row-yLeft)/slope);col<bimgW;col++){
											pixAll[row*bimgW+col]=0xaaccff;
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
											pixAll[row*bimgW+col]=0xaaccff;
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
							if(PRJ.displayPos(0.0,100.0,-40000.0)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[0][viewDeg],pixDViewY[0][viewDeg],pixDViewCol[0][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(40000.0,100.0,0.0)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[1][viewDeg],pixDViewY[1][viewDeg],pixDViewCol[1][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(0.0,100.0,40000.0)&&PRJ.ppr<0.1){
								double scale=8.0*PRJ.ppr;
								drawObj(pixDViewX[2][viewDeg],pixDViewY[2][viewDeg],pixDViewCol[2][viewDeg],PRJ.dcx+gcx,PRJ.dcy+gcy,scale);
							}
							if(PRJ.displayPos(-40000.0,100.0,0.0)&&PRJ.ppr<0.1){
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
							if(distanceLP(new double[]{0.0,0.0,1.0},new double[]{cm,0.0,-20000.0},scr0X,0.0,scr0Z)<2000.0){
								double half=Math.sqrt(4E06-(scr0X-cm)*(scr0X-cm));
								lineStart[0]=cm;
								lineStart[2]=(int)(scr0Z-half)<-20000?-20000:(int)(scr0Z-half);
								lineEnd[0]=cm;
								lineEnd[2]=(int)(scr0Z+half)>20000?20000:(int)(scr0Z+half);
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
					for(int cContCar=0;cContCar<cars;cContCar++){
						// While a car slips its marks are painted from index 0. Afterwards the
						// start index rises by one per frame in a second colour until it reaches
						// carSlips.
						if(isSlipMode[cContCar]){
							if(isCarSlip[cContCar]){
								paintSlip(cContCar,0,0x665555);
							}else{
								isSlipMode[cContCar]=firstSlips[cContCar]<carSlips[cContCar];
								if(isSlipMode[cContCar]){
									paintSlip(cContCar,firstSlips[cContCar],0x442222);
									firstSlips[cContCar]++;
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
					double[] craftFaceAlpha=new double[85];
					for(int f=0;f<85;f++){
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
					double[][] carFaceAlpha=new double[cars][62];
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
						for(int f=0;f<62;f++){
							Face face=car[cNo].faces[f];
							double[] d=face.getFaceCenter();
							int x=carStartIndex+cNo*62+f;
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
					double[][][] wheelFaceAlpha=new double[cars][4][14];
					for(int cNo=0;cNo<cars;cNo++){
						for(int w=0;w<4;w++){
							car[cNo].wheelVtxPos(w);
							for(int cdf=0;cdf<14;cdf++){
								Face face=car[cNo].wheelFaces[w][cdf];
								double[] d=face.getFaceCenter();
								int x=wheelStartIndex+(cNo*4+w)*14+cdf;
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
					double[] shipFaceAlpha=new double[188];
					boolean shipDrawn=false;
					if(isDispShip){
						for(int f=0;f<188;f++){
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
						for(int f=0;f<188;f++){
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
								paintFace_s(car[cNo].faces,62);
								for(int w=0;w<4;w++){
									paintFace_s(car[cNo].wheelFaces[w],14);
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
							paintFace_s(ship.faces,188);
						}
						paintFace_s(craft.faces,85);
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
							int cdf=(x-carStartIndex)%62;
							int cNo=(x-carStartIndex)/62;
							paintFace(car[cNo].faces[cdf],carCol[cNo][cdf],objBackCol[objCar[cNo]],carFaceAlpha[cNo][cdf],120);
						}else if(x<smokeStartIndex){
							// Example: an offset of 130 into the wheel range is car 2 (130/56),
							// remainder 18, which is wheel 1 (18/14) and face 4 (18%14).
							int cNo=(x-wheelStartIndex)/(4*14);
							int w=(x-wheelStartIndex-cNo*4*14)/14;
							int cdf=(x-wheelStartIndex-cNo*4*14)%14;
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
										int[] a=new int[85];
										int ss=0;
										Face[] faces=craft.faces;
										for(int ss2=0;ss2<85;ss2++){
											// Faces whose normal does not face the light (dot
											// product ≥ 0) cast no shadow here.
											if((rayL*faces[ss2].nx+rayM*faces[ss2].ny+rayN*faces[ss2].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[ss2].vn],zVtx=new int[faces[ss2].vn];
											for(int p=0;p<faces[ss2].vn;p++){
												// Projects each vertex along the light ray onto the
												// plane y=0. Since -rayL/rayM=1 and -rayN/rayM=-1, a
												// point at height 100 casts its shadow at x+100,
												// z-100.
												xVtx[p]=(int)(-rayL*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rz);
											}
											
											// Only faces whose projected bounding box touches this
											// face's shadow polygon are passed on. The count ss
											// stays within the 85 slots of a.
											if(polyHlShadow[m][hillFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[ss2].vn).getBounds()))){
												a[ss]=ss2;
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
										int[] a=new int[188];
										int ss=0;
										Face[] faces=ship.faces;
										for(int ss2=0;ss2<188;ss2++){
											if((rayL*faces[ss2].nx+rayM*faces[ss2].ny+rayN*faces[ss2].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[ss2].vn],zVtx=new int[faces[ss2].vn];
											for(int p=0;p<faces[ss2].vn;p++){
												xVtx[p]=(int)(-rayL*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rz);
											}
											
											if(polyHlShadow[m][hillFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[ss2].vn).getBounds()))){
												a[ss]=ss2;
												ss++;
											}
										}
										if(ss>0)paintShipFace_s(face,ss,a);
									}
								}
								
								//車の影
								int[] a=new int[62];
								int[] a2=new int[62];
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
										for(int cf=0;cf<62;cf++){
											if((rayL*faces[cf].nx+rayM*faces[cf].ny+rayN*faces[cf].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[cf].vn],zVtx=new int[faces[cf].vn];
											for(int p=0;p<faces[cf].vn;p++){
												xVtx[p]=(int)(-rayL*faces[cf].v[p].ry/rayM+faces[cf].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[cf].v[p].ry/rayM+faces[cf].v[p].rz);
											}
											
											if(polyHlShadow[m][cdf].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[cf].vn).getBounds()))){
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
										int[] a=new int[85];
										int ss=0;
										Face[] faces=craft.faces;
										for(int ss2=0;ss2<85;ss2++){
											// For buildings, only craft faces whose first vertex
											// lies in front of the building face's plane may shade
											// it.
											if(((faces[ss2].v[0].rx-bldg[m].faceCenter[cdf][0])*face.nx+
												(faces[ss2].v[0].ry-bldg[m].faceCenter[cdf][1])*face.ny+
												(faces[ss2].v[0].rz-bldg[m].faceCenter[cdf][2])*face.nz)<=0.0)continue;
											
											if((rayL*faces[ss2].nx+rayM*faces[ss2].ny+rayN*faces[ss2].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[ss2].vn],zVtx=new int[faces[ss2].vn];
											for(int p=0;p<faces[ss2].vn;p++){
												xVtx[p]=(int)(-rayL*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rz);
											}
											
											if(polyBldgShadow[m][bldgFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[ss2].vn).getBounds()))){
												a[ss]=ss2;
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
										int[] a=new int[188];
										int ss=0;
										Face[] faces=ship.faces;
										for(int ss2=0;ss2<188;ss2++){
											if(((faces[ss2].v[0].rx-bldg[m].faceCenter[cdf][0])*face.nx+
												(faces[ss2].v[0].ry-bldg[m].faceCenter[cdf][1])*face.ny+
												(faces[ss2].v[0].rz-bldg[m].faceCenter[cdf][2])*face.nz)<=0.0)continue;
											
											if((rayL*faces[ss2].nx+rayM*faces[ss2].ny+rayN*faces[ss2].nz)>=0.0)continue;
											
											int[] xVtx=new int[faces[ss2].vn],zVtx=new int[faces[ss2].vn];
											for(int p=0;p<faces[ss2].vn;p++){
												xVtx[p]=(int)(-rayL*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rx);
												zVtx[p]=(int)(-rayN*faces[ss2].v[p].ry/rayM+faces[ss2].v[p].rz);
											}
											
											if(polyBldgShadow[m][bldgFaceShadowNo[m][cdf]].intersects(new Rectangle(new Polygon(xVtx,zVtx,faces[ss2].vn).getBounds()))){
												a[ss]=ss2;
												ss++;
											}
										}
										if(ss>0)paintShipFace_s(face,ss,a);
									}
								}
								
								//車の影
								int[] a=new int[40],a2=new int[40],a3=new int[cars];
								int facesFound=0;
								int carsFound=0;
								
								for(int c=0;c<cars;c++){
									Face[] faces=car[c].faces;
									double carShadowX=-rayL*car[c].CY/rayM+car[c].CX;
									double carShadowZ=-rayN*car[c].CY/rayM+car[c].CZ;
									if(areaBldgCarShadow[m].contains(carShadowX,carShadowZ)){
										for(int cf=0;cf<62;cf++){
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
												a2[facesFound]=cdf;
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
					
					// In status 0 (once the prologue passes level 1) and status 4, the logo slides
					// down 8 per frame to rest 37 above the bottom.
					switch(gameStatus){
						case 0:
							if(prologueLevel>1){
								if(logoY<bimgH-37){
									logoY+=8;
								}else if(logoY>bimgH-37){
									logoY=bimgH-37;
								}
								drawObj(pixGameBoroX[36],pixGameBoroY[36],pixGameBoroCol[36],bimgW/2,logoY,1.0);
							}
							break;
						case 4:
							if(logoY<bimgH-37){
								logoY+=8;
							}else if(logoY>bimgH-37){
								logoY=bimgH-37;
							}
							drawObj(pixGameBoroX[36],pixGameBoroY[36],pixGameBoroCol[36],bimgW/2,logoY,1.0);
							break;
						default:
							break;
					}
					
					//高度計
					int centerX=bimgW/2;
					// Altimeter: height 0 is the image bottom and 2800, the ceiling set at 504, is
					// the top. Example: bimgH 400 and CY 1400 give altY 200.
					int altY=bimgH-(int)(craft.CY*bimgH/2800.0);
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
					// buildings, hills and cars in that order. The list built at 299 and 359 must
					// keep this order.
					if(targetObj<3){
						switch(targetObj){
							case 0:
								aimX=0.0;aimZ=0.0;
								break;
							case 1:
								aimX=0.0;aimZ=20000.0;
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
						if(logoY<-37){
							logoY=-37;
						}
						
						if(logoY==-37){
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
				gDate.clearRect(1,1,58,22);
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
				if(craftVel>=100.0){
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

}
