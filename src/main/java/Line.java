public class Line{
  //양 끝점. 모델의 vertex 객체를 그대로 가진다.
  public Vertex[] v;
  //방향 v[1]-v[0]
  public double dx, dy, dz;

  public Line(Vertex a, Vertex b){
    v = new Vertex[]{ a, b };
  }
  public void setLineDirection(){
    dx = v[1].rx-v[0].rx;
    dy = v[1].ry-v[0].ry;
    dz = v[1].rz-v[0].rz;
  }
}
