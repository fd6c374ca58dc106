/*
 * End-to-end tests that run a real Server in-process with a 400 by 300 canvas and two password
 * users, then drive two ClientConnectionThread clients through synthetic Swing events. Results are
 * checked on the server's canvas and in both clients' documents. With the PER_CLASS lifecycle,
 * start() and stop() run once, so every test shares one server, one canvas and both clients, and
 * sees the layers, strokes and tool choices that earlier tests left behind. Because commands
 * travel asynchronously, most checks go through eventually, which polls instead of asserting at
 * once. Modal dialogs are answered from a separate thread by answer, and components are located by
 * searching the window tree with find.
 */
package com.melnera.sketcher.client;

import static org.junit.jupiter.api.Assertions.*;

import com.melnera.sketcher.common.BitmapLayer;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;
import com.melnera.sketcher.common.StrokePoint;
import com.melnera.sketcher.common.TileLayer;
import com.melnera.sketcher.server.Server;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import uploadsite.UploadSite;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The real server and two real clients, alice (an admin) and bob, in windows under Xvfb.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientTest {
	/**
	 * Temporary directory that holds the canvas file, the saved images, the upload store and the
	 * audio files.
	 */
	File folder;
	Server server;
	ClientConnectionThread alice, bob;

	@BeforeAll
	void start() throws Exception {
		folder = Files.createTempDirectory("sketcher").toFile();
		// Points user.home at the temporary folder, so anything the clients keep under the home
		// folder stays inside it.
		System.setProperty("user.home", folder.getPath());
		Properties settings = new Properties();
		// Port 0 leaves the choice of port to the server, and client() reads the chosen port back
		// through server.getPort().
		settings.setProperty("port", "0");
		settings.setProperty("host", "localhost");
		settings.setProperty("canvas.width", "400");
		settings.setProperty("canvas.height", "300");
		settings.setProperty("canvas.file", new File(folder, "canvas.dat").getPath());
		settings.setProperty("user.alice", "wonderland");
		settings.setProperty("user.bob", "builder");
		settings.setProperty("admins", "alice");
		server = new Server(settings);
		// The server loop runs on its own thread, and stop() ends it after the clients are gone.
		new Thread(server, "TestServer").start();
		alice = client("alice", "wonderland");
		bob = client("bob", "builder");
		// Each client lists its own session and the other user's, so a size of 2 on both sides
		// means each has seen the other sign in.
		eventually(() -> alice.getSessions().size() == 2 && bob.getSessions().size() == 2);
	}

	@AfterAll
	void stop() throws Exception {
		for (ClientConnectionThread c : new ClientConnectionThread[] { alice, bob }) {
			c.interrupt();
			// Waits at most 5 seconds per client, so a thread that does not end cannot hold up
			// teardown for longer than that.
			c.join(5000);
		}
		server.stop();
	}

	/**
	 * Shows the client's panel in its own 1000 by 700 window on the event thread, then starts the
	 * connection. It returns only after the user has a current layer, which is the first point at
	 * which a test can draw.
	 */
	ClientConnectionThread client(String name, String password) throws Exception {
		ClientConnectionThread thread = new ClientConnectionThread("localhost", server.getPort(), name, password, false);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame(name);
			frame.getContentPane().add(thread.getFrame());
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
		thread.start();
		eventually(() -> thread.getConnection() != null && thread.getConnection().getUser() != null
				&& thread.getConnection().getUser().getLayer() != null);
		return thread;
	}

	/**
	 * Polls up to 200 times, 25 ms apart, which is about 5 seconds in all. The final assertTrue
	 * evaluates the condition once more, so a timeout fails the test.
	 */
	static void eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Press and drag events carry the button's down mask and release and move events carry none.
	 * Drag and move events report NOBUTTON, the way AWT reports motion. For example, a BUTTON1
	 * drag gets BUTTON1_DOWN_MASK and NOBUTTON. invokeAndWait returns only after the canvas has
	 * handled the event.
	 */
	static void mouse(ClientConnectionThread c, int id, int button, int x, int y) throws Exception {
		SketchCanvas canvas = c.getFrame().canvas;
		int mask = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED ? 0 : mask, x, y, 1, false,
				id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button)));
	}

	/**
	 * Presses, then sends ten evenly spaced drag events, then releases. For example, drag(alice,
	 * 20, 20, 120, 20) sends drag events at x = 30, 40, up to 120, using integer division.
	 */
	static void drag(ClientConnectionThread c, int x0, int y0, int x1, int y1) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x0, y0);
		for (int i = 1; i <= 10; i++)
			mouse(c, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		mouse(c, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, x1, y1);
	}

	BitmapLayer serverDoodle() {
		for (Layer l : server.getCanvas().getLayers().values())
			if (l.getName().equals("Doodle"))
				return (BitmapLayer) l;
		// No layer named Doodle is a test failure, not a null.
		throw new AssertionError();
	}

	static Layer clientDoodle(ClientConnectionThread c) {
		for (Layer l : c.getDocument().getLayers().values())
			if (l.getName().equals("Doodle"))
				return l;
		throw new AssertionError();
	}

	/** The stroke is on the server's layer and in the other client's view of it. */
	void paintedEverywhere(int x, int y) throws InterruptedException {
		// 0xFFFFFF counts as unpainted. The point must change on the server first, then in bob's
		// copy of the layer and in alice's.
		eventually(() -> serverDoodle().getColor(x, y) != 0xFFFFFF);
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(x, y)) != 0xFFFFFF);
		eventually(() -> clientDoodle(alice).getColor(new StrokePoint(x, y)) != 0xFFFFFF);
	}

	static void tool(ClientConnectionThread c, javax.swing.AbstractButton button) throws Exception {
		// Clicks the button on the event thread and waits for its handlers to run.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	void signInGivesTheCanvasTheDoodleLayerAndTheFirstBrush() {
		Layer2 user = alice.getConnection().getUser();
		assertEquals(400, alice.getDocument().getWidth());
		assertEquals(300, alice.getDocument().getHeight());
		assertEquals("Doodle", user.getLayer().getName());
		assertSame(alice.brushes[0], user.getBrush(), "the first brush button is pressed at sign-in");
		assertFalse(user.isViewer());
		assertEquals(ToolState.DRAW_HOVER, alice.getFrame().canvas.getState());
	}

	@Test
	void freehandLinesRectanglesOvalsAndBeziersReachTheServerAndTheOtherClient() throws Exception {
		MainWindow w = alice.getFrame();
		drag(alice, 20, 20, 120, 20);
		paintedEverywhere(70, 20);

		tool(alice, w.getToolButtons()[0]);
		clickTool(w, "Line");
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 20, 40);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 120, 40);
		paintedEverywhere(70, 40);

		clickTool(w, "Rectangle");
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 20, 60);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 120, 100);
		// The rectangle spans (20, 60) to (120, 100), so paint is expected on its left and right
		// edges at the middle height of 80.
		paintedEverywhere(20, 80);
		paintedEverywhere(120, 80);

		clickTool(w, "Oval");
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 80);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 230, 100);
		// Both checked points are 30 pixels from the press point at (200, 80), the horizontal
		// distance to the release point, one on each side.
		paintedEverywhere(230, 80);
		paintedEverywhere(170, 80);

		clickTool(w, "Bezier");
		drag(alice, 20, 130, 120, 130);
		// After the drag the Bezier tool is still waiting for a further click. The click at (300,
		// 250) ends the curve, and the check is at the drag's midpoint.
		assertEquals(ToolState.BEZIER_HOVER2, w.canvas.getState());
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 300, 250);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 300, 250);
		paintedEverywhere(70, 130);
		// Switching back to Draw keeps later tests from starting with the Bezier tool.
		clickTool(w, "Draw");
	}

	static void clickTool(MainWindow w, String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(w, javax.swing.AbstractButton.class, label).doClick());
	}

	/**
	 * Searches depth first and returns the first component of the type. With a label, only buttons
	 * whose text equals it match. With a null label, any component of the type matches. Returns
	 * null when nothing matches.
	 */
	static <T extends Component> T find(java.awt.Container root, Class<T> type, String label) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (label == null || (c instanceof javax.swing.AbstractButton && label.equals(((javax.swing.AbstractButton) c).getText()))))
				return type.cast(c);
			if (c instanceof java.awt.Container) {
				T found = find((java.awt.Container) c, type, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void selectionsMoveBlurAndAutoContrastChangeTheLayerAndCtrlZUndoes() throws Exception {
		MainWindow w = alice.getFrame();
		drag(alice, 250, 200, 350, 200);
		paintedEverywhere(300, 200);
		// The colour at the stroke's centre, used later to show that blur lightens it and that
		// undo restores it.
		int before = serverDoodle().getColor(300, 200);

		clickTool(w, "Select");
		drag(alice, 240, 190, 360, 210);
		// The drag from (240, 190) to (360, 210) gives a width of 360 - 240 = 120 and a height of
		// 20.
		assertEquals(new Rectangle(240, 190, 120, 20), w.canvas.getSelection());
		clickTool(w, "Move");
		// Hovering with no button over the selection puts the Move tool into MOVE_INSIDE before
		// the press.
		mouse(alice, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 300, 200);
		assertEquals(ToolState.MOVE_INSIDE, w.canvas.getState());
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 300, 200);
		// Pressing at y = 200 and releasing at y = 240 moves the selection 40 pixels down. The
		// click far away at (10, 290) comes before the checks that the moved paint reached the
		// server and bob.
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 300, 240);
		mouse(alice, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 10, 290);
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 10, 290);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 10, 290);
		eventually(() -> serverDoodle().getColor(300, 240) != 0xFFFFFF);
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(300, 240)) != 0xFFFFFF);

		// Undo runs through the canvas's action map with a null event, the same path the key
		// binding takes.
		SwingUtilities.invokeAndWait(() -> w.canvas.getActionMap().get("undo").actionPerformed(null));
		eventually(() -> serverDoodle().getColor(300, 240) == 0xFFFFFF);
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(300, 240)) == 0xFFFFFF);

		// Blur through the dialog's OK, then auto contrast, on a selection across the stroke
		w.canvas.selection = new Rectangle(260, 180, 80, 40);
		// The undo entries before blur and auto contrast, used below to count the new entries.
		int entries = alice.getConnection().getUser().getUndoDeque().size();
		// Calls the blur dialog's OK listener directly, with a radius spinner set to 8.0, so no
		// dialog is shown.
		new BlurOkListener(new BlurButtonListener(w, alice), new JDialog(), alice, w.canvas.selection,
				new SpinnerNumberModel(8.0, 0.5, 50.0, 0.5)).actionPerformed(null);
		// At x = 345 the pixel lies inside the stroke (250 to 350) and right of the selection's
		// edge at 340. It is still inside the 32-pixel tile 320 to 351 that the selection touches,
		// which FilterCommand copies whole and does not filter.
		int outside = serverDoodle().getColor(345, 200);
		// At y = 194 the pixel lies 6 pixels above the line, where blur spreads paint that was not
		// there before.
		eventually(() -> serverDoodle().getColor(300, 194) != 0xFFFFFF);
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(300, 194)) != 0xFFFFFF);
		// Compares only the low byte, the blue channel, of the colour before and after the blur.
		assertTrue((serverDoodle().getColor(300, 200) & 0xFF) > (before & 0xFF), "the blurred line's centre is lighter");
		eventually(() -> (clientDoodle(bob).getColor(new StrokePoint(300, 200)) & 0xFF) > (before & 0xFF));
		assertEquals(0xFFFFFF, serverDoodle().getColor(300, 170), "nothing changes outside the selection");
		assertEquals(outside, serverDoodle().getColor(345, 200), "nor in the tiles the selection touches");

		new AutoContrastListener(w, alice).actionPerformed(null);
		// Blur and auto contrast each add one entry, and the deque is expected to hold no more
		// than 10. For example, 9 entries before gives 10 after, not 11.
		eventually(() -> alice.getConnection().getUser().getUndoDeque().size() == Math.min(10, entries + 2));
		SwingUtilities.invokeAndWait(() -> w.canvas.getActionMap().get("undo").actionPerformed(null));
		// Two undos take back auto contrast and then blur, so the pixel above the line is white
		// again and the centre returns to its first colour.
		SwingUtilities.invokeAndWait(() -> w.canvas.getActionMap().get("undo").actionPerformed(null));
		eventually(() -> serverDoodle().getColor(300, 194) == 0xFFFFFF);
		eventually(() -> serverDoodle().getColor(300, 200) == before);

		// At 200 % the scroll range is twice the canvas, and a selection dragged by 200 screen
		// pixels, one at a time, moves by 100 canvas pixels
		SwingUtilities.invokeAndWait(() -> w.zoomSpinner.setValue(200));
		assertEquals(800, w.scrollPane.getHorizontalScrollBar().getMaximum());
		assertEquals(600, w.scrollPane.getVerticalScrollBar().getMaximum());
		clickTool(w, "Select");
		// At 200 % the screen points (40, 120) and (520, 440) become canvas points (20, 60) and
		// (260, 220), which is a 240 by 160 selection.
		drag(alice, 40, 120, 520, 440);
		mouse(alice, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 200, 200);
		mouse(alice, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 200);
		for (int x = 201; x <= 400; x++)
			mouse(alice, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, x, 200);
		mouse(alice, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 400, 200);
		assertEquals(new Rectangle(120, 60, 240, 160), w.canvas.getSelection());
		// Zoom and tool go back to 100 % and Draw for the tests that follow.
		SwingUtilities.invokeAndWait(() -> w.zoomSpinner.setValue(100));
		clickTool(w, "Draw");
	}

	@Test
	void coloursFromTheSlidersAndTheEyedropperBecomeTheUsersColourAndTagsFollowTheCursor() throws Exception {
		MainWindow w = bob.getFrame();
		// Finds alice's session for bob by using the key that bob's own session map holds for his
		// user.
		Layer2 bobAtAlice = alice.getSessions().get(bob.getSessions().getKeyForValue(bob.getConnection().getUser()));
		// bob's name tag follows his cursor at alice's, and is not drawn while name tags are off
		mouse(bob, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 150, 100);
		// The tag's x is expected to equal the cursor's x cut to an int.
		eventually(() -> bobAtAlice.getCursor().x > 140 && bobAtAlice.getTag().x == (int) bobAtAlice.getCursor().x);
		assertTrue(tagShown(bobAtAlice));
		JCheckBox tags = alice.getFrame().getTagsToggle();
		SwingUtilities.invokeAndWait(tags::doClick);
		mouse(bob, MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 250, 100);
		eventually(() -> bobAtAlice.getCursor().x > 240);
		assertFalse(tagShown(bobAtAlice));
		SwingUtilities.invokeAndWait(tags::doClick);
		eventually(() -> bobAtAlice.getTag().x == (int) bobAtAlice.getCursor().x && tagShown(bobAtAlice));

		SwingUtilities.invokeAndWait(() -> w.redSlider.setValue(200));
		// 0xC80000 is the red value 200 in the red byte, with green and blue at zero.
		eventually(() -> bob.getConnection().getUser().getColor() == 0xC80000);
		eventually(() -> bobAtAlice.getColor() == 0xC80000);
		// Red 200 gives cyan 255 - 200 = 55.
		assertEquals(0xFF - 200, w.cyanSlider.getValue(), "the other slider groups follow");

		// A blue dot, then the eyedropper on it with the right button
		SwingUtilities.invokeAndWait(() -> { w.redSlider.setValue(0); w.blueSlider.setValue(255); });
		eventually(() -> bob.getConnection().getUser().getColor() == 0x0000FF);
		drag(bob, 30, 270, 60, 270);
		// Shifting right by 16 leaves the red byte. White has 0xFF there, so a value below 0x40
		// shows that the blue paint arrived.
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(45, 270)) >> 16 < 0x40);
		SwingUtilities.invokeAndWait(() -> w.blueSlider.setValue(0));
		// The colour is set to black first, so the right-button pick has to change it to the dot's
		// colour.
		eventually(() -> bob.getConnection().getUser().getColor() == 0);
		mouse(bob, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 45, 270);
		mouse(bob, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 45, 270);
		int picked = clientDoodle(bob).getColor(new StrokePoint(45, 270));
		eventually(() -> bob.getConnection().getUser().getColor() == picked);
		eventually(() -> bobAtAlice.getColor() == picked);
		// The picked colour's low byte is expected to show on the blue slider.
		assertEquals(picked & 0xFF, w.blueSlider.getValue());
	}

	/** alice's view shows a yellow name tag at the session's tag bounds. */
	boolean tagShown(Layer2 session) {
		SketchCanvas canvas = alice.getFrame().canvas;
		// Paints alice's canvas into a 400 by 300 image. getRGB returns ARGB, so opaque yellow
		// reads 0xFFFFFF00. The pixel one in from the tag's top-left corner is checked so that the
		// tag's outline is avoided.
		BufferedImage view = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		try {
			SwingUtilities.invokeAndWait(() -> canvas.paint(view.createGraphics()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Rectangle tag = session.getTag();
		return view.getRGB(tag.x + 1, tag.y + 1) == 0xFFFFFF00;
	}

	@Test
	void chatKickOfAnUnknownNameAndLayersCreatedAndDeletedFromTheList() throws Exception {
		MainWindow w = alice.getFrame();
		say(w, "hello bob");
		say(w, "/me waves");
		say(w, "/kick nobody");
		eventually(() -> bob.getFrame().chatArea.getText().contains("<alice> hello bob"));
		eventually(() -> bob.getFrame().chatArea.getText().contains("* alice waves"));
		// The kick command gets a reply because no user is called nobody.
		eventually(() -> w.chatArea.getText().contains("The user you are trying to kick doesn't exist."));

		// An undo or voice command of a player who has gone is dropped, and alice stays connected
		alice.getCommandQueue().offer(new QueuedCommand(999, new com.melnera.sketcher.client.command.UndoCommand()));
		alice.getCommandQueue().offer(new QueuedCommand(999, new com.melnera.sketcher.client.command.VoiceCommand(true)));
		say(w, "still here");
		eventually(() -> bob.getFrame().chatArea.getText().contains("<alice> still here"));

		// The answerer is started before the click, because New opens a modal dialog that asks for
		// the layer's name.
		answer("Sky");
		SwingUtilities.invokeAndWait(() -> find(w, javax.swing.JButton.class, "New").doClick());
		eventually(() -> bob.getDocument().getLayers().size() == 2 && w.layerList.getModel().getSize() == 2);
		// The new layer Sky is listed at index 0, above Doodle.
		assertEquals("Sky", w.layerList.getModel().getElementAt(0));

		// bob draws on Doodle, then on Sky
		drag(bob, 150, 220, 190, 220);
		paintedEverywhere(170, 220);
		SwingUtilities.invokeAndWait(() -> { w.layerList.setSelectedIndex(0); bob.getFrame().layerList.setSelectedIndex(0); });
		eventually(() -> alice.getConnection().getUser().getLayer().getName().equals("Sky"));
		eventually(() -> bob.getConnection().getUser().getLayer().getName().equals("Sky"));
		drag(bob, 150, 235, 190, 235);
		// alice's current layer is her copy of Sky, so a non-empty layer means bob's stroke
		// reached her.
		eventually(() -> !alice.getConnection().getUser().getLayer().isEmpty());
		// Answers up to two dialogs with YES for the delete.
		answer(JOptionPane.YES_OPTION, JOptionPane.YES_OPTION);
		SwingUtilities.invokeAndWait(() -> find(w, javax.swing.JButton.class, "Delete").doClick());
		eventually(() -> bob.getDocument().getLayers().size() == 1 && server.getCanvas().getLayers().size() == 1
				&& w.layerList.getModel().getSize() == 1);

		// Nobody is left on the removed layer, and a second Delete asks nothing
		eventually(() -> server.getConnectionMap().values().stream().allMatch(c -> c.getUser().getLayer() == null));
		for (ClientConnectionThread c : new ClientConnectionThread[] { alice, bob })
			for (Layer2 session : c.getSessions().values())
				eventually(() -> session.getLayer() == null);
		eventually(() -> w.layerList.getSelectedIndex() == -1);
		// invokeLater keeps the test thread free in case a modal dialog opens. The empty
		// invokeAndWait then waits until the click has been handled, and the loop that follows
		// checks that no option pane is showing.
		SwingUtilities.invokeLater(() -> find(w, javax.swing.JButton.class, "Delete").doClick());
		SwingUtilities.invokeAndWait(() -> { });
		for (Window window : Window.getWindows())
			assertFalse(window.isShowing() && window instanceof JDialog && find((JDialog) window, JOptionPane.class, null) != null);

		// bob's undo skips the removed layer and takes his Doodle stroke everywhere; he draws
		// nothing until he picks Doodle, then his stroke reaches everyone
		SwingUtilities.invokeAndWait(() -> bob.getFrame().canvas.getActionMap().get("undo").actionPerformed(null));
		eventually(() -> serverDoodle().getColor(170, 220) == 0xFFFFFF);
		eventually(() -> clientDoodle(bob).getColor(new StrokePoint(170, 220)) == 0xFFFFFF);
		// bob has no layer at this point, so this stroke must leave (170, 250) white, as the last
		// assertion checks.
		drag(bob, 150, 250, 190, 250);
		// Doodle is now the only layer, so index 0 selects it.
		SwingUtilities.invokeAndWait(() -> { w.layerList.setSelectedIndex(0); bob.getFrame().layerList.setSelectedIndex(0); });
		eventually(() -> alice.getConnection().getUser().getLayer() == clientDoodle(alice));
		eventually(() -> bob.getConnection().getUser().getLayer() == clientDoodle(bob));
		drag(bob, 150, 280, 190, 280);
		paintedEverywhere(170, 280);
		assertEquals(0xFFFFFF, serverDoodle().getColor(170, 250));
	}

	static void say(MainWindow w, String text) throws Exception {
		// postActionEvent sends the chat line as pressing Enter would.
		SwingUtilities.invokeAndWait(() -> { w.chatInput.setText(text); w.chatInput.postActionEvent(); });
	}

	/** Answers the next option dialogs, one value each, from another thread. */
	static void answer(Object... values) {
		Thread answerer = new Thread(() -> {
			JOptionPane answered = null;
			for (int i = 0, next = 0; i < 200 && next < values.length; i++) {
				for (Window window : Window.getWindows()) {
					JOptionPane pane = window.isShowing() && window instanceof JDialog ? find((JDialog) window, JOptionPane.class, null) : null;
					if (pane != null && pane != answered) {
						Object value = values[next++];
						// The pane is changed on the event thread, as Swing components require.
						SwingUtilities.invokeLater(() -> {
							if (value instanceof String)
								pane.setInputValue(value);
							pane.setValue(value instanceof String ? JOptionPane.OK_OPTION : value);
						});
						answered = pane;
						break;
					}
				}
				try { Thread.sleep(25); } catch (InterruptedException e) { return; }
			}
		});
		answerer.setDaemon(true);
		answerer.start();
	}

	@Test
	void savesPngPsdAndSettingsAndReadsThemBack() throws Exception {
		MainWindow w = alice.getFrame();
		tool(alice, w.getToolButtons()[0]);
		SwingUtilities.invokeAndWait(() -> w.noiseSlider.setValue(40));
		alice.saveSettings();
		// A second, unstarted client thread for alice is built only to read back the brush
		// settings that saveSettings stored.
		assertEquals(40, new ClientConnectionThread("localhost", server.getPort(), "alice", "wonderland", false).brushes[0].getNoise());

		File png = new File(folder, "canvas.png"), psd = new File(folder, "canvas.psd");
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(png);
		// run() is called on the test thread, so the file is complete when the call returns.
		new SaveThread(w, "SaveThread", false, png, chooser).run();
		BufferedImage image = ImageIO.read(png);
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());

		chooser.setSelectedFile(psd);
		new SaveThread(w, "SaveThread", false, psd, chooser).run();
		try (DataInputStream in = new DataInputStream(new FileInputStream(psd))) {
			assertEquals(0x38425053, in.readInt(), "8BPS");
			assertEquals(1, in.readShort());
			// In the PSD header, six reserved bytes and a two-byte channel count come before
			// height and width.
			in.skipBytes(6 + 2);
			assertEquals(300, in.readInt());
			assertEquals(400, in.readInt());
		}
	}

	@Test
	void uploadStoresTheSelectionAndAnEmptyTitleIsRefused() throws Exception {
		MainWindow w = alice.getFrame();
		File stored = new File(folder, "site");
		com.sun.net.httpserver.HttpServer site = UploadSite.start(0, stored);
		// The upload address comes from a system property, which here points at the local site on
		// its chosen port.
		System.setProperty("sketcher.upload.url", "http://localhost:" + site.getAddress().getPort() + "/upload");
		try {
			w.canvas.selection = new Rectangle(20, 10, 64, 48);
			SwingUtilities.invokeLater(() -> find(w, javax.swing.JButton.class, "Upload selection...").doClick());
			// A one-element array lets the lambda hand back the dialog it found.
			JDialog[] dialog = new JDialog[1];
			eventually(() -> {
				for (Window window : Window.getWindows())
					if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getTitle().startsWith("Upload"))
						dialog[0] = (JDialog) window;
				return dialog[0] != null;
			});
			javax.swing.JProgressBar progress = find(dialog[0], javax.swing.JProgressBar.class, null);

			// Answers one option dialog with OK if the refused upload shows one.
			answer(JOptionPane.OK_OPTION);
			SwingUtilities.invokeAndWait(() -> find(dialog[0], javax.swing.JButton.class, "Upload").doClick());
			eventually(() -> "Please give your picture a title.".equals(progress.getString()));
			assertTrue(dialog[0].isShowing(), "a refused upload leaves the dialog open");

			SwingUtilities.invokeAndWait(() -> {
				find(dialog[0], javax.swing.JTextField.class, null).setText("Sunset");
				find(dialog[0], javax.swing.JRadioButton.class, "PNG (cartoons, drawings, hard shading)").doClick();
				find(dialog[0], javax.swing.JButton.class, "Upload").doClick();
			});
			eventually(() -> !dialog[0].isShowing());
			// The first upload is stored as 1.png and 1.txt, and the image has the selection's 64
			// by 48 size.
			BufferedImage image = ImageIO.read(new File(stored, "1.png"));
			assertEquals(64, image.getWidth());
			assertEquals(48, image.getHeight());
			assertTrue(new String(Files.readAllBytes(new File(stored, "1.txt").toPath())).contains("title=Sunset"));
		} finally {
			site.stop(0);
		}
	}

	@Test
	void voiceReachesTheOtherUsersHandlerAndVoiceOffLeavesTheRoom() throws Exception {
		// What the microphone hears: 400 distinct samples, then the file ends.
		byte[] voice = new byte[800];
		for (int i = 0; i < 400; i++) {
			voice[2 * i] = (byte) (i * 7);
			voice[2 * i + 1] = (byte) (i / 3 + 10);
		}
		File in = new File(folder, "voice.wav"), out = new File(folder, "played.raw");
		// Writes the 800 bytes as 400 frames in StrokeHandler.FORMAT to a WAVE file.
		javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(voice),
				StrokeHandler.FORMAT, 400), javax.sound.sampled.AudioFileFormat.Type.WAVE, in);
		System.setProperty("fileaudio.in", in.getPath());
		// These properties name the file that is read as microphone input and the file that
		// receives what is played.
		System.setProperty("fileaudio.out", out.getPath());

		SwingUtilities.invokeAndWait(() -> { alice.getFrame().getDataConnectionPanel().voiceToggle.doClick(); bob.getFrame().getDataConnectionPanel().voiceToggle.doClick(); });
		eventually(() -> alice.isDataConnected() && bob.isDataConnected());
		Thread.sleep(1000);

		// Alice talks: she hears herself, and bob hears her through his handler for her
		SwingUtilities.invokeAndWait(() -> alice.getFrame().getDataConnectionPanel().talkButton.doClick(600));
		// Two plays are expected: alice hearing herself and bob hearing her.
		eventually(() -> timesPlayed(out, voice) == 2);

		// Bob's voice goes off: his panel is reset and the voice room no longer sends him anything
		bob.getCommandQueue().offer(new QueuedCommand(0, new com.melnera.sketcher.client.command.VoiceCommand(false)));
		eventually(() -> !bob.isDataConnected() && !bob.getFrame().getDataConnectionPanel().voiceToggle.isSelected());
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> alice.getFrame().getDataConnectionPanel().talkButton.doClick(600));
		// Only alice's own play follows. Waiting another 500 ms and still counting 3 shows that
		// bob received nothing.
		eventually(() -> timesPlayed(out, voice) == 3);
		Thread.sleep(500);
		assertEquals(3, timesPlayed(out, voice));
	}

	/**
	 * Counts every offset, overlaps included, at which the whole sound appears in the played file.
	 * A missing file counts as zero.
	 */
	static int timesPlayed(File played, byte[] sound) {
		try {
			byte[] all = played.exists() ? Files.readAllBytes(played.toPath()) : new byte[0];
			int times = 0;
			for (int i = 0; i + sound.length <= all.length; i++)
				if (java.util.Arrays.equals(all, i, i + sound.length, sound, 0, sound.length))
					times++;
			return times;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
