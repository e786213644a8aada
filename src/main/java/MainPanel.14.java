import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Random;
import javax.swing.JPanel;

/**
 * Game panel whose per-car state lives in parallel arrays indexed by car number; every one of them
 * must hold at least cars entries before initStage runs.
 */
public class MainPanel extends JPanel implements Runnable, MouseListener,
		KeyListener, ActionListener, ItemListener {

	private Polygon polyScrn;
	private int[] pixAll;
	private int cars;
	private Car[] car;
	private boolean[] carRestoreAlpha;
	private boolean[] carRestoreGanma;
	private boolean[] isCarControl;
	private int[] carHitBldg;
	private int[] carHitRock;
	private int[] carTransRoll;
	private int[] carLongiRoll;
	private int[] carNowPart;
	private int[] carNextPart;
	private int[] carStatus;
	private int[] carPos;
	private double[] carVel;
	private boolean[] isCarTurning;
	private boolean[] isCarDetRoad;
	private boolean[] isCarGoStraight;
	private double[] carAlphaV;
	private double[] carBetaV;
	private double[] carGanmaV;
	private int[] carAxes;
	private int[] firstAx;
	private double[][] axLX;
	private double[][] axLY;
	private double[][] axLZ;
	private double[][] axRX;
	private double[][] axRY;
	private double[][] axRZ;
	private double[][] axSize;
	private Craft craft = new Craft();
	private double craftVel;
	private int craftPos;
	private int eyeRelX;
	private int eyeRelY;
	private int eyeRelZ;
	private double eyeDepression;
	private double[] smokeLX;
	private double[] smokeLY;
	private double[] smokeLZ;
	private double[] smokeRX;
	private double[] smokeRY;
	private double[] smokeRZ;
	private int[] smokeSize;
	private AirShip ship;
	private double shipTX;
	private double shipTZ;
	private double shipVel;
	private double properShipVel;
	private boolean isShipGo;
	private boolean isShipReached;
	private boolean isShipOnCourse;
	private int shipStatus;
	private boolean[] isCarSlip;
	private boolean[] isSlipMode;
	private boolean[] isCarAx;
	private boolean isPrologue;
	private boolean[] isCarContiBeta;
	private boolean isMeasureTime;
	private int gameStatus;
	private boolean isCarsActive;
	private int bimgW;
	private int gcx;
	private int gcy;
	private int[][] cloudCol;
	private int[][] cloudSX;
	private int[][] cloudSY;
	private int[][] cloudSR;
	private long begunTime;
	private long endTime;
	private long resetTime;
	private static final Random rand = new Random();
	private final Projector PRJ;

	/**
	 * Fades older entries of the carNo history from the newest index carAxes[carNo] - 1 down to
	 * firstAx[carNo], so carAxes[carNo] must be at least 1; the loop also reads index n + 1, up to
	 * carAxes[carNo] itself.
	 */
	private void paintAx(int carNo) {
		if (!PRJ.displayPos(axLX[carNo][carAxes[carNo] - 1], axLY[carNo][carAxes[carNo] - 1], axLZ[carNo][carAxes[carNo] - 1])) return;
		// The projected ratio is capped at 1 so it can serve as a blend weight.
		double leftAlpha = (PRJ.ppr > 1.0) ? 1.0 : PRJ.ppr;
		if (!PRJ.displayPos(axRX[carNo][carAxes[carNo] - 1], axRY[carNo][carAxes[carNo] - 1], axRZ[carNo][carAxes[carNo] - 1])) return;
		double rightAlpha = (PRJ.ppr > 1.0) ? 1.0 : PRJ.ppr;
		int group = 0;
		// Picks which track draws first; group starts at 1, so with side 1 the left track leads.
		int side = intRand(2);
		// alternate randomly between the left and the right track
		for (int n = carAxes[carNo] - 1; n >= firstAx[carNo]; n--) {
			group++;
			int px;
			int py;
			double radius;
			double step;
			double alpha;
			// Each drawn stamp keeps 0.8 of its track's alpha for the next one, e.g. 1.0, 0.8,
			// 0.64.
			if (group % 2 == side) {
				if (!PRJ.displayPos(axLX[carNo][n + 1], axLY[carNo][n + 1], axLZ[carNo][n + 1])) return;
				px = PRJ.dcx + gcx;
				py = PRJ.dcy + gcy;
				// Older entries get a wider radius, while the faded alpha narrows it again.
				radius = axSize[carNo][n] * leftAlpha * (carAxes[carNo] - n);
				// Brings alpha to about zero at the edge, e.g. alpha 0.8 and radius 4 give step
				// 0.2 and rings of 0.6, 0.4 and 0.2.
				step = leftAlpha / radius;	//１ドット毎移動量
				alpha = leftAlpha;
				leftAlpha *= 0.8;
			} else {
				if (!PRJ.displayPos(axRX[carNo][n + 1], axRY[carNo][n + 1], axRZ[carNo][n + 1])) return;
				px = PRJ.dcx + gcx;
				py = PRJ.dcy + gcy;
				radius = axSize[carNo][n] * rightAlpha * (carAxes[carNo] - n);
				step = rightAlpha / radius;	//１ドット毎移動量
				alpha = rightAlpha;
				rightAlpha *= 0.8;
			}
			double rest = 1.0 - alpha;
			// contains() keeps every index into pixAll inside the screen, which is stored row by
			// row with stride bimgW.
			if (polyScrn.contains(px, py)) {
				int idx = py * bimgW + px;
				int r = (int) (128.0 * alpha + (pixAll[idx] >> 16 & 0xff) * rest);
				int g = (int) (136.0 * alpha + (pixAll[idx] >> 8 & 0xff) * rest);
				int b = (int) (68.0 * alpha + (pixAll[idx] & 0xff) * rest);
				// Each channel is capped at 255 so it cannot spill into the channel above it.
				pixAll[idx] = (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
				// draw square rings outward, fading with the distance from the centre
				for (int m = 1; m < radius; m++) {
					alpha -= step;
					double restM = 1.0 - alpha;
					// Ring m has four sides of 2m pixels each; only the top-side offset is tested,
					// and the other three sides are that offset turned by quarter turns.
					for (int p = 0; p < 2 * m; p++) {
						if (!(distancePP(-m + 1 + p, -m, 0) > radius)) {
							int x = px - m + 1 + p;
							int y = py - m;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + m - 1 - p;
							y = py + m;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px - m;
							y = py + m - 1 - p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + m;
							y = py - m + 1 + p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (128.0 * alpha + (pixAll[pos] >> 16 & 0xff) * restM);
								int cg = (int) (136.0 * alpha + (pixAll[pos] >> 8 & 0xff) * restM);
								int cb = (int) (68.0 * alpha + (pixAll[pos] & 0xff) * restM);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * last indexes the six-entry colour tables as well as the smoke arrays, so it must not exceed
	 * 5.
	 */
	private void paintSmoke(double intensity, double scale, int last) {
		int nrscrR[] = {0xff, 0xee, 0xee, 0xdd, 0xdd, 0xcc};
		int nrscrG[] = {0xff, 0xee, 0xee, 0xdd, 0xdd, 0xcc};
		int nrscrB[] = {0xff, 0xff, 0xee, 0xee, 0xdd, 0xdd};
		Projector project = new Projector();
		for (int m = 0; m <= last; m++) {
			// Each puff is drawn at its left or its right point, chosen at random.
			if (intRand(2) == 0) {
				if (!project.displayPos(smokeLX[m], smokeLY[m], smokeLZ[m])) return;
			} else if (!project.displayPos(smokeRX[m], smokeRY[m], smokeRZ[m])) {
				return;
			}
			int px = project.dcx + gcx;
			int py = project.dcy + gcy;
			if (polyScrn.contains(px, py)) {
				// A size of 0 or 1 paints only the centre pixel; intRand(size) is only reached
				// when size is at least 2.
				int size = (int) (smokeSize[m] * scale);
				double step = intensity / size;	// １ドット毎の濃さ
				double alpha = intensity;
				// Intensity only decays for puffs that land on screen.
				intensity *= 0.8;
				double rest = 1.0 - alpha;
				int idx = py * bimgW + px;
				int r = (int) (nrscrR[m] * alpha + (pixAll[idx] >> 16 & 0xff) * rest);
				int g = (int) (nrscrG[m] * alpha + (pixAll[idx] >> 8 & 0xff) * rest);
				int b = (int) (nrscrB[m] * alpha + (pixAll[idx] & 0xff) * rest);
				pixAll[idx] = (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
				// draw square rings outward with a ragged edge
				for (int n = 1; n < size; n++) {
					alpha -= step;
					double restN = 1.0 - alpha;
					// Alpha is the same around a whole ring, so the colour term is computed once
					// per ring.
					double rcolorR = nrscrR[m] * alpha;
					double rcolorG = nrscrG[m] * alpha;
					double rcolorB = nrscrB[m] * alpha;
					for (int p = 0; p < 2 * n; p++) {
						// Lowering the cutoff by up to a quarter of size for each pixel gives the
						// edge its ragged look.
						if (!(distancePP(-n + 1 + p, -n, 0) > size - intRand(size) / 4)) {
							int x = px - n + 1 + p;
							int y = py - n;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + n - 1 - p;
							y = py + n;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px - n;
							y = py + n - 1 - p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
							x = px + n;
							y = py - n + 1 + p;
							if (polyScrn.contains(x, y)) {
								int pos = y * bimgW + x;
								int cr = (int) (rcolorR + (pixAll[pos] >> 16 & 0xff) * restN);
								int cg = (int) (rcolorG + (pixAll[pos] >> 8 & 0xff) * restN);
								int cb = (int) (rcolorB + (pixAll[pos] & 0xff) * restN);
								pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike the other painters, opacity here follows the distance from the centre rather than the
	 * ring number, so the blob comes out round.
	 */
	private void paintCloud(int n, int k, double range6) {
		// radius must be at least 1 because alphas[0] is read below.
		int radius = cloudSR[n][k];
		int cx = cloudSX[n][k];
		int cy = cloudSY[n][k];
		int gscrR = cloudCol[n][k] >> 16 & 0xff;
		int gscrG = cloudCol[n][k] >> 8 & 0xff;
		int gscrB = cloudCol[n][k] & 0xff;
		double[] alphas = new double[radius];
		double[] rests = new double[radius];
		// range6 is capped at 1 so the centre is never more than fully opaque.
		double rangerin = (range6 < 1.0) ? range6 : 1.0;
		// opacity by distance from the centre
		for (int m = 0; m < radius; m++) {
			// For example, radius 4 and rangerin 1 give 1.0, 0.75, 0.5 and 0.25.
			alphas[m] = (double) (radius - m) / radius * rangerin;
			rests[m] = 1.0 - alphas[m];
		}
		// The centre pixel skips the polyScrn check, so cx and cy must lie inside pixAll.
		int objPxNo = cy * bimgW + cx;
		int rscrI = (int) (gscrR * alphas[0] + (pixAll[objPxNo] >> 16 & 0xff) * rests[0]);
		int rscrJ = (int) (gscrG * alphas[0] + (pixAll[objPxNo] >> 8 & 0xff) * rests[0]);
		int rscrK = (int) (gscrB * alphas[0] + (pixAll[objPxNo] & 0xff) * rests[0]);
		pixAll[objPxNo] = (rscrI > 255 ? 255 : rscrI) << 16 | (rscrJ > 255 ? 255 : rscrJ) << 8 | (rscrK > 255 ? 255 : rscrK);
		for (int ring = 1; ring < radius; ring++) {
			for (int m = 0; m < 2 * ring; m++) {
				int dist;
				// The cutoff never exceeds radius, so dist stays a valid index into alphas.
				if ((dist = (int) distancePP(-ring + 1 + m, -ring, 0)) < radius - intRand(radius) / 4) {
					double colorR = gscrR * alphas[dist];
					double colorG = gscrG * alphas[dist];
					double colorB = gscrB * alphas[dist];
					int x = cx - ring + 1 + m;
					int y = cy - ring;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx + ring - 1 - m;
					y = cy + ring;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx - ring;
					y = cy + ring - 1 - m;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
					x = cx + ring;
					y = cy - ring + 1 + m;
					if (polyScrn.contains(x, y)) {
						int pos = y * bimgW + x;
						int cr = (int) (colorR + (pixAll[pos] >> 16 & 0xff) * rests[dist]);
						int cg = (int) (colorG + (pixAll[pos] >> 8 & 0xff) * rests[dist]);
						int cb = (int) (colorB + (pixAll[pos] & 0xff) * rests[dist]);
						pixAll[pos] = (cr > 255 ? 255 : cr) << 16 | (cg > 255 ? 255 : cg) << 8 | (cb > 255 ? 255 : cb);
					}
				}
			}
		}
	}

	void initStage() {
		ship.CX = 0.0;
		ship.CY = 400.0;
		ship.CZ = 1600.0;
		shipVel = 0.0;
		ship.beta = rand.nextDouble() * Math.PI * 2.0;
		shipTX = 0.0;
		shipTZ = 0.0;
		isShipGo = true;
		shipStatus = 0;
		properShipVel = 100.0;
		isShipReached = false;
		isShipOnCourse = true;
		ship.vtxPos();
		isMeasureTime = false;
		begunTime = 0;
		endTime = 0;
		isCarsActive = false;

		// starting slots spread over the width, shuffled among the cars below
		int[] carOrder = new int[cars];
		for (int j = 0; j < cars; j++) {
			carOrder[j] = intRand(50) + j * 1000 / cars;
		}

		for (int i = 0; i < cars; i++) {
			isCarDetRoad[i] = false;
			isCarGoStraight[i] = false;
			carPos[i] = -1;
			carStatus[i] = 0;
			isCarContiBeta[i] = false;
			isCarSlip[i] = false;
			isSlipMode[i] = false;
			isCarAx[i] = false;
			isCarControl[i] = true;
			carHitBldg[i] = 0;
			carHitRock[i] = 0;
			carNowPart[i] = 0;
			carNextPart[i] = 0;
			// Draws without replacement: the chosen slot is removed by shifting the remaining ones
			// down, so no two cars share a slot.
			int queueN = intRand(cars - i);
			car[i].CX = (0 + carOrder[queueN]);
			for (int j = queueN + 1; j < cars; j++) {
				carOrder[j - 1] = carOrder[j];	//残り枠を１マス詰めるイメージ
			}
			car[i].CY = 9.0;
			car[i].CZ = 19000.0;
			car[i].carAlpha = 0.0;
			car[i].carAlphaBase = 0.0;
			car[i].carAlphaSum = 0.0;
			car[i].carCosAlpha = 1.0;
			car[i].carSinAlpha = 0.0;
			// beta of pi/2 gives a heading vector of about (0, -1), the same as the craft's vecX
			// and vecZ below.
			car[i].carBeta = Math.PI / 2;
			isCarTurning[i] = false;
			car[i].carVecX = Math.cos(car[i].carBeta);
			car[i].carVecZ = - Math.sin(car[i].carBeta);
			car[i].carGanma = 0.0;
			car[i].carGanmaBase = 0.0;
			car[i].carGanmaSum = 0.0;
			car[i].carCosGanma = 1.0;
			car[i].carSinGanma = 0.0;
			carVel[i] = 0.0;
			carAlphaV[i] = 0.0;
			car[i].wheelAngle = 0.0;
			carBetaV[i] = 0.0;
			carGanmaV[i] = 0.0;
			carTransRoll[i] = 0;
			carLongiRoll[i] = 0;
			carRestoreAlpha[i] = false;
			carRestoreGanma[i] = false;
			// The wheels start aligned with the body.
			for (int j = 0; j < 4; j++) car[i].wheelBeta[j] = car[i].carBeta;
			// Called last so that it sees every reset field.
			car[i].carProxyVtxPos();
		}

		craft.CX = 0.0;
		craft.CY = 100.0;
		craft.CZ = 20000.0;
		craft.alphaSum = craft.alphaBase = craft.alpha = 0.0;
		craft.cosAlpha = 1.0;
		craft.sinAlpha = 0.0;
		craft.beta = Math.PI / 2;
		craft.vecX = 0.0;
		craft.vecZ = - 1.0;
		craft.ganmaSum = craft.ganmaBase = craft.ganma = 0.0;
		craft.cosGanma = 1.0;
		craft.sinGanma = 0.0;
		craftVel = 0.0;
		craftPos = 0;
		craft.isReverse = craft.isGanmaReverse = craft.isAlphaReverse = false;
		// Set after the craft reset so the eye follows the craft's new position; setScrn comes
		// last, once all the eye values are set.
		Projector.alpha = 0.0;
		Projector.beta = Math.PI / 2;
		Projector.ganma = - eyeDepression;
		// Turns the eye offset by the craft heading; with vecX 0 and vecZ -1 this gives eyeX = CX
		// + eyeRelZ and eyeZ = CZ - eyeRelX.
		Projector.eyeX = eyeRelX * craft.vecX + eyeRelZ * (- craft.vecZ) + craft.CX;
		Projector.eyeY = eyeRelY + craft.CY;
		Projector.eyeZ = eyeRelX * craft.vecZ + eyeRelZ * craft.vecX + craft.CZ;
		Projector.setScrn();

		gameStatus = 0;
		isPrologue = false;
		resetTime = System.currentTimeMillis();
	}
}
