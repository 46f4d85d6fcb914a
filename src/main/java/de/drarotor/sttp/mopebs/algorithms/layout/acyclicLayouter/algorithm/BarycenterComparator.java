package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Barycenter;

import java.util.Comparator;

/**
 * Der BarycenterComparator ist ein Comparator fuer Barycenter-Objekte, um diese
 * nach ihren Stellengewichten sortieren zu können.
 */
public class BarycenterComparator implements Comparator<Barycenter> {

	private boolean change = false;

	@Override
	public int compare(final Barycenter b1, final Barycenter b2) {
		float valueB1 = b1.getValue();
		float valueB2 = b2.getValue();

		// Equal values return 0, so the sort keeps the order of ties.
		if (valueB1 > valueB2) {
			return 1;
		} else if (valueB1 == valueB2) {
			return 0;
		}

		// Set once any pair compares as smaller and never reset, so a fresh comparator is needed
		// for every sort.
		change = true;
		return -1;
	}

	/**
	 * Liefert zurueck, ob Veraenderungen an der Barycenterberechnung
	 * vorgenommen wurden
	 * 
	 * @return True, wenn Veraenderungen vorgenommen wurden
	 */
	public boolean getChangeStatus() {
		return change;
	}

}
