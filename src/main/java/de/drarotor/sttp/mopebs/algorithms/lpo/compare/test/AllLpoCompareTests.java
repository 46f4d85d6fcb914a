package de.drarotor.sttp.mopebs.algorithms.lpo.compare.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Test Suite for LPO Compare Tests
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ LpoSequencingTest.class, PermutationTest.class, LpoCompareTest.class })
public class AllLpoCompareTests {

}
