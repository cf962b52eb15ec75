/*
 * Shows a point's X, Y and Z as three unbounded float spinners side by side, with an optional
 * titled border and an optional pick toggle button. Each spinner gets its own model from
 * createModel, and every model reports changes to onValueChange. That method builds a new point
 * from all three spinners and passes it to each registered consumer. setPointCoordinates writes
 * the axes one at a time, so it can notify consumers once per axis that changes.
 */
package util.components;

import java.awt.Insets;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import tuples.Points;

import util.graphics.RvUtilJava2D;
import util.resource.Rv_Resourceloader;

/** Generic panel representing a 3 coordinates : X, Y and Z.  */
public class RvPointPanelSpinner extends JPanel {

	 // ________________________________________________________________________________________________
	 private static final long serialVersionUID = 1L;

	
	 /**
	  * Static, so every panel uses the same step of 0.5 for its spinner arrows.
	  */
	 private static float defaultIncrement = 0.5f;
	 /**
	  * Gives a spinner its own model that starts at 0, has no minimum or maximum (null bounds) and
	  * steps by defaultIncrement. It registers onValueChange, so a change on any axis notifies
	  * every consumer.
	  */
	 private SpinnerNumberModel createModel() {
		SpinnerNumberModel sn = new SpinnerNumberModel(0f, null, null,defaultIncrement);

		sn.addChangeListener( this::onValueChange );
		return sn;
	}
	 
	private String m_title = "";
	/**
	 * One shared instance adds a 5 px left inset to each axis label through a compound border.
	 */
	private EmptyBorder leftMargingBorder  = new EmptyBorder(0, 5, 0, 0);
	/**
	 * The placeholder title is replaced in setTitle, and the border is used only when the title is
	 * not empty.
	 */
	private TitledBorder titledBorder = new TitledBorder(null, "titre", TitledBorder.LEADING, TitledBorder.TOP, null, null);
	private JSpinner spinX ;
	private JSpinner spinY ;
	private JSpinner spinZ ;
	/**
	 * Created in every instance but added to the layout only when the constructor is asked for a
	 * button.
	 */
	private JToggleButton btnPickPoint;

	private JPanel internalPane;

	// ________________________________________________________________________________________________
	private final List<Consumer<Points.Point3d>> m_pointConsumers = new CopyOnWriteArrayList<>();
	// ________________________________________________________________________________________________
	public boolean addListener( Consumer<Points.Point3d> consumer) {
		// The copy-on-write list accepts duplicates, so a consumer added twice is called twice per
		// change.
		return m_pointConsumers.add( consumer);
	}
	// ________________________________________________________________________________________________
	public boolean removeListener( Consumer<Points.Point3d> consumer) {
		// Removes only the first matching occurrence.
		return m_pointConsumers.remove( consumer);
	}
	// ________________________________________________________________________________________________
	private void onValueChange( ChangeEvent evt) {
		// Iterates over a snapshot of the list, so a consumer may add or remove listeners during
		// the notification.
		for ( Consumer<Points.Point3d> c : m_pointConsumers) {
			c.accept( getPointCoordinates());
		}
	}

	/**
	 * By default the pick button is shown.
	 */
	public RvPointPanelSpinner( String title) {
		this( title, true);
	}

	/** Contructor */
	public RvPointPanelSpinner( String title, boolean bWithButton) {
		setTitle( title);
		 
		// The outer panel has no insets and one growing column that holds the inner pane.
		setLayout(new MigLayout("ins 0", "[341px,grow]", ""));
		internalPane = new JPanel();

		// Three growing columns of at least 100 px each hold the axes, and a trailing column holds
		// the optional button.
		internalPane.setLayout(new MigLayout("ins 0","[100px:n,grow][100px:n,grow][100px:n,grow][]","[]"));
		add(internalPane, "cell 0 0,grow");

		JLabel lbX = new JLabel("X");
		// "flowx" puts the label and its spinner in the same cell, left to right.
		internalPane.add(lbX, "flowx,cell 0 0,alignx left,aligny center");
		lbX.setBorder( new CompoundBorder( lbX.getBorder(), leftMargingBorder));
		
		spinX = new JSpinner();
		internalPane.add(spinX, "cell 0 0,grow");
		spinX.setModel( createModel());
		
		JLabel lbY = new JLabel("Y");
		lbY.setBorder( new CompoundBorder( lbY.getBorder(), leftMargingBorder));
		internalPane.add(lbY, "flowx,cell 1 0,alignx right");
		
		spinY = new JSpinner();
		internalPane.add(spinY, "cell 1 0,grow");
		spinY.setModel( createModel());
		
		JLabel lbZ = new JLabel("Z");
		lbZ.setBorder( new CompoundBorder( lbZ.getBorder(), leftMargingBorder));
		internalPane.add(lbZ, "flowx,cell 2 0,alignx right");
		
		spinZ = new JSpinner();
		internalPane.add(spinZ, "cell 2 0,grow");
		spinZ.setModel(createModel());
		
		btnPickPoint = new JToggleButton("");
		if ( bWithButton) {
			btnPickPoint.setToolTipText("PM_RvDEItem.ttc.pickPointCloud");
			int iconSize = 16;
			String iconPath = "icons/properties/";
			URL icon = Rv_Resourceloader.getResource(iconPath + "pick.png");
			btnPickPoint.setIcon(RvUtilJava2D.getIcon(icon, iconSize));
			icon = Rv_Resourceloader.getResource( iconPath + "pick_o.png");
			btnPickPoint.setSelectedIcon(RvUtilJava2D.getIcon( icon, iconSize));
			icon = Rv_Resourceloader.getResource( iconPath + "pick_b.png");
			btnPickPoint.setRolloverIcon(RvUtilJava2D.getIcon( icon, iconSize));
			
			// Negative top and bottom insets trim the button's vertical padding.
			btnPickPoint.setMargin(new Insets(-2, 0, -2, 0));
			internalPane.add(btnPickPoint, "cell 3 0,growx");
		}
	}

	// ________________________________________________________________________________________________
	/** Set the tilte of the panel and display it */
	private void setTitle( String title) {
		// A null title is treated as empty, and an empty title removes the border completely.
		m_title = title==null?"":title;
		// - check for no title, display a frameless panel
		if ( m_title.equals( "")) {
			m_title = "";
			setBorder( null);
		} else {
			titledBorder.setTitle(m_title);
	        setBorder( titledBorder);
		}
		revalidate();
	}

	// ________________________________________________________________________________________________
	private float getSafeFloat( JSpinner spin) {
		// Returns 0 instead of failing when a spinner is absent.
		if ( spin == null) {
			return 0f;
		}
		// Values come from the model as a Number (a Float from the initial 0f, or whatever
		// setValue stored), and floatValue narrows them.
		return ((Number) spin.getValue()).floatValue();
	}

	// ________________________________________________________________________________________________
	public Points.Point3d getPointCoordinates() {
		Points.Point3d p = new Points.Point3d(
				getSafeFloat( spinX),
				getSafeFloat( spinY),
				getSafeFloat( spinZ)
				);
		return p;
	}

	// ________________________________________________________________________________________________
	public void setPointCoordinates( Points.Point3d p) {
		// A null point resets all three axes to the origin.
		if ( p==null) {
			p = new Points.Point3d( 0.0,0.0,0.0);
		}
		// Each axis fires separately. Going from (0,0,0) to (1,2,3), consumers receive (1,0,0),
		// then (1,2,0), then (1,2,3). An axis whose value does not change fires nothing.
		spinX.setValue( p.getX());
		spinY.setValue( p.getY());
		spinZ.setValue( p.getZ());
	}

}
