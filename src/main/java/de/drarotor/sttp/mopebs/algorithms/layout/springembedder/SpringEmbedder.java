package de.drarotor.sttp.mopebs.algorithms.layout.springembedder;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;

import java.util.Vector;

/**
 * An instance of this class lays out the places and transitions of a Petri net
 * or the events of a labelled partial order with a spring embedder.
 * 
 * Warning: This class is anything but thread save.
 */
public class SpringEmbedder {
	/**
	 * Grid spacing in pixels, used both for snapping and as margin and gap when components are
	 * placed side by side.
	 */
	public int       GRID   =    50;
	/**
	 * Weight of the per-node extra force that pushes minimal and maximal nodes apart along one
	 * axis.
	 */
	public double    EXTRA  =  1000;
	public double    GRAVITY=     1.5;
	public double    SPRING =     0.001;
	/**
	 * Overall scale of each step; with 0.001 a node moves only a small fraction of the summed
	 * force per iteration.
	 */
	public double    FORCE  =     0.001;
	
	private Vector<Node> nodes;				// the elements matching the indices in 
											// nodes to layout in graph
	private int[][]   edges;				// the incidence matrix in graph
	/**
	 * Ids start at 1; 0 marks a node not yet visited by findComponents.
	 */
	private int[]     components;			// the  list for each node the id of the component it belongs to
	/**
	 * One more than the highest component id, since counting starts at 1.
	 */
	private int       componentCount;		// the number of the components
	
	private double[]  forcesX;				// the sum of forces to be put on 
	private double[]  forcesY; 				// each node in x and y directions
	private double[]  positionsX;			// the absolute positions for each of the 
	private double[]  positionsY;  			// nodes in x and y directions
	private int       stepcount;			// the number of iteration-steps
	
	/**
	 * Without this, nodes are moved one at a time in random order and later nodes see earlier
	 * moves.
	 */
	private boolean   parallel;				// if set, all forces are calculated before any node is moved
	private boolean   grid;					// indicates if the output-grid has been set so
											// they shall be put on multiples of GRID in x- and y-direction
										
    private double[]  extraForceY;		// the extra forces to be put on 
	private double[]  extraForceX; 		// each node in y and x direction
	
	public SpringEmbedder(
							int     steps,
							boolean parallel,
							boolean grid)
	{
		this.stepcount=steps;
		this.parallel=parallel;
		this.grid=grid;
	} // end constructor
	
	public void layout(PetriNet net) {
		nodes = new Vector<Node>();
		nodes.addAll(net.getTransitions());
		nodes.addAll(net.getPlaces());
		this.extraForceX = new double[nodes.size()];
		this.extraForceY = new double[nodes.size()];
		
		// Directed copy with incidence[end][start], so a row with no entries has no predecessor
		// and a column with none has no successor.
		int incidence[][] = new int[nodes.size()][nodes.size()];
		
		
		edges=new int[nodes.size()][nodes.size()];
		for (Edge edge : net.getEdges()) {
			int s = nodes.indexOf(edge.getStart());
			int e = nodes.indexOf(edge.getEnd());
			if(s==-1||e==-1) {
				System.err.println("Invalid edge: "+edge);
				continue;
			} // end if
			
			// Edges are stored symmetrically and summed, so opposite arcs between the same pair
			// add their weights.
			edges[s][e]+=edge.getWeight();
			edges[e][s]+=edge.getWeight();
			incidence[e][s]=edge.getWeight();
		} // end for
		
		// A node without predecessors is pulled left.
		boolean minimal = true;
		for(int i=0; i<incidence.length; i++) {
			minimal=true;
			for(int j=0; j<incidence[i].length; j++) {
				if(incidence[i][j]>0) {
					minimal=false;
					break;
				} // end if
			} // end for
			// In the net layout the extra force works only on x, giving a left-to-right flow.
			if(minimal) extraForceX[i]=-1.0;
		} // end for
		
		// Checked after minimal, so a node with no arcs at all ends up with +1.0.
		boolean maximal = true;
		for(int i=0; i<incidence.length; i++) {
			maximal=true;
			for(int j=0; j<incidence.length; j++) {
				if(incidence[j][i]>0) {
					maximal=false;
					break;
				} // end if
			} // end for
			if(maximal) extraForceX[i]=1.0;
		} // end for
		layout();
	} // end layout
	
