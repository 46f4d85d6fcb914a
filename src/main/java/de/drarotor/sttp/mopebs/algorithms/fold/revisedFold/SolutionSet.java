/*
 * Computes the label sets D and E for one wrong continuation, given the label of its wrong event.
 * It gathers the transitive pre-label set of each specification event with that label, and the
 * labels that precede the label's occurrences in the unfolding. If those unfolding labels fit
 * inside one specification set (case II), it takes the first unfolding event whose successor
 * labels fit no specification postset for its label: that label goes into D and a reduced
 * successor set into E. Otherwise (case I), E is the wrong label and findD narrows the
 * specification pre-label sets into D. Returns null when neither case produces a result.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.Lpo;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.SolutionLabels;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.SolutionSetData;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WrongContinuation;

import java.util.ArrayList;

public class SolutionSet {
    private SolutionSet() {
    }

    public static SolutionLabels calculateSolution(WrongContinuation wc, String wrongEventLabel) {
        SolutionSetData data = new SolutionSetData();
        boolean solved = false;
        // Fills the specification pre-label sets and the unfolding's wrong pre-labels into data,
        // and returns the unfolding's event adjacency matrix.
        int[][] incidence = searchPreLables(wc.getUnfolding(), wc.getSpecification(), data, wrongEventLabel);
        if (isSubsetOfASpec(data.getWrongPreLabels(), data)) {
            System.out.println(wrongEventLabel + ": Solution set case II");
            calcSpecPostsets(wc.getSpecification(), data);
            // Events are tried in index order and the loop stops at the first one whose successor
            // labels match no specification postset.
            for (int i = 0; i < wc.getUnfolding().getEvents().size(); i++) {
                ArrayList<String> unfPostset = new ArrayList<>();
                recursiveAddPost(i, incidence, unfPostset, wc.getUnfolding());
                String label = wc.getUnfolding().getEvents().get(i);

                if (!isSubsetOfASpecPostset(label, unfPostset, data)) {
                    data.getLabels().getD().add(label);
                    findE(label, unfPostset, data);
                    solved = true;
                    break;
                }
            }
        } else {
            System.out.println(wrongEventLabel + ": Solution set case I");
            findD(data);
            data.getLabels().getE().add(wrongEventLabel);
            if (!data.getLabels().getD().isEmpty()) {
                solved = true;
            }
        }
        if (solved) {
            return data.getLabels();
        }
        return null;
    }

    /**
     * Each label is removed in turn. If the remaining set then fits a specification postset, the
     * label is needed to break the fit, so it goes back. Otherwise it stays out. Example: postset
     * [b,c] with the single spec postset [b,FINAL]: without b, [c] still fails, so b stays out;
     * without c, [] fits, so c returns and E gets {c}.
     */
    private static void findE(String label, ArrayList<String> unfPostset, SolutionSetData data) {
        int i = 0;
        while (i < unfPostset.size()) {
            String l = unfPostset.get(i);
            unfPostset.remove(l);
            if (isSubsetOfASpecPostset(label, unfPostset, data)) {
                unfPostset.add(i, l);
                i++;
            }
        }
        data.getLabels().getE().addAll(unfPostset);
    }

    /**
     * True when every label of postset appears in one of the postsets recorded for label. An empty
     * postset matches as soon as one is recorded.
     */
    private static boolean isSubsetOfASpecPostset(String label, ArrayList<String> postset, SolutionSetData data) {
        for (ArrayList<String> specPostset : data.getSpecPostLabels().get(label)) {
            boolean sub = true;
            for (String l : postset) {
                if (!specPostset.contains(l)) {
                    sub = false;
                    break;
                }
            }
            if (sub)
                return true;
        }
        return false;
    }

    /**
     * For each specification event, records the distinct labels of its transitive successors under
     * its own label, one list per occurrence.
     */
    private static void calcSpecPostsets(ArrayList<Lpo> spec, SolutionSetData data) {
        for (Lpo lpo : spec) {
            for (int i = 0; i < lpo.events.size(); i++) {
                String label = lpo.events.get(i).getLabel();
                if (!data.getSpecPostLabels().containsKey(label))
                    data.getSpecPostLabels().put(label, new ArrayList<>());

                ArrayList<Integer> postIdx = lpo.transitivePost.get(i);
                ArrayList<String> postset = new ArrayList<>();

                for (int idx : postIdx) {
                    String l = lpo.events.get(idx).getLabel();
                    if (!postset.contains(l))
                        postset.add(l);
                }
                // Every specification postset contains FINAL_LABEL, so that label among an event's
                // unfolding successors never makes its postset fail to match by itself.
                if (!postset.contains(FoldWorkflowNet.FINAL_LABEL))
                    postset.add(FoldWorkflowNet.FINAL_LABEL);

                data.getSpecPostLabels().get(label).add(postset);
            }
        }
    }

    /**
     * Depth-first walk along matrix rows that collects the labels of all events reachable from
     * event. It keeps no visited set, so shared successors are walked again.
     */
    private static void recursiveAddPost(int event, int[][] incidence, ArrayList<String> postset, Unfolding unfolding) {
        for (int i = 0; i < incidence[event].length; i++) {
            if (incidence[event][i] > 0) {
                String label = unfolding.getEvents().get(i);
                if (!postset.contains(label))
                    postset.add(label);
                recursiveAddPost(i, incidence, postset, unfolding);
            }
        }
    }

    /**
     * True when some specification pre-label set contains every label of labelSet. An empty
     * labelSet matches if any set exists.
     */
    private static boolean isSubsetOfASpec(ArrayList<String> labelSet, SolutionSetData data) {
        for (ArrayList<String> spec : data.getSpecPreLabels()) {
            boolean sub = true;
            for (String l : labelSet) {
                if (!spec.contains(l)) {
                    sub = false;
                }
            }
            if (sub)
                return true;
        }
        return false;
    }

    /**
     * First pass: each wrong pre-label is removed. If the rest still fits a specification set, it
     * goes back. Otherwise it is also stripped from every specification set, and the method
     * returns before D is filled once one of those sets becomes empty.
     */
    private static void findD(SolutionSetData data) {
        for (int i = 0; i < data.getWrongPreLabels().size();) {
            String l = data.getWrongPreLabels().get(i);
            data.getWrongPreLabels().remove(i);
            if (isSubsetOfASpec(data.getWrongPreLabels(), data)) {
                data.getWrongPreLabels().add(i, l);
                i++;
            } else {
                for (ArrayList<String> spec : data.getSpecPreLabels()) {
                    spec.remove(l);

                    // stop as soon as a specification pre-label set has been emptied
                    if (spec.isEmpty())
                        return;
                }
            }
        }

        // Second pass: collects every label still in a specification set.
        ArrayList<String> labelsToTest = new ArrayList<>();

        for (ArrayList<String> spec : data.getSpecPreLabels()) {
            for (String l : spec) {
                if (!labelsToTest.contains(l))
                    labelsToTest.add(l);
            }
        }

        // A label that is the only entry of some set is kept. Others are removed from all sets,
        // then put back if the wrong pre-labels would fit a set without them.
        for (int i = 0; i < labelsToTest.size(); i++) {
            String l = labelsToTest.get(i);

            boolean canRemove = true;

            for (ArrayList<String> spec : data.getSpecPreLabels()) {
                if (spec.size() == 1 && spec.contains(l)) {
                    canRemove = false;
                    break;
                }
            }

            if (canRemove) {
                ArrayList<ArrayList<String>> removed = new ArrayList<>();

                for (ArrayList<String> spec : data.getSpecPreLabels()) {
                    if (spec.contains(l)) {
                        removed.add(spec);
                        spec.remove(l);
                    }
                }

                if (isSubsetOfASpec(data.getWrongPreLabels(), data)) {
                    for (ArrayList<String> spec : removed) {
                        spec.add(l);
                    }
                }
            }
        }

        // D becomes the union of what remains in the specification pre-label sets.
        for (ArrayList<String> spec : data.getSpecPreLabels()) {
            for (String l : spec) {
                if (!data.getLabels().getD().contains(l))
                    data.getLabels().getD().add(l);
            }
        }
    }

    private static int[][] searchPreLables(Unfolding unfolding, ArrayList<Lpo> spec, SolutionSetData data,
            String wrongEventLabel) {
        // Records all specification labels, and for each occurrence of the wrong label the
        // distinct labels of its transitive predecessors as one pre-label set.
        for (Lpo lpo : spec) {
            for (int idx = 0; idx < lpo.events.size(); idx++) {
                String l = lpo.events.get(idx).getLabel();
                if (!data.getAllLabels().contains(l))
                    data.getAllLabels().add(l);
                if (l.equals(wrongEventLabel)) {
                    ArrayList<Integer> pre = lpo.transitivePre.get(idx);
                    ArrayList<String> list = new ArrayList<>();
                    data.getSpecPreLabels().add(list);
                    for (int i : pre) {
                        String label = lpo.events.get(i).getLabel();
                        if (!list.contains(label))
                            list.add(label);
                    }
                }
            }
        }

        // Row s, column e is set to 1 for each entry e in the unfolding's incidence list s.
        int[][] incidenceMatrixOfUnfolding = new int[unfolding.getEvents().size()][unfolding.getEvents().size()];
        for (int s = 0; s < unfolding.getIncidenceList().size(); s++) {
            for (int e : unfolding.getIncidenceList().get(s)) {
                incidenceMatrixOfUnfolding[s][e] = 1;
            }
        }

        // Collects the labels of all unfolding events that precede any occurrence of the wrong
        // label.
        for (int i = 0; i < unfolding.getEvents().size(); i++) {
            if (unfolding.getEvents().get(i).equals(wrongEventLabel)) {
                recursiveAdd(unfolding, data.getWrongPreLabels(), incidenceMatrixOfUnfolding, i);
            }
        }

        return incidenceMatrixOfUnfolding;
    }

    /**
     * Walks the matrix backwards along column idx, adding each predecessor's label once and
     * recursing into it.
     */
    private static void recursiveAdd(Unfolding unfolding, ArrayList<String> wrongPreLabels, int[][] incidence,
            int idx) {
        for (int i = 0; i < incidence.length; i++) {
            if (incidence[i][idx] > 0) {
                String l = unfolding.getEvents().get(i);
                if (!wrongPreLabels.contains(l))
                    wrongPreLabels.add(l);
                recursiveAdd(unfolding, wrongPreLabels, incidence, i);
            }
        }
    }
}
