public class Projector{
  //카메라 상태는 static: Projector.x 와 PRJ.x 가 같은 값을 가리킨다.
  //alpha: roll, beta: yaw(heading), ganma: pitch (+ 는 위)
  public static double alpha, beta, ganma;
  public static double eyeX, eyeY, eyeZ;
  //눈에서 화면까지 거리(픽셀)
  public static double eyeLen = 400;
  //화면에서 월드의 위쪽이 아래로 보일 때
  public static boolean reverse;
  //pitch 가 90도를 넘었을 때
  public static boolean ganmaReverse;
  //화면 +y(아래) 방향의 월드 벡터
  public static double axisY_l, axisY_m, axisY_n;
  //화면 중심 픽셀의 월드 좌표
  public static double onscreenX0, onscreenY0, onscreenZ0;

  //시선 방향 f 와 화면 오른쪽 r
  private static double fX, fY, fZ, rX, rY, rZ;

  //투영 결과는 인스턴스마다: 화면 중심(gcx,gcy)으로부터의 오프셋.
  public int dcx, dcy;
  public double ppr;
  public int distance;

  /**
   * Camera frame from the angles and the eye, with Car's body matrix Ry(beta)·Rz(ganma)·Rx(alpha):
   * forward is the image of model +x, up of +y, right of +z. The angles, the eye and eyeLen are
   * left as they are.
   */
  public static void setScrn(){
    final double ca = Math.cos(alpha), sa = Math.sin(alpha);
    final double cb = Math.cos(beta),  sb = Math.sin(beta);
    final double cg = Math.cos(ganma), sg = Math.sin(ganma);

    fX = cb*cg;           fY = sg;      fZ = -sb*cg;
    rX = sa*cb*sg+ca*sb;  rY = -sa*cg;  rZ = -sa*sb*sg+ca*cb;
    axisY_l = -(-ca*cb*sg+sa*sb);
    axisY_m = -(ca*cg);
    axisY_n = -(ca*sb*sg+sa*cb);

    onscreenX0 = eyeX+eyeLen*fX;
    onscreenY0 = eyeY+eyeLen*fY;
    onscreenZ0 = eyeZ+eyeLen*fZ;

    ganmaReverse = cg<0;
    reverse = cg*ca<0;
  }

  //점이 눈 앞에 있으면 true 와 함께 dcx, dcy, ppr, distance 를 정한다.
  public boolean displayPos(double x, double y, double z){
    final double dx = x-eyeX, dy = y-eyeY, dz = z-eyeZ;
    final double depth = dx*fX+dy*fY+dz*fZ;
    if(!(depth>0.0)) return false;
    ppr = eyeLen/depth;
    dcx = (int)(ppr*(dx*rX+dy*rY+dz*rZ));
    dcy = (int)(ppr*(dx*axisY_l+dy*axisY_m+dz*axisY_n));
    distance = (int)Math.sqrt(dx*dx+dy*dy+dz*dz);
    return true;
  }
}
