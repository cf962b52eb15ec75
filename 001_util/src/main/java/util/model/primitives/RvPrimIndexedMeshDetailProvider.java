/*
 * Empty interface: it declares no methods, so implementing it adds no obligations.
 */
package util.model.primitives;

public interface RvPrimIndexedMeshDetailProvider {




}
