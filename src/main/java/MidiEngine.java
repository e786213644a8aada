import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

//배경 음악. load 한 순서대로 곡 번호 0,1,... 을 준다.
public class MidiEngine{
  private static final ArrayList<Sequence> pieces = new ArrayList<Sequence>();
  private static Sequencer sequencer;

  /**
   * Reads a piece from the classpath, or else from a file. The slot is taken before reading, so a
   * piece that fails to load keeps its number and the later ones do not move.
   */
  public static synchronized void load(String path)
    throws MidiUnavailableException, InvalidMidiDataException, IOException
  {
    pieces.add(null);
    URL url = MidiEngine.class.getResource(path);
    if(url==null){
      File file = new File(path);
      if(!file.isFile()) throw new FileNotFoundException(path);
      url = file.toURI().toURL();
    }
    pieces.set(pieces.size()-1, MidiSystem.getSequence(url));
  }

  //지금 곡을 멈추고 no 번 곡을 반복 재생한다. 곡이나 sequencer 가 없으면 아무것도 안 한다.
  public static synchronized void play(int no){
    stop();
    if(no<0 || no>=pieces.size() || pieces.get(no)==null) return;
    try{
      if(sequencer==null){
        Sequencer s = MidiSystem.getSequencer();
        s.open();
        sequencer = s;
      }
      sequencer.setSequence(pieces.get(no));
      sequencer.setTickPosition(0);
      sequencer.setLoopCount(Sequencer.LOOP_CONTINUOUSLY);
      sequencer.start();
    }catch(MidiUnavailableException e){
      e.printStackTrace();
    }catch(InvalidMidiDataException e){
      e.printStackTrace();
    }
  }

  public static synchronized void stop(){
    if(sequencer!=null && sequencer.isRunning()) sequencer.stop();
  }
}
