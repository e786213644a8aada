import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Comparator;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable,MouseListener,KeyListener,ActionListener,ItemListener {
	
	private Craft craft=new Craft();
	private double craftAlphaV;
	private int craftTransRoll;
	private boolean isCraftSpinAlpha;
	
	private int bldgs;
	private Building bldg[];
	private AirShip ship;
	private double shipTX;
	private double shipTZ;
	private double shipBetaV;
	
	private double shipVel;
	private double properShipVel;
	private boolean isShipGo;
	private boolean isShipNearBldg;
	private int shipNearBldg;
	private int shipStatus;
	private int shipTurnDir;
	double shipTurnedAngle;
	
	/**
	 * Sorts larger distance first, so the farthest object comes first.
	 */
	class ObjDepthComparator implements Comparator {
		public int compare(Object a,Object b) {
			return( (((ObjDepth)a).distance < ((ObjDepth)b).distance) ? 1 : (((ObjDepth)a).distance > ((ObjDepth)b).distance ? -1 : 0) );
		}
	}
	
	/**
	 * Rotates alpha up past lowerLimit at transVel, then damps; past upperLimit it snaps to
	 * idealAlpha and ends the spin. craftTransRoll 0 marks a roll not yet started.
	 */
	private void restoreCraftAlphaInc(double idealAlpha,double lowerLimit,double upperLimit,double transVel,double damp) {
		if(craft.alpha-idealAlpha<lowerLimit) {
			craftAlphaV=transVel;
			craftTransRoll=2;
		} else {
			if(craftTransRoll==0) {
				craftAlphaV=transVel;
				craftTransRoll=2;
			} else {
				craftAlphaV=damp*abs(craftAlphaV);
				if(craft.alpha-idealAlpha>upperLimit) {
					craft.alpha=idealAlpha; craftAlphaV=0; craftTransRoll=0;
					craft.Posture();
					isCraftSpinAlpha=false;
				}
			}
		}
	}
	
	/**
	 * Mirror of restoreCraftAlphaInc for decreasing alpha; the limit tests are reversed.
	 */
	private void restoreCraftAlphaDec(double idealAlpha,double lowerLimit,double upperLimit,double transVel,double damp) {
		if(craft.alpha-idealAlpha>lowerLimit) {
			craftAlphaV=transVel;
			craftTransRoll=2;
		} else {
			if(craftTransRoll==0) {
				craftAlphaV=transVel;
				craftTransRoll=2;
			} else {
				craftAlphaV=-damp*abs(craftAlphaV);
				if(craft.alpha-idealAlpha<upperLimit) {
					craft.alpha=idealAlpha; craftAlphaV=0; craftTransRoll=0;
					craft.Posture();
					isCraftSpinAlpha=false;
				}
			}
		}
	}
	
	private void moveShip() {
		// Speed moves one unit per call, so dropping from 100 to 24 takes 76 calls.
		if(shipVel>properShipVel) shipVel-=1; else if(shipVel<properShipVel) shipVel+=1;
		ship.beta=corrAngle360(ship.beta+shipBetaV);
		ship.CX+=shipVel*Math.cos(ship.beta);
		ship.CZ-=shipVel*Math.sin(ship.beta);
		ship.vtxPos();
		// While any building is within 520 plus its radius, the route states below are skipped.
		if(!isShipNearBldg) {
			shipNearBldg=-1;
			double dist=0;
			for(int i=0;i<bldgs;i++) {
				dist=distancePP(bldg[i].CX-ship.CX,0,bldg[i].CZ-ship.CZ);
				if(dist<520+bldg[i].radius) {
					shipNearBldg=i; break; 
				}
			}
			if(shipNearBldg>-1) {
				double bldgAngle=corrAngle360(aCos(bldg[shipNearBldg].CX-ship.CX,dist,bldg[shipNearBldg].CZ-ship.CZ));
				double relAngle=corrAngle180(ship.beta-bldgAngle);
				// Only a ship heading toward the building, within 90 degrees, turns away, at PI/60
				// per call and speed 10.
				if(abs(relAngle)<Math.PI/2) {
					shipBetaV=(relAngle>0? Math.PI/60 : -Math.PI/60);
					isShipNearBldg=true;
					properShipVel=10;
				}
				return;
			} else {
				switch(shipStatus) {
				case 0:
					double distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					if(distS<520) {
						shipStatus=1;
						properShipVel=24;
						shipBetaV=0;
						return;
					} else {
						double relAnglS=corrAngle180(corrAngle360(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ))-ship.beta);
						// Between 1 and 10 degrees off, the previous turn rate is kept.
						if(abs(relAnglS)>Math.PI/18) shipBetaV=relAnglS/10; else if(abs(relAnglS)<Math.PI/180) shipBetaV=0;
					}
					if(ship.CY<2000) ship.CY+=4;
					return;
				case 1:
					if(ship.CY>400) ship.CY-=4;
					distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					if(distS>2000) {
						shipStatus=2;
						properShipVel=40;
						shipTurnedAngle=0;
						// Circles on the side where the target lies.
						shipTurnDir=(corrAngle180(corrAngle360(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ))-ship.beta)>0)?1:-1;
					}
					return;
				case 2:
					if(ship.CY>400) ship.CY-=4;
					shipTurnedAngle+=abs(shipBetaV);
					if(shipTurnedAngle>Math.PI*2) {
						shipStatus=3;
						properShipVel=24;
						shipBetaV=0;
						if(isShipGo) {
							// Each completed circle switches the target between z=24000 and
							// z=-24000.
							shipTX=0; shipTZ=24000; isShipGo=false;
						} else {
							shipTX=0; shipTZ=-24000; isShipGo=true;
						}
					}
					// Turn rate is shipVel/2000; at speed 40 that is 0.02 rad per call, about 314
					// calls per full circle.
					shipBetaV=(double)shipTurnDir*shipVel/2000;
					return;
				case 3:
					if(ship.CY<2000) ship.CY+=4;
					distS=distancePP(shipTX-ship.CX,0,shipTZ-ship.CZ);
					double relAnglS=corrAngle180(aCos(shipTX-ship.CX,distS,shipTZ-ship.CZ)-ship.beta);
					if(relAnglS>Math.PI/18) {
						shipBetaV=shipVel/2000;
					} else if(relAnglS<-Math.PI/18) {
						shipBetaV=-shipVel/2000;
					} else {
						shipStatus=0;
						properShipVel=100;
					}
					return;
				}
			}
		} else {
			int index=shipNearBldg;
			double distB=distancePP(bldg[index].CX-ship.CX,0,bldg[index].CZ-ship.CZ);
			double bldgBang=aCos(bldg[index].CX-ship.CX,distB,bldg[index].CZ-ship.CZ);
			// The avoidance ends only once the ship faces away and is back outside the range;
			// until then the turn rate halves each call.
			if(abs(corrAngle180(ship.beta-bldgBang))>Math.PI/2) {
				if(distancePP(bldg[index].CX-ship.CX,0,bldg[index].CZ-ship.CZ)>520+bldg[index].radius) {
					isShipNearBldg=false;
					switch(shipStatus) {
					case 0: properShipVel=100;
							break;
					case 1: properShipVel=24;
							break;
					case 2: properShipVel=40;
							break;
					case 3: properShipVel=24;
							break;
					}
					return;
				} else {
					shipBetaV*=0.5;
				}
			}
		}
	}
	
}
