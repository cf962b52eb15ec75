package app.deitem;

import app.de.RvDEElement;

import decision.IRvFilterable;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.BranchGroup;

import properties.IProperty;
import properties.TypeField;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider,
		IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	public enum PivotType {
		CENTER, BOTTOM, TOP, HEAD, QUEUE
	}

	@SuppressWarnings("serial")
	public static class RvDEItemBranchGroup extends BranchGroup {

		/**
		 * Item ID corresponding to this branch group.
		 */
		private final long m_itemId;

		/**
		 * Additional data linked to the branch group
		 */
		private Object m_additionalData;

		public long getItemId() {
			return m_itemId;
		}

		/**
		 * This slot holds any value, including null, and each call replaces the previous one.
		 */
		public void setAdditionalData(final Object data) {
			m_additionalData = data;
		}

		public Object getAdditionalData() {
			return m_additionalData;
		}

		/**
		 * The id is fixed here and never changes, so getItemId works even before any user data
		 * links the branch group to its item.
		 */
		public RvDEItemBranchGroup(final long itemId) {
			super();
			m_itemId = itemId;
		}

		/**
		 * Get user data (=the item corresponding to this branch group)
		 */
		public RvDEItem getItem() {
			// Returns null when no user data has been set. Any user data that is not an RvDEItem
			// makes this cast throw ClassCastException.
			return (RvDEItem) getUserData();
		}

	}

	/**
	 * Enumeration of this class properties.
	 */
	public enum ItemProperty implements IProperty {
		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED(TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		CENTER(TypeField.POSITION3),
		/**
		 * CENTER_X to CENTER_Z are separate LENGTH fields next to the combined POSITION3 field
		 * CENTER.
		 */
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		EULER_ANGLES(TypeField.ANGLE3),
		AXISX(TypeField.DIRECTION3),
		AXISY(TypeField.DIRECTION3),
		AXISZ(TypeField.DIRECTION3),
		AXISX_PRECEDENCE(TypeField.ENUMERATION),
		AXISY_PRECEDENCE(TypeField.ENUMERATION),
		AXISZ_PRECEDENCE(TypeField.ENUMERATION),
		QUATERNION(TypeField.QUATERNION),
		ROTATION(TypeField.MATRIX3),
		MATRIX(TypeField.MATRIX4),
		MATRIX00(TypeField.SCALE),
		MATRIX01(TypeField.SCALE),
		MATRIX02(TypeField.SCALE),
		MATRIX03(TypeField.SCALE),
		MATRIX10(TypeField.SCALE),
		MATRIX11(TypeField.SCALE),
		MATRIX12(TypeField.SCALE),
		MATRIX13(TypeField.SCALE),
		MATRIX20(TypeField.SCALE),
		MATRIX21(TypeField.SCALE),
		MATRIX22(TypeField.SCALE),
		MATRIX23(TypeField.SCALE),
		MATRIX30(TypeField.SCALE),
		MATRIX31(TypeField.SCALE),
		MATRIX32(TypeField.SCALE),
		MATRIX33(TypeField.SCALE),
		DEVIATION_UNDER_TOLERANCE(TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS(TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT(TypeField.PERCENTAGE),
		AUTOFIT_RMS(TypeField.LENGTH_SMALL),
		AUTOFIT_RATIO(TypeField.PERCENTAGE),
		FIT_NUM_PTS(TypeField.INTEGER),
		FIT_NUM_PTS_OUT(TypeField.INTEGER),
		NAME_STATION(TypeField.STRING),
		GROUP_PATH(TypeField.STRING);

		/**
		 * Type of the field associated to the property (text, etc.).
		 */
		private TypeField m_typeField;

		/**
		 * Constructor for ItemProperty enumeration.
		 * @param typeField Type of the corresponding field.
		 */
		ItemProperty(final TypeField typeField) {
			// Each constant gets its type here once, and nothing in this enum changes it
			// afterwards.
			m_typeField = typeField; // Affect the type of the property.
		}

		/**
		 * @return The type of the field.
		 */
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

}
