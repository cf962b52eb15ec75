package unnamed;

import license.MetricFieldType;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * 
 * ValuePanel crée un panel comportant le label d'un champ donné et la valeur de l'utilisation de l'application associée à ce champ 
 *
 */
public class ValuePanel extends JPanel {
    private static final long serialVersionUID = 1L;
    JTextField valueField; // Cet champ texte contient la valeur de l'utilisation de l'application associée 
    private static boolean verbose;
    private static final String[] lookupStrings;

    static {
        setVerbose(false);
        String[] strings = new String[5];
        int count = decodeBlock("", 36, 1, strings, 0);
        decodeBlock("", 5, 80, strings, count);
        lookupStrings = strings;
    }
    
    public ValuePanel(MetricFieldType type) {
    	this(type, null);
    }

    /**
     * 
     * Constructeur de ValuePanel
     * 
     * @param type type de champ pour lequel on veut récupérer l'utilisation de l'application liée
     * @param value Valeur de l'utilisation qui est liée à type
     */
    public ValuePanel(MetricFieldType type, String value) {
    	initPanel(type);
		if (value != null) {
			setValue(value);
		}
    }
    
    public void setValue(String value) {
    	valueField.setText(value);
    }

    /**
     * 
     * initialise le panel avec le label liée à type et (un champ texte) une valeur d'utilisation liée à type
     * 		   
     * @param type type de label/champ de texte à créer dans le panel
     */
	private void initPanel(MetricFieldType type) {
		setLayout(
			new MigLayout(
				lookupStrings[3],	// règles générales	
				lookupStrings[0], 	// règles de groupe de colonnes
				lookupStrings[4]	// règles de groupes de lignes
			)
        );

		// crée un jlabel contenant le nom de la donnée
		JLabel label = new JLabel(MetricFieldType.getDefaultName(type));
		add(label, lookupStrings[1]); // spécification de la contrainte pour cette entrée
		
		// crée un jtextfield non éditable
		valueField = new JTextField();
		valueField.setEditable(false);
		add(valueField, lookupStrings[2]); // spécification de la contrainte pour cette entrée
	}

	/**
	 * 
	 * Modifie la variable verbose
	 * 
	 * @param verbose valuer true si on veut qu'il y ait un affichage verbeux
	 */
	public static void setVerbose(boolean verbose) {
		ValuePanel.verbose = verbose;
	}

	/**
	 * 
	 * @return true si il y a un affichage verbeux
	 */
	public static boolean isVerbose() {
		return verbose;
	}
	
	/**
	 * 
	 * @return true s'il n'y a pas d'affichage verbeux
	 */
	public static boolean isQuiet() {
		return !isVerbose();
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
		int[] mask = { 93, 30, 77, 33, 99, 112, 35 };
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
