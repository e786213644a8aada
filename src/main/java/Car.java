/*
 * Builds a 3D car model and poses it in world space: a body shell, a 16-vertex box proxy, four
 * 24-vertex wheels and 18 element centres with radii in carElemR, all stored as model offsets from
 * the centre (CX, CY, CZ). carAngleBase turns two ground angles and an axis into the cached sines
 * and cosines of carAlphaSum and carGanmaSum. carProxyVtxPos, carVtxPos and carCenterPos all read
 * those caches with the heading vector (carVecX, carVecZ), so carAngleBase must run first.
 * carProxyVtxPos also produces the wheel centres and the lowest proxy vertex, which wheelVtxPos
 * and carCenterPos then read.
 */
import java.util.Random;

public class Car{
  /**
   * Shared by every instance; of the shown methods only intRand draws from it.
   */
  private static final Random rand = new Random();
  private static final double pi = Math.PI;

  public static final int length = 100;
  /**
   * Integer division gives 48, the z spread of proxy bottom vertices 12 and 15 (-24 to 24); length
   * 100 is their x spread (-20 to 80). carAngleBase divides height differences by these.
   */
  public static final int width =  (57+39)/2;
  /**
   * Must equal the entry count of mdlCarX, mdlCarY and mdlCarZ, because carVtxPos reads all three
   * at every index below Vs.
   */
  public static final int Vs = 112;
  /**
   * The constructor assigns faces 0 to 61, so each slot below Fs is filled.
   */
  public static final int Fs = 62;
  public double wheelAngle; //현재 자동차 타이어 회전 상태.

  //자동차의 회전 각
  public double carAlpha;
  /**
   * Read only in carAngleBase, where carBeta minus xzradA becomes the angle of the axis rotation.
   */
  public double carBeta;
  public double carGanma;

  public double carVecX; //자동차 방향 벡터 x 성분
  public double carVecZ; //자동차 방향 벡터 z 성분

  public double carAlphaBase,carGanmaBase; //자동차의 회전각 계산시 참조각 xz, xy

  public double carAlphaSum,carGanmaSum; //실제 회전 각은 base + real.

  /**
   * Written only by carAngleBase. Before it runs they are all 0, so every transform term is
   * multiplied by 0 and every posed vertex lands exactly on (CX, CY, CZ).
   */
  public double carCosAlpha,carCosGanma; //회전각 계산을 미리.
  public double carSinAlpha,carSinGanma;
  /**
   * Set by carProxyVtxPos. The comparison is strict, so on ties the lower index is kept.
   */
  public double lowestCarProxyVtxY;      //가장 작은 높이
  public int lowestCarProxyVtx;      //가장 낮은 vertex 인덱스

  //자동차의 CG(Center of Gravity) 좌표
  public double CX, CY, CZ;

  /**
   * Instance initializers run in declaration order, so these constants must stay above mdlCarX and
   * mdlCarY, which read them. pi/4 here is the 3/12 step.
   */
  private final double c3_12 = Math.cos(pi/4);
  private final double c5_12 = Math.cos(5*pi/12);
  private final double s1_12 = Math.sin(pi/12);
  private final double s3_12 = Math.sin(pi/4);
  private final double s5_12 = Math.sin(5*pi/12);

  private final double c1_9 = Math.cos(pi/9);
  private final double c2_9 = Math.cos(2*pi/9);
  private final double c3_9 = Math.cos(3*pi/9);
  private final double c4_9 = Math.cos(4*pi/9);
  private final double c5_9 = Math.cos(5*pi/9);
  private final double c6_9 = Math.cos(6*pi/9);
  private final double c7_9 = Math.cos(7*pi/9);
  private final double c8_9 = Math.cos(8*pi/9);

  private final double c10_9 = Math.cos(10*pi/9);
  private final double c11_9 = Math.cos(11*pi/9);
  private final double c12_9 = Math.cos(12*pi/9);
  private final double c13_9 = Math.cos(13*pi/9);
  private final double c14_9 = Math.cos(14*pi/9);
  private final double c15_9 = Math.cos(15*pi/9);
  private final double c16_9 = Math.cos(16*pi/9);
  private final double c17_9 = Math.cos(17*pi/9);

  private final double s1_9 = Math.sin(pi/9);
  private final double s2_9 = Math.sin(2*pi/9);
  private final double s3_9 = Math.sin(3*pi/9);
  private final double s4_9 = Math.sin(4*pi/9);
  private final double s5_9 = Math.sin(5*pi/9);
  private final double s6_9 = Math.sin(6*pi/9);
  private final double s7_9 = Math.sin(7*pi/9);
  private final double s8_9 = Math.sin(8*pi/9);

  private final double s10_9 = Math.sin(10*pi/9);
  private final double s11_9 = Math.sin(11*pi/9);
  private final double s12_9 = Math.sin(12*pi/9);
  private final double s13_9 = Math.sin(13*pi/9);
  private final double s14_9 = Math.sin(14*pi/9);
  private final double s15_9 = Math.sin(15*pi/9);
  private final double s16_9 = Math.sin(16*pi/9);
  private final double s17_9 = Math.sin(17*pi/9);


