/*
 * Starts a real Server on its own thread in each test, configured with a free port, a 640 by 480
 * canvas kept in a temporary file, two layers, three users, one admin and one banned word, and
 * drives it over loopback sockets through WireClient. Since a WireClient keeps everything it
 * hears, tests first wait for the sign-in echoes that carry peer keys and only then send the
 * commands under test. Checks cover the sign-in sequence, refusals and viewer mode, strokes and
 * undo on the server's Doodle layer, history replay to newcomers, admin-only actions, the chat
 * filter, the canvas file across a restart and the voice relay on a second port. Each test's
 * server is stopped after it.
 */
package com.melnera.sketcher.server.command;

import static org.junit.jupiter.api.Assertions.*;

import com.melnera.sketcher.common.BitmapLayer;
import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.DeltaMap;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.StrokePoint;
import com.melnera.sketcher.server.Server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
	/**
	 * JUnit gives each test a new empty folder, so no canvas file carries over between tests, yet
	 * within one test it lasts across the restart.
	 */
	@TempDir
	File folder;
	Server server;

	Server start() throws Exception {
		Properties settings = new Properties();
		// Port 0 lets the system pick a free port; tests read the one in use back with getPort().
		settings.setProperty("port", "0");
		settings.setProperty("host", "localhost");
		settings.setProperty("canvas.width", "640");
		settings.setProperty("canvas.height", "480");
		settings.setProperty("canvas.file", new File(folder, "canvas.dat").getPath());
		settings.setProperty("layers", "Background, Doodle");
		settings.setProperty("motd", "Hello");
		// carol has no user entry; signing in as carol with an empty password gives a viewer.
		settings.setProperty("user.alice", "wonderland");
		settings.setProperty("user.bob", "builder");
		settings.setProperty("user.dan", "dare");
		settings.setProperty("admins", "alice");
		settings.setProperty("banned.words", "spam");
		server = new Server(settings);
		// The server serves on this thread while the test thread talks to it; stop() in the
		// AfterEach method ends it.
		new Thread(server, "TestServer").start();
		return server;
	}

	@AfterEach
	void stop() {
		// server is null if start() failed, or briefly between the two servers of the restart
		// test.
		if (server != null)
			server.stop();
	}

	BitmapLayer doodle(Server s) {
		for (Layer l : s.getCanvas().getLayers().values())
			if (l.getName().equals("Doodle"))
				return (BitmapLayer) l;
		throw new AssertionError("no Doodle");
	}

	static int keyOf(WireClient client, String name) throws Exception {
		// Waits for the SignInCommand echo of that login, whether this client's own or another
		// user's, and returns its peer key; once it returns, the client has heard that user sign
		// in.
		return client.await(SignInCommand.class, r -> ((SignInCommand) r.command).login.equals(name)).peerKey;
	}

	static void drawStroke(WireClient client, int y) throws Exception {
		// Same brush as LayerTest's pen; the red line runs from (10, y) to (60, y), so (35, y)
		// lies on it, and MergeCommand puts it on the layer.
		client.send(new SetBrushCommand(new BrushSettings("Pen", 255, 255, 3.375F, 1, 0.27F, true, false, true, 0.0F, 0, 0, false, 0.5F)));
		client.send(new SetColorCommand(0xFF0000));
		client.send(new CursorCommand(new StrokePoint(10, y, 255)));
		client.send(new LineCommand(new StrokePoint(60, y, 255)));
		client.send(new MergeCommand());
	}

	static void awaitCondition(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds, then one last check that fails the test
		// if the condition still does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void signInGivesCanvasLayersEchoAndDoodleOrRefusesOrMakesAViewer() throws Exception {
		int port = start().getPort();
		try (WireClient early = new WireClient(port); WireClient alice = WireClient.signIn(port, "alice", "wonderland")) {
			// await() scans everything received from the start, so these calls consume nothing and
			// their order does not prove an order of arrival.
			CanvasCommand canvas = alice.await(CanvasCommand.class);
			assertEquals(640, canvas.width);
			assertEquals(480, canvas.height);
			assertEquals("Hello", alice.await(ServerMessageCommand.class).text);
			SignInCommand echo = alice.await(SignInCommand.class);
			assertEquals("alice", echo.login);
			assertFalse(echo.viewer);
			assertEquals("", echo.password, "the password is never sent back");
			CreateLayerCommand doodle = alice.await(CreateLayerCommand.class, r -> ((CreateLayerCommand) r.command).name.equals("Doodle"));
			// The SetLayerCommand under alice's own key tells which layer she starts on, and it
			// must be Doodle.
			SetLayerCommand current = alice.await(SetLayerCommand.class, r -> r.key == echo.peerKey);
			assertEquals(doodle.layerKey, current.layerKey);
			// A connection hears of nobody before it signs in: its first SignInCommand is its own.
			early.send(new SignInCommand(0, "dan", "dare", false));
			assertEquals("dan", early.await(SignInCommand.class).login);
		}

		// Frames whose name is cut short or names no command are skipped.
		try (WireClient garbled = new WireClient(port)) {
			// An empty name goes out with a length byte of (byte) -1, which a reader decoding as
			// readFrames does takes as 256 chars, more than the frame holds.
			garbled.send("", new PingCommand());
			garbled.send("NoSuchCommand", new PingCommand());
			// A valid sign-in after the bad frames must still be answered, so they did not end the
			// connection.
			garbled.send(new SignInCommand(0, "dan", "dare", false));
			assertEquals("dan", garbled.await(SignInCommand.class).login);
		}

		try (WireClient intruder = WireClient.signIn(port, "bob", "wrong")) {
			assertEquals("Access to Sketcher is denied.", intruder.await(ServerMessageCommand.class).text);
			// receivesWithin stops early once the connection ends, so 7000 ms is only an upper
			// bound.
			assertFalse(intruder.receivesWithin(SignInCommand.class, 7000));
			assertTrue(intruder.closed, "a refused client is dropped");
		}

		try (WireClient viewer = WireClient.signIn(port, "carol", "");
				WireClient bob = WireClient.signIn(port, "bob", "builder")) {
			assertTrue(viewer.await(SignInCommand.class).viewer);
			bob.await(SignInCommand.class, r -> ((SignInCommand) r.command).login.equals("bob"));
			viewer.send(new SayCommand("hi", false));
			assertEquals("Chat is not permitted in viewer mode. Please sign in to participate.",
					viewer.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.startsWith("Chat")).text);
			drawStroke(viewer, 10);
			// The 500 ms wait also gives the viewer's stroke time to arrive before the LineCommand
			// and layer checks.
			assertFalse(bob.receivesWithin(SayCommand.class, 500));
			assertFalse(bob.received.stream().anyMatch(r -> r.command instanceof LineCommand));
			assertTrue(doodle(server).isEmpty(), "a viewer cannot draw");
		}
	}

	@Test
	void strokeReachesTheLayerAndOthersUndoRestoresAndHistoryIsReplayed() throws Exception {
		int port = start().getPort();
		try (WireClient alice = WireClient.signIn(port, "alice", "wonderland");
				WireClient bob = WireClient.signIn(port, "bob", "builder")) {
			int aliceKey = keyOf(alice, "alice");
			keyOf(bob, "bob");
			// Waiting on alice for bob's echo means both are signed in before the stroke goes out.
			keyOf(alice, "bob");
			drawStroke(alice, 10);
			LineCommand line = bob.await(LineCommand.class, r -> r.key == aliceKey);
			// 60 is the x of the line's end point.
			assertEquals(60f, line.point.x);
			bob.await(MergeCommand.class, r -> r.key == aliceKey);
			// getColor(x, y) answers in RGB, so shifting by 16 leaves red, 0xFF on the stroke; an
			// empty pixel reads 0xFFFFFF, which the next line rules out.
			assertEquals(0xFF, doodle(server).getColor(35, 10) >> 16);
			assertNotEquals(0xFFFFFF, doodle(server).getColor(35, 10), "the stroke is on the server's layer");

			alice.send(new UndoCommand());
			bob.await(UndoCommand.class, r -> r.key == aliceKey);
			assertEquals(0xFFFFFF, doodle(server).getColor(35, 10), "undo restores the layer");

			drawStroke(alice, 30);
			// received holds commands from every source, so a count of two MergeCommands waits for
			// alice's second stroke, the first having come before the undo.
			bob.await(MergeCommand.class, r -> r.key == aliceKey && bob.received.stream().filter(x -> x.command instanceof MergeCommand).count() == 2);
			try (WireClient dan = WireClient.signIn(port, "dan", "dare")) {
				dan.await(LayerDataCommand.class);
				UndoEntryCommand entry = dan.await(UndoEntryCommand.class, r -> r.key == aliceKey);
				DeltaMap replayed = new DeltaMap();
				// The filter below sees only frames already read, so it runs after the ready
				// message, which the test takes to follow the replayed history.
				dan.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.equals("Sketcher is ready."));
				dan.received.stream().filter(r -> r.command instanceof UndoDataCommand && r.key == aliceKey)
						.forEach(r -> replayed.decode(((UndoDataCommand) r.command).data));
				assertFalse(replayed.isEmpty(), "alice's history is replayed to a newcomer");
				// One entry only: the first stroke was undone, so just the second remains in
				// alice's history.
				assertEquals(1, dan.received.stream().filter(r -> r.command instanceof UndoEntryCommand).count());
				assertNotNull(entry);
			}
		}
	}

	@Test
	void adminsKickAndCreateLayersOthersAreRefusedAndBannedWordsAreRefused() throws Exception {
		int port = start().getPort();
		try (WireClient alice = WireClient.signIn(port, "alice", "wonderland");
				WireClient bob = WireClient.signIn(port, "bob", "builder")) {
			int aliceKey = keyOf(alice, "alice");
			int bobKey = keyOf(bob, "bob");
			keyOf(alice, "bob");

			bob.send(new CreateLayerCommand(0, 1, "Sky"));
			bob.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.equals("You are not allowed to create layers."));
			alice.send(new CreateLayerCommand(0, 1, "Sky"));
			// Read from bob's copy, so the key is the one the server broadcast.
			CreateLayerCommand created = bob.await(CreateLayerCommand.class, r -> ((CreateLayerCommand) r.command).name.equals("Sky"));
			assertEquals("Sky", server.getCanvas().getLayers().get(created.layerKey).getName());
			bob.send(new SetLayerCommand(created.layerKey));
			// y = 100 lies inside the 480-pixel canvas; nothing confirms the stroke to the test,
			// so the next line polls the server's layer.
			drawStroke(bob, 100);
			awaitCondition(() -> !server.getCanvas().getLayers().get(created.layerKey).isEmpty());
			alice.send(new DeleteLayerCommand(created.layerKey));
			bob.await(DeleteLayerCommand.class);
			awaitCondition(() -> !server.getCanvas().getLayers().containsKey(created.layerKey));
			// bob's history on the removed layer is gone, so a newcomer still gets it whole
			try (WireClient dan = WireClient.signIn(port, "dan", "dare")) {
				dan.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.equals("Sketcher is ready."));
			}

			alice.send(new SayCommand("buy spam", false));
			alice.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.equals("You are not allowed to say that."));
			alice.send(new SayCommand("hello bob", false));
			assertEquals("hello bob", bob.await(SayCommand.class).text);
			// Exactly one SayCommand at bob shows the refused line was never relayed.
			assertEquals(1, bob.received.stream().filter(r -> r.command instanceof SayCommand).count());

			bob.send(new KickCommand(aliceKey, "Kicked by bob"));
			bob.await(ServerMessageCommand.class, r -> ((ServerMessageCommand) r.command).text.startsWith("You are not allowed to kick"));
			alice.send(new KickCommand(bobKey, "Kicked by alice"));
			// alice, the admin, hears bob's SignOutCommand carrying her kick message.
			assertEquals("Kicked by alice", alice.await(SignOutCommand.class, r -> r.key == bobKey).message);
			bob.await(SignOutCommand.class, r -> r.key == bobKey);
			// The 3 s read ends early once the server drops bob, and closed confirms the drop.
			assertFalse(bob.receivesWithin(KickCommand.class, 3000));
			assertTrue(bob.closed, "the kicked user is dropped");
		}
	}

	@Test
	void theCanvasIsKeptInItsFile() throws Exception {
		int port = start().getPort();
		try (WireClient alice = WireClient.signIn(port, "alice", "wonderland")) {
			keyOf(alice, "alice");
			drawStroke(alice, 10);
			// The stroke must be on the server's layer before the server stops, or there is
			// nothing to find after the restart.
			awaitCondition(() -> doodle(server).getColor(35, 10) != 0xFFFFFF);
		}
		server.stop();
		// Cleared before start() so that, if start() fails, the AfterEach method does not stop the
		// old server again.
		server = null;
		// The second server gets the same settings and so the same canvas.file in this test's
		// folder.
		start();
		assertEquals(640, server.getCanvas().getWidth());
		assertEquals(2, server.getCanvas().getLayers().size());
		assertEquals(0xFF, doodle(server).getColor(35, 10) >> 16, "the stroke is loaded back");
		// (35, 40) was never drawn on, so it reads the empty 0xFFFFFF; only the stroke at y = 10
		// came back.
		assertEquals(0xFFFFFF, doodle(server).getColor(35, 40));
	}

	@Test
	void voiceRelaysEventsBetweenAddedClientsAndClosesUnknownKeys() throws Exception {
		int port = start().getPort();
		try (WireClient alice = WireClient.signIn(port, "alice", "wonderland");
				WireClient bob = WireClient.signIn(port, "bob", "builder")) {
			int aliceKey = keyOf(alice, "alice");
			int bobKey = keyOf(bob, "bob");
			alice.send(new VoiceCommand(true));
			bob.send(new VoiceCommand(true));
			// Voice data uses a second port, 100 above the command port.
			try (Socket aliceData = new Socket("localhost", port + 100);
					Socket bobData = new Socket("localhost", port + 100);
					Socket stranger = new Socket("localhost", port + 100)) {
				// Each data socket first sends its owner's peer key to say whose it is.
				new DataOutputStream(bobData.getOutputStream()).writeInt(bobKey);
				DataOutputStream out = new DataOutputStream(aliceData.getOutputStream());
				out.writeInt(aliceKey);
				// Gives the server time to take both data sockets before alice sends.
				Thread.sleep(300);
				// This int goes out as 0 and comes back to bob as alice's key; the next two ints
				// and the three bytes arrive unchanged.
				out.writeInt(0);
				out.writeInt(110);
				out.writeInt(3);
				out.write(new byte[] { 1, 2, 3 });
				out.flush();
				DataInputStream in = new DataInputStream(bobData.getInputStream());
				// The read timeout makes a missing relay fail with an exception instead of
				// hanging.
				bobData.setSoTimeout(5000);
				assertEquals(aliceKey, in.readInt());
				assertEquals(110, in.readInt());
				assertEquals(3, in.readInt());
				assertEquals(3, in.read(new byte[3]));

				// 999 is no signed-in key, so the server closes this socket and the read ends in
				// EOFException.
				new DataOutputStream(stranger.getOutputStream()).writeInt(999);
				stranger.setSoTimeout(5000);
				assertThrows(EOFException.class, () -> new DataInputStream(stranger.getInputStream()).readInt());

				bob.send(new VoiceCommand(false));
				assertThrows(EOFException.class, () -> in.readInt(), "a client that turns voice off is removed");
			}
		}
	}
}
