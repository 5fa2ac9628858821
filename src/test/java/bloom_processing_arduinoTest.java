import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the sketch as main starts it, under Xvfb, with the stand-ins up (stubs/run mvn test):
 * the board's end of the serial pair is /dev/rfcomm0, and sound goes to ALSA's null device.
 * The sketch's loop is held with noLoop(), and each frame is one redraw(), so the tests and
 * the animation thread take turns. The tests run in name order, so stop() runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class bloom_processing_arduinoTest {

  static bloom_processing_arduino sketch;
  static FileOutputStream board;

  @BeforeClass
  public static void startSketch() throws Exception {
    bloom_processing_arduino.main(new String[0]);
    for (int i = 0; i < 600 && (sketch == null || sketch.frameCount < 1); i++) {
      Thread.sleep(50);
      for (Frame f : Frame.getFrames()) if (sketch == null) sketch = find(f);
    }
    assertNotNull("the sketch did not start", sketch);
    sketch.noLoop();
    Thread.sleep(300);
    board = new FileOutputStream("/dev/rfcomm0");
  }

  static bloom_processing_arduino find(Component c) {
    if (c instanceof bloom_processing_arduino) return (bloom_processing_arduino) c;
    if (c instanceof Container) {
      for (Component k : ((Container) c).getComponents()) {
        bloom_processing_arduino s = find(k);
        if (s != null) return s;
      }
    }
    return null;
  }

  @Before
  public void clearPond() {
    sketch.rings = new bloom_processing_arduino.Ring[0];
    sketch.lilly = new bloom_processing_arduino.Lilly[0];
    sketch.serialValue = 0;
    sketch.t = 0;
    sketch.port.clear();
  }

  static void frames(int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      int fc = sketch.frameCount;
      sketch.redraw();
      for (int w = 0; sketch.frameCount == fc; w++) {
        assertTrue("no frame was drawn", w < 2000);
        Thread.sleep(1);
      }
    }
  }

  /** Writes one byte at the board's end and draws frames until the sketch has read it. */
  static void send(int value) throws Exception {
    board.write(value);
    board.flush();
    for (int i = 0; sketch.serialValue != value; i++) {
      assertTrue("byte " + value + " was not read", i < 300);
      frames(1);
    }
  }

  static void press(char k) {
    sketch.key = k;
    sketch.keyPressed();
  }

  static void assertRing(bloom_processing_arduino.Ring r, float x, float y, float dt) {
    assertEquals(x, r.x, 0);
    assertEquals(y, r.y, 0);
    assertEquals(dt, r.dt, 0);
  }

  @Test
  public void start() {
    assertEquals(1024, sketch.width);
    assertEquals(768, sketch.height);
    Object[] samples = { sketch.ripple1Sample, sketch.ripple2Sample, sketch.ripple3Sample,
        sketch.ripple4Sample, sketch.ripple5Sample, sketch.ripple6Sample, sketch.lilly1Sample,
        sketch.lilly2Sample, sketch.lilly3Sample, sketch.lilly4Sample };
    for (Object s : samples) assertNotNull(s);
    assertTrue(sketch.imagelilly.width > 0);
    for (int i = 1; i < 13; i++) assertTrue(sketch.loadImage("ninfea" + i + ".png").width > 0);
    assertEquals("/dev/rfcomm1", sketch.port.port.getPortName());
    assertTrue(sketch.port.port.isOpened());
  }

  @Test
  public void keyboardRipples() {
    Object[][] keys = { { 'a', 875, 158, 1000 }, { 's', 760, 384, 1000 }, { 'd', 875, 610, 1000 },
        { 'z', 875, 158, 400 }, { 'x', 760, 384, 400 }, { 'c', 875, 610, 400 } };
    for (Object[] k : keys) {
      char c = (Character) k[0];
      for (char typed : new char[] { c, Character.toUpperCase(c) }) {
        clearPond();
        press(typed);
        assertEquals("key " + typed, 1, sketch.rings.length);
        assertRing(sketch.rings[0], (Integer) k[1], (Integer) k[2], (Integer) k[3]);
        assertTrue(sketch.rings[0].alph >= 100 && sketch.rings[0].alph <= 255);
      }
    }
    // a second ripple key within 500 ms adds nothing
    press('s');
    assertEquals(1, sketch.rings.length);

    clearPond();
    press('q');
    assertEquals(0, sketch.rings.length);
  }

  @Test(timeout = 20000)
  public void lilyPads() {
    for (int n = 1; n <= 6; n++) {
      press('l');
      assertEquals(n, sketch.lilly.length);
    }
    // the spawn strip fills up; further presses add nothing and return
    for (int n = 0; n < 100; n++) press('l');
    assertTrue(sketch.lilly.length < 100);
    for (bloom_processing_arduino.Lilly a : sketch.lilly) {
      assertTrue(a.x >= 450 && a.x <= 698);
      assertTrue(a.y >= 51 && a.y <= 717);
      assertTrue(a.d >= 60 && a.d <= 100);
      for (int i = 0; i < 12; i++) assertTrue(a.ani[i].width > 0);
      for (bloom_processing_arduino.Lilly b : sketch.lilly) {
        float reach = a.d / 2 + b.d / 2;
        if (a != b) {
          assertTrue("overlapping lilies",
              Math.abs(a.x - b.x) > reach || Math.abs(a.y - b.y) > reach);
        }
      }
    }
  }

  @Test
  public void boardInput() throws Exception {
    int[][] values = { { 1, 875, 158, 1000 }, { 2, 760, 364, 1000 }, { 3, 875, 610, 1000 },
        { 4, 875, 158, 400 }, { 5, 760, 364, 400 }, { 6, 875, 610, 400 } };
    for (int[] v : values) {
      clearPond();
      send(v[0]);
      assertEquals("byte " + v[0], 1, sketch.rings.length);
      assertRing(sketch.rings[0], v[1], v[2], v[3]);
      // the value keeps acting, spaced by the cooldown
      frames(2);
      assertEquals("byte " + v[0] + " within the cooldown", 1, sketch.rings.length);
      while (sketch.millis() <= sketch.t) Thread.sleep(10);
      frames(1);
      assertEquals("byte " + v[0] + " after the cooldown", 2, sketch.rings.length);
    }

    // keys and the board share the cooldown
    clearPond();
    press('a');
    send(3);
    assertEquals(1, sketch.rings.length);

    // 255 starts a packet; other bytes fill dataArray, wrapping after 6; none of these is a command
    clearPond();
    for (int b : new int[] { 255, 0, 9, 10, 11, 12, 13, 14 }) send(b);
    assertArrayEquals(new int[] { 14, 9, 10, 11, 12, 13 }, sketch.dataArray);
    assertEquals(1, sketch.index);
    send(255);
    assertEquals(0, sketch.index);
    assertEquals(0, sketch.rings.length);
  }

  @Test
  public void rings() throws Exception {
    sketch.addRing(500, 300, 100, 1000);
    bloom_processing_arduino.Ring r = sketch.rings[0];
    assertEquals(2, r.d, 0);
    frames(1);
    // fades by 0.5 + 1000/dt a frame from the alpha it is given
    assertEquals(1000 - 10.5f, r.alph, 0);
    assertTrue(r.d >= 6 && r.d < 9);
    frames(94);
    assertFalse(r.grow);
    assertTrue(r.d > 100 && r.d <= 107);
    assertEquals(1000 - 95 * 10.5f, r.alph, 0);
    assertEquals(1, sketch.rings.length);
    frames(1);
    assertEquals(0, sketch.rings.length);
  }

  @Test
  public void lilies() throws Exception {
    sketch.addLilly(110, 384, 80);
    sketch.addLilly(300, 40, 80);
    sketch.addLilly(300, 728, 80);
    float[] speedY = { 0, -1, 1 };
    for (int i = 0; i < 3; i++) {
      sketch.lilly[i].speedX = 2;
      sketch.lilly[i].speedY = speedY[i];
    }
    frames(1);
    assertEquals(108, sketch.lilly[0].x, 0);
    // turned at the top and bottom edges
    assertEquals(1, sketch.lilly[1].speedY, 0);
    assertEquals(41, sketch.lilly[1].y, 0);
    assertEquals(-1, sketch.lilly[2].speedY, 0);
    frames(9);
    // drifts left until x reaches 64 + r
    assertEquals(104, sketch.lilly[0].x, 0);

    clearPond();
    sketch.addLilly(300, 300, 80);
    sketch.addLilly(300, 370, 80);
    sketch.addLilly(300, 100, 80);
    for (int i = 0; i < 3; i++) sketch.lilly[i].speedY = i == 1 ? -1 : 1;
    frames(1);
    // the two that touch both turn; the third goes on
    assertEquals(-1, sketch.lilly[0].speedY, 0);
    assertEquals(1, sketch.lilly[1].speedY, 0);
    assertEquals(1, sketch.lilly[2].speedY, 0);
  }

  @Test
  public void echo() throws Exception {
    sketch.addLilly(500, 400, 80);
    bloom_processing_arduino.Lilly lily = sketch.lilly[0];
    lily.speedX = 0;
    lily.speedY = 0;
    sketch.addRing(560, 400, 1000, 200);
    for (int i = 0; sketch.rings.length < 2; i++) {
      assertTrue("no echo", i < 100);
      frames(1);
    }
    bloom_processing_arduino.Ring parent = sketch.rings[0];
    bloom_processing_arduino.Ring echo = sketch.rings[1];
    assertRing(echo, 500, 400, (parent.dt - parent.d) / 2);
    assertEquals(parent.alph - 10, echo.alph, 0);

    // the ring still crosses the lily, but the lily waits a second
    frames(3);
    assertEquals(2, sketch.rings.length);
    lily.m = 0;
    frames(1);
    assertEquals(3, sketch.rings.length);
  }

  @Test
  public void stop() throws Exception {
    assertTrue(audioOutputs() > 0);
    sketch.stop();
    assertTrue(sketch.paused);
    for (int i = 0; audioOutputs() > 0; i++) {
      assertTrue("Minim's outputs are still open", i < 200);
      Thread.sleep(10);
    }
  }

  static int audioOutputs() {
    int n = 0;
    for (Thread th : Thread.getAllStackTraces().keySet()) {
      if (th.isAlive() && th.getClass().getName().equals("ddf.minim.javasound.JSAudioOutput")) n++;
    }
    return n;
  }
}
