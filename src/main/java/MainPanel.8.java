import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import javax.swing.JPanel;

public class MainPanel

 extends JPanel
	     implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {

	private Craft craft = new Craft();            		// Craft

	// Craft status and action parameters
	private double craftVel;
	private double craftBetaV;
	private double craftGanmaV;
	private int craftLongiRoll;          		// 0=Standing, 1=Spinning, 2=Finishing(#spin)
	private int craftTransRoll;          		// 0=Standing, otherwise rolling

	private boolean isCraftSpinning;            // Craft spinning
	private boolean isCraftSpinBeta, isCraftSpinGanma;
	private boolean isCraftCtrl;                // Craft control

	private int craftPos;                       // 1=On building top, 2=On hill, 3=Off building edge
	private int craftOnBldgNo;                  // Craft position (building number)
	private double craftVX, craftVY, craftVZ;   // Craft velocity
	private double craftFinishGanma;            // End point of Ganma swing

	private double[] smokeLX;
	private double[] smokeLY;
	private double[] smokeLZ;
	private double[] smokeRX;
	private double[] smokeRY;
	private double[] smokeRZ;

	private boolean isSmoke;
	private int smokeCount;
	private double smokeBlur;

	// Building
	private int bldgs;
	private Building[] bldg;
	private Polygon[] polyBldg;      // outer shape (cross-section) of buildings
	private Polygon[] polyBldgCraft; // craft overlap check

	private Hill[] hill;                 // Hills
	private Polygon[] polyAllHl;         // outer shape of hills

	private int nearCraftVtxNo;
	private int craftNearHl;
	private Vertex nearCraftVtx;

	// Rock
	private int rocks;
	private Rock[] rock;
	private Polygon[] polyRockCraft; // craft overlap check

	// Airship
	private AirShip ship;

	private boolean isSound;

	/**
	 * Advances the craft by dt unit steps, applying dp as translation and da as roll, turn and
	 * swing per step, and resolves hill, rock, building and airship contact after each step.
	 * Returns the integer contact point, or {-1, -1, -1} when no contact point was recorded; dt of
	 * zero or less returns that without moving the craft.
	 */
	int[] moveCraft(int dt, double[] dp, double[] da) {
		int n, rockNo, elemNo, bldgNo, faceNo, lineNo, vi;
		double[] vec = { 0.0, 0.0, 0.0 };
		double x1, y1, z1, x2, y2, z2, x3, y3, z3, p, nx, ny, nz, l, v, ux, uy, uz, a, b, lx, lz;
		Line craftLine;

		int[] pos = { -1, -1, -1 };
		unitStep: for (n = 0; n < dt; n++) {

			// Translation
			craft.CX += dp[0];
			craft.CY += dp[1];
			craft.CZ += dp[2];
			craft.VtxPos();

			// Transverse roll
			if (craftTransRoll != 0) {
				craft.alpha = corrAngle180(craft.alpha + da[0]);
				craft.Posture();
				if (craftPos < 3)
					craft.CenterPos();
			}

			// Horizontal rotation
			if (da[1] != 0.0) {
				craft.beta = corrAngle360(craft.beta + da[1]);
				craft.vecX = Math.cos(craft.beta);
				craft.vecZ = -Math.sin(craft.beta);
			}

			// Longitudinal roll
			if (craftLongiRoll != 0) {
				// Craft final end of swing
				if (craftLongiRoll == 2) {
					// Within 5 degrees of craftFinishGanma, the swing snaps to it and the
					// longitudinal roll ends.
					if (abs(craft.ganma - craftFinishGanma) > 5.0 * Math.PI / 180.0) {
						craft.ganma = corrAngle180(craft.ganma + da[2]);
					} else {
						craft.ganma = craftFinishGanma;
						craftGanmaV = 0.0;
						craftLongiRoll = 0;
						isCraftSpinGanma = false;
					}
				}
				// Swinging
				else {
					if (da[2] != 0.0)
						craft.ganma = corrAngle180(craft.ganma + da[2]);
				}

				craft.Posture();

				if (craftPos < 3)
					craft.CenterPos();
			}
			// Vertex positions are refreshed after the rotations, so the contact tests below see
			// the current posture.
			craft.VtxPos();

			// Ground (hill)
			if (distancePP(nearCraftVtx.rx - hill[craftNearHl].CX, nearCraftVtx.ry - hill[craftNearHl].CY, nearCraftVtx.rz - hill[craftNearHl].CZ) < hill[craftNearHl].motherR) {
				craftPos = 2;
				if (!craft.isReverse) {
					Vertex vtx70 = craft.vertices[70];
					Vertex vtx82 = craft.vertices[82];
					Vertex vtx99 = craft.vertices[99];
					double h70, h82, h99;
					h70 = h82 = h99 = 0.0;
					int inFlgFin = 0;
					// Only vertices inside the hill outline get a surface height. The others keep
					// 0.0 but still enter the plane below.
					if (polyAllHl[craftNearHl].contains(vtx70.rx, vtx70.rz)) {
						h70 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx70.rx - hill[craftNearHl].CX) * (vtx70.rx - hill[craftNearHl].CX) - (vtx70.rz - hill[craftNearHl].CZ) * (vtx70.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						inFlgFin++;
					}
					if (polyAllHl[craftNearHl].contains(vtx82.rx, vtx82.rz)) {
						h82 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx82.rx - hill[craftNearHl].CX) * (vtx82.rx - hill[craftNearHl].CX) - (vtx82.rz - hill[craftNearHl].CZ) * (vtx82.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						inFlgFin++;
					}
					if (polyAllHl[craftNearHl].contains(vtx99.rx, vtx99.rz)) {
						h99 = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (vtx99.rx - hill[craftNearHl].CX) * (vtx99.rx - hill[craftNearHl].CX) - (vtx99.rz - hill[craftNearHl].CZ) * (vtx99.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
						inFlgFin++;
					}
					if (inFlgFin > 0) {
						if (!isCraftSpinning) {
							vec[0] = vtx70.rx - vtx99.rx;
							vec[1] = h70 - h99;
							vec[2] = vtx70.rz - vtx99.rz;
							ux = vtx82.rx - vtx99.rx;
							uy = h82 - h99;
							uz = vtx82.rz - vtx99.rz;
							// Normal of the plane through the three vertices
							nx = vec[2] * uy - vec[1] * uz;
							ny = vec[0] * uz - vec[2] * ux;
							nz = vec[1] * ux - vec[0] * uy;
							l = distancePP(nx, ny, nz);
							ux = nx / l;
							uy = ny / l;
							uz = nz / l;
							// A vertical normal has no horizontal part, so the heading angle is
							// fixed at 0 instead of being derived from a zero-length vector.
							a = abs(uy) == 1.0 ? 0.0 : aCos(-ux, distancePP(ux, 0.0, uz), -uz);
							b = Math.acos(uy);
							craft.angleBase(a, b, ux, uy, uz);
							craft.VtxPos();
						}
					}
				}
				l = Math.sqrt(hill[craftNearHl].motherR * hill[craftNearHl].motherR - (nearCraftVtx.rx - hill[craftNearHl].CX) * (nearCraftVtx.rx - hill[craftNearHl].CX) - (nearCraftVtx.rz - hill[craftNearHl].CZ) * (nearCraftVtx.rz - hill[craftNearHl].CZ)) + hill[craftNearHl].CY;
				// Moves the craft vertically so the nearest vertex lies exactly on the hill
				// surface.
				craft.CY -= (nearCraftVtx.ry - l);
				// Only vertices numbered below 66 record a contact point and may start a spin.
				if (nearCraftVtxNo < 66) {
					pos[0] = (int) nearCraftVtx.rx;
					pos[1] = (int) nearCraftVtx.ry;
					pos[2] = (int) nearCraftVtx.rz;

					lx = craft.mdlCraftX[nearCraftVtxNo];
					// z is negated, and both axes are flipped again when the craft is reversed.
					lz = -craft.mdlCraftZ[nearCraftVtxNo];
					if (craft.isReverse) {
						lx *= -1.0;
						lz *= -1.0;
					}

					if (startSpin(lx, lz)) {
						// Bounce away from the hill center
						ux = craft.CX - hill[craftNearHl].CX;
						uy = craft.CY - hill[craftNearHl].CY;
						uz = craft.CZ - hill[craftNearHl].CZ;
						l = distancePP(ux, uy, uz);
						// Bounce speed is never below 10, even when the craft is slow.
						v = craftVel > 10.0 ? craftVel : 10.0;
						craftVX = ux / l * v;
						craftVY = uy / l * v;
						craftVZ = uz / l * v;
						isCraftCtrl = false;
						break unitStep;
					}
				}
				// After hill contact, the rock, building and airship checks are skipped for this
				// step.
				continue unitStep;
			}

			// Rock
			rockNo = -1;
			for (int i = 0; i < rocks; i++)
				if (polyRockCraft[i].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < rock[i].height[rock[i].type]) {
					rockNo = i;
					break;
				}
			if (rockNo > -1) {
				for (lineNo = 0; lineNo < 98; lineNo++) {
					craftLine = craft.lines[lineNo];
					craftLine.setLineDirection();
					vec[0] = craftLine.dx;
					vec[1] = craftLine.dy;
					vec[2] = craftLine.dz;
					x1 = craftLine.v[0].rx;
					y1 = craftLine.v[0].ry;
					z1 = craftLine.v[0].rz;
					x2 = craftLine.v[1].rx;
					y2 = craftLine.v[1].ry;
					z2 = craftLine.v[1].rz;
					for (elemNo = 0; elemNo < rock[rockNo].elems[rock[rockNo].type]; elemNo++) {
						if (distanceLP(vec, x1, y1, z1, rock[rockNo].elemCX[elemNo], rock[rockNo].elemCY[elemNo], rock[rockNo].elemCZ[elemNo]) < 10.0) {
							// p is the projection parameter of the element center onto the line,
							// so (x3, y3, z3) is the foot of the perpendicular.
							p = ((rock[rockNo].elemCX[elemNo] - x1) * vec[0] + (rock[rockNo].elemCY[elemNo] - y1) * vec[1] + (rock[rockNo].elemCZ[elemNo] - z1) * vec[2]) / (vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
							x3 = vec[0] * p + x1;
							y3 = vec[1] * p + y1;
							z3 = vec[2] * p + z1;
							// Contact counts only if the foot lies strictly between the line's end
							// points on at least one axis.
							if ((x3 - x1) * (x3 - x2) < 0.0 || (y3 - y1) * (y3 - y2) < 0.0 || (z3 - z1) * (z3 - z2) < 0.0) {
								// Rebound speed: craftVel 8 gives 8 / 2 + 1 = 5.
								l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

								// Front
								if (lineNo < 29) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Left-right sides
								else if (lineNo > 63 && lineNo < 82) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Above
								if (lineNo > 57 && lineNo < 61) {
									// Spin rate in radians equals craftVel taken as degrees, so
									// craftVel 30 gives 30°. The building branches divide by 100
									// instead, so the same speed gives 18°.
									craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Below
								else if (lineNo > 60 && lineNo < 64) {
									craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								p = distancePP(rock[rockNo].elemCX[elemNo] - x3, rock[rockNo].elemCY[elemNo] - y3, rock[rockNo].elemCZ[elemNo] - z3);
								ux = (x3 - rock[rockNo].elemCX[elemNo]) / p;
								uy = (y3 - rock[rockNo].elemCY[elemNo]) / p;
								uz = (z3 - rock[rockNo].elemCZ[elemNo]) / p;
								// Pushes the craft 10 units out from the element center, and
								// records the contact point at that same 10-unit offset.
								craft.CX += ux * 10.0;
								craft.CY += uy * 10.0;
								craft.CZ += uz * 10.0;
								craftVX = ux * l;
								craftVY = uy * l;
								craftVZ = uz * l;
								isCraftCtrl = false;
								pos[0] = (int) (rock[rockNo].elemCX[elemNo] + 10.0 * ux);
								pos[1] = (int) (rock[rockNo].elemCY[elemNo] + 10.0 * uy);
								pos[2] = (int) (rock[rockNo].elemCZ[elemNo] + 10.0 * uz);
								if (isSound) {
								}
								break unitStep;
							}
						}
					}
				}
			}

			// Building
			buildingloop: for (bldgNo = 0; bldgNo < bldgs; bldgNo++)
				if (polyBldgCraft[bldgNo].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < bldg[bldgNo].height) {
					// While on a building top, no line tests are done; the craft is only checked
					// for leaving the top outline.
					if (craftPos != 1) {
						for (lineNo = 0; lineNo < 98; lineNo++) {
							craftLine = craft.lines[lineNo];
							craftLine.setLineDirection();
							vec[0] = craftLine.dx;
							vec[1] = craftLine.dy;
							vec[2] = craftLine.dz;
							x1 = craftLine.v[0].rx;
							y1 = craftLine.v[0].ry;
							z1 = craftLine.v[0].rz;
							x2 = craftLine.v[1].rx;
							y2 = craftLine.v[1].ry;
							z2 = craftLine.v[1].rz;
							for (faceNo = 0; faceNo < bldg[bldgNo].Fs; faceNo++) {
								Face face = bldg[bldgNo].faces[faceNo];
								double[] center = bldg[bldgNo].faceCenter[faceNo];
								// Line-plane intersection parameter of the craft line against the
								// face plane through its center.
								p = (face.nx * (center[0] - x1) + face.ny * (center[1] - y1) + face.nz * (center[2] - z1)) / (face.nx * vec[0] + face.ny * vec[1] + face.nz * vec[2]);
								x3 = vec[0] * p + x1;
								y3 = vec[1] * p + y1;
								z3 = vec[2] * p + z1;

								// Collide with building top-surface
								if (faceNo >= bldg[bldgNo].topStartFace) {
									// The top is hit when the line crosses the face height and the
									// crossing is inside the building outline.
									if ((y3 - y1) * (y3 - y2) <= 0.0 && polyBldg[bldgNo].contains(x3, z3)) {
										l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

										// Front
										if (lineNo < 29) {
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Left-right sides
										else if (lineNo > 63 && lineNo < 82) {
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Above
										else if (lineNo > 57 && lineNo < 61) {
											craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 100.0;
											isCraftSpinBeta = true;
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										// Landing on the top
										else if (lineNo <= 60 || lineNo >= 64) {
											craft.alpha = 0.0;
											craft.ganma = 0.0;
											craft.Posture();
											craft.CY -= craft.lowestVtx.ry - bldg[bldgNo].height;
											craft.VtxPos();
											if (craftPos != 1) {
												craftPos = 1;
												craftOnBldgNo = bldgNo;
												isSmoke = true;
												smokeCount = 0;
												smokeBlur = 0.4;
												// Smoke starts from vertices 68 and 80, set back
												// along the heading by a quarter of craftVel.
												ux = craft.vecX * craftVel / 4.0;
												uz = craft.vecZ * craftVel / 4.0;
												smokeLX[0] = craft.vertices[68].rx - ux;
												smokeLY[0] = craft.vertices[68].ry;
												smokeLZ[0] = craft.vertices[68].rz - uz;
												smokeRX[0] = craft.vertices[80].rx - ux;
												smokeRY[0] = craft.vertices[80].ry;
												smokeRZ[0] = craft.vertices[80].rz - uz;
											}
											break unitStep;
										}

										// Below
										else {
											craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 100.0;
											isCraftSpinBeta = true;
											if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
											}
										}

										isCraftCtrl = false;
										pos[0] = (int) x3;
										pos[1] = (int) y3;
										pos[2] = (int) z3;
										if (isSound) {
										}
										break unitStep;
									}
								}

								// Collide with building body side
								else if ((x3 - x1) * (x3 - x2) <= 0.0 && (z3 - z1) * (z3 - z2) <= 0.0) {
									int[] xp = new int[face.vn];
									int[] yp = new int[face.vn];
									int[] zp = new int[face.vn];
									for (vi = 0; vi < face.vn; vi++) {
										xp[vi] = (int) face.v[vi].rx;
										yp[vi] = (int) face.v[vi].ry;
										zp[vi] = (int) face.v[vi].rz;
									}
									// The face is projected onto the xy and yz planes with int
									// coordinates. The hit is rejected only if the crossing lies
									// outside both projections.
									Polygon py = new Polygon(xp, yp, face.vn);
									Polygon pz = new Polygon(yp, zp, face.vn);
									if (!py.contains(x3, y3) && !pz.contains(y3, z3))
										continue;
									l = abs(craftVel) / 2.0 + 1.0; // Safety adjustment

									// Front
									if (lineNo < 29) {
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}
									// Left-right sides
									else if (lineNo > 63 && lineNo < 82) {
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {

										}
									}

									// Above
									if (lineNo > 57 && lineNo < 61) {
										craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 100.0;
										isCraftSpinBeta = true;
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}

									// Below
									else if (lineNo > 60 && lineNo < 64) {
										craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 100.0;
										isCraftSpinBeta = true;
										if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
										}
									}

									// Collision response
									while (polyBldgCraft[bldgNo].contains(craft.CX, craft.CZ) && craft.lowestVtx.ry < bldg[bldgNo].height) {
										craft.CX += face.nx * l;
										craft.CY += face.ny * l;
										craft.CZ += face.nz * l;
										craft.VtxPos();
									}
									isCraftCtrl = false;
									pos[0] = (int) x3;
									pos[1] = (int) y3;
									pos[2] = (int) z3;
									if (isSound) {
									}
									break unitStep;
								}
							}
						}
						continue buildingloop;
					}
					// Lowest vertex off the top outline means the craft is over the edge.
					if (!polyBldg[bldgNo].contains(craft.lowestVtx.rx, craft.lowestVtx.rz))
						craftPos = 3;
				}

			// Airship
			double allowance;
			// Per-line airship tests run only when the craft center is within 520 + 160 = 680 of
			// the ship center.
			if (distancePP(ship.CX - craft.CX, ship.CY - craft.CY, ship.CZ - craft.CZ) < 520 + 160) {
				for (lineNo = 0; lineNo < 98; lineNo++) {
					craftLine = craft.lines[lineNo];
					craftLine.setLineDirection();
					vec[0] = craftLine.dx;
					vec[1] = craftLine.dy;
					vec[2] = craftLine.dz;
					x1 = craftLine.v[0].rx;
					y1 = craftLine.v[0].ry;
					z1 = craftLine.v[0].rz;
					x2 = craftLine.v[1].rx;
					y2 = craftLine.v[1].ry;
					z2 = craftLine.v[1].rz;

					// The airship is tested as 9 spheres with radii elemR.
					for (elemNo = 0; elemNo < 9; elemNo++) {
						if (distanceLP(vec, x1, y1, z1, ship.elemCX[elemNo], ship.elemCY[elemNo], ship.elemCZ[elemNo]) < ship.elemR[elemNo]) {
							p = ((ship.elemCX[elemNo] - x1) * vec[0] + (ship.elemCY[elemNo] - y1) * vec[1] + (ship.elemCZ[elemNo] - z1) * vec[2]) / (vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
							x3 = vec[0] * p + x1;
							y3 = vec[1] * p + y1;
							z3 = vec[2] * p + z1;
							if ((x3 - x1) * (x3 - x2) < 0.0 || (y3 - y1) * (y3 - y2) < 0.0 || (z3 - z1) * (z3 - z2) < 0.0) {
								allowance = abs(craftVel) / 2.0 + 1.0;

								// Front
								if (lineNo < 29) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Left-right sides
								else if (lineNo > 63 && lineNo < 82) {
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Above
								if (lineNo > 57 && lineNo < 61) {
									craftBetaV = Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								// Below
								else if (lineNo > 60 && lineNo < 64) {
									craftBetaV = -Math.PI / 180.0 * 60.0 * craftVel / 60.0;
									isCraftSpinBeta = true;
									if (startSpin(x3 - craft.CX, z3 - craft.CZ)) {
									}
								}

								p = distancePP(ship.elemCX[elemNo] - x3, ship.elemCY[elemNo] - y3, ship.elemCZ[elemNo] - z3);
								ux = (x3 - ship.elemCX[elemNo]) / p;
								uy = (y3 - ship.elemCY[elemNo]) / p;
								uz = (z3 - ship.elemCZ[elemNo]) / p;
								// Craft and ship are each pushed elemR apart in opposite
								// directions.
								craft.CX += ux * ship.elemR[elemNo];
								craft.CY += uy * ship.elemR[elemNo];
								craft.CZ += uz * ship.elemR[elemNo];
								ship.CX -= ux * ship.elemR[elemNo];
								ship.CY -= uy * ship.elemR[elemNo];
								ship.CZ -= uz * ship.elemR[elemNo];
								craftVX = ux * allowance;
								craftVY = uy * allowance;
								craftVZ = uz * allowance;
								isCraftCtrl = false;
								pos[0] = (int) (ship.elemCX[elemNo] + ship.elemR[elemNo] * ux);
								pos[1] = (int) (ship.elemCY[elemNo] + ship.elemR[elemNo] * uy);
								pos[2] = (int) (ship.elemCZ[elemNo] + ship.elemR[elemNo] * uz);
								if (isSound) {
								}
								break unitStep;
							}
						}
					}
				}
			}


		}

		return pos;
	}

}
