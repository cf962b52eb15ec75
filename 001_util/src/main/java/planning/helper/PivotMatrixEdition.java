/*
 * Holds the Swing controls for editing one pivot's X, Y and Z coordinates, and keeps
 * deltaPivotMtx's translation equal to the typed position minus centerMtx's translation.
 * addListener must run after xTF, yTF, zTF and the offset labels are assigned. Each field's
 * listener rewrites one translation entry, refreshes this pivot's offset label when isReferTo is
 * set, and rewrites the linked pivot's label with its offset from this pivot. update pushes a
 * center's translation into the fields, and hasToBeEnable and hasToBeVisible switch all controls
 * together.
 */
package planning.helper;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tuples.Matrices;

import util.components.RvUtilComponent;

public class PivotMatrixEdition {
	
	public PivotMatrixEdition() {
		// Starting from identity means the rotation part stays identity, since the listeners only
		// ever write m03, m13 and m23.
		deltaPivotMtx.setIdentity();
	}
	
	public JLabel nameLb = null;
	
	public JTextField xTF = null;
	public JTextField yTF = null;
	public JTextField zTF = null;
	
	public JLabel xRefereToCenterLabel = null;
	public JLabel yRefereToCenterLabel = null;
	public JLabel zRefereToCenterLabel = null;

	public Matrices.Mat4f deltaPivotMtx = new Matrices.Mat4f(); // Delta Matrix made from centerMtx
	/**
	 * update replaces this reference with the caller's matrix rather than copying it.
	 */
	public Matrices.Mat4f centerMtx = new Matrices.Mat4f();
		
	public String nameRef = "";		
	public boolean isReferTo = false;
	
	// Linked pivot whose labels show its offset relative to this pivot
	private PivotMatrixEdition pivotLinked = null;
	
	public void setPivotLinked(PivotMatrixEdition pivot) {
		pivotLinked = pivot;
	}
	public PivotMatrixEdition getPivotLinked() { return pivotLinked; }
	
	public void addListener() {
		
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Float.parseFloat throws NumberFormatException on empty or non-numeric text. For
				// example, typing 12.5 against a center m03 of 10 stores 2.5, and the label reads
				// "(ref_X + " followed by the millimetre text of 2.5 and ")".
				float pivot_X = Float.parseFloat(xTF.getText());
				deltaPivotMtx.m03 = pivot_X - centerMtx.m03;
				// The "+ " prefix is added only for non-negative offsets, because a negative value
				// already carries its own minus sign.
				if (isReferTo) { xRefereToCenterLabel.setText("(" + nameRef	+ "_X " + (deltaPivotMtx.m03 >= 0 ? "+ ": "")+ RvMy4DHelper.castInMillimiters(deltaPivotMtx.m03)+ ")");}
				if (pivotLinked != null) {
					float pivotLinked_X = Float.parseFloat(pivotLinked.xTF.getText());
					// The linked label shows the linked X minus this X, so linked 7 and this 5
					// give "+ " followed by the millimetre text of 2.
					getPivotLinked().xRefereToCenterLabel.setText("(" + pivotLinked.nameRef	+ "_X " + (pivotLinked_X - pivot_X >= 0 ? "+ ": "")+ RvMy4DHelper.castInMillimiters(pivotLinked_X - pivot_X)+ ")");
				}
			}
		};
		RvUtilComponent.addChangeListener(xTF, cl);
		
		ChangeListener cl1 = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				float pivot_Y = Float.parseFloat(yTF.getText());
				deltaPivotMtx.m13 = pivot_Y - centerMtx.m13;
				if (isReferTo) {yRefereToCenterLabel.setText("(" + nameRef	+ "_Y " + (deltaPivotMtx.m13 >= 0 ? "+ ": "")	+ RvMy4DHelper.castInMillimiters(deltaPivotMtx.m13)	+ ")");}
				if (pivotLinked != null) {
					float pivotLinked_Y = Float.parseFloat(pivotLinked.yTF.getText());
					pivotLinked.yRefereToCenterLabel.setText("(" + pivotLinked.nameRef	+ "_Y " + (pivotLinked_Y - pivot_Y >= 0 ? "+ ": "")+ RvMy4DHelper.castInMillimiters(pivotLinked_Y - pivot_Y)+ ")");					
				}
			}
		};
		RvUtilComponent.addChangeListener(yTF, cl1);
		
		ChangeListener cl2 = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				float pivot_Z = Float.parseFloat(zTF.getText());
				deltaPivotMtx.m23 = pivot_Z - centerMtx.m23;
				if(isReferTo) {zRefereToCenterLabel.setText("(" + nameRef	+ "_Z " + (deltaPivotMtx.m23 >= 0 ? "+ ": "")	+ RvMy4DHelper.castInMillimiters(deltaPivotMtx.m23)	+ ")");}
				if (pivotLinked != null) {
					float pivotLinked_Z = Float.parseFloat(pivotLinked.zTF.getText());
					pivotLinked.zRefereToCenterLabel.setText("(" + pivotLinked.nameRef + "_Z "	+ (pivotLinked_Z - pivot_Z >= 0 ? "+ ": "")+ RvMy4DHelper.castInMillimiters(pivotLinked_Z - pivot_Z) + ")");					
				}
			}
		};
		RvUtilComponent.addChangeListener(zTF, cl2);
	}

	/**
	 * The name label and the three text fields must already be set, but the offset labels may be
	 * null and are then skipped.
	 */
	public void hasToBeEnable(boolean flag) {
		nameLb.setEnabled(flag);
		xTF.setEnabled(flag);
		yTF.setEnabled(flag);
		zTF.setEnabled(flag);
		if (xRefereToCenterLabel != null) { xRefereToCenterLabel.setEnabled(flag); }
		if (yRefereToCenterLabel != null) { yRefereToCenterLabel.setEnabled(flag); }
		if (zRefereToCenterLabel != null) { zRefereToCenterLabel.setEnabled(flag); }
	}

	public void hasToBeVisible(boolean flag) {
		nameLb.setVisible(flag);
		xTF.setVisible(flag);
		yTF.setVisible(flag);
		zTF.setVisible(flag);
		if (xRefereToCenterLabel != null) { xRefereToCenterLabel.setVisible(flag); }
		if (yRefereToCenterLabel != null) {	yRefereToCenterLabel.setVisible(flag); }
		if (zRefereToCenterLabel != null) {	zRefereToCenterLabel.setVisible(flag); }
	}

	/**
	 * A non-null matrix replaces centerMtx before the fields are set, so listeners fired by these
	 * setText calls compute against the new center. A null matrix shows zeros but leaves centerMtx null.
	 */
	public void update(Matrices.Mat4f mtx, String refName) {		
		if (mtx != null) { centerMtx = mtx; }
		xTF.setText(mtx != null ? "" + mtx.m03 : "0");
		yTF.setText(mtx != null ? "" + mtx.m13 : "0");
		zTF.setText(mtx != null ? "" + mtx.m23 : "0");
	
		// This runs after the setText calls, so a null mtx leaves centerMtx null rather than the
		// previous center.
		centerMtx = mtx;
	}
}
