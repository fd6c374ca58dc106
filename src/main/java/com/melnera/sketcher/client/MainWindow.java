/*
 * Builds the client's panel around a SketchCanvas. The constructor puts the canvas scroll pane in
 * the centre, a scrolling column of ToolPanels on the east, program buttons on the north, and the
 * chat with a status line on the south, attaching a listener object to each control. Those
 * listeners get the window and read its package-visible controls. showBrush and the colour setters
 * move the controls from model values while raising the flags declared for that purpose. Layer
 * selection works only after setDocument, and chat output and layer refresh are posted to the
 * Swing event thread.
 */
package com.melnera.sketcher.client;

import com.melnera.sketcher.common.BrushSettings;
import com.melnera.sketcher.common.Canvas;
import com.melnera.sketcher.common.Layer;
import com.melnera.sketcher.common.Layer2;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The client's window: the canvas in its scroll pane, the tool panels beside it and the chat
 * below. It builds the controls and attaches each listener to the control it reads.
 */
public final class MainWindow extends JPanel
{
	//{{{ Sounds
	static final AudioClip connectSound = loadSound("connect.wav");
	/**
	 * Each clip is loaded once, when the class is first initialised.
	 */
	static final AudioClip disconnectSound = loadSound("disconnect.wav");
	public static final AudioClip signInSound = loadSound("signin.wav");
	public static final AudioClip signOutSound = loadSound("signout.wav");
	//}}}

	//{{{ Controls read by the listeners
	final ClientConnectionThread workspace;
	final SketchCanvas canvas;
	final JScrollPane scrollPane;
	/**
	 * Zoom in percent: starts at 100 and goes from 10 to 800 in steps of 10.
	 */
	final JSpinner zoomSpinner = new JSpinner(new SpinnerNumberModel(Integer.valueOf(100), Integer.valueOf(10), Integer.valueOf(800), Integer.valueOf(10)));
	final JCheckBox interpolateBox = new JCheckBox("Smooth zoom", true);
	/**
	 * Mirrors interpolateBox; setSmoothZoom keeps the field, the box and the canvas in step.
	 */
	boolean interpolate = true;

	/**
	 * Brush radius in eighths: showBrush multiplies the radius by 8, so radius 3.375 shows as 27.
	 */
	final JSlider radiusSlider = new JSlider(1, 512, 27);
	final JSlider brushSlider = new JSlider(0, 255, 255);
	final JSlider flowSlider = new JSlider(0, 255, 255);
	final JSlider opacitySlider = new JSlider(-255, 255, 255);
	/**
	 * Spacing in hundredths: showBrush shows spacing 0.27 as 27.
	 */
	final JSlider spacingSlider = new JSlider(0, 100, 27);
	final JSlider jitterSlider = new JSlider(0, 400, 0);
	final JSlider noiseSlider = new JSlider(0, 255, 0);
	final JSlider waterSlider = new JSlider(0, 255, 0);
	/**
	 * Water area in hundredths, so the default 50 stands for 0.5.
	 */
	final JSlider waterAreaSlider = new JSlider(0, 200, 50);
	final JCheckBox pressureToFlowCheckBox = new JCheckBox("Pressure to flow");
	final JCheckBox pressureToRadiusCheckBox = new JCheckBox("Pressure to size");
	final JCheckBox pressureToOpacityCheckBox = new JCheckBox("Pressure to opacity");
	final JCheckBox clippedCheckBox = new JCheckBox("Lock transparency");

	final JSlider redSlider = new JSlider(0, 255, 0);
	final JSlider greenSlider = new JSlider(0, 255, 0);
	final JSlider blueSlider = new JSlider(0, 255, 0);
	final JSlider hueSlider = new JSlider(0, 255, 0);
	final JSlider saturationSlider = new JSlider(0, 255, 0);
	final JSlider brightnessSlider = new JSlider(0, 255, 0);
	/**
	 * The CMY sliders start at 255 because they are complements, and 255 - 0 matches the black
	 * that the RGB sliders start on.
	 */
	final JSlider cyanSlider = new JSlider(0, 255, 255);
	final JSlider magentaSlider = new JSlider(0, 255, 255);
	final JSlider yellowSlider = new JSlider(0, 255, 255);
	final JPanel rgbPreview = new JPanel();
	final JPanel hsbPreview = new JPanel();
	final JPanel cmyPreview = new JPanel();

