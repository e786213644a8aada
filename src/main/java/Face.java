public class Face{
  //면을 이루는 vertex 들. 복사하지 않고 같은 객체를 가진다.
  public Vertex[] v;
  public int vn;
  //바깥을 향하는 단위 법선
  public double nx, ny, nz;

  public Face(Vertex... vs){
    v = vs;
    vn = vs.length;
  }
  /**
   * n = (v2-v0) x (v1-v0), normalised. Vertices run clockwise seen from the side the normal
   * points to, as in Car's faces. A degenerate face keeps (0,0,0).
   */
  public void setFaceNormal(){
    double ax = v[2].rx-v[0].rx, ay = v[2].ry-v[0].ry, az = v[2].rz-v[0].rz;
    double bx = v[1].rx-v[0].rx, by = v[1].ry-v[0].ry, bz = v[1].rz-v[0].rz;
    double x = ay*bz-az*by;
    double y = az*bx-ax*bz;
    double z = ax*by-ay*bx;
    double l = Math.sqrt(x*x+y*y+z*z);
    if(l==0.0){ nx = 0.0; ny = 0.0; nz = 0.0; return; }
    nx = x/l; ny = y/l; nz = z/l;
  }
  //vertex 들의 평균. 호출할 때마다 새 배열.
  public double[] getFaceCenter(){
    double[] c = new double[3];
    for(int i=0; i<vn; i++){
      c[0] += v[i].rx; c[1] += v[i].ry; c[2] += v[i].rz;
    }
    c[0] /= vn; c[1] /= vn; c[2] /= vn;
    return c;
  }
}
