/*
 * Groups the comparison, skeleton and transitive-closure test classes into one JUnit 4 suite, so
 * running this one class runs all three.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo;

import de.drarotor.sttp.mopebs.algorithms.lpo.compare.test.AllLpoCompareTests;
import de.drarotor.sttp.mopebs.algorithms.lpo.skeleton.test.LpoSkeletonTest;
import de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure.test.LpoTransitiveClosureTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ AllLpoCompareTests.class, LpoSkeletonTest.class, LpoTransitiveClosureTest.class })
public class AllLpoTests {

}