  /**
   * Body vertex offsets, one per index, paired with mdlCarY and mdlCarZ by overall position, not
   * by source row. The (int) casts truncate toward zero, e.g. (int)(-10*cos(pi/4)) = (int)(-7.07)
   * = -7.
   */
  private final int[] mdlCarX = {
    10, 45, 45, 10, 0, 50, 50, 0
    , -15, 75, 80, 80, 75, -15
    , -20,-20,-20, 80, 80,-20 , -20, 80, 80,-20
    , -15, 75, 75, -15, -10, -10, (int)(-10*c3_12), (int)(-10*c5_12), (int)(10*c5_12), (int)(10*c3_12), 10, 10
    , -10, -10, (int)(-10*c3_12), (int)(-10*c5_12), (int)(10*c5_12), (int)(10*c3_12), 10, 10
    , 50, 50, (int)(-10*c3_12+60), (int)(-10*c5_12+60), (int)(10*c5_12+60), (int)(10*c3_12+60), 70, 70
    , 50, 50, (int)(-10*c3_12+60), (int)(-10*c5_12+60), (int)(10*c5_12+60), (int)(10*c3_12+60), 70, 70
    , 50, 50, (int)(-10*c3_12+60), (int)(-10*c5_12+60), (int)(10*c5_12+60), (int)(10*c3_12+60), 70, 70
    , 50, 50, (int)(-10*c3_12+60), (int)(-10*c5_12+60), (int)(10*c5_12+60), (int)(10*c3_12+60), 70, 70
    , -10, -10, (int)(-10*c3_12), (int)(-10*c5_12), (int)(10*c5_12), (int)(10*c3_12), 10, 10
    , -10, -10, (int)(-10*c3_12), (int)(-10*c5_12), (int)(10*c5_12), (int)(10*c3_12), 10, 10
    , 20,40,40,20
    , 20,40,40,20
    //Exhaust 2
    , -20,-20,-20,-20,-20,-20
    //Head Light 2
    , 84, 84, 80, 80, 84, 84

  };
  /**
   * The rows here are grouped differently from mdlCarX, yet indices still pair. For example, index
   * 28 gets X -10 and Y 0, and index 29 gets X -10 and Y (int)(10*sin(pi/12)) = (int)2.59 = 2.
   */
  private final int[] mdlCarY = {
    38, 38, 38, 38, 20, 20, 20, 20
    , 20, 20, 20, 20, 20, 20, 20, 20
    , 15, 15, 15, 15, 5, 5, 5, 5
    , 0, 0, 0, 0, 0, (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12), 0, 0
    , (int)(10*s1_12), (int)(10*s3_12), (int)(10*s5_12), (int)(10*s5_12), (int)(10*s3_12), (int)(10*s1_12)
    , 0, 20, 20, 20, 20, 0, 0, 0, 0
    , 8,8,5,5
    , 8,8,10,10
    , 15,15,10,10
  };
  private final int[] mdlCarZ = {
    -20, -20, 20, 20, -24, -24, 24, 24
    , -24, -24 , -20, 20, 24, 24 , 20 , -20
    , -24, -24, 24, 24, -24, -24, 24, 24
    , -24, -24, 24, 24, -24, -24, -24, -24, -24, -24, -24, -24
    , -15, -15, -15, -15, -15, -15, -15, -15
    , -24, -24, -24, -24, -24, -24, -24, -24
    , -15, -15, -15, -15, -15, -15, -15, -15
    , 24, 24, 24, 24, 24, 24, 24, 24
    , 15, 15, 15, 15, 15, 15, 15, 15
    , 24, 24, 24, 24, 24, 24, 24, 24
    , 15, 15, 15, 15, 15, 15, 15, 15
    , -24, -24, 24, 24, -24, -24, 24, 24
    , -24, -10, -10, 10, 10, 24
    , -24, -15, -15, 15, 15, 24
  };

