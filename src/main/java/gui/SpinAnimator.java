/*
 * Runs the spinner's animation loop on its own thread: it fades the spinner's alpha in or out over
 * the spinner's duration, rotates its segment areas by one segment per frame and repaints after
 * each step. All state lives in fields of the shared SpinnerPanel (alpha, animating, areas), which
 * this loop writes while painting reads them. A fade-in loop runs until its thread is interrupted.
 * A fade-out loop ends on its own once alpha reaches 0.
 */
package gui;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

final class SpinAnimator implements Runnable {
    private boolean fadingIn;
    private SpinnerPanel spinner;
    protected SpinAnimator(SpinnerPanel spinner, boolean fadeIn) {
        this.spinner = spinner;
        fadingIn = fadeIn;
    }


    public final void run() {
        Point2D.Double center = new Point2D.Double( spinner.getWidth() / 2.0, spinner.getHeight() / 2.0 );
        double segmentAngle = 2.0 * Math.PI / spinner.segments;
        AffineTransform segmentTurn = AffineTransform.getRotateInstance( segmentAngle, center.getX(), center.getY() );
        long nStart = System.currentTimeMillis();
        // A zero duration jumps straight to the final alpha, so neither division by duration below
        // is ever reached: fade-in skips the ramp and fade-out hits the final else and stops.
        if (spinner.duration == 0) {
            spinner.alpha = fadingIn ? 255 : 0;
        }

        spinner.animating = true;
        // While ramping up, rotation is held back and frames come every 10 ms so the fade looks
        // smooth.
        boolean rampUp = fadingIn && spinner.alpha < 255;

        while (!Thread.interrupted()) {
            // rotate the segments only once the fade-in is complete
            if (!rampUp) {
                for (Area area : spinner.areas) {
                    area.transform( segmentTurn );
                }
            }

            spinner.repaint();
            if (fadingIn) {
                if (spinner.alpha < 255) {
                    // Alpha grows linearly with elapsed time, e.g. 250 ms into a 500 ms duration
                    // gives 255 * 250 / 500 = 127.
                    spinner.alpha = (int) (255 * (System.currentTimeMillis() - nStart) / spinner.duration);
                    if (spinner.alpha >= 255) {
                        spinner.alpha = 255;
                        rampUp = false;
                    }
                }
            } else if (spinner.alpha > 0) {
                spinner.alpha = (int) (255 - (255 * (System.currentTimeMillis() - nStart) / spinner.duration));
                if (spinner.alpha <= 0) {
                    spinner.alpha = 0;
                    break;
                }
            } else {
                break;
            }

            try {
                // Outside the ramp, the frame delay comes from the frame rate, e.g. 30 frames per
                // second gives (int) 33.3 = 33 ms.
                Thread.sleep( rampUp ? 10 : (int) (1000.0f / spinner.frameRate) );
            } catch (InterruptedException e) {
                break;
            }

            Thread.yield();
        }

        // Only a finished fade-out clears the animating flag and detaches the spinner as its own
        // mouse listener.
        if (!fadingIn) {
            spinner.animating = false;
            spinner.repaint();
            spinner.removeMouseListener( spinner );
        }

    }
}
