package de.drarotor.sttp.mopebs.util;

import javafx.scene.canvas.Canvas;

/**
 * A canvas whose size follows the pane it is bound to. Every change of its width or height draws
 * it again.
 */
public abstract class ResizeableCanvas extends Canvas {

	public ResizeableCanvas() {
		widthProperty().addListener(e -> draw());
		heightProperty().addListener(e -> draw());
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public double prefWidth(double height) {
		return getWidth();
	}

	@Override
	public double prefHeight(double width) {
		return getHeight();
	}

	protected abstract void draw();
}
