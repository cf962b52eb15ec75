/*
 * Builds Swing rows of labels, text fields and check boxes for a matrix translation and for an
 * enabled or constrained capacity, and copies values between those widgets and an
 * AnimationCapacityParameter in both directions. Other helpers split a duration into
 * day-to-millisecond parts, parse and format dates in French layouts, write semicolon-separated
 * CSV header lines, and build a 4×4 rotation of one point about another in a plane spanned by two
 * axes. The methods are static and keep no state between calls.
 */
package planning.helper;

import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.units.UnitOfTime;

public class RvMy4DHelper
{
	
	
	/**
	 * Every CSV cell written here is followed by this separator, including the last one of a row,
	 * and each row ends with NEW_LINE_SEPARATOR.
	 */
	private static final String DELIMITER = ";";
	private static final String NEW_LINE_SEPARATOR = "\n";
	
	/**
	 * Truncates toward zero at three decimals through an int cast, so 1.23456 becomes 1.234 and
	 * -1.2349 becomes -1.234; after scaling by 1000, values past the int range saturate at the int
	 * limits.
	 */
	public static float castInMillimiters( double x )
	{
		return ( (int)( x*1000 ) ) / 1000.f;
	}


	/**
	 * Same as the six-argument form with isReferTo true, so mtx must be non-null here.
	 */
	public static PivotMatrixEdition pivotMatrixEdition(javax.swing.JPanel panel, String name, String refName, Mat4f mtx, AtomicInteger pos )
	{
		return pivotMatrixEdition( panel, name, refName, mtx, pos, true );
	}
	/**
	 * Adds one label and three fields for the translation column (m03, m13, m23) of mtx at row
	 * pos, each shown through castInMillimiters. With isReferTo, a second row holds labels giving
	 * each field's value minus the matrix value, and mtx must then be non-null because the offset
	 * reads both the parsed field text and the matrix.
	 */
	public static PivotMatrixEdition pivotMatrixEdition(javax.swing.JPanel panel, String name, String refName, Mat4f mtx, AtomicInteger pos, boolean isReferTo )
	{
		PivotMatrixEdition editionPivotMtx = new PivotMatrixEdition();
		editionPivotMtx.nameLb = new javax.swing.JLabel( name +":" );
		editionPivotMtx.nameRef = refName;
		editionPivotMtx.isReferTo = isReferTo;
		panel.add(editionPivotMtx.nameLb, "cell 0 "+pos.get()+",growx");
		
		editionPivotMtx.centerMtx = mtx;
		
		editionPivotMtx.xTF = new JTextField();
		editionPivotMtx.xTF.setColumns(10);
		// A null matrix leaves the field empty.
		editionPivotMtx.xTF.setText( mtx != null ? ""+ RvMy4DHelper.castInMillimiters(mtx.m03) : "");
		panel.add(editionPivotMtx.xTF, "cell 1 "+pos.get()+" ,growx");
		if( isReferTo )
		{
			// Reads back the truncated text, so right after construction the offset is only the
			// truncation residue: m03 = 1.2345 shows 1.234, and the -0.0005 difference truncates
			// to 0.0 with no plus sign, giving "(<refName>_X 0.0)".
			float pivotX = Float.parseFloat( editionPivotMtx.xTF.getText() );
			editionPivotMtx.xRefereToCenterLabel = new javax.swing.JLabel();
			editionPivotMtx.xRefereToCenterLabel.setText( "("+refName+"_X " +
					(pivotX - mtx.m03 >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters( pivotX - mtx.m03 ) + ")");
			panel.add( editionPivotMtx.xRefereToCenterLabel, "cell 1 "+(pos.get()+1)+",growx");
		}
		
		editionPivotMtx.yTF = new JTextField();
		editionPivotMtx.yTF.setColumns(10);
		editionPivotMtx.yTF.setText( mtx != null ? ""+RvMy4DHelper.castInMillimiters(mtx.m13) : "");
		panel.add(editionPivotMtx.yTF, "cell 2 "+pos.get()+",growx");
		if( isReferTo )
		{
			float pivotY = Float.parseFloat( editionPivotMtx.yTF.getText() );
			editionPivotMtx.yRefereToCenterLabel = new javax.swing.JLabel();
			editionPivotMtx.yRefereToCenterLabel.setText( "("+refName+"_Y " + 
					(pivotY - mtx.m13 >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters( pivotY - mtx.m13 ) + ")");
			panel.add( editionPivotMtx.yRefereToCenterLabel, "cell 2 "+(pos.get()+1)+",growx");
		}
		
		editionPivotMtx.zTF = new JTextField();
		editionPivotMtx.zTF.setColumns(10);
		editionPivotMtx.zTF.setText( mtx != null ? ""+ RvMy4DHelper.castInMillimiters(mtx.m23) : "");
		panel.add(editionPivotMtx.zTF, "cell 3 "+pos.get()+",growx");
		if( isReferTo )
		{
			float pivotZ = Float.parseFloat( editionPivotMtx.zTF.getText() );
			editionPivotMtx.zRefereToCenterLabel = new javax.swing.JLabel();
			editionPivotMtx.zRefereToCenterLabel.setText( "("+refName+"_Z " +
					(pivotZ - mtx.m23 >= 0 ? "+ " : "") + RvMy4DHelper.castInMillimiters( pivotZ - mtx.m23 ) + ")");
			panel.add( editionPivotMtx.zRefereToCenterLabel, "cell 3 "+(pos.get()+1)+",growx");
		}
		// Two rows are consumed even when isReferTo leaves the second row empty, so callers can
		// chain several editions on one panel with the same cursor.
		pos.set( pos.get()+2 );
		return editionPivotMtx;
	}
	
	public static AnimationStandardCapacity drivingCapacities(javax.swing.JPanel panel,
			String capacityName, int capacityId)
	{
		return drivingCapacities(panel, capacityName, capacityId, "0", "0", "0", true, true);
	}

	/**
	 * Puts the enable box in column 0 of row capacityId and, only when bDisplayConstraint holds,
	 * the constraint box, label and min/max/step fields in columns 1 to 5; otherwise those widgets
	 * exist but are never added. The label and fields start disabled whatever the initial box
	 * states, and only the listeners below change that.
	 */
	public static AnimationStandardCapacity drivingCapacities(javax.swing.JPanel panel,
			String capacityName, int capacityId,
			String minValue, String maxValue, String stepValue, boolean bEnable, boolean bDisplayConstraint)
	{
		AnimationStandardCapacity capacity = new AnimationStandardCapacity();
		capacity.name = capacityName;
		
		capacity.enableCB = new javax.swing.JCheckBox( capacityName, false );
		capacity.enableCB.setSelected( bEnable );
		
		capacity.constraintCB = new javax.swing.JCheckBox( "Contraint", false );
		// bDisplayConstraint decides both the initial tick of this box and whether the row shows
		// it.
		capacity.constraintCB.setSelected( bDisplayConstraint );
		
		javax.swing.JLabel constraint = new javax.swing.JLabel("Contraintes:");
		constraint.setEnabled(false);
		capacity.minTF = new javax.swing.JTextField(minValue);
		capacity.minTF.setColumns(10);
		capacity.minTF.setEnabled(false);
		capacity.maxTF = new javax.swing.JTextField(maxValue);
		capacity.maxTF.setColumns(10);
		capacity.maxTF.setEnabled(false);
		capacity.stepTF = new javax.swing.JTextField(stepValue);
		capacity.stepTF.setColumns(10);
		capacity.stepTF.setEnabled(false);
		
		// The label and the three fields follow the constraint box tick together.
		capacity.constraintCB.addActionListener( e -> {
			JCheckBox cb = (JCheckBox) e.getSource();		
			constraint.setEnabled( cb.isSelected() );
			capacity.minTF.setEnabled(cb.isSelected());
			capacity.maxTF.setEnabled(cb.isSelected());
			capacity.stepTF.setEnabled(cb.isSelected());				
		});
		
		// Toggling the enable box also clears the constraint tick, so after re-enabling, the
		// fields stay disabled until the constraint box is clicked again; setSelected fires no
		// action event, so the fields are reset here by hand when disabling.
		capacity.enableCB.addActionListener( e -> {
			JCheckBox cb = (JCheckBox) e.getSource();
			boolean selected = cb.isSelected(); 
			capacity.constraintCB.setEnabled( selected );	
			capacity.constraintCB.setSelected( false );
			if( !selected )
			{
				constraint.setEnabled(selected);
				capacity.minTF.setEnabled( selected );
				capacity.maxTF.setEnabled( selected );
				capacity.stepTF.setEnabled( selected );				
			}
		});
		
		panel.add( capacity.enableCB, "cell 0 "+capacityId+",growx");
		if( bDisplayConstraint )
		{
			panel.add( capacity.constraintCB, "cell 1 "+capacityId+",growx");
			panel.add( constraint, "cell 2 "+capacityId+",growx");
			panel.add( capacity.minTF, "cell 3 "+capacityId+",growx");
			panel.add( capacity.maxTF, "cell 4 "+capacityId+",growx");
			panel.add( capacity.stepTF, "cell 5 "+capacityId+",growx");
		}	
		
		return capacity;
	}
	
	public static void setAnimationCapacityParameter(
			AnimationStandardCapacity capacityIn,
			AnimationCapacityParameter capacityOut)
	{
		// Either side null makes the call a no-op.
		if( capacityIn == null || capacityOut == null )
			return;
		String name = capacityIn.name;
		boolean bEnable = capacityIn.enableCB.isSelected();
		boolean bConstraint = capacityIn.constraintCB.isSelected();
		// Float.parseFloat throws NumberFormatException on non-numeric text, such as an empty
		// field, before capacityOut is touched.
		float constraintMin = Float.parseFloat( capacityIn.minTF.getText() );
		float constraintMax = Float.parseFloat( capacityIn.maxTF.getText() );
		float constraintStep = Float.parseFloat( capacityIn.stepTF.getText() );
		
		capacityOut.setDrivingCapacityParameter(name, bEnable, bConstraint, constraintMin, constraintMax, constraintStep);
	}

	/**
	 * Sets the enabled states directly because setSelected does not fire the listeners installed
	 * by drivingCapacities: the constraint box is enabled only when bEnable holds, and the fields
	 * only when both bEnable and bConstraint hold. The constraint label is not reachable from here
	 * and keeps its state.
	 */
	public static void setAnimationCapacityParameterOfIhm(AnimationCapacityParameter capacityIn, AnimationStandardCapacity capacityOut) 
	{
		capacityOut.enableCB.setSelected( capacityIn.bEnable );
		capacityOut.constraintCB.setSelected( capacityIn.bConstraint );
		capacityOut.minTF.setText(""+capacityIn.min);
		capacityOut.maxTF.setText(""+capacityIn.max);
		capacityOut.stepTF.setText(""+capacityIn.step);
		capacityOut.constraintCB.setEnabled(false);
		capacityOut.minTF.setEnabled(false);
		capacityOut.maxTF.setEnabled(false);
		capacityOut.stepTF.setEnabled(false);
		if( capacityIn.bEnable )
		{		
			capacityOut.constraintCB.setEnabled(true);
			if( capacityIn.bConstraint )
			{
				capacityOut.minTF.setEnabled(true);
				capacityOut.maxTF.setEnabled(true);
				capacityOut.stepTF.setEnabled(true);
			}
		}
		
	}

	//Transformation d'une durée en string "smart"
	//c'est-à-dire en ne gardant que les unités non nulles
	//0s23ms => "23ms "
	public static String getDurationSmartString(long duration)
	{
		// Each line divides the remainder of the larger unit by the length of the next unit, both
		// in UnitOfTime's default unit; with milliseconds as default, 90061001 gives 1 day, 1 h, 1
		// min, 1 s, 1 ms and the string "1 jours 1 h 1min 1s 1ms ".
		long nbDay =  (long) ( duration/UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY) );
		long nbDayRemainder =  (long) ( duration%UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY) );
		long nbHours =  (long) ( nbDayRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS) );
		long nbHourRemainder =  (long) ( nbDayRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS) );
		long nbMinutes =  (long) ( nbHourRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES) );
		long nbMinuteRemainder =  (long) ( nbHourRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES) );
		long nbSeconds =  (long) ( nbMinuteRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS) );
		long nbSecondRemainder =  (long) ( nbMinuteRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS) );
		long nbMilliseconds =  (long) ( nbSecondRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS) );
		long nbMillisecondRemainder =  (long) ( nbSecondRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS) );
		
		// Zero parts are dropped and each kept part ends with a space, so a zero duration gives an
		// empty string and a nonzero one a trailing space.
		String durationSmartString = 
				( nbDay != 0 ? nbDay + " jours " : "" ) +
				( nbHours != 0 ? nbHours + " h " : "" ) +
				( nbMinutes != 0 ? nbMinutes + "min " : "" ) +
				( nbSeconds != 0 ? nbSeconds + "s " : "" ) +
				( nbMilliseconds != 0 ? nbMilliseconds + "ms " : "" );
		return durationSmartString;
	}
	
	//Détermination de la grande unité d'une durée
	public static UnitOfTime getDurationUnit(long duration)
	{
		// Returns the largest unit whose count is nonzero, checking from days downward, so with
		// milliseconds as the default unit 61001 gives MINUTES; SECONDS is the fallback when every
		// part is zero, as for 0.
		UnitOfTime durationUnit = UnitOfTime.SECONDS;

		long nbDay =  (long) ( duration/UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY) );
		long nbDayRemainder =  (long) ( duration%UnitOfTime.ConvertToDefault(1, UnitOfTime.DAY) );
		if( nbDay != 0 ) return durationUnit = UnitOfTime.DAY;
		long nbHours =  (long) ( nbDayRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS) );
		long nbHourRemainder =  (long) ( nbDayRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.HOURS) );
		if( nbHours != 0 ) return durationUnit = UnitOfTime.HOURS;
		long nbMinutes =  (long) ( nbHourRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES) );
		long nbMinuteRemainder =  (long) ( nbHourRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.MINUTES) );
		if( nbMinutes != 0 ) return durationUnit = UnitOfTime.MINUTES;
		long nbSeconds =  (long) ( nbMinuteRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS) );
		long nbSecondRemainder =  (long) ( nbMinuteRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.SECONDS) );
		if( nbSeconds != 0 ) return durationUnit = UnitOfTime.SECONDS;
		long nbMilliseconds =  (long) ( nbSecondRemainder/UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS) );
		long nbMillisecondRemainder =  (long) ( nbSecondRemainder%UnitOfTime.ConvertToDefault(1, UnitOfTime.MILLISECONDS) );
		if( nbMilliseconds != 0 ) return durationUnit = UnitOfTime.MILLISECONDS;
		
		return durationUnit;
	}
	
	public static void parseTimes(String dateStr, Calendar cal)
	{
		// Tries the long form with French month names first, then the numeric form that timeString
		// produces.
		SimpleDateFormat formatter = new SimpleDateFormat( "dd MMMM yyyy HH:mm", Locale.FRANCE );
		Date startDateStr = new Date();
		try
		{
			startDateStr = formatter.parse(dateStr);
		}
		catch(ParseException e)
		{
			formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
			try
			{
				startDateStr = formatter.parse(dateStr);
			}
			catch(ParseException e1)
			{
				// The last fallback reads the second space-separated token as day/month/two-digit
				// year with the century set to 20, so "x 05/03/24" sets 5 March 2024; only year,
				// month and day change, and cal keeps its previous hour and minute. The input must
				// hold at least two tokens and three slash parts.
				String[] dateStrSplit = dateStr.split(" ");
				String[] dateStrSplit2 = dateStrSplit[1].split("\\/");
				cal.set(Integer.parseInt("20"+dateStrSplit2[2]), Integer.parseInt(dateStrSplit2[1])-1, Integer.parseInt(dateStrSplit2[0]) );
				int monthC = cal.get(Calendar.MONTH)+1;
				int heureC = cal.get(Calendar.HOUR_OF_DAY);
				int anneeC = cal.get(Calendar.YEAR);
				int dateC = cal.get(Calendar.DAY_OF_MONTH);
				return;
			}
		}
		// Reached only when one of the two patterns parsed, replacing every field of cal.
		cal.setTime(startDateStr);
	}
	
	public static String timeString(Calendar cal)
	{
		String dateStr="";
		int monthC = cal.get(Calendar.MONTH)+1;
		int anneeC = cal.get(Calendar.YEAR);
		int dateC = cal.get(Calendar.DAY_OF_MONTH);
		int heureC = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		
		// Day, month, hour and minute are zero-padded to two digits and the year is not, so 5
		// March 2024 at 9:07 gives "05/03/2024 09:07", which the second pattern of parseTimes
		// reads back.
		dateStr = (dateC<10 ? "0" : "")+dateC+"/"+(monthC<10 ? "0" : "")+monthC+"/"+anneeC+(heureC<10 ? " 0" : " ")+heureC+":"+(minutes<10 ? "0"  :"")+minutes;
		
		return dateStr;
	}
	
	/**
	 * Writes one header line with column names ordered by their integer values through the
	 * TreeMap; if two names share a value, only one survives, chosen by HashMap iteration order.
	 * writeBytes keeps only the low byte of each char, errors are logged at debug level, and both
	 * paths return true.
	 */
	public static boolean csvFileWriter( DataOutputStream data_out, HashMap<String, Integer> columnNames )
	{
		TreeMap<Integer, String> columnNamesSort = new TreeMap<Integer, String>();
		for( Entry<String, Integer> column : columnNames.entrySet() )
		{
			columnNamesSort.put( column.getValue(), column.getKey() );
		}
		try
		{
			String data = "";
			for( Entry<Integer, String> column : columnNamesSort.entrySet() )
			{
				int columnType = column.getKey();
				String columnName = column.getValue();
				
				data += columnName;
				data += DELIMITER;
			}
			data += NEW_LINE_SEPARATOR;
			data_out.writeBytes( data );
			return true;
			
		} catch (Exception e) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		
		return true;
	}
	
	/**
	 * Writes the fixed five-column header of the inconsistency export in the same layout, trailing
	 * delimiter included.
	 */
	public static boolean inconsistencyExport(DataOutputStream data_out)
	{
		
		try
		{
			String data = "";

			data += "Nom";
			data += DELIMITER;
			
			data += "Type de Source";
			data += DELIMITER;
			
			data += "Nom de Source";
			data += DELIMITER;

			data += "Type";
			data += DELIMITER;

			data += "Message";
			data += DELIMITER;
			
			data += NEW_LINE_SEPARATOR;
			data_out.writeBytes( data );
			
		} catch (Exception e) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		
		return true;
	}
	
	/**
	 * Works in a plane with p1 = (x1, z1) and p2 = (x2, z2) and returns a rotation about p2 in
	 * rows 0 and 1, with m03 and m13 chosen so that p2 stays fixed. The angle lowers p1's vertical
	 * coordinate by ratio times elevation; sStar is the ratio where p1 reaches the point straight
	 * below p2, beyond which the rotation stops there. Example: p1 = (0, 0), p2 = (1, 0),
	 * elevation 1, ratio 0.5 gives sStar 1, sTheta 0.5, cTheta ≈ 0.866, and p1 moves to (0.134,
	 * -0.5).
	 */
	@Deprecated
	public static Mat4f getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D( double horizontal_1, double vertical_1, 
			double horizontal_2, double vertical_2, double elevation, double ratio )
	{
		float x1 = (float)horizontal_1;
		float z1 = (float)vertical_1;
		float x2 = (float)horizontal_2;
		float z2 = (float)vertical_2;
		float hH = (float)elevation; 
		
		float dx = x2 - x1;
		float dz = z2 - z1;
		float dD = (float) Math.sqrt( dx*dx + dz*dz );
		float sStar = ( dD - dz ) / hH;
		float cTheta = 0;
		float sTheta = 0;
		
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		
		if( ratio <= sStar )
		{		
			// This branch divides by dx, so it needs dx nonzero; with ratio 0 and dx > 0,
			// sqrtDelta equals dx, giving sTheta 0 and cTheta 1, the identity.
			float sqrtDelta = (float) Math.sqrt( dD * dD - ( dz + ratio * hH )* ( dz + ratio * hH ) );
			sTheta = ( dz * ( dx - sqrtDelta ) + (float)ratio*hH*dx ) / ( dD * dD );
			cTheta = ( sTheta * dz + sqrtDelta ) / dx;
			
		}
		else
		{
			// Turns p1 onto the vertical line through p2, dD below it, the largest drop this
			// rotation can give.
			sTheta = dx / dD;
			cTheta = dz / dD;
		}
		
		mtx.m00 = cTheta;
		mtx.m01 = -sTheta;
		mtx.m10 = sTheta;
		mtx.m11 = cTheta;
		
		float tX = ( x2 * ( 1.f - cTheta ) ) + ( z2 * sTheta );
		float tZ = z2 * ( 1.f - cTheta ) - x2 * sTheta;
		mtx.m03 = tX;
		mtx.m13 = tZ;
		
		return mtx;
	}
	
	/**
	 * Expresses q1 and q2 in the frame whose rows are the horizontal axis, the vertical axis and
	 * their cross product, runs the plane computation on their first two coordinates, and wraps
	 * the result with matrixM and its inverse so the motion acts on local coordinates.
	 */
	@Deprecated
	public static Mat4f getMatrix_ELEVATION_1_PROTOTYPE_POC4D( Point3f q1local, Point3f q2local,
			Vector3f axisDeplHorizontal_local, Vector3f axisDeplVertical_local,
			double elevation, double ratio, boolean bReverse )
	{
		Vector3f axisHori = axisDeplHorizontal_local;
		Vector3f axisVerti = axisDeplVertical_local;
		Vector3f axisOrtho = RvUtilGeom.produitVectoriel( axisHori, axisVerti );

		Mat4f matrixM = new Mat4f();
		matrixM.setIdentity();
		//On remplit les les vecteurs lignes de la matrice de passage
		matrixM.m00 = axisHori.x;
		matrixM.m01 = axisHori.y;
		matrixM.m02 = axisHori.z;
		matrixM.m10 = axisVerti.x;
		matrixM.m11 = axisVerti.y;
		matrixM.m12 = axisVerti.z;
		matrixM.m20 = axisOrtho.x;
		matrixM.m21 = axisOrtho.y;
		matrixM.m22 = axisOrtho.z;
		
		Mat4f mInv = new Mat4f( matrixM );
		mInv.invert();

		// Dot products with the first two rows give each point's coordinates along the horizontal
		// and vertical axes; the third coordinate plays no part in the plane computation.
		double horizontal_1 = matrixM.m00 * q1local.x + matrixM.m01 * q1local.y + matrixM.m02 * q1local.z;
		double vertical_1 = matrixM.m10 * q1local.x + matrixM.m11 * q1local.y + matrixM.m12 * q1local.z;
		double horizontal_2 = matrixM.m00 * q2local.x + matrixM.m01 * q2local.y + matrixM.m02 * q2local.z;
		double vertical_2 = matrixM.m10 * q2local.x + matrixM.m11 * q2local.y + matrixM.m12 * q2local.z;
		double ratioToConsider = ( bReverse ? 1-ratio : ratio );

		Mat4f planeMtx = getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D( 
				horizontal_1, vertical_1, horizontal_2, vertical_2, elevation, ratioToConsider );
		
		/*
		 ici c'est un peu tricky
		 on veut que le ratio soit suivi que ce soit dans un seu de scroll ou l'autre
		 c'est à dire on doit le considérer soit:
		 - comme ratio (lorsque la distance entre p1 et p2 augmente)
		 - comme (1- ratio)(lorsque la distance entre p1 et p2 diminue)
		 La situation est symétrique en gérant le (1-ratio) du côté de p2 plutôt que p1
		 En jouant avec les matrices structurelles planeMtx et planeMtx2
		 ( toutes deux rigides, elles ne role que sur ratio)
		 on peut symétriser progrssivement le comportement du scroll vis-à-vis de cette question
		 */
		if( bReverse )
		{
			// planeMtx2 is the motion at full ratio; with ratio 0, planeMtx is that same matrix,
			// so the product with its inverse is the identity and reverse mode starts from no
			// motion.
			Mat4f planeMtx2 = getMatrixUV_ELEVATION_1_PROTOTYPE_POC4D( 
					horizontal_1, vertical_1, horizontal_2, vertical_2, elevation, 1.0 );
			Mat4f planeMtx2_inv = new Mat4f( planeMtx2 );
			planeMtx2_inv.invert();
			planeMtx.mul( planeMtx2_inv );
		}
		
		
		
		// Composes mInv, planeMtx and matrixM so that the in-plane rotation, built on axis
		// coordinates, applies to points given in local coordinates.
		Mat4f result = new Mat4f();
		result.setIdentity();
		result.mul( mInv );
		result.mul( planeMtx );
		result.mul( matrixM );
		
		return result;
	}
	
}
