package unnamed;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.appstate.RvAppState.DrawingStyle;
import tuples.Points.Point2i;
import tuples.Points.Point2d;

public class ChartTask extends TaskRow implements TaskElement {
    
    
    private String text = "";

	private static final String[] STRINGS;

	// Unpacks the class's string table when the class is loaded.
	static {
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 97;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 6;
					break;
				case 4:
					mask = 68;
					break;
				case 5:
					mask = 57;
					break;
				default:
					mask = 20;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// the second block is read with another key
			data = "";
			dataLength = ""
					.length();
			chunkLength = '\u000b';
			position = -1;
			key = 45;
			lastBlock = true;
		}
		STRINGS = decoded;
	}
	
	public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
	
	ChartTask() {
		super();
	}
	ChartTask(String name) {
	    this.name = name;
	}
	ChartTask(String id, String name, 
			ArrayList<String> annotations, 
			String user, String nesting, 
			String state, 
			Calendar beginDate, Calendar endDate,
			Calendar september,
			Calendar firstDate,
			Calendar lastEventDate, 
			Calendar forcedFirst,
			String parentId,
			String linkId) {
		super(id, name, annotations, 
				user, "" + nesting, state, 
				beginDate, endDate, 
				september, 
				firstDate,
				lastEventDate, 
				forcedFirst, 
				parentId, 
				linkId);
		
	}
	
	
	@Override
	public boolean placeAt(int y) {
		title = y;
		
		y += getRowLayout().titleHeight;
		
		for (TaskRow t : children) {
			t.placeAt(y);
			y += getRowLayout().rowHeight; 
		}
		
		return true;
	}
	

	@Override
	public boolean draw(boolean dryRun, Point2i point, Graphics2D g, Calendar firstWeek, 
			TimeScale context, 
			PaintState state, int x2) {
		boolean allow = visibility.isVisible();
		if (!allow) {
			if (alwaysVisible)
				allow = true;
			else 
				return false;
		}

		boolean result = false;

		Color shadowColor = new Color(100, 100, 100);
		Stroke clip = null;
		BasicStroke stroke = new BasicStroke(0.5f);
		Composite restoreComposite = null;
		Composite restoreComposite2 = null;
		
		
		AffineTransform transform = new AffineTransform();
		transform.setToIdentity();
		
		RowLayout layout = getRowLayout();
		int lineHeight = layout.titleHeight;
		int restHeight = layout.rowHeight;
		int x1 = layout.width;
		Color color1 = new Color(0xff, 0xff, 0xff);

		int resultingHeight = lineHeight + children.size() * restHeight;
		if (TextFormatter.drawBox(dryRun, point, g, new Point2d(0, title), x1, resultingHeight, 
				DrawingStyle.FILLED, color1, shadowColor, 
				clip, stroke, restoreComposite, restoreComposite2)) {
			result = true;
			state.hitRow = this;
		}

		
		
		if (dryRun) {
			TextFormatter.drawLine(g, new Point2d(0, title), new Point2d(x2, title), 
					shadowColor,
					stroke, 
					restoreComposite2);
		}
		
		String text = "" + name;
		if (dryRun) {
			Font f = new Font(STRINGS[0], Font.PLAIN, 16);
			
			float height = TextFormatter.getHeightTextLayout(g, text, f);
					
            TextFormatter.drawTextLayout(
                    g, 
                    text, 
                    new Point2d(0, title + 0.5 * lineHeight + 0.5 * height), 
                    f, 
                    false, 
                    new Color(0, 0, 0), 
                    new Color(0, 0, 0), 
                    2.0f, 
                    0, 
                    transform);
		}
		
		for (TaskRow t : children) {
			if (t.draw(dryRun, point, g, 
					firstWeek, 
					context,
					state, x2)) {
				result = true;
			}			
		}		
		
		return result;
	}

	@Override
	public boolean drawOverlay(boolean dryRun, Point2i point, Graphics2D g, Calendar firstWeek, 
			TimeScale context, 
			PaintState state, int x2) {
		boolean allow = visibility.isVisible();
		if (!allow) {
			if (alwaysVisible)
				allow = true;
			else 
				return false;
		}
		
		boolean result = false;

		Color shadowColor = new Color(100, 100, 100);
		BasicStroke stroke = new BasicStroke(0.5f);
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		Composite restoreComposite = null;
		
		
		AffineTransform transform = new AffineTransform();
		transform.setToIdentity();
		
		RowLayout layout = getRowLayout();
		int lineHeight = layout.titleHeight;
		int restHeight = layout.rowHeight;
		int x1 = layout.width;
		
		if (dryRun) {
			TextFormatter.drawLine(g, new Point2d(0, title), new Point2d(x2, title), 
					shadowColor,
					stroke, 
					restoreComposite);
		}
	
		for (TaskRow t : children) {
			if (t.drawOverlay(dryRun, point, g, firstWeek, 
					context, 
					state, x2)) {
				result = true;
			}
		}
		
		return result;
	}
	
	

	

	@Override
	public boolean visit(ProjectItem jj) {
        for (TaskRow t : children) {
            if (!((ScheduleRow) t).visit(jj))
                return false;
        }       
        
        return true;
    }
	
	/** The rows of this task: the item rows under it. */
	public List<ScheduleRow> getItems() {
		List<ScheduleRow> items = new ArrayList<>();
		for (TaskRow t : children) {
			if (t instanceof ScheduleRow) {
				items.add((ScheduleRow) t);
			}
		}
		return items;
	}

	/** The rows of this task (as {@link #getItems()}). */
	public List<ScheduleRow> getPages() {
		return getItems();
	}

	/** Shown unless hidden, or always shown. */
	public boolean isActive() {
		return visibility.isVisible() || alwaysVisible;
	}

	/** True when one of the task's rows holds the item. */
	public boolean isSelected(ProjectItem item) {
		return !visit(item);
	}

	@Override
	public String describe() {
        String s = STRINGS[13] + name + STRINGS[4];
        s += STRINGS[9];
        String from = DateTimeUtils.formatDateWith(getBeginDate().getTime(), STRINGS[5]);
        String to = DateTimeUtils.formatDateWith(getEndDate().getTime(), STRINGS[10]);
        
        s += STRINGS[3] + from + STRINGS[11] + to + STRINGS[7];
        
        s += STRINGS[1] + getDuration() / 86_400_000L + STRINGS[2];
        if (annotations != null && annotations.size() > 0) {
            s += STRINGS[6];
            
            for (String a : getAnnotations()) {
                s += STRINGS[12] + a + STRINGS[2];
            }
        }
        
        return s;
    }

    @Override
    public String getKind() {
        return STRINGS[8];
    }

}