  /**
   * Allocates every array and wires the face topology. Vertex positions stay at Vertex defaults
   * until the transform methods run.
   */
  public Car(){
    // carElems is an instance field, but its constant initializer has already run by the time the
    // constructor body sizes the carElem arrays.
    vertices = new Vertex[Vs];
    faces = new Face[Fs];
    proxyVertices = new Vertex[proxyVs];
    proxyFaces = new Face[proxyFs];
    wheelCX = new double[4]; wheelCY = new double[4]; wheelCZ = new double[4];
    relWheelCX = new int[4]; relWheelCY = new int[4]; relWheelCZ = new int[4];
    wheelAlpha = new double[4]; wheelBeta = new double[4]; wheelGanma = new double[4];
    mdlWheelX = new int[wheelVs]; mdlWheelY = new int[wheelVs]; mdlWheelZ = new int[wheelVs];
    wheelVertices = new Vertex[4][wheelVs];
    wheelFaces = new Face[4][wheelFs];
    carElemCX = new double[carElems]; carElemCY = new double[carElems]; carElemCZ = new double[carElems];

  //각각 인덱스 0~111의 vertex 112개 생성.
    for(int i=0; i<Vs; i++) vertices[i] = new Vertex();

  //각각 인덱스 0~111의 vertex 112개에 대한 면들을 만든다.
    //head
    faces[ 0] = new Face(vertices[ 0],vertices[ 1],vertices[ 2],vertices[ 3]);
    faces[ 1] = new Face(vertices[ 1],vertices[ 5],vertices[ 6],vertices[ 2]);
    faces[ 2] = new Face(vertices[ 3],vertices[ 2],vertices[ 6],vertices[ 7]);
    faces[ 3] = new Face(vertices[ 0],vertices[ 3],vertices[ 7],vertices[ 4]);
    faces[ 4] = new Face(vertices[ 0],vertices[ 4],vertices[ 5],vertices[ 1]);
    faces[ 5] = new Face(vertices[ 8],vertices[ 4],vertices[ 7],vertices[13],vertices[14],vertices[15]);
    faces[ 6] = new Face(vertices[ 5],vertices[ 9],vertices[10],vertices[11],vertices[12],vertices[ 6]);
    faces[ 7] = new Face(vertices[ 8],vertices[15],vertices[16]);
    faces[ 8] = new Face(vertices[ 9],vertices[17],vertices[10]);
    faces[ 9] = new Face(vertices[11],vertices[18],vertices[12]);
    faces[10] = new Face(vertices[14],vertices[13],vertices[19]);
    // The outline of face 11 passes through vertices 100 to 105, which faces 58 and 59 reuse.
    // Likewise, face 12 passes through 106 to 111, which faces 60 and 61 reuse.
    faces[11] = new Face(vertices[15],vertices[14],vertices[19],vertices[105],vertices[104],vertices[103],vertices[102],vertices[101],vertices[100],vertices[16]);
    faces[12] = new Face(vertices[11],vertices[10],vertices[17],vertices[108],vertices[107],vertices[106],vertices[21],vertices[22],vertices[111],vertices[110],vertices[109],vertices[18]);
    faces[13] = new Face(vertices[20],vertices[23],vertices[27],vertices[24]);
    faces[14] = new Face(vertices[22],vertices[21],vertices[25],vertices[26]);
    faces[15] = new Face(vertices[92],vertices[ 8],vertices[16],vertices[20],vertices[24],vertices[28],vertices[29],vertices[30],vertices[31],vertices[32],vertices[33],vertices[34],vertices[35],vertices[96]);
    faces[16] = new Face(vertices[93],vertices[92],vertices[96],vertices[97]);
    faces[17] = new Face(vertices[ 9],vertices[93],vertices[97],vertices[44],vertices[45],vertices[46],vertices[47],vertices[48],vertices[49],vertices[50],vertices[51],vertices[25],vertices[21],vertices[17]);
    faces[18] = new Face(vertices[12],vertices[18],vertices[22],vertices[26],vertices[67],vertices[66],vertices[65],vertices[64],vertices[63],vertices[62],vertices[61],vertices[60],vertices[98],vertices[94]);
    faces[19] = new Face(vertices[94],vertices[98],vertices[99],vertices[95]);
    faces[20] = new Face(vertices[95],vertices[99],vertices[83],vertices[82],vertices[81],vertices[80],vertices[79],vertices[78],vertices[77],vertices[76],vertices[27],vertices[23],vertices[19],vertices[13]);
    faces[21] = new Face(vertices[28],vertices[24],vertices[27],vertices[76]);
    faces[22] = new Face(vertices[91],vertices[43],vertices[36],vertices[84]);
    faces[23] = new Face(vertices[83],vertices[60],vertices[44],vertices[35]);
    faces[24] = new Face(vertices[59],vertices[52],vertices[68],vertices[75]);
    faces[25] = new Face(vertices[26],vertices[25],vertices[51],vertices[67]);
    faces[26] = new Face(vertices[43],vertices[42],vertices[41],vertices[40],vertices[39],vertices[38],vertices[37],vertices[36]);
    faces[27] = new Face(vertices[59],vertices[58],vertices[57],vertices[56],vertices[55],vertices[54],vertices[53],vertices[52]);
    faces[28] = new Face(vertices[68],vertices[69],vertices[70],vertices[71],vertices[72],vertices[73],vertices[74],vertices[75]);
    faces[29] = new Face(vertices[84],vertices[85],vertices[86],vertices[87],vertices[88],vertices[89],vertices[90],vertices[91]);
    //rest
    for(int i=0; i<7; i++){
      // Each pass adds one quad to each of four strips. It joins vertices k and k+1 of one
      // eight-vertex group to the same pair in the next group. Seven passes therefore span eight
      // vertices, filling faces 30 to 57.
      faces[30+i] = new Face(vertices[37+i],vertices[29+i],vertices[28+i],vertices[36+i]);
      faces[37+i] = new Face(vertices[53+i],vertices[45+i],vertices[44+i],vertices[52+i]);
      faces[44+i] = new Face(vertices[61+i],vertices[69+i],vertices[68+i],vertices[60+i]);
      faces[51+i] = new Face(vertices[77+i],vertices[85+i],vertices[84+i],vertices[76+i]);
    }
    //exhaust
    faces[58] = new Face(vertices[100],vertices[101],vertices[102],vertices[20]);
    faces[59] = new Face(vertices[103],vertices[104],vertices[105],vertices[23]);
    //head light
    faces[60] = new Face(vertices[17],vertices[106],vertices[107],vertices[108]);
    faces[61] = new Face(vertices[18],vertices[109],vertices[110],vertices[111]);

  //proxy Vs 16
    for(int i=0; i<proxyVs; i++) proxyVertices[i] = new Vertex();
  //proxy Fs 12
    proxyFaces[ 0] = new Face(proxyVertices[ 0],proxyVertices[ 1],proxyVertices[ 2],proxyVertices[ 3]);
    proxyFaces[ 1] = new Face(proxyVertices[ 1],proxyVertices[ 5],proxyVertices[ 6],proxyVertices[ 2]);
    proxyFaces[ 2] = new Face(proxyVertices[ 3],proxyVertices[ 2],proxyVertices[ 6],proxyVertices[ 7]);
    proxyFaces[ 3] = new Face(proxyVertices[ 0],proxyVertices[ 3],proxyVertices[ 7],proxyVertices[ 4]);
    proxyFaces[ 4] = new Face(proxyVertices[ 0],proxyVertices[ 4],proxyVertices[ 5],proxyVertices[ 1]);
    proxyFaces[ 5] = new Face(proxyVertices[ 8],proxyVertices[ 4],proxyVertices[ 7],proxyVertices[11]);
    proxyFaces[ 6] = new Face(proxyVertices[ 5],proxyVertices[ 9],proxyVertices[10],proxyVertices[ 6]);
    proxyFaces[ 7] = new Face(proxyVertices[ 8],proxyVertices[11],proxyVertices[15],proxyVertices[12]);
    proxyFaces[ 8] = new Face(proxyVertices[10],proxyVertices[ 9],proxyVertices[13],proxyVertices[14]);
    proxyFaces[ 9] = new Face(proxyVertices[ 9],proxyVertices[ 8],proxyVertices[12],proxyVertices[13]);
    proxyFaces[10] = new Face(proxyVertices[11],proxyVertices[10],proxyVertices[14],proxyVertices[15]);
    proxyFaces[11] = new Face(proxyVertices[15],proxyVertices[14],proxyVertices[13],proxyVertices[12]);

    // Indices 0 to 11 form the ring at z = +wheelW/2 and 12 to 23 the ring at -wheelW/2, both
    // stepping wheelPitch around a circle of radius wheelR.
    for(int i=0; i<wheelVs; i++){
      if(i<12){
        // Example: i = 3 gives 9*sin(pi/2) = 9 for x, and 9*cos(pi/2), about 5.5e-16, truncates to
        // y = 0.
        mdlWheelX[i] = (int)( wheelR * Math.sin(i*wheelPitch) );
        mdlWheelY[i] = (int)( wheelR * Math.cos(i*wheelPitch) );
        // wheelW/2 is already integer division, 8/2 = 4, so the cast changes nothing.
        mdlWheelZ[i] = (int)(wheelW/2);
      }
      else{
        mdlWheelX[i] = (int)( wheelR * Math.sin((i-12)*wheelPitch) );
        mdlWheelY[i] = (int)( wheelR * Math.cos((i-12)*wheelPitch) );
        mdlWheelZ[i] = (int)(-wheelW/2);
      }
    }

    // Wheel centre offsets per index: 0 at (60,0,-20), 1 at (60,0,20), 2 at (0,0,20), 3 at
    // (0,0,-20). Indices 0 and 1 are the ones wheelVtxPos steers.
    relWheelCX[0] = 60; relWheelCX[1] = 60;
    relWheelCX[2] = 0;  relWheelCX[3] = 0;
    relWheelCY[0] = 0;  relWheelCY[1] = 0;
    relWheelCY[2] = 0;  relWheelCY[3] = 0;
    relWheelCZ[0] = -20; relWheelCZ[1] = 20;
    relWheelCZ[2] = 20;  relWheelCZ[3] = -20;

    for(int i=0; i<4; i++)
    {
      for(int j=0; j<wheelVs; j++) wheelVertices[i][j] = new Vertex();

      // Cap on the +z ring, listed 0 to 11. Face 1 lists the -z ring in reverse, 23 down to 12,
      // giving the opposite winding.
      wheelFaces[i][0] = new Face(
        wheelVertices[i][ 0],wheelVertices[i][ 1],wheelVertices[i][ 2],wheelVertices[i][ 3],
        wheelVertices[i][ 4],wheelVertices[i][ 5],wheelVertices[i][ 6],wheelVertices[i][ 7],
        wheelVertices[i][ 8],wheelVertices[i][ 9],wheelVertices[i][10],wheelVertices[i][11]
      );
      wheelFaces[i][1] = new Face(
        wheelVertices[i][23],wheelVertices[i][22],wheelVertices[i][21],wheelVertices[i][20],
        wheelVertices[i][19],wheelVertices[i][18],wheelVertices[i][17],wheelVertices[i][16],
        wheelVertices[i][15],wheelVertices[i][14],wheelVertices[i][13],wheelVertices[i][12]
      );
      // Side quads between ring vertex j and j+1 on both rings, for j = 0 to 10. Face 13 then
      // closes the seam between index 11/23 and 0/12.
      for(int j=0; j<11; j++){
        wheelFaces[i][j+2] = new Face(
          wheelVertices[i][j],wheelVertices[i][j+12],wheelVertices[i][j+12+1],wheelVertices[i][j+1]
        );
      }
      wheelFaces[i][13] = new Face(
        wheelVertices[i][11],wheelVertices[i][23],wheelVertices[i][12],wheelVertices[i][0]
      );

    }

  }
  /**
   * Poses the 112 body vertices by rotating each model offset and adding (CX, CY, CZ). The
   * rotation applies carAlphaSum about model x, then carGanmaSum about z, then the heading about
   * y, with cos = carVecX and sin = -carVecZ.
   */
  public void carVtxPos()
  {
    final double _sa = carSinAlpha;
    final double _ca = carCosAlpha;
    // Negated so that carVecZ appears directly in the z row. Model +x then maps to the world
    // direction (carVecX*cg, sg, carVecZ*cg). This is a rotation only while (carVecX, carVecZ) has
    // unit length.
    final double _vz = -carVecZ;
    final double _vx = carVecX;
    final double _sg = carSinGanma;
    final double _cg = carCosGanma;

    for(int i=0; i<Vs; i++){
      // Multiplying out Rx(alpha), then Rz(ganma), then the heading yields exactly these nine
      // coefficients. carProxyVtxPos and carCenterPos repeat them term for term, so any change
      // must be made in all three.
      vertices[i].rx = mdlCarX[i]*_vx*_cg         +mdlCarY[i]*(-_ca*_vx*_sg+_sa*_vz)+mdlCarZ[i]*(_sa*_vx*_sg+_ca*_vz) +CX;
      vertices[i].ry = mdlCarX[i]*_sg         +mdlCarY[i]*(_ca*_cg)             +mdlCarZ[i]*(-_sa*_cg)        +CY;
      vertices[i].rz = mdlCarX[i]*(-_vz*_cg)+mdlCarY[i]*(_ca*_vz*_sg+_sa*_vx)+mdlCarZ[i]*(-_sa*_vz*_sg+_ca*_vx)+CZ;
    }

  }
  /**
   * Poses the proxy box with the same matrix as carVtxPos. It then finds the lowest proxy vertex
   * and computes world wheel centres and element centres, all of which later steps read.
   */
  public void carProxyVtxPos()
  {
    // 6면체의 자리 표시자
    final double _sa = carSinAlpha;
      final double _ca = carCosAlpha;
      final double _vz = -carVecZ;
      final double _vx = carVecX;
      final double _sg = carSinGanma;
      final double _cg = carCosGanma;

    for(int i=0; i<proxyVs; i++){
      proxyVertices[i].rx = mdlCarProxyX[i]*_vx*_cg         +mdlCarProxyY[i]*(-_ca*_vx*_sg+_sa*_vz)+mdlCarProxyZ[i]*(_sa*_vx*_sg+_ca*_vz) +CX;
      proxyVertices[i].ry = mdlCarProxyX[i]*_sg         +mdlCarProxyY[i]*(_ca*_cg)             +mdlCarProxyZ[i]*(-_sa*_cg)        +CY;
      proxyVertices[i].rz = mdlCarProxyX[i]*(-_vz*_cg)+mdlCarProxyY[i]*(_ca*_vz*_sg+_sa*_vx)+mdlCarProxyZ[i]*(-_sa*_vz*_sg+_ca*_vx)+CZ;
    }

    // A linear scan for the minimum world y. lowestCarProxyVtx must be recomputed here before
    // carCenterPos uses it.
    lowestCarProxyVtxY = proxyVertices[0].ry;
    lowestCarProxyVtx = 0;
    for(int i=1; i<proxyVs; i++){
      if(proxyVertices[i].ry < lowestCarProxyVtxY){
        lowestCarProxyVtxY = proxyVertices[i].ry;
        lowestCarProxyVtx = i;
      }
    }

    // relWheelCY is 0 for all four wheels, so only the X and Z columns affect each centre.
    for(int i=0; i<4; i++){
      wheelCX[i] = relWheelCX[i]*_vx*_cg         +relWheelCY[i]*(-_ca*_vx*_sg+_sa*_vz) +relWheelCZ[i]*(_sa*_vx*_sg+_ca*_vz) +CX;
      wheelCY[i] = relWheelCX[i]*_sg         +relWheelCY[i]*(_ca*_cg)             +relWheelCZ[i]*(-_sa*_cg)        +CY;
      wheelCZ[i] = relWheelCX[i]*(-_vz*_cg)+relWheelCY[i]*(_ca*_vz*_sg+_sa*_vx) +relWheelCZ[i]*(-_sa*_vz*_sg+_ca*_vx)+CZ;
    }

    // Poses the 18 element centres. carElemR stays in model units because rotation does not change
    // radii.
    for(int i=0; i<carElems; i++){
      carElemCX[i] = mdlCarElemCX[i]*_vx*_cg		       +mdlCarElemCY[i]*(-_ca*_vx*_sg+_sa*_vz)+mdlCarElemCZ[i]*(_sa*_vx*_sg+_ca*_vz) +CX;
      carElemCY[i] = mdlCarElemCX[i]*_sg		       +mdlCarElemCY[i]*(_ca*_cg)             +mdlCarElemCZ[i]*(-_sa*_cg)		  +CY;
	    carElemCZ[i] = mdlCarElemCX[i]*(-_vz*_cg)	     +mdlCarElemCY[i]*(_ca*_vz*_sg+_sa*_vx) +mdlCarElemCZ[i]*(-_sa*_vz*_sg+_ca*_vx)+CZ;
    }
  }
  //가장 낮은 proxy vertex 위치로부터 중심 좌표를 역산한다.
  public void carCenterPos()
  {
    final double _sa = carSinAlpha;
    final double _ca = carCosAlpha;
    final double _vz = -carVecZ;
    final double _vx = carVecX;
    final double _sg = carSinGanma;
    final double _cg = carCosGanma;
    // Inverse of carProxyVtxPos for one vertex: the centre is that vertex's world position minus
    // its rotated model offset. If proxyVertices[ld] was moved after posing, the centre follows
    // it, using the current cached angles.
    final int ld = lowestCarProxyVtx;

    this.CX = proxyVertices[ld].rx-(mdlCarProxyX[ld]*_vx*_cg           +mdlCarProxyY[ld]*(-_ca*_vx*_sg+_sa*_vz)+mdlCarProxyZ[ld]*(_sa*_vx*_sg+_ca*_vz));
    this.CY = proxyVertices[ld].ry-(mdlCarProxyX[ld]*_sg           +mdlCarProxyY[ld]*(_ca*_cg)             +mdlCarProxyZ[ld]*(-_sa*_cg));
    this.CZ = proxyVertices[ld].rz-(mdlCarProxyX[ld]*(-_vz*_cg)+mdlCarProxyY[ld]*(_ca*_vz*_sg+_sa*_vx)+mdlCarProxyZ[ld]*(-_sa*_vz*_sg+_ca*_vx));

  }
  /**
   * Places wheel w's 24 vertices around wheelCX/CY/CZ[w], so carProxyVtxPos must run first. Each
   * offset is rotated by that wheel's own angles. Wheels 0 and 1 are then also turned by
   * wheelAngle about an axis through the wheel centre.
   */
  public void wheelVtxPos(int w)
  {
    double vx,vy,vz,_vx,_vy,_vz,v_x,v_y,v_z;
    double _ca,_ba,_ha,ca_,ba_,ha_;
    double _ca_,_ba_;

    // Despite the names, _ca, _ba and _ha hold sines and ca_, ba_, ha_ hold cosines. Substituting
    // them into the carVtxPos matrix gives alpha about x, ganma about z, then beta about y.
    _ca = Math.sin(wheelAlpha[w]); ca_ = Math.cos(wheelAlpha[w]); //initial 저장해 놓을 수있지만 할 필요없을듯;;..
    _ba = Math.sin(wheelBeta[w]);  ba_ = Math.cos(wheelBeta[w]);
    _ha = Math.sin(wheelGanma[w]); ha_ = Math.cos(wheelGanma[w]);

    _ca_ = Math.sin(wheelAngle);
    _ba_ = Math.cos(wheelAngle);

    // The normal is recomputed from the current proxy vertex positions, so it tracks the latest
    // carProxyVtxPos.
    proxyFaces[11].setFaceNormal();
    // The negated normal is the steering axis. The Rodrigues step below is a rotation only if this
    // normal has unit length.
    vx = -proxyFaces[11].nx; vy = -proxyFaces[11].ny; vz = -proxyFaces[11].nz;

    for(int t=0; t<wheelVs; t++){
      //half. each init using matrixes
      _vx = mdlWheelX[t]*ba_*ha_      +mdlWheelY[t]*(-ca_*ba_*_ha+_ca*_ba)+mdlWheelZ[t]*(_ca*ba_*_ha+ca_*_ba);
      _vy = mdlWheelX[t]*_ha      +mdlWheelY[t]*(ca_*ha_)             +mdlWheelZ[t]*(-_ca*ha_);
      _vz = mdlWheelX[t]*(-_ba*ha_)+mdlWheelY[t]*(ca_*_ba*_ha+_ca*ba_)+mdlWheelZ[t]*(-_ca*_ba*_ha+ca_*ba_);
      // A rotation by wheelAngle about (vx, vy, vz) with cos _ba_ and sin _ca_. For example,
      // wheelAngle 0 gives _ba_ = 1 and _ca_ = 0, so every off-diagonal term vanishes and the
      // offset passes through unchanged.
      if(w<2){ //only front wheels are steered
        //using rodriguez.
        v_x = _vx*(_ba_+(1-_ba_)*vx*vx)      +_vy*((1-_ba_)*vx*vy-_ca_*vz) +_vz*((1-_ba_)*vz*vx+_ca_*vy);
        v_y = _vx*((1-_ba_)*vx*vy+_ca_*vz)   +_vy*(_ba_+(1-_ba_)*vy*vy)   +_vz*((1-_ba_)*vz*vy-_ca_*vx);
        v_z = _vx*((1-_ba_)*vx*vz-_ca_*vy)    +_vy*((1-_ba_)*vy*vz+_ca_*vx)  +_vz*(_ba_+(1-_ba_)*vz*vz) ;
        wheelVertices[w][t].rx = v_x+wheelCX[w];
        wheelVertices[w][t].ry = v_y+wheelCY[w];
        wheelVertices[w][t].rz = v_z+wheelCZ[w];
      } else{
        // Wheels 2 and 3 keep only their own rotation, with no steering term.
        wheelVertices[w][t].rx = _vx+wheelCX[w];
        wheelVertices[w][t].ry = _vy+wheelCY[w];
        wheelVertices[w][t].rz = _vz+wheelCZ[w];
      }

    }


  }

