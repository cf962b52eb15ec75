/*
 * Shows a horizontal panel that selects a range inside fixed bounds, drawn as a filled bar with a
 * round handle at the upper end and an optional value label. Mouse presses and drags turn the x
 * position into a percentage of the usable width, then into a value snapped to the step, and pass
 * it to setminValue or setmaxValue depending on the button and on whether the lower value may
 * move. Those setters clamp to the bounds, keep the lower and upper values apart by the step, and
 * repaint. paintComponent recomputes every pixel position from the current values on each paint.
 * The panel takes focus on mouse entry and gives it to its parent on exit, and the handle outline
 * is darker while focused.
 */
package util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*****************************************************************************************************************************************************************************************
_______________________________________________________________________________________________________________________________________________________________________________________

Objectif : Classe pour la gestion d'un slider à deux thumbers 

_______________________________________________________________________________________________________________________________________________________________________________________
******************************************************************************************************************************************************************************************/

public class ProgressSlider extends JPanel implements MouseListener,  MouseMotionListener, ChangeListener
{

	private static final long serialVersionUID = 1L;
	
	/** Attributs   */
	private int usableWidth;//Largeur utilisée en pixel
	
	// une marge en pixel sur gauche / droite pour que les thumb soient toujours visible
	private int leftmargin = 5;
	/**
	 * The right margin is larger than the left one, which leaves room for the handle circle drawn
	 * past the selection end.
	 */
	private int rightmargin = 10;
	/**
	 * Subtracted from leftmargin for the outline rectangles only, so with the defaults both
	 * outlines start at x = 0 while the fills start at leftmargin.
	 */
	private int leftadded = 5; // hack car pas bien comprise comment le rectangle déssine ses bords.... 
	
	// Valeur min + max
	private int minValue= 0;
	/**
	 * The constructor overwrites both bounds, and paintComponent and the mouse handlers divide by
	 * maxValue.
	 */
	private int maxValue = 0;
	/**
	 * Left at 0 by the constructor, so the lower end of the selection starts at the left edge
	 * whatever min is.
	 */
	private int currentminValue;
	private int currentmaxValue;
	
	// couleur de remplissage
	private Color PROGRESS_COLOR = new Color (145, 168, 172, 125);
	

	// Gestion des mouvements - position, puis bouton enfoncé
	static Point mouseDownCompCoords;//Coordonnées de la souris à sa dernière pression
	/**
	 * Kept from mousePressed so that mouseDragged applies the same button logic during the drag.
	 */
	private int mouseButtonPressed = MouseEvent.NOBUTTON;
	
	// Droit de regard sur le min du slider
	private boolean isMinvariable = false;
	/**
	 * displaytext turns the value label on or off, and textAsPercent shows it as a percentage of
	 * maxValue instead of the raw value.
	 */
	private boolean displaytext = true;
	private boolean textAsPercent = false;
	
