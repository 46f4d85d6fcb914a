package de.drarotor.sttp.mopebs.classicui.logic.pnml;

import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.Transition.TRANSITION_TYPE;
import de.drarotor.sttp.mopebs.util.GeometryTools;
import de.drarotor.sttp.mopebs.util.ResizeableCanvas;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Class represents a graphical petri net.
 *
 */
public class WorkflowNetCanvas extends ResizeableCanvas {
	// ////////////////////////////////////////////////////////////////////////////
	//
	// Attributes
	//
	// ////////////////////////////////////////////////////////////////////////////

	/** Size of the tip of an edge. */
	private final static double TIP_SIZE = 10;

	/** Angle of a tip. */
	private final static double TIP_ANGLE = Math.PI / 6;

	/** The underlying petri net. */
	private PetriNet petriNet;

	/** Controller. */
	private WorkflowNetUIController controller;

	/** Hide simple places. */
	private boolean hidePlaces = true;

	// ////////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	// ////////////////////////////////////////////////////////////////////////////

	public void setHidePlaces(boolean hide) {
		// Takes effect on the next draw() call; no redraw is triggered here.
		hidePlaces = hide;
	}

	@Override
	protected void draw() {
		// get graphics context
		GraphicsContext context = getGraphicsContext2D();
		context.clearRect(0, 0, getWidth(), getHeight());

		// Until both the net and the controller are set, the canvas is only cleared and stays
		// transparent, not white.
		if (null != this.petriNet && null != this.controller) {

			context.setFill(Color.WHITE);
			context.fillRect(0, 0, getWidth(), getHeight());

			// draw (grid)
			if (this.controller.isGrid()) {
				// grid size
				int gridsize = WorkflowNetUIController.GRID_SIZE;
				// determine intervals
				int minX = ((int) ((-this.controller.mouseLenToGraphLen(this.controller.getOffsetX()) - gridsize) / gridsize)) * gridsize;
				int minY = ((int) ((-this.controller.mouseLenToGraphLen(this.controller.getOffsetY()) - gridsize) / gridsize)) * gridsize;
				// The +2, together with the inclusive loop, covers the partial cells at both
				// edges. A graph width of 400 gives 10, so 11 columns run from minX to minX + 500.
				int cntX = (int) (this.controller.mouseLenToGraphLen(getWidth()) / gridsize) + 2;
				int cntY = (int) (this.controller.mouseLenToGraphLen(getHeight()) / gridsize) + 2;
				// determine canvas point
				double scale = this.controller.getScale();
				// draw intervals
				context.setStroke(Color.GRAY);
				context.setLineWidth(2 * this.controller.getScale());
				for (int i = 0; i <= cntX; i++) {
					for (int j = 0; j <= cntY; j++) {
						Point2D point = this.controller.graphToCanvasGrid(minX + i * gridsize, minY + j * gridsize);
						// Each grid mark is a small square of side 3 * scale placed at the grid
						// point.
						context.strokeRect(point.getX() - scale, point.getY() - scale, 3 * scale, 3 * scale);
					}
				}
			}

			// draw net
			drawPetriNet(context);

			// draw decoration
			if (null != this.controller.getHighlightTransition()) {
				highlightTransition(this.controller.getHighlightTransition(), this.controller.getHighlightColor(), context);
			}
			// Place, edge and inscription decorations appear only when places are shown, because
			// in the hidden mode those elements are not drawn one to one.
			if (!this.hidePlaces) {
				if (null != this.controller.getHighlightPlace()) {
					highlightPlace(this.controller.getHighlightPlace(), this.controller.getHighlightColor(), context);
				}
				if (null != this.controller.getHighlightEdge()) {
					highlightEdge(this.controller.getHighlightEdge(), this.controller.getHighlightColor(), context);
				}
				if (null != this.controller.getCurrentEdge()) {
					drawEdge(context, this.controller.getHighlightColor(), this.controller.getCurrentEdge());
				}
				if (null != this.controller.getInscriptionNode()) {
					drawInscriptionPoint(context, this.controller.getHighlightColor(), this.controller.getInscriptionPoint(this.controller
							.getInscriptionNode()));
				}
				if (null != this.controller.getInscriptionEdge()) {
					drawInscriptionPoint(context, this.controller.getHighlightColor(), this.controller.getInscriptionPoint(this.controller
							.getInscriptionEdge()));
				}
			}
		}
	}