	public void layout(LabelledPartialOrder lpo) {
		nodes = new Vector<Node>();
		nodes.addAll(lpo.getEvents());
		this.extraForceX = new double[nodes.size()];
		this.extraForceY = new double[nodes.size()];
		
		int incidence[][] = new int[nodes.size()][nodes.size()];
		
		
		edges=new int[nodes.size()][nodes.size()];
		for(Order order : lpo.getOrders()) {
			int s = nodes.indexOf(order.getStart());
			int e = nodes.indexOf(order.getEnd());
			// Only skeleton orders attract as springs; every order still counts for minimal and
			// maximal.
			if(order.isSkeletton()) {
				edges[s][e]++;
				edges[e][s]++;
			} // end if
			incidence[e][s]=1;
		} // end for
		
		boolean minimal = true;
		for(int i=0; i<incidence.length; i++) {
			minimal=true;
			for(int j=0; j<incidence[i].length; j++) {
				if(incidence[i][j]>0) {
					minimal=false;
					break;
				} // end if
			} // end for
			// Minimal events are pushed up twice as hard as maximal ones are pushed down, so the
			// order reads top to bottom.
			if(minimal) extraForceY[i]=-2.0;
		} // end for
		
		boolean maximal = true;
		for(int i=0; i<incidence.length; i++) {
			maximal=true;
			for(int j=0; j<incidence.length; j++) {
				if(incidence[j][i]>0) {
					maximal=false;
					break;
				} // end if
			} // end for
			if(maximal) extraForceY[i]=1.0;
		} // end for
		layout();
	} // end layout
	
	/**
	 * Every component gets a distinct id from 1 upward, used by the force step and by
	 * moveComponents.
	 */
	private void findComponents() {
		componentCount=1;
		
		for(int i=0; i<components.length; i++) {
			if(components[i]==0) {
				components[i]=componentCount;
				searchComponent(i,componentCount);
				componentCount++;
			} // end if
		} // end for
	} // end findComponents
	
	/**
	 * Recursive depth-first search; a very large connected graph can overflow the stack.
	 */
	private void searchComponent(int node, int component) {
		for(int i=0; i<edges[node].length; i++) {
			// The start node already holds the id, so an isolated node keeps its own component.
			if(edges[node][i]>0&&components[i]!=component) {
				components[i]=component;
				searchComponent(i,component);
			} // end if
		} // end for
	} // end searchComponent
	
	private void layout() {
		this.components=new int[nodes.size()];
		findComponents();
		
		this.forcesX=new double[nodes.size()];
		this.forcesY=new double[nodes.size()];
		this.positionsX=new double[nodes.size()];
		this.positionsY=new double[nodes.size()];
		
		for(int i=0; i<nodes.size(); i++) {
			positionsX[i]=nodes.get(i).getX();
			positionsY[i]=nodes.get(i).getY();
			forcesX[i]=0.0;
			forcesY[i]=0.0;
		} // end for
		
		for(int i=0; i<stepcount; i++) {
			if(parallel)
				layoutParallelStep();
			else
				layoutStep();
		} // end for
		
		// Must run after all steps so each component's final bounding box is known.
		moveComponents();
		
		if(grid)
			gridComponents();

	} // end layout
	
    private void gridComponents(){
		for(int i=0; i<positionsX.length; i++) {
			// Adding half the grid before truncation rounds to the nearest multiple: 74 becomes
			// 124, then 100.
			positionsX[i]+=(GRID/2);
			positionsX[i]=(int)(positionsX[i]/GRID)*GRID;
			positionsY[i]+=(GRID/2);
			positionsY[i]=(int)(positionsY[i]/GRID)*GRID;			
			
			Node n = nodes.get(i);
			// Snapped positions are taken as node centres, so half the size is subtracted for the
			// top-left corner.
			n.setX((int)positionsX[i]-n.getWidth()/2);
			n.setY((int)positionsY[i]-n.getHeight()/2);			
		} // end for
	} // end gridComponents
    
