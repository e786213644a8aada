/*
 * Sets up Projector's static camera, then checks where displayPos puts points on the screen, that
 * aiming from a fixed eye keeps the camera in place, and that pitching past straight up sets the
 * reverse flags. setScrn must run after the static angles and eye are set, before any projection.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProjectorTest{
  /**
   * Eye at height 100 looking along -z, with zero alpha and the given pitch ganma.
   */
  private static void facingNorth(double ganma){
    Projector.alpha = 0; Projector.beta = Math.PI/2; Projector.ganma = ganma;
    Projector.eyeX = 0; Projector.eyeY = 100; Projector.eyeZ = 0;
    Projector.eyeLen = 400;
    Projector.setScrn();
  }

  @Test
  void pointsLandWhereTheViewSeesThem(){
    facingNorth(0);
    Projector p = new Projector();
    assertTrue(p.displayPos(0, 100, -1000));
    // A point straight ahead lands at the screen centre.
    assertEquals(0, p.dcx); assertEquals(0, p.dcy);
    double near = p.ppr;
    assertTrue(p.displayPos(0, 100, -2000));
    // Twice as far gives half the scale, so ppr falls off as 1/distance.
    assertEquals(near/2, p.ppr, 1e-12);
    assertEquals(2000, p.distance);
    assertTrue(p.displayPos(100, 100, -400));
    // A point to the right of the view has a positive dcx; a higher point has a negative dcy, so
    // screen y grows downward.
    assertTrue(p.dcx > 0);
    assertTrue(p.displayPos(0, 200, -400));
    assertTrue(p.dcy < 0);
    // A point behind the eye is rejected.
    assertFalse(p.displayPos(0, 100, 10));
  }

  @Test
  void setScrnKeepsTheCameraAndAimsAtTheOrigin(){
    Projector.alpha = 0; Projector.beta = Math.PI/2;
    Projector.eyeX = 0; Projector.eyeY = 1000; Projector.eyeZ = 20400;
    // Pitching down by atan(1000/20400) aims the view from (0, 1000, 20400) straight at the
    // origin.
    Projector.ganma = -Math.atan(1000.0/20400.0);
    Projector.setScrn();
    assertEquals(1000, Projector.eyeY);
    assertEquals(Math.PI/2, Projector.beta);
    Projector p = new Projector();
    assertTrue(p.displayPos(0, 0, 0));
    assertEquals(0, p.dcx); assertEquals(0, p.dcy);
  }

  @Test
  void pitchingPastUpSetsTheReverseFlags(){
    facingNorth(0.5);
    assertFalse(Projector.reverse); assertFalse(Projector.ganmaReverse);
    // A pitch past PI/2 turns the view over and sets both reverse and ganmaReverse.
    facingNorth(Math.PI/2+0.2);
    assertTrue(Projector.reverse); assertTrue(Projector.ganmaReverse);
  }
}
