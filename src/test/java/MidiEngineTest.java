/*
 * Loads two MIDI pieces, expects a missing file to throw IOException, and then plays pieces by
 * their load position, including index 7, where nothing was loaded, and stops between plays, with
 * no call throwing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MidiEngineTest{
  @Test
  void loadsThePiecesByPositionAndPlaysSafely() throws Exception{
    MidiEngine.load("midis/e.mid");
    assertThrows(IOException.class, () -> MidiEngine.load("midis/missing.mid"));
    MidiEngine.load("midis/sports.mid");
    MidiEngine.play(1);
    MidiEngine.play(0);
    MidiEngine.stop();
    MidiEngine.play(0);
    MidiEngine.play(1);
    MidiEngine.play(7);
    MidiEngine.stop();
  }
}
