public class Hill{
  //구의 중심(지면 아래)과 반지름
  public double CX, CY, CZ;
  public int motherR;
  //지면과 만나는 원의 반지름
  public double footR;

  public int Vs, Fs;
  /**
   * vertices[0] is the apex, then steps rings of divs vertices from the top down. The last ring is
   * the foot on y = 0.
   */
  public Vertex[] vertices;
  public Face[] faces;
  public double[][] faceCenter;
  public int[] col;

  public Hill(int motherR, double slope, int steps, int divs, int cx, int cz){
    this.motherR = motherR;
    this.CX = cx;
    this.CZ = cz;
    this.footR = motherR*Math.sin(slope);
    this.CY = -motherR*Math.cos(slope);

    Vs = steps*divs+1;
    vertices = new Vertex[Vs];
    vertices[0] = new Vertex();
    vertices[0].rx = CX; vertices[0].ry = CY+motherR; vertices[0].rz = CZ;
    for(int k=0; k<steps; k++){
      double theta = slope*(k+1)/steps;
      double r = motherR*Math.sin(theta);
      double y = CY+motherR*Math.cos(theta);
      if(k==steps-1){ r = footR; y = 0.0; }
      for(int j=0; j<divs; j++){
        double phi = 2*Math.PI*j/divs;
        Vertex v = new Vertex();
        v.rx = CX+r*Math.cos(phi);
        v.ry = y;
        v.rz = CZ+r*Math.sin(phi);
        vertices[1+k*divs+j] = v;
      }
    }

    //꼭대기는 삼각형, 나머지 띠는 사다리꼴
    Fs = steps*divs;
    faces = new Face[Fs];
    col = new int[Fs];
    for(int j=0; j<divs; j++){
      faces[j] = new Face(vertices[0],vertices[1+j],vertices[1+(j+1)%divs]);
    }
    for(int k=0; k<steps-1; k++){
      for(int j=0; j<divs; j++){
        int u = 1+k*divs, l = 1+(k+1)*divs, j1 = (j+1)%divs;
        faces[divs+k*divs+j] = new Face(vertices[u+j],vertices[l+j],vertices[l+j1],vertices[u+j1]);
      }
    }
    faceCenter = new double[Fs][];
    for(int f=0; f<Fs; f++){
      faces[f].setFaceNormal();
      faceCenter[f] = faces[f].getFaceCenter();
      col[f] = ((f+f/divs)%2==0)? 0x66bb55 : 0x5caa4c;
    }
  }
}
