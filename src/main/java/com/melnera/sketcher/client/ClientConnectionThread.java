/*
 * Runs the client side of a drawing session on its own thread: it connects a socket to the server,
 * signs in, then loops, resolving commands that other threads hand it, encoding outgoing commands
 * into length-prefixed frames and decoding incoming frames into command objects resolved against
 * the session map. Commands bound for the server go through the connection's queue, while local
 * work arrives through commandQueue. User preferences and six brush presets are loaded from a
 * properties file in the home directory into the window and brushes, and saveSettings writes them
 * back. A second data connection thread can be started and stopped alongside the main socket.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.client.data.DataConnectionThread;
import com.melnera.sketcher.client.command.PingCommand;
import com.melnera.sketcher.client.command.SignInCommand;
import com.melnera.sketcher.client.command.SignOutCommand;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.ByteBufferCodec;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.TwoWayHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Must be started after construction: the constructor builds the window and loads settings, but
 * the socket is opened only in run, so getConnection returns null until run has begun.
 */
public final class ClientConnectionThread extends Thread {
    private ClientConnection connection;
    /**
     * Maps session keys to Layer2 objects; run looks up the sender of each incoming frame here,
     * and setDataConnected uses the reverse lookup to find the local user's own key.
     */
    TwoWayHashMap<Integer, Layer2> sessions;
    Layer2[] users;
    private Canvas document;
    /**
     * Time of the last layer clean-up pass; run cleans every layer once more than 30 seconds have
     * passed since this.
     */
    private long lastUpdateTime;
    MainWindow frame;
    /**
     * Commands handed to this thread; run drains it on each pass and forwards to the server any
     * command whose resolve returns 2.
     */
    private BlockingQueue commandQueue;
    /**
     * Staging buffer into which each outgoing command is encoded first, so its full size is known
     * before it is copied into the write buffer.
     */
    private ByteBuffer scratchBuffer;
    private String host;
    private int port;
    private DataConnectionThread dataConnection;
    /**
     * Created as a daemon timer, so it does not keep the JVM alive; signOut cancels it, and so
     * does saveSettings on a SecurityException.
     */
    private Timer propsTimer = new Timer("PropsTimer", true);
    private Properties settings;
    /**
     * Null when a SecurityException blocks reading the home directory; then settings load as empty
     * and saveSettings returns without writing.
     */
    private File settingsFile;
    private boolean soundEnabled;
    private boolean guest;
    private String userName;
    private String password;

    /**
     * Six named presets; brushes holds the results of copy() on these, which loadSettings overlays
     * with saved values index by index.
     */
    private BrushSettings[] defaultBrushes = new BrushSettings[] {
        new BrushSettings("Pen", 255, 255, 3.375F, 1, 0.27F, true, false, true, 0.0F, 0, 0, false, 0.5F),
        new BrushSettings("Pencil", 255, 255, 2.0F, 2, 0.45F, true, false, true, 1.5F, 0, 0, false, 0.5F),
        new BrushSettings("Water", 255, 255, 16.0F, 4, 0.22F, true, false, true, 0.0F, 0, 128, false, 0.5F),
        new BrushSettings("Eraser", -255, 192, 16.0F, 4, 0.2F, false, true, false, 0.0F, 0, 0, false, 0.5F),
        new BrushSettings("Ink", 255, 255, 4.0F, 1, 0.04F, false, false, true, 0.0F, 0, 0, false, 0.5F),
        new BrushSettings("Wipe", -255, 255, 64.0F, 7, 0.2F, false, false, false, 0.0F, 0, 0, false, 0.5F)
    };

    /**
     * Working brush set, same length and order as defaultBrushes; index i is stored under the
     * brush<i>. keys of the properties file.
     */
    protected BrushSettings[] brushes;

