/*
 * Computes a layered arrangement of the graph's vertices and writes it back into the graph and the
 * vertex objects. execute first indexes the vertices by id, then gives each vertex a layer by the
 * longest path from the start vertices. Next it replaces each edge that spans several layers with
 * a chain of dummy vertices and groups all vertices by layer, ordered by coordinate. Finally it
 * reduces edge crossings between neighbouring layers by repeated barycenter sorting over one
 * matrix per layer pair. The fields carry state from one phase to the next, so the phases must run
 * in the order execute uses.
 */
package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Barycenter;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.BarycenterMatrix;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.LayoutGraphAcyclic;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.VertexAcyclic;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Klasse mit dem Algorithmus zum Bestimmen des Layouts.
 */
public class AlgorithmAcyclic {

	private final LayoutGraphAcyclic graph;
	/**
	 * Maps a layer number to the vertices on that layer, in their current left-to-right order; it
	 * is filled by generateLayers and also handed to the graph.
	 */
	private final HashMap<Integer, LinkedList<VertexAcyclic>> layers = new HashMap<Integer, LinkedList<VertexAcyclic>>();
	private ArrayList<String> idsStartVertices;
	private HashMap<String, VertexAcyclic> mapIdVertices;
	private ArrayList<VertexAcyclic> vertices;
	/**
	 * Maps an edge key "sourceId->targetId" to the dummy vertices that replace that edge, ordered
	 * from the source side to the target side.
	 */
	private HashMap<String, LinkedList<VertexAcyclic>> pathToTarget;
	/**
	 * Each entry starts with a vertex and its successor; entries of exactly two elements also get
	 * their reverse adjacency removed and their dummy path moved.
	 */
	private HashSet<LinkedList<VertexAcyclic>> rotatedEdges;
	/**
	 * When true, execute reverses the edges in rotatedEdges after crossing reduction.
	 */
	private boolean cycle = false;

	/**
	 * Konstruktor erstellt ein neues AlgorithmAcyclic-Objekt.
	 * 
	 * @param layoutGraph
	 *            Graph, dessen Knoten ausgerichtet werden sollen
	 */
	public AlgorithmAcyclic(final LayoutGraphAcyclic layoutGraph) {
		this.graph = layoutGraph;
	}

	/**
	 * Every start vertex is put on layer 1, and each of its successors is handed on with layer 2;
	 * the increment and decrement around the call keep level at 1 for each sibling.
	 */
	private void calculateLayerOfNodes() {
		int level;
		VertexAcyclic startNode;
		Iterator<String> itStartsIds = this.idsStartVertices.iterator();

		while (itStartsIds.hasNext()) {
			String startNodeID = itStartsIds.next();
			startNode = this.mapIdVertices.get(startNodeID);
			level = 1;
			startNode.setLayer(level);

			Iterator<VertexAcyclic> itStartNode = startNode.getAdjacencyList()
					.iterator();
			while (itStartNode.hasNext()) {
				level = level + 1;
				VertexAcyclic v = itStartNode.next();
				recusiveSetLayer(v, level);
				level = level - 1;
			}
		}
	}

	/**
	 * The recursion follows every path rather than visiting each vertex once, so it terminates
	 * only if the adjacency lists contain no cycle.
	 */
	private void recusiveSetLayer(final VertexAcyclic v, final int layer) {
		int l = layer;

		/**
		 * Das Maximum ist notwendig, weil es Pfade zum gleichen Knoten mit
		 * verschiedener Länge geben kann. Der Knoten behält dann den
		 * höchsten Layer, der über einen der Pfade erreicht wird.
		 */
		l = Math.max(l, v.getLayer());
		v.setLayer(l);

		Iterator<VertexAcyclic> itNodes = v.getAdjacencyList().iterator();
		while (itNodes.hasNext()) {
			VertexAcyclic post = itNodes.next();
			recusiveSetLayer(post, l + 1);
		}
	}

