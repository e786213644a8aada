/*
 * Starts the whole game through MainFrame.main, drives it with key events dispatched to the panel,
 * and reads the panel's private state back by reflection. The tests share one running game and run
 * in @Order sequence, so later tests rely on state left by earlier ones; reset returns the craft
 * to its start between scenarios. Because the game thread updates state on its own schedule, most
 * checks poll through waitFor rather than reading a value once.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The game as a user starts it: MainFrame's window, keys sent to the panel, state read back.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest{
  /**
   * The game window, found after start; shared by all tests.
   */
  private static JFrame frame;
  /**
   * The panel that receives keys and holds the state the tests read.
   */
  private static MainPanel panel;

  @BeforeAll
  static void start() throws Exception{
    // A settings value that is not a number is passed over, and the game starts with its defaults.
    Files.write(Paths.get("info.txt"), "cars=seven:width=1000:left=0:".getBytes());
    // info.txt is written before main runs, so the game reads these settings at start-up.
    MainFrame.main(new String[0]);
    // Keeps the last JFrame among all frames in the process as the game window.
    for(Frame f : Frame.getFrames()) if(f instanceof JFrame) frame = (JFrame)f;
    // The panel is taken to be the first component of the content pane.
    panel = (MainPanel)frame.getContentPane().getComponent(0);
    // Tests begin only once the panel reports ready and its isAppRunning field is true.
    waitFor(() -> panel.getReady() && (Boolean)get("isAppRunning"));
  }

  /**
   * Reads a declared field of the object's own class, private or not; a missing field fails the
   * test as an AssertionError.
   */
  private static Object get(Object o, String name){
    try{
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }catch(ReflectiveOperationException e){
      throw new AssertionError(e);
    }
  }
  private static Object get(String name){ return get(panel, name); }
  /**
   * Widens any numeric field to double, so int and double fields compare the same way.
   */
  private static double num(String name){ return ((Number)get(name)).doubleValue(); }
  private static String label(String name){ return ((Label)get(name)).getText(); }
  private static Craft craft(){ return (Craft)get("craft"); }
  /**
   * Returns the building with the largest radius; on a tie the first one found is kept.
   */
  private static Building bigBuilding(){
    Building big = null;
    for(Building b : (Building[])get("bldg")) if(big==null || b.radius>big.radius) big = b;
    return big;
  }
  /**
   * R restarts the flight; the wait ends once the craft is back at z 20000 and standing still.
   */
  private static void reset(){
    tap(KeyEvent.VK_R);
    waitFor(() -> craft().CZ==20000 && num("craftVel")==0);
  }
  /**
   * Writes a private MainPanel field directly, bypassing the game's own controls.
   */
  private static void set(String name, Object value){
    try{
      Field f = MainPanel.class.getDeclaredField(name);
      f.setAccessible(true);
      f.set(panel, value);
    }catch(ReflectiveOperationException e){
      throw new AssertionError(e);
    }
  }

  /**
   * Dispatches on the Swing event thread and waits, so the panel has handled the key before this
   * returns; the modifiers mask is 0, so modifier keys are sent as separate key presses.
   */
  private static void key(int id, int code){
    try{
      SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(
        new KeyEvent(panel, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }catch(Exception e){
      throw new AssertionError(e);
    }
  }
  private static void press(int code){ key(KeyEvent.KEY_PRESSED, code); }
  private static void release(int code){ key(KeyEvent.KEY_RELEASED, code); }
  private static void tap(int code){ press(code); release(code); }
  private static void hold(int code, long ms){ press(code); sleep(ms); release(code); }
  /**
   * Holds the modifier key down around one tap of the given key.
   */
  private static void with(int modifier, int code){ press(modifier); tap(code); release(modifier); }
  private static void sleep(long ms){
    try{ Thread.sleep(ms); }catch(InterruptedException e){ throw new AssertionError(e); }
  }
  private static String savedInfo(){
    try{
      return new String(Files.readAllBytes(Paths.get("info.txt")));
    }catch(IOException e){
      throw new AssertionError(e);
    }
  }
  /**
   * Polls every 50 ms and fails after 60 seconds without the condition becoming true.
   */
  private static void waitFor(BooleanSupplier c){
    long end = System.currentTimeMillis()+60000;
    while(!c.getAsBoolean()){
      assertTrue(System.currentTimeMillis()<end, "timed out");
      sleep(50);
    }
  }

  @Test @Order(1)
  void startEndsInPlayWithTheClockCounting(){
    assertTrue(frame.isVisible());
    assertFalse(frame.isResizable());
    assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
    // The clock label is an integer that starts counting once play begins.
    waitFor(() -> Integer.parseInt(label("lblTValue"))>=1);
    assertEquals("0", label("lblAltitudeValue"));
    // The non-numeric "cars=seven" was passed over, so the default of 7 cars applies.
    assertEquals(7, num("cars"));
  }

  @Test @Order(2)
  void throttleTakeOffAndRighting(){
    press(KeyEvent.VK_X);
    // Holding X raises the velocity until it reaches exactly 100.0.
    waitFor(() -> num("craftVel")==100.0);
    release(KeyEvent.VK_X);
    waitFor(() -> ((Label)get("lblVMax")).isVisible() && Integer.parseInt(label("lblVelocityValue"))>0);
    // Up raises ganma and the craft climbs above height 300; Space then brings ganma back to
    // exactly 0.
    hold(KeyEvent.VK_UP, 400);
    waitFor(() -> craft().CY>300);
    assertTrue(craft().ganma>0);
    press(KeyEvent.VK_SPACE);
    waitFor(() -> craft().ganma==0.0);
    release(KeyEvent.VK_SPACE);
    double beta = craft().beta;
    // Left for half a second must change the heading.
    hold(KeyEvent.VK_LEFT, 500);
    assertNotEquals(beta, craft().beta);
    // B slows the craft below 50.
    press(KeyEvent.VK_B);
    waitFor(() -> num("craftVel")<50);
    release(KeyEvent.VK_B);
  }

  @Test @Order(3)
  void craftLandsAndStaysOnARoof(){
    Building big = bigBuilding();
    // Skipped rather than failed when no building has a radius over 100, too small a roof to land
    // on.
    assumeTrue(big.radius>100);
    set("craftVel", 0.0);
    Craft craft = craft();
    craft.CX = big.CX; craft.CZ = big.CZ; craft.CY = big.height+150;
    // A craftPos of 1 is the value the game sets once the craft rests on the roof, and it must
    // still hold a second later.
    waitFor(() -> num("craftPos")==1);
    sleep(1000);
    assertEquals(1, num("craftPos"));
    // Each frame lets the craft fall and then sets it back on the roof, so the roof height is
    // waited for rather than read once in the middle of a frame.
    waitFor(() -> Math.abs(craft.lowestVtx.ry-big.height)<1e-6);
  }

  @Test @Order(4)
  void carsDriveAndDustToggles(){
    Car car = ((Car[])get("car"))[0];
    double x = car.CX, z = car.CZ;
    sleep(1000);
    assertTrue(car.CX!=x || car.CZ!=z);
    tap(KeyEvent.VK_D);
    assertFalse((Boolean)get("isDispDust"));
    tap(KeyEvent.VK_D);
    assertTrue((Boolean)get("isDispDust"));
  }

  @Test @Order(5)
  void carsParkedAlongALitWallKeepTheGameRunning(){
    Building big = bigBuilding();
    Face wall = null;
    double[] c = null;
    // A lit ground-floor wall faces against the light, whose ray is (1,-1,-1).
    for(int f=0; f<4; f++){
      // With the light ray along (1,-1,-1), the dot product with the normal is nx-ny-nz; a
      // negative value marks a wall facing the light.
      if(big.faces[f].nx-big.faces[f].ny-big.faces[f].nz<0){ wall = big.faces[f]; c = big.faceCenter[f]; }
    }
    Car[] car = (Car[])get("car");
    double[] carVel = (double[])get("carVel");
    Craft craft = craft();
    long end = System.currentTimeMillis()+1500;
    // The game moves cars and craft every frame, so they are set back into place about every 10 ms
    // for 1.5 seconds.
    while(System.currentTimeMillis()<end){
      // Every car stands 30 in front of the wall, 110 from the next along it, and the craft looks
      // at the wall from 700.
      for(int k=0; k<car.length; k++){
        // Offsets are centred on the wall's centre: with 7 cars, k 0 is at -330 and k 6 at +330,
        // 110 apart.
        double along = (k-(car.length-1)/2.0)*110;
        // (-nz, nx) is the horizontal direction along the wall, perpendicular to its normal; each
        // car stands 30 out along the normal.
        car[k].CX = c[0]+wall.nx*30-wall.nz*along;
        car[k].CZ = c[2]+wall.nz*30+wall.nx*along;
        // Heading and vector agree as (cos beta, -sin beta) = (-nz, nx), so each car points along
        // the wall.
        car[k].carBeta = Math.atan2(-wall.nx, -wall.nz);
        car[k].carVecX = -wall.nz;
        car[k].carVecZ = wall.nx;
        carVel[k] = 0;
      }
      craft.CX = c[0]+wall.nx*700;
      craft.CZ = c[2]+wall.nz*700;
      // The vector (-nx, -nz) points the craft back at the wall from 700 out along its normal.
      craft.beta = Math.atan2(wall.nz, -wall.nx);
      craft.vecX = -wall.nx;
      craft.vecZ = -wall.nz;
      sleep(10);
    }
    // The game thread has to survive this crowded, lit view.
    assertTrue(((Thread)get("thread")).isAlive());
    reset();
  }

  @Test @Order(6)
  void craftFallingOnACarSetsItSkidding(){
    Car car = ((Car[])get("car"))[0];
    int[] carStatus = (int[])get("carStatus");
    Craft craft = craft();
    // The car keeps moving, so the craft is set 60 above it on every poll until car 0's status
    // becomes 2.
    waitFor(() -> {
      craft.CX = car.CX;
      craft.CZ = car.CZ;
      craft.CY = car.CY+60;
      return carStatus[0]==2;
    });
    assertTrue(((boolean[])get("isSlipMode"))[0]);
    reset();
  }

  @Test @Order(7)
  void airShipPatrolsUntilHidden(){
    AirShip ship = (AirShip)get("ship");
    double x = ship.CX, z = ship.CZ;
    sleep(1000);
    assertTrue(ship.CX!=x || ship.CZ!=z);
    // F hides the ship; after a 300 ms settle its position must stop changing, and a second F
    // shows it again.
    tap(KeyEvent.VK_F);
    sleep(300);
    x = ship.CX; z = ship.CZ;
    sleep(1000);
    assertEquals(x, ship.CX);
    assertEquals(z, ship.CZ);
    tap(KeyEvent.VK_F);
    assertTrue((Boolean)get("isDispShip"));
  }

  @Test @Order(8)
  void viewKeys(){
    // A switches to the inner eye; Shift+Q sets eyeLen to 410, and Shift+B moves to the bird's
    // eye, which turns the inner eye off.
    tap(KeyEvent.VK_A);
    assertTrue((Boolean)get("isInnerEye"));
    with(KeyEvent.VK_SHIFT, KeyEvent.VK_Q);
    assertEquals(410, Projector.eyeLen);
    with(KeyEvent.VK_SHIFT, KeyEvent.VK_B);
    assertTrue((Boolean)get("isBirdsEye"));
    assertFalse((Boolean)get("isInnerEye"));
    // Shift+R sets the view back: eyeRelX -400 and eyeLen 400.
    with(KeyEvent.VK_SHIFT, KeyEvent.VK_R);
    assertFalse((Boolean)get("isBirdsEye"));
    assertEquals(-400, num("eyeRelX"));
    assertEquals(400, Projector.eyeLen);
    // Ctrl+Left turns on view-around and V turns it off; T toggles the test mode and is pressed
    // again to leave it.
    press(KeyEvent.VK_CONTROL);
    tap(KeyEvent.VK_LEFT);
    release(KeyEvent.VK_CONTROL);
    assertTrue((Boolean)get("isViewAround"));
    tap(KeyEvent.VK_V);
    assertFalse((Boolean)get("isViewAround"));
    tap(KeyEvent.VK_T);
    assertTrue((Boolean)get("isTest"));
    tap(KeyEvent.VK_T);
  }

  @Test @Order(9)
  void targetListAimsTheCompass(){
    List list = (List)get("lstTarget");
    list.select(2);
    // List.select does not fire an ItemEvent, so the panel's listener is called directly with item
    // 2.
    panel.itemStateChanged(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, list.getItem(2), ItemEvent.SELECTED));
    assertEquals(2, num("targetObj"));
    assertTrue(list.getItemCount()>3);
  }

  @Test @Order(10)
  void carCountIsSavedInInfoTxt(){
    // Alt+2 sets the car count to 2.
    press(KeyEvent.VK_ALT);
    press(KeyEvent.VK_2);
    waitFor(() -> num("cars")==2);
    release(KeyEvent.VK_2);
    release(KeyEvent.VK_ALT);
    // The game thread sets cars before it writes the file, so the file is waited for too.
    waitFor(() -> savedInfo().startsWith("cars=2:width="));
  }

  @Test @Order(11)
  void imageWidthIsAppliedAndSavedWhenAltIsReleased() throws Exception{
    double w = num("bimgW");
    press(KeyEvent.VK_ALT);
    // With Alt held, five Z taps lower the pending width by 10 in all, while bimgW stays unchanged
    // until Alt is released.
    for(int i=0; i<5; i++) tap(KeyEvent.VK_Z);
    assertEquals(w-10, num("bimgWValue"));
    assertEquals(w, num("bimgW"));
    release(KeyEvent.VK_ALT);
    assertEquals(w-10, num("bimgW"));
    String info = new String(Files.readAllBytes(Paths.get("info.txt")));
    // The saved width is written as an integer between colons.
    assertTrue(info.contains(":width="+(int)(w-10)+":"), info);
  }

  @Test @Order(12)
  void musicAndSoundToggle(){
    tap(KeyEvent.VK_M);
    assertFalse((Boolean)get("isBGM"));
    tap(KeyEvent.VK_M);
    assertTrue((Boolean)get("isBGM"));
    tap(KeyEvent.VK_S);
    assertFalse((Boolean)get("isSound"));
    tap(KeyEvent.VK_S);
    assertTrue((Boolean)get("isSound"));
  }

  @Test @Order(13)
  void restartAndNewCourse(){
    // Holding X moves the craft off its start before reset is checked.
    hold(KeyEvent.VK_X, 1000);
    waitFor(() -> craft().CZ<19990);
    reset();
    Object road = get("bldg");
    // Alt+R builds a new course: the game stops running, replaces the bldg array and starts again.
    press(KeyEvent.VK_ALT);
    tap(KeyEvent.VK_R);
    waitFor(() -> !(Boolean)get("isAppRunning"));
    release(KeyEvent.VK_ALT);
    assertNotSame(road, get("bldg"));
    waitFor(() -> (Boolean)get("isAppRunning"));
  }
}
