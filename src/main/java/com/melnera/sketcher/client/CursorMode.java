package com.melnera.sketcher.client;

/**
 * How the canvas shows the pointer: the system's cursor, or a brush outline it draws itself.
 */
enum CursorMode
{
	NATIVE, SOFTWARE
}
