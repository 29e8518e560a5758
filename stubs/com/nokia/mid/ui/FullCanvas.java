/*
 * The stub keeps Canvas's addCommand and setCommandListener, which Nokia's FullCanvas rejects with
 * IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI FullCanvas, which no package registry serves: a Canvas that covers
 * the whole screen, done here with the MIDP 2.0 full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
