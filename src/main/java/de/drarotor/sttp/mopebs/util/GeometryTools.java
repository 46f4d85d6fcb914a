/*
 * Holds static 2D helpers: the border point of a circle or square in the direction of another
 * point, distances between points, circle containment and the distance of a point from an infinite
 * line. The border methods return offsets from the shape's center, not absolute coordinates.
 */
package de.drarotor.sttp.mopebs.util;

import javafx.geometry.Point2D;

public class GeometryTools {
	private GeometryTools() {
	}

	/**
	 * Scales the vector from the center to start to length radius. Example: center (0,0), start
	 * (3,4) and radius 10 give len 5, fact 2 and (6,8). If start equals the center, len is 0 and
	 * the result is NaN.
	 */
	public static Point2D intersectionOfLineAndCircle(Point2D start, Point2D circleCenter, double radius) {
		Point2D vector = new Point2D(start.getX() - circleCenter.getX(), start.getY() - circleCenter.getY());
		final double len = Math.sqrt(vector.getX() * vector.getX() + vector.getY() * vector.getY());
		final double fact = radius / len;
		return new Point2D(vector.getX() * fact, vector.getY() * fact);
	}

	public static Point2D intersectionOfLineAndSquare(Point2D start, Point2D rectUpperLeft, double sides) {
		Point2D intersection = null;
		// When start is level with the center in x, it takes a fixed top or bottom point, because
		// scaling by x would divide by 0. Example: sides 10 at (0,0) and start (15,7) give vector
		// (10,2), fact 0.5 and (5,1).
		if (start.getX() != rectUpperLeft.getX() + sides / 2) {
			final double centerX = rectUpperLeft.getX() + sides / 2;
			final double centerY = rectUpperLeft.getY() + sides / 2;

			Point2D vector = new Point2D(start.getX() - centerX, start.getY() - centerY);
			double fact = (sides / 2) / Math.abs(vector.getX());
			intersection = new Point2D(vector.getX() * fact, vector.getY() * fact);
			// When the result passes the top or bottom edge, the vector is scaled to that edge
			// instead. Example: start (6,25) first gives (5,100), then fact 0.25 and (0.25,5).
			if (Math.abs(intersection.getY()) > (sides / 2)) {
				fact = (sides / 2) / Math.abs(vector.getY());
				intersection = new Point2D(vector.getX() * fact, vector.getY() * fact);
			}
		} else if (start.getY() >= rectUpperLeft.getY() + sides / 2) {
			intersection = new Point2D(0, (sides / 2));
		} else {
			intersection = new Point2D(0, (-sides / 2));
		}
		return intersection;
	}

	public static double getDistance(final double x1, final double y1, final double x2, final double y2) {
		final double dx = x1 - x2;
		final double dy = y1 - y2;

		return Math.sqrt(dx * dx + dy * dy);
	}

	public static boolean contains(final double x1, final double y1, final double centerX, final double centerY,
			final double radius) {
		// Points exactly on the circle count as inside.
		if (getDistance(x1, y1, centerX, centerY) <= radius) {
			return true;
		}
		return false;
	}

	/**
	 * Takes a unit normal n of the line through s and e and returns |p·n − s·n|. A zero-length
	 * line falls into the first branch. Example: line (0,0)-(2,2) and point (0,2) give about
	 * 1.414.
	 */
	public static double distancePointLine(final double sx, final double sy, final double ex, final double ey,
			final double px, final double py) {
		Point2D vector = new Point2D(ex - sx, ey - sy);
		Point2D norm = null;
		if (vector.getX() == 0) {
			norm = new Point2D(1, 0);
		} else if (vector.getY() == 0) {
			norm = new Point2D(0, 1);
		} else {
			double x = 1;
			double y = -vector.getX() / vector.getY();
			double fact = 1 / Math.sqrt(1 + y * y);
			norm = new Point2D(x * fact, y * fact);
		}
		double d = sx * norm.getX() + sy * norm.getY();
		return Math.abs((px * norm.getX() + py * norm.getY()) - d);
	}

}