  //하부 proxy vertex 4개를 회전시킨 높이로부터 차체의 기준 각을 구한다.
  public void carAngleBase(double xzradA, double xzradB, double axisX, double axisY, double axisZ)
  {
    // Rotates proxy bottom vertices 12 to 15 by xzradB about z and then xzradA about y, takes
    // their heights after the axis rotation, and turns height differences into carAlphaBase and
    // carGanmaBase. It finally refreshes the sin/cos caches that every posing method reads.
    double ry;
    double[] _prx = new double[4];
    double[] _pry = new double[4];
    double[] _prz = new double[4];
    double _ca,_ba,_ha,ca_,ba_,ha_;
    double b_ha;

    // As in wheelVtxPos, the leading-underscore names are sines and the trailing-underscore names
    // are cosines.
    _ca = Math.sin(xzradA); ca_ = Math.cos(xzradA);
    _ba = Math.sin(xzradB); ba_ = Math.cos(xzradB);
    b_ha = corrAngle180(carBeta-xzradA);
    _ha = Math.sin(b_ha); ha_ = Math.cos(b_ha);

    // i runs from 12 to 15 and i3 from 0 to 3, so slot 0 is vertex 12 (-20,-9,-24), slot 2 is
    // vertex 14 (80,-9,24) and slot 3 is vertex 15 (-20,-9,24).
    for(int i=3*4; i<4*4; i++){
      int i3 = i-3*4;
      _prx[i3] = mdlCarProxyX[i]*ca_*ba_      +mdlCarProxyY[i]*(-ca_*_ba)    +mdlCarProxyZ[i]*_ca;
      // The explicit 0 is the z column of the y row. A rotation about z then y never feeds model z
      // into height.
      _pry[i3] = mdlCarProxyX[i]*_ba          +mdlCarProxyY[i]*(ba_)         +0;
      _prz[i3] = mdlCarProxyX[i]*(-_ca*ba_)   +mdlCarProxyY[i]*(_ca*_ba)     +mdlCarProxyZ[i]*ca_;
      // Only the Y row of the Rodrigues rotation about axis (axisX, axisY, axisZ) by b_ha is
      // needed, because only heights feed the angles below. The axis must be a unit vector for
      // this to be a rotation.
      ry = _prx[i3]*((1-ha_)*axisX*axisY+axisZ*_ha)     +_pry[i3]*(ha_+(1-ha_)*axisY*axisY)   +_prz[i3]*((1-ha_)*axisZ*axisY-axisX*_ha);
      _pry[i3] = ry;
    }

    // Slots 0 and 3 lie 48 = width apart along z; slots 2 and 3 lie 100 = length apart along x.
    // Example: a 24-unit height difference gives asin(24/48) = pi/6. A difference larger than the
    // span makes asin return NaN.
    carAlphaBase = Math.asin((_pry[0]-_pry[3])/(width));
    carGanmaBase = Math.asin((_pry[2]-_pry[3])/(length));
    // The wrap assumes each sum lies within (-3*pi, 3*pi); anything further out stays outside
    // [-pi, pi] after one correction.
    this.carAlphaSum = this.corrAngle180(this.carAlpha + this.carAlphaBase);
    this.carCosAlpha = Math.cos(carAlphaSum);     this.carSinAlpha = Math.sin(carAlphaSum);
    this.carGanmaSum = this.corrAngle180(this.carGanma + this.carGanmaBase);
    this.carCosGanma = Math.cos(carGanmaSum);     this.carSinGanma = Math.sin(carGanmaSum);
}

