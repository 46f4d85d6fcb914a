/*
 * Computes node coordinates for a Petri net or a labelled partial order with a layered layout.
 * Each public layout method wraps graph nodes in layouter Nodes linked by presets and postsets;
 * the net version then reverses back edges in removeCycles. generateGraph turns the wrappers into
 * VertexAcyclic objects with adjacency lists for AlgorithmAcyclic, and after execute
 * updateNodePosition writes coordinates back layer by layer. Cycle removal must finish before
 * generateGraph reads postsets and empty presets.
 */
package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm.AlgorithmAcyclic;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.LayoutGraphAcyclic;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.VertexAcyclic;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class AcyclicEmbedder 
{
	private AcyclicEmbedder()
	{
		
	}
	
	/**
	 * Lays out a Petri net in place, with columns 50 apart; a net without transitions is left
	 * untouched even if it has places.
	 */
	public static void layout(PetriNet net) throws Exception
	{
		if(net.getTransitions().isEmpty())
			return;
		
		// convert to format for layout algorithm
		
		// generate nodes
		HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> nodes = new HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node>();
		for(Transition t : net.getTransitions())
		{
			nodes.put(t, new de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node(t));
		}
		
		for(Place p : net.getPlaces())
		{
			nodes.put(p, new de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node(p));
		}
		
		// generate pre and postsets
		for(Edge e : net.getEdges())
		{
			assert e.getStart() != null;
			assert e.getEnd() != null;
			// Reports an edge start that is missing from the node map on standard error; the
			// asserts around it are only checked when assertions are enabled.
			if(nodes.get(e.getStart()) == null)
			{
				System.err.println(e.getStart().getLabel());
			}
			
			assert nodes.get(e.getStart()) != null;
			assert nodes.get(e.getEnd()) != null;
			
			// Each edge is recorded on both ends, so presets and postsets mirror each other, which
			// removeCycles relies on when it reverses edges.
			nodes.get(e.getStart()).addPostNode(nodes.get(e.getEnd()));
			nodes.get(e.getEnd()).addPreNode(nodes.get(e.getStart()));
		}
		
		// remove cycles
		removeCycles(nodes);
		
		// create layoutgraph and layered graph
		HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic> nodeToVertex = new HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic>();
		LayoutGraphAcyclic graph = generateGraph(nodes, nodeToVertex);
		AlgorithmAcyclic algo = new AlgorithmAcyclic(graph);
		
		algo.execute();
		
		// change coordinates of nodes
		updateNodePosition(graph, nodeToVertex, 50);
	}
	
	/**
	 * Same pipeline for a partial order, using only skeleton orders as edges and columns 150
	 * apart.
	 */
	public static void layout(LabelledPartialOrder lpo)
	{
		if(lpo.getEvents().isEmpty())
			return;
		
		
		// convert to format for layout algorithm
		
		// generate nodes
		HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> nodes = new HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node>();
		for(Event e : lpo.getEvents())
		{
			nodes.put(e, new de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node(e));
		}
		
		
		// generate pre and postsets
		for(Order o : lpo.getOrders())
		{
			if (o.isSkeletton())
			{
				nodes.get(o.getStart()).addPostNode(nodes.get(o.getEnd()));
				nodes.get(o.getEnd()).addPreNode(nodes.get(o.getStart()));
			}
		}
		
		// no removeCycles -> is already acyclic
		
		// create layoutgraph and layered graph
		HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic> nodeToVertex = new HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic>();
		LayoutGraphAcyclic graph = generateGraph(nodes, nodeToVertex);
		AlgorithmAcyclic algo = new AlgorithmAcyclic(graph);
		
		algo.execute();
		
		// change coordinates of nodes
		updateNodePosition(graph, nodeToVertex, 150);	
	}

	/**
	 * Puts each layer in one column at x = 50 + layer * xDistance, stacking its vertices from y 50
	 * in steps of 100 in list order, and centres each node on that point. Example: layer 3 with
	 * xDistance 150 gives x 500, so a node 40 wide gets X 480, and the third vertex uses y 250
	 * before half its height is subtracted.
	 */
	private static void updateNodePosition(
			LayoutGraphAcyclic graph,
			HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic> nodeToVertex, int xDistance)
	{
		
		HashMap<Integer,LinkedList<VertexAcyclic>> layers = graph.getLayers();
		
		for(int layer : layers.keySet())
		{
			int x = 50 + layer * xDistance;
			
			LinkedList<VertexAcyclic> layerList = layers.get(layer);
			
			int y = 50;
			for(VertexAcyclic v : layerList)
			{
				// Finds the wrapper whose vertex has the same id by scanning the whole map, so
				// each vertex costs one pass over all nodes.
				for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node k : nodeToVertex.keySet())
				{
					if(nodeToVertex.get(k).getId().equals(v.getId()))
					{
						Node node = k.getGraphNode();
						node.setX(x - node.getWidth()/2);
						node.setY(y - node.getHeight()/2);
						break;
					}
				}
				
				y += 100;
			}
		}
		
	}

	/**
	 * Starts a depth-first walk from each node without predecessors, giving it layer 1 and its
	 * successors at least layer 2. Every edge that leads back to a node on the current path is
	 * turned around, so no directed cycle stays reachable from those start nodes.
	 */
	private static void removeCycles(
			HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> nodes) throws Exception 
	{
		// collect minimal nodes
		ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> minNodes = new ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node>();
		for(Node key : nodes.keySet())
		{
			de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n = nodes.get(key);
			if(n.getPreset().isEmpty())
			{
				minNodes.add(n);
			}
		}
		
		// If every node has a predecessor, as in a single cycle, there is no start, so the first
		// node in the HashMap's iteration order is made one.
		if(minNodes.isEmpty())
		{
			// no min node available
			// -> remove randomly a cycle
			de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n = nodes.values().iterator().next();
			n.transformToMinNode();
			minNodes.add(n);
		}
		
		for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n : minNodes)
		{
			n.setLayer(1);
			
			ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> path = new ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node>();
			path.add(n);
			for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node post : n.getPostset())
			{
				recusiveAssignLayers(2, post, n, path);
			}
		}			
	}

	/**
	 * Adjacency lists copy the current postsets, and start vertices are the nodes whose preset is
	 * empty at this point, so any reversal of edges has to happen before this call.
	 */
	private static LayoutGraphAcyclic generateGraph(
			HashMap<Node, de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> nodes,
			HashMap<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node, VertexAcyclic> nodeToVertex) 
		{
		LayoutGraphAcyclic graph = new LayoutGraphAcyclic();
		
		ArrayList<VertexAcyclic> vertices = new ArrayList<VertexAcyclic>();
		for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n : nodes.values())
		{
			VertexAcyclic v = new VertexAcyclic(n.getId());
			nodeToVertex.put(n, v);
			vertices.add(v);
		}
		
		for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n : nodes.values())
		{
			LinkedList<VertexAcyclic> post = new LinkedList<VertexAcyclic>();
			for(de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node p : n.getPostset())
			{
				post.add(nodeToVertex.get(p));
			}
			
			nodeToVertex.get(n).setAdjacencyList(post);
		}
		
		// The layout algorithm receives the vertices in random order, so repeated runs on the same
		// input can give different layouts.
		Collections.shuffle(vertices);
		
		graph.addVertices(vertices);
		
		// get minimal nodes
		ArrayList<String> minIds = new ArrayList<String>();
		for(Node key : nodes.keySet())
		{
			de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n = nodes.get(key);
			if(n.getPreset().isEmpty())
			{
				minIds.add(n.getId());
			}
		}
		
		assert !minIds.isEmpty();
		
		graph.setListIdOfStartVertices(minIds);
			
		return graph;
	}

	/**
	 * Gives n the larger of the offered layer and its current one, so a node reached along several
	 * paths ends one below its deepest predecessor. Example: with s->a->b and s->b, b ends in
	 * layer 3 whichever path is walked first, and its successors are walked again from there.
	 */
	private static void recusiveAssignLayers(int layer,de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node n,
			de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node pre, ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> path) throws Exception
	{
		n.setLayer(Math.max(layer, n.getLayer()));
		
		path.add(n);

		
		for(int i = 0; i < n.getPostset().size(); )
		{
			de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node post = n.getPostset().get(i);
			// The path holds only this branch's ancestors, so an edge to one of them closes a
			// cycle. Example: along s, a, b, an edge b->a becomes a->b, and all four sets are
			// updated.
			if (path.contains(post)) // if cycle: reverse the edge, next entry moves to index i
			{
				n.getPostset().remove(post);
				n.getPreset().add(post);
				post.getPreset().remove(n);
				post.getPostset().add(n);
			} 
			else
			{
				// Each child gets its own copy of the path, so nodes seen in a sibling branch are
				// not taken for ancestors; a node reached along several paths is walked once per
				// path.
				ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node> splitPath = new ArrayList<de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Node>();
				splitPath.addAll(path);
				recusiveAssignLayers(n.getLayer()+1, post, n,splitPath);
				i++;
			}
		}
	}
}
