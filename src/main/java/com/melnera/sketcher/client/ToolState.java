package com.melnera.sketcher.client;

/**
 * The states of the canvas tools. A HOVER state waits for a press, a PRESS state lasts while the
 * button is held; INSIDE and MOVE states apply to the selection.
 */
enum ToolState
{
	/**
	 * DISABLED belongs to no tool. Each other tool pairs a waiting and a held state, except the
	 * eyedropper, which has only a press state.
	 */
	DISABLED,
	AD_HOVER, AD_PRESS,
	DRAW_HOVER, DRAW_PRESS,
	LINE_HOVER, LINE_PRESS,
	RECT_HOVER, RECT_PRESS,
	OVAL_HOVER, OVAL_PRESS,
	BEZIER_HOVER, BEZIER_PRESS, BEZIER_HOVER2, BEZIER_PRESS_P2, BEZIER_PRESS_P3,
	EYEDROP_PRESS,
	SCROLL_HOVER, SCROLL_PRESS,
	SELECT_HOVER, SELECT_INSIDE, SELECT_PRESS, SELECT_MOVE,
	MOVE_HOVER, MOVE_INSIDE, MOVE_PRESS
}
