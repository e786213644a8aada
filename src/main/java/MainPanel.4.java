import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.util.Random;
import javax.swing.JPanel;

/**
 * Holds the generated course: the road, buildings beside it, hills inside its curves and rocks,
 * each with its ground outlines and shadow data.
 */
public class MainPanel extends JPanel
        implements Runnable, MouseListener, KeyListener, ActionListener, ItemListener {

    private int cars;
    /**
     * Sized [hills][cars] by setRoad.
     */
    private Vertex nearCarVtx[][];
    private int nearCarVtxNo[][];
    private Craft craft = new Craft();
    /**
     * setRoad also uses these two as moving bounds that push the road back when it drifts too far
     * east or west.
     */
    private int craftELimit;
    private int craftWLimit;
    private int bldgs;
    private int bldgW;
    private int bldgD;
    private int bldgStairs;
    private Building bldg[];
    private Polygon polyBldg[];
    private Polygon polyBldgCar[];
    private Polygon polyBldgShip[];
    private Polygon polyBldgCraft[];
    private Polygon polyBldgShadow[][];
    private Area areaBldgCarShadow[];
    private Area areaBldgShipShadow[];
    private Area areaBldgCraftShadow[];
    /**
     * Shadow counts and maps per building: bldgFaceNo maps a shadow index to a face number, and
     * bldgFaceShadowNo maps back the other way.
     */
    private int bldgShadows[];
    private int bldgFaceNo[][];
    private int bldgFaceShadowNo[][];
    private double bldgShadowCenterX[][];
    private double bldgShadowCenterZ[][];
    private int hls;
    private Hill hill[];
    private Polygon polyHl[][];
    private Polygon polyAllHl[];
    private Polygon polyHlCar[];
    private Polygon polyHlShip[];
    private Polygon polyHlCraft[];
    private Polygon polyHlShadow[][];
    private int hlFaceNo[][];
    private int hlShadows[];
    private int hillFaceShadowNo[][];
    private double hillShadowCenterX[][];
    private double hillShadowCenterZ[][];
    private int rocks;
    private int objRock[];
    private Rock rock[];
    private Polygon polyRockCar[];
    private Polygon polyRockCraft[];
    private Polygon polyRockShadow[][];
    private int rockShadows[];
    private int rockBX[][];
    private int rockBZ[][];

    /**
     * Unit light direction (1, -1, -1)/√3. A point at height y lands on the ground at (x + y, z -
     * y), because rayL/rayM = -1 and rayN/rayM = 1.
     */
    private final double rayL = 1 / Math.sqrt(3.0);
    private final double rayM = -1 / Math.sqrt(3.0);
    private final double rayN = -1 / Math.sqrt(3.0);

    private AirShip ship;

    /**
     * These shadow-on lists are indexed by the receiving face number, not by shadow index.
     */
    private boolean isExistBldgShadowOnHl[][];
    private int bldgShadowOnHlFs[][];
    private int bldgShadowOnHlFaceNo[][][];
    private int bldgShadowOnHlBldgNo[][][];
    private boolean isExistBldgShadowOnBldg[][];
    private int bldgShadowOnBldgFs[][];
    private int bldgShadowOnBldgFaceNo[][][];
    private int bldgShadowOnBldgBldgNo[][][];

    private static final Random rand = new Random();

    private int roadParts;
    private int pointPolygons;
    private int roadShape[];
    private int roadPCX[];
    private int roadPCZ[];
    private double roadRadCX[];
    private double roadRadCZ[];
    private int roadR[];
    private double roadBeta[];
    private double roadCX[];
    private double roadCY[];
    private double roadCZ[];
    private int roadPoints;
    private Polygon polyRoadPart[];
    private Polygon polyRoadPartExt[];
    private Polygon polyPoint[];
    private Polygon polyRoadAll;
    private Polygon polyRAInn;
    private Polygon polyRAExt;
    private double goalCX[][];
    private double goalCY[][];
    private double goalCZ[][];
    /**
     * Point counts of edge 0 and edge 1. setRoad writes both entries, so the array must already
     * hold at least two.
     */
    private int periods[];
    /**
     * True for a curved road part that has a hill at its arc centre.
     */
    private boolean isIncludeHill[];

    /**
     * Builds the whole course: road edges, centre line and strips, then buildings, hills, rocks
     * and their shadows. periods, goalCX/goalCY/goalCZ (at least [2][2]), rock (at least rocks
     * long) and the fields bldgW, bldgD, bldgStairs, rocks and cars must be set before the call;
     * this method fills them but does not allocate them.
     */
    private void setRoad(){

        // Both road edges (0 and 1), point by point: x, y, z and heading.
        double rdRdCX[][] = new double[2][800];
        double rdRdCY[][] = new double[2][800];
        double point[][] = new double[2][800];
        double direction[][] = new double[2][800];
        // Room for at most 100 paths; generation stops at paths-1 so the vectors for the next path
        // still fit.
        int paths = 100;
        int pathIncre = 10;
        double vectorALX[] = new double[ paths ];
        double vectorALY[] = new double[ paths ];
        double vectorALZ[] = new double[ paths ];
        double vectorAMX[] = new double[ paths ];
        double vectorAMY[] = new double[ paths ];
        double vectorAMZ[] = new double[ paths ];
        double PCRDexCX[] = new double[ paths ];
        double PCRDexCZ[] = new double[ paths ];
        double partBeta[] = new double[ paths ];
        int straights[] = new int[ paths ];
        double sweep[] = new double[ paths ];
        int radius[] = new int[ paths ];
        double endAngle[] = new double[ paths ];
        int startShape[] = new int[ paths ];
        Polygon polygons[] = new Polygon[ paths ];
        Polygon polyE[] = new Polygon[ paths ];
        int startR[][] = new int[2][ paths ];
        int endR[][] = new int[2][ paths ];
        int PCX[] = new int[ paths ];
        int PCZ[] = new int[ paths ];

        for( int l=0; l<2; l++ ){
            for( int m=0; m<pathIncre; m++ ){
                // The start straight: edge 0 at x = 0 and edge 1 at x = 360, ten points 200 apart
                // heading towards -z. For example, m = 9 gives z = 22200.
                rdRdCX[l][m] = l*360;
                rdRdCY[l][m] = 0;
                point[l][m] = 24000-m*200;
                direction[l][m] = Math.PI;
            }
        }

        // The first path: a straight start line.
        int paths0 = 0;
        // Nine straight steps between the ten start points.
        straights[0] = pathIncre-1;
        startR[0][0] = 0;
        startR[1][0] = 0;
        endR[0][0] = pathIncre;
        endR[1][0] = pathIncre;
        polygons[0] = new Polygon();
        polyE[0] = new Polygon();
        // Edge 0 is added backwards and edge 1 forwards, so the two edges form one closed outline.
        // polyE lies 48 further out on each side.
        for( int m=pathIncre-1; m>=0; m-- ){
            polygons[0].addPoint( ( int )rdRdCX[0][m], ( int )point[0][m] );
            polyE[0].addPoint( ( int )(rdRdCX[0][m]-48),
                                    ( int )point[0][m] );
        }
        for( int m=0; m<pathIncre; m++ ){
            polygons[0].addPoint( ( int )rdRdCX[1][m], ( int )point[1][m] );
            polyE[0].addPoint( ( int )(rdRdCX[1][m]+48),
                                    ( int )point[1][m] );
        }
        final int intQ = polygons[0].npoints/4;
        final int intQ3 = polygons[0].npoints*3/4;
        for( int m=0; m<polygons[0].npoints; m++ ){
            // Each term is divided in int arithmetic before it is added, so this is only close to
            // the mean.
            PCX[0] += polygons[0].xpoints[m]
                                                /polygons[0].npoints;
            PCZ[0] += polygons[0].ypoints[m]
                                                /polygons[0].npoints;
        }
        final double rY0 = Math.sin( 0.0 );
        final double rX0 = Math.cos( 0.0 );
        final double rY = Math.sin( 0.5*Math.PI );
        final double rX = Math.cos( 0.5*Math.PI );
        final double spin0 = Math.sin( 0.0 );
        final double tanSpin0 = Math.cos( 0.0 );
        // With heading π/2: AL = (0, 0, -1), the direction of travel, and AM = (1, 0, 0), pointing
        // from edge 0 across to edge 1.
        vectorALX[0] = rX*tanSpin0;
        vectorALY[0] = spin0;
        vectorALZ[0] = -rY*tanSpin0;
        vectorAMX[0] = rY0*rX*spin0+rX0*rY;
        vectorAMY[0] = -rY0*tanSpin0;
        vectorAMZ[0] = -rY0*rY*spin0+rX0*rX;
        startShape[0] = 2;

        /***
         * Make the course; start over whenever a new point falls on the road already made.
         */
        int for0 = 0;
        // Whenever a new point or the goal line falls inside the road already made, for0 drops to
        // 0 and generation restarts from path 1. The start straight and points 0..9 are kept and
        // later indices are overwritten.
        while( for0 == 0 ){
            for0 = 1;
            paths0 = 1;
            polyRoadAll = polygons[0];
            partBeta = new double[ paths ];
            partBeta[0] = Math.PI/2;
            vectorALX[1] = vectorALX[0];
            vectorALY[1] = vectorALY[0];
            vectorALZ[1] = vectorALZ[0];
            vectorAMX[1] = vectorAMX[0];
            vectorAMY[1] = vectorAMY[0];
            vectorAMZ[1] = vectorAMZ[0];

            // Next free index on each edge. Both start right after the ten start points.
            int current[] = new int[]{ pathIncre, pathIncre };
            double goalX[] = new double[]{
                rdRdCX[0][pathIncre-1], rdRdCX[1][pathIncre-1] };
            double endX[] = new double[2];
            double goalY[] = new double[]{
                rdRdCY[0][pathIncre-1], rdRdCY[1][pathIncre-1] };
            double endY[] = new double[2];
            double goalZ[] = new double[]{
                point[0][pathIncre-1], point[1][pathIncre-1] };
            double endZ[] = new double[2];
            // Length by which each edge's next point is brought forward.
            double corrVctX[] = new double[]{ 0.0, 0.0 };
            // The shape of the last curve, telling which edge it left behind: 0 means edge 0, 1
            // means edge 1, 2 means neither.
            int pastStartShape = 2;
            int startShape1 = 2;
            craftWLimit = -20000;
            craftELimit = 20000;

            int for1 = 0;
            /***** Loop *****/
            while( for1 == 0 ){
                int prev = paths0-1;
                // Choose the shape of the next path (0, 1: curves, 2: straight).
                if( PCX[prev] < craftWLimit ){
                    if( partBeta[prev] > Math.PI/4 )
                        startShape1 = 1;
                    else
                        startShape1 = 2;
                    int grid = 400;
                    craftWLimit = (PCX[prev]/grid-1)*grid;
                }else if( PCX[prev] > craftELimit ){
                    // 2.356194490192345 is 3π/4.
                    if( partBeta[prev] < 2.356194490192345
                    || partBeta[prev] > Math.PI )
                        startShape1 = 0;
                    else
                        startShape1 = 2;
                    int grid = 400;
                    craftELimit = (PCX[prev]/grid+1)*grid;
                }else if( partBeta[prev] > Math.PI ){
                    if( partBeta[prev] < 4.71238898038469 )
                        startShape1 = 1;
                    else
                        startShape1 = 0;
                }else if( startShape1 == 0 ){
                    startShape1 = intRand( 2 )+1;
                }else if( startShape1 == 1 ){
                    do
                        startShape1 = intRand( 3 );
                    while( startShape1 == 1 );
                }else{
                    startShape1 = intRand( 2 );
                }

                int prevCur[] = new int[2];
                if( startShape1 == 2 ){
                    /** Section of a straight line **/
                    partBeta[paths0] = partBeta[paths0-1];
                    prevCur[0] = current[0]-1;
                    prevCur[1] = current[1]-1;
                    // Steps of this straight. Each edge gets count+1 points.
                    int count = intRand( 4 )+8;
                    straights[paths0] = count+1;

                    for( int l=0; l<2; l++ ){
                        // The first point is moved back by corrVctX, so it stays 200 from the
                        // edge's last real point rather than from the aligned start point.
                        rdRdCX[l][current[l]] = goalX[l]+(200-corrVctX[l])*vectorALX[paths0];
                        rdRdCY[l][current[l]] = goalY[l]+(200-corrVctX[l])*vectorALY[paths0];
                        point[l][current[l]] = goalZ[l]+(200-corrVctX[l])*vectorALZ[paths0];
                        direction[l][current[l]] = partBeta[paths0]+Math.PI/2;
                        // polyRoadAll holds only the earlier paths, so this path's points are
                        // never tested against themselves.
                        if( polyRoadAll.contains( rdRdCX[l][current[l]], point[l][current[l]] ) ){
                            for0 = 0;
                            break;
                        }
                        current[l]++;
                        // 800 is the size of the point arrays. Reaching it on either edge ends
                        // generation at the last finished path.
                        for1 = current[l]==800 ? 1 : 0;
                        if( for1 != 0 ){
                            break;
                        }
                        int first = current[l];
                        for( int m=first; m<first+count; m++ ){
                            rdRdCX[l][m] = rdRdCX[l][m-1]+200*vectorALX[paths0];
                            rdRdCY[l][m] = rdRdCY[l][m-1]+200*vectorALY[paths0];
                            point[l][m] = point[l][m-1]+200*vectorALZ[paths0];
                            direction[l][m] = partBeta[paths0]+Math.PI/2;

                            if( polyRoadAll.contains( rdRdCX[l][m], point[l][m] ) ){
                                for0 = 0;
                                break;
                            }
                            current[l]++;
                            for1 = current[l]==800 ? 1 : 0;
                            if( for1 != 0 ){
                                break;
                            }
                        }
                        if( for1 != 0 || for0 == 0 ){
                            break;
                        }
                    }
                    if( for1 != 0 || for0 == 0 ){
                        break;
                    }
                    // Start points of the next path, keeping the road width of 360.
                    if( pastStartShape == 0 ){
                        // The last curve left edge 0 behind, so edge 0's start is rebuilt 360
                        // across from edge 1. This puts both edges abreast again.
                        goalX[0] = rdRdCX[1][current[1]-1]-360*vectorAMX[paths0];
                        goalY[0] = rdRdCY[1][current[1]-1]-360*vectorAMY[paths0];
                        goalZ[0] = point[1][current[1]-1]-360*vectorAMZ[paths0];
                        goalX[1] = rdRdCX[1][current[1]-1];
                        goalY[1] = rdRdCY[1][current[1]-1];
                        goalZ[1] = point[1][current[1]-1];
                    }else if( pastStartShape == 1 ){
                        goalX[1] = rdRdCX[0][current[0]-1]+360*vectorAMX[paths0];
                        goalY[1] = rdRdCY[0][current[0]-1]+360*vectorAMY[paths0];
                        goalZ[1] = point[0][current[0]-1]+360*vectorAMZ[paths0];
                        goalX[0] = rdRdCX[0][current[0]-1];
                        goalY[0] = rdRdCY[0][current[0]-1];
                        goalZ[0] = point[0][current[0]-1];
                    }else{
                        goalX[0] = rdRdCX[0][current[0]-1];
                        goalY[0] = rdRdCY[0][current[0]-1];
                        goalZ[0] = point[0][current[0]-1];
                        goalX[1] = rdRdCX[1][current[1]-1];
                        goalY[1] = rdRdCY[1][current[1]-1];
                        goalZ[1] = point[1][current[1]-1];
                    }
                }else{
                    /** Section of a curve: a sector of a circle **/
                    prevCur[0] = current[0]-1;
                    prevCur[1] = current[1]-1;
                    // Radius of the curve's inner edge. The outer edge uses radius+360.
                    radius[paths0] = intRand( 800 )+400;
                    // Sweep angle in [π/2, π).
                    final double beta1 = rand.nextDouble()*Math.PI/2
                                                    +Math.PI/2;
                    // Radius of each edge's arc.
                    double paraChoose[] = new double[2];
                    sweep[paths0] = beta1;
                    double x;
                    double z;
                    // Shape 0: the arc centre lies R back along -AM from edge 0, so edge 0 is the
                    // inner edge and the angle grows along the arc.
                    if( startShape1==0 ){
                        paraChoose[0] = radius[paths0];
                        paraChoose[1] = radius[paths0]+360;
                        x = -radius[paths0]*vectorAMX[paths0]+goalX[0];
                        z = -radius[paths0]*vectorAMZ[paths0]+goalZ[0];
                        double alpha0 = aCos( goalX[0]-x, distancePP( goalX[0]-x, 0.0, goalZ[0]-z ), goalZ[0]-z );
                        double alpha1 = alpha0+beta1;
                        endAngle[paths0] = corrAngle360( alpha1 );
                        double corrNumbers1[] = new double[2];
                        double corrNumbers0[] = new double[2];

                        for( int l=0; l<2; l++ ){
                            // An angle step of 200/r keeps points about 200 apart on each edge.
                            // For example, R = 500 gives 0.4 rad inside and 200/860 ≈ 0.233 rad
                            // outside.
                            corrNumbers0[l] = 200/paraChoose[l];
                            // Starts one step past alpha0, less corrVctX/r, so the first point is
                            // 200 along the arc from the edge's previous point.
                            corrNumbers1[l] = alpha0+corrNumbers0[l]
                                    -corrVctX[l]/paraChoose[l];
                            while( corrNumbers1[l] < alpha1 ){
                                rdRdCX[l][current[l]] = paraChoose[l]
                                                        *Math.cos(
                                                                corrNumbers1[l] )+x;
                                rdRdCY[l][current[l]] = 0.0;
                                point[l][current[l]] = -paraChoose[l]
                                                        *Math.sin(
                                                                corrNumbers1[l] )+z;
                                // Heading plus π points away from the road on edge 0's side, which
                                // is where polyE puts edge 0's outer border.
                                direction[l][current[l]]= corrNumbers1[l]+Math.PI;

                                if( polyRoadAll.contains(
                                    rdRdCX[l][current[l]], point[l][current[l]] ) ){
                                    for0 = 0;
                                    break;
                                }
                                corrNumbers1[l] += corrNumbers0[l];
                                current[l]++;
                                for1 = current[l]==800 ? 1 : 0;
                                if( for1 != 0 ){
                                    break;
                                }
                            }
                            if( for1 != 0 || for0 == 0 )
                                break;
                        }
                        if( for1 != 0 || for0 == 0 )
                            break;

                        // The edge that ends further back starts the next path.
                        double a = corrNumbers1[0]-corrNumbers0[0];
                        double b = corrNumbers1[1]-corrNumbers0[1];
                        // With a growing angle, the smaller of a and b marks the edge that ended
                        // further back. Its start point is moved up to the other edge's angle, and
                        // corrVctX keeps the arc gap. For example, a = 1.00, b = 1.05 and R = 500
                        // give a gap of 25, so the next point lands 175 beyond the new start.
                        if( a < b ){
                            pastStartShape = 0;
                            corrVctX[0]
                                = (b-a)*paraChoose[0];
                            corrVctX[1] = 0.0;
                            goalX[0] = paraChoose[0]
                                                *Math.cos( b )+x;
                            goalY[0] = 0.0;
                            goalZ[0] = -paraChoose[0]
                                                *Math.sin( b )+z;
                            goalX[1] = rdRdCX[1][current[1]-1];
                            goalY[1] = rdRdCY[1][current[1]-1];
                            goalZ[1] = point[1][current[1]-1];
                            partBeta[paths0] = corrAngle360(
                            b + Math.PI/2 );
                        }else if( a > b ){
                            pastStartShape = 1;
                            corrVctX[1]
                                = (a-b)*paraChoose[1];
                            corrVctX[0] = 0.0;
                            goalX[0] = rdRdCX[0][current[0]-1];
                            goalY[0] = rdRdCY[0][current[0]-1];
                            goalZ[0] = point[0][current[0]-1];
                            goalX[1] = paraChoose[1]
                                                *Math.cos(a)+x;
                            goalY[1] = 0.0;
                            goalZ[1] = -paraChoose[1]
                                                *Math.sin(a)+z;
                            partBeta[paths0] = corrAngle360(
                            a + Math.PI/2 );
                        }else{
                            pastStartShape = 2;
                            corrVctX[0] = 0.0;
                            corrVctX[1] = 0.0;
                            goalX[0] = rdRdCX[0][current[0]-1];
                            goalY[0] = rdRdCY[0][current[0]-1];
                            goalZ[0] = point[0][current[0]-1];
                            goalX[1] = rdRdCX[1][current[1]-1];
                            goalY[1] = rdRdCY[1][current[1]-1];
                            goalZ[1] = point[1][current[1]-1];
                            partBeta[paths0] = corrAngle360(
                            a + Math.PI/2 );
                        }

                    }else{
                        // Shape 1 mirrors shape 0: the centre lies on edge 1's side, edge 1 is the
                        // inner edge, and the angle falls along the arc.
                        paraChoose[0] = radius[paths0]+360;
                        paraChoose[1] = radius[paths0];
                        x = radius[paths0]*vectorAMX[paths0]+goalX[1];
                        z = radius[paths0]*vectorAMZ[paths0]+goalZ[1];
                        double alpha0 = aCos( goalX[1]-x,
                            distancePP( goalX[1]-x, 0.0, goalZ[1]-z ), goalZ[1]-z );
                        double alpha1 = alpha0-beta1;
                        endAngle[paths0] = alpha1;
                        if( endAngle[paths0] < 0.0 )
                            endAngle[paths0] += 2*Math.PI;

                        double corrNumbers1[] = new double[2];
                        double corrNumbers0[] = new double[2];

                        for( int l=0; l<2; l++ ){
                            corrNumbers0[l] = 200/paraChoose[l];
                            corrNumbers1[l] = alpha0-corrNumbers0[l]
                                    +corrVctX[l]/paraChoose[l];
                            while( corrNumbers1[l] > alpha1 ){
                                rdRdCX[l][current[l]] = paraChoose[l]
                                                        *Math.cos(
                                                                corrNumbers1[l] )+x;
                                rdRdCY[l][current[l]] = 0.0;
                                point[l][current[l]] = -paraChoose[l]
                                                        *Math.sin(
                                                                corrNumbers1[l] )+z;
                                direction[l][current[l]]= corrNumbers1[l];

                                if( polyRoadAll.contains(
                                    rdRdCX[l][current[l]], point[l][current[l]] ) ){
                                    for0 = 0;
                                    break;
                                }
                                corrNumbers1[l] -= corrNumbers0[l];
                                current[l]++;
                                for1 = current[l]==800 ? 1 : 0;
                                if( for1 != 0 ){
                                    break;
                                }
                            }
                            if( for1 != 0 || for0 == 0 )
                                break;
                        }
                        if( for1 != 0 || for0 == 0 )
                            break;

                        double a = corrNumbers1[0]+corrNumbers0[0];
                        double b = corrNumbers1[1]+corrNumbers0[1];
                        // With a falling angle, the larger of a and b is the edge that ended
                        // further back.
                        if( a > b ){
                            pastStartShape = 0;
                            corrVctX[0]
                                = (a-b)*paraChoose[0];
                            corrVctX[1] = 0.0;
                            goalX[0] = paraChoose[0]
                                                *Math.cos(
                                                    b )+x;
                            goalY[0] = 0.0;
                            goalZ[0] = -paraChoose[0]
                                                *Math.sin(
                                                    b )+z;
                            goalX[1] = rdRdCX[1][current[1]-1];
                            goalY[1] = rdRdCY[1][current[1]-1];
                            goalZ[1] = point[1][current[1]-1];
                            partBeta[paths0] = corrAngle360( b
                            - Math.PI/2 );
                        }else if( a < b ){
                            pastStartShape = 1;
                            corrVctX[1]
                                = (b-a)*paraChoose[1];
                            corrVctX[0] = 0.0;
                            goalX[0] = rdRdCX[0][current[0]-1];
                            goalY[0] = rdRdCY[0][current[0]-1];
                            goalZ[0] = point[0][current[0]-1];
                            goalX[1] = paraChoose[1]
                                                *Math.cos(a)+x;
                            goalY[1] = 0.0;
                            goalZ[1] = -paraChoose[1]
                                                *Math.sin(a)+z;
                            partBeta[paths0] = corrAngle360(a
                            - Math.PI/2);
                        }else{
                            pastStartShape = 2;
                            corrVctX[0] = 0.0;
                            corrVctX[1] = 0.0;
                            goalX[0] = rdRdCX[0][current[0]-1];
                            goalY[0] = rdRdCY[0][current[0]-1];
                            goalZ[0] = point[0][current[0]-1];
                            goalX[1] = rdRdCX[1][current[1]-1];
                            goalY[1] = rdRdCY[1][current[1]-1];
                            goalZ[1] = point[1][current[1]-1];
                            partBeta[paths0] = corrAngle360( a
                            - Math.PI/2 );
                        }

                    }
                    // Arc centre of this curve. Hills are later placed here.
                    PCRDexCX[paths0] = x;
                    PCRDexCZ[paths0] = z;
                }
                if( for0 == 0 ){
                    break;
                }
                // startR is the first index this path added. The polygon below also takes prevCur,
                // the previous path's last point, so neighbouring path polygons meet.
                startR[0][paths0] = prevCur[0]+1;
                startR[1][paths0] = prevCur[1]+1;
                endR[0][paths0] = current[0];
                endR[1][paths0] = current[1];

                polygons[paths0] = new Polygon();
                polyE[paths0] = new Polygon();
                for( int m=current[0]-1;m >= prevCur[0]; m-- ){
                    polygons[paths0].addPoint(
                    ( int )rdRdCX[0][m], ( int )point[0][m] );
                    polyE[paths0].addPoint(
                    ( int )(rdRdCX[0][m]+48*Math.cos( direction[0][m] )
                    ), ( int )(point[0][m]-48*Math.sin( direction[0][m] )) );
                }
                for( int m=prevCur[1]; m < current[1]; m++ ){
                    polygons[paths0].addPoint(
                    ( int )rdRdCX[1][m], ( int )point[1][m] );
                    polyE[paths0].addPoint(
                    ( int )(rdRdCX[1][m]-48*Math.cos( direction[1][m] )
                    ), ( int )(point[1][m]+48*Math.sin( direction[1][m] )) );
                }

                // Center point of the path's polygon.
                if( polygons[paths0].npoints < 5 ){
                    for( int m=0; m<polygons[paths0].npoints; m++ ){
                        PCX[paths0]
                            += polygons[paths0].xpoints[m]/polygons[paths0].npoints;
                        PCZ[paths0]
                            += polygons[paths0].ypoints[m]/polygons[paths0].npoints;
                    }
                }else{
                    // The outline is edge 0 backwards and then edge 1 forwards. Index n/4
                    // therefore lies near the middle of edge 0 and 3n/4 near the middle of edge 1,
                    // and their midpoint is mid-road. For example, n = 20 uses points 5 and 15.
                    final int q = polygons[paths0].npoints/4;
                    final int q3 = polygons[paths0].npoints*3/4;
                    PCX[paths0] = (polygons[paths0].xpoints[q]
                                            +polygons[paths0].xpoints[q3])/2;
                    PCZ[paths0] = (polygons[paths0].ypoints[q]
                                            +polygons[paths0].ypoints[q3])/2;
                }
                startShape[paths0] = startShape1;

                // Edge point counts so far. They size the centre-line arrays after the loop.
                periods[0] = current[0];
                periods[1] = current[1];
                // Outline of the whole road made so far, with its inner and outer borders.
                polyRoadAll = new Polygon();
                polyRAInn = new Polygon();
                polyRAExt = new Polygon();
                for( int m=current[0]-1; m >= 0; m-- ){
                    polyRoadAll.addPoint(
                    ( int )rdRdCX[0][m], ( int )point[0][m] );
                    // polyRAInn runs 48 inside each edge and polyRAExt 48 outside.
                    polyRAInn.addPoint(
                    ( int )(rdRdCX[0][m]-48*Math.cos( direction[0][m] )
                    ), ( int )(point[0][m]+48*Math.sin( direction[0][m] )) );
                    polyRAExt.addPoint(
                    ( int )(rdRdCX[0][m]+48*Math.cos( direction[0][m] )
                    ), ( int )(point[0][m]-48*Math.sin( direction[0][m] )) );
                }
                for( int m=0; m < current[1]; m++ ){
                    polyRoadAll.addPoint(
                    ( int )rdRdCX[1][m], ( int )point[1][m] );
                    polyRAInn.addPoint(
                    ( int )(rdRdCX[1][m]+48*Math.cos( direction[1][m] )
                    ), ( int )(point[1][m]-48*Math.sin( direction[1][m] )) );
                    polyRAExt.addPoint(
                    ( int )(rdRdCX[1][m]-48*Math.cos( direction[1][m] )
                    ), ( int )(point[1][m]+48*Math.sin( direction[1][m] )) );
                }

                // The start points of the next path. After the loop they become the start of the
                // goal line.
                for( int l=0; l<2; l++ ){
                    endX[l] = goalX[l];
                    endY[l] = goalY[l];
                    endZ[l] = goalZ[l];
                }
                /***
                 *  Vectors of the next path.	**/
                double sp0 = Math.sin( 0.0 );
                double t0 = Math.cos( 0.0 );
                double sp = Math.sin( partBeta[paths0] );
                double t = Math.cos( partBeta[paths0] );
                double sp1 = Math.sin( 0.0 );
                double t1 = Math.cos( 0.0 );
                paths0++;
                // With the zero angles these reduce to AL = (cos β, 0, -sin β) and AM = (sin β, 0,
                // cos β). For example, β = π/2 gives (0, 0, -1) and (1, 0, 0). The loop stops once
                // 99 paths exist or the previous centre passes z = -24000.
                vectorALX[paths0] = t*t1;
                vectorALY[paths0] = sp1;
                vectorALZ[paths0] = -sp*t1;
                vectorAMX[paths0] = sp0*t*sp1+t0*sp;
                vectorAMY[paths0] = -sp0*t1;
                vectorAMZ[paths0] = -sp0*sp*sp1+t0*t;
                // End of the Loop
                if( paths0 == paths-1 || PCZ[paths0-1] < -24000 )
                    break;
            }
            // The goal line of the course.
            for( int m=0; m<2; m++ ){
                // The goal line runs 200 along the last heading from the end points. If its far
                // end lies on the road, the whole course is rebuilt.
                goalCX[m][0] = endX[m];
                goalCY[m][0] = endY[m];
                goalCZ[m][0] = endZ[m];
                goalCX[m][1] = goalCX[m][0]+200*vectorALX[paths0];
                goalCY[m][1] = goalCY[m][0]+200*vectorALY[paths0];
                goalCZ[m][1] = goalCZ[m][0]+200*vectorALZ[paths0];
                if( polyRoadAll.contains( goalCX[m][1], goalCZ[m][1] ) ){
                    for0 = 0;
                    break;
                }
            }
        }
        // Each path becomes one road part with the same index. Index 0 is always the start
        // straight.
        roadParts = paths0;
        isIncludeHill = new boolean[ roadParts ];
        roadShape = new int[ roadParts ];
        polyRoadPart = new Polygon[ roadParts ];
        polyRoadPartExt = new Polygon[ roadParts ];
        roadShape = new int[ roadParts ];
        roadBeta = new double[ roadParts ];
        roadPCX = new int[ roadParts ];
        roadPCZ = new int[ roadParts ];
        roadRadCX = new double[ roadParts ];
        roadRadCZ = new double[ roadParts ];
        roadR = new int[ roadParts ];
        for( int i=0; i<roadParts; i++ ){
            polyRoadPart[i] = polygons[i];
            polyRoadPartExt[i] = polyE[i];
            roadShape[i] = startShape[i];
            roadPCX[i] = PCX[i];
            roadPCZ[i] = PCZ[i];
            roadRadCX[i] = PCRDexCX[i];
            roadRadCZ[i] = PCRDexCZ[i];
            roadR[i] = radius[i];

            // For curves, the heading at the part's centre point is the radius angle plus π/2
            // (shape 0) or minus π/2 (shape 1), matching how partBeta was derived.
            if( roadShape[i] == 0 ){
                final double t = distancePP(
                        roadPCX[i]-roadRadCX[i], 0.0, roadPCZ[i]-roadRadCZ[i] );
                roadBeta[i] = corrAngle360( aCos(
                    roadPCX[i]-roadRadCX[i], t,
                    roadPCZ[i]-roadRadCZ[i] )+Math.PI/2 );
            }else if( roadShape[i] == 1 ){
                final double t = distancePP(
                        roadPCX[i]-roadRadCX[i], 0.0, roadPCZ[i]-roadRadCZ[i] );
                roadBeta[i] = corrAngle360( aCos(
                    roadPCX[i]-roadRadCX[i], t,
                    roadPCZ[i]-roadRadCZ[i] )-Math.PI/2 );
            }
            if( roadShape[i] == 2 ){
                roadBeta[i] = partBeta[i];
            }
        }
        // Points along the middle of the road, one every 200, each with its strip polygon.
        int paths4 = periods[0]<periods[1] ? periods[1] : periods[0];
        Polygon ppartRoadArray[] = new Polygon[ paths4-1 ];
        final double strips = 200.0;
        double sClt0[] = new double[paths4];
        double sClt1[] = new double[paths4];
        double sClt2[] = new double[paths4];
        int point0=0;
        // The centre line starts at (180, 0, 24000), midway between the two start edges.
        sClt0[point0] = 180.0;
        sClt1[point0] = 0.0;
        sClt2[point0] = 24000.0;
        point0++;
        for( int i=0; i<roadParts; i++ ){
            int pointX[] = new int[4];
            int pointZ[] = new int[4];
            switch( roadShape[i] ){
                case 0:
                {
                    // Angle of the last centre point about this arc's centre. It is brought below
                    // endAngle so the loop below can climb up to it.
                    double alpha0 = aCos( sClt0[point0-1]-roadRadCX[i],
                        distancePP( sClt0[point0-1]-roadRadCX[i], 0.0, sClt2[point0-1]-roadRadCZ[i] ),
                        sClt2[point0-1]-roadRadCZ[i] );
                    if( alpha0 > endAngle[i] )
                        alpha0 -= 2*Math.PI;
                    // A step of 200 on the centre radius 180+R. For example, R = 500 gives 200/680
                    // ≈ 0.294 rad.
                    double beta1 = strips/( 180+roadR[i] );
                    for( double a = alpha0+beta1; a < endAngle[i]; a += beta1 ){
                        sClt0[point0] = ( 180+roadR[i] )*Math.cos( a )+
                        roadRadCX[i];
                        sClt2[point0] = -( 180+roadR[i] )*Math.sin( a )+
                        roadRadCZ[i];
                        // Corner 0 is always on edge 0's side and corner 3 on edge 1's side. The
                        // next strip reuses them as its corners 1 and 2, so strips share edges.
                        // Case 1 swaps the radii because there edge 0 is outer.
                        pointX[0] = ( int )( roadR[i]*Math.cos( a )+roadRadCX[i] );
                        pointX[1] = ppartRoadArray[point0-2].xpoints[0];
                        pointX[2] = ppartRoadArray[point0-2].xpoints[3];
                        pointX[3] = ( int )( ( 360+roadR[i] )*
                        Math.cos( a )+roadRadCX[i] );
                        pointZ[0] = ( int )( -roadR[i]*
                        Math.sin( a )+roadRadCZ[i] );
                        pointZ[1] = ppartRoadArray[point0-2].ypoints[0];
                        pointZ[2] = ppartRoadArray[point0-2].ypoints[3];
                        pointZ[3] = ( int )( -( 360+roadR[i] )*
                        Math.sin( a )+roadRadCZ[i] );
                        ppartRoadArray[point0-1] = new Polygon( pointX, pointZ, 4 );
                        point0++;
                    }
                    break;
                }
                case 1:
                {
                    double alpha0 = aCos( sClt0[point0-1]-roadRadCX[i],
                        distancePP( sClt0[point0-1]-roadRadCX[i], 0.0, sClt2[point0-1]-roadRadCZ[i] ),
                        sClt2[point0-1]-roadRadCZ[i] );
                    if( alpha0 < endAngle[i] )
                        alpha0 += 2*Math.PI;
                    double beta1 = strips/( 180+roadR[i] );
                    for( double a = alpha0-beta1; a > endAngle[i]; a -= beta1 ){
                        sClt0[point0] = ( 180+roadR[i] )*Math.cos( a )+
                        roadRadCX[i];
                        sClt2[point0] = -( 180+roadR[i] )*Math.sin( a )+
                        roadRadCZ[i];
                        pointX[0] = ( int )( ( 360+roadR[i] )*
                        Math.cos( a )+roadRadCX[i] );
                        pointX[1] = ppartRoadArray[point0-2].xpoints[0];
                        pointX[2] = ppartRoadArray[point0-2].xpoints[3];
                        pointX[3] = ( int )( roadR[i]*
                        Math.cos( a )+roadRadCX[i] );
                        pointZ[0] = ( int )( -( 360+roadR[i] )*
                        Math.sin( a )+roadRadCZ[i] );
                        pointZ[1] = ppartRoadArray[point0-2].ypoints[0];
                        pointZ[2] = ppartRoadArray[point0-2].ypoints[3];
                        pointZ[3] = ( int )( -roadR[i]*
                        Math.sin( a )+roadRadCZ[i] );
                        ppartRoadArray[point0-1]
                            = new Polygon( pointX, pointZ, 4 );
                        point0++;
                    }
                    break;
                }
                case 2:
                    for( int p=0; p<straights[i]; p++ ){
                        sClt0[point0] = sClt0[point0-1]+200*vectorALX[i];
                        sClt1[point0] = sClt1[point0-1]+200*vectorALY[i];
                        sClt2[point0] = sClt2[point0-1]+200*vectorALZ[i];
                        // The first strip of a later straight joins the strip before it. Part 0
                        // has no earlier strip, so it builds both ends from its own points.
                        if( p==0 && i>0 ){
                            pointX[0] = ( int )( sClt0[point0]-180*vectorAMX[i] );
                            pointX[1] = ppartRoadArray[point0-2].xpoints[0];
                            pointX[2] = ppartRoadArray[point0-2].xpoints[3];
                            pointX[3] = ( int )( sClt0[point0]+180*vectorAMX[i] );
                            pointZ[0] = ( int )( sClt2[point0]-180*vectorAMZ[i] );
                            pointZ[1] = ppartRoadArray[point0-2].ypoints[0];
                            pointZ[2] = ppartRoadArray[point0-2].ypoints[3];
                            pointZ[3] = ( int )( sClt2[point0]+180*vectorAMZ[i] );
                        }else{
                            pointX[0] = ( int )( sClt0[point0]-180*vectorAMX[i] );
                            pointX[1] = ( int )( sClt0[point0-1]-180*vectorAMX[i] );
                            pointX[2] = ( int )( sClt0[point0-1]+180*vectorAMX[i] );
                            pointX[3] = ( int )( sClt0[point0]+180*vectorAMX[i] );
                            pointZ[0] = ( int )( sClt2[point0]-180*vectorAMZ[i] );
                            pointZ[1] = ( int )( sClt2[point0-1]-180*vectorAMZ[i] );
                            pointZ[2] = ( int )( sClt2[point0-1]+180*vectorAMZ[i] );
                            pointZ[3] = ( int )( sClt2[point0]+180*vectorAMZ[i] );
                        }
                        ppartRoadArray[point0-1]
                            = new Polygon( pointX, pointZ, 4 );
                        point0++;
                    }
                    break;
                default:
                    break;
            }
        }
        // One strip lies between each pair of consecutive centre points.
        roadPoints = point0;
        pointPolygons = point0-1;
        roadCX = new double[ roadPoints ];
        roadCY = new double[ roadPoints ];
        roadCZ = new double[ roadPoints ];
        for( int i=0; i<roadPoints; i++ ){
            roadCX[i] = sClt0[i];
            roadCY[i] = sClt1[i];
            roadCZ[i] = sClt2[i];
        }
        polyPoint = new Polygon[ pointPolygons ];
        for( int i=0; i<pointPolygons; i++ ){
            polyPoint[i] = ppartRoadArray[i];
        }

        // Buildings beside the straight parts of the road.
        Building buildings[] = new Building[80];
        Building candidates[] = new Building[80];
        int bldgRoadPart[] = new int[80];
        bldgs = 0;
        for( int i=0; i<roadParts; i++ ){
            // Only straight parts get buildings.
            if( roadShape[i] >= 2 ){
                int bldgStairs = this.bldgStairs;
                int bldgW = this.bldgW;
                int bldgD = this.bldgD;
                double posX = 0.0;
                double posY = 0.0;
                double posZ = 0.0;
                // Half the footprint diagonal, used as the building's clearance radius.
                double bldgR = distancePP( bldgW/2, 0, bldgD/2 );
                int colors[] = { 14544622, 16711680, 14540253 };
                // Placed bldgW+360 from mid-road along -AM, which is edge 0's side.
                double cx = roadPCX[i]+( bldgW+360 )*Math.cos( roadBeta[i]+Math.PI/2 );
                double cz = roadPCZ[i]-( bldgW+360 )*Math.sin( roadBeta[i]+Math.PI/2 );
                // Distance from the point (0, 20000).
                double startDist = distancePP( 0.0-cx, 0.0, 20000.0-cz );
                // Keep clear of the craft's start and of the north and south ends.
                if( !( startDist < 160.0+bldgR ) && !( abs( 20000.0-cz ) < 200.0 )
                        && !( abs( -20000.0-cz ) < 200.0 ) ){
                    int overlap = 0;
                    for( int j=0; j<bldgs; j++ ){
                        if( distancePP( candidates[j].CX-cx, 0.0, candidates[j].CZ-cz )
                                < candidates[j].radius+bldgR ){
                            overlap = 1;
                            break;
                        }
                    }
                    if( overlap == 0 ){
                        Building building = new Building( bldgStairs, bldgW, bldgD, cx, posY, cz, roadBeta[i], colors );
                        int bx[] = { ( int )building.vertices[0].rx, ( int )building.vertices[1].rx,
                                ( int )building.vertices[2].rx, ( int )building.vertices[3].rx };
                        int bz[] = { ( int )building.vertices[0].rz, ( int )building.vertices[1].rz,
                                ( int )building.vertices[2].rz, ( int )building.vertices[3].rz };
                        Polygon polygon = new Polygon( bx, bz, 4 );
                        Rectangle rectangle = new Rectangle( polygon.getBounds() );
                        // A candidate whose footprint bounding box touches the road is dropped.
                        if( polyRoadAll.intersects( rectangle ) ){
                            continue;
                        }
                        bldgRoadPart[bldgs] = i;
                        candidates[bldgs] = new Building( bldgStairs, bldgW, bldgD, cx, posY, cz, roadBeta[i], colors );
                        bldgs++;
                    }
                }
            }
        }
        // A larger building replaces the middle one.
        if( bldgs > 4 ){
            // Built on the same road part as the middle candidate. It replaces that candidate only
            // if its bounding box misses the road; otherwise the original stays.
            int part = bldgRoadPart[bldgs/2];
            int stairs = intRand( 4 )+2;
            int width = 800;
            int depth = 600;
            double posX = 0.0;
            double posY = 0.0;
            double posZ = 0.0;
            int colors[] = { 15658734, 255, 14540253 };
            double cx = roadPCX[part]+( width+360 )*Math.cos( roadBeta[part]+Math.PI/2 );
            double cz = roadPCZ[part]-( width+360 )*Math.sin( roadBeta[part]+Math.PI/2 );
            Building building = new Building( stairs, width, depth, cx, posY, cz, roadBeta[part], colors );
            int bx[] = { ( int )building.vertices[0].rx, ( int )building.vertices[1].rx, ( int )building.vertices[2].rx,
                    ( int )building.vertices[3].rx };
            int bz[] = { ( int )building.vertices[0].rz, ( int )building.vertices[1].rz, ( int )building.vertices[2].rz,
                    ( int )building.vertices[3].rz };
            Polygon polygon = new Polygon( bx, bz, 4 );
            Rectangle rectangle = new Rectangle( polygon.getBounds() );
            if( !polyRoadAll.intersects( rectangle ) ){
                candidates[bldgs/2] = new Building( stairs, width, depth, cx, posY, cz, roadBeta[part], colors );
            }
        }
        bldg = new Building[ bldgs ];
        System.arraycopy( candidates, 0, bldg, 0, bldgs );
        polyBldg = new Polygon[ bldgs ];
        polyBldgCar = new Polygon[ bldgs ];
        polyBldgShip = new Polygon[ bldgs ];
        polyBldgCraft = new Polygon[ bldgs ];
        polyBldgShadow = new Polygon[ bldgs ][];
        bldgShadows = new int[ bldgs ];
        bldgFaceNo = new int[ bldgs ][];
        bldgFaceShadowNo = new int[ bldgs ][];
        bldgShadowCenterX = new double[ bldgs ][];
        bldgShadowCenterZ = new double[ bldgs ][];
        isExistBldgShadowOnBldg = new boolean[ bldgs ][];
        bldgShadowOnBldgFs = new int[ bldgs ][];
        bldgShadowOnBldgFaceNo = new int[ bldgs ][][];
        bldgShadowOnBldgBldgNo = new int[ bldgs ][][];
        Area bldgAreas[] = new Area[ bldgs ];
        areaBldgCarShadow = new Area[ bldgs ];
        areaBldgShipShadow = new Area[ bldgs ];
        areaBldgCraftShadow = new Area[ bldgs ];
        for( int b=0; b<bldgs; b++ ){
            int bx[] = { ( int )bldg[b].vertices[0].rx, ( int )bldg[b].vertices[1].rx, ( int )bldg[b].vertices[2].rx,
                    ( int )bldg[b].vertices[3].rx };
            int bz[] = { ( int )bldg[b].vertices[0].rz, ( int )bldg[b].vertices[1].rz, ( int )bldg[b].vertices[2].rz,
                    ( int )bldg[b].vertices[3].rz };
            polyBldg[b] = new Polygon( bx, bz, 4 );
            // dir runs along the building's heading and side is perpendicular to it.
            double dirX = Math.cos( bldg[b].beta );
            double dirZ = -Math.sin( bldg[b].beta );
            double sideX = Math.cos( bldg[b].beta-Math.PI/2 );
            double sideZ = -Math.sin( bldg[b].beta-Math.PI/2 );
            // Footprints widened by the car, airship and craft sizes.
            int ox[] = new int[4];
            int oz[] = new int[4];
            // Each corner is pushed outward by Car.maxR both sideways and lengthways.
            ox[0] = ( int )( bldg[b].vertices[0].rx-Car.maxR*sideX-Car.maxR*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-Car.maxR*sideZ-Car.maxR*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-Car.maxR*sideX+Car.maxR*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-Car.maxR*sideZ+Car.maxR*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+Car.maxR*sideX+Car.maxR*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+Car.maxR*sideZ+Car.maxR*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+Car.maxR*sideX-Car.maxR*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+Car.maxR*sideZ-Car.maxR*dirZ );
            polyBldgCar[b] = new Polygon( ox, oz, 4 );
            // For the airship: 520 sideways and 160 lengthways.
            ox[0] = ( int )( bldg[b].vertices[0].rx-520.0*sideX-160.0*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-520.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-520.0*sideX+160.0*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-520.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+520.0*sideX+160.0*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+520.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+520.0*sideX-160.0*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+520.0*sideZ-160.0*dirZ );
            polyBldgShip[b] = new Polygon( ox, oz, 4 );
            // For the craft: 160 each way.
            ox[0] = ( int )( bldg[b].vertices[0].rx-160.0*sideX-160.0*dirX );
            oz[0] = ( int )( bldg[b].vertices[0].rz-160.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bldg[b].vertices[1].rx-160.0*sideX+160.0*dirX );
            oz[1] = ( int )( bldg[b].vertices[1].rz-160.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bldg[b].vertices[2].rx+160.0*sideX+160.0*dirX );
            oz[2] = ( int )( bldg[b].vertices[2].rz+160.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bldg[b].vertices[3].rx+160.0*sideX-160.0*dirX );
            oz[3] = ( int )( bldg[b].vertices[3].rz+160.0*sideZ-160.0*dirZ );
            polyBldgCraft[b] = new Polygon( ox, oz, 4 );

            // Shadows: faces towards the light are projected along the ray onto the ground.
            Polygon shadowPolys[] = new Polygon[ bldg[b].Fs ];
            int shadowFaces[] = new int[ bldg[b].Fs ];
            bldgFaceShadowNo[b] = new int[ bldg[b].Fs ];
            int shadowCount = 0;
            for( int f=0; f<bldg[b].Fs; f++ ){
                Face face = bldg[b].faces[f];
                // A face goes through when its normal opposes the ray. An edge-on face, with a dot
                // product of exactly 0, is skipped.
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        // Per the ray, a vertex at height 300 shifts by +300 in x and -300 in z.
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowFaces[shadowCount] = f;
                    // Entries for faces without a shadow stay 0.
                    bldgFaceShadowNo[b][f] = shadowCount;
                    shadowCount++;
                }
            }
            polyBldgShadow[b] = new Polygon[ shadowCount ];
            bldgFaceNo[b] = new int[ shadowCount ];
            bldgShadowCenterX[b] = new double[ shadowCount ];
            bldgShadowCenterZ[b] = new double[ shadowCount ];
            bldgShadows[b] = shadowCount;
            for( int s=0; s<shadowCount; s++ ){
                polyBldgShadow[b][s] = shadowPolys[s];
                bldgFaceNo[b][s] = shadowFaces[s];
                for( int k=0; k<polyBldgShadow[b][s].npoints; k++ ){
                    // The cast applies after int division, so each term is truncated before it is
                    // summed.
                    bldgShadowCenterX[b][s] += ( double )( polyBldgShadow[b][s].xpoints[k]
                            /polyBldgShadow[b][s].npoints );
                    bldgShadowCenterZ[b][s] += ( double )( polyBldgShadow[b][s].ypoints[k]
                            /polyBldgShadow[b][s].npoints );
                }
            }
            // The union of this building's shadows. It serves as the coarse bound in the
            // building-on-building pass.
            bldgAreas[b] = new Area();
            for( int s=0; s<bldgShadows[b]; s++ ){
                bldgAreas[b].add( new Area( polyBldgShadow[b][s] ) );
            }

            // Shadow volume of the widened footprint for the car.
            Polygon carParts[] = new Polygon[5];
            int sx[] = new int[4];
            int sz[] = new int[4];
            sx[0] = polyBldgCar[b].xpoints[0];
            sz[0] = polyBldgCar[b].ypoints[0];
            // carParts[0] is the side between corners 0 and 3, swept up to roof height along the
            // ray. The loop adds the other three sides and carParts[4] is the projected top. For
            // example, a height of 600 shifts the top by +600 in x and -600 in z.
            sx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[0] );
            sz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[0] );
            sx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[3] );
            sz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[3] );
            sx[3] = polyBldgCar[b].xpoints[3];
            sz[3] = polyBldgCar[b].ypoints[3];
            carParts[0] = new Polygon( sx, sz, 4 );
            for( int k=0; k<3; k++ ){
                sx[0] = polyBldgCar[b].xpoints[k+1];
                sz[0] = polyBldgCar[b].ypoints[k+1];
                sx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k+1] );
                sz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k+1] );
                sx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k] );
                sz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k] );
                sx[3] = polyBldgCar[b].xpoints[k];
                sz[3] = polyBldgCar[b].ypoints[k];
                carParts[k+1] = new Polygon( sx, sz, 4 );
            }
            for( int k=0; k<4; k++ ){
                sx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCar[b].xpoints[k] );
                sz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCar[b].ypoints[k] );
            }
            carParts[4] = new Polygon( sx, sz, 4 );
            areaBldgCarShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgCarShadow[b].add( new Area( carParts[k] ) );
            }

            // The same for the airship.
            Polygon shipParts[] = new Polygon[5];
            int hx[] = new int[4];
            int hz[] = new int[4];
            hx[0] = polyBldgShip[b].xpoints[0];
            hz[0] = polyBldgShip[b].ypoints[0];
            hx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[0] );
            hz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[0] );
            hx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[3] );
            hz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[3] );
            hx[3] = polyBldgShip[b].xpoints[3];
            hz[3] = polyBldgShip[b].ypoints[3];
            shipParts[0] = new Polygon( hx, hz, 4 );
            for( int k=0; k<3; k++ ){
                hx[0] = polyBldgShip[b].xpoints[k+1];
                hz[0] = polyBldgShip[b].ypoints[k+1];
                hx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k+1] );
                hz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k+1] );
                hx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k] );
                hz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k] );
                hx[3] = polyBldgShip[b].xpoints[k];
                hz[3] = polyBldgShip[b].ypoints[k];
                shipParts[k+1] = new Polygon( hx, hz, 4 );
            }
            for( int k=0; k<4; k++ ){
                hx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgShip[b].xpoints[k] );
                hz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgShip[b].ypoints[k] );
            }
            shipParts[4] = new Polygon( hx, hz, 4 );
            areaBldgShipShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgShipShadow[b].add( new Area( shipParts[k] ) );
            }

            // The same for the craft.
            Polygon craftParts[] = new Polygon[5];
            int kx[] = new int[4];
            int kz[] = new int[4];
            kx[0] = polyBldgCraft[b].xpoints[0];
            kz[0] = polyBldgCraft[b].ypoints[0];
            kx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[0] );
            kz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[0] );
            kx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[3] );
            kz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[3] );
            kx[3] = polyBldgCraft[b].xpoints[3];
            kz[3] = polyBldgCraft[b].ypoints[3];
            craftParts[0] = new Polygon( kx, kz, 4 );
            for( int k=0; k<3; k++ ){
                kx[0] = polyBldgCraft[b].xpoints[k+1];
                kz[0] = polyBldgCraft[b].ypoints[k+1];
                kx[1] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k+1] );
                kz[1] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k+1] );
                kx[2] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k] );
                kz[2] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k] );
                kx[3] = polyBldgCraft[b].xpoints[k];
                kz[3] = polyBldgCraft[b].ypoints[k];
                craftParts[k+1] = new Polygon( kx, kz, 4 );
            }
            for( int k=0; k<4; k++ ){
                kx[k] = ( int )( -rayL*bldg[b].height/rayM+polyBldgCraft[b].xpoints[k] );
                kz[k] = ( int )( -rayN*bldg[b].height/rayM+polyBldgCraft[b].ypoints[k] );
            }
            craftParts[4] = new Polygon( kx, kz, 4 );
            areaBldgCraftShadow[b] = new Area();
            for( int k=0; k<5; k++ ){
                areaBldgCraftShadow[b].add( new Area( craftParts[k] ) );
            }
        }

        // Hills inside the curves; the allowed radius grows until there are at least three.
        Hill hills[] = new Hill[20];
        int hillDivs[] = new int[20];
        int hillSteps[] = new int[20];
        // Largest curve radius that may hold a hill. It grows by 20 after each pass that yields
        // fewer than three hills, and every pass starts again from zero hills.
        int maxR = 600;
        hls = 0;
        while( hls < 3 ){
            hls = 0;
            isIncludeHill = new boolean[ roadParts ];
            for( int i=0; i<roadParts; i++ ){
                // Only curves, and of those only the ones that win the coin flip. The hill's foot
                // radius equals the curve's radius, since the hill sits at the arc centre.
                if( roadShape[i] != 2 && roadR[i] <= maxR && intRand( 2 ) != 0 ){
                    int hillR = roadR[i];
                    // 0.5235987755982988 is π/6, so the slope lies in (π/9, π/6].
                    double slope = 0.5235987755982988-rand.nextDouble()*Math.PI/18.0;
                    double slopeR = hillR/Math.sin( slope );
                    // With this slope range, steps run from 3 to 6. For example, slope = π/6 gives
                    // 54/6 - 3 = 6.
                    hillSteps[hls] = ( int )( 54.0*slope/Math.PI-3.0 );
                    hillDivs[hls] = intRand( 19 )+18;
                    double hx = roadRadCX[i];
                    double hy = 0.0;
                    double hz = roadRadCZ[i];
                    if( !( hz > 20000-hillR ) ){
                        // A hill too near the south end ends this whole pass, not just this part.
                        if( hz < -20000+hillR ){
                            break;
                        }
                        double startDist = distancePP( 0.0-hx, 0.0, 20000.0-hz );
                        if( !( startDist < 160+hillR ) && !( hx < -20000+hillR ) && !( hx > 20000-hillR ) ){
                            int overlap = 0;
                            for( int j=0; j<bldgs; j++ ){
                                if( distancePP( bldg[j].CX-hx, 0.0, bldg[j].CZ-hz ) < bldg[j].radius+hillR ){
                                    overlap = 1;
                                    break;
                                }
                            }
                            if( overlap == 0 ){
                                for( int j=0; j<hls; j++ ){
                                    if( distancePP( hills[j].CX-hx, 0.0, hills[j].CZ-hz ) < hills[j].footR+hillR ){
                                        overlap = 1;
                                        break;
                                    }
                                }
                                if( overlap != 0 ){
                                    continue;
                                }
                                // Bounding square of the hill's foot.
                                Rectangle rectangle = new Rectangle( ( int )hx-hillR, ( int )hz-hillR, 2*hillR, 2*hillR );
                                for( int j=0; j<roadParts; j++ ){
                                    // Parts within two of this curve are skipped, since they wrap
                                    // around the hill.
                                    if( ( j <= i-3 || j >= i+3 ) && polyRoadPart[j].intersects( rectangle ) ){
                                        overlap = 1;
                                        break;
                                    }
                                }
                                if( overlap != 0 ){
                                    continue;
                                }
                                hills[hls] = new Hill( ( int )slopeR, slope, hillSteps[hls], hillDivs[hls], ( int )hx, ( int )hz );
                                hls++;
                                isIncludeHill[i] = true;
                            }
                        }
                    }
                }
            }
            maxR += 20;
        }
        hill = new Hill[ hls ];
        System.arraycopy( hills, 0, hill, 0, hls );
        Area hlAreas[] = new Area[ hls ];
        nearCarVtx = new Vertex[ hls ][ cars ];
        nearCarVtxNo = new int[ hls ][ cars ];
        polyHl = new Polygon[ hls ][];
        polyAllHl = new Polygon[ hls ];
        polyHlCar = new Polygon[ hls ];
        polyHlShip = new Polygon[ hls ];
        polyHlCraft = new Polygon[ hls ];
        polyHlShadow = new Polygon[ hls ][];
        hlFaceNo = new int[ hls ][];
        hlShadows = new int[ hls ];
        hillFaceShadowNo = new int[ hls ][];
        hillShadowCenterX = new double[ hls ][];
        hillShadowCenterZ = new double[ hls ][];
        isExistBldgShadowOnHl = new boolean[ hls ][];
        bldgShadowOnHlFs = new int[ hls ][];
        bldgShadowOnHlFaceNo = new int[ hls ][][];
        bldgShadowOnHlBldgNo = new int[ hls ][][];
        for( int h=0; h<hls; h++ ){
            // Outline of the hill's foot, also widened for the car, airship and craft.
            polyAllHl[h] = new Polygon();
            polyHlCar[h] = new Polygon();
            polyHlShip[h] = new Polygon();
            polyHlCraft[h] = new Polygon();
            // Vertices from (hillSteps-1)*hillDivs+1 up to Vs are taken as the ring at the hill's
            // foot.
            for( int v=( hillSteps[h]-1 )*hillDivs[h]+1; v<hill[h].Vs; v++ ){
                polyAllHl[h].addPoint( ( int )hill[h].vertices[v].rx, ( int )hill[h].vertices[v].rz );
                // Unit vector from the hill centre. Scaling it pushes the foot ring outward; for
                // example, footR = 500 gives 660 for the craft.
                double ux = ( hill[h].vertices[v].rx-hill[h].CX )/hill[h].footR;
                double uz = ( hill[h].vertices[v].rz-hill[h].CZ )/hill[h].footR;
                polyHlCar[h].addPoint( ( int )( ( hill[h].footR+Car.maxR )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+Car.maxR )*uz+hill[h].CZ ) );
                polyHlShip[h].addPoint( ( int )( ( hill[h].footR+520 )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+520 )*uz+hill[h].CZ ) );
                polyHlCraft[h].addPoint( ( int )( ( hill[h].footR+160 )*ux+hill[h].CX ),
                        ( int )( ( hill[h].footR+160 )*uz+hill[h].CZ ) );
            }
            polyHl[h] = new Polygon[ hill[h].Fs ];
            for( int f=0; f<hill[h].Fs; f++ ){
                int fx[] = new int[ hill[h].faces[f].vn ];
                int fz[] = new int[ hill[h].faces[f].vn ];
                for( int k=0; k<hill[h].faces[f].vn; k++ ){
                    fx[k] = ( int )hill[h].faces[f].v[k].rx;
                    fz[k] = ( int )hill[h].faces[f].v[k].rz;
                }
                polyHl[h][f] = new Polygon( fx, fz, hill[h].faces[f].vn );
            }
            Polygon shadowPolys[] = new Polygon[ hill[h].Fs ];
            int shadowFaces[] = new int[ hill[h].Fs ];
            hillFaceShadowNo[h] = new int[ hill[h].Fs ];
            int shadowCount = 0;
            for( int f=0; f<hill[h].Fs; f++ ){
                Face face = hill[h].faces[f];
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowFaces[shadowCount] = f;
                    hillFaceShadowNo[h][f] = shadowCount;
                    shadowCount++;
                }
            }
            polyHlShadow[h] = new Polygon[ shadowCount ];
            hlFaceNo[h] = new int[ shadowCount ];
            hillShadowCenterX[h] = new double[ shadowCount ];
            hillShadowCenterZ[h] = new double[ shadowCount ];
            hlShadows[h] = shadowCount;
            hlAreas[h] = new Area();
            for( int s=0; s<shadowCount; s++ ){
                polyHlShadow[h][s] = shadowPolys[s];
                hlFaceNo[h][s] = shadowFaces[s];
                hlAreas[h].add( new Area( polyHlShadow[h][s] ) );
                for( int k=0; k<polyHlShadow[h][s].npoints; k++ ){
                    hillShadowCenterX[h][s] += ( double )( polyHlShadow[h][s].xpoints[k]
                            /polyHlShadow[h][s].npoints );
                    hillShadowCenterZ[h][s] += ( double )( polyHlShadow[h][s].ypoints[k]
                            /polyHlShadow[h][s].npoints );
                }
            }
        }
        for( int h=0; h<hls; h++ ){
            isExistBldgShadowOnHl[h] = new boolean[ hill[h].Fs ];
            bldgShadowOnHlFs[h] = new int[ hill[h].Fs ];
            bldgShadowOnHlFaceNo[h] = new int[ hill[h].Fs ][];
            bldgShadowOnHlBldgNo[h] = new int[ hill[h].Fs ][];
        }
        for( int b=0; b<bldgs; b++ ){
            isExistBldgShadowOnBldg[b] = new boolean[ bldg[b].Fs ];
            bldgShadowOnBldgFs[b] = new int[ bldg[b].Fs ];
            bldgShadowOnBldgFaceNo[b] = new int[ bldg[b].Fs ][];
            bldgShadowOnBldgBldgNo[b] = new int[ bldg[b].Fs ][];
        }
        // Building shadows that may fall on each shadowed hill face.
        for( int h=0; h<hls; h++ ){
            for( int s=0; s<hlShadows[h]; s++ ){
                int faceNo = hlFaceNo[h][s];
                // At most 40 building shadows can be recorded per hill face.
                int bldgNos[] = new int[40];
                int faceNos[] = new int[40];
                for( int b=0; b<bldgs; b++ ){
                    for( int bs=0; bs<bldgShadows[b]; bs++ ){
                        Rectangle rectangle = new Rectangle( polyBldgShadow[b][bs].getBounds() );
                        Rectangle rectangle1 = new Rectangle( hlAreas[h].getBounds() );
                        // The first test uses the whole hill foot and all of the hill's shadows.
                        // Only pairs that pass it are tested against this face's own shadow.
                        if( polyAllHl[h].intersects( rectangle ) && polyBldgShadow[b][bs].intersects( rectangle1 ) ){
                            Rectangle rectangle2 = new Rectangle( polyHlShadow[h][s].getBounds() );
                            if( polyHlShadow[h][s].intersects( rectangle )
                                    && polyBldgShadow[b][bs].intersects( rectangle2 ) ){
                                // Counted under the face number, so each hill face has one list.
                                int n = bldgShadowOnHlFs[h][faceNo];
                                bldgNos[n] = b;
                                faceNos[n] = bldgFaceNo[b][bs];
                                bldgShadowOnHlFs[h][faceNo]++;
                            }
                        }
                    }
                }
                if( bldgShadowOnHlFs[h][faceNo] > 0 ){
                    isExistBldgShadowOnHl[h][faceNo] = true;
                    int n = bldgShadowOnHlFs[h][faceNo];
                    bldgShadowOnHlBldgNo[h][faceNo] = new int[n];
                    System.arraycopy( bldgNos, 0, bldgShadowOnHlBldgNo[h][faceNo], 0, n );
                    bldgShadowOnHlFaceNo[h][faceNo] = new int[n];
                    System.arraycopy( faceNos, 0, bldgShadowOnHlFaceNo[h][faceNo], 0, n );
                }
            }
        }
        // Shadows of other buildings that may fall on each shadowed building face.
        for( int b=0; b<bldgs; b++ ){
            for( int s=0; s<bldgShadows[b]; s++ ){
                int faceNo = bldgFaceNo[b][s];
                // At most 60 other-building shadows can be recorded per building face.
                int bldgNos[] = new int[60];
                int faceNos[] = new int[60];
                for( int o=0; o<bldgs; o++ ){
                    if( o != b ){
                        for( int os=0; os<bldgShadows[o]; os++ ){
                            Rectangle rectangle = new Rectangle( polyBldgShadow[o][os].getBounds() );
                            Rectangle rectangle1 = new Rectangle( bldgAreas[b].getBounds() );
                            if( bldgAreas[b].intersects( rectangle ) && polyBldgShadow[o][os].intersects( rectangle1 ) ){
                                Rectangle rectangle2 = new Rectangle( polyBldgShadow[b][s].getBounds() );
                                if( polyBldgShadow[b][s].intersects( rectangle )
                                        && polyBldgShadow[o][os].intersects( rectangle2 ) ){
                                    int n = bldgShadowOnBldgFs[b][faceNo];
                                    bldgNos[n] = o;
                                    faceNos[n] = bldgFaceNo[o][os];
                                    bldgShadowOnBldgFs[b][faceNo]++;
                                }
                            }
                        }
                    }
                }
                if( bldgShadowOnBldgFs[b][faceNo] > 0 ){
                    isExistBldgShadowOnBldg[b][faceNo] = true;
                    int n = bldgShadowOnBldgFs[b][faceNo];
                    bldgShadowOnBldgBldgNo[b][faceNo] = new int[n];
                    System.arraycopy( bldgNos, 0, bldgShadowOnBldgBldgNo[b][faceNo], 0, n );
                    bldgShadowOnBldgFaceNo[b][faceNo] = new int[n];
                    System.arraycopy( faceNos, 0, bldgShadowOnBldgFaceNo[b][faceNo], 0, n );
                }
            }
        }

        // Rocks at random free places near the center.
        objRock = new int[ rocks ];
        // Six slots: three hold kind 0, two kind 1 and one kind 2.
        int rockKinds[] = { 0, 0, 0, 1, 1, 2 };
        Polygon rockBases[] = new Polygon[ rocks ];
        polyRockCar = new Polygon[ rocks ];
        polyRockCraft = new Polygon[ rocks ];
        polyRockShadow = new Polygon[ rocks ][];
        rockShadows = new int[ rocks ];
        rockBX = new int[ rocks ][4];
        rockBZ = new int[ rocks ][4];
        for( int r=0; r<rocks; r++ ){
            int kind = rockKinds[ intRand( 6 ) ];
            int rx = 0;
            int ry = 0;
            int rz = 0;
            int retry = 1;
            while( retry != 0 ){
                retry = 0;
                // A random point in the 4000-square around the origin, redrawn while it lies on
                // the road, in a building's car footprint or inside a hill's foot.
                rx = intRand( 4000 )-2000;
                rz = intRand( 4000 )-2000;
                if( polyRoadAll.contains( rx, rz ) ){
                    retry = 1;
                }
                if( retry == 0 ){
                    for( int j=0; j<bldgs; j++ ){
                        if( polyBldgCar[j].contains( rx, rz ) ){
                            retry = 1;
                            break;
                        }
                    }
                }
                if( retry == 0 ){
                    for( int j=0; j<hls; j++ ){
                        if( polyAllHl[j].contains( rx, rz ) ){
                            retry = 1;
                            break;
                        }
                    }
                }
            }
            double beta = 2*Math.PI*rand.nextDouble();
            int red = intRand( 64 )+64;
            int green = intRand( 64 )+64;
            int blue = intRand( 64 )+64;
            // Packs the channels as red << 16 | green << 8 | blue.
            int redGreen = ( red > 255 ? 255 : red ) << 16 | ( green > 255 ? 255 : green ) << 8;
            int blueLevel = blue > 255 ? 255 : blue;
            rock[r] = new Rock( kind, rx, ry, rz, beta, redGreen | blueLevel );
            int bx[] = new int[4];
            int bz[] = new int[4];
            // Proxy vertices 4..7 give the rock's base corners. The expanded outlines are built
            // from them the same way as for buildings.
            bx[0] = ( int )rock[r].proxyVertices[4].rx;
            bx[1] = ( int )rock[r].proxyVertices[5].rx;
            bx[2] = ( int )rock[r].proxyVertices[6].rx;
            bx[3] = ( int )rock[r].proxyVertices[7].rx;
            bz[0] = ( int )rock[r].proxyVertices[4].rz;
            bz[1] = ( int )rock[r].proxyVertices[5].rz;
            bz[2] = ( int )rock[r].proxyVertices[6].rz;
            bz[3] = ( int )rock[r].proxyVertices[7].rz;
            rockBases[r] = new Polygon( bx, bz, 4 );
            for( int k=0; k<4; k++ ){
                rockBX[r][k] = bx[k];
                rockBZ[r][k] = bz[k];
            }
            double dirX = Math.cos( rock[r].beta );
            double dirZ = -Math.sin( rock[r].beta );
            double sideX = Math.cos( rock[r].beta-Math.PI/2 );
            double sideZ = -Math.sin( rock[r].beta-Math.PI/2 );
            int ox[] = new int[4];
            int oz[] = new int[4];
            ox[0] = ( int )( bx[0]-Car.maxR*sideX-Car.maxR*dirX );
            oz[0] = ( int )( bz[0]-Car.maxR*sideZ-Car.maxR*dirZ );
            ox[1] = ( int )( bx[1]-Car.maxR*sideX+Car.maxR*dirX );
            oz[1] = ( int )( bz[1]-Car.maxR*sideZ+Car.maxR*dirZ );
            ox[2] = ( int )( bx[2]+Car.maxR*sideX+Car.maxR*dirX );
            oz[2] = ( int )( bz[2]+Car.maxR*sideZ+Car.maxR*dirZ );
            ox[3] = ( int )( bx[3]+Car.maxR*sideX-Car.maxR*dirX );
            oz[3] = ( int )( bz[3]+Car.maxR*sideZ-Car.maxR*dirZ );
            polyRockCar[r] = new Polygon( ox, oz, 4 );
            ox[0] = ( int )( bx[0]-160.0*sideX-160.0*dirX );
            oz[0] = ( int )( bz[0]-160.0*sideZ-160.0*dirZ );
            ox[1] = ( int )( bx[1]-160.0*sideX+160.0*dirX );
            oz[1] = ( int )( bz[1]-160.0*sideZ+160.0*dirZ );
            ox[2] = ( int )( bx[2]+160.0*sideX+160.0*dirX );
            oz[2] = ( int )( bz[2]+160.0*sideZ+160.0*dirZ );
            ox[3] = ( int )( bx[3]+160.0*sideX-160.0*dirX );
            oz[3] = ( int )( bz[3]+160.0*sideZ-160.0*dirZ );
            polyRockCraft[r] = new Polygon( ox, oz, 4 );
            // Unlike buildings and hills, rocks keep only their shadow polygons, with no face map
            // or centres.
            Polygon shadowPolys[] = new Polygon[ rock[r].Fs ];
            int shadowFaces[] = new int[ rock[r].Fs ];
            int shadowCount = 0;
            for( int f=0; f<rock[r].Fs; f++ ){
                Face face = rock[r].faces[f];
                if( !( rayL*face.nx+rayM*face.ny+rayN*face.nz >= 0.0 ) ){
                    int sx[] = new int[ face.vn ];
                    int sz[] = new int[ face.vn ];
                    for( int k=0; k<face.vn; k++ ){
                        sx[k] = ( int )( -rayL*face.v[k].ry/rayM+face.v[k].rx );
                        sz[k] = ( int )( -rayN*face.v[k].ry/rayM+face.v[k].rz );
                    }
                    shadowPolys[shadowCount] = new Polygon( sx, sz, face.vn );
                    shadowCount++;
                }
            }
            polyRockShadow[r] = new Polygon[ shadowCount ];
            rockShadows[r] = shadowCount;
            for( int s=0; s<shadowCount; s++ ){
                polyRockShadow[r][s] = shadowPolys[s];
            }
        }
    }
}