	/**
	 * Für alle Kanten werden die Punkte eingefuegt, so dass eine Kante immer
	 * nur zwischen zwei aufeinanderfolgenden Layern liegt
	 */
	private void createDummyVertices() {
		VertexAcyclic succ;
		VertexAcyclic adjaVertex;
		ArrayList<VertexAcyclic> dummyVertices = new ArrayList<VertexAcyclic>();
		VertexAcyclic dummy;
		pathToTarget = new HashMap<String, LinkedList<VertexAcyclic>>();

		Iterator<VertexAcyclic> itVertices = this.vertices.iterator();
		while (itVertices.hasNext()) {
			VertexAcyclic vertex = itVertices.next();
			int layerVertex = vertex.getLayer();

			LinkedList<VertexAcyclic> adjacency = vertex.getAdjacencyList();
			LinkedList<VertexAcyclic> newAdjacency = new LinkedList<VertexAcyclic>();
			Iterator<VertexAcyclic> itAdjacency = adjacency.iterator();
			while (itAdjacency.hasNext()) {
				succ = itAdjacency.next();
				int layerSucc = succ.getLayer();

				if (layerSucc != (layerVertex + 1)) {
					LinkedList<VertexAcyclic> dummiesOnPath = new LinkedList<VertexAcyclic>();
					// The key joins both ids with "->", so "1"+"12" and "11"+"2" stay apart.
					pathToTarget.put((vertex.getId()).concat("->").concat(succ.getId()),
							dummiesOnPath);

					// Dummies are created from the layer next to the target back towards the
					// source, so each new dummy points to the one created just before it.
					for (int i = layerSucc - 1; i > layerVertex; i--) {
						String idDummy = vertex.getId() + "_" + succ.getId() + "_" + i;
						dummy = new VertexAcyclic(idDummy, new Point(0, 0));
						dummy.setLayer(i);
						dummy.setDummy(true);
						dummiesOnPath.addFirst(dummy);
						dummyVertices.add(dummy);
						LinkedList<VertexAcyclic> adjaDummy = new LinkedList<VertexAcyclic>();
						dummy.setAdjacencyList(adjaDummy);

						if (i == layerSucc - 1) {
							adjaVertex = succ;

						} else {
							// The dummy just added is the last element, so size - 2 is the dummy
							// for the layer one above on the same edge.
							adjaVertex = dummyVertices
									.get(dummyVertices.size() - 2);
						}

						adjaDummy.add(adjaVertex);

						// Only the dummy on the layer right after the source replaces the original
						// successor in the source's adjacency.
						if (i == layerVertex + 1) {
							newAdjacency.add(dummy);
						}
					}

				} else {
					newAdjacency.add(succ);
				}
			}

			vertex.setAdjacencyList(newAdjacency);
		}

		// Dummies are added only after the loop, so the outer iteration never visits them.
		this.vertices.addAll(dummyVertices);
		this.graph.setPathToTarget(pathToTarget);
	}

	/**
	 * Führt den Algorithmus aus.
	 */
	public void execute() {
		// The id map must exist before layering, because start vertices are looked up by id.
		generateIdMap();
		setLayerOfVertices();
		reduceCrossingsOfEdgesBetweenLayers();
		if (cycle) {
			rearrangeDirectionOfEdges();
		}
	}

	/**
	 * führt die Barycenterberechnung durch
	 * 
	 * @param matrixes
	 *            enthält alle Matrixen, die benoetigt werden
	 * @return Anzahl der Kreuzungen
	 */
	private int executeMatrixesCalculations(
			final ArrayList<BarycenterMatrix> matrixes) {

		// The downward sweep runs once. The upward sweep runs only if crossings remain, and
		// further sweep pairs run only if crossings still remain after that.
		int currentCrossings = matrixCalculationPhase1Down(matrixes);

		if (currentCrossings > 0) {
			currentCrossings = matrixCalculationPhase1Up(matrixes);

			if (currentCrossings > 0) {
				currentCrossings = loopMinimizeCrossings(matrixes,
						currentCrossings);
			}

		}

		return currentCrossings;
	}

	/**
	 * Eine HashMap mit den IDs der Knoten und dessen VertexAcyclic-Objekte wird
	 * erstellt.
	 */
	private void generateIdMap() {
		this.mapIdVertices = new HashMap<String, VertexAcyclic>();
		this.vertices = this.graph.getVertices();

		Iterator<VertexAcyclic> itVertices = this.vertices.iterator();
		while (itVertices.hasNext()) {
			VertexAcyclic vertex = itVertices.next();
			mapIdVertices.put(vertex.getId(), vertex);
		}
	}

