import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Random;
import javax.swing.JPanel;

public class MainPanel
extends JPanel
implements Runnable, MouseListener, KeyListener,
		ActionListener, ItemListener {

	private Polygon polyScrn, polyFaceOnScrn;
	private Rectangle rectFaceOnScrn;
	private int[] pixAll;
	/**
	 * Each component has magnitude 1/√3, so the light direction is a unit vector and its dot
	 * product with a unit normal stays within -1..1.
	 */
	private final double rayL = 1/Math.sqrt(3.0),
				   rayM = -1/Math.sqrt(3.0),
				   rayN = -1/Math.sqrt(3.0);
	private Car[] car;						// 車				01
	private Vertex[][] nearCarVtx;			// 木に対して最近の車の頂点		02
	private int[][] nearCarVtxNo;			// 木に対して最近の車の頂点の番号	03
	private int[] carNearHL;				// 車の最近木				04
	private Craft craft = new Craft();		// 戦闘機				05
	private int hls;						// 木の数					06
	private Hill[] hill;					// 木						07
	private int nearCraftVtxNo;			// 木に最も近い戦闘機の頂点の番号	08
	private int craftNearHl;				// 戦闘機に最も近い木			09
	private Vertex nearCraftVtx;			// 木に最も近い戦闘機の頂点		10
	private int bimgW, bimgH, gcx, gcy;

	private int m_wait;
	private long m_lastTime;

	private static final Random rand = new Random();
	private final Projector PRJ;

	double distanceHP(double nX,   double nY,   double nZ,
					  double[] planeP, double pX, double pY, double pZ) {
		// The normal need not be unit length, because dividing by its length scales the result.
		return abs(nX*pX+nY*pY+nZ*pZ
				   -(nX*planeP[0]+nY*planeP[1]+nZ*planeP[2]))
				   /distancePP(nX, nY, nZ);
	}
	double distanceHP(double nX,    double nY,     double nZ,
					  double[] planeP, double[] p) {
		double dF=-(nX*planeP[0]+nY*planeP[1]+nZ*planeP[2]);	//dF=-(aX+bY+cZ)	(0+(aX+bY+cZ)+dF=0)
		return abs(nX*p[0]+nY*p[1]+nZ*p[2]+dF)/distancePP(nX, nY, nZ);
	}

	double distanceLP(double[] vN, double[] linP, int	   pX, int   pY, int   pZ) {
		// ratio is where p projects onto the line through linP along vN. A zero vN divides by
		// zero.
		double	ratio = (vN[0]*(pX-linP[0])+vN[1]*(pY-linP[1])+vN[2]*(pZ-linP[2]))
					   /(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linP[0]),
						  pY-(ratio*vN[1]+linP[1]),
						  pZ-(ratio*vN[2]+linP[2])	);
	}
	double distanceLP(double[] vN, double[] linP, double pX, double pY, double pZ) {
		double	ratio = (vN[0]*(pX-linP[0])+vN[1]*(pY-linP[1])+vN[2]*(pZ-linP[2]))
					   /(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linP[0]),
						  pY-(ratio*vN[1]+linP[1]),
						  pZ-(ratio*vN[2]+linP[2])	);
	}
	double distanceLP(double[] vN, double linX,  double linY,  double linZ,
					  double pX,   double pY,    double pZ             ) {
		double	ratio = (vN[0]*(pX-linX)+vN[1]*(pY-linY)+vN[2]*(pZ-linZ))/(vN[0]*vN[0]+vN[1]*vN[1]+vN[2]*vN[2]);
		return distancePP(pX-(ratio*vN[0]+linX),
						  pY-(ratio*vN[1]+linY),
						  pZ-(ratio*vN[2]+linZ));
	}
	double distancePP(int    pX, int    pY, int    pZ) { return Math.sqrt(pX*pX+pY*pY+pZ*pZ); }
	double distancePP(double pX, double pY, double pZ) { return Math.sqrt(pX*pX+pY*pY+pZ*pZ); }
	double distancePP(double[]	p1, double[]	p2) {
		return Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])
					  +(p1[1]-p2[1])*(p1[1]-p2[1])
					  +(p1[2]-p2[2])*(p1[2]-p2[2]));
	}
	double distancePP(int[]		p1, int[]		p2) {
		return Math.sqrt((p1[0]-p2[0])*(p1[0]-p2[0])
					  +(p1[1]-p2[1])*(p1[1]-p2[1])
					  +(p1[2]-p2[2])*(p1[2]-p2[2]));
	}

	private double corrAngle180(double ang) {
		// Only one shift of 2π is made, so an angle more than 2π out of range stays out of range.
		// For example, 3.5 becomes about -2.78.
		return ang>3.141592653589793?
		   ang-6.283185307179586: ang<-3.141592653589793?
		   ang+6.283185307179586: ang;				// Φ ≦ -πの時  ≧ +π, Φ ≧ πの時  ≦ -π
	}
	private double corrAngle360(double ang) {
		return ang>6.283185307179586?
		   ang-6.283185307179586: ang<0?
		   ang+6.283185307179586: ang;				// Φ ≦ 0の時 ≧ +2π, Φ > 2πの時 － 2π
	}
	private double aCos(double N_C, double N_b, double M_a_N_b) {
		// Math.acos gives 0 to π. A positive M_a_N_b maps the result to 2π minus that, so the full
		// range is 0 to 2π. A ratio N_C/N_b outside -1..1 gives NaN.
		return M_a_N_b>0? 3.141592653589793*2-Math.acos(N_C/N_b): Math.acos(N_C/N_b);
	}

	// find nearest Hill Object to craft
	// 戦闘機に最も近い木と、その木の中心に最も近い戦闘機の頂点を捜す
	private void getHillNearCraft() {
		int hl, home=0, vtx=0;		// hl; 捜す木の番号、home; 最も近い木の番号、vtx; 現在捜している戦闘機の頂点
		double near, dist;
		// Find the nearest hill
		near=distancePP(	craft.CX-hill[home].CX,
							craft.CY-hill[home].CY,
							craft.CZ-hill[home].CZ)-hill[home].motherR;
		// A craft already inside hill 0's motherR skips the search. The loop also stops at the
		// first hill that contains the craft, so that hill wins even if a later one is closer.
		// Hill 0 is read without a check, so hls must be at least 1 here.
		if (near > 0.0) for (hl=1; hl<hls; ++hl) {
			if((dist=distancePP(craft.CX-hill[hl].CX,
								craft.CY-hill[hl].CY,
								craft.CZ-hill[hl].CZ)-hill[hl].motherR)<near) {
				near=dist;
				home=hl;
				if (near < 0.0)	break;
			}
			}
			// Find the nearest vtx;
		craftNearHl=home;
		nearCraftVtx=craft.vertices[0];// a vertex of craft
		nearCraftVtxNo=0;
		near=distancePP(nearCraftVtx.rx-hill[home].CX,
						nearCraftVtx.ry-hill[home].CY,
						nearCraftVtx.rz-hill[home].CZ);
			for (vtx=1; vtx<102;  ++vtx) {			// Craftの頂点は0-101
			if ((dist=distancePP(craft.vertices[vtx].rx-hill[home].CX,
								craft.vertices[vtx].ry-hill[home].CY,
								craft.vertices[vtx].rz-hill[home].CZ)
											)				  <near) {
				nearCraftVtx=craft.vertices[vtx];
				nearCraftVtxNo=vtx;
				near=dist;
				}
			}	// Find the nearest vtx
		}


	// find nearest Hill Object to car
	// 車に最も近い木(水平距離)と、その木の中心に最も近い車の頂点を捜す
			private void getHillNearCar(int wv) { if (hls>0) {
			// 最も近い木(semi-sorted)を捜し出す。
				carNearHL[wv]=0;
					// Y is 0 and the car's height is ignored, so the distance is horizontal in X-Z
					// and is measured against footR.
					double	X=car[wv].CX, Y=0.0;
					int hl, home=0, vtx=0;
					double near, dist;		// home -- a hill
					near=distancePP(X-hill[home].CX, Y, car[wv].CZ-hill[home].CZ)-hill[home].footR;
						if (near > 0.0)
						for (hl=1; hl<hls; ++hl) {
						if((dist=distancePP(X-hill[hl].CX, Y, car[wv].CZ-hill[hl].CZ)-hill[hl].footR)<near) {
							near=dist;
							home=hl;
							// carNearHL keeps 0 unless a hill closer than hill 0 is found.
							carNearHL[wv]=home;
							if (near < 0.0) break;
							}
						}
			// 最も近い木の中心に最も近い車の頂点を捜す。
				 nearCarVtx[hl=carNearHL[wv]][wv]=car[wv].proxyVertices[0];
				 nearCarVtxNo[hl][wv]=0;
				 near=distancePP(car[wv].proxyVertices[0].rx-hill[hl].CX,
								car[wv].proxyVertices[0].ry-hill[hl].CY,
								car[wv].proxyVertices[0].rz-hill[hl].CZ);
				for (vtx=1; vtx<16; ++vtx) {
					if ((dist=distancePP(car[wv].proxyVertices[vtx].rx-hill[hl].CX,
										car[wv].proxyVertices[vtx].ry-hill[hl].CY,
										car[wv].proxyVertices[vtx].rz-hill[hl].CZ)
													)				  <near) {
						 nearCarVtx[hl][wv]=car[wv].proxyVertices[vtx];
						 nearCarVtxNo[hl][wv]=vtx;
						near=dist;
						}
					}	// Find the nearest vtx
			} // IF hls
			}


	private static final int abs(int d) { return d>0?d:-d;}
	private static final double abs(double d) { return d>0? d: -d;}
	// 0 <= result < n
	private static final int intRand(int n) { int n1; n1 = rand.nextInt()%n; return n1<0? -n1:n1;
		}


	// Thread object method
	private final synchronized void sleepThread() {
				Thread.yield();
				long currentTime=System.currentTimeMillis();
				// The frame budget is m_wait minus the time since the last call. For example,
				// m_wait=30 with 12 ms gone sleeps 18 ms. A late frame still sleeps 1 ms.
				// Interrupts are ignored.
				int sleepTime=(int)(m_wait-(currentTime-m_lastTime));
				if (sleepTime>0) {
					try {
						Thread.sleep(sleepTime);
						}
					catch (InterruptedException e){}
					}
				else {
					try {
						Thread.sleep(1);
						}
					 catch (InterruptedException e){}
					}
				// The clock is reset after sleeping, so the next budget counts from here.
				m_lastTime=System.currentTimeMillis();
		}

	private int[] getPixels(Image img) {
		MediaTracker mt;
		try {
			mt=new MediaTracker(this);
			mt.addImage(img, 0);
			mt.waitForAll();
			mt.removeImage(img);
			int w=img.getWidth(this), h=img.getHeight(this);
			int[] pix=new int[w*h];
			PixelGrabber pg=new PixelGrabber
							(img, 0, 0,
							w,
							h,
							pix,
							0,
							w);
			pg.grabPixels();
			// An aborted grab returns null, and so does an interrupted wait.
			if((pg.getStatus()&ImageObserver.ABORT)!=0) return null;
			return pix;
		} catch (InterruptedException ie) {
			return null;
		}
	}
	private int[] getPixels(Image img, int w, int h) {
		MediaTracker mt;
		try {
			mt=new MediaTracker(this);
			mt.addImage(img, 0);
			mt.waitForAll();
			mt.removeImage(img);
			int[] pix=new int[w*h];
			PixelGrabber pg=new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
			pg.grabPixels();
			if((pg.getStatus()&ImageObserver.ABORT)!=0) return null;
			return pix;
		} catch (InterruptedException ie) {
			return null;
		}
	}

	private void drawObj(int[] x, int[] y, int[] pic, int px, int py, double n) {
		double n1=1-n;
		for (int i=0; i<pic.length; ++i) {
			if ((px+x[i])<0||(px+x[i])>=bimgW) continue;
			if ((py+y[i])< 0         ) continue;
			// Breaking rather than skipping assumes the points in pic are listed with y never
			// decreasing. Once one point is below the bottom edge, all later ones are too.
			if ((py+y[i])>=bimgH     ) break;
			int idx;
				idx=(py+y[i])*bimgW+(px+x[i]);
			int Red, Grn, Blu;
				// n weights the sprite and 1-n the existing pixel. The stored pixel carries no
				// alpha bits.
				Red=(int)(((pic[i]>>16)&0xff)* n+((pixAll[idx]>>16)&0xff)*n1);
				Grn=(int)(((pic[i]>>8 )&0xff)* n+((pixAll[idx]>>8 )&0xff)*n1);
				Blu=(int)(( pic[i]     &0xff)* n+( pixAll[idx]     &0xff)*n1);
			pixAll[idx]=(Red>255 ? 0xff:Red)<<16|
						(Grn>255 ? 0xff:Grn)<<8 |
						(Blu>255 ? 0xff:Blu);
		}
	}
	private void drawInfo(int[] c, int x, int y, int w, int h) {
		for (int y1=0; y1<h; ++y1) {
			if ((y-h/2+y1)>=bimgH) break;
			if ((y-h/2+y1)< 0    ) continue;
			int i=(y-h/2+y1)*bimgW, j=y1*w;
			for (int x1=0; x1<w; ++x1) {
				int col;
				// A colour of 0 is transparent and leaves the background. The image is centred on
				// x,y.
				if ((col=c[x1+j])==0) continue;
				if ((x-w/2+x1)>=bimgW) break;
				if ((x-w/2+x1)< 0    ) continue;
				pixAll[(x-w/2+x1)+i]=col;
				}
			}
		}

	// [ pixAll ] [ rayLMN ]
	private void drawExpl(int px, int py, int rad) {
		// 中心が画面外の時は、画面中心からその距離までしか描かない
		boolean in=false; double maxDist=0;
		// When the centre is off screen, rays are cut at the centre's distance from the middle of
		// the screen instead of at the edges.
		if (px<0||px>=bimgW||py<0||py>=bimgH) maxDist=distancePP(px-bimgW/2, 0, py-bimgH/2);
												else in=true;
		// 36 rays spaced π/18, which is 10°, apart.
		for (int omega=0; omega<36; ++omega) {
			double cs=Math.cos(omega*(Math.PI/18));
			double sn=Math.sin(omega*(Math.PI/18));
			for (int r=0; r<rad; ++r) {
				int pX=px+(int)(r*cs), pY=py+(int)(r*sn);
				if (in?pX<0||pX>=bimgW||pY<0||pY>=bimgH:
					   distancePP(pX-bimgW/2, 0, pY-bimgH/2)>maxDist) break;
				if (pX<0||pX>=bimgW||pY<0||pY>=bimgH) continue;
				int idx=pY*bimgW+pX;
				// Only red is raised, by 2*(rad-r). For rad=50 that is 100 at the centre and 2 at
				// the rim. Green and blue are kept.
				int col=(pixAll[idx]>>16&255)+2*(rad-r);
				pixAll[idx]=(col>255?0xff:col)<<16|(pixAll[idx]&0xffff);
				}
			}
		}

	// [ pixAll ] [ rayLMN ]