	final JList layerList = new JList();
	final JTextArea chatArea = new JTextArea(6, 40);
	final JScrollPane chatScrollPane = new JScrollPane(chatArea);
	final JTextField chatInput = new JTextField();
	//}}}

	//{{{ Set while the window itself moves controls
	/** The brush sliders. */
	boolean updating;
	/** The brush check boxes. */
	boolean updatingControls;
	/** The brush size slider. */
	boolean syncingBrush;
	/** The colour sliders. */
	boolean updatingColors;
	/** The layer list. */
	boolean suppressSelection;
	//}}}

	//{{{ Other controls
	private final JToggleButton[] toolButtons;
	/**
	 * Brush buttons and tool buttons are in separate groups, so one brush and one tool can be
	 * selected at the same time.
	 */
	private final ButtonGroup toolGroup = new ButtonGroup();
	private final ButtonGroup shapeGroup = new ButtonGroup();
	private final JToggleButton drawButton = new JToggleButton("Draw");
	private final JToggleButton lineButton = new JToggleButton("Line");
	private final JToggleButton rectButton = new JToggleButton("Rectangle");
	private final JToggleButton ovalButton = new JToggleButton("Oval");
	private final JToggleButton bezierButton = new JToggleButton("Bezier");
	private final JToggleButton selectButton = new JToggleButton("Select");
	private final JToggleButton moveButton = new JToggleButton("Move");
	private final JCheckBox soundToggle = new JCheckBox("Sound", true);
	private final JCheckBox tagsToggle = new JCheckBox("Name tags", true);
	private final JLabel statusLabel = new JLabel(" ");
	/**
	 * Insertion order is kept, so the set lists the panels in the order the constructor adds them:
	 * brush, tools, colour, layers, view, voice.
	 */
	private final Set<ToolPanel> panels = new LinkedHashSet<ToolPanel>();
	private final StrokeHandler.Registry strokeHandlers;
	private final DataConnectionPanel dataConnectionPanel;
	/**
	 * Kept so that setDocument can remove the previous document's selection listener before adding
	 * a new one.
	 */
	private LayerSelectionListener layerSelectionListener;
	//}}}

