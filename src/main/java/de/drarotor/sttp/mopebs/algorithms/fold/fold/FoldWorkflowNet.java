package de.drarotor.sttp.mopebs.algorithms.fold.fold;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.data.BuildingBlocks;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.AcyclicEmbedder;
import de.drarotor.sttp.mopebs.algorithms.layout.springembedder.SpringEmbedder;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.lpo.parser.LpoParser;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.writer.PNMLWriter;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.MetaPetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Static utility that folds labelled partial orders into a workflow net. Each event label becomes
 * one building block, and blocks are joined wherever labels match.
 */
public class FoldWorkflowNet {

    /**
     * name for the technical start label
     */
    public static final String START_LABEL = "uniqueStartLabel";
    /**
     * name for the technical end label
     */
    public static final String FINAL_LABEL = "uniqueEndLabel";

    /**
     * Not instantiable; all entry points are static.
     */
    private FoldWorkflowNet() {
        // nothing to do
    }

    /**
     * same as {@link FoldWorkflowNet#fold(Vector, Project)} but additionally adds result to project and updates project file
     *
     * @param lpos    lpos to fold
     * @param project project object containing meta information about project
     */
    public static void foldAndUpdate(Vector<MetaLabelledPartialOrder> lpos, final Project project) {
        // The returned net still holds the technical start and end transitions until
        // finishNetAndAddToProject removes them.
        final PetriNet result = fold(lpos, project);
        finishNetAndAddToProject(result, project);
    }

    /**
     * converts MetaLPOs into internal LPOs format including user drawn property
     * adds minimal and maximal events
     *
     * @param lpos set of meta lpo objects
     * @return set of valid internal lpos for further processing
     */
    public static Vector<LabelledPartialOrder> getSpecification(Vector<MetaLabelledPartialOrder> lpos) {
        // Min and max events are added only after loading, so the skeleton flags set during
        // loading cover the user's orders alone.
        final Vector<LabelledPartialOrder> spec = loadLpos(lpos);
        lposAddMinMax(spec);
        return spec;
    }

    /**
     * folds a set of LPOs into a Workflow Net by fusing equal event labels
     *
     * @param lpos    lpos to fold into Petri net
     * @param project project the result is added to (model dir)
     * @return folded workflow net since this method doesn't make the result immediately available in the project
     */
    public static PetriNet fold(Vector<MetaLabelledPartialOrder> lpos, final Project project) {
        return foldSpec(getSpecification(lpos), project, "Fold");
    }

    /**
     * Folds a specification of lpos into a petri net - used by other algorithms on their lpo results
     *
     * @param spec    specification of LPOs
     * @param project project to add PN file to (only important for name and location)
     * @param prefix  filename prefix (for example algorithm, number)
     * @return result pn
     */
    public static PetriNet foldSpec(final Vector<LabelledPartialOrder> spec, final Project project, final String prefix) {
        // The file name combines the prefix with the current millisecond time, so two folds with
        // the same prefix in the same millisecond get the same path. Nothing is written here; the
        // PNML file is saved later by updateProject.
        final PetriNet result = new PetriNet(new File(project.getProjectFile().getParent(), prefix + System.currentTimeMillis() + ".pnml"));

        System.out.println("-------Fold Specification--------------");
        final long start = System.currentTimeMillis();
        runAlgorithm(spec, result);
        final long end = System.currentTimeMillis();
        System.out.println("Time: " + (end - start) + " ms");
        System.out.println("---------------------------------------\n");
        return result;
    }

    /**
     * removes technical start and final transitions and adds the result to the project and updates files
     *
     * @param result  the folded net
     * @param project project to add folded net to
     */
    public static void finishNetAndAddToProject(PetriNet result, final Project project) {
        removeUniqueStartFinal(result);
        updateProject(result, project);
    }

