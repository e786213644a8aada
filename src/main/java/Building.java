public class Building{
  //층 높이
  private static final int floorH = 50;

  //바닥 중심, 방향(모델 +x 가 길을 따라간다)
  public double CX, CZ;
  public double beta;
  //지붕의 절대 높이
  public double height;
  //바닥 대각선의 절반
  public double radius;

  public int Fs;
  //이 번호부터 지붕 면
  public int topStartFace;
  /**
   * Ring k (k = 0..stairs) is vertices[4k..4k+3] at y = posY + k*floorH, corners in the order
   * (-a,-b), (+a,-b), (+a,+b), (-a,+b) along (dir, side). vertices[0..3] is the footprint.
   */
  public Vertex[] vertices;
  public Face[] faces;
  public double[][] faceCenter;
  public int[] col;

  public Building(int stairs, int width, int depth, double cx, double posY, double cz, double beta, int[] colors){
    this.CX = cx;
    this.CZ = cz;
    this.beta = beta;
    this.height = posY+stairs*floorH;
    this.radius = Math.sqrt((width/2.0)*(width/2.0)+(depth/2.0)*(depth/2.0));

    final double a = width/2.0, b = depth/2.0;
    final double[] mx = { -a, a, a, -a };
    final double[] mz = { -b, -b, b, b };
    final double c = Math.cos(beta), s = Math.sin(beta);

    int Vs = 4*(stairs+1);
    vertices = new Vertex[Vs];
    for(int k=0; k<=stairs; k++){
      for(int i=0; i<4; i++){
        Vertex v = new Vertex();
        v.rx = mx[i]*c+mz[i]*s+cx;
        v.ry = posY+k*floorH;
        v.rz = -mx[i]*s+mz[i]*c+cz;
        vertices[4*k+i] = v;
      }
    }

    //벽: 층마다 4면, 그 다음 지붕 1면. 바닥 면은 없다.
    topStartFace = 4*stairs;
    Fs = topStartFace+1;
    faces = new Face[Fs];
    col = new int[Fs];
    for(int k=0; k<stairs; k++){
      for(int i=0; i<4; i++){
        int j = (i+1)%4;
        faces[4*k+i] = new Face(vertices[4*k+j],vertices[4*(k+1)+j],vertices[4*(k+1)+i],vertices[4*k+i]);
        col[4*k+i] = colors[k%2];
      }
    }
    int r = 4*stairs;
    faces[topStartFace] = new Face(vertices[r],vertices[r+1],vertices[r+2],vertices[r+3]);
    col[topStartFace] = colors[2];

    faceCenter = new double[Fs][];
    for(int f=0; f<Fs; f++){
      faces[f].setFaceNormal();
      faceCenter[f] = faces[f].getFaceCenter();
    }
  }
}
