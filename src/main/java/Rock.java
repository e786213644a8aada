/**
 * Builds a rock as three octagonal rings (irregular base, narrower middle, small top), joined by
 * triangle strips and capped by one eight-sided top face, then turned by beta and placed at (CX,
 * cy, CZ). From the same size table it also builds a collision box around the mesh and a grid of
 * sphere centres at two heights. Every vertex goes through place, which reads c, s and cy, so
 * these are set before any geometry is built.
 */
public class Rock{
  //종류별 크기: 길이 방향 반폭, 옆 방향 반폭, 높이(지면 0 에서의 절대 높이)
  private static final double[] halfX = { 30, 45, 70 };
  private static final double[] halfZ = { 22, 35, 50 };
  public static final double[] height = { 30, 45, 60 };
  //충돌 원소(반지름 10 의 구) 격자: 높이 비율과 퍼짐 비율, 간격 15 이하
  private static final double[] elemLevel = { 0.3, 0.75 };
  private static final double[] elemSpread = { 0.5, 0.3 };
  /**
   * These counts size the sphere-centre arrays, so elemCount must use the same grid formula as the
   * constructor's loop or the writes overrun or leave slots empty.
   */
  public static final int[] elems = { elemCount(0), elemCount(1), elemCount(2) };

  //8각형 고리 3개: 바닥(불규칙), 0.6H, 꼭대기
  private static final double[] baseFactor = { 1.0, 0.92, 0.97, 0.88, 1.0, 0.9, 0.95, 0.86 };
  private static final double[] ringY = { 0.0, 0.6, 1.0 };
  private static final double[] ringFactor = { 1.0, 0.8, 0.45 };

  private static final int Vs = 24;
  /**
   * 16 triangles for each of the two bands between rings, plus the top octagon: 2*16+1 = 33.
   */
  public static final int Fs = 33;
  private static final int proxyVs = 8;
  public static final int proxyFs = 5;

  public int type;
  public double CX, CZ, beta;
  public int col;

  private Vertex[] vertices;
  public Face[] faces;
  public double[][] faceCenter;
  public double[] elemCX, elemCY, elemCZ;

  /**
   * Collision box: top corners 0..3 at the rock's height and base corners 4..7 on the ground, both in
   * the building footprint order (-A,-B), (+A,-B), (+A,+B), (-A,+B). No bottom face.
   */
  public Vertex[] proxyVertices;
  public Face[] proxyFaces;
  public double[][] proxyFaceCenter;

  /**
   * Cached turn and base height for place; assigned before the first place call.
   */
  private final double c, s, cy;

  public Rock(int kind, double x, double y, double z, double beta, int color){
    this.type = kind;
    this.CX = x;
    this.CZ = z;
    this.beta = beta;
    this.col = color;
    this.cy = y;
    c = Math.cos(beta); s = Math.sin(beta);
    final double hx = halfX[kind], hz = halfZ[kind], h = height[kind];

    vertices = new Vertex[Vs];
    // Largest model-frame |x| and |z| over all 24 vertices; these size the collision box.
    double maxX = 0, maxZ = 0;
    for(int k=0; k<3; k++){
      for(int j=0; j<8; j++){
        // The half-step offset of pi/8 keeps every vertex off the model axes.
        double phi = Math.PI/8+j*Math.PI/4;
        double f = ringFactor[k]*(k==0? baseFactor[j] : 1.0);
        double mx = f*hx*Math.cos(phi), mz = f*hz*Math.sin(phi);
        maxX = Math.max(maxX, Math.abs(mx));
        maxZ = Math.max(maxZ, Math.abs(mz));
        vertices[8*k+j] = place(mx, ringY[k]*h, mz);
      }
    }
    faces = new Face[Fs];
    for(int k=0; k<2; k++){
      for(int j=0; j<8; j++){
        // Each band splits a quad into two triangles that share the diagonal from u+j to l+j1.
        int u = 8*(k+1), l = 8*k, j1 = (j+1)%8;
        faces[16*k+2*j]   = new Face(vertices[u+j],vertices[l+j],vertices[l+j1]);
        faces[16*k+2*j+1] = new Face(vertices[u+j],vertices[l+j1],vertices[u+j1]);
      }
    }
    // Only the top ring is capped; the base stays open.
    faces[32] = new Face(vertices[16],vertices[17],vertices[18],vertices[19],vertices[20],vertices[21],vertices[22],vertices[23]);
    faceCenter = new double[Fs][];
    for(int f=0; f<Fs; f++){
      faces[f].setFaceNormal();
      faceCenter[f] = faces[f].getFaceCenter();
    }

    // The box is taken in the rock's own frame, so place turns it with the mesh.
    final double[] px = { -maxX, maxX, maxX, -maxX };
    final double[] pz = { -maxZ, -maxZ, maxZ, maxZ };
    proxyVertices = new Vertex[proxyVs];
    for(int i=0; i<4; i++){
      proxyVertices[i] = place(px[i], h, pz[i]);
      proxyVertices[4+i] = place(px[i], 0.0, pz[i]);
    }
    proxyFaces = new Face[proxyFs];
    proxyFaces[0] = new Face(proxyVertices[0],proxyVertices[1],proxyVertices[2],proxyVertices[3]);
    for(int i=0; i<4; i++){
      int j = (i+1)%4;
      // Wound like Building's walls: base j, top j, top i, base i.
      proxyFaces[1+i] = new Face(proxyVertices[4+j],proxyVertices[j],proxyVertices[i],proxyVertices[4+i]);
    }
    proxyFaceCenter = new double[proxyFs][];
    for(int f=0; f<proxyFs; f++){
      proxyFaces[f].setFaceNormal();
      proxyFaceCenter[f] = proxyFaces[f].getFaceCenter();
    }

    int n = elems[kind];
    elemCX = new double[n]; elemCY = new double[n]; elemCZ = new double[n];
    int e = 0;
    for(int l=0; l<elemLevel.length; l++){
      double ex = hx*elemSpread[l], ez = hz*elemSpread[l];
      // Example, kind 0 at level 0: ex = 15 and ez = 11, so nx = 3 and nz = 2, giving 6 centres.
      int nx = (int)(2*ex/15)+1, nz = (int)(2*ez/15)+1;
      for(int i=0; i<nx; i++){
        for(int j=0; j<nz; j++){
          // A single point sits on the axis; otherwise the points run from -ex to ex, ends
          // included.
          double mx = (nx==1)? 0.0 : -ex+i*2*ex/(nx-1);
          double mz = (nz==1)? 0.0 : -ez+j*2*ez/(nz-1);
          Vertex v = place(mx, elemLevel[l]*h, mz);
          elemCX[e] = v.rx; elemCY[e] = v.ry; elemCZ[e] = v.rz;
          e++;
        }
      }
    }
  }

  //모델 좌표를 방향 beta 로 돌려 월드 좌표에 놓는다.
  private Vertex place(double mx, double my, double mz){
    Vertex v = new Vertex();
    v.rx = mx*c+mz*s+CX;
    v.ry = my+cy;
    v.rz = -mx*s+mz*c+CZ;
    return v;
  }

  private static int elemCount(int kind){
    int n = 0;
    for(int l=0; l<elemLevel.length; l++){
      n += ((int)(2*halfX[kind]*elemSpread[l]/15)+1)*((int)(2*halfZ[kind]*elemSpread[l]/15)+1);
    }
    return n;
  }
}
