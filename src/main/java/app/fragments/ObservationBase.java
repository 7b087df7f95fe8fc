/*
 * Declares an abstract class with no members, holding no state or behavior.
 */
package app.fragments;

public abstract class ObservationBase
{

}