	//{{{ MainWindow constructor
	MainWindow(ClientConnectionThread workspace)
	{
		super(new BorderLayout());
		this.workspace = workspace;
		this.strokeHandlers = new StrokeHandler.Registry(workspace);

		// The canvas in its scroll pane, as the viewport's view: its size at each zoom is the
		// scroll range.
		canvas = new SketchCanvas(workspace);
		scrollPane = new JScrollPane(canvas);
		scrollPane.getViewport().setBackground(Color.GRAY);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(new ScrollListener(this));
		scrollPane.getVerticalScrollBar().addAdjustmentListener(new ScrollListener(this));
		add(scrollPane, BorderLayout.CENTER);
		// Guests get an overlay image drawn at 10,10 on the canvas.
		if (workspace.isGuest()) {
			canvas.setOverlay(loadImage("ad.png"));
			canvas.setOverlayPosition(10, 10);
		}

		// The brush buttons, one a brush
		toolButtons = new JToggleButton[workspace.brushes.length];
		// Zero rows means as many rows as needed, three buttons to a row.
		JPanel brushButtons = new JPanel(new GridLayout(0, 3));
		for (int i = 0; i < toolButtons.length; i++) {
			toolButtons[i] = new JToggleButton(workspace.brushes[i].getName());
			toolButtons[i].addActionListener(new BrushButtonListener(this, workspace, i));
			toolGroup.add(toolButtons[i]);
			brushButtons.add(toolButtons[i]);
		}
		// labelled attaches each slider's change listener as it builds the row. The check boxes
		// get their action listeners just below.
		JPanel brush = column(brushButtons,
			labelled("Size", radiusSlider, new RadiusSliderListener(this, workspace)),
			labelled("Strength", brushSlider, new BrushSizeListener(this, workspace)),
			labelled("Flow", flowSlider, new FlowSliderListener(this, workspace)),
			labelled("Opacity", opacitySlider, new OpacitySliderListener(this, workspace)),
			labelled("Spacing", spacingSlider, new HardnessSliderListener(this, workspace)),
			labelled("Jitter", jitterSlider, new SpacingSliderListener(this, workspace)),
			labelled("Noise", noiseSlider, new JitterSliderListener(this, workspace)),
			labelled("Water", waterSlider, new NoiseSliderListener(this, workspace)),
			labelled("Water area", waterAreaSlider, new WaterAreaSliderListener(this, workspace)),
			pressureToFlowCheckBox, pressureToRadiusCheckBox, pressureToOpacityCheckBox, clippedCheckBox);
		pressureToFlowCheckBox.addActionListener(new BrushOptionAListener(this, workspace));
		pressureToRadiusCheckBox.addActionListener(new BrushOptionBListener(this, workspace));
		pressureToOpacityCheckBox.addActionListener(new BrushOptionDListener(this, workspace));
		clippedCheckBox.addActionListener(new BrushPressureListener(this, workspace));

		// The shape and selection tools, and the filters
		JPanel shapes = new JPanel(new GridLayout(0, 2));
		// tool puts each button in shapeGroup, so selecting one tool clears the one before.
		tool(shapes, drawButton, new DrawToolListener(this));
		tool(shapes, lineButton, new LineToolListener(this));
		tool(shapes, rectButton, new RectToolListener(this));
		tool(shapes, ovalButton, new OvalToolListener(this));
		tool(shapes, bezierButton, new BezierToolListener(this));
		tool(shapes, selectButton, new SelectToolListener(this));
		tool(shapes, moveButton, new MoveToolListener(this));
		JButton blurButton = new JButton("Blur");
		blurButton.addActionListener(new BlurButtonListener(this, workspace));
		shapes.add(blurButton);
		JButton contrastButton = new JButton("Auto contrast");
		contrastButton.addActionListener(new AutoContrastListener(this, workspace));
		shapes.add(contrastButton);
		// Escape puts the tools away.
		registerKeyboardAction(new ResetActionListener(this), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The colours
		JPanel colors = column(
			labelled("Red", redSlider, new ColorSliderListener2(this, workspace)),
			labelled("Green", greenSlider, new ColorSliderListener2(this, workspace)),
			labelled("Blue", blueSlider, new ColorSliderListener2(this, workspace)),
			preview(rgbPreview),
			labelled("Hue", hueSlider, new HsbSliderListener(this, workspace)),
			labelled("Saturation", saturationSlider, new HsbSliderListener(this, workspace)),
			labelled("Brightness", brightnessSlider, new HsbSliderListener(this, workspace)),
			preview(hsbPreview),
			labelled("Cyan", cyanSlider, new InvertedColorSliderListener(this, workspace)),
			labelled("Magenta", magentaSlider, new InvertedColorSliderListener(this, workspace)),
			labelled("Yellow", yellowSlider, new InvertedColorSliderListener(this, workspace)),
			preview(cmyPreview));
		// Runs once all nine sliders and the three previews exist, so every group starts on black
		// and each preview strip is painted.
		setCurrentColor(0);

		// The layers
		layerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layerList.setVisibleRowCount(5);
		JButton newLayerButton = new JButton("New");
		newLayerButton.addActionListener(new NewLayerListener(this, workspace));
		JButton deleteLayerButton = new JButton("Delete");
		deleteLayerButton.addActionListener(new DeleteLayerListener(this, workspace));
		JPanel layerButtons = new JPanel(new GridLayout(1, 2));
		layerButtons.add(newLayerButton);
		layerButtons.add(deleteLayerButton);
		JPanel layers = column(new JScrollPane(layerList), layerButtons);

		// The view and the program
		JPanel zoom = new JPanel(new BorderLayout());
		zoom.add(new JLabel("Zoom % "), BorderLayout.WEST);
		zoom.add(zoomSpinner, BorderLayout.CENTER);
		zoomSpinner.addChangeListener(new ZoomChangeListener(this, workspace));
		interpolateBox.addActionListener(new ToggleListener(this));
		// The background and smoothing controls have no field; each listener is given its own
		// control to read.
		JSlider backgroundSlider = new JSlider(0, 255, 255);
		backgroundSlider.addChangeListener(new ColorSliderListener(this, backgroundSlider));
		JCheckBox smoothingBox = new JCheckBox("Smooth strokes", true);
		smoothingBox.addActionListener(new CheckBoxListener(this, smoothingBox));
		JSlider smoothingSlider = new JSlider(1, 100, 20);
		smoothingSlider.addChangeListener(new SliderScaleListener(this, smoothingSlider));
		soundToggle.addActionListener(new SoundToggleListener(workspace, soundToggle));
		tagsToggle.addActionListener(new TagsToggleListener(this, tagsToggle));
		// A null listener is passed because the listeners for these sliders were added above.
		JPanel view = column(zoom, interpolateBox, labelled("Background", backgroundSlider, null),
			smoothingBox, labelled("Smoothing", smoothingSlider, null), soundToggle, tagsToggle);

		dataConnectionPanel = new DataConnectionPanel(workspace);

		// The glue added last soaks up spare height, so the panels stay packed at the top.
		Box side = Box.createVerticalBox();
		side.add(panel("brush", "Brush", brush, true, false));
		side.add(panel("tools", "Tools", shapes, true, false));
		side.add(panel("color", "Colour", colors, false, false));
		side.add(panel("layers", "Layers", layers, true, false));
		side.add(panel("view", "View", view, false, false));
		side.add(panel("voice", "Voice", dataConnectionPanel, false, false));
		side.add(Box.createVerticalGlue());
		// No horizontal scroll bar, so the panels have to fit the 280-pixel width.
		JScrollPane sideScroll = new JScrollPane(side, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sideScroll.setPreferredSize(new Dimension(280, 400));
		// Scrolls 16 pixels per arrow click or wheel step instead of the default single pixel.
		sideScroll.getVerticalScrollBar().setUnitIncrement(16);
		add(sideScroll, BorderLayout.EAST);

		// The program's buttons
		JPanel top = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		top.add(button("Reload", new ReloadListener(this)));
		// The same listener class serves both buttons; the flag chooses between the whole canvas
		// and the selection.
		top.add(button("Save...", new SaveListener(this, false)));
		top.add(button("Save selection...", new SaveListener(this, true)));
		top.add(button("Upload selection...", new UploadDialogListener(this, workspace)));
		top.add(button("Reset settings", new ResetListener(this, workspace)));
		top.add(button("About", new AboutListener(this)));
		JLabel link = new JLabel("<html><u>paint-portal.example</u></html>");
		link.setForeground(Color.BLUE);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new WebsiteLinkListener(this));
		top.add(link);
		add(top, BorderLayout.NORTH);

		// The chat
		chatArea.setEditable(false);
		chatArea.setLineWrap(true);
		chatArea.setWrapStyleWord(true);
		// The listener watches the chat pane's size.
		chatScrollPane.addComponentListener(new ComponentResizeListener(this));
		chatInput.addActionListener(new ChatInputListener(this, workspace));
		JPanel chat = new JPanel(new BorderLayout());
		chat.add(chatScrollPane, BorderLayout.CENTER);
		chat.add(chatInput, BorderLayout.SOUTH);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(chat, BorderLayout.CENTER);
		bottom.add(statusLabel, BorderLayout.SOUTH);
		add(bottom, BorderLayout.SOUTH);
	} //}}}

	//{{{ Building helpers
	private static AudioClip loadSound(String name)
	{
		// Looked up on the class path relative to MainWindow's package, under sounds/.
		return Applet.newAudioClip(MainWindow.class.getResource("sounds/" + name));
	}

	private static BufferedImage loadImage(String name)
	{
		try {
			// A read failure is rethrown unchecked, so the constructor fails for a guest if the
			// overlay cannot be read.
			return ImageIO.read(MainWindow.class.getResource("images/" + name));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a vertical BoxLayout column from the parts, in the order given.
	 */
	private static JPanel column(JComponent... parts)
	{
		JPanel column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		for (JComponent part : parts) {
			// BoxLayout lines children up by their X alignment; giving every part the same left
			// alignment keeps the rows flush instead of offset.
			part.setAlignmentX(LEFT_ALIGNMENT);
			column.add(part);
		}
		return column;
	}

	/**
	 * The fixed 80-pixel label width makes the sliders in one column start at the same x. The
	 * listener may be null.
	 */
	private static JPanel labelled(String label, JSlider slider, javax.swing.event.ChangeListener listener)
	{
		JPanel row = new JPanel(new BorderLayout());
		JLabel name = new JLabel(label);
		name.setPreferredSize(new Dimension(80, 16));
		row.add(name, BorderLayout.WEST);
		row.add(slider, BorderLayout.CENTER);
		slider.setPreferredSize(new Dimension(160, 20));
		if (listener != null)
			slider.addChangeListener(listener);
		return row;
	}

	private static JPanel preview(JPanel preview)
	{
		preview.setPreferredSize(new Dimension(240, 12));
		// An unbounded maximum width lets the strip stretch across the column; the 12-pixel
		// maximum height stops BoxLayout from making it taller.
		preview.setMaximumSize(new Dimension(Short.MAX_VALUE, 12));
		preview.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return preview;
	}

	private static JButton button(String label, java.awt.event.ActionListener listener)
	{
		JButton button = new JButton(label);
		button.addActionListener(listener);
		return button;
	}

	private void tool(JPanel holder, JToggleButton button, java.awt.event.ActionListener listener)
	{
		button.addActionListener(listener);
		shapeGroup.add(button);
		holder.add(button);
	}

	/**
	 * Besides wrapping the content, each panel is recorded in panels, which getPanels exposes.
	 */
	private ToolPanel panel(String id, String title, JComponent content, boolean expanded, boolean stuck)
	{
		ToolPanel panel = new ToolPanel(id, title, content, expanded, stuck);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panels.add(panel);
		return panel;
	}
	//}}}

	//{{{ Tool state
	/**
	 * Shows the canvas's tool as the selected tool button.
	 */
	static void refreshToolState(MainWindow window)
	{
		// Maps each hover or press state of a tool to that tool's button. Any other state, such as
		// DISABLED, clears the tool group only; the brush group keeps its selection. Focus then
		// goes to the canvas.
		AbstractButton button;
		switch (window.canvas.getState()) {
		case DRAW_HOVER: case DRAW_PRESS:
			button = window.drawButton; break;
		case LINE_HOVER: case LINE_PRESS:
			button = window.lineButton; break;
		case RECT_HOVER: case RECT_PRESS:
			button = window.rectButton; break;
		case OVAL_HOVER: case OVAL_PRESS:
			button = window.ovalButton; break;
		case BEZIER_HOVER: case BEZIER_PRESS: case BEZIER_HOVER2: case BEZIER_PRESS_P2: case BEZIER_PRESS_P3:
			button = window.bezierButton; break;
		case SELECT_HOVER: case SELECT_INSIDE: case SELECT_PRESS: case SELECT_MOVE:
			button = window.selectButton; break;
		case MOVE_HOVER: case MOVE_INSIDE: case MOVE_PRESS:
			button = window.moveButton; break;
		default:
			button = null;
		}
		if (button == null)
			window.shapeGroup.clearSelection();
		else
			button.setSelected(true);
		window.canvas.requestFocusInWindow();
	}

	/**
	 * With false, the canvas takes no input and no brush or tool button is selected; with true,
	 * it draws again.
	 */
	final void setActive(boolean active)
	{
		// Turning the canvas on always returns it to the draw tool, whatever tool was in use
		// before.
		canvas.setState(active ? ToolState.DRAW_HOVER : ToolState.DISABLED);
		if (!active)
			toolGroup.clearSelection();
		refreshToolState(this);
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public final JToggleButton[] getToolButtons()
	{
		return toolButtons;
	}

	/**
	 * Moves the brush controls to the brush, without sending anything.
	 */
	final void showBrush(BrushSettings brush)
	{
		// setValue fires the sliders' change listeners, so the flags are raised first and lowered
		// in reverse order afterwards.
		updating = true;
		updatingControls = true;
		syncingBrush = true;
		// Example: radius 3.4 times 8 is 27.2, which rounds to 27.
		radiusSlider.setValue(Math.round(brush.getRadius() * 8));
		brushSlider.setValue(brush.getFlow());
		flowSlider.setValue(brush.getFlow());
		opacitySlider.setValue(brush.getAlpha());
		spacingSlider.setValue(Math.round(brush.getSpacing() * 100));
		jitterSlider.setValue(Math.round(brush.getJitter() * 100));
		noiseSlider.setValue(brush.getNoise());
		waterSlider.setValue(brush.getWater());
		waterAreaSlider.setValue(Math.round(brush.getWaterArea() * 100));
		pressureToFlowCheckBox.setSelected(brush.isPressureToFlow());
		pressureToRadiusCheckBox.setSelected(brush.isPressureToRadius());
		pressureToOpacityCheckBox.setSelected(brush.isPressureToOpacity());
		clippedCheckBox.setSelected(brush.isClipped());
		syncingBrush = false;
		updatingControls = false;
		updating = false;
	}
	//}}}

	//{{{ Colours
	final void setRgbSliders(int rgb)
	{
		updatingColors = true;
		// Splits packed 0xRRGGBB: 0x3366CC gives red 51, green 102, blue 204. Any alpha byte is
		// masked off.
		redSlider.setValue(rgb >> 16 & 0xFF);
		greenSlider.setValue(rgb >> 8 & 0xFF);
		blueSlider.setValue(rgb & 0xFF);
		rgbPreview.setBackground(new Color(rgb));
		updatingColors = false;
	}

	final void setHsbSliders(int rgb)
	{
		updatingColors = true;
		// RGBtoHSB gives values from 0 to 1, which are scaled by 256. Hue wraps with the mask,
		// because it is circular, so 0.999 becomes 256 and then 0. Saturation and brightness are
		// capped instead, so 1.0 becomes 256 and then 255.
		float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
		hueSlider.setValue(Math.round(hsb[0] * 256) & 0xFF);
		saturationSlider.setValue(Math.min(255, Math.round(hsb[1] * 256)));
		brightnessSlider.setValue(Math.min(255, Math.round(hsb[2] * 256)));
		hsbPreview.setBackground(new Color(rgb));
		updatingColors = false;
	}

	final void setCmySliders(int rgb)
	{
		updatingColors = true;
		// Each CMY slider is the complement of its RGB channel: red 51 shows cyan 204.
		cyanSlider.setValue(0xFF - (rgb >> 16 & 0xFF));
		magentaSlider.setValue(0xFF - (rgb >> 8 & 0xFF));
		yellowSlider.setValue(0xFF - (rgb & 0xFF));
		cmyPreview.setBackground(new Color(rgb));
		updatingColors = false;
	}

	/**
	 * Shows a colour picked from the canvas on every slider group.
	 */
	final void setCurrentColor(int rgb)
	{
		// Each setter raises and clears updatingColors itself, so the flag is false again after
		// all three.
		setRgbSliders(rgb);
		setHsbSliders(rgb);
		setCmySliders(rgb);
	}
	//}}}

	//{{{ Document and layers
	final void setDocument(Canvas document)
	{
		// A palette change listener is added to each document passed in. Only the layer selection
		// listener is replaced.
		canvas.loadSource(document);
		document.getLayers().addChangeListener(new PaletteChangeListener(this));
		if (layerSelectionListener != null)
			layerList.removeListSelectionListener(layerSelectionListener);
		layerSelectionListener = new LayerSelectionListener(this, document);
		layerList.addListSelectionListener(layerSelectionListener);
	}

	/**
	 * Shows the user's current layer selected in the layer list.
	 */
	public final void refresh()
	{
		// Posted to the event thread so callers on any thread can use it; the document and user
		// are read there, when the task runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Canvas document = workspace.getDocument();
				Layer2 user = workspace.getConnection() == null ? null : workspace.getConnection().getUser();
				if (document == null || user == null)
					return;
				Object[] layers = document.getLayers().values().toArray();
				// Compared with equals; -1 when the user's layer is not among the document's
				// layers.
				int index = Arrays.asList(layers).indexOf(user.getLayer());
				// suppressSelection marks the selection change below as the window's own.
				suppressSelection = true;
				if (index < 0)
					layerList.clearSelection();
				else
					layerList.setSelectedIndex(layers.length - 1 - index);
				suppressSelection = false;
			}
		});
	}

	/**
	 * Redraws the view from the document: all of it, or only what is on screen.
	 */
	final void reload(boolean all)
	{
		Canvas document = workspace.getDocument();
		if (document == null)
			return;
		// A full reload passes the document an ALLBITS image update with no image and a zero
		// rectangle; otherwise only the canvas component is repainted.
		if (all)
			document.imageUpdate(null, ImageObserver.ALLBITS, 0, 0, 0, 0);
		else
			canvas.repaint();
	}
	//}}}

	//{{{ Chat and status
	public final void printLine(String text)
	{
		// The newline is added here, and the text is appended later, on the event thread.
		SwingUtilities.invokeLater(new AppendTextTask(this, text + "\n"));
	}

	public final void showMessage(String text)
	{
		printLine("*** " + text);
	}

	final void scrollToBottom()
	{
		// Moving the caret to the end of the text brings the chat's last line into view.
		chatArea.setCaretPosition(chatArea.getDocument().getLength());
	}

	final void setStatus(String text)
	{
		statusLabel.setText(text);
	}

	final void appendStatus(String text)
	{
		// Adds to the label's current text; setStatus replaces it.
		statusLabel.setText(statusLabel.getText() + text);
	}
	//}}}

	//{{{ Accessors
	final SketchCanvas getCanvasView()
	{
		return canvas;
	}

	final JScrollPane getScrollPane()
	{
		return scrollPane;
	}

	final JCheckBox getSoundToggle()
	{
		return soundToggle;
	}

	final JCheckBox getTagsToggle()
	{
		return tagsToggle;
	}

	final void setSmoothZoom(boolean smooth)
	{
		// JToggleButton.setSelected fires no action event, so interpolateBox's listener does not
		// run here.
		interpolate = smooth;
		interpolateBox.setSelected(smooth);
		canvas.setInterpolate(smooth);
	}

	final boolean isSmoothZoom()
	{
		// Reads the field, which setSmoothZoom keeps equal to the box.
		return interpolate;
	}

	final Set<ToolPanel> getPanels()
	{
		// Returns the live set, in the order the panels were added.
		return panels;
	}

	final StrokeHandler.Registry getStrokeHandlers()
	{
		return strokeHandlers;
	}

	final DataConnectionPanel getDataConnectionPanel()
	{
		return dataConnectionPanel;
	}
	//}}}
}