    /**
     * removes the unique technical start and final labels
     *
     * @param result results of the algorithm
     */
    private static void removeUniqueStartFinal(PetriNet result) {
        // Only one START_LABEL and one FINAL_LABEL transition are expected. If either is missing,
        // min or max stays null and nothing matches it below.
        Place minPlace = null;
        Transition min = null;
        Transition max = null;
        for (Transition t : result.getTransitions()) {
            if (t.getLabel().equals(START_LABEL)) {
                min = t;
            } else if (t.getLabel().equals(FINAL_LABEL)) {
                max = t;
            }
        }

        ArrayList<Edge> toRemove = new ArrayList<>();
        for (Edge e : result.getEdges()) {
            // The start transition's outgoing edge leads to a place, and that place becomes the
            // initial marked place. If there are several such edges, the last one seen wins.
            if (e.getStart() == min) {
                toRemove.add(e);
                minPlace = (Place) e.getEnd();
            } else if (e.getEnd() == max) {
                toRemove.add(e);
            }
        }
        result.getEdges().removeAll(toRemove);
        result.getTransitions().remove(min);
        result.getTransitions().remove(max);
        // No place is marked if no edge left the start transition, for example when the net has
        // no START_LABEL transition.
        if (minPlace != null) {
            minPlace.setMarking(1);
        }
    }

    /**
     * load and filter lpos
     *
     * @param metalpos
     */
    private static Vector<LabelledPartialOrder> loadLpos(Vector<MetaLabelledPartialOrder> metalpos) {
        // Unreadable entries are skipped, and the reason is recorded in their meta info rather
        // than thrown. The result can be empty or shorter than the input.
        Vector<LabelledPartialOrder> lpos = new Vector<>();
        // load and parse LPO files
        for (MetaLabelledPartialOrder metaLpo : metalpos) {
            final File lpoFile = new File(metaLpo.getPath());
            if (lpoFile.exists()) {
                final LpoParser parser = new LpoParser(lpoFile);
                final boolean parsed = parser.parse();
                final Vector<LabelledPartialOrder> parsedLpos = parser.getLabelledPartialOrders();
                if (parsed && !parsedLpos.isEmpty()) {
                    if (parsedLpos.size() > 1) {
                        metaLpo.setInfo("File contains multiple LPOs!");
                        // TODO - use only first one anyways?
                    }
                    System.out.println(metaLpo.getName() + ", ");
                    // Only the first LPO in a file is used. Any further ones are reported through
                    // the info text and then ignored.
                    lpos.add(parsedLpos.firstElement());
                } else {
                    metaLpo.setInfo("File doesn't contain a LPO!");
                }
            } else {
                metaLpo.setInfo("File doesn't exist!");
            }
        }

        // distinguish between orders drawn by the user and algorithm-added orders
        // therefore we need to reassign the user drawn and skeleton properties
        for (final LabelledPartialOrder lpo : lpos) {
            // recreate() runs before the flags are read, so isSkeletton reflects the rebuilt order
            // set.
            lpo.recreate();
            for (final Order o : lpo.getOrders()) {
                // Only skeleton orders count as user drawn. createBuildingBlocks reads only
                // user-drawn orders, so non-skeleton orders never shape the net.
                if (o.isSkeletton()) {
                    o.setUserDrawn(true); // algorithm MUST add these ordering relations
                } else {
                    o.setUserDrawn(false); // algorithm CAN add these ordering relations
                }
            }
        }
        return lpos;
    }

    /**
     * add minimal and maximal event to each LPO
     *
     * @param lpos lpos for algorithm
     */
    private static void lposAddMinMax(Vector<LabelledPartialOrder> lpos) {
        for (final LabelledPartialOrder lpo : lpos) {
            // These maps are built from the orders before min and max exist. An event without a
            // key had no predecessor or successor in the original LPO.
            final HashMap<Event, HashSet<Event>> preEvents = new HashMap<>();
            final HashMap<Event, HashSet<Event>> postEvents = new HashMap<>();
            // create pre- and postsets of each event
            for (final Order o : lpo.getOrders()) {
                Event s = (Event) o.getStart();
                Event e = (Event) o.getEnd();
                if (!preEvents.containsKey(e)) {
                    preEvents.put(e, new HashSet<Event>());
                }
                preEvents.get(e).add(s);

                if (!postEvents.containsKey(s)) {
                    postEvents.put(s, new HashSet<Event>());
                }
                postEvents.get(s).add(e);
            }

            // add minimal and maximal events
            final Event min = new Event();
            min.setLabel(START_LABEL);
            final Event max = new Event();
            max.setLabel(FINAL_LABEL);
            // Every event is linked to both min and max. Only the links that stand in for a
            // missing pre- or postset are marked user drawn, so the others are ignored by the
            // folding.
            for (final Event e : lpo.getEvents()) {
                // if event has no preset it should be preceded by min
                Order o = new Order();
                o.setStart(min);
                o.setEnd(e);
                lpo.addOrder(o);
                if (!preEvents.containsKey(e)) {
                    o.setUserDrawn(true);
                    o.setSkeletton(true);
                }
                // if event has no postset it should be followed by max
                o = new Order();
                o.setStart(e);
                o.setEnd(max);
                lpo.addOrder(o);
                if (!postEvents.containsKey(e)) {
                    o.setUserDrawn(true);
                    o.setSkeletton(true);
                }
            }
            lpo.getEvents().add(min);
            lpo.getEvents().add(max);
            // The min-to-max order is left not user drawn, so it adds nothing to either block.
            final Order o = new Order();
            o.setStart(min);
            o.setEnd(max);
            lpo.addOrder(o);
        }
    }

