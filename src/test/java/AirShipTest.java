/*
 * Checks that AirShip.vtxPos turns the hull and its element spheres about the centre by the
 * heading beta, and that the side boards sit just outside the faces that carry them. Each case
 * runs posed first, because vertices and element centres are only valid after vtxPos has run for
 * the current centre and heading.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AirShipTest{
  /**
   * Sets the centre and heading and then calls vtxPos, so every world coordinate the tests read
   * matches this pose.
   */
  private static AirShip posed(double beta){
    AirShip ship = new AirShip();
    ship.CX = 100; ship.CY = 400; ship.CZ = 1600; ship.beta = beta;
    ship.vtxPos();
    return ship;
  }

  @Test
  void hullAndSpheresTurnTogetherWithTheHeading(){
    for(double beta : new double[]{ 0.0, 1.0, 4.0 }){
      AirShip ship = posed(beta);
      Vertex nose = ship.faces[0].v[0];
      // The nose vertex sits 480 ahead along the heading (cos beta, -sin beta); for beta 0 that is
      // (580, 1600) in x and z.
      assertEquals(100+480*Math.cos(beta), nose.rx, 1e-9);
      assertEquals(1600-480*Math.sin(beta), nose.rz, 1e-9);
      // The line from element 8's centre to element 0's centre, made unit length, must equal the
      // heading vector, so the spheres turn with the hull.
      double dx = ship.elemCX[0]-ship.elemCX[8], dz = ship.elemCZ[0]-ship.elemCZ[8];
      assertEquals(Math.cos(beta), dx/Math.hypot(dx, dz), 1e-9);
      assertEquals(-Math.sin(beta), dz/Math.hypot(dx, dz), 1e-9);
      for(int f=0; f<ship.faces.length; f++){
        ship.faces[f].setFaceNormal();
        double[] c = ship.faces[f].getFaceCenter();
        // Every face centre stays within 520 of the ship centre in the horizontal plane, whatever
        // the heading.
        assertTrue(Math.hypot(c[0]-ship.CX, c[2]-ship.CZ) < 520);
      }
    }
  }

  @Test
  void sideBoardsLieJustOutsideTheirFaces(){
    AirShip ship = posed(2.5);
    // The board positions are computed from the hull vertices, so they are posed after vtxPos.
    ship.sbrVtxPos();
    ship.sblVtxPos();
    check(ship.faces[76], ship.sbrFaces);
    check(ship.faces[85], ship.sblFaces);
  }

  private static void check(Face host, Face[] boards){
    host.setFaceNormal();
    double[] h = host.getFaceCenter();
    for(Face b : boards){
      b.setFaceNormal();
      // A dot product of 1 means each board's normal is parallel to its host face's normal, given
      // unit normals.
      assertEquals(1.0, b.nx*host.nx+b.ny*host.ny+b.nz*host.nz, 1e-3);
      for(Vertex v : b.v){
        // The signed distance from the host face's centre along the host normal; each board vertex
        // must lie between 1 and 3 outside the face.
        double off = (v.rx-h[0])*host.nx+(v.ry-h[1])*host.ny+(v.rz-h[2])*host.nz;
        assertTrue(off > 1 && off < 3, "offset "+off);
      }
    }
  }
}