    /**
     * The window must exist before loadSettings, because loading pushes sound, zoom, tag, cursor
     * and panel settings straight into it.
     */
    public ClientConnectionThread(String host, int port, String userName, String password, boolean guest) {
        super("ClientThread");
        this.brushes = new BrushSettings[this.defaultBrushes.length];
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.guest = guest;
        this.sessions = new TwoWayHashMap<Integer, Layer2>();
        this.sessions.addChangeListener(new UserListSnapshotListener(this));
        this.users = new Layer2[0];
        // Fair queue with room for 65536 commands.
        this.commandQueue = new ArrayBlockingQueue(65536, true);

        for(int i = 0; i < this.brushes.length; ++i) {
            this.brushes[i] = this.defaultBrushes[i].copy();
        }

        this.frame = new MainWindow(this);

        try {
            this.settingsFile = new File(System.getProperty("user.home"), "sketcher.properties");
        } catch (SecurityException ex) {
            this.settingsFile = null;
        }

        this.loadSettings();
        this.lastUpdateTime = System.currentTimeMillis();
        // Runs RepaintTask first after one minute and then once a minute on the timer's daemon
        // thread.
        this.propsTimer.schedule(new RepaintTask(this), 60000L, 60000L);
    }

    /**
     * Deleting the file before reloading makes loadSettings find no file, so values fall back to
     * their defaults; File.delete reports failure by returning false, in which case the old file
     * is read again.
     */
    public final synchronized void resetSettings() {
        if(this.settingsFile != null) {
            this.settingsFile.delete();
        }

        this.loadSettings();
    }

    /**
     * Replaces settings with a fresh Properties, fills it from the file if one exists, then
     * applies each value to the window and brushes, using the built-in default wherever a key is
     * absent. Read errors are swallowed, leaving the properties empty or partly filled, but a
     * stored number that doesn't parse throws NumberFormatException out of this method.
     */
    private synchronized void loadSettings() {
        this.settings = new Properties();
        if(this.settingsFile != null) {
            try {
                if(this.settingsFile.exists()) {
                    try(FileInputStream stream = new FileInputStream(this.settingsFile)) {
                        this.settings.load(stream);
                    }
                }
            } catch (IOException ex) {
                ;
            } catch (SecurityException ex) {
                ;
            }
        }

        // A file without this key counts as version 0, which selects the older brush keys below;
        // saveSettings writes 1.
        int fileVersion = Integer.valueOf(this.settings.getProperty("file.version", "0")).intValue();
        // Only the exact string true enables a flag; other stored text such as TRUE or yes reads
        // as false, while a missing key takes the default given here.
        this.soundEnabled = "true".equals(this.settings.getProperty("sound.enabled", "true"));
        this.frame.getSoundToggle().setSelected(this.soundEnabled);
        this.frame.setSmoothZoom("true".equals(this.settings.getProperty("zoom.smooth", "true")));
        this.frame.getCanvasView().setTagsEnabled("true".equals(this.settings.getProperty("tags.enabled", "true")));
        this.frame.getCanvasView().setSoftCursorAllowed("true".equals(this.settings.getProperty("cursor.software", "false")));
        this.frame.getTagsToggle().setSelected(this.frame.getCanvasView().isTagsEnabled());

        for(ToolPanel panel : this.frame.getPanels()) {
            // Keys come from the panel id, e.g. panel3.expanded; the fallback is the panel's own
            // default rendered as text so the same true comparison applies.
            panel.setExpanded("true".equals(this.settings.getProperty("panel" + panel.getId() + ".expanded", panel.isExpandedByDefault()?"true":"false")), false);
            panel.setStuck("true".equals(this.settings.getProperty("panel" + panel.getId() + ".stuck", panel.isStuckByDefault()?"true":"false")));
        }

        // Resets each brush to its preset before overlaying saved values, so a key missing from
        // the file yields the default instead of a value left from an earlier load.
        for(int i = 0; i < this.brushes.length; ++i) {
            this.brushes[i] = this.defaultBrushes[i].copy();
        }

        for(int i = 0; i < this.defaultBrushes.length; ++i) {
            String name = this.settings.getProperty("brush" + i + ".name");
            String opacity = this.settings.getProperty("brush" + i + ".opacity");
            String flow = this.settings.getProperty("brush" + i + ".flow");
            String radius = this.settings.getProperty("brush" + i + ".radius");
            String hardness = this.settings.getProperty("brush" + i + ".hardness");
            String spacing = this.settings.getProperty("brush" + i + ".spacing");
            String pressureToFlow;
            String pressureToOpacity;
            // Files before version 1 stored these two flags under older keys
            if(fileVersion <= 0) {
                // For example, in a version 0 file brush2.pressureToOpacity=true turns on
                // pressure-to-flow for brush 2, and brush2.realPressureToOpacity sets its
                // pressure-to-opacity.
                pressureToFlow = this.settings.getProperty("brush" + i + ".pressureToOpacity");
                pressureToOpacity = this.settings.getProperty("brush" + i + ".realPressureToOpacity");
            } else {
                pressureToFlow = this.settings.getProperty("brush" + i + ".pressureToFlow");
                pressureToOpacity = this.settings.getProperty("brush" + i + ".pressureToOpacity");
            }

            String pressureToRadius = this.settings.getProperty("brush" + i + ".pressureToRadius");
            String jitter = this.settings.getProperty("brush" + i + ".jitter");
            String noise = this.settings.getProperty("brush" + i + ".noise");
            String water = this.settings.getProperty("brush" + i + ".water");
            String waterArea = this.settings.getProperty("brush" + i + ".waterArea");
            String lockTransparency = this.settings.getProperty("brush" + i + ".lockTransparency");
            // Each setter runs only for a key that is present, so a partial file changes just
            // those fields.
            BrushSettings brush = this.brushes[i];
            if(name != null) {
                brush.setName(name);
            }

            if(opacity != null) {
                brush.setAlpha(Integer.valueOf(opacity).intValue());
            }

            if(flow != null) {
                brush.setFlow(Integer.valueOf(flow).intValue());
            }

            if(radius != null) {
                brush.setRadius(Float.valueOf(radius).floatValue());
            }

            if(hardness != null) {
                brush.setHardness(Integer.valueOf(hardness).intValue());
            }

            if(spacing != null) {
                brush.setSpacing(Float.valueOf(spacing).floatValue());
            }

            if(pressureToOpacity != null) {
                brush.setPressureToOpacity("true".equals(pressureToOpacity));
            }

            if(pressureToFlow != null) {
                brush.setPressureToFlow("true".equals(pressureToFlow));
            }

            if(pressureToRadius != null) {
                brush.setPressureToRadius("true".equals(pressureToRadius));
            }

            if(jitter != null) {
                brush.setJitter(Float.valueOf(jitter).floatValue());
            }

            if(noise != null) {
                brush.setNoise(Integer.valueOf(noise).intValue());
            }

            if(water != null) {
                brush.setWater(Integer.valueOf(water).intValue());
            }

            if(waterArea != null) {
                brush.setWaterArea(Float.valueOf(waterArea).floatValue());
            }

            if(lockTransparency != null) {
                brush.setClipped("true".equals(lockTransparency));
            }
        }

    }