    /**
     * main algorithm
     *
     * @param lpos   given list of lpos
     * @param result empty result pn, filled with places and transitions
     */
    private static void runAlgorithm(Vector<LabelledPartialOrder> lpos, PetriNet result) {
        final BuildingBlocks blocks = createBuildingBlocks(lpos);
        blocks.foldToNet(result);
    }

    /**
     * creates a set of diamond building blocks
     *
     * @param lpos set of lpos
     * @return set of building blocks to be combined and unfolded into result net
     */
    private static BuildingBlocks createBuildingBlocks(Vector<LabelledPartialOrder> lpos) {
        final BuildingBlocks blocks = new BuildingBlocks();
        for (final LabelledPartialOrder lpo : lpos) {
            // Events are keyed by label, so all events with the same label across every LPO feed
            // one shared block.
            for (final Event e : lpo.getEvents()) { // go over each event of every lpo spec once
                final ArrayList<String> pre = new ArrayList<>();
                final ArrayList<String> post = new ArrayList<>();
                for (final Order o : lpo.getOrders()) {
                    // Only user-drawn orders define the presets and postsets. Duplicate labels are
                    // collapsed, so one labelled neighbour appears once even if it occurs as
                    // several events.
                    if (o.isUserDrawn() && o.getStart() == e) {
                        final String end = o.getEnd().getLabel();
                        if (!post.contains(end)) {
                            post.add(end);
                        }
                    }
                    if (o.isUserDrawn() && o.getEnd() == e) {
                        final String start = o.getStart().getLabel();
                        if (!pre.contains(start)) {
                            pre.add(start);
                        }
                    }
                }
                // The block keeps only distinct presets and postsets, compared as label sets, so
                // repeated neighbourhoods from other LPOs add no new alternatives.
                blocks.getBlock(e.getLabel()).addPreset(pre);
                blocks.getBlock(e.getLabel()).addPostset(post);
            }
        }
        // Blocks are built only after every LPO has contributed, because createBlock rebuilds from
        // the full preset and postset lists.
        blocks.createBlocks();
        return blocks;
    }

    /**
     * add result petri net to the project and update the project file
     *
     * @param result
     * @param project
     */
    private static void updateProject(PetriNet result, final Project project) {
        // add PetriNet to project
        MetaPetriNet metaPetriNet = new MetaPetriNet();
        metaPetriNet.setPath(result.getPnmlFile().getAbsolutePath());
        metaPetriNet.setModel(true);
        metaPetriNet.setName(result.getPnmlFile().getName());
        metaPetriNet.setInfo(new Date().toString());

        // layout
        try {
            // The acyclic layouter is tried first. Any exception from it falls back to the spring
            // embedder, and a second failure is only recorded in the info text. The net is saved
            // in either case.
            AcyclicEmbedder.layout(result);
        } catch (Exception e) {
            System.err.println("Layouter exception! " + e.getMessage());
            e.printStackTrace();
            // fall back to the spring embedder
            try {
                SpringEmbedder embedder = new SpringEmbedder(1000, false, true);
                embedder.layout(result);
            } catch (Exception ex) {
                System.err.println("Layouter exception! " + ex.getMessage());
                ex.printStackTrace();
                metaPetriNet.setInfo("Layouter exception! " + ex.getMessage());
            }
        }

        // save result
        final PNMLWriter writer = new PNMLWriter(result);
        writer.save();
        // TODO select new PN result to be the first one if other algorithms have been used before?
        project.getPetriNets().parallelStream().forEach(petriNet -> petriNet.setModel(false));
        project.getPetriNets().add(metaPetriNet);

        // save changes to project file
        project.save();
    }
}