	private void moveComponents() {
		double[] minX = new double[componentCount];
		double[] minY = new double[componentCount];
		double[] maxX = new double[componentCount];
		double[] maxY = new double[componentCount];
		
		// Seeds each box with one member's position; zeros would give wrong bounds for components
		// lying wholly at positive or negative coordinates.
		for(int i=1; i<componentCount; i++) {
			for(int j=0; j<components.length; j++) {
				if(components[j]==i) {
					minX[i]=positionsX[j];
					minY[i]=positionsY[j];
					maxX[i]=positionsX[j];
					maxY[i]=positionsY[j];
					break;
				} // end if
			} // end for
		} // end for
		
		for(int i=0; i<positionsX.length; i++) {
			// The else is sound because the seed makes min equal max at the start.
			if(positionsX[i]<minX[components[i]])
				minX[components[i]]=positionsX[i];
			else if(positionsX[i]>maxX[components[i]])
				maxX[components[i]]=positionsX[i];
			
			if(positionsY[i]<minY[components[i]])
				minY[components[i]]=positionsY[i];
			else if(positionsY[i]>maxY[components[i]])
				maxY[components[i]]=positionsY[i];
		} // end for
		
		// Components are placed left to right; each one takes its width plus two grid units of
		// horizontal space.
		double off = 0.0;
		for(int i=1; i<componentCount; i++) {
			double deltaX = -minX[i];
			deltaX+=GRID;
			deltaX+=off;
			double deltaY = -minY[i];
			deltaY+=GRID;
			
			off+=(GRID+GRID+(maxX[i]-minX[i]));
			
			for(int j=0; j<components.length; j++) {
				if(components[j]==i) {
					positionsX[j]+=deltaX;
					positionsY[j]+=deltaY;
					
					Node n = nodes.get(j);
					n.setX((int)positionsX[j]);
					n.setY((int)positionsY[j]);
				} // end if
			} // end for
		} // end for
	} // end moveComponents
		
	private void layoutStep() {
		for(int i=0; i<nodes.size(); i++) {
			// Picks a random index in 0..size; the extra slot wraps to 0, so node 0 is chosen
			// about twice as often.
			int node  = ((int)(Math.random()*(nodes.size()+1)))%nodes.size();

			calculateForce(node,components[node]);
			positionsX[node]+=forcesX[node];
			positionsY[node]+=forcesY[node];
			// Copies positions by loop index i, not by the chosen node, so a moved node's Node is
			// updated only when its own index comes up.
			Node n = nodes.get(i);
			n.setX((int)positionsX[i]);
			n.setY((int)positionsY[i]);
		} // end for
	} // end layoutStep
	
	/**
	 * All forces use the positions from before this step, so the outcome does not depend on node
	 * order.
	 */
	private void layoutParallelStep() {
		for(int i=0; i<nodes.size(); i++) 
			calculateForce(i,components[i]);
		
		for(int i=0; i<nodes.size(); i++) {
			positionsX[i]+=forcesX[i];
			positionsY[i]+=forcesY[i];
			Node node = nodes.get(i);
			node.setX((int)positionsX[i]);
			node.setY((int)positionsY[i]);
		}// end for 
	} // end layoutParallelStep
	
	/**
	 * The first argument is the node index despite its name; only nodes of the same component take
	 * part.
	 */
	private void calculateForce(int component, int comp) {
		double springX  = 0.0;
		double springY  = 0.0;		
		double gravityX = 0.0;
		double gravityY = 0.0;
		
		for(int i=0; i<edges.length; i++) {
			if(components[i]!=comp)
				continue;
			
			double ax   = positionsX[component]-positionsX[i];
			double ay   = positionsY[component]-positionsY[i];
			double dist = Math.sqrt(ax*ax+ay*ay);
			// Coinciding nodes, the node itself included, get a random push so they separate.
			if(dist==0.0) { dist=1000.0;ax=Math.random()*500;ay=Math.random()*500; }
			// Repulsion falls off as 1/distance in units of 100: two nodes 200 apart push with
			// strength 100 along their axis.
			dist/=100;
			gravityX+=ax/dist;
			gravityY+=ay/dist;
				
			if(edges[component][i]>0) {
				double sx  = -(positionsX[component]-positionsX[i]);
				double sy  = -(positionsY[component]-positionsY[i]);
				// the length is taken from the gravity direction
				dist = Math.sqrt(ax*ax+ay*ay);
				if(dist==0.0) { dist=1000.0;sx=Math.random()*500;sy=Math.random()*500; }
				springX+=sx*dist*dist;
				springY+=sy*dist*dist;
			} // end if
		} // end for
		
		forcesX[component]=FORCE*(SPRING*springX+GRAVITY*gravityX+EXTRA*extraForceX[component]);
		forcesY[component]=FORCE*(SPRING*springY+GRAVITY*gravityY+EXTRA*extraForceY[component]);
	} // end calculateForce
} // end SpringEmbedder