	/**
	 * Draw the canvas point of the inscription as filled circle.
	 * 
	 * @param context
	 *            context to draw on
	 * @param color
	 *            color of the circle
	 * @param point
	 *            canvas point
	 */
	private void drawInscriptionPoint(GraphicsContext context, Color color, Point2D point) {
		double size = 6 * this.controller.getScale();
		context.setFill(color);
		// Centres a circle with a diameter of 6 * scale on the given point.
		context.fillOval(point.getX() - size / 2, point.getY() - size / 2, size, size);
	}

	/**
	 * Highlight the edge by drawing it in the given color.
	 * 
	 * @param e
	 *            edge
	 * @param highlight
	 *            highlight color
	 * @param context
	 *            context to paint in
	 */
	private void highlightEdge(Edge e, Color highlight, GraphicsContext context) {
		drawEdge(context, highlight, e);
	}

	/**
	 * Highlight the transition as frame in the given color.
	 * 
	 * @param t
	 *            transitions
	 * @param highlight
	 *            highlight color
	 * @param context
	 *            context to paint in
	 */
	private void highlightTransition(Transition t, Color highlight, GraphicsContext context) {
		// determine canvas coordinates
		Point2D canvasPoint = this.controller.graphToCanvasGrid(t.getX(), t.getY());
		double width = this.controller.graphLenToCanvasLen(t.getWidth());
		double height = this.controller.graphLenToCanvasLen(t.getHeight());
		// draw frame
		context.setStroke(highlight);
		context.setLineWidth(2 * this.controller.getScale());
		// Uses the same shape rule as drawTransition, so the frame matches the node outline.
		if (t.getTransitionType() == TRANSITION_TYPE.AND || t.getTransitionType() == TRANSITION_TYPE.XOR) {
			context.strokeOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
		} else {
			context.strokeRect(canvasPoint.getX(), canvasPoint.getY(), width, height);
		}
	}

	/**
	 * Highlight the place with a circle in the given color.
	 * 
	 * @param p
	 *            place
	 * @param highlight
	 *            highlight color
	 * @param context
	 *            context to paint in
	 */
	private void highlightPlace(Place p, Color highlight, GraphicsContext context) {
		// determine canvas coordinates
		Point2D canvasPoint = this.controller.graphToCanvasGrid(p.getX(), p.getY());
		double width = this.controller.graphLenToCanvasLen(p.getWidth());
		double height = this.controller.graphLenToCanvasLen(p.getHeight());
		// draw frame
		context.setStroke(highlight);
		context.setLineWidth(2 * this.controller.getScale());
		context.strokeOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
	}

	/**
	 * Draw places, edges and transitions of the petri net.
	 * 
	 * @param context
	 *            context to paint in
	 */
	private void drawPetriNet(GraphicsContext context) {
		if (this.hidePlaces) {
			for (Place p : this.petriNet.getPlaces()) {
				// Each place scans the full edge list, so this mode costs places times edges per
				// redraw.
				FilteredList<Edge> prelist = this.petriNet.getEdges().filtered((Edge e) -> e.getEnd().equals(p));
				FilteredList<Edge> postlist = this.petriNet.getEdges().filtered((Edge e) -> e.getStart().equals(p));
				// In this mode, a place is drawn only if it is a process start or end (edges on one
				// side, none on the other). Every other place is replaced by direct edges between
				// its neighbouring transitions.
				if (!prelist.isEmpty() && postlist.isEmpty()) {
					// this place is a result of the entire process
					// => draw it and simple edges without point
					drawPlace(context, p);
					prelist.forEach((Edge e) -> drawEdge(context, Color.BLACK, e));
				} else if (prelist.isEmpty() && !postlist.isEmpty()) {
					// this place is the start of the process
					// => draw it and simple edges without point
					drawPlace(context, p);
					postlist.forEach((Edge e) -> drawEdge(context, Color.BLACK, e));
				} else {
					// this places is inbetween two transitions
					FilteredList<Edge> pre = this.petriNet.getEdges().filtered((Edge e) -> e.getEnd().equals(p));
					FilteredList<Edge> post = this.petriNet.getEdges().filtered((Edge e) -> e.getStart().equals(p));
					for (Edge in : pre) {
						for (Edge out : post) {
							// create a simple edge
							Edge temp = new Edge();
							temp.setStart(in.getStart());
							temp.setEnd(out.getEnd());
							drawEdge(context, Color.BLACK, temp);
						}
					}
				}
			}
		} else {
			// edges
			ObservableList<Edge> edges = this.petriNet.getEdges();
			// Edges are drawn before places, so place circles cover the edge ends.
			edges.forEach((Edge edge) -> drawEdge(context, Color.BLACK, edge));

			// places
			ObservableList<Place> places = this.petriNet.getPlaces();
			places.forEach((Place place) -> drawPlace(context, place));
		}
		// transitions
		ObservableList<Transition> transitions = this.petriNet.getTransitions();
		// Transitions are drawn last in both modes, so they cover edge ends and shortcut edges.
		transitions.forEach((Transition transition) -> drawTransition(context, transition));
	}

