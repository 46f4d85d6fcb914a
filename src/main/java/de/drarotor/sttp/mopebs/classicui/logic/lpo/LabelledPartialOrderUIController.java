/*
 * Turns mouse and scroll input on a labelled-partial-order canvas into edits of a
 * LabelledPartialOrder, and holds the view transform (offset and scale) that maps between screen
 * and graph coordinates. Each mouse move refreshes which event, user-drawn order or inscription
 * lies under the cursor. The press, drag, release and click handlers then act on that highlight
 * state, depending on the EVENT or ORDER mode. Dragging pans the view, moves an event or its
 * inscription, or stretches a provisional order whose end is a dummy node until it is released on
 * a valid target. Listeners on the data's lists and on each element's properties trigger redraws,
 * and the changed flag records edits until a caller resets it through setChanged.
 */
package de.drarotor.sttp.mopebs.classicui.logic.lpo;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.project.RequirementTask;
import de.drarotor.sttp.mopebs.util.GeometryTools;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

/**
 * Controller for the UI elements.
 * Associates mouse actions with the data
 * and modifies the data based on UI events.
 */
public class LabelledPartialOrderUIController implements EventHandler<Event>{
    /** Max distance to target at which we highlight the target */
    private static final double MOUSE_TOLERANCE = 8;
    /**
     * Spacing of the snap grid in graph units. getGridPoint snaps to its multiples, and fit uses
     * it as the margin around the events.
     */
    public static final int GRID_SIZE = 50;

    /** Label mousePos. */
    private Label mousePos;

    /** Label viewInfo. */
    private Label viewInfo;

    /** The data. */
    private LabelledPartialOrder data;
    
    /** The canvas. */
    private LabelledPartialOrderCanvas canvas;
    
    /** The current canvas offset. */
    private int offsetX;
    
    /** The current canvas offset. */
    private int offsetY;
    
    /**
     * Zoom factor: a graph length is multiplied by it on screen. It starts at 1.0, handleScale
     * keeps it near the range 0.2 to 4 in steps of 0.05, and fit may set any value.
     */
    private double scale;
    
    /** The event that is highlighted. */
    private de.drarotor.sttp.mopebs.data.lpo.Event highlightEvent = null;
    
    /** The order that is highlighted. */
    private Order highlightOrder = null;
    
    /**
     * Screen position of the last mouse press, used on release to tell a click from a drag.
     */
    private Point2D mousePress;
    
    /**
     * Screen position of the previous press or drag event; each drag measures its delta from here.
     */
    private Point2D mouseDrag;
    
    /**
     * Event highlighted when the mouse was pressed, or null. It decides whether a drag moves a
     * node, draws an order or pans.
     */
    private Node mousePressNode;
    
    /** Temporary end node of an order while it is being drawn. */
    private Node edgeDummy;
    
    /**
     * Order being drawn in ORDER mode, running from the pressed event to edgeDummy. It enters the
     * data only on a successful release.
     */
    private Order currentOrder = null;
    
    /**
     * Event whose inscription lies within MOUSE_TOLERANCE of the cursor, or null. That inscription
     * can be dragged to shift it, or double-clicked to relabel the event.
     */
    private Node inscriptionNode = null;

    /**
     * When true, newly created and dragged events snap to the grid.
     */
    private boolean grid = true;
    
    /**
     * Exposed through drawSkeletton; setDrawSkeletton updates it and redraws.
     */
    private boolean skeletton = false;
    
    /**
     * Exposed through drawTransitiveClosure; setDrawTransitiveClosure updates it and redraws.
     */
    private boolean transitiveClosure = false;
    
    /**
     * Indicator that the data changed
     */
    private boolean changed = false;
    
    /**
     * EVENT mode creates and moves events; ORDER mode draws and deletes orders.
     */
    public static enum MODE {EVENT, ORDER};
    
    /**
     * Null until setMode is called. While null, the mode-specific branches of the release handler
     * do not run, so clicks create nothing.
     */
    private MODE mode;
    
    /** Reference to main application */
    private MoPeBs viptool;

