package unnamed;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import license.MetricFieldType;

/**
 * 
 * Panel qui affiche les compteurs d'utilisation de l'application
 *
 */
public class MainPanel extends JPanel {
	private static final long serialVersionUID = 1L;

    private ValuePanel maxAllowedPanel;
    private ValuePanel nbUsesPanel;
    private ValuePanel remainingUsesPanel;
    private ValuePanel totalUsesPanel;

    public MainPanel(GrossUsageMeter usage) {
    	this(usage, null);
    }
    
    /**
     * 
     * Constructeur 
     * 
     * @param usage mesureur gross d'utilisation de l'application
     * @param title Titre de ce panel (avec un style spécial)
     */
    public MainPanel(GrossUsageMeter usage, String title) {
    	initLayout();
        this.initPanels(usage, title);
    }

    private void initLayout() {
        // Utilise un layout MigLayout	
        setLayout(
    		new MigLayout(
				lookupStrings[2],	// règles générales	
				lookupStrings[1],	// règles de groupes de colonnes
				lookupStrings[10]	// règles de groupes de lignes
			)
		);
	}

    /**
     * 
     * Ajoute une ligne de titre/label au panel
     * 
     * @param text Valeur du label à créer et à insérer au panel
     */
	private void addLabel(String text) {
    	JLabel label = new JLabel(text);
        label.setFont(new Font(lookupStrings[9], Font.BOLD, 15));
    	label.setVerticalAlignment(JLabel.BOTTOM);
    	add(label, lookupStrings[6]);
	}
	
	/**
	 * 
	 * Initialise les valuePanels
	 * 
	 * @param usage mesureur gross d'utilisation de l'application
     * @param title Titre de ce panel (avec un style spécial)
	 */
    private void initPanels(GrossUsageMeter usage, String title) {
    	boolean quiet = ValuePanel.isQuiet();
    	
    	addLabels: {
	    	if (title != null) {
	    		addLabel(title);
	        	if (quiet) {
	        		break addLabels;
	        	}
	    	}
	    	
			if (usage != null) {
				addLabel(usage.getName());
		    	if (! quiet) {
		    		addLabel(lookupStrings[0]);
		    	}
			} else {
				addLabel(lookupStrings[0]);
			}
    	}

        // Un jtextfield valueField par type de champ
		// création des valuePanel et affichage de la donnée du champ 
        maxAllowedPanel = new ValuePanel(MetricFieldType.MAX_ALLOWED);
        add(maxAllowedPanel, lookupStrings[8]);
        nbUsesPanel = new ValuePanel(MetricFieldType.NB_USES);
        add(nbUsesPanel, lookupStrings[5]);
        remainingUsesPanel = new ValuePanel(MetricFieldType.REMANING_USES);
        add(remainingUsesPanel, lookupStrings[4]);
        totalUsesPanel = new ValuePanel(MetricFieldType.TOTAL_USES);
        add(totalUsesPanel, lookupStrings[3]);

		showUsage(usage);

    }
    
    /**
     * 
     * Modifie les valuePanels à partir du mesureur gross d'utilisation de l'application
     * 
     * @param usage mesureur gross d'utilisation de l'application
     */
    void showUsage(GrossUsageMeter usage) {
    	boolean verbose = ValuePanel.isVerbose();
		if (usage != null) {
			maxAllowedPanel.setValue(String.valueOf(usage.getMaxAllowed()));
            nbUsesPanel.setValue(String.valueOf(usage.getNbUses()));
            remainingUsesPanel.setValue(String.valueOf(usage.getRemainingUses()));
            totalUsesPanel.setValue(String.valueOf(usage.getGrossUses()));
			if (! verbose) {
				repaint();
				return;
			}
			Logger2.verbose("");
		}
		
		// Si usage est null (ou en mode verbeux), écrit la même valeur dans chaque champ
		final String empty = lookupStrings[7];
		maxAllowedPanel.setValue(empty);
        nbUsesPanel.setValue(empty);
        remainingUsesPanel.setValue(empty);
        totalUsesPanel.setValue(empty);
		repaint();
	}

    private static final String[] lookupStrings;

    static {
        String[] strings = new String[11];
        int count = decodeBlock("", 17, 22, strings, 0);
        decodeBlock("", 6, 116, strings, count);
        lookupStrings = strings;
    }

    /**
     * 
     * Déchiffre un bloc de chaînes (chacune précédée de sa longueur) et les range dans strings
     * 
     * @param block bloc chiffré
     * @param firstLength longueur de la première chaîne du bloc
     * @param key clé du bloc
     * @param strings tableau de destination
     * @param count nombre de chaînes déjà rangées
     * @return le nouveau nombre de chaînes rangées
     */
    private static int decodeBlock(String block, int firstLength, int key, String[] strings, int count) {
        int[] mask = { 106, 108, 96, 76, 61, 87, 54 };
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = block.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += length;
            if (position >= block.length()) {
                return count;
            }
            length = block.charAt(position);
            position++;
        }
    }


}
