/*
 * Processing sketch that draws expanding ripple rings and drifting lily pads, each with sound. Key
 * presses, or single bytes read from a serial port, create rings at one of three spawn points, and
 * a shared 500 ms gate in t limits how often that can happen. Each frame, draw reads serial input,
 * grows and fades the rings, removes invisible ones, moves the lilies and lets them bounce off
 * each other. When a lily's outline crosses a ring, it plays a random sample and spawns a smaller
 * ring at its own centre. setup must run first, because it creates the empty arrays and the port
 * that draw uses.
 */
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class bloom_processing_arduino extends PApplet {

  Serial port;                         // Create an instance of the Serial class
  /**
   * Last byte read from the port. It is kept between frames, so ripples() keeps acting on it every
   * 500 ms until a different byte arrives.
   */
  int serialValue;
  /**
   * Bytes received between 255 markers, stored in order through index, which wraps to 0 after slot
   * 5.
   */
  int[] dataArray = new int[6];
  int index = 0;

  Ring[] rings;
  Ring[] ringsTemp;
  Lilly[] lilly;
  /**
   * Scratch references: checkHit uses testLilly and testLilly2, and checkBornPlace uses
   * checkLilly.
   */
  Lilly testLilly;
  Lilly testLilly2;
  Lilly checkLilly;

  AudioSample ripple1Sample;
  AudioSample ripple2Sample;
  AudioSample ripple3Sample;
  AudioSample ripple4Sample;
  AudioSample ripple5Sample;
  AudioSample ripple6Sample;
  AudioSample lilly1Sample;
  AudioSample lilly2Sample;
  AudioSample lilly3Sample;
  AudioSample lilly4Sample;
  Minim minim;


  PImage imagelilly;


          /**
           * Candidate position and diameter drawn by calculateXY, read by checkBornPlace and
           * passed to addLilly.
           */
          float coordX, coordY, diameter, radius;
          float minXvalue, maxXvalue, minYvalue, maxYvalue;
          /**
           * Time in ms before which no new ripple may start. Keys and serial input share this one
           * gate, so together they create at most one ripple per 500 ms.
           */
          float t = millis();

  
  public void setup(){
    
    frameRate(100);
    size(1024, 768);
    smooth();
    
    rings = new Ring[0];
    lilly = new Lilly[0];

    imagelilly = loadImage("ninfea2.png");

    minim = new Minim(this);
    ripple1Sample = minim.loadSample("rip1b.mp3");
    ripple2Sample = minim.loadSample("rip2b.mp3");
    ripple3Sample = minim.loadSample("rip3b.mp3");
    ripple4Sample = minim.loadSample("rip4.mp3");
    ripple5Sample = minim.loadSample("rip5.mp3");
    ripple6Sample = minim.loadSample("rip6.mp3");
    lilly1Sample = minim.loadSample("wlilly1.mp3");
    lilly2Sample = minim.loadSample("wlilly2.mp3");
    lilly3Sample = minim.loadSample("wlilly3.mp3");
    lilly4Sample = minim.loadSample("wlilly4.mp3");

  // Open the port that the board is connected to and use the same speed (9600 bps)
  port = new Serial(this, Serial.list()[1], 9600);

}

/**
 * Order matters: rings update before pruning so a ring that fades to invisible this frame is
 * dropped at once, and the black disc is drawn last so it covers everything at the right edge,
 * including the ring spawn points (for example (760,384) is 264 px from its centre, inside the 275
 * px radius).
 */
public void draw(){
  background(0);

  checkSerial();
  
  // Rectangle area delimiter
  strokeWeight(0);
  stroke(255);
  noFill();
  rect(0,0,width,height);
  noStroke();

  //Update ELLISSI
   for (int i=0; i<rings.length; i++) {
     if (rings[i] != null) rings[i].update();
   }

  // Remove ELLISSI
  ringsTemp = new Ring[0];
  // Keeps only visible rings, and replaces the array only if at least one ring was dropped.
  for (int i=0; i<rings.length; i++) {
     if(rings[i].visible == true) {
        ringsTemp = (Ring[]) append(ringsTemp, rings[i]);
     }
  }
  if(ringsTemp.length < rings.length) {
     rings = new Ring[ringsTemp.length];
     arraycopy(ringsTemp, rings);
     ringsTemp = null;
  }

  //Update Lilly
  for (int i=0; i<lilly.length; i++) {
    if (lilly[i] != null) lilly[i].update();
  }

  // Check hit Lilly against Lilly
  checkHit();
  
  //Last drawing / forma nera/
    stroke(255);
    fill(0);
    ellipse(width, height/2, 550, 550);
    noStroke();

}

  /**
   * a/s/d start large rings (target 1000) at the top, middle and bottom spawn points, and z/x/c
   * start small ones (target 400) there. Each ring key is ignored until the shared 500 ms gate has
   * passed.
   */
  public void keyPressed() {
    if(key == 'a' || key == 'A') {
      if (t < millis()) {
        addRing(875,158, 1000,random(100, 255));
        ripple4Sample.trigger();
        t = millis()+500;
      }
    }
    if(key == 's' || key == 'S') {
      if (t < millis()) {
        addRing(760,height/2,1000,random(100, 255));
        ripple5Sample.trigger();
        t = millis()+500;
      }
    }
    if(key == 'd' || key == 'D') {
      if (t < millis()) {
        addRing(875,610, 1000,random(100, 255));
        ripple6Sample.trigger();
        t = millis()+500;
      }
    }
    if(key == 'z' || key == 'Z') {
      if (t < millis()) {
        addRing(875,158, 400,random(100, 255));
        ripple1Sample.trigger();
        t = millis()+500;
      }
    }
    if(key == 'x' || key == 'X') {
      if (t < millis()) {
        addRing(760,height/2,400,random(100, 255));
        ripple2Sample.trigger();
        t = millis()+500;
      }
    }
    if(key == 'c' || key == 'C') {
      if (t < millis()) {
        addRing(875,610, 400,random(100, 255));
        ripple3Sample.trigger();
        t = millis()+500;
      }
    }

    // Add a new lilly pad
    if (key == 'l' || key == 'L') {
      // The first lily is placed directly. Later ones go through checkBornPlace so they do not
      // land on an existing pad.
      calculateXY();
        if(lilly.length > 0) {
          checkBornPlace();
        } else {
          addLilly(coordX, coordY, diameter);
        }
    }
  }

  public void checkSerial() {
    // Reads only one byte per frame, then clear() discards whatever else is waiting.
    if ( port.available() > 0) {  // If data is available,
    serialValue = port.read();         // read it and store it in serialValue
    println(serialValue);
    port.clear();

    // 255 marks the start of a group and resets the slot index.
    if(serialValue == 255) {
      index = 0;
    } else {
      dataArray[index] = serialValue;
      index++;
      if(index > dataArray.length-1) {
        index = 0;
      }
    }
  }
  // Runs on every frame, even when no byte arrived, using the last stored value.
  ripples();
}

  /**
   * Byte values 1, 2 and 3 make large rings at the top, middle and bottom, and 4, 5 and 6 make
   * small ones. The middle point sits 20 px higher than the one the keys use.
   */
  public void ripples() {
  if(serialValue == 3) {
    if (t < millis()) {
      addRing(875,610,1000,random(100, 255));
      ripple6Sample.trigger();
      println("ciao");
      t = millis()+500;
    }
  }
  if(serialValue == 2 && serialValue != 'a') {
    if (t < millis()) {
      addRing(760,height/2-20,1000,random(100, 255));
      ripple5Sample.trigger();
      println("hello");
      t = millis()+500;
    }
  }
  if(serialValue == 1) {
    if (t < millis()) {
      addRing(875,158,1000,random(100, 255));
      ripple4Sample.trigger();
      println("greta");
      t = millis()+500;
    }
  }
  if(serialValue == 6) {
    if (t < millis()) {
      addRing(875,610, 400,random(100, 255));
      ripple3Sample.trigger();
      println("teodoro");
      t = millis()+500;
    }
  }
  if(serialValue == 5) {
    if (t < millis()) {
      addRing(760,height/2-20,400,random(100, 255));
      ripple2Sample.trigger();
      println("ivo");
      t = millis()+500;
    }
  }
  if(serialValue == 4) {
    if (t < millis()) {
      addRing(875,158,400,random(100, 255));
      ripple1Sample.trigger();
      println("olmo");
      t = millis()+500;
    }
  }
}

  public void addLilly(float x, float y, float d) {
    lilly = (Lilly[]) append(lilly, new Lilly( x, y, d));
  }

  /**
   * Keeps drawing new candidates while any lily overlaps the current one. A hit redraws position
   * and size and forces another full pass, so earlier lilies are checked again against the new
   * candidate. After 1000 passes with a hit the spawn strip is taken as full, and no lily is added.
   */
  public void checkBornPlace() {
    int looping = 1;
    int tries = 0;
    while (looping == 1) {
      // una volta controllati tutti i cerchi se non ho mai hitato nessuno a questo giro metto uscita a zero, altimenti rimango a 1 e controllo di nuovo
      int noHit = 1;
        for (int j=0; j<lilly.length; j++) {
            checkLilly = lilly[j];
            // Box test: a candidate counts as a hit if its centre lies within reach on both axes.
            // For example, an existing pad of d=80 and a candidate of d=60 give reach 70.
            radius = checkLilly.d / 2;
            float reach = radius + diameter / 2;
            minXvalue = checkLilly.x - reach;
            maxXvalue = checkLilly.x + reach;
            minYvalue = checkLilly.y - reach;
            maxYvalue = checkLilly.y + reach;
            if(coordX < minXvalue || coordX > maxXvalue || coordY < minYvalue || coordY > maxYvalue) {
            } else {
              // Redrawing mid-pass means the remaining lilies in this pass are tested against the
              // new candidate.
              calculateXY();
              noHit = 0;
            }
         }
      if(noHit == 1)  looping = 0;
      else if(++tries == 1000) return;

    }
    addLilly(coordX, coordY, diameter);
  }

  public void calculateXY() {
    // On a 1024x768 window, x spans 450..698 and y spans 51..717. The 51 px margin is at least the
    // largest radius (50), so a new pad starts fully inside vertically.
    coordX = random(450, width-326);
    coordY = random(51, height-51);
    diameter = random(60, 100);
  }

  public void addRing(float x, float y, float dt, float alph) {
    rings = (Ring[]) append(rings, new Ring( x, y, dt, alph));
  }

  /**
   * Checks every ordered pair of lilies with a box test on the summed radii. Both orders are
   * visited, so both lilies in an overlapping pair reverse vertically, and they do so again on
   * every frame they still overlap.
   */
  public void checkHit() {
    for (int i=0; i<lilly.length; i++) {
        testLilly = lilly[i];

      for (int j=0; j<lilly.length; j++) {
          testLilly2 = lilly[j];
          if(testLilly != testLilly2) {

            float dy = abs(testLilly.y - testLilly2.y);
            float dx = abs(testLilly.x - testLilly2.x);

              if(dy <= testLilly.d/2+testLilly2.d/2) {
                if(dx <= testLilly.d/2+testLilly2.d/2) {
                  testLilly.speedY *= -1;
                  }
                }
            }
      }
    }
  }

  public void stop() {

    // Minim is stopped before the applet shuts down so its audio resources are released first.
    minim.stop();
    super.stop();
  }

  public void sound() {
    // random(1,5) stays below 5, so the truncated value is 1..4 and one of the four samples always
    // plays.
    float choice = PApplet.parseInt(random(1, 5));
    if(choice == 1) { lilly1Sample.trigger(); }
    else if( choice == 2) {  lilly2Sample.trigger(); }
    else if( choice == 3) {  lilly3Sample.trigger(); }
    else if( choice == 4) {  lilly4Sample.trigger();
    }
  }
  /**
   * A ring starts at d=2, grows toward its target dt and fades each frame, and draw discards it
   * once visible turns false.
   */
  class Ring {
    final bloom_processing_arduino applet;

     float x, y, d, r, dt, alph;
     boolean grow, visible;

     public void update() {
       grow();
       checkIntersect();
       display();
     }

     public void grow() {
      if(grow) {
        // At 4..7 px per frame, reaching dt=1000 takes about 180 frames, while a large ring fades
        // out in 67..170 frames, so large rings usually vanish before they stop growing.
        d += applet.random(4,7);
        r = d/2;
        if(d > dt) {
          grow = false;
        }
      }
     }

     public void display() {
       applet.noFill();
       applet.strokeWeight(3);
       // Fade per frame depends on the target: dt=1000 loses 1.5, and dt=400 loses 3.
       alph -= 0.5f + 1000/dt;
       if(alph <= 0) {
        visible = false;
       } else {
        applet.stroke(255,alph);
        applet.ellipse(x, y, d, d);
       }
       applet.noStroke();
     }

     public void checkIntersect() {
        for (int i=0; i<applet.rings.length; i++) {
            if(applet.rings[i] != this) intersect(this, applet.rings[i]);
        }
     }

     /**
      * Returns spot2 when the two outlines cross or touch, meaning |r1-r2| <= dist <= r1+r2. It
      * returns null when the circles are apart or one lies inside the other. Concentric circles of
      * equal radius pass both tests.
      */
     public Object intersect(Ring spot1, Ring spot2) {
       // Get distance between the Ring's centers
       float dx = spot1.x - spot2.x;
       float dy = spot1.y - spot2.y;

       float distSq = dx*dx + dy*dy;
       float dist = applet.sqrt(distSq);

       // Check for solutions
       if ((dist > (spot1.r + spot2.r))) return null; // no solution. Ring separate.
       if ((dist < applet.abs(spot1.r - spot2.r))) return null; // no solution. One Ring is contained in the other.

       // Find a and h
       float a = (spot1.d - spot2.d + distSq) / (2*dist);
       float h = applet.sqrt(spot1.d - a*a);

       // Find the intersection
       float px = spot1.x + a * (spot2.x - spot1.x)/dist;
       float py = spot1.y + a * (spot2.y - spot1.y)/dist;

       // Intersection coordinates
       float p1x = px + h * (spot2.y - spot1.y)/dist;
       float p1y = py - h * (spot2.x - spot1.x)/dist;
       float p2x = px - h * (spot2.y - spot1.y)/dist;
       float p2y = py + h * (spot2.x - spot1.x)/dist;

       return spot2;
  }

    private final void init() {
        grow = false;
        visible = false;
    }


    Ring(float x, float y, float dt, float alph) {
        applet = bloom_processing_arduino.this;
        init();
        this.x = x;
        this.y = y;
        // Keeps 1000/dt finite. A spawned ring whose computed target is 0 or less gets dt=1, which
        // makes it fade by about 1000 on its first display, so it disappears at once.
        if (dt < 1) dt = 1;
        this.dt = dt;
        this.alph = alph;
        d = 2;
        grow = true;
        visible = true;
    }

   }

  class Lilly {
    final bloom_processing_arduino applet;

    /**
     * m is the time before which ring hits are ignored, countimage is the fractional animation
     * frame, and costantimage is its signed step per frame.
     */
    float x, y, d, r, m, speedY, speedX, rangeY, counter, countimage, costantimage;
    PImage[] ani;

    public void update() {
      display();
      movement();
      // After a hit, the lily ignores rings for 1000 ms, so one crossing does not fire on every
      // frame.
      if(m < applet.millis()) {
        checkIntersect();
      }
    }

    public void display() {
      applet.noFill();
      applet.strokeWeight(1);
      applet.stroke(0,10);
      // The frame position moves by 0.01 per frame and turns back toward 1..11 outside it, so one
      // sweep takes about 1000 frames. Truncating it indexes ani 0..11.
      if (countimage < 1 || countimage > 11) { //partendo da 0-11 , questi sarebbero gli intervalli
                          costantimage = countimage < 1 ? applet.abs(costantimage) : -applet.abs(costantimage);}
      countimage += costantimage;
       // The top-left offset of d/2 makes (x,y) the centre of the pad.
       applet.image(ani[PApplet.parseInt(countimage)],x-d/2, y-d/2,d,d);

    }

    /**
     * Vertical motion reverses at the window edges and after rangeY frames, with rangeY then
     * redrawn in 200..height/2. Horizontal drift only moves left and stops once x is within 64+r
     * of the left edge.
     */
    public void movement() {
      // Swimming
      if((y<=r) || (y>=(applet.height-r))) speedY *= -1;
      y += speedY;
      counter += 1;
      if(counter > rangeY) {
        counter = 0;
        speedY *= -1;
        rangeY = applet.random(200,applet.height/2);
      }


      if(x > (64+r)) x -= speedX;
    }

    /**
     * Every ring crossed in this call adds its own sound and child ring. The child is centred on
     * the lily, with target (dt-d)/2 and alpha 10 below the parent's. For example, a parent with
     * dt=1000 at d=300 spawns a child with target 350. The child starts inside the lily, so this
     * same loop does not count it as a hit.
     */
    public void checkIntersect() {
        for (int i=0; i<applet.rings.length; i++) {
            if(intersect(this, applet.rings[i]) != null) {
                m = applet.millis()+1000;
                applet.sound();

                applet.addRing(x, y, (applet.rings[i].dt - applet.rings[i].d)/2, applet.rings[i].alph-10);
            }
        }
    }
    /*REAL INTERSECTION OF CIRCLES*/
    public Object intersect(Lilly lily, Ring spot2) {

      // Get distance between the points
      float dx = lily.x - spot2.x;
      float dy = lily.y - spot2.y;

      float distSq = dx*dx + dy*dy;
      float dist = applet.sqrt(distSq);

      // Check for solutions
      if ((dist > (lily.r + spot2.r))) return null; // no solution.
      if ((dist < applet.abs(lily.r - spot2.r))) return null; // no solution.

      // Find a and h
      float a = (lily.d - spot2.d + distSq) / (2*dist);
      float h = applet.sqrt(lily.d - a*a);

      // Find the intersection
      float px = lily.x + a * (spot2.x - lily.x)/dist;
      float py = lily.y + a * (spot2.y - lily.y)/dist;

      // Intersection coordinates
      float p1x = px + h * (spot2.y - lily.y)/dist;
      float p1y = py - h * (spot2.x - lily.x)/dist;
      float p2x = px - h * (spot2.y - lily.y)/dist;
      float p2y = py + h * (spot2.x - lily.x)/dist;

      return spot2;
  }

    /**
     * Each new lily loads its own copies of ninfea1..12 into ani[0..11] when it is constructed.
     */
    public void loadImages() {
      for (int i=1; i<13; i++) {
        String name;
        name = "ninfea"+i+".png";
        ani[i-1] = applet.loadImage(name);
      }
    }
    private final void init() {
        m = applet.millis();
        // Vertical speed is drawn from [0,0.5) and leftward drift from [0,0.1) px per frame.
        speedY = applet.random(0.5f);
        speedX = applet.random(0.1f);
        rangeY = 100;
        counter = 0;
      costantimage=0.01f;
    }


    /**
     * ani must be allocated before loadImages fills it. The starting frame is a whole number from
     * 0..11.
     */
    Lilly(float x, float y, float d) {
        applet = bloom_processing_arduino.this;
        init();
        this.x = x;
        this.y = y;
        this.d = d;
        r = this.d/2;
        ani = new PImage[12];
        loadImages();
        countimage = PApplet.parseInt(applet.random(12));
    }

   }

static public void main(String args[]) {
    // Starts the sketch by passing its class name to Processing.
    PApplet.main(new String[] { "bloom_processing_arduino" });
  }
}
