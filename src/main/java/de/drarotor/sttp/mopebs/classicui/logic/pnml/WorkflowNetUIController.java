/*
 * Lets the user edit and simulate a Petri net drawn on a canvas, with every canvas event routed
 * through handle to the mouse, scroll and key handlers. Each mouse move finds the transition,
 * place, edge or label anchor under the cursor. Press, drag, release, click and scroll then act on
 * those highlights according to the current MODE: they create, move, connect or delete elements,
 * change markings and weights, zoom, or fire transitions. offsetX, offsetY and scale map canvas
 * pixels to graph coordinates both ways. The canvas calls back for highlights, colors and label
 * positions when drawing, and every edit or view change sets the changed flag.
 */
package de.drarotor.sttp.mopebs.classicui.logic.pnml;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.Transition.TRANSITION_TYPE;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.project.RequirementObject;
import de.drarotor.sttp.mopebs.data.project.RequirementTask;
import de.drarotor.sttp.mopebs.util.GeometryTools;

import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

public class WorkflowNetUIController implements EventHandler<Event> {

	/**
	 * Hit radius around label anchors and edges, in graph units because those tests receive graph
	 * coordinates. On release it is also the largest press-to-release distance, in canvas pixels,
	 * that still counts as a click creating a node.
	 */
	private static final double MOUSE_TOLERANCE = 8;
	/**
	 * Snapping cell size in graph units, also used as the margin added around the net by fit.
	 */
	public static final int GRID_SIZE = 50;

	/**
	 * TRANSITION, AND and XOR create transitions of the matching type on click. PLACE creates
	 * places, EDGE draws edges, TOKEN makes scrolling over a place change its marking, and
	 * SIMULATE makes clicks fire or reverse-fire transitions. A right release over a node deletes
	 * only in TRANSITION, PLACE and EDGE.
	 */
	public enum MODE {
		TRANSITION, PLACE, EDGE, TOKEN, SIMULATE, AND, XOR
	};

	private Label mousePos;
	private Label viewInfo;

	private PetriNet data;
	private WorkflowNetCanvas canvas;

	/**
	 * Recomputed from the cursor by updateHighlight. A place is only highlighted when no
	 * transition is, and an edge only when neither is, so at most one of these three is set at a
	 * time.
	 */
	private Transition highlightTransition = null;
	private Place highlightPlace = null;
	private Edge highlightEdge = null;

	/**
	 * mousePress is the canvas point of the last press, used to tell a click from a drag.
	 * mouseDrag is the previous drag point, so each drag event moves by its own delta.
	 */
	private Point2D mousePress;
	private Point2D mouseDrag;
	private Node mousePressNode;

	/**
	 * Small node that follows the cursor as the loose end of currentEdge. currentEdge is not added
	 * to the net until it is released over a valid target.
	 */
	private Node edgeDummy;
	private Edge currentEdge = null;

	/**
	 * Label anchor under the cursor: dragging moves its offset, and a double click edits a node's
	 * label.
	 */
	private Node inscriptionNode = null;
	private Edge inscriptionEdge = null;

	private boolean grid = true;
	private boolean changed = false;

	/**
	 * Transitions picked by control-click in SIMULATE mode, fired together as one step with the
	 * space key.
	 */
	private final Vector<Transition> transitionStep = new Vector<>();

	/**
	 * offsetX and offsetY are the canvas pixel of the graph origin; scale is canvas pixels per
	 * graph unit. The offsets are ints, so pan deltas are truncated when added.
	 */
	private int offsetX;
	private int offsetY;
	private double scale;
	private MODE mode;

	private MoPeBs viptool;

	public WorkflowNetUIController(final PetriNet data, final WorkflowNetCanvas canvas, final MoPeBs viptool) {
		this.data = data;
		this.canvas = canvas;
		this.viptool = viptool;
		this.offsetX = 0;
		this.offsetY = 0;
		this.scale = 1;
		this.edgeDummy = new Node();
		this.edgeDummy.setWidth(5);
		this.edgeDummy.setHeigth(5);
		// The canvas is given the net and this controller before the first draw, because drawing
		// queries the controller for highlights and the view transform.
		this.canvas.setPetriNet(data, this);
		this.canvas.draw();

		// Event.ANY delivers every event type here; handle filters them by class.
		this.canvas.addEventHandler(Event.ANY, this);
		this.registerAsDataListener();
	}

	/**
	 * List listeners redraw on every change and attach property listeners to newly added elements;
	 * the forEach calls below attach them to elements already present. Each call adds a full new
	 * set of listeners.
	 */
	public void registerAsDataListener() {
		this.data.getTransitions().addListener(new ListChangeListener<Transition>() {
			@Override
			public void onChanged(Change<? extends Transition> c) {
				// A ListChangeListener.Change must be advanced with next() before getAddedSubList
				// can be read.
				c.next();
				c.getAddedSubList().parallelStream().forEach(t -> addListener(t));
				canvas.draw();
			}
		});

		this.data.getPlaces().addListener(new ListChangeListener<Place>() {
			@Override
			public void onChanged(Change<? extends Place> c) {
				c.next();
				c.getAddedSubList().parallelStream().forEach(p -> addListener(p));
				canvas.draw();
			}
		});

		this.data.getEdges().addListener(new ListChangeListener<Edge>() {
			@Override
			public void onChanged(Change<? extends Edge> c) {
				c.next();
				c.getAddedSubList().parallelStream().forEach(e -> addListener(e));
				canvas.draw();
			}
		});

		this.data.getTransitions().forEach(t -> addListener(t));
		this.data.getPlaces().forEach(p -> addListener(p));
		this.data.getEdges().forEach(e -> addListener(e));
	}

