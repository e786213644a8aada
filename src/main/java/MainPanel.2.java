import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.JPanel;

// Applet setup (reading the settings file, building the controls, loading sounds
// and music) and the allocation of the per-car arrays and colour tables.
public class MainPanel extends JPanel implements Runnable,
												 MouseListener,
												 KeyListener,
												 ActionListener,
												 ItemListener{
	
	private Button		btnReset;

	// Off-screen image size and position
	private int			bimgW,
						bimgWValue,
						bimgLeft;

	// GUI components

	// Route control GUI
	private List		lstTarget;
	private Label		lblTarget;

	// BGM/SE control GUI
	private Checkbox	chkBGM, chkSound;
	
	// Running data GUI
	private Label		lblCLength, lblCLValue, lblCLUnit,
						lblTime, lblTValue, lblTUnit,
						lblAltitude, lblAltitudeValue, lblAltitudeUnit,
						lblVelocity, lblVelocityValue, lblVelocityUnit,
						lblVMax, lblEven;
	
	// Car data

	// additional car image
	private int			objCar[];
	// Number of cars
	private	int			cars;
	// Car instance	
	private Car			car[];
	// Flag for clearing transp
	private boolean		carRestoreAlpha[],
	// Flag for clearing blurring
						carRestoreGanma[],
	// Flag for on running car
						isCarGo[],
	// Flag for control of car
						isCarControl[];
	// Number of hit building
	private int			carHitBldg[],
	// Number of hit rock object
						carHitRock[],
	// Number of rolls
						carTransRoll[],
						carLongiRoll[],
	// Road part for now which car is in
						carNowPart[],
	// Road part for next which car is in
						carNextPart[],
	// Status of car (goal/fail...)
						carStatus[],
	// Relative position of each car 
						carPos[],
	// Role part of target for each car
						carTargetRP[];
	// Target direction angle (for checking finish about goal)
	private double		carTargetBeta[],
	// Velocity scalar of car
						carVel[],
	// Initial velocity y of car (for jump)
						carVY0[],
	// Velocity X,Y,Z of car
						carVX[],
						carVY[],
						carVZ[],
	// Jump velocity X,Z of car
						carJumpVX[],
						carJumpVZ[];
	// Flag for turning (change direction)
	private boolean		isCarTurning[],
	// Flag for checking approaching road sides
						isCarDetRoad[],
	// Flag for going straight
						isCarGoStraight[];
	// Velocity of rotation
	private double		carAlphaV[],
						carBetaV[],
						carGanmaV[];
	// Vertex of near cars
	private Vertex		nearCarVtx[][];
	// Vertex number of near cars
	private int			nearCarVtxNo[][],
	// Number of near highline
						carNearHL[],
	// Number of on highline
						carOnHLNo[],
	// Colors of car
						carCol[][];
	private final int	wheelCol[] = new int[14];
	// Position of effect wheel (wheel slipping)
	private	double		slipWheelCX[][][],
						slipWheelCY[][][],
						slipWheelCZ[][][];
	// Number of slip effects
	private int			carSlips[],
						firstSlips[],
	// Number of axes (an axle)
						carAxes[],
						firstAx[];
	// Position of axes (axle)
	private double		axLX[][],
						axLY[][],
						axLZ[][],
						axRX[][],
						axRY[][],
						axRZ[][],
	// Size of axes (axle) for calc
						axSize[][],
	// Initial ganma of wheels
						iniWheelGanma[];

	// Number of highline
	private int			hls;

	// Flag for checking car slip
	private boolean		isCarSlip[],
	// Flag for checking slip mode
						isSlipMode[],
	// Flag for car spinning
						isCarSpinning[],
	// Flag for checking car axes(axle)
						isCarAx[],
	// Flags for SE and BGM
						isSound, isBGM;
	
	// Flag for checking turning after jump
	private boolean		isCarContiBeta[];

	// Time count of jump
	private double			carJumpTime[];
	
	// sounds
	private AudioClip	car_hill, car_land,
						car_car, race_start, race_finish,
						car_corn, car_beacon, car_rock,
						car_ax0, car_ax1, rappa,
						race[],
						bururu[],
						engine_start[],
						car_slip[];
	private boolean 	isRaceSound[];

	public static int	PanelWIDTH;

	public void init(){
		System.out.println("ver 1.00");
		Projector.eyeLen = 400;

		setBackground(new Color(170, 238, 00));
		
/****************************************/
/*   Read the cars count and the image	*/
/*	 width & left from "info.txt"		*/
/****************************************/

		try{
			// Each line is read as three integers, each taken from just after an '=' up to the
			// next ':', in the order car count, image width, image left. For example
			// "cars=3:w=640:left=16:" gives cars 3, bimgW 640 and bimgLeft 16. Every line
			// overwrites all three, so the last line in the file wins.
			BufferedReader	fin = new BufferedReader(new FileReader("info.txt"));
			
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
				// A value that is not a number throws NumberFormatException, which none of the
				// catches below handle.
				cars = Integer.parseInt(inStr.substring(len,right));

				len = inStr.indexOf("=",right)+1;
				right = inStr.indexOf(":",len);
				bimgW = bimgWValue = Integer.parseInt(inStr.substring(len,right));

				len = inStr.indexOf("=",right)+1;
				right = inStr.indexOf(":",len);
				bimgLeft = Integer.parseInt(inStr.substring(len,right));
			}
			fin.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(StringIndexOutOfBoundsException e){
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
	
		Color bktr = new Color(34, 51,  68),
			  fore = new Color(170,170,255);
		
		lblCLength = new Label("コース長", Label.RIGHT);
		lblCLength.setBackground(bktr);
		lblCLength.setForeground(fore);
		add(lblCLength);
		
		lblCLValue = new Label("", Label.RIGHT);
		lblCLValue.setBackground(bktr);
		lblCLValue.setForeground(fore);
		add(lblCLValue);
		
		lblCLUnit = new Label("m");
		lblCLUnit.setBackground(bktr);
		lblCLUnit.setForeground(fore);
		add(lblCLUnit);
		
		lblTime = new Label("経過時間", Label.RIGHT);
		lblTime.setBackground(bktr);
		lblTime.setForeground(fore);
		add(lblTime);
		
		lblTValue = new Label("", Label.RIGHT);
		lblTValue.setBackground(bktr);
		lblTValue.setForeground(fore);
		add(lblTValue);
		
		lblTUnit = new Label("sec");
		lblTUnit.setBackground(bktr);
		lblTUnit.setForeground(fore);
		add(lblTUnit);
	
		lblAltitude = new Label("高度", Label.RIGHT);
		lblAltitude.setBackground(bktr);
		lblAltitude.setForeground(fore);
		add(lblAltitude);
		
		lblAltitudeValue = new Label("", Label.RIGHT);
		lblAltitudeValue.setBackground(bktr);
		lblAltitudeValue.setForeground(fore);
		add(lblAltitudeValue);
		
		lblAltitudeUnit = new Label("m");
		lblAltitudeUnit.setBackground(bktr);
		lblAltitudeUnit.setForeground(fore);
		add(lblAltitudeUnit);
		
		lblVelocity = new Label("速度", Label.RIGHT);
		lblVelocity.setBackground(bktr);
		lblVelocity.setForeground(fore);
		add(lblVelocity);
		
		lblVelocityValue = new Label("", Label.RIGHT);
		lblVelocityValue.setBackground(bktr);
		lblVelocityValue.setForeground(fore);
		add(lblVelocityValue);
		
		lblVelocityUnit = new Label("km/hr");
		lblVelocityUnit.setBackground(bktr);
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

		bktr = new Color(0, 68, 68);
		fore = new Color(136, 170, 255);
		lblTarget = new Label("進路目標", Label.CENTER);
		lblTarget.setBackground(bktr);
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
		carCol			= new int[cars][62];
		// Slip positions are indexed [car][4][21], and axle positions have 6 entries per car.
		// axSize has only 5, so it cannot be walked with the same bound as axLX and the other axle
		// arrays.
		slipWheelCX		= new double[cars][4][21];
		slipWheelCY		= new double[cars][4][21];
		slipWheelCZ		= new double[cars][4][21];
		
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
		for(int i = 2; i < 14; i++){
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
}
