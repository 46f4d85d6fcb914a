/*
 * Declares a requirement event type with no fields or methods; Project keeps instances of it in
 * its requirementEvents list and writes them under events.
 */
package de.drarotor.sttp.mopebs.data.project;

public class RequirementEvent {

}