	/**
	 * Die Layer werden erstellt und ihr Inhalt bestimmt. Die Reihenfolge der
	 * Knoten in den Layern wird bestimmt.
	 */
	private void generateLayers() {
		// Each layer list is sorted by y, then by x, and a vertex's index in the sorted list
		// becomes its relative position.
		this.graph.setLayers(layers);

		Iterator<VertexAcyclic> itVertices = this.vertices.iterator();
		while (itVertices.hasNext()) {
			VertexAcyclic vertex = itVertices.next();
			int valueLayer = vertex.getLayer();
			if (!layers.containsKey(valueLayer)) {
				LinkedList<VertexAcyclic> layer = new LinkedList<VertexAcyclic>();
				layer.add(vertex);
				layers.put(valueLayer, layer);
			} else {
				LinkedList<VertexAcyclic> currentList = layers.get(valueLayer);
				currentList.add(vertex);
			}
		}

		// Expects layer keys 1 to n with no gaps, as produced by the longest-path layering that
		// starts at 1 and steps by 1.
		for (int i = 1; i <= layers.size(); i++) {
			LinkedList<VertexAcyclic> currentLayer = layers.get(i);

			VertexCoordinateComparator cpCoordinate = new VertexCoordinateComparator();
			Collections.sort(currentLayer, cpCoordinate);

			Iterator<VertexAcyclic> itCurrentLayer = currentLayer.iterator();

			while (itCurrentLayer.hasNext()) {
				VertexAcyclic currentVertex = itCurrentLayer.next();
				int currentRelativePosition = currentLayer
						.indexOf(currentVertex);
				currentVertex
						.setCurrentRelativePositionOnLayer(currentRelativePosition);
			}
		}
	}

	/**
	 * Repeats a downward and an upward sweep while crossings stay above zero and each pair lowers
	 * the count strictly. Example: starting at 5, a pair giving 3 continues; a following pair
	 * giving 3 again stops with 3. A downward sweep reaching 0 ends the loop at once.
	 */
	private int loopMinimizeCrossings(
			final ArrayList<BarycenterMatrix> matrixes, int currentCrossings) {

		boolean crossingDecreases = true;
		int crossingCurrentSequence;

		while (currentCrossings > 0 && crossingDecreases) {
			crossingCurrentSequence = matrixCalculationPhase1Down(matrixes);

			if (crossingCurrentSequence > 0) {
				crossingCurrentSequence = matrixCalculationPhase1Up(matrixes);

				if (crossingCurrentSequence < currentCrossings) {
					currentCrossings = crossingCurrentSequence;
				} else {
					crossingDecreases = false;
				}
			} else {
				currentCrossings = crossingCurrentSequence;
			}
		}

		return currentCrossings;
	}

	/**
	 * Matrix i lies between layer i and layer i + 1. Sorting its columns by barycenter reorders
	 * layer i + 1, so the next matrix's rows, which show the same layer, are reordered to match.
	 */
	private int matrixCalculationPhase1Down(
			final ArrayList<BarycenterMatrix> matrixes) {
		int crossing = 0;
		BarycenterComparator compBary;

		for (int i = 1; i < matrixes.size(); i++) {
			BarycenterMatrix matrixObject = matrixes.get(i);
			LinkedList<Barycenter> barys = new LinkedList<Barycenter>();
			// Every barycenter list starts with this placeholder entry of index 0 and value 0.0.
			Barycenter dummy = new Barycenter(0, 0.0F);
			barys.add(dummy);

			matrixObject.calculateColumnBarycenter(barys);
			compBary = new BarycenterComparator();
			Collections.sort(barys, compBary);
			// The comparator reports a change once any comparison during the sort returned -1, and
			// only then are the matrices reordered.
			boolean changeStatus = compBary.getChangeStatus();

			if (changeStatus) {
				matrixObject.resortMatrix(barys, "column", true);

				int indexCurrentMatrix = matrixes.indexOf(matrixObject);

				if (indexCurrentMatrix < (matrixes.size() - 1)) {
					BarycenterMatrix succMatrixObject = matrixes
							.get(indexCurrentMatrix + 1);
					succMatrixObject.resortMatrix(barys, "row", false);
				}
			}

			crossing = crossing + matrixObject.calculateCrossings();
		}

		return crossing;
	}

	/**
	 * Mirrors the downward sweep from the last matrix back to the first: rows, that is layer i,
	 * are sorted by barycenter and the preceding matrix's columns follow the new order.
	 */
	private int matrixCalculationPhase1Up(
			final ArrayList<BarycenterMatrix> matrixes) {

		int crossing = 0;
		BarycenterComparator compBary;

		for (int i = matrixes.size() - 1; i > 0; i--) {
			BarycenterMatrix matrixObject = matrixes.get(i);
			LinkedList<Barycenter> barys = new LinkedList<Barycenter>();
			Barycenter dummy = new Barycenter(0, 0.0F);
			barys.add(dummy);

			matrixObject.calculateRowBarycenter(barys);
			compBary = new BarycenterComparator();
			Collections.sort(barys, compBary);
			boolean changeStatus = compBary.getChangeStatus();

			if (changeStatus) {
				matrixObject.resortMatrix(barys, "row", true);

				int indexCurrentMatrix = matrixes.indexOf(matrixObject);

				if (indexCurrentMatrix > 1) {
					BarycenterMatrix predMatrixObject = matrixes
							.get(indexCurrentMatrix - 1);
					predMatrixObject.resortMatrix(barys, "column", false);
				}
			}

			crossing = crossing + matrixObject.calculateCrossings();
		}

		return crossing;
	}

