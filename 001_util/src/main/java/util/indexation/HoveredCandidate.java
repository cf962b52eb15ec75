/*
 * Pairs a candidate's double coordinates with the offset it is ranked by.
 */
package util.indexation;

import tuples.Points;

record HoveredCandidate(Points.Point3d myRecord, double offset) { }
