package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows the product image with a ring of bars around it that SpinAnimator fades in, turns and
 * fades out, and the progress text below them. While it spins it takes the mouse events.
 */
public final class SpinnerPanel extends JPanel implements MouseListener {
    int                      segments   = 12;
    int                      duration   = 500;
    float                    frameRate  = 15.0f;
    volatile int             alpha      = 0;
    volatile boolean         animating  = false;
    Area[]                   areas      = new Area[ 0 ];
    private final BufferedImage image;
    private volatile String  progressText;
    private Thread           animation;

    public SpinnerPanel(final BufferedImage image) {
        this.image = image;
        setBackground( Color.WHITE );
    }

    /**
     * Builds the bars around the panel's centre and starts fading them in.
     */
    public final void start() {
        // Bars ring the centre of the current size, so start must come after layout; at 0 by 0
        // they ring the top-left corner.
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        Area[] bars = new Area[ segments ];
        for (int i = 0; i < segments; i++) {
            bars[ i ] = new Area( new RoundRectangle2D.Double( cx + 40, cy - 3, 16, 6, 6, 6 ) );
            // Bar i is turned i/segments of a full turn: with 12 segments the bars are 30 degrees
            // apart.
            bars[ i ].transform( AffineTransform.getRotateInstance( 2.0 * Math.PI * i / segments, cx, cy ) );
        }
        areas = bars;
        addMouseListener( this );
        animation = new Thread( new SpinAnimator( this, true ) );
        animation.start();
    }

    /**
     * Ends the spinning thread and fades the bars out.
     */
    public final void stop() {
        // Interrupt and join first, so the fade-out never runs beside the spinning thread.
        if (animation != null) {
            animation.interrupt();
            try {
                animation.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        animation = new Thread( new SpinAnimator( this, false ) );
        animation.start();
    }

    /**
     * Callable from any thread; null clears the text.
     */
    public final void setProgressText(final String text) {
        progressText = text;
        repaint();
    }

    protected final void paintComponent(final Graphics g) {
        super.paintComponent( g );
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        if (image != null) {
            g2.drawImage( image, (getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2, null );
        }
        if (animating) {
            // each bar a little darker than the one before, so the ring seems to turn
            for (int i = 0; i < areas.length; i++) {
                // Multiplying before dividing keeps the integer steps: alpha 255 with 12 bars
                // gives 21 for the first bar, 255 for the last.
                g2.setColor( new Color( 0, 0, 0, alpha * (i + 1) / areas.length ) );
                g2.fill( areas[ i ] );
            }
        }
        // Read once, so a setProgressText(null) from another thread can't reach drawString after
        // the check.
        String text = progressText;
        if (text != null) {
            g2.setColor( Color.DARK_GRAY );
            // Centred across the panel, baseline 8 pixels above the bottom edge.
            g2.drawString( text, (getWidth() - g2.getFontMetrics().stringWidth( text )) / 2, getHeight() - 8 );
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
