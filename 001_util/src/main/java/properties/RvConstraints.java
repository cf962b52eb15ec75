/*
 * Holds layout constraints as strings and turns them into layout managers. Mig keeps general,
 * column and row strings with defaults, builds a MigLayout from them and can install it on a
 * container. The base class holds the per-child constraint string and a debug flag that Mig
 * appends to the general string. Setters return this so calls can be chained.
 */
package properties;

import java.awt.Container;
import java.awt.LayoutManager;
import java.util.List;

import net.miginfocom.swing.MigLayout;

import util.gen.RvUtil;

/**
 * Implementation des devoirs (script) du panneau.<br>
 * Ces devoirs vont construire un layout pour un {@link Container} mere.<br>
 */
public abstract class RvConstraints {
	private final static boolean DEBUG_ALL = false;

	/**
	 * Devoirs (constraints) MIG<br>
	 *
	 */
	public static class Mig extends RvConstraints {
		public Mig() {
			// Tray horizontal non extensible
			m_childConstraints = "alignx left, aligny top";
		}
		public Mig(Mig source) {
			// Copies through gen(), so a source in debug mode passes ", debug" as literal text
			// while the copy's own flag stays false. Child constraints reset to the defaults set
			// in this().
			this(source.gen(), source.horiz(), source.vert());
		}
		public Mig(String gen, String h, String v) {
			this();
			m_gen = gen;
			m_horiz = h;
			m_vert = v;
		}
		@Override
		public String toString() {
			return String.format("%s\n%s\n%s\n%s", m_gen, m_horiz, m_vert, m_childConstraints);
		}
		/**
		 * The label column is 50px minimum, 85px preferred and 40% maximum, right-aligned,
		 * followed by a 15px gap and a filling value column.
		 */
		private String m_horiz = "[50px:85px:40%, right] 15px [50%:70%:80%, fill, right]";

		public String horiz() {
			return m_horiz;
		}
		public Mig horiz(String horiz) {
			m_horiz = horiz;
			return this;
		}
		private String m_vert = "14px";

		public String vert() {
			return m_vert;
		}
		public Mig vert(String vert) {
			m_vert = vert;
			return this;
		}
		private String m_gen = "fillx";

		public String gen() {
			// Debug is appended only when the string is read, so m_gen itself is never changed.
			if(m_debug)
				return m_gen + ", debug";
			else
				return m_gen;
		}
		public Mig gen(String gen) {
			m_gen = gen;
			return this;
		}
		@Override
		public MigLayout construct() {
			return new MigLayout(gen(), horiz(), vert());
		}
		public void apply(Container to) {
			to.setLayout(construct());
		}
		@Override
		public boolean isEmpty() {
			// Any one of the three strings being null or empty makes the whole constraint empty.
			if(RvUtil.isNullOrEmpty(m_gen))
				return true;
			if(RvUtil.isNullOrEmpty(m_horiz))
				return true;
			if(RvUtil.isNullOrEmpty(m_vert))
				return true;

			return false;
		}
		@Override
		protected String toScript() {
			// Reads m_gen directly, so debug is left out; the defaults give "fillx; <columns>;
			// 14px".
			List<String> vList = RvUtil.listOf(m_gen, m_horiz, m_vert);
			return String.join("; ", vList);
		}
	}

	/** Contraintes de position pour chaque composant.
	 * C'est une expression MigLayout comme "span, wrap" */
	protected String m_childConstraints = "";

	/**
	 * Being private, this constructor allows only nested classes to extend RvConstraints.
	 */
	private RvConstraints() {
		// utilise les classes dérivées
	}
	public LayoutManager construct() {
		return null;
	}
	public String child(int i) {
		// With the default string, child(2) gives "alignx left, aligny top,cell 2 0", which places
		// the child in column 2, row 0. The stored string is used as the format pattern, so any
		// '%' in it is read as a specifier.
		return String.format(m_childConstraints + ",cell %d 0", i);
	}
	public String child() {
		return m_childConstraints;
	}
	public RvConstraints child(String c) {
		m_childConstraints = c;
		return this;
	}
	/** ajoute 'debug' sur les contraintes */
	protected boolean m_debug = false;
	public RvConstraints debug(boolean d) {
		m_debug = d;
		return this;
	}
	public abstract boolean isEmpty();
	protected abstract String toScript();
}
