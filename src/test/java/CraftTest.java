/*
 * Poses a Craft by attitude, heading and centre and checks its vertex placement, lowest-vertex
 * tracking, pivoting about that vertex, upside-down flags and propeller hub direction. Posture
 * must run before VtxPos, because VtxPos places vertices with the attitude that Posture derives;
 * CenterPos goes between them when the centre has to move.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CraftTest{
  private static Craft posed(double alpha, double beta, double ganma){
    Craft craft = new Craft();
    craft.alpha = alpha; craft.ganma = ganma;
    craft.beta = beta; craft.vecX = Math.cos(beta); craft.vecZ = -Math.sin(beta);
    craft.CX = 500; craft.CY = 100; craft.CZ = 20000;
    craft.Posture();
    craft.VtxPos();
    return craft;
  }

  @Test
  void vtxPosMovesTheVerticesThatFacesAndLinesHold(){
    Craft craft = posed(0.1, 1.0, 0.2);
    Line line = craft.lines[60];
    Face face = craft.faces[40];
    // Lines and faces hold the same Vertex objects as the vertex array, so moving the centre and
    // calling VtxPos moves them too.
    double x = line.v[0].rx, y = face.v[1].ry;
    craft.CX += 50; craft.CY -= 20;
    craft.VtxPos();
    assertEquals(x+50, line.v[0].rx, 1e-9);
    assertEquals(y-20, face.v[1].ry, 1e-9);
    boolean found = false;
    // Identity, not equality: the line's vertex must be one of the craft's own vertices.
    for(Vertex v : craft.vertices) found |= v==line.v[0];
    assertTrue(found);
  }

  @Test
  void lowestVertexIsTheLowestAndOnTheGearWhenLevelOrResting(){
    // Each row is {alpha, beta, ganma}; the rows cover level, rolled, pitched and steeply pitched
    // poses.
    for(double[] pose : new double[][]{ {0,0,0}, {0,2,0.2535211267605634}, {0.7,4,-0.6}, {2.5,1,1.2} }){
      Craft craft = posed(pose[0], pose[1], pose[2]);
      for(Vertex v : craft.vertices) assertTrue(v.ry >= craft.lowestVtx.ry);
      assertSame(craft.vertices[craft.lowestVtxNo], craft.lowestVtx);
      // When alpha is 0, the lowest vertex index found is 66 or above.
      if(pose[0]==0) assertTrue(craft.lowestVtxNo >= 66);
    }
  }

  @Test
  void centerPosPivotsAboutTheLowestVertex(){
    Craft craft = posed(0, 0.5, 0);
    int ld = craft.lowestVtxNo;
    double x = craft.lowestVtx.rx, y = craft.lowestVtx.ry, z = craft.lowestVtx.rz;
    // Only the roll changes here; after Posture, CenterPos shifts the centre so that VtxPos puts
    // the previously lowest vertex back at its old world position.
    craft.ganma = 0.2;
    craft.Posture();
    craft.CenterPos();
    craft.VtxPos();
    assertEquals(x, craft.vertices[ld].rx, 1e-9);
    assertEquals(y, craft.vertices[ld].ry, 1e-9);
    assertEquals(z, craft.vertices[ld].rz, 1e-9);
  }

  @Test
  void postureFlagsUpsideDown(){
    Craft craft = posed(0, 0, Math.PI);
    // A roll of exactly PI gives a ganmaSum of exactly PI and marks the craft reversed.
    assertEquals(Math.PI, craft.ganmaSum);
    assertTrue(craft.isGanmaReverse && craft.isReverse);
    craft = posed(Math.PI-0.1, 0, 0);
    assertTrue(craft.isAlphaReverse && craft.isReverse);
    craft = posed(Math.PI-0.1, 0, Math.PI);
    // Reversed by pitch and by roll together, the two flips cancel and isReverse is false.
    assertFalse(craft.isReverse);
    // With these arguments, angleBase leaves both alphaBase and ganmaBase at 0.
    craft.angleBase(0.3, 0.0, 0.0, 1.0, 0.0);
    assertEquals(0.0, craft.alphaBase, 1e-12);
    assertEquals(0.0, craft.ganmaBase, 1e-12);
  }

  @Test
  void propellerHubTurnsWithTheBody(){
    Craft craft = posed(0.3, 2.0, 0.4);
    craft.propVtxPos();
    Vertex tip = craft.vertices[0];
    double dx = tip.rx-craft.propCX, dy = tip.ry-craft.propCY, dz = tip.rz-craft.propCZ;
    double l = Math.sqrt(dx*dx+dy*dy+dz*dz);
    // Vertex 0 points from the hub along (cos g cos b, sin g, -cos g sin b), and alpha plays no
    // part; with g 0.4 and b 2.0, dy/l is sin 0.4, about 0.389.
    assertEquals(Math.cos(0.4)*Math.cos(2.0), dx/l, 1e-9);
    assertEquals(Math.sin(0.4), dy/l, 1e-9);
    assertEquals(-Math.cos(0.4)*Math.sin(2.0), dz/l, 1e-9);
  }
}
