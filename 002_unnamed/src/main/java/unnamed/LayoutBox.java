/*
 * A Box whose layout is coordinated with a layout state fetched from its LayoutHost owner. When
 * that state is marked dirty, doLayout clears the flag, resets the state, lays out the children
 * once, applies the state and hands its bounds to the owner. It then lays out the children again.
 * On a clean call only that plain layout runs.
 */
package unnamed;

import javax.swing.Box;

class LayoutBox extends Box
{
	final LayoutHost owner; 
	
	LayoutBox( LayoutHost owner, int orientation )
	{
		super(orientation);
		this.owner = owner;
	}

	@Override
	public void doLayout() {
		System.out.println(strings[0]);
		System.out.println(strings[2]);
		// Reset must come before the first layout and apply after it, so updateBounds receives the
		// state's bounds only after apply has run on this layout.
		if ( LayoutHost.state(this.owner).dirty ) {
			LayoutHost.state(this.owner).dirty = false;
			LayoutHost.state(this.owner).reset();
			super.doLayout();
			LayoutHost.state(this.owner).apply();
			this.owner.updateBounds(LayoutHost.state(this.owner).bounds);
		}
		// This runs on every call, so a dirty call lays out the children twice.
		super.doLayout();
		// Clearing after the layout also discards any dirty mark set while the layout was running.
		LayoutHost.state(this.owner).dirty = false;
		System.out.println(strings[1]);
	}
	
	
	private static final String[] strings;

	// decodes the obfuscated string table
	static {
	    String[] result = new String[3];
	    int count = 0;
	    String encoded = "";
	    int encodedLength = "".length();
	    char step = '\u0016';
	    int index = -1;
	    
	    while (true) {
	        index++;
	        char[] chars = encoded.substring(index, index + step).toCharArray();
	        int pos = 0;
	        do {
	            int mask;
	            switch (pos % 7) {
	                case 0:
	                    mask = 39;
	                    break;
	                case 1:
	                    mask = 127;
	                    break;
	                case 2:
	                    mask = 2;
	                    break;
	                case 3:
	                    mask = 108;
	                    break;
	                case 4:
	                    mask = 55;
	                    break;
	                case 5:
	                    mask = 66;
	                    break;
	                default:
	                    mask = 105;
	                    break;
	            }
	            chars[pos] = (char) (chars[pos] ^ (28 ^ mask));
	            pos++;
	        } while (pos < chars.length);
	        String decoded = new String(chars).intern();
	        result[count++] = decoded;
	        if ((index += step) < encodedLength) {
	            step = encoded.charAt(index);
	            continue;
	        }
	        break;
	    }
	
	    strings = result;
	}
}