	/**
	 * Draw a transition according to its type.
	 * 
	 * @param context
	 *            context to paint in
	 * @param t
	 *            transition
	 */
	private void drawTransition(GraphicsContext context, Transition t) {
		// determine color - draw step transitions with the step color
		Color c = Color.BLACK;
		if (this.controller.isStepTransition(t)) {
			c = this.controller.getStepColor();
		}
		// determine canvas coordinates
		Point2D canvasPoint = this.controller.graphToCanvasGrid(t.getX(), t.getY());
		double width = this.controller.graphLenToCanvasLen(t.getWidth());
		double height = this.controller.graphLenToCanvasLen(t.getHeight());
		// draw filled rectangel / circle
		context.setStroke(c);
		context.setFill(Color.WHITE);
		context.setLineWidth(2 * this.controller.getScale());
		// Fill comes before stroke so the white fill does not cover the outline.
		if (t.getTransitionType() == TRANSITION_TYPE.AND) {
			context.fillOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
			context.strokeOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
			// Draws the AND mark as a caret: from lower left up to the top centre, then down to
			// lower right, within the middle third of the oval.
			double x1 = canvasPoint.getX() + width / 3;
			double x2 = canvasPoint.getX() + width / 2;
			double x3 = canvasPoint.getX() + 2 * width / 3;
			double y2 = canvasPoint.getY() + height / 3;
			double y1 = canvasPoint.getY() + 2 * height / 3;
			context.strokeLine(x1, y1, x2, y2);
			context.strokeLine(x2, y2, x3, y1);
		} else if (t.getTransitionType() == TRANSITION_TYPE.XOR) {
			context.fillOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
			context.strokeOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
			// Draws the XOR mark as a cross spanning the middle third of the oval.
			double x1 = canvasPoint.getX() + width / 3;
			double x2 = canvasPoint.getX() + 2 * width / 3;
			double y1 = canvasPoint.getY() + height / 3;
			double y2 = canvasPoint.getY() + 2 * height / 3;
			context.strokeLine(x1, y1, x2, y2);
			context.strokeLine(x1, y2, x2, y1);
		} else {
			context.fillRect(canvasPoint.getX(), canvasPoint.getY(), width, height);
			context.strokeRect(canvasPoint.getX(), canvasPoint.getY(), width, height);
			// draw inscription
			Point2D inscription = this.controller.getInscriptionPoint(t);
			drawText(context, inscription.getX(), inscription.getY(), t.getLabel());
		}
	}

	/**
	 * Draw a place; start and end places of the process are marked.
	 * 
	 * @param context
	 *            context to paint in
	 * @param p
	 *            place
	 */
	private void drawPlace(GraphicsContext context, Place p) {
		// determine if this place is a start or end place of the entire process
		int postcount = petriNet.getEdges().filtered((Edge e) -> e.getStart().equals(p)).size();
		int precount = petriNet.getEdges().filtered((Edge e) -> e.getEnd().equals(p)).size();
		// determine position and dimensions
		Point2D canvasPoint = this.controller.graphToCanvasGrid(p.getX(), p.getY());
		double width = this.controller.graphLenToCanvasLen(p.getWidth());
		double height = this.controller.graphLenToCanvasLen(p.getHeight());
		// draw circle
		context.setStroke(Color.BLACK);
		// A start place of the process (no incoming, one outgoing) is filled black.
		if (precount == 0 && postcount == 1) {
			context.setFill(Color.BLACK);
		} else {
			context.setFill(Color.WHITE);
		}
		context.setLineWidth(2 * this.controller.getScale());
		context.fillOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
		context.strokeOval(canvasPoint.getX(), canvasPoint.getY(), width, height);
		// draw results of entire process
		if (precount == 1 && postcount == 0) {
			context.setFill(Color.BLACK);
			context.fillOval(canvasPoint.getX() + width / 6, canvasPoint.getY() + height / 6, width * 4.0 / 6.0, height * 4.0 / 6.0);
		}
	}