  //원점 또는 두 점 사이의 거리.
  double distancePP(int k1, int k2, int k3){
    // The squares are summed in int arithmetic and only then widened for sqrt. Sums past
    // Integer.MAX_VALUE therefore wrap.
    return Math.sqrt(k1*k1+k2*k2+k3*k3);
  }
  double distancePP(double k1, double k2, double k3){
    return Math.sqrt(k1*k1+k2*k2+k3*k3);
  }
  double distancePP(double[] p1, double[] p2){
    return Math.sqrt(((p1[0]-p2[0])*(p1[0]-p2[0])+(p1[1]-p2[1])*(p1[1]-p2[1])+(p1[2]-p2[2])*(p1[2]-p2[2])));
  }
  double distancePP(int[] p1, int[] p2){
    return Math.sqrt(((p1[0]-p2[0])*(p1[0]-p2[0])+(p1[1]-p2[1])*(p1[1]-p2[1])+(p1[2]-p2[2])*(p1[2]-p2[2])));
  }

  //rx,ry,rz : 평면의 법선 계수. ex. 평면:x+2y+3z-4=0
  double distanceHP(double rx, double ry, double rz, double p1point[], double p2x, double p2y, double p2z){
    // v1 is the plane constant d for normal (rx, ry, rz) through p1point, and the result is |n·p2
    // + d| / |n|. Example: n = (0,0,2), p1 = (0,0,1), p2 = (3,4,5) gives v1 = -2, v2 = 8 and a
    // distance of 4. A zero normal yields NaN.
    double v1 = -(rx*p1point[0]+ry*p1point[1]+rz*p1point[2]);
    double v2 = (rx*p2x+ry*p2y+rz*p2z+v1);
    return abs(v2)/this.distancePP(rx,ry,rz);
  }
  double distanceHP(double rx, double ry, double rz, double p1point[], double p2point[]){
    double v1 = -(rx*p1point[0]+ry*p1point[1]+rz*p1point[2]);
    double v2 = (rx*p2point[0]+ry*p2point[1]+rz*p2point[2]+v1);
    return abs(v2)/this.distancePP(rx,ry,rz);
  }
  //직선 위로의 사영 매개변수 t를 구한 뒤, 점과 직선 사이 거리를 계산한다.
  double distanceLP(double[] l, double[] pp, int lx, int ly, int lz){
    // t places the foot of the perpendicular at pp + t*l. Example: l = (1,0,0), pp = (0,0,0) and
    // the point (5,3,4) give t = 5, foot (5,0,0) and distance 5. A zero direction divides by 0 and
    // yields NaN.
    double t = (l[0]*(lx-pp[0])+l[1]*(ly-pp[1])+l[2]*(lz-pp[2]))/(l[0]*l[0]+l[1]*l[1]+l[2]*l[2]);
    return distancePP(lx-(t*l[0]+pp[0]),ly-(t*l[1]+pp[1]),lz-(t*l[2]+pp[2]));
  }
  double distanceLP(double[] l, double[] pp, double lx, double ly, double lz){
        double t = (l[0]*(lx-pp[0])+l[1]*(ly-pp[1])+l[2]*(lz-pp[2]))/(l[0]*l[0]+l[1]*l[1]+l[2]*l[2]);
    return distancePP(lx-(t*l[0]+pp[0]),ly-(t*l[1]+pp[1]),lz-(t*l[2]+pp[2]));
  }
  /**
   * Here the line point comes in as px, py, pz, and lx, ly, lz is the point being measured.
   */
  double distanceLP(double[] l, double px, double py, double pz, double lx, double ly, double lz){
        double t = (l[0]*(lx-px)+l[1]*(ly-py)+l[2]*(lz-pz))/(l[0]*l[0]+l[1]*l[1]+l[2]*l[2]);
    return distancePP(lx-(t*l[0]+px),ly-(t*l[1]+py),lz-(t*l[2]+pz));
  }