private boolean paintFace(Face f, int col, int bak, double am, int rlc) {
	// am=1 gives the shaded colour alone, and am=0 gives bak.
	if (am>1) am=1;
	int vn=f.vn;
	int[] x1=new int[vn], y1=new int[vn];
	for (int i=0; i<vn; ++i) {
		// If any vertex cannot be projected, the whole face is dropped and false is returned.
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return false;
			x1[i]=PRJ.dcx+gcx;
			y1[i]=PRJ.dcy+gcy;
			}
	polyFaceOnScrn=new Polygon(x1, y1, vn);
	rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	// A cheap bounding-box test against the screen polygon runs before the per-pixel scan.
	if (!polyScrn.intersects(rectFaceOnScrn)) return false;
	// compare Screen with Face, and cross
	int j=(int)(rectFaceOnScrn.getX()),//x
		jw=(int)(rectFaceOnScrn.getY()),//y
		wd=j+(int)(rectFaceOnScrn.getWidth()), //x+width
		hg=jw+(int)(rectFaceOnScrn.getHeight()),	//y+height
		j0=j< 0?0:j, jw0=jw< 0?0:jw,
		wd0=wd>bimgW?bimgW:wd,
		hg0=hg>bimgH?bimgH:hg;

	// 面の法線と光線の向きから暗くする量を決める
	int n = (int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1) );
	// n runs from 0 to 2*rlc, because the dot product of the two unit vectors lies in -1..1 and
	// then gets +1. For example, rlc=60 with a normal square to the light gives n=60, and each
	// channel drops by 60, floored at 0.
	int r=(col>>16&255)>n?(col>>16&255)-n:0;
	int g=(col>>8&255)>n?(col>>8&255)-n:0;
	int b=(col&255)>n? (col&255)-n:0;
	double am1=1-am;
	int Red=(int)(r*am+(bak>>16&255)*am1),
		Grn=(int)(g*am+(bak>>8&255)*am1),
		Blu=(int)(b*am+(bak&255)*am1);
	int pix=(Red>255?0xff:Red)<<16|(Grn>255?0xff:Grn)<<8|(Blu>255?0xff:Blu);

	// Only the bounding box clipped to the screen is scanned. Each pixel is then tested against
	// the polygon.
	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		return true;
		}