	/**
	 * Draw an edge as arrow between its start and end node.
	 * 
	 * @param context
	 *            context to paint in
	 * @param color
	 *            color of the edge
	 * @param e
	 *            edge
	 */
	private void drawEdge(GraphicsContext context, Color color, Edge e) {
		// determine dimensions of the involved elements
		Point2D startCanvasPoint = this.controller.graphToCanvasGrid(e.getStart().getX(), e.getStart().getY());
		double swidth = this.controller.graphLenToCanvasLen(e.getStart().getWidth());
		double sheight = this.controller.graphLenToCanvasLen(e.getStart().getHeight());
		Point2D endCanvasPoint = this.controller.graphToCanvasGrid(e.getEnd().getX(), e.getEnd().getY());
		double ewidth = this.controller.graphLenToCanvasLen(e.getEnd().getWidth());
		double eheight = this.controller.graphLenToCanvasLen(e.getEnd().getHeight());

		// determine center of each component
		Point2D centerStart = new Point2D(startCanvasPoint.getX() + swidth / 2, startCanvasPoint.getY() + sheight / 2);
		Point2D centerEnd = new Point2D(endCanvasPoint.getX() + ewidth / 2, endCanvasPoint.getY() + eheight / 2);

		// determine end and start of the first and last line segment
		Point2D endOfFistSegment = centerEnd;
		Point2D startOfLastSegment = centerStart;

		// determine the intersection of the start and the line segment
		Point2D intersectionStart = null;
		// Only plain TRANSITION nodes are clipped as a square. AND and XOR transitions are drawn
		// as ovals, so they are clipped as a circle, like places.
		if (e.getStart() instanceof Transition && ((Transition) e.getStart()).getTransitionType() == TRANSITION_TYPE.TRANSITION) {
			// shrink start to rectangle
			double width = this.controller.graphLenToCanvasLen(e.getStart().getWidth() + context.getLineWidth() / 2);
			intersectionStart = GeometryTools.intersectionOfLineAndSquare(endOfFistSegment, startCanvasPoint, width);
		} else {
			// shrink source to circle
			double radius = this.controller.graphLenToCanvasLen((e.getStart().getWidth() / 2) + context.getLineWidth() / 2);
			intersectionStart = GeometryTools.intersectionOfLineAndCircle(endOfFistSegment, centerStart, radius);
		}

		// determine the intersection of the end and the line segment
		Point2D intersectionEnd = null;
		if (e.getEnd() instanceof Transition && ((Transition) e.getEnd()).getTransitionType() == TRANSITION_TYPE.TRANSITION) {
			// shrink end to rectangle
			double width = this.controller.graphLenToCanvasLen(e.getEnd().getWidth() + context.getLineWidth() / 2);
			intersectionEnd = GeometryTools.intersectionOfLineAndSquare(startOfLastSegment, endCanvasPoint, width);
		} else {
			// shrink end to circle
			double radius = this.controller.graphLenToCanvasLen((e.getEnd().getWidth() / 2) + context.getLineWidth() / 2);
			intersectionEnd = GeometryTools.intersectionOfLineAndCircle(startOfLastSegment, centerEnd, radius);
		}

		// determine start and end point of the arrow
		Point2D lineStart = new Point2D(centerStart.getX() + intersectionStart.getX(), centerStart.getY() + intersectionStart.getY());
		Point2D vector = new Point2D(startOfLastSegment.getX() - centerEnd.getX(), startOfLastSegment.getY() - centerEnd.getY());
		// Scales the vector from the end centre back toward the start centre to a length of 5 *
		// scale, half of the 10 used for the tip. At scale 1 the line stops 5 px short of the tip
		// apex, so its stroke ends inside the filled tip. If both centres coincide, the length is
		// zero and the coordinates become NaN.
		double fact = (10 * this.controller.getScale() / 2) / Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		Point2D vectorSized = new Point2D(vector.getX() * fact, vector.getY() * fact);
		Point2D lineEnd = new Point2D(centerEnd.getX() + intersectionEnd.getX() + vectorSized.getX(), centerEnd.getY() + intersectionEnd.getY()
				+ vectorSized.getY());

		// draw edge
		context.setStroke(color);
		context.setFill(Color.WHITE);
		context.setLineWidth(2 * this.controller.getScale());
		context.strokeLine(lineStart.getX(), lineStart.getY(), lineEnd.getX(), lineEnd.getY());
		drawTip(context, color, startOfLastSegment, centerEnd, intersectionEnd);

		// A weight of 1 is not labelled; only other weights are drawn as text.
		if (e.getWeight() != 1) {
			Point2D inscriptionPoint = this.controller.getInscriptionPoint(e);
			drawText(context, inscriptionPoint.getX(), inscriptionPoint.getY(), String.valueOf(e.getWeight()));
		}
	}

