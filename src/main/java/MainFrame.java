import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

//프로그램 시작: MainPanel 을 창에 넣는다. 패널은 생성자에서 스스로 스레드를 시작한다.
public class MainFrame{
  public static void main(String[] args){
    final JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    // The panel's thread calls createImage at once, so the panel is added while its thread waits
    // for the tree lock, after the frame has a peer.
    final MainPanel panel;
    synchronized(frame.getTreeLock()){
      panel = new MainPanel();
      frame.getContentPane().add(panel);
    }
    frame.pack();
    frame.setResizable(false);
    frame.setLocation(0, 0);
    frame.addWindowListener(new WindowAdapter(){
      public void windowIconified(WindowEvent e){
        MidiEngine.stop();
      }
      public void windowDeiconified(WindowEvent e){
        if(panel.getReady()) panel.replayMidi();
      }
      public void windowActivated(WindowEvent e){
        if(panel.getReady()){
          panel.focus();
          panel.requestFocusInWindow();
        }
      }
    });
    frame.setVisible(true);
    panel.requestFocusInWindow();
  }
}
