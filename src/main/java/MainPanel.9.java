import java.applet.AudioClip;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Random;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {
  private int cars;
  private Car[] car;
  private boolean[] carRestoreAlpha;
  private boolean[] carRestoreGanma;
  private boolean[] isCarControl;
  private int[] carHitBldg;
  private int[] carHitRock;
  private int[] carTransRoll;
  private int[] carLongiRoll;
  private int[] carStatus;
  private double[] carVel;
  private double[] carVY0;
  private double[] carVX;
  private double[] carVY;
  private double[] carVZ;
  private double[] carJumpVX;
  private double[] carJumpVZ;
  private double[] carAlphaV;
  private double[] carBetaV;
  private double[] carGanmaV;
  private Vertex[][] nearCarVtx;
  private int[] carNearHL;
  private int[] carOnHLNo;
  private double[][][] slipWheelCX;
  private double[][][] slipWheelCY;
  private double[][][] slipWheelCZ;
  private int[] carSlips;
  private int[] firstSlips;
  private Craft craft = new Craft();
  private double craftVel;
  private double craftBetaV;
  private double craftGanmaV;
  private double craftAlphaV;
  private int craftLongiRoll;
  private int craftTransRoll;
  private boolean isCraftSpinning;
  private boolean isCraftSpinAlpha;
  private boolean isCraftSpinBeta;
  private boolean isCraftSpinGanma;
  private boolean isCraftCtrl;
  private double craftVX;
  private double craftVY;
  private double craftVZ;
  private double craftPhiV;
  private double craftPhiDir;
  private int bldgs;
  private Building[] bldg;
  private Polygon[] polyBldgCar;
  private Hill[] hill;
  private Polygon[] polyAllHl;
  private int rocks;
  private Rock[] rock;
  private Polygon[] polyRockCar;
  private int[][] rockBX;
  private int[][] rockBZ;
  private boolean[] isCarSlip;
  private boolean[] isSlipMode;
  private boolean[] isCarSpinning;
  private boolean isSound;
  private boolean[] isCarContiBeta;
  private double[] carJumpTime;
  private AudioClip car_car;
  private AudioClip car_rock;
  private AudioClip[] car_slip;
  private static final Random rand = new Random();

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
          if (abs(car[no].carGanma) >= abs(dAngle[2])) {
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
        Vertex vtxA = car[no].proxyFaces[11].v[2];
        Vertex vtxB = car[no].proxyFaces[11].v[1];
        Vertex vtxC = car[no].proxyFaces[11].v[0];
        Vertex vtxD = car[no].proxyFaces[11].v[3];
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
        for (int f = 0; f < 12; f++) {
          Face face = car[no].proxyFaces[f];
          face.setFaceNormal();
          double[] fc = face.getFaceCenter();
          for (int e = 0; e < 18; e++) {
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
          for (int e = 0; e < 18; e++) {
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
                carStatus[no] = 2;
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
        for (int e = 0; e < 18; e++) {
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
          for (int e = 0; e < 18; e++) {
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
}