    /**
     * Writes the current state into the same Properties object that was loaded, so keys this code
     * doesn't set survive a save, then stores it to the file. IO errors are ignored.
     */
    final synchronized void saveSettings() {
        if(this.settingsFile == null)  {
            return;
        }

        // Version 1 marks the new pressure key names written below, so the next load reads them
        // without the legacy mapping.
        this.settings.setProperty("file.version", "1");
        this.settings.setProperty("sound.enabled", this.soundEnabled?"true":"false");
        this.settings.setProperty("zoom.smooth", this.frame.isSmoothZoom()?"true":"false");
        this.settings.setProperty("tags.enabled", this.frame.getCanvasView().isTagsEnabled()?"true":"false");
        this.settings.setProperty("cursor.software", this.frame.getCanvasView().isSoftCursorAllowed()? "true":"false");

        for(ToolPanel panel : this.frame.getPanels()) {
            this.settings.setProperty("panel" + panel.getId() + ".expanded", panel.isExpanded()? "true":"false");
            this.settings.setProperty("panel" + panel.getId() + ".stuck", panel.isStuck()? "true":"false");
        }

        for(int i = 0; i < this.brushes.length; ++i) {
            this.settings.setProperty("brush" + i + ".name", this.brushes[i].getName());
            this.settings.setProperty("brush" + i + ".opacity", String.valueOf(this.brushes[i].getAlpha()));
            this.settings.setProperty("brush" + i + ".flow", String.valueOf(this.brushes[i].getFlow()));
            this.settings.setProperty("brush" + i + ".radius", String.valueOf(this.brushes[i].getRadius()));
            this.settings.setProperty("brush" + i + ".hardness", String.valueOf(this.brushes[i].getHardness()));
            this.settings.setProperty("brush" + i + ".spacing", String.valueOf(this.brushes[i].getSpacing()));
            this.settings.setProperty("brush" + i + ".pressureToOpacity", this.brushes[i].isPressureToOpacity()? "true":"false");
            this.settings.setProperty("brush" + i + ".pressureToFlow", this.brushes[i].isPressureToFlow()? "true":"false");
            this.settings.setProperty("brush" + i + ".pressureToRadius", this.brushes[i].isPressureToRadius()? "true":"false");
            this.settings.setProperty("brush" + i + ".jitter", String.valueOf(this.brushes[i].getJitter()));
            this.settings.setProperty("brush" + i + ".noise", String.valueOf(this.brushes[i].getNoise()));
            this.settings.setProperty("brush" + i + ".water", String.valueOf(this.brushes[i].getWater()));
            this.settings.setProperty("brush" + i + ".waterArea", String.valueOf(this.brushes[i].getWaterArea()));
            this.settings.setProperty("brush" + i + ".lockTransparency", this.brushes[i].isClipped()? "true":"false");
        }

        try(FileOutputStream stream = new FileOutputStream(this.settingsFile)) {
            this.settings.store(stream, "Sketcher Properties File");
        } catch (IOException ex) {
            ;
        } catch (SecurityException ex) {
            this.propsTimer.cancel();
        }

    }

