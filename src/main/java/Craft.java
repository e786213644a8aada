public class Craft{
  private static final double pi = Math.PI;

  public static final int Vs = 102;
  public static final int Fs = 85;
  public static final int Ls = 98;

  //월드 좌표의 모델 원점
  public double CX, CY, CZ;
  //사용자 각: alpha roll, beta heading, ganma pitch (+ 는 기수 위)
  public double alpha, beta, ganma;
  //지형/스핀 기준각. 실제 각은 base + 사용자 각.
  public double alphaBase, ganmaBase;
  public double alphaSum, ganmaSum;
  public double sinAlpha, cosAlpha, sinGanma, cosGanma;
  //방향 벡터 (cos beta, -sin beta). MainPanel 이 beta 와 맞춘다.
  public double vecX, vecZ;
  //뒤집힘
  public boolean isReverse, isAlphaReverse, isGanmaReverse;
  //가장 낮은 vertex
  public Vertex lowestVtx;
  public int lowestVtxNo;

  /**
   * Model frame: +x nose, +y up, +z right. 0 spinner tip, 1-4 cowl front, 5-8 firewall, 9-12
   * cockpit rear, 13-16 rear station, 17-20 tail end, 21-24 canopy top, 25 fairing apex, 26-33
   * right wing (31 tip), 34-41 left wing (35 tip), 42-49 tailplanes, 50-53 fin, 54-61 radiator,
   * 62-65 mast, then the undercarriage: 66-77 left wheel, 78-89 right wheel, 90-101 tail wheel
   * (rings of six from the top, forward first; 68/80 smoke points, 70/82/99 hill contacts, 101 the
   * rear end). Main wheels touch at y -36; stopped at 0.2535 rad nose up the tail wheel touches too.
   */
  public final int[] mdlCraftX = {
    76, 66, 66, 66, 66, 40, 40, 40, 40, -4, -4, -4, -4, -48, -48, -48, -48, -100, -100, -100, -100, 28, 28, 0,
    0, -30, 30, -6, -6, 30, -6, 14, -6, 14, 30, 14, -6, -6, 30, 14, -6, -6, -70, -80, -96, -98, -70, -80, -96,
    -98, -60, -88, -100, -100, 30, 56, 56, 30, 30, 56, 56, 30, -36, -44, -50, -46, 14, 23, 23, 14, 5, 5, 14,
    23, 23, 14, 5, 5, 14, 23, 23, 14, 5, 5, 14, 23, 23, 14, 5, 5, -92, -86, -86, -92, -98, -98, -92, -86, -86,
    -92, -98, -98
  };
  private final int[] mdlCraftY = {
    11, 19, 19, 3, 3, 26, 26, -6, -6, 26, 26, -10, -10, 22, 22, -4, -4, 18, 18, 6, 6, 40, 40, 40, 40, 25, 4,
    4, 4, 0, 0, 4, 0, 0, 4, 4, 4, 4, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 21, 60, 60, 18, -14, -14,
    -14, -14, -4, -4, -4, -4, 24, 23, 40, 40, -16, -21, -31, -36, -31, -21, -16, -21, -31, -36, -31, -21, -16,
    -21, -31, -36, -31, -21, -16, -21, -31, -36, -31, -21, 5, 2, -5, -9, -6, 2, 5, 2, -5, -9, -6, 2
  };
  public final int[] mdlCraftZ = {
    0, -8, 8, 8, -8, -16, 16, 16, -16, -16, 16, 16, -16, -10, 10, 10, -10, -3, 3, 3, -3, -12, 12, 12, -12, 0,
    16, 16, 140, 16, 16, 140, 140, 140, -16, -140, -140, -16, -16, -140, -140, -16, -6, -44, -44, -4, 6, 44,
    44, 4, 0, 0, 0, 0, -7, -7, 7, 7, -7, -7, 7, 7, 0, 0, 0, 0, -27, -27, -27, -27, -27, -27, -21, -21, -21,
    -21, -21, -21, 27, 27, 27, 27, 27, 27, 21, 21, 21, 21, 21, 21, -2, -2, -2, -2, -2, -2, 2, 2, 2, 2, 2, 2
  };
  /**
   * Faces: 0-13 nose (spinner, cowling, windshield, radiator front), 14-38 canopy and fuselage, 39-40
   * left wing, 41-42 right wing, 43-48 tail, 49-54 wing edges, 55-56 mast, 57-60 struts, 61-84
   * wheels.
   */
  private static final int[][] faceVtx = {
    {2,1,0}, {3,2,0}, {4,3,0}, {1,4,0}, {1,2,6,5}, {2,3,7,6}, {4,1,5,8}, {3,4,8}, {3,8,7}, {5,6,22,21},
    {55,56,60,59}, {54,55,59,58}, {61,60,56,57}, {57,56,55,54}, {58,61,57,54}, {58,59,60,61}, {21,22,23,24},
    {5,21,24,9}, {10,23,22,6}, {24,23,25}, {24,25,9}, {23,10,25}, {9,25,13}, {10,14,25}, {25,14,13},
    {8,5,9,12}, {11,10,6,7}, {11,7,8}, {12,11,8}, {9,13,16,12}, {11,15,14,10}, {15,11,12}, {16,15,12},
    {13,14,18,17}, {14,15,19,18}, {13,17,20,16}, {19,15,16}, {20,19,16}, {17,18,19,20}, {37,36,35,34},
    {38,39,40,41}, {26,31,28,27}, {30,32,33,29}, {45,44,43,42}, {42,43,44,45}, {46,47,48,49}, {49,48,47,46},
    {53,52,51,50}, {50,51,52,53}, {34,35,39,38}, {41,40,36,37}, {35,36,40,39}, {29,33,31,26}, {27,28,32,30},
    {33,32,28,31}, {62,63,64,65}, {65,64,63,62}, {38,41,72}, {72,41,38}, {84,30,29}, {29,30,84},
    {71,70,69,68,67,66}, {72,73,74,75,76,77}, {66,67,73,72}, {67,68,74,73}, {68,69,75,74}, {69,70,76,75},
    {70,71,77,76}, {71,66,72,77}, {78,79,80,81,82,83}, {89,88,87,86,85,84}, {84,85,79,78}, {85,86,80,79},
    {86,87,81,80}, {87,88,82,81}, {88,89,83,82}, {89,84,78,83}, {95,94,93,92,91,90}, {96,97,98,99,100,101},
    {90,91,97,96}, {91,92,98,97}, {92,93,99,98}, {93,94,100,99}, {94,95,101,100}, {95,90,96,101}
  };
  /**
   * Lines: 0-28 nose, 29-57 belly and tail, 58-60 left wing, 61-63 right wing, 64-81 canopy, sides
   * and fin, 82-97 undercarriage.
   */
  private static final int[][] lineVtx = {
    {0,1}, {0,2}, {0,3}, {0,4}, {1,2}, {2,3}, {3,4}, {4,1}, {1,5}, {2,6}, {3,7}, {4,8}, {5,6}, {6,7}, {7,8},
    {8,5}, {5,21}, {6,22}, {21,22}, {55,56}, {56,60}, {60,59}, {59,55}, {55,54}, {56,57}, {1,3}, {2,4}, {5,7},
    {6,8}, {8,12}, {7,11}, {12,16}, {11,15}, {16,20}, {15,19}, {12,15}, {11,12}, {15,16}, {19,20}, {17,18},
    {18,19}, {20,17}, {9,13}, {10,14}, {13,17}, {14,18}, {42,43}, {43,44}, {44,45}, {46,47}, {47,48}, {48,49},
    {54,57}, {57,61}, {61,58}, {58,54}, {9,10}, {10,11}, {34,35}, {35,36}, {36,37}, {26,31}, {31,28}, {28,27},
    {21,24}, {22,23}, {23,24}, {24,25}, {23,25}, {24,9}, {23,10}, {5,9}, {6,10}, {50,51}, {51,52}, {52,53},
    {53,50}, {62,65}, {65,64}, {13,16}, {14,15}, {5,12}, {68,69}, {69,70}, {74,75}, {75,76}, {69,75}, {80,81},
    {81,82}, {86,87}, {87,88}, {81,87}, {92,93}, {93,94}, {98,99}, {99,100}, {38,72}, {29,84}
  };

  public Vertex[] vertices;
  public Face[] faces;
  public int[] col;
  public Line[] lines;

  //프로펠러: 날개 2장의 앞뒤, 회전 흐림 원판의 앞뒤
  public final int propFs = 4;
  public final int propProxyFs = 2;
  public double propAngle;
  public double propCX, propCY, propCZ;
  public Face[] propFaces;
  public Face[] propProxyFaces;
  private static final double propX = 70, propY = 11, propR = 30;
  private static final double[] bladeR = { 4, 30, 30, 4 };
  private static final double[] bladeW = { -3, -2, 2, 3 };
  private Vertex[] propVertices;
  private Vertex[] propProxyVertices;

  //조종석 계기판(내부 시점): 0-2 카울과 스피너, 3-4 날개, 5 계기판, 6-8 앞유리 틀, 9 위판, 10-19 베젤,
  //20-29 계기, 30-39 바늘, 40-49 램프
  public Face[] pnlFaces;
  public Vertex[] pnlVertices;
  public int[] pnlCol;
  public int[] pnlRay;
  private double[] mdlPnlX, mdlPnlY, mdlPnlZ;
  private static final double[][] pnlPoint = {
    {66,19,-8}, {66,19,8}, {66,19,0}, {40,26,-16}, {40,26,16}, {40,26,0}, {76,11,0},
    {30,4,-16}, {14,4,-140}, {-6,4,-140}, {-6,4,-16}, {30,4,16}, {14,4,140}, {-6,4,140}, {-6,4,16},
    {38,26,-14}, {38,26,16}, {38,12,16}, {38,12,-14},
    {40,26,-16}, {28,40,-12}, {28,40,-10}, {40,26,-14},
    {40,26,16}, {28,40,12}, {28,40,10}, {40,26,14},
    {28,40,-12}, {28,40,12}, {29.5,38.25,12}, {29.5,38.25,-12},
    {38,26,-14}, {38,26,16}, {40,26,16}, {40,26,-14}
  };
  private static final int[][] pnlVtx = {
    {3,5,2,0}, {5,4,1,2}, {0,1,6}, {10,9,8,7}, {11,12,13,14}, {15,16,17,18}, {19,20,21,22}, {26,25,24,23},
    {27,28,29,30}, {34,33,32,31}
  };

  //속도계: 0 배경, 1 막대(4,5 가 위 끝), 2 빨간 눈금
  public Face[] ggFaces;
  public int[] ggCol = { 0x333333, 0x33ff66 };
  public double[] mdlGGY = { 16, 20.8, 20.8, 16, 17, 17, 17, 17, 19.9, 20.1, 20.1, 19.9 };
  private final double[] mdlGGX = { 37.6, 37.6, 37.6, 37.6, 37.5, 37.5, 37.5, 37.5, 37.4, 37.4, 37.4, 37.4 };
  private final double[] mdlGGZ = { 10, 10, 14, 14, 11, 13, 13, 11, 10, 10, 14, 14 };
  private Vertex[] ggVertices;

  //angleBase 의 바닥 사각형: 0 뒤왼쪽, 1 앞왼쪽, 2 앞오른쪽, 3 뒤오른쪽
  private static final int[] baseX = { -92, 14, 14, -92 };
  private static final int[] baseZ = { -24, -24, 24, 24 };
  private static final int baseY = -36;
  private static final int baseW = 48, baseL = 106;

  public Craft(){
    vertices = new Vertex[Vs];
    for(int i=0; i<Vs; i++) vertices[i] = new Vertex();
    faces = new Face[Fs];
    col = new int[Fs];
    for(int f=0; f<Fs; f++){
      Vertex[] v = new Vertex[faceVtx[f].length];
      for(int i=0; i<v.length; i++) v[i] = vertices[faceVtx[f][i]];
      faces[f] = new Face(v);
      if(f<4) col[f] = 0xff4433;
      else if(f==9 || (f>=16 && f<=21)) col[f] = 0xaaddff;
      else if(f>=10 && f<=15) col[f] = 0xaaaaaa;
      else if(f>=39 && f<=54) col[f] = 0xffaa33;
      else if(f>=55 && f<=60) col[f] = 0xdddddd;
      else if(f>=61) col[f] = 0x666666;
      else col[f] = 0xffee88;
    }
    lines = new Line[Ls];
    for(int l=0; l<Ls; l++) lines[l] = new Line(vertices[lineVtx[l][0]], vertices[lineVtx[l][1]]);

    propVertices = new Vertex[8];
    for(int i=0; i<8; i++) propVertices[i] = new Vertex();
    propFaces = new Face[propFs];
    for(int b=0; b<2; b++){
      Vertex[] p = propVertices;
      propFaces[2*b]   = new Face(p[4*b+3],p[4*b+2],p[4*b+1],p[4*b]);
      propFaces[2*b+1] = new Face(p[4*b],p[4*b+1],p[4*b+2],p[4*b+3]);
    }
    propProxyVertices = new Vertex[12];
    Vertex[] back = new Vertex[12], front = new Vertex[12];
    for(int i=0; i<12; i++){
      propProxyVertices[i] = new Vertex();
      back[i] = propProxyVertices[i];
      front[11-i] = propProxyVertices[i];
    }
    propProxyFaces = new Face[]{ new Face(front), new Face(back) };

    int pnlVs = pnlPoint.length+4*40;
    mdlPnlX = new double[pnlVs]; mdlPnlY = new double[pnlVs]; mdlPnlZ = new double[pnlVs];
    pnlVertices = new Vertex[pnlVs];
    for(int i=0; i<pnlVs; i++) pnlVertices[i] = new Vertex();
    pnlFaces = new Face[50];
    pnlCol = new int[50];
    pnlRay = new int[50];
    for(int i=0; i<pnlPoint.length; i++){
      mdlPnlX[i] = pnlPoint[i][0]; mdlPnlY[i] = pnlPoint[i][1]; mdlPnlZ[i] = pnlPoint[i][2];
    }
    int[] outCol = { 0xffee88, 0xffee88, 0xff4433, 0xffaa33, 0xffaa33, 0x333333, 0x222222, 0x222222, 0x222222, 0x222222 };
    for(int f=0; f<10; f++){
      Vertex[] v = new Vertex[pnlVtx[f].length];
      for(int i=0; i<v.length; i++) v[i] = pnlVertices[pnlVtx[f][i]];
      pnlFaces[f] = new Face(v);
      pnlCol[f] = outCol[f];
      pnlRay[f] = (f==5)? 0 : 60;
    }
    //계기 10개(5열 2행): 베젤, 계기, 바늘, 램프는 모두 계기판 앞에 겹쳐 눈을 향한다.
    int n = pnlPoint.length;
    int[] lampCol = { 0x33ff33, 0xff3333, 0xffcc00 };
    for(int j=0; j<10; j++){
      double cz = -12+5*(j%5), cy = (j<5)? 23 : 18.5;
      double th = j*0.6, dz = Math.sin(th), dy = Math.cos(th);
      n = pnlSquare(10+j, n, 37.9, cy, cz, 2.0, 0x888888);
      n = pnlSquare(20+j, n, 37.8, cy, cz, 1.5, 0x111111);
      double[][] needle = { {cy+0.2*dz, cz-0.2*dy}, {cy+1.3*dy, cz+1.3*dz}, {cy-0.2*dz, cz+0.2*dy} };
      for(int i=0; i<3; i++){ mdlPnlX[n+i] = 37.7; mdlPnlY[n+i] = needle[i][0]; mdlPnlZ[n+i] = needle[i][1]; }
      pnlFaces[30+j] = new Face(pnlVertices[n],pnlVertices[n+1],pnlVertices[n+2]);
      pnlCol[30+j] = 0xffffff;
      n += 4;
      n = pnlSquare(40+j, n, 37.8, 25, -13+2.5*j, 0.5, lampCol[j%3]);
    }

    ggVertices = new Vertex[12];
    for(int i=0; i<12; i++) ggVertices[i] = new Vertex();
    Vertex[] g = ggVertices;
    ggFaces = new Face[]{ new Face(g[0],g[1],g[2],g[3]), new Face(g[7],g[4],g[5],g[6]), new Face(g[8],g[9],g[10],g[11]) };

    beta = pi/2; vecX = 0.0; vecZ = -1.0; CY = 100;
    Posture();
    VtxPos();
    propVtxPos();
    propProxyVtxPos();
    pnlVtxPos();
    ggVtxPos();
  }

  //눈을 향하는 정사각형 (위왼쪽, 위오른쪽, 아래오른쪽, 아래왼쪽). 다음 빈 vertex 번호를 돌려준다.
  private int pnlSquare(int f, int n, double x, double cy, double cz, double h, int c){
    double[] y = { cy+h, cy+h, cy-h, cy-h };
    double[] z = { cz-h, cz+h, cz+h, cz-h };
    for(int i=0; i<4; i++){ mdlPnlX[n+i] = x; mdlPnlY[n+i] = y[i]; mdlPnlZ[n+i] = z[i]; }
    pnlFaces[f] = new Face(pnlVertices[n],pnlVertices[n+1],pnlVertices[n+2],pnlVertices[n+3]);
    pnlCol[f] = c;
    return n+4;
  }

  //각의 합과 sin/cos, 뒤집힘을 갱신한다. alpha, ganma, beta, vec, C 는 그대로.
  public void Posture(){
    alphaSum = corrAngle180(alpha+alphaBase);
    cosAlpha = Math.cos(alphaSum); sinAlpha = Math.sin(alphaSum);
    ganmaSum = corrAngle180(ganma+ganmaBase);
    cosGanma = Math.cos(ganmaSum); sinGanma = Math.sin(ganmaSum);
    isAlphaReverse = Math.abs(alphaSum)>pi/2;
    isGanmaReverse = Math.abs(ganmaSum)>pi/2;
    isReverse = isAlphaReverse!=isGanmaReverse;
  }

  /**
   * Car's body-to-world matrix: roll alphaSum about x, pitch ganmaSum about z, then heading with
   * cos = vecX and sin = -vecZ, then the translation. Reads the public caches, since initStage sets
   * them directly.
   */
  private void toWorld(Vertex v, double x, double y, double z){
    final double _sa = sinAlpha, _ca = cosAlpha, _vz = -vecZ, _vx = vecX, _sg = sinGanma, _cg = cosGanma;
    v.rx = x*_vx*_cg   +y*(-_ca*_vx*_sg+_sa*_vz)+z*(_sa*_vx*_sg+_ca*_vz) +CX;
    v.ry = x*_sg       +y*(_ca*_cg)             +z*(-_sa*_cg)            +CY;
    v.rz = x*(-_vz*_cg)+y*(_ca*_vz*_sg+_sa*_vx) +z*(-_sa*_vz*_sg+_ca*_vx)+CZ;
  }

  public void VtxPos(){
    for(int i=0; i<Vs; i++) toWorld(vertices[i], mdlCraftX[i], mdlCraftY[i], mdlCraftZ[i]);
    // A strict < means that on a tie the lower index wins.
    lowestVtxNo = 0;
    for(int i=1; i<Vs; i++){
      if(vertices[i].ry<vertices[lowestVtxNo].ry) lowestVtxNo = i;
    }
    lowestVtx = vertices[lowestVtxNo];
  }

  //가장 낮은 vertex 를 제자리에 둔 채 새 자세의 중심을 역산한다.
  public void CenterPos(){
    final int ld = lowestVtxNo;
    Vertex o = new Vertex();
    toWorld(o, mdlCraftX[ld], mdlCraftY[ld], mdlCraftZ[ld]);
    CX += vertices[ld].rx-o.rx;
    CY += vertices[ld].ry-o.ry;
    CZ += vertices[ld].rz-o.rz;
  }

  //Car.carAngleBase 와 같다: 바닥 사각형을 돌린 높이로부터 기준각을 구한다.
  public void angleBase(double xzradA, double xzradB, double axisX, double axisY, double axisZ){
    double[] _pry = new double[4];
    double _ca = Math.sin(xzradA), ca_ = Math.cos(xzradA);
    double _ba = Math.sin(xzradB), ba_ = Math.cos(xzradB);
    double b_ha = corrAngle180(beta-xzradA);
    double _ha = Math.sin(b_ha), ha_ = Math.cos(b_ha);

    for(int i=0; i<4; i++){
      double prx = baseX[i]*ca_*ba_     +baseY*(-ca_*_ba) +baseZ[i]*_ca;
      double pry = baseX[i]*_ba         +baseY*(ba_);
      double prz = baseX[i]*(-_ca*ba_)  +baseY*(_ca*_ba)  +baseZ[i]*ca_;
      _pry[i] = prx*((1-ha_)*axisX*axisY+axisZ*_ha) +pry*(ha_+(1-ha_)*axisY*axisY) +prz*((1-ha_)*axisZ*axisY-axisX*_ha);
    }
    alphaBase = Math.asin(clamp((_pry[0]-_pry[3])/baseW));
    ganmaBase = Math.asin(clamp((_pry[2]-_pry[3])/baseL));
    Posture();
  }

  public void propVtxPos(){
    for(int b=0; b<2; b++){
      double phi = propAngle+b*pi;
      double c = Math.cos(phi), s = Math.sin(phi);
      for(int i=0; i<4; i++){
        toWorld(propVertices[4*b+i], propX, propY+bladeR[i]*c-bladeW[i]*s, bladeR[i]*s+bladeW[i]*c);
      }
    }
    Vertex hub = new Vertex();
    toWorld(hub, propX, propY, 0);
    propCX = hub.rx; propCY = hub.ry; propCZ = hub.rz;
  }

  public void propProxyVtxPos(){
    for(int i=0; i<12; i++){
      toWorld(propProxyVertices[i], propX+0.5, propY+propR*Math.cos(i*pi/6), propR*Math.sin(i*pi/6));
    }
  }

  public void pnlVtxPos(){
    for(int i=0; i<pnlVertices.length; i++) toWorld(pnlVertices[i], mdlPnlX[i], mdlPnlY[i], mdlPnlZ[i]);
  }

  public void ggVtxPos(){
    for(int i=0; i<12; i++) toWorld(ggVertices[i], mdlGGX[i], mdlGGY[i], mdlGGZ[i]);
  }

  /**
   * Shifts by 2π only once, as in Car. Exactly π is returned unchanged.
   */
  private double corrAngle180(double a){
    if(a>pi) return a-2*pi;
    else if(a<-pi) return a+2*pi;
    else return a;
  }
  private static double clamp(double a){
    return (a>1.0)? 1.0 : (a<-1.0)? -1.0 : a;
  }
}
