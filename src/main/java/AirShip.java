public class AirShip{
  /**
   * Envelope: nose apex 0, nine rings of 18 vertices (ring j, vertex k at 20k degrees from the top
   * toward +z), tail apex 163. Faces are 18 per row from the nose: row 4 holds face 76, the right
   * vertical face, and face 85, the left one, which carry the side boards. Then the gondola
   * (180-185) and the two sides of the tail fin (186 right, 187 left).
   */
  private static final int rings = 9, ringVs = 18;
  private static final int Vs = 2+rings*ringVs+8+4;
  public static final int Fs = 188;
  private static final double[] ringX = { 384, 288, 192, 96, 0, -96, -192, -288, -384 };
  private static final double[] ringR = { 96, 128, 146, 156, 160, 156, 146, 128, 96 };

  //월드 좌표의 중심과 방향(모델 +x 가 앞)
  public double CX, CY, CZ;
  public double beta;

  public Face[] faces;
  public int[] col;

  //옆 간판 (오른쪽은 face 76, 왼쪽은 face 85 위)
  public Face[] sbrFaces, sblFaces;
  public int[] sbCol = { 0xff3333, 0xffffff, 0x3366ff, 0xffffff, 0xff3333, 0xffffff, 0x3366ff, 0xffffff };

  //충돌용 구 9개: 고리마다 하나
  public static final double[] elemR = ringR;
  public double[] elemCX, elemCY, elemCZ;

  private Vertex[] vertices;
  private double[] mdlX, mdlY, mdlZ;
  private Vertex[] sbrVertices, sblVertices;
  private double[] mdlSbX, mdlSbY, mdlSbZ;

  public AirShip(){
    mdlX = new double[Vs]; mdlY = new double[Vs]; mdlZ = new double[Vs];
    vertices = new Vertex[Vs];
    for(int i=0; i<Vs; i++) vertices[i] = new Vertex();
    faces = new Face[Fs];
    col = new int[Fs];
    elemCX = new double[rings]; elemCY = new double[rings]; elemCZ = new double[rings];

    final int tail = 1+rings*ringVs;
    mdlX[0] = 480; mdlX[tail] = -480;
    for(int j=0; j<rings; j++){
      for(int k=0; k<ringVs; k++){
        mdlX[ring(j,k)] = ringX[j];
        mdlY[ring(j,k)] = ringR[j]*Math.cos(k*Math.PI/9);
        mdlZ[ring(j,k)] = ringR[j]*Math.sin(k*Math.PI/9);
      }
    }
    for(int k=0; k<ringVs; k++){
      int k1 = (k+1)%ringVs;
      faces[k] = new Face(vertices[0],vertices[ring(0,k1)],vertices[ring(0,k)]);
      for(int j=0; j<rings-1; j++){
        faces[ringVs*(j+1)+k] = new Face(vertices[ring(j,k)],vertices[ring(j,k1)],vertices[ring(j+1,k1)],vertices[ring(j+1,k)]);
      }
      faces[ringVs*rings+k] = new Face(vertices[ring(rings-1,k)],vertices[ring(rings-1,k1)],vertices[tail]);
    }
    for(int f=0; f<180; f++) col[f] = 0xe8e8f0;

    //gondola: 아래 고리 4, 위 고리 4 (건물과 같은 순서)
    final int g = tail+1;
    final double[] gx = { -80, 80, 80, -80 };
    final double[] gz = { -30, -30, 30, 30 };
    for(int i=0; i<4; i++){
      mdlX[g+i] = gx[i]; mdlY[g+i] = -200; mdlZ[g+i] = gz[i];
      mdlX[g+4+i] = gx[i]; mdlY[g+4+i] = -150; mdlZ[g+4+i] = gz[i];
    }
    faces[180] = new Face(vertices[g+3],vertices[g+2],vertices[g+1],vertices[g]);
    for(int i=0; i<4; i++){
      int j = (i+1)%4;
      faces[181+i] = new Face(vertices[g+j],vertices[g+4+j],vertices[g+4+i],vertices[g+i]);
    }
    faces[185] = new Face(vertices[g+4],vertices[g+5],vertices[g+6],vertices[g+7]);
    for(int f=180; f<186; f++) col[f] = 0xc0a080;

    //꼬리 날개: 얇은 판의 양면
    final int t = g+8;
    final double[][] fin = { {-330, 40}, {-420, 230}, {-500, 230}, {-490, 40} };
    for(int i=0; i<4; i++){ mdlX[t+i] = fin[i][0]; mdlY[t+i] = fin[i][1]; }
    faces[186] = new Face(vertices[t+3],vertices[t+2],vertices[t+1],vertices[t]);
    faces[187] = new Face(vertices[t],vertices[t+1],vertices[t+2],vertices[t+3]);
    col[186] = col[187] = 0xcc2222;

    //간판: face 76 안쪽에 나란한 판 8장, 면에서 2 만큼 바깥. 왼쪽은 z 를 뒤집고 순서도 뒤집는다.
    mdlSbX = new double[32]; mdlSbY = new double[32]; mdlSbZ = new double[32];
    sbrVertices = new Vertex[32]; sblVertices = new Vertex[32];
    sbrFaces = new Face[8]; sblFaces = new Face[8];
    for(int p=0; p<8; p++){
      double x0 = 4+11*p, x1 = x0+10;
      double[] px = { x1, x1, x0, x0 };
      double[] py = { 18, -18, -18, 18 };
      for(int i=0; i<4; i++){
        int n = 4*p+i;
        mdlSbX[n] = px[i]; mdlSbY[n] = py[i];
        mdlSbZ[n] = (ringR[3]+(ringR[4]-ringR[3])*(ringX[3]-px[i])/(ringX[3]-ringX[4]))*Math.sin(4*Math.PI/9)+2;
        sbrVertices[n] = new Vertex();
        sblVertices[n] = new Vertex();
      }
      sbrFaces[p] = new Face(sbrVertices[4*p],sbrVertices[4*p+1],sbrVertices[4*p+2],sbrVertices[4*p+3]);
      sblFaces[p] = new Face(sblVertices[4*p+3],sblVertices[4*p+2],sblVertices[4*p+1],sblVertices[4*p]);
    }
  }

  private static int ring(int j, int k){ return 1+j*ringVs+k; }

  //방향 beta 만의 회전(Car 의 행렬에서 roll = pitch = 0)과 평행 이동.
  public void vtxPos(){
    final double c = Math.cos(beta), s = Math.sin(beta);
    for(int i=0; i<Vs; i++){
      vertices[i].rx = mdlX[i]*c+mdlZ[i]*s+CX;
      vertices[i].ry = mdlY[i]+CY;
      vertices[i].rz = -mdlX[i]*s+mdlZ[i]*c+CZ;
    }
    for(int j=0; j<rings; j++){
      elemCX[j] = ringX[j]*c+CX;
      elemCY[j] = CY;
      elemCZ[j] = -ringX[j]*s+CZ;
    }
  }
  public void sbrVtxPos(){ sbVtxPos(sbrVertices, 1); }
  public void sblVtxPos(){ sbVtxPos(sblVertices, -1); }

  private void sbVtxPos(Vertex[] sb, int side){
    final double c = Math.cos(beta), s = Math.sin(beta);
    for(int i=0; i<32; i++){
      double z = side*mdlSbZ[i];
      sb[i].rx = mdlSbX[i]*c+z*s+CX;
      sb[i].ry = mdlSbY[i]+CY;
      sb[i].rz = -mdlSbX[i]*s+z*c+CZ;
    }
  }
}
