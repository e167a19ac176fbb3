package com.alvizo.docimageproc;

import android.graphics.Point;

/**
 * Helper class for the four corners of a quadrangle.
 */
public class Corners implements Cloneable
{
    /**
     * Index order is upper left, upper right, bottom left, bottom right, matching the
     * four-argument constructor. After construction there are always four non-null points.
     */
    public Point[] points;

    {
        // The instance initializer runs before either constructor body, so the constructors can
        // write into points that already exist.
        points = new Point[4];
        points[0] = new Point();
        points[1] = new Point();
        points[2] = new Point();
        points[3] = new Point();
    }
    /**
     *
     * @param ul uppper left
     * @param ur upper right
     * @param bl bottom left
     * @param br bottom right
     *
     */
    public Corners(Point ul, Point ur, Point bl, Point br)
    {
        // Coordinates are copied, not the caller's Point objects, so later changes to the
        // arguments don't reach this object. A null argument throws NullPointerException.
        points[0].x = ul.x;
        points[0].y = ul.y;
        points[1].x = ur.x;
        points[1].y = ur.y;
        points[2].x = bl.x;
        points[2].y = bl.y;
        points[3].x = br.x;
        points[3].y = br.y;
    }
    /**
     * Deep copy: the new object gets its own points with the same coordinates.
     */
    public Corners(Corners src)
    {
        for (int loopi=0;loopi<4;loopi++)
        {
            points[loopi].x = src.points[loopi].x;
            points[loopi].y = src.points[loopi].y;
        }
    }
    @Override
    public Corners clone()
    {
        Corners result;
        try {
            result = (Corners)super.clone();
            if (null != result)
            {
                // The shallow clone shares the points array, so give the copy its own points
                result.points = new Point[] {new Point(), new Point(), new Point(), new Point()};
                for (int loopi=0; loopi<4; loopi++) {
                    result.points[loopi].x = this.points[loopi].x;
                    result.points[loopi].y = this.points[loopi].y;
                }
            }
        }
        catch(CloneNotSupportedException ex)
        {
            result = null;
        }
        return result;
    }


}