    /**
     * Requires run to have opened the connection. It persists settings, then empties the outgoing
     * queue so the sign-out message is the next frame run encodes, and sets a deadline one second
     * ahead; run closes the channel once the connection reports itself expired.
     */
    public final void signOut(String reason) {
        this.propsTimer.cancel();
        this.saveSettings();
        this.connection.getQueue().clear();
        this.connection.getQueue().offer(new QueuedCommand(0, new SignOutCommand(reason)));
        this.connection.setDeadline(System.currentTimeMillis() + 1000L);
        if(this.soundEnabled) {
            MainWindow.disconnectSound.play();
        }

    }

    public final TwoWayHashMap<Integer, Layer2> getSessions() {
        return this.sessions;
    }

    public final Layer2[] getUsers() {
        return this.users;
    }

    public final Canvas getDocument() {
        return this.document;
    }

    /**
     * Also hands the canvas to the window; once it is set, run starts the 30-second layer cleaning
     * and reads only while the canvas isn't dirty.
     */
    public final void setDocument(Canvas doc) {
        this.document = doc;
        this.frame.setDocument(doc);
    }

    public final MainWindow getFrame() {
        return this.frame;
    }

    public final ClientConnection getConnection() {
        return this.connection;
    }

    @Override
    public final void run() {
        try {
            this.connection = new ClientConnection(SocketChannel.open());
            this.frame.setStatus("Connecting... ");
            // Connecting in blocking mode waits for the connect to finish; switching to
            // non-blocking afterwards lets the loop's reads and writes return at once when nothing
            // can move.
            this.connection.getChannel().configureBlocking(true);
            this.connection.getChannel().connect(new InetSocketAddress(this.host, this.port));
            this.connection.getChannel().configureBlocking(false);
            this.frame.appendStatus("Success!");
            if("true".equals(this.settings.getProperty("sound.enabled", "true"))) {
                MainWindow.connectSound.play();
            }

            this.scratchBuffer = ByteBuffer.allocate(65538);
            this.connection.getQueue().offer(new QueuedCommand(0, new SignInCommand(0, this.userName, this.password, false)));
            // A last-seen time of 0 makes the first pass send a ping straight away, since the
            // current time minus 0 is far above 10000 ms.
            this.connection.setLastSeen(0L);

            while(!Thread.interrupted()) {
                if(!this.connection.getChannel().isConnected()) {
                    this.frame.setStatus("Disconnected (Connection was closed)");
                    break;
                }

                if(this.connection.isExpired()) {
                    try {
                        this.connection.getChannel().close();
                    } catch (IOException ex) {
                        ;
                    }

                    this.frame.setStatus("Disconnected (Exit)");
                    break;
                }

                // Queues a ping once 10 seconds have passed since lastSeen, e.g. lastSeen 50000
                // and now 60000 sends one; setting lastSeen to now restarts the 10-second count.
                if(System.currentTimeMillis() - this.connection.getLastSeen() >= 10000L) {
                    long t = System.currentTimeMillis();
                    this.connection.getQueue().offer(new QueuedCommand(0, new PingCommand(t)));
                    this.connection.setLastSeen(t);
                }

                // Each poll waits up to 20 ms, so an empty queue paces the loop at about one pass
                // per 20 ms, and a busy queue is drained completely before any network I/O. Source
                // key 0 means the local user; any other key is looked up in sessions.
                for(QueuedCommand queued = (QueuedCommand)this.commandQueue.poll(20L, TimeUnit.MILLISECONDS); queued != null; queued = (QueuedCommand)this.commandQueue.poll(20L, TimeUnit.MILLISECONDS)) {
                    if(queued.getCommand().resolve(this, queued.getSourceKey().intValue() == 0?this.connection.getUser():this.sessions.get(queued.getSourceKey())) == 2) {
                        this.connection.getQueue().offer(new QueuedCommand(queued.getSourceKey(), queued.getCommand()));
                    }
                }

                // For example, with lastUpdateTime 100000, the pass after the clock passes 130000
                // cleans each layer and moves the mark to the current time.
                if(this.document != null && this.lastUpdateTime + 30000L < System.currentTimeMillis()) {
                    this.lastUpdateTime = System.currentTimeMillis();
                    for(Layer layer : this.document.getLayers().values()) {
                        layer.clean();
                    }
                }

                ByteBuffer readBuffer = this.connection.getReadBuffer();
                ByteBuffer writeBuffer = this.connection.getWriteBuffer();
                ArrayBlockingQueue queue = this.connection.getQueue();

                // Each outgoing message: length-1 as short, source key, class name length-1, class name chars, payload
                while(writeBuffer.remaining() > 9 && queue.size() > 0) {
                    // Peeked rather than removed, so a command that doesn't fit stays at the head
                    // and is encoded again next pass; it is removed only after its frame is
                    // copied.
                    QueuedCommand next = (QueuedCommand)queue.peek();
                    Integer sourceKey = next.getSourceKey();
                    TargetResolver command = next.getCommand();
                    this.scratchBuffer.clear();
                    this.scratchBuffer.putInt(sourceKey.intValue());
                    String className = command.getClass().getSimpleName();
                    // The name length is stored minus 1 in one byte, e.g. PingCommand (11 chars)
                    // is written as 10 and followed by 22 bytes, two per char.
                    this.scratchBuffer.put((byte)(className.length() - 1));

                    for(int i = 0; i < className.length(); ++i) {
                        this.scratchBuffer.putChar(className.charAt(i));
                    }

                    command.write(this.scratchBuffer);
                    this.scratchBuffer.flip();
                    // The frame body plus its 2-byte length prefix must fit; otherwise the loop
                    // stops and leaves the rest queued for a later pass.
                    if(this.scratchBuffer.remaining() + 2 > writeBuffer.remaining()) {
                        break;
                    }

                    // Body length minus 1, e.g. a 40-byte body gets prefix 39; the reader adds the
                    // 1 back.
                    writeBuffer.putShort((short) (this.scratchBuffer.remaining() - 1));
                    writeBuffer.put(this.scratchBuffer);
                    queue.remove();
                }

                // A non-blocking write may send only part of the buffer; compact moves the unsent
                // bytes to the front so they go out first on the next pass.
                writeBuffer.flip();
                if(writeBuffer.remaining() > 0) {
                    this.connection.getChannel().write(writeBuffer);
                }

                writeBuffer.compact();
                // While the canvas is dirty nothing is read, so incoming data waits in the socket
                // until the canvas is clean again.
                if(this.document == null || !this.document.isDirty()) {
                    try {
                        int bytesRead = this.connection.getChannel().read(readBuffer);
                        // -1 means the server closed its end of the stream.
                        if(bytesRead == -1) {
                            try {
                                this.connection.getChannel().close();
                            } catch (IOException ex) {
                                ;
                            }

                            this.frame.setStatus("Disconnected (Connection was closed)");
                            break;
                        }

                        if(bytesRead > 0) {
                            readBuffer.flip();

                            // Rechecks dirtiness between frames, so a frame that dirties the
                            // canvas stops dispatch; frames not yet handled stay in readBuffer.
                            while((this.document == null || !this.document.isDirty()) && readBuffer.remaining() >= 2) {
                                // The prefix is read unsigned plus 1, e.g. 0x0027 gives a 40-byte
                                // body, so 42 bytes must be buffered before the frame is taken;
                                // fewer means wait for more data.
                                int len = (readBuffer.getShort(readBuffer.position()) & 0xffff) + 1;
                                if(readBuffer.remaining() < len + 2) {
                                    break;
                                }

                                readBuffer.getShort();
                                // The slice limited to len keeps decoding inside this frame, and
                                // advancing readBuffer past it keeps the next frame aligned even
                                // if the command reads fewer bytes.
                                ByteBuffer message = readBuffer.slice();
                                message.limit(len);
                                readBuffer.position(readBuffer.position() + len);
                                Integer sourceKey = Integer.valueOf(message.getInt());
                                int nameLength = (message.get() & 255) + 1;
                                StringBuffer className = new StringBuffer();

                                for(int i = 0; i < nameLength; ++i) {
                                    className.append(message.getChar());
                                }

                                String simpleName = className.toString();
                                // The transmitted simple name selects a class in the client
                                // command package by reflection; it needs an accessible
                                // no-argument constructor and must implement both ByteBufferCodec
                                // and TargetResolver, or an exception lands in the Throwable catch
                                // below.
                                String fullName = "com.melnera.sketcher.client.command." + simpleName;
                                ByteBufferCodec codec = (ByteBufferCodec)Class.forName(fullName).newInstance();
                                codec.read(message);
                                TargetResolver command = (TargetResolver)codec;
                                // The sender is whatever sessions holds under the frame's source
                                // key.
                                command.resolve(this, this.sessions.get(sourceKey));
                            }

                            // Keeps any partial frame at the start of the buffer for the next read
                            // to complete.
                            readBuffer.compact();
                        }
                    } catch (IOException ex) {
                        try {
                            this.connection.getChannel().close();
                        } catch (IOException closeEx) {
                            ;
                        }

                        this.frame.setStatus("Disconnected (Connection was broken: " + ex.getMessage() + ")");
                        break;
                    } catch (Throwable ex) {
                        queue.clear();
                        queue.offer(new QueuedCommand(0, new SignOutCommand("Client crashed: " + ex.getClass().getSimpleName())));
                        this.connection.setDeadline(System.currentTimeMillis() + 5000L);
                        Log.logThrowable(ex);
                        this.frame.setStatus("Disconnected (Client crashed: " + ex.getClass().getSimpleName() + ")");
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Thrown by the 20 ms polls when the thread is interrupted, which ends the loop.
            Log.debug("Client interrupted.");
        } catch (IOException ex) {
            this.frame.setStatus("Disconnected (Connection was broken: " + ex.getMessage() + ")");
            Log.logThrowable(ex);
        }

        try {
            // Reached after the loop ends by break, interruption or an IOException; closing again
            // is harmless if a branch already closed the channel.
            this.connection.getChannel().close();
        } catch (IOException ex) {
            ;
        }

        this.connection.disconnect(null);
        this.connection.setUser(null);
        if(this.soundEnabled) {
            MainWindow.disconnectSound.play();
        }

    }

    public final BlockingQueue getCommandQueue() {
        return this.commandQueue;
    }

    public final DataConnectionThread getDataConnection() {
        return this.dataConnection;
    }

    public final boolean isDataConnected() {
        // Reports only whether a data thread has been created and not yet torn down by
        // setDataConnected(false).
        return this.dataConnection != null?true:false;
    }

    /**
     * True starts a second connection on the main port plus 100, e.g. 5000 gives 5100, tagged with
     * the local user's session key from the reverse lookup in sessions. False requires an existing
     * data thread: it interrupts it and waits for it to end, ignoring an interrupt during the
     * wait, then clears the field and resets the panel.
     */
    public final void setDataConnected(boolean connected) {
        if(connected) {
            final Integer userKey = this.sessions.getKeyForValue(this.connection.getUser());
            this.dataConnection = new DataConnectionThread(new InetSocketAddress(this.host, this.port + 100), userKey);
            this.dataConnection.setHandler(new RemoteEventHandler(this, userKey));
            this.dataConnection.start();
        } else {
            this.dataConnection.interrupt();

            try {
                this.dataConnection.join();
            } catch (InterruptedException e) {
                ;
            }

            this.dataConnection = null;
            this.frame.getDataConnectionPanel().reset();
        }

    }

    public final void setSoundEnabled(boolean enabled) {
        // Only changes the field; the value reaches the file on the next saveSettings.
        this.soundEnabled = enabled;
    }

    public final boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public final boolean isGuest() {
        return this.guest;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final String getPassword() {
        return this.password;
    }
}
