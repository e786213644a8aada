/**
 * Plain holder pairing an object number with an integer distance and a visibility flag.
 */
public class ObjDepth{
  public int objNo;
  public int distance;
  public boolean visible;

  public ObjDepth(int objNo, int distance, boolean visible){
    this.objNo = objNo;
    this.distance = distance;
    this.visible = visible;
  }
}
