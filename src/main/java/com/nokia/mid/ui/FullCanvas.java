/*
 * Abstract canvas base whose instances start in full-screen mode on construction.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        super();
        // Set here so subclasses need not request full screen themselves.
        this.setFullScreenMode(true);
    }
}
