/*
 * Keeps the state around wrong continuations of a specification: the Lpo list passed in (stored by
 * reference), a map from each Lpo to a string array, a list of unfoldings and one current
 * unfolding that is null until setUnfolding.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data;

import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.Unfolding;

import java.util.ArrayList;
import java.util.HashMap;

public class WrongContinuation 
{
	private Unfolding unfolding;
	
	/**
	 * Lpo defines no equals or hashCode, so lookups only match the same Lpo instance; setting
	 * again for it replaces the array.
	 */
	private HashMap<Lpo,String[]> wrongContinuations;
	
	private ArrayList<Lpo> lpos;
	
	private ArrayList<Unfolding> unfoldings;
	
	public WrongContinuation(ArrayList<Lpo> spec)
	{
		this.lpos = spec;
		
		wrongContinuations = new HashMap<Lpo,String[]>();
		
		unfoldings = new ArrayList<Unfolding>();
	}
	
	public void setUnfolding(Unfolding u)
	{
		this.unfolding = u;
	}
	
	public ArrayList<Unfolding> getUnfoldings()
	{
		return unfoldings;
	}
	
	public String[] getWrongContinuation(Lpo lpo)
	{
		return wrongContinuations.get(lpo);
	}
	
	public void setWrongContinuation(Lpo lpo, String[] wc)
	{
		wrongContinuations.put(lpo, wc);
	}
	
	public HashMap<Lpo,String[]> getWrongContinuations()
	{
		return wrongContinuations;
	}
	
	public Unfolding getUnfolding()
	{
		return unfolding;
	}
	
	public ArrayList<Lpo> getSpecification()
	{
		return lpos;
	}
}