  /**
   * Applies at most one 2*pi shift. Example: 4 becomes 4 - 6.283 = -2.283.
   */
  private double corrAngle180(double a){
    if(a>pi) return a-2*pi;
    else if(a<-pi) return a+2*pi;
    else return a;
  }
  /**
   * Shifts into [0, 2*pi] with at most one step, so -1 becomes 5.283.
   */
  private double corrAngle360(double a){
    if(a>2*pi) return a-2*pi;
    else if(a<0) return a+2*pi;
    else return a;
  }
  /**
   * acos gives [0, pi]; a positive a mirrors it into [pi, 2*pi]. Example: x = 0, r = 1, a = 1
   * gives 2*pi - pi/2 = 3*pi/2.
   */
  private double aCos(double x, double r, double a){
    double angle = Math.acos(x/r);
    if(a>0) return (2*pi-angle);
    else return angle;
  }

  private static final int abs(int a){return (a>0? a:-a);}
  private static final double abs(double a){return (a>0? a:-a);}

  /**
   * The result lies in 0 to r-1 for positive r. r = 0 throws ArithmeticException.
   */
  private static final int intRand(int r){
    int v=rand.nextInt()%r;
    return (v<0? -v:v);
  }

  //=====   instance variable   =====

  //본체 껍질 관련
  private Vertex[] vertices;
  /**
   * Indices follow the constructor's assignments, which reference only entries of vertices.
   */
  public Face[] faces;

