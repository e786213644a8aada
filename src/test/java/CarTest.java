/*
 * Poses a Car in a fixed position and checks that carCenterPos recovers the centre, that the roof
 * and bottom proxy face point straight up and down when the car is level, and that a steered,
 * spinning wheel only rotates its rim. posed sets heading, pitch and roll and calls carAngleBase
 * before placing the proxy and body vertices, in that order.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CarTest{
  private static Car posed(double beta, double alpha, double ganma){
    Car car = new Car();
    // The heading vector must agree with carBeta as (cos beta, -sin beta).
    car.carBeta = beta; car.carVecX = Math.cos(beta); car.carVecZ = -Math.sin(beta);
    car.carAlpha = alpha; car.carGanma = ganma;
    car.carAngleBase(beta, 0.0, 0.0, 1.0, 0.0);
    car.CX = 300; car.CY = 9; car.CZ = -700;
    car.carProxyVtxPos();
    car.carVtxPos();
    return car;
  }

  @Test
  void centerPosGivesBackTheCentre(){
    Car car = posed(0.7, 0.3, -0.2);
    // Zeroing the centre forces carCenterPos to rebuild it from the posed vertices alone.
    car.CX = car.CY = car.CZ = 0;
    car.carCenterPos();
    assertEquals(300, car.CX, 1e-9);
    assertEquals(9, car.CY, 1e-9);
    assertEquals(-700, car.CZ, 1e-9);
  }

  @Test
  void roofFacesUpAndBottomProxyFacesDown(){
    Car car = posed(2.0, 0.0, 0.0);
    car.faces[0].setFaceNormal();
    car.proxyFaces[Car.bottomFace].setFaceNormal();
    // With alpha and ganma at 0, the roof normal is exactly (0, 1, 0) and the bottom proxy face's
    // is (0, -1, 0), whatever the heading.
    assertEquals(1.0, car.faces[0].ny, 1e-9);
    assertEquals(-1.0, car.proxyFaces[Car.bottomFace].ny, 1e-9);
  }

  @Test
  void steeredWheelKeepsItsShape(){
    Car car = posed(1.0, 0.1, 0.2);
    car.wheelAngle = 0.5;
    car.wheelGanma[0] = 1.2;
    // Steering angle 0.5 and wheel spin 1.2 are applied to wheel 0 only.
    car.wheelVtxPos(0);
    Face rim = car.wheelFaces[0][0];
    for(int i=0; i<rim.vn; i++){
      double dx = rim.v[i].rx-car.wheelCX[0], dy = rim.v[i].ry-car.wheelCY[0], dz = rim.v[i].rz-car.wheelCZ[0];
      double model = Math.sqrt(car.mdlWheelX[i]*car.mdlWheelX[i]+car.mdlWheelY[i]*car.mdlWheelY[i]+car.mdlWheelZ[i]*car.mdlWheelZ[i]);
      // Each rim vertex keeps its model distance from the wheel centre, so steering and spin are
      // pure rotations.
      assertEquals(model, Math.sqrt(dx*dx+dy*dy+dz*dz), 1e-9);
      // The bound is the distance from the centre to a corner of a cylinder of radius wheelR and
      // width wheelW.
      assertTrue(model <= Math.sqrt(Car.wheelR*Car.wheelR+Car.wheelW*Car.wheelW/4.0));
    }
  }
}