private void paintHlFaceFull(Face f, int col, int bak, double am, int rlc) {
	if (am>1) am=1;
	int vn=f.vn;
	// 頂点X,Yを定義。画面に投影する
	int[] x1=new int[vn], y1=new int[vn];
	for (int i=0; i<vn; ++i) {
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return;
		x1[i]=PRJ.dcx+gcx;
		y1[i]=PRJ.dcy+gcy;
		}
	// 頂点n個の多角形を作る
	polyFaceOnScrn=new Polygon(x1, y1, vn);
	rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	if (!polyScrn.intersects(rectFaceOnScrn)) return;
// compare Screen with Face, and cross
	int j=(int)rectFaceOnScrn.getX(),	jw=(int)rectFaceOnScrn.getY(),
		wd=j+(int)rectFaceOnScrn.getWidth(), hg=jw+(int)rectFaceOnScrn.getHeight(),
		j0=j<0?0:j, jw0=jw<0?0:jw, wd0=wd>bimgW?bimgW:wd, hg0=hg>bimgH?bimgH:hg;

		int n=(int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1) );
	int r=(col>>16&255)>n?(col>>16&255)-n:0,
		g=(col>>8&255)>n?(col>>8&255)-n:0,
		b=(col&255)>n? (col&255)-n:0;
	double am1=1-am;
		int Red=(int)(r*am+(bak>>16&255)*am1),
		Grn=(int)(g*am+(bak>>8&255)*am1),
		Blu=(int)(b*am+(bak&255)*am1);
	// Hill faces drawn here come out 20 darker per channel than paintFace, after blending with
	// bak.
	Red = Red>20?Red-20:0;
	Grn = Grn>20?Grn-20:0;
	Blu = Blu>20?Blu-20:0;
	int pix=(Red>255?0xff:Red)<<16|(Grn>255?0xff:Grn)<<8|(Blu>255?0xff:Blu);

	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		}