	/**
	 * dreht die Kante um
	 */
	private void rearrangeDirectionOfEdges() {
		// For each rotated edge, the successor is added to the vertex's adjacency. For two-element
		// entries, the vertex is also removed from the successor's adjacency, and any dummy path
		// stored under the old direction is moved to the new key.
		VertexAcyclic vertex;
		VertexAcyclic succ;
		LinkedList<VertexAcyclic> adjaVertex;
		LinkedList<VertexAcyclic> adjaSucc;

		Iterator<LinkedList<VertexAcyclic>> itRotatedEdges = this.rotatedEdges
				.iterator();

		while (itRotatedEdges.hasNext()) {
			LinkedList<VertexAcyclic> rotation = itRotatedEdges.next();
			vertex = rotation.get(0);
			succ = rotation.get(1);

			adjaVertex = vertex.getAdjacencyList();
			adjaSucc = succ.getAdjacencyList();

			adjaVertex.add(succ);

			if (rotation.size() == 2) {
				/**
				 * bei rotierten Kanten mit Pfad ist das nicht nötig, weil diese
				 * aus adjaSucc sowieso entfernt wurden
				 */
				adjaSucc.remove(vertex);

				String key = succ.getId().concat("->").concat(vertex.getId());

				if (this.pathToTarget.containsKey(key)) {
					/**
					 * Wenn bisher ein Pfad fuer diese Kante existiert, so
					 * wird er an das neue Paar uebergeben
					 */
					LinkedList<VertexAcyclic> dummyPath = this.pathToTarget
							.get(key);
					String keyRotated = vertex.getId().concat("->").concat(succ.getId());
					LinkedList<VertexAcyclic> rotatedDummyPath = new LinkedList<VertexAcyclic>();
					this.pathToTarget.put(keyRotated, rotatedDummyPath);
					this.pathToTarget.remove(key);

					/**
					 * Weil der Pfad vorher verkehrt herum existierte,
					 * muss die Reihenfolge der Dummys umgekehrt werden
					 */
					Iterator<VertexAcyclic> itPath = dummyPath
							.descendingIterator();
					while (itPath.hasNext()) {
						VertexAcyclic dummy = itPath.next();
						rotatedDummyPath.add(dummy);
					}
				}
			}
		}
	}

	/**
	 * Layers werden in BarycenterMatrixen aufgeteilt.
	 */
	private void reduceCrossingsOfEdgesBetweenLayers() {
		ArrayList<BarycenterMatrix> matrixes = new ArrayList<BarycenterMatrix>();
		// Index 0 holds null so that the matrix between layer i and layer i + 1 sits at index i;
		// both sweeps therefore start at index 1.
		matrixes.add(null);
		int numberOfLayers = layers.size();
		int numberOfCrossings = 0;

		for (int i = 1; i < numberOfLayers; i++) {

			LinkedList<VertexAcyclic> layerLeft = layers.get(i);
			int sizeLayerLeft = layerLeft.size();
			LinkedList<VertexAcyclic> layerRight = layers.get(i + 1);
			int sizeLayerRight = layerRight.size();

			// Each matrix is two larger than the layer sizes in both directions and holds the left
			// layer as rows and the right layer as columns.
			BarycenterMatrix matrix = new BarycenterMatrix(sizeLayerLeft + 2,
					sizeLayerRight + 2, layerLeft, layerRight);
			matrixes.add(matrix);

			matrix.fillMatrix();
			numberOfCrossings += matrix.calculateCrossings();
		}

		// Barycenter sorting runs only if the initial layer order produces at least one crossing.
		if (numberOfCrossings > 0) {
			numberOfCrossings = executeMatrixesCalculations(matrixes);
		}

	}

	private void setLayerOfVertices() {
		// Layering, dummy creation and grouping must run in this order: dummies need the layers of
		// their end vertices, and grouping needs the dummies.
		idsStartVertices = this.graph.getIdsOfStartVertices();
		calculateLayerOfNodes();
		createDummyVertices();
		generateLayers();
	}

}
