/*
 * Renders a vector drawing into an off-screen image that paint then shows, with optional status
 * text and a link opened on mouse events. The drawing comes from a raw-deflate compressed file
 * named by the file parameter. init decompresses it and feeds the bytes through a pipe to run on a
 * second thread, then joins that thread, so init returns only after drawing finishes. run reads
 * the header, font table and palette, then calls readShape for each shape. Most shape readers set
 * shared geometry fields (cx, cy, r, yr, st, dt, poly, xpt, ypt), call readFElem to push a
 * rotation onto tfm and read fill colours, paint with drawPoly, and restore tfm from oldtfm.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class DiDrawApplet extends Applet implements Runnable {

    /**
     * Finished drawing, assigned only at the end of run. While a rotated gradient or rotated text
     * is drawn, it is swapped for a scratch image.
     */
    private Image img;
    private URL href;
    private String txt;
    private DataInputStream in;
    /**
     * When set, insidePoly tests pixels against the arc or ellipse given by cx, cy, r, yr, st and
     * dt rather than against poly.
     */
    private boolean circ;
    /**
     * Centre of the current arc, oval, regular polygon or rounded corner, with the vertical radius
     * yr; all are in drawing units before scaling.
     */
    private int cx, cy, yr;
    /**
     * st is a start angle. dt is an angular step in makePoly and addCorner, but an end angle after
     * calcArc or readOval. r is the horizontal radius.
     */
    private float st, r, dt;
    private String[] fntList;
    private int[] fntSize;
    /**
     * Style bits taken from the high three bits of each shape tag. Shape readers reset it to 0
     * after drawing a concentric gradient.
     */
    private int style;
    private float sf, angle;
    /**
     * clr is the outline colour, fclr the fill colour (and the current gradient colour), and gclr
     * the gradient end colour.
     */
    private Color clr, fclr, gclr;
    private Color[] clrList;
    private Graphics g;
    private Polygon poly;
    /**
     * Float copies of arc and oval points. tfmPoly prefers these over poly's rounded integers
     * whenever xpt is non-null.
     */
    private float[] xpt, ypt;
    /**
     * Row-major affine transform from drawing units to pixels; run puts the fit scale on its
     * diagonal. oldtfm holds the transform as it was before the latest rotate.
     */
    private float[][] oldtfm, tfm = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    /**
     * Per-step colour increments (rs, gs, bs) and running colour channels (rc, gc, bc), set by
     * initGrad and advanced by nextclr.
     */
    private float rs, gs, bs, rc, gc, bc;

    /**
     * Builds poly as a rectangle, or with arc > 0 as four quarter-circle corners traced clockwise
     * from the left edge. The rotation step dt = 1/arc radians is roughly one unit of arc length
     * at radius arc.
     */
    private void makeRRect(int x1, int y1, int x2, int y2, int arc) {
        poly = new Polygon();

        if (arc == 0) {
            poly.addPoint(x1, y1);
            poly.addPoint(x2, y1);
            poly.addPoint(x2, y2);
            poly.addPoint(x1, y2);
            return;
        }

        dt = 1 / (float) arc;

        // Caps the corner span at half the side length. For example, a 100x50 box with arc 10 gets
        // dx = dy = 10, and the first corner sweeps from (0,10) around centre (10,10) until x
        // reaches 10.
        int dx = Math.min((x2 - x1) / 2, arc);
        int dy = Math.min((y2 - y1) / 2, arc);

        cx = x1 + arc;
        cy = y1 + arc;
        addCorner(0, x1, y1 + dy, x1 + dx, 1);

        cx = x2 - arc;
        addCorner(1, x2 - dx, y1, y1 + dy, 1);

        cy = y2 - arc;
        addCorner(0, x2, y2 - dy, x2 - dx, -1);

        cx = x1 + arc;
        addCorner(1, x1 + dx, y2, y2 - dy, -1);
    }

    /**
     * Fills even slots with the outer points and odd slots with inner points half a step later, at
     * a radius cut by i percent. For r = 100 and i = 40, the inner radius is 60. st and r are
     * restored afterwards because the gradient loop shrinks r and calls this again.
     */
    private void makeStar(int n, int i) {
        poly = new Polygon(new int[2 * n], new int[2 * n], 2 * n);
        makePoly(0, 2);
        float st0 = st;
        float r0 = r;
        st += dt / 2;
        r *= .01f * (100 - i);
        makePoly(1, 2);
        st = st0;
        r = r0;
    }

    private void drawLine(float x1, float y1, float x2, float y2) {
        int[] pt1 = tfmPt(x1, y1);
        int[] pt2 = tfmPt(x2, y2);
        g.drawLine(pt1[0], pt1[1], pt2[0], pt2[1]);
    }

    /**
     * Paints a linear gradient under the untransformed rotation (oldtfm) on a copy of poly. A
     * nonzero angle draws it into a scratch image the size of the bounds, which rotImage then
     * turns and copies onto g.
     */
    private void drawGrad() {
        Polygon tmp = poly;
        poly = new Polygon(poly.xpoints, poly.ypoints, poly.npoints);
        float[][] otfm = tfm;
        tfm = oldtfm;
        tfmPoly();
        Rectangle r = poly.getBounds();
        Shape clip = g.getClip();
        int x = r.x;
        int y = r.y;
        int w = r.width;
        int h = r.height;
        // style 2 steps across the width, and other values step down the height.
        int n = style == 2 ? w : h;
        Graphics og = g;
        Image oimg = img;

        if (angle != 0) {
            img = createImage(w, h);
            g = img.getGraphics();
            g.translate(-x, -y);
        }

        initGrad(n);

        // Each pass narrows the clip by one more column or row and refills the whole shape. Column
        // i therefore keeps colour i; with w = 4, column 0 sees only the first colour.
        for (int i = 0; i < n; i++) {
            nextclr();
            if (style == 2) {
                g.clipRect(x + i, y, w - i, h);
            } else {
                g.clipRect(x, y + i, w, h - i);
            }
            g.fillPolygon(poly);
        }

        if (angle != 0) {
            g = og;
            rotImage(x, y, w, h);
            img = oimg;
        } else {
            g.setClip(clip);
        }

        poly = tmp;
        tfm = otfm;
    }

    /**
     * Sets and records the current colour, then advances it. With a red channel running from 0 to
     * 200 over n = 100 steps, the reds are 0, 2, 4 and so on.
     */
    private void nextclr() {
        g.setColor(fclr = new Color((int) rc, (int) gc, (int) bc));
        rc += rs;
        gc += gs;
        bc += bs;
    }

    /**
     * Shows the status text on every mouse event. The link opens only when a modifier bit inside
     * the mask is set.
     */
    public void processMouseEvent(MouseEvent e) {
        showStatus(txt);
        if (href != null && (e.getModifiers() & 0x1f4) != 0) {
            getAppletContext().showDocument(href);
        }
    }

    public void paint(Graphics g) {
        // Until run has finished drawing, img is null and the text parameter is drawn at baseline
        // 10 instead.
        if (img != null) {
            g.drawImage(img, 0, 0, this);
        } else if (txt != null) {
            g.drawString(txt, 0, 10);
        }
    }

    /**
     * style 0 only outlines and style 1 fills with fclr. styles 2 and 3 paint a gradient first,
     * then fall through to transform the points. The outline in clr is drawn after the switch
     * whatever style is.
     */
    private void drawPoly() {
        switch (style) {
            case 2:
            case 3:
                drawGrad();
            case 0:
                tfmPoly();
                break;
            case 1:
                tfmPoly();
                g.setColor(fclr);
                g.fillPolygon(poly);
        }
        g.setColor(clr);
        g.drawPolygon(poly);
    }

    /**
     * Returns the largest (lt_gt = 1) or smallest (lt_gt = -1) value in column i of p. For rows
     * {3,8}, {5,2} and column 0, it gives 5 or 3.
     */
    private int minmax(int[][] p, int i, int lt_gt) {
        int mm = p[0][i];

        for (int j = 1; j < p.length; j++) {
            if (lt_gt * (p[j][i] - mm) > 0) {
                mm = p[j][i];
            }
        }

        return mm;
    }

    /**
     * Sets a circular radius from (x1,y1) to the centre, plus start and end angles measured
     * counter-clockwise with the screen y axis flipped. dt is lifted so that dt >= st, which makes
     * dt - st the sweep. For centre (0,0), start (10,0) and end (0,-10), st = 0 and dt = pi/2.
     */
    private void calcArc(int x1, int y1, int x2, int y2) {
        int dx = x1 - cx;
        int dy = cy - y1;

        yr = (int) (r = (float) Math.sqrt(dx * dx + dy * dy));

        st = (float) Math.atan2(dy, dx);

        if (st < 0) {
            st += (float) (2 * Math.PI);
        }

        dt = (float) Math.atan2(cy - y2, x2 - cx);

        if (dt < 0) {
            dt += (float) (2 * Math.PI);
        }

        if (dt < st) {
            dt += (float) (2 * Math.PI);
        }
    }

    /**
     * Rotates about the centre of poly's bounds by an angle stored as radians times 10000; an
     * unsigned short covers up to 6.5535, past 2*pi.
     */
    private void readFElem() throws IOException {
        Rectangle r = poly.getBounds();
        rotate(angle = in.readUnsignedShort() / 10000f, r.x + r.width / 2, r.y + r.height / 2);

        // Falls through, so gradient styles read the end colour gclr before fclr. Style 0 reads no
        // fill colour.
        switch (style) {
            case 2:
            case 3:
            case 4:
                gclr = readClr();
            case 1:
                fclr = readClr();
        }
    }

    /**
     * Composes the current transform with a rotation about (cx, cy) built as translate, rotate,
     * translate back. Multiplying tfm by rm on the right applies the rotation in drawing units
     * before the scale. Callers undo it with tfm = oldtfm.
     */
    private void rotate(float theta, int cx, int cy) {
        float cosTheta = (float) Math.cos(theta), sinTheta = (float) Math.sin(theta);
        float[][] rm = {
                {cosTheta, -sinTheta, cx - cx * cosTheta + cy * sinTheta},
                {sinTheta, cosTheta, cy - cx * sinTheta - cy * cosTheta},
                {0, 0, 1}
        }, newMatrix = new float[3][3];

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int dot = 0; dot < 3; dot++) {
                    newMatrix[row][col] += tfm[row][dot] * rm[dot][col];
                }
            }
        }

        oldtfm = tfm;
        tfm = newMatrix;
    }

    /**
     * Reads two corners in any order. The sum trick swaps them, so x1 = 30 and x2 = 10 become 10
     * and 30.
     */
    private void readRect(int r) throws IOException {
        int x1 = in.readShort();
        int y1 = in.readShort();
        int x2 = in.readShort();
        int y2 = in.readShort();

        if (x1 > x2) {
            int tmp = x1 + x2;
            x1 = tmp - (x2 = x1);
        }

        if (y1 > y2) {
            int tmp = y1 + y2;
            y1 = tmp - (y2 = y1);
        }

        makeRRect(x1, y1, x2, y2, r);

        readFElem();

        // Style 4 draws nested filled rectangles shrinking toward the centre, each one colour step
        // further on, with the corner radius scaled to the current width.
        if (style == 4) {
            Polygon tmp = poly;
            Color oc = clr;
            style = 1;
            int dx = x2 - x1, dy = y2 - y1, j = Math.min(dx, dy) / 2;
            initGrad(j);
            float x = x1, y = y1, xx = x2, yy = y2;
            // dx / j is integer division before halving. For a 100x40 box, j = 20, xi = 2.5 and yi
            // = 1, so both sides meet after about j steps.
            float xi = dx / j / 2f, yi = dy / j / 2f;

            while (x <= xx && y <= yy) {
                nextclr();
                clr = fclr;
                makeRRect((int) x, (int) y, (int) xx, (int) yy, (int) (r * (xx - x) / (x2 - x1)));
                drawPoly();
                x += xi;
                y += yi;
                xx -= xi;
                yy -= yi;
            }

            poly = tmp;
            clr = oc;
            style = 0;
        }

        // With style reset, this only transforms and outlines the original shape.
        drawPoly();
        tfm = oldtfm;
    }

    /**
     * Uses a two-byte index when the palette has more than 256 entries and one byte otherwise.
     * Also makes the colour current on g.
     */
    private Color readClr() throws IOException {
        Color c;
        g.setColor(c = clrList[clrList.length > 256 ? in.readShort() : in.read()]);
        return c;
    }

    /**
     * Places every step-th slot from start on a circle of radius r around (cx, cy), at angles st,
     * st + dt and so on. A hexagon uses step 1 with dt = pi/3.
     */
    private void makePoly(int start, int step) {
        float s = st;

        for (int i = start; i < poly.npoints; i += step) {
            poly.xpoints[i] = cx + (int) (r * Math.cos(s));
            poly.ypoints[i] = cy - (int) (r * Math.sin(s));
            s += dt;
        }
    }

    /**
     * Maps a pixel back to unscaled coordinates relative to the centre, and brings its angle into
     * the range st to st + 2*pi. A pixel is inside when that angle does not pass dt and the point
     * lies within the ellipse with radii r and yr.
     */
    private boolean insidePoly(int x, int y) {
        if (circ) {
            float xx = x / sf - cx;
            float yy = cy - y / sf;
            double t = Math.atan2(yy, xx);
            if (t < 0) {
                t += 2 * Math.PI;
            }
            if (t < st) {
                t += 2 * Math.PI;
            }
            return t <= dt && xx * xx / r / r + yy * yy / yr / yr <= 1;
        } else {
            return poly.contains(x, y);
        }
    }

    /**
     * Places one point per device pixel of arc length, stepping by 1/(r*sf) radians. For r = 50,
     * sf = 2 and a sweep of pi/2, that makes 157 points. The extra last slot repeats the final
     * point (or 0 when empty), so pie shapes can overwrite it with the centre.
     */
    private void makeArc() {
        poly = new Polygon();
        int mr = (int) ((dt - st) * r * sf);
        xpt = new float[mr + 1];
        ypt = new float[mr + 1];
        float t = st;

        for (int i = 0; i < mr; i++) {
            poly.addPoint((int) (xpt[i] = cx + r * (float) Math.cos(t)), (int) (ypt[i] = cy - r * (float) Math.sin(t)));
            t += 1 / r / sf;
        }

        xpt[mr] = mr != 0 ? xpt[mr - 1] : 0;
        ypt[mr] = mr != 0 ? ypt[mr - 1] : 0;
    }

    /**
     * Adds the start point, then repeatedly rotates by dt about (cx, cy). It stops once coordinate
     * c (0 for x, 1 for y) reaches e moving in direction d (+1 for increasing, -1 for decreasing).
     * The last point may overshoot e by up to one step.
     */
    private void addCorner(int c, int x, int y, int e, int d) {
        float[] xy = {x, y};
        float cosdt = (float) Math.cos(dt);
        float sindt = (float) Math.sin(dt);

        poly.addPoint((int) xy[0], (int) xy[1]);

        while ((xy[c] - e) * d < 0) {
            float x_ = xy[0], y_ = xy[1];
            xy[0] = cx + (x_ - cx) * cosdt - (y_ - cy) * sindt;
            xy[1] = cy + (x_ - cx) * sindt + (y_ - cy) * cosdt;
            poly.addPoint(Math.round(xy[0]), Math.round(xy[1]));
        }
    }

    /**
     * Turns img (w by h, standing for the region at x,y) by angle about its centre. The result is
     * drawn onto g centred on the same point, in a box big enough for the rotated corners.
     */
    private void rotImage(int x, int y, int w, int h) {
        float cosTheta = (float) Math.cos(angle), sinTheta = (float) Math.sin(angle);
        float[][] otfm = tfm;
        float px = x + w / 2f, py = y + h / 2f;
        tfm = new float[][]{
                {cosTheta, -sinTheta, px - px * cosTheta + py * sinTheta},
                {sinTheta, cosTheta, py - px * sinTheta - py * cosTheta}
        };
        // Rotating a 100x50 region by pi/2 gives a box about 50 wide and 100 high.
        int[][] pp = {tfmPt(x, y), tfmPt(x + w, y), tfmPt(x + w, y + h), tfmPt(x, y + h)};
        int iw = minmax(pp, 0, 1) - minmax(pp, 0, -1);
        int ih = minmax(pp, 1, 1) - minmax(pp, 1, -1);
        int[] iar = new int[w * h];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, iar, 0, w);
        try {
            pg.grabPixels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // inverse rotation about the centre of the target image
        tfm[0][2] = iw / 2f - iw / 2f * cosTheta - ih / 2f * sinTheta;
        tfm[1][2] = ih / 2f + iw / 2f * sinTheta - ih / 2f * cosTheta;
        // Negating the off-diagonal terms transposes the rotation part, which inverts a pure
        // rotation.
        tfm[0][1] = -tfm[0][1];
        tfm[1][0] = -tfm[1][0];
        int[] oar = new int[iw * ih];
        // Centre offset between the target box and the source image, for example -25 and 25 for
        // the 100x50 case.
        int dx = (iw - w) / 2;
        int dy = (ih - h) / 2;

        for (int i = 0; i < iw; i++) {
            for (int j = 0; j < ih; j++) {
                int[] p = tfmPt(i, j);
                p[0] -= dx;
                p[1] -= dy;
                // Copies only the shape's own pixels: text matching clr when poly is null,
                // otherwise pixels inside the shape. Everything else stays 0, which is transparent
                // in the default ARGB model used by MemoryImageSource.
                if (p[1] >= 0 && p[0] >= 0 && p[1] < h && p[0] < w && (poly == null ? iar[p[1] * w + p[0]] == clr.getRGB() : insidePoly(p[0] + x, p[1] + y))) {
                    oar[j * iw + i] = iar[p[1] * w + p[0]];
                }
            }
        }

        g.drawImage(createImage(new MemoryImageSource(iw, ih, oar, 0, iw)), (int) Math.floor(px - iw / 2f), (int) Math.floor(py - ih / 2f), this);
        tfm = otfm;
    }

    /**
     * Applies the top two rows of tfm and truncates toward zero.
     */
    private int[] tfmPt(float x, float y) {
        return new int[]{(int) (tfm[0][0] * x + tfm[0][1] * y + tfm[0][2]), (int) (tfm[1][0] * x + tfm[1][1] * y + tfm[1][2])};
    }

    public void run() {
        try {
            // The first byte must be 16. Otherwise nothing is drawn and paint keeps showing the
            // text.
            if (in.read() != 16) {
                return;
            }

            short sx = in.readShort();
            short sy = in.readShort();

            Image oi;
            Color bc;
            String bcstr;
            Dimension d = getSize();

            if (d.width <= 0) {
                d.width = sx;
            }

            if (d.height <= 0) {
                d.height = sy;
            }

            setSize(d);
            // One uniform scale fits both axes. A 400x300 drawing in a 200x200 applet gets
            // min(0.5, 0.667) = 0.5.
            sf = Math.min((float) d.width / sx, (float) d.height / sy);

            tfm[0][0] = tfm[1][1] = sf;

            oi = createImage(d.width, d.height);
            g = oi.getGraphics();

            bc = new Color(in.read(), in.read(), in.read());
            // The bgcolor parameter, as hex with an optional leading #, overrides the file's
            // background colour.
            bcstr = getParameter("bgcolor");

            if (bcstr != null) {
                if (bcstr.charAt(0) == '#') {
                    bcstr = bcstr.substring(1);
                }
                bc = new Color(Integer.parseInt(bcstr, 16));
            }

            setBackground(bc);
            g.setColor(bc);
            g.fillRect(0, 0, d.width, d.height);

            int nshp = in.readInt();

            int fonts = in.read();
            fntList = new String[fonts];
            fntSize = new int[fonts];
            for (int i = 0; i < fonts; i++) {
                fntList[i] = in.readUTF();
                // Font sizes are scaled once here, so text needs no further size transform.
                fntSize[i] = (int) (in.readShort() * sf);
            }

            int colors = in.readShort();
            clrList = new Color[colors];
            for (int i = 0; i < colors; i++) {
                clrList[i] = new Color(in.read(), in.read(), in.read());
            }

            for (int i = 0; i < nshp; i++) {
                readShape();
            }

            // Assigned only after every shape is drawn, so paint never shows a half-drawn image.
            img = oi;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        txt = getParameter("text");
        String hrefStr = getParameter("href");
        // Needed for processMouseEvent to receive mouse events.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);

        if (hrefStr != null) {
            try {
                href = new URL(getDocumentBase(), hrefStr);
                if (txt == null) {
                    txt = hrefStr;
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        Inflater inf = new Inflater(true);
        InputStream is = null;
        PipedOutputStream pos = new PipedOutputStream();
        try {
            URL url = new URL(getDocumentBase(), getParameter("file"));
            // Inflater(true) expects raw deflate data with no zlib header.
            is = new InflaterInputStream(url.openStream(), inf);
            in = new DataInputStream(new PipedInputStream(pos));
            // Reading has to happen on another thread. Piped streams have a bounded buffer, so
            // this writer blocks until run drains it, and one thread doing both could deadlock.
            Thread t = new Thread(this);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
            for (int i; (i = is.read()) != -1;) {
                pos.write(i);
            }
            // Closing lets reads past the last byte end instead of waiting, and join makes init
            // wait until run has finished drawing.
            pos.close();
            t.join();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a failed read, closing the pipe ends run's wait for more bytes. The network
            // stream and the inflater are released either way.
            try {
                pos.close();
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            inf.end();
        }
    }

    /**
     * Traces a full ellipse with radii r and yr around (cx, cy), one point per device pixel on the
     * larger radius. For r = yr = 50 and sf = 1, ic = 0.02 and there are 314 points.
     */
    private void readOval() throws IOException {
        circ = true;
        st = 0;
        dt = (float) (2 * Math.PI);
        int x_r = (int) r;
        poly = new Polygon();
        float ic = 1f / Math.max(x_r, yr) / sf;
        int pc = (int) Math.floor(2 * Math.PI / ic);
        xpt = new float[pc];
        ypt = new float[pc];
        float t = 0;

        for (int i = 0; i < pc; i++) {
            poly.addPoint((int) (xpt[i] = cx + x_r * (float) Math.cos(t)), (int) (ypt[i] = cy - yr * (float) Math.sin(t)));
            t += ic;
        }

        readFElem();

        // Style 4 fills concentric ellipses in successive colours. The radii shrink by x_r/sr and
        // yr/sr per step so both reach zero together; for radii 60 and 30, the steps are 2 and 1.
        if (style == 4) {
            Polygon p = poly;
            Color c = clr;
            float[] pxpt = xpt, pypt = ypt;
            style = 1;
            int sr = Math.min(x_r, yr);
            initGrad(sr);
            float x = (float) x_r / sr, y = (float) yr / sr, r_x = x_r, r_y = yr;

            while (r_x > 0 && r_y > 0) {
                nextclr();
                clr = fclr;
                poly = new Polygon();
                ic = 1 / Math.max(r_x, r_y);
                pc = (int) Math.floor(2 * Math.PI / ic);
                xpt = new float[pc];
                ypt = new float[pc];
                t = 0;

                for (int i = 0; i < pc; i++) {
                    poly.addPoint((int) (xpt[i] = cx + r_x * (float) Math.cos(t)), (int) (ypt[i] = cy - r_y * (float) Math.sin(t)));
                    t += ic;
                }

                drawPoly();
                r_x -= x;
                r_y -= y;
            }

            clr = c;
            poly = p;
            style = 0;
            xpt = pxpt;
            ypt = pypt;
        }

        drawPoly();
        tfm = oldtfm;
        circ = false;
    }

    /**
     * Splits the change from fclr to gclr into n equal float steps and starts the channels at
     * fclr.
     */
    private void initGrad(int n) {
        rc = fclr.getRed();
        gc = fclr.getGreen();
        bc = fclr.getBlue();
        rs = (gclr.getRed() - rc) / n;
        gs = (gclr.getGreen() - gc) / n;
        bs = (gclr.getBlue() - bc) / n;
    }

    /**
     * Overwrites poly's points with device coordinates, so poly is already transformed after
     * drawPoly.
     */
    private void tfmPoly() {
        for (int i = 0; i < poly.npoints; i++) {
            int[] p = tfmPt(xpt == null ? poly.xpoints[i] : xpt[i], xpt == null ? poly.ypoints[i] : ypt[i]);
            poly.xpoints[i] = p[0];
            poly.ypoints[i] = p[1];
        }
    }

    /**
     * Reads the start, end and a third point on the arc. m1 and m2 are the slopes of the
     * perpendicular bisectors of chords 1-3 and 2-3. Equal slopes mean collinear points, which
     * give a straight two-point poly.
     */
    private void readArc() throws IOException {
        short x1 = in.readShort();
        short y1 = in.readShort();
        short x2 = in.readShort();
        short y2 = in.readShort();
        short x3 = in.readShort();
        short y3 = in.readShort();
        float m1 = (float) (x1 - x3) / (y3 - y1);
        float m2 = (float) (x2 - x3) / (y3 - y2);

        if ((y3 == y2 && y2 == y1) || m1 == m2) {
            poly = new Polygon();
            poly.addPoint(x1, y1);
            poly.addPoint(x2, y2);
            // The same line as arc points, with the duplicated final slot that makeArc adds.
            xpt = new float[]{x1, x2, x2};
            ypt = new float[]{y1, y2, y2};
            return;
        }

        float mx1 = (x1 + x3) / 2f;
        float my1 = (y1 + y3) / 2f;
        float mx2 = (x2 + x3) / 2f;
        float my2 = (y2 + y3) / 2f;

        // centre of the circle through the three points
        if (y3 == y2) {
            // A horizontal chord 2-3 has a vertical bisector at x = mx2, so the centre lies on it.
            // The next branch handles chord 1-3 the same way.
            cx = (int) mx2;
            cy = (int) (m1 * (mx2 - mx1) + my1);
        } else if (y3 == y1) {
            cx = (int) mx1;
            cy = (int) (m2 * (mx1 - mx2) + my2);
        } else {
            cx = (int) ((-m1 * mx1 + m2 * mx2 - my2 + my1) / (m2 - m1));
            cy = (int) (m1 * cx - m1 * mx1 + my1);
        }

        calcArc(x1, y1, x2, y2);
        float dt3 = (float) Math.atan2(cy - y3, x3 - cx);
        float dtt = dt - st;
        float twoPI = (float) Math.PI * 2;

        if (dt3 < 0) {
            dt3 += twoPI;
        }

        if (dt < st) {
            dtt += twoPI;
        }

        // d is the counter-clockwise sweep to the end minus the sweep to the third point. A
        // negative d means the third point lies off that sweep, so start and end are swapped. For
        // example, with start 0, end pi/2 and third point pi, the swap gives the arc from pi/2 to
        // 2*pi through pi.
        float d = dtt - (dt3 - st);
        if (dt3 < st) {
            d -= twoPI;
        }

        if (d < 0) {
            float tmp = st;
            st = dt;
            dt = tmp;
        }

        if (dt < st) {
            dt += twoPI;
        }

        makeArc();
    }

    private void readShape() throws Exception {
        // upper 3 bits: fill/style parameter, lower 5 bits: shape type
        int tag = in.read();
        style = tag >>> 5;
        tag &= 31;
        // Arc and oval points belong to one shape only, so later polys use their own points.
        xpt = ypt = null;

        // Type 0 is a group: a count followed by nested shapes, with no colour of its own.
        if (tag == 0) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                readShape();
            }
            return;
        }

        clr = readClr();

        switch (tag) {
            case 1: {
                drawLine(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                break;
            }
            case 2: {
                readArc();
                Rectangle r = poly.getBounds();
                rotate(in.readUnsignedShort() / 10000f, r.x + r.width / 2, r.y + r.height / 2);
                // Stops before the duplicated final slot that makeArc adds.
                for (int i = 0; i < xpt.length - 2; i++) {
                    drawLine(xpt[i], ypt[i], xpt[i + 1], ypt[i + 1]);
                }
                tfm = oldtfm;
                break;
            }
            case 3: {
                readArc();
                readFElem();
                // Arc fill masking in a rotated gradient uses the angle and ellipse test.
                circ = true;
                drawPoly();
                circ = false;
                tfm = oldtfm;
                break;
            }
            case 4: {
                // Circle: the radius, then the centre, with equal radii.
                r = yr = in.readShort();
                cx = in.readShort();
                cy = in.readShort();
                readOval();
                break;
            }
            case 5: {
                short tmpx = in.readShort();
                short tmpy = in.readShort();
                // A point is drawn as a zero-length line.
                drawLine(tmpx, tmpy, tmpx, tmpy);
                break;
            }
            case 6: {
                cx = in.readShort();
                cy = in.readShort();
                // Ellipse: the centre, then a corner whose offsets give the two radii.
                r = Math.abs(in.readShort() - cx);
                yr = Math.abs(in.readShort() - cy);
                readOval();
                break;
            }
            case 7: {
                int pc = in.readShort();
                poly = new Polygon();
                for (int i = 0; i < pc; i++) {
                    poly.addPoint(in.readShort(), in.readShort());
                }
                readFElem();
                drawPoly();
                tfm = oldtfm;
                break;
            }
            case 16: {
                poly = new Polygon();
                for (int i = 0; i < 3; i++) {
                    poly.addPoint(in.readShort(), in.readShort());
                }
                readFElem();
                drawPoly();
                tfm = oldtfm;
                break;
            }
            case 8: {
                poly = new Polygon();
                for (int i = 0; i < 3; i++) {
                    poly.addPoint(in.readShort(), in.readShort());
                }
                // Parallelogram: the fourth vertex is p2 - p1 + p0, so (0,0), (10,0) and (10,5)
                // add (0,5).
                poly.addPoint(poly.xpoints[2] - poly.xpoints[1] + poly.xpoints[0], poly.ypoints[2] - poly.ypoints[1] + poly.ypoints[0]);
                readFElem();
                drawPoly();
                tfm = oldtfm;
                break;
            }
            case 9: {
                // Pie: the centre, then start and end points. The centre closes the wedge and also
                // replaces the duplicated last arc slot.
                circ = true;
                cx = in.readShort();
                cy = in.readShort();
                calcArc(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                makeArc();
                poly.addPoint(cx, cy);
                xpt[xpt.length - 1] = cx;
                ypt[xpt.length - 1] = cy;
                readFElem();
                if (style == 4) {
                    style = 1;
                    Polygon p = poly;
                    float[] pxpt = xpt, pypt = ypt;
                    Color c = clr;
                    initGrad((int) r);
                    // The gradient shrinks the radius by one unit per step, one colour step each.
                    while (r > 0) {
                        nextclr();
                        clr = fclr;
                        makeArc();
                        xpt[xpt.length - 1] = cx;
                        ypt[xpt.length - 1] = cy;
                        poly.addPoint(cx, cy);
                        drawPoly();
                        r -= 1;
                    }
                    poly = p;
                    xpt = pxpt;
                    ypt = pypt;
                    clr = c;
                    style = 0;
                }
                drawPoly();
                tfm = oldtfm;
                circ = false;
                break;
            }
            case 10: {
                int pc = in.readShort();
                float[] pt = {in.readShort(), in.readShort()};
                for (int i = 1; i < pc; i++) {
                    // Arguments are evaluated left to right, so the previous point is passed
                    // before pt is overwritten with the next one.
                    drawLine(pt[0], pt[1], pt[0] = in.readShort(), pt[1] = in.readShort());
                }
                break;
            }
            case 11: {
                readRect(0);
                break;
            }
            case 12: {
                int n = in.read();
                int[] xpoints = new int[n];
                int[] ypoints = new int[n];
                poly = new Polygon(xpoints, ypoints, n);
                cx = in.readShort();
                cy = in.readShort();
                // Regular polygon: one vertex point sets the start angle and radius, and the n
                // points are spread evenly.
                int dx = in.readShort() - cx;
                int dy = cy - in.readShort();
                st = (float) Math.atan2(dy, dx);
                r = (float) Math.sqrt(dy * dy + dx * dx);
                dt = (float) (2 * Math.PI) / n;
                makePoly(0, 1);
                readFElem();
                if (style == 4) {
                    Polygon pp = poly;
                    Color c = clr;
                    style = 1;
                    initGrad((int) r);
                    while (r > 0) {
                        nextclr();
                        clr = fclr;
                        poly = new Polygon(xpoints, ypoints, n);
                        makePoly(0, 1);
                        drawPoly();
                        r -= 1;
                    }
                    poly = pp;
                    clr = c;
                    style = 0;
                }
                drawPoly();
                tfm = oldtfm;
                break;
            }
            case 13: {
                readRect(in.read());
                break;
            }
            case 14: {
                // Star: n tips, with the inner points inset by the given percent of the radius.
                int n = in.read();
                int inset = in.read();
                cx = in.readShort();
                cy = in.readShort();
                int dx = in.readShort() - cx;
                int dy = cy - in.readShort();
                st = (float) Math.atan2(dy, dx);
                r = (float) Math.sqrt(dy * dy + dx * dx);
                dt = (float) (2 * Math.PI) / n;
                makeStar(n, inset);
                readFElem();
                if (style == 4) {
                    Polygon pp = poly;
                    Color c = clr;
                    style = 1;
                    initGrad((int) r);
                    while (r > 0) {
                        nextclr();
                        clr = fclr;
                        makeStar(n, inset);
                        drawPoly();
                        r -= 1;
                    }
                    poly = pp;
                    clr = c;
                    style = 0;
                }
                drawPoly();
                tfm = oldtfm;
                break;
            }
            case 15: {
                int fi = in.read();
                // The style bits are passed as the font style.
                Font f = new Font(fntList[fi], style, fntSize[fi]);
                FontMetrics fm = getFontMetrics(f);
                String text = in.readUTF();
                int tx = in.readShort();
                int ty = in.readShort();
                int tw = fm.stringWidth(text);
                int th = fm.getHeight();
                int tcx = tx + tw / 2;
                int tcy = ty - fm.getAscent() + th / 2;
                int[] nxy = tfmPt(tcx, tcy);
                // Moves the baseline origin by how far the transform shifts the text's centre.
                nxy[0] = tx + (nxy[0] - tcx);
                nxy[1] = ty + (nxy[1] - tcy);
                angle = in.readUnsignedShort() / 10000f;
                if (angle == 0) {
                    g.setFont(f);
                    g.drawString(text, nxy[0], nxy[1]);
                } else {
                    // render text on an inverted background so rotImage can mask it by colour
                    Image oimg = img;
                    img = createImage(tw, th);
                    Graphics og = img.getGraphics();
                    og.setColor(new Color(~clr.getRGB()));
                    og.fillRect(0, 0, tw, th);
                    og.setColor(clr);
                    og.setFont(f);
                    og.drawString(text, 0, fm.getAscent());
                    // rotImage takes the top edge, so the baseline is raised by the ascent.
                    nxy[1] -= fm.getAscent();
                    poly = null;
                    rotImage(nxy[0], nxy[1], tw, th);
                    img = oimg;
                }
            }
        }
    }

}
