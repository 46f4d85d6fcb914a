/*
 * An empty class with no fields or methods of its own.
 */
package de.drarotor.sttp.mopebs.data.project;

public class RequirementState {

}