  //본체 proxy geometry
  public static final int proxyVs = 16;
  public static final int proxyFs = 12;
  public Vertex[] proxyVertices;
  public Face[] proxyFaces;
  /**
   * Offsets for the proxy box, index-aligned across the three arrays. carAngleBase relies on
   * entries 12 to 15 being the y = -9 corners at x -20/80 and z ±24.
   */
  public static final int mdlCarProxyX[] = {
    10, 45, 45, 10, 0, 50, 50, 0,
    -20,80,80,-20,-20,80,80,-20
  };
  public static final int mdlCarProxyY[] = {
    38,38,38,38,20,20,20,20,
    20,20,20,20,-9,-9,-9,-9
  };
  public static final int mdlCarProxyZ[] = {
    -20,-20,20,20,-24,-24,24,24,
    -24,-24,24,24,-24,-24,24,24
  };

  /**
   * Equals the proxyFaces index of the y = -9 face.
   */
  public static final int bottomFace = 11;

  //본체 최대 반경
  public static final int maxR = (int)Math.sqrt(
    Math.pow(mdlCarProxyX[9],2)+
    Math.pow(mdlCarProxyY[9],2)+
    Math.pow(mdlCarProxyZ[9],2)

  );

  //바퀴 관련
  public static final int wheelVs = 24, wheelFs = 14;
  /**
   * wheelR is both the ring radius in the constructor and the source of its truncated vertex
   * offsets.
   */
  public static final int wheelR = 9, wheelW = 8;
  public double wheelCX[];
  public double wheelCY[];
  public double wheelCZ[];

