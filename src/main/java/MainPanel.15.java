import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Image;
import java.awt.List;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import javax.swing.JPanel;

public class MainPanel extends JPanel
 implements Runnable,MouseListener,KeyListener,
 ActionListener,ItemListener{

 //コントローラ系
 private boolean isTest;
 private int fixedEX,fixedEZ;
 private double testAlpha;

 //GUI コンポーネント系
 private Checkbox chkBGM,chkSound;
 private Button btnReset;
 private List lstTarget;

 //ダブルバッファリング系
 private Image m_off;
 public static int PanelWIDTH;

 private Polygon polyScrn;

 //イメージプロデューサの部品群
 private int[] pixAll,pixBack,pixSky,orgnCol;
 private MemoryImageSource source;

 //ペイントパネルの座標用など
 private int bimgW,bimgH,bimgLeft,bimgWValue,gcx;
 private boolean isWChange;

 //クラフト等の移動物体系
 private int cars;
 private Craft craft=new Craft();
 private boolean [] isPnlDraw;
 private double craftBetaV,craftGanmaV;
 private int craftLongiRoll,targetObj;
 private boolean isCraftSpinBeta,isCraftSpinGanma;

 //視点、視点概略範囲
 private int eyeRelX,eyeRelY,eyeRelZ;
 private double eyeDepression;
 private final Polygon polyOZone;
 private final Polygon polyIZone;
 private boolean isInnerEye,isBirdsEye;
 private final Projector PRJ;
 //フラグ群
 private boolean isDispDust,isDispShip;
 private boolean[] isCarAx;
 private boolean isKeyLeft,isKeyRight,isKeyUp,isKeyDown,isKeyControl,isKeyB,
                  isKeyAlt,isKeySpace,isKeyNumber,isKeyShift,isKeyX,isKeyZ,
                  isViewAround;
 private int keyNumber;
 private boolean isSound,isBGM,isResetClicked,isAppRunning;
 private int gameStatus;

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
   boolean result;
   double sxyz[];
   Face f=craft.pnlFaces[i];
   sxyz=f.getFaceCenter();
   f.setFaceNormal();
   // A panel counts as facing the eye only when the vector from the eye to its center points
   // against its normal (negative dot product). The normal is recomputed first, so the test uses
   // the craft's current pose. The loop assumes pnlFaces and isPnlDraw hold at least 50 entries.
   result =
     (sxyz[0]-ex)*f.nx+(sxyz[1]-ey)*f.ny+
     (sxyz[2]-ez)*f.nz<0?true:false;
   isPnlDraw[i]=result;
  }
 }

 private boolean decPnlDisp(){
  boolean result=true;
  // Panels are never shown unless the eye is inside the craft.
  if (!isInnerEye) return false;

  return result;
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
    // Game status 0 or 4 plays track 0 and status 2 plays track 1. Any other status leaves isBGM
    // on with nothing playing.
    switch (gameStatus){
    case 0:
    case 4:
    MidiEngine.play(0);
    break;
    case 2:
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
    eyeRelX=-400;
    eyeRelY=100;
    eyeRelZ=0;
    eyeDepression=0.2;
    PRJ.alpha=0;
    gcx=bimgW/2; //gcx;
    PRJ.eyeLen=400;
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
   gcx=bimgW/2;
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
     pixSky[index]=11193599;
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
   case 4:
    MidiEngine.play(0);
    break;
   case 2:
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
