/*
 * Shows a shared drawing document scaled by a zoom factor and turns mouse or tablet input into
 * drawing commands on the workspace's command queue. Input arrives either through the JTablet 2.x
 * listener or through AWT mouse listeners that wrap each MouseEvent in a TabletEvent. Either way
 * it reaches cursorPressed, cursorDragged and cursorReleased, which switch on the current
 * ToolState to update previews, move between states and queue commands. A private ARGB buffer
 * holds the composited document at document resolution. imageUpdate redraws regions of that buffer
 * when the observed Canvas reports changes, and paint scales the visible part onto the screen,
 * then adds name tags, the soft brush cursor, shape previews, the overlay and the selection.
 * loadSource must run before anything is painted, because the buffer stays null until then.
 */
package com.melnera.sketcher.client;

import cello.jtablet.TabletManager;
import cello.jtablet.event.TabletEvent;
import cello.jtablet.event.TabletListener;
import cello.jtablet.installer.JTabletExtension;
import cello.tablet.JTablet;

import com.melnera.sketcher.client.command.CursorCommand;
import com.melnera.sketcher.client.command.LineCommand;
import com.melnera.sketcher.client.command.MergeCommand;
import com.melnera.sketcher.client.command.MoveCommand;
import com.melnera.sketcher.client.command.SetColorCommand;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.Log;
import com.melnera.sketcher.common.StrokePoint;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.TileLayer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * One component per workspace; it is its own tablet, mouse and mouse-motion listener, and its
 * handlers share the coordinate, state and selection fields below.
 */
