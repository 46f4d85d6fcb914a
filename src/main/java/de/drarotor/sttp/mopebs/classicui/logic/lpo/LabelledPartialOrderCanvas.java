/*
 * Renders a labelled partial order onto a resizable canvas, using a controller for all coordinate
 * conversion, zoom, grid settings and highlight state. draw is the single entry point: it clears
 * the canvas, paints an optional dot grid, draws the orders as arrows and the events as labelled
 * boxes, then paints highlights on top. Nothing is drawn until setLabelledPartialOrder has
 * supplied both the order and the controller. Arrows are clipped against the shapes of their end
 * nodes and finished with a filled triangular tip, with lengths scaled by the controller's zoom.
 */
package de.drarotor.sttp.mopebs.classicui.logic.lpo;

import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.util.GeometryTools;
import de.drarotor.sttp.mopebs.util.ResizeableCanvas;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class LabelledPartialOrderCanvas extends ResizeableCanvas {

	
	/**
	 * Length of an arrowhead side in graph units before zoom; TIP_ANGLE is the half-angle of the
	 * head, 30 degrees.
	 */
	private static final double TIP_SIZE = 10;
	private static final double TIP_ANGLE = Math.PI / 6;
	
	private LabelledPartialOrder lpo;
	private LabelledPartialOrderUIController controller;
	
	/**
	 * Paint order matters because later calls cover earlier ones: grid, then the order itself,
	 * then the highlighted event and order, then the order currently being drawn, then the
	 * inscription marker.
	 */
	@Override
	protected void draw() {
		
		GraphicsContext context = getGraphicsContext2D();

		context.clearRect(0, 0, getWidth(), getHeight());

		if (lpo == null || controller == null) {
			return;
		}

		context.setFill(Color.WHITE);
		context.fillRect(0, 0, getWidth(), getHeight());

		if (controller.isGrid()) {
			int gridsize = LabelledPartialOrderUIController.GRID_SIZE;
			
			// Snaps the first grid line to a multiple of gridsize one cell left of the visible
			// edge. With an offset of 25 graph units and a grid size of 10: (-25 - 10) / 10 =
			// -3.5, cast to -3, times 10 gives -30.
			int minX = (int) ((-controller.mouseLenToGraphLen(controller.getOffsetX()) - gridsize) / gridsize) * gridsize;
			int minY = (int) ((-controller.mouseLenToGraphLen(controller.getOffsetY()) - gridsize) / gridsize) * gridsize;

			// Plus two covers the partial cells at both edges, so dots reach past the right and
			// bottom border after the start was moved one cell left.
			int cntX = (int) (controller.mouseLenToGraphLen(getWidth()) / gridsize) + 2;
			int cntY = (int) (controller.mouseLenToGraphLen(getHeight()) / gridsize) + 2;

			double scale = controller.getScale();
			
			context.setStroke(Color.GRAY);
			context.setLineWidth(2 * controller.getScale());

			for (int i = 0; i <= cntX; i++) {
				for (int j = 0; j <= cntY; j++) {
					Point2D p = controller.graphToCanvasGrid(minX + i * gridsize, minY + j * gridsize);
					// Each grid point is a small square three scale units wide, starting one scale
					// unit up and left of the point.
					context.strokeRect(p.getX() - scale, p.getY() - scale, 3 * scale, 3 * scale);
				}
			}
		}

		drawLabelledPartialOrder(context);

		if (controller.getHighlightEvent() != null) {
			highlightEvent(controller.getHighlightEvent(), controller.getHighlightColor(), context);
		}

		if (controller.getHighlightOrder() != null) {
			highlightOrder(controller.getHighlightOrder(), controller.getHighlightColor(), context);
		}

		if (controller.getCurrentOrder() != null) {
			drawOrder(context, controller.getHighlightColor(), controller.getCurrentOrder());
		}

		if (controller.getInscriptionNode() != null) {
			drawInscriptionPoint(context,controller.getHighlightColor(),controller.getInscriptionPoint(controller.getInscriptionNode()));
		}
	}

	private void drawInscriptionPoint(GraphicsContext context, Color color, Point2D p) {
		double size = 6*controller.getScale();
		context.setFill(color);
		context.fillOval(p.getX()-size/2,p.getY()-size/2,size, size);
	}

	private void highlightOrder(Order o, Color highlight, GraphicsContext context) {
		drawOrder(context, highlight, o);
	}

	private void highlightEvent(Event e, Color highlight, GraphicsContext context) {
		Point2D canvasPoint = controller.graphToCanvasGrid(e.getX(), e.getY());
		double width = controller.graphLenToCanvasLen(e.getWidth());
		double height = controller.graphLenToCanvasLen(e.getHeight());
		context.setStroke(highlight);
		context.setLineWidth(2*controller.getScale());
		context.strokeRect(canvasPoint.getX(),canvasPoint.getY(),width,height);
	}

	private void drawLabelledPartialOrder(GraphicsContext context) {
		ObservableList<Order> orders = lpo.getOrders();

		// Implied orders are drawn first in light grey so the user-drawn orders in black and the
		// skeleton orders in green lie on top of them.
		if (controller.drawTransitiveClosure()) {
			orders
			.filtered(o -> !o.isUserDrawn())
			.forEach(order -> drawOrder(context, Color.LIGHTGREY, order));
		}

		orders
		.filtered(o -> o.isUserDrawn())
		.forEach(order -> drawOrder(context, Color.BLACK, order));

		if (controller.drawSkeletton()) {
			orders
			.filtered(o -> o.isSkeletton())
			.forEach(order -> drawOrder(context, Color.GREEN, order));
		}

		ObservableList<Event> events = lpo.getEvents();
		// Events are drawn after all arrows so their filled boxes cover the arrow ends inside
		// them.
		events.forEach(event -> drawEvent(context, event));
	}

	private void drawEvent(GraphicsContext context, Event e) {
		Point2D canvasPoint = controller.graphToCanvasGrid(e.getX(), e.getY());
		double width = controller.graphLenToCanvasLen(e.getWidth());
		double height = controller.graphLenToCanvasLen(e.getHeight());

		context.setStroke(Color.BLACK);
		context.setFill(Color.GREY);
		context.setLineWidth(2*controller.getScale());

		context.fillRect(canvasPoint.getX(),canvasPoint.getY(),width,height);
		context.strokeRect(canvasPoint.getX(),canvasPoint.getY(),width,height);

		Point2D inscription = controller.getInscriptionPoint(e);
		// The label is centered on the controller's inscription point and hangs below it, as set
		// in drawText.
		drawText(context,inscription.getX(),inscription.getY(),e.getLabel());
	}

	private void drawOrder(GraphicsContext context, Color color, Order o) {

		// Anfang des Pfeils bestimmen
		Point2D startCanvasPoint = controller.graphToCanvasGrid(o.getStart().getX(), o.getStart().getY());
		double swidth = controller.graphLenToCanvasLen(o.getStart().getWidth());
		double sheight = controller.graphLenToCanvasLen(o.getStart().getHeight());

		// Enddes Pfeils bestimmen
		Point2D endCanvasPoint = controller.graphToCanvasGrid(o.getEnd().getX(), o.getEnd().getY());
		double ewidth = controller.graphLenToCanvasLen(o.getEnd().getWidth());
		double eheight = controller.graphLenToCanvasLen(o.getEnd().getHeight());

		// Zentren von Start und Zielknoten bestimmen
		Point2D centerStart = new Point2D(startCanvasPoint.getX() + (swidth / 2), startCanvasPoint.getY() + (sheight / 2));
		Point2D centerEnd = new Point2D(endCanvasPoint.getX() + (ewidth / 2), endCanvasPoint.getY() + (eheight / 2));

		// The arrow is one straight segment, so the first segment ends at the target center and
		// the last segment starts at the source center.
		Point2D endOfFistSegment = centerEnd;
		Point2D startOfLastSegment = centerStart;



		Point2D intersectionStart = null;
		if (o.getStart() instanceof Transition) {
			// Transitions are clipped against a square and other nodes against a circle of half
			// their width. The current context line width is read before this method resets it, so
			// it holds the value left by the previous drawing call.
			double width = controller.graphLenToCanvasLen(o.getStart().getWidth()+ context.getLineWidth()/2);
			intersectionStart = GeometryTools.intersectionOfLineAndSquare(endOfFistSegment, startCanvasPoint, width);
		} else {
			double radius = controller.graphLenToCanvasLen(o.getStart().getWidth() / 2+ context.getLineWidth()/2);
			intersectionStart = GeometryTools.intersectionOfLineAndCircle(endOfFistSegment, centerStart, radius);
		}



		Point2D intersectionEnd = null;

		if (o.getEnd() instanceof Transition) {
			double width = controller.graphLenToCanvasLen(o.getEnd().getWidth()+ context.getLineWidth()/2);

			intersectionEnd = GeometryTools.intersectionOfLineAndSquare(startOfLastSegment, endCanvasPoint, width);
		} else {
			double radius = controller.graphLenToCanvasLen(o.getEnd().getWidth() / 2+ context.getLineWidth()/2);
			intersectionEnd = GeometryTools.intersectionOfLineAndCircle(startOfLastSegment, centerEnd, radius);
		}

		// The intersection result is added to the node center, so it is used as an offset from the
		// center to the shape's border.
		Point2D lineStart = new Point2D(centerStart.getX() + intersectionStart.getX(), centerStart.getY() + intersectionStart.getY());

	
		Point2D vector = new Point2D(startOfLastSegment.getX()-centerEnd.getX(), startOfLastSegment.getY()-centerEnd.getY());
		
		// Scales the back-pointing vector to half the tip length so the line stops inside the
		// arrowhead. With scale 1 and vector (30, 40), length 50: fact = 5 / 50 = 0.1, giving (3,
		// 4), whose length is 5.
		double fact = ((TIP_SIZE * controller.getScale()) / 2) / Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		Point2D vectorSized = new Point2D(vector.getX() * fact, vector.getY() * fact);
		
		Point2D lineEnd = new Point2D(centerEnd.getX() + intersectionEnd.getX()+ vectorSized.getX(), centerEnd.getY() + intersectionEnd.getY()+ vectorSized.getY());

		context.setStroke(color);
		context.setFill(Color.WHITE);
		context.setLineWidth(2*controller.getScale());
		context.strokeLine(lineStart.getX(), lineStart.getY(), lineEnd.getX(), lineEnd.getY());

		drawTip(context,color,startOfLastSegment,centerEnd,intersectionEnd);
	}

	/**
	 * Builds the head from a vector of full tip length pointing back along the arrow, rotated by
	 * plus and minus TIP_ANGLE. With scale 1 and vector (10, 0) the two corners lie at about
	 * (8.66, 5) and (8.66, -5) from the tip.
	 */
	private void drawTip(GraphicsContext context, Color color, Point2D start, Point2D end, Point2D intersection) {
		
		Point2D vector = new Point2D(start.getX()-end.getX(), start.getY()-end.getY());
		
		double fact = ((TIP_SIZE  * controller.getScale()) ) / Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		Point2D vectorSize = new Point2D(vector.getX() * fact, vector.getY() * fact);

		double sinalpha = Math.sin(TIP_ANGLE);
		double cosalpha = Math.cos(TIP_ANGLE);
		double sinbeta = Math.sin(-TIP_ANGLE);
		double cosbeta = Math.cos(-TIP_ANGLE);
		
		Point2D tipPoint1  = new Point2D(vectorSize.getX() * cosalpha - vectorSize.getY() * sinalpha, vectorSize.getX() * sinalpha + vectorSize.getY() * cosalpha);
		Point2D tipPoint2  = new Point2D(vectorSize.getX() * cosbeta - vectorSize.getY() * sinbeta, vectorSize.getX() * sinbeta + vectorSize.getY() * cosbeta);
		
		context.setFill(color);

		// All three corners are measured from the tip point, which is the target center plus its
		// border offset.
		double[] polyX = new double[] {end.getX()+intersection.getX(), end.getX()+intersection.getX()+tipPoint1.getX(), end.getX()+intersection.getX()+tipPoint2.getX() };
		double[] polyY = new double[] {end.getY()+intersection.getY(), end.getY()+intersection.getY()+tipPoint1.getY(), end.getY()+intersection.getY()+tipPoint2.getY() };
		context.fillPolygon(polyX, polyY, polyX.length);

	}

	private void drawText(GraphicsContext context,double x, double y, String text) {
		
		context.setStroke(Color.BLACK);
		context.setFill(Color.BLACK);
		context.setLineWidth(1);
		// Keeps the current font family but scales the 12-point size with the zoom, so labels grow
		// and shrink with the graph.
		context.setFont(Font.font(context.getFont().getFamily(),12*controller.getScale()));
		context.setTextAlign(TextAlignment.CENTER);
		context.setTextBaseline(VPos.TOP);
		context.fillText(text, x, y);
	}

	/**
	 * Both values are needed before draw paints anything; this method only stores them and does
	 * not redraw.
	 */
	public void setLabelledPartialOrder(LabelledPartialOrder lpo, LabelledPartialOrderUIController controller) {
		this.lpo=lpo;
		this.controller=controller;
	}

}
