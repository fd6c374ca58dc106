package com.melnera.sketcher.client;

import com.melnera.sketcher.common.Log;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

/**
 * Applet version of Sketcher.
 * 
 * The applet reads the parameters nick, secret, server, port and ads.
 */
public class ClientApplet extends JApplet {

    private ClientConnectionThread app;
    private String nick;
    private String secret;
    private String server;
    private int port;
    private boolean showAds;

    /**
     * Initializes the applet from its parameters.
     */
    @Override
    public void init() {

        // Get applet parameters.
        nick = getParameter("nick");
        secret = getParameter("secret");
        server = getParameter("server");
        // A missing or non-numeric port parameter makes init throw NumberFormatException.
        port = Integer.valueOf(getParameter("port")).intValue();
        // Ads are shown only when the parameter is exactly "1"; if it is absent, no ads are shown.
        showAds = "1".equals(getParameter("ads"));

        Log.info("Sketcher applet is initializing.");
    }

    /**
     * Starts the applet. The application client is created and its main window
     * displayed.
     */
    @Override
    public void start() {
        System.gc();

        // Log some information.
        Log.info("Sketcher applet is starting.");

        // Check if we have enough heap memory to run the applet.
        if (Runtime.getRuntime().totalMemory() < 88 * 1024 * 1024) {
            // 88 × 1024 × 1024 = 92,274,688 bytes. totalMemory is the heap currently reserved, not
            // the maximum. The dialog only warns, and start carries on regardless.
            JOptionPane.showMessageDialog(this,
                "There is too little Java heap memory space for Sketcher to function.\n" +
                "Your platform likely requires manual configuration. Please pass the\n" +
                "following run-time parameters to your Java Virtual Machine:\n\n" +
                "    -ms96M -mx384M\n\n" +
                "Contact the website administrator for further assistance.");
        }

        // Initialize Sketcher applet components.
        app = new ClientConnectionThread(server, port, nick, secret, showAds);

        // Initialize the main window
        getContentPane().removeAll();
        // Clearing the content pane first means a restarted applet shows only the new session's
        // frame.
        getContentPane().add(app.getFrame());

        // Start the connection-management thread.
        app.start();
    }

    /**
     * Stops the applet so that it may later be restarted.
     */
    @Override
    public void stop() {
        Log.info("Sketcher applet is stopping.");
        // app is set only in start, so stop relies on start having run. Each start creates a new
        // ClientConnectionThread, and this call ends the current one's session.
        app.signOut("Exit");
        System.gc();
    }

    /**
     * Destroys the applet.
     */
    @Override
    public void destroy() {
        Log.info("Sketcher applet is being destroyed.");
        getContentPane().removeAll();
        app = null;
    }

}
/* end ClientApplet class */
