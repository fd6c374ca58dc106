package com.melnera.sketcher.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Uploads the selected part of the canvas to the picture site as JPEG or PNG. The image is the
 * body of a POST; the title, description, mature flag, user name and secret go in its query. The
 * site answers with a line of text: the dialog closes when it accepts, and shows the answer when
 * it refuses. The site's address is the system property sketcher.upload.url.
 */
final class UploadThread extends Thread {
	private final JTextField nameField;
	private final JDialog dialog;
	private final JTextArea descriptionArea;
	private final JButton uploadButton;
	private final JRadioButton jpegSelection;
	private final JRadioButton pngSelection;
	private final JCheckBox ratingBox;
	private final Rectangle selection;
	private final JProgressBar progressBar;
	private final ClientConnectionThread workspace;
	private final JButton cancelButton;
	
	UploadThread(UploadButtonListener owner, String name, JTextField nameField, JDialog dialog, JTextArea descriptionArea, JButton uploadButton, JRadioButton jpegSelection, JRadioButton pngSelection, JCheckBox ratingBox, Rectangle selection, JProgressBar progressBar, ClientConnectionThread workspace, JButton cancelButton) {
		super(name);
		this.nameField = nameField;
		this.dialog = dialog;
		this.descriptionArea = descriptionArea;
		this.uploadButton = uploadButton;
		this.jpegSelection = jpegSelection;
		this.pngSelection = pngSelection;
		this.ratingBox = ratingBox;
		this.selection = selection;
		this.progressBar = progressBar;
		this.workspace = workspace;
		this.cancelButton = cancelButton;
	}
	
	@Override
	public final void run() {
		// Disables both buttons before any work, so a second click cannot start another upload
		// while this one runs.
		show(false, 0, "Uploading...");
		try {
			// One name serves as the ImageIO writer, the format query value and the content type.
			final String format = pngSelection.isSelected() ? "png" : "jpeg";
			final byte[] image = encodeSelection(format);
			final String site = System.getProperty("sketcher.upload.url", "http://www.paint-portal.example/upload");
			final HttpURLConnection connection = (HttpURLConnection) new URL(site
					+ "?title=" + queryValue(nameField.getText())
					+ "&description=" + queryValue(descriptionArea.getText())
					+ "&mature=" + (ratingBox.isSelected() ? "1" : "0")
					+ "&user=" + queryValue(workspace.getUserName())
					+ "&secret=" + queryValue(workspace.getPassword())
					+ "&format=" + format).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/" + format);
			// The body streams out as written instead of being buffered whole; exactly
			// image.length bytes must then be written.
			connection.setFixedLengthStreamingMode(image.length);
			final OutputStream out = connection.getOutputStream();
			// An empty image skips the loop, so the division never sees zero. A 10000-byte image
			// is written as 4096, 4096 and 1808 bytes, and the bar shows 0, 40 and 81.
			for (int sent = 0; sent < image.length; sent += 4096) {
				out.write(image, sent, Math.min(4096, image.length - sent));
				show(false, 100 * sent / image.length, "Uploading...");
			}
			out.close();
			
			final int status = connection.getResponseCode();
			// Statuses of 400 and up carry their body on the error stream; getInputStream throws
			// for them.
			final String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			// Only 200 counts as accepted; any other status, other 2xx and redirects included, is
			// shown as a refusal.
			if (status == HttpURLConnection.HTTP_OK) {
				show(true, 100, answer);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.setVisible(false);
					}
				});
				workspace.getFrame().showMessage(answer);
			} else {
				refuse(answer);
			}
		} catch (Exception e) {
			// Encoding, network and site errors all end here, which re-enables the buttons for
			// another try.
			refuse("Upload failed: " + e.getMessage());
		}
	}
	
	/**
	 * Shows why the upload did not go through; the dialog stays open for another try.
	 */
	private void refuse(String message) {
		show(true, 0, message);
		JOptionPane.showMessageDialog(dialog, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * The selection as image bytes. JPEG has no alpha, so the selection is laid on white first.
	 */
	private byte[] encodeSelection(String format) throws IOException {
		// A selection reaching outside the canvas image makes getSubimage throw, which run reports
		// as a failed upload.
		BufferedImage part = workspace.getFrame().canvas.getImage().getSubimage(selection.x, selection.y, selection.width, selection.height);
		if (jpegSelection.isSelected()) {
			final BufferedImage opaque = new BufferedImage(part.getWidth(), part.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = opaque.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, part.getWidth(), part.getHeight());
			g.drawImage(part, 0, 0, null);
			g.dispose();
			part = opaque;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(part, format, bytes);
		return bytes.toByteArray();
	}
	
	private static String queryValue(String text) {
		// A null field is sent as an empty value; spaces become plus signs.
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}
	
	private static String read(InputStream in) throws IOException {
		// getErrorStream gives null when the error has no body.
		if (in == null)
			return "";
		try {
			// Trimming drops the line break after the site's one-line answer.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} finally {
			in.close();
		}
	}
	
	/**
	 * Shows the progress and a message in the dialog's bar; the buttons work only when idle.
	 */
	private void show(final boolean idle, final int percent, final String message) {
		// Swing components are changed only on the event thread, so every update is posted there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				uploadButton.setEnabled(idle);
				cancelButton.setEnabled(idle);
				progressBar.setStringPainted(true);
				progressBar.setValue(percent);
				progressBar.setString(message);
			}
		});
	}
}
