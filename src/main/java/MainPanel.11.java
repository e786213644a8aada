import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import javax.swing.JPanel;

//******************************************************************************
//メインパネル
//******************************************************************************
public class MainPanel extends JPanel implements Runnable, MouseListener,KeyListener, ActionListener, ItemListener {
    private Polygon polyScrn;//スクリーン面のポリゴン
    private Polygon polyFaceOnScrn;
    private Rectangle rectFaceOnScrn;
    private int[]pixAll;//全領域画素値
    private final double rayL = 1 / Math.sqrt(3);//光線・軸
    private final double rayM = -1 / Math.sqrt(3);
    private final double rayN = -1 / Math.sqrt(3);
    private Craft craft = new Craft();//飛行艇
    private Building[] bldg;
    private AirShip ship;//飛行船
    private boolean[] isPaintedOnGrnd;//地面に着彩したか
    private boolean[] isPaintedOnObj;//着彩したか
    private int bimgW;
    private int bimgH;
    private int gcx;
    private int gcy;
    private final Projector PRJ;
    
    // 要素面を2次元の画像片と見て競合処理する着彩
    private void paintPropFace(Face f, int cget, double fcy) {
        // Blends a lit face colour into pixAll. The face is drawn in its own 2D screen outline,
        // with no shadow flags, so overlapping calls blend again.
        Polygon polyFace;
        int[] xx = new int[f.vn];// ポリゴン
        int[] yy = new int[f.vn];// ポリゴン
        int xmin, xmax, ymin, ymax, rmin, gmin, bmin, illumination;
        double r, g, b, fcx;
        fcx = 1.0 - fcy;
        for (int i = 0; i < f.vn; i++) {
            // If any vertex fails displayPos, the whole face is dropped, not clipped. PRJ.dcx and
            // PRJ.dcy are read only after displayPos returns true.
            if (PRJ.displayPos(f.v[i].rx, f.v[i].ry, f.v[i].rz)) {
                xx[i] = PRJ.dcx + gcx;
                yy[i] = PRJ.dcy + gcy;
            } else {
                return;
            }
        }
        polyFace = new Polygon(xx, yy, f.vn);//要素面ポリゴン
        Rectangle rect = new Rectangle(polyFace.getBounds());
        // This cheap bounding-box reject against the screen outline runs before the per-pixel
        // loop.
        if (!polyScrn.intersects(rect)) {
            return;
        } // 重ならぬ→対域外
        xmin = (int) rect.getX();//矩形描画域
        ymin = (int) rect.getY();
        xmax = xmin + (int) rect.getWidth();
        ymax = ymin + (int) rect.getHeight();
        // The bounds are clamped to the image so that x + y*bimgW stays inside pixAll. The loops
        // treat xmax and ymax as exclusive.
        xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
        ymin = ymin < 0 ? 0 : ymin;
        xmax = xmax > bimgW ? bimgW : xmax;
        ymax = ymax > bimgH ? bimgH : ymax;
        // For unit vectors the dot product is in [-1,1], so illumination is in 0..160. A normal
        // opposite the ray gives 0, meaning no darkening. A normal along the ray gives 160.
        illumination = (int) ((rayL * f.nx + rayM * f.ny + rayN * f.nz + 1.0) * 80.);
        // Each channel of cget is lowered by illumination and floored at 0. For example, 200 with
        // illumination 40 gives 160.
        rmin = ((int) ((cget >> 16) & 0xff)) > illumination ? ((int) ((cget >> 16) & 0xff)) - illumination : 0;
        gmin = ((int) ((cget >> 8) & 0xff)) > illumination ? ((int) ((cget >> 8) & 0xff)) - illumination : 0;
        bmin = ((int) (cget & 0xff)) > illumination ? ((int) (cget & 0xff)) - illumination : 0;
        // The face colour is weighted by fcy and the existing pixel by fcx = 1 - fcy. With fcy
        // 0.75, a face channel of 160 and a pixel channel of 100 give 120 + 25 = 145.
        r = rmin * fcy;
        g = gmin * fcy;
        b = bmin * fcy;
        for (int y = ymin; y < ymax; y++) {
            int ybimgW = y * bimgW;
            for (int x = xmin; x < xmax; x++) {
                if (polyFace.contains(x, y)) {
                    rmin = (int) (r + fcx * ((pixAll[x + ybimgW] >> 16) & 0xff));
                    gmin = (int) (g + fcx * ((pixAll[x + ybimgW] >> 8) & 0xff)); // 濃淡表現
                    bmin = (int) (b + fcx * (pixAll[x + ybimgW] & 0xff));
                    // Only the upper end is clamped before packing into 0xRRGGBB.
                    rmin = rmin > 255 ? 255 : rmin;
                    gmin = gmin > 255 ? 255 : gmin;
                    bmin = bmin > 255 ? 255 : bmin;
                    pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8) | bmin);
                }
            }
        }
    }
    // 地面のサーフェスモデル要素のスクリーン上
    // 射影画像を競合処理して着彩
    void paintFace_s(Polygon[] ff, int n) {
        // Darkens the ground under each of the first n polygons by 10 per channel. xpoints and
        // ypoints are read as x and z on the plane y = 0.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        for (int k = 0; k < n; k++) {
            overscnhit = false;
            xx = new int[ff[k].npoints];
            yy = new int[ff[k].npoints];
            for (int i = 0; i < ff[k].npoints; i++) {
                if (PRJ.displayPos(ff[k].xpoints[i], 0.0, ff[k].ypoints[i])) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                    continue;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            } // 要素の一部が対域外
            polyFace = new Polygon(xx, yy, ff[k].npoints);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y)) {
                        // A pixel already darkened is skipped, so overlapping shadows do not
                        // stack. Once a flag is set, later calls skip that pixel until the array
                        // is cleared.
                        if (isPaintedOnGrnd[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        // Each channel drops by 10 and is floored at 0. For example, 0x0A0514
                        // becomes 0x000004.
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 10;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 10; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 10;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8) | bmin);//着彩
                        isPaintedOnGrnd[x + ybimgW] = true;
                    }
                }
            }
        }
    }

    //空給面のサーフェスモデル要素のスクリーン上
    // 射影画像を競合処理して着彩
    void paintFace_s(Face[] ff, int n) {
        // Casts the first n faces along the light ray onto the ground plane y = 0 and darkens that
        // area by 10.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, zp;
        for (int k = 0; k < n; k++) {
            // Faces whose normal does not point against the ray get no light, so they cast nothing
            // here.
            if (rayL * ff[k].nx + rayM * ff[k].ny + rayN * ff[k].nz >= 0.0) {
                continue;
            } // 逆向きの面
            overscnhit = false;
            xx = new int[ff[k].vn];
            yy = new int[ff[k].vn];
            for (int i = 0; i < ff[k].vn; i++) {//スクリーンは(xz平面の xy平面)
                // Moves a vertex along the ray until y reaches 0, with t = -ry/rayM. For example,
                // (0,10,0) gives t = 10√3 and lands at x = 10, z = -10.
                xp = -rayL * ff[k].v[i].ry / rayM + ff[k].v[i].rx;
                zp = -rayN * ff[k].v[i].ry / rayM + ff[k].v[i].rz;
                if (PRJ.displayPos(xp, 0.0, zp)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            } // 要素の一部が対域外
            polyFace = new Polygon(xx, yy, ff[k].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y)) {
                        // This shares isPaintedOnGrnd with the Polygon overload, so shadows from
                        // polygons and from faces together darken a pixel only once.
                        if (isPaintedOnGrnd[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 10;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 10; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 10;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8)
                                | bmin);//着彩
                        isPaintedOnGrnd[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 建物サーフェスモデル要素の着彩
    void paintBldgFace_s(int m, Face f, int nm, int[] ff) {
        // Projects faces ff[0..nm-1] of bldg[m] along the ray onto the plane of f, then darkens by
        // 20 where the result overlaps polyFaceOnScrn.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        for (int k = 0; k < nm; k++) {
            xx = new int[bldg[m].faces[ff[k]].vn];
            yy = new int[bldg[m].faces[ff[k]].vn];
            overscnhit = false;
            for (int i = 0; i < bldg[m].faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = bldg[m].faces[ff[k]].v[i].rx;
                yp = bldg[m].faces[ff[k]].v[i].ry;
                zp = bldg[m].faces[ff[k]].v[i].rz;
                // t is the ray distance from the vertex to the plane through f.v[0] with normal f.
                // The divisor is f's normal dotted with the ray, so f must not lie parallel to the
                // ray.
                t = (f.nx * (f.v[0].rx - xp) + f.ny * (f.v[0].ry - yp) + f.nz
                        * (f.v[0].rz - zp)) / (f.nx * rayL + f.ny * rayM + f.nz
                        * rayN);
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            polyFace = new Polygon(xx, yy, bldg[m].faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            // Three bounding tests reject a shadow early if it misses the receiving outline, its
            // bounds, or the screen. The exact per-pixel test follows.
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    // A pixel must lie inside both the cast shadow and the receiving outline.
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        // isPaintedOnObj is separate from the ground flags, so a pixel can be
                        // darkened once as ground and once as an object.
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8)
                                | bmin);//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 建物サーフェスモデル要素の着彩（重複回避モード）
    void paintBldgFace_s(Face f, int[]mm, int[]ff, int nm) {
        // Same as the single-building overload, but face k comes from building mm[k]. mm and ff
        // are parallel and must both hold at least nm entries.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int m, xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        for (int k = 0; k < nm; k++) {
            m = mm[k];int ffk = ff[k];
            xx = new int[bldg[m].faces[ffk].vn];
            yy = new int[bldg[m].faces[ffk].vn];
            overscnhit = false;
            for (int i = 0; i < bldg[m].faces[ffk].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = bldg[m].faces[ffk].v[i].rx;
                yp = bldg[m].faces[ffk].v[i].ry;
                zp = bldg[m].faces[ffk].v[i].rz;
                t = (f.nx * (f.v[0].rx - xp) + f.ny * (f.v[0].ry - yp) + f.nz
                        * (f.v[0].rz - zp)) / (f.nx * rayL + f.ny * rayM + f.nz
                        * rayN);
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            polyFace = new Polygon(xx, yy, bldg[m].faces[ffk].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8)
                                | bmin);//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }
    // 飛行艇サーフェスモデル要素の着彩
    void paintCraftFace_s(Face f, int nm, int[]ff) {
        // Casts the craft faces listed in ff onto the plane of f and darkens the overlap by 20.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;// 光線と面の交点（スクリーンxy面）
        int rcn = 0;
        double px = f.nx;
        double py = f.ny;
        double pz = f.nz;
        double pxa = f.v[0].rx;
        double pya = f.v[0].ry;
        double pza = f.v[0].rz;
        for (int k = 0; k < nm; k++) {
            // Faces turned away from the light are skipped.
            if (rayL * craft.faces[ff[k]].nx + rayM * craft.faces[ff[k]].ny + rayN *
                    craft.faces[ff[k]].nz >= 0.0) {
                continue;
            }
            xx = new int[craft.faces[ff[k]].vn];
            yy = new int[craft.faces[ff[k]].vn];
            overscnhit = false;
            rcn = 0;
            for (int i = 0; i < craft.faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = craft.faces[ff[k]].v[i].rx;
                yp = craft.faces[ff[k]].v[i].ry;
                zp = craft.faces[ff[k]].v[i].rz;
                t = (px * (pxa - xp) + py * (pya - yp) + pz * (pza - zp)) /
                        (px * rayL + py * rayM + pz * rayN);
                // Because the ray has unit length, this sum equals t. It counts vertices whose t
                // is negative, meaning the plane of f lies toward the light from them.
                if (rayL * t * rayL + rayM * t * rayM + rayN * t * rayN < 0.0) {
                    rcn++;
                }
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {// 一部が計算域（実質的にスクリーン面）
                continue; // を超える→全体に着彩しない
            }
            // The face is skipped only when every vertex has t < 0. A face with just some negative
            // vertices is still drawn from all its projected points. This check runs after the
            // range check, so a partial count never reaches it.
            if (rcn == craft.faces[ff[k]].vn) {
                continue;
            } // 全頂点で t<0 →着彩しない
            polyFace = new Polygon(xx, yy, craft.faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8) | bmin);//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }

    // 飛行船サーフェスモデル要素の着彩
    void paintShipFace_s(Face f, int nm, int[]ff) {
        // Casts the airship faces listed in ff onto the plane of f and darkens the overlap by 20.
        Polygon polyFace;
        int[] xx;
        int[] yy;
        int xmin, xmax, ymin, ymax;
        int rmin, gmin, bmin;
        boolean overscnhit;
        double xp, yp, zp;
        double xt, yt, zt, t;
        double px = f.nx;
        double py = f.ny;
        double pz = f.nz;
        double pxa = f.v[0].rx;
        double pya = f.v[0].ry;
        double pza = f.v[0].rz;
        for (int k = 0; k < nm; k++) {
            if (rayL * ship.faces[ff[k]].nx + rayM * ship.faces[ff[k]].ny + rayN *
                    ship.faces[ff[k]].nz >= 0.0) {
                continue;
            }
            xx = new int[ship.faces[ff[k]].vn];
            yy = new int[ship.faces[ff[k]].vn];
            overscnhit = false;
            for (int i = 0; i < ship.faces[ff[k]].vn; i++) {// 光線と面の交点（スクリーンxy面）
                xp = ship.faces[ff[k]].v[i].rx;
                yp = ship.faces[ff[k]].v[i].ry;
                zp = ship.faces[ff[k]].v[i].rz;
                t = (px * (pxa - xp) + py * (pya - yp) + pz * (pza - zp)) /
                        (px * rayL + py * rayM + pz * rayN);
                // This is stricter than the craft version: a single vertex with t < 0 drops the
                // whole face.
                if (rayL * t * rayL + rayM * t * rayM + rayN * t * rayN < 0.0) {
                    overscnhit = true; break; // 太陽に背を向け面
                }
                xt = rayL * t + xp;
                yt = rayM * t + yp;
                zt = rayN * t + zp;
                if (PRJ.displayPos(xt, yt, zt)) {
                    xx[i] = PRJ.dcx + gcx;
                    yy[i] = PRJ.dcy + gcy;
                } else {
                    overscnhit = true;
                    break;
                }
            }
            if (overscnhit) {
                continue;
            }
            polyFace = new Polygon(xx, yy, ship.faces[ff[k]].vn);//要素面ポリゴン
            Rectangle rect = new Rectangle(polyFace.getBounds());
            if (!polyFaceOnScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される
            if (!polyFace.intersects(rectFaceOnScrn)) {
                continue;
            } // 重ならぬ→他の面に隠蔽される→省略
            if (!polyScrn.intersects(rect)) {
                continue;
            } // 重ならぬ→対域外
            xmin = (int) rect.getX();//矩形描画域
            ymin = (int) rect.getY();
            xmax = xmin + (int) rect.getWidth();
            ymax = ymin + (int) rect.getHeight();
            xmin = xmin < 0 ? 0 : xmin;// 計算範囲の限定
            ymin = ymin < 0 ? 0 : ymin;
            xmax = xmax > bimgW ? bimgW : xmax;//スクリーン範囲限定
            ymax = ymax > bimgH ? bimgH : ymax;
            for (int y = ymin; y < ymax; y++) {
                int ybimgW = y * bimgW;
                for (int x = xmin; x < xmax; x++) {
                    if (polyFace.contains(x, y) && polyFaceOnScrn.contains(x, y)) {
                        if (isPaintedOnObj[x + ybimgW]) {
                            continue;
                        } // 着彩済
                        rmin = ((pixAll[x + ybimgW] >> 16) & 0xff) - 20;
                        gmin = ((pixAll[x + ybimgW] >> 8) & 0xff) - 20; // どの程度暗くするか
                        bmin = (pixAll[x + ybimgW] & 0xff) - 20;
                        rmin = rmin < 0 ? 0 : rmin;
                        gmin = gmin < 0 ? 0 : gmin;
                        bmin = bmin < 0 ? 0 : bmin;
                        pixAll[x + ybimgW] = (int) ((rmin << 16) | (gmin << 8) | bmin);//着彩
                        isPaintedOnObj[x + ybimgW] = true;
                    }
                }
            }
        }
    }

}