	// valeur example 1,2,5,100,1000
	private int stepValue = 1;
	

	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																						-
	-								  											CONSTRUCTEURS 																		-
	-																																						-
	---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	
	/**
	 * Constructeur
	 */
	public ProgressSlider(int min,int max,int step,boolean minVariable,boolean displaytext, boolean textAsPercent) 
	{
        // The handle outline colour depends on hasFocus(), so any focus change needs a repaint to
        // show.
        addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        repaint();;
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        repaint();
                    }
                });


        		minValue = min;
                maxValue = max;
                stepValue = step;
                
                isMinvariable = minVariable;
                this.displaytext = displaytext;
                this.textAsPercent = textAsPercent;
                // The selection starts full: the upper value is at maxValue and the lower value is
                // at 0.
                currentmaxValue = maxValue;
                setPreferredSize(new Dimension(200, 20)); 
                // Focus is needed for the darker outline that paintComponent draws when hasFocus()
                // is true.
                setFocusable(true);
                addMouseListener(this);
                addMouseMotionListener(this);
                setBorder(null);
                
                setFont(new Font ("Arial",Font.PLAIN,9));  
                setLayout(null);
                
                // Before layout getWidth() is usually 0, which gives -15 here, so the value only
                // becomes usable after paintComponent recomputes it from the real width.
                usableWidth = getWidth()-(leftmargin+rightmargin);   
    }
	

	/**
	 * Only defers to JComponent; paintComponent reads it to choose the outline colour.
	 */
	@Override
    public boolean hasFocus() {
        return super.hasFocus();
    }
	
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																						-
	-										Les paint qui font effectivement le dessin du composant											-
	-																																						-
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
    protected void paintComponent(Graphics grphcs) 
	{
        super.paintComponent(grphcs);
        
        Graphics2D g2d = (Graphics2D) grphcs;    
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Reevaluate still (fau pas faire si ajout twoslider)
        usableWidth = getWidth()-(leftmargin+rightmargin); 
        
    	// Values become integer percentages of maxValue and then pixels. With width 200,
    	// usableWidth is 185; a current max of 50 out of 200 gives 25% and 5 + 25*185/100 = 51 px.
    	int maxpercent=currentmaxValue*100/maxValue;
    	int sizeCurrentmax = leftmargin+maxpercent*usableWidth/100; 
    	
    	int minpercent  =currentminValue*100/maxValue;
    	int sizeCurrentmin = leftmargin+minpercent*usableWidth/100; 
    	
        // draw border without interior... 
    	
        g2d.setColor(Color.LIGHT_GRAY); 
        // Light grey outline over the whole track, followed by a dark outline whose width equals
        // the selected span.
        g2d.drawRect(leftmargin-leftadded, 4, usableWidth, getHeight()-10);
    	
        g2d.setColor(Color.DARK_GRAY); 
        g2d.drawRect(leftmargin-leftadded, 4, (sizeCurrentmax-sizeCurrentmin), getHeight()-10);
        
        // Color white by defaut
        g2d.setColor (Color.white);
        // White fill inset by one pixel inside the outline, then the translucent progress colour
        // over the selected span from sizeCurrentmin to sizeCurrentmax.
        g2d.fillRect(leftmargin+1, 5, usableWidth-1, getHeight()-11); 
        
        // Color selected
    	g2d.setColor (PROGRESS_COLOR);
        g2d.fillRect(sizeCurrentmin, 4, (sizeCurrentmax-sizeCurrentmin), getHeight()-9); 
        
        /* place the circle around value */
        
        int circlesize = 12;
        // The 2-pixel stroke is only for the handle outline; the saved stroke is put back so later
        // drawing on this Graphics is unaffected.
        Stroke previousStroke = g2d.getStroke();
        
        g2d.setColor (Color.WHITE);
        // This x is sizeCurrentmax - 5, so the 12-px circle sits centred on the selection end.
        g2d.fillOval((sizeCurrentmax-5), getHeight()/2-(circlesize/2)-1, circlesize, circlesize);
        
        g2d.setStroke(new BasicStroke(2));
        
        if (hasFocus())
        	g2d.setPaint (Color.DARK_GRAY);
        else  
        	g2d.setPaint (Color.GRAY);
       
        // Same bounds as the white fill, so the outline encloses it.
        g2d.drawOval((sizeCurrentmax-5), getHeight()/2-(circlesize/2)-1, circlesize, circlesize);
        g2d.setStroke(previousStroke);
        
        /* write the value next to the circle....*/
        
        if (displaytext)
        {
            String maxText="";
        	g2d.setColor (Color.DARK_GRAY);
        	
        	Font labelFont = getFont();
            
            // The percent form reuses maxpercent from above, so it is truncated to a whole number.
            if (textAsPercent)
            	maxText = String.valueOf(maxpercent) ;
            else 
            	maxText = String.valueOf(currentmaxValue) ;
        	
        	int stringWidth = getFontMetrics(labelFont).stringWidth(maxText);
        	
        	int marginX = 8;
        	int marginY = 7;
            // The label is placed to the left of the handle, with its right edge 8 px before the
            // selection end. If that would start before the lower end, it moves 13 px to the right
            // of the handle instead.
            int textpos = sizeCurrentmax-(stringWidth+marginX);
          
            // si possible on l'inscrit à gauche de la thumb, sinon à droite
            if (textpos < (sizeCurrentmin))
            	textpos = sizeCurrentmax+marginX+5;
           
        	// The baseline sits 7 px above the bottom edge; with the default 20 px height that is
        	// y = 13.
        	g2d.drawString(maxText, textpos, getHeight()-marginY);
           
        	// The lower value is shown only when it can be moved, always as a percentage and
        	// anchored at its pixel position.
        	if (isMinvariable)
        		g2d.drawString(String.valueOf(minpercent), sizeCurrentmin, getHeight()-3);
        }
     }
	
	
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																						-
	-										Changeur d'attributs																							-
	-																																						-
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	public int getmaxValue()
	{
		// Both getters return the upper value of the selection; getValue boxes it as an Integer.
		return currentmaxValue;
	}
	
	
	public Object getValue()
	{
		return currentmaxValue;
	}
	
	
	/**
	 * Clamps the value to the bounds, then, if it meets or passes the lower value, moves the lower
	 * value one step below it. With bounds 0 to 100, step 10 and lower value 30: 20 sets the lower
	 * value to 10, and 5 gives lower 0 and upper 10.
	 */
	void setmaxValue(int value)
	{
		int previousval = currentmaxValue;
		
		currentmaxValue = value;
              	if(value > maxValue)
              		currentmaxValue = maxValue;
              	else if (value < minValue) 
              		currentmaxValue = minValue; 
              	
              	// if maxsel is under ma current min sel, ma previous min = minSel 
              	if (currentmaxValue <= currentminValue)
              	{
            		currentminValue = currentmaxValue-stepValue;
                	if (currentminValue < minValue) 
                	{
                		currentminValue = minValue;
                		currentmaxValue = currentminValue+stepValue;
                	}
              	}
              	
              	// The repaint test compares against the lower value, not the upper value held in
              	// previousval.
              	if (previousval!= currentminValue)
              		repaint();
	}
	
	
	/**
	 * Ignores the request unless the lower value is variable, but still runs the repaint check
	 * afterwards.
	 */
	private void setminValue(int value)
	{
		int previousval = currentminValue;
		
		if (isMinvariable)
		{
			currentminValue = value;
              	if(value > maxValue)
              		currentminValue = maxValue;
              	else if (value < minValue) 
              		currentminValue = minValue;
              	
              	// if minsel is over current max, ma previous sup = cursel +step
              	if (currentminValue >= currentmaxValue)
              	{
                	// Pushes the upper value one step above the lower value. If that passes
                	// maxValue, the upper value is pinned to maxValue and the lower value drops to
                	// one step below it.
                	currentmaxValue = currentminValue+stepValue;
                	if (currentmaxValue > maxValue) 
                	{
                		currentmaxValue = maxValue;
                		currentminValue = currentmaxValue-stepValue;
                	}
              	}
              		
		}
              	if (previousval!= currentminValue)
              		repaint();
	}


	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																							-
	-										Gestion des couleurs d'écriture et fond																				-
	-																																						-
	/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
		public void setProgressColor(Color c)
		{
			// Read on the next paint only; setting it does not repaint.
			PROGRESS_COLOR = c;
		}
		
		Color getProgressColor()
		{
			return PROGRESS_COLOR;
		}
			
		
		/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		-																																						-
		-										Gestion des évènements																						-
		-																																						-
		/*-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/

		@Override
		public void stateChanged(ChangeEvent e)
		{
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			
		}
		/**
		 * Hovering takes focus so the handle shows its focused colour. Leaving passes focus to the
		 * parent, which must exist.
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{   
			// Prend le focus au survol de la souris
	        requestFocus();
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			getParent().requestFocus();
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			mouseDownCompCoords = e.getPoint();    
			// usableWidth here is the one computed by the last paint. With x = 100, leftmargin 5
			// and usableWidth 185: 9500/185 = 51, plus 1 gives 52%, which is 104 of a max of 200.
			int sizePercent = ((mouseDownCompCoords.x-leftmargin)*100/usableWidth)+1; // 1 en plus pour en avoir au min 1% à gauche
			int percentToValReal = (sizePercent*(maxValue))/100; 
			// percentToValReal/stepValue is integer division, so Math.round has nothing to round
			// and the value is truncated to a multiple of the step. With 104 and a step of 5 the
			// result is 100.
			int percentToVal = Math.round(percentToValReal/stepValue)*stepValue;
			
			// A press that lands on the current upper value moves it one step toward the raw
			// position: with 104 and a snapped 100 the value becomes 105. This way a click always
			// changes something.
			if (percentToVal ==currentmaxValue) 
			{
				if (percentToValReal>percentToVal)
					percentToVal = percentToVal+stepValue;
				else
					percentToVal = percentToVal-stepValue;
					
			}
			
			// bouton enfonce          
			mouseButtonPressed=e.getButton();  
			
			// Click gauche : position min (ou max si le min est fixe), click droit : valeur max
			if (mouseButtonPressed == MouseEvent.BUTTON1)
				if (isMinvariable)
					setminValue(percentToVal);
				else
					setmaxValue(percentToVal);
			else if (mouseButtonPressed == MouseEvent.BUTTON3)
				setmaxValue(percentToVal);
		
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			 // Same position-to-value conversion as mousePressed, without the one-step nudge, so
			 // dragging onto the current value leaves it as is.
			 mouseDownCompCoords = e.getPoint(); 
			 int sizePercent = (((mouseDownCompCoords.x-leftmargin)*100)/usableWidth)+1; // 1 en plus pour en avoir au min 1% à gauche
			 
			 int percentToValReal = (sizePercent*(maxValue))/100; 
			 // The button kept from the press decides the target, because during a drag
			 // getButton() does not reliably name the held button.
			 int percentToVal = Math.round(percentToValReal/stepValue)*stepValue;
				
			// Si l'on appuie à gauche avec le bouton position sinon valeur max
			 if (mouseButtonPressed == MouseEvent.BUTTON1) 
				if (isMinvariable)
					setminValue(percentToVal);
				else
					setmaxValue(percentToVal);
			else if (mouseButtonPressed == MouseEvent.BUTTON3)//Si on déplace le slider max avec le bouton valeur       
					setmaxValue(percentToVal);
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
		}

		
		
		/* Overriding all specifications..... */

		@Override
		public void setEnabled(boolean enabled) 
		{
			// The overrides below only call the JPanel versions and add no behaviour.
			super.setEnabled(enabled);
		}
		
		@Override
		public void setMaximumSize(Dimension maximumSize)
		{
			super.setMaximumSize(maximumSize);
		}

		@Override
		public void setMinimumSize(Dimension minimumSize)
		{
			super.setMinimumSize(minimumSize);
		}

		@Override
		public void setVisible(boolean aFlag) 
		{
			super.setVisible(aFlag);	
		}
		
		@Override
		public void setBounds(int x, int y, int width, int height) 
		{
			super.setBounds(x,y,width,height);
		}
		
		@Override
		public void setLocation(int x, int y) 
		{
			super.setLocation(x,y);
		}
}
