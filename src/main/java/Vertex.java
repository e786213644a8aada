public class Vertex{
  //월드 좌표. 모델이 매 프레임 제자리에서 다시 쓴다.
  public double rx, ry, rz;
}