	/**
	 * Draw the tip of the edge determined by the start and the end point.
	 * 
	 * @param context
	 *            context to draw on
	 * @param color
	 *            color to draw in
	 * @param start
	 *            start point of the edge (canvas)
	 * @param end
	 *            end point of the edge (canvas)
	 */
	private void drawTip(GraphicsContext context, Color color, Point2D start, Point2D end, Point2D intersection) {
		// determine length of the last segment
		Point2D vector = new Point2D(start.getX() - end.getX(), start.getY() - end.getY());
		// Scales the vector from the end point toward the start to TIP_SIZE * scale, so the tip's
		// sides are 10 px at scale 1 whatever the edge length.
		double fact = (TIP_SIZE * this.controller.getScale()) / Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		Point2D vectorSize = new Point2D(vector.getX() * fact, vector.getY() * fact);

		// rotate to alpha and beta
		double sinalpha = Math.sin(TIP_ANGLE);
		double cosalpha = Math.cos(TIP_ANGLE);
		double sinbeta = Math.sin(-TIP_ANGLE);
		double cosbeta = Math.cos(-TIP_ANGLE);

		// determine the points of the segment
		Point2D tipPoint1 = new Point2D(vectorSize.getX() * cosalpha - vectorSize.getY() * sinalpha, vectorSize.getX() * sinalpha + vectorSize.getY()
				* cosalpha);
		Point2D tipPoint2 = new Point2D(vectorSize.getX() * cosbeta - vectorSize.getY() * sinbeta, vectorSize.getX() * sinbeta + vectorSize.getY()
				* cosbeta);

		// draw tip
		context.setFill(color);
		double[] polyX = new double[] { end.getX() + intersection.getX(), end.getX() + intersection.getX() + tipPoint1.getX(),
				end.getX() + intersection.getX() + tipPoint2.getX() };
		double[] polyY = new double[] { end.getY() + intersection.getY(), end.getY() + intersection.getY() + tipPoint1.getY(),
				end.getY() + intersection.getY() + tipPoint2.getY() };
		context.fillPolygon(polyX, polyY, polyX.length);

	}

	/**
	 * Draw text at the given canvas position with the current scala.
	 * 
	 * @param context
	 *            context to draw on
	 * @param x
	 *            x-coordinate of the center of the text
	 * @param y
	 *            y-coordinate of the top of the text
	 * @param text
	 *            the text
	 */
	private void drawText(GraphicsContext context, double x, double y, String text) {
		// This sets the context's stroke, fill and line width. Callers therefore draw text last or
		// set their own state again afterwards.
		context.setStroke(Color.BLACK);
		context.setFill(Color.BLACK);
		context.setLineWidth(1);
		// Keeps the current font family; only the size follows the scale, 12 at scale 1.
		context.setFont(Font.font(context.getFont().getFamily(), 12 * this.controller.getScale()));
		context.setTextAlign(TextAlignment.CENTER);
		context.setTextBaseline(VPos.TOP);
		context.fillText(text, x, y);
	}

	/**
	 * Set the Petri net which is painted.
	 * 
	 * @param petriNet
	 *            Petri net
	 */
	public void setPetriNet(PetriNet petriNet, WorkflowNetUIController controller) {
		// draw() checks that both are non-null before painting. This setter does not trigger a
		// redraw.
		this.petriNet = petriNet;
		this.controller = controller;
	}
}
