/*
 * Bundles the LPO tests into one JUnit 4 suite run through this class.
 */
package de.drarotor.sttp.mopebs.algorithms;

import de.drarotor.sttp.mopebs.algorithms.lpo.AllLpoTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
        AllLpoTests.class
})
public class AllAlgorithmTests {
}
