package de.drarotor.sttp.mopebs.classicui.test;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Assert;

/**
 * Starts the JavaFX toolkit once for all tests and runs test code on its thread.
 */
public class Fx {

	/**
	 * Platform.startup throws IllegalStateException once the toolkit runs, so every test class can
	 * call this safely. Implicit exit is off so that closing the last window does not end the
	 * toolkit before later tests open new ones.
	 */
	public static void start() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	public static <T> T call(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		// A hung FX thread fails the test after 60 seconds instead of blocking it. Exceptions from
		// the code come back wrapped in an ExecutionException.
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Presses the button with this text in every dialog that is open once the running code waits
	 * on one.
	 */
	public static void pressInDialogsLater(String text) {
		// This only queues the work. It runs when the FX thread next handles events, such as
		// inside the nested loop of a dialog waiting for an answer.
		Platform.runLater(() -> {
			// Firing a button can close its dialog and change the window list, so the loop walks a
			// copy.
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w.getScene().getRoot() instanceof DialogPane) {
					for (Node node : w.getScene().getRoot().lookupAll(".button")) {
						if (((Button) node).getText().equals(text)) {
							((Button) node).fire();
						}
					}
				}
			}
		});
	}

	/**
	 * Runs the call and returns the one window it opened.
	 */
	public static Stage opened(Runnable call) throws Exception {
		int before = call(() -> Window.getWindows().size());
		run(call);
		Assert.assertEquals(before + 1, (int) call(() -> Window.getWindows().size()));
		// The new window is expected at index before, which is the end of the list.
		return call(() -> (Stage) Window.getWindows().get(before));
	}

	public static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}
}