    /**
     * The canvas is handed the data and this controller before the first draw. The controller then
     * subscribes to canvas events and to data changes.
     */
    public LabelledPartialOrderUIController(LabelledPartialOrder data, LabelledPartialOrderCanvas canvas, MoPeBs viptool) {
        this.data = data;
        this.canvas = canvas;
        this.viptool = viptool;
        offsetX = 0;
        offsetY = 0;
        scale = 1.0;
        
        edgeDummy = new Node();
        edgeDummy.setWidth(5);
        edgeDummy.setHeigth(5);
        
        canvas.setLabelledPartialOrder(data, this);
        canvas.draw();
        // Registers for Event.ANY so that every event type reaches handle, which keeps only mouse
        // and scroll events.
        canvas.addEventHandler(Event.ANY, this);
        registerAsDataListener();
    }
    
    /**
     * Attaches redraw listeners to every event and order present now, and to those added later
     * through the list listeners. Each call adds another full set of listeners.
     */
    public void registerAsDataListener() {
    	data.getEvents().addListener(new ListChangeListener<de.drarotor.sttp.mopebs.data.lpo.Event>() {
			@Override
			public void onChanged(Change<? extends de.drarotor.sttp.mopebs.data.lpo.Event> c) {
				// Only the first change of each notification is read, through a single next()
				// call.
				c.next();
				c.getAddedSubList().parallelStream().forEach(e -> addListener(e));
				canvas.draw();
			}
		});
    	
    	data.getOrders().addListener(new ListChangeListener<Order>() {
			@Override
			public void onChanged(Change<? extends Order> c) {
				c.next();
				c.getAddedSubList().parallelStream().forEach(o -> addListener(o));
				canvas.draw();
			}
		});
    	
    	// Elements already in the lists get their listeners here; later additions get them through
    	// the list listeners above.
    	data.getEvents().forEach(e -> addListener(e));
    	data.getOrders().forEach(o -> addListener(o));
    	
    }
    
    private void addListener(Order o){
    	// Platform.runLater defers each redraw to the JavaFX application thread, so the canvas is
    	// drawn there even when the property changes on another thread.
    	o.getUserDrawnProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	o.getSkelettonProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    }
    