private boolean paintFace(Face f, int col, int rlc) {
		int vn=f.vn;
	int[] x1=new int[vn], y1=new int[vn];	// 頂点 X;Y;
	for (int i=0; i<vn; ++i) {
		if (!PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) return false;
			x1[i]=PRJ.dcx+gcx;
			y1[i]=PRJ.dcy+gcy;
			}
	// These locals hide the fields of the same names, so this overload leaves polyFaceOnScrn and
	// rectFaceOnScrn as the last full paint set them.
	Polygon polyFaceOnScrn=new Polygon(x1, y1, vn);
	Rectangle rectFaceOnScrn=new Rectangle(polyFaceOnScrn.getBounds());
	if (!polyScrn.intersects(rectFaceOnScrn)) return false;
	// compare Screen with Face, and cross
	int j=(int)rectFaceOnScrn.getX(),
		jw=(int)rectFaceOnScrn.getY(),
		wd=j+(int)rectFaceOnScrn.getWidth(), hg=jw+(int)rectFaceOnScrn.getHeight();
	int j0=j<0?0:j, jw0=jw<0?0:jw,
		wd0=wd>bimgW?bimgW:wd,
		hg0=hg>bimgH?bimgH:hg;
	int n = (int)( (rlc)*(rayL*f.nx+rayM*f.ny+rayN*f.nz+1)   );
	int r=(col>>16&255)>n?(col>>16&255)-n:0,
		g=(col>>8&255)>n?(col>>8&255)-n:0,
		b=(col&255)>n? (col&255)-n:0;
	int pix=(r>255?0xff:r)<<16|(g>255?0xff:g)<<8|(b>255?0xff:b);
	for (int y=jw0; y<hg0; ++y) {
		int i=y*bimgW;
		for (int x=j0; x<wd0; ++x)
			if (polyFaceOnScrn.contains(x, y))
				pixAll[i+x]=pix;
			}
		return true;
	}

}
