/*
 * Holds two label lists, D and E, created empty; the getters return the live lists, so callers
 * fill them in place.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data;

import java.util.ArrayList;

public class SolutionLabels 
{
	// contains lists with enabled and disabled labels
	private ArrayList<String> D;
	private ArrayList<String> E;
	
	public SolutionLabels()
	{
		D = new ArrayList<String>();
		E = new ArrayList<String>();
	}
	
	public ArrayList<String> getD()
	{
		return D;
	}

	public ArrayList<String> getE()
	{
		return E;
	}
}