	/**
	 * Redraws when an edge's label offset or weight changes. Platform.runLater moves the draw onto
	 * the JavaFX thread, which matters because properties are also set inside parallel streams, as
	 * fire does with markings.
	 */
	private void addListener(Edge e) {
		e.getOffsetXProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		e.getOffsetYProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		e.getWeightProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> this.canvas.draw());
		});
	}

	/**
	 * Redraws when a place's position, size, label offset or marking changes, going through
	 * runLater for the same thread reason as edges.
	 */
	private void addListener(Place p) {
		p.getXProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getYProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getWidthProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getHeightProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getOffsetXProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getOffsetYProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		p.getMarkingProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));
	}

	/**
	 * Same as for places, minus the marking, which transitions lack.
	 */
	private void addListener(Transition t) {
		t.getXProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		t.getYProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		t.getWidthProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		t.getHeightProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		t.getOffsetXProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));

		t.getOffsetYProperty()
				.addListener((observable, oldValue, newValue) -> Platform.runLater(() -> this.canvas.draw()));
	}

	@Override
	public void handle(Event ev) {

		if (ev instanceof MouseEvent) {
			this.handleMouseEvent((MouseEvent) ev);
		}

		if (ev instanceof ScrollEvent) {
			this.handleScrollEvent((ScrollEvent) ev);
		}

		if (ev instanceof KeyEvent) {
			this.handleKeyEvent((KeyEvent) ev);
		}
	}

	/**
	 * JavaFX sets getCharacter only on KEY_TYPED events, so only a typed space fires the step.
	 */
	private void handleKeyEvent(KeyEvent ke) {
		if (ke.getCharacter().equals(" ")) {
			this.fireStep();
		}
	}

	/**
	 * Fires every selected transition only if the places can supply all of them at once. The
	 * selection is cleared whether or not the step fired.
	 */
	private void fireStep() {
		if (this.canFireStep()) {
			for (final Transition t : this.transitionStep) {
				this.fire(t);
			}
		}

		this.clearStep();
	}

	private boolean canFireStep() {
		for (final Place p : this.data.getPlaces()) {
			if (!this.isPlaceOkWithStep(p)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sums the weights of p's edges into selected transitions. Example: p holds 3 tokens and two
	 * selected transitions each take 2, so required is 4 and the step is blocked even though
	 * either could fire alone. A place with no such edges needs 0 and always passes.
	 */
	private boolean isPlaceOkWithStep(Place p) {
		final List<Edge> edges = this.data.getEdges().parallelStream().filter(e -> e.getStart() == p)
				.filter(e -> this.transitionStep.contains(e.getEnd())).collect(Collectors.toList());
		final int required = edges.stream().map(e -> e.getWeight()).reduce(0, (l, c) -> l + c);

		if (p.getMarking() >= required) {
			return true;
		}

		return false;
	}

	private void clearStep() {
		this.transitionStep.clear();
		this.canvas.draw();
	}

	public boolean isStepTransition(Transition t) {
		if (t != null) {
			return this.transitionStep.contains(t);
		}

		return false;
	}

	/**
	 * An empty step needs 0 tokens from every place and so shows green.
	 */
	public Color getStepColor() {
		if (this.canFireStep()) {
			return Color.GREEN;
		} else {
			return Color.RED;
		}
	}

	/**
	 * The sign of deltaX plus deltaY picks the direction, and the first matching case wins. A
	 * place in TOKEN mode has its marking changed, an edge has its weight changed, and with
	 * nothing highlighted the view zooms, out on negative scroll. A place in any other mode cycles
	 * its label through the project's requirement objects, and a transition cycles through its
	 * tasks. A zero delta counts as a decrease for marking and weight but zooms in.
	 */
	private void handleScrollEvent(final ScrollEvent se) {
		final double scroll = se.getDeltaX() + se.getDeltaY();
		if ((this.highlightPlace != null) && (this.mode == MODE.TOKEN)) {
			this.handleMarking(scroll > 0);
		} else if (this.highlightEdge != null) {
			this.handleEdgeWeight(scroll > 0);
		} else if ((this.highlightPlace == null) && (this.highlightTransition == null)
				&& (this.highlightEdge == null)) {
			this.handleScale(scroll < 0);
		} else if (this.highlightPlace != null) {
			final Project prj = this.viptool.getCurrentProject();
			if ((prj != null) && !prj.getRequirementObjects().isEmpty()) {
				final ObservableList<RequirementObject> objects = prj.getRequirementObjects();
				// A label not in the list gives -1 and so moves to the first entry; the modulo
				// wraps the last entry back to 0, e.g. index 2 of 3 becomes 3 % 3 = 0.
				int index = this.getIndexOfObject(objects, this.highlightPlace.getLabel());
				index++;
				index = index % objects.size();
				this.highlightPlace.setLabel(objects.get(index).getName());
				this.canvas.draw();
			}
		} else if (this.highlightTransition != null) {
			final Project prj = this.viptool.getCurrentProject();
			if ((prj != null) && !prj.getRequirementTasks().isEmpty()) {
				final ObservableList<RequirementTask> tasks = prj.getRequirementTasks();
				int index = this.getIndexOfTask(tasks, this.highlightTransition.getLabel());
				index++;
				index = index % tasks.size();
				this.highlightTransition.setLabel(tasks.get(index).getName());
				this.canvas.draw();
			}
		}
	}

	/**
	 * Returns the first index whose name equals label, or -1 when none does.
	 */
	private int getIndexOfTask(ObservableList<RequirementTask> tasks, String label) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getName().equals(label)) {
				return i;
			}
		}

		return -1;
	}

	private int getIndexOfObject(ObservableList<RequirementObject> objects, String label) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).getName().equals(label)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Weight never drops below 1 and has no upper bound. The weight property listener does the
	 * redraw.
	 */
	private void handleEdgeWeight(boolean increase) {
		int weight = this.highlightEdge.getWeight();
		if (increase) {
			weight++;
			this.highlightEdge.setWeight(weight);
			this.changed = true;
		} else {
			if (weight > 1) {
				weight--;
				this.highlightEdge.setWeight(weight);
				this.changed = true;
			}
		}
	}

	/**
	 * Marking never drops below 0; the marking listener redraws.
	 */
	private void handleMarking(boolean increase) {
		int marking = this.highlightPlace.getMarking();
		if (increase) {
			marking++;
			this.highlightPlace.setMarking(marking);
			this.changed = true;
		} else {
			if (marking > 0) {
				marking--;
				this.highlightPlace.setMarking(marking);
				this.changed = true;
			}
		}
	}

	/**
	 * Steps of 0.05, with each limit tested before stepping, so scale can end up one step past 0.2
	 * or 4. It redraws even when a limit stops the change.
	 */
	private void handleScale(boolean decrease) {
		if (decrease) {
			if (this.scale > 0.2) {
				this.scale -= 0.05;
				this.changed = true;
			}
		} else {
			if (this.scale < 4) {
				this.scale += 0.05;
				this.changed = true;
			}
		}
		this.canvas.draw();
	}

	private void handleMouseMoved(final double x, final double y) {
		final Point2D graphPoint = this.mouseToGraphGrid(x, y);
		this.updateHighlight(graphPoint.getX(), graphPoint.getY());
		this.updateMousePos(x, y);
	}

	/**
	 * Transitions win over places when choosing the grabbed node. In EDGE mode, when the node may
	 * start an edge, a rubber-band edge runs from it to the dummy placed at the cursor.
	 */
	private void handleMousePressed(final double x, final double y) {
		this.mouseDrag = new Point2D(x, y);
		this.mousePress = new Point2D(x, y);

		if (this.highlightTransition != null) {
			this.mousePressNode = this.highlightTransition;
		} else {
			this.mousePressNode = this.highlightPlace;
		}

		if ((this.mode == MODE.EDGE) && (this.mousePressNode != null) && this.canStartEdge()) {
			final Point2D graphPoint = this.mouseToGraphGrid(x, y);
			this.edgeDummy.setX((int) graphPoint.getX());
			this.edgeDummy.setY((int) graphPoint.getY());
			this.currentEdge = new Edge();
			this.currentEdge.setStart(this.mousePressNode);
			this.currentEdge.setEnd(this.edgeDummy);
		}
	}

	/**
	 * With nothing grabbed the view pans by the pixel delta. Otherwise, outside EDGE mode, the
	 * grabbed node or label moves. In EDGE mode the dummy end follows the cursor, and the
	 * highlight is recomputed so the release can see the target.
	 */
	private void handleMouseDragged(final double x, final double y) {
		final Point2D delta = new Point2D(x - this.mouseDrag.getX(), y - this.mouseDrag.getY());
		this.mouseDrag = new Point2D(x, y);
		this.updateMousePos(x, y);

		if ((this.mousePressNode == null) && (this.highlightEdge == null) && (this.inscriptionEdge == null)
				&& (this.inscriptionNode == null)) {
			this.offsetX += delta.getX();
			this.offsetY += delta.getY();
		} else if (this.mode != MODE.EDGE) {
			this.handleMouseDraggedMove(x, y, delta);
		} else {
			final Point2D graphPoint = this.mouseToGraphGrid(x, y);
			this.edgeDummy.setX((int) graphPoint.getX());
			this.edgeDummy.setY((int) graphPoint.getY());
			this.updateHighlight(graphPoint.getX(), graphPoint.getY());
			this.canvas.draw();
		}
		this.canvas.draw();
	}

	/**
	 * Size is the canvas size in graph units, e.g. 800 pixels at scale 2 shows 400. Both labels
	 * stay null until setInfoLabels.
	 */
	private void updateMousePos(final double x, final double y) {
		if (this.mousePos != null) {
			final Point2D mp = this.mouseToGraphGrid(x, y);
			this.mousePos.setText("Mouse: (" + ((int) mp.getX()) + ", " + ((int) mp.getY()) + ")");
		}

		if (this.viewInfo != null) {
			this.viewInfo.setText("Min: (" + (-this.offsetX) + ", " + (-this.offsetY) + "), Size: ("
					+ ((int) this.mouseLenToGraphLen(this.canvas.getWidth())) + ", "
					+ ((int) this.mouseLenToGraphLen(this.canvas.getHeight())) + ")");
		}
	}

	/**
	 * Without the grid, the node moves by the pixel delta divided by scale, and the sum is
	 * truncated to int on each event. With the grid, the delta is ignored and the node is centered
	 * on the grid point nearest the cursor. Example: cursor at graph (74, 126) snaps to (50, 150),
	 * so a node 32 wide and high lands at (34, 134). Labels always move by the scaled delta.
	 */
	private void handleMouseDraggedMove(final double x, final double y, final Point2D delta) {
		final double deltaXScaled = this.mouseLenToGraphLen(delta.getX());
		final double deltaYScaled = this.mouseLenToGraphLen(delta.getY());

		if (this.mousePressNode != null) {
			Point2D graphPoint = new Point2D((int) (this.mousePressNode.getX() + deltaXScaled),
					(int) (this.mousePressNode.getY() + deltaYScaled));
			if (this.grid) {
				final Point2D gridPoint = this.getGridPoint(this.mouseToGraphGrid(x, y));
				graphPoint = new Point2D(gridPoint.getX() + (-this.mousePressNode.getWidth() / 2),
						gridPoint.getY() - (this.mousePressNode.getHeight() / 2));
			}
			this.mousePressNode.setX((int) graphPoint.getX());
			this.mousePressNode.setY((int) graphPoint.getY());
			this.changed = true;
		} else if (this.inscriptionNode != null) {
			this.inscriptionNode.setOffsetX((int) (this.inscriptionNode.getOffsetX() + deltaXScaled));
			this.inscriptionNode.setOffsetY((int) (this.inscriptionNode.getOffsetY() + deltaYScaled));
			this.changed = true;
		} else if (this.inscriptionEdge != null) {
			this.inscriptionEdge.setOffsetX((int) (this.inscriptionEdge.getOffsetX() + deltaXScaled));
			this.inscriptionEdge.setOffsetY((int) (this.inscriptionEdge.getOffsetY() + deltaYScaled));
			this.changed = true;
		}
	}

	/**
	 * A node's incoming and outgoing edges are removed before the node itself, so no edge is left
	 * pointing at a deleted node.
	 */
	private void handleDelete() {

		if (this.highlightTransition != null) {
			final List<Edge> edges = this.data.getEdges().parallelStream()
					.filter(e -> e.getStart().equals(this.highlightTransition)).collect(Collectors.toList());

			edges.addAll(this.data.getEdges().parallelStream()
					.filter(e -> e.getEnd().equals(this.highlightTransition)).collect(Collectors.toList()));

			this.data.getEdges().removeAll(edges);
			this.data.getTransitions().remove(this.highlightTransition);
			this.highlightTransition = null;
			this.changed = true;
		} else if (this.highlightPlace != null) {
			final List<Edge> edges = this.data.getEdges().parallelStream()
					.filter(e -> e.getStart().equals(this.highlightPlace)).collect(Collectors.toList());

			edges.addAll(this.data.getEdges().parallelStream().filter(e -> e.getEnd().equals(this.highlightPlace))
					.collect(Collectors.toList()));
			this.data.getEdges().removeAll(edges);
			this.data.getPlaces().remove(this.highlightPlace);
			this.highlightPlace = null;
			this.changed = true;
		} else if (this.highlightEdge != null) {
			this.data.getEdges().remove(this.highlightEdge);
			this.highlightEdge = null;
			this.changed = true;
		}

		this.canvas.draw();
	}

	/**
	 * The point is snapped when the grid is on. The node's top-left is placed 16 units up and left
	 * of it. In TRANSITION mode the type stays as the constructor set it.
	 */
	private Transition handleCreateTransition(final double x, final double y) {
		Point2D graphPoint = this.mouseToGraphGrid(x, y);
		if (this.grid) {
			graphPoint = this.getGridPoint(graphPoint);
		}

		final Transition t = new Transition();
		if (this.mode == MODE.XOR) {
			t.setTransitionType(TRANSITION_TYPE.XOR);
		} else if (this.mode == MODE.AND) {
			t.setTransitionType(TRANSITION_TYPE.AND);
		}
		t.setX((int) (graphPoint.getX() - 16));
		t.setY((int) (graphPoint.getY() - 16));
		this.data.getTransitions().add(t);
		this.changed = true;

		return t;
	}

	/**
	 * Rounds each coordinate to the nearest multiple of GRID_SIZE by adding half a cell before the
	 * floor division. Example: 74 gives 99 / 50 = 1, so 50; 76 gives 101 / 50 = 2, so 100; -74
	 * gives floor(-49 / 50) = -1, so -50.
	 */
	private Point2D getGridPoint(Point2D point) {
		int x = (int) point.getX();
		int y = (int) point.getY();
		x += WorkflowNetUIController.GRID_SIZE / 2;
		x = Math.floorDiv(x, WorkflowNetUIController.GRID_SIZE);
		x *= WorkflowNetUIController.GRID_SIZE;
		y += WorkflowNetUIController.GRID_SIZE / 2;
		y = Math.floorDiv(y, WorkflowNetUIController.GRID_SIZE);
		y *= WorkflowNetUIController.GRID_SIZE;
		return new Point2D(x, y);
	}

	/**
	 * Same placement as for transitions: the point is snapped when the grid is on, and the
	 * top-left goes 16 units up and left of it.
	 */
	private void handleCreatePlace(final double x, final double y) {

		Point2D graphPoint = this.mouseToGraphGrid(x, y);
		if (this.grid) {
			graphPoint = this.getGridPoint(graphPoint);
		}
		final Place p = new Place();
		p.setX((int) (graphPoint.getX() - 16));
		p.setY((int) (graphPoint.getY() - 16));
		this.data.getPlaces().add(p);
		this.changed = true;
	}

	/**
	 * JavaFX sends MOUSE_CLICKED after MOUSE_RELEASED, so any creation or deletion done on release
	 * has already happened. A single primary click in SIMULATE fires an enabled transition, or
	 * with control held toggles it in the step. A double click on a node label opens a modal
	 * dialog prefilled with the label, and cancelling it leaves the label unchanged. A secondary
	 * click on a transition reverse-fires it in SIMULATE or else opens the edit dialog; on a place
	 * it always opens the edit dialog.
	 */
	private void handleMouseClicked(double x, double y, MouseButton button, int count, boolean control) {

		if (button == MouseButton.PRIMARY) {
			if (count == 1) {
				if ((this.mode == MODE.SIMULATE) && (this.highlightTransition != null)) {
					if (!control) {
						if (this.canFire(this.highlightTransition) && (button == MouseButton.PRIMARY)) {
							this.fire(this.highlightTransition);
							this.changed = true;
						}
					} else {
						if (this.transitionStep.contains(this.highlightTransition)) {
							this.transitionStep.remove(this.highlightTransition);
						} else {
							this.transitionStep.add(this.highlightTransition);
						}
					}
				}
			} else if (count == 2) {
				if (this.inscriptionNode != null) {
					final TextInputDialog dialog = new TextInputDialog();
					dialog.setTitle("Node Label");
					dialog.setHeaderText("Label For Node " + this.inscriptionNode.getLabel());
					dialog.setContentText("Enter new node label:");
					dialog.setResult(this.inscriptionNode.getLabel());
					final Optional<String> label = dialog.showAndWait();

					if (label.isPresent()) {
						this.inscriptionNode.setLabel(label.get());
						this.changed = true;
						this.canvas.draw();
					}
				}
			}
		} else if (button == MouseButton.SECONDARY) {
			if ((this.highlightTransition != null) && (count == 1)) {
				if (this.mode == MODE.SIMULATE) {
					if (this.canReverseFire(this.highlightTransition)) {
						this.reverseFire(this.highlightTransition);
					}
				} else {
					// In the modes that delete by right click the transition is gone by now.
					this.viptool.showNodeEditDialog(this.highlightTransition);
				}
				this.changed = true;
			} else if (this.highlightPlace != null) {
				this.viptool.showNodeEditDialog(this.highlightPlace);
				this.changed = true;
			}
		}
	}

	/**
	 * The three blocks run in order and independently. First, a primary press on empty space
	 * released within 8 pixels creates a node, so pans create nothing. Second, a right release
	 * after pressing on a node deletes in the editing modes. Third, a pending edge is attached to
	 * the hovered node if allowed, and is otherwise dropped.
	 */
	private void handleMouseReleased(final double x, final double y, final MouseButton button, final int clickCount) {
		if ((this.mousePressNode == null) && (button == MouseButton.PRIMARY) && (clickCount == 1)) {
			final double distance = Math.sqrt((this.mousePress.getX() - x) * (this.mousePress.getX() - x)
					+ (this.mousePress.getY() - y) * (this.mousePress.getY() - y));

			if (distance < WorkflowNetUIController.MOUSE_TOLERANCE) {
				// created node
				if ((this.mode == MODE.TRANSITION) || (this.mode == MODE.XOR) || (this.mode == MODE.AND)) {
					this.handleCreateTransition(x, y);
				} else if (this.mode == MODE.PLACE) {
					this.handleCreatePlace(x, y);
				}
			}
		}

		if ((this.mousePressNode != null) && (button == MouseButton.SECONDARY) && (clickCount == 1)
				&& ((this.mode == MODE.TRANSITION) || (this.mode == MODE.PLACE) || (this.mode == MODE.EDGE))) {
			this.handleDelete();
		}

		if ((this.mode == MODE.EDGE) && (this.currentEdge != null)) {
			if ((this.highlightPlace != null) && this.canCreateEdge()) {
				this.currentEdge.setEnd(this.highlightPlace);
				this.data.addEdge(this.currentEdge);
				this.changed = true;
			} else if ((this.highlightTransition != null) && this.canCreateEdge()) {
				this.currentEdge.setEnd(this.highlightTransition);
				this.data.addEdge(this.currentEdge);
				this.changed = true;
			}

			this.currentEdge = null;
			this.canvas.draw();
		}
	}

	/**
	 * Start nodes are limited to one outgoing edge, except AND and XOR transitions, which take any
	 * number. Example: a place that already feeds a transition cannot start a second edge.
	 */
	private boolean canStartEdge() {
		// there is a highlight object
		// highlightObject is start of edge
		// highlightObject is Place with no edge OR
		// highlightObject is Transition and has no Edge or Transition is AND/XOR

		if (this.highlightPlace != null) {
			final int postcount = this.data.getEdges().filtered(e -> e.getStart().equals(this.highlightPlace))
					.size();

			if (postcount == 0) {
				return true;
			}
		}

		if (this.highlightTransition != null) {
			if (this.highlightTransition.getTransitionType() != TRANSITION_TYPE.TRANSITION) {
				return true;
			}

			final int postcount = this.data.getEdges().filtered(e -> e.getStart().equals(this.highlightTransition))
					.size();
			if (postcount == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only place-to-transition and transition-to-place edges pass, so connecting two places or two
	 * transitions is always refused. A target place may have one incoming edge, as may a plain
	 * transition; AND and XOR transitions accept any number. The pending edge is not yet in the
	 * net, so it never counts itself.
	 */
	private boolean canCreateEdge() {
		// A current edge is being created. We may hover over either a Place or a
		// Transition

		if (this.currentEdge != null) {
			if ((this.highlightPlace != null) && (this.currentEdge.getStart() instanceof Transition)) {
				// hovering over a place an start is transition
				final int precount = this.data.getEdges().filtered(e -> e.getEnd().equals(this.highlightPlace))
						.size();

				if (precount == 0) {
					return true;
				}
			}

			if ((this.highlightTransition != null) && (this.currentEdge.getStart() instanceof Place)) {
				if (this.highlightTransition.getTransitionType() != TRANSITION_TYPE.TRANSITION) {
					return true;
				}

				final int precount = this.data.getEdges().filtered(e -> e.getEnd().equals(this.highlightTransition))
						.size();

				if (precount == 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Other mouse event types, such as entered or exited, are ignored.
	 */
	private void handleMouseEvent(final MouseEvent event) {
		if (event.getEventType().equals(MouseEvent.MOUSE_MOVED)) {
			this.handleMouseMoved(event.getX(), event.getY());
		} else if (event.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
			this.handleMousePressed(event.getX(), event.getY());
		} else if (event.getEventType().equals(MouseEvent.MOUSE_DRAGGED)) {
			this.handleMouseDragged(event.getX(), event.getY());
		} else if (event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
			this.handleMouseClicked(event.getX(), event.getY(), event.getButton(), event.getClickCount(),
					event.isControlDown());
		} else if (event.getEventType().equals(MouseEvent.MOUSE_RELEASED)) {
			this.handleMouseReleased(event.getX(), event.getY(), event.getButton(), event.getClickCount());
		}
	}

	/**
	 * The order matters: the place test reads the transition result and the edge test reads both.
	 * The label test is independent, so a node and a label anchor can be highlighted together.
	 */
	private void updateHighlight(final double x, final double y) {
		this.updateHighlightTransition(x, y);
		this.updateHighlightPlace(x, y);
		this.updateHighlightEdge(x, y);
		this.updateInscriptionPoint(x, y);
		this.canvas.draw();
	}

	/**
	 * Transitions are checked before places and places before edges. findAny on a parallel stream
	 * may return any match when several anchors overlap.
	 */
	private void updateInscriptionPoint(double x, double y) {
		// check if inscription points are highlighted
		this.inscriptionNode = null;
		this.inscriptionEdge = null;
		final Optional<Transition> transition = this.data.getTransitions().parallelStream()
				.filter(t -> this.isInscription(t, x, y)).findAny();

		if (transition.isPresent()) {
			this.inscriptionNode = transition.get();
		} else {
			final Optional<Place> place = this.data.getPlaces().parallelStream()
					.filter(p -> this.isInscription(p, x, y)).findAny();
			if (place.isPresent()) {
				this.inscriptionNode = place.get();
			} else {
				final Optional<Edge> edge = this.data.getEdges().parallelStream()
						.filter(e -> this.isInscription(e, x, y)).findAny();
				if (edge.isPresent()) {
					this.inscriptionEdge = edge.get();
				}
			}
		}
	}

	/**
	 * True when the point is within 8 graph units of the node's label anchor.
	 */
	private boolean isInscription(Node n, double x, double y) {
		final Point2D inscription = this.getGraphInscriptionPoint(n);
		final double d = GeometryTools.getDistance(inscription.getX(), inscription.getY(), x, y);
		if (d <= WorkflowNetUIController.MOUSE_TOLERANCE) {
			return true;
		}
		return false;
	}

	/**
	 * Same test for an edge's label anchor.
	 */
	private boolean isInscription(Edge e, double x, double y) {
		final Point2D inscription = this.getGraphInscriptionPoint(e);
		final double d = GeometryTools.getDistance(inscription.getX(), inscription.getY(), x, y);
		if (d <= WorkflowNetUIController.MOUSE_TOLERANCE) {
			return true;
		}
		return false;
	}

	private void updateHighlightEdge(final double x, final double y) {
		if ((this.highlightTransition == null) && (this.highlightPlace == null)) {
			this.highlightEdge = this.getEdgeAt(x, y);
		} else {
			this.highlightEdge = null;
		}
	}

	private Edge getEdgeAt(final double x, final double y) {
		final Optional<Edge> found = this.data.getEdges().parallelStream()
				.filter(edge -> this.isOnEdge(edge, x, y))
				.findAny();

		if (found.isPresent()) {
			return found.get();
		}

		return null;
	}

	/**
	 * The edge is treated as the straight segment between the centers of its two nodes.
	 */
	private boolean isOnEdge(Edge edge, double x, double y) {
		final Point2D centerStart = new Point2D(
				edge.getStart().getX() + (edge.getStart().getWidth() / 2),
				edge.getStart().getY() + (edge.getStart().getHeight() / 2));
		final Point2D centerEnd = new Point2D(
				edge.getEnd().getX() + (edge.getEnd().getWidth() / 2),
				edge.getEnd().getY() + (edge.getEnd().getHeight() / 2));

		return this.isOnLine(centerStart, centerEnd, x, y);
	}

	/**
	 * Example: for (0,0) to (100,0) the widened box spans x from -8 to 108 and y from -8 to 8, so
	 * (150,2) is rejected by the box whatever the distance gives.
	 */
	private boolean isOnLine(Point2D start, Point2D end, double x, double y) {
		final double distance = GeometryTools.distancePointLine(start.getX(), start.getY(), end.getX(), end.getY(), x, y);
		if (distance <= WorkflowNetUIController.MOUSE_TOLERANCE) {
			final double minX = Math.min(start.getX(), end.getX()) - WorkflowNetUIController.MOUSE_TOLERANCE;
			final double minY = Math.min(start.getY(), end.getY()) - WorkflowNetUIController.MOUSE_TOLERANCE;
			final double maxX = Math.max(start.getX(), end.getX()) + WorkflowNetUIController.MOUSE_TOLERANCE;
			final double maxY = Math.max(start.getY(), end.getY()) + WorkflowNetUIController.MOUSE_TOLERANCE;

			if ((minX <= x) && (maxX >= x) && (minY <= y) && (maxY >= y)) {
				return true;
			}
		}
		return false;
	}

	private void updateHighlightTransition(final double x, final double y) {
		this.highlightTransition = this.getTransitionAt(x, y);
	}

	/**
	 * Rectangle hit test with inclusive borders; overlapping transitions yield an arbitrary one.
	 */
	private Transition getTransitionAt(final double x, final double y) {
		final Optional<Transition> found = this.data.getTransitions().parallelStream()
				.filter(transition -> transition.getX() <= x)
				.filter(transition -> (transition.getX() + transition.getWidth()) >= x)
				.filter(transition -> transition.getY() <= y)
				.filter(transition -> (transition.getY() + transition.getHeight()) >= y).findAny();

		if (found.isPresent()) {
			return found.get();
		}

		return null;
	}

	/**
	 * Example: a node at (100,200), 32 wide and high, with zero offset, has its anchor at (116,
	 * 237).
	 */
	private Point2D getGraphInscriptionPoint(final Node node) {
		return new Point2D(
				node.getX() + (node.getWidth() / 2) + node.getOffsetX(),
				node.getY() + (node.getHeight()) + 5 + node.getOffsetY());
	}

	/**
	 * Same anchor converted to canvas pixels for drawing.
	 */
	public Point2D getInscriptionPoint(final Node node) {
		final Point2D inscription = this.getGraphInscriptionPoint(node);

		return this.graphToCanvasGrid(inscription.getX(), inscription.getY());
	}

	/**
	 * Midpoint of the two centers, 5 units lower, plus the offset. Example: centers (0,0) and
	 * (100,50) with zero offset give (50, 30).
	 */
	private Point2D getGraphInscriptionPoint(Edge e) {
		final Point2D centerStart = new Point2D(
				e.getStart().getX() + (e.getStart().getWidth() / 2),
				e.getStart().getY() + (e.getStart().getHeight() / 2));
		final Point2D centerEnd = new Point2D(
				e.getEnd().getX() + (e.getEnd().getWidth() / 2),
				e.getEnd().getY() + (e.getEnd().getHeight() / 2));

		final double textPointX = centerStart.getX() + (centerEnd.getX() - centerStart.getX()) / 2d;
		final double textPointY = centerStart.getY() + (centerEnd.getY() - centerStart.getY()) / 2d + 5;

		return new Point2D((textPointX + e.getOffsetX()),
				(textPointY + e.getOffsetY()));
	}

	public Point2D getInscriptionPoint(final Edge edge) {
		final Point2D inscription = this.getGraphInscriptionPoint(edge);
		return this.graphToCanvasGrid(inscription.getX(), inscription.getY());
	}

	private void updateHighlightPlace(final double x, final double y) {
		if (this.highlightTransition == null) {
			this.highlightPlace = this.getPlaceAt(x, y);
		} else {
			this.highlightPlace = null;
		}
	}

	private Place getPlaceAt(final double x, final double y) {
		final Optional<Place> found = this.data.getPlaces().parallelStream()
				.filter(place -> this.placeContainsPoint(place, x, y))
				.findAny();

		if (found.isPresent()) {
			return found.get();
		}

		return null;
	}

	/**
	 * The place is a circle whose radius is half its width; height only moves the center.
	 */
	private boolean placeContainsPoint(final Place p, final double x, final double y) {
		final double centerX = p.getX() + (p.getWidth() / 2);
		final double centerY = p.getY() + (p.getHeight() / 2);
		final double radius = p.getWidth() / 2;

		return GeometryTools.contains(x, y, centerX, centerY, radius);
	}

	public Place getHighlightPlace() {
		return this.highlightPlace;
	}

	public Transition getHighlightTransition() {
		return this.highlightTransition;
	}

	public Edge getHighlightEdge() {
		return this.highlightEdge;
	}

	/**
	 * In EDGE mode a pending edge shows red when the hovered node is not a valid target, including
	 * when nothing is hovered, and blue otherwise. Without a pending edge it shows black over an
	 * edge and green elsewhere. In SIMULATE a transition shows green or red by whether it can
	 * fire; everything else is blue.
	 */
	public Color getHighlightColor() {
		Color highlight = Color.BLUE;

		if (this.mode == MODE.EDGE) {
			if (this.currentEdge != null) {
				if (!this.canCreateEdge()) {
					highlight = Color.RED;
				}
			} else if (this.highlightEdge != null) {
				highlight = Color.BLACK;
			} else {
				highlight = Color.GREEN;
			}
		} else if ((this.mode == MODE.SIMULATE) && (this.highlightTransition != null)) {

			if (this.canFire(this.highlightTransition)) {
				highlight = Color.GREEN;
			} else {
				highlight = Color.RED;
			}
		}
		return highlight;
	}

	/**
	 * Enabled when no incoming edge has a start place holding fewer tokens than its weight. A
	 * weight of 2 against a marking of 1 blocks, and a transition with no inputs is always
	 * enabled. The cast relies on edges into transitions starting at places, which canCreateEdge
	 * enforces for drawn edges.
	 */
	private boolean canFire(Transition t) {
		final Optional<Edge> blockingEdge = this.data.getEdges().parallelStream()
				.filter(e -> e.getEnd().equals(t))
				.filter(e -> ((Place) e.getStart()).getMarking() < e.getWeight())
				.findAny();

		return !blockingEdge.isPresent();
	}

	/**
	 * Mirror test for firing backwards: every output place must hold at least the weight of its
	 * edge.
	 */
	private boolean canReverseFire(Transition t) {
		final Optional<Edge> blockingEdge = this.data.getEdges().parallelStream()
				.filter(e -> e.getStart().equals(t))
				.filter(e -> ((Place) e.getEnd()).getMarking() < e.getWeight())
				.findAny();

		return !blockingEdge.isPresent();
	}

	/**
	 * Takes the weights from the input places, then adds them to the output places, without
	 * checking enabledness itself. The setMarking calls may run on stream worker threads.
	 */
	private void fire(Transition t) {
		this.data.getEdges().parallelStream().filter(e -> e.getEnd().equals(t)).forEach(
				e -> ((Place) e.getStart()).setMarking(((Place) e.getStart()).getMarking() - e.getWeight()));

		this.data.getEdges().parallelStream().filter(e -> e.getStart().equals(t)).forEach(
				e -> ((Place) e.getEnd()).setMarking(((Place) e.getEnd()).getMarking() + e.getWeight()));
	}

	/**
	 * Exact inverse of fire: input places gain and output places lose the edge weights.
	 */
	private void reverseFire(Transition t) {
		this.data.getEdges().parallelStream().filter(e -> e.getEnd().equals(t)).forEach(
				e -> ((Place) e.getStart()).setMarking(((Place) e.getStart()).getMarking() + e.getWeight()));

		this.data.getEdges().parallelStream().filter(e -> e.getStart().equals(t)).forEach(
				e -> ((Place) e.getEnd()).setMarking(((Place) e.getEnd()).getMarking() - e.getWeight()));
	}

	public void setMode(final MODE mode) {
		this.mode = mode;
	}

	public Edge getCurrentEdge() {
		return this.currentEdge;
	}

	/**
	 * Inverse of graphToCanvasGrid. Example: offset (100,50) and scale 2 map mouse (300,250) to
	 * graph (100,100), and 100 * 2 + 100 gives 300 back.
	 */
	public Point2D mouseToGraphGrid(final double x, final double y) {
		final double gx = (x - this.offsetX) / this.scale;
		final double gy = (y - this.offsetY) / this.scale;
		return new Point2D(gx, gy);
	}

	public Point2D graphToCanvasGrid(final double x, final double y) {
		final double cx = (x * this.scale) + this.offsetX;
		final double cy = (y * this.scale) + this.offsetY;
		return new Point2D(cx, cy);
	}

	/**
	 * Lengths scale without the offset, because offsets cancel between two points.
	 */
	public double graphLenToCanvasLen(final double len) {
		return len * this.scale;
	}

	public double mouseLenToGraphLen(final double len) {
		return len / this.scale;
	}

	public double getScale() {
		return this.scale;
	}

	public Node getInscriptionNode() {
		return this.inscriptionNode;
	}

	public Edge getInscriptionEdge() {
		return this.inscriptionEdge;
	}

	/**
	 * The grid only affects snapping when creating and dragging nodes.
	 */
	public void setGrid(final boolean grid) {
		this.grid = grid;
		this.canvas.draw();
	}

	public boolean isGrid() {
		return this.grid;
	}

	public double getOffsetX() {
		return this.offsetX;
	}

	public double getOffsetY() {
		return this.offsetY;
	}

	public void setInfoLabels(final Label viewInfo, final Label mousePos) {
		this.viewInfo = viewInfo;
		this.mousePos = mousePos;
	}

	/**
	 * Fits the bounding box of node top-left corners, widened by margins, into the canvas, and
	 * leaves an empty net untouched. Example: corners from (0,0) to (400,200) on a 1000 by 600
	 * canvas give min -50, box 550 by 350, and scale min(1.818, 1.714) = 1.714. The offsets become
	 * 85 each. The scroll zoom limits do not apply here.
	 */
	public void fit() {
		int minX;
		int maxX;
		int minY;
		int maxY;

		if (!this.data.getTransitions().isEmpty()) {
			// The first node seeds min and max so the reductions below have a starting value.
			minX = maxX = this.data.getTransitions().get(0).getX();
			minY = maxY = this.data.getTransitions().get(0).getY();
		} else if (!this.data.getPlaces().isEmpty()) {
			minX = maxX = this.data.getPlaces().get(0).getX();
			minY = maxY = this.data.getPlaces().get(0).getY();
		} else {
			return;
		}

		minX = this.data.getTransitions().stream().map(t -> t.getX()).reduce(minX, (a, b) -> Math.min(a, b));
		minY = this.data.getTransitions().stream().map(t -> t.getY()).reduce(minY, (a, b) -> Math.min(a, b));
		maxX = this.data.getTransitions().stream().map(t -> t.getX()).reduce(maxX, (a, b) -> Math.max(a, b));
		maxY = this.data.getTransitions().stream().map(t -> t.getY()).reduce(maxY, (a, b) -> Math.max(a, b));
		minX = this.data.getPlaces().stream().map(p -> p.getX()).reduce(minX, (a, b) -> Math.min(a, b));
		minY = this.data.getPlaces().stream().map(p -> p.getY()).reduce(minY, (a, b) -> Math.min(a, b));
		maxX = this.data.getPlaces().stream().map(p -> p.getX()).reduce(maxX, (a, b) -> Math.max(a, b));
		maxY = this.data.getPlaces().stream().map(p -> p.getY()).reduce(maxY, (a, b) -> Math.max(a, b));

		minX -= WorkflowNetUIController.GRID_SIZE;
		minY -= WorkflowNetUIController.GRID_SIZE;

		final int width = (maxX - minX) + (WorkflowNetUIController.GRID_SIZE * 2);
		final int height = (maxY - minY) + (WorkflowNetUIController.GRID_SIZE * 2);

		final double scaleX = this.canvas.getWidth() / width;
		final double scaleY = this.canvas.getHeight() / height;

		final double scale = Math.min(scaleX, scaleY);
		this.scale = scale;
		this.offsetX = (int) (-minX * scale);
		this.offsetY = (int) (-minY * scale);

		this.canvas.draw();
	}

	public boolean isChanged() {
		return this.changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void showPlaces(final boolean show) {
		this.canvas.setHidePlaces(!show);
		this.canvas.draw();
	}
}
