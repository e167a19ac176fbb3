package com.alvizo.docimageproc;

import android.graphics.Point;

/**
 * createCorners() copies ptUL, ptUR, ptBL and ptBR, so all four must be non-null first.
 */
public class PxDocCorners {
    public  Metaimage preview;
    public boolean isSmartCropMode;
    public Point ptUL;
    public Point ptUR;
    public Point ptBL;
    public Point ptBR;
    public int lft, rht, top, btm;
    /**
     * Both stay -1 until assigned.
     */
    public int lowT = -1, hiT = -1;
    public int icqL, icqR;
    public int icqT, icqB;

    /**
     * Creates {@link Corners} from the four corner points.
     *
     * @return corners of the document
     */
    public Corners createCorners()
    {
        return new Corners(ptUL, ptUR, ptBL, ptBR);
    }
}