    private void addListener(de.drarotor.sttp.mopebs.data.lpo.Event e){
    	e.getXProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	e.getYProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	e.getWidthProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	e.getHeightProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	e.getOffsetXProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    	e.getOffsetYProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> canvas.draw()));
    }

    /**
     * Handle mouse events for changing the selection. Double click can be
     * used to change the label
     */
    @Override
    public void handle(Event ev) {
        // Mouse and scroll events are dispatched separately; any other event type is ignored.
        if(ev instanceof MouseEvent) {
            handleMouseEvent((MouseEvent)ev);
        }
        if(ev instanceof ScrollEvent) {
            handleScrollEvent((ScrollEvent)ev);
        }
    }
    
    private void handleScrollEvent(ScrollEvent se) {
        // Horizontal and vertical deltas are summed so that either wheel axis works. A negative
        // sum zooms out.
        double scroll = se.getDeltaX() + se.getDeltaY();
        // Over empty space the wheel zooms. Over a highlighted event it cycles the event's label
        // through the project's requirement tasks. Over an order alone it does nothing.
        if(highlightEvent == null && highlightOrder == null) {
            handleScale(scroll < 0);            
        }
        else if(highlightEvent != null) {
            Project prj = viptool.getCurrentProject();
            if(prj != null && !prj.getRequirementTasks().isEmpty()) {
                ObservableList<RequirementTask> tasks = prj.getRequirementTasks();
                int index = getIndexOfTask(tasks, highlightEvent.getLabel());
                // A label that matches no task gives index -1, which becomes 0, the first task.
                // With 3 tasks, a label at index 2 wraps to (2+1)%3 = 0.
                index++;
                index %= tasks.size();
                highlightEvent.setLabel(tasks.get(index).getName());
                canvas.draw();
            }
        }
    }
    
    /**
     * Returns the position of the first task whose name equals label, or -1 if there is none.
     */
    private int getIndexOfTask(ObservableList<RequirementTask> tasks, String label) {
        for(int i = 0; i < tasks.size(); i++) {
            if(tasks.get(i).getName().equals(label)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Each step changes scale by 0.05. Zooming out stops once scale is no longer above 0.2, and
     * zooming in stops once it reaches 4, so the bounds can be overshot by at most one step.
     */
    private void handleScale(boolean decrease) {
        if(decrease) {
            if(scale > 0.2) {
                scale -= 0.05;
            }
        }
        else {
            if(scale < 4) {
                scale += 0.05;
            }
        }
        canvas.draw();
    }

    private void handleMouseMoved(double x, double y) {
        // Highlight tests run in graph coordinates, so the cursor is converted first.
        Point2D graphPoint = mouseToGraphGrid(x, y);
        updateHighlight(graphPoint.getX(), graphPoint.getY());
        updateMousePos(x, y);
    }

    private void handleMousePressed(double x, double y) {
        // Both points start at the press position. mouseDrag then moves with each drag, while
        // mousePress stays fixed for the click test on release.
        mouseDrag = new Point2D(x, y);
        mousePress = new Point2D(x, y);
        // The node under the cursor comes from the highlight set by the last move, not from a
        // fresh hit test.
        mousePressNode = highlightEvent;
        // In ORDER mode, pressing on an event starts a provisional order to the dummy node, which
        // is placed at the cursor.
        if(mode == MODE.ORDER && mousePressNode != null) {
            Point2D graphPoint = mouseToGraphGrid(x, y);
            edgeDummy.setX((int)graphPoint.getX());
            edgeDummy.setY((int)graphPoint.getY());
            
            currentOrder = new Order();
            currentOrder.setUserDrawn(true);
            currentOrder.setStart(mousePressNode);
            currentOrder.setEnd(edgeDummy);
        }
    }

    private void handleMouseDragged(double x, double y) {
        // update drag point
        Point2D delta = new Point2D(x - mouseDrag.getX(), y - mouseDrag.getY());
        mouseDrag = new Point2D(x, y);
        updateMousePos(x, y);
        
        // pan the view, move the current node or drag the new order
        if(mousePressNode == null && highlightOrder == null && inscriptionNode == null) {
            // Compound assignment narrows to int, so any fractional part of the screen delta is
            // dropped on each drag step.
            offsetX += delta.getX();
            offsetY += delta.getY();
        }
        else if(mode != MODE.ORDER) {
            // Outside ORDER mode, a drag that began on a node or inscription moves that element.
            handleMouseDraggedMove(x, y, delta);
        }
        else {
            // In ORDER mode the dummy end follows the cursor. The highlight is refreshed so the
            // event under it can be tested as a target.
            Point2D graphPoint = mouseToGraphGrid(x, y);
            edgeDummy.setX((int)graphPoint.getX());
            edgeDummy.setY((int)graphPoint.getY());
            updateHighlight(graphPoint.getX(), graphPoint.getY());
            canvas.draw();
        }
        canvas.draw();
    }

    private void updateMousePos(double x, double y) {
        if(mousePos != null) {
            // The mouse label shows graph coordinates, truncated to int.
            Point2D mp = mouseToGraphGrid(x, y);
            mousePos.setText("Mouse: (" + (int)mp.getX() + ", " + (int)mp.getY() + ")");
        }
        if(viewInfo != null) {
            // The view label shows the graph-space origin implied by the offsets, and the visible
            // size in graph units. For example, a 800-pixel-wide canvas at scale 2 shows width
            // 400.
            viewInfo.setText("Min: (" +
                    (-offsetX) + ", " +  
                    (-offsetY) + ")" + 
                    ", Size: (" + 
                    (int)mouseLenToGraphLen(canvas.getWidth()) + ", " + 
                    (int)mouseLenToGraphLen(canvas.getHeight()) + ")");
        }
    }

    /**
     * Screen deltas are divided by scale so a node tracks the cursor at any zoom.
     */
    private void handleMouseDraggedMove(double x, double y, Point2D delta) {
        double deltaXScaled = mouseLenToGraphLen(delta.getX());
        double deltaYScaled = mouseLenToGraphLen(delta.getY());
        if(mousePressNode != null) {
            Point2D graphPoint =  new Point2D((int)(mousePressNode.getX() + deltaXScaled), (int)(mousePressNode.getY() + deltaYScaled));
            if(grid) {
                // With the grid on, the node's centre is placed on the grid point nearest the
                // cursor rather than following the delta. For example, a cursor at graph (74, 130)
                // snaps to (50, 150), so a 40×40 node gets its corner at (30, 130).
                Point2D gridPoint = getGridPoint(mouseToGraphGrid(x, y));
                graphPoint = new Point2D(gridPoint.getX() + -mousePressNode.getWidth() / 2, gridPoint.getY() - mousePressNode.getHeight() / 2);
            }
            mousePressNode.setX((int)graphPoint.getX());
            mousePressNode.setY((int)graphPoint.getY());
            changed = true;
        }
        else if(inscriptionNode != null) {
            // Only the label offset changes; the event's own position stays put.
            inscriptionNode.setOffsetX((int)(inscriptionNode.getOffsetX() + deltaXScaled));
            inscriptionNode.setOffsetY((int)(inscriptionNode.getOffsetY() + deltaYScaled));
            changed = true;
        }
    }

    private void handleDelete() {
        if(highlightEvent != null) {
            // Orders starting or ending at the event are collected first, so no order is left
            // pointing at a removed event.
            List<Order> orders = data.getOrders().stream().filter(e -> e.getStart().equals(highlightEvent)).collect(Collectors.toList());
            orders.addAll(data.getOrders().stream().filter(e -> e.getEnd().equals(highlightEvent)).collect(Collectors.toList()));
            data.getOrders().removeAll(orders);
            data.getEvents().remove(highlightEvent);
            
            highlightEvent = null;
            data.recreate();
            changed = true;
        }
        else if(highlightOrder != null) {
            data.getOrders().remove(highlightOrder);
            
            highlightOrder = null;
            data.recreate();
            changed = true;
        }
        canvas.draw();
    }

    /**
     * Creates an event at the released cursor position, snapped if the grid is on. The event's
     * corner is placed MOUSE_TOLERANCE up and left of that point.
     */
    private void handleCreateEvent(double x, double y) {
        Point2D graphPoint = mouseToGraphGrid(x, y);
        if(grid) {
            graphPoint = getGridPoint(graphPoint);
        }
        de.drarotor.sttp.mopebs.data.lpo.Event e = new de.drarotor.sttp.mopebs.data.lpo.Event();
        e.setX((int)(graphPoint.getX() - MOUSE_TOLERANCE));
        e.setY((int)(graphPoint.getY() - MOUSE_TOLERANCE));
        data.getEvents().add(e);
        changed = true;
    }
    
    private Point2D getGridPoint(Point2D point) {
        // Casting truncates toward zero before the offset and floor division are applied.
        int x = (int)point.getX();
        int y = (int)point.getY();
        x += GRID_SIZE / 2;
        x = Math.floorDiv(x, GRID_SIZE);
        x *=  GRID_SIZE;
        y += GRID_SIZE / 2;
        y = Math.floorDiv(y, GRID_SIZE);
        // Floor division snaps to the nearest multiple of GRID_SIZE: 74 gives (74+25)/50*50 = 50
        // and 75 gives 100; -74 gives floor(-49/50)*50 = -50.
        y *= GRID_SIZE;
        return new Point2D(x, y);
    }

    private void handleMouseClicked(double x, double y, MouseButton button, int count) {
        // A primary double-click over an inscription opens a dialog prefilled with the current
        // label; a secondary click over an event opens the node edit dialog.
        if(button == MouseButton.PRIMARY) {
            if(count == 2) {
                if(inscriptionNode != null) {
                    TextInputDialog dialog = new TextInputDialog();
                    dialog.setTitle("Node Label");
                    dialog.setHeaderText("Label For Node " + inscriptionNode.getLabel());
                    dialog.setContentText("Enter new node label:");
                    dialog.setResult(inscriptionNode.getLabel());
        
                    // Blocks until the dialog closes. Cancelling yields an empty Optional, which
                    // leaves the label unchanged.
                    Optional<String> label = dialog.showAndWait();
        
                    if(label.isPresent()) {
                        inscriptionNode.setLabel(label.get());
                        canvas.draw();
                    }
                }
            }            
        }
        else if(button == MouseButton.SECONDARY) {
            if(highlightEvent != null) {
                viptool.showNodeEditDialog(highlightEvent);
            }
        }
    }

    /**
     * JavaFX delivers release before click, so creation, deletion and order completion here run
     * before handleMouseClicked sees the same gesture.
     */
    private void handleMouseReleased(double x, double y, MouseButton button, int clickCount) {
        // create node
        if(mousePressNode == null &&
                button == MouseButton.PRIMARY && 
                clickCount == 1 && 
                mode == MODE.EVENT && 
                Math.sqrt((mousePress.getX() - x) * (mousePress.getX() - x) + (mousePress.getY() - y) * (mousePress.getY() - y) ) < MOUSE_TOLERANCE) {
            // Creation needs a primary single click in EVENT mode, with no node under the press
            // and less than MOUSE_TOLERANCE screen pixels between press and release.
            handleCreateEvent(x, y);
        }
        
        // Delete Node/Order in order mode; in event mode the right click opens the node edit dialog.
        if((mousePressNode != null || highlightOrder != null) && button == MouseButton.SECONDARY && clickCount == 1 && mode == MODE.ORDER) {
            // handleDelete acts on the current highlight, not on mousePressNode.
            handleDelete();
        }
        
        // order draw
        if(mode == MODE.ORDER && currentOrder != null) {
            // A release over a valid target event replaces the dummy end with that event and
            // stores the order. Any other release discards the provisional order.
            if(highlightEvent != null && canAddOrder(currentOrder, highlightEvent)) {
                currentOrder.setEnd(highlightEvent);
                data.addOrder(currentOrder);
                data.recreate();
                changed = true;
            }
            currentOrder = null;
            canvas.draw();
        }
    }

    /**
     * Returns false when the order would point from an event to itself, or when an order from
     * event back to the order's start already exists. Nodes are compared by identity.
     */
    private boolean canAddOrder(Order order, de.drarotor.sttp.mopebs.data.lpo.Event event) {
        // does a reverse order exist; an order from an event to itself is its own reverse
        Optional<Order> reverse = data.getOrders().parallelStream().filter(o -> o.getEnd() == order.getStart()).filter(o -> o.getStart() == event).findAny();
        return !reverse.isPresent() && event != order.getStart();
    }

    /**
     * Event types are compared by equality, so only these five types are handled; entered, exited
     * and similar types are ignored.
     */
    private void handleMouseEvent(MouseEvent event) {
        if(event.getEventType().equals(MouseEvent.MOUSE_MOVED)) {
            handleMouseMoved(event.getX(), event.getY());
        }
        else if(event.getEventType().equals(MouseEvent.MOUSE_PRESSED)) {
            handleMousePressed(event.getX(), event.getY());
        }
        else if(event.getEventType().equals(MouseEvent.MOUSE_DRAGGED)) {
            handleMouseDragged(event.getX(), event.getY());
        }
        else if(event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
            handleMouseClicked(event.getX(), event.getY(), event.getButton(), event.getClickCount());
        }
        else if(event.getEventType().equals(MouseEvent.MOUSE_RELEASED)) {
            handleMouseReleased(event.getX(), event.getY(), event.getButton(), event.getClickCount());
        }
    }

    /**
     * The event is found first because updateHighlightOrder clears the order highlight whenever an
     * event is hit, which gives events priority over orders.
     */
    private void updateHighlight(double x, double y) {
        // Find matching event
        updateHighlightEvent(x, y);
        
        // Find matching order
        updateHighlightOrder(x, y);
        
        // find matching inscription position
        updateInscriptionPoint(x, y);
        
        canvas.draw();
    }

    /**
     * With several inscriptions in range, the parallel findAny may return any of them.
     */
    private void updateInscriptionPoint(double x, double y) {
        inscriptionNode = null;
        Optional<de.drarotor.sttp.mopebs.data.lpo.Event> event = data.getEvents().parallelStream()
                .filter(e -> isInscription(e, x, y))
                .findAny();
        if(event.isPresent()) {
            inscriptionNode = event.get();
        }
    }

    /**
     * The tolerance is in graph units, so the on-screen hit radius grows with zoom.
     */
    private boolean isInscription(Node n, double x, double y) {
        Point2D inscription = getGraphInscriptionPoint(n);
        double d = GeometryTools.getDistance(inscription.getX(), inscription.getY(), x, y);
        if(d <= MOUSE_TOLERANCE) {
            return true;
        }
        return false;
    }

    private void updateHighlightOrder(double x, double y) {
        if(highlightEvent == null) {
            highlightOrder = getOrderAt(x, y);
        }
        else {
            highlightOrder = null;
        }
    }

    /**
     * Only user-drawn orders can be hit. If several match, any one of them may be returned.
     */
    private Order getOrderAt(double x, double y) {
        Optional<Order> found = data.getUserDrawnOrders().parallelStream()
            .filter(order -> isOnOrder(order, x, y))
            .findAny();
        if(found.isPresent()) {
            return found.get();
        }
        return null;
    }

    /**
     * Orders are tested as segments between the centres of their two nodes.
     */
    private boolean isOnOrder(Order order, double x, double y) {
        Point2D centerStart = new Point2D(order.getStart().getX() + order.getStart().getWidth() / 2, order.getStart().getY() + order.getStart().getHeight() / 2);
        Point2D centerEnd = new Point2D(order.getEnd().getX() + order.getEnd().getWidth() / 2, order.getEnd().getY() + order.getEnd().getHeight() / 2);
        return isOnLine(centerStart, centerEnd, x, y);
    }

    /**
     * Whatever the line distance, a point outside the segment's bounding box widened by the
     * tolerance is rejected. For example, (150, 2) against a segment from (0,0) to (100,0) fails
     * because maxX is 108.
     */
    private boolean isOnLine(Point2D start, Point2D end, double x, double y) {
        double distance = GeometryTools.distancePointLine(start.getX(), start.getY(), end.getX(), end.getY(), x, y);
        if(distance <= MOUSE_TOLERANCE) {
            double minX = Math.min(start.getX(), end.getX()) - MOUSE_TOLERANCE;
            double minY = Math.min(start.getY(), end.getY()) - MOUSE_TOLERANCE;
            double maxX = Math.max(start.getX(), end.getX()) + MOUSE_TOLERANCE;
            double maxY = Math.max(start.getY(), end.getY()) + MOUSE_TOLERANCE;
            if(minX <= x && maxX >= x && minY <= y && maxY >= y) {
                return true;
            }
        }
        return false;
    }

    private void updateHighlightEvent(double x, double y) {
        highlightEvent = getEventAt(x, y);
    }

    /**
     * Hit test on each event's bounding box, edges included; among overlapping events any one may
     * be returned.
     */
    private de.drarotor.sttp.mopebs.data.lpo.Event getEventAt(double x, double y) {
        Optional<de.drarotor.sttp.mopebs.data.lpo.Event> found = data.getEvents().parallelStream()
            .filter(event -> event.getX() <= x)
            .filter(event -> (event.getX() + event.getWidth()) >= x)
            .filter(event -> event.getY() <= y)
            .filter(event -> (event.getY() + event.getHeight()) >= y)
            .findAny();
        if(found.isPresent()) {
            return found.get();
        }
        return null;
    }
    
    /**
     * Inscription anchor in graph units: horizontally centred on the node, 5 units below its
     * bottom edge, shifted by the user offset.
     */
    private Point2D getGraphInscriptionPoint(Node node) {
        return new Point2D((node.getX() + node.getWidth() / 2) + node.getOffsetX(), node.getY() + node.getHeight() + 5 + node.getOffsetY());
    }
    
    /**
     * Same point converted to canvas coordinates.
     */
    public Point2D getInscriptionPoint(Node node) {
        Point2D inscription = getGraphInscriptionPoint(node);
        return graphToCanvasGrid(inscription.getX(), inscription.getY());
    }

    public de.drarotor.sttp.mopebs.data.lpo.Event getHighlightEvent() {
        return highlightEvent;
    }
    
    public Order getHighlightOrder() {
        return highlightOrder;
    }
    
    /**
     * In ORDER mode: green or red while drawing, depending on whether the order could be added to
     * the highlighted event; black over an order; green otherwise. EVENT mode always gives blue.
     */
    public Color getHighlightColor() {
        Color highlight = Color.BLUE;
        if(mode == MODE.ORDER) {
            if(currentOrder != null) {
                if(canAddOrder(currentOrder, highlightEvent)) {
                    highlight = Color.GREEN;
                }
                else {
                    highlight = Color.RED;
                }
            }
            else if(highlightOrder != null) {
                highlight = Color.BLACK;
            }
            else {
                highlight = Color.GREEN;
            }
        }
        return highlight;
    }
    
    public void setMode(MODE mode) {
        this.mode = mode;
    }
    
    public Order getCurrentOrder() {
        return currentOrder;
    }
    
    /**
     * Inverse of graphToCanvasGrid. With offset 100 and scale 2, screen x 300 maps to graph x 100,
     * and 100*2+100 maps back to 300.
     */
    public Point2D mouseToGraphGrid(double x, double y) {
        double gx = (x - offsetX) / scale;
        double gy = (y - offsetY) / scale;
        return new Point2D(gx, gy);
    }
    
    public Point2D graphToCanvasGrid(double x, double y) {
        double cx = x * scale + offsetX;
        double cy = y * scale + offsetY;
        return new Point2D(cx, cy);
    }
    
    /**
     * Lengths ignore the offset and only apply scale.
     */
    public double graphLenToCanvasLen(double len) {
        return len * scale;
    }
    
    public double mouseLenToGraphLen(double len) {
        return len / scale;
    }
    
    public double getScale() {
        return scale;
    }
    
    public Node getInscriptionNode() {
        return inscriptionNode;
    }
    
    /**
     * Only affects later placement; existing events are not re-snapped.
     */
    public void setGrid(boolean grid) {
        this.grid = grid;
        canvas.draw();
    }
    
    public boolean isGrid() {
        return grid;
    }
    
    public double getOffsetX() {
        return offsetX;
    }
    
    public double getOffsetY() {
        return offsetY;
    }
    
    public void setInfoLabels(Label viewInfo, Label mousePos) {
        this.viewInfo = viewInfo;
        this.mousePos = mousePos;
    }
    
    /**
     * Chooses scale and offsets so that all event corners fit the canvas with a one-cell margin.
     * Widths and heights are not taken into account, and an empty event list leaves the view
     * unchanged.
     */
    public void fit() {
        int minX, maxX;
        int minY, maxY;
        
        if(!data.getEvents().isEmpty()) {
            // Seeding with the first event gives the reductions a valid start value.
            maxX = minX = data.getEvents().get(0).getX();
            maxY = minY = data.getEvents().get(0).getY();
            
            minX = data.getEvents().stream().map(t -> t.getX()).reduce(minX, (a, b) -> Math.min(a, b));
            minY = data.getEvents().stream().map(t -> t.getY()).reduce(minY, (a, b) -> Math.min(a, b));
            maxX = data.getEvents().stream().map(t -> t.getX()).reduce(maxX, (a, b) -> Math.max(a, b));
            maxY = data.getEvents().stream().map(t -> t.getY()).reduce(maxY, (a, b) -> Math.max(a, b));
            
            minX -= GRID_SIZE;
            minY -= GRID_SIZE;
            
            // For example, events at x 100 and 300 give minX 50 and width 300-50+100 = 350. On a
            // 700-pixel canvas scaleX is then 2. The width is at least 150, so the division below
            // cannot be by zero.
            int width = maxX - minX + GRID_SIZE * 2;
            int height = maxY - minY + GRID_SIZE * 2;
            
            double scaleX = canvas.getWidth() / width;
            double scaleY = canvas.getHeight() / height;
            
            // The smaller factor keeps both axes inside the canvas.
            double scale = Math.min(scaleX, scaleY);
            
            this.scale = scale;
            
            // The offset is taken at the new scale, so the left margin is one grid cell.
            offsetX = (int) (-minX * scale);
            offsetY = (int) (-minY * scale);
            
            canvas.draw();
        }
    }
    
    public boolean drawSkeletton() {
        return this.skeletton;
    }

    public boolean drawTransitiveClosure() {
        return this.transitiveClosure;
    }
    
    public void setDrawSkeletton(boolean drawSkeletton) {
        this.skeletton = drawSkeletton;
        canvas.draw();
    }

    public void setDrawTransitiveClosure(boolean transitive) {
        this.transitiveClosure = transitive;
        canvas.draw();
    }

    /**
     * Set by event creation, moves, deletions and added orders.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
