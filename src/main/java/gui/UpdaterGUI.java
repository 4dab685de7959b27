/*
 * Shows the update progress window: a spinner with the product image on the left and a checklist
 * of update steps on the right. main sets up fonts and look and feel, then queues a LauncherTask.
 * The constructor parses the command line into product, version, install path and options, builds
 * the window, starts the spinner and starts an UpdateWorker. Other classes read the parsed values
 * through the getters. They advance the checklist through completeStep and the package-visible
 * completedSteps and refreshSteps, and write log lines through log, which queues each message on
 * the Swing event thread. Closing the window asks for confirmation, and reopen starts the product
 * again and exits.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;

public class UpdaterGUI extends JFrame implements WindowListener {
    private final SpinnerPanel spinner;
    private static URL           warningIconUrl       = UpdaterGUI.class.getResource( "/icons/warning.png" );
    private static URL           confirmationIconUrl  = UpdaterGUI.class.getResource( "/icons/confirmation.png" );
    public static URL           errorIconUrl         = UpdaterGUI.class.getResource( "/icons/error.png" );
    private static URL           checkedIconUrl       = UpdaterGUI.class.getResource( "/icons/checked.png" );
    private static URL           uncheckedIconUrl     = UpdaterGUI.class.getResource( "/icons/unchecked.png" );
    private String product;
    private String version;
    private String path;
    /**
     * Number of finished steps; refreshSteps marks this many labels as checked and the next one as
     * current.
     */
    int             completedSteps       = 0;
    private String  proxyPort;
    private String  proxyIp;
    final JPanel            stepsPanel;
    private final URL       logoUrl       = UpdaterGUI.class.getResource( "/icons/updaterLogo.png" );
    private boolean         noDelete      = false;
    boolean                 testMode      = false;
    private boolean         development   = false;
    /**
     * Shared with other classes in the package; this class never writes to it.
     */
    final StringBuffer   textBuffer    = new StringBuffer();
    /**
     * Stays null unless the -log argument opened the log dialog; reopen uses it to decide whether
     * to exit.
     */
    JTextArea               logArea;

    /**
     * OS flags come from substring checks on os.name; the Windows check accepts either
     * capitalisation.
     */
    public static boolean   isLinux       = System.getProperty( "os.name" ).contains( "Linux" );
    public static boolean   isMac         = System.getProperty( "os.name" ).contains( "Mac" );
    public static boolean   isWindows     = System.getProperty( "os.name" ).contains( "Windows" ) || System.getProperty( "os.name" ).contains( "windows" );

    private final BufferedImage productImage;
    /**
     * Returns the first preferred family that is installed, by exact name match against every
     * installed font's family, falling back to the logical Dialog font.
     */
    private static String findFont() {
        Font[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        Vector nameVector = new Vector( fontList.length );
        for (Font font : fontList) {
            nameVector.add( font.getFamily() );
        }
        if (nameVector.contains( "Lucida Grande" )) {
            return "Lucida Grande";
        }

        if (nameVector.contains( "Tahoma" )) {
            return "Tahoma";
        }

        if (nameVector.contains( "Arial" )) {
            return "Arial";
        }

        if (nameVector.contains( "Helvetica" )) {
            return "Helvetica";
        }

        if (nameVector.contains( "sans-serif" )) {
            return "sans-serif";
        }

        return Font.DIALOG;
    }

    /**
     * Can be called from any thread, because the work is handed to a StartTask on the event
     * thread.
     */
    public final void completeStep() {
        EventQueue.invokeLater( new StartTask( this ) );
    }
    private final String[] stepLabels;
    /**
     * Constructing the frame does the whole startup: it parses arguments, builds the layout, shows
     * the window, then starts the spinner and the worker thread.
     */
    public UpdaterGUI(final String[] args) {
        super( "Examplesoft Update" );
        log( "Examplesoft Updater " + getUpdaterVersion() + "\n\n" );
        setIconImage( new ImageIcon( logoUrl ).getImage() );
        setResizable( false );
        addWindowListener( this );
        int fieldCount = 0;
        String argString = "String[] args: ";
        for (String arg : args) {
            argString = argString + arg + " ";
        }

        log( argString + "\n" );
        for (String arg : args) {
            log( "Handling argument: " + arg + "\n" );
            // Arguments containing this marker are ignored and do not count as positional fields.
            if (arg.contains( "iChemLabsUpdater" )) {
                log( "Skipping: " + arg );
                continue;
            }

            if (arg.equals( "-log" )) {
                log( "Opening log\n" );
                final JDialog logFrame = new JDialog( this, "Log" );
                logFrame.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
                logArea = new JTextArea();
                JScrollPane scrollPane = new JScrollPane( logArea );
                scrollPane.setPreferredSize( new Dimension( 700, 500 ) );
                logFrame.getContentPane().add( scrollPane );
                logFrame.pack();
                logFrame.setVisible( true );
                continue;
            }

            if (arg.equals( "-nodelete" )) {
                log( "Setting nodelete\n" );
                noDelete = true;
                continue;
            }

            if (arg.equals( "-test" )) {
                log( "Set to begin test\n" );
                testMode = true;
                continue;
            }

            if (arg.equals( "-development" )) {
                log( "Set to use the development server\n" );
                development = true;
                continue;
            }

            if (arg.contains( "-proxyPort=" )) {
                log( "Setting proxy port\n" );
                // Splitting on '=' and space leaves the value as the second token, e.g.
                // "-proxyPort=8080" yields "8080".
                StringTokenizer st = new StringTokenizer( arg, "= " );
                st.nextToken();
                proxyPort = st.nextToken();
                continue;
            }

            // This test has no continue because the else below holds the positional case.
            if (arg.contains( "-proxyIP=" )) {
                log( "Setting proxy ip\n" );
                StringTokenizer st = new StringTokenizer( arg, "= " );
                st.nextToken();
                proxyIp = st.nextToken();
            } else {
                // positional arguments: product, version, install path
                if (fieldCount == 0) {
                    log( "Found Product: " + arg + "\n" );
                    product = arg;
                } else if (fieldCount == 1) {
                    log( "Found Version: " + arg + "\n" );
                    version = arg;
                } else if (fieldCount == 2) {
                    log( "Found Path: " + arg + "\n" );
                    path = arg;
                }

                // Arguments past the third still increment the count but are otherwise ignored.
                fieldCount++;
            }
        }
        // The JVM proxy properties are set only when both host and port were given.
        if (proxyIp != null && proxyPort != null) {
            System.setProperty( "http.proxyHost",proxyIp );
            System.setProperty( "http.proxyPort", proxyPort );
            log( "Set proxy settings: [proxyHost=" + System.getProperty( "http.proxyHost" ) + "] [proxyPort=" + System.getProperty( "http.proxyPort" ) + "]\n" );
        }

        // "&&&&" stands for an empty path
        if (path.equals( "&&&&" )) {
            path = "";
        }

        // The path always ends with the platform separator, e.g. "/opt/app" becomes "/opt/app/",
        // and the empty path becomes just "/" on Unix.
        if (!path.endsWith( System.getProperty( "file.separator" ) )) {
            path += System.getProperty( "file.separator" );
        }
        log( "Added ending file separator: " + path + "\n" );

        // Closing is left to windowClosing so the user must confirm before the update stops.
        setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
        BufferedImage img = null;
        final URL productIconUrl = UpdaterGUI.class.getResource( "/icons/" + product + ".png" );
        Image image = new ImageIcon( productIconUrl ).getImage();
        if (image != null) {
            // The image must be fully loaded first, otherwise its width and height would not yet
            // be known.
            waitForImage( image );
            int width = image.getWidth( null );
            int height = image.getHeight( null );
            ColorModel colorModel = grabColorModel( image );
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice screen = env.getDefaultScreenDevice();
            GraphicsConfiguration config = screen.getDefaultConfiguration();
            // The copy uses a screen-compatible image whose transparency matches the source
            // image's color model.
            img = config.createCompatibleImage( width, height, colorModel.getTransparency() );
            Graphics2D g2d = img.createGraphics();
            g2d.drawImage( image, 0, 0, null );
            g2d.dispose();
        }

        productImage = img;
        JPanel contentPane = new JPanel( new BorderLayout() );
        setContentPane( contentPane );
        spinner = new SpinnerPanel( productImage );
        spinner.setPreferredSize( new Dimension( 150, 150 ) );
        contentPane.add( "West", spinner );
        stepsPanel = new JPanel( new GridBagLayout() );
        stepsPanel.setBackground( Color.WHITE );
        stepsPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

        // These labels must exist before refreshSteps, which indexes them; other classes see this
        // same array through getSteps.
        stepLabels = new String[]{
                "Downloading " + product + " v" + version,
                "Verifying Downloaded File",
                "Extracting to Temporary Folder",
                "Updating " + product,
                "Removing Temporary Files"
        };
        refreshSteps();
        contentPane.add( "East", stepsPanel );
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window sits 100 px from the left edge and 100 px above the bottom of the screen.
        setLocation( 100, screenSize.height - getHeight() - 100 );
        setVisible( true );
        // The spinner and worker start only after the window is visible.
        spinner.start();
        new UpdateWorker( this ).start();
    }

    /**
     * Safe to call from the worker thread, because the append runs later on the event thread, in
     * the order the calls were made.
     */
    public final void log(final String msg) {
        EventQueue.invokeLater( new LogAppender( this, msg ) );
    }

    private static ColorModel grabColorModel(final Image image) {
        // Grabbing a single pixel without forcing RGB is enough to obtain the image's own color
        // model; a failed grab throws.
        PixelGrabber pixelGrabber = new PixelGrabber( image, 0, 0, 1, 1, false );
        try {
            if (!pixelGrabber.grabPixels()) {
                throw new IllegalArgumentException();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pixelGrabber.getColorModel();
    }

    /**
     * Blocks until the image finishes loading; a load error throws IllegalArgumentException.
     */
    private static void waitForImage(final Image image) {
        Component tracker = new TrackerComponent();
        MediaTracker mediaTracker = new MediaTracker( tracker );
        mediaTracker.addImage( image, 0 );
        try {
            mediaTracker.waitForID( 0 );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mediaTracker.isErrorID( 0 )) {
            throw new IllegalArgumentException();
        }
    }

    // completed steps are checked, the current one is bold, the rest are grey
    final void refreshSteps() {
        // The panel is rebuilt from scratch each time. For example, completedSteps = 2 gives two
        // green checked rows, a bold amber current row and two grey rows.
        stepsPanel.removeAll();
        GridConstraints gc = new GridConstraints();
        int i;
        for (i = 0; i < completedSteps && i < stepLabels.length; ++i) {
            // The first row uses the constraints as created; each later row advances with nextRow,
            // and the text goes in the next column.
            stepsPanel.add( new JLabel( new ImageIcon( checkedIconUrl ) ), i == 0 ? gc : gc.nextRow() );
            stepsPanel.add( new JLabel( "<html><font color=\"#116D02\">" + stepLabels[ i ] + "</html>" ), gc.nextColumn() );
        }

        // Once completedSteps reaches the number of labels, no current row is drawn and every step
        // shows as checked.
        if (i == completedSteps && i < stepLabels.length) {
            stepsPanel.add( new JLabel( new ImageIcon( uncheckedIconUrl ) ), i == 0 ? gc : gc.nextRow() );
            stepsPanel.add( new JLabel( "<html><font color=\"#AC7917\"><b>" + stepLabels[ i ] + "</b></html>" ), gc.nextColumn() );
            i++;
        }

        while (i < stepLabels.length) {
            stepsPanel.add( new JLabel( new ImageIcon( uncheckedIconUrl ) ), gc.nextRow() );
            stepsPanel.add( new JLabel( "<html><font color=\"#787878\">" + stepLabels[ i ] + "</html>" ), gc.nextColumn() );
            i++;
        }

        stepsPanel.validate();
    }

    /**
     * Replaces every font default currently registered in UIManager with the given font, so all
     * Swing components share one face and size.
     */
    private static void applyFont(final FontUIResource f) {
        for (Enumeration e = UIManager.getDefaults().keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = UIManager.get( key );
            if (value instanceof FontUIResource) {
                UIManager.put( key, f );
            }
        }

    }

    public static void main(final String[] args) {
        // "-version" prints the version; given alone it then also hits the exit below, because
        // fewer than three arguments end the program with status 0.
        if (args.length == 1 && args[ 0 ].equals( "-version" )) {
            System.out.println( "Examplesoft Updater Version: " + getUpdaterVersion() );
        }
        if (args.length < 3) {
            System.exit( 0 );
        } else {
            // These two properties set the application menu name and use the screen menu bar on
            // macOS.
            System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Examplesoft Updater" );
            System.setProperty( "apple.laf.useScreenMenuBar", "true" );
            UIManager.put( "Panel.opaque", Boolean.TRUE );
            // The font is a plain 11-point face from findFont's preference list.
            applyFont( new FontUIResource( findFont(), Font.PLAIN, 11 ) );
            try {
                // If the system look and feel cannot be set, Metal is tried next; if that fails as
                // well, the default stays.
                UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    UIManager.setLookAndFeel( "javax.swing.plaf.metal.MetalLookAndFeel" );
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedLookAndFeelException e1) {
                    e1.printStackTrace();
                }
            }
            // The frame itself is built later on the event thread through LauncherTask.
            EventQueue.invokeLater( new LauncherTask( args ) );
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Only a Yes answer disposes the window and exits; otherwise the window stays, since the
     * default close operation does nothing.
     */
    public void windowClosing(WindowEvent e) {
        int response = JOptionPane.showConfirmDialog( this, "By closing the updater before it has finished, you may be leaving " + product + "\nin a compromised state. Do you want to terminate the update?", "Interrupting Update", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon( warningIconUrl ) );
        if (response == JOptionPane.YES_OPTION) {
            dispose();
            System.exit( 0 );
        }

    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public final SpinnerPanel getSpinner() {
        return spinner;
    }

    public final String getProduct() {
        return product;
    }

    public final String getVersion() {
        return version;
    }

    /**
     * Shows a modal notice first, so the command runs only after the user dismisses it.
     */
    public final void reopen(final String[] openCommand) {
        JOptionPane.showMessageDialog( null, product + " will now be reopened.", "Update Complete", JOptionPane.PLAIN_MESSAGE, new ImageIcon( confirmationIconUrl ) );
        // The joined string is used only for the log entry; exec receives the array as given.
        String argString = "";
        for (String string : openCommand) {
            argString += string + " ";
        }

        log( "\n\nOpen command: " + argString + "\n" );
        try {
            Runtime.getRuntime().exec( openCommand );
        } catch (IOException e) {
            // A failed launch is logged and the method still carries on to the exit check.
            log( "Failed to open " + product + ".\n" + e.toString() + "\n" + e.getMessage() + "\n" );
        }

        // keep running while the log dialog is open
        if ((logArea == null) || (!logArea.isShowing())) {
            dispose();
            System.exit( 0 );
        }

    }

    public final String getPath() {
        return path;
    }

    public final boolean isNoDelete() {
        return noDelete;
    }

    public final String[] getSteps() {
        return stepLabels;
    }

    public final boolean isDevelopment() {
        return development;
    }


    /**
     * Fixed updater version shown in the log header and by the -version option.
     */
    public static String getUpdaterVersion() {
        return "1.7.0";
    }

}
