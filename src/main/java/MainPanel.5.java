import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {
  private int objCraft;              // object group number of the craft
  private int[] objCar;              // object group numbers of the cars
  private int[] objHL;               // object group numbers of the hills
  private int[] objRock;             // object group numbers of the rocks
  private int[] objBldg;             // object group numbers of the buildings
  private int objShip;               // object group number of the air ship
  private int objOthers;             // object group number of the other objects
  private int propStartIndex;        // index of the prop objects start point
  private int propProxyStartIndex;   // index of the prop proxy objects start point
  private int carStartIndex;
  private int wheelStartIndex;
  private int smokeStartIndex;
  private int explStartIndex;
  private int axStartIndex;
  private int[] hillStartIndex;
  private int[] rockStartIndex;
  private int[] bldgStartIndex;
  private int shipStartIndex;
  private int[] cloudStartIndex;
  private int objs;
  private int[] objDisp;
  private int[] objDistance;
  private boolean[] objVisible;
  private ObjDepth[] oDepth;
  private int cars;
  private Craft craft = new Craft();
  private int bldgs;
  private Building[] bldg;
  private int[] bldgFaceBelongTo;
  private int hls;
  private Hill[] hill;
  private int[] hillFaceBelongTo;
  private int[] rockFaceBelongTo;
  private int rocks;
  private Rock[] rock;
  private AirShip ship;
  private boolean isBGM;
  private boolean isAppRunning;
  private int gameStatus;
  private int clouds;
  private int[] cloudElems;
  private int[] cloudElemBelongTo;
  private boolean isLoaded;

  // Layout of the display array: craft (85), propeller, propeller proxy,
  // cars (62 faces each), wheels (4 per car, 14 faces each), smoke (1),
  // explosions, hills, rocks, buildings, air ship (188), clouds.
  private void setStartIndex() {

    // Each range starts where the previous one ends, so this order must match the layout. hls,
    // rocks, bldgs and clouds must each be at least 1, or the [0] and [n-1] reads throw. hill,
    // rock, bldg, cloudElems and craft must be set before this runs.
    propStartIndex = 85;
    propProxyStartIndex = propStartIndex + craft.propFs;
    carStartIndex = propProxyStartIndex + craft.propProxyFs;
    // With 2 cars, the wheels start 124 slots after carStartIndex, and the smoke slot starts 112
    // slots after that.
    wheelStartIndex = carStartIndex + 62 * cars;
    smokeStartIndex = wheelStartIndex + cars * 14 * 4;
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
    cloudStartIndex[0] = shipStartIndex + 188;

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
    for(int d = 0; d < 85; d++) objDisp[d] = d;
    for(int p = 0; p < craft.propFs; p++) {
      objDisp[propStartIndex + p] = propStartIndex + p;
    }
    for(int p = 0; p < craft.propProxyFs; p++) {      
      objDisp[propProxyStartIndex + p] = propProxyStartIndex + p;
    }

  // Car polygon/face
    for(int c = 0; c < cars; c++) {
      for(int f = 0; f < 62; f++) {
        objDisp[carStartIndex + f + 62 * c] = carStartIndex + f + 62 * c;
      }
    }
  // Wheel fs 
    for(int c = 0; c < cars; c++) {
      for(int p = 0; p < 4; p++) {
        for(int f = 0; f < 14; f++) {
          // Each car has 4 wheels of 14 faces. For example, car 1, wheel 2 starts at
          // wheelStartIndex + (2 + 4) * 14 = wheelStartIndex + 84.
          objDisp[wheelStartIndex + f + (p + 4 * c) * 14] =  wheelStartIndex + f + (p + 4 * c) * 14;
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
    for(int a = 0; a < 188; a++) {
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
    // Track 1 plays while gameStatus is 2 and track 0 while it is 0 or 4. Any other status, BGM
    // off, or the app not running plays nothing.
    if(isBGM && isAppRunning) {
      if(gameStatus==2) {
        MidiEngine.play(1);
      } 
      else if(gameStatus==0 || gameStatus==4) {
        MidiEngine.play(0);
      }
    } 
  }

  public void focus() {
  }

}