  //본체로부터 wheel center 찍기위한 상대 좌표
  public int relWheelCX[];
  public int relWheelCY[];
  public int relWheelCZ[];

  /**
   * These are allocated as zeros and read per wheel by wheelVtxPos; the shown code never writes
   * them.
   */
  public double wheelAlpha[];
  public double wheelBeta[];
  public double wheelGanma[];

  /**
   * pi/6 gives 12 steps around a full circle, which matches the 12 vertices per ring.
   */
  public static final double wheelPitch = pi/6;
  public int mdlWheelX[];
  public int mdlWheelY[];
  public int mdlWheelZ[];


  private Vertex[][] wheelVertices;
  public Face[][] wheelFaces;

  //=====CAR부분의 모델 특성 정의 vectors=====
  private final int carElems = 18;
  /**
   * One radius per element centre, by index. The first 6 entries use 10 and the last 12 use 15,
   * matching the y 28 and y 6 rows of mdlCarElemCY.
   */
  public static final
    double[] carElemR = new double[] { 10, 10, 10, 10, 10, 10, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15 };
  //=====CAR부분의 모델 특성 정의 matrix 9*2=18 circles=====
  private final int[] mdlCarElemCX = {
    10, 35, 10, 35, 10, 35,
    -5, 10, 50, 65,-5, 10, 50, 65,-5, 10, 50, 65
  };
  private final int[] mdlCarElemCY = {
    28, 28, 28, 28, 28, 28,
    6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6
  };
  private final int[] mdlCarElemCZ = {
    -14,-14,  0,0,  14,14,
    -9,-9,-9,-9, 0,0,0,0, 9,9,9,9,
  };
  /**
   * World-space element centres, refreshed only by carProxyVtxPos.
   */
  public double carElemCX[];
  public double carElemCY[];
  public double carElemCZ[];

}