public final class SketchCanvas extends JComponent implements TabletListener,
		MouseListener, MouseMotionListener {

	/**
	 * Supplies the connection, user, document, sessions, frame and command queue; the timer
	 * listeners and key actions built in the constructor receive the same object.
	 */
	ClientConnectionThread workspace;
	/**
	 * Composite of all layers in unzoomed document pixels, created by loadSource; paint and
	 * imageUpdate both synchronize on it while reading or writing.
	 */
	private BufferedImage buffer;
	/**
	 * Screen pixels per document pixel; handlers divide event coordinates by it to get document
	 * coordinates, so at zoom 2 a screen x of 100 becomes 50.
	 */
	float zoom = 1;
	/**
	 * Bilinear filtering is requested only when this is true and the zoom is not a whole number.
	 */
	private boolean interpolate = true;
	/**
	 * Zoomed buffer size from updateSize; paint uses it to limit the clip.
	 */
	private Dimension canvasSize;
	private JTablet tablet;
	/**
	 * True when JTablet 2.x delivers events; in that case tablet stays null and the mouse
	 * listeners are not added.
	 */
	private boolean tabletV2;
	/**
	 * Recent input points; index 2 is treated as the current position for drawing and cursor
	 * commands, index 1 as the earlier one whose area repaintSoftCursor clears.
	 */
	StrokeSmoother strokes;
	/**
	 * Native cursor the current state wants while the pointer is inside; kept even while a blank
	 * cursor is shown.
	 */
	private Cursor drawCursor;
	private Cursor crosshairCursor;
	/**
	 * A 1x1 transparent image, used to hide the native pointer outside the component or while the
	 * software brush outline is drawn.
	 */
	private Cursor blankCursor;
	private Cursor eyedropperCursor;
	private Cursor handCursor;
	private Timer redrawTimer;
	private Timer scrollTimer;
	private Timer repaintTimer;
	private Color background = Color.WHITE;
	/**
	 * Time of the last CursorCommand sent from cursorMoved, which limits hover updates to roughly
	 * one every 500 ms.
	 */
	long lastCursorTime;
	/**
	 * Dash offset for the selection outline; it grows by one on each selection move, so the dashes
	 * shift.
	 */
	int dashPhase = 0;
	boolean tagsEnabled = true;
	/**
	 * The active tool mode; only setState changes it, so the cursor updates stay in step with it.
	 */
	private ToolState state;
	/**
	 * One-slot state stack; DISABLED marks the slot as empty.
	 */
	private ToolState savedState = ToolState.DISABLED;
	/**
	 * Button whose press is being handled, or 0; other buttons are ignored until this one is
	 * released.
	 */
	int pressedButton = 0;
	private CursorMode cursorMode;
	private boolean cursorInside = true;
	/**
	 * When false, a request for the software cursor falls back to the native crosshair.
	 */
	private boolean softCursorAllowed = false;
	/**
	 * Image drawn at 80 % opacity at overlayPos in screen coordinates; hovering over it switches
	 * to AD_HOVER.
	 */
	private BufferedImage overlay;
	private Point overlayPos;

	/**
	 * Pen pressure on a 0 to 255 scale; it starts at 255 for plain mice and keeps the last tablet
	 * reading between events.
	 */
	private int pressure = 255;

	float startX, startY;
	/**
	 * Press point of the current drag: screen coordinates while scrolling, document coordinates
	 * for the shape, select and move tools.
	 */
	float anchorX, anchorY;
	float pressX, pressY;
	Point screenPoint;
	/**
	 * Drives the scroll while the hand tool is dragged; at most one runs, since cursorPressed
	 * stops any old one first.
	 */
	Timer scrollDragTimer;
	private float endX, endY;
	/**
	 * Cubic curve in document coordinates: points 0 and 3 are the ends, 1 and 2 the control
	 * handles.
	 */
	private float bezierX0, bezierY0;
	private float bezierX1, bezierY1;
	private float bezierX2, bezierY2;
	private float bezierX3, bezierY3;
	/**
	 * Document point where a selection drag began; the rectangle is rebuilt from it on every drag
	 * event.
	 */
	private int selectStartX, selectStartY;

	/**
	 * Current selection in document coordinates, or null when there is none.
	 */
	Rectangle selection;

	/**
	 * Loads the custom cursors, picks a tablet API, builds the timers and binds the keys.
	 */
	public SketchCanvas(ClientConnectionThread workspace) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		crosshairCursor = toolkit.createCustomCursor(toolkit
				.getImage(getClass().getResource("images/crosshair.gif")),
				new Point(16, 16), "crosshair");
		blankCursor = toolkit.createCustomCursor(new BufferedImage(1, 1,
				BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "blank");
		eyedropperCursor = toolkit.createCustomCursor(toolkit
				.getImage(getClass().getResource("images/eyedropper.gif")),
				new Point(16, 16), "eyedropper");
		handCursor = toolkit.createCustomCursor(toolkit.getImage(getClass()
				.getResource("images/hand.gif")), new Point(16, 16), "hand");
		// this.state is still null here, so the move-exit branch of setState, which touches
		// workspace, cannot run before workspace is assigned.
		setState(ToolState.DISABLED);

		tabletV2 = false;
		// JTablet 2.x is used only when it is both compatible with version 1.2.0 and reported as
		// installed; otherwise the older API is tried.
		if (JTabletExtension.checkCompatibility(this, "1.2.0")
				&& JTabletExtension.getInstallStatus("1.2.0").equals(
						JTabletExtension.InstallStatus.INSTALLED)) {
			tabletV2 = true;
			TabletManager.getDefaultManager().addTabletListener(this, this);
			Log.info("JTablet 2.x installed.");
		} else {
			try {
				tablet = new JTablet();
				Log.info("JTablet 0.9.x installed.");
			} catch (Throwable e) {
				Log.info("JTablet not installed.");
			}
		}

		strokes = new StrokeSmoother();

		// Without 2.x, mouse events are wrapped and sent through the same cursor handlers that
		// tablet events use.
		if (!tabletV2) {
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		this.workspace = workspace;
		// The cursor-refresh and display timers start only in loadSource, once there is a buffer;
		// the 250 ms selection timer starts right away.
		redrawTimer = new Timer(1000, new CursorRefreshListener(this, workspace));
		repaintTimer = new Timer(100, new ToggleDisplayListener(this, workspace));
		scrollTimer = new Timer(250, new SelectionRepaintListener(this, workspace));
		scrollTimer.setCoalesce(true);
		scrollTimer.start();

		lastCursorTime = System.currentTimeMillis();

		// Holding Space switches to scrolling and releasing it ends the scroll; this binding needs
		// focus, which cursorPressed requests on every press.
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke("SPACE"), "drag begin");
		getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke("released SPACE"), "drag end");
		getActionMap().put("drag begin", new ScrollHoverAction(this));
		getActionMap().put("drag end", new ScrollStopAction(this));
		// Ctrl+Z works anywhere in the window, not only while the canvas has focus.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("ctrl Z"), "undo");
		getActionMap().put("undo", new UndoAction(this, workspace));
	}

	/**
	 * Recomputes the preferred and maximum size from the buffer and zoom, for example 800x600 at
	 * zoom 1.5 gives 1200x900, then relays out the parent and repaints.
	 */
	protected final void updateSize() {
		// Before loadSource there is no buffer to size, so nothing changes.
		if (buffer == null) {
			return;
		}
		canvasSize = new Dimension((int) (buffer.getWidth() * zoom),
				(int) (buffer.getHeight() * zoom));
		setPreferredSize(canvasSize);
		setMaximumSize(canvasSize);
		invalidate();
		getParent().validate();
		repaint();
	}

	/**
	 * Reads the colour of the user's own layer under the pointer and makes it both the queued
	 * brush colour and the frame's current colour.
	 */
	private void applyColorAt(MouseEvent e) {
		if (workspace.getConnection() == null
				|| workspace.getConnection().getUser() == null
				|| workspace.getConnection().getUser().getLayer() == null) {
			return;
		}
		// Screen coordinates are divided by zoom so that the sample comes from the document pixel
		// shown under the pointer.
		StrokePoint point = new StrokePoint((float) e.getX() / zoom,
				(float) e.getY() / zoom, 0);
		int color = workspace.getConnection().getUser().getLayer()
				.getColor(point);
		workspace.getCommandQueue().add(
				new QueuedCommand(0, new SetColorCommand(color)));
		workspace.getFrame().setCurrentColor(color);
	}

	public final void setZoom(float zoom) {
		this.zoom = zoom;
		updateSize();
	}

	/**
	 * Changes the tool mode and applies the cursor image and cursor mode that belong to it.
	 */
	public final void setState(ToolState state) {
		// Setting the same state again changes nothing, not even the cursor.
		if (state == this.state) {
			return;
		}
		// Leaving the hover states of the move tool for any state outside the move tool queues a
		// MergeCommand and drops the selection; MOVE_PRESS counts as part of the move tool and is
		// exempt.
		if (state != ToolState.MOVE_HOVER && state != ToolState.MOVE_INSIDE
				&& state != ToolState.MOVE_PRESS
				&& (this.state == ToolState.MOVE_HOVER || this.state == ToolState.MOVE_INSIDE)) {
			workspace.getCommandQueue().offer(
					new QueuedCommand(0,
							new MergeCommand()));
			selection = null;
			repaint();
			System.err.println("Move state hack!");
		}
		// States not listed here, such as the press states, keep whatever cursor is already set.
		switch (state) {
		case DISABLED:
			setCursorImage(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setCursorMode(CursorMode.NATIVE);
			break;
		case AD_HOVER:
			setCursorImage(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setCursorMode(CursorMode.NATIVE);
			break;
		case DRAW_HOVER:
		case DRAW_PRESS:
			setCursorMode(CursorMode.SOFTWARE);
			break;
		case LINE_HOVER:
		case RECT_HOVER:
		case OVAL_HOVER:
		case BEZIER_HOVER:
		case BEZIER_HOVER2:
			setCursorImage(crosshairCursor);
			setCursorMode(CursorMode.NATIVE);
			break;
		case EYEDROP_PRESS:
			setCursorImage(eyedropperCursor);
			setCursorMode(CursorMode.NATIVE);
			break;
		case SCROLL_HOVER:
			setCursorImage(handCursor);
			setCursorMode(CursorMode.NATIVE);
			break;
		case SELECT_HOVER:
			setCursorImage(crosshairCursor);
			setCursorMode(CursorMode.NATIVE);
			break;
		case SELECT_INSIDE:
			setCursorImage(handCursor);
			setCursorMode(CursorMode.NATIVE);
			break;
		case MOVE_HOVER:
			setCursorImage(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setCursorMode(CursorMode.NATIVE);
			break;
		case MOVE_INSIDE:
			setCursorImage(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			setCursorMode(CursorMode.NATIVE);
			break;
		}
		this.state = state;
		System.err.println("Set state: " + state);
	}

	public final ToolState getState() {
		return state;
	}

	/**
	 * Saves the current state in the single slot and returns true; it returns false without saving
	 * when the slot is already taken, and callers then stay in their state.
	 */
	final boolean pushState() {
		if (savedState != ToolState.DISABLED) {
			return false;
		}
		savedState = state;
		System.err.println("Stored state, stack: " + savedState);
		return true;
	}

	/**
	 * Restores the saved state and empties the slot; it throws when nothing was saved.
	 */
	final void popState() {
		if (savedState == ToolState.DISABLED) {
			throw new RuntimeException("Stack is empty.");
		}
		// The slot is cleared only after setState, so the restored state is applied while the slot
		// still holds it.
		setState(savedState);
		savedState = ToolState.DISABLED;
		System.err.println("Restored state, stack: " + savedState);
	}

	/**
	 * Records the cursor for the state and shows it at once only in native mode; outside the
	 * component the blank cursor is used instead.
	 */
	private void setCursorImage(Cursor drawCursor) {
		Cursor nativeCursor = cursorInside ? drawCursor : blankCursor;
		if (cursorMode == CursorMode.NATIVE && nativeCursor != getCursor()) {
			setCursor(nativeCursor);
			System.err.println("Changed native cursor (setNativeCursor): "
					+ getCursor());
		}
		this.drawCursor = drawCursor;
	}

	/**
	 * Tracks whether the pointer is over the component and picks the native cursor to match.
	 */
	private void setCursorInside(boolean inside) {
		if (inside == cursorInside) {
			return;
		}
		cursorInside = inside;
		// The state's cursor is shown only in native mode while inside; in software mode or
		// outside, the native pointer is hidden and a repaint draws or removes the brush outline.
		if (cursorMode != CursorMode.SOFTWARE && inside) {
			if (drawCursor != getCursor()) {
				setCursor(drawCursor);
			}
		} else {
			if (getCursor() != blankCursor) {
				setCursor(blankCursor);
				System.err.println("Changed native cursor: " + getCursor());
			}
			repaint();
		}
	}

	/**
	 * Switches between a native pointer and the software brush outline and repaints so the outline
	 * appears or disappears.
	 */
	public final void setCursorMode(CursorMode newCursor) {
		switch (newCursor) {
		case NATIVE:
			setCursor(cursorInside ? drawCursor : blankCursor);
			cursorMode = CursorMode.NATIVE;
			System.err.println("Changed native cursor: " + getCursor());
			break;
		case SOFTWARE:
			// Software mode needs softCursorAllowed; otherwise the crosshair becomes the state's
			// cursor and the mode stays native.
			if (softCursorAllowed) {
				setCursor(blankCursor);
				cursorMode = CursorMode.SOFTWARE;
				System.err.println("Changed native cursor: " + getCursor());
			} else {
				drawCursor = crosshairCursor;
				setCursor(cursorInside ? drawCursor : blankCursor);
				cursorMode = CursorMode.NATIVE;
				System.err.println("Changed native cursor: " + getCursor());
			}
			break;
		default:
			return;
		}
		repaint();
	}

	/**
	 * Cubic Bezier coordinate in Bernstein form: t = 0 gives l0, t = 1 gives l3, and t = 0.5 gives
	 * (l0 + 3·l1 + 3·l2 + l3) / 8.
	 */
	private static float bezierPoint(float t, float l0, float l1, float l2,
			float l3) {
		return (float) (Math.pow(1 - t, 3) * l0 + 3 * Math.pow(1 - t, 2) * t
				* l1 + 3 * (1 - t) * Math.pow(t, 2) * l2 + Math.pow(t, 3) * l3);
	}

	/**
	 * Draws the zoomed buffer region inside the clip, then tags, the brush outline, previews, the
	 * overlay and the selection, in that order.
	 */
	public final void paint(Graphics g) {
		if (buffer == null) {
			return;
		}
		Rectangle realClip = g.getClipBounds();
		// The clip is cut to the zoomed canvas so that nothing is drawn past the document's edge.
		Rectangle limit = new Rectangle(new Point(0, 0), canvasSize);
		Rectangle clip = realClip == null ? limit : realClip
				.intersection(limit);
		g.setClip(clip);
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		if (interpolate && zoom != Math.floor(zoom)) {
			g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		int scaledWidth = (int) (buffer.getWidth() * zoom);
		int scaledHeight = (int) (buffer.getHeight() * zoom);
		synchronized (buffer) {
			g2D.setColor(background);
			g2D.fillRect(clip.x, clip.y, Math.min(scaledWidth, clip.width),
					Math.max(scaledHeight, clip.height));
			// Maps the clip back to buffer pixels; at zoom 2 with clip x 101 and width 50, bufferX
			// = floor(50.5) = 50, drawing starts at screen x 100 and covers ceil(25) + 1 = 26
			// source pixels, reaching past 151.
			int bufferX = Math.max(0, (int) Math.floor(clip.x / zoom));
			float scaledX = bufferX * zoom;
			int bufferY = Math.max(0, (int) Math.floor(clip.y / zoom));
			float scaledY = bufferY * zoom;
			// The extra pixel covers partial pixels at the edges, and the min keeps the subimage
			// inside the buffer.
			int bufferWidth = Math.min(buffer.getWidth() - bufferX,
					(int) Math.ceil(clip.width / zoom) + 1);
			int bufferHeight = Math.min(buffer.getHeight() - bufferY,
					(int) Math.ceil(clip.height / zoom) + 1);
			if (bufferWidth > 0 && bufferHeight > 0) {
				BufferedImage clippedBuffer = buffer.getSubimage(bufferX,
						bufferY, bufferWidth, bufferHeight);
				AffineTransform transform = new AffineTransform();
				transform.scale(zoom, zoom);
				AffineTransform savedTransform = g2D.getTransform();
				// The subimage is placed at its zoomed origin and then scaled; restoring the saved
				// transform keeps later drawing in plain screen coordinates.
				g2D.translate(scaledX, scaledY);
				g2D.drawImage(clippedBuffer, transform, this);
				g2D.setTransform(savedTransform);
			}
		}

		// Labelled boxes for all other users, while name tags are shown
		for (Layer2 session : workspace.getUsers()) {
			if (!tagsEnabled || session == workspace.getConnection().getUser()) {
				continue;
			}
			// The tag rectangle is drawn as given, without the zoom factor.
			Rectangle roomRect = session.getTag();
			String name = session.getName();
			Rectangle2D roomName = g2D.getFontMetrics().getStringBounds(name,
					g2D);
			g2D.setColor(Color.YELLOW);
			g2D.fillRect(roomRect.x, roomRect.y, roomRect.width, roomRect.height);
			g2D.setColor(Color.BLACK);
			g2D.drawRect(roomRect.x, roomRect.y, roomRect.width - 1,
					roomRect.height - 1);
			g2D.drawString(name, roomRect.x + 2,
					roomRect.y + (int) roomName.getHeight());
		}

		// Antialiasing applies only to the brush outline and shape previews and is turned off
		// again before the overlay and selection are drawn.
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);

		Layer2 user = workspace.getConnection().getUser();
		if (cursorInside && cursorMode == CursorMode.SOFTWARE) {
			BrushSettings settings = user.getBrush();
			// Outline radius: with hardness 7, radius 10, pressure 128 and zoom 2, zoomRatio is
			// 1.0 and the radius is 10·128·1·2/255 ≈ 10.0 screen pixels; without pressure scaling
			// it would be 20.
			float zoomRatio = .5f + (settings.getHardness() - 1) / 12f;
			StrokePoint point2 = strokes.getPoint(2);
			float cursorRadius = settings.isPressureToRadius() && point2.pressure > 0 ? settings
					.getRadius()
					* point2.pressure
					* zoomRatio
					* zoom
					/ 255f
					: settings.getRadius() * zoomRatio * zoom;
			float cursorX = point2.x * zoom;
			float cursorY = point2.y * zoom;
			Ellipse2D curCursor = new Ellipse2D.Float(cursorX - cursorRadius,
					cursorY - cursorRadius, 2 * cursorRadius, 2 * cursorRadius);
			g2D.setColor(Color.BLACK);
			// Two passes with dash phases 0 and 2 give alternating black and white dashes, so the
			// outline shows on light and dark pixels alike.
			g2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 10f, new float[] { 2, 2 }, 0));
			g2D.draw(curCursor);
			g2D.setColor(Color.WHITE);
			g2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 10f, new float[] { 2, 2 }, 2));
			g2D.draw(curCursor);
		}
		g2D.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER));
		g2D.setColor(Color.BLACK);
		switch (state) {
		case LINE_PRESS:
			g2D.draw(new Line2D.Float(new Point2D.Float(anchorX * zoom,
					anchorY * zoom), new Point2D.Float(endX * zoom, endY * zoom)));
			break;
		case RECT_PRESS:
			// The corner nearest the origin and a positive size, for a drag in any direction.
			g2D.draw(new Rectangle2D.Float(Math.min(anchorX, endX) * zoom, Math.min(anchorY, endY) * zoom,
					Math.abs(endX - anchorX) * zoom, Math.abs(endY - anchorY) * zoom));
			break;
		case OVAL_PRESS:
			// The anchor is the oval's centre and the drag distance along each axis is that axis's
			// radius.
			float xRadius = Math.abs(endX * zoom - anchorX * zoom);
			float yRadius = Math.abs(endY * zoom - anchorY * zoom);
			float pathX = anchorX * zoom - xRadius;
			float pathY = anchorY * zoom - yRadius;
			g2D.draw(new Ellipse2D.Float(pathX, pathY, 2 * xRadius, 2 * yRadius));
			break;
		case BEZIER_PRESS:
		case BEZIER_HOVER2:
		case BEZIER_PRESS_P2:
		case BEZIER_PRESS_P3:
			float lineX = bezierX0 * zoom;
			float lineY = bezierY0 * zoom;
			float step = 1f / 64f;
			float pos = 0;
			// 65 samples from t = 0 to t = 1; the first draws a zero-length segment at the start,
			// so the curve is 64 segments long.
			for (int i = 0; i <= 1 / step; i++) {
				float nextX = bezierPoint(pos, bezierX0 * zoom, bezierX1 * zoom, bezierX2
						* zoom, bezierX3 * zoom);
				float nextY = bezierPoint(pos, bezierY0 * zoom, bezierY1 * zoom, bezierY2
						* zoom, bezierY3 * zoom);
				g2D.draw(new Line2D.Float(lineX, lineY, nextX, nextY));
				lineX = nextX;
				lineY = nextY;
				pos += step;
			}
			// Gray handle lines and 6-pixel squares mark the control points; their 3-pixel
			// half-size matches the hit tolerance used in cursorPressed.
			g2D.setColor(Color.GRAY);
			g2D.draw(new Line2D.Float(bezierX0 * zoom, bezierY0 * zoom, bezierX1
					* zoom, bezierY1 * zoom));
			g2D.draw(new Line2D.Float(bezierX3 * zoom, bezierY3 * zoom, bezierX2
					* zoom, bezierY2 * zoom));
			g2D.draw(new Rectangle2D.Float(bezierX1 * zoom - 3, bezierY1 * zoom
					- 3, 6, 6));
			g2D.draw(new Rectangle2D.Float(bezierX2 * zoom - 3, bezierY2 * zoom
					- 3, 6, 6));
			break;
		default:
			break;
		}
		g2D
				.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
		g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_DEFAULT);
		if (overlay != null) {
			// The overlay is blended at 80 % opacity, and the composite is reset to opaque
			// afterwards so it does not affect later drawing.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					(float) 0.8));
			g2D.drawImage(overlay, overlayPos.x, overlayPos.y, null);
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					(float) 1.0));
		}
		if (selection != null) {
			g2D.setColor(Color.BLACK);
			// XOR mode keeps the dashed outline visible over any colours; dashPhase shifts the
			// dashes each time the selection moves.
			g2D.setXORMode(Color.WHITE);
			g2D.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 10f, new float[] { 4, 4 }, dashPhase));
			g2D.drawRect(Math.round(selection.x * zoom),
					Math.round(selection.y * zoom), Math.round(selection.width
							* zoom), Math.round(selection.height * zoom));
		}
	}

	// A null image means the document changed in the given area; the buffer is redrawn there.
	@Override
	public final boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		// Images other than null go to the normal observer handling.
		if (img != null) {
			return super.imageUpdate(img, infoflags, x, y, width, height);
		}
		// ALLBITS means the whole document changed, so the full document area is redrawn.
		if (infoflags == ALLBITS) {
			x = 0;
			y = 0;
			width = workspace.getDocument().getWidth();
			height = workspace.getDocument().getHeight();
		}
		synchronized (buffer) {
			Graphics2D g2D = (Graphics2D) buffer.getGraphics();
			g2D.setClip(x, y, width, height);
			// DST_OUT with full alpha clears the region to transparent, and paint fills the
			// background behind it.
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT,
					(float) 1.0));
			g2D.fillRect(x, y, width, height);
			// Maps each layer to the phantom layers of the sessions that own it; identity keys
			// make the lookup go by the layer object itself.
			Map<Layer, Set<Layer>> map = new IdentityHashMap<Layer, Set<Layer>>();
			for (Layer2 session : workspace.getSessions().values()) {
				Layer owner = session.getLayer();
				if (owner != null) {
					Set<Layer> set = map.get(owner);
					if (set == null) {
						set = new HashSet<Layer>();
						map.put(owner, set);
					}
					set.add(session.getPhantomLayer());
				}
			}
			for (Layer layer : workspace.getDocument().getLayers().values()) {
				Set<Layer> facets = map.get(layer);
				// A tile layer with phantom layers paints them together with itself; other layers,
				// or layers without phantoms, draw alone.
				if (layer instanceof TileLayer && facets != null) {
					((TileLayer) layer).paintWithLayers(g2D, facets);
				} else {
					layer.draw(g2D);
				}
			}
			g2D.dispose();
		}
		// The repaint area is widened by one zoom step on each side; at zoom 2, x 10 and width 5
		// repaint screen x 18 with width 12.
		repaint((int) Math.floor(x * zoom - zoom),
				(int) Math.floor(y * zoom - zoom), (int) Math.ceil(width * zoom
						+ zoom), (int) Math.ceil(height * zoom + zoom));
		// Returning true keeps this component registered for further updates.
		return true;
	}

	public final BufferedImage getImage() {
		return buffer;
	}

	public final void setInterpolate(boolean interpolate) {
		this.interpolate = interpolate;
	}

	public final void setTagsEnabled(boolean tagsEnabled) {
		this.tagsEnabled = tagsEnabled;
	}

	public final boolean isTagsEnabled() {
		return tagsEnabled;
	}

	public final void setOverlay(BufferedImage overlay) {
		this.overlay = overlay;
	}

	public final void setOverlayPosition(int x, int y) {
		this.overlayPos = new Point(x, y);
	}

	/**
	 * Creates a transparent buffer the size of the document, registers as the Canvas's observer so
	 * later changes arrive through imageUpdate, and starts the timers.
	 */
	public final void loadSource(Canvas memory) {
		buffer = new BufferedImage(memory.getWidth(), memory.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		buffer.setAccelerationPriority((float) 1.0);
		memory.addObserver(this);
		updateSize();
		redrawTimer.start();
		repaintTimer.start();
	}

	public final void setCanvasBackground(Color background) {
		this.background = background;
	}

	public final Color getCanvasBackground() {
		return background;
	}

	/**
	 * True when either tablet API is available.
	 */
	public final boolean hasTablet() {
		return !(tablet == null && !tabletV2);
	}

	public final void mouseDragged(MouseEvent e) {
		cursorDragged(new TabletEvent(e, null, null));
	}

	public final void mouseMoved(MouseEvent e) {
		cursorMoved(new TabletEvent(e, null, null));
	}

	public final void mouseClicked(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
		cursorPressed(new TabletEvent(e, null, null));
	}

	public final void mouseReleased(MouseEvent e) {
		cursorReleased(new TabletEvent(e, null, null));
	}

	public final void mouseEntered(MouseEvent e) {
		cursorEntered(new TabletEvent(e, null, null));
	}

	public final void mouseExited(MouseEvent e) {
		cursorExited(new TabletEvent(e, null, null));
	}

	/**
	 * Repaints the outline's previous area later and paints its current area right away, so the
	 * outline follows the pointer without waiting for the repaint queue.
	 */
	private void repaintSoftCursor() {
		if (cursorInside && cursorMode == CursorMode.SOFTWARE) {
			BrushSettings settings = workspace.getConnection().getUser()
					.getBrush();
			float zoomRatio = .5f + (settings.getHardness() - 1) / 12f;
			StrokePoint point1 = strokes.getPoint(1);
			float smallCursorRadius = settings.isPressureToRadius() && point1.pressure > 0 ? settings
					.getRadius()
					* point1.pressure
					* zoomRatio
					* zoom
					/ 255f
					: settings.getRadius() * zoomRatio * zoom;
			float smallCursorX = point1.x * zoom;
			float smallCursorY = point1.y * zoom;
			// A 2-pixel margin on each side covers the outline's stroke; for a radius of 10 at x
			// 50 the area is x 38 with width 24.
			repaint((int) Math.floor(smallCursorX - smallCursorRadius) - 2,
					(int) Math.floor(smallCursorY - smallCursorRadius) - 2,
					(int) Math.ceil(2 * smallCursorRadius) + 4,
					(int) Math.ceil(2 * smallCursorRadius) + 4);
			StrokePoint point2 = strokes.getPoint(2);
			float cursorRadius = settings.isPressureToRadius() && point2.pressure > 0 ? settings
					.getRadius()
					* point2.pressure
					* zoomRatio
					* zoom
					/ 255f
					: settings.getRadius() * zoomRatio * zoom;
			float cursorX = point2.x * zoom;
			float cursorY = point2.y * zoom;
			paintImmediately((int) Math.floor(cursorX - cursorRadius) - 2,
					(int) Math.floor(cursorY - cursorRadius) - 2,
					(int) Math.ceil(2 * cursorRadius) + 4,
					(int) Math.ceil(2 * cursorRadius) + 4);
		}
	}

	/**
	 * Marks the document dirty and restarts the 100 ms display timer, which therefore fires 100 ms
	 * after the last call.
	 */
	private void touchRedraw() {
		if (workspace.getDocument() != null) {
			workspace.getDocument().setDirty(true);
			repaintTimer.restart();
		}
	}

	public final void cursorEntered(TabletEvent e) {
		setCursorInside(true);
	}

	public final void cursorExited(TabletEvent e) {
		setCursorInside(false);
	}

	public final void cursorGestured(TabletEvent e) {
	}

	/**
	 * Handles pointer motion without a pressed button: updates the brush outline, sends throttled
	 * position updates and changes hover states.
	 */
	public final void cursorMoved(TabletEvent e) {
		if (workspace.getConnection() == null
				|| workspace.getConnection().getUser() == null) {
			return;
		}
		// Hover points carry pressure 0, so the outline uses the unscaled radius.
		StrokePoint point = new StrokePoint(e.getFloatX() / zoom, e
				.getFloatY()
				/ zoom, 0);
		strokes.addPoint(point);
		repaintSoftCursor();
		// At most one CursorCommand every 500 ms; moves in between only update the local outline.
		if (lastCursorTime + 500 < System.currentTimeMillis()) {
			workspace.getCommandQueue().offer(
					new QueuedCommand(0,
							new CursorCommand(strokes.getPoint(2))));
			lastCursorTime = System.currentTimeMillis();
		}
		ToolState currentMode = state;

		// Selection hit test in document coordinates; the overlay hit test in screen coordinates,
		// matching where each is drawn.
		boolean insideSelect = selection != null
				&& selection.contains(e.getX() / zoom, e.getY() / zoom);
		boolean insideAd = overlay != null && e.getX() >= overlayPos.x
				&& e.getY() >= overlayPos.y
				&& e.getX() < overlayPos.x + overlay.getWidth()
				&& e.getY() < overlayPos.y + overlay.getHeight();

		switch (currentMode) {
		case SELECT_HOVER:
			if (insideSelect) {
				setState(ToolState.SELECT_INSIDE);
			}
			break;
		case SELECT_INSIDE:
			if (!insideSelect) {
				setState(ToolState.SELECT_HOVER);
			}
			break;
		case MOVE_HOVER:
			if (insideSelect) {
				setState(ToolState.MOVE_INSIDE);
			}
			break;
		case MOVE_INSIDE:
			if (!insideSelect) {
				setState(ToolState.MOVE_HOVER);
			}
			break;
		case SCROLL_HOVER:
		case SCROLL_PRESS:
			break;
		// Leaving the overlay restores the state that was saved when the pointer entered it.
		case AD_HOVER:
			if (!insideAd) {
				popState();
			}
			break;
		default:
			// Entering the overlay from any other state saves that state first; if the slot is
			// already taken, the mode stays as it is.
			if (insideAd && pushState()) {
				setState(ToolState.AD_HOVER);
			}
			break;
		}
	}

	/**
	 * Starts a gesture for the first pressed button only; the state chosen here decides what
	 * cursorDragged and cursorReleased do.
	 */
	public final void cursorPressed(TabletEvent e) {
		if (pressedButton != 0) {
			return;
		}
		pressedButton = e.getButton();
		touchRedraw();
		requestFocusInWindow();
		Layer2 user = workspace.getConnection().getUser();
		ToolState currentMode = state;
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			switch (currentMode) {
			case AD_HOVER:
				setState(ToolState.AD_PRESS);
				break;
			case SELECT_HOVER:
				setState(ToolState.SELECT_PRESS);
				// The old outline is repainted one pixel wider on each side so that none of its
				// dashes are left on screen.
				if (selection != null) {
					Rectangle past = new Rectangle(selection);
					past.grow(1, 1);
					repaint(Math.round(past.x * zoom), Math
							.round(past.y * zoom), Math.round(past.width
							* zoom), Math.round(past.height * zoom));
				}
				// The new selection starts with no size; the first drag replaces its bounds with
				// document coordinates, and a release with no drag discards it as empty.
				Rectangle ant = new Rectangle(e.getX(), e.getY(), 0, 0);
				selection = ant;
				selectStartX = Math.round(e.getX() / zoom);
				selectStartY = Math.round(e.getY() / zoom);
				break;
			case SELECT_INSIDE:
				setState(ToolState.SELECT_MOVE);
				anchorX = e.getX() / zoom;
				anchorY = e.getY() / zoom;
				break;
			case MOVE_INSIDE:
				// Viewers get a message and stay in MOVE_INSIDE; a user without a layer is
				// ignored.
				if (user == null || user.isViewer()) {
					workspace
							.getFrame()
							.showMessage(
									"Moving is not permitted in viewer mode. Please sign in to participate.");
					break;
				}
				if (user.getLayer() == null) {
					break;
				}
				// A MoveCommand whose source and destination are equal is queued when the move
				// begins, before any drag.
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MoveCommand(selection.x, selection.y,
										selection.x, selection.y,
										selection.width, selection.height)));
				setState(ToolState.MOVE_PRESS);
				anchorX = e.getX() / zoom;
				anchorY = e.getY() / zoom;
				break;
			case DRAW_HOVER:
				if (user != null && user.isViewer()) {
					workspace
							.getFrame()
							.showMessage(
									"Drawing is not permitted in viewer mode. Please sign in to participate.");
					break;
				}
				setState(ToolState.DRAW_PRESS);
				if (tabletV2) {
					// Tablet pressure is scaled to 0–255; with the old API, 512 of an extent of
					// 1023 gives 127 through integer division.
					pressure = Math.round(e.getPressure() * 255f);
				} else {
					if (tablet != null) {
						try {
							if (tablet.poll() && tablet.hasCursor()) {
								pressure = tablet.getPressure()
										* 255
										/ tablet.getPressureExtent();
							}
						} catch (Throwable x) {
						}
					}
				}
				// The stroke's first point is sent as a CursorCommand, and later drag points
				// become line segments from it.
				StrokePoint point = new StrokePoint(e.getFloatX() / zoom, e.getFloatY()
						/ zoom, pressure);
				strokes.addPoint(point);
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(strokes.getPoint(2))));
				break;
			case LINE_HOVER:
			case RECT_HOVER:
			case OVAL_HOVER:
				anchorX = e.getFloatX() / zoom;
				anchorY = e.getFloatY() / zoom;
				endX = e.getFloatX() / zoom;
				endY = e.getFloatY() / zoom;
				switch (currentMode) {
				case LINE_HOVER:
					setState(ToolState.LINE_PRESS);
					break;
				case RECT_HOVER:
					setState(ToolState.RECT_PRESS);
					break;
				case OVAL_HOVER:
					setState(ToolState.OVAL_PRESS);
					break;
				}
				break;
			case BEZIER_HOVER:
				// All four curve points start at the press point; the drag spreads them, and the
				// release leaves the curve open for editing.
				bezierX0 = bezierX1 = bezierX2 = bezierX3 = e.getFloatX()
						/ zoom;
				bezierY0 = bezierY1 = bezierY2 = bezierY3 = e.getFloatY()
						/ zoom;
				setState(ToolState.BEZIER_PRESS);
				break;
			case BEZIER_HOVER2:
				float x = e.getFloatX() / zoom;
				float y = e.getFloatY() / zoom;
				// Handles are hit within 3 screen pixels at any zoom; a press elsewhere changes
				// nothing, and its release commits the curve.
				float tolerance = 3f / zoom;
				if (x >= bezierX1 - tolerance && x <= bezierX1 + tolerance
						&& y >= bezierY1 - tolerance
						&& y <= bezierY1 + tolerance) {
					setState(ToolState.BEZIER_PRESS_P2);
				} else if (x >= bezierX2 - tolerance
						&& x <= bezierX2 + tolerance
						&& y >= bezierY2 - tolerance
						&& y <= bezierY2 + tolerance) {
					setState(ToolState.BEZIER_PRESS_P3);
				}
				break;
			case SCROLL_HOVER:
				// Scrolling works in screen coordinates, so moving the view does not shift the
				// reference point.
				screenPoint = e.getLocationOnScreen();
				anchorX = screenPoint.x;
				anchorY = screenPoint.y;
				pressX = screenPoint.x;
				pressY = screenPoint.y;
				startX = startY = 0;
				setState(ToolState.SCROLL_PRESS);
				BoundedRangeModel sliderX = workspace.getFrame().getScrollPane().getHorizontalScrollBar()
						.getModel();
				BoundedRangeModel sliderY = workspace.getFrame().getScrollPane().getVerticalScrollBar()
						.getModel();
				// The scroll bars are marked as adjusting while the hand tool drags.
				sliderX.setValueIsAdjusting(true);
				sliderY.setValueIsAdjusting(true);
				if (scrollDragTimer != null) {
					scrollDragTimer.stop();
					scrollDragTimer = null;
				}
				// The drag timer ticks every 20 ms, about 50 times a second, with no coalescing.
				scrollDragTimer = new Timer(1000 / 50,
						new ScrollDragListener(this));
				scrollDragTimer.setCoalesce(false);
				scrollDragTimer.start();
				break;
			}
			break;
		case MouseEvent.BUTTON3:
			// The right button picks colours only when the state slot is free, and the state
			// before it is restored on release.
			if (pushState()) {
				setState(ToolState.EYEDROP_PRESS);
			}
			break;
		}
	}

	/**
	 * Handles motion with a button held; it requires a user with a layer, reads the pressure and
	 * updates the preview or queue for the current state.
	 */
	public final void cursorDragged(TabletEvent e) {
		if (workspace.getConnection() == null
				|| workspace.getConnection().getUser() == null
				|| workspace.getConnection().getUser().getLayer() == null) {
			return;
		}
		if (tabletV2) {
			pressure = Math.round(e.getPressure() * 255f);
		} else {
			if (tablet != null) {
				try {
					if (tablet.poll() && tablet.hasCursor()) {
						pressure = tablet.getPressure()
								* 255
								/ tablet.getPressureExtent();
					}
				} catch (Throwable x) {
				}
			}
		}
		StrokePoint point = new StrokePoint(e.getFloatX() / zoom, e
				.getFloatY()
				/ zoom, pressure);
		strokes.addPoint(point);
		repaintSoftCursor();
		ToolState currentMode = state;
		switch (currentMode) {
		case DRAW_PRESS:
			touchRedraw();
			// Curve points are sent only while pressure is positive, so a pen lifted to zero draws
			// nothing.
			if (pressure > 0) {
				for (StrokePoint curvePoint : strokes.getCurve()) {
					workspace.getCommandQueue().offer(
							new QueuedCommand(0,
									new LineCommand(curvePoint)));
				}
			}
			break;
		case LINE_PRESS:
		case RECT_PRESS:
		case OVAL_PRESS:
			touchRedraw();
			// The box around the anchor with both radii covers the line, rectangle and oval
			// previews; anchor (10,10) and end (14,13) at zoom 1 repaint x 5, y 6, 10 wide, 8
			// high. The old box is repainted, then the new one.
			float xRadius = Math.abs(endX * zoom - anchorX * zoom);
			float yRadius = Math.abs(endY * zoom - anchorY * zoom);
			repaint((int) Math.floor(anchorX * zoom - xRadius) - 1,
					(int) Math.floor(anchorY * zoom - yRadius) - 1,
					(int) Math.ceil(2 * xRadius) + 2, (int) Math
							.ceil(2 * yRadius) + 2);
			endX = e.getFloatX() / zoom;
			endY = e.getFloatY() / zoom;
			xRadius = Math.abs(endX * zoom - anchorX * zoom);
			yRadius = Math.abs(endY * zoom - anchorY * zoom);
			repaint((int) Math.floor(anchorX * zoom - xRadius) - 1,
					(int) Math.floor(anchorY * zoom - yRadius) - 1,
					(int) Math.ceil(2 * xRadius) + 2, (int) Math
							.ceil(2 * yRadius) + 2);
			break;
		case BEZIER_PRESS:
			touchRedraw();
			bezierX3 = e.getFloatX() / zoom;
			bezierY3 = e.getFloatY() / zoom;
			// Handles sit at one and two thirds of the way along, so the first curve is straight;
			// ends at x 0 and 30 put them at 10 and 20.
			bezierX1 = (2 * bezierX0 + bezierX3) / 3;
			bezierY1 = (2 * bezierY0 + bezierY3) / 3;
			bezierX2 = (bezierX0 + 2 * bezierX3) / 3;
			bezierY2 = (bezierY0 + 2 * bezierY3) / 3;
			// Those handles lie between the ends, so the ends' bounds plus 4 pixels cover the
			// preview and its handle squares.
			int lineX = (int) Math.floor(Math.min(bezierX0, bezierX3) * zoom) - 4;
			int lineY = (int) Math.floor(Math.min(bezierY0, bezierY3) * zoom) - 4;
			repaint(lineX, lineY, (int) Math.ceil(Math.max(bezierX0, bezierX3)
					* zoom)
					+ 4 - lineX, (int) Math.ceil(Math.max(bezierY0, bezierY3)
					* zoom)
					+ 4 - lineY);
			break;
		case BEZIER_PRESS_P2:
			touchRedraw();
			// While a handle moves, the hull of all four points is repainted before and after the
			// move to erase the old curve and show the new one.
			lineX = (int) Math.floor(Math.min(bezierX0, Math.min(bezierX1, Math
					.min(bezierX2, bezierX3))) * zoom) - 4;
			lineY = (int) Math.floor(Math.min(bezierY0, Math.min(bezierY1, Math
					.min(bezierY2, bezierY3))) * zoom) - 4;
			repaint(lineX, lineY, (int) Math.ceil(Math.max(bezierX0, Math.max(
					bezierX1, Math.max(bezierX2, bezierX3)))
					* zoom)
					+ 4 - lineX, (int) Math.ceil(Math.max(bezierY0, Math.max(
					bezierY1, Math.max(bezierY2, bezierY3)))
					* zoom)
					+ 4 - lineY);
			bezierX1 = e.getFloatX() / zoom;
			bezierY1 = e.getFloatY() / zoom;
			lineX = (int) Math.floor(Math.min(bezierX0, Math.min(bezierX1, Math
					.min(bezierX2, bezierX3))) * zoom) - 4;
			lineY = (int) Math.floor(Math.min(bezierY0, Math.min(bezierY1, Math
					.min(bezierY2, bezierY3))) * zoom) - 4;
			repaint(lineX, lineY, (int) Math.ceil(Math.max(bezierX0, Math.max(
					bezierX1, Math.max(bezierX2, bezierX3)))
					* zoom)
					+ 4 - lineX, (int) Math.ceil(Math.max(bezierY0, Math.max(
					bezierY1, Math.max(bezierY2, bezierY3)))
					* zoom)
					+ 4 - lineY);
			break;
		case BEZIER_PRESS_P3:
			touchRedraw();
			lineX = (int) Math.floor(Math.min(bezierX0, Math.min(bezierX1, Math
					.min(bezierX2, bezierX3))) * zoom) - 4;
			lineY = (int) Math.floor(Math.min(bezierY0, Math.min(bezierY1, Math
					.min(bezierY2, bezierY3))) * zoom) - 4;
			repaint(lineX, lineY, (int) Math.ceil(Math.max(bezierX0, Math.max(
					bezierX1, Math.max(bezierX2, bezierX3)))
					* zoom)
					+ 4 - lineX, (int) Math.ceil(Math.max(bezierY0, Math.max(
					bezierY1, Math.max(bezierY2, bezierY3)))
					* zoom)
					+ 4 - lineY);
			bezierX2 = e.getFloatX() / zoom;
			bezierY2 = e.getFloatY() / zoom;
			lineX = (int) Math.floor(Math.min(bezierX0, Math.min(bezierX1, Math
					.min(bezierX2, bezierX3))) * zoom) - 4;
			lineY = (int) Math.floor(Math.min(bezierY0, Math.min(bezierY1, Math
					.min(bezierY2, bezierY3))) * zoom) - 4;
			repaint(lineX, lineY, (int) Math.ceil(Math.max(bezierX0, Math.max(
					bezierX1, Math.max(bezierX2, bezierX3)))
					* zoom)
					+ 4 - lineX, (int) Math.ceil(Math.max(bezierY0, Math.max(
					bezierY1, Math.max(bezierY2, bezierY3)))
					* zoom)
					+ 4 - lineY);
			break;
		case MOVE_PRESS:
			// A move is only applied on release; dragging shows nothing meanwhile.
			break;
		case SELECT_PRESS:
			touchRedraw();
			// Min and max give a positive size for a drag in any direction; a start of 50 and a
			// current 20 give x 20 and width 30.
			int finalStartX = Math.min(selectStartX, Math.round(e.getX() / zoom));
			int finalStartY = Math.min(selectStartY, Math.round(e.getY() / zoom));
			int finalEndX = Math.max(selectStartX, Math.round(e.getX() / zoom));
			int finalEndY = Math.max(selectStartY, Math.round(e.getY() / zoom));
			int finalWidth = finalEndX - finalStartX;
			int finalHeight = finalEndY - finalStartY;
			repaint(Math.round(selection.x * zoom) - 1, Math
					.round(selection.y * zoom) - 1, Math.round(selection.width
					* zoom) + 2, Math.round(selection.height * zoom) + 2);
			selection.setBounds(finalStartX, finalStartY, finalWidth,
					finalHeight);
			repaint(Math.round(selection.x * zoom) - 1, Math
					.round(selection.y * zoom) - 1, Math.round(selection.width
					* zoom) + 2, Math.round(selection.height * zoom) + 2);
			break;
		case EYEDROP_PRESS:
			touchRedraw();
			applyColorAt(e);
			break;
		case SCROLL_PRESS:
			// Only the pointer's screen position is recorded; the drag timer scrolls from it.
			screenPoint = e.getLocationOnScreen();
			break;
		case SELECT_MOVE:
			touchRedraw();
			repaint(Math.round(selection.x * zoom) - 1, Math.round(selection.y
					* zoom) - 1, Math.round(selection.width * zoom) + 2,
					Math.round(selection.height * zoom) + 2);
			// Steps are cut to whole document pixels, so the selection moves on the pixel grid.
			int stepX = (int) (e.getX() / zoom - anchorX);
			int stepY = (int) (e.getY() / zoom - anchorY);
			selection.translate(stepX, stepY);
			// The anchor moves by the whole step that was applied, so a fraction left over at
			// zooms other than 100 % carries into the next event.
			anchorX += stepX;
			anchorY += stepY;
			dashPhase++;
			repaint(Math.round(selection.x * zoom) - 1, Math.round(selection.y
					* zoom) - 1, Math.round(selection.width * zoom) + 2,
					Math.round(selection.height * zoom) + 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the gesture only for the button that started it, queuing the final commands and
	 * returning to the matching hover state.
	 */
	public final void cursorReleased(TabletEvent e) {
		if (pressedButton != e.getButton()) {
			return;
		}
		pressedButton = 0;
		ToolState currentMode = state;
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			switch (currentMode) {
			case AD_PRESS:
				// The link opens only when the button is released over the overlay; either way the
				// mode goes back to AD_HOVER.
				if (e.getX() >= overlayPos.x && e.getY() >= overlayPos.y
						&& e.getX() < overlayPos.x + overlay.getWidth()
						&& e.getY() < overlayPos.y + overlay.getHeight()) {
					// java.awt.Desktop is reached by reflection so the class loads without it
					try {
						Class<?> desktopClass =
						        Class.forName("java.awt.Desktop");
						if ((Boolean) desktopClass.getMethod(
								"isDesktopSupported").invoke(null)) {
							Object desktop = desktopClass.getMethod("getDesktop").invoke(null);
							Class<?> desktopActionClass =
							        Class.forName("java.awt.Desktop$Action");
							boolean supported = (Boolean)desktopClass.getMethod(
									"isSupported", desktopActionClass).invoke(desktop,
									desktopActionClass.getField("BROWSE").get(null));
							if(supported) {
								desktopClass.getMethod(
										"browse", URI.class).invoke(
												desktop, new URI("http://www.drawing-rooms.example/sketcher/"));
							}
						}
					} catch (Throwable t) {
						// If any step of the reflective call fails, a dialog shows the address
						// instead.
						JOptionPane
								.showMessageDialog(workspace.getFrame(),
										"Visit www.drawing-rooms.example/sketcher/ to rent a Sketcher room!");
					}
				}
				setState(ToolState.AD_HOVER);
				break;
			case SELECT_PRESS:
				// A click without a drag leaves an empty rectangle, which is dropped.
				if (selection.isEmpty()) {
					System.err.println("Empty select!");
					selection = null;
				}
				setState(ToolState.SELECT_HOVER);
				repaint();
				break;
			case SELECT_MOVE:
				setState(ToolState.SELECT_INSIDE);
				break;
			case MOVE_PRESS:
				repaint(Math.round(selection.x * zoom) - 1, Math
						.round(selection.y * zoom) - 1, Math
						.round(selection.width * zoom) + 2, Math
						.round(selection.height * zoom) + 2);
				// The offset from the press point is cut to whole document pixels, and the
				// selection follows the queued move.
				int dx = (int) (e.getX() / zoom - anchorX);
				int dy = (int) (e.getY() / zoom - anchorY);
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MoveCommand(selection.x, selection.y,
										selection.x + dx, selection.y + dy,
										selection.width, selection.height)));
				selection.translate(dx, dy);
				dashPhase++;
				repaint(Math.round(selection.x * zoom) - 1, Math
						.round(selection.y * zoom) - 1, Math
						.round(selection.width * zoom) + 2, Math
						.round(selection.height * zoom) + 2);
				setState(ToolState.MOVE_INSIDE);
				break;
			case MOVE_HOVER:
				// A release outside the selection while moving merges the moved pixels and ends
				// the selection.
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				selection = null;
				repaint();
				break;
			case DRAW_PRESS:
				// The merge closes the stroke drawn by the drag's line commands.
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				setState(ToolState.DRAW_HOVER);
				break;
			case LINE_PRESS:
				// A line is one cursor move to the anchor and one segment to the release point at
				// full pressure, then a merge.
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(anchorX,
										anchorY, 255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new LineCommand(new StrokePoint(e.getFloatX()
										/ zoom, e.getFloatY() / zoom,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				setState(ToolState.LINE_HOVER);
				break;
			case RECT_PRESS:
				// Corners go anchor, release x at anchor y, release point, anchor x at release y;
				// each side is a cursor move and a segment, and the last one returns to the
				// anchor.
				float x1 = anchorX;
				float x2 = e.getFloatX() / zoom;
				float x3 = e.getFloatX() / zoom;
				float x4 = anchorX;

				float y1 = anchorY;
				float y2 = anchorY;
				float y3 = e.getFloatY() / zoom;
				float y4 = e.getFloatY() / zoom;

				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(x1, y1,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new LineCommand(new StrokePoint(x2, y2,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(x2, y2,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new LineCommand(new StrokePoint(x3, y3,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(x3, y3,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new LineCommand(new StrokePoint(x4, y4,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(x4, y4,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new LineCommand(new StrokePoint(x1, y1,
										255))));
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				setState(ToolState.RECT_HOVER);
				break;
			case OVAL_PRESS:
				float centerX = anchorX;
				float centerY = anchorY;
				// Radii are the release distances from the centre; anchor (100,100) and release
				// (130,110) give an oval 60 wide and 20 high.
				float radiusX = Math.abs(e.getFloatX() / zoom
						- centerX);
				float radiusY = Math.abs(e.getFloatY() / zoom
						- centerY);

				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(centerX
										+ radiusX, centerY,
										255))));
				// 65 segments in steps of 2π/64 start and end at angle 0, which closes the outline
				// at the point the cursor was moved to.
				double delta = 2 * Math.PI / 64;
				float angle = 0;
				for (int i = 0; i <= 64; i++) {
					float x = centerX + (float) Math.cos(angle) * radiusX;
					float y = centerY + (float) Math.sin(angle) * radiusY;
					workspace.getCommandQueue().offer(
							new QueuedCommand(0,
									new LineCommand(new StrokePoint(x, y,
											255))));
					angle = (float) (angle + delta);
				}
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				setState(ToolState.OVAL_HOVER);
				break;
			case BEZIER_PRESS:
				setState(ToolState.BEZIER_HOVER2);
				break;
			case BEZIER_PRESS_P2:
				setState(ToolState.BEZIER_HOVER2);
				break;
			case BEZIER_PRESS_P3:
				setState(ToolState.BEZIER_HOVER2);
				break;
			case BEZIER_HOVER2:
				// Committing the curve: pressure runs 64 + 191·sin(π·t), 64 at the ends and 255 at
				// t = 0.5, about 73 at t = 1/64, so strokes that scale with pressure taper at both
				// ends.
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new CursorCommand(new StrokePoint(bezierX0,
										bezierY0, 64))));
				float step = 1f / 64f;
				float pos = step;
				for (int i = 1; i <= 1 / step; i++) {
					float bezX = bezierPoint(pos, bezierX0, bezierX1, bezierX2,
							bezierX3);
					float bezY = bezierPoint(pos, bezierY0, bezierY1, bezierY2,
							bezierY3);
					workspace.getCommandQueue().offer(
							new QueuedCommand(0,
									new LineCommand(new StrokePoint(bezX, bezY,
											64 + (int) (191 * Math.sin(Math.PI
													* pos))))));
					pos += step;
				}
				workspace.getCommandQueue().offer(
						new QueuedCommand(0,
								new MergeCommand()));
				setState(ToolState.BEZIER_HOVER);
				break;
			case SCROLL_PRESS:
				// Restores the state saved when scrolling started.
				popState();
				break;
			default:
				break;
			}
			break;
		case MouseEvent.BUTTON3:
			switch (currentMode) {
			case EYEDROP_PRESS:
				// The colour is sampled once more at the release point before the saved state
				// comes back.
				applyColorAt(e);
				popState();
				break;
			default:
				break;
			}
			break;
		}
	}

	public final void cursorScrolled(TabletEvent e) {
	}

	public final void levelChanged(TabletEvent e) {
	}

	public final boolean isSoftCursorAllowed() {
		return softCursorAllowed;
	}

	/**
	 * Takes effect at the next setCursorMode call; a cursor mode already set is not changed.
	 */
	public final void setSoftCursorAllowed(boolean softCursorAllowed) {
		this.softCursorAllowed = softCursorAllowed;
	}

	/**
	 * Returns the live rectangle that the handlers change in place, or null.
	 */
	public final Rectangle getSelection() {
		return selection;
	}
}
