import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Random;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {
    private int clouds;
    private int[] cloudElems;
    /**
     * Parallel jagged arrays indexed [cloud][element]; every row of one cloud has cloudElems[i]
     * entries, and element 0 is the parent.
     */
    private int[][] cloudX, cloudY, cloudZ, cloudR, cloudCol, cloudSX, cloudSY, cloudSR;

    private static final Random rand = new Random();

    /**
     * Builds 18 clouds as chains of spheres, each element placed one radius from the previous one
     * in direction sa.
     */
    private void setCloud() {
        // Indices 0 to 9 are cumulus and the rest cirrus, so changing this count only changes how
        // many cirrus clouds there are.
        clouds = 18;

        cloudElems = new int[clouds];
        cloudSX = new int[clouds][];
        cloudSY = new int[clouds][];
        cloudSR = new int[clouds][];

        cloudX = new int[clouds][];
        cloudY = new int[clouds][];
        cloudZ = new int[clouds][];
        cloudCol = new int[clouds][];
        cloudR = new int[clouds][];

        for (int i = 0; i < clouds; i++) {
            if (i < 10) {
                //cumulus
                cloudElems[i] = intRand(10) + 10;

                cloudSX[i] = new int[cloudElems[i]];
                cloudSY[i] = new int[cloudElems[i]];
                cloudSR[i] = new int[cloudElems[i]];

                cloudX[i] = new int[cloudElems[i]];
                cloudY[i] = new int[cloudElems[i]];
                cloudZ[i] = new int[cloudElems[i]];
                cloudCol[i] = new int[cloudElems[i]];
                cloudR[i] = new int[cloudElems[i]];

                //parent is first generated
                cloudX[i][0] = intRand(20000) - 10000;
                cloudY[i][0] = intRand(400) + 2800;
                cloudZ[i][0] = intRand(20000) - 10000;
                cloudR[i][0] = intRand(200) + 200;
                cloudCol[i][0] = 0xffffff;

                //side mode
                int sm = intRand(3);
                //side count
                int sc = intRand(3) + 1;
                //side turning angle
                double sa = rand.nextDouble() * Math.PI - Math.PI / 2.0;

                // j advances only inside the batch loops below, and a batch stops early when the
                // row is full.
                for (int j = 1; j < cloudElems[i]; ) {
                    //side X & Y
                    int sx = (int) (cloudR[i][j - 1] * Math.cos(sa)), sy = (int) (cloudR[i][j - 1] * Math.sin(sa));

                    // In the z modes the horizontal step sx is applied to z instead of x, while y
                    // always takes sy.
                    switch (sm) {
                        //沿x轴
                        case 0:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1] + sx;
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1];
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        //沿z轴
                        case 1:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] + sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        //沿z轴反向
                        case 2:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] - sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                    }

                    // A z batch always returns to x, so the chain turns after every batch.
                    if (sm == 0) {
                        sm = intRand(2) + 1;
                    } else {
                        sm = 0;
                    }
                    //沿y轴移动
                    sc = intRand(3) + 1;
                    // Once the chain has dropped below the parent, sa lies in [0, PI/4), so sy is
                    // never negative and the chain climbs or stays level.
                    if (cloudY[i][j - 1] < cloudY[i][0]) {
                        sa = rand.nextDouble() * Math.PI / 4.0;
                    } else {
                        sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;
                    }
                }
            } else {
                //cirrus
                //length of each track
                cloudElems[i] = 20;
                cloudSR[i] = new int[cloudElems[i]];

                cloudSX[i] = new int[cloudElems[i]];
                cloudSY[i] = new int[cloudElems[i]];

                cloudX[i] = new int[cloudElems[i]];
                cloudY[i] = new int[cloudElems[i]];
                cloudZ[i] = new int[cloudElems[i]];
                cloudCol[i] = new int[cloudElems[i]];
                cloudR[i] = new int[cloudElems[i]];

                //parent is first generated
                switch ((i - 10) % 4) {
                    case 0:
                        // Multiplying before dividing keeps small indices from truncating to zero,
                        // yet i=10 always gives 0. For i=14 the product is intRand(2000)*4/4.
                        cloudX[i][0] = intRand(2000) * (i - 10) / 4;
                        cloudZ[i][0] = -40000;
                        break;
                    case 1:
                        cloudX[i][0] = 40000;
                        cloudZ[i][0] = intRand(2000) * (i - 10) / 4;
                        break;
                    case 2:
                        cloudX[i][0] = intRand(2000) * (i - 10) / 4;
                        cloudZ[i][0] = 40000;
                        break;
                    case 3:
                        cloudX[i][0] = -40000;
                        cloudZ[i][0] = intRand(2000) * (i - 10) / 4;
                        break;
                }
                cloudY[i][0] = intRand(200) + 2000;
                cloudR[i][0] = intRand(200) + 200;
                cloudCol[i][0] = 0xffffff;

                //side mode
                int sm = (i - 10) % 2;
                //side count
                int sc = intRand(3) + 1;
                //side turning angle
                double sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;

                for (int j = 1; j < cloudElems[i]; ) {
                    //side X & Y
                    int sx = (int) (cloudR[i][j - 1] * Math.cos(sa)), sy = (int) (cloudR[i][j - 1] * Math.sin(sa));

                    switch (sm) {
                        case 0:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1] + sx;
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1];
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                        case 1:
                            for (int k = 0; k < sc && j != cloudElems[i]; j++, k++) {
                                cloudX[i][j] = cloudX[i][j - 1];
                                cloudY[i][j] = cloudY[i][j - 1] + sy;
                                cloudZ[i][j] = cloudZ[i][j - 1] + sx;
                                cloudR[i][j] = intRand(800) + 200;
                                cloudCol[i][j] = 0xffffff;
                            }
                            break;
                    }

                    //沿y轴移动
                    sc = intRand(3) + 1;
                    // This keeps the track between the parent height and 400 above it: below the
                    // band it climbs, above it it descends, inside it it stays near level.
                    if (cloudY[i][j - 1] < cloudY[i][0]) {
                        sa = rand.nextDouble() * Math.PI / 4.0;
                    } else if (cloudY[i][j - 1] > cloudY[i][0] + 400) {
                        sa = -rand.nextDouble() * Math.PI / 4.0;
                    } else {
                        sa = rand.nextDouble() * (Math.PI / 4.0) - Math.PI / 8.0;
                    }
                }
            }
        }
    }
}
