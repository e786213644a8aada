import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable,
		MouseListener, KeyListener, ActionListener, ItemListener {

	/**
	 * 画面の範囲を表すポリゴン
	 */
	private Polygon polyScrn;
	
	/**
	 * 影を落とす面の画面上の形
	 */
	private Polygon polyFaceOnScrn;
	private Rectangle rectFaceOnScrn;
	
	/**
	 * 描画バッファの画素
	 */
	private int[] pixAll;
	
	/**
	 * 影をつける基準光線の方向
	 */
	private final double rayL = 1.0/Math.sqrt(3);
	/**
	 * Light direction (1, -1, -1)/√3 has length exactly 1. The test on tpc below relies on that.
	 */
	private final double rayM = -1.0/Math.sqrt(3);
	private final double rayN = -1.0/Math.sqrt(3);
	
	private Car[] car;
	
	/**
	 * Indexed like pixAll, and set once a pixel has been shadowed.
	 */
	private boolean[] isPaintedOnObj;
	
	/**
	 * Buffer size. pixAll holds bimgW·bimgH pixels.
	 */
	private int bimgW, bimgH;
	/**
	 * Offset added to projected coordinates to get buffer coordinates.
	 */
	private int gcx, gcy;
	
	/**
	 * 透視変換投影のために必要な量
	 * <p>
	 * SCRN: screen
	 * <p>
	 * DSPL: display
	 * <p>
	 * PRJ: project
	 */
	private final Projector PRJ;
	
	/**
	 * 車 iidx の面 k[0..j) とタイヤの影を face の上に落とす
	 */
	void paintCarFace_s(int iidx, Face face, int j, int[] k) {
		/*
		 * 影を落とす面の法線と基準点
		 */
		double estX = face.nx;
		double estY = face.ny;
		double estZ = face.nz;
		double staX = face.v[0].rx;
		double staY = face.v[0].ry;
		double staZ = face.v[0].rz;
		double tpc;
		for(int p = 0; p<j; p++) {
			/*
			 * 光の当たらない向きの面は飛ばす
			 */
			if( rayL*car[iidx].faces[k[p]].nx + rayM*car[iidx].faces[k[p]].ny + rayN*car[iidx].faces[k[p]].nz >= 0 ) continue;
			/*
			 * このポリゴン(ポリエリア)の各頂点を
			 * 列挙するための定数
			 */
			final int intsN = car[iidx].faces[k[p]].vn;
			/*
			 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
			 */
			final int[] intsX = new int[intsN];
			final int[] intsY = new int[intsN];
			int intk;
			/*
			 * ポリゴン(スリーエリア)の一つの頂点座標
			 */
			double estA;
			double estB;
			double estC;
			for(intk = 0; intk<intsN; intk++) {
				estA = car[iidx].faces[k[p]].v[intk].rx;
				estB = car[iidx].faces[k[p]].v[intk].ry;
				estC = car[iidx].faces[k[p]].v[intk].rz;
				// Parameter along the light ray where it meets the plane of face, from n·(v +
				// t·ray − s) = 0, so t = n·(s − v)/(n·ray). The same plane and ray serve every
				// vertex, so only the numerator changes.
				tpc = (estX*(staX - estA) + estY*(staY - estB) + estZ*(staZ - estC))/(estX*rayL + estY*rayM + estZ*rayN);
				// Since the ray has length 1, this sum equals tpc, so the test is tpc < 0. The
				// plane lies against the light from this vertex, and the whole polygon casts no
				// shadow here.
				if( rayL*tpc*rayL + rayM*tpc*rayM + rayN*tpc*rayN < 0 ) {
					// Setting -1 makes the intk == intsN test below fail, which drops the whole
					// polygon rather than drawing it with missing vertices.
					intk = -1;
					break;
				}
				
				estA += tpc*rayL;
				estB += tpc*rayM;
				estC += tpc*rayN;
				// A vertex that cannot be placed on the display also drops the whole polygon.
				if(!PRJ.displayPos(estA, estB, estC)) {
					intk = -1;
					break;
				}
				
				intsX[intk] = PRJ.dcx+gcx;
				intsY[intk] = PRJ.dcy+gcy;
			}
			// Holds only when every vertex was projected, because each break first sets intk to
			// -1.
			if(intk == intsN) {
				final Polygon intPol = new Polygon(intsX, intsY, intsN);
				final Rectangle intRect = new Rectangle(intPol.getBounds());
				// Cheap bounding-box rejects run before the per-pixel contains tests.
				if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
				if( !polyScrn.intersects(intRect) ) continue;
				int intdi = (int) intRect.getX();
				int intdj = (int) intRect.getY();
				// The end is taken from the unclamped start, so the lower clamps below must stay
				// after this. Example: x = -5, width 20 gives end 15, then start 0, so columns
				// 0..14 are scanned.
				final int intdiEnd = intdi + (int) intRect.getWidth();
				final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
				final int intdjEnd = intdj + (int) intRect.getHeight();
				final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
				if(intdi<0) intdi = 0;
				if(intdj<0) intdj = 0;
				int intPxIdx;
				for(int djj = intdj; djj<intdjMax; djj++) {
					// pixAll is row-major with stride bimgW, so the pixel index is row*bimgW +
					// column.
					intPxIdx = djj*bimgW;
					for(int dii = intdi; dii<intdiMax; dii++) {
						if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
							/*
							 * 色変換
							 */
							if(!isPaintedOnObj[intPxIdx + dii]) {
								// Each channel drops by 20 and floors at 0. Example: 0x808080
								// becomes 0x6C6C6C, and a channel of 15 becomes 0. The top byte of
								// the result is always 0.
								final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
								final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
								final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
								pixAll[intPxIdx + dii] =
										(intRed < 0 ? 0 : intRed) << 16
										| (intGreen < 0 ? 0 : intGreen) << 8
										| (intBlue < 0 ? 0 : intBlue);
								isPaintedOnObj[intPxIdx + dii] = true;
							}
						}
					}
				}
			}
		}
		
		/*
		 * タイヤのポリゴンの影
		 */
		for(int m = 0; m<4; m++) {
			for(int n = 0; n<2; n++) {
				if( rayL*car[iidx].wheelFaces[m][n].nx + rayM*car[iidx].wheelFaces[m][n].ny + rayN*car[iidx].wheelFaces[m][n].nz >= 0 ) continue;
				/*
				 * このポリゴン(ポリエリア)の各頂点を
				 * 列挙するための定数
				 */
				final int intsN = car[iidx].wheelFaces[m][n].vn;
				/*
				 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
				 */
				final int[] intsX = new int[intsN];
				final int[] intsY = new int[intsN];
				int intk;
				/*
				 * ポリゴン(スリーエリア)の一つの頂点座標
				 */
				double estA;
				double estB;
				double estC;
				for(intk = 0; intk<intsN; intk++) {
					estA = car[iidx].wheelFaces[m][n].v[intk].rx;
					estB = car[iidx].wheelFaces[m][n].v[intk].ry;
					estC = car[iidx].wheelFaces[m][n].v[intk].rz;
					tpc = (estX*(staX - estA) + estY*(staY - estB) + estZ*(staZ - estC))/(estX*rayL + estY*rayM + estZ*rayN);
					if( rayL*tpc*rayL + rayM*tpc*rayM + rayN*tpc*rayN < 0 ) {
						intk = -1;
						break;
					}
					
					estA += tpc*rayL;
					estB += tpc*rayM;
					estC += tpc*rayN;
					if(!PRJ.displayPos(estA, estB, estC)) {
						intk = -1;
						break;
					}
					
					intsX[intk] = PRJ.dcx+gcx;
					intsY[intk] = PRJ.dcy+gcy;
				}
				if(intk == intsN) {
					final Polygon intPol = new Polygon(intsX, intsY, intsN);
					final Rectangle intRect = new Rectangle(intPol.getBounds());
					if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
					if( !polyScrn.intersects(intRect) ) continue;
					int intdi = (int) intRect.getX();
					int intdj = (int) intRect.getY();
					final int intdiEnd = intdi + (int) intRect.getWidth();
					final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
					final int intdjEnd = intdj + (int) intRect.getHeight();
					final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
					if(intdi<0) intdi = 0;
					if(intdj<0) intdj = 0;
					int intPxIdx;
					for(int djj = intdj; djj<intdjMax; djj++) {
						intPxIdx = djj*bimgW;
						for(int dii = intdi; dii<intdiMax; dii++) {
							if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
								/*
								 * 色変換
								 */
								if(!isPaintedOnObj[intPxIdx + dii]) {
									final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
									final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
									final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
									pixAll[intPxIdx + dii] =
											(intRed < 0 ? 0 : intRed) << 16
											| (intGreen < 0 ? 0 : intGreen) << 8
											| (intBlue < 0 ? 0 : intBlue);
									isPaintedOnObj[intPxIdx + dii] = true;
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 複数の車の面 (車 iidxs[p] の面 k[p], p &lt; j) と
	 * 車 iidxs_w[p] (p &lt; j_w) のタイヤの影を face の上に落とす
	 */
	void paintCarFace_s(final Face face, final int[] iidxs, final int[] k, final int j, final int[] iidxs_w, final int j_w) {
		/*
		 * 影を落とす面の法線と基準点
		 */
		double estX = face.nx;
		double estY = face.ny;
		double estZ = face.nz;
		double staX = face.v[0].rx;
		double staY = face.v[0].ry;
		double staZ = face.v[0].rz;
		double tpc;
		for(int p = 0; p<j; p++) {
			final int iidx = iidxs[p];
			/*
			 * 光の当たらない向きの面は飛ばす
			 */
			if( rayL*car[iidx].faces[k[p]].nx + rayM*car[iidx].faces[k[p]].ny + rayN*car[iidx].faces[k[p]].nz >= 0 ) continue;
			/*
			 * このポリゴン(ポリエリア)の各頂点を
			 * 列挙するための定数
			 */
			final int intsN = car[iidx].faces[k[p]].vn;
			/*
			 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
			 */
			final int[] intsX = new int[intsN];
			final int[] intsY = new int[intsN];
			int intk;
			/*
			 * ポリゴン(スリーエリア)の一つの頂点座標
			 */
			double estA;
			double estB;
			double estC;
			for(intk = 0; intk<intsN; intk++) {
				estA = car[iidx].faces[k[p]].v[intk].rx;
				estB = car[iidx].faces[k[p]].v[intk].ry;
				estC = car[iidx].faces[k[p]].v[intk].rz;
				tpc = (estX*(staX - estA) + estY*(staY - estB) + estZ*(staZ - estC))/(estX*rayL + estY*rayM + estZ*rayN);
				if( rayL*tpc*rayL + rayM*tpc*rayM + rayN*tpc*rayN < 0 ) {
					intk = -1;
					break;
				}
				
				estA += tpc*rayL;
				estB += tpc*rayM;
				estC += tpc*rayN;
				if(!PRJ.displayPos(estA, estB, estC)) {
					intk = -1;
					break;
				}
				
				intsX[intk] = PRJ.dcx+gcx;
				intsY[intk] = PRJ.dcy+gcy;
			}
			if(intk == intsN) {
				final Polygon intPol = new Polygon(intsX, intsY, intsN);
				final Rectangle intRect = new Rectangle(intPol.getBounds());
				if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
				if( !polyScrn.intersects(intRect) ) continue;
				int intdi = (int) intRect.getX();
				int intdj = (int) intRect.getY();
				final int intdiEnd = intdi + (int) intRect.getWidth();
				final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
				final int intdjEnd = intdj + (int) intRect.getHeight();
				final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
				if(intdi<0) intdi = 0;
				if(intdj<0) intdj = 0;
				int intPxIdx;
				for(int djj = intdj; djj<intdjMax; djj++) {
					intPxIdx = djj*bimgW;
					for(int dii = intdi; dii<intdiMax; dii++) {
						if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
							/*
							 * 色変換
							 */
							if(!isPaintedOnObj[intPxIdx + dii]) {
								final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
								final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
								final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
								pixAll[intPxIdx + dii] =
										(intRed < 0 ? 0 : intRed) << 16
										| (intGreen < 0 ? 0 : intGreen) << 8
										| (intBlue < 0 ? 0 : intBlue);
								isPaintedOnObj[intPxIdx + dii] = true;
							}
						}
					}
				}
			}
		}
		
		/*
		 * タイヤのポリゴンの影
		 */
		for(int p = 0; p<j_w; p++) {
			// Wheel shadows are cast for every car in iidxs_w, independent of which body faces
			// were listed.
			final int iidx = iidxs_w[p];
			for(int m = 0; m<4; m++) {
				for(int n = 0; n<2; n++) {
					if( rayL*car[iidx].wheelFaces[m][n].nx + rayM*car[iidx].wheelFaces[m][n].ny + rayN*car[iidx].wheelFaces[m][n].nz >= 0 ) continue;
					/*
					 * このポリゴン(ポリエリア)の各頂点を
					 * 列挙するための定数
					 */
					final int intsN = car[iidx].wheelFaces[m][n].vn;
					/*
					 * このポリゴン(ポリエリア)の投影を生成するための常数(頂点の座標の配列)
					 */
					final int[] intsX = new int[intsN];
					final int[] intsY = new int[intsN];
					int intk;
					/*
					 * ポリゴン(スリーエリア)の一つの頂点座標
					 */
					double estA;
					double estB;
					double estC;
					for(intk = 0; intk<intsN; intk++) {
						estA = car[iidx].wheelFaces[m][n].v[intk].rx;
						estB = car[iidx].wheelFaces[m][n].v[intk].ry;
						estC = car[iidx].wheelFaces[m][n].v[intk].rz;
						tpc = (estX*(staX - estA) + estY*(staY - estB) + estZ*(staZ - estC))/(estX*rayL + estY*rayM + estZ*rayN);
						if( rayL*tpc*rayL + rayM*tpc*rayM + rayN*tpc*rayN < 0 ) {
							intk = -1;
							break;
						}
						
						estA += tpc*rayL;
						estB += tpc*rayM;
						estC += tpc*rayN;
						if(!PRJ.displayPos(estA, estB, estC)) {
							intk = -1;
							break;
						}
						
						intsX[intk] = PRJ.dcx+gcx;
						intsY[intk] = PRJ.dcy+gcy;
					}
					if(intk == intsN) {
						final Polygon intPol = new Polygon(intsX, intsY, intsN);
						final Rectangle intRect = new Rectangle(intPol.getBounds());
						if( !polyFaceOnScrn.intersects(intRect) || !intPol.intersects(rectFaceOnScrn) ) continue;
						if( !polyScrn.intersects(intRect) ) continue;
						int intdi = (int) intRect.getX();
						int intdj = (int) intRect.getY();
						final int intdiEnd = intdi + (int) intRect.getWidth();
						final int intdiMax = intdiEnd > bimgW ? bimgW : intdiEnd;
						final int intdjEnd = intdj + (int) intRect.getHeight();
						final int intdjMax = intdjEnd > bimgH ? bimgH : intdjEnd;
						if(intdi<0) intdi = 0;
						if(intdj<0) intdj = 0;
						int intPxIdx;
						for(int djj = intdj; djj<intdjMax; djj++) {
							intPxIdx = djj*bimgW;
							for(int dii = intdi; dii<intdiMax; dii++) {
								if(intPol.contains(dii, djj) && polyFaceOnScrn.contains(dii, djj)) {
									/*
									 * 色変換
									 */
									if(!isPaintedOnObj[intPxIdx + dii]) {
										final int intRed = (pixAll[intPxIdx + dii] >> 16 & 255)-20;
										final int intGreen = (pixAll[intPxIdx + dii] >> 8 & 255)-20;
										final int intBlue = (pixAll[intPxIdx + dii] & 255)-20;
										pixAll[intPxIdx + dii] =
												(intRed < 0 ? 0 : intRed) << 16
												| (intGreen < 0 ? 0 : intGreen) << 8
												| (intBlue < 0 ? 0 : intBlue);
										isPaintedOnObj[intPxIdx + dii] = true;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 中心 (cmx, cmy)、半径 gR の円を
	 * 色 intColor、不透明度 dddalp で画素に重ねる
	 */
	private void paintCircle(final int cmx, final int cmy, final int gR, final int intColor, final double dddalp) {
		// Blend is out = color·dddalp + old·(1 − dddalp). Example: color channel 255, dddalp 0.25,
		// old 100 gives 63.75 + 75 = 138.75, stored as 138.
		double dddR = (intColor >> 16 & 255)*dddalp;
		double dddG = (intColor >> 8 & 255)*dddalp;
		double dddB = (intColor & 255)*dddalp;
		double dddbet = 1.0-dddalp;
		int intIdx;
		int intk;
		int intNewx;
		int intNewy;
		int intCR;
		int intCG;
		int intCB;
		// Paints square rings of growing radius. The centre pixel, radius 0, is never painted, and
		// neither are rings from gR up.
		for(int radius = 1; radius<gR; radius++) {
			// Four points per step cover the four sides of the ring. Each side has 2·radius
			// pixels, so the 8·radius ring pixels are each visited exactly once.
			for(int i = 0; i< 2*radius; i++) {
				intk = -radius+1+i;
				// One test serves all four points, since they are the same offset rotated by 90°.
				if(distancePP(intk, -radius, 0) > gR) continue;
				intNewx = cmx + intk;
				intNewy = cmy - radius;
				// The index stays inside pixAll only while polyScrn lies within the bimgW × bimgH
				// buffer.
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (dddR + (pixAll[intIdx] >> 16 & 255)*dddbet);
					intCG = (int) (dddG + (pixAll[intIdx] >> 8 & 255)*dddbet);
					intCB = (int) (dddB + (pixAll[intIdx] & 255)*dddbet);
					// Only the upper bound is clamped. With dddalp between 0 and 1 the sum cannot
					// go below 0. The top byte is always 0.
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx - intk;
				intNewy = cmy + radius;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (dddR + (pixAll[intIdx] >> 16 & 255)*dddbet);
					intCG = (int) (dddG + (pixAll[intIdx] >> 8 & 255)*dddbet);
					intCB = (int) (dddB + (pixAll[intIdx] & 255)*dddbet);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx - radius;
				intNewy = cmy - intk;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (dddR + (pixAll[intIdx] >> 16 & 255)*dddbet);
					intCG = (int) (dddG + (pixAll[intIdx] >> 8 & 255)*dddbet);
					intCB = (int) (dddB + (pixAll[intIdx] & 255)*dddbet);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
				intNewx = cmx + radius;
				intNewy = cmy + intk;
				if(polyScrn.contains(intNewx, intNewy)) {
					intIdx = intNewy*bimgW+intNewx;
					intCR = (int) (dddR + (pixAll[intIdx] >> 16 & 255)*dddbet);
					intCG = (int) (dddG + (pixAll[intIdx] >> 8 & 255)*dddbet);
					intCB = (int) (dddB + (pixAll[intIdx] & 255)*dddbet);
					pixAll[intIdx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
			}
		}
	}
	
	/**
	 * Blends intColor with opacity dddalp into every buffer pixel inside polygon, using the same
	 * formula as paintCircle.
	 */
	private void paintPolygon(final Polygon polygon, final int intColor, final double dddalp) {
		final Rectangle rect = new Rectangle(polygon.getBounds());
		// Polygons wholly off screen return before any pixel work.
		if(!polyScrn.intersects(rect)) return;
		final int intHeight = (int) rect.getHeight();
		final int intWidth = (int) rect.getWidth();
		final int intZx = (int)rect.getX();
		final int intZy = (int)rect.getY();
		double dddR = (intColor >> 16 & 255)*dddalp;
		double dddG = (intColor >> 8 & 255)*dddalp;
		double dddB = (intColor & 255)*dddalp;
		double dddbet = 1.0-dddalp;
		int intIdx;
		int intNewx;
		int intNewy;
		int intCR;
		int intCG;
		int intCB;
		for(int i = 0; i<intHeight; i++) {
			intNewy = intZy+i;
			// Rows only increase, so the first row past the bottom ends the scan. Rows above the
			// top are skipped one by one.
			if(intNewy >= bimgH) break;
			if(intNewy < 0) continue;
			intIdx = intNewy*bimgW;
			for(int j = 0; j<intWidth; j++) {
				intNewx = intZx+j;
				// Columns past the right edge end the row, and columns left of 0 are skipped.
				if(intNewx >= bimgW) break;
				if(intNewx < 0) continue;
				if(polygon.contains(intNewx, intNewy)) {
					intCR = (int) (dddR + (pixAll[intIdx + intNewx] >> 16 & 255)*dddbet);
					intCG = (int) (dddG + (pixAll[intIdx + intNewx] >> 8 & 255)*dddbet);
					intCB = (int) (dddB + (pixAll[intIdx + intNewx] & 255)*dddbet);
					pixAll[intIdx + intNewx] = (intCR > 255 ? 255:intCR) << 16
							|(intCG > 255 ? 255:intCG) << 8
							|(intCB > 255 ? 255:intCB);
				}
			}
		}
	}
}
