import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Random;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {

	private int[] pixAll;
	private double[][][] slipWheelCX, slipWheelCZ;
	private int[] carSlips;
	private int bimgW, bimgH, gcx, gcy;

	private static final Random rand = new Random();

	/**
	 * Blends colour c into the existing pixels with weight v: v = 1 replaces the pixel and v = 0
	 * leaves it unchanged. For example, with v = 0.25, a channel of 200 over 40 gives 200*0.25 +
	 * 40*0.75 = 80.
	 */
	private void drawLine(int x1, int y1, int x2, int y2, int c, double v) {
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;
		double vv = 1 - v;
		int index, r, g, b;
		int xx = 0, yy = 0;
		int xBegin, xEnd, yBegin, yEnd, xx0, xx1, yy0, yy1;
		double kk = 0;

		if (x1 < x2)
		{
			xBegin = x1;
			xEnd = x2;
		}
		else
		{
			xBegin = x2;
			xEnd = x1;
		}
		if (y1 < y2)
		{
			yBegin = y1;
			yEnd = y2;
		}
		else
		{
			yBegin = y2;
			yEnd = y1;
		}
		// Pixel counts include both ends. The longer span picks the loop axis, so each step moves
		// one pixel and steep lines leave no gaps.
		xx0 = xEnd - xBegin + 1;
		yy0 = yEnd - yBegin + 1;

		// perform interpolation
		if (xx0 > yy0) // X loop & Y interpolation
		{
			// This branch needs xx0 >= 2, so x1 != x2 and the division is by a nonzero value.
			kk = (double)(y1 - y2) / (x1 - x2);

			// A horizontal line lying wholly above or below the image draws nothing.
			if (kk == 0 && (y1 < 0 || y1 >= bimgH)) return;
			// skip the part of the line that lies outside the image
			if (xBegin < 0) xx = -xBegin;
			// Jumps straight to where the line crosses row 0 (rising slope) or row bimgH (falling
			// slope). For a rising slope this solves kk*(x - x2) + y2 = 0 for x.
			if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
			else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

			for ( ; xx < xx0; xx++)
			{
				xx1 = xx + xBegin;
				if (xx1 < 0) continue;
				if (xx1 >= bimgW) break;
				yy1 = (int)(kk * (xx1 - x2) + y2);

				// With a rising slope, rows above the image come before the visible part, and rows
				// below come after it. With a falling slope it is the other way round.
				if (kk > 0 && yy1 < 0) continue;
				if (kk > 0 && yy1 >= bimgH) break;
				if (kk < 0 && yy1 < 0) break;
				if (kk < 0 && yy1 >= bimgH) continue;

				// pixAll is row-major, bimgW pixels per row, packed as 0xRRGGBB. Each channel is
				// clamped to 255.
				index = yy1 * bimgW + xx1;
				r = (int)(rr * v + (pixAll[index] >> 16 & 0xFF) * vv);
				g = (int)(gg * v + (pixAll[index] >> 8 & 0xFF) * vv);
				b = (int)(bb * v + (pixAll[index] & 0xFF) * vv);
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
		else // Y loop & X interpolation
		{
			kk = (double)(x1 - x2) / (y1 - y2);

			if (kk == 0 && (x1 < 0 || x1 >= bimgW)) return;
			// skip the part of the line that lies outside the image
			if (yBegin < 0) yy = -yBegin;
			if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
			else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

			for ( ; yy < yy0; yy++)
			{
				yy1 = yy + yBegin;
				if (yy1 < 0) continue;
				if (yy1 >= bimgH) break;
				xx1 = (int)(kk * (yy1 - y2) + x2);

				if (kk > 0 && xx1 < 0) continue;
				if (kk > 0 && xx1 >= bimgW) break;
				if (kk < 0 && xx1 < 0) break;
				if (kk < 0 && xx1 >= bimgW) continue;

				index = yy1 * bimgW + xx1;
				r = (int)(rr * v + (pixAll[index] >> 16 & 0xFF) * vv);
				g = (int)(gg * v + (pixAll[index] >> 8 & 0xFF) * vv);
				b = (int)(bb * v + (pixAll[index] & 0xFF) * vv);
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
	}

	/**
	 * Draws a 3D segment. Its brightness runs linearly from the ppr of one end to the ppr of the
	 * other.
	 */
	private void drawLine(int[] p1, int[] p2, int c) {
		if (Projector.eyeY <= 0) return;
		int index;
		Projector pp1 = new Projector(), pp2 = new Projector();
		boolean isVisible1 = pp1.displayPos(p1[0], p1[1], p1[2]);
		boolean isVisible2 = pp2.displayPos(p2[0], p2[1], p2[2]);
		double[] pos1 = {p1[0], p1[1], p1[2]};
		double[] pos2 = {p2[0], p2[1], p2[2]};
		int x1, y1, x2, y2;
		int xx0, xx1, yy0, yy1, xx = 0, yy = 0, dy;
		int side;
		double[] dist = new double[3];
		int[] index_t = new int[2];
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;
		double kk = 0;
		double dist1, dist2;
		double ppr1, ppr2;

		// side is the axis with the largest change. The other two coordinates are stepped in
		// proportion to it.
		double max = dist[0] = p2[0] - p1[0];
		side = 0;
		for (int k = 1; k < 3; k++)
		{
			dist[k] = p2[k] - p1[k];
			if (abs(dist[k]) > abs(max))
			{
				max = dist[k];
				side = k;
			}
		}
		if (max == 0) return;
		if (side == 0)
		{
			index_t[0] = 1;
			index_t[1] = 2;
		}
		else if (side == 1)
		{
			index_t[0] = 0;
			index_t[1] = 2;
		}
		else if (side == 2)
		{
			index_t[0] = 0;
			index_t[1] = 1;
		}
		// A hidden end point moves 32 units per step towards the other end. If the two ends cross
		// before either projects, nothing is drawn.
		dy = (p1[side] < p2[side]) ? 32 : -32;
		// move hidden end points along the line until they project onto the screen
		if (!isVisible1)
		{
			while (!pp1.displayPos(pos1[0], pos1[1], pos1[2]))
			{
				pos1[side] += dy;
				if (dy * (pos1[side] - pos2[side]) > 0) return;
				pos1[index_t[0]] = (pos1[side] - p1[side]) / max * dist[index_t[0]] + p1[index_t[0]];
				pos1[index_t[1]] = (pos1[side] - p1[side]) / max * dist[index_t[1]] + p1[index_t[1]];
			}
		}
		if (!isVisible2)
		{
			while (!pp2.displayPos(pos2[0], pos2[1], pos2[2]))
			{
				pos2[side] -= dy;
				if (dy * (pos1[side] - pos2[side]) > 0) return;
				pos2[index_t[0]] = (pos2[side] - p2[side]) / max * dist[index_t[0]] + p2[index_t[0]];
				pos2[index_t[1]] = (pos2[side] - p2[side]) / max * dist[index_t[1]] + p2[index_t[1]];
			}
		}
		xx1 = pp1.dcx;
		yy1 = pp1.dcy;
		xx0 = pp2.dcx;
		yy0 = pp2.dcy;

		if (xx1 == xx0 && yy1 == yy0) return;
		// A vertical or horizontal line that lies wholly off screen is skipped. dcx and dcy are
		// offsets from the centre (gcx, gcy).
		if (xx1 == xx0 && (xx1 < -gcx || xx1 >= bimgW-gcx)) return;
		if (yy1 == yy0 && (yy1 < -gcy || yy1 >= bimgH-gcy)) return;
		x1 = xx1 + gcx;
		y1 = yy1 + gcy;
		x2 = xx0 + gcx;
		y2 = yy0 + gcy;
		ppr1 = pp1.ppr;
		ppr2 = pp2.ppr;

		// perform interpolation
		int xBegin, xEnd, yBegin, yEnd;
		if (x1 < x2)
		{
			xBegin = x1;
			xEnd = x2;
		}
		else
		{
			xBegin = x2;
			xEnd = x1;
		}
		if (y1 < y2)
		{
			yBegin = y1;
			yEnd = y2;
		}
		else
		{
			yBegin = y2;
			yEnd = y1;
		}
		xx0 = xEnd - xBegin + 1;
		yy0 = yEnd - yBegin + 1;

		if (xx0 > yy0) // X loop & Y interpolation
		{
			kk = (double)(y1 - y2) / (x1 - x2);
			if (x1 == xBegin)
			{
				// This is the change in brightness per pixel. For example, ppr 1.0 to 0.5 over 50
				// pixels gives -0.01 per step.
				dist1 = (ppr2 - ppr1) / xx0;
				dist2 = ppr1;
			}
			else
			{
				dist1 = (ppr1 - ppr2) / xx0;
				dist2 = ppr2;
			}

			if (xBegin < 0) xx = -xBegin;
			if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
			else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

			for (xx1 = xx; xx1 < xx0; xx1++)
			{
				xx = xx1 + xBegin;
				if (xx < 0) continue;
				if (xx >= bimgW) break;
				yy = (int)(kk * (xx - x2) + y2);

				if (kk > 0 && yy < 0) continue;
				if (kk > 0 && yy >= bimgH) break;
				if (kk < 0 && yy >= bimgH) continue;
				if (kk < 0 && yy < 0) break;

				index = yy * bimgW + xx;
				double v = dist1 * xx1 + dist2;
				v = (v < 0) ? 0 : v;
				int r = (int)(rr * v);
				int g = (int)(gg * v);
				int b = (int)(bb * v);
				// Only a positive c is added onto the existing pixel. Otherwise the pixel is
				// overwritten.
				if (c > 0)
				{
					r += pixAll[index] >> 16 & 0xFF;
					g += pixAll[index] >> 8 & 0xFF;
					b += pixAll[index] & 0xFF;
				}
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
		else // Y loop & X interpolation
		{
			kk = (double)(x1 - x2) / (y1 - y2);
			if (y1 == yBegin)
			{
				dist1 = (ppr2 - ppr1) / yy0;
				dist2 = ppr1;
			}
			else
			{
				dist1 = (ppr1 - ppr2) / yy0;
				dist2 = ppr2;
			}

			if (yBegin < 0) yy = -yBegin;
			if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
			else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

			for (yy1 = yy; yy1 < yy0; yy1++)
			{
				yy = yy1 + yBegin;
				if (yy < 0) continue;
				if (yy >= bimgH) break;
				xx = (int)(kk * (yy - y2) + x2);

				if (kk > 0 && xx < 0) continue;
				if (kk > 0 && xx >= bimgW) break;
				if (kk < 0 && xx >= bimgW) continue;
				if (kk < 0 && xx < 0) break;

				index = yy * bimgW + xx;

				double v = dist1 * yy1 + dist2;
				v = (v < 0) ? 0 : v;
				int r = (int)(rr * v);
				int g = (int)(gg * v);
				int b = (int)(bb * v);
				if (c > 0)
				{
					r += pixAll[index] >> 16 & 0xFF;
					g += pixAll[index] >> 8 & 0xFF;
					b += pixAll[index] & 0xFF;
				}
				pixAll[index] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
			}
		}
	}

	/**
	 * Paints the slip marks of all four wheels from entry iCount on. Each step reads entry i+1, so
	 * every wheel's arrays must hold more than carSlips[car] entries.
	 */
	private void paintSlip(int car, int iCount, int c)
	{
		if(Projector.eyeY <=0) return;
		int xx0 = 0, xx1, yy0, yy1, xx, yy;
		double ppr1;
		boolean visited[] = null;
		Projector pp1 = new Projector(), pp2 = new Projector();
		int r, g, b, index;
		int rr = c >> 16 & 0xFF;
		int gg = c >> 8 & 0xFF;
		int bb = c & 0xFF;

		for(int i = iCount; i < carSlips[car]; i++)
		{
			for(int n = 0; n < 4; n++)
			{
				// This is reset for each wheel segment, so the additive spread lightens a pixel at
				// most once per segment.
				visited = new boolean[bimgW * bimgH];
				if(pp1.displayPos(slipWheelCX[car][n][i], 0, slipWheelCZ[car][n][i])
					&& pp2.displayPos(slipWheelCX[car][n][i+1], 0, slipWheelCZ[car][n][i+1]))
				{
					int x1 = pp1.dcx + gcx;
					int y1 = pp1.dcy + gcy;
					int x2 = pp2.dcx + gcx;
					int y2 = pp2.dcy + gcy;
					// A whole segment uses the average of its end brightnesses.
					ppr1 = (pp1.ppr + pp2.ppr) / 2;

					if(x1 == x2 && y1 == y2) continue;
					// perform interpolation
					double kk = 0;

					int xBegin, xEnd, yBegin, yEnd;
					if (x1 < x2)
					{
						xBegin = x1;
						xEnd = x2;
					}
					else
					{
						xBegin = x2;
						xEnd = x1;
					}
					if (y1 < y2)
					{
						yBegin = y1;
						yEnd = y2;
					}
					else
					{
						yBegin = y2;
						yEnd = y1;
					}
					// Unlike drawLine, the far end pixel is left out. It is drawn as the start of
					// the next segment, so the shared pixel is not lightened twice.
					xx0 = xEnd - xBegin;
					yy0 = yEnd - yBegin;

					if (xx0 > yy0) // X loop & Y interpolation
					{
						kk = (double)(y1 - y2) / (x1 - x2);
						if (kk == 0 && (y1 < 0 || y1 >= bimgH)) continue;

						xx = 0;
						if (xBegin < 0) xx = -xBegin;
						if (((int)(kk * (xx + xBegin - x2) + y2)) < 0 && kk > 0) xx = (int)(x2 - xBegin - y2 / kk);
						else if (((int)(kk * (xx + xBegin - x2) + y2)) >= bimgH && kk < 0) xx = (int)(x2 - xBegin + (bimgH - y2) / kk);

						for ( ; xx < xx0; xx++)
						{
							xx1 = xx + xBegin;
							if (xx1 < 0) continue;
							if (xx1 >= bimgW) break;
							yy1 = (int)(kk * (xx1 - x2) + y2);

							if (kk > 0 && yy1 < 0) continue;
							if (kk > 0 && yy1 >= bimgH) break;
							if (kk < 0 && yy1 < 0) break;
							if (kk < 0 && yy1 >= bimgH) continue;

							index = yy1 * bimgW + xx1;
							double grass = ppr1;
							int idx = index;
							boolean done = false;
							// spread the mark upwards while it randomly fades
							while(!done)
							{
								if(idx >=0 && idx < pixAll.length && !visited[idx])
								{
									r = (int)(rr * grass + (pixAll[idx] >> 16 & 0xFF));
									g = (int)(gg * grass + (pixAll[idx] >> 8 & 0xFF));
									b = (int)(bb * grass + (pixAll[idx] & 0xFF));
									pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
									visited[idx] = true;
								}
								// Each row up keeps 80-90% of the shade. Starting at 1.0 and
								// keeping about 85% per row, the mark reaches 0.04 after roughly
								// 20 rows.
								grass *= rand.nextDouble() * 0.1 + 0.8;
								if(grass < 0.04) done = true;
								idx -= bimgW;
								// Stops before the top row, so idx never goes below zero.
								if(idx < bimgW) done = true;
							}
						}
					}
					else // Y loop & X interpolation
					{
						kk = (double)(x1 - x2) / (y1 - y2);

						if (kk == 0 && (x1 < 0 || x1 >= bimgW)) continue;
						yy = 0;
						if (yBegin < 0) yy = -yBegin;
						if (((int)(kk * (yy + yBegin - y2) + x2)) < 0 && kk > 0) yy = (int)(y2 - yBegin - x2 / kk);
						else if (((int)(kk * (yy + yBegin - y2) + x2)) >= bimgW && kk < 0) yy = (int)(y2 - yBegin + (bimgW - x2) / kk);

						for ( ; yy < yy0; yy++)
						{
							yy1 = yy + yBegin;
							if (yy1 < 0) continue;
							if (yy1 >= bimgH) break;
							xx1 = (int)(kk * (yy1 - y2) + x2);

							if (kk > 0 && xx1 < 0) continue;
							if (kk > 0 && xx1 >= bimgW) break;
							if (kk < 0 && xx1 < 0) break;
							if (kk < 0 && xx1 >= bimgW) continue;

							index = yy1 * bimgW + xx1;
							int idx = index;
							double grass = ppr1;
							int xx2 = xx1;
							// spread the mark to the left, each column fading upwards
							while(grass > 0.04 && xx2 > 0)
							{
								boolean done = false;
								double shade = grass;
								idx = yy1 * bimgW + xx2;
								while(!done)
								{
									// This inner loop has no top-row stop; the bounds check keeps
									// idx inside pixAll.
									if(idx >=0 && idx < pixAll.length && !visited[idx])
									{
										r = (int)(rr * shade + (pixAll[idx] >> 16 & 0xFF));
										g = (int)(gg * shade + (pixAll[idx] >> 8 & 0xFF));
										b = (int)(bb * shade + (pixAll[idx] & 0xFF));
										pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
										visited[idx] = true;
									}
									idx -= bimgW;
									shade *= rand.nextDouble() * 0.2 + 0.8;
									if(shade < 0.04) done = true;
								}
								xx2--;
								idx = yy1 * bimgW + xx2;
								grass *= rand.nextDouble() * 0.2 + 0.6;
							}
							grass = ppr1;
							xx2 = xx1;
							idx = index;
							// spread the mark to the right, each column fading upwards
							while(grass > 0.04 && xx2 < bimgW)
							{
								boolean done = false;
								double shade = grass;
								idx = yy1 * bimgW + xx2;
								while(!done)
								{
									if(idx >=0 && idx < pixAll.length && !visited[idx])
									{
										r = (int)(rr * shade + (pixAll[idx] >> 16 & 0xFF));
										g = (int)(gg * shade + (pixAll[idx] >> 8 & 0xFF));
										b = (int)(bb * shade + (pixAll[idx] & 0xFF));
										pixAll[idx] = ((r > 255) ? 255 : r) << 16 | ((g > 255) ? 255 : g) << 8 | ((b > 255) ? 255 : b);
										visited[idx] = true;
									}
									shade *= rand.nextDouble() * 0.2 + 0.8;
									idx -= bimgW;
									if(shade < 0.04) done = true;
								}
								xx2++;
								idx = yy1 * bimgW + xx2;
								grass *= rand.nextDouble() * 0.2 + 0.6;
							}
						}
					}
				}
			}
		}
	}
}
