/*
 * Builds a Building, a Hill and a Rock from fixed arguments and checks their geometry against the
 * directional light. It checks footprint corners, vertical walls and a flat roof with outward
 * normals; hill vertices on their mother sphere, with the last ring on the ground; and each rock
 * and its proxy box, which holds every rock vertex.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TerrainTest{
  /**
   * Unit light ray along (1,-1,-1); a face is lit when its normal has a negative dot product with
   * it.
   */
  private static final double rayL = 1/Math.sqrt(3), rayM = -1/Math.sqrt(3), rayN = -1/Math.sqrt(3);

  @Test
  void buildingStandsOnItsFootprintWithVerticalWalls(){
    int[] colors = { 0xddeeee, 0xff0000, 0xdddddd };
    double beta = 0.6;
    Building b = new Building(12, 40, 30, 1000, 0.0, -500, beta, colors);
    double dirX = Math.cos(beta), dirZ = -Math.sin(beta), sideX = Math.sin(beta), sideZ = Math.cos(beta);
    // Corner order is back-right, front-right, front-left, back-left in units of half length along
    // the heading and half width across it.
    int[][] quadrant = { {-1,-1}, {1,-1}, {1,1}, {-1,1} };
    for(int i=0; i<4; i++){
      double x = 1000+quadrant[i][0]*20*dirX+quadrant[i][1]*15*sideX;
      double z = -500+quadrant[i][0]*20*dirZ+quadrant[i][1]*15*sideZ;
      assertEquals(x, b.vertices[i].rx, 1e-9);
      assertEquals(z, b.vertices[i].rz, 1e-9);
    }
    assertEquals(600, b.height);
    // The radius is the half-diagonal of the footprint: hypot(20, 15) = 25.
    assertEquals(25, b.radius, 1e-9);
    for(int f=0; f<b.Fs; f++){
      Face face = b.faces[f];
      // outward: the normal points away from the centre
      double out = (b.faceCenter[f][0]-b.CX)*face.nx+(b.faceCenter[f][1]-300)*face.ny+(b.faceCenter[f][2]-b.CZ)*face.nz;
      assertTrue(out > 0);
      // Faces before topStartFace are walls with horizontal normals; vertices 0 and 3 of each wall
      // share a height.
      if(f < b.topStartFace){
        assertEquals(0.0, face.ny, 0.0);
        assertEquals(face.v[0].ry, face.v[3].ry);
      }
      else{
        assertEquals(1.0, face.ny, 1e-12);
        for(Vertex v : face.v) assertEquals(b.height, v.ry);
      }
    }
  }

  @Test
  void hillIsACapOfItsSphereAndEveryFaceIsLit(){
    double slope = Math.PI/6-0.1;
    Hill h = new Hill(2000, slope, 4, 24, 300, -800);
    // 4 rings of 24 vertices plus one more give 97 vertices.
    assertEquals(4*24+1, h.Vs);
    // The sphere centre lies motherR cos(slope) below the ground, so the slope-angle ring meets y
    // 0.
    assertEquals(0.0, h.CY+h.motherR*Math.cos(slope), 1e-9);
    for(int v=0; v<h.Vs; v++){
      Vertex p = h.vertices[v];
      double r = Math.sqrt((p.rx-h.CX)*(p.rx-h.CX)+(p.ry-h.CY)*(p.ry-h.CY)+(p.rz-h.CZ)*(p.rz-h.CZ));
      assertEquals(h.motherR, r, 1e-6);
      // Indices above 72 are the last ring: on the ground, at footR from the axis.
      if(v > 3*24){
        assertEquals(0.0, p.ry);
        assertEquals(h.footR, Math.hypot(p.rx-h.CX, p.rz-h.CZ), 1e-9);
      }
    }
    for(Face f : h.faces){
      // Every hill face is lit and faces upward.
      assertTrue(rayL*f.nx+rayM*f.ny+rayN*f.nz < 0);
      assertTrue(f.ny > 0);
    }
  }

  @Test
  void rockBoxEnclosesTheRockAndItsElements(){
    // Kinds 0, 1 and 2 each give their own element count, height and box.
    for(int kind=0; kind<3; kind++){
      Rock r = new Rock(kind, -700, 0, 1200, 2.2, 0x607080);
      assertEquals(r.elems[kind], r.elemCX.length);
      for(int f=0; f<Rock.Fs; f++){
        for(Vertex v : r.faces[f].v){
          assertTrue(v.ry >= 0 && v.ry <= r.height[kind]);
          for(int p=0; p<Rock.proxyFs; p++){
            double[] c = r.proxyFaceCenter[p];
            Face box = r.proxyFaces[p];
            // Every rock vertex lies on the inner side of every proxy face's plane, so the box
            // encloses the rock.
            assertTrue((v.rx-c[0])*box.nx+(v.ry-c[1])*box.ny+(v.rz-c[2])*box.nz <= 1e-9);
          }
        }
      }
      // Proxy faces from index 1 on are vertical, and proxy vertices 4 to 7 sit on the ground.
      for(int p=1; p<Rock.proxyFs; p++) assertEquals(0.0, r.proxyFaces[p].ny, 0.0);
      for(int i=4; i<8; i++) assertEquals(0.0, r.proxyVertices[i].ry);
    }
  }
}
