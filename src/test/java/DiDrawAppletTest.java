import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DiDrawApplet as its applet viewer does: the test is the host, giving the parameters and a
 * document base on a temp folder, and recording showStatus and showDocument. The applet sits in a
 * Frame so that createImage works, and is painted into a BufferedImage to read its pixels.
 */
public class DiDrawAppletTest {

    private static final int WHITE = 0xffffff, BLACK = 0, RED = 0xff0000, BLUE = 0x0000ff;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Frame frame = new Frame();
    private final List<String> status = new ArrayList<>();
    private final List<URL> shown = new ArrayList<>();

    @Before
    public void makeFrameDisplayable() {
        frame.setLayout(null);
        frame.addNotify();
    }

    @After
    public void disposeFrame() {
        frame.dispose();
    }

    /**
     * Saves the drawing as d.ddw, passes file=d.ddw and the name and value pairs in params, sizes
     * the applet w by h and calls init.
     */
    private DiDrawApplet start(Drawing drawing, int w, int h, String... params) throws Exception {
        drawing.save(new File(dir.getRoot(), "d.ddw"));
        Map<String, String> map = new HashMap<>();
        map.put("file", "d.ddw");
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        URL base = dir.getRoot().toURI().toURL();
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppletStub.class, AppletContext.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getParameter":
                    return map.get(args[0]);
                case "getDocumentBase":
                case "getCodeBase":
                    return base;
                case "getAppletContext":
                    return proxy;
                case "isActive":
                    return true;
                case "showStatus":
                    status.add((String) args[0]);
                    return null;
                case "showDocument":
                    shown.add((URL) args[0]);
                    return null;
                default:
                    return null;
            }
        });
        DiDrawApplet applet = new DiDrawApplet();
        applet.setStub((AppletStub) host);
        frame.add(applet);
        applet.setBounds(0, 0, w, h);
        applet.init();
        return applet;
    }

    /**
     * Paints the applet onto white with a black pen, as the host clears and paints it.
     */
    private static BufferedImage paint(DiDrawApplet applet) {
        BufferedImage img = new BufferedImage(Math.max(applet.getWidth(), 1), Math.max(applet.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        applet.paint(g);
        return img;
    }

    private static int rgb(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xffffff;
    }

    /**
     * Whether (x, y) or one of its eight neighbours has colour c, for thin lines whose pixels may
     * round either way.
     */
    private static boolean near(BufferedImage img, int x, int y, int c) {
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (rgb(img, x + i, y + j) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertReddish(BufferedImage img, int x, int y, boolean red) {
        Color c = new Color(img.getRGB(x, y));
        assertEquals("(" + x + "," + y + ") is " + c, red, c.getRed() > 200 && c.getBlue() < 55);
        assertEquals("(" + x + "," + y + ") is " + c, !red, c.getBlue() > 200 && c.getRed() < 55);
    }

    @Test
    public void job1ScalesDrawingUniformlyToFitAppletOrTakesItsSize() throws Exception {
        // A 200x100 drawing with a solid red rectangle from (20,20) to (60,40): tag 1<<5 | 11,
        // outline 0, corners, angle 0, fill 1.
        Drawing d = Drawing.of(200, 100, WHITE, 1).palette(BLACK, RED).b(1 << 5 | 11, 0).s(20, 20, 60, 40, 0).b(1);
        BufferedImage img = paint(start(d, 400, 300));
        // The scale is min(2, 3) = 2 on both axes.
        assertEquals(RED, rgb(img, 80, 60));
        assertEquals(RED, rgb(img, 118, 78));
        assertEquals(WHITE, rgb(img, 124, 60));
        assertEquals(WHITE, rgb(img, 80, 84));

        DiDrawApplet own = start(d, 0, 0);
        assertEquals(200, own.getWidth());
        assertEquals(100, own.getHeight());
        img = paint(own);
        assertEquals(RED, rgb(img, 40, 30));
        assertEquals(WHITE, rgb(img, 80, 60));
    }

    @Test
    public void job2DrawsEveryShapeKind() throws Exception {
        // Lines in blue (palette 2); closed shapes filled red (1) with a black outline (0). The
        // last two shapes stand in a group.
        Drawing d = Drawing.of(480, 300, WHITE, 15, "Dialog", 40).palette(BLACK, RED, BLUE)
                .b(1, 2).s(10, 10, 70, 10)                          // line
                .b(2, 2).s(90, 50, 150, 50, 120, 20, 0)             // arc over its top
                .b(1 << 5 | 3, 0).s(230, 50, 170, 50, 200, 80, 0).b(1) // closed arc, lower half
                .b(1 << 5 | 4, 0).s(25, 280, 50, 0).b(1)            // circle of radius 25
                .b(5, 2).s(350, 50)                                 // point
                .b(1 << 5 | 6, 0).s(420, 50, 450, 65, 0).b(1)       // ellipse with radii 30 and 15
                .b(1 << 5 | 7, 0).s(4, 40, 110, 70, 140, 40, 170, 10, 140, 0).b(1) // polygon
                .b(1 << 5 | 16, 0).s(90, 170, 150, 170, 120, 110, 0).b(1) // triangle
                .b(1 << 5 | 8, 0).s(170, 110, 220, 110, 250, 170, 0).b(1) // parallelogram
                .b(1 << 5 | 9, 0).s(300, 140, 340, 140, 300, 100, 0).b(1) // pie, upper right
                .b(10, 2).s(3, 360, 110, 400, 170, 440, 110)        // polyline
                .b(1 << 5 | 11, 0).s(10, 200, 70, 260, 0).b(1)      // rectangle
                .b(1 << 5 | 12, 0).b(6).s(120, 230, 150, 230, 0).b(1) // hexagon
                .b(1 << 5 | 13, 0).b(15).s(170, 200, 250, 260, 0).b(1) // rounded rectangle
                .b(0).i(2)                                          // group
                .b(1 << 5 | 14, 0).b(5, 50).s(300, 230, 300, 200, 0).b(1) // star, tip up
                .b(1 << 5 | 15, 2).b(0).utf("Hi").s(360, 260, 0);   // bold text, font 0
        BufferedImage img = paint(start(d, 480, 300));

        assertEquals(BLUE, rgb(img, 40, 10));
        assertTrue(near(img, 120, 20, BLUE));
        assertFalse(near(img, 120, 80, BLUE));
        assertEquals(RED, rgb(img, 200, 65));
        assertEquals(WHITE, rgb(img, 200, 35));
        assertEquals(RED, rgb(img, 280, 50));
        assertEquals(WHITE, rgb(img, 280, 20));
        assertEquals(BLUE, rgb(img, 350, 50));
        assertEquals(RED, rgb(img, 445, 50));
        assertEquals(WHITE, rgb(img, 420, 30));
        assertEquals(RED, rgb(img, 40, 140));
        assertEquals(WHITE, rgb(img, 15, 115));
        assertEquals(RED, rgb(img, 120, 150));
        assertEquals(WHITE, rgb(img, 95, 115));
        assertEquals(RED, rgb(img, 210, 140));
        assertEquals(WHITE, rgb(img, 175, 165));
        assertEquals(RED, rgb(img, 315, 125));
        assertEquals(WHITE, rgb(img, 285, 155));
        assertTrue(near(img, 380, 140, BLUE));
        assertEquals(RED, rgb(img, 40, 230));
        assertEquals(RED, rgb(img, 120, 230));
        assertEquals(WHITE, rgb(img, 120, 202));
        assertEquals(RED, rgb(img, 210, 230));
        assertEquals(RED, rgb(img, 172, 230));
        assertEquals(WHITE, rgb(img, 171, 201));
        assertEquals(RED, rgb(img, 300, 230));
        assertEquals(RED, rgb(img, 300, 206));
        assertEquals(WHITE, rgb(img, 284, 208));

        // The text matches "Hi" drawn in bold Dialog 40 at its baseline origin, pixel for pixel.
        BufferedImage ref = new BufferedImage(480, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = ref.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 300);
        g.setColor(Color.BLUE);
        g.setFont(new Font("Dialog", Font.BOLD, 40));
        g.drawString("Hi", 360, 260);
        int ink = 0;
        for (int x = 350; x < 480; x++) {
            for (int y = 200; y < 300; y++) {
                assertEquals("(" + x + "," + y + ")", rgb(ref, x, y), rgb(img, x, y));
                ink += rgb(ref, x, y) == BLUE ? 1 : 0;
            }
        }
        assertTrue(ink > 100);
    }

    @Test
    public void job3FillsEachStyleAndRotates() throws Exception {
        // Gradient styles give the end colour (blue) before the start colour (red).
        Drawing d = Drawing.of(500, 100, WHITE, 6).palette(BLACK, RED, BLUE)
                .b(11, 0).s(10, 20, 70, 80, 0)                      // outline
                .b(1 << 5 | 11, 0).s(90, 20, 150, 80, 0).b(1)       // solid
                .b(2 << 5 | 11, 0).s(170, 20, 230, 80, 0).b(2, 1)   // horizontal gradient
                .b(3 << 5 | 11, 0).s(250, 20, 310, 80, 0).b(2, 1)   // vertical gradient
                .b(4 << 5 | 11, 0).s(330, 20, 390, 80, 0).b(2, 1)   // concentric
                .b(2 << 5 | 11, 0).s(420, 30, 480, 50, 15708).b(2, 1); // horizontal, turned by pi/2
        BufferedImage img = paint(start(d, 500, 100));

        assertEquals(WHITE, rgb(img, 40, 50));
        assertEquals(BLACK, rgb(img, 10, 50));
        assertEquals(RED, rgb(img, 120, 50));
        assertReddish(img, 173, 50, true);
        assertReddish(img, 227, 50, false);
        assertReddish(img, 280, 23, true);
        assertReddish(img, 280, 77, false);
        assertReddish(img, 333, 50, true);
        assertReddish(img, 360, 50, false);
        // Turned about its centre (450,40), the 60x20 box stands 20 wide and 60 high, its left end
        // (red) now at the top.
        assertReddish(img, 450, 14, true);
        assertReddish(img, 450, 66, false);
        assertEquals(WHITE, rgb(img, 425, 40));
    }

    @Test
    public void job4BgcolorOverridesFileBackgroundWithOrWithoutHash() throws Exception {
        Drawing d = Drawing.of(50, 50, WHITE, 0).palette();
        assertEquals(WHITE, rgb(paint(start(d, 50, 50)), 25, 25));
        assertEquals(0x00ff00, rgb(paint(start(d, 50, 50, "bgcolor", "#00ff00")), 25, 25));
        assertEquals(0x123456, rgb(paint(start(d, 50, 50, "bgcolor", "123456")), 25, 25));
    }

    @Test
    public void job5TextPaintedWithoutDrawingAndShownAsStatus() throws Exception {
        // A file that starts with byte 17 rather than 16 is no drawing.
        DiDrawApplet applet = start(new Drawing().b(17).s(50, 50), 100, 20, "text", "Hello");
        BufferedImage img = paint(applet);
        int ink = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 12; y++) {
                ink += rgb(img, x, y) == BLACK ? 1 : 0;
            }
        }
        assertTrue(ink > 10);
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        assertEquals(List.of("Hello"), status);
        // A file cut short is no drawing either, and run stops waiting for the missing bytes.
        Drawing whole = Drawing.of(50, 50, WHITE, 1).palette(BLACK).b(1 << 5 | 11, 0).s(10, 10, 40, 40, 0).b(1);
        whole.save(new File(dir.getRoot(), "whole.ddw"));
        byte[] b = Files.readAllBytes(dir.getRoot().toPath().resolve("whole.ddw"));
        Files.write(dir.getRoot().toPath().resolve("cut.ddw"), Arrays.copyOf(b, b.length / 2));
        start(whole, 50, 50, "file", "cut.ddw");
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(t.getValue()).contains("DiDrawApplet.run(")) {
                t.getKey().join(2000);
                assertFalse(t.getKey().isAlive());
            }
        }
    }

    @Test
    public void job6HrefOpensOnClickOnly() throws Exception {
        DiDrawApplet applet = start(Drawing.of(50, 50, WHITE, 0).palette(), 50, 50, "href", "page.html");
        assertEquals(Cursor.HAND_CURSOR, applet.getCursor().getType());
        // Entering holds no modifier inside 0x1f4, so it only shows the status.
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        assertEquals(List.of("page.html"), status);
        assertEquals(List.of(), shown);
        // Button 2 alone sets modifier 8, outside the mask.
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON2_MASK, 5, 5, 1, false));
        assertEquals(List.of(), shown);
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(List.of(new URL(dir.getRoot().toURI().toURL(), "page.html")), shown);
    }

    @Test
    public void paletteOverTwoHundredFiftySixColoursUsesTwoByteIndexes() throws Exception {
        int[] colors = new int[300];
        colors[299] = RED;
        Drawing d = Drawing.of(50, 50, WHITE, 1).palette(colors).b(1 << 5 | 11).s(0, 10, 10, 40, 40, 0, 299);
        assertEquals(RED, rgb(paint(start(d, 50, 50)), 25, 25));
    }

    @Test
    public void shapeAfterCircleUsesItsOwnPoints() throws Exception {
        Drawing d = Drawing.of(100, 60, WHITE, 2).palette(BLACK, RED)
                .b(4, 0).s(20, 30, 30, 0)
                .b(1 << 5 | 11, 0).s(60, 10, 90, 50, 0).b(1);
        assertEquals(RED, rgb(paint(start(d, 100, 60)), 75, 30));
    }

    @Test
    public void collinearArcIsDrawnAsLine() throws Exception {
        Drawing d = Drawing.of(200, 100, WHITE, 3).palette(BLACK, RED, BLUE)
                .b(3, 0).s(10, 20, 190, 20, 100, 20, 0)
                .b(2, 2).s(10, 50, 190, 50, 100, 50, 0)
                .b(1 << 5 | 11, 0).s(20, 60, 60, 90, 0).b(1);
        BufferedImage img = paint(start(d, 200, 100));
        assertEquals(BLACK, rgb(img, 100, 20));
        assertEquals(BLUE, rgb(img, 100, 50));
        assertEquals(RED, rgb(img, 40, 75));
    }
}
